/*
 * An empty class with no fields or methods of its own.
 */
package com.renroro.relay.lalibrairie.entities;

public class SearchResult {
}
