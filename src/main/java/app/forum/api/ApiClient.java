package app.forum.api;

/** Talks HTTP and JSON to a forum's server. */
public class ApiClient {
    /** A server's answer. */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }
}
