/*
 * Builds the alphabet side index. IndexAdapter lists 27 labels, A to Z and then #, and
 * onCreateView measures the list's full height and splits it into 27 equal bands. A TreeMap keyed
 * by each band's top y coordinate holds that band's index, plus a null marker 0.1 below the next
 * band's top. IndexTouchListener uses the map to turn a touch into a letter. It also reads
 * indexPositions and secondaryListView, which have to be filled by the code that hosts this
 * fragment.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IndexFragment extends Fragment {

	public ListView listView;

	/**
	 * This is the RecyclerView that index touches scroll; the listener casts its layout manager to
	 * LinearLayoutManager.
	 */
	public RecyclerView secondaryListView = null;

	public Map<String, Integer> indexPositions = new HashMap<>();  // {header => index} position map

	public int selectedIndex = -1;  // last selected header

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View finalIndexLayoutView = inflater.inflate(R.layout.index_layout, container, false);
		listView = finalIndexLayoutView.findViewById(R.id.lvIndex);
		IndexAdapter adapter = new IndexAdapter(getContext());
		listView.setAdapter(adapter);

		View view = listView;
		// An at-most measure gives the full height of all 27 rows (an unspecified one gives one row).
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(1 << 20, View.MeasureSpec.AT_MOST));
		int totalHeight = view.getMeasuredHeight();
		TreeMap<Double, Integer> positions = new TreeMap<>();
		// With a measured height of 540, delta is 20: key 0.0 maps to 0 (A), 19.9 to null, 20.0 to
		// 1 (B), 39.9 to null, and so on down the list.
		double delta = (double) totalHeight / 27;
		double y = 0.0;
		for (int i = 0; y <= totalHeight; ++i) {
			positions.put(y, i);
			y += delta;
			// after every header position also mark the end of the block for
			// the convenience of finding correct header using tree map
			positions.put(y - 0.1, null); // just below the start of the next block
		}

		// The listener gets the same height, so it can ignore touches outside 0 < y <= height.
		listView.setOnTouchListener(new IndexTouchListener(this, totalHeight, positions));
		return finalIndexLayoutView;
	}

	public final class IndexAdapter extends BaseAdapter {

		/**
		 * Index 26 holds #, which IndexTouchListener reaches by mapping the character after Z back
		 * to #.
		 */
		public String[] letters = new String[27];
		public LayoutInflater inflater;

		public IndexAdapter(Context context) {
			for (int i = 0; i < 26; ++i) {
				char c  = (char) ('A' + i);
				letters[i] = Character.toString(c);
			}
			letters[26] = "#";

			// context must be an Activity; any other Context makes this cast throw
			// ClassCastException.
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return letters.length;
		}

		@Override
		public Object getItem(int position) {
			return letters[position];
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0, and the adapter does not declare stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			IndexViewHolder viewholder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only once
			// for each inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.index_single_item, parent, false);
				viewholder = new IndexViewHolder();
				viewholder.label = (TextView) convertView.findViewById(R.id.tvPhoneBookIndex);
				convertView.setTag(viewholder);
			} else {
				viewholder = (IndexViewHolder) convertView.getTag();
			}

			String s = letters[position];
			viewholder.label.setText(s);
			return convertView;
		}

		public final class IndexViewHolder {
			public TextView label;
		}
	}
}
