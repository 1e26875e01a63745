/*
 * A scroll view that runs a registered Caller when its width changes to a positive value. A change
 * in height alone does not trigger it.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LinearLayoutCalled extends ScrollView
{

	/**
	 * A callback run from onSizeChanged. It is set with setCall and may be left null, in which
	 * case size changes do nothing extra.
	 */
	public static abstract class Caller
	{
		public abstract void callMe();
	}

	private Caller call;

	public LinearLayoutCalled(Context context)
	{
		super(context);
	}

	public LinearLayoutCalled(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LinearLayoutCalled(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public Caller getCall()
	{
		return call;
	}

	public void setCall(Caller call)
	{
		this.call = call;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Fires on the first nonzero layout width, where oldw is 0, and again on each later width
		// change.
		if(w > 0 && w != oldw && call != null)
		{
			call.callMe();
		}
	}
	
	
}
