// Stand-in for the Android support library's ItemTouchHelper: hands on to the framework's internal ItemTouchHelper.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

public class ItemTouchHelper extends com.android.internal.widget.helper.ItemTouchHelper {

    public ItemTouchHelper(Callback callback) {
        super(callback);
    }

    /**
     * Callback whose abstract methods take this library's RecyclerView and ViewHolder types.
     */
    public abstract static class Callback extends com.android.internal.widget.helper.ItemTouchHelper.Callback {

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        @Override
        public final int getMovementFlags(com.android.internal.widget.RecyclerView recyclerView,
                                          com.android.internal.widget.RecyclerView.ViewHolder viewHolder) {
            return getMovementFlags((RecyclerView) recyclerView, (RecyclerView.ViewHolder) viewHolder);
        }

        @Override
        public final boolean onMove(com.android.internal.widget.RecyclerView recyclerView,
                                    com.android.internal.widget.RecyclerView.ViewHolder viewHolder,
                                    com.android.internal.widget.RecyclerView.ViewHolder target) {
            return onMove((RecyclerView) recyclerView, (RecyclerView.ViewHolder) viewHolder,
                    (RecyclerView.ViewHolder) target);
        }

        @Override
        public final void onSwiped(com.android.internal.widget.RecyclerView.ViewHolder viewHolder, int direction) {
            onSwiped((RecyclerView.ViewHolder) viewHolder, direction);
        }

        /** The dragged row only moves by its translation: the framework's default tags it with a framework id, which View refuses. */
        @Override
        public void onChildDraw(Canvas c, com.android.internal.widget.RecyclerView recyclerView,
                                com.android.internal.widget.RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The support library's default also raises the active row's elevation above the
            // others on API 21 and later, and clearView restores it; this stub changes no
            // elevation.
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        @Override
        public void clearView(com.android.internal.widget.RecyclerView recyclerView,
                              com.android.internal.widget.RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }
}
