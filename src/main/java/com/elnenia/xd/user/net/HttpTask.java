/*
 * Base for HTTP jobs that pair an Apache request with connect and socket timeouts and a list of
 * form parameters. Callers read the request and timeouts through the getters, and the outcome
 * comes back through onHttpCallBack. A success is parsed by the subclass's parseResponse and
 * passed to the ITaskCallback stored by setCallback, and a failure becomes a NetworkException.
 * Results arriving before setCallback has been called are dropped.
 */
package com.elnenia.xd.user.net;

import com.elnenia.xd.user.exception.NetworkException;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 描述 ：Http任务模型的封装
 */
public abstract class HttpTask implements ITask, HttpCallback {

	/**
	 * Never null after construction, since both constructors create an empty list.
	 */
	public List<NameValuePair> params;
	protected HttpUriRequest mHttpUriRequest = null;// apache的请求类型
	protected int mConnectTimeout = 30000;//超时时间 30秒
	protected int mSocketTimeout = 30000;//超时时间 30秒
	
	private ITaskCallback mCallBack = null;//回调函数

	/**
	 * Leaves mHttpUriRequest null, so a subclass must assign it before getHttpUriRequest is
	 * called.
	 */
	public HttpTask() {
		super();
		params = new ArrayList<NameValuePair>();
	}
	
	/**
	 * @param httpUriRequest
	 * @param connectTimeout
	 * @param socketTimeout
	 */
	public HttpTask(HttpUriRequest httpUriRequest, int connectTimeout, int socketTimeout) {
		super();
		params = new ArrayList<NameValuePair>();
		this.mHttpUriRequest = httpUriRequest;
		this.mConnectTimeout = connectTimeout;
		this.mSocketTimeout = socketTimeout;
	}
	
	public HttpTask(HttpUriRequest httpUriRequest) {
		this(httpUriRequest, 30 * 1000, 30 * 1000);
	}
	
	
	public ITaskCallback getCallBack() {
		return mCallBack;
	}

	public HttpUriRequest getHttpUriRequest() {
		// Removes every header now on the request and adds only Accept-Encoding: gzip, so headers
		// set elsewhere do not survive this call, and repeated calls still leave exactly one
		// header.
		Header[] headers = mHttpUriRequest.getAllHeaders();
		if (headers != null && headers.length > 0) {
			for (Header header : headers) {
				mHttpUriRequest.removeHeader(header);
			}
		}
		mHttpUriRequest.addHeader("Accept-Encoding", "gzip");
		return mHttpUriRequest;
	}

	public int getConnectTimeout() {
		return mConnectTimeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}
	
	@Override
	public void begin() {
	}

	@Override
	public void setCallback(ITaskCallback callback) {
		this.mCallBack = callback;
	}

	/**
	 * Returns the task itself, because it implements HttpCallback.
	 */
	public HttpCallback getHttpCallBack() {
		return this;
	}

	@Override
	public void onHttpCallBack(HttpTask httptask,int event, Object object) {
		switch (event) {
		case HttpCallback.SUCCESS:
			// The success payload is cast to HttpResponse. A null parse result is swallowed, so
			// the task callback hears nothing at all rather than an error.
			Object o = httptask.parseResponse((HttpResponse)object);
			if (o!=null&&mCallBack != null) {
				mCallBack.onCallBack(httptask, 1, o);
			}
			break;

		case HttpCallback.EXCEPTION:
			if (mCallBack != null) {
				// Codes 1 and 2 passed on mirror SUCCESS and EXCEPTION; 1002 is the network error
				// number carried by the exception.
				int exp_errno = 1002;//network 网络故障
				mCallBack.onCallBack(httptask, 2, new NetworkException(exp_errno,"网络出现故障"));
			}
			break;

		// Any other event code is ignored.
		default:
			break;
		}
		
		
	}

	public abstract Object parseResponse(HttpResponse response); 
	
}
