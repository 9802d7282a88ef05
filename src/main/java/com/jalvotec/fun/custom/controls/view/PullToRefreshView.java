/*
 * Vertical layout that wraps an AdapterView between a header and a footer. The header sits above
 * the top by a negative top margin, and the footer is appended after the inflated children. Touch
 * handling moves only the header's top margin: dragging down at the list top pulls the header into
 * view for a header refresh, and dragging up at the list bottom pushes everything up until the
 * footer shows for a footer refresh. lastY, pullState and refreshing are shared by
 * onInterceptTouchEvent and onTouchEvent. While refreshing is true no new pull starts, until a
 * completion method calls reset.
 */
package com.jalvotec.fun.custom.controls.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.fun.R;

/**
 * 包住列表的布局：在列表顶部下拉刷新（onHeaderRefresh），在列表底部上拉加载（onFooterRefresh）
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Gesture state: no pull, header pull or footer pull. It is cleared on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View headerView;
	private TextView headerText;
	private TextView footerText;
	private TextView updatedText;
	private AdapterView<?> adapterView;
	/**
	 * Pixel heights from 60 dp and 50 dp; at density 2 they are 120 and 100.
	 */
	private int headerHeight;
	private int footerHeight;
	/**
	 * Raw Y of the last event. It is updated on every move, so deltas are incremental.
	 */
	private int lastY;
	private int pullState = PULL_NONE;
	private boolean refreshing;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * density);
		footerHeight = (int) (50 * density);
		headerView = inflate(context, R.layout.refresh_header, null);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		updatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// The negative margin hides the header exactly above the layout's top edge.
		params.topMargin = -headerHeight;
		addView(headerView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added here, after the XML children, so the footer comes after the list.
		View footerView = inflate(getContext(), R.layout.refresh_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
		// If several AdapterView children exist, the last one found is used. With none, no pull
		// ever starts.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = (int) e.getRawY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Intercepts a move only when it starts a pull, taking the gesture from the list. For
			// example, a 5 px downward move with the list at its top returns true.
			return isRefreshViewScroll((int) e.getRawY() - lastY);
		}
		return false;
	}

	/**
	 * 列表在顶部时可下拉，在底部时可上拉
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// A zero delta or an active refresh never starts a pull.
		if (refreshing || adapterView == null || deltaY == 0) {
			return false;
		}
		int count = adapterView.getCount();
		if (deltaY > 0) {
			View first = adapterView.getChildAt(0);
			// At the top means the first position is visible and its top is not above the list's
			// padding; a list with no children also counts.
			if (adapterView.getFirstVisiblePosition() == 0
					&& (first == null || first.getTop() >= adapterView.getPaddingTop())) {
				pullState = PULL_DOWN;
			}
		} else {
			View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
			// At the bottom means the adapter is empty, or the last item is visible with its
			// bottom inside the list's height.
			if (count == 0 || (adapterView.getLastVisiblePosition() == count - 1
					&& (last == null || last.getBottom() <= adapterView.getHeight()))) {
				pullState = PULL_UP;
			}
		}
		// pullState is not cleared here, so a pull set earlier in the gesture keeps this true.
		return pullState != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pullState != PULL_NONE || isRefreshViewScroll(y - lastY)) {
				// The drag is halved: a 40 px finger move shifts the margin 20 px. From a resting
				// -120, the header reaches 0 after 240 px of travel. The margin has no bounds
				// here.
				int margin = setHeaderTopMargin(getHeaderTopMargin() + (int) ((y - lastY) * 0.5f));
				if (pullState == PULL_DOWN) {
					// The label switches to "release" once the header is fully shown, at a margin
					// of 0 or more.
					headerText.setText(margin >= 0 ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
				} else if (pullState == PULL_UP) {
					// A footer pull is ready at a margin of -(headerHeight + footerHeight) or
					// below; at density 2 that is -220, which is 100 px past the resting -120.
					footerText.setText(-margin >= headerHeight + footerHeight
							? R.string.pull_to_refresh_footer_release_label
							: R.string.pull_to_refresh_footer_pull_label);
				}
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int margin = getHeaderTopMargin();
			if (pullState == PULL_DOWN && margin >= 0) {
				refreshing = true;
				// Pins the header fully visible while the header refresh runs.
				setHeaderTopMargin(0);
				headerText.setText(R.string.pull_to_refresh_refreshing_label);
				if (onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (pullState == PULL_UP && -margin >= headerHeight + footerHeight) {
				refreshing = true;
				// Holds the content shifted up so the footer stays visible while loading.
				setHeaderTopMargin(-(headerHeight + footerHeight));
				footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
				if (onFooterRefreshListener != null) {
					onFooterRefreshListener.onFooterRefresh(this);
				}
			} else {
				// Any other release, including a pull short of its threshold or a tap during a
				// refresh, hides the header and clears refreshing.
				reset();
			}
			pullState = PULL_NONE;
			break;
		default:
			break;
		}
		// Consumes every event it receives, so those touches are not passed back to the parent.
		return true;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private int setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// setLayoutParams triggers a new layout, which moves the header and the children below it.
		headerView.setLayoutParams(params);
		return topMargin;
	}

	private void reset() {
		refreshing = false;
		// Restores the resting margin and both pull labels.
		setHeaderTopMargin(-headerHeight);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		footerText.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	/**
	 * Sets the updated text first, then ends the refresh.
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		reset();
	}

	public void onFooterRefreshComplete() {
		reset();
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		updatedText.setText(lastUpdated);
		// The updated-at text is shown once any value has been set.
		updatedText.setVisibility(View.VISIBLE);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}
}
