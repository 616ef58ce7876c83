/*
 * Declares the controls of a rising-number view: fluent setters for the target number and
 * duration, a start call, and a callback for when it ends.
 */
package com.normenix.freshair.view;

public interface RiseNumberBase {

	/**
	 * 开始执行
	 */
	public void start();

	/**
	 * 这只要显示的数字
	 */
	public RiseNumberTextView withNumber(float number);
	
	public RiseNumberTextView withNumber(int number);

	/**
	 * 设置动画时间
	 */
	public RiseNumberTextView setDuration(long duration);

	/**
	 * 动画结束后的一些操作
	 */
	public void setOnEnd(RiseNumberTextView.EndListener endListener);
	

}
