/*
 * Shows a paged list of users whose rows can be followed or unfollowed, fetching each page from
 * the server as the list nears its end. onCreate wires the views and makes the first request.
 * loadUserInfoList asks for rows starting at the current row count, and its handler appends the
 * returned JSON objects to listData, which the adapter, the row click listener and the follow
 * toggles all read and write. The visibility of the spinner and the two footers doubles as state:
 * the scroll listener reads it to tell whether a load is running or the last page has come. The
 * intent's userType picks the title and which controls show, and resultCode is handed back when
 * the screen closes; a successful follow request sets it, and so does a child screen.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.LoginDialog;
import com.valrovo.video.util.Constants.FollowType;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;
import com.valrovo.video.util.Preference;

import java.text.SimpleDateFormat;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListActivity extends Activity{
    private SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
    private ListView followListView;
    private View videoListViewFooter, videoListViewFooterNotMore;
    private RelativeLayout loadingLayout, titleColumnLayout;
    private LoadRotateView loadRotateView;
    private RelativeLayout loadFailLayout;
    private List list;
    private FollowBaseAdapter followBaseAdapter;
    /**
     * Result handed back on close. It stays 0 until a follow request succeeds, which sets 1, or a
     * child screen returns, whose code replaces it.
     */
    private int resultCode = 0;
    private FinalBitmap bitmap;
    /**
     * Every loaded row as a JSON object, in list order. Its length is the row count, the next
     * page's offset and the bound that separates data rows from footer rows.
     */
    private JSONArray listData = new JSONArray();
	/**
	 * Read from the intent extra, defaulting to 0. A value of 1 shows the user's own follows, and
	 * any other value shows the recommended list.
	 */
	private int userType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_layout);
        bitmap = FinalBitmap.create(this);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loadRotateView = (LoadRotateView) findViewById(R.id.loading_animation);
        followListView = (ListView) findViewById(R.id.follow_list_view);
        loadFailLayout = (RelativeLayout) findViewById(R.id.load_fail_layout);
        ImageView followButton = (ImageView) findViewById(R.id.follow_button);

        videoListViewFooter = LayoutInflater.from(this).inflate(
                R.layout.list_view_footer, null);
        videoListViewFooterNotMore = LayoutInflater.from(this).inflate(
                R.layout.list_view_footer_not_more, null);

        // Both footers start hidden. They are added to the list once, and afterwards only their
        // visibility changes.
        videoListViewFooter.setVisibility(View.GONE);
        videoListViewFooterNotMore.setVisibility(View.GONE);
        

        
        ImageView back = (ImageView) findViewById(R.id.back);
        TextView title = (TextView) findViewById(R.id.title);
        userType = getIntent().getIntExtra("userType", 0);
        
        if(userType == 1)
        	title.setText(R.string.my_follow);
        else{
        	title.setText(R.string.rec_follow);
        	// On the recommended list the button that opens that same list is hidden.
        	followButton.setVisibility(View.INVISIBLE);
        }
        
        // Footers are added before the adapter is set, which is the order older Android versions
        // require for footers to appear.
        followListView.addFooterView(videoListViewFooter);
        followListView.addFooterView(videoListViewFooterNotMore);
        followBaseAdapter = new FollowBaseAdapter(this,userType);
        followListView.setAdapter(followBaseAdapter);
        followListView.setOnItemClickListener(onItemClickListener);
        followListView.setOnScrollListener(onScrollListener);
        followButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens another instance of this screen as the recommended list; the code it
				// returns arrives in onActivityResult.
				Intent it = new Intent(FollowListActivity.this,FollowListActivity.class);
				it.putExtra("userType", 2);
				FollowListActivity.this.startActivityForResult(it,0);
			}
		});
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow hands resultCode up the same way the hardware key does in
                // onKeyDown.
                FollowListActivity.this.setResult(resultCode);
                FollowListActivity.this.finish();
            }
        });
        loadFailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The failure view only shows while listData is empty, so a retry brings the
                // spinner back and asks again from offset 0.
                loadUserInfoList(userType);
            }
        });
        loadUserInfoList(userType);
    }

    /**
     * Requests the next page, offset by the rows already held, and updates the loading views
     * around it. With rows present the loading footer shows; with none the full-screen spinner
     * does. The handler clears both once the reply arrives. It then shows the failure view if the
     * list is still empty and the "no more" footer if the reply marks the last page.
     */
    private void loadUserInfoList(int type) {
        if (followBaseAdapter.getCount() > 0)
            videoListViewFooter.setVisibility(View.VISIBLE);

        videoListViewFooterNotMore.setVisibility(View.GONE);

        Handler dataHandler = new Handler() {
            public void handleMessage(Message msg) {
                int isLastPage = 0;
                // Only msg.what 0 with a body is read as data. Any other message, or a JSON error,
                // leaves isLastPage at 0, so scrolling can still trigger another load.
                if (msg.what == 0 && msg.obj != null) {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        isLastPage = json.getInt("is_last_page");
                        JSONArray values = json.getJSONArray("values");
                        // The page's rows are appended to listData in reply order, and the list is
                        // redrawn.
                        followBaseAdapter.addData(values);
                        followBaseAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loadingLayout.setVisibility(View.INVISIBLE);
                loadRotateView.setVisibility(View.INVISIBLE);
                if (followBaseAdapter.getCount() < 1) {
                    loadFailLayout.setVisibility(View.VISIBLE);
                    videoListViewFooterNotMore.setVisibility(View.GONE);
                }
                if (isLastPage == 1) {
                    videoListViewFooterNotMore.setVisibility(View.VISIBLE);
                }
                // Hiding this footer marks the load as finished for the scroll listener's
                // visibility checks.
                videoListViewFooter.setVisibility(View.INVISIBLE);
                super.handleMessage(msg);
            }
        };
        if (followBaseAdapter.getCount() < 1) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadRotateView.setVisibility(View.VISIBLE);
        }
        loadFailLayout.setVisibility(View.INVISIBLE);

        // The offset is the current row count: with 20 rows held, the request starts at 20.
        RequestHelper.getMediaUserInfoList(this,
                followBaseAdapter.getCount(), type, dataHandler);
    }

    /**
     * Binds listData rows to row views and runs the follow toggle on each row, reading and writing
     * the activity's listData directly.
     */
    class FollowBaseAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        /**
         * Holds the activity's userType; a value of 0 hides the follow button at the start of
         * getView.
         */
        int type;
        ImageUtil imageUtil;

        public FollowBaseAdapter(Context context,int type) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.type = type;
            imageUtil = new ImageUtil();
        }

        /**
         * Copies each object from a page into listData. A non-object element throws, which stops
         * the copy but keeps the elements already added.
         */
        public void addData(JSONArray jarray) {
            try {
                for (int i = 0; i < jarray.length(); i++) {
                    listData.put(jarray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return listData.length();
        }

        @Override
        public Object getItem(int position) {
            Object o = null;
            try {
                // An out-of-range position throws inside get, so the catch makes this return null.
                o = listData.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** The row's data keeps the button's follow state and the count, so a redrawn row shows them. */
		private void keepFollowState(int position, View followButtonLayout, int followNum) {
			try {
				// A tag of "true" is stored as 1, and anything else as 0.
				listData.getJSONObject(position).put("is_follow", "true".equals(followButtonLayout.getTag()) ? 1 : 0)
						.put("follow_num", followNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so no state
			// carries over between rows. The tags set below are the row's only state besides
			// listData.
			final View view = layoutInflater.inflate(R.layout.follow_list_item, parent, false);
	        final ImageView userIcon = (ImageView) view.findViewById(R.id.user_icon);
	        final TextView nickName = (TextView) view.findViewById(R.id.nick_name);
	        final TextView followNumView = (TextView) view.findViewById(R.id.follow_num);
	        final TextView signatureView = (TextView) view.findViewById(R.id.signature);
	        final RelativeLayout followButtonLayout = (RelativeLayout) view 
	                .findViewById(R.id.follow_button_layout);

	        // The layout may be shown again further down, where any userType other than 1 makes it
	        // visible.
	        if (type == 0) {
	            followButtonLayout.setVisibility(View.INVISIBLE);
	        }
	        final ImageView followButton = (ImageView) view.findViewById(R.id.follow_button);

	        try {
	            JSONObject json = listData.getJSONObject(position);
	            String headImg = json.getString("head_img");
	            String nickNameStr = json.getString("nick_name");
	            String signature = "";
	            if(!json.isNull("signature"))
	            	signature = json.getString("signature");
	            // getString and getInt throw on a missing key. That skips the rest of the binding
	            // and leaves the row partly filled.
	            int followNum = json.getInt("follow_num");
	            
	            final int uid = json.getInt("uid");
	            // Avatars are cropped square and scaled to 120x120, and no head image or a failed
	            // load falls back to the default icon.
	            if (headImg.trim().equals("")) {
	                userIcon.setImageResource(R.drawable.default_user_icon);
	            } else {
	            Picasso.with(context).load(headImg).transform(new CropSquareTransformation()).resize(120, 120)
	            .error(R.drawable.default_user_icon).into(userIcon);
	            }
	            nickName.setText(nickNameStr);
	            // The tags carry the uid and the count into the click handlers, which parse them
	            // back with Integer.parseInt.
	            nickName.setTag(uid);
	            followNumView.setText(followNum + "人关注");
	            followNumView.setTag(followNum);
	            signatureView.setText(signature);
	            // The follow state is drawn from the row's data, which each toggle below keeps current.
	            boolean followed = !json.isNull("is_follow") && json.getInt("is_follow") == 1;
	            followButtonLayout.setBackgroundResource(followed ? R.drawable.follow_button_checked_shape : R.drawable.follow_button_check_shape);
	            followButton.setImageResource(followed ? R.drawable.selected : R.drawable.red_follow);
	            followButtonLayout.setTag(String.valueOf(followed));
	            // Own follows show the signature; other lists show the follow button and the
	            // count.
	            if(userType == 1)
	            	signatureView.setVisibility(View.VISIBLE);
	            else {
	            	followButtonLayout.setVisibility(View.VISIBLE);
	            	followNumView.setVisibility(View.VISIBLE);
	            }

	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        followButtonLayout.setOnClickListener(new View.OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	                // A null or empty login string means not signed in. The login dialog then
	                // opens, no follow request is sent, and the row stays unchanged.
	                if (Preference.getLoginInfo() == null
	                        || Preference.getLoginInfo().equals("")) {
	                    LoginDialog loginDialog = new LoginDialog(context);
	                    Handler loginHandler = new Handler() {
	                        @Override
	                        public void handleMessage(android.os.Message msg) {
	                            super.handleMessage(msg);
	                        }
	                    };
	                    loginDialog.showLogin(loginHandler);
	                } else {
	                    final int uid = Integer.parseInt(nickName.getTag().toString());
	                    Handler followHandler = new Handler() {
	                        @Override
	                        public void handleMessage(android.os.Message msg) {
	                            // arg1 is compared with the follow type that was sent, so the
	                            // handler knows which optimistic change to undo.
	                            int followType = msg.arg1;
	                            int followNum = Integer.parseInt(followNumView.getTag().toString());
	                            // msg.what 1 means the request failed: the button and the count
	                            // are put back. Example: a count of 5 becomes 6 on the tap; a
	                            // failed follow sets the tag back to "false" and the count to 5.
	                            if (msg.what == 1) {
	                                if (followType == FollowType.follow) {// 关注失败
	                                    followButtonLayout
	                                            .setBackgroundResource(R.drawable.follow_button_check_shape);
	                                    followButton
	                                    .setImageResource(R.drawable.red_follow);
	                                    followButtonLayout.setTag("false");
	                                    followNum--;

	                                    Toast.makeText(
	                                            getApplicationContext(),
	                                            "关注失败！", Toast.LENGTH_SHORT).show();
	                                } else {
	                                    followButtonLayout
	                                            .setBackgroundResource(R.drawable.follow_button_checked_shape);
	                                    followButton
	                                    .setImageResource(R.drawable.selected);
	                                    followButtonLayout.setTag("true");
	                                    Toast.makeText(
	                                            getApplicationContext(),
	                                            "取消关注失败！", Toast.LENGTH_SHORT).show();
	                                    followNum++;
	                                }
	                                followNumView.setText(followNum + "人关注");
	                                followNumView.setTag(followNum);
	                                keepFollowState(position, followButtonLayout, followNum);
	                            } else {
	                                // Any other reply counts as success and sets the result,
	                                // telling the calling screen the follows changed.
	                                resultCode = 1;
	                            }
	                            super.handleMessage(msg);
	                        };
	                    };
	                    // The count is read from the tag before toggling, so repeated taps build
	                    // on the last shown value rather than the original row data.
	                    int followNum = Integer.parseInt(followNumView.getTag().toString());
	                    // getView sets the tag from the row's is_follow; a null or "false" tag
	                    // counts as not followed. The UI is flipped and the count adjusted
	                    // before the request returns, and followHandler reverts both if the server
	                    // reports failure.
	                    if (followButtonLayout.getTag() == null||followButtonLayout.getTag().toString().equals("false")) {
	                        followButtonLayout
	                                .setBackgroundResource(R.drawable.follow_button_checked_shape);
	                        followButton
	                        		.setImageResource(R.drawable.selected);
	                        followButtonLayout.setTag("true");
	                        followNum++;
	                        Toast.makeText(getApplicationContext(),
	                        		"已关注" + nickName.getText(), Toast.LENGTH_SHORT).show();
	                        RequestHelper.userFollow(context,
	                                String.valueOf(uid), FollowType.follow, followHandler);
	                    } else {
	                        followButtonLayout
	                                .setBackgroundResource(R.drawable.follow_button_check_shape);
	                        followButton
	                        		.setImageResource(R.drawable.red_follow);
	                        followButtonLayout.setTag("false");
	                        followNum--;
	                        Toast.makeText(getApplicationContext(),
	                                "已取消关注！", Toast.LENGTH_SHORT).show();
	                        RequestHelper.userFollow(context,
	                                String.valueOf(uid), FollowType.cancel, followHandler);
	                    }
	                    // The shown count, its tag and listData are updated together, so a redrawn
	                    // row matches what was just displayed.
	                    followNumView.setText(followNum + "人关注");
	                    followNumView.setTag(followNum);
	                    keepFollowState(position, followButtonLayout, followNum);
	                }
	            }
	        });
	        return view;
		};
    }

    /**
     * Opens the user page for a data row, passing its uid, user_id and follow state, with a
     * missing is_follow sent as 0.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            int uid = 0;
            String userId = "";
            int isFollow = 0;
            // The footer rows lie past the data and open no user page.
            if (position >= listData.length())
                return;
            try {
                JSONObject json = listData.getJSONObject(position);
                uid = json.getInt("uid");
                userId = json.getString("user_id");
                if(json.isNull("is_follow"))
                	isFollow = 0;
                else 
                	isFollow = json.getInt("is_follow");
                
            } catch (JSONException e) {
                // On a parse error the intent still starts, with uid 0, is_follow 0 and whatever
                // fields were read before the error.
                e.printStackTrace();
            }
            Intent intent = new Intent(FollowListActivity.this, UserHomeActivity.class);
            intent.putExtra("is_follow", isFollow);
            intent.putExtra("uid", uid);
            intent.putExtra("user_id", userId);
            // If UserHomeActivity is already in the task, the activities above it are closed and
            // it receives this intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // The first visible position from the latest onScroll call, read once scrolling stops.
        int firstPosition;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page is requested once scrolling stops with the first visible row within 10
            // of the end, while no load runs (spinner or loading footer shown) and the last page has
            // not come ("no more" footer shown). For example, with 20 rows and row 10 at the top,
            // 10 + 10 >= 20 triggers a load.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && firstPosition + 10 >= followBaseAdapter.getCount()
                    && loadingLayout.getVisibility() != View.VISIBLE
                    && videoListViewFooter.getVisibility() != View.VISIBLE
                    && videoListViewFooterNotMore.getVisibility() != View.VISIBLE) {
                loadUserInfoList(userType);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            firstPosition = firstVisibleItem;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set on every key press, before super, so a back press that closes the
        // screen carries resultCode.
        this.setResult(resultCode);
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The child screen's code replaces this screen's own, so it is passed on when this screen
	    // closes.
	    this.resultCode = resultCode;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // This call pairs with the one in onResume, so the analytics library can time each visit
	    // to this screen.
	    MobclickAgent.onPause(this);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
}
