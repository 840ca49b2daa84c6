// Stands in for ftp4j's FTPException (the library is not served): a negative reply of the server.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	public FTPException(String message) {
		super(message);
	}
}
