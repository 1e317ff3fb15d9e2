// Stand-in for cardslib written for this project, not the library's code: shows a card's header and rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends FrameLayout {
    private Card card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void replaceCard(Card card) {
        setCard(card);
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        addView(box);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardWithList list = card instanceof CardWithList ? (CardWithList) card : null;
        // Calls init itself when rows are unset; with cardslib the app calls init before setCard.
        if (list != null && list.listRows == null)
            list.init();
        if (card.header != null) {
            View view = inflater.inflate(card.header.layoutId, box, false);
            box.addView(view);
            card.header.setupInnerViewElements(box, view);
        }
        if (list == null)
            return;
        LinearListView rows = new LinearListView(getContext());
        box.addView(rows);
        for (int i = 0; i < list.listRows.size(); i++) {
            final int position = i;
            final CardWithList.ListObject row = list.listRows.get(i);
            View view = list.setupChildView(i, row, inflater.inflate(list.getChildLayoutId(), rows, false), rows);
            rows.addView(view);
            view.setOnClickListener(v -> {
                if (row.getOnItemClickListener() != null)
                    row.getOnItemClickListener().onItemClick(rows, v, position, row);
            });
        }
    }
}
