/*
 * Unchecked, so methods can throw it without declaring it; the message is fixed and no cause is
 * kept.
 */
package android.taobao.util;

/**
 * Thrown when a method that must run on the main thread is called from another thread.
 */
public class CalledFromWrongThreadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CalledFromWrongThreadException() {
		super("Only the main thread may call this method.");
	}
}
