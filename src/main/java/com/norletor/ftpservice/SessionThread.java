/*
 * Runs one control connection per thread, reading text lines from the command socket and acting on
 * each according to a mode fixed at construction. In the FTP modes each line goes to
 * FtpCmd.dispatchCommand, which reads and changes the session state kept here (authentication,
 * working directory, transfer type, rename source, encoding) and uses the data-socket helpers. In
 * the A2A modes, lines with numeric prefixes become callbacks on the listener passed in. Data
 * transfers follow a fixed order: onPasv or onPort prepares the factory, startUsingDataSocket
 * opens the stream, sendViaDataSocket or receiveFromDataSocket moves bytes, and closeDataSocket
 * releases it. Closing the command socket, through quit or a failed write, ends the read loop and
 * the thread.
 */
package com.norletor.ftpservice;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Locale;

public class SessionThread extends Thread {

	/**
	 * The mode chooses how run handles each line: MODE_FTP and MODE_A2A_SERVER_FTP dispatch FTP
	 * commands, and the other two turn prefixed lines into callbacks.
	 */
	public static final int MODE_FTP = 0;
	public static final int MODE_A2A_SERVER_FTP = 1;
	public static final int MODE_A2A_SERVER_CMD = 2;
	public static final int MODE_A2A_CLIENT = 3;
	protected int m_mode = MODE_FTP;
	
	public enum Source {
		LOCAL, PROXY
	};

	/**
	 * Set at the start of run to the kernel id of this thread, not to a counter.
	 */
	protected int m_sessionId;
	protected boolean shouldExit = false;

	/**
	 * Mirrors source == LOCAL; only local sessions send the opening greeting in run.
	 */
	protected boolean isLocal;
	protected Source source; // Indicates if this sessionThread is created
								// locally or running on a proxy system
	protected MyLog myLog = new MyLog(this.getClass().getName());
	protected Socket cmdSocket; // The command socket given by accept
	protected DataSocketFactory dataSocketFactory; // A factory to retrieve the
													// data socket
	// on demand
	protected ByteBuffer buffer = ByteBuffer.allocate(Defaults
			.getInputBufferSize());

	// Per session data that can be accessed by FTP commands
	protected boolean pasvMode = false;
	protected boolean binaryMode = false;
	protected String m_username;

	protected Account account = new Account();
	protected boolean authenticated = false;
	/**
	 * Starts at the chroot directory; setWorkingDir canonicalises later changes.
	 */
	protected File workingDir = Globals.getChrootDir();
	protected Socket dataSocket = null;
	protected File renameFrom = null;
	OutputStream dataOutput = null;
	/**
	 * This charset is used for command lines read and written and for text sent over the data
	 * socket; run may switch it to BIG5 or GBK.
	 */
	protected String encoding = "UTF-8";
	/**
	 * Counted only for non-proxy sessions; see authAttempt for the quit threshold.
	 */
	int authFails = 0;
	public static final int MAX_AUTH_FAILS = 3;
	// 7777
	protected boolean m_remoteAccepted = false;
	// 远程连接
	public interface STReceiver {
		void connectServerRsp(String ip, String username, String meid);

		void serverDisconnected();

		void forceDownload(String file, boolean isFolder);

		void forceCancelTransfer();
	}

	protected STReceiver m_receiver = null;

	/**
	 * Callbacks for MODE_A2A_SERVER_CMD, driven by 5000, 5001, 5100 and 5200 lines.
	 */
	public interface A2AReceiver {
		void newFileReceived(String filePath);

		void newFilePushed(String filePath);
		void updPushProgress(int sessionId, String fileName, long progress, long max, boolean done, String error, String speed);

		// download/upload
		// local user start file transfer with remote peer
		void userFileTransferStart(String fromPeer, boolean upload);
	}

	protected A2AReceiver m_svcsReceiver = null;

	public interface SyncPCReceiver {
		void updSendProgress(int sessionId, String fileName, long progress, long max, boolean done, String error, String speed);
		void updReceiveProgress(int sessionId, String fileName, long progress, long max, boolean done, String error, String speed);
	}

	protected SyncPCReceiver m_syncPcReceiver = null;

	protected String m_meid;

