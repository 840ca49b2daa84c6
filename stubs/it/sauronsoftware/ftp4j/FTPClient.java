// Stands in for ftp4j's FTPClient (the library is not served): only the members the app calls,
// doing the work through Apache commons-net. Negative replies throw FTPException, malformed replies
// FTPIllegalReplyException, a failed data transfer FTPDataTransferException; the client stays
// connected after a refused login.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.CopyStreamException;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private volatile boolean connected = false;
	private boolean loggedIn = false;
	private long autoNoopTimeout = 0;
	private long lastCommand = 0;
	private Timer noopTimer = null;
	private volatile boolean abortRequested = false;

	public void setCharset(String charset) {
		ftp.setControlEncoding(charset);
	}

	public synchronized String[] connect(String host, int port) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		if (connected) {
			throw new IllegalStateException("Client already connected to " + ftp.getRemoteAddress());
		}
		try {
			ftp.connect(host, port);
		} catch (MalformedServerReplyException e) {
			closeQuietly();
			throw new FTPIllegalReplyException(e.getMessage());
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			String reply = ftp.getReplyString();
			closeQuietly();
			throw new FTPException(reply);
		}
		ftp.enterLocalPassiveMode();
		connected = true;
		loggedIn = false;
		lastCommand = System.currentTimeMillis();
		return ftp.getReplyStrings();
	}

	public synchronized void login(String user, String password) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		loggedIn = false;
		boolean ok;
		try {
			ok = ftp.login(user, password);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		lastCommand = System.currentTimeMillis();
		if (!ok) {
			throw new FTPException(ftp.getReplyString());
		}
		// Binary type is set once, after login, and holds for every later transfer, whereas ftp4j
		// by default picks textual mode for files with known text extensions.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		loggedIn = true;
	}

	/**
	 * Sends NOOP whenever the control connection has been idle for the given time (0 = never);
	 * during a transfer commons-net sends it.
	 */
	public synchronized void setAutoNoopTimeout(long ms) {
		autoNoopTimeout = ms;
		ftp.setControlKeepAliveTimeout(java.time.Duration.ofMillis(ms));
		if (noopTimer != null) {
			noopTimer.cancel();
			noopTimer = null;
		}
		// The idle timer starts only when the client is already connected and connect does not
		// start it, so a timeout set before connecting sends no idle NOOPs until this is called
		// again; ftp4j starts its timer on connect.
		if (ms > 0 && connected) {
			noopTimer = new Timer("ftp-noop", true);
			noopTimer.schedule(new TimerTask() {
				public void run() {
					sendIdleNoop();
				}
			}, ms, ms);
		}
	}

	private synchronized void sendIdleNoop() {
		if (connected && System.currentTimeMillis() - lastCommand >= autoNoopTimeout) {
			try {
				ftp.sendNoOp();
			} catch (IOException e) {
				// the next real command reports the broken connection
			}
			lastCommand = System.currentTimeMillis();
		}
	}

	public synchronized String currentDirectory() throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkLoggedIn();
		String dir;
		try {
			dir = ftp.printWorkingDirectory();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		lastCommand = System.currentTimeMillis();
		if (dir == null) {
			throw new FTPException(ftp.getReplyString());
		}
		return dir;
	}

	public synchronized void changeDirectory(String path) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		checkLoggedIn();
		boolean ok;
		try {
			ok = ftp.changeWorkingDirectory(path);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		lastCommand = System.currentTimeMillis();
		if (!ok) {
			throw new FTPException(ftp.getReplyString());
		}
	}

	public synchronized void createDirectory(String directoryName) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		checkLoggedIn();
		boolean ok;
		try {
			ok = ftp.makeDirectory(directoryName);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		lastCommand = System.currentTimeMillis();
		if (!ok) {
			throw new FTPException(ftp.getReplyString());
		}
	}

	/**
	 * Lists the current directory over a passive data connection, without "." and "..".
	 */
	public synchronized FTPFile[] list() throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException,
			FTPAbortedException, FTPListParseException {
		checkLoggedIn();
		org.apache.commons.net.ftp.FTPFile[] entries;
		try {
			entries = ftp.initiateListParsing().getFiles(FTPFileFilters.ALL);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		lastCommand = System.currentTimeMillis();
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			throwReply();
		}
		ArrayList<FTPFile> files = new ArrayList<FTPFile>();
		int unparsed = 0;
		for (org.apache.commons.net.ftp.FTPFile entry : entries) {
			if (entry == null) {
				unparsed++;
				continue;
			}
			String name = entry.getName();
			if (name == null || name.equals(".") || name.equals("..")) {
				continue;
			}
			int type = entry.isDirectory() ? FTPFile.TYPE_DIRECTORY
					: entry.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
			files.add(new FTPFile(name, entry.getSize(), type));
		}
		if (unparsed > 0 && files.isEmpty()) {
			throw new FTPListParseException("Unparsable listing (" + unparsed + " lines)");
		}
		return files.toArray(new FTPFile[files.size()]);
	}

	/**
	 * Stores the file under its own name in the current directory, in binary mode.
	 */
	public synchronized void upload(File file, FTPDataTransferListener listener)
			throws IllegalStateException, FileNotFoundException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException,
			FTPAbortedException {
		checkLoggedIn();
		final InputStream in = new FileInputStream(file);
		try {
			transfer(file.getName(), new FilterInputStream(in) {
				public int read(byte[] b, int off, int len) throws IOException {
					checkAbort();
					return super.read(b, off, len);
				}
			}, null, listener);
		} finally {
			in.close();
		}
	}

	/**
	 * Retrieves a remote file into the given local file, in binary mode.
	 */
	public synchronized void download(String remoteFileName, File localFile,
			FTPDataTransferListener listener) throws IllegalStateException,
			FileNotFoundException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException {
		checkLoggedIn();
		final OutputStream out = new FileOutputStream(localFile);
		try {
			transfer(remoteFileName, null, new FilterOutputStream(out) {
				public void write(byte[] b, int off, int len) throws IOException {
					checkAbort();
					out.write(b, off, len);
				}
			}, listener);
		} finally {
			out.close();
		}
	}

	/**
	 * Breaks off the transfer in progress at its next block (no ABOR is sent); the transferring
	 * thread then reports it as aborted.
	 */
	public void abortCurrentDataTransfer(boolean sendAborCommand) {
		// Only a flag is set here, so a transfer blocked waiting on the network is not broken off,
		// unlike ftp4j, which closes the data connection at once.
		abortRequested = true;
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void disconnect(boolean sendQuitCommand) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			// The QUIT reply is not checked and the connection is closed in any case, whereas
			// ftp4j reports a negative QUIT reply as FTPException.
			if (sendQuitCommand) {
				ftp.logout();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		} finally {
			closeQuietly();
		}
	}

	/**
	 * STOR (from "in") or RETR (into "out") through commons-net, which also sends the auto-noop
	 * NOOPs while the data flows; each block is reported to the listener.
	 */
	private void transfer(String name, InputStream in, OutputStream out,
			final FTPDataTransferListener listener) throws IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException {
		abortRequested = false;
		if (listener != null) {
			ftp.setCopyStreamListener(new CopyStreamAdapter() {
				public void bytesTransferred(long total, int bytes, long size) {
					listener.transferred(bytes);
				}
			});
			listener.started();
		}
		boolean done;
		try {
			done = (in != null) ? ftp.storeFile(name, in) : ftp.retrieveFile(name, out);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		} catch (CopyStreamException e) {
			// the data connection broke off after the server had accepted the command: read its
			// closing reply
			try {
				ftp.completePendingCommand();
			} catch (IOException ignored) {
				// the reply of a broken transfer is of no further use
			}
			lastCommand = System.currentTimeMillis();
			if (abortRequested) {
				if (listener != null) {
					listener.aborted();
				}
				throw new FTPAbortedException();
			}
			if (listener != null) {
				listener.failed();
			}
			throw new FTPDataTransferException(e.getMessage());
		} finally {
			ftp.setCopyStreamListener(null);
		}
		lastCommand = System.currentTimeMillis();
		if (!done) {
			if (listener != null) {
				listener.failed();
			}
			throwReply();
		}
		if (listener != null) {
			listener.completed();
		}
	}

	private void checkAbort() throws IOException {
		if (abortRequested) {
			throw new IOException("Transfer aborted");
		}
	}

	/** A negative reply; those about the data connection (425, 426) are transfer failures. */
	private void throwReply() throws FTPException, FTPDataTransferException {
		int code = ftp.getReplyCode();
		if (code == 425 || code == 426) {
			throw new FTPDataTransferException(ftp.getReplyString());
		}
		throw new FTPException(ftp.getReplyString());
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Client not connected");
		}
	}

	private void checkLoggedIn() {
		checkConnected();
		if (!loggedIn) {
			throw new IllegalStateException("Client not authenticated");
		}
	}

	private void closeQuietly() {
		connected = false;
		loggedIn = false;
		if (noopTimer != null) {
			noopTimer.cancel();
			noopTimer = null;
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			// already closed
		}
	}
}
