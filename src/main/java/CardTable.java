/*
 * Runs one three-seat card table as a per-frame state machine: updateFrame moves through
 * shuffling, dealing, bidding, handing the three bottom cards to the landlord, trick play and
 * scoring, and paintOverlay and paintBackground draw the parts that lie above and below the cards.
 * All state is static and shared: the 54-card deck, one HandEvaluator per seat (left is seat 0,
 * center seat 1, right seat 2), the TableView sprites, and the turn fields activeSeat, centerTurn
 * and passedSeats. The center seat is driven by key input through handleInput, while playLeft and
 * playRight pick moves for the side seats through HandEvaluator searches. Each move either leads a
 * new meld or tries to beat the last non-empty result on the table. Delays work through timeoutAt:
 * while it lies in the future, updateFrame only redraws. initGame must run before the first
 * updateFrame because it creates the deck, the hands and tableView.
 */
import javax.microedition.lcdui.Graphics;

// =================================================================================
// 卡牌台桌控制 / CardTable - Main Table Controller
// =================================================================================
final class CardTable implements InputHandler, HandAnalyzer {
    // Public flags
    public static boolean reverseDirection = false; // cursor starts at the first card and advances rightwards
    /**
     * resetRound passes the negation of this flag to refreshTableCards, which uses a single flag
     * both for the 5-pixel spacing and for showing card backs. So false also keeps the side hands
     * face down until endRound re-lays them face up.
     */
    public static boolean alternateDeal = false;  // false: side hands are laid out compactly
    public static boolean autoSort = true;
    public static boolean showHints = true;
    public static boolean debugMode = false;
    
    // 游戏状态 Game state/animation timeline
    static int backdropType;   // background image choice
    /**
     * startOverlay sets this to 1, or to 2 for kind 1, and paintOverlay lowers it as each pass
     * ends. While it is above zero, no message bubble is drawn and state 15 will not accept its
     * key.
     */
    static int overlayPhase;   // remaining passes of the overlay effect animation
    /**
     * Kinds 0 and 1 play effect animation 1 at the screen center. Kind 2 sweeps one strip across y
     * 160, and kind 3 sweeps two strips at y 80 and y 240.
     */
    static int overlayKind;    // overlay kind/type
    /**
     * paintOverlay counts frames in this field. A message is cleared once the count passes 30, and
     * every finished overlay pass sets it back to 0.
     */
    static int overlayTimer;   // overlay display timer
    static int overlayX;       // overlay horizontal position
    /**
     * A value of -1 or 0 means no message is showing. State 15 waits until it is back at 0 or
     * below before offering the continue prompt.
     */
    static int messageId;      // message text id to show in overlay
    /**
     * -1 means no portrait. The message then just times out after 30 frames without drawing
     * anything.
     */
    static int messageSprite;  // portrait frame shown with the message
    /**
     * Grows by 20 per frame from 0 to 120, so the portrait needs six frames to slide in before the
     * bubble appears.
     */
    static int messageX;       // slide-in x of the message portrait
    /**
     * showMessage does nothing while this is null.
     */
    static Font2 portraitSprite;
    /**
     * setCursorFromTable and moveCursorNext set this to the card's x minus 1 and cursorY to the
     * card's own y. The cursor mark therefore rises by 7 pixels along with a selected card.
     */
    static int cursorX;        // cursor x
    static int cursorY;        // cursor y
    /**
     * In button mode the button at selectedOption is drawn with its highlighted sprite instead.
     */
    static boolean choosingCard = false; // true while the cursor is on the cards, false on the buttons
    
    // 玩家 Players & AI hand evaluators
    static Score playerScore, leftScore, rightScore; // 分数实例
    /**
     * Each hand's mode is fixed to its seat index. After bidding, phase counts seats from the
     * landlord in play order (left, center, right, then back to left): 0 is the landlord, 1 plays
     * next, 2 plays last.
     */
    static HandEvaluator leftHand, centerHand, rightHand;
    
    // 牌堆/桌面 Cards / discard counters / table view
    static Card[] deck = new Card[54];
    /**
     * Indexed directly by rank. The size of 17 fits ranks 3 through 16, and resetRound zeroes all
     * 17 entries.
     */
    static int[] discardCounts = new int[17]; // how many cards of each rank were played

    static {
        new Card();
    }

    /**
     * The center hand's card sprites rest at y 268. A selected card is raised to y 261, and every
     * play, hint and pass test finds the selection by that exact value.
     */
    static TableView tableView;
    
    /**
     * updateScores also receives this value as the winning seat and compares it with landlordSeat.
     */
    static int pendingBidSeat = -1; // winner of the last round; opens the next bidding (-1 none)
    
    /**
     * Reset to 1 each round. It doubles for every meld that isBomb reports and again in either of
     * the two endRound checks.
     */
    static int multiplier;     // current multiplier for score calculation
    /**
     * Set to 1 in gameMode 1 and to 10 otherwise, then multiplied by highestBid when bidding ends;
     * for example, 10 with a bid of 3 gives 30.
     */
    static int baseStake;      // base stake for scoring
    /**
     * State 8 sets it to the first bidder for the length of the auction, and state 9 replaces it
     * with bidWinner.
     */
    static int landlordSeat = -1;    // landlord seat (0/1/2), -1 before the bidding ends
    /**
     * Taken from pendingBidSeat when that is 0 or higher, otherwise picked at random.
     */
    static int firstTurn = -1;    // seat that opens the bidding
    
    // Animation & timing control
    static boolean centerTurn = false;    // true while the center player is choosing a play
    /**
     * Wraps at both ends when moved by key input. Each card play re-lays the hand and recomputes
     * it through updateCursor.
     */
    static int cursorIndex;    // current selected card index in center hand
    /**
     * Raised by countCenterMove when the center plays or passes, and set back to 0 whenever any
     * seat leads.
     */
    static int centerMoves = 0;        // bumped on each center play or pass, reset on a new lead
    static int roundCount = 0;        // number of rounds played
    /**
     * Every setState call resets it. State 3 needs 30 of these frames after a win, or 10 after a
     * loss, before it accepts the key.
     */
    static int frameCounter = 0;         // frames since the last state change
    /**
     * Values 0 to 50 deal one card each. At 51 to 53 one bottom card is shown, and paintOverlay
     * advances the step when its animation ends. Step 54 re-lays the center hand, 55 sorts and
     * hides it, 56 to 73 reveal it card by card, and 74 leads to state 8.
     */
    static int dealStep;       // current deal step/sequence index
    /**
     * Written only by updateScores.
     */
    static boolean playerWonLast;   // set when the player won the last round
    /**
     * 0, 1 and 2 are seats; -1 means none, as set after a round ends and while the center player
     * moves between cards. handleInput dispatches on this value each frame.
     */
    static int activeSeat = 0;        // active seat index
    
    // UI flow / AI decisions
    static boolean bonusShown = false;   // unlock message shown on the score screen
    /**
     * Set by passTurn(0) from centerCannotBeat. It draws an extra sprite over the buttons and
     * makes the pass button the default.
     */
    static boolean cannotBeat = false;     // set when the center hand cannot beat the cards on the table
    
    // state values used by updateFrame():
    //    0 -> intro text
    //    2 -> playing
    //    3 -> round result animation
    //    4 -> score table
    //    5 -> bankrupt
    //    6 -> waiting to start a new round
    //    7 -> dealing
    //    8 -> dealing finished, bidding set up
    //    9 -> bidding
    //   10 -> pending dialogs before bidding
    //   11 -> bottom cards go to the landlord
    //   12 -> first play of the landlord
    //   13 -> left player plays after the right player opened
    //   14 -> everyone passed
    //   15 -> round over, waiting for confirm
    //   16 -> reset and shuffle
    static int state;          // current game state code (see comments)
    
    // timestamps & counters
    static long timeoutAt;   // delayed wake-up timestamp for UI or AI timers
    /**
     * Read only in states 6 and 10, where a positive count opens a dialog scene before the round
     * or before bidding.
     */
    static int pendingCount = 0;
    static int pendingCenter = 0;
    static int pendingPlayer = 0;
    
    // flags
    static boolean leftDone = false;
    static boolean centerDone = false;
    static boolean rightDone = false;
    /**
     * While it is set, state 6 does not advance; stackDeck clears it after using it.
     */
    static boolean stackSecondRank = false;      // stack a second rank into the center hand on the next deal
    /**
     * State 10 consumes it to skip one frame.
     */
    static boolean skipNext = false;     // flag: skip next processing pass
    
    // text shown when everyone passed
    static String messageText;
    
    /**
     * Toggled by the second debug key in state 2 and passed to refreshTableCards.
     */
    static boolean sideHandsHidden = true;
    /**
     * drawCards draws the side hands only while this is true. resetRound and endRound both set it.
     */
    static boolean cardsRevealed = false;
    
    // 回合状态 per-seat PASS / BID state
    static boolean[] passedSeats = new boolean[3];   // true = seat chose to pass
    /**
     * paintOverlay draws a mark for each entry of 0 or higher and uses the level itself as the
     * animation index, so a pass (4) gets animation 4.
     */
    static int[] bidLevels = new int[3]; // seat bid levels: -1 = none, 1..3 = bid, 4 = pass
    /**
     * pickCenterCards beats this instead of the table, so asking for a hint again steps to the
     * next larger candidate. It is cleared after each center play and in passTurn.
     */
    static Meld lastHint;    // last hint suggested to the center player
    /**
     * In bidding, options 0 to 3 stand for bids of 1, 2 and 3 and a pass. During play, options 0
     * to 2 are play, hint and pass.
     */
    static int selectedOption;// currently highlighted button index
    /**
     * Bidding ends as soon as it reaches 3.
     */
    static int highestBid;   // current highest bid level, 0 = none yet
    /**
     * State 9 stops calling chooseBid once this reaches 3, and that count ends the auction.
     */
    static int actionCount;           // number of bidding actions so far
    /**
     * -1 until someone bids. State 9 copies it into landlordSeat.
     */
    static int bidWinner;      // who wins the auction

    /**
     * If an overlay is still running, effect animation 1 restarts from its first frame so the new
     * overlay does not continue the old one. The device vibrates for 500 ms when that option is
     * on. Kinds 0 and 1 start at x 120, and kinds 2 and 3 start at x 0 for the sweep.
     */
    private static void startOverlay(int kind) {
        if (overlayPhase > 0) MapScreen.effectSprites.reset(1);
        if (GameCore.vibrateOn) {
            zhMidlet.display.vibrate(500);
        }
        overlayKind = kind;
        overlayPhase = 1;
        if (overlayKind == 0 || overlayKind == 1) {
            overlayX = 120;
            if (overlayKind == 1) {
                overlayPhase = 2;
            }
        } else {
            overlayX = 0;
        }
    }
    
    /**
     * Yields a text id in one of three bands: type 0 starts at 1, type 1 at 9, and any other type
     * at 13. showMessage chooses the portrait frame from these same bands.
     */
    private static int randomBonus(int type) {
        if (type == 0) return 1 + GameCore.randomInt(0, 7);
        else if (type == 1) return 9 + GameCore.randomInt(0, 3);
        else return 13 + GameCore.randomInt(0, 7);
    }
    
    /**
     * Seats outside 0 to 5 are ignored. Ids 0 to 20 become 209 + textId + seat * 21, so seat 2
     * with id 5 gives 256, and larger ids such as 205 are used as they are. Ids 1 to 8 force
     * portrait frame +0 and ids 13 to 20 force frame +3, overriding the sprite argument. The
     * 3-second timeout pauses updateFrame while the bubble shows.
     */
    private static void showMessage(int seat, int sprite, int textId) {
        if (portraitSprite == null || seat < 0 || seat >= 6) return;
        overlayTimer = 0;
        extendTimeout(3000);
        if (sprite == -1) {
            sprite = GameCore.portraitSet * 4 + 1;
        }
        if (textId >= 1 && textId <= 8) {
            sprite = GameCore.portraitSet * 4 + 0;
        } else if (textId >= 13 && textId <= 20) {
            sprite = GameCore.portraitSet * 4 + 3;
        }
        messageSprite = sprite;
        if (textId >= 0 && textId < 21) {
            messageId = 209 + textId + seat * 21;
        } else {
            messageId = textId;
        }
    }
    
