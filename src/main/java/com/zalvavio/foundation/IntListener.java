/*
 * Callback interface that receives one int event code per call.
 */
package com.zalvavio.foundation;

public interface IntListener {
    void accept(int eventType);
}
