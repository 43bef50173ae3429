/**
 * The card positions of the table. The side hands are laid out by CardTable.refreshTableCards and
 * the player's hand by layoutCenterCards; the rest keep the places given here.
 */
final class TableView {
    CardSprite[] leftCards = new CardSprite[20];
    CardSprite[] rightCards = new CardSprite[20];
    CardSprite[] centerCards = new CardSprite[20];
    CardSprite[] leftPlayed = new CardSprite[20];
    CardSprite[] rightPlayed = new CardSprite[20];
    CardSprite[] centerPlayed = new CardSprite[20];
    CardSprite[] bottomCards = new CardSprite[3];
    CardSprite deckPile = new CardSprite(108, 144, true);
    int selectedCount;

    TableView() {
        for (int i = 0; i < 20; i++) {
            centerCards[i] = new CardSprite(20 + i * 11, 268, false);
            centerPlayed[i] = new CardSprite(0, 215, false);
            leftPlayed[i] = new CardSprite(34 + i * 11, 100, false);
            rightPlayed[i] = new CardSprite(110 + i * 11, 140, false);
        }
        for (int i = 0; i < 3; i++) {
            bottomCards[i] = new CardSprite(82 + i * 26, 28, true);
        }
    }
}
