/*
 * Collects request parameters in a hash map and appends them, URL-encoded, to a base URL. The
 * parameter order follows the map and is not fixed.
 */
package android.taobao.apirequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the gateway requests: URL parameters and the GET URL built from them.
 */
public class ApiRequest {
	protected HashMap<String, String> params = new HashMap<String, String>();

	/** Null keys or values are ignored. */
	public void addParams(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		params.put(key, value);
	}

	/** baseUrl + URL-encoded k=v pairs joined by '&', with '?' (or '&') put in between as needed. */
	public String generalRequestUrl(String baseUrl) {
		StringBuilder url = new StringBuilder(baseUrl);
		// Example: "h/gw" gets "?", "h/gw?a=1" gets "&" and "h/gw?" gets nothing; with no
		// parameters only that separator is added.
		if (baseUrl.indexOf('?') < 0) {
			url.append('?');
		} else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
			url.append('&');
		}
		boolean first = true;
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!first) {
					url.append('&');
				}
				first = false;
				url.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to run.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}
}
