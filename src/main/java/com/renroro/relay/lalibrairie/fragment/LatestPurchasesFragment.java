/*
 * Shows up to two recent purchases, slots 1 and 2, each read from LastPurchasesUtils. When a
 * slot's stored title is non-empty, its title and author are rendered from HTML and its cover is
 * loaded into the slot's image. Tapping that slot then opens BookCardActivity with the slot's EAN
 * under "ean_extra"; otherwise the slot's cover and container are made invisible. Titles, authors
 * and covers are read once, when the view is created, while the EAN is read again at each tap.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;
import com.renroro.relay.lalibrairie.utils.LastPurchasesUtils;

public class LatestPurchasesFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_latest_purchase, container, false);
		
		// An empty stored title marks an empty slot. The check calls equals on the returned value,
		// so loadLastPurchasesTitle must return a non-null string.
		if(!LastPurchasesUtils.loadLastPurchasesTitle(getActivity(),1).equals("")){
		
			((TextView) rootView.findViewById(R.id.title_first))
			.setText(RenroroApplication.fromHtmlNoException(LastPurchasesUtils.loadLastPurchasesTitle(getActivity(),1)));
			((TextView) rootView.findViewById(R.id.author_first))
					.setText(RenroroApplication.fromHtmlNoException(LastPurchasesUtils.loadLastPurchasesAuthor(getActivity(),1)));
			
			String cover=LastPurchasesUtils.loadLastPurchasesCover(getActivity(),1);
			RenroroImageLoader.load(((ImageView) rootView.findViewById(R.id.cover_first)),cover);
	
			
			rootView.findViewById(R.id.first_click).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									BookCardActivity.class);
							// The EAN is looked up when the tap happens, not when the view was
							// built, so it reflects what slot 1 holds at click time.
							intent.putExtra(
									"ean_extra",
									LastPurchasesUtils
											.loadLastPurchasesEan(getActivity(),1).toString());
							getActivity().startActivity(intent);
						}
					});
		
		}else{
			
			
			// INVISIBLE, unlike GONE, still takes up layout space, so the empty slot keeps its
			// place in the layout.
			rootView.findViewById(R.id.cover_first).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.first_container).setVisibility(View.INVISIBLE);
			
			
		}
		// Slot 2 is checked on its own, so it can be shown while slot 1 is hidden, or the other
		// way round.
		if(!LastPurchasesUtils.loadLastPurchasesTitle(getActivity(),2).equals("")){
		
			((TextView) rootView.findViewById(R.id.title_second))
			.setText(RenroroApplication.fromHtmlNoException(LastPurchasesUtils.loadLastPurchasesTitle(getActivity(),2)));
			((TextView) rootView.findViewById(R.id.author_second))
			.setText(RenroroApplication.fromHtmlNoException(LastPurchasesUtils.loadLastPurchasesAuthor(getActivity(),2)));
			
			String cover=LastPurchasesUtils.loadLastPurchasesCover(getActivity(),2);
			RenroroImageLoader.load(((ImageView) rootView.findViewById(R.id.cover_second)),cover);
	
			
			rootView.findViewById(R.id.second_click).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									BookCardActivity.class);
							intent.putExtra(
									"ean_extra",
									LastPurchasesUtils
											.loadLastPurchasesEan(getActivity(),2).toString());
							getActivity().startActivity(intent);
						}
					});
		
		}else{
			
			rootView.findViewById(R.id.cover_second).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.second_container).setVisibility(View.INVISIBLE);

			
			
		}

		return rootView;
	}
}
