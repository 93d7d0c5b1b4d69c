/*
 * Runs every APIService call once against a TncmsServer on a free localhost port, so the requests
 * and answers can be watched end to end. The settings are written before any call because
 * APIService reads them from Prefs and UserProfile. The bookmark part checks both sides: it waits
 * for the local row to turn synced, then for the server's list to empty, then adds on the server
 * alone and lets updateBookmarks pull the bookmark back. The finally block stops the server even
 * when a call times out.
 */
package com.callavia.android;

import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.services.APIService;
import com.callavia.android.user.UserProfile;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tncms.TncmsServer;

/**
 * The app's start under Robolectric, its host here: brings up the TNCMS stand-in, points the base
 * URL at it, signs in, saves two For-You sections and runs each job once, printing what comes
 * back. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    @Test
    public void start() throws Exception {
        TncmsServer server = new TncmsServer();
        try {
            Prefs.setBaseUrl(server.baseUrl());
            UserProfile.setAuthToken("reader-token");
            Prefs.setForYouSections(Arrays.asList("news", "sports"));

            print("article", Reply.call(r -> APIService.getArticle("a1", r)).body);
            print("search 'budget'", Reply.call(r -> APIService.search(new RequestParams("q", "budget"), r)).body);
            print("section sports", Reply.call(r -> APIService.getForYouItem("sports", 0, 10, r)).body);
            for (int page = 0; page < 2; page++) {
                // page changes on each pass, so the lambda can't capture it; startAt is a fresh
                // effectively final copy, giving offsets 0 and 2 with a page size of 2.
                int startAt = page * 2;
                print("for you, page " + (page + 1),
                        Reply.call(r -> APIService.getForYouItem("recommended", startAt, 2, r)).body);
            }
            print("publications", Reply.call(APIService::getListPublications).body);
            print("editions", Reply.call(r -> APIService.getListEditions("Daily News", r)).body);
            print("pages", Reply.call(r -> APIService.getPageList("ed1", r)).body);
            print("page", Reply.call(r -> APIService.getPageData("p1", r)).body);
            print("pdf", Reply.call(r -> APIService.getPDFData("u-ed1", r)).body);
            print("video marker", Reply.call(r -> APIService.setVideoMarker("v1", 95, r)).body);

            Bookmark bookmark = new Bookmark();
            bookmark.id = "a3";
            bookmark.contentType = "article";
            DbUtil.saveBookmark(bookmark, true);
            // Marking the row synced follows the server accepting the add, so an empty unsynced
            // list means the add went through.
            Reply.await(() -> DbUtil.getUnsyncedBookmarks().isEmpty());
            print("bookmarked, server lists", server.lists);
            DbUtil.deleteBookmark(bookmark, true);
            // The local delete happens at once, so only the removal from this token's articles
            // list on the server needs waiting for.
            Reply.await(() -> server.lists.get("reader-token").get("articles").isEmpty());
            print("bookmark taken back, server lists", server.lists);

            // Adds a3 on the server only, since the local row is gone; updateBookmarks then merges
            // it back into the local table, which the loop prints.
            Reply.call(r -> APIService.addBookmark(bookmark, r));
            Reply.call(APIService::updateBookmarks);
            for (Bookmark saved : DbUtil.getBookmarks()) {
                print("synced bookmark", saved.id + " " + saved.title + " synced=" + saved.synced);
            }

            print("author", Reply.call(r -> APIService.getUPublicUserInfo("jdoe", r)).body);
            print("author's assets", Reply.call(r -> APIService.getAssetsForAuthor("jdoe", r)).body);
        } finally {
            server.stop();
        }
    }
}
