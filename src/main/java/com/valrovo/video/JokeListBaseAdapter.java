/*
 * Shows a list of videos held as JSON objects, one row per object. Pages arrive through addData,
 * which replaces, prepends or appends them, and getView turns each object into a VideoModel, fills
 * the reused row views and wires the row's taps. A praise tap updates the row at once and reports
 * to the server through RequestHelper, saving the video locally through DBHelper on success.
 * Comment and share taps go to listeners set from outside and read at tap time, and taps on the
 * user or a tag open UserHomeActivity or TagVideoListActivity.
 */
package com.valrovo.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.Constants.MyVideoType;
import com.valrovo.video.util.Constants.UserAction;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JokeListBaseAdapter extends BaseAdapter {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	private Context context;

	private View.OnClickListener shareOnClickListener;

	private LayoutInflater layoutInflater;

	private ImageUtil imageUtil;

	/**
	 * Starts empty, so getCount is 0 until the first addData.
	 */
	private JSONArray data = new JSONArray();

	private CommentListener commentListener;

	/**
	 * A tag equal to this text is left out of a row's tag slots in getView.
	 */
	private String currKeyword = "";
	/**
	 * Opens the user's page for the row's VideoModel, which getView stores as the tag of both the
	 * nick name and the user icon; CLEAR_TOP reuses a UserHomeActivity already in the task and
	 * drops the activities above it.
	 */
	private View.OnClickListener userVideoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VideoModel videoModel = (VideoModel) v.getTag();
			Intent intent = new Intent(context, UserHomeActivity.class);
			intent.putExtra("is_follow", videoModel.getIsFollow());
			intent.putExtra("uid", videoModel.getUid());
			intent.putExtra("user_id", videoModel.getUserId());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};
	/**
	 * Opens the tag's video list; the keyword is the tag that getView puts on the keyword layouts,
	 * not on the text views.
	 */
	private View.OnClickListener keywordOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String keyword = v.getTag().toString();
			Intent intent = new Intent(context, TagVideoListActivity.class);
			intent.putExtra("keyword", keyword);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};

	/**
	 * Gets the row's model and its praise listener, so a praise started from the comment view
	 * updates the same row; this adapter passes null as the third argument.
	 */
	public interface CommentListener {
		public void onClick(VideoModel videoModel, View.OnClickListener praiseClickListener, View.OnClickListener userhomeClickListener);
	}

	public void setCommentListener(CommentListener commentListener) {
		this.commentListener = commentListener;
	}

	public void setShareOnClickListener(View.OnClickListener shareOnClickListener) {
		this.shareOnClickListener = shareOnClickListener;
	}

	public JokeListBaseAdapter(Context context) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		imageUtil = new ImageUtil();
	}

	/**
	 * isNew empties the list first; isFirst puts the batch ahead of what is held, otherwise it
	 * goes at the end. With data [A,B] and batch [C], isFirst gives [C,A,B], neither flag gives
	 * [A,B,C], and both flags give [C]. On a JSONException in the prepend path, data stays as it
	 * was after any clearing, while in the append path the items before the bad one stay appended.
	 * Callers notify the list themselves.
	 */
	public void addData(JSONArray jarray, boolean isFirst, boolean isNew) {
		try {
			if (isNew) {
				data = new JSONArray();
			}
			if (isFirst) {
				JSONArray merged = new JSONArray();
				for (int i = 0; i < jarray.length(); i++) {
					merged.put(jarray.getJSONObject(i));
				}
				for (int i = 0; i < data.length(); i++) {
					merged.put(data.getJSONObject(i));
				}
				data = merged;
			} else {
				for (int i = 0; i < jarray.length(); i++) {
					data.put(jarray.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live array, so changes a caller makes show up in the adapter.
	 */
	public JSONArray getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		Object o;
		try {
			o = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			o = "";
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when addData prepends a batch.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates a row only when there is none to reuse, looks up its views once and keeps them
		// in a ViewHolder on the row's tag, so recycled rows skip the lookups.
		if (convertView == null) {
			ViewHolder viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.joke_list_item, parent, false);
			viewHolder.videoSurface = (RelativeLayout) convertView.findViewById(R.id.video_surface);
			viewHolder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
			viewHolder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.title_layout);
			viewHolder.userIconLayout = (RelativeLayout) convertView.findViewById(R.id.user_icon_layout);
			viewHolder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.praise_layout);
			viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
			viewHolder.shareLayout = (LinearLayout) convertView.findViewById(R.id.share_layout);
			viewHolder.keywordLayout1 = (LinearLayout) convertView.findViewById(R.id.keyword_layout1);
			viewHolder.keywordLayout2 = (LinearLayout) convertView.findViewById(R.id.keyword_layout2);

			viewHolder.playVideoImage = (ImageView) convertView.findViewById(R.id.play_video_image);
			viewHolder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
			viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
			viewHolder.praiseIcon = (ImageView) convertView.findViewById(R.id.praise_icon);
			viewHolder.commentIcon = (ImageView) convertView.findViewById(R.id.comment_icon);
			viewHolder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);

			viewHolder.nickName = (TextView) convertView.findViewById(R.id.nick_name);
			viewHolder.videoTitle = (TextView) convertView.findViewById(R.id.video_title);
			viewHolder.videoDuration = (TextView) convertView.findViewById(R.id.video_duration);
			viewHolder.playNum = (TextView) convertView.findViewById(R.id.play_num);
			viewHolder.praiseNum = (TextView) convertView.findViewById(R.id.praise_num);
			viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
			viewHolder.keyword1 = (TextView) convertView.findViewById(R.id.keyword1);
			viewHolder.keyword2 = (TextView) convertView.findViewById(R.id.keyword2);
			convertView.setTag(viewHolder);
		}
		// Each step below overwrites tags, texts, icons and listeners, because a recycled row
		// still carries another position's values.
		final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.playVideoImage.setTag(position + "");
		JSONObject json = null;
		try {
			json = data.getJSONObject(position);
			// The raw JSON object rides on the comment count view's tag.
			viewHolder.commentNum.setTag(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final VideoModel videoModel = new VideoModel();
		videoModel.setVideoModel(json);
		int videoId = videoModel.getVideoId();
		viewHolder.videoTitle.setText(videoModel.getTitle());
		viewHolder.videoDuration.setText(videoModel.getDuration());
		// Counts above 10000 are shown in units of 10000 with integer division and the 万 suffix:
		// 25300 shows as 2万, while exactly 10000 shows as 10000.
		if (videoModel.getPlayNum() > 10000) {
			viewHolder.playNum.setText(videoModel.getPlayNum() / 10000 + "万");
		} else {
			viewHolder.playNum.setText(videoModel.getPlayNum() + "");
		}
		viewHolder.nickName.setText(videoModel.getNickName());
		Picasso.with(context).load(videoModel.getImageUrl()).into(viewHolder.videoImage);
		viewHolder.praiseNum.setText(videoModel.getUpNum() + "");
		// These tags feed userVideoOnClickListener; the nick name's tag is also how the praise
		// reply checks that the row still shows this video.
		viewHolder.nickName.setTag(videoModel);
		viewHolder.userIcon.setTag(videoModel);

		viewHolder.commentNum.setText(videoModel.getCommentNum() + "");

		// The share listener gets this layout as its view, so it can read the model from the tag.
		viewHolder.shareLayout.setTag(videoModel);
		// The icon's tag mirrors the praise state as the text true or false, and
		// praiseClickListener reads it to ignore a second praise.
		if(videoModel.getIsPraise()==1){
			viewHolder.praiseIcon.setImageResource(R.drawable.praise_clicked);
			viewHolder.praiseIcon.setTag("true");
		}else{
			viewHolder.praiseIcon.setImageResource(R.drawable.praise_click);
			viewHolder.praiseIcon.setTag("false");
		}
		String tags = videoModel.getTags();
		int nickNameLength = videoModel.getNickName().length();
		// Tags are comma separated, and any tag equal to currKeyword is skipped. The first shown
		// tag goes in slot one. Slot two is filled only while slot one's text length plus the nick
		// name length stays under 12, and then the loop stops. Both slots start empty and hidden,
		// as a recycled row may still show another video's tags.
		viewHolder.keyword1.setTag(null);
		viewHolder.keywordLayout1.setVisibility(View.GONE);
		viewHolder.keywordLayout2.setVisibility(View.GONE);
		if(tags!=null && tags.length()>0){
			String[] keywords = tags.split(",");
			for (int n = 0; n < keywords.length; n++) {
				String keyword = keywords[n];
				if (!currKeyword.equals(keyword)) {
					String keyword1;
					// Slot one's tag, reset to null above, marks whether the slot is taken.
					if (viewHolder.keyword1.getTag() == null) {
						keyword1 = "";
					} else {
						keyword1 = viewHolder.keyword1.getTag().toString();
					}
					if (keyword1.equals("")) {
						viewHolder.keyword1.setText(keyword);
						viewHolder.keyword1.setTag(keyword);
						viewHolder.keywordLayout1.setVisibility(View.VISIBLE);
						viewHolder.keywordLayout1.setTag(keyword);
					} else {
						// For a 5-letter nick name and tags a,bcd,ef, slot one gets a, then 1 + 5
						// = 6 is under 12, so slot two gets bcd and the loop ends. With an
						// 8-letter first tag the sum is 13 for every later tag, so slot two stays
						// hidden.
						if (keyword1.length() + nickNameLength < 12) {
							viewHolder.keyword2.setText(keyword);
							viewHolder.keywordLayout2.setVisibility(View.VISIBLE);
							// Only the layout gets the tag, as keywordOnClickListener reads it
							// from there.
							viewHolder.keywordLayout2.setTag(keyword);
							break;
						}
					}
				}
			}
		}
		// The user icon is cropped square and resized to 80 by 80, with the default icon shown if
		// loading fails.
		Picasso.with(context).load(videoModel.getUserIcon()).transform(new CropSquareTransformation()).resize(80, 80)
				.error(R.drawable.default_user_icon).into(viewHolder.userIcon);

		// The object's text is captured now for the local save after a successful praise.
		final String videoData = json.toString();
		View.OnClickListener praiseClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row already marked as praised ignores the tap, so there is no unpraise from
				// this listener.
				if(viewHolder.praiseIcon.getTag()==null || !viewHolder.praiseIcon.getTag().toString().equals("true")){
					// The count and icon change before the server replies. A reply other than 0
					// undoes both changes while the row still shows this video.
					viewHolder.praiseNum.setText(Integer.parseInt(viewHolder.praiseNum.getText().toString()) + 1 + "");
					viewHolder.praiseIcon.setImageResource(R.drawable.praise_clicked);
					viewHolder.praiseIcon.setTag("true");
	
					// videoId and videoModel are this bind's values, so the report and the save
					// name this video even if the row has been reused by the time the reply comes.
					RequestHelper.reportUserAction(context, videoId, UserAction.videoUp, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (msg.what == 0) {
								DBHelper.getInstance(context).saveUserVideo(videoModel.getVideoId(), videoData, MyVideoType.nice);
							} else if (viewHolder.nickName.getTag() == videoModel) {
								viewHolder.praiseIcon.setImageResource(R.drawable.praise_click);
								viewHolder.praiseIcon.setTag("false");
								viewHolder.praiseNum.setText(Integer.parseInt(viewHolder.praiseNum.getText().toString()) - 1 + "");
							}
						}
					});
				}
			}
		};
		View.OnClickListener commentOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The praise listener passed on changes this row's views, so a praise from the
				// comment view shows here too.
				commentListener.onClick(videoModel,praiseClickListener,null);
			}
		};
		viewHolder.praiseLayout.setOnClickListener(praiseClickListener);
		viewHolder.commentLayout.setOnClickListener(commentOnClickListener);
		// Wrapped so the field is read at tap time, which lets setShareOnClickListener take effect
		// on rows already bound.
		viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnClickListener.onClick(v);
			}
		});
		// These shared listeners find their data in the tags set above.
		viewHolder.userIcon.setOnClickListener(userVideoOnClickListener);
		viewHolder.nickName.setOnClickListener(userVideoOnClickListener);
		viewHolder.keywordLayout1.setOnClickListener(keywordOnClickListener);
		viewHolder.keywordLayout2.setOnClickListener(keywordOnClickListener);
		return convertView;
	}

	/**
	 * Holds one row's views after a single lookup, so reuse needs no findViewById.
	 */
	static class ViewHolder {
		ImageView userIcon;
		ImageView praiseIcon;
		ImageView commentIcon;
		ImageView shareIcon;
		ImageView videoImage;
		ImageView playVideoImage;

		RelativeLayout videoSurface;
		RelativeLayout videoLayout;
		RelativeLayout titleLayout;
		LinearLayout praiseLayout;
		LinearLayout commentLayout;
		LinearLayout shareLayout;
		RelativeLayout userIconLayout;

		TextView videoTitle;
		TextView playNum;
		TextView praiseNum;
		TextView commentNum;
		TextView nickName;
		TextView videoDuration;
		
		LinearLayout keywordLayout1;
		LinearLayout keywordLayout2;
		TextView keyword1;
		TextView keyword2;
	}
}
