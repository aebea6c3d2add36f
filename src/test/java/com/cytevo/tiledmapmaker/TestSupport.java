package com.cytevo.tiledmapmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for answers on the main looper, the running Parse server (its
 * logged mails, its master key, new users) and FileProvider's cache.
 */
public final class TestSupport {

    private static final Path MAILS = Paths.get("server/run/mail.jsonl");

    private TestSupport() {
    }

    /** Idles the main looper (Parse answers there) until the condition holds, 20 s at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** The mail of that kind the server logged for that address, null before it is sent. */
    public static JSONObject mail(String kind, String to) {
        try {
            if (!Files.exists(MAILS)) {
                return null;
            }
            for (String line : Files.readAllLines(MAILS)) {
                JSONObject mail = new JSONObject(line);
                if (kind.equals(mail.getString("kind")) && to.equals(mail.optString("to"))) {
                    return mail;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a request with the master key of server/parse-server.sh and answers the body. */
    public static String master(String method, String path, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "tmm-local-app");
        http.setRequestProperty("X-Parse-Master-Key", "tmm-local-master");
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs up a new user, its name the prefix and a random part, and leaves it logged in. */
    public static ParseUser signUp(String prefix) throws ParseException {
        String name = prefix + UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword("secret-" + name);
        user.signUp();
        return user;
    }

    /** Signs up and follows the verification link of the mail the server logged. */
    public static ParseUser signUpVerified(String prefix) throws Exception {
        ParseUser user = signUp(prefix);
        assertTrue(await(() -> mail("verifyEmail", user.getEmail()) != null));
        URL link = new URL(mail("verifyEmail", user.getEmail()).getString("link"));
        assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());
        user.fetch();
        assertTrue(user.getBoolean("emailVerified"));
        return user;
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own files folder. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
