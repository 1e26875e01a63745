/*
 * A statistics screen for a track, either the one being recorded, the active route or one loaded
 * by id. onCreate picks the track, setViews builds the layout and its listeners, and setSegment
 * fills the figures for one segment or for the whole track. Several paths read the shared fields
 * tr, segmentSelected, sc and sp: the partials table, the graph drawn by getGraph when the view
 * button is pressed, and export. Export runs on a worker thread and writes an HTML report with PNG
 * graphs into a new folder, then zips that folder.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.HeartLogger.HeartBeatLog;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.Track.TrackSeg;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.utilidades.Analyzator;
import com.ixdeto.tinytab.utilidades.Analyzator.Formatter;
import com.ixdeto.tinytab.utilidades.Analyzator.Wrapper;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.Utilities;
import com.ixdeto.tinytab.utilidades.ZipperUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ActivityStats extends Activity {
		/**
		 * Track whose figures are shown. It is set once in onCreate, and the activity finishes
		 * there if it is null or has no segments, so later code can rely on at least one segment.
		 */
		private Track tr;
		/**
		 * Spinner whose selected item is parsed as a float in getGraph, giving the sampling
		 * interval for the speed and slope graphs in display altitude units.
		 */
		private Spinner sp;
		/**
		 * Heart-rate checkbox, kept as a field so disableHeart can uncheck and disable it from
		 * several listeners.
		 */
		private CheckBox rbhea;
		private AppStatus st;
		private ScrollView sc;
		private ImageView imv1;
		/**
		 * True while the graph image replaces the statistics panel, so onKeyDown can turn the back
		 * key into a return to the panel.
		 */
		private boolean inGraph;
		private static final String TAG = "oruxmaps--"+ActivityStats.class.getSimpleName()+"-->";
	
		/**
		 * Whether the partials table is showing. The click listener on Tv_16_1 flips it after each
		 * show or hide.
		 */
		private boolean muestraTramos;
		/**
		 * Segment index used by setSegment and getGraph. A value of -1 means the whole track, with
		 * all segments combined.
		 */
		private int segmentSelected = -1;
		/**
		 * Statistics panel inflated into the frame. It is hidden while a graph is shown, and its
		 * width sets the partials column width.
		 */
		private RelativeLayout rl;
		
		@Override
		public void onCreate(final Bundle savedInstanceState) {
	
			super.onCreate(savedInstanceState);
			st = AppStatus.getInstance();
			st.setLocale();
			if (st.versionAndroid < 11)
				requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			
			// The extras are checked in priority order: mainTrack wins over mainRoute, and the
			// track id is used only when both are false.
			Intent i = getIntent();
			boolean mainTrack = i.getBooleanExtra("mainTrack", false);
			boolean mainRoute = i.getBooleanExtra("mainRoute", false);
			long trackId = i.getLongExtra("track", -1);
	
			TrackLogger trackActual = TrackLogger2.getTrackLogger();
	
			if (mainTrack) {
				tr = trackActual.track;
			} else if (mainRoute) {
				tr = RutaTracker.getRutaTracker().getTrack();
			} else {
				tr = Track.cargaTrack(trackId, true);
			}
	
			// Stops here so the later code, including setSegment(0), never indexes an empty
			// segment list.
			if ((tr == null) || tr.segmentos.size() == 0) {
				this.finish();
				return;
			}
			setViews();
			// The screen opens on the first segment rather than the whole track. The dialog's
			// first entry switches to the totals.
			setSegment(0);
			
		}
	
		/**
		 * Fills the partials table with one row per fixed-length stretch of each segment. The
		 * stretch length is coef * dist, where dist is the number of metres in one display unit.
		 */
		private void displayPartials() {
			double dist = 0;
			String units = null;
			// Metres and feet settings are shown as km or mi partials. Only km, mi and NM are used
			// as partial units.
			if (st.unitsDist.equals(" km") || st.unitsDist.equals(" m")) {
				dist = 1000;
				units = " km";
			} else if (st.unitsDist.equals(" mi") || st.unitsDist.equals(" ft")
					|| st.unitsDist.equals(" yd")) {
				dist = 1609.344000614692;
				units = " mi";
			} else if (st.unitsDist.equals(" NM")) {
				dist = 1852.000001563088;
				units = " NM";
			}
	
			// Longer tracks get longer stretches so the table stays short. For example, a 250000 m
			// track is above 1e5, so coef is 10 and each stretch is 10 * 1000 m in km mode.
			int coef = 1;
			if (tr.distanceTot > 1e6f)
				coef = 100;
			else if (tr.distanceTot > 1e5f)
				coef = 10;
	
			LinearLayout llo = (LinearLayout) findViewById(R.id.rl_parciales);
			llo.setVisibility(LinearLayout.VISIBLE);
	
			// The six columns share the panel width equally. This reads the measured width, so it
			// only gives a usable value after layout, as it does when called from the click
			// listener.
			int ancho = rl.getWidth() / 6;
			LayoutParams llop = new LayoutParams(ancho,LayoutParams.WRAP_CONTENT);
	
			LinearLayout lloi = (LinearLayout) findViewById(R.id.include1);
			TextView tv = (TextView) lloi.findViewById(R.id.textView1);
			tv.setLayoutParams(llop);
			TextView tv1 = (TextView) lloi.findViewById(R.id.textView2);
			tv1.setLayoutParams(llop);
			TextView tv2 = (TextView) lloi.findViewById(R.id.textView3);
			tv2.setLayoutParams(llop);
			TextView tv3 = (TextView) lloi.findViewById(R.id.textView4);
			tv3.setLayoutParams(llop);
			TextView tv4 = (TextView) lloi.findViewById(R.id.textView5);
			tv4.setLayoutParams(llop);
			TextView tv5 = (TextView) lloi.findViewById(R.id.textView6);
			tv5.setLayoutParams(llop);
	
			LinearLayout lloi1 = (LinearLayout) findViewById(R.id.include2);
			TextView tv6 = (TextView) lloi1.findViewById(R.id.textView1);
			tv6.setLayoutParams(llop);
			tv6.setText(units);
			TextView tv7 = (TextView) lloi1.findViewById(R.id.textView2);
			tv7.setLayoutParams(llop);
			tv7.setText("mm:ss");
			TextView tv8 = (TextView) lloi1.findViewById(R.id.textView3);
			tv8.setLayoutParams(llop);
			tv8.setText(units + "/h");
			TextView tv9 = (TextView) lloi1.findViewById(R.id.textView4);
			tv9.setLayoutParams(llop);
			tv9.setText(st.unitsVelo);
			TextView tv10 = (TextView) lloi1.findViewById(R.id.textView5);
			tv10.setLayoutParams(llop);
			tv10.setText(st.unitsAlt);
			TextView tv11 = (TextView) lloi1.findViewById(R.id.textView6);
			tv11.setLayoutParams(llop);
			tv11.setText(st.unitsAlt);
	
			LinearLayout sv = (LinearLayout) llo.findViewById(R.id.scrollView1);
			// Clears rows from an earlier display so toggling the table repeatedly does not stack
			// duplicate rows.
			sv.removeAllViews();
			for (TrackSeg trckSeg : tr.segmentos) {
	
				// Each double[] in the result is one stretch. The code uses val[0] as distance in
				// metres, val[2] as duration in ms, val[3] scaled as a speed, and val[4] and
				// val[5] shown under the altitude unit.
				ArrayList<double[]> res = Analyzator.analizaTramos(trckSeg,
						coef * dist);
	
				// Running distance, restarted for each segment, so the first column shows distance
				// from that segment's start in display units.
				double acc = 0;
	
				for (double[] val : res) {
					LinearLayout lloNom = (LinearLayout) View.inflate(this,
							R.layout.itemtabla, null);
					sv.addView(lloNom);
	
					TextView tv12 = (TextView) lloNom.findViewById(R.id.textView1);
					acc += val[0];
					tv12.setText(StringUtilities.df2.format(acc / dist));
					tv12.setLayoutParams(llop);
	
					TextView tv13 = (TextView) lloNom.findViewById(R.id.textView2);
					// Splits the duration into minutes and seconds. For example, 330000 ms gives
					// 330000 / 60000 = 5 minutes and a 30000 ms remainder / 1000 = 30 s, shown as
					// "05:30".
					tv13.setText(StringUtilities.formatter00.format((long) val[2]
							/ 60000)
							+ ":"
							+ StringUtilities.formatter00
							.format((int) ((long) val[2] - 60000
									* ((long) val[2] / 60000)) / 1000));
					tv13.setLayoutParams(llop);
	
					TextView tv14 = (TextView) lloNom.findViewById(R.id.textView3);
					// Stretch speed in units per hour: distance in units divided by hours (ms /
					// 3.6e6). For example, 1000 m in 330000 ms in km mode gives 1 / 0.0917 ≈
					// 10.91.
					tv14.setText(StringUtilities.df2.format(val[0] / dist
							/ (val[2] / 3.6e6)));
					tv14.setLayoutParams(llop);
	
					TextView tv15 = (TextView) lloNom.findViewById(R.id.textView4);
					tv15.setText(StringUtilities.df2.format(val[3]
							* st.coefUnitsVelo));
					tv15.setLayoutParams(llop);
	
					TextView tv16 = (TextView) lloNom.findViewById(R.id.textView5);
					tv16.setText(StringUtilities.df2.format(val[4]));
					tv16.setLayoutParams(llop);
	
					TextView tv17 = (TextView) lloNom.findViewById(R.id.textView6);
					tv17.setText(StringUtilities.df2.format(val[5]));
					tv17.setLayoutParams(llop);
				}
			}
		}
	
		/**
		 * Builds the full-screen layout, nests the statistics panel inside frame Ll_1, and wires
		 * the partials toggle, the time/distance radio button and the graph button.
		 */
		private void setViews() {
			Window w = this.getWindow();
			w.setBackgroundDrawable(null);
			w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
			setContentView(R.layout.informe_track_ruta_total);
	
			FrameLayout ll = (FrameLayout) findViewById(R.id.Ll_1);
			
			// The panel is inflated separately and added to the frame. That lets the graph button
			// hide it while imv1, found in the outer layout, takes its place.
			rl=(RelativeLayout)getLayoutInflater().inflate(R.layout.informe_track_ruta, null);
			sc = (ScrollView) findViewById(R.id.Sc_1);
			ll.addView(rl);
			
			View vvv = ll.findViewById(R.id.Tv_16_1);
			vvv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (muestraTramos) {
						
						findViewById(R.id.rl_parciales).setVisibility(View.GONE);
					} else {
						
						displayPartials();
					}
					muestraTramos = !muestraTramos;
					
				}
			});
	
			imv1 = (ImageView) findViewById(R.id.Iv_1);
	
			RadioButton rb_t = (RadioButton) findViewById(R.id.Rb_time2);
	
			TextView tv_interval = (TextView) findViewById(R.id.Tv_text_sp);
			tv_interval.setText(getString(R.string.tex_interval) + ":"
					+ st.unitsAlt);
	
			sp = (Spinner) findViewById(R.id.Sp_int);
			Button bt_2 = (Button) findViewById(R.id.Bt_view2);
			rbhea = (CheckBox) findViewById(R.id.Rb_hea);
			final CheckBox rbalt = (CheckBox) findViewById(R.id.Rb_alt);
			final CheckBox rbvel = (CheckBox) findViewById(R.id.Rb_vel);
			final CheckBox rbinc = (CheckBox) findViewById(R.id.Rb_inc);
	
			// The heart graph exists only over time. Leaving time mode forces the heart box off,
			// and entering it re-enables the box only when the track has beats.
			rb_t.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked == false) {
						disableHeart(true);
					} else {
						disableHeart(false);
					}
				}
			});
	
			bt_2.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					// Nothing happens unless at least one series is ticked, so getGraph is never
					// asked for an empty graph from here.
					if (rbhea.isChecked() || rbalt.isChecked()
							|| rbvel.isChecked() || rbinc.isChecked()) {
						inGraph = true;
						rl.setVisibility(View.GONE);
						imv1.setVisibility(View.VISIBLE);
	
						// The checked time radio button selects mode 1, a time axis. Otherwise
						// mode 0 plots over distance.
						boolean modo = ((RadioButton) findViewById(R.id.Rb_time2))
								.isChecked() ? true : false;
	
						Bitmap bm = getGraph(rbhea.isChecked(), rbalt.isChecked(),
								rbvel.isChecked(), rbinc.isChecked(), modo ? 1 : 0);
						imv1.setImageBitmap(bm);
	
					}
				}
			});
		}
	
		/**
		 * Enables the heart checkbox only when force is false and the track's current heart log
		 * holds at least one beat. In every other case it unchecks and disables it.
		 */
		private void disableHeart(boolean force) {
	
			HeartBeatLog hb = tr.getCurrentHeartLog();
	
			if (force || hb == null || hb.bpm.size() == 0) {
				rbhea.setChecked(false);
				rbhea.setEnabled(false);
			} else
				rbhea.setEnabled(true);
	
		}
	
		/**
		 * Shows the header and middle figures for segment val, or for the whole track when val is
		 * -1, after storing the choice for getGraph. Durations are shown as hh:mm. For example,
		 * 5400000 ms gives 5400000 / 3600000 = 1 hour, then a 1800000 ms remainder / 60000 = 30,
		 * shown as "01:30".
		 */
		private void setSegment(int val) {
	
			segmentSelected = val;
			
			// Rechecks heart availability each time the segment changes, using the track's current
			// heart log.
			disableHeart(false);
			
			// This local reads the same singleton as the field.
			AppStatus st = AppStatus.getInstance();
		
			// CABECERA
			TextView tv_nombre = (TextView) findViewById(R.id.Tv_nombre);
			TextView tv_horaIni = (TextView) findViewById(R.id.Tv_hora_ini);
			TextView tv_horaFin = (TextView) findViewById(R.id.Tv_hora_fin);
			TextView tv_distancia = (TextView) findViewById(R.id.Tv_dist);
			TextView tv_vMedia = (TextView) findViewById(R.id.Tv_avgspeed);
			TextView tv_vMax = (TextView) findViewById(R.id.Tv_maxspeed);
			TextView tv_altMax = (TextView) findViewById(R.id.Tv_maxalt);
			TextView tv_altMin = (TextView) findViewById(R.id.Tv_minalt);
	
			// CINTURA
			TextView tv_vUp = (TextView) findViewById(R.id.Tv_speedup);
			TextView tv_vDown = (TextView) findViewById(R.id.Tv_speeddown);
			TextView tv_incUp = (TextView) findViewById(R.id.Tv_upalt);
			TextView tv_incDown = (TextView) findViewById(R.id.Tv_downalt);
			TextView tv_tUp = (TextView) findViewById(R.id.Tv_timeup);
			TextView tv_tDown = (TextView) findViewById(R.id.Tv_timedown);
			TextView tv_vMedMov = (TextView) findViewById(R.id.Tv_avgspeedMov);
			TextView tv_tMov = (TextView) findViewById(R.id.Tv_timeMov);
	
			// rellenado de datos
			if (val == -1) {
	
				if (tr.nombre != null) {
					tv_nombre.setText(tr.nombre);
				}
				tv_horaIni.setText(android.text.format.DateFormat.format(
						"MM/dd/yyyy kk:mm", tr.fechaInicio));
				// The end time comes from the last point, and the label is set only when one
				// exists.
				PuntoTrack pt = tr.ultimoPunto();
				if (pt != null)
					tv_horaFin.setText(android.text.format.DateFormat.format(
							"MM/dd/yyyy kk:mm", pt.time));
				tv_distancia.setText(StringUtilities.df1.format(tr.distanceTot
						* st.coefUnitsDist)
						+ st.unitsDist
						+ " ("
						+ StringUtilities.formatter00.format(tr.timeElapseTot
								/ 3600000l)
						+ ":"
						+ StringUtilities.formatter00
								.format((int) (tr.timeElapseTot - 3600000
										* (tr.timeElapseTot / 3600000l)) / 60000)
								+ ")");
				// Moving time is total elapsed time minus stopped time, formatted as hh:mm like
				// the distance line above.
				tv_tMov.setText(StringUtilities.formatter00
						.format((tr.timeElapseTot - tr.timeNoMovTot) / 3600000l)
						+ ":"
						+ StringUtilities.formatter00
								.format((int) (tr.timeElapseTot
										- tr.timeNoMovTot - 3600000 * ((tr.timeElapseTot - tr.timeNoMovTot) / 3600000l)) / 60000));
				tv_vMedia.setText(StringUtilities.df1.format(tr.avgSpeedTot
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				tv_vMedMov.setText(StringUtilities.df1.format(tr.avgSpeedMovTot
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				tv_vMax.setText(StringUtilities.df1.format(tr.maxSpeedTot
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				// The altitude labels are set only when the stored extremes are below
				// Integer.MAX_VALUE and above Integer.MIN_VALUE respectively.
				if (tr.minAltTot < Integer.MAX_VALUE)
					tv_altMin.setText((int) (tr.minAltTot * st.coefUnitsAlt)
							+ st.unitsAlt);
				if (tr.maxAltTot > Integer.MIN_VALUE)
					tv_altMax.setText((int) (tr.maxAltTot * st.coefUnitsAlt)
							+ st.unitsAlt);
				// Climb and descent rates divide by the up and down times, so both must be
				// positive. For example, 300 m climbed in 1800000 ms gives 300 * 3.6e6 / 1800000 =
				// 600 per hour.
				if (tr.timeDownTot > 0 && tr.timeUpTot > 0) {
					tv_vUp.setText(StringUtilities.df1.format(tr.upAltTot
							* st.coefUnitsAlt * 3.6e6 / tr.timeUpTot)
							+ st.unitsAlt + "/h");
					tv_vDown.setText(StringUtilities.df1.format(tr.downAltTot
							* st.coefUnitsAlt * 3.6e6 / tr.timeDownTot)
							+ st.unitsAlt + "/h");
				}
				tv_incUp.setText((int) (tr.upAltTot * st.coefUnitsAlt)
						+ st.unitsAlt);
				tv_incDown.setText((int) (tr.downAltTot * st.coefUnitsAlt)
						+ st.unitsAlt);
				long h = tr.timeUpTot / 3600000l;
				tv_tUp.setText(StringUtilities.formatter00.format(h)
						+ ":"
						+ StringUtilities.formatter00
								.format((tr.timeUpTot - 3600000l * h) / 60000));
				h = tr.timeDownTot / 3600000l;
				tv_tDown.setText(StringUtilities.formatter00.format(h)
						+ ":"
						+ StringUtilities.formatter00
								.format((tr.timeDownTot - 3600000l * h) / 60000));
	
			} else {
				// Per-segment branch. A segment without a name is labelled with the receptor
				// string, and its end time is start plus elapsed time.
				TrackSeg ts = tr.segmentos.get(val);
	
				if (ts.name != null) {
					tv_nombre.setText(ts.name);
				} else {
					tv_nombre.setText(getString(R.string.receptor));
				}
				tv_horaIni.setText(android.text.format.DateFormat.format(
						"MM/dd/yyyy kk:mm", ts.timeStart));
				tv_horaFin.setText(android.text.format.DateFormat.format(
						"MM/dd/yyyy kk:mm", ts.timeStart + ts.timeElapse));
				tv_distancia.setText(StringUtilities.df1.format(ts.distance
						* st.coefUnitsDist)
						+ st.unitsDist
						+ " ("
						+ StringUtilities.formatter00.format(ts.timeElapse
								/ 3600000l)
						+ ":"
						+ StringUtilities.formatter00
						.format((int) (ts.timeElapse - 3600000 * (ts.timeElapse / 3600000l)) / 60000)
						+ ")");
				tv_vMedia.setText(StringUtilities.df1.format(ts.avgSpeed
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				tv_vMedMov.setText(StringUtilities.df1.format(ts.avgSpeedMov
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				tv_vMax.setText(StringUtilities.df1.format(ts.maxSpeed
						* st.coefUnitsVelo)
						+ st.unitsVelo);
				if (ts.minAlt < Integer.MAX_VALUE)
					tv_altMin.setText((int) (ts.minAlt * st.coefUnitsAlt)
							+ st.unitsAlt);
				if (ts.maxAlt > Integer.MIN_VALUE)
					tv_altMax.setText((int) (ts.maxAlt * st.coefUnitsAlt)
							+ st.unitsAlt);
				if (ts.timeDown > 0 && ts.timeUp > 0) {
					tv_vUp.setText(StringUtilities.df1.format(ts.upAlt
							* st.coefUnitsAlt * 3.6e6 / ts.timeUp)
							+ st.unitsAlt + "/h");
					tv_vDown.setText(StringUtilities.df1.format(ts.downAlt
							* st.coefUnitsAlt * 3.6e6 / ts.timeDown)
							+ st.unitsAlt + "/h");
				}
				tv_tMov.setText(StringUtilities.formatter00
						.format((ts.timeElapse - ts.timeNoMov) / 3600000l)
						+ ":"
						+ StringUtilities.formatter00
						.format((int) (ts.timeElapse - ts.timeNoMov - 3600000 * ((ts.timeElapse - ts.timeNoMov) / 3600000l)) / 60000));
				tv_incUp.setText((int) (ts.upAlt * st.coefUnitsAlt) + st.unitsAlt);
				tv_incDown.setText((int) (ts.downAlt * st.coefUnitsAlt)
						+ st.unitsAlt);
				long h = ts.timeUp / 3600000l;
				tv_tUp.setText(StringUtilities.formatter00.format(h)
						+ ":"
						+ StringUtilities.formatter00
								.format((ts.timeUp - 3600000l * h) / 60000l));
				h = ts.timeDown / 3600000l;
				tv_tDown.setText(StringUtilities.formatter00.format(h)
						+ ":"
						+ StringUtilities.formatter00
								.format((ts.timeDown - 3600000l * h) / 60000l));
			}
		}
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// While a graph is shown, back restores the statistics panel and consumes the key
			// instead of leaving the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && inGraph) {
				inGraph = false;
				imv1.setVisibility(View.GONE);
				rl.setVisibility(View.VISIBLE);
				return true;
			}
			return super.onKeyDown(keyCode, event);
	
		}
	
		/**
		 * Sets a submenu icon and swallows any Throwable, so a failure here never breaks menu
		 * creation.
		 */
		private void setIcon(SubMenu menu, int icon) {
			try {
				menu.setIcon(icon);
			} catch (Throwable e) {
				// unexpected
			}
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
	
			// Item ids 499 and MENU_EXPORT must match the cases in onOptionsItemSelected.
			SubMenu sb = menu.addSubMenu(Menu.NONE, 499, Menu.NONE, getString(R.string.select_segment));
			setIcon(sb, android.R.drawable.ic_menu_set_as);
	
			
			sb = menu.addSubMenu(Menu.NONE, ConstantesActividades.MENU_EXPORT, Menu.NONE, getString(R.string.export_stats));
			setIcon(sb, android.R.drawable.ic_menu_save);
			
			return true;
		}
	
		public boolean onOptionsItemSelected(MenuItem item) {
	
			switch (item.getItemId()) {
			// Opens the segment list built by onCreateDialog for the same id.
			case 499:
	
	
				showDialog(2222);
				break;
			case ConstantesActividades.MENU_EXPORT:
	
				export();
	
				break;
			default:
				return false;
			}
			return true;
		}
	
		/**
		 * Builds the segment chooser. Entry 0 is "all", and entry j is segment j-1, so which - 1
		 * maps directly to setSegment, with 0 becoming -1 for the whole track. The first segment
		 * is always labelled with the receptor string, and later unnamed ones get "segment j".
		 */
		protected Dialog onCreateDialog(int id) {
			if (id == 2222) {
				int i = tr.segmentos.size();
				String[] segs = new String[i + 1];
				segs[0] = getString(R.string.all);
				String name;
				for (int j = 1; j <= i; j++) {
					name = tr.segmentos.get(j - 1).name;
					if (j == 1)
						segs[j] = getString(R.string.receptor);
					else if (name == null)
						segs[j] = getString(R.string.segmento) + " " + j;
					else
						segs[j] = name;
	
				}
				return new AlertDialog.Builder(ActivityStats.this)
						.setTitle(R.string.select_segment)
						.setItems(segs,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
	
										setSegment(which - 1);
	
									}
								}).create();
			}
	
			return null;
	
		}
	
		/**
		 * Writes the report off the UI thread, then posts a success or failure toast back with
		 * runOnUiThread. It does nothing more if the folder cannot be created.
		 */
		private void export() {
	
			Toast.makeText(getApplicationContext(), R.string.proceso_largo,
					Toast.LENGTH_LONG).show();
			new Thread() {
				public void run() {
					Bitmap bm;
					
					// The folder name comes from the track name with invalid characters replaced.
					// A clash with an existing entry is avoided by appending the current time in
					// ms.
					String name = "OruxMaps_"
							+ Utilities.reemplazaCharNoValidos(tr.nombre);
					File f = new File(st.directorioRutas, name);
	
					if (f.exists()) {
						name += "_" + System.currentTimeMillis();
						f = new File(st.directorioRutas, name);
					}
	
					if (f.mkdir()) {
	
						File f2 = new File(f, "images");
						f2.mkdir();
	
						File page = new File(f, "index.html");
	
						FileOutputStream file = null;
						BufferedWriter fw = null;
						try {
							file = new FileOutputStream(page);
							fw = new BufferedWriter(
									new OutputStreamWriter(file, "UTF8"));
	
							fw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
							fw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n");
							fw.write("<head>\n");
							fw.write("<meta name=\"author\" content=\"OruxMaps\"/>\n");
							fw.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
							fw.write("</head>\n");
							fw.write("<body>\n");
							fw.write("<div align=\"center\">");
							fw.write(Utilities.generaStats(tr));
							fw.write("</div>");
							fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + ", " + getString(R.string.graph_incl) + ", " + getString(R.string.graph_velo) + " ("+ getString(R.string.over_dist)+") " + "</p><br />");
							// Each graph is saved under images/ with a name built from the current
							// time and linked with a relative src, so the HTML only resolves while
							// kept next to that folder. The first graph combines altitude, speed
							// and slope over distance.
							bm = getGraph(true, true, true, true, 0);
							String gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							File out = new File(f2, gname);
							imageToFile(out, bm);
							
							
							fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + " ("+ getString(R.string.over_dist)+") " + "</p><br />");
							bm = getGraph(false, true, false, false, 0);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_velo) + " ("+ getString(R.string.over_dist)+") " + "</p><br />");
							bm = getGraph(false, false, true, false, 0);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_incl) + " ("+ getString(R.string.over_dist)+") " + "</p><br />");
							bm = getGraph(false, false, false, true, 0);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + ", " + getString(R.string.graph_heart) + ", " + getString(R.string.graph_incl) + ", " + getString(R.string.graph_velo) + " ("+ getString(R.string.over_time)+") " + "</p><br />");
							// Time-axis graphs follow. Heart rate is included in the combined one
							// only when getGraph finds beats.
							bm = getGraph(true, true, true, true, 1);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							// With only the heart series requested, getGraph returns null when
							// there are no beats, so this section is written only when data
							// exists.
							bm = getGraph(true, false, false, false, 1);
							if (bm != null) {
								fw.write("<p align=\"center\">" + getString(R.string.graph_heart) + " ("+ getString(R.string.over_time)+") " + "</p><br />");
								gname = "graph_" + System.currentTimeMillis() + ".png";
								fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
								out = new File(f2, gname);
								imageToFile(out, bm);
							}
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + " ("+ getString(R.string.over_time)+") " + "</p><br />");
							bm = getGraph(false, true, false, false, 1);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_velo) + " ("+ getString(R.string.over_time)+") " + "</p><br />");
							bm = getGraph(false, false, true, false, 1);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.graph_incl) + " ("+ getString(R.string.over_time)+") " + "</p><br />");
							bm = getGraph(false, false, false, true, 1);
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
	
							fw.write("<p align=\"center\">" + getString(R.string.parciales) + "</p><br />");
							fw.write("<div align=\"center\">" + Utilities.generaStatsPartials(tr) + "</div><br />");
							
							// Per-segment tables are added only when there is more than one
							// segment, since a single one would repeat the track totals.
							if (tr.segmentos.size() > 1) {
								fw.write("<h2 align=\"center\">" + getString(R.string.segmento) + "</h2><br />");
								fw.write("<div align=\"center\">");
								for (TrackSeg seg : tr.segmentos)
									fw.write(Utilities.generaStats(seg));
								fw.write("</div><br />");
							}
	
							fw.write("</body>\n");
							fw.write("</html>\n");
	
							fw.flush();
							fw.close();
							
							// Zips the finished folder next to itself as name.zip. A zip failure
							// is only logged, and the success toast still follows.
							try {
								ZipperUtil ps=new ZipperUtil();
								ps.compressDirectory(f.getAbsolutePath(), f.getParent()+File.separator+name+".zip");
							} catch (Exception e) {
								Log.e(TAG, "error zipping-->"+tr.nombre);
							}
								
								
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
	
									Toast.makeText(
											getApplicationContext(),
											R.string.stats_exported_ok,
											Toast.LENGTH_SHORT).show();
								}
							});
	
						} catch (Exception e) {
							// On any error the writer and stream are closed, with their own
							// failures ignored, and the failure toast is shown.
							Log.e("oruxmaps-->", "error creando stats:" + f);
							try {
								if (fw != null)
									fw.close();
							} catch (Exception e2) {
							}
							try {
								if (file != null)
									file.close();
							} catch (Exception e2) {
							}
							
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
	
									Toast.makeText(
											getApplicationContext(),
											R.string.stats_exported_ko,
											Toast.LENGTH_SHORT).show();
								}
							});
	
						}
					}
				}
			}.start();
	
		}
	
		/**
		 * Writes bmp as a PNG to filename. The stream is closed in finally, and any exception,
		 * including one from a null bitmap, is swallowed.
		 */
		private void imageToFile(File filename, Bitmap bmp) {
			FileOutputStream out;
			try {
				out = new FileOutputStream(filename);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				
			}
	
		}
	
		/**
		 * Draws the selected series as stacked plots on one bitmap. Each series is gathered from
		 * every selected segment, with shared max and min values, then handed to graficaAlt with
		 * the bitmap so far and a slot number pos that grows by one per plotted series. It returns
		 * null if no series is drawn.
		 */
		private Bitmap getGraph(boolean rbhea, boolean rbalt, boolean rbvel, boolean rbinc, int modo) {
	
			Bitmap bm = null;
			Formatter form;
			String unitsX;
			String titleX;
			float coefX;
	
			// Mode 0 plots over distance in display units. Mode 1 plots over time, formatting ms
			// as hh:mm, so 5400000 becomes "01:30".
			if (modo == 0) { // dist
				unitsX = st.unitsDist;
				titleX = "d";
				coefX = (float) st.coefUnitsDist;
				form = new Analyzator.Formatter();
			} else { // time
				unitsX = "";
				titleX = "t";
				coefX = 1;
				form = new Analyzator.Formatter() {
					
					@Override
					public String formatea(float val) {
						int h= (int) (val/3600000f);
						return StringUtilities.formatter00.format(h)+":"+
								StringUtilities.formatter00.format(((int)val-3600000*h)/60000);
					}
				};
			}
	
			// Sizes the image from the scroll view, swapping the values so the larger one is
			// always the width.
			int ancho = sc.getWidth();
			int alto = sc.getHeight();
	
			if (alto > ancho) {
				int temp = alto;
				alto = ancho;
				ancho = temp;
			}
	
			// Converts the spinner value from display altitude units to the track's units by
			// dividing by coefUnitsAlt.
			float intervalo = (float) (Float.parseFloat(sp.getSelectedItem()
					.toString()) / st.coefUnitsAlt);
	
			int cont = tr.segmentos.size();
			ArrayList<float[]> xx = new ArrayList<float[]>(cont);
			ArrayList<float[]> yy = new ArrayList<float[]>(cont);
			// The extremes start at the opposite limits, so the first segment's values always
			// replace them.
			float maxVal = -Float.MAX_VALUE;
			float minVal = Float.MAX_VALUE;
			int j;
			float dips = getResources().getDisplayMetrics().density;
			int pos = 0;
			if (rbalt) {
	
				for (j = 0; j < cont; j++) {
					if (segmentSelected == -1 || j == segmentSelected) {
						Wrapper wp = Analyzator.calculaAltGraph(
								tr.segmentos.get(j).trackPoints, null, modo);
						xx.add(wp.x);
						yy.add(wp.y);
						if (wp.maxVal > maxVal)
							maxVal = wp.maxVal;
						if (wp.minVal < minVal)
							minVal = wp.minVal;
					}
				}
				bm = Analyzator.graficaAlt(bm, dips, "Alt", st.unitsAlt,
						(float) st.coefUnitsAlt, titleX, unitsX, coefX, form, pos,
						xx, yy, ancho, alto, maxVal, minVal, -1);
				pos++;
			}
	
			if (rbvel) {
	
				// Each series resets the arrays and extremes, so the values from one series never
				// affect the scale of another.
				xx.clear();
				yy.clear();
				maxVal = -Float.MAX_VALUE;
				minVal = Float.MAX_VALUE;
	
				for (j = 0; j < cont; j++) {
					if (segmentSelected == -1 || j == segmentSelected) {
						Wrapper wp = Analyzator.calculaVelosGraph(
								tr.segmentos.get(j).trackPoints, modo,
								intervalo);
						xx.add(wp.x);
						yy.add(wp.y);
						if (wp.maxVal > maxVal)
							maxVal = wp.maxVal;
						if (wp.minVal < minVal)
							minVal = wp.minVal;
					}
				}
	
				// The speed plot's lower bound is fixed at 0 rather than the data minimum.
				bm = Analyzator.graficaAlt(bm, dips, "Vel", st.unitsVelo,
						(float) st.coefUnitsVelo, titleX, unitsX, coefX, form,
						pos, xx, yy, ancho, alto, maxVal, 0, -1);
				pos++;
			}
	
			if (rbinc) {
	
				xx.clear();
				yy.clear();
				maxVal = -Float.MAX_VALUE;
				minVal = Float.MAX_VALUE;
	
				for (j = 0; j < cont; j++) {
					if (segmentSelected == -1 || j == segmentSelected) {
						Wrapper wp = Analyzator.calculaInclGraph(
								tr.segmentos.get(j).trackPoints, modo,
								intervalo);
						xx.add(wp.x);
						yy.add(wp.y);
						if (wp.maxVal > maxVal)
							maxVal = wp.maxVal;
						if (wp.minVal < minVal)
							minVal = wp.minVal;
					}
				}
				// Slope uses a coefficient of 100 with a " %" unit.
				bm = Analyzator.graficaAlt(bm, dips, "Incl", " %", 100,
						titleX, unitsX, coefX, form, pos, xx, yy,
						ancho, alto, maxVal, minVal, -1);
				pos++;
			}
	
			// BPM
			HeartBeatLog hb = tr.getCurrentHeartLog();
			// Heart rate is plotted only over time and only when beats exist, whatever the
			// checkbox says.
			if (rbhea && modo == 1 && hb != null && hb.bpm.size() > 0) {
				xx.clear();
				yy.clear();
				maxVal = -Float.MAX_VALUE;
				minVal = Float.MAX_VALUE;
				long from = 0, to = 0;
				boolean match = false;
				for (j = 0; j < cont; j++) {
	
					if (segmentSelected == -1 || j == segmentSelected) {
						// The beat window for each segment runs from its first to its last point
						// time. A segment with no points keeps from and to at 0.
						int size = tr.segmentos.get(j).trackPoints.size();
						if (size > 0) {
							from = tr.segmentos.get(j).trackPoints.get(0).time;
							to = tr.segmentos.get(j).trackPoints.get(size - 1).time;
						}
	
						if (hb != null) {
							Wrapper wp = Analyzator.calculaBpmGraph(hb, 0,
									from, to);
							if (wp.x != null && wp.x.length > 0) {
								xx.add(wp.x);
								yy.add(wp.y);
								if (wp.maxVal > maxVal)
									maxVal = wp.maxVal;
								if (wp.minVal < minVal)
									minVal = wp.minVal;
								match = true;
							}
						}
						// When showing all segments and a segment has no beats in its window, a
						// one-point series with value 0 at x = to - from is added in its place.
						if (!match && segmentSelected == -1) {
							Wrapper wp = new Wrapper();
							wp.x = new float[1];
							wp.x[0] = to - from;
							wp.y = new float[1];
							wp.y[0] = 0;
							xx.add(wp.x);
							yy.add(wp.y);
						}
	
						// Resets the per-segment state so the next segment's match and window
						// start fresh.
						match = false;
						from = 0;
						to = 0;
	
					}
				}
	
				// This is the last possible plot, so pos is not advanced after it.
				bm = Analyzator.graficaAlt(bm, dips, "Bpm", " ", 1f, titleX,
						unitsX, coefX, form, pos, xx, yy, ancho, alto,
						maxVal, minVal, -1);
	
			}
	
			return bm;
		}
	
	}
