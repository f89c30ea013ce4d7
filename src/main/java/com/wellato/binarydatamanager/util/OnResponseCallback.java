package com.wellato.binarydatamanager.util;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the one result of an HTTP request made through BinaryAsyncHttpClient. A status code of
 * 0 means that no response arrived, and error tells why.
 */
public interface OnResponseCallback {
    void onHttpResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
