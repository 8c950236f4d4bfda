package com.qualator.lib.wdjsbridge.trace;

import java.util.Map;

/*
 * JSBridge 调用跟踪: event, param, result(可无)
 */
public interface ITrace {

    void trace(Map<String, String> data);
}
