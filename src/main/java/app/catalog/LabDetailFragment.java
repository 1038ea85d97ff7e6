/*
 * Shows one lab test record in a WebView. onCreateView reads the "id" and "keys" arguments and
 * starts LoadLabTestTask, which queries the testlab table off the main thread. Its onPostExecute
 * passes the row to showLabTest through bindLabTest. showLabTest stores the row in labTest,
 * highlights each keyword in the row's text, wraps it in htmlHeader and htmlFooter, and sets the
 * star icon. The star and share buttons act on that stored labTest, so both do nothing until the
 * load finishes or when no row was found.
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
import dalrolor.ara.com.illdruglittle.db.db.testlab;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabDetailFragment extends BaseFragment {
    public testlab labTest;
    public WebView webView;
    public String[] keywords;
    public long labTestId = -1;
    public FloatingActionButton starButton, shareButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                if (labTest != null) DrugDetailFragment.shareText(labTest.getinfo(true, getShareText()), getContext());
                break;
            case R.id.btn_star: {
                if (labTest != null) {
                    // Toggles between 1 and -1. updateStarIcon treats any value above zero as
                    // starred, so a stored 0 shows as unstarred and becomes 1 on the first tap.
                    labTest.stared = labTest.stared > 0 ? -1 : 1;
                    // Writes the toggled flag back before the icon is refreshed, passing "stared"
                    // as the field to save.
                    SqlOrm.save(getContext(), labTest, true, null, "stared");
                    updateStarIcon();
                }
            }
            break;
        }
    }

    /**
     * Loads a single testlab row by id on a background thread. It keeps the fragment so the result
     * can be shown when the query returns.
     */
    public static class LoadLabTestTask extends AsyncTask<Long, Void, testlab> {
        public LabDetailFragment fragment;
        public Context context;
        public LoadLabTestTask(LabDetailFragment fragment, Context context) {
            this.fragment = fragment;
            this.context = context;
        }
        @Override
        public void onPreExecute() {

        }
        @Override
        public testlab doInBackground(Long... params) {
            // The id is bound to the ? placeholder as a string rather than spliced into the SQL
            // text.
            ArrayList<testlab> list = SqlOrm.queryList("select * from testlab where id=?", new String[]{"" + params[0]}, testlab.class, context);
            // An id with no matching row yields null, which showLabTest handles by hiding the star
            // button and leaving the WebView empty.
            if (list.size() > 0) return list.get(0);
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(testlab labTest) {
            bindLabTest(fragment, labTest);
        }
    }

    public static void bindLabTest(LabDetailFragment frag, testlab labTest) {
        frag.showLabTest(labTest);
    }

    public static String htmlHeader = "<html>\n" +
            "<head>\n" +
            "<style type=\"text/css\">\n" +
            "A {text-decoration: none;color:orange;}\n" +
            "body {direction:rtl;}\n" +
            "</style>\n" +
            "</head>\n" +
            "</html>\n" +
            "<body>\n";
    public static String htmlFooter = "\n</body>";

    /**
     * Wraps each literal, case-sensitive occurrence of every non-empty keyword in a
     * yellow-background span, applying keywords in array order. Example: keywords {"A1c"} turn
     * "HbA1c" into "Hb<span style=...>A1c</span>". With null keywords the text comes back
     * unchanged apart from the trailing breaks.
     */
    public final String highlightKeywords(String html) {
        String newHtml = html;
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                // Empty keywords are skipped, since an empty pattern would match between every
                // pair of characters.
                if (keywords[i].length() > 0) {
                    // the keyword is inserted literally, so '$' and '\' must not be read as group references
                    newHtml = newHtml.replaceAll(Pattern.quote(keywords[i]), Matcher.quoteReplacement("<span style=\"background:yellow;\">" + keywords[i] + "</span>"));
                }
            }
        }
        // Appended after highlighting, so the added breaks are never searched.
        newHtml += "<br/><br/><br/><br/><br/><br/>";
        return newHtml;
    }


    public final void showLabTest(testlab labTest) {
        this.labTest = labTest;
        if (labTest == null) {
            starButton.hide();
        } else {
            // getinfo(false, null) supplies the page body, while the share path calls
            // getinfo(true, getShareText()) instead.
            String html = htmlHeader + highlightKeywords(labTest.getinfo(false, null)) + htmlFooter;
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            updateStarIcon();
        }
    }

    /**
     * Needs labTest to be non-null. onClick and showLabTest call it only after checking that.
     */
    public final void updateStarIcon() {
        if (labTest.stared > 0) {
            starButton.setImageResource(R.drawable.favourites);
        } else {
            starButton.setImageResource(R.drawable.makefavourites);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.ill_show, container, false);
        starButton = view.findViewById(R.id.btn_star);
        starButton.setOnClickListener(this);
        shareButton = view.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        webView = view.findViewById(R.id.web_ill);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A missing "id" reads as 0. A missing "keys" leaves keywords null, which
        // highlightKeywords accepts.
        labTestId = getArguments().getLong("id");
        keywords = getArguments().getStringArray("keys");
        // The task starts only after webView and starButton are assigned above, because
        // showLabTest uses both when the task finishes.
        new LoadLabTestTask(this, getContext()).execute(labTestId);
        navigator.hideKeyboard();
        return view;
    }
}
