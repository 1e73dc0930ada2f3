/*
 * Page-scoped request for photos/uploadPhotoFanscup. getParams adds "title" to the token and page
 * id, and getUploadFile hands Method the File given to the constructor.
 */
package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.io.File;
import java.util.Map;

/**
 * Uploads a photo to a team page as multipart/form-data (the file is the "image" part), with its
 * title.
 */
public class UploadPhotoFanscup extends TokenMethod {

	private File file;
	private String title;

	/**
	 * The page id is the last argument here, after the file and the title.
	 */
	public UploadPhotoFanscup(Method.OnMethodResponseListener listener, String token, File file, String title,
			String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		this.file = file;
		this.title = title;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "uploadPhotoFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("title", this.title);
		return params;
	}

	@Override
	protected File getUploadFile() {
		// Returns the same File object each time; it is not opened or checked here.
		return this.file;
	}
}
