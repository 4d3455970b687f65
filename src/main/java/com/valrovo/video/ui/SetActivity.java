/*
 * Settings screen with two rows. The click listener and the adapter both pick their behaviour by
 * row position. Tapping row 0 flips the static NetworkChangeDialog.isContinue flag and redraws the
 * list, so the checkbox shows the new value. Tapping any other row creates a CheckVersionUtil and
 * starts a check. Its reply comes back to checkHandler, which uses that same instance.
 */
package com.valrovo.video.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.R;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.CheckVersionUtil;

/**
 * Settings: row 0 switches playback on a mobile network without asking
 * (NetworkChangeDialog.isContinue), row 1 checks the server for a newer version.
 */
public class SetActivity extends Activity {
	/**
	 * The order is part of the logic: position 0 is the network switch and every other position is
	 * the update check, both in the click listener and in getView.
	 */
	private static final String[] titles = new String[]{
			"移动网络下继续播放",
			"检查更新"
	};

	/**
	 * Kept as a field because checkHandler must call checkVersion on the same instance that ran
	 * check.
	 */
	private CheckVersionUtil checkVersionUtil;
	private BaseAdapter setAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.setListView);
		setAdapter = new SetAdapter();
		listView.setAdapter(setAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				// Only the static flag changes; notifyDataSetChanged makes getView redraw the
				// checkbox from it, since the box is not wired to the flag itself.
				NetworkChangeDialog.isContinue = !NetworkChangeDialog.isContinue;
				setAdapter.notifyDataSetChanged();
			} else {
				// Each tap starts a new check and replaces the instance checkHandler will use.
				checkVersionUtil = new CheckVersionUtil();
				checkVersionUtil.check(SetActivity.this, checkHandler);
			}
		}
	};

	/**
	 * Runs after CheckVersionUtil has stored the reply's app section. checkVersion shows the
	 * update dialog only for a strictly newer versionCode, so the same comparison decides the
	 * "up to date" toast.
	 */
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj means the check brought no reply, so only the failure toast is shown.
			if (msg.obj == null) {
				Toast.makeText(SetActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
			} else {
				checkVersionUtil.checkVersion(SetActivity.this);
				int currentCode = AndroidUtil.getAppVersionCode(SetActivity.this, getPackageName());
				// optInt gives 0 when versionCode is missing, so such a reply also counts as up to
				// date. For example, with version 5 installed, a server versionCode of 5 gives the
				// toast, while 6 gives no toast because checkVersion shows its dialog instead.
				if (CheckVersionUtil.appVersionInfo == null
						|| CheckVersionUtil.appVersionInfo.optInt("versionCode") <= currentCode) {
					Toast.makeText(SetActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	private class SetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below set the checkbox and arrow visibility each
			// time; otherwise a reused row could keep the other row's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(SetActivity.this).inflate(R.layout.set_list_item, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.item_title);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_checkBox);
			View right = convertView.findViewById(R.id.item_right);
			title.setText(titles[position]);
			if (position == 0) {
				checkBox.setVisibility(View.VISIBLE);
				// Read from the flag on every draw, so the box always matches the flag after a
				// toggle.
				checkBox.setChecked(NetworkChangeDialog.isContinue);
				right.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.GONE);
				right.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the analytics session for this screen; onPause closes it.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
