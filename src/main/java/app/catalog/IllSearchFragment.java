/*
 * Shows a searchable list of ill rows. A tap opens IllDetailFragment, or a payment dialog when
 * isBonusEligible returns true for the row. With searchType 0 the query is matched against
 * facaption and encaption; any other value splits it into words that must all appear in signs. A
 * favourites card limits either search, or the full list, to rows with stared=1. Query changes and
 * the favourites toggle go through IllAdapter.postLoad, which after 200 ms replaces the running
 * IllLoadTask. That task reads the database in the background, then replaces or extends the
 * adapter's rows under its lock and shows errorText when none remain. onResume checks separately
 * whether any starred row exists.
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
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qozix.widget.EndlessRecyclerView;

import app.orm.SqlOrm;
import app.ui.paging.LoadMoreAdapter;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.ill;

import java.util.ArrayList;
import java.util.List;

public class IllSearchFragment extends BaseFragment {
    public IllAdapter adapter;
    public EndlessRecyclerView list;
    public View progressBar;
    public TextView errorText;
    public View favoriteFilter;
    public int searchType = 1;
    /**
     * Read by IllLoadTask in the background to add a stared=1 condition; toggled by the favourites
     * card and reset by onResume.
     */
    public boolean favoritesOnly = false;
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof androidx.cardview.widget.CardView) {
                // The card's tag holds the row bound in onBindViewHolder; the same check that
                // shows the lock icon in the list decides between the payment dialog and the
                // detail screen.
                if (isBonusEligible(((ill) view.getTag()).id, getContext())) {
                    showPaymentDialog(getContext(), false);
                } else {
                    Fragment fragment = new IllDetailFragment();

                    Bundle args = new Bundle();
                    args.putLong("id", ((ill) view.getTag()).id);
                    // keys are the current query's words, split as in the signs search, e.g.
                    // "fever cough" gives fever and cough.
                    args.putStringArray("keys",IllSearchFragment.this.adapter.splitWords());
                    fragment.setArguments(args);
                    navigator.replaceFragment(fragment, app.navigation.Navigator.NavDirection.forward, true, false);
                }
            }
        }
    };
    public View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The new bounds are compared with the old ones. Only a real change recomputes the
            // threshold.
            if (Math.abs(left - oldLeft) + Math.abs(right - oldRight) + Math.abs(bottom - oldBottom) + Math.abs(top - oldTop) > 0) {
                updateVerticalThreshold();
            }
        }
    };

    public final void updateVerticalThreshold() {
        // Three times the list height, recomputed by layoutListener whenever the list's bounds
        // change.
        list.setVerticalThreshold(list.getHeight() * 3);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without "searchtype" select
            // the name search; no arguments keep 1, the signs search.
            searchType = getArguments().getInt("searchtype");
        }
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.ill_search, container, false);
        errorText = contentView.findViewById(R.id.txt_error);
        androidx.appcompat.widget.SearchView search = contentView.findViewById(R.id.txt_search);
        this.favoriteFilter = contentView.findViewById(R.id.favefilter);
        contentView.findViewById(R.id.favefilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour follows the state before the toggle: turning the filter off paints
                // 0xffd1d1d1, and turning it on paints 0xfffdb507.
                boolean wasFaveFilter = favoritesOnly;
                ((CardView) v).setCardBackgroundColor(wasFaveFilter ? 0xffd1d1d1 : 0xfffdb507);
                favoritesOnly = !favoritesOnly;
                // append false restarts at offset 0, since an offset counted under the old filter
                // does not apply to the new one.
                adapter.postLoad(50, false);
            }
        });
        // Type 0 searches names and other types search signs; errorText gets the matching message,
        // which IllLoadTask shows when a load leaves no rows.
        if (searchType == 0) {
            search.setQueryHint(this.getResources().getString(R.string.search_ill_name));
            errorText.setText(R.string.ill_searchinheader);
        } else {
            search.setQueryHint(this.getResources().getString(R.string.search_ill_signs));
            errorText.setText(R.string.ill_searchinsigns);
        }


        this.progressBar = contentView.findViewById(R.id.progress_bar);
        search.requestFocus();
        search.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.setQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.setQuery(query);
                return false;
            }
        });

        // Unlike the group adapter, this one keeps searchType, which picks the SQL branch in
        // IllLoadTask.
        adapter = new IllAdapter(getLifecycleActivity(), new ArrayList<ill>(), progressBar, searchType, this);
        adapter.truncate(100);
        // Must precede list.setAdapter because onCreateViewHolder copies the listener into each
        // card as it is built.
        adapter.setOnItemClickListener(this.itemClickListener);

        list = contentView.findViewById(R.id.list);

        list.setCanExpectConsistentItemSize(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), RecyclerView.VERTICAL, false));
        list.addOnLayoutChangeListener(layoutListener);

        return contentView;
    }

    @Override
    public void onResume() {
        // show the favourites filter only when there are starred entries
        new AsyncTask<String, String, Boolean>() {
            @Override
            public Boolean doInBackground(String... url) {
                try {
                    // Any starred row makes the card visible; a failed query falls through to
                    // false, which hides it.
                    return !SqlOrm.queryList("select id from ill where stared=1", null, ill.class, getContext()).isEmpty();
                } catch (Throwable ignored) {
                }
                return false;
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    favoriteFilter.setVisibility(result ? View.VISIBLE : View.GONE);
                    // Each resume switches the filter off and paints the card grey, whether or not
                    // the card is shown.
                    favoritesOnly = false;
                    ((CardView) favoriteFilter).setCardBackgroundColor(0xffd1d1d1);
                } catch (Throwable ignored) {
                }
                super.onPostExecute(result);
            }
        }.execute("");
        // The starred check starts before super.onResume, but its result arrives later on the main
        // thread.
        super.onResume();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable err) {
        }
    }

    /**
     * Loads one page of ill rows. integers[0] is the page size, and append picks an offset of the
     * current row count instead of 0. IllLoadRunnable clears active when a newer task takes over,
     * which drops this task's result.
     */
    public static class IllLoadTask extends AsyncTask<Integer, Void, Integer> {
        public boolean active = true;
        public boolean append = false;
        public final IllAdapter adapter;
        private List<ill> rows;

        public IllLoadTask(IllAdapter adapter, boolean append) {
            this.adapter = adapter;
            this.append = append;
        }

        @Override
        public void onPreExecute() {
            adapter.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            List<ill> result;
            // Size before loading, e.g. 30 shown and 50 fetched on a replace give a count of 20.
            int lastSize = adapter.items.size();
            if (adapter.query == null || adapter.query.equals("")) {
                // With no query the rows are ordered by id, limited to stared=1 when the filter is
                // on; an append with 100 rows shown and a page of 50 gives "limit 100,50".
                result = SqlOrm.queryList("select id,encaption,facaption,stared from ill" + (adapter.fragment.favoritesOnly ? " where stared=1 " : "") + " order by id limit " + (append ? adapter.items.size() : 0) + "," + integers[0],
                        null,
                        ill.class, adapter.context);
            } else {
                if (adapter.searchType == 0) {

                    // The same pattern is bound twice, once per caption column.
                    result = SqlOrm.queryList("select id,encaption,facaption,stared from ill where (facaption like ? or encaption like ?) " + (adapter.fragment.favoritesOnly ?"and stared=1 ":"") +"order by id limit " + (append ? adapter.items.size() : 0) + "," + integers[0],
                            new String[]{adapter.buildLikeQuery(), adapter.buildLikeQuery()},
                            ill.class, adapter.context);

                } else {
                    // every keyword has to appear in the signs
                    String[] keyWords = adapter.splitWords();
                    String likePart = "";
                    String[] arguments = new String[keyWords.length];

                    // One "signs like ?" per word, joined by "and", each bound as %word%;
                    // "fever,cough" gives two conditions with %fever% and %cough%. An empty word
                    // from adjacent or trailing separators binds %%, which matches any non-null
                    // signs.
                    for (int i = 0; i < keyWords.length; i++) {
                        if (i == keyWords.length - 1) {
                            likePart += " signs like ? ";
                        } else {
                            likePart += " signs like ? and ";
                        }
                        arguments[i] = '%' + keyWords[i] + '%';
                    }
                    // The favourites clause follows the last word condition with its own leading
                    // "and".
                    result = SqlOrm.queryList("select id,encaption,facaption,stared from ill where " + likePart+ (adapter.fragment.favoritesOnly ?" and stared=1 ":"") +"  order by id limit " + (append ? adapter.items.size() : 0) + "," + integers[0],
                            arguments,
                            ill.class, adapter.context);

                }
            }

            if (active) {
                rows = result;
                // An append returns the page size and a replace the net change in size; only an
                // append with a positive count gets a range insert.
                return append ? result.size() : result.size() - lastSize;
            }
            // -1 marks a superseded result; onPostExecute skips it because active is false.
            return -1;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Integer count) {
            if (active) {
                // Same monitor as getItemCount, truncate and postLoad.
                synchronized (adapter) {
                    if (!append) {
                        adapter.items = rows;
                    } else {
                        adapter.items.addAll(rows);
                    }
                    // A non-empty append to an existing list notifies its new rows.
                    // Replaces, empty pages and a first page into an empty list redraw everything.
                    if (append && count > 0 && count != adapter.items.size()) {
                        if (count >= 0 && adapter.items.size() - count >= 0) {
                            adapter.notifyItemRangeInserted(adapter.items.size() - count, count);
                        } else {
                            if (adapter.items.size() > 0) {
                                adapter.notifyItemInserted(adapter.items.size() - 1);
                            } else {
                                adapter.notifyItemInserted(0);
                            }

                        }
                        // Receives the number of rows just added as previousCount.
                        adapter.adjustScroll(count);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Runs after every accepted load, append or replace, so errorText shows
                    // exactly when the adapter ends up empty, e.g. after a search that matches
                    // nothing.
                    adapter.fragment.errorText.setVisibility(adapter.getItemCount()>0?View.GONE:View.VISIBLE);
                }

            }
            // A task stopped by IllLoadRunnable's cancel gets onCancelled instead of this method,
            // so the newer task hides the bar.
            adapter.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the loaded rows, the query and the search type, binds rows into cards and schedules
     * loads. IllLoadTask reads query, items and the fragment's favourites flag in the background;
     * items is then swapped or extended in the task's onPostExecute, or trimmed by truncate, under
     * this object's lock.
     */
    public static class IllAdapter extends LoadMoreAdapter<IllViewHolder> {
        public View.OnClickListener itemClickListener;
        public IllLoadTask loadTask;
        public int limit = 100;
        public String query = "";
        public int lastPosition = 0;
        public Context context;
        public List<ill> items;
        public View progressBar;
        /**
         * Fixed at construction: 0 selects the caption search and any other value the signs
         * search.
         */
        public final int searchType;
        public Handler handler;
        public IllSearchFragment fragment;

        @Override
        public void loadMore(int nrItems) {
            // nrItems becomes the page size, appended after the current rows through the 200 ms
            // debounce.
            postLoad(nrItems, true);
        }

        /**
         * After an append, scrolls one row past the last visible row when that row is more than 10
         * beyond lastPosition and previousCount plus it is at most the row count. For example,
         * last visible 25, lastPosition 10, previousCount 50 and 80 rows gives 75 <= 80 and 15 >
         * 10, so the list jumps to 26. Errors are swallowed.
         */
        public void adjustScroll(int previousCount) {
            try {
                LinearLayoutManager lManager = ((LinearLayoutManager) fragment.list.getLayoutManager());
                int position = lManager.findLastVisibleItemPosition();
                int diff = position - lastPosition;
                if (previousCount + position <= items.size() && diff > 10) {
                    lastPosition = position;
                    lManager.scrollToPosition(position + 1);

                }
            } catch (Throwable err) {
            }
        }

        /**
         * A single shared instance lets removeCallbacks in postLoad find and drop a pending run.
         */
        public IllLoadRunnable loadRunnable = new IllLoadRunnable();

        public class IllLoadRunnable implements Runnable {
            public int position;
            public boolean append;

            @Override
            public void run() {
                if (loadTask != null) {
                    // The old task is marked inactive before being cancelled, so a result it
                    // already computed is not applied either.
                    loadTask.active = false;
                    loadTask.cancel(false);
                }
                loadTask = new IllLoadTask(IllAdapter.this, append);
                loadTask.execute(position);
            }
        }

        // Debounces loading: any pending load is replaced and rescheduled.
        public final void postLoad(int position, boolean append) {
            synchronized (this) {
                loadRunnable.append = append;
                loadRunnable.position = position;

                // The fields are overwritten first, so only the latest position and append reach
                // run.
                handler.removeCallbacks(loadRunnable);
                // postDelayed returns false when the message cannot be queued; the loop retries
                // until it is accepted.
                while (!handler.postDelayed(loadRunnable, 200)) {
                }
            }
        }

        public IllAdapter(Context c, ArrayList<ill> currentItems, View progressBar, int searchType, IllSearchFragment fragment) {
            this.context = c;
            this.items = currentItems;
            this.progressBar = progressBar;
            this.searchType = searchType;
            this.handler = new Handler();
            this.fragment = fragment;
        }

        public void setOnItemClickListener(View.OnClickListener clickListener) {
            this.itemClickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(@NonNull IllViewHolder holder, int position) {
            holder.title.setText(items.get(position).facaption);
            // The star shows for stared > 0, and the lock when isBonusEligible returns true for
            // the row's id.
            holder.star.setVisibility(items.get(position).stared > 0 ? View.VISIBLE : View.GONE);
            holder.lock.setVisibility(isBonusEligible(items.get(position).id, holder.title.getContext()) ? View.VISIBLE : View.GONE);
            // The second line is left blank when both captions are equal, so the same text is not
            // shown twice.
            holder.description.setText(items.get(position).facaption.equals(items.get(position).encaption) ? "" : items.get(position).encaption);
            holder.card.setTag(items.get(position));

        }

        @NonNull
        @Override
        public IllViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            IllViewHolder viewHolder = new IllViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ills, viewGroup, false));
            viewHolder.card.setOnClickListener(this.itemClickListener);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            synchronized (this) {
                return items.size();
            }
        }

        /**
         * A one-character query becomes a prefix pattern and longer ones a substring pattern: "a"
         * gives a%, "ab" gives %ab%. IllLoadTask only calls it with a non-empty query.
         */
        public String buildLikeQuery() {
            String result = "";
            if (query.length() > 1) {
                result += "%";
            }
            result += query + "%";
            return result;
        }

        public String[] splitWords() {
            // The query is split on spaces, commas and hyphens. Adjacent or trailing separators
            // leave empty words, so a query of separators alone still gives at least one word.
            return query.split(" |,|-", -1);
        }

        public void setQuery(String query) {
            lastPosition = 0;
            // normalise Arabic kaf and yeh to their Persian forms
            query = query.replace('ك', 'ک');
            query = query.replace('ي', 'ی');
            query = query.replace('ي', 'ي');
            // The same normalised text appends the next page after the current rows; new text
            // reloads from offset 0.
            boolean append = this.query.equals(query);
            this.query = query;
            postLoad(50, append);
        }

        public void truncate(int n) {
            synchronized (this) {
                this.limit = n;
                if (n < items.size()) {
                    // Keeps the first n rows; for example, 150 rows with n = 100 removes positions
                    // 100 to 149.
                    items.subList(this.limit, items.size()).clear();
                }
            }
        }
    }

    /**
     * Same card views as the group holder plus a lock icon, all looked up once per holder.
     */
    public static class IllViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public androidx.cardview.widget.CardView card;
        public ImageView star;
        public ImageView lock;

        public IllViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            description = itemView.findViewById(R.id.txt_description);
            card = itemView.findViewById(R.id.parentcard);
            star = itemView.findViewById(R.id.imgstar);
            lock = itemView.findViewById(R.id.imgLock);
        }
    }
}
