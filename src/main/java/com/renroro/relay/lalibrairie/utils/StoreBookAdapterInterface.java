/*
 * Contract for receivers that accept StoreBook items one at a time.
 */
package com.renroro.relay.lalibrairie.utils;

import com.renroro.relay.lalibrairie.entities.StoreBook;

public interface StoreBookAdapterInterface {
	public void add(StoreBook mItem);
}
