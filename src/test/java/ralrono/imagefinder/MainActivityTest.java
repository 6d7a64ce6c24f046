/*
 * Drives MainActivity under Robolectric against a real HTTP process: the stub image search service
 * is started once per class on a free local port, and each search test writes base_url to point at
 * it before building the activity. Helpers type a keyword and wait for the latest dialog to close,
 * read result titles while skipping the footer, and open the detail dialog for one image.
 * Background work is awaited by polling while the main looper is advanced, so results posted back
 * to the UI thread get delivered.
 */
package ralrono.imagefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import java.io.*;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

// Runs the app from MainActivity, as a user would; searches go to the image search stand-in in stubs/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Matched exactly, trailing dots and space included, for both a rejected query and an
	 * unreachable service.
	 */
	private static final String FAILED = "Loading failed. Check your internet connection.... ";
	/**
	 * Shared by every test in the class and set once in startService.
	 */
	private static Process service;
	private static int port;

	@BeforeClass
	public static void startService() throws Exception {
		port = freePort();
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the stub as a single-file source program with the test JVM's own java launcher,
		// passing the image folder and port. Merging stderr into stdout means a startup error also
		// yields a line and unblocks the readLine below.
		service = new ProcessBuilder(java, "stubs/ImageSearchService.java", "stubs/images", "" + port).redirectErrorStream(true).start();
		// it prints a line once it listens
		new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS choose a free port; the socket is closed before returning, so the
		// port is free again for the service, or stays unused so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static ActivityController<MainActivity> start(int servicePort) {
		// Written before the activity is built, so the setting is in place before any activity
		// code runs; the path matches the context the stub registers for searches.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("base_url", "http://127.0.0.1:" + servicePort + "/ajax/services/search/images?v=1.0").commit();
		// setup drives create, start and resume, so the controller can later pause the activity.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void idle() {
		// Runs what is already queued on the main looper; used after sendBroadcast so the receiver
		// runs before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 30 seconds; each round advances the main looper 20 ms,
		// without which callbacks posted from background threads would never run and the condition
		// could not change.
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	// types the keyword, presses Search and waits for the answer
	private static void search(MainActivity activity, String keyword) throws InterruptedException {
		((EditText) activity.findViewById(R.id.edKeyword)).setText(keyword);
		activity.findViewById(R.id.btnSearch).performClick();
		// The test treats the most recent dialog no longer showing as the search having finished.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static List<String> titles(MainActivity activity) {
		ListView list = activity.findViewById(R.id.listView);
		List<String> titles = new ArrayList<>();
		// The footer row counts in getCount, so it is subtracted: with 8 results and 1 footer,
		// positions 0 to 7 are read.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((Image) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void startShowsTheHomeScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentHome);
		// Each count includes the leading All entry checked at position 0.
		assertSpinner(activity.findViewById(R.id.spinnerSize), 8, "All Size");
		assertSpinner(activity.findViewById(R.id.spinnerColor), 13, "All Color");
		assertSpinner(activity.findViewById(R.id.spinnerType), 5, "All Type");
		assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getFooterViewsCount());
	}

	private static void assertSpinner(Spinner spinner, int count, String first) {
		assertEquals(count, spinner.getAdapter().getCount());
		assertEquals(first, spinner.getAdapter().getItem(0));
	}

	@Test
	public void viewIntentShowsTheWebPageAndItsProgress() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page.html"));
		// A VIEW intent with a data URI makes MainActivity show FragmentWebView with that URL.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentWebView);
		WebView webView = activity.findViewById(R.id.webViewFull);
		assertEquals("https://example.org/page.html", shadowOf(webView).getLastLoadedUrl());
		// Calls the chrome client directly, as Robolectric loads no pages; the value should reach
		// the progress bar.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBarFull)).getProgress());
	}

	@Test
	public void searchListsTheImagesAndLoadMoreAppendsTheNextPage() throws Exception {
		MainActivity activity = start(port).get();
		search(activity, "flower");
		// One page of 8 titles, in file-name order because the service sorts its folder.
		assertEquals(Arrays.asList("flower bluebell", "flower dahlia", "flower fern", "flower iris", "flower lily",
				"flower marigold", "flower rose", "flower sunflower"), titles(activity));
		ListView list = activity.findViewById(R.id.listView);
		await(() -> list.getChildCount() > 1);
		TextView title = list.getChildAt(0).findViewById(R.id.title);
		// The first child is the row at getFirstVisiblePosition, not necessarily position 0.
		assertEquals(titles(activity).get(list.getFirstVisiblePosition()), title.getText().toString());
		ImageView thumbnail = list.getChildAt(0).findViewById(R.id.thumbnail);
		await(() -> thumbnail.getDrawable() instanceof BitmapDrawable);

		// The last position is the footer row; clicking it fetches the next page, which is
		// appended, so index 9 lies on the second page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("flower violet", titles(activity).get(9));

		// a new search starts again from the first page
		search(activity, "flower");
		// Exactly 8 shows the list was cleared rather than appended to.
		assertEquals(8, titles(activity).size());

		// signs in the keyword go to the service as they are
		search(activity, "flower 100%");
		assertNull(ShadowToast.getTextOfLatestToast());
		// No title contains 100%, so an empty list without the failure toast shows the request
		// with the percent sign succeeded.
		assertEquals(0, titles(activity).size());
	}

	@Test
	public void filtersNarrowTheSearch() throws Exception {
		MainActivity activity = start(port).get();
		Spinner size = activity.findViewById(R.id.spinnerSize);
		Spinner color = activity.findViewById(R.id.spinnerColor);
		Spinner type = activity.findViewById(R.id.spinnerType);
		// Indexes are spinner positions, where 0 is the All entry that leaves a filter off; each
		// run sets one filter with the others reset.
		size.setSelection(6);
		search(activity, "flower");
		assertEquals(Arrays.asList("flower iris"), titles(activity));
		size.setSelection(0);
		color.setSelection(9);
		search(activity, "flower");
		assertEquals(Arrays.asList("flower rose"), titles(activity));
		color.setSelection(0);
		type.setSelection(2);
		search(activity, "flower");
		assertEquals(Arrays.asList("flower iris", "flower marigold", "flower rose", "flower sunflower"), titles(activity));
	}

	@Test
	public void failedSearchesShowTheFailureToast() throws Exception {
		MainActivity activity = start(port).get();
		// The service answers an empty keyword with status 400.
		search(activity, "");
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

		// Cleared so the next assertion cannot pass on the first toast.
		ShadowToast.reset();
		// A fresh activity pointed at a port nothing listens on.
		search(start(freePort()).get(), "flower");
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}

	private static String link(String folder) {
		return "http://127.0.0.1:" + port + "/" + folder + "/flower-rose.png";
	}

	// searches and taps "flower rose", 300x200
	private static Dialog openDetail(MainActivity activity) throws InterruptedException {
		search(activity, "flower");
		((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 6, 6);
		return ShadowDialog.getLatestDialog();
	}

	private static FragmentHome home(MainActivity activity) {
		return (FragmentHome) activity.getFragmentManager().findFragmentById(R.id.container);
	}

	// the request of the last download that the home screen enqueued
	private static ShadowDownloadManager.ShadowRequest request(MainActivity activity) {
		// Reads did from the home fragment, so this only works while FragmentHome fills the
		// container.
		return shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(home(activity).did));
	}

	@Test
	public void detailShowsTheThumbnailAndFullSizeLoadsTheImage() throws Exception {
		Dialog detail = openDetail(start(port).get());
		assertEquals("300x200", shadowOf(detail).getTitle());
		WebView thumbnail = detail.findViewById(R.id.webViewDetail);
		// The thumbnail is shown as HTML data holding an img tag, not loaded by URL.
		assertTrue(shadowOf(thumbnail).getLastLoadData().data.contains("<img src=\"" + link("thumbs") + "\">"));

		detail.findViewById(R.id.btnFull).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		WebView image = full.findViewById(R.id.webViewFull);
		assertEquals(link("images"), shadowOf(image).getLastLoadedUrl());
		ProgressBar progress = full.findViewById(R.id.progressBarFull);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Robolectric fires no page events, so the test calls onPageFinished itself; the bar hides
		// only then.
		shadowOf(image).getWebViewClient().onPageFinished(image, link("images"));
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void downloadEnqueuesTheImageIntoTheAppFolder() throws Exception {
		MainActivity activity = start(port).get();
		openDetail(activity).findViewById(R.id.btnDownload).performClick();
		assertEquals(Uri.parse(link("images")), request(activity).getUri());
		// The file keeps the name of the URL's last segment, under ImageFinder on external
		// storage.
		File target = new File(Environment.getExternalStorageDirectory(), "ImageFinder/flower-rose.png");
		assertEquals(Uri.fromFile(target), request(activity).getDestination());

		// a link with no file name enqueues nothing
		Image folder = new Image();
		folder.setUrl("http://127.0.0.1:" + port + "/images/");
		home(activity).imageList.add(folder);
		home(activity).adapter.notifyDataSetChanged();
		((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 8, 8);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
		// Still one request: the rose download above.
		assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
	}

	@Test
	public void downloadCompleteShowsTheStatusWhileTheHomeScreenIsResumed() throws Exception {
		ActivityController<MainActivity> controller = start(port);
		MainActivity activity = controller.get();
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		activity.sendBroadcast(complete);
		idle();
		// With nothing enqueued yet the broadcast gives no toast.
		assertNull(ShadowToast.getLatestToast());

		openDetail(activity).findViewById(R.id.btnDownload).performClick();
		request(activity).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(complete);
		idle();
		assertEquals("Download successful", ShadowToast.getTextOfLatestToast());
		request(activity).setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(complete);
		idle();
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// Once paused the broadcast must be ignored; the reset above keeps an earlier toast from
		// failing assertNull.
		controller.pause();
		activity.sendBroadcast(complete);
		idle();
		assertNull(ShadowToast.getLatestToast());
	}

}