    /**
     * Clears the message so paintOverlay stops drawing it and state 15 can go on.
     */
    private static void resetOverlay() {
        messageX = 0;
        overlayTimer = 0;
        messageSprite = -1;
        messageId = -1;
    }
    
    /**
     * Replaces all 20 sprites on each side with new ones at x 5 and x 211 starting at y 84. Cards
     * are 5 pixels apart when hidden and 9 when shown, so card 19 sits at y 179 or y 255.
     */
    static void refreshTableCards(boolean hidden) {
        for (int i = 0; i < 20; i++) {
            if (hidden) {
                tableView.leftCards[i] = new CardSprite(5, 84 + i * 5, true);
                tableView.rightCards[i] = new CardSprite(211, 84 + i * 5, true);
            } else {
                tableView.leftCards[i] = new CardSprite(5, 84 + i * 9, true);
                tableView.rightCards[i] = new CardSprite(211, 84 + i * 9, true);
            }
            tableView.leftCards[i].hidden = hidden;
            tableView.rightCards[i].hidden = hidden;
        }
    }
    
    // centers the center hand in one row
    private static void layoutCenterCards() {
        // The last card is 24 pixels wide and the others overlap at 11 pixels. For 17 cards the
        // row is 16 * 11 + 24 = 200 wide and starts at x 20; for 20 cards it is 233 wide and
        // starts at x 3. New sprites at y 268 also drop any raised selection.
        int spacing = 11, startX;
        int totalWidth = (centerHand.handSize - 1) * spacing + 24;
        startX = (240 - totalWidth) / 2;
        for (int i = 0; i < centerHand.handSize; i++) {
            tableView.centerCards[i] = new CardSprite(startX + i * spacing, 268, false);
        }
        updateCursor();
    }
    
