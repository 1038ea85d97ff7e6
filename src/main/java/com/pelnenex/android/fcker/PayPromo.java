/*
 * Shows a choice screen that sends the user either to Payment or to Promotion, then finishes
 * itself so this screen is not left behind the chosen one. Both routes pass on the extras this
 * activity was launched with. The screen uses the language stored under the hashed LANG setting,
 * and it can show an optional icon passed as KEY_IMAGE_ID.
 */
package com.pelnenex.android.fcker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.values.Ids;
import app.res.values.Layouts;
import app.resources.StringIds;
import app.share.lib.core.locale.LocaleHelper;

import com.cylanex.sharedPreferences.Settings;

public class PayPromo extends Activity {
    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity attaches, so every resource lookup, the
        // HTML coffee text included, uses the saved language. When no language is stored, "en" is
        // used.
        super.attachBaseContext(LocaleHelper.wrap(newBase, Settings.getSetting(
                Settings.getMd5Hash("LANG"), "en", newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.pay_promo);
        ((TextView) findViewById(Ids.txtcofe)).setText(
                Html.fromHtml(getString(StringIds.invite_cofee)));
        // The buy button and the coffee text share this listener, so either one opens Payment with
        // a copy of this screen's extras.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Payment.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        };
        findViewById(Ids.buy).setOnClickListener(listener);
        findViewById(Ids.txtcofe).setOnClickListener(listener);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Promotion.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        };
        findViewById(Ids.shareapp).setOnClickListener(listener);
        findViewById(Ids.txtpromo).setOnClickListener(listener);
        if(getIntent() != null) {
            // -1 means no icon was passed, and the layout's default image stays. Any other value
            // is used directly as a drawable resource id.
            int iconImageId = getIntent().getIntExtra("KEY_IMAGE_ID", -1);
            if(iconImageId != -1) {
                ((ImageView) findViewById(Ids.imgicon)).setImageResource(iconImageId);
            }
        }
    }
}
