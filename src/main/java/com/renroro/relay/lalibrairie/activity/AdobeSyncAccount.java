/*
 * Links the reading account named in the intent extras and shows the outcome. Each step runs as a
 * new SyncAdobeTask, whose onPostExecute switches on the returned ExecResult to pick the next
 * step. The first step checks the link in the background and may get back a URL, which the WebView
 * then loads. When that page starts a download of the expected MIME type, a DownloadSyncResult
 * task processes the download URL. If it reports the web link as OK, a final background check of
 * the link decides between the success toast and the error dialog.
 */
package com.renroro.relay.lalibrairie.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.dialog.ErrorDialogFragment;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

public class AdobeSyncAccount extends BaseAdobeAccountActivity {
	
	public static final String ADOBE_USER_ID   = "ADOBE_UID";
	public static final String ADOBE_ACT_URL   = "ADOBE_ACT_URL";
	public static final String ADOBE_EBOOK_TITLE = "ADOBE_EBOOK_TITLE";
	
	private final String TAG = "AdobeSyncAccount";
	
	private WebView m_webView;
	private ErrorDialogFragment m_errorDialog;

	/**
	 * Runs one AdobeExecTask off the main thread. Its public fields hold the intent extras so the
	 * background code can read them. setUrl and showDialog must be called before execute.
	 */
	public class SyncAdobeTask extends AsyncTask<AdobeExecTask, Void, ExecResult> {
		
		public String m_docUserID;
		public String m_docTitle;
		public String m_docOperatorURL;
		private String m_url;
		private boolean m_showdialog;
		
		public void setUrl(String url) {
			m_url = url;
		}
		public void showDialog(boolean bshowdial) {
			m_showdialog = bshowdial;
		}

		/**
		 * AsyncTask runs this on the calling thread before doInBackground, so the extras are in
		 * the fields before ExecuteTask reads them. Without extras the fields stay null and no
		 * progress dialog is shown.
		 */
		@Override
	    protected void onPreExecute() {
			
			if (getIntent().getExtras() != null) {
				m_docUserID = getIntent().getStringExtra(ADOBE_USER_ID);
				m_docOperatorURL = getIntent().getStringExtra(ADOBE_ACT_URL);
				m_docTitle = getIntent().getStringExtra(ADOBE_EBOOK_TITLE);
				if (m_showdialog) {
					String smessage = getResources().getString(R.string.synchro_in_progress);
				    showProgressDialog(smessage);
				}
		    }
			
	        super.onPreExecute();
	    }
		
		@Override
		protected ExecResult doInBackground(AdobeExecTask... params) {
			AdobeExecTask task = params[0];
			return task.ExecuteTask(this);
		}
		
	    /**
	     * m_url is set in the background by setUrl and read here. AsyncTask makes fields written
	     * in doInBackground visible in onPostExecute.
	     */
	    @Override
	    protected void onPostExecute(ExecResult result) {
	    	
	    	dismissProgressDialog();
	    	
	    	switch(result) {
	    	case erNeedsSync:
	    		doWebSync(m_url);
	    		break;
	    	case erWebSyncAccountIsOK:
	    		doFinalizeSync();
	    		break;
	    	case erErrorSync:
	    		doShowErrorSync();
	    		break;
	    	case erSyncIsCancel:
	    		doCancelSync();
	    		break;
	    	case erSyncIsComplete:
	    		doShowSyncOK();
	    		break;
	    	default:
	    		break;
	    	}
	    }
	}

	private void showNoNetwork() {
		setContentView(R.layout.fragment_no_network);
	}

	/** The no-network layout's Retry: restarting with the same intent starts the sync over. */
	public void onNoNetworkRetry(View view) {
		finish();
		startActivity(getIntent());
	}
	
	private void doStartSync() {
		SyncAdobeTask task = new SyncAdobeTask();
		task.showDialog(true);
		task.execute(new AdobeExecTask() {
			@Override
			public ExecResult ExecuteTask(SyncAdobeTask ptask) {
				ExecResult res = ExecResult.erErrorSync;
				boolean islinked = RMSDKSettings.isAccountLinked(ptask.m_docUserID);
				if (!islinked) {
					String sUrl = RMSDKSettings.tryLinkAccount(ptask.m_docUserID, ptask.m_docOperatorURL, ptask.m_docTitle);
					if (sUrl != null) {
						ptask.setUrl(sUrl);
						if (sUrl.length()>0) {
							res = ExecResult.erNeedsSync;
						}
					}
				} else {
					res = ExecResult.erSyncIsComplete;
				}
				return res;
			}});
	}
	
	/**
	 * No progress dialog here: the WebView page stays visible while the download URL is processed.
	 */
	private void doStartWebViewResult(String sUrl) {
		SyncAdobeTask task = new SyncAdobeTask();
		task.showDialog(false);
		DownloadSyncResult downloadres = new DownloadSyncResult(sUrl);
		task.execute(downloadres);
	}
	
	/**
	 * Runs only after the web step returns erWebSyncAccountIsOK. It asks the library again, and
	 * the link state alone decides between success and error.
	 */
	private void doFinalizeSync() {
		SyncAdobeTask task = new SyncAdobeTask();
		task.showDialog(true);
		task.execute(new AdobeExecTask() {
			@Override
			public ExecResult ExecuteTask(SyncAdobeTask ptask) {
				boolean bisActivate = RMSDKSettings.isAccountLinked(ptask.m_docUserID);
				return (bisActivate?ExecResult.erSyncIsComplete:ExecResult.erErrorSync);
			}});
	}
	
	private void doWebSync(String sUrl) {
		m_webView.loadUrl(sUrl);
	}
	
	private void doShowSyncOK() {
		Toast.makeText(getApplicationContext(), R.string.Succes_AdobeSync_account, Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Any earlier error dialog is dismissed first, so at most one is shown. It is not cancelable,
	 * so back or an outside tap won't close it.
	 */
	private void doShowErrorSync() {
		if (m_errorDialog != null) {
			m_errorDialog.dismissAllowingStateLoss();
		}
		m_errorDialog = new ErrorDialogFragment();
		Bundle args = new Bundle();
	    args.putBoolean("is_to_finish_activity", true);
	    args.putInt("message_id", R.string.failed_AdobeSync_account);
	    m_errorDialog.setArguments(args);
	    m_errorDialog.setCancelable(false);
	    m_errorDialog.show(getSupportFragmentManager(), "ERROR_TAG");
	}
	
	private void doCancelSync() {
		finish();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Without a network only the no-network layout is set: m_webView stays null and no sync
	    // starts until Retry restarts the activity.
	    if (!HttpRequestManager.isNetworkConection(this)) {
	      showNoNetwork();
	    }
	    else {
		    setContentView(R.layout.activity_adobe_sync_account);
	
		    m_webView = (WebView)findViewById(R.id.webViewSync);
		    WebSettings settings = m_webView.getSettings();
		    // JavaScript is enabled because the linking page loaded by doWebSync runs in this
		    // WebView.
		    settings.setJavaScriptEnabled(true);
		    m_webView.setWebViewClient(new WebViewClient() {
		
				@Override
				public void onReceivedError(WebView view, int errorCode, String description,
						String failingUrl) {
				}
		
		    });

		    m_webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition,
						String mimetype, long contentLength) {
					// Only downloads of this MIME type continue the sync; any other download is
					// ignored.
					if (mimetype.compareTo("application/vnd.adobe.adept+xml") == 0)
						doStartWebViewResult(url);
				}   
		    });

		    doStartSync();
	    }
	}
}
