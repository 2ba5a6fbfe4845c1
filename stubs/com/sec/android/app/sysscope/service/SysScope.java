/*
 * Stand-in for the client of a device's integrity-scan service (SysScope), which no registry
 * serves. There is no scan service here: the client is never connected and has no last result,
 * so getLastScanResult fails and no scan is ever reported as passed.
 */
package com.sec.android.app.sysscope.service;

import android.content.Context;

public class SysScope {

    public SysScope(Context context) {
    }

    public boolean isConnected() {
        return false;
    }

    public ScanResult getLastScanResult() {
        throw new IllegalStateException("no integrity-scan service on this host");
    }

    public static class ScanResult {
        public int getResult() {
            throw new IllegalStateException("no scan result");
        }
    }
}
