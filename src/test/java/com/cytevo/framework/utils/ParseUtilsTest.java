/*
 * Exercises ParseUtils and ParseFileUtils against a running Parse server under Robolectric. Each
 * call answers once through a listener. Answer records which callback fired, its result, the
 * extras map and the local or pinned flag, and idleUntil pumps the main looper until that answer
 * arrives. The tests save and read TiledMaps rows by id and by where clause, pin a row into the
 * local datastore, point Parse at a port where nothing listens to provoke connection errors, and
 * upload a file whose URL must serve the same bytes. tearDown logs out and resets Parse after
 * every test.
 */
package com.cytevo.framework.utils;

import static com.cytevo.tiledmapmaker.TestSupport.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.cytevo.tiledmapmaker.R;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** ParseUtils and ParseFileUtils against the running parse-server. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {

    /**
     * One extras instance is passed to every call and checked with assertSame, so listeners must
     * hand back the caller's own map.
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    private final HashMap<String, Object> extras = new HashMap<>();

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    /** Idles the main looper, where Parse posts its callbacks, until the latch opens (30 s at most). */
    static void idleUntil(CountDownLatch latch) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (latch.getCount() > 0) {
            // Fails the test instead of hanging when no callback arrives within 30 s.
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short timed wait lets an answer from a background thread open the latch between
            // idles without a busy spin.
            latch.await(10, TimeUnit.MILLISECONDS);
        }
    }

    static String unique() {
        // Eight characters of a random UUID keep titles distinct between runs on the same server,
        // so a where clause matches only this test's row.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** Records the one answer of a ParseUtils call: which callback, result, extras, flag. */
    static class Answer implements ParseUtils.OnQueryAndPinListener, ParseUtils.OnPinAndSaveListener {
        /**
         * The latch opens on the first callback, so an Answer serves exactly one call.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        String kind;
        Object result;
        HashMap<String, Object> extras;
        boolean flag;

        Answer await() throws InterruptedException {
            idleUntil(latch);
            return this;
        }

        private void answer(String kind, Object result, HashMap<String, Object> extras, boolean flag) {
            this.kind = kind;
            this.result = result;
            this.extras = extras;
            this.flag = flag;
            latch.countDown();
        }

        /**
         * Query callbacks become the kinds "ok", "error" and "connection", and the flag holds the
         * local argument, false for a connection error.
         */
        @Override public void onQueryCorrectly(Object r, HashMap<String, Object> x, boolean local) { answer("ok", r, x, local); }
        @Override public void onQueryError(ParseException e, HashMap<String, Object> x, boolean local) { answer("error", e, x, local); }
        @Override public void onQueryConnectionError(HashMap<String, Object> x) { answer("connection", null, x, false); }
        /**
         * Save callbacks use the same three kinds, and here the flag holds the pinned argument.
         */
        @Override public void onSavedCorrectly(HashMap<String, Object> x, boolean pinned) { answer("ok", null, x, pinned); }
        @Override public void onSavedError(ParseException e, HashMap<String, Object> x, boolean pinned) { answer("error", e, x, pinned); }
        @Override public void onSavedConnectionError(HashMap<String, Object> x) { answer("connection", null, x, false); }
    }

    @Test
    public void savedRowComesBackByIdAndByWhereClauseWithTheSameExtras() throws Exception {
        String title = "Crypt " + unique();
        ParseObject map = new ParseObject("TiledMaps");
        map.put("Title", title);
        Answer saved = new Answer();
        // After a successful save the row has its objectId, which the get below uses.
        ParseUtils.getInstance().Save(app, map, extras, saved, false);
        assertEquals("ok", saved.await().kind);
        assertSame(extras, saved.extras);

        Answer got = new Answer();
        ParseUtils.getInstance().GetQuery(app, ParseQuery.getQuery("TiledMaps"), map.getObjectId(), extras, got);
        assertEquals("ok", got.await().kind);
        assertSame(extras, got.extras);
        assertEquals(title, ((ParseObject) got.result).getString("Title"));

        Answer found = new Answer();
        ParseUtils.getInstance().FindQuery(app, ParseQuery.getQuery("TiledMaps").whereEqualTo("Title", title), extras, found);
        assertEquals("ok", found.await().kind);
        assertSame(extras, found.extras);
        List<?> rows = (List<?>) found.result;
        // Thanks to the unique title, exactly one row matches, and it is the one just saved.
        assertEquals(1, rows.size());
        assertEquals(map.getObjectId(), ((ParseObject) rows.get(0)).getObjectId());

        // a missing row is an error of the server, not of the connection
        Answer missing = new Answer();
        // Extras may be null here. A missing id still answers through onQueryError, carrying
        // OBJECT_NOT_FOUND.
        ParseUtils.getInstance().GetQuery(app, ParseQuery.getQuery("TiledMaps"), "nosuchrow1", null, missing);
        assertEquals("error", missing.await().kind);
        assertEquals(ParseException.OBJECT_NOT_FOUND, ((ParseException) missing.result).getCode());
    }

    @Test
    public void pinnedAndSavedRowIsFoundInTheLocalDatastore() throws Exception {
        ParseObject map = new ParseObject("TiledMaps");
        map.put("Title", "Pinned " + unique());
        Answer saved = new Answer();
        ParseUtils.getInstance().PinAndSave(app, map, extras, saved, false);
        assertEquals("ok", saved.await().kind);
        // A true flag reports that the row was pinned as well as saved.
        assertTrue(saved.flag);

        Answer local = new Answer();
        ParseUtils.getInstance().GetQueryAndPin(app, ParseQuery.getQuery("TiledMaps"), map.getObjectId(), extras, local, true);
        assertEquals("ok", local.await().kind);
        // The local flag comes back true, so the row was answered from the local datastore it was
        // pinned into.
        assertTrue(local.flag);
        assertSame(extras, local.extras);
        assertEquals(map.getString("Title"), ((ParseObject) local.result).getString("Title"));
    }

    @Test
    public void unreachableServerIsAConnectionError() throws Exception {
        ParseTestAccess.destroy();
        // Parse is reinitialised against port 1 on localhost, where nothing listens. With zero
        // retries, the failure comes back at once instead of after retrying.
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId(app.getString(R.string.parse_app_id))
                .clientKey(app.getString(R.string.parse_client_key))
                .server("http://127.0.0.1:1/parse/")
                .enableLocalDataStore()
                .maxRetries(0)
                .build());

        Answer find = new Answer();
        ParseUtils.getInstance().FindQuery(app, ParseQuery.getQuery("TiledMaps"), extras, find);
        // A refused connection arrives through onQueryConnectionError with the caller's extras,
        // not as a server error with a code.
        assertEquals("connection", find.await().kind);
        assertSame(extras, find.extras);

        Answer save = new Answer();
        ParseUtils.getInstance().Save(app, new ParseObject("TiledMaps"), extras, save, false);
        assertEquals("connection", save.await().kind);
    }

    @Test
    public void uploadedMapFileGivesItsBytesBack() throws Exception {
        // The upload runs with the session of this freshly signed-up user.
        signUp("u");

        // Bytes 0 and 255 check that binary content survives the upload unchanged.
        byte[] bytes = {'T', 'M', 'M', 0, 1, 2, (byte) 255};
        CountDownLatch latch = new CountDownLatch(1);
        ParseFile[] uploaded = new ParseFile[1];
        Object[] handedBack = new Object[1];
        // Each failure callback also opens the latch, so a failure fails the assertions below
        // instead of waiting out the timeout.
        ParseFileUtils.getInstance().saveFileData(app, bytes, extras, "my crypt.tmm", new ParseFileUtils.OnSaveFileDataListener() {
            @Override public void onSavedCorrectly(ParseFile file, HashMap<String, Object> x) { uploaded[0] = file; handedBack[0] = x; latch.countDown(); }
            @Override public void onSavedError(Exception e, HashMap<String, Object> x) { latch.countDown(); }
            @Override public void onSavedErrorOffline(HashMap<String, Object> x) { latch.countDown(); }
            @Override public void onSavedErrorUnknown(HashMap<String, Object> x) { latch.countDown(); }
        });
        idleUntil(latch);

        assertSame(extras, handedBack[0]);
        // The stored name may carry a prefix, and the space in the given name comes back as an
        // underscore, hence endsWith.
        assertTrue(uploaded[0].getName().endsWith("my_crypt.tmm"));
        // Reads the file straight from its URL, outside Parse, and compares every byte.
        try (InputStream in = new URL(uploaded[0].getUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
