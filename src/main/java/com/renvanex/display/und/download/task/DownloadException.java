/*
 * Unchecked download failure carrying a numeric code with its message, which TaskState.toString
 * reports as errcode and errmsg.
 */
package com.renvanex.display.und.download.task;

public final class DownloadException extends RuntimeException {

    String message;
    int code = 299;

    public DownloadException(int errcode, String errmsg) {
        super(errmsg);
        this.code = errcode;
        this.message = errmsg;
    }

    public DownloadException(int errcode, String errmsg, Throwable cause) {
        super(errmsg, cause);
        this.code = errcode;
        this.message = errmsg;
    }
}
