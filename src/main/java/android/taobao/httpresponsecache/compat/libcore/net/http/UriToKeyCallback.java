/*
 * Implementations decide which parts of a URI make up its cache key.
 */
package android.taobao.httpresponsecache.compat.libcore.net.http;

import java.net.URI;

/**
 * Maps a request URI to its response-cache key.
 */
public interface UriToKeyCallback {
	String onUriToKey(URI uri);
}
