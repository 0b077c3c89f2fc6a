// Stand-in for the Facebook SDK 4 GraphRequest, answering for Facebook's Graph server from the
// stand-in account (standin.facebook.FacebookAccount): its albums are folders on disk, its photos
// the files in them, and their image URLs are served on 127.0.0.1. It answers what is read:
// me/albums, <album>/photos, <album> and <photo>, each list whole in one page (the app asks for
// no next page). Publishing (POST) is refused, as Graph refuses it to a token without a publish
// permission, and the app's sign-in asks for none.
package com.facebook;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.facebook.FacebookAccount;

public class GraphRequest {

    /** Callers name it and pass null: the stand-in answers only executeAndWait. */
    public interface Callback {
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
    }

    public GraphResponse executeAndWait() {
        try {
            return new GraphResponse(answer(), null);
        } catch (FacebookException e) {
            return new GraphResponse(null, e);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }

    private JSONObject answer() throws JSONException, IOException {
        if (accessToken == null || !accessToken.getPermissions().contains("user_photos"))
            throw new FacebookException("(#200) Reading photos needs user_photos");
        if (httpMethod != HttpMethod.GET)
            throw new FacebookException("(#200) Publishing needs a publish permission");
        final String[] path = graphPath.split("/");
        if (graphPath.equals("me/albums"))
            return list(FacebookAccount.albums());
        final File node = FacebookAccount.find(path[0]);
        if (node != null && path.length == 1)
            return node(node);
        if (node != null && node.isDirectory() && path.length == 2 && path[1].equals("photos"))
            return list(FacebookAccount.photos(node));
        throw new FacebookException("(#803) Unknown path: " + graphPath);
    }

    private static JSONObject list(List<File> nodes) throws JSONException, IOException {
        final JSONArray data = new JSONArray();
        for (File f : nodes)
            data.put(node(f));
        return new JSONObject().put("data", data);
    }

    private static JSONObject node(File f) throws JSONException, IOException {
        final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        final JSONObject json = new JSONObject()
                .put("id", FacebookAccount.id(f))
                .put("name", f.getName())
                .put("updated_time", time.format(new Date(f.lastModified())));
        if (f.isDirectory()) {
            final List<File> photos = FacebookAccount.photos(f);
            if (!photos.isEmpty())
                json.put("cover_photo", new JSONObject().put("id", FacebookAccount.id(photos.get(0))));
        }
        else {
            final String url = FacebookAccount.url(f);
            json.put("picture", url).put("source", url);
        }
        return json;
    }

}
