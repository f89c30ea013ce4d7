/*
 * Writes debug messages under TAG when its build-type check holds, swallowing any exception.
 */
package com.wellato.binarydatamanager.misc;

import android.util.Log;

public class KonySyncLog {

public static String TAG = "BINARY";

public static void log(String msg){
    try{
    if("release".equals("debug")) {
        Log.d(TAG, msg);
    }
    }catch(Exception e){}
  }
}
