// Stand-in for the WebAnalytics hit server and the SID server, which can't be had here.
// Start: java stubs/StatsStubServer.java PORT
//   POST /app/hit  a JSON object with an "actions" array: 200, printed as one line; else 400.
//   POST /app/sid  form body gsid_cookie=OLD: {"sid":"id=ID|t=T|te=TE"}, ID kept from a
//                  well-formed OLD, else new; T now in seconds; TE one SID lifetime later.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsStubServer {
	static final long SID_LIFETIME_S = 1800;
	static final Pattern SID = Pattern.compile("id=([\\w-]+)\\|t=\\d+(\\.\\d+)?\\|te=\\d+(\\.\\d+)?");
	static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/app/hit", StatsStubServer::hit);
		server.createContext("/app/sid", StatsStubServer::sid);
		server.start();
		System.out.println("listening on 127.0.0.1:" + args[0]);
	}

	static void hit(HttpExchange exchange) throws IOException {
		String body = body(exchange);
		boolean valid;
		try {
			Object json = new Json(body).document();
			valid = json instanceof Map && ((Map<?, ?>) json).get("actions") instanceof List;
		} catch (RuntimeException e) {
			valid = false;
		}
		if (valid) {
			System.out.println(body.replaceAll("[\r\n]", " "));
		}
		answer(exchange, valid ? 200 : 400, valid ? "{}" : "{\"error\":\"not a batch\"}");
	}

	static void sid(HttpExchange exchange) throws IOException {
		String old = "";
		for (String field : body(exchange).split("&")) {
			if (field.startsWith("gsid_cookie=")) {
				old = URLDecoder.decode(field.substring("gsid_cookie=".length()), StandardCharsets.UTF_8);
			}
		}
		Matcher matcher = SID.matcher(old);
		String id = matcher.matches() ? matcher.group(1) : UUID.randomUUID().toString().replace("-", "");
		long now = System.currentTimeMillis() / 1000;
		answer(exchange, 200, "{\"sid\":\"id=" + id + "|t=" + now + "|te=" + (now + SID_LIFETIME_S) + "\"}");
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		final String text;
		int pos;

		Json(String text) {
			this.text = text;
		}

		Object document() {
			Object value = value();
			skipSpace();
			if (pos != text.length()) throw new IllegalArgumentException("trailing text at " + pos);
			return value;
		}

		Object value() {
			skipSpace();
			if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				if (!consume('}')) {
					do {
						skipSpace();
						String key = string();
						expect(':');
						map.put(key, value());
					} while (consume(','));
					expect('}');
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				if (!consume(']')) {
					do {
						list.add(value());
					} while (consume(','));
					expect(']');
				}
				return list;
			}
			if (c == '"') return string();
			for (String word : new String[] {"true", "false", "null"}) {
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word;
				}
			}
			Matcher number = NUMBER.matcher(text).region(pos, text.length());
			if (!number.lookingAt()) throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
			pos = number.end();
			return Double.parseDouble(number.group());
		}

		String string() {
			if (pos >= text.length() || text.charAt(pos) != '"') throw new IllegalArgumentException("string expected at " + pos);
			StringBuilder out = new StringBuilder();
			pos++;
			while (pos < text.length() && text.charAt(pos) != '"') {
				char c = text.charAt(pos++);
				if (c == '\\') {
					char escaped = text.charAt(pos++);
					if (escaped == 'u') {
						out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
					} else {
						out.append(switch (escaped) {
							case 'n' -> '\n';
							case 't' -> '\t';
							case 'r' -> '\r';
							case 'b' -> '\b';
							case 'f' -> '\f';
							default -> escaped;
						});
					}
				} else {
					out.append(c);
				}
			}
			expect('"');
			return out.toString();
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		}

		boolean consume(char c) {
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!consume(c)) throw new IllegalArgumentException("'" + c + "' expected at " + pos);
		}
	}
}
