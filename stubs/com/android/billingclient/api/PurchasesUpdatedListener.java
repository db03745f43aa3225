/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billing_result, List<Purchase> purchases);
}
