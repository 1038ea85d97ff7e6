/*
 * Shows a searchable list of drugs read from a local database, optionally narrowed to one group
 * and to starred rows, and opens a detail screen when a row is tapped. Typing, the favorites card
 * and scrolling all call the adapter's scheduleLoad, which waits 200 ms and then starts a
 * background LoadDrugsTask. That task runs a paged SQL query and replaces or extends the adapter's
 * list on the UI thread. The fragment and adapter share groupId, favoriteOnly and the query
 * string, and every query reads them when it runs. A separate background check shows the favorites
 * card only when at least one starred drug exists in the current group.
 */
package app.catalog;

import android.annotation.SuppressLint;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qozix.widget.EndlessRecyclerView;

import app.navigation.Navigator;
import app.orm.SqlOrm;
import app.ui.paging.LoadMoreAdapter;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.drugs;

import java.util.ArrayList;
import java.util.List;

public class DrugSearchFragment extends BaseFragment {

    private DrugAdapter adapter;
    private EndlessRecyclerView recyclerView;
    private int searchType = 1;
    private int groupId = -1;
    private String groupName = "";
    private SearchView searchView;
    private ViewGroup groupLayout;
    private TextView txtgrp;
    private TextView txtpreError;
    private View prgbar;
    private boolean favoriteOnly = false;
    private View favefilterlayout;

    public DrugSearchFragment() {
        super();
    }

