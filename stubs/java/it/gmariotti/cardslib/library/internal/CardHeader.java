// Stand-in for cardslib written for this project, not the library's code: a card header.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    public final int layoutId;
    public String mTitle;

    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Does nothing here; cardslib's default shows mTitle in the header's title view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
