/*
 * Stand-in for the PlayHaven SDK: data.Purchase. A plain replacement written from its callers
 * (bfgPlacementsInternal); a holder of the purchase fields a tracking request reports.
 */
package com.playhaven.android.data;

/** Purchase details for a tracking request. */
public class Purchase {

	/** Outcome of the purchase. */
	public enum Result { Bought, Cancelled, Error, Owned }

	private String sku;
	private double price;
	private String currency;
	private String store;
	private int quantity;
	private Result result;

	public void setSKU(String sku) { this.sku = sku; }
	public String getSKU() { return sku; }

	public void setPrice(double price) { this.price = price; }
	public double getPrice() { return price; }

	public void setCurrency(String currency) { this.currency = currency; }
	public String getCurrency() { return currency; }

	public void setStore(String store) { this.store = store; }
	public String getStore() { return store; }

	public void setQuantity(int quantity) { this.quantity = quantity; }
	public int getQuantity() { return quantity; }

	public void setResult(Result result) { this.result = result; }
	public Result getResult() { return result; }
}
