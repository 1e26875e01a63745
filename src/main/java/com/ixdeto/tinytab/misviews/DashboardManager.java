/*
 * Builds the map screen's dashboard: small panels that each show one live value, chosen per
 * component type from parallel tables indexed 0 to 37. The tables hold size, icon, show-level
 * bits, reaction mask, data source and property code. creaDashboard keeps the types that the
 * profile's preference flags enable, that have a data source and that match the current app-state
 * bits. It wraps each of them in a DashComponentWrapper and packs the panels into horizontal rows
 * that fit the screen width. creaDashboardUp fills up to three fixed slots of an upper bar from
 * status.dash_up, and each wrapper refreshes its text by asking its Observable for the value of
 * its property code.
 */
package com.ixdeto.tinytab.misviews;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.ActivityMap;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.util.ArrayList;

public class DashboardManager {
	/**
	 * Wrappers for the lower dashboard, rebuilt by creaDashboard and kept in ascending type order.
	 */
	protected ArrayList<DashComponentWrapper> dash_comp = new ArrayList<DashComponentWrapper>();
	/**
	 * Wrappers for the upper bar, rebuilt by creaDashboardUp, one per filled slot.
	 */
	protected ArrayList<DashComponentWrapper> dashUp_comp = new ArrayList<DashComponentWrapper>(3);
	/**
	 * Panel width in dp per type, either one or two dashSize units; two-unit types get the wider
	 * layout in dameTextView. It holds 36 entries, covering types 0 to 35, which are the ones
	 * cuadroMandos can switch on.
	 */
	private int[] sizeBackground = { 2*dashSize, 1*dashSize, 2*dashSize, 2*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,	
			2*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 2*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
			1*dashSize, 1*dashSize, 1*dashSize, 1*dashSize ,
	};
	/**
	 * Icon resource per type; dameTextView sets no icon for an entry of -1.
	 */
	protected int[] icons = {R.drawable.latlon,
			R.drawable.zoom_level ,
			R.drawable.datum,
			R.drawable.map_name,
			
			R.drawable.bearing_,//4
			R.drawable.altitude_, 
			R.drawable.speed_,
			R.drawable.gps_accuracy,
			
			R.drawable.time_recording_track,//8
			R.drawable.current_track_distance,
			R.drawable.slope_,
			R.drawable.avg_speed,
						
			R.drawable.max_speed, // 12
			R.drawable.altitude_up, 
			R.drawable.altitude_down,
			R.drawable.tmg,
			
			R.drawable.route_name,
			R.drawable.ete_, // 17
			R.drawable.eta_,
			R.drawable.delay_,
			R.drawable.completed_,
			
			R.drawable.target_wpt,
			R.drawable.distance_to_target, // 22
			R.drawable.bearing_to_target,
			R.drawable.vmg,
			
			R.drawable.heart_rate,
			R.drawable.min_heart,
			R.drawable.max_heart,
			R.drawable.avg_heart,
			
			R.drawable.monitor_battery,
			R.drawable.sunrise_, 
			R.drawable.sunset_,
			R.drawable.compass_bearing, // 32
			
			R.drawable.distance_to_target_tot,
			R.drawable.eta_tot,
			R.drawable.ete_tot,
			R.drawable.slope_,
			
			R.drawable.slope_,

		} ;
	
	// nivel de muestra: bits de estado (init 1, tracking 2, logging 4, ruta 8,
	// compás 16, navegación a waypoint 32, pulso 64)
	protected int[] nivelMuestra = {1,1,1,1 ,6,6,6,6 ,4,4,4,4 ,  4,4,4,4 , 40,40,40,8 ,8,32,40,32,   32,64,64,64,64,64 ,6,6,16,32,32,32,16,16};
	// máscara de eventos a los que reacciona cada componente
	protected int[] reacciona ={3,4,16,8,    1,1,1,1,     1,1,1,1,  1,1,1,1, 8,1,1,1, 1,1,1,1, 1,32,32,32,32,32, 1,1, 64,1,1,1, 64,64};
	/**
	 * Data source per type, filled in the constructor; a null entry, for example a logger passed
	 * as null, makes creaDashboard skip that type.
	 */
	protected Observable [] observables;
	protected AppStatus status;
	protected ActivityMap activity;
	/**
	 * Screen density in pixels per dp, used by dameTextView to size panels.
	 */
	private float dips;
	

 
	/**
	 * Types 0 to 3, 32, 36 and 37 read from the activity; 4 to 15, 30 and 31 from the track
	 * logger; 16 to 24 and 33 to 35 from the route tracker; 25 to 29 from the heart logger. The
	 * order of obs must stay aligned with every other per-type table.
	 */
	public DashboardManager(ActivityMap activity, TrackLogger trackLogger, RutaTracker ruta, HeartLogger heartLogger) {
		status = AppStatus.getInstance();
		this.activity = activity;
		Observable []obs= {activity,activity,activity,activity,trackLogger,trackLogger,trackLogger,trackLogger,
				trackLogger,trackLogger,trackLogger,trackLogger, trackLogger,trackLogger,trackLogger,trackLogger,
				ruta, ruta, ruta, ruta, ruta, ruta, ruta, ruta, 
				ruta, heartLogger, heartLogger, heartLogger, heartLogger, heartLogger, 
				trackLogger,trackLogger,activity, ruta,ruta, ruta, activity, activity};
		observables = obs;
		dips = AppStatus.getInstance().getResources().getDisplayMetrics().density;
	}
	
