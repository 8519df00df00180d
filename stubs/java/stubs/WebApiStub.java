/*
 * STAND-IN, not part of the app: replaces the web API host (www4.vendor.example, HTTP) and the
 * terms host (mixguide.example, HTTPS), which this machine cannot reach. stubs/hosts points both
 * names at 127.0.0.1; the JVM is given it with -Djdk.net.hosts.file, and trusts the certificate
 * that the build makes with keytool (target/stub-tls.p12). Answers come from stubs/data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class WebApiStub {
	/** While true the terms host drops every connection, as a host that is down. */
	public static volatile boolean termsDown;
	/** While true the API host drops every connection too. */
	public static volatile boolean apiDown;

	private static final File DIR = new File(System.getProperty("stubs.dir", "stubs"), "data");
	private static HttpServer api;
	private static HttpsServer terms;
	private static List<Element> paintTypes, makers, colors;

	private WebApiStub() {}

	/** Starts both hosts once per JVM. */
	public static synchronized void start() throws Exception {
		if (api != null) {
			return;
		}
		Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(DIR, "api.xml"));
		paintTypes = children(data.getDocumentElement(), "painttype");
		makers = children(data.getDocumentElement(), "maker");
		colors = new ArrayList<>();
		for (Element e : children(data.getDocumentElement(), null)) {
			if (e.getNodeName().equals("color_cd")) {
				colors.add(e);
			} else if (e.getNodeName().equals("repeat")) {
				expand(e);
			}
		}
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		api.createContext("/api/v1/", WebApiStub::api);
		api.start();

		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		terms = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		terms.setHttpsConfigurator(new HttpsConfigurator(ssl));
		terms.createContext("/tos/", WebApiStub::terms);
		terms.start();
	}

	/** A repeat element stands for count colours; "{n}" in its text becomes 001, 002, ... */
	private static void expand(Element repeat) {
		int count = Integer.parseInt(repeat.getAttribute("count"));
		for (Element template : children(repeat, "color_cd")) {
			for (int n = 1; n <= count; n++) {
				Element c = (Element) template.cloneNode(true);
				for (Element field : children(c, null)) {
					field.setTextContent(field.getTextContent().replace("{n}", String.format("%03d", n)));
				}
				colors.add(c);
			}
		}
	}

	private static void terms(HttpExchange ex) throws IOException {
		if (termsDown) {
			ex.close();
			return;
		}
		File file = new File(DIR, ex.getRequestURI().getPath().substring("/tos/".length()));
		if (!file.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
		send(ex, 200, "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
	}

	private static void api(HttpExchange ex) throws IOException {
		if (apiDown) {
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
		boolean english = path.startsWith("en/");
		String name = english ? path.substring(3) : path;
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			switch (name) {
				case "getPaintTypeMaster.asp":
					list(ex, english, "count", paintTypes);
					return;
				case "getMakerMaster.asp":
					list(ex, english, "count", makers);
					return;
				case "getColorList.asp":
					colorList(ex, english, q);
					return;
				case "getMixingData.asp":
					mixingData(ex, english, q.get("color_id"));
					return;
				case "getImage.asp":
					image(ex, q.get("color_id"));
					return;
				default:
					send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static void list(HttpExchange ex, boolean english, String countName, List<Element> items)
			throws Exception {
		Document doc = response("OK", "", countName, items.size());
		for (Element e : items) {
			doc.getDocumentElement().appendChild(localized(doc, e, english));
		}
		sendXml(ex, doc);
	}

	private static void colorList(HttpExchange ex, boolean english, Map<String, String> q)
			throws Exception {
		List<Element> hits = new ArrayList<>();
		Pattern code = q.containsKey("color_cd") ? wildcard(q.get("color_cd")) : null;
		for (Element c : colors) {
			if (matches(c, "painttype", q.get("painttype")) && matches(c, "maker_cd", q.get("maker_cd"))
					&& matches(c, "color_id", q.get("color_id"))
					&& (code == null || code.matcher(text(c, "color_cd")).matches())) {
				hits.add(c);
			}
		}
		if (hits.isEmpty()) {
			sendXml(ex, response("NG", english ? "No colour matches." : "該当する色がありません。",
					"returned_count", 0));
			return;
		}
		int perPage = Integer.parseInt(q.getOrDefault("per_page", "100"));
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		List<Element> shown = hits.subList(Math.min(hits.size(), (page - 1) * perPage),
				Math.min(hits.size(), page * perPage));
		Document doc = response("OK", "", "returned_count", shown.size());
		for (Element c : shown) {
			Element out = localized(doc, c, english);
			for (Element hidden : children(out, null)) {
				if (hidden.getNodeName().equals("mixing") || hidden.getNodeName().equals("rgb")) {
					out.removeChild(hidden);
				}
			}
			doc.getDocumentElement().appendChild(out);
		}
		sendXml(ex, doc);
	}

	private static void mixingData(HttpExchange ex, boolean english, String colorId) throws Exception {
		Element color = find(colorId);
		Element mixing = color == null ? null : children(color, "mixing").stream().findFirst().orElse(null);
		if (mixing == null) {
			sendXml(ex, response("NG", english ? "No recipe for this colour." : "配合データがありません。",
					"table_count", 0));
			return;
		}
		Document doc = response("OK", "", null, 0);
		Element root = doc.getDocumentElement();
		add(doc, root, "color_id", colorId);
		add(doc, root, "line", text(color, "painttype"));
		for (Element part : children(localized(doc, mixing, english), null)) {
			root.appendChild(part);
		}
		addCounts(doc, root);
		sendXml(ex, doc);
	}

	/** Puts "X_count" before the first X child, for every repeated part of a recipe. */
	private static void addCounts(Document doc, Element e) {
		Map<String, Integer> counts = new HashMap<>();
		Map<String, Element> first = new HashMap<>();
		for (Element c : children(e, null)) {
			counts.merge(c.getNodeName(), 1, Integer::sum);
			first.putIfAbsent(c.getNodeName(), c);
			addCounts(doc, c);
		}
		for (String name : new String[] {"different_line_color_id", "table", "product",
				"substitute_product", "dependent_product", "different_line_product"}) {
			if (counts.containsKey(name)) {
				Element count = doc.createElement(name + "_count");
				count.setTextContent(String.valueOf(counts.get(name)));
				e.insertBefore(count, first.get(name));
			}
		}
	}

	private static void image(HttpExchange ex, String colorId) throws IOException {
		Element color = find(colorId);
		if (color == null || text(color, "rgb") == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(text(color, "rgb")));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static Document response(String status, String message, String countName, int count)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("response");
		doc.appendChild(root);
		add(doc, root, "status", status);
		add(doc, root, "message", message);
		if (countName != null) {
			add(doc, root, countName, String.valueOf(count));
		}
		return doc;
	}

	/** A copy of the data element in the response's language: "X.en" stands in for X in English. */
	private static Element localized(Document doc, Element e, boolean english) {
		Element copy = (Element) doc.importNode(e, true);
		localize(copy, english);
		return copy;
	}

	private static void localize(Element e, boolean english) {
		for (Element c : children(e, null)) {
			String name = c.getNodeName();
			if (name.endsWith(".en")) {
				if (english) {
					for (Element base : children(e, name.substring(0, name.length() - 3))) {
						base.setTextContent(c.getTextContent());
					}
				}
				e.removeChild(c);
			} else {
				localize(c, english);
			}
		}
	}

	private static Element find(String colorId) {
		for (Element c : colors) {
			if (text(c, "color_id").equals(colorId)) {
				return c;
			}
		}
		return null;
	}

	private static boolean matches(Element c, String field, String wanted) {
		return wanted == null || wanted.equals(text(c, field));
	}

	/** "*" in a colour code matches any run of characters; the rest matches as written. */
	private static Pattern wildcard(String code) {
		String[] parts = code.split("\\*", -1);
		StringBuilder re = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			re.append(".*").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(re.toString());
	}

	private static String text(Element e, String child) {
		List<Element> found = children(e, child);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	private static void add(Document doc, Element parent, String name, String value) {
		Element e = doc.createElement(name);
		e.setTextContent(value);
		parent.appendChild(e);
	}

	private static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void sendXml(HttpExchange ex, Document doc) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		send(ex, 200, "text/xml; charset=UTF-8", out.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
