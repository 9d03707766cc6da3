/*
 * The replacement server's vehicle and licence look-ups (phone/szjj/srhJdc, phone/szjj/srhJsz),
 * seeded from stubs/server/vehicles.json. A vehicle's inspection date is kept as days from today
 * (yxqzDays), so that the near and the far dates stay so; totals are counted from its unprocessed
 * violations on each request.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Vehicles implements ReplacementServer.Area {

	private final JSONObject data;

	Vehicles(ReplacementServer server) throws Exception {
		this.data = server.load("vehicles");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj/srhJdc")) {
			return srhJdc(p);
		} else if (path.equals("/phone/szjj/srhJsz")) {
			return srhJsz(p);
		}
		return null;
	}

	// POST hphminfo = secs_plate_type[_sbdm], sign = MD5 hex of hphminfo; page (1 when absent).
	private JSONObject srhJdc(Map<String, String> p) throws Exception {
		String info = ReplacementServer.str(p.get("hphminfo"));
		String[] g = info.split("_", -1);
		if (!Members.md5(info).equals(p.get("sign")) || g.length < 3 || g.length > 4) {
			return new JSONObject().put("status", "3").put("msg", "查询校验失败，请重新查询");
		}
		JSONObject v = vehicle(g[1], g[2]);
		if (v == null || (g.length == 4 && !v.getString("sbdm").equalsIgnoreCase(g[3].trim()))) {
			return new JSONObject().put("status", "0");
		}
		JSONArray open = new JSONArray();
		int points = 0;
		int fine = 0;
		JSONArray all = v.getJSONArray("violations");
		for (int i = 0; i < all.length(); i++) {
			JSONObject w = all.getJSONObject(i);
			if (w.getString("CLBJ").equals("未处理")) {
				open.put(w);
				points += ReplacementServer.toInt(w.getString("KFFS"));
				fine += ReplacementServer.toInt(w.getString("FINE"));
			}
		}
		int size = data.getInt("pagenum");
		int from = ReplacementServer.pageStart(p, size);
		JSONArray page = new JSONArray();
		for (int i = from; i < open.length() && i < from + size; i++) {
			page.put(open.getJSONObject(i));
		}
		Calendar yxqz = Calendar.getInstance();
		yxqz.add(Calendar.DAY_OF_MONTH, v.getInt("yxqzDays"));
		JSONObject reply = new JSONObject().put("status", "1").put("HPHM", v.getString("hphm"))
				.put("HPZL", v.getString("hpzl")).put("YXQZ", new SimpleDateFormat("yyyy-MM-dd").format(yxqz.getTime()))
				.put("CSYS", v.getString("csys")).put("ZT", v.getString("zt"))
				.put("WFJLTOTAL", String.valueOf(open.length())).put("KFFSTOTAL", String.valueOf(points))
				.put("FKJETOTAL", String.valueOf(fine)).put("PAGENUM", size);
		reply.put("WFXX", open.length() == 0 ? (Object) "" : page);
		JSONObject ads = data.getJSONObject("ads");
		return reply.put("ads", ads.getString("text")).put("adsurl", ReplacementServer.BASE + ads.getString("url"));
	}

	// The vehicle by plate (letters in any case) and type, or null.
	private JSONObject vehicle(String hphm, String hpzl) throws Exception {
		JSONArray all = data.getJSONArray("vehicles");
		for (int i = 0; i < all.length(); i++) {
			JSONObject v = all.getJSONObject(i);
			if (v.getString("hphm").equalsIgnoreCase(hphm) && v.getString("hpzl").equals(hpzl)) {
				return v;
			}
		}
		return null;
	}

	// GET dabh & sfzh (either may be empty): the licence with that number, else "0". The points
	// period (JFZQ) is the year that began on the last anniversary of the first licence date.
	private JSONObject srhJsz(Map<String, String> p) throws Exception {
		String dabh = ReplacementServer.str(p.get("dabh")).trim();
		String sfzh = ReplacementServer.str(p.get("sfzh")).trim();
		JSONArray all = data.getJSONArray("licences");
		for (int i = 0; i < all.length(); i++) {
			JSONObject l = all.getJSONObject(i);
			if ((sfzh.length() > 0 && l.getString("sfzh").equalsIgnoreCase(sfzh))
					|| (dabh.length() > 0 && l.getString("dabh").equals(dabh))) {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				Calendar start = Calendar.getInstance();
				start.setTime(day.parse(l.getString("LZRQ")));
				Calendar now = Calendar.getInstance();
				start.set(Calendar.YEAR, now.get(Calendar.YEAR));
				if (start.after(now)) {
					start.add(Calendar.YEAR, -1);
				}
				Calendar end = (Calendar) start.clone();
				end.add(Calendar.YEAR, 1);
				end.add(Calendar.DAY_OF_MONTH, -1);
				JSONObject reply = new JSONObject().put("status", "1");
				String[] keys = {"LZRQ", "ZJCX", "TJRQ", "ZJZT", "HZRQ", "LJJF"};
				for (int k = 0; k < keys.length; k++) {
					reply.put(keys[k], l.getString(keys[k]));
				}
				return reply.put("JFZQ", day.format(start.getTime()) + "至" + day.format(end.getTime()));
			}
		}
		return new JSONObject().put("status", "0");
	}
}