	public ArrayList<DashComponentWrapper> getDash_comp() {
		return dash_comp;
	}

	public ArrayList<DashComponentWrapper> getDashUp_comp() {
		return dashUp_comp;
	}

	/**
	 * As a static constant it can be used by the instance initialiser of sizeBackground above,
	 * even though it is declared later.
	 */
	protected static final int dashSize = 106;

	/**
	 * Property code handed to the type's Observable; the same number means different values on
	 * different sources, so a code only has meaning together with the observables entry at the
	 * same index.
	 */
	protected int[] propiedad = { 0, 1, 2, 3, 
			0, 1, 2, 3,
			4, 5, 9, 6,
			13, 7, 8, 12,
			
			1, 2, 6, 8,
			7, 5, 0, 3,	
			
			4, 0, 1, 2,
			3, 4, 10, 11,
			4, 9, 10, 11,
			
			1001, 1002 };
	
	/**
	 * Reads from the current profile's settings which types the user has enabled, with index i
	 * matching type i. Only indices 0 to 35 are read, so 36 and 37 stay false and never appear in
	 * the lower dashboard. Six flags default to true when unset.
	 */
	protected boolean [] cuadroMandos(){
	SharedPreferences settings = PrefManager.getSettings(status.perfilActual);

		boolean [] cuadro = new boolean[38];

		cuadro[0] = settings.getBoolean("dashboard_coord", false);
		cuadro[1] = settings.getBoolean("dashboard_zoom", true);
		cuadro[2] = settings.getBoolean("dashboard_datum", false);
		cuadro[3] = settings.getBoolean("dashboard_name", false);
		cuadro[4] = settings.getBoolean("dashboard_header", true);
		
		cuadro[5] = settings.getBoolean("dashboard_altitude", true);
		cuadro[6] = settings.getBoolean("dashboard_speed", true);
		cuadro[7] = settings.getBoolean("dashboard_precision", false);
		cuadro[8] = settings.getBoolean("dashboard_time", true);
		
		cuadro[9] = settings.getBoolean("dashboard_distance", true);
		cuadro[10] = settings.getBoolean("dashboard_icl", false);
		cuadro[11] = settings.getBoolean("dashboard_avgspped", false);
		cuadro[12] = settings.getBoolean("dashboard_vmax", false);
		
		cuadro[13] = settings.getBoolean("dashboard_upalt", false);
		cuadro[14] = settings.getBoolean("dashboard_downalt", false);
		cuadro[15] = settings.getBoolean("dashboard_tmg", false);
		cuadro[16] = settings.getBoolean("dashboard_route", false);
		
		cuadro[17] = settings.getBoolean("dashboard_eta", false);
		cuadro[18] = settings.getBoolean("dashboard_ete", false);
		cuadro[19] = settings.getBoolean("dashboard_delay", false);
		cuadro[20] = settings.getBoolean("dashboard_percent", false);

		cuadro[21] = settings.getBoolean("dashboard_wptname", false);
		cuadro[22] = settings.getBoolean("dashboard_distgeocache", false);
		cuadro[23] = settings.getBoolean("dashboard_rumbopoi", false);
		cuadro[24] = settings.getBoolean("dashboard_vmg", false);
		
		cuadro[25] = settings.getBoolean("dashboard_bpm", false);
		cuadro[26] = settings.getBoolean("dashboard_bpmmin", false);
		cuadro[27] = settings.getBoolean("dashboard_bpmmax", false);
		cuadro[28] = settings.getBoolean("dashboard_bpmmed", false);
		
		cuadro[29] = settings.getBoolean("dashboard_bpmbat", false);
		cuadro[30] = settings.getBoolean("dashboard_sunrise", false);
		cuadro[31] = settings.getBoolean("dashboard_sunset", false);
		cuadro[32] = settings.getBoolean("dashboard_compass", false);
		
		cuadro[33] = settings.getBoolean("dashboard_distwptend", false);
		cuadro[34] = settings.getBoolean("dashboard_etawptend", false);
		cuadro[35] = settings.getBoolean("dashboard_etewptend", false);
		
		
		return cuadro;
		
	}

