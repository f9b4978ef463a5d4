package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.movesexplorer.dialogs.UrlInputDialog;
import ua.taltetec.openfiledialog.BasicConfirmDialog;
import ua.taltetec.openfiledialog.FileInputDialog;

/** J26-J28: downloads by URL and from the video site, and the web dialog, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void downloadByUrl() throws Exception {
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

		tapTopToolbarItem(activity, 3);
		UrlInputDialog urlDialog = (UrlInputDialog) ShadowDialog.getLatestDialog();
		urlDialog.setUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/clips/neymar.gif");
		urlDialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		FileInputDialog destination = (FileInputDialog) ShadowDialog.getLatestDialog();
		assertEquals("neymar", destination.getFileName());
		destination.setPathName(folder.getPath()); // as its folder picker does
		destination.findViewById(R.id.positiveButton).performClick();

		File file = new File(folder, "neymar.gif");
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasicConfirmDialog, 20000));
		assertArrayEquals(gif, Files.readAllBytes(file.toPath()));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Host.idle(500);
		assertEquals(file.getName(), activity.getFileName());
	}

	/** Taps button iIndex of the top toolbar (the radial one by default). */
	private static void tapTopToolbarItem(MovesExplorerActivity iActivity, int iIndex) {
		iActivity.findViewById(R.id.topToolbarBtn).performClick();
		Host.idle(200);
		tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_layout)).getChildAt(iIndex));
		Host.idle(200);
	}

	private static void tap(View iView) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, iView.getWidth() / 2f, iView.getHeight() / 2f, 0);
			iView.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static byte[] raw(int iId) throws Exception {
		try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(iId)) {
			return in.readAllBytes();
		}
	}
}
