// Stand-in for the Smart AdServer SASAdView: a GONE FrameLayout (it takes no space) whose every
// load reports adLoadingFailed on the main thread. Its state never changes, so the state change
// listeners are never called.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public static class StateChangeEvent {
		private final int type;

		StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public SASAdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setLocation(Location location) {
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (handler != null) {
				handler.adLoadingFailed(new Exception("no ad"));
			}
		});
	}

	public void onDestroy() {
	}
}
