package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.QuickActionBuilder;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import net.londatiga.android.CustomPopupWindow;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
        MySensorManager.MySensorListener {

    /************** Variables **********************/
    // Own
    private AppStatus aplicacion;
    private MapaRaiz mapaActual;
    private int indiceCapaMapaActual;
    private TrackLogger trackActual;
    private HeartLogger heartLogger;
    private UsbGestor mUsbGestor;
    private Location coordActualesGPS;
    private Location coordCentroMapa;
    private MosaicView mosaicViewMapa;
    private PrecisionView precisionView;
    private PuntoInteresMapa poinav;
    private Dialog progressDialog;
    private CustomPopupWindow qa;
    private View scvDashboard;
    private boolean logging;
    private boolean tracking;
    private boolean gpsExterno;
    private boolean paused;
    private boolean destroyed;
    private boolean liveTracking;
    private boolean modoMedicion;
    private boolean pulsometroActivo;
    private long ultimoMovimiento;

    // Timer GPS
    private boolean gpsScrolling = true;

    // Messages
    private final int MSG_HIDE_DASH = 1;
    private final int MSG_BACK_MAIN = 7;
    private final int MSG_ERR_GPS_INIT = 8;
    private final int MSG_EMPTY_MAP = 9;
    private final int MSG_HIDE_BAR = 11;
    private final int MSG_ERR_GPS = 14;
    private final int MSG_REFRESH = 18;

    /**
     * This Handler has no Looper argument, so it binds to the thread building the activity, and
     * every message below runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // The refresh chain re-posts itself every 58 s only while not paused; once
                    // paused it stops, and a new MSG_REFRESH is needed to restart it. Sending one
                    // while the chain is live starts a second chain.
                    if (!paused) {

                        mosaicViewMapa.invalidate();

                        // Next Refresh Image
                        handler.sendEmptyMessageDelayed(MSG_REFRESH, 58000);
                    }
                    break;
                // USB detach. Tracking without logging is switched off fully; otherwise only the
                // flag is cleared. trackActual must be a TrackLogger2 here or the cast throws.
                case 16: // Deattached
                    if (tracking && !logging) desactivaTracking();
                    else {
                        tracking = false;
                        resetStatusBar();
                    }
                    ((TrackLogger2) trackActual).onUsbAttach(false);
                    safeToast(R.string.usb_dis, Toast.LENGTH_LONG);
                    mosaicViewMapa.invalidate();
                    break;

                // Skipped while finishing so no redraw happens on a view being torn down.
                case 268431365:
                    if (!isFinishing()) {
                        trackActual.actualizaPosicionamientoWpts();
                        mosaicViewMapa.invalidate();
                    }
                    break;

                // Log/File Messages
                case 268431361:
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.error_log_create,
                                Toast.LENGTH_SHORT).show();
                    break;

                case 268431362:
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.error_no_log_create,
                                Toast.LENGTH_SHORT).show();

                    break;

                case MSG_HIDE_DASH:
                    scvDashboard.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_BAR:
                    View v = (View) msg.obj;
                    if (v != null && !destroyed) {
                        long time = System.currentTimeMillis();
                        // The bar hides only after 10 s with no touch since lastTimeTouchView;
                        // otherwise postHideLayout re-posts the check. For example, a touch at 0 s
                        // and a check at 6 s re-posts, and a check at 11 s hides it and dismisses
                        // the quick-action popup.
                        if (time - lastTimeTouchView > 10000) {
                            if (qa != null) qa.dismiss();
                            v.setVisibility(View.GONE);
                        } else
                            postHideLayout(v);
                    }
                    break;

                case MSG_ERR_GPS_INIT:
                    dismissDialog();
                    backMainScreen(-6);
                    break;

                case MSG_EMPTY_MAP:
                    if (!destroyed)
                        cargaDefaultMapaOnline(false, coordActualesGPS);
                    break;

                case MSG_ERR_GPS:
                    dismissDialog();
                    backMainScreen(-7);
                    break;

                case 33330:
                    if (activaTracking(true)) {
                        if (aplicacion.precision) dibujaPrecision(true);
                        Toast.makeText(getApplicationContext(), R.string.gps_tracking,
                                Toast.LENGTH_LONG).show();
                    } else Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,
                            Toast.LENGTH_LONG).show();
                    break;

                case 33331:
                    // Reconnection is tried only while logging, or while tracking and not paused,
                    // and only when isBTEnabled returns 0.
                    if (logging || (tracking && !paused)) {
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
                        if (BluetoothService.isBTEnabled() == 0) {
                            GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                        }
                    }
                    break;

                case 33332:
                    Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
                    if (logging) {
                        SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone"));
                        if (aplicacion.retryExtGps) {
                            Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
                            // Re-sending 33331 after 30 s repeats the connect attempt. Without
                            // retryExtGps, logging continues on the internal GPS instead.
                            handler.sendEmptyMessageDelayed(33331, 30000);
                        } else trackActual.fromExtGpsToInternal();
                    } else if (tracking) desactivaTracking();
                    break;

                case 53330:
                    if (!isFinishing()) {
                        Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();
                        pulsometroActivo = true;
                        HeartLogger.HeartBeatLog hb = trackActual.track.getCurrentHeartLog();
                        // On the first heart-monitor connection, a new log is created and attached
                        // to the track. A reconnect resumes the existing log, so beats keep going
                        // into the same record.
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

                case 53331:
                    if (pulsometroActivo && heartLogger != null && heartLogger.getHeartBeatLog() != null) {
                        // The current heart log is written to the DB before reactivating, so beats
                        // collected before the drop are kept.
                        heartLogger.getHeartBeatLog().updateDB();
                        activaHeartRate();
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();
                    break;

                case 53332:
                    if (pulsometroActivo) {
                        Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
                        // Schedules 53331 in 30 s, which restarts the heart-rate connection; this
                        // loops as long as pulsometroActivo stays true.
                        handler.sendEmptyMessageDelayed(53331, 30000);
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

    private QuickActionBuilder qab = new QuickActionBuilder();



    private CallMeLocation callMeNewLocation = new CallMeLocation() {
        @Override
        public void callMe(Location location) {
            // Location fixes are ignored until a map is loaded.
            if (mapaActual != null) callBackGPS(location);
        }
    };

    private boolean quietoparao;
    private Runnable runGPSScroll = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                long t = System.currentTimeMillis() - ultimoMovimiento;
                // Scrolling resumes only once delayGPSScrolling ms have passed since
                // ultimoMovimiento; until then the runnable re-posts itself for the remainder. For
                // example, a delay of 10000 with the last move 4000 ms ago re-posts in 6000 ms.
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
                        // With no GPS fix yet this falls back to the map centre, so
                        // coordCentroMapa must be non-null by the time this runs.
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

    private float[] cacheToMapDistance = new float[2];

    private int tocado = -1;
    private long lastTimeTouchView = 0;
    private Runnable runVisibiliza = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) visibiliza();
        }

    };

    private int mode = 0;

    // Pinza
    private float oldDist = 1f;
    private float newDist = 1f;

    // GpsService
    private ServiceConnection mConnectionRestore = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // mapaActual and indiceCapaMapaActual must already point at a loaded layer, since its
            // traductor is handed to the tracker.
            trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
            trackActual.anyadeCallMe(callMeNewLocation);
            liveTracking = trackActual.liveTracking;
            if (pulsometroActivo) activaHeartRate();
            resetStatusBar();
            try {
                // The binding is only used to wait for the service, so it is dropped at once; an
                // unbind failure is ignored.
                unbindService(mConnectionRestore);
            } catch (Exception e) {
            }

            dismissDialog();

            // Centring on the last stored point and seeding coordActualesGPS lets the dashboard
            // show a position before any new fix arrives.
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

    private ServiceConnection mConnectionStop = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // logging is read when the connection arrives, not when the bind was requested. If
            // logging was turned back on meanwhile, the service keeps running.
            if (!logging) {
                GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
                mBoundService.desactivaLogging();
                try {
                    unbindService(mConnectionStop);
                } catch (Exception e) {
                }
                stopService(new Intent(ActivityMap.this, GpsService.class));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private ServiceConnection mConnectionStart = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
            // Logging is started only if the flag is still set once the service is bound.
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

    private int wptIr = -1;
    private View.OnClickListener ldelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            if (mp != null) {
                try {
                    // The waypoint list is changed under the write lock of cierreWpts so readers
                    // never see it mid-removal; the DB row is removed after the list entry.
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
    private View.OnClickListener ledit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(ActivityMap.this, ActivityWptCreation.class);
            PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
            i.putExtra("poi_id", mp.id);
            startActivityForResult(i, 4555);
            dismissDialog();
        }
    };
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

    private View.OnClickListener noGrabar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
            if (mp != null) {
                // The button label names the opposite of the current guarda state, i.e. what the
                // next tap will do.
                mp.guarda = !mp.guarda;
                ((Button) v).setText(mp.guarda ? R.string.nosave_tag : R.string.save_tag);
            }
        }
    };
    private View.OnClickListener grabaSolo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
            if (mp != null) {
                // guarda is forced to true before guardaSolo, whatever the toggle showed, and then
                // c_start_stopLogging flips the logging state.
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
                // Stored so dialog 6666 can read the chosen point after showDialog returns.
                poinav = mp;
                showDialog(6666);
            }
            dismissDialog();
        }
    };

    /**
     * Placeholder shown for every dashboard value until real data arrives.
     */
    private final String defVal = "---";
    private String headingPelon = "---";
    private String heading = "---";
    private String coordenadasObs = "---";
    private String zoomObs = "---";
    private String zoomObsPelon = "---";
    private String zoomObsDec = "--";
    private String datumObs = "---";
    private String nombreMapaObs = "---";
    private double[] res = new double[2];
    private int[] cacheXY = new int[2];

    private void startUsbGestor() {
        // Registers this handler so the USB detach message (case 16) reaches this activity;
        // aplicacion must be set before this call.
        mUsbGestor = aplicacion.mUsbGestor;
        mUsbGestor.setmCallBackHandlerDeattached(handler);
    }
}
