// Stand-in for cardslib written for this project, not the library's code: a card with a list.
package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import java.util.List;

public abstract class a_2 extends i.a.a.a.e.a_2 {
    public List<d_2> listRows;

    public a_2(Context context) {
        super(context);
    }

    public void L() {
        header = N();
        listRows = O();
        M();
    }

    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract void M();

    public abstract View V(int position, d_2 row, View rowView, ViewGroup parent);

    public interface d_2 {
        e listener();
    }

    public interface e {
        void a(LinearListView parent, View view, int position, d_2 row);
    }

    public static class b_2 implements d_2 {
        private e listener;

        public b_2(i.a.a.a.e.a_2 card) {
        }

        public void b(e listener) {
            this.listener = listener;
        }

        public e listener() {
            return listener;
        }
    }
}
