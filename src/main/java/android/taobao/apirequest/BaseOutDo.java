/*
 * Holds the envelope fields shared by all answers (api name, version and ret codes), while each
 * subclass supplies its own data through getData.
 */
package android.taobao.apirequest;

/**
 * Base of the gateway answers: {"api":..,"v":..,"ret":[..],"data":{..}}; subclasses hold the data.
 */
public abstract class BaseOutDo {
	private String api;
	private String v;
	private String[] ret;

	public abstract Object getData();

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String[] getRet() {
		return ret;
	}

	public void setRet(String[] ret) {
		this.ret = ret;
	}
}
