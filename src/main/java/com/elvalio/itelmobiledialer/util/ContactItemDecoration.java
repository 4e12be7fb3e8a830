/*
 * Draws a light grey line along the bottom edge of each row the RecyclerView has laid out, beneath
 * the rows' own content, since onDraw runs before the children draw.
 */
package com.elvalio.itelmobiledialer.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A thin grey divider under each contact row. */
public final class ContactItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public ContactItemDecoration() {
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The default stroke width of 0 draws a one-pixel hairline, from the row's left edge
            // to its right edge at its bottom.
            canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), paint);
        }
    }
}
