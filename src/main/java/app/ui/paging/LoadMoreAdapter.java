/*
 * RecyclerView adapter base whose subclasses must load the page with the given number when asked.
 */
package app.ui.paging;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract void loadMore(int pageNumber);
}
