/*
 * Wraps a scan outcome as a result or an error. Each one-argument constructor sets only its own
 * field and leaves the other null. The no-argument constructor leaves both null, and the setters
 * can fill both.
 */
package com.selmetix.pnote.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

public class ScanResuleEvent {

    private ScanResult scanResult;
    private Throwable throwable;

    public ScanResuleEvent() {
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public ScanResuleEvent(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResuleEvent(Throwable throwable) {
        this.throwable = throwable;
    }
}
