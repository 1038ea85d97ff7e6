/*
 * Shows one drug record in a WebView and lets the user mark it as a favourite or share it as plain
 * text. onCreateView reads the "id" argument and the optional "keys" argument, wires both floating
 * buttons, and starts LoadDrugTask. The task's result reaches showDrug on the UI thread through
 * applyDrug. showDrug stores the record in drug, which the click handler and updateFavouriteIcon
 * then read; until it arrives, drug is null and both buttons do nothing. The page body is the
 * record's getinfo(false, null) output, with each search key wrapped in a yellow span.
 */
package app.catalog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.orm.SqlOrm;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.drugs;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrugDetailFragment extends BaseFragment {
    /**
     * Stays -1 until onCreateView reads the "id" argument.
     */
    public long drugId = -1;
    public WebView webView;
    public FloatingActionButton favouriteButton;
    public FloatingActionButton shareButton;
    /**
     * Words from the "keys" argument; null when the argument is absent, a case highlightKeywords
     * handles.
     */
    public String[] highlightWords;
    public static String htmlHeader = "<html>\n<head>\n<style type=\"text/css\">\nA {text-decoration: none;color:orange;}\nbody {direction:rtl;}\n</style>\n</head>\n</html>\n<body>\n";
    public static String htmlFooter = "\n</body>";
    public drugs drug;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_star:
                if (drug != null) {
                    // Flips the flag between 1 and -1: 1 becomes -1, while 0 or -1 becomes 1, so a
                    // record that was never starred becomes starred on the first tap.
                    drug.stared = drug.stared > 0 ? -1 : 1;
                    // Persists the change with "stared" passed as the column name; the icon is
                    // then refreshed from the in-memory value.
                    SqlOrm.save(getContext(), drug, true, null, "stared");
                    updateFavouriteIcon();
                }
                break;
            case R.id.btn_share:
                if (drug != null) {
                    shareText(drug.getinfo(true, getShareText()), getContext());
                }
                break;
        }
    }

    public static class LoadDrugTask extends AsyncTask<Long, Void, drugs> {
        public DrugDetailFragment owner;
        public Context context;

        public LoadDrugTask(DrugDetailFragment owner, Context context) {
            this.owner = owner;
            this.context = context;
        }

        @Override
        public drugs doInBackground(Long... longs) {
            // Runs off the UI thread and touches no views; the id is bound as a string parameter
            // and only the first matching row is used.
            ArrayList<drugs> list=SqlOrm.queryList("select * from drugs where id=?", new String[]{"" + longs[0]}, drugs.class, context);
            if(list.size()>0){
                return list.get(0);
            }
            // When no row matches, the result is null, and showDrug treats that as a missing
            // record.
            return  null;
        }

        @Override
        public void onPostExecute(drugs drugs) {
            // Runs on the UI thread, so showDrug may touch views here.
            applyDrug(owner, drugs);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
        }
    }

    public static void applyDrug(DrugDetailFragment owner, drugs drug) {
        owner.showDrug(drug);
    }


    public final void showDrug(final drugs drug) {
        this.drug=drug;
        // A missing record hides the favourite button and leaves the WebView empty.
        if(drug==null){
            favouriteButton.hide();
        }else{

            // The asset base URL lets relative links and resources in the generated HTML resolve
            // against the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/",htmlHeader+highlightKeywords(this.drug.getinfo(false,null))+htmlFooter, "text/html", "UTF-8",null);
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
        drugId=getArguments().getLong("id");
        highlightWords=getArguments().getStringArray("keys");
        new LoadDrugTask(this, getContext()).execute(drugId);
        navigator.hideKeyboard();
        return view;
    }



    /**
     * Requires drug to be non-null, and every caller checks this first. A flag of zero or below
     * shows the "make favourite" icon.
     */
    public final void updateFavouriteIcon() {
        favouriteButton.setImageResource(drug.stared<=0?R.drawable.makefavourites:R.drawable.favourites);
    }


    /**
     * Converts HTML to plain text and offers it through the system chooser; any failure, including
     * no app to receive it, is swallowed.
     */
    public static void shareText(String text, Context context) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            // After conversion, object-replacement characters become newlines and non-breaking
            // spaces become spaces. Each run of a newline followed by whitespace then collapses to
            // one newline, so "a\n  \n b" becomes "a\nb".
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString().replaceAll("\uFFFC", "\n").replaceAll("\u00A0"," ").replaceAll("(\\n\\s+)+","\n"));
            context.startActivity(Intent.createChooser(shareIntent,context.getResources().getString(R.string.share_using)));
        } catch (Throwable e) {
        }
    }

    /**
     * Wraps every literal occurrence of each non-empty key in a highlight span; matching is
     * case-sensitive.
     */
    public final String highlightKeywords(String text) {
        if (highlightWords != null)
            for (int i = 0; i < highlightWords.length; i++) {
                // Empty keys are skipped because an empty pattern would match between every pair
                // of characters.
                if (highlightWords[i].length() > 0)
                    text = text.replaceAll(Pattern.quote(highlightWords[i]), Matcher.quoteReplacement("<span style=\"background:yellow;\">" + highlightWords[i] + "</span>"));
            }
        // Six line breaks are appended after the content.
        return text + "<br/><br/><br/><br/><br/><br/>";
    }
}
