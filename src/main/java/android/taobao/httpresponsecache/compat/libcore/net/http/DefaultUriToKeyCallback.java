/*
 * Turns a URI into a cache key by hashing a string built from the URI's host, path, port and query
 * pairs. The query keys "t" and "sign" are left out, so two URIs that differ only in those
 * parameters get the same key.
 */
package android.taobao.httpresponsecache.compat.libcore.net.http;

import android.net.Uri;
import android.taobao.httpresponsecache.compat.Charsets;
import android.taobao.httpresponsecache.compat.MD5;
import android.taobao.httpresponsecache.compat.Strings;
import android.taobao.util.TaoLog;

import java.net.URI;
import java.security.MessageDigest;

public class DefaultUriToKeyCallback implements UriToKeyCallback {

	@Override
	public String onUriToKey(URI uri) {
		// A null URI, or one that Uri.parse cannot handle, gives the literal key "null", so all
		// such URIs share one key.
		if(uri == null){
			return "null";
		}
		//key is the MD5 of host, path, port and the query pairs except "t" and "sign"
		MessageDigest messageDigest = new MD5();
		Uri parsedUri = null;
		try{
			parsedUri = Uri.parse(uri.toString());
		}catch(Exception e){
			TaoLog.Loge("DefaultUriToKeyCallback","Parser uri error");

		}
		if(parsedUri == null){
			return "null";
		}
		String urlString = parsedUri.getHost()+parsedUri.getPath()+parsedUri.getPort();
		String query = parsedUri.getQuery();
		if(query != null){
			String[] parts = query.split("&");
			for (String part : parts) {
				int index = part.indexOf("=");
				String key = index < 0 ? part : part.substring(0,index);
				if(key.equals("t") || key.equals("sign")){
					continue;
				}
				// Each key and value are appended with no separator between them or between pairs.
				urlString+=key+(index < 0 ? "" : part.substring(index+1));
			}
		}
        return Strings.bytesToHexString(messageDigest.digest(Strings.getBytes(urlString, Charsets.UTF_8)), false);
	}

}