	/**
	 * Creates a MODE_FTP session; both A2A receivers stay null.
	 */
	public SessionThread(Socket cmdSocket,
			DataSocketFactory dataSocketFactory, Source source,
			SyncPCReceiver listener) {
		super();
		this.cmdSocket = cmdSocket;
		this.source = source;
		this.dataSocketFactory = dataSocketFactory;
		this.m_mode = MODE_FTP;

		this.m_receiver = null;
		this.m_svcsReceiver = null;
		this.m_syncPcReceiver = listener;
		if (this.source == Source.LOCAL) {
			isLocal = true;
		} else {
			isLocal = false;
		}
	}

	/**
	 * Creates a session in the caller's mode with a server-side receiver; STReceiver stays null,
	 * so a MODE_A2A_CLIENT session built here sends no greeting and ignores every incoming line.
	 */
	public SessionThread(Socket cmdSocket,
			DataSocketFactory dataSocketFactory, Source source,
			String curUser, int mode, A2AReceiver listener) {
		super();
		this.cmdSocket = cmdSocket;
		this.source = source;
		this.dataSocketFactory = dataSocketFactory;
		
		this.m_username = curUser;
		this.m_mode = mode;

		m_receiver = null;
		m_svcsReceiver = listener;
		if (this.source == Source.LOCAL) {
			isLocal = true;
		} else {
			isLocal = false;
		}
	}

	/**
	 * Creates a client session without a meid, so the greeting in run carries the text null in
	 * that slot, e.g. connect:peer:null:MODEL.
	 */
	public SessionThread(Socket cmdSocket,
			DataSocketFactory dataSocketFactory, Source source,
			String peerName, STReceiver receiver) {
		super();
		this.cmdSocket = cmdSocket;
		this.source = source;
		this.dataSocketFactory = dataSocketFactory;

		m_username = peerName;
		m_receiver = receiver;

		m_mode = MODE_A2A_CLIENT;
		if (this.source == Source.LOCAL) {
			isLocal = true;
		} else {
			isLocal = false;
		}
	}

	/**
	 * Creates a client session whose greeting sends the user name, the meid and the device model,
	 * separated by colons.
	 */
	public SessionThread(Socket cmdSocket,
			DataSocketFactory dataSocketFactory, Source source,
			String userName,  String meid, STReceiver receiver) {
		super();
		this.cmdSocket = cmdSocket;
		this.source = source;
		this.dataSocketFactory = dataSocketFactory;
		
		m_username = userName;
		m_meid =  meid;
		m_receiver = receiver;

		m_mode = MODE_A2A_CLIENT;
		if (this.source == Source.LOCAL) {
			isLocal = true;
		} else {
			isLocal = false;
		}
	}

