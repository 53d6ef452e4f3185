package com.renvanex.display.und.download.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable progress snapshot for one download: byte counts, speed, duration, status, URL and an
 * optional error. Tasks and the manager update it, and listeners receive copies.
 */
public final class TaskState implements Cloneable {

    public long finishedLength;
    public long totalLength;
    long downloadSpeed, duration;
    DownloadException error;
    public int status = 0;
    public String url;

    /**
     * Makes a shallow copy under the same lock as the setters, so the copy shares the error object
     * with the original.
     */
    public final synchronized TaskState copy() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return (TaskState) clone;
    }

    public final synchronized void setStatus(int state) {
        status = state;
    }

    public final synchronized void setFinishedLength(long len) {
        finishedLength = len;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("status", status);
            json.put("length", totalLength);
            json.put("finished", finishedLength);
            json.put("downloadSpeed", downloadSpeed);
            json.put("duration", duration);
            // When there is no error, errcode is written as 0 and errmsg as an empty string.
            json.put("errcode", (error == null) ? 0
                    : error.code);
            json.put("errmsg", (error == null) ? ""
                    : error.message);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
