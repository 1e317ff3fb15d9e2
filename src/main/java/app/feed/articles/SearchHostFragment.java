package app.feed.articles;

import androidx.fragment.app.Fragment;

/** A parent fragment that hosts article lists; the lists only test for its type. */
public class SearchHostFragment extends Fragment {
}
