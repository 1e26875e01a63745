/*
 * Shows the stored geocaches as a list, each wrapped with its distance from the lat/lon given in
 * the launch intent, a formatted date and a selection flag. A background thread loads the points
 * and posts the wrappers to the UI thread. That runnable fills wptsMaster and copies it into wpts,
 * the list the adapter shows. Sorting, filtering, reordering and single deletes change wpts, while
 * a filter reset, a bulk delete or an import rebuilds it from wptsMaster. Most buttons and menu
 * items do nothing until that load sets inicializado. Selected ids go back to the caller as a long
 * array under "wpts" with result code 696, and selected caches can be exported to GPX or KML.
 */
package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.misviews.ViewConstructor;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ActivityCaches extends ListActivity
{
	/**
	 * Created while the activity is built on the main thread, so runnables posted from the loader
	 * threads run on the UI thread.
	 */
	private Handler 		handler		= new Handler();
	/**
	 * The quick-action popup now on screen; dismissQa closes it and sets it back to null.
	 */
	private QuickAction 	qa;
	private Dialog			dialogoWpts;
	/**
	 * The dialog last prepared through showDialog, kept so onPause can dismiss it.
	 */
	private Dialog			curDialog;

	private View mProgressContainer;
	private ListView mListContainer;
	/**
	 * Stays false until the load runnable has filled the lists; buttons, the select-all box, menu
	 * items and edit results check it first.
	 */
	private boolean inicializado;
	
	/**
	 * Holds every loaded wrapper. wpts is either a shallow clone of it or a filtered or reordered
	 * list, so both lists share the same wrapper objects and a selected flag set in one shows in
	 * the other.
	 */
	private ArrayList<WptWrapper> wptsMaster = new ArrayList<WptWrapper>();
	private ArrayList<WptWrapper> wpts;
	/**
	 * Keeps at most two decimals, e.g. 1.2345 becomes "1.23" and 2.0 becomes "2".
	 */
	private DecimalFormat 		df2			= new DecimalFormat("#.##");
	/**
	 * Reference point for every distance; both are 0 if the intent lacks the extras.
	 */
	private double lat,lon;
	/**
	 * Last sort applied by sortWpt; it starts at 0.
	 */
	private int sortMode;
	/**
	 * The header text view doubles as the back button and as the anchor the quick-action popup is
	 * shown against.
	 */
	private	TextView			anchor;

	/**
	 * Index into wpts of the last clicked row, or -1 for none; it is kept across configuration
	 * changes.
	 */
	private int wptSelected = -1;
	
	private AppStatus status;

	/**
	 * lat and lon must be read before initList, because its thread computes the distances from
	 * them. setSaveEnabled(false) stops the list view restoring its own state, since the rows are
	 * rebuilt by the loader each time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		status.setLocale();
		if(status.versionAndroid<11)
		{
			 requestWindowFeature(Window.FEATURE_NO_TITLE);	
		}

		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);

		setContentView(R.layout.music_picker);
		anchor = (TextView) findViewById(R.id.orux_n);
		anchor.setText("Caches");
		mProgressContainer = findViewById(R.id.progressContainer);
	    mListContainer = getListView();
        mListContainer.setFastScrollEnabled(true);
        mListContainer.setItemsCanFocus(false);
	  	mListContainer.setTextFilterEnabled(false);
	  	mListContainer.setSaveEnabled(false);
	  	LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
	  	placeUpButtons(lnrLoUp);
		initList(savedInstanceState);
		
	}	
		
	/**
	 * Inflates the button row into the header, hides bt1 and wires one shared listener to the
	 * other three buttons and the header.
	 */
	private void placeUpButtons(LinearLayout lnrLoUp)
	{
		getLayoutInflater().inflate(R.layout.botones_n_wpts,lnrLoUp);
		findViewById(R.id.bt1_n).setVisibility(View.GONE);
		View buttonWpt = findViewById(R.id.bt2_n);
		View buttonRoute2 = findViewById(R.id.bt0_n);
		View buttonWpt2 = findViewById(R.id.bt3_n);
		View buttonOrux = findViewById(R.id.orux_n);
		// The vibration runs even before loading finishes; every action after it waits for
		// inicializado.
		View.OnClickListener bocl = new View.OnClickListener()	{
			public void onClick(View v) {
				if (status.vibraBoton) SoundPlayer.vibra2();
				if (!inicializado) return;
				switch (v.getId()) {
					
					case R.id.bt2_n:
						showDialog(ConstantesActividades.DIALOG_EXPORT);
						break;
					
					case R.id.bt3_n:
						showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE_DB);
						break;										  
					case R.id.bt0_n:
						loadInMap();
						break;						
					case R.id.orux_n:
						finish();
						break;
					default:
						break;
				}}};

				
	buttonOrux.setOnClickListener(bocl);
	buttonWpt.setOnClickListener(bocl);
	buttonWpt2.setOnClickListener(bocl);
	buttonRoute2.setOnClickListener(bocl);
	CheckBox cb=(CheckBox) findViewById(R.id.checkBox1);
				
	// Select-all box: sets the flag on every wrapper in the current wpts only. Before loading ends
	// it unticks itself so it never shows as checked over an empty list.
	cb.setOnCheckedChangeListener(new 
					CompoundButton.OnCheckedChangeListener()
	{

		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if(inicializado)
			{
				for (WptWrapper t:wpts) t.selected=isChecked;
				((WptListAdapter) getListAdapter()).notifyDataSetChanged();
			}
			else buttonView.setChecked(false) ;
		}
	});
			
	}
	
	/**
	 * Gathers the ids of the selected wrappers in current list order; with nothing selected the
	 * array is empty but the result is still returned. The launching intent is reused as the
	 * result intent.
	 */
	private void loadInMap()
	{
		ArrayList<Long> puntos=new ArrayList<Long>();
		for(WptWrapper wp:wpts)
		{
			if (wp.selected) puntos.add(wp.poi.id);
		}
		long[] ent=new long[puntos.size()];
		for (int i=0;i<ent.length;i++) ent[i]=puntos.get(i);
		getIntent().putExtra("wpts",ent);
		setResult(696, getIntent());
		finish();
	}

	/**
	 * Loads off the UI thread and only touches fields and views from the posted runnable, so the
	 * list is swapped in all at once.
	 */
	private void initList(final Bundle savedInstanceState) 
	{
		inicializado = false;

		// init thread
		new Thread() 
		{
			public void run()
			{
				// One-element output array for Location.distanceBetween, reused for each point;
				// the value is in metres.
				float[] dist = new float[1];

				// Every element is cast to Geocache below, which holds only while this query
				// returns that type.
				ArrayList<? extends PuntoInteresMapa> pois  =Geocache.puntosFromDB(2);
				ArrayList<WptWrapper> err = new ArrayList<WptWrapper>(pois.size());

				// With no points a toast is shown, but the code below still runs, so the list
				// appears empty and inicializado becomes true.
				if (pois.size() == 0)
					safeToast(R.string.no_caches, Toast.LENGTH_LONG);
				else
				{
					for (PuntoInteresMapa poi:pois)
					{
						WptWrapper wpwr = new WptWrapper();

						// Null names and cache ids become "" because the comparators in sortWpt
						// call compareToIgnoreCase on them.
						if (poi.nombre == null) poi.nombre = "";
						wpwr.poi = (Geocache)poi;
						if (((Geocache)poi).idGeocache == null) ((Geocache)poi).idGeocache = "";

						Location.distanceBetween(lat, lon, poi.lat, poi.lon, dist);
						// The shown text is metres times coefUnitsDist plus the unit label; dist
						// keeps the raw metres for sorting and the distance filter.
						wpwr.distancia = df2.format(dist[0] * status.coefUnitsDist) + " " +  status.unitsDist;
						wpwr.dist=dist[0];
						// The "yyyy-MM-dd kk:mm" layout makes plain string comparison
						// chronological, which the date sort and the date filter rely on.
						if(((Geocache)poi).fechaLocalizacion!=null)
							wpwr.fecha=DateFormat.format("yyyy-MM-dd kk:mm", ((Geocache)poi).fechaLocalizacion).toString();
						else wpwr.fecha="";
						err.add(wpwr);
						
						// If the activity is closing, the thread stops without posting anything.
						if (isFinishing()) return;
					}
				}

				// The list is shown in the reverse of the order the query returned.
				Collections.reverse(err);
			
				handler.post(new Runnable()
				{
					public void run()
					{
						if(isFinishing())
							return;

						// Set first so the button and menu handlers work as soon as the adapter is
						// in place.
						inicializado = true;
						wptsMaster.addAll(err);
						wpts=(ArrayList<WptWrapper>)wptsMaster.clone();
						// After a configuration change the retained Object[]{wptSelected, wpts}
						// brings back the index and, if present, the exact filtered or reordered
						// list in place of the fresh clone. After a process restart only the index
						// comes back, from the bundle.
						Object o=getLastNonConfigurationInstance();
						if(o!=null)
						{
							wptSelected=(Integer)(((Object[])o)[0]);
							if (((Object[])o)[1]!=null)
								wpts=(ArrayList<WptWrapper>)(((Object[])o)[1]);
						}
						else if(savedInstanceState!=null)
						{
							wptSelected = savedInstanceState.getInt("wptSelected");
						}
						// Guards against an index that no longer fits the list, e.g. 7 saved when
						// only 5 items are loaded.
						if (wptSelected>=wpts.size()) wptSelected=-1;
						setListAdapter(new WptListAdapter(ActivityCaches.this));
						// A freshly loaded list is sorted by the last sort mode; sortMode is 0, so
						// it is sorted by name. A retained list keeps the order it had.
						if (o==null) sortWpt(sortMode);
						// Fades the progress view out and the list in, then fixes their
						// visibility.
						mProgressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityCaches.this,
								android.R.anim.fade_out));
						mProgressContainer.setVisibility(View.GONE);
						mListContainer.startAnimation(AnimationUtils.loadAnimation(ActivityCaches.this,
								android.R.anim.fade_in));
						mListContainer.setVisibility(View.VISIBLE);
					}
				});
			}
		}.start();
	}

	/**
	 * Hands the live wpts list object to the next instance; initList reads it back. wpts is null
	 * if loading had not ended, which initList checks.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		return new Object[]{wptSelected, wpts};
	}


	/**
	 * Only the index is saved; the list itself is reloaded from the database.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("wptSelected", wptSelected);
	}

	/**
	 * Any error from dismiss is logged, and qa is cleared in finally either way.
	 */
	protected void dismissQa()
	{
		if(qa!=null)
		{
			try{qa.dismiss();}
			catch (Exception e) {Log.e("oruxmaps-->", "error dismiss Qa");}
			finally{qa=null;}
		}
	}



	/**
	 * Records the clicked position, then builds a popup with one action per string in
	 * entries_list_cache_select. Each action's tag is its array index, and that index picks the
	 * case below.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		wptSelected = position;

		qa=new QuickAction(anchor);
		View.OnClickListener ocl = new View.OnClickListener()
		{
			public void onClick(View dialog) {
				// The clicked view's tag is the ActionItem, whose own tag is the index set when
				// the popup was built.
				switch ((Integer) ((ActionItem) dialog.getTag()).getTag()) {
				// Opens the editor for this cache; the changed point is picked up in
				// onActivityResult under MODIFICAR.
				case 0:
					dismissQa();
					Intent i = new Intent(ActivityCaches.this, ActivityWptCreation.class);
					i.putExtra("poi_id",wpts.get(wptSelected).poi.id);
					i.putExtra("isCache",true);
					startActivityForResult(i,ActivityWptCreation.MODIFICAR);
					break;
				case 1:
					dismissQa();
					showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE);
					break;
				case 2:
					dismissQa();
					muestraWpts();
					break;
				// Returns only the clicked cache's id to the caller, the same way loadInMap does
				// for the selection.
				case 3:
					dismissQa();
					long[] ent={wpts.get(wptSelected).poi.id};
					getIntent().putExtra("wpts",ent);
					setResult(696, getIntent());
					finish();
					break;
				// Move up swaps with the previous row and follows the item, e.g. index 3 swaps
				// with 2 and wptSelected becomes 2. The popup stays open so the move can be
				// repeated, and wptsMaster keeps its order.
				case 4:
					if (wptSelected>0)
					{
						WptWrapper tmpWpt = wpts.get(wptSelected - 1);
						wpts.set(wptSelected-1, wpts.get(wptSelected));
						wpts.set(wptSelected, tmpWpt) ;
						wptSelected--;
						((WptListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					break;
				// Move down is the mirror case; on the last row it does nothing.
				case 5:
					if (wptSelected<wpts.size()-1)
					{
						WptWrapper nextWpt = wpts.get(wptSelected + 1);
						wpts.set(wptSelected+1,wpts.get(wptSelected));
						wpts.set(wptSelected, nextWpt);
						wptSelected++;
						
						((WptListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					break;
				// Removes the row from wpts only. The database and wptsMaster keep it, so a filter
				// reset brings it back.
				case 6:
					dismissQa();
					wpts.remove(wptSelected);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
					break;
				default:
					dismissQa();
					break;
				}
				
			}
		};
		// The number of entries in this string array sets how many actions exist, and it must
		// match the cases above.
		String[] datos = getResources().getStringArray(R.array.entries_list_cache_select);
		
		for (int i = 0; i < datos.length; i++) {
			ActionItem first= new ActionItem();
			first.setTitle(datos[i]);
			first.setOnClickListener(ocl);
			first.setTag(i);
			qa.addActionItem(first);
			qa.setAnimStyle(3);
		}
		qa.show();
	}

	
	/**
	 * Builds a scroll view holding one detail row for the selected cache, using its display
	 * distance, hides the name header and shows it in a dialog.
	 */
	private void muestraWpts()
	{
		LayoutInflater loif = getLayoutInflater();
		View llo;
		ViewConstructor vc = new ViewConstructor();
		ScrollView sc;
		sc = (ScrollView) loif.inflate(R.layout.lista_wpt, null);
		LinearLayout ll = (LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);

		TextView tv = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
		tv.setVisibility(View.GONE);
		WptWrapper poi = wpts.get(wptSelected);
		llo = vc.dameViewWpt(ActivityCaches.this, poi.poi, 0, poi.distancia, null, null, null, null, null);
		ll.addView(llo);				

		dialogoWpts = new AlertDialog.Builder(ActivityCaches.this)
		.setTitle(R.string.editar_wpts)
		.setIcon(R.drawable.logoorux48)
		.setView(sc)
		.setOnCancelListener(null).create();
		dialogoWpts.show();
	
	}
	
	/**
	 * showDialog builds each id once and reuses it; the filter dialog removes itself after each
	 * use so it is rebuilt. Unknown ids get null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog; 
		if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE)
		{
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// The wrapper is removed from wptsMaster by object before it leaves wpts by
					// index, because the master removal needs to fetch it from wpts first.
					wpts.get(wptSelected).poi.removeFromDB();
					wptsMaster.remove(wpts.get(wptSelected));
					wpts.remove(wptSelected);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();
		}
		else if (id==ConstantesActividades.DIALOG_CONFIRM_DELETE_DB)
		{
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletes every selected wrapper in the current view from the database in one
					// call. It then drops the matching ids from wptsMaster.
					ArrayList<PuntoInteresMapa> ar=new ArrayList<PuntoInteresMapa>();
					for (WptWrapper wp:wpts) 
					{
						if (wp.selected)
						{
							ar.add(wp.poi);
						}
					}
					PuntoInteresMapa.removeFromDB( ar);
					// Walks backwards so removing index i never shifts entries not yet checked;
					// the inner break stops at the first matching id.
					for (int i = wptsMaster.size() - 1; i >= 0; i--)
						for (PuntoInteresMapa sp : ar)
							if (wptsMaster.get(i).poi.id == sp.id) {
								wptsMaster.remove(i);
								break;
							}
					if (wptsMaster.size()==0)
					{
						setTitle(getString(R.string.no_wpts));
					}
					// Rebuilding from the master drops any filter or manual order still in effect.
					wpts=(ArrayList<WptWrapper>)wptsMaster.clone();
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();
		} else if (id == ConstantesActividades.DIALOG_SORT) {
			// The chosen item index is the sort mode passed to sortWpt.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_criteria)
			.setItems(R.array.entries_list_cache_sort,
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					sortWpt(which);
				}
			}).create();
		} else if (id == ConstantesActividades.DIALOG_EXPORT)
		{
			// Item 0 writes GPX, and every other item writes KML.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.exportar_file)
			.setItems(R.array.entries_list_export,
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
					if (which == 0)	guardaTrackLog(0); else	guardaTrackLog(1);

				}
			}).create();

		}
		else if (id == ConstantesActividades.DIALOG_FILTER) {
			// The view is inflated anew each time the dialog is created, so the pickers and boxes
			// start from their layout defaults.
			View v=getLayoutInflater().inflate(R.layout.select_cache,null);
			final CheckBox cbFecha = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
			final CheckBox cbDistancia = (CheckBox) v.findViewById(R.id.CheckBoxDistancia);
			final CheckBox cbInv = (CheckBox) v.findViewById(R.id.CheckBoxInv);
			final CheckBox cbChecked = (CheckBox) v.findViewById(R.id.CheckBoxChecked);
			// Ticking cbInv or cbChecked clears and disables the date and distance boxes; they
			// come back only when both are unticked. Ticking one of the two also unticks the
			// other, so at most one stays checked.
			CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if (isChecked) {
						cbFecha.setChecked(false);
						cbDistancia.setChecked(false);
						cbFecha.setEnabled(false);
						cbDistancia.setEnabled(false);
					} else if (!cbInv.isChecked() && !cbChecked.isChecked()) {
						cbFecha.setEnabled(true);
						cbDistancia.setEnabled(true);
					}
					if (isChecked && buttonView == cbChecked) {
						cbInv.setChecked(false);
					} else if (isChecked) {
						cbChecked.setChecked(false);
					}
					
				}
			};
			
			cbInv.setOnCheckedChangeListener(occl);
			cbChecked.setOnCheckedChangeListener(occl);
			final DatePicker dpDesde = (DatePicker) v
					.findViewById(R.id.DatePickerDesde);
			final DatePicker dpHasta = (DatePicker) v
					.findViewById(R.id.DatePickerHasta);
			final EditText etDesdeDist = (EditText) v
					.findViewById(R.id.EditTextDesdeDist);
			final EditText etHastaDist = (EditText) v
					.findViewById(R.id.EditTextHastaDist);
			
			dialog= new AlertDialog.Builder(this)
			.setView(v)
			.setTitle(R.string.select_criteria)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int which)
				{
					// Removing the dialog makes every showDialog(DIALOG_FILTER) build a fresh view, so
					// checkbox and picker state never carry over from the last use.
					removeDialog(ConstantesActividades.DIALOG_FILTER);
					// Swaps in the master entries the current view hides. The wrappers are matched
					// by identity, since WptWrapper defines no equals.
					if (cbInv.isChecked()) {
						ArrayList<WptWrapper> temp = (ArrayList<WptWrapper>) wptsMaster
								.clone();
						for (WptWrapper wpw : wpts) {
							temp.remove(wpw);
						}
						wpts = temp;
					}
					// Filters run in this order, each narrowing the wpts left by the one before.
					if (cbChecked.isChecked()) {
						filtrar();
					}
					if (cbFecha.isChecked()) {
						// DatePicker months start at 0, hence +1, and the formatters pad to "0000"
						// and "00". The upper bound ends in " 99:99", which sorts after every real
						// time, so the whole last day is kept.
						DecimalFormat formatter=new DecimalFormat("00");
						DecimalFormat formatter2=new DecimalFormat("0000");
						filtrarDate(formatter2.format(dpDesde.getYear()) + "-"
								+ formatter.format(dpDesde.getMonth() + 1) + "-"
								+ formatter.format(dpDesde.getDayOfMonth())
								+ " 00:00",formatter2.format(dpHasta.getYear()) + "-"
								+ formatter.format(dpHasta.getMonth() + 1) + "-"
								+ formatter.format(dpHasta.getDayOfMonth())
								+ " 99:99");
					}
					if (cbDistancia.isChecked()) {
						// The values are multiplied by 1000 to compare with dist in metres, e.g. 1
						// and 5 keep 1000 <= dist < 5000. Empty or non-numeric text throws and is
						// swallowed, so this filter is skipped.
						try {
							filtrarDist(Double.parseDouble(etDesdeDist.getText()
									.toString())*1000,
									Double.parseDouble(etHastaDist.getText()
											.toString())*1000);
						} catch (Exception e) {
						}
					}
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();

				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				// Cancel and back also remove the dialog, so the next showing starts fresh.
				public void onClick(DialogInterface dialog,
					                int which)
				{
					removeDialog(ConstantesActividades.DIALOG_FILTER);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog)
				{
					removeDialog(ConstantesActividades.DIALOG_FILTER);
				}
			}).create();
		} else	{
			dialog = null;
		}
		return dialog;
	}
	
		
	/**
	 * Mode 0 sorts by name, 2 by cache id, both ignoring case. Mode 1 sorts by date newest first,
	 * with undated entries last because "" is smallest. Mode 3 sorts by distance ascending, and 4
	 * reverses the current order. Any other value changes nothing but is still stored in sortMode.
	 */
	private void sortWpt(int which)
	{
		Comparator<WptWrapper> cmp = null;
		switch (which) {
		case 0:
			cmp = new Comparator<WptWrapper>(){
				public int compare(WptWrapper object1,
						WptWrapper object2) {	
			return object1.poi.nombre.compareToIgnoreCase(object2.poi.nombre);
				}};
			break;
		case 1:
			cmp = new Comparator<WptWrapper>() {
				public int compare(WptWrapper object1,
						WptWrapper object2) {	
					return object2.fecha.compareToIgnoreCase(object1.fecha);
				}
			};
			break;
		case 2:
			cmp = new Comparator<WptWrapper>() {
				public int compare(WptWrapper object1,
						WptWrapper object2) {
					return object1.poi.idGeocache.compareToIgnoreCase(object2.poi.idGeocache);
				}
			};
			break;
		case 3:
			cmp = new Comparator<WptWrapper>() {
				public int compare(WptWrapper object1,
						WptWrapper object2) {
					// Compares the doubles directly rather than casting their difference to int,
					// which would make gaps below 1 metre equal.
					return object1.dist>object2.dist?1:object1.dist<object2.dist?-1:0;
				}
			};
			break;
		case 4:
			cmp = null;
			break;
		default:
			break;
		}
		if (cmp != null) Collections.sort(wpts, cmp);
		else if (which==4) Collections.reverse(wpts);
		sortMode = which;
		((WptListAdapter) getListAdapter()).notifyDataSetChanged();
	}
	 /**
	  * Keeps only the selected wrappers, building a new list so wptsMaster is untouched.
	  */
	 private void filtrar() {
		 ArrayList<WptWrapper> wpts = new ArrayList<ActivityCaches.WptWrapper>();
			for( WptWrapper wp:this.wpts) {
				if (wp.selected) wpts.add(wp);
			}
			this.wpts = wpts;
		}
	 /**
	  * Half-open range in metres: the lower bound is kept, the upper one is not.
	  */
	 private void filtrarDist(double valor1,double valor2) {
		 ArrayList<WptWrapper> wpts = new ArrayList<ActivityCaches.WptWrapper>();
			for( WptWrapper wp:this.wpts) {
				if (wp.dist>=valor1 && wp.dist< valor2) wpts.add(wp);
			}
			this.wpts = wpts;
		}
	 /**
	  * Both bounds are strict string comparisons, so an entry dated exactly at the lower bound and
	  * every undated entry ("") are dropped.
	  */
	 private void filtrarDate(String valor1,String valor2) {
		 ArrayList<WptWrapper> wpts = new ArrayList<ActivityCaches.WptWrapper>();
			for( WptWrapper wp:this.wpts) {
				if (wp.fecha.compareTo(valor1)>0 && wp.fecha.compareTo(valor2)<0) wpts.add(wp);
			}
			this.wpts = wpts;
		}

	/**
	 * Fallback picker listing the route files in the caches directory; the chosen name is appended
	 * to that directory path.
	 */
	private void cargaTrackViejo() 
	{
		final String[] datos=RutaTracker.dameRutasDirectorio(status.directorioCaches);

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.viejo_track)
		.setItems(datos,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
			int which)
			{
				Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
				cargarGeocaches(status.directorioCaches + datos[which]);
			}
		}).create();
		dialog.show();
	}
	/**
	 * Parses the file on a worker thread. A null result only shows an error toast. Otherwise the
	 * caches are tagged tipo 2, the value the initial load queries, and stored before their
	 * wrappers are built.
	 */
	private void cargarGeocaches(final String rut) 
	{
		new Thread()
		{
			public void run() 
			{
				float[] dist = new float[1];
				ArrayList<Geocache> r = RutaTracker.leeGeocaches(rut, false);
				ArrayList<WptWrapper> res=new ArrayList<WptWrapper>();
				if (r == null)
					safeToast(R.string.msg_cache_ko,Toast.LENGTH_LONG);
				else {
					if (r.size() > 0) {
						for (Geocache g : r) g.tipo = 2;
						Geocache.addToDB(r);
						for (Geocache poi:r)
						{
							WptWrapper wpwr = new WptWrapper();

							if (poi.nombre == null) poi.nombre = "";
							wpwr.poi =poi;
							if (poi.idGeocache == null) poi.idGeocache = "";

							Location.distanceBetween(lat, lon, poi.lat, poi.lon, dist);
							wpwr.distancia = df2.format(dist[0] * status.coefUnitsDist) + " " +  status.unitsDist;
							wpwr.dist=dist[0];
							if(poi.fechaLocalizacion!=null)
								wpwr.fecha=DateFormat.format("yyyy-MM-dd kk:mm", poi.fechaLocalizacion).toString();
							else wpwr.fecha="";
							res.add(wpwr);
						}
					}

					  // The success toast appears even when the file had no caches. If the list
					  // has not loaded yet, the wrappers are dropped here, although the database
					  // already holds them.
					  handler.post(new Runnable()
					   	{
					   		public void run()
					   		{
					   			if(isFinishing())
					   				return;
					   			Toast.makeText(getApplicationContext(), R.string.msg_cache_ok,Toast.LENGTH_SHORT).show();
								  
								  if(inicializado && wptsMaster!=null)
								  {
									  wptsMaster.addAll(res);
										// The view is rebuilt from the master, so any filter or
										// manual order is lost after an import.
										wpts=(ArrayList<WptWrapper>)wptsMaster.clone();
										((WptListAdapter) getListAdapter()).notifyDataSetChanged();
								  }
					   		}}
					   		);
				}
			}
		}.start();
	}

	
	/**
	 * The Track is filled on the UI thread from the selected wrappers, so the worker thread never
	 * reads the list; only the file write runs in the background.
	 */
	private void guardaTrackLog(final int tipo) {
		
		// hago track nuevo con sus waypoints
	
	
		final Track tl = new Track();
		for(WptWrapper wpt:wpts) if (wpt.selected) tl.wayPoints.add(wpt.poi);
		tl.nombre = "Geocaches";
	
		new Thread()
		{
			@Override
			public void run()
			{
				
				boolean ok = false;
				
				if (tipo == 0)
				{
					ok = Utilities.guardarTrackGPX(status.directorioCaches,tl);
				}
				else if (tipo == 1)
				{
					ok = Utilities.guardarTrackKML(status.directorioCaches,tl);
				}
				if (ok) safeToast(R.string.file_create,Toast.LENGTH_SHORT);
				else safeToast(R.string.error_file_create,Toast.LENGTH_SHORT);
			}
		}.start();

	}
	
	/**
	 * Request 45678 is the external file picker; -1 is the success result, and the returned URI's
	 * path is imported.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 45678:
				if (resultCode == -1 && data != null) {
					String filename = data.getData().getPath();
					if (filename != null) {
						Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
						cargarGeocaches(filename);
					}
				}
			break;
			// Reloads the edited point by wpt_id and refreshes its wrapper, first in wptsMaster
			// and then in wpts. The two usually share the wrapper, so the second pass repeats the
			// same values; the list redraws only when the id is found in wpts.
			case ActivityWptCreation.MODIFICAR:
				if(!inicializado || data==null) break;
				long wpt_id=data.getLongExtra("wpt_id", -1);
				if (wpt_id>-1)
			{
				Geocache mp = (Geocache) Geocache.poiFromDB(wpt_id);
				if (mp != null)
				{
					float[] dist = new float[1];

					for (WptWrapper poi : wptsMaster)
					{
						if (poi.poi.id==mp.id)
						{
							poi.poi=mp;
							Location.distanceBetween(lat, lon, mp.lat, mp.lon, dist);
							poi.distancia = df2.format(dist[0] * status.coefUnitsDist) + " " + status.unitsDist;
							poi.dist=dist[0];
							if (mp.idGeocache == null) mp.idGeocache = "";
							if (mp.fechaLocalizacion != null) poi.fecha = DateFormat.format("yyyy-MM-dd kk:mm", mp.fechaLocalizacion).toString();
							else poi.fecha = "";
						   break;
						}
					}
					
					for (WptWrapper poi : wpts)
					{
						if (poi.poi.id==mp.id) 
						{
							poi.poi=mp;
							
							Location.distanceBetween(lat, lon, mp.lat, mp.lon, dist);
							poi.distancia = df2.format(dist[0] * status.coefUnitsDist) + " " + status.unitsDist;
							poi.dist=dist[0];
							if (mp.idGeocache == null) mp.idGeocache = "";
						    if (mp.fechaLocalizacion != null) poi.fecha = DateFormat.format("yyyy-MM-dd kk:mm", mp.fechaLocalizacion).toString();
						    else poi.fecha = "";
							((WptListAdapter) getListAdapter()).notifyDataSetChanged();
							break;
					    }
					}
				}
			}
			break;
		}
	}

	
	/**
	 * Any Throwable from setIcon is swallowed, so the menu is still built without the icon.
	 */
	private void setIcon(SubMenu menu, int icon)
	{
		try
		{
		menu.setIcon(icon);
		} catch (Throwable e) {
			
		}
	}

	
	/**
	 * Id 499 is the import entry; the search entry has no icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{

			SubMenu sb = menu.addSubMenu(0,499,0,getString(R.string.import_caches));
			setIcon(sb, android.R.drawable.ic_menu_mylocation);
		
			 sb = menu.addSubMenu(0,ConstantesActividades.MENU_SORT,0,getString(R.string.sort_waypoints));
			setIcon(sb, android.R.drawable.ic_menu_sort_alphabetically);
	
			 sb = menu.addSubMenu(0,ConstantesActividades.MENU_FILTER,0,getString(R.string.filter_waypoints));
			setIcon(sb, android.R.drawable.ic_menu_crop);
			
			sb = menu.addSubMenu(0,ConstantesActividades.MENU_RESET_FILTER,0,getString(R.string.filter_reset));
			setIcon(sb, android.R.drawable.ic_menu_revert);
			sb = menu.addSubMenu(0,ConstantesActividades.MENU_GEOCACHE_BUSCA,0,getString(R.string.busca_cache));
		
			return true;

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Before loading ends every item is consumed and nothing happens.
		if (!inicializado) return true;
		switch (item.getItemId()) {		
		case 499:
			// Asks an external file manager to pick a file, starting in the caches directory. If
			// no app handles the action, a toast is shown and the built-in file list opens.
			Intent i=new Intent("org.openintents.action.PICK_FILE");
			i.setData(Uri.fromFile(new File(status.directorioCaches)));
			try{startActivityForResult(i,45678);} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.install_oimanager, Toast.LENGTH_LONG).show();
				cargaTrackViejo();
			}
			handled = true;
			break;
			
		case ConstantesActividades.MENU_GEOCACHE_BUSCA:
			// Uses the last known GPS fix, not the lat/lon from the intent; with no fix only an
			// error toast is shown.
			LocationManager lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location l=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l!=null) {
			String url = "http://www.geocaching.com/seek/nearest.aspx?origin_lat="+l.getLatitude()+"&origin_long="+l.getLongitude()+"&dist=100";
				Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
				startActivity(viewIntent);
			}
			else Toast.makeText(getApplicationContext(), R.string.busca_cache_err, Toast.LENGTH_SHORT).show();
			handled = true;
			break;
			
		case ConstantesActividades.MENU_SORT:
			showDialog(ConstantesActividades.DIALOG_SORT);
			handled = true;
			break;
			
		case ConstantesActividades.MENU_FILTER:
			showDialog(ConstantesActividades.DIALOG_FILTER);
			handled = true;
			break;
		// Restores the full loaded set, discarding every filter and manual reorder.
		case ConstantesActividades.MENU_RESET_FILTER:
			wpts=(ArrayList<WptWrapper>) wptsMaster.clone();
			((WptListAdapter) getListAdapter()).notifyDataSetChanged();
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
	
	/**
	 * Lets the worker threads show toasts by running them on the UI thread.
	 */
	private  void safeToast(final int msg, final int length)
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}
	
	/**
	 * Closes the last prepared dialog and the popup before pausing, so neither is left showing.
	 */
	protected void onPause()
	{
		if(curDialog!=null && curDialog.isShowing())
			try{curDialog.dismiss();}catch (Exception e) {}
		dismissQa();
		super.onPause();
	}
	

	
	/**
	 * Remembers each dialog as it is prepared so onPause can close it.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		curDialog=dialog;
	}
	
	/**
	 * One row's data: the point, its display distance, its formatted date or "", the raw distance
	 * in metres and the checkbox state.
	 */
	public class WptWrapper
	{
		public Geocache	    poi;
		public String   	distancia;
		public String 		fecha;
		public double dist;
		public boolean selected;
	}
	
	
	/**
	 * Reads the outer wpts on every call, so replacing that field and calling notifyDataSetChanged
	 * is enough to show a new list. getItem returns the position, not the wrapper.
	 */
	private class WptListAdapter extends BaseAdapter implements SectionIndexer
	{
		public WptListAdapter(Context context) 
		{
			

		}

		public int getCount()
		{
			return wpts.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}
		/**
		 * Shared checkbox listener. It finds the wrapper through the tag getView set on the row,
		 * whose root must be the checkbox's parent, then flips the flag, the checked state and the
		 * background together.
		 */
		private View.OnClickListener occl=new View.OnClickListener(){

			public void onClick(View v) {
				WptWrapper w= (WptWrapper) ((View)v.getParent()).getTag();
				if (w!=null){	
				    	w.selected=!((CheckedTextView)v).isChecked();
					((CheckedTextView)v).setChecked(w.selected);
					if(w.selected) ((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_on);
					else  ((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_off)	;		
				      }
				}};
		
		/**
		 * Reuses convertView when given and rebinds every field, including the tag the checkbox
		 * listener depends on.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
		
			View sv; 
			if (convertView == null) 
				sv = getLayoutInflater().inflate(R.layout.cacheslist, null);
			else 
				sv = convertView;
			
			TextView nombreWpt=(TextView)sv.findViewById(R.id.NombreTrack);
			ImageView fechaImg=(ImageView)sv.findViewById(R.id.FechaImg);
			TextView fechaWpt = (TextView) sv.findViewById(R.id.FechaTrack);
			TextView distWpt = (TextView) sv.findViewById(R.id.DistTrack);
			TextView idGeo = (TextView) sv.findViewById(R.id.idGeo);
			CheckedTextView cb = (CheckedTextView) sv.findViewById(R.id.checkBox);
			WptWrapper tr = wpts.get(position);
			nombreWpt.setText(tr.poi.nombre);
			if (tr.poi.fechaLocalizacion!=null) fechaImg.setVisibility(View.VISIBLE);
			else fechaImg.setVisibility(View.INVISIBLE);
			fechaWpt.setText(tr.fecha);
			distWpt.setText(tr.distancia);
			idGeo.setText(tr.poi.idGeocache);
        	cb.setOnClickListener(occl);
			cb.setChecked(tr.selected);
			if (tr.selected) cb.setBackgroundResource(R.drawable.btn_check_on);
			else cb.setBackgroundResource(R.drawable.btn_check_off)	;

			sv.setTag(tr);
			return sv;
		}

		/**
		 * The indexer reports no sections: every lookup gives 0, and getSections returns an empty
		 * array from API 11 and null before.
		 */
		public int getPositionForSection(int section) 
		{
			return 0;
		}

		public int getSectionForPosition(int position)
		{
			return 0;
		}

		public Object[] getSections() 
		{
			return status.versionAndroid >= 11?new String[0]:null;
		}
	}
	
}
