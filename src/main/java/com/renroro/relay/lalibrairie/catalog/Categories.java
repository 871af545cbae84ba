/*
 * An empty class: no fields, no methods, only the default constructor.
 */
package com.renroro.relay.lalibrairie.catalog;

public class Categories {
}
