/*
 * Holds one forum module's settings and server state as plain public fields, filled from the
 * module's json and from server replies. Every feature check reads forumInfo and answers false
 * while it is null, so until the server info is loaded the forum shows as allowing nothing.
 */
package app.forum.model.entity;

/** The state of one forum module: where its server is, what the forum allows and who is signed in. */
public class ForumModule {
    /**
     * Set by ForumManager from the store's module id after parsing, not taken from the json.
     */
    public long moduleId;
    public String baseUrl;
    /** Fetched from the server when missing. */
    public ForumInfo forumInfo;
    /** The signed-in user; null when signed out. */
    public ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return forumInfo != null && forumInfo.guestSearchEnabled;
    }

    public boolean isSignUpEnabled() {
        return forumInfo != null && forumInfo.signUpEnabled;
    }

    public boolean isMessageEnabled() {
        return forumInfo != null && forumInfo.messageEnabled;
    }

    public boolean isConversationEnabled() {
        return forumInfo != null && forumInfo.conversationEnabled;
    }

    public boolean isPeopleEnabled() {
        return forumInfo != null && forumInfo.peopleEnabled;
    }

    public boolean isStatisticsEnabled() {
        return forumInfo != null && forumInfo.statisticsEnabled;
    }

    /**
     * Boolean flags are false until set, which the checks above treat as disabled.
     */
    public static class ForumInfo {
        public String name;
        public String description;
        public String iconUrl;
        public boolean guestSearchEnabled;
        public boolean signUpEnabled;
        public boolean messageEnabled;
        public boolean conversationEnabled;
        public boolean peopleEnabled;
        public boolean statisticsEnabled;
    }

    public static class ForumUser {
        public String userName;
        public long userId;
        public String avatarUrl;
    }
}
