/*
 * Stand-in for the share networks' services that the program reaches with no SDK of theirs in the
 * tree (the services can't be had): the sign-in of Tencent Weibo and Twitter, and the post services
 * of Tencent Weibo, Facebook, Twitter and WeChat (flag 0 a chat, 1 Moments), one service for each
 * network name. Like com.facebook.android.Facebook it never signs in by itself: authorize asks the
 * network's sign-in app (ACTION_SIGN_IN, extra "network") for an activity result, and only an answer
 * carrying access_token completes the sign-in. A post is kept in posts with its image file's bytes
 * (none when no file is there) and answered at once; one with no text, or whose image file can't be
 * read, is refused.
 */
package stubs.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareService {
	public static final String ACTION_SIGN_IN = "stubs.share.SIGN_IN";
	public static final int REQUEST_CODE = 32801;
	private static final Map<String, ShareService> services = new HashMap<String, ShareService>();
	/** What was posted here, oldest first. */
	public final List<Post> posts = new CopyOnWriteArrayList<Post>();
	private final String _network;
	private SignInListener _listener;

	public interface SignInListener {
		/** values: the sign-in app's answer (access_token, uid, expires_in in seconds). */
		void onComplete(Bundle values);
	}

	public static class Post {
		public String token, message, url;
		public byte[] image;
		public int flag;
	}

	private ShareService(String network) {
		_network = network;
	}

	public static synchronized ShareService get(String network) {
		ShareService service = services.get(network);
		if (service == null)
			services.put(network, service = new ShareService(network));
		return service;
	}

	public void authorize(Activity activity, SignInListener listener) {
		_listener = listener;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN).putExtra("network", _network), REQUEST_CODE);
	}

	/** Completes a sign-in started through this service from the sign-in app's result. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		SignInListener listener = _listener;
		if (requestCode != REQUEST_CODE || listener == null)
			return;
		_listener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
			listener.onComplete(data.getExtras());
	}

	/** Null when posted, else why the post was refused. */
	public String post(String token, String message, String url, String imagePath, int flag) {
		if (message == null || message.trim().length() == 0)
			return "nothing to post";
		Post post = new Post();
		try {
			post.image = imagePath == null || !new File(imagePath).isFile() ? null : Files.readAllBytes(new File(imagePath).toPath());
		} catch (IOException e) {
			return "the image can't be read";
		}
		post.token = token;
		post.message = message;
		post.url = url;
		post.flag = flag;
		posts.add(post);
		return null;
	}
}
