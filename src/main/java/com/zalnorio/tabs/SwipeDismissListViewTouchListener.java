/*
 * Turns sideways drags on list rows into swipe-to-dismiss, following one row per gesture in fields
 * set on ACTION_DOWN. A drag becomes a swipe once its horizontal travel passes the touch slop and
 * is larger than its vertical travel. From then on the row follows the finger and the list's own
 * handling of the gesture is canceled. Pausing during scrolls works only when the listener from
 * makeScrollListener is also set on the list.
 */
package com.zalnorio.tabs;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener of a ListView: a row dragged sideways past half the list's width slides out and
 * is handed to DismissCallbacks.onDismiss; a shorter drag slides it back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * How far in px a finger may move before the touch counts as a drag, scaled to the screen.
     */
    private final int slop;
    private boolean paused;
    private boolean swiping;
    private float downX;
    private float downY;
    private View downView;
    private int downPosition;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /**
     * Swiping stops while the list is scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downView = null;
                downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                // Touches outside rows, rows the callbacks refuse and touches during a scroll
                // leave downView null, so the whole gesture is ignored.
                if (!paused && downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                    // pointToPosition gives an adapter position, and the child index is that minus
                    // the first visible position, e.g. position 12 with 10 first visible is child
                    // 2.
                    downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                    downX = event.getX();
                    downY = event.getY();
                }
                // Returns false so the list still gets the down event and can scroll or click as
                // usual.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                // With slop 16, a move of 20 px right and 5 px down starts a swipe, but 20 px
                // right and 30 px down does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list is sent a synthetic cancel so it drops the row's pressed state and
                    // its pending click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downView == null) {
                    return false;
                }
                final View row = downView;
                final int position = downPosition;
                float distance = event.getX() - downX;
                // Only a lifted finger can dismiss; on a 1080 px list the drag must pass 540 px
                // either way, and a canceled gesture always slides back.
                boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(distance) > listView.getWidth() / 2;
                boolean consumed = swiping;
                // Cleared before the animation starts so the next gesture begins from a clean
                // state.
                downView = null;
                swiping = false;
                if (dismiss) {
                    row.animate().translationX(Math.signum(distance) * listView.getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The row view is reset before onDismiss because the list reuses row
                            // views for other items.
                            row.setTranslationX(0);
                            callbacks.onDismiss(listView, new int[]{position});
                        }
                    });
                } else {
                    row.animate().translationX(0);
                }
                return consumed;
        }
        return false;
    }
}
