/*
 * Shows one disease record from the ill table in a WebView, with favourite toggling and plain-text
 * sharing. onCreateView reads the "id" and "keys" arguments and starts LoadIllTask, whose result
 * reaches showIll on the UI thread through applyIll. The disease field gates the button handlers
 * and icon updates. Sharing reuses DrugDetailFragment.shareText, so both detail screens strip HTML
 * the same way.
 */
package app.catalog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.orm.SqlOrm;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.ill;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IllDetailFragment extends BaseFragment {
    /**
     * Stays -1 until onCreateView reads the "id" argument.
     */
    public long illId = -1;
    public WebView webView;
    public FloatingActionButton favouriteButton;
    public FloatingActionButton shareButton;
    public String[] highlightWords;
    public static String htmlHeader = "<html>\n<head>\n<style type=\"text/css\">\nA {text-decoration: none;color:orange;}\nbody {direction:rtl;}\n</style>\n</head>\n</html>\n<body>\n";
    public static String htmlFooter = "\n</body>";
    /**
     * Null until the load task finishes, or when no row matches; both button actions are ignored
     * while it is null.
     */
    public ill disease;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_star:
                if (disease != null) {
                    // A positive flag becomes -1, and zero or negative becomes 1, so the first tap
                    // on an unrated record stars it.
                    disease.stared = disease.stared > 0 ? -1 : 1;
                    // Saves with "stared" passed as the column name; the icon is then refreshed
                    // from the in-memory value.
                    SqlOrm.save(getContext(), disease, true, null, "stared");
                    updateFavouriteIcon();
                }
                break;
            case R.id.btn_share:
                if (disease != null) {
                    DrugDetailFragment.shareText(disease.getinfo(true, getShareText()), getContext());
                }
                break;
        }
    }

    public static class LoadIllTask extends AsyncTask<Long, Void, ill> {
        public IllDetailFragment owner;
        public Context context;

        public LoadIllTask(IllDetailFragment owner, Context context) {
            this.owner = owner;
            this.context = context;
        }

        @Override
        public ill doInBackground(Long... longs) {
            // Runs on a background thread; the id is bound as a string parameter and only the
            // first matching row is used.
            ArrayList<ill> list=SqlOrm.queryList("select * from ill where id=?", new String[]{"" + longs[0]}, ill.class, context);
            if(list.size()>0){
                return list.get(0);
            }
            return  null;
        }

        @Override
        public void onPostExecute(ill ills) {
            // Executes on the UI thread, which showIll needs for its view calls.
            applyIll(owner, ills);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
        }
    }

    public static void applyIll(IllDetailFragment owner, ill illItem) {
        owner.showIll(illItem);
    }


    public final void showIll(final ill illItem) {
        this.disease =illItem;
        // With no record, the favourite button is hidden and nothing is loaded into the WebView.
        if(illItem==null){
            favouriteButton.hide();
        }else{

            // This base URL makes relative references in the generated HTML resolve against the
            // app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/",htmlHeader+highlightKeywords(this.disease.getinfo(false,null))+htmlFooter, "text/html", "UTF-8",null);
            updateFavouriteIcon();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ill_show, container, false);
        favouriteButton = view.findViewById(R.id.btn_star);
        shareButton = view.findViewById(R.id.btn_share);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        webView=view.findViewById(R.id.web_ill);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        illId=getArguments().getLong("id");
        highlightWords=getArguments().getStringArray("keys");
        new LoadIllTask(this, getContext()).execute(illId);
        navigator.hideKeyboard();
        return view;
    }



    /**
     * Callers must ensure disease is non-null; a flag of zero or below shows the "make favourite"
     * icon.
     */
    public final void updateFavouriteIcon() {
        favouriteButton.setImageResource(disease.stared<=0?R.drawable.makefavourites:R.drawable.favourites);
    }

    /**
     * Pattern.quote and Matcher.quoteReplacement keep regex and replacement metacharacters in a
     * key literal. Empty keys are skipped because they would match everywhere.
     */
    public final String highlightKeywords(String text) {
        if (highlightWords != null)
            for (int i = 0; i < highlightWords.length; i++) {
                if (highlightWords[i].length() > 0)
                    text = text.replaceAll(Pattern.quote(highlightWords[i]), Matcher.quoteReplacement("<span style=\"background:yellow;\">" + highlightWords[i] + "</span>"));
            }
        return text + "<br/><br/><br/><br/><br/><br/>";
    }
}
