/*
 * Wraps one fragment transaction: the constructor captures the manager, container id, fragment and
 * back-stack flag, and show() replaces the container's content with that fragment and commits.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ShowFragment {

    private FragmentManager mFagmentManager;
    private int mBaseLayout;
    private Fragment mFragment;
    private boolean mAddToBackStack;

    public ShowFragment(FragmentManager fagmentManager, int baseLayout, Fragment fragment, boolean addToBackStack) {
        mFagmentManager = fagmentManager;
        mBaseLayout = baseLayout;
        mFragment = fragment;
        mAddToBackStack = addToBackStack;
    }
    /**
     * Without the flag the replacement is not put on the back stack, so Back does not restore the
     * previous fragment.
     */
    public ShowFragment(FragmentManager fagmentManager, int baseLayout, Fragment fragment) {
        this(fagmentManager, baseLayout, fragment, false);
    }

    public void show(){
        FragmentTransaction ft = mFagmentManager.beginTransaction();
        if (mAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.replace(mBaseLayout, mFragment);
        ft.commit();
    }
}
