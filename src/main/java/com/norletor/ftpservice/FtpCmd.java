/*
 * Reads one control line at a time, splits it into an upper-cased verb and a parameter, and hands
 * it to a static handler for that verb; each handler writes a numbered reply through the session.
 * Before login only a short list of verbs is served. Paths from the client are resolved against
 * the chroot held in Globals, or against the session's working folder, and are refused when their
 * canonical form falls outside the chroot; chrootedPath maps them back to what the client sees.
 * Listing, retrieval and storage write a 150 reply, open the session's data socket, move the data,
 * close the socket, and end with 226 or an error code. An RNFR leaves a file in the session that
 * the next RNTO uses and clears.
 */
package com.norletor.ftpservice;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers the FTP commands of a session, one line at a time.
 */
public class FtpCmd {
	protected static MyLog myLog = new MyLog(FtpCmd.class.getName());

	// commands allowed before login
	protected static final String[] NO_LOGIN_VERBS = { "USER", "PASS", "QUIT",
			"SYST", "FEAT", "OPTS", "NOOP" };
	// progress callbacks are sent at most this often (ms)
	protected static final long PROGRESS_INTERVAL = 500;
	/**
	 * 182 days in milliseconds, which is 15,724,800,000. The L suffix keeps the product in long
	 * arithmetic, because the int product would overflow. listLine uses this value to choose
	 * between showing the year and showing the time.
	 */
	protected static final long SIX_MONTHS = 182L * 24 * 60 * 60 * 1000;

	/**
	 * Splits at the first space only and does not trim the parameter. For example, "RETR my
	 * file.txt" gives the verb RETR and the parameter "my file.txt", with its inner space kept.
	 */
	public static void dispatchCommand(SessionThread session, String line) {
		String verb;
		String param;
		int space = line.indexOf(' ');
		if (space < 0) {
			verb = line.trim();
			param = "";
		} else {
			verb = line.substring(0, space);
			param = line.substring(space + 1);
		}
		// Locale.US keeps upper-casing independent of the device's language, so a lower-case
		// "list" always matches "LIST".
		verb = verb.trim().toUpperCase(Locale.US);

		// Until the session is authenticated, any verb outside NO_LOGIN_VERBS gets 530. For
		// example, LIST sent before PASS is refused.
		if (!session.isAuthenticated() && !isNoLoginVerb(verb)) {
			session.writeString("530 Login first with USER and PASS\r\n");
			return;
		}
		if (verb.equals("USER")) {
			cmdUser(session, param);
		} else if (verb.equals("PASS")) {
			cmdPass(session, param);
		} else if (verb.equals("SYST")) {
			session.writeString("215 UNIX Type: L8\r\n");
		} else if (verb.equals("FEAT")) {
			session.writeString("211-Features:\r\n UTF8\r\n211 End\r\n");
		} else if (verb.equals("OPTS") || verb.equals("NOOP")) {
			// the encoding stays as the session chose it
			session.writeString("200 OK\r\n");
		} else if (verb.equals("PWD") || verb.equals("XPWD")) {
			cmdPwd(session);
		} else if (verb.equals("CWD")) {
			cmdCwd(session, param);
		} else if (verb.equals("CDUP") || verb.equals("XCUP")) {
			// CDUP goes through the same canonical path and chroot check as CWD. At the chroot
			// root, ".." resolves outside it and gets 550, unless the chroot is "/".
			cmdCwd(session, "..");
		} else if (verb.equals("MKD") || verb.equals("XMKD")) {
			cmdMkd(session, param);
		} else if (verb.equals("RMD") || verb.equals("XRMD")) {
			cmdRmd(session, param);
		} else if (verb.equals("DELE")) {
			cmdDele(session, param);
		} else if (verb.equals("RNFR")) {
			cmdRnfr(session, param);
		} else if (verb.equals("RNTO")) {
			cmdRnto(session, param);
		} else if (verb.equals("TYPE")) {
			cmdType(session, param);
		} else if (verb.equals("MODE") || verb.equals("STRU")) {
			cmdModeStru(session, verb, param);
		} else if (verb.equals("PASV")) {
			cmdPasv(session);
		} else if (verb.equals("PORT")) {
			cmdPort(session, param);
		} else if (verb.equals("LIST")) {
			cmdList(session, param, false);
		} else if (verb.equals("NLST")) {
			cmdList(session, param, true);
		} else if (verb.equals("RETR")) {
			cmdRetr(session, param);
		} else if (verb.equals("STOR")) {
			cmdStor(session, param, false);
		} else if (verb.equals("APPE")) {
			cmdStor(session, param, true);
		} else if (verb.equals("SIZE")) {
			cmdSize(session, param);
		} else if (verb.equals("MDTM")) {
			cmdMdtm(session, param);
		} else if (verb.equals("ABOR")) {
			// Replies 226 whether or not a transfer was running.
			session.closeDataSocket();
			session.writeString("226 Data connection closed\r\n");
		} else if (verb.equals("QUIT")) {
			session.writeString("221 Goodbye\r\n");
			// The goodbye reply is written before the session is told to quit.
			session.quit();
		} else {
			myLog.l(Log.INFO, "Unrecognized command: " + verb);
			session.writeString("502 Command not implemented\r\n");
		}
	}

