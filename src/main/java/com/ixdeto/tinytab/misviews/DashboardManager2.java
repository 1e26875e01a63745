/*
 * Alternative dashboard in which every panel uses one inflated layout with separate value,
 * decimals and units texts, a font bundled in the assets, and the colours and background chosen in
 * status. Lower panels are a fixed 160 dp wide (320 dp for type 0) and are packed into rows the
 * same way as in the base class. The upper bar places slot 0 at the left and slot 2 at the right
 * of a RelativeLayout; slot 1 is not read. The per-type tables, preference flags and state bitmask
 * are those inherited from DashboardManager.
 */
package com.ixdeto.tinytab.misviews;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.ActivityMap;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.interfaces.Observable;

import java.util.ArrayList;

public class DashboardManager2 extends DashboardManager {
	/**
	 * Per type, whether the decimals and units texts are shown; false only for types 0, 2, 3, 16
	 * and 21.
	 */
	private boolean [] muestraUnidades;
	private float dips;
	/**
	 * Font for all three texts of every panel; the constructor replaces it with the asset font
	 * when that loads.
	 */
	private Typeface font1 = Typeface.DEFAULT;
	
	
	public DashboardManager2(ActivityMap activity, TrackLogger trackLogger,
			RutaTracker ruta, HeartLogger heartLogger) {
		super(activity, trackLogger, ruta, heartLogger);
		boolean []mu = new boolean[38];
		mu[1]=true;
		mu[4]=true;
		mu[5]=true;mu[6]=true;mu[7]=true;mu[8]=true;mu[9]=true;mu[10]=true;mu[11]=true;mu[12]=true;mu[13]=true;
		mu[14]=true;mu[15]=true;mu[17]=true;mu[18]=true;mu[19]=true;mu[20]=true;
		mu[22]=true;mu[23]=true;mu[24]=true;mu[25]=true;mu[26]=true;mu[27]=true;mu[28]=true;mu[29]=true;mu[30]=true;
		mu[31]=true;mu[32]=true;mu[33]=true;
		mu[34]=true;mu[35]=true;mu[36]=true;mu[37]=true;
		muestraUnidades = mu;
		dips = AppStatus.getInstance().getResources().getDisplayMetrics().density;
		// Any failure while loading the asset font leaves the default typeface in place, so
		// construction does not fail on a missing font.
		try {
			font1 = Typeface.createFromAsset(AppStatus.getInstance().getAssets(), "fonts/AGENCYB.TTF");
		} catch (Exception e) {
			font1 = Typeface.DEFAULT;
		}
	}
	
	/**
	 * Uses the same filtering and row packing as the base class, but with fixed widths. With
	 * density 2 on a 1080 px screen, panels are 320 px, so three fit (960) and the fourth (1280)
	 * starts a new row.
	 */
	@Override
	public ArrayList<LinearLayout> creaDashboard(int anchoPantalla,
			float dips, boolean wptNav, boolean heart, boolean tracking,
			boolean logging, boolean routing, boolean compass) {
			

		dash_comp.clear();

		ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>(6);

		LinearLayout lnrLoDB1 = null;
		boolean [] cuadroMandos = cuadroMandos();
		int llevamos=anchoPantalla;
		int estado = 1; // estado nunca es 0
		if (tracking) estado +=2;
		if (logging) estado +=4;
		if (routing) estado +=8;
		if (compass) estado +=16;
		if (wptNav) estado +=32;
		if (heart) estado +=64;
		for (int i = 0; i < cuadroMandos.length; i++) {
			if (!cuadroMandos[i]) continue;
			if (observables[i] == null) continue;
            if ((estado & nivelMuestra[i] ) == 0) continue;

            // Type 0 gets a double-width panel.
            int coef =1;
            if (i==0) coef=2;
			DashComponentWrapper tvs = dameTextView( i,coef,1);
			llevamos+= (int)(160*coef*dips);

			if (llevamos> anchoPantalla) {
				lnrLoDB1 = new LinearLayout(activity);
				lnrLoDB1.setOrientation(LinearLayout.HORIZONTAL);
				lnrLoDB1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				layouts.add(lnrLoDB1);
				llevamos=(int)(160*coef*dips);
			}

			lnrLoDB1.addView(tvs.dash_ll);
			dash_comp.add(tvs);
			
		}
		return layouts;
	}
	
	/**
	 * Always adds a fresh RelativeLayout to the container, even when the bar stays hidden. Slots
	 * with value 0, or that fail the state test, are simply not added.
	 */
	@Override
	public LinearLayout creaDashboardUp(LinearLayout lnrLoDashUp, int anchoPantalla, float dips,
			boolean tracking, boolean logging, boolean wptNav, boolean heart, 
			boolean routing, boolean compass) {

		dashUp_comp.clear();
		lnrLoDashUp.removeAllViews();

		RelativeLayout rllo = new RelativeLayout(status);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rllo.setLayoutParams(params);

		lnrLoDashUp.addView(rllo );

		if (status.muestra_dash_up == true && tracking == true) {

			int estado=1;
			if (tracking) estado +=2;
			if (logging) estado +=4;
			if (routing) estado +=8;
			if (compass) estado +=16;
			if (wptNav) estado +=32;
			if (heart) estado +=64;
			
			DashComponentWrapper tv ;
			RelativeLayout.LayoutParams params2;

			
			if ((status.dash_up[0] > 0) && ((estado & nivelMuestra[status.dash_up[0]] ) != 0))  {

				tv = dameTextView(status.dash_up[0], 1,1f);
				// The cast holds because dameTextView gives every panel
				// RelativeLayout.LayoutParams.
				params2 = (RelativeLayout.LayoutParams) tv.dash_ll.getLayoutParams();
				params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tv.dash_ll.setLayoutParams(params2);
				rllo.addView(tv.dash_ll );
				
				dashUp_comp.add(tv);
	
			}
				
			if ((status.dash_up[2] > 0) && ((estado & nivelMuestra[status.dash_up[2]] ) != 0))  {

				tv = dameTextView(status.dash_up[2], 1, 1f);
				params2 = (RelativeLayout.LayoutParams) tv.dash_ll.getLayoutParams();
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tv.dash_ll.setLayoutParams(params2);
				rllo.addView(tv.dash_ll );

				dashUp_comp.add(tv);
			}
			

		} // dsh up
		
		return lnrLoDashUp;
	}

