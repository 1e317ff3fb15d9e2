/*
 * Shows the sign-in form for the module id in the launching intent and runs the sign-in off the
 * main thread. A tap reads the fields; the task then disables the button, asks ForumManager to
 * sign in, and on success loads the user and stores the name and password. Back on the main thread
 * it finishes with RESULT_OK, or shows why the sign-in failed and enables the button again.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.ys.solutions.R;

import app.feed.tools.BackgroundTask;
import app.forum.api.ApiClient;
import app.forum.model.entity.ForumModule;
import app.feed.util.AppLog;

/** The sign-in form of a forum: signs in, stores the credentials and returns RESULT_OK. */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private ForumModule forum;
    private Button signIn;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_signin);
        appContext = (ApplicationContext) getApplicationContext();
        // Also makes this module's client the current session; with no extra the id is 0.
        forum = appContext.forumManager.getForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        EditText userName = findViewById(R.id.forum_user_name);
        EditText password = findViewById(R.id.forum_password);
        message = findViewById(R.id.forum_message);
        signIn = findViewById(R.id.forum_sign_in);
        // The name is trimmed, but the password is used exactly as typed.
        signIn.setOnClickListener(v -> new SignInTask(userName.getText().toString().trim(), password.getText().toString()).execute());
    }

    private class SignInTask extends BackgroundTask<Void, Void, ApiClient.Result<ForumModule.ForumUser>> {
        private final String name;
        private final String pass;

        SignInTask(String name, String pass) {
            this.name = name;
            this.pass = pass;
        }

        @Override
        public void onPreExecute() {
            // Disabled so a second tap cannot start another task while one is running.
            signIn.setEnabled(false);
            message.setText(null);
        }

        @Override
        public ApiClient.Result<ForumModule.ForumUser> doInBackground(Void... params) {
            try {
                // Selects this module's client again just before signIn, because signIn uses
                // whichever module was looked up last.
                appContext.forumManager.getForum(forum.moduleId);
                ApiClient.Result<ForumModule.ForumUser> result = appContext.forumManager.signIn(name, pass);
                if (result.success) {
                    appContext.forumManager.loadUser(forum.moduleId);
                    // Credentials are saved only after a sign-in succeeds.
                    appContext.preferences.setForumUserName(forum, name);
                    appContext.preferences.setForumPassword(forum, pass);
                }
                return result;
            } catch (Exception ex) {
                AppLog.error(ex);
                // null stands for an exception and is shown as unreachable; a failed result
                // instead carries the server's message.
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiClient.Result<ForumModule.ForumUser> result) {
            if (result != null && result.success) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            signIn.setEnabled(true);
            message.setText(result == null ? getString(R.string.forum_unreachable) : result.message);
        }
    }
}