    @Override
    public void onRefresh() {
        // Rebinds the rows already loaded so changed star or lock state shows again; it runs no
        // new query, and any error here is ignored.
        super.onRefresh();
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            searchType = getArguments().getInt("searchtype", searchType);
            // This first call only stores the id: groupLayout and the adapter are still null here,
            // so no view is updated and no list is cleared.
            setGroupId(getArguments().getInt("groupid", groupId));
            groupName = getArguments().getString("groupname", groupName);
        }
        View v = inflater.inflate(R.layout.ill_search, container, false);
        txtpreError = v.findViewById(R.id.txt_error);
        groupLayout = v.findViewById(R.id.groupid);
        txtgrp = v.findViewById(R.id.txtgrp);
        View imggrp = v.findViewById(R.id.imggrp);
        imggrp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the group filter and clears the loaded rows, then checks again whether the
                // favorites card should be visible for all drugs.
                setGroupId(-1);
                refreshFavorites();
            }
        });
        searchView = v.findViewById(R.id.txt_search);
        favefilterlayout = v.findViewById(R.id.favefilter);
        v.findViewById(R.id.favefilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CardView) view).setCardBackgroundColor(favoriteOnly ? 0xffd1d1d1 : 0xfffdb507);
                favoriteOnly = !favoriteOnly;
                // Reloads the first 50 rows from offset 0 so the list matches the new filter.
                adapter.scheduleLoad(50, false);
            }
        });
        txtpreError.setText(R.string.drug_searchinname);
        searchView.setQueryHint(getString(R.string.search_drug));
        prgbar = v.findViewById(R.id.progress_bar);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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
        // The list starts empty and is filled only by LoadDrugsTask after the first scheduled
        // load.
        adapter = new DrugAdapter(getLifecycleActivity(), new ArrayList<drugs>(), prgbar, searchType, this);
        adapter.setVisibleCount(100);
        adapter.setItemClickListener(itemClickListener);
        recyclerView = v.findViewById(R.id.list);
        recyclerView.setCanExpectConsistentItemSize(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(),
                LinearLayoutManager.VERTICAL, false));
        // The endless-scroll threshold depends on the list height, so it is set again whenever the
        // list is laid out at a new size.
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
        if (getArguments() != null) {
            // This second call runs after the views and adapter exist, so it shows the group bar
            // with groupName and clears the list.
            setGroupId(getArguments().getInt("groupid", groupId));
        }
        return v;
    }

    @Override
    public void onResume() {
        // Runs each time the screen returns, so the favorites card follows stars that were changed
        // on the detail screen.
        refreshFavorites();
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private void refreshFavorites() {
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    // Only checks whether any starred row exists, within the current group when
                    // groupId is not -1; the string result is then turned into that yes or no
                    // answer.
                    String list = SqlOrm.queryList("select id from drugs where stared=1" +
                            (groupId == -1 ? "" : " and group_id=" + groupId + " "), null, drugs.class, getContext()).isEmpty() ? "no favorites!" : "there are some fav";
                    return !list.equals("no favorites!");
                } catch (Throwable er) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                try {
                    favefilterlayout.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
                    // Each check also turns the favorites filter off and resets the card color,
                    // but it does not reload the list.
                    favoriteOnly = false;
                    ((CardView) favefilterlayout).setCardBackgroundColor(0xffd1d1d1);
                } catch (Throwable tr) {

                }
                super.onPostExecute(aBoolean);
            }
        }.execute("");
    }

    public void setGroupId(int groupid) {
        try {
            groupId = groupid;
            if (groupLayout != null) {
                groupLayout.setVisibility(groupid == -1 ? View.GONE : View.VISIBLE);
                if (groupid != -1 && txtgrp != null) {
                    txtgrp.setText(getResources().getString(R.string.searchingroup) + groupName);
                }
            }
            if (adapter != null) {
                adapter.getItems().clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * One background page load: it builds its SQL from the adapter's query and the fragment's
     * group and favorite filters, then either replaces the list or adds to its end. A newer load
     * sets active to false, and the rows of the older one are then dropped.
     */
    private class LoadDrugsTask extends AsyncTask<Integer, Void, Integer> {

        private final DrugAdapter adapter;
        /**
         * When true, the query starts at the current list size and its rows are added to the end;
         * when false, it starts at 0 and the list is replaced.
         */
        private boolean append = false;
        public boolean active = true;
        private List<drugs> rows;

        public LoadDrugsTask(DrugAdapter adp, boolean append) {
            adapter = adp;
            this.append = append;
        }

        @Override
        protected Integer doInBackground(Integer... voids) {
            List<drugs> found = new ArrayList<>();
            // The list size is taken before the query runs, so a replacing load can report how
            // much the list grew or shrank.
            int initial = adapter.getItems().size();
            if (adapter.query == null || adapter.query.equals("")) {
                // With no query text, rows come in fa_name order and only the group and starred
                // filters apply; the LIMIT is offset then count, so appending 50 after 100 rows
                // gives "limit 100,50".
                found = SqlOrm.queryList("select id,en_name,fa_name,stared from drugs " + (
                        groupId == -1 ?
                                (favoriteOnly ? " where stared=1 " : "")
                                :
                                ((favoriteOnly ? " where group_id=? and stared=1 " : " where group_id=? "))
                ) +
                        " order by fa_name limit " + (append ? adapter.getItems().size() : 0) + "," + voids[0], (groupId == -1 ? null : new String[]{groupId + ""}),
                        drugs.class, adapter.context);
            } else {
                // Both name columns use the same LIKE pattern from getSearchPattern, and the group
                // id is bound as the third argument only when a group is set.
                found = SqlOrm.queryList("select id,en_name,fa_name,stared from drugs where " +
                                (groupId == -1 ?
                                        (favoriteOnly ? " (fa_name like ? or en_name like ?) and stared=1 " : " fa_name like ? or en_name like ? ") :
                                        favoriteOnly ? " (fa_name like ? or en_name like ?) and group_id=? " + " and stared=1 " : " (fa_name like ? or en_name like ?) and group_id=? ")
                                + " "
                                + " order by fa_name limit " + (append ? adapter.getItems().size() : 0) + "," + voids[0], (groupId == -1 ? new String[]{adapter.getSearchPattern(), adapter.getSearchPattern()} : new String[]{adapter.getSearchPattern(), adapter.getSearchPattern(), groupId + ""})
                        , drugs.class,
                        adapter.context);
            }
            if (active) {
                rows = found;
                // For an appending load this is the number of new rows. For a replacing one it is
                // the change in size, e.g. 50 found after 100 shown gives -50, which leads to a
                // full refresh.
                return append ? found.size() : found.size() - initial;
            } else {
                // -1 marks a load that was replaced while it ran, and its rows are not kept.
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Integer s) {
            if (active) {
                // Takes the same lock as getItemCount and scheduleLoad, so the list is not swapped
                // while the adapter reads its size.
                synchronized (adapter) {
                    if (!append)
                        adapter.setItems(rows);
                    else adapter.getItems().addAll(rows);
                    // A positive count that differs from the list size means rows were added after
                    // existing ones; they start at size minus count, e.g. 150 - 50 = 100.
                    // Every other case refreshes the whole list.
                    if (append && s > 0 && s != adapter.getItems().size()) {
                        if (s >= 0 && adapter.getItems().size() - s>=0) {
                            adapter.notifyItemRangeInserted(adapter.getItems().size() - s, s);
                        }else if (adapter.getItems().size()>0){
                              adapter.notifyItemInserted( adapter.getItems().size()-1);
                        }else {
                            adapter.notifyItemInserted(0);

                        }

                        // Moves the view past newly added rows only when the user has already
                        // scrolled well forward.
                        adapter.scrollForward(s);
                    } else {
                        adapter.notifyDataSetChanged();

                    }
                    // The hint text shows only when the finished load left the list empty.
                    adapter.fragment.txtpreError.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

                }
            }
            // Hides the progress bar even when the results were dropped.
            adapter.progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            adapter.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up each row's title, English name, star, lock and card views once, so binding does not
     * search the layout again.
     */
    public static class DrugViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTv;
        private TextView descriptionTv;
        private ImageView starTv, lock;
        private CardView cardView;

        public DrugViewHolder(View v) {
            super(v);
            titleTv = v.findViewById(R.id.txt_title);
            descriptionTv = v.findViewById(R.id.txt_description);
            cardView = v.findViewById(R.id.parentcard);
            starTv = v.findViewById(R.id.imgstar);
            lock = v.findViewById(R.id.imgLock);
        }

    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof CardView) {
                // The tapped card's tag holds the row set in onBindViewHolder; rows that pass
                // isBonusEligible open the payment dialog instead of the detail screen.
                if (isBonusEligible(((drugs) view.getTag()).id, getContext())) {
                    showPaymentDialog(getContext(), false);
                } else {
                    Fragment nxt = new DrugDetailFragment();
                    Bundle b = new Bundle();
                    b.putLong("id", ((drugs) view.getTag()).id);
                    // The query words go to the detail screen, split on space, comma or hyphen,
                    // e.g. "a-b c" gives ["a","b","c"]; an empty query gives one empty string.
                    b.putStringArray("keys", adapter.getSearchTerms());
                    nxt.setArguments(b);
                    navigator.replaceFragment(nxt, Navigator.NavDirection.forward, true, false
                    );
                }
            }
        }
    };

    /**
     * Holds the loaded rows and the current query, and turns search, filter and scroll events into
     * delayed page loads. One loadTask slot means at most one load keeps its results.
     */
    public class DrugAdapter extends LoadMoreAdapter<DrugViewHolder> {
        private List<drugs> items;
        private Context context;
        private View.OnClickListener itemClickListener;
        private DrugSearchFragment fragment;
        private LoadDrugsTask loadTask;
        private int visibleCount = 100;
        private String query = "";
        private View progressBar;
        private Handler handler;
        /**
         * The last visible position at which scrollForward last moved the list; a new query sets
         * it back to 0.
         */
        private int lastPosition = 0;
        private LoadRunnable loader = new LoadRunnable();

        public void setVisibleCount(int count) {
            synchronized (this) {
                // Lowering the count cuts the list down to that many rows; e.g. 150 loaded rows
                // with a count of 100 leaves 100.
                if ((this.visibleCount = count) < items.size()) {
                    items.subList(visibleCount, items.size()).clear();
                }
            }
        }

        @Override
        public void loadMore(int page) {
            // Each load-more request adds rows to the end, and the value passed becomes the row
            // limit of that query.
            scheduleLoad(page, true);
        }

        public DrugAdapter(Context context, ArrayList<drugs> initialItems, View progress, int searchType, DrugSearchFragment fragment) {
            super();
            this.context = context;
            this.items = initialItems;
            this.progressBar = progress;
            this.handler = new Handler();
            this.fragment = fragment;
        }

        public void setItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public String getSearchPattern() {
            // A query of two or more characters matches anywhere in a name ("am" gives "%am%"); a
            // single character matches only at the start ("a" gives "a%").
            return (query.length() > 1 ? "%" : "") + query + "%";
        }

        public String[] getSearchTerms() {
            return query.split(" |,|-");
        }

        public void scrollForward(int increment) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.recyclerView.getLayoutManager();
                int currentRangeEnd = layoutManager.findLastVisibleItemPosition();
                int nextRangeEndPosition = currentRangeEnd + increment;
                // E.g. with lastPosition 0, the last visible row at 14, 50 new rows and 150 items:
                // 64 <= 150 and 14 > 10, so the list scrolls to row 15 and lastPosition becomes
                // 14.
                if (nextRangeEndPosition <= items.size() && (currentRangeEnd - lastPosition) > 10) {
                    layoutManager.scrollToPosition((currentRangeEnd + 1));
                    lastPosition = currentRangeEnd;
                }
            } catch (Throwable tr) {
            }
        }

        @Override
        public int getItemCount() {
            synchronized (this) {
                return items.size();
            }
        }

        private void scheduleLoad(int visibleCount, boolean append) {
            synchronized (this) {
                loader.append = append;
                loader.position = visibleCount;
                // Removing the pending runnable before posting it again means only the last
                // request within 200 ms runs. Each call sets both fields on the shared loader, so
                // the latest values win.
                handler.removeCallbacks(loader);
                while (!handler.postDelayed(loader, 200)) ;

            }

        }

        @Override
        public void onBindViewHolder(@NonNull DrugViewHolder drugViewHolder, int i) {
            drugViewHolder.titleTv.setText(items.get(i).fa_name);

            // The lock icon follows the same isBonusEligible check that sends a tap to the payment
            // dialog.
            drugViewHolder.lock.setVisibility(isBonusEligible(items.get(i).id, drugViewHolder.titleTv.getContext()) ? View.VISIBLE : View.GONE);

            // The English name is shown only when it differs from the Persian name, so the same
            // text is not shown twice.
            drugViewHolder.descriptionTv.setText(items.get(i).fa_name.equals(items.get(i).en_name) ? "" :
                    items.get(i).en_name
            );
            drugViewHolder.starTv.setVisibility(items.get(i).stared > 0 ?
                    View.VISIBLE : View.GONE);
            // The card's tag holds the row itself, which the click listener reads back to get the
            // drug id.
            drugViewHolder.cardView.setTag(items.get(i));
        }

        @NonNull
        @Override
        public DrugViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            DrugViewHolder drugViewHolder = new DrugViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ills, viewGroup, false));
            drugViewHolder.cardView.setOnClickListener(itemClickListener);
            return drugViewHolder;
        }

        class LoadRunnable implements Runnable {
            int position;
            boolean append;

            @Override
            public void run() {
                // Marks the previous load inactive before it is cancelled, so its rows are dropped
                // even if its query has already finished.
                if (loadTask != null) {
                    loadTask.active = false;
                    loadTask.cancel(false);
                }
                loadTask = new LoadDrugsTask(DrugAdapter.this, append);
                loadTask.execute(position);
            }
        }

        public void setQuery(String query) {
            lastPosition = 0;
            // Normalize Arabic kaf and yeh to their Persian forms
            query = query.replace('ك', 'ک');
            query = query.replace('ي', 'ی');
            query = query.replace('ي', 'ي');
            // Sending the same text again, e.g. on submit after typing it, loads the next 50 rows
            // after the current ones; new text reloads from the start.
            boolean append = (this.query.equals(query)) ? true : false;
            this.query = query;

            scheduleLoad(50, append);


        }

        public List<drugs> getItems() {
            return items;
        }

        public void setItems(List<drugs> items) {
            this.items = items;
        }
    }

    private void updateScrollThreshold() {
        // Sets the load-more distance to three times the list height, e.g. 1800 px for a 600 px
        // list.
        recyclerView.setVerticalThreshold(recyclerView.getHeight() * 3);
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Any change in any of the four edges gives a sum above 0; a layout pass with the same
            // bounds does not reset the threshold.
            int changes = Math.abs(left - oldLeft) + Math.abs(right - oldRight) + Math.abs(bottom - oldBottom) + Math.abs(top - oldTop);
            if (changes > 0) {
                updateScrollThreshold();
            }
        }
    };
}
