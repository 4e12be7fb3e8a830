/*
 * Vertical, non-reversed linear layout manager that refuses vertical scrolling, so the list never
 * scrolls by itself and relies on its parent for scrolling.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class NonScrollingLinearLayoutManager extends LinearLayoutManager
{

	public NonScrollingLinearLayoutManager(Context context) {
		super(context, LinearLayoutManager.VERTICAL, false);
	}
	
	@Override
	public final boolean canScrollVertically() 
	{
		return false;
	}

	
}
