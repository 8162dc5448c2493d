package com.elnolin.forwatch.soft;

/**
 * Receives an action's outcome; failure codes are strings such as "100" or an HTTP status.
 */
public interface ActionCallbackListener<T> {
	
	/**
	 * 操作成功后调用
	 * @param data 操作的数据
	 */
	void onSuccess(T data);

	/**
	 * 执行失败后调用。
	 * @param code 失败的内部错误码
	 * @param message 失败的具体内容描述
	 */
	void onFailure(String code, String message);
	
}
