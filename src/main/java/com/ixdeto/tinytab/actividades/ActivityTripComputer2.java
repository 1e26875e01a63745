/*
 * Runs a three-tab trip computer screen that shows live GPS, compass and heart-rate values and can
 * start or stop track logging. Each tab's view is built by createTabContent in two parts.
 * rellenaUp fills the top area: two large dashboard cells, a compass, or a graph. rellenaDown
 * packs small cells into rows below it. Every cell is recorded in per-tab lists (dasboard,
 * tvCompass, tvPulsometro), which the GPS, orientation-sensor and heart-beat callbacks walk to
 * refresh only the current tab. Logging goes through TrackLogger and a started-and-bound
 * GpsService. While logging, state is written to a private file so that onCreate can resume it
 * after a restart.
 */
package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.HeartLogger.HeartBeatLog;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.interfaces.CallMeHeartBeat;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.CompassView;
import com.ixdeto.tinytab.misviews.DashboardManager2;
import com.ixdeto.tinytab.misviews.DashboardManager2.DashComponentWrapper;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.Analyzator;
import com.ixdeto.tinytab.utilidades.Analyzator.Formatter;
import com.ixdeto.tinytab.utilidades.Analyzator.Wrapper;
import com.ixdeto.tinytab.utilidades.DisplayUtil;
import com.ixdeto.tinytab.utilidades.MensajesConstantes;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.MySensorManager.MySensorListener;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.Utilities;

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
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the TabContentFactory for its own tabs and as an Observable that supplies bearing, pitch
 * and roll to the dashboard cells it owns. As a MySensorListener, it receives those angles through
 * notifica.
 */
public class ActivityTripComputer2 extends TabActivity implements TabContentFactory, Observable, MySensorListener {

	/**
	 * Holds the options for the graph on the third tab. segmentSelected of -1 means every segment
	 * is drawn; any other value draws only that segment index. gr_distTime chooses distance (true)
	 * or time (false) for the x axis. gr_trackRuta chooses the logged track (true) or the route
	 * (false). gr_int is passed as the sampling interval to the speed and incline calculations.
	 */
	public class ImgData {
		public boolean gr_distTime;
		public int segmentSelected = -1;
		public boolean gr_incl;
		public boolean gr_velo;
		public boolean gr_bpm;
		public boolean gr_trackRuta = true;
		public boolean gr_alt = true;
		public double gr_int = 250;

		/**
		 * Passes itself to PrefManager.setImgData together with the current profile. onPause later
		 * stores it with PrefManager.saveImgData.
		 */
		public ImgData() {
			PrefManager.setImgData(AppStatus.getInstance().perfilActual, this);
		}

	}

	/**
	 * Tag stored on each dashboard cell view so that a long-press can find which slot was touched.
	 * tag is the tab index (0–2), upDown selects the top array (true) or the bottom array (false),
	 * and index is the slot position inside that array.
	 */
	private class Duo {
		public Duo(int _tag, boolean upDown) {
			tag = _tag;
			this.upDown = upDown;
		}

		public int index;
		public int tag;
		public Observable obs;
		public int propDash;
		public boolean upDown;

		/**
		 * Maps a data-type option, either a stored config value or the item picked in the type
		 * list, to the object that supplies the value and the property code passed to
		 * DashboardManager2. The mapping is: options 0, 24 and 25 go to this activity; 1–12 and 21
		 * go to trackLogger; 13–20, 22 and 23 go to rutaTracker; 26–30 go to heartLogger. obs
		 * takes the field's value at call time. Any other option leaves obs and propDash
		 * unchanged, which for a new Duo means null and 0. The method mutates and returns this.
		 */
		public Duo getInstance(int _index, int option) {
			index = _index;
			switch (option) {
			case 0:
				obs = ActivityTripComputer2.this;
				propDash = 32;
				break;

			case 1:
				obs = trackLogger;
				propDash = 5;
				break;
			case 2:
				obs = trackLogger;
				propDash = 6;
				break;
			case 3:
				obs = trackLogger;
				propDash = 7;
				break;
			case 4:
				obs = trackLogger;
				propDash = 8;
				break;
			case 5:
				obs = trackLogger;
				propDash = 9;
				break;
			case 6:
				obs = trackLogger;
				propDash = 11;
				break;
			case 7:
				obs = trackLogger;
				propDash = 12;
				break;
			case 8:
				obs = trackLogger;
				propDash = 13;
				break;
			case 9:
				obs = trackLogger;
				propDash = 14;
				break;
			case 10:
				obs = trackLogger;
				propDash = 30;
				break;
			case 11:
				obs = trackLogger;
				propDash = 31;
				break;

			case 12:
				obs = trackLogger;
				propDash = 15;
				break;
			case 13:
				obs = rutaTracker;
				propDash = 22;
				break;
			case 14:
				obs = rutaTracker;
				propDash = 17;
				break;
			case 15:
				obs = rutaTracker;
				propDash = 23;
				break;
			case 16:
				obs = rutaTracker;
				propDash = 24;
				break;
			case 17:
				obs = rutaTracker;
				propDash = 21;
				break;
			case 18:
				obs = rutaTracker;
				propDash = 18;
				break;
			case 19:
				obs = rutaTracker;
				propDash = 20;
				break;
			case 20:
				obs = rutaTracker;
				propDash = 19;
				break;
			case 21:
				obs = trackLogger;
				propDash = 33;
				break;
			case 22:
				obs = rutaTracker;
				propDash = 34;
				break;
			case 23:
				obs = rutaTracker;
				propDash = 35;
				break;
			case 24:
				obs = ActivityTripComputer2.this;
				propDash = 36;
				break;
			case 25:
				obs = ActivityTripComputer2.this;
				propDash = 37;
				break;
			case 26:
				obs = heartLogger;
				propDash = 25;
				break;
			case 27:
				obs = heartLogger;
				propDash = 26;
				break;
			case 28:
				obs = heartLogger;
				propDash = 27;
				break;
			case 29:
				obs = heartLogger;
				propDash = 28;
				break;
			case 30:
				obs = heartLogger;
				propDash = 29;
				break;
			default:
				break;
			}
			return this;
		}
	}

	/**
	 * Keeps the latest fix so that waypoint creation has a position, then refreshes the cells of
	 * the visible tab.
	 */
	private CallMeLocation coordGPSCallMeLocation = new CallMeLocation() {
		@Override
		public void callMe(Location loc) {
			coordActualesGPS = loc;
			updateViews();
		}
	};

	private boolean logging;
	private boolean liveTracking;
	private boolean origenMapa;
	private CompassView compassView;
	private ProgressDialog progressDialog;
	private Dialog dialogoWpts;
	private FrameLayout tabcontent;
	private boolean hayBrujula;
	private boolean pulsometroActivo;
	private ImageView imageView;
	private float pitch;
	private float roll;
	private float rumbo;
	private float defIncl;
	private float defInclLat;
	/**
	 * The cell view that was long-pressed last, read by the type-selection dialog to know which
	 * slot to change.
	 */
	private View touched;
	/**
	 * Name of the file in app-private storage that holds the marshalled state Bundle.
	 */
	public static String STATE_ = "state_2";
	protected static final int DIALOG_GRAFICA = 0;
	/**
	 * Screen width in dp divided by 160, truncated. For example, 480 px at density 1.5 gives 320
	 * dp, so factor is 2. Cell sizes and the 104 dp top area are scaled by it.
	 */
	private int factor = 1;
	protected static final int DIALOG_TIPO_DATO = -1111;
	private AppStatus aplicacion;