    // stacks every card of a random rank into the center hand's deal slots
    private static void stackDeck() {
        // Runs in story matches outside gameMode 1, or when stackSecondRank is set. Rank 16 has
        // only two cards (suits 0 and 1), and every other rank has four.
        if ((MapScreen.storyMatch && GameCore.gameMode != 1) || stackSecondRank) {
            int rank = GameCore.randomInt(3, 16);
            int splitCount = (rank == 16) ? 2 : 4;
            Card[] sample = new Card[splitCount];
            for (int k = 0; k < splitCount; k++) {
                sample[k] = new Card(k, rank);
            }
            // Find and swap each sample to fixed positions
            for (int i = 0; i < sample.length; i++) {
                for (int j = 0; j < 54; j++) {
                    // Slot i * 3 + 1 is dealt as center card i, so the chosen rank goes to center
                    // cards 0 to 3. A new Card equal to the match takes the slot, and the card
                    // that was there moves to where the match was.
                    if (deck[j].matches(sample[i])) {
                        Card swap = deck[i * 3 + 1];
                        deck[i * 3 + 1] = sample[i];
                        deck[j] = swap;
                        break;
                    }
                }
            }
            // Get another set of sample cards
            if (stackSecondRank) {
                stackSecondRank = false;
                int secondRank = GameCore.randomInt(3, 16);
                // Drawn again until it differs from the first rank, so the two stacked ranks never
                // overlap.
                while (secondRank == rank) {
                    secondRank = GameCore.randomInt(3, 16);
                }
                splitCount = (secondRank == 16) ? 2 : 4;
                Card[] sample2 = new Card[splitCount];
                for (int k = 0; k < splitCount; k++) {
                    sample2[k] = new Card(k, secondRank);
                }
                // Find and swap each sample to fixed positions
                for (int i = 0; i < sample2.length; i++) {
                    for (int j = 0; j < 54; j++) {
                        if (deck[j].matches(sample2[i])) {
                            // Slots 13, 16, 19 and 22 become center cards 4 to 7, after the first
                            // rank's slots.
                            Card swap = deck[(4 + i) * 3 + 1];
                            deck[(4 + i) * 3 + 1] = sample2[i];
                            deck[j] = swap;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Entering state 6 clears the per-round dialog flags and closes any dialog. Every call
     * restarts frameCounter, which states 3 and 7 rely on.
     */
    static void setState(int st) {
        state = st;
        if (state == 6) {
            stackSecondRank = false;
            skipNext = false;
            leftDone = false;
            centerDone = false;
            rightDone = false;
            GameCore.dialogOpen = false;
        }
        frameCounter = 0;
    }

    /**
     * Only ever moves the deadline later. With timeoutAt 2 s ahead, a call with 1000 leaves it
     * unchanged, and a call with 3000 moves it to 3 s from now.
     */
    private static void extendTimeout(int ms) {
        if (timeoutAt < System.currentTimeMillis() + ms) {
            timeoutAt = System.currentTimeMillis() + ms;
        }
    }

    /**
     * Called once per frame. It advances the state in state and draws the table for most states,
     * returning early after any transition so the new state starts on the next frame.
     */
    static void updateFrame() {
        ++frameCounter;
        
        // timed animation handling - if timeoutAt is in the future, draw table only and return
        if (timeoutAt > System.currentTimeMillis()) {
            drawCards(GameCore.buffer);
            return;
        }
        
        // state0: intro text
        if (state == 0) {
            // The intro pages forward on keys in mask 328192. On the last page the same keys lead
            // to state 6.
            GameCore.drawFooter(GameCore.buffer, 232);
            MapScreen.drawMessage(GameCore.buffer, 6, 244, 20, 255, GameCore.font, 228);
            
            MapScreen.lastPage = (MapScreen.messageIndex == MapScreen.messagePages - 1);
            if (!MapScreen.lastPage && GameCore.keyPressed(328192)) {
                MapScreen.nextStep();
            }
            
            if (MapScreen.lastPage && GameCore.keyPressed(328192)) {
                setState(6);
                return;
            }
        }
        // State 6: wait until no dialog is open, then start the round
        else if (state == 6) {
            // While stackSecondRank is set, the state stays here and keeps the dialog closed.
            if (stackSecondRank) {
                GameCore.dialogOpen = false;
                return;
            }
            // If not busy, transition to next phase
            if (!GameCore.dialogOpen) {
                // Opens dialog scene 10 before the round when pendingCount is positive and
                // leftDone is still false; state 6 then waits for the dialog to close.
                if (pendingCount > 0 && !leftDone) {
                    GameCore.openScene(10);
                    MapScreen.dialogText = 87;
                    return;
                }
                setState(16);
                return;
            }
        }
        else if (state == 16) {
            // Start new round: reset state and build deck
            resetRound();
            // resetRound has just created empty hands and hidden all sprites, so the deck can be
            // rebuilt and dealt from step 0.
            buildDeck();
            dealStep = 0;
            setState(7);
            return;
        }
        else if (state == 7) {
            drawCards(GameCore.buffer);
            
            // Steps 51 and above come after all 51 hand cards are dealt.
            if (dealStep >= 51) {
                // Handle dealing and revealing
                if (dealStep < 54) {
                    // dealStep is not advanced here; paintOverlay advances it when this bottom
                    // card's animation finishes.
                    tableView.bottomCards[dealStep - 51].visible = true;
                    drawCards(GameCore.buffer);
                } else if (dealStep < 74) {
                    if (dealStep == 54) {
                        // The 500 ms delay shows the complete unsorted hand before step 55 sorts
                        // it and hides it for the reveal.
                        layoutCenterCards();
                        extendTimeout(500);
                    } else if (dealStep == 55) {
                        centerHand.sortHand();
                        for (int i = 0; i < centerHand.handSize; ++i) {
                            tableView.centerCards[i].visible = false;
                        }
                    } else {
                        for (int i = 0; i < centerHand.handSize; ++i) {
                            // Reveals the first hidden card whose index is at most dealStep - 56
                            // and returns without advancing. The next frame finds nothing to
                            // reveal and advances, so each card takes two frames, for example card
                            // 3 at step 59.
                            if (!tableView.centerCards[i].visible && dealStep - 56 >= i) {
                                tableView.centerCards[i].visible = true;
                                extendTimeout(0);
                                return;
                            }
                        }
                    }
                    ++dealStep;
                } else {
                    setState(8);
                }
            } else {
                // Initial dealing of cards
                for (int i = 0; i < 17; ++i) {
                    // Each frame deals the first empty slot in the order left i, center i, right
                    // i, using deck[i*3], deck[i*3+1] and deck[i*3+2]. For example, dealStep 4
                    // deals deck[4] as center card 1.
                    if (!tableView.leftCards[i].visible) {
                        leftHand.handTiles[i] = deck[i * 3 + 0];
                        leftHand.handSize++;
                        tableView.leftCards[i].visible = true;
                        extendTimeout(0);
                        ++dealStep;
                        return;
                    }
                    if (!tableView.centerCards[i].visible) {
                        centerHand.handTiles[i] = deck[i * 3 + 1];
                        centerHand.handSize++;
                        tableView.centerCards[i].visible = true;
                        extendTimeout(0);
                        // Re-centers the row after each center card because its width grows with
                        // the hand.
                        layoutCenterCards();
                        ++dealStep;
                        return;
                    }
                    if (!tableView.rightCards[i].visible) {
                        rightHand.handTiles[i] = deck[i * 3 + 2];
                        rightHand.handSize++;
                        tableView.rightCards[i].visible = true;
                        extendTimeout(0);
                        ++dealStep;
                        return;
                    }
                }
                if (dealStep == 51) {
                    GameCore.sprites.reset(11);
                }
            }
        }
        else if (state == 8) {
            // All cards dealt; recount and start bidding
            layoutCenterCards();
            // Counts are rebuilt because the hand slots were filled directly during the deal.
            leftHand.recountRanks();
            rightHand.recountRanks();
            centerHand.recountRanks();

            if (pendingBidSeat >= 0) {
                firstTurn = pendingBidSeat;
            } else {
                firstTurn = Math.abs(GameCore.rng.nextInt()) % 3;
            }
            // The first bidder stands as landlord while bidding runs, and state 9 later replaces
            // it with bidWinner.
            landlordSeat = firstTurn;

            clearPassed();

            activeSeat = firstTurn;
            actionCount = 0;
            highestBid = 0;
            bidWinner = -1;

            // State 10 shows any pending dialogs before bidding opens in state 9.
            setState(10);
            return;
        }
        
        else if (state == 10) {
            drawCards(GameCore.buffer);
            if (skipNext){
                skipNext = false;
                return;
            }
            // Moves on once neither dialog is still owed; otherwise it opens one dialog at a time
            // when none is open.
            if ((pendingPlayer <= 0 || rightDone) && (pendingCenter <= 0 || centerDone)) {
                setState(9);
                return;
            }
            if (!GameCore.dialogOpen) {
                if (pendingPlayer > 0 && !rightDone) {
                    GameCore.openScene(11);
                    MapScreen.dialogText = 86;
                    return;
                }
                if (pendingCenter > 0) {
                    GameCore.openScene(12);
                    MapScreen.dialogText = 88;
                    return;
                }
            }
            return;
        }
        else if (state == 9) {
            drawCards(GameCore.buffer);
            int result = -1;
            // Once three actions have been taken, chooseBid is no longer called and the block
            // below ends the auction.
            if (actionCount < 3) {
                result = chooseBid();
            }
            // A result of 2 means every seat passed. State 14 shows text 101 and, after a key,
            // returns to state 6 for a new deal.
            if (result == 2) {
                setState(14);
                messageText = GameCore.getText(101, GameCore.stringTable);
                return;
            }

            // The bidding is over when chooseBid returns 1, three actions are done, or the bid is
            // 3.
            if (result > 0 || actionCount >= 3 || highestBid == 3) {
                // chooseBid may have set a 1 s delay this same frame, so the last bid mark stays
                // visible before the landlord is set.
                if (timeoutAt > System.currentTimeMillis()) {
                    return;
                }
                // The stake is multiplied by the winning bid; for example, 10 with a bid of 2
                // becomes 20.
                baseStake *= highestBid;
                landlordSeat = bidWinner;
                // Phase counts seats after the landlord in play order: for landlord seat 1 the
                // right seat plays next (1) and the left seat last (2).
                if (landlordSeat == 0) {
                    leftHand.phase = 0;
                    centerHand.phase = 1;
                    rightHand.phase = 2;
                } else if (landlordSeat == 1) {
                    leftHand.phase = 2;
                    centerHand.phase = 0;
                    rightHand.phase = 1;
                } else {
                    leftHand.phase = 1;
                    centerHand.phase = 2;
                    rightHand.phase = 0;
                }
                setState(11);
                extendTimeout(1000);
            }
            return;
        }
        else if (state == 14) {
            drawCards(GameCore.buffer);
            if (GameCore.keyPressed(262656)) {
                setState(6);
                return;
            }
            return;
        }
        else if (state == 11) {
            // Remove bid markers
            for (int i = 0; i < 3; i++) {
                // The bottom cards turn face up and then go to the landlord, and every hand is
                // recounted and the center re-laid to include them.
                tableView.bottomCards[i].hidden = false;
            }
            dealToSeat(landlordSeat);
            leftHand.recountRanks();
            rightHand.recountRanks();
            centerHand.recountRanks();
            layoutCenterCards();
            setState(12);
            extendTimeout(1000);
            return;
        }
        else if (state == 12) {
            // The center seat's turn flag is set even when a side seat is landlord, so the play
            // buttons are ready.
            centerTurn = true;
            choosingCard = true;
            updateCursor();
            // A left landlord plays at once. A center landlord waits for input in state 2. After a
            // right landlord leads, state 13 makes the left seat respond after 1 s, because
            // playRight does not call passTurn after a lead.
            if (landlordSeat == 0) {
                playLeft();
                setState(2);
            } else if (landlordSeat == 1) {
                setState(2);
            } else if (landlordSeat == 2) {
                if (playRight() > 0) {
                    setState(13);
                    extendTimeout(1000);
                } else {
                    setState(2);
                }
            }
            return;
        }
        else if (state == 13) {
            playLeft();
            setState(2);
            return;
        }
        else if (state == 2) {
            // In this state handleInput advances at most one seat per frame, and nothing moves
            // while a dialog is open.
            drawCards(GameCore.buffer);
            if (GameCore.dialogOpen) return;
            handleInput();
            // While MapScreen.toggled is set, key mask 16384 ends the round as a center win with
            // 50 extra points, and key mask 32768 flips the side hands between hidden and shown.
            if (MapScreen.toggled) {
                if (GameCore.keyPressed(16384)) {
                    endRound(1);
                    playerScore.total += 50;
                    return;
                }
                if (GameCore.keyPressed(32768)) {
                    sideHandsHidden = !sideHandsHidden;
                    // The second debug key hides or shows the side hands.
                    refreshTableCards(sideHandsHidden);
                    return;
                }
            }
            return;
        }
        else if (state == 15) {
            drawCards(GameCore.buffer);
            // The prompt waits until both the endRound message and any overlay have finished.
            if (messageId <= 0) {
                if (overlayPhase > 0) {
                    return;
                }
                
                // The prompt shows on 5 of every 10 ticks, so it blinks.
                if (GameCore.tickCount % 10 < 5) {
                    GameCore.drawText(GameCore.buffer, GameCore.getText(30, GameCore.stringTable), 120, 160, 33, 16777215, GameCore.font);
                }
                // The winning seat stored by endRound drives the score update before the result
                // animation.
                if (GameCore.keyPressed(262656)) {
                    updateScores(pendingBidSeat);
                    setState(3);
                    return;
                }
            }
            return;
        }
        else if (state == 3) {
            drawCards(GameCore.buffer);
            GameCore.shadeScreen(GameCore.buffer, GameCore.shadeColor);
            
            // After a win, animation 0 plays once and then animation 1 loops; keys are ignored for
            // the first 30 frames. After a loss, animation 2 plays and keys work after 10 frames.
            if (playerWonLast) {
                if (MapScreen.resultSprites.drawAnimated(GameCore.buffer, 0, 120, 160, 0, 0, 0, false)) {
                    MapScreen.resultSprites.drawAnimated(GameCore.buffer, 1, 120, 160, 0, 0, 0, true);
                    if (frameCounter >= 30 && GameCore.keyPressed(328192)) {
                        MapScreen.resultSprites.reset(0);
                        
                        setState(4);
                        GameCore.clearKeys();
                        return;
                    }
                } else return;
            } else {
                MapScreen.resultSprites.drawAnimated(GameCore.buffer, 2, 120, 160, 0, 0, 0, false);
                if (frameCounter >= 10 && GameCore.keyPressed(328192)) {
                    MapScreen.resultSprites.reset(2);
                    
                    setState(4);
                    GameCore.clearKeys();
                    return;
                }
            }
            return;
        }
        else if (state == 4) {
            // A key press here decides what follows the score table; drawBidPanel still draws at
            // the end of this frame whatever the choice.
            if (GameCore.keyPressed(328192)) {
                if (playerScore.total < 0) {
                    setState(5);
                } else if (GameCore.gameMode != 1) {
                    // Outside gameMode 1, reaching targetScore saves settings and progress and
                    // leaves the table for mode 11; a lower score starts the next round.
                    if (playerScore.total >= GameCore.targetScore) {
                        GameCore.releaseTable();
                        GameCore.saveSettings(true);
                        GameCore.saveProgress(true);
                        GameCore.gameMode = 0;
                        GameCore.nextMode = 11;
                        GameCore.subState = 5;
                        GameCore.leftOpponent = -1;
                        GameCore.rightOpponent = -1;
                        GameCore.enterScreen();
                        GameCore.modeChanged = true;
                        return;
                    }
                    setState(6);
                } else if (GameCore.gameMode == 1) {
                    // In gameMode 1 the total is saved every time. If an unlock happens, the state
                    // stays 4 with bonusShown set, and the next key press repeats the save and
                    // finds the unlock flag already set, so it clears bonusShown and starts a new
                    // round.
                    GameCore.savedScore = playerScore.total;
                    GameCore.storeScore();
                    GameCore.releaseTable();
                    GameCore.saveSettings(true);
                    GameCore.saveProgress(true);
                    
                    // The next level unlocks when level is below 6, savedScore meets
                    // unlockScores[level + 1] and progress entry 686 + level + 1 is still 0. For
                    // example, at level 2 the check uses unlockScores[3] and entry 689, and the
                    // new level is then marked in that entry.
                    if (GameCore.unlockLevel < 6 && GameCore.savedScore >= HandAnalyzer.unlockScores[GameCore.unlockLevel + 1] && GameCore.getTableValue(GameCore.progressData, 686 + GameCore.unlockLevel + 1) == 0) {
                        ++GameCore.unlockLevel;
                        GameCore.setTableValue(GameCore.progressData, 686 + GameCore.unlockLevel, 1);
                        bonusShown = true;
                    } else {
                        bonusShown = false;
                        setState(6);
                    }
                }
            }
            // Pass marks are cleared so none carry over into the drawn table or the next round.
            clearPassed();
            drawBidPanel(GameCore.buffer);
            return;
        }
        else if (state == 5) {
            // The bankrupt screen waits for a key, then rebuilds all three scores for the same
            // opponents and starts a new round.
            GameCore.fillRect(GameCore.buffer, 0, 0, 240, 320, 0);
            MapScreen.resultSprites.drawAnimated(GameCore.buffer, 3, 120, 160, 0, 0, 0, true);
            GameCore.drawTextBox(GameCore.buffer, GameCore.getText(100, GameCore.stringTable), 120, 190, 17, 16777215, GameCore.font, 200);
            if (GameCore.keyPressed(328192)) {
                resetTable(GameCore.leftOpponent, GameCore.rightOpponent);
                setState(6);
                return;
            }
            return;
        }
    }
    
    /**
     * Draws the score table over a shaded table, or the two unlock texts when bonusShown is set.
     * Rows for left, player and right are 24 pixels apart, with this round's delta at x 150 and
     * the running total at x 199.
     */
    private static void drawBidPanel(Graphics g) {
        drawCards(GameCore.buffer);
        GameCore.shadeScreen(g, GameCore.shadeColor);
        if (bonusShown) {
            String text1 = GameCore.getText(102, GameCore.stringTable);
            String text2 = GameCore.getText(106 + GameCore.unlockLevel, GameCore.stringTable);
            GameCore.drawTextBox(g, text1, 120, 160 - GameCore.bigFont.getHeight(), 3, 16777215, GameCore.bigFont, 220);
            GameCore.drawTextBox(g, text2, 120, 160 + GameCore.bigFont.getHeight(), 3, 16777215, GameCore.bigFont, 220);
            return;
        }
        
        // The name rows at y 155, 179 and 203 pair with the number rows at 148, 172 and 196.
        GameCore.sprites.draw(g, 109, 40, 103, 0, 0, 0);
        GameCore.drawText(g, GameCore.getText(leftScore.nameId, GameCore.stringTable), 81, 155, 3, 16711680, GameCore.font);
        GameCore.drawText(g, GameCore.getText(playerScore.nameId, GameCore.stringTable), 81, 179, 3, 16711680, GameCore.font);
        GameCore.drawText(g, GameCore.getText(rightScore.nameId, GameCore.stringTable), 81, 203, 3, 16711680, GameCore.font);
        
        MapScreen.drawNumber(g, leftScore.delta, 150, 148, 7, 5, false, -1, 0);
        MapScreen.drawNumber(g, playerScore.delta, 150, 172, 7, 5, false, -1, 0);
        MapScreen.drawNumber(g, rightScore.delta, 150, 196, 7, 5, false, -1, 0);
        
        MapScreen.drawNumber(g, leftScore.total, 199, 148, 7, 5, false, -1, 0);
        MapScreen.drawNumber(g, playerScore.total, 199, 172, 7, 5, false, -1, 0);
        MapScreen.drawNumber(g, rightScore.total, 199, 196, 7, 5, false, -1, 0);
        
        if (GameCore.tickCount % 10 < 5) {
            GameCore.drawText(GameCore.buffer, GameCore.getText(30, GameCore.stringTable), 120, 223, 17, 16777215, GameCore.font);
        }
    }
    
    // ############################
    // ### method to draw panel ###
    // ############################
    static void paintOverlay(Graphics g) {
        // While hand cards are being dealt, deal animation 5 plays with one of animations 6 to 10
        // on top. For the bottom cards, this method advances dealStep itself.
        if (state == 7) {
            if (dealStep >= 0 && dealStep < 51) {
                GameCore.sprites.drawAnimated(g, 5, 108, 144, 0, 0, 0, true);
                // Picks one animation per ten cards and stops at 10; for example, step 23 gives 8
                // and step 45 gives 10.
                int t = dealStep / 10 + 6;
                if (t > 10) {
                    t = 10;
                }
                GameCore.sprites.drawAnimated(g, t, 108, 144, 0, 0, 0, true);
            }
            else if (dealStep < 54) {
                // When bottom-card animation 11, 12 or 13 ends, it is reset and dealStep moves to
                // the next bottom card; step 54 follows the third.
                if (GameCore.sprites.drawAnimated(g, 11 + dealStep - 51, 108, 144, 0, 0, 0, false)) {
                    GameCore.sprites.reset(11 + dealStep - 51);
                    ++dealStep;
                }
            }
        }
        else if (state == 9) {
            // The four bid buttons sit 30 pixels apart from x 63 and appear only while it is the
            // center seat's turn and bidding is open. The highlighted button uses the next sprite
            // id.
            if (activeSeat == 1 && actionCount < 3) {
                GameCore.sprites.draw(g, 94, 120, 180, 0, 0, 0);
                int x = 63, y = 182;
                for (int i = 0; i < 4; i++) {
                    int idx = 95 + i * 2 + (selectedOption == i ? 1 : 0);
                    GameCore.sprites.draw(g, idx, x + i * 30, y, 0, 0, 0);
                }
            }
            for (int i = 0; i < 3; i++) {
                if (bidLevels[i] >= 0) {
                    GameCore.sprites.drawAnimated(g, 1 + (bidLevels[i] - 1), HandAnalyzer.bidMarkPositions[i * 2], HandAnalyzer.bidMarkPositions[i * 2 + 1], 0, 0, 0, true);
                }
            }
        }
        else if (state == 14) {
            GameCore.shadeScreen(g, GameCore.shadeColor);
            GameCore.drawTextBox(g, messageText, 120, 160, 3, 16777215, GameCore.bigFont, 220);
        }
        else if (state == 2) {
            // The three play buttons show only on the center's turn when no overlay or message
            // covers them. They sit 43 pixels apart from x 58, and a button is drawn highlighted
            // only in button mode.
            if (centerTurn && overlayPhase <= 0 && messageId <= 0) {
                GameCore.sprites.draw(g, 94, 120, 223, 0, 0, 0);
                int x = 58, y = 228;
                for (int i = 0; i < 3; i++) {
                    int idx = 114 + i * 2;
                    if (!choosingCard && selectedOption == i) {
                        idx += 1;
                    }
                    GameCore.sprites.draw(g, idx, x + i * 43, y, 0, 0, 0);
                }
                if (choosingCard) {
                    GameCore.sprites.draw(g, 113, cursorX, cursorY, 2, 0, 0);
                }
                if (cannotBeat) {
                    GameCore.sprites.draw(g, 130, 120, 203, 0, 0, 0);
                }
            }
            // landlordMarkPositions and bidMarkPositions hold an x, y pair per seat at indexes
            // seat * 2 and seat * 2 + 1.
            if (landlordSeat >= 0 && landlordSeat < 3) {
                GameCore.sprites.drawAnimated(g, 0, HandAnalyzer.landlordMarkPositions[landlordSeat * 2], HandAnalyzer.landlordMarkPositions[landlordSeat * 2 + 1], 0, 0, 0, true);
            }
            for (int i = 0; i < 3; i++) {
                if (passedSeats[i]) {
                    GameCore.sprites.draw(g, 118, HandAnalyzer.bidMarkPositions[i * 2], HandAnalyzer.bidMarkPositions[i * 2 + 1], 0, 0, 0);
                }
            }
        }

        // An overlay effect takes priority, and the message bubble is handled only once no overlay
        // is running.
        if (overlayPhase > 0) {
            ++overlayTimer;
            if (overlayKind == 2 || overlayKind == 3) {
                if (overlayKind == 3) {
                    MapScreen.effectSprites.drawAnimated(g, 2, overlayX, 80, 0, 0, 0, false);
                    MapScreen.effectSprites.drawAnimated(g, 2, overlayX, 240, 0, 0, 0, false);
                } else {
                    MapScreen.effectSprites.drawAnimated(g, 2, overlayX, 160, 0, 0, 0, false);
                }
                // Moves 10 pixels per frame from x 0, so a pass ends after 31 frames once x passes
                // 300.
                overlayX += 10;
                if (overlayX > 300) {
                    overlayTimer = 0;
                    --overlayPhase;
                }
            } else if (overlayKind == 0 || overlayKind == 1) {
                // Kinds 0 and 1 end a pass when effect animation 1 reports it has finished. Kind 1
                // starts with two passes, so it plays twice.
                if (MapScreen.effectSprites.drawAnimated(g, 1, 120, 160, 0, 0, 0, false)) {
                    MapScreen.effectSprites.reset(1);
                    overlayTimer = 0;
                    --overlayPhase;
                }
            }
        } else if (messageId > 0) {
            if (messageSprite >= 0) {
                // The portrait slides in at y 320 until messageX reaches 120. The text bubble is
                // then shown for 30 more frames before resetOverlay clears it.
                portraitSprite.drawAnimated(g, messageSprite, messageX, 320, 0, 0, 0, false);
                if (messageX < 120) {
                    messageX += 20;
                } else {
                    ++overlayTimer;
                    if (overlayTimer > 30) {
                        resetOverlay();
                    } else {
                        messageX = 120;
                        String text = GameCore.getText(messageId, GameCore.stringTable);
                        // The line count at a width of 110 picks the bubble sprite and the text
                        // offset; for example, 2 lines use sprite 122 and half of
                        // bubbleOffsets[1].
                        int line = GameCore.countLines(text, GameCore.font, 110);
                        int spriteId = 121 + line - 1;
                        int y = 160 + HandAnalyzer.bubbleOffsets[line - 1] / 2;
                        MapScreen.bubbleSprites.draw(g, spriteId, 100, 160, 0, 0, 0);
                        GameCore.drawTextBox(g, text, 110, y, 6, 0, GameCore.font, 110);
                    }
                }
            } else {
                // With no portrait, the message only times out.
                ++overlayTimer;
                if (overlayTimer > 30) {
                    resetOverlay();
                }
            }
        }
    }
    
    /**
     * A negative backdropType draws just a 240 by 232 outline (black for -1, white for other
     * values), type 7 fills the screen black, and any other value draws the background image. The
     * left opponent's portrait frame is drawn when that opponent id is 0 to 7.
     */
    static void paintBackground(Graphics g) {
        if (backdropType < 0) {
            if (backdropType == -1) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            g.drawRect(0, 0, 240, 232);
        } else if (backdropType == 7) {
            GameCore.fillRect(g, 0, 0, 240, 320, 0);
        } else {
            GameCore.backgroundSprites.draw(g, 0, 0, 0, 0, 0, 0);
        }
        if (GameCore.leftOpponent >= 0 && GameCore.leftOpponent <= 7) {
            Animation animation = new Animation(portraitSprite, 148, 350);
            animation.setFrame(GameCore.portraitSet * 4 + 0);
            animation.paint(g);
        }
    }

    /**
     * The sprite sheet is loaded only once, while table images are loaded on every call.
     */
    private static void loadSprites() {
        if (GameCore.sprites == null) {
            GameCore.sprites = GameCore.createAnim(GameCore.loadResource("/sprite", 0));
        }
        GameCore.loadTableImages();
    }
    
    /**
     * Each suit has 13 face sprites for ranks 3 to 15, starting at 29, 42, 55 and 68; for example,
     * suit 2 rank 10 uses 55 + 7 = 62. The rank 16 cards of suits 0 and 1 use 81 and 82, and any
     * hidden card uses back sprite 5.
     */
    private static void drawCard(Graphics g, int x, int y, Card card, boolean hidden) {
        int spriteId;
        if (hidden) {
            spriteId = 5;
        } else {
            int base = 29;
            if (card.suit == 1) {
                base = 42;
            } else if (card.suit == 2) {
                base = 55;
            } else if (card.suit == 3) {
                base = 68;
            }
            spriteId = base + (card.rank - 3);
            if (card.rank == 16 && card.suit == 0) {
                spriteId = 81;
            } else if (card.rank == 16 && card.suit == 1) {
                spriteId = 82;
            }
        }
        GameCore.sprites.draw(g, spriteId, x, y, 0, 0, 0);
    }
    
    // sorts the center hand and shows all its cards
    private static int sortCenterHand() {
        // All current cards end up visible; the first loop only clears the flags before they are
        // set again. Always returns 1.
        centerHand.sortHand();
        // reset all sprite visibility
        for (int i = 0; i < centerHand.handSize; i++) {
            tableView.centerCards[i].visible = false;
        }
        for (int i = 0; i < centerHand.handSize; i++) {
            tableView.centerCards[i].visible = true;
        }
        return 1;
    }
    
    // gives the three bottom cards to the given seat
    private static int dealToSeat(int seat) {
        // Copies the bottom cards into slots 17 to 19, so the seat must still hold exactly 17
        // cards. Side hands get their rank counts raised here, and the center hand is sorted
        // instead; state 11 recounts all hands afterwards anyway.
        drawCards(GameCore.buffer);
        
        Card c1 = new Card(deck[51].suit, deck[51].rank);
        Card c2 = new Card(deck[52].suit, deck[52].rank);
        Card c3 = new Card(deck[53].suit, deck[53].rank);
        
        if (seat == 0) {
            leftHand.handTiles[17] = c1;
            leftHand.handSize++;
            leftHand.handTiles[18] = c2;
            leftHand.handSize++;
            leftHand.handTiles[19] = c3;
            leftHand.handSize++;
            // recount
            leftHand.rankCounts[leftHand.handTiles[17].rank]++;
            leftHand.rankCounts[leftHand.handTiles[18].rank]++;
            leftHand.rankCounts[leftHand.handTiles[19].rank]++;
        } else if (seat == 1) {
            centerHand.handTiles[17] = c1;
            centerHand.handSize++;
            centerHand.handTiles[18] = c2;
            centerHand.handSize++;
            centerHand.handTiles[19] = c3;
            centerHand.handSize++;
            sortCenterHand();
        } else if (seat == 2) {
            rightHand.handTiles[17] = c1;
            rightHand.handSize++;
            rightHand.handTiles[18] = c2;
            rightHand.handSize++;
            rightHand.handTiles[19] = c3;
            rightHand.handSize++;
            rightHand.rankCounts[rightHand.handTiles[17].rank]++;
            rightHand.rankCounts[rightHand.handTiles[18].rank]++;
            rightHand.rankCounts[rightHand.handTiles[19].rank]++;
        }
        leftHand.sortHand();
        rightHand.sortHand();
        drawCards(GameCore.buffer);
        return 1;
    }
    
    private static int finishCenterPlay() {
        int putOnBoard = 0;
        // mark the selected cards (y == 261) as played
        centerHand.resultCount = 0;
        // Raised cards are the ones playCenter has just copied into meldTiles.
        for (int i = 0; i < centerHand.handSize; i++) {
            if (tableView.centerCards[i].y == 261) {
                tableView.centerCards[i].visible = false;
                // The played tile gets suit 4 and rank 17, a value outside the deck's 0..3 and
                // 3..16. This marks it as gone before sortCenterHand sorts the hand.
                centerHand.handTiles[i].suit = 4;
                centerHand.handTiles[i].rank = 17;
                centerHand.resultCount++;
            }
        }
        putOnBoard = centerHand.resultCount;
        // center the played cards
        int centerX = 240;  
        int cardWidth = 11;  
        // The played cards use the same spacing as the hand; for example, 3 cards are 2 * 11 + 24
        // = 46 wide and start at x 97.
        int totalWidth = (putOnBoard - 1) * cardWidth + 24;
        int startX = (centerX - totalWidth) / 2;

    	for (int meldindex = 0; meldindex < putOnBoard; meldindex++) {
	        tableView.centerPlayed[meldindex].x = startX + meldindex * cardWidth;
	    }
        
        // Raised sprites are lowered before sorting so no played position stays marked.
        for (int i = 0; i < centerHand.handSize; i++) {
            if (tableView.centerCards[i].y == 261) {
                tableView.centerCards[i].y += 7;
            }
        }
        for (int i = 0; i < centerHand.handSize; i++) {
            tableView.centerCards[i].visible = true;
        }
        sortCenterHand();
        layoutCenterCards();
        // The overlay depends on result.type: type 4 runs kind 0, a type 2 of rank 16 runs kind 1,
        // and types of 222 and up run kind 2, or kind 3 from 2222.
        if (centerHand.result.type == 4) {
            startOverlay(0);
            GameCore.playSound(12, 1);
        } else if (centerHand.result.type == 2 && centerHand.result.rank == 16) {
            startOverlay(1);
            GameCore.playSound(12, 2);
        } else if (centerHand.result.type >= 222) {
            if (centerHand.result.type >= 2222) {
                startOverlay(3);
            } else {
                startOverlay(2);
            }
        }
        // Clears the hint, counts the play for endRound, and hands the turn to the right seat.
        lastHint = null;
        centerHand.playCount++;
        tableView.selectedCount = 0;
        centerTurn = false;
        activeSeat = 2;
        return 1;
    }
    
    /**
     * Moves the previous meld into the scratchTiles history and counts resultCount down to zero;
     * the history keeps at most 20 cards, but discardedCount still grows.
     */
    private static int discardCenterCards() {
        int oldResultCount = centerHand.resultCount;
        for (int i = 0; i < oldResultCount; i++) {
            centerHand.resultCount--;
            if (centerHand.discardedCount >= 20) {
                new StringBuffer().append("error!!!!!!m_pCenterCards.m_nDiscardedCounter: ").append(centerHand.discardedCount).toString();
            } else {
                centerHand.scratchTiles[centerHand.discardedCount] = centerHand.meldTiles[i];
            }
            centerHand.discardedCount++;
        }
        drawCards(GameCore.buffer);
        return 1;
    }
    
    /**
     * Records each played rank in discardCounts, then adds a taunt, an overlay and a sound that
     * depend on result.type and rank. The taunt band is 1 when the right seat is landlord and 0
     * otherwise.
     */
    private static int finishLeftPlay() {
        
        int oldResultCount = leftHand.resultCount;
        int i;
        for (i = 0; i < oldResultCount; i++) {
            // Ranks from the meld are counted once per card; for example, a meld of two 7s adds 2
            // at index 7.
            discardCounts[leftHand.meldTiles[i].rank]++;
        }
        leftHand.resultCount = 0;
        for (i = 0; i < oldResultCount; i++) {
            leftHand.resultCount++;
        }
        
        if (leftHand.result.type == 4 || (leftHand.result.type == 2 && leftHand.result.rank == 16)) {
            if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, randomBonus(1));
            } else {
                showMessage(GameCore.leftOpponent, -1, randomBonus(0));
            }
            startOverlay(0);
            GameCore.playSound(12, 1);
        }
        else if (leftHand.result.type == 2 && leftHand.result.rank == 16) {
            startOverlay(1);
            GameCore.playSound(12, 2);
        }
        else if (leftHand.result.type >= 222) {
            if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, randomBonus(1));
            } else {
                showMessage(GameCore.leftOpponent, -1, randomBonus(0));
            }

            if (leftHand.result.type >= 2222) {
                startOverlay(3);
            }
            else {
                startOverlay(2);
            }

        }
        else if ((leftHand.result.type == 1 && leftHand.result.rank == 16)
        || ((leftHand.result.type == 31 || leftHand.result.type == 32) && leftHand.result.rank >= 13)
        || (leftHand.result.type == 32 && leftHand.result.rank >= 14)) {
            if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, randomBonus(1));
            } else {
                showMessage(GameCore.leftOpponent, -1, randomBonus(0));
            }
        }
        
        // Clears the left pass mark and hands the turn to the center seat.
        leftHand.playCount++;
        passedSeats[0] = false;
        activeSeat = 1;
        
        return 1;
    }
    
