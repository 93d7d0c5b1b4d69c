/*
 * Checks APIService end to end under Robolectric against a new TncmsServer for each test: setUp
 * points Prefs at it and signs in as token-1, and tearDown stops it. Each call goes through
 * Reply.call, which blocks until the handler answers. Answers are checked by the ids in their rows
 * or by the server's own state, such as lastParams, lists and the request count. Local bookmarks
 * are read back through DbUtil and shown sorted, with a star marking rows the server has not
 * confirmed.
 */
package com.callavia.android.services;

import android.os.Looper;

import com.callavia.android.App;
import com.callavia.android.Reply;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tncms.TncmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {

    private TncmsServer server;

    @Before
    public void setUp() throws Exception {
        // Prefs, UserProfile and DbUtil all get their Context from App, which is set only in
        // App.onCreate, so the test application has to be App.
        assertSame(App.class, RuntimeEnvironment.getApplication().getClass());
        server = new TncmsServer();
        Prefs.setBaseUrl(server.baseUrl());
        UserProfile.setAuthToken("token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps row order, so rows a1 then a2 give "[a1, a2]" and the order is checked as well as the
     * ids.
     */
    private static String ids(JSONArray rows) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private static Bookmark bookmark(String id, String contentType, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.contentType = contentType;
        bookmark.synced = synced;
        return bookmark;
    }

    /** Local bookmarks by id, an unsynced one marked with a star. */
    private static String localBookmarks() {
        List<String> ids = new ArrayList<>();
        for (Bookmark bookmark : DbUtil.getBookmarks()) {
            ids.add(bookmark.id + (bookmark.synced ? "" : "*"));
        }
        // Natural string order, giving "[a2, missing*, v2]" in the update test whatever date order
        // query returns for these undated rows.
        ids.sort(null);
        return ids.toString();
    }

    @Test
    public void getArticleAnswersTheArticle() throws Exception {
        Reply reply = Reply.call(r -> APIService.getArticle("a3", r));
        assertEquals("Bills win in overtime", reply.object().getString("title"));
    }

    @Test
    public void searchTakesAtMost25AndLeavesOutTheEEdition() throws Exception {
        // The caller asks for one row (l=1) and passes its own nsa, yet two rows come back, so the
        // l that reaches the server is not the caller's.
        RequestParams params = new RequestParams("q", "budget", "l", "1", "nsa", "none");
        Reply reply = Reply.call(r -> APIService.search(params, r));
        assertEquals(2, reply.object().getInt("total"));
        assertEquals("[a1, a2]", ids(reply.object().getJSONArray("rows")));
    }

    @Test
    public void forYouPagesThroughASectionAndTheSavedSections() throws Exception {
        Prefs.setForYouSections(Arrays.asList("weather", "sports"));
        Reply news = Reply.call(r -> APIService.getForYouItem("news", 0, 10, r));
        // lastParams holds only the latest request's fields, so each check has to come right after
        // its call.
        assertFalse(server.lastParams.containsKey("recommend"));
        Reply first = Reply.call(r -> APIService.getForYouItem("recommended", 0, 2, r));
        assertEquals("true", server.lastParams.get("recommend"));
        // Offsets 0 and 2 with a size of 2 walk the recommended results; the second page returns
        // one id, fewer than the size asked for.
        Reply second = Reply.call(r -> APIService.getForYouItem("recommended", 2, 2, r));
        assertEquals("[a1, e1, a2]", ids(news.object().getJSONArray("rows")));
        assertEquals("[v1, a3]", ids(first.object().getJSONArray("rows")));
        assertEquals("[v2]", ids(second.object().getJSONArray("rows")));
    }

    @Test
    public void eEditionListsPublicationsEditionsPagesAndThePdf() throws Exception {
        assertEquals("[DailyNews, SundayMagazine]", ids(Reply.call(APIService::getListPublications).array()));
        // The name contains a space and an ampersand yet still has to select DailyNews's editions;
        // an unencoded & would split the query string where the server parses it.
        assertEquals("[ed1, ed2]", ids(Reply.call(r -> APIService.getListEditions("Daily & News", r)).array()));
        Reply pages = Reply.call(r -> APIService.getPageList("ed1", r));
        assertEquals("[p1, p2]", ids(pages.object().getJSONArray("pages")));
        assertEquals(2, Reply.call(r -> APIService.getPageData("p2", r)).object().getInt("page"));
        // The uuid picks the edition, and pages counts that edition's pages.
        assertEquals(2, Reply.call(r -> APIService.getPDFData("u-ed1", r)).object().getInt("pages"));
    }

    @Test
    public void setVideoMarkerStoresThePosition() throws Exception {
        Reply reply = Reply.call(r -> APIService.setVideoMarker("v1", 42, r));
        assertEquals(42, reply.object().getLong("seconds"));
    }

    @Test
    public void bookmarkIsSyncedToTheServerAndTakenBack() throws Exception {
        Bookmark bookmark = bookmark("a1", "article", false);
        DbUtil.saveBookmark(bookmark, true);
        // Waits until the server's accepted add has marked the local row synced.
        Reply.await(() -> DbUtil.getUnsyncedBookmarks().isEmpty());
        assertEquals("[a1]", localBookmarks());
        assertEquals(Set.of("a1"), server.lists.get("token-1").get("articles"));

        DbUtil.deleteBookmark(bookmark, true);
        // The local row is gone at once; only the removal on the server is waited for.
        Reply.await(() -> server.lists.get("token-1").get("articles").isEmpty());
        assertEquals("[]", localBookmarks());
    }

    @Test
    public void updateBookmarksUploadsThenMergesTheServerLists() throws Exception {
        // A user with no lists on the server yet still hears back.
        assertFalse(Reply.call(APIService::updateBookmarks).failed);
        // v2 exists only on the server, so it can reach the local table only through the merge.
        Reply.call(r -> APIService.addBookmark(bookmark("v2", "video", false), r));
        // Saved without sync: a2 and missing stay unsynced, while a3 is flagged synced although
        // the server never had it.
        DbUtil.saveBookmark(bookmark("a2", "article", false), false);
        DbUtil.saveBookmark(bookmark("missing", "article", false), false);
        DbUtil.saveBookmark(bookmark("a3", "article", true), false);

        // "missing" fails to upload and stays unsynced for the next try; a3 was removed there.
        Reply reply = Reply.call(APIService::updateBookmarks);
        assertFalse(reply.failed);
        // a2 lost its star after its upload, and v2 was pulled down from the server.
        assertEquals("[a2, missing*, v2]", localBookmarks());
        assertEquals(Set.of("a2"), server.lists.get("token-1").get("articles"));
    }

    @Test
    public void authorPageHasTheProfileAndTheAuthorsAssets() throws Exception {
        Reply profile = Reply.call(r -> APIService.getUPublicUserInfo("msmith", r));
        assertEquals("Mark Smith", profile.object().getString("screen_name"));
        Reply assets = Reply.call(r -> APIService.getAssetsForAuthor("msmith", r));
        assertEquals("[v1, a2]", ids(assets.object().getJSONArray("rows")));
    }

    @Test
    public void signedOutBookmarkCallsSendNothingAndCallNoHandler() throws Exception {
        UserProfile.setAuthToken(null);
        Bookmark bookmark = bookmark("a1", "article", false);
        // Still stores the row locally; only the server side is skipped.
        DbUtil.saveBookmark(bookmark, true);
        Reply add = new Reply();
        APIService.addBookmark(bookmark, add);
        APIService.removeBookmark(bookmark);
        Reply update = new Reply();
        APIService.updateBookmarks(update);

        // Gives any request time to go out and any posted callback a chance to run before checking
        // that none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.done || update.done);
        // Counts every request the server received during this test, so zero means not even a
        // failing call was made.
        assertEquals(0, server.requests.get());
        assertEquals("[a1*]", localBookmarks());
    }

    @Test
    public void failingCallsReachTheCallersOnFailure() throws Exception {
        Reply article = Reply.call(r -> APIService.getArticle("nope", r));
        Reply page = Reply.call(r -> APIService.getPageData("nope", r));
        Reply editions = Reply.call(r -> APIService.getListEditions("Nowhere", r));
        Reply author = Reply.call(r -> APIService.getUPublicUserInfo("nobody", r));
        for (Reply reply : Arrays.asList(article, page, editions, author)) {
            // Each lookup misses on the server, which answers 404 with a JSON error body, and that
            // answer has to arrive through onFailure rather than onSuccess.
            assertTrue(reply.failed);
            assertEquals(404, reply.status);
        }
    }
}
