/*
 * Shows the stored tracks as a checkable list and lets the user open, edit, delete, merge, export,
 * email, import, sort and filter them. onCreate wires the views and calls initList, which loads
 * the tracks on a worker thread and posts them back through the handler. Until that post runs,
 * inicializado is false and the buttons, menu and select-all box do nothing. trackMaster keeps
 * every loaded track, while tracksView is the sorted or filtered list that TrackListAdapter draws.
 * Both lists hold the same Track objects, so a selected flag set in one shows in the other. Slow
 * work such as database writes, file export and import runs on plain threads and reports back
 * through handler, runOnUiThread or safeToast.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.Track.TrackSeg;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ActivityTracks extends ListActivity {
	
	private ListView mListContainer;
	private View mProgressContainer;
	/**
	 * Every loaded track, in load order. Deletes, merges and imports update it, and the invert
	 * filter and reset rebuild tracksView from it.
	 */
	private ArrayList<Track> trackMaster;
	/**
	 * The list the adapter reads. Filters replace it with a new list and sorting reorders it in
	 * place, so each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Track> tracksView;
	/**
	 * Created while the activity is being built, so its posts run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * False while initList is loading. User actions that need the lists check it first.
	 */
	private boolean inicializado;
	private DecimalFormat df2  = new DecimalFormat( "#.##" );
	/**
	 * Id of the current track from the "track" extra, or -1 when the extra is absent. A track with
	 * this id is refused by single delete and skipped by bulk delete.
	 */
	private long track;
	private ProgressDialog progressDialog;
	/**
	 * Position extras, default 0. They serve as fallbacks when these values are passed on to the
	 * track-import activity.
	 */
	private double lat, lon;
	/**
	 * Filled and emptied by the multi-choice dialog as type names are checked and unchecked.
	 */
	private ArrayList<String> tiposTrack = new ArrayList<String>();
	private AppStatus status;
	/**
	 * Title view. It also works as a back button and is the anchor for the quick action popup.
	 */
	private TextView anchor;
	/**
	 * The open quick action popup, or null. dismissQa closes it and clears it.
	 */
	private QuickAction qa;
	/**
	 * Track of the last tapped row. Rename, delete, stats, single export and email act on it.
	 */
	private Track trackSelected;
	/**
	 * Last dialog passed to onPrepareDialog, so that onPause can dismiss it.
	 */
	private Dialog curDialog;
	/**
	 * Result code sent with the chosen track id under "track". The other result codes in this
	 * class are literals.
	 */
	public final static int OPEN=363;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		// Below API 11 the window is drawn without a title bar, and the layout's own title view
		// stands in for it.
		if (status.versionAndroid < 11) requestWindowFeature(Window.FEATURE_NO_TITLE);
		status.setLocale();
		track = getIntent().getLongExtra("track", -1);
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		setContentView(R.layout.music_picker);
		anchor= (TextView) findViewById(R.id.orux_n);
		anchor.setText("Tracks");
		mProgressContainer = findViewById(R.id.progressContainer);
		mListContainer = getListView();
		// setSaveEnabled(false) stops the list view from saving or restoring its own state. The
		// list is refilled by initList each time instead.
		mListContainer.setFastScrollEnabled(true);  
		mListContainer.setItemsCanFocus(false);
		mListContainer.setTextFilterEnabled(false);
		mListContainer.setSaveEnabled(false);
		LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		placeUpButtons(lnrLoUp);
		initList(savedInstanceState);
	}

	/**
	 * Inflates the button bar into lnrLoUp and gives all four buttons one shared listener. Clicks
	 * before loading ends are ignored.
	 */
	private void placeUpButtons(LinearLayout lnrLoUp) {
    	getLayoutInflater().inflate(R.layout.botones_n_tracks, lnrLoUp);
		View buttonRoute = this.findViewById(R.id.bt1_n);
		View buttonWpt = this.findViewById(R.id.bt2_n);
		View buttonOrux = this.findViewById(R.id.orux_n);
		View buttonMerge = this.findViewById(R.id.bt3_n);
    	View.OnClickListener bocl = new View.OnClickListener() {
			public void onClick(View v) {
				if (inicializado) {
					if (status.vibraBoton) SoundPlayer.vibra2();
			    	switch (v.getId()){
		        	case R.id.bt1_n: 
		        		// Exports the selected tracks. The export dialog passes which+2, which is
		        		// a multi-track type for guardaTrackLog.
		        		showDialog(ConstantesActividades.DIALOG_EXPORT);
		        		break;
		        	case R.id.bt2_n: 
		        		// Bulk delete of the selected tracks. It asks a first confirmation and
		        		// then a second one about waypoints.
		        		showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE_DB);
		        		break;
		        	case R.id.orux_n:
		        		finish();
		        		break;
		        	case R.id.bt3_n: 
		        		// Opens the merge confirmation, whose "yes" runs joinTracks.
		        		showDialog(8778);
		        		break;
		        	}
				}
			}
		};
		buttonOrux.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonMerge.setOnClickListener(bocl);
		// Select-all box. It sets selected on the tracks in tracksView only, so tracks hidden by a
		// filter keep their flag.
		CheckBox cb = (CheckBox)findViewById(R.id.checkBox1);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (inicializado){
					Iterator<Track> it = tracksView.iterator();
					while(it.hasNext()){
						it.next().selected = isChecked;
					}
					((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
				} else { 
					// Before loading ends, the box unchecks itself so it never shows a state that
					// was not applied.
					buttonView.setChecked(false);
					return;
				}			
			}
		});	
	}

	/**
	 * Loads the tracks off the UI thread. inicializado is reset first so input is blocked until
	 * the new list is in place.
	 */
	private void initList(final Bundle savedInstanceState) {
        inicializado = false;
		new Thread() {
        	public void run(){
        		final ArrayList<Track> tracks = new ArrayList<Track>();
                tracks.addAll(Track.dameTrackLogsDB());
                // The returned order is reversed. Sort option 4 reverses it again.
                Collections.reverse(tracks);
                
                // Jump back to the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                    	// If the activity is closing, the loaded list is dropped and no views are
                    	// touched.
                    	if (ActivityTracks.this.isFinishing()) return;
                    	trackMaster = tracks;
                    	inicializado = true;
                    	if (trackMaster.size() == 0)
                        	ActivityTracks.this.setTitle(R.string.no_tracks);
                    	// ArrayList.clone is shallow, so tracksView is its own list that holds the
                    	// same Track objects as trackMaster.
                    	tracksView = (ArrayList<Track>) trackMaster.clone();
        				// A new adapter is set on every load. The adapter reads tracksView
        				// directly.
        				setListAdapter(new TrackListAdapter(ActivityTracks.this));
        				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityTracks.this, android.R.anim.fade_out));
        				mProgressContainer.setVisibility(View.GONE);
        				mListContainer.startAnimation(AnimationUtils.loadAnimation(ActivityTracks.this, android.R.anim.fade_in));
        				mListContainer.setVisibility(View.VISIBLE);
                    }
                });
        	}
        }.start();
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		// getView stores each row's Track as the row tag.
		trackSelected = (Track)v.getTag();
		qa = new QuickAction(anchor);
		ActionItem actionItem;
		// Every popup item carries its index in entries_list_track_select as its tag. The case
		// numbers below depend on that array's order.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View dialog) {
				ActionItem as = (ActionItem) dialog.getTag();
				switch ((Integer)as.getTag()){
				case 0:
					// Dialog 5 edits the name, description and type of trackSelected.
					// onPrepareDialog fills it in.
					showDialog(5);
					break;
				case 1:
					// The current track cannot be deleted from here.
					if (trackSelected.id == track){
						Toast.makeText(getApplicationContext(), R.string.current_not, Toast.LENGTH_LONG).show();
					} else showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE);
					break;
				case 2: muestraStats();
					break;
				case 3:
					// The id is put into this activity's own launch intent, which is then returned
					// to the caller with OPEN.
					getIntent().putExtra("track", trackSelected.id);
					setResult(OPEN, getIntent());
					finish();
					break;
				case 4:
					// Same as case 3, but the id goes under "route" and the result code is 364.
					getIntent().putExtra("route", trackSelected.id);
					setResult(364, getIntent());
					finish();
					break;
				case 5:
					// Type 0 exports trackSelected as GPX and type 1 as KML, on a worker thread.
					guardaTrackLog(0);
					break;
				case 6:
					guardaTrackLog(1);
					break;
				case 7: {
					// Cases 7 to 10 start other activities with the track id under request code
					// 4999. onActivityResult has no branch for that code.
					Intent i = new Intent(ActivityTracks.this, ActivityGpsies.class);
		    		i.putExtra("track_id", trackSelected.id);
		    		startActivityForResult(i, 4999);
					break;
				}
				case 8: {
		    		Intent i = new Intent(ActivityTracks.this, ActivityEveryTrail.class);
		    		i.putExtra("track_id", trackSelected.id);
		    		startActivityForResult(i, 4999);
					break;
				}
				case 9:
					Intent ii = new Intent(ActivityTracks.this , ActivityMapMyTracks.class);
					ii.putExtra("track_id", trackSelected.id);
					startActivityForResult(ii, 4999);
					break;
				case 10:
					Intent iii = new Intent(ActivityTracks.this , ActivityTrainingstagebuch.class);
					iii.putExtra("track_id", trackSelected.id);
					startActivityForResult(iii, 4999);
					break;
				case 11:
					// Type 0 sends a GPX file and type 1 a KML file.
					enviarEmail(trackSelected, 0);
					break;
				case 12:
					enviarEmail(trackSelected, 1);
					break;
				case 13:
					// Opens the waypoint list for this track. Its result, under request code 1001,
					// may end this activity as well (see onActivityResult).
					Intent ii1 = new Intent(ActivityTracks.this, ActivityWaypoints.class);
					ii1.putExtra("track", trackSelected.id);
					ii1.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
					ii1.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
					startActivityForResult(ii1, 1001);
					break;
				}
				// The popup is closed after every choice, including ones that finish the activity.
				dismissQa();
			}
        };
        String[] datos = getResources().getStringArray(R.array.entries_list_track_select);
        for(int i=0; i<datos.length;i++){
        	actionItem = new ActionItem();
        	actionItem.setTitle(datos[i]);
        	actionItem.setOnClickListener(ocl);
        	actionItem.setTag(i);
        	qa.addActionItem(actionItem);
        	qa.setAnimStyle(3);
        }
        qa.show();
	}
	
	/**
	 * Any failure while dismissing is only logged. qa is always cleared, so a second call does
	 * nothing.
	 */
	protected void dismissQa(){
		if (qa != null) try {
			qa.dismiss();
		} catch (Exception e) {Log.e("oruxmaps-->", "error dismiss Qa");}
		finally { qa = null;}
	}

