/*
 * Contract for tabs that accept a sort string and report their fragment number.
 */
package com.renroro.relay.lalibrairie.fragment;

public interface SortTabFragment {
    public void setTabSort(String sort);
    public int getFragmentNum();
}
