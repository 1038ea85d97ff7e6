package com.cylanex.manager.services.annotation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

import java.util.HashMap;

/**
 * What an ad opens: an Intent described by action, data, type, package, class and extras, and the
 * file it installs (attached_file).
 */
public class JIntent implements KeepMe {
    @JsonName("action")
    @JsonNameNew("a")
    @Expose
    public String action;
    @JsonName("data")
    @JsonNameNew("b")
    @Expose
    public String data;
    @JsonName("type")
    @JsonNameNew("c")
    @Expose
    public String type;
    @JsonName("package_name")
    @JsonNameNew("d")
    @Expose
    public String package_name;
    @JsonName("class_name")
    @JsonNameNew("e")
    @Expose
    public String class_name;
    @JsonName("extras")
    @JsonNameNew("f")
    @Expose
    public HashMap<String, String> extras;
    @JsonName("attached_file")
    @JsonNameNew("g")
    @Expose
    public String attached_file;

    /**
     * For an activity (Activity_Service true) the intent gets FLAG_ACTIVITY_NEW_TASK, as it is
     * started from outside an activity.
     */
    public Intent getIntent(Context ctx, boolean Activity_Service) {
        Intent intent = new Intent();
        if (action != null && !action.equals("")) intent.setAction(action);
        Uri uri = data == null || data.equals("") ? null : Uri.parse(data);
        if (type != null && !type.equals("")) intent.setDataAndType(uri, type);
        else intent.setData(uri);
        if (package_name != null && !package_name.equals("")) {
            if (class_name != null && !class_name.equals("")) intent.setClassName(package_name, class_name);
            else intent.setPackage(package_name);
        }
        if (extras != null) {
            for (String key : extras.keySet()) intent.putExtra(key, extras.get(key));
        }
        if (Activity_Service) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * An intent without action, data or target opens nothing and is always available; otherwise
     * something on the device must answer it.
     */
    public boolean isAvailable(Context ctx) {
        Intent intent = getIntent(ctx, true);
        if (intent.getAction() == null && intent.getData() == null && intent.getComponent() == null
                && intent.getPackage() == null) {
            return true;
        }
        return ctx.getPackageManager().queryIntentActivities(intent, 0).size() > 0
                || ctx.getPackageManager().queryIntentServices(intent, 0).size() > 0
                || ctx.getPackageManager().queryBroadcastReceivers(intent, 0).size() > 0;
    }
}
