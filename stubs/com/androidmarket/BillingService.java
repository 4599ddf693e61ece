// Stand-in for the market billing service, which is not rebuilt here. It answers unpaid: billing is
// supported, a purchase is answered RESULT_SERVICE_UNAVAILABLE and a restore restores nothing. Only
// a test's own call to setAnswers gives other answers. Answers reach the app through ResponseHandler.
package com.androidmarket;

import android.content.Context;

public class BillingService {
	private static boolean sConnects = true;
	private static boolean sBillingSupported = true;
	private static Consts.ResponseCode sPurchaseResponse = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;

	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public static void setAnswers(boolean connects, boolean billingSupported,
			Consts.ResponseCode purchaseResponse) {
		sConnects = connects;
		sBillingSupported = billingSupported;
		sPurchaseResponse = purchaseResponse;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/** Returns false when the service can't be reached; else the answer comes later. */
	public boolean checkBillingSupported() {
		if (mContext == null || !sConnects) {
			return false;
		}
		ResponseHandler.checkBillingSupportedResponse(sBillingSupported);
		return true;
	}

	/**
	 * This stub drops developerPayload, while market in-app billing sends it with the purchase
	 * request and gives it back with the purchase's state.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), sPurchaseResponse);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
