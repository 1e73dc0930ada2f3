// Stand-in for the app store's billing service (in-app purchases). No store can be reached here,
// so every purchase answers "not purchased" (as if the user cancelled). Nothing here grants
// premium: only a test's own call to setNextPurchase can make the next purchase report a paid
// result, and even then the app still has to have it accepted by the server.
package billing;

import android.os.Handler;
import android.os.Looper;

public final class BillingClientStandIn {

	/** A completed purchase as the store would report it. */
	public static final class Purchase {
		public final String orderId;
		public final String productId;
		public final String originalJson;
		public final String price;

		public Purchase(String orderId, String productId, String originalJson, String price) {
			this.orderId = orderId;
			this.productId = productId;
			this.originalJson = originalJson;
			this.price = price;
		}
	}

	public interface PurchaseListener {
		/** purchase is null when nothing was bought (cancelled, or no store). */
		void onPurchaseFinished(Purchase purchase);
	}

	private static Purchase nextPurchase;

	/** For tests only: the next purchase() reports this result once. */
	public static void setNextPurchase(Purchase purchase) {
		nextPurchase = purchase;
	}

	/** Asks to buy productId; the answer arrives on the main thread. */
	public void purchase(String productId, final PurchaseListener listener) {
		// No store is asked: the answer is whatever setNextPurchase last set, read and cleared
		// here so it reports once, and null otherwise.
		final Purchase result = nextPurchase;
		nextPurchase = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result);
			}
		});
	}
}
