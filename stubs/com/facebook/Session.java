// Stand-in for the Facebook SDK 3 sign-in service. Opening signs in with the access token given by
// the facebook.access_token setting; no Facebook login screen is shown.
package com.facebook;

public class Session {
    private static Session activeSession;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Opens the active session and calls back with it, opened when a token is set.
     */
    public static Session openActiveSession(StatusCallback callback) {
        activeSession = new Session();
        activeSession.accessToken = System.getProperty("facebook.access_token");
        callback.call(activeSession);
        return activeSession;
    }

    public boolean isOpened() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
    }

    public interface StatusCallback {
        void call(Session session);
    }
}