    /**
     * Moves the previous left meld into the scratch history before a new move.
     */
    private static int discardLeftCards() {
        int oldResultCount = leftHand.resultCount;
        for (int i = 0; i < oldResultCount; i++) {
            leftHand.resultCount--;
            leftHand.scratchTiles[leftHand.discardedCount] = leftHand.meldTiles[i];
            leftHand.discardedCount++;
        }
        drawCards(GameCore.buffer);
        return 1;
    }
    
    /**
     * Works like finishLeftPlay without taunts. The 1 s delay keeps the right seat's cards on view
     * before the left seat moves.
     */
    private static int finishRightPlay() {
        
        int oldResultCount = rightHand.resultCount;
        int i;
        for (i = 0; i < oldResultCount; i++) {
            discardCounts[rightHand.meldTiles[i].rank]++;
        }
        rightHand.resultCount = 0;
        for (i = 0; i < oldResultCount; i++) {
            rightHand.resultCount++;
        }
        
        // The overlay depends on result.type in the same way as for the center seat.
        if (rightHand.result.type == 4) {
            startOverlay(0);
            GameCore.playSound(12, 1);
        }
        else if (rightHand.result.type == 2 && rightHand.result.rank == 16) {
            startOverlay(1);
            GameCore.playSound(12, 2);
        }
        else if (rightHand.result.type >= 222) {
            if (rightHand.result.type >= 2222) {
                startOverlay(3);
            }
            else {
                startOverlay(2);
            }
        }

        rightHand.playCount++;
        // The turn goes to the left seat here, since a right lead does not call passTurn.
        extendTimeout(1000);
        passedSeats[2] = false;
        activeSeat = 0;
        
        return 1;
    }
    
