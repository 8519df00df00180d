package org.zenbeno.java.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.calbeto.app.AppConfig;

/**
 * Small HTTP client over HttpURLConnection: multipart form posts and image fetches.
 */
public class HttpClient {

	public static class Response {
		public int code = -1; // HTTP status; -1 when no connection could be made
		public String body;
		public Date lastmodified;
		public Bitmap bmp;
	}

	/**
	 * Sends data as multipart form fields when there are any, else a plain GET. With bParse the
	 * body keeps its line breaks as they are; otherwise lines are joined.
	 */
	public static Response postMultpart(String url, Map<String, String> data, boolean bParse) {
		return request(url, data, bParse, false);
	}

	/** Fetches an image; bmp holds it when the status is 200. */
	public static Response getImage(String url) {
		return request(url, null, false, true);
	}

	private static Response request(String url, Map<String, String> data, boolean keepLines, boolean image) {
		Response res = new Response();
		HttpURLConnection con = null;
		try {
			con = open(url);
			if (data != null && !data.isEmpty()) {
				String boundary = UUID.randomUUID().toString();
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : data.entrySet()) {
					sb.append("--").append(boundary).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
							.append(e.getValue()).append("\r\n");
				}
				sb.append("--").append(boundary).append("--\r\n");
				OutputStream out = con.getOutputStream();
				out.write(sb.toString().getBytes("UTF-8"));
				out.close();
			}
			res.code = con.getResponseCode();
			long modified = con.getLastModified();
			res.lastmodified = modified == 0 ? null : new Date(modified);
			byte[] bytes = read(con);
			if (image) {
				if (res.code == HttpURLConnection.HTTP_OK) {
					res.bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			} else {
				String text = new String(bytes, "UTF-8");
				res.body = keepLines ? text : text.replace("\r", "").replace("\n", "");
			}
		} catch (IOException e) {
			res.code = -1;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return res;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(AppConfig.ACCESE_TIMEOUT * 1000);
		con.setReadTimeout(AppConfig.ACCESE_TIMEOUT * 1000);
		return con;
	}

	private static byte[] read(HttpURLConnection con) throws IOException {
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
