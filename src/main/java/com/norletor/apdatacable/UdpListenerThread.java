/*
 * UDP discovery responder: it answers each "a2aprobe" datagram with a UTF-8 reply of the form
 * replyId:host:replyName, sent back to the sender's address and port. The reply fields are read
 * from A2AServerService statics once, in the constructor, so later changes there reach only a
 * newly created thread. Any exception ends the loop and closes the socket.
 */
package com.norletor.apdatacable;

import android.util.Log;

import com.norletor.ftpservice.MyLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpListenerThread extends Thread {
	String replyId = null;
	String replyName = null;
	String replyHost = null;
	String replyPort = null;
	DatagramSocket listenSocket;
	A2AServerService service;
	MyLog log = new MyLog(this.getClass().getName());
	public UdpListenerThread(DatagramSocket listenSocket, A2AServerService service) {
		this.listenSocket = listenSocket;
		this.service = service;
		replyId = A2AServerService.getReplyId();
		replyName = A2AServerService.getReplyName();
		replyHost = A2AServerService.getHostAddress();
		replyPort = A2AServerService.getReplyPort();
	}
	
	public void closeListener() {
		try {
			this.listenSocket.close();
		}catch (Exception e) {
			log.l(Log.DEBUG,"Exception closing TcpListener listenSocket");
		}
	}
	
	public void run() {		
		try {
			while (true) {
				// If any field is null the socket is closed; the receive that follows then throws,
				// and the loop exits through the catch.
				if (replyId == null || replyHost == null 
					|| replyPort == null || replyName == null)
				{
					this.closeListener();
				}
				String rid = replyId+":"+replyHost+":"+replyName;
				// A probe longer than 1024 bytes is truncated by receive and so will not match.
				byte[] buf = new byte[1024];
				byte[] repl = rid.getBytes("UTF-8");
				// Wait for the next echo packet
				DatagramPacket packetIn = new DatagramPacket(buf, buf.length);
				listenSocket.receive(packetIn);

				InetAddress clientAddress = packetIn.getAddress();
				int clientPort = packetIn.getPort();
	
				// Decodes only the received length, so the buffer's unused trailing zeros are not
				// part of msg.
				String msg = new String(packetIn.getData(),0,packetIn.getLength());
				if (msg.equals("a2aprobe")) {
					log.l(Log.INFO,"New UDP packet received from "+clientAddress.getHostAddress()+"/"+clientPort);
					
					// The reply goes to the probe's source port, so the prober must listen on the
					// same socket it sent from.
					DatagramPacket packetReply = new DatagramPacket(repl, repl.length, clientAddress, clientPort);
					listenSocket.send(packetReply);
					log.l(Log.INFO,"New UDP packet sent: "+replyId);
				} else 
					log.l(Log.ERROR,"Invalid packet received from: "+clientAddress.getHostAddress());
			}
		} catch (Exception e) {
			log.l(Log.DEBUG,"Exception in UdpListener");
			closeListener();
		}
	}
}
