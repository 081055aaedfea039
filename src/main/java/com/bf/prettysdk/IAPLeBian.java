/*
 * Adapts the GameSdk update check to InterfaceBase. Constructing an instance records the activity
 * and the instance in static fields. configDeveloperInfo later uses that activity to start an
 * update query, and the callback only logs the result. The debug switch is also static, so setting
 * it through any instance changes logging for all of them.
 */
package com.bf.prettysdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.kxqp.sdk.IQueryUpdateCallback;

import java.util.Hashtable;

public class IAPLeBian implements InterfaceBase {
    private static final String LOG_TAG = "IAPLeBian";
    private static Activity mContext = null;
    private static IAPLeBian mIapLeBian = null;
    private static boolean bDebug = false;
    
    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    
    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }
    
    public IAPLeBian(Context context) {
    	// The cast throws ClassCastException unless the context is an Activity, and the last
    	// constructed instance overwrites both static fields.
    	mContext = (Activity) context;
        mIapLeBian = this;
    }
    @Override
    public void configDeveloperInfo(Hashtable<String, String> info) {
        LogD("configDeveloperInfo invoked " + info.toString());
        IQueryUpdateCallback callBack = new IQueryUpdateCallback() {

            @Override
            public void onUpdateResult(int result) {
                LogD("result="+result);
            }
        };

        GameSdk.queryUpdate(mContext,callBack,true);
        
    }

    
    
    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return "1.0.0";
    }
    
    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }
    

}
