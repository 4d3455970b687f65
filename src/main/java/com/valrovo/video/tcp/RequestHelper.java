/*
 * Builds JSON request bodies for the user and data services and sends them through RequestUtil,
 * each call naming a service port and a command. Most methods first check connectivity: with no
 * network they show a toast and post what=2 to the handler. Otherwise the body is built on the
 * calling thread from Preference and device info, then sent on a new thread, which posts a Message
 * with what=0 on a success code or 1 on failure, adding the parsed response as obj for list
 * queries. userLogin instead blocks its caller while retrying. userReg keeps at most one live
 * registration thread, which stores the uid the server assigns.
 */
package com.valrovo.video.tcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valrovo.video.tcp.TcpConstants.ServiceCMD;
import com.valrovo.video.tcp.TcpConstants.ServicePort;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.Preference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器请求工具类-接口
 * 网络请求模块接口，通过RequestUtil进行请求
 * 每个方法中做一些前期的处理、请求成功解析工作,并将节其中的数据放在message中
 *
 */
public class RequestHelper {
	private static String TAG = "RequestHelper";
	/**
	 * Maximum number of send attempts in userReg and userLogin; each failed attempt is followed by
	 * a REPORT_TIME pause.
	 */
	private static int REPORT_NUM = 3;//上报重试次数
	/**
	 * Pause in milliseconds between attempts. With three failures, userLogin keeps its caller
	 * asleep for about 18 seconds in total, plus the time the sends take.
	 */
	private static int REPORT_TIME = 6 * 1000;//上报时间
	/**
	 * 检查app版本 
	 * @param context
	 * @param handler
	 */
	public static void checkAppVersion(final Context context,final Handler handler){
		// Unlike the other requests this one names a host explicitly, and it runs without a
		// connectivity check.
		RequestUtil request = new RequestUtil("server.example", ServicePort.userPort, ServiceCMD.userCheckDataCMD);
		final JSONObject json = new JSONObject();
		Map devMap = AndroidUtil.getDeviceInfo(context);
		try {
			json.put("uid", Preference.getUid());
			json.put("imei", devMap.get("imei"));
			json.put("imsi", devMap.get("imsi"));
			json.put("channel", Preference.getChannel());
			json.put("version", AndroidUtil.getVersion(context));
			json.put("versionCode", AndroidUtil.getAppVersionCode(context,context.getPackageName()));
			json.put("packageName", context.getPackageName());
			
			// share carries the version from the stored share info JSON, or -1 when none is
			// stored. If the stored text is not valid JSON, the exception skips every field put
			// after this point, including menusVersion.
			String shareInfo = Preference.getShareInfo();
			if(shareInfo==null || shareInfo.equals("")){
				json.put("share", -1);
			}else{
				JSONObject obj = new JSONObject(shareInfo);
				json.put("share", obj.getInt("version"));
			}
			
			// menusVersion is omitted entirely, not defaulted, when no menu info is stored.
			String menusInfo = Preference.getMenusInfo();
			if(menusInfo !=null && !menusInfo.equals("")){
				JSONObject obj = new JSONObject(menusInfo);
				json.put("menusVersion", obj.getInt("version"));
			}
			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new Thread(){
			@Override
			public void run() {
				// what stays at its default 0 in both outcomes, so success shows only as obj
				// holding the parsed response, and failure as obj staying null.
				Message msg = new Message();
				String result = request.send(json.toString());
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
						msg.obj = obj;
						handler.sendMessage(msg);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Registration thread from the last userReg call that started one; it is read and replaced
	 * only under the class lock.
	 */
	private static Thread regThread;//正在进行的注册
	/**
	 * 用户注册，已有注册在进行时不再发起
	 * @param context
	 */
	public static synchronized void userReg(final Context context){
		// Registration starts only while no positive uid is stored and no earlier registration
		// thread is alive. Because the method is synchronized, two concurrent callers cannot both
		// pass this check and start two threads.
		if(Preference.getUid() <= 0 && (regThread == null || !regThread.isAlive())){
			final String jsonStr = AndroidUtil.getRegisterInfo(context);
			final RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userRegCMD);
			regThread = new Thread(){
				public void run() {
					int retry = 0;
					// The uid is re-read on each pass, so the loop ends early if a uid has been
					// saved meanwhile. Otherwise it makes at most REPORT_NUM sends, pausing
					// REPORT_TIME after each failure.
					while(retry < REPORT_NUM && Preference.getUid() <= 0){
						String result = request.send(jsonStr);
						try {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
								int uid = obj.getInt("uid");
								// Saving the uid ends this loop, and it makes later userReg calls
								// do nothing.
								Preference.saveUid(uid);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						retry++;
						//重新发送上报
						try {
							Thread.sleep(REPORT_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			regThread.start();
		}
	}
	
	/**
	 * Sends the login on the calling thread and blocks through every send and pause. It returns 0
	 * after saving the login user id and the login_info JSON, or 1 once REPORT_NUM attempts have
	 * failed.
	 */
	public static int userLogin(String weixin,final String weixinOpenId,
			final String nickName,final String city,final String province,final String headerPic,
			final String sex,final SHARE_MEDIA loginType,final String userToken){
		String imei = Preference.getImei();
		// imsi is always sent as an empty string here, whereas checkAppVersion and userFeedback
		// read it from device info.
		String imsi = "";
		String channel = Preference.getChannel();
		
		final JSONObject json = new JSONObject();		
		try {
			json.put("uid", Preference.getUid());
			json.put("user_id", weixin);
			json.put("openid", weixinOpenId);
			json.put("nick_name", nickName);
			json.put("user_icon", headerPic);
			// login_type is 1 for WEIXIN, 2 for QQ, and falls back to 1 for any other platform or
			// for null.
			if(SHARE_MEDIA.WEIXIN.equals(loginType)){
				json.put("login_type", 1);
			}else if(SHARE_MEDIA.QQ.equals(loginType)){
				json.put("login_type", 2);
			}else{
				json.put("login_type", 1);
			}
			json.put("device_type", 1);
			json.put("gender", sex);
			json.put("city", city);
			json.put("province", province);
			json.put("imei", imei);
			json.put("imsi", imsi);
			json.put("channel", channel);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int retry = 0;
		while(retry < REPORT_NUM){
			// A fresh RequestUtil is built for every attempt, while the JSON body is built once
			// and reused.
			RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userLoginCMD);
			String result = request.send(json.toString());
			try {
				JSONObject obj = new JSONObject(result);
				// Success needs both the success code and a login_info object holding user_id. If
				// either is missing, the JSONException counts as a failed attempt and the loop
				// retries.
				if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
					//登录成功，需要保存userid
					JSONObject userobj = obj.getJSONObject("login_info");
					String userId = userobj.getString("user_id");
					Preference.saveLoginUserId(userId);
					Preference.saveLoginInfo(userobj.toString());
					//用户登录成功,返回0
					return 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The pause follows every failure, including the last one, so three failures return 1
			// only after the third sleep.
			retry++;
			//重新发送上报
			try {
				Thread.sleep(REPORT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}
	
	/**
	 * 用户关注
	 */
	public static void userFollow(final Context context,final String uids,final int followType,final Handler handler){
		// With no network, only the toast and the what=2 message are produced and no request
		// thread starts; the other connectivity-checked methods follow the same rule.
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userFollowCMD);
			final JSONObject json = new JSONObject();
			try {
				json.put("uid", Preference.getUid());
				json.put("followUids", uids);
				json.put("followType", followType);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					// arg1 echoes followType back, so the handler can tell which follow change
					// finished.
					msg.arg1 = followType;
					msg.what = 1;//更改失败
					String result = request.send(json.toString());
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.what = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}.start();	
		}
	}
	
	/**
	 * 上报用户行为
	 * @param context
	 * @param vid
	 * @param action
	 * @param handler
	 */
	public static void reportUserAction(final Context context,final int vid,final int action,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userActionCMD);
			final JSONObject json = new JSONObject();
			try {
				json.put("id", vid);
				json.put("uid", Preference.getUid());
				json.put("action", action);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//更改失败
					String result = request.send(json.toString());
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.what = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// handler may be null here, which makes the report fire-and-forget;
					// sendNetworkErrorMessage also skips a null handler.
					if(handler!=null){
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Time of the last comment that passed the rate check, shared by all callers. It is set before
	 * the request is sent, so a send that fails still counts toward the limit.
	 */
	private static long lastCommentTime = 0;
	/**
	 * 发送评论
	 */
	public static void sendComment(final Context context,final int vid,final String comment,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
			return;
		}
		//判断评论的频率
		if(System.currentTimeMillis() - 1200L < lastCommentTime){
			Toast.makeText(context, "评论太过频繁，稍后再评论!", Toast.LENGTH_SHORT).show();
			return;
		}
		lastCommentTime = System.currentTimeMillis();
		final RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userSendCommentCMD);
		final JSONObject json = new JSONObject();
		try {
			json.put("uid", Preference.getUid());
			// Both the device uid and the logged-in user id saved by userLogin are sent.
			json.put("user_id", Preference.getLoginUserId());
			json.put("video_id", vid);
			json.put("comment", comment);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;//发送失败
				String result = request.send(json.toString());
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
						msg.what = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// handler must be non-null here and in the other request threads; only
				// reportUserAction checks for null before posting.
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 获取视频列表
	 * @param context
	 * @param type
	 * @param handler
	 */
	public static void getVideoList(final Context context,final int type,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			// With no stored uid, registration starts in the background, but this request does not
			// wait for it and still sends the uid stored at this moment.
			if(Preference.getUid() < 1){
				userReg(context);
			}
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataVideoListCMD);
			final JSONObject json = new JSONObject();
			try {
				Map devMap = AndroidUtil.getDeviceInfo(context);
				
				// Paging state is read from Preference per category type and sent as start_index
				// and last_time; this method only reads these values and never updates them.
				int lastIndex = Preference.getLastGetIndex(type);
				long lastTime = Preference.getServerLastUpdateTime(type);
				
				json.put("uid", Preference.getUid());
				// imei is added only when the device info map holds a non-null value, so otherwise
				// the key is absent from the request.
				if(devMap.containsKey("imei") && devMap.get("imei") != null){
					json.put("imei", devMap.get("imei").toString());
				}
				json.put("category_id", type);
				json.put("start_index",lastIndex);
				json.put("last_time", lastTime);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,true,2);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							// On success the whole parsed response, not just a list, goes into
							// msg.obj together with what=0.
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	
	/***
	 * 获取搜索视频列表
	 * @param context
	 * @param keyword
	 * @param index
	 * @param handler
	 */
	public static void searchVideoList(final Context context, final String keyword, final int index, final Handler handler){
		if(AndroidUtil.isNetworkConnected(context) == false){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataSearchVideoCMD);
			final JSONObject json = new JSONObject();
			try {
				Map map = AndroidUtil.getDeviceInfo(context);
				
				json.put("uid", Preference.getUid());
				if(map.containsKey("imei") && map.get("imei") != null){
					json.put("imei", map.get("imei").toString());
				}
				// keyword is trimmed before sending. A null keyword throws NullPointerException
				// here, which the JSONException catch does not handle.
				json.put("keyword", keyword.trim());
				json.put("start_index", index);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Thread thread = new Thread(){

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//请求失败
					String result = request.send(json.toString(),false,false,2);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//请求成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
				
			};
			thread.start();
		}
	}
	
	/**
	 * 获取评论列表
	 * @param context
	 * @param vid
	 * @param vindex
	 * @param handler
	 */
	public static void getCommentList(final Context context,final int vid,final int vindex,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataCommentListCMD);
			final JSONObject json = new JSONObject();
			try {
				json.put("uid", Preference.getUid());
				json.put("video_id",vid);
				json.put("start_index",vindex);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//无评论
					String result = request.send(json.toString(),false,true);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							// what=0 with the parsed response marks that comments were returned;
							// any failure to send or parse leaves what=1 and obj null.
							msg.obj = obj;
							msg.what = 0;//有评论
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}.start();	
		}
	}
	
	/**
	 * 获取用户的上传列表
	 * @param context
	 * @param uid
	 * @param userId
	 * @param startIndex
	 * @param handler
	 */
	public static void getUserVideoList(final Context context,final int uid,final String userId,final int startIndex,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataUserHomeCMD);
			final JSONObject json = new JSONObject();
			try {
				json.put("start_index",startIndex);
				// uid and user_id name the user whose list is requested. They come from the
				// arguments rather than from Preference.
				json.put("uid", uid);
				json.put("user_id", userId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,false);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	/**
	 * 获取推荐视频列表
	 * @param context
	 * @param vid
	 * @param uid
	 * @param userId
	 * @param handler
	 */
	public static void getRecommendVideoList(final Context context,final int vid,final int uid,final String userId,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataRecVideoListCMD);
			final JSONObject json = new JSONObject();
			try {
				// Unlike most requests, uid here is the caller's argument and not the stored uid,
				// and it is paired with the given user_id and video id.
				json.put("uid", uid);
				json.put("user_id", userId);
				json.put("video_id", vid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,false);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	
	
	/**
	 * 获取热点发现的视频列表
	 * @param context
	 * @param hotType
	 * @param vindex
	 * @param handler
	 */
	public static void getHotVideoList(final Context context,final int hotType,final int vindex,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataHotVideoListCMD);
			final JSONObject json = new JSONObject();
			try {
				json.put("uid", Preference.getUid());
				json.put("hot_type", hotType);
				// start_index is the paging offset supplied by the caller; the result is passed
				// back whole in msg.obj, the same as the other list requests.
				json.put("start_index", vindex);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,false);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	/***
	 * 获取用户列表
	 * @param context
	 * @param vindex
	 * @param type 大咖类型
	 * @param handler
	 */
	public static void getMediaUserInfoList(final Context context,final int vindex,final int type,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context,handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataMediaUserListCMD);
			final JSONObject json = new JSONObject();
			try {
				AndroidUtil.getDeviceInfo(context);
				json.put("uid",Preference.getUid());
				json.put("user_type", type);
				json.put("start_index", vindex);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,false);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	/***
	 * 获取本地用户 关注的列表
	 * @param context
	 * @param startIndex
	 * @param handler
	 */
	public static void getMyFollowUserList(final Context context, final int startIndex,final Handler handler){
		if(!AndroidUtil.isNetworkConnected(context)){
			sendNetworkErrorMessage(context, handler);
		}else{
			final RequestUtil request = new RequestUtil(ServicePort.dataPort, ServiceCMD.dataMyFollowUserListCMD);
			final JSONObject json = new JSONObject();
			try {
				AndroidUtil.getDeviceInfo(context);
				json.put("uid", Preference.getUid());
				// The list is keyed by the logged-in user id saved by userLogin, alongside the
				// device uid.
				json.put("user_id", Preference.getLoginUserId());
				json.put("start_index",startIndex);
			}catch(JSONException e){
				e.printStackTrace();
			}
			Thread thread = new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;//获取失败
					String result = request.send(json.toString(),false,false);
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
							msg.obj = obj;
							msg.what = 0;//获取成功
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Unlike the list requests, no connectivity check runs first, and the device imei is sent
	 * under the key device_id.
	 */
	public static void userFeedback(final Context context,final String feedback,final Handler handler){
		final RequestUtil request = new RequestUtil(ServicePort.userPort, ServiceCMD.userFeedbackCMD);
		final JSONObject json = new JSONObject();
		Map devMap = AndroidUtil.getDeviceInfo(context);
		try {
			json.put("uid", Preference.getUid());
			json.put("device_id", devMap.get("imei"));
			json.put("imsi", devMap.get("imsi"));
			json.put("channel", Preference.getChannel());
			json.put("version", AndroidUtil.getVersion(context));
			json.put("content",feedback);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;//失败
				String result = request.send(json.toString());
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.getInt(TcpConstants.REQUEST_CODE) == TcpConstants.SUCCESS_CODE){
						// Only the success code sets what to 0; a missing or unparsable reply
						// leaves the what=1 failure value.
						msg.what =0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Shows the toast on the calling thread, which therefore needs a Looper, then posts what=2
	 * when a handler is given. The value 2 lets handlers tell a missing network apart from a
	 * server failure, which is what=1.
	 */
	private static void sendNetworkErrorMessage(Context context,Handler handler){
		Message msg = new Message();
		msg.what = 2;//网络请求失败
		Toast.makeText(context, "当前网络不可用！", Toast.LENGTH_SHORT).show();
		if(handler !=null){
			handler.sendMessage(msg);
		}
	}
}
