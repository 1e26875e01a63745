/*
 * Runs the map screen. It shows a map in MosaicView and keeps the centre (coordCentroMapa and its
 * pixel pair xReal/yReal) following GPS fixes, gestures, keys and the compass. It also turns
 * button and menu picks into logging, route and waypoint actions. Fixes reach callBackGPS through
 * callMeNewLocation. irLatLon then converts lat/lon with the current layer's traductor, and
 * callBackMovimiento either scrolls or loads another offline map. Worker threads load tracks,
 * routes and map lists and hand results back through handler posts; that handler also receives
 * GPS, Bluetooth, heart-rate and USB messages. Map switches go through cargaMapa, which defers
 * reiniciaMapa until MosaicView pauses its recolocador.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapDownloaderFactory2;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.mapas.interfaces.CallMeHeartBeat;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.Botonator;
import com.ixdeto.tinytab.misviews.DashboardManager;
import com.ixdeto.tinytab.misviews.DashboardManager2;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MapSelectorView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.QuickActionBuilder;
import com.ixdeto.tinytab.misviews.RotatingView;
import com.ixdeto.tinytab.misviews.RotatingViewView;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.misviews.ViewConstructor;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.misviews.ViewGoto;
import com.ixdeto.tinytab.misviews.ViewRoute;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.DisplayUtil;
import com.ixdeto.tinytab.utilidades.MensajesConstantes;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.Utilities;
import com.ixdeto.tinytab.utilidades.VersionWrapper;
import com.ixdeto.tinytab.utilidades.WrapMotionEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import net.londatiga.android.ActionItem;
import net.londatiga.android.CustomPopupWindow;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionExtended;

/**
 * Actividad del mapa. Fundamentalmente se encarga de recibir los
 * eventos y pasárselos a los objetos correspondientes (MosaicView, RutaTracker,
 * TrackLogger...)
 * 
 */
