package com.cyvazo.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolls within VISIBLE_THRESHOLD rows of its end. The page
 * shown first is page 0 and is loaded by the caller; a new page is asked for only after the
 * previous one has added rows, so an empty page ends the paging until reset().
 */
public class RecyclerViewHelper {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public void setOnLoadMoreListener(@NonNull RecyclerView recyclerView, @NonNull final OnLoadMoreListener listener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager))
                    return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // The list was cleared without reset().
                if (totalItemCount < previousTotalItemCount) {
                    previousTotalItemCount = totalItemCount;
                    loading = true;
                }
                if (loading && totalItemCount > previousTotalItemCount) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }
                if (!loading && totalItemCount > 0 && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
                    currentPage++;
                    loading = true;
                    listener.onLoadMore(currentPage, totalItemCount);
                }
            }
        });
    }

    /**
     * Starts over from page 0, for a list that is cleared and loaded again.
     */
    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    /**
     * The last page asked for did not arrive, so the next scroll asks for it again.
     */
    public void failed() {
        if (loading && currentPage > 0) {
            currentPage--;
            loading = false;
        }
    }
}