	/**
	 * Exact, case-sensitive match; the verb has already been upper-cased.
	 */
	private static boolean isNoLoginVerb(String verb) {
		for (int i = 0; i < NO_LOGIN_VERBS.length; i++) {
			if (NO_LOGIN_VERBS[i].equals(verb)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves a client path: an absolute one under the chroot, a relative one
	 * under the working folder. Null when it leaves the chroot.
	 */
	protected static File inputPathToChrootedFile(SessionThread session, String param) {
		File chroot = Globals.getChrootDir();
		File file;
		// A leading slash means relative to the chroot. With a chroot of /sdcard, "/DCIM" becomes
		// /sdcard/DCIM.
		if (param.startsWith("/")) {
			file = new File(chroot, param);
		} else {
			file = new File(session.getWorkingDir(), param);
		}
		try {
			// Canonicalizing resolves ".." and links before the prefix test, so "../../x" is
			// judged by where it really ends up.
			file = file.getCanonicalFile();
			String root = chroot.getCanonicalPath();
			String path = file.getPath();
			// A root of "/" accepts every path. Otherwise the path must equal the root or start
			// with the root plus a separator, so /sdcard2 fails for the root /sdcard.
			if (root.equals("/") || path.equals(root)
					|| path.startsWith(root + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			myLog.l(Log.INFO, "Canonical path error: " + param);
		}
		return null;
	}

	/** The path the client sees: relative to the chroot, starting with "/". */
	protected static String chrootedPath(File file) {
		// Assumes the file lies under the chroot and strips the root prefix. /sdcard/DCIM becomes
		// /DCIM, and the root itself becomes "" and then "/". If canonicalizing fails, the raw
		// path is returned.
		try {
			String root = Globals.getChrootDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!root.equals("/")) {
				path = path.substring(root.length());
			}
			return path.length() == 0 ? "/" : path;
		} catch (IOException e) {
			return file.getPath();
		}
	}

	private static String quoted(File file) {
		// Embedded quotes are doubled, so a folder a"b is shown as "/a""b".
		return "\"" + chrootedPath(file).replace("\"", "\"\"") + "\"";
	}

	private static void cmdUser(SessionThread session, String param) {
		// Any name is accepted here; the name is only checked when PASS arrives.
		session.getAccount().setUsername(param);
		session.writeString("331 Send password\r\n");
	}

	private static void cmdPass(SessionThread session, String param) {
		boolean ok;
		// The name and password are compared only in MODE_FTP with securityOn. In every other
		// case, any password is accepted.
		if (session.m_mode == SessionThread.MODE_FTP && FTPServerService.securityOn) {
			String username = session.getAccount().getUsername();
			ok = username != null && username.equals(FTPServerService.username)
					&& param.equals(FTPServerService.password);
		} else {
			ok = true;
		}
		if (ok) {
			session.authAttempt(true);
			session.writeString("230 Access granted\r\n");
		} else {
			session.writeString("530 Login incorrect\r\n");
			session.authAttempt(false);
		}
	}

	private static void cmdPwd(SessionThread session) {
		session.writeString("257 " + quoted(session.getWorkingDir())
				+ " is current directory\r\n");
	}

	private static void cmdCwd(SessionThread session, String param) {
		File dir = inputPathToChrootedFile(session, param);
		// The target must resolve inside the chroot and be an existing directory.
		if (dir == null || !dir.isDirectory()) {
			session.writeString("550 Can't change to that folder\r\n");
		} else {
			session.setWorkingDir(dir);
			session.writeString("250 CWD successful\r\n");
		}
	}

	private static void cmdMkd(SessionThread session, String param) {
		File dir = inputPathToChrootedFile(session, param);
		// An empty name or an existing path is refused. File.mkdir creates only the last level, so
		// a missing parent also gives 550.
		if (param.length() == 0 || dir == null || dir.exists() || !dir.mkdir()) {
			session.writeString("550 Can't create that folder\r\n");
		} else {
			session.writeString("257 " + quoted(dir) + " created\r\n");
		}
	}

	private static void cmdRmd(SessionThread session, String param) {
		File dir = inputPathToChrootedFile(session, param);
		// The chroot root itself is never removed. File.delete removes only empty directories.
		if (param.length() == 0 || dir == null || !dir.isDirectory()
				|| chrootedPath(dir).equals("/") || !dir.delete()) {
			session.writeString("550 Can't remove that folder\r\n");
		} else {
			session.writeString("250 Folder removed\r\n");
		}
	}

	private static void cmdDele(SessionThread session, String param) {
		File file = inputPathToChrootedFile(session, param);
		// Only regular files can be deleted; directories go through RMD.
		if (file == null || !file.isFile() || !file.delete()) {
			session.writeString("550 Can't delete that file\r\n");
		} else {
			session.writeString("250 File deleted\r\n");
		}
	}

	private static void cmdRnfr(SessionThread session, String param) {
		File file = inputPathToChrootedFile(session, param);
		if (file == null || !file.exists()) {
			// A failed RNFR clears any earlier source, so a later RNTO cannot rename a file left
			// over from before.
			session.setRenameFrom(null);
			session.writeString("550 No such file or folder\r\n");
		} else {
			session.setRenameFrom(file);
			session.writeString("350 Ready for RNTO\r\n");
		}
	}

	private static void cmdRnto(SessionThread session, String param) {
		File from = session.getRenameFrom();
		File to = inputPathToChrootedFile(session, param);
		// The source is cleared before the rename is tried, so each RNFR serves at most one RNTO,
		// even one that fails.
		session.setRenameFrom(null);
		if (from == null || to == null || !from.renameTo(to)) {
			session.writeString("550 Rename failed\r\n");
		} else {
			session.writeString("250 Rename successful\r\n");
		}
	}

	private static void cmdType(SessionThread session, String param) {
		// transfers are always binary
		session.setBinaryMode(param.toUpperCase(Locale.US).startsWith("I"));
		session.writeString("200 Type set\r\n");
	}

	private static void cmdModeStru(SessionThread session, String verb, String param) {
		// MODE accepts only S and STRU accepts only F, in either case. Anything else gets 504.
		String want = verb.equals("MODE") ? "S" : "F";
		if (param.trim().equalsIgnoreCase(want)) {
			session.writeString("200 OK\r\n");
		} else {
			session.writeString("504 Only " + verb + " " + want + " is supported\r\n");
		}
	}

	private static void cmdPasv(SessionThread session) {
		int port = session.onPasv();
		byte[] addr = session.getDataSocketPasvIp().getAddress();
		// A port of 0 or less means the listen failed. Only a 4-byte IPv4 address fits the 227
		// reply.
		if (port <= 0 || addr.length != 4) {
			session.writeString("425 Can't open data socket\r\n");
			return;
		}
		StringBuilder reply = new StringBuilder("227 Entering Passive Mode (");
		for (int i = 0; i < 4; i++) {
			// Masking turns the signed byte back into 0–255; for example, (byte)192, which is -64,
			// prints as 192.
			reply.append(addr[i] & 0xff).append(',');
		}
		// The port is sent as a high and a low byte. 50000 becomes 195,80, because 195*256+80 =
		// 50000.
		reply.append(port / 256).append(',').append(port % 256).append(")\r\n");
		session.writeString(reply.toString());
	}

	private static void cmdPort(SessionThread session, String param) {
		String[] fields = param.trim().split(",");
		try {
			if (fields.length == 6) {
				byte[] addr = new byte[4];
				for (int i = 0; i < 4; i++) {
					addr[i] = (byte) Integer.parseInt(fields[i].trim());
				}
				int port = Integer.parseInt(fields[4].trim()) * 256
						+ Integer.parseInt(fields[5].trim());
				if (session.onPort(InetAddress.getByAddress(addr), port)) {
					session.writeString("200 PORT command successful\r\n");
					return;
				}
			}
		} catch (Exception e) {
			myLog.l(Log.INFO, "Bad PORT argument: " + param);
		}
		session.writeString("500 Bad PORT command\r\n");
	}

	/** One line of a Unix "ls -l" listing. */
	protected static String listLine(File file) {
		long modified = file.lastModified();
		// As ls does, entries more than six months old show the year instead of the time. The date
		// uses the default time zone.
		String pattern = System.currentTimeMillis() - modified > SIX_MONTHS
				? "MMM dd  yyyy" : "MMM dd HH:mm";
		String date = new SimpleDateFormat(pattern, Locale.US).format(new Date(modified));
		return (file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 owner group "
				+ file.length() + " " + date + " "
				+ SessionThread.RemoveTroublesomeCharacters(file.getName()) + "\r\n";
	}

	private static void cmdList(SessionThread session, String param, boolean namesOnly) {
		// options like "-la" are ignored
		param = param.trim();
		// Drops leading option words. "-la /DCIM" becomes "/DCIM", and "-la" alone becomes "",
		// which lists the working folder.
		while (param.startsWith("-")) {
			int space = param.indexOf(' ');
			param = space < 0 ? "" : param.substring(space + 1).trim();
		}
		File target = param.length() == 0 ? session.getWorkingDir()
				: inputPathToChrootedFile(session, param);
		File[] files = null;
		if (target != null && target.isDirectory()) {
			// listFiles returns null on an I/O error, which is answered with 550.
			files = target.listFiles();
		} else if (target != null && target.exists()) {
			// A path to a single file lists just that file.
			files = new File[] { target };
		}
		if (files == null) {
			session.writeString("550 No such file or folder\r\n");
			return;
		}
		StringBuilder listing = new StringBuilder();
		for (int i = 0; i < files.length; i++) {
			if (namesOnly) {
				listing.append(SessionThread.RemoveTroublesomeCharacters(files[i].getName()))
						.append("\r\n");
			} else {
				listing.append(listLine(files[i]));
			}
		}
		// 150 is written before the data socket is opened, so a failed open is followed by 425.
		session.writeString("150 Opening data connection for file list\r\n");
		if (!session.startUsingDataSocket()) {
			session.writeString("425 Can't open data connection\r\n");
			return;
		}
		boolean ok = session.sendViaDataSocket(listing.toString());
		// The data socket is closed after each listing, whether the send succeeded or not.
		session.closeDataSocket();
		if (ok) {
			session.writeString("226 Transfer complete\r\n");
		} else {
			session.writeString("426 Transfer failed\r\n");
		}
	}

	private static String speed(long bytes, long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		// Clamping to 1 ms avoids dividing by zero on very fast transfers.
		if (elapsed <= 0) {
			elapsed = 1;
		}
		// Integer KB/s. For example, 2,097,152 bytes in 1000 ms gives 2048 KB/s.
		return (bytes * 1000 / elapsed / 1024) + " KB/s";
	}

	private static void sendProgress(SessionThread session, String name, long sent,
			long length, boolean done, String error, String speed) {
		// In MODE_A2A_SERVER_FTP, progress goes to the svcs receiver; otherwise it goes to the
		// sync receiver. With no receiver, nothing is sent.
		if (session.m_mode == SessionThread.MODE_A2A_SERVER_FTP) {
			if (session.m_svcsReceiver != null) {
				session.m_svcsReceiver.updPushProgress(session.m_sessionId, name, sent,
						length, done, error, speed);
			}
		} else if (session.m_syncPcReceiver != null) {
			session.m_syncPcReceiver.updSendProgress(session.m_sessionId, name, sent,
					length, done, error, speed);
		}
	}

	private static void receiveProgress(SessionThread session, String name,
			long received, boolean done, String error, String speed) {
		// Upload progress is reported only in MODE_FTP.
		if (session.m_mode == SessionThread.MODE_FTP && session.m_syncPcReceiver != null) {
			session.m_syncPcReceiver.updReceiveProgress(session.m_sessionId, name, 0,
					received, done, error, speed);
		}
	}

	private static void cmdRetr(SessionThread session, String param) {
		File file = inputPathToChrootedFile(session, param);
		if (file == null || !file.isFile()) {
			session.writeString("550 No such file\r\n");
			return;
		}
		FileInputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			session.writeString("550 Can't open that file\r\n");
			return;
		}
		String name = file.getName();
		long length = file.length();
		session.writeString("150 Sending file\r\n");
		if (!session.startUsingDataSocket()) {
			// The opened file is closed before the 425 reply.
			closeQuietly(in);
			session.writeString("425 Can't open data connection\r\n");
			return;
		}
		String error = null;
		long sent = 0;
		long startTime = System.currentTimeMillis();
		long lastReport = startTime;
		byte[] buffer = new byte[Defaults.dataChunkSize];
		try {
			int count;
			// Reads in chunks of Defaults.dataChunkSize. The loop ends at end of file or at the
			// first failed send.
			while ((count = in.read(buffer)) != -1) {
				if (!session.sendViaDataSocket(buffer, 0, count)) {
					error = "Transfer failed";
					break;
				}
				sent += count;
				long now = System.currentTimeMillis();
				// Throttled to the interval, so a 3 s transfer gives about six intermediate
				// reports plus the final one.
				if (now - lastReport >= PROGRESS_INTERVAL) {
					lastReport = now;
					sendProgress(session, name, sent, length, false, null,
							speed(sent, startTime));
				}
			}
		} catch (IOException e) {
			error = "Error reading file";
		}
		// Once the data socket is open, the file and the socket are closed on every path. The
		// final report marks the transfer done only when there was no error.
		closeQuietly(in);
		session.closeDataSocket();
		sendProgress(session, name, sent, length, error == null, error,
				speed(sent, startTime));
		if (error == null) {
			session.writeString("226 Transfer complete\r\n");
		} else {
			session.writeString("426 " + error + "\r\n");
		}
	}

	private static void cmdStor(SessionThread session, String param, boolean append) {
		File file = inputPathToChrootedFile(session, param);
		// Refuses an empty name, a path outside the chroot, or a directory. APPE appends to the
		// file, while STOR truncates it.
		if (param.length() == 0 || file == null || file.isDirectory()) {
			session.writeString("550 Can't store that file\r\n");
			return;
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(file, append);
		} catch (IOException e) {
			session.writeString("550 Can't open that file for writing\r\n");
			return;
		}
		String name = file.getName();
		session.writeString("150 Ready to receive\r\n");
		if (!session.startUsingDataSocket()) {
			closeQuietly(out);
			session.writeString("425 Can't open data connection\r\n");
			return;
		}
		String error = null;
		String reply = null;
		long received = 0;
		long startTime = System.currentTimeMillis();
		long lastReport = startTime;
		byte[] buffer = new byte[Defaults.dataChunkSize];
		while (true) {
			// The return values handled here are: -1, end of data and success; 0, a broken
			// connection, answered with 426; -2, no connection, answered with 425; and a positive
			// byte count, which is written to the file.
			int count = session.receiveFromDataSocket(buffer);
			if (count == -1) {
				break;
			} else if (count == 0) {
				error = "Transfer failed";
				reply = "426 Data connection error\r\n";
				break;
			} else if (count == -2) {
				error = "Transfer failed";
				reply = "425 No data connection\r\n";
				break;
			}
			try {
				out.write(buffer, 0, count);
			} catch (IOException e) {
				error = "Error writing file";
				// A failure while writing to the file is answered with 451.
				reply = "451 Error writing file\r\n";
				break;
			}
			received += count;
			long now = System.currentTimeMillis();
			if (now - lastReport >= PROGRESS_INTERVAL) {
				lastReport = now;
				receiveProgress(session, name, received, false, null,
						speed(received, startTime));
			}
		}
		closeQuietly(out);
		session.closeDataSocket();
		receiveProgress(session, name, received, error == null, error,
				speed(received, startTime));
		if (error == null) {
			session.writeString("226 Transfer complete\r\n");
			// After a successful store, the file's path is handed to a MediaFileScanner.
			new MediaFileScanner(Globals.getContext(), file.getPath());
		} else {
			session.writeString(reply);
		}
	}

	private static void cmdSize(SessionThread session, String param) {
		File file = inputPathToChrootedFile(session, param);
		if (file == null || !file.isFile()) {
			session.writeString("550 No such file\r\n");
		} else {
			// SIZE is answered only for regular files, as the on-disk byte length.
			session.writeString("213 " + file.length() + "\r\n");
		}
	}

	private static void cmdMdtm(SessionThread session, String param) {
		File file = inputPathToChrootedFile(session, param);
		if (file == null || !file.exists()) {
			session.writeString("550 No such file\r\n");
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			// The time is fourteen digits in UTC, unlike LIST, which uses the local zone.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			session.writeString("213 " + format.format(new Date(file.lastModified())) + "\r\n");
		}
	}

	/**
	 * Errors on close are swallowed, so cleanup continues to the socket close and the final reply.
	 */
	private static void closeQuietly(java.io.Closeable stream) {
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
