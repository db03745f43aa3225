/*
 * Stand-in for Google Play Billing, which no registry here serves. It holds only what the app
 * calls and answers as an unpaid user: nothing is ever bought. See README.md.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	final List<String> skus_list;

	private SkuDetailsParams(List<String> skus_list)
	{
		this.skus_list = skus_list;
	}
	public static Builder newBuilder()
	{
		return new Builder();
	}
	public static class Builder
	{
		private List<String> skus_list;

		public Builder setSkusList(List<String> skus_list)
		{
			this.skus_list = skus_list;
			return this;
		}
		public Builder setType(String type)
		{
			return this;
		}
		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(skus_list);
		}
	}
}
