package com.wmspanel.libsrtsender;

/**
 * Stand-in for the SRT sender library (com.wmspanel.libsrtsender), a JNI wrapper over the native
 * SRT library that ships as .so files for Android devices and can't be had here. Without the
 * native library SRT can't start: srtStartup reports the failure (-1) the app's code handles, and
 * the socket calls fail the same way.
 */
public class SrtSender {

    /** -1: the native SRT library is not loaded. */
    public int srtStartup() {
        return -1;
    }

    public void srtCleanup() {
    }

    /** A connected SRT socket, or -1. */
    public int srtConnect(String host, int port, String passphrase, int pbKeyLength, int latency, int maxBandwidth) {
        return -1;
    }

    /** Bytes sent, or -1. */
    public int srtSend(int socket, byte[] data, int length, long ptsUs, boolean video) {
        return -1;
    }

    public void srtClose(int socket) {
    }
}
