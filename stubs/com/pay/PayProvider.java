// Stand-in for the payment provider (the billing service the app hands an order to; it cannot be
// had here and is not rebuilt). Every payment answers unpaid. Only a test may make it answer paid:
// the package-visible field below is set by test code alone (e.g. through reflection).
package com.pay;

public class PayProvider {
	/** Set only by tests; nothing in the app writes it. */
	static boolean paid = false;

	/**
	 * Asks the provider to pay the order. Returns true when the provider reports it paid;
	 * here that never happens outside a test.
	 */
	public static boolean pay(String orderNo, String totalFee) {
		return paid;
	}
}
