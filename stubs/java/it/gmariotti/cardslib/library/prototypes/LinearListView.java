// Stand-in for cardslib written for this project, not the library's code: a vertical list of row views.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        // No adapter here; callers add rows as plain views.
        setOrientation(VERTICAL);
    }
}
