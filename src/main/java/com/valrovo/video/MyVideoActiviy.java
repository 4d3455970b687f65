/*
 * Shows the user's saved videos of one kind (play history or favorites, chosen by the "videoType"
 * extra) as a list read page by page from the local database, and lets the user delete one entry
 * or all of them. onCreate wires the views and listeners, then calls loadData, which appends the
 * next page to the adapter, and showHideNotData, which swaps between the list and an empty-state
 * layout. Scrolling near the end calls loadData again unless isLastPage says a previous load came
 * back empty. Tapping a row sends that row view's tag, the model's video data string, to
 * PlayVideoActiviy.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.MyUserVideoModel;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.Constants.MyVideoType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class MyVideoActiviy extends Activity {
	
	private TextView edit;
	private TextView finish;
	private TextView clear;
	private ListView listView;
	private TextView notDataText;
	private RelativeLayout notDataLayout;
	private ImageView notDataImage;
	private VideoListBaseAdapter videoListBaseAdapter;
    private View videoListViewFooter;
    private View videoListViewFooterNotMore;
    private SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
	private FinalBitmap bitmap;
	private int videoType;
	private List list;
	
	/**
	 * Set to 1 once a load returns nothing while rows are already shown; the scroll listener only
	 * loads more while it is 0.
	 */
	private int isLastPage = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_layout);
		// One FinalBitmap instance, used by getView to put each row's thumbnail from its image URL
		// into the row's image view.
		bitmap = FinalBitmap.create(this);
		listView = (ListView) findViewById(R.id.favoriteListView);
		notDataLayout = (RelativeLayout) findViewById(R.id.not_data_layout);
		notDataImage = (ImageView) findViewById(R.id.not_data_image);
		notDataText = (TextView) findViewById(R.id.not_data_text);
		
	     videoListViewFooter = LayoutInflater.from(this).inflate(R.layout.list_view_footer, null);
		 videoListViewFooterNotMore = LayoutInflater.from(this).inflate(R.layout.list_view_footer_not_more, null);		
		 
		 TextView title = (TextView) findViewById(R.id.title_txt);
		 edit = (TextView) findViewById(R.id.edit);
		 finish = (TextView) findViewById(R.id.finish);
		 clear = (TextView) findViewById(R.id.clear);
	    
		 title.setText(getIntent().getStringExtra("title"));
		 // Defaults to 0 when the extra is absent; it picks which list the database returns, which
		 // empty-state art is shown and which rows are deleted.
		 videoType = getIntent().getIntExtra("videoType", 0);
		 
		 // Footers are added before setAdapter, which older Android versions require; both start
		 // hidden and loadData toggles them.
		 listView.addFooterView(videoListViewFooter);
		 listView.addFooterView(videoListViewFooterNotMore);
		 videoListViewFooter.setVisibility(View.GONE);
		 videoListViewFooterNotMore.setVisibility(View.GONE);
		 listView.setFooterDividersEnabled(false);
		 
		 videoListBaseAdapter = new VideoListBaseAdapter(this);
		 listView.setAdapter(videoListBaseAdapter);
		 
		 edit.setOnClickListener(editOnClickListener);
		 clear.setOnClickListener(clearOnClickListener);
		 // Finish shares the edit listener, which tells the two apart by view id.
		 finish.setOnClickListener(editOnClickListener);
		 listView.setOnItemClickListener(onItemClickListener);
		 listView.setOnScrollListener(onScrollListener);

		 
		// The first page is loaded before showHideNotData so the empty state reflects what was
		// actually read.
		loadData();
		showHideNotData();
	}
	
	private void loadData(){
		videoListViewFooter.setVisibility(View.VISIBLE);
		videoListViewFooterNotMore.setVisibility(View.GONE);
		
		// Passes the adapter's current row count, so with 20 rows shown the next call is made with
		// 20 and continues after what is on screen.
		List list = DBHelper.getInstance(this).getMyVideoList(videoType, videoListBaseAdapter.getCount());
		// The result must not be null, since ArrayList.addAll throws on a null collection.
		videoListBaseAdapter.addData(list);
		videoListBaseAdapter.notifyDataSetChanged();
		
		// An empty page with rows already shown marks the end; an empty page on an empty adapter
		// keeps 0, and any non-empty page resets it to 0.
		if(list.size()<1&&videoListBaseAdapter.getCount()>0){
			isLastPage = 1;
		}else{
			isLastPage = 0;
		}
		
		videoListViewFooter.setVisibility(View.GONE);
		// The "no more" footer appears whenever a page comes back empty, including an empty first
		// load.
		if(list.size()<1){
			videoListViewFooterNotMore.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * With no rows, shows play-history art for the play type and favorites art for any other type;
	 * the list is made INVISIBLE rather than GONE, so it keeps its space.
	 */
	private void showHideNotData(){
		if(videoListBaseAdapter.getCount()<1){
			if(videoType==MyVideoType.play){
				notDataImage.setImageResource(R.drawable.not_play_history);
				notDataText.setText("您还没有观看过的视频哦！");
			}else {	
				notDataImage.setImageResource(R.drawable.not_love_video);
				notDataText.setText("您还没有喜爱的视频哦！");
			}
			notDataLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}else{
			notDataLayout.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * The edit button hides itself and shows clear and finish; finish reverses this.
	 * notifyDataSetChanged re-runs getView so each row's delete layout follows the adapter's edit
	 * flag.
	 */
	View.OnClickListener editOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(view.getId()==R.id.edit){
				 edit.setVisibility(View.INVISIBLE);
				 clear.setVisibility(View.VISIBLE);
				 finish.setVisibility(View.VISIBLE);
				 videoListBaseAdapter.setShowEditLayout(true);
				 videoListBaseAdapter.notifyDataSetChanged();
				 
			}else if(view.getId()==R.id.finish){
				edit.setVisibility(View.VISIBLE);
				clear.setVisibility(View.INVISIBLE);
				finish.setVisibility(View.INVISIBLE);
				videoListBaseAdapter.setShowEditLayout(false);
				videoListBaseAdapter.notifyDataSetChanged();
			} else if(view.getId()==R.id.clear){
			}
		}
	};
	
	/**
	 * Deletes every stored row of this type, empties the adapter and then switches to the empty
	 * state.
	 */
	View.OnClickListener clearOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DBHelper.getInstance(MyVideoActiviy.this).deleteUserVideoAll(videoType);
			videoListBaseAdapter.clearData();
			videoListBaseAdapter.notifyDataSetChanged();
			
			showHideNotData();
		}
	} ;
	

	private void play(String videoId,int type){

		if (!AndroidUtil.isNetworkConnected(MyVideoActiviy.this)) {
			Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络！",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * onScroll records the first visible index; when scrolling stops, another page loads if that
	 * index plus 10 reaches the row count, e.g. 20 rows with index 10 gives 20 >= 20.
	 */
	private AbsListView.OnScrollListener onScrollListener =new AbsListView.OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 数据已经接近最后一条
				if (firstPosition+10 >= videoListBaseAdapter.getCount()) {

					if(isLastPage==0){
						loadData();
					}					
				}
			} 
			
		}
		
		// Holds the latest first visible position; it starts at 0 until the first onScroll call.
		int firstPosition;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.firstPosition = firstVisibleItem;
		}
	
	};
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

			// Only the play and nice types open the player, and only with a network connection.
			if(videoType==MyVideoType.play||videoType==MyVideoType.nice){
	
				if (!AndroidUtil.isNetworkConnected(MyVideoActiviy.this)) {
					Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}else if(view!=null&&view.getTag()!=null){

					String videoData = view.getTag().toString();
					Intent intent = new Intent(MyVideoActiviy.this,PlayVideoActiviy.class);
					intent.putExtra("videoData", videoData);
					// CLEAR_TOP reuses a PlayVideoActiviy already in the task, closing what sits
					// above it instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

			}
		}
	};

	/**
	 * Owns the shown rows as MyUserVideoModel objects; item ids are simply positions, and edit
	 * mode is a flag read on every bind.
	 */
	class VideoListBaseAdapter extends BaseAdapter{
		List listData = new ArrayList();
		boolean isEdit = false;
		Context context;
		LayoutInflater layoutInflater;
		
		public VideoListBaseAdapter(Context context){
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
		}
		
		public void setShowEditLayout(boolean isEdit){
			this.isEdit = isEdit;
		}
		
		public void addData(List list){
			listData.addAll(list);
		}
		
		public int getCount(){
			return listData.size();
		}
		
		public Object getItem(int position){
			return listData.get(position);
		}
		
		public long getItemId(int position){
			return position;
		}
		
		public void clearData(){
			listData.clear();
		}
		
		/**
		 * Removes the row, refreshes the list and switches to the empty state when the last row is
		 * gone.
		 */
		private void removeData(int position){
			listData.remove(position);
			notifyDataSetChanged();
			if(listData.size()<1){
				showHideNotData();
			}
		}
		
		public View getView(final int position,View convertView,ViewGroup parent){
			// Recycled views are rebound in full below, so no text, image, visibility or listener
			// from a previous row remains.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.favorite_list_item, parent, false);
			}
			
			RelativeLayout editLayout = (RelativeLayout)convertView.findViewById(R.id.edit_layout);
			ImageView editImage = (ImageView)convertView.findViewById(R.id.editImage);
			ImageView videoImage = (ImageView) convertView.findViewById(R.id.videoImage);
			TextView itemTitle = (TextView)convertView.findViewById(R.id.item_title);
		    TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
			TextView duration = (TextView) convertView.findViewById(R.id.duration);
			TextView playNum = (TextView) convertView.findViewById(R.id.play_num);
			
			
			MyUserVideoModel model =  (MyUserVideoModel)listData.get(position);
			VideoModel videoModel = model.getVideoModel();
			bitmap.display(videoImage, videoModel.getImageUrl());
			 itemTitle.setText(videoModel.getTitle());
			 nickName.setText(videoModel.getNickName());
			 duration.setText(videoModel.getDuration());
			 
			// Counts above 10000 are shown in units of ten thousand by integer division, so 25300
			// shows "2万", while exactly 10000 shows "10000".
			if(videoModel.getPlayNum()>10000){
				playNum.setText(videoModel.getPlayNum()/10000+"万");
			}else{
				playNum.setText(videoModel.getPlayNum()+"");
			}
			
			if(isEdit){
				editLayout.setVisibility(View.VISIBLE);
			}else{
				editLayout.setVisibility(View.GONE);
			}
			// Captured as final for the delete listener, which is replaced on every bind so a
			// recycled row deletes its current video.
			final long videoId = model.getVideoId();
			
			editImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The database row is deleted first, then the in-memory row at this position.
					DBHelper.getInstance(context).deleteUserVideo(videoId,videoType);
					removeData(position);
				}
			});
			
			// The tag is the string onItemClick forwards to the player.
			convertView.setTag(model.getVideoData());
			return convertView;
		}
	}
	
}
