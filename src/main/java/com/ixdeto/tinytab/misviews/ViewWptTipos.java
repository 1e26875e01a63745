/*
 * Builds the list of waypoint types as buttons, one for each entry of PuntoInteresMapa.tiposWpts,
 * all wired to the click listener given at construction.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;

import java.util.ArrayList;

public class ViewWptTipos {
	private android.view.View.OnClickListener ocl1;
	private Context context;

	public ViewWptTipos(Context context, android.view.View.OnClickListener ocl1) {
		this.ocl1=ocl1;
		this.context = context;
	}

	/**
	 * Each call inflates a new, unattached view tree and fills it, so two calls give two separate
	 * lists. Types with tipo 1 go to the first container and all others go to the second.
	 */
	public View get() {
		ScrollView llo = (ScrollView) View.inflate(context, R.layout.wpt_tipos, null);

		LinearLayout ll1 = (LinearLayout) llo.findViewById(R.id.Ll_1);
		LinearLayout ll2 = (LinearLayout) llo.findViewById(R.id.Ll_2);

		ArrayList<PuntoInteresMapa.TiposWpts.TipoWpt> tw = PuntoInteresMapa.tiposWpts.getTiposWpt();

		for (PuntoInteresMapa.TiposWpts.TipoWpt t : tw) {
			if(t.tipo==1)
				visitaNodo(ll1, ocl1,t);
			else
				visitaNodo(ll2, ocl1,t);
		}
		return llo;
	}

	private void visitaNodo(LinearLayout ll_container, android.view.View.OnClickListener ocl, PuntoInteresMapa.TiposWpts.TipoWpt tw) {
		Button tv = new Button(context);
		// The type is stored as the tag, so the view handed to the shared listener carries its
		// entry.
		tv.setTag(tw);
		tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fondo_boton_select));
		tv.setPadding(8, 8, 8, 8);
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);

		tv.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setText(tw.nombre);

		tv.setTextColor(Color.WHITE);
		// Only the first icon is shown, to the right of the text, and only when it is not null.
		Bitmap res = tw.getIcono()[0];
		if (res != null) {
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(res), null);
		}

		tv.setOnClickListener(ocl);
		ll_container.addView(tv);

	}
}