/**
 * Picks a comparator from the sort dialog index and reorders tracksView in place. trackMaster
 * keeps load order, so the reset filter also drops the sort.
 */
private void sortTrk(int which) {
    Comparator<Track> cmp=null;

    switch (which) 
    {
        case 0: cmp = new Comparator<Track>() {
					public int compare(Track object1, Track object2) {
						// Name, ascending, ignoring case.
						return object1.nombre.compareToIgnoreCase(object2.nombre);
					}
				};
				break;
        // Start date, newest first. For example, object1 at 1000 ms and object2 at 2000 ms give
        // t0>t1, so the result is 1 and object2 comes first.
        case 1: cmp = new Comparator<Track>() {
			public int compare(Track object1, Track object2) {
				int i=0;
				// A track with no start date sorts after every dated track.
				if (object2.fechaInicio != null && object1.fechaInicio !=null) {
					long t1 = object1.fechaInicio.getTime();
					long t0 = object2.fechaInicio.getTime();
					if (t0>t1) i=1; else if (t0!=t1) i=-1;
				} else if (object1.fechaInicio != null) i=-1; else if (object2.fechaInicio != null) i=1;
				return i;
			}
		};
		break;
        // Name of the type from tiposTrackInv. If the first track's type has no name, the pair
        // compares equal.
        case 2: cmp = new Comparator<Track>() {
			public int compare(Track object1, Track object2) {
				int i=0;
				String t1 = Track.tiposTrackInv().get(object1.tipo);
				if (t1!=null) i= t1.compareToIgnoreCase(Track.tiposTrackInv().get(object2.tipo));
				return i;
			}
		};
		break;
		// Total distance summed over the segments, ascending. For example, segments 2.0 and 3.5
		// give 5.5, which sorts after a track totalling 4.0.
		case 3: cmp = new Comparator<Track>() {
			public int compare(Track object1, Track object2) {
				int i=0;
				double dist0 = 0d, dist1 =0d;
				for (TrackSeg ts :object1.segmentos){
					dist0 += ts.distance;
				}
				for (TrackSeg ts :object2.segmentos){
					dist1 += ts.distance;
				}
				if (dist0>dist1) i=1; else if (dist0<dist1) i=-1;
				return i;
			}
		};
		break;
		case 4: cmp = null;
		break;
	}
    // Option 4 has no comparator and reverses the current order. Any other index without a
    // comparator only redraws.
    if (cmp != null) Collections.sort(tracksView, cmp); else if (which == 4) Collections.reverse(tracksView);
    ((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
}
    
	/**
	 * Keeps only the selected tracks of the current view. Filters narrow tracksView one after
	 * another and leave trackMaster alone.
	 */
	private void filtrar(){
		ArrayList<Track> wpts = new ArrayList<Track>();
		Iterator<Track> it = tracksView.iterator();
		while(it.hasNext()){
			Track wp = it.next();
			if (wp.selected) wpts.add(wp);
		}
		tracksView = wpts;
	}
	
	private void filtrarTipo(String valor){
		ArrayList<Track> wpts = new ArrayList<Track>();
		Iterator<Track> it = tracksView.iterator();
		// Turns the spinner's type name back into its number, so the spinner's sorted order does
		// not matter.
		int tipo = Track.tiposTrack().get(valor);
		while(it.hasNext()){
			Track wp = it.next();
			if (wp.tipo == tipo) wpts.add(wp);
		}
		tracksView = wpts;
	}
	
	/**
	 * Keeps the tracks whose start time, written as "yyyy-MM-dd kk:mm", lies strictly between the
	 * two bounds. Tracks without a start date are dropped.
	 */
	private void filtrarDate(String valor1, String valor2){
		ArrayList<Track> wpts = new ArrayList<Track>();
		Iterator<Track> it = tracksView.iterator();
		while(it.hasNext()){
			Track wp = it.next();
			if (wp.fechaInicio != null){
				String fecha = DateFormat.format("yyyy-MM-dd kk:mm", wp.fechaInicio).toString();
				// Plain string comparison works here because every field is zero-padded and fixed
				// width, so text order matches time order. For example, "07:30" sorts before
				// "99:99".
				if (fecha.compareTo(valor1)>0 && fecha.compareTo(valor2)<0) wpts.add(wp);
			}
		}
		tracksView = wpts;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// 9889 comes back from the track-import activity, 45678 from the file picker, and 1001
		// from the waypoint list.
		switch (requestCode) {
		case 9889:
			if (inicializado) {
				// Reloads the whole list on a worker thread. The redraw on the next line still
				// uses the old adapter until initList posts.
				initList(null);
				((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
			}
			break;
		case 45678: //Directorio ficheros 
			if (resultCode == Activity.RESULT_OK && data != null) {
				// obtain the filename
				String filename = data.getData().getPath();
				if (filename != null) {
					Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
					cargaTrackViejo(filename);
				}
			}
			break;
		case 1001: //Retorno de waypoints
			// A non-empty "wpts" array under result 636 is passed on to this activity's caller,
			// and this activity ends.
			if (resultCode == 636 && data != null){
				long[] wpts = data.getLongArrayExtra("wpts");
				if (wpts != null && wpts.length>0){
					setResult(636, data);
					finish();
				}
			} 
			// A non-empty "ruta" array under 686 or 575 is passed on with the same code. Any other
			// result leaves the list open.
			if ((resultCode == 686 || resultCode == 575) && data != null){
				long[] wpts = data.getLongArrayExtra("ruta");
				if (wpts != null && wpts.length>0){
					setResult(resultCode, data);
					finish();
				}
			} 
			break;
		}
	}
	
	
	/**
	 * On a worker thread, loads the full track, writes it as GPX or KML into
	 * status.directorioRutas, and offers the file at tl.dirFile through an ACTION_SEND chooser.
	 * Messages go through safeToast because this runs off the UI thread.
	 */
	private void enviarEmail(final Track trackSelected, final int tipo) {
		new Thread(){
			public void run(){
				Track tl = Track.cargaTrack(trackSelected.id, false);
				if (tl==null) {
					safeToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
				} else {
					boolean ok = false;
					try {
						safeToast(R.string.proceso_largo, Toast.LENGTH_LONG);
						if (tipo == 0) ok = Utilities.guardarTrackGPX(status.directorioRutas, tl); else ok = Utilities.guardarTrackKML(status.directorioRutas, tl);
					} catch (Exception e) {}
					if (ok){
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/xml");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { PrefManager.getEmail() });
				        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.omt));
				        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.omt_g));
				        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" +tl.dirFile));
				        try{
				        	// If no app can take the chooser intent, the error is shown as a
				        	// toast.
				        	startActivity(Intent.createChooser(emailIntent, getString(R.string.sending)));
				        } catch (Exception e){safeToast(R.string.msg_err_mail, Toast.LENGTH_LONG);}
					} else safeToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
				}
			}
		}.start();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id==ConstantesActividades.DIALOG_TRACK_SOURCE){
			
			AlertDialog alertSource = new AlertDialog.Builder(ActivityTracks.this).setTitle(R.string.select_opt)
			.setItems(R.array.track_source, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which){
	            	case 0:
	            		// Asks a file-picker app to choose a file, starting in the routes
	            		// directory. If no app handles the action, a toast is shown and the
	            		// built-in list of that directory opens instead.
	            		Intent i = new Intent("org.openintents.action.PICK_FILE");
	            		i.setData(Uri.fromFile(new File(status.directorioRutas)));
	            		try{
	            			startActivityForResult(i, 45678);
	            		} catch (ActivityNotFoundException e ){
	            			Toast.makeText(getApplicationContext(), R.string.install_oimanager, Toast.LENGTH_LONG).show();
	            			 cargaTrackViejo();
	            		}
	            		break;
	            	case 1:
	            		// Opens the track-import activity. Its result, under request code 9889,
	            		// reloads the list.
	            		final Intent j = new Intent(ActivityTracks.this, ActivityEverytrailTracks.class);
	            		j.putExtra("lat", getIntent().getDoubleExtra("lat", lat));
	            		j.putExtra("lon", getIntent().getDoubleExtra("lon", lon));
	            		startActivityForResult(j, 9889);
	            		break;
	            	}
	            }
	        }).create();
			dialog=alertSource;
		} else 	if (id==ConstantesActividades.DIALOG_SELECT_ACTIVITIES) {
			final String[] tipos = getResources().getStringArray(R.array.entries_tipos_track); 
			AlertDialog referenceDialog = new AlertDialog.Builder(ActivityTracks.this).setMultiChoiceItems(tipos, null, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Keeps tiposTrack in step with the checked items: a name is added when
					// checked and removed when unchecked.
					if (isChecked) tiposTrack.add(tipos[which]); else tiposTrack.remove(tipos[which]);
				}
				
			}).create();
			dialog=referenceDialog;
		} else if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE){
			AlertDialog delete = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (trackSelected != null) {
						// A track with waypoints gets a second question (DIALOG_CONFIRM_DELETE2) on whether
						// the waypoints go too. Choosing "no" there still deletes the track.
						if (trackSelected.wayPoints.size() == 0) eliminaTrack(trackSelected, true); else showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE2);
					}
				}
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();
			dialog=delete;
		} else if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE2){
			AlertDialog delete = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado_wpts)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (trackSelected != null) eliminaTrack(trackSelected, true);
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (trackSelected != null) eliminaTrack(trackSelected, false);
				}
			})
			.create();
			dialog=delete;
		} else if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE2_DB){
			AlertDialog delete = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado_wpts)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// DIALOG_CONFIRM_DELETE2_DB is reached only from DIALOG_CONFIRM_DELETE_DB. Either answer deletes the selected
					// tracks and differs only in the waypoints.
					removeAllTracks(true);
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeAllTracks(false);
				}
			})
			.create();
			dialog=delete;
		} else if (id == ConstantesActividades.DIALOG_CONFIRM_DELETE_DB){
			AlertDialog delete = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_borrado)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				// Either answer in the second dialog deletes the selected tracks. The answer only
				// decides whether their waypoints go too.
				public void onClick(DialogInterface dialog, int which) {
					showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE2_DB);
				}
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();
			dialog=delete;
		} else if (id == 8778){
			AlertDialog delete = new AlertDialog.Builder(this)
			.setMessage(R.string.confirma_unir)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					joinTracks();
				}
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();
			dialog=delete;
		} else if (id == ConstantesActividades.DIALOG_SORT) {
			AlertDialog alertSource = new AlertDialog.Builder(ActivityTracks.this).setTitle(R.string.select_criteria)
			.setItems(R.array.entries_list_trk_sort, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	sortTrk(which);
	            }
	        }).create();
			dialog=alertSource;
		} else if (id == ConstantesActividades.DIALOG_FILTER) {
			// Built fresh on each showing. Every way out calls removeDialog(DIALOG_FILTER) so the next
			// filter starts with empty controls.
			final View v = getLayoutInflater().inflate(R.layout.select_trk, null);
			final Spinner spinner2 = (Spinner) v.findViewById(R.id.SpinnerTipo);
			final CheckBox cb2  = (CheckBox)v.findViewById(R.id.CheckBoxTipo);
			final CheckBox cb3  = (CheckBox)v.findViewById(R.id.CheckBoxFecha);
			final CheckBox cb5  = (CheckBox)v.findViewById(R.id.CheckBoxInv);
			final CheckBox cb6  = (CheckBox)v.findViewById(R.id.CheckBoxChecked);
			// The invert box (cb5) and the selected-only box (cb6) exclude each other, and while
			// either is on, the type and date boxes are cleared and disabled. For example,
			// checking cb6 unchecks cb5. That fires this listener with false, but cb6 is still on,
			// so cb2 and cb3 stay disabled.
			CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){
						cb2.setChecked(false);
						cb3.setChecked(false);
						cb2.setEnabled(false);
						cb3.setEnabled(false);
					} else if (!cb5.isChecked() && !cb6.isChecked()) {
						cb2.setEnabled(true);
						cb3.setEnabled(true);
					}
					if (isChecked) { if (buttonView == cb6) cb5.setChecked(false); else cb6.setChecked(false); }
				}
			};
			cb5.setOnCheckedChangeListener(occl);
			cb6.setOnCheckedChangeListener(occl);
			final DatePicker dp1 = (DatePicker)v.findViewById(R.id.DatePickerDesde);
			final DatePicker dp2 = (DatePicker)v.findViewById(R.id.DatePickerHasta);
			final String[] tipos = getResources().getStringArray(R.array.entries_tipos_track); 
			// The spinner lists type names sorted alphabetically.
			Arrays.sort(tipos);
			final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipos);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter2);
			AlertDialog dialog1 = new AlertDialog.Builder(this).setView(v).setTitle(R.string.select_criteria)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removed first, so the next showing inflates fresh controls.
					removeDialog(ConstantesActividades.DIALOG_FILTER);
					if(cb5.isChecked()){
						// Invert: starts from a copy of every track and removes all that are now
						// shown. What remains is what earlier filters hid.
						ArrayList<Track> temp = (ArrayList<Track>) trackMaster.clone();
						Iterator<Track> it = tracksView.iterator();
						while(it.hasNext()){
							Object wpw = it.next();
							temp.remove(wpw);
						}
						tracksView = temp;
					}
					// Filters run in this order on tracksView. Type and date cannot be combined
					// with invert or selected-only, because the listener above clears them.
					if(cb6.isChecked()){
						filtrar();
					}
					if(cb2.isChecked()){
						filtrarTipo(spinner2.getSelectedItem().toString());
					}
					if(cb3.isChecked()){
						DecimalFormat formatter = new DecimalFormat("00");
						DecimalFormat formatter2 = new DecimalFormat("0000");
						// DatePicker months are zero-based, hence +1. Every field is padded to the
						// same width that filtrarDate uses.
						String desde = formatter2.format(dp1.getYear())+"-"+formatter.format(dp1.getMonth()+1)+"-"+formatter.format(dp1.getDayOfMonth())+" 00:00";
						// "99:99" sorts after any real time, so the whole end day is included.
						String hasta = formatter2.format(dp2.getYear())+"-"+formatter.format(dp2.getMonth()+1)+"-"+formatter.format(dp2.getDayOfMonth())+" 99:99";
						filtrarDate(desde,hasta);
					}
					((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	removeDialog(ConstantesActividades.DIALOG_FILTER);
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					removeDialog(ConstantesActividades.DIALOG_FILTER);
				}
			})
			.create();
			// Returned directly, unlike the other branches. Every way out of this dialog removes
			// it.
			return dialog1;
		} else if (id == ConstantesActividades.DIALOG_EXPORT) {
			AlertDialog delete = new AlertDialog.Builder(this).setTitle(R.string.exportar_file)
			.setItems(R.array.entries_list_export, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	            	// Index 0 becomes type 2 (GPX, selected tracks) and index 1 becomes type 3
	            	// (KML, selected tracks).
	            	guardaTrackLog(which+2);
	            }
	        })
			.create();
			dialog=delete;
		} else if (id == 5){
			final View textEntryView = getLayoutInflater().inflate(R.layout.entry_text2, null);
			dialog = new AlertDialog.Builder(this)
			.setView(textEntryView)
			.setTitle(getString(R.string.track_actual))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick( DialogInterface dialog, int whichButton ){
					// Works on trackSelected as it was when the dialog was prepared.
					if (tracksView == null || trackSelected == null) return;
					final Track ttl = trackSelected;
					String nombre = ((EditText)textEntryView.findViewById(R.id.entry_text_et)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_et)).setText("");
					String descr = ((EditText)textEntryView.findViewById(R.id.entry_text_descr)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_descr)).setText("");
					ttl.nombre = nombre;
					ttl.descripcion = descr;
					String tipo = ((Spinner)textEntryView.findViewById(R.id.Sp_TipoTrack)).getSelectedItem().toString();
					try{
						// If the type name lookup throws, the type falls back to 0.
						ttl.tipo = Track.tiposTrack().get(tipo);
					} catch (Exception e) {
						ttl.tipo = 0;
					} 
					// Only the database record is updated. The redraw then shows the new values,
					// because this is the same Track object that is in the lists.
					ttl.updateTrackLogSoloDB();
					((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
				}
			})
			.create();
		}
		return dialog;
	}
	
	/**
	 * Merges every selected track into the first selected one in view order. For example, with A,
	 * B and C selected, A gets the segments of B and C in memory, B and C leave trackMaster, and
	 * the ids [A, B, C] go to mergeAllTrackLogDB. With fewer than two selected, nothing is merged,
	 * but the list is still reset.
	 */
	protected void joinTracks() {
		displayProgressDialog(getString(R.string.proceso_largo));
		new Thread(){
			public void run(){
				ArrayList<Long> tracks = new ArrayList<Long>();
				Track ini=null;
				Iterator<Track> it = tracksView.iterator();
				while(it.hasNext()){
					Track tr = it.next();
					if (tr.selected) {
						tracks.add(tr.id);
						if (ini == null) ini = tr; else {
							for (TrackSeg seg : tr.segmentos)ini.segmentos.add(seg);
							trackMaster.remove(tr); //La borro de la lista
						}
					}
				}
				if (tracks.size()>1) {
					Track.mergeAllTrackLogDB(tracks);
					ini.restetAnalisis(false);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// tracksView is rebuilt from trackMaster, so any filter or sort in place
						// before the merge is lost.
						tracksView = (ArrayList<Track>) trackMaster.clone(); //Muestro la borrada
				    	((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
				    	try{
				    		progressDialog.dismiss();
				    	}catch (Exception ee) {}
					}
				});			
			}
		}.start();
	}

	/**
	 * The dialog is kept in the progressDialog field so joinTracks can dismiss it later. It cannot
	 * be cancelled by the user.
	 */
	private void displayProgressDialog(String msg)
    {
        ProgressDialog progressDialog = new ProgressDialog(this)
        {
            // Ignore the search key while the dialog is shown.
            @Override
            public boolean onSearchRequested()
            {
                return false;
            }
        };
        
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Save the dialog so we can dismiss() it later.
        this.progressDialog = progressDialog;
        progressDialog.show();
    }
	
	/**
	 * Deletes the track from the database first, then drops it from both lists.
	 */
	private void eliminaTrack(Track trackLog, boolean wptsToo) {
		trackLog.removeTrackLogDB(null, wptsToo);
		trackMaster.remove(trackLog);
		tracksView.remove(trackLog);
		((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
		if (trackMaster.size() == 0)
        	this.setTitle(R.string.no_tracks);
	}
	
	/**
	 * Collects the selected tracks of the view on the UI thread, skipping the current track with a
	 * toast. It deletes them on a worker thread, then removes them from both lists on the UI
	 * thread and closes the progress dialog.
	 */
	private void removeAllTracks(final boolean wptTambien) {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getText(R.string.proceso_largo), true, false);
		final ArrayList<Long> ar = new ArrayList<Long>();
		final ArrayList<Track> toRem= new ArrayList<Track>();
		Iterator<Track> it = tracksView.iterator();
		while(it.hasNext()){
			Track wp = it.next();
			if (wp.selected) {
				if (wp.id != track) {
					ar.add(wp.id);
					toRem.add(wp);
				} else safeToast(R.string.current_not,Toast.LENGTH_LONG);
			}
		}
		new Thread() {
        	public void run(){
        		Track.removeAllTrackLogDB(ar, wptTambien);
                // Jump back to the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                    	// If the activity is closing, the lists and title are not touched. The
                    	// database delete has already run.
                    	if (ActivityTracks.this.isFinishing()) return;
                    	tracksView.removeAll(toRem);
                    	trackMaster.removeAll(toRem);
                    	if (trackMaster.size() == 0)
                        	ActivityTracks.this.setTitle(R.string.no_tracks);
                    	((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
                    	try{
                    		progressDialog.dismiss();
                    	}catch (Exception ee) {}
                    }
                });
        	}
        }.start();
	}

	@Override
	protected void onPause() {
		// Closes the last prepared dialog and the popup before the activity pauses.
		if (curDialog != null && curDialog.isShowing()) try {
			curDialog.dismiss();
		} catch (Exception e) {}
		dismissQa();
		super.onPause();
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every dialog that is shown passes through here, so curDialog always holds the most
		// recent one.
		curDialog = dialog;
		if (tracksView == null) return;		
		// Dialog 5 is built once, so its fields are refilled from the tapped track each time it is
		// shown.
		if (id == 5 && trackSelected != null){
			Track ttl = trackSelected;
			((EditText)dialog.findViewById(R.id.entry_text_et)).setText(ttl.nombre);
			((EditText)dialog.findViewById(R.id.entry_text_descr)).setText(ttl.descripcion);
			((Spinner)dialog.findViewById(R.id.Sp_TipoTrack)).setSelection(Track.posicionTipo(ttl.tipo));
		} 
	}
	
	/**
	 * Draws tracksView directly. getItem returns only the position; the Track is found through the
	 * row tag. The section methods report a single section at 0. getSections gives an empty array
	 * from API 11 and null before that.
	 */
	private class TrackListAdapter extends BaseAdapter implements SectionIndexer {

        public TrackListAdapter(Context context) {
        }
        
        public int getCount() {
            return tracksView.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View sv;
        	// A recycled row is reused when one is offered. Every field is set again below, so no
        	// stale values remain.
        	if (convertView==null) sv=getLayoutInflater().inflate(R.layout.tracklist, null); else sv=convertView;	
            
            TextView nombreTrack = (TextView) sv.findViewById(R.id.NombreTrack);
            TextView tipoTrack = (TextView) sv.findViewById(R.id.TipoTrack);
            TextView fechaTrack = (TextView) sv.findViewById(R.id.FechaTrack);
            TextView distTrack = (TextView) sv.findViewById(R.id.DistTrack);
            TextView timeTrack = (TextView) sv.findViewById(R.id.TimeTrack);
            CheckedTextView cb= (CheckedTextView)sv.findViewById(R.id.checkBox);
            cb.setOnClickListener(occl);
            
            Track tr = tracksView.get(position);
            
            nombreTrack.setText(tr.nombre);
            tipoTrack.setText(Track.tiposTrackInv().get(tr.tipo));
            if (tr.fechaInicio != null){
            	fechaTrack.setText(DateFormat.format("yyyy-MM-dd kk:mm", tr.fechaInicio)); 
            } else fechaTrack.setText("");
            // Distance and time are totals over all segments. The distance is scaled by
            // coefUnitsDist and shown with at most two decimals: for example, 1234.567 becomes
            // "1234.57".
            double dist = 0d;
            long time = 0l;
            for (TrackSeg ts : tr.segmentos){
            	dist+=ts.distance;
            	time+=ts.timeElapse;
            }
            String distanceLabel = df2.format(status.coefUnitsDist * dist);
			distTrack.setText(distanceLabel +" "+status.unitsDist);
			
            // Time is in milliseconds. For example, 5,430,000 gives hours 5430000/3600000 = 1, and
            // the remainder 1,830,000 divided by 60,000 gives 30 minutes, so "1:30".
            timeTrack.setText(getString(R.string.duration)+" "+(time/(3600*1000))+":"+ (StringUtilities.formatter00.format((time-(3600*1000)*(time/(3600*1000)))/(60*1000))));
            // The tag is read by onListItemClick and by the checkbox listener below.
            sv.setTag(tr);
            cb.setChecked(tr.selected);
            if (tr.selected){
            	cb.setBackgroundResource(R.drawable.btn_check_on);
			} else {
				cb.setBackgroundResource(R.drawable.btn_check_off);
			}
            return sv;
        }

		public int getPositionForSection(int arg0) {
			return 0;
		}

		public int getSectionForPosition(int arg0) {
			return 0;
		}

		public Object[] getSections() {
			if (status.versionAndroid>=11) return new String[]{};
			return null;
		}
		
		 /**
		  * Finds the Track through the tag of the checkbox's parent, so the checkbox must sit
		  * directly inside the tagged row. It flips selected and updates only this checkbox,
		  * without a full redraw.
		  */
		 private View.OnClickListener occl = new View.OnClickListener(){
				public void onClick(View v) {
					Track t = (Track)((View)v.getParent()).getTag();
					if (t != null){
						t.selected = !((CheckedTextView)v).isChecked();
						((CheckedTextView)v).setChecked(t.selected);
						if (t.selected) ((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_on); 
						else ((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_off);
					}			
				}
			};
    }
	
	private void muestraStats(){
		if (trackSelected != null){
			 Intent enableIntent = new Intent(ActivityTracks.this, ActivityStats.class);
			 enableIntent.putExtra("track", trackSelected.id);
   		     startActivity(enableIntent);
		}
 	}
	
	private void cargaTrackViejo() {
		// Lists the route files found in status.directorioRutas. The chosen name is appended
		// directly to that directory string.
		final String[]  datos = RutaTracker.dameRutasDirectorio(status.directorioRutas);
    	AlertDialog temp = new AlertDialog.Builder(this).setTitle(R.string.viejo_track)
			.setItems(datos, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
		            	cargaTrackViejo(status.directorioRutas+datos[which]);
		            }
		    }).create();
    	temp.show();
	}
	
	/**
	 * Reads the file and stores it in the database on a worker thread. A result greater than -1
	 * from guardaTrackLogDB counts as success, and the track is then added to both lists if
	 * loading has finished.
	 */
	private void cargaTrackViejo(final String rut) {
		new Thread(){
			public void run(){
				final Track r = RutaTracker.leeRuta(rut, null, false);
				if (r != null && r.guardaTrackLogDB() > -1){
					handler.post(new Runnable(){
						public void run(){
							if (ActivityTracks.this.isFinishing()) return;
							Toast.makeText(getApplicationContext(), R.string.msg_trck_ok, Toast.LENGTH_SHORT).show();
							if (inicializado && tracksView != null){
								tracksView.add(r);
								trackMaster.add(r);
								// Replaces the no_tracks title that an empty list may have set.
								ActivityTracks.this.setTitle(R.string.tracks);
								((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
							}
						}
					});
				} else {
					handler.post(new Runnable(){
						public void run(){
							if (ActivityTracks.this.isFinishing()) return;
							Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_SHORT).show();
							if (inicializado && tracksView != null)
								((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Type 0 exports trackSelected as GPX and type 1 as KML. Types 2 and 3 export every selected
	 * track in tracksView as GPX or KML. The id list is collected on the UI thread before the
	 * worker starts.
	 */
	private void guardaTrackLog( final int tipo){
		if (!inicializado) return;
		Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
		final long id0;
		final ArrayList<Long> tracks;
		if (tipo>=2){
			tracks = new ArrayList<Long>();
			Iterator<Track> it = tracksView.iterator();
			while(it.hasNext()){
				Track tr = it.next();
				if (tr.selected) tracks.add(tr.id);
			}
			id0 = 0l;
		} else {
			tracks = null;
			if (trackSelected == null) return;
			id0 = trackSelected.id;
		}
		final long id = id0;
		new Thread(){
    		public void run(){
    			boolean ok = false;
    			Track trackActual;
    			if (tipo == 0) { //GPX
    				trackActual = Track.cargaTrack(id, false);
    				if (trackActual != null) 
    					ok = Utilities.guardarTrackGPX(status.directorioRutas, trackActual); 
    			} else if (tipo == 1){ //KML
    				trackActual = Track.cargaTrack(id, false);
    				if (trackActual != null) 
    					ok = Utilities.guardarTrackKML(status.directorioRutas, trackActual); 
    			} else if (tipo == 2){ //GPX_M
    				final Iterator<Long> it = tracks.iterator();
    				// For multi-track export, ok starts true and turns false on the first failed
    				// save. A track that fails to load is skipped without changing ok, and an
    				// empty selection reports success.
    				ok = true;
    				while(it.hasNext()){
    					final long tr = it.next();
    					trackActual = Track.cargaTrack(tr, false);
    					if (trackActual != null && !Utilities.guardarTrackGPX(status.directorioRutas, trackActual)) ok = false; 
    				}
    			}  else if (tipo == 3){ //KML_M
    				final Iterator<Long> it = tracks.iterator();
	    			ok = true;
	    			while(it.hasNext()){
	    				final long tr = it.next();
	    				trackActual = Track.cargaTrack(tr, false);
	    				if (trackActual != null && !Utilities.guardarTrackKML(status.directorioRutas, trackActual)) ok = false; 
	    			}
    			}
    			if (ok) safeToast(R.string.file_create,Toast.LENGTH_LONG); else safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
    		}
    	}.start();
		
	}

	/**
	 * Any error while setting the icon is swallowed, so the menu item still appears without it.
	 */
	private void setIcon(SubMenu menu, int icon){
		try {
			menu.setIcon(icon); 
		} catch (Throwable t) {
		}	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds four entries: import (id 499), sort, filter and reset filter.
		SubMenu sb = menu.addSubMenu(0, 499, 0,getString(R.string.import_track) );
		setIcon(sb, android.R.drawable.ic_menu_share);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_SORT, 0,getString(R.string.sort_waypoints) ) ;
		setIcon(sb, android.R.drawable.ic_menu_sort_alphabetically);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_FILTER, 0,getString(R.string.filter_waypoints)) ;
		setIcon(sb, android.R.drawable.ic_menu_crop);
		sb = menu.addSubMenu(0, ConstantesActividades.MENU_RESET_FILTER, 0,getString(R.string.filter_reset) ) ;
		setIcon(sb, android.R.drawable.ic_menu_revert);
		return true;
	}
	
	
	/* Handles item selections */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Before loading ends, menu choices are consumed but do nothing.
    	if (!inicializado) return true;
        switch (item.getItemId()) {
        	case 499:
        		showDialog(ConstantesActividades.DIALOG_TRACK_SOURCE);
        		return true;
        	case ConstantesActividades.MENU_EXPORT:
        		showDialog(ConstantesActividades.DIALOG_EXPORT);
        		return true;
        	case ConstantesActividades.MENU_DELETE://Solo Borrar registros Sqlite
            	showDialog(ConstantesActividades.DIALOG_CONFIRM_DELETE_DB);
            	return true;
        	case ConstantesActividades.MENU_SORT: //Ordenar
        		showDialog(ConstantesActividades.DIALOG_SORT);
        		return true;
    		case ConstantesActividades.MENU_FILTER: //Filtrar
        		showDialog(ConstantesActividades.DIALOG_FILTER);
        		return true;
    		case ConstantesActividades.MENU_RESET_FILTER: //Reset Filtrar
        		// Restores every track in load order, which drops both filter and sort.
        		tracksView = (ArrayList<Track>) trackMaster.clone();
        		((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
        		return true;
        }
        return false;
    }
	
	/**
	 * Posts the toast to the UI thread, so worker threads may call this.
	 */
	private void safeToast(final int msg, final int length){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}	
}
