/*
 * Wraps a server response string and reads fixed keys from its parsed JSON: top-level "Succeed",
 * "type" and "Data", or fields of "Data" when it is an object. The constructor stores the raw
 * string before parsing, so getJsonString works even for unparseable input. A parse failure is
 * swallowed, and jsonObj then stays null, so every getter that reads it fails with a
 * NullPointerException rather than a JSONException.
 */
package net.lanvotor.adserverlibrary.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDTO {
	private JSONObject jsonObj;
	private String jsonString;

	public ResponseDTO(String response) {
		try {
			setJsonString(response);
			JSONObject json = new JSONObject(response);
			setJsonObj(json);
		} catch (Exception e) {
		}
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * True only when "Succeed" holds the number 1; a missing key throws JSONException.
	 */
	public boolean getSucceed() throws JSONException {
		return getJsonObj().getInt("Succeed") == 1;
	}

	public String getPackageName(JSONObject object) throws JSONException {
		return object.getString("package_name");
	}

	public String getId(JSONObject object) throws JSONException {
		return object.getString("id");
	}

	public String getData() throws JSONException {
		return getJsonObj().getString("Data");
	}

	public String getType() throws JSONException {
		return getJsonObj().getString("type");
	}

	/**
	 * These getters require "Data" to be an object, while getDataList requires an array and
	 * getData reads it as a string.
	 */
	public String getSessionType() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("session_type");
	}

	public String getVideo() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("video");
	}

	public String getContent() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("content");
	}

	public String getLink() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("link");
	}

	public String getSessionContent() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("session_content");
	}

	public String getRefresh() throws JSONException {
		return getJsonObj().getJSONObject("Data").getString("refresh");
	}

	public List<JSONObject> getDataList() throws JSONException {
		List<JSONObject> listdata = new ArrayList<JSONObject>();

		// Throws JSONException when "Data" is absent or is not an array.
		JSONArray jsonArray = getJsonObj().getJSONArray("Data");
		int i = 0;
		boolean condition = true;
		// Stops at the end of the array or at the first element that is not an object
		while (condition) {
			try {
				listdata.add(jsonArray.getJSONObject(i++));
				// With a two-element array, i is 2 after the second add, and 2 > 2 is false, so
				// the loop goes on. The third call then throws and the catch ends it. An empty
				// array returns an empty list.
				if (i > jsonArray.length()) {
					condition = false;
				}
			} catch (Exception e) {
				break;
			}
		}
		return listdata;
	}

	public JSONObject getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
	}

}
