package com.zalterex.scannerapp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The copy or move that is pending between screens: its mode ("BROWSE" when nothing is pending,
 * else "Copy Docs", "Move Docs", "Copy Pages" or "Move Pages") and the files queued for it.
 */
public class ScanSession {
    /**
     * The state is static, so this instance and the class share the same mode and queue.
     */
    public static final ScanSession instance = new ScanSession();

    /**
     * reset() swaps in a new list, so read this field each time rather than keeping the reference.
     */
    public static List<File> files = new ArrayList<>();
    private static String mode = "BROWSE";

    public static String getMode() {
        return mode;
    }

    public static void setMode(String newMode) {
        mode = newMode;
    }

    /**
     * Back to browsing. The queue is replaced rather than cleared, so a task still holding the old
     * list keeps its files.
     */
    public static void reset() {
        mode = "BROWSE";
        files = new ArrayList<>();
    }
}
