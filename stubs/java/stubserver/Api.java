/*
 * Part of the stand-in for the microblog service (see MicroBlogServer): the API at
 * http://api.microblog.example/ as the app's client (com.veldevan.MicroBlog.twitter.Twitter and
 * twitter.http.HttpClient) calls it, with its state in memory. Only what the app's client calls.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Keeps the whole service in memory: users, posts, comments, messages and follows, filled once by
 * load from a seed map and then changed by handle, which maps each request path to one endpoint.
 * Every endpoint except the token call and the public timeline first finds the caller by the
 * request's token and secret through me. The code's own failures are thrown as Fail, carrying an
 * HTTP status. Lists come back newest first, either through page, which applies since_id, max_id,
 * count and page, or through cursorPage for the follow graphs. Ids come from counters, and times
 * come from the real clock except while the seed loads.
 */
class Api {
	static final String IMG = "http://img.microblog.example/";

	/** A failure answered as {"error": msg} with the given HTTP status. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	/** One request: its path under the API root, its parameters and uploaded files. */
	static class Req {
		String path, token, secret;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, MicroBlogServer.Blob> files = new HashMap<String, MicroBlogServer.Blob>();

		String get(String name) {
			return params.get(name);
		}

		String need(String name) {
			String v = params.get(name);
			if (v == null)
				throw new Fail(400, "missing parameter " + name);
			return v;
		}

		long num(String name, long def) {
			String v = params.get(name);
			if (v == null || v.length() == 0)
				return def;
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				throw new Fail(400, "bad parameter " + name);
			}
		}

