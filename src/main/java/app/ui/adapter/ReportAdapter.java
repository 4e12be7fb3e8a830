/*
 * Lists recharge reports with their name, number, type, date and time, and groups them under date
 * headers. Each report's timestamp is split on spaces into a date part and a time part. A header
 * shows only where a row's date text differs from the row above, so rows with the same date must
 * sit next to each other to be grouped. The first row's header reads Today or Yesterday when its
 * date matches the current or the previous day.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.DateStringComparator;

import com.babilonm.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class ReportAdapter extends ArrayAdapter<DateStringComparator> {
    
    public LayoutInflater            inflater;
    public List<DateStringComparator> reports;
    
    public ReportAdapter(final Context context, final LayoutInflater inf, final List<DateStringComparator> objects) {
        super(context, R.layout.recharge_share_report_item, objects);
                
        inflater = inf;
        reports  = objects;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ReportViewHolder holder = null;
        View view;
        
        if ( convertView == null ) {
            holder = new ReportViewHolder();
            
            view = inflater.inflate(R.layout.recharge_share_report_item, null);
            final LinearLayout content = view.findViewById(R.id.content);
            
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            holder.header       = (TextView) view.findViewById(R.id.header);
            holder.description  = (TextView) view.findViewById(R.id.description);
            holder.rechargeBy   = (TextView) view.findViewById(R.id.rechargeBy);
            holder.time         = (TextView) view.findViewById(R.id.time);
            holder.date         = (TextView) view.findViewById(R.id.date);
            
            view.setTag(holder);
            
        } else {
            holder = (ReportViewHolder) convertView.getTag();
            view = convertView;
        }

        final DateStringComparator report = reports.get(position);
        
        holder.description.setText(report.name + ":   " + report.number);
        holder.rechargeBy.setText("Recharge By: " + report.type);
        
        // The timestamp must hold at least one space, or reading index 1 throws, and with more
        // spaces only the second token becomes the time.
        String[] timestampArray = report.timestamp.split(" ");
        String date = timestampArray[0];
        String time = timestampArray[1];
        
        holder.date.setText(date);
        holder.time.setText(time);
        
        // Only row 0 swaps in Today or Yesterday, while later rows that start a new group show the
        // raw date text. Yesterday is found by formatting the time 86400000 ms, one day, earlier.
        if ( position == 0 ) {
            final DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            
            // This match only works if the stored date uses the dd-MM-yyyy form that
            // DateStringComparator parses, in the default time zone.
            if ( date.equals(df.format(new Date())) ) {
                date = "Today";
            } else if ( date.equals(df.format(new Date(System.currentTimeMillis() - 86400000L))) ) {
                date = "Yesterday";
            }
            
            holder.header.setText(date);
            holder.headerLayout.setVisibility(View.VISIBLE);
        }
        
        // Every path sets the visibility of headerLayout explicitly, because rows are recycled and
        // may still show a header from an earlier position. For dates A, A, B the headers show on
        // rows 0 and 2.
        if ( position != 0 ) {
            String previousDate = reports.get(position - 1).timestamp.split(" ")[0];
            
            if ( reports.get(position).timestamp.split(" ")[0].equals(previousDate) ) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.header.setText(date);
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }
        
        return view;
    }

    public final class ReportViewHolder {
        public TextView     description;
        public TextView     rechargeBy;
        public TextView     date;
        public TextView     time;
        public TextView     header;
        public LinearLayout headerLayout;
    }
    
}
