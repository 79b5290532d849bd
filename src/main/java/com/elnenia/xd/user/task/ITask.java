package com.elnenia.xd.user.task;

/**
 * A unit of work handed to a scheduler; its result goes to the callback set here.
 */
public interface ITask {
    public void begin();

    public void setCallback(ITaskCallback callback);
}
