/*
 * Builds button bars by moving views out of an inflated button template into a caller's container.
 * resetButtons reads four comma-separated index lists from shared preferences. For each one it
 * stores the matching resource ids from the botones table in the AppStatus singleton. purge then
 * picks one of those lists, or the whole table, by position and moves each matching template view.
 * Both methods depend on the stored indices following botones' order.
 */
package com.ixdeto.tinytab.misviews;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;

public class Botonator {

	/**
	 * Master table of button resource ids; saved preference lists hold positions in this array, so
	 * reordering it changes which buttons the stored settings point to.
	 */
	public static final int[] botones = new int[] {R.id.enable_gps_button,R.id.save_button,R.id.enable_tracklog_button,
		R.id.zoom_mas_button,R.id.zoom_eq_button,R.id.zoom_menos_button,R.id.waypoint_button,
		R.id.button_clean,R.id.waypoint_view_button,R.id.button_doroute,R.id.button_goto,R.id.button_chart,
		R.id.button_mapas,R.id.button_mapas_curr,R.id.button_mapcreator,R.id.button_measurement,
		R.id.button_scroll,R.id.button_track_creator,R.id.button_search,R.id.button_herra,
		R.id.button_gpsstatus,R.id.button_radar,R.id.layar};

    /**
     * position 0 to 3 selects the up, down, left or right list from AppStatus, and 4 selects every
     * button. largos chooses the long template layout. Returns the container's total child count,
     * which includes any children it already had.
     */
    public int purge(ViewGroup contenedor, int position, boolean largos) {
    	int[] aTratar = null;
    	AppStatus app = AppStatus.getInstance();
    	LinearLayout layout = new LinearLayout(app);
    	// Inflating into a fresh LinearLayout gives a throwaway template whose views can be
    	// detached one at a time.
    	ViewGroup patron = (ViewGroup)View.inflate(app, (largos?R.layout.botones_l_2:R.layout.botones_2), layout);
    	View vista;
    	int id;
    	switch (position) {
    		case 0:
    			aTratar = app.botonesUp;
    			break;
    		case 1:
    			aTratar = app.botonesDown;
    			break;
    		case 2:
    			aTratar = app.botonesLeft;
    			break;
    		case 3:
    			aTratar = app.botonesRight;
    			break;
    		case 4:
    			aTratar = botones;
    			break;
    	}
		for (int i=0, length=aTratar.length; i < length; i++) {
			id = aTratar[i];
			// Ids missing from the template are skipped. Each view is removed from its template
			// parent first, because a view that still has a parent cannot be added to another
			// container.
			if ((vista = patron.findViewById(id)) != null) {
				((LinearLayout)vista.getParent()).removeView(vista);
				contenedor.addView(vista);
				//Asociamos el id del recurso con la vista en el tag de la vista
				vista.setTag(id);
			}
		}
		return contenedor.getChildCount();
    }
    
    /**
     * Each preference holds indices into botones; e.g. "0,2" becomes enable_gps_button and
     * enable_tracklog_button. Missing up, down and right keys give empty arrays. A missing left
     * key defaults to 3,4,5, which maps to zoom_mas, zoom_eq and zoom_menos. Non-numeric or
     * out-of-range entries throw.
     */
    public static void resetButtons(SharedPreferences sp) {
    	AppStatus status = AppStatus.getInstance();
		String bUp, bDw, bLf, bRg;
		bUp = sp.getString("botonesArriba", "");
		if (bUp.length() > 0) {
			String[] b = bUp.split(",");
			status.botonesUp = new int[b.length];
			for (int i = 0; i < b.length; i++) {
				status.botonesUp[i] = botones[Integer.parseInt(b[i])];
			}
		} else {
			status.botonesUp = new int[0];
		}
		bDw = sp.getString("botonesAbajo", "");
		if (bDw.length() > 0) {
			String[] b = bDw.split(",");
			status.botonesDown = new int[b.length];
			for (int i = 0; i < b.length; i++) {
				status.botonesDown[i] = botones[Integer.parseInt(b[i])];
			}
		} else {
			status.botonesDown = new int[0];
		}
		bLf = sp.getString("botonesIzquierda", "3,4,5");
		if (bLf.length() > 0) {
			String[] b = bLf.split(",");
			status.botonesLeft = new int[b.length];
			for (int i = 0; i < b.length; i++) {
				status.botonesLeft[i] = botones[Integer.parseInt(b[i])];
			}
		} else {
			status.botonesLeft = new int[0];
		}
		bRg = sp.getString("botonesDerecha", "");
		if (bRg.length() > 0) {
			String[] b = bRg.split(",");
			status.botonesRight = new int[b.length];
			for (int i = 0; i < b.length; i++) {
				status.botonesRight[i] = botones[Integer.parseInt(b[i])];
			}
		} else {
			status.botonesRight = new int[0];
		}
    }
}
