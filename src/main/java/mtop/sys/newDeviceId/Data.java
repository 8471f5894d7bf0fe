/*
 * Serializable bean for the newDeviceId answer that holds the assigned device_id string, with a
 * plain getter and setter.
 */
package mtop.sys.newDeviceId;

import java.io.Serializable;

/**
 * Data of the mtop.sys.newDeviceId answer.
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;

	private String device_id;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
