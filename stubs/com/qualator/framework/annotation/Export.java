// Stand-in for the maker's plugin framework: marks a class exported to other bundles (no effect
// in a single build).
package com.qualator.framework.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Export {
}
