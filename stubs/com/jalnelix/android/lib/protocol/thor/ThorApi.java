// Stand-in for the maker's API client (Thor): names the API a service method calls.
package com.jalnelix.android.lib.protocol.thor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThorApi {
    String host() default "";

    String name();

    String scope();

    String version();
}
