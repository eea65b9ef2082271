/*
 * Keeps a RecyclerView from holding bound item views after it leaves the window by dropping its
 * adapter on detach; the three constructors only pass their arguments to the superclass.
 */
package com.selratia.falah_masridi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The superclass detach runs first; passing true to swapAdapter asks RecyclerView to remove
	 * and recycle the existing views.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// clears out (unbinds) any items currently bound.
		swapAdapter(null, true);
	}
}
