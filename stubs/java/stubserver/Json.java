/*
 * Part of the stand-in for the microblog service (see MicroBlogServer).
 * A tiny JSON reader and writer, so that the stand-in needs no JSON library:
 * objects are LinkedHashMap<String,Object>, arrays List<Object>, numbers Long or
 * Double, plus String, Boolean and null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != text.length())
			throw j.error("trailing text");
		return v;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + p);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private Object value() {
		ws();
		if (p >= s.length())
			throw error("unexpected end");
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			p++;
			ws();
			if (s.charAt(p) == '}') {
				p++;
				return m;
			}
			while (true) {
				ws();
				if (s.charAt(p) != '"')
					throw error("key expected");
				String k = string();
				ws();
				if (s.charAt(p++) != ':')
					throw error("':' expected");
				m.put(k, value());
				ws();
				c = s.charAt(p++);
				if (c == '}')
					return m;
				if (c != ',')
					throw error("',' expected");
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			p++;
			ws();
			if (s.charAt(p) == ']') {
				p++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(p++);
				if (c == ']')
					return l;
				if (c != ',')
					throw error("',' expected");
			}
		}
		if (c == '"')
			return string();
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, p)) {
				p += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
			}
		int start = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0)
			p++;
		String num = s.substring(start, p);
		if (num.length() == 0)
			throw error("value expected");
		if (num.contains(".") || num.contains("e") || num.contains("E"))
			return Double.valueOf(num);
		return Long.valueOf(num);
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		p++;
		while (true) {
			char c = s.charAt(p++);
			if (c == '"')
				return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(p++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
				p += 4;
				break;
			default: b.append(c);
			}
		}
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object v, StringBuilder b) {
		if (v == null || v instanceof Boolean || v instanceof Number) {
			b.append(v);
		} else if (v instanceof Map) {
			b.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				quote(e.getKey(), b);
				b.append(':');
				write(e.getValue(), b);
				if (it.hasNext())
					b.append(',');
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			List<Object> l = (List<Object>) v;
			for (int i = 0; i < l.size(); i++) {
				if (i > 0)
					b.append(',');
				write(l.get(i), b);
			}
			b.append(']');
		} else {
			quote(v.toString(), b);
		}
	}

	private static void quote(String s, StringBuilder b) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}
}
