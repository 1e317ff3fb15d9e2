/*
 * Keeps one ForumModule and one ApiClient per forum module id, and builds both lazily from the
 * module's stored json. It also tracks the client of the module looked up last as the current
 * session. Every call that takes a module id goes through getForum, which fills the caches and
 * moves the session to that module's client. signIn, isLoggedIn and clearSession act only on that
 * session, so a caller must look the module up first. The maps are guarded by the object's lock,
 * and session is volatile so reads outside the lock see the latest client.
 */
package app.forum.api;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.ys.solutions.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.forum.model.entity.ForumModule;
import app.forum.model.entity.ForumStatistics;
import app.feed.util.AppLog;

/** The forum modules' state and the server session of the forum in use (the one last got). */
public class ForumManager {
    private final ApplicationContext context;
    /**
     * Both maps share keys: a module in forums always has its client in clients, because getForum
     * adds the two together.
     */
    private final Map<Long, ForumModule> forums = new HashMap<>();
    private final Map<Long, ApiClient> clients = new HashMap<>();
    private volatile ApiClient session;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /** The module's cached state, its base URL read from the stored module's json data. */
    public synchronized ForumModule getForum(long moduleId) {
        ForumModule forum = forums.get(moduleId);
        if (forum == null) {
            Module module = context.dataManager.getModule(moduleId);
            String json = module == null ? null : module.getJsonData();
            // A module missing from the store, or one with no json, still gets a default
            // ForumModule whose baseUrl is null, and its client is built with that baseUrl.
            forum = json == null ? new ForumModule() : new Gson().fromJson(json, ForumModule.class);
            forum.moduleId = moduleId;
            forums.put(moduleId, forum);
            clients.put(moduleId, new ApiClient(forum.baseUrl));
        }
        // Runs on every call, cached or not, so the session always follows the module asked for
        // last.
        session = clients.get(moduleId);
        return forum;
    }

    /**
     * Holds the same lock as getForum, so another thread's lookup cannot move session between the
     * two lines and the client returned belongs to this module.
     */
    private synchronized ApiClient api(long moduleId) {
        getForum(moduleId);
        return session;
    }

    public void loadForumInfo(long moduleId) throws IOException {
        ApiClient.Result<ForumModule.ForumInfo> result = api(moduleId).getForumInfo();
        // On a failed reply the cached forumInfo stays as it was.
        if (result.success)
            getForum(moduleId).forumInfo = result.data;
    }

    public boolean isLoggedIn() {
        return session != null && session.token != null;
    }

    /** Signs in to the forum in use; without a user name or password the server is not asked. */
    public ApiClient.Result<ForumModule.ForumUser> signIn(String userName, String password) throws IOException {
        ApiClient api = session;
        // A null session means no module has been looked up yet; that case gets the same
        // credentials message as empty input, and the server is not called.
        if (api == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            ApiClient.Result<ForumModule.ForumUser> result = new ApiClient.Result<>();
            result.message = context.getString(R.string.forum_credentials_missing);
            return result;
        }
        return api.signIn(userName, password);
    }

    /** Loads the signed-in user into the module, null when signed out. */
    public void loadUser(long moduleId) throws IOException {
        ApiClient api = api(moduleId);
        // Without a token the server is not asked and the user is cleared; a failed reply clears
        // it too.
        ApiClient.Result<ForumModule.ForumUser> result = api.token == null ? null : api.getUser();
        getForum(moduleId).user = result != null && result.success ? result.data : null;
    }

    public boolean signOut(long moduleId) {
        try {
            return api(moduleId).signOut().success;
        } catch (Exception ex) {
            AppLog.error(ex);
            return false;
        }
    }

    public void clearSession() {
        // Drops only the current session's token; the user cached in ForumModule is left as it is.
        if (session != null)
            session.token = null;
    }

    public ApiClient.Result<ForumStatistics> fetchStatistics(long moduleId) throws IOException {
        return api(moduleId).getStatistics();
    }
}
