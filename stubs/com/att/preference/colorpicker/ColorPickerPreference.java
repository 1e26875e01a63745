/*
 * Stand-in for com.att.preference.colorpicker.ColorPickerPreference (outside colour picker library, not
 * available), written from its callers: a Preference, declared in the preference XML by its class name,
 * that shows the chosen colour and, when tapped, a dialog built in code with a few colour swatches and
 * an #AARRGGBB field. The colour is stored as an int and handed to the change listener as an Integer.
 */
package com.att.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference {
	private static final int[] MUESTRAS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
			Color.MAGENTA, Color.BLACK, Color.WHITE, Color.GRAY, 0xffff8000, 0xff800080, 0xff804000 };

	private int valor = Color.BLACK;

	public ColorPickerPreference(Context context) {
		super(context);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Takes a colour resource, a decimal int or a "#..."/"0x..." hex string.
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			this.valor = getPersistedInt(this.valor);
		} else {
			this.valor = (Integer) defaultValue;
			persistInt(this.valor);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// A swatch of the current colour in the widget area of the row.
		ViewGroup widget = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (widget != null) {
			widget.removeAllViews();
			View muestra = new View(getContext());
			muestra.setBackgroundColor(this.valor);
			int lado = (int) (32 * getContext().getResources().getDisplayMetrics().density);
			widget.addView(muestra, new ViewGroup.LayoutParams(lado, lado));
			widget.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		Context ctx = getContext();
		final EditText hex = new EditText(ctx);
		hex.setSingleLine(true);
		hex.setText(convertToARGB(this.valor));

		LinearLayout caja = new LinearLayout(ctx);
		caja.setOrientation(LinearLayout.VERTICAL);
		LinearLayout fila = null;
		int lado = (int) (40 * ctx.getResources().getDisplayMetrics().density);
		for (int i = 0; i < MUESTRAS.length; i++) {
			if (i % 6 == 0) {
				fila = new LinearLayout(ctx);
				caja.addView(fila);
			}
			final int color = MUESTRAS[i];
			View muestra = new View(ctx);
			muestra.setBackgroundColor(color);
			muestra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hex.setText(convertToARGB(color));
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
			lp.setMargins(4, 4, 4, 4);
			fila.addView(muestra, lp);
		}
		caja.addView(hex);

		new AlertDialog.Builder(ctx).setTitle(getTitle()).setView(caja)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							guarda(Color.parseColor(hex.getText().toString().trim()));
						} catch (IllegalArgumentException e) {
							// Not a colour: the stored one stays.
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void guarda(int color) {
		if (callChangeListener(Integer.valueOf(color))) {
			this.valor = color;
			persistInt(color);
			notifyChanged();
		}
	}

	/**
	 * @return the colour as "#AARRGGBB".
	 */
	public static String convertToARGB(int color) {
		return String.format("#%08X", color);
	}
}
