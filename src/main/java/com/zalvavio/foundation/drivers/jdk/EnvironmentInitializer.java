/*
 * Hook for version-specific setup, run by JdkCompatibility.initialize when a helper implements it.
 */
package com.zalvavio.foundation.drivers.jdk;

public interface EnvironmentInitializer {
    public void setupEnvironment();
}
