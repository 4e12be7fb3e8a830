/*
 * A click on the phone book's invite row starts InviteSmsActivity.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.invite.InviteSmsActivity;

/**
 * The phone book's invite row: opens the SMS invite screen.
 */
public final class InviteClickListener implements View.OnClickListener {
    public final PhoneBookFragment.PhoneBookAdapter.InviteViewHolder holder;

    public InviteClickListener(PhoneBookFragment.PhoneBookAdapter.InviteViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's own context starts the screen, so no fragment or activity reference
        // is needed.
        v.getContext().startActivity(new Intent(v.getContext(), InviteSmsActivity.class));
    }
}
