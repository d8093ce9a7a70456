/*
 * Supplies a ListView to the pull-to-refresh container, with a non-selectable header TextView
 * whose text switches between the pull prompt and the refreshing prompt as the base class starts
 * and ends a refresh.
 */
package com.mivanix.widget.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanix.lms.R;

/**
 * 带下拉刷新的 ListView；列表的第一行（position 0）是下拉提示行。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private TextView mIndicator;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		mIndicator = new TextView(context);
		mIndicator.setGravity(Gravity.CENTER);
		mIndicator.setText(R.string.pull_to_refresh);
		// As a header, the indicator takes list position 0, so positions passed to item-click
		// listeners are shifted by one.
		listView.addHeaderView(mIndicator, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = mRefreshableView;
		// Ready only when the first row is showing and not scrolled above the top padding; a list
		// with no child views counts as ready.
		return lv.getFirstVisiblePosition() == 0
				&& (lv.getChildCount() == 0 || lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = mRefreshableView;
		int childCount = lv.getChildCount();
		// getCount includes the header, so a list without data still has one position; ready when
		// the last visible row ends inside the bottom padding.
		return lv.getLastVisiblePosition() >= lv.getCount() - 1 && (childCount == 0
				|| lv.getChildAt(childCount - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}

	@Override
	protected void onRefreshing(boolean fromStart) {
		mIndicator.setText(R.string.refreshing);
	}

	@Override
	protected void onReset() {
		mIndicator.setText(R.string.pull_to_refresh);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	/** 空视图放进列表所在的容器，列表无数据时显示 */
	public void setEmptyView(View emptyView) {
		if (emptyView.getParent() == null) {
			mWrapper.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		mRefreshableView.setEmptyView(emptyView);
	}
}
