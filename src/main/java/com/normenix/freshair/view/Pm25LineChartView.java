/*
 * Draws indoor PM2.5, outdoor PM2.5 and CO2 readings as three lines over time, with both PM2.5
 * series on a shared left scale and CO2 on its own right scale. setValue takes string maps and
 * replaces missing or "null" readings with "0". After a 500 ms delay it reads the measured size,
 * runs setChartPos to turn readings into pixel points in pointList, and invalidates. onDraw then
 * draws the axes, labels and grid through drawbg, followed by the three paths. Padding, font size
 * and line width grow on denser screens.
 */
package com.normenix.freshair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pm25LineChartView extends View {

	private NumberFormat nf;
	/**
	 * Each entry is read by the keys "outPm25", "indoorPm25", "co2" and "date"; setValue writes
	 * the "0" defaults into the caller's own maps.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * These defaults are used only until the delayed runnable in setValue replaces them with the
	 * measured size.
	 */
	public float mWidth = 800;
	public float mHeight = 450;
	public int leftPadding = 55; // 左边的留白
	public int rightPadding = 10; // 右边的留白
	public int bottomPadding = 25; // 底部的留白
	public int bottomTxtPadding = 70; // 下面左右边的空余
	public int topPadding = 25; // 上面
	public int lineWidth = 2; // 画线的宽度

	public int indoorPm25Color = 0xffa84200; // 画折线的颜色
	public int outdoorPm25Color = 0xff00479d;
	public int co2Color = 0xff297d03;
	private Path pathIndoorPm25;
	private Path pathOutdoorPm25;
	private Path pathCo2;
	private Path pathBgLine;
	private Paint mPaint = null;
	/**
	 * The sentinels sit far outside any reading, so the first parsed value replaces them;
	 * setChartPos resets them on each pass.
	 */
	private Float maxValue = -100000000000.0f; // 最大值（pm2.5）
	private Float minValue = 100000000000f; // 最小值（pm2.5）
	private Float maxRightValue = -100000000000.0f;
	private Float minRightValue = 100000000000f;
	public int borderColor = 0xff999999;
	public int fontColor = 0xff666666;
	private float fontSize = 14f;
	private int borderWidth = 4;

	/**
	 * Horizontal pixel gap between consecutive points.
	 */
	private float interval;

	/**
	 * One map per data entry, with keys "x", "positionY" (indoor PM2.5), "posOutPm25" and
	 * "posCo2", all in pixels.
	 */
	private List<Map<String, Float>> pointList = new ArrayList<Map<String, Float>>();

	public Pm25LineChartView(Context context) {
		super(context);
		init(context);
	}

	public Pm25LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Pm25LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Axis labels are formatted as whole numbers.
		nf = NumberFormat.getIntegerInstance();
		nf.setMinimumFractionDigits(0);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(borderColor);
		pathIndoorPm25 = new Path();
		pathOutdoorPm25 = new Path();
		pathCo2 = new Path();
		pathBgLine = new Path();
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		// Below density 2, the field defaults stay in effect.
		if (dm.density >= 3) {
			fontSize = 28f;
			leftPadding = 80;
			rightPadding = 80;
			bottomPadding = 50;
			topPadding = 50;
			bottomTxtPadding = 140;
			lineWidth = 6;
		} else if (dm.density >= 2) {
			fontSize = 20f;
			leftPadding = 50;
			rightPadding = 50;
			bottomPadding = 36;
			topPadding = 36;
			bottomTxtPadding = 100;
			lineWidth = 4;
		}
	}

	public void setValue(List<Map<String, String>> _list) {
		this.dataList = _list;
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				if (dataList.get(i).get("outPm25") == null || "null".equals(dataList.get(i).get("outPm25"))) {
					dataList.get(i).put("outPm25", "0");
				}

				if (dataList.get(i).get("indoorPm25") == null || "null".equals(dataList.get(i).get("indoorPm25"))) {
					dataList.get(i).put("indoorPm25", "0");
				}

				if (dataList.get(i).get("co2") == null || "null".equals(dataList.get(i).get("co2"))) {
					dataList.get(i).put("co2", "0");
				}

			}

			// new Handler() binds to the calling thread's Looper, so setValue must run on a thread
			// that has one; the runnable reads the size the view has when it fires.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWidth = getMeasuredWidth();
					mHeight = getMeasuredHeight();
					setChartPos();
					invalidate();
				}
			}, 500);// 延迟500毫秒创建
		}
	}

	private void setChartPos() {
		if (dataList != null) {
			// the extremes are those of this data alone
			maxValue = -100000000000.0f;
			minValue = 100000000000f;
			maxRightValue = -100000000000.0f;
			minRightValue = 100000000000f;
			// For example, width 800 with paddings 55 and 10 and five entries gives 735 / 4 =
			// 183.75. With one entry this divides by zero, but that single point is pinned to the
			// right edge below.
			interval = (dataList.size() < 1) ? 0 : (float) (mWidth - leftPadding - rightPadding) / (float) (dataList.size() - 1);
			for (int i = 0; i < dataList.size(); i++) {
				// Only null and "null" were replaced earlier, so any other non-numeric reading
				// makes parseFloat throw inside the delayed runnable.
				if (Float.parseFloat(dataList.get(i).get("outPm25")) > maxValue) {
					maxValue = Float.parseFloat(dataList.get(i).get("outPm25"));
				}
				if (Float.parseFloat(dataList.get(i).get("indoorPm25")) > maxValue) {
					maxValue = Float.parseFloat(dataList.get(i).get("indoorPm25"));
				}
				if (Float.parseFloat(dataList.get(i).get("outPm25")) < minValue) {
					minValue = Float.parseFloat(dataList.get(i).get("outPm25"));
				}
				if (Float.parseFloat(dataList.get(i).get("indoorPm25")) < minValue) {
					minValue = Float.parseFloat(dataList.get(i).get("indoorPm25"));
				}

				if (Float.parseFloat(dataList.get(i).get("co2")) > maxRightValue) {
					maxRightValue = Float.parseFloat(dataList.get(i).get("co2"));
				}

				if (Float.parseFloat(dataList.get(i).get("co2")) < minRightValue) {
					minRightValue = Float.parseFloat(dataList.get(i).get("co2"));
				}
			}
			// equal values (all missing, say) have no range; they lie on the bottom line
			float range = (maxValue > minValue) ? maxValue - minValue : 1;
			float rightRange = (maxRightValue > minRightValue) ? maxRightValue - minRightValue : 1;
			Float positionX = 0.0f;
			Float positionY = 0.0f;
			Float posCo2 = 0.0f;
			pointList = new ArrayList<Map<String, Float>>();
			for (int i = 0; i < dataList.size(); i++) {
				// Readings map linearly from the bottom line (minimum) up to topPadding (maximum).
				// With height 450, paddings 25, min 10 and max 110, a reading of 60 gives 425 - 50
				// / 100 * 400 = 225, midway up. Both PM2.5 series share the left minimum and
				// range.
				positionY = mHeight - bottomPadding - (Float.parseFloat(dataList.get(i).get("indoorPm25")) - minValue)
						/ range * ((mHeight - bottomPadding) - topPadding);

				Float posOutPm25 = mHeight - bottomPadding
						- (Float.parseFloat(dataList.get(i).get("outPm25")) - minValue) / range
								* ((mHeight - bottomPadding) - topPadding);

				Float posYR = mHeight - bottomPadding
						- (Float.parseFloat(dataList.get(i).get("co2")) - minRightValue) / rightRange
								* ((mHeight - bottomPadding) - topPadding);
				Map<String, Float> map = new HashMap<String, Float>();
				// The last point is pinned to the right edge, which also places a lone entry
				// there.
				map.put("x", ((i == dataList.size() - 1) ? (mWidth - rightPadding) : (interval * i + leftPadding)));
				map.put("positionY", positionY);
				map.put("posOutPm25", posOutPm25);
				map.put("posCo2", posYR);
				pointList.add(map);
			}
		}// end if dataList

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, not even the axes, until setChartPos has produced points.
		if (pointList.size() != 0) {
			drawbg(canvas);
			// each draw traces the lines anew
			pathIndoorPm25.reset();
			pathOutdoorPm25.reset();
			pathCo2.reset();
			pathIndoorPm25.moveTo(pointList.get(0).get("x"), pointList.get(0).get("positionY"));
			pathOutdoorPm25.moveTo(pointList.get(0).get("x"), pointList.get(0).get("posOutPm25"));
			pathCo2.moveTo(pointList.get(0).get("x"), pointList.get(0).get("posCo2"));
			// The loop starts at index 0, so the first lineTo repeats the start point.
			for (int i = 0; i < pointList.size(); i++) {
				pathIndoorPm25.lineTo(pointList.get(i).get("x"), pointList.get(i).get("positionY"));
				pathOutdoorPm25.lineTo(pointList.get(i).get("x"), pointList.get(i).get("posOutPm25"));
				pathCo2.lineTo(pointList.get(i).get("x"), pointList.get(i).get("posCo2"));
			}

			mPaint.setStrokeWidth(lineWidth);
			// mPaint is shared with drawbg, whose dashed grid leaves a dash effect set; clearing
			// it keeps the data lines solid.
			mPaint.setPathEffect(null);
			mPaint.setColor(outdoorPm25Color);
			mPaint.setStyle(Paint.Style.STROKE);
			// The lines are drawn outdoor first, then indoor, then CO2, so later lines cover
			// earlier ones where they cross.
			canvas.drawPath(pathOutdoorPm25, mPaint);
			mPaint.setColor(indoorPm25Color);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(pathIndoorPm25, mPaint);
			mPaint.setColor(co2Color);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(pathCo2, mPaint);
		}
	}

	private void drawbg(Canvas canvas) {
		mPaint.setStrokeWidth(borderWidth);
		mPaint.setColor(borderColor);
		// These are the bottom axis and the left and right vertical axes, sharing the frame that
		// setChartPos maps points into.
		canvas.drawLine(leftPadding, mHeight - bottomPadding, mWidth - rightPadding, mHeight - bottomPadding, mPaint);
		canvas.drawLine(leftPadding, topPadding, leftPadding, mHeight - bottomPadding, mPaint);
		canvas.drawLine(mWidth - rightPadding, topPadding, mWidth - rightPadding, mHeight - bottomPadding, mPaint);

		mPaint.setStrokeWidth(2);
		mPaint.setColor(fontColor);
		mPaint.setTextSize(fontSize);
		mPaint.setStyle(Paint.Style.FILL);
		if (dataList.size() > 0) {
			int posCount = 6;
			float py = 0f;
			float fontHeight = 0f;

			fontHeight = getPaintFontHeight(mPaint);

			canvas.drawText("pm2.5 ", leftPadding, topPadding - 15, mPaint);
			canvas.drawText("co2 ", mWidth - rightPadding - 50f, topPadding - 15, mPaint);
			for (int i = 0; i < posCount; i++) {
				// Six rows split the plot height into fifths, from the top (i = 0, maximum) to the
				// bottom (i = 5, minimum); with height 450 and paddings 25 they fall at 25, 105,
				// 185, 265, 345 and 425.
				py = topPadding + ((mHeight - bottomPadding - topPadding) * i / 5);

				canvas.drawLine(leftPadding, py, leftPadding - 10, py, mPaint);
				canvas.drawLine(mWidth - rightPadding, py, mWidth - rightPadding + 10, py, mPaint);

				if (i == 0) {
					// Left labels start at x = 0, inside the left padding; adding fontHeight / 4
					// lowers the baseline toward the tick, and the top CO2 label and both bottom
					// labels skip this.
					canvas.drawText(nf.format(maxValue), 0, fontHeight / 4 + py, mPaint);
					canvas.drawText(nf.format(maxRightValue), mWidth - rightPadding + 15f, py, mPaint);
				} else if (i == 5) {
					canvas.drawText(nf.format(minValue), 0, py, mPaint);
					canvas.drawText(nf.format(minRightValue), mWidth - rightPadding + 15f, py, mPaint);
				} else {

					// Middle labels interpolate linearly from the minimum; with min 10 and max
					// 110, row i = 2 reads 10 + 20 * 3 = 70.
					canvas.drawText(
							"" + nf.format(minValue + ((maxValue - minValue) / 5) * (5 - i)), 0,
							fontHeight / 4 + py, mPaint);
					canvas.drawText("" + nf.format(minRightValue + ((maxRightValue - minRightValue) / 5) * (5 - i)), mWidth - rightPadding + 15f, fontHeight / 4 + py, mPaint);
				}
			}
			canvas.drawText(dataList.get(0).get("date"), leftPadding, mHeight, mPaint);
			// dataList.size() / 2 is already an integer division, so five entries give index 2,
			// and so do four.
			canvas.drawText(dataList.get(Math.round(dataList.size() / 2)).get("date"), (mWidth - rightPadding) / 2 - bottomTxtPadding / 4, mHeight, mPaint);
			canvas.drawText(dataList.get(dataList.size() - 1).get("date"),
					mWidth - rightPadding - bottomTxtPadding, mHeight, mPaint);

			// Only rows 0 to 4 get dashed grid lines, because row 5 lies on the solid bottom axis.
			for (int i = 0; i < posCount - 1; i++) {
				py = topPadding + ((mHeight - bottomPadding - topPadding) * i / 5);
				drawDashLine(leftPadding, py, mWidth - rightPadding, py, canvas, mPaint);
			}
		}// end if
	}

	public void drawDashLine(float startX, float startY, float stopX, float stopY, Canvas canvas, Paint paint) {
		// The dash effect and STROKE style stay on the shared paint after this call; onDraw clears
		// the effect before drawing the data lines.
		paint.setPathEffect(getDashLineStyle());
		paint.setStyle(Paint.Style.STROKE);
		pathBgLine.reset();
		pathBgLine.moveTo(startX, startY);
		pathBgLine.lineTo(stopX, stopY);
		canvas.drawPath(pathBgLine, paint);
	}

	public PathEffect getDashLineStyle() {
		// Dashes repeat as 4 on, 8 off, 5 on, 10 off, with the pattern offset by 1.
		float[] f = { 4f, 8f, 5f, 10f };
		PathEffect effects = new DashPathEffect(f, 1);
		return effects;
	}

	public int getPaintFontHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent - ascent is the full text height, rounded up.
		int charHeight = (int) Math.ceil(fm.descent - fm.ascent);
		return charHeight;
	}

}
