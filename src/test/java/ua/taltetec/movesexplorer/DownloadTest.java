/*
 * Drives downloads through the activity's dialogs against HTTP servers on 127.0.0.1. The first
 * test downloads by URL with a plain server, and the second fetches a video id's format from the
 * local site server; both save the file and then open it. The third test hands a web dialog page
 * URL on to the site. mServer and the site property are set by each test and undone in stopServer.
 * The tap, tapTopToolbarItem and raw helpers drive the radial toolbar by touch and read raw
 * resources. assertOpened waits until the saved file is open with the frame count of its raw
 * source.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.github.obbelio.vgetold.JavaYoutubeDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.taltetec.movesexplorer.dialogs.UrlInputDialog;
import ua.taltetec.movesexplorer.dialogs.VideoIdInputDialog;
import ua.taltetec.movesexplorer.dialogs.WebDialog;
import ua.taltetec.openfiledialog.BasicConfirmDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;
import vsite.VideoSiteServer;

/** Downloads by URL and from the video site, and the web dialog, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Kept in a field so stopServer can stop whichever server a test started.
	 */
	private HttpServer mServer;

	/**
	 * Runs even after a failed test, so neither the port nor the site property carries over to the
	 * next test.
	 */
	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
		System.clearProperty(JavaYoutubeDownloader.SITE_PROPERTY);
	}

	/** A download by URL, first with the network gone after the toolbar opened. */
	@Test
	public void downloadByUrl() throws Exception {
		// The served bytes are the raw GIF, so the saved file can be compared byte for byte and
		// later decoded.
		byte[] gif = raw(R.raw.neymar);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/clips/neymar.gif", iExchange -> {
			iExchange.getResponseHeaders().set("Content-Type", "image/gif");
			iExchange.sendResponseHeaders(200, gif.length);
			try (OutputStream out = iExchange.getResponseBody()) {
				out.write(gif);
			}
		});
		mServer.start();
		File folder = mTemp.newFolder();
		MovesExplorerActivity activity = Host.start(null);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		activity.findViewById(R.id.topToolbarBtn).performClick();
		Host.idle(200);
		Dialog toolbar = ShadowDialog.getLatestDialog();
		// The network is taken away only after the toolbar is open, so it is the tap on the item
		// that must notice it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Child 3 is the download-by-URL item, as the later calls through tapTopToolbarItem with 3
		// show.
		tap(((ViewGroup) toolbar.findViewById(R.id.toolbar_layout)).getChildAt(3));
		Host.idle(200);
		assertEquals(activity.getString(R.string.internet_connection_warning_text), ShadowToast.getTextOfLatestToast());
		// No network means a toast and no URL dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof UrlInputDialog);

		// Restoring the saved NetworkInfo lets the same item open the URL dialog again.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// a URL whose last part has no extension offers that part as the name
		tapTopToolbarItem(activity, 3);
		UrlInputDialog urlDialog = (UrlInputDialog) ShadowDialog.getLatestDialog();
		urlDialog.setUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/clips/neymar");
		urlDialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		assertEquals("neymar", ((FileInputDialog) ShadowDialog.getLatestDialog()).getFileName());
		// That name dialog is only checked and closed; the real download uses the URL with the
		// extension below.
		ShadowDialog.getLatestDialog().dismiss();

		tapTopToolbarItem(activity, 3);
		urlDialog = (UrlInputDialog) ShadowDialog.getLatestDialog();
		urlDialog.setUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/clips/neymar.gif");
		urlDialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		FileInputDialog destination = (FileInputDialog) ShadowDialog.getLatestDialog();
		// The offered name has no extension even when the URL has one.
		assertEquals("neymar", destination.getFileName());
		destination.setPathName(folder.getPath()); // as its folder picker does
		destination.findViewById(R.id.positiveButton).performClick();

		File file = new File(folder, "neymar.gif");
		// The confirm dialog appears only after the download finishes off the main thread, so the
		// test polls for up to 20 s.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasicConfirmDialog, 20000));
		assertArrayEquals(gif, Files.readAllBytes(file.toPath()));
		// Confirming opens the saved file, which assertOpened checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertOpened(activity, file, R.raw.neymar);
	}

	/** The formats of a video id come from the stand-in site, and the chosen one is downloaded. */
	@Test
	public void downloadFromVideoSite() throws Exception {
		byte[] gif = raw(R.raw.neymar);
		File site = mTemp.newFolder();
		// The single file in the site folder is expected to yield exactly one listed format.
		Files.write(new File(site, "abcdefghijk.18.gif").toPath(), gif);
		mServer = VideoSiteServer.start(new InetSocketAddress("127.0.0.1", 0), site);
		System.setProperty(JavaYoutubeDownloader.SITE_PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
		File folder = mTemp.newFolder();
		MovesExplorerActivity activity = Host.start(null);

		tapTopToolbarItem(activity, 4);
		VideoIdInputDialog idDialog = (VideoIdInputDialog) ShadowDialog.getLatestDialog();
		idDialog.setVideoId("abcdefghijk");
		idDialog.findViewById(R.id.positiveButton).performClick();
		// The format list comes after the site answers, so it is awaited rather than idled for.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ContextMenuDialog, 20000));
		ContextMenuDialog formats = (ContextMenuDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, formats.getListView().getCount());
		// Picking the only entry leads to the destination name dialog.
		formats.getListView().performItemClick(null, 0, 0);
		Host.idle(200);
		FileInputDialog destination = (FileInputDialog) ShadowDialog.getLatestDialog();
		destination.setPathName(folder.getPath());
		// a one-letter name is refused: the dialog stays and nothing is fetched under that name
		String name = destination.getFileName();
		destination.setFileName("a");
		destination.findViewById(R.id.positiveButton).performClick();
		// The pause gives a wrongly started download time to write a file, which the check below
		// would then find.
		Host.idle(1000);
		assertTrue(destination.isShowing());
		assertFalse(new File(folder, "a.mp4").exists());
		destination.setFileName(name);
		destination.findViewById(R.id.positiveButton).performClick();

		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasicConfirmDialog, 20000));
		// The saved name is the video id with mp4 as the extension, though the bytes are the GIF.
		File file = new File(folder, "abcdefghijk.mp4");
		assertArrayEquals(gif, Files.readAllBytes(file.toPath()));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertOpened(activity, file, R.raw.neymar);
	}

	/** The URL of the web dialog's loaded page goes on to the video site, whose formats are then listed. */
	@Test
	public void webDialogHandsPageUrlOn() throws Exception {
		File site = mTemp.newFolder();
		Files.write(new File(site, "abcdefghijk.18.gif").toPath(), raw(R.raw.neymar));
		Files.write(new File(site, "abcdefghijk.36.gif").toPath(), raw(R.raw.vturn));
		mServer = VideoSiteServer.start(new InetSocketAddress("127.0.0.1", 0), site);
		System.setProperty(JavaYoutubeDownloader.SITE_PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
		MovesExplorerActivity activity = Host.start(null);

		tapTopToolbarItem(activity, 2);
		WebDialog web = (WebDialog) ShadowDialog.getLatestDialog();
		// The start page has loaded, so the button reloads instead of stopping.
		WebView view = web.findViewById(R.id.web_view);
		// Calling the chrome client with 100 stands for a finished page load, which switches the
		// button to reload.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		Host.idle(200);
		((EditText) web.findViewById(R.id.url_edit)).setText("https://www.youtube.com/watch?v=abcdefghijk&t=3");
		web.findViewById(R.id.url_refresh_button).performClick();
		Host.idle(200);
		// The positive button hands the loaded page URL on, and the id is read from it.
		web.findViewById(R.id.positiveButton).performClick();

		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ContextMenuDialog, 20000));
		ContextMenuDialog formats = (ContextMenuDialog) ShadowDialog.getLatestDialog();
		// Two files for the id in the site folder give two formats.
		assertEquals(2, formats.getListView().getCount());
	}

	/** Waits until the file is the decoded clip, with the frames of the raw GIF it was made from. */
	private static void assertOpened(MovesExplorerActivity iActivity, File iFile, int iRawId) {
		// The expected frame count comes from decoding the raw resource directly, not from the
		// saved file.
		int frames = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP).read(iActivity.getResources().openRawResource(iRawId), 0);
		BasicFramesView view = iActivity.getFramesView();
		// Name, decoded state and frame count must all match at once, since the view may still
		// hold the previous clip for a while.
		assertTrue(Host.waitFor(() -> iFile.getName().equals(iActivity.getFileName()) && view.isDecoded() && view.getFramesAmount() == frames, 20000));
	}

	/** Taps button iIndex of the top toolbar (the radial one by default). */
	private static void tapTopToolbarItem(MovesExplorerActivity iActivity, int iIndex) {
		iActivity.findViewById(R.id.topToolbarBtn).performClick();
		Host.idle(200);
		// Toolbar items get a touch sequence instead of performClick.
		tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_layout)).getChildAt(iIndex));
		Host.idle(200);
	}

	private static void tap(View iView) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Each event lands at the view's centre with zero times; DOWN then UP makes one tap.
			MotionEvent event = MotionEvent.obtain(0, 0, action, iView.getWidth() / 2f, iView.getHeight() / 2f, 0);
			iView.dispatchTouchEvent(event);
			// Recycling returns the event to the pool once it has been dispatched.
			event.recycle();
		}
	}

	private static byte[] raw(int iId) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(iId)) {
			// readAllBytes reads the whole resource, and try-with-resources closes it.
			return in.readAllBytes();
		}
	}
}
