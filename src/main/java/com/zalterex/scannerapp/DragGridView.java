/*
 * GridView that passes drag-and-drop to a ProgressListener. It reports when a drag starts,
 * auto-scrolls while the drag nears the top or bottom edge, and on drop reports the dragged item's
 * index and the grid position under the drop. setDragDropListner must be called before any drag
 * reaches the view.
 */
package com.zalterex.scannerapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.GridView;

public class DragGridView extends GridView {
    private ProgressListener listener;
    public volatile boolean dragging;

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public void dragStarted() {
        listener.onDragStarted();
    }

    public void drop(int dragged, int dropOnPosition) {
        listener.onDrop(dragged, dropOnPosition);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                dragStarted();
                // Returning true on drag start is what lets this view receive the later location
                // and drop events.
                return true;
            }

            case DragEvent.ACTION_DRAG_LOCATION: {
                int screenHeight = getMeasuredHeight();
                float coordY = event.getY();
                // Within 300 px of the bottom the grid scrolls down 50 px. The second test reduces
                // to y < 300, which scrolls up 50 px near the top. The 0 is the duration.
                if (screenHeight - coordY < 300) {
                    smoothScrollBy(50, 0);
                } else if (screenHeight - coordY > (screenHeight - 300)){
                    smoothScrollBy(-50, 0);
                }
                return true;
            }

            case DragEvent.ACTION_DROP: {
                float dropX = event.getX();
                float dropY = event.getY();
                // If the drop is not over an item, this is AdapterView.INVALID_POSITION, passed to
                // the listener unchanged.
                int dropOnPosition = pointToPosition((int) dropX, (int) dropY);
                String data = (String) event.getClipData().getItemAt(0).getText();
                // The clip's first item must hold a decimal integer; other text throws
                // NumberFormatException.
                int dragged = Integer.valueOf(data);
                drop(dragged, dropOnPosition);

                return true;
            }
        }

        // Any other action type is handled by the default implementation.
        return super.onDragEvent(event);
    }

    public void setDragDropListner(ProgressListener listener) {
        this.listener = listener;
    }
}
