/*
 * Collects a bug report's name, e-mail and explanation and POSTs them with Volley to a URL built
 * from the package name. A send tap first checks for a connected network and an explanation of at
 * least six characters, then shows the loading view. A background thread runs a DNS reachability
 * check and posts either the send or an error back to the main thread. The server's reply is shown
 * in a dialog whose OK button leaves the screen; on failure the loading view is hidden and a
 * network error is shown.
 */
package app.catalog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cylanex.CylanexSys;

import dalrolor.ara.com.illdruglittle.R;

import java.util.HashMap;
import java.util.Map;

public class BugReportFragment extends BaseFragment {

    /**
     * These views are looked up in onCreateView; onClick and sendBugReport read them, so neither
     * may run before it.
     */
    public ViewGroup loadingView;
    public TextView nameInput;
    public TextView emailInput;
    public TextView explainInput;


    /**
     * The listeners touch views, so this must run on the main thread. A new queue is built on each
     * call and stopped by its listener; a fragment that has left its screen shows nothing.
     */
    public void sendBugReport() {
        // This is a static, process-wide Volley flag, not a per-request setting.
        VolleyLog.DEBUG = true;
        RequestQueue queue = Volley.newRequestQueue(getLifecycleActivity());
        String url = "https://apps.example/" + getLifecycleActivity().getPackageName() + "/bugreport/";
        // Request for string response from URL using Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue is stopped first on both outcomes, so the per-call queue ends
                        // even when the fragment is gone.
                        queue.stop();
                        if (!isAdded()) return;
                        loadingView.setVisibility(View.GONE);
                        navigator.showMessage(getLifecycleActivity().getResources().getString(R.string.bug_sucess),
                                Color.GREEN);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
                        builder.setTitle("\ud83d\ude0a\ud83d\ude0a");
                        // A blank or whitespace-only reply falls back to the success string.
                        if (response.trim().equals("")) {
                            builder.setMessage(R.string.bug_sucess);
                        } else {
                            builder.setMessage(response);
                        }
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The screen is left only after the user confirms.
                                navigator.exit();
                            }
                        });
                        builder.show();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                navigator.showError(getLifecycleActivity().getResources().getString(R.string.network_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The header value is the promotion id reversed; a null id is appended as the text
                // "null" and sent as "llun".
                String promotionId = CylanexSys.getPromotionId(getLifecycleActivity());
                StringBuilder idb = new StringBuilder().append(promotionId);
                promotionId = idb.reverse().toString();
                headers.put("User-Agent", "enakhi");
                headers.put("accept", promotionId);

                return headers;

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Appending "" turns each CharSequence into a String; empty fields are sent as
                // empty strings.
                params.put("name", nameInput.getText() + "");
                params.put("mail", emailInput.getText() + "");
                params.put("explain",explainInput.getText() + "");
                return params;
            }
        };
        queue.add(
                stringRequest);


        queue.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                // Only a connected WIFI or MOBILE entry passes here; the DNS check still runs
                // afterwards.
                if (!isNetworkAvailable(getLifecycleActivity())) {
                    navigator.showError(getLifecycleActivity().getResources().getString(R.string.network_error));
                } else {
                    // An explanation shorter than six characters after trimming is rejected:
                    // "crash" (5) fails and "crashed" (7) passes.
                    if (explainInput.getText().toString().trim().length() < 6) {
                        navigator.showError(getLifecycleActivity().getResources().getString(R.string.bug_error));
                        return;
                    }
                    // Shown now; it is hidden later by the error branch or by either Volley
                    // listener.
                    loadingView.setVisibility(View.VISIBLE);
                    // check reachability off the main thread, then continue on it
                    Thread netThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Lets the worker thread hand work to the main thread, where views may
                            // be touched.
                            Handler handle = new Handler(Looper.getMainLooper());
                            if (isInternetReachable()) {
                                // The empty loop retries until post accepts the task, since post
                                // returns false when the main looper cannot take it.
                                while (!handle.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment may have detached during the DNS lookup; in
                                        // that case the send is skipped.
                                        if (isAdded()) sendBugReport();
                                    }
                                })) ;

                            } else {
                                while (!handle.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        navigator.showError(getLifecycleActivity().getResources().getString(R.string.network_error));
                                        loadingView.setVisibility(View.GONE);
                                    }
                                })) ;

                            }
                        }
                    });

                    netThread.start();
                }
                break;
            case R.id.btn_cancle:
                // Cancel leaves the screen without sending.
                navigator.exit();
                break;
        }
    }

    //creates the required components for the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigator.trimSavedPath(-1);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.bugreport, container, false);
        emailInput = rootView.findViewById(R.id.txt_email);
        explainInput = rootView.findViewById(R.id.txt_explain);
        nameInput = rootView.findViewById(R.id.txt_name);
        loadingView = rootView.findViewById(R.id.loading);

        // Both buttons call this fragment's onClick, which overrides BaseFragment's forwarding to
        // the host.
        rootView.findViewById(R.id.btn_send).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancle).setOnClickListener(this);
        return rootView;
    }
}
