/*
 * Holds the ports, command codes and result-key constants used by the TCP requests that
 * RequestUtil builds.
 */
package com.valrovo.video.tcp;

public abstract class TcpConstants {

    public static interface ServicePort {
    	int userPort = 7561;    
        int dataPort = 7562;    
    }
    /**
     * The user and data groups reuse the numbers 1 to 7, so a command code is read together with
     * the port it is sent to.
     */
    public static interface ServiceCMD {
        /**
         * User CMD Slice
         * */
        int userCheckDataCMD  = 1;
        int userRegCMD  = 2;
        int userLoginCMD  = 3;
        int userFollowCMD = 4;
        int userSendCommentCMD = 5;
        int userActionCMD = 6;
        int userFeedbackCMD = 7;

        /**
         * Data
         * */
        int dataVideoListCMD  = 1;
        int dataCommentListCMD  = 2;
        int dataUserHomeCMD = 3;
        int dataRecVideoListCMD = 4;
        int dataHotVideoListCMD = 5;
        int dataMediaUserListCMD = 6;
        int dataMyFollowUserListCMD = 7;
        int dataSearchVideoCMD = 9;
    }
	/**
	 * Key under which RequestUtil stores the reply's result code. RequestUtil's fallback of 1,
	 * used when no header is read, is neither SUCCESS_CODE nor FAIL_CODE.
	 */
	public static String REQUEST_CODE = "res_code";
	public static int  SUCCESS_CODE = 0;
	public static int  FAIL_CODE = -1;
    public static interface ServiceURL {
		 String  userUrl = "api.service.example"; 
    }
}
