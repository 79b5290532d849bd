package com.elnenia.xd.user.task;

import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.net.HttpTask;

import org.json.JSONObject;

/**
 * Base class for tasks whose responses are JSON with code, msg and data fields.
 */
public abstract class ZhiMaTask extends HttpTask {
	protected static final String HTTP_RESULT_FIELD_CODE = "code";
	protected static final String HTTP_RESULT_FIELD_MSG = "msg";
	protected static final String HTTP_RESULT_FIELD_DATA = "data";

	/**
     * @param dataObj
     * @return true if the server returned code 0
     */
    public boolean preProcess(JSONObject dataObj) {
        boolean success = false;
        if (dataObj != null) {
            try {
                // getInt and getString throw when code or msg is missing, so success requires both
                // fields to be present.
                int code = dataObj.getInt(HTTP_RESULT_FIELD_CODE);
                String msg = dataObj.getString(HTTP_RESULT_FIELD_MSG);
                if (code != 0) {
                    ServerException e = new ServerException(code, msg);
                    // Any non-zero code goes to the callback with status 2, carrying the code and
                    // msg.
                    getCallBack().onCallBack(this, 2, e);
                } else {
                    success = true;
                }
    
            } catch (Exception e) {
                getCallBack().onCallBack(this, 2, e);
            }
        } else {
            // A null object is reported with status 2 and a null error.
            getCallBack().onCallBack(this, 2, null);
        }
    
        return success;
    
    }
}
