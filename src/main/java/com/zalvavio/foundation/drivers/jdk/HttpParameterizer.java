/*
 * Version-specific hook through which JdkCompatibility.configureConnection applies a timeout to an
 * HTTP connection.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.net.HttpURLConnection;

public interface HttpParameterizer {
    public void setParameters(HttpURLConnection connection, int timeout);
}
