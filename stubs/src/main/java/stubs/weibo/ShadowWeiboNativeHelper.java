/*
 * Stand-in for the native Weibo library behind com.belnovio.android.weibo.WeiboNativeHelper's
 * native methods (the Weibo service can't be had). A Robolectric shadow (robolectric.properties):
 * a plain Weibo service that keeps, in this process, the accounts it knows and the posts, reposts,
 * comments, follows and favourites made through it, and answers through the helper's result
 * methods, as JSON, on the calling thread. It signs nobody in: a handle opens only for the access
 * token of an account (addAccount). Each http link in a post is offered as a video link; the app's
 * parser tells which pages hold a video. Texts and names come URL-encoded, as the app sends them.
 */
package stubs.weibo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belnovio.android.weibo.WeiboNativeHelper", isInAndroidSdk = false)
public class ShadowWeiboNativeHelper {
	private static final Object LOCK = new Object();
	private static final Pattern LINK = Pattern.compile("https?://[^\\s]+");
	private static final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private static final Map<Integer, Long> handles = new HashMap<Integer, Long>();
	private static final List<Entry> posts = new ArrayList<Entry>();
	private static final List<Entry> comments = new ArrayList<Entry>();
	private static long lastId = 0;
	private static int lastHandle = 0;

	@RealObject
	private Object helper;

	private static class User {
		long id;
		String name, token;
		final Set<Long> follows = new HashSet<Long>();
		final Set<Long> favorites = new HashSet<Long>();
	}

	/** A post (ref: the post it reposts) or a comment (ref: the post; replyTo: a comment). */
	private static class Entry {
		long id, uid, ref, replyTo;
		String text, pic;
		long time = System.currentTimeMillis();
	}

	/** An account of the service, which signs in with token. */
	public static void addAccount(long id, String name, String token) {
		synchronized (LOCK) {
			User user = new User();
			user.id = id;
			user.name = name;
			user.token = token;
			users.put(id, user);
		}
	}

	/** Forgets all accounts, posts and handles. */
	public static void reset() {
		synchronized (LOCK) {
			users.clear();
			handles.clear();
			posts.clear();
			comments.clear();
		}
	}

	@Implementation
	protected int weiboOpen(String appKey, String appSecret, String accessToken, String accessTokenSecret) {
		synchronized (LOCK) {
			for (User user : users.values())
				if (user.token != null && user.token.equals(accessToken)) {
					handles.put(++lastHandle, user.id);
					return lastHandle;
				}
			return 0;
		}
	}

	@Implementation
	protected void weiboClose(int handle) {
		synchronized (LOCK) {
			handles.remove(handle);
		}
	}

	/** The home timeline: the user's posts and those of whom they follow, newest first. */
	@Implementation
	protected void weiboHomeMessages(int handle, int page, int count, int linkStyle, String parser) {
		String result;
		synchronized (LOCK) {
			User me = me(handle);
			ArrayList<Entry> list = new ArrayList<Entry>();
			for (Entry post : posts)
				if (me != null && (post.uid == me.id || me.follows.contains(post.uid)))
					list.add(post);
			result = page(me, list, page, count);
		}
		answer("addNewWeiboMessage", "0", String.valueOf(page), result);
	}

	@Implementation
	protected void weiboUserMessages(int handle, long uid, int page, int count, int linkStyle, String parser) {
		String result;
		synchronized (LOCK) {
			ArrayList<Entry> list = new ArrayList<Entry>();
			for (Entry post : posts)
				if (post.uid == uid)
					list.add(post);
			result = page(me(handle), list, page, count);
		}
		answer("addNewWeiboMessage", String.valueOf(uid), String.valueOf(page), result);
	}

	@Implementation
	protected void getFavoriteList(int handle, int page, int count, String parser) {
		String result;
		synchronized (LOCK) {
			User me = me(handle);
			ArrayList<Entry> list = new ArrayList<Entry>();
			for (Entry post : posts)
				if (me != null && me.favorites.contains(post.id))
					list.add(post);
			result = page(me, list, page, count);
		}
		answer("getFavoriteListResult", String.valueOf(page), result);
	}

