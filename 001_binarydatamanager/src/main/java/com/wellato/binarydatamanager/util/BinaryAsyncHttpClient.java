/*
 * Wraps a loopj AsyncHttpClient set up with a five-thread pool, retries and a three-minute
 * response timeout. It issues GET requests with optional headers and tags the response handler
 * before sending.
 */
package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.misc.KonySyncLog;
import com.loopj.android.http.AsyncHttpClient;

import java.util.HashMap;
import java.util.concurrent.Executors;

public class BinaryAsyncHttpClient {

    AsyncHttpClient client = new AsyncHttpClient();
    private String tag;
    
    public BinaryAsyncHttpClient(String tag){
        client.setThreadPool(Executors.newFixedThreadPool(BinaryConstants.WORKER_THREAD_SIZE));
        // Three retries, with a 1500 ms pause between attempts.
        client.setMaxRetriesAndTimeout(BinaryConstants.RETRY_ATTEMPTS, 1500);
        setNetworkTimeout(180000);
        this.tag=tag;
    }
    
    public void setNetworkTimeout(int networkTimeoutValue){
        KonySyncLog.log("Setting a network timeout of "+networkTimeoutValue+" to the async client");
        client.setResponseTimeout(networkTimeoutValue);
    }
    
    public void post(){
        
    }
    
    public void get(String url,HashMap<String,String> headers,BinaryAsyncHttpResponseHandler handler){
        // A null, empty or whitespace-only URL is rejected before any header is added.
        if(url==null || url.trim().length()==0){
            throw new NullPointerException("Empty or Null URL will not be allowed.");
        }
        
        if(headers!=null && headers.size()>0){
            for(String key:headers.keySet()){
                // addHeader sets client-wide headers, so they also go with later requests from
                // this instance.
                client.addHeader(key, headers.get(key));
            }
        }
        KonySyncLog.log("Calling the get request..");
        if(handler!=null)
            handler.setTag(this.tag);
        client.get(url, handler);
    }
    
}
