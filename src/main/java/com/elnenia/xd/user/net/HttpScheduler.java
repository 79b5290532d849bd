/*
 * Sends HTTP requests for tasks on a fixed thread pool through one shared Apache client, and
 * reports each outcome to the task's own HttpCallback. asyncConnect marks the task begun and
 * queues it. A pool thread then builds the request, applies the task's timeouts, executes it,
 * passes a 200 response or an exception to the callback, and drains the body. The callback runs
 * while the response is still open, so it must read the body before returning.
 */
package com.elnenia.xd.user.net;

import android.content.Context;

import com.elnenia.xd.user.task.ITask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs HttpTasks on a pool of threads with one shared Apache HttpClient. The task's HttpCallback
 * is called on the pool thread with the response (status 200) or the failure.
 */
@SuppressWarnings("deprecation")
public class HttpScheduler {
    private ExecutorService mExecutor;
    private DefaultHttpClient mHttpClient;

    public HttpScheduler(Context context, int maxConcurrentThreadCount) {
        // Pool size, total connections and connections per route share one number, so each running
        // thread can get a connection without waiting on another.
        mExecutor = Executors.newFixedThreadPool(maxConcurrentThreadCount);
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, maxConcurrentThreadCount);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConcurrentThreadCount));
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // No automatic decompression: the tasks ask for gzip themselves and Utils.getContent unpacks it.
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    /**
     * Queues the task. Returns false when it is not an HttpTask or cannot be queued.
     */
    public boolean asyncConnect(ITask task) {
        if (!(task instanceof HttpTask)) {
            return false;
        }
        final HttpTask httpTask = (HttpTask) task;
        // begin runs before queueing, so a task the executor rejects has still been begun.
        httpTask.begin();
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                execute(httpTask);
            }
        };
        try {
            mExecutor.execute(run);
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    private void execute(HttpTask httpTask) {
        HttpResponse response;
        try {
            HttpUriRequest request = httpTask.getHttpUriRequest();
            // Timeouts are set on the request's own parameters, so each task's values, in
            // milliseconds, apply only to that request.
            HttpConnectionParams.setConnectionTimeout(request.getParams(), httpTask.getConnectTimeout());
            HttpConnectionParams.setSoTimeout(request.getParams(), httpTask.getSocketTimeout());
            response = mHttpClient.execute(request);
        } catch (Exception e) {
            // A failure before any response exists, such as a timeout or an error building the
            // request, ends here without touching a body.
            httpTask.getHttpCallBack().onHttpCallBack(httpTask, HttpCallback.EXCEPTION, e);
            return;
        }
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                httpTask.getHttpCallBack().onHttpCallBack(httpTask, HttpCallback.SUCCESS, response);
            } else {
                // Any status other than 200 is a failure: a 404, for example, arrives as an
                // HttpResponseException carrying 404 and its reason phrase.
                httpTask.getHttpCallBack().onHttpCallBack(httpTask, HttpCallback.EXCEPTION,
                        new HttpResponseException(status, response.getStatusLine().getReasonPhrase()));
            }
        } finally {
            // Reads what the task left of the body, so the connection goes back to the pool.
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    // An IOException while draining is ignored, since the callback has already
                    // been told the outcome.
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
        }
    }
}
