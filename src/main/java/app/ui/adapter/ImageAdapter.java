/*
 * Fills a grid-style list with one ImageView per integer in the array, loads that value into the
 * view and sizes each cell from the screen width. The context passed in must be an Activity,
 * because getView casts it both for the loader and for the window metrics.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import images.ImageLoader;

public final class ImageAdapter extends ArrayAdapter<Integer> {
    
    public Context context;
    
    public ImageAdapter(final Context context, final Integer[] values) {
        super(context, 0, values);
        
        this.context = context;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        
        // A new view gets an 85 by 85 starting size, padding and crop scaling, but the size and
        // scale type are overwritten below on every call, whether the view is new or recycled.
        if ( imageView == null ) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        }
        
        ImageLoader.with((Activity) context).load(getItem(position).intValue()).prepare().into(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        
        /* Fetch the device width and size the cell to half of it,
           with the height derived from that width.
        */
        final Activity activity = (Activity) context;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // On a screen 1080 pixels wide this gives a cell 540 wide and (int)(540 * 1.78) = 961
        // high.
        int columnWidth = displayMetrics.widthPixels / 2;
        double factor = 1.78;  // Scaling Factor kept for adjusting the image ratio.

        imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, (int) ((columnWidth) * factor)));

        return imageView;
    }
}
