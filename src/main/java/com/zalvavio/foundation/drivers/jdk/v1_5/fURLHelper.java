/*
 * Sets only the read timeout, in milliseconds, on the given HTTP connection; zero means wait
 * indefinitely.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.HttpParameterizer;

import java.net.HttpURLConnection;

public class fURLHelper implements HttpParameterizer
{
    public void setParameters(HttpURLConnection con, int readTimeout)
    {
        con.setReadTimeout(readTimeout);
    }
}
