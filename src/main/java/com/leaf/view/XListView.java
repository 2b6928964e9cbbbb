package com.leaf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header row before the data and one footer row after it. With pull load
 * on, a pull up at the end of the list or a tap on the footer calls onLoadMore once, and the
 * footer shows loading until stopLoadMore. With pull refresh on, a pull down at the top calls
 * onRefresh. Each row is hidden while its pull is off.
 */
public class XListView extends ListView {

	/** How far, in pixels, a finger must travel for a pull to count. */
	private static final int PULL_DISTANCE = 50;

	private IXListViewListener mListViewListener;
	private TextView mHeaderView;
	private TextView mFooterView;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mDownY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = addRow(context, "下拉刷新", true);
		mFooterView = addRow(context, "查看更多", false);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(false);
	}

	/** The rows are not selectable, so a tap on them never reaches onItemClick. */
	private TextView addRow(Context context, String text, boolean header) {
		LinearLayout row = new LinearLayout(context);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 20, 0, 20);
		row.addView(textView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (header) {
			addHeaderView(row, null, false);
		} else {
			addFooterView(row, null, false);
		}
		return textView;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		stopLoadMore();
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText("查看更多");
		}
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterView.setText("正在加载...");
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float deltaY = ev.getY() - mDownY;
			if (deltaY < -PULL_DISTANCE && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			} else if (deltaY > PULL_DISTANCE && mEnablePullRefresh
					&& getFirstVisiblePosition() == 0 && mListViewListener != null) {
				mListViewListener.onRefresh();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
