/*
 * Turns GPS fixes into a recorded track with running statistics, draws that track and its
 * waypoints on a map canvas, and offers the results as formatted readouts, spoken summaries and a
 * live upload. activaGPS registers this object for location updates. onLocationChanged hands each
 * fix to callBackGPS, which filters by accuracy and smooths altitude. While logging, callBackGPS
 * passes the fix to guardaLocation, which appends a point under the track's segment write lock,
 * extends the screen path, updates distance, time, speed and climb totals, refreshes the readout
 * strings and may speak. The track, the path, the last fix and the readout strings are shared by
 * the drawing, Observable, live-tracking and timer code. Callers get the single instance from
 * getTrackLogger, call empiezaTracking before terminaTracking, and start live tracking only when
 * the track has a current segment.
 */
package com.ixdeto.tinytab.mapas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Translator;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.mapmytracks.MapMyTracksMessageHandler;
import com.ixdeto.tinytab.mapmytracks.MapMyTracksResponse;
import com.ixdeto.tinytab.mapmytracks.MapMyTracksStart;
import com.ixdeto.tinytab.mapmytracks.ServidorMapMyTracks;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.misviews.interfaces.Pintable;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.SunriseSunset;
import com.ixdeto.tinytab.utilidades.TTSService;
import com.ixdeto.tinytab.utilidades.Utilities;
import com.ixdeto.tinytab.utilidades.VersionWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drawn in layers through Pintable, fed fixes through LocationListener, and read as numbered
 * readouts 0 to 13 through Observable.
 */
public class TrackLogger implements Pintable, LocationListener, Observable {

	private static final String TAG = "oruxmaps--" + TrackLogger.class.getSimpleName() + "-->";

