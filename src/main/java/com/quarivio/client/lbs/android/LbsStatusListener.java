package com.quarivio.client.lbs.android;

/**
 * Lbs 状态的Listener,可以使用在定位失败时候，外部监听回调
 *
 */
public interface LbsStatusListener{

	final static int UNKNOWN = -1;
	final static int SUCCESS = 0;
	final static int CLIENT_LOCATION_RESULT_PARSE_EXCEPTION = -2;
	final static int CLIENT_NETWORK_UNREACHABLE = -3;
	final static int SERVER_ERROR_1 = -11;
	final static int SERVER_ERROR_2 = -12;
	final static int SERVER_ERROR_3 = -13;
	final static int SERVER_ERROR_4 = -14;

	/**
	 * 状态码发生改变时，会通过这个方法回调出去
	 * @param statusCode 状态码数字
	 *  @see #SUCCESS
	 *  @see #CLIENT_LOCATION_RESULT_PARSE_EXCEPTION
	 *  @see #CLIENT_NETWORK_UNREACHABLE
	 *  @see #SERVER_ERROR_1
	 *  @see #SERVER_ERROR_2
	 *  @see #SERVER_ERROR_3
	 *  @see #SERVER_ERROR_4
	 */
	public void onLbsStatusCodeChanged(int statusCode);
    
}
