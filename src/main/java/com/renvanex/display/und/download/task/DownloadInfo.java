/*
 * Plain holder for a downloadable file's URL, save location, cid and size, which toString renders
 * as a JSON object.
 */
package com.renvanex.display.und.download.task;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadInfo {

	public String filepath;
	
	public String fileName;
	
	public String url;
	
	public String cid;
	
	public long fileSize;
	
	public boolean ready;
	

	public DownloadInfo(String url, String fileName, String filepath, String cid, long fileSize) {
		this.fileName = fileName;
		this.filepath = filepath;
		this.url = url;
		this.cid = cid;
		this.fileSize = fileSize;
	}

	@Override
	public final String toString() {
		// The ready flag is left out of the JSON, and a JSONException is ignored so whatever keys
		// were added are returned.
		JSONObject json = new JSONObject();
		try {
			json.put("fileName", fileName);
			json.put("filepath", filepath);
			json.put("url", url);
			json.put("cid", cid);
			json.put("fileSize", fileSize);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
