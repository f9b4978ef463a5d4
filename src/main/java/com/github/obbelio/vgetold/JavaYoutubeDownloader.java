/*
 * Fetches a video's info from a configurable site and parses the form-encoded answer into a map.
 * VideoFormat turns the stream map into formats, deciphering signatures with the cipher token, and
 * the listener receives the list. When the listener agrees and a folder is given, the best-quality
 * format is streamed to a file, with each stage reported to the listener. read and download share
 * copy, which closes the input stream it is given.
 */
package com.github.obbelio.vgetold;

import android.util.SparseArray;

import com.github.obbelio.Rexep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads "<site>/get_video_info?video_id=<id>", a form-encoded body with title, thumbnail_url,
 * url_encoded_fmt_stream_map, an optional cipher token for "s=" signatures (see Ciphers), or
 * status=fail with a reason.
 */
public class JavaYoutubeDownloader {

	// System property "obbelio.video.site": base URL of the video site, read on every call.
	public static final String SITE_PROPERTY = "obbelio.video.site";
	/**
	 * Used when the system property is not set.
	 */
	public static final String DEFAULT_SITE = "https://www.youtube.com";
	protected static final String UTF8 = "UTF-8";

	/**
	 * Lists the formats to the listener and returns its answer. With an outputDir, the best
	 * quality format is then downloaded there as "<title>.<ext>".
	 */
	public static boolean play(String videoId, File outputDir, OnYoutubeDownloadListener l) throws IOException {
		// Trailing slashes are stripped, so a site given as ".../" still gets exactly one slash
		// before the path.
		String site = System.getProperty(SITE_PROPERTY, DEFAULT_SITE).replaceAll("/+$", "");
		Map<String, String> info = parseForm(read(new URL(site + "/get_video_info?video_id=" + URLEncoder.encode(videoId, UTF8))));
		// A "fail" status becomes an IOException carrying the reason text as its message.
		if ("fail".equals(info.get("status"))) {
			throw new IOException(Rexep.checkedText(info.get("reason")));
		}
		SparseArray<VideoFormat> formats = new SparseArray<VideoFormat>();
		// When no formats can be built, play returns false before the listener is called.
		if (!VideoFormat.getFormats(formats, info.get("cipher"), Rexep.checkedText(info.get("url_encoded_fmt_stream_map")))) {
			return false;
		}
		List<VideoFormat> list = VideoFormat.getFormatsList(formats);
		// Characters that common file systems reject, and control characters, become "_". An empty
		// title falls back to the video id.
		String title = Rexep.checkedText(info.get("title")).replaceAll("[\\\\/:*?\"<>|`\\p{Cntrl}]", "_").trim();
		String filename = title.length() > 0 ? title : videoId;
		boolean result = l.onGetAvailableFormats(videoId, filename, Rexep.checkedText(info.get("thumbnail_url")), list);
		if (result && outputDir != null) {
			VideoFormat best = list.get(0);
			for (VideoFormat vf : list) {
				// A lower ordinal counts as better quality. A pUndefined entry is replaced by the
				// next entry whatever its quality, and no defined quality is ever replaced by
				// pUndefined.
				if (best.getQuality() == VideoFormat.VideoQuality.pUndefined || (vf.getQuality() != VideoFormat.VideoQuality.pUndefined && vf.getQuality().ordinal() < best.getQuality().ordinal())) {
					best = vf;
				}
			}
			String ext = best.getParamers().getExtension().toLowerCase();
			// An empty extension gives a file named by the title alone.
			File output = new File(outputDir, filename + (ext.length() > 0 ? "." + ext : ""));
			result = download(best.getUrl(), output, l);
		}
		return result;
	}

	protected static boolean download(String url, File output, OnYoutubeDownloadListener l) {
		boolean result = false;
		try {
			// When onDownloadInit answers false nothing is opened and the result stays false.
			if (l.onDownloadInit(url, output.getPath())) {
				URLConnection connection = new URL(url).openConnection();
				connection.connect();
				// This is -1 when the server sends no length; copy then reports progress 0.
				long length = connection.getContentLengthLong();
				if (l.onDownloadStart(length, connection.getContentType())) {
					OutputStream out = new FileOutputStream(output);
					try {
						result = copy(connection.getInputStream(), out, length, l);
					} finally {
						out.close();
					}
				} else if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		} catch (Throwable e) {
			// Any error, from the network, the file or the listener itself, is handed to the
			// listener. It ends here with a false result rather than being thrown.
			l.onDownloadException(e);
		}
		if (!result) {
			// Runs for every false result, including a refusal in onDownloadInit or
			// onDownloadStart. A file of the same name already in the folder is deleted then too.
			output.delete();
		}
		return result;
	}

	protected static String read(URL url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With no listener and length 0 there is no progress report, and the copy always runs to
		// the end of the stream.
		copy(url.openStream(), out, 0, null);
		return out.toString(UTF8);
	}

	/**
	 * Reports progress to l when it is not null; false when l stops the copy.
	 */
	protected static boolean copy(InputStream in, OutputStream out, long length, OnYoutubeDownloadListener l) throws IOException {
		try {
			byte[] block = new byte[4096];
			long done = 0;
			int n;
			while ((n = in.read(block)) != -1) {
				out.write(block, 0, n);
				done += n;
				// Progress is done / length: for example, 8192 of 16384 bytes gives 0.5. With an
				// unknown length it stays 0.
				if (l != null && !l.onDownloadProgress(length > 0 ? (float) done / length : 0)) {
					return false;
				}
			}
		} finally {
			// The input is closed even on a stop or an error. The output stream is left to the
			// caller.
			in.close();
		}
		return true;
	}

	protected static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		// Pairs without "=" or with an empty name are skipped. A repeated name keeps its last
		// value.
		for (String pair : form.trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				result.put(URLDecoder.decode(pair.substring(0, i), UTF8), URLDecoder.decode(pair.substring(i + 1), UTF8));
			}
		}
		return result;
	}
}
