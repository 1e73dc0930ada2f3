/*
 * Uploads an image file for one user as a multipart/form-data request and returns the parsed JSON
 * reply, under method profile and sub-method changeBackgroundUser. The constructor stores the
 * file, user id and user name. getParams adds the id and the name to the token parameters. callAPI
 * writes one form section per parameter, then the raw file bytes as an image section, then reads
 * the whole reply into a JSONObject. Exceptions are turned into a status object instead of being
 * thrown, so callers must inspect the returned JSON.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangeBackgroundUser extends TokenMethod {

    private File file;
	private String userId;
	private String username;

	/**
	 * Rejects a null file, user id or user name with IllegalArgumentException before storing them,
	 * so getParams and callAPI can read the fields without null checks.
	 */
	public ChangeBackgroundUser(Method.OnMethodResponseListener responseListener, final String token, File file, final String userId, final String username) {
		
		super(responseListener, token, false);
		
		//check arguments
		if (file == null || userId == null || username == null) {
			
			throw new IllegalArgumentException();
		}
		
		this.file = file;
		this.userId = userId;
		this.username = username;
	}
	
	@Override
	public String getMethod() {
		
		return "profile";
	}

	@Override
	public String getSubMethod() {
		
		return "changeBackgroundUser";
	}

	@Override
	protected Map<String, String> getParams() {
		
		// Starts from the map built by TokenMethod and adds user_id and username; callAPI sends
		// every entry of this map as its own form section.
		Map<String, String> params = super.getParams();
		
		//add user
		params.put("user_id", this.userId);
		
		//add user name
		params.put("username", this.username);
		
		return params;
	}
	
	@Override
	protected JSONObject callAPI() {
        // Copy buffer for the file: a 2500-byte file is sent in reads of 1024, 1024 and 452 bytes
        // before read returns -1.
        byte[] buffer = new byte[1024];
        // These are declared outside the try so each catch block can close whatever was opened
        // before the failure.
        PrintWriter printWriter = null;
        InputStream inputStream = null;
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            Map<String, String> params = getParams();
            if (params == null) {
                throw new Exception("Invalid method params");
            }
            // The key is added after the null check, so it goes out as an ordinary form section
            // alongside the other parameters.
            params.put("api_key", "YOUR_API_KEY");
            // The boundary is the current time in hex, for example 1700000000000 ms gives
            // 18bcfe56800; it must match the Content-Type header and every delimiter line below.
            String boundary = Long.toHexString(System.currentTimeMillis());
            URLConnection connection = new URL(getURLString()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream outputStream = connection.getOutputStream();
            // Auto-flush on this writer only fires for println, printf and format, so the explicit
            // flush calls below are what push text onto the stream.
            printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
            int bytesRead;

            // one multipart section per request parameter
            for (Map.Entry<String, String> entry : params.entrySet()) {
                printWriter.write("--" + boundary + "\r\n");
                printWriter.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append("\r\n");
                printWriter.append("\r\n");
                printWriter.append(entry.getValue()).append("\r\n").flush();
            }

            // image section, its bytes are written straight to the connection stream
            printWriter.write("--" + boundary + "\r\n");
            printWriter.append("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"").append("\r\n");
            printWriter.append("Content-Type: image/jpeg").append("\r\n");
            printWriter.append("Content-Transfer-Encoding: binary").append("\r\n");
            // This flush must happen before raw bytes go to outputStream, otherwise the section
            // headers still buffered in the writer would land after the image data.
            printWriter.append("\r\n").flush();

            fileInputStream = new FileInputStream(this.file);
            while (true) {
                bytesRead = fileInputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            // The CRLF ends the image part, and the boundary followed by two dashes closes the
            // whole multipart body; the request body is complete only after this.
            printWriter.append("\r\n").flush();
            printWriter.append("--" + boundary + "--").append("\r\n").flush();
            // Requesting the input stream sends the request and waits for the reply; lines are
            // joined without their line breaks, which JSON parsing does not need.
            inputStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
            // A reply that is not a JSON object makes this throw JSONException, which the catch
            // below turns into an error status.
            JSONObject response = new JSONObject(stringBuilder.toString());
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException closeError) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                }
            }
            // Closing the writer also closes the connection output stream it wraps.
            if (printWriter != null) {
                printWriter.close();
            }
            return response;
        } catch (Exception e) {

            // The message falls back from the localized text to the plain message and finally to
            // an empty string, so the status never holds null.
            String message = e.getLocalizedMessage();
            if (message == null) {
                message = e.getMessage();
            }
            if (message == null) {
                message = "";
            }
            // report the failure as a status object with error code 666
            JSONObject status = new JSONObject();
            JSONObject errorResult = new JSONObject();
            try {
                // The result has the shape {"status":{"code":"666","message":...}}, with the code
                // stored as a string.
                status.put("code", Integer.toString(666));
                status.put("message", message);
                errorResult.put("status", status);
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException closeError) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeError) {
                    }
                }
                if (printWriter != null) {
                    printWriter.close();
                }
                return errorResult;
            } catch (JSONException jsonError) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException closeError) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeError) {
                    }
                }
                if (printWriter != null) {
                    printWriter.close();
                }
                return new JSONObject();
            }
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException closeError) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
            throw th;
        }


    }

}
