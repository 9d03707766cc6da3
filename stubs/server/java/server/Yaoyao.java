/*
 * The replacement server's 摇一摇 work (phone/szjj_yaoyao/*): each city's prizes with their stock and
 * odds, the members' wins, the no-prize ad and the event page, seeded from stubs/server/yaoyao.json.
 * A shake draws among the prizes of the member's city that have stock left: a prize with odds 0.3
 * wins three draws in ten; the odds of a city's prizes add up to at most 1.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests under /phone/szjj_yaoyao/ are routed by the rest of the path: jiangpin, htmlyjsj, and
 * jiangpin_show with no authString answer without a member, while sensor, zhongjiang,
 * jiangpin_show and jiangpin_show_duijiang first need server.members.check to return a member, or
 * get Members.refused(). The data object loaded at construction holds all the state and is changed
 * in memory. sensor lowers a prize's residue and appends a win, numbered from nextWin with lingqu
 * 0. The win pages work only on such a win of the same member, and duijiang sets lingqu to 1
 * unless it is already claimed or expired.
 */
class Yaoyao implements ReplacementServer.Area {

	static final int PAGE = 5;
	private static final String PATH = "/phone/szjj_yaoyao/";

	private final ReplacementServer server;
	private final JSONObject data;
	private final Random random = new Random();

	Yaoyao(ReplacementServer server) throws Exception {
		this.server = server;
		this.data = server.load("yaoyao");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (!path.startsWith(PATH)) {
			return null;
		}
		String name = path.substring(PATH.length());
		if (name.equals("jiangpin")) {
			return jiangpin(p);
		} else if (name.equals("htmlyjsj")) {
			return data.getString("page");
		} else if (name.equals("jiangpin_show") && p.get("authString") == null) {
			JSONObject prize = byId("prizes", p.get("id"));
			return prize == null ? Members.failed("没有找到该奖品") : prize(prize);
		} else if (!name.equals("sensor") && !name.equals("zhongjiang") && !name.equals("jiangpin_show")
				&& !name.equals("jiangpin_show_duijiang")) {
			return null;
		}
		JSONObject m = server.members.check(p);
		if (m == null) {
			return Members.refused();
		} else if (name.equals("sensor")) {
			return sensor(m, p);
		} else if (name.equals("zhongjiang")) {
			return zhongjiang(m, p);
		}
		JSONObject win = byId("wins", p.get("id"));
		if (win == null || !win.getString("mid").equals(m.getString("mid"))) {
			return Members.failed("没有找到该中奖纪录");
		} else if (name.equals("jiangpin_show")) {
			return win(win);
		}
		int lingqu = lingqu(win);
		if (lingqu == 1) {
			return Members.failed("该奖品已兑奖");
		} else if (lingqu != 0) {
			return Members.failed("该奖品已过期，无法兑奖");
		}
		win.put("lingqu", 1);
		return new JSONObject().put("status", "1");
	}

	// The draw: one random number against the odds of the city's prizes in stock, one after the other.
	private JSONObject sensor(JSONObject m, Map<String, String> p) throws Exception {
		List<JSONObject> stock = new ArrayList<JSONObject>();
		JSONArray prizes = data.getJSONArray("prizes");
		for (int i = 0; i < prizes.length(); i++) {
			JSONObject prize = prizes.getJSONObject(i);
			if (prize.getString("city").equals(p.get("city")) && prize.getInt("residue") > 0) {
				stock.add(prize);
			}
		}
		if (stock.isEmpty()) {
			return new JSONObject().put("status", "2").put("msg", "本城市的奖品已经被摇完了，请关注下一期活动")
					.put("adv", ReplacementServer.BASE + "uploadfile/yaoyao/" + data.getString("adv"));
		}
		double draw = random.nextDouble();
		double odds = 0;
		for (int i = 0; i < stock.size(); i++) {
			JSONObject prize = stock.get(i);
			odds += prize.getDouble("odds");
			if (draw < odds) {
				prize.put("residue", prize.getInt("residue") - 1);
				int id = data.getInt("nextWin");
				data.put("nextWin", id + 1);
				data.getJSONArray("wins").put(new JSONObject().put("id", id).put("mid", m.getString("mid"))
						.put("prize", prize.getInt("id")).put("date", ReplacementServer.now()).put("lingqu", 0));
				return new JSONObject().put("status", "1")
						.put("msg", "恭喜您摇中了" + prize.getString("jiangpin") + "！请到中奖纪录中查看领奖方式");
			}
		}
		return new JSONObject().put("status", "0").put("msg", "很遗憾，您没有摇中奖品，再接再厉！");
	}

