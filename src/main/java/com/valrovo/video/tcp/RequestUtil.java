/*
 * Sends one request frame over a new TCP connection and turns the reply into a JSON string. Each
 * instance fixes the server, port and command code. send builds a 13-byte header plus the body,
 * which may be gzip-compressed, and hands it to SendRequest. It then reads the result code from
 * the reply header and the body, which may also be compressed. Apart from a failure while building
 * the frame, the caller gets a JSON object holding res_code, taken from the reply body or else
 * from the reply header.
 */
package com.valrovo.video.tcp;

import com.valrovo.video.util.LogUtil;
import com.valrovo.video.util.Preference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {

    private final static String TAG = "RequestUtil"; 
    private String requestServer = "";
    private int requestPort = 0;
    private int cmd = 0;
    /**
     * The host is read from Preference.getServerUrl once, here, so later changes to that setting
     * don't reach this instance.
     */
    public RequestUtil(int port ,int requestCmd){
    	requestServer = Preference.getServerUrl();
        requestPort = port;
        cmd = requestCmd;
    }
    
    public RequestUtil(String ip ,int port ,int requestCmd){
        requestServer = ip;
        requestPort = port;
        cmd = requestCmd;
    }    
    /**
     * No compression in either direction; the next overload adds protocol version 1.
     */
    public String send(String content){    
    	return send(content, false, false);
    }
    public String send(String content,boolean isSendCompress,boolean isResCompress){
    	return send(content, isSendCompress, isResCompress,1);
    }
    /**
     * A failure while writing the frame returns an empty object "{}" with no res_code; a network
     * or parse failure returns an object holding only res_code.
     */
    public String send(String content,boolean isSendCompress,boolean isResCompress,int version){
    	
	     LogUtil.d(TAG, "RequestUtil send " + requestServer);
	     JSONObject receiveResult = new JSONObject();
	     
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        
        byte[] bodyBytes = null;
        if(isSendCompress){
        	bodyBytes = compress(content);
        }else{
    		try {
    			bodyBytes = content.getBytes("utf-8");
    		} catch (UnsupportedEncodingException e1) {
    			e1.printStackTrace();
    		}
        }
        // The length covers the whole frame: 4 length bytes, 1 version byte, 2 command bytes, 4 id
        // bytes and 2 body-length bytes make 13, so a two-byte body such as "{}" gives 15.
        int len =13+bodyBytes.length;
	    try{
	        dataStream.write(PubUtil.intToByteArray(len,4));//包 长度  ,0-3   4(int)  
	        dataStream.write(PubUtil.intToByteArray(version,1));//包 呼叫交换协议 ， 4  1(byte)  
	        dataStream.write(PubUtil.intToByteArray(cmd,2));//包 呼叫协议    5-6  2(short)  
	        // Id ranges from 0 to 999998 and is not checked for uniqueness.
	        int rid = new Random().nextInt(999999);
	        dataStream.write(PubUtil.intToByteArray(rid,4));//呼叫唯一标识，方便记录日志   7-10    4(int)  
	
	        dataStream.write(PubUtil.intToByteArray(bodyBytes.length,2));//该包  数据内容 长度  11-12   2(short)  
	        dataStream.write(bodyBytes);  
    	}catch(IOException e){
    		e.printStackTrace();
    		return new JSONObject().toString();
    	}
	    // SendRequest opens its connection in the constructor and closes it inside sendData, so a
	    // new one is built for every call.
	    SendRequest sendRequest = new SendRequest(requestServer, requestPort);
        String bodyDataStr = "";
    	// Keeps the value 1 whenever no reply header is read.
    	int resultCode = 1;
	        try{
	            byte[] readByte = sendRequest.sendData(dataStream.toByteArray());
	            // Throwing sends control to the catch below, so a null or short reply leaves
	            // resultCode at 1 and the body empty.
	            if(readByte == null || readByte.length < 13){
	            	throw new IOException("response too short");
	            }
                // Reply layout: bytes 0-3 are the total length, 11-12 the result code, 13-14 the
                // body length, and the body starts at 15; bytes 4-10 are not read.
                int readLen = PubUtil.byteArrayToInt(new byte[] { readByte[ 0],
                        readByte[ 1],readByte[ 2],readByte[3] });//包长度
               resultCode = PubUtil.byteArrayToInt(new byte[] { readByte[ 11],
                        readByte[ 12] });//消息的返回码
                // The body is read only when both the declared length and the bytes actually
                // received extend past the header.
                if(readLen>13 && readByte.length >= 15){
                	int readBodyLen = PubUtil.byteArrayToInt(new byte[] { readByte[ 13],
                			readByte[ 14] });//数据长度
                	// Keeps the copy inside the received bytes; e.g. a 20-byte reply admits a body
                	// length of at most 5, copied from offsets 15 to 19.
                	if(readBodyLen > 0 && readBodyLen <= readByte.length - 15){
                		
                		byte[] readBodyByte = new byte[readBodyLen];
                        System.arraycopy(readByte,15,readBodyByte,0,readBodyLen);
	    		        if(isResCompress){
	    		        	// If decompress returns null, the String constructor below throws and
	    		        	// the outer catch leaves bodyDataStr empty.
	    		        	readBodyByte = decompress(readBodyByte);
	    		        }                		
	    		        try {
	    					bodyDataStr = new String(readBodyByte,"utf-8");
	    				} catch (UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
                	}
                }

	         }catch(Exception e){
	           e.printStackTrace();
	         }
	        // Text that isn't valid JSON is logged and dropped, leaving receiveResult empty so it
	        // gets only the header code.
	        if(bodyDataStr!=null && !bodyDataStr.equals("")){
	        	try {
	            	receiveResult = new JSONObject(bodyDataStr);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
		    }
        
        try {
			// A res_code present in the body wins; the header code fills in only when the key is
			// missing or JSON null.
			if(receiveResult.isNull("res_code")){
				receiveResult.put("res_code",resultCode);
			}
		} catch (JSONException e) {
		}
	     return receiveResult.toString();	  
    }

    /**
     * Gunzips the whole array in 256-byte reads until end of stream; returns null for null or
     * empty input or when the data can't be read as gzip.
     */
    private byte[] decompress(byte[] zdata) {
    	if(zdata == null || zdata.length == 0)
    		return null;
    	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(zdata);
		try (GZIPInputStream gzip = new GZIPInputStream(in)) {
			byte[] buffer = new byte[256];
			int count = 0;
			
		    while ((count = gzip.read(buffer)) >= 0) {
		    	out.write(buffer, 0, count);
				}			
			return out.toByteArray();
		} catch (IOException e) {
		}		
		return null;
	} 


    /**
     * Closing the gzip stream before toByteArray writes the trailer. A null string returns null,
     * and an IOException returns whatever bytes were written so far.
     */
    private byte[] compress(String str) {
    	if (str == null)
    		return null;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes());
			gzip.close();						
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	} 
    
}
