/*
 * Lets the user drag a row of a DragSortListView to a new place after a long press. While no drag
 * runs, touches only feed a GestureDetector, whose long press copies the row under the finger into
 * a translucent bitmap that the list draws as its float view. During a drag, onTouch moves that
 * bitmap with the finger, and a runnable reposting itself every 16 ms scrolls the list while the
 * finger sits near its top or bottom edge. On release, the row under the finger becomes the
 * target, and the start and target positions go to the list's drop listener; a cancel ends the
 * drag without a drop.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.gartevo.player3.drag.listview.DragSortListView;

public class FloatViewManager implements View.OnTouchListener {

    /**
     * This is the only start mode handled here; after setDragInitMode with any other value, a long
     * press starts nothing.
     */
    public static final int ON_LONG_PRESS = 2;

    private DragSortListView listView;
    private GestureDetector gestureDetector;
    private boolean sortEnabled = false;
    private int dragInitMode = ON_LONG_PRESS;

    /**
     * True from a successful startDrag until release or cancel; it decides whether onTouch
     * consumes events and whether dragScroller posts itself again.
     */
    private boolean dragging = false;
    /**
     * Ensures the list gets the synthetic cancel only once per drag; startDrag resets it.
     */
    private boolean cancelSent = false;
    private int fromPosition;
    private int touchOffset;
    private float touchY;
    private long lastScrollTime;
    private BitmapDrawable floatView;

    public FloatViewManager(DragSortListView listView) {
        this.listView = listView;
        gestureDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS) {
                    startDrag((int) e.getX(), (int) e.getY());
                }
            }
        });
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    private void startDrag(int x, int y) {
        // Sorting needs both this object's switch and the list's own flag; otherwise a long press
        // does nothing.
        if (!sortEnabled || !listView.isDragEnabled()) {
            return;
        }
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        // pointToPosition gives an adapter position, but getChildAt takes an index among the
        // visible children, hence the subtraction.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        // The row is drawn into an offscreen bitmap at its current size; rows with no width or
        // height were turned away above because a bitmap needs positive dimensions.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        floatView = new BitmapDrawable(listView.getResources(), bitmap);
        floatView.setAlpha(200);
        fromPosition = position;
        // Example: a press at y 130 on a row whose top is 100 gives an offset of 30, so the
        // bitmap's top stays 30 pixels above the finger as it moves.
        touchOffset = y - row.getTop();
        touchY = y;
        dragging = true;
        cancelSent = false;
        moveFloatView();
        // Setting the timestamp here makes the scroller's first dt count from the start of this
        // drag.
        lastScrollTime = SystemClock.uptimeMillis();
        listView.post(dragScroller);
    }

    private void moveFloatView() {
        int top = (int) touchY - touchOffset;
        floatView.setBounds(0, top, floatView.getBitmap().getWidth(), top + floatView.getBitmap().getHeight());
        listView.setFloatView(floatView);
    }

    private void stopDrag() {
        dragging = false;
        listView.removeCallbacks(dragScroller);
        listView.setFloatView(null);
        floatView = null;
        // Clamping keeps the probe inside the list: a release above it becomes y 0, and one below
        // it becomes the last pixel row.
        int y = Math.max(0, Math.min(listView.getHeight() - 1, (int) touchY));
        int to = listView.pointToPosition(listView.getWidth() / 2, y);
        if (to == AdapterView.INVALID_POSITION) {
            // on a divider: the row above it
            to = listView.pointToPosition(listView.getWidth() / 2, y - listView.getDividerHeight());
        }
        // If that still hits nothing, as in empty space under the last row, a release below the
        // top means the end of the list, and one at the top puts the row back at its own position.
        if (to == AdapterView.INVALID_POSITION) {
            to = (y > 0) ? listView.getCount() - 1 : fromPosition;
        }
        if (listView.getDropListener() != null) {
            listView.getDropListener().drop(fromPosition, to);
        }
    }

    private final Runnable dragScroller = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long dt = now - lastScrollTime;
            lastScrollTime = now;
            int height = listView.getHeight();
            // Example: a 600 pixel list has 100 pixel zones; a finger at y 40 lies 0.6 of the way
            // into the top zone, and the profile's speed for that depth times the elapsed
            // milliseconds gives an upward scroll.
            float zone = height / 6f;
            DragSortListView.DragScrollProfile profile = listView.getDragScrollProfile();
            int dy = 0;
            if (profile != null && zone > 0) {
                if (touchY < zone) {
                    dy = -Math.round(profile.getSpeed((zone - touchY) / zone, dt) * dt);
                } else if (touchY > height - zone) {
                    dy = Math.round(profile.getSpeed((touchY - (height - zone)) / zone, dt) * dt);
                }
            }
            if (dy != 0) {
                // Each step is capped at one list height in either direction.
                listView.smoothScrollBy(Math.max(-height, Math.min(height, dy)), 16);
            }
            listView.postDelayed(this, 16);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while idle leaves ordinary taps and scrolling to the list.
        if (!dragging) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
        if (!cancelSent) {
            // the list saw the press: stop its own tap / scroll handling
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancel);
            cancel.recycle();
            cancelSent = true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                touchY = event.getY();
                moveFloatView();
                break;
            case MotionEvent.ACTION_UP:
                touchY = event.getY();
                stopDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Unlike ACTION_UP, this ends the drag without finding a target or calling the
                // drop listener.
                dragging = false;
                listView.removeCallbacks(dragScroller);
                listView.setFloatView(null);
                floatView = null;
                break;
            default:
                break;
        }
        return true;
    }
}
