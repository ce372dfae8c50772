/*
 * Measures a RecyclerView grid by adding up item sizes, so the view can report its whole content
 * size rather than just the visible part. onMeasure walks every adapter position and has
 * measureChild write each measured size into the shared measuredSizes array. It adds one size per
 * row, or per column when the grid is horizontal. An EXACTLY spec from the parent then overrides
 * the summed value on that axis.
 */
package com.tormelia.meetingdemo.Manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    public FullyGridLayoutManager(Context context, int columnCount, int orientation, boolean reverseLayout) {
        super(context, columnCount, orientation, reverseLayout);
    }

    /**
     * Scratch buffer that measureChild writes and onMeasure reads right away: index 0 holds the
     * width plus horizontal margins, and index 1 holds the height plus vertical margins. When
     * measureChild skips an item or fails, the previous values stay in place.
     */
    public int[] measuredSizes = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
     int heightMode = View.MeasureSpec.getMode(heightSpec);
     int widthSize = View.MeasureSpec.getSize(widthSpec);
     int heightSize = View.MeasureSpec.getSize(heightSpec);
     int width = 0;
     int height = 0;

     int count = getItemCount();
     int span = getSpanCount();
     // Only the first item of each span group adds to the growing axis. For example, a vertical
     // grid with span 3 and items 100 high: positions 0 and 3 add, so 5 items give a height of
     // 200. The other axis takes item 0's size.
     for (int i = 0; i < count ; i++) {
         measureChild(recycler, i,View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),  measuredSizes);

         if (getOrientation() == HORIZONTAL) {
             if (i % span == 0) {
                 width = width + measuredSizes[0];
             }
             if (i == 0) {
                 height = measuredSizes[1];
             }
         } else {
             if (i % span == 0) {
                 height = height + measuredSizes[1];
             }
             if (i == 0) {
                 width = measuredSizes[0];
             }
         }
     }
        // With EXACTLY the parent's size wins. For AT_MOST and UNSPECIFIED the summed size is
        // kept, even when it is larger than an AT_MOST limit.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }

    /**
     * 测量Item的宽/高
     *
     * @param recycler
     * @param i
     * @param widthSpec
     * @param heightSpec
     * @param measuredDimension
     */
    private void measureChild(RecyclerView.Recycler recycler, int i,
                              int widthSpec, int heightSpec, int[] measuredDimension) {

        // Nothing is measured unless i is below the item count of the state field, and
        // measuredDimension is then left unchanged.
        if (i < state.getItemCount()) {
            try {
                // The view at position 0 is fetched from the recycler and handed back through
                // recycleView after measuring, so the later layout pass can reuse it.
                View view = recycler.getViewForPosition(0);
                if(view !=null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

                    // getChildMeasureSpec combines the given spec, this manager's padding and the
                    // item's layout width or height, so MATCH_PARENT, WRAP_CONTENT and fixed sizes
                    // are each honoured.
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height);
                    view.measure(childWidthSpec, childHeightSpec);

                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

                    /**
                     * 回收掉预先加到recycler中的ViewHolder
                     */
                    recycler.recycleView(view);
                }
            }catch (Exception e){
                // Any failure, such as the layout params cast, is only logged, and the caller
                // reads the previous contents of measuredDimension.
                e.printStackTrace();
            }
        }
    }

    /**
     * A separate State instance, not the one RecyclerView passes to onMeasure; measureChild reads
     * its item count.
     */
    public final RecyclerView.State state = new RecyclerView.State();
}
