/*
 * Stand-in for net.londatiga.android.ActionItem (outside quick-action library, not available), written
 * from its callers: one entry of a quick-action popup, with title, icon, click listener and a tag the
 * caller reads back from the clicked view (the item view's tag is its ActionItem).
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;
	private Object tag;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return this.listener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return this.tag;
	}
}
