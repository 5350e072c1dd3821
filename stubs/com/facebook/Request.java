// Stand-in for the Facebook SDK 3 sign-in service (see Session): a Graph request, sent to the
// server named by the facebook.graph_url setting with the session's access token.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class Request {
    private final Session session;
    private final String graphPath;
    private final Callback callback;

    /**
     * Unlike the Facebook SDK, this stub ignores parameters and httpMethod: every request is a GET
     * with only the access token.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                try {
                    String base = System.getProperty("facebook.graph_url", "https://graph.facebook.com/");
                    URL url = new URL(base.replaceAll("/$", "") + graphPath + "?access_token="
                            + URLEncoder.encode(session == null ? "" : String.valueOf(session.getAccessToken()), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                        return new Response(new GraphObject(new JSONObject(scanner.useDelimiter("\\A").next())));
                    }
                } catch (Exception e) {
                    Log.e("Request", "Graph request " + graphPath + " failed", e);
                    // Failures give only a null graph object, without the SDK's error object.
                    return new Response(null);
                }
            }

            @Override
            protected void onPostExecute(Response response) {
                callback.onCompleted(response);
            }
        }.execute();
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
