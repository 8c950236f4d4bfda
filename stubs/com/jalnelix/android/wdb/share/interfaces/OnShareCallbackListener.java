// Stand-in for the buyer app's share library: results of QQ, QZone and Weibo shares.
package com.jalnelix.android.wdb.share.interfaces;

import com.tencent.tauth.UiError;

public interface OnShareCallbackListener {

    void onIUiListenerCompleteQQ(Object o);

    void onIUiListenerErrorQQ(UiError uiError);

    void onIUiListenerCancelQQ();

    void onIUiListenerCompleteQQZone(Object o);

    void onIUiListenerErrorQQZone(UiError uiError);

    void onIUiListenerCancelQQZone();

    void onIUiListenerCompleteWeiBo();

    void onIUiListenerErrorWeiBo();

    void onIUiListenerCancelWeiBo();
}
