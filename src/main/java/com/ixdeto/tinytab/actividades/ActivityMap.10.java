package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MapSelectorView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.ViewConstructor;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener {
	private Dialog progressDialog;

	private AppStatus aplicacion;

	private Location coordActualesGPS;
	private boolean tracking = false;
	private TrackLogger trackActual;
	private boolean logging = false;

	private MapaRaiz mapaActual;
	private double metrosEscala;
	private boolean rotarMapaConBrujula = false;
	private boolean rotarMapaNorteArriba = false;
	private boolean rotarMapaDireccionArriba = false;
	private boolean rotarCursor = false;
	private boolean hand_scroll = false;

	private LinearLayout lnrLoUpWrapper;
	private LinearLayout lnrLoDashUp;
	private FrameLayout lnrLoDown;
	private FrameLayout lnrLoLeft;
	private FrameLayout lnrLoRight;
	private View scvDashboard;
	private LinearLayout lnrLoScale;
	private TextView textViewDistancia;
	private TextView textViewScale;
	private MosaicView mosaicViewMapa;
	private PrecisionView precisionView;
	private LineToPositionView lineToPositionView;
	private LineToPositionView lineToNextWpt;

	private boolean muestraDistanciaPuntoVerde;
	private Location coodUltimoPuntoTracking;
	private RutaTracker rutaActual;
	private boolean muestraRuta;

	private Location coordCentroMapa;
	private ViewCursor centroView;

	private int xReal, yReal;
	private int zoomActual = 8;
	private int indiceCapaMapaActual;

	private boolean mapConstructorOn = false;

	private boolean quietoparao;
	private Handler handler;
	private boolean gpsScrolling = true;
	private long ultimoMovimiento;

	/**
	 * Index 8 is 1.0f, the unscaled level, so zoomActual minus preZoom equal to 8 means the
	 * digital zoom is at rest. Valid indices are 0 to 14.
	 */
	private float[] zooms = 
		{0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f, 2f, 3f, 4f, 10f };
	private int maxZoom = zooms.length - 1;

	private int derivaPlano;
	private MapSelectorView pint;

	private int anchoPantallaR, altoPantallaR, altoPantalla;

	private int azimut;

	private long ultimaTecla;
	private int tocado;

	private int wptIr;

	private Runnable runGPSScroll;
	private Runnable runVisibiliza;

	private View.OnClickListener ldelete;
	private View.OnClickListener ledit;
	private View.OnClickListener lirA;
	private View.OnClickListener noGrabar;
	private View.OnClickListener grabaSolo;
	private View.OnClickListener lgeocache;
	private View.OnClickListener lirAGoogleNav;

	private void rutaCargada() {
		if (rutaActual.getTrack() != null) {
			muestraRuta = true;
			rutaActual.actualizaPosicionamiento();
			rutaActual.setPintate(true);
			// A wptIr of -1 means go to the route's first point. It is reset so the next load
			// defaults to that again.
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

	private void resetMapMode() {
		// Only the first active rotation mode is turned off, so the modes are kept mutually
		// exclusive.
		if (rotarMapaConBrujula)
			desactivaModoRotarMapaConBrujula();
		else if (rotarMapaDireccionArriba)
			desactivaModoRotarMapaDireccionArriba();
		else if (rotarMapaNorteArriba)
			desactivaModoNorteArriba();
	}

	private void setModoMapa(int which) {
		// 1 rotates with the compass, 2 puts the direction of travel up, and 3 puts north up.
		// Other values leave the mode unchanged.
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
				// Removing the pending runnable first keeps at most one scroll restart queued.
				handler.removeCallbacks(runGPSScroll);
				if (!hand_scroll)
					handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling);
			}
		}
	}

	private void activaLineaUltPunto() {
		muestraDistanciaPuntoVerde = true;
		// The line to the last position starts with zero length at the current map center. The
		// scale bar is hidden while the distance text takes its place.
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
	 * The index is clamped to maxZoom. For example, from 13 plus 3 levels it ends at 14, which is
	 * 10f.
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
	 * The index is clamped at 0, the 0.01f level.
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

	private void setZoomDigital(float val) {
		mosaicViewMapa.setImageZoom(val, true);
		rutaActual.setNivelZoom(val);
		trackActual.setNivelZoom(val);
		lineToNextWpt.setNivelZoom(val);

		lineToPositionView.setNivelZoom(val);
		precisionView.setNivelZoom(val);
		setZoomObs();
		actualizaDashboard(4);
		// The scale label shows the metres of metrosEscala at the new zoom. For example, 100 m at
		// 2.0f shows 50 m before unit conversion.
		int x = (int) (metrosEscala / val);
		textViewScale.setText(StringUtilities.df2.format((aplicacion.coefUnitsDist * x)) + aplicacion.unitsDist);

		callBackPrecision();
	}

	private void hacerZoomUp(int niveles) {
		if (!quietoparao) {
			// The target layer index is clamped to the last layer.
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
	 * Mode 2 zooms only digitally. Other modes load the next layer only when the digital zoom is
	 * at rest and a finer layer exists. Otherwise they change the digital zoom, reset it, or
	 * autoload another offline map one level finer.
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

	private void hacerZoomDown(int niveles) {
		if (!quietoparao) {
			// The target layer index is clamped to 0.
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
	 * Mirror of the zoom-in path: it moves to a coarser layer, or to another offline map one level
	 * coarser.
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

	private void resetZoom() {
		// preZoom must keep preZoom + 8 inside 0 to 14.
		zoomActual = aplicacion.preZoom + 8;
		setZoomDigital(zooms[zoomActual]);
	}

	private void hacerZoom(int nivel) {
		// nivel is not range-checked, so it must index zooms, 0 to 14.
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

	private float cacheToMapDistance[];

	// Rotates a screen displacement into map coordinates according to the current map orientation
	private float[] toMapDistance(float distanceX, float distanceY) {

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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		float f[] = toMapDistance(distanceX, distanceY);
		float distanceXcalculated = f[0];
		float distanceYcalculated = f[1];

		// The first manual drag while following the GPS pins the last point and stops automatic
		// scrolling.
		if (tracking && gpsScrolling && !hand_scroll) {
			this.activaLineaUltPunto();
			this.desactivaScrolling(false);
		}
		ultimoMovimiento = System.currentTimeMillis();
		// Screen pixels are divided by the digital zoom to get map pixels. For example, 100 px at
		// zoom 2.0 moves the map 50 px.
		irXY(xReal + (int) (distanceXcalculated / zooms[zoomActual]), yReal + (int) (distanceYcalculated / zooms[zoomActual]));
		actualizaDashboard(2);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	private static final int MSG_LAYOUT_DESAPARECE = 11;

	private void postHideLayout(View v) {
		// Clears any pending hide for this view, so each panel has at most one 10 s timer. A null
		// view clears every pending hide message.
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

	private void visibiliza() {
		// tocado holds PAN_TOCA_* bits, and -1 means nothing is pending. It is reset afterwards so
		// a late runnable does nothing.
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

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		int y = (int) e.getRawY();
		int x = (int) e.getRawX();
		long tempT = System.currentTimeMillis();

		// A second tap within 300 ms counts as a double tap. Clearing ultimaTecla keeps a third
		// tap from pairing again. Setting tocado to -1 cancels the panel reveal queued by the
		// first tap, because visibiliza ignores -1.
		if (tempT - ultimaTecla < 300) {
			ultimaTecla = 0;
			tocado = -1;
			tapTapPress(e);
			return true;
		} else {
			ultimaTecla = tempT;
		}

		int posMapa[] = xyPantallaToMapa(x, y);
		// In map-construction mode every tap adds a point, and edge panels are not revealed.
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
		// Track points take priority over route points. Only a track hit can be a fake point.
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
			// The distance is in metres; coefUnitsDist converts it to the display unit.
			Location.distanceBetween(
					poi.lat,
					poi.lon,
					coordCentroMapa.getLatitude(),
					coordCentroMapa.getLongitude(),
					d);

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
						// Dropping the reference on cancel lets the field show whether a dialog is
						// open.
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
}
