/*
 * Turns a vertical touch on the index list into a letter and scrolls the contact list to that
 * letter's header. The y coordinate is looked up in the TreeMap built by IndexFragment, the band
 * index becomes a character, and fragment.indexPositions gives the adapter position to scroll to.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.TreeMap;

public final class IndexTouchListener implements View.OnTouchListener {

	public final int height;
	public final TreeMap<Double, Integer> positions;
	public final IndexFragment fragment;

	public IndexTouchListener(IndexFragment fragment, int height,
	                   TreeMap<Double, Integer> positions) {
		this.fragment = fragment;
		this.height = height;
		this.positions = positions;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		double y = (double) event.getY();
		if (0 < y && y <= height) {
			Map.Entry<Double, Integer> entry = positions.floorEntry(y); // greatest key less than or equal to y
			if (entry != null && entry.getValue() == null) {
				entry = positions.lowerEntry(y); // y hit an end-of-block marker, try the entry below it
			}
			Integer characterIndex = (entry == null) ? null : entry.getValue();
			// selectedIndex prevents repeated scrolls while the finger stays in one band; since it
			// starts at -1, the first touch always acts.
			if (characterIndex != null && characterIndex != fragment.selectedIndex) {
				fragment.selectedIndex = characterIndex;

				// Index 26 gives '[', the character after 'Z', and that is shown as #.
				char c  = (char) (characterIndex + 'A');
				String indexCharacter = Character.toString(c);
				if (indexCharacter.equals("[")) {
					indexCharacter = "#";
				}

				// Letters with no entry in indexPositions cause no scroll, though selectedIndex
				// still moves to them.
				Integer pos = fragment.indexPositions.get(indexCharacter);
				if (pos != null) {
					RecyclerView listView = fragment.secondaryListView;
					// a list to scroll must be set at this point
					if (listView == null) {
						throw new NullPointerException();
					}
					((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
				}
			}
		}
		// Every touch is consumed, so the index list never scrolls by itself.
		return true;
	}
}
