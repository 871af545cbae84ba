/*
 * A read-only holder for a basket's price_ht, price_ttc, credit, discount, tva, tva_amount and
 * currency; the full constructor sets every field and only getters follow.
 */
package com.renroro.relay.lalibrairie.entities;

public class PurchaseBasket {


	private double price_ht;
	private double price_ttc;
	private double credit;
	private double discount;
	private double tva;
	private double tva_amount;
	private String currency;


	/**
	 * Leaves every amount at 0.0 and the currency null.
	 */
	public PurchaseBasket() {}


	/**
	 * Stores the values as given and derives no amount from another, so callers must pass
	 * consistent figures.
	 */
	public PurchaseBasket (double price_ht, double price_ttc, double credit, double discount, double tva, double tva_amount, String currency) {

		this.price_ht = price_ht;
		this.price_ttc = price_ttc;
		this.credit = credit;
		this.discount = discount;
		this.tva = tva;
		this.tva_amount = tva_amount;
		this.currency = currency;
	}


	public double getPrice_ht() {
		return price_ht;
	}

	public double getPrice_ttc() {
		return price_ttc;
	}

	public double getCredit() {
		return credit;
	}

	public double getDiscount() {
		return discount;
	}

	public double getTva() {
		return tva;
	}

	public double getTva_amount() {
		return tva_amount;
	}

	public String getCurrency() {
		return currency;
	}


}
