/*
 * The replacement server's points-shop work (phone/szjj_mshop/*): the banner, the items (featured
 * ones carry posid 1) with their stock, the city lists, the item page and redeeming, seeded from
 * stubs/server/shop.json. Pictures are served from files/shop. Redeeming takes the points and
 * writes the member's redemption and point records, which getRecord and getPointRecord show.
 */
package server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Shop implements ReplacementServer.Area {

	private final ReplacementServer server;
	private final JSONObject data;

	Shop(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("shop");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_mshop/shopList")) {
			return shopList(p);
		} else if (path.equals("/phone/szjj_mshop/shopLists")) {
			return shopLists(p);
		} else if (path.equals("/phone/szjj_mshop/shopShow")) {
			return shopShow(p);
		} else if (path.equals("/phone/szjj_mshop/duihuan")) {
			return duihuan(p);
		}
		return null;
	}

	// Signed; type=posid: the member's points, the banner and the featured items.
	private JSONObject shopList(Map<String, String> p) throws Exception {
		JSONObject m = server.members.check(p);
		if (m == null) {
			return Members.refused();
		}
		JSONArray items = data.getJSONArray("items");
		JSONArray xx = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			if (!"posid".equals(p.get("type")) || items.getJSONObject(i).optInt("posid") == 1) {
				xx.put(row(items.getJSONObject(i)));
			}
		}
		JSONObject reply = new JSONObject().put("status", "1").put("point", m.getInt("point"));
		if (data.has("adv")) {
			reply.put("adv", picture(data.getString("adv"))).put("adv_url", data.getString("adv_url"));
		}
		return reply.put("xx", xx);
	}

	// city, page: the city's items, Members.PAGE a page; "0" with msg when there are none.
	private JSONObject shopLists(Map<String, String> p) throws Exception {
		JSONArray items = data.getJSONArray("items");
		int from = ReplacementServer.pageStart(p, Members.PAGE);
		int n = 0;
		JSONArray xx = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("city").equals(p.get("city")) && n++ >= from && xx.length() < Members.PAGE) {
				xx.put(row(items.getJSONObject(i)));
			}
		}
		if (xx.length() == 0) {
			return Members.failed(from == 0 ? "该城市暂无可兑换商品" : "没有更多商品了");
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	// catid, id, POSTed with the login params: the item's page. Its script hands the numbers, the
	// place and the share text to the app's bridge, and jsPoint("0", msg) when the member can't redeem.
	private String shopShow(Map<String, String> p) throws Exception {
		JSONObject item = item(p);
		if (item == null) {
			return "<html><body><p>商品不存在</p></body></html>";
		}
		JSONObject m = server.members.check(p);
		String title = item.getString("title");
		String state = m == null ? "登录后可兑换" : "您当前积分" + m.getInt("point") + "分";
		String refusal = m == null ? null : refusal(m, item);
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body>");
		b.append("<img src=\"").append(picture(item.getString("thumb"))).append("\" width=\"100%\">");
		b.append("<h3>").append(title).append("</h3>");
		b.append("<p>所需积分：<b>").append(item.getInt("point")).append("</b>　剩余：").append(item.getInt("stock")).append("</p>");
		b.append("<p>").append(state).append(refusal != null ? "，" + refusal : "").append("</p>");
		b.append("<p>地址：").append(item.getString("address")).append(" <a href=\"javascript:interface.jsMap('")
				.append(item.getString("lng")).append("','").append(item.getString("lat")).append("','16')\">查看地图</a></p>");
		b.append("<p>电话：").append(item.getString("tel").replace("|", "、")).append(" <a href=\"javascript:interface.jsTel('")
				.append(item.getString("tel")).append("')\">拨打电话</a></p>");
		b.append("<div>").append(item.getString("content")).append("</div><script>");
		b.append("interface.share('我在畅行助手积分商城看到").append(title).append("，只需").append(item.getInt("point"))
				.append("积分，下载地址：http://app.example/8n');");
		if (refusal != null) {
			b.append("interface.jsPoint('0','").append(refusal).append("');");
		}
		return b.append("</script></body></html>").toString();
	}

	// Signed; catid, id: takes the points, lowers the stock and writes both records.
	private JSONObject duihuan(Map<String, String> p) throws Exception {
		JSONObject m = server.members.check(p);
		if (m == null) {
			return Members.refused();
		}
		JSONObject item = item(p);
		if (item == null) {
			return Members.failed("商品不存在");
		}
		String refusal = refusal(m, item);
		if (refusal != null) {
			return Members.failed(refusal);
		}
		int point = item.getInt("point");
		item.put("stock", item.getInt("stock") - 1);
		server.members.record(m, "records", item.getString("title"), point, "已兑换", 0);
		server.members.record(m, "points", "兑换 " + item.getString("title"), -point, "兑换", -point);
		return new JSONObject().put("status", "1").put("point", m.getInt("point"));
	}

	// Why the member can't redeem the item, or null.
	private static String refusal(JSONObject m, JSONObject item) throws Exception {
		if (item.getInt("stock") <= 0) {
			return "已兑完";
		}
		return m.getInt("point") < item.getInt("point") ? "积分不足" : null;
	}

	private JSONObject item(Map<String, String> p) throws Exception {
		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			if (o.getString("id").equals(p.get("id")) && o.getString("catid").equals(p.get("catid"))) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject row(JSONObject item) throws Exception {
		return new JSONObject().put("thumb", picture(item.getString("thumb"))).put("title", item.getString("title"))
				.put("point", item.getInt("point")).put("catid", item.getString("catid")).put("id", item.getString("id"));
	}

	private static String picture(String name) {
		return ReplacementServer.BASE + "uploadfile/shop/" + name;
	}
}
