/*
 * Acts as the JSON response handler for APIService calls and lets a JVM test wait for the answer.
 * call hands a fresh Reply to the given lambda, then await polls until done while running queued
 * main-Looper work, since the answers land there. Every onSuccess and onFailure override funnels
 * into answer, which records status, body and failed and then sets done.
 */
package com.callavia.android;

import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps what a call answered. Callbacks arrive on the main Looper, which the waits here idle.
 */
public class Reply extends JsonHttpResponseHandler {

    public int status;
    /**
     * Holds a JSONObject, a JSONArray or, when a failure body was not JSON, a String; object() and
     * array() only cast it, so asking for the wrong one throws ClassCastException.
     */
    public Object body;
    public boolean failed;
    public boolean done;

    /** Makes the call with a new Reply and waits for its answer. */
    public static Reply call(Consumer<Reply> call) throws InterruptedException {
        Reply reply = new Reply();
        call.accept(reply);
        await(() -> reply.done);
        return reply;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds from now. The condition is checked before each pass, so one
        // that is already true returns without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Past the limit this throws an AssertionError reading "timed out", which ends the
            // test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks posted to the main Looper, then sleeps 20 ms so that HTTP work on
            // other threads can move on between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public JSONObject object() {
        return (JSONObject) body;
    }

    public JSONArray array() {
        return (JSONArray) body;
    }

    private void answer(int status, Object body, boolean failed) {
        this.status = status;
        this.body = body;
        this.failed = failed;
        done = true;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        answer(statusCode, response, false);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        answer(statusCode, response, false);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        answer(statusCode, errorResponse, true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        answer(statusCode, errorResponse, true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        answer(statusCode, responseString, true);
    }
}