	public boolean isLogging() {
		return logging;
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * Used for the network provider and the NMEA hooks; GPS requests go through GpsManager
	 * instead.
	 */
	protected LocationManager locationManager;

	protected Translator traductor;

	public Track track;

	/**
	 * Bearing in degrees from the previously stored point to the newly stored one, set in
	 * guardaLocation.
	 */
	public float tmgVal;
	/**
	 * Speed in m/s as reported by the last accepted fix; readouts multiply it by
	 * status.coefUnitsVelo.
	 */
	public float velocidad;
	public int rumbo;
	/**
	 * Grade in percent, recomputed only after 150 m of horizontal travel from the climb anchor
	 * point.
	 */
	public int pendiente;
	/**
	 * Altitude smoothed over successive accepted fixes, with status.gpsAltCorrection already
	 * applied.
	 */
	public double altitud;

	/**
	 * tracking means location updates are registered; logging means accepted fixes are also
	 * stored. Mode 3 of empiezaTracking sets tracking only.
	 */
	protected boolean logging;
	protected boolean tracking;

	/**
	 * Polyline of every segment in absolute map pixel coordinates. anyadePunto extends it, and
	 * actualizaPosicionamiento rebuilds it whenever the translator or the shifts change.
	 */
	protected Path path;
	protected Paint pathPaint;

	protected Paint letterPaint;
	protected Bitmap soloPunto;
	/**
	 * Pixel offsets that anchor the waypoint icon, the single-dot marker and the shadow bitmaps on
	 * the waypoint position; they are set from screen density in reIniciaTrackLog.
	 */
	protected int xMarker;
	protected int yMarker;
	protected int xyMarker;
	protected int xSMarker;
	protected int ySMarker;
	/**
	 * When false, pintate draws nothing; setTraductor clears it while the path is rebuilt.
	 */
	protected boolean pintate = true;

	/**
	 * Repeating timer that warns when no fix has arrived for minTimeAlarmGps milliseconds.
	 */
	private Timer alarmGPS;
	protected int minTimeAlarmGps;
	/**
	 * Auto-split settings from empiezaTracking: a period in ms for a new segment, and a segment
	 * distance in metres.
	 */
	private long timeAuto;
	private float distAuto;

	// variables para store rate
	private long lastPointSaved;
	/**
	 * Interval in ms between database saves while logging; 10 min by default, replaced by
	 * status.autosave minutes in resetPreferences.
	 */
	protected long cadaXMinLog = 10 * 60 * 1000;

	/**
	 * True while GPS is requested with zero time and zero distance so that an accurate fix arrives
	 * quickly after an inaccurate one.
	 */
	protected boolean gpsPrecisionListenerActivo;

	/**
	 * coordPasadasGPS is the stored point before the last one, coordActualesGPS the last stored
	 * point, coordPasadasGPSAltitud the anchor for climb and grade, and fix the last fix received
	 * whether or not it was stored.
	 */
	private Location coordPasadasGPS;
	private Location coordActualesGPS;
	private Location coordPasadasGPSAltitud;
	private Location fix;
	/**
	 * Millisecond time of the last sunrise and sunset computation; 0 forces a new one on the next
	 * fix.
	 */
	private long lastSun;
	private long lastTimeNoMov;
	/**
	 * GPS profile chosen in setStatusGps: 0 uses the user's settings, 1 and any other value use
	 * fixed parameters.
	 */
	protected int gpsStatus;
	protected int minDGPSReal;
	protected int minTGPSReal;
	protected int distanciaPrecisionGPSReal;
	private Timer timer;
	/**
	 * Offsets added to every latitude and longitude before conversion to screen coordinates.
	 */
	protected double shiftLat;
	protected double shiftLon;

	/**
	 * One-shot network listener. If no GPS fix exists yet, it puts the network fix in fix just
	 * long enough for setPrecisionObs to show its accuracy, then notifies the callbacks. It
	 * removes itself after its first update in every case.
	 */
	protected LocationListener myLocationListenerN = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (fix == null) {
				fix = location;
				setPrecisionObs();
				fix = null;
				notifica(location);
			}
			locationManager.removeUpdates(this);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	// tts
	private double distTts;
	private TTSService mTts;

	/**
	 * Location callbacks; every access is inside synchronized(this).
	 */
	protected ArrayList<CallMeLocation> listaCalls;

	// live tracking
	public boolean liveTracking;
	private Handler handler;
	/**
	 * currPoint is the index of the first point the server has not yet confirmed. currPointTemp is
	 * the end of the batch in flight, copied into currPoint when the server acknowledges.
	 */
	public int currPoint;
	public int currPointTemp;
	private PuntoMapa lastSendPuntoMapa;
	/**
	 * -1 means no remote activity exists yet, so the next sendData starts one instead of updating.
	 */
	public long idMyTrack = -1;
	private boolean externalGps;
	/**
	 * Resends pending points every status.delay ms for as long as liveTracking is set and a
	 * handler exists.
	 */
	private Runnable run = new Runnable() {
		public void run() {
			if (handler != null && liveTracking) {
				sendData();
				handler.postDelayed(this, status.delay);
			}
		}
	};

	// obs
	protected float zoom = 1;
	/**
	 * Placeholder shown in every readout while there is no data.
	 */
	private final String defVal = "---";
	private final String defDec = ".00";
	private String tmg = defVal;
	private String tmgPelon = defVal;
	private String sunrise = defVal;
	private String sunset = defVal;
	private String rumboObsPelon = defVal;
	private String rumboObs = defVal;
	private String altitudObs = defVal;
	private String altitudObsPelon = defVal;
	private String vmax = defVal;
	private String vmaxPelon = defVal;
	private String vmaxDec = defDec;
	private String veloObs = defVal;
	private String veloObsPelon = defVal;
	private String veloObsPelonDec = defDec;
	private String precisionObsPelon = defVal;
	private String precisionObs = defVal;
	private String timeElapsedObs = defVal;
	private String timeElapsedObsPelon = defVal;
	private String timeElapsedObsDec = ":00";
	private String distanceObs = defVal;
	private String distanceObsPelon = defVal;
	private String distanceObsPelonDec = defDec;
	private String avgSpeedObsPelonDec = defDec;
	private String avgSpeedObsPelon = defVal;
	private String avgSpeedObs = defVal;
	private String upAltObs = defVal;
	private String upAltObsPelon = defVal;
	private String downAltObs = defVal;
	private String downAltObsPelon = defVal;
	private String pendObs = defVal;
	private String pendObsPelon = defVal;

	/**
	 * Application-wide settings object, also used as the Context for resources, preferences and
	 * system services.
	 */
	protected AppStatus status;

	// live tracking
	private MapMyTracksMessageHandler msgHandler;
	private ServidorMapMyTracks server;
	private String tipoMMT;
	private String tagsMMT;
	private String modoMMT;
	private String titleMMT;
	private String userMMT;
	private String passMMT;
	/**
	 * Single instance, created lazily by getTrackLogger.
	 */
	private static TrackLogger instance;

	/**
	 * Pulse value paired with the time of the track point it was matched to, for upload with that
	 * point.
	 */
	public class Hb {
		public Hb(int bpm, long time) {
			this.bpm = bpm;
			this.time = time;
		}

		public int bpm;
		public long time;
	}

	/**
	 * Every readout setter checks logging or tracking first, and both are false here, so
	 * resetAllObs and resetPreferences run before init has created the track.
	 */
	protected TrackLogger() {
		path = new Path();
		pathPaint = new Paint();
		letterPaint = new Paint();

		status = AppStatus.getInstance();
		reIniciaTrackLog(status);
		resetAllObs();

		synchronized (this) {
			listaCalls = new ArrayList<CallMeLocation>();
		}
	}

	/**
	 * Only stores the offsets; the existing path and waypoint positions keep the old ones until
	 * actualizaPosicionamiento runs.
	 */
	public void setShifts(final double lat, final double lon) {
		shiftLat = lat;
		shiftLon = lon;
	}

  /**
   * A listener that is already registered is not added twice.
   */
  public void addOnTTSListener(OnTTSTimeListener onTTSTimeListener) {
    if (!onTTSListeners.contains(onTTSTimeListener))
      onTTSListeners.add(onTTSTimeListener);
  }

  public void removeOnTTSListener(OnTTSTimeListener onTTSTimeListener) {
    onTTSListeners.remove(onTTSTimeListener);
  }

  /**
   * Listeners called by hablaTTS after each spoken distance, speed and time readout.
   */
  private ArrayList<OnTTSTimeListener> onTTSListeners = new ArrayList<OnTTSTimeListener>(1);

	public interface OnTTSTimeListener {
		void onTTSTime();
	}

	/**
	 * Created on first call; init runs right after the constructor so that the track and the
	 * LocationManager exist before any caller gets the instance.
	 */
	public static TrackLogger getTrackLogger() {
		if (instance == null) {
			instance = new TrackLogger();
			instance.init();
		}
		return instance;
	}

	private void init() {
		track = new Track();
		track.init();
		locationManager = (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts over with an empty track, clears the drawn path and resets the readouts to
	 * placeholders.
	 */
	public void resetTrack() {
		track = new Track();
		track.init();
		path.reset();
		resetAllObs();
	}

	/**
	 * A track without a current segment is initialised first, and the path is rebuilt so that the
	 * new track appears on screen.
	 */
	public void setTrack(final Track track) {
		this.track = track;
		if (track.trkActual == null) // si el servicio se autoarranca no tendrá track actual
			track.init();
		actualizaPosicionamiento();
		resetAllObs();
	}

	/**
	 * A track counts as started if it holds any track point or, failing that, any waypoint.
	 */
	public boolean isTrackStarted() {
		PuntoTrack pt = track.primerPunto();
		if (pt != null)
			return true;
		else {
			PuntoInteresMapa wpt = track.primerWpt();
			return wpt != null;
		}
	}

	/**
	 * Reapplies the user settings to the paints, GPS parameters, alarm, autosave, live-upload
	 * timer and speech engine, restarting whichever of them is running so that it picks up new
	 * values.
	 */
	public void resetPreferences() {
		pathPaint.setColor(status.pathColor);
		pathPaint.setStrokeWidth(status.grosorTrack / zoom);
		letterPaint.setColor(status.letterColor);

		// GPS parameters come from the settings only in profile 0; the fixed profiles set by
		// setStatusGps keep their own values.
		if (gpsStatus == 0) {
			minTGPSReal = status.minTGPS;
			minDGPSReal = status.minDGPS;
			distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			// Alarm delay is the GPS interval times a factor, never below the configured minimum.
			// Example: 1000 ms × 10 gives 10000 ms, raised to 30000 ms if that is the minimum.
			minTimeAlarmGps = status.minTGPS * status.factorAlarmaGps;
			if (minTimeAlarmGps < status.minTimeAlarmaGps)
				minTimeAlarmGps = status.minTimeAlarmaGps;
			if (logging) {
				// Cancels the running alarm and schedules a new one with the new delay.
				scheduleAlarm(false);
				scheduleAlarm(true);
			}
		}

		// Autosave is stored in minutes; 5 becomes 300000 ms.
		cadaXMinLog = status.autosave * 60000;

		if (tracking) {
			desactivaGPS();
			activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
		}
		if (liveTracking) {
			handler.removeCallbacks(run);
			handler.postDelayed(run, status.delay);
		}
		letterPaint.setTextSize(status.lettersize);
		resetSunTimes();
		// Turning speech off releases the engine. Turning it on while logging creates one and
		// counts the next readout from the current segment distance.
		if (!status.tts && mTts != null) {
			mTts.onDestroy();
			mTts = null;
		}
		if (status.tts && logging && mTts == null) {
			mTts = TTSService.getTTSService();
			mTts.onCreate();
			distTts = track.trkActual.distance;
		}
	}

	/**
	 * Sizes from density: at density 2.0 the icon anchor offsets become 32 and 80 pixels, so icons
	 * keep the same physical size on every screen.
	 */
	protected void reIniciaTrackLog(final Context ctx) {
		path.reset();
		final float dips = ctx.getResources().getDisplayMetrics().density;

		soloPunto = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.puntor);
		pathPaint.setAntiAlias(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);

		xMarker = (int) (16 * dips);
		yMarker = (int) (40 * dips);
		xyMarker = (int) (6 * dips);
		xSMarker = (int) (16 * dips);
		ySMarker = (int) (24 * dips);

		resetPreferences();
		resetAllObs();
	}

	public void anyadeSegmento() {
		track.anyadeSegmento();
	}

	public void setTraductor(final Translator trad) {
		this.traductor = trad;
		// Drawing is suspended while the path is rebuilt for the new projection, so pintate never
		// draws a half-built path.
		pintate = false;
		actualizaPosicionamiento();
		pintate = true;
	}
	
	public Translator getTraductor() {
		return traductor;
	}

	/**
	 * Callers hold the segment write lock. A new segment starts a separate subpath with moveTo so
	 * that segments are not joined by a line.
	 */
	private void anyadePunto(final PuntoTrack pt, final int x, final int y, boolean nuevoSeg) {
		track.trkActual.trackPoints.add(pt);
		if (nuevoSeg) {
			path.moveTo(x, y);

			// create first or last WP on segment
			if (status.firstLastWpt) {
				// Automatic start-of-segment waypoint at the point's position, named WPT followed
				// by the waypoint count plus one, formatted with formatter000.
				PuntoInteresMapa wpt = new PuntoInteresMapa(track, 0, 0, pt.lon, pt.lat, pt.alt, new Date(),
						38, "WPT" + StringUtilities.formatter000
								.format(track.wayPoints.size() + 1), "");
				anyadeWpt(wpt, false);
			}
		} else {
			path.lineTo(x, y);
		}
	}

	public Location ultimoPuntoGps() {
		// Null whenever GPS updates are not registered, even if a point was stored earlier.
		return tracking ? coordActualesGPS : null;
	}

	/**
	 * The screen position is computed only when a translator is set; otherwise the waypoint keeps
	 * its current x and y.
	 */
	public void anyadeWpt(final PuntoInteresMapa p, boolean playFx) {
		if (p != null) {
			if (traductor != null) {
				int x, y;
				int[] xy = new int[2];
				traductor.LatLonToXY(p.lat + shiftLat, p.lon + shiftLon, xy);
				x = xy[0];
				y = xy[1];
				p.x = x;
				p.y = y;
			}
			track.anyadeWpt(p, playFx);
		}
	}

	public PuntoInteresMapa tap(final int aX, final int aY, final float zoom) {
		return track.tap(aX, aY, zoom);
	}

	// reposiciona y actualiza la posición y el camino en filtro y puntos
	public void actualizaPosicionamiento() {
		path.reset();
		int x, y;
		int[] xy = new int[2];

		PuntoTrack mpt;

		if (track != null && traductor != null) {
			actualizaPosicionamientoWpts();
			try {
				track.cierreSegementos.readLock().lock();
				for (Track.TrackSeg l : track.segmentos) {
					int count = l.trackPoints.size();
					if (count > 0) {
						mpt = l.trackPoints.get(0);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
						x = xy[0];
						y = xy[1];
						path.moveTo(x, y);
					}
					for (int i = 1; i < count; i++) {
						mpt = l.trackPoints.get(i);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
						x = xy[0];
						y = xy[1];
						path.lineTo(x, y);
					}
				}
			} finally {
				track.cierreSegementos.readLock().unlock();
			}
		}
	}

	// reposiciona los waypoints
	public void actualizaPosicionamientoWpts() {
		int x, y;
		int[] xy = new int[2];

		PuntoInteresMapa mpt;
		if (track != null && traductor != null) {

			try {
				track.cierreWpts.readLock().lock();
				for (Iterator<PuntoInteresMapa> i = track.wayPoints.iterator(); i.hasNext();) {
					mpt = i.next();
					traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
					x = xy[0];
					y = xy[1];
					mpt.x = x;
					mpt.y = y;
				}
			} finally {
				track.cierreWpts.readLock().unlock();
			}
		}
	}

	/**
	 * Profile 1 takes every fix that moves 5 m, with no accuracy limit (MAX_VALUE). Any other
	 * non-zero profile uses 30 s, 80 m and a 50 m accuracy limit. GPS and the alarm are restarted
	 * with the new values.
	 */
	public void setStatusGps(final int val) {
		if (gpsStatus != val) {
			gpsStatus = val;

			if (gpsStatus == 0) {
				minTGPSReal = status.minTGPS;
				minDGPSReal = status.minDGPS;
				distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			} else if (gpsStatus == 1) {// param fijos
				minTGPSReal = 0;
				minDGPSReal = 5;
				distanciaPrecisionGPSReal = Integer.MAX_VALUE;
			} else {
				minTGPSReal = 30000;
				minDGPSReal = 80;
				distanciaPrecisionGPSReal = 50;
			}

			if (tracking) {
				desactivaGPS();
				activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
			}
			// The alarm delay is based on status.minTGPS in every profile, not on the profile's
			// interval.
			minTimeAlarmGps = status.minTGPS * status.factorAlarmaGps;
			if (minTimeAlarmGps < status.minTimeAlarmaGps)
				minTimeAlarmGps = status.minTimeAlarmaGps;
			if (logging) {
				scheduleAlarm(false);
				scheduleAlarm(true);
			}
		}
		// Saved on every call, even when the value did not change.
		SharedPreferences uiState = status.getSharedPreferences("Service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putInt("gpsStatus", gpsStatus);
		editor.commit();

	}

	/**
	 * Accepts a fix only if its accuracy is below the current limit. Inaccurate fixes still update
	 * fix, the precision readout and the callbacks, but they are never stored.
	 */
	private void callBackGPS(final Location location) {
		double temp = 0;

		// The correction is applied before smoothing, so the next call's previous altitude already
		// includes it.
		location.setAltitude(location.getAltitude() + status.gpsAltCorrection);

		if (fix != null)
			temp = fix.getAltitude();
		else
			temp = location.getAltitude();

		fix = location;
		if (location.getAccuracy() < distanciaPrecisionGPSReal) {

			// An accurate fix ends the fast-fix mode and restores the normal GPS interval and
			// distance.
			if (gpsPrecisionListenerActivo) {
				gpsPrecisionListenerActivo = false;
				desactivaGPS();
				activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
			}
			rumbo = (int) location.getBearing();
			velocidad = location.getSpeed();
			// suavizado de la altitud con la anterior
			altitud = (3.0 * temp + location.getAltitude()) / 4;
			location.setAltitude(altitud);
			setAltitudObs();
			setRumboObs();
			setVeloObs();
			if (logging)
				guardaLocation(location);
		} else if (!gpsPrecisionListenerActivo) {
			gpsPrecisionListenerActivo = true;
			desactivaGPS();
			activaGPS(externalGps, false, 0, 0);
		}
		// setSunset recomputes at most once a day; sending the raw fix keeps the times current.
		setSunset(fix);
		setPrecisionObs();
		notifica(location);
	}

	/**
	 * Stores an accepted fix when it has moved at least minDGPSReal metres from the last stored
	 * point. The first stored fix becomes the anchor for distance, climb and average speed.
	 */
	private void guardaLocation(final Location loc) {
		float dist = 0;
		double lastAlt = 0;
		if (coordActualesGPS != null) {
			dist = loc.distanceTo(coordActualesGPS);
			// control ralenti
			if (velocidad < 0.25) {
				long t = loc.getTime();
				track.trkActual.timeNoMov += t - lastTimeNoMov;
				track.timeNoMovTot += t - lastTimeNoMov;
			}

			// Distance-based split: once the current segment is longer than distAuto metres, it is
			// saved and closed, and this fix goes into a new segment.
			if (distAuto > 0 && track.trkActual.distance > distAuto) {
				if (status.firstLastWpt)
					anyadeWpt();
				track.updateTrackLogCompletoDB(null);
				anyadeSegmento();
			}

			// Too short a move: the fix is not stored, but its time becomes the reference for
			// stopped-time counting.
			if (dist < minDGPSReal) {
				lastTimeNoMov = loc.getTime();
				return;
			}
			tmgVal = coordActualesGPS.bearingTo(loc);
			coordPasadasGPS = coordActualesGPS;

			// Climb is measured against the anchor point, not against the previous stored point.
			lastAlt = coordPasadasGPSAltitud.getAltitude();

		} else {
			coordPasadasGPS = loc;
			coordPasadasGPSAltitud = loc;
			lastAlt = coordPasadasGPSAltitud.getAltitude();

			if (status.ringPrimerGpsOn) {
				SoundPlayer.vibra();
				SoundPlayer.playAlarm(status.ringPrimerGps);
			}
			// Seeds the smoothed average speed with the first fix's speed.
			track.trkActual.avgSpeedPromed = loc.getSpeed();
		}

		coordActualesGPS = loc;
		lastTimeNoMov = loc.getTime();
		long time = coordActualesGPS.getTime();
		double lon = coordActualesGPS.getLongitude();
		double lat = coordActualesGPS.getLatitude();
		int x, y;
		int[] coord = new int[2];

		// Without a translator the point is stored at screen position 0,0;
		// actualizaPosicionamiento places it correctly later.
		if (traductor != null) {
			traductor.LatLonToXY(shiftLat + lat, shiftLon + lon, coord);

			x = coord[0];
			y = coord[1];
		} else {

			x = 0;
			y = 0;

		}
		PuntoTrack p = new PuntoTrack(lon, lat, (float) altitud, time);

		// tryLock does not wait. If another thread holds the segment lock, this fix's point and
		// all the statistics below are skipped.
		if (track.cierreSegementos.writeLock().tryLock()) {
			try {
				// The first point of a segment sets the segment start time and opens a new
				// subpath.
				if (track.trkActual.trackPoints.size() > 0) {
					anyadePunto(p, x, y, false);
				} else {
					track.trkActual.timeStart = loc.getTime();
					anyadePunto(p, x, y, true);
				}
			} finally {
				track.cierreSegementos.writeLock().unlock();
			}

			// cada cierto tiempo actualizo track
			if (loc.getTime() - lastPointSaved > cadaXMinLog) {
				lastPointSaved = loc.getTime();
				track.updateTrackLogCompletoDB(null);
				Log.i(TAG, "actualiza track BD por tiempo");

				if (status.versionAndroid >= 5) {
					HeartLogger.HeartBeatLog hbl = track.getCurrentHeartLog();
					if (hbl != null && HeartLogger.getHeartLogger().isHeartLogging())
						track.getCurrentHeartLog().updateDB();
				}
				while (track.trkActual.trackPoints.size() > Track.MAXPUNTOS) {
					track.reducePor2TrackLog(track.trkActual, Track.MAXPUNTOS);
					// reseteo el path
					actualizaPosicionamiento();
					Log.i(TAG, "track reducido/2");
				}
			}

			if (velocidad > track.maxSpeedTot)
				track.maxSpeedTot = velocidad;
			if (velocidad > track.trkActual.maxSpeed)
				track.trkActual.maxSpeed = velocidad;

			// control de pausa de tiempos y total
			long incTime = time - coordPasadasGPS.getTime();
			track.trkActual.timeElapse = time - track.trkActual.timeStart;
			track.timeElapseTot += incTime;

			track.trkActual.distance += dist;
			track.distanceTot += dist;
			if (track.trkActual.timeElapse > 0) {
				// Metres divided by milliseconds, times 1000, gives m/s: 1200 m over 600000 ms is
				// 2 m/s. The smoothed average moves one sixteenth of the way toward the new value.
				track.trkActual.avgSpeed = 1000
						* ((double) track.trkActual.distance / track.trkActual.timeElapse);
				track.avgSpeedTot = 1000
						* ((double) track.distanceTot / track.timeElapseTot);
				track.trkActual.avgSpeedPromed = (15 * track.trkActual.avgSpeedPromed + track.trkActual.avgSpeed) / 16;
			}
			// Moving average leaves out stopped time: 1200 m over 600000 ms with 200000 ms stopped
			// gives 3 m/s.
			if ((track.trkActual.timeElapse - track.trkActual.timeNoMov) > 0) {
				track.trkActual.avgSpeedMov = 1000
						* ((double) track.trkActual.distance / (track.trkActual.timeElapse - track.trkActual.timeNoMov));
				track.avgSpeedMovTot = 1000
						* ((double) track.distanceTot / (track.timeElapseTot - track.timeNoMovTot));
			}

			// Grade and climb are only updated after 150 m of travel from the anchor. A rise of 6
			// m over 200 m gives a grade of 3. Changes smaller than 2 m are dropped, yet the
			// anchor still moves on.
			float distAltimetro = coordPasadasGPSAltitud.distanceTo(coordActualesGPS);

			if (distAltimetro > 150) {
				// en metros/100metros
				double Aalti = altitud - lastAlt;
				pendiente = (int) (100 * (Aalti) / distAltimetro);

				long timeDist = p.time - coordPasadasGPSAltitud.getTime();
				if (Aalti >= 2) {
					track.trkActual.upAlt += Aalti;
					track.trkActual.timeUp += timeDist;
					track.upAltTot += Aalti;
					track.timeUpTot += timeDist;
				} else if (Aalti <= -2) {
					// Descent is added as a negative number, so downAlt totals are negative.
					track.trkActual.downAlt += Aalti;
					track.trkActual.timeDown += timeDist;
					track.downAltTot += Aalti;
					track.timeDownTot += timeDist;
				}

				coordPasadasGPSAltitud = coordActualesGPS;
			}

			if (altitud > track.trkActual.maxAlt)
				track.trkActual.maxAlt = altitud;
			if (altitud < track.trkActual.minAlt)
				track.trkActual.minAlt = altitud;
			if (altitud > track.maxAltTot)
				track.maxAltTot = altitud;
			if (altitud < track.minAltTot)
				track.minAltTot = altitud;

			// Refreshes the logging readouts after the totals change, then checks whether a spoken
			// readout is due.
			setAvgSpeedObs();
			setDistanceObs();
			setDownAltObs();
			setUpAltObs();
			setTimeElapsedObs();
			setPendObs();
			setTmg();
			setVmax();
			// tts
			hablaTTS();
		}
	}

	/**
	 * Every ttsDistance logged on the current segment: distance, average speed and time, then the
	 * OnTTSTimeListeners (route, heart rate). TrackLogger2 logs on its own and calls it too.
	 */
	protected void hablaTTS() {
		// distTts moves forward by exactly one step rather than to the current distance. With a
		// 1000 m step, speaking at 1003 m sets it to 1000, so the next readout comes after 2000 m.
		if (status.tts && mTts != null
				&& track.trkActual.distance - distTts > status.ttsDistance) {
			distTts = distTts + status.ttsDistance;
			String distancia = String.format(status.getString(R.string.tts_distancia),
					distanceObs);
			mTts.play(distancia, 1);
			String velocidad = String.format(status.getString(R.string.tts_velo), avgSpeedObs);
			mTts.play(velocidad, 1);
			String tiempo = String.format(status.getString(R.string.tts_tiempo), timeElapsedObs);
			mTts.play(tiempo, 1);

      for (OnTTSTimeListener listener : onTTSListeners)
        listener.onTTSTime();
		}
	}

	/**
	 * Returns 0 on success and 1 if GPS could not be started. An unknown mode returns 2 after GPS
	 * is already running and tracking is set. Mode 3 only tracks, modes 0 and 2 log into a new
	 * segment, and mode 1 keeps logging into the current segment.
	 */
	public int empiezaTracking(boolean external, int modo, final CallMeLocation callMe,
			long time, float dist) {

		if (activaGPS(external, true, minTGPSReal, minDGPSReal)) {
			tracking = true;
			switch (modo) {
			case 3:
				break;
			case 0:
			case 2:
				logging = true;
				anyadeSegmento();
				scheduleAlarm(true);
				break;
			case 1:
				logging = true;
				scheduleAlarm(true);
				break;
			default:
				return 2;
			}
			if (logging) {
				timeAuto = time;
				distAuto = dist;
				// Time-based split: every timeAuto ms the segment is closed with an end waypoint,
				// saved and replaced. Once logging stops, the timer cancels itself.
				if (timeAuto > 0) {
					timer = new Timer();
					TimerTask tt = new TimerTask() {
						// appenda nuevo segmento
							@Override
						public void run() {
							if (logging) {
								if (status.firstLastWpt && track.trkActual.trackPoints.size() > 0)
									anyadeWpt();
								track.updateTrackLogCompletoDB(null);
								anyadeSegmento();
							} else {
								timer.cancel();
								timer.purge();
							}
						}
					};
					timer.schedule(tt, time, time);
				}
			}
			// The caller's callback is registered only after GPS has started, so it receives no
			// fix from a run that failed to start.
			if (callMe != null)
				anyadeCallMe(callMe);
			// tts
			iniciaTTS();
			return 0;
		} else
			return 1;
	}

	/**
	 * Starts the speech engine when logging with TTS on; the readout counts from here.
	 */
	protected void iniciaTTS() {
		if (logging && status.tts) {
			mTts = TTSService.getTTSService();
			mTts.onCreate();
			distTts = track.trkActual.distance;
		}
	}

	/**
	 * With on true, any running alarm is replaced by one that fires every minTimeAlarmGps ms and
	 * alarms when the last fix is older than that. No alarm sounds before the first fix because
	 * fix is still null.
	 */
	private void scheduleAlarm(boolean on) {

		if (status.ringAlarmaNoGpsOn && on) {

			if (alarmGPS != null) {
				alarmGPS.cancel();
				alarmGPS.purge();
			}
			alarmGPS = new Timer();

			TimerTask tt = new TimerTask() {
				// avisa si no llegan posiciones del gps
					@Override
				public void run() {
					// The task shuts its own timer down once logging ends or the alarm is switched
					// off in the settings.
					if (logging && status.ringAlarmaNoGpsOn) {
						if (fix != null) {
							long t = System.currentTimeMillis() - fix.getTime();
							if (t > minTimeAlarmGps) {
								SoundPlayer.vibra();
								SoundPlayer.playAlarm(status.ringAlarmaNoGps);
							}
						}
					} else {
						if (alarmGPS != null) {
							alarmGPS.cancel();
							alarmGPS.purge();
						}
						alarmGPS = null;
					}
				}
			};
			alarmGPS.schedule(tt, minTimeAlarmGps, minTimeAlarmGps);
		} else {
			if (alarmGPS != null) {
				alarmGPS.cancel();
				alarmGPS.purge();
			}
			alarmGPS = null;
		}
	}

	/**
	 * Waypoint at the last track point, with the segment statistics from Utilities.generaStats as
	 * its description.
	 */
	private void anyadeWpt() {
		PuntoTrack pt = track.ultimoPunto();
		if (pt != null) {
			String desc = Utilities.generaStats(track.trkActual);
			PuntoInteresMapa wpt = new PuntoInteresMapa(track, 0, 0, pt.lon, pt.lat, pt.alt,
					new Date(), 15, "WPT" + StringUtilities.formatter000.format(track.wayPoints
							.size() + 1), desc);
			anyadeWpt(wpt, false);
		}
	}

	/**
	 * Mode 0 also stops GPS and clears the live values. Any other mode only stops logging and
	 * keeps GPS running. The end waypoint is added before logging is cleared because it depends on
	 * logging.
	 */
	public void terminaTracking(final int modo) {
		if (logging && status.firstLastWpt && track.trkActual.trackPoints.size() > 0)
			anyadeWpt();
		logging = false;
		if (modo == 0) {
			desactivaGPS();
			tracking = false;
			fix = null;
			rumbo = 0;
			velocidad = 0;
			altitud = 0;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		if (mTts != null) {
			mTts.onDestroy();
			mTts = null;
		}
		scheduleAlarm(false);
		// Clearing the last stored point makes the next logging run treat its first fix as a fresh
		// start.
		coordActualesGPS = null;
		resetAllObs();
	}

	/**
	 * Callbacks are held once each; adding one that is present does nothing.
	 */
	public void anyadeCallMe(final CallMeLocation callMe) {
		synchronized (this) {
			if (!listaCalls.contains(callMe))
				listaCalls.add(callMe);
		}
	}

	public void borraCallMe(final CallMeLocation callMe) {
		synchronized (this) {
			if (callMe != null)
				listaCalls.remove(callMe);
		}
	}

	public void borraTodosCallMe() {
		synchronized (this) {
			listaCalls.clear();
		}
	}

	/**
	 * Callbacks run while the lock is held, so registration from other threads waits until all of
	 * them have run.
	 */
	protected void notifica(final Location location) {
		synchronized (this) {
			for (Iterator<CallMeLocation> i = listaCalls.iterator(); i.hasNext();)
				i.next().callMe(location);
		}
	}

	/**
	 * Returns false only when the GPS provider is disabled or the GPS request throws. Network and
	 * NMEA failures are logged or ignored and leave the result true.
	 */
	private boolean activaGPS(boolean external, final boolean netTambien, long time, float dist) {
		// Forces the sunrise and sunset times to be recomputed on the next fix.
		lastSun = 0;

    GpsManager gpsManager = GpsManager.getGpsManager();

		try {
		  externalGps = external;
      if (!gpsManager.isProviderEnabled(external, LocationManager.GPS_PROVIDER))
        return false;

      // The dist argument is not passed on; the request uses distance 0, and guardaLocation
      // applies minDGPSReal.
      gpsManager.requestLocationUpdates(external, time, 0, this, status.getMainLooper());

		} catch (Exception ex) {
			Log.e(TAG, "arrancando GPS");
			return false;
		}
		// start network also for precision show
		try {
			if (netTambien && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
						myLocationListenerN, status.getMainLooper());
			if (status.versionAndroid >= 5 && status.nemeaOn) {
				try {
					VersionWrapper.addNMEAListener();
				} catch(NoClassDefFoundError e) {

        }
			}
		} catch (Exception ex1) {
			Log.e(TAG, "arrancando Net location");

		}
		return true;
	}

	/**
	 * Removes the GPS, network and NMEA listeners; a Throwable from the NMEA removal is ignored.
	 */
	private void desactivaGPS() {
		GpsManager.getGpsManager().removeUpdates(this);
    locationManager.removeUpdates(myLocationListenerN);
		if (status.versionAndroid >= 5) {
			try {
				VersionWrapper.removeNMEAListener();
			} catch (Throwable e) {
			}
		}

	}

	/**
	 * Switches the GPS source while keeping the current interval and distance; network updates are
	 * not requested again.
	 */
	public void fromExtGpsToInternal() {
		desactivaGPS();
		activaGPS(false, false, minTGPSReal, minDGPSReal);
	}

	public void fromInternalToExtGps() {
		desactivaGPS();
		activaGPS(true, false, minTGPSReal, minDGPSReal);
	}

	@Override
	public void onLocationChanged(Location location) {
		callBackGPS(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Starts uploading the current segment. Server responses arrive through the handler: type 0
	 * gives the remote id, types 0, 1 and 3 confirm the batch in flight, and type 4 shows an error
	 * toast. Returns false if the response parser cannot be created; liveTracking is already set
	 * by then.
	 */
	public boolean startLiveTracking(String tipo, String tags, String modo) {
		boolean retorno = true;
		liveTracking = true;
		tipoMMT = tipo;
		tagsMMT = tags;
		modoMMT = modo;
		String[] us = PrefManager.getMMTUserPass();
		userMMT = us[0];
		passMMT = us[1];
		titleMMT = track.nombre
				+ StringUtilities.fecha_hora.format(new Date(System.currentTimeMillis()));
		handler = new Handler() {
				@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				MapMyTracksResponse evt;
				String resp = msg.getData().getString("RESPONSE");

				try {
					if ((evt = msgHandler.trataMensaje(resp)) == null)
						return;
				} catch (Exception ex) {
					return;
				}

				switch (evt.getTipo()) {
				case 0:
					idMyTrack = ((MapMyTracksStart) evt).id;
					currPoint = currPointTemp;
					break;
				case 1:
				case 3:
					currPoint = currPointTemp;
					break;
				case 4:
					Toast.makeText(status, "MapMyTracks error: " + evt.toString(), 1).show();
					break;
				default:
					break;
				}
				int size = track.trkActual.trackPoints.size();

				// The segment may have been split or halved since the batch was sent, so currPoint
				// is clamped to the current size before the last sent point is looked up.
				if (currPoint > 0 && size > 0) {
					try {
					  track.cierreSegementos.readLock().lock();
						currPoint = currPoint > size ? size : currPoint;

						PuntoTrack ptr = track.trkActual.trackPoints.get(currPoint - 1);
						if (ptr != null && traductor != null) {
							int x, y;
							int[] xy = new int[2];
							
							traductor.LatLonToXY(shiftLat + ptr.lat, shiftLon + ptr.lon, xy);
							x = xy[0];
							y = xy[1];

							// último punto enviado, para marcarlo en el mapa
							lastSendPuntoMapa = new PuntoMapa(x, y, ptr.lon, ptr.lat, ptr.alt);
						}

					} finally {
						track.cierreSegementos.readLock().unlock();
					}
				}

			}
		};
		server = new ServidorMapMyTracks(handler);

		try {
			msgHandler = new MapMyTracksMessageHandler();
		} catch (Exception e) {
			retorno = false;
		}

		if (retorno == true) {
			// Only points recorded from this moment are sent; earlier points in the segment are
			// skipped.
			currPoint = track.trkActual.trackPoints.size();
			sendData();
			handler.postDelayed(run, status.delay);
		}

		return retorno;
	}

	/**
	 * Sends any pending points once more, then stops the timer, optionally closes the remote
	 * activity and resets all upload state.
	 */
	public void stopLiveTracking(boolean cierraTrack) {
		if (handler != null) {
			handler.removeCallbacks(run);
			sendData();
			liveTracking = false;
			if (cierraTrack)
				cierraTrack();
			currPoint = 0;
			currPointTemp = 0;
			lastSendPuntoMapa = null;
			idMyTrack = -1;
		}
	}

	/**
	 * Sends the points from currPoint to the current end. Example: currPoint 10 and 15 points send
	 * 5 and set currPointTemp to 15. currPoint only advances on the server's acknowledgement, so
	 * unconfirmed points are sent again on the next run.
	 */
	private void sendData() {
		if (currPoint > track.trkActual.trackPoints.size())
			currPoint = track.trkActual.trackPoints.size();

		List<PuntoTrack> points = null;
		try {
			track.cierreSegementos.readLock().lock();
			currPointTemp = track.trkActual.trackPoints.size();
			// The sublist is a view of the live point list and is read after the lock is released.
			points = track.trkActual.trackPoints.subList(currPoint, currPointTemp);
		} finally {
			track.cierreSegementos.readLock().unlock();
		}

		if (points.size() > 0) {

			// pulsaciones asociadas a los puntos enviados
			List<Hb> hbs = null;

			// Each point gets the best pulse for its time, and points without a positive value get
			// no entry.
			if (status.versionAndroid >= 5) {
				HeartLogger.HeartBeatLog hbl = track.getCurrentHeartLog();
				if (hbl != null && HeartLogger.getHeartLogger().isHeartLogging()) {
					hbs = new ArrayList<Hb>(points.size());
					for (PuntoTrack pt : points) {
						int val = hbl.mejorPulso(pt.time);
						if (val > 0)
							hbs.add(new Hb(val, pt.time));
					}
				}
			}

			// Until the server has returned an id, every batch is sent as a new activity start.
			if (idMyTrack == -1) {
				server.startActivity(userMMT, passMMT, titleMMT, tipoMMT, tagsMMT, modoMMT,
						points, hbs, "OruxMaps", String.valueOf(status.versionCode));
			} else {
				server.updateActivity(userMMT, passMMT, "" + idMyTrack, points, hbs);
			}
		}
	}

	private void cierraTrack() {
		server.stopActivity(userMMT, passMMT, "" + idMyTrack);
	}

	@Override
	public void setNivelZoom(float z) {
		zoom = z;
		// Stroke width is divided by zoom, the same rule resetPreferences uses.
		pathPaint.setStrokeWidth(status.grosorTrack / z);
	}

	/**
	 * Layer 0 draws waypoint shadows, layer 1 the track path, and layer 2 icons, labels and the
	 * last uploaded point. aX and aY are the map pixel coordinates of the view origin.
	 */
	@Override
	public void pintate(final Canvas canvas, int capa, final float aX, final float aY,
			final float angulo) {
		float cx;
		float cy;
		PuntoInteresMapa mp;

		if (pintate) {
			switch (capa) {
			case 1:
				// The shared path is stored in absolute map pixels, so it is shifted into view for
				// drawing and shifted back at once.
				path.offset(-aX, -aY);
				canvas.drawPath(path, pathPaint);
				// restaura coordenadas
				path.offset(aX, aY);
				break;
			case 2:
				canvas.save();
				// Scaling by 1/zoom while multiplying positions by zoom keeps icons at a fixed
				// size. A waypoint at x 500 with aX 400 and zoom 2 is drawn at 200 scaled units,
				// which is 100 canvas units.
				canvas.scale(1 / zoom, 1 / zoom);
				try {
					track.cierreWpts.readLock().lock();
					for (Iterator<PuntoInteresMapa> i = track.wayPoints.iterator(); i.hasNext();) {
						mp = i.next();
						cx = zoom * (mp.x - aX);
						cy = zoom * (mp.y - aY);
						canvas.translate(cx, cy);
						// Rotates about the waypoint by angulo and undoes the rotation and
						// translation after each one, so every waypoint starts from the same
						// canvas state.
						canvas.rotate(angulo);
						if (status.soloPuntoWpt) {
							canvas.drawBitmap(soloPunto, -xyMarker, -xyMarker, null);
						} else {
							if (mp.icono == null)
								mp.setIcono(status, false);
							canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
						}
						if (mp.nombre != null) {
							canvas.drawText(mp.nombre, 4, 0, letterPaint);
						}
						canvas.rotate(-angulo);
						canvas.translate(-cx, -cy);

					}
				} finally {
					track.cierreWpts.readLock().unlock();
				}

				if (liveTracking && lastSendPuntoMapa != null) {
					cx = zoom * (lastSendPuntoMapa.x - aX);
					cy = zoom * (lastSendPuntoMapa.y - aY);
					canvas.drawCircle(cx, cy, 6, letterPaint);
				}

				canvas.restore();
				break;
			case 0:
				canvas.save();
				canvas.scale(1 / zoom, 1 / zoom);
				try {
				track.cierreWpts.readLock().lock();
				for (Iterator<PuntoInteresMapa> i = track.wayPoints.iterator(); i.hasNext();) {
					mp = i.next();
					if (!status.soloPuntoWpt && mp.shadow != null) {
						cx = zoom * (mp.x - aX);
						cy = zoom * (mp.y - aY);
						canvas.translate(cx, cy);
						canvas.rotate(angulo);
						canvas.drawBitmap(mp.shadow, -xSMarker, -ySMarker, null);
						canvas.rotate(-angulo);
						canvas.translate(-cx, -cy);
					}

				}
				} finally {
					track.cierreWpts.readLock().unlock();
				}
				canvas.restore();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean isPintate() {
		return pintate;
	}

	@Override
	public void setPintate(boolean b) {
		pintate = b;
	}

	// ****informar observable********
	@Override
	public String dameValor(final int propiedad) {
		String val;
		switch (propiedad) {
		case 0:
			val = rumboObs;
			break;
		case 1:
			val = altitudObs;
			break;
		case 2:
			val = veloObs;
			break;
		case 3:
			val = precisionObs;
			break;
		case 4:
			val = timeElapsedObs;
			break;
		case 5:
			val = distanceObs;
			break;
		case 6:
			val = avgSpeedObs;
			break;
		case 7:
			val = upAltObs;
			break;
		case 8:
			val = downAltObs;
			break;
		case 9:
			val = pendObs;
			break;
		case 10:
			val = sunrise;
			break;
		case 11:
			val = sunset;
			break;
		case 12:
			val = tmg;
			break;
		case 13:
			val = vmax;
			break;
		default:
			val = "";
			break;
		}
		return val;
	}

	@Override
	public String dameDescr(final int propiedad) {
		// Uses the same indices as dameValor, but index 13 has no label and returns an empty
		// string.
		String val;
		switch (propiedad) {
		case 0:
			val = status.getString(R.string.rumbo);
			break;
		case 1:
			val = status.getString(R.string.altitud);
			break;
		case 2:
			val = status.getString(R.string.velo);
			break;
		case 3:
			val = status.getString(R.string.prec);
			break;
		case 4:
			val = status.getString(R.string.duration1);
			break;
		case 5:
			val = status.getString(R.string.distance);
			break;
		case 6:
			val = status.getString(R.string.velomed);
			break;
		case 7:
			val = status.getString(R.string.altup);
			break;
		case 8:
			val = status.getString(R.string.altdown);
			break;
		case 9:
			val = status.getString(R.string.incl);
			break;
		case 10:
			val = status.getString(R.string.sunrise);
			break;
		case 11:
			val = status.getString(R.string.sunset);
			break;
		case 12:
			val = status.getString(R.string.tmg);
			break;

		default:
			val = "";
			break;
		}
		return val;
	}

	/**
	 * Resets every readout except sunrise and sunset, which only setSunset changes.
	 */
	protected void resetAllObs() {
		setRumboObs();
		setAltitudObs();
		setVeloObs();
		setPrecisionObs();
		setTimeElapsedObs();
		setDistanceObs();
		setAvgSpeedObs();
		setUpAltObs();
		setDownAltObs();
		setPendObs();
		setTmg();
		setVmax();
	}

	protected void setTmg() {
		// Shows the bearing truncated to whole degrees.
		if (logging) {
			tmgPelon = String.valueOf((int) tmgVal);
			tmg = tmgPelon + "º";
		} else {
			tmgPelon = defVal;
			tmg = defVal;
		}
	}

	protected void resetSunTimes() {
		lastSun = 0;
	}

	protected void setSunset(final Location location) {
		if (location != null) {
			long temp = System.currentTimeMillis();

			// Recomputes only when a day has passed since lastSun. When sunrise and sunset both
			// exist, lastSun is set to the last local midnight: UTC midnight minus the raw offset,
			// so at UTC+1 it is 23:00 UTC. If either is missing, lastSun is left unchanged and
			// every fix retries.
			if (temp - lastSun > 1000 * 3600 * 24) {
				SimpleDateFormat fecha_hora = new SimpleDateFormat("HH:mm");
				fecha_hora.setTimeZone(TimeZone.getTimeZone("GMT"));
				TimeZone tZ1 = TimeZone.getDefault();
				// Zone offset in hours at the fix's time, including DST. Example: a raw offset of
				// +1 h in summer gives 2, and +5:30 gives 5.5.
				double dif = tZ1.getOffset(location.getTime()) / 3600000d;
				SunriseSunset ss = new SunriseSunset(location.getLatitude(), location.getLongitude(), new Date(location.getTime()),
						dif, status.sun);
				if (ss.isSunrise() && ss.isSunset()) {
					Date sset = ss.getSunset();
					if (sset != null)
						sunset = fecha_hora.format(sset);
					sset = ss.getSunrise();
					if (sset != null)
						sunrise = fecha_hora.format(sset);
					long offset = TimeZone.getDefault().getRawOffset();

					// las milis equivalentes al día de hoy a las 0h local en
					// milis GMT
					temp = temp - (temp % (1000 * 3600 * 24))
						- offset;// y el rawOffset no contempla el dst
					lastSun = temp;
				}
			}
		} else {
			sunset = defVal;
			sunrise = defVal;
		}
	}

	/**
	 * The Pelon fields hold the bare number without a unit; the other fields carry the unit
	 * suffix.
	 */
	protected void setRumboObs() {
		if (tracking) {
			rumboObsPelon = String.valueOf(rumbo);
			rumboObs = rumboObsPelon + "º";
		} else {
			rumboObs = defVal;
			rumboObsPelon = defVal;
		}
	}

	/**
	 * Altitude is converted with coefUnitsAlt and truncated to an integer.
	 */
	protected void setAltitudObs() {
		if (tracking) {
			altitudObsPelon = String.valueOf((int) (altitud * status.coefUnitsAlt));
			altitudObs = altitudObsPelon + status.unitsAlt;
		} else {
			altitudObs = defVal + status.unitsAlt;
			altitudObsPelon = defVal;
		}
	}

	/**
	 * status.totales chooses the whole track or the current segment. Values above 99 show no
	 * decimals. The decimal part is two truncated digits, so 12.345 gives ".34".
	 */
	protected void setVmax() {
		if (logging) {
			double dist = status.totales ? track.maxSpeedTot * status.coefUnitsVelo
					: track.trkActual.maxSpeed * status.coefUnitsVelo;
			if (dist > 99)
				vmax = (int) dist + status.unitsVelo;
			else
				vmax = StringUtilities.df1.format(dist) + status.unitsVelo;
			vmaxPelon = String.valueOf((int) dist);
			vmaxDec = "." + StringUtilities.formatter00.format(Math.abs((int) ((dist - (int) dist) * 100)));
		} else {
			vmaxPelon = defVal;
			vmax = defVal + status.unitsVelo;
			vmaxDec = defDec;
		}
	}

	/**
	 * Same formatting as setVmax, taken from the instantaneous speed of the last accepted fix.
	 */
	protected void setVeloObs() {

		if (tracking) {
			if (velocidad * status.coefUnitsVelo > 99)
				veloObs = (int) (velocidad * status.coefUnitsVelo) + status.unitsVelo;
			else
				veloObs = StringUtilities.df1.format(velocidad * status.coefUnitsVelo) + status.unitsVelo;

			//2 decimales max
			veloObsPelon = String.valueOf((int) (velocidad * status.coefUnitsVelo));
			veloObsPelonDec = "."
					+ StringUtilities.formatter00.format((int) ((velocidad * status.coefUnitsVelo - (int) (velocidad * status.coefUnitsVelo)) * 100));

		} else {
			veloObs = defVal + status.unitsVelo;
			veloObsPelon = defVal;
			veloObsPelonDec = defDec;
		}
	}

	/**
	 * Shows the accuracy of the last fix in altitude units whenever one exists, even an inaccurate
	 * one.
	 */
	protected void setPrecisionObs() {
		if (tracking) {
			if (fix != null) {
				precisionObsPelon = String.valueOf((int) (fix.getAccuracy() * status.coefUnitsAlt));
				precisionObs = precisionObsPelon + status.unitsAlt;
			} else {
				precisionObsPelon = defVal;
				precisionObs = defVal + status.unitsAlt;
			}
		} else {
			precisionObsPelon = defVal;
			precisionObs = defVal + status.unitsAlt;
		}

	}

	/**
	 * Splits milliseconds into hours, minutes and seconds: 3723000 ms gives 1 h, 2 min and 3 s.
	 * The Pelon field holds hours and minutes, and the decimal field holds the seconds.
	 */
	protected void setTimeElapsedObs() {
		if (logging) {
			long h, min, sec, tiempo;
			tiempo = (status.totales) ? track.timeElapseTot : track.trkActual.timeElapse;

			h = tiempo / 3600000;
			min = (tiempo - h * 3600000) / 60000;
			sec = (tiempo - h * 3600000 - min * 60000) / 1000;
			timeElapsedObsPelon = StringUtilities.formatter00.format(h) + ":"
					+ StringUtilities.formatter00.format(min);
			timeElapsedObsDec = ":" + StringUtilities.formatter00.format(sec);
			timeElapsedObs = timeElapsedObsPelon + timeElapsedObsDec;

		} else {
			timeElapsedObs = defVal;
			timeElapsedObsPelon = defVal;
			timeElapsedObsDec = ":00";
		}
	}

	/**
	 * Precision drops as the distance grows: two decimals below 100, one below 1000, none above.
	 */
	protected void setDistanceObs() {
		if (logging) {
			double dist = (status.totales) ? track.distanceTot * status.coefUnitsDist
					: track.trkActual.distance * status.coefUnitsDist;

			if (dist < 100)
				distanceObs = StringUtilities.df2.format(dist) + status.unitsDist;
			else if (dist < 1000)
				distanceObs = StringUtilities.df1.format(dist) + status.unitsDist;
			else
				distanceObs = (int) dist + status.unitsDist;

			distanceObsPelon = String.valueOf((int) dist);
			// 2 decimales max
			distanceObsPelonDec = "." + StringUtilities.formatter00.format((int) ((dist - (int) dist) * 100));

		} else {
			distanceObs = defVal + status.unitsDist;
			distanceObsPelon = defVal;
			distanceObsPelonDec = defDec;
		}
	}

	/**
	 * Uses the average over elapsed time, including stopped time, not the moving average.
	 */
	protected void setAvgSpeedObs() {
		if (logging) {
			double dist = (status.totales) ? track.avgSpeedTot * status.coefUnitsVelo
					: track.trkActual.avgSpeed * status.coefUnitsVelo;

			if (dist > 99)
				avgSpeedObs = (int) dist + status.unitsVelo;
			else
				avgSpeedObs = StringUtilities.df1.format(dist) + status.unitsVelo;

			avgSpeedObsPelon = String.valueOf((int) dist);
			// 2 decimales max
			avgSpeedObsPelonDec = "."
					+ StringUtilities.formatter00.format(Math.abs((int) ((dist - (int) dist) * 100)));
		} else {
			avgSpeedObsPelon = defVal;
			avgSpeedObs = defVal + status.unitsVelo;
			avgSpeedObsPelonDec = defDec;
		}
	}

	protected void setUpAltObs() {
		if (logging) {
			if (status.totales) {
				upAltObsPelon = String.valueOf((int) (track.upAltTot * status.coefUnitsAlt));
				upAltObs = upAltObsPelon + status.unitsAlt;
			} else {
				upAltObsPelon = String.valueOf((int) (track.trkActual.upAlt * status.coefUnitsAlt));
				upAltObs = upAltObsPelon + status.unitsAlt;
			}
		} else {
			upAltObsPelon = defVal;
			upAltObs = defVal + status.unitsAlt;
		}
	}

	/**
	 * Descent totals are negative, so this readout shows a negative number.
	 */
	protected void setDownAltObs() {
		if (logging) {
			if (status.totales) {
				downAltObsPelon = String.valueOf((int) (track.downAltTot * status.coefUnitsAlt));
				downAltObs = downAltObsPelon + status.unitsAlt;
			} else {
				downAltObsPelon = String.valueOf((int) (track.trkActual.downAlt * status.coefUnitsAlt));
				downAltObs = downAltObsPelon + status.unitsAlt;
			}
		} else {
			downAltObsPelon = defVal;
			downAltObs = defVal + status.unitsAlt;
		}
	}

	protected void setPendObs() {
		// Shows the last grade computed by guardaLocation; it stays unchanged until another 150 m
		// have been covered.
		if (logging && track.trkActual != null) {
			pendObsPelon = String.valueOf(pendiente);
			pendObs = pendObsPelon + " %";
		} else {
			pendObs = defVal + " %";
			pendObsPelon = defVal;
		}
	}

	@Override
	public String dameUnidades(int propiedad) {
		String val;
		switch (propiedad) {
		case 0:
			val = "0";
			break;
		case 1:
			val = status.unitsAlt;
			break;
		case 2:
			val = status.unitsVelo;
			break;
		case 3:
			val = status.unitsAlt;
			break;
		case 4:
			val = "h:m";
			break;
		case 5:
			val = status.unitsDist;
			break;
		case 6:
			val = status.unitsVelo;
			break;
		case 7:
			val = status.unitsAlt;
			break;
		case 8:
			val = status.unitsAlt;
			break;
		case 9:
			val = "%";
			break;
		case 10:
		case 11:
			val = "time";
			break;
		case 12:
			val = "0";
			break;
		case 13:
			val = status.unitsVelo;
			break;
			
		default:
			val = "";
			break;
		}
		return val;
	}

	@Override
	public String dameValorPelon(int propiedad) {
		String val;
		switch (propiedad) {

		case 0:
			val = rumboObsPelon;
			break;
		case 1:
			val = altitudObsPelon;
			break;
		case 2:
			val = veloObsPelon;
			break;
		case 3:
			val = precisionObsPelon;
			break;
		case 4:
			val = timeElapsedObsPelon;
			break;
		case 5:
			val = distanceObsPelon;
			break;
		case 6:
			val = avgSpeedObsPelon;
			break;
		case 7:
			val = upAltObsPelon;
			break;
		case 8:
			val = downAltObsPelon;
			break;
		case 9:
			val = pendObsPelon;
			break;
		case 10:
			val = sunrise;
			break;
		case 11:
			val = sunset;
			break;
		case 12:
			val = tmgPelon;
			break;
		case 13:
			val = vmaxPelon;
			break;

		default:
			val = "";
			break;
		}
		return val;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		String val;
		switch (propiedad) {

		case 2:
			val = veloObsPelonDec;
			break;
		case 4:
			val = timeElapsedObsDec;
			break;
		case 5:
			val = distanceObsPelonDec;
			break;
		case 6:
			val = avgSpeedObsPelonDec;
			break;
		case 13:
			val = vmaxDec;
			break;
		default:
			val = "";
			break;
		}
		return val;
	}
}
