/*
 * Feeds a list view from one flat JSONArray in which every object carries a data_type tag: 0 for
 * the video introduction row, 1 for video rows and any other value for comment rows. Callers
 * append sections through addData, and the last introduction and video arrays are kept so
 * refreshCommentData can rebuild the list around a new set of comments. getView inflates a new row
 * on each call, shows the sub-layout for that row's type and wires click listeners for user pages,
 * comment likes, following and the comment box. Like taps change the row at once and roll back
 * when RequestHelper's Handler message is not 0; follow taps change the row only when that message
 * is 0.
 */
package com.valrovo.video.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.valrovo.video.R;
import com.valrovo.video.UserHomeActivity;
import com.valrovo.video.model.CommentModel;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.Constants.FollowType;
import com.valrovo.video.util.Constants.UserAction;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;
import com.valrovo.video.util.Preference;

import java.text.SimpleDateFormat;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBaseAdapter extends BaseAdapter{
	
	/**
	 * Loads the video thumbnails; user icons go through Picasso instead.
	 */
	private FinalBitmap finalBitmap;
	/**
	 * Single backing list for all rows; each object gets a data_type key when added.
	 */
	private JSONArray data = new JSONArray();
	private Context context = null;
	private LayoutInflater layoutInflater = null;
	private ImageUtil imageUtil = new ImageUtil();
	private OnClickListener upClickListener;
	private OnClickListener downClickListener;
	private OnClickListener commentEditOnClickListener;
	private OnClickListener shareOnClickListener;
	/**
	 * Passed to each CommentModel built in getView.
	 */
	private long serverTime;
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd"); 
	
	/**
	 * The last arrays added as type 1 and type 0, kept so refreshCommentData can put them back
	 * ahead of new comments.
	 */
	private JSONArray videoListData = new JSONArray();
	private JSONArray videoInfoData = new JSONArray();
	/**
	 * Counts comment rows added since the last clearData or refreshCommentData.
	 */
	private int commentSize = 0;
	
	public CommentBaseAdapter(Context context){
		this.context = context;
		finalBitmap = FinalBitmap.create(this.context);
		layoutInflater = LayoutInflater.from(context);
	}
	/**
	 * The listener set here runs after getView has already raised the count and marked the icon.
	 */
	public void setUpOnClickListener(OnClickListener upOnClickListener){
		this.upClickListener = upOnClickListener;
	}
	public void setDownOnClickListener(OnClickListener downOnClickListener){
		this.downClickListener = downOnClickListener;
	}
	public void setShareOnClickListener(OnClickListener shareOnClickListener){
		this.shareOnClickListener = shareOnClickListener;
	}
	public void setCommentEditOnClickListener(OnClickListener onClickListener){
		this.commentEditOnClickListener = onClickListener;
	}	
	/**
	 * Read by getView for each comment row, so rows drawn before this call use the earlier value,
	 * 0 at first.
	 */
	public void setServerTime(long sTime){
		serverTime = sTime;
	}
	public int getCommentCount(){
		return commentSize;
	}
	@Override
	public int getCount() {
		// Counts all three kinds of row, while getCommentCount counts comment rows only.
		return data.length();
	}
	/***
	 * 
	 * @param jarray
	 *            用来数据格式转换
	 * @param dataType
	 *        数据类型：0视频简介 1主体视频 2评论数据
	 */
	public void addData(JSONArray jarray, int dataType,boolean isRefresh) {

		// A null or empty array returns here, before the notify step, so nothing is recorded or
		// refreshed.
		if (jarray == null || jarray.length() < 1)
			return;
		
		// Types 0 and 1 replace the stored array instead of adding to it, though their objects are
		// still appended to data; any other type adds to commentSize.
		if(dataType == 0){
			videoInfoData = jarray;			
		}else if(dataType == 1){
			videoListData = jarray;
		}else{
			commentSize += jarray.length();
		}
		
		try {
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jObj = jarray.getJSONObject(i);
				// Writes the tag into the caller's objects themselves, so the stored arrays and
				// data hold the same tagged objects.
				jObj.put("data_type", dataType);							
				data.put(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Passing false lets refreshCommentData batch several adds into a single
		// notifyDataSetChanged.
		if(isRefresh)
			notifyDataSetChanged();
	}
	public void addData(JSONArray jarray, int dataType) {
		addData(jarray,dataType ,true);
	}
	
	/**
	 * Rebuilds data in a fixed order (introduction, videos, then the new comments), and only the
	 * last add notifies. For example, 1 introduction, 3 videos and 10 comments give 14 rows and a
	 * comment count of 10. If jarray is empty, the last add returns early and no notification is
	 * sent.
	 */
	public void refreshCommentData(JSONArray jarray, int dataType){
		data = new JSONArray();
		commentSize = 0;
		addData(videoInfoData,0,false);	
		addData(videoListData,1,false);
		addData(jarray, dataType);
	}
	/**
	 * Does nothing when data is already empty, and the stored introduction and video arrays are
	 * then kept.
	 */
	public void clearData() {

		if (data.length() > 0) {
			data = new JSONArray();
			videoInfoData = new JSONArray();
			videoListData = new JSONArray();
			commentSize = 0;
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null, after logging, when position is out of range.
	 */
	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			obj = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Builds a new VideoModel from the row's JSON; the cast assumes the item is a JSONObject.
	 */
	public VideoModel getVideoModel(int position){
		JSONObject jObj = (JSONObject) getItem(position);
		VideoModel videoModel = new  VideoModel();
		videoModel.setVideoModel(jObj);
		return videoModel;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
    /**
     * Shared by every introduction row. It reads the VideoModel that getView stored in the tapped
     * view's tag and opens that user's home screen; CLEAR_TOP closes any screens above an already
     * running UserHomeActivity instead of stacking a new one.
     */
    OnClickListener videoUserOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	Intent intent = new Intent(context,UserHomeActivity.class);
        	VideoModel model = (VideoModel)v.getTag();
        	intent.putExtra("uid", model.getUid());
        	intent.putExtra("user_id", model.getUserId());
        	intent.putExtra("is_follow", model.getIsFollow());
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
            context.startActivity(intent);
        }
    };
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so the tags and listeners set below always start on a fresh
		// view.
		final View v = layoutInflater.inflate(R.layout.comment_list_item, parent,false);
		
		RelativeLayout video_info_layout = (RelativeLayout)v.findViewById(R.id.video_info_layout);//标题、介绍
		RelativeLayout comment_layout = (RelativeLayout)v.findViewById(R.id.comment_layout);//评论信息
		final RelativeLayout follow_button_layout = (RelativeLayout)v.findViewById(R.id.follow_button_layout);
		
		RelativeLayout video_layout = (RelativeLayout)v.findViewById(R.id.video_layout);
		RelativeLayout not_comment_layout = (RelativeLayout)v.findViewById(R.id.not_comment_layout);
		RelativeLayout comment_up_layout = (RelativeLayout)v.findViewById(R.id.comment_up_layout);
		RelativeLayout comment_button_layout = (RelativeLayout)v.findViewById(R.id.comment_button_layout);
		
		
		final ImageView follow_icon = (ImageView)v.findViewById(R.id.follow_icon);
		final TextView follow_txt = (TextView)v.findViewById(R.id.follow_txt);
		TextView video_title = (TextView)v.findViewById(R.id.video_title);
		TextView video_play_num = (TextView)v.findViewById(R.id.video_play_num);
		final ImageView comment_up_icon = (ImageView)v.findViewById(R.id.comment_up_icon);
		final TextView comment_up_num = (TextView)v.findViewById(R.id.comment_up_num);
		
		TextView comment_time = (TextView)v.findViewById(R.id.comment_time);
		ImageView comment_user_icon = (ImageView) v.findViewById(R.id.comment_user_icon);
		TextView comment_nick_name = (TextView)v.findViewById(R.id.comment_nick_name);
		TextView comment_txt = (TextView)v.findViewById(R.id.comment_txt);
		
		ImageView video_user_icon = (ImageView) v.findViewById(R.id.video_user_icon);
		
		TextView video_nick_name = (TextView)v.findViewById(R.id.video_nick_name);
		ImageView videoImage = (ImageView) v.findViewById(R.id.videoImage);
		TextView video_info_name = (TextView)v.findViewById(R.id.item_title);
		TextView nick_name = (TextView)v.findViewById(R.id.nick_name);
		TextView duration = (TextView) v.findViewById(R.id.duration);
		TextView play_num = (TextView) v.findViewById(R.id.play_num);
		View comment_line_layout = v.findViewById(R.id.video_comment_line_layout);
		
		// Both start hidden; the video branch shows the separator and the comment branch shows the
		// placeholder when they apply.
		comment_line_layout.setVisibility(View.GONE);
		not_comment_layout.setVisibility(View.GONE);
		
		// Stays empty for comment rows, yet videoId and the uid tag below are read from it for
		// every row type.
		VideoModel videoModel = new VideoModel();
		try {
			JSONObject jObj = this.data.getJSONObject(position);
			// getInt throws when data_type is missing, which skips the rest of the try block.
			int dataType = jObj.getInt("data_type");
			if(dataType == 0){
				videoModel.setVideoModel(jObj);
				video_title.setText(videoModel.getTitle());
				video_play_num.setText(videoModel.getPlayNum()+"次观看");
				// In the introduction row the like counter shows the video's comment count.
				comment_up_num.setText(videoModel.getCommentNum()+"");
				
				video_info_layout.setVisibility(View.VISIBLE);
				comment_layout.setVisibility(View.GONE);
				
				String iconUrl = jObj.getString("user_icon");
	            Picasso.with(context)
	                    .load(iconUrl)
	                    .transform(new CropSquareTransformation())
	                    .resize(80,80)
	                    .error(R.drawable.default_user_icon)
	                    .into(video_user_icon);
				
				String nickName = jObj.getString("nick_name");
				video_nick_name.setText(nickName);
				comment_layout.setVisibility(View.GONE);
				video_layout.setVisibility(View.GONE);
				
				video_nick_name.setTag(videoModel);
				video_user_icon.setTag(videoModel);
				
				video_user_icon.setOnClickListener(videoUserOnClickListener);
				video_nick_name.setOnClickListener(videoUserOnClickListener);

                // Only the followed state is drawn here; otherwise is_checked stays unset, which
                // the follow listener reads as not followed.
                if(videoModel.getIsFollow()==1){
                    follow_icon.setImageResource(R.drawable.follow_checked);
                    follow_txt.setText("已关注");
                    follow_txt.setTextColor(Color.parseColor("#ee4d39"));
                    follow_button_layout.setTag(R.string.is_checked,"true");
                }
			} else if(dataType == 1){
				//主体视频简介
				videoModel.setVideoModel(jObj);
				video_layout.setVisibility(View.VISIBLE);

				finalBitmap.display(videoImage, videoModel.getImageUrl());
				
				video_info_name.setText(videoModel.getTitle());
				nick_name.setText(videoModel.getNickName());
				duration.setText(videoModel.getDuration());
				// Counts above 10000 are shown in units of 万 with integer division, e.g. 25000
				// becomes 2万; exactly 10000 is shown in full.
				if(videoModel.getPlayNum()>10000){
					play_num.setText(videoModel.getPlayNum()/10000+"万");
				}else{
					play_num.setText(videoModel.getPlayNum()+"");
				}
				
				comment_layout.setVisibility(View.GONE);
				video_info_layout.setVisibility(View.GONE);
				
				// Looks one row ahead so the separator appears only after the last video before a
				// non-video row. On the last row of the list getJSONObject throws, the catch skips
				// the rest, and the uid tag below is not set.
				jObj = data.getJSONObject(position+1);   
				dataType = jObj.getInt("data_type");
				

				if(dataType != 1)
					comment_line_layout.setVisibility(View.VISIBLE);
			} else{
				// A non-null not_comment key marks the row that says there are no comments.
				if(!jObj.isNull("not_comment")){
					not_comment_layout.setVisibility(View.VISIBLE);					
				}else{
					//评论
					CommentModel commentModel =new CommentModel(jObj.toString());
					commentModel.setServerTime(serverTime);
					
					// A user without a head image gets the default icon.
					if(commentModel.getUserIcon().trim().equals("")){
						comment_user_icon.setImageResource(R.drawable.default_user_icon);
					}else{
		            Picasso.with(context)
	                    .load(commentModel.getUserIcon())
	                    .transform(new CropSquareTransformation())
	                    .resize(60,60)
	                    .error(R.drawable.default_user_icon)
	                    .into(comment_user_icon);
					}
					
					
					nick_name.setText(commentModel.getNickName());
					comment_nick_name.setText(commentModel.getNickName());
					
					comment_up_num.setText(commentModel.getUpNum()+"");
					comment_txt.setText(commentModel.getComment());
					comment_time.setText(commentModel.getCommentTimeDesc());

					// is_checked records whether this user already liked the comment, and the like
					// listener stops when it is "true".
					if(commentModel.getIsPraise()==1){
	                    comment_up_icon.setImageResource(R.drawable.ding_not_click);
                        comment_up_icon.setTag(R.string.is_checked,"true");
                    }else{
                        comment_up_icon.setImageResource(R.drawable.ding_not_clicked);
                        comment_up_icon.setTag(R.string.is_checked,"false");
                    }

                    // The like listener parses this tag as an int, so it must hold the comment's
                    // numeric id.
                    comment_up_icon.setTag(R.string.comment_id,commentModel.getCommentId());

					video_info_layout.setVisibility(View.GONE);
					comment_layout.setVisibility(View.VISIBLE);
					
					video_layout.setVisibility(View.GONE);
					video_info_layout.setVisibility(View.GONE);
				}
			}
            // Set for every row type that reaches this line; the follow listener parses it back as
            // an int.
            follow_button_layout.setTag(R.string.uid,videoModel.getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final long videoId = videoModel.getVideoId();
		//设置 支持按钮状态
        OnClickListener commentUpOnClickListener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Comments already liked are ignored. Otherwise the count and icon change at once,
				// before the server answers, and the handler below keeps or reverts them.
				if(comment_up_icon.getTag(R.string.is_checked)!=null && comment_up_icon.getTag(R.string.is_checked).toString().equals("true"))
				{
					return;
				}
				// Reads the current count back from the text view, so it must hold a plain
				// integer.
				int _upNum = Integer.parseInt(comment_up_num.getText().toString());
                comment_up_num.setText((_upNum + 1) + "");
                comment_up_icon.setImageResource(R.drawable.ding_not_click);
                comment_up_icon.setTag(R.string.is_checked,"true");
                final int commentId = Integer.parseInt(comment_up_icon.getTag(R.string.comment_id).toString());

		        if(upClickListener != null)
		        	upClickListener.onClick(v);
		        

		        // Created inside onClick on the UI thread, so its messages are handled on that
		        // thread's looper and may update the row views.
		        Handler commentUpHandler =  new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						// Code 0 means the like was accepted, and it is recorded in Preference by
						// comment id.
						case 0:
							  Preference.saveCommentUp(commentId);
							break;
						// Any other code undoes the early change and never lowers the count below
						// zero.
						default:
							
							comment_up_icon.setImageResource(R.drawable.ding_not_clicked);
							comment_up_icon.setTag(R.string.is_checked,"false");
							int upNum = Integer.parseInt(comment_up_num.getText().toString());
							if(upNum > 0)
								comment_up_num.setText((upNum - 1)+"");
							break;
						}
					}
		        };
		        RequestHelper.reportUserAction(context, commentId,UserAction.commentUp,commentUpHandler);
			}
		};
		comment_up_layout.setOnClickListener(commentUpOnClickListener);


        OnClickListener followOnClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Needs a non-empty stored login; without one a login dialog opens and no request
                // is sent.
                if(Preference.getLoginInfo()!=null &&!Preference.getLoginInfo().equals("")){
                    final int uid =  Integer.parseInt(v.getTag(R.string.uid).toString());
                    int followType = FollowType.follow;
                    // Any non-null is_checked other than "false" means the user is already
                    // followed, so the tap sends a cancel; a null tag sends a follow.
                    if(v.getTag(R.string.is_checked)!=null && !v.getTag(R.string.is_checked).toString().equals("false"))
                        followType = FollowType.cancel;

                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 0:
                                	// On success the row flips to the opposite state, judged by
                                	// the same tag that chose followType.
                                	if(v.getTag(R.string.is_checked)!=null && !v.getTag(R.string.is_checked).toString().equals("false"))
                                	{
                                        follow_icon.setImageResource(R.drawable.follow_check);
                                        follow_txt.setText("加关注");
                                        follow_txt.setTextColor(Color.parseColor("#ff000000"));
                                        v.setTag(R.string.is_checked,"false");
                                        Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
                                	}else
                                	{
                                        follow_icon.setImageResource(R.drawable.follow_checked);
                                        follow_txt.setText("已关注");
                                        follow_txt.setTextColor(Color.parseColor("#ee4d39"));
                                        v.setTag(R.string.is_checked, "true");
                                        Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                                	}
                                    break;
                                // On failure the row is left as it was, and the toast names the
                                // action that failed.
                                default:
                                    if(v.getTag(R.string.is_checked)!=null && !v.getTag(R.string.is_checked).toString().equals("false"))
                                        Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    };
                    RequestHelper.userFollow(context,String.valueOf(uid), followType, handler);
                }else{
                    LoginDialog login_dialog = new LoginDialog(context);
                    // The callback does nothing beyond the base handling.
                    Handler loginCallback = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    };
                    login_dialog.showLogin(loginCallback);
                }
            }
        };
        follow_button_layout.setOnClickListener(followOnClickListener);
		
		
		// Forwards the tap to the listener set with setCommentEditOnClickListener, if there is
		// one.
		OnClickListener commentButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commentEditOnClickListener !=null)
                	commentEditOnClickListener.onClick(v);
            }
        };
        comment_button_layout.setOnClickListener(commentButtonOnClickListener);
        
		return v;
	}

}
