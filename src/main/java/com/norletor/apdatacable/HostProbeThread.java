/*
 * Asks the Wi-Fi subnet for hosts by broadcasting the text a2aprobe to UDP port 18001, from a
 * socket bound to that same port. The first reply with three colon-separated fields becomes a
 * HostInfo carrying the given SSID, network id and port 18988. The list handed to the listener
 * therefore holds zero or one host. A socket error while opening or probing yields an empty list,
 * which is still passed to onResult on this thread.
 */
package com.norletor.apdatacable;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class HostProbeThread extends Thread {
	private ListCallback listener;
	private WifiManager  wifiManager;
	private int networkId;
	private String ssid;

	public HostProbeThread(WifiManager wifiManager, ListCallback listener,
			String ssid, int networkId) {
		this.listener = listener;
		this.wifiManager = wifiManager;
		this.ssid = ssid;
		this.networkId = networkId;
	}

	private InetAddress getBroadcastAddress() throws UnknownHostException {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	private ArrayList receiveHosts(DatagramSocket socket) throws IOException {
		byte[] receiveData = new byte[1024];
		ArrayList hosts = new ArrayList();

		try {
			while (true) {
				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);
				socket.receive(receivePacket);

				String message = new String(receivePacket.getData(), 0,
						receivePacket.getLength());
				// This socket's own broadcast arrives on the same port and is skipped.
				if (message.equals("a2aprobe")) {
					continue;
				}

				String[] fields = message.split(":");

				/*
				 * If 3 tokens are found, assume it is a valid host
				 * response
				 */
				if (fields != null && fields.length == 3) {
					HostInfo entry = new HostInfo(ssid, fields[0], fields[1],
							fields[2], 18988, networkId);

					hosts.add(entry);
					break;
				}
			}
		} catch (SocketTimeoutException e) {
		}

		return hosts;
	}

	private void sendProbe(DatagramSocket socket) {
		try {
			DatagramPacket sendProbePacket = new DatagramPacket(
					"a2aprobe".getBytes(),
					"a2aprobe".length(), getBroadcastAddress(),
					18001);
			socket.send(sendProbePacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		ArrayList hosts;
		try {
			DatagramSocket clientSocket = new DatagramSocket(18001);
			clientSocket.setBroadcast(true);
			// Each receive waits at most 1 second; without a valid reply, the timeout ends the
			// read loop.
			clientSocket.setSoTimeout(1000);
			sendProbe(clientSocket);
			hosts = receiveHosts(clientSocket);
			clientSocket.close();
		} catch (IOException e) {
			hosts = new ArrayList();
		}

		listener.onResult(hosts);
	}
}
