/*
 * Turns a downward drag at the top of a list or grid into a refresh request. onInterceptTouchEvent
 * records where each gesture starts and takes it over once the finger has moved down past the
 * touch slop while the first row is at the top. onTouchEvent then updates the header, and on a
 * release past the threshold it sets refreshing and calls the listener. The header stays on
 * Loading until the caller calls onRefreshComplete, and no new pull starts in the meantime.
 */
package com.dordatec.binto.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A list or grid with a header that appears over it when the user pulls down while the first row
 * is at the top; releasing past the threshold calls the refresh listener until onRefreshComplete.
 * The header lies over the list, so showing or hiding it leaves the list's size and place alone.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD_DP = 60;

	protected final T refreshableView;
	private final TextView header;
	private final int touchSlop;
	private final float threshold;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The threshold is in pixels: 60 dp times the screen density, so 120 px at density 2.0.
		threshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;

		refreshableView = createRefreshableView(context, attrs);
		// The inner view is built from the same attributes, so it would carry the outer view's id;
		// clearing it leaves findViewById finding the outer one.
		refreshableView.setId(View.NO_ID);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
		header.setTextColor(Color.WHITE);
		header.setPadding(0, 12, 0, 12);
		header.setVisibility(View.GONE);
		// Added after the list, so it is drawn above it at the top of the frame.
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		refreshableView.setOnItemClickListener(listener);
	}

	public void scrollToBottom() {
		if (refreshableView.getCount() > 0) {
			refreshableView.setSelection(refreshableView.getCount() - 1);
		}
	}

	private boolean isFirstRowAtTop() {
		// An empty list counts as at the top; otherwise the first item must be shown and not
		// scrolled above the list's top padding.
		return refreshableView.getChildCount() == 0
				|| (refreshableView.getFirstVisiblePosition() == 0
						&& refreshableView.getChildAt(0).getTop() >= refreshableView.getListPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !refreshing
				&& event.getY() - downY > touchSlop && isFirstRowAtTop()) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			return false;
		}
		// Measured from the ACTION_DOWN position that onInterceptTouchEvent recorded.
		boolean pastThreshold = event.getY() - downY >= threshold;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			header.setText(pastThreshold ? "Release to load more" : "Pull to load more");
			header.setVisibility(View.VISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			// A cancelled gesture, or a release short of the threshold, hides the header and
			// starts nothing.
			if (pastThreshold && event.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				header.setText("Loading…");
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				header.setVisibility(View.GONE);
			}
		}
		return true;
	}
}
