package objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One queueing request handed over by another app.
 *
 * This class does the parsing and validates everything: parse() only returns
 * a request when problems() finds nothing. An unknown key, a missing item, an
 * over-long text value, or a malformed hash rejects the whole request.
 */
public final class Handoff {

	public static final String ACTION = "com.pelvinix.music_pitcher.action.HANDOFF";

	public static final String EXTRA = "handoff";

	public static final int MAX_ITEMS = 50;
	public static final int MAX_TEXT = 200;

	private static final String[] TOP_KEYS = {"v", "kind", "mode", "start", "items"};
	private static final String[] ITEM_KEYS = {"artist", "album", "title", "genre", "hash"};
	private static final String[] TEXT_KEYS = {"artist", "album", "title", "genre"};

	private static final Pattern HASH = Pattern.compile("^sha256:[0-9a-f]{64}$");
	private static final Pattern FORBIDDEN =
			Pattern.compile("[\\u0000-\\u001f\\u007f-\\u009f\\u202a-\\u202e\\u2066-\\u2069]");

	public enum Kind {SONG, ALBUM, ARTIST, GENRE, QUEUE}

	public enum Mode {REPLACE, NEXT}

	public final Kind kind;
	public final Mode mode;
	public final int start;
	public final List<Item> items;

	private Handoff(Kind kind, Mode mode, int start, List<Item> items) {
		this.kind = kind;
		this.mode = mode;
		this.start = start;
		this.items = Collections.unmodifiableList(items);
	}

	/** @return the parsed request, or null when the document is not a valid handoff. */
	public static Handoff parse(String json) {
		try {
			Object root = new Reader(json).document();
			if (!problems(root).isEmpty()) return null;
			Map<String, Object> top = (Map<String, Object>) root;
			Kind kind = Kind.valueOf(((String) top.get("kind")).toUpperCase(Locale.ROOT));
			Mode mode = top.containsKey("mode")
					? Mode.valueOf(((String) top.get("mode")).toUpperCase(Locale.ROOT))
					: Mode.REPLACE;
			int start = top.containsKey("start") ? ((BigDecimal) top.get("start")).intValueExact() : 0;
			List<Item> items = new ArrayList<>();
			for (Map<String, Object> item : (List<Map<String, Object>>) top.get("items"))
				items.add(new Item(
						(String) item.get("artist"), (String) item.get("album"),
						(String) item.get("title"), (String) item.get("genre"),
						(String) item.get("hash")));
			return new Handoff(kind, mode, start, items);
		} catch (Exception e) {
			return null;
		}
	}

	/** The reasons the document is not a valid handoff; empty when it is. */
	public static List<String> problems(String json) {
		try {
			return problems(new Reader(json).document());
		} catch (Exception e) {
			List<String> p = new ArrayList<>();
			p.add(": not JSON");
			return p;
		}
	}

	static List<String> problems(Object root) {
		List<String> p = new ArrayList<>();
		if (!(root instanceof Map)) {
			p.add(": must be an object");
			return p;
		}
		Map<?, ?> top = (Map<?, ?>) root;
		for (String key : (Set<String>) top.keySet())
			if (!in(TOP_KEYS, key)) p.add(key + ": unknown key");

		if (!isNumber(top.get("v"), 1)) p.add("v: must be 1");

		Object kind = top.get("kind");
		boolean kindOk = kind instanceof String
				&& in(new String[]{"song", "album", "artist", "genre", "queue"}, (String) kind);
		if (!kindOk) p.add("kind: unknown kind");

		if (top.containsKey("mode") && !(top.get("mode") instanceof String
				&& in(new String[]{"replace", "next"}, (String) top.get("mode"))))
			p.add("mode: must be replace or next");

		Object itemsValue = top.get("items");
		if (!(itemsValue instanceof List) || ((List<?>) itemsValue).isEmpty()
				|| ((List<?>) itemsValue).size() > MAX_ITEMS) {
			p.add("items: must hold 1 to " + MAX_ITEMS + " items");
		} else {
			List<?> items = (List<?>) itemsValue;
			if (top.containsKey("start")) {
				Object start = top.get("start");
				if (!(start instanceof BigDecimal)
						|| !isInteger((BigDecimal) start)
						|| ((BigDecimal) start).signum() < 0
						|| ((BigDecimal) start).compareTo(BigDecimal.valueOf(items.size())) >= 0)
					p.add("start: must be an index into items");
			}
			String k = kindOk ? (String) kind : null;
			for (int i = 0; i < items.size(); i++) {
				String where = "items[" + i + "]";
				if (!(items.get(i) instanceof Map)) {
					p.add(where + ": must be an object");
					continue;
				}
				Map<?, ?> item = (Map<?, ?>) items.get(i);
				for (String key : (Set<String>) item.keySet())
					if (!in(ITEM_KEYS, key)) p.add(where + "." + key + ": unknown key");
				for (String key : TEXT_KEYS) {
					if (!item.containsKey(key)) continue;
					String reason = textProblem(item.get(key));
					if (reason != null) p.add(where + "." + key + ": " + reason);
				}
				if (item.containsKey("hash") && !(item.get("hash") instanceof String
						&& HASH.matcher((String) item.get("hash")).matches()))
					p.add(where + ".hash: must be sha256: and 64 lowercase hex");
				boolean titleEnough = "song".equals(k) || "queue".equals(k);
				if (!item.containsKey("artist") && !item.containsKey("genre")
						&& !(titleEnough && item.containsKey("title")))
					p.add(where + (titleEnough
							? ": needs a title, an artist or a genre"
							: ": needs an artist or a genre"));
				if (("song".equals(k) || "queue".equals(k)) && !item.containsKey("title"))
					p.add(where + ".title: a " + k + " entry needs a title");
				if ("album".equals(k) && !item.containsKey("album"))
					p.add(where + ".album: an album entry needs an album");
				if ("genre".equals(k) && !item.containsKey("genre"))
					p.add(where + ".genre: a genre entry needs a genre");
			}
		}
		return p;
	}

