/*
 * Base class for the request tasks. Subclasses fill the inherited params, set mHttpUriRequest in
 * their constructor, and in parseResponse call preProcess to check the server's code/msg/data
 * envelope before reading data. Every error path here goes to the callback with the same code 2,
 * so a failure shows up as a callback plus a null result. parsePage gives list endpoints a shared
 * parser for paged replies.
 */
package com.elnenia.xd.user.task;

import com.google.gson.Gson;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.logic.SearchObjResult;
import com.elnenia.xd.user.net.HttpTask;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class ZhiMaTask extends HttpTask {
	/**
	 * Names of the three fields of every reply envelope: a numeric code, a message, and the
	 * payload.
	 */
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
                // Both code and msg must be present. msg is read before code is tested, so even a
                // code of 0 fails if msg is missing.
                int code = dataObj.getInt(HTTP_RESULT_FIELD_CODE);
                String msg = dataObj.getString(HTTP_RESULT_FIELD_MSG);
                if (code != 0) {
                    // A non-zero code becomes a ServerException carrying the server's own code and
                    // msg; for example, {code: 5, msg: "x"} reports code 5 with message x.
                    ServerException e = new ServerException(code, msg);
                    getCallBack().onCallBack(this, 2, e);
                } else {
                    success = true;
                }
    
            } catch (Exception e) {
                getCallBack().onCallBack(this, 2, e);
            }
        } else {
            // A null object is reported with a null exception.
            getCallBack().onCallBack(this, 2, null);
        }
    
        return success;
    
    }

    /**
     * A paged list reply, data {list, is_end}, as SearchObjResult{isEnd, object}; the list is never
     * null. A missing is_end ends paging.
     */
    protected SearchObjResult parsePage(HttpResponse response, Type listType) {
        Duration.setStart();
        SearchObjResult result = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                JSONObject data = obj.getJSONObject(HTTP_RESULT_FIELD_DATA);
                // A missing list makes optString return an empty string, which Gson maps to null;
                // the line below then replaces it with an empty list.
                List<?> list = new Gson().fromJson(data.optString("list"), listType);
                result = new SearchObjResult();
                // Only exactly 1 counts as the end: 0 or 2 both leave isEnd false.
                result.isEnd = data.optInt("is_end", 1) == 1;
                result.object = list != null ? list : new ArrayList<Object>();
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return result;
    }
}
