// Stands in for ftp4j's FTPListParseException (the library is not served): a distinct checked exception, as the
// app's catch blocks need it.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	public FTPListParseException(String message) {
		super(message);
	}
}
