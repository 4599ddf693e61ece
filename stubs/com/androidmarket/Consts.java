// Stand-in for the market billing library's constants, which are not served: only the values that
// the app and the billing stand-in use.
package com.androidmarket;

public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE
	}

	public enum PurchaseState {
		PURCHASED
	}
}
