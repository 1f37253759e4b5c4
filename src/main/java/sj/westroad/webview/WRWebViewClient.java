package sj.westroad.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WRWebViewClient extends WebViewClient 
{
	// load followed links in the same webview
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
	    // Returning true after loading keeps followed links inside this WebView.
	    view.loadUrl(url);
	    return true;
	}
}
