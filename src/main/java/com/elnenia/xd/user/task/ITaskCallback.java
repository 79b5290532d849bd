package com.elnenia.xd.user.task;

public interface ITaskCallback {
    /**
     * @param task   the task that finished
     * @param result 1 success (data is the parsed object), 2 failure (data is the Exception, or null)
     * @param data   the result or the failure
     */
    public void onCallBack(ITask task, int result, Object data);
}
