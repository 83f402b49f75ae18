/*
 * A ListView that keeps drag-to-reorder settings (an enabled flag, a float-view manager, a drop
 * listener and a scroll profile) and can draw one extra Drawable over its rows. The drop listener
 * and the scroll profile can be read back through getters, while the enabled flag and the manager
 * are only stored. The float drawable is the setting that changes drawing: setting it invalidates
 * the view, and dispatchDraw then paints it on top.
 */
package com.gartevo.player3.drag.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import unnamed.FloatViewManager;

public class DragSortListView extends ListView {

    private boolean dragEnabled = true;
    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    private DragScrollProfile dragScrollProfile;
    private Drawable floatView;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public DropListener getDropListener() {
        return dropListener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        dragScrollProfile = profile;
    }

    public DragScrollProfile getDragScrollProfile() {
        return dragScrollProfile;
    }

    public void setFloatView(Drawable view) {
        floatView = view;
        // Invalidates so the next draw pass shows the new drawable, or drops the old one when null
        // is passed.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so the drawable lands on top of them, at whatever bounds it
        // already has.
        super.dispatchDraw(canvas);
        if (floatView != null) {
            floatView.draw(canvas);
        }
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }
}
