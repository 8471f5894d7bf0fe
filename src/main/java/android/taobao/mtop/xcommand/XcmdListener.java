/*
 * Called once for each dispatched event; the command text is in the event's value.
 */
package android.taobao.mtop.xcommand;

public interface XcmdListener {
    void onEvent(XcmdEvent event);
}
