package com.cyvazo.view;

/**
 * page counts the pages asked for after the first, starting at 1; totalItemCount is the number of
 * rows the list held when the end came into view.
 */
public interface OnLoadMoreListener {
    void onLoadMore(int page, int totalItemCount);
}
