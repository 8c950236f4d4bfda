/*
 * One plugin serves every name from identifiers under one module, and handle receives the name
 * that was called.
 */
package com.qualator.lib.wdjsbridge.interfaces;

import java.util.List;

import org.json.JSONObject;

/*
 * 插件: 模块名 + 方法名(identifier) 确定一个插件方法
 */
public interface IPlugin<T extends ICallback> {

    String module();

    List<String> identifiers();

    void handle(String identifier, JSONObject param, T callback);
}
