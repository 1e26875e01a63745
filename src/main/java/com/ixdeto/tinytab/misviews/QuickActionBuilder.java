/*
 * Builds the list of quick actions shown for one menu group, choosing which entries appear from
 * the flags in the Status passed in. creaToolKit appends each entry to three parallel lists at
 * once (label, command, icon), in the order they should be shown. Labels and drawables are read
 * through the AppStatus singleton. The lists are then copied into the same-index arrays of a
 * ToolKit, so entry n of every array describes the same action.
 */
package com.ixdeto.tinytab.misviews;

import android.graphics.drawable.Drawable;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.ActivityMap;
import com.ixdeto.tinytab.actividades.ActivityMap.COMMAND;
import com.ixdeto.tinytab.actividades.ActivityMap.Status;
import com.ixdeto.tinytab.actividades.AppStatus;

import java.util.ArrayList;

public class QuickActionBuilder {
	/**
	 * Each value selects one case of the switch in creaToolKit, and each case produces a different
	 * group of actions.
	 */
	public static enum Tipo {TRACK,RUTA,MAPA,WPT,TWEAK,TOOLS,ORUX,MENU};
	
	/**
	 * Returns a new ToolKit for group t; nothing is cached, so the result always reflects st at
	 * the moment of the call.
	 */
	public ToolKit creaToolKit(Tipo t, Status st) {
		ToolKit tk = new ToolKit();
		// The three lists must stay the same length and in step: every entry below adds exactly
		// one label, one command and one icon.
		ArrayList<String> text = new ArrayList<String>();
		ArrayList<COMMAND> com = new ArrayList<ActivityMap.COMMAND>();
		ArrayList<Drawable> dra = new ArrayList<Drawable>();
		AppStatus app = AppStatus.getInstance();
	
		switch (t) {
			case TRACK :
				// The first entry shares one icon and switches label and command on whether
				// logging is active, so there is always exactly one start or stop item.
				if (st.logging) {
					text.add(app.getString(R.string.qa_trk_stp));
					com.add(COMMAND.STOP_TRACKING);
				} else {
					text.add(app.getString(R.string.qa_trk_rec));
					com.add(COMMAND.START_TRACKING);
				}
				dra.add(app.getResources().getDrawable(R.drawable.tracklogging));
				
				// Heart-rate recording and track deletion are offered only while not logging. For
				// example, with logging=false, heartMonitor=true and isTrack=true the group has 7
				// entries; with logging=true and isTrack=true it has 5.
				if (!st.logging && st.heartMonitor){
					text.add(app.getString(R.string.qa_trk_rec_heart));
					com.add(COMMAND.START_TRACKING_HEART);
					dra.add(app.getResources().getDrawable(R.drawable.heart_));
				}
				
				if (st.isTrack && !st.logging) {
					text.add(app.getString(R.string.qa_trk_remove));
					com.add(COMMAND.DELETE_TRACK);
					dra.add(app.getResources().getDrawable(R.drawable.clean_curr_track));
				}
				
				if (st.isTrack) {
					text.add(app.getString(R.string.qa_trk_stat));
					com.add(COMMAND.TRACK_STATS);
					dra.add(app.getResources().getDrawable(R.drawable.stats));
				}
	
				text.add(app.getString(R.string.qa_trk_create));
				com.add(COMMAND.TRACK_CREATE);
				dra.add(app.getResources().getDrawable(R.drawable.track_creator));
	
				text.add(app.getString(R.string.qa_trk_list));
				com.add(COMMAND.TRACK_MNG);
				dra.add(app.getResources().getDrawable(R.drawable.track_list));

				text.add(app.getString(R.string.qa_trk_pref));
				com.add(COMMAND.TRACK_PREF);
				dra.add(app.getResources().getDrawable(R.drawable.settings));
				break;
	
			case RUTA :

				// Loading a route is offered only when no following, waypoint navigation or
				// caching is running.
				if (!st.caching && !st.followingRuta && !st.wptNav ) {
					text.add(app.getString(R.string.qa_rut_load));
					com.add(COMMAND.RUTA_LOAD);
					dra.add(app.getResources().getDrawable(R.drawable.load_file));
					}
					
				if (st.isRuta) {
					text.add(app.getString(R.string.qa_rut_stat));
					com.add(COMMAND.RUTA_STAT);
					dra.add(app.getResources().getDrawable(R.drawable.stats));
	
					text.add(app.getString(R.string.qa_rut_del));
					com.add(COMMAND.RUTA_DELETE);
					dra.add(app.getResources().getDrawable(R.drawable.routing_del));
					
					text.add(app.getString(R.string.qa_rut_inv));
					com.add(COMMAND.RUTA_INV);
					dra.add(app.getResources().getDrawable(R.drawable.routing_inv));

				}
				
				// The else-if chain shows at most one stop item, checked in this order: following,
				// waypoint navigation, caching. Stopping a follow reuses the RUTA_FOLLOW command
				// that starts it; only the label differs.
				if (st.followingRuta) {
					text.add(app.getString(R.string.qa_rut_stop_follow));
					com.add(COMMAND.RUTA_FOLLOW);
					dra.add(app.getResources().getDrawable(R.drawable.routing_follow));
				} else if (st.wptNav) {
					text.add(app.getString(R.string.qa_rut_stop_wptnav));
					com.add(COMMAND.RUTA_WPTNAV);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_follow));
					text.add(app.getString(R.string.qa_rut_next));
					com.add(COMMAND.RUTA_WPT_NEXT);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_next));
					text.add(app.getString(R.string.qa_rut_prev));
					com.add(COMMAND.RUTA_WPT_PREV);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_prev));
				} else if (st.caching) {
					text.add(app.getString(R.string.qa_rut_stop_caching));
					com.add(COMMAND.RUTA_CACHE);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_follow));
				}

				
				// Starting options appear only for a loaded route with nothing running. For
				// example, with isRuta and isWptRuta true and every activity off, the group is
				// load, stats, delete, invert, follow, waypoint nav, manage and settings: 8
				// entries.
				if (st.isRuta && !st.followingRuta && !st.wptNav &&!st.caching ) {
					text.add(app.getString(R.string.qa_rut_foll));
					com.add(COMMAND.RUTA_FOLLOW);
					dra.add(app.getResources().getDrawable(R.drawable.routing_follow));
					if (st.isWptRuta) {
						text.add(app.getString(R.string.qa_rut_nav));
						com.add(COMMAND.RUTA_WPTNAV);
						dra.add(app.getResources().getDrawable(R.drawable.wpt_follow));
					}
				}
				// Both alarm entries keep one command and icon and switch only the label on the
				// current alarm state.
				if (st.followingRuta ) {
					if (st.alarmRuta) {
						text.add(app.getString(R.string.qa_rut_ralarm_off));
					} else {
						text.add(app.getString(R.string.qa_rut_ralarm));
					}
					com.add(COMMAND.RUTA_ALARM_RUTA);
					dra.add(app.getResources().getDrawable(R.drawable.routing_alarm));
				}
				
				// The waypoint alarm needs a route that has waypoints and at least one of
				// following, waypoint navigation or caching to be active.
				if (st.isWptRuta && ( st.followingRuta || st.wptNav || st.caching)) {
					if (st.alarmWpt) {
						text.add(app.getString(R.string.qa_rut_walarm_off));
					} else {
						text.add(app.getString(R.string.qa_rut_walarm));
					}
					com.add(COMMAND.RUTA_ALARM_WPT);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_alarm));
				}
				
				
				text.add(app.getString(R.string.qa_rut_mng));
				com.add(COMMAND.RUTA_MNG);
				dra.add(app.getResources().getDrawable(R.drawable.routing_list));
				
				text.add(app.getString(R.string.qa_trk_pref));
				com.add(COMMAND.TRACK_PREF);
				dra.add(app.getResources().getDrawable(R.drawable.settings));
				break;
	
			case MAPA :
				text.add(app.getString(R.string.qa_map_new));
				com.add(COMMAND.MAP_NEW);
				dra.add(app.getResources().getDrawable(R.drawable.new_map));
				
				text.add(app.getString(R.string.qa_map_here));
				com.add(COMMAND.MAP_HERE);
				dra.add(app.getResources().getDrawable(R.drawable.maps_current_position));

				text.add(app.getString(R.string.qa_map_goto));
				com.add(COMMAND.MAP_GOTO);
				dra.add(app.getResources().getDrawable(R.drawable.ira));

				
				// Map creation is listed only when the current map is an online one.
				if (st.onlineMap) {
					text.add(app.getString(R.string.qa_map_creator));
					com.add(COMMAND.MAP_CREATE);
					dra.add(app.getResources().getDrawable(R.drawable.map_creator));
				}

				// The settings label is shared with the track group, but the command is MAPA_PREF,
				// so the preferences opened differ by group.
				text.add(app.getString(R.string.qa_trk_pref));
				com.add(COMMAND.MAPA_PREF);
				dra.add(app.getResources().getDrawable(R.drawable.settings));
				break;
	
			case WPT :
				text.add(app.getString(R.string.qa_wpt_create));
				com.add(COMMAND.WPT_CREATE);
				dra.add(app.getResources().getDrawable(R.drawable.wpt_create));
				text.add(app.getString(R.string.qa_wpt_photo));
				com.add(COMMAND.WPT_CREATE_PHOTO);
				dra.add(app.getResources().getDrawable(R.drawable.wpt_photo_78));

				// Each waypoint list appears only when the track or the route actually has
				// waypoints; both can appear together.
				if (st.isWptTrack) {
					text.add(app.getString(R.string.qa_wpt_list));
					com.add(COMMAND.WPT_LIST);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_display));
				}
				
				if (st.isWptRuta) {
					text.add(app.getString(R.string.qa_wpt_rlist));
					com.add(COMMAND.WPT_LIST_RUTA);
					dra.add(app.getResources().getDrawable(R.drawable.wpt_display));
				}
				
				
				text.add(app.getString(R.string.qa_wpt_geo));
				com.add(COMMAND.WPT_SEARCH);
				dra.add(app.getResources().getDrawable(R.drawable.search));


								
				text.add(app.getString(R.string.qa_wpt_mng));
				com.add(COMMAND.WPT_MNG);
				dra.add(app.getResources().getDrawable(R.drawable.wpt_list));
				text.add(app.getString(R.string.qa_trk_pref));
				com.add(COMMAND.WPT_PREF);
				dra.add(app.getResources().getDrawable(R.drawable.settings));
				break;
	
			case TWEAK :
				// Scroll-with-GPS is offered only while st.tracking is set.
				if (st.tracking) {
					text.add(app.getString(R.string.qa_twk_scroll));
					com.add(COMMAND.GPS_SCROLL);
					dra.add(app.getResources().getDrawable(R.drawable.map_scroll));
				}
				text.add(app.getString(R.string.qa_twk_gps));
				com.add(COMMAND.TWK_GPS);
				dra.add(app.getResources().getDrawable(R.drawable.gps_twk));


				// Lock and refresh apply only to online maps; the lock entry's label shows the
				// action that the current locked state allows.
				if (st.onlineMap) {
					if (st.locked) {
						text.add(app.getString(R.string.qa_twk_unlock));
					} else {
						text.add(app.getString(R.string.qa_twk_lock));
					}
					com.add(COMMAND.TWK_LOCK);
					dra.add(app.getResources().getDrawable(R.drawable.locked_78));
					text.add(app.getString(R.string.qa_twk_refresh));
					com.add(COMMAND.TWK_REFRESH);
					dra.add(app.getResources().getDrawable(R.drawable.calibrar_78)); 
				}
				
				text.add(app.getString(R.string.perfiles));
				com.add(COMMAND.TWK_PERFIL);
				dra.add(app.getResources().getDrawable(R.drawable.perfil));
				

				text.add(app.getString(R.string.qa_tol_cal));
				com.add(COMMAND.TOOL_CAL);
				dra.add(app.getResources().getDrawable(R.drawable.calibrar_78));
				
				text.add(app.getString(R.string.qa_map_datum));
				com.add(COMMAND.MAP_DATUM);
				dra.add(app.getResources().getDrawable(R.drawable.datum_78));
				

				text.add(app.getString(R.string.qa_twk_3d));
				com.add(COMMAND.TWK_3D);
				dra.add(app.getResources().getDrawable(R.drawable.tresd_78));

				text.add(app.getString(R.string.qa_twk_night));
				com.add(COMMAND.TWK_NIGHT);
				dra.add(app.getResources().getDrawable(R.drawable.night_78));

				break;

			case TOOLS :
				text.add(app.getString(R.string.qa_twk_measure));
				com.add(COMMAND.TWK_MEASURE);
				dra.add(app.getResources().getDrawable(R.drawable.measurement_mode));

				text.add(app.getString(R.string.qa_tol_areas));
				com.add(COMMAND.TOOL_AREAS);
				dra.add(app.getResources().getDrawable(R.drawable.area_78));

				text.add(app.getString(R.string.qa_tol_radar));
				com.add(COMMAND.TOOL_RADAR);
				dra.add(app.getResources().getDrawable(R.drawable.radar));

				text.add(app.getString(R.string.qa_tol_status));
				com.add(COMMAND.TOOL_STATUS);
				dra.add(app.getResources().getDrawable(R.drawable.gps_status));
				
				text.add(app.getString(R.string.qa_tol_layar));
				com.add(COMMAND.TOOL_LAYAR);
				dra.add(app.getResources().getDrawable(R.drawable.layar_));
				
				break;

			case ORUX :
				text.add(app.getString(R.string.qa_orux_main));
				com.add(COMMAND.ORUX_MAIN);
				dra.add(app.getResources().getDrawable(R.drawable.home_78));

				text.add(app.getString(R.string.qa_orux_help));
				com.add(COMMAND.ORUX_HELP);
				dra.add(app.getResources().getDrawable(R.drawable.help_78));

				text.add(app.getString(R.string.qa_orux_tuto));
				com.add(COMMAND.ORUX_TUTO);
				dra.add(app.getResources().getDrawable(R.drawable.tuto_78));

				text.add(app.getString(R.string.qa_orux_acercade));
				com.add(COMMAND.ORUX_ACERCADE);
				dra.add(app.getResources().getDrawable(R.drawable.about_78));

				break;

			case MENU :
				text.add(app.getString(R.string.settings));
				com.add(COMMAND.MENU_CONF);
				dra.add(app.getResources().getDrawable(R.drawable.settings));

				text.add(app.getString(R.string.menu_tweaks));
				com.add(COMMAND.MENU_TWEAK);
				dra.add(app.getResources().getDrawable(R.drawable.tweak_78));

				text.add(app.getString(R.string.menu_tools));
				com.add(COMMAND.MENU_TOOL);
				dra.add(app.getResources().getDrawable(R.drawable.measurement_mode));
				break;
		}

		// The size comes from the label list, which matches the other two lists because every
		// entry added one item to each.
		int i = text.size();
		tk.textos = new String[i];
		tk.command = new COMMAND[i];
		tk.iconos = new Drawable[i];

		// toArray fills the presized arrays and returns them, so the fields end up holding arrays
		// of exactly i items.
		tk.textos = text.toArray(tk.textos);
		tk.command = com.toArray(tk.command);
		tk.iconos = dra.toArray(tk.iconos);

		return tk;
	}

	/**
	 * Plain holder for the result, indexed in parallel. As an inner class it can only be created
	 * with a QuickActionBuilder instance, which creaToolKit supplies.
	 */
	public class ToolKit {
		public String[] textos;
		public Drawable[] iconos;
		public COMMAND[] command;
	}

}
