/*
 * Shows StatusItem entries in the platform's single-line list row. Each row's text is replaced by
 * the item's label, and its icon is put at the start of the text.
 */
package status;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The presence choices of the status dialog, each a label with its icon.
 */
public final class StatusAdapter extends ArrayAdapter<StatusItem> {
    public StatusAdapter(Context context, List<StatusItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row, so the row's root is taken to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        StatusItem item = getItem(position);
        view.setText(item.label);
        // Zeros mean no drawable on the top, right and bottom; item.icon is a drawable resource
        // id.
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        return view;
    }
}
