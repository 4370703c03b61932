/*
 * getInstance builds the queue on its first call and hands the same one to every later caller,
 * whatever context they pass; addToRequestQueue only forwards to it.
 */
package kr.co.fensaza.edubank.hunetlib.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class VolleyRequestQue {
    private static VolleyRequestQue instance;
    private final RequestQueue requestQueue;

    private VolleyRequestQue(Context context) {
        // The application context keeps the shared queue from holding on to whichever activity
        // asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRequestQue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
