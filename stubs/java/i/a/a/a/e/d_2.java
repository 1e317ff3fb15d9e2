// Stand-in for cardslib written for this project, not the library's code: a card header.
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    public final int layoutId;
    public String f_4;

    public d_2(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public void h(String title) {
        f_4 = title;
    }

    public void m(ViewGroup parent, View view) {
    }
}
