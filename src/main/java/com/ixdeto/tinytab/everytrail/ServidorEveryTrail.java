/*
 * Turns each EveryTrail API call into a map of form fields and passes it to one of two launchHttp
 * variants: a url-encoded form when no file is involved, or a multipart body when a GPX or image
 * file is attached. Both variants run HTTPRequestHelper.performPost on the single helper built in
 * the constructor, so cancelaTodo reaches every request still running. Calls return at once, and
 * replies may reach the Handler in a different order from the calls.
 */
package com.ixdeto.tinytab.everytrail;

import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cada peticion se lanza en un hilo nuevo; la respuesta llega al Handler dado bajo "RESPONSE" y la
 * interpreta EveryTrailMessageHandler. Las llamadas con usuario van con autenticacion basica.
 */
public class ServidorEveryTrail {

	/**
	 * Every endpoint below is this base followed by its path, such as trip/gpx for URL_GPX.
	 */
	private final String URL_API = "http://www.everytrail.com/api/";
	private final String URL_ACTIVIDADES = URL_API + "activities";
	private final String URL_LOGIN = URL_API + "user/login";
	private final String URL_MIS_TRIPS = URL_API + "user/trips";
	private final String URL_CREA_TRIP = URL_API + "trip/create";
	private final String URL_GPX = URL_API + "trip/gpx";
	private final String URL_CIERRA_TRIP = URL_API + "trip/close";
	private final String URL_MEDIA = URL_API + "trip/media";
	private final String URL_BUSCA = URL_API + "trip/search";
	private final String URL_DESCARGA = URL_API + "trip/download";

	/**
	 * Shared by all calls; it keeps the list of requests in flight, and that list is what
	 * cancelaTodo aborts.
	 */
	private HTTPRequestHelper http;

	public ServidorEveryTrail(Handler handler) {
		http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handler));
	}

	public void cancelaTodo() {
		// Aborted requests send nothing to the Handler, not even an error text, and later calls
		// still go out normally.
		http.cancelaTodo();
	}

	/**
	 * Fechas en UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'".
	 */
	static SimpleDateFormat formatoFecha() {
		// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
		// being shared between request threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// Without UTC the device's own zone would be used while the text still ends in Z.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	public void buscaTiposGPX() {
		launchHttp(URL_ACTIVIDADES, null, null, new HashMap<String, String>());
	}

	public void logIn(String user, String pass) {
		// The credentials travel only in the basic-auth header; the form body is empty.
		launchHttp(URL_LOGIN, user, pass, new HashMap<String, String>());
	}

	/**
	 * privacy es la posicion del spinner: 0 privado, 1 publico. lugar puede ser null.
	 */
	public void creaTrip(String user, String pass, String title, String desc, String tags, Date date, String lugar,
			int activity, int version, int privacy, String mapType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("description", desc);
		params.put("tags", tags);
		// Unlike lugar, date is formatted with no null check.
		params.put("date", formatoFecha().format(date));
		if (lugar != null) {
			params.put("location", lugar);
		}
		params.put("activity", "" + activity);
		params.put("version", "" + version);
		// Only 1 gives public; 0 and every other value give private.
		params.put("privacy", privacy == 1 ? "public" : "private");
		params.put("map_type", mapType);
		launchHttp(URL_CREA_TRIP, user, pass, params);
	}

	public void mandaGPX(String user, String pass, long tripId, File gpx) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trip_id", "" + tripId);
		HashMap<String, File> files = new HashMap<String, File>();
		// The file part is named gpx and carries the file's own name.
		files.put("gpx", gpx);
		launchHttp(URL_GPX, user, pass, params, files);
	}

	public void cierraTrip(String user, String pass, long tripId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trip_id", "" + tripId);
		launchHttp(URL_CIERRA_TRIP, user, pass, params);
	}

	public void mandaImagenes(String user, String pass, long tripId, double lat, double lon, double alt, String name,
			String desc, Date time, File img) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trip_id", "" + tripId);
		// Doubles become Double.toString text, so 40.5 gives 40.5 but 0.0001 gives 1.0E-4.
		params.put("lat", "" + lat);
		params.put("lon", "" + lon);
		params.put("alt", "" + alt);
		// A null name or desc is left out, because the multipart builder in performPost skips null
		// values.
		params.put("name", name);
		params.put("description", desc);
		// The time field is omitted when time is null.
		if (time != null) {
			params.put("time", formatoFecha().format(time));
		}
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("media", img);
		launchHttp(URL_MEDIA, user, pass, params, files);
	}

	/**
	 * Los trips del usuario, los mas cercanos a lat,lon primero, como mucho maxNum.
	 */
	public void dameMisTracks(String user, String pass, int userId, double lat, double lon, int maxNum) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", "" + userId);
		params.put("lat", "" + lat);
		params.put("lon", "" + lon);
		params.put("limit", "" + maxNum);
		launchHttp(URL_MIS_TRIPS, user, pass, params);
	}

	/**
	 * Busca trips publicos. maxDistHere en millas desde lat,lon; longitudes en metros; duraciones
	 * en segundos. Una lista de actividades vacia no filtra por actividad.
	 */
	public void searchTrips(String text, int[] activityIds, double lat, double lon, double maxDistHere, double minLen,
			double maxLen, int minDurSec, int maxDurSec, int maxNum) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", text);
		StringBuilder sb = new StringBuilder();
		// Joins the ids with commas, so {3, 7, 12} gives 3,7,12 and an empty array gives an empty
		// string; the array itself must not be null, or the loop throws NullPointerException.
		for (int id : activityIds) {
			if (sb.length() > 0) sb.append(",");
			sb.append(id);
		}
		params.put("activities", sb.toString());
		params.put("lat", "" + lat);
		params.put("lon", "" + lon);
		params.put("proximity", "" + maxDistHere);
		params.put("min_length", "" + minLen);
		params.put("max_length", "" + maxLen);
		params.put("min_duration", "" + minDurSec);
		params.put("max_duration", "" + maxDurSec);
		params.put("limit", "" + maxNum);
		// No user is passed, so the search goes without an Authorization header.
		launchHttp(URL_BUSCA, null, null, params);
	}

	/**
	 * Descarga el GPX de un trip.
	 */
	public void userTrip(String user, String pass, long tripId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trip_id", "" + tripId);
		launchHttp(URL_DESCARGA, user, pass, params);
	}

	private void launchHttp(final String url, final String user, final String pass, final HashMap<String, String> params) {
		// Each call gets its own thread and its own parameter map, so requests share only the
		// helper.
		new Thread() {
			@Override
			public void run() {
				http.performPost(url, user, pass, null, params, "UTF-8");
			}
		}.start();
	}

	private void launchHttp(final String url, final String user, final String pass, final HashMap<String, String> params,
			final HashMap<String, File> files) {
		new Thread() {
			@Override
			public void run() {
				// Text parts go as UTF-8 plain text; the null content type makes each file part
				// application/octet-stream.
				http.performPost(url, user, pass, null, params, files, null);
			}
		}.start();
	}

}