	/**
	 * Removes non-printable characters and '?' from the string.
	 * @param text
	 * @return
	 */
	public static String RemoveTroublesomeCharacters(final String text) {
		// Null passes through; otherwise the kept chars are copied in order, so a<tab>b?c becomes
		// abc.
		if (text != null) {
			StringBuilder strnew = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char newchar = text.charAt(i);
				if (isPrintableChar(newchar) && newchar != '?') {
					strnew.append(newchar);
				}
			}
			return strnew.toString();
		} else {
			return null;
		}
	}

	/**
	 * Printable here means not an ISO control char, inside a defined Unicode block, and outside
	 * the SPECIALS block that holds U+FFFD.
	 */
	private static boolean isPrintableChar(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return (!Character.isISOControl(c)) && (block != null)
				&& (block != Character.UnicodeBlock.SPECIALS);
	}
	/**
	 * 比较前n个字节
	 * @param buff
	 * @param buff2
	 * @param n
	 * @return
	 */
	public static boolean compareLen(byte[] buff, byte[] buff2, int n) {
		// Both arrays must hold at least n bytes or an ArrayIndexOutOfBoundsException is thrown;
		// an n of zero or less yields true, and the loop stops at the first differing byte.
		boolean same = true;
		for (int i = 0; i < n; i++) {
			if (buff[i] != buff2[i])
			{
				same = false;
				break;
			} else {
				same = true;
			}

		}
		return same;
	}

	public static void dumpString(String str) {
		// Logs each char as its hex code point followed by the char, e.g. A gives U+41 A.
		for (int i = 0; i < str.length(); ++i) {
			Log.d("test", "U+" + Integer.toString(str.charAt(i), 16) + " "
					+ str.charAt(i));
		}
	}

	public static ByteBuffer stringToBB(String str) {
		// Uses the platform default charset, not the session encoding.
		return ByteBuffer.wrap(str.getBytes());
	}

	public void authAttempt(boolean success) {
		if (success) {
			myLog.l(Log.INFO, "Authentication complete");
			authenticated = true;
		} else {
			// A proxy session quits on its first failure without counting it.
			if (source == Source.PROXY) {
				quit();
			} else {
				authFails++;
				myLog.i("Auth failed: " + authFails + "/" + MAX_AUTH_FAILS);
			}
			// The test is strictly greater, so a local session quits on the fourth failure: after
			// three, 3 > 3 is false.
			if (authFails > MAX_AUTH_FAILS) {
				myLog.i("Too many auth fails, quitting session");
				quit();
			}
		}
	}

	public void closeDataSocket() {
		myLog.l(Log.DEBUG, "Closing data socket");
		// The stream is closed before the socket and both are nulled, so a later transfer must
		// call startUsingDataSocket again; close errors are ignored.
		if (dataOutput != null) {
			try {
				dataOutput.close();
			} catch (IOException e) {
			}
			dataOutput = null;
		}
		if (dataSocket != null) {
			try {
				dataSocket.close();
			} catch (IOException e) {
			}
		}
		dataSocket = null;
	}

	public void closeSocket() {
		if (cmdSocket != null) {
			try {
				cmdSocket.close();
			} catch (IOException e) {
			}
		}
	}

	public Account getAccount() {
		return account;
	}

	public Socket getDataSocket() {
		return dataSocket;
	}

	public InetAddress getDataSocketPasvIp() {
		// The local end of the command socket is the interface the client reached, so a PASV reply
		// built from it points the client back to the same address.
		return cmdSocket.getLocalAddress();
	}

	public String getEncoding() {
		return encoding;
	}

	protected InetAddress getLocalAddress() {
		return cmdSocket.getLocalAddress();
	}

	public File getRenameFrom() {
		return renameFrom;
	}

	protected Socket getSocket() {
		return cmdSocket;
	}

	public File getWorkingDir() {
		return workingDir;
	}

	/**
	 * @return the authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean isBinaryMode() {
		return binaryMode;
	}

	/**
	 * @return the pasvMode
	 */
	public boolean isPasvMode() {
		return pasvMode;
	}

	public boolean isRemoteAccepted() {
		return m_remoteAccepted;
	}

	/**
	 * onPasv and onPort only prepare the factory; the socket itself is obtained later in
	 * startUsingDataSocket.
	 */
	public int onPasv() {
		return dataSocketFactory.onPasv();
	}

	public boolean onPort(InetAddress dest, int port) {
		return dataSocketFactory.onPort(dest, port);
	}

	public void quit() {
		myLog.d("SessionThread told to quit");
		// Closing the command socket makes the blocking readLine in run fail or return null, which
		// ends the loop and the thread; the data socket is left as it is.
		closeSocket();
	}

	/**
	 * dataSocket is read into buff, returns # of bytes read
	 *
	 * @param buff
	 * @return
	 */
	public int receiveFromDataSocket(byte[] buff) {
		// Result codes: -2 when there is no connected data socket, -1 at end of stream, 0 after a
		// read error, otherwise the byte count.
		int bytesRead = -2;
		if (dataSocket == null) {
			myLog.l(Log.INFO, "Can't receive from null dataSocket");
		} else {
			if (!dataSocket.isConnected()) {
				myLog.l(Log.INFO, "Can't receive from unconnected socket");
			} else {
				try {
					InputStream in = dataSocket.getInputStream();
					bytesRead = 0;
					// Reads that return zero bytes are repeated, so the loop leaves with a
					// positive count or -1.
					while (bytesRead == 0) {
						bytesRead = in.read(buff, 0, buff.length);
					}

					if (bytesRead == -1)
						bytesRead = -1; // got EOF i.e. disconnect
				} catch (IOException e) {
					myLog.l(Log.INFO, "Error reading data socket");
					bytesRead = 0;
				}
			}
		}
		return bytesRead;
	}

	/**
	 * Main loop of the SessionThread (server loop). Sets up the session and
	 * runs the main server loop. When the session quits or SessionThread is
	 * killed, cleanup and disconnects.
	 */
	public void run() {
		setPriority(Thread.MIN_PRIORITY);

		// myTid gives the id of the calling thread, so this must run on the session thread itself.
		m_sessionId = android.os.Process.myTid();

		myLog.l(Log.INFO, "SessionThread started. Mode = " + m_mode);

		// Only locally created sessions greet: the FTP modes send the 220 banner, and a client
		// with a receiver announces itself as connect:user:meid:model.
		if (isLocal) {
			// If we are running local, greet the peer
			if (m_mode == MODE_FTP || m_mode == MODE_A2A_SERVER_FTP) {
				writeString("220 DirectPush " + Util.getVersion()
						+ " ready\r\n");
			} else if (m_mode == MODE_A2A_CLIENT && m_receiver != null) {
				writeString("connect:" + m_username + ":" + m_meid
						+ ":" + Build.MODEL + "\r\n");
			}
		}

		try {
			InputStreamReader ins = new InputStreamReader(cmdSocket.getInputStream(),
					getEncoding());
			BufferedReader in = new BufferedReader(ins, 8192);

			String input = null;

			while (true) {
				input = in.readLine();
				if (input == null) {
					break;
				}
				// In MODE_FTP any line containing lowercase utf8 re-selects the charset from the
				// device locale: zh_TW gives BIG5 and zh_CN gives GBK, other Chinese countries
				// keep the current charset, and non-Chinese locales change nothing.
				if (input.contains("utf8")
						&& (m_mode == MODE_FTP)) {
					String language = Globals.getContext().getResources()
							.getConfiguration().locale.getLanguage();
					String country = Globals.getContext().getResources()
							.getConfiguration().locale.getCountry();
					if (language.equals(Locale.CHINESE.getLanguage())) {
						if (country.equals(Locale.TAIWAN.getCountry())) {
							setEncoding("BIG5");
						} else if (country.equals(Locale.CHINA.getCountry())) {
							setEncoding("GBK");
						}
						// The reader is rebuilt over the same socket stream so that the lines that
						// follow decode with the new charset.
						ins = new InputStreamReader(cmdSocket.getInputStream(),
								getEncoding());
						in = new BufferedReader(ins, 8192);
					}
				}
				if (m_mode == MODE_FTP || m_mode == MODE_A2A_SERVER_FTP) {
					// This is the main dispatch of incoming FTP
					// commands.
					FTPServerService.writeMonitor(true, input);
					myLog.l(Log.DEBUG, "Received line from client: " + input);
					// Maps the virtual /ReceivedFiles folder to the real storage directory before
					// dispatch, e.g. CWD /ReceivedFiles/x becomes CWD followed by the storage path
					// and /x.
					if(m_mode == MODE_A2A_SERVER_FTP &&
							input.startsWith("CWD /ReceivedFiles")){
						input = input.replace("CWD /ReceivedFiles", "CWD "+ com.norletor.filemanager.filedialog.util.FileUtils
								.storageDir(Globals.getContext()));
					}
					FtpCmd.dispatchCommand(this, input);

				} else if (m_mode == MODE_A2A_CLIENT) {
					if (m_receiver != null) {
						// 9999:user:meid marks acceptance; the receiver is told only when
						// splitting on colons gives exactly three fields.
						if (input.startsWith("9999:")) {
							// connected DirectPushServer
							m_remoteAccepted = true;
							try {
								String[] params = input.split(":");
								if (params.length == 3) {
									m_receiver.connectServerRsp(
											cmdSocket.getInetAddress()
													.getHostAddress(), params[1],
											params[2]);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (input.equals("7777 reject")) {
							m_remoteAccepted = false;
							m_receiver.connectServerRsp(null, null, null);
						} else if (input.startsWith("5555:")) {
							try {
								String[] params = input.split(":");
								boolean isFolder = params[2].equals("dir");
								m_receiver.forceDownload(params[1], isFolder);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (input.startsWith("5566:")) {
							try {
								m_receiver.forceCancelTransfer();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} else if (m_mode == MODE_A2A_SERVER_CMD) {
					if (m_svcsReceiver != null) {
						// 5000:path reports a received file and 5001:path a pushed one; text after
						// a further colon in the path is lost to the split.
						if (input.startsWith("5000:") || input.startsWith("5001:")) {
							try {
								String[] params = input.split(":");
								if(params[0].equals("5000")){
									m_svcsReceiver.newFileReceived(params[1]);
								}else{
									m_svcsReceiver.newFilePushed(params[1]);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (input.startsWith("5100:")) {
							try {
								String[] params = input.split(":");
								m_svcsReceiver.userFileTransferStart(params[1], true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (input.startsWith("5200:")) {
							try {
								String[] params = input.split(":");
								m_svcsReceiver.userFileTransferStart(params[1], false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			myLog.i("readLine gave null, quitting");
			// Null from readLine means the peer closed the stream; client sessions report the loss
			// before the socket is closed below.
			if (m_mode == MODE_A2A_CLIENT && m_receiver != null) {
				m_receiver.serverDisconnected();
			}
		} catch (IOException e) {
			/**
			 * readLine() throws an IOexception if the connection is dropped
			 * in the middle (or any other error happens) so catch it
			 * cleanly and gracefully.
			 */
			myLog.l(Log.INFO, "Connection was dropped");
			if (m_mode == MODE_A2A_CLIENT && m_receiver != null) {
				m_receiver.serverDisconnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after each path through the try, so the command socket is closed once the loop
		// ends.
		closeSocket();
	}

	/**
	 * Fill the dataOutput with the String that is given with the connection's
	 * current encoding. Will then call sendViaDataSocket(byte[], int) to send
	 * the data for real.
	 *
	 * @param data
	 * @return
	 */
	public boolean sendViaDataSocket(String data) {
		// Default to saying that the send failed
		boolean ok = false;

		try {
			// Text is encoded with the session charset, so data such as a listing uses the same
			// charset as the command replies.
			byte[] buff = data.getBytes(encoding);
			myLog.d("Using data connection encoding: " + encoding);
			ok = sendViaDataSocket(buff, buff.length);
		} catch (UnsupportedEncodingException e) {
			myLog.l(Log.ERROR, "Unsupported encoding for data socket send");
			ok = false;
		}
		return ok;
	}

	/**
	 * Sends the data in byte array buff
	 *
	 * @param buff
	 * @param len
	 * @return
	 */
	public boolean sendViaDataSocket(byte[] buff, int len) {
		return sendViaDataSocket(buff, 0, len);
	}

	public boolean sendViaDataSocket(byte[] buff, int off, int len) {
		boolean ok = false;

		if (dataOutput == null) {
			myLog.l(Log.INFO, "Can't send via null dataOutputStream");
		} else {
			// A zero length succeeds without writing, as an empty file produces.
			if (len == 0)
				ok = true; // this is normal for binary files
			else {
				try {
					dataOutput.write(buff, off, len);
					ok = true;
				} catch (IOException e) {
					myLog.l(Log.INFO,
							"Couldn't write output stream for data socket");
					myLog.l(Log.INFO, e.toString());
				}
			}
		}
		return ok;
	}

	public void setAccount(Account newAcct) {
		account = newAcct;
	}

	public void setBinaryMode(boolean binaryMode) {
		this.binaryMode = binaryMode;
	}

	public void setDataSocket(Socket dataSocket) {
		this.dataSocket = dataSocket;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setRenameFrom(File renameFrom) {
		this.renameFrom = renameFrom;
	}

	public void setWorkingDir(File homeDir) {
		try {
			// The canonical form resolves . and .. and symbolic links, so workingDir holds a plain
			// absolute path.
			workingDir = homeDir.getCanonicalFile().getAbsoluteFile();
		} catch (Exception e) {
			// On failure, including a null argument, the previous directory is kept; external
			// storage is used only when no directory was ever set.
			if (homeDir == null && workingDir == null)
				workingDir = Environment.getExternalStorageDirectory();
			myLog.l(Log.INFO, "SessionThread canonical error");
		}
	}

	public boolean startUsingDataSocket() {
		boolean ok = false;
		try {
			// The factory must first be prepared by onPasv or onPort; a null result leaves ok
			// false and dataOutput unchanged.
			dataSocket = dataSocketFactory.onTransfer();
			if (dataSocket == null) {
				myLog.l(Log.INFO, "dataSocketFactory.onTransfer() returned null");
			} else {
				dataOutput = dataSocket.getOutputStream();
				ok = true;
			}
		} catch (IOException e) {
			myLog.l(Log.INFO, "IOException getting OutputStream for data socket");
			dataSocket = null;
		}
		return ok;
	}

	public void writeBytes(byte[] buff) {
		try {
			// A fresh buffered stream is flushed on each call, so nothing stays buffered between
			// writes.
			BufferedOutputStream bw = new BufferedOutputStream(
					cmdSocket.getOutputStream(), Defaults.dataChunkSize);
			bw.write(buff);
			bw.flush();
		} catch (IOException e) {
			myLog.l(Log.INFO, "Exception writing socket");
			// A failed write closes the command socket, which also ends the read loop in run.
			closeSocket();
		}
	}

	public void writeString(String str) {
		byte[] strBytes;
		try {
			strBytes = str.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			myLog.e("Unsupported encoding: " + encoding);
			// Falls back to the platform default charset rather than dropping the reply.
			strBytes = str.getBytes();
		}
		writeBytes(strBytes);
	}
}
