package com.evraria.eno.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraria.eno.R;
import com.evraria.eno.common.Constants;

/**
 * Shows the page of the INTENT_URL extra under the title of the INTENT_TITLE extra.
 */
public class WebActivity extends TitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		setBackVisible();
		setTitle(getIntent().getStringExtra(Constants.INTENT_TITLE));
		WebView webView = (WebView) findViewById(R.id.web_view);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(Constants.INTENT_URL));
	}
}
