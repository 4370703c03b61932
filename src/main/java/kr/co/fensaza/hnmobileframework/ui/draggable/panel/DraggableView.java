package kr.co.fensaza.hnmobileframework.ui.draggable.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Holds two children: the first (the player) is dragged, the second sits below it.
 * Dragging the first child down shrinks it into the bottom-right corner (minimized) and fades the
 * second; from there it is dragged off to the left or the right (closed). A drag that ends past
 * half way settles on the farther state, otherwise it goes back.
 */
public class DraggableView extends FrameLayout {
    private static final float MINIMIZED_SCALE = 0.5f;

    private final ViewDragHelper dragHelper;
    private DraggableListener listener;
    private View dragView;
    private View secondView;
    private boolean minimized;
    private int dragLeft;
    private int dragTop;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dragView = getChildAt(0);
        secondView = getChildAt(1);
        dragView.bringToFront();
    }

    public void maximize() {
        moveTo(0, 0);
        minimized = false;
        if (listener != null) listener.onMaximized();
    }

    private void minimize() {
        moveTo(0, maxTop());
        minimized = true;
        if (listener != null) listener.onMinimized();
    }

    private void closeTo(boolean left) {
        moveTo(left ? -getWidth() : getWidth(), maxTop());
        if (listener != null) {
            if (left) listener.onClosedToLeft();
            else listener.onClosedToRight();
        }
    }

    private int maxTop() {
        return Math.max(0, getHeight() - dragView.getHeight());
    }

    private void moveTo(int left, int top) {
        dragView.offsetLeftAndRight(left - dragView.getLeft());
        dragView.offsetTopAndBottom(top - dragView.getTop());
        onDragged(left, top);
    }

    private void onDragged(int left, int top) {
        dragLeft = left;
        dragTop = top;
        float offset = maxTop() == 0 ? 0f : (float) top / maxTop();
        dragView.setPivotX(dragView.getWidth());
        dragView.setPivotY(dragView.getHeight());
        dragView.setScaleX(1f - (1f - MINIMIZED_SCALE) * offset);
        dragView.setScaleY(1f - (1f - MINIMIZED_SCALE) * offset);
        if (secondView != null) secondView.setAlpha(1f - offset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass puts the children back where they were laid out: keep the top view where it
        // was dragged (minimized or closed stays at the bottom for the new size).
        moveTo(dragLeft, minimized ? maxTop() : dragTop);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        return dragHelper.getCapturedView() != null || super.onTouchEvent(ev);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == dragView;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return minimized ? child.getTop() : Math.min(Math.max(0, top), maxTop());
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return minimized ? left : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return maxTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onDragged(left, top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (minimized && Math.abs(releasedChild.getLeft()) > getWidth() / 2) {
                closeTo(releasedChild.getLeft() < 0);
            } else if (minimized && releasedChild.getLeft() == 0 && yvel < 0) {
                maximize();
            } else if (minimized) {
                minimize();
            } else if (releasedChild.getTop() > maxTop() / 2) {
                minimize();
            } else {
                maximize();
            }
        }
    }
}
