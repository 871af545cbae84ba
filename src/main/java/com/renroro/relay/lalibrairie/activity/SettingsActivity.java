/*
 * Builds the settings screen, where two tappable rows choose the left- or right-hand navigation
 * mode kept in the shared UserSettings instance, and two popup balloons illustrate each mode. The
 * radio buttons only mirror the stored mode: onCreate makes them non-clickable and checks the one
 * matching getNavigationMode(), and each row listener flips both radios and writes the new mode in
 * the same step. Both popups open below their anchor views with one shared upward offset. The back
 * key closes an open popup before it is allowed to leave the screen.
 */
package com.renroro.relay.lalibrairie.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;
import com.renroro.relay.lalibrairie.entities.UserSettings;
import com.renroro.relay.lalibrairie.entities.UserSettings.NavigationMode;

public class SettingsActivity extends BaseActivity {

	/**
	 * Vertical offset passed to showAsDropDown for both popups; it is negative, so the balloon
	 * overlaps its anchor instead of sitting fully below it.
	 */
	private int yoff;

	private RenroroPopupMenu leftHandPopupMenu;
	
	private RenroroPopupMenu rightHandPopupMenu;
	
	private UserSettings settings;
	
	private View buttonTutorial;
	
	private View buttonLeftHand;
	
	private View buttonRightHand;
	
	private RadioButton radioButtonLeftHand;
	
	private RadioButton radioButtonRightHand;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		settings = UserSettings.getInstance(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.action_settings);

		buttonTutorial = findViewById(R.id.button_tutorial);

		buttonLeftHand = findViewById(R.id.button_left_hand);
		buttonRightHand = findViewById(R.id.button_right_hand);
		
		radioButtonLeftHand = (RadioButton)findViewById(R.id.radioButton_left_hand);
		radioButtonRightHand = (RadioButton)findViewById(R.id.radioButton_right_hand);
		
		// init popup helpers
		
		leftHandPopupMenu = new RenroroPopupMenu(this, new String[]{""}, R.drawable.balloon_navigation_left,
				R.layout.library_scrollable_contex_menu, R.layout.library_context_menu_item,
				getResources().getColor(android.R.color.black), getResources().getColor(	android.R.color.black));
		
		// The right-hand popup uses the same layouts and colours as the left-hand one and differs
		// only in its balloon drawable.
		rightHandPopupMenu = new RenroroPopupMenu(this, new String[]{""}, R.drawable.balloon_navigation_right,
				R.layout.library_scrollable_contex_menu, R.layout.library_context_menu_item,
				getResources().getColor(android.R.color.black), getResources().getColor(	android.R.color.black));
		
		final Drawable shadow = getResources().getDrawable(R.drawable.balloon_navigation_left);
		// Half the left balloon's intrinsic height, negated: a 120 px tall drawable gives yoff =
		// -60 and lifts either popup by 60 px. The right balloon reuses this same value.
		yoff = -shadow.getIntrinsicHeight()/2;
		
		findViewById(R.id.left_hand_popup).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftHandPopupMenu.showAsDropDown(findViewById(R.id.left_hand_popup_anchor), 0, yoff);
				
			}
		});
		
		findViewById(R.id.right_hand_popup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightHandPopupMenu.showAsDropDown(findViewById(R.id.right_hand_popup_anchor), 0, yoff);
				
			}
		});
		
		
		// init other handlers

		buttonTutorial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		buttonLeftHand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				radioButtonLeftHand.setChecked(true);
				radioButtonRightHand.setChecked(false);
				// Both radios are set explicitly rather than relying on a group to uncheck the
				// other, and then the chosen mode is persisted.
				settings.setNavigationMode(NavigationMode.LEFT_HAND);
			}
		});

		buttonRightHand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				radioButtonLeftHand.setChecked(false);
				radioButtonRightHand.setChecked(true);
				settings.setNavigationMode(NavigationMode.RIGHT_HAND);

			}
		});

		// A radio cannot be toggled directly, so its state changes only through the row listeners,
		// which also persist the mode.
		radioButtonLeftHand.setClickable(false);
		radioButtonRightHand.setClickable(false);

		// Any other mode value leaves both radios in their layout-defined state.
		if(settings.getNavigationMode() == NavigationMode.LEFT_HAND) {
			radioButtonLeftHand.setChecked(true);
			radioButtonRightHand.setChecked(false);
		}else if(settings.getNavigationMode() == NavigationMode.RIGHT_HAND) {
			radioButtonLeftHand.setChecked(false);
			radioButtonRightHand.setChecked(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled, and it closes the screen; every item, handled or not,
		// is reported as consumed by returning true.
		switch ( item.getItemId() ) {
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes the left popup if it is showing, otherwise the right one, and leaves the
		// activity only when neither is open.
		if(leftHandPopupMenu.isShowing()) {
			leftHandPopupMenu.dismiss();
		}else if(rightHandPopupMenu.isShowing()) {
			rightHandPopupMenu.dismiss();
		}else {
			super.onBackPressed();
		}
	}
}
