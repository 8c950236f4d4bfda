package com.qualator.lib.wdjsbridge.interfaces;

import org.json.JSONObject;

/*
 * @Description: 前端回调扩展类, 在普通回调基础上增加了带json结果和msg信息的回调
 */
public interface IExtCallback extends ICallback{
    /*
     * 执行失败, 返回json对象和msg信息
     */
    void onFail(JSONObject result, String msg);

    /*
     * 没有读取白名单权限, 返回json对象和msg信息
     */
    void onNoReadWhiteAccess(JSONObject result, String msg);
}
