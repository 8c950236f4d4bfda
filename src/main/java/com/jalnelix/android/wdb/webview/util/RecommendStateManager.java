/*
 * Keeps one integer recommendation state, cached in memory and saved under the "recommend_state"
 * key, and sends it to a remote visible-flag service each time a login-or-register broadcast
 * arrives. The private constructor runs once through getInstance. It registers the broadcast
 * receiver and creates a main-looper Handler. The receiver posts reportRunnable to that Handler,
 * so report runs on the main thread. report does nothing unless the user is logged in, then calls
 * cancelVisibleFlag for state 1 or setVisibleFlag for state 2, and sends nothing for any other
 * value. updateRecommendState only stores the value and does not trigger a report.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.webview.BoolResult;
import com.jalnelix.android.wdb.webview.bean.RecommendVisibleRequest;
import com.jalnelix.login.WdLogin;
import com.jalnelix.login.constants.LoginConstants;
import com.qualator.framework.annotation.Export;

import webview.thor.VisibleFlagApi;

@Export
public class RecommendStateManager {


    private RecommendStateManager() {

        // Field initializers run before this body, so mLoginReceiver and reportRunnable already
        // exist when the receiver is registered.
        registerLoginCallBack();
    }

    private static String TAG = "RecommendStateManager";

    /**
     * Boxed so that null can mean the value has not been loaded from storage yet;
     * readRecommendState fills it on first use.
     */
    private Integer state;

    private static RecommendStateManager instance;

    public static RecommendStateManager getInstance() {
        // The field is read once into a local; only when it is null does the code take the class
        // lock and check again, so the constructor and its receiver registration run once.
        RecommendStateManager managerInstance = instance;
        if (managerInstance == null) {
            synchronized (RecommendStateManager.class) {
                if (instance == null) {
                    instance = new RecommendStateManager();
                }
                return instance;
            }
        }
        return managerInstance;
    }

    public void updateRecommendState(int state){
        log("updateRecommendState state = "+state);
        this.state = state;
        // The cache is set before the value is saved, so later reads in this process return it
        // without touching storage.
        FileUtil.saveInt(AppUtil.getAppContext(), "recommend_state", state);
    }

    public int readRecommendState(){
        if(state != null){
            return state;
        }
        // When nothing has been saved yet, the default of 1 is used, which makes report take the
        // close path.
        state = FileUtil.loadInt(AppUtil.getAppContext(), "recommend_state"
                ,1);
        log("readRecommendState state = "+state);
        return state;
    }

    private Handler mHandler;

    private LoginReceiver mLoginReceiver = new LoginReceiver();

    private void registerLoginCallBack(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LoginConstants.ACTION_LOGIN_OR_REGISTER);
        Context context = AppUtil.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED means other apps cannot deliver this broadcast to it.
            context.getApplicationContext().registerReceiver(mLoginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mLoginReceiver,intentFilter);
        }
        // Bound to the main looper, so the posted report always runs on the main thread whatever
        // thread built the singleton.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private class LoginReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action = intent.getAction();
            if(action.equals(LoginConstants.ACTION_LOGIN_OR_REGISTER)){
                // The report is posted rather than called here, so it runs after onReceive has
                // returned.
                mHandler.post(reportRunnable);
            }
        }
    }

    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    private void report(){
        if(!WdLogin.getInstance().isLogin()){
            return;
        }
        int state = readRecommendState();
        log("readRecommendState state = "+state);
        // 1: closed, 2: open
        if(state == 1){
            close();
        }else if(state == 2){
            open();
        }
    }

    private void open(){
        log("call open");
        RecommendVisibleRequest request = new RecommendVisibleRequest();
        // open and close send the same flag value; only the service method called differs.
        request.flag = 5;
        // The call is asynchronous. Both success and failure are only logged: nothing is retried
        // and the stored state is left as it is.
        ThorManager.getInstance().getService(VisibleFlagApi.class).setVisibleFlag(request, new ThorCallback<BoolResult>() {
            @Override
            public void handleSuccess(ThorStatus thorStatus, BoolResult result) {
                log("call open onSuccess，result is "+result);
            }
            @Override
            public void onFailure(ThorException e) {
                log("call open onFailure，result is "+e.toString());
            }
        });

    }

    private void close(){
        log("call close");
        RecommendVisibleRequest request = new RecommendVisibleRequest();
        request.flag = 5;
        ThorManager.getInstance().getService(VisibleFlagApi.class).cancelVisibleFlag(request, new ThorCallback<BoolResult>() {
            @Override
            public void handleSuccess(ThorStatus thorStatus, BoolResult result) {
                log("call close onSuccess，result is "+result);
            }
            @Override
            public void onFailure(ThorException e) {
                log("call close onFailure，result is "+e.toString());
            }
        });
    }


    /**
     * Nothing is written unless BPluginDebugUtil reports a debug build.
     */
    private void log(String text){
        if (BPluginDebugUtil.isDebug()){
            Log.i(TAG,text);
        }
    }


}
