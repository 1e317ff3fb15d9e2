/*
 * Boxed Long fields let a missing counter be told apart from a zero count.
 */
package app.forum.model.entity;

/** A forum's counters; a counter the server does not give stays null. */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
