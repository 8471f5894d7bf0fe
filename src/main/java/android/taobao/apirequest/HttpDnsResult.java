/*
 * Plain data holder for one HTTP DNS response: host, port, address, spdy support.
 */
package android.taobao.apirequest;

/**
 * store a httpdns response
 */
class HttpDnsResult
{
    String host;

    /**
     * 端口号
     */
    int port;

    String ip;

    /**
     * 是否支持spdy
     */
    boolean supportSpdy;
}