    private static int discardRightCards() {
        int oldResultCount = rightHand.resultCount;
        for (int i = 0; i < oldResultCount; i++) {
            rightHand.resultCount--;
            rightHand.scratchTiles[rightHand.discardedCount] = rightHand.meldTiles[i];
            rightHand.discardedCount++;
        }
        drawCards(GameCore.buffer);
        return 1;
    }
    
    /**
     * Draws the opponent portraits and totals and the top bar. In state 9 the bar shows a bidding
     * sprite, in state 0 a title text, and otherwise the stake and multiplier. The player's total
     * is hidden during the result animation in state 3, and the target is shown only outside
     * gameMode 1.
     */
    private static void drawScoreboard(Graphics g) {
        GameCore.portraits.draw(g, 18, 5, 34, 0, 0, 0);
        GameCore.portraits.draw(g, leftScore.avatar, 5, 34, 0, 0, 0);
        GameCore.portraits.draw(g, 18, 200, 34, 0, 0, 0);
        GameCore.portraits.draw(g, rightScore.avatar, 200, 34, 0, 0, 0);
        
        GameCore.sprites.draw(g, 103, 0, 70, 0, 0, 0);
        GameCore.sprites.draw(g, 103, 188, 70, 0, 0, 0);
        
        MapScreen.drawNumber(g, leftScore.total, 50, 72, 9, 0, false, 3, 0);
        MapScreen.drawNumber(g, rightScore.total, 238, 72, 9, 0, false, 3, 0);
        
        GameCore.sprites.draw(g, 104, 0, 0, 0, 0, 0);
        
        if (GameCore.gameMode != 1) {
            GameCore.sprites.draw(g, 105, 5, 0, 0, 0, 0);
            MapScreen.drawNumber(g, GameCore.targetScore, 35, 4, 7, 0, true, 3, 0);
        }
        if (state == 9) {
            GameCore.sprites.draw(g, 129, 103, 0, 0, 0, 0);
        } else if (state == 0) {
            GameCore.drawText(g, GameCore.getText(155, GameCore.stringTable), 120, 0, 17, 13075175, GameCore.font);
        } else {
            GameCore.sprites.draw(g, 106, 120, 0, 0, 0, 0);
            MapScreen.drawNumber(g, baseStake, 150, 4, 7, 0, true, 1, 0);
            GameCore.sprites.draw(g, 107, 80, 0, 0, 0, 0);
            MapScreen.drawNumber(g, multiplier, 110, 4, 7, 0, true, 1, 0);
        }
        if (state != 3) {
            GameCore.sprites.draw(g, 108, 170, 0, 0, 0, 0);
            MapScreen.drawNumber(g, playerScore.total, 200, 4, 7, 0, true, 3, 0);
        }
    }
    
    private static int drawCards(Graphics g) {
        // The scoreboard always goes to GameCore.buffer. Cards are drawn in this order: left hand,
        // left meld, right hand, right meld, center meld, center hand, bottom cards; later ones
        // cover earlier ones.
        drawScoreboard(GameCore.buffer);
        // draw left side hand
        if (cardsRevealed) {
            for (int i = 0; i < leftHand.handSize; i++)
                if (tableView.leftCards[i].visible)
                    drawCard(g, 
                             tableView.leftCards[i].x, 
                             tableView.leftCards[i].y,
                            leftHand.handTiles[i], 
                            tableView.leftCards[i].hidden
                        );
        }
        
        // revealed left meld
        for (int i = 0; i < leftHand.resultCount; i++) {
            if (tableView.leftPlayed[i].visible){
                drawCard(
                    g, 
                    tableView.leftPlayed[i].x, 
                    tableView.leftPlayed[i].y, 
                    leftHand.meldTiles[i], 
                    false
                );
            }
        }
        
        // draw right hand
        if (cardsRevealed) {
            for (int i = 0; i < rightHand.handSize; i++)
                if (tableView.rightCards[i].visible)
                    drawCard(g, 
                        tableView.rightCards[i].x, 
                        tableView.rightCards[i].y, 
                        rightHand.handTiles[i], 
                        tableView.rightCards[i].hidden
                    );
        }
        
        // revealed right meld
        for (int i = 0; i < rightHand.resultCount; i++) {
            if (tableView.rightPlayed[i].visible)
            	drawCard(g, 
                    tableView.rightPlayed[i].x, 
                    tableView.rightPlayed[i].y, 
                    rightHand.meldTiles[i], 
                    false
                );
        }
        
        // The center seat's last meld is drawn only when it is not the center's turn.
        if (!centerTurn) {
        	// draw meld cards
	        for (int i = 0; i < centerHand.resultCount; i++) {
	        	if (tableView.centerPlayed[i].visible){
		            drawCard(
		                g, 
		                tableView.centerPlayed[i].x, 
		                tableView.centerPlayed[i].y, 
		                centerHand.meldTiles[i], 
		                false
		            );
	        	}
	        }
        }
        
        for (int i = 0; i < centerHand.handSize; i++) {
            if (tableView.centerCards[i].visible){
                drawCard(g, 
                	tableView.centerCards[i].x,
                    tableView.centerCards[i].y, 
                    centerHand.handTiles[i], 
                    false
                );
            }
        }
        
        // Bottom cards are read straight from deck slots 51 to 53 and stay face down until state
        // 11 clears hidden.
        for (int i = 0; i < 3; i++) {
            if (tableView.bottomCards[i].visible)
                drawCard(g, 
                	tableView.bottomCards[i].x, 
                	tableView.bottomCards[i].y,
                	deck[51 + i], 
                	tableView.bottomCards[i].hidden
                );
        }
        // Always returns -1.
        return -1;
    }

    /**
     * Called with the opponent ids; -1 falls back to 0 and 3. Every Score starts from 100, and in
     * gameMode 1 the player's total comes from savedScore.
     */
    static void resetTable(int playerStartScore, int resetScore) {
        if (playerStartScore == -1) playerStartScore = 0;
        if (resetScore == -1) resetScore = 3;
        playerScore = new Score(-1, 100);
        leftScore = new Score(playerStartScore, 100);
        rightScore = new Score(resetScore, 100);
        if (GameCore.gameMode == 1) {
            // A savedScore of 0 or less is first set to 100 and then copied into the total.
            if (GameCore.savedScore <= 0) GameCore.savedScore = 100;
                playerScore.total = GameCore.savedScore;
        }
    }
    
    /**
     * Sprites, deck objects, hands and tableView must exist before updateCursor, which reads
     * centerHand and the center card sprites. Story matches start at the intro text in state 0;
     * others go straight to state 6.
     */
    public static void initGame() {
        loadSprites();
        backdropType = 0;
        for (int i = 0; i < 54; i++) {
            deck[i] = new Card();
        }
        leftHand = new HandEvaluator();
        centerHand = new HandEvaluator();
        rightHand = new HandEvaluator();
        leftHand.mode = 0;
        centerHand.mode = 1;
        rightHand.mode = 2;
        tableView = new TableView();
        updateCursor();
        if (MapScreen.storyMatch) {
            setState(0);
            MapScreen.messageText = GameCore.getText(335, GameCore.stringTable);
            MapScreen.messagePages = MapScreen.measureText(GameCore.font, 228);
            MapScreen.messageIndex = 0;
        } else {
            setState(6);
        }
        pendingBidSeat = 1; // the center player opens the first bidding
        GameCore.onTableStart();
    }
    
