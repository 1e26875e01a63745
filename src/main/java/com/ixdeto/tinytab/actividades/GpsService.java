package com.ixdeto.tinytab.actividades;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

/**
 * Keeps the process, and with it the shared TrackLogger2 that does the logging, alive while a
 * track is recorded. The activities start it, bind for a moment to call activaLogging or
 * desactivaLogging, and stop it with stopService. The GPS itself is started and stopped by the
 * activities, not here.
 */
public class GpsService extends Service {

	private static final String TAG = "oruxmaps--" + GpsService.class.getSimpleName() + "-->";

	private final IBinder mBinder = new LocalBinder();
	private WakeLock wakeLockLogging;

	public class LocalBinder extends Binder {
		GpsService getService() {
			return GpsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The logging state lives in this process only; a restarted empty service would have
		// nothing to keep.
		return START_NOT_STICKY;
	}

	/**
	 * Holds a partial wake lock so fixes keep being logged with the screen off. It is sent again
	 * on every resume of the activity, so a second call while logging changes nothing.
	 */
	public void activaLogging(boolean gpsExterno, boolean pulsometro, long autoTime, float autoDist) {
		if (wakeLockLogging != null)
			return;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
		wakeLockLogging.acquire();
		Log.i(TAG, "logging activo: gps externo " + gpsExterno + ", pulsometro " + pulsometro
				+ ", autosegmento " + autoTime + " ms / " + autoDist);
	}

	/**
	 * Lets the device sleep again. Closing the track is left to the activity.
	 */
	public void desactivaLogging() {
		if (wakeLockLogging != null) {
			if (wakeLockLogging.isHeld())
				wakeLockLogging.release();
			wakeLockLogging = null;
		}
	}

	@Override
	public void onDestroy() {
		desactivaLogging();
		super.onDestroy();
	}
}
