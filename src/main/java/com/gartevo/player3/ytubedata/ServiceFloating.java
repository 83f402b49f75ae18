/*
 * Adds a round close icon as an overlay window at the bottom center of the screen and keeps it
 * hidden until a broadcast shows it. Four broadcast actions drive it: one shows the icon, one
 * hides it and clears its highlight, and two turn the highlight on and off. Highlighting swaps the
 * background color and scales the icon up by 30 percent. The window is not focusable or touchable,
 * so touches fall through to whatever is below it. onDestroy undoes both setup steps of onCreate.
 */
package com.gartevo.player3.ytubedata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import unnamed.AppUtils;

/**
 * Drag-to-close target: a close icon at the bottom of the screen, shown while a floating player is dragged.
 */
public class ServiceFloating extends Service {

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ImageView deleteView;
    private GradientDrawable deleteBackground;

    /**
     * deleteView and its background exist before the receiver is registered in onCreate, so they
     * are never null here.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.it.com.show.delete.fl".equals(action)) {
                deleteView.setVisibility(View.VISIBLE);
            } else if ("action.it.com.hidden.delete.fl".equals(action)) {
                setHighlighted(false);
                deleteView.setVisibility(View.GONE);
            } else if ("action.it.com.move.to.fl".equals(action)) {
                setHighlighted(true);
            } else if ("action.it.com.remove.to.fl".equals(action)) {
                setHighlighted(false);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can't be bound, only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 3.0 the window is 192 px square with 48 px padding.
        int size = (int) (64 * density);
        int padding = (int) (16 * density);

        deleteBackground = new GradientDrawable();
        deleteBackground.setShape(GradientDrawable.OVAL);
        deleteView = new ImageView(this);
        deleteView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        deleteView.setPadding(padding, padding, padding, padding);
        deleteView.setBackground(deleteBackground);
        // Starts unhighlighted and hidden until a show action arrives.
        setHighlighted(false);
        deleteView.setVisibility(View.GONE);

        // A TYPE_PHONE window needs the overlay permission, or addView throws.
        windowParams = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y lifts the window 24 dp above the bottom edge.
        windowParams.y = (int) (24 * density);
        windowManager.addView(deleteView, windowParams);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.show.delete.fl");
        filter.addAction("action.it.com.hidden.delete.fl");
        filter.addAction("action.it.com.move.to.fl");
        filter.addAction("action.it.com.remove.to.fl");
        AppUtils.registerInternalReceiver(this, deleteReceiver, filter);
    }

    private void setHighlighted(boolean highlighted) {
        // The color and the 1.3 scale change together; scaling pivots on the view's center by
        // default.
        deleteBackground.setColor(highlighted ? 0xCCE53935 : 0x99000000);
        deleteView.setScaleX(highlighted ? 1.3f : 1f);
        deleteView.setScaleY(highlighted ? 1.3f : 1f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deleteReceiver);
        // The overlay added in onCreate stays on screen until it is removed here.
        windowManager.removeView(deleteView);
    }
}
