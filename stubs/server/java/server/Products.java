/*
 * The replacement server's trips and forms (phone/szjj_product/*, phone/szjj_formguide/*): the
 * trips of typeid 188 with their places left, the actor call (id 2, typeid 189), the members'
 * sign-ups, the actor application clause and the applications with their photos, seeded from
 * stubs/server/products.json.
 */
package server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Products implements ReplacementServer.Area {

	static final int PAGE = 5;

	private final ReplacementServer server;
	private final JSONObject data;

	Products(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("products");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_product/lists")) {
			return lists(p);
		} else if (path.equals("/phone/szjj_product/show_all")) {
			return showAll(p);
		} else if (path.equals("/phone/szjj_product/baoming")) {
			return baoming(p);
		} else if (path.equals("/phone/szjj_formguide/qzyybm_clause")) {
			return new JSONObject().put("status", "1").put("clause", data.getString("clause"));
		} else if (path.equals("/phone/szjj_formguide/qzyybm")) {
			return qzyybm(p);
		}
		return null;
	}

	// GET lists?typeid[&page]: the products of that type, newest first.
	private JSONObject lists(Map<String, String> p) throws Exception {
		JSONArray all = data.getJSONArray("products");
		int skip = ReplacementServer.pageStart(p, PAGE);
		JSONArray xx = new JSONArray();
		for (int i = all.length() - 1; i >= 0 && xx.length() < PAGE; i--) {
			JSONObject o = all.getJSONObject(i);
			if (o.getString("typeid").equals(p.get("typeid")) && skip-- <= 0) {
				xx.put(new JSONObject().put("id", o.getInt("id")).put("product", o.getString("product"))
						.put("thumb", thumb(o)).put("inputtime", o.getString("inputtime")).put("city", o.getString("city")));
			}
		}
		return xx.length() == 0 ? Members.failed("没有更多信息") : new JSONObject().put("status", "1").put("xx", xx);
	}

	// GET show_all?id&typeid: a trip (lingqu 1 once closed or full) or the actor call.
	private JSONObject showAll(Map<String, String> p) throws Exception {
		JSONObject o = product(p.get("id"));
		if (o == null || !o.getString("typeid").equals(p.get("typeid"))) {
			return Members.failed("没有找到该信息");
		}
		JSONObject reply = new JSONObject(o.toString()).put("status", "1").put("thumb", thumb(o));
		if (o.has("residue")) {
			reply.put("lingqu", o.optBoolean("closed") || o.getInt("residue") <= 0 ? 1 : 0);
		}
		return reply;
	}

	// POST baoming (signed) productid, phone: one sign-up per member and trip, one place less.
	private JSONObject baoming(Map<String, String> p) throws Exception {
		JSONObject m = server.members.check(p);
		if (m == null) {
			return Members.refused();
		}
		JSONObject o = product(p.get("productid"));
		if (o == null || !o.has("residue")) {
			return Members.failed("没有找到该活动");
		}
		String phone = ReplacementServer.str(p.get("phone"));
		if (!phone.matches("1[0-9]{10}")) {
			return Members.failed("手机号格式输入错误");
		}
		JSONArray signups = data.getJSONArray("signups");
		for (int i = 0; i < signups.length(); i++) {
			JSONObject s = signups.getJSONObject(i);
			if (s.getString("productid").equals(o.getString("id")) && s.getString("mid").equals(m.getString("mid"))) {
				return Members.failed("您已经报过名了，请勿重复报名");
			}
		}
		if (o.optBoolean("closed") || o.getInt("residue") <= 0) {
			return Members.failed("报名已满");
		}
		o.put("residue", o.getInt("residue") - 1);
		signups.put(new JSONObject().put("productid", o.getString("id")).put("mid", m.getString("mid"))
				.put("phone", phone).put("time", ReplacementServer.now()));
		return new JSONObject().put("status", "1").put("msg", "报名成功，我们会尽快与您联系");
	}

	// POST qzyybm: the actor application with its photo (Base64 JPEG in zhaopian).
	private JSONObject qzyybm(Map<String, String> p) throws Exception {
		String[] keys = {"xingming", "xingbie", "nianling", "shengao", "tizhong", "dianhua", "chengshi", "dizhi", "zhaopian"};
		for (int i = 0; i < keys.length; i++) {
			if (p.get(keys[i]) == null) {
				return Members.failed("请填写完整的报名信息");
			}
		}
		JSONObject a = new JSONObject();
		for (int i = 0; i < keys.length - 1; i++) {
			a.put(keys[i], p.get(keys[i]));
		}
		a.put("beizhu", ReplacementServer.str(p.get("beizhu"))).put("photo", server.store("products", p.get("zhaopian"), "jpg"))
				.put("clause", data.getString("clause")).put("time", ReplacementServer.now());
		data.getJSONArray("applications").put(a);
		return new JSONObject().put("status", "1");
	}

	private String thumb(JSONObject o) throws Exception {
		return ReplacementServer.BASE + "uploadfile/products/" + o.getString("thumb");
	}

	private JSONObject product(String id) throws Exception {
		return ReplacementServer.find(data.getJSONArray("products"), "id", id);
	}
}
