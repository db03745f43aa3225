/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase
{
	private final JSONObject purchase_info;

	/**
	 * Built from the purchase's JSON: productId, purchaseState (a PurchaseState value),
	 * acknowledged and purchaseToken.
	 */
	public Purchase(String json_purchase_info) throws JSONException
	{
		purchase_info = new JSONObject(json_purchase_info);
	}
	public String getSku()
	{
		return purchase_info.optString("productId");
	}
	public int getPurchaseState()
	{
		return purchase_info.optInt("purchaseState");
	}
	public boolean isAcknowledged()
	{
		return purchase_info.optBoolean("acknowledged");
	}
	public String getPurchaseToken()
	{
		return purchase_info.optString("purchaseToken");
	}
	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
	}
	public static class PurchasesResult
	{
		private final List<Purchase> purchases_list;

		PurchasesResult(List<Purchase> purchases_list)
		{
			this.purchases_list = purchases_list;
		}
		public List<Purchase> getPurchasesList()
		{
			return purchases_list;
		}
	}
}
