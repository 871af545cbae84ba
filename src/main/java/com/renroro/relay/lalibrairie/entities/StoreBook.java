/*
 * Builds a store book from one Gson JsonObject. The constructor pulls the ean, title, authors,
 * price, previous price and cover thumbnail through a null-tolerant helper, so missing keys yield
 * null rather than exceptions.
 */
package com.renroro.relay.lalibrairie.entities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A store book read from one element of an items page (the keys BookItem has).
 */
public class StoreBook {
	private String idBook;
	private String title;
	private String author = "";
	private String price;
	private String previous_price;
	private String coverUrl;

	public StoreBook(JsonObject item) {
		idBook = string(item, "ean");
		title = string(item, "title");
		// A missing or non-array authors value becomes an empty array, leaving author as "";
		// ["A","B"] becomes "A, B".
		JsonArray authors = item.has("authors") && item.get("authors").isJsonArray() ? item.getAsJsonArray("authors") : new JsonArray();
		for (int i = 0; i < authors.size(); i++) {
			author += (i > 0 ? ", " : "") + authors.get(i).getAsString();
		}
		// With no price object, both price keys are looked up in an empty object, so price becomes
		// "" while previous_price stays null.
		JsonObject priceObject = item.has("price") && item.get("price").isJsonObject() ? item.getAsJsonObject("price") : new JsonObject();
		price = string(priceObject, "value");
		if (price == null) {
			price = "";
		}
		previous_price = string(priceObject, "previous_price_value");
		coverUrl = string(item, "cover_thumbnail");
	}

	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		// Absent keys and JSON nulls both give null; other elements go through getAsString, so a
		// number comes back as its text.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	public String getIdBook() {
		return idBook;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPrice() {
		return price;
	}

	public String getPrevious_price() {
		return previous_price;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
