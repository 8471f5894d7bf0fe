package android.taobao.apirequest;

/**
 * Called by MTOPListConnectorHelper when response bytes fail to parse; receives the exception
 * message and the raw bytes.
 */
public interface MTOPListConJSONFailCallback {
    
    /**
     * json转对象失败时调用此接口.
     * @param e 异常详细.
     * @param jsonSource 转对象失败的原始json数据.
     */
    void onJSONFailCallback(String e, byte[] jsonSource);

}
