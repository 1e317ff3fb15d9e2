// Stand-in for cardslib written for this project, not the library's code: a card.
package i.a.a.a.e;

import android.content.Context;

public class a_2 {
    private final Context context;
    public d_2 header;

    public a_2(Context context) {
        this.context = context;
    }

    public Context q() {
        return context;
    }
}
