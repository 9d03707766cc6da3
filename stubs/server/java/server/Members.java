/*
 * The replacement server's member work (phone/szjj_member/*): members, their session keys, points
 * and redemption records, seeded from stubs/server/members.json. The app's encrypted blobs
 * (userinfo, authString) are opened with the server's own RSA key (stubs/server/key.properties),
 * whose public half the app gets as -Dhbjj.pubKey. Other areas check signed requests with check().
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

class Members implements ReplacementServer.Area {

	static final int PAGE = 10;

	private final ReplacementServer server;
	private final JSONObject data;
	private final PrivateKey key;

	Members(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("members");
		Properties keys = new Properties();
		FileInputStream in = new FileInputStream(new File(System.getProperty("hbjj.stubs", "stubs") + "/server/key.properties"));
		try {
			keys.load(in);
		} finally {
			in.close();
		}
		key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromHex(keys.getProperty("private"))));
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (!path.startsWith("/phone/szjj_member/")) {
			return null;
		}
		String name = path.substring("/phone/szjj_member/".length());
		if (name.equals("login")) {
			return login(p);
		} else if (name.equals("register")) {
			return register(p);
		}
		JSONObject m = check(p);
		if (m == null) {
			return refused();
		} else if (name.equals("editMember")) {
			return editMember(m, p);
		} else if (name.equals("editPasswd")) {
			return editPasswd(m, p);
		} else if (name.equals("getPointRecord")) {
			JSONObject reply = page(m, "points", p);
			return reply.getString("status").equals("1") ? reply.put("point", m.getInt("point")) : reply;
		} else if (name.equals("getRecord")) {
			return page(m, "records", p);
		}
		return null;
	}

	/**
	 * The member of a signed request (authString, SerialNum, sign), or null. The values inside
	 * authString are added to p (p1/p2, guestid, city, ...).
	 */
	JSONObject check(Map<String, String> p) {
		try {
			Map<String, String> auth = open(p.get("authString"));
			JSONObject m = byMid(auth.get("mid"));
			String secret = auth.get("SecretKey");
			if (m == null || secret == null || !secret.equals(m.optString("SecretKey"))
					|| !md5(ReplacementServer.str(p.get("SerialNum")) + secret).equals(p.get("sign"))) {
				return null;
			}
			p.putAll(auth);
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	static JSONObject refused() throws Exception {
		return new JSONObject().put("status", "-1").put("msg", "登录已失效，请重新登录");
	}

	JSONObject byMid(String mid) throws Exception {
		return ReplacementServer.find(data.getJSONArray("members"), "mid", mid);
	}

	/** Adds a row (title, point, type) to the member's "points" or "records", and changes the balance by delta. */
	void record(JSONObject m, String list, String title, int point, String type, int delta) throws Exception {
		data.getJSONArray(list).put(new JSONObject().put("mid", m.getString("mid")).put("title", title)
				.put("point", point).put("type", type).put("time", ReplacementServer.now()));
		m.put("point", m.getInt("point") + delta);
	}

	// Shape a: userinfo + sign(SerialNum); shape b: the signed params of a stored login.
	private JSONObject login(Map<String, String> p) throws Exception {
		if (p.get("userinfo") == null) {
			JSONObject m = check(p);
			return m == null ? refused() : profile(m).put("status", "1");
		}
		Map<String, String> u = userinfo(p);
		if (u == null) {
			return failed("登录校验失败");
		}
		JSONObject m = byName(u.get("user"));
		if (m == null || !m.getString("password").equals(hash(ReplacementServer.str(u.get("passwd"))))) {
			return failed("用户名或密码错误");
		}
		m.put("SecretKey", u.get("SecretKey"));
		return profile(m).put("status", "1");
	}

	private JSONObject register(Map<String, String> p) throws Exception {
		Map<String, String> u = userinfo(p);
		if (u == null) {
			return failed("注册校验失败");
		}
		String user = ReplacementServer.str(u.get("user"));
		if (user.length() == 0 || ReplacementServer.str(u.get("passwd")).length() == 0) {
			return failed("用户名和密码不能为空");
		}
		if (byName(user) != null) {
			return failed("用户名已存在");
		}
		int mid = data.getInt("nextMid");
		data.put("nextMid", mid + 1);
		JSONObject m = new JSONObject().put("mid", String.valueOf(mid)).put("username", user)
				.put("password", hash(u.get("passwd"))).put("SecretKey", u.get("SecretKey"))
				.put("email", ReplacementServer.str(p.get("email"))).put("phone", ReplacementServer.str(p.get("phone")))
				.put("city", ReplacementServer.str(p.get("city"))).put("nickname", "").put("face", "").put("point", 0);
		data.getJSONArray("members").put(m);
		return profile(m).put("status", "1");
	}

	private JSONObject editMember(JSONObject m, Map<String, String> p) throws Exception {
		String nickname = ReplacementServer.str(p.get("nickname"));
		if (nickname.length() < 2 || nickname.length() > 20) {
			return failed("昵称为2-20个字符");
		}
		m.put("phone", ReplacementServer.str(p.get("phone"))).put("email", ReplacementServer.str(p.get("email")))
				.put("nickname", nickname).put("city", ReplacementServer.str(p.get("city")));
		JSONObject reply = new JSONObject().put("status", "1").put("SerialNum", p.get("SerialNum"));
		if (p.get("face") != null) {
			m.put("face", server.store("face", p.get("face"), "jpg"));
			reply.put("face", m.getString("face"));
		}
		return reply;
	}

	private JSONObject editPasswd(JSONObject m, Map<String, String> p) throws Exception {
		if (!m.getString("password").equals(hash(ReplacementServer.str(p.get("p1"))))) {
			return failed("原密码错误");
		}
		if (ReplacementServer.str(p.get("p2")).length() == 0) {
			return failed("新密码不能为空");
		}
		m.put("password", hash(p.get("p2")));
		return new JSONObject().put("status", "1");
	}

	/** The rows of ALL that belong to member M, newest (last added) first. */
	static JSONArray mine(JSONArray all, JSONObject m) throws Exception {
		JSONArray mine = new JSONArray();
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.getJSONObject(i).getString("mid").equals(m.getString("mid"))) {
				mine.put(all.getJSONObject(i));
			}
		}
		return mine;
	}

	// The member's rows of a list, newest first, PAGE a page; "0" past the last.
	private JSONObject page(JSONObject m, String list, Map<String, String> p) throws Exception {
		JSONArray mine = mine(data.getJSONArray(list), m);
		int from = ReplacementServer.pageStart(p, PAGE);
		JSONArray xx = new JSONArray();
		for (int i = from; i < mine.length() && i < from + PAGE; i++) {
			JSONObject r = mine.getJSONObject(i);
			xx.put(new JSONObject().put("title", r.getString("title")).put("point", r.get("point")).put("type", r.getString("type")));
		}
		if (xx.length() == 0) {
			return failed("没有任何记录");
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	private JSONObject profile(JSONObject m) throws Exception {
		JSONObject o = new JSONObject();
		String[] keys = {"mid", "username", "nickname", "phone", "city", "face", "email"};
		for (int i = 0; i < keys.length; i++) {
			o.put(keys[i], m.getString(keys[i]));
		}
		return o;
	}

	private JSONObject byName(String username) throws Exception {
		return ReplacementServer.find(data.getJSONArray("members"), "username", username);
	}

	// The login or register blob, when its sign is the digest of its SerialNum.
	private Map<String, String> userinfo(Map<String, String> p) {
		try {
			Map<String, String> u = open(p.get("userinfo"));
			return md5(ReplacementServer.str(u.get("SerialNum"))).equals(p.get("sign")) ? u : null;
		} catch (Exception e) {
			return null;
		}
	}

	static JSONObject failed(String msg) throws Exception {
		return new JSONObject().put("status", "0").put("msg", msg);
	}

	// Decrypts the hex of PKCS#1 blocks, URL-decodes the text and splits it into name=value pairs.
	private Map<String, String> open(String hex) throws Exception {
		byte[] bytes = fromHex(hex);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i += 128) {
			out.write(cipher.doFinal(bytes, i, Math.min(128, bytes.length - i)));
		}
		String text = URLDecoder.decode(new String(out.toByteArray(), "UTF-8"), "UTF-8");
		Map<String, String> values = new HashMap<String, String>();
		String[] pairs = text.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				values.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			}
		}
		return values;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes: the digest that libJdcAuth gives the app. */
	static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
	}

	static String hash(String password) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
