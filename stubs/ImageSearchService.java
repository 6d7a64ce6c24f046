// Stand-in for the gone image search service that FragmentHome's base_url names:
// it searches the image files of a folder and serves them, on 127.0.0.1.
//   java stubs/ImageSearchService.java <folder of images> <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ImageSearchService {

	// size classes by the longest side: up to 64 pixels an icon, ..., over 2000 huge
	static final String[] SIZES = {"icon", "small", "medium", "large", "xlarge", "xxlarge", "huge"};
	static final int[] SIZE_LIMITS = {64, 200, 400, 800, 1200, 2000, Integer.MAX_VALUE};
	// the colours FragmentHome offers, with their RGB
	static final String[] COLORS = {"black", "blue", "brown", "gray", "green", "orange", "pink", "purple", "red", "teal", "white", "yellow"};
	static final int[] RGB = {0x000000, 0x0000ff, 0x8b4513, 0x808080, 0x008000, 0xffa500, 0xffc0cb, 0x800080, 0xff0000, 0x008080, 0xffffff, 0xffff00};

	record Entry(File file, String title, int width, int height, String type, String size, String color) {}

	static List<Entry> entries = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		File[] files = new File(args[0]).listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			BufferedImage image = dot > 0 ? ImageIO.read(file) : null;
			if (image != null) {
				int size = 0;
				while (Math.max(image.getWidth(), image.getHeight()) > SIZE_LIMITS[size]) {
					size++;
				}
				entries.add(new Entry(file, name.substring(0, dot).replace('-', ' '), image.getWidth(), image.getHeight(),
						name.substring(dot + 1).toLowerCase().replace("jpeg", "jpg"), SIZES[size], colorOf(image)));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/ajax/services/search/images", exchange -> search(exchange));
		server.createContext("/images/", exchange -> serve(exchange, 0));
		server.createContext("/thumbs/", exchange -> serve(exchange, 96));
		server.start();
		System.out.println("ImageSearchService: " + entries.size() + " images on 127.0.0.1:" + args[1]);
	}

	// the named colour nearest to most pixels, over a grid of samples
	static String colorOf(BufferedImage image) {
		int[] votes = new int[COLORS.length];
		int most = 0;
		for (int y = 0; y < image.getHeight(); y += 1 + image.getHeight() / 50) {
			for (int x = 0; x < image.getWidth(); x += 1 + image.getWidth() / 50) {
				int pixel = image.getRGB(x, y), nearest = 0;
				for (int c = 1; c < RGB.length; c++) {
					if (distance(pixel, RGB[c]) < distance(pixel, RGB[nearest])) {
						nearest = c;
					}
				}
				if (++votes[nearest] > votes[most]) {
					most = nearest;
				}
			}
		}
		return COLORS[most];
	}

	static int distance(int a, int b) {
		int distance = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int d = (a >> shift & 0xff) - (b >> shift & 0xff);
			distance += d * d;
		}
		return distance;
	}

	static void search(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
		}
		String q = params.getOrDefault("q", "").toLowerCase().trim();
		if (q.isEmpty()) {
			reply(exchange, 400, "application/json", "{\"responseData\":null,\"responseDetails\":\"invalid query\"}".getBytes(UTF_8));
			return;
		}
		List<String> found = new ArrayList<>();
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		for (Entry entry : entries) {
			boolean match = params.getOrDefault("imgsz", entry.size()).equals(entry.size())
					&& params.getOrDefault("imgcolor", entry.color()).equals(entry.color())
					&& params.getOrDefault("as_filetype", entry.type()).equals(entry.type());
			for (String word : q.split("[-\\s]+")) {
				match &= entry.title().toLowerCase().contains(word);
			}
			if (match) {
				String file = URLEncoder.encode(entry.file().getName(), UTF_8).replace("+", "%20");
				found.add("{\"titleNoFormatting\":\"" + entry.title().replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\",\"width\":\"" + entry.width() + "\",\"height\":\"" + entry.height()
						+ "\",\"url\":\"" + host + "/images/" + file + "\",\"tbUrl\":\"" + host + "/thumbs/" + file + "\"}");
			}
		}
		int start = Math.min(Integer.parseInt(params.getOrDefault("start", "0")), found.size());
		int end = Math.min(start + Integer.parseInt(params.getOrDefault("rsz", "8")), found.size());
		String results = String.join(",", found.subList(start, end));
		reply(exchange, 200, "application/json", ("{\"responseData\":{\"results\":[" + results + "]}}").getBytes(UTF_8));
	}

	// the image as it is, or scaled to a thumbnail of at most the given side
	static void serve(HttpExchange exchange, int side) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		for (Entry entry : entries) {
			if (!entry.file().getName().equals(name)) {
				continue;
			}
			if (side == 0) {
				reply(exchange, 200, "image/" + entry.type().replace("jpg", "jpeg"), Files.readAllBytes(entry.file().toPath()));
				return;
			}
			double scale = Math.min(1, (double) side / Math.max(entry.width(), entry.height()));
			int width = Math.max(1, (int) (entry.width() * scale)), height = Math.max(1, (int) (entry.height() * scale));
			BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			small.createGraphics().drawImage(ImageIO.read(entry.file()), 0, 0, width, height, null);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(small, "png", png);
			reply(exchange, 200, "image/png", png.toByteArray());
			return;
		}
		reply(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

}
