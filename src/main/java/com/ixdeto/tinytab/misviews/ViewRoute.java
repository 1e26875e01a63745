/*
 * Scrolling form of route-start options with two modes, following the route or navigating by
 * waypoints, plus check boxes for reversing, alarms and a new track. The two mode buttons are kept
 * mutually exclusive by their own listeners. Checking one unchecks the other, enables its own
 * options, and disables and clears the other's. nuevoTrack is never touched by either mode.
 * Callers read the choices through the is getters.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.ixdeto.tinytab.R;

/**
 * Vista con las opciones de inicio de ruta
 */
public class ViewRoute extends ScrollView {
	private RadioButton rbSeguirRuta;
	private RadioButton rbWptNav;

	private CheckBox invertir;
	private CheckBox alarmaRuta;
	private CheckBox alarmaWptSeguir;
	private CheckBox alarmaWptWptNav;
	private CheckBox nuevoTrack;

	/**
	 * hasRoute false hides the follow-route button and its three options, and hasWPts false hides
	 * waypoint navigation and its alarm. The XML constructors show everything.
	 */
	public ViewRoute(Context context,boolean hasWPts, boolean hasRoute) {
		super(context);
		init(context,hasWPts,hasRoute);
	}

	public ViewRoute(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,true,true);
	}

	public ViewRoute(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,true,true);
	}

	private void init(Context context,boolean hasWPts, boolean hasRoute) {
		View.inflate(context, R.layout.route_starter, this);
		invertir = (CheckBox) findViewById(R.id.checkBox1);
		alarmaRuta = (CheckBox) findViewById(R.id.checkBox2);
		alarmaWptSeguir = (CheckBox) findViewById(R.id.checkBox3);
		alarmaWptWptNav = (CheckBox) findViewById(R.id.checkBox5);
		// Only the waypoint-navigation alarm is disabled here, and the other boxes keep their
		// layout state until a mode is checked.
		alarmaWptWptNav.setEnabled(false);
		nuevoTrack = (CheckBox) findViewById(R.id.checkBox6);

		rbSeguirRuta = (RadioButton) findViewById(R.id.radioButton1);
		rbWptNav = (RadioButton) findViewById(R.id.radioButton2);

		if (!hasRoute){
			rbSeguirRuta.setVisibility(View.GONE);
			invertir.setVisibility(View.GONE);
			alarmaRuta.setVisibility(View.GONE);
			alarmaWptSeguir.setVisibility(View.GONE);
		}
		
		if (!hasWPts){
			rbWptNav.setVisibility(View.GONE);
			alarmaWptWptNav.setVisibility(View.GONE);
		}
		
		rbSeguirRuta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a check reacts. The false event fired when the other listener unchecks this
				// button is ignored, so the two listeners do not trigger each other endlessly.
				if (isChecked) {
					invertir.setEnabled(true);
					alarmaRuta.setEnabled(true);
					alarmaWptSeguir.setEnabled(true);
					alarmaWptWptNav.setEnabled(false);
					rbWptNav.setChecked(false);
					alarmaWptWptNav.setChecked(false);
				}
			}
		});
		
		rbWptNav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					invertir.setEnabled(false);
					alarmaRuta.setEnabled(false);
					alarmaWptSeguir.setEnabled(false);
					alarmaWptWptNav.setEnabled(true);
					
					// Unchecking the route button fires its listener with false, which does
					// nothing. The route options are cleared here so that they are not reported
					// together with waypoint navigation.
					rbSeguirRuta.setChecked(false);
					invertir.setChecked(false);
					alarmaRuta.setChecked(false);
					alarmaWptSeguir.setChecked(false);
				}
			}
		});

	}

	/**
	 * Returns false when neither mode is checked as well as when route following is checked.
	 */
	public boolean isWptNav() {
		return rbWptNav.isChecked();
	}

	public boolean isInvertir() {
		return invertir.isChecked();
	}

	public boolean isAlarmaRuta() {
		return alarmaRuta.isChecked();
	}

	public boolean isAlarmaWptSeguir() {
		return alarmaWptSeguir.isChecked();
	}

	public boolean isAlarmaWptWptNav() {
		return alarmaWptWptNav.isChecked();
	}

	public boolean isNuevoTrack() {
		return nuevoTrack.isChecked();
	}

}
