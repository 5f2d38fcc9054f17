/*
 * Stand-in for the third-party sectioned list adapter that the lists use, written from its
 * callers: rows come from getAmazingView, and bindSectionHeader is told whether a row is the first
 * of its section, so that the row shows its section header. AmazingListView asks it to fill the
 * pinned header for the first visible row.
 */
package com.welsavel.CFA;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
		return res;
	}

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * For lists that load page by page; the lists here hold whole feeds, so no page is asked for.
	 */
	protected abstract void onNextPageRequested(int page);
}
