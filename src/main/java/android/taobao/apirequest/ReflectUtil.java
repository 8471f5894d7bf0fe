/*
 * convert and convertToApiRequest walk getFields() of an object, drop static and control fields
 * through fieldToParam, and add every other value as a parameter. The two getters read one field
 * by name: the first sees only public fields, the second sees any declared field up the class
 * chain. Every reflective failure yields null instead of an exception.
 */
package android.taobao.apirequest;

import android.taobao.apirequest.top.TopApiRequest;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Builds requests from the public fields of input objects and reads fields by name.
 */
public class ReflectUtil {
	/** Fields that steer the request and are not sent as parameters. */
	private static final List<String> CONTROL_FIELDS = Arrays.asList("API_NAME", "VERSION",
			"NEED_ECODE", "NEED_SESSION", "ORIGINALJSON");

	/**
	 * The public instance fields of inputObj become data parameters (bDataParam true) or URL
	 * parameters; strings go as they are, other values as JSON.
	 */
	public static <T> MTaoApiRequest<T> convert(Object inputObj, boolean bDataParam) {
		// A null input still gets an empty request, so callers never receive null.
		MTaoApiRequest<T> request = new MTaoApiRequest<T>();
		if (inputObj == null) {
			return request;
		}
		for (Field f : inputObj.getClass().getFields()) {
			String value = fieldToParam(f, inputObj);
			// Static fields, control fields, null values and unreadable fields are all left out of
			// the request.
			if (value == null) {
				continue;
			}
			if (bDataParam) {
				request.addDataParam(f.getName(), value);
			} else {
				request.addParams(f.getName(), value);
			}
		}
		return request;
	}

	/** The public instance fields of obj become URL parameters of a TOP request. */
	public static TopApiRequest convertToApiRequest(Object obj) {
		TopApiRequest request = new TopApiRequest();
		if (obj == null) {
			return request;
		}
		for (Field f : obj.getClass().getFields()) {
			// Unlike convert, the result of fieldToParam is handed to addParams even when it is
			// null.
			request.addParams(f.getName(), fieldToParam(f, obj));
		}
		return request;
	}

	private static String fieldToParam(Field f, Object obj) {
		// getFields lists only public fields but includes statics, hence the modifier check;
		// control names must match exactly, case included.
		if (Modifier.isStatic(f.getModifiers()) || CONTROL_FIELDS.contains(f.getName())) {
			return null;
		}
		try {
			Object value = f.get(obj);
			if (value == null || value instanceof String) {
				return (String) value;
			}
			// Any non-string value goes as its fastjson text, e.g. an Integer 3 becomes "3" and a
			// List becomes a JSON array.
			return JSON.toJSONString(value);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/** Value of a public field (own or inherited), or null for a null object or no such field. */
	public static Object getPublicFieldValueByName(String name, Object obj) {
		if (obj == null || name == null) {
			return null;
		}
		try {
			// getField also finds public fields inherited from superclasses and interfaces.
			return obj.getClass().getField(name).get(obj);
		} catch (Exception e) {
			return null;
		}
	}

	/** Value of any field of obj's class or its supers, private ones included; null if none. */
	public static Object getFieldValueByName(String name, Object obj) {
		if (obj == null || name == null) {
			return null;
		}
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// setAccessible lets private and protected fields be read; the first class in the
				// chain that declares the name wins, so a subclass field hides a superclass one.
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
