/*
 * Holds the price of one item: current and previous amounts in two forms, currency, tva, and flash
 * and promotion markers. Every amount is kept as a String and never parsed, so formatting and
 * arithmetic are left to the callers. The private constructor means instances are not created by
 * ordinary calls from other classes, but once an instance exists every field can be changed
 * through the public setters.
 */
package com.renroro.relay.lalibrairie.catalog;

public class Price {

    private String identifier;

    private String value;

    private String value_ht;

    private String currency;

    private String tva;

    /**
     * A boolean flag, while is_promotion beside it is an int, so the two markers are read in
     * different ways.
     */
    private boolean is_flash;

    /**
     * Kept as an int rather than a boolean; isIs_promotion returns the raw number.
     */
    private int is_promotion;

    /**
     * Previous amount, paired with value the same way previous_price_value_ht is paired with
     * value_ht.
     */
    private String previous_price_value;

    private String previous_price_value_ht;

    private Price(final String identifier, final String value, final String value_ht, final String currency, final String tva, final boolean is_flash, final int is_promotion, final String previous_price_value, final String previous_price_value_ht) {
        this.identifier = identifier;
        this.value = value;
        this.value_ht = value_ht;
        this.currency = currency;
        this.tva = tva;
        this.is_flash = is_flash;
        this.is_promotion = is_promotion;
        this.previous_price_value = previous_price_value;
        this.previous_price_value_ht = previous_price_value_ht;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue_ht() {
        return value_ht;
    }

    public void setValue_ht(String value_ht) {
        this.value_ht = value_ht;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTva() {
        return tva;
    }

    public void setTva(String tva) {
        this.tva = tva;
    }

    public boolean isIs_flash() {
        return is_flash;
    }

    public void setIs_flash(boolean is_flash) {
        this.is_flash = is_flash;
    }

    /**
     * Despite the "is" prefix, this returns an int, so callers compare it with a number instead of
     * testing it as a boolean.
     */
    public int isIs_promotion() {
        return is_promotion;
    }

    public void setIs_promotion(int is_promotion) {
        this.is_promotion = is_promotion;
    }

    public String getPrevious_price_value() {
        return previous_price_value;
    }

    public void setPrevious_price_value(String previous_price_value) {
        this.previous_price_value = previous_price_value;
    }

    public String getPrevious_price_value_ht() {
        return previous_price_value_ht;
    }

    public void setPrevious_price_value_ht(String previous_price_value_ht) {
        this.previous_price_value_ht = previous_price_value_ht;
    }
}
