/*
 * Scrolling form for entering a target point either as latitude and longitude or as UTM zone,
 * easting, northing and hemisphere. A radio group picks the mode, and its listener records the
 * checked id in modo, swaps the labels and the zone row, and converts whatever is already typed
 * into the new mode in place, using the datum held by AppStatus. getLatLon reads the fields
 * according to modo and returns WGS84 latitude and longitude.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.CoordUtil;

/**
 * Goto page view
 */
public class ViewGoto extends ScrollView {
	private EditText et_wpt_lat, et_wpt_lon, et_wpt_utm_z;
	private Spinner sp_ns;
	private TextView tv_lat, tv_lon;
	/**
	 * Id of the checked radio button, and only the listener sets it. It stays 0 until the user
	 * changes the selection, and calcula then reads the fields as degrees.
	 */
	private int modo;
	private LinearLayout llo_utm;

	public ViewGoto(Context context) {
		super(context);
		init(context);
	}

	public ViewGoto(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewGoto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.gotopointgrad3, this);

		llo_utm = (LinearLayout) findViewById(R.id.Ll_utmZone);

		et_wpt_lat = (EditText) findViewById(R.id.EditTextLat);
		et_wpt_lon = (EditText) findViewById(R.id.EditTextLon);
		et_wpt_utm_z = (EditText) findViewById(R.id.Et_utmZone);

		sp_ns = (Spinner) findViewById(R.id.Sp_ns);

		tv_lat = (TextView) findViewById(R.id.Tv_lat);
		tv_lon = (TextView) findViewById(R.id.Tv_lon);

		RadioGroup rg_coord = (RadioGroup) findViewById(R.id.RadioGroup01);
		rg_coord.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int modo) {
				ViewGoto.this.modo = modo;
				if (modo == R.id.Rb_coord_utm) {
					llo_utm.setVisibility(View.VISIBLE);
					tv_lat.setText(R.string.ynort);
					tv_lon.setText(R.string.xeast);
				} else {
					llo_utm.setVisibility(View.GONE);
					tv_lat.setText(R.string.lat);
					tv_lon.setText(R.string.lon);
				}

				Editable latt = et_wpt_lat.getText();
				Editable lont = et_wpt_lon.getText();
				Editable zont = et_wpt_utm_z.getText();

				// The labels have already switched. If lat or lon is empty there is nothing to
				// convert, so the fields are left as they are.
				if (latt == null || latt.length() <= 0 || lont == null || lont.length() <= 0) {
					return;
				}

				double res[];
				switch (modo) {
				case R.id.Rb_coord_degrees:
					try {
						// Without a zone the UTM text cannot be converted, and it stays in the
						// fields under the degree labels.
						if (zont == null || zont.length() <= 0)
							break;

						// In UTM mode the lon field holds the easting and the lat field the
						// northing, matching the labels set above.
						res = CoordUtil.fromUtm(Integer.parseInt(zont.toString()), Double.parseDouble(lont.toString()),
								Double.parseDouble(latt.toString()), sp_ns.getSelectedItemPosition() == 0);

						double[] to = new double[2];

						// toWGS84 writes latitude into to[0] and longitude into to[1], which are
						// then formatted back into the matching fields.
						AppStatus.getInstance().datum.toWGS84(new double[] { res[0], res[1] }, to);

						et_wpt_lat.setText(CoordUtil.formateaLat(to[0], 0));
						et_wpt_lon.setText(CoordUtil.formateaLon(to[1], 0));
					} catch (Exception e) {
					}
					break;
				case R.id.Rb_coord_utm:
					try {
						// Parse or conversion failures are swallowed and the text stays as typed. The
						// degrees are WGS84; the UTM fields are in the chosen datum, as calcula reads them.
						double[] dat = AppStatus.getInstance().datum.fromWGS84(new double[] {
								CoordUtil.leeCoordenada(et_wpt_lat.getText().toString()),
								CoordUtil.leeCoordenada(et_wpt_lon.getText().toString()) }, new double[2]);
						// Going by where each value is written below, res[0] is the zone, res[1]
						// the easting and res[2] the northing.
						res = CoordUtil.toUtm(dat[0], dat[1]);

						et_wpt_lat.setText(String.valueOf(res[2]));
						et_wpt_lon.setText(String.valueOf(res[1]));
						et_wpt_utm_z.setText(String.valueOf((int) res[0]));

						// Position 0 is the one fromUtm receives as true: the northern hemisphere.
						sp_ns.setSelection(dat[0] >= 0 ? 0 : 1);
					} catch (Exception e) {
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * @return latlon[0]=lat,latlon[1]=lon
	 * @throws Exception
	 */
	public double[] getLatLon() throws Exception {
		double ret[] = calcula();
		return ret;
	}

	private double[] calcula() throws Exception {
		Editable latt = et_wpt_lat.getText();
		Editable lont = et_wpt_lon.getText();
		Editable zont = et_wpt_utm_z.getText();
		double ret[];
		if (modo == R.id.Rb_coord_utm) {
			// Integer.parseInt and Double.parseDouble throw on an empty or malformed field, and
			// getLatLon passes that exception on to its caller.
			double res[] = CoordUtil.fromUtm(Integer.parseInt(zont.toString()), Double.parseDouble(lont.toString()),
					Double.parseDouble(latt.toString()), sp_ns.getSelectedItemPosition() == 0);

			ret = new double[2];
			AppStatus.getInstance().datum.toWGS84(new double[] { res[0], res[1] }, ret);

		} else {
			// Any mode other than UTM, including the initial 0, reads the fields as degree text
			// through leeCoordenada.
			ret = new double[] { CoordUtil.leeCoordenada(latt.toString()), CoordUtil.leeCoordenada(lont.toString()) };
		}
		return ret;
	}

	/**
	 * Clears only the text, so the mode, the labels and the hemisphere spinner keep their current
	 * state.
	 */
	public void reset() {
		et_wpt_lat.setText("");
		et_wpt_lon.setText("");
		et_wpt_utm_z.setText("");
	}

}
