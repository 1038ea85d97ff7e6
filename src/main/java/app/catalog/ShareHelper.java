package app.catalog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.Html;

import app.resources.StringIds;

public class ShareHelper {
    /**
     * Builds a store link for the app (1: Cafe Bazaar, otherwise Google Play), with the header
     * lines prepended one by one and the footer lines appended.
     */
    public static String buildShareText(Context context, String[] headerLines, int store, String... footerLines) {
        // The switch always replaces this builder. Every branch ends in break, so no case falls
        // through into the next.
        StringBuilder sb = new StringBuilder();
        switch (store) {
            case 0:
                try {
                    sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    break;
                } catch (Throwable ignored) {
                    try {
                        sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                        break;
                    } catch (Throwable ignoredRetry) {
                        break;
                    }
                }
            case 1:
                try {
                    sb = new StringBuilder("https://cafebazaar.ir/app/" + context.getPackageName());
                    break;
                } catch (Throwable ignored) {
                    try {
                        sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                        break;
                    } catch (Throwable ignoredRetry) {
                        try {
                            sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                            break;
                        } catch (Throwable ignoredFinal) {
                            break;
                        }
                    }
                }
            default:
                try {
                    sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    break;
                } catch (Throwable ignored) {
                    break;
                }
        }
        // Reached only when every attempt above threw. This call is not guarded, so a repeated
        // failure propagates to the caller.
        if (sb.toString().equals("")) {
            sb = new StringBuilder("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
        // Each header is inserted at position 0, so headers end up in reverse order. For example,
        // {"A", "B"} gives "B\r\nA\r\n" followed by the link.
        if (headerLines != null) {
            for (String line : headerLines) {
                sb.insert(0, line + "\r\n");
            }
        }
        // Footers keep their order, each preceded by CRLF. For example, ("x", "y") gives the link,
        // then "\r\nx\r\ny".
        for (String footer : footerLines) {
            sb.append("\r\n");
            sb.append(footer);
        }
        return sb.toString();
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        // A labelRes of 0 means the label is plain text rather than a string resource.
        return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
    }

    public static void shareHtmlText(String html, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            // Html.fromHtml renders embedded objects as U+FFFC, which become line breaks.
            // Non-breaking spaces become plain spaces. Then a newline followed by whitespace,
            // including further newlines, collapses to one newline: "a\n \n b" becomes "a\nb".
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html).toString().replaceAll("\ufffc", "\n").replaceAll("\u00a0", " ").replaceAll("(\\n\\s+)+", "\n"));
            // Any failure, including no app able to receive the intent, is swallowed and nothing
            // is shown.
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(StringIds.share_using)));
        } catch (Throwable ignored) {
        }
    }

    /** Store of this build, in buildShareText's numbering: the lite build is on Cafe Bazaar (1), the full one on Google Play (0). */
    public static int getStoreType() {
        return BaseFragment.isLiteVersion() ? 1 : 0;
    }

    /** The app's store link for the given store, after the header lines. */
    public static String getAppLink(Context context, String[] headerLines, int store) {
        return buildShareText(context, headerLines, store);
    }

    public static void shareText(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(StringIds.share_using)));
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the app's page in the store, where it can be rated. */
    public static void openRatingPage(Context context, int store) {
        openUrl(context, getAppLink(context, null, store));
    }

    /** Opens the store's list of the developer's apps (Cafe Bazaar by developer id, Google Play by developer name). */
    public static void openDeveloperApps(Context context, int store, String developer) {
        openUrl(context, store == 1 ? "https://cafebazaar.ir/developer/" + Uri.encode(developer)
                : "https://play.google.com/store/apps/developer?id=" + Uri.encode(developer));
    }
}
