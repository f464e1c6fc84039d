package com.nordanix.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of a BaseWebView: keeps the view's m_pageLoading and calls handlePageFinished() when a
 * page has finished loading.
 */
public class BaseWebViewClient extends WebViewClient {

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		((BaseWebView) view).m_pageLoading = true;
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		((BaseWebView) view).m_pageLoading = false;
		super.onPageFinished(view, url);
		handlePageFinished();
	}

	/** Called after a page has finished loading. */
	protected void handlePageFinished() {
	}
}
