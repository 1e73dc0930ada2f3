// API server replacement (test sources): every "<method>/<subMethod>" the app calls, each answer
// computed from the request and the Store.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Endpoints {

	static final int INVALID_TOKEN = 1003;
	static final int BAD_PARAMS = 1001;
	static final int NOT_ALLOWED = 1005;
	static final int CLOSED = 1006;
	static final int WRONG_LOGIN = 1010;
	static final int NAME_TAKEN = 1011;
	static final int MAIL_TAKEN = 1012;
	static final int NOT_FOUND = 1708;
	static final int NO_TEAMS = 1709;

	private static final int FEED_PAGE = 8;
	private static final int NEWS_PAGE = 10;
	private static final int USER_PAGE = 6;
	private static final int COMMENTS_PAGE = 10;
	private static final int TOPICS_PAGE = 20;
	private static final int POSTS_PAGE = 20;
	private static final int SEARCH_PAGE = 50;

	private final Store s;

	Endpoints(Store s) {
		this.s = s;
	}

	static final class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: its params ("" for missing, empty or "null") and uploaded files. */
	static final class Req {
		final Map<String, String> params;
		final Map<String, byte[]> files;

		Req(Map<String, String> params, Map<String, byte[]> files) {
			this.params = params;
			this.files = files;
		}

		String p(String key) {
			String v = params.get(key);
			return v == null || v.equalsIgnoreCase("null") ? "" : v.trim();
		}

		String p(String... keys) {
			for (String k : keys) if (!p(k).isEmpty()) return p(k);
			return "";
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(p(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		String page() {
			return p("page_fanscup_id");
		}
	}

	static JSONObject envelope(String code, String message, Object data) {
		try {
			JSONObject o = new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
			if (data != null) o.put("data", data);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject error(int code, String message) {
		return envelope(Integer.toString(code), message == null ? "" : message, null);
	}

	byte[] image(String file) {
		synchronized (s) {
			return s.images.get(file.endsWith(".png") ? file.substring(0, file.length() - 4) : file);
		}
	}

	JSONObject call(String method, String sub, Map<String, String> params, Map<String, byte[]> files) {
		synchronized (s) {
			try {
				return envelope("200", "", route(method, sub, new Req(params, files)));
			} catch (ApiError e) {
				return error(e.code, e.getMessage());
			} catch (JSONException e) {
				return error(500, e.toString());
			}
		}
	}

	// ---------------------------------------------------------------- tokens

	/** The token's user; guests (no token or "dummyToken") get null when the read is public. */
	private JSONObject user(Req r, boolean publicRead) throws ApiError {
		String t = r.p("token");
		if (t.isEmpty() || t.equals("dummyToken")) {
			if (publicRead) return null;
			throw new ApiError(INVALID_TOKEN, "Invalid token");
		}
		JSONObject u = s.user(s.tokens.get(t));
		if (u == null) throw new ApiError(INVALID_TOKEN, "Invalid token");
		return u;
	}

	private JSONObject me(Req r) throws ApiError {
		return user(r, false);
	}

	private static String need(Req r, String key) throws ApiError {
		String v = r.p(key);
		if (v.isEmpty()) throw new ApiError(BAD_PARAMS, "Missing " + key);
		return v;
	}

	// ---------------------------------------------------------------- routes

	private Object route(String m, String sub, Req r) throws ApiError, JSONException {
		// The comment calls exist in every area (news, photos, videos, profile, match).
		switch (sub) {
			case "getcommentsfanscup": return getComments(m, r);
			case "insertcommentfanscup": return insertComment(m, r);
			case "getsubcommentsfanscup": return getSubComments(r);
			case "insertsubcommentfanscup": return insertSubComment(m, r);
			default: break;
		}
		switch (m + "/" + sub) {
			// auth
			case "auth/createphantom": return createPhantom(r);
			case "auth/loginuser": return login(r);
			case "auth/registeruser": return register(r);
			case "auth/fblogin": return fbLogin(r);
			case "auth/fbcheckusername": return Store.obj("username_ok", nameFree(r.p("username"), null) ? 1 : 0);
			case "auth/fbchangeusername": return fbChangeUsername(r);
			case "auth/logout": me(r); s.tokens.remove(r.p("token")); return new JSONObject();
			case "auth/setprofileview": return setProfileView(r);
			case "auth/setteamfav": return setTeamFav(r);
			case "auth/whosawprofile": return whoSawProfile(r);
			// main
			case "main/getconstants": return new JSONObject().put("type", s.constants);
			case "main/getcountrycode": return Store.obj("type", s.country);
			case "main/getinteractionphrase": user(r, true); return s.phrase;
			case "main/getsitefeed": return siteFeed(r);
			case "main/wizardsearchteams": return search(s.teams, r.p("query"), true);
			case "main/wizardsearchplayer": return search(s.players, r.p("query"), false);
			case "player/getplayerfeed": return playerFeed(r);
			// match
			case "match/getteamlistfanscupfollow": return teamListFollow(r);
			case "match/getcalendarfanscup": return calendar(r);
			case "match/getresultsfanscup": return results(r);
			case "match/getclassificationfanscup": return classification(r);
			case "match/getmatchfanscup": return matchDetail(r);
			// news
			case "news/getlistfanscup": return newsList(r);
			case "news/getdetailfanscup": return newsDetail(r);
			case "news/likeitfanscup": return like(s.news, r, true);
			case "news/dislikeitfanscup": return like(s.news, r, false);
			// photos and videos
			case "photos/getphotofanscup": return mediaDetail(r);
			case "photos/likephotofanscup":
			case "videos/likevideofanscup": return like(s.media, r, true);
			case "photos/dislikephotofanscup":
			case "videos/dislikevideofanscup": return like(s.media, r, false);
			case "photos/getalbumsfanscup": return albums(r, "photo");
			case "videos/getalbumsvideofanscup": return albums(r, "video");
			case "photos/getalbumphotosfanscup":
			case "videos/getalbumvideosfanscup": return albumItems(r);
			case "photos/uploadphotofanscup": return upload(r, "photo");
			case "videos/uploadvideofanscup": return upload(r, "video");
			// profile
			case "profile/changephotouser": return changeImage(r, "photo");
			case "profile/changebackgrounduser": return changeImage(r, "background");
			case "profile/createtransaction": return createTransaction(r);
			case "profile/getabout": return about(r);
			case "profile/getdataprofile": return dataProfile(r);
			case "profile/getmatchesfollows": return matchesFollows(r);
			case "profile/getnewsuserfanscup": return userNews(r);
			case "profile/getnummessageforuserfanscup": return numMessages(r);
			case "profile/getphotosuserfanscup": return userMedia(r, "photo");
			case "profile/getvideosuserfanscup": return userMedia(r, "video");
			case "profile/getuserfanscup": return userFanscup(r);
			case "profile/getuserfeed": return userFeed(r);
			case "profile/getusersearch": return userSearch(r);
			case "profile/insertfollow": return insertFollow(r);
			case "profile/removefollow": return removeFollow(r);
			case "profile/setmessageforuserfanscup": return writeOnWall(r);
			case "profile/setmessagereadfanscup": return wallRead(r);
			case "profile/setteamnotification": return setTeamNotification(r);
			// forum
			case "forum/getforum": return forum(r);
			case "forum/gettopics": return topics(r);
			case "forum/getposts": return posts(r);
			case "forum/inserttopic": return insertTopic(r);
			case "forum/insertpost": return insertPost(r);
			// messages
			case "messages/getuserconversations": return conversations(r);
			case "messages/getusersconversation": return conversation(r);
			case "messages/setconversationread": return conversationRead(r);
			case "messages/writemessagetouser": return writeMessage(r);
			// poll, shouts
			case "poll/getpollfanscup": return poll(r, false);
			case "poll/votepollfanscup": return poll(r, true);
			case "shouts/getshoutsfanscup": return shouts(r);
			case "shouts/insertshoutfanscup": return insertShout(r);
			default: throw new ApiError(404, "No such method: " + m + "/" + sub);
		}
	}

	// ---------------------------------------------------------------- auth

	private JSONObject newUser(String name, boolean phantom) throws JSONException {
		String id = s.id();
		JSONObject u = Store.obj("id", id, "user_name", name == null ? "guest" + id : name, "premium", "0",
				"gold", "false", "team", "", "points", 0, "notif", new JSONObject(), "why", new JSONArray(),
				"teams", new JSONArray(), "players", new JSONArray(), "phantom", phantom, "online", true);
		s.users.add(u);
		return u;
	}

	private JSONObject session(JSONObject u) {
		return Store.obj("token", s.newToken(u.optString("id")), "uid", u.optString("id"), "user_id", u.optString("id"),
				"user_name", u.optString("user_name"));
	}

	private boolean nameFree(String name, JSONObject self) {
		if (name.length() < 3 || name.length() > 14) return false;
		for (JSONObject u : s.users) {
			if (u != self && u.optString("user_name").equalsIgnoreCase(name)) return false;
		}
		return true;
	}

	private void follow(JSONObject u, String type, String ids) throws JSONException {
		JSONArray list = u.getJSONArray("TEAM".equalsIgnoreCase(type) ? "teams" : "players");
		for (String id : ids.split(",")) {
			id = id.trim();
			boolean known = "TEAM".equalsIgnoreCase(type) ? s.team(id) != null : s.player(id) != null;
			if (known && !Store.has(list, id)) list.put(id);
		}
	}

	private Object createPhantom(Req r) throws JSONException {
		JSONObject u = newUser(null, true);
		follow(u, "TEAM", r.p("teams"));
		follow(u, "PLAYER", r.p("players"));
		JSONArray teams = u.getJSONArray("teams");
		if (teams.length() > 0) u.put("team", teams.getString(0));
		return session(u);
	}

	private Object login(Req r) throws ApiError {
		JSONObject u = Store.find(s.users, "user_name", r.p("user_name", "username"));
		if (u == null || u.optBoolean("phantom") || u.optString("password").isEmpty()
				|| !u.optString("password").equals(r.p("password"))) {
			throw new ApiError(WRONG_LOGIN, "Wrong user name or password");
		}
		return session(u);
	}

	private Object register(Req r) throws ApiError, JSONException {
		String name = r.p("user_name", "username");
		String mail = r.p("email");
		if (name.length() < 3 || name.length() > 14 || mail.indexOf('@') < 1 || r.p("password").isEmpty()) {
			throw new ApiError(BAD_PARAMS, "Invalid user name, e-mail or password");
		}
		if (!nameFree(name, null)) throw new ApiError(NAME_TAKEN, "User name taken");
		for (JSONObject u : s.users) {
			if (u.optString("email").equalsIgnoreCase(mail)) throw new ApiError(MAIL_TAKEN, "E-mail already registered");
		}
		JSONObject u = newUser(name, false);
		u.put("password", r.p("password")).put("email", mail);
		return session(u);
	}

	private Object fbLogin(Req r) throws ApiError, JSONException {
		String fbId = need(r, "fb_id");
		if (r.p("fb_token").isEmpty()) throw new ApiError(BAD_PARAMS, "Missing fb_token");
		JSONObject u = Store.find(s.users, "fb_id", fbId);
		int isNew = 0;
		if (u == null) {
			String mail = r.p("email");
			u = mail.isEmpty() ? null : Store.find(s.users, "email", mail);
			if (u == null || u.optBoolean("phantom")) {
				String base = r.p("first_name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
				u = newUser(null, false);
				String name = (base.length() < 3 ? "fan" + base : base);
				name = name.substring(0, Math.min(name.length(), 9)) + u.optString("id");
				u.put("user_name", name).put("email", mail).put("real_name", r.p("first_name")).put("surname", r.p("last_name"))
						.put("sex", r.p("gender"));
				if (r.i("bd_year", 0) > 0) {
					u.put("born", String.format(Locale.ROOT, "%04d-%02d-%02d", r.i("bd_year", 0), r.i("bd_month", 1), r.i("bd_day", 1)));
				}
				String fav = r.p("fk_team_fav");
				if (s.team(fav) != null) {
					u.put("team", fav);
					follow(u, "TEAM", fav);
				}
				isNew = 1;
			}
			u.put("fb_id", fbId);
		}
		JSONObject o = session(u);
		o.put("username", u.optString("user_name")).put("new_user", isNew);
		return o;
	}

	private Object fbChangeUsername(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String name = r.p("username");
		if (!nameFree(name, u)) return Store.obj("name_change", 0, "token", r.p("token"));
		u.put("user_name", name);
		s.tokens.remove(r.p("token"));
		JSONObject o = session(u);
		o.put("name_change", 1);
		return o;
	}

	private Object setProfileView(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String target = need(r, "user_id_target");
		if (s.user(target) == null) throw new ApiError(NOT_FOUND, "No such user");
		if (!target.equals(u.optString("id")) && !u.optBoolean("phantom")) {
			s.views.add(Store.obj("viewer", u.optString("id"), "target", target, "date", Store.now()));
		}
		return new JSONObject();
	}

	private Object setTeamFav(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String team = need(r, "page_fanscup_id");
		if (s.team(team) == null) throw new ApiError(NOT_FOUND, "No such team");
		u.put("team", team);
		follow(u, "TEAM", team);
		return new JSONObject();
	}

	private Object whoSawProfile(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		if (!s.premium(u)) throw new ApiError(NOT_ALLOWED, "Premium only");
		JSONArray out = new JSONArray();
		List<String> seen = new ArrayList<>();
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		for (JSONObject v : Store.newestFirst(Store.where(s.views, "target", u.optString("id")))) {
			JSONObject viewer = s.user(v.optString("viewer"));
			if (viewer == null || seen.contains(viewer.optString("id"))) continue;
			seen.add(viewer.optString("id"));
			out.put(s.userListItem(viewer, f.format(new java.util.Date(Store.time(v.optString("date"))))));
		}
		return new JSONObject().put("gossip_users", out);
	}

	// ---------------------------------------------------------------- search, follows, notifications

	private Object search(List<JSONObject> list, String query, boolean teams) throws JSONException {
		JSONArray out = new JSONArray();
		String q = query.toLowerCase(Locale.ROOT);
		for (JSONObject o : list) {
			boolean hit = q.isEmpty() ? o.optBoolean("featured") : o.optString("name").toLowerCase(Locale.ROOT).contains(q);
			if (hit) out.put(teams ? s.teamItem(o) : s.playerItem(o));
		}
		return new JSONObject().put("records", out);
	}

	private Object insertFollow(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String type = need(r, "type");
		follow(u, type, r.p("ids", "id"));
		return new JSONObject();
	}

	private Object removeFollow(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		boolean team = "TEAM".equalsIgnoreCase(need(r, "type"));
		String id = need(r, "id");
		if (team && id.equals(u.optString("team"))) throw new ApiError(NOT_ALLOWED, "The favourite team cannot be unfollowed");
		Store.remove(u.getJSONArray(team ? "teams" : "players"), id);
		return new JSONObject();
	}

	private JSONObject notif(JSONObject u, String team) throws JSONException {
		JSONObject all = u.optJSONObject("notif");
		if (all == null) u.put("notif", all = new JSONObject());
		JSONObject n = all.optJSONObject(team);
		if (n == null) all.put(team, n = new JSONObject().put("partido", 1).put("noticia", 1));
		return n;
	}

	private Object teamListFollow(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		JSONArray out = new JSONArray();
		for (JSONObject t : s.teams) {
			String id = t.optString("id");
			if (!Store.has(u.optJSONArray("teams"), id) && !id.equals(u.optString("team"))) continue;
			JSONObject n = notif(u, id);
			out.put(s.teamItem(t).put("partido", n.optInt("partido")).put("noticia", n.optInt("noticia")));
		}
		if (out.length() == 0) throw new ApiError(NO_TEAMS, "No followed teams");
		return out;
	}

	private Object setTeamNotification(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String team = need(r, "page_fanscup_id");
		if (s.team(team) == null) throw new ApiError(NOT_FOUND, "No such team");
		notif(u, team).put("news".equalsIgnoreCase(r.p("type")) ? "noticia" : "partido", r.i("value", 0) == 0 ? 0 : 1);
		return new JSONObject();
	}

	// ---------------------------------------------------------------- feeds

	private static final class Entry {
		final String key;
		final String date;
		final JSONObject json;

		Entry(String key, String date, JSONObject json) {
			this.key = key;
			this.date = date;
			this.json = json;
		}
	}

	private void addNews(List<Entry> l, JSONObject n, JSONObject viewer) {
		l.add(new Entry("new" + n.optString("id"), n.optString("date"), s.feedNews(n, viewer)));
	}

	private void addMedia(List<Entry> l, JSONObject m, JSONObject viewer) {
		l.add(new Entry(m.optString("kind") + m.optString("id"), m.optString("date"), s.feedMedia(m, viewer)));
	}

	/** A page of feed items, newest first; "last" is the offset of the next page, "false" on the final page. */
	private Object feedPage(List<Entry> entries, Req r) throws JSONException {
		Collections.sort(entries, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return Long.compare(Store.time(b.date), Store.time(a.date));
			}
		});
		int from = Math.max(0, r.i("last", 0));
		JSONObject feed = new JSONObject();
		JSONObject page = new JSONObject().put("step_feed_api", 0).put("repeat", 0);
		if (from >= entries.size()) {
			page.put("last", "false");
		} else {
			int to = Math.min(entries.size(), from + FEED_PAGE);
			for (Entry e : entries.subList(from, to)) feed.put(e.key, new JSONArray().put(e.json));
			page.put("last", to < entries.size() ? Integer.toString(to) : "false");
		}
		page.put("feed", feed);
		return new JSONObject().put("feed", page);
	}

	private Object siteFeed(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String team = r.page();
		List<Entry> l = new ArrayList<>();
		for (JSONObject n : Store.where(s.news, "team", team)) addNews(l, n, viewer);
		for (JSONObject m : Store.where(s.media, "team", team)) addMedia(l, m, viewer);
		return feedPage(l, r);
	}

	private Object playerFeed(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String player = r.p("player_id");
		List<Entry> l = new ArrayList<>();
		for (JSONObject n : Store.where(s.news, "player", player)) addNews(l, n, viewer);
		for (JSONObject m : Store.where(s.media, "player", player)) addMedia(l, m, viewer);
		return feedPage(l, r);
	}

	/** own=1: the user's wall (what they wrote or uploaded, messages to them); else what they follow. */
	private Object userFeed(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String uid = r.p("user_id");
		if (uid.isEmpty() && viewer != null) uid = viewer.optString("id");
		JSONObject u = s.user(uid);
		List<Entry> l = new ArrayList<>();
		if (u != null && "1".equals(r.p("own"))) {
			for (JSONObject n : Store.where(s.news, "user", uid)) addNews(l, n, viewer);
			for (JSONObject m : Store.where(s.media, "user", uid)) addMedia(l, m, viewer);
			for (JSONObject w : Store.where(s.wall, "to", uid)) {
				l.add(new Entry("message" + w.optString("id"), w.optString("date"), s.feedMessage(w)));
			}
		} else if (u != null) {
			JSONArray teams = u.optJSONArray("teams");
			JSONArray players = u.optJSONArray("players");
			for (JSONObject n : s.news) {
				if (Store.has(teams, n.optString("team")) || Store.has(players, n.optString("player"))) addNews(l, n, viewer);
			}
			for (JSONObject m : s.media) {
				if (Store.has(teams, m.optString("team")) || Store.has(players, m.optString("player"))) addMedia(l, m, viewer);
			}
		}
		return feedPage(l, r);
	}

	private Object writeOnWall(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String to = need(r, "user_id");
		if (s.user(to) == null) throw new ApiError(NOT_FOUND, "No such user");
		String body = need(r, "message");
		s.wall.add(Store.obj("id", s.id(), "from", u.optString("id"), "to", to, "body", body, "date", Store.now(),
				"read", to.equals(u.optString("id"))));
		return new JSONObject();
	}

	private Object wallRead(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		for (JSONObject w : Store.where(s.wall, "to", u.optString("id"))) w.put("read", true);
		return new JSONObject();
	}

	private Object numMessages(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = u.optString("id");
		int wall = 0, chats = 0;
		for (JSONObject w : Store.where(s.wall, "to", id)) if (!w.optBoolean("read")) wall++;
		for (JSONObject c : Store.where(s.chats, "to", id)) if (!c.optBoolean("read")) chats++;
		return new JSONObject().put("num_messages", wall).put("num_chats", chats);
	}

	// ---------------------------------------------------------------- news, photos, videos

	/** The request's page (numbered from 1) of a list. */
	private static List<JSONObject> page(List<JSONObject> all, Req r, int size) {
		int page = Math.max(1, r.i("page", 1));
		return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
	}

	private Object newsList(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String team = r.page();
		if (team.isEmpty() && viewer != null) team = viewer.optString("team");
		List<JSONObject> all = Store.newestFirst(Store.where(s.news, "team", team));
		JSONArray col = new JSONArray();
		for (JSONObject n : page(all, r, NEWS_PAGE)) col.put(s.newsItem(n, viewer));
		return new JSONObject().put("records", all.size()).put("step_news_api", 0).put("collection", col);
	}

	/**
	 * A purchase the app reports. No store can be asked whether it was paid, so none is accepted:
	 * it is kept as refused and the user's premium flag is left as it was.
	 */
	private Object createTransaction(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		s.transactions.add(Store.obj("user", u.optString("id"), "transaction", r.p("transaction"), "product_id", r.p("product_id"),
				"type", r.p("type"), "total", r.p("total"), "team", r.page(), "ok", false));
		return Store.obj("transaction_ok", false);
	}

	/** Test set-up (ApiServer.setPhrase): fields of the interaction phrase. */
	void setPhrase(String... keysAndValues) {
		synchronized (s) {
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				try {
					s.phrase.put(keysAndValues[i], keysAndValues[i + 1]);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	/** Test set-up (ApiServer.setPremium). */
	void setPremium(String userId, int daysLeft) {
		synchronized (s) {
			try {
				s.user(userId).put("premium", "1").put("end_premium", daysLeft);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/** The purchases reported so far (ApiServer.transactions). */
	List<JSONObject> transactions() {
		synchronized (s) {
			return new ArrayList<>(s.transactions);
		}
	}

	/** Test set-up (ApiServer.addNews): news in the seed's shape, dated before the seed's. */
	void addNews(String team, String user, int count) {
		synchronized (s) {
			for (int i = 1; i <= count; i++) {
				s.news.add(Store.obj("id", s.id(), "team", team, "player", "", "user", user,
						"date", String.format(Locale.ROOT, "%02d-04-2016 12:00", 29 - i), "src", "Club", "photo", false,
						"title", "More news " + i, "body", "Body of more news " + i + ".", "likes", new JSONArray()));
			}
		}
	}

	private Object newsDetail(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		JSONObject n = Store.find(s.news, "id", need(r, "id", "news_id"));
		if (n == null) throw new ApiError(NOT_FOUND, "No such news");
		return s.newsItem(n, viewer);
	}

	private static String need(Req r, String key, String alt) throws ApiError {
		String v = r.p(key, alt);
		if (v.isEmpty()) throw new ApiError(BAD_PARAMS, "Missing " + key);
		return v;
	}

	private Object mediaDetail(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		JSONObject m = Store.find(s.media, "id", need(r, "id", "photo_id"));
		if (m == null) throw new ApiError(NOT_FOUND, "No such item");
		return s.mediaItem(m, viewer);
	}

	/** A like or unlike by the token's user (an unknown token answers 1003, as everywhere). */
	private Object like(List<JSONObject> list, Req r, boolean on) throws ApiError, JSONException {
		JSONObject u = me(r);
		JSONObject item = Store.find(list, "id", need(r, "id"));
		if (item == null) throw new ApiError(NOT_FOUND, "No such item");
		JSONArray likes = item.getJSONArray("likes");
		Store.remove(likes, u.optString("id"));
		if (on) likes.put(u.optString("id"));
		return new JSONObject();
	}

	private Object albums(Req r, String kind) throws ApiError, JSONException {
		user(r, true);
		String player = r.p("player_id");
		JSONArray col = new JSONArray();
		for (JSONObject a : s.albums) {
			if (!a.optString("kind").equals(kind)) continue;
			boolean hit = player.isEmpty() ? a.optString("team").equals(r.page()) && a.optString("player").isEmpty()
					: a.optString("player").equals(player);
			if (hit) col.put(s.album(a));
		}
		return new JSONObject().put("records", col.length()).put("collection", col);
	}

	private Object albumItems(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String album = need(r, "album_id");
		if (Store.find(s.albums, "id", album) == null) throw new ApiError(NOT_FOUND, "No such album");
		List<JSONObject> all = Store.newestFirst(Store.where(s.media, "album", album));
		JSONArray col = new JSONArray();
		for (JSONObject m : page(all, r, NEWS_PAGE)) col.put(s.mediaItem(m, viewer));
		return new JSONObject().put("records", all.size()).put("collection", col);
	}

	/** Puts an upload into the team's "Uploads" album of that kind (made on first use). */
	private Object upload(Req r, String kind) throws ApiError, JSONException {
		JSONObject u = me(r);
		String team = r.page();
		if (team.isEmpty()) team = u.optString("team");
		if (s.team(team) == null) throw new ApiError(NOT_FOUND, "No such team");
		byte[] data = r.files.get("image");
		if (data == null || data.length == 0) throw new ApiError(BAD_PARAMS, "Missing file");
		JSONObject album = null;
		for (JSONObject a : s.albums) {
			if (a.optBoolean("uploads") && a.optString("team").equals(team) && a.optString("kind").equals(kind)) album = a;
		}
		if (album == null) {
			album = Store.obj("id", s.id(), "kind", kind, "team", team, "player", "", "title", "Uploads", "uploads", true);
			s.albums.add(album);
		}
		String id = s.id();
		String title = r.p("title");
		s.media.add(Store.obj("id", id, "kind", kind, "album", album.optString("id"), "team", team, "player", "",
				"user", u.optString("id"), "title", title.isEmpty() ? "Upload" : title, "date", Store.now(), "likes", new JSONArray()));
		if ("photo".equals(kind)) s.images.put("photo" + id, data);
		return new JSONObject();
	}

	private Object userNews(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		List<JSONObject> all = Store.newestFirst(Store.where(s.news, "user", r.p("user_id")));
		int from = Math.max(0, r.i("last", 0));
		int to = Math.min(all.size(), from + USER_PAGE);
		JSONArray col = new JSONArray();
		for (int i = from; i < to; i++) col.put(s.newsItem(all.get(i), viewer));
		return new JSONObject().put("last", to < all.size() ? Integer.toString(to) : "false").put("step_news_api", 3).put("collection", col);
	}

	private Object userMedia(Req r, String kind) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject m : Store.newestFirst(Store.where(s.media, "user", r.p("user_id")))) {
			if (m.optString("kind").equals(kind)) all.add(m);
		}
		int from = Math.max(0, r.i("last", 0));
		int to = Math.min(all.size(), from + USER_PAGE);
		JSONArray col = new JSONArray();
		for (int i = from; i < to; i++) col.put(s.mediaItem(all.get(i), viewer));
		// the final page has no next-page marker
		return new JSONObject().put("last", to < all.size() ? Integer.toString(to) : "").put("collection", col);
	}

	// ---------------------------------------------------------------- comments

	/** What a comment thread of this area hangs on must exist (news, photos, videos, profile, match). */
	private void checkItem(String area, String id) throws ApiError {
		boolean ok;
		switch (area) {
			case "news": ok = Store.find(s.news, "id", id) != null; break;
			case "photos":
			case "videos": ok = Store.find(s.media, "id", id) != null; break;
			case "profile": ok = Store.find(s.wall, "id", id) != null || s.user(id) != null; break;
			case "match": ok = Store.find(s.matches, "id", id) != null; break;
			default: ok = true; break;
		}
		if (!ok) throw new ApiError(NOT_FOUND, "No such item");
	}

	private List<JSONObject> thread(String area, String item) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : s.comments) {
			if (c.optString("kind").equals(area) && c.optString("item").equals(item) && c.optString("parent").isEmpty()) l.add(0, c);
		}
		// later writes first, so comments of the same minute come newest first too
		return Store.newestFirst(l);
	}

	private Object getComments(String area, Req r) throws ApiError, JSONException {
		user(r, true);
		String id = need(r, "id");
		checkItem(area, id);
		List<JSONObject> all = thread(area, id);
		JSONArray col = new JSONArray();
		for (JSONObject c : page(all, r, COMMENTS_PAGE)) col.put(s.comment(c));
		return new JSONObject().put("records", all.size()).put("total_records", all.size()).put("step_comments_api", 7)
				.put("collection", col);
	}

	private Object insertComment(String area, Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = need(r, "id");
		checkItem(area, id);
		String body = need(r, "body");
		s.comments.add(Store.obj("id", s.id(), "kind", area, "item", id, "user", u.optString("id"), "body", body,
				"date", Store.now(), "parent", ""));
		if ("profile".equals(area)) {
			// a comment on a wall message counts as a new message for the wall's owner
			JSONObject w = Store.find(s.wall, "id", id);
			if (w != null && !w.optString("to").equals(u.optString("id"))) w.put("read", false);
		}
		return new JSONObject();
	}

	private Object getSubComments(Req r) throws ApiError, JSONException {
		user(r, true);
		String parent = need(r, "comment_id");
		if (Store.find(s.comments, "id", parent) == null) throw new ApiError(NOT_FOUND, "No such comment");
		List<JSONObject> all = Store.where(s.comments, "parent", parent);
		Collections.reverse(all); // later writes first, so replies of the same minute come newest first too
		all = Store.newestFirst(all);
		JSONArray col = new JSONArray();
		for (JSONObject c : page(all, r, COMMENTS_PAGE)) col.put(s.comment(c));
		return new JSONObject().put("records", all.size()).put("total_records", all.size()).put("collection", col);
	}

	private Object insertSubComment(String area, Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		JSONObject parent = Store.find(s.comments, "id", need(r, "comment_id"));
		if (parent == null || !parent.optString("parent").isEmpty()) throw new ApiError(NOT_FOUND, "No such comment");
		String body = need(r, "body");
		s.comments.add(Store.obj("id", s.id(), "kind", parent.optString("kind"), "item", parent.optString("item"),
				"user", u.optString("id"), "body", body, "date", Store.now(), "parent", parent.optString("id")));
		return new JSONObject();
	}

	// ---------------------------------------------------------------- profile

	private Object dataProfile(Req r) throws ApiError, JSONException {
		JSONObject me = me(r);
		String name = r.p("user_name");
		JSONObject u = name.isEmpty() ? me : Store.find(s.users, "user_name", name);
		if (u == null) throw new ApiError(NOT_FOUND, "No such user");
		return s.userProfile(u, me);
	}

	private Object userFanscup(Req r) throws ApiError, JSONException {
		user(r, true);
		JSONObject u = s.user(need(r, "user_id"));
		if (u == null) throw new ApiError(NOT_FOUND, "No such user");
		return new JSONObject().put("user_data", s.userData(u));
	}

	private Object about(Req r) throws ApiError, JSONException {
		user(r, true);
		JSONObject u = s.user(need(r, "user_id"));
		if (u == null) throw new ApiError(NOT_FOUND, "No such user");
		JSONArray why = u.optJSONArray("why");
		JSONObject about = new JSONObject().put("user_born_date", u.optString("born")).put("why", why == null ? new JSONArray() : why);
		return new JSONObject().put("about", about);
	}

	private Object changeImage(Req r, String field) throws ApiError, JSONException {
		JSONObject u = me(r);
		if ("background".equals(field) && !s.premium(u)) throw new ApiError(NOT_ALLOWED, "Premium only");
		byte[] data = r.files.get("image");
		if (data == null || data.length == 0) throw new ApiError(BAD_PARAMS, "Missing image");
		String name = field + u.optString("id") + "_" + s.id();
		s.images.put(name, data);
		u.put(field, name);
		return new JSONObject();
	}

	private Object userSearch(Req r) throws ApiError, JSONException {
		JSONObject me = me(r);
		String name = r.p("user_name").toLowerCase(Locale.ROOT);
		int min = r.i("min_age", 0), max = r.i("max_age", 200);
		String gender = r.p("gender"), site = r.p("site_id");
		JSONArray out = new JSONArray();
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject u : s.users) {
			if (u == me || u.optBoolean("phantom")) continue;
			if (!name.isEmpty() && !u.optString("user_name").toLowerCase(Locale.ROOT).contains(name)) continue;
			if (!gender.isEmpty() && !gender.equals(u.optString("sex"))) continue;
			int age = -1;
			try {
				age = Integer.parseInt(Store.age(u));
			} catch (NumberFormatException e) {
				// no birth date
			}
			if ((r.i("min_age", -1) > 0 || r.i("max_age", -1) > 0) && (age < min || age > max)) continue;
			if ("1".equals(r.p("is_photo")) && u.optString("photo").isEmpty()) continue;
			if ("1".equals(r.p("is_online")) && !u.optBoolean("online")) continue;
			if (!site.isEmpty()) {
				JSONObject fav = s.team(u.optString("team"));
				if (fav == null || !site.equals(fav.optString("site_id"))) continue;
			}
			hits.add(u);
		}
		int from = Math.max(0, r.i("offset", 0));
		for (int i = from; i < Math.min(hits.size(), from + SEARCH_PAGE); i++) out.put(s.userListItem(hits.get(i), ""));
		// No (more) hits is a status, not an empty page: the app shows "no users found" only then.
		if (out.length() == 0) throw new ApiError(NOT_FOUND, "No users found");
		return out;
	}

	// ---------------------------------------------------------------- matches

	private List<JSONObject> teamMatches(String team) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : s.matches) {
			if (team == null || m.optString("home").equals(team) || m.optString("away").equals(team)) l.add(m);
		}
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(Store.time(a.optString("date")), Store.time(b.optString("date")));
			}
		});
		return l;
	}

	/** The match board: each team's last played and next match. */
	private Object matchesFollows(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		List<String> teams = new ArrayList<>();
		String page = r.p("page_fanscup_id", "site_id");
		if (!page.isEmpty()) {
			teams.add(page);
		} else if (viewer != null) {
			JSONArray t = viewer.optJSONArray("teams");
			for (int i = 0; t != null && i < t.length(); i++) teams.add(t.optString(i));
			if (!viewer.optString("team").isEmpty() && !teams.contains(viewer.optString("team"))) teams.add(0, viewer.optString("team"));
		}
		Map<String, JSONObject> board = new LinkedHashMap<>();
		for (String team : teams) {
			JSONObject last = null, next = null;
			for (JSONObject m : teamMatches(team)) {
				if (s.played(m)) last = m;
				else if (next == null) next = m;
			}
			if (last != null) board.put(last.optString("id"), last);
			if (next != null) board.put(next.optString("id"), next);
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : board.values()) out.put(s.match(m));
		return new JSONObject().put("partidos", out);
	}

	private Object calendar(Req r) throws ApiError, JSONException {
		user(r, true);
		String day = "";
		JSONArray out = new JSONArray();
		for (JSONObject m : teamMatches(null)) {
			if (!s.played(m) && day.isEmpty() && involves(m, r.page())) day = m.optString("day");
		}
		for (JSONObject m : teamMatches(null)) if (!day.isEmpty() && day.equals(m.optString("day"))) out.put(s.match(m));
		return new JSONObject().put("match_day", day).put("partidos", out);
	}

	private static boolean involves(JSONObject m, String team) {
		return team.isEmpty() || m.optString("home").equals(team) || m.optString("away").equals(team);
	}

	private Object results(Req r) throws ApiError, JSONException {
		user(r, true);
		List<JSONObject> l = teamMatches(r.page().isEmpty() ? null : r.page());
		Collections.reverse(l);
		JSONArray out = new JSONArray();
		for (JSONObject m : l) if (s.played(m)) out.put(s.match(m));
		return new JSONObject().put("partidos", out);
	}

	private Object matchDetail(Req r) throws ApiError, JSONException {
		user(r, true);
		JSONObject m = Store.find(s.matches, "id", need(r, "match_id", "id"));
		if (m == null) throw new ApiError(NOT_FOUND, "No such match");
		return s.match(m);
	}

	/** The fans of the page's team (favourite or followed) ranked by points. */
	private Object classification(Req r) throws ApiError, JSONException {
		JSONObject viewer = user(r, true);
		String team = r.page();
		List<JSONObject> fans = new ArrayList<>();
		for (JSONObject u : s.users) {
			if (u.optBoolean("phantom")) continue;
			if (team.isEmpty() || team.equals(u.optString("team")) || Store.has(u.optJSONArray("teams"), team)) fans.add(u);
		}
		Collections.sort(fans, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(b.optInt("points"), a.optInt("points"));
			}
		});
		JSONArray col = new JSONArray();
		JSONObject result = new JSONObject().put("my_position", -1);
		for (int i = 0; i < fans.size(); i++) {
			JSONObject u = fans.get(i);
			JSONObject row = Store.obj("user_id", u.optString("id"), "user_name", u.optString("user_name"),
					"user_path_photo", s.userPhoto(u), "points", Integer.toString(u.optInt("points")));
			col.put(row);
			if (viewer != null && u == viewer) {
				result.put("me", row).put("my_position", i + 1).put("my_points", Integer.toString(u.optInt("points")));
			}
		}
		return result.put("collection", col);
	}

	// ---------------------------------------------------------------- poll, shouts

	/** One poll per team; one vote per user (a repeat vote changes nothing). */
	private Object poll(Req r, boolean vote) throws ApiError, JSONException {
		JSONObject u = vote ? me(r) : user(r, true);
		JSONObject p = Store.find(s.polls, "team", vote ? r.p("poll_id") : r.page());
		if (p == null) {
			if (vote) throw new ApiError(NOT_FOUND, "No such poll");
			return new JSONObject();
		}
		JSONArray options = p.getJSONArray("options");
		JSONObject votes = p.getJSONObject("votes");
		String uid = u == null ? "" : u.optString("id");
		if (vote) {
			int option = r.i("option_id", 0) - 1;
			if (option < 0 || option >= options.length()) throw new ApiError(BAD_PARAMS, "No such option");
			if (!votes.has(uid)) votes.put(uid, option);
		}
		int[] counts = new int[options.length()];
		for (Iterator<String> it = votes.keys(); it.hasNext(); ) {
			int o = votes.optInt(it.next(), -1);
			if (o >= 0 && o < counts.length) counts[o]++;
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < options.length(); i++) {
			out.put(Store.obj("option_id", Integer.toString(i + 1), "text", options.getString(i), "votes", counts[i]));
		}
		return Store.obj("poll_id", p.optString("team"), "question", p.optString("question"),
				"voted", u != null && votes.has(uid) ? "1" : "0", "options", out);
	}

	private Object shouts(Req r) throws ApiError, JSONException {
		user(r, true);
		JSONArray out = new JSONArray();
		for (JSONObject sh : Store.newestFirst(s.shouts)) out.put(s.shout(sh));
		return new JSONObject().put("shouts", out);
	}

	private Object insertShout(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String text = need(r, "text");
		JSONObject sh = Store.obj("id", s.id(), "user", u.optString("id"), "text", text, "date", Store.now(), "team", r.page());
		String place = "";
		try {
			double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng"));
			sh.put("lat", lat).put("lng", lng);
			place = String.format(Locale.ROOT, "%.2f, %.2f", lat, lng);
		} catch (NumberFormatException e) {
			// sent without a location
		}
		s.shouts.add(0, sh.put("place", place));
		return new JSONObject();
	}

	// ---------------------------------------------------------------- forum

	private String forumTeam(Req r) {
		String team = r.page();
		if (s.team(team) != null) return team;
		JSONObject bySite = Store.find(s.teams, "site_id", r.p("site_id"));
		return bySite == null ? team : bySite.optString("id");
	}

	private Object forum(Req r) throws ApiError, JSONException {
		me(r);
		String team = forumTeam(r);
		JSONArray out = new JSONArray();
		for (JSONObject c : Store.where(s.categories, "team", team)) {
			JSONArray fs = new JSONArray();
			for (JSONObject f : Store.where(s.forums, "category", c.optString("id"))) {
				fs.put(Store.obj("foro_id", f.optString("id"), "forum_title", f.optString("title"),
						"foro_topics_count", Store.where(s.topics, "forum", f.optString("id")).size(),
						"foro_description", f.optString("description"), "forum_state", f.optString("state")));
			}
			out.put(Store.obj("categoria_id", c.optString("id"), "forums_title", c.optString("title"), "forums_object", fs));
		}
		return out;
	}

	private Object topics(Req r) throws ApiError, JSONException {
		me(r);
		String forum = need(r, "id");
		if (Store.find(s.forums, "id", forum) == null) throw new ApiError(NOT_FOUND, "No such forum");
		List<JSONObject> all = new ArrayList<>(Store.where(s.topics, "forum", forum));
		Collections.reverse(all);
		int from = Math.max(0, r.i("pag", 0));
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(all.size(), from + TOPICS_PAGE); i++) {
			JSONObject t = all.get(i);
			out.put(Store.obj("topic_id", t.optString("id"), "topic_title", t.optString("title"),
					"topic_username", s.userName(t.optString("user")), "topic_posts", Store.where(s.posts, "topic", t.optString("id")).size(),
					"page_length", POSTS_PAGE, "topic_state", t.optString("state")));
		}
		return new JSONObject().put("topics", out);
	}

	private Object posts(Req r) throws ApiError, JSONException {
		me(r);
		String topic = need(r, "id");
		if (Store.find(s.topics, "id", topic) == null) throw new ApiError(NOT_FOUND, "No such topic");
		List<JSONObject> all = Store.where(s.posts, "topic", topic);
		int from = Math.max(0, r.i("pag", 0));
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(all.size(), from + POSTS_PAGE); i++) {
			JSONObject p = all.get(i);
			JSONObject u = s.user(p.optString("user"));
			out.put(Store.obj("user_id", p.optString("user"), "post_user_name", s.userName(p.optString("user")),
					"post_user_photo", s.userPhoto(u), "post_user_posts", Store.where(s.posts, "user", p.optString("user")).size(),
					"post_date", p.optString("date"), "post_content", p.optString("content")));
		}
		return out;
	}

	private static String html(String text) {
		return "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>") + "</p>";
	}

	private Object insertTopic(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		JSONObject f = Store.find(s.forums, "id", need(r, "foro_id"));
		if (f == null) throw new ApiError(NOT_FOUND, "No such forum");
		if ("closed".equals(f.optString("state"))) throw new ApiError(CLOSED, "Forum closed");
		String title = need(r, "title"), body = need(r, "body");
		String id = s.id();
		s.topics.add(Store.obj("id", id, "forum", f.optString("id"), "title", title, "user", u.optString("id"), "state", ""));
		s.posts.add(Store.obj("id", s.id(), "topic", id, "user", u.optString("id"), "date", Store.now(), "content", html(body)));
		return new JSONObject();
	}

	private Object insertPost(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		JSONObject t = Store.find(s.topics, "id", need(r, "tema_id"));
		if (t == null) throw new ApiError(NOT_FOUND, "No such topic");
		JSONObject f = Store.find(s.forums, "id", t.optString("forum"));
		if ("closed".equals(t.optString("state")) || (f != null && "closed".equals(f.optString("state")))) {
			throw new ApiError(CLOSED, "Topic closed");
		}
		String body = need(r, "body");
		s.posts.add(Store.obj("id", s.id(), "topic", t.optString("id"), "user", u.optString("id"), "date", Store.now(), "content", html(body)));
		return new JSONObject();
	}

	// ---------------------------------------------------------------- messages

	private static String group(String a, String b) {
		return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
	}

	private static String other(String group, String me) {
		String[] ids = group.split("_");
		if (ids.length != 2) return "";
		return ids[0].equals(me) ? ids[1] : ids[1].equals(me) ? ids[0] : "";
	}

	private Object conversations(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = u.optString("id");
		Map<String, JSONObject> byOther = new LinkedHashMap<>();
		Map<String, Integer> unread = new LinkedHashMap<>();
		for (JSONObject c : Store.newestFirst(s.chats)) {
			String other = id.equals(c.optString("from")) ? c.optString("to") : id.equals(c.optString("to")) ? c.optString("from") : null;
			if (other == null) continue;
			if (!byOther.containsKey(other)) byOther.put(other, c);
			int n = unread.containsKey(other) ? unread.get(other) : 0;
			if (id.equals(c.optString("to")) && !c.optBoolean("read")) n++;
			unread.put(other, n);
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, JSONObject> e : byOther.entrySet()) {
			JSONObject o = s.user(e.getKey());
			out.put(Store.obj("user_id_other", e.getKey(), "user_name", s.userName(e.getKey()), "photo", s.userPhoto(o),
					"date", e.getValue().optString("date"), "content", e.getValue().optString("content"), "unread", unread.get(e.getKey())));
		}
		return new JSONObject().put("conversations", out);
	}

	private Object conversation(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = u.optString("id");
		String other = need(r, "user_id_reciver");
		if (s.user(other) == null) throw new ApiError(NOT_FOUND, "No such user");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : s.chats) {
			if ((id.equals(c.optString("from")) && other.equals(c.optString("to"))) || (other.equals(c.optString("from")) && id.equals(c.optString("to")))) {
				l.add(c);
			}
		}
		Collections.reverse(l = Store.newestFirst(l));
		JSONArray out = new JSONArray();
		for (JSONObject c : l) {
			JSONObject from = s.user(c.optString("from"));
			out.put(Store.obj("object_id", c.optString("id"), "user_name", s.userName(c.optString("from")), "alcachofo", c.optString("from"),
					"user_photo", s.userPhoto(from), "date", c.optString("date"), "content", c.optString("content"),
					"me", id.equals(c.optString("from"))));
		}
		return new JSONObject().put("group_id", group(id, other)).put("messages", out);
	}

	private Object conversationRead(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = u.optString("id");
		String other = other(r.p("group_id"), id);
		for (JSONObject c : s.chats) {
			if (id.equals(c.optString("to")) && other.equals(c.optString("from"))) c.put("read", true);
		}
		return new JSONObject();
	}

	private Object writeMessage(Req r) throws ApiError, JSONException {
		JSONObject u = me(r);
		String id = u.optString("id");
		String other = other(need(r, "group_id"), id);
		if (s.user(other) == null) throw new ApiError(NOT_FOUND, "No such conversation");
		String content = need(r, "content");
		s.chats.add(Store.obj("id", s.id(), "from", id, "to", other, "content", content, "date", Store.now(), "read", false));
		return new JSONObject();
	}
}
