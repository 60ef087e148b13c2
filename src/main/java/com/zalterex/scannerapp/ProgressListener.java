package com.zalterex.scannerapp;

/**
 * Told by DragGridView when a drag starts and where a dragged item was dropped, from the dragged
 * position to the one it was dropped on.
 */
public interface ProgressListener {
    void onDragStarted();

    /**
     * Both values are grid positions, and dropping an item on its own position gives equal values.
     */
    void onDrop(int from, int to);
}