	/**
	 * Time of the last compass redraw, used to limit redraws to one per 500 ms.
	 */
	private long times;

	private TabHost tabHost;

	private TrackLogger trackLogger;

	private HeartLogger heartLogger;

	/**
	 * Index (0–2) of the visible tab, used to pick which per-tab cell lists to refresh.
	 */
	private int currTab;

	private Location coordActualesGPS;

	private RutaTracker rutaTracker;

	float[] aValues = new float[3];
	float[] mValues = new float[3];

	/**
	 * Each of the three lists holds one inner list per tab. onCreate adds the three inner lists
	 * before any tab content is built, because rellenaUp and rellenaDown index them by tab number.
	 */
	private ArrayList<ArrayList<DashComponentWrapper>> tvCompass = new ArrayList<ArrayList<DashComponentWrapper>>(3);
	private ArrayList<ArrayList<DashComponentWrapper>> tvPulsometro = new ArrayList<ArrayList<DashComponentWrapper>>(3);
	private ArrayList<ArrayList<DashComponentWrapper>> dasboard = new ArrayList<ArrayList<DashComponentWrapper>>(3);

	private MySensorManager sensorManager = MySensorManager.getMySensorManager();

	@Override
	public void onCreate(Bundle icicle) {
		// The intent is read here to learn whether the screen was opened from the map ("fromMap"),
		// which changes the back-key and map-button behaviour.
		final Intent i = getIntent();

		super.onCreate(icicle);

		aplicacion = AppStatus.getInstance();
		tvCompass.add(new ArrayList<DashComponentWrapper>(1));
		tvCompass.add(new ArrayList<DashComponentWrapper>(1));
		tvCompass.add(new ArrayList<DashComponentWrapper>(1));
		dasboard.add(new ArrayList<DashComponentWrapper>());
		dasboard.add(new ArrayList<DashComponentWrapper>());
		dasboard.add(new ArrayList<DashComponentWrapper>());
		tvPulsometro.add(new ArrayList<DashComponentWrapper>());
		tvPulsometro.add(new ArrayList<DashComponentWrapper>());
		tvPulsometro.add(new ArrayList<DashComponentWrapper>());

		// quitar el titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// control de botones de volumen al sistema
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Window win = getWindow();
		win.setBackgroundDrawable(null);

		// ponemos el layout
		setContentView(R.layout.trip_computer);
		// Wires the top buttons before any tab exists; their handlers only act later, on click.
		placeUpButtons();

		// Consigo trackLogger y extras pasados a activity
		trackLogger = TrackLogger2.getTrackLogger();
		logging = trackLogger.isLogging();
		liveTracking = trackLogger.liveTracking;
		rutaTracker = RutaTracker.getRutaTracker();
		int versionAndroid = aplicacion.versionAndroid;
		origenMapa = i.getBooleanExtra("fromMap", false);
		sensorManager.setAnguloRotacionPantalla(DisplayUtil.getRotation(ActivityTripComputer2.this));
		// Resets the stored bearing, pitch and roll to zero. This is safe here because tvCompass
		// already holds its three inner lists.
		notifica(0, 0, 0);

		// Integer scale factor used for all cell sizes. For example, 720 px at density 2 is 360
		// dp, and 360 / 160 truncates to 2.
		factor = (int) ((getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) / 160);

		tabHost = getTabHost();
		tabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);

		// Each addTab call makes the TabHost ask this activity's createTabContent for the view.
		// The lists above must therefore already exist.
		tabHost.addTab(tabHost.newTabSpec("TC-1").setIndicator("TC-1", null).setContent(ActivityTripComputer2.this));
		tabHost.addTab(tabHost.newTabSpec("TC-2").setIndicator("TC-2", null).setContent(ActivityTripComputer2.this));
		tabHost.addTab(tabHost.newTabSpec("TC-3").setIndicator("TC-3", null).setContent(ActivityTripComputer2.this));

