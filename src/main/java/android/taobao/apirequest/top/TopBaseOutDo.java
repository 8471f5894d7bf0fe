package android.taobao.apirequest.top;

/**
 * Base of the TOP answers ({"xxx_response":{..}}); TopConnectorHelper takes an instance as SUCCESS.
 */
public abstract class TopBaseOutDo {
}