	/**
	 * Builds one panel that is ancho times 160 dp wide and alto times 52 dp high. It applies font,
	 * colours, background, units visibility and icon, then returns the subclass wrapper with the
	 * type's tables copied in.
	 */
	public DashComponentWrapper dameTextView(int tipo, int ancho, float alto) {
		RelativeLayout llo = (RelativeLayout) View.inflate(status, R.layout.dash_comp_new, null);
		

		RelativeLayout.LayoutParams llop = new RelativeLayout.LayoutParams(
				(int) (ancho*160*dips), (int)(52*alto*dips));

		llo.setLayoutParams(llop);

		TextView tvc = (TextView) llo.findViewById(R.id.textView1);
		TextView tvc_units = (TextView) llo.findViewById(R.id.textView2);
		TextView tvc_dec = (TextView) llo.findViewById(R.id.textView3);
		
		// The compound assignments truncate to int, so a 25 px box scaled by 1.5 becomes 37 px.
		if (alto>1) {
			// escala márgenes y tamaños en función de la nueva altura del componente
			RelativeLayout.LayoutParams llop2 = (RelativeLayout.LayoutParams) tvc.getLayoutParams();
			llop2.bottomMargin *= alto;
			llop2 = (RelativeLayout.LayoutParams) tvc_units.getLayoutParams();
			llop2.height *=alto;
			llop2.width *=alto;
			llop2 = (RelativeLayout.LayoutParams) tvc_dec.getLayoutParams();
			llop2.height *=alto;
			llop2.width *=alto;
		}
		
		tvc.setTypeface(font1);
		tvc_units.setTypeface(font1);
		tvc_dec.setTypeface(font1);
		tvc.setTextColor(status.colorDash);
		tvc_dec.setTextColor(status.colorDash);

		// Background style 1 swaps in the alternate background and makes the units text black.
		if (status.fondoDash == 1) {
			llo.setBackgroundResource(R.drawable.fondo_dash2);
			tvc_units.setTextColor(Color.BLACK);
		}

		// Types without units hide both the units and the decimals texts with GONE, leaving only
		// the value.
		if (muestraUnidades[tipo] == false){
			tvc_units.setVisibility(View.GONE);
			tvc_dec.setVisibility(View.GONE);
		}
		
		if (icons[tipo] != -1)
			tvc.setCompoundDrawablesWithIntrinsicBounds(icons[tipo], 0, 0, 0);


		 DashComponentWrapper tv = new DashComponentWrapper(llo, tvc,
				 tvc_dec, tvc_units, observables[tipo], propiedad[tipo]);
		 tv.nivelMuestra=nivelMuestra[tipo];
		 tv.reacciona = reacciona[tipo];
		 tv.unidades = muestraUnidades[tipo];

		return tv;
	}
	
	/**
	 * Panel wrapper that fills three texts from its source: the main value, the decimals and the
	 * units.
	 */
	public static class DashComponentWrapper  extends DashboardManager.DashComponentWrapper{
		private TextView dash_tv_units;
		private TextView dash_tv_dec;
		public boolean unidades;

		public DashComponentWrapper(ViewGroup dash_ll, TextView dash_tv,
				TextView dash_tv_dec, TextView dash_tv_units, Observable obs, int propiedad) {
			super(dash_ll, dash_tv, obs, propiedad);
			this.dash_tv_units = dash_tv_units;
			this.dash_tv_dec = dash_tv_dec;
		}

		/**
		 * Without unidades only the main text is refreshed, so the decimals and units texts keep
		 * whatever they held before.
		 */
		@Override
		public void actualizate(){
			dash_tv.setText(obs.dameValorPelon(this.propiedad));
			if (unidades) {
				dash_tv_dec.setText(obs.dameValorDecimales(this.propiedad));
				String un=obs.dameUnidades(this.propiedad);
					dash_tv_units.setText(un);
			} 
		}
		
		/**
		 * Scales the current pixel size of all three texts by coef; repeated calls compound, so
		 * two calls with 1.2 give 1.44 times the size.
		 */
		public void setTextSizeCoef(float coef){
			dash_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dash_tv.getTextSize() * coef);
			dash_tv_units.setTextSize(TypedValue.COMPLEX_UNIT_PX, dash_tv_units.getTextSize() * coef);
			dash_tv_dec.setTextSize(TypedValue.COMPLEX_UNIT_PX, dash_tv_dec.getTextSize() * coef);
		}
	}

}
