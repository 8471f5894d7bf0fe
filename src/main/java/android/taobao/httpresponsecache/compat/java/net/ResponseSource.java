package android.taobao.httpresponsecache.compat.java.net;

/**
 * Identifies the source used to satisfy an HTTP request. Different response
 * sources have different cost; a response served from the NETWORK must be
 * transmitted end-to-end.
 */
public enum ResponseSource {

    /**
     * Return the response stored in the response cache without using the
     * network. If there is no cached response, the request will fail.
     */
	
    CACHE,

    /**
     * Use the response stored in the response cache to satisfy this request if
     * valid. If the stored response is missing or not valid, a conditional GET
     * will be sent to ask the origin server for an updated response.
     */
    CONDITIONAL_CACHE,

    /**
     * Ignore the response cache and send the request to the origin server. If
     * available, this response will be used to update the response cache. If
     * the origin server responds with a 304, the stored response will be returned to the client.
     */
    NETWORK;

    /**
     * Returns true if this source uses the network.
     */
    public boolean requiresConnection() {
        // Only CACHE avoids the network; CONDITIONAL_CACHE counts as needing a connection because
        // validating the stored response may go to the origin server.
        return this == CONDITIONAL_CACHE || this == NETWORK;
    }
}
