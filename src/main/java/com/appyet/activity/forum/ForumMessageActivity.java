package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum screen opened with the module id (ARG_MODULE_ID) in its extras. */
public class ForumMessageActivity extends AppCompatActivity {
}
