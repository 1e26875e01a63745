/*
 * Lists the stored waypoints and lets the user reorder, filter, search, delete, export, import, or
 * send them back to the caller. A background thread reads waypoints and track names from the
 * database and wraps each point with preformatted display strings. It then posts the result to the
 * UI thread, which fills wptsMaster and a working copy, wpts. Filters and sorts only replace or
 * reorder wpts, and resetting clones wptsMaster again. Both lists share the same wrapper objects,
 * so checkbox state follows a waypoint through filtering. Button, menu and select-all handlers
 * check inicializado so they do nothing until the first load has installed the adapter.
 */
package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.misviews.ViewConstructor;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * The loader threads build their own lists and hand them over with handler.post, so wpts and
 * wptsMaster are replaced or changed from UI-thread callbacks.
 */
public class ActivityWaypoints extends ListActivity {
	protected static final int MSG_UP = 0;
	public final static int OPEN = 666;
	private ListView mListContainer;
	private Dialog dialogoWpts;
	private View mProgressContainer;
	/**
	 * Stays false until the loader's posted runnable installs the adapter; the top buttons, the
	 * select-all box and the options menu test it so they never touch wpts while it is still null.
	 */
	private boolean inicializado;
	/**
	 * The orux_n title view serves both as the anchor for the row popup and as a button that
	 * finishes the activity.
	 */
	private TextView anchor;
	/**
	 * NaN when the caller passes no reference point; wrappers then keep dist at 0 and distancia at
	 * null.
	 */
	private double lat, lon;
	private int[] tipos;
	/**
	 * -1 means no track filter is applied after loading.
	 */
	private Long track;
	private AppStatus status;
	private QuickAction qa;
	/**
	 * The list currently on screen, which may be filtered or reordered; the adapter reads this
	 * field directly on every call.
	 */
	private ArrayList<WptWrapper> wpts;
	/**
	 * The last dialog passed to onPrepareDialog, dismissed in onPause.
	 */
	private Dialog curDialog;

	protected static final int MSG_DOWN = 1;
	protected static final int MSG_DEL = 2;
	/**
	 * Created as a field of the activity, so it runs on the thread that builds the activity; row
	 * moves and deletions are applied here and the adapter is then refreshed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Swaps row arg1 with the row above it. For example, arg1 = 3 swaps indices 2 and 3.
			// The sender only posts this when the index is above 0.
			case MSG_UP: {
				int wptSelected = msg.arg1;

				if (wptSelected < wpts.size()) {
					WptWrapper tmp = wpts.get(wptSelected - 1);
					wpts.set(wptSelected - 1, wpts.get(wptSelected));
					wpts.set(wptSelected, tmp);
					((WptListAdapter) getListAdapter())
							.notifyDataSetChanged();
				}
				break;
			}
			// Swaps row arg1 with the row below it. The guard keeps arg1 + 1 inside the list.
			case MSG_DOWN: {
				int wptSelected = msg.arg1;
				if (wptSelected < wpts.size() - 1) {
					WptWrapper tmp = wpts.get(wptSelected + 1);
					wpts.set(wptSelected + 1, wpts.get(wptSelected));
					wpts.set(wptSelected, tmp);
					((WptListAdapter) getListAdapter())
							.notifyDataSetChanged();
				}
				break;
			}

			// Removes the row from the displayed list only; wptsMaster and the database keep it,
			// so resetting the filter brings it back.
			case MSG_DEL: {
				int wptSelected = msg.arg1;
				if (wptSelected < wpts.size()) {
					wpts.remove(wptSelected);
					((WptListAdapter) getListAdapter())
							.notifyDataSetChanged();
				}
				break;
			}

			}
		}
	};
	/**
	 * Creadora de los elementos de la lista.
	 * 
	 * 
	 */
	private class WptListAdapter extends BaseAdapter implements SectionIndexer {


       
		public WptListAdapter(Context context) {
         
		}

		/**
		 * Reads the outer wpts on each call, so assigning a new list to wpts and then calling
		 * notifyDataSetChanged is enough to show it without building a new adapter.
		 */
		public int getCount() {
			return wpts.size();
		}

		/**
		 * Returns the index itself rather than the wrapper; rows reach their wrapper through the
		 * view tag set in getView.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and rebinds every field, including the check state and its
		 * background, so a recycled row never shows the previous waypoint's values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View sv;
			if (convertView == null) {
				sv = getLayoutInflater().inflate(R.layout.tracklist, null);
			} else {
				sv = convertView;
			}

			TextView nombreWpt = (TextView) sv.findViewById(R.id.NombreTrack);
			TextView tipoWpt = (TextView) sv.findViewById(R.id.TipoTrack);
			TextView fechaWpt = (TextView) sv.findViewById(R.id.FechaTrack);
			TextView distWpt = (TextView) sv.findViewById(R.id.DistTrack);
			// The row layout's time slot shows the name of the track the waypoint belongs to.
			TextView trackWpt = (TextView) sv.findViewById(R.id.TimeTrack);
			CheckedTextView cb = (CheckedTextView) sv.findViewById(R.id.checkBox);

			WptWrapper tr = wpts.get(position);

			nombreWpt.setText(tr.poi.nombre);
			tipoWpt.setText(tr.tipo);
			fechaWpt.setText(tr.fecha);
			trackWpt.setText(tr.track);
			distWpt.setText(tr.distancia);
			// One listener instance is shared by every row; it finds its wrapper through the row's
			// tag.
			cb.setOnClickListener(occl);
			cb.setChecked(tr.selected);
			if (tr.selected)
				cb.setBackgroundResource(R.drawable.btn_check_on);
			else
				cb.setBackgroundResource(R.drawable.btn_check_off);

			// The tag lets occl reach the wrapper from the checkbox's parent, which works when the
			// checkbox sits directly in the row root.
			sv.setTag(tr);
			return sv;
		}

		private View.OnClickListener occl = new View.OnClickListener() {

			public void onClick(View v) {
				WptWrapper w = (WptWrapper) ((View) v.getParent()).getTag();
				if (w != null) {
					// Flips the state from the view's current check and stores it in the wrapper,
					// so the choice survives row recycling and filtering. Filtering keeps it
					// because wpts and wptsMaster hold the same wrapper objects.
					w.selected = !((CheckedTextView) v).isChecked();
					((CheckedTextView) v).setChecked(w.selected);
					if (w.selected)
						((CheckedTextView) v)
								.setBackgroundResource(R.drawable.btn_check_on);
					else
						((CheckedTextView) v)
								.setBackgroundResource(R.drawable.btn_check_off);
				}
			}
		};

		/**
		 * A single section: every position maps to section 0 and section 0 starts at row 0.
		 */
		public int getPositionForSection(int section) {
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * Returns an empty array on API level 11 and above and null below it.
		 */
		public Object[] getSections() {
			if (status.versionAndroid >= 11)
				return new String[] {};
			else
				return null;
		}

	}

