package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.WrapMotionEvent;
import java.io.File;
import java.util.ArrayList;
import net.londatiga.android.CustomPopupWindow;

/**
 * Actividad de la aplicacion que realiza las funciones de mapa cargado,
 * trackloging, routing...
 */
public class ActivityMap extends Activity implements
        GestureDetector.OnGestureListener, Observable,
        MySensorManager.MySensorListener {
    /**
     * Elemento que muestra el mapa
     */
    private MosaicView mosaicViewMapa;
    private float[] zooms = new float[]{0.01f, 0.02f, 0.05f, 0.1f, 0.2f,
            0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f, 3.0f, 4.0f, 10f};
    private int maxZoom = 14;
    private int zoomActual = 8;
    /**
     * El mapa cargado
     */
    private MapaRaiz mapaActual;
    /**
     * El track que se usara para logging
     */
    private TrackLogger trackActual;
    private RutaTracker rutaActual;
    /**
     * El layout que contiene los elementos de la actividad
     */
    private FrameLayout lnrLoLeft;
    private FrameLayout lnrLoRight;
    private FrameLayout lnrLoDown;
    private LinearLayout lnrLoUpWrapper;
    private AppStatus aplicacion;

    private CustomPopupWindow qa;
    /**
     * Indice de la capa actual del mapa (DIGITAL / Numero de la capa)
     */
    private int indiceCapaMapaActual;
    /**
     * Si el mapa funciona con peridiocidad actualizando la posicion
     */
    private boolean tracking;
    private boolean liveTracking;
    private boolean routing;
    private boolean geocaching;
    private boolean logging;
    private boolean paused;
    private boolean pulsometroActivo;

    private CallMeLocation callMeNewLocation;

    private boolean wptNavigation;
    private int wptIr;
    private Location coordCentroMapa;
    private Uri photoUri;
    private boolean muestraBrujula;
    private boolean autorrotacionActivada;
    private boolean rotarMapaConBrujula;
    private long waitingNoMoveTime;
    private long lastTimeBack;
    private int tocado;
    private double[] res;

    /**
     * Instalacion de los handlers para recibir comunicaciones con el servicio
     */
    private ServiceConnection mConnectionStart;
    private ServiceConnection mConnectionStop;
    private ServiceConnection mConnectionRestore;

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // After a pinch zoom ends, touches are swallowed for 300 ms. This stops the last finger
        // lifting from being read as a drag or fling.
        if (System.currentTimeMillis() - waitingNoMoveTime < 300) {
            return true;
        }
        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger changed.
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
                // A second finger within 2 pixels of the first gives a spacing near zero. Staying
                // out of ROTA keeps that value from becoming the divisor in newDist / oldDist.
                if (oldDist > 2f) {
                    mode = ROTA;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ROTA) {
                    // spacing() overwrites oldY with the first finger's current Y, so the previous
                    // value is kept here for comparison.
                    float oldYY = oldY;
                    newDist = spacing(event);
                    // Under 15 pixels of combined spread change and vertical movement, the gesture
                    // stays undecided. oldY is put back, so small jitter adds up against the same
                    // reference until it passes the threshold.
                    if (Math.abs(newDist - oldDist) + Math.abs(oldYY - oldY) < 15) {
                        oldY = oldYY;
                        break;
                    }
                    // If the spread changes by less than 0.4 of the vertical movement (for example
                    // 4 px against 20 px), the fingers are moving up or down together and the
                    // gesture tilts the perspective. Otherwise it zooms. A vertical movement of
                    // zero always means zoom, which also avoids dividing by zero.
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
                        // The digital zoom follows the fingers live. With zooms[8] = 1.0 and the
                        // fingers twice as far apart, scale is 2 and the map shows at 2.0.
                        // zoomActual itself only changes on release, in calculaZoom.
                        setZoomDigital(zooms[zoomActual] + (scale - 1) * zooms[zoomActual]);
                    }
                } else if (mode == ROTAUP) {
                    float oldYY = oldY;
                    newDist = spacing(event);
                    // Each move event tilts by a fixed 2 units. The direction depends only on
                    // whether the first finger went up or down since the previous event.
                    if (oldYY - oldY > 0) {
                        mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva() - 2f);
                    } else {
                        mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva() + 2f);
                    }
                }
                break;
        }
        // While pinching, tilting or still deciding, events are kept from the GestureDetector so
        // no scroll or fling fires at the same time.
        if (mode == ROTA || mode == ZOOM || mode == ROTAUP) {
            return true;
        } else {
            return gestureScanner.onTouchEvent(rawEvent);
        }
    }

    private int mode;
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 3;
    private final int ROTA = 2;
    private final int ROTAUP = 4;
    private float oldDist;
    private float newDist;
    private float oldY;
    private GestureDetector gestureScanner = new GestureDetector(this);
    private Handler handler;

    private void calculaZoom(float oldDist, float newDist) {
        int zoomFactor;
        if (newDist > oldDist) {
            // Turns the final spread into whole steps: each doubling adds one. For example, a
            // spread going from 100 to 300 px gives log2(3) = 1.58, truncated to 1, plus 1 = 2
            // steps.
            zoomFactor = (int) (Math.log(newDist / oldDist) / Math.log(2)) + 1;
            // Index 8 of zooms is scale 1.0. If pinch mode is not 2, the steps cross index 8, and
            // a more detailed layer exists, only the steps beyond index 8 go to hacerZoomUp. For
            // example, zoomActual 7 with 3 steps passes 3 - (8 - 7) = 2.
            if (aplicacion.zoom_pinch != 2 && zoomActual + zoomFactor > 8
                    && indiceCapaMapaActual < mapaActual.capasMapa.length - 1) {
                hacerZoomUp(zoomFactor - (8 - zoomActual));
            } else {
                if (zoomActual == 8 && indiceCapaMapaActual == mapaActual.capasMapa.length - 1) {
                    hacerZoomUp(0, aplicacion.zoom_pinch);
                } else {
                    // maxZoom 14 is the last index of zooms. At that limit a zero-step call is
                    // still made.
                    if (zoomActual < maxZoom) {
                        hacerZoomUpDigital(zoomFactor);
                    } else {
                        hacerZoomUpDigital(0);
                    }
                }
            }
        } else if (newDist < oldDist) {
            zoomFactor = (int) (Math.log(oldDist / newDist) / Math.log(2)) + 1;
            // This mirrors the zoom-in case. For example, zoomActual 9 with 3 steps passes 3 - (9
            // - 8) = 2 to hacerZoomDown.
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
        // Only pointers 0 and 1 are read, so a third finger is ignored. The event must carry at
        // least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        // This is a side effect that onTouchEvent relies on. Each call stores the first finger's
        // Y, so the next move event can measure vertical movement.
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
        // Raw trackball coordinates are scaled by 100 into scroll distances. onScroll receives
        // null events, so it has to work from the distances alone.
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
        // Key up for the volume keys is always consumed. Whether the volume changes is decided in
        // onKeyDown by zoom_vol_en.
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
        boolean handled = false;
        // Leaving is blocked while logging; logging has to be stopped first.
        if (keyCode == KeyEvent.KEYCODE_BACK && logging) {
            Toast.makeText(getApplicationContext(),
                    R.string.disable_logging, Toast.LENGTH_LONG).show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
            // Leaving takes two back presses within 4 seconds. The first press only records the
            // time and shows a hint.
            if ((System.currentTimeMillis() - lastTimeBack) < 4000) {
                mosaicViewMapa.reciclaBitmaps();
                // The last map, center and layer are saved before the downloader cache is set to 0
                // and the screen is left.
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
        // handled is never set to true, so any key not matched above returns false and gets
        // default handling.
        return handled;
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int dev;
        boolean cambioWpts = false;
        switch (requestCode) {
            case 0: // Vuelta de preferencias
                {
                    // The autorotation preference is captured before restorePreferences rereads
                    // it. cambiaAutorrotacion runs only if the preference stayed the same but the
                    // live state differed from it.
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
                // Only a change in the logger's state does anything. Turning logging on also
                // forces tracking on and starts the service.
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
                // Waypoints are marked as changed for both request codes even when data is null or
                // the load is refused, so the database update at the end still runs.
                if (data != null) {
                    // A track cannot be loaded while logging is active.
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
                        // NaN plus any number is NaN, so this single check rejects a missing lat
                        // or lon.
                        if (!Double.isNaN(lat + lon) && mapaActual != null) {
                            irLatLon(lat, lon);
                        }
                    }
                }
                break;
            case 4555:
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
                // The stored photoUri takes precedence over the returned data. It is cleared
                // afterwards whatever happened, so a later result cannot reuse it.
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
                            final File f = new File(cadena);
                            if (f.exists() && f.length() > 0) {
                                // The image is attached to the last waypoint of the logging track.
                                // Nothing is attached if that track has no waypoints.
                                int cont = trackActual.track.wayPoints.size();
                                if (cont > 0) {
                                    PuntoInteresMapa poi = trackActual.track.wayPoints.get(cont - 1);
                                    final WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.IMAGEN, cadena, 0);
                                    poi.extensiones.add(wptExt);
                                    poi.updateFromDB();
                                }
                            }
                        }
                    }
                }
                this.photoUri = null;
                break;

            case 7766677:
                dev = BluetoothService.isBTEnabled();
                if (dev == 0) {
                    // 17 characters is the length of a Bluetooth MAC address written as six hex
                    // pairs with colons.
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
            // The size before adding marks the index of the first new waypoint. The returned
            // location points there. wptIr is then reset to -1.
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
            // Each waypoint becomes a track point with time 0, in the same order, in one new
            // segment. PuntoTrack takes longitude before latitude.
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
            // Result code 575 starts navigation and logging directly. Any other code shows dialog
            // 654645 instead.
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
        // Starting the service before binding keeps it running after the activity unbinds.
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
        // While logging, notification id 1 reopens this activity. If LED notification is enabled,
        // the LED shows for 200 ms every 4 s.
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
            // The flag is set back right after tracking is turned off, so the state still records
            // that tracking was on before the pause.
            tracking = true;
        }
        if (muestraBrujula || rotarMapaConBrujula) {
            desactivaSensorBrujula();
        }
        handler.removeMessages(18);
    }

}
