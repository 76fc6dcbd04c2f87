/*
 * Picks a grid span count from the RecyclerView's real width once the view is attached.
 * onAttachedToWindow keeps a weak reference to the view and applies calculateSpanCount. If the
 * view has no width yet, a one-shot LayoutListener repeats the calculation after the first layout.
 * columnCount holds the count set from outside, and every recalculation starts from it; adapted
 * counts go through super.setSpanCount so they never replace it.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columnCount;
	protected WeakReference<RecyclerView> recyclerViewRef
			= new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(final Context context, final int columnCount) {
		super(context, columnCount);
	}

	/**
	 * Returns columnCount unchanged when the view is detached, not yet measured, or adaptive
	 * columns are off. Otherwise it tries columnCount to columnCount+8 spans and keeps the one
	 * whose cell width is nearest to screen width / columnCount, stopping once the gap grows.
	 * Example: screen 1080, columnCount 2 and view 1600 give an ideal of 540. Then 2 spans give
	 * 800 (gap 260), 3 give 533 (gap 7), and 4 give 400 (gap 140, more than 7), so the loop stops
	 * and returns 3.
	 */
	protected final int calculateSpanCount(final int columnCount) {
		final RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return columnCount; // no-op
		} else if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
			// the final span count will be calculated when the listener above is notified
			// in the meantime, just return the original column count
			return columnCount;
		} else {
			final Context context = recyclerView.getContext();
			if (Utilities.useAdaptiveColumns(context)) {
				final int width = recyclerView.getWidth();
				final int idealElementWidth = Utilities.getScreenWidth(context) / columnCount;
				int resultSpanCount = columnCount;
				int previousDelta = Integer.MAX_VALUE;
				int minDelta = Integer.MAX_VALUE;
				for (int index = 0; index < 9; index++) {
					final int spanCount = columnCount + index;
					final int delta = Math.abs((width / spanCount) - idealElementWidth);
					if (delta < minDelta) {
						minDelta = delta;
						resultSpanCount = spanCount;
					} else if (delta > previousDelta) {
						break;
					}
					previousDelta = delta;
				}
				return resultSpanCount;
			} else {
				return columnCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// The view is held weakly so the manager does not keep a detached view alive.
		// onDetachedFromWindow clears it, so later calculations fall back to columnCount.
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(this.columnCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView
			, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int columnCount) {
		super.setSpanCount(columnCount);
		// A span count set from outside becomes the column count that each recalculation starts
		// from; adapted spans are applied through super.setSpanCount and leave it as it is.
		this.columnCount = columnCount;
	}

	protected final class LayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public LayoutListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			final RecyclerView recyclerView = this.recyclerView;
			// removeOnGlobalLayoutListener exists only from API 16, so older versions need the
			// deprecated name. Removing the listener before recalculating makes it fire only once
			// per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// This reads the outer columnCount at layout time and calls the superclass setter, so
			// the base count is kept.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
		}
	}
}
