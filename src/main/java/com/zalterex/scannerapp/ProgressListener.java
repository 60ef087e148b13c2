package com.zalterex.scannerapp;

/**
 * Told by DragGridView when a drag starts (onComplete) and where a dragged item was dropped
 * (onProgress, from the dragged position to the one it was dropped on).
 */
public interface ProgressListener {
    void onComplete();

    void onProgress(int from, int to);
}
