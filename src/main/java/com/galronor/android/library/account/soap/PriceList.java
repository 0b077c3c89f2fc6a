/*
 * Maps country keys to item prices. A lookup for a country with no entry falls back to the entry
 * stored under "ROW", and gives null if that is also absent.
 */
package com.galronor.android.library.account.soap;

import java.util.HashMap;

public class PriceList
{
	public static class ItemPrice
	{
		public String price;
		public String currency;
		public String symbol;
		
		public ItemPrice(String price, String currency, String symbol)
		{
			this.price = price;
			this.currency = currency;
			this.symbol = symbol;
		}
	}
	
	private HashMap<String,ItemPrice> mPrices = new HashMap<String,ItemPrice>();
	
	public void add(String country,ItemPrice ip)
	{
		// Adding the same country again replaces its earlier price.
		mPrices.put(country, ip);
	}
	
	public ItemPrice get(String country)
	{
		ItemPrice p = mPrices.get(country);

		return p != null ? p : mPrices.get("ROW");
	}
}