	/**
	 * Returns one LinearLayout per row for the caller to place, and also records every panel in
	 * dash_comp. Width accounting here uses the dips argument, while dameTextView sizes each panel
	 * with the density read in the constructor.
	 */
	public ArrayList<LinearLayout> creaDashboard( int anchoPantalla, float dips, 
			boolean wptNav, boolean heart, boolean tracking, boolean logging,
			boolean routing, boolean compass) {
		
		dash_comp.clear();

		ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>(6);

		LinearLayout lnrLoDB1 = null;
		boolean [] cuadroMandos = cuadroMandos();
		// Starting at the full width forces a new row for the first accepted panel, so lnrLoDB1 is
		// never null when addView runs.
		int llevamos=anchoPantalla;
		// Bit 1 is always set, so types whose level includes it, such as 0 to 3, pass the state
		// test whenever they are enabled.
		int estado=1;
		
		if (tracking) estado +=2;
		if (logging) estado +=4;
		if (routing) estado +=8;
		if (compass) estado +=16;
		if (wptNav) estado +=32;
		if (heart) estado +=64;
		for (int i = 0; i < cuadroMandos.length; i++) {
			if (!cuadroMandos[i]) continue;
			if (observables[i] == null) continue;
            // A type is shown only if its level shares at least one bit with the state; level 40
            // (8 + 32), for example, passes when either routing or waypoint navigation is on.
            if ((estado & nivelMuestra[i] ) == 0) continue;
			
			DashComponentWrapper tvs = dameTextView( i);
			llevamos+= (int)(sizeBackground[i]*dips);

			// Row break example: with a 720 px screen and density 2, a one-unit panel is 212 px.
			// Three panels fit (636), the fourth brings the count to 848 and opens a new row, and
			// the count then restarts at 212.
			if (llevamos> anchoPantalla) {
				lnrLoDB1 = new LinearLayout(activity);
				lnrLoDB1.setOrientation(LinearLayout.HORIZONTAL);
				lnrLoDB1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				layouts.add(lnrLoDB1);
				llevamos=(int)(sizeBackground[i]*dips);
			}

			lnrLoDB1.addView(tvs.dash_ll);
			dash_comp.add(tvs);
			
		}
		return layouts;
	}

	/**
	 * Returns the element of alli at the first index where aqui equals val, or an empty string
	 * when none matches; alli must be at least as long as aqui.
	 */
	protected static String busca (String [] aqui, String [] alli, String val){
		for (int i=0; i<aqui.length; i++)
			if (aqui[i].equals(val))
				return alli[i];
		return "";
	}
	
