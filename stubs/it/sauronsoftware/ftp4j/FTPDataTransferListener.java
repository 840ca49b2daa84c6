// Stands in for ftp4j's FTPDataTransferListener (the library is not served).
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
