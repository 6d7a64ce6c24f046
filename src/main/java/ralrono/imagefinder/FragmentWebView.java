/*
 * Shows the page given by the "url" fragment argument in a WebView with JavaScript enabled, and
 * drives a progress bar from the page load progress.
 */
package ralrono.imagefinder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class FragmentWebView extends Fragment {

	private WebView mWebView;
	private ProgressBar progress;
	private String url_web;
public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {
View view = inflater.inflate(R.layout.dialog_full, container, false);

// The fragment must be created with an arguments bundle holding "url".
url_web = getArguments().getString("url");

	mWebView = (WebView) view.findViewById(R.id.webViewFull);
	mWebView.setWebChromeClient(new MyWebChromeClient());
	mWebView.getSettings().setJavaScriptEnabled(true);
	progress = (ProgressBar) view.findViewById(R.id.progressBarFull);
	// WebChromeClient reports progress from 0 to 100, so a maximum of 100 lets the values be
	// passed through unchanged.
	progress.setMax(100);
	mWebView.loadUrl(url_web);
    progress.setProgress(0);
    // Returning false keeps every link the user follows inside this WebView.
    mWebView.setWebViewClient(new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // load all urls in mywebview
            return false;
        }
    });
return view;
}

public void setValue(int progress) {
	this.progress.setProgress(progress);
}

private class MyWebChromeClient extends WebChromeClient {
	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Each progress update is forwarded to the bar through setValue.
		setValue(progress);
		super.onProgressChanged(view, progress);
	}
}

}
