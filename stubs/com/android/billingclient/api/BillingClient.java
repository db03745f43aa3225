/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int SERVICE_TIMEOUT = -3;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
	}
	public static final class SkuType
	{
		public static final String INAPP = "inapp";
	}

	/** Answers arrive on the main thread, as the store service delivers them. */
	private final Handler main_thread = new Handler(Looper.getMainLooper());
	private boolean connected;

	private BillingClient()
	{
	}
	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}
	public void startConnection(final BillingClientStateListener listener)
	{
		connected = true;
		main_thread.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A client ended before the service answered hears nothing.
				if (connected)
				{
					listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
				}
			}
		});
	}
	public void endConnection()
	{
		connected = false;
	}
	public Purchase.PurchasesResult queryPurchases(String sku_type)
	{
		return new Purchase.PurchasesResult(new ArrayList<Purchase>());
	}
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
	{
		final List<SkuDetails> sku_details_list = new ArrayList<SkuDetails>();

		for (String sku : params.skus_list)
		{
			sku_details_list.add(new SkuDetails(sku));
		}
		main_thread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), sku_details_list);
			}
		});
	}
	/** No purchase can be made here, so the flow never opens. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
	}
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
	}

	public static class Builder
	{
		public Builder setListener(PurchasesUpdatedListener listener)
		{
			return this;
		}
		public Builder enablePendingPurchases()
		{
			return this;
		}
		public BillingClient build()
		{
			return new BillingClient();
		}
	}
}
