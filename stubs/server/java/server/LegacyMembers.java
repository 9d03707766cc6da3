/*
 * The replacement server's older member calls, which send mid and authcode (the member's current
 * session key) instead of the signed params: login shapes c and d, setPhone/setCity/setNickname and
 * the violation reminders (stubs/server/reminders.json). Other member requests go on to Members.
 */
package server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LegacyMembers implements ReplacementServer.Area {

	private final ReplacementServer server;
	private final JSONObject data;

	LegacyMembers(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("reminders");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		String key = p.get("authcode") != null ? p.get("authcode") : p.get("authpasswd");
		if (!path.startsWith("/phone/szjj_member/") || p.get("mid") == null || key == null
				|| p.get("userinfo") != null || p.get("authString") != null) {
			return null;
		}
		String name = path.substring("/phone/szjj_member/".length());
		JSONObject m = server.members.byMid(p.get("mid"));
		if (m == null || !key.equals(m.optString("SecretKey"))) {
			return name.equals("login") || name.startsWith("set") || name.endsWith("WeiFaTiXing")
					? Members.failed("登录已失效，请重新登录") : null;
		}
		if (name.equals("login")) {
			return new JSONObject().put("status", "1").put("mid", m.getInt("mid")).put("authcode", key)
					.put("email", m.getString("email")).put("jifen", m.getInt("point")).put("username", m.getString("username"))
					.put("nickname", m.getString("nickname")).put("phone", m.getString("phone")).put("city", m.getString("city"));
		} else if (name.equals("setPhone") || name.equals("setCity") || name.equals("setNickname")) {
			String field = name.substring(3).toLowerCase();
			if (ReplacementServer.str(p.get(field)).length() == 0) {
				return Members.failed("设置失败");
			}
			m.put(field, p.get(field));
			return new JSONObject().put("status", "1");
		} else if (name.equals("setWeiFaTiXing")) {
			if (ReplacementServer.str(p.get("hphm")).trim().length() == 0) {
				return Members.failed("请输入车牌号");
			}
			int id = data.getInt("nextId");
			data.put("nextId", id + 1);
			data.getJSONArray("reminders").put(new JSONObject().put("id", String.valueOf(id)).put("mid", m.getString("mid"))
					.put("hphm", p.get("hphm").trim().toUpperCase()).put("hpzl", ReplacementServer.str(p.get("hpzl"))));
			return reminders(m).put("msg", "添加成功");
		} else if (name.equals("delWeiFaTiXing")) {
			JSONArray all = data.getJSONArray("reminders");
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				if (r.getString("id").equals(p.get("id")) && r.getString("mid").equals(m.getString("mid"))) {
					all.remove(i);
					return reminders(m);
				}
			}
			return Members.failed("该车辆不存在");
		} else if (name.equals("getWeiFaTiXing")) {
			return reminders(m);
		}
		return null;
	}

	// "1" with the member's plates as xx.
	private JSONObject reminders(JSONObject m) throws Exception {
		JSONArray all = data.getJSONArray("reminders");
		JSONArray xx = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			if (r.getString("mid").equals(m.getString("mid"))) {
				xx.put(new JSONObject().put("id", r.getString("id")).put("hphm", r.getString("hphm")).put("hpzl", r.getString("hpzl")));
			}
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}
}
