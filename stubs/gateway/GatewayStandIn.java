/*
 * Stand-in for the mobile API gateway (a remote server that cannot be had here). A small HTTP server
 * on 127.0.0.1 that answers the gateway APIs this SDK itself calls, in the gateway's JSON form
 * {"api":..,"v":..,"ret":["SUCCESS::.."],"data":{..}}, to GET requests carrying the query params
 * api, v and data (JSON):
 *   mtop.common.getTimestamp - data.t is this server's clock in ms;
 *   mtop.sys.newDeviceId     - data.device_id, a new id for each device_global_id, the same id again
 *                              for one already seen;
 *   any other api            - a FAIL ret.
 * Files of the given folder are served under /files/<name> (images for the example).
 * Run: java gateway.GatewayStandIn <port> <folder>
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class GatewayStandIn {
	public static final String FILES_PATH = "/files/";

	private final Map<String, String> mDeviceIds = new ConcurrentHashMap<String, String>();
	private final File mFolder;

	private GatewayStandIn(File folder) {
		mFolder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/ , files of " + new File(args[1]).getAbsolutePath() + " under " + FILES_PATH);
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port); stop it with server.stop(0). */
	public static HttpServer start(int port, File folder) throws IOException {
		final GatewayStandIn gateway = new GatewayStandIn(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			try {
				if (ex.getRequestURI().getPath().startsWith(FILES_PATH)) {
					gateway.serveFile(ex);
				} else {
					gateway.answerApi(ex);
				}
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private void serveFile(HttpExchange ex) throws IOException {
		File f = new File(mFolder, ex.getRequestURI().getPath().substring(FILES_PATH.length()));
		if (!f.isFile() || !f.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println("gateway: file " + f.getName() + " (" + f.length() + " bytes)");
		String type = URLConnection.guessContentTypeFromName(f.getName());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	private void answerApi(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String api = q.get("api");
		JSONObject data;
		try {
			data = q.get("data") == null ? new JSONObject() : JSON.parseObject(q.get("data"));
		} catch (RuntimeException e) {
			data = null;
		}
		JSONObject out = new JSONObject(true);
		out.put("api", api);
		out.put("v", q.get("v"));
		JSONObject outData = new JSONObject();
		String[] ret;
		if (data == null) {
			ret = fail("PARAM_ERROR", "data is not JSON");
		} else if ("mtop.common.getTimestamp".equals(api)) {
			outData.put("t", String.valueOf(System.currentTimeMillis()));
			ret = new String[] { "SUCCESS::调用成功" };
		} else if ("mtop.sys.newDeviceId".equals(api) && data.getString("device_global_id") != null) {
			String id = mDeviceIds.computeIfAbsent(data.getString("device_global_id"),
					k -> UUID.randomUUID().toString().replace("-", ""));
			outData.put("device_id", id);
			ret = new String[] { "SUCCESS::调用成功" };
		} else if ("mtop.sys.newDeviceId".equals(api)) {
			ret = fail("PARAM_ERROR", "device_global_id missing");
		} else {
			ret = fail("API_NOT_FOUND", "unknown api " + api);
		}
		out.put("ret", ret);
		out.put("data", outData);
		System.out.println("gateway: " + api + " -> " + ret[0] + " " + outData);
		send(ex, 200, "application/json;charset=UTF-8", out.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static String[] fail(String code, String msg) {
		return new String[] { "FAIL::" + msg, "ERR_CODE::" + code };
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
