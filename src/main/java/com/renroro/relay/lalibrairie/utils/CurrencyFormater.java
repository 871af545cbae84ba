/*
 * Builds a separate DecimalFormat from the default locale's currency instance, set to a chosen ISO
 * currency code (EUR by default). Grouping is enabled, the currency symbol is placed after the
 * number, and negatives carry a leading "-".
 */
package com.renroro.relay.lalibrairie.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyFormater extends DecimalFormat {

	private static final long serialVersionUID = 1L;

	private final static String DEFAULT_CURRENCY = "EUR";

	private DecimalFormat currencyFormat;

	private String currentCurrency;

	public CurrencyFormater() {
		this(DEFAULT_CURRENCY);
	}

	public CurrencyFormater(String currencyName) {
		this.initCurrencyFormat(currencyName);
	}

	private void initCurrencyFormat(String currencyName) {
		// Separators and digit counts still come from the default locale; only the currency, the
		// prefixes and the suffixes are overridden below.
		this.currencyFormat = ((DecimalFormat) NumberFormat.getCurrencyInstance());
		// Currency.getInstance throws IllegalArgumentException for a code it does not know.
		this.currencyFormat.setCurrency(Currency.getInstance(currencyName));
		this.currencyFormat.setGroupingUsed(true);
		String symbol = this.currencyFormat.getCurrency().getSymbol();
		this.currencyFormat.setNegativePrefix("-");
		this.currencyFormat.setNegativeSuffix(symbol + "");
		this.currencyFormat.setPositiveSuffix(symbol);
		this.currencyFormat.setPositivePrefix("");
		this.currentCurrency = currencyName;
	}
	
	public String getCurrentCurrency() {
		return currentCurrency;
	}

	public void setCurrentCurrency(String currentCurrency) {
		this.currentCurrency = currentCurrency;
		this.initCurrencyFormat(currentCurrency);
	}
	
	/**
	 * Formatting with the configured currency goes through this returned instance;
	 * initCurrencyFormat does not change this object's own DecimalFormat settings.
	 */
	public DecimalFormat getCurrencyFormat() {
		return currencyFormat;
	}
	
	public static String NULL_PRICE;

}
