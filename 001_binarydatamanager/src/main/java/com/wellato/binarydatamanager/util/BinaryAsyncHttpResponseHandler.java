/*
 * Collects an HTTP result from loopj and hands it to one OnResponseCallback. onSuccess or
 * onFailure stores the status, headers, body and error, and onFinish then passes all four in a
 * single call; a success leaves the error null.
 */
package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.misc.KonySyncLog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class BinaryAsyncHttpResponseHandler extends AsyncHttpResponseHandler{

    /**
     * When null, results are stored but never delivered.
     */
    OnResponseCallback callback;
    
    public BinaryAsyncHttpResponseHandler(OnResponseCallback callback){
        this.callback=callback;
    }
    
    private int statusCode;
    private Header[] headers;
    private byte[] responseBody;
    private Throwable error;
    
    private void setResponse(int statusCode,Header[] headers,byte[] responseBody,Throwable error){
        this.statusCode=statusCode;
        this.headers=headers;
        this.responseBody=responseBody;
        this.error=error;
    }
    
    /**
     * Returning false asks loopj to post callbacks through a handler instead of running them on
     * the request's worker thread.
     */
    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    @Override
    public void onStart() {
        
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        KonySyncLog.log("onSuccess invoked for binary response handler..");
        setResponse(statusCode,headers,responseBody,null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        KonySyncLog.log("onError invoked for binary response handler with status code "+statusCode);
        setResponse(statusCode,headers,responseBody,error);
    }

    @Override
    public void onRetry(int retryNo) {
        KonySyncLog.log("[kony.sync.pollingThread.post] Got the post request in OnRetry");
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onFinish() {
        KonySyncLog.log("[kony.sync.pollingThread.post] Got the post request in OnFinish");
        // Passes whatever the last success or failure callback stored; if neither ran, the status
        // is 0 and the other values are null.
        if(callback!=null){
            callback.onHttpResponse(statusCode, headers, responseBody, error);
        }
    }
    
    

}
