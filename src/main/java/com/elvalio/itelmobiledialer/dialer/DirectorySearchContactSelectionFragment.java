/*
 * Builds a search field above an empty RecyclerView in code and debounces typing. Each change
 * stores the text in query and restarts a 500 ms Timer that runs ContactSearchTask with this
 * fragment. The static searchText, when set, refills the field each time the view is created.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;

import app.dialer.listeners.ContactSearchTask;

/**
 * The directory search: the search text typed here goes to ContactSearchTask half a second after
 * the last change.
 */
public class DirectorySearchContactSelectionFragment extends Fragment implements SearchView.OnQueryTextListener {
    public static DirectorySearchContactSelectionFragment instance;
    public static String searchText;
    public SearchView searchView;
    public RecyclerView contactList;
    public String query = "";
    public boolean tooShortShown;
    public Timer timer = new Timer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        searchView = new SearchView(getActivity());
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        contactList = new RecyclerView(getActivity());
        contactList.setLayoutManager(new LinearLayoutManager(getActivity()));
        root.addView(searchView);
        root.addView(contactList);
        if (searchText != null) searchView.setQuery(searchText, false);
        return root;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // A cancelled Timer cannot schedule again, so a new one replaces it; for example, typing a
        // at 0 ms and b at 200 ms runs one search, at 700 ms, with query ab.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new ContactSearchTask(this), 500);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // A submit takes the same delayed path instead of searching at once.
        return onQueryTextChange(text);
    }

    @Override
    public void onDestroy() {
        // Drops a pending search so it does not run after the fragment is destroyed.
        timer.cancel();
        super.onDestroy();
    }
}
