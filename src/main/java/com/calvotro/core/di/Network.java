/*
 * Runtime-retained marker placed on the network component and NetworkModule provider methods.
 */
package com.calvotro.core.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Network {
}
