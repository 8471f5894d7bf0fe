/*
 * ApiConnector calls this once per non-blank line, with length equal to data.length.
 */
package android.taobao.apirequest;

/**
 * Gets each packet of a batch (big-pipe) answer. A non-null result ends the batch as its final result.
 */
public interface BigPipeListener {
	ApiResult onApiReceived(int length, byte[] data);
}
