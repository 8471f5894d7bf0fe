/*
 * The interface is one getter, and each implementation decides where the ecode comes from.
 */
package android.taobao.apirequest;

/**
 * Supplies the ecode that requests needing one carry.
 */
public interface IEcodeProvider {
	String getEcode();
}
