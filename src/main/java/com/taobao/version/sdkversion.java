/*
 * Static SDK metadata: a version string, a build stamp and a description listing the bundled
 * modules.
 */
package com.taobao.version;

public class sdkversion {

	/**
	 * sdk的版本号
	 */
	public static String version = "1.4";

	/**
	 * sdk的打包时间
	 */
	public static String buildDate = "2013-3";
	
	public static String description = "这是Taobao android SDK包。包括：apiconnector,imagepool,datalogic,filecache等模块";
}
