package com.eltabex.net.dtcfix.db;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's single Volley request queue, made on first use with the application context.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    /**
     * Builds the queue as Volley.newRequestQueue does on current Android (HurlStack, cache in
     * cache/volley), without that class, whose legacy Apache HTTP branch needs org.apache.http.
     */
    private VolleySingleton(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
