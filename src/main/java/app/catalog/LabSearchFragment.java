/*
 * Searches the testlab table by name as the user types and pages the results into an endless list,
 * with an optional filter for starred rows. Each text change or filter tap goes to
 * LabAdapter.scheduleSearch, which posts the single shared DelayedSearch after 200 ms and drops
 * any run still pending. When it runs, DelayedSearch deactivates the previous SearchTask and
 * starts a new one. SearchTask queries SqlOrm off the UI thread with an offset and row limit, then
 * replaces or appends adapter.items and notifies the list. Scrolling near the end calls loadMore
 * to append the next page, and tapping a card opens LabDetailFragment with the row id and the
 * query words.
 */
package app.catalog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qozix.widget.EndlessRecyclerView;

import app.navigation.Navigator;
import app.orm.SqlOrm;
import app.ui.paging.LoadMoreAdapter;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.testlab;

import java.util.ArrayList;
import java.util.List;

public class LabSearchFragment extends BaseFragment {

    public EndlessRecyclerView recyclerView;
    public View progressBar;
    public TextView errorText;
    public boolean filterStared = false;
    public View favouriteFilter;
    public LabAdapter adapter;
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only item cards carry a testlab tag, which onBindViewHolder sets.
            if (view instanceof CardView) {

                // When isBonusEligible reports true for this id, the payment dialog is shown
                // instead of the detail screen.
                if (isBonusEligible(((testlab) view.getTag()).id, getContext())) {
                    showPaymentDialog(getContext(), false);
                    return;
                }
                LabDetailFragment fragment = new LabDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", ((testlab) view.getTag()).id);
                // The current query, split into words, is passed as "keys" to the detail screen.
                args.putStringArray("keys", adapter.splitWords());
                fragment.setArguments(args);
                navigator.replaceFragment(fragment, Navigator.NavDirection.forward, true, false);
            }
        }
    };

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            if (adapter != null) {
                // Rebinds rows so the star and lock icons reflect changes made elsewhere; errors
                // are ignored.
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable e) {
        }
    }

    public final void updateThreshold() {
        // The threshold is three view heights, so an 800-pixel list gets 2400. It depends on the
        // laid-out height, which is why the layout listener calls this method.
        int viewHeight = recyclerView.getHeight();
        recyclerView.setVerticalThreshold(viewHeight * 3);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ill_search, container, false);
        errorText = view.findViewById(R.id.txt_error);
        final SearchView searchView = view.findViewById(R.id.txt_search);
        favouriteFilter = view.findViewById(R.id.favefilter);
        view.findViewById(R.id.favefilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CardView) view).setCardBackgroundColor(filterStared ? 0xffd1d1d1 : 0xfffdb507);
                filterStared = !filterStared;
                // Reloads from the first row with a 50-row limit, so the list matches the new
                // filter.
                adapter.scheduleSearch(50, false);
            }
        });
        searchView.setQueryHint(getResources().getString(R.string.search_lab_name));
        errorText.setText(R.string.lab_searcherror);
        progressBar = view.findViewById(R.id.progress_bar);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke goes through the debounce; returning false lets the SearchView
                // keep its default handling.
                adapter.setQuery(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.setQuery(s);
                return false;
            }


        });

        adapter = new LabAdapter(getLifecycleActivity(), new ArrayList<testlab>(), progressBar, this);
        // Sets pageSize to 100; the list is still empty, so nothing is cut.
        adapter.truncateItems(100);
        adapter.setItemClickListener(itemClickListener);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setCanExpectConsistentItemSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), RecyclerView.VERTICAL, false));
        // Recomputes the load threshold whenever the list's bounds change.
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
        return view;
    }

    public View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Sums how far each edge moved; any nonzero total means the height may have changed.
            int boundsChange = Math.abs(newLeft - oldLeft) + Math.abs(newRight - oldRight) + Math.abs(newBottom - oldBottom) + Math.abs(newTop - oldTop);
            if (boundsChange > 0) {
                updateThreshold();
            }
        }
    };

    @Override
    public void onResume() {
        // Checks in the background whether any row is starred, to decide whether the filter card
        // is shown at all.
        new AsyncTask<String, String, Boolean>() {
            @Override
            public Boolean doInBackground(String... strings) {
                try {
                    ArrayList<testlab> list = SqlOrm.queryList("select id from testlab where stared=1", null, testlab.class, getContext());
                    return !list.isEmpty();
                } catch (Throwable e) {

                }

                // A query failure counts as having no starred rows, which hides the filter.
                return false;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                try {
                    favouriteFilter.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
                    // Resuming always resets the filter to off and its card to the unselected
                    // colour.
                    filterStared = false;
                    ((CardView) favouriteFilter).setCardBackgroundColor(0xffd1d1d1);
                } catch (Throwable e) {
                }
                super.onPostExecute(aBoolean);
            }
        }.execute("");
        super.onResume();
    }

    public static class LabAdapter extends LoadMoreAdapter<LabSearchFragment.ItemViewHolder> {
        public Handler handler;
        public View progressView;
        /**
         * One runnable instance is reused, so a new schedule overwrites the limit and append
         * values of a pending run.
         */
        public DelayedSearch searchRunnable = new DelayedSearch();
        public int pageSize = 100;
        /**
         * Holds the normalized text; it starts empty, so the first search lists all rows.
         */
        public String query = "";
        /**
         * The task whose results may still be applied; older tasks are marked inactive.
         */
        public SearchTask currentTask;
        public List<testlab> items;
        public Context context;
        public View.OnClickListener clickListener;
        /**
         * The position at which advanceScroll last jumped; reset to 0 on each new query.
         */
        public int lastScrollPosition = 0;
        public LabSearchFragment owner;


        public LabAdapter(Context context, ArrayList<testlab> items, View progressView, final LabSearchFragment owner) {
            this.context = context;
            this.items = items;
            this.progressView = progressView;
            // The Handler is created on the thread building the adapter, which is the UI thread in
            // onCreateView. DelayedSearch therefore runs there and starts each AsyncTask from that
            // thread.
            handler = new Handler();
            this.owner = owner;
        }

        @Override
        public void loadMore(int totalItemsCount) {
            // Appends after the current items, asking for totalItemsCount rows.
            scheduleSearch(totalItemsCount, true);
        }


        public String buildLikeQuery() {
            // Queries longer than one character match anywhere in the name, and shorter ones only
            // at the start: "a" gives "a%", and "ab" gives "%ab%".
            return (query.length() > 1 ? "%" : "") + query + "%";
        }

        public void setQuery(String query) {
            lastScrollPosition = 0;
            // normalize Arabic kaf and yeh to their Persian forms
            String normalized = query.replace('\u0643', '\u06a9').replace('\u064a', '\u06cc').replace('\u064a', '\u064a');
            // An identical query re-runs as an append of 50 rows after the existing ones; a new
            // query reloads the first 50 rows.
            boolean unchanged = this.query.equals(normalized);
            this.query = normalized;
            scheduleSearch(50, unchanged);
        }

        public String[] splitWords() {
            // Splits on a space, comma or hyphen; adjacent separators give empty entries, so "a,
            // b" yields "a", "" and "b".
            return this.query.split(" |,|-");
        }

        public final void scheduleSearch(int limit, boolean append) {
            // Synchronized so that concurrent callers don't interleave their writes to the shared
            // runnable.
            synchronized (this) {
                this.searchRunnable.append = append;
                this.searchRunnable.limit = limit;
                // Dropping the pending run means only the last call within 200 ms starts a search.
                handler.removeCallbacks(this.searchRunnable);
                // Retries until the handler accepts the post.
                while (true) {
                    if (handler.postDelayed(this.searchRunnable, 200))
                        break;
                }
            }
        }

        public void truncateItems(int limit) {
            synchronized (this) {
                this.pageSize = limit;
                // Drops rows past the limit: with 150 items and a limit of 100, rows 100 to 149
                // are removed.
                if (limit < items.size())
                    items.subList(pageSize, items.size()).clear();
            }
        }

        public void setItemClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ills, parent, false));
            holder.card.setOnClickListener(this.clickListener);
            return holder;
        }

        @Override
        public int getItemCount() {
            // Locked on the adapter because onPostExecute swaps and extends items under the same
            // lock.
            synchronized (this) {
                return items.size();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.title.setText(items.get(position).name);
            holder.starIcon.setVisibility(items.get(position).stared > 0 ? View.VISIBLE : View.GONE);
            // The lock icon uses the same isBonusEligible check that blocks opening the detail
            // screen.
            holder.lockIcon.setVisibility(isBonusEligible(items.get(position).id, holder.title.getContext()) ? View.VISIBLE : View.GONE);
            // The click listener reads the bound row back from this tag.
            holder.card.setTag(items.get(position));
        }


        public void advanceScroll(int newItemCount) {
            try {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) owner.recyclerView.getLayoutManager());
                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                // Jumps one row past the last visible item only when the new rows fit within the
                // list and more than 10 rows have passed since the last jump. With last visible
                // 25, previous jump 0, 50 new rows and 100 items, it records 25 and scrolls to 26;
                // any exception is ignored.
                if (lastVisiblePos + newItemCount <= items.size())
                    if (lastVisiblePos - lastScrollPosition > 10) {
                        lastScrollPosition = lastVisiblePos;
                        layoutManager.scrollToPosition(lastVisiblePos + 1);
                    }
            } catch (Throwable e) {

            }
        }

        public class DelayedSearch implements Runnable {
            public int limit;
            public boolean append;

            @Override
            public void run() {
                if (currentTask != null) {
                    // Marking the old task inactive makes it discard its rows even if
                    // cancel(false) lets it finish.
                    currentTask.active = false;
                    currentTask.cancel(false);
                }
                currentTask = new SearchTask(LabAdapter.this, append);
                // The limit becomes the SQL row count.
                currentTask.execute(new Integer[]{limit});
            }
        }

    }

    public static class SearchTask extends AsyncTask<Integer, Void, Integer> {

        public final LabAdapter adapter;
        public boolean active = true;
        public boolean append = false;
        /**
         * Filled in doInBackground and applied in onPostExecute; stays null for a task that became
         * inactive.
         */
        private ArrayList<testlab> rows;

        public SearchTask(LabAdapter adapter, boolean append) {
            this.adapter = adapter;
            this.append = append;
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            // The item count before the query, used to compute the result count when the list is
            // replaced.
            int countBefore = adapter.items.size();
            ArrayList<testlab> list;
            if (adapter.query == null || adapter.query.equals("")) {
                // An empty query lists all rows in id order. The offset is the current item count
                // when appending and 0 otherwise, so appending to 100 items with a limit of 100
                // gives "limit 100,100".
                list = SqlOrm.queryList("select id,name,stared from testlab" +
                                (adapter.owner.filterStared ? " where stared=1 " : "") + " order by id limit " +
                                (append ? adapter.items.size() : 0) + "," + integers[0],
                        null, testlab.class, adapter.context);
            } else {
                // The query text is bound through the LIKE parameter, and the starred filter adds
                // "and stared=1".
                list = SqlOrm.queryList("select id,name,stared from testlab where name like ? " + (adapter.owner.filterStared ? "and stared=1 " : "") + "order by id limit "
                                + (append ? adapter.items.size() : 0) + "," + integers[0],
                        new String[]{adapter.buildLikeQuery()}, testlab.class, adapter.context);
            }
            if (active) {
                rows = list;
                // An append returns the number of new rows, while a replacement returns the new
                // size minus the old size, which can be zero or negative. An inactive task returns
                // -1.
                return append ? list.size() : list.size() - countBefore;
            } else
                return -1;
        }

        @Override
        public void onPostExecute(Integer integer) {
            // Results of a superseded task are dropped, but the progress view is still hidden.
            if (active)
                synchronized (adapter) {
                    if (!append) {
                        adapter.items = rows;
                    } else {
                        adapter.items.addAll(rows);
                    }
                    // Replacements, zero or negative counts, and a page that makes up the whole
                    // list get a full refresh; other appends are announced as a range. For
                    // example, 100 items plus 50 appended gives 150, and rows 100 to 149 are
                    // announced as inserted.
                    if (!append || integer <= 0 || integer == adapter.items.size()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        if (!(integer >= 0 && adapter.items.size() - integer >= 0)) {
                            if (adapter.items.size() > 0)
                                adapter.notifyItemInserted(adapter.items.size() - 1);
                            else
                                adapter.notifyItemInserted(0);

                        } else
                            adapter.notifyItemRangeInserted(adapter.items.size() - integer, integer);
                        // After the insertion, the list may jump forward past the rows that were
                        // visible before.
                        adapter.advanceScroll(integer);
                    }
                    // The error text appears only when the list ends up empty.
                    adapter.owner.errorText.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
            adapter.progressView.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPreExecute() {
            // Shown before each query; onPostExecute always hides it.
            adapter.progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * item ViewHolder
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public CardView card;
        public ImageView starIcon;
        public ImageView lockIcon;

        /**
         * Looks up the row views once per holder, so binding only sets values.
         */
        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txt_title);
            description = view.findViewById(R.id.txt_description);
            card = view.findViewById(R.id.parentcard);
            starIcon = view.findViewById(R.id.imgstar);
            lockIcon = view.findViewById(R.id.imgLock);
        }
    }

}
