package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.ys.solutions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Runs the main looper until the background tasks have posted their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> shownTitles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void startsWithEmptyViewThenListsStoredArticlesNewestFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) {
            app.dataManager.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Guid, Title, PubDate) VALUES (1, ?, ?, ?)",
                    new Object[]{"g" + i, "Article " + i, i * 1000L});
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        List<String> titles = shownTitles(activity);
        assertEquals(List.of("Article 3", "Article 2", "Article 1"), titles);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).isResumed());
    }
}
