/*
 * Lists each number in DataCache.nameMap as a name-and-number row, minus any numbers passed in
 * KEY_EXCEPTION_CONTACTS. A tap broadcasts a transfercall command with that number and finishes
 * the host with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import intents.IntentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.DataCache;
import broadcast.LocalBroadcaster;

/** The app contacts a call can be handed to (less KEY_EXCEPTION_CONTACTS); a tap transfers the call. */
public class CallTransferringContactSelectionFragment extends ListFragment {

    public enum ContactType {ALL}

    public static CallTransferringContactSelectionFragment instance;
    public final List<String> numbers = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first because a recreated view would otherwise append the numbers again.
        numbers.clear();
        numbers.addAll(DataCache.nameMap.keySet());
        // Without arguments or without the key, no number is excluded.
        String[] except = getArguments() == null ? null : getArguments().getStringArray("KEY_EXCEPTION_CONTACTS");
        if (except != null) numbers.removeAll(Arrays.asList(except));
        List<String> rows = new ArrayList<>();
        // rows is built in the order of numbers, so one list position indexes both; for example,
        // position 2 is the third number kept.
        for (String n : numbers) rows.add(DataCache.nameMap.get(n) + "\n" + n);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(IntentFactory.create(
                "com.elvalio.itelmobiledialer.dialerguiintent", "transfercall", numbers.get(position)));
        // The host closes right after the command is sent, without waiting for the transfer's
        // result.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