		// On each tab change, the orientation sensor is registered only when the tab needs it.
		// Tabs 0 and 2 need it only if they hold a compass-sourced cell. Tab 1 always needs it for
		// the CompassView. hayBrujula prevents double registration. Tab 2 also redraws its graph
		// so that it is current when shown.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("TC-1")) {
					currTab = 0;
					if (tvCompass.get(0).size() > 0) {
						if (!hayBrujula) {
							sensorManager.addListener(ActivityTripComputer2.this);
						}
						hayBrujula = true;
					} else {
						hayBrujula = false;
						sensorManager.removeListener(ActivityTripComputer2.this);
					}
				} else if (tabId.equals("TC-2")) {
					currTab = 1;
					if (!hayBrujula) {
						hayBrujula = true;
						sensorManager.addListener(ActivityTripComputer2.this);
					}
				} else if (tabId.equals("TC-3")) {
					currTab = 2;
					if (tvCompass.get(2).size() > 0) {
						if (!hayBrujula) {
							sensorManager.addListener(ActivityTripComputer2.this);
						}
						hayBrujula = true;
					} else {
						hayBrujula = false;
						sensorManager.removeListener(ActivityTripComputer2.this);
					}
					grafica(imageView);
				}
				updateViews();
			}

		});
		// esto quita el degradado de las pestañas
		tabHost.setBackgroundDrawable(null);
		tabHost.setCurrentTab(0);
		findViewById(R.id.llo_called).setVisibility(View.GONE);

		// Reads the state file rather than the icicle, so logging can be resumed even when the
		// system did not pass a Bundle back.
		Bundle savedState = restoreFromState();
		if (savedState != null && !savedState.isEmpty()) {
			recuperarEstado(savedState);
		}

	}

	/**
	 * Shows a cancellable progress dialog; cancelling it finishes the activity. If the saved
	 * "status" array says logging was on, it waits 5 s and then binds to GpsService, and the
	 * dialog is dismissed once the bind completes. Otherwise, or if the array is missing, the
	 * dialog is dismissed at once. The 5 s delay is skipped if the activity is finishing by then.
	 */
	private void recuperarEstado(final Bundle savedInstanceState) {

		OnCancelListener ocl = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ActivityTripComputer2.this.finish();
			}
		};
		displayProgressDialog(getString(R.string.recuperandose), null, ocl);

		boolean[] arr = savedInstanceState.getBooleanArray("status");
		if (arr == null) {
			Log.e("oruxmaps-->", "recuperado vacio!!");
			dismissDialog();
		} else {
			logging = arr[0];
			if (logging) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							restoreFromService();
					}
				}, 5 * 1000);
			} else {
				dismissDialog();
			}

		}
	}

	/**
	 * Runs on the UI thread so it can be called from service callbacks. The field is cleared so
	 * that a second call does nothing.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			@Override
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

	/**
	 * Overriding onSearchRequested to return false keeps the search key from acting while the
	 * dialog is up. The dialog is stored in the field so that dismissDialog can reach it.
	 */
	private void displayProgressDialog(String msg, String title, OnCancelListener ocl) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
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
	 * The binding only serves to wait until the service is running. It is undone right away, and
	 * the progress dialog is closed.
	 */
	private ServiceConnection mConnectionRestore = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				unbindService(mConnectionRestore);
			} catch (Exception e) {
			}
			dismissDialog();

		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * The service is started before it is bound. This keeps it running after mConnectionRestore
	 * unbinds, since a started service survives its bindings.
	 */
	private void restoreFromService() {
		Intent i = new Intent(this, GpsService.class);
		startService(i);
		final Intent i2 = new Intent(this, GpsService.class);
		bindService(i2, mConnectionRestore, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Saves only while logging and when not opened from the map. The bundle is marshalled with
	 * Parcel and written to the STATE_ file so that restoreFromState can read it back in onCreate.
	 * Write errors are ignored, which leaves either no file or the previous file in place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (logging && !origenMapa) {
			outState.putLong("track", trackLogger.track.id);
			boolean[] arr = { logging };
			outState.putBooleanArray("status", arr);
			// salvar el estado
			try {
				FileOutputStream fos = openFileOutput(STATE_, Context.MODE_PRIVATE);
				Parcel parcel = Parcel.obtain();
				outState.writeToParcel(parcel, 0);
				fos.write(parcel.marshall());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

		}
	}

	/**
	 * Called from onResume, so a saved state file only lasts from onSaveInstanceState until the
	 * activity is next resumed.
	 */
	private void deleteState() {
		File fichero = null;
		File rutaSD = getFilesDir();
		if (rutaSD != null && rutaSD.exists()) {
			fichero = new File(rutaSD, STATE_);
			if (fichero != null && fichero.exists())
				fichero.delete();
		}
	}

	/**
	 * Reads the whole state file into memory, then unmarshals it into a Parcel. The position is
	 * reset to 0 before readBundle, because unmarshall leaves it at the end of the data. A missing
	 * file, a read error or an empty bundle all return null. Closing the buffered stream also
	 * closes the file stream under it.
	 */
	private Bundle restoreFromState() {
		int BUFFER = 256;
		FileInputStream fis = null;
		BufferedInputStream is = null;
		ByteArrayOutputStream baos = null;
		BufferedOutputStream os = null;
		Bundle bundle = null;
		try {
			fis = openFileInput(STATE_);
			is = new BufferedInputStream(fis, BUFFER);
			baos = new ByteArrayOutputStream();
			os = new BufferedOutputStream(baos, BUFFER);
			// Coger el Archivo de origen
			copy(is, os, BUFFER);
			os.flush();
			byte[] puntos = baos.toByteArray();

			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(puntos, 0, puntos.length);
			parcel.setDataPosition(0);
			bundle = parcel.readBundle();
			if (bundle.isEmpty())
				bundle = null;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
		} finally {
			try {
				if (is != null)
					is.close();
				else if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return bundle;
	}

	/**
	 * Copies in chunks of bufferSize bytes until read returns -1. An empty input writes nothing.
	 */
	private void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] b = new byte[bufferSize];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * One listener serves all four buttons, and the vibration runs before the action. The orux
	 * button has no case in the switch, so for it only the vibration happens.
	 */
	private void placeUpButtons() {
		final View buttonTrack = findViewById(R.id.track_n);
		final View buttonWpt = findViewById(R.id.wpt_n);
		final View buttonMap = findViewById(R.id.map_n);

		final View buttonOrux = findViewById(R.id.orux_n);
		final OnClickListener buttonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();

				switch (v.getId()) {
				case R.id.track_n:
					c_start_stopLogging();
					break;
				case R.id.wpt_n:
					c_wptCreate();
					break;
				case R.id.map_n:
					c_mapNew();
					break;
				default:
					break;
				}
			}
		};

		buttonOrux.setOnClickListener(buttonClickListener);

		buttonMap.setOnClickListener(buttonClickListener);
		buttonWpt.setOnClickListener(buttonClickListener);
		buttonTrack.setOnClickListener(buttonClickListener);

	}

	/**
	 * Every tab starts from the same tc_1 layout. fillView needs the measured height of
	 * tabcontent, which is still 0 while onCreate adds the tabs. In that case the view is attached
	 * and filled 300 ms later.
	 */
	@Override
	public View createTabContent(final String tag) {
		final View tv = View.inflate(ActivityTripComputer2.this, R.layout.tc_1, null);
		if (tabcontent.getMeasuredHeight() > 0)
			fillView(tv, tag);
		else {
			// aun sin medir: se rellena mas tarde
			tabcontent.addView(tv);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fillView(tv, tag);
				}
			}, 300);
		}
		return tv;
	}

	/**
	 * The top area is built first, and its height is subtracted from the container height to give
	 * the space left for the bottom rows. The sensor is registered afterwards if the visible tab
	 * now holds a compass-sourced cell.
	 */
	private void fillView(final View tv, String tag) {
		int alto = rellenaUp(tv, tag);
		rellenaDown(tv, tag, tabcontent.getMeasuredHeight() - alto);
		if (!hayBrujula && tvCompass.get(currTab).size() > 0) {
			hayBrujula = true;
			sensorManager.addListener(ActivityTripComputer2.this);
		}
	}

	/**
	 * Clears this tab's three cell lists before rebuilding, so callbacks stop refreshing cells
	 * that are no longer shown. It always returns factor × 104 dp in pixels, whatever the tab. For
	 * example, factor 2 at density 1.5 gives 312. Tab 0 shows two large cells from
	 * tripComputerViewsUp[0], tab 1 shows a CompassView, and tab 2 shows the graph image.
	 */
	private int rellenaUp(View v, String tag) {
		ArrayList<DashComponentWrapper> currArrCompas;
		ArrayList<DashComponentWrapper> currArrDash;
		ArrayList<DashComponentWrapper> currArrPulso;
		int numTab = 0;
		if (tag.equals("TC-2")) {
			numTab = 1;

		} else if (tag.equals("TC-3")) {
			numTab = 2;
		}
		currArrCompas = tvCompass.get(numTab);
		currArrDash = dasboard.get(numTab);
		currArrPulso = tvPulsometro.get(numTab);
		currArrCompas.clear();
		currArrDash.clear();
		currArrPulso.clear();

		final LinearLayout layout = ((LinearLayout) v.findViewById(R.id.llo_main));
		layout.removeAllViews();

		if (numTab == 0) {
			// tab dashboard
			final DashboardManager2 dpm = new DashboardManager2(null, trackLogger, rutaTracker, heartLogger);
			final OnLongClickListener myCliclListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					touched = v;
					showDialog(DIALOG_TIPO_DATO);
					return true;
				}
			};
			final int[] views = AppStatus.getInstance().tripComputerViewsUp[0];
			Duo duo;
			DashComponentWrapper dash;
			RelativeLayout ll;
			duo = new Duo(numTab, true).getInstance(0, views[0]);
			dash = dpm.dameTextView(duo.propDash, factor, factor);
			dash.setTextSizeCoef(.7f * factor);
			// Cells sourced from this activity are attached to it and listed for sensor refreshes.
			// Heart-sourced cells are listed for heart-beat refreshes. Every cell also goes in the
			// dashboard list for GPS refreshes.
			if (duo.obs == this) {
				dash.setObs(this);
				currArrCompas.add(dash);
			} else if (duo.obs == heartLogger)
				currArrPulso.add(dash);

			ll = (RelativeLayout) dash.dash_ll;
			dash.actualizate();
			ll.setTag(duo);
			ll.setOnLongClickListener(myCliclListener);
			layout.addView(ll);
			currArrDash.add(dash);

			duo = new Duo(numTab, true).getInstance(1, views[1]);
			dash = dpm.dameTextView(duo.propDash, factor, factor);
			dash.setTextSizeCoef(.7f * factor);
			if (duo.obs == this) {
				dash.setObs(this);
				currArrCompas.add(dash);
			} else if (duo.obs == heartLogger)
				currArrPulso.add(dash);

			ll = (RelativeLayout) dash.dash_ll;
			dash.actualizate();
			ll.setTag(duo);
			ll.setOnLongClickListener(myCliclListener);
			layout.addView(ll);
			currArrDash.add(dash);
		} else if (numTab == 1) {
			// informacion de compas y pendientes
			compassView = new CompassView(ActivityTripComputer2.this);
			// margenes del compas 104dp
			final android.view.ViewGroup.LayoutParams layParam = layout.getLayoutParams();
			// The top area is given the same factor × 104 dp height that the method returns, so
			// the bottom rows get the rest.
			layParam.height = (int) (factor * 104 * getResources().getDisplayMetrics().density);
			layout.addView(compassView);
			// A tap stores the current pitch and roll as the zero reference for later compass
			// readings. A long press resets both references to 0.
			compassView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					defIncl = pitch;
					defInclLat = roll;
					compassView.setRollDef(defInclLat);
					Toast.makeText(ActivityTripComputer2.this, getString(R.string.set_compass), Toast.LENGTH_LONG).show();
				}
			});
			compassView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					defIncl = 0;
					defInclLat = 0;
					compassView.setRollDef(defInclLat);
					Toast.makeText(ActivityTripComputer2.this, getString(R.string.reset_compass), Toast.LENGTH_LONG).show();
					return true;
				}
			});
		} else if (numTab == 2) {
			imageView = grafica(null);
			layout.addView(imageView);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(DIALOG_GRAFICA);
				}
			});
			// Removing any pending refresh first keeps a rebuilt tab 2 from starting a second
			// one-minute refresh loop.
			handler.removeMessages(handleLapseBajarFoto);
			handler.sendEmptyMessageDelayed(handleLapseBajarFoto, 60 * 1000);
		}
		return (int) (factor * 104 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Packs the cells from tripComputerViewsDown[numTab] into horizontal rows. Each cell counts as
	 * 160 dp × factor / 2 wide, and each row uses reduce (52 dp × factor / 2) of the remaining
	 * height. Example: 480 px wide, density 1.5, factor 2 gives 240 px cells, two per row, with 78
	 * px per row. With 388 px left, rows leave 310, 232, 154 and 76. The fifth row would leave -2,
	 * so the loop stops after four rows.
	 */
	private void rellenaDown(View v, String tag, int alto) {
		ArrayList<DashComponentWrapper> currArrCompas;
		ArrayList<DashComponentWrapper> currArrDash;
		ArrayList<DashComponentWrapper> currArrPulso;
		final int reduce = (int) ((factor * 52 * getResources().getDisplayMetrics().density) / 2);
		final LinearLayout layout = ((LinearLayout) v.findViewById(R.id.llo_secun));
		int numTab = 0;
		if (tag.equals("TC-2")) {
			numTab = 1;
		} else if (tag.equals("TC-3")) {
			numTab = 2;
		}
		currArrCompas = tvCompass.get(numTab);
		currArrDash = dasboard.get(numTab);
		currArrPulso = tvPulsometro.get(numTab);

		layout.removeAllViews();
		final DashboardManager2 dpm = new DashboardManager2(null, trackLogger, rutaTracker, heartLogger);
		final float dips = getResources().getDisplayMetrics().density;
		final OnLongClickListener myCliclListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				touched = v;
				showDialog(DIALOG_TIPO_DATO);
				return true;
			}
		};
		Duo duo;
		final int ancho2 = getResources().getDisplayMetrics().widthPixels;
		// Starting at the full width forces the first cell to open a new row, so llo is never null
		// when the first cell is added.
		int llevamos = ancho2;
		DashComponentWrapper dash;
		int[] views = AppStatus.getInstance().tripComputerViewsDown[numTab];
		RelativeLayout ll;
		LinearLayout llo = null;

		for (int i = 0; i < views.length; i++) {
			duo = new Duo(numTab, false).getInstance(i, views[i]);
			// Bottom cells use factor / 2 as their size arguments, which is integer division. A
			// factor of 1 gives 0.
			dash = dpm.dameTextView(duo.propDash, factor / 2, factor / 2);
			dash.setTextSizeCoef(.7f * factor / 2);
			if (duo.obs == this) {
				dash.setObs(this);
				currArrCompas.add(dash);
			} else if (duo.obs == heartLogger)
				currArrPulso.add(dash);

			ll = (RelativeLayout) dash.dash_ll;

			// averiguar si cabe en la fila actual; si no, nueva fila
			llevamos += (int) (160 * dips * factor / 2);
			if (llevamos > ancho2) {
				alto -= reduce;
				// Once the height runs out, the remaining configured cells are not created as
				// views.
				if (alto < 0)
					break;
				llo = new LinearLayout(this);
				llo.setOrientation(LinearLayout.HORIZONTAL);
				llo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(llo);
				llevamos = (int) (160 * dips * factor / 2);
			}
			llo.addView(ll);
			dash.actualizate();
			ll.setOnLongClickListener(myCliclListener);
			ll.setTag(duo);
			currArrDash.add(dash);
		}

	}

	/**
	 * Built when the activity object is constructed, before onCreate, so it uses the profile
	 * current at that moment.
	 */
	private ImgData imgData = new ImgData();

	/**
	 * Draws up to four stacked graphs into one bitmap: altitude, speed, incline and heart rate,
	 * each enabled by an ImgData flag. Each graph is passed to Analyzator.graficaAlt with the
	 * bitmap so far and its position elem. The x axis is distance, scaled by coefUnitsDist, or
	 * time in milliseconds formatted as hours:minutes. The image width is the smaller screen side
	 * and its height is factor × 104 dp, swapped if that would make it taller than wide. When v is
	 * null, a new ImageView is created.
	 */
	private ImageView grafica(ImageView v) {
		int dataX;
		String unitsX;
		String unitsY;
		float factorY;
		Formatter formatoX;
		if (v == null) {
			v = new ImageView(ActivityTripComputer2.this);
		}
		final AppStatus appStatus = AppStatus.getInstance();
		if (imgData.gr_distTime) {
			dataX = 0;
			unitsX = appStatus.unitsDist;
			unitsY = "d";
			factorY = (float) appStatus.coefUnitsDist;
			formatoX = new Formatter();
		} else {
			dataX = 1;
			unitsX = "";
			unitsY = "t";
			factorY = 1;
			// Splits milliseconds into hours and minutes. For example, 5,400,000 ms gives hor 1
			// and (5,400,000 − 3,600,000) / 60,000 = 30 minutes.
			formatoX = new Formatter() {
				@Override
				public String formatea(float val) {
					int hor = (int) (val / 3600000);
					return StringUtilities.formatter00.format(hor) + ":" + StringUtilities.formatter00.format(((int) val - hor * 3600000) / 60000);
				}
			};
		}
		int ancho = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

		int alto = (int) (factor * 104 * getResources().getDisplayMetrics().density);
		if (alto > ancho) {
			int tmp = alto;
			alto = ancho;
			ancho = tmp;

		}
		final float intervalo = (float) imgData.gr_int;

		Track track = trackLogger.track;
		// When graphing the route, the altitude pass also gets the last point of the logged track,
		// so the calculation can relate the route to the current position.
		if (!imgData.gr_trackRuta)
			track = rutaTracker.getTrack();

		int numSegmentos = track.segmentos.size();
		final ArrayList<float[]> arrayX = new ArrayList<float[]>(numSegmentos);
		final ArrayList<float[]> arrayY = new ArrayList<float[]>(numSegmentos);
		float maxValLocal = -Float.MAX_VALUE;
		float minValLocal = Float.MAX_VALUE;
		Bitmap bm = null;
		PuntoTrack ultimo;
		Wrapper valores;
		float currX;
		double distemin;
		int elem = 0;
		final float density = getResources().getDisplayMetrics().density;

		if (imgData.gr_alt) {
			ultimo = null;
			currX = 0;
			distemin = Double.MAX_VALUE;
			if (!imgData.gr_trackRuta)
				ultimo = trackLogger.track.ultimoPunto();
			for (int i = 0; i < numSegmentos; i++) {
				if (imgData.segmentSelected == -1 || i == imgData.segmentSelected) {
					valores = Analyzator.calculaAltGraph(track.segmentos.get(i).trackPoints, ultimo, dataX);
					arrayX.add(valores.x);
					arrayY.add(valores.y);
					if (valores.maxVal > maxValLocal) {
						maxValLocal = valores.maxVal;
					}
					if (valores.minVal < minValLocal) {
						minValLocal = valores.minVal;
					}
					// The segment with the smallest dist sets the position marker. Its offset is
					// its own currX plus the last x value of every other segment already
					// collected. For example, if an earlier segment ends at 1000 and this one
					// reports currX 300, the marker sits at 1300.
					if (valores.dist < distemin) {
						// en caso de que sea el segmento por el que estoy
						// (el que tiene la distancia menor) hay que sumar
						// los demas
						currX = 0;
						for (float[] arr : arrayX) {
							if (arr.length > 0 && arr != valores.x) {
								currX += arr[arr.length - 1];
							}
						}
						currX += valores.currX;
						distemin = valores.dist;
					}
				}
			}
			bm = Analyzator.graficaAlt(bm, density, "Alt", appStatus.unitsAlt, (float) appStatus.coefUnitsAlt, unitsY, unitsX, factorY, formatoX, elem, arrayX, arrayY, ancho, alto, maxValLocal, minValLocal, currX);
			elem++;
		}
		if (imgData.gr_velo) {
			arrayX.clear();
			arrayY.clear();
			maxValLocal = -Float.MAX_VALUE;
			minValLocal = Float.MAX_VALUE;
			for (int i = 0; i < numSegmentos; i++) {
				if (imgData.segmentSelected == -1 || i == imgData.segmentSelected) {
					valores = Analyzator.calculaVelosGraph(track.segmentos.get(i).trackPoints, dataX, intervalo);
					arrayX.add(valores.x);
					arrayY.add(valores.y);
					if (valores.maxVal > maxValLocal) {
						maxValLocal = valores.maxVal;
					}
					if (valores.minVal < minValLocal) {
						minValLocal = valores.minVal;
					}
				}
			}
			// Speed is drawn with 0 as its lower bound and -1 as the marker position, so the speed
			// graph gets no marker.
			bm = Analyzator.graficaAlt(bm, density, "Vel", appStatus.unitsVelo, (float) appStatus.coefUnitsVelo, unitsY, unitsX, factorY, formatoX, elem, arrayX, arrayY, ancho, alto, maxValLocal, 0, -1);
			elem++;
		}
		if (imgData.gr_incl) {
			arrayX.clear();
			arrayY.clear();
			maxValLocal = -Float.MAX_VALUE;
			minValLocal = Float.MAX_VALUE;
			for (int i = 0; i < numSegmentos; i++) {
				if (imgData.segmentSelected == -1 || i == imgData.segmentSelected) {
					valores = Analyzator.calculaInclGraph(track.segmentos.get(i).trackPoints, dataX, intervalo);
					arrayX.add(valores.x);
					arrayY.add(valores.y);
					if (valores.maxVal > maxValLocal) {
						maxValLocal = valores.maxVal;
					}
					if (valores.minVal < minValLocal) {
						minValLocal = valores.minVal;
					}
				}
			}
			// The incline graph uses a value coefficient of 100, so the y values are shown as
			// percentages.
			bm = Analyzator.graficaAlt(bm, density, "Incl", " %", 100f, unitsY, unitsX, factorY, formatoX, elem, arrayX, arrayY, ancho, alto, maxValLocal, minValLocal, -1);
			elem++;
		}

		if (imgData.gr_bpm) {
			arrayX.clear();
			arrayY.clear();
			maxValLocal = -Float.MAX_VALUE;
			minValLocal = Float.MAX_VALUE;
			long start = 0;
			long end = 0;
			int cuenta;
			boolean pintado;
			// For each selected segment, the track's current heart log is cut to the time span
			// between the segment's first and last points. A segment with no points keeps start
			// and end at 0.
			for (int i = 0; i < numSegmentos; i++) {
				pintado = false;
				if (imgData.segmentSelected == -1 || i == imgData.segmentSelected) {
					cuenta = track.segmentos.get(i).trackPoints.size();
					if (cuenta > 0) {
						start = track.segmentos.get(i).trackPoints.get(0).time;
						end = track.segmentos.get(i).trackPoints.get(cuenta - 1).time;
					}
					HeartBeatLog hr = track.getCurrentHeartLog();
					if (hr != null) {
						valores = Analyzator.calculaBpmGraph(hr, 0, start, end);
						if (valores.x != null && valores.x.length > 0) {
							arrayX.add(valores.x);
							arrayY.add(valores.y);
							if (valores.maxVal > maxValLocal) {
								maxValLocal = valores.maxVal;
							}
							if (valores.minVal < minValLocal) {
								minValLocal = valores.minVal;
							}
							pintado = true;
						}
					}
					// When every segment is shown but this one has no heart data, a single point
					// at bpm 0 is added. Its x value is the segment's duration.
					if (!pintado && imgData.segmentSelected == -1) {
						// ponemos este segmento con bpm=0
						valores = new Wrapper();
						valores.x = new float[1];
						valores.x[0] = end - start;
						valores.y = new float[1];
						valores.y[0] = 0;
						arrayX.add(valores.x);
						arrayY.add(valores.y);
					}
					start = 0;
					end = 0;
				}
			}

			bm = Analyzator.graficaAlt(bm, density, "Bpm", " ", 1f, unitsY, unitsX, factorY, formatoX, elem, arrayX, arrayY, ancho, alto, maxValLocal, minValLocal, -1);
		}

		// ponemos fondo blanco
		v.setBackgroundResource(R.drawable.fondo_stats);

		v.setImageBitmap(bm);
		return v;
	}

	/**
	 * Message codes for this activity's handler: the periodic graph refresh and the stop-logging
	 * dialog id.
	 */
	private static final int handleLapseBajarFoto = 434343;
	private static final int PRESENTAR_DIALOG = 5747894;

	/**
	 * Runs on the UI thread that created it. The graph refresh redraws only while tab 2 is
	 * visible, but it always reposts itself every minute until onDestroy removes it. The
	 * heart-rate messages come from HeartLogger, which receives this handler in activaHeartRate.
	 * The track-update messages come from updateTrackLogCompletoDB.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case handleLapseBajarFoto:
				if (isFinishing())
					return;
				if (currTab == 2)
					grafica(imageView);
				handler.sendEmptyMessageDelayed(handleLapseBajarFoto, 60 * 1000);
				break;
			case MensajesConstantes.MSG_TRACK_UPDATED_OK:
				if (isFinishing())
					return;
				Toast.makeText(getApplicationContext(), R.string.error_log_create, Toast.LENGTH_SHORT).show();
				break;

			case MensajesConstantes.MSG_TRACK_UPDATED_KO:
				if (isFinishing())
					return;
				Toast.makeText(getApplicationContext(), R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
				break;
			// A heart-rate connection is kept only while logging. The track's existing heart log
			// is reused if it has one; otherwise a fresh log is created and added to the track.
			case HeartLogger.MSG_HB_CONNECTED:
				// pulsometro conectado
				if (isFinishing() || !logging) {
					pulsometroActivo = false;
					heartLogger.disconnect();
				} else {
					Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();
					pulsometroActivo = true;
					// y que se tiene activado el logging
					if (logging) {
						HeartBeatLog current = trackLogger.track.getCurrentHeartLog();
						if (current == null) {
							// creamos uno nuevo // METOD 1
							heartLogger.resetHeartBeatLog();
							trackLogger.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
						} else {// seguimos con el heartlog del track// METOD2
							heartLogger.setHeartBeatLog(current);
						}
					}
				}
				break;
			// Unsaved beats are written to the database before reconnecting, but only when the
			// monitor was active and a log exists.
			case HeartLogger.MSG_HB_CONNECTION_LOST:
				// conexion perdida: se reintenta
				Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				if (pulsometroActivo && heartLogger.getHeartBeatLog() != null) {
					heartLogger.getHeartBeatLog().updateDB();
					activaHeartRate();
				}
				break;
			// While the monitor is wanted, a failed connect is retried by posting a
			// connection-lost message 30 s later. That message flushes the log and reconnects.
			// Otherwise the attempt is abandoned.
			case HeartLogger.MSG_HB_UNABLE_CONNECT:
				// error recurrente
				if (pulsometroActivo) {
					Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
					handler.sendEmptyMessageDelayed(HeartLogger.MSG_HB_CONNECTION_LOST, 30 * 1000);
				} else {
					pulsometroActivo = false;
					Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Acts only if logging is still off when the bind completes, so a restart between the stop
	 * request and the bind does not stop the service. It tells the service to stop logging,
	 * unbinds, and then stops the started service.
	 */
	private ServiceConnection mConnectionStop = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (!logging) {
				// GpsService es la instancia del servicio
				GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
				// esto envia una señal para que deje de logear
				mBoundService.desactivaLogging();
				try {
					unbindService(mConnectionStop);
				} catch (Exception e) {
				}
				// esto detiene el servicio
				final Intent i = new Intent(ActivityTripComputer2.this, GpsService.class);
				stopService(i);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Tells the freshly bound service to log with the auto-segment time and distance settings,
	 * then unbinds. The service keeps running because startService was called first.
	 */
	private ServiceConnection mConnectionStart = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			mBoundService.activaLogging(false, false, aplicacion.autoTime, aplicacion.autoDist);
			try {
				unbindService(mConnectionStart);
			} catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Android caches a dialog per id after the first call, so each dialog is built once and reused
	 * by later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int idCode) {

		Dialog dialog = null;

		if (idCode == PRESENTAR_DIALOG) {

			// Confirming the stop ends live tracking if it is on, stops logging, and writes the
			// whole track to the database, with the result reported to handler. If a heart monitor
			// is active, it is disconnected, its log is saved, and a new empty log is prepared.
			final Builder ad = new AlertDialog.Builder(ActivityTripComputer2.this).setMessage(R.string.stop_record).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (liveTracking) {
						trackLogger.stopLiveTracking(true);
						liveTracking = false;
						Toast.makeText(getApplicationContext(), R.string.stop_livetracking, Toast.LENGTH_LONG).show();
					}
					desactivaLogging(false);

					trackLogger.track.updateTrackLogCompletoDB(handler);
					if (pulsometroActivo) {
						pulsometroActivo = false;
						heartLogger.disconnect();
						// metemos el heartbeatlog en la BBDD
						heartLogger.getHeartBeatLog().updateDB();
						// volvemos a crear un heartbeat logger
						heartLogger.resetHeartBeatLog();
					}
				}
			}).setNegativeButton(R.string.cancel, null);
			dialog = ad.create();
		} else if (idCode == DIALOG_TIPO_DATO) {
			// The list entries line up with Duo's option numbers. Without a heart logger, the last
			// five entries are dropped, matching the heartLogger options 26–30 at the end of the
			// mapping. Because the dialog is cached, this choice holds from the first time the
			// list is shown.
			String[] trackcontroller = getResources().getStringArray(R.array.entries_list_control_select);
			// si no hay pulsometro entonces lo alteramos
			if (heartLogger == null) {
				String[] arr = new String[trackcontroller.length - 5];
				System.arraycopy(trackcontroller, 0, arr, 0, arr.length);
				trackcontroller = arr;
			}
			dialogoWpts = new Builder(this).setItems(trackcontroller, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (touched != null) {
						// The touched slot's config entry in the top or bottom array is
						// overwritten with the chosen option. Options 0, 24 and 25 are sourced
						// from this activity, so they need the orientation sensor. The current tab
						// is then rebuilt and the prefs saved.
						Duo tag = (Duo) touched.getTag();
						tag = tag.getInstance(tag.index, item);
						if (tag.upDown)
							AppStatus.getInstance().tripComputerViewsUp[tag.tag][tag.index] = item;
						else
							AppStatus.getInstance().tripComputerViewsDown[tag.tag][tag.index] = item;

						// Para la brujula
						if (item == 0 || item == 24 || (item == 25 && !hayBrujula)) {
							// add sensor
							hayBrujula = true;
							sensorManager.addListener(ActivityTripComputer2.this);
						}
						fillView(tabHost.getCurrentView(), tabHost.getCurrentTabTag());
						PrefManager.saveTripComputerPrefs(aplicacion.perfilActual);
					}

				}

			}).create();
			dialog = dialogoWpts;

		} else
			if (idCode == DIALOG_GRAFICA) {

			final View v = View.inflate(ActivityTripComputer2.this, R.layout.dialog_stats_tc, null);
			final RadioButton rb_time = ((RadioButton) v.findViewById(R.id.Rb_time2));
			rb_time.setChecked(!imgData.gr_distTime);
			((RadioButton) v.findViewById(R.id.Rb_dist2)).setChecked(imgData.gr_distTime);
			final RadioButton rb_track = ((RadioButton) v.findViewById(R.id.Rb_track));

			rb_track.setChecked(imgData.gr_trackRuta);
			((RadioButton) v.findViewById(R.id.Rb_ruta)).setChecked(!imgData.gr_trackRuta);

			final TextView tv_interval = ((TextView) v.findViewById(R.id.Tv_text_sp));
			tv_interval.setText(getString(R.string.tex_interval) + ":" + AppStatus.getInstance().unitsAlt);

			final Spinner sp = ((Spinner) v.findViewById(R.id.Sp_int));

			// Preselects the spinner entry whose text equals gr_int truncated to an integer. If
			// none matches, the spinner keeps its default.
			final int total = sp.getAdapter().getCount();
			String valores = String.valueOf((int) imgData.gr_int);
			for (int i = 0; i < total; i++) {
				if (sp.getItemAtPosition(i).equals(valores)) {
					sp.setSelection(i);
					break;
				}
			}

			
			((Button) v.findViewById(R.id.Bt_view2)).setVisibility(View.GONE);

			final CheckBox rbh=((CheckBox) v.findViewById(R.id.Rb_hea));
			rbh.setChecked(imgData.gr_bpm);
			final CheckBox rba=((CheckBox) v.findViewById(R.id.Rb_alt));
			rba.setChecked(imgData.gr_alt);
			final CheckBox rbv=((CheckBox) v.findViewById(R.id.Rb_vel));
			rbv.setChecked(imgData.gr_velo);
			final CheckBox rbi=((CheckBox) v.findViewById(R.id.Rb_inc));
			rbi.setChecked(imgData.gr_incl);
			
			dialog = dialogoWpts = new Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					imgData.gr_distTime = !rb_time.isChecked();
					imgData.gr_alt = rba.isChecked();
					imgData.gr_velo = rbv.isChecked();
					imgData.gr_incl = rbi.isChecked();
					imgData.gr_bpm = rbh.isChecked();
					// The spinner value is in display altitude units and is converted back by
					// dividing by coefUnitsAlt. For example, 500 with a coefficient of 2 stores
					// 250.
					imgData.gr_int=Double.parseDouble(sp.getSelectedItem().toString()) /AppStatus.getInstance().coefUnitsAlt;
					imgData.gr_trackRuta = rb_track.isChecked();
					grafica(imageView);
				}
			}).setView(v).create();
		} else if (idCode == 1) {
			// DIALOGO DE CONTINUAR TRACK
			final AlertDialog ad = new AlertDialog.Builder(this).setMessage(R.string.continuar_tracklog).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso).setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
				// opcion 1 CONTINUAR
				public void onClick(DialogInterface dialog, int whichButton) {
					// Choosing Continue passes 1 and New segment passes 2; New track passes 0 and
					// shows no toast here.
					if (activaLogging(1))
						Toast.makeText(ActivityTripComputer2.this.getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ActivityTripComputer2.this.getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();
				}
			}).setNeutralButton(getString(R.string.nuevo_seg), new DialogInterface.OnClickListener() {
				// opcion 2 NUEVO SEGMENTO
				public void onClick(DialogInterface dialog, int whichButton) {
					if (activaLogging(2))
						Toast.makeText(ActivityTripComputer2.this.getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ActivityTripComputer2.this.getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(getString(R.string.nuevo_trk), new DialogInterface.OnClickListener() {
				// opcion 3 NUEVO TRACK
				public void onClick(DialogInterface dialog, int whichButton) {
					activaLogging(0);
				}
			}).create();

			return ad;
		}
		return dialog;
	}

	/**
	 * Refreshes only the cells of the visible tab; the other tabs' cells are refreshed when their
	 * tab is shown.
	 */
	private void updateViews() {
		ArrayList<DashComponentWrapper> cosas = dasboard.get(currTab);
		for (DashComponentWrapper dash : cosas)
			dash.actualizate();

	}

	/**
	 * Stops sensor and GPS callbacks while hidden. GPS tracking itself is ended only when not
	 * logging, so a running log keeps recording. hayBrujula is left as it is, so onResume
	 * re-registers the sensor. The graph options are saved for the profile.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.removeListener(this);
		trackLogger.borraCallMe(coordGPSCallMeLocation);
		if (!trackLogger.isLogging()) {
			trackLogger.terminaTracking(0);
		}

		if (heartLogger != null)
			heartLogger.removeCallMeHeartBeat(heartBeat);

		PrefManager.saveImgData(aplicacion.perfilActual, imgData);
	}

	@Override
	protected void onDestroy() {
		// Removes the self-reposting graph refresh so the handler stops rescheduling it.
		handler.removeMessages(handleLapseBajarFoto);
		super.onDestroy();
	}

	/**
	 * Posts notification id 1, the same id that desactivaLogging cancels. Tapping it opens this
	 * activity. The LED blink (200 ms on, 4000 ms off) is set only when ledNotify is enabled.
	 */
	private void sendNotify() {
		final Notification notification = new Notification(R.drawable.logginggrey, getText(R.string.msg_logging), System.currentTimeMillis());
		if (aplicacion.ledNotify) {
			notification.ledARGB = 0xff995171;
			notification.ledOnMS = 200;
			notification.ledOffMS = 4000;
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
		}

		final Intent notificationIntent = new Intent(this, ActivityTripComputer2.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), "OruxMaps", getText(R.string.msg_logging), contentIntent);
		// Send the notification.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.notify(1, notification);
	}

	/**
	 * Sensor callback, also called once from onCreate with zeros. It stores the angles and
	 * refreshes the compass-sourced cells of the visible tab. The CompassView on tab 1 is redrawn
	 * at most every 500 ms. Pitch is shown relative to the reference set by a tap. Roll is
	 * negated, and its reference is handed to the view through setRollDef.
	 */
	@Override
	public void notifica(float _rumbo, float pitch, float roll) {
		this.rumbo = _rumbo;
		this.roll = roll;
		this.pitch = pitch;

		ArrayList<DashComponentWrapper> currArrCompas;
		currArrCompas = tvCompass.get(currTab);
		for (DashComponentWrapper dash : currArrCompas)
			dash.actualizate();

		if (currTab == 1 && compassView != null) {
			long temp = System.currentTimeMillis();
			// como mucho cada medio segundo
			if (temp - times >= 500) {
				times = temp;

				compassView.setBearing(_rumbo);
				compassView.setPitch(pitch - defIncl);
				compassView.setRoll(-roll);
				compassView.invalidate();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When not opened from the map, Back is refused while logging. When not logging, Back
		// finishes and opens the main menu. When opened from the map, the default handling
		// applies.
		if (!origenMapa && keyCode == KeyEvent.KEYCODE_BACK && logging) {
			Toast.makeText(getApplicationContext(), R.string.disable_logging, Toast.LENGTH_LONG).show();
			return true;
		} else
			if (!origenMapa && keyCode == KeyEvent.KEYCODE_BACK && !logging) {
			finish();
			final Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
			i.putExtra("ActivityMap", 0);
			i.putExtra("nomemates", 1);
			startActivity(i);
			return true;
		} else
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once resumed, any saved state is stale, so the file is removed.
		deleteState();
		if (hayBrujula) {
			sensorManager.addListener(this);
		}

		if (!trackLogger.isTracking()) {
			// iniciamos el tracking
			int res = trackLogger.empiezaTracking(false, 3, coordGPSCallMeLocation, 0, 0);
			if (res == 1) {
				Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_LONG).show();
				finish();
				if (!origenMapa) {
					final Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
					i.putExtra("ActivityMap", 0);
					i.putExtra("nomemates", 1);
					startActivity(i);
				}
				return;
			}

		}
		if (logging) {
			sendNotify();
		}

		trackLogger.anyadeCallMe(coordGPSCallMeLocation);
		if (heartLogger != null)
			heartLogger.addCallMeHeartBeat(heartBeat);

	}

	/**
	 * Only property 4, the bearing, has a description; every other property gets an empty string.
	 */
	@Override
	public String dameDescr(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 4:
			res = getString(R.string.rumbo);
			break;
		}

		return res;
	}

	/**
	 * Returns the bearing (4), pitch (1001) or roll (1002) truncated to an integer, followed by
	 * the character with code 186. Any other property gives an empty string.
	 */
	@Override
	public String dameValor(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 4:
			res = String.valueOf((int) rumbo) + (char) 186;
			break;
		case 1001:
			res = String.valueOf((int) pitch) + (char) 186;
			break;
		case 1002:
			res = String.valueOf((int) roll) + (char) 186;
			break;
		}

		return res;
	}

	/**
	 * Returns the constant "0" for every property.
	 */
	@Override
	public String dameUnidades(int propiedad) {
		return "0";
	}

	/**
	 * Same values as dameValor without the trailing character.
	 */
	@Override
	public String dameValorPelon(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 4:
			res = String.valueOf((int) rumbo);
			break;
		case 1001:
			res = String.valueOf((int) pitch);
			break;
		case 1002:
			res = String.valueOf((int) roll);
			break;
		}

		return res;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		return "";
	}

	/**
	 * nuevotrack is 0 for a new track, 1 to continue, and 2 for a new segment. A new track is
	 * reset, and an active heart monitor gets a fresh log attached to it. Continuing or adding a
	 * segment reuses the track's current heart log, or creates one if the track has none. Then GPS
	 * logging starts with the auto-segment settings, live tracking starts if configured, the
	 * service is started, and the notification is shown. It returns true on every path.
	 */
	private boolean activaLogging(int nuevotrack) {
		if (nuevotrack == 0) {
			trackLogger.resetTrack();
			if (pulsometroActivo) {
				// nuevo heartlog // METODO 1
				heartLogger.resetHeartBeatLog();
				// y se añade a la lista de heartlogs de track
				trackLogger.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
		} else {
			// si hay pulsometro y es continuar o nuevo segmento
			if (pulsometroActivo) {
				HeartBeatLog current = trackLogger.track.getCurrentHeartLog();
				// no hay un heartbeat de este track
				if (current == null) {
					// creamos uno nuevo // METOD 1
					heartLogger.resetHeartBeatLog();
					trackLogger.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
				} else {// seguimos con el heartlog del track// METOD2
					heartLogger.setHeartBeatLog(current);
				}
			}
		}

		trackLogger.empiezaTracking(false, nuevotrack, coordGPSCallMeLocation, aplicacion.autoTime, aplicacion.autoDist);

		logging = true;
		if (aplicacion.liveTracking) {
			// empezar live tracking
			trackLogger.startLiveTracking(aplicacion.mmtpripub, null, aplicacion.mmtact);
			liveTracking = true;
		}
		// Arranca el servicio
		startService();

		sendNotify();
		// autoTime is in milliseconds, so dividing by 60,000 gives minutes; for example, 900,000
		// shows as 15. The distance is multiplied by coefUnitsDist into display units. The extra
		// lines appear only when autoTime + autoDist is not 0.
		Toast.makeText(
				getApplicationContext(),
				getString(R.string.gps_logging)
						+ (aplicacion.autoTime + aplicacion.autoDist == 0 ? "" : "\n" + getString(R.string.autosegment) + ":\n" + getString(R.string.minutos_autosegemt) + ": " + aplicacion.autoTime / 60000 + "\n" + getString(R.string.dist) + "(" + aplicacion.unitsDist + "): "
								+ aplicacion.autoDist * aplicacion.coefUnitsDist), Toast.LENGTH_LONG).show();

		return true;
	}

	/**
	 * Started first and then bound, so the service outlives the binding that mConnectionStart
	 * drops after enabling logging.
	 */
	private void startService() {
		// llamo al servicio con un intent service
		final Intent i = new Intent(this, GpsService.class);
		startService(i);
		final Intent i2 = new Intent(this, GpsService.class);
		bindService(i2, mConnectionStart, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Only binds; the actual stop happens in mConnectionStop once the bind completes.
	 */
	private void stopService() {
		// me ligo al servicio para pararlo
		final Intent i2 = new Intent(this, GpsService.class);
		bindService(i2, mConnectionStop, Context.BIND_AUTO_CREATE);
	}

	private void desactivaLogging(boolean stopTracking) {
		// logging is cleared before binding, because mConnectionStop checks it to decide whether
		// to stop the service.
		logging = false;
		// para el servicio desvinculando el servicio
		stopService();
		trackLogger.terminaTracking(1);

		if (aplicacion.exportaGPX || aplicacion.exportaKML) {
			(new Thread(new Runnable() {
				public void run() {
					final Track track = trackLogger.track;
					boolean todoOk = true;
					if (aplicacion.exportaGPX)
						todoOk = Utilities.guardarTrackGPX(aplicacion.directorioRutas, track);
					if (aplicacion.exportaKML)
						todoOk &= Utilities.guardarTrackKML(aplicacion.directorioRutas, track);
					if (todoOk)
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					else
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
				}
			})).start();
		}
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(1);
	}

	/**
	 * Stores the heart logger in the field that the dashboard, dialog and callbacks check, then
	 * connects. Status messages go to handler and beats go to heartBeat.
	 */
	private void activaHeartRate() {
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler, heartBeat);
	}

	/**
	 * Posts the toast to the UI thread so it can be called from worker threads.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	/**
	 * When opened from the map, finishing is enough to return to it. Otherwise the offline map is
	 * opened with "fromRadar", and this screen finishes.
	 */
	private void c_mapNew() {
		if (origenMapa) {
			finish();
		} else {
			final Intent i = new Intent(this, ActivityMap.class);
			i.setAction("com.oruxmaps.VIEW_MAP_OFFLINE");
			i.putExtra("fromRadar", true);
			startActivity(i);
			origenMapa = true;
			finish();
		}
	}

	/**
	 * A waypoint needs both an active log and at least one GPS fix. The length 1 passed to
	 * safeToast is the value of Toast.LENGTH_LONG.
	 */
	private void c_wptCreate() {
		if (logging && coordActualesGPS != null)
			creaWptThere();
		else
			safeToast(R.string.error_creado_wpt, 1);
	}

	private void creaWptThere() {
		double alt = coordActualesGPS.getAltitude();
		// The name is "WPT" plus the waypoint count + 1 passed through formatter000, so a track
		// with 4 waypoints formats 5. Longitude is passed before latitude.
		PuntoInteresMapa poi = new PuntoInteresMapa(trackLogger.track, 0, 0, coordActualesGPS.getLongitude(), coordActualesGPS.getLatitude(), (float) alt, new Date(), 1, "WPT" + StringUtilities.formatter000.format(trackLogger.track.wayPoints.size() + 1), "");
		trackLogger.anyadeWpt(poi, false);
		safeToast(R.string.creado_wpt, 1);

	}

	/**
	 * When not logging, it asks whether to continue only if a started track already holds segments
	 * or waypoints; otherwise it begins a new track. While logging, it asks for confirmation
	 * before stopping.
	 */
	private void c_start_stopLogging() {
		if (!logging) {
			if (trackLogger.isTrackStarted()) {
				if (trackLogger.track.segmentos.size() > 0 || trackLogger.track.wayPoints.size() > 0)// lanzo
					// dialogo
					showDialog(1);
				else
					// nuevo track
					activaLogging(0);
			} else {
				// es porque es la primera vez
				activaLogging(0);
			}
		} else {
			showDialog(PRESENTAR_DIALOG);
		}
	}

	/**
	 * The beat values are ignored; each heart-sourced cell of the visible tab reads its own value
	 * when refreshed.
	 */
	private CallMeHeartBeat heartBeat = new CallMeHeartBeat() {
		@Override
		public void callMe(int bpm, long time, int maxbpm, int minbpm, int medbpm1) {
			ArrayList<DashComponentWrapper> cosas = tvPulsometro.get(currTab);
			for (DashComponentWrapper dash : cosas)
				dash.actualizate();
		}

	};

}
