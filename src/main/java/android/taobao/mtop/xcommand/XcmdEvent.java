/*
 * Immutable: the value is set once in the constructor and returned as it is by getValue, with no
 * parsing here.
 */
package android.taobao.mtop.xcommand;

/**
 * A command pushed to the app; XcmdEventMgr hands it to every XcmdListener.
 */
public class XcmdEvent {
    private final String value;

    /**
     * @param prefix the command prefix the manager matched (e.g. "newConfig=")
     * @param value the text after the prefix
     */
    public XcmdEvent(String prefix, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
