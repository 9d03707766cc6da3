/*
 * The replacement server's road conditions (phone/szjj/sslk): rows by city (3364 = the highway),
 * seeded from stubs/server/sslk.json. A row without a date is one of today's: at load the server
 * spreads those between today 00:00 and its start, in sslkid order. Each row's type is read from its
 * text by the rules of the app's SslkActivity.return_tag().
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Sslk implements ReplacementServer.Area {

	static final int PAGE = 10;

	private final JSONArray rows;

	Sslk(ReplacementServer server) throws Exception {
		rows = server.load("sslk").getJSONArray("rows");
		List<JSONObject> today = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			if (!rows.getJSONObject(i).has("date")) {
				today.add(rows.getJSONObject(i));
			}
		}
		Collections.sort(today, BY_ID);
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long day = c.getTimeInMillis();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < today.size(); i++) {
			today.get(i).put("date", f.format(new Date(day + (now - day) * (i + 1) / (today.size() + 1))));
		}
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj/sslk")) {
			return sslk(p);
		}
		return null;
	}

	/** Adds a row for the city dated now, as the traffic police would; returns its sslkid. */
	int add(String city, String content) throws Exception {
		int id = 0;
		for (int i = 0; i < rows.length(); i++) {
			id = Math.max(id, rows.getJSONObject(i).getInt("sslkid"));
		}
		rows.put(new JSONObject().put("sslkid", id + 1).put("city", city).put("content", content).put("date", ReplacementServer.now()));
		return id + 1;
	}

	// GET sslk?city [&keyword] [&sslkid=N: all rows above N | &sslklid=N: a page below N | neither: the newest page].
	private JSONObject sslk(Map<String, String> p) throws Exception {
		String city = ReplacementServer.str(p.get("city"));
		String keyword = p.get("keyword");
		int above = ReplacementServer.toInt(p.get("sslkid"));
		int below = p.get("sslklid") == null ? Integer.MAX_VALUE : ReplacementServer.toInt(p.get("sslklid"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			int id = r.getInt("sslkid");
			if (r.getString("city").equals(city) && id > above && id < below
					&& (keyword == null || r.getString("content").contains(keyword))) {
				found.add(r);
			}
		}
		Collections.sort(found, Collections.reverseOrder(BY_ID));
		JSONArray c = new JSONArray();
		for (int i = 0; i < found.size() && (above > 0 || i < PAGE); i++) {
			JSONObject r = found.get(i);
			c.put(new JSONObject().put("sslkid", r.getInt("sslkid")).put("content", r.getString("content"))
					.put("type", type(r.getString("content"))).put("date", r.getString("date")));
		}
		if (c.length() == 0) {
			return Members.failed("暂无路况信息");
		}
		return new JSONObject().put("status", "1").put("c", c);
	}

	// The app's return_tag(): 0 无路况, 1 事故, 3 管制, 4 施工, 5 拥堵, 2 缓慢, 6 畅通; else 2.
	static int type(String s) {
		if (s.contains("无路况")) {
			return 0;
		} else if (s.contains("事故")) {
			return 1;
		} else if (s.contains("管制") || s.contains("关闭")) {
			return 3;
		} else if (s.contains("施工")) {
			return 4;
		} else if (s.contains("拥堵") || s.contains("严重压车")) {
			return 5;
		} else if (s.contains("缓慢") || s.contains("轻微压车") || s.contains("车流量密集")) {
			return 2;
		} else if (s.contains("畅通") || s.contains("通行正常") || s.contains("顺畅")) {
			return 6;
		}
		return 2;
	}

	private static final Comparator<JSONObject> BY_ID = new Comparator<JSONObject>() {
		public int compare(JSONObject a, JSONObject b) {
			return a.optInt("sslkid") - b.optInt("sslkid");
		}
	};
}
