// Stand-in for the Facebook SDK 3 FacebookDialog: only the result callback types that
// UiLifecycleHelper.onActivityResult takes. No share dialog exists, so they are never called.
package com.facebook.widget;

import android.os.Bundle;

/**
 * Only callback types, unlike the SDK's FacebookDialog.
 */
public class FacebookDialog {

	private FacebookDialog() {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private PendingCall() {
		}
	}
}
