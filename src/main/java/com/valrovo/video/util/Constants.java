/*
 * Shared constants: the cache directory on external storage, integer codes grouped in nested
 * interfaces, and the short field keys that getDeviceInfo and getRegisterInfo write device details
 * under.
 */
package com.valrovo.video.util;

import android.os.Environment;

import java.io.File;

public abstract class Constants {
	
	/**
	 * Ends with a separator, so file names can be appended directly; initManifest creates this
	 * folder.
	 */
	public static final String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator
			+ "LFVideo"
            + File.separator + "vcache" + File.separator;  
	
	public interface UserAction {
		int play = 1;
		int videoUp = 2;
		int commentUp = 3;
		int playComplete = 4;
		int share = 5;
	}
	
	public interface FollowType {
		int follow = 0;
		int cancel = 1;
	}
	
	public interface ReceiverAction {
		 public String networkAction = "network_receiver_action";
	}
	
	public static String command = "command";
	public interface PlayCommand {
		int wifiDisconnect = 1;
		int wifiConnect = 2;
		int networkConnect = 3;
	}
	
	public interface VideoType {
		int homeVideo = 1;
		int hotVideo = 2;
		int followVideo = 3;
	}
	
	public interface AdStatus {
		int startDown = 2;
		int downSuccess = 3;
		int installSuccess = 4;
		int activeSuccess = 5;
		int verifyError = 6;
		int sizeError = 7; 
	}
	
	public interface Config {
		int active_ad = 1;
		int task_complete = 3;
	}
	
	public interface PlayLocation {
		int list = 0;
		int full = 1;
		int comment = 2;
		int commentFull = 3;
	}
	
	/**
	 * Login failure codes are all negative.
	 */
	public interface Login {
		int fail = -1;
		int invalidDevice = -2;
		int bindingDevice = -3;
		int bindingAccount = -4;
	}
	
	/**
	 * Keys for the device info map, for example the model under "dm" and the screen size under
	 * "ss".
	 */
	public interface ClientInfoCs {
    	public String MODEL_STR = "dm";
    	public String MANUFACTURER = "dmf";
    	public String IMEI_STR = "imei";
    	public String IMSI = "imsi";
    	public String DEVICE_BRAND = "device_brand";
    	public String DEVICE_PRODUCT = "device_product";
    	public String CPU_ABI = "cpu_abi";
    	public String LOCAL_STR = "locale";
    	public String VERSION_RELEASE = "ov";
    	public String NETWORK_OPERATOR = "network_operator";
    	public String NET_TYPE = "nt";
    	public String SIM_SERIAL = "sim_serial";
    	public String USER_TYPE = "ut";
    	public String WIFI_STATUS = "wf";
    	public String CHANNEL = "ch";
    	public String WIDTH_HEIGH = "ss";
    	public String DISPLAY_DPI = "display_dpi";
        public String DISPALY_DENSITY = "display_density";
        public String AD_SHOW_TAG = "mt";
        public String THIRD_APP_VERSION = "av";
        
        public String CHANNEL_STR = "channel";
        public String USER_UID = "uid";
        public String VALUES_STR = "values";
    }
	
	public interface MyVideoType {
		int play = 1;
		int nice = 2;
	}
}
