// Stands in for the video site that com.github.obbelio.vgetold.JavaYoutubeDownloader reads (its legacy
// get_video_info answer and the media it links to), which cannot be had. Not part of the app.
package vsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a folder of media files as videos: "<id>.<itag>.<ext>" is format itag of video id, typed
 * "video/<ext>". GET /get_video_info?video_id=<id> answers a form-encoded body with title (the id),
 * thumbnail_url (the first format's media) and url_encoded_fmt_stream_map (itag, url, type and sig
 * per entry), or status=fail when the folder has no such video. The media is served from
 * /videoplayback?file=<name>&signature=<sig>, and refused (403) with another signature.
 * Command: java stubs/java-server/vsite/VideoSiteServer.java PORT FOLDER
 */
public class VideoSiteServer {

	public static void main(String[] iArgs) throws IOException {
		start(new InetSocketAddress("127.0.0.1", Integer.parseInt(iArgs[0])), new File(iArgs[1]));
	}

	public static HttpServer start(InetSocketAddress iAddress, File iFolder) throws IOException {
		HttpServer server = HttpServer.create(iAddress, 0);
		server.createContext("/get_video_info", iExchange -> sendInfo(iExchange, iFolder));
		server.createContext("/videoplayback", iExchange -> sendMedia(iExchange, iFolder));
		server.start();
		return server;
	}

	private static void sendInfo(HttpExchange iExchange, File iFolder) throws IOException {
		String id = query(iExchange).getOrDefault("video_id", "");
		String base = "http://" + iExchange.getRequestHeaders().getFirst("Host") + "/videoplayback?file=";
		StringBuilder map = new StringBuilder();
		String thumbnail = "";
		File[] files = iFolder.listFiles();
		for (File file : files != null ? files : new File[0]) {
			Matcher m = Pattern.compile(Pattern.quote(id) + "\\.(\\d+)\\.(\\w+)").matcher(file.getName());
			if (!id.isEmpty() && m.matches()) {
				String url = base + encode(file.getName());
				thumbnail = thumbnail.isEmpty() ? url + "&signature=" + signature(file.getName()) : thumbnail;
				map.append(map.length() > 0 ? "," : "").append("itag=").append(m.group(1)).append("&url=").append(encode(url))
						.append("&type=").append(encode("video/" + m.group(2))).append("&sig=").append(signature(file.getName()));
			}
		}
		String body = map.length() == 0 ? "status=fail&reason=" + encode("No video " + id)
				: "status=ok&title=" + encode(id) + "&thumbnail_url=" + encode(thumbnail) + "&url_encoded_fmt_stream_map=" + encode(map.toString());
		send(iExchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendMedia(HttpExchange iExchange, File iFolder) throws IOException {
		Map<String, String> query = query(iExchange);
		File file = new File(iFolder, new File(query.getOrDefault("file", "")).getName());
		if (!file.isFile()) {
			send(iExchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else if (!signature(file.getName()).equals(query.get("signature"))) {
			send(iExchange, 403, "text/plain", "Wrong signature".getBytes(StandardCharsets.UTF_8));
		} else {
			String name = file.getName();
			send(iExchange, 200, "video/" + name.substring(name.lastIndexOf('.') + 1), Files.readAllBytes(file.toPath()));
		}
	}

	private static String signature(String iFileName) {
		return Integer.toHexString(iFileName.hashCode());
	}

	private static Map<String, String> query(HttpExchange iExchange) {
		Map<String, String> result = new HashMap<>();
		String query = iExchange.getRequestURI().getRawQuery();
		for (String pair : query != null ? query.split("&") : new String[0]) {
			int i = pair.indexOf('=');
			if (i > 0) {
				result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static String encode(String iText) {
		return URLEncoder.encode(iText, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange iExchange, int iStatus, String iType, byte[] iBody) throws IOException {
		iExchange.getResponseHeaders().set("Content-Type", iType);
		iExchange.sendResponseHeaders(iStatus, iBody.length);
		try (OutputStream out = iExchange.getResponseBody()) {
			out.write(iBody);
		}
	}
}
