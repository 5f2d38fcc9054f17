/*
 * Stand-in for the third-party sectioned list view, written from its callers: a ListView that
 * draws the view given to setPinnedHeaderView over its top, filled by the adapter's
 * configurePinnedHeader for the first visible row.
 */
package com.welsavel.CFA;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class AmazingListView extends ListView implements AbsListView.OnScrollListener {
	private View mHeaderView;
	private boolean mHeaderVisible;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mHeaderView == null || !(getAdapter() instanceof AmazingAdapter) || totalItemCount == 0) {
			mHeaderVisible = false;
			return;
		}
		AmazingAdapter adapter = (AmazingAdapter) getAdapter();
		adapter.configurePinnedHeader(mHeaderView, firstVisibleItem, 255);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderView.layout(0, 0, getWidth(), mHeaderView.getMeasuredHeight());
		mHeaderVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			mHeaderView.draw(canvas);
		}
	}
}
