/*
 * Request bean for the device id call. Besides API_NAME, VERSION and NEED_ECODE it carries a
 * global identity string, a new-device flag and the c0 to c6 device details. The fields are public
 * and the setters only assign them, so a value set either way is the same, and nothing here checks
 * or fills them.
 */
package mtop.sys.newDeviceId;

import android.taobao.common.i.IMTOPDataObject;

/**
 * Asks the gateway for a new device id. Public fields carry the API name, version and encoding
 * flag; the others are the request's data.
 */
public class Request implements IMTOPDataObject {
	public String API_NAME = "mtop.sys.newDeviceId";
	public String VERSION = "*";
	public boolean NEED_ECODE = false;

	/** udid + imei + imsi */
	public String device_global_id;
	public boolean new_device;
	/** brand, model, imei, imsi, mac, serial, android id */
	public String c0;
	public String c1;
	public String c2;
	public String c3;
	public String c4;
	public String c5;
	public String c6;

	public void setDevice_global_id(String device_global_id) {
		this.device_global_id = device_global_id;
	}

	public void setNew_device(boolean new_device) {
		this.new_device = new_device;
	}

	public void setC0(String c0) {
		this.c0 = c0;
	}

	public void setC1(String c1) {
		this.c1 = c1;
	}

	public void setC2(String c2) {
		this.c2 = c2;
	}

	public void setC3(String c3) {
		this.c3 = c3;
	}

	public void setC4(String c4) {
		this.c4 = c4;
	}

	public void setC5(String c5) {
		this.c5 = c5;
	}

	public void setC6(String c6) {
		this.c6 = c6;
	}
}
