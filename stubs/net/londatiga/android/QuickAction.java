/*
 * Stand-in for net.londatiga.android.QuickAction (outside quick-action library, not available): the
 * action items as a scrolling vertical list, icon left of the title.
 */
package net.londatiga.android;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class QuickAction extends CustomPopupWindow {

	public QuickAction(View anchor) {
		super(anchor);
	}

	@Override
	protected View creaContenido() {
		LinearLayout lista = new LinearLayout(this.context);
		lista.setOrientation(LinearLayout.VERTICAL);
		for (ActionItem item : this.actionItems) {
			lista.addView(creaVistaItem(item, false), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroller = new ScrollView(this.context);
		scroller.addView(lista);
		return scroller;
	}
}
