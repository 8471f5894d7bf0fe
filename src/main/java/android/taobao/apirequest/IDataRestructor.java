/*
 * Both the argument and the result are plain Object, so callers cast the result themselves.
 */
package android.taobao.apirequest;

/**
 * Turns a parsed list answer into a PageDataObject for MTOPListConnectorHelper.
 */
public interface IDataRestructor {
	Object restruct(Object outDo);
}
