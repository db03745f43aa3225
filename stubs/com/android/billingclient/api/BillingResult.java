/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

public class BillingResult
{
	private final int response_code;

	public BillingResult(int response_code)
	{
		this.response_code = response_code;
	}
	public int getResponseCode()
	{
		return response_code;
	}
}
