/*
 * The replacement server's city services (城市限行 and 出行参考): tail-number restrictions computed
 * from each city's rotation rule, a city's areas, restricted roads, petrol stations, parking lots
 * and the traffic police's phone numbers, seeded from stubs/server/city.json. Both SrhServiceActivity
 * and ContentShowSevActivity read these answers.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class CityServices implements ReplacementServer.Area {

	static final int PAGE = 5;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final JSONObject data;

	CityServices(ReplacementServer server) throws Exception {
		this.data = server.load("city");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_xianxing/weihao")) {
			return weihao(ReplacementServer.str(p.get("cityid")));
		} else if (path.equals("/phone/szjj/getLinkage")) {
			return linkage(ReplacementServer.str(p.get("cityid")));
		} else if (path.equals("/phone/szjj_xianxing/daolu")) {
			return texts("daolu", p);
		} else if (path.equals("/phone/szjj_service/jyz")) {
			return texts("jyz", p);
		} else if (path.equals("/phone/szjj_service/tcc")) {
			return page("tcc", p, new String[] {"name", "address", "total"});
		} else if (path.equals("/phone/szjj_service/policephone")) {
			return page("policephone", p, new String[] {"name", "zj", "zbdh", "address"});
		}
		return null;
	}

	// weihao?cityid: today and the next two days keyed "yyyy-MM-dd" (local midnight plus whole days, as
	// the app looks them up), each {weihao "a|b" or "" when free, desc}; "0" for a city without a rule.
	private JSONObject weihao(String cityid) throws Exception {
		JSONObject rule = data.getJSONObject("weihao").optJSONObject(cityid);
		JSONObject reply = new JSONObject();
		if (rule == null) {
			return reply.put("status", "0");
		}
		reply.put("status", "1");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date today = df.parse(df.format(new Date()));
		for (int i = 0; i < 3; i++) {
			String key = df.format(new Date(today.getTime() + i * DAY));
			JSONObject day = new JSONObject();
			day.put("weihao", tails(rule, df.parse(key)));
			day.put("desc", rule.getString("desc"));
			reply.put(key, day);
		}
		return reply;
	}

	// "week": Monday to Friday take the tails in turn, shifted by one every `weeks` weeks counted from
	// `start` (a Monday); weekends are free. "day": tails[day of month % tails.length].
	static String tails(JSONObject rule, Date date) throws Exception {
		JSONArray tails = rule.getJSONArray("tails");
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (rule.getString("rule").equals("day")) {
			return tails.getString(c.get(Calendar.DAY_OF_MONTH) % tails.length());
		}
		int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		if (weekday > 4) {
			return "";
		}
		Date start = new SimpleDateFormat("yyyy-MM-dd").parse(rule.getString("start"));
		long days = Math.round((date.getTime() - start.getTime()) / (double) DAY);
		long shift = Math.floorDiv(days, 7L * rule.getInt("weeks"));
		return tails.getString((int) Math.floorMod(weekday + shift, (long) tails.length()));
	}

	// getLinkage?cityid: the city's areas, lowest linkageid first (ids are unique over all cities).
	private JSONObject linkage(String cityid) throws Exception {
		JSONArray areas = data.getJSONObject("areas").optJSONArray(cityid);
		if (areas == null || areas.length() == 0) {
			return Members.failed("没有地区");
		}
		return new JSONObject().put("status", "1").put("linkage", areas);
	}

	// daolu / jyz ?cityid&aid&type: the texts {c} for the area and type; jyz type 0 is every type.
	private JSONObject texts(String list, Map<String, String> p) throws Exception {
		String type = ReplacementServer.str(p.get("type"));
		JSONArray all = data.getJSONArray(list);
		JSONArray c = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			if (inArea(r, p) && (r.getString("type").equals(type) || (list.equals("jyz") && type.equals("0")))) {
				c.put(new JSONObject().put("c", r.getString("c")));
			}
		}
		if (c.length() == 0) {
			return Members.failed("没有找到信息");
		}
		return new JSONObject().put("status", "1").put("c", c);
	}

	// tcc / policephone ?cityid&aid[&page]: PAGE records a page with pagetotal; aid = cityid is the whole city.
	private JSONObject page(String list, Map<String, String> p, String[] keys) throws Exception {
		JSONArray all = data.getJSONArray(list);
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (inArea(all.getJSONObject(i), p)) {
				found.put(all.getJSONObject(i));
			}
		}
		int total = (found.length() + PAGE - 1) / PAGE;
		int page = Math.max(1, ReplacementServer.toInt(p.get("page")));
		if (page > total) {
			return Members.failed("没有找到信息");
		}
		JSONArray xx = new JSONArray();
		for (int i = (page - 1) * PAGE; i < found.length() && i < page * PAGE; i++) {
			JSONObject r = found.getJSONObject(i);
			JSONObject o = new JSONObject();
			for (int k = 0; k < keys.length; k++) {
				o.put(keys[k], r.getString(keys[k]));
			}
			xx.put(o);
		}
		return new JSONObject().put("status", "1").put("page", page).put("pagetotal", total).put("xx", xx);
	}

	private static boolean inArea(JSONObject r, Map<String, String> p) throws Exception {
		String cityid = ReplacementServer.str(p.get("cityid"));
		String aid = ReplacementServer.str(p.get("aid"));
		return r.getString("cityid").equals(cityid) && (aid.equals(cityid) || r.getString("aid").equals(aid));
	}
}
