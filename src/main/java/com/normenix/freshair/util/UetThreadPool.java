/*
 * Runs submitted tasks on one shared pool of five threads; because the queue is unbounded, extra
 * tasks wait in line instead of starting more threads.
 */
package com.normenix.freshair.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 管理线程
public class UetThreadPool {

	private static final int CORE_POOL_SIZE = 5;

	private static final int MAX_IMUM_POOL_SIZE = 5;

	private static final int KEEP_ALIVE_TIME = 50;  

	static Executor sThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_IMUM_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public static void execute(Runnable r) {
		sThreadPool.execute(r);
	}
}
