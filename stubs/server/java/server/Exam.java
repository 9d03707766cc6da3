/*
 * The replacement server's driving-test practice (phone/szjj_service/examQuestion, examExtract):
 * the question banks of stubs/server/exam.json, one per bigtypeid and typeid. A question's picture
 * is a file under stubs/server/files/exam, served there and sent in the reply as Base64 (pic).
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class Exam implements ReplacementServer.Area {

	private final JSONObject data;
	private final File pictures = new File(System.getProperty("hbjj.stubs", "stubs") + "/server/files/exam");
	private final Random random = new Random();

	Exam(ReplacementServer server) throws Exception {
		this.data = server.load("exam");
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_service/examQuestion")) {
			return examQuestion(p);
		} else if (path.equals("/phone/szjj_service/examExtract")) {
			return examExtract(p);
		}
		return null;
	}

	// mode=sj: a random question; mode=sx&page=n: question n (1 without page), kept within the bank; mode=id&id.
	private JSONObject examQuestion(Map<String, String> p) throws Exception {
		JSONArray bank = bank(p);
		String mode = ReplacementServer.str(p.get("mode"));
		int n = -1;
		if (mode.equals("sj")) {
			n = random.nextInt(bank.length());
		} else if (mode.equals("sx")) {
			n = Math.min(Math.max(p.get("page") == null ? 1 : ReplacementServer.toInt(p.get("page")), 1), bank.length()) - 1;
		} else if (mode.equals("id")) {
			for (int i = 0; i < bank.length(); i++) {
				if (bank.getJSONObject(i).getInt("id") == ReplacementServer.toInt(p.get("id"))) {
					n = i;
				}
			}
		}
		if (n < 0) {
			return Members.failed("没有该试题");
		}
		JSONObject q = bank.getJSONObject(n);
		JSONArray xx = new JSONArray();
		for (int i = 0; i < q.getJSONArray("xx").length(); i++) {
			xx.put(new JSONObject().put("c", q.getJSONArray("xx").getString(i)));
		}
		JSONObject reply = new JSONObject().put("status", "1").put("id", q.getInt("id")).put("page", n + 1)
				.put("wenti", q.getString("wenti")).put("xx", xx).put("daan", q.getInt("daan"));
		if (q.has("pic")) {
			byte[] png = Files.readAllBytes(new File(pictures, q.getString("pic")).toPath());
			reply.put("pic", java.util.Base64.getEncoder().encodeToString(png));
		}
		return reply;
	}

	// num distinct random question ids (at most the bank's size).
	private JSONObject examExtract(Map<String, String> p) throws Exception {
		JSONArray bank = bank(p);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < bank.length(); i++) {
			ids.add(bank.getJSONObject(i).getInt("id"));
		}
		Collections.shuffle(ids, random);
		JSONArray xx = new JSONArray();
		for (int i = 0; i < ids.size() && i < ReplacementServer.toInt(p.get("num")); i++) {
			xx.put(new JSONObject().put("id", ids.get(i)));
		}
		return new JSONObject().put("status", "1").put("xx", xx);
	}

	// The questions of the bank with the request's bigtypeid and typeid, else the first bank.
	private JSONArray bank(Map<String, String> p) throws Exception {
		JSONArray banks = data.getJSONArray("banks");
		for (int i = 0; i < banks.length(); i++) {
			JSONObject b = banks.getJSONObject(i);
			if (b.getString("bigtypeid").equals(p.get("bigtypeid")) && b.getString("typeid").equals(p.get("typeid"))) {
				return b.getJSONArray("questions");
			}
		}
		return banks.getJSONObject(0).getJSONArray("questions");
	}
}
