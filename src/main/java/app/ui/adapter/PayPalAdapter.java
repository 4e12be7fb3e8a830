/*
 * Shows each string of a list as one recharge_paypall_item row, reusing recycled rows through a
 * holder kept in the view's tag. The items field is the same list handed to the base adapter, and
 * getView reads its rows from it by position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.babilonm.app.R;

import java.util.List;

public final class PayPalAdapter extends ArrayAdapter<String> {
    
    public LayoutInflater inflater;
    public List<String>   items;
    
    public PayPalAdapter(final Context context, final LayoutInflater inf, final List<String> objects) {
        super(context, R.layout.recharge_paypall_item, objects);
        
        inflater = inf;
        items    = objects;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        PayPalViewHolder holder = null;
        View view;
        
        // A fresh row is inflated without a parent and its header TextView is cached in a new
        // holder. A recycled row must already carry that holder in its tag, which is set here when
        // the row is first inflated.
        if ( convertView == null ) {
            holder = new PayPalViewHolder();
            
            view = inflater.inflate(R.layout.recharge_paypall_item, null);
            
            holder.label = (TextView) view.findViewById(R.id.header);
            
            view.setTag(holder);
        } else {
            holder = (PayPalViewHolder) convertView.getTag();
            view = convertView;
        }
        
        final String text = items.get(position);
        
        holder.label.setText(text);
        
        return view;
    }

    public final class PayPalViewHolder {
        
        public TextView label;
        
    }

}
