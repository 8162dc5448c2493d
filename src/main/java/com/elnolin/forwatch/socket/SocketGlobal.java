/*
 * Holds the server address and port in a lazily created singleton; SocketConnectManger reads the
 * address to decide whether an active connection starts the heartbeat.
 */
package com.elnolin.forwatch.socket;

import android.text.TextUtils;

/**
 * socket的一些全局信息 - Socket全局类
 */
public class SocketGlobal {
	private static SocketGlobal mIntance = null;
	private int mPort = 0;
	private String mSeverAddress = null;

	private SocketGlobal() {

	}

	/**
	 * 全局类单例
	 */
	public static SocketGlobal getInstance() {
		if (mIntance == null) {
			mIntance = new SocketGlobal();
		}
		return mIntance;
	}

	/**
	 * 销毁
	 */
	public static void destroy() {
		if (mIntance != null) {
			// Clears the fields before dropping the instance, so code still holding the old
			// reference also sees no address.
			mIntance.resetSeverAddress();
			mIntance = null;
		}
	}

	/**
	 * 重置地址和端口
	 */
	public void resetSeverAddress() {
		setPort(0);
		setSeverAddress(null);
	}

	public int getPort() {
		return mPort;
	}

	/**
	 * @param mPort
	 *            设置port
	 */
	public void setPort(int mPort) {
		this.mPort = mPort;
	}

	public String getSeverAddress() {
		return mSeverAddress;
	}

	/**
	 * @param mSeverAddress
	 *            设置iP地址
	 */
	public void setSeverAddress(String mSeverAddress) {
		this.mSeverAddress = mSeverAddress;
	}

	/**
	 * True for both a null and an empty address.
	 */
	public boolean isAddressEmpty() {
		return TextUtils.isEmpty(mSeverAddress);
	}
}
