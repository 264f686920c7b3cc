/*
 * Sleeps the current thread, catching InterruptedException so callers need no try block; an
 * interrupt just ends the sleep early and clears the thread's interrupt status.
 */
package com.serenegiant.utils;

/**
 * Thread related utility class
 */
public class ThreadUtils {
    private ThreadUtils() {
	}

    public static void NoThrowSleep(final long t) {
        try {
            Thread.sleep(t);
        } catch (final InterruptedException e) {
            // ignore
        }
    }

    public static void NoThrowSleep(final long t, final int n) {
        try {
            Thread.sleep(t, n);
        } catch (final InterruptedException e) {
            // ignore
        }
    }
}
