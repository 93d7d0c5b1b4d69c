/*
 * Builds requests to the site's tncms web service and sends each one through a new
 * AsyncHttpClient, covering editorial articles and search, e-edition publications, editions, pages
 * and merged PDFs, video progress markers, public user profiles and a two-way bookmark sync. Each
 * method builds an https URL with the client id and secret placed before the host from
 * Utility.getBaseUrlWithoutPrefix(). It then either passes the caller's handler straight to the
 * client or wraps it to log, report failures to Crashlytics and forward the result. Bookmark sync
 * runs in a fixed order: updateBookmarks uploads unsynced local rows through addBookmark, then
 * loadBookmarks fetches the server's list names, loadBookmarksLists fetches each list's assets,
 * and the merged result is reconciled with the local database through DbUtil. The static
 * itemsLoading counter is shared by both phases to tell when all parallel requests have answered.
 */
package com.callavia.android.services;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class to handle api network calls
 */
public class APIService {

    // Credentials embedded in the webservice URLs
    private static final String TNCMS_CLIENT_ID = "YOUR_TNCMS_CLIENT_ID";
    private static final String TNCMS_CLIENT_SECRET = "YOUR_TNCMS_CLIENT_SECRET";

    /**
     * Callback that loadBookmarksLists uses to hand one list's parsed bookmarks back to
     * loadBookmarks. It receives an empty list on HTTP failure or a parse error, so the caller's
     * countdown still advances.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

    /**
     * Count of bookmark requests still waiting for an answer. updateBookmarks sets it to the
     * number of unsynced uploads, and loadBookmarks later overwrites it with the number of server
     * lists. Each callback decrements it, and the callback that brings it to zero starts the next
     * step.
     */
    private static int itemsLoading;

