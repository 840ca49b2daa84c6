// Stands in for the Live SDK's LiveAuthException (a sign-in service that cannot be reached here).
package com.microsoft.live;

public class LiveAuthException extends Exception {
}
