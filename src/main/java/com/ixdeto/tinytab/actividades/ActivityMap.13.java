package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.misviews.ViewGoto;
import com.ixdeto.tinytab.misviews.ViewRoute;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;

/*
 * Map screen. onCreateDialog builds the dialogs the map screen can show.
 */
public class ActivityMap extends Activity implements
	GestureDetector.OnGestureListener,Observable,MySensorManager.MySensorListener{

	private Location coordActualesGPS;
	
	private int indiceCapaMapaActual;
	
	private MosaicView mosaicViewMapa;
		
	// controladores de ruta, trazas, etc...
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private MapaRaiz mapaActual;
	private int modoGps;
	
	// punto al que navegar con el navegador externo
	private PuntoInteresMapa poinav;
	
	private boolean routing = false;
	private boolean logging = false;
	private boolean geocaching = false;
	private boolean liveTracking = false;
	
	private boolean alarmaRuta = false;
	private boolean alarmaWpt = false;
	private boolean wptNavigation = false;
	
	private AppStatus aplicacion;

	private boolean routeMode = false;
	
	/**
	 * The Activity caches each dialog by id. Dialogs whose content depends on the current state
	 * call removeDialog so they are rebuilt. The others keep the labels they were created with.
	 * Any unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		
		if(id==8999){// no gps
			dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.error_gps_no_enabled)
        	.setTitle(R.string.error)
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setPositiveButton(getString(R.string.ok),
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int cual) {
        			// ir a conf gps
        			Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			// The settings screen may be missing, so a failure to open it is ignored.
        			try{
            			startActivity(i);
        			}catch(Exception e){
        				
        			}
        		}
        	})
        	.create();
			
		}else if(id==6666){ //consulta que navegador usar
			dialog = new AlertDialog.Builder(this)
			.setItems(R.array.entries_list_navigator, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The target is cleared after the attempt, whether or not a navigator opened.
					// A second pick with no target does nothing.
					if(poinav!=null){
						String uri = "google.navigation:ll=" + poinav.lat + "," + poinav.lon;
						// Item 0 of the navigator list selects walking mode.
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
        			// Mode 1 continues the current segment and mode 2 starts a new segment. A
        			// false return is reported as GPS disabled.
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
        			// Mode 0 starts a new track. Its result is not checked.
        			activaLogging(0); //crea nuevo track
        		}
        	})
        	.create();
			
		}
		
		else if(id==7777){ //abrir capas
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(PrefManager.getLayars(), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The item index is looked up in the array returned by getLayars when the item
					// is clicked.
					openLayar(PrefManager.getLayars()[item]);
				}
			})
			.create();
		}
		
		else if(id==5559){ //estadísticas Track / route
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(R.array.entries_list_which_stats, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent i = new Intent(aplicacion,ActivityStats.class);
					// Item 0 shows the main track's statistics. Any other item shows the route's.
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
			// rutaActual must be non-null here. Whether a first waypoint exists is read only when
			// the dialog is built.
			boolean hayWPT = rutaActual.getTrack().primerWpt()!=null;
			final ViewRoute textEntryView = new ViewRoute(this,hayWPT,true);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.route_opt)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				// The dialog is removed first, so the next show builds a new ViewRoute with a
				// fresh waypoint check.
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
		
		else if(id==1111){ //mapMyTracks live tracking layout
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
					// Spinner position 0 means private and any later position means public. The
					// second spinner's label text is sent as the activity.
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
        			// Route mode is switched off and the route creator overlay, if present, is
        			// detached and hidden before the track is reset.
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
		        		// The {0,0} default is never used, because a parse failure returns before
		        		// navigating. getLatLon gives latitude then longitude.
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
		
		else if(id==55){// aviso cambio GPS
			dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.aviso)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setMessage(R.string.gps_warning)
        	.setPositiveButton(getString(R.string.ok), 
        			null).create();
        	
		}
		
		else if(id==1122){// menu gps
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.gps_mode)
			.setItems(R.array.entries_gps_menu, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		// Picking the mode that is already active does nothing.
		        		if(modoGps!=which){
		        			modoGps = which;
		        			resetStatusBar();
		        			trackActual.setStatusGps(which);
		        		}
		        	}
			}).create();
		}
		
		else if(id==4445){// selección de datum geográfica
			final Datum[] datums = DatumFactory.dameDatums();
			final String[] datumsS = new String[datums.length];
			for(int i=0;i<datums.length;i++){
				// Labels read "datum:region" and keep the order of datums, so which indexes both
				// arrays.
				datumsS[i] = "" + datums[i].datum + ":" + datums[i].region;
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_datum)
			.setItems(datumsS, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		// The datum is always stored. Map recalculation and saving happen only
		        		// when a map is loaded.
		        		aplicacion.datum = datums[which];
		        		if(mapaActual!=null){
		        			// The shared datum is assigned before initTranslator and resetUtm run.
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
		
		else if(id==44){// carga automatica de mapas al hacer zoom
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(R.array.entries_list_autoloadmap_entr, 
					new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		switch (item) {
						// The two auto-load flags are set together so that at most one is true.
						// Item 0 means always, 1 means on and 2 means off.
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
					        // The map is centred on the current layer's calibration size, using
					        // integer division. For example, 4000×3000 gives irXY(2000,1500).
					        irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion / 2,
					        	mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion / 2);
					    	actualizaDashboard(2);	
							break;
						case 4:
							// Without a GPS fix this option does nothing.
							if(coordActualesGPS!=null) 
								irLatLon(coordActualesGPS.getLatitude(),coordActualesGPS.getLongitude());
							break;
						default:
							break;
						}
		        		// Scrolling is disabled after every option, including the ones that do not
		        		// move the map.
		        		desactivaScrolling(false);
					}
			}).create();
		}
		
		else if(id==699){//menu routing
			String[] entradas;
			// The labels are built from the current flags when the dialog is created, so every
			// exit path calls removeDialog(699) to rebuild them on the next show. The string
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
		        	// The routing and waypoint menus list their options in a different order from
		        	// the normal menu, so the clicked index is mapped to a gestionaRouting command
		        	// here. While routing, 3 becomes 4 and 4 becomes 5. While following a
		        	// waypoint, 1 to 4 become 3, 5, 6 and 7. In normal mode the index is passed
		        	// through unchanged.
		        	public void onClick(DialogInterface dialog, int which) {
		        		int opcion = which;
		        		removeDialog(699);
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

		
		else if(id==599){//menu gecocaching
			String[] entradas;
			// The labels depend on geocaching and alarmaWpt, so the dialog is removed on click and
			// on cancel to rebuild it. The index is passed to gestionaGeocaching without
			// remapping.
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
						        		removeDialog(599);
										gestionaGeocaching(which);
									}
								}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener(){
									public void onCancel(DialogInterface dialog) {
										removeDialog(599);
									}
								}
								).create();
		}
		
		return dialog;
}
}
