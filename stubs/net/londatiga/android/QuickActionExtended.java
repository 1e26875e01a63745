/*
 * Stand-in for net.londatiga.android.QuickActionExtended (outside quick-action library, not available):
 * the action items as a scrolling grid of three columns, icon above the title.
 */
package net.londatiga.android;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class QuickActionExtended extends CustomPopupWindow {
	private static final int COLUMNAS = 3;

	public QuickActionExtended(View anchor) {
		super(anchor);
	}

	@Override
	protected View creaContenido() {
		LinearLayout rejilla = new LinearLayout(this.context);
		rejilla.setOrientation(LinearLayout.VERTICAL);
		LinearLayout fila = null;
		for (int i = 0; i < this.actionItems.size(); i++) {
			if (i % COLUMNAS == 0) {
				fila = new LinearLayout(this.context);
				rejilla.addView(fila);
			}
			fila.addView(creaVistaItem(this.actionItems.get(i), true), new LinearLayout.LayoutParams(dp(96),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroller = new ScrollView(this.context);
		scroller.addView(rejilla);
		return scroller;
	}
}
