/*
 * Every execute call hands its task to one static cached pool. The pool reuses an idle thread or
 * starts a new one when none is free, so a blocking worker never keeps another task from starting.
 */
package com.dradavex.secondscreen.client.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the library's background work: control scheme parsing, the registry worker
 * and the socket workers. Workers that block for their whole life each hold a thread, so the pool
 * is unbounded.
 */
public final class ExecutorUtils {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private ExecutorUtils() {
	}

	public static void execute(Runnable task) {
		sExecutor.execute(task);
	}
}
