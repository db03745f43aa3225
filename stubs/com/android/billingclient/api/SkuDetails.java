/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

public class SkuDetails
{
	private final String sku;

	SkuDetails(String sku)
	{
		this.sku = sku;
	}
	public String getSku()
	{
		return sku;
	}
}
