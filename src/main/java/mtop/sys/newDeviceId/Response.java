/*
 * Serializable response wrapper whose getData exposes the Data payload stored through setData.
 */
package mtop.sys.newDeviceId;

import android.taobao.apirequest.BaseOutDo;

import java.io.Serializable;

public class Response extends BaseOutDo implements Serializable {
	private static final long serialVersionUID = -1095132825818530180L;

	private Data data;

	@Override
	public Object getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
