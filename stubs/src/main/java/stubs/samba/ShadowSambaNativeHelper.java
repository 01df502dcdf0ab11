/*
 * Stand-in for the native Samba client (libsmbclient) behind com.belnovio.android.net.share.SambaNativeHelper,
 * which the JVM can't load. A Robolectric shadow (robolectric.properties) that hands on to jcifs: a
 * directory (smb://, a server, a share or a folder in it) is listed with the user and password given,
 * as the JSON array the app reads ({"name", "type"}, with libsmbclient's SMBC_* types); a failure is
 * told as an errno value (13 wrong user or password, 60 timed out, 61 refused or unreachable). A
 * wrapped file is a URL under the local media server's web root; the UPnP stand-in answers it with
 * the file's bytes, read through jcifs with the credentials that last listed its share.
 */
package stubs.samba;

import com.belnovio.android.net.share.SambaNativeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SambaNativeHelper.class)
public class ShadowSambaNativeHelper {
	/** jcifs's SmbFile types in the order of libsmbclient's SMBC_WORKGROUP (1) to SMBC_IPC_SHARE (6). */
	private static final int[] SHARE_TYPES = { SmbFile.TYPE_WORKGROUP, SmbFile.TYPE_SERVER, SmbFile.TYPE_SHARE, SmbFile.TYPE_PRINTER,
			SmbFile.TYPE_COMM, SmbFile.TYPE_NAMED_PIPE };
	private static final Map<Integer, String> dirs = new HashMap<Integer, String>();
	/** "server/share" (lower case) to the credentials that listed it. */
	private static final Map<String, NtlmPasswordAuthentication> logins = new HashMap<String, NtlmPasswordAuthentication>();
	private static int lastHandle = 0, lastError = 0;

	@Implementation
	protected static int sambaInit(Object callback, String configPath) {
		// names are looked up by DNS, then by broadcast on the local network (one short try)
		jcifs.Config.setProperty("jcifs.resolveOrder", "LMHOSTS,DNS,BCAST");
		jcifs.Config.setProperty("jcifs.netbios.retryCount", "1");
		jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "1000");
		jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", "10000");
		return 0;
	}

	@Implementation
	protected static synchronized void sambaDestroy() {
		dirs.clear();
		logins.clear();
	}

	@Implementation
	protected static synchronized int sambaOpendir(String path, String user, String password) {
		try {
			NtlmPasswordAuthentication auth = user == null || user.isEmpty() ? NtlmPasswordAuthentication.ANONYMOUS
					: new NtlmPasswordAuthentication(null, user, password);
			SmbFile dir = new SmbFile(path.endsWith("/") ? path : path + "/", auth);
			JSONArray entries = new JSONArray();
			for (SmbFile file : dir.listFiles()) {
				int type = file.getType() == SmbFile.TYPE_FILESYSTEM ? (file.isDirectory() ? 7 : 8) : 0;
				for (int i = 0; i < SHARE_TYPES.length; i++)
					if (file.getType() == SHARE_TYPES[i])
						type = i + 1;
				entries.put(new JSONObject().put("name", file.getName().replaceFirst("/$", "")).put("type", String.valueOf(type)));
			}
			if (dir.getShare() != null)
				logins.put(shareKey(dir), auth);
			lastError = 0;
			dirs.put(++lastHandle, entries.toString());
			return lastHandle;
		} catch (SmbAuthException e) {
			lastError = 13;
		} catch (SmbException e) {
			lastError = e.getRootCause() instanceof SocketTimeoutException ? 60 : 61;
		} catch (Exception e) {
			lastError = 61;
		}
		return 0;
	}

	@Implementation
	protected static synchronized String sambaGetdents(int dir) {
		return dirs.get(dir);
	}

	@Implementation
	protected static synchronized void sambaClosedir(int dir) {
		dirs.remove(dir);
	}

	@Implementation
	protected static synchronized int sambaGetLastError() {
		return lastError;
	}

	/** path: an smb:// URL, already URL-encoded; the result is webRoot + "smb/" + its server and path. */
	@Implementation
	protected static String sambaWrapfile(String path, String webRoot) {
		return webRoot == null || !path.startsWith("smb://") ? null : webRoot + "smb/" + path.substring(6);
	}

	/** The bytes of a file that sambaWrapfile wrapped; hostAndPath is what follows "smb/", decoded. */
	public static InputStream open(String hostAndPath) throws IOException {
		SmbFile file = new SmbFile("smb://" + hostAndPath);
		NtlmPasswordAuthentication auth;
		synchronized (ShadowSambaNativeHelper.class) {
			auth = logins.get(shareKey(file));
		}
		return new SmbFile("smb://" + hostAndPath, auth == null ? NtlmPasswordAuthentication.ANONYMOUS : auth).getInputStream();
	}

	private static String shareKey(SmbFile file) {
		return (file.getServer() + "/" + file.getShare()).toLowerCase();
	}
}
