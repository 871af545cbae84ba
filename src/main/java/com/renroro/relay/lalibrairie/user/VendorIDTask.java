/*
 * Runs a vendor ID activation off the UI thread and reports the result string to an optional
 * callback, with onTriggerBegin before the work and onTriggerResult after it. The credentials come
 * from NetworkUtilities and are passed to RMSDKSettings.
 */
package com.renroro.relay.lalibrairie.user;

import android.content.Context;
import android.os.AsyncTask;

import com.renroro.relay.lalibrairie.utils.NetworkUtilities;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

import java.util.HashMap;
import java.util.Map;

public class VendorIDTask extends AsyncTask<Void, Void, String> {
	public interface IVendorStepResult {
		public void onTriggerResult(String res);
		public void onTriggerBegin();
	}

	private Context m_context;
	private IVendorStepResult m_callback=null;
	
    public VendorIDTask(IVendorStepResult intfcb, Context pContext) {
    	this.m_context = pContext;
    	this.m_callback = intfcb;
    }
    
	@Override
	protected void onPreExecute() {
		if (m_callback != null)
			m_callback.onTriggerBegin();
		
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays the result whenever the fetch fails, returns fewer than three entries, or has an
		// empty user, vid or label.
		String result = "E_NOVALID_CREDENTIAL";

		// An activated device skips the network call and reports VENDORID_OK.
		if (RMSDKSettings.isDeviceActivated()) {
			result = "VENDORID_OK";
		} else {
			Map<String, String> vendorinfo = new HashMap<String, String>();
			boolean bres = NetworkUtilities.getVendoridInfos(this.m_context, vendorinfo);
			if (bres) {
				if (vendorinfo.size() < 3) {
					bres = false;
				} else {
					String sUser = vendorinfo.get("user");
					String sVid = vendorinfo.get("vid");
					String slabel = vendorinfo.get("label");
					if (sUser.length() <= 0 || sVid.length() <=0 || slabel.length() <= 0) {
						bres = false;
					} else {
						// Whatever string the activation returns goes unchanged to
						// onTriggerResult.
						result = RMSDKSettings.runVendoridActivation(sVid, sUser, slabel);
					}
				}
			} else {
				result = "E_NOVALID_CREDENTIAL";
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String sResult) {
		if (m_callback != null)
			m_callback.onTriggerResult(sResult);
	}

}
