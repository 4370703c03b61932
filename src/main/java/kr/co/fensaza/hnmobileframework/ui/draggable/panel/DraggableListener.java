package kr.co.fensaza.hnmobileframework.ui.draggable.panel;

/**
 * Told by DraggableView where its top view came to rest.
 */
public interface DraggableListener {
    void onMaximized();

    void onMinimized();

    void onClosedToLeft();

    void onClosedToRight();
}
