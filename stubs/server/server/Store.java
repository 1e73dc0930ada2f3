// API server replacement (test sources): the in-memory store, seeded from stubs/server/seed.json,
// and the JSON shapes the app's listeners read.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {

	static final String DATE = "dd-MM-yyyy HH:mm";

	final String base;
	JSONObject constants;
	JSONObject phrase;
	String country;
	final List<JSONObject> teams = new ArrayList<>();
	final List<JSONObject> players = new ArrayList<>();
	final List<JSONObject> users = new ArrayList<>();
	final List<JSONObject> news = new ArrayList<>();
	final List<JSONObject> albums = new ArrayList<>();
	final List<JSONObject> media = new ArrayList<>();
	final List<JSONObject> matches = new ArrayList<>();
	final List<JSONObject> categories = new ArrayList<>();
	final List<JSONObject> forums = new ArrayList<>();
	final List<JSONObject> topics = new ArrayList<>();
	final List<JSONObject> posts = new ArrayList<>();
	final List<JSONObject> polls = new ArrayList<>();
	final List<JSONObject> shouts = new ArrayList<>();
	final List<JSONObject> transactions = new ArrayList<>();
	final List<JSONObject> wall = new ArrayList<>();
	final List<JSONObject> chats = new ArrayList<>();
	final List<JSONObject> comments = new ArrayList<>();
	final List<JSONObject> views = new ArrayList<>();
	final Map<String, String> tokens = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	private int nextId = 5000;

	Store(String base) {
		this.base = base;
		try {
			load(new JSONObject(readSeed()));
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed.json", e);
		}
	}

	private static String readSeed() {
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			InputStream src = in != null ? in : new java.io.FileInputStream("stubs/server/seed.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
			src.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("seed.json not found", e);
		}
	}

	private void load(JSONObject s) throws JSONException {
		constants = s.getJSONObject("constants");
		phrase = s.getJSONObject("phrase");
		phrase.put("url", base + "app");
		country = s.getString("country");
		addAll(teams, s.getJSONArray("teams"));
		addAll(players, s.getJSONArray("players"));
		addAll(users, s.getJSONArray("users"));
		for (JSONObject u : users) u.put("notif", new JSONObject());
		addAll(news, s.getJSONArray("news"));
		for (JSONObject n : news) n.put("likes", new JSONArray());
		for (JSONObject a : list(s.getJSONArray("albums"))) {
			for (JSONObject m : list(a.getJSONArray("items"))) {
				m.put("kind", a.getString("kind")).put("album", a.getString("id")).put("team", a.getString("team"))
						.put("player", a.getString("player")).put("likes", new JSONArray());
				media.add(m);
			}
			a.remove("items");
			albums.add(a);
		}
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
		for (JSONObject m : list(s.getJSONArray("matches"))) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, m.getInt("days"));
			m.put("date", f.format(c.getTime()) + " " + m.getString("time"));
			matches.add(m);
		}
		for (JSONObject c : list(s.getJSONArray("forums"))) {
			for (JSONObject fo : list(c.getJSONArray("forums"))) {
				for (JSONObject t : list(fo.getJSONArray("topics"))) {
					for (JSONObject p : list(t.getJSONArray("posts"))) {
						posts.add(p.put("id", id()).put("topic", t.getString("id")));
					}
					t.remove("posts");
					topics.add(t.put("forum", fo.getString("id")));
				}
				fo.remove("topics");
				forums.add(fo.put("category", c.getString("id")).put("team", c.getString("team")));
			}
			c.remove("forums");
			categories.add(c);
		}
		addAll(polls, s.getJSONArray("polls"));
		for (JSONObject sh : list(s.getJSONArray("shouts"))) shouts.add(sh.put("id", id()));
		for (JSONObject w : list(s.getJSONArray("wall"))) wall.add(w.put("id", id()));
		for (JSONObject c : list(s.getJSONArray("chats"))) chats.add(c.put("id", id()));
		for (JSONObject c : list(s.getJSONArray("comments"))) {
			String cid = id();
			for (JSONObject r : list(c.getJSONArray("replies"))) {
				comments.add(r.put("id", id()).put("kind", c.getString("kind")).put("item", c.getString("item")).put("parent", cid));
			}
			c.remove("replies");
			comments.add(c.put("id", cid).put("parent", ""));
		}
	}

	// ---------------------------------------------------------------- helpers

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	private static void addAll(List<JSONObject> to, JSONArray a) {
		to.addAll(list(a));
	}

	synchronized String id() {
		return Integer.toString(nextId++);
	}

	static String now() {
		return new SimpleDateFormat(DATE).format(new Date());
	}

	static long time(String date) {
		try {
			return new SimpleDateFormat(DATE).parse(date).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}

	/** Sorts newest first by the "date" key. */
	static List<JSONObject> newestFirst(List<JSONObject> l) {
		List<JSONObject> r = new ArrayList<>(l);
		Collections.sort(r, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(time(b.optString("date")), time(a.optString("date")));
			}
		});
		return r;
	}

	static JSONObject find(List<JSONObject> l, String key, String value) {
		if (value == null) return null;
		for (JSONObject o : l) if (value.equals(o.optString(key))) return o;
		return null;
	}

	static List<JSONObject> where(List<JSONObject> l, String key, String value) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l) if (o.optString(key).equals(value)) r.add(o);
		return r;
	}

	static boolean has(JSONArray a, String v) {
		if (a == null) return false;
		for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(v)) return true;
		return false;
	}

	static void remove(JSONArray a, String v) {
		for (int i = a.length() - 1; i >= 0; i--) if (a.optString(i).equals(v)) a.remove(i);
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	String img(String name) {
		return base + "img/" + name + ".png";
	}

	JSONObject team(String id) {
		return find(teams, "id", id);
	}

	JSONObject player(String id) {
		return find(players, "id", id);
	}

	JSONObject user(String id) {
		return find(users, "id", id);
	}

	String teamName(String id) {
		JSONObject t = team(id);
		return t == null ? "" : t.optString("name");
	}

	String userName(String id) {
		JSONObject u = user(id);
		return u == null ? "" : u.optString("user_name");
	}

	String userPhoto(JSONObject u) {
		if (u == null) return "";
		String p = u.optString("photo");
		return img(p.isEmpty() ? "user" + u.optString("id") : p);
	}

	String newToken(String userId) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, userId);
		return t;
	}

	boolean premium(JSONObject u) {
		return u != null && "1".equals(u.optString("premium"));
	}

	// ---------------------------------------------------------------- JSON shapes

	/** TEAM entry of follows / search records / notification configs. */
	JSONObject teamItem(JSONObject t) {
		return obj("id", t.optString("id"), "nombre", t.optString("name"), "img", img("shield" + t.optString("id")));
	}

	JSONObject playerItem(JSONObject p) {
		return obj("id", p.optString("id"), "nombre", p.optString("name"), "img", img("player" + p.optString("id")));
	}

	JSONObject userProfile(JSONObject u, JSONObject viewer) throws JSONException {
		JSONObject fav = team(u.optString("team"));
		JSONArray ft = new JSONArray();
		JSONArray fp = new JSONArray();
		for (JSONObject t : teams) if (has(u.optJSONArray("teams"), t.optString("id"))) ft.put(teamItem(t));
		for (JSONObject p : players) if (has(u.optJSONArray("players"), p.optString("id"))) fp.put(playerItem(p));
		boolean mine = viewer != null && viewer.optString("id").equals(u.optString("id"));
		JSONObject o = obj("user_id", u.optString("id"), "user_name", u.optString("user_name"),
				"user_real_name", u.optString("real_name"), "user_surname", u.optString("surname"),
				"user_path_photo", userPhoto(u), "user_path_background", background(u),
				"user_rank", "", "user_rank_img", "",
				"favorite_team_id", fav == null ? "" : fav.optString("id"),
				"favorite_team_name", fav == null ? "" : fav.optString("name"),
				"favorite_team_site_id", fav == null ? "" : fav.optString("site_id"),
				"is_gold", u.optString("gold", "false"), "myfriend", "false", "myprofile", Boolean.toString(mine),
				"user_sex", u.optString("sex"), "age", age(u));
		o.put("follows", new JSONObject().put("TEAM", ft).put("PLAYER", fp));
		o.put("premium", new JSONObject().put("is_premium", premium(u) ? "1" : "0").put("end_premium", u.optInt("end_premium")));
		return o;
	}

	String background(JSONObject u) {
		String b = u.optString("background");
		return b.isEmpty() ? "" : img(b);
	}

	static String age(JSONObject u) {
		String born = u.optString("born");
		if (born.length() < 4) return "";
		try {
			return Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(born.substring(0, 4)));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	JSONObject userData(JSONObject u) {
		JSONObject fav = team(u.optString("team"));
		return obj("user_id", u.optString("id"), "user_name", u.optString("user_name"), "user_real_name", u.optString("real_name"),
				"user_surname", u.optString("surname"), "user_born_date", u.optString("born"), "user_email", u.optString("email"),
				"photo", userPhoto(u), "user_path_background", background(u),
				"escudo", fav == null ? "" : img("shield" + fav.optString("id")),
				"fanscup_page_id", fav == null ? "" : fav.optString("id"), "user_premium", premium(u) ? "1" : "0");
	}

	/** UserListItem: the photo path is relative (the app puts a host in front of it). */
	JSONObject userListItem(JSONObject u, String dateView) {
		String p = u.optString("photo");
		return obj("user_id", u.optString("id"), "user_name", u.optString("user_name"),
				"user_path_photo", "img/" + (p.isEmpty() ? "user" + u.optString("id") : p) + ".png",
				"user_sex", u.optString("sex"), "user_edad", age(u), "date_view", dateView);
	}

	int likes(JSONObject item) {
		JSONArray l = item.optJSONArray("likes");
		return l == null ? 0 : l.length();
	}

	String likeit(JSONObject item, JSONObject viewer) {
		return Boolean.toString(viewer != null && has(item.optJSONArray("likes"), viewer.optString("id")));
	}

	int commentCount(String kind, String item) {
		int n = 0;
		for (JSONObject c : comments) {
			if (c.optString("kind").equals(kind) && c.optString("item").equals(item) && c.optString("parent").isEmpty()) n++;
		}
		return n;
	}

	JSONObject newsItem(JSONObject n, JSONObject viewer) throws JSONException {
		String id = n.optString("id");
		String photo = n.optBoolean("photo") ? img("news" + id) : "";
		String date = n.optString("date");
		JSONObject o = obj("news_id", id, "news_title", n.optString("title"), "news_body", n.optString("body"),
				"news_votes", Integer.toString(likes(n)), "news_num_comments", Integer.toString(commentCount("news", id)),
				"thumbnail", n.optBoolean("photo") ? img("news" + id) : img("shield" + n.optString("team")),
				"page_fanscup_id", n.optString("team"), "news_date", date.length() >= 10 ? date.substring(0, 10) : date,
				"news_photo", photo, "full_photo", photo, "news_src", n.optString("src"),
				"news_user_id", n.optString("user"), "news_user_name", userName(n.optString("user")),
				"news_url", base + "share/news/" + id, "type", "news", "likeit", likeit(n, viewer));
		return o;
	}

	/** A photo or video (album items, detail screen, user grids). */
	JSONObject mediaItem(JSONObject m, JSONObject viewer) {
		String id = m.optString("id");
		boolean photo = "photo".equals(m.optString("kind"));
		String kind = photo ? "photos" : "videos";
		JSONObject o = obj(photo ? "photo_id" : "video_id", id, "id", id, "type", m.optString("kind"),
				"title", m.optString("title"), "thumbnail", img((photo ? "photo" : "video") + id),
				"page_fanscup_id", m.optString("team"), "album_id", m.optString("album"), "date", m.optString("date"),
				"user_id", m.optString("user"), "user_name", userName(m.optString("user")),
				"numlikes", Integer.toString(likes(m)), "likeit", likeit(m, viewer),
				"totalComments", Integer.toString(commentCount(kind, id)));
		try {
			if (photo) {
				o.put("image", img("photo" + id)).put("url_photo", base + "share/photos/" + id);
			} else {
				o.put("urlVideo", base + "video/" + id + ".mp4").put("url_video_view", base + "share/videos/" + id);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	JSONObject album(JSONObject a) {
		List<JSONObject> items = where(media, "album", a.optString("id"));
		String cover = items.isEmpty() ? img("shield" + a.optString("team"))
				: img(("photo".equals(a.optString("kind")) ? "photo" : "video") + items.get(0).optString("id"));
		return obj("album_id", a.optString("id"), "album_title", a.optString("title"), "thumbnail", cover,
				"num_items", items.size(), "page_fanscup_id", a.optString("team"));
	}

	/** Feed entry (FeedItem): types new, photo, video, message; "puntuacion" (the app's second sort key) is the likes. */
	JSONObject feedNews(JSONObject n, JSONObject viewer) {
		String id = n.optString("id");
		JSONObject u = user(n.optString("user"));
		return obj("o_id", id, "page_id", n.optString("team"), "type", "new", "action", "NOTICIA",
				"user_id", n.optString("user"), "user_name", userName(n.optString("user")), "user_pic", userPhoto(u),
				"date", n.optString("date"), "puntuacion", likes(n), "title", n.optString("title"),
				"description", n.optString("body"), "is_foto", n.optBoolean("photo") ? "1" : "0",
				"photo_url", n.optBoolean("photo") ? img("news" + id) : "",
				"numlikes", Integer.toString(likes(n)), "totalComments", Integer.toString(commentCount("news", id)),
				"likeit", likeit(n, viewer), "is_premium", Boolean.toString(premium(u)), "url_noticia", base + "share/news/" + id);
	}

	JSONObject feedMedia(JSONObject m, JSONObject viewer) {
		String id = m.optString("id");
		JSONObject u = user(m.optString("user"));
		boolean photo = "photo".equals(m.optString("kind"));
		JSONObject o = obj("o_id", id, "page_id", m.optString("team"), "type", m.optString("kind"), "action", "UPLOAD",
				"user_id", m.optString("user"), "user_name", userName(m.optString("user")), "user_pic", userPhoto(u),
				"date", m.optString("date"), "puntuacion", likes(m), "title_activity", m.optString("title"),
				"numlikes", Integer.toString(likes(m)),
				"totalComments", Integer.toString(commentCount(photo ? "photos" : "videos", id)),
				"likeit", likeit(m, viewer), "is_premium", Boolean.toString(premium(u)));
		try {
			if (photo) {
				o.put("image", img("photo" + id)).put("image_big", img("photo" + id)).put("url_photo", base + "share/photos/" + id);
			} else {
				o.put("thumb", img("video" + id)).put("urlVideo", base + "video/" + id + ".mp4")
						.put("url_video_view", base + "share/videos/" + id);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	JSONObject feedMessage(JSONObject w) {
		JSONObject u = user(w.optString("from"));
		return obj("o_id", w.optString("id"), "page_id", u == null ? "" : u.optString("team"), "type", "message",
				"action", "UPLOAD", "user_id", w.optString("from"), "user_name", userName(w.optString("from")),
				"user_pic", userPhoto(u), "date", w.optString("date"), "puntuacion", 0, "body", w.optString("body"),
				"totalComments", Integer.toString(commentCount("profile", w.optString("id"))),
				"is_premium", Boolean.toString(premium(u)));
	}

	boolean played(JSONObject m) {
		return m.optJSONArray("score") != null;
	}

	JSONObject match(JSONObject m) {
		String home = m.optString("home"), away = m.optString("away");
		JSONObject th = team(home), ta = team(away);
		JSONArray sc = m.optJSONArray("score");
		String id = m.optString("id");
		int comments = commentCount("match", id);
		return obj("match_id", id, "match_status_id", sc != null ? "3" : "1", "match_date", m.optString("date"),
				"match_day", m.optString("day"), "team_home", teamName(home), "team_away", teamName(away),
				"team_alias_home", th == null ? "" : th.optString("alias"), "team_alias_away", ta == null ? "" : ta.optString("alias"),
				"team_home_id", home, "team_away_id", away, "shield_home", img("shield" + home), "shield_away", img("shield" + away),
				"result_home", sc == null ? "" : Integer.toString(sc.optInt(0)), "result_away", sc == null ? "" : Integer.toString(sc.optInt(1)),
				"competition", m.optString("competition"), "stadium", th == null ? "" : th.optString("stadium"), "minut", "",
				"page_fanscup_id", home, "page_fanscup_id_local", home, "page_fanscup_id_visitante", away, "num_tvs", "0",
				"total_home_comments", Integer.toString(comments), "total_away_comments", "0", "total_comments", Integer.toString(comments));
	}

	JSONObject comment(JSONObject c) {
		JSONObject u = user(c.optString("user"));
		int subs = 0;
		for (JSONObject r : comments) if (r.optString("parent").equals(c.optString("id"))) subs++;
		return obj("comment_id", c.optString("id"), "comment_id_author", c.optString("user"), "user_id", c.optString("user"),
				"comment_body", c.optString("body"), "comment_date", c.optString("date"),
				"comment_name_author", userName(c.optString("user")), "comment_photo_author", userPhoto(u),
				"num_subcomments", subs, "is_premium", premium(u) ? "1" : "0");
	}

	JSONObject shout(JSONObject s) {
		JSONObject u = user(s.optString("user"));
		return obj("shout_id", s.optString("id"), "id", s.optString("id"), "user_id", s.optString("user"),
				"user_name", userName(s.optString("user")), "user_photo", userPhoto(u), "text", s.optString("text"),
				"lat", s.optDouble("lat", 0), "lng", s.optDouble("lng", 0), "place", s.optString("place"), "date", s.optString("date"));
	}
}