public class ActivityMap extends Activity implements
        Observable,
        GestureDetector.OnGestureListener,
        MySensorManager.MySensorListener {

    /**
     * Worker thread of the current long job: either a map database rebuild or the wait for a first
     * fix. The cancel listener in cargaMapaAqui interrupts it, and that thread checks its own
     * interrupt flag before loading a map.
     */
    private Thread hiloTrabajador; // Hilo con el trabajo principal del mapa

    /**
     * Log tag used by the warnings written when no map can be found.
     */
    private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";
    /**
     * Name of the private file that holds the whole saved bundle, parcelled, while logging.
     * onSaveInstanceState writes it, onCreate reads it through restoreFromState when the system
     * passes no bundle, and onResume deletes it.
     */
    public static String STATE_ = "state_";

    /**
     * Menu button of the new-style top bar, found by placeUpButtons. The nested tweak and tool
     * popups are anchored on it, so it is only set when that bar is inflated, which oldFlavour
     * skips.
     */
    private View buttonMenu;
    /** iconos de la barra de estado */
    private View[] statusBar;

    /**
     * Gesture modes kept in mode by onTouchEvent. ROTA and ROTAUP, declared near onTouchEvent,
     * reuse the values 2 and 4, so they compare equal to ZOOMoDOWN and DOWN.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOMoDOWN = 2;
    private static final int ZOOM = 3;
    private static final int DOWN = 4;

    /**
     * Current gesture mode. It is DRAG from a first finger going down until a finger lifts, and
     * onLongPress only opens its popup while it equals 1, which is DRAG.
     */
    private int mode = NONE;

    /** se usa gps externo y no interno */
    private boolean gpsExterno;

    /** coordenadas actuales del centro del mapa */
    private Location coordCentroMapa;
    /**
     * Anchor of the measuring line. activaLineaUltPunto copies the map centre here, and
     * actualizaDashboard measures the distance and bearing from this point to the current centre.
     */
    private Location coodUltimoPuntoTracking;

    /**
     * Calibration offsets in degrees. setXY and callBackPrecision add them before turning lat/lon
     * into map pixels, and setXY(int,int) subtracts them on the way back, so a calibrated map
     * shows positions displaced by this amount. The calibrator's cancel button resets both to
     * zero.
     */
    private double shiftLat;
    private double shiftLon;

    /** coordenadas x,y del cursor que se pinta en el mapa */
    private int xReal;
    private int yReal;

    /**
     * Whether tracking was already on when logging began. Stopping the log passes the negation to
     * desactivaLogging, so tracking that was on before logging stays on afterwards, and tracking
     * started just for the log stops with it.
     */
    private boolean trackingAlInicioLogging;
    /**
     * The absolute zoom level is mapaActual.capaInicio plus
     * capasMapa[indiceCapaMapaActual].nivelCapa; this field is only the array index.
     */
    private int indiceCapaMapaActual; // EL INDICE DE LA LISTA DE CAPAS DE MAPA QUE TIENE EL OBJETO MAPAACTUAL

    /**
     * Set by the one-shot location callback in cargaMapaAqui and polled every 200 ms by its worker
     * thread.
     */
    private boolean gpsFix; // TRUE INDICA QUE TENEMOS FIX DE UBICACIÓN

    /** modo grabacion de track (si/no) */
    private boolean logging;
    /** hay tracking en vivo */
    private boolean liveTracking;

    /**
     * Time of the last Back press while not logging. A second press within 4000 ms leaves the map;
     * otherwise a hint toast is shown and this time is refreshed.
     */
    private long lastTimeBack;

    /**
     * Set by cargaMapa and cleared at the end of reiniciaMapa's recolocador callback. While it is
     * true, cargaMapa refuses new loads and onResume leaves drawing off.
     */
    private boolean cargandoMapa;
    /** el usuario lo ha mandado a hacer scroll manual */
    private boolean hand_scroll;

    private Location coordActualesGPS; // ULTIMA UBICACIÓN OBTENIDA POR EL RECEPTOR, ES DECIR, EN LA PANTALLA NO TIENE PORQUE ESTAR CENTRADO
    // SOBRE ESTAS COORDENADAS

    private boolean muestraCache;
    private boolean muestraDistanciaPuntoVerde; // Nos dice si se muestra la distancia desde el punto verde o no
    /**
     * Compass shown without turning the map. Together with rotarMapaConBrujula, it decides whether
     * the compass sensor stays registered when one of the two modes is switched off.
     */
    private boolean muestraBrujula;
    /** rotar mapa con la brujula? si/no */
    private boolean rotarMapaConBrujula;
    /**
     * Whether autorotation is currently unlocked, as set by cambiaAutorrotacion. onActivityResult
     * compares it with the preference when the preference screen returns.
     */
    private boolean autorrotacionActivada;

    /**
     * Night-mode flag toggled by c_nightMode. Turning it on applies aplicacion.brilloPantalla as
     * window brightness; turning it off applies -1, the system default.
     */
    private boolean modoNoche;

    /**
     * El mapa cargado
     */
    private MapaRaiz mapaActual;

    /**
     * Shared application state holding preferences, map managers and the USB manager. onCreate
     * fetches it before anything that reads preferences.
     */
    private AppStatus aplicacion;

    /**
     * Stored in whole degrees. callBackCompass only replaces it when a reading differs by 1.7
     * degrees or more, or when the update is forced.
     */
    private int azimut; // Nos muestra el azimut hacia donde apunta el dispositivo. Lo usa la brújula_

    // menu contextual
    private CustomPopupWindow qa;

    /**
     * Guardan la última longitud y altura de pantalla. Se usa para detectar cambios en la resolución y redibujar el mosaico.
     */
    private int altoPantallaR;
    private int anchoPantallaR; // teniendo en cuenta el area real si corremos el mosaico del mapa para centrar el gps
    /**
     * Display rotation in degrees, computed by setDisplaySize and handed to the sensor manager so
     * compass readings follow the screen orientation.
     */
    private int anguloRotacionPantalla;

    // punto al que navegar con el navegador externo
    private PuntoInteresMapa poinav;

    /**
     * Digital zoom factors applied over a map layer. Index 8 holds 1.0, the layer's own scale, and
     * zoomActual indexes this array.
     */
    private float[] zooms = {0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f,
            1.5f, 2f, 3f, 4f, 10f};
    /**
     * 14 for the fifteen factors above; hacerZoomUpDigital clamps to it.
     */
    private int maxZoom = zooms.length - 1; // máximo indice del array de zooms

    /**
     * Reset to 8 plus aplicacion.preZoom each time a layer loads. E.g. preZoom 1 gives index 9,
     * factor 1.2, and preZoom -2 gives index 6, factor 0.6.
     */
    private int zoomActual = 8;  // nos sirve para indicar cual de los zooms se está usando
    /**
     * Computed in reiniciaMapa from the bearing between calibration points 3 and 0 of the layer,
     * negated and truncated. Every map rotation, cursor direction and drag rotation adds it.
     */
    private int derivaPlano; // Desviación del plano de un mapa: en grados

    /**
     * Unlike the other message codes, this one is public and static, so code outside this class
     * can refer to it.
     */
    public static final int MSG_USB_DEVICE_DETACHED = 16;

    private boolean geocaching; // estoy siguiendo la ruta del tesoro.

    /** vamos a centrar el mapa segun seguimiento? si/no */
    private boolean gpsScrolling = true;
    /** si esta activo no se mueve el centro del mapa */
    private boolean quietoparao;

    /**
     * Set first in onDestroy. Posted runnables and worker threads check it before touching views
     * or loading data into a destroyed activity.
     */
    private boolean destroyed;

    /**
     * Lower dashboard components as returned by the last placeDashboard. actualizaDashboard
     * refreshes those whose reacciona mask shares a bit with the event code it receives.
     */
    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
    /**
     * Upper dashboard components; when placeDashboard finds none, the upper layout is hidden.
     */
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);

    /**
     * Elemento que muestra el mapa
     */
    private MosaicView mosaicViewMapa;

    /** llavero sensores Android */
    private MySensorManager mySensorManager;

    private LinearLayout lnrLoDashUp; // Layout para el dashboard superior
    private LinearLayout lnrLoDashboard; // Layout para el dashboard inferior
    private LinearLayout lnrLoUpWrapper; // Layout para el wrapper del superior, donde irán la brújula y la escala
    private LinearLayout lnrLoScale; // Layout para la escala
    private LinearLayout lnrLoUp; // Layout para la parte de arriba
    /**
     * El layout que contiene los elementos de la actividad
     */
    private FrameLayout lnrLoLeft;
    /**
     * Side and bottom button panels. placeButtons refills them, and when Botonator keeps no button
     * in one, all of that panel's views are removed.
     */
    private FrameLayout lnrLoRight;
    private FrameLayout lnrLoDown;

    /**
     * Distance and bearing from the measuring anchor. It is visible only while the measuring line
     * is on, in place of the scale bar.
     */
    private TextView textViewDistancia;
    /**
     * Scale label. setEscalaText, setZoomDigital and reiniciaMapa write into it the distance
     * covered by the 100-unit bar, in user units.
     */
    private TextView textViewScale;

    /** tipo de localizacion elegida */
    private int modoGps;

    /**
     * Measuring mode toggled by c_twkMeasure; runGPSScroll clears it when GPS following resumes.
     */
    private boolean modoMedicion;

    private boolean routeMode; // Modo en el que estás en el mapa eligiendo los puntos de la ruta.
    /** modo routing (si/no) */
    private boolean routing;
    private boolean wptNavigation; // navegando por waypoints

    /**
     * Line from the measuring anchor to the map centre, registered as a MosaicView pintable.
     */
    private LineToPositionView lineToPositionView;
    /**
     * Draws the GPS accuracy circle. callBackPrecision sets its radius in pixels, and
     * dibujaPrecision turns it on or off.
     */
    private PrecisionView precisionView;
    /**
     * Cursor over the map centre; the cursor and rotation modes turn it with setDireccion.
     */
    private ViewCursor centroView;

    /**
     * Small compass needle, which is also entry 8 of statusBar (Vc_Bearing).
     */
    private RotatingView brujulaView;
    /**
     * Larger compass rose drawn over the map, shown only while viewCursor is set.
     */
    private RotatingViewView brujulaView2;

    /** modo tracking (si/no) */
    private boolean tracking;

    /**
     * Media-store entry created by c_wptPhoto for the camera to write into. Request 99999 in
     * onActivityResult reads it and then clears it.
     */
    private Uri photoUri;

    /**
     * Scroll container of the lower dashboard. MSG_HIDE_DASH hides it, a tap on the dashboard
     * hides it when aplicacion.hide is set, and visibiliza shows it again.
     */
    private View scvDashboard;

    /**
     * Line from the map centre to the current navigation target during waypoint navigation or
     * geocaching.
     */
    private LineToPositionView lineToNextWpt;

    /**
     * Each flag stops a second calibrator or map-area selector overlay from opening while one is
     * on screen.
     */
    private boolean mapCalibratorOn;
    private boolean mapConstructorOn;

    /**
     * Heart-rate logger, fetched by activaHeartRate or, after a restore with the monitor on, by
     * recuperarEstado. It stays null until one of those runs.
     */
    private HeartLogger heartLogger;
    /** flag on/off para el pulsometro */
    private boolean pulsometroActivo;

    /**
     * USB GPS manager taken from aplicacion by startUsbGestor and also given to the track logger
     * in onCreate.
     */
    private UsbGestor mUsbGestor;

    /**
     * Off-route alarm flag, set and cleared through gestionaRouting modes 4, 2, 3 and 0.
     */
    private boolean alarmaRuta;
    /** metros por pixel en el mapa actual */
    private double metrosPixel;

    /**
     * Wake lock of the type in aplicacion.wake_screen, rebuilt by restauraPreferencias.
     * activaTracking acquires it when alwaysOnOnLogging is set, and desactivaTracking releases it.
     */
    private PowerManager.WakeLock lockPantallaSiempreON;

    /**
     * Waypoint-proximity alarm flag, toggled through gestionaRouting mode 5 or gestionaGeocaching
     * mode 2.
     */
    private boolean alarmaWpt;
    /**
     * True once rutaCargada shows a route; ocultaRuta and ocultaGeocaches clear it. It chooses
     * what the route button and the waypoint list button do.
     */
    private boolean muestraRuta;

    /**
     * Detects scroll, single tap and long press. onTouchEvent forwards events to it only when no
     * two-finger mode is active.
     */
    private GestureDetector gestureScanner = new GestureDetector(this);
    /**
     * Time of the last single tap. A second tap within 300 ms goes to tapTapPress instead of the
     * normal tap handling.
     */
    private long ultimaTecla;

    /**
     * Reused output buffer for the GPS position in map pixels, filled by callBackPrecision.
     */
    private int[] xyGps = new int[2];
    /**
     * Metres shown by the scale at zoom factor 1, i.e. 100 times metrosPixel; setZoomDigital
     * divides it by the current factor.
     */
    private double metrosEscala;
    /**
     * Size of MosaicView itself, read by setDisplaySize; the fields ending in R hold the whole
     * display.
     */
    private int altoPantalla;
    private int anchoPantalla; //pixeles de la pantalla

    /** ruta o cache que se esta siguiendo */
    private RutaTracker rutaActual;
    /**
     * El track que se usara para logging
     */
    private TrackLogger trackActual;

    /**
     * Time of the last manual map move. runGPSScroll waits until delayGPSScrolling has passed
     * since then, and setting it to 0 makes it act on its next run.
     */
    private long ultimoMovimiento;

    /**
     * Shows the current map's website text as clickable HTML links, or nothing when the map has
     * none.
     */
    private TextView tex_website;

    private boolean viewCursor; // nos sirve para ver si movemos el mapa o usamos el cusror.
    /** se gira el cursor central con respecto al derivaPlano real */
    private boolean rotarCursor;
    /** rotar el mapa como si fuera plano, arriba siempre el norte */
    private boolean rotarMapaNorteArriba;
    /**
     * Heading-up mode: the map turns by derivaPlano plus the GPS bearing on each fix.
     */
    private boolean rotarMapaDireccionArriba;

    /**
     * Y of the first pointer, overwritten by every spacing call. onTouchEvent compares it before
     * and after a call to measure vertical finger drift for tilting.
     */
    private float oldY;

    /**
     * Set when a pinch ends; onTouchEvent then swallows every event for the next 300 ms.
     */
    private long waitingNoMoveTime; // Periodo de tiempo que debe estar sin tocar la pantalla antes de actualizar.

    /**
     * The one dialog that dismissDialog closes: progress dialogs, and also the waypoint popups of
     * onSingleTapUp and muestraWpts.
     */
    private Dialog progressDialog;

    /**
     * True between onPause and onResume. GPS callbacks then skip redrawing, and MSG_REFRESH stops
     * rescheduling itself.
     */
    private boolean paused;
    /**
     * Area selector overlay of mapConstructor; null while that tool is closed.
     */
    private MapSelectorView pint;

    // Messages
    private final int MSG_HIDE_DASH = 1;
    /**
     * Codes of messages this class sends to its own handler. MSG_HIDE_BAR has the value 11, the
     * same as MSG_LAYOUT_DESAPARECE, which postHideLayout sends.
     */
    private final int MSG_BACK_MAIN = 7;
    private final int MSG_ERR_GPS_INIT = 8;
    private final int MSG_EMPTY_MAP = 9;
    private final int MSG_HIDE_BAR = 11;
    private final int MSG_ERR_GPS = 14;
    private final int MSG_REFRESH = 18;

    /**
     * Handler on the main thread for this class's timed messages and for messages from GpsManager,
     * HeartLogger, the USB manager and track saving.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Redraws the map and schedules itself again in 58 s while not paused. onResume
                // starts the chain and onPause removes pending refreshes.
                case MSG_REFRESH:
                    if (!paused) {

                        mosaicViewMapa.invalidate();

                        // Next Refresh Image
                        handler.sendEmptyMessageDelayed(MSG_REFRESH, 58000);
                    }
                    break;
                // USB receiver unplugged. Plain tracking stops, while during logging only the flag
                // is cleared; either way the logger is told the USB GPS is gone.
                case MSG_USB_DEVICE_DETACHED:
                    if (tracking && !logging) desactivaTracking();
                    else {
                        tracking = false;
                        resetStatusBar();
                    }
                    ((TrackLogger2) trackActual).onUsbAttach(false);
                    safeToast(R.string.usb_dis, Toast.LENGTH_LONG);
                    mosaicViewMapa.invalidate();
                    break;

                // Waypoints of the logged track changed, so their pixel positions are recomputed
                // before the redraw.
                case MensajesConstantes.MSG_TRACK_WPTS_UPDATED:
                    if (!isFinishing()) {
                        trackActual.actualizaPosicionamientoWpts();
                        mosaicViewMapa.invalidate();
                    }
                    break;

                // Log/File Messages
                case MensajesConstantes.MSG_TRACK_UPDATED_OK:
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.error_log_create,
                                Toast.LENGTH_SHORT).show();
                    break;

                case MensajesConstantes.MSG_TRACK_UPDATED_KO:
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.error_no_log_create,
                                Toast.LENGTH_SHORT).show();

                    break;

                // Sent 10 s after restauraPreferenciasUI when autohide is on and the dashboard is
                // not set to hide on tap.
                case MSG_HIDE_DASH:
                    scvDashboard.setVisibility(View.GONE);
                    break;

                // Hides the view in msg.obj and any quick-action popup, unless a button was
                // touched within the last 10 s; in that case the hide is scheduled again for 10 s
                // later.
                case MSG_HIDE_BAR:
                    View v = (View) msg.obj;
                    if (v != null && !destroyed) {
                        long time = System.currentTimeMillis();
                        if (time - lastTimeTouchView > 10000) {
                            if (qa != null) qa.dismiss();
                            v.setVisibility(View.GONE);
                        } else
                            postHideLayout(v);
                    }
                    break;

                // The first-fix wait ended without a location; leaves with code -6.
                case MSG_ERR_GPS_INIT:
                    dismissDialog();
                    backMainScreen(-6);
                    break;

                // No offline map covers the first fix, so the default online map opens at that
                // fix.
                case MSG_EMPTY_MAP:
                    if (!destroyed)
                        cargaDefaultMapaOnline(false, coordActualesGPS);
                    break;

                // GPS could not be started for the first-fix wait; leaves with code -7.
                case MSG_ERR_GPS:
                    dismissDialog();
                    backMainScreen(-7);
                    break;

                // The Bluetooth GPS link is up, so tracking starts on the external receiver.
                case GpsManager.MSG_EXTERNAL_CONNECTED:
                    if (activaTracking(true)) {
                        if (aplicacion.precision) dibujaPrecision(true);
                        Toast.makeText(getApplicationContext(), R.string.gps_tracking,
                                Toast.LENGTH_LONG).show();
                    } else Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,
                            Toast.LENGTH_LONG).show();
                    break;

                // While logging, or while tracking in the foreground, a lost Bluetooth GPS link is
                // retried when isBTEnabled returns 0, the status c_start_gps_ext treats as ready.
                case GpsManager.MSG_CONNECTION_LOST:
                    if (logging || (tracking && !paused)) {
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
                        if (BluetoothService.isBTEnabled() == 0) {
                            GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                        }
                    }
                    break;

                // The Bluetooth GPS connection failed. Logging sounds the alarm, and plain
                // tracking is switched off.
                case GpsManager.MSG_UNABLE_CONNECT:
                    Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
                    if (logging) {
                        SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone"));
                        if (aplicacion.retryExtGps) {
                            Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
                            // Re-sending MSG_CONNECTION_LOST after 30 s repeats the connect attempt. Without
                            // retryExtGps, logging continues on the internal GPS instead.
                            handler.sendEmptyMessageDelayed(GpsManager.MSG_CONNECTION_LOST, 30000);
                        } else trackActual.fromExtGpsToInternal();
                    } else if (tracking) desactivaTracking();
                    break;

                // Heart monitor connected. The track's current heart log is reused, or a fresh one
                // is attached, so a reconnect continues the same log; the dashboard is then
                // rebuilt with the monitor on. If the activity is finishing, the link is dropped
                // instead.
                case HeartLogger.MSG_HB_CONNECTED:
                    if (!isFinishing()) {
                        Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();
                        pulsometroActivo = true;
                        HeartLogger.HeartBeatLog hb = trackActual.track.getCurrentHeartLog();
                        if (hb == null) {

                            heartLogger.resetHeartBeatLog();
                            trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
                        } else {
                            heartLogger.setHeartBeatLog(hb);
                        }
                        placeDashboard();
                        resetStatusBar();
                    } else {
                        pulsometroActivo = false;
                        heartLogger.disconnect();
                    }
                    break;

                // Link lost while the monitor is meant to be on: the log is saved and a new
                // connection is started. Otherwise the link was closed on purpose.
                case HeartLogger.MSG_HB_CONNECTION_LOST:
                    if (pulsometroActivo && heartLogger != null && heartLogger.getHeartBeatLog() != null) {
                        heartLogger.getHeartBeatLog().updateDB();
                        activaHeartRate();
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();
                    break;

                case HeartLogger.MSG_HB_UNABLE_CONNECT:
                    if (pulsometroActivo) {
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
                        // Schedules MSG_HB_CONNECTION_LOST in 30 s, which restarts the heart-rate connection; this
                        // loops as long as pulsometroActivo stays true.
                        handler.sendEmptyMessageDelayed(HeartLogger.MSG_HB_CONNECTION_LOST, 30000);
                    } else {
                        pulsometroActivo = false;
                        Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();
                    }

                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Builds the labels, icons and COMMAND list of each button-bar popup from a Status snapshot.
     */
    private QuickActionBuilder qab = new QuickActionBuilder();

    /**
     * Location callback registered with the track logger. Fixes are dropped until a map is loaded,
     * since callBackGPS needs the current layer's translator.
     */
    private CallMeLocation callMeNewLocation = new CallMeLocation() {
        @Override
        public void callMe(Location location) {
            if (mapaActual != null) callBackGPS(location);
        }
    };

    /**
     * Resumes following the GPS after a manual move by reposting itself for the time still left.
     * E.g. with a 10000 ms delay and a move 4000 ms ago, it reposts in 6000 ms. Once the wait is
     * over, it clears the measuring line and centres on the last fix.
     */
    private Runnable runGPSScroll = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                long t = System.currentTimeMillis() - ultimoMovimiento;
                if (t < aplicacion.delayGPSScrolling)
                    handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling - t);
                else {
                    gpsScrolling = true;
                    if (tracking) precisionView.setPintaCentro(false);
                    modoMedicion = false;
                    desactivaLineaUltPunto();

                    if (!paused) {
                        if (tracking)
                            Toast.makeText(getApplicationContext(), R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT).show();
                        // Without a fix, it re-centres on the current centre so the map and
                        // dashboard are refreshed.
                        if (coordActualesGPS != null)
                            irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
                        else
                            irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
                        actualizaDashboard(2);
                    }
                }
            }
        }
    };

    /**
     * Shared output of toMapDistance. Each call overwrites it, so callers read both values before
     * the next call.
     */
    private float[] cacheToMapDistance = new float[2];

    /**
     * Edge-tap request for visibiliza: -1 means none; otherwise it holds the PAN_TOCA_* bits of
     * the panels to reveal, and 15 reveals all four.
     */
    private int tocado = -1; // Nos indicará el número de veces que se ha leído el GPS sin que se haya tocado la pantalla.
    /**
     * Time a button or popup item was last pressed; MSG_HIDE_BAR keeps panels up for 10 s after
     * it.
     */
    private long lastTimeTouchView = 0;
    /**
     * Shows the panels chosen in tocado; onSingleTapUp posts it 300 ms after an edge tap.
     */
    private Runnable runVisibiliza = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) visibiliza();
        }

    };

    // Pinza
    private float oldDist = 1f;
    /**
     * Finger spacing when the second finger lands and during the move. Their ratio drives the live
     * digital zoom and the steps chosen by calculaZoom.
     */
    private float newDist = 1f;

    // GpsService
    private ServiceConnection mConnectionRestore = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
            trackActual.anyadeCallMe(callMeNewLocation);
            liveTracking = trackActual.liveTracking;
            if (pulsometroActivo) activaHeartRate();
            resetStatusBar();
            try {
                unbindService(mConnectionRestore);
            } catch (Exception e) {
            }

            dismissDialog();

            PuntoTrack pt = trackActual.track.ultimoPunto();
            if (pt != null) {
                irLatLon(pt.lat, pt.lon);
                coordActualesGPS = new Location("gps");
                coordActualesGPS.setLatitude(pt.lat);
                coordActualesGPS.setLongitude(pt.lon);
                actualizaDashboard(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * One-shot binding that stops logging in the service and then stops the service. Both steps
     * are skipped when logging was turned on again before the binding arrived.
     */
    private ServiceConnection mConnectionStop = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (!logging) {
                GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
                mBoundService.desactivaLogging();
            }
            try {
                unbindService(mConnectionStop);
            } catch (Exception e) {
            }
            if (!logging) {
                stopService(new Intent(ActivityMap.this, GpsService.class));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * One-shot binding that starts logging in the service with the current GPS source, heart-rate
     * flag and autosegment limits, then unbinds; the started service keeps running.
     */
    private ServiceConnection mConnectionStart = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
            if (logging)
                mBoundService.activaLogging(gpsExterno, pulsometroActivo, aplicacion.autoTime, aplicacion.autoDist);
            try {
                unbindService(mConnectionStart);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Index of the route waypoint to centre on after the next rutaCargada. -1 means the route's
     * first point, and rutaCargada sets it back to -1.
     */
    private int wptIr = -1;
    /**
     * Waypoint popup actions, each reading its point from the clicked view's tag. Delete removes
     * the point under the track's write lock, so readers such as muestraWpts never copy the list
     * mid-change, and then deletes its database row.
     */
    private View.OnClickListener ldelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            if (mp != null) {
                try {
                    trackActual.track.cierreWpts.writeLock().lock();
                    trackActual.track.wayPoints.remove(mp);
                } finally {
                    trackActual.track.cierreWpts.writeLock().unlock();
                }
                mp.removeFromDB();
            }
            dismissDialog();
            mosaicViewMapa.invalidate();
        }
    };
    /**
     * Opens the waypoint editor. The result comes back as ActivityWptCreation.MODIFICAR, and the
     * edited point is re-added to the track.
     */
    private View.OnClickListener ledit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(ActivityMap.this, ActivityWptCreation.class);
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            i.putExtra("poi_id", mp.id);
            startActivityForResult(i, ActivityWptCreation.MODIFICAR);
            dismissDialog();
        }
    };
    /**
     * Centres the map on the point and refreshes the position-dependent dashboard components.
     */
    private View.OnClickListener lirA = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            if (mp != null) {
                irLatLon(mp.lat, mp.lon);
                actualizaDashboard(2);
            }
            dismissDialog();
        }
    };

    /**
     * Flips whether a temporary point will be saved and relabels the button to match.
     */
    private View.OnClickListener noGrabar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
            if (mp != null) {
                mp.guarda = !mp.guarda;
                ((Button) v).setText(mp.guarda ? R.string.nosave_tag : R.string.save_tag);
            }
        }
    };
    /**
     * Saves only this temporary point and then toggles logging through c_start_stopLogging. The
     * tap popup offers it only when not logging.
     */
    private View.OnClickListener grabaSolo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
            if (mp != null) {
                mp.guarda = true;
                ((TrackLogger2) trackActual).guardaSolo(mp);
                c_start_stopLogging();
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Starts geocaching toward the tapped point.
     */
    private View.OnClickListener lgeocache = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            activaGeocaching(mp);
            dismissDialog();
        }
    };

    private View.OnClickListener lirAGoogleNav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            if (mp != null) {
                // Stored so DIALOG_NAVIGATOR can read the chosen point after showDialog returns.
                poinav = mp;
                showDialog(ConstantesActividades.DIALOG_NAVIGATOR);
            }
            dismissDialog();
        }
    };

    private final String defVal = "---";
    /**
     * Observer strings read through dameValor and dameValorPelon. The Pelon variants lack the unit
     * suffix, and all start as placeholders until the setters below run.
     */
    private String headingPelon = "---";
    private String heading = "---";
    private String coordenadasObs = "---";
    private String zoomObs = "---";
    private String zoomObsPelon = "---";
    private String zoomObsDec = "--";
    private String datumObs = "---";
    private String nombreMapaObs = "---";
    // lat/lon del punto pulsado en el mapa
    private double[] res = new double[2];
    /**
     * Reused by xyPantallaToMapa, so the array it returns changes on the next call.
     */
    private int[] cacheXY = new int[2]; // referencia en coordenadas del mapa que hay debajo de un point.

    private void startUsbGestor() {
        // Registers this handler so the USB detach message (MSG_USB_DEVICE_DETACHED) reaches this activity;
        // aplicacion must be set before this call.
        mUsbGestor = aplicacion.mUsbGestor;
        mUsbGestor.setmCallBackHandlerDeattached(handler);
    }

	/**
	 * Builds the screen in a fixed order: logger, USB manager and route first, then views,
	 * overlays, preferences and cursor, and only then the map. When the offline map database is
	 * not ready, choosing the session waits for restauraBaseDatosMapas' thread. Otherwise a
	 * system-saved bundle wins over the STATE_ file, and a new session starts from the intent only
	 * when neither exists. Dashboard and buttons are placed last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		// The title bar is removed unless the old flavour runs on Honeycomb or later.
		if (!aplicacion.oldFlavour || aplicacion.versionAndroid < Build.VERSION_CODES.HONEYCOMB)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Captura el volumen multimedia
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		trackActual = TrackLogger2.getTrackLogger();
		startUsbGestor();
		((TrackLogger2) trackActual).setmUsb(mUsbGestor);
		// CREA TRACK VACIO
		rutaActual = RutaTracker.getRutaTracker();
		// Starts with an empty route track, so getTrack returns an object before any route loads.
		rutaActual.setTrack(new Track());

		// GESTIONA LOS CAMPOS DEL LAYOUT
		setContentView(R.layout.main_mapaview);
		coordCentroMapa = new Location("");
		coodUltimoPuntoTracking = new Location("");
		tex_website = ((TextView) findViewById(R.id.map_website));
		

		// Declaraciones view
		mosaicViewMapa = (MosaicView) findViewById(R.id.mapaview);
		// MosaicView's alert is posted, so setDisplaySize runs from the message loop rather than
		// inside MosaicView's own call.
		mosaicViewMapa.setLlamame(new MosaicView.Call() {
			
			@Override
			public void alerta() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						setDisplaySize();
						
					}
				});
			}
		});
		lnrLoUpWrapper = (LinearLayout) findViewById(R.id.Ll_sup_wrapper);
		lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		lnrLoDown = (FrameLayout) findViewById(R.id.Ll_inf);
		lnrLoLeft = (FrameLayout) findViewById(R.id.Ll_izq);
		lnrLoRight = (FrameLayout) findViewById(R.id.Ll_der);
		lnrLoScale = (LinearLayout) findViewById(R.id.LinearLayoutScale);
		textViewScale = (TextView) findViewById(R.id.TextViewScale);
		lnrLoDashboard = (LinearLayout) findViewById(R.id.dashboard);
		scvDashboard = findViewById(R.id.SC_dashboard);
		lnrLoDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aplicacion.hide) {
					scvDashboard.setVisibility(View.GONE);
				}
			}
		});

		centroView = (ViewCursor) findViewById(R.id.centroview);
		brujulaView = (RotatingView) findViewById(R.id.Vc_Bearing);
		brujulaView2 = (com.ixdeto.tinytab.misviews.RotatingViewView) findViewById(R.id.Rv_view);
		precisionView = new PrecisionView(this);// Declara un PrecisionView
		// Two line overlays with fixed colours: one to the next waypoint and one from the
		// measuring anchor.
		lineToNextWpt = new LineToPositionView(0xF0AC3F3F);
		lineToPositionView = new LineToPositionView(0xF0000098);
		textViewDistancia = (TextView) findViewById(R.id.TextViewDistancia);
		lnrLoDashUp = (LinearLayout) findViewById(R.id.dashboard_sup);

		// Measured before the overlays and preferences use the sizes. MosaicView may not be laid
		// out yet, in which case Android reports 0 width and height, and the alert above runs this
		// again later.
		setDisplaySize();
		
		anyadePintablesMosaicView();

		restauraPreferencias(); // Actualiza variables de preferencias de configuracion
		setDatumObs();
		setCursor(aplicacion.modoCursor);
		restauraPreferenciasUI(); // Actualiza variables de la interfaz

		// Map database not ready: it is rebuilt on a thread, and the bundle picked here is applied
		// once that finishes.
		if (aplicacion.mapasOffManager.isInit() == false) {
			restauraBaseDatosMapas(true, savedInstanceState == null?restoreFromState():savedInstanceState);

		} else {
			if (savedInstanceState == null) {
				Bundle bun = restoreFromState();
				if (bun == null) { // PRIMERA INSTANCIA DE LA ACTIVIDAD
					nuevaInstanciaActividad();
				} else {
					recuperarEstado(bun);
				}
			} else {
				recuperarEstado(savedInstanceState);
			}
		}

		// Dialog 65669 is the tour, shown on every start while skip_info2 is false.
		if ( !aplicacion.skip_info2){
			showDialog(65669);
		}
		placeDashboard();
		placeButtons();
	}

	/**
	 * Clears and re-registers the overlays MosaicView draws over the map: accuracy circle, route,
	 * logged track and the two lines.
	 */
	private void anyadePintablesMosaicView() {
		mosaicViewMapa.resetPintables();
		mosaicViewMapa.addPintable(precisionView);
		mosaicViewMapa.addPintable(rutaActual);
		mosaicViewMapa.addPintable(trackActual);
		mosaicViewMapa.addPintable(lineToPositionView);
		mosaicViewMapa.addPintable(lineToNextWpt);
		
		
	}

	/**
	 * Finishes the map and, unless this is a normal exit (0) with aplicacion.sknt set, opens the
	 * main menu with retVal under "ActivityMap". Callers pass -5 when no map is found, -6 and -7
	 * for the two first-fix failures, and -8 for an empty restore or a cancelled fix wait.
	 */
	@SuppressWarnings("deprecation")
	private void backMainScreen(int retVal) {
		
		this.finish();
		if (retVal != 0 || !aplicacion.sknt) {
		
		
			try {
                System.gc();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				 
			}
			Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
			i.putExtra("ActivityMap", retVal);
			i.putExtra("nomemates", 1);
			startActivity(i);
		}
	}

	/**
	 * Places the centre cursor in the middle of the map or, when down is true, three quarters of
	 * the way down, and tells MosaicView the matching centre row. E.g. an 800-pixel-high map puts
	 * it at row 600.
	 */
	private void mueveCursor(boolean down) {
		FrameLayout.LayoutParams ll;
		ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (down) {

			ll.gravity = Gravity.TOP | Gravity.LEFT;

			int []sizes = centroView.getBmSIze();
			// x y ancho alto
			ll.setMargins(anchoPantalla / 2 - sizes[0] / 2, altoPantalla * 3 / 4 - sizes[1] / 2, 0, 0);
			centroView.setLayoutParams(ll);
			mosaicViewMapa.setPosTop(altoPantalla, altoPantalla * 3 / 4);

		} else {

			ll.gravity = Gravity.CENTER;
			centroView.setLayoutParams(ll);
			mosaicViewMapa.setPosTop(altoPantalla, altoPantalla / 2);

		}
	}

	/**
	 * Same placement for the 200-dp compass rose, so it stays over the cursor.
	 */
	private void mueveVista(boolean down) {
		FrameLayout.LayoutParams ll;
		ll = new FrameLayout.LayoutParams((int) (200 * aplicacion.dips), (int) (200 * aplicacion.dips));
		if (down) {

			ll.gravity = Gravity.TOP | Gravity.LEFT;
			int ancho = (int) (200 * aplicacion.dips);
			int alto = (int) (200 * aplicacion.dips);
			// x y ancho alto
			ll.setMargins(anchoPantalla / 2 - ancho / 2, altoPantalla * 3 / 4 - alto / 2, 0, 0);
			brujulaView2.setLayoutParams(ll);

		} else {

			ll.gravity = Gravity.CENTER;

			brujulaView2.setLayoutParams(ll);

		}
	}

	/**
	 * Shows a cancellable indeterminate progress dialog and keeps it in progressDialog, so
	 * dismissDialog can close it from any thread. The title argument is not used, and the search
	 * key is consumed so no search starts over the dialog.
	 */
	private void displayProgressDialog(String msg, String title,
			DialogInterface.OnCancelListener ocl) {
		ProgressDialog progressDialog = new  ProgressDialog(this){

			@Override
			public boolean onSearchRequested() {
				return false;
			}
			
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();

	}
	/**
	 * Refreshes the measuring text, then every dashboard component whose reacciona mask shares a
	 * bit with reacciona. Callers pass 1 on GPS fixes, 2 on moves, 4 on digital zoom, 8 when a
	 * route is hidden, 32 on heart beats, 64 on compass changes, and 63 for all but compass-only
	 * components.
	 */
	private void actualizaDashboard(int reacciona) {
		String texto = "";
		if (muestraDistanciaPuntoVerde) {
			// E.g. 1500 m with coefUnitsDist 0.001 and unit km reads 1.5km before the bearing.
			float dist = coordCentroMapa.distanceTo(coodUltimoPuntoTracking);
			texto = StringUtilities.df2.format(dist *aplicacion.coefUnitsDist)+aplicacion.unitsDist;
			// bearingTo gives -180 to 180; adding 360 and taking the remainder gives 0 to 359,
			// e.g. -90 becomes 270.
			texto = texto+" ("+StringUtilities.formatter000.format((((int)coodUltimoPuntoTracking.bearingTo(coordCentroMapa))+360)%360)+"\u00BA)";
			
			// While logging at a known average speed, the arrival clock time is appended: now plus
			// dist/avgSpeed seconds. E.g. 1500 m at 2 m/s is 750 s ahead.
			if (logging&& trackActual.track.trkActual.avgSpeed > 0)
				texto = texto
						+ "->"
						+ StringUtilities.hora.format(new Date(System.currentTimeMillis()
								+ (long) (1000 * dist / trackActual.track.trkActual.avgSpeed)));
			textViewDistancia.setText(texto);
		}
		for (DashboardManager.DashComponentWrapper lld : dash_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
		for (DashboardManager.DashComponentWrapper lld : dashUp_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}

	}

	/**
	 * Rebuilds both dashboards for the current mode flags, using DashboardManager2 when
	 * aplicacion.dash2 is set, then refreshes all but compass-only components.
	 */
	private void placeDashboard() {
		DashboardManager dashboardManager;
		if (aplicacion.dash2)
			 dashboardManager = new DashboardManager2(this,trackActual,rutaActual,heartLogger);
		else
			 dashboardManager = new DashboardManager(this,trackActual,rutaActual,heartLogger);
		//////// DASHBOARD
		lnrLoDashboard.removeAllViews();

		dash_comp.clear();

		ArrayList<LinearLayout> arrayLnrLoDashboard = dashboardManager.creaDashboard(anchoPantalla,
				aplicacion.dips, geocaching || wptNavigation, pulsometroActivo, tracking, logging, routing,
				 rotarMapaConBrujula || muestraBrujula);
		dash_comp = dashboardManager.getDash_comp();
		if (arrayLnrLoDashboard != null) {
			int ii = arrayLnrLoDashboard.size();
			// Rows are added in reverse order of the returned list.
			for (int j = ii - 1; j >= 0; j--) {
				lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
			}
			// Caps the lower dashboard at half the map height when its rows would need more,
			// counting 52 dp per row with dash2 and 28 dp otherwise. E.g. 6 rows of 28 dp at
			// density 1.5 need 252 pixels, so they are capped only if the map is under 504 pixels
			// tall.
			if ((int) ((aplicacion.dash2?52:28) * ii * aplicacion.dips) > altoPantalla / 2) {
				scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, altoPantalla / 2));
			} else {
				scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		dashUp_comp.clear();

		dashboardManager.creaDashboardUp(lnrLoDashUp, anchoPantalla, aplicacion.dips, tracking, logging, geocaching
				|| wptNavigation, pulsometroActivo,  routing,  rotarMapaConBrujula
				|| muestraBrujula);
		

		dashUp_comp = dashboardManager.getDashUp_comp();
		if (dashUp_comp.size() == 0)
			lnrLoDashUp.setVisibility(View.GONE);
		else
			lnrLoDashUp.setVisibility(View.VISIBLE);
		
		actualizaDashboard(63);



	}

	/**
	 * Lookup from a COMMAND's ordinal to the case label that commander() switches on (ordinal + 1).
	 * Filled on first use by the method of the same name.
	 */
	private static int[] $SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND;

	/**
	 * Built once and then cached. With t[i] = i + 1, START_TRACKING (ordinal 0) maps to case 1 and
	 * MENU_TOOL (ordinal 57) to case 58.
	 */
	private static int[] $SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND() {
		if ($SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND == null) {
			int[] t = new int[COMMAND.values().length];
			for (int i = 0; i < t.length; i++) t[i] = i + 1;
			$SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND = t;
		}
		return $SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND;
	}

	// --------------------------------------------------------------------------------------
	// Botoneras

	private interface Command {
		/**
		 * One button-bar action, run when its popup item is clicked.
		 */
		public void execute();
	}

	// Traduce cada comando de la botonera en la acción que ejecuta
	private Command[] commander(COMMAND[] com1){
        // Returns one Command per entry of com1 at the same index, so popup item j runs res[j].
        // START_TRACKING and STOP_TRACKING share the logging toggle. MENU_TWEAK and MENU_TOOL,
        // when run, open a second popup on buttonMenu built from a fresh Status.
        Command[] res = new Command[com1.length];

        int cont =0;
		for(COMMAND c : com1){

			// Case labels are the ordinal plus one, through the table above, so case n handles the
			// nth COMMAND constant in declaration order.
			switch ($SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND()[c.ordinal()]) {
			case 1:
			case 2: {
				res[cont] = new Command() {
					public void execute() {
						c_start_stopLogging();
					}

				};
			}
				break;
			case 3: {
				res[cont] = new Command() {
					public void execute() {
						c_deleteTrack();
					}
				};
			}
				break;
			case 4: {
				res[cont] = new Command() {
					public void execute() {
						c_trackStats();
					}
				};
			}
				break;
			case 5: {
				res[cont] = new Command() {
					public void execute() {
						c_trackCreate();
					}
				};
			}
				break;
			case 6: {
				res[cont] = new Command() {
					public void execute() {
						c_trackMng();
					}
				};
			}
				break;
			case 7: {
				res[cont] = new Command() {
					public void execute() {
						c_toolRadar();
					}
				};
			}
				break;
			case 8: {
				res[cont] = new Command() {
					public void execute() {
						c_toolStatus();
					}
				};
			}
				break;
			case 9: {
				res[cont] = new Command() {
					public void execute() {
						c_toolLayar();
					}
				};
			}
				break;
			case 10: {
				res[cont] = new Command() {
					public void execute() {
						c_twkScroll();
					}
				};
			}
				break;
			case 11: {
				res[cont] = new Command() {
					public void execute() {
						c_twkGps();
					}
				};
			}
				break;
			case 12: {
				res[cont] = new Command() {
					public void execute() {
						c_twkMeasure();
					}
				};
			}
				break;
			case 13: {
				res[cont] = new Command() {
					public void execute() {
						c_mapGoto();
					}
				};
			}
				break;
			case 14: {
				res[cont] = new Command() {
					public void execute() {
						c_mapNew();
					}
				};
			}
				break;
			case 15: {
				res[cont] = new Command() {
					public void execute() {
						c_mapHere();
					}
				};
			}
				break;
			case 16: {
				res[cont] = new Command() {
					public void execute() {
						c_mapCreate();
					}
				};
			}
				break;
			case 17: {
				res[cont] = new Command() {
					public void execute() {
						c_wptCreate();
					}
				};
			}
				break;
			case 18: {
				res[cont] = new Command() {
					public void execute() {
						c_wptList();
					}
				};
			}
				break;
			case 19: {
				res[cont] = new Command() {
					public void execute() {
						c_wptSearch();
					}
				};
			}
				break;
			case 20: {
				res[cont] = new Command() {
					public void execute() {
						c_wptMng();
					}
				};
			}
				break;
			case 21: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaLoad();
					}
				};
			}
				break;
			case 22: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaStats();
					}
				};
			}
				break;
			case 23: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaDelete();
					}
				};
			}
				break;
			case 24: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaFollow();
					}
				};
			}
				break;
			case 25: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaWptNav();
					}
				};
			}
				break;
			case 26: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaMng();
					}
				};
			}
				break;
			case 27: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaCache();
					}
				};
			}
				break;
			case 28: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaAlarm();
					}
				};
			}
				break;
			case 29: {
				res[cont] = new Command() {
					public void execute() {
						c_wptAlarm();
					}
				};
			}
				break;
			case 30: {
				res[cont] = new Command() {
					public void execute() {
						c_wptSiguiente();
					}
				};
			}
				break;
			case 31: {
				res[cont] = new Command() {
					public void execute() {
						c_wptPrevio();
					}
				};
			}
				break;
			case 32: {
				res[cont] = new Command() {
					public void execute() {
						c_rutainv();
					}
				};
			}
				break;
			case 33: {
				res[cont] = new Command() {
					public void execute() {
						c_wptListRuta();
					}
				};
			}
				break;
			case 34: {
				res[cont] = new Command() {
					public void execute() {
						c_start_tracking_heart();
					}
				};
			}
				break;
			case 35: {
				res[cont] = new Command() {
					public void execute() {
						c_start_gps();
					}
				};
			}
				break;
			case 36: {
				res[cont] = new Command() {
					public void execute() {
						c_start_gps_ext();
					}
				};
			}
				break;
			case 37: {
				res[cont] = new Command() {
					public void execute() {
						c_wptPhoto();
					}
				};
			}
				break;
			case 38: {
				res[cont] = new Command() {
					public void execute() {
						c_liveTracking();
					}
				};
			}
				break;
			case 39: {
				res[cont] = new Command() {
					public void execute() {
						c_trackback();
					}
				};
			}
				break;
			case 40: {
				res[cont] = new Command() {
					public void execute() {
						c_wptGeos();
					}
				};
			}
				break;
			case 41: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxMain();
					}
				};
			}
				break;
			case 42: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxHelp();
					}
				};
			}
				break;
			case 43: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxTuto();
					}
				};
			}
				break;
			case 44: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxAbout();
					}
				};
			}
				break;
			case 45: {
				res[cont] = new Command() {
					public void execute() {
						c_areaCalculator();
					}
				};
			}
				break;
			case 46: {
				res[cont] = new Command() {
					public void execute() {
						c_calibrator();
					}
				};
			}
				break;
			case 47: {
				res[cont] = new Command() {
					public void execute() {
						c_mapDatum();
					}
				};
			}
				break;
			case 48: {
				res[cont] = new Command() {
					public void execute() {
						c_twkLock();
					}
				};
			}
				break;
			case 49: {
				res[cont] = new Command() {
					public void execute() {
						c_twkRefresh();
					}
				};
			}
				break;
			case 50: {
				res[cont] = new Command() {
					public void execute() {
						c_twk3D();
					}
				};
			}
				break;
			case 51: {
				res[cont] = new Command() {
					public void execute() {
						openPerfiles();
					}
				};
			}
				break;
			case 52: {
				res[cont] = new Command() {
					public void execute() {
						c_nightMode();
					}
				};
			}
				break;
			case 53: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_mapas();
					}
				};
			}
				break;
			case 54: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_tracks();
					}
				};
			}
				break;
			case 55: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_wpts();
					}
				};
			}
				break;
			case 56: {
                res[cont]=new Command() {
                                @Override
                                public void execute() {
                                   openPreferences(-1);
                                }
                            };

			}
            break;
			case 57:{
			res[cont] = new Command() {
				public void execute() {
                    // The Status is built when the item is clicked, so the nested popup reflects
                    // the state at that moment.
                    QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status());
                    Command[] com1 = commander(tk.command);
                    showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
				}
			};
            }
			break;
			case 58 :
				res[cont] = new Command() {
					public void execute() {
						QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
						Command[] com1 = commander(tk.command);
						showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
					}
				};
				break;
			default:
				break;
			}
			// cont advances for every entry, so res stays aligned with com1.
			cont++;
		}
		return res;
	}

    /**Show the Settings menu for profiles*/
    protected void openPerfiles(){
        // Returns through request 0, the same path as the preference screen, so a profile change
        // reloads all settings.
        Intent i=new Intent(this,ActivityProfiles.class);
        startActivityForResult(i, 0);
    }

	// --------------------------------------------------------------------------------------
	private void placeUpButtons() {
		// infla los botones
		getLayoutInflater().inflate(R.layout.botones_n, lnrLoUp);

		// Binds the six buttons of the new-style top bar; each opens a popup of the matching
		// QuickActionBuilder.Tipo anchored on itself.
		final View buttonTrack= findViewById(R.id.track_n);
		final View buttonRoute= findViewById(R.id.ruta_n);
		final View buttonWpt= findViewById(R.id.wpt_n);
		final View buttonMap= findViewById(R.id.map_n);
		final View buttonOrux= findViewById(R.id.orux_n);
		buttonMenu= findViewById(R.id.menu_n);

		// No popup opens before a map is loaded, since Status reads mapaActual.online and
		// mapaActual.lockDownloads.
		View.OnClickListener bocl = new View.OnClickListener() {
			
			public void onClick(View v) {

				// sin mapa cargado no se muestran las botoneras
				if (mapaActual == null)
					return;
				
				QuickActionBuilder.ToolKit tk;
				Command[] com1;
				// Stamps the touch time so MSG_HIDE_BAR keeps the panels up while the popup is in
				// use.
				lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();

				switch (v.getId()) {

				case R.id.track_n: {
					
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.TRACK, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonTrack, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.wpt_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.WPT, new Status());
					com1 = commander(tk.command);					
					showQuickAction(buttonWpt, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.ruta_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.RUTA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonRoute, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.map_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MAPA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonMap, tk.textos, tk.iconos, com1);
				}
					break;
				case R.id.menu_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MENU,
							new Status());
						com1 = commander(tk.command);
					showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
				}
					break;
				case R.id.orux_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.ORUX, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonOrux, tk.textos, tk.iconos, com1);
				}
					break;				
				default:
					break;
				}

			}
		};

		buttonOrux.setOnClickListener(bocl);
		buttonMap.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonTrack.setOnClickListener(bocl);
		buttonMenu.setOnClickListener(bocl);
	}

	// --------------------------------------------------------------------------------------
	// menus--------------------------------------------------------------------------------------
	private void c_twkLock(){mapaActual.lockDownloads=!mapaActual.lockDownloads;}
	/**
	 * Toggles night mode through the window brightness.
	 */
	private void c_nightMode(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if(modoNoche){modoNoche=false; lp.screenBrightness = -1f;
		}else{modoNoche=true; lp.screenBrightness=aplicacion.brilloPantalla;}
		getWindow().setAttributes(lp);
	}

	private void c_twkRefresh() {mosaicViewMapa.refresh();}
	/**
	 * Toggles MosaicView's perspective between 0 and 30.
	 */
	private void c_twk3D() {
		if(mosaicViewMapa.getPerspectiva()>0.0f)
			mosaicViewMapa.setPerspectiva(0.0f);
		else			
			mosaicViewMapa.setPerspectiva(30.0f);
		}

	// diálogo de selección de datum
	private void c_mapDatum() { showDialog(ConstantesActividades.DIALOG_DATUM); }

	/**
	 * Shows the area enclosed by the logged track and, when a route with segments is loaded, by
	 * the route, both computed with the logged track's translator. Values above 1,000,000 m² are
	 * shown in km², e.g. 2,500,000 m² shows as 2.5.
	 */
	private void c_areaCalculator() {
		StringBuilder msg=new StringBuilder();
		double area;
		if(trackActual != null && trackActual.track.trkActual!=null)
		{
			area=Utilities.calculaArea(trackActual.track, trackActual.getTraductor());
	    	msg.append(this.getString(R.string.calcula_area_track)).append("\n");
	    	if(area>1E6) msg.append(StringUtilities.df2.format(area/1E6)).append(" ").append(this.getString(R.string.km2)).append("\n\n");
	    	else msg.append(StringUtilities.df2.format(area)).append(" ").append(this.getString(R.string.m2)).append("\n\n");
		}
		Track trackRuta = rutaActual.getTrack();
		if(trackRuta!=null && trackRuta.segmentos.size()>0)
    	{	
    		area=Utilities.calculaArea(rutaActual.getTrack(), trackActual.getTraductor());
	    	msg.append(this.getString(R.string.calcula_area_route)).append("\n");
	    	if(area>1E6) msg.append(StringUtilities.df2.format(area/1E6)).append(" ").append(this.getString(R.string.km2));
	    	else msg.append(StringUtilities.df2.format(area)).append(" ").append(this.getString(R.string.m2));
    	}
		
		 new AlertDialog.Builder(this)
		.setTitle(R.string.calcula_area)
		.setMessage(msg.toString())
		.create()
		.show();
	}
	private void c_calibrator() { mapCalibrator(); }

	/**
	 * Goes back to the main menu, refused while logging. It first saves the map and position,
	 * empties the tile cache and stops tracking.
	 */
	private void c_oruxMain() {
		if (logging == false) {
			if(mapaActual!=null)
			{
				mosaicViewMapa.reciclaBitmaps();
				PrefManager.saveLastMapa(mapaActual,
						coordCentroMapa, indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
				mapaActual.getDownloader().setCacheSize(0);
			}
			
			// Desactiva el tracking antes de volver al menú principal
			if (tracking)
				desactivaTracking();
			
			try {
				System.gc();
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}			

			Intent i = new Intent(getApplicationContext(),ActivityMenuPpal.class);
			// Le dice al menú principal desde qué actividad se llama
			i.putExtra("ActivityMap", 0);
			i.putExtra("nomemates", 1);
			startActivity(i);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), R.string.disable_logging,
					Toast.LENGTH_LONG).show();
		}
	}
	private void c_oruxHelp() {
		Intent i = new Intent(this, ActivityHelp.class);
		i.putExtra("url", ActivityHelp.HELP);
		startActivity(i);
	}

	// diálogo del tutorial
	private void c_oruxTuto() { showDialog(65669); }

	// diálogo "acerca de"
	private void c_oruxAbout() { showDialog(7); }

	/**
	 * Caches near the map centre. The result returns as request 666 and is handled with the
	 * waypoint manager results.
	 */
	private void c_wptGeos() {
		Intent i = new Intent(this, ActivityCaches.class);
		i.putExtra("lat", coordCentroMapa.getLatitude());
		i.putExtra("lon", coordCentroMapa.getLongitude());
		startActivityForResult(i, 666);
	}

	/**
	 * Follows the logged track backwards. It clears any route, then loads the saved track as the
	 * route with backtrack set, which reverses it, starts following and starts logging. It needs a
	 * track already stored, i.e. an id above -1.
	 */
	private void c_trackback(){
		if(trackActual.track.id>-1){
			gestionaRouting(0);
			cargaRuta(trackActual.track.id,null,null,true);			
		}
		else
			safeToast(R.string.error_backtrack, Toast.LENGTH_LONG);
	}
	/**
	 * Toggles live tracking; turning it on first asks for options in the live-tracking dialog.
	 */
	private void c_liveTracking() {
		if (liveTracking == false)
			// diálogo de live tracking
			showDialog(ConstantesActividades.DIALOG_MAPMYTRACKS);
		else {
			trackActual.stopLiveTracking(true);
			liveTracking = false;
			Toast.makeText(getApplicationContext(), R.string.stop_livetracking,
					Toast.LENGTH_LONG).show();
		}
		resetStatusBar();
	}

	//////// handlers MENUs y Navegacion
	private void c_mapCreate() {
		mapConstructor();
	}

	/**
	 * Dialog 16 is the "go to" menu.
	 */
	private void c_mapGoto() {
		showDialog(16);
	}

	/**
	 * Offers the other offline maps that cover the map centre.
	 */
	private void c_mapHere() {
		mapasCurrentPos(coordCentroMapa);
	}

	private void c_mapNew() {
		nuevoMapa();
	}

	private void c_wptSearch() {
		onSearchRequested();
	}

	private void c_wptList() {
		muestraWpts(0);
	}

	private void c_wptListRuta() {
		muestraWpts(1);
	}

	private void c_wptCreate() {
		creaWptThere(coordCentroMapa);
	}

	/**
	 * Creates a waypoint at the map centre and then asks for a photo for it; altitude comes from
	 * the last fix only when the centre sits exactly on it. From API level 5, a media entry is
	 * created for the camera, falling back to internal storage and then to an image picker; older
	 * versions go straight to the picker. Every path returns as request 99999.
	 */
	private void c_wptPhoto() {
		double alt=0;
		if(coordActualesGPS!=null && coordActualesGPS.getLatitude()==coordCentroMapa.getLatitude() && coordCentroMapa.getLongitude()==coordActualesGPS.getLongitude()) {
			alt=coordActualesGPS.getAltitude();
		}
		PuntoInteresMapa poi = new PuntoInteresMapa(trackActual.track,0,0,coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude(),(float)alt,new Date(),3,"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),"");
		// The waypoint is stored and added to the track before any camera or picker is launched,
		// so it stays even if no image comes back (anyadeWpt writes it with the track's id).
		trackActual.anyadeWpt(poi,false);
		
		if(aplicacion.versionAndroid>=5) {
			String fileName =poi.nombre+".jpg";
			ContentValues values = new ContentValues();
			values.put(android.provider.MediaStore.Images.Media.TITLE, fileName);
			values.put(android.provider.MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
			try {
				photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch(Exception e) {
				try {
					photoUri = this.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
				} catch(Exception e1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 99999);
					return;
				}
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		    try {
		    	startActivityForResult(intent, 99999);
		    } catch(Exception e) {
		    	Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
				intent1.setType("image/*");
				startActivityForResult(intent1, 99999);
		    }
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 99999);
		}
	}

	/**
	 * Toggles measuring. On, GPS following stops and the anchor is set at the centre. Off,
	 * following resumes at once (ultimoMovimiento 0) when tracking without hand scroll.
	 */
	private void c_twkMeasure() {
		modoMedicion=!modoMedicion;
		if(modoMedicion) {
			desactivaScrolling(true);
			activaLineaUltPunto();
			actualizaDashboard(0);
		} else {
			if(!hand_scroll && tracking) {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento=0;
				handler.post(runGPSScroll);
			}
			desactivaLineaUltPunto();
		}
		mosaicViewMapa.invalidate();
	}

	/**
	 * Dialog with the GPS modes; the choice goes to modoGps and the logger.
	 */
	private void c_twkGps() {
		showDialog(ConstantesActividades.DIALOG_GPSMODE);		
	}

	/**
	 * Toggles manual scrolling. While tracking, it stops GPS following or lets it resume at once.
	 */
	private void c_twkScroll() {
		hand_scroll=!hand_scroll;
		if(tracking) {
			if(hand_scroll) {
				desactivaScrolling(true);
			} else {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento=0;
				handler.post(runGPSScroll);
			}
			desactivaLineaUltPunto();
		}
		mosaicViewMapa.invalidate();
		resetStatusBar();
	}

	/**
	 * With none configured a message is shown (1 is Toast.LENGTH_LONG), one opens directly, and
	 * several are offered in a list.
	 */
	private void c_toolLayar() {
		String[] layars = PrefManager.getLayars();
		if(layars.length==0) {
			safeToast(R.string.no_layars,1);
		} else if(layars.length==1) {
			openLayar(layars[0]);
		} else {
			showDialog(ConstantesActividades.DIALOG_LAYAR);
		}
	}

	/**
	 * Opens an external GPS status screen or, while navigating to a target, an external radar view
	 * pointed at that target with its name. If no app handles the intent, the user is told and a
	 * store search is opened.
	 */
	private void c_toolStatus() {
		Intent i=null;
		if(wptNavigation || geocaching) {
			PuntoInteresMapa poi = rutaActual.getCache();
			if(poi==null) {
				i = new Intent("com.eclipsim.gpsstatus.VIEW");	
			} else {
				i= new Intent("com.google.android.radar.SHOW_RADAR");
				i.putExtra("latitude", (float)poi.lat);
				i.putExtra("longitude", (float)poi.lon);
				if(poi.nombre!=null) {
					i.putExtra("name", poi.nombre);		
				} else {
					i.putExtra("name", "Wpt");
				}
			}
		} else {
			i = new Intent("com.eclipsim.gpsstatus.VIEW");
		}
		try {
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.install_gpsstatus, Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pname:com.eclipsim.gpsstatus2")));
			} catch (Exception ex) { }
		} catch (Exception e) { }
	}

	/**
	 * Request 98 comes back after the trip computer may have started or stopped logging;
	 * onActivityResult then syncs the flags with the logger.
	 */
	private void c_toolRadar() {
		Intent i = new Intent(aplicacion, ActivityTripComputer2.class);
		i.putExtra("fromMap", true);
		startActivityForResult(i,98);
	}

	/**
	 * Waypoint manager near the map centre; does nothing in route-drawing mode. The result returns
	 * as request 666.
	 */
	private void c_wptMng() {
		if(!routeMode) {
			Intent i=new Intent(this,ActivityWaypoints.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("track", trackActual.track.id);	
			startActivityForResult(i,666);	
		}
	}

	/**
	 * Track manager; it returns as request 363 with a track, route or waypoints to load.
	 */
	private void c_trackMng() {
		if(!routeMode) {
			Intent i=new Intent(this,ActivityTracks.class);
			i.putExtra("track", trackActual.track.id);	
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i,363);
		}
	}

	private void c_trackCreate() {
		if(!routeMode) {
			routeMode();
		}
	}

	private void c_trackStats() {
		Intent i = new Intent(aplicacion,ActivityStats.class);
		i.putExtra("mainTrack", true);
		startActivity(i);
	}

	/**
	 * Refused while logging; otherwise dialog 11 asks before clearing the track.
	 */
	private void c_deleteTrack() {
		if(logging) {
			safeToast(R.string.error_clean,1);
		} else {
			// eliminar track interno a la aplicación
			showDialog(11);
		}
	}

	/**
	 * Toggles logging; nothing happens in route-drawing mode. Starting with a track that already
	 * has data asks in dialog 1 whether to continue, add a segment or start a new track. Stopping
	 * ends live tracking and saves the track, or drops its database row if it never started, and
	 * closes the heart-rate log.
	 */
	private void c_start_stopLogging() {
		if(!routeMode) {
			if(logging==false) {	// inicio
				if(aplicacion.precision) {
					dibujaPrecision(true);
				}
				if(trackActual.isTrackStarted()) {
					showDialog(1);
				} else {
					activaLogging(0);
				}
			} else {	// fin
				if(liveTracking) {
					trackActual.stopLiveTracking(true);
					liveTracking=false;
					Toast.makeText(getApplicationContext(), R.string.stop_livetracking, Toast.LENGTH_LONG).show();
				}
				desactivaLogging(!trackingAlInicioLogging);  // si tracking, queremos seguir siendo tracking
				if(aplicacion.precision && !tracking) {
					dibujaPrecision(false);
				}
				// Guardar el track en BD
				if(trackActual.isTrackStarted()) {
					trackActual.track.updateTrackLogCompletoDB(handler);
				} else {
					if(trackActual.track.id!=-1) {
						trackActual.track.removeTrackLogDB(null,false);
						trackActual.track.id=-1;
					}
				}
				if(this.pulsometroActivo) {
					pulsometroActivo=false;
					heartLogger.disconnect();
					heartLogger.getHeartBeatLog().updateDB();
					heartLogger.resetHeartBeatLog();
					placeDashboard();
				}
				resetStatusBar();
			}
		}
	}

	private void c_start_tracking_heart() {
		// 17 characters is the colon form of a Bluetooth address, e.g. 00:11:22:33:44:55.
		if(aplicacion.heartRateMac.length()==17) {
		    switch(BluetoothService.isBTEnabled()) {
		    case 0:	 // todo correcto, marchando!
		    	this.activaHeartRate();
		    	Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
				break;
		    case 2: // bluetooth desactivado!
		    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, 77611677);
				Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
				break;
		    case 1:	 // no hay adapter bt!
		    	Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
		    	break;
			default:
			}
		    // Logging is toggled whatever the Bluetooth case; the monitor joins later through
		    // MSG_HB_CONNECTED.
		    this.c_start_stopLogging();
		} else {
			Toast.makeText(getApplicationContext(), R.string.hr_not_cong, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Toggles GPS tracking; it cannot be switched off while logging.
	 */
	private void c_start_gps() {
		if(tracking) {	// apagando
			if(!logging) {
				Toast.makeText(getApplicationContext(), R.string.gps_destracking, Toast.LENGTH_SHORT).show();
				desactivaTracking();
				if(aplicacion.precision) {
					dibujaPrecision(false);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.error_gps_is_logging, Toast.LENGTH_SHORT).show();
			}
		} else { // encendiendo
			// DIALOG_NOGPS is shown when tracking can't be turned on.
			if(activaTracking(false)) {
				if(aplicacion.precision) {
					dibujaPrecision(true);
				}
				Toast.makeText(getApplicationContext(), R.string.gps_tracking, Toast.LENGTH_SHORT).show();
			} else {
				showDialog(ConstantesActividades.DIALOG_NOGPS);		
			}
		}
	}

	/**
	 * Connecting is asynchronous: tracking starts only when handler gets MSG_EXTERNAL_CONNECTED.
	 * With Bluetooth off, the enable request returns as 7766677 and connects from there.
	 */
	private void c_start_gps_ext() {
		if(aplicacion.externalGpsMac.length()==17) {
		    switch(BluetoothService.isBTEnabled()) {
		    case 0:	 // todo correcto, marchando!
		    	GpsManager.getGpsManager().connect(aplicacion.externalGpsMac,this.handler);
		    	Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
				break;
		    case 2: // bluetooth desactivado!
		    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, 7766677);
				Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
				break;
		    case 1:	 // no hay adapter bt!
		    	Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
		    	break;
			default:
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.bt_not_sel, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Thin wrappers over gestionaRouting modes: 3 waypoint navigation, 2 follow, 0 hide, 33
	 * geocaching, 1 reverse, 4 and 5 alarms, 6 and 7 next and previous target.
	 */
	private void c_rutaWptNav() {
		gestionaRouting(3);		
	}

	private void c_rutaStats() {
		Intent i = new Intent(aplicacion,ActivityStats.class);
		i.putExtra("mainRoute", true);
		startActivity(i);
	}

	/**
	 * The route manager is the same screen as the track manager.
	 */
	private void c_rutaMng() {
		c_trackMng();
	}

	private void c_rutaFollow() {
		gestionaRouting(2);
	}

	private void c_rutaDelete() {
		gestionaRouting(0);
	}

	private void c_rutaCache() {
		gestionaRouting(33);
	}

	/**
	 * Asks an external file picker for a route under directorioRutas, returning as request 45678.
	 * When starting the picker fails, seleccionaRuta lists that directory instead.
	 */
	private void c_rutaLoad() {
		Intent i = new Intent("org.openintents.action.PICK_FILE");
    	i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
    	try {
    		startActivityForResult(i,45678);
    	} catch(Exception e) {
    		seleccionaRuta();
    	}
	}

	private void c_rutainv() {
		gestionaRouting(1);		
	}

	private void c_rutaAlarm() {
		gestionaRouting(4);		
	}

	private void c_wptAlarm() {
		gestionaRouting(5);		
	}

	private void c_wptSiguiente() {
		gestionaRouting(6);		
	}
	private void c_wptPrevio() {
		gestionaRouting(7);		
	}

	/**
	 * Open the preference screen at section 0, 2 or 1; openPreferences(-1) opens it with no
	 * section.
	 */
	private void c_pref_mapas() {
		openPreferences(0);
	}
	private void c_pref_tracks() {
		openPreferences(2);
	}
	private void c_pref_wpts() {
		openPreferences(1);
	}

	/**
	 * Rebuilds the four button panels. Each panel is inflated with its full button layout and
	 * filtered by Botonator, and listeners are then attached by id to whichever buttons remain.
	 * The top panel uses the new-style bar unless oldFlavour is set.
	 */
	private void placeButtons() {

		lnrLoUp.removeAllViews();
		lnrLoDown.removeAllViews();
		lnrLoRight.removeAllViews();
		lnrLoLeft.removeAllViews();

		if(aplicacion.oldFlavour){
			if (aplicacion.largos)
				getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoUp);
			else
				getLayoutInflater().inflate(R.layout.botones_empty, lnrLoUp);
		}
		else {
			placeUpButtons();
		}

		if (aplicacion.largos) {
			getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoLeft);
		} else {
			getLayoutInflater().inflate(R.layout.botones_empty, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoLeft);
		}

		// colocar botones
		Botonator b = new Botonator();

		// botones up
		if(aplicacion.oldFlavour) {
			// purge filters the inflated buttons for panel 0 top, 1 bottom, 2 left or 3 right; a
			// count of 0 clears the panel entirely.
			int cont = b.purge((ViewGroup) lnrLoUp.findViewById(R.id.buttons_gps), 0, aplicacion.largos);
			if (cont == 0)
				lnrLoUp.removeAllViews();
		}

		// botones down
		int cont = b.purge((ViewGroup) lnrLoDown.findViewById(R.id.buttons_gps), 1, aplicacion.largos);
		if (cont == 0)
			lnrLoDown.removeAllViews();

		// botones vertical left
		if (b.purge((ViewGroup) lnrLoLeft.findViewById(R.id.buttons_gps), 2, aplicacion.largos) == 0)
			lnrLoLeft.removeAllViews();

		// botones vertical right
		if (b.purge((ViewGroup) lnrLoRight.findViewById(R.id.buttons_gps), 3, aplicacion.largos) == 0)
			lnrLoRight.removeAllViews();

		//menu button listener
		final View buttonGpsEnabled = findViewById(R.id.enable_gps_button);
		final View buttonTrack = findViewById(R.id.enable_tracklog_button);

		// Short-press actions; each one stamps lastTimeTouchView so auto-hide waits.
		final View.OnClickListener bocl = new View.OnClickListener() {
			public void onClick(View v) {
				lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();
				switch (v.getId()) {
				case R.id.enable_gps_button:
					c_start_gps();
					break;
				case R.id.save_button:
					c_twkGps();
					break;
				case R.id.enable_tracklog_button:
					c_start_stopLogging();
					break;
				case R.id.zoom_mas_button:
					hacerZoomUp(0, aplicacion.zoom_keys);
					break;
				case R.id.zoom_eq_button:
					resetZoom();
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(0, aplicacion.zoom_keys);
					break;
				case R.id.waypoint_button:
					c_wptCreate();
					break;
				case R.id.button_clean:
					c_deleteTrack();
					break;
				case R.id.waypoint_view_button:
					muestraWpts();
					break;
				case R.id.button_doroute:
					// With neither route nor cache shown, a route is loaded. A route shown outside
					// geocaching opens DIALOG_ROUTES, and any other state opens DIALOG_CACHES.
					if (!muestraRuta && !muestraCache)
						c_rutaLoad();					
					else if (muestraRuta && !geocaching)
						showDialog(ConstantesActividades.DIALOG_ROUTES);
					else
						showDialog(ConstantesActividades.DIALOG_CACHES);
					break;
				case R.id.button_goto:
					c_mapGoto();
					break;
				case R.id.button_chart:
					// With no route track loaded, statistics of the main track open directly.
					// Otherwise DIALOG_STATS is shown.
					if (rutaActual.getTrack() == null) {
						Intent enableIntent = new Intent(aplicacion, ActivityStats.class);
						enableIntent.putExtra("mainTrack", true);
						startActivity(enableIntent);
					} else
						showDialog(ConstantesActividades.DIALOG_STATS);
					break;
				case R.id.button_herra:
					openPreferences(-1);
					break;
				case R.id.button_mapas:
					c_mapNew();
					break;
				case R.id.button_mapas_curr:
					c_mapHere();
					break;
				case R.id.button_mapcreator:
					c_mapCreate();
					break;
				case R.id.button_measurement:
					c_twkMeasure();
					break;
				case R.id.button_scroll:
					c_twkScroll();
					break;
				case R.id.button_track_creator:
					c_trackCreate();
					break;
				case R.id.button_search:
					c_wptSearch();	
					break;
				case R.id.button_gpsstatus:
					c_toolStatus();
					break;
				case R.id.button_radar:
					c_toolRadar();
					break;
				case R.id.layar:
					c_toolLayar();
					break;
				}
			}
		};
		// Long-press actions: a five-layer zoom, the external GPS, logging with the heart monitor,
		// a photo waypoint, and a jump to the last fix. Other ids return false, leaving the long
		// press unconsumed.
		final View.OnLongClickListener bodcl = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean retval = true;
				lastTimeTouchView = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.zoom_mas_button:
					hacerZoomUp(5); // cinco niveles
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(5);
					break;
				case R.id.enable_gps_button:
					// With tracking on, a long press repeats the click, which switches tracking
					// off.
					if (tracking)
						buttonGpsEnabled.performClick();
					else 
						c_start_gps_ext();
					break;
				case R.id.enable_tracklog_button:
					if (!logging)
						c_start_tracking_heart();
					else
						buttonTrack.performClick();
					break;
				case R.id.waypoint_button:
					c_wptPhoto();
					break;
				case R.id.button_goto:
					if (coordActualesGPS != null) {
						irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
					}
					break;
				default:
					retval = false;
				}
				return retval;
			}
		};

		// Listeners are attached only to buttons still present after purging.
		View boton = findViewById(R.id.zoom_mas_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.zoom_menos_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.layar);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_mapcreator);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_mapas_curr);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_measurement);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_search);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_scroll);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_track_creator);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_doroute);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_goto);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.button_radar);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.button_gpsstatus);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.button_clean);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		if (buttonGpsEnabled != null) {
			// The GPS and log buttons' long presses use Bluetooth and are only set from API level
			// 5.
			if (aplicacion.versionAndroid >= 5)
				buttonGpsEnabled.setOnLongClickListener(bodcl);
			buttonGpsEnabled.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.waypoint_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		if (buttonTrack != null) {
			buttonTrack.setOnClickListener(bocl);
			if (aplicacion.versionAndroid >= 5)
				buttonTrack.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.button_chart);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.zoom_eq_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		// placement for botonVerWpts
		boton = findViewById(R.id.waypoint_view_button);
		if (boton != null)
			boton.setOnClickListener(bocl);
		// placement for save_button
		boton = findViewById(R.id.save_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		// placement for button_mapas
		boton = findViewById(R.id.button_mapas);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		// placement for button_herra
		boton = findViewById(R.id.button_herra);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
	}

	/**
	 * Opens the entry as a link made of a fixed scheme and the name; if nothing handles it, an
	 * error toast is shown.
	 */
	private void openLayar(String layar) {
		try {
			Intent i = new Intent();
			i.setData(Uri.parse("layar://" + layar));
			startActivity(i);
		} catch (Exception e) {
			safeToast(R.string.error_layars, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Map selector for the current kind, online or offline; the pick returns as request 8778778
	 * with result 99.
	 */
	private void nuevoMapa() {
		Intent i = new Intent(ActivityMap.this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);
		startActivityForResult(i, 8778778);
	}

	/**
	 * Reads display and MosaicView sizes and works out the rotation. It then re-lays the cursor,
	 * compass rose and dashboard, and recentres on the same coordinates so the view keeps its
	 * place after a resize. Before API level 8, a view wider than tall counts as 90 degrees.
	 */
	@SuppressWarnings("deprecation")
	private void setDisplaySize() {
		Display d = getWindowManager().getDefaultDisplay();
		anchoPantallaR = d.getWidth();
		altoPantallaR = d.getHeight();
		anchoPantalla = mosaicViewMapa.getWidth();
		altoPantalla = mosaicViewMapa.getHeight();
		if (aplicacion.versionAndroid > 7) {
			anguloRotacionPantalla = VersionWrapper.displayRotation(d);
		} else {
			// versiones antiguas: la rotación se deduce de la proporción de la vista
			anguloRotacionPantalla = anchoPantalla > altoPantalla ? 90 : 0;
		}

		if (mySensorManager != null)
			mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);

		mueveCursor(aplicacion.mueveCursor);
		mueveVista(aplicacion.mueveCursor);
		placeDashboard();
		if (mapaActual != null && coordCentroMapa != null) {
			irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		}
	}

	/**
	 * Rescans the maps directory on a worker thread behind a progress dialog, after a map
	 * download. A scan failure shows a toast, and cancelling leaves with -5.
	 */
	private void restauraBaseDatosMapas() {
		hiloTrabajador = new Thread() {
			public void run() {
				try {
					aplicacion.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
				}
				dismissDialog();
			}
		};
		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	/**
	 * Reloads the map list from the database on a worker thread. Afterwards, on the UI thread and
	 * only if the activity is still alive and isInit is set, it starts a new session or restores
	 * bun. Cancelling leaves with -5.
	 */
	private void restauraBaseDatosMapas(final boolean isInit, final Bundle bun) {
		hiloTrabajador = new Thread() {
			public void run() {
				aplicacion.mapasOffManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							if (isInit) {
								if (bun == null)
									nuevaInstanciaActividad();
								else
									recuperarEstado(bun);
							}
						}
					}
				});
			}
		};
		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	/**
	 * Starts a session from the launching intent. A plain intent names an offline map file.
	 * VIEW_MAP_OFFLINE or a USB attach waits for a fix and picks the offline map there.
	 * VIEW_MAP_ONLINE opens a named or default online map, and ACTION_VIEW with data loads a GPX
	 * route over the default online map. Anything else, or a missing file name, goes back to the
	 * menu; afterwards GPS starts if a USB receiver is attached.
	 */
	private void nuevaInstanciaActividad() {
		Intent i = getIntent();
		String action = i.getAction();
		if (action == null) {
			String filename = i.getStringExtra("fichero_mapa");
			if (filename == null) {
				backMainScreen(-5);
				Log.w(TAG, "nuevaInstancia no encuentra mapa, action null");
			} else
				cargaMapaOffline(filename);
		} else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE") || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			// Returning from the trip computer with logging already running in the logger: the
			// activity adopts that log instead of starting a new one.
			if (i.getBooleanExtra("fromRadar", false)) {
				if ((!logging) && trackActual.isLogging()) {
					if (!tracking) {
						tracking = true;
					}
					trackActual.anyadeCallMe(callMeNewLocation);
					logging = true;
					startService();
					resetStatusBar();
					placeDashboard();
				}
			}

			// Takes over the USB GPS when this intent carries it, then tells the logger whether it
			// is present.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (!mUsbGestor.isAttached()) {
					mUsbGestor.onUsbAttached(aplicacion, i);
				}
				((TrackLogger2) trackActual).onUsbAttach(mUsbGestor.isAttached());
			}

			cargaMapaAqui();
			cargaExtrasIntent(i);

		} else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
			// A named map opens at the saved last centre and zoom; without a name, the default
			// online map opens at the extras' target.
			Location togo = cargaExtrasIntent(i);
			String name = i.getStringExtra("map_name");
			if (name == null)
				cargaDefaultMapaOnline(false, togo);
			else {
				coordCentroMapa.setLatitude(aplicacion.ultimoMapa_lat / 1E7);
				coordCentroMapa.setLongitude(aplicacion.ultimoMapa_lon / 1E7);
				cargaMapaOnline(name, aplicacion.ultimoMapa_zoom, false);
			}
		} else if (action.equals(Intent.ACTION_VIEW) && i.getData() != null) { // uri
			cargaDefaultMapaOnline(false, null);
			Uri gpx = i.getData();
			String pro = gpx.getScheme();

			// Only http URLs are downloaded, on a thread, and the open stream is handed to
			// cargaRuta on the UI thread. Other schemes are read as file paths.
			if (pro != null && pro.equals("http")) {
				final String url = gpx.toString();
				new Thread() {
					public void run() {
						try {
							final InputStream in = new BufferedInputStream(new URL(url).openStream(), 1024);
							handler.post(new Runnable() {
								public void run() {
									cargaRuta(-1, null, in, false);
								}
							});
						} catch (Throwable e) {
							Log.e("oruxmaps-->", "error descargando gpx");
							safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
						}
					}
				}.start();
			} else {
				File f = new File(gpx.getPath());
				if (f.exists())
					cargaRuta(-1, f.getAbsolutePath(), null, false);
			}
		} else {
			backMainScreen(-5);
			Log.w(TAG, "nuevaInstancia no encuentra mapa, action not null");
		}

		// MIRAR SI HAY QUE ARRANCAR EL GPS
		if (!tracking && mUsbGestor.isAttached())
			c_start_gps();
	}

	/**
	 * Loads the last used online map at its last zoom, centred on togo, else on valid
	 * latitude/longitude extras, else on the saved last position. That position is stored as
	 * degrees times 10^7, e.g. 404167000 is 40.4167.
	 */
	private void cargaDefaultMapaOnline(boolean gps, Location togo) {
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;
		if (togo == null) {
			double lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
			double lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
			// A missing extra returns the default Double.MAX_VALUE, which fails this range check.
			if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
			} else {
				coordCentroMapa.setLatitude(aplicacion.ultimoMapa_lat / 1E7);
				coordCentroMapa.setLongitude(aplicacion.ultimoMapa_lon / 1E7);

			}
		} else {
			coordCentroMapa.setLatitude(togo.getLatitude());
			coordCentroMapa.setLongitude(togo.getLongitude());
		}
		cargaMapaOnline(mapNum, mapZoom, gps);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * The search result returns as request 4554, with either a waypoint id or a lat/lon.
	 */
	private void abrirSearchActivity(String query, double lat, double lon) {
		Intent i1=new Intent(ActivityMap.this,ActivitySearch.class);
		i1.putExtra("lat", lat);
		i1.putExtra("lon", lon);
		i1.putExtra("cadena", query);
		startActivityForResult(i1, 4554);
	}

	/**
	 * Handles intents delivered to the running map. A search opens the search screen at the centre
	 * (API level above 3), and ACTION_VIEW loads a route. A USB attach starts GPS or resumes a
	 * logger left idle, and anything else goes through cargaExtrasIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		String queryAction = intent.getAction();
		if (aplicacion.versionAndroid > 3 && Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra("query");
			abrirSearchActivity(queryString, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		} else {
			if (Intent.ACTION_VIEW.equals(queryAction) && intent.getData()!=null){
				Uri gpx = intent.getData();
				String pro = gpx.getScheme();
				// Only "http" is downloaded. Every other scheme is treated as a local path, and
				// a download failure is logged and shown to the user.
				if (pro!=null && pro.equals("http")){
					final String urlS = gpx.toString();
					new Thread() {
						public void run() {
							try {
								URL url = new URL(urlS);
								final InputStream in = new BufferedInputStream(url.openStream(),1024);
								handler.post(new Runnable() {
									public void run() {
										cargaRuta(-1, null, in, false);
									}
								});
							} catch (Throwable e) {
								Log.e("oruxmaps-->","error descargando gpx");
								safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
							}
						}
					}.start();
					
				} else {
					File f = new File(gpx.getPath());
					if (f.exists()){
						cargaRuta(-1, f.getAbsolutePath(), null, false);
					}
				}
			} else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(queryAction)){
				if (!mUsbGestor.isAttached())
					mUsbGestor.onUsbAttached(   aplicacion,   intent);
				if (!tracking)
					c_start_gps();
				else if (logging && !trackActual.isLogging()) // relaunched in a new process: logging goes on
					trackActual.empiezaTracking(gpsExterno, 1, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
				((TrackLogger2)trackActual).onUsbAttach(mUsbGestor.isAttached());

			}else {
				cargaExtrasIntent(intent);
			}
		}
	}

	/**
	 * Applies the extras of a launch intent and returns a location to centre on, or null. The
	 * first matching flag wins: continue a track, load a route, or load waypoints as points, as a
	 * route, or with 575 as a route to follow. Without any of these, a route is built from the
	 * target arrays.
	 */
	private Location cargaExtrasIntent(Intent i) {

		Location res=null;
		if (i.getBooleanExtra("continuaTrack", false)) {
			cargaTrack(i.getLongExtra("trackId", -1));
		} else if (i.getBooleanExtra("cargaRuta", false)) {
			cargaRuta(i.getLongExtra("trackId", -1), null, null, false);
		} else if (i.getBooleanExtra("cargaPuntos", false)) {
			long[] wpts=i.getLongArrayExtra("wpts");
			if (i.getBooleanExtra("verenmapa", false))	
				res=loadPois(wpts,0);
			else if (i.getBooleanExtra("cargarcomoruta", false))
				res=startRutaFromPois(wpts,0);
			else 
				res=startRutaFromPois(wpts,575);
		} else {
			double[] targetLat=i.getDoubleArrayExtra("targetLat");
			double[] targetLon=i.getDoubleArrayExtra("targetLon");
			String[] targetName=i.getStringArrayExtra("targetName");

			double[] targetLatP=i.getDoubleArrayExtra("targetLatPoints");
			double[] targetLonP=i.getDoubleArrayExtra("targetLonPoints");

			// targetLat/targetLon become waypoints, and also track points when no targetLatPoints
			// are given; targetLatPoints/targetLonPoints give the path. Entries outside ±90/±180
			// are skipped, and the shorter array of each pair bounds its loop.
			if ((targetLat!=null && targetLon!=null && targetLat.length>0)
					||(targetLatP!=null && targetLatP.length>0)
					) {
				// si se lanza desde una intent target, rellena un track y carga como ruta
				Track tr=new Track();
				tr.init();
				Date d=new Date();
				int j;
				if (targetLat!=null)
					for (j=0;j<targetLat.length && j<targetLon.length;j++) {
						String name;
						if (targetName!=null && targetName.length>j && targetName[j]!=null)
							name=targetName[j];
						else 
							name="";
						if (!(Math.abs(targetLat[j])<=90 && Math.abs(targetLon[j])<=180)) continue;
						PuntoInteresMapa poi = new PuntoInteresMapa(tr,0,0,
								targetLon[j], targetLat[j], 0, d,1,name, "");
						tr.wayPoints.add(poi);

						if (targetLatP==null)
							tr.trkActual.trackPoints.add(new PuntoTrack(targetLon[j], targetLat[j], 0, d.getTime()));
					}	
				if (targetLatP!=null)
					for (j=0;j<targetLatP.length && j<targetLonP.length;j++){
						if (!(Math.abs(targetLatP[j])<=90 && Math.abs(targetLonP[j])<=180)) continue;
						tr.trkActual.trackPoints.add(new PuntoTrack(targetLonP[j], targetLatP[j], 0, d.getTime()));

					}
				// The returned location is the current centre, moved to the first path point when
				// path points exist.
				res=new Location(coordCentroMapa);
				if (targetLatP!=null && targetLatP.length>0) {
					res.setLatitude(targetLatP[0]);
					res.setLongitude(targetLonP[0]);
				}
				//carga como ruta
				gestionaRouting(0);
				// Mode 0 first replaces any route with an empty track; then this one is loaded and
				// waypoint navigation (mode 3) starts.
				rutaActual.setTrack(tr);
				rutaCargada();
				gestionaRouting(3);
			}

		}
		return res;

	}

	/**
	 * Restores a session from a bundle written by onSaveInstanceState, behind a progress dialog.
	 * Flags, centre, zoom, layer and map come first, then route and track. While logging, the
	 * route is read on this thread, the track is reloaded if the logger lost it, and GpsService is
	 * rebound 5 s later. Otherwise route and track load on a worker thread and tracking restarts.
	 * A bundle without status leaves with -8, an unknown map with -5.
	 */
	private void recuperarEstado(final Bundle savedInstanceState) {

		//sale si no tiene nada guardado
		DialogInterface.OnCancelListener ocl=new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.recuperandose), 
				null, ocl);


		// Order as written by onSaveInstanceState: tracking, logging, muestraRuta,
		// trackingAlInicioLogging, pulsometroActivo.
		boolean[] arr = savedInstanceState.getBooleanArray("status");
		if (arr==null) {
			Log.e("oruxmaps-->","recuperado vacio!!");
			dismissDialog();
			backMainScreen(-8);
		} else {
			tracking=arr[0];
			logging=arr[1];
			trackingAlInicioLogging=arr[3];
			pulsometroActivo=arr[4];
			if (pulsometroActivo)
				heartLogger=HeartLogger.getHeartLogger();
			// x holds longitude and y latitude.
			double lon=savedInstanceState.getDouble("x");
			double lat=savedInstanceState.getDouble("y");
			zoomActual =savedInstanceState.getInt("zoom");
			indiceCapaMapaActual=savedInstanceState.getInt("indiceCapaMapaActual");
			aplicacion.autoLoadMap=savedInstanceState.getBoolean("autoLoadMap");
			aplicacion.autoLoadMapAlways=savedInstanceState.getBoolean("autoLoadMapAlways");
			this.modoGps=savedInstanceState.getInt("gpsStatus");

			MapaRaiz mr;
			String mapName = savedInstanceState.getString("mapa");
			// Online maps are looked up by source name and offline ones by map name;
			// onSaveInstanceState stores mapName under both keys.
			if (savedInstanceState.getBoolean("online"))
				mr = aplicacion.mapasOnManager.getMapa(savedInstanceState.getString("onlineSource"), aplicacion.sdcard+"/tinytab/mapfiles/");
			else 
				mr = aplicacion.mapasOffManager.mapaAqui(mapName);
			
			//sale si el mapa no está
			if (mr==null) {
				Log.e("oruxmaps-->","recuperado mapa vacio!!");
				dismissDialog();
				backMainScreen(-5);
				Log.w(TAG, "recuperaEstado no encuentra mapa");
			} else {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
				cargaMapa(mr, indiceCapaMapaActual, true, coordCentroMapa, null);

				if( this.modoGps != 0 ){
					trackActual.setStatusGps(modoGps);
				}
				// Logging continues, so the notification onPause raised (id 1) is cancelled.
				if (logging) {
					NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(1); 
					restoreRoute(savedInstanceState);
					// A new process: the logger no longer runs the saved track, so the track is
					// reloaded and logging goes on into it.
					if (!trackActual.isLogging()) {
						Track tr = Track.cargaTrack(savedInstanceState.getLong("track"), true);
						if (tr != null) trackActual.setTrack(tr);
						this.gpsExterno=savedInstanceState.getBoolean("externalgps");
						trackActual.empiezaTracking(gpsExterno, 1, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
					}

					//hay que hacerlo un poco despues
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!destroyed) 
								restoreFromService();
						}
					}, 5000);
				} else {
					// Not logging: route and saved track load off the UI thread and are set
					// through posts, while tracking restarts here with the saved GPS source.
					Thread tTemp = new Thread() {
						@Override
						public void run() {
							Track tr;
							restoreRoute(savedInstanceState);
							long tA = savedInstanceState.getLong("track");

							if (tA>-1) {
								tr = Track.cargaTrack(tA,true);
								if (tr!=null && !destroyed) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackActual.setTrack(tr);

										}
									});
								}
							}
							dismissDialog();
						}
					};
					tTemp.start();
					if (tracking) {
						this.gpsExterno=savedInstanceState.getBoolean("externalgps");
						activaTracking(gpsExterno);
					}
				}
    			placeDashboard();
				resetStatusBar();
			}
		}
	}

	/**
	 * Reloads the route by database id or, when the id is -1, from the file path saved as
	 * rutaFile. The track is applied on the UI thread through a post, and a load failure shows a
	 * toast. The reading runs on whatever thread the caller is on.
	 */
	private void restoreRoute(final Bundle savedInstanceState) {
		long tB = savedInstanceState.getLong("ruta");
		if (tB>-1) {
			Track tr = Track.cargaTrack(tB,true);
			if (!destroyed && tr!=null){
				final Track track=tr;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!destroyed) {
							rutaActual.setTrack(track);
							rutaCargada();
						}
					}
				});
			} else 
				safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		} else {
			String ruta = savedInstanceState.getString("rutaFile");
			if (ruta!=null) {
				Track tr = RutaTracker.leeRuta(ruta, null,true);
				if (tr!=null)
					tr.filePath=ruta;
				if (!destroyed && tr!=null){
					final Track track=tr;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!destroyed) {
								rutaActual.setTrack(track);
								rutaCargada();
							}
						}
					});
				} else 
					safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Applies view-level preferences: fullscreen, scale bar, dashboard autohide, cursor position,
	 * compass modes and map rotation mode.
	 */
	private void restauraPreferenciasUI() {
		//status bar
		if (this.aplicacion.noStatusBar) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		findViewById(R.id.main_mapa_view).requestLayout();

		//muestra escala
		if (!aplicacion.muestraEscala) 
			lnrLoScale.setVisibility(View.GONE);
		else 
			lnrLoScale.setVisibility(View.VISIBLE);

		//autohide
		if (aplicacion.autohide && !aplicacion.hide) {
			handler.sendEmptyMessageDelayed(MSG_HIDE_DASH, 10000);
		} else {
			scvDashboard.setVisibility(View.VISIBLE);
		}
		// 15 sets all four PAN_TOCA bits, so visibiliza reveals every panel.
		tocado=15;

		//cursor
		visibiliza();
		mueveCursor(aplicacion.mueveCursor);
		mueveVista(aplicacion.mueveCursor);

		//emula brujula
		if (aplicacion.alwCompass) {
			modoSoloBrujula();
			if (this.aplicacion.viewCursor) {
				this.viewCursor=true;
				brujulaView2.setVisibility(View.VISIBLE);
			} else {
				this.viewCursor=false;
				brujulaView2.setVisibility(View.GONE);
			}
		} else {
			desactivaModoSoloBrujula();
			this.viewCursor=false;
			brujulaView2.setVisibility(View.GONE);
		}
		// Any rotation mode left from before is turned off before the preferred one starts, so
		// only one is active.
		resetMapMode();
		setModoMapa(aplicacion.modoMapa);
	}

	/**
	 * Pushes preferences into the logger, route and heart logger, and applies autorotation. It
	 * warns when logging with both GPS minimums at 0. It also replaces the wake lock with one of
	 * the configured type, acquiring it again if tracking needs it, and redraws the accuracy
	 * circle and scale.
	 */
	private void restauraPreferencias() {
		trackActual.resetPreferences();
		rutaActual.resetPreferences();
		if (heartLogger!=null)
			heartLogger.resetPreferences();
		cambiaAutorrotacion(!aplicacion.autorotation);
		this.autorrotacionActivada=aplicacion.autorotation;
		if (logging && aplicacion.minDGPS==0 && aplicacion.minTGPS==0)
			showDialog(ConstantesActividades.DIALOG_WARNING_GPS);
		// The old lock is released before it is replaced, so it is not left held.
		if (this.lockPantallaSiempreON!=null && this.lockPantallaSiempreON.isHeld())
			this.lockPantallaSiempreON.release();
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.lockPantallaSiempreON = powerManager.newWakeLock(aplicacion.wake_screen,this.toString());
		if (tracking && aplicacion.alwaysOnOnLogging)
			if (!this.lockPantallaSiempreON.isHeld())
				this.lockPantallaSiempreON.acquire();
		if (tracking)
			dibujaPrecision(aplicacion.precision);
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*metrosEscala)+aplicacion.unitsDist);
		
	}

	/**
	 * Loads a named online map unless it is already the current one, optionally starting GPS; an
	 * unknown name leaves with -5.
	 */
	private void cargaMapaOnline(String name, int nivel, boolean activaTracking) {
		MapaRaiz mc = aplicacion.mapasOnManager.getMapa(name, aplicacion.sdcard+"/tinytab/mapfiles/");
		if (mc!=null) {
			if (mc!=this.mapaActual) {
				cargaMapa(mc, nivel, false, coordCentroMapa,null);
				if (activaTracking && !tracking)
					c_start_gps();
			}
		} else {
			backMainScreen(-5);
			Log.w(TAG, "cargaMapaOnline no encuentra mapa");
		}
	}

	/**
	 * Finds an offline map by id and opens it at layer 0; an unknown id does nothing.
	 */
	private void cargaMapaOffline(long id) {
		for (MapaRaiz m:aplicacion.mapasOffManager.mapas()){
			if (m.id==id){
				cargaMapa(m,0,false, coordCentroMapa,null);
				break;
			}
		}

	}

	/**
	 * Opens the named offline map at its saved layer and position, or at layer 0 with no position
	 * when none is saved. An unknown name leaves with -5.
	 */
	private void cargaMapaOffline(String mapName) {
		MapaRaiz mc = aplicacion.mapasOffManager.mapaAqui(mapName);
		if (mc == null) {
			dismissDialog();
			backMainScreen(-5);
			Log.w(TAG, "cargaMapaOffline no encuentra mapa");
		} else {
			Location aqui=new Location("");
			int nivel=mc.restoreLastPosition(aqui);
			if (nivel!=-1) {
				cargaMapa(mc,nivel,false, aqui,null);
			} else {
				cargaMapa(mc,0,false, null, null);
			}
		}
	}

	/**
	 * Starts the internal GPS with a one-shot callback that removes itself through a post. A
	 * worker thread then polls gpsFix every 200 ms and, once a fix arrives, loads the best offline
	 * map there and starts real tracking. Cancelling the wait stops GPS, interrupts the thread and
	 * returns to the menu with -8.
	 */
	private void cargaMapaAqui() {
		gpsFix=false;
		int resp=trackActual.empiezaTracking(false, 3, new CallMeLocation() {
			@Override
			public void callMe(Location loc) {
				coordActualesGPS=loc;
				gpsFix=true;
				final CallMeLocation o=this;
				handler.post(new Runnable() {
					@Override
					public void run() {
						trackActual.borraCallMe(o);

					}
				});
			}
		}, 0L, 0.0F);
		// Result 1 means GPS could not start.
		if (resp==1){
			handler.sendEmptyMessage(MSG_ERR_GPS);
		} else {
			//espera a tener el primer fix pero cancelable
			hiloTrabajador=new Thread() {
				@Override
				public void run() {
					//espera a tener el primer fix o a que cancelen
					while (!gpsFix) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							return;
						} 
					}
					// Catches a cancel that arrives while the loop is not sleeping.
					if (!hiloTrabajador.isInterrupted()) {
						if (coordActualesGPS==null) {
							handler.sendEmptyMessage(MSG_ERR_GPS_INIT);
						} else {
							// Uses the map's saved layer when it has one, otherwise the current
							// index; either way it centres on the fix.
							MapaRaiz mc = aplicacion.mapasOffManager.mapaAquiMejor(coordActualesGPS.getLongitude(), coordActualesGPS.getLatitude());
							dismissDialog();
							if (mc!=null) {
								Location loc=new Location(coordActualesGPS);
								int nivel=mc.restoreLastPosition(loc);
								if (nivel!=-1) {
									cargaMapa(mc,nivel,false,coordActualesGPS,null);
								} else {
									cargaMapa(mc, indiceCapaMapaActual, false, coordActualesGPS, null);
								}
								// Real tracking starts once the map is up. If the activity
								// finished meanwhile, the fix-only GPS is stopped instead.
								handler.post(new Runnable() {
									public void run() {
										if (!isFinishing() ) {
											if (!tracking)
												c_start_gps();
										} else
											trackActual.terminaTracking(0);
									}
								});
							} else handler.sendEmptyMessage(MSG_EMPTY_MAP);
						}
					}
				}
			};
			hiloTrabajador.start();
			DialogInterface.OnCancelListener ocl=new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					trackActual.borraTodosCallMe();
					trackActual.terminaTracking(0);	
					hiloTrabajador.interrupt();
					backMainScreen(-8);
				}
			};
			displayProgressDialog(getString(R.string.esperando_fix),null,ocl);
		}
	}

	/**
	 * Called when the centre leaves the current offline map. It collects other maps at this
	 * location and absolute level and hands them on. An infinite or NaN longitude stops it first.
	 */
	private void cargaMapaDistintoActual() { 
		double lat=coordCentroMapa.getLatitude();
		double lon=coordCentroMapa.getLongitude();
		if (Double.isInfinite(lon) || Double.isNaN(lon)) return;

		// The lookup level is capaInicio plus the layer level, e.g. 5 + 3 = 8, and the call below
		// passes the same absolute level.
		ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager.mejorMapaAquiNoActual(lon,lat,
				mapaActual,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
		cargaMapaDistintoActual(mapas,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
	}

	/**
	 * No other map: keep scrolling this one. Exactly one: load it at its layer closest to nivel.
	 * Several: ask the user.
	 */
	private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas, int nivel) {
		int cont=mapas.size();
		if (cont==0) 
			mosaicViewMapa.irXY(xReal, yReal);
		else if (cont==1) {
			MapaRaiz mp=mapas.get(0);
			int level=0;
			if (mp.tieneCapas)
				level=mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
			cargaMapa(mp, level, true, coordCentroMapa,null);
		} else {
			seleccionaMapaOffline(mapas,nivel,cont);
		}
	}

	//########################################

	private void seleccionaMapaOffline(ArrayList<MapaRaiz> distintos,final int nivel,final int cont){
		
		// Lists the maps by name; quietoparao freezes recentring while the list is up. A pick
		// loads through cargaMapa, whose reiniciaMapa clears the flag later; if cargaMapa refuses,
		// the flag is cleared here. Cancel clears it, reapplies the digital zoom and scrolls to
		// the centre.
		final String[] datos=new String[cont];

		for(int i=0;i<cont;i++) datos[i]=distintos.get(i).mapName;
		quietoparao=true;
		new AlertDialog.Builder(this).setTitle(getString(R.string.intro_mapa)).setItems(datos, new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
	    		MapaRaiz mp=aplicacion.mapasOffManager.mapaAqui(datos[which]);
	    		if(mp!=null){
		    		int level=0;
		    		if(mp.tieneCapas){
		    			level=mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		    		}
		    		if(!cargaMapa(mp, level,true,coordCentroMapa,null)){
		    			quietoparao=false;
		    		}
	    		}
    		}
    	}).setOnCancelListener(new DialogInterface.OnCancelListener(){
    		@Override
			public void onCancel(DialogInterface dialog) {
    			quietoparao=false;
				hacerZoomUpDigital(0);
    			mosaicViewMapa.irXY(xReal,yReal);
    		}
    	}).create().show();		
	}

	//########################################

	private boolean cargaMapa(final MapaRaiz mc,final int nivel,final boolean forceNivel,final Location aqui,Bitmap[][] mapasCache){

		// Starts loading layer nivel of mc centred on aqui. It returns false without doing
		// anything while another load runs, or when that exact map and layer are already shown.
		// Drawing pauses, and reiniciaMapa runs once MosaicView's recolocador stops.
		int level;
		
		if(!cargandoMapa && (mc!=mapaActual || indiceCapaMapaActual!= nivel)){
			
			// Clamps to the last layer, e.g. nivel 12 on a map with 10 layers gives 9.
			if(nivel < mc.capasMapa.length){
				level = nivel;
			}else{
				level = mc.capasMapa.length-1;
			}
			
			// Switching maps without a forced layer picks the layer that matches the current view:
			// by absolute level for layered maps, by scale otherwise.
			if(!forceNivel && mapaActual!=null && mapaActual!=mc && aqui != null){//hay que buscarlo al estilo viejo
				//forceNivel tiene que ser a false
				if(mapaActual.tieneCapas){
					int capaInicio = mapaActual.capaInicio;
					level=mc.bestIndexZoomLevel(mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa+capaInicio, aqui.getLatitude(), aqui.getLongitude());
				}else{
					level=mc.bestIndexZoomLevelScala(mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
				}					
			}
			
			final int	nivelFinal=level;
			cargandoMapa=true;
			// Drawing stays off until reiniciaMapa's callback turns it back on.
			mosaicViewMapa.setDibujate(false);
			
			// The reload is handed to MosaicView with the handler and is skipped if the activity
			// was destroyed by then.
			mosaicViewMapa.paraRecolocador(
							new Runnable(){public void run() {
										 //no se recarga si el Activity ya se ha destruido
										 if(!destroyed)	reiniciaMapa(mc, nivelFinal,aqui,mapasCache);
									}
							},handler);		
			return true;
		
		}
		return false;
	}

	//#####################################################

	private void reiniciaMapa(MapaRaiz mc, int nivel, Location aqui, Bitmap[][] mapasCache) { 	
		
		// Swaps in mc at layer nivel. It saves the previous map's position, frees its bitmaps and
		// closes its tile source, then opens mc's source. It recomputes derivaPlano, resets every
		// overlay to the starting digital zoom, and re-projects the measuring line and selector
		// points. When the recolocador restarts, the callback below centres the map and clears
		// cargandoMapa.
		quietoparao=true;
		
		if (mapaActual != mc) {
			
			Toast.makeText(getApplicationContext(),
					getString(R.string.cargando_map) + " " + mc.mapName,
					Toast.LENGTH_SHORT).show();

			
			if (mapaActual != null) {
				PrefManager.saveLastMapa(mapaActual, coordCentroMapa,indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa,indiceCapaMapaActual);

				mosaicViewMapa.reciclaBitmaps();
				mapaActual.getDownloader().closeSource();
				mapaActual.getDownloader().setHandler(null);
				mapaActual.getDownloader().setCacheSize(0);
				// Offline maps drop their downloader; online ones keep it.
				if (!mapaActual.online) {
					mapaActual.setDownloader(null);
				}
				// Para conservar el pad lock al cambiar de mapa
				mc.lockDownloads = mapaActual.lockDownloads;
			}
			
			if(mc.getDownloader() == null){

				mc.setDownloader(MapDownloaderFactory2.getInstance(mc,null, null));
				
			}
			
			// A failed open only shows a toast; the map still becomes the current one.
			boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
			if(!open){
				Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			}

	    	mapaActual=mc;
			setNombreMapaObs();
			if(mc.website!=null){
				tex_website.setText(Html.fromHtml(mc.website));
				tex_website.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				tex_website.setText("");
			}
		}
		
		indiceCapaMapaActual = nivel;
		
		float[] results={0,0};
		Location.distanceBetween(
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,				
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
		
		// results[1] is the initial bearing in degrees from point 3 to point 0, e.g. 2.4 gives
		// derivaPlano -2.
		derivaPlano = -(int) results[1];
		
		mosaicViewMapa.iniciaMosaico(mapaActual, nivel,mapasCache);
		zoomActual = 8;// zooms[8]=1.0f
		// preZoom shifts the starting factor, e.g. -2 starts at index 6, 0.6.
		zoomActual += aplicacion.preZoom;
		trackActual.setNivelZoom(zooms[zoomActual]);
		trackActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		
		rutaActual.setNivelZoom(zooms[zoomActual]);
		rutaActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		
		lineToNextWpt.setNivelZoom(zooms[zoomActual]);
		lineToPositionView.setNivelZoom(zooms[zoomActual]);
		

		
		mosaicViewMapa.setImageZoom(zooms[zoomActual],false);
		

		precisionView.setNivelZoom(zooms[zoomActual]);
			
		setZoomObs();
		
		
		// Pixel coordinates differ per layer, so the measuring line's anchor is re-projected.
		if(aplicacion.muestraDistanciaUltimaPosicion && muestraDistanciaPuntoVerde){
			int[] xy=new int[2];
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(coodUltimoPuntoTracking.getLatitude()+shiftLat, coodUltimoPuntoTracking.getLongitude()+shiftLon, xy);
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xy[0],xy[1]);
			lineToPositionView.setLastPosition(xReal,yReal);
		}
		
		
		// Selector points are held in pixels of the old layer, so they are re-projected from their
		// lat/lon.
		if(mapConstructorOn){
			int[] xy=new int[2];
			PuntoMapa p = pint.getCentro();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p.lat,p.lon, xy);
			p.x=xy[0];
			p.y=xy[1];
			
			PuntoMapa p2 = pint.getPunto();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p2.lat,p2.lon, xy);
			p2.x=xy[0];
			p2.y=xy[1];
			
			pint.reset();
			pint.addPoint(p);
			pint.addPoint(p2);
		}
		
		// Runs when MosaicView restarts its recolocador. It releases quietoparao and re-enables
		// drawing. It then centres on aqui if that lies inside this layer, else on the saved
		// position if that does, else on the layer's centre.
		mosaicViewMapa.reiniciaRecolocador(new Runnable(){public void run() {
			
			quietoparao=false;
			mosaicViewMapa.setDibujate(true);//dibuja
			
			//este código es bueno también para el caso especial
			//en el que se quiere cargar un mapa diferente al que estamos
			//pero donde ya estaba cargado (mapaActual!=null)
			//coordCentroMapa no sirve y hay que buscar el punto de pos del mapa

			if(aqui != null && mapaActual.capasMapa[nivel].dentroMapa(aqui.getLatitude(), aqui.getLongitude())){
				irLatLon(aqui.getLatitude(), aqui.getLongitude());
			} else {
				Location aqui2=new Location("");
				
				if(mapaActual.restoreLastPosition(aqui2)!=-1 && mapaActual.capasMapa[nivel].dentroMapa(aqui2.getLatitude(), aqui2.getLongitude())){
					irLatLon(aqui2.getLatitude(), aqui2.getLongitude());
				} else{ //hay que centrar el tinglao
					double[] latlon=mapaActual.capasMapa[nivel].centroMapa(); 
					irLatLon(latlon[0],latlon[1]);
				}
			}

			
			setEscalaText();
			
			// With a digital zoom left over, the scale is the metres per 100 units divided by the
			// factor, truncated to whole metres, e.g. 250 at factor 2 reads 125.
			if(zoomActual!=8) {
				//caso en el que el mapa anterior ya estuviera zoomeado
				//y se cambie nivel de zoom dentro del mismo mapa
				//no está bien el redondeo porque esa distancia es para 1:1 pero bueno
				int x=(int)(metrosEscala/zooms[zoomActual]);
				textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*(double)x)+aplicacion.unitsDist);
			}			
			
			callBackPrecision();

			actualizaDashboard(14);
			
                                
			// Cleared last, so cargaMapa stays blocked until the new map is fully set.
			cargandoMapa=false;
						}	
				},handler);
			}

	//################################################

	private void setEscalaText() {
		
		// metrosPixel is the layer's metres per pixel at the centre times dips, and the label
		// covers 100 of these. E.g. 1.2 × 1.5 × 100 = 180, shown as 180 when coefUnitsDist is 1.
		metrosPixel=mapaActual.capasMapa[indiceCapaMapaActual].getEscalaTrue(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude())*aplicacion.dips;
		
		metrosEscala=metrosPixel*100;
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*metrosEscala)+aplicacion.unitsDist);
	}

	/**
	 * Applies a pick from the caches menu: 0 hides caches, 1 stops geocaching, 2 toggles the
	 * waypoint alarm. The dashboard and status bar are rebuilt after each pick.
	 */
	private void gestionaGeocaching(int modo){

		
		switch(modo){
			//modo=0 -> cs_ocultar_geocachess
			case 0: ocultaGeocaches();break;
			//modo=1 -> cs_detener_navegacion
			case 1: desactivaGeocaching(); break;
			//modo=2 -> cs_toggle_alarm_wpt
			case 2: 
		    	if(!alarmaWpt) {
		    		alarmaWpt = true;
					rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
		    	} else {
					rutaActual.resetAvisadorWpt();
		    		alarmaWpt = false;
		    		}
		    	break;

		}

		placeDashboard();
		resetStatusBar();
	}

	//################################################

	private void gestionaRouting(int modo){
		
		//modo=0 -> ocultar ruta
		//modo=1 -> media vuelta
		//modo=2 -> pone/quita routeo GOTO
		//modo=3 -> lanza navegación a WPTS
		//modo=4 -> setea alarma de alejamiento
		//modo=5 -> setea alarma de wpt
		//modo=33 -> lanza navegación a Geocaches
		//modo=6 -> Next POI
		//modo=7 -> Prev POI
		
		switch(modo){
			
 			// Mode 0 hides the route; ocultaRuta also stops any follow mode and alarms.
 			case 0: ocultaRuta();break;
 			case 1: rutaActual.reverseRuta();break;
			// Route following and waypoint navigation exclude each other, so navigation is stopped
			// first. The startTracking values used here are 0 none, 1 route, 2 waypoints, 3 cache.
			case 2: if(!routing){
						if(wptNavigation){
							wptNavigation=false;
							rutaActual.startTracking(0,trackActual);
						}
 						routing=true;
 						rutaActual.startTracking(1,trackActual);
 					} else {
 						routing=false;
 						alarmaRuta = false;
 						alarmaWpt = false;
 						rutaActual.resetAvisadorAlejamiento();
 						rutaActual.resetAvisadorWpt();
 						rutaActual.startTracking(0,trackActual);
 					}
					break;
			// 3 and 33 are toggles: any running waypoint or cache navigation stops, otherwise the
			// chosen one starts with the line to its target. Mode 3 needs at least one route
			// waypoint; mode 33 uses the cache already set in rutaActual.
			case 3:
			case 33: 
					if(wptNavigation||geocaching){
						wptNavigation=false;
						geocaching=false;
						alarmaRuta = false;
						alarmaWpt = false;
						rutaActual.resetAvisadorAlejamiento();
						rutaActual.resetAvisadorWpt();
						rutaActual.startTracking(0,trackActual);
						rutaActual.resetPoiNav();
						lineToNextWpt.setPintate(false);
						mosaicViewMapa.invalidate();
					} else {
						if(modo==3 && rutaActual.getTrack().wayPoints.size()==0){
							Toast.makeText(this, getString(R.string.no_wpts_curr), Toast.LENGTH_LONG).show();
							break;
						}
						if(routing){
							routing=false;
							rutaActual.startTracking(0,trackActual);
						}
						if(modo==3){
							wptNavigation=true;
							rutaActual.startTracking(2,trackActual);
						} else {
							geocaching=true;
							rutaActual.startTracking(3,trackActual);
						}
						rutaActual.resetAvisadorAlejamiento();
						
						lineToNextWpt.setPintate(true);
						lineToNextWpt.setFirstPosition(xReal,yReal);
						PuntoInteresMapa poi=rutaActual.getCache();						
						lineToNextWpt.setLastPosition(poi.x,poi.y);

						mosaicViewMapa.invalidate();
					}
					break;

			// Off-route alarm toggle. During waypoint navigation nothing changes, and turning it
			// on also starts route following when needed.
			case 4: if(alarmaRuta||wptNavigation){
						if(!wptNavigation){
							rutaActual.resetAvisadorAlejamiento();
							alarmaRuta=false;
						}
					} else {
						if(!routing) gestionaRouting(2);
						alarmaRuta=true;
						rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta, aplicacion.distanciaAlarmaRutaStop);
					}
					break;

			// Waypoint alarm toggle; turning it on starts route following when no navigation is
			// running.
			case 5: if(alarmaWpt){
				rutaActual.resetAvisadorWpt();
				alarmaWpt=false;
			} else {
				if(!routing&&!wptNavigation) gestionaRouting(2);
				alarmaWpt=true;
				rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
			}
			break;
			
			// Next or previous target of waypoint navigation; the line's far end moves to it.
			case 6: rutaActual.nextPoiNav();
				actualizaDashboard(1);
				PuntoInteresMapa poi=rutaActual.getCache();						
				lineToNextWpt.setLastPosition(poi.x,poi.y);
				mosaicViewMapa.invalidate();
				break;
				
			case 7: rutaActual.prevPoiNav();
				actualizaDashboard(1);
				poi=rutaActual.getCache();						
				lineToNextWpt.setLastPosition(poi.x,poi.y);
				mosaicViewMapa.invalidate();
				break;
		}

		placeDashboard();
		resetStatusBar();
	}

	//################################################

	private void ocultaRuta() {
		
		// Clears the route. It stops alarms and any follow mode, hides it and replaces it with an
		// empty track, so later getTrack calls still return an object.
		muestraRuta=false;
		rutaActual.resetAvisadorAlejamiento();
		rutaActual.resetAvisadorWpt();
		if(routing||wptNavigation||geocaching){
			alarmaRuta = false;
			alarmaWpt = false;
			routing=false;
			wptNavigation=false;
			geocaching=false;
			lineToNextWpt.setPintate(false);
			rutaActual.startTracking(0,trackActual);
		}
		
		rutaActual.setPintate(false);
		rutaActual.setTrack(new Track());
		placeDashboard();
		mosaicViewMapa.invalidate();
		actualizaDashboard(8);
	}

	//################################################

	private void ocultaGeocaches() {
		
		// Stops geocaching and hides the cache layer; the route data stays in rutaActual.
		desactivaGeocaching();
		muestraCache=false;
		muestraRuta=false;
		rutaActual.setPintate(false);
		placeDashboard();
		mosaicViewMapa.invalidate();
		actualizaDashboard(8);
	}

	//################################################

	private void cargaTrack(final long rut){
		
		// Loads a logged track by id on a worker thread. It becomes the current track on the UI
		// thread, and the map centres on its last point. The toast below shows while it loads.
		new Thread(){public void run(){

				final Track tr=Track.cargaTrack(rut, true);
		
                if(tr!=null) {
			
			        handler.post(new Runnable() {
	                	public void run() {
	                		if(!destroyed){
		                		
	                			trackActual.setTrack(tr);
			                	
		                    	PuntoTrack mpt=trackActual.track.ultimoPunto();
		                    	if(mapaActual!=null && mpt!=null){
		                    		irLatLon(mpt.lat, mpt.lon);
					        	}
				        	
		                    	mosaicViewMapa.invalidate();
		                    	actualizaDashboard(2);
			                	resetStatusBar();
	                		}
	        	            }
				    });
                } else {
                	safeToast(R.string.msg_trck_ko,Toast.LENGTH_SHORT);
           		}
        	
				
			}}.start();	
			
			Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
	}

	//################################################

	private void seleccionaRuta(){
		
    	// Fallback route picker: lists route files in directorioRutas and loads the chosen one.
    	final String[] datos=RutaTracker.dameRutasDirectorio(aplicacion.directorioRutas);
    	new AlertDialog.Builder(this).setTitle(R.string.intro_ruta).setItems(datos, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
    				cargaRuta(-1,aplicacion.directorioRutas+datos[which],null,false);
      		}
    	}).create().show();		
	}

	//################################################

    private void cargaRuta(final long rut,final String ruta,final InputStream is,final boolean backtrack) {
    	
        // Loads a route on a worker thread: from the database by id when neither path nor stream
        // is given, else by reading ruta or is. On the UI thread it becomes the route. With
        // backtrack it is reversed and followed, and logging starts; otherwise route options
        // dialog 654645 is offered unless logging already runs.
        new Thread(){public void run(){

				Track tr;
			
		    	// A null path without a stream loads the track by id; otherwise the route is read
		    	// from the path or stream, and the path is kept in filePath.
		    	if(ruta==null && is==null){
		    		tr=Track.cargaTrack(rut, true);
		    	}else{
					tr=RutaTracker.leeRuta(ruta,is,true);
					if(tr!=null){
						tr.filePath=ruta;
					}
		    	}
				
				if(!destroyed && tr!=null) {
				
				final  Track track=tr;
				
			        handler.post(new Runnable() {
                    	public void run() {
                    		if(!destroyed){
	                			rutaActual.setTrack(track);
			        			rutaCargada();
				        		if(backtrack){
				        			gestionaRouting(1);
				        			gestionaRouting(2); //routeo para atrás
				                    if(!logging) c_start_stopLogging(); //comienza a loguear
				        		}else if(!logging){
				        			showDialog(654645);
				        		}
					        	
					        }
     			        }
				    });
                } else {
                	safeToast(R.string.msg_ruta_ko,Toast.LENGTH_SHORT);
           		}
        	
				
			}}.start();	
			
			Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
    }

	/**
	 * Activa la grabacion del track; si no habia tracking lo activa antes.
	 * @param nuevo modo de inicio del track (0 reinicia el track)
	 * @return boolean
	 */
	private boolean activaLogging(int nuevo){

		// si no se ha establecido minimos razonables en el dialogo avisamos
		if (aplicacion.minDGPS==0 && aplicacion.minTGPS ==0){
			showDialog(ConstantesActividades.DIALOG_WARNING_GPS);
		}
		if (!tracking){
			trackingAlInicioLogging = false;
			boolean res = activaTracking(false);
			if (!res){
				return false;
			}
		} else {
			// al desactivar el logging, lo dejamos como estaba
			trackingAlInicioLogging = true;
		}
		// nuevo 0 starts a new track, with a fresh heart log when the monitor is on. 1 and 2
		// (continue or new segment, from dialog 1) reuse the track's current heart log when it has
		// one.
		if (nuevo==0){
			trackActual.resetTrack();
			if (pulsometroActivo) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
		} else if (pulsometroActivo) {
			HeartLogger.HeartBeatLog hb = trackActual.track.getCurrentHeartLog(); 
			if (hb==null){
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			} else {
				heartLogger.setHeartBeatLog(hb);
			}

		}
		// Logging runs in the logger with the autosegment limits; startService then hands the same
		// settings to GpsService through mConnectionStart.
		trackActual.empiezaTracking(gpsExterno, nuevo, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
		logging=true;
		if (aplicacion.liveTracking){
			trackActual.startLiveTracking(aplicacion.mmtpripub, null, aplicacion.mmtact);
			liveTracking = true;
		}
		startService();
		resetStatusBar();
		mosaicViewMapa.invalidate();
		// The toast lists the autosegment limits when either is set: minutes from milliseconds,
		// e.g. 1800000 gives 30, and distance in user units.
		Toast.makeText(ActivityMap.this.getApplicationContext(), (getString(R.string.gps_logging)+
				(aplicacion.autoTime+aplicacion.autoDist==0?"":
					"\n"+getString(R.string.autosegment)+":\n"+
					getString(R.string.minutos_autosegemt)+": "+aplicacion.autoTime/60000L+"\n"+
					getString(R.string.dist)+"("+aplicacion.unitsDist+"): "+aplicacion.autoDist*aplicacion.coefUnitsDist)),
					Toast.LENGTH_LONG).show();
		placeDashboard();

		return true;
	}

	/**
	 * termina la grabacion del track y, si esta configurado,
	 * lo exporta a GPX/KML en segundo plano.
	 * @param trackingTambien desactivar tambien el tracking
	 */
	private void desactivaLogging(boolean trackingTambien){

		// Cleared before stopService so mConnectionStop, which checks it, stops the service.
		logging=false;
		stopService();
		resetStatusBar();

		if (trackingTambien){
			desactivaTracking();
		} else {
			trackActual.terminaTracking(1);
			placeDashboard();
		}

		// Export runs on its own thread. ok ends false if any enabled export fails, e.g. GPX saved
		// but KML failing still shows the error.
		if (aplicacion.exportaGPX || aplicacion.exportaKML){
			new Thread(new Runnable() {

				@Override
				public void run() {
					Track tk = trackActual.track;
					boolean ok = true;
					if (aplicacion.exportaGPX){
						ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
					}
					if (aplicacion.exportaKML) {
						ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk) && ok;
					}
					if (ok){
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					} else {
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
					}
				}
			}).start();

		}

	}

	/**
	 * Collects the status icons into statusBar in the order resetStatusBar indexes them. Array
	 * positions follow the variable names, not the id numbers, e.g. position 2 is Iv_06.
	 */
	private void iniciaStatusBar() {
		ImageView
		iv01 = (ImageView)findViewById(R.id.Iv_01),
		iv02 = (ImageView)findViewById(R.id.Iv_02),
		iv03 = (ImageView)findViewById(R.id.Iv_06),
		iv04 = (ImageView)findViewById(R.id.Iv_04),
		iv05 = (ImageView)findViewById(R.id.Iv_05),
		iv06 = (ImageView)findViewById(R.id.Iv_08),
		iv07 = (ImageView)findViewById(R.id.Iv_07),
		iv08 = (ImageView)findViewById(R.id.Iv_03),
		iv09 = (ImageView)findViewById(R.id.Vc_Bearing),
		iv10 = (ImageView)findViewById(R.id.Iv_09),
		iv11 = (ImageView)findViewById(R.id.Iv_10),
		iv12 = (ImageView)findViewById(R.id.Iv_11),
		iv13 = (ImageView)findViewById(R.id.Iv_12),
		iv14 = (ImageView)findViewById(R.id.Iv_13);
		
		statusBar = new View[] {
				iv01,iv02,iv03,iv04,iv05,iv06,iv07,iv08,iv09,iv10,iv11,iv12,iv13,iv14
			};
	}

	/**
	 * Shows each status icon from its flag. Positions 9 and 10 show for modoGps 2 and 1, position
	 * 11 once the track has started, and position 13 in hand-scroll mode.
	 */
	private void resetStatusBar() {
		if (statusBar == null){
			iniciaStatusBar();
		}
		statusBar[0].setVisibility(tracking?View.VISIBLE:View.GONE);
		statusBar[1].setVisibility(logging?View.VISIBLE:View.GONE);
		statusBar[2].setVisibility(liveTracking?View.VISIBLE:View.GONE);
		statusBar[3].setVisibility(pulsometroActivo?View.VISIBLE:View.GONE);
		statusBar[4].setVisibility(wptNavigation?View.VISIBLE:View.GONE);
		statusBar[5].setVisibility(routing?View.VISIBLE:View.GONE);
		statusBar[6].setVisibility(geocaching?View.VISIBLE:View.GONE);
		statusBar[7].setVisibility(alarmaRuta||alarmaWpt?View.VISIBLE:View.GONE);
		statusBar[8].setVisibility((rotarMapaConBrujula||muestraBrujula)?View.VISIBLE:View.GONE);
		statusBar[9].setVisibility(modoGps==2?View.VISIBLE:View.GONE);
		statusBar[10].setVisibility(modoGps==1?View.VISIBLE:View.GONE);
		statusBar[11].setVisibility(trackActual.isTrackStarted()?View.VISIBLE:View.GONE);
		statusBar[12].setVisibility((muestraRuta||muestraCache)?View.VISIBLE:View.GONE);
		statusBar[13].setVisibility(hand_scroll?View.VISIBLE:View.GONE);

	}

	/**
	 * Activa el modo tracking y da permiso para actualizar coordenadas.
	 * @param external usar gps externo
	 * @return boolean: true si se pudo activar, false si no se pudo (no GPS?)
	 */
	private boolean activaTracking(boolean external) {
		// Following is switched on so the map centres on the first fix; setPintaCentro follows
		// hand_scroll.
		gpsScrolling=true;
		if (hand_scroll){
			precisionView.setPintaCentro(true);
		} else {
			precisionView.setPintaCentro(false);
		}
		// Mode 3 with no autosegment. A result of 0 means GPS started; anything else leaves
		// tracking off and shows an error.
		int res = trackActual.empiezaTracking(external,3, callMeNewLocation,0,0);
		if (res == 0){
			gpsExterno = external;
			tracking=true;
			if (aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()){
				lockPantallaSiempreON.acquire();
			}
			resetStatusBar();
			placeDashboard();
			return true;
		} else {
			safeToast(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
			return tracking=false;
		}
	}

	/**
	 * desactiva el modo tracking, reinicia las coordenadas GPS y
	 * las rotaciones y redibuja la pantalla.
	 */
	private void desactivaTracking(){
		// Also removes this activity's location callback, so fixes from a logger still running no
		// longer move the map, and resets heading-up rotation to the plain map skew.
		tracking=false;
		trackActual.terminaTracking(0);
		if (gpsExterno){
			GpsManager.getGpsManager().disconnect();
		}
		trackActual.borraCallMe(callMeNewLocation);
		desactivaLineaUltPunto();
		if (lockPantallaSiempreON.isHeld()){
			lockPantallaSiempreON.release();
		}

		coordActualesGPS = null;
		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano);
		}
		centroView.setDireccion(0);
		precisionView.setPintaCentro(false);
		placeDashboard();
		resetStatusBar();
	}

	/**
	 * callBack de las coordenadas del GPS al actualizar se mueve la vista siguiendo
	 * al track.
	 * @param location coordenadas
	 */
	private void callBackGPS(Location location){

		// Rotation depends on the mode. Heading-up turns the map by skew plus GPS bearing. A
		// compass-rotated map turns only the cursor, by azimuth minus bearing. Otherwise the
		// cursor shows the bearing against the skew.
		coordActualesGPS = location;

		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano + (int) coordActualesGPS.getBearing());
			if (viewCursor && (rotarMapaConBrujula || muestraBrujula )	){
				brujulaView2.setDireccion(-azimut+coordActualesGPS.getBearing());
			}
		} else {
			if (rotarMapaConBrujula){
				if (rotarCursor){
					centroView.setDireccion(azimut-coordActualesGPS.getBearing());
				}
			} else {
				if (rotarCursor || rotarMapaNorteArriba){
					centroView.setDireccion(-derivaPlano-coordActualesGPS.getBearing());
				}
			}
		}
		// While paused, only the stored fix changes; onResume replays it when logging.
		if (!paused){
			callBackPrecision();
			actualizaDashboard(1);
			if (gpsScrolling && !hand_scroll){
				irLatLon(location.getLatitude(),location.getLongitude());
			} else {
				mosaicViewMapa.invalidate();
			}
		}

	}

	/** 
	 * pinta la precisión del gps.
	 */
	private void callBackPrecision() {
		// Circle radius in pixels = accuracy in metres × dips / metrosPixel, e.g. 30 m, dips 1.5
		// and 1.8 m per unit give 25 pixels. The shifted position keeps it aligned on a calibrated
		// map.
		if (mapaActual!=null && aplicacion.precision && coordActualesGPS != null && tracking ){
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(
					coordActualesGPS.getLatitude()+shiftLat, coordActualesGPS.getLongitude()+shiftLon ,xyGps);
			precisionView.setPrecision(aplicacion.dips*coordActualesGPS.getAccuracy()/ (float) metrosPixel, xyGps[0], xyGps[1]);

		}
	}

	/**
	 * Establece la brujula
	 * @param nuevoAzimut angulo de brujula
	 * @param force actualizar aunque el cambio sea pequenno
	 */
	private void callBackCompass(float nuevoAzimut, boolean force) {

		// Ignores changes under 1.7 degrees unless forced, e.g. 90 to 91.5 is skipped but 90 to 92
		// redraws.
		if (force || !(Math.abs(nuevoAzimut-this.azimut)<1.7)){

			this.azimut = (int)nuevoAzimut;
			setHeading();
			// Compass-rotated map: the map turns by skew plus azimuth, the cursor by azimuth minus
			// the GPS bearing, and the rose stays upright.
			if (rotarMapaConBrujula){
				mosaicViewMapa.setAngulo(derivaPlano +this.azimut);
				if (rotarCursor){
					centroView.setDireccion(nuevoAzimut-(coordActualesGPS!=null?coordActualesGPS.getBearing():0));
				}
				if (viewCursor){
					brujulaView2.setDireccion(0);
				}
			} else if (rotarMapaDireccionArriba) {
				if (viewCursor){
					brujulaView2.setDireccion(
							(coordActualesGPS!=null?coordActualesGPS.getBearing():0)
							+-nuevoAzimut);
				}
			} else {
				if (viewCursor){
					brujulaView2.setDireccion(-derivaPlano - nuevoAzimut );
				}
			}
			if (viewCursor){
				brujulaView2.invalidate();
			}
			if (muestraBrujula || rotarMapaConBrujula){
				brujulaView.setDireccion(nuevoAzimut);
				brujulaView.invalidate();
			}
			actualizaDashboard(64);
		}
	}

	/**
	 * actualiza la vista tras cambiar el centro del mapa; si hace falta
	 * carga otro mapa.
	 */
	private void callBackMovimiento() {

		// Runs after every centre change. It updates observer coordinates and lines, then does one
		// of three things: jumps to the best offline map here (autoLoadMapAlways), switches maps
		// when the centre leaves this layer (autoLoadMap), or just scrolls MosaicView.
		setCoordenadasObs();
		// en geocaching o navegacion a wpt se actualiza la linea hasta el destino
		if (geocaching || wptNavigation){
			PuntoInteresMapa p = rutaActual.getCache();
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}

		if (!gpsScrolling){
			lineToPositionView.setLastPosition(xReal, yReal);
		}

		if (!mapaActual.online && aplicacion.autoLoadMapAlways) {

			MapaRaiz mmc = aplicacion.mapasOffManager.mapaAquiMejor(coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude());
			if (mmc!=null && mmc!=mapaActual) {
				cargaMapa(mmc,mmc.capasMapa.length-1, true, coordCentroMapa, null);
			} else {
				mosaicViewMapa.irXY(xReal,yReal);
			}
		} else if (!mapaActual.online && aplicacion.autoLoadMap &&
				(
						xReal<0 ||
						yReal<0 ||
						xReal>mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion ||
						yReal>mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion
				)) {
			// Reached with autoLoadMap on when the centre pixel is outside
			// 0..anchoPuntosCalibracion or 0..altoPuntosCalibracion of this layer.
			cargaMapaDistintoActual();
		} else {
			mosaicViewMapa.irXY(xReal,yReal);
		}

	}

	/**
	 * Shows the compass without turning the map. The forced update makes the needles show the last
	 * azimuth at once, and the rose appears when viewCursor is preferred.
	 */
	private void modoSoloBrujula() {
		muestraBrujula = true;
		activaSensorBrujula();
		callBackCompass(azimut, true);
		resetStatusBar();
		if (aplicacion.viewCursor){
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
	}

	/**
	 * North-up: the map turns by the skew alone, so true north is at the top of a tilted map.
	 */
	private void modoNorteUp() {
		rotarMapaNorteArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa.setAngulo(derivaPlano);
		centroView.setDireccion(0);
	}

	private void desactivaModoNorteArriba() {
		rotarMapaNorteArriba = false;
		resetRotacionesCentroMapa();
	}

	/**
	 * The sensor stays on while the map still turns with the compass.
	 */
	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		if (!rotarMapaConBrujula){
			this.azimut = 0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	/**
	 * Activa la rotacion del mapa con la brujula
	 */
	private void modoRotarMapaConBrujula() {
		// Turns the map with the compass; the forced update applies the last azimuth at once.
		rotarMapaConBrujula = true;
		activaSensorBrujula();
		mosaicViewMapa.setRotacion(true);
		resetStatusBar();
		if (aplicacion.viewCursor){
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
		callBackCompass(azimut, true);
	}

	/**
	 * Desactiva todas las cosas del rotar con brujula
	 */
	private void desactivaModoRotarMapaConBrujula() {
		// The sensor stays on while the compass is still shown without rotation.
		rotarMapaConBrujula = false;
		if (!muestraBrujula){
			this.azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}

	/**
	 * Desactiva todas las rotaciones
	 */
	private void resetRotacionesCentroMapa() {
		mosaicViewMapa.setAngulo(0);
		mosaicViewMapa.setRotacion(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	/**
	 * Makes the cursor an arrow: modo goes to setCompassMode, and the current GPS bearing, against
	 * the skew, sets its direction.
	 */
	private void modoRotarSoloFlecha(int modo) {
		rotarCursor = true;
		if (coordActualesGPS != null){
			centroView.setDireccion(-derivaPlano - coordActualesGPS.getBearing());
		}
		centroView.setCompassMode(modo);
		mueveCursor(aplicacion.mueveCursor);
		centroView.invalidate();
	}

	/**
	 * deja de girar el cursor central
	 */
	private void desactivaModoRotarSoloFlecha() {
		rotarCursor = false;
		centroView.setDireccion(0);
	}

	/**
	 * gira el mapa con el track
	 */
	private void modoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa.setAngulo(derivaPlano + trackActual.rumbo);
		centroView.setDireccion(0);
	}

	/**
	 * desactiva la rotacion movil del mapa con el track
	 */
	private void desactivaModoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = false;
		resetRotacionesCentroMapa();
	}

	/**
	 * activa o desactiva el dibujo de la precision
	 * @param pinta dibujar la precision
	 */
	private void dibujaPrecision(boolean pinta){
		if (pinta) {
			precisionView.setPintate(true);
			callBackPrecision();
		} else {
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate();
	}

	/**
	 * Activa el modo geocaching hacia el punto indicado, terminando
	 * antes el routing o la navegacion que hubiera activos
	 * @param mp punto del cache
	 */
	private void activaGeocaching(PuntoInteresMapa mp){
		// Any running mode is switched off through its own toggle. The cache then becomes the
		// target, and the final gestionaRouting(33) turns geocaching on, since every branch before
		// it left geocaching off.
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa,0,0,0);
		rutaActual.startTracking(3,trackActual);
		
		gestionaRouting(33);
	}

	/**
	 * mandamos desactivar el geocaching y se vuelve al track, solo
	 */
	private void desactivaGeocaching(){
		// Relies on gestionaRouting(33) toggling, which turns off geocaching when it is active.
		rutaActual.startTracking(0,trackActual);
		gestionaRouting(33);
	}

	/**
	 * centra el mapa en las coordenadas dadas y actualiza la vista
	 * @param latOrigen latitud
	 * @param lonOrigen longitud
	 */
	private void irLatLon(double latOrigen, double lonOrigen){
		// Ignored while quietoparao is set, i.e. during a map switch or a map choice.
		if (!quietoparao){
			setXY(latOrigen, lonOrigen);
			callBackMovimiento();
		}

	}

	/**
	 * Shifts are added before projecting, so a calibrated map places the point displaced by
	 * shiftLat/shiftLon.
	 */
	private void setXY(double latOrigen, double lonOrigen) {
		coordCentroMapa.setLatitude(latOrigen);
		coordCentroMapa.setLongitude(lonOrigen);
		int [] coord = new int[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(shiftLat+latOrigen,shiftLon+lonOrigen,coord);
		xReal = coord[0];
		yReal = coord[1];

	}

	/**
	 * Inverse of the above: shifts are subtracted after unprojecting, e.g. shiftLat 0.001 and a
	 * pixel reading 40.001 give 40.000.
	 */
	private void setXY(int x, int y) {
		xReal = x;
		yReal = y;
		double [] coord = new double[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xReal,yReal,coord);
		coordCentroMapa.setLatitude(coord[0]-shiftLat);
		coordCentroMapa.setLongitude(coord[1]-shiftLon);

	}

	/**
	 * Also ignored before a map is loaded.
	 */
	private  void irXY(int x, int y) {
		if (!quietoparao){
			if (mapaActual != null){
				setXY(x, y);
				callBackMovimiento();
			}
		}
	}

	/**
	 * mueve la vista al primer punto de la ruta o, si no tiene puntos,
	 * a su primer waypoint
	 */
	private void vetePrimerPuntoRuta(){
		// Jumps to the route's first track point, or to its first waypoint when it has no track
		// points.
		if (rutaActual.getTrack() != null && mapaActual != null){
			PuntoTrack mpt = rutaActual.getTrack().primerPunto();
			if (mpt!=null){
				irLatLon(mpt.lat, mpt.lon);
			} else {
				PuntoInteresMapa poi = rutaActual.getTrack().primerWpt();
				if (poi!=null){
					irLatLon(poi.lat, poi.lon);
				}
			}
		}
	}

	/**
	 * centra el mapa en un waypoint de la ruta
	 * @param wpt indice del waypoint en la ruta
	 */
	private void veteWpt(int wpt){
		// An index beyond the route's waypoints is ignored.
		if (rutaActual.getTrack().wayPoints.size()>wpt && mapaActual != null){
			PuntoInteresMapa poi = rutaActual.getTrack().wayPoints.get(wpt);
			irLatLon(poi.lat, poi.lon);
		}
	}

	/**
	 * Sensor callback; only the heading is used.
	 */
	@Override
	public void notifica(float rumbo, float pitch, float roll) {
		callBackCompass(rumbo, false);
	}

	/**
	 * Registra esta actividad como escucha de la brujula
	 */
	private void activaSensorBrujula() {
		// The dashboard is rebuilt here and in desactivaSensorBrujula because placeDashboard
		// passes the compass flags to DashboardManager.
		mySensorManager = MySensorManager.getMySensorManager();
		mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);
		mySensorManager.addListener(this);
		placeDashboard();
	}

	private void desactivaSensorBrujula() {
		if (mySensorManager!=null){
			mySensorManager.removeListener(this);
		}
		mySensorManager = null;
		placeDashboard();
	}

	/**
	 * Finishes any route load. It shows and positions the route, centres on wptIr or the first
	 * point, then resets wptIr.
	 */
	private void rutaCargada() {
		if (rutaActual.getTrack() != null) {
			muestraRuta = true;
			rutaActual.actualizaPosicionamiento();
			rutaActual.setPintate(true);
			if (wptIr == -1)
				vetePrimerPuntoRuta();
			else
				veteWpt(wptIr);

			wptIr = -1;

			placeDashboard();
			mosaicViewMapa.invalidate();
			resetStatusBar();
		} else
			safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
	}

	private void resetCentroView() {
		centroView.setVisibility(View.VISIBLE);
		if (rotarCursor)
			desactivaModoRotarSoloFlecha();
	}

	/**
	 * Turns off whichever rotation mode is on, checked in this order.
	 */
	private void resetMapMode() {
		if (rotarMapaConBrujula)
			desactivaModoRotarMapaConBrujula();
		else if (rotarMapaDireccionArriba)
			desactivaModoRotarMapaDireccionArriba();
		else if (rotarMapaNorteArriba)
			desactivaModoNorteArriba();
	}

	/**
	 * 1 is compass-rotated, 2 heading-up and 3 north-up; any other value leaves the map unrotated.
	 */
	private void setModoMapa(int which) {
		switch (which) {
		case 1:
			modoRotarMapaConBrujula();
			break;
		case 2:
			modoRotarMapaDireccionArriba();
			break;
		case 3:
			modoNorteUp();
			break;

		}
	}

	private void setCursor(int which) {
		modoRotarSoloFlecha(which);
	}

	/**
	 * Pauses GPS following and schedules runGPSScroll after delayGPSScrolling, unless hand scroll
	 * is on. Without force it acts only while tracking, and the toast and timer restart only if
	 * following was on.
	 */
	private void desactivaScrolling(boolean force) {
		if (force || tracking)
		{
			ultimoMovimiento = System.currentTimeMillis();
			if (force || gpsScrolling) {
				gpsScrolling = false;
				if (tracking) {
					Toast.makeText(getApplicationContext(), R.string.gps_disabling_scrolling, Toast.LENGTH_SHORT).show();
					precisionView.setPintaCentro(true);
				}
				handler.removeCallbacks(runGPSScroll);
				if (!hand_scroll)
					handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling);
			}
		}
	}

	/**
	 * Starts measuring at the current centre. Both line ends start at the same pixel, and the
	 * distance text replaces the scale.
	 */
	private void activaLineaUltPunto() {
		muestraDistanciaPuntoVerde = true;
		coodUltimoPuntoTracking.set(coordCentroMapa);
		if (aplicacion.muestraDistanciaUltimaPosicion) {
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xReal, yReal);
			lineToPositionView.setLastPosition(xReal, yReal);
		}
		muestraDistanciaPuntoVerde = true;
		textViewDistancia.setText("");
		textViewDistancia.setVisibility(View.VISIBLE);
		lnrLoScale.setVisibility(View.GONE);
	}

	private void desactivaLineaUltPunto() {
		lineToPositionView.setPintate(false);
		muestraDistanciaPuntoVerde = false;
		textViewDistancia.setVisibility(View.GONE);
		lnrLoScale.setVisibility(View.VISIBLE);

	}

	/**
	 * Steps the digital factor up niveles entries, clamped to maxZoom, e.g. from 12 (3x) by 5 it
	 * stops at 14 (10x). niveles 0 reapplies the current factor.
	 */
	private void hacerZoomUpDigital(int niveles) {
		if (zoomActual <= maxZoom) {
			int fin = zoomActual + niveles;
			if (fin > maxZoom)
				fin = maxZoom;
			zoomActual = fin;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	/**
	 * Steps down, clamped at index 0 (0.01).
	 */
	private void hacerZoomDownDigital(int niveles) {
		if (zoomActual >= 0) {
			int fin = zoomActual - niveles;
			if (fin < 0)
				fin = 0;
			zoomActual = fin;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	/**
	 * Applies one factor to MosaicView and every overlay so they stay aligned; during a pinch, val
	 * need not be one of zooms.
	 */
	private void setZoomDigital(float val) {
		mosaicViewMapa.setImageZoom(val, true);
		rutaActual.setNivelZoom(val);
		trackActual.setNivelZoom(val);
		lineToNextWpt.setNivelZoom(val);

		lineToPositionView.setNivelZoom(val);
		precisionView.setNivelZoom(val);
		setZoomObs();
		actualizaDashboard(4);
		// The scale shrinks with zoom, e.g. 150 at factor 2 shows 75.
		int x = (int) (metrosEscala / val);
		textViewScale.setText(StringUtilities.df2.format((aplicacion.coefUnitsDist * x)) + aplicacion.unitsDist);

		callBackPrecision();
	}

	/**
	 * Moves niveles layers deeper on the current map, clamped to the last layer. Nothing happens
	 * on the last layer or during a map switch.
	 */
	private void hacerZoomUp(int niveles) {
		if (!quietoparao) {
			if (indiceCapaMapaActual < mapaActual.capasMapa.length - 1) {
				cargaMapa(
						mapaActual,
						(indiceCapaMapaActual + niveles < mapaActual.capasMapa.length) ?
								indiceCapaMapaActual + niveles : mapaActual.capasMapa.length - 1,
						true,
						coordCentroMapa,
						null);
			}
		}
	}

	/**
	 * Zoom-in policy by modo. Modo 2 is always digital. At native digital zoom below the last
	 * layer, the next layer loads, as it also does for modo 1 when zoomed past native. Otherwise
	 * modo 0 steps digitally, modo 1 first returns to native zoom, and offline maps with
	 * zoomAutoload look for a more detailed map here. E.g. preZoom 0, zoomActual 8 on layer 3 of
	 * 10 loads layer 4.
	 */
	private void hacerZoomUp(int quien, int modo) {
		if (mapaActual != null) {
			if (!quietoparao) {

				if (modo == 2) {
					hacerZoomUpDigital(1);
				} else if ((zoomActual - aplicacion.preZoom != 8 &&
						!((zoomActual - aplicacion.preZoom > 8) && modo == 1)) ||
						indiceCapaMapaActual >= mapaActual.capasMapa.length - 1) {

					if (zoomActual - aplicacion.preZoom != 8 && modo == 0) {
						hacerZoomUpDigital(1);
					} else if (modo == 1 && zoomActual - aplicacion.preZoom < 8) {
						resetZoom();
					} else if (!mapaActual.online && aplicacion.zoomAutoload) {

						// One absolute level deeper is searched for, e.g. capaInicio 5 and
						// nivelCapa 3 ask for level 9.
						ArrayList<MapaRaiz> mmc = 
							aplicacion.mapasOffManager.mapaAquiCapasNoActualDown(
									coordCentroMapa.getLongitude(),
									coordCentroMapa.getLatitude(),
									mapaActual);
						if (mmc.size() > 0) {
							cargaMapaDistintoActual(
									mmc,
									mapaActual.capaInicio + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa + 1);
						} else {
							if (modo == 0)
								hacerZoomUpDigital(1);
							else
								hacerZoomUpDigital(0);
						}
					} else
					{
						if (modo == 0)
							hacerZoomUpDigital(1);
						else
							hacerZoomDownDigital(0);
					}
				} else {

					cargaMapa(mapaActual, indiceCapaMapaActual + 1, true, coordCentroMapa, null);
				}
			}
		}
	}

	/**
	 * Moves niveles layers toward index 0, clamped there.
	 */
	private void hacerZoomDown(int niveles) {
		if (!quietoparao) {
			if (indiceCapaMapaActual > 0) {
				cargaMapa(
						mapaActual,
						(indiceCapaMapaActual - niveles >= 0) ?
								indiceCapaMapaActual - niveles : 0,
						true,
						coordCentroMapa,
						null);
			}
		}
	}

	/**
	 * Mirror of hacerZoomUp(int,int). At native digital zoom above layer 0, the previous layer
	 * loads. Otherwise modo chooses between digital steps, a return to native zoom, and, for
	 * offline maps with zoomAutoload, a less detailed map here.
	 */
	private void hacerZoomDown(int quien, int modo) {
		if (mapaActual != null) {
			if (!quietoparao) {
				if (modo == 2) {
					hacerZoomDownDigital(1);
				} else if ((zoomActual - aplicacion.preZoom != 8 &&
						!((zoomActual - aplicacion.preZoom < 8) && modo == 1)) ||
						indiceCapaMapaActual <= 0)
				{
					if (zoomActual - aplicacion.preZoom != 8 && modo == 0) {
						hacerZoomDownDigital(1);
					} else if (modo == 1 && zoomActual - aplicacion.preZoom > 8) {
						resetZoom();
					} else if (!mapaActual.online && aplicacion.zoomAutoload) {

						ArrayList<MapaRaiz> mmc = 
							aplicacion.mapasOffManager.mapaAquiCapasNoActualUp(
									coordCentroMapa.getLongitude(),
									coordCentroMapa.getLatitude(),
									mapaActual);
						if (mmc.size() > 0) {
							// One absolute level shallower, e.g. 5 + 3 - 1 = 7.
							cargaMapaDistintoActual(
									mmc,
									mapaActual.capaInicio + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa - 1);
						} else {
							if (modo == 0)
								hacerZoomDownDigital(1);
							else
								hacerZoomDownDigital(0);
						}
					} else
					{
						if (modo == 0)
							hacerZoomDownDigital(1);
						else
							hacerZoomDownDigital(0);
					}
				} else {
					cargaMapa(mapaActual, indiceCapaMapaActual - 1, true, coordCentroMapa, null);
				}
			}
		}
	}

	/**
	 * Back to the preferred starting factor, index 8 plus preZoom.
	 */
	private void resetZoom() {
		zoomActual = aplicacion.preZoom + 8;
		setZoomDigital(zooms[zoomActual]);
	}

	/**
	 * Reapplies an index; onResume uses it to restore a digital zoom.
	 */
	private void hacerZoom(int nivel) {
		zoomActual = nivel;
		setZoomDigital(zooms[zoomActual]);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	// Rotates a screen displacement into map coordinates according to the current map orientation
	private float[] toMapDistance(float distanceX, float distanceY) {

		// Standard 2D rotation by angle a in radians (0.017453293 is π/180). Heading-up uses skew
		// plus bearing, north-up the skew, and compass mode skew plus azimuth, falling through
		// unrotated when azimut is 0. E.g. a 90-degree angle turns (10, 0) into (0, 10).
		double a;

		if (rotarMapaDireccionArriba) {
			a = (derivaPlano + (coordActualesGPS != null ? coordActualesGPS.getBearing() : 0)) * 0.017453293;
			double calculatedX = distanceX * Math.cos(a) - distanceY * Math.sin(a);
			double calculatedY = distanceX * Math.sin(a) + distanceY * Math.cos(a);
			cacheToMapDistance[0] = (float) calculatedX;
			cacheToMapDistance[1] = (float) calculatedY;
		} else if (rotarMapaNorteArriba) {
			a = derivaPlano * 0.017453293;
			double calculatedX = distanceX * Math.cos(a) - distanceY * Math.sin(a);
			double calculatedY = distanceX * Math.sin(a) + distanceY * Math.cos(a);
			cacheToMapDistance[0] = (float) calculatedX;
			cacheToMapDistance[1] = (float) calculatedY;
		} else if (rotarMapaConBrujula && azimut != 0) {
			a = (derivaPlano + azimut) * 0.017453293;
			double calculatedX = distanceX * Math.cos(a) - distanceY * Math.sin(a);
			double calculatedY = distanceX * Math.sin(a) + distanceY * Math.cos(a);
			cacheToMapDistance[0] = (float) calculatedX;
			cacheToMapDistance[1] = (float) calculatedY;
		} else {
			cacheToMapDistance[0] = distanceX;
			cacheToMapDistance[1] = distanceY;
		}

		return cacheToMapDistance;
	}

	/**
	 * The first drag while following GPS freezes following and starts the measuring line from the
	 * old centre. onTrackballEvent and the D-pad keys call this with null events.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		float f[] = toMapDistance(distanceX, distanceY);
		float distanceXcalculated = f[0];
		float distanceYcalculated = f[1];

		if (tracking && gpsScrolling && !hand_scroll) {
			this.activaLineaUltPunto();
			this.desactivaScrolling(false);
		}
		ultimoMovimiento = System.currentTimeMillis();
		// Screen pixels become map pixels by dividing by the zoom factor, e.g. 30 at factor 2
		// moves 15.
		irXY(xReal + (int) (distanceXcalculated / zooms[zoomActual]), yReal + (int) (distanceYcalculated / zooms[zoomActual]));
		actualizaDashboard(2);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Equals MSG_HIDE_BAR, so handler's MSG_HIDE_BAR case handles these delayed hides.
	 */
	private static final int MSG_LAYOUT_DESAPARECE = 11;

	/**
	 * Replaces any pending hide of v with one 10 s from now; pending messages are matched by the
	 * view object.
	 */
	private void postHideLayout(View v) {
		handler.removeMessages(MSG_LAYOUT_DESAPARECE, v);
		if (v != null) {
			Message msg = handler.obtainMessage(MSG_LAYOUT_DESAPARECE);
			msg.obj = v;
			handler.sendMessageDelayed(msg, 10000);
		}
	}

	// Screen edges touched, as bit flags
	final static private int PAN_TOCA_UP = 0x00000001;
	final static private int PAN_TOCA_DOWN = 0x00000002;
	final static private int PAN_TOCA_LEFT = 0x00000004;
	final static private int PAN_TOCA_RIGHT = 0x00000008;

	/**
	 * Shows the panels whose bits are in tocado and schedules their auto-hide according to
	 * preferences. It then resets tocado to -1 so the same request is not repeated.
	 */
	private void visibiliza() {
		if (tocado != -1) {
			if ((tocado & PAN_TOCA_UP) != 0) {
				lnrLoUpWrapper.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) {
					postHideLayout(lnrLoUpWrapper);
				}
			}
			if ((tocado & PAN_TOCA_LEFT) != 0) {
				lnrLoLeft.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) {
					postHideLayout(lnrLoLeft);
				}
			}

			if ((tocado & PAN_TOCA_RIGHT) != 0) {
				lnrLoRight.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) {
					postHideLayout(lnrLoRight);
				}
			}

			if ((tocado & PAN_TOCA_DOWN) != 0) {
				scvDashboard.setVisibility(View.VISIBLE);
				lnrLoDown.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) {
					postHideLayout(lnrLoDown);
				}

				if (aplicacion.autohide) {
					postHideLayout(scvDashboard);
				}
			}
		}
		tocado = -1;
	}

	/**
	 * Taps are checked in order. A second tap within 300 ms goes to tapTapPress. With the map
	 * constructor open, the tap adds a selector point. A tap near an edge whose panel is hidden
	 * reveals it 300 ms later. Anything else opens a popup for a waypoint under the finger.
	 * Returns false when nothing was hit.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		int y = (int) e.getRawY();
		int x = (int) e.getRawX();
		long tempT = System.currentTimeMillis();

		if (tempT - ultimaTecla < 300) {
			ultimaTecla = 0;
			tocado = -1;
			tapTapPress(e);
			return true;
		} else {
			ultimaTecla = tempT;
		}

		int posMapa[] = xyPantallaToMapa(x, y);
		if (mapConstructorOn) {
			double[] coord = new double[2];
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(
					posMapa[0],
					posMapa[1],
					coord);

			PuntoMapa p = new PuntoMapa(
					posMapa[0],
					posMapa[1],
					coord[1],
					coord[0],
					0.0f);

			pint.addPoint(p);
			mosaicViewMapa.invalidate();
			return true;
		} else if (y <= (lnrLoDashUp.getHeight() + 80) * aplicacion.dips) {
			if (!lnrLoUpWrapper.isShown()) {
				tocado = PAN_TOCA_UP;
				handler.postDelayed(runVisibiliza, 300);
				return true;
			}
		} else if (y > altoPantalla - 80 * aplicacion.dips) {
			if (!scvDashboard.isShown() || !lnrLoDown.isShown()) {
				tocado = PAN_TOCA_DOWN;
				handler.postDelayed(runVisibiliza, 300);
				return true;
			}
		} else if (x < 80 * aplicacion.dips && y > 80 * aplicacion.dips && y < altoPantallaR - 80 * aplicacion.dips) {
			if (!lnrLoLeft.isShown()) {
				tocado = PAN_TOCA_LEFT;
				handler.postDelayed(runVisibiliza, 300);
				return true;
			}
		} else if (x > anchoPantallaR - 80 * aplicacion.dips && y > 80 * aplicacion.dips && y < altoPantallaR - 80 * aplicacion.dips) {
			if (!lnrLoRight.isShown()) {
				tocado = PAN_TOCA_RIGHT;
				handler.postDelayed(runVisibiliza, 300);
				return true;
			}
		}
		// Track waypoints are tried first, then route waypoints at the same spot.
		PuntoInteresMapa poi = trackActual.tap(posMapa[0], posMapa[1], zooms[zoomActual]);
		boolean trackpoi = true;
		boolean isfake = false;
		if (poi == null) {
			poi = rutaActual.tap(posMapa[0], posMapa[1], zooms[zoomActual]);
			trackpoi = false;
		} else
			isfake = poi instanceof PuntoInteresMapa.FakePuntoInteresMapa;

		if (poi != null) {

			ScrollView sc 
				= (ScrollView) getLayoutInflater().inflate(
						R.layout.lista_wpt, null);
			LinearLayout ll 
				= (LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
			TextView nombre = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
			nombre.setVisibility(View.GONE);
			ViewConstructor vc = new ViewConstructor();
			View llo;
			float d[] = new float[1];
			Location.distanceBetween(
					poi.lat,
					poi.lon,
					coordCentroMapa.getLatitude(),
					coordCentroMapa.getLongitude(),
					d);

			// Temporary points get save toggles and, when not logging, save-only. Track points get
			// go, delete, edit, navigate and geocache; route points get only go, geocache and
			// navigate.
			if (isfake)
				llo = vc.dameViewWpt(
						this,
						poi,
						-1,
						StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist) + aplicacion.unitsDist,
						noGrabar,
						logging ? null : grabaSolo,
						lgeocache,
						null, null);
			else if (trackpoi)
				llo = vc.dameViewWpt(
						this,
						poi,
						1,
						StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist) + aplicacion.unitsDist,
						lirA,
						ldelete,
						ledit,
						lirAGoogleNav,
						lgeocache);
			else
				llo = vc.dameViewWpt(
						this,
						poi,
						2,
						StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist) + aplicacion.unitsDist,
						lirA,
						lgeocache,
						null,
						lirAGoogleNav,
						null);

			ll.addView(llo);

			progressDialog = (new AlertDialog.Builder(this))
			.setIcon(R.drawable.logoorux48)
			.setView(sc)
			.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progressDialog = null;
					}
				})
			.create();

			if (!isfake)
				progressDialog.setTitle(R.string.editar_wpts);

			progressDialog.show();
			return true;
		}
		return false;
	}

    /**
     * Two-finger gestures: a second finger landing more than 2 pixels away sets ROTA. The first
     * move of 15 or more (spacing change plus vertical drift) then chooses ZOOM, a live digital
     * zoom by spacing ratio, or ROTAUP, a tilt of 2 per event. Lifting ends a zoom through
     * calculaZoom and blocks events for 300 ms. Other events go to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        if (System.currentTimeMillis() - waitingNoMoveTime < 300) {
            return true;
        }
        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (mode == ZOOM) {
                    calculaZoom(oldDist, newDist);
                    waitingNoMoveTime = System.currentTimeMillis();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 2f) {
                    mode = ROTA;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ROTA) {
                    float oldYY = oldY;
                    newDist = spacing(event);
                    if (Math.abs(newDist - oldDist) + Math.abs(oldYY - oldY) < 15) {
                        oldY = oldYY;
                        break;
                    }
                    // A ratio under 0.4 means mostly vertical movement, e.g. a spacing change of 4
                    // with a vertical drift of 20 gives 0.2, a tilt.
                    if (oldYY - oldY != 0 && Math.abs((newDist - oldDist) / (oldYY - oldY)) < 0.4f) {
                        mode = ROTAUP;
                    } else {
                        mode = ZOOM;
                    }
                }
                if (mode == ZOOM) {
                    newDist = spacing(event);
                    if (newDist > 2f) {
                        float scale = newDist / oldDist; /* scale > 1 means zoom in, scale < 1 means zoom out */
                        // Scales the current factor on each event, e.g. factor 1 and ratio 1.1 set
                        // 1.1, while zoomActual keeps its index.
                        setZoomDigital(zooms[zoomActual] + (scale - 1) * zooms[zoomActual]);
                    }
                } else if (mode == ROTAUP) {
                    float oldYY = oldY;
                    newDist = spacing(event);
                    if (oldYY - oldY > 0) {
                        mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva() - 2f);
                    } else {
                        mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva() + 2f);
                    }
                }
                break;
        }
        if (mode == ROTA || mode == ZOOM || mode == ROTAUP) {
            return true;
        } else {
            return gestureScanner.onTouchEvent(rawEvent);
        }
    }

    /**
     * Pinch-start and tilt modes; they share the values 2 and 4 with ZOOMoDOWN and DOWN.
     */
    private final int ROTA = 2;
    private final int ROTAUP = 4;

    /**
     * Turns a finished pinch into steps: log2 of the spacing ratio plus one, e.g. doubling gives 2
     * and a ratio of 1.5 gives 1. If the steps would pass native zoom (index 8) and another layer
     * exists, the excess becomes layer changes; otherwise digital steps are taken. zoom_pinch 2
     * keeps everything digital.
     */
    private void calculaZoom(float oldDist, float newDist) {
        int zoomFactor;
        if (newDist > oldDist) {
            zoomFactor = (int) (Math.log(newDist / oldDist) / Math.log(2)) + 1;
            if (aplicacion.zoom_pinch != 2 && zoomActual + zoomFactor > 8
                    && indiceCapaMapaActual < mapaActual.capasMapa.length - 1) {
                hacerZoomUp(zoomFactor - (8 - zoomActual));
            } else {
                if (zoomActual == 8 && indiceCapaMapaActual == mapaActual.capasMapa.length - 1) {
                    hacerZoomUp(0, aplicacion.zoom_pinch);
                } else {
                    if (zoomActual < maxZoom) {
                        hacerZoomUpDigital(zoomFactor);
                    } else {
                        hacerZoomUpDigital(0);
                    }
                }
            }
        } else if (newDist < oldDist) {
            zoomFactor = (int) (Math.log(oldDist / newDist) / Math.log(2)) + 1;
            if (aplicacion.zoom_pinch != 2 && zoomActual - zoomFactor < 8
                    && indiceCapaMapaActual > 0) {
                hacerZoomDown(zoomFactor - (zoomActual - 8));
            } else {
                if (zoomActual == 8 && indiceCapaMapaActual == 0) {
                    hacerZoomDown(0, aplicacion.zoom_pinch);
                } else {
                    if (zoomActual > 0) {
                        hacerZoomDownDigital(zoomFactor);
                    } else {
                        hacerZoomDownDigital(0);
                    }
                }
            }
        }
    }

    // Measure the distance between two fingers for a pinch-to-zoom.
    /**
     * Funcion que obtiene la distancia entre los dos dedos que han tocado la
     * pantalla. Sirve para calcular el gesto de Pinch To Zoom
     * <p>
     * <b>Parametros:</b>
     * <p>
     * <code>event</code> -- El MotionEvent que ha provocado el evento
     */
    private float spacing(WrapMotionEvent event) {
        // Also stores the first pointer's y in oldY as a side effect, which onTouchEvent uses to
        // detect tilting.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        oldY = event.getY(0);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Funcion que se ejecuta con los eventos del track-ball. En este caso hace scroll de la pantalla
     * cuando el dispositivo lo soporta
     * <p>
     * <b>Parametros:</b>
     * <p>
     * <code>event</code> -- Nuevo evento de la bola de desplazamiento
     * <p>
     * <b>Returns:</b>
     * <p>
     * true
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball movement is scaled by 100 and scrolled like a drag; a press toggles the
        // panels.
        if (aplicacion.trackBallActivado && event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX();
            float y = event.getRawY();
            x = x * 100;
            y = y * 100;
            onScroll(null, null, x, y);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            centroPulsado();
        }
        return true;
    }

    /**
     * If the top panel is showing, it hides all four panels and removes pending hide messages
     * (code 11); otherwise it reveals all of them (tocado 15).
     */
    private void centroPulsado() {
        if (lnrLoUpWrapper.isShown()) {
            handler.removeMessages(11);
            lnrLoUpWrapper.setVisibility(View.GONE);
            lnrLoDown.setVisibility(View.GONE);
            lnrLoLeft.setVisibility(View.GONE);
            lnrLoRight.setVisibility(View.GONE);
        } else {
            tocado = 15;
            visibiliza();
        }
    }

    /**
     * Listener del evento al soltar una tecla
     *
     * <p>
     * <b>Parametros:</b>
     *
     * <p>
     * <code>keyCode</code> -- Codigo de la tecla pulsada
     *
     * <p>
     * <code>event</code> -- Evento disparado
     *
     * <p>
     * <b>Returns:</b>
     *
     * <p>
     * <code>true</code> -- Si se ha gestionado el evento
     *
     * <p>
     * <code>false</code> -- Si no se ha gestionado el evento
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are always consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Listener del evento de pulsar una tecla en especial
     *
     * <p>
     * <b>Parametros:</b>
     *
     * <p>
     * <code>keyCode</code> -- Codigo de la tecla pulsada
     *
     * <p>
     * <code>event</code> -- Evento disparado
     *
     * <p>
     * <b>Returns:</b>
     *
     * <p>
     * <code>true</code> -- Si se ha gestionado el evento
     *
     * <p>
     * <code>false</code> -- Si no se ha gestionado el evento
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is refused while logging. Otherwise it needs a second press within 4 s, which saves
        // the map position, stops tracking and returns with code 0. D-pad keys move 10 pixels per
        // press, the centre key toggles panels, and volume keys zoom when zoom_vol_en is set.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && logging) {
            Toast.makeText(getApplicationContext(),
                    R.string.disable_logging, Toast.LENGTH_LONG).show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
            if ((System.currentTimeMillis() - lastTimeBack) < 4000) {
                mosaicViewMapa.reciclaBitmaps();
                PrefManager.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
                if (mapaActual != null) {
                    mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
                    mapaActual.getDownloader().setCacheSize(0);
                }
                if (tracking) {
                    desactivaTracking();
                }
                backMainScreen(0);
            } else {
                lastTimeBack = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), getString(R.string.pulse_again), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            centroPulsado();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            onScroll(null, null, 0, 10);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onScroll(null, null, -10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            onScroll(null, null, 10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            onScroll(null, null, 0, -10);
            return true;
        } else if (aplicacion.zoom_vol_en
                && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            hacerZoomDown(0, aplicacion.zoom_vol);
            return true;
        } else if (aplicacion.zoom_vol_en
                && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            hacerZoomUp(0, aplicacion.zoom_vol);
            return true;
        }
        return handled;
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code: 0 preferences or profiles, 98 trip computer, 363/666 track
        // and waypoint managers, 4554 search or waypoint creation, MODIFICAR edited waypoint, 9889
        // map download, 45678 route file, 99999 photo, 7766677 and 77611677 Bluetooth enabling,
        // 8778778 map selector. Manager results are saved to the database afterwards when the
        // track has an id.
        int dev;
        boolean cambioWpts = false;
        switch (requestCode) {
            case 0: // Vuelta de preferencias
                {
                    // When the preference did not change but the live state differs from it, the
                    // live state is passed to cambiaAutorrotacion first; restauraPreferencias then
                    // applies the preference.
                    final boolean autorotationTemp = aplicacion.autorotation;
                    boolean autorrotacionTemp2 = autorrotacionActivada;
                    aplicacion.restorePreferences();
                    if (autorotationTemp == aplicacion.autorotation && autorotationTemp != autorrotacionTemp2) {
                        cambiaAutorrotacion(autorrotacionActivada);
                    }
                    restauraPreferencias();
                    restauraPreferenciasUI();
                    placeDashboard();
                    placeButtons();
                    resetCentroView();
                    setCursor(aplicacion.modoCursor);
                }
                break;
            case 98: // Cambio de estado del logging
                // Adopts logging started in the trip computer, or drops the flags when the logger
                // stopped there.
                if (!logging && trackActual.isLogging()) {
                    if (!tracking) {
                        tracking = true;
                    }
                    trackActual.anyadeCallMe(callMeNewLocation);
                    logging = true;
                    startService();
                    resetStatusBar();
                    placeDashboard();
                } else if (logging && !trackActual.isLogging()) {
                    logging = false;
                    pulsometroActivo = false;
                    liveTracking = false;
                    resetStatusBar();
                    placeDashboard();
                }
                break;
            case 363:
            case 666:
                cambioWpts = true;
                if (data != null) {
                    if (resultCode == 363) {
                        if (logging) {
                            Toast.makeText(getApplicationContext(), R.string.disable_logging_first, Toast.LENGTH_LONG).show();
                            break;
                        }
                        long t = data.getLongExtra("track", -1);
                        if (t > -1) {
                            cargaTrack(t);
                        }
                    } else if (resultCode == 364) {
                        long t = data.getLongExtra("route", -1);
                        if (t > -1) {
                            cargaRuta(t, null, null, false);
                        }
                    } else if (resultCode == 636 || resultCode == 696) {
                        long[] wpts = data.getLongArrayExtra("wpts");
                        loadPois(wpts, resultCode);
                    } else if (resultCode == 686 || resultCode == 575) {
                        long[] wpts = data.getLongArrayExtra("ruta");
                        startRutaFromPois(wpts, resultCode);
                    }
                }
                break;
            case 4554:
                if (data != null) {
                    final long wpt_id = data.getLongExtra("wpt_id", -1);
                    if (wpt_id > -1) {
                        final PuntoInteresMapa mp = PuntoInteresMapa
                                .poiFromDB(wpt_id);
                        if (mp != null && mp.id > -1) {
                            trackActual.anyadeWpt(mp, false);
                            mp.updateFromDB();
                            if (mapaActual != null) {
                                irLatLon(mp.lat, mp.lon);
                            }
                        }
                    } else {
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        if (!Double.isNaN(lat + lon) && mapaActual != null) {
                            irLatLon(lat, lon);
                        }
                    }
                }
                break;
            case ActivityWptCreation.MODIFICAR:
                if (data != null) {
                    final long wpt_id = data.getLongExtra("wpt_id", -1);
                    if (wpt_id > -1) {
                        final PuntoInteresMapa mp = PuntoInteresMapa.poiFromDB(wpt_id);
                        if (mp != null && mp.id > -1) {
                            trackActual.anyadeWpt(mp, true);
                        }
                    }
                }
                break;
            case 9889: // Nuevo mapa
                if (data != null && data.getBooleanExtra("newMap", false)) {
                    restauraBaseDatosMapas();
                }
                break;
            case 45678:
                if (resultCode == RESULT_OK && data != null) {
                    final String filename = data.getData().getPath();
                    if (filename != null) {
                        cargaRuta(-1, filename, null, false);
                    }

                }
                break;
            case 99999:
                if (data != null || photoUri != null) {
                    final Uri photoUri;
                    if (this.photoUri != null) {
                        photoUri = this.photoUri;
                    } else {
                        photoUri = data.getData();
                    }
                    if (photoUri != null) {
                        final Cursor c = getContentResolver().query(photoUri,
                                new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            final String cadena = c.getString(0);
                            final File f = new File(cadena == null ? "" : cadena);
                            if (f.exists() && f.length() > 0) {
                                int cont = trackActual.track.wayPoints.size();
                                if (cont > 0) {
                                    PuntoInteresMapa poi = trackActual.track.wayPoints.get(cont - 1);
                                    final WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.IMAGEN, cadena, 0);
                                    poi.extensiones.add(wptExt);
                                    poi.updateFromDB();
                                }
                            }
                        }
                        if (c != null) c.close();
                    }
                }
                this.photoUri = null;
                break;

            case 7766677:
                dev = BluetoothService.isBTEnabled();
                if (dev == 0) {
                    if (aplicacion.externalGpsMac.length() == 17) {
                        GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                    }
                }
                break;
            case 8778778:
                if (resultCode == 99) {
                    String i = data.getStringExtra("mapaName");
                    if (i != null) {
                        cargaMapaOnline(i, 0, false);
                    } else {
                        long l = data.getLongExtra("mapaId", -1);
                        if (l > -1) {
                            cargaMapaOffline(l);
                        }
                    }
                }
                break;
            case 77611677:
                dev = BluetoothService.isBTEnabled();
                if (dev == 0) {
                    activaHeartRate();
                }
                break;
        }

        //Actualizamos la BD si nos lo han pedido
        if (cambioWpts && trackActual.track.id != -1) {
            trackActual.track.actualizaWptsBD(handler);
        }

        mosaicViewMapa.invalidate();
    }

    private Location loadPois(long[] wpts, int resultCode) {
        Location res = null;
        if (wpts != null && wpts.length > 0) {
            Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            if (rutaActual.getTrack() == null) {
                rutaActual.setTrack(new Track());
            }
            wptIr = rutaActual.getTrack().wayPoints.size();
            PuntoInteresMapa.addPuntosFromDB(rutaActual.getTrack().wayPoints, wpts);
            if (wptIr < rutaActual.getTrack().wayPoints.size()) {
                PuntoInteresMapa pt = rutaActual.getTrack().wayPoints.get(wptIr);
                res = new Location(coordCentroMapa);
                res.setLatitude(pt.lat);
                res.setLongitude(pt.lon);
            }
            rutaCargada();
            wptIr = -1;
            if (resultCode == 696) {
                muestraWpts(1);
            }
            if (wptNavigation) {
                rutaActual.resetDistanciaFinalWptNav();
            }
        }
        return res;
    }

    private Location startRutaFromPois(long[] wpts, int resultCode) {
        Location res = null;
        if (wpts != null && wpts.length > 0) {
            Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            final Track temp = new Track();
            PuntoInteresMapa.addPuntosFromDB(temp.wayPoints, wpts);
            final ArrayList<PuntoTrack> ptm = new ArrayList<PuntoTrack>();
            temp.anyadeSegmento();
            temp.trkActual.trackPoints = ptm;
            for (PuntoInteresMapa wpw : temp.wayPoints) {
                ptm.add(new PuntoTrack(wpw.lon, wpw.lat, wpw.alt, 0L));
            }
            temp.restetAnalisis(true);
            rutaActual.setTrack(temp);
            rutaCargada();
            if (temp.wayPoints.size() > 0) {
                res = new Location(coordCentroMapa);
                PuntoInteresMapa pt = rutaActual.getTrack().wayPoints.get(0);
                res.setLatitude(pt.lat);
                res.setLongitude(pt.lon);
            }
            if (resultCode == 575) {
                if (routing) {
                    gestionaRouting(2);
                } else if (wptNavigation || geocaching) {
                    gestionaRouting(3);
                }
                gestionaRouting(3);
                if (!logging) {
                    c_start_stopLogging();
                }
            } else {
                showDialog(654645);
            }
        }
        return res;
    }

    private void startService() {
        final Intent i = new Intent(ActivityMap.this, GpsService.class);
        startService(i);
        bindService(new Intent(ActivityMap.this, GpsService.class),
                mConnectionStart, Context.BIND_AUTO_CREATE);
    }

    private void stopService() {
        bindService(new Intent(ActivityMap.this, GpsService.class),
                mConnectionStop, Context.BIND_AUTO_CREATE);
    }

    private void restoreFromService() {
        final Intent i = new Intent(ActivityMap.this, GpsService.class);
        startService(i);
        bindService(new Intent(ActivityMap.this, GpsService.class),
                mConnectionRestore, Context.BIND_AUTO_CREATE);
    }

    /* Cambio de configuracion */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* Pausado de la actividad */
    @Override
    protected void onPause() {
        super.onPause();

        if (qa != null) {
            qa.dismiss();
        }
        if (mapaActual != null) {
            mapaActual.getDownloader().closeSource();
            mapaActual.getDownloader().setHandler(null);
            mosaicViewMapa.reciclaBitmaps();
            mosaicViewMapa.setDibujate(false);
        }
        paused = true;
        if (logging) {
            final Notification notification = new Notification(R.drawable.logginggrey,
                    getText(R.string.msg_logging), System.currentTimeMillis());
            if (aplicacion.ledNotify) {
                notification.ledARGB = 0xff995171;
                notification.ledOnMS = 200;
                notification.ledOffMS = 4000;
                notification.flags = Notification.FLAG_SHOW_LIGHTS;
            }
            final Intent notificationIntent = new Intent(this, ActivityMap.class);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            notification.setLatestEventInfo(getApplicationContext(), "TinyTAB",
                    getText(R.string.msg_logging), contentIntent);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                    1, notification);
        } else if (tracking && !routing && !wptNavigation && !geocaching) {
            desactivaTracking();
            tracking = true;
        }
        if (muestraBrujula || rotarMapaConBrujula) {
            desactivaSensorBrujula();
        }
        handler.removeMessages(18);
    }

	@Override
	protected void onResume()  {
		super.onResume();
		deleteState();
		if (mapaActual!=null){
			if (!mapaActual.getDownloader().openSource(aplicacion.directorioMapas)){
				Toast.makeText(this,R.string.error_open_map, Toast.LENGTH_LONG).show();
			}
			mosaicViewMapa.retomaDownloaderHandler();
			if (!cargandoMapa) {
				mosaicViewMapa.setDibujate(true);
			}
		}
		paused=false;
		if (rotarMapaDireccionArriba){
			mosaicViewMapa.setAngulo(derivaPlano+trackActual.rumbo);
		}
		if (logging==true){
			NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(1);	
			if (coordActualesGPS!=null){
	        	callBackGPS(coordActualesGPS);
	        }
			startService();
			
        }else {
			if (tracking && (!GpsManager.getGpsManager().requestingUpdates)){
				if (gpsExterno) {
					if (BluetoothService.isBTEnabled()==0){
						GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
					}else {
						desactivaTracking();
					}
				}else {
					activaTracking(gpsExterno);
				}
			}
			irXY(xReal, yReal);
			if (zoomActual!=8){
				hacerZoom(zoomActual);
			}
			actualizaDashboard(63);
        }
		if (muestraBrujula || rotarMapaConBrujula){ 
		 activaSensorBrujula();
		}
		resetStatusBar();
		
		// MSG_REFRESH is scheduled 58 seconds after every resume.
		handler.sendEmptyMessageDelayed(MSG_REFRESH, 58000L);
	}

	@Override
	protected void onDestroy()  {
		destroyed=true;
		if (mosaicViewMapa!=null) {
			mosaicViewMapa.destruyeRecolocador();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		if (mapaActual!=null){
			if (logging) {
				trackActual.track.updateTrackLogCompletoDB(null); // para persistir en el caso de que se mate la app.
			}
			outState.putLong("track", trackActual.track.id);
			outState.putString("mapa", mapaActual.mapName);
			outState.putBoolean("online", mapaActual.online);
			outState.putString("onlineSource", mapaActual.mapName);
			boolean[] arr={tracking,logging,muestraRuta,trackingAlInicioLogging,pulsometroActivo};
			outState.putBooleanArray("status", arr);
			outState.putDouble("x", coordCentroMapa.getLongitude());
			outState.putDouble("y", coordCentroMapa.getLatitude());
			outState.putInt("zoom", zoomActual);
			outState.putBoolean("autoLoadMap",aplicacion.autoLoadMap);
			outState.putBoolean("autoLoadMapAlways",aplicacion.autoLoadMapAlways);
			outState.putInt("gpsStatus", modoGps);
			outState.putInt("indiceCapaMapaActual", indiceCapaMapaActual);
			outState.putBoolean("externalgps", gpsExterno);
			Track tr=rutaActual.getTrack(); 
			if (tr!=null){
				if (tr.id>-1)outState.putLong("ruta", tr.id);
				else if (tr.filePath!=null)outState.putString("rutaFile", tr.filePath);
				else outState.putLong("ruta", -1);
			}else outState.putLong("ruta", -1);
			// si hay logging, persistimos el estado en fichero
			if (logging)
				try {
					FileOutputStream fos=openFileOutput(STATE_, MODE_PRIVATE);
					Parcel p=Parcel.obtain();
					outState.writeToParcel(p, 0);
					fos.write(p.marshall());
					fos.flush();
					fos.close();	
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
			}			
		}
	}

	private void deleteState() {
		// borro el estado persistido si lo hubiese
		File f = getFilesDir();
		if (f!=null && f.exists()){ 
			f=new File(f, STATE_);
			if (f!=null && f.exists()){
				f.delete();
			}
		}		
	}

	private Bundle restoreFromState() {
		Bundle bundle=null;
		try {
			FileInputStream img = openFileInput(STATE_);
			BufferedInputStream in = new BufferedInputStream(img,256);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream,256);
			try {
				copy(in, out,256);
			} finally {
				in.close();
			}
			out.flush();
			byte[]data=dataStream.toByteArray();
			Parcel p=Parcel.obtain();
	        p.unmarshall(data, 0, data.length);
	        p.setDataPosition(0);
	        bundle=p.readBundle();
	        if (bundle.isEmpty()) bundle=null;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return bundle;
	
	}

	private void copy(InputStream in, OutputStream out, int IO_BUFFER_SIZE) throws IOException {
		byte[]b=new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	private void muestraWpts()  {
		if (!muestraRuta && !muestraCache) muestraWpts(0);
		else {
			CharSequence[]el=new CharSequence[2];
			el[0]=getString(R.string.wpt_lista_track);
			el[1]=(muestraRuta?getString(R.string.wpt_lista_ruta):getString(R.string.menu_geocache));
			new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(el, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					muestraWpts(which);
				}
			}).create().show();		
		}
	}	

	private void muestraWpts(final int modo)  {
		int cont=trackActual.track.wayPoints.size();
		if (modo==0 && cont>100 || modo==1 && rutaActual.getTrack().wayPoints.size()>100){
			Toast.makeText(getApplicationContext(), R.string.error_too_many, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
			new Thread(){
				public void run(){
					ScrollView sc=(ScrollView) getLayoutInflater().inflate(R.layout.lista_wpt, null);
					LinearLayout ll=(LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
					TextView nombre=(TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
					if (modo==0) nombre.setText(R.string.wpt_lista_track);
					else nombre.setText((muestraRuta?R.string.wpt_lista_ruta:R.string.menu_geocache));
					ViewConstructor vc=new ViewConstructor();
					if (modo==0){
						PuntoInteresMapa[] arrr = new PuntoInteresMapa[trackActual.track.wayPoints.size()];
						int cont;
						try {
							trackActual.track.cierreWpts.readLock().lock();
							trackActual.track.wayPoints.toArray(arrr);
							cont=arrr.length;
						} finally {
							trackActual.track.cierreWpts.readLock().unlock();								
						}
						for (int i = 0; i < cont; i++) {
							float[] d = new float[1];
							Location.distanceBetween(arrr[i].lat, arrr[i].lon,
									coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							View llo = vc.dameViewWpt(ActivityMap.this,arrr[i], 1,
									StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist)+ aplicacion.unitsDist,
									lirA,ldelete,ledit, lirAGoogleNav,lgeocache);
							ll.addView(llo);
						}
					} else {
						for (PuntoInteresMapa mp:rutaActual.getTrack().wayPoints){
							float[] d = new float[1];
							Location.distanceBetween(mp.lat, mp.lon,coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							View llo = vc.dameViewWpt(ActivityMap.this,mp,  2,
									StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist)+ aplicacion.unitsDist,
									lirA,lgeocache,null, lirAGoogleNav,null);
							ll.addView(llo);
							
						}
					}
					if (!paused && !ActivityMap.this.isFinishing()){
						handler.post(new Runnable(){
							@Override
							public void run() {
								if (!destroyed){
									progressDialog = new AlertDialog.Builder(ActivityMap.this)
									.setTitle(R.string.editar_wpts).setIcon(R.drawable.logoorux48).setView(sc)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											progressDialog=null;
										}
									}).create();
									progressDialog.show();
								}
							}					
						});
					}
				}
			}.start();
		}
	}

	private void setShifts() {
    	double temp=coordCentroMapa.getLatitude();
    	coordCentroMapa.setLatitude(shiftLat);
    	shiftLat=temp;
    	temp=coordCentroMapa.getLongitude();
    	coordCentroMapa.setLongitude(shiftLon);
    	shiftLon=temp;
		
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());	
	}

	private void creaWptThere(Location coordCentroMapa) {
		double alt=0;
		if ( coordActualesGPS!=null && coordActualesGPS.getLatitude()==coordCentroMapa.getLatitude() && coordCentroMapa.getLongitude()==coordActualesGPS.getLongitude()){
			alt=coordActualesGPS.getAltitude();
		}
		if (aplicacion.autoWpt){
			PuntoInteresMapa poi=new PuntoInteresMapa(trackActual.track,0,0,coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude(),(float) alt,new Date(),1,"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),"");
			trackActual.anyadeWpt(poi,false);
			mosaicViewMapa.invalidate();
		}else {
			Intent i=new Intent(this,ActivityWptCreation.class);
			i.putExtra("track_id", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("alt", alt);
			startActivityForResult(i,4554);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id){
			case 1:
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		
		if(id==ConstantesActividades.DIALOG_NOGPS){// no gps
			dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.error_gps_no_enabled)
        	.setTitle(R.string.error)
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setPositiveButton(getString(R.string.ok),
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			// ir a conf gps
        			Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			try{
            			startActivity(i);
        			}catch(Exception e){
        				
        			}
        		}
        	})
        	.create();
			
		}else if(id==ConstantesActividades.DIALOG_NAVIGATOR){ //consulta que navegador usar
			dialog = new AlertDialog.Builder(this)
			.setItems(R.array.entries_list_navigator, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(poinav!=null){
						String uri = "google.navigation:ll=" + poinav.lat + "," + poinav.lon;
						if(item == 0) uri += "&mode=w"; // walk
						try{
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
									Uri.parse(uri)));
						}catch(Exception e){
							safeToast(R.string.no_navigator, Toast.LENGTH_LONG);
						}
						poinav = null;
					}
				}
			}).create();
			
		}else if(id==1){ //consulta si continuar logging o nuevo segmento
			dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.continuar_tracklog2)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.aviso)
        	.setPositiveButton(getString(R.string.continuar), 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			if(activaLogging(1)){ //continua grabando
        				Toast.makeText(getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
        			}else{
        				Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();
        			}
        			
        		}
        	})
        	.setNeutralButton(getString(R.string.nuevo_seg), 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			if(activaLogging(2)){ //crea nuevo segmento
        				Toast.makeText(getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
        			}else{
        				Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();
        			}
        		}
        	})
        	.setNegativeButton(getString(R.string.nuevo_trk), 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			activaLogging(0); //crea nuevo track
        		}
        	})
        	.create();
			
		}
		
		else if(id==ConstantesActividades.DIALOG_LAYAR){ //abrir capas
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(PrefManager.getLayars(), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					openLayar(PrefManager.getLayars()[item]);
				}
			})
			.create();
		}
		
		else if(id==ConstantesActividades.DIALOG_STATS){ //estadísticas Track / route
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(R.array.entries_list_which_stats, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent i = new Intent(aplicacion,ActivityStats.class);
					if(item == 0){
						i.putExtra("mainTrack",true);
					}else{
						i.putExtra("mainRoute",true);
					}
					startActivity(i);
				}
			})
			.create();
		}
		
		else if(id==654645){ //menu seguimiento ruta
			boolean hayWPT = rutaActual.getTrack().primerWpt()!=null;
			final ViewRoute textEntryView = new ViewRoute(this,hayWPT,true);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.route_opt)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(654645);
					// desactiva seguimiento ruta actual si lo hay
					if(routing)	gestionaRouting(2);
					else if(wptNavigation || geocaching) gestionaRouting(3);
					// invertir?
					if(textEntryView.isInvertir())	gestionaRouting(1);
					// waypoint o punto mas cercano?
					if(textEntryView.isWptNav()){
						gestionaRouting(3);
					}else{
						gestionaRouting(2);
					}
					// ajustes alarma
					if(textEntryView.isAlarmaRuta())	gestionaRouting(4);
					if(textEntryView.isAlarmaWptSeguir() || textEntryView.isAlarmaWptWptNav()) gestionaRouting(5);
					// nuevo segmento o track?
					if(textEntryView.isNuevoTrack()){
						if(logging) c_start_stopLogging();
						activaLogging(0);
					}else{ // resetea una ruta pero no el track actual
						if(logging) c_start_stopLogging();
						c_start_stopLogging();
					}
				}
			})
			.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(654645);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					removeDialog(654645);
				}
			})
			.create();
		}
		
		else if(id==ConstantesActividades.DIALOG_MAPMYTRACKS){ //mapMyTracks live tracking layout
			LayoutInflater factory = getLayoutInflater();
			final View textEntryView = factory.inflate(R.layout.mapmytracks, null);
			dialog = new AlertDialog.Builder(this)
			.setView(textEntryView)
			.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.enable_live_tracking)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	
					final Spinner s1 = (Spinner)	textEntryView.findViewById(R.id.Spinner01);
					String pri = "private";
					if(s1.getSelectedItemPosition()>0) pri = "public";
					final Spinner s3 = (Spinner)	textEntryView.findViewById(R.id.Spinner02);
					String act = s3.getSelectedItem().toString();
					trackActual.startLiveTracking(pri, null, act);
					liveTracking = true;
					Toast.makeText(getApplicationContext(), R.string.start_livetracking, Toast.LENGTH_LONG).show();
					resetStatusBar();
				}
			})
			.create();
		}
		
		else if(id==11){ //consulta si se desea eliminar track
			dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.clean)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.aviso)
        	.setPositiveButton(R.string.yes, 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			trackActual.resetTrack();
        			mosaicViewMapa.invalidate();
        			resetStatusBar();
        		}
        	})
        	.setNegativeButton(getString(R.string.no), null).create();
		}
			
		else if(id==7999){ //consulta si se desea eliminar ruta
			dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.clean_)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.aviso)
        	.setPositiveButton(R.string.yes, 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			routeMode = false;
        			FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
        			View v = fl.findViewById(R.id.route_creator);
        			if(v!=null){
        				fl.removeView(v);
        				v.setVisibility(View.GONE);
        			}
        			trackActual.resetTrack();
        			
        		}
        	})
        	.setNegativeButton(getString(R.string.no), null).create();
		}
		
		else if(id==7){ // acerca de
			LayoutInflater factory = getLayoutInflater();
			final View textEntryView = factory.inflate(R.layout.acercade, null);
			dialog = new AlertDialog.Builder(this)
			.setView(textEntryView)
        	.setTitle(R.string.acercade)
        	.setIcon(R.drawable.logoorux48)
        	.setPositiveButton(getString(R.string.ok), null)
        	.create();
		}
		
		else if(id==65669){ //consulta datos tour
			dialog = new TourDialog(this,1,null); // crea el tour
		}
		
		else if(id==8){ //ir a coordenadas (dialogo)
			final ViewGoto textEntryView = new ViewGoto(this);
			dialog = new AlertDialog.Builder(this)
			.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int cual) {
		        		removeDialog(8);
		        		double[] vuelta = {0,0};
				        try{
					        vuelta = textEntryView.getLatLon();
				        }catch(Exception e){
				    		Toast.makeText(getApplicationContext(), R.string.error_parsing_coord, Toast.LENGTH_SHORT).show();
				    		return;
				    	}
				        desactivaScrolling(false);
				        irLatLon(vuelta[0],vuelta[1]);
				    	actualizaDashboard(2);	
						}
			})
			.setNegativeButton(getString(R.string.cancel), null)
        	.setView(textEntryView).create();
		}
		
		else if(id==ConstantesActividades.DIALOG_WARNING_GPS){// aviso cambio GPS
			dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.aviso)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setMessage(R.string.gps_warning)
        	.setPositiveButton(getString(R.string.ok), 
        			null).create();
        	
		}
		
		else if(id==ConstantesActividades.DIALOG_GPSMODE){// menu gps
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.gps_mode)
			.setItems(R.array.entries_gps_menu, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		if(modoGps!=which){
		        			modoGps = which;
		        			resetStatusBar();
		        			trackActual.setStatusGps(which);
		        		}
		        	}
			}).create();
		}
		
		else if(id==ConstantesActividades.DIALOG_DATUM){// selección de datum geográfica
			final Datum[] datums = DatumFactory.dameDatums();
			final String[] datumsS = new String[datums.length];
			for(int i=0;i<datums.length;i++){
				datumsS[i] = "" + datums[i].datum + ":" + datums[i].region;
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_datum)
			.setItems(datumsS, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		aplicacion.datum = datums[which];
		        		if(mapaActual!=null){
		        			MapaRaiz._datum = (aplicacion.datum);
		        			mapaActual.initTranslator(true);
		        			mapaActual.resetUtm();
		        			setCoordenadasObs();
		        			setDatumObs();
		        			actualizaDashboard(17);
		        			PrefManager.saveDatumPreferences(aplicacion.perfilActual);
		        		}
		        	}
			}).create();
		}
		
		else if(id==ConstantesActividades.DIALOG_AUTOLOAD){// carga automatica de mapas al hacer zoom
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(R.array.entries_list_autoloadmap_entr, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		switch (item) {
						case 0:
				        	Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_alw), Toast.LENGTH_SHORT).show();
				        	aplicacion.autoLoadMapAlways = true;
				        	aplicacion.autoLoadMap = false;
				        	break;
						case 1:
				        	Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_on), Toast.LENGTH_SHORT).show();
				        	aplicacion.autoLoadMap = true;
				        	aplicacion.autoLoadMapAlways = false;
				        	break;
						case 2:
				        	Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_off), Toast.LENGTH_SHORT).show();
				        	aplicacion.autoLoadMapAlways = false;
				        	aplicacion.autoLoadMap = false;
				        	break;
						default:
				        	break;
						}
		        	}
			}).create();
		}
		
		else if(id==16){// ir a (menu)
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.ira)
			.setItems(R.array.entries_list_ira_entr, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		
		        		switch (item) {
						case 0:
							showDialog(8);
							break;
						case 1:
							vetePrimerPuntoRuta(); 
							break;
						case 2:
							PuntoTrack mp = trackActual.track.primerPunto();
							if(mp!=null){
								desactivaScrolling(false);
								irLatLon(mp.lat,mp.lon);
							}
							break;
						case 3:
					        desactivaScrolling(false);
					        irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion / 2,
					        	mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion / 2);
					    	actualizaDashboard(2);	
							break;
						case 4:
							if(coordActualesGPS!=null) 
								irLatLon(coordActualesGPS.getLatitude(),coordActualesGPS.getLongitude());
							break;
						default:
							break;
						}
		        		desactivaScrolling(false);
					}
			}).create();
		}
		
		else if(id==ConstantesActividades.DIALOG_ROUTES){//menu routing
			String[] entradas;
			// The labels are built from the current flags when the dialog is created, so every
			// exit path calls removeDialog(DIALOG_ROUTES) to rebuild them on the next show. The string
			// arrays must hold at least as many entries as the indices written below.
			if(routing){ // ya sé llevo una ruta: reset, cambio, etc
				entradas = getResources().getStringArray(R.array.entries_routing_menu2);
				entradas[2] = entradas[2] + " " + getString(R.string.on);
				entradas[3] = entradas[3] + " " + getString(alarmaRuta?R.string.on:R.string.off);
				entradas[4] = entradas[4] + " " + getString(alarmaWpt?R.string.on:R.string.off);
				
			}else if(wptNavigation){ // siguiendo un waypoint, se puede cambiar la alarma
				entradas = getResources().getStringArray(R.array.entries_routing_menu3);
				entradas[1] = entradas[1] + " " + getString(R.string.on);
				entradas[2] = entradas[2] + " " + getString(alarmaWpt?R.string.on:R.string.off);
				
			}else{ // modo normal
				entradas = getResources().getStringArray(R.array.entries_routing_menu);
				entradas[2] = entradas[2] + " " + getString(R.string.off);
				entradas[3] = entradas[3] + " " + getString(R.string.off);
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(entradas, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		int opcion = which;
		        		removeDialog(ConstantesActividades.DIALOG_ROUTES);
		        		// debido a que hay dialogos con diferentes opciones por separado
		        		// debemos convertir los which a los comandos estándar de gestionaRouting
		        		if(routing){ // siguiendo ruta
		        			switch(which){
		        			case 3:
		        				opcion = 4;
		        				break;
		        			case 4:
		        				opcion = 5;
		        				break;
		        			}
		        			
		        		}else if(wptNavigation){ // siguiendo un wpt
		        			switch(which){
		        			case 1:
		        				opcion = 3;
		        				break;
		        			case 2: // alarma on/off waypoint
		        				opcion = 5;
		        				break;
		        			case 3:
		        				opcion = 6;
		        				break;
		        			case 4:
		        				opcion = 7;
		        				break;
		        			}
		        		}
						gestionaRouting(opcion);
						}
					}).create();
		}

		
		else if(id==ConstantesActividades.DIALOG_CACHES){//menu gecocaching
			String[] entradas;
			if(geocaching){
				entradas = getResources().getStringArray(R.array.entries_caching_menu);
				if(alarmaWpt){
					entradas[2] = entradas[2] + " " + getString(R.string.on);
				}else{
					entradas[2] = entradas[2] + " " + getString(R.string.off);
				}
			}else{
				entradas = getResources().getStringArray(R.array.entries_caching_no_menu);
			}
			
			dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.select_opt)
								.setItems(entradas, 
										new DialogInterface.OnClickListener(){
						        	public void onClick(DialogInterface dialog, int which) {
						        		removeDialog(ConstantesActividades.DIALOG_CACHES);
										gestionaGeocaching(which);
									}
								}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener(){
									public void onCancel(DialogInterface dialog) {
										removeDialog(ConstantesActividades.DIALOG_CACHES);
									}
								}
								).create();
		}
		
		return dialog;
}

	//OPTIONS MENU
	private void setIcon(SubMenu menu, int icon) {
        try {
            menu.setIcon(icon);
        } catch (Throwable e) {
            /** * intentional donothing... the icon is just an extra */
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean visible = true;
		if (mapaActual == null) {
			menu.setGroupVisible(0, false);
			visible = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);
			if (aplicacion.oldFlavour) {
				SubMenu temp = menu.addSubMenu(0, 599, 0, getString(R.string.menu_track));
				setIcon(temp, android.R.drawable.ic_menu_share);
				
				temp = menu.addSubMenu(0, ConstantesActividades.MENU_MAPA, 0, getString(R.string.menu_mapa));
				setIcon(temp, android.R.drawable.ic_menu_mapmode);
				
				temp = menu.addSubMenu(0, ConstantesActividades.MENU_WPT, 0, getString(R.string.waypoints));
				setIcon(temp, android.R.drawable.ic_menu_mylocation);
				
				temp = menu.addSubMenu(0, 66, 0, getString(R.string.menu_tools));
				setIcon(temp, android.R.drawable.ic_menu_manage);

				
				temp = menu.addSubMenu(0, ConstantesActividades.MENU_SETS, 0, getString(R.string.menu_tweaks));
				setIcon(temp, android.R.drawable.ic_menu_preferences);
				
				temp = menu.addSubMenu(0, 3999, 0, getString(R.string.configurar));
				setIcon(temp, android.R.drawable.ic_menu_more);
				
				temp.add(0, ConstantesActividades.MENU_PREFERENCES, 0, getString(R.string.settings));
				temp.add(0, ConstantesActividades.MENU_BKTRK, 0, getString(R.string.backtrack));
				temp.add(0, ConstantesActividades.MENU_GEOCACHE_LOAD, 0, getString(R.string.menu_geocache));
				temp.add(0, ConstantesActividades.MENU_MAPMYTRACKS, 0, getString(R.string.enable_live_tracking));
				temp.add(0, ConstantesActividades.MENU_HELP, 0, getString(R.string.help));
				temp.add(0, ConstantesActividades.MENU_TOUR, 0, getString(R.string.tour));
			}
		}
		return visible;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		 boolean visible;
		 if (mapaActual == null) {
		 	menu.setGroupVisible(0, false);
			visible = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);
			visible = super.onPrepareOptionsMenu(menu);
		}
		return visible ;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean accion = true;
		if (mapaActual != null) {
			// These ids match the ones added in onCreateOptionsMenu; MENU_PREFERENCES opens the preferences.
			switch (item.getItemId()) {
			
			case ConstantesActividades.MENU_MAPMYTRACKS:
				c_liveTracking();
				break;
				
			case ConstantesActividades.MENU_BKTRK: // retrobusqueda
				c_trackback();
				break;
			
			case ConstantesActividades.MENU_SETS:
				QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status() );
				// commands 
				Command[] command = commander(tk.command);
				showQuickAction( lnrLoDown, tk.textos, tk.iconos, command );
				break;

			
			case 66:
				tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
				// commands 
				command = commander(tk.command);
				showQuickAction(lnrLoDown, tk.textos, tk.iconos, command);
				break;
			case ConstantesActividades.MENU_HELP:
				c_oruxHelp();
				break;
			case ConstantesActividades.MENU_TOUR:
				c_oruxTuto();
				break;
		
			case ConstantesActividades.MENU_GEOCACHE_LOAD:
				c_wptGeos();
				break;
				
			case ConstantesActividades.MENU_WPT:
				c_wptMng();
				accion = false;
				break;
				
			case 599:
				c_rutaMng();
				accion = false;
				break;
			
			case ConstantesActividades.MENU_PREFERENCES:
				openPreferences(-1);
				break;
				
			case ConstantesActividades.MENU_MAPA:
				c_mapNew();
				accion = false;
				break;
			default:
				accion = false;
				break;
			}			
		}
		return accion;		
	}

	private void cambiaAutorrotacion(boolean actual) {
		if (actual) {
			autorrotacionActivada = false;
			DisplayUtil.setRotation(this);
		} else {
			autorrotacionActivada = true;
			// es para desbloquear la autorrotacion
			this.setRequestedOrientation(-1);
		}
	}
	private void activaHeartRate() {
		
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler, new CallMeHeartBeat() {
			
			@Override
			public void callMe(int bpm, long time, int maxBpm, int minBpm, int mediaBpm) {
				actualizaDashboard(32);
			}
		});
		
	}

	private void openPreferences(int to) {
		Intent i = new Intent(ActivityMap.this, ActivityPreferencesXML.class);
		if (to >= 0) {
			i.putExtra("to", to);
		}
		startActivityForResult(i, 0);
	}

	private void mapConstructor() {
		if (!mapConstructorOn) {
			if (!mapaActual.online) {
				Toast.makeText(getApplicationContext(), getString(R.string.only_online), Toast.LENGTH_LONG).show();
			} else {
				pint = new MapSelectorView();
				mosaicViewMapa.addPintable(pint);
				pint.setPintate(true);
				mapConstructorOn = true;
				final View view = getLayoutInflater().inflate( R.layout.map_creator, null);
				final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.addView(view, lp);
				
				
				Button addButton = (Button) view.findViewById(R.id.Bt_add);
				addButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {

						fl.removeView(view);
						view.setVisibility(View.GONE);
						Intent i = new Intent(ActivityMap.this, ActivityMapDownloader.class);
						i.putExtra("mapa", mapaActual.mapName);
						PuntoMapa centro = pint.getCentro();
						PuntoMapa punto = pint.getPunto();
						if (centro.x != punto.x && centro.y != punto.y) {
							i.putExtra("lat0", (centro.y < punto.y ? centro.lat : punto.lat));
							i.putExtra("lon0", (centro.x < punto.x ? centro.lon : punto.lon));
							i.putExtra("lat1", (centro.y > punto.y ? centro.lat : punto.lat));
							i.putExtra("lon1", (centro.x > punto.x ? centro.lon : punto.lon));
							startActivityForResult(i, 9889);
						}
						else safeToast(R.string.nada_que_bajar, Toast.LENGTH_LONG);
						mapConstructorOn = false;
						mosaicViewMapa.removePintable(pint);
						pint = null;
					}
				});
				
				Button delButton = (Button) view.findViewById(R.id.Bt_del);
				delButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {

						fl.removeView(view);
						view.setVisibility(View.GONE);
						mapConstructorOn = false;
						mosaicViewMapa.removePintable(pint);
						pint = null;
					}
				});

				Button clearButton = (Button) view.findViewById(R.id.Bt_clear);
				clearButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						pint.reset();
						mosaicViewMapa.invalidate();
					}
				});
			}
		}
	}

	private void mapCalibrator() {
		if (!mapCalibratorOn) {
			if (logging) {
				safeToast(R.string.disable_logging_, Toast.LENGTH_LONG);
			} else {
				if (!tracking)
					c_start_gps();
				final Location curr = new Location(coordCentroMapa);
				mapCalibratorOn = true;
				final View view = getLayoutInflater().inflate( R.layout.map_calibrator, null);
				final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.addView(view, lp);
				final TextView t1 = (TextView) findViewById(R.id.info_downloader1);
				final TextView t2 = (TextView) findViewById(R.id.info_downloader2);

				final Button addButton = (Button) view.findViewById(R.id.Bt_add);
				addButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						t1.setText(getString(R.string.map_calibrator3));
						t2.setText(getString(R.string.map_calibrator4));
						curr.set(coordCentroMapa);
						// From here the centre is the offset from that base, as a drag leaves it: the
						// shift so far until the map is moved.
						final double lat = shiftLat, lon = shiftLon;
						shiftLat = coordCentroMapa.getLatitude();
						shiftLon = coordCentroMapa.getLongitude();
						coordCentroMapa.setLatitude(lat);
						coordCentroMapa.setLongitude(lon);
						addButton.setVisibility(View.GONE);
						
						c_start_gps(); // reajusta los valores de posicion
						
					}
				});	
				
				final Button okButton = (Button) view.findViewById(R.id.Bt_ok);
				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						fl.removeView(view);
						view.setVisibility(View.GONE);
						mapCalibratorOn = false;
						setShifts();
						actualizaDashboard(2);
				     	Toast.makeText(getApplicationContext(), R.string.map_calibrated, Toast.LENGTH_LONG).show();
					}
				});
				
				final Button cancelButton = (Button) view.findViewById(R.id.Bt_cancel);
				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						fl.removeView(view);
				    	view.setVisibility(View.GONE);
				    	mapCalibratorOn = false;
				    	shiftLat = 0D;
				    	shiftLon = 0D;
				    	coordCentroMapa.set(curr);
				    	rutaActual.setShifts(shiftLat, shiftLon);
				    	trackActual.setShifts(shiftLat, shiftLon);
				    	rutaActual.setTraductor(trackActual.getTraductor());
				    	trackActual.setTraductor(trackActual.getTraductor());
				    	irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());
				     	Toast.makeText(getApplicationContext(), R.string.map_calibr_reseted, Toast.LENGTH_LONG).show();
				     	if (tracking)
				     		c_start_gps(); // reajusta los valores de posicion
					}
				});
				
			}
		}
	}

	private void routeMode() {
		if (logging) {
			safeToast(R.string.error_clean, Toast.LENGTH_LONG);
		} else {
			
			routeMode = true;
			trackActual.resetTrack();
			
			final View view = getLayoutInflater().inflate( R.layout.route_creator, null);
			final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
			final TextView tv = (TextView) view.findViewById(R.id.Tv_01);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			
			fl.addView(view, lp);

			Button addButton = (Button) view.findViewById(R.id.Bt_add);
			addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					PuntoInteresMapa poi = new PuntoInteresMapa(
							trackActual.track,
							0, 
							0, 
							coordCentroMapa.getLongitude(),
							coordCentroMapa.getLatitude(),
							0f, // ele
							new Date(), // fecha
							1, // category
							"WPT" + StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1), // name
							""); // description
					if (cb.isChecked()) trackActual.anyadeWpt(poi, false);
					
					
					PuntoTrack pt = new PuntoTrack(poi.lon, poi.lat, 0f, 0l);
					trackActual.track.trkActual.trackPoints.add(pt);
					int size = trackActual.track.trkActual.trackPoints.size();
					if (size <= 1) {	
						tv.setTag(new Float(0));
					}
					else {
						float[] distancia = new float[] { 0F };
	    				PuntoTrack pt0 = trackActual.track.trkActual.trackPoints.get(size-2);
	    				Location.distanceBetween(poi.lat, poi.lon, pt0.lat, pt0.lon, distancia);
						Float td = (Float) tv.getTag() + distancia[0];
						tv.setTag(td);
					}
					tv.setText(StringUtilities.df2.format((Float) tv.getTag() * aplicacion.coefUnitsDist) + aplicacion.unitsDist);
					trackActual.actualizaPosicionamiento();
					mosaicViewMapa.invalidate();
				}
			});

			Button delButton = (Button) view.findViewById(R.id.Bt_del);
			delButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					int size = trackActual.track.trkActual.trackPoints.size();
					int size2 = trackActual.track.wayPoints.size();
					if (size > 0) {
						PuntoTrack pt1 = trackActual.track.trkActual.trackPoints.get(size - 1);
						PuntoInteresMapa poi = null;
						if (size2 > 0)
							poi = trackActual.track.wayPoints.get(size2 - 1);

						if (poi != null && poi.lat == pt1.lat && poi.lon == pt1.lon) {
							trackActual.track.wayPoints.remove(size2 - 1);
						}

						if (size <= 2) {
							tv.setTag(new Float(0));
						} else {
							float[] distancia = new float[] { 0F };
		    				PuntoTrack pt0 = trackActual.track.trkActual.trackPoints.get(size - 2);
		    				Location.distanceBetween(pt1.lat, pt1.lon, pt0.lat, pt0.lon, distancia);
							Float td = (Float) tv.getTag() - distancia[0];
														
							tv.setTag(td);
						}

						tv.setText(StringUtilities.df2.format((Float) tv.getTag() * aplicacion.coefUnitsDist) + aplicacion.unitsDist);
						trackActual.track.trkActual.trackPoints.remove(size - 1);
						trackActual.actualizaPosicionamiento();
						mosaicViewMapa.invalidate();
					}
				}
			});

			Button okButton = (Button) view.findViewById(R.id.Bt_ok);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					routeMode = false;
					fl.removeView(view);
					view.setVisibility(View.GONE);
					trackActual.track.restetAnalisis(true);
					
					// En este caso persistimos la ruta
					trackActual.track.updateTrackLogCompletoDB(handler);
				}
			});
			
			Button cancelButton = (Button) view.findViewById(R.id.Bt_cancel);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					showDialog(7999); 
				}
			});

			
			
		}
	}

	private void mapasCurrentPos(Location lastSelectedLocation) {
		// select offline maps below cursor
		ArrayList<MapaRaiz> mapas4 = aplicacion.mapasOffManager.mapasAquiNoActual(lastSelectedLocation.getLongitude(), lastSelectedLocation.getLatitude(), mapaActual);
		final int cont4 = mapas4.size();

		if (cont4 == 0)
			Toast.makeText(this, R.string.no_mapas, Toast.LENGTH_SHORT).show();
		else {
			seleccionaMapaOffline(mapas4, mapaActual.capaInicio + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa, cont4);
		}
	}

	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});
	}

	//Interfaz por defecto para el observer
	@Override
	public String dameValor(int propiedad) {
		String salida="";
		switch (propiedad) {
			case 0:
				salida=coordenadasObs;
				break;
			case 1:
				salida=zoomObs;
				break;
			case 2:
				salida=datumObs;
				break;
			case 3:
				salida=nombreMapaObs;
				break;
			case 4:
				salida=heading;
				break;	
		}		
		return salida;
	}

	private void setHeading() {
		headingPelon = String.valueOf(azimut);	
		heading = new StringBuilder(String.valueOf(headingPelon)).append("º").toString();
	}

    private void setCoordenadasObs(){
        if (mapaActual == null){
            coordenadasObs="---";
            return;
        }

        coordenadasObs = mapaActual.transformaCoord(aplicacion.unitsCoord,coordCentroMapa);

    }
    private void setZoomObs(){
        if (mapaActual!=null && mapaActual.tieneCapas){
            zoomObsPelon= String.valueOf((int) (zooms[zoomActual]*100));
            zoomObsDec = String.valueOf(mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
            zoomObs = zoomObsDec+"@"+zoomObsPelon+"%";
        }else{
            zoomObsPelon= String.valueOf((int) (zooms[zoomActual]*100));
            zoomObs = zoomObsPelon+"%";
            zoomObsDec="--";
        }
    }
    private void setDatumObs(){
        // hay algun datum muy chungo
        if (aplicacion.datum.datum.length()>24){
            datumObs = aplicacion.datum.datum.substring(0, 24);
        }else{

            datumObs = aplicacion.datum.datum;
        }
    }
    private void setNombreMapaObs(){
        if (mapaActual!=null && mapaActual.mapName!=null){
            // hay algun nombre un poco chungo o chorra que no vas a leer.
            if (mapaActual.mapName.length()<23){
                nombreMapaObs = mapaActual.mapName;
            }else{
                nombreMapaObs =  mapaActual.mapName.substring(0, 18)+"..";
            }
        }		
    }

    @Override
    public String dameDescr(int c) {
        return "";
    }
    @Override
    public String dameUnidades(int c) {
        String descr="";

        switch (c){
            case 1:
                descr="%";
                break;
            case 4:
                descr="0";
                break;
        }

        return descr;
    }
    @Override
    public String dameValorPelon(int c) {
        String dato ="";
        switch (c){
            case 0:
                dato = coordenadasObs;
                break;

            case 1:
                dato = zoomObsPelon;
                break;
            case 2:
                dato = datumObs;
                break;
            case 3:
                dato = nombreMapaObs;
                break;
            case 4:
                dato=headingPelon;
                break;

        }
        return dato;
    }

    // solo numeros con decimales
    @Override
    public String dameValorDecimales(int c) {
        String dato;
        switch (c){
            case 1:
                dato = zoomObsDec;
                break;


            default: dato =""; break;
        }
        return dato;
    }

    private int[] xyPantallaToMapa(int xo, int yo) {
        // ajustes de posicion.
        // lo hacemos todo desde la esquina superior izquierda
        float x = xo - (anchoPantallaR -anchoPantalla/2);
        x/=zooms[zoomActual];
        float y = yo - (altoPantallaR -altoPantalla/2) - mosaicViewMapa.getDiffM();
        y/=zooms[zoomActual];
        float[] dists = toMapDistance(x, y);
        cacheXY[0]= xReal+(int)dists[0];
        cacheXY[1]= yReal+(int)dists[1];

        return cacheXY;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mode != 1 || mosaicViewMapa == null || mapaActual==null) return;

        int y = (int) e.getRawY();
        int x = (int) e.getRawX();
        int[] xy = xyPantallaToMapa(x,y);
        mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xy[0], xy[1], res);

        final QuickAction qa = new QuickAction(mosaicViewMapa);


        android.view.View.OnClickListener ocl = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View cat) {
                qa.dismiss();

                switch ((Integer) ((ActionItem) cat.getTag()).getTag()){
                    case 0:
                        // ir aqui
                        irLatLon(res[0],res[1]);
                        break;
                    case 1:
                        coordCentroMapa.setLatitude(res[0]);
                        coordCentroMapa.setLongitude(res[1]);
                        mapasCurrentPos(coordCentroMapa);
                        break;
                    case 2:
                        // busqueda
                        abrirSearchActivity(null, res[0], res[1]);
                        break;

                    case 3:
                        // crear waypoint
                        Location coordAux = new Location("");
                        coordAux.setLatitude(res[0]);
                        coordAux.setLongitude(res[1]);
                        creaWptThere(coordAux);
                        break;

                    case 4:
                        // Ir a un waypoint.
                        Intent intenta = new Intent(ActivityMap.this,ActivityWaypoints.class);
                        intenta.putExtra("lat", res[0]);
                        intenta.putExtra("lon", res[1]);
                        intenta.putExtra("dist", metrosPixel*anchoPantalla);
                        startActivityForResult(intenta, 666);
                        break;
                }
            }
        };

        String[] como = getResources().getStringArray(R.array.long_press_opt);
        for ( int j=0; j< como.length;j++)
        {
            ActionItem act  = new ActionItem();
            act.setTitle(como[j]);
            act.setOnClickListener(ocl);
            act.setTag(j);
            qa.addActionItem(act);
            qa.setAnimStyle(3);
        }

        qa.show((int)e.getRawX(),(int)e.getRawY())  ;
        this.qa = qa;

    }

    // vamos a homogeneizar un poco las llamadas.
    private void showQuickAction(View parent, String[] string, Drawable[] drw, final Command[] comando){
        final CustomPopupWindow qa;

        if(aplicacion.dropDown){
            qa = new QuickAction(parent);

        }else{
            qa = new QuickActionExtended(parent);
        }
        for ( int j=0; j< string.length;j++)
        {
            ActionItem act  = new ActionItem();
            act.setTitle(string[j]);
            act.setIcon(drw[j]);
            final Command c = comando[j];

            final CustomPopupWindow w = qa;
            act.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View cat) {
                    try{
                        w.dismiss();

                        ActivityMap.this.qa = null;
                        c.execute();
                    }catch(Exception e){
                    }
                }});

            act.setTag(j);
            qa.addActionItem(act);
            qa.setAnimStyle(3);
        }
        //--------------------------------------

        qa.show();
        this.qa= qa;
    }

    //----------------------------------------------------------------
    private void tapTapPress(MotionEvent e){
    }

    public enum COMMAND { START_TRACKING, STOP_TRACKING, DELETE_TRACK, TRACK_STATS, TRACK_CREATE, TRACK_MNG,
        TOOL_RADAR, TOOL_STATUS, TOOL_LAYAR, GPS_SCROLL, TWK_GPS, TWK_MEASURE, MAP_GOTO, MAP_NEW, MAP_HERE, MAP_CREATE, WPT_CREATE, WPT_LIST, WPT_SEARCH,
        WPT_MNG, RUTA_LOAD, RUTA_STAT, RUTA_DELETE, RUTA_FOLLOW, RUTA_WPTNAV, RUTA_MNG, RUTA_CACHE, RUTA_ALARM_RUTA, RUTA_ALARM_WPT, RUTA_WPT_NEXT, RUTA_WPT_PREV,
        RUTA_INV, WPT_LIST_RUTA, START_TRACKING_HEART, START_GPS, START_GPS_EXT, WPT_CREATE_PHOTO, TRACK_LIVE_TRK, TRACK_BACKTRK, WPT_CACHES, ORUX_MAIN,
        ORUX_HELP, ORUX_TUTO, ORUX_ACERCADE, TOOL_AREAS, TOOL_CAL, MAP_DATUM, TWK_LOCK, TWK_REFRESH, TWK_3D, TWK_PERFIL, TWK_NIGHT,
        MAPA_PREF, TRACK_PREF, WPT_PREF, MENU_CONF, MENU_TWEAK, MENU_TOOL};

    // estado actual de las funciones principales
    public class Status{
        public boolean tracking;
        public boolean extGps;
        public boolean heartMonitor;
        public boolean logging;
        public boolean onlineMap;
        public boolean isTrack;
        public boolean isRuta;
        public boolean followingRuta;
        public boolean wptNav;
        public boolean alarmRuta;
        public boolean alarmWpt;
        public boolean caching;
        public boolean isWptTrack;
        public boolean isWptRuta;
        public boolean canLiveTracking;
        public boolean locked;
        public Status(){

            tracking = ActivityMap.this.tracking;
            extGps = (aplicacion.versionAndroid>=5 && aplicacion.externalGpsMac!=null && aplicacion.externalGpsMac.length() == 17);
            heartMonitor = (aplicacion.versionAndroid>=5 && aplicacion.heartRateMac!=null && aplicacion.heartRateMac.length() == 17);
            logging = ActivityMap.this.logging;
            onlineMap = ActivityMap.this.mapaActual.online;
            isTrack = ActivityMap.this.trackActual.isTrackStarted();
            isRuta = (ActivityMap.this.muestraRuta || ActivityMap.this.muestraCache);
            followingRuta = ActivityMap.this.routing;
            wptNav = ActivityMap.this.wptNavigation;
            alarmRuta = ActivityMap.this.alarmaRuta;
            alarmWpt = ActivityMap.this.alarmaWpt;
            caching = ActivityMap.this.geocaching;
            isWptTrack = (ActivityMap.this.trackActual.track.primerWpt() !=null);
            isWptRuta =(!isRuta || (rutaActual.getTrack().primerWpt()==null))?false:true;
            canLiveTracking = aplicacion.canLiveTracking;
            locked = mapaActual.lockDownloads;

        }

    }
}
