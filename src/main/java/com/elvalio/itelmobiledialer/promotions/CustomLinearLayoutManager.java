/*
 * Sizes a horizontal or vertical linear list from one measured child instead of laying out all
 * children. l0 reads the mode and size of both incoming specs. When G() is positive it calls
 * measureChild with the scrolling axis left UNSPECIFIED and takes the width and height that
 * measureChild stores in mMeasuredDimension. Otherwise it falls back to the spec sizes. The result
 * goes to C0, so measureChild must finish writing the buffer before l0 reads it.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.support.v4.media.e_2;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.b0_2;
import androidx.recyclerview.widget.n_2;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch buffer, with slot 0 for width and slot 1 for height, each including margins.
     * measureChild writes it and l0 reads it right after. If measureChild returns early, l0 reads
     * the previous values.
     */
    private final int[] mMeasuredDimension = new int[2];

    @Override
    public void l0(RecyclerView.s_2 recycler, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        // With a positive G() one child is measured; the else branch never touches the recycler.
        if (G() > 0) {

            // orientation 0 is horizontal
            if (r == 0) {

                // The width spec is UNSPECIFIED with size 0, so the child reports its natural
                // width, while its height is still bound by the parent's spec.
                measureChild(recycler, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec);

                // size taken from the first child
                width = mMeasuredDimension[0];
                height = mMeasuredDimension[1];
            } else {
                // This mirrors the branch above: the child's width follows the parent and its
                // height is free.
                measureChild(recycler, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // size taken from the first child
                width = mMeasuredDimension[0];
                height = mMeasuredDimension[1];
            }
        } else {
            // An EXACTLY spec keeps its size, but AT_MOST and UNSPECIFIED give 0. For example,
            // AT_MOST 500 yields a width of 0.
            width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : 0;
            height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : 0;
        }
        C0(width, height);
    }

    /**
     * Takes a view from the recycler and checks that it has a holder and a position below G.a().
     * It binds the view and normalises its layout params, then measures it against the given specs
     * and stores the size plus margins in mMeasuredDimension.
     */
    public void measureChild(RecyclerView.s_2 recycler, int widthSpec, int heightSpec) {
        final View view = recycler.e(0);
        final RecyclerView.z_2 viewHolder = RecyclerView.L(view);
        if (viewHolder == null) {
            final StringBuilder sb = e_2.b("The view does not have a ViewHolder. You cannot pass arbitrary views to this method, they should be created by the Adapter");
            throw new IllegalArgumentException(b0_2.a(recycler.this$0, sb));
        }

        // A position outside the range from 0 up to, but not including, G.a() stops the measure
        // with an IndexOutOfBoundsException before anything is bound.
        int childPosition = recycler.this$0.d.f(0, 0);
        if (childPosition < 0 || childPosition >= recycler.this$0.G.a()) {
            final StringBuilder sb = n_2.a("Inconsistency detected. Invalid item position ", 0, "(offset:", childPosition,
                    ").state:").append(recycler.this$0.C0.b());
            throw new IndexOutOfBoundsException(b0_2.a(recycler.this$0, sb));
        }
        recycler.j(viewHolder, childPosition, 0, Long.MAX_VALUE);

        RecyclerView.LayoutParams params;
        final ViewGroup.LayoutParams lp = viewHolder.a.getLayoutParams();
        // Missing params are replaced with defaults, and params of the wrong type are converted;
        // in both cases the new object is set back on the view. Matching params are reused as they
        // are.
        if (lp == null) {
            params = (RecyclerView.LayoutParams) recycler.this$0.generateDefaultLayoutParams();
            viewHolder.a.setLayoutParams(params);
        } else if (!recycler.this$0.checkLayoutParams(lp)) {
            params = (RecyclerView.LayoutParams) recycler.this$0.generateLayoutParams(lp);
            viewHolder.a.setLayoutParams(params);
        } else {
            params = (RecyclerView.LayoutParams) lp;
        }
        params.c = true;
        params.a = viewHolder;
        params.d = viewHolder.a.getParent() == null;

        if (view == null) {
            return;
        }

        final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int horizontalPadding = L() + M();
        // getChildMeasureSpec subtracts the padding from the parent spec and combines it with the
        // child's requested size. For example, AT_MOST 1000 with 40 of padding and MATCH_PARENT
        // gives EXACTLY 960.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, layoutParams.width);
        int verticalPadding = N() + K();
        view.measure(childWidthSpec, ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, layoutParams.height));

        // The margins are added so the stored size is the child's full footprint. A measured width
        // of 300 with margins of 8 and 8 is stored as 316.
        mMeasuredDimension[0] = view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
        // measured size of the child, including its margins
        mMeasuredDimension[1] = view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    /**
     * Because this constructor is protected, only subclasses or code in this package can create
     * the manager.
     */
    protected CustomLinearLayoutManager() {
        super(0);
    }
}