	// GET jiangpin[?page]: every city's prizes, newest first.
	private JSONObject jiangpin(Map<String, String> p) throws Exception {
		JSONArray prizes = data.getJSONArray("prizes");
		JSONArray xx = new JSONArray();
		int from = ReplacementServer.pageStart(p, PAGE);
		for (int i = prizes.length() - 1 - from; i >= 0 && xx.length() < PAGE; i--) {
			JSONObject prize = prizes.getJSONObject(i);
			xx.put(new JSONObject().put("id", prize.getInt("id")).put("jiangpin", prize.getString("jiangpin"))
					.put("thumb", thumb(prize)).put("unit", prize.getString("unit"))
					.put("inputtime", prize.getString("inputtime")).put("city", prize.getString("cityname"))
					.put("total", prize.getInt("total")));
		}
		return xx.length() == 0 ? Members.failed("没有更多奖品") : new JSONObject().put("status", "1").put("xx", xx);
	}

	// POST zhongjiang[page]: the member's wins, newest first.
	private JSONObject zhongjiang(JSONObject m, Map<String, String> p) throws Exception {
		JSONArray mine = Members.mine(data.getJSONArray("wins"), m);
		int from = ReplacementServer.pageStart(p, PAGE);
		JSONArray xx = new JSONArray();
		for (int i = from; i < mine.length() && i < from + PAGE; i++) {
			JSONObject win = mine.getJSONObject(i);
			JSONObject prize = byId("prizes", win.getString("prize"));
			xx.put(new JSONObject().put("id", win.getInt("id")).put("jiangpin", prize.getString("jiangpin"))
					.put("thumb", thumb(prize)).put("date", win.getString("date")).put("lingqu", lingqu(win)));
		}
		return xx.length() == 0 ? Members.failed("没有中奖纪录") : new JSONObject().put("status", "1").put("xx", xx);
	}

	private JSONObject prize(JSONObject prize) throws Exception {
		JSONObject o = details(prize);
		o.put("jiangpin", prize.getString("jiangpin")).put("city", prize.getString("city"));
		return o.put("lingqu", prize.getInt("residue") > 0 ? 0 : 1);
	}

	private JSONObject win(JSONObject win) throws Exception {
		JSONObject prize = byId("prizes", win.getString("prize"));
		JSONObject o = details(prize);
		String[] keys = {"lingjiang_sj", "lingjiang_yxq", "jiaotong", "zijia"};
		for (int i = 0; i < keys.length; i++) {
			o.put(keys[i], prize.getString(keys[i]));
		}
		return o.put("lingqu", lingqu(win));
	}

	private JSONObject details(JSONObject prize) throws Exception {
		JSONObject o = new JSONObject().put("status", "1").put("thumb", thumb(prize));
		String[] keys = {"name", "residue", "unit", "address", "desc", "tel", "content"};
		for (int i = 0; i < keys.length; i++) {
			o.put(keys[i], prize.get(keys[i]));
		}
		return o;
	}

	// A win unclaimed for more than its prize's valid days is expired (2).
	private int lingqu(JSONObject win) throws Exception {
		int lingqu = win.getInt("lingqu");
		if (lingqu != 0) {
			return lingqu;
		}
		int days = byId("prizes", win.getString("prize")).getInt("lingjiang_yxq");
		Date won = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(win.getString("date"));
		return System.currentTimeMillis() - won.getTime() > days * 86400000L ? 2 : 0;
	}

	private String thumb(JSONObject prize) throws Exception {
		return ReplacementServer.BASE + "uploadfile/yaoyao/" + prize.getString("thumb");
	}

	private JSONObject byId(String list, String id) throws Exception {
		return ReplacementServer.find(data.getJSONArray(list), "id", id);
	}
}
