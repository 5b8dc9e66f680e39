/*
 * Test helper: one user of the running chat-server stand-in (stubs/ChatServer.java), with a fresh
 * id and bearer token, and the stand-in's /stub/ requests.
 */
package com.valdevan.studio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ChatStub {
    final String id = "u" + UUID.randomUUID().toString().substring(0, 8);
    final String token = UUID.randomUUID().toString().replace("-", "");

    ChatStub(String name) throws Exception {
        send("user?id=" + id + "&name=" + name + "&token=" + token);
    }

    static JSONObject send(String request) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("chat.server") + "/stub/" + request).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), UTF_8));
        }
    }

    /**
     * Waits until the stand-in has answered count notification polls for this user, then gives
     * the service a moment to act on the last answer.
     */
    void awaitPolls(int count) throws Exception {
        for (int wait = 0; wait < 900; wait++) {
            if (send("polls?token=" + token).getInt("polls") >= count) {
                Thread.sleep(1000);
                return;
            }
            Thread.sleep(100);
        }
        fail("no poll " + count);
    }
}
