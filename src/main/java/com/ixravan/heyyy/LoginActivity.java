/*
 * Signs the user in through Facebook, then registers the session's access token with the backend.
 * The session callback hands the token to a background RegisterTask, and its Boolean result, back
 * on the main thread, either starts MainActivity for a result or shows a retry toast. A false
 * result and a thrown exception end the same way, because the exception is logged and turned into
 * null. Whatever MainActivity returns, this activity then finishes, so it never stays under the
 * main screen.
 */
package com.ixravan.heyyy;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.ixravan.heyyy.Utils.NetworkManager;

/**
 * The launcher: opens the Facebook session, registers with its token, then starts MainActivity for
 * a result. It finishes when MainActivity comes back (result 776 after logout or deletion).
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.openActiveSession(new Session.StatusCallback() {
            @Override
            public void call(Session session) {
                if (session.isOpened()) {
                    // The token is the task's only parameter, and the network call runs on the
                    // task's background thread.
                    new RegisterTask().execute(session.getAccessToken());
                } else {
                    Toast.makeText(LoginActivity.this, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class RegisterTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return new NetworkManager().registerMe(LoginActivity.this, params[0]);
            } catch (Exception e) {
                Log.e(TAG, "registerMe", e);
                // Null rather than false marks an exception; onPostExecute treats both as failure.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            // The null check comes first so that the Boolean is never unboxed when it is null.
            if (registered != null && registered) {
                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), 0);
            } else {
                Toast.makeText(LoginActivity.this, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored, so any return from MainActivity ends the
        // launcher.
        finish();
    }
}
