/*
 * Opens the system share chooser from the given activity with a link as plain text.
 */
package com.elvovel.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a link as plain text through the system chooser. A null or empty link does nothing.
 */
public class IntentAction {

	public static void shareLink(Activity activity, String link) {
		// A link made only of spaces also counts as empty because of trim. A link that passes the
		// check is sent untrimmed.
		if (activity == null || link == null || link.trim().length() == 0)
			return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		activity.startActivity(Intent.createChooser(intent, null));
	}

}
