// Stands in for ftp4j's FTPIllegalReplyException (the library is not served): a distinct checked exception, as the
// app's catch blocks need it.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
