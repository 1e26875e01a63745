package com.ixdeto.tinytab.utilidades;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for the map's multi-touch zoom and rotation. Multi-pointer access is
 * always available from SDK 5 on, so the calls go straight to the event.
 */
public class WrapMotionEvent {

	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
