// Stand-in for cardslib written for this project, not the library's code: a card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;
    /**
     * Set directly here; cardslib sets the header through addCardHeader.
     */
    public CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
