/*
 * Callback that picks a connection type, as an int, for a host.
 */
package android.taobao.apirequest;

public interface IConnTypeSelector
{
    int onDecideConnType(String host, Object onlineDomainAppKey);
}
