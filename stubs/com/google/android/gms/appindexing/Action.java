/*
 * Stand-in for an App Indexing action (com.google.android.gms.appindexing.Action): what the user
 * is doing in the app (type, title, web and app URLs).
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) {
            return false;
        }
        Action a = (Action) o;
        return eq(type, a.type) && eq(title, a.title) && eq(webUrl, a.webUrl) && eq(appUri, a.appUri);
    }

    @Override
    public int hashCode() {
        return (type + "|" + title + "|" + webUrl + "|" + appUri).hashCode();
    }

    @Override
    public String toString() {
        return "Action{" + type + ", " + title + ", " + webUrl + ", " + appUri + "}";
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
