/*
 * The replacement server's 车友互动 work (phone/szjj_interact/*): the picture upload that posts and
 * questions send first, one picture a request.
 */
package server;

import java.util.Map;

import org.json.JSONObject;

class Interact implements ReplacementServer.Area {

	private final ReplacementServer server;

	Interact(ReplacementServer server) {
		this.server = server;
	}

	public Object answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/phone/szjj_interact/imageUpdatePath")) {
			return imageUpdatePath(p);
		}
		return null;
	}

	// Signed; i = Base64 JPEG: stored as a file, answered with its URL.
	private JSONObject imageUpdatePath(Map<String, String> p) throws Exception {
		if (server.members.check(p) == null) {
			return Members.refused();
		}
		if (p.get("i") == null) {
			return Members.failed("没有图片");
		}
		return new JSONObject().put("status", "1").put("url", server.store("interact", p.get("i"), "jpg"));
	}
}
