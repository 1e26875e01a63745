/*
 * Holds process-wide state in one Application object whose public fields cache preferences, unit
 * factors, map settings and display data. onCreate records the storage root and SDK level,
 * registers a crash-report handler, publishes the instance for getInstance() and restores
 * preferences. It then applies the chosen language and reads the screen density. Other classes
 * read these fields directly, as the upload activity does with perfilActual, so values are
 * meaningful only after onCreate has run.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nullwire.trace.ExceptionHandler;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.mapas.MapaUrlManager2;
import com.ixdeto.tinytab.mapas.MapasManager;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.util.Locale;

public class AppStatus extends Application {
	
	/**
	 * Both are constant expressions, so any branch testing them is fixed when the app is built;
	 * with IXDETO true, onCreate always creates mUsbGestor.
	 */
	public static final boolean D = false;
	public static final boolean IXDETO = true;
	
		
	// datos calculados
	public double coefUnitsVelo=1;
	public double coefUnitsAlt=1;
	public double coefUnitsDist=1;
		
	public String externalGpsMac;
	public String heartRateMac;
	
	// automap
	public int autoLoadMapInt = Integer.MAX_VALUE;
				
	// preferencias en cache
	public boolean activaSonidoWpts;
	public float dips;
	public boolean autorotation;
	public boolean autohide;
	public boolean autohideUp;
	public boolean hide;
	public boolean oldFlavour;
	public int letterColor;
	public boolean largos;
	public boolean totales;
	public double sun;
	public boolean muestra_dash_up;
	public long cache_min;
	public long cache_max;
	public int zoom_keys;
	public int zoom_pinch;		
	public String mmtact;
	public String mmtpripub;
	public String locale;
	public boolean mueveCursor;
	public boolean nemeaOn;
	public int preZoom;
	public boolean ledNotify;
	public String ringPrimerGps;
	public boolean ringPrimerGpsOn;
	public String ringAlarmaNoGps;
	public boolean ringAlarmaNoGpsOn;
	public String customCursor;
	public int zoom_vol;
	public boolean vibraBoton;
	public boolean soloPuntoWpt;
	public boolean exportaGPX;
	public boolean exportaKML;
	public int colorDash;
	public int diasBk;
	public boolean tts = true;
	public int ttsDistance = 1000;
	public float brilloPantalla;
	public boolean sknt;
	public boolean dash2;
	public boolean alwCompass;
	public boolean volume_max;
	public boolean zoom_center;
	public boolean viewCursor;
	public int fondoDash;
	public boolean muestraEscala;	
	public boolean muestraDistanciaUltimaPosicion;
	public boolean autoWpt;
	public double gpsAltCorrection;
	public boolean canLiveTracking;
	public boolean liveTracking;
    public boolean zoom_vol_en;
    public boolean retryExtGps;
    public UsbGestor mUsbGestor;
    public boolean mapaBlanco;
    public boolean firstTime;
    public int versionAndroid;
    public float lettersize;
    public boolean autoLoadMapAlways;
    public int minDGPS;
    public int minTGPS;
    public double distanciaAlarmaRutaStop;
    public int distanciaAlarmaRuta;
    public int wake_screen = 10;
    public int factorAlarmaGps = 4;
    public int minTimeAlarmaGps = 120000;
    public int versionCode;
    public boolean zoomAutoload;
    public String directorioRutas;
    public String directorioMapas;
    public String directorioCaches;
	
	
	// ///////////////// variables para mapas offline ////////////////////////////
	// para el mapa actual
	public long delay;
	public String ultimoMapa;
	public String ultimoMapaOff;
	public int ultimoMapa_lat;
	public int ultimoMapa_lon;
	public int ultimoMapa_zoom;
	public int modoMapa;
	public boolean precision = true;
	public boolean skip_info;
	public boolean skip_info2;
	public boolean autoLoadMap;
	public boolean jumpCheckSum;
	public int autosave;
	public long autoTime;
	public float autoDist;
	// preferences
	public int[] dash_up = new int[3];
	public int pathColor;
	public int pathColor2;
	public int routeColor;
	public int modoOrden = -1;
	public int distanciaPrecisionGPS;
	public int distanciaAlarmaWpt;
	public int grosorTrack;
	public int grosorRoute;
	public String unitsDist;
	public String unitsAlt;
	public String unitsVelo;
	public int unitsCoord;
	public Datum datum = DatumFactory.defaultDatum;
	/**
	 * Both map managers come from their static getters when the Application object is constructed,
	 * before onCreate runs.
	 */
	public MapasManager mapasOffManager = MapasManager.getMapasManager();
	public MapaUrlManager2 mapasOnManager = MapaUrlManager2.getMapaUrlManager2();

	public String sdcard;
	public String perfilActual;

	// ///////////para el auto-hide de la botonera
	public int[] botonesDown;
	public int[] botonesLeft;
	public int[] botonesUp;
	public int[] botonesRight;
	public boolean skipDBTest;

	public boolean dropDown;
	public int modoCursor;
	public int delayGPSScrolling;
	public boolean noStatusBar;
	public int tracksDBVersion;

	public boolean alwaysOnOnLogging;

	public boolean firstLastWpt;
	public boolean trackBallActivado;

	
	/**
	 * Each array has three rows, but every row stays null until something assigns it.
	 */
	public int[][] tripComputerViewsUp = new int[3][];
	public int[][] tripComputerViewsDown = new int[3][];
	
	/**
	 * Set in onCreate; getInstance() returns null before that point.
	 */
	private static AppStatus status;


	@Override
	public void onCreate() {
		super.onCreate();

		sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Registered before preferences are restored, so a failure during the restore is already
		// covered by the handler.
		ExceptionHandler.register(this, "http://crashreports.example/tracelogs/server.php");
		// Build.VERSION.SDK holds the API level as a string, e.g. "8" becomes 8.
		versionAndroid = Integer.parseInt(Build.VERSION.SDK);

		// Assigned before restorePreferences, so getInstance() returns this object to anything
		// reached during the restore.
		status = this;
		restorePreferences();
		
		setLocale();
		
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Density scale factor, e.g. 1.5 on an hdpi screen, letting callers convert dips to
		// pixels.
		dips = dm.density;
		if (IXDETO){
    		mUsbGestor = new UsbGestor(this,null);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	public void restorePreferences() {
		// Delegates to PrefManager's static restore, which takes no arguments.
		PrefManager.restorePreferences();
		return;
	}
	
	// locale
    public void setLocale() {
		// "--" keeps the system language; any other code, e.g. "es", becomes the default Locale
		// and is pushed into the base context's resource configuration, so later string lookups
		// use it.
		if (!"--".equals(locale)){
			Locale locale2 = new Locale(locale); 
			Locale.setDefault(locale2);
			Configuration config = new Configuration();
			config.locale = locale2;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    	}
    }

	public static AppStatus getInstance(){
		return status;
	}
}
