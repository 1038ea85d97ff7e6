/*
 * Lazily creates one shared Volley RequestQueue on the first getInstance call and adds requests to
 * it; the context passed on later calls is ignored, and add needs getInstance to have run first,
 * since queue starts null.
 */
package payment.gateway;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyManager {

    public static VolleyManager instance;
    public static RequestQueue queue;

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager();
            queue =  Volley.newRequestQueue(context);
        }

        return instance;
    }

    public void add(Request<?> req) {
        queue.add(req);
    }
}