    private static void resetRound() {
        roundCount++;
        selectedOption = 0;
        landlordSeat = -1;
        firstTurn = -1;
        // Resets multiplier and stake for each new round, so doubling from the last round does not
        // carry over.
        multiplier = 1;
        if(GameCore.gameMode == 1){
            baseStake = 1;
        }
        else {
            baseStake = 10;
        }
        centerTurn = false;

        centerMoves = 0;
        cardsRevealed = true;
        // New empty hands drop all cards, melds and phases from the last round.
        leftHand = new HandEvaluator();
        centerHand = new HandEvaluator();
        rightHand = new HandEvaluator();
        leftHand.mode = 0;
        centerHand.mode = 1;
        rightHand.mode = 2;

        for (int i = 0; i < 17; i++) {
            discardCounts[i] = 0;
        }
        tableView.deckPile.visible = true;
        // Sprites are rebuilt before the visibility flags below are cleared, since the rebuilt
        // ones replace the old objects.
        refreshTableCards(! alternateDeal);
        for (int i = 0; i < 17; i++) {
            tableView.centerCards[i].visible = false;
            tableView.leftCards[i].visible = false;
            tableView.rightCards[i].visible = false;
        }
        for (int i = 0; i < 3; i++) {
            tableView.bottomCards[i].visible = false;
            tableView.bottomCards[i].hidden = true;
        }
        // With the new empty center hand, no sprites are created here, and updateCursor puts the
        // cursor on index 0.
        layoutCenterCards();

        clearPassed();
        for (int i = 0; i < 3; i++) bidLevels[i] = -1;
        cannotBeat = false;
        overlayPhase = 0;
        messageId = -1;
    }
    
