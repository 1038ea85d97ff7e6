package com.cylanex.manager.services.annotation;

import android.content.Context;
import android.net.Uri;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A web-rank ad's page (url) and how often it is visited; and the url rewrite every request
 * passes through: a host the server moved (JOurls) is replaced by its new address.
 */
public class JwebRank implements KeepMe {
    @JsonName("url")
    @JsonNameNew("a")
    @Expose
    public String url;
    @JsonName("times")
    @JsonNameNew("b")
    @Expose
    public int times;

    public static String getCompleateUrl(String url, Context context) {
        try {
            String host = Uri.parse(url).getHost();
            ArrayList<JOurls> moved = DbInspector.select("select * from " + JOurls.class.getSimpleName()
                    + " where host=?", new String[]{host}, JOurls.class, context);
            if (moved.size() > 0 && moved.get(0).url != null) {
                return url.replaceFirst(java.util.regex.Pattern.quote(host), moved.get(0).url);
            }
        } catch (Throwable ignored) {
        }
        return url;
    }
}
