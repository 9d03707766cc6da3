/*
 * The replacement server's 交警在线 work (phone/szjj_guestbook/*): members' questions, the official
 * reply a question may have, and the members' replies, seeded from stubs/server/guestbook.json.
 * Seeded pictures are file names under files/guestbook; uploaded ones are the URLs that the picture
 * upload (Interact) handed out.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Guestbook implements ReplacementServer.Area {

	static final int PAGE = 10;

	private final ReplacementServer server;
	private final JSONObject data;

	Guestbook(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("guestbook");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_guestbook/lists")) {
			return lists(p);
		} else if (path.equals("/phone/szjj_guestbook/show")) {
			return show(p);
		} else if (path.equals("/phone/szjj_guestbook/add") || path.equals("/phone/szjj_guestbook/reply")) {
			JSONObject m = server.members.check(p);
			if (m == null) {
				return Members.refused();
			}
			return path.endsWith("/add") ? add(m, p) : reply(m, p);
		}
		return null;
	}

	// Newest first, PAGE a page, guestidmax/guestidmin as cursors. Signed: with type the member's own
	// questions (yihuifu: with an official reply, weihuifu: without, all) and "end" on the last page;
	// without type the public list and "newreply" when the member's questions have unseen replies.
	private JSONObject lists(Map<String, String> p) throws Exception {
		JSONObject m = null;
		if (p.get("authString") != null) {
			m = server.members.check(p);
			if (m == null) {
				return Members.refused();
			}
		}
		String type = m == null ? null : p.get("type");
		int max = ReplacementServer.toInt(p.get("guestidmax"));
		int min = ReplacementServer.toInt(p.get("guestidmin"));
		boolean newreply = false;
		JSONArray all = data.getJSONArray("questions");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject q = all.getJSONObject(i);
			boolean mine = m != null && q.getString("mid").equals(m.getString("mid"));
			if (mine && q.optBoolean("newreply")) {
				newreply = true;
				if ("yihuifu".equals(type)) {
					q.put("newreply", false);
				}
			}
			if (type != null && (!mine || type.equals("yihuifu") && !q.has("reply") || type.equals("weihuifu") && q.has("reply"))) {
				continue;
			}
			if (q.getInt("guestid") > max && (min == 0 || q.getInt("guestid") < min)) {
				rows.add(q);
			}
		}
		if (rows.isEmpty()) {
			return Members.failed("暂无数据");
		}
		JSONArray xx = new JSONArray();
		for (int i = 0; i < rows.size() && i < PAGE; i++) {
			xx.put(row(rows.get(i)));
		}
		JSONObject reply = new JSONObject().put("status", "1").put("xx", xx);
		if (type != null && rows.size() <= PAGE) {
			reply.put("end", "1");
		} else if (type == null && newreply) {
			reply.put("newreply", "1");
		}
		return reply;
	}

	// guestid[&guestidmin]: the question's replies, newest first, PAGE a page below the cursor; the
	// first page also carries the official reply. "-1" for an unknown question, "0" when nothing is left.
	private JSONObject show(Map<String, String> p) throws Exception {
		JSONObject q = question(p.get("guestid"));
		if (q == null) {
			return new JSONObject().put("status", "-1");
		}
		int min = ReplacementServer.toInt(p.get("guestidmin"));
		List<JSONObject> replies = replies(q.getInt("guestid"));
		JSONArray xx = new JSONArray();
		for (int i = replies.size() - 1; i >= 0 && xx.length() < PAGE; i--) {
			JSONObject r = replies.get(i);
			if (min == 0 || r.getInt("id") < min) {
				JSONObject o = author(r);
				String[] keys = {"id", "title", "inputtime", "address", "replyway"};
				for (int k = 0; k < keys.length; k++) {
					o.put(keys[k], r.getString(keys[k]));
				}
				xx.put(o);
			}
		}
		JSONObject reply = new JSONObject().put("status", "1").put("xx", xx);
		if (min == 0 && q.has("reply")) {
			JSONObject sys = q.getJSONObject("reply");
			reply.put("replyway", "1").put("title", sys.getString("title")).put("nickname", sys.getString("nickname"))
					.put("inputtime", sys.getString("inputtime"));
		} else if (xx.length() == 0) {
			return reply.put("status", "0");
		}
		return reply;
	}

	// content, images (URLs joined with "|"), address/lat/lng: a new question of the member.
	private JSONObject add(JSONObject m, Map<String, String> p) throws Exception {
		if (ReplacementServer.str(p.get("content")).trim().length() == 0) {
			return Members.failed("内容不能为空");
		}
		int guestid = data.getInt("nextGuestid");
		data.put("nextGuestid", guestid + 1);
		JSONObject q = place(new JSONObject().put("guestid", guestid).put("mid", m.getString("mid")), p)
				.put("image", ReplacementServer.str(p.get("images")));
		data.getJSONArray("questions").put(q);
		return new JSONObject().put("status", "1").put("guestid", guestid);
	}

	// guestid (inside authString), content, address/lat/lng: a member's reply; the owner sees it as new.
	private JSONObject reply(JSONObject m, Map<String, String> p) throws Exception {
		JSONObject q = question(p.get("guestid"));
		if (q == null) {
			return Members.failed("该问题已不存在或被管理员删除");
		}
		if (ReplacementServer.str(p.get("content")).trim().length() < 2) {
			return Members.failed("内容不可少于2个字符");
		}
		int id = data.getInt("nextReplyid");
		data.put("nextReplyid", id + 1);
		data.getJSONArray("replies").put(place(new JSONObject().put("id", id).put("guestid", q.getInt("guestid"))
				.put("mid", m.getString("mid")).put("replyway", "0"), p));
		if (!q.getString("mid").equals(m.getString("mid"))) {
			q.put("newreply", true);
		}
		return new JSONObject().put("status", "1");
	}

	private JSONObject place(JSONObject o, Map<String, String> p) throws Exception {
		String[] keys = {"address", "lat", "lng"};
		for (int i = 0; i < keys.length; i++) {
			o.put(keys[i], ReplacementServer.str(p.get(keys[i])));
		}
		return o.put("title", p.get("content")).put("inputtime", ReplacementServer.now());
	}

	private JSONObject row(JSONObject q) throws Exception {
		List<JSONObject> replies = replies(q.getInt("guestid"));
		int sys = q.has("reply") ? 1 : 0;
		int user = 0;
		for (int i = 0; i < replies.size(); i++) {
			if (replies.get(i).getString("replyway").equals("1")) {
				sys++;
			} else {
				user++;
			}
		}
		StringBuilder image = new StringBuilder();
		String[] names = q.getString("image").length() == 0 ? new String[0] : q.getString("image").split("\\|");
		for (int i = 0; i < names.length; i++) {
			image.append(i > 0 ? "|" : "").append(names[i].startsWith("http") ? names[i]
					: ReplacementServer.BASE + "uploadfile/guestbook/" + names[i]);
		}
		return author(q).put("guestid", q.getString("guestid")).put("title", q.getString("title"))
				.put("inputtime", q.getString("inputtime")).put("address", q.getString("address"))
				.put("sysreply", String.valueOf(sys)).put("userreply", String.valueOf(user)).put("image", image.toString());
	}

	// userid, nickname and userface of a record's member.
	private JSONObject author(JSONObject r) throws Exception {
		JSONObject m = server.member(r.getString("mid"));
		return new JSONObject().put("userid", r.getString("mid")).put("nickname", m == null ? "" : m.getString("nickname"))
				.put("userface", m == null ? "" : m.getString("face"));
	}

	private JSONObject question(String guestid) throws Exception {
		return ReplacementServer.find(data.getJSONArray("questions"), "guestid", guestid);
	}

	// The question's replies, oldest first.
	private List<JSONObject> replies(int guestid) throws Exception {
		JSONArray all = data.getJSONArray("replies");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("guestid") == guestid) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}
}
