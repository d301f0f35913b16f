/*
 * A GridLayoutManager that, once attached to a RecyclerView and with square columns turned on,
 * replaces its span count so each column comes close to the display height divided by the
 * constructor's count. If the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout. The view is held weakly and cleared on detach, and setSpanCount stores
 * the chosen count in the field that the next calculation starts from.
 */
package net.pelvolix.muusic.alan.walker;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;
    /** The count given to the constructor, from which square columns are worked out each time. */
    private final int columnWidthSpan;

    public ColumnGridLayoutManager(Context context, int columnWidthSpan) {
        super(context, columnWidthSpan);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
        this.columnWidthSpan = columnWidthSpan;
    }

    /**
     * Returns the given count unchanged when no view is attached, when square columns are off, or
     * when the width is still 0; in that last case it registers a listener to try again after
     * layout.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            boolean squareColumns = DisplayUtils.isSquareColumns(context);
            if (squareColumns) {
                final int fullWidth = recyclerView.getWidth();
                final int fullHeight = DisplayUtils.getDisplayHeight(context);
                spanCount = columnWidthSpan;
                // Columns aim to be as wide as the display height divided by columnWidthSpan.
                // Example: width 1920, height 1080, count 3 gives a target of 360. Trying 3, 4, 5,
                // 6 gives 640, 480, 384, 320, with deltas 280, 120, 24, 40. The delta rises at 6,
                // so the count becomes 5.
                int targetWidth = fullHeight/spanCount;

                // try up to 9 span counts, stop once the width difference grows again
                int minDeltaWidth = Integer.MAX_VALUE;
                int prevDeltaWidth = minDeltaWidth;
                int minDeltaWidthSpanCount = spanCount;
                // Because the test is strict, a tie keeps the smaller count, and a delta equal to
                // the previous one neither wins nor ends the search.
                for (int maybeSpanCount=spanCount; maybeSpanCount<spanCount+9; maybeSpanCount++) {
                    int maybeWidth = fullWidth/maybeSpanCount;
                    int deltaWidth = Math.abs(maybeWidth-targetWidth);
                    if (deltaWidth < minDeltaWidth) {
                        minDeltaWidth = deltaWidth;
                        minDeltaWidthSpanCount = maybeSpanCount;
                    } else if (deltaWidth > prevDeltaWidth) {
                        break;
                    }
                    prevDeltaWidth = deltaWidth;
                }
                spanCount = minDeltaWidthSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is stored before calculating because calculateSpanCount reads it from this
        // reference.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, calculations return the stored count unchanged until the
        // manager is attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The stored count is kept by the next calculation unless square columns are on.
        this.spanCount = spanCount;
    }

    /**
     * An inner class, so the calculateSpanCount and spanCount it uses belong to the manager that
     * registered it.
     */
    final protected class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener first makes it run only once; removeGlobalOnLayoutListener
                // is the name used before Jelly Bean.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager lm =
                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            lm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
