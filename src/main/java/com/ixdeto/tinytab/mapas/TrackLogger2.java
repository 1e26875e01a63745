/*
 * Collects positions from a USB receiver and keeps a separate track segment, drawing path and map
 * marker for each source ("user") that reports. setmUsb registers mHandler with the UsbGestor, and
 * each incoming LocationMulti goes to callBackGPS. That method creates the segment, path and
 * marker on first sight of a user, smooths altitude, projects the point, and updates observers
 * when the user is the current segment. When logging is on and the marker's guarda flag is set,
 * guardaLocation filters the fix and appends it. The tags, paths and tagsMemSave maps are keyed by
 * the same names. Point lists are touched under the track's cierreSegementos lock.
 */
package com.ixdeto.tinytab.mapas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TrackLogger2 extends TrackLogger {
	private static TrackLogger2 instance;
	private static final String TAG = "oruxmaps--" + TrackLogger2.class.getSimpleName() + "-->";

	/**
	 * Resolved once from app resources. It is the key for the receiver's own marker, path and
	 * segment, and any user starting with "&" is mapped to it.
	 */
	private static String receptorr = AppStatus.getInstance().getString(R.string.receptor);

	/**
	 * Markers by name. Tipo 45 is used only for the receptor and tipo 46 for every other source,
	 * which decides the icon and whether pintate draws a marker and label.
	 */
	private HashMap<String, PuntoInteresMapa.FakePuntoInteresMapa> tags = new HashMap<String, PuntoInteresMapa.FakePuntoInteresMapa>(1);
	/**
	 * Remembered guarda flag per name, so the rebuilds in init and setTrack keep which sources
	 * were being logged.
	 */
	private HashMap<String, Boolean> tagsMemSave = new HashMap<String, Boolean>(1);
	private Bitmap perro_r, perro_v, perro_a, persona, persona_r;
	private Paint pathPaint2;
	private UsbGestor mUsb;
	private String nombreReceptor;
	private Rect rectTexto0 = new Rect();
	private Rect rectTexto1 = new Rect();

	/**
	 * Messages from the UsbGestor must carry a LocationMulti in obj; any other object makes the
	 * cast throw.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			LocationMulti loc = (LocationMulti) msg.obj;
			callBackGPS(loc);
		};
	};

	/**
	 * Private, so getTrackLogger is the only way to get an instance; it decodes every marker
	 * bitmap once.
	 */
	private TrackLogger2() {
		AppStatus ctx = AppStatus.getInstance();
		perro_r = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.dog_r);
		perro_v = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.dog);
		perro_a = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.dog_a);

		persona = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.persona);
		persona_r = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.persona_r);
	}

	public UsbGestor getmUsb() {
		return mUsb;
	}


	/**
	 * The argument must be non-null, since the handler is registered on it straight away.
	 */
	public void setmUsb(UsbGestor mUsb) {
		this.mUsb = mUsb;
		mUsb.setCallBackHandler(mHandler);

	}
	
	
	
	/**
	 * Chooses each marker's icon from the attach state: the receptor (tipo 45) gets persona or
	 * persona_r, all others perro_v or perro_r. It is called after every marker creation so new
	 * markers get an icon too.
	 */
	public void onUsbAttach(boolean estado) {
		for (PuntoInteresMapa.FakePuntoInteresMapa fk : tags.values()) {
			if (fk.tipo == 45) {
				if (estado) fk.icono = persona;
				else  fk.icono = persona_r;
			} else {
				if (estado) fk.icono = perro_v;
				else fk.icono = perro_r;
			}
		}
	}

	
	
	/**
	 * relación entre el nombre de cada tag y su path
	 */
	private HashMap<String, Path> paths = new HashMap<String, Path>(1);


	/**
	 * The first call builds the instance and runs init; later calls return that same object.
	 */
	public static TrackLogger getTrackLogger() {
		if (instance == null) {
			instance = new TrackLogger2();
			instance.init();
		}
		return instance;
	}


	/**
	 * Wall-clock millis of the last notifica call, used to send at most one fix every 2000 ms.
	 */
	private long lastSentFix;
	/**
	 * Starts an empty Track2. tags is not cleared here, so markers of earlier sources stay, but
	 * only the receptor gets a path again.
	 */
	private void init() {
		track = new Track2();
		track.init();
		// Flags are saved before the receptor marker is recreated, so getTagsMem can give back its
		// previous guarda value.
		saveTagsMem();
		paths.clear();

		Date d = new Date(); // solo del receptor
		PuntoInteresMapa.FakePuntoInteresMapa fk  = new PuntoInteresMapa.FakePuntoInteresMapa(null,0,0, 0, 0, 0, d, 45, receptorr, null);

		fk.guarda = getTagsMem(fk);
		nombreReceptor = null;
		if (!tags.containsKey(receptorr))
			tags.put(receptorr, fk);
		paths.put(receptorr, new Path());
		onUsbAttach(mUsb!=null&&mUsb.isAttached());
	}
	
	/**
	 * Snapshots the guarda flag of every current marker by name, overwriting any older snapshot.
	 */
	private void saveTagsMem() {
		tagsMemSave.clear();
		for (PuntoInteresMapa.FakePuntoInteresMapa fk : tags
				.values()) {
			tagsMemSave.put(fk.nombre, fk.guarda);
		}
	}
	/**
	 * Returns the remembered flag for the marker's name. A name seen for the first time stores and
	 * returns the marker's own current flag.
	 */
	private boolean getTagsMem(PuntoInteresMapa.FakePuntoInteresMapa fk) {
		Boolean b = tagsMemSave.get(fk.nombre);
		if (b==null) {
			tagsMemSave.put(fk.nombre, fk.guarda);
			b=fk.guarda;
		}
		return b;
	}
	
	/**
	 * Turns off logging for every other marker so only pt's source is saved; pt's own flag is left
	 * as it is.
	 */
	public void guardaSolo(PuntoInteresMapa.FakePuntoInteresMapa pt) {
		for (PuntoInteresMapa.FakePuntoInteresMapa mp : tags.values()) {
			if ( mp != pt) mp.guarda = false;
		}
	}
	
	@Override
	public void resetTrack() {

		init();
		resetAllObs();
	}
	
	@Override
	public void setTrack(Track track) {

		// Falls back to an empty track when the given one is null, not a Track2, or has no
		// segments.
		if (track ==null || !(track instanceof Track2) || !((track).segmentos.size()!=0)  ) {
			init();
		} else {
			this.track = track;
			// The flags must be saved before tags.clear(), or every source would lose its guarda
			// setting.
			saveTagsMem();
			tags.clear();
			paths.clear();
			Date d = new Date(); // solo del receptor
			PuntoInteresMapa.FakePuntoInteresMapa fk = new PuntoInteresMapa.FakePuntoInteresMapa (null,0,0, 0, 0, 0, d, 45, receptorr, null);
			fk.guarda = getTagsMem(fk);
			if (!tags.containsKey(receptorr))
				tags.put(receptorr, fk);
			paths.put(receptorr, new Path());
			nombreReceptor = null;
			// One marker and path per named segment; unnamed segments and the receptor's segment
			// get none here, because the receptor already has its entry.
			for (Track.TrackSeg trkl : track.segmentos) {
				String nombre = trkl.name;
				if ((nombre != null) && (!nombre.equals(receptorr))) {
					PuntoInteresMapa.FakePuntoInteresMapa fk1 = new PuntoInteresMapa.FakePuntoInteresMapa (null,0,0, 0, 0, 0, new Date(), 46, nombre, null);
					
					fk1.guarda = getTagsMem(fk1);
					tags.put(nombre, fk1);
					paths.put(nombre, new Path());
				}
			}
			onUsbAttach(mUsb!=null&&mUsb.isAttached());

			// Rebuilds all paths and marker positions from the loaded points before observers are
			// reset.
			actualizaPosicionamiento();
			resetAllObs();
		}

	}
	
	@Override
	public void resetPreferences() {
		// Stroke width is divided by zoom, e.g. grosorTrack 4 at zoom 2 gives 2.
		pathPaint.setColor(status.pathColor);
		pathPaint.setStrokeWidth(1f * status.grosorTrack / zoom);
		// The receptor's paint is created once and reused; its color is pathColor2 with fixed bits
		// ORed in.
		if (pathPaint2==null) {
			pathPaint2=new Paint();
			pathPaint2.setAntiAlias(true);
			pathPaint2.setStyle(Paint.Style.STROKE);
		}
		pathPaint2.setColor(status.pathColor2|0x00001010);
		pathPaint2.setStrokeWidth(1f * status.grosorTrack / zoom);
		
		letterPaint.setColor(status.letterColor);
		// Preference thresholds apply only in GPS mode 0; the other modes keep the fixed values
		// set in setStatusGps.
		if (gpsStatus == 0) {
			minTGPSReal = status.minTGPS;
			minDGPSReal = status.minDGPS;
			distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
		}
		// Autosave minutes to milliseconds, e.g. 5 becomes 300000.
		cadaXMinLog = status.autosave * 60000;
		letterPaint.setTextSize(status.lettersize);
		
		resetSunTimes();

	}

	@Override
	public void anyadeSegmento() {
		((Track2)track).anyadeSegmento(receptorr);
	}
	
	/**
	 * Mode 0 takes thresholds from preferences. Mode 1 has no time limit, a 5 m minimum distance
	 * and unlimited precision. Any other mode uses 30 s, 80 m and 50. The mode is written to the
	 * "Service" preferences on every call, even when it did not change.
	 */
	@Override
	public void setStatusGps(int st) {
		if (gpsStatus != st) {
			gpsStatus = st;
			if (gpsStatus == 0) {
				minTGPSReal = status.minTGPS;
				minDGPSReal = status.minDGPS;
				distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			} else if (gpsStatus == 1) {
				minTGPSReal = 0;
				minDGPSReal = 5;
				// min. dist. entre ptos. en antena externa: 5 m
				distanciaPrecisionGPSReal = Integer.MAX_VALUE;
			} else {
				minTGPSReal = 30000;
				minDGPSReal = 80;
				distanciaPrecisionGPSReal = 50;
			}
		}
		SharedPreferences prefs = status.getSharedPreferences( "Service", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gpsStatus", gpsStatus);
        editor.commit();	
	}

	/**
	 * Called from guardaLocation while the write lock is held. The first point of a segment starts
	 * the path with moveTo and later points extend it with lineTo. Nothing happens if the tag has
	 * no path or no segment.
	 */
	private void anyadePunto(String tag, PuntoTrack pt, int x, int y) {
		Track.TrackSeg seg = ((Track2)track).getSegmento(tag);
		Path path =paths.get(tag);
		if (path==null || seg==null ) return ;
		boolean move;
		try {
			track.cierreSegementos.readLock().lock();
			seg.trackPoints.add(pt);
			move = seg.trackPoints.size() == 1;
		} finally {
			track.cierreSegementos.readLock().unlock();
		}
		if (move)
			path.moveTo(x, y);
		else
			path.lineTo(x, y);

	}
	
	/**
	 * Markers are tested before track points. A renamed receptor marker ("receptor: name") is
	 * mapped back to the receptor segment so its stats can fill the description.
	 */
	@Override
	public PuntoInteresMapa tap(int tapx, int tapy, float mFactor) {
		PuntoInteresMapa pt;
		for (PuntoInteresMapa.FakePuntoInteresMapa ptx : tags
				.values()) {
			if (ptx.tap(tapx, tapy, mFactor)) {
				pt=ptx;
			
				String tag = pt.nombre;
				if (tag.startsWith(receptorr))
					tag=receptorr;
				Track2.TrackSeg2 trkSeg = ((Track2)track).getSegmento(tag);
				if (trkSeg!=null)
					pt.descripcion=Utilities.generaStats2(trkSeg);
				return pt;
			}
		}
	
		return track.tap(tapx, tapy, mFactor);

	}
	
	/**
	 * The altitude correction is applied before smoothing and logging.
	 */
	private void callBackGPS(LocationMulti location) {
		location.setAltitude(location.getAltitude()+ status.gpsAltCorrection);
		String user = location.getUser();
		
		// Receiver fixes start with "&". The third field becomes the display name only once; e.g.
		// "&a&b" splits to "", "a", "b" and gives "receptor: b". The user is then replaced by the
		// receptor key.
		if (user.startsWith("&")) {
			if (nombreReceptor==null) {
				nombreReceptor =receptorr
						+ ": " + 
						(user.split("&")[2]);
				PuntoInteresMapa.FakePuntoInteresMapa rec = tags
						.get(receptorr);
				rec.nombre = nombreReceptor;
			}
			
			user = receptorr;
			location.setUser(user); 
		}
		
		Track2.TrackSeg2 trk = ((Track2)track).getSegmento(user) ;
		// A new source gets a segment, path and marker. The marker is parked at Integer.MAX_VALUE
		// coordinates until it is projected below.
		if (trk == null) {
			trk = ((Track2)track).anyadeSegmento(user);
			Path mth = new Path();
			paths.put(user, mth);
			PuntoInteresMapa.FakePuntoInteresMapa ppt = new PuntoInteresMapa.FakePuntoInteresMapa (null,Integer.MAX_VALUE,Integer.MAX_VALUE, 0, 0, 0, new Date(), 46, user, null);
			ppt.guarda = getTagsMem(ppt);	
			tags.put(user, ppt);
			
			onUsbAttach(mUsb!=null&&mUsb.isAttached());
			
		}
		double altTemp;
		if (trk.fix!=null) {
			altTemp = trk.fix.getAltitude();
		} else { 
			altTemp = location.getAltitude(); 
		}
		trk.fix = location;
		// Weights the previous fix's altitude 3:1, e.g. 100 then 120 gives (300+120)/4 = 105. A
		// first fix uses its own altitude, so it is unchanged.
		altTemp =(3d*(altTemp)+location.getAltitude())/4d;
		location.setAltitude(altTemp);
		
		PuntoInteresMapa.FakePuntoInteresMapa pt = tags.get(user);
		// Without a projection the marker keeps its old position and only its time changes.
		if (traductor != null) {
			int[] xy = new int[2];
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			traductor.LatLonToXY(lat + shiftLat, lon + shiftLon, xy);
			pt.lat = lat;
			pt.lon = lon;
			pt.x = xy[0];
			pt.y = xy[1];
		}
		pt.time.setTime(location.getTime());

		if (logging && pt.guarda) {
			guardaLocation(trk,location);			
		} 
		
		// Only the current segment drives the speed, bearing and altitude observers, and notifica
		// is throttled to every 2 s.
		if (trk == track.trkActual) {
			rumbo = (int) location.getBearing();
			velocidad = location.getSpeed();
			altitud =altTemp;
			setAltitudObs();
			setRumboObs();
			setVeloObs();
			setPrecisionObs();
			long time = System.currentTimeMillis();  
			if ( time - lastSentFix > 2000) {
				lastSentFix = time;
				notifica(location);
			}
			setSunset(location);
			
		}

	}
	
	/**
	 * Clears every path, then redraws each segment from its points under the read lock, creating
	 * any missing path and marker. A segment with no tag gets a path that is never stored, so it
	 * is not drawn. The marker's lat/lon moves to the last point only when the segment has at
	 * least two points, since mpt is set only from index 1 on.
	 */
	@Override
	public void actualizaPosicionamiento() {

		for (Path p : paths.values()) {
			p.reset();
		}
		int[] xy = new int[2];
		if (track != null && traductor != null) {
			try {
				track.cierreSegementos.readLock().lock();

				for (int i = 0, cont = track.segmentos.size(); i < cont; i++) {
					Track2.TrackSeg2 l = (Track2.TrackSeg2)track.segmentos.get(i);
					int count = l.trackPoints.size();

					Path pt = paths.get(l.tag);
					if (pt==null) {
						pt = new Path();
						if (l.tag!=null) {
							paths.put(l.tag, pt);
							PuntoInteresMapa.FakePuntoInteresMapa ppt = new PuntoInteresMapa.FakePuntoInteresMapa (null,Integer.MAX_VALUE,Integer.MAX_VALUE, 0, 0, 0, new Date(), 46, l.tag, null);
							ppt.guarda = getTagsMem(ppt);
							
							tags.put(l.tag,ppt);
						}
						onUsbAttach(mUsb!=null&&mUsb.isAttached());
						
					}
					PuntoTrack mpt;
					if (count > 0) {
						mpt = l.trackPoints.get(0);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
						pt.moveTo(xy[0], xy[1]);
					} 
					mpt = null;
					for (int j = 1; j < count; j++) {
						mpt = l.trackPoints.get(j);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
						pt.lineTo(xy[0], xy[1]);
					}
					if (mpt != null && tags.get(l.tag) != null) {
						PuntoInteresMapa.FakePuntoInteresMapa ppt = tags
								.get(l.tag);
						ppt.lat = mpt.lat;
						ppt.lon = mpt.lon;
					}
				}
			} finally {
				track.cierreSegementos.readLock().unlock();
			}

			
			actualizaPosicionamientoWpts();
			actualizaPosicionamientoTags();
		}
	}
	
	/**
	 * Projects every marker from lat/lon to screen coordinates with the current shift.
	 */
	public void actualizaPosicionamientoTags() {
		if (traductor != null) {
			int[] xy = new int[2];
			for (PuntoInteresMapa.FakePuntoInteresMapa mpt : tags
					.values()) {
				traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
				mpt.x = xy[0];
				mpt.y = xy[1];

			}
		}
	}
	
	/**
	 * Drops a fix that is sooner than minTGPSReal ms or nearer than minDGPSReal m to the last
	 * accepted one (e.g. under 5 m in mode 1). The first fix seeds both references and the
	 * smoothed average speed.
	 */
	private void guardaLocation(Track2.TrackSeg2 seg, LocationMulti loc) {

		long time = loc.getTime();		
		// tomar coordenadas


		float dist= 0f;
		double lastAlt;
		if (seg.coordActualesGPS != null) {
			
			if (time - seg.coordActualesGPS.getTime() < minTGPSReal)
				return;
			dist = loc.distanceTo(seg.coordActualesGPS);
			if (dist < minDGPSReal)
				return;
			seg.coordPasadasGPS = seg.coordActualesGPS;		
			lastAlt = seg.coordPasadasGPSAltitud.getAltitude();	

		} else { //primer punto
			seg.coordPasadasGPS = loc;
			seg.coordPasadasGPSAltitud= loc;
			lastAlt = seg.coordPasadasGPSAltitud.getAltitude();	
			seg.avgSpeedPromed = loc.getSpeed();
		}
		seg.coordActualesGPS = loc;

		double lon = seg.coordActualesGPS.getLongitude();
		double lat = seg.coordActualesGPS.getLatitude();
		float velocidad = loc.getSpeed();
		double altitud = loc.getAltitude();
		
		int[] coord = new int[2];
		if (traductor != null )		traductor.LatLonToXY(lat + shiftLat, lon + shiftLon, coord);
		PuntoTrack p = new PuntoTrack(lon, lat, (float)altitud, time);
		
		// If another thread holds the write lock, the point is not stored and the method returns;
		// coordActualesGPS already refers to this fix.
		if (! track.cierreSegementos.writeLock().tryLock()) return; 
		
		try {
			anyadePunto(loc.getUser(), p, coord[0], coord[1]);
		} finally {
			track.cierreSegementos.writeLock().unlock();
		}
		// actualiza base de datos cada x minutos
		if (time - seg.lastPointSaved > cadaXMinLog) {
			seg.lastPointSaved = loc.getTime();
			track.updateTrackLogCompletoDB(null);
			Log.i(TAG, "actualiza track BD por tiempo");
			
			// reducir los segmentos con demasiados puntos
			for (Track.TrackSeg ts : track.segmentos) {
				while (ts.trackPoints.size()>1000) {
					track.reducePor2TrackLog(ts,1000);
					this.actualizaPosicionamiento();
					Log.i(TAG, "track reducido/2");
				}
			}
		}

		// Distance is in metres and time in ms, so avgSpeed is in m/s, e.g. 1500 m over 600000 ms
		// gives 2.5. avgSpeedPromed keeps 15/16 of its old value.
		seg.distance = dist + seg.distance;	
		if (Float.valueOf(velocidad) > seg.maxSpeed) {
			seg.maxSpeed = velocidad;
		}

		seg.timeElapse = time - seg.timeStart;	
		if (seg.timeElapse > 0) {
			seg.avgSpeed = (1000d * seg.distance) / seg.timeElapse;
			seg.avgSpeedPromed = (seg.avgSpeedPromed*15+seg.avgSpeed)/16d;

		}
		if (seg.timeElapse-seg.timeNoMov > 0) {
			seg.avgSpeedMov = (1000d * seg.distance) / (seg.timeElapse-seg.timeNoMov);
		}
		

		// si la distancia entre puntos es de mas de 150 metros
		float distAltimetro = seg.coordPasadasGPSAltitud.distanceTo(seg.coordActualesGPS);
		// Altitude stats change only after 150 m from the last altitude reference. Climbs or drops
		// under 2 m are not counted, and the grade is a percentage, e.g. 9 m over 180 m gives 5.
		if (distAltimetro > 150) {
			
			double Aalti = altitud - lastAlt;
			if (seg == track.trkActual) {
				pendiente = (int) ((100d * Aalti) / distAltimetro);
			}
			long timeDist = p.time
					- seg.coordPasadasGPSAltitud.getTime();
			if (Aalti >= 2) {
				seg.upAlt += Aalti;
				seg.timeUp += timeDist;
			} else if (Aalti <= -2) {
				seg.downAlt += Aalti;
				seg.timeDown += timeDist;
			}
			seg.coordPasadasGPSAltitud = seg.coordActualesGPS;
			if (altitud > seg.maxAlt) seg.maxAlt = altitud;
			if (altitud < seg.minAlt) seg.minAlt = altitud;
		}

		// Stat observers and speech follow only the current segment.
		if (seg == track.trkActual) {
			setAvgSpeedObs();
			setDistanceObs();
			setDownAltObs();
			setUpAltObs();
			setTimeElapsedObs();
			setPendObs();
			setTmg();
			setVmax();
			hablaTTS();
		}
	}
	

	@Override
	public int empiezaTracking(boolean external, int modo,
			CallMeLocation callMe, long time, float dist) {
		
		// Returns 1 when no USB receiver is attached, 2 for an unknown mode and 0 on success.
		// Modes 0 to 2 turn logging on; mode 3 tracks without logging.
		if ( mUsb==null  || ! mUsb.isAttached()) return 1; //no tengo usb puesto
		
		tracking = true;
		switch (modo) {
		case 0:
			logging = true;
			break;
		case 1:
			logging = true;
			break;
		case 2:
			logging = true;
			break;
		case 3:
			break;
		default: {
			return 2;
		}

		}

	

		if (callMe != null) {
			anyadeCallMe(callMe);
		}
		iniciaTTS();

		return 0;

	}
	
	/**
	 * When logging a started track, each marker is stored as a type 15 waypoint with its segment
	 * stats. Mode 0 also stops tracking and zeroes the live readings.
	 */
	@Override
	public void terminaTracking(int modo) {

		// guardar waypoints interiores
		if (logging && isTrackStarted()) {
			for (PuntoInteresMapa.FakePuntoInteresMapa pt : tags
					.values()) {
				String tag = pt.nombre;
				if (tag.startsWith(receptorr))
					tag=receptorr;
				Track2.TrackSeg2 trkSeg = ((Track2)track).getSegmento(tag);
				if (trkSeg!=null)
					pt.descripcion=Utilities.generaStats2(trkSeg);
				PuntoInteresMapa poi = new PuntoInteresMapa(track, pt.x,pt.y, pt.lon, pt.lat, pt.alt,
						new Date(), 15, pt.nombre,
						pt.descripcion != null ? new String(pt.descripcion) : "");
				poi.createInDB();
				track.wayPoints.add(poi);
			}
		}
		logging = false;
		if (modo == 0) {
			// parar todo
			tracking = false;
			rumbo = 0;
			velocidad = 0f;
			altitud = 0;
		}
		
		resetAllObs();
	}
	
	@Override
	public void fromExtGpsToInternal() {
	}

	@Override
	public void fromInternalToExtGps() {
	}
	
	@Override
	public void onLocationChanged(Location location) {
		//no gestiono localizaciones directamente
	}

	
	@Override
	public boolean startLiveTracking(String tipo, String tags,
			String modo) {
		// do nothing
		return false;
	}

	@Override
	public void stopLiveTracking(boolean cierraTrack) {
		//do nothing
	}

	/**
	 * Pass 0 draws waypoint shadows, pass 1 the paths and pass 2 the icons and labels. Under the
	 * 1/zoom scale, a translation of zoom*(x-shift) lands at x-shift in the outer units. Each
	 * rotate and translate is undone before the next item.
	 */
	@Override
	public void pintate(Canvas canvas, int what, float shiftX, float shiftY,
			float deltaAngulo) {
		if (pintate) {
			switch (what) {
			case 0: {
		    	canvas.save();
		        canvas.scale(1 / zoom, 1 / zoom);
				for (PuntoInteresMapa mp : track.wayPoints) {
					if (status.soloPuntoWpt == false && mp.shadow != null) {
						canvas.translate(zoom * (mp.x - shiftX), zoom
								* (mp.y - shiftY));
						canvas.rotate(deltaAngulo);

						canvas.drawBitmap(mp.shadow, -xSMarker,
								-ySMarker, null);
						canvas.rotate(-deltaAngulo);
						canvas.translate(-zoom * (mp.x - shiftX), -zoom
								* (mp.y - shiftY));
					}
					
				}
		    	canvas.restore();			
			}
				break;

			case 1: {
				Path pt = paths.get(receptorr);
				// Paths are shifted in place and shifted back, so their stored coordinates stay
				// unchanged; the receptor's path uses pathPaint2.
				for (Path p : paths.values()) {
					p.offset(-shiftX, -shiftY);
					canvas.drawPath(p, p==pt?pathPaint2:pathPaint);
					p.offset(shiftX, shiftY); 
				}
				
				
			}
				break;

			case 2: {
			
				canvas.save();
		        canvas.scale(1 / zoom, 1 / zoom);
		        
				try {
					track.cierreWpts.readLock().lock();
					for (PuntoInteresMapa mp : track.wayPoints) {
						canvas.translate(zoom * (mp.x - shiftX), zoom
								* (mp.y - shiftY));
						canvas.rotate(deltaAngulo);
						
						if (status.soloPuntoWpt) {
								canvas.drawBitmap(soloPunto, -xyMarker,
										-xyMarker, null);
						}else {
							if (mp.icono == null)
								mp.setIcono(status,false);

							canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
						}
						if (mp.nombre != null)
							canvas.drawText(mp.nombre, 4, 0,
									letterPaint);
						canvas.rotate(-deltaAngulo);
						canvas.translate(-zoom * (mp.x - shiftX), -zoom
								* (mp.y - shiftY));
					}
				} finally {
					track.cierreWpts.readLock().unlock();
				}
				
				// Source markers are drawn only when a USB manager is set. The receptor's marker
				// (tipo 45) gets neither icon nor label here. A source silent for over 60 s shows
				// perro_a while the receiver is attached.
				if (mUsb!=null) {
					boolean att  = mUsb.isAttached();
					long ya = System.currentTimeMillis();
					for (PuntoInteresMapa.FakePuntoInteresMapa mp : tags
							.values()) {
						
						long del= 0;
						canvas.translate(zoom * (mp.x - shiftX), zoom
								* (mp.y - shiftY));
						canvas.rotate(deltaAngulo);
						if (mp.tipo ==  46) {
							del = ya - mp.time.getTime();
							if (att && del > 60000)
								canvas.drawBitmap(perro_a, -xMarker, -yMarker, null);
								else
									canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
						}
						if (mp.nombre != null && mp.tipo ==  46) {
							
							String texto = mp.nombre;
							// Over 1.5 h (5400000 ms) the label shows "( ! min.)"; over 60 s it
							// shows whole minutes, e.g. 150000 ms gives "(2 min.)".
							if (del > 3600000 * 1.5) {
								texto = texto + " ( ! min.)";
							} else if (del > 60000) {
								texto = texto + " (" + del / 60000 + " min.)";
							}
							mp.despl = 0;
							letterPaint.getTextBounds(texto, 0, texto.length(), rectTexto0);
							rectTexto0.offset(mp.x, mp.y);
							// desplaza el texto hacia arriba mientras se solape con el de tags anteriores
							boolean mueve;
							// Compares this label's box with the boxes of markers before it in map
							// order, using their despl from this frame. On overlap it moves the
							// label up by the gap between tops plus 2 and checks again until it is
							// clear.
							do {
    							mueve = false;
    							Iterator<PuntoInteresMapa.FakePuntoInteresMapa> it= tags.values().iterator();
    							while (it.hasNext()) {
    								PuntoInteresMapa.FakePuntoInteresMapa mp2 = it.next();
    								if (mp == mp2) break;
    								letterPaint.getTextBounds(mp2.nombre, 0, mp2.nombre.length(),rectTexto1 );
    								rectTexto1.offset(mp2.x,mp2.y+mp2.despl);
    								if (Rect.intersects(rectTexto0, rectTexto1)) {
    									int mueve2;
    									 mueve2 = -Math.abs(rectTexto0.top-rectTexto1.top)-2;
    									 mp.despl += mueve2;
        								rectTexto0.offset(0, mueve2);
            							mueve = true;
            							break;
    								}						
    							}
							} while (mueve == true);
							canvas.drawText(texto,
								8, mp.despl,
								letterPaint);
						} 
						
						canvas.rotate(-deltaAngulo);
						canvas.translate(-zoom * (mp.x - shiftX), -zoom
								* (mp.y - shiftY));
					}
				}
		    	canvas.restore();	
				
			}
				break;

			}

			

		}
	}
	
	/**
	 * A Location tagged with the source name; callBackGPS needs the user to be set, since it calls
	 * startsWith on it.
	 */
	public static class LocationMulti extends Location {

		public LocationMulti(Location l) {
			super(l);
		}

		public LocationMulti(String provider) {
			super(provider);
		}

		private String user;
		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

	}

}
