/*
 * Stand-in for the periodicals catalogue site bk.11185.cn, which can't be reached here: a small
 * server on 127.0.0.1 that searches and pages the made-up periodicals of stubs/site/periodicals.tsv,
 * shows each one's detail page and serves a plain image for each cover, in the markup that the app
 * parses. The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 * Alone, from the project's root: java -cp target/test-classes catalog.CatalogSite [port]
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CatalogSite {

	/** The page size when a request gives none: a broad key such as "报" spans three pages. */
	static final int DEFAULT_PAGE_SIZE = 3;
	static final String SITE = "http://bk.11185.cn";
	static final String[] PRICE_IDS = { "s_price", "q_price", "h_price", "y_price" };
	static final String[] PRICE_NAMES = { "零售价", "全年价", "半年价", "优惠价" };
	static final String[] HEADINGS = { "发行刊局", "发行年份", "标准刊号", "邮发编号", "期刊类别", "报刊种类" };

	/** Columns: code, name, cycle, the four prices, office, year, standard number, category, type, introduction. */
	private final List<String[]> rows = new ArrayList<>();
	private final HttpServer server;
	/** Every request's URI, in order of arrival. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public CatalogSite(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/site/periodicals.tsv"), UTF_8)) {
			rows.add(line.split("\t", -1));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		CatalogSite site = new CatalogSite(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("catalogue stand-in on 127.0.0.1:" + site.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		String path = uri.getPath();
		String type = "text/html; charset=UTF-8";
		byte[] body = null;
		String[] row;
		if (path.equals("/index/catalogSearch.do")) {
			body = search(query(uri)).getBytes(UTF_8);
		} else if (path.startsWith("/detail/") && (row = find(path, ".html")) != null) {
			body = detail(row).getBytes(UTF_8);
		} else if (path.startsWith("/cover/") && (row = find(path, ".png")) != null) {
			body = cover(row);
			type = "image/png";
		}
		int status = body == null ? 404 : 200;
		if (body == null) {
			body = "<html><body>404</body></html>".getBytes(UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> params = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
			}
		}
		return params;
	}

	/** The row whose code the last path segment names, before its extension. */
	private String[] find(String path, String extension) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		for (String[] row : rows) {
			if (name.equals(row[0] + extension)) {
				return row;
			}
		}
		return null;
	}

	/** A key matches a name that contains it or a postal code that equals it. */
	private String search(Map<String, String> params) {
		String key = params.getOrDefault("searchKey", "");
		List<String[]> found = new ArrayList<>();
		for (String[] row : rows) {
			if (row[1].contains(key) || row[0].equals(key)) {
				found.add(row);
			}
		}
		if (found.isEmpty()) {
			return "<html><body><p>没有找到符合条件的报刊</p></body></html>";
		}
		int size = Integer.parseInt(params.getOrDefault("page_size", "" + DEFAULT_PAGE_SIZE));
		int page = Integer.parseInt(params.getOrDefault("page", "1"));
		int pages = (found.size() + size - 1) / size;
		StringBuilder html = new StringBuilder("<html><body><div class=\"fr_list\"><ul>");
		for (int i = (page - 1) * size; i < Math.min(page * size, found.size()); i++) {
			String[] row = found.get(i);
			html.append("<li><div class=\"captify\"><div class=\"imgBox\"><a href=\"").append(SITE)
					.append("/detail/").append(row[0]).append(".html\"><img src=\"").append(SITE)
					.append("/cover/").append(row[0]).append(".png\"></a></div><div class=\"caption\"><span>")
					.append(row[0]).append(' ').append(row[2]).append("</span></div></div><p class=\"p-name\">")
					.append(row[1]).append("</p><p class=\"p-price\">全年定价：").append(row[4])
					.append("元</p></li>");
		}
		return html.append("</ul></div><input type=\"hidden\" id=\"pageCountPage\" value=\"").append(found.size())
				.append("\"><input type=\"hidden\" id=\"__page_size\" value=\"").append(size)
				.append("\"><input type=\"hidden\" id=\"_page_count_hi\" value=\"").append(pages)
				.append("\"></body></html>").toString();
	}

	/** A field that the row lacks is left out of the page. */
	private static String detail(String[] row) {
		StringBuilder html = new StringBuilder("<html><body><div class=\"mazinfo\"><h1>").append(row[1]).append("</h1>");
		for (int i = 0; i < PRICE_IDS.length; i++) {
			if (!row[3 + i].isEmpty()) {
				html.append("<p>").append(PRICE_NAMES[i]).append("：<span id=\"").append(PRICE_IDS[i]).append("\">")
						.append(row[3 + i]).append("元</span></p>");
			}
		}
		html.append("</div><div class=\"mazinfocase\">");
		String[] values = { row[7], row[8], row[9], row[0], row[10], row[11] };
		for (int i = 0; i < HEADINGS.length; i++) {
			if (!values[i].isEmpty()) {
				html.append("<h2>").append(HEADINGS[i]).append("：").append(values[i]).append("</h2>");
			}
		}
		return html.append("<p>").append(row[12]).append("</p></div></body></html>").toString();
	}

	/** A solid image in a colour of its own for each periodical. */
	private static byte[] cover(String[] row) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(row[0].hashCode() | 0x404040).getRGB();
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 80; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
