/*
 * Sends JSON requests to fixed paths under baseUrl and decodes every answer into a Result of
 * success, data and message. signIn stores the returned token, and call sends it as a Bearer
 * Authorization header on every later request. token is volatile, so requests on other threads see
 * the newest value. Error statuses still have their body decoded, so a server's failure message
 * reaches the caller as a Result; only a missing body or an empty answer becomes an IOException.
 */
package app.forum.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.forum.model.entity.ForumModule;
import app.forum.model.entity.ForumStatistics;

/** Talks HTTP and JSON to a forum's server; keeps the session token of the last sign-in. */
public class ApiClient {
    private final Gson gson = new Gson();
    private final String baseUrl;
    public volatile String token;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A server's answer. */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * Adds the token field to the user type so one decode yields both the user and the token.
     */
    private static class Session extends ForumModule.ForumUser {
        String token;
    }

    public Result<ForumModule.ForumInfo> getForumInfo() throws IOException {
        return call("GET", "/api/forum", null, ForumModule.ForumInfo.class);
    }

    @SuppressWarnings("unchecked")
    public Result<ForumModule.ForumUser> signIn(String userName, String password) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        Result<Session> result = call("POST", "/api/signin", body, Session.class);
        if (result.success)
            token = result.data.token;
        // Session is a ForumUser, so callers can read data as a user; the unchecked cast only
        // changes the generic type, and the object still carries the token.
        return (Result<ForumModule.ForumUser>) (Result<?>) result;
    }

    public Result<ForumModule.ForumUser> getUser() throws IOException {
        return call("GET", "/api/user", null, ForumModule.ForumUser.class);
    }

    public Result<Void> signOut() throws IOException {
        return call("POST", "/api/signout", null, Void.class);
    }

    public Result<ForumStatistics> getStatistics() throws IOException {
        return call("GET", "/api/statistics", null, ForumStatistics.class);
    }

    private <T> Result<T> call(String method, String path, Object body, Class<T> type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (token != null)
                c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes below 400 read the normal stream, while 4xx and 5xx read the error stream,
            // which can be null when the server sent no body.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null)
                throw new IOException("HTTP " + c.getResponseCode());
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Builds the type Result<type> at run time, because T alone is erased and Gson
                // could not fill data with the right class.
                Result<T> result = gson.fromJson(reader, TypeToken.getParameterized(Result.class, type).getType());
                // Gson returns null when the stream holds no JSON at all.
                if (result == null)
                    throw new IOException("Empty answer from " + path);
                return result;
            }
        } finally {
            // Disconnects on every path, including thrown exceptions.
            c.disconnect();
        }
    }
}
