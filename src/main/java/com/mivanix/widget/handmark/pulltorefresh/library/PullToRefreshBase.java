/*
 * Wraps a subclass-built content view in a vertical layout and turns vertical drags at either end
 * of that content into refresh requests. onInterceptTouchEvent watches each gesture from its down
 * event and claims it once the finger passes the touch slop in a direction the mode allows and the
 * subclass reports ready. onTouchEvent then takes the rest of the gesture; on a long enough
 * release it marks refreshing, lets the subclass update its prompt and calls the listener. No new
 * drag is claimed until onRefreshComplete clears the flag.
 */
package com.mivanix.widget.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 下拉刷新、上拉加载的容器：在内容顶部继续下拉，或在底部继续上拉，松手后回调监听器，onRefreshComplete 结束刷新。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final FrameLayout mWrapper;
	protected final T mRefreshableView;
	private final int mTouchSlop;
	/**
	 * Defaults to both ends, so a new view accepts pulls from the top and the bottom until setMode
	 * narrows it.
	 */
	private Mode mMode = Mode.BOTH;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private boolean mDragging;
	private boolean mPullFromStart;
	private float mStartY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mWrapper = new FrameLayout(context);
		// The abstract factory runs inside this constructor, so a subclass's field initializers
		// have not run yet; any field it sets here must have no initializer of its own.
		mRefreshableView = createRefreshableView(context);
		mWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** 开始刷新时更新提示 */
	protected abstract void onRefreshing(boolean fromStart);

	/** 刷新结束时恢复提示 */
	protected abstract void onReset();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		onReset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mStartY;
			if (!mRefreshing && Math.abs(dy) > mTouchSlop) {
				if (dy > 0 && mMode.allowsStart() && isReadyForPullStart()) {
					mDragging = true;
					mPullFromStart = true;
				} else if (dy < 0 && mMode.allowsEnd() && isReadyForPullEnd()) {
					mDragging = true;
					mPullFromStart = false;
				}
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mDragging) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			mDragging = false;
			// The release must be three slops from the down point, stricter than the one slop that
			// started the drag: with a slop of 8 px, a 20 px drag is claimed but releases without
			// refreshing.
			if (Math.abs(event.getY() - mStartY) > mTouchSlop * 3) {
				mRefreshing = true;
				onRefreshing(mPullFromStart);
				if (mListener != null) {
					if (mPullFromStart) {
						mListener.onPullDownToRefresh(this);
					} else {
						mListener.onPullUpToRefresh(this);
					}
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
		}
		return true;
	}
}
