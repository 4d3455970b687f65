/*
 * Wraps a pull-to-refresh list of videos and leaves loading to an ActionListener. A pull calls
 * onRefresh with a Handler that ends the refresh when its message arrives, and an idle scroll near
 * the last item calls onScrollListener for the next page; both pass back the id stored by setId.
 * Results go into the adapter through updateData, which can also cache the first items through
 * DBHelper. The constructors only inflate the layout and footers, and the adapter exists once
 * setVideoSurfaceView has run.
 */
package com.valrovo.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.ui.PullToRefreshLayout;
import com.valrovo.video.ui.PullableListView;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class JokeListView extends RelativeLayout {

	public PullToRefreshLayout ptrl;
	/**
	 * Every constructor ends in init, so the child views exist whichever one is used.
	 */
	public JokeListView(Context context) {
		super(context);
		init(context);
	}

	public JokeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public JokeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public JokeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public void setNotMoreText(String text) {
		TextView notMoreText = (TextView) videoListViewFooterNotMore.findViewById(R.id.not_more_text);
		notMoreText.setText(text);
	}

	public void setCanPullDown(boolean isPullDown) {
		listView.canPullDown = isPullDown;
	}

	/**
	 * As in VideoListView: the footers go in before the adapter, and this must run before
	 * updateData, a refresh or the listener setters, which use the adapter it creates.
	 */
	public void setVideoSurfaceView(VideoSurfaceView videoSurfaceView) {
		listView.addFooterView(videoListViewFooter);
		listView.addFooterView(videoListViewFooterNotMore);
		adapter = new VideoListBaseAdapter(context, videoSurfaceView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(videoOnScrollListener);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.joke_list_layout, this, true);
		listView = (PullableListView) findViewById(R.id.jokeListView);
		ptrl = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		
		// Both footers are inflated without a parent because addFooterView attaches them later,
		// and they stay hidden until a load or the end of data.
		videoListViewFooter = LayoutInflater.from(context).inflate(R.layout.list_view_footer, null);
		
		videoListViewFooterNotMore = LayoutInflater.from(context).inflate(R.layout.list_view_footer_not_more, null);

		videoListViewFooter.setVisibility(View.GONE);
		videoListViewFooterNotMore.setVisibility(View.GONE);

		ptrl.setOnRefreshListener(onRefreshListener);
	}

	private boolean isCurrPlay = false;

	/**
	 * Filled by setId and handed back in both ActionListener calls, so one listener can serve
	 * several lists.
	 */
	private int id;
	/**
	 * 1 marks the last page; see setIsLastPage.
	 */
	private int isLastPage = 0;

	private VideoListBaseAdapter adapter;

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Keeps the value here and does not call super, so the view's own id is not changed by this
	 * call.
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	private View videoListViewFooter;
	private View videoListViewFooterNotMore;

	private Context context;

	private PullableListView listView;

	private ActionListener actionListener;

	/**
	 * The no-more footer stays shown until a refresh on a list of more than one item hides it.
	 */
	public void setNotMoreData() {
		videoListViewFooterNotMore.setVisibility(View.VISIBLE);
	}

	/**
	 * onScrollListener asks for the next page. onRefresh must send its handler a message, with
	 * what 0 and arg1 on success or any other what on failure, for refreshFinish to be called.
	 */
	public static interface ActionListener {

		public void onScrollListener(int id, AbsListView view, int scrollState, JokeListView jokeListView);

		public void onRefresh(int id, Handler handler, JokeListView jokeListView);
	}

	public void setCommentListener(VideoListBaseAdapter.CommentListener commentListener) {
		adapter.setCommentListener(commentListener);
	}

	public void setShareOnClickListener(OnClickListener shareOnClickListener) {
		adapter.setShareOnClickListener(shareOnClickListener);
	}

	public VideoListBaseAdapter getVideoListBaseAdapter() {
		return adapter;
	}

	private PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新操作
			if (adapter.getCount() > 1) {
				videoListViewFooterNotMore.setVisibility(View.GONE);
				videoListViewFooter.setVisibility(View.VISIBLE);
			}
			// The no-argument Handler is bound to the looper of the thread running onRefresh, so
			// the listener may post its result from another thread and the views are still touched
			// on this one.
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// 0 = refresh succeeded, 1 = refresh failed
					if (msg.what == 0) {
						pullToRefreshLayout.refreshFinish(0, msg.arg1);
					} else {
						pullToRefreshLayout.refreshFinish(1, 0);
					}	
					// The loading footer is hidden whatever the result.
					videoListViewFooter.setVisibility(View.GONE);
				}
			};
			// actionListener is used without a check, so it must be set before the first pull.
			actionListener.onRefresh(id, handler, JokeListView.this);

		}

	};

	/**
	 * Adds the batch, redraws, then caches the adapter's whole current list, not just this batch.
	 */
	public void updateData(JSONArray videos, int videoType, int id, boolean isFirst, boolean isNew) {
		adapter.addData(videos, isFirst, isNew);
		adapter.notifyDataSetChanged();
		saveVideosToCache(videoType, id);
	}
	
	public void updateData(JSONArray videos, boolean isFirst, boolean isNew) {
		adapter.addData(videos, isFirst, isNew);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * isNew is false here, so the batch joins what is already shown.
	 */
	public void updateData(JSONArray videos, int videoType, int id, boolean isFirst) {
		updateData(videos, videoType, id, isFirst, false);
	}

	/**
	 * Skipped once the first visible row is past 50. The loop adds item i before testing i >= 50,
	 * so up to 51 items are stored: with 80 items, indices 0 to 50. An item that fails to read is
	 * left out and the loop goes on.
	 */
	public void saveVideosToCache(int cacheType, int cacheId) {
		if (listView != null && listView.getFirstVisiblePosition() <= 50) {
			JSONArray jdata = adapter.getData();
			JSONArray videosCache = new JSONArray();
			for (int i = 0; i < jdata.length(); i++) {
				try {
					videosCache.put(jdata.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (i >= 50) {
					break;
				}
			}
			DBHelper.getInstance(context).saveCacheVideos(cacheType, cacheId, videosCache.toString());
		}
	}

	private AbsListView.OnScrollListener videoOnScrollListener = new AbsListView.OnScrollListener() {
		int firstPosition;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (adapter.getPlayPosition() >= listView.getFirstVisiblePosition()) {
				adapter.getPlayPosition();
				listView.getLastVisiblePosition();

			}
			if (scrollState == SCROLL_STATE_IDLE) {
				// firstPosition comes from onScroll. With 20 items, a stop with row 16 first gives
				// 20 ≥ 20 and asks for more, while row 15 gives 19 and does not.
				if ((firstPosition + 4) >= adapter.getCount()) {
					actionListener.onScrollListener(id, view, scrollState, JokeListView.this);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			firstPosition = firstVisibleItem;
		}
	};

	public int getIsLastPage() {
		return isLastPage;
	}

	public void setIsLastPage(int isLastPage) {
		this.isLastPage = isLastPage;
		// Only 1 shows the footer, and only when the adapter exists and holds items, so an empty
		// list shows none; other values leave the footer as it is.
		if(isLastPage==1){
			if(adapter!=null && adapter.getCount()>0){
				setNotMoreData() ;
			}
		}
	}
}