		long needNum(String name) {
			need(name);
			return num(name, 0);
		}
	}

	static class User {
		int id;
		String login, password, name, gender = "n", location = "", description = "";
		String avatar, token, secret;
		boolean verified;
		int unreadComments, unreadMentions, unreadDm;
		Set<Long> favourites = new LinkedHashSet<Long>();
	}

	static class Post {
		long id, time;
		User user;
		String text, pic;
		Double lat, lon;
		Post root;
		boolean deleted;
	}

	static class Comment {
		long id, time;
		Post status;
		User user;
		String text;
		Comment reply;
	}

	static class Message {
		long id, time;
		User from, to;
		String text;
	}

	final MicroBlogServer server;
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final TreeMap<Long, Post> posts = new TreeMap<Long, Post>();
	final TreeMap<Long, Comment> comments = new TreeMap<Long, Comment>();
	final TreeMap<Long, Message> messages = new TreeMap<Long, Message>();
	/** Follows as {follower, followed}, oldest first. */
	final List<int[]> follows = new ArrayList<int[]>();
	long nextPost = 10001, nextComment = 501, nextMessage = 801;
	/** While the seed loads, the time of the next object; 0 afterwards (the real time). */
	long seedClock;

	Api(MicroBlogServer server) {
		this.server = server;
	}

	long now() {
		if (seedClock == 0)
			return System.currentTimeMillis();
		return seedClock += 60000;
	}

	// ---- seed ----

	@SuppressWarnings("unchecked")
	void load(Map<String, Object> seed) {
		List<Object> us = list(seed, "users"), ps = list(seed, "statuses"), cs = list(seed, "comments"),
				ms = list(seed, "messages"), fs = list(seed, "favorites");
		seedClock = System.currentTimeMillis() - 60000L * (1 + ps.size() + cs.size() + ms.size());
		for (Object o : us) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = ((Number) m.get("id")).intValue();
			u.login = (String) m.get("login");
			u.password = (String) m.get("password");
			u.name = (String) m.get("name");
			if (m.get("gender") != null)
				u.gender = (String) m.get("gender");
			if (m.get("location") != null)
				u.location = (String) m.get("location");
			if (m.get("description") != null)
				u.description = (String) m.get("description");
			u.verified = Boolean.TRUE.equals(m.get("verified"));
			users.put(u.id, u);
		}
		for (Object o : us) {
			Map<String, Object> m = (Map<String, Object>) o;
			for (Object f : list(m, "follows"))
				follow(user(((Number) m.get("id")).intValue()), user(((Number) f).intValue()));
		}
		for (Object o : ps) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (m.get("id") != null)
				nextPost = Math.max(nextPost, ((Number) m.get("id")).longValue());
			Post rt = m.get("repost") == null ? null : post(((Number) m.get("repost")).longValue(), 404);
			post(user(((Number) m.get("user")).intValue()), (String) m.get("text"), dbl(m.get("lat")),
					dbl(m.get("long")), null, rt);
		}
		for (Object o : cs) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (m.get("id") != null)
				nextComment = Math.max(nextComment, ((Number) m.get("id")).longValue());
			Comment reply = m.get("reply") == null ? null : comments.get(((Number) m.get("reply")).longValue());
			comment(user(((Number) m.get("user")).intValue()), post(((Number) m.get("status")).longValue(), 404),
					(String) m.get("text"), reply);
		}
		for (Object o : ms) {
			Map<String, Object> m = (Map<String, Object>) o;
			message(user(((Number) m.get("from")).intValue()), user(((Number) m.get("to")).intValue()),
					(String) m.get("text"));
		}
		for (Object o : fs) {
			Map<String, Object> m = (Map<String, Object>) o;
			user(((Number) m.get("user")).intValue()).favourites.add(((Number) m.get("status")).longValue());
		}
		seedClock = 0;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? new ArrayList<Object>() : (List<Object>) v;
	}

	static Double dbl(Object v) {
		return v == null ? null : ((Number) v).doubleValue();
	}

	// ---- state changes ----

	Post post(User u, String text, Double lat, Double lon, String pic, Post repost) {
		Post p = new Post();
		p.id = nextPost++;
		p.time = now();
		p.user = u;
		p.text = text;
		p.lat = lat;
		p.lon = lon;
		p.pic = pic;
		p.root = repost == null ? null : repost.root != null ? repost.root : repost;
		posts.put(p.id, p);
		Set<String> named = mentions(text);
		for (User o : users.values())
			if (o != u && named.contains(o.name))
				o.unreadMentions++;
		return p;
	}

	Comment comment(User u, Post p, String text, Comment reply) {
		Comment c = new Comment();
		c.id = nextComment++;
		c.time = now();
		c.user = u;
		c.status = p;
		c.text = text;
		c.reply = reply;
		comments.put(c.id, c);
		if (p.user != u)
			p.user.unreadComments++;
		if (reply != null && reply.user != u && reply.user != p.user)
			reply.user.unreadComments++;
		return c;
	}

	Message message(User from, User to, String text) {
		Message m = new Message();
		m.id = nextMessage++;
		m.time = now();
		m.from = from;
		m.to = to;
		m.text = text;
		messages.put(m.id, m);
		to.unreadDm++;
		return m;
	}

	void follow(User from, User to) {
		if (!follows(from, to))
			follows.add(new int[] { from.id, to.id });
	}

	boolean follows(User from, User to) {
		for (int[] f : follows)
			if (f[0] == from.id && f[1] == to.id)
				return true;
		return false;
	}

	/** Ids of the users u follows (which = 0) or who follow u (which = 1), newest follow first. */
	List<Integer> graph(User u, int which) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i)[which] == u.id)
				ids.add(follows.get(i)[1 - which]);
		return ids;
	}

	static Set<String> mentions(String text) {
		Set<String> names = new LinkedHashSet<String>();
		int at = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			boolean end = Character.isWhitespace(c) || ":：,，。!！?？@)".indexOf(c) >= 0;
			if (at >= 0 && end) {
				if (i > at + 1)
					names.add(text.substring(at + 1, i));
				at = -1;
			}
			if (c == '@')
				at = i;
		}
		return names;
	}

	// ---- lookups ----

	User user(long id) {
		User u = users.get((int) id);
		if (u == null)
			throw new Fail(404, "no such user");
		return u;
	}

	User userNamed(String name) {
		for (User u : users.values())
			if (u.name.equals(name))
				return u;
		throw new Fail(404, "no such user");
	}

	/** A status that is not deleted; a Fail with the given status otherwise. */
	Post post(long id, int status) {
		Post p = posts.get(id);
		if (p == null || p.deleted)
			throw new Fail(status, "no such status");
		return p;
	}

	User me(Req r) {
		for (User u : users.values())
			if (u.token != null && u.token.equals(r.token) && u.secret.equals(r.secret))
				return u;
		throw new Fail(403, "auth failed: invalid token");
	}

	/** Paging (Twitter's Paging: since_id exclusive, max_id inclusive) over items given newest first. */
	static <T> List<Object> page(Collection<T> newestFirst, Function<T, Long> id, Predicate<T> keep,
			Function<T, Object> render, Req r, long defCount) {
		long since = r.num("since_id", 0), max = r.num("max_id", 0);
		long count = Math.max(1, Math.min(200, r.num("count", defCount)));
		long skip = (Math.max(1, r.num("page", 1)) - 1) * count;
		List<Object> out = new ArrayList<Object>();
		for (T t : newestFirst) {
			long i = id.apply(t);
			if (i <= since || (max > 0 && i > max) || !keep.test(t))
				continue;
			if (skip > 0)
				skip--;
			else if (out.size() < count)
				out.add(render.apply(t));
		}
		return out;
	}

	List<Object> statuses(Req r, Predicate<Post> keep, long defCount) {
		return page(posts.descendingMap().values(), p -> p.id, p -> !p.deleted && keep.test(p), this::json, r,
				defCount);
	}

	List<Object> comments(Req r, Predicate<Comment> keep) {
		return page(comments.descendingMap().values(), c -> c.id, keep, c -> json(c, false), r, 20);
	}

	List<Object> messages(Req r, Predicate<Message> keep) {
		return page(messages.descendingMap().values(), m -> m.id, keep, this::json, r, 20);
	}

	/** A page of ids or of users from the offset cursor on, with the next and previous cursors. */
	Map<String, Object> cursorPage(List<Integer> ids, Req r, long defCount, boolean asUsers) {
		int cursor = (int) Math.max(0, r.num("cursor", 0));
		int count = (int) Math.max(1, r.num("count", defCount));
		List<Object> items = new ArrayList<Object>();
		for (int i = cursor; i < ids.size() && i < cursor + count; i++)
			items.add(asUsers ? json(user(ids.get(i))) : ids.get(i));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(asUsers ? "users" : "ids", items);
		m.put("next_cursor", cursor + items.size() < ids.size() ? cursor + items.size() : 0);
		m.put("previous_cursor", Math.max(0, cursor - count));
		return m;
	}

	// ---- JSON shapes (as the client's model classes read them) ----

	Map<String, Object> json(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", u.id);
		m.put("name", u.name);
		m.put("location", u.location);
		m.put("gender", u.gender);
		m.put("description", u.description);
		m.put("profile_image_url", u.avatar != null ? u.avatar : IMG + "avatar/default" + u.id + ".png");
		m.put("friends_count", graph(u, 0).size());
		m.put("followers_count", graph(u, 1).size());
		int n = 0;
		String newest = null;
		for (Post p : posts.values())
			if (p.user == u && !p.deleted) {
				n++;
				newest = p.text;
			}
		m.put("statuses_count", n);
		m.put("verified", u.verified);
		m.put("status_text", newest);
		return m;
	}

	Map<String, Object> json(Post p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", p.id);
		m.put("text", p.text);
		m.put("created_at", p.time);
		m.put("source", "<a href=\"http://api.microblog.example/\">MicroBlog</a>");
		m.put("user", json(p.user));
		if (p.root != null)
			m.put("retweeted_status", json(p.root));
		if (p.pic != null) {
			m.put("thumbnail_pic", p.pic);
			m.put("bmiddle_pic", p.pic);
			m.put("original_pic", p.pic);
		}
		if (p.lat != null) {
			m.put("lat", p.lat);
			m.put("long", p.lon);
		}
		return m;
	}

	Map<String, Object> json(Comment c, boolean nested) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", c.id);
		m.put("text", c.text);
		m.put("created_at", c.time);
		m.put("user", json(c.user));
		if (!nested) {
			m.put("status", json(c.status));
			if (c.reply != null)
				m.put("reply_comment", json(c.reply, true));
		}
		return m;
	}

	Map<String, Object> json(Message d) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.id);
		m.put("text", d.text);
		m.put("created_at", d.time);
		m.put("sender", json(d.from));
		m.put("recipient", json(d.to));
		return m;
	}

	static Map<String, Object> relation(int id, boolean following, boolean followedBy) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.put("following", following);
		m.put("followed_by", followedBy);
		return m;
	}

	Map<String, Object> unread(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("comments", u.unreadComments);
		m.put("mentions", u.unreadMentions);
		m.put("dm", u.unreadDm);
		return m;
	}

	// ---- endpoints ----

	Object handle(Req r) {
		String path = r.path;
		if (path.equals("oauth/access_token")) {
			String login = r.get("username"), pw = r.get("password");
			for (User u : users.values())
				if (u.login.equals(login) && u.password.equals(pw)) {
					if (u.token == null) {
						u.token = UUID.randomUUID().toString();
						u.secret = UUID.randomUUID().toString();
					}
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("token", u.token);
					m.put("token_secret", u.secret);
					m.put("user_id", u.id);
					return m;
				}
			throw new Fail(403, "auth failed: password+error");
		}
		if (path.equals("statuses/public_timeline"))
			return statuses(r, p -> true, 20);
		final User me = me(r);
		switch (path) {
		case "statuses/friends_timeline":
			return statuses(r, p -> p.user == me || follows(me, p.user), 20);
		case "statuses/user_timeline": {
			User u = user(r.num("user_id", me.id));
			return statuses(r, p -> p.user == u, 20);
		}
		case "statuses/mentions":
			return statuses(r, p -> mentions(p.text).contains(me.name), 20);
		case "statuses/search": {
			String q = r.need("q").toLowerCase();
			return statuses(r, p -> p.text.toLowerCase().contains(q), 20);
		}
		case "statuses/counts": {
			Post p = posts.get(r.needNum("id"));
			if (p == null)
				throw new Fail(404, "no such status");
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", p.id);
			int n = 0;
			for (Comment c : comments.values())
				if (c.status == p)
					n++;
			m.put("comments", n);
			n = 0;
			for (Post o : posts.values())
				if (o.root == p && !o.deleted)
					n++;
			m.put("rt", n);
			return m;
		}
		case "statuses/update":
		case "statuses/upload": {
			String text = r.need("status");
			Double lat = null, lon = null;
			if (r.get("lat") != null || r.get("long") != null)
				try {
					lat = Double.valueOf(r.need("lat"));
					lon = Double.valueOf(r.need("long"));
				} catch (NumberFormatException e) {
					throw new Fail(400, "bad place");
				}
			if (lat != null && (Math.abs(lat) > 90 || Math.abs(lon) > 180))
				throw new Fail(400, "bad place");
			String pic = null;
			if (path.equals("statuses/upload")) {
				MicroBlogServer.Blob f = r.files.get("pic");
				if (f == null)
					throw new Fail(400, "missing picture pic");
				pic = server.store(f);
			}
			return json(post(me, text, lat, lon, pic, null));
		}
		case "statuses/repost": {
			Post p = post(r.needNum("id"), 404);
			String text = r.get("status") == null ? "" : r.get("status");
			Post np = post(me, text, null, null, null, p);
			if (r.num("is_comment", 0) == 1)
				comment(me, p, text, null);
			return json(np);
		}
		case "statuses/destroy": {
			Post p = post(r.needNum("id"), 400);
			if (p.user != me)
				throw new Fail(403, "not yours");
			p.deleted = true;
			return json(p);
		}
		case "favorites":
			return statuses(r, p -> me.favourites.contains(p.id), 20);
		case "favorites/create": {
			Post p = post(r.needNum("id"), 404);
			if (!me.favourites.add(p.id))
				throw new Fail(400, "already a favourite");
			return json(p);
		}
		case "favorites/destroy": {
			Post p = posts.get(r.needNum("id"));
			if (p == null || !me.favourites.remove(p.id))
				throw new Fail(400, "not a favourite");
			return json(p);
		}
		case "comments/show": {
			Post p = posts.get(r.needNum("id"));
			if (p == null)
				throw new Fail(404, "no such status");
			return comments(r, c -> c.status == p);
		}
		case "comments/to_me":
			return comments(r, c -> c.user != me && (c.status.user == me || (c.reply != null && c.reply.user == me)));
		case "comments/by_me":
			return comments(r, c -> c.user == me);
		case "comments/create": {
			Post p = post(r.needNum("id"), 404);
			String text = r.need("comment");
			Comment reply = null;
			if (r.get("cid") != null) {
				reply = comments.get(r.num("cid", 0));
				if (reply == null || reply.status != p)
					throw new Fail(400, "no such comment on that status");
			}
			return json(comment(me, p, text, reply), false);
		}
		case "comments/destroy": {
			Comment c = comments.get(r.needNum("id"));
			if (c == null)
				throw new Fail(400, "no such comment");
			if (c.user != me)
				throw new Fail(403, "not yours");
			comments.remove(c.id);
			return json(c, false);
		}
		case "direct_messages":
			return messages(r, m -> m.to == me);
		case "direct_messages/sent":
			return messages(r, m -> m.from == me);
		case "direct_messages/new": {
			User to = user(r.needNum("user_id"));
			return json(message(me, to, r.need("text")));
		}
		case "direct_messages/destroy": {
			Message m = messages.get(r.needNum("id"));
			if (m == null || (m.from != me && m.to != me))
				throw new Fail(400, "no such message");
			messages.remove(m.id);
			return json(m);
		}
		case "account/verify_credentials":
			return json(me);
		case "account/update_profile": {
			String name = r.get("name"), gender = r.get("gender"), prov = r.get("province"), city = r.get("city");
			if (name != null) {
				if (name.trim().length() == 0)
					throw new Fail(400, "empty name");
				for (User u : users.values())
					if (u != me && u.name.equals(name))
						throw new Fail(400, "name taken");
			}
			if (gender != null && !gender.matches("[mfn]"))
				throw new Fail(400, "bad gender");
			if (name != null)
				me.name = name;
			if (gender != null)
				me.gender = gender;
			if (prov != null || city != null)
				me.location = prov == null ? city : city == null ? prov : prov + " " + city;
			if (r.get("description") != null)
				me.description = r.get("description");
			return json(me);
		}
		case "account/update_profile_image": {
			MicroBlogServer.Blob f = r.files.get("image");
			if (f == null)
				throw new Fail(400, "missing picture image");
			me.avatar = server.store(f);
			return json(me);
		}
		case "users/show":
			return json(r.get("user_id") != null ? user(r.needNum("user_id")) : userNamed(r.need("name")));
		case "users/search": {
			String q = r.need("q").toLowerCase();
			List<User> desc = new ArrayList<User>(users.values());
			desc.sort((a, b) -> b.id - a.id);
			return page(desc, u -> (long) u.id, u -> u.name.toLowerCase().contains(q), this::json, r, 20);
		}
		case "friends/ids":
			return cursorPage(graph(user(r.num("user_id", me.id)), 0), r, 5000, false);
		case "followers/ids":
			return cursorPage(graph(user(r.num("user_id", me.id)), 1), r, 5000, false);
		case "friends/list":
			return cursorPage(graph(user(r.num("user_id", me.id)), 0), r, 20, true);
		case "followers/list":
			return cursorPage(graph(user(r.num("user_id", me.id)), 1), r, 20, true);
		case "friendships/show": {
			User t = user(r.needNum("target_id"));
			boolean iFollow = follows(me, t), heFollows = follows(t, me);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("source", relation(me.id, iFollow, heFollows));
			m.put("target", relation(t.id, heFollows, iFollow));
			return m;
		}
		case "friendships/create": {
			User t = user(r.needNum("user_id"));
			if (t == me)
				throw new Fail(400, "cannot follow oneself");
			follow(me, t);
			return json(t);
		}
		case "friendships/destroy": {
			User t = user(r.needNum("user_id"));
			follows.removeIf(f -> f[0] == me.id && f[1] == t.id);
			return json(t);
		}
		case "unread/clear": {
			long type = r.needNum("type");
			if (type == 1)
				me.unreadComments = 0;
			else if (type == 2)
				me.unreadMentions = 0;
			else if (type == 3)
				me.unreadDm = 0;
			else
				throw new Fail(400, "bad type");
			return unread(me);
		}
		}
		throw new Fail(404, "no such call");
	}
}
