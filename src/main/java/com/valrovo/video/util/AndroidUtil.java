/*
 * Static helpers for an Android app. They collect device, network and screen details into a map,
 * which getRegisterInfo turns into a JSON string, and read the install channel from manifest
 * meta-data into Preference. They also query installed and running packages and their versions,
 * and offer small screen, file and view utilities. Preference holds the shared state: initManifest
 * stores the channel that getDeviceInfo and getRegisterInfo later read, and getUUID caches a
 * device id there after backing it with a file on external storage. Most lookups catch
 * package-not-found errors and fall back to a default such as an empty string, zero or false.
 */
package com.valrovo.video.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.valrovo.video.util.Constants.ClientInfoCs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.DONUT)
public class AndroidUtil {
	/**
	 * Log tag, used by initChannel.
	 */
	private static final String TAG = AndroidUtil.class.getName();

	/**
	 * Starts from getDeviceInfo's map, adds the stored channel under another key and this app's
	 * version name, then serializes the map as a JSON object string; if the package lookup fails,
	 * the version key is simply absent.
	 */
	public static String getRegisterInfo(Context context) {
		Map<String, Object> params = getDeviceInfo(context);
		String packageName = context.getPackageName();
		params.put(ClientInfoCs.CHANNEL_STR, Preference.getChannel());
		try {
			params.put(ClientInfoCs.THIRD_APP_VERSION,
					context.getPackageManager().getPackageInfo(packageName, 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObject = new JSONObject(params);
		return jsonObject.toString();
	}
	
	/**
	 * Gathers build, telephony, screen and locale values into a new mutable map keyed by
	 * ClientInfoCs codes; telephony values are stored exactly as the telephony service returns
	 * them.
	 */
	public static Map getDeviceInfo(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		params.put(ClientInfoCs.MODEL_STR, Build.MODEL);
		params.put(ClientInfoCs.MANUFACTURER, Build.MANUFACTURER);
		params.put(ClientInfoCs.DEVICE_BRAND, Build.BRAND);
		params.put(ClientInfoCs.DEVICE_PRODUCT, Build.PRODUCT);
		params.put(ClientInfoCs.CPU_ABI, Build.CPU_ABI);
		params.put(ClientInfoCs.VERSION_RELEASE, Build.VERSION.RELEASE);
		params.put(ClientInfoCs.NETWORK_OPERATOR, tm.getNetworkOperatorName());
		// The raw type goes through getNetworkTypeName, so any type outside its table is reported
		// as "Unknown".
		params.put(ClientInfoCs.NET_TYPE, getNetworkTypeName(tm.getNetworkType()));
		params.put(ClientInfoCs.SIM_SERIAL, tm.getSimSerialNumber());
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		params.put(ClientInfoCs.IMEI_STR, imei);
		params.put(ClientInfoCs.IMSI, imsi);
		// Derived from the IMSI prefix; a null IMSI gives 0.
		params.put(ClientInfoCs.USER_TYPE, getUserType(imsi));
		//屏幕参数
		DisplayMetrics metrics = new DisplayMetrics();
        // The default display fills the metrics object in place.
        wm.getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;
        // Pixel size joined as "width*height", for example "1080*1920".
        params.put(ClientInfoCs.WIDTH_HEIGH, metrics.widthPixels + "*" + metrics.heightPixels);
		params.put(ClientInfoCs.DISPALY_DENSITY, metrics.density);
		
		params.put(ClientInfoCs.LOCAL_STR, getLocalLanguage(context));
		// The same channel is also put under CHANNEL_STR by getRegisterInfo.
		params.put(ClientInfoCs.CHANNEL, Preference.getChannel());
		return params;
	}
	
	/**
	 * Reads the UMENG_CHANNEL entry from this app's manifest meta-data and saves it to Preference,
	 * where getDeviceInfo and getRegisterInfo read it. An empty string is saved when there is no
	 * package manager, no meta-data or no such key. It then makes sure the cache directory exists.
	 * A null context returns before anything is saved.
	 */
	public static void initManifest(Context context) {
		if (context == null) {
			return;
		}
		
		String channel = "";
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			ApplicationInfo info;
			try {
				info = packageManager.getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				if (info != null && info.metaData != null) {
					channel = info.metaData.getString("UMENG_CHANNEL", "");
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		Preference.saveChannel(channel);
		
		// mkdirs also creates missing parent folders; its result is not checked.
		File file = new File(Constants.cacheDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	/**
	 * Reads the "channel" asset into a buffer sized by available() and only logs its text; nothing
	 * is stored, and a missing asset is caught and printed.
	 */
	public static void initChannel(Context context) {
		try (InputStream is = context.getAssets().open("channel")) {
			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);
			
			LogUtil.d(TAG, "initChannel " + new String(buffer));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * The launch intent is null for a package that is not installed or has no launcher activity;
     * any exception from startActivity is swallowed, so the call then does nothing.
     */
    public static void openAppByPackage(Context context,String packageName){
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent localIntent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(localIntent);
        } catch (Exception e) {
        }
    }
    
    /**
     * Counts the user as registered once Preference holds a positive uid.
     */
    public static boolean isRegistForApp(boolean isAutoRegist) {
    	return Preference.getUid() > 0;
    }
    
    /**
     * Hands the APK file at apkPath to the system viewer for package archives; NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void startInstallApk(Context context, String apkPath){
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(android.content.Intent.ACTION_VIEW);
        localIntent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        context.startActivity(localIntent);
    }
    
	/**
	 * Returns this app's info with meta-data, or null if the lookup fails.
	 */
	public static ApplicationInfo getAppInfo(Context context) {
		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().
					getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
    /**
     * 1 when the active network is Wi-Fi; 0 otherwise, including when there is no active network
     * or no connectivity service.
     */
    public static int getWifiStatus(Context context) {
        int wifiStatus = 0;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiStatus = 1;
            }
        }
        
        return wifiStatus;
    }
   
    public static boolean isWifiConnect(Context context) {
    	return getWifiStatus(context) == 1;
    }

    /**
     * "Unknown" for a null context; otherwise the name from getNetworkTypeName.
     */
    public static String getCurrentNetworkType(Context context) {
        String networkType = "Unknown";
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            networkType = getNetworkTypeName(telephonyManager.getNetworkType());
        }

        return networkType;
    }
    
	/**
	 * Language code of the current configuration locale, such as "en" or "zh".
	 */
	public static String getLocalLanguage(Context context){
		String info = "";
		Locale locale = context.getResources().getConfiguration().locale;
		info = locale.getLanguage();
		return info;
	}

    /**
     * Maps telephony network type constants to short names; any type not listed falls back to
     * "Unknown".
     */
    public static String getNetworkTypeName(int type) {
        String retval = "Unknown";
        switch (type) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
            retval = "Unknown";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_GPRS: {
            retval = "GPRS";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_EDGE: {
            retval = "EDGE";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_UMTS: {
            retval = "UMTS";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_HSDPA: {
            retval = "HSDPA";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_HSUPA: {
            retval = "HSUPA";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_HSPA: {
            retval = "HSPA";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_CDMA: {
            retval = "CDMA";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_EVDO_0: {
            retval = "EVDO_0";
            break;
        }
        case TelephonyManager.NETWORK_TYPE_EVDO_A: {
            retval = "EVDO_A";
            break;
        }
        }

        return retval;
    }
    
    /**
     * 得到用户类型 （1：移动用户    2：联通用户   3：电信用户） 
     * @param imsi IMSI
     * @return 用户类型，未知时为0
     */
    public static int getUserType(String imsi) {
    	// Example: an IMSI starting "46001" misses the first branch and matches the second, giving
    	// 2; an unmatched or null IMSI stays 0.
    	int userType = 0;
    	if(imsi != null){
	        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
	        	userType = 1;
	        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
	        	userType = 2;
	        } else if (imsi.startsWith("46003") || imsi.startsWith("46004") 
	        		|| imsi.startsWith("46005") || imsi.startsWith("46099") || imsi.startsWith("46011")) {
	        	userType = 3;
	        }
    	} 
        return userType;
    }
    
	/**
	 * 得到包信息
	 * @param mContext 上下文
	 * @param packageName 包名
	 * @return 版本名，找不到时为"1.0.0"
	 */
    public static String getAppVersion(Context mContext ,String packageName) {
    	// Returned when the package is not installed.
    	String version = "1.0.0";
    	
    	PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName,0);
			version = packInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		
		return version;
    }

	/**
	 * 获取当前手机的SDK版本号
	 * @return 主板API版本号
	 */
	public static int getCurrentSdkVersion

	() {
		// SDK holds the API level as a string, so "19" becomes 19.
		String strVersion =  android.os.Build.VERSION.SDK;
		return Integer.valueOf(strVersion);
	}
	
	/**
	 * 判断network是否连接上
	 */
	public static boolean isNetworkConnected(Context context) {
		// Becomes false when there is no active network or it is not connected.
		boolean res = true;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || ni.isConnected() == false) {
			res = false;
		}
		
		return res;
	}

	/**
	 * True when the package manager knows the package.
	 */
	public static boolean appIsInstalled(Context context,String packageName){
		PackageInfo packageInfo=null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			packageInfo = null;
		}
		return packageInfo!=null;
	}
	

	/**
	 * Above API 20 it first returns true at once if a foreground process lists the package first
	 * in its pkgList. In both branches it then compares the package of the top activity in the
	 * most recent task.
	 */
	public static boolean isAppTopActive(Context context,String packageName){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo=null;
		boolean topResult=false;
		if(Build.VERSION.SDK_INT>20){
			List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
			for (RunningAppProcessInfo runningAppProcessInfo : processInfos) {
				// Only pkgList[0] is compared, so a package listed later in a shared process does
				// not match here.
				if(runningAppProcessInfo.importance==RunningAppProcessInfo.IMPORTANCE_FOREGROUND&&runningAppProcessInfo.pkgList.length>0&&runningAppProcessInfo.pkgList[0].equals(packageName)){
					return true;
				}
			}
			// Asks for just one task, the most recent.
			taskInfo = am.getRunningTasks(1);
			if(taskInfo.size()>0&&taskInfo.get(0).topActivity.getPackageName().equals(packageName)){
				topResult=true;
			}
		}else{
			taskInfo = am.getRunningTasks(1);
			if(taskInfo.size()>0&&taskInfo.get(0).topActivity.getPackageName().equals(packageName)){
				topResult=true;
			}
		}
		return topResult;
	}
	
	/**
	 * Above API 20, true if any foreground process lists the package anywhere in its pkgList;
	 * otherwise true if the top or base activity of one of up to 20 recent tasks belongs to it.
	 * Any exception leaves the result false.
	 */
	public static boolean appIsRunning(Context context,String packageName){
		boolean runResult=false;
		List<RunningTaskInfo> taskList=null;
		List<RunningAppProcessInfo> processInfos=null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
		if(Build.VERSION.SDK_INT>20){
			processInfos = am.getRunningAppProcesses();
			for (RunningAppProcessInfo runningAppProcessInfo : processInfos) {
				if(runningAppProcessInfo.importance==RunningAppProcessInfo.IMPORTANCE_FOREGROUND&&runningAppProcessInfo.pkgList.length>0){
					for(int i=0;i<runningAppProcessInfo.pkgList.length;i++){
						if(runningAppProcessInfo.pkgList[i].equals(packageName)){
							runResult=true;
							// This break leaves only the inner loop; the outer loop goes on, but
							// the result stays true.
							break;
						}
					} 
				}
			}
		} else {
			taskList = am.getRunningTasks(20);
			for (RunningTaskInfo runningTaskInfo : taskList) {
				if (runningTaskInfo.topActivity.getPackageName().equals(
						packageName)
						|| runningTaskInfo.baseActivity.getPackageName()
								.equals(packageName)) {
					runResult = true;
					break;
				}
			}
		}
		} catch (Exception e) {
			// not active, so return runResult value
		}
		return runResult;
	}
	
	
	/**
	 * Tries getApplicationInfo with one flag value and, if the package is not found, again with
	 * another; false only when both lookups fail.
	 */
	public static boolean isAppExists(Context context,String packageName){
		boolean isExist=true;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 262144);
		} catch (NameNotFoundException e) {
			try {
				context.getPackageManager().getApplicationInfo(packageName, 1);
			} catch (NameNotFoundException e1) {
				isExist=false;
			}
		}
		return isExist;
	}
	
	/**
	 * This app's version name, or an empty string on any failure.
	 */
	public static String getVersion(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Version name of any package, or an empty string on any failure, without logging.
	 */
	public static String getPackageInfoVersionName(Context context, String packageName){
		String version="";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * Reads the version name from an APK file that need not be installed; an empty string when the
	 * archive cannot be parsed and null info comes back.
	 */
	public static String getApkVersion(Context mContext, String apkPath) {
		PackageManager packageManager = mContext.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (packInfo != null) {
				versionName = packInfo.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Version code read from an APK file, or 0 when the archive cannot be parsed.
	 */
	public static int getOtherAppVersionCode(Context mContext, String apkPath) {
		int versionCode = 0;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageArchiveInfo(apkPath,PackageManager.GET_ACTIVITIES);
			if (packInfo != null) {
				versionCode = packInfo.versionCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Installed version code, or 0 when the package is not found; CheckVersionUtil compares the
	 * server's versionCode against this value.
	 */
	public static int getAppVersionCode(Context mContext ,String packageName) {
    	int version = 0;
    	PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			version = packInfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		return version;
    }
	
	/**
	 * Returns the id cached in Preference. If none is cached, it reads the id file under
	 * Download/tcache on external storage, so the id can outlive cleared app data while that file
	 * remains. When the file gives nothing, it creates a fresh id, writes it to the file and
	 * caches it.
	 */
	public static String getUUID(Context context) {
		String uuid = "";
		
		if (!Preference.getUUID().equals("")) {
			uuid = Preference.getUUID();
		} else {
			StringBuilder sb = new StringBuilder();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "Download"
					+ File.separator + "tcache" + File.separator;
			if (new File(path).exists()) {
				sb.append(readStr(path));
			}
			if (sb.length() == 0) {
				// A UUID string has 36 characters with four dashes; removing them leaves 32 hex
				// characters.
				String unique_uuid = UUID.randomUUID().toString().replace("-", "");
				createLocalFile(path);
				writeStr(path, unique_uuid);
				sb.append(unique_uuid);
			}
			
			// A missing, empty or unreadable file gets a new id, so the stored id is never empty.
			Preference.saveUUID(sb.toString());
			uuid = sb.toString();
		}
		
		return uuid;
	}
	
	/**
	 * Overwrites the file with the string in the platform default charset; errors are printed, not
	 * thrown.
	 */
	public static void writeStr(String filepath, String str) {
		try (FileOutputStream fout = new FileOutputStream(filepath)) {
			byte[] bytes = str.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file in one call with a buffer sized by available() and decodes it as UTF-8;
	 * returns an empty string on any error.
	 */
	public static String readStr(String filepath) {
		String res = "";
		try (FileInputStream fin = new FileInputStream(filepath)) {
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = new String(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Creates missing parent folders, then an empty file if none exists; any error is printed and
	 * ignored.
	 */
	private  static  void createLocalFile(String localpath){
		try {
			File file = new File(localpath);
			
			File path=file.getParentFile();
			if(!path.exists()){
				path.mkdirs();
			}
			if (file.exists()) {
			} else {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when external storage is mounted; otherwise shows a short toast asking for a storage
	 * card and returns false.
	 */
	public static  boolean checkSDcard(Context context){
		 boolean mounted;
		 
		 if(Environment.getExternalStorageState().equals(
                 Environment.MEDIA_MOUNTED)){
			 mounted = true;
		 }else{
			 mounted = false;
			 Toast.makeText(context, "请插入手机存储卡再使用本功能",Toast.LENGTH_SHORT).show();
		 }
		 return mounted;
	}
	
	public static int dip2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Scales by density and truncates: 3dp at density 1.5 gives 4.5, returned as 4.
	    return (int) (dpValue * scale);
	}
	
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Divides by density and truncates: 15px at density 1.5 gives 10.
		return (int) (pxValue / scale);
	}
	
    /**
     * 获取dip表示的屏幕宽度  
     */
	public static int getScreenWidthDip(Context context) {
		WindowManager wm = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Pixel width divided by density and truncated, for example 1080 / 3.0 = 360.
		return (int) (outMetrics.widthPixels / outMetrics.density);
	}

	/**
	 * 检测是否开启自动旋转功能
	 */
	public static boolean screenIsOpenRotate(Context context){
		// Stays 0 when the setting is missing, so the method then returns false.
		int result = 0;
		try {
			result = Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		if(result==1){
			return true;
		}else{
			return false;
		}

	}
	
	public static int getListViewPosition(ListView listView,int position)
	{
		int offset =(listView.getLastVisiblePosition()-listView.getFirstVisiblePosition())/2;
		return position;
	}
	
	public static void setKeepScreenOnOff(Context context , boolean isOnOff) {
		// The cast means the context must be an Activity, or a ClassCastException is thrown.
		Window window = ((Activity)context).getWindow();
		if (isOnOff) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
		}
	}
	
	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size; the view must be laid out,
	 * since a zero width or height makes createBitmap throw.
	 */
	public static Bitmap createViewBitmap(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}


}
