/*
 * A vertical scroll view that, on a nonzero size change, compares itself with its first child and
 * shows or hides the hint views Iv_001 and Iv_002. Those views are looked up in its grandparent,
 * so that ViewGroup must contain views with those ids.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ixdeto.tinytab.R;

public class FrameLayoutWithScrollViewVertical extends ScrollView
{

	public FrameLayoutWithScrollViewVertical(Context context)
	{
		super(context);
	}

	public FrameLayoutWithScrollViewVertical(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FrameLayoutWithScrollViewVertical(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Unlike the horizontal variant, this reruns the check for any nonzero size, even when the
		// size equals the old one.
		if((w != 0 && h != 0))
		{
			
			View child = this.getChildAt(0);
			// hide the scroll indicators when the content fits entirely
			if(child != null)
			{
				// Both of the child's measured dimensions must fit for the hints to hide. For
				// example, a 200x500 child inside a 200x400 view keeps them visible.
				if(h >= child.getMeasuredHeight() && w >= child.getMeasuredWidth())
				{
					((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(View.INVISIBLE);
					((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(View.INVISIBLE);
				}
				else
				{
					((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(View.VISIBLE);
					((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
