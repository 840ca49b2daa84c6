// Stands in for ftp4j's FTPDataTransferException (the library is not served): a distinct checked exception, as the
// app's catch blocks need it.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message) {
		super(message);
	}
}
