package com.renroro.relay.lalibrairie.entities;

/**
 * Shows the two-column book list for a fragment.
 */
public interface ShowBooksTwoColumnsFragment {

	/**
	 * Implementers receive the fragment index whose books are to be shown.
	 */
	public void showBooksTwoColumnsFragment(int fragmentNum);
}
