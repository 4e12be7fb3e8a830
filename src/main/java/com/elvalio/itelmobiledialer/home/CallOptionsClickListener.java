/*
 * Tapping a row's call option shows an indefinite snackbar over the fragment, with its default
 * text hidden and a custom view added that offers a free call and a paid call. Each choice gets a
 * listener holding the fragment and the row's number.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.babilonm.app.R;
import com.google.android.material.snackbar.Snackbar;

public final class CallOptionsClickListener implements View.OnClickListener {

	public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;
	public final String number;

	public CallOptionsClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, String number) {

		this.owner = owner;
		this.number = number;
	}

	@Override
	public void onClick(View v) {
		RecentCallsFragment fragment = owner.adapter.getFragment();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The snackbar is kept on the fragment so code there can reach it. LENGTH_INDEFINITE keeps
		// it shown until it is dismissed.
		fragment.snackbar = Snackbar.make(fragment.getView(), "", Snackbar.LENGTH_INDEFINITE);
		Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) fragment.snackbar.getView();
		// Zero padding and the invisible default text leave the snackbar's space to the custom
		// view added below.
		layout.setPadding(0, 0, 0, 0);
		((TextView) layout.findViewById(com.google.android.material.R.id.snackbar_text)).setVisibility(View.INVISIBLE);
		LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService("layout_inflater");
		// custom snackbar content offering free and paid call options
		View snackView = fragment.getActivity().getLayoutInflater().inflate(R.layout.list_item_recentcallsfragment_snackbar, null);
		((RelativeLayout) snackView.findViewById(R.id.rl_free_call)).setOnClickListener(new FreeCallClickListener(fragment, number));
		((RelativeLayout) snackView.findViewById(R.id.rl_paid_call)).setOnClickListener(new PaidCallClickListener(fragment, number));
		// The custom view fills the snackbar's width and takes only the height its content needs.
		layout.addView(snackView, params);
		fragment.snackbar.show();
	}
}
