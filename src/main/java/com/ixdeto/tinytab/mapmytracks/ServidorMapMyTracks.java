/*
 * Sends activity requests to the remote tracking API as HTTP POSTs. Each public call fills a
 * parameter map with a request name and its fields, then posts it from a new background thread
 * through the shared HTTPRequestHelper. That helper was built with a response handler made from
 * the constructor's Handler, so these methods return no result. listaPuntos and listaPuntosHb thin
 * point and heart-rate lists to at most 50 entries and flatten them to space-separated text.
 */
package com.ixdeto.tinytab.mapmytracks;

import android.os.Handler;

import com.ixdeto.tinytab.everytrail.HTTPRequestHelper;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.TrackLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ServidorMapMyTracks {

	private final String URL_TRIP_CREATION = "http://www.mapmytracks.com/api/";
	private HTTPRequestHelper http;
	/**
	 * Zone plus daylight-saving offset in milliseconds, read once at construction and subtracted
	 * from every sample time.
	 */
	private long offset;
	/**
	 * Upper bound on sampled entries per list; see listaPuntos.
	 */
	private final int MAX_PUNTOS = 50;
	
	public ServidorMapMyTracks(Handler handler) {
	    http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handler));
	    Calendar cal = Calendar.getInstance();
	    offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET); 
	}
	
	public void cancelaTodo() {
		http.cancelaTodo();
	}

	/**
	 * title falls back to NONE, and activity to miscellaneous, when null or empty. tags are sent
	 * only when non-empty and hr only when hbs is non-null. points must not be null, because
	 * listaPuntos calls size on it.
	 */
	public void startActivity(final String username, final String password, String title, String privicity, String tags,
			String activity, List<PuntoTrack> points, List<TrackLogger.Hb> hbs, String source, String version) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    params.put("request", "start_activity");
	    params.put("title", (title==null||title.length() == 0?"NONE":title));
	    params.put("privicity", privicity);
	    params.put("activity", activity==null||activity.length() == 0?"miscellaneous":activity);
	    params.put("points", listaPuntos(points));
	    params.put("source", source);
	    if (tags != null && tags.length() > 0) {
		    params.put("tags", tags);
	    }
	    params.put("version", version);
	    if (hbs != null) {
		    params.put("hr", listaPuntosHb(hbs));
	    }
	    // The POST runs on its own thread so the caller is not blocked; params and the credentials
	    // are final so the anonymous thread can capture them.
	    new Thread() {
	        @Override
	        public void run() {
	            http.performPost(URL_TRIP_CREATION, username, password, null, params, "ISO-8859-1");
	        }
	    }.start();	    
	}
	
	/**
	 * Sends a GPX payload; the privicity argument goes out as status, and activity gets the same
	 * miscellaneous default.
	 */
	public void uploadActivity(final String username, final String password, String gpx_file, String privicity, String activity,
			String description) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    params.put("request", "upload_activity");
	    params.put("gpx_file", gpx_file);
	    params.put("description", description);
	    params.put("status", privicity);
	    params.put("activity", activity==null||activity.length() == 0?"miscellaneous":activity);
	    new Thread() {
	        @Override
	        public void run() {
	            http.performPost(URL_TRIP_CREATION, username, password, null, params, "ISO-8859-1");
	        }
	    }.start();	    
	}
	
	/**
	 * Keeps every cada-th point from index 0, where cada = size/50 + 1, so at most 50 points are
	 * emitted. Example: 120 points gives cada 3 and indices 0, 3, ..., 117, which is 40 points; 49
	 * points gives cada 1, so all of them are kept. Each point becomes lat lon alt seconds, each
	 * followed by a space. An empty list gives an empty string.
	 */
	private String listaPuntos(List<PuntoTrack> points) {
		StringBuilder sb = new StringBuilder();
		PuntoTrack pt;
		int size = points.size();
		if (size > 0) {
			int cada = (size / MAX_PUNTOS) + 1;
			for (int i = 0; i < size; i+=cada) {
				pt = points.get(i);
				// Time is shifted by offset and divided by 1000, which truncates to whole seconds;
				// e.g. time 7,201,500 with offset 3,600,000 gives 3601.
				sb.append(pt.lat).append(" ").append(pt.lon).append(" ").append(pt.alt).append(" ").append((pt.time - offset) / 1000L).append(" ");
			}
		}
		return sb.toString(); 
	}
	
	/**
	 * Same sampling and time shift as listaPuntos, emitting bpm and seconds pairs.
	 */
	private String listaPuntosHb(List<TrackLogger.Hb> points) {
		StringBuilder sb = new StringBuilder();
		TrackLogger.Hb pt;
		int size = points.size();
		if (size > 0) {
			int cada = (size / MAX_PUNTOS) + 1;
			for (int i = 0; i < size; i+=cada) {
				pt = points.get(i);
				sb.append(pt.bpm).append(" ").append((pt.time - offset) / 1000L).append(" ");
			}
		}
		return sb.toString(); 
	}
	/**
	 * Handles points and hr the same way as startActivity, but targets the existing activity_id
	 * instead of creating one.
	 */
	public void updateActivity(final String username, final String password, String activity_id, List<PuntoTrack> points, List<TrackLogger.Hb> hbs) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    params.put("request", "update_activity");
	    params.put("activity_id", activity_id);
	    params.put("points", listaPuntos(points));
	    if (hbs != null) {
		    params.put("hr", listaPuntosHb(hbs));
	    }
	    new Thread() {
	        @Override
	        public void run() {
	            http.performPost(URL_TRIP_CREATION, username, password, null, params, "ISO-8859-1");
	        }
	    }.start();	    
	}
	
	/**
	 * Sends only the request name and activity_id.
	 */
	public void stopActivity(final String username, final String password, String activity_id) {
	    final HashMap<String, String> params = new HashMap<String, String>();
	    params.put("request", "stop_activity");
	    params.put("activity_id", activity_id);
	    new Thread() {
	        @Override
	        public void run() {
	            http.performPost(URL_TRIP_CREATION, username, password, null, params, "ISO-8859-1");
	        }
	    }.start();	    
	}
	
}