	/**
	 * requestWindowFeature has to run before setContentView, and it needs status to be fetched
	 * first to know the platform level.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		status = AppStatus.getInstance();
		if (status.versionAndroid < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		status.setLocale();

		// The intent extras configure the load. NaN coordinates skip distance computation, track
		// -1 skips the track filter, and a missing dist leaves Double.MAX_VALUE, which disables
		// the distance filter.
		lat = this.getIntent().getDoubleExtra("lat", Double.NaN);
		lon = this.getIntent().getDoubleExtra("lon", Double.NaN);
		track = this.getIntent().getLongExtra("track", -1);
		// A limit in metres, since it is compared with the Location.distanceBetween results stored
		// in each wrapper's dist.
		dist = this.getIntent().getDoubleExtra("dist", Double.MAX_VALUE);
		tipos = this.getIntent().getIntArrayExtra("tipos");

		setContentView(R.layout.music_picker);

		anchor = (TextView) findViewById(R.id.orux_n);
		anchor.setText("Wpts");

		mProgressContainer = findViewById(R.id.progressContainer);
		mListContainer = getListView();

		mListContainer.setFastScrollEnabled(true);
		mListContainer.setItemsCanFocus(false);
		mListContainer.setTextFilterEnabled(false);
		// The list view does not save its own state; the selected index is saved separately
		// through wptSelected.
		mListContainer.setSaveEnabled(false);

		LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		placeUpButtons(lnrLoUp);

		// Runs after the views are looked up, because the posted load result uses
		// mProgressContainer and mListContainer.
		initList(savedInstanceState);

	}

	/**
	 * Colocar los botones superiores.
	 * 
	 * @param lnrLoUp
	 */
	private void placeUpButtons(LinearLayout lnrLoUp) {
		// Inflates the button bar into the top layout before the buttons below are looked up by
		// id.
		getLayoutInflater().inflate(R.layout.botones_n_wpts, lnrLoUp);

		final View buttonRoute = findViewById(R.id.bt1_n);
		final View buttonWpt = findViewById(R.id.bt2_n);
		final View buttonRoute2 = findViewById(R.id.bt0_n);
		final View buttonWpt2 = findViewById(R.id.bt3_n);
		// This is the same orux_n view used as the popup anchor; clicking it finishes the
		// activity.
		final View buttonOrux = findViewById(R.id.orux_n);

		View.OnClickListener bocl = new View.OnClickListener() {

			public void onClick(View v) {
				if (status.vibraBoton)
					SoundPlayer.vibra2();
				// Clicks that arrive before loading finishes are ignored, apart from the optional
				// vibration.
				if (inicializado)
					switch (v.getId()) {
					case R.id.bt1_n: {
						loadAsRoute();
						break;
					}
					case R.id.bt2_n: {
						showDialog(ConstantesActividades.DIALOG_EXPORT);
						break;
					}
					case R.id.bt3_n: {
						// bt3 asks for confirmation and then deletes every checked row of the
						// displayed list from the database.
						showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE_DB);
						break;
					}
					case R.id.bt0_n: {
						loadInMap();
						break;
					}
					case R.id.orux_n: {
						finish();
						break;
					}

					}
			}

		};


		buttonOrux.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonWpt2.setOnClickListener(bocl);
		buttonRoute2.setOnClickListener(bocl);
		
