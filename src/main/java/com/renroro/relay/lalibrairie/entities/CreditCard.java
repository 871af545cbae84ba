/*
 * Holds one payment card's holder names, number, type, expiry month and year, cvx code and country
 * as mutable fields. It adds a copy constructor and a helper that prints the number in dashed
 * groups of four.
 */
package com.renroro.relay.lalibrairie.entities;

public class CreditCard {


	private String cardNumber;
	private String firstName;
	private String lastName;
	private String cardType;
	private int expirationDateMonth;
	private int expirationDateYear;
	private String cvx;
	private String country;


	public CreditCard() {}


	public CreditCard( CreditCard creditCard) {

		// Passes the getters in the names-first order of the full constructor below, so each value
		// lands in its own field; the source must not be null.
		this(creditCard.getCardOvnerFirstName(),
				creditCard.getCardOvnerLastName(),
				creditCard.getCardNumber(),
				creditCard.getCardType(),
				creditCard.getExpirationDateMonth(),
				creditCard.getExpirationDateYear(),
				creditCard.getCvx(),
				creditCard.getCountry());
	}


	/**
	 * The argument order is first name, last name, then card number, unlike the field order above.
	 */
	public CreditCard (String firstName, String lastName, String cardNumber, String cardType, int expirationDateMonth, int expirationDateYear, String cvx, String country) {

		this.cardNumber = cardNumber;
		this.firstName = firstName;
		this.lastName = lastName;
		this.cardType = cardType;
		this.expirationDateMonth = expirationDateMonth;
		this.expirationDateYear = expirationDateYear;
		this.cvx = cvx;
		this.country = country;
	}


	public String getCardNumber() {

		return cardNumber;
	}

	/**
	 * Cuts four characters at a time while more than four remain, then appends the rest, so no
	 * dash ends the string. For example, "1234567812345678" gives "1234-5678-1234-5678" and
	 * "123456" gives "1234-56". cardNumber must be set, since its length is read.
	 */
	public String getFormatedCardNumber() {

		String tempStr = cardNumber;

		StringBuffer formatedCardNumber = new StringBuffer();

		while ( tempStr.length() > 4 ) {

			formatedCardNumber.append( tempStr.substring( 0, 4 ));
			formatedCardNumber.append( "-" );

			tempStr = tempStr.substring( 4 );
		}

		formatedCardNumber.append( tempStr.substring( 0, tempStr.length() ));

		return formatedCardNumber.toString();
	}

	public void setCardNumber(String cardNumber) {

		this.cardNumber = cardNumber;
	}

	public String getCardOvnerFirstName() {

		return firstName;
	}

	public void setCardOvnerFirstName(String cardOvnerFirstName) {

		this.firstName = cardOvnerFirstName;
	}

	public String getCardOvnerLastName() {

		return lastName;
	}

	public void setCardOvnerLastName(String cardOvnerLastName) {

		this.lastName = cardOvnerLastName;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getExpirationDateMonth() {
		return expirationDateMonth;
	}

	public void setExpirationDateMonth(int expirationDateMonth) {
		this.expirationDateMonth = expirationDateMonth;
	}

	public int getExpirationDateYear() {
		return expirationDateYear;
	}

	public void setExpirationDateYear(int expirationDateYear) {
		this.expirationDateYear = expirationDateYear;
	}

	public String getCvx() {
		return cvx;
	}

	public void setCvx(String cvx) {
		this.cvx = cvx;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
