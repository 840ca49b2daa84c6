/*
 * Accept loop for A2AServerService that turns each incoming TCP connection into a started
 * SessionThread and registers that thread with the service. Mode 0 treats connections as FTP-style
 * sessions and admits only addresses the service allows. Any other mode reads a one-line connect
 * request and registers a command session under the username, meid and model named in it. The loop
 * ends only when something outside the per-connection catch throws, for example accept after
 * closeListener has closed the socket from another thread.
 */
package com.norletor.apdatacable;

import android.util.Log;

import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.NormalDataSocketFactory;
import com.norletor.ftpservice.SessionThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListenerThread extends Thread {
	ServerSocket listenSocket;
	A2AServerService service;
	MyLog log = new MyLog(this.getClass().getName());
	private int mode;
	public TcpListenerThread(ServerSocket listenSocket, A2AServerService service, int mode) {
		this.listenSocket = listenSocket;
		this.service = service;
		this.mode = mode;
	}
	
	public void closeListener() {
		try{
			this.listenSocket.close();
		}catch (Exception e) {
			log.l(Log.DEBUG,"Exception closing TcpListener listenSocket");
		}
	}
	
	public void run() {		
		try {
			while (true) {
				// accept blocks until a peer connects; closing listenSocket makes it throw, which
				// is the only way out of the loop.
				Socket clientSocket = listenSocket.accept();
				if (this.mode == 0)
				{
					log.l(Log.INFO,"New connection from " + clientSocket.getInetAddress().getHostAddress()); 
					// Refused addresses get their socket closed at once, and no session is created
					// for them.
					if (service.isAllowedAddress(clientSocket.getInetAddress().getHostAddress())) {
						// The session is started before it is registered, so it may already be
						// running when the service first records it.
						SessionThread newSession = new SessionThread(clientSocket, new NormalDataSocketFactory(), SessionThread.Source.LOCAL, A2AServerService.getReplyId(), SessionThread.MODE_A2A_SERVER_FTP, service);
						newSession.start();
						this.service.registerSession(clientSocket.getInetAddress().getHostAddress(), newSession);
					} else {
						clientSocket.close();
					}
				}
				else
				{
					// command connections send a single "connect:<username>:<meid>:<model>" line; one that
					// stays silent for 5 seconds or fails is closed, and the loop goes on accepting
					try{
						clientSocket.setSoTimeout(5000);
						BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
						String request = reader.readLine();
						// The timeout goes back to 0, meaning reads block forever, so the
						// SessionThread that takes over this socket is not bound by the 5-second
						// limit.
						clientSocket.setSoTimeout(0);
						log.l(Log.INFO,"New cmd connection from " + clientSocket.getInetAddress().getHostAddress() + ", request = " + request); 
						// A null request, from a peer that closed without sending a line, throws
						// here and lands in the catch below. Example: "connect:user:123:X1" splits
						// into 4 parts, while an extra colon in any field gives 5 and the socket
						// is closed.
						String[] data = request.split(":");
						if (data.length != 4)
						{
							clientSocket.close();
							continue;
						}
						
						String username = data[1];
						String meid = data[2];
						String model = data[3];
						
						if (data[0].equals("connect"))
						{
							SessionThread newSession = new SessionThread(clientSocket, new NormalDataSocketFactory(), SessionThread.Source.LOCAL, A2AServerService.getReplyId(), SessionThread.MODE_A2A_SERVER_CMD, service);
							newSession.start();
							this.service.registerCommandSession(username,meid,model,clientSocket.getInetAddress().getHostAddress(),newSession);
						}
						else
						{
							clientSocket.close();
						}
					}catch (Exception e) {
						e.printStackTrace();
						clientSocket.close();
					}
				}
			}
		} catch (Exception e) {
			log.l(Log.DEBUG,"Exception in TcpListener");
			this.closeListener();
		}
	}
}
