package com.garvenia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * A weak reference, so this manager does not keep the view alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	// Recomputes the span count once the RecyclerView has been laid out and has a width.
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final RecyclerView recyclerView = this.recyclerView; 
			
			// Removed first so the listener fires once. Before API 16 the method had the older
			// name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			((GridLayoutManager) (this.recyclerView.getLayoutManager())).setSpanCount(
					computeSpanCount(spanCount));
		}
	};
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * Returns spanCount unchanged when no view is attached, on non-tablets, or while the width is
	 * still 0. In that last case a listener retries after layout.
	 */
	protected final int computeSpanCount(int spanCount) {
		int count = spanCount;
		final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView != null) {
        	if (recyclerView.getWidth() == 0) {
        		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        	} else {
        		final Context context = recyclerView.getContext();
        		final boolean isTablet = DisplayUtils.isTablet(context);
        		
        		if (isTablet) {
        			final int width = recyclerView.getWidth();

        			// spanCount must be positive here. Example: a 1600 px screen with spanCount 4
        			// gives a target of 400. On a 1200 px view, 3 columns are 400 wide (diff 0)
        			// and 4 are 300 (diff 100), so the loop stops and keeps 3.
        			final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount; 
	        		
	        		int columns = spanCount;
	        		int currentColumns;
	        		int currentColumnWidth;
	        		int newDiff = Integer.MAX_VALUE;
	        		int oldDiff = Integer.MAX_VALUE;
	        		
	        		// Pick the column count whose width comes closest to the target column width,
	        		// counting up from one column, so a narrow view gets fewer columns.
	        		for (currentColumns = 1; currentColumns < (spanCount + 9); currentColumns++) {
	        			currentColumnWidth = width / currentColumns;
	        			newDiff = Math.abs(currentColumnWidth - targetColumnWidth);
	        			
	        			if (newDiff < oldDiff) {
	        				columns = currentColumns;
	        				oldDiff = newDiff;
	        			} else if (newDiff > oldDiff) {
	        				break;
	        			}
	        		}
	        		
	        		count = columns;
        		}
        	}
        }
        
        return (count);
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Must be set before computeSpanCount, which reads recyclerRef.
		recyclerRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Later recomputes start from this last value, not from the constructor's count.
		this.spanCount = spanCount;
	}
}