	/** Answers 1 when source (or the signed-in user) follows target, and tells it as the result. */
	@Implementation
	protected int isAttentioned(int handle, long sourceId, long targetId) {
		boolean followed;
		synchronized (LOCK) {
			User source = sourceId > 0 ? users.get(sourceId) : me(handle);
			followed = me(handle) != null && source != null && source.follows.contains(targetId);
		}
		answer("friendshipResult", status(followed));
		return followed ? 1 : 0;
	}

	@Implementation
	protected void getWeiboCommentsList(int handle, long weiboId, int page, int count) {
		String result;
		synchronized (LOCK) {
			ArrayList<Entry> list = new ArrayList<Entry>();
			for (Entry comment : comments)
				if (comment.ref == weiboId)
					list.add(comment);
			result = page(me(handle), list, page, count);
		}
		answer("addCommentsList", String.valueOf(weiboId), String.valueOf(page), result);
	}

	@Implementation
	protected void getWeiboRepostList(int handle, long weiboId, int page, int count) {
		String result;
		synchronized (LOCK) {
			ArrayList<Entry> list = new ArrayList<Entry>();
			for (Entry post : posts)
				if (post.ref == weiboId)
					list.add(post);
			result = page(me(handle), list, page, count);
		}
		answer("addRepostList", String.valueOf(weiboId), String.valueOf(page), result);
	}

	/** By uid when it is positive, else by screen name. */
	@Implementation
	protected int getUserInfo(int handle, long uid, String screenName) {
		String result;
		synchronized (LOCK) {
			User user = me(handle) == null ? null : find(uid, screenName);
			result = user == null ? status(false) : "{\"user\":" + user(user) + "}";
		}
		answer("getUserInfoResult", result);
		return result.startsWith("{\"user\"") ? 0 : -1;
	}

