/*
 * Checks the parsing and network rules that downloads rest on. Format entries from the site become
 * signed URLs, page URLs give video ids, and an escaped URL reaches the server unchanged. A
 * missing video fails with the attempt count in the message. The HTTP checks run against servers
 * bound to a free port on 127.0.0.1.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import com.github.obbelio.vgetold.JavaYoutubeDownloader;
import com.github.obbelio.vgetold.VideoFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsite.VideoSiteServer;

/** The rules the downloads and the web dialog rest on: the site's format entries and video ids, and the downloads' error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void formatEntriesGiveSignedUrls() throws Exception {
		// Entries are URL-encoded query strings. The first carries a plain sig, the second a
		// scrambled s with sparams that already name ratebypass, and the third is audio only.
		String signed = "itag=22&url=" + encode("http://h/videoplayback?id=1") + "&type=" + encode("video/mp4; codecs=\"avc1\"") + "&sig=ABC";
		String scrambled = "itag=18&s=abcdef&url=" + encode("http://h/v?id=2&sparams=ratebypass,ip") + "&type=video%2Fmp4";
		String audio = "itag=140&url=" + encode("http://h/a") + "&type=audio%2Fmp4";
		SparseArray<VideoFormat> formats = new SparseArray<>();

		// The three entries are joined by commas, and the script string is passed as given.
		assertTrue(VideoFormat.getFormats(formats, "r.x9.s1.w2", signed + "," + audio + "," + scrambled));
		List<VideoFormat> list = VideoFormat.getFormatsList(formats);
		// Only two formats are expected, so the audio-only itag 140 is left out; 18 is expected
		// before 22.
		assertEquals(2, list.size());
		assertEquals(18, list.get(0).getItag());
		// The scrambled s becomes the signature, and no ratebypass=yes is added because sparams
		// already names it.
		assertEquals("http://h/v?id=2&sparams=ratebypass,ip&signature=cdeba", list.get(0).getUrl());
		// The plain sig becomes the signature, after ratebypass=yes is appended.
		assertEquals("http://h/videoplayback?id=1&ratebypass=yes&signature=ABC", list.get(1).getUrl());
		assertEquals("mp4", list.get(1).getParamers().getExtension().toLowerCase());
	}

	@Test
	public void siteUrlsGiveVideoIds() {
		assertEquals("abcdefghijk", VideoFormat.extractId("https://www.youtube.com/watch?v=abcdefghijk&t=3"));
		assertEquals("abcdefghijk", VideoFormat.extractId("https://m.youtube.com/embed/abcdefghijk?rel=0"));
		assertEquals("abcdefghijk", VideoFormat.extractId("http://youtu.be/abcdefghijk"));
		// Ids are 11 characters; a shorter one gives an empty string rather than a partial id.
		assertEquals("", VideoFormat.extractId("https://www.youtube.com/watch?v=short"));
		assertTrue(VideoFormat.isYouTubeUrl("https://m.youtube.com/watch?v=abcdefghijk"));
		// The short youtu.be form is not counted as a site URL, even though extractId reads an id
		// from it above.
		assertFalse(VideoFormat.isYouTubeUrl("https://youtu.be/abcdefghijk"));
	}

	@Test
	public void escapedUrlIsFetchedAsGiven() throws Exception {
		byte[] body = { 'G', 'I', 'F', '8', '9', 'a' };
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", iExchange -> {
			// The raw path is compared, so any decoding or re-escaping of %20 or + by the
			// downloader gets a 404 with no body.
			boolean found = iExchange.getRequestURI().getRawPath().equals("/my%20clip+1.gif");
			iExchange.getResponseHeaders().set("Content-Type", "image/gif");
			iExchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = iExchange.getResponseBody()) {
				out.write(found ? body : new byte[0]);
			}
		});
		server.start();
		File file = new File(mTemp.getRoot(), "clip.gif");
		try {
			assertTrue(AppHelper.downloadFileFromUrl(RuntimeEnvironment.getApplication(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/my%20clip+1.gif", file.getPath(), 4096, new AppHelper.OnDownloadListener() {
						@Override
						public boolean onDownloadStart(long iLength, String iType) {
							return true;
						}

						@Override
						public boolean onDownloadProgress(float iProgress) {
							return true;
						}

						@Override
						public void onDownloadException(Throwable iError) {
						}
					}));
		} finally {
			// Stopping in finally frees the port even if the download throws.
			server.stop(0);
		}
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void unknownVideoFailsAfterEveryAttempt() throws Exception {
		HttpServer server = VideoSiteServer.start(new InetSocketAddress("127.0.0.1", 0), mTemp.getRoot());
		// The downloader is pointed at the local site server; the property is cleared in finally
		// so other tests see the default.
		System.setProperty(JavaYoutubeDownloader.SITE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			// The first argument is 2, which matches the "2: " prefix the message is expected to
			// start with.
			AppHelper.downloadFromYouTube(2, 0, "zzzzzzzzzzz", null, null);
			fail();
		} catch (Exception e) {
			// the site's failure is reported with the number of attempts made
			assertTrue(e.getMessage(), e.getMessage().startsWith("2: "));
		} finally {
			System.clearProperty(JavaYoutubeDownloader.SITE_PROPERTY);
			server.stop(0);
		}
	}

	private static String encode(String iText) throws Exception {
		return URLEncoder.encode(iText, "UTF-8");
	}
}
