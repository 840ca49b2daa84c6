// Stands in for ftp4j's FTPAbortedException (the library is not served): a distinct checked exception, as the
// app's catch blocks need it.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	public FTPAbortedException() {
		super();
	}
}
