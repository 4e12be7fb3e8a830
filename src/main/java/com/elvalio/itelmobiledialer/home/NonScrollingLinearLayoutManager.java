package com.elvalio.itelmobiledialer.home;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical layout manager whose overridden check always answers false.
 */
public final class NonScrollingLinearLayoutManager extends LinearLayoutManager
{

	public NonScrollingLinearLayoutManager(Context context) {
		super(LinearLayoutManager.VERTICAL);
	}
	
	@Override
	public final boolean g() 
	{
		return false;
	}

	
}