    /**
     * Creates an Async HTTP client used for making network calls
     *
     * @return a configured instance of the AsyncHttpClient
     */
    private static AsyncHttpClient getClient() {
        // Every request method calls this, so each call gets its own client carrying the API
        // version header and the user agent set below.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(String.format(
                "BLOXNX/%s (%s); Android)", "9.13.3", "com.whiz.buffalo"));
        return client;
    }

    /**
     * Make a network call to retrieve an article
     *
     * @param id              the id of the article to retrieve
     * @param responseHandler a {@link JsonHttpResponseHandler} to receive the response
     */
    public static void getArticle(final String id, final JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/editorial/get?id=" + id
                + "&app_content=true";

        // Log the URL without the embedded credentials
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));
        // No extra params are passed because id and app_content=true are already in the query
        // string. responseHandler receives the result directly, with no logging or Crashlytics
        // wrapping.
        getClient().get(url, null, responseHandler);

    }

    /**
     * Runs an editorial search with the caller's RequestParams, fixing the result size at 25 and
     * sending eedition as nsa.
     */
    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/editorial/search";
        // These puts change the caller's params object, and replace any l or nsa value it already
        // held.
        params.put("l", "25");
        params.put("nsa", "eedition");
        getClient().get(url, params, responseHandler);

    }

    public static void getForYouItem(final String seeAllSUrl, final int startAt, final int limit, final JsonHttpResponseHandler responseHandler) {
        String sectionsUrl = seeAllSUrl;
        // The keyword recommended, in any case, is not sent as is. It is replaced by the user's
        // saved For You sections joined with commas, so news and sports become news,sports. With
        // no saved sections the joined string is empty.
        if (sectionsUrl.equalsIgnoreCase("recommended")) {
            StringBuilder strb = new StringBuilder();

            for (String section : Prefs.getForYouSections()) {
                strb.append(section).append(",");
            }
            sectionsUrl = strb.toString();
            // Drops the trailing comma left by the loop. The endsWith check keeps an empty result
            // from being cut.
            if (sectionsUrl.endsWith(",")) {
                sectionsUrl = sectionsUrl.substring(0, sectionsUrl.length() - 1);
            }
        }

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        // c[] carries either the joined section list or the caller's value unchanged, while l and
        // o page the results. For example, limit 20 with startAt 40 asks for the third page of 20.
        params.put("c[]", sectionsUrl);
        params.put("l", limit);
        params.put("o", startAt);

        // This tests the original argument, because sectionsUrl has already been replaced by the
        // section list.
        if (seeAllSUrl.equalsIgnoreCase("recommended"))
            params.put("recommend", "true");

        // Restricts results to articles, videos and collections.
        params.put("t", "article,video,collection");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Fetches the e-edition publication list. The wrapper logs the body and forwards only the
     * JSONArray success overload and the JSONObject failure overload, so other overloads the
     * caller overrides are not reached through it.
     */
    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/list_publications/?app=true";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Records the error in Crashlytics before the caller sees it, and passes the
                // throwable on unchanged.
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

    }

    public static void getListEditions(final String pubID, final JsonHttpResponseHandler responseHandler) {

        // Removes every ampersand and space from the publication id before it goes into the query
        // string, so A & B becomes AB. Other characters are left as they are.
        String pubIDUpd = pubID.replace("&", "").replace(" ", "");
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + pubIDUpd;
        // Same wrapping as getListPublications. Here the failure overloads also forward a
        // JSONArray error body.
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

    }

    /**
     * Posts the playback position for a video asset under the logged-in user's auth token. seconds
     * is the duration argument as given, and the caller's handler is used directly.
     */
    public static void setVideoMarker(String assetID, long duration, JsonHttpResponseHandler handler) {
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/video/set_marker/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", assetID);
        params.put("seconds", duration);

        getClient().post(url, params, handler);
    }

    /**
     * Lists the pages of one edition. Only the JSONObject success and failure overloads are
     * forwarded, and failures are reported to Crashlytics first.
     */
    public static void getPageList(final String editionID, final JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + editionID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });


    }

    /**
     * Uses the same wrapper as getPageList, to fetch a single page's data by page id.
     */
    public static void getPageData(final String pageID, final JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });


    }

    /**
     * Requests the merged PDF for a publication uuid. This path sits under tncms/eedition rather
     * than the webservice/v1 tree used by the other methods.
     */
    public static void getPDFData(final String pubUUID, final JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/eedition/mergepdf/?uuid=" + pubUUID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });


    }


    /**
     * Adds one bookmark to the user's server asset list and, on success, marks the local row
     * synced through DbUtil. When no user is logged in, nothing is sent and handler is never
     * called. handler may be null.
     */
    public static void addBookmark(Bookmark bookmark, JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams params = new RequestParams();

        params.put("authtoken", UserProfile.getAuthToken());
        // Server list names are the plural of the content type, except html. For example, article
        // maps to articles and video to videos, while html stays html.
        String contentType = bookmark.contentType.equals("html") ?
                "html" : bookmark.contentType + "s";
        params.put("list", contentType);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        // The callback closes over bookmark, so the object that was posted is the same one marked
        // synced.
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * Mirrors addBookmark against remove_asset, with the same list-name mapping. It takes no
     * handler, so the caller cannot learn the outcome, and the local database is not changed here.
     */
    public static void removeBookmark(Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams params = new RequestParams();

        params.put("authtoken", UserProfile.getAuthToken());
        String contentType = bookmark.contentType.equals("html") ?
                "html" : bookmark.contentType + "s";
        params.put("list", contentType);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Entry point for a full bookmark sync for a logged-in user. handler hears only the final
     * result of loadBookmarks, not each upload. Without a login it returns without calling
     * handler.
     */
    public static void updateBookmarks(JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        List<Bookmark> unsyncedBookmarks = DbUtil.getUnsyncedBookmarks();

        if (unsyncedBookmarks.isEmpty()) {
            loadBookmarks(handler);
        } else {
            // Uploads run in parallel. Each callback decrements the shared counter whether it
            // succeeded or failed, so a failed upload still lets the download run once all uploads
            // have answered. With 3 unsynced rows the count goes 3, 2, 1, 0, and only the last
            // callback calls loadBookmarks.
            itemsLoading = unsyncedBookmarks.size();
            for (Bookmark bookmark : unsyncedBookmarks) {
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }
                });
            }
        }
    }

    /**
     * Second phase of the sync: asks the server for the user's list names, fetches each list's
     * assets in parallel, and merges them into the local database once every list has answered.
     */
    private static void loadBookmarks(JsonHttpResponseHandler handler) {
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams params = new RequestParams();

        params.put("authtoken", UserProfile.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    JSONArray listsArray = response.getJSONArray("results");

                    // The counter is reset to the number of lists. With zero lists the handler
                    // gets success at once and the loop below does nothing.
                    itemsLoading = listsArray.length();
                    if (itemsLoading == 0 && handler != null)
                        handler.onSuccess(statusCode, headers, response);

                    // Shared accumulator for every list callback. Lists are merged into the
                    // database only after the last one reports.
                    List<Bookmark> receivedBookmarks = new ArrayList<>();

                    for (int i = 0; i < itemsLoading; i++) {
                        String list = listsArray.getString(i);
                        loadBookmarksLists(list, bookmarks -> {
                            itemsLoading--;
                            receivedBookmarks.addAll(bookmarks);
                            if (itemsLoading == 0) {
                                // Server bookmarks whose id is not yet in the local database are
                                // inserted, and the rest update their existing row.
                                for (Bookmark bookmark : receivedBookmarks) {
                                    if (!DbUtil.isBookmarked(bookmark.id)) {
                                        DbUtil.saveBookmark(bookmark, false);
                                    } else {
                                        DbUtil.updateBookmark(bookmark);
                                    }
                                }
                                List<Bookmark> saved = DbUtil.getBookmarks();
                                // Any unsynced local row the server returned is marked synced.
                                // Synced rows the server did not return are deleted locally; an
                                // unsynced one failed to upload and stays for the next
                                // updateBookmarks. contains uses Bookmark.equals to match rows.
                                for (Bookmark b : saved) {
                                    if (!b.synced && receivedBookmarks.contains(b)) {
                                        DbUtil.setBookmarkSynced(b);
                                    }
                                    if (b.synced && !receivedBookmarks.contains(b))
                                        DbUtil.deleteBookmark(b, false);
                                }
                                if (handler != null)
                                    handler.onSuccess(statusCode, headers, response);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A missing or malformed results array ends up in this catch, and the handler
                    // gets a failure with the server's JSON as the error body.
                    e.printStackTrace();
                    if (handler != null)
                        handler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * Fetches one named asset list and turns each result into a Bookmark marked synced. Without a
     * login it returns without calling receiver.
     */
    private static void loadBookmarksLists(String list, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams params = new RequestParams();

        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    // id, title, start_time and type are required. If any item lacks one,
                    // getString throws and the whole list is reported as empty rather than
                    // partial.
                    JSONArray results = response.getJSONArray("results");
                    ArrayList<Bookmark> bookmarkList = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject bookmarkInfo = results.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        bookmark.id = bookmarkInfo.getString("id");
                        bookmark.title = bookmarkInfo.getString("title");
                        bookmark.date = bookmarkInfo.getString("start_time");
                        bookmark.contentType = bookmarkInfo.getString("type");

                        bookmark.synced = true;

                        // preview_url and media.url are optional, and stay unset when they are
                        // absent or null.
                        if (!bookmarkInfo.isNull("preview_url")) {
                            bookmark.previewUrl = bookmarkInfo.getString("preview_url");
                        }
                        if (!bookmarkInfo.isNull("media")) {
                            JSONObject media = bookmarkInfo.getJSONObject("media");
                            if (!media.isNull("url")) {
                                bookmark.mediaUrl = media.getString("url");
                            }
                        }
                        bookmarkList.add(bookmark);
                    }
                    receiver.onReceived(bookmarkList);
                } catch (Exception e) {
                    receiver.onReceived(new ArrayList<>());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // Reporting an empty list keeps the countdown in loadBookmarks moving when the
                // network request fails.
                receiver.onReceived(new ArrayList<>());
            }
        });
    }

    /**
     * Looks up a public profile by user slug without an auth token, and passes the caller's
     * handler straight through.
     */
    public static void getUPublicUserInfo(String userSlug, JsonHttpResponseHandler handler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/user/get_public_profile";

        RequestParams params = new RequestParams();
        params.put("user", userSlug);

        getClient().post(url, params, handler);
    }

    /**
     * Searches editorial assets by author slug, capped at 8 results, and passes the handler
     * through directly.
     */
    public static void getAssetsForAuthor(String userSlug, JsonHttpResponseHandler responseHandler) {

        String url = "https://" + TNCMS_CLIENT_ID + ":"
                + TNCMS_CLIENT_SECRET + "@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        params.put("a", userSlug);
        params.put("l", 8);

        getClient().get(url, params, responseHandler);
    }
}