    private static void endRound(int bidResult) {
        // bidResult is the seat that emptied its hand. It becomes the next first bidder and,
        // through state 15, the winner passed to updateScores.
        pendingBidSeat = bidResult;
        
        // Taunts depend on who won and who is landlord, always voiced by the left opponent; ids 0
        // and 208 are shown as they are.
        if (bidResult == 0){
            if (leftHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, randomBonus(0));
            }
            else if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, randomBonus(1));
            }
        }
        else if (bidResult == 1) {
            if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, 0);
            }
            else {
                showMessage(GameCore.leftOpponent, -1, 208);
            }
        } else if (bidResult == 2) {
            if (rightHand.phase == 0) {
                showMessage(GameCore.leftOpponent, -1, 208);
            }
        }
        
        // celebrate check
        if (leftHand.playCount > 1 && rightHand.playCount > 1 && centerHand.playCount > 1){}
        else if ((leftHand.phase == 0 && leftHand.playCount == 1 && bidResult != 0) 
                || (rightHand.phase == 0 && rightHand.playCount == 1 && bidResult != 2) 
                || (centerHand.phase == 0 && centerHand.playCount == 1 && bidResult != 1)
        ){
            // Doubles when the landlord played only once and did not win; for example, a left
            // landlord with one play and a center win turns multiplier 4 into 8.
            showMessage(GameCore.leftOpponent, -1, 206);
            multiplier *= 2;
            startOverlay(1);
            GameCore.playSound(12, 2);
        }
        else if ((leftHand.phase == 0 && centerHand.playCount == 0 && rightHand.playCount == 0) 
                || (rightHand.phase == 0 && centerHand.playCount == 0 && leftHand.playCount == 0)
                || (centerHand.phase == 0 && leftHand.playCount == 0 && rightHand.playCount == 0)
        ){
            // Doubles when the landlord won while both other seats never played.
            showMessage(GameCore.leftOpponent, -1, 205);
            multiplier *= 2;
            startOverlay(1);
            GameCore.playSound(12, 2);
        }
        
        // All hands are shown face up with wide spacing for the end-of-round view.
        cardsRevealed = true;

        // State 15 waits for the message and overlay, then for a key.
        setState(15);
        GameCore.clearKeys();
        refreshTableCards(false);
        activeSeat = -1;
        centerTurn = false;
    }
    
    // buildDeck & shuffle
    private static void buildDeck() {
        // Slots 0 to 51 get ranks 3 to 15 in all four suits, four slots per rank. Slots 52 and 53
        // get the two rank 16 cards.
        int rank = 3;
        int j = 0;
        while (j <= 12) {
            deck[j * 4 + 0].suit = 0; deck[j * 4 + 0].rank = rank;
            deck[j * 4 + 1].suit = 1; deck[j * 4 + 1].rank = rank;
            deck[j * 4 + 2].suit = 2; deck[j * 4 + 2].rank = rank;
            deck[j * 4 + 3].suit = 3; deck[j * 4 + 3].rank = rank;
            rank++;
            j++;
        }
        deck[52].suit = 1; deck[52].rank = 16;
        deck[53].suit = 0; deck[53].rank = 16;
        
        // Each position is swapped with a random position. stackDeck then changes the result only
        // for story matches or when stackSecondRank is set.
        for (int k = 0; k < 54; k++) {
            int idx = Math.abs(GameCore.rng.nextInt()) % 54;
            Card temp = deck[k];
            deck[k] = deck[idx];
            deck[idx] = temp;
        }
        stackDeck();
    }
    
    // puts the cursor on the first or last card depending on reverseDirection
    private static void updateCursor() {
        // An empty hand forces index 0. Otherwise the cursor goes to the first card when
        // reverseDirection is set and to the last card when it is not.
        if (reverseDirection || centerHand.handSize == 0)
            cursorIndex = 0;
        else
            cursorIndex = centerHand.handSize - 1;
        setCursorFromTable();
    }
    
    // moves the cursor one card on after a selection, stopping at the end of the hand
    private static void moveCursorNext() {
        // Advances one card (rightwards when reverseDirection is set, leftwards otherwise) and
        // stays on the end card instead of wrapping.
        if (reverseDirection) {
            if (cursorIndex == centerHand.handSize - 1) {
                cursorX = tableView.centerCards[cursorIndex].x - 1;
                cursorY = tableView.centerCards[cursorIndex].y + 0;
            } else {
                cursorIndex++;
                cursorX = tableView.centerCards[cursorIndex].x - 1;
                cursorY = tableView.centerCards[cursorIndex].y + 0;
            }
        } else {
            if (cursorIndex == 0) {
                cursorX = tableView.centerCards[cursorIndex].x - 1;
                cursorY = tableView.centerCards[cursorIndex].y + 0;
            } else {
                cursorIndex--;
                cursorX = tableView.centerCards[cursorIndex].x - 1;
                cursorY = tableView.centerCards[cursorIndex].y + 0;
            }
        }
    }
    
    // true when the center hand cannot beat the cards on the table
    private static boolean centerCannotBeat() {
        // The left seat's meld is checked before the right seat's. With nothing on the table the
        // center can always lead, so the result is false.
        centerHand.resultCount = 0;
        Meld smallMeld = null;
        if (leftHand.result.type != 0) {
            smallMeld = leftHand.result;
        } else if (rightHand.result.type != 0) {
            smallMeld = rightHand.result;
        }
        if (smallMeld == null) return false;
        centerHand.recountRanks();
        centerHand.buildCandidates();
        // tryCompleteWith fills the hand's result fields, so resultCount is cleared again so the
        // check leaves no meld behind.
        int possible = centerHand.tryCompleteWith(smallMeld);
        centerHand.resultCount = 0;
        if (possible > 0) return false;
        return true;
    }
    
    private static void pickCenterCards() {
        Meld smallMeld = null;
        if (leftHand.result.type != 0) {
            smallMeld = leftHand.result;
        } else if (rightHand.result.type != 0) {
            smallMeld = rightHand.result;
        }
        if (smallMeld == null) {
            return;
        }
        // A previous hint is beaten instead of the table, so each new hint is a larger candidate.
        Meld use = smallMeld;
        if (lastHint != null)
            use = lastHint;
        centerHand.recountRanks();
        centerHand.buildCandidates();
        // If nothing beats the last hint, the search restarts from the table meld, which cycles
        // back to the smallest answer.
        int possible = centerHand.tryCompleteWith(use);
        // If the last hint can't be beaten any more, fall back to the cards on the table
        if (lastHint != null && possible == 0) {
            possible = centerHand.tryCompleteWith(smallMeld);
        }
        // Lowers any current selection, then for each rank in shape raises that many resting cards
        // of that rank. For example, shape[5] = 2 raises the first two unraised 5s.
        if (possible > 0) {
            for (int i = 0; i < centerHand.handSize; i++) {
                if (tableView.centerCards[i].y == 261) {
                    tableView.centerCards[i].y += 7;
                }
            }
            lastHint = centerHand.result;
            tableView.selectedCount = centerHand.resultCount;
            for (int rank = 3; rank <= 16; rank++) {
                if (centerHand.shape[rank] > 0) {
                    int cnt = centerHand.shape[rank];
                    for (int pos = 0; pos < centerHand.handSize; pos++) {
                        // For a type 1 meld of rank 16 only the card whose suit matches the result
                        // is raised, keeping the two rank 16 cards apart.
                        if (centerHand.handTiles[pos].rank == rank && (!(centerHand.result.type == 1 && rank == 16) || centerHand.handTiles[pos].suit == centerHand.result.suit)) {
                            if (tableView.centerCards[pos].y == 268) {
                                tableView.centerCards[pos].y -= 7;
                                cursorIndex = pos;
                                cnt--;
                                if (cnt == 0) break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static int handleInput() {
        boolean forcePlay = false;
        // Input is read only on the center's turn. The side seats' moves further down still run
        // every frame.
        if (centerTurn) {
            if (choosingCard) {
                activeSeat = -1;

                // Key mask 65 switches to the buttons and preselects play when cards are raised,
                // pass when cannotBeat is set, and hint otherwise.
                if (GameCore.keyPressed(65)) {
                    choosingCard = false;
                    if (tableView.selectedCount > 0) {
                        selectedOption = 0;
                    } else if (cannotBeat) {
                        selectedOption = 2;
                    } else {
                        selectedOption = 1;
                    }
                } else if (GameCore.keyPressed(260)) {
                    // Moving past either end wraps to the other end of the hand.
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = centerHand.handSize - 1;
                    }
                    setCursorFromTable();
                } else if (GameCore.keyPressed(1032)) {
                    cursorIndex++;
                    if (cursorIndex >= centerHand.handSize) {
                        cursorIndex = 0;
                    }
                    setCursorFromTable();
                } else if (tableView.centerCards[cursorIndex].y != 261) {
                    // Key mask 262656 toggles the card under the cursor by 7 pixels, keeps
                    // selectedCount in step, and moves the cursor on.
                    if (GameCore.keyPressed(262656)) {
                        tableView.centerCards[cursorIndex].y -= 7;
                        tableView.selectedCount++;
                        moveCursorNext();
                    }
                } else if (tableView.centerCards[cursorIndex].y == 261) {
                    if (GameCore.keyPressed(262656)) {
                        tableView.centerCards[cursorIndex].y += 7;
                        tableView.selectedCount--;
                        moveCursorNext();
                    }
                }
            } else {
                // In button mode key masks 260 and 1032 cycle through the three buttons, and key
                // mask 4098 returns to the cards.
                moveSelection(3);
                if (GameCore.keyPressed(4098)) {
                    setCursorFromTable();
                    choosingCard = true;
                } else if (GameCore.keyPressed(262656)) {
                    // Play with nothing raised goes back to card choice instead of playing.
                    if (selectedOption == 0) {
                        if (tableView.selectedCount > 0) {
                            forcePlay = true;
                        } else {
                            choosingCard = true;
                        }
                    } else if (selectedOption == 1) {
                        pickCenterCards();
                        forcePlay = false;
                    } else if (selectedOption == 2) {
                        // Pass lowers the selection and plays with an empty selection, which
                        // playCenter treats as a pass.
                        forcePlay = true;
                        centerHand.resultCount = 0;
                        tableView.selectedCount = 0;
                        choosingCard = true;
                        for (int i = 0; i < centerHand.handSize; i++) {
                            if (tableView.centerCards[i].y == 261) {
                                tableView.centerCards[i].y += 7;
                            }
                        }
                    }
                }
            }
        }
        // The play and pass keys act only on the center's turn. The pass key (mask 128) clears
        // the selection before playing, so playCenter treats the play as a pass.
        if (forcePlay || centerTurn && (GameCore.keyPressed(32) || GameCore.keyPressed(128))) {
            // Key mask 128 clears the selection, so the play that follows counts as a pass.
            if (GameCore.keyPressed(128)) {
                tableView.selectedCount = 0;
                centerHand.resultCount = 0;
                for (int i = 0; i < centerHand.handSize; i++) {
                    if (tableView.centerCards[i].y == 261) {
                        tableView.centerCards[i].y += 7;
                    }
                }
            } else {
                // Key mask 32 with nothing selected is ignored and returns 0.
                if (GameCore.keyPressed(32) && tableView.selectedCount == 0) {
                    GameCore.clearKeys();
                    return 0;
                }
                clearPassed();
            }
            GameCore.clearKeys();
            // Whichever path led here, the center seat acts this frame.
            activeSeat = 1;
            if (!forcePlay) {
                forcePlay = true;
            } else {
                updateCursor();
            }
        }
        // Only one seat acts per frame. The side seats act when activeSeat names them, paced by
        // the delays their plays set. The method returns 0 when the center play key was ignored or
        // a side seat's play ended the round.
        if (forcePlay && activeSeat == 1) {
            playCenter();
        } else if (activeSeat == 2) {
            if (playRight() == 0) {
                return 0;
            }
        } else if (activeSeat == 0 && playLeft() == 0) {
            return 0;
        }
        return 1;
    }
    
    /**
     * Follows the card's current y, so the cursor rises with a selected card.
     */
    private static void setCursorFromTable() {
        cursorX = tableView.centerCards[cursorIndex].x - 1;
        cursorY = tableView.centerCards[cursorIndex].y + 0;
    }
    
    /**
     * Wraps both ways; for example, with 3 options, moving back from 0 gives 2.
     */
    private static void moveSelection(int maxSelection) {
        if (GameCore.keyPressed(260)) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = maxSelection - 1;
            }
        } else if (GameCore.keyPressed(1032)) {
            selectedOption++;
            if (selectedOption >= maxSelection) {
                selectedOption = 0;
            }
        }
    }
    
    // ====================================================================
    // chooseBid - one bidding step; returns 1 when bidding ends, 2 when everyone passed
    // ====================================================================
    private static int chooseBid() {
        // Does one bidding action for the seat in turn and returns 0 while bidding goes on. A side
        // seat whose bidLevels entry is 4 is skipped, and the left-seat branch then runs, so the
        // left seat also acts after the right seat passes.
        int rValue;
        int lValue;
        
        lValue = leftHand.computeHandValue();
        rValue = rightHand.computeHandValue();
        
        // Center player's turn
        if (activeSeat == 1 && bidLevels[1] != 4) {
            // both other players passed after a bid: the bidding ends
            if (bidLevels[0] == 4 && bidLevels[2] == 4 && highestBid > 0) {
                // Both others passed after the center bid, so the center's bid stands and the
                // auction ends.
                actionCount++;
                landlordSeat = bidWinner;
                return 1;
            }

            moveSelection(4);

            // Check which option was selected
            if (GameCore.keyPressed(262656)) {
                // Option 2 bids 3 and ends the auction at once. Option 3 passes. Options 0 and 1
                // bid 1 or 2 only when that is higher than the current bid, so a lower choice
                // changes nothing but the delay.
                if (selectedOption == 2) {
                    highestBid = 3;
                    bidLevels[1] = 3;
                    bidWinner = 1;
                    return 1;
                } else if (selectedOption == 3) {
                    // 判断别人是否都不叫
                    bidLevels[1] = 4;
                    if (bidLevels[0] == 4 && bidLevels[2] == 4) {
                        return 2;
                    }
                    else {
                        activeSeat = 2;
                        actionCount++;
                    }
                } else if (highestBid < selectedOption + 1) {
                    highestBid = selectedOption + 1;
                    bidWinner = 1;
                    activeSeat = 2;
                    bidLevels[1] = highestBid;
                    actionCount++;
                }
                
                // The 1 s delay follows every confirmed choice.
                extendTimeout(1000);
            }

        // Right player's turn
        } else if (activeSeat == 2 && bidLevels[2] != 4) {
            // The right seat bids 3 when computeHandValue is 100 or more, raises a bid of 1 to 2
            // when randomInt(0, 1) returns 1, and otherwise passes. After passing it keeps
            // activeSeat 2, so the left seat's branch handles the next call.
            extendTimeout(1000);

            // AI logic for right player
            if (rValue >= 100) {
                // strong hand: top bid
                highestBid = 3;
                bidWinner = 2;
                bidLevels[2] = highestBid;
                actionCount++;
                return 1;
            } else if (highestBid == 1 && GameCore.randomInt(0, 1) == 1) {
                // raise the bid
                highestBid++;
                bidWinner = 2;
                activeSeat = 0;
                bidLevels[2] = highestBid;
                actionCount++;
            } else {
                bidLevels[2] = 4;
                // 判断别人是否都不叫
                if (bidLevels[0] == 4 && bidLevels[1] == 4) {
                    return 2;
                }
                else {
                    actionCount++;
                }
            }
            drawCards(GameCore.buffer);

        // Left player's turn
        } else if (bidLevels[0] != 4) {
            // The left seat bids 3 on a value of 100 or more. When both others have passed it
            // takes the next level and sets actionCount to 3 so the auction ends, for example 0 to
            // 1. Otherwise it randomly raises a bid of 1, or passes.
            extendTimeout(1000);

            // AI logic for left player
            if (lValue >= 100) {
                // strong hand: top bid
                highestBid = 3;
                bidWinner = 0;
                bidLevels[0] = highestBid;
                actionCount++;
                return 1;
            } else if (bidLevels[1] == 4 && bidLevels[2] == 4) {
                // direct call
                highestBid++;
                bidWinner = 0;
                bidLevels[0] = highestBid;
                actionCount = 3;
            } else if (highestBid == 1 && GameCore.randomInt(0, 1) == 1) {
                // raise the bid
                highestBid++;
                bidWinner = 0;
                activeSeat = 1;
                bidLevels[0] = highestBid;
                actionCount++;
            } else {
                bidLevels[0] = 4;
                // 判断别人是否都不叫
                if (bidLevels[2] == 4 && bidLevels[1] == 4) {
                    return 2;
                }
                else {
                    activeSeat = 1;
                    actionCount++;
                }
            }
            drawCards(GameCore.buffer);
        }
        
        // A 0 here means no final result yet, including frames where the center seat pressed
        // nothing.
        return 0;
    }
    
    private static void countCenterMove() {
        centerMoves++;
    }
    
    /**
     * turn is the seat that just acted, and the next seat in order 0, 1, 2 gets the move. A stale
     * hint and cannotBeat are cleared first so they don't carry to the next player.
     */
    private static void passTurn(int turn) {
        cannotBeat = false;
        lastHint = null;
        
        if (turn == 0) {
            passedSeats[1] = false;
            extendTimeout(600);
            activeSeat = 1;
            // When the center cannot beat the table, button mode opens with pass selected.
            if (centerCannotBeat()) {
                cannotBeat = true;
                choosingCard = false;
                selectedOption = 2;
            } else {
                choosingCard = true;
            }
            // centerTurn == true is what lets handleInput accept card and button input from the
            // center player.
            centerTurn = true;
        } else if (turn == 1) {
            // The 1 s delay makes each side seat wait before its move.
            passedSeats[2] = false;
            activeSeat = 2;
            centerTurn = false;
            extendTimeout(1000);
        } else if (turn == 2) {
            passedSeats[0] = false;
            activeSeat = 0;
            extendTimeout(1000);
            centerTurn = false;
        }
    }
    
    /**
     * Called whenever a new lead starts or the score table shows.
     */
    private static void clearPassed(){
        for(int i = 0; i < 3; i++){
            passedSeats[i] = false;
        }
    }
    
    // sets the AI hint flags of a hand from the other hands' sizes
    private static void computeFlags(HandEvaluator hand) {
        // other1 is always the center hand, and other2 is whichever side hand is not the one being
        // rated.
        hand.buildAllCandidates();

        HandEvaluator other1 = centerHand, other2 = leftHand;
        if (hand == leftHand) {
            other2 = rightHand;
        }
        HandEvaluator prev;
        HandEvaluator next;
        // prev and next stay null for the landlord. For a partner, next is the landlord and prev
        // is the other partner.
        if (hand.phase == 0) {
            prev = null;
            next = null;
        } else if (other1.phase == 0) {
            prev = other2;
            next = other1;
        } else {
            prev = other1;
            next = other2;
        }

        hand.ruleFlags = 0;
        
        // The landlord gets 0x20 when either opponent holds one card, or 0x100 when one holds five
        // or fewer; the 0x20 test takes priority. A partner gets the same flags from the
        // landlord's count, and 0x40 or 0x80 from the other partner's count.
        if (hand.phase == 0) {
            if (other1.handSize == 1 || other2.handSize == 1) {
                hand.ruleFlags |= 0x20;
            } else if (other1.handSize <= 5 || other2.handSize <= 5) {
                hand.ruleFlags |= 0x100;
            }
        } else {
            if (other1.phase == 0) {
                if (other1.handSize == 1) hand.ruleFlags |= 0x20;
                else if (other1.handSize <= 5) hand.ruleFlags |= 0x100;
            } else if (other2.phase == 0) {
                if (other2.handSize == 1) hand.ruleFlags |= 0x20;
                else if (other2.handSize <= 5) hand.ruleFlags |= 0x100;
            }
            if (other1.phase != 0) {
                if (other1.handSize == 1) hand.ruleFlags |= 0x40;
                else if (other1.handSize <= 5) hand.ruleFlags |= 0x80;
            } else if (other2.phase != 0) {
                if (other2.handSize == 1) hand.ruleFlags |= 0x40;
                else if (other2.handSize <= 5) hand.ruleFlags |= 0x80;
            }
        }

        // 8 marks six or more sets still needed and 0x10 marks four or fewer; values of exactly 5
        // set neither.
        int needed = hand.neededSets;
        if (needed >= 6) {
            hand.ruleFlags |= 8;
        } else if (needed <= 4) {
            hand.ruleFlags |= 0x10;
        }
        // The phase check also keeps next and prev non-null here. Flag 0x10000 is set when the
        // last seat in order has a landlord meld to face and its partner has none.
        if (hand.phase != 0 && hand.phase == 2 && next.result.type != 0 && prev.result.type == 0) {
            hand.ruleFlags |= 0x10000;
        }
    }
    
    private static int playLeft() {
        // start turn
        if (leftHand.resultCount != 0) discardLeftCards();
        // Flags are rebuilt each move from the current hand sizes.
        computeFlags(leftHand);
        // nothing on the table: lead a new hand
        if (rightHand.result.type == 0 && centerHand.result.type == 0) {
            // With nothing on the table the left seat leads its best move, clears all pass marks,
            // and hands over to the center. The method returns 0 only when emptying the hand ends
            // the round.
            centerMoves = 0;
            if (leftHand.findBestMove() > 0) leftHand.moveMeldTiles();
            clearPassed();
            if (leftHand.isBomb()) multiplier *= 2;
            leftHand.sortHand();
            finishLeftPlay();
            drawCards(GameCore.buffer);
            if (leftHand.handSize == 0) {
                endRound(0);
                return 0;  // round over
            }
            passTurn(0);
            return 1;  // continue
        }
        
        // Decide who to respond to
        if (rightHand.result.type != 0) {
            // A meld on the right is answered first. When the center seat is landlord, a
            // right-seat meld scoring 80 or more is left standing if the left seat still needs
            // more than one set.
            if (landlordSeat == 1 && HandEvaluator.scoreMeld(rightHand.result) >= 80 && leftHand.neededSets > 1) {
                leftHand.result.type = 0;
                passedSeats[0] = true;
                passTurn(0);  // pass turn
                return 1;
            }
            // try to beat
            if (leftHand.tryCompleteWith(rightHand.result) > 0) {
                // A beating meld is moved out of the hand. A meld that isBomb reports doubles the
                // multiplier before the play is finished.
                leftHand.moveMeldTiles();
                if (leftHand.isBomb()) multiplier *= 2;
                leftHand.sortHand();
                finishLeftPlay();
                drawCards(GameCore.buffer);
                if (leftHand.handSize == 0) {
                    endRound(0);
                    return 0;
                }
                passTurn(0);
            } else {
                // A result type of 0 marks the pass so later seats respond to the other seat's
                // meld.
                leftHand.result.type = 0;
                passedSeats[0] = true;
                passTurn(0);
            }
        } else {
            // When the right seat is landlord, a center meld scoring 50 or more is left standing
            // unless outcomeKind is 1 or 2.
            if (landlordSeat == 2 && HandEvaluator.scoreMeld(centerHand.result) >= 50 && leftHand.outcomeKind != 1 && leftHand.outcomeKind != 2) {
                leftHand.result.type = 0;
                passedSeats[0] = true;
                passTurn(0);
                return 1;
            }
            if (leftHand.tryCompleteWith(centerHand.result) > 0) {
                leftHand.moveMeldTiles();
                if (leftHand.isBomb()) multiplier *= 2;
                leftHand.sortHand();
                finishLeftPlay();
                drawCards(GameCore.buffer);
                if (leftHand.handSize == 0) {
                    endRound(0);
                    return 0;
                }
                passTurn(0);
            } else {
                leftHand.result.type = 0;
                passedSeats[0] = true;
                // If the left seat cannot beat a center meld scoring 99 or more while the right
                // seat is not landlord, it shows a band 2 taunt.
                if (HandEvaluator.scoreMeld(centerHand.result) >= 99 && rightHand.phase != 0) {
                    showMessage(GameCore.leftOpponent, -1, randomBonus(2));
                }
                passTurn(0);
            }
        }
        return 1;
    }
    
    private static int playCenter() {
        // The previous center meld is archived before a new move.
        if (centerHand.resultCount != 0) discardCenterCards();
        // No selection means a pass when the table holds a meld. With an empty table a lead is
        // required, so it returns 0 and the turn stays.
        if (tableView.selectedCount == 0) {
            if (leftHand.result.type != 0 || rightHand.result.type != 0) {
                passedSeats[1] = true;
                for (int i = 0; i < centerHand.handSize; i++) 
                    if (tableView.centerCards[i].y == 261) tableView.centerCards[i].y += 7;
                countCenterMove();
                centerHand.result.type = 0;
                passTurn(1);
                return 1;
            }
            return 0;
        }
        
        // The raised cards are gathered into pendingTiles so classifyShape can check whether they
        // form a valid meld.
        centerHand.pendingCount = 0;
        for (int i = 0; i < centerHand.handSize; i++) {
            if (tableView.centerCards[i].y == 261) {
                centerHand.pendingTiles[centerHand.pendingCount] = centerHand.handTiles[i];
                centerHand.pendingCount++;
            }
        }
        
        if (centerHand.classifyShape() > 0) {
            // A selection that is not a valid meld or does not beat the table is dropped, and the
            // center keeps the turn.
            if (compareHands() == 0) {
                for (int i = 0; i < centerHand.handSize; i++)
                    if (tableView.centerCards[i].y == 261) tableView.centerCards[i].y += 7;
                tableView.selectedCount = 0;
                activeSeat = 1;
                return 0;
            }
            // The meld tiles are copies, so finishCenterPlay can mark the hand's own tiles as gone
            // without touching the meld.
            countCenterMove();
            for (int i = 0; i < centerHand.handSize; i++) {
                if (tableView.centerCards[i].y == 261) {
                    Card t = new Card(centerHand.handTiles[i].suit, centerHand.handTiles[i].rank);
                    centerHand.meldTiles[centerHand.resultCount] = t;
                    centerHand.resultCount++;
                    // update discard counts
                    discardCounts[t.rank]++;
                }
            }
            if (centerHand.isBomb()) multiplier *= 2;
            finishCenterPlay();
            // An empty table after the play means the center led, which restarts centerMoves.
            if (leftHand.result.type == 0 && rightHand.result.type == 0) centerMoves = 0;
            // Returns 2 when this play empties the hand and ends the round, 1 for a normal play,
            // and 0 when the play was refused.
            if (centerHand.handSize == 0) {
                endRound(1);
                return 2;
            }
            passTurn(1);
            return 1;
        } else {
            for (int i = 0; i < centerHand.handSize; i++)
                if (tableView.centerCards[i].y == 261) tableView.centerCards[i].y += 7;
            tableView.selectedCount = 0;
            activeSeat = 1;
            return 0;
        }
    }

    private static int playRight() {
        if (rightHand.resultCount != 0) discardRightCards();
        // Flags are rebuilt each move from the current hand sizes.
        computeFlags(rightHand);

        // A right lead clears pass marks but skips passTurn, since finishRightPlay already hands
        // over to the left seat with a delay.
        if (centerHand.result.type == 0 && leftHand.result.type == 0) {
            if (rightHand.findBestMove() > 0) rightHand.moveMeldTiles();
            centerMoves = 0;
            clearPassed();
            if (rightHand.isBomb()) multiplier *= 2;
            rightHand.sortHand();
            finishRightPlay();
            if (rightHand.handSize == 0) {
                endRound(2);
                return 0;
            }
            return 1;
        }
        
        if (centerHand.result.type != 0) {
            // With the left seat as landlord, a center meld stands when the landlord has already
            // passed, or when it scores over 80 and the right seat still needs more than one set.
            if (landlordSeat == 0 && (passedSeats[landlordSeat] || HandEvaluator.scoreMeld(centerHand.result) > 80 && rightHand.neededSets > 1)) {
                rightHand.result.type = 0;
                passedSeats[2] = true;
                passTurn(2);
                return 1;
            }
            
            if (rightHand.tryCompleteWith(centerHand.result) > 0) {
                rightHand.moveMeldTiles();
                if (rightHand.isBomb()) multiplier *= 2;
                rightHand.sortHand();
                finishRightPlay();
                if (rightHand.handSize == 0) {
                    endRound(2);
                    return 0;
                }
                passTurn(2);
            } else {
                rightHand.result.type = 0;
                passedSeats[2] = true;
                passTurn(2);
            }
        } else {
            // With the center as landlord, a left meld scoring 50 or more stands unless
            // outcomeKind is 1 or 2.
            if (landlordSeat == 1 && HandEvaluator.scoreMeld(leftHand.result) >= 50 && rightHand.outcomeKind != 1 && rightHand.outcomeKind != 2) {
                rightHand.result.type = 0;
                passedSeats[2] = true;
                passTurn(2);
                return 1;
            }
            
            if (rightHand.tryCompleteWith(leftHand.result) > 0) {
                rightHand.moveMeldTiles();
                if (rightHand.isBomb()) multiplier *= 2;
                rightHand.sortHand();
                finishRightPlay();
                if (rightHand.handSize == 0) {
                    endRound(2);
                    return 0;
                }
                passTurn(2);
            } else {
                rightHand.result.type = 0;
                passedSeats[2] = true;
                passTurn(2);
            }
        }
        return 1;
    }
    
    private static void updateScores(int bidResult) {
        // The player's amount is baseStake * multiplier; the side seats settle with halfScore,
        // which is the same amount. When save entry 4 is positive the player's amount doubles,
        // except that a losing landlord player pays half.
        int score = baseStake * multiplier;
        int halfScore = score;
        
        int qingMenSpecial = GameCore.getTableValue(GameCore.saveData, 4);
        if (qingMenSpecial > 0) {
            if (bidResult == 1) {
                score = halfScore * 2;
            } else {
                if (landlordSeat == 1) score = halfScore / 2;
                else score = halfScore * 2;
            }
        }
        
        // bidResult is the seat that emptied its hand. The landlord wins or loses twice halfScore,
        // each other seat the opposite of one share, and the player's own share uses score. Each
        // seat's wins count goes up or down by one. For example, stake 20 and multiplier 2 give
        // 40; if the left landlord wins, left gets +80 and the player and right each get -40.
        if (bidResult == landlordSeat) {
            if (landlordSeat == 0) {
                leftScore.delta = halfScore * 2;
                leftScore.total += halfScore * 2;
                leftScore.wins++;
                
                playerScore.delta = -score;
                playerScore.total -= score;
                playerScore.wins--;
                
                // playerWonLast records whether the player won. State 3 picks the win or lose
                // animation from it.
                playerWonLast = false;
                
                rightScore.delta = -halfScore;
                rightScore.total -= halfScore;
                rightScore.wins--;
            } else if (landlordSeat == 1) {
                playerScore.delta = score * 2;
                playerScore.total += score * 2;
                playerScore.wins++;
                
                playerWonLast = true;
                
                leftScore.delta = -halfScore;
                leftScore.total -= halfScore;
                leftScore.wins--;
                
                rightScore.delta = -halfScore;
                rightScore.total -= halfScore;
                rightScore.wins--;
            } else if (landlordSeat == 2) {
                rightScore.delta = halfScore * 2;
                rightScore.total += halfScore * 2;
                rightScore.wins++;
                
                leftScore.delta = -halfScore;
                leftScore.total -= halfScore;
                leftScore.wins--;
                
                playerScore.delta = -score;
                playerScore.total -= score;
                playerScore.wins--;
                playerWonLast = false;
            }
        } else {
            if (landlordSeat == 0) {
                leftScore.delta = -halfScore * 2;
                leftScore.total -= halfScore * 2;
                leftScore.wins--;
                
                playerScore.delta = score;
                playerScore.total += score;
                playerScore.wins++;
                
                playerWonLast = true;
                
                rightScore.delta = halfScore;
                rightScore.total += halfScore;
                rightScore.wins++;
            } else if (landlordSeat == 1) {
                // A losing landlord player pays score * 2; with save entry 4 set, 40 becomes 20,
                // so the loss is 40.
                playerScore.delta = -score * 2;
                playerScore.total -= score * 2;
                playerScore.wins--;
                
                playerWonLast = false;
                
                leftScore.delta = halfScore;
                leftScore.total += halfScore;
                leftScore.wins++;
                
                rightScore.delta = halfScore;
                rightScore.total += halfScore;
                rightScore.wins++;
            } else if (landlordSeat == 2) {
                rightScore.delta = -halfScore * 2;
                rightScore.total -= halfScore * 2;
                rightScore.wins--;
                
                leftScore.delta = halfScore;
                leftScore.total += halfScore;
                leftScore.wins++;
                
                playerScore.delta = score;
                playerScore.total += score;
                playerScore.wins++;
                playerWonLast = true;
            }
        }
    }
    
    // 1 when the center player's selection beats the cards on the table
    private static int compareHands() {
        // The left seat's meld is compared first, and the right seat's only when the left seat's
        // is empty.
        if (leftHand.result.type != 0) {
            // A center type 2 of rank 16 always wins and the same meld on the table always holds.
            // Other melds must match the table's type unless the center's type is 4.
            if (centerHand.result.type == 2 && centerHand.result.rank == 16) {
                return 1;
            } else if (leftHand.result.type == 2 && leftHand.result.rank == 16) {
                return 0;
            } else if (centerHand.result.type != leftHand.result.type) {
                if (centerHand.result.type == 4) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (leftHand.result.rank == 16 && leftHand.result.type == 1) {
                // A type 1 of rank 16 on the table is beaten only by a rank 16 whose first
                // selected tile has suit 1.
                if (centerHand.result.rank == 16 && centerHand.pendingTiles[0].suit == 1) {
                    return 1;
                }
                return 0;
            }
            // For the same type the higher rank wins, and equal ranks lose.
            if (centerHand.result.rank > leftHand.result.rank) {
                return 1;
            } else {
                return 0;
            }
        } else if (rightHand.result.type != 0) {
            if (centerHand.result.type == 2 && centerHand.result.rank == 16) {
                return 1;
            } else if (rightHand.result.type == 2 && rightHand.result.rank == 16) {
                return 0;
            } else if (centerHand.result.type != rightHand.result.type) {
                if (centerHand.result.type == 4) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (rightHand.result.rank == 16 && rightHand.result.type == 1) {
                if (centerHand.result.rank == 16 && centerHand.pendingTiles[0].suit == 1) {
                    return 1;
                }
                return 0;
            }
            if (centerHand.result.rank > rightHand.result.rank) {
                return 1;
            } else {
                return 0;
            }
        }
        // With no meld on the table any valid selection counts as beating it, which allows a lead.
        return 1;
    }
}
