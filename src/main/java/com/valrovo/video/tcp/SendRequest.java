/*
 * Writes one request frame to a connection opened at construction and reads back a reply framed by
 * a 4-byte length prefix. sendData collects bytes until the declared length is reached, then shuts
 * down and closes the connection in its finally block, so each instance serves a single exchange.
 */
package com.valrovo.video.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SendRequest{
	private ConnectionAdapter conn;
	
	/**
	 * Connection errors are only logged, and conn then stays null.
	 */
	public SendRequest(String url, int port) {
		try {
			conn = new ConnectionAdapter(url, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] sendData(byte[] data) throws Exception {
		try {
	        BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream(), 4096);
	        out.write(data);
	        out.flush();
	        BufferedInputStream	bufInStream = new BufferedInputStream(conn.getInputStream(),4096);    
	    	byte[] receivedBytes = new byte[2048];    
	        byte[] dataLen = new byte[4]; 
	    	// These 4 bytes give the length of the whole reply, prefix included, the same way
	    	// RequestUtil counts its frame.
	    	int	bytesRead = bufInStream.read(dataLen);
	        int dataLenInt = PubUtil.byteArrayToInt(dataLen);
	        
	        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        dataStream.write(dataLen);	        
	        // Reads chunks of up to 2048 bytes until the collected size reaches the declared
	        // length; e.g. a declared 20 takes the 4 prefix bytes plus 16 more. If the prefix read
	        // returns 0 or less, the loop is skipped and only the 4 prefix bytes are returned.
	        while (bytesRead > 0 ) {
	        	if(dataLenInt > dataStream.size()){
	        		bytesRead = bufInStream.read(receivedBytes);
	        		// Closed before the declared length arrived: the reply is incomplete.
	        		if(bytesRead < 0) return null;
	        		dataStream.write(receivedBytes, 0, bytesRead);
	        	}else{
	        		dataStream.flush();
	            	return dataStream.toByteArray();
	        	}
	        }
	        
	        dataStream.flush();
	    	return dataStream.toByteArray();
			
		} catch (IOException e) {
			e.printStackTrace();
			if(conn != null) {
				try {
					conn.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {    
	    	try {
	        	if(conn != null){
	        		conn.shutdownInput();
	        		conn.shutdownOutput();
	        		conn.close();
	        	}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Reached only after an IOException, which has been logged.
        return null;
	}

}
