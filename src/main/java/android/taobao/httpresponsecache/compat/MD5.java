/*
 * Each instance wraps its own digest from MessageDigest.getInstance and forwards the engine calls
 * to it, so digest() gives the 16-byte MD5 and the object can be reused afterwards.
 */
package android.taobao.httpresponsecache.compat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 MessageDigest, made with new.
 */
public class MD5 extends MessageDigest {
	private final MessageDigest mDigest;

	public MD5() {
		super("MD5");
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A platform without MD5 fails here with an unchecked exception instead of a checked
			// one.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void engineUpdate(byte input) {
		mDigest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		mDigest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		return mDigest.digest();
	}

	@Override
	protected void engineReset() {
		mDigest.reset();
	}
}
