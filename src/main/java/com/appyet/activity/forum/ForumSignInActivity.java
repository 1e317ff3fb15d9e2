package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** The sign-in form of a forum (issue 6). */
public class ForumSignInActivity extends AppCompatActivity {
}
