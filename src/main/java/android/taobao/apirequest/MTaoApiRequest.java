/*
 * The parent builds the data parameter first; only when a convertor is set is that "data" entry
 * overwritten with the convertor's output, otherwise the request behaves exactly as TaoApiRequest.
 */
package android.taobao.apirequest;

/**
 * A gateway request whose data parameter may be turned by a DataStrConvertor before it goes into the URL.
 */
public class MTaoApiRequest<T> extends TaoApiRequest {
	private ApiProxy.DataStrConvertor mConvertor;

	public void setConvertor(ApiProxy.DataStrConvertor convertor) {
		mConvertor = convertor;
	}

	@Override
	protected void processDataParam() {
		super.processDataParam();
		if (mConvertor != null) {
			addParams("data", mConvertor.convert(params.get("data")));
		}
	}
}
