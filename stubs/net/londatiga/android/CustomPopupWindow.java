/*
 * Stand-in for net.londatiga.android.CustomPopupWindow (outside quick-action library, not available),
 * written from its callers: a PopupWindow tied to an anchor view that shows a list of ActionItems and
 * calls the listener of the one the user taps. The views are built in code; subclasses lay them out.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class CustomPopupWindow {
	public static final int ANIM_GROW_FROM_CENTER = 3;

	protected final View anchor;
	protected final Context context;
	protected final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	protected final PopupWindow window;
	private int animStyle;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		this.context = anchor.getContext();
		this.window = new PopupWindow(this.context);
		// A background lets a touch outside the popup close it.
		this.window.setBackgroundDrawable(new ColorDrawable(Color.rgb(48, 48, 48)));
		this.window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setTouchable(true);
		this.window.setFocusable(true);
		this.window.setOutsideTouchable(true);
	}

	/**
	 * @return the view holding one view per action item (see creaVistaItem).
	 */
	protected abstract View creaContenido();

	public void addActionItem(ActionItem action) {
		this.actionItems.add(action);
	}

	/**
	 * @param animStyle
	 *            ANIM_GROW_FROM_CENTER, or any other value for the window's default animation.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Shows the popup next to the anchor view.
	 */
	public void show() {
		prepara();
		this.window.showAsDropDown(this.anchor);
	}

	/**
	 * Shows the popup with its top left corner at the given screen position.
	 */
	public void show(int x, int y) {
		prepara();
		this.window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		this.window.dismiss();
	}

	private void prepara() {
		this.window.setAnimationStyle(this.animStyle == ANIM_GROW_FROM_CENTER ? android.R.style.Animation_Dialog : -1);
		this.window.setContentView(creaContenido());
	}

	protected int dp(int v) {
		return (int) (v * this.context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * @return the view of one item: its title with its icon at the left, or on top when iconoArriba. The
	 *         view's tag is the item and a click calls the item's listener.
	 */
	protected TextView creaVistaItem(ActionItem item, boolean iconoArriba) {
		TextView tv = new TextView(this.context);
		tv.setText(item.getTitle());
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(iconoArriba ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
		tv.setPadding(dp(12), dp(8), dp(12), dp(8));
		Drawable icono = item.getIcon();
		if (icono != null) {
			icono.setBounds(0, 0, dp(32), dp(32));
			tv.setCompoundDrawablePadding(dp(8));
			tv.setCompoundDrawables(iconoArriba ? null : icono, iconoArriba ? icono : null, null, null);
		}
		StateListDrawable fondo = new StateListDrawable();
		fondo.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(255, 140, 0)));
		fondo.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		tv.setBackgroundDrawable(fondo);
		tv.setTag(item);
		tv.setClickable(true);
		tv.setOnClickListener(item.getListener());
		return tv;
	}
}
