/*
 * Lets the user search a remote trail server for trips, list them and save a chosen one as a local
 * track. Each server call goes through servidor, whose replies arrive as messages on handler;
 * messageHandler turns each reply into a typed response, and the switch on its type picks the next
 * step. The steps run in a fixed order: the activity-type list arrives and triggers login, login
 * yields user_id and opens the search dialog, a search fills trips and refreshes the list, and a
 * list click downloads that trip and stores it. A single progress dialog is reused, shown before
 * each request and dismissed when its reply is handled.
 */
package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.everytrail.EveryTrailActividades;
import com.ixdeto.tinytab.everytrail.EveryTrailMessageHandler;
import com.ixdeto.tinytab.everytrail.EveryTrailResponse;
import com.ixdeto.tinytab.everytrail.EveryTrailTripData;
import com.ixdeto.tinytab.everytrail.EveryTrailTrips;
import com.ixdeto.tinytab.everytrail.EveryTrailUser;
import com.ixdeto.tinytab.everytrail.ServidorEveryTrail;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityEverytrailTracks extends ListActivity{

	/**
	 * Map from activity name to numeric id, set from the first reply; both the activity picker and
	 * the search filter read it.
	 */
	private EveryTrailActividades actividades;
	/**
	 * Factor from metres to the display unit; restorePreferences sets it from the units setting.
	 */
	private double coefUnitsDist = 1.;
	private String unitsDist;
	private DecimalFormat df2  = new DecimalFormat("#.##");
	private String usuario;
	private String password;
	private double lat;
	private double lon;
	/**
	 * Stays -1 until the login reply gives the real id, which the "my tracks" search sends.
	 */
	private int user_id = -1;
	
	private EveryTrailTrips trips = new EveryTrailTrips();
	private ServidorEveryTrail servidor;
	private EveryTrailMessageHandler messageHandler;
	private ProgressDialog progressDialog;
	/**
	 * Position of the last clicked row; -1 means no row has been clicked yet.
	 */
	private int itemSelected = -1;
	/**
	 * Activity names ticked in the activity picker; the search turns them into ids.
	 */
	private ArrayList<String> tiposTrack = new ArrayList<String>();
	
	/**
	 * Runs on the thread that built the activity, so it can touch views and dialogs. Each reply is
	 * ignored once the activity is finishing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(!isFinishing()) {
				Track tl;
				EveryTrailTrips.EveryTrailTrip tr;
				EveryTrailResponse evt;
				String resp = msg.getData().getString("RESPONSE");

				// A reply that cannot be parsed ends the screen and cancels every pending request.
				try{evt = messageHandler.trataMensaje(resp);}catch (Exception e){
					Toast.makeText(getApplicationContext(), R.string.error_irrecuperable, Toast.LENGTH_LONG).show();
					finish();

					servidor.cancelaTodo();
					return;
				}

				// The type codes match the casts below: 0 is the activity list, 5 the logged-in
				// user, 6 a trip list and 7 one trip's data.
				if (evt != null) switch (evt.getTipo()){
				case 0:
					actividades = (EveryTrailActividades)evt;
					// Login is sent only after the activity list has arrived, so actividades is
					// set before the search dialog can open from this path.
					servidor.logIn(usuario, password);
					break;
					
				case 5:
					EveryTrailUser userData = (EveryTrailUser)evt;
					user_id = userData.user_id;
					if (!isFinishing()) showDialog(ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE);
					// Any exception from dismiss is ignored, so a dialog that is no longer
					// attached does not stop the flow.
					try{ progressDialog.dismiss(); }catch (Exception e){}
					break;
					
				case 6:
					trips = (EveryTrailTrips)evt;
					if (!isFinishing()) {
						if (trips.trips.size() == 0) { Toast.makeText(getApplicationContext(), R.string.msg_no_trk_found, Toast.LENGTH_LONG).show();	}
						((TrackListAdapter)getListAdapter()).notifyDataSetChanged();
					}
					try{ progressDialog.dismiss(); }catch (Exception e){}
					break;
					
				case 7:
					tl = ((EveryTrailTripData)evt).trk;
					// When a row was clicked, the saved track takes its name, description, start
					// date and activity from that trip's list entry, not from the downloaded data.
					if (itemSelected != -1) {
						tr = trips.trips.get(itemSelected);
						tl.nombre = tr.name;
						tl.descripcion = tr.description;
						tl.fechaInicio = tr.date;
						tl.tipo = tr.activity;
					}
					// guardaTrackLogDB returns -1 or less on failure; any other value counts as
					// saved.
					if (tl.guardaTrackLogDB() > -1) { Toast.makeText(getApplicationContext(), R.string.msg_trck_ok, Toast.LENGTH_LONG).show(); }
					else { Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show(); }
					try{ progressDialog.dismiss(); }catch (Exception e){}
				}
				else{
					// A null response counts as fatal: the dialog closes, pending requests are
					// cancelled and the screen ends.
					try{ progressDialog.dismiss(); }catch (Exception e){}
					Toast.makeText(getApplicationContext(), R.string.error_irrecuperable, Toast.LENGTH_LONG).show();	
					servidor.cancelaTodo();
					finish();
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
		
		// Missing extras give 0,0, which the "my tracks" search, the search around the user and
		// the distance column then use as the user's position.
		lat = getIntent().getDoubleExtra("lat", 0.);
		lon = getIntent().getDoubleExtra("lon", 0.);
		
		setTitle(R.string.everytrail_down);
		restorePreferences(PrefManager.getSettings(AppStatus.getInstance().perfilActual));
		
		// Missing credentials only raise a warning; the requests below still go out.
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user2, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user2, Toast.LENGTH_LONG).show();
		}
		servidor = new ServidorEveryTrail(handler);
		try{
			// If the reply parser cannot be built, no request is made and the screen closes.
			messageHandler = new EveryTrailMessageHandler();
		}
		catch (Exception e){
			finish();
			return;
		}
		
		// Indeterminate and cancelable. Since this same dialog is shown again for later requests,
		// cancelling it at any point cancels everything and closes the screen.
		progressDialog = ProgressDialog.show(this, getText(R.string.conectando),
				getText(R.string.conectandoET), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoET, Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				finish();
			}
		});
		
        // First request of the chain; its reply, type 0, leads to login.
        servidor.buscaTiposGPX();
        // When the activity is recreated from saved state, the new request is cancelled and the
        // screen closes instead of restarting the whole chain.
        if (savedInstanceState != null){
        	servidor.cancelaTodo();
			finish();
		}
        
        
        // Replies are delivered only after onCreate returns, so the adapter exists by the time a
        // trip list reaches the handler.
        setListAdapter(new TrackListAdapter(this));
	}
	
	 private void restorePreferences(SharedPreferences settings) {
		 usuario = settings.getString("everytrail_user", "");
		 password = settings.getString("everytrail_pass", "");
		 unitsDist = settings.getString("units_dist", "km");
		 // For example, 2500 m shows as 2.5 with km. The "mi" setting uses the metres-to-miles
		 // factor, and any other value uses the remaining factor.
		 if (unitsDist.equals("km")) coefUnitsDist = 0.001;
		 else if (unitsDist.equals("mi")) coefUnitsDist = 0.000621371192;
		 else coefUnitsDist = 0.000539956803;
	 }
	 
	 @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position is kept because the option dialog and the later trip-data reply both read
		// it.
		itemSelected = position;
		// Dialog 99 is created once and cached by showDialog; its click handler reads itemSelected
		// each time, so it always acts on the latest row.
		showDialog(99);
	}
	 
	 @Override
	protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		 
		  if (id == 99){ 
			  dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.select_opt)
              .setItems(R.array.everytrail_import, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                      case 0: // download the selected trip
                          progressDialog.show();
                          
                          // The reply comes back as type 7 and is saved there.
                          servidor.userTrip(usuario, password, trips.trips.get(itemSelected).trip_id);
                          break;
                      }
                  }
              }).create();
		  }
		  else if (id == ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE){ 
	           // DIALOG_EVERYTRAIL_SOURCE is removed whenever it closes, so it is rebuilt with empty fields
	           // each time it opens.
	           LayoutInflater factory2 = getLayoutInflater();

	           // Inflated again whenever the dialog is rebuilt, so each time it opens the filters
	           // start empty.
	           View textEntryView2 = factory2.inflate(R.layout.main_everytrail_search, null);
	           final EditText et_texto = (EditText) textEntryView2.findViewById(R.id.entry_text);
			   TextView tv_units = (TextView) textEntryView2.findViewById(R.id.Tv_units_dist);
			   // Labels the track-length fields with the unit chosen in the settings, which the
			   // distances typed here use.
			   tv_units.setText(getString(R.string.trk_length)+" "+unitsDist);
			   
			   final LinearLayout ll_mios = (LinearLayout) textEntryView2.findViewById(R.id.Ll_mios);
			   final RelativeLayout rl_otros = (RelativeLayout) textEntryView2.findViewById(R.id.Rl_otros);
			   final CheckBox rb_mios = (CheckBox) textEntryView2.findViewById(R.id.Rb_mios);
			   final CheckBox rb_otros = (CheckBox) textEntryView2.findViewById(R.id.Rb_otros);
			   
			   // Each checkbox shows or hides its own group of filters.
			   rb_mios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           	        @Override
           	         public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
           	            	if (isChecked) ll_mios.setVisibility(View.VISIBLE);
           	            	else ll_mios.setVisibility(View.GONE);
           	            	rb_mios.setChecked(isChecked);
           	          }
           	  });
           	 
           	  rb_otros.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           	        @Override
           	         public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
           	            	if (isChecked) rl_otros.setVisibility(View.VISIBLE);
           	            	else rl_otros.setVisibility(View.GONE);
           	            	rb_otros.setChecked(isChecked);
           	         }
           	  });
           	 
			   final EditText et_max_dist_here = (EditText) textEntryView2.findViewById(R.id.entry_text_max_dist);
			   final EditText et_min_dist = (EditText) textEntryView2.findViewById(R.id.entry_text_min_dist_trk);
			   final EditText et_max_dist = (EditText) textEntryView2.findViewById(R.id.entry_text_max_dist_trk);
			   final EditText et_min_dur = (EditText) textEntryView2.findViewById(R.id.entry_text_min_time);
			   final EditText et_max_dur = (EditText) textEntryView2.findViewById(R.id.entry_text_max_time);
			   
			   
			   final Spinner spinner1 = (Spinner)textEntryView2.findViewById(R.id.Sp_maxnum_mine);
			   
		       final Spinner spinner2 = (Spinner)textEntryView2.findViewById(R.id.Sp_maxnum_other);
			   
			   Button bt_buscaMios = (Button) textEntryView2.findViewById(R.id.Bt_busca_mios);
			   bt_buscaMios.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	spinner1.getSelectedItemPosition();
						// The spinner's entries are numeric strings, and the chosen one caps the
						// number of results.
						int maxnum= Integer.parseInt(spinner1.getSelectedItem().toString());
			        	
			        	// Removed rather than dismissed so the next showDialog(DIALOG_EVERYTRAIL_SOURCE) inflates a
			        	// fresh view.
			        	removeDialog(ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE);
			        	progressDialog.show();
			        	// Searches the logged-in user's own tracks; the reply arrives as type 6.
			        	servidor.dameMisTracks(usuario, password, user_id, lat, lon, maxnum);
			        }
			  });
			   
			   Button bt_buscaOtros = (Button) textEntryView2.findViewById(R.id.Bt_busca_otros);
			   bt_buscaOtros.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	spinner2.getSelectedItemPosition();
			        	int maxnum= Integer.parseInt(spinner2.getSelectedItem().toString());
			        	
			        	String texto = et_texto.getText().toString();
			        	// Default radius around the user's position, used as is, in the same unit
			        	// as the converted value below.
			        	double max_dist_here = 5000.;
			        	String max_dist_here_st = et_max_dist_here.getText().toString();
			        	if (max_dist_here_st != null && max_dist_here_st.length() > 0)
			        		max_dist_here = Double.parseDouble(max_dist_here_st) * 0.000621371192 / coefUnitsDist;
			        	double min_dist = 0.;
			        	max_dist_here_st = et_min_dist.getText().toString();
			        	if (max_dist_here_st != null && max_dist_here_st.length() > 0)
			        		min_dist = Double.parseDouble(max_dist_here_st) / coefUnitsDist;
			        	// Default upper length in metres when the field is empty.
			        	double max_dist = 5000000.;
			        	max_dist_here_st = et_max_dist.getText().toString();
			        	if (max_dist_here_st != null && max_dist_here_st.length() > 0)
			        		max_dist = Double.parseDouble(max_dist_here_st) / coefUnitsDist;
			        	double min_dur = 0.;
			        	max_dist_here_st = et_min_dur.getText().toString();
			        	if (max_dist_here_st != null && max_dist_here_st.length() > 0)
			        		min_dur = Double.parseDouble(max_dist_here_st);
			        	// Durations are typed in hours, with a default range of 0 to 2400 hours.
			        	double max_dur = 2400.;
			        	max_dist_here_st = et_max_dur.getText().toString();
			        	if (max_dist_here_st != null && max_dist_here_st.length() > 0)
			        		max_dur = Double.parseDouble(max_dist_here_st);
			        	
			        	ArrayList<Integer> lista = new ArrayList<Integer>();
			        	for (String st: tiposTrack){
			        		// Maps each ticked name to its id. Names that share an id are added
			        		// only once, so the array has no duplicates.
			        		int tipo = actividades.actividades.get(st);
			        		if (!lista.contains(tipo)) lista.add(tipo);
			        	}
			        	
			        	int[] activities = new int[lista.size()];
			        	for (int i = 0; i < activities.length; i++) {
							activities[i] = lista.get(i);
						}
			        	
			        	removeDialog(ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE);
			        	progressDialog.show();
			        	// Hours become seconds here, so 1.5 hours is sent as 5400.
			        	servidor.searchTrips(texto, activities,  lat, lon, max_dist_here, min_dist, max_dist, (int)(min_dur * 3600D), (int)(max_dur * 3600D), maxnum);
			        }
			  });
			   
			   Button bt_actividades = (Button) textEntryView2.findViewById(R.id.Bt_actividades);
			   bt_actividades.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	// DIALOG_SELECT_ACTIVITIES is never removed, so its checks persist and match tiposTrack
			        	// across searches.
			        	showDialog(ConstantesActividades.DIALOG_SELECT_ACTIVITIES);
			        }
			  });

			  // Cancelling also removes the dialog, so the next open starts with empty fields as
			  // well.
			  dialog = new AlertDialog.Builder(this)
					  .setView(textEntryView2)
					  .setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE);
						}
					}) .create();
		  }
		  else if (id == ConstantesActividades.DIALOG_SELECT_ACTIVITIES){ 
			   // Built from the activity list that the first reply loads.
			   int cont = actividades.actividades.size();
     
			   final String[] datos = new String[cont];
			   int ii = 0;
			   for (String i:actividades.actividades.keySet()){
			      datos[ii] = i;
			      ii++;
			   }
			   // The names are sorted, so index which in the click handler refers to this sorted
			   // array.
			   Arrays.sort(datos);
			   dialog = new AlertDialog.Builder(this)
			            .setMultiChoiceItems(datos, null, new DialogInterface.OnMultiChoiceClickListener() {
			                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			                	// Ticking adds the name and unticking removes it, so tiposTrack
			                	// always matches the ticks shown.
			                	if (isChecked) tiposTrack.add(datos[which]);
			                	else tiposTrack.remove(datos[which]);
			                }
			            }).create();
		  }
		  return dialog;
		 }
	 
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 499 is the one onOptionsItemSelected checks.
        menu.addSubMenu(0, 499, 0, getString(R.string.search)).setIcon(android.R.drawable.ic_menu_search);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case 499:
            	// Opens the search dialog again so a new query can replace the list.
            	showDialog(ConstantesActividades.DIALOG_EVERYTRAIL_SOURCE);
                return true;
        }
        // Any other item is left to default handling.
        return false;
    }
    
    /**
     * Shows one row for each entry in the current trips, reading the activity's fields directly,
     * so notifyDataSetChanged is enough after trips is replaced.
     */
    private class TrackListAdapter extends BaseAdapter {
  	     public TrackListAdapter(Context context) { }
	     
	     
	     public int getCount() {
	         return trips.trips.size();
	     }
	
	     public Object getItem(int position) {
	         // Only the position is returned; getView reads the trip itself.
	         return position;
	     }
	
	     public long getItemId(int position) {
	         return position;
	     }
	
	     /**
	      * Labels are read once when the adapter is built and then added in front of each row's
	      * values.
	      */
	     private String votos = getString(R.string.votos) + " ";
	     private String descripcion = getString(R.string.descripcion) + " ";
	     private String autor = getString(R.string.autor) + " ";
	     private String lugar = getString(R.string.lugar) + " ";
	     private String tips = getString(R.string.tips)+ " ";
	     private String duration = getString(R.string.duration) + " ";
	     private String distancia = getString(R.string.dist_here)+ " "; 
	     /**
	      * Filled by Location.distanceBetween for each row and reused across rows, so only index 0
	      * is read.
	      */
	     private float[] results = {0.0f};
	     
	     public View getView(int position, View convertView, ViewGroup parent) {
	         View sv;
	         // Recycled rows are reused, and every field below is set each time, so old values
	         // never show.
	         if (convertView == null) {
	        	 sv = getLayoutInflater().inflate(R.layout.everytrailtracklist, null);
		        } else {
		            sv = convertView;
		        }
	         
	         TextView nombreTrack = (TextView) sv.findViewById(R.id.NombreTrack);
	         TextView tipoTrack = (TextView) sv.findViewById(R.id.TipoTrack);
	         TextView fechaTrack = (TextView) sv.findViewById(R.id.FechaTrack);
	         TextView distTrack = (TextView) sv.findViewById(R.id.DistTrack);
	         TextView timeTrack = (TextView) sv.findViewById(R.id.TimeTrack);
	         TextView tipsTrack = (TextView) sv.findViewById(R.id.Tips);
	         TextView votosTrack = (TextView) sv.findViewById(R.id.Votos);
	         TextView locationTrack = (TextView) sv.findViewById(R.id.Location);
	         TextView descripcionTrack = (TextView) sv.findViewById(R.id.Descripcion);
	         TextView autorTrack = (TextView) sv.findViewById(R.id.NombreAutor);
	         TextView dist_here = (TextView) sv.findViewById(R.id.Dist_here);
	        
	         EveryTrailTrips.EveryTrailTrip tr = trips.trips.get(position);

	         nombreTrack.setText(tr.name);
	         // Turns the numeric activity id back into its name for display.
	         tipoTrack.setText(Track.tiposTrackInv().get(tr.activity));
	         // tr.date may be null, and the date field is then cleared.
	         if (tr.date != null) fechaTrack.setText(DateFormat.format("yyyy-MM-dd kk:mm", tr.date)); else fechaTrack.setText("");
	         distTrack.setText(df2.format(tr.length * coefUnitsDist) + " " + unitsDist);
	         // Seconds split into hours and minutes: 5400 shows as 1:30.
	         timeTrack.setText(duration+(tr.duration / 3600L) + ":" + ((tr.duration - (3600L*(tr.duration / 3600L))) / 60L));
	         tipsTrack.setText(tips + tr.tips);
	         locationTrack.setText(lugar + tr.location);
	         descripcionTrack.setText(descripcion + tr.description);
	         autorTrack.setText(autor + tr.autor);
	         votosTrack.setText(votos + tr.votos);
	         
	         // Distance in metres from the position passed in to the trip's start, then shown in
	         // the display unit.
	         Location.distanceBetween(lat, lon, tr.lat, tr.lon, results);
	         dist_here.setText(distancia+df2.format(results[0] * coefUnitsDist) + " " + unitsDist);
	         
	         return sv;
	     }
	 }

}
