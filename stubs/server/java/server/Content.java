/*
 * The replacement server's content work: the article lists and pages (phone/szjj/content, show),
 * the picture sets (getPic), the violation codes (getWfdm), the airport-bus lines and the phone
 * book (phone/szjj_service/type, jcbs, telphone) and the fixed pages that the menus open. The
 * records are seeded from stubs/server/content.json; pictures are under files/content.
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Content implements ReplacementServer.Area {

	static final int PAGE = 10;

	private final JSONObject data;
	private final File pictures;

	Content(ReplacementServer server) throws Exception {
		this.data = server.load("content");
		this.pictures = new File(System.getProperty("hbjj.stubs", "stubs") + "/server/files/content");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj/content")) {
			return content(p);
		} else if (path.equals("/phone/szjj/show")) {
			return show(p);
		} else if (path.equals("/phone/szjj/getPic")) {
			return getPic(p);
		} else if (path.equals("/phone/szjj/getWfdm")) {
			return getWfdm(p);
		} else if (path.equals("/phone/szjj_service/type")) {
			return type(p);
		} else if (path.equals("/phone/szjj_service/jcbs")) {
			return jcbs(p);
		} else if (path.equals("/phone/szjj_service/telphone")) {
			return telphone(p);
		} else if (data.getJSONObject("pages").has(path)) {
			JSONObject page = data.getJSONObject("pages").getJSONObject(path);
			return html(page.getString("title"), page.getString("body"), null);
		}
		return null;
	}

	// GET content?catid&siteid&city&posid[&cid|&lid]: by posid when given, else by catid, siteid and
	// city (when given); newest first by listorder; cid = newer than, lid = older than; 10 a page.
	private JSONObject content(Map<String, String> p) throws Exception {
		String posid = ReplacementServer.str(p.get("posid"));
		String catid = ReplacementServer.str(p.get("catid"));
		String siteid = ReplacementServer.str(p.get("siteid"));
		String city = ReplacementServer.str(p.get("city"));
		JSONArray all = data.getJSONArray("articles");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			boolean match = posid.length() > 0 ? a.optString("posid").equals(posid)
					: a.optString("catid").equals(catid) && (city.length() == 0 || a.optString("city").equals(city));
			if (match && (siteid.length() == 0 || a.optString("siteid").equals(siteid))
					&& (p.get("cid") == null || a.getInt("listorder") > ReplacementServer.toInt(p.get("cid")))
					&& (p.get("lid") == null || a.getInt("listorder") < ReplacementServer.toInt(p.get("lid")))) {
				found.add(a);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("listorder") - a.optInt("listorder");
			}
		});
		JSONObject reply = new JSONObject();
		if (found.isEmpty()) {
			return reply.put("status", "0").put("msg", "没有更多内容");
		}
		JSONArray news = new JSONArray();
		for (int i = 0; i < found.size() && i < PAGE; i++) {
			JSONObject a = found.get(i);
			JSONObject o = new JSONObject();
			String[] keys = {"id", "catid", "title", "desc", "inputtime", "listorder"};
			for (int k = 0; k < keys.length; k++) {
				o.put(keys[k], a.optString(keys[k]));
			}
			news.put(o);
		}
		return reply.put("status", "1").put("news", news);
	}

	// GET show?catid&id&siteid: the article as a page; its script hands the title and address to the
	// app's share bridge.
	private String show(Map<String, String> p) throws Exception {
		JSONObject a = byCatidAndId("articles", p.get("catid"), p.get("id"));
		if (a == null) {
			return null;
		}
		String url = ReplacementServer.BASE + "phone/szjj/show?catid=" + a.optString("catid") + "&id=" + a.optString("id")
				+ "&siteid=" + a.optString("siteid");
		String body = "<p class=\"time\">" + a.getString("inputtime") + "</p><p>" + a.getString("body") + "</p>";
		return html(a.getString("title"), body, a.getString("title") + " " + url);
	}

	// The row of the data's LIST with that catid and id, or null.
	private JSONObject byCatidAndId(String list, String catid, String id) throws Exception {
		JSONArray all = data.getJSONArray(list);
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (a.optString("id").equals(id) && a.optString("catid").equals(catid)) {
				return a;
			}
		}
		return null;
	}

	private static String html(String title, String body, String share) {
		StringBuilder s = new StringBuilder();
		s.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body><h3>")
				.append(title).append("</h3>").append(body);
		if (share != null) {
			s.append("<script>if (window.interface) { window.interface.share(")
					.append(JSONObject.quote(share)).append("); }</script>");
		}
		return s.append("</body></html>").toString();
	}

	// GET getPic?catid&id: the set's titles; with nid, that picture as Base64 with its size and texts.
	private JSONObject getPic(Map<String, String> p) throws Exception {
		JSONObject set = byCatidAndId("pics", p.get("catid"), p.get("id"));
		JSONObject reply = new JSONObject();
		if (set == null) {
			return reply.put("status", "0").put("msg", "没有找到图片");
		}
		JSONArray items = set.getJSONArray("items");
		if (p.get("nid") == null) {
			JSONArray xx = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				xx.put(new JSONObject().put("title", items.getJSONObject(i).getString("title")));
			}
			return reply.put("status", "1").put("xx", xx);
		}
		int nid = ReplacementServer.toInt(p.get("nid"));
		if (nid < 0 || nid >= items.length()) {
			return reply.put("status", "0").put("msg", "没有找到图片");
		}
		JSONObject item = items.getJSONObject(nid);
		byte[] png = Files.readAllBytes(new File(pictures, item.getString("image")).toPath());
		reply.put("status", "1");
		reply.put("title", item.getString("title"));
		reply.put("desc", item.getString("desc"));
		reply.put("image", Base64.getEncoder().encodeToString(png));
		// width and height are the big-endian ints of the PNG's IHDR chunk
		reply.put("w", readInt(png, 16));
		reply.put("h", readInt(png, 20));
		return reply;
	}

	private static int readInt(byte[] b, int at) {
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	// GET getWfdm?key: the codes equal to key, or whose act contains it; else "0" with msg.
	private JSONObject getWfdm(Map<String, String> p) throws Exception {
		String key = ReplacementServer.str(p.get("key")).trim();
		JSONArray all = data.getJSONArray("wfdm");
		JSONArray xx = new JSONArray();
		for (int i = 0; key.length() > 0 && i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (c.getString("code").equals(key) || c.getString("wfxw").contains(key)) {
				xx.put(c);
			}
		}
		if (xx.length() == 0) {
			return new JSONObject().put("status", "0").put("msg", "没有查询到该违法代码");
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	// GET type?type=jcbs: the airport-bus types.
	private JSONObject type(Map<String, String> p) throws Exception {
		if (!"jcbs".equals(p.get("type"))) {
			return new JSONObject().put("status", "0");
		}
		JSONArray all = data.getJSONArray("jcbs");
		JSONArray xx = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject t = all.getJSONObject(i);
			xx.put(new JSONObject().put("typeid", t.getString("typeid")).put("name", t.getString("name")));
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	// GET jcbs?typeid: the lines of one type; "0" when it has none.
	private JSONObject jcbs(Map<String, String> p) throws Exception {
		JSONObject t = ReplacementServer.find(data.getJSONArray("jcbs"), "typeid", p.get("typeid"));
		if (t != null && t.getJSONArray("lines").length() > 0) {
			return new JSONObject().put("status", "1").put("xx", t.getJSONArray("lines"));
		}
		return new JSONObject().put("status", "0");
	}

	// GET telphone?typeid: the numbers of one category (170-173).
	private JSONObject telphone(Map<String, String> p) throws Exception {
		JSONObject phones = data.getJSONObject("phones");
		String typeid = ReplacementServer.str(p.get("typeid"));
		if (!phones.has(typeid)) {
			return new JSONObject().put("status", "0");
		}
		return new JSONObject().put("status", "1").put("xx", phones.getJSONArray(typeid));
	}
}
