/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
	void onAcknowledgePurchaseResponse(BillingResult billing_result);
}
