/*
 * The replacement server's 车友互动 work (phone/szjj_interact/*): the picture upload that posts and
 * questions send first, one picture a request; the topics (seeded from stubs/server/interact.json,
 * 15 a page, newest first) and a member's new post. A seeded topic without an inputtime is dated
 * at load, an hour apart before the server's start, in id order; its pictures are names under
 * files/interact.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Interact implements ReplacementServer.Area {

	static final int PAGE = 15;

	private final ReplacementServer server;
	private final JSONArray topics;

	Interact(ReplacementServer server) throws Exception {
		this.server = server;
		topics = server.load("interact").getJSONArray("topics");
		long now = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < topics.length(); i++) {
			JSONObject t = topics.getJSONObject(i);
			if (!t.has("inputtime")) {
				t.put("inputtime", f.format(new Date(now - (topics.length() - i) * 3600000L)));
			}
			String[] names = t.optString("image").split("\\|");
			StringBuilder urls = new StringBuilder();
			for (int k = 0; k < names.length && names[k].length() > 0; k++) {
				urls.append(k > 0 ? "|" : "").append(ReplacementServer.BASE + "uploadfile/interact/" + names[k]);
			}
			t.put("image", urls.toString());
		}
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_interact/imageUpdatePath")) {
			return imageUpdatePath(p);
		} else if (path.equals("/phone/szjj_interact/lists")) {
			return lists(p);
		} else if (path.equals("/phone/szjj_interact/add")) {
			return add(p);
		}
		return null;
	}

	// Signed; i = Base64 JPEG: stored as a file, answered with its URL.
	private JSONObject imageUpdatePath(Map<String, String> p) throws Exception {
		if (server.members.check(p) == null) {
			return Members.refused();
		}
		if (p.get("i") == null) {
			return Members.failed("没有图片");
		}
		return new JSONObject().put("status", "1").put("url", server.store("interact", p.get("i"), "jpg"));
	}

	// GET lists [?idmax=N: every topic above N | ?idmin=N: a page below N | neither: the newest page], newest first.
	private JSONObject lists(Map<String, String> p) throws Exception {
		int above = ReplacementServer.toInt(p.get("idmax"));
		int below = p.get("idmin") == null ? Integer.MAX_VALUE : ReplacementServer.toInt(p.get("idmin"));
		JSONArray xx = new JSONArray();
		for (int i = topics.length() - 1; i >= 0 && (above > 0 || xx.length() < PAGE); i--) {
			JSONObject t = topics.getJSONObject(i);
			if (t.getInt("id") > above && t.getInt("id") < below) {
				JSONObject m = server.members.byMid(t.getString("mid"));
				String name = m.getString("nickname").length() > 0 ? m.getString("nickname") : m.getString("username");
				xx.put(new JSONObject().put("id", String.valueOf(t.getInt("id"))).put("userid", t.getString("mid"))
						.put("userface", m.getString("face")).put("nickname", name).put("title", t.getString("title"))
						.put("inputtime", t.getString("inputtime")).put("address", t.optString("address"))
						.put("image", t.getString("image")));
			}
		}
		if (xx.length() == 0) {
			return Members.failed("没有更多内容");
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	// Signed; content, images (the uploaded URLs joined by |), address, lat, lng: a new topic of the member.
	private JSONObject add(Map<String, String> p) throws Exception {
		JSONObject m = server.members.check(p);
		if (m == null) {
			return Members.refused();
		}
		if (ReplacementServer.str(p.get("content")).trim().length() == 0) {
			return Members.failed("内容不能为空");
		}
		int id = topics.length() == 0 ? 1 : topics.getJSONObject(topics.length() - 1).getInt("id") + 1;
		topics.put(new JSONObject().put("id", id).put("mid", m.getString("mid")).put("title", p.get("content"))
				.put("image", ReplacementServer.str(p.get("images"))).put("address", ReplacementServer.str(p.get("address")))
				.put("lat", ReplacementServer.str(p.get("lat"))).put("lng", ReplacementServer.str(p.get("lng")))
				.put("inputtime", ReplacementServer.now()));
		return new JSONObject().put("status", "1");
	}
}
