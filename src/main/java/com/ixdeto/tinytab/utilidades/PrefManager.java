/*
 * Keeps the app's settings in Android SharedPreferences files and moves them between those files
 * and the fields of the AppStatus singleton. restorePreferences reads the active profile's file,
 * parses its string values into numbers, unit factors and paths, and writes a default back where
 * some parses fail; the save methods write the matching keys back. A separate file holds the
 * active profile's name and the '@'-joined list of profile names, and getSettings maps a profile
 * name (null meaning the default file) to its file, creating it as a copy of the default file when
 * it is missing. Whole files are copied on disk for profile creation, export and import, after
 * which the in-memory preferences are cleared and reopened so they match the file.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;

import com.ixdeto.tinytab.actividades.ActivityTripComputer2;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.misviews.Botonator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class PrefManager {

	/**
	 * Base path tried first when locating the shared_prefs directory; the app's own data directory
	 * is used only when this one does not exist.
	 */
	private static final String SAMSUNG = "/dbdata/databases/";
	/**
	 * Name of the preferences file that holds only the first-run flag, kept apart from every
	 * profile.
	 */
	private static final String FIRST_TIME = "Ft";
	/**
	 * Name Android gives its default shared preferences (package name plus _preferences);
	 * getSettings(null) opens this file, and new profiles are copied from it.
	 */
	public static String DEF_PREF = AppStatus.getInstance().getPackageName()+"_preferences";
	private static final String TAG = "oruxmaps--"+PrefManager.class.getSimpleName()+"-->";
	/**
	 * File holding the active profile under key perfil and the stored profile list under key
	 * perfiles.
	 */
	private static String perfil_OM = "Perfil_OM";
	
	/**
	 * Reads every setting of the active profile into AppStatus fields. The unit factors are set
	 * before the values scaled by them, since gpsAltCorrection, autoDist and ttsDistance use
	 * coefUnitsAlt or coefUnitsDist. Most numbers are stored as strings and parsed directly; only
	 * the blocks wrapped in try/catch recover from a bad value, by using the default and
	 * committing it back to the file.
	 */
	public static void restorePreferences() {

		AppStatus app = AppStatus.getInstance();
		// The active profile is read first; null means every setting below comes from the default
		// file.
		app.perfilActual = getCurrPerfil();
		SharedPreferences settings = getSettings(app.perfilActual);

		// Omitir instalacion/informacion
		app.skip_info = settings.getBoolean("skip_info", false);
		app.skip_info2 = settings.getBoolean("skip_info2", false);

		// altitud
		app.unitsAlt = " " + settings.getString("units_alt", "m");
		// Every unit label gets a leading space, so the comparisons include it. Values are kept in
		// metres and the factors multiply them: any altitude label but " m" gets the
		// feet-per-metre factor, the km/h factor 3.6 turns 10 into 36, and the km factor 0.001
		// turns 1500 into 1.5. Any speed label other than km/h and mph gets the third factor, and
		// a distance label matching no branch leaves coefUnitsDist at its previous value.
		if (app.unitsAlt.equals(" m"))
			app.coefUnitsAlt = 1d;
		else
			app.coefUnitsAlt = 3.2808399;

		// velocidad

		app.unitsVelo = " " + settings.getString("units_speed", "km/h");
		// Distancia
		app.unitsDist = " " + settings.getString("units_dist", "km");

		// Conversion velocidades,altitudes. ('m' es valor original)
		// velocidad
		if (app.unitsVelo.equals(" km/h"))
			app.coefUnitsVelo = 3.6;
		else if (app.unitsVelo.equals(" mph"))
			app.coefUnitsVelo = 2.236936291;
		else
			app.coefUnitsVelo = 1.943844492;
		// Distancia
		if (app.unitsDist.equals(" km"))
			app.coefUnitsDist = 0.001;
		else if (app.unitsDist.equals(" mi"))
			app.coefUnitsDist = 0.000621371192;
		else if (app.unitsDist.equals(" NM"))
			app.coefUnitsDist = 0.000539956803;
		else if (app.unitsDist.equals(" m"))
			app.coefUnitsDist = 1;
		else if (app.unitsDist.equals(" ft"))
			app.coefUnitsDist = 3.2808399;
		else if (app.unitsDist.equals(" yd"))
			app.coefUnitsDist = 1.093613298;

		// coordenadas
		app.unitsCoord = Integer.parseInt(settings.getString("units_coord", "0"));

		// autoscroll
		app.delayGPSScrolling = Integer.parseInt(settings.getString("autoscroll","10000"));
		app.muestraEscala = settings.getBoolean("dashboard_scale", true);

		// dashboard, nuevo autohide
		app.autohide = settings.getBoolean("dashboard_autohide", false);
		app.hide = settings.getBoolean("dashboard_hide", false);
		app.autohideUp = settings.getBoolean("dashboard_autohide_up", false);

		// Autoload: 0, 1 o 2; solo se recalcula si ha cambiado
		int autoLoadMapIntTemp = Integer.parseInt(settings.getString("app_autoloadmap", "1"));
		// Recomputed only when the stored mode differs from the one in memory. 0 and any unknown
		// value turn both autoload flags off, 1 sets only autoLoadMap, and 2 sets only
		// autoLoadMapAlways.
		if (app.autoLoadMapInt != autoLoadMapIntTemp) {
			app.autoLoadMapInt = autoLoadMapIntTemp;
			switch (app.autoLoadMapInt) {
				case 0:
				default:
					app.autoLoadMapAlways = false;
					app.autoLoadMap = false;
					break;
				case 1:
					app.autoLoadMapAlways = false;
					app.autoLoadMap = true;
					break;
				case 2:
					app.autoLoadMapAlways = true;
					app.autoLoadMap = false;
					break;
			}
		}

		// GPS
		app.minTGPS = Integer.parseInt(settings.getString("gps_time", "0"));
		app.minDGPS = Integer.parseInt(settings.getString("gps_dist", "20"));

		// misc
		app.ledNotify = settings.getBoolean("app_led", false);
		app.alwaysOnOnLogging = settings.getBoolean("app_alw_lock", false);

		// alarmas
		app.distanciaAlarmaWpt = Integer.parseInt(settings.getString("gps_dist_wpt", "80"));
		app.distanciaAlarmaRuta = Integer.parseInt(settings.getString("gps_dist_ruta", "160"));
		app.distanciaAlarmaRutaStop = Integer.parseInt(settings.getString("gps_dist_wpt_end", "160"));
		app.distanciaPrecisionGPS = Integer.parseInt(settings.getString("gps_precision", "80"));
		// A stored 0 is kept as Integer.MAX_VALUE, not as zero.
		if (app.distanciaPrecisionGPS == 0)
			app.distanciaPrecisionGPS = Integer.MAX_VALUE;

		// rotacion
		app.autorotation = settings.getBoolean("app_autorotation", true);

		// Brillo
		float ltemp;
		// The setting is a percentage: the default "10" gives brilloPantalla 0.1. An unparseable
		// string falls back to 10, and that default is committed so the next load parses.
		try {
			ltemp = Float.parseFloat(settings.getString("night_mode", "10"));
		} catch (Exception e) {
			ltemp = 10;
			settings.edit().putString("night_mode", "10").commit();
		}
		app.brilloPantalla = ltemp / 100;

		// rutas
		app.directorioRutas = settings.getString("dir_routes", app.sdcard + "/tinytab/tracklogs/");
		// Directory settings are forced to end in the separator so that file names can be appended
		// directly; /x/tracklogs becomes /x/tracklogs/. The same is done for maps, cursors and
		// caches.
		if (!app.directorioRutas.endsWith(File.separator))
			app.directorioRutas = app.directorioRutas + File.separator;
		// calibraciones
		app.directorioMapas = settings.getString("dir_calibration",app.sdcard + "/tinytab/mapfiles/");
		if (!app.directorioMapas.endsWith(File.separator))
			app.directorioMapas = app.directorioMapas + File.separator;
		// cursores
		app.customCursor = settings.getString("dir_cursor", app.sdcard + "/tinytab/cursors/");
		if (!app.customCursor.endsWith(File.separator))
			app.customCursor = app.customCursor + File.separator;

		// modo de mapa por defecto
		app.modoMapa = Integer.parseInt(settings.getString("app_def_map_mode", "3"));
		app.modoCursor = Integer.parseInt(settings.getString("app_def_cursor_mode", "0"));

		// muestra de los constants en largo
		app.largos = settings.getBoolean("dashboard_largos", false);
		// muestra el precision en el circulo
		app.precision = settings.getBoolean("dashboard_precision_circle", true);
		// muestra cuadricula superior
		app.muestra_dash_up = settings.getBoolean("dashboard_upper", false);
		// The three upper dashboard fields are stored under separate string keys and fill dash_up
		// from left to right.
		String camposup = settings.getString("dashboard_upper_left", "0");
		app.dash_up[0] = Integer.parseInt(camposup);
		camposup = settings.getString("dashboard_upper_center", "0");
		app.dash_up[1] = Integer.parseInt(camposup);
		camposup = settings.getString("dashboard_upper_right", "0");
		app.dash_up[2] = Integer.parseInt(camposup);

		// muestra distancia ultima posicion
		app.muestraDistanciaUltimaPosicion = settings.getBoolean("dashboard_show_dist_ult", true);

		// creacion automatica de waypoints
		app.autoWpt = settings.getBoolean("app_wpt_auto", false);

		// trackball
		app.trackBallActivado = settings.getBoolean("app_trackball", true);

		// preZoom
		app.preZoom = Integer.parseInt(settings.getString("app_prezoom", "0"));

		// Datum
		app.datum = new Datum(
							settings.getString("datum_ell", "WGS 84"), // elipsoie
							settings.getFloat("datum_dx", 0), // dX
							settings.getFloat("datum_dy", 0), // dY
							settings.getFloat("datum_dz", 0), // dZ
							settings.getFloat("datum_rx", 0), // rX
							settings.getFloat("datum_ry", 0), // rY
							settings.getFloat("datum_rz", 0), // rZ
							settings.getFloat("datum_e", 0)); // e
		// sonido waypoints
		app.activaSonidoWpts = settings.getBoolean("app_sonido_wpt", true);
		// nombre Datum
		app.datum.datum = settings.getString("datum_nombre", "WGS 1984");
		app.datum.region = settings.getString("datum_region", "Global Definition");
			// MapaRaiz receives the datum, with the name and region just read, before initUtm is
			// called.
			MapaRaiz._datum = app.datum;
			MapaRaiz.initUtm();

		// caches
		app.directorioCaches = settings.getString("dir_caches",app.sdcard + "/tinytab/geocaches/");
		if (!app.directorioCaches.endsWith(File.separator))
			app.directorioCaches = app.directorioCaches + File.separator;

		// orden de waypoints por defecto
		app.modoOrden = Integer.parseInt(settings.getString("app_def_sort_wpt_mode", "-1"));

		// Track
		app.pathColor = settings.getInt("color_trk_act_", Color.RED);
		app.pathColor2 = settings.getInt("color_trk_act2_", Color.GREEN);
		app.letterColor = settings.getInt("color_letter_", Color.BLACK);
		app.grosorTrack = Integer.parseInt(settings.getString("grueso_path", "4"));
		
		// A fixed 120000 ms, not read from the settings.
		app.delay = 2 * 60 * 1000;
		

		// tamaño sletras dash
		app.lettersize = Float.parseFloat(settings.getString("dashboard_letersize", "16"));

		// Waypoints en ini y fin con mapas offline
		app.firstLastWpt = settings.getBoolean("app_wpt_first", false);
		app.soloPuntoWpt = settings.getBoolean("app_wpt_pin", false);

		// Color ruta navegada
		app.routeColor = settings.getInt("color_trk_old_", Color.BLUE);
		app.grosorRoute = Integer.parseInt(settings.getString("grueso_route", "4"));
		// Opciones cache
		Long cacheVal;
		try {

			// Sizes are stored in megabytes and kept in bytes: "512" gives 536870912. A bad value
			// in either key resets both keys to their defaults.
			cacheVal = Long.parseLong(settings.getString("cache_max", "512"));
			app.cache_max = (cacheVal * 1024 * 1024);
			cacheVal = Long.parseLong(settings.getString("cache_min", "256"));
			app.cache_min = (cacheVal * 1024 * 1024);
		} catch (Exception e) {
			// fallo al genrar tamaño de cache
			app.cache_max = 512 * 1024 * 1024;
			app.cache_min = 256 * 1024 * 1024;
			settings.edit().putString("cache_max", "512").commit();
			settings.edit().putString("cache_min", "256").commit();
		}
		// The first-run flag comes from its own file, not from the profile.
		app.firstTime = getFirstTime();

		// Datos ultimo mapa cargado
		app.ultimoMapa = settings.getString("ultimoMapa", "Google Maps");
		// The last online map's centre is stored as degrees times 1E7 in an int, the same scale
		// saveLastMapa writes.
		app.ultimoMapa_lat = settings.getInt("ultimoMapa_lat", (int) (42.2849204 * 1E7));
		app.ultimoMapa_lon = settings.getInt("ultimoMapa_lon", (int) (-8.1472202 * 1E7));
		app.ultimoMapa_zoom = settings.getInt("ultimoMapa_zoom", 8);

		// Correcion de altitud
		try {
			app.gpsAltCorrection = Double.parseDouble(settings.getString("gpsAltCorrection", "0"));
		} catch (Exception e) {
			app.gpsAltCorrection = 0;
			settings.edit().putString("gpsAltCorrection", "0").commit();
		}
		// Corrections beyond 1000 in either direction are dropped to 0. The kept value is then
		// scaled to the altitude unit, so 10 becomes about 32.8 when the unit is not metres.
		if (Math.abs(app.gpsAltCorrection) > 1000)
			app.gpsAltCorrection = 0;

		// se pasa a las unidades de altitud
		app.gpsAltCorrection *= app.coefUnitsAlt;

		// MAC gps externo
		app.externalGpsMac = settings.getString("externalGps", "");
		// MAC hxm
		app.heartRateMac = settings.getString("heartMonitor", "");

		// OPCIONES AVANZADAS
		// botones
		Botonator.resetButtons(settings);

		// vibracion botones
		app.vibraBoton = settings.getBoolean("app_vibra", true);
		// viewer cursor
		app.viewCursor = settings.getBoolean("dashboard_viewer", true);
		// quitar barra de estado
		app.noStatusBar = settings.getBoolean("app_nostatusbar", false);
		// muestra totales o parciales
        app.totales = false;
		// tiempo autograbado ruta
		try {
			// Stored in minutes, kept in milliseconds: "5" gives 300000.
			app.autoTime = (1000 * 60 * Long.parseLong(settings.getString("app_autotime", "0")));
		} catch (Exception e) {
			app.autoTime = 0;
			settings.edit().putString("app_autotime", "0").commit();
		}
		// distancia autograbado ruta
		try {
			// Stored in the chosen distance unit and divided back to metres: "2" with km gives 2 /
			// 0.001 = 2000.
			app.autoDist = (float) (Float.parseFloat(settings.getString("app_autodist", "0")) / app.coefUnitsDist);
		} catch (Exception e) {
			app.autoDist = 0;
			settings.edit().putString("app_autodist", "0").commit();
		}
		// brujula siempre activo
		app.alwCompass = settings.getBoolean("app_alw_compass", false);
		// nudos
		app.sknt = settings.getBoolean("sknt", false);
		// autosave en minutos
		try {
			app.autosave = Integer.parseInt(settings.getString("app_autosave", "10"));
		} catch (Exception e) {
			app.autosave = 10;
			settings.edit().putString("app_autosave", "10").commit();
		}
		// dias bk
		try {
			app.diasBk = Integer.parseInt(settings.getString("app_autobk", "7"));
		} catch (Exception e) {
			app.diasBk = 7;
			settings.edit().putString("app_autobk", "7").commit();
		}
		// exporta a GPX y KML
		app.exportaGPX = settings.getBoolean("app_autogpx", false);
		app.exportaKML = settings.getBoolean("app_autokml", false);

		// Idioma
		app.locale = settings.getString("app_locale", "--");

		// Mueve cursor
		app.mueveCursor = settings.getBoolean("dashboard_mueve_cursor",false);

		// Default lower-panel layouts for the three trip computer tabs, indexed by the same
		// counter as the tab names.
		String[] values_def = {"6,7,4,5,8,9,10,11,12,13,14,15",
				"24,25,0,3,10,11,8,9,10,11,12,13,14,15",
				"13,14,15,16,19,20,8,9,10,11,12,13,14,15"};

		int cont = 0;
		// Each tab's layouts are comma-separated view numbers: "1,2" gives {1, 2}, and an empty
		// string gives an empty array. saveTripComputerPrefs writes the same format.
		for (String s : new String[]{"TC-1","TC-2","TC-3"} ) {
			String temp = settings.getString(s+"cuadrotripcompUp", "1,2");
			if (temp.length()>0){
				String[] b = temp.split(",");
				app.tripComputerViewsUp[cont] = new int[b.length];
				int j;
				for (int i = 0; i < b.length; i++) {
					j = Integer.parseInt(b[i]);
					app.tripComputerViewsUp[cont][i] = j;
				}
			} else {
				app.tripComputerViewsUp[cont] = new int[0];
			}
			temp = settings.getString(s+"cuadrotripcompDown",values_def[cont]);
			if (temp.length()>0){
				String[] b = temp.split(",");
				app.tripComputerViewsDown[cont] = new int[b.length];
				int j;
				for (int i = 0; i < b.length; i++) {
					j = Integer.parseInt(b[i]);
					app.tripComputerViewsDown[cont][i] = j;
				}
			} else {
				app.tripComputerViewsDown[cont] = new int[0];
			}
			cont++;
		}

		// Live tracking is available once a user name is stored.
		app.canLiveTracking = settings.getString("mapmytracks_user", "")
				.length() > 0;

		app.dash2 = settings.getBoolean("dashboard_dash2", true);
		app.fondoDash = Integer.parseInt(settings
				.getString("dashboard_fondodash", "0"));
		// Opacidad forzada a 255
		app.colorDash = 0XFF000000
				| Integer.parseInt(settings.getString("dashboard_colordash","16682261"));
		app.zoomAutoload = settings.getBoolean("app_zoomautoload", true);
		app.zoom_center = settings.getBoolean("app_zoom_center", false);
		app.zoom_keys = Integer.parseInt(settings.getString("app_zoom_keys", "0"));
		app.zoom_pinch = Integer.parseInt(settings.getString("app_zoom_pinch", "1"));
		app.zoom_vol = Integer.parseInt(settings.getString("app_zoom_vol", "2"));

		try {
			// If the package lookup fails, versionCode keeps the value it already had.
			app.versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// mapmytracks
		app.liveTracking = settings.getBoolean("mapmytracks_auto", false);
		app.mmtpripub = settings.getString("mapmytracks_pripub", "private");
		app.mmtact = settings.getString("mapmytracks_act", "running");

		// tipo de bloqueo de pantalla
		int val = Integer.parseInt(settings.getString("app_wake_screen",
				String.valueOf(PowerManager.SCREEN_BRIGHT_WAKE_LOCK)));
		// A stored 1 selects the dim wake lock. Any other value selects the bright wake lock.
		if (val == 1)
			app.wake_screen = PowerManager.SCREEN_DIM_WAKE_LOCK;
		else
			app.wake_screen = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;

		app.sun = Double.parseDouble(settings.getString("dashboard_sun","90.833"));
		
		app.oldFlavour = settings.getBoolean("dashboard_old",false);
		app.retryExtGps = settings.getBoolean("gps_extretry",false);
		app.nemeaOn = settings.getBoolean("gps_nmea", false);
		app.mapaBlanco = settings.getBoolean("app_nomap",false);
		app.dropDown = settings.getBoolean("dashboard_dropdown",false);
		
		// The tracks database version is read from the default file, whatever the active profile
		// is.
		app.tracksDBVersion = PrefManager.getTracksDBVersion();
		
		app.ringPrimerGpsOn = settings.getBoolean("gps_aviso1", false);
		// Ringtones are read only while their alarm is on; otherwise the field keeps its earlier
		// value.
		if(app.ringPrimerGpsOn){
			app.ringPrimerGps=settings.getString("app_ringtone_aviso1", null);
		}
		
		app.ringAlarmaNoGpsOn = settings.getBoolean("gps_aviso_nogps", false);
		if(app.ringAlarmaNoGpsOn){
			app.ringAlarmaNoGps=settings.getString("app_ringtone_aviso_nogps", null);
		}
		
		// tts servicetext
		app.tts= settings.getBoolean("enable_tts",false);
		// Same conversion as autoDist: the distance in the user's unit becomes metres, truncated
		// to int; "1" with km gives 1000.
		app.ttsDistance =(int) (Integer.parseInt(settings.getString("tts_dist","1"))/app.coefUnitsDist);
		
		// zoom con teclas de volumen
		app.zoom_vol_en= settings.getBoolean("app_zoom_vol_en",true);
		app.volume_max = settings.getBoolean("volume_max",true);
		
		app.skipDBTest = settings.getBoolean("skip_mapcheck",false);
		
	}

	/**
	 * Defaults to true while the key has never been written.
	 */
	private static boolean getFirstTime() {
		return AppStatus.getInstance().getSharedPreferences(FIRST_TIME,
				Context.MODE_PRIVATE).getBoolean("first_time0_9_1", true);
	}

	public static void saveFirstTime(boolean val) {
		SharedPreferences.Editor editor = AppStatus.getInstance().getSharedPreferences(FIRST_TIME,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("first_time0_9_1", val);
		editor.commit();
	}
	
	/**
	 * Stored as a string in the default file, never in a profile, so getTracksDBVersion finds it
	 * after a profile change.
	 */
	public static void saveTracksDBVersion(int val) {
		SharedPreferences.Editor editor =getSettingsEditor(null);
		editor.putString("trackDBVersion", String.valueOf(val));
		editor.commit();
	}
	
	public static int getTracksDBVersion() {
		// Returns 0 when no version was ever saved.
		return Integer.parseInt(getSettings(null).getString("trackDBVersion", "0"));
	}

	public static String getEmail() {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		return settings.getString("app_email", "");
	}

	/**
	 * The stored list is comma-separated; an empty value gives an empty array rather than one
	 * empty element.
	 */
	public static String[] getLayars() {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		String layars = settings.getString("layars", "");
		if (layars.equals(""))
			return new String[0];
		return layars.split(",");
	}

	/**
	 * Returns three values: 1 or 0 for whether the limits are on, then the minimum and maximum,
	 * which default to 80 and 160.
	 */
	public static int[] getMinMaxHxm() {
		int[] res = new int[3];
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		res[0]=settings.getBoolean("heartMonitor_minmax",false)?1:0;
		res[1]=Integer.parseInt(settings.getString("heartMonitor_min", "80"));
		res[2]=Integer.parseInt(settings.getString("heartMonitor_max", "160"));
		return res;
	}
	
	public static String[] getMMTUserPass() {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		String[] ret = new String[2];
		ret[0] = settings.getString("mapmytracks_user", "");
		ret[1] = settings.getString("mapmytracks_pass", "");
		return ret;
	}

	public static String[] getGpsiesPriAct() {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		String[] ret = new String[2];
		ret[0] = settings.getString("gpsiestracks_pripub", "private");
		ret[1] = settings.getString("gpsiestracks_act", "walking");
		return ret;
	}

	public static String getEverytrailPri() {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		String[] ret = new String[1];
		ret[0] = settings.getString("everytrail_pripub", "private");
		return ret[0];
	}

	/**
	 * The caller supplies the key; the result is null when it is unset.
	 */
	public static String getAlarma(String alarma) {
		SharedPreferences settings = getSettings(AppStatus.getInstance().perfilActual);
		return settings.getString(alarma, null);
	}

	/**
	 * Writes the datum under the keys restorePreferences reads, narrowing each double to float
	 * because they are read back with getFloat.
	 */
	public static void saveDatumPreferences(String perfil) {
		// Guarda datum
		Datum datum = AppStatus.getInstance().datum;
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		editor.putString("datum_nombre", datum.datum);
		editor.putString("datum_region", datum.region);
		editor.putString("datum_ell", datum.ell.getName());
		editor.putFloat("datum_dx", (float) datum.dX);
		editor.putFloat("datum_dy", (float) datum.dY);
		editor.putFloat("datum_dz", (float) datum.dZ);
		editor.putFloat("datum_rx", (float) datum.Rx);
		editor.putFloat("datum_ry", (float) datum.Ry);
		editor.putFloat("datum_rz", (float) datum.Rz);
		editor.putFloat("datum_e", (float) datum.e);
		editor.commit();		
	}

	/**
	 * Inverse of the trip computer parsing in restorePreferences: each array is joined with commas
	 * and the trailing comma removed, so {1, 2} becomes "1,2" and an empty array becomes an empty
	 * string.
	 */
	public static void saveTripComputerPrefs(String perfil) {
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		StringBuilder sb;
		int cont=0;
		for (String s : new String[]{"TC-1","TC-2","TC-3"} ) {
			sb = new StringBuilder();
			for (int valI : AppStatus.getInstance().tripComputerViewsUp[cont]) {
				sb.append(valI).append(',');
			}
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			editor.putString(s+"cuadrotripcompUp", sb.toString());

			sb = new StringBuilder();
			for (int valI : AppStatus.getInstance().tripComputerViewsDown[cont]) {
				sb.append(valI).append(',');
			}
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			editor.putString(s+"cuadrotripcompDown", sb.toString());
			cont++;
		}
		editor.commit();
	}

	/**
	 * Fills the graph options from the given profile; every flag defaults to true and the interval
	 * to 250.
	 */
	public static void setImgData(String perfil, ActivityTripComputer2.ImgData imgData) {
		SharedPreferences sp = getSettings(perfil);
		imgData.gr_alt = sp.getBoolean("gr_alt", true);
		imgData.gr_bpm = sp.getBoolean("gr_bpm", true);
		imgData.gr_distTime = sp.getBoolean("gr_distTime", true);
		imgData.gr_incl = sp.getBoolean("gr_incl", true);
		imgData.gr_trackRuta = sp.getBoolean("gr_trackRuta", true);
		imgData.gr_velo = sp.getBoolean("gr_velo", true);
		imgData.gr_int = sp.getFloat("gr_int", 250);
	}
	
	/**
	 * Writes the same keys setImgData reads.
	 */
	public static void saveImgData(String perfil, ActivityTripComputer2.ImgData imgData) {
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		editor.putBoolean("gr_alt", imgData.gr_alt);
		editor.putBoolean("gr_bpm", imgData.gr_bpm);
		editor.putBoolean("gr_distTime", imgData.gr_distTime);
		editor.putBoolean("gr_incl", imgData.gr_incl);
		editor.putBoolean("gr_trackRuta", imgData.gr_trackRuta);
		editor.putBoolean("gr_velo", imgData.gr_velo);
		editor.putFloat("gr_int", (float) imgData.gr_int);
		editor.commit();
	}

	/**
	 * Does nothing for a null map. An online map saves its name, zoom layer index and centre, with
	 * latitude 40.5 stored as 405000000; an offline map saves only its name under a separate key,
	 * so the two last-map records stay apart. The AppStatus copies are updated along with the
	 * file.
	 */
	public static void saveLastMapa(MapaRaiz mapaActual,Location coordCentroMapa,int indiceCapaMapaActual) {
		if (mapaActual==null) return;
		AppStatus app = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(app.perfilActual);
		editor.putBoolean("tipo_ult_mapa", mapaActual.online);
		if (mapaActual.online) {
			app.ultimoMapa = mapaActual.mapName;
			editor.putString("ultimoMapa", app.ultimoMapa);
	
			app.ultimoMapa_zoom = indiceCapaMapaActual;
			editor.putInt("ultimoMapa_zoom", app.ultimoMapa_zoom);
	
			app.ultimoMapa_lat = (int) (1E7 * coordCentroMapa.getLatitude());
			editor.putInt("ultimoMapa_lat", app.ultimoMapa_lat);
			app.ultimoMapa_lon = (int) (1E7 * coordCentroMapa.getLongitude());
			editor.putInt("ultimoMapa_lon", app.ultimoMapa_lon);
		} else {
			app.ultimoMapaOff = mapaActual.mapName;
			editor.putString("ultimoMapaOff", mapaActual.mapName);
		}
		
		editor.commit();
	}

	/**
	 * Each button list is stored as the positions of its buttons in Botonator.botones, matched by
	 * reference: a button absent from that array is left out, and one present at two positions
	 * adds both. The four lists go to separate keys, each without its trailing comma.
	 */
	public static void saveButtons(String perfil) {
		AppStatus app = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		StringBuilder sb;
		int i;
		sb = new StringBuilder();
		for (i = 0; i < app.botonesUp.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == app.botonesUp[i]) {
					sb.append(j).append(',');
				}
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);// La coma final
		editor.putString("botonesArriba", sb.toString());
		
		sb = new StringBuilder();
		for (i = 0; i < app.botonesDown.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == app.botonesDown[i]) {
					sb.append(j).append(',');
				}
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);// La coma final
		editor.putString("botonesAbajo", sb.toString());

		sb = new StringBuilder();
		for (i = 0; i < app.botonesLeft.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == app.botonesLeft[i]) {
					sb.append(j).append(',');
				}
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);// La coma final
		editor.putString("botonesIzquierda", sb.toString());

		sb = new StringBuilder();
		for (i = 0; i < app.botonesRight.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == app.botonesRight[i]) {
					sb.append(j).append(',');
				}
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);// La coma final
		editor.putString("botonesDerecha", sb.toString());

		editor.commit();
	}

	/**
	 * Returns the shared_prefs directory, trying the fixed base path first and then the app's data
	 * directory. The result is null when the package lookup fails or neither directory exists.
	 */
	private static File getPreferencesDir() {
		File res=null;
		AppStatus app = AppStatus.getInstance();
		String packageName = app.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = app.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return res;
		}
		String dirOr = packageInfo.applicationInfo.dataDir;
		// Localizamos la ruta del directorio privado
		File dirPrefs = new File(SAMSUNG + packageName + "/shared_prefs/");
		if (!dirPrefs.exists())
			// no samsung
			dirPrefs = new File(dirOr, "/shared_prefs/");
		if (dirPrefs.exists())
			res=dirPrefs;
		return res;
	}
	
	/**
	 * dirDest is joined to file names without a separator, so it must end with one. Each prefs
	 * file named after the default file or a listed profile is copied as omp_<name>.xml, with the
	 * name taken by cutting the four-character extension. Copy failures are logged and skipped,
	 * and true is returned once the shared_prefs directory is found.
	 */
	public static boolean exportPrefs(String dirDest) {
		boolean result = false;
		boolean res = true;
		File dirDestFile=new File(dirDest);
		// A missing destination is created; if that fails, false is returned before anything is
		// copied.
		if(!dirDestFile.exists()) res=dirDestFile.mkdirs();
		if (!res) return result;
		File dirPrefs = getPreferencesDir();
		if (dirPrefs == null)
			return result;
		if (dirPrefs.exists() && dirPrefs.isDirectory()) {
			File[] prefs = dirPrefs.listFiles();
			// Copiamos los archivos que necesitamos
			ArrayList<String> perfiles=getPerfiles();
			if (prefs != null) {
				for (File f : prefs) {
					String nombre = f.getName();
					nombre=nombre.substring(0,(nombre.length()-4));
					try {
						if (DEF_PREF.equals(nombre) || perfiles.contains(nombre))
							copyFromFile(f, dirDest+"omp_"+nombre + ".xml");
					} catch (IOException e) {
						Log.e(TAG, "error copiando prefs: "+f.getAbsolutePath());
					}
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Copies each omp_ file from dirOrg into shared_prefs under its name without the prefix. Names
	 * that are neither the default file nor a known profile are added to the profile list first.
	 * Other files are ignored, and true is returned once the source directory exists, even if some
	 * copies failed.
	 */
	public static boolean importPrefs(String dirOrg) {
		boolean result = false;
		File dirPrefs = getPreferencesDir();
		ArrayList<String> perfiles=getPerfiles();
		if (dirPrefs == null)
			return result;
		if (dirPrefs.exists() && dirPrefs.isDirectory()) {
			File dirOrigen=new File(dirOrg);
			if (dirOrigen!=null&&dirOrigen.exists() && dirOrigen.isDirectory()) {
				File[] prefs = dirOrigen.listFiles();
				// Copiamos los archivos que necesitamos
				if (prefs != null) {
					for (File f : prefs) {
						String nombre = f.getName();
						try {
							if (nombre.startsWith("omp_")) {
								// Strips the four-character prefix and the four-character
								// extension: omp_work.xml becomes work.
								nombre=nombre.substring(4,(nombre.length()-4));
								if (!DEF_PREF.equals(nombre) && !perfiles.contains(nombre)){
									SharedPreferences.Editor ed=AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).edit();
									ArrayList<String> perfiles2=getPerfiles();
									// getPerfiles puts "default" first; it is removed before
									// saving so that only stored names are written back.
									perfiles2.remove(0);
									perfiles2.add(nombre);
									ed.putString("perfiles", fromArray(perfiles2));
									ed.commit();
								}
							// The app's preferences are emptied before the copy and read again from it
							// after, so the restored values are the ones held in memory.
							AppStatus.getInstance().getSharedPreferences(nombre, Context.MODE_PRIVATE).edit().clear().commit();
							copyFromFile(f, dirPrefs
									+ File.separator
									+ nombre + ".xml");
							AppStatus.getInstance().getSharedPreferences(nombre, Context.MODE_MULTI_PROCESS);
							}
						} catch (IOException e) {
							Log.e(TAG, "error copiando prefs: "+f.getAbsolutePath());
						}
					}
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Null when no profile was chosen; getSettings treats that as the default file.
	 */
	public static String getCurrPerfil() {
		return AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).getString("perfil", null);
	}
	
	public static void setCurrPerfil(String perfil) {
		AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).edit().putString("perfil",perfil).commit();
	}
	
	/**
	 * Deletes the profile's file and drops its name from the stored list; if it was the active
	 * profile, the default file becomes active. When the file cannot be deleted, false is returned
	 * and the list is left unchanged.
	 */
	public static boolean deletePerfil(String perfil) {
		boolean res = false;
		File dest = getPreferencesDir();
		if (dest==null) return res;
		
		File dest1 = new File(dest,perfil+".xml");
		try {
			if (!dest1.delete()){
				Log.e(TAG, "error borrando perfil: "+dest1.getAbsolutePath());
				return res;
			} else {
				// lo quitamos de la lista
				SharedPreferences.Editor ed=AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).edit();
				ArrayList<String> perfiles=getPerfiles();
				perfiles.remove(0);
				perfiles.remove(perfil);
				ed.putString("perfiles", fromArray(perfiles));
				ed.commit();
			}
		}catch (Exception e){
			Log.e(TAG, "excepcion borrando perfil: "+dest1.getAbsolutePath());
			return res;
		}
		AppStatus app = AppStatus.getInstance();
		if (perfil.equals(app.perfilActual)) setCurrPerfil(null);
		return true;
	}
	
	/**
	 * Copies the file of from (the default file when from is null) to a new file named perfil and
	 * appends perfil to the stored list. On a copy failure the list stays as it was and false is
	 * returned.
	 */
	public static boolean createPerfilFrom(String from,String perfil){
		boolean res = false;
		File dirOr = getPreferencesDir();
		File prefs;
		if (dirOr==null) return res;
		File dest = new File(dirOr,perfil+".xml");
		if (from==null)
			prefs = new File(dirOr, DEF_PREF + ".xml");
			else
			prefs = new File(dirOr, from + ".xml");
		try{
			// As in importPrefs, the profile held in memory (one deleted with this name) is
			// emptied before the copy and read again from it after.
			AppStatus.getInstance().getSharedPreferences(perfil, Context.MODE_PRIVATE).edit().clear().commit();
			copyFromFile(prefs, dest.getAbsolutePath());
			AppStatus.getInstance().getSharedPreferences(perfil, Context.MODE_MULTI_PROCESS);
		}catch (IOException e){
			Log.e(TAG, "excepcion creando perfil"+dirOr);
			return res;
		}
		// Lo anadimos a la lista
		SharedPreferences.Editor ed=AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).edit();
		ArrayList<String> perfiles=getPerfiles();
		perfiles.remove(0);
		perfiles.add(perfil);
		ed.putString("perfiles", fromArray(perfiles));
		ed.commit();
		return true;
	}

	/**
	 * A missing profile file is first created as a copy of the default file, so a new profile
	 * starts with the default values.
	 */
	public static SharedPreferences getSettings(String perfil){
		SharedPreferences sp;
		if (perfil==null)
			sp=AppStatus.getInstance().getSharedPreferences(DEF_PREF, Context.MODE_PRIVATE);
		else {
			// Comprobamos si existe el archivo
			File f= new File(getPreferencesDir(),perfil+".xml");
			if (f==null){
				sp=AppStatus.getInstance().getSharedPreferences(DEF_PREF, Context.MODE_PRIVATE);
			} else {
				if (!f.exists())createPerfilFrom(null, perfil);
				sp=AppStatus.getInstance().getSharedPreferences(perfil, Context.MODE_PRIVATE);
			}
		}
		return sp;
	}
	
	public static SharedPreferences.Editor getSettingsEditor(String perfil){
		return getSettings(perfil).edit();
	}
	
	/**
	 * Copies in 1024-byte blocks until read reports the end of the stream; the destination is
	 * created or overwritten.
	 */
	private static void copyFromFile(File asset,String dest) throws IOException {
		InputStream in = new FileInputStream(asset);
		OutputStream out = new FileOutputStream(dest);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// cerramos flujos
		out.close();
		in.close();
	}
	
	/**
	 * The returned list always starts with "default", which is not itself stored; callers that
	 * save the list remove index 0 first.
	 */
	public static ArrayList<String> getPerfiles() {
		ArrayList<String> res = new ArrayList<String>();
		res.add("default");
		String perfiles = AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).getString("perfiles", null);
		res.addAll(toArray(perfiles));
		return res;
	}
	
	/**
	 * Joins names with '@': [a, b] gives "a@b", and null or empty gives an empty string. A name
	 * must not contain '@' to be read back unchanged.
	 */
	private static String fromArray(ArrayList<String> from) {
		String res="";
		if (from==null || from.size()<=0) return res;
		StringBuilder sb = new StringBuilder();
		for (String s : from) {
			sb.append(s).append('@');
		}
		sb.deleteCharAt(sb.length() - 1);
		res=sb.toString();
		return res;
	}
	
	/**
	 * Inverse of fromArray; null or empty input gives an empty list.
	 */
	private static ArrayList<String> toArray(String from) {
		ArrayList<String> res=new ArrayList<String>();
		if (from==null || from.length()<=0) return res;
		String[] fromS = from.split("@");
		for (String s : fromS) 
			res.add(s);
		return res;
	}
	
	/**
	 * Datums live in their own file, keyed by datum name.
	 */
	public static void addDatum(String datum,String datumOM) {
		SharedPreferences.Editor ed = AppStatus.getInstance().getSharedPreferences("Datums", Context.MODE_PRIVATE).edit();
		ed.putString(datum, datumOM).commit();
	}
	
	/**
	 * Deletes the datums file and reopens the preferences; returns true only when the delete
	 * succeeded.
	 */
	public static boolean resetDatums() {
		boolean res = false;
		File dirOr = getPreferencesDir();
		if (dirOr == null)
			return res;
		File dest = new File(dirOr, "Datums.xml");
		try {
			if (!dest.delete()) {
				Log.e(TAG, "error reset datums");
			} else res=true;
			// The datums held in memory are read again from the missing file: none.
			AppStatus.getInstance().getSharedPreferences("Datums", Context.MODE_MULTI_PROCESS);
		} catch (Exception e) {
			Log.e(TAG, "error reset datums");
		}
		return res;
	}
	
	/**
	 * Returns every stored datum as a map from name to value.
	 */
	public static Map<String,?> getDatums() {
		SharedPreferences sp = AppStatus.getInstance().getSharedPreferences("Datums", Context.MODE_PRIVATE);
		return sp.getAll();
	}

}
