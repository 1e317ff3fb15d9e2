// Stand-in for cardslib written for this project, not the library's code: shows a card's header and rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import i.a.a.a.e.a_2;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends FrameLayout {
    private a_2 card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public a_2 getCard() {
        return card;
    }

    public void m(a_2 card) {
        setCard(card);
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        addView(box);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i.a.a.a.f.a_2 list = card instanceof i.a.a.a.f.a_2 ? (i.a.a.a.f.a_2) card : null;
        if (list != null && list.listRows == null)
            list.L();
        if (card.header != null) {
            View view = inflater.inflate(card.header.layoutId, box, false);
            box.addView(view);
            card.header.m(box, view);
        }
        if (list == null)
            return;
        LinearListView rows = new LinearListView(getContext());
        box.addView(rows);
        for (int i = 0; i < list.listRows.size(); i++) {
            final int position = i;
            final i.a.a.a.f.a_2.d_2 row = list.listRows.get(i);
            View view = list.V(i, row, inflater.inflate(list.E(), rows, false), rows);
            rows.addView(view);
            view.setOnClickListener(v -> {
                if (row.listener() != null)
                    row.listener().a(rows, v, position, row);
            });
        }
    }
}
