package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.DashboardManager;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MapSelectorView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.QuickActionBuilder;
import com.ixdeto.tinytab.misviews.RotatingView;
import com.ixdeto.tinytab.misviews.RotatingViewView;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import java.util.ArrayList;
import net.londatiga.android.CustomPopupWindow;

public class ActivityMap extends Activity implements
        Observable,
        GestureDetector.OnGestureListener,
        MySensorManager.MySensorListener {


    private Thread hiloTrabajador; // Hilo con el trabajo principal del mapa
    private ServiceConnection mConnectionStart;
    private ServiceConnection mConnectionStop;
    private ServiceConnection mConnectionRestore;

    /**
     * Built from the class's simple name, so renaming the class changes the log tag.
     */
    private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";
    public static String STATE_ = "state_";

    private View buttonMenu;
    private View[] statusBar;

    /**
     * Touch states stored in mode. mode holds one of them at a time, so each needs a distinct
     * value.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOMoDOWN = 2;
    private static final int ZOOM = 3;
    private static final int DOWN = 4;

    /**
     * Starts as NONE.
     */
    private int mode = NONE;
    private float oldDist;
    private float newDist;

    private View.OnClickListener ldelete;
    private View.OnClickListener ledit;
    private View.OnClickListener lirA;
    private View.OnClickListener noGrabar;
    private View.OnClickListener grabaSolo;
    private View.OnClickListener lgeocache;

    private View.OnClickListener lirAGoogleNav;

    private int[] cacheXY;

    private boolean gpsExterno;

    private double[] res;
    private Location coordCentroMapa;
    private Location coodUltimoPuntoTracking;

    /**
     * Also a blank final, so its value is fixed once construction ends.
     */
    private final String defVal;
    private String headingPelon;
    private String heading;
    private String coordenadasObs;
    private String zoomObs;
    private String zoomObsPelon;
    private String zoomObsDec;
    private String datumObs;
    private String nombreMapaObs;

    private double shiftLat;
    private double shiftLon;

    private int xReal;
    private int yReal;

    private int wptIr;

    private boolean trackingAlInicioLogging;
    private int indiceCapaMapaActual; // EL INDICE DE LA LISTA DE CAPAS DE MAPA QUE TIENE EL OBJETO MAPAACTUAL

    private boolean gpsFix; // TRUE INDICA QUE TENEMOS FIX DE UBICACIÓN

    private boolean logging;
    private boolean liveTracking;

    private long lastTimeTouchView;
    private long lastTimeBack;

    private boolean cargandoMapa;
    private boolean hand_scroll;

    private Location coordActualesGPS; // ULTIMA UBICACIÓN OBTENIDA POR EL RECEPTOR, ES DECIR, EN LA PANTALLA NO TIENE PORQUE ESTAR CENTRADO
    // SOBRE ESTAS COORDENADAS

    private boolean muestraCache;
    private boolean muestraDistanciaPuntoVerde; // Nos dice si se muestra la distancia desde el punto verde o no
    private boolean muestraBrujula;
    private boolean rotarMapaConBrujula;
    private boolean autorrotacionActivada;

    private boolean modoNoche;

    private MapaRaiz mapaActual;

    private AppStatus aplicacion;

    private int azimut; // Nos muestra el azimut hacia donde apunta el dispositivo. Lo usa la brújula_

    private CustomPopupWindow qa;
    private QuickActionBuilder qab;

    /**
     * Guardan la última longitud y altura de pantalla. Se usa para detectar cambios en la resolución y redibujar el mosaico.
     */
    private int altoPantallaR;
    private int anchoPantallaR;
    private int anguloRotacionPantalla;

    private PuntoInteresMapa poinav;

    /**
     * Scale factors are picked by index and sorted ascending, so a higher index always gives a
     * larger factor. Index 8 holds 1f.
     */
    private float[] zooms = {0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f,
            1.5f, 2f, 3f, 4f, 10f};
    /**
     * With 15 factors this is 14. It is derived from the array length, so adding or removing
     * factors keeps it in range.
     */
    private int maxZoom = zooms.length - 1; // máximo indice del array de zooms

    /**
     * Starts at index 8, the factor 1f, so the map opens unscaled. It must stay between 0 and
     * maxZoom to index zooms.
     */
    private int zoomActual = 8;  // nos sirve para indicar cual de los zooms se está usando
    private int derivaPlano; // Desviación del plano de un mapa: en grados

    /**
     * These are blank finals, so Java requires each to be assigned exactly once in every
     * constructor, and none can change afterwards.
     */
    private final int MSG_HIDE_DASH;
    private final int MSG_BACK_MAIN;
    private final int MSG_ERR_GPS_INIT;
    private final int MSG_EMPTY_MAP;
    private final int MSG_HIDE_BAR;
    private final int MSG_ERR_GPS;
    private final int MSG_REFRESH;
    /**
     * Unlike the other message codes, this one is a compile-time constant that code outside this
     * class can refer to.
     */
    public static final int MSG_USB_DEVICE_DETACHED = 16;

    private Handler handler;

    private CallMeLocation callMeNewLocation;

    private boolean geocaching;

    private Runnable runGPSScroll;
    private boolean gpsScrolling = true;
    private boolean quietoparao;

    private Runnable runVisibiliza;

    private boolean destroyed;

    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
    /**
     * The 3 is only an initial capacity, and the list grows past it if more components are added.
     */
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);

    private MosaicView mosaicViewMapa;

    private MySensorManager mySensorManager;

    private LinearLayout lnrLoDashUp; // Layout para el dashboard superior
    private LinearLayout lnrLoDashboard; // Layout para el dashboard inferior
    private LinearLayout lnrLoUpWrapper; // Layout para el wrapper del superior, donde irán la brújula y la escala
    private LinearLayout lnrLoScale; // Layout para la escala
    private LinearLayout lnrLoUp; // Layout para la parte de arriba
    private FrameLayout lnrLoLeft;
    private FrameLayout lnrLoRight;
    private FrameLayout lnrLoDown;

    private TextView textViewDistancia;
    private TextView textViewScale;

    private int modoGps;

    private boolean modoMedicion;

    private boolean routeMode; // Modo en el que estás en el mapa eligiendo los puntos de la ruta.
    private boolean routing;
    private boolean wptNavigation;

    private LineToPositionView lineToPositionView;
    private PrecisionView precisionView;
    private ViewCursor centroView;

    private RotatingView brujulaView;
    private RotatingViewView brujulaView2;

    private boolean tracking;

    private Uri photoUri;

    private View scvDashboard;

    private LineToPositionView lineToNextWpt;

    private boolean mapCalibratorOn;
    private boolean mapConstructorOn;

    private HeartLogger heartLogger;
    private boolean pulsometroActivo;

    private UsbGestor mUsbGestor;

    private boolean alarmaRuta;
    private double metrosPixel;

    private PowerManager.WakeLock lockPantallaSiempreON;

    private boolean alarmaWpt;
    private boolean muestraRuta;

    /**
     * The activity itself is passed as the listener, which is why it implements
     * GestureDetector.OnGestureListener. It is created while the object is constructed, so it
     * exists before any lifecycle callback runs.
     */
    private GestureDetector gestureScanner = new GestureDetector(this);
    private long ultimaTecla;

    private int[] xyGps = new int[2];
    private double metrosEscala;
    private int altoPantalla;
    private int anchoPantalla;

    private RutaTracker rutaActual;
    private TrackLogger trackActual;

    private long ultimoMovimiento;

    private TextView tex_website;

    private boolean viewCursor; // nos sirve para ver si movemos el mapa o usamos el cusror.
    private boolean rotarCursor;
    private boolean rotarMapaNorteArriba;
    private boolean rotarMapaDireccionArriba;

    private float oldY;
    private float[] cacheToMapDistance;

    private long waitingNoMoveTime; // Periodo de tiempo que debe estar sin tocar la pantalla antes de actualizar.
    private int tocado; // Nos indicará el número de veces que se ha leído el GPS sin que se haya tocado la pantalla.

    private Dialog progressDialog;

    private boolean paused;
    private MapSelectorView pint;

}
