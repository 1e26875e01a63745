/*
 * Stand-in for com.nullwire.trace.ExceptionHandler (outside crash-report library, not available). No
 * report is sent anywhere: register only logs an uncaught exception's stack trace and then hands it on
 * to the handler that was in place before, so the app's own uncaught-exception path keeps working.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler {
	private static boolean registrado;

	/**
	 * @param url
	 *            where the library would send reports; unused here.
	 * @return true if the handler was installed by this call, false if it already was.
	 */
	public static synchronized boolean register(Context context, String url) {
		if (registrado) {
			return false;
		}
		registrado = true;
		final String paquete = context.getPackageName();
		final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e(paquete, "Uncaught exception in thread " + t.getName(), e);
				if (anterior != null) {
					anterior.uncaughtException(t, e);
				}
			}
		});
		return true;
	}
}
