/*
 * Builds the "videos/uploadVideoFanscup" upload. The title travels as an ordinary parameter, and
 * the video file is handed to the base class through getUploadFile.
 */
package com.elvovel.api.videos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.io.File;
import java.util.Map;

/**
 * Uploads a video to a team page as multipart/form-data, with its title. The base class sends the
 * file under the same "image" part name that every upload uses.
 */
public class UploadVideoFanscup extends TokenMethod {

	private File file;
	private String title;

	public UploadVideoFanscup(Method.OnMethodResponseListener listener, String token, File file, String title,
			String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		this.file = file;
		this.title = title;
	}

	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "uploadVideoFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("title", this.title);
		return params;
	}

	@Override
	protected File getUploadFile() {
		return this.file;
	}
}
