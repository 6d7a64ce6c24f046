package ralrono.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheHomeScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentHome);
		assertSpinner(activity.findViewById(R.id.spinnerSize), 8, "All Size");
		assertSpinner(activity.findViewById(R.id.spinnerColor), 13, "All Color");
		assertSpinner(activity.findViewById(R.id.spinnerType), 5, "All Type");
		assertEquals("Search", ((Button) activity.findViewById(R.id.btnSearch)).getText().toString());
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(1, list.getFooterViewsCount());
	}

	private static void assertSpinner(Spinner spinner, int count, String first) {
		assertEquals(count, spinner.getAdapter().getCount());
		assertEquals(first, spinner.getAdapter().getItem(0));
	}

	@Test
	public void viewIntentShowsTheWebPageAndItsProgress() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page.html"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentWebView);
		WebView webView = activity.findViewById(R.id.webViewFull);
		assertEquals("https://example.org/page.html", shadowOf(webView).getLastLoadedUrl());
		ProgressBar progress = activity.findViewById(R.id.progressBarFull);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, progress.getProgress());
	}

}
