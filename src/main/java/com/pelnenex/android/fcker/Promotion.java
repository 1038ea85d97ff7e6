/*
 * Runs a referral screen that shows the user's own promotion code and how many people have used
 * it, lets the user share that code, and lets the user enter the code of whoever introduced them.
 * onCreate registers a sign-up listener, starts CylanexSys, fills in the code and the target
 * count, then calls refreshPromotionStatus. refreshPromotionStatus checks connectivity on a
 * background thread and posts the server query back to the main thread. The introducer dialog is
 * static and works from any Context. Its outcome is stored in the hashed CODE_SAVEDd setting,
 * which decides whether the dialog may open again.
 */
package com.pelnenex.android.fcker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.res.values.Ids;
import app.res.values.Layouts;
import app.resources.StringIds;
import app.share.lib.core.locale.LocaleHelper;
import app.catalog.ShareHelper;

import com.cylanex.CylanexSys;
import com.cylanex.listener.PromotionListener;
import com.cylanex.manager.services.listener.SignUpCompleateListener;
import com.cylanex.sharedPreferences.Settings;

import java.net.InetAddress;

public class Promotion extends Activity {
    /**
     * Holds the last non-negative count returned by the promotion check.
     */
    public int peopleCount;
    /**
     * Number of people needed for the reward. It starts at 5 and may be replaced by the intent
     * extra and by CylanexSys.getPromotionCount.
     */
    public int maxPromotionCount = 5;
    /**
     * App name inserted into the shared invitation text.
     */
    public String appName;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, Settings.getSetting(
                Settings.getMd5Hash("LANG"), "en", newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.promotion);
        // The listener fills the code view when sign-up completes, so a code that only becomes
        // available after onCreate still reaches the screen.
        CylanexSys.setSignUpCompleateListener(new SignUpCompleateListener() {
            @Override
            public void signupCompleate() {
                String code = CylanexSys.getPromotionId(Promotion.this);
                if(code != null) {
                    ((TextView) findViewById(Ids.txt_code)).setText(code);
                }
            }
        }, this.getApplicationContext());
        CylanexSys.start(this.getApplicationContext());
        if(getIntent() != null) {
            appName = getIntent().getStringExtra("KEY_APP_NAME");
            // If the launcher passed no name, ShareHelper supplies the app's own name.
            if(appName == null) {
                appName = ShareHelper.getAppName(this);
            }
            int iconImageId = getIntent().getIntExtra("KEY_IMAGE_ID", -1);
            // The intent value only replaces the default of 5, and CylanexSys may then adjust it
            // again. The explanation text and the congratulation threshold both use the final
            // value.
            maxPromotionCount = getIntent().getIntExtra("KEY_MAX_COUNT_PROMOTION", maxPromotionCount);
            maxPromotionCount = CylanexSys.getPromotionCount(maxPromotionCount, this.getApplicationContext());
            if (iconImageId != -1) {
                ((ImageView) findViewById(Ids.iconimg)).setImageResource(iconImageId);
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // A null code means none is available yet, so an error dialog is shown. The sign-up
        // listener may still fill the view later.
        String code = CylanexSys.getPromotionId(this);
        if(code != null) {
            ((TextView) findViewById(Ids.txt_code)).setText(code);
        } else {
            showErrorDialog();
        }
        refreshPromotionStatus();
        findViewById(Ids.btn_intoduse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read again at click time, so a code that arrived after onCreate is
                // shared. Newlines become HTML paragraph and break tags because the text goes
                // through shareHtmlText; for example, "a\nb" becomes "a\n<p></p><br/>b".
                ShareHelper.shareHtmlText(ShareHelper.buildShareText(Promotion.this, new String[]{
                        getString(StringIds.introduseapp, appName)}, 0,
                        new String[]{getString(StringIds.put_my_code, CylanexSys.getPromotionId(Promotion.this))}).replaceAll("\n", "\n<p></p><br/>"), Promotion.this);
            }
        });
        ((TextView) findViewById(Ids.txt_explain)).setText(getString(StringIds.promotion_explain, maxPromotionCount));
        findViewById(Ids.checkagain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reruns the full status check, including the connectivity test and the approval
                // request.
                refreshPromotionStatus();
            }
        });
        findViewById(Ids.signup_introducer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes the dialog report an already saved code instead of doing
                // nothing.
                showSignUpDialog(Promotion.this, true);
            }
        });
    }

    /**
     * Shown when no promotion code could be read. It can be cancelled, and OK only closes it.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(StringIds.error_m);
        dialog.setCancelable(true);
        dialog.setMessage(StringIds.erorr_get_code);
        dialog.setPositiveButton(StringIds.ok_option, null);
        dialog.show();
    }

    /**
     * The callback runs on the background thread that did the check, so implementations must not
     * touch views directly.
     */
    public interface ConnectionCheckListener {
        void onConnectionChecked(boolean connected);
    }

    /**
     * Resolves a host name on a new thread. Any exception, such as a failed lookup, reports false;
     * a lookup that succeeds reports true.
     */
    public void checkInternet(final ConnectionCheckListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = true;
                try {
                    InetAddress address = InetAddress.getByName("google.com");
                    connected = !address.equals("");
                    listener.onConnectionChecked(connected);
                } catch (Exception e) {
                    listener.onConnectionChecked(false);
                }
            }
        }).start();
    }

    /**
     * Sets the code and the "checking" text right away, then starts two independent requests: the
     * count check, which waits for the connectivity test, and the approval request, which updates
     * maxPromotionCount. Nothing orders their replies.
     */
    public final void refreshPromotionStatus() {
        String code = CylanexSys.getPromotionId(Promotion.this);
        if(code != null) {
            ((TextView) findViewById(Ids.txt_code)).setText(code);
        }
        ((TextView) findViewById(Ids.txt_count)).setText(getString(StringIds.checking));
        checkInternet(new ConnectionCheckListener() {
            @Override
            public void onConnectionChecked(final boolean connected) {
                // The callback arrives on the checking thread, so all view work and the server
                // request are posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                // Keep posting until the runnable is queued on the main thread.
                while (!handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            CylanexSys.requestPromotionCheck(new PromotionListener() {
                                @Override
                                public void onresult(int result) {
                                    // A non-negative result is the number of people, and -10 means
                                    // too many attempts. Any other negative value shows the
                                    // connect-internet text. For example, with a maximum of 5, a
                                    // result of 3 formats people_count with 3 and 5 and shows no
                                    // congratulations.
                                    if (result >= 0) {
                                        peopleCount = result;
                                        ((TextView) findViewById(Ids.txt_count)).setText(
                                                getString(StringIds.people_count, result, maxPromotionCount));
                                        showCongratulations(result);
                                    } else if (result == -10) {
                                        ((TextView) findViewById(Ids.txt_count)).setText(getString(StringIds.code_to_many_attempt));
                                    } else {
                                        ((TextView) findViewById(Ids.txt_count)).setText(getString(StringIds.connect_internet));
                                    }
                                }
                            }, Promotion.this);
                        } else {
                            ((TextView) findViewById(Ids.txt_count)).setText(getString(StringIds.connect_internet));
                        }
                    }
                })) ;
            }
        });
        // The result value is ignored. The maximum is recomputed with the current value as the
        // default, and the explanation text is rewritten to match.
        CylanexSys.requestPromotionCheckApprove(new PromotionListener() {
            @Override
            public void onresult(int result) {
               maxPromotionCount = CylanexSys.getPromotionCount(maxPromotionCount, getApplicationContext());
               ((TextView) findViewById(Ids.txt_explain)).setText(getString(StringIds.promotion_explain, maxPromotionCount));
            }
        }, this);
    }

    /**
     * With a maximum of 5, a result of 4 does nothing, while 5 or 6 shows the dialog. Dismissing
     * the dialog in any way finishes the activity.
     */
    public final void showCongratulations(int result) {
        if(result >= maxPromotionCount) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(StringIds.congrate);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.setCancelable(true);
            dialog.setMessage(StringIds.people_compleate);
            dialog.setPositiveButton(StringIds.ok_option, null);
            dialog.show();
        }
    }

    /**
     * Opens only while CODE_SAVEDd is still 0. The button listeners are replaced in onShow so that
     * a tap on OK does not dismiss the dialog automatically, which lets the user retry after a
     * short or rejected code.
     */
    public static void showSignUpDialog(final Context context, final boolean eror) {
        if(Settings.getSetting(Settings.getMd5Hash(
                "CODE_SAVEDd"), 0, context) == 0) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            final ViewGroup v = (ViewGroup) View.inflate(context, Layouts.get_code, null);
            final EditText codeInput = (EditText) v.findViewById(Ids.txt_code);
            final View loading = v.findViewById(Ids.loading);
            codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            dialog.setView(v);
            dialog.setPositiveButton("OK", (DialogInterface.OnClickListener) null);
            dialog.setNegativeButton("Cancel", (DialogInterface.OnClickListener) null);
            final AlertDialog di = dialog.create();
            di.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialogInterface) {

                    Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String code = codeInput.getText().toString();
                            // Codes shorter than 8 characters are rejected without a request. A
                            // longer code is stored under INTRODUCER_CODE before the request, so
                            // it stays stored even when the request fails.
                            if(code.length() >= 8) {
                                Settings.setSetting(Settings.getMd5Hash("INTRODUCER_CODE"), code, context);
                                loading.setVisibility(View.VISIBLE);
                                CylanexSys.requestPromotion(code, new PromotionListener() {
                                    @Override
                                    public void onresult(int result) {
                                        loading.setVisibility(View.GONE);
                                        String m = "";
                                        boolean b = false;
                                       // -3 (saved before) and -2 (saved now) are successes: they
                                       // set b, which marks CODE_SAVEDd and closes the dialog. -1,
                                       // -4, -5 and -10 leave the dialog open for another try. Any
                                       // other value leaves m empty, so an empty message is shown.
                                       switch(result) {
                                           case -4:
                                               m = context.getString(StringIds.error_save_problem);
                                           break;
                                           case -3:
                                               m = context.getString(StringIds.before_saved);
                                               b = true;
                                           break;
                                           case -2:
                                               m = context.getString(StringIds.code_ok_saved);
                                               b = true;
                                           break;
                                           case -1:
                                               m = context.getString(StringIds.code_not_ok_saved);
                                           break;
                                           case -5:
                                               m = context.getString(StringIds.error_your_own);
                                           break;
                                           case -10:
                                               m = context.getString(StringIds.code_to_many_attempt);
                                           break;
                                       }
                                       showMessage(b, m, context);
                                       if(b) {
                                           di.dismiss();
                                       }
                                    }
                                }, context);
                            } else {
                                showMessage(false, context.getString(StringIds.enter_right_code), context);
                            }
                        }

                    });
                    // Cancel only closes the dialog and leaves every setting unchanged.
                    b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
            di.show();
        } else if(eror) {
            // The dialog is not shown here because a code is already saved; this message appears
            // only when the caller asked for it.
            showMessage(false, context.getString(StringIds.before_saved_code), context);
        }
    }

    // Returns true while no introducer code has been saved yet.
    public static boolean isCodeSaved(Context context) {
        return Settings.getSetting(Settings.getMd5Hash("CODE_SAVEDd"), 0, context) == 0;
    }

    /**
     * Errors from building or showing the dialog are caught so that the flag update below still
     * runs. When set is true, 1 is written to CODE_SAVEDd, and showSignUpDialog will not open
     * again.
     */
    public static void showMessage(boolean set, final String m, Context context) {
        try {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setCancelable(false);
            dialog.setMessage(m);
            dialog.setPositiveButton(StringIds.ok_option, (DialogInterface.OnClickListener) null);
            dialog.show();
        } catch (Throwable e) {
        }
        if(set) {
            Settings.setSetting(Settings.getMd5Hash("CODE_SAVEDd"), 1, context);
        }
    }
}
