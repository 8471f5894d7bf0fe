package com.taobao.tao.timestamp;

/**<p>监听时间戳状态变化的接口</p>
 *
 */
public interface TimeStampStateListener {
	/**
	 * 开始从服务器获取时间戳
	 */
	void onStart();
	/**
	 * 获取时间戳结束
	 * @param flag 当前时间戳状态
	 */
	void onReceived(int flag);
}