	@Implementation
	protected int postmessage(int handle, String content, String pic) {
		boolean ok = add(posts, handle, content, 0, 0, pic);
		answer("postMessageResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int repostmessage(int handle, String content, long weiboId, int types) {
		boolean ok = add(posts, handle, content, weiboId, 0, null);
		answer("repostMessageResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int commentMessage(int handle, String content, long weiboId, int types) {
		boolean ok = add(comments, handle, content, weiboId, 0, null);
		answer("commentToResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int replyComment(int handle, long commentId, String content, long weiboId, int forward) {
		boolean ok = find(comments, commentId) != null && add(comments, handle, content, weiboId, commentId, null);
		answer("replyCommentResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected void friendship(int handle, long uid, String screenName, boolean follow) {
		boolean ok;
		synchronized (LOCK) {
			User me = me(handle), user = find(uid, screenName);
			ok = me != null && user != null && user != me && (follow ? me.follows.add(user.id) : me.follows.remove(user.id));
		}
		answer("friendshipResult", status(ok));
	}

	@Implementation
	protected int favoriteMessage(int handle, long weiboId) {
		boolean ok;
		synchronized (LOCK) {
			ok = me(handle) != null && find(posts, weiboId) != null && me(handle).favorites.add(weiboId);
		}
		answer("favoriteResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int removeFavoriteMessage(int handle, long weiboId) {
		boolean ok;
		synchronized (LOCK) {
			ok = me(handle) != null && me(handle).favorites.remove(weiboId);
		}
		answer("removeFavoriteResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int deleteMessage(int handle, long weiboId) {
		boolean ok = remove(posts, handle, weiboId);
		answer("deleteMessageResult", status(ok));
		return ok ? 0 : -1;
	}

	@Implementation
	protected int deleteComment(int handle, long commentId) {
		boolean ok = remove(comments, handle, commentId);
		answer("deleteCommentResult", status(ok));
		return ok ? 0 : -1;
	}

	/** Hands the answer to the helper's result method of that name (the program's own code). */
	private void answer(String method, String... args) {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		try {
			helper.getClass().getMethod(method, types).invoke(helper, (Object[]) args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static User me(int handle) {
		Long id = handles.get(handle);
		return id == null ? null : users.get(id);
	}

	private static User find(long uid, String screenName) {
		String name = decode(screenName);
		for (User user : users.values())
			if (uid > 0 ? user.id == uid : user.name.equals(name))
				return user;
		return null;
	}

	private static Entry find(List<Entry> list, long id) {
		for (Entry entry : list)
			if (entry.id == id)
				return entry;
		return null;
	}

	/** A post needs text; a repost or comment needs the post it refers to. */
	private static boolean add(List<Entry> list, int handle, String content, long ref, long replyTo, String pic) {
		synchronized (LOCK) {
			String text = decode(content);
			if (me(handle) == null || text == null || text.trim().length() == 0 || (ref != 0 && find(posts, ref) == null))
				return false;
			Entry entry = new Entry();
			entry.id = ++lastId;
			entry.uid = me(handle).id;
			entry.text = text;
			entry.ref = ref;
			entry.replyTo = replyTo;
			entry.pic = pic;
			list.add(entry);
			return true;
		}
	}

	/** Only one's own post or comment. */
	private static boolean remove(List<Entry> list, int handle, long id) {
		synchronized (LOCK) {
			Entry entry = find(list, id);
			return entry != null && me(handle) != null && entry.uid == me(handle).id && list.remove(entry);
		}
	}

	private static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String status(boolean ok) {
		return ok ? "{\"status\":\"ok\"}" : "{\"status\":\"fail\"}";
	}

	/** One page (from 1) of the list, newest first, as {"statuses":[...]}. */
	private static String page(User me, List<Entry> list, int page, int count) {
		JSONArray array = new JSONArray();
		int size = count > 0 ? count : 20;
		for (int i = list.size() - 1 - (Math.max(page, 1) - 1) * size, n = 0; i >= 0 && n < size; i--, n++)
			array.put(comments.contains(list.get(i)) ? comment(list.get(i)) : post(me, list.get(i)));
		return "{\"statuses\":" + array + "}";
	}

	private static JSONObject user(User user) {
		JSONObject json = new JSONObject();
		int followers = 0;
		for (User other : users.values())
			if (other.follows.contains(user.id))
				followers++;
		try {
			json.put("id", String.valueOf(user.id)).put("screen_name", user.name).put("followers_count", String.valueOf(followers));
		} catch (Exception e) {
		}
		return json;
	}

	private static JSONObject comment(Entry comment) {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", comment.id).put("text", comment.text).put("created_at", new Date(comment.time).toGMTString())
					.put("user", user(users.get(comment.uid)));
		} catch (Exception e) {
		}
		return json;
	}

	private static JSONObject post(User me, Entry post) {
		JSONObject json = new JSONObject();
		int reposts = 0, replies = 0;
		for (Entry other : posts)
			if (other.ref == post.id)
				reposts++;
		for (Entry other : comments)
			if (other.ref == post.id)
				replies++;
		try {
			JSONArray videos = new JSONArray();
			Matcher m = LINK.matcher(post.text);
			while (m.find())
				videos.put(new JSONObject().put("url_short", m.group()).put("url_long", m.group()).put("weiboid", post.id));
			json.put("id", String.valueOf(post.id)).put("text", post.text).put("created_at", new Date(post.time).toGMTString())
					.put("favorited", me != null && me.favorites.contains(post.id) ? 1 : 0)
					.put("reposts_count", String.valueOf(reposts)).put("comments_count", String.valueOf(replies))
					.put("user", user(users.get(post.uid))).put("isvideourlready", true).put("videos", videos);
			Entry original = post.ref != 0 ? find(posts, post.ref) : null;
			if (original != null)
				json.put("retweeted_status", post(me, original));
		} catch (Exception e) {
		}
		return json;
	}
}
