/*
 * Calls a task up to a given number of times and returns the first result that does not throw.
 */
package com.kit;

import java.util.concurrent.Callable;

public class RetryKit {

	/**
	 * 返回第一次没有抛出异常的结果, 失败 times 次后抛出 RuntimeException
	 */
	public static <T> T retryOnException(int times, Callable<T> callable) {
		Exception last = null;
		for (int i = 0; i < times; i++) {
			try {
				return callable.call();
			} catch (Exception e) {
				last = e;
			}
		}
		// When times is zero or less, the task never runs and the cause is null.
		throw new RuntimeException(last);
	}
}