	/**
	 * Always clears the previous views and wrappers first. The bar is then filled only when status
	 * enables it and tracking is on; otherwise the container is left empty.
	 */
	public LinearLayout creaDashboardUp(LinearLayout lnrLoDashUp, int anchoPantalla, float dips,
			boolean tracking, boolean logging, boolean wptNav, boolean heart, 
			boolean routing, boolean compass) {

		dashUp_comp.clear();
		lnrLoDashUp.removeAllViews();

		if (status.muestra_dash_up == true && tracking == true) {
			
			// Parallel label and type-number arrays, used through busca to give each slot its
			// caption.
			String [] valores = status.getResources().getStringArray(R.array.entries_list_db_sup);
			String [] numeros = status.getResources().getStringArray(R.array.entries_list_db_sup_val);
			
			View llo= activity.getLayoutInflater().inflate(R.layout.dash_comp_sup, null);
			lnrLoDashUp.addView(llo);

			TextView tvc;
			LinearLayout ll ;

			int estado=1;
			if (tracking) estado +=2;
			if (logging) estado +=4;
			if (routing) estado +=8;
			if (compass) estado +=16;
			if (wptNav) estado +=32;
			if (heart) estado +=64;
			
			ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup1);
			// A slot value of 0 marks an empty slot, so type 0 cannot be placed in this bar. A
			// hidden slot is made INVISIBLE rather than GONE, so the other slots keep their
			// positions.
			if ((status.dash_up[0] > 0) && ((estado & nivelMuestra[status.dash_up[0]] ) != 0))  {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text1);
				DashComponentWrapper tv = new DashComponentWrapper(ll, tvc,	
						observables[status.dash_up[0]], propiedad[status.dash_up[0]]);

				tvc = (TextView) llo.findViewById(R.id.TV_dash_text12);
				// The slot's type number, as a string, is matched in numeros, and the label at
				// that index is taken from valores.
				tvc.setText(busca(numeros, valores, String.valueOf(status.dash_up[0])));
				tv.nivelMuestra=nivelMuestra[status.dash_up[0]];
				tv.reacciona = reacciona[status.dash_up[0]];
				dashUp_comp.add(tv);
			}
			else
				ll.setVisibility(View.INVISIBLE);
			
			ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup2);

			if ((status.dash_up[1] > 0) && ((estado & nivelMuestra[status.dash_up[1]] ) != 0))  {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text2);

				DashComponentWrapper tv = new DashComponentWrapper(ll, tvc,	
						observables[status.dash_up[1]], propiedad[status.dash_up[1]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text22);
				tvc.setText(busca(numeros, valores, String.valueOf(status.dash_up[1])));
				tv.nivelMuestra=nivelMuestra[status.dash_up[1]];
				tv.reacciona = reacciona[status.dash_up[1]];
				dashUp_comp.add(tv);
			}
			else
				ll.setVisibility(View.INVISIBLE);
			
			ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup3);
			if ((status.dash_up[2] > 0) && ((estado & nivelMuestra[status.dash_up[2]] ) != 0))  {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text3);
				DashComponentWrapper tv = new DashComponentWrapper(ll, tvc,	
						observables[status.dash_up[2]], propiedad[status.dash_up[2]]);
					tvc = (TextView) llo.findViewById(R.id.TV_dash_text32);
					tvc.setText(busca(numeros, valores, String.valueOf(status.dash_up[2])));
				tv.nivelMuestra=nivelMuestra[status.dash_up[2]];
				tv.reacciona = reacciona[status.dash_up[2]];
					
				
				dashUp_comp.add(tv);
			}
			else
				ll.setVisibility(View.INVISIBLE);

		} // dsh up
		
		return lnrLoDashUp;
	}

	/**
	 * Picks dash_comp for a one-unit width and dash_comp_l for a wider one, and sizes the panel to
	 * sizeBackground times the density in pixels. It then copies the type's source, property,
	 * level and mask into the wrapper.
	 */
	private DashComponentWrapper dameTextView(int tipo) {
		LinearLayout llo = (LinearLayout) activity.getLayoutInflater().inflate(sizeBackground[tipo] == dashSize?R.layout.dash_comp:R.layout.dash_comp_l, null);
		

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				(int) (sizeBackground[tipo]*dips), LinearLayout.LayoutParams.WRAP_CONTENT);

		llo.setLayoutParams(llp);

		TextView tvc = (TextView) llo.findViewById(R.id.TV_dash_text);
		ImageView imv = (ImageView) llo.findViewById(R.id.IV_dash);
		
		if (icons[tipo] != -1)
			imv.setBackgroundResource(icons[tipo]);

		 DashComponentWrapper tv = new DashComponentWrapper(llo, tvc,	observables[tipo], propiedad[tipo]);
		 tv.nivelMuestra=nivelMuestra[tipo];
		 tv.reacciona = reacciona[tipo];

		return tv;
	}

	
	/**
	 * Binds one panel's views to its data source and property code. nivelMuestra and reacciona are
	 * set by the manager after construction; the wrapper itself does not read them.
	 */
	public static class DashComponentWrapper {
		public ViewGroup dash_ll;
		public int nivelMuestra;
		public int reacciona;
		protected TextView dash_tv;
		protected Observable obs;
		protected int propiedad;
		
		
		public Observable getObs() {
			return obs;
		}

		public void setObs(Observable obs) {
			this.obs = obs;
		}

		public DashComponentWrapper(ViewGroup dash_ll, TextView dash_tv, Observable obs, int propiedad) {
			super();
			this.dash_ll = dash_ll;
			this.dash_tv = dash_tv;
			this.obs = obs;
			this.propiedad = propiedad;
		}


		/**
		 * Sets view text, so per the Android view rules it must run on the UI thread.
		 */
		public void actualizate(){
			dash_tv.setText(obs.dameValor(this.propiedad));	
		}
	}
}
