/*
 * Subclasses Socket so the two-argument constructor connects with an 8-second read timeout, 4 KB
 * buffers, Nagle off and a 6-second connect timeout.
 */
package com.valrovo.video.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ConnectionAdapter extends Socket{
	public ConnectionAdapter(){
		super();
	}
	
	public ConnectionAdapter(String ipAddr,int port) throws UnknownHostException, IOException{
		super();
		this.setSoTimeout(8000);
		this.setSendBufferSize(4096);//4K
		this.setReceiveBufferSize(4096);//4K
		this.setTcpNoDelay(true);
		connect(new InetSocketAddress(ipAddr,port), 6000);
	}
}
