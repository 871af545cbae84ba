/*
 * Shows a full-screen "no network" overlay that swallows taps on its background and passes taps on
 * its retry button to the host activity. The host must implement NoNetwork, because the click
 * handler casts getActivity() to that type.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.http.NoNetwork;

public class NoNetworkFragment extends Fragment {

	private Button mRetryButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View viewRoot = inflater.inflate(R.layout.fragment_no_network, null);

		// Do not pass down clicks, eat them here.
		// (A transperent view does not automatically eat clicks.)
		viewRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		mRetryButton = (Button) viewRoot.findViewById(R.id.retryButton);
		
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throws ClassCastException if the fragment is attached to an activity that does
				// not implement NoNetwork.
				NoNetwork activity = (NoNetwork) getActivity();
				activity.onNoNetworkRetry(v);
			}
		});
		
		return viewRoot;
	}
	

	
}
