package it.galvenex.MondadoriEDU.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.galvenex.MondadoriEDU.R;

/**
 * Shows the HTML page of extra "content" (the contact form that the contact service answers)
 * with extra "url" as its base URL, so that the form's relative action posts back to that URL.
 * Pages the form leads to stay in this WebView.
 */
public class ChooserWV extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_wv);

		WebView webView = (WebView) findViewById(R.id.chooserWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadDataWithBaseURL(getIntent().getStringExtra("url"), getIntent().getStringExtra("content"), "text/html", "UTF-8", null);
	}
}
