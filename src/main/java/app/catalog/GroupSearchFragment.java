/*
 * Shows a searchable list of drug groups and opens a DrugSearchFragment for the tapped group. Only
 * groups that at least one drug refers to are listed. Typing in the SearchView goes to
 * GroupAdapter.setQuery, which schedules a GroupLoadRunnable through postLoad. After 200 ms the
 * runnable retires the previous GroupLoadTask and starts a new one that reads a page from the
 * database off the main thread. The task then replaces or extends adapter.items on the main thread
 * under the adapter's lock. Scroll-driven paging enters through loadMore with append set, so its
 * offset is the current row count.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qozix.widget.EndlessRecyclerView;

import app.orm.SqlOrm;
import app.ui.paging.LoadMoreAdapter;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.groups;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchFragment extends BaseFragment {
    /**
     * Created in onCreateView; onRefresh checks it for null so it can run before the view exists.
     */
    public GroupAdapter adapter;
    public View progressBar;
    public EndlessRecyclerView list;
    /**
     * Set from the "searchtype" argument and stays 1 when the fragment has no arguments; here only
     * the value 0 has an effect, on the search hint.
     */
    public int searchType = 1;

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is attached only to cards, whose tag holds a groups row set in
            // onBindViewHolder, so the casts below rely on this check.
            if (view instanceof androidx.cardview.widget.CardView) {
                Fragment fragment = new DrugSearchFragment();
                Bundle args = new Bundle();
                args.putInt("groupid", ((groups) view.getTag()).id);
                // The name passed on is facaption, a space, then encaption, e.g. captions "A" and
                // "B" give "A B".
                args.putString("groupname", ((groups) view.getTag()).facaption + " " + ((groups) view.getTag()).encaption);
                fragment.setArguments(args);
                navigator.replaceFragment(fragment, app.navigation.Navigator.NavDirection.forward, true, false);
            }
        }
    };
    /**
     * The new bounds are compared with the old ones. The sum is zero only when no
     * edge moved, so the threshold is recomputed only on a real size or position change.
     */
    public View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (Math.abs(left - oldLeft) + Math.abs(right - oldRight) + Math.abs(bottom - oldBottom) + Math.abs(top - oldTop) > 0) {
                updateVerticalThreshold();
            }
        }
    };

    public final void updateVerticalThreshold() {
        // The threshold is three times the list's current height, e.g. a 600 px list gets 1800; it
        // depends on the height, which is why layoutListener recomputes it after a bounds change.
        list.setVerticalThreshold(list.getHeight() * 3);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without "searchtype" select
            // type 0, while no arguments at all keep 1.
            searchType = getArguments().getInt("searchtype");
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ill_search, container, false);

        androidx.appcompat.widget.SearchView search = view.findViewById(R.id.txt_search);
        // Only type 0 replaces the hint; other types keep the one from the layout.
        if (searchType == 0) {  search.setQueryHint("\u06af\u0631\u0648\u0647 \u062f\u0627\u0631\u0648 \u0631\u0627 \u062c\u0633\u062a\u062c\u0648 \u06a9\u0646\u06cc\u062f"); }

        this.progressBar = view.findViewById(R.id.progress_bar);
        search.requestFocus();

        search.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Both callbacks return false so the SearchView still does its default handling;
                // each call reschedules a load, and the 200 ms debounce in postLoad folds fast
                // typing into one query.
                adapter.setQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.setQuery(query);
                return false;
            }
        });

        // The adapter starts with an empty list and fills only when setQuery or loadMore schedules
        // a GroupLoadTask. Its Handler is created here, so loads are posted to the main thread's
        // looper.
        adapter = new GroupAdapter(getLifecycleActivity(), new ArrayList<groups>(), progressBar, searchType, this);
        // With the list still empty, this only records the limit.
        adapter.truncate(100);
        // Must precede list.setAdapter, because onCreateViewHolder copies the listener into each
        // card when the holder is built, and holders built earlier would keep a null listener.
        adapter.setOnItemClickListener(this.itemClickListener);

        list = view.findViewById(R.id.list);

        list.setCanExpectConsistentItemSize(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), RecyclerView.VERTICAL, false));
        // On the first layout the old bounds are all zero, so the listener also sets the first
        // threshold.
        list.addOnLayoutChangeListener(layoutListener);

        return view;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            if (adapter != null) {
                // Rebinds every row from the current items; any Throwable is swallowed.
                adapter.notifyDataSetChanged();
            }
        } catch (Throwable err) {
        }
    }

    /**
     * Loads one page of groups. integers[0] is the page size, and append picks an offset of the
     * adapter's current row count instead of 0. GroupLoadRunnable clears active when a newer task
     * replaces this one, so a stale result is dropped instead of written into the adapter.
     */
    public static class GroupLoadTask extends AsyncTask<Integer, Void, Integer> {
        public boolean active = true;
        public boolean append = false;
        public final GroupAdapter adapter;
        private List<groups> rows;

        public GroupLoadTask(GroupAdapter adapter, boolean append) {
            this.adapter = adapter;
            this.append = append;
        }

        @Override
        public void onPreExecute() {
            adapter.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            List<groups> result;
            // Size before loading, used to turn a replace into a count of net new rows.
            int lastSize = adapter.items.size();
            if (adapter.query == null || adapter.query.equals("")) {
                // Without a query, groups are ordered by facaption, and the LIMIT is
                // "offset,count". For example, an append with 50 rows shown and a page of 50 reads
                // rows 50 to 99.
                result = SqlOrm.queryList("select id,encaption,facaption from groups where id in (select distinct(group_id) from drugs) order by facaption limit " + (append ? adapter.items.size() : 0) + "," + integers[0],
                        null,
                        groups.class, adapter.context);
            } else {
                // With a query, either caption may contain the text anywhere, and the rows are
                // ordered by id rather than by facaption. The text is bound as arguments, while
                // the offset and page size are concatenated integers.
                result = SqlOrm.queryList("select id,encaption,facaption from groups where " +
                                "( facaption like ? or encaption like ? ) and (id in (select distinct(group_id) from drugs )) " +
                                " order by id limit " + (append ? adapter.items.size() : 0) + "," + integers[0],
                        new String[]{"%" + adapter.query + "%", "%" + adapter.query + "%"},
                        groups.class, adapter.context);
            }
            if (active) {
                rows = result;
                // An append returns the page size; a replace returns the change in size, e.g. 30
                // rows before and 50 fetched give 20. A replace leads to a full redraw whatever
                // the number.
                return append ? result.size() : result.size() - lastSize;
            }
            // -1 marks a superseded result; onPostExecute leaves the adapter untouched because
            // active is false.
            return -1;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Integer count) {
            // A non-empty append to an existing list notifies its new rows. For example, 50 old rows
            // plus 50 new ones gives a size of 100 and a notice of 50 rows at 50. Replaces, empty
            // pages and a first page into an empty list all redraw everything.
            if (active) {
                // Same monitor as getItemCount, truncate and postLoad.
                synchronized (adapter) {
                    if (!append) {
                        // A replace adopts the list returned by SqlOrm, and later appends add to
                        // that same list.
                        adapter.items = rows;
                    } else {
                        adapter.items.addAll(rows);
                    }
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
                        adapter.adjustScroll(count);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            // A task stopped by GroupLoadRunnable's cancel gets AsyncTask's onCancelled instead of
            // this method, so the newer task is the one that hides the bar.
            adapter.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the loaded groups and the search state, binds them into cards and schedules loads.
     * GroupLoadTask reads query and items in the background; items is then swapped or extended in
     * the task's onPostExecute, or trimmed by truncate, under this object's lock.
     */
    public static class GroupAdapter extends LoadMoreAdapter<GroupViewHolder> {
        public List<groups> items;
        public Context context;
        public View.OnClickListener itemClickListener;
        public GroupLoadTask loadTask;
        public View progressBar;
        public int limit = 100;
        public Handler handler;
        /**
         * Starts empty, so the first non-empty query is a replace, and repeating the same text
         * appends.
         */
        public String query = "";
        /**
         * Last visible position adjustScroll jumped past; each setQuery resets it to 0.
         */
        public int lastPosition = 0;
        public GroupSearchFragment fragment;

        @Override
        public void loadMore(int nrItems) {
            // nrItems becomes the page size, appended after the current rows through the same 200
            // ms debounce as typing.
            postLoad(nrItems, true);
        }

        /**
         * After an append, scrolls one row past the last visible row when that row is more than 10
         * beyond lastPosition and previousCount plus it is at most the row count. Example:
         * lastPosition 0, last visible 20, previousCount 50, 100 rows gives 70 <= 100 and 20 > 10,
         * so it scrolls to 21 and records 20. An empty list reports -1, so nothing moves; errors
         * are swallowed.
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
        public GroupLoadRunnable loadRunnable = new GroupLoadRunnable();

        public class GroupLoadRunnable implements Runnable {
            public int position;
            public boolean append;

            @Override
            public void run() {
                // The old task is marked inactive before being cancelled, so a result it has
                // already computed is not applied either.
                if (loadTask != null) {
                    loadTask.active = false;
                    loadTask.cancel(false);
                }
                loadTask = new GroupLoadTask(GroupAdapter.this, append);
                // execute hands the page size to doInBackground as integers[0].
                loadTask.execute(position);
            }
        }

        // Debounces loading: any pending load is replaced and rescheduled.
        public final void postLoad(int position, boolean append) {
            synchronized (this) {
                loadRunnable.append = append;
                loadRunnable.position = position;

                // The fields are overwritten first, so only the latest position and append reach
                // run, and three keystrokes within 200 ms give one task.
                handler.removeCallbacks(loadRunnable);
                // postDelayed returns false when the message cannot be queued; the loop repeats
                // the call until it is accepted.
                while (!handler.postDelayed(loadRunnable, 200)) {
                }
            }
        }

        public GroupAdapter(Context c, ArrayList<groups> currentItems, View progressBar, int searchType, GroupSearchFragment fragment) {
            this.context = c;
            // The given list becomes items itself.
            this.items = currentItems;
            this.progressBar = progressBar;
            this.handler = new Handler();
            this.fragment = fragment;

        }

        public void setOnItemClickListener(View.OnClickListener clickListener) {
            this.itemClickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            holder.title.setText(items.get(position).facaption);
            holder.star.setVisibility(View.GONE);
            holder.description.setText(items.get(position).encaption);
            // The card's tag holds the row so itemClickListener can read its id and captions; the
            // star is hidden for every group.
            holder.card.setTag(items.get(position));

        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            GroupViewHolder viewHolder = new GroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ills, viewGroup, false));
            viewHolder.card.setOnClickListener(this.itemClickListener);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            synchronized (this) {
                return items.size();
            }
        }

        public void setQuery(String query) {
            lastPosition = 0;
            // normalise Arabic kaf and yeh to their Persian forms
            query = query.replace('ك', 'ک');
            query = query.replace('ي', 'ی');
            query = query.replace('ي', 'ي');
            // The same normalised text appends after the current rows, e.g. submitting the shown
            // query again fetches the next 50; new text reloads from offset 0.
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
     * Looks up the card's views once per holder so binding only sets their contents.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public androidx.cardview.widget.CardView card;
        public ImageView star;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            description = itemView.findViewById(R.id.txt_description);
            card = itemView.findViewById(R.id.parentcard);
            star = itemView.findViewById(R.id.imgstar);
        }
    }

}
