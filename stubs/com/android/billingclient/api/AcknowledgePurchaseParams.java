/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
	public static Builder newBuilder()
	{
		return new Builder();
	}
	public static class Builder
	{
		public Builder setPurchaseToken(String purchase_token)
		{
			return this;
		}
		public AcknowledgePurchaseParams build()
		{
			return new AcknowledgePurchaseParams();
		}
	}
}
