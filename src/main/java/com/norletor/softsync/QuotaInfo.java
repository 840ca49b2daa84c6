/*
 * Mutable result of a quota query. A status code of 0 makes the handler show the total and
 * available sizes, and any other code makes it show the message. The fields stay 0 or null until
 * they are set.
 */
package com.norletor.softsync;

public class QuotaInfo {
    private long total;
    private long available;
    private int statusCode;
    private String message;

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setTotal(long value) {
        total = value;
    }

    public long getTotal() {
        return total;
    }

    public void setAvailable(long value) {
        available = value;
    }

    public long getAvailable() {
        return available;
    }

    public void setMessage(String value) {
        message = value;
    }

    public String getMessage() {
        return message;
    }
}