	private static String textProblem(Object value) {
		if (!(value instanceof String)) return "must be text";
		String text = (String) value;
		int chars = text.codePointCount(0, text.length());
		if (chars < 1 || chars > MAX_TEXT) return "must be 1 to " + MAX_TEXT + " characters";
		if (FORBIDDEN.matcher(text).find()) return "must not contain control or direction characters";
		return null;
	}

	private static boolean isNumber(Object value, int expected) {
		return value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.valueOf(expected)) == 0;
	}

	private static boolean isInteger(BigDecimal value) {
		return value.signum() == 0 || value.scale() <= 0 || value.stripTrailingZeros().scale() <= 0;
	}

	private static boolean in(String[] set, String value) {
		for (String item : set) if (item.equals(value)) return true;
		return false;
	}

	public static final class Item {

		public final String artist;
		public final String album;
		public final String title;
		public final String genre;
		public final String hash;

		Item(String artist, String album, String title, String genre, String hash) {
			this.artist = artist;
			this.album = album;
			this.title = title;
			this.genre = genre;
			this.hash = hash;
		}
	}

	/**
	 * A strict JSON reader: no trailing commas, no comments, no duplicate
	 * keys, no leading zeros, and no nesting beyond 32 levels.
	 * Objects become maps, arrays lists, strings Strings, numbers BigDecimal,
	 * true and false Booleans, and null the NULL marker.
	 */
	static final class Reader {

		static final Object NULL = new Object();

		private static final int MAX_DEPTH = 32;

		private final String s;
		private int at;
		private int depth;

		Reader(String json) {
			if (json == null) throw new IllegalArgumentException("no text");
			s = json;
		}

		Object document() {
			Object value = value();
			space();
			if (at != s.length()) throw error("text after the value");
			return value;
		}

		private Object value() {
			space();
			if (at >= s.length()) throw error("end of text");
			char c = s.charAt(at);
			if (c == '{') return object();
			if (c == '[') return array();
			if (c == '"') return string();
			if (c == '-' || (c >= '0' && c <= '9')) return number();
			if (s.startsWith("true", at)) {at += 4; return Boolean.TRUE;}
			if (s.startsWith("false", at)) {at += 5; return Boolean.FALSE;}
			if (s.startsWith("null", at)) {at += 4; return NULL;}
			throw error("unexpected character");
		}

		private Map<String, Object> object() {
			if (++depth > MAX_DEPTH) throw error("too deep");
			at++;
			Map<String, Object> map = new LinkedHashMap<>();
			space();
			if (peek() == '}') {at++; depth--; return map;}
			while (true) {
				space();
				if (peek() != '"') throw error("key expected");
				String key = string();
				if (map.containsKey(key)) throw error("repeated key");
				space();
				if (peek() != ':') throw error("colon expected");
				at++;
				map.put(key, value());
				space();
				char c = peek();
				at++;
				if (c == '}') {depth--; return map;}
				if (c != ',') throw error("comma expected");
			}
		}

		private List<Object> array() {
			if (++depth > MAX_DEPTH) throw error("too deep");
			at++;
			List<Object> list = new ArrayList<>();
			space();
			if (peek() == ']') {at++; depth--; return list;}
			while (true) {
				list.add(value());
				space();
				char c = peek();
				at++;
				if (c == ']') {depth--; return list;}
				if (c != ',') throw error("comma expected");
			}
		}

		private String string() {
			at++;
			StringBuilder out = new StringBuilder();
			while (at < s.length()) {
				char c = s.charAt(at++);
				if (c == '"') return out.toString();
				if (c < 0x20) throw error("raw control character in a string");
				if (c != '\\') {out.append(c); continue;}
				if (at >= s.length()) throw error("unterminated escape");
				char e = s.charAt(at++);
				switch (e) {
					case '"': out.append('"'); break;
					case '\\': out.append('\\'); break;
					case '/': out.append('/'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'u':
						if (at + 4 > s.length()) throw error("short unicode escape");
						int code = 0;
						for (int i = 0; i < 4; i++) {
							int digit = Character.digit(s.charAt(at++), 16);
							if (digit < 0) throw error("bad unicode escape");
							code = code * 16 + digit;
						}
						out.append((char) code);
						break;
					default: throw error("bad escape");
				}
			}
			throw error("unterminated string");
		}

		private BigDecimal number() {
			int begin = at;
			if (peek() == '-') at++;
			if (peek() == '0') at++;
			else if (Character.isDigit(peek()) && peek() != '0')
				while (isDigit(peek())) at++;
			else throw error("bad number");
			if (peek() == '.') {
				at++;
				if (!isDigit(peek())) throw error("bad fraction");
				while (isDigit(peek())) at++;
			}
			if (peek() == 'e' || peek() == 'E') {
				at++;
				if (peek() == '+' || peek() == '-') at++;
				if (!isDigit(peek())) throw error("bad exponent");
				while (isDigit(peek())) at++;
			}
			return new BigDecimal(s.substring(begin, at));
		}

		private char peek() {
			return at < s.length() ? s.charAt(at) : (char) 0;
		}

		private void space() {
			while (at < s.length()) {
				char c = s.charAt(at);
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r') at++;
				else break;
			}
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + at);
		}

		private static boolean isDigit(char c) {
			return c >= '0' && c <= '9';
		}
	}
}
