package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.misviews.DashboardManager;
import com.ixdeto.tinytab.misviews.DashboardManager2;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.RotatingView;
import com.ixdeto.tinytab.misviews.RotatingViewView;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import java.util.ArrayList;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener {

	private TextView textViewScale;
	private MosaicView mosaicViewMapa;
	private ViewCursor centroView;
	private LinearLayout lnrLoUpWrapper, lnrLoUp, lnrLoScale;
	private FrameLayout lnrLoDown, lnrLoLeft, lnrLoRight;
	private TextView textViewDistancia;
	private LinearLayout lnrLoDashboard, lnrLoDashUp;
	private View scvDashboard;
	private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
	private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);

	// Variables de la actividad
	private boolean rotarMapaConBrujula, muestraBrujula;
	private boolean geocaching, tracking, logging, wptNavigation,
			routing, pulsometroActivo;

	// Local vars
	private boolean muestraDistanciaPuntoVerde;
	private int anchoPantalla, altoPantalla;
	private PrecisionView precisionView;
	private LineToPositionView lineToPositionView, lineToNextWpt;
	private HeartLogger heartLogger;

	// Caches
	private Location coordCentroMapa;
	private Location coodUltimoPuntoTracking;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private Handler handler;

	private AppStatus aplicacion;

	private TextView tex_website;

	private UsbGestor mUsbGestor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		// requestWindowFeature must run before setContentView below. The title bar is kept only
		// for the old flavour on Honeycomb or later.
		if (!aplicacion.oldFlavour || aplicacion.versionAndroid < Build.VERSION_CODES.HONEYCOMB)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Captura el volumen multimedia
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// setmUsb below hands mUsbGestor to the logger, so startUsbGestor has to run first.
		trackActual = TrackLogger2.getTrackLogger();
		startUsbGestor();
		((TrackLogger2) trackActual).setmUsb(mUsbGestor);
		// CREA TRACK VACIO
		rutaActual = RutaTracker.getRutaTracker();
		rutaActual.setTrack(new Track());

		// GESTIONA LOS CAMPOS DEL LAYOUT
		setContentView(R.layout.main_mapaview);
		// Empty-provider locations stand in until real coordinates arrive, so distanceTo and
		// bearingTo in actualizaDashboard never meet a null.
		coordCentroMapa = new Location("");
		coodUltimoPuntoTracking = new Location("");
		tex_website = ((TextView) findViewById(R.id.map_website));
		

		// Declaraciones view
		mosaicViewMapa = (MosaicView) findViewById(R.id.mapaview);
		mosaicViewMapa.setLlamame(new MosaicView.Call() {
			
			@Override
			public void alerta() {
				// The alert does not resize inline; it posts setDisplaySize to the handler
				// instead.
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
		lineToNextWpt = new LineToPositionView(0xF0AC3F3F);
		lineToPositionView = new LineToPositionView(0xF0000098);
		textViewDistancia = (TextView) findViewById(R.id.TextViewDistancia);
		lnrLoDashUp = (LinearLayout) findViewById(R.id.dashboard_sup);

		// Screen width and height must be known before the dashboard and cursor layout, which size
		// themselves from anchoPantalla and altoPantalla.
		setDisplaySize();
		
		anyadePintablesMosaicView();

		restauraPreferencias(); // Actualiza variables de preferencias de configuracion
		setDatumObs();
		setCursor(aplicacion.modoCursor);
		restauraPreferenciasUI(); // Actualiza variables de la interfaz

		if (aplicacion.mapasOffManager.isInit() == false) {
			// With no saved bundle, the persisted state from restoreFromState is used, which may
			// be null.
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

		// Shown until skip_info2 is set.
		if ( !aplicacion.skip_info2){
			showDialog(65669);
		}
		placeDashboard();
		placeButtons();
	}

	private void anyadePintablesMosaicView() {
		mosaicViewMapa.resetPintables();
		mosaicViewMapa.addPintable(precisionView);
		mosaicViewMapa.addPintable(rutaActual);
		mosaicViewMapa.addPintable(trackActual);
		mosaicViewMapa.addPintable(lineToPositionView);
		mosaicViewMapa.addPintable(lineToNextWpt);
		
		
	}

	

	@SuppressWarnings("deprecation")
	private void backMainScreen(int retVal) {
		
		this.finish();
		// The menu is relaunched only for a non-zero result or when sknt is off; otherwise the
		// activity just finishes.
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

	private void mueveCursor(boolean down) {
		FrameLayout.LayoutParams ll;
		ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (down) {

			ll.gravity = Gravity.TOP | Gravity.LEFT;

			int []sizes = centroView.getBmSIze();
			// x y ancho alto
			ll.setMargins(anchoPantalla / 2 - sizes[0] / 2, altoPantalla * 3 / 4 - sizes[1] / 2, 0, 0);
			centroView.setLayoutParams(ll);
			// The map's reference point moves with the cursor so both stay on the same pixel.
			mosaicViewMapa.setPosTop(altoPantalla, altoPantalla * 3 / 4);

		} else {

			ll.gravity = Gravity.CENTER;
			centroView.setLayoutParams(ll);
			mosaicViewMapa.setPosTop(altoPantalla, altoPantalla / 2);

		}
	}

	private void mueveVista(boolean down) {
		FrameLayout.LayoutParams ll;
		// This is a 200 dp square converted to pixels; the margins below centre it at the same
		// three-quarter point as the cursor.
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
	private void actualizaDashboard(int reacciona) {
		String texto = "";
		if (muestraDistanciaPuntoVerde) {
			float dist = coordCentroMapa.distanceTo(coodUltimoPuntoTracking);
			texto = StringUtilities.df2.format(dist *aplicacion.coefUnitsDist)+aplicacion.unitsDist;
			// bearingTo gives -180..180, and the shift folds it into 0..359; for example, -90
			// becomes (-90+360)%360 = 270.
			texto = texto+" ("+StringUtilities.formatter000.format((((int)coodUltimoPuntoTracking.bearingTo(coordCentroMapa))+360)%360)+"\u00BA)";
			
			// The ETA is skipped at zero speed to avoid dividing by zero. It uses metres over m/s,
			// so 1500 m at 5 m/s gives now plus 300 s.
			if (logging&& trackActual.track.trkActual.avgSpeed > 0)
				texto = texto
						+ "->"
						+ StringUtilities.hora.format(new Date(System.currentTimeMillis()
								+ (long) (1000 * dist / trackActual.track.trkActual.avgSpeed)));
			textViewDistancia.setText(texto);
		}
		for (DashboardManager.DashComponentWrapper lld : dash_comp) {
			// A component refreshes when any of its reacciona bits overlaps the requested mask.
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
		for (DashboardManager.DashComponentWrapper lld : dashUp_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}

	}

	private RotatingView brujulaView;

	private RotatingViewView brujulaView2;

	private Dialog progressDialog;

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
			// Rows are added in reverse, so the last row built ends up on top.
			for (int j = ii - 1; j >= 0; j--) {
				lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
			}
			// Each row counts as 52 dp (dash2) or 28 dp. If the total passes half the screen, the
			// scroll view is capped there; for example, 10 rows at 52 dp and dips 2 give 1040 px,
			// which is over 960 on a 1920 px screen.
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
		// The top bar is hidden when it has no components.
		if (dashUp_comp.size() == 0)
			lnrLoDashUp.setVisibility(View.GONE);
		else
			lnrLoDashUp.setVisibility(View.VISIBLE);
		
		// 63 sets bits 0 to 5, so every component listening on any of those six bits refreshes
		// once.
		actualizaDashboard(63);



	}

	

	

}
