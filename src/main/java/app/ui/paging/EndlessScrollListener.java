/*
 * Forwards each RecyclerView scroll event to the EndlessRecyclerView given at construction as two
 * flags: whether the scroll moved right (dx > 0) and whether it moved down (dy > 0).
 */
package app.ui.paging;

import androidx.recyclerview.widget.RecyclerView;

import com.qozix.widget.EndlessRecyclerView;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public EndlessRecyclerView endlessView;
    
    public EndlessScrollListener(EndlessRecyclerView instance) {
        endlessView = instance;
    }
    
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        endlessView.q(dx > 0, dy > 0);
    }
}
