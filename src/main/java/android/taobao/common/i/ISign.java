/*
 * Callers treat a null or empty return as no sign available.
 */
package android.taobao.common.i;

import java.util.Map;

/**
 * App-supplied signer: gives the sign for a request's parameters, or null/empty if it cannot.
 */
public interface ISign {
	String getSign(Map<String, String> params);
}
