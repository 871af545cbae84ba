/*
 * Shows a network-problem screen whose retry button hands the click to the host activity's
 * onNoNetworkRetry. The host must implement NoNetwork, or the cast on retry throws
 * ClassCastException.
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

public class NetworkProblemFragment extends Fragment {
	
	private Button mRetryButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated with no parent, so the layout parameters declared on the XML root are not
		// applied.
		View viewRoot = inflater.inflate(R.layout.fragment_network_problem, null);
		// Swallow clicks so they don't reach views underneath
		viewRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mRetryButton = (Button) viewRoot.findViewById(R.id.retryButton);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NoNetwork activity = (NoNetwork) getActivity();
				activity.onNoNetworkRetry(v);
			}
		});
		return viewRoot;
	}
	

}
