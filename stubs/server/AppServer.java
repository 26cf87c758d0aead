// Stand-in for the site's index.php API (the real site cannot be had): a small HTTP server on the
// JDK's com.sun.net.httpserver. State lives in memory, loaded at start from
// stubs/appserver-data.json (paths relative to the working directory, the project root); every
// action the app calls answers {"code","message","data"} computed from that state, as the app's
// callers parse it (README.md). It also serves the files under
// stubs/www (images, /down/androidyv.txt, the update file). The SMS gateway is not rebuilt:
// member/sms makes the code, keeps each text in an outbox and prints it on the console.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {
	private static final String DATA = "stubs/appserver-data.json";
	private static final String WWW = "stubs/www";
	private static final String[] USER_INFO = { "id", "user", "gid", "u_name", "user_photo", "user_addr", "u_mobile", "email" };

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Object> db;
	private final Map<String, String> lastCode = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private final List<String> outbox = new ArrayList<String>();

	private AppServer(int port) throws IOException {
		byte[] data = Files.readAllBytes(new File(DATA).toPath());
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) Json.parse(new String(data, StandardCharsets.UTF_8));
		db = m;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "appserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server with fresh state from the data file, bound to 127.0.0.1:port. */
	public static AppServer start(int port) throws IOException {
		return new AppServer(port);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Every SMS text sent so far, oldest first. */
	public synchronized List<String> getSmsOutbox() {
		return Collections.unmodifiableList(new ArrayList<String>(outbox));
	}

	/** Empties one table of the state, e.g. "ads" for a site that has none (tests). */
	public synchronized void clear(String table) {
		t(table).clear();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("App server stand-in on http://127.0.0.1:" + port + "/ (data " + DATA + ", files " + WWW + ")");
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().toString();
			int q = raw.indexOf('?');
			String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
			if (path.equals("/index.php")) {
				Map<String, String> p = new HashMap<String, String>();
				if (q >= 0) {
					form(raw.substring(q + 1), p);
					p.remove("pass"); // passwords count only in a POST body, never in the address
					p.remove("pass1");
				}
				form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
				String answer;
				synchronized (this) {
					answer = Json.write(api(p));
				}
				send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else {
				file(ex, URLDecoder.decode(path, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void form(String text, Map<String, String> into) throws IOException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Serves a file under stubs/www; the version file gets this server's address filled in. */
	private void file(HttpExchange ex, String path) throws IOException {
		File root = new File(WWW).getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		String name = f.getName();
		if (name.equals("androidyv.txt")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + http.getAddress().getPort();
			}
			body = new String(body, StandardCharsets.UTF_8).replace("{base}", "http://" + host).getBytes(StandardCharsets.UTF_8);
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".mp4") ? "video/mp4"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
		send(ex, 200, type, body);
	}

	// ---- state helpers ----

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> t(String table) {
		Object l = db.get(table);
		if (l == null) {
			l = new ArrayList<Map<String, Object>>();
			db.put(table, l);
		}
		return (List<Map<String, Object>>) l;
	}

	private static String s(Map<String, Object> row, String key) {
		Object v = row == null ? null : row.get(key);
		return v == null ? "" : v.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Map<String, Object> row, String key) {
		Object v = row.get(key);
		if (!(v instanceof List)) {
			v = new ArrayList<Object>();
			row.put(key, v);
		}
		return (List<Object>) v;
	}

	private Map<String, Object> find(String table, String key, String value) {
		for (Map<String, Object> r : t(table)) {
			if (!value.isEmpty() && s(r, key).equals(value)) {
				return r;
			}
		}
		return null;
	}

	private Map<String, Object> insert(String table, Object... kv) {
		long max = 0;
		for (Map<String, Object> r : t(table)) {
			try {
				max = Math.max(max, Long.parseLong(s(r, "id")));
			} catch (NumberFormatException e) {
				// ids are numbers; anything else takes no part in numbering
			}
		}
		Map<String, Object> r = row("id", String.valueOf(max + 1));
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		r.put("addtime", now());
		t(table).add(r);
		return r;
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	private static Map<String, Object> pick(Map<String, Object> src, String... keys) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String k : keys) {
			r.put(k, s(src, k));
		}
		return r;
	}

	/** Newest first: by addtime, then by id. */
	private static List<Map<String, Object>> newest(List<Map<String, Object>> l) {
		List<Map<String, Object>> c = new ArrayList<Map<String, Object>>(l);
		c.sort((a, b) -> {
			int d = Long.compare(num(s(b, "addtime")), num(s(a, "addtime")));
			return d != 0 ? d : Long.compare(num(s(b, "id")), num(s(a, "id")));
		});
		return c;
	}

	private static long num(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private Map<String, Object> user(String id) {
		return find("users", "id", id);
	}

	/** The name a user is shown by: u_name, or the login when there is none. */
	private static String name(Map<String, Object> u) {
		return u == null ? "" : s(u, "u_name").isEmpty() ? s(u, "user") : s(u, "u_name");
	}

	/** The user's IM token: stable per user, as the site issues it once. */
	private static String token(Map<String, Object> u) {
		return "rx" + s(u, "id") + "t" + Integer.toHexString((s(u, "user") + "#" + s(u, "id")).hashCode() & 0xfffffff);
	}

	private static boolean isVip(Map<String, Object> u) {
		return u != null && (s(u, "gid").equals("3") || s(u, "gid").equals("4"));
	}

	private static Map<String, Object> answer(String code, String message, Object data) {
		return row("code", code, "message", message, "data", data == null ? "" : data);
	}

	private static Map<String, Object> ok(String message, Object data) {
		return answer("200", message, data);
	}

	private static Map<String, Object> no(String code, String message) {
		return answer(code, message, null);
	}

	// ---- rows as the app reads them ----

	private Map<String, Object> art(Map<String, Object> a) {
		Map<String, Object> r = pick(a, "id", "tid", "title", "description", "body", "litpic", "addtime", "mgold", "xz", "hits", "images");
		int comments = 0, favs = 0;
		for (Map<String, Object> c : t("comments")) {
			comments += s(c, "aid").equals(s(a, "id")) ? 1 : 0;
		}
		for (Map<String, Object> f : t("favorites")) {
			favs += s(f, "kind").equals("article") && s(f, "aid").equals(s(a, "id")) ? 1 : 0;
		}
		if (s(a, "tid").equals("24")) {
			r.put("hits", String.valueOf(comments)); // the interaction list shows hits as its comment count
		}
		r.put("article_sc", String.valueOf(favs));
		r.put("article_collect", String.valueOf(comments));
		r.put("user", name(user(s(a, "uid"))));
		return r;
	}

	private Map<String, Object> prod(Map<String, Object> p) {
		Map<String, Object> r = pick(p, "id", "tid", "lx", "title", "litpic", "price", "jiaoshi", "description", "body", "s_url", "sksj", "addtime", "vip_only");
		r.put("user", s(user(s(p, "uid")), "user"));
		return r;
	}

	private Map<String, Object> comment(Map<String, Object> c) {
		Map<String, Object> r = pick(c, "id", "aid", "body", "addtime");
		r.put("user", name(user(s(c, "uid"))));
		return r;
	}

	// ---- the API ----

	private Map<String, Object> api(Map<String, String> p) {
		String c = get(p, "c"), a = get(p, "a"), id = get(p, "id");
		Map<String, Object> me = user(id);
		switch (c + "/" + a) {
		case "member/sms": return sms(get(p, "mobile"));
		case "member/reg": return reg(p);
		case "member/login": return login(get(p, "user"), get(p, "pass"));
		case "member/reset_password_dx": return resetPassword(get(p, "user"), get(p, "pass1"), get(p, "code"));
		case "member/token_sx":
			return me == null ? no("404", "用户不存在") : ok("获取成功", row("token", token(me)));
		case "member/":
			return me == null ? no("404", "用户不存在") : ok("获取成功", pick(me, USER_INFO));
		case "member/myinfo": return myinfo(me, p);
		case "member/list_friend": return friends(me);
		case "member/seach_email": return searchEmail(me, get(p, "email").trim());
		case "member/add_friend": return addFriend(me, user(get(p, "fid")));
		case "member/messagePublish": return publish(user(get(p, "fromUserId")), get(p, "toUserId"), get(p, "content"));
		case "member/group_join": return groupJoin(me, find("products", "id", get(p, "gid")));
		case "member/myorder": return myOrders(me);
		case "member/zl_list":
		case "article/type": return articles(get(p, "tid"));
		case "member/mylist": return myArticles(me, get(p, "tid").isEmpty() ? "4" : get(p, "tid"));
		case "member/mydel": return deleteArticle(me, get(p, "aid"));
		case "member/myadd": return saveArticle(me, p);
		case "member/mycomment":
		case "member/childcomment": return myComments(me, a.equals("mycomment"));
		case "member/shipin_add": return addCourse(me, p);
		case "member/shipin_search": return courses(me);
		case "member/shipin_del": return deleteCourse(me, get(p, "sid"));
		case "ads/": return ads(get(p, "taid"));
		case "article/": return article(get(p, "id"));
		case "comment/list": return comments(get(p, "aid"));
		case "comment/add": return addComment(me, get(p, "aid"), get(p, "body"));
		case "product/type": return products(get(p, "tid"), get(p, "lx"));
		case "product/": return product(get(p, "id"));
		case "pay/order": return order(me, find("products", "id", get(p, "sid")));
		case "member_favorites/sc_goods_add": return addFavorite(me, get(p, "goods_id"));
		case "member_favorites/sc_goods_list": return favorites(me, "goods");
		case "member_favorites/sc_ar_list": return favorites(me, "article");
		case "message/add": return feedback(me, p);
		case "im/whois": return whois(get(p, "token"));
		case "im/send": return imSend(whoseToken(get(p, "token")), get(p, "type"), get(p, "target"), get(p, "content"));
		case "im/messages": return imMessages(whoseToken(get(p, "token")), get(p, "type"), get(p, "target"));
		case "im/conversations": return conversations(whoseToken(get(p, "token")));
		default: return no("404", "未知的操作：c=" + c + " a=" + a);
		}
	}

	private static String get(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	// -- accounts --

	private Map<String, Object> sms(String mobile) {
		if (mobile.trim().isEmpty()) {
			return no("300", "请填写手机号码");
		}
		String code = String.valueOf(1000 + random.nextInt(9000)); // made here, checked at reg and reset
		String text = "SMS to " + mobile.trim() + ": 您的验证码是 " + code;
		outbox.add(text);
		lastCode.put(mobile.trim(), code);
		System.out.println(text);
		return ok("验证码已发送，请注意查收短信", "");
	}

	private Map<String, Object> reg(Map<String, String> p) {
		String login = get(p, "user").trim(), mobile = get(p, "u_mobile").trim(), pass = get(p, "pass1");
		if (login.isEmpty() || pass.isEmpty()) {
			return no("300", "请填写手机号码和密码");
		}
		if (find("users", "user", login) != null) {
			return no("301", "该手机号已注册，请直接登录");
		}
		if (!get(p, "vercode").trim().equals(lastCode.get(mobile))) {
			return no("302", "验证码不正确");
		}
		lastCode.remove(mobile);
		Map<String, Object> u = insert("users", "user", login, "password", pass, "gid", "1", "u_name", "",
				"user_photo", "", "user_addr", "", "u_mobile", mobile, "email", get(p, "email").trim(), "im", "1",
				"friends", new ArrayList<Object>(), "groups", new ArrayList<Object>());
		Map<String, Object> d = pick(u, "id", "user", "gid");
		d.put("token", token(u));
		return ok("注册成功", d);
	}

	private Map<String, Object> login(String login, String pass) {
		Map<String, Object> u = find("users", "user", login.trim());
		if (u == null || !s(u, "password").equals(pass)) {
			return no("300", "用户名或密码错误");
		}
		Map<String, Object> d = pick(u, "user", "id", "gid");
		d.put("token", token(u));
		return ok("登录成功", d);
	}

	private Map<String, Object> resetPassword(String login, String pass, String code) {
		Map<String, Object> u = find("users", "user", login.trim());
		if (u == null) {
			return no("404", "该手机号还没有注册");
		}
		if (pass.length() < 6) {
			return no("300", "密码至少6位");
		}
		String mobile = lastCode.containsKey(login.trim()) ? login.trim() : s(u, "u_mobile");
		if (!lastCode.containsKey(mobile)) {
			return no("301", "请先获取短信验证码");
		}
		if (!code.trim().equals(lastCode.get(mobile))) {
			return no("302", "验证码不正确");
		}
		lastCode.remove(mobile);
		u.put("password", pass);
		return ok("密码修改成功", "");
	}

	private Map<String, Object> myinfo(Map<String, Object> me, Map<String, String> p) {
		if (me == null) {
			return no("404", "用户不存在");
		}
		if (!get(p, "go").equals("1")) {
			return ok("获取成功", pick(me, USER_INFO));
		}
		for (String k : new String[] { "u_name", "user_addr", "u_mobile", "user_photo" }) {
			// an empty photo means "keep the one there is": the edit screens send user_photo ""
			if (p.containsKey(k) && !(k.equals("user_photo") && get(p, k).trim().isEmpty())) {
				me.put(k, get(p, k).trim());
			}
		}
		return ok("修改成功", "");
	}

	// -- friends and IM --

	private Map<String, Object> friends(Map<String, Object> me) {
		if (me == null) {
			return no("404", "用户不存在");
		}
		List<Object> out = new ArrayList<Object>();
		for (Object fid : list(me, "friends")) {
			Map<String, Object> f = user(fid.toString());
			if (f != null) {
				Map<String, Object> r = pick(f, "id", "user", "u_name", "user_photo", "addtime");
				// the friends tab loads the photo as it comes: a full address
				r.put("user_photo", s(f, "user_photo").isEmpty() ? "" : "http://127.0.0.1:" + http.getAddress().getPort() + s(f, "user_photo"));
				r.put("status", "1");
				r.put("prop6", s(f, "im").equals("1") ? s(f, "id") : ""); // the friend's chat id, empty when not opened
				out.add(r);
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> searchEmail(Map<String, Object> me, String email) {
		if (email.isEmpty()) {
			return no("300", "请输入要查找的邮箱");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : t("users")) {
			if (u != me && s(u, "email").toLowerCase().contains(email.toLowerCase())) {
				Map<String, Object> r = pick(u, "id", "user", "u_name", "user_photo");
				r.put("hy", me != null && list(me, "friends").contains(s(u, "id")) ? "1" : "0");
				out.add(r);
			}
		}
		return out.isEmpty() ? no("404", "没有找到该邮箱的用户") : ok("查找成功", out);
	}

	private Map<String, Object> addFriend(Map<String, Object> me, Map<String, Object> f) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (f == null) {
			return no("404", "该用户不存在");
		}
		if (f == me) {
			return no("300", "不能添加自己为好友");
		}
		if (list(me, "friends").contains(s(f, "id"))) {
			return no("301", "你们已经是好友了");
		}
		list(me, "friends").add(s(f, "id"));
		if (!list(f, "friends").contains(s(me, "id"))) {
			list(f, "friends").add(s(me, "id"));
		}
		return ok("添加好友成功", "");
	}

	private Map<String, Object> publish(Map<String, Object> from, String to, String content) {
		if (from == null) {
			return no("401", "请先登录");
		}
		if (content.trim().isEmpty()) {
			return no("300", "请输入群发内容");
		}
		List<Map<String, Object>> receivers = new ArrayList<Map<String, Object>>();
		for (String n : to.split(",")) {
			Map<String, Object> u = n.trim().isEmpty() ? null : find("users", "u_name", n.trim());
			// the app's directory names a user "u_name(user)": the login in brackets
			u = u != null ? u : find("users", "user", n.trim().replaceAll("^.*\\((.+)\\)$", "$1"));
			if (u != null && !receivers.contains(u)) {
				receivers.add(u);
			}
		}
		if (receivers.isEmpty()) {
			return no("404", "没有找到接收人");
		}
		for (Map<String, Object> u : receivers) {
			insert("im", "from", s(from, "id"), "type", "private", "target", s(u, "id"), "content", content);
		}
		return ok("群发成功，共发送" + receivers.size() + "人", "");
	}

	private Map<String, Object> whoseToken(String token) {
		for (Map<String, Object> u : t("users")) {
			if (token(u).equals(token.trim())) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> whois(String token) {
		Map<String, Object> u = whoseToken(token);
		return u == null ? no("404", "无效的token") : ok("获取成功", row("userId", s(u, "id")));
	}

	private static boolean privateType(String type) {
		return type.equals("private");
	}

	private Map<String, Object> imSend(Map<String, Object> me, String type, String target, String content) {
		if (me == null) {
			return no("404", "无效的token");
		}
		if (!privateType(type) && !type.equals("group") && !type.equals("discussion")) {
			return no("300", "未知的会话类型");
		}
		if (target.trim().isEmpty() || (privateType(type) && user(target.trim()) == null)) {
			return no("404", "会话对象不存在");
		}
		if (content.trim().isEmpty()) {
			return no("300", "请输入消息内容");
		}
		insert("im", "from", s(me, "id"), "type", type, "target", target.trim(), "content", content);
		return ok("发送成功", "");
	}

	/** A classroom's group and discussion chats are one conversation. */
	private static String kind(String type) {
		return type.equals("discussion") ? "group" : type;
	}

	/** Whether message m belongs to the conversation (type, target) seen by user me. */
	private boolean inConversation(Map<String, Object> m, String me, String type, String target) {
		if (!kind(s(m, "type")).equals(kind(type))) {
			return false;
		}
		if (privateType(type)) {
			return s(m, "from").equals(me) && s(m, "target").equals(target)
					|| s(m, "from").equals(target) && s(m, "target").equals(me);
		}
		return s(m, "target").equals(target);
	}

	private Map<String, Object> imMessages(Map<String, Object> me, String type, String target) {
		if (me == null) {
			return no("404", "无效的token");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> m : t("im")) { // kept in the order they were sent
			if (inConversation(m, s(me, "id"), type, target.trim())) {
				Map<String, Object> r = pick(m, "from", "content", "addtime");
				r.put("name", name(user(s(m, "from"))));
				out.add(r);
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> conversations(Map<String, Object> me) {
		if (me == null) {
			return no("404", "无效的token");
		}
		String my = s(me, "id");
		Map<String, Map<String, Object>> latest = new LinkedHashMap<String, Map<String, Object>>();
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(t("im"));
		Collections.reverse(all);
		for (Map<String, Object> m : all) {
			String type = s(m, "type"), target;
			if (privateType(type)) {
				if (!s(m, "from").equals(my) && !s(m, "target").equals(my)) {
					continue;
				}
				target = s(m, "from").equals(my) ? s(m, "target") : s(m, "from");
			} else {
				target = s(m, "target");
				if (!s(m, "from").equals(my) && !list(me, "groups").contains(target)) {
					continue;
				}
			}
			// Rows are keyed by kind(type), so a group chat and a discussion chat on the same
			// target share one row. In RongCloud, conversation type and target id together name a
			// conversation, so those two stay separate.
			if (!latest.containsKey(kind(type) + "/" + target)) {
				Map<String, Object> p = find("products", "id", target);
				String title = privateType(type) ? name(user(target)) : p != null ? s(p, "title") : target;
				latest.put(kind(type) + "/" + target, row("type", type, "target", target, "title", title,
						"content", s(m, "content"), "addtime", s(m, "addtime")));
			}
		}
		return ok("获取成功", new ArrayList<Object>(latest.values()));
	}

	// -- classrooms, orders, favourites --

	private Map<String, Object> groupJoin(Map<String, Object> me, Map<String, Object> p) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (p == null) {
			return no("404", "该课堂不存在");
		}
		if (s(p, "lx").equals("1") && !isVip(me) && !s(p, "uid").equals(s(me, "id"))) {
			return s(p, "vip_only").equals("1") ? no("400", "该课堂只对VIP会员开放")
					: no("410", "该课堂需要先支付");
		}
		if (!list(me, "groups").contains(s(p, "id"))) {
			list(me, "groups").add(s(p, "id"));
		}
		return ok("加入课堂成功", "");
	}

	private Map<String, Object> order(Map<String, Object> me, Map<String, Object> p) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (p == null) {
			return no("404", "该商品不存在");
		}
		String kind = s(p, "tid").equals("35") ? "VIP会员" : s(p, "tid").equals("34") ? "课堂" : "视频";
		Map<String, Object> o = insert("orders", "uid", s(me, "id"), "sid", s(p, "id"), "state", "N",
				"goodstitle", s(p, "title"), "goodsprice", s(p, "price"), "litpic", s(p, "litpic"), "info", kind, "paytime", "");
		o.put("orderid", "RX" + s(o, "addtime") + s(o, "id"));
		Map<String, Object> r = ok("下单成功", row("orderid", s(o, "orderid"), "goodsname", s(p, "title")));
		r.put("goodsprice", s(p, "price"));
		return r;
	}

	private Map<String, Object> myOrders(Map<String, Object> me) {
		if (me == null) {
			return no("401", "请先登录");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> o : newest(t("orders"))) {
			if (s(o, "uid").equals(s(me, "id"))) {
				out.add(pick(o, "id", "orderid", "sid", "state", "info", "goodstitle", "goodsprice", "litpic", "addtime", "paytime"));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> addFavorite(Map<String, Object> me, String goods) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (find("products", "id", goods) == null) {
			return no("404", "该视频不存在");
		}
		for (Map<String, Object> f : t("favorites")) {
			if (s(f, "uid").equals(s(me, "id")) && s(f, "kind").equals("goods") && s(f, "aid").equals(goods)) {
				return no("300", "您已经收藏过了");
			}
		}
		insert("favorites", "uid", s(me, "id"), "kind", "goods", "aid", goods);
		return ok("收藏成功", "");
	}

	private Map<String, Object> favorites(Map<String, Object> me, String kind) {
		if (me == null) {
			return no("401", "请先登录");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> f : newest(t("favorites"))) {
			Map<String, Object> item = find(kind.equals("goods") ? "products" : "articles", "id", s(f, "aid"));
			if (s(f, "uid").equals(s(me, "id")) && s(f, "kind").equals(kind) && item != null) {
				Map<String, Object> r = pick(item, "id", "title", "litpic", "description");
				r.put("addtime", s(f, "addtime"));
				out.add(r);
			}
		}
		return ok("获取成功", out);
	}

	// -- articles and comments --

	private Map<String, Object> articles(String tid) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : newest(t("articles"))) {
			if (s(a, "tid").equals(tid)) {
				out.add(art(a));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> article(String id) {
		Map<String, Object> a = find("articles", "id", id);
		if (a == null) {
			return no("404", "文章不存在");
		}
		a.put("hits", String.valueOf(num(s(a, "hits")) + 1));
		return ok("获取成功", art(a));
	}

	private Map<String, Object> myArticles(Map<String, Object> me, String tid) {
		if (me == null) {
			return no("401", "请先登录");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : newest(t("articles"))) {
			if (s(a, "uid").equals(s(me, "id")) && s(a, "tid").equals(tid)) {
				out.add(art(a));
			}
		}
		return out.isEmpty() ? row("code", "200", "message", "暂无文章", "data", null) : ok("获取成功", out); // none: data null
	}

	private Map<String, Object> deleteArticle(Map<String, Object> me, String aid) {
		Map<String, Object> a = find("articles", "id", aid);
		if (a == null) {
			return no("404", "文章不存在");
		}
		if (me == null || !s(a, "uid").equals(s(me, "id"))) {
			return no("403", "只能删除自己的文章");
		}
		t("articles").remove(a);
		return ok("删除成功", "");
	}

	private Map<String, Object> saveArticle(Map<String, Object> me, Map<String, String> p) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (get(p, "title").trim().isEmpty()) {
			return no("300", "请输入标题");
		}
		Map<String, Object> a = find("articles", "id", get(p, "aid"));
		if (!get(p, "aid").isEmpty() && (a == null || !s(a, "uid").equals(s(me, "id")))) {
			return no("403", "只能修改自己的文章");
		}
		if (a == null) {
			a = insert("articles", "tid", get(p, "tid").isEmpty() ? "4" : get(p, "tid"), "uid", s(me, "id"),
					"litpic", "", "hits", "0", "mgold", "0", "xz", "0", "images", "");
		}
		for (String k : new String[] { "title", "description", "body" }) {
			a.put(k, get(p, k).trim());
		}
		return ok(get(p, "aid").isEmpty() ? "发布成功" : "修改成功", row("id", s(a, "id")));
	}

	private Map<String, Object> comments(String aid) {
		if (find("articles", "id", aid) == null) {
			return no("404", "文章不存在");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : newest(t("comments"))) {
			if (s(c, "aid").equals(aid)) {
				out.add(comment(c));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> addComment(Map<String, Object> me, String aid, String body) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (find("articles", "id", aid) == null) {
			return no("404", "文章不存在");
		}
		if (body.trim().isEmpty()) {
			return no("300", "请输入评论内容");
		}
		insert("comments", "aid", aid, "uid", s(me, "id"), "body", body.trim());
		return ok("评论成功", "");
	}

	/** mine: the comments the user wrote; otherwise the comments others wrote on the user's articles. */
	private Map<String, Object> myComments(Map<String, Object> me, boolean mine) {
		if (me == null) {
			return no("401", "请先登录");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : newest(t("comments"))) {
			boolean byMe = s(c, "uid").equals(s(me, "id"));
			boolean onMine = s(find("articles", "id", s(c, "aid")), "uid").equals(s(me, "id"));
			if (mine ? byMe : onMine && !byMe) {
				out.add(comment(c));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> ads(String taid) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> ad : t("ads")) {
			if (s(ad, "taid").equals(taid)) {
				out.add(pick(ad, "id", "title", "adfile", "url"));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> feedback(Map<String, Object> me, Map<String, String> p) {
		if (get(p, "body").trim().isEmpty()) {
			return no("300", "请输入留言内容");
		}
		insert("guestbook", "uid", me == null ? "" : s(me, "id"), "tid", get(p, "tid"), "title", get(p, "title"), "body", get(p, "body"));
		return ok("留言成功，感谢您的反馈", "");
	}

	// -- products and courses --

	private Map<String, Object> products(String tid, String lx) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : newest(t("products"))) {
			if (s(p, "tid").equals(tid) && (lx.isEmpty() || s(p, "lx").equals(lx))) {
				out.add(prod(p));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> product(String id) {
		Map<String, Object> p = find("products", "id", id);
		return p == null ? no("404", "该视频不存在") : ok("获取成功", prod(p));
	}

	private Map<String, Object> addCourse(Map<String, Object> me, Map<String, String> p) {
		if (me == null) {
			return no("401", "请先登录");
		}
		if (!s(me, "gid").equals("4")) {
			return no("403", "只有老师可以创建课程");
		}
		if (get(p, "title").trim().isEmpty()) {
			return no("300", "请输入课程名称");
		}
		String price = get(p, "price").trim().isEmpty() ? "0" : get(p, "price").trim();
		String when = get(p, "sksj").trim();
		insert("products", "tid", "34", "lx", get(p, "lx"), "uid", s(me, "id"), "title", get(p, "title").trim(),
				"price", price, "jiaoshi", get(p, "js").trim().isEmpty() ? name(me) : get(p, "js").trim(), "sksj", when,
				"description", "上课时间：" + when, "body", "上课时间：" + when, "litpic", "", "s_url", "", "vip_only", "0");
		return ok("课程创建成功", "");
	}

	private Map<String, Object> courses(Map<String, Object> me) {
		if (me == null) {
			return no("401", "请先登录");
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : newest(t("products"))) {
			if (s(p, "tid").equals("34") && s(p, "uid").equals(s(me, "id"))) {
				out.add(prod(p));
			}
		}
		return ok("获取成功", out);
	}

	private Map<String, Object> deleteCourse(Map<String, Object> me, String sid) {
		for (Iterator<Map<String, Object>> it = t("products").iterator(); it.hasNext();) {
			Map<String, Object> p = it.next();
			if (s(p, "id").equals(sid)) {
				if (me == null || !s(p, "uid").equals(s(me, "id"))) {
					return no("403", "只能删除自己的课程");
				}
				it.remove();
				return ok("删除成功", "");
			}
		}
		return no("404", "该课程不存在");
	}
}