		// The select-all box sets the flag on every row of wpts only; waypoints hidden by a filter
		// keep their previous flag.
		CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// While loading, the box is forced back to unchecked, since there is no list to
				// mark yet.
				if (inicializado) {
					for (WptWrapper t : wpts)
						t.selected = isChecked;
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				} else
					buttonView.setChecked(false);
			}

		});

	}

	/**
	 * Search queries arrive here and narrow the current wpts by name, so a search combines with
	 * any filter already applied.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			// get results
			this.filtrarNombre(queryString);
			if (getListAdapter() != null)
				((WptListAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * The full list as loaded, plus imported points and minus deleted ones. Filters never change
	 * it, and resetting clones it back into wpts.
	 */
	private ArrayList<WptWrapper> wptsMaster = new ArrayList<WptWrapper>();
	/**
	 * Track id to name, with names cut to 25 characters. The filter spinner and each wrapper's
	 * track string both use these cut names, so track filtering compares like with like.
	 */
	private HashMap<Long, String> tracksName = new HashMap<Long, String>();
	/**
	 * Formats with at most two decimals, e.g. 1.2345 becomes "1.23" and 2.0 becomes "2".
	 */
	private DecimalFormat df2 = new DecimalFormat("#.##");
	private double dist = Double.MAX_VALUE;

	/**
	 * b is the saved state, null on a fresh start; the worker only reads data and builds local
	 * collections, and all field changes happen in the runnable posted to handler.
	 */
	private void initList(final Bundle b) {

		inicializado = false;

		// Load the waypoints in the background
		new Thread() {
			public void run() {
				final ArrayList<WptWrapper> wptsList = new ArrayList<WptWrapper>();
				final HashMap<Long, String> tracksNameT = new HashMap<Long, String>();
				// Output buffer for Location.distanceBetween, which writes the distance in metres
				// to index 0; it is reused for every waypoint.
				float[] dist = new float[] { 0 };

				ArrayList<? extends PuntoInteresMapa> pois;
				pois = PuntoInteresMapa.puntosFromDB(-1);

				ArrayList<Track> tracks = Track.dameTrackLogsDB();
				if (tracks != null)
					for (Track tl : tracks) {
						if (tl.nombre != null) {
							// A 30-character name keeps only its first 25 characters.
							if (tl.nombre.length() > 25)
								tl.nombre = tl.nombre.substring(0, 25);
							tracksNameT.put(tl.id, tl.nombre);
						}

					}

				if (pois.size() != 0)
					for (PuntoInteresMapa poi : pois) {
						WptWrapper wpwr = new WptWrapper();
						// Empty names replace null so the name comparator and the name search
						// never dereference null.
						if (poi.nombre == null)
							poi.nombre = "";
						wpwr.poi = poi;


							if (!Double.isNaN(lat)) {

								Location.distanceBetween(lat, lon,
										poi.lat, poi.lon, dist);
								// The distance in metres is scaled by coefUnitsDist and followed
								// by the unit label. For example, 1234.567 with a coefficient of
								// 0.001 gives "1.23" plus the label. The raw metres go into dist
								// for sorting and filtering.
								wpwr.distancia = df2
										.format(dist[0] * status.coefUnitsDist)
										+ " " + status.unitsDist;
								wpwr.dist = dist[0];
							}

							// The fixed-width, zero-padded pattern makes plain string comparison
							// follow time order, which the date sort and filtrarDate rely on. An
							// empty string sorts before every real date.
							if (poi.time != null)
								wpwr.fecha = DateFormat
										.format("yyyy-MM-dd kk:mm",
												poi.time).toString();
							else
								wpwr.fecha = "";

							wpwr.tipo = PuntoInteresMapa.tiposWpts
									.getTipoWpt(poi.tipo).nombre;
							if (wpwr.tipo == null)
								wpwr.tipo = "";

							// Waypoints whose idTrack has no named track get "", which the track
							// filter then matches only against an empty name.
							wpwr.track = tracksNameT.get(poi.idTrack);
							if (wpwr.track == null)
								wpwr.track = "";

							wptsList.add(wpwr);
							// Leaving early skips the post, so a closing activity never receives a
							// partial list.
							if (isFinishing())
								return;
						
					}

				// Reverses the database order. Sort option 6 reverses the current order again.
				Collections.reverse(wptsList);

				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							tracksName = tracksNameT;
							wptsMaster.addAll(wptsList);
							// ArrayList.clone is shallow, so both lists hold the same wrapper
							// objects.
							wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
							// Filters by the name looked up from the id; an unknown id becomes "",
							// which keeps only waypoints without a named track.
							if (track != -1) {
								String nombre = tracksName.get(track);
								if (nombre == null)
									nombre = "";
								filtrarTrack(nombre);
								setTitle(getString(R.string.waypoints_cur_track)
										+ " " + nombre);
								Toast.makeText(getApplicationContext(),
										R.string.wpt_filtered, Toast.LENGTH_LONG)
										.show();
							} else if (getLastNonConfigurationInstance() == null
									&& b == null) {
								/**
								 * Si no es temporal y no hay datos guardados.
								 */
								if (wptsMaster.size() == 0)
									setTitle(getString(R.string.no_wpts));

							}
                            // Applied after any track filter, so the two narrow the list together;
                            // the range is [0, dist) metres.
                            if(ActivityWaypoints.this.dist<Double.MAX_VALUE){
							filtrarDist(0,ActivityWaypoints.this.dist);
							
                            }
							// After a configuration change, the retained index and list from
							// onRetainNonConfigurationInstance replace the freshly built wpts;
							// after process death only the index comes back from the bundle.
							Object o = getLastNonConfigurationInstance();
							if (o != null) {
								wptSelected = (Integer) ((Object[]) o)[0];
								if (((Object[]) o)[1] != null)
									wpts = (ArrayList<WptWrapper>) ((Object[]) o)[1];
								
							} else if (b != null) {
								wptSelected = b.getInt("wptSelected");

							}

							// An index outside the current list falls back to -1, meaning no row
							// is selected.
							if (wptSelected >= wpts.size())
								wptSelected = -1;

							inicializado = true;
							setListAdapter(new WptListAdapter(
									ActivityWaypoints.this));

							// With a distance limit the list is ordered nearest first (option 5);
							// otherwise the stored order mode is used.
							if(ActivityWaypoints.this.dist<Double.MAX_VALUE)
								sortWpt(5);
							else
							sortWpt(status.modoOrden);

							mProgressContainer.startAnimation(AnimationUtils
									.loadAnimation(ActivityWaypoints.this,
											android.R.anim.fade_out));
							mProgressContainer.setVisibility(View.GONE);
							mListContainer.startAnimation(AnimationUtils
									.loadAnimation(ActivityWaypoints.this,
											android.R.anim.fade_in));
							mListContainer.setVisibility(View.VISIBLE);

						}
					}
				});
			}
		}.start();

	}

	/**
	 * Index into wpts of the last tapped row, or -1 when no row is selected. The popup actions,
	 * the single-delete dialog and the up/down moves all use it.
	 */
	private int wptSelected = -1;

	/**
	 * Keeps the index and the displayed list across a configuration change; initList reads them
	 * back as elements 0 and 1.
	 */
	public Object onRetainNonConfigurationInstance() {
		Object res[] = { wptSelected, wpts };
		return res;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the index; after process death the list is rebuilt from the database.
		outState.putInt("wptSelected", wptSelected);
	}

	/**
	 * Builds a popup with one action per string in entries_list_wpt_select, tagged with its index;
	 * ocl dispatches on that index.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		wptSelected = position;

		qa = new QuickAction(anchor);

		View.OnClickListener ocl = new View.OnClickListener() {

			public void onClick(View v) {
				// The ActionItem tag is its position in the string array, so cases 0 to 7 follow
				// the array order.
				int pos = (Integer) ((ActionItem) v.getTag()).getTag();
				switch (pos) {
				// Opens the editor for this waypoint's id; onActivityResult refreshes the wrapper
				// when it returns.
				case 0: {
					dismissQa();
					Intent i = new Intent(ActivityWaypoints.this,
							ActivityWptCreation.class);
					i.putExtra("poi_id", wpts.get(wptSelected).poi.id);
					startActivityForResult(i, ActivityWptCreation.MODIFICAR);
					break;
				}

				case 1:
					dismissQa();
					showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE);
					break;

				case 2:
					dismissQa();
					muestraWpts();
					break;
				// Returns this one waypoint id under "wpts" with result code 636, the same extra
				// and code loadInMap uses.
				case 3: {
					dismissQa();
					long[] ent = { wpts.get(wptSelected).poi.id };

					getIntent().putExtra("wpts", ent);
					setResult(636, getIntent());
					finish();
					break;
				}
				// Returns this one waypoint id under "ruta" with result code 575.
				case 4: {
					dismissQa();
					long[] ent = { wpts.get(wptSelected).poi.id };

					getIntent().putExtra("ruta", ent);
					setResult(575, getIntent());
					finish();
					break;
				}
				// The popup stays open so repeated taps keep moving the same row. wptSelected is
				// updated right away, so the next message carries the new index. For example, from
				// row 3 one tap swaps rows 2 and 3 and leaves wptSelected at 2.
				case 5: {
					if (wptSelected > 0) {
						Message msg = new Message();
						msg.what = MSG_UP;
						msg.arg1 = wptSelected;
						handler.sendMessage(msg);
						wptSelected--;
					}
					break;
				}
				case 6: {
					if (wptSelected < wpts.size() - 1) {
						Message msg = new Message();
						msg.what = MSG_DOWN;
						msg.arg1 = wptSelected;
						handler.sendMessage(msg);
						wptSelected++;
					}
					break;
				}
				// Removes the row from the displayed list through MSG_DEL, without touching the
				// database.
				case 7: {
					dismissQa();
					Message msg = new Message();
					msg.what = MSG_DEL;
					msg.arg1 = wptSelected;
					handler.sendMessage(msg);

					break;
				}

				default:
					dismissQa();
					break;
				}
			}
		};

		String datos[] = getResources().getStringArray(
				R.array.entries_list_wpt_select);

		for (int i = 0; i < datos.length; i++) {
			ActionItem first = new ActionItem();

			first.setTitle(datos[i]);
			first.setOnClickListener(ocl);
			first.setTag(i);
			qa.addActionItem(first);
			qa.setAnimStyle(3);
		}
		qa.show();

	}

	/**
	 * Shows the selected waypoint alone in a dialog built by ViewConstructor, with the list's
	 * track-name header hidden.
	 */
	private void muestraWpts() {

		ViewConstructor vc = new ViewConstructor();

		ScrollView sc = (ScrollView) View.inflate(this, R.layout.lista_wpt,
				null);
		LinearLayout ll = (LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
		TextView nombreTr = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
		nombreTr.setVisibility(View.GONE);
		WptWrapper poi = wpts.get(wptSelected);

		View llo = vc.dameViewWpt(this, poi.poi, 0, poi.distancia, null, null,
				null, null, null);
		ll.addView(llo);
		dialogoWpts = new AlertDialog.Builder(this).setTitle(R.string.editar_wpts)
				.setIcon(R.drawable.logoorux48).setView(sc).setOnCancelListener(null)
				.create();

		dialogoWpts.show();
	}

	/**
	 * Dialog ids: DIALOG_CONFIRM_DELETE deletes one row, DIALOG_CONFIRM_DELETE_DB deletes the selected
	 * rows, DIALOG_SORT sorts, DIALOG_FILTER filters, DIALOG_EXPORT exports.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;

		// Dialogs other than the filter dialog are created once and reused, so the callbacks read
		// wptSelected and wpts when clicked, not when created.
		if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE)
			result = new AlertDialog.Builder(this)
					.setMessage(R.string.confirma_borrado)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Each step needs the wrapper at wptSelected, so wpts.remove
									// comes last. The master list is searched by object, which
									// works because both lists share wrappers.
									wpts.get(wptSelected).poi.removeFromDB();
									wptsMaster.remove(wpts.get(wptSelected));
									wpts.remove(wptSelected);
									if(wptsMaster.size()==0)
										setTitle(getString(R.string.no_wpts));
									((WptListAdapter) getListAdapter())
											.notifyDataSetChanged();
								}

							})
					.setNegativeButton(getString(R.string.no), null).create();
		else if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE_DB)
			result = new AlertDialog.Builder(this)
					.setMessage(R.string.confirma_borrado)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ArrayList<PuntoInteresMapa> selPois = new ArrayList<PuntoInteresMapa>();
									ArrayList<WptWrapper> selWpts = new ArrayList<WptWrapper>();
									// Only checked rows of the displayed list are collected;
									// checked rows hidden by a filter are not deleted.
									for (WptWrapper wp : wpts) {
										if (wp.selected) {
											selPois.add(wp.poi);
											selWpts.add(wp);
										}
									}
									PuntoInteresMapa.removeFromDB(selPois);
									// Walks backwards so removing an entry does not shift the
									// indices still to visit. It matches by poi id, so entries are
									// found even when the master holds a different wrapper object
									// for the same point.
									for (int i = wptsMaster.size() - 1; i >= 0; i--)
										for (PuntoInteresMapa sp : selPois)
											if (wptsMaster.get(i).poi.id == sp.id) {
												wptsMaster.remove(i);
												break;
											}
									if(wptsMaster.size()==0)
										setTitle(getString(R.string.no_wpts));
									// After a bulk delete the view falls back to the full
									// remaining list, so any filter is dropped.
									wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
									((WptListAdapter) getListAdapter())
											.notifyDataSetChanged();
								}
							})
					.setNegativeButton(getString(R.string.no), null).create();
		else if (id == ConstantesActividades.DIALOG_SORT)
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.select_criteria)
			.setItems(R.array.entries_list_wpt_sort,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							sortWpt(which);
						}
					}).create();
		else if (id == ConstantesActividades.DIALOG_EXPORT)
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.exportar_file)
					.setItems(R.array.entries_list_export,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Choice 0 exports GPX and any other choice exports KML.
									if (which == 0)
										guardaTrackLog(0);
									else
										guardaTrackLog(1);
								}
							}).create();
		else if (id == ConstantesActividades.DIALOG_FILTER) {
			// Built anew for every show. Each exit path calls removeDialog(DIALOG_FILTER) so the cached
			// dialog is discarded and the track spinner reflects the current tracksName.
			View v = getLayoutInflater().inflate(R.layout.select_wpt, null);
			final Spinner spinner = (Spinner) v
					.findViewById(R.id.SpinnerTrack);
			final Spinner spinner2 = (Spinner) v
					.findViewById(R.id.SpinnerTipo);

			final CheckBox cb1 = (CheckBox) v
					.findViewById(R.id.CheckBoxTrack);
			final CheckBox cb2 = (CheckBox) v.findViewById(R.id.CheckBoxTipo);
			final CheckBox cb3 = (CheckBox) v
					.findViewById(R.id.CheckBoxFecha);
			final CheckBox cb4 = (CheckBox) v
					.findViewById(R.id.CheckBoxDistancia);
			final CheckBox cb5 = (CheckBox) v.findViewById(R.id.CheckBoxInv);
			final CheckBox cb6 = (CheckBox) v.findViewById(R.id.CheckBoxChecked);
			
			// Shared by the invert box (cb5) and the checked-only box (cb6). Turning either on
			// clears and disables the four criteria boxes, and the other two are re-enabled only
			// once both are off.
			final CompoundButton.OnCheckedChangeListener occl=new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if(isChecked){
						cb1.setChecked(false);
						cb2.setChecked(false);
						cb3.setChecked(false);
						cb4.setChecked(false);
						cb1.setEnabled(false);
						cb2.setEnabled(false);
						cb3.setEnabled(false);
						cb4.setEnabled(false);
					}else if (!cb5.isChecked() && !cb6.isChecked()){
						cb1.setEnabled(true);
						cb2.setEnabled(true);
						cb3.setEnabled(true);
						cb4.setEnabled(true);
					}
					// Keeps cb5 and cb6 exclusive. Checking cb6 unchecks cb5, whose listener then
					// fires with false; because cb6 is still checked, the criteria boxes stay
					// disabled.
					if(isChecked && buttonView==cb6)
						cb5.setChecked(false);
					else if(isChecked)
						cb6.setChecked(false);
					
				}
			};
			cb5.setOnCheckedChangeListener(occl);
			cb6.setOnCheckedChangeListener(occl);
			

			final DatePicker dp1 = (DatePicker) v
					.findViewById(R.id.DatePickerDesde);
			final DatePicker dp2 = (DatePicker) v
					.findViewById(R.id.DatePickerHasta);
			final EditText et1 = (EditText) v
					.findViewById(R.id.EditTextDesdeDist);
			final EditText et2 = (EditText) v
					.findViewById(R.id.EditTextHastaDist);
			
			// The spinner lists every known track name, sorted alphabetically.
			String[] mapas = new String[tracksName.size()];
			String[] tipos = getResources().getStringArray(
					R.array.entries_tipos_wpt);
			int cont = 0;

			for (String st : tracksName.values()) {
				mapas[cont] = st;
				cont++;
			}

			Arrays.sort(mapas);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mapas);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, tipos);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter2);

			return new AlertDialog.Builder(this)
					.setView(v)
					.setTitle(R.string.select_criteria)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									
									// Discards the cached dialog first so the next MENU_FILTER
									// builds a fresh one.
									removeDialog(ConstantesActividades.DIALOG_FILTER);

									// Invert keeps the master entries not currently shown. For
									// example, with 10 in master and 3 on screen, the other 7
									// become the list. Removal relies on the shared wrapper
									// objects.
									if (cb5.isChecked()){
										ArrayList<WptWrapper> temp = (ArrayList<WptWrapper>) wptsMaster.clone();
										for(WptWrapper wpw : wpts)
											temp.remove(wpw);
										wpts=temp;
										setTitle(R.string.waypoints_title);
									}
									
									if(cb6.isChecked()){
										filtrar();
										
									}
									
									// Each checked criterion narrows the result of the previous
									// one, so together they act as a logical AND.
									if (cb1.isChecked())
										if (spinner.getSelectedItem() != null)
											filtrarTrack(spinner
													.getSelectedItem()
													.toString());
									if (cb2.isChecked())
										filtrarTipo(spinner2.getSelectedItem()
												.toString());
									if (cb3.isChecked()) {
										DecimalFormat formatter = new DecimalFormat(
												"00");
										DecimalFormat formatter2 = new DecimalFormat(
												"0000");
										// Months from DatePicker start at 0, hence +1. The upper
										// bound ends in "99:99", which is greater than any real
										// hh:mm, so the whole end day is included.
										filtrarDate(
												formatter2.format(dp1.getYear())
														+ "-"
														+ formatter.format(dp1
																.getMonth() + 1)
														+ "-"
														+ formatter.format(dp1
																.getDayOfMonth())
														+ " " + "00:00",
												formatter2.format(dp2.getYear())
														+ "-"
														+ formatter.format(dp2
																.getMonth() + 1)
														+ "-"
														+ formatter.format(dp2
																.getDayOfMonth())
														+ " " + "99:99");
									}
									if (cb4.isChecked()) {
										try {
											// Entries are taken as kilometres and converted to
											// metres, e.g. "2" gives 2000. If either field cannot
											// be parsed, the distance criterion is skipped and the
											// other filters still apply.
											filtrarDist(
													Double.parseDouble(et1.getText().toString())*1000,
													Double.parseDouble(et2.getText().toString())*1000);
										} catch (Exception e) {
										}
									}
									((WptListAdapter) getListAdapter()).notifyDataSetChanged();

								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(ConstantesActividades.DIALOG_FILTER);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(ConstantesActividades.DIALOG_FILTER);
						}
					}).create();

		}
		return result;
	}

	/**
	 * which is the index chosen in entries_list_wpt_sort; index 0 and unknown values leave the
	 * order unchanged and only refresh the list.
	 */
	private void sortWpt(int which) {
		Comparator<WptWrapper> cmp=null;
		switch (which) {
		case 1:
			cmp=new Comparator<WptWrapper>() {

				@Override
				public int compare(WptWrapper object1, WptWrapper object2) {
					return object1.poi.nombre.compareToIgnoreCase(object2.poi.nombre);
				}
				
			};
			break;
		case 2:
			cmp=new Comparator<WptWrapper>() {

				@Override
				public int compare(WptWrapper object1, WptWrapper object2) {
					// The arguments are swapped, so the newest date string comes first; an empty
					// date sorts last.
					return object2.fecha.compareToIgnoreCase(object1.fecha);
				}
				
			};
			break;
		case 3:
			cmp=new Comparator<WptWrapper>() {

				@Override
				public int compare(WptWrapper object1, WptWrapper object2) {
					return object1.tipo.compareToIgnoreCase(object2.tipo);
				}
				
			};
			break;
		case 4:
			cmp=new Comparator<WptWrapper>() {

				@Override
				public int compare(WptWrapper object1, WptWrapper object2) {
					// Orders by track id, smallest first.
					return object1.poi.idTrack>object2.poi.idTrack?1:object1.poi.idTrack<object2.poi.idTrack?-1:0;
				}
				
			};
			break;
		case 5:
			cmp=new Comparator<WptWrapper>() {

				@Override
				public int compare(WptWrapper object1, WptWrapper object2) {
					// Nearest first, in metres. Without a reference point every dist is 0, and the
					// stable Collections.sort keeps the existing order.
					return (object1.dist>object2.dist)?1:object1.dist<object2.dist?-1:0;
				}
				
			};
			break;
		case 6:
			cmp=null;
			break;


		default:
			break;
		}

		if(cmp!=null)
			Collections.sort(wpts,cmp);
		
		// Option 6 only reverses whatever order is currently shown.
		if(which==6)
			Collections.reverse(wpts);

		((WptListAdapter) getListAdapter()).notifyDataSetChanged();
		
	}

	/**
	 * Keeps only the checked rows of the current list.
	 */
	private void filtrar() {
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		for(WptWrapper wp : this.wpts)
			if(wp.selected)
				wpts.add(wp);
		this.wpts=wpts;
		
		
	}

	/**
	 * Keeps a half-open range [valor1, valor2) in metres; with 0 and 2000, a row at 1999.9 stays
	 * and one at 2000 is dropped.
	 */
	private void filtrarDist(double valor1, double valor2) {
		
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		for(WptWrapper wp : this.wpts)
			if(wp.dist >=valor1&&wp.dist <valor2){
				wpts.add(wp);
				
			}
		
		this.wpts=wpts;
		
	}

	/**
	 * Keeps rows whose type name equals the spinner text exactly, including case.
	 */
	private void filtrarTipo(String valor) {
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		for(WptWrapper wp : this.wpts)
			if(wp.tipo.equals(valor))
				wpts.add(wp);
		this.wpts=wpts;
		
	}
	
	/**
	 * Does nothing when a search arrives before loading has set wpts; otherwise it keeps names
	 * containing the query, ignoring case.
	 */
	private void filtrarNombre(String valor) {
		if(valor==null||wpts==null)
			return;
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		String s=valor.toLowerCase();
		for(WptWrapper wp : this.wpts)
			if(wp.poi.nombre.toLowerCase().contains(s))
				wpts.add(wp);
		this.wpts=wpts;
		
	}

	private void filtrarTrack(String valor) {
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		for(WptWrapper wp : this.wpts)
			if(wp.track.equals(valor))
				wpts.add(wp);
		this.wpts=wpts;
		
	}

	/**
	 * A plain string comparison that keeps dates strictly between the bounds. Rows with an empty
	 * date always compare low and are dropped.
	 */
	private void filtrarDate(String valor1, String valor2) {
		ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>();
		for(WptWrapper wp : this.wpts)
			if(wp.fecha.compareTo(valor1)>0&&wp.fecha.compareTo(valor2)<0)
				wpts.add(wp);
		this.wpts=wpts;
		
	}

	/**
	 * Lists the route files in directorioRutas and imports the one picked; the menu uses this when
	 * no external file picker can be started.
	 */
	private void cargaTrackViejo() {
		final String datos[] = RutaTracker.dameRutasDirectorio(status.directorioRutas);
		// Mostrar elementos

		AlertDialog choose = new AlertDialog.Builder(this)
				.setTitle(R.string.viejo_track)
				.setItems(datos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(),
								R.string.proceso_largo, Toast.LENGTH_SHORT)
								.show();
						// The path is the directory string followed directly by the file name.
						cargaTrackViejo(status.directorioRutas + datos[which]);

					}
				}).create();

		choose.show();
	}
	/**
	 * Reads a route file off the UI thread, stores its waypoints in the database, and wraps them
	 * the same way initList does.
	 */
	private void cargaTrackViejo(final String rut) {
		new Thread() {
			public void run() {
				float[] dist=new float[]{0f};
				Track ruta = RutaTracker.leeRuta(rut,null,false);
				final ArrayList<WptWrapper> res = new ArrayList<WptWrapper>();

				// Failures are reported through safeToast because this code runs on the worker
				// thread.
				if (ruta == null)
					safeToast(
							R.string.msg_wpts_ko,Toast.LENGTH_LONG);
				else {


				if (ruta.wayPoints.size() > 0) {
					// Points are written to the database before the wrappers are built, so they
					// show up on the next load even if the merge below is skipped.
					PuntoInteresMapa.addToDB(ruta.wayPoints);
					for (PuntoInteresMapa poi : ruta.wayPoints) {
								WptWrapper wpwr = new WptWrapper();
								if (poi.nombre == null)
									poi.nombre = "";
								wpwr.poi = poi;

									if (!Double.isNaN(lat)) {

										Location.distanceBetween(lat, lon,
												poi.lat, poi.lon, dist);
										wpwr.distancia = df2
												.format(dist[0] * status.coefUnitsDist)
												+ " " + status.unitsDist;
										wpwr.dist = dist[0];
									}

									if (poi.time != null)
										wpwr.fecha = DateFormat
												.format("yyyy-MM-dd kk:mm",
														poi.time).toString();
									else
										wpwr.fecha = "";

									wpwr.tipo = PuntoInteresMapa.tiposWpts
											.getTipoWpt(poi.tipo).nombre;
									if (wpwr.tipo == null)
										wpwr.tipo = "";

									wpwr.track = tracksName.get(poi.idTrack);
									if (wpwr.track == null)
										wpwr.track = "";

									res.add(wpwr);
								

							}

						}

						if (!isFinishing())
							handler.post(new Runnable() {
								public void run() {

									// Results are merged only after the first load has finished;
									// otherwise they are dropped here.
									if (inicializado && wptsMaster != null)
										if (!isFinishing()) {
											wptsMaster.addAll(res);
											Toast.makeText(
													getApplicationContext(),
													R.string.msg_wpts_ok,
													Toast.LENGTH_SHORT).show();

											// After an import the view shows the full master list
											// again, so filters and manual order are lost.
											wpts = (ArrayList<WptWrapper>) wptsMaster
													.clone();

											if (wpts.size() > 0)
												setTitle(R.string.waypoints_title);

											((WptListAdapter) getListAdapter())
													.notifyDataSetChanged();
										}
								}
							});
				}

			}

			}.start();
	}

	/**
	 * The checked rows are copied into a Track on the UI thread before the thread starts, so the
	 * export uses that snapshot even if the list changes meanwhile.
	 */
	private void guardaTrackLog(final int tipo) {

		Toast.makeText(getApplicationContext(), R.string.proceso_largo,
				Toast.LENGTH_SHORT).show();

		final Track tl = new Track();
		for (WptWrapper wpt : wpts)
			if (wpt.selected)
				tl.wayPoints.add(wpt.poi);

		tl.nombre = "Waypoints";
		new Thread() {
			public void run() {
				boolean ok = false;
				// tipo 0 writes GPX and tipo 1 writes KML into directorioRutas; the outcome is
				// reported with a toast.
				if (tipo == 0)
					ok = Utilities.guardarTrackGPX(status.directorioRutas, tl);
				else if (tipo == 1)
					ok = Utilities.guardarTrackKML(status.directorioRutas, tl);
				if (ok)
					safeToast(R.string.file_create,
							Toast.LENGTH_SHORT);
				else
					safeToast(R.string.error_file_create,
							Toast.LENGTH_SHORT);

			}
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// After an edit, the point is reloaded by id and its wrappers in the master and displayed
		// lists get the new poi, distance and type name. The date and track strings keep their
		// previous values.
		case ActivityWptCreation.MODIFICAR: {
			if (inicializado && wptsMaster != null && wpts!=null) {
				if (data == null)
					return;
				long wpt_id = data.getLongExtra("wpt_id", -1);
				if (wpt_id > -1) {
					PuntoInteresMapa mp = PuntoInteresMapa.poiFromDB(wpt_id);

					if (mp != null) {
						float[] dist = new float[] { 0f };
						for (WptWrapper poi : wptsMaster)
							if (poi.poi.id == mp.id) {
								poi.poi = mp;

								if (!Double.isNaN(lat)) {
									Location.distanceBetween(lat, lon, mp.lat,
											mp.lon, dist);
									poi.distancia = df2.format(dist[0]
											* status.coefUnitsDist)
											+ " " + status.unitsDist;
									poi.dist = dist[0];

								}
								poi.tipo = PuntoInteresMapa.tiposWpts
										.getTipoWpt(mp.tipo).nombre;
								if (poi.tipo == null)
									poi.tipo = "";
								
								// Only the first wrapper with that id is updated.
								break;
							}

						for (WptWrapper poi : wpts)
							if (poi.poi.id==mp.id) {
								poi.poi = mp;

								if (!Double.isNaN(lat)) {
									Location.distanceBetween(lat, lon, mp.lat,
											mp.lon, dist);
									poi.distancia = df2.format(dist[0]
											* status.coefUnitsDist)
											+ " " + status.unitsDist;
									poi.dist = dist[0];

								}
								poi.tipo = PuntoInteresMapa.tiposWpts
										.getTipoWpt(mp.tipo).nombre;
								if (poi.tipo == null)
									poi.tipo = "";
								((WptListAdapter) getListAdapter()).notifyDataSetChanged();
								break;
							}
					}
				}

			}

			break;
		}

		// Result from the external file picker; the path taken from the returned URI is imported
		// with cargaTrackViejo.
		case 45678: {

			if (resultCode == RESULT_OK && data != null) {
				// obtain the filename
				Uri fileUri = data.getData();

				String filename = fileUri.getPath();
				if (filename != null) {
					Toast.makeText(getApplicationContext(),
							R.string.proceso_largo, Toast.LENGTH_SHORT)
							.show();

					cargaTrackViejo(filename);
				}
			}

			break;
		}

		}

	}

	/**
	 * Any failure while setting the icon is ignored, leaving the entry without an icon.
	 */
	private void setIcon(SubMenu menu, int icon) {
		try {
			menu.setIcon(icon);
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the ids of checked rows under "wpts" with result code 636; with nothing checked, an
	 * empty array is sent.
	 */
	private void loadInMap() {
		ArrayList<Long> puntos = new ArrayList<Long>();
		for (WptWrapper wp : wpts)
			if (wp.selected)
				puntos.add(wp.poi.id);
		
		long[] ent = new long[puntos.size()];
		for (int i = 0; i < ent.length; i++)
			ent[i] = puntos.get(i);
		

		getIntent().putExtra("wpts", ent);
		setResult(636, getIntent());
		finish();

	}

	/**
	 * Ids are taken in displayed order, so moving rows up and down sets the route order. They are
	 * returned under "ruta" with result code 686.
	 */
	private void loadAsRoute() {
		ArrayList<Long> puntos = new ArrayList<Long>();
		for (WptWrapper wp : wpts)
			if (wp.selected)
				puntos.add(wp.poi.id);
		
		long[] ent = new long[puntos.size()];
		for (int i = 0; i < ent.length; i++)
			ent[i] = puntos.get(i);
		

		getIntent().putExtra("ruta", ent);
		setResult(686, getIntent());
		finish();

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		SubMenu sb = menu.addSubMenu(0, ConstantesActividades.MENU_SORT, 0, getString(R.string.sort_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_sort_alphabetically);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_SEARCH, 0, getString(R.string.search_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_search);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_FILTER, 0, getString(R.string.filter_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_crop);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_RESET_FILTER, 0, getString(R.string.filter_reset));
		setIcon(sb, android.R.drawable.ic_menu_revert);
		sb = menu.addSubMenu(0, 499, 0, getString(R.string.import_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_share);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu selections before loading finishes are consumed without action.
		if (!inicializado)
			return true;

		switch (item.getItemId()) {

		case 499: {
			// Asks an external file picker to start in directorioRutas. If no app can handle the
			// intent, the call throws and the in-app file list is shown instead.
			Intent i = new Intent("org.openintents.action.PICK_FILE");
			i.setData(Uri.fromFile(new File(status.directorioRutas)));
			try {
				startActivityForResult(i, 45678);

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.install_oimanager, Toast.LENGTH_LONG).show();

				cargaTrackViejo();
			}

			return true;
		}

		case ConstantesActividades.MENU_SORT: {

			showDialog(ConstantesActividades.DIALOG_SORT);

			return true;
		}
		case ConstantesActividades.MENU_FILTER: {
			showDialog(ConstantesActividades.DIALOG_FILTER);
			return true;
		}
		// Drops every filter and search by cloning the master list again.
		case ConstantesActividades.MENU_RESET_FILTER: {
			setTitle(R.string.waypoints_title);
			wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
			((WptListAdapter) getListAdapter()).notifyDataSetChanged();
			return true;
		}case ConstantesActividades.MENU_SEARCH: {
			onSearchRequested();
			return true;
		}
		}

		return false;
	}

	/**
	 * qa is cleared even when dismiss throws, so a later call does not try to dismiss it again.
	 */
	protected void dismissQa() {
		if (qa != null)
			try {

				qa.dismiss();

			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				qa = null;
			}
	}
	/**
	 * Posts the toast to the UI thread so worker threads can report results.
	 */
	private void safeToast(final int msg, final int length) {
		this.runOnUiThread(new Runnable() {
			public void run() {

				Toast.makeText(getApplicationContext(), msg,
						length).show();
			}
		});

	}
	
	
	/**
	 * Closes the open dialog and popup while the activity pauses, so neither is left attached to a
	 * window that is going away.
	 */
	protected void onPause() {
		if (curDialog != null && curDialog.isShowing())
			try {
				curDialog.dismiss();
			} catch (Exception e) {
			}
		dismissQa();
		super.onPause();
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		curDialog = dialog;
	}

	/**
	 * One displayed row: the waypoint, its preformatted distance, date, type and track strings,
	 * its raw distance in metres for sorting and filtering, and its check state. It does not
	 * override equals, so list removals match by object.
	 */
	public class WptWrapper {
		public PuntoInteresMapa poi;
		public String distancia, fecha, tipo, track;
		public boolean selected;
		public double dist;

	}
}
