/*
 * A checked exception carrying only a message, so callers must handle a refused add.
 */
package android.taobao.apirequest;

/**
 * Thrown when an ApiProxy cannot be added to a CombineApiProxy.
 */
public class BadApiProxyException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadApiProxyException(String message) {
		super(message);
	}
}
