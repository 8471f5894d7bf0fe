/*
 * Process-wide singleton that passes string commands to registered XcmdListeners: values starting
 * with "newConfig=" are dispatched with the prefix stripped, and anything else is logged as
 * unknown.
 */
package android.taobao.mtop.xcommand;

import android.taobao.util.TaoLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class XcmdEventMgr {
    /**
     * A copy-on-write set ignores duplicate listeners and lets onEvent iterate while listeners are
     * added or removed.
     */
    static Set<XcmdListener> listeners = new CopyOnWriteArraySet<XcmdListener>();

    private static class SingletonHolder {
        static XcmdEventMgr instance = new XcmdEventMgr();
    }

    public static XcmdEventMgr getInstance() {
        return SingletonHolder.instance;
    }

    private XcmdEventMgr() {

    }

    /**
    * 注册事件
    */
    public void addListener(XcmdListener l) {
        listeners.add(l);
    }

    /**
    * 删除注册的事件
    */
    public void removeListener(XcmdListener l) {
        listeners.remove(l);
    }

    /**
    * 接受事件
    */
    public void onEvent(String value) {
        if (null == value) {
            return;
        }

        if (value.startsWith("newConfig=")) {
            // For example, "newConfig=abc" sends an event with prefix "newConfig=" and value
            // "abc"; an exception from one listener is swallowed so the rest still run.
            value = value.substring("newConfig=".length());
            XcmdEvent cmd = new XcmdEvent("newConfig=", value);
            for (XcmdListener l : listeners) {
                try {
                    l.onEvent(cmd);
                } catch (Exception e) {

                }

            }

            return;

        }

        TaoLog.Logw("TaoSdk.ApiRequest", "unknown event!");

    }
}
