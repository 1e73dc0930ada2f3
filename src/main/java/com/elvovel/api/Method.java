/*
 * Base of every API request. A subclass names the URL's two path segments and adds parameters by
 * overriding getParams and calling super, and the task is then started (here through
 * AsyncTaskHelper.startMyTask). callAPI runs in doInBackground: it writes a form or multipart
 * body, reads the whole reply and parses it as JSON. Every exception, including a null parameter
 * map or unparsable JSON, becomes a status object instead of propagating. onPostExecute passes
 * that object to the listener, so a listener always receives a non-null JSONObject.
 */
package com.elvovel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.elvovel.FanscupApplication;
import com.elvovel.R;
import com.elvovel.model.ModelItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API request: POSTs getParams() (plus api_key) to api_url + method + "/" + subMethod off the
 * UI thread and hands the parsed reply, or a status 666 object on any failure, to the listener on
 * the UI thread. A subclass that returns a file from getUploadFile() is sent as multipart/form-data
 * with the file as the "image" part, the way ChangeBackgroundUser builds its upload.
 */
public abstract class Method extends AsyncTask<Void, Void, JSONObject> {

	public interface OnMethodResponseListener {
		void onMethodResponse(Method method, JSONObject response);
	}

	/**
	 * Timeouts in milliseconds: 15 s to connect, and 30 s for each blocking read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private OnMethodResponseListener listener;
	private String apiUrl;

	protected Method(OnMethodResponseListener listener) {
		this.listener = listener;
		// Read on the creating (UI) thread; a missing context makes the request fail with 666.
		Context context = FanscupApplication.getContext();
		this.apiUrl = context == null ? null : context.getString(R.string.api_url);
	}

	public abstract String getMethod();

	public abstract String getSubMethod();

	/**
	 * Returns a fresh map on each call. Overrides call super and put their own keys into it. An
	 * override that returns null makes callAPI report status 666.
	 */
	protected Map<String, String> getParams() {
		return new HashMap<String, String>();
	}

	protected String getURLString() {
		// No separator is added between apiUrl and the method, so api_url must end in "/" for
		// api_url + "news" + "/" + "getCommentsFanscup" to form a path.
		return apiUrl + getMethod() + "/" + getSubMethod();
	}

	/** The items' ids as one comma-separated value ("" for none). */
	protected static String itemIds(List<? extends ModelItem> items) {
		// Example: items with ids "7", a null item and "9" give "7,9". A null or empty list gives
		// "".
		StringBuilder ids = new StringBuilder();
		if (items != null) {
			for (ModelItem item : items) {
				if (item == null || item.item_id == null) {
					continue;
				}
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(item.item_id);
			}
		}
		return ids.toString();
	}

	/** The file sent as the "image" part of a multipart request; null for a plain form post. */
	protected File getUploadFile() {
		return null;
	}

	protected JSONObject callAPI() {
		InputStream inputStream = null;
		try {
			Map<String, String> params = getParams();
			if (params == null) {
				throw new Exception("Invalid method params");
			}
			// Put last, after the subclass parameters, so it replaces any "api_key" that getParams
			// supplied.
			params.put("api_key", "YOUR_API_KEY");
			URLConnection connection = new URL(getURLString()).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// setDoOutput(true) makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			File file = getUploadFile();
			if (file == null) {
				writeForm(connection, params);
			} else {
				writeMultipart(connection, params, file);
			}
			// For an HTTP error status, HttpURLConnection throws here, and that also ends in the
			// 666 object.
			inputStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks. This does not change the JSON, whose strings
				// cannot contain raw newlines.
				body.append(line);
			}
			return new JSONObject(body.toString());
		} catch (Exception e) {
			// The message falls back from getLocalizedMessage to getMessage and then to "", so the
			// status object always has a message string.
			String message = e.getLocalizedMessage();
			if (message == null) {
				message = e.getMessage();
			}
			if (message == null) {
				message = "";
			}
			try {
				JSONObject status = new JSONObject();
				// The code is stored as the string "666", not as a number.
				status.put("code", Integer.toString(666));
				status.put("message", message);
				JSONObject errorResult = new JSONObject();
				errorResult.put("status", status);
				return errorResult;
			} catch (JSONException jsonError) {
				// Last resort if even the status object cannot be built: an empty object, still
				// non-null.
				return new JSONObject();
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException closeError) {
				}
			}
		}
	}

	private static void writeForm(URLConnection connection, Map<String, String> params) throws IOException {
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Null values are sent empty, and keys and values are URL-encoded as UTF-8. Example:
			// body "a b&c" becomes body=a+b%26c.
			String value = entry.getValue() == null ? "" : entry.getValue();
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		OutputStream outputStream = connection.getOutputStream();
		try {
			outputStream.write(form.toString().getBytes("UTF-8"));
		} finally {
			outputStream.close();
		}
	}

	private static void writeMultipart(URLConnection connection, Map<String, String> params, File file) throws IOException {
		// The boundary is the current time in hex.
		String boundary = Long.toHexString(System.currentTimeMillis());
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream outputStream = connection.getOutputStream();
		// The writer flushes on its own only for println and similar calls, and the append calls
		// here are not among them. Text parts go through the writer while file bytes go straight
		// to outputStream, so each explicit flush below keeps the two in the right order on the
		// wire.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
		FileInputStream fileInputStream = null;
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				writer.append("--" + boundary + "\r\n");
				writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
				writer.append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n").flush();
			}
			writer.append("--" + boundary + "\r\n");
			writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\n");
			writer.append("Content-Type: image/jpeg\r\n");
			// This flush is needed before the raw file bytes, so the part headers reach the stream
			// ahead of them.
			writer.append("Content-Transfer-Encoding: binary\r\n\r\n").flush();
			fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			// The raw bytes are flushed before the closing boundary is written through the writer.
			outputStream.flush();
			writer.append("\r\n--" + boundary + "--\r\n").flush();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException closeError) {
				}
			}
			// Closing the writer also closes outputStream.
			writer.close();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return callAPI();
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		// With a null listener the reply is simply discarded.
		if (listener != null) {
			listener.onMethodResponse(this, response);
		}
	}
}
