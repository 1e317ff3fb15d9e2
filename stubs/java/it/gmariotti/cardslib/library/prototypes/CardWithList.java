// Stand-in for cardslib written for this project, not the library's code: a card with a list.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import java.util.List;

public abstract class CardWithList extends Card {
    public List<ListObject> listRows;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        listRows = initChildren();
        initCard();
    }

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract void initCard();

    public abstract View setupChildView(int position, ListObject row, View rowView, ViewGroup parent);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject row);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The card is ignored here; cardslib's DefaultListObject keeps it as the row's parent
         * card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
