package com.qualator.lib.wdjsbridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要自动收集的插件, 收集结果登记在插件中心(见 MainCollector)
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface JSBridgeInject {
}
