/*
 * Request for profile/changePhotoUser, not page-scoped. getParams adds "user_id" and "username" to
 * the token, and getUploadFile gives Method the File to send.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.io.File;
import java.util.Map;

/**
 * Uploads a new avatar as multipart/form-data (user_id, username and the "image" part), the same
 * request ChangeBackgroundUser builds.
 */
public class ChangePhotoUser extends TokenMethod {

	private File file;
	private String userId;
	private String username;

	/**
	 * The file comes before the user id and the name, and all three are stored as given.
	 */
	public ChangePhotoUser(Method.OnMethodResponseListener listener, String token, File file, String userId, String username) {
		super(listener, token, false);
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
		return "changePhotoUser";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", this.userId);
		params.put("username", this.username);
		return params;
	}

	@Override
	protected File getUploadFile() {
		// Returns the constructor's File unchanged; it is not opened or checked here.
		return this.file;
	}
}
