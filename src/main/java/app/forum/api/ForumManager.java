package app.forum.api;

import com.appyet.context.ApplicationContext;

import app.forum.model.entity.ForumModule;
import app.forum.model.entity.ForumStatistics;

/** The forum modules' state and their server sessions. */
public class ForumManager {
    private final ApplicationContext context;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    public ForumModule getForum(long moduleId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void loadForumInfo(long moduleId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean isLoggedIn() {
        throw new UnsupportedOperationException("issue 6");
    }

    public ApiClient.Result<ForumModule.ForumUser> signIn(String userName, String password) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void loadUser(long moduleId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean signOut(long moduleId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void clearSession() {
        throw new UnsupportedOperationException("issue 6");
    }

    public ApiClient.Result<ForumStatistics> fetchStatistics(long moduleId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
