//main decision-making engine for analyzing hands
final class HandEvaluator implements HandAnalyzer {
    // strategy bit flags (0x20, 0x40, 0x100)
    int ruleFlags;

    /**
     * Works as a selector, not a counter. findBestMove follows one strategy when it is 0 and
     * another for any other value. With flag 0x40 set, 1 makes findBestMove and tryCompleteWith
     * try a quad first. tryAddSingle applies its 0x20 scan only at 0 or 2, and tryCompleteWith its
     * 0x20 quad fallback only at 0 or 2. At 0, tryAddQuad holds quads back while several sets
     * remain.
     */
    int phase;

    /**
     * When 1, tryAddSingle, tryAddPair, trySequence and tryAddRun search rankCounts directly
     * instead of the candidate buckets, tryAddQuad stops holding quads back, and tryCompleteWith
     * always falls back to a quad. Any other value uses the buckets built by buildAllCandidates.
     */
    int mode;

    /**
     * Tiles held per rank, indexed by rank; ranks 3 to 16 are used, so 17 slots are needed.
     * recountRanks rebuilds it from handTiles and moveMeldTiles decrements it as tiles leave, so
     * it matches the hand only if one of those runs after every change.
     */
    int[] rankCounts;
    /**
     * Six buckets of candidate melds filled by buildAllCandidates: 0 singles, 1 pairs, 2 triples,
     * 3 straights, 4 runs of pairs, 5 quads and the rank-16 pair. Buckets 0 to 2 are in ascending
     * rank, and slots past the matching candidateCounts entry hold stale melds.
     */
    Meld[][] candidates;
    /**
     * Number of live entries in each bucket of candidates; every consumer loops only up to these
     * counts, never to the array length.
     */
    int[] candidateCounts;
    /**
     * Number of live tiles at the front of handTiles. sortHand compacts the array and resets it,
     * while moveMeldTiles leaves it unchanged.
     */
    int handSize;
    /**
     * Set by buildAllCandidates: 1 when quads exist and the sets left beyond quads and flagged
     * candidates number at most quadCount, 2 when there are no quads and at most one set remains
     * beyond the flagged ones, 4 when there are neither quads nor flagged candidates, else 0.
     * tryAddSingle and tryCompleteWith test it for 1.
     */
    int outcomeKind;
    /**
     * Estimate of how many plays empty the hand: the bucket total from buildAllCandidates, less
     * one per triple that can carry a single or pair as a kicker, and never below 1.
     */
    int neededSets;
    /**
     * Count of bucket-5 entries: each quad, plus the rank-16 pair when both tiles are held.
     */
    int quadCount;
    int playCount;
    /**
     * Number of candidates that were flagged true, with quadCount subtracted so bucket-5 entries
     * are left out.
     */
    int completedGroups;
    /**
     * Twenty card slots. Removed tiles are replaced by emptyTile rather than shifted, so the first
     * handSize slots are all live only after sortHand compacts the array.
     */
    Card[] handTiles;
    int discardedCount;
    Card[] scratchTiles;
    /**
     * Output of every search: type code, base rank, and for a rank-16 single the suit set by
     * setWaitTile or tryAddSingle. It is one object reused across calls, so each search overwrites
     * the previous answer.
     */
    Meld result;
    /**
     * Per-rank tile count of the chosen play, filled by the tryAdd methods and read by
     * moveMeldTiles; classifyShape reuses it for the counts of pendingTiles. clearUsage zeroes it
     * before each search.
     */
    int[] shape;
    /**
     * Number of tiles in the chosen play, e.g. 4 for a triple with a single, or 8 for two triples
     * with two singles.
     */
    int resultCount;
    /**
     * Receives the tiles that moveMeldTiles takes out of the hand, in ascending rank order,
     * overwriting from index 0 each time.
     */
    Card[] meldTiles;
    /**
     * Number of tiles in pendingTiles that classifyShape reads; it must be set before each call.
     */
    int pendingCount;
    Card[] pendingTiles;
    /**
     * Shared placeholder put into emptied hand slots. It is static, so each new HandEvaluator
     * replaces it for all instances.
     */
    static Card emptyTile;

    /**
     * Allocates every array once and fills each of the four card arrays with separate Card objects
     * so no slot is null; the searches later reuse these arrays instead of allocating. ruleFlags
     * starts at 0, so no flag-driven branch runs until a caller sets it.
     */
    HandEvaluator() {
        rankCounts = new int[17];
        candidates = new Meld[6][20];
        candidateCounts = new int[6];
        handTiles = new Card[20];
        scratchTiles = new Card[20];
        result = new Meld();
        shape = new int[17];
        meldTiles = new Card[20];
        pendingTiles = new Card[20];
        emptyTile = new Card();
        for(int i = 0; i < 20; i++) {
            handTiles[i] = new Card();
            scratchTiles[i] = new Card();
            meldTiles[i] = new Card();
            pendingTiles[i] = new Card();
        }

        ruleFlags = 0;
    }

    /**
     * Tells whether no tile still unseen can beat the meld. left[r] is 4 minus the tiles held and
     * discarded at rank r for ranks 3 to 15, and 2 minus those at rank 16. Example: for a single
     * 14, with every rank-15 and rank-16 tile held or discarded, left[15] and left[16] are 0 and
     * the result is true.
     */
    private boolean isCompletable(Meld meld) {
        int left[] = new int[17];
        for(int i = 3; i <= 15; i++)
            left[i] = 4 - (rankCounts[i] + CardTable.discardCounts[i]);

        left[16] = 2 - (rankCounts[16] + CardTable.discardCounts[16]);
        // Every quad is reported as unbeatable, whatever its rank.
        if(meld.type == 4)
            return true;
        if(meld.type == 1) {
            // A single below 16 loses to any higher rank with even one unseen tile, rank 16
            // included.
            if(meld.rank != 16) {
                for(int i = meld.rank + 1; i <= 16; i++)
                    if(left[i] > 0)
                        return false;

                return true;
            }
            // For a rank-16 single, holding both, or holding one with the other discarded, is
            // enough. With one held and none discarded, only the held tile's suit decides: suit 1
            // gives true, any other gives false. With none held the method falls through to the
            // final false.
            if(rankCounts[16] == 2)
                return true;
            if(rankCounts[16] == 1) {
                if(CardTable.discardCounts[16] > 0)
                    return true;
                for(int i = 0; i < handSize; i++)
                    if(handTiles[i].rank == 16) {
                        if(handTiles[i].suit == 1)
                            return true;
                        else
                            return false;
                    }

            }
        } else if(meld.type == 2) {
            // A pair is beaten only by a higher rank with two or more unseen tiles, so a single
            // unseen tile at a rank does not count against it.
            for(int i = meld.rank + 1; i <= 16; i++)
                if(left[i] > 1)
                    return false;

            return true;
        } else if(meld.type == 3 || meld.type == 31 || meld.type == 32) {
            // Triples, with or without a kicker, are beaten only by a higher rank up to 15 with
            // three or more unseen tiles. Rank 16 is not checked, since left[16] never exceeds 2.
            for(int i = meld.rank + 1; i <= 15; i++)
                if(left[i] > 2)
                    return false;

            return true;
        } else if(meld.type >= 5 && meld.type <= 12 && meld.type + meld.rank == 15)
            return true;
        return false;
    }

    /**
     * True for the two kinds tryAddQuad produces: a four-tile type 4, and a rank-16 pair.
     */
    final boolean isBomb() {
        if(result.type == 4)
            return true;
        if(result.type == 2 && result.rank == 16)
            return true;
        return false;
    }

    /**
     * Drops every slot holding a card of rank 17 and suit 4, packs the rest into the front of
     * handTiles, fills the remaining old slots with emptyTile and sets handSize to the packed
     * count. All 20 slots are scanned but actualHand has only handSize entries, so no more than
     * handSize slots may pass the filter. Always returns 1.
     */
    final int sortHand() {
        int handCount = 0;
        Card actualHand[] = new Card[handSize];
        for(int i = 0; i < 20; i++)
            if(handTiles[i].rank != 17 || handTiles[i].suit != 4)
                actualHand[handCount++] = handTiles[i];

        for(int i = 0; i < handSize; i++)
            if(i < handCount)
                handTiles[i] = actualHand[i];
            else
                handTiles[i] = emptyTile;

        handSize = handCount;
        // Exchange sort on rank * 4 + suit: ascending when CardTable.reverseDirection is set,
        // descending otherwise. Example: rank 5 suit 2 gives 22 and rank 5 suit 3 gives 23, so
        // suits within a rank follow the same direction as ranks.
        for(int i = 0; i < handSize - 1; i++) {
            for(int j = i + 1; j < handSize; j++)
                if(CardTable.reverseDirection) {
                    if(handTiles[i].rank * 4 + handTiles[i].suit > handTiles[j].rank * 4 + handTiles[j].suit) {
                        Card card = handTiles[i];
                        handTiles[i] = handTiles[j];
                        handTiles[j] = card;
                    }
                } else
                if(handTiles[i].rank * 4 + handTiles[i].suit < handTiles[j].rank * 4 + handTiles[j].suit) {
                    Card card = handTiles[i];
                    handTiles[i] = handTiles[j];
                    handTiles[j] = card;
                }

        }

        return 1;
    }

    /**
     * Scans shape from rank 3 and succeeds only when the first non-zero count is exactly 2;
     * another first count gives 0, and an empty shape gives -1. classifyShape calls it with two
     * tiles, so a match means both share one rank. findTriplet and findQuad below work the same
     * way for 3 and 4.
     */
    private int findPair() {
        for(int i = 3; i < 17; i++)
            if(shape[i] == 2)
                return i;
            else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    private int findTriplet() {
        for(int i = 3; i < 17; i++)
            if(shape[i] == 3)
                return i;
            else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    private int findQuad() {
        for(int i = 3; i < 17; i++)
            if(shape[i] == 4)
                return i;
            else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    /**
     * Matches a straight. Ranks 15 and 16 must be empty. The block starts at the lowest occupied
     * rank and takes consecutive ranks held exactly once, with nothing above its first gap. It
     * returns that lowest rank when the block spans five or more. Example: single tiles at 6, 7,
     * 8, 9 and 10 return 6; adding a second 8 returns 0.
     */
    private int findStraight() {
        int j = 0;
        for(int i = 15; i < 17; i++)
            if(shape[i] != 0)
                return 0;

        for(int i = 3; i < 15; i++)
            if(shape[i] == 1) {
                for(int l = i; l < 17; l++)
                    if(shape[l] == 1)
                        j++;
                    else
                    if(shape[l] == 0) {
                        // After the first gap every higher rank must be empty, so 6 to 10 plus a
                        // lone 13 fails.
                        for(int i1 = l; i1 < 17; i1++)
                            if(shape[i1] != 0)
                                return 0;

                        break;
                    } else {
                        return 0;
                    }

                if(j >= 5)
                    return i;
                return 0;
            } else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    /**
     * Matches consecutive ranks held exactly twice, at least 3 of them, below rank 15. For
     * example, pairs at 5, 6 and 7 return 5.
     */
    private int findPairRun() {
        int j = 0;
        // Ranks 15 and 16 must be empty; the gap check below stops before 15 because those two are
        // already known to be zero.
        for(int i = 15; i < 17; i++)
            if(shape[i] != 0)
                return 0;

        for(int i = 3; i < 15; i++)
            if(shape[i] == 2) {
                for(int l = i; l < 15; l++)
                    if(shape[l] == 2)
                        j++;
                    else
                    if(shape[l] == 0) {
                        for(int i1 = l + 1; i1 < 15; i1++)
                            if(shape[i1] != 0)
                                return 0;

                        break;
                    } else {
                        return 0;
                    }

                if(j >= 3)
                    return i;
                return 0;
            } else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    /**
     * Same scan as findPairRun, but for counts of exactly three, needing two or more consecutive
     * ranks. Example: triples at 8 and 9 return 8; triples at 8 and 10 return 0.
     */
    private int findTripleRun() {
        int j = 0;
        for(int i = 15; i < 17; i++)
            if(shape[i] != 0)
                return 0;

        for(int i = 3; i < 15; i++)
            if(shape[i] == 3) {
                for(int l = i; l < 15; l++)
                    if(shape[l] == 3)
                        j++;
                    else
                    if(shape[l] == 0) {
                        for(int i1 = l + 1; i1 < 15; i1++)
                            if(shape[i1] != 0)
                                return 0;

                        break;
                    } else {
                        return 0;
                    }

                if(j >= 2)
                    return i;
                return 0;
            } else
            if(shape[i] != 0)
                return 0;

        return -1;
    }

    /**
     * Unlike the strict finders, ignores all other counts and returns the lowest rank held three
     * times. classifyShape uses it only for four tiles after findQuad has failed, so the fourth
     * tile is of another rank.
     */
    private int findAnyTriplet() {
        for(int i = 3; i < 17; i++)
            if(shape[i] == 3)
                return i;

        return 0;
    }

    /**
     * Needs a rank held three times and one held twice, with no other counts; if several exist,
     * the highest of each is kept. With the five tiles classifyShape passes, e.g. 9, 9, 9, 4, 4,
     * it returns 9.
     */
    private int findTripleAndPair() {
        int j = 0;
        int k = 0;
        for(int i = 3; i < 17; i++)
            if(shape[i] == 3)
                j = i;
            else
            if(shape[i] == 2)
                k = i;
            else
            if(shape[i] != 0)
                return 0;

        if(j == 0 || k == 0)
            return 0;
        else
            return j;
    }

    /**
     * Needs one rank held four times and two or more ranks held once, and nothing else. With six
     * tiles that is a quad plus two different singles; a quad with a pair fails, because a count
     * of 2 returns 0.
     */
    private int findQuadAndSingles() {
        int i = 0;
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 4)
                i = i1;
            else
            if(shape[i1] == 1)
                j++;
            else
            if(shape[i1] != 0)
                return 0;

        if(i == 0 || j < 2)
            return 0;
        else
            return i;
    }

    /**
     * Finds the lowest rank held three times (14 is skipped) and requires the next rank to be held
     * three times too. It then adds every count below 3 from all other ranks, and these must total
     * exactly 2. Example: triples at 7 and 8 with singles at 4 and 12 count 1 before and 1 after,
     * so it returns 7. The two kickers may also be one pair.
     */
    private int findTripleRunWithSingles() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 != 14) {
                if(shape[i1 + 1] != 3)
                    return 0;
                for(int k = i1 + 2; k < 17; k++)
                    if(shape[k] < 3)
                        j += shape[k];

                if(j == 2)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] < 3)
                j += shape[i1];

        return 0;
    }

    /**
     * Like findQuadAndSingles, but the rest must be two or more ranks held exactly twice; with
     * eight tiles, that is a quad plus two different pairs.
     */
    private int findQuadAndTwoPairs() {
        int i = 0;
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 4)
                i = i1;
            else
            if(shape[i1] == 2)
                j++;
            else
            if(shape[i1] != 0)
                return 0;

        if(i == 0 || j < 2)
            return 0;
        else
            return i;
    }

    /**
     * Two consecutive triples starting below 14, with every other occupied rank held exactly twice
     * and exactly two such pairs in all. Pairs before and after the triples are both counted.
     * Returns the first triple's rank.
     */
    private int findTripleRunWithPairs() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 < 14) {
                if(shape[i1 + 1] != 3)
                    return 0;
                for(int k = i1 + 2; k < 17; k++)
                    if(shape[k] == 2)
                        j++;
                    else
                    if(shape[k] != 0)
                        return 0;

                if(j == 2)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] == 2)
                j++;
            else
            if(shape[i1] != 0)
                return 0;

        return 0;
    }

    /**
     * Three consecutive triples starting below 13, whose other counts below 3 add up to exactly 3
     * kicker tiles; returns the lowest triple's rank. Example: triples at 5, 6 and 7 with singles
     * at 3, 10 and 14 return 5.
     */
    private int findThreeTripleRun() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 < 13) {
                if(shape[i1 + 1] != 3 || shape[i1 + 2] != 3)
                    return 0;
                for(int k = i1 + 3; k < 17; k++)
                    if(shape[k] < 3)
                        j += shape[k];

                if(j == 3)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] < 3)
                j += shape[i1];

        return 0;
    }

    /**
     * Three consecutive triples starting below 13, with exactly three other ranks each held twice
     * and nothing else.
     */
    private int findThreeTripleRunWithPairs() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 < 13) {
                if(shape[i1 + 1] != 3 || shape[i1 + 2] != 3)
                    return 0;
                for(int k = i1 + 3; k < 17; k++)
                    if(shape[k] == 2)
                        j++;
                    else
                    if(shape[k] != 0)
                        return 0;

                if(j == 3)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] == 2)
                j++;
            else
            if(shape[i1] != 0)
                return 0;

        return 0;
    }

    /**
     * Four consecutive triples starting below 12, plus kicker counts totalling exactly 4.
     */
    private int findFourTripleRun() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 < 12) {
                if(shape[i1 + 1] != 3 || shape[i1 + 2] != 3 || shape[i1 + 3] != 3)
                    return 0;
                for(int k = i1 + 4; k < 17; k++)
                    if(shape[k] < 3)
                        j += shape[k];

                if(j == 4)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] < 3)
                j += shape[i1];

        return 0;
    }

    /**
     * Four consecutive triples starting below 12, with exactly four other ranks each held twice
     * and nothing else.
     */
    private int findFourTripleRunWithPairs() {
        int j = 0;
        for(int i1 = 3; i1 < 17; i1++)
            if(shape[i1] == 3 && i1 < 12) {
                if(shape[i1 + 1] != 3 || shape[i1 + 2] != 3 || shape[i1 + 3] != 3)
                    return 0;
                for(int k = i1 + 4; k < 17; k++)
                    if(shape[k] == 2)
                        j++;
                    else
                    if(shape[k] != 0)
                        return 0;

                if(j == 4)
                    return i1;
                else
                    return 0;
            } else
            if(shape[i1] == 2)
                j++;
            else
            if(shape[i1] != 0)
                return 0;

        return 0;
    }

    /**
     * Names the play formed by the first pendingCount tiles of pendingTiles. It counts them per
     * rank into shape, tries the finders allowed for that tile count, and writes the first match
     * into result. Returns 1 on a match, 0 when the tiles form nothing, and -1 when the count is
     * outside 1 to 20. Straights get their length as type; every other code is the one assigned to
     * its finder's pattern.
     */
    final int classifyShape() {
        for(int i = 0; i < 17; i++)
            shape[i] = 0;

        for(int i = 0; i < pendingCount; i++)
            shape[pendingTiles[i].rank]++;

        switch(pendingCount) {
        default:
            return -1;

        // Any single tile is a valid play.
        case 1:
            result.type = 1;
            result.rank = pendingTiles[0].rank;
            return 1;

        case 2:
            int rank2;
            if((rank2 = findPair()) != 0) {
                result.type = 2;
                result.rank = rank2;
                return 1;
            }
            break;

        case 3:
            int rank3;
            if((rank3 = findTriplet()) != 0) {
                result.type = 3;
                result.rank = rank3;
                return 1;
            }
            break;

        // Order matters: four equal tiles must be seen as a quad before findAnyTriplet would
        // accept three of them as a triple with a kicker (type 31).
        case 4:
            int rank4;
            if((rank4 = findQuad()) != 0) {
                result.type = 4;
                result.rank = rank4;
                return 1;
            }
            if((rank4 = findAnyTriplet()) != 0) {
                result.type = 31;
                result.rank = rank4;
                return 1;
            }
            break;

        // Five tiles: a straight is tried first, then a triple with a pair (type 32).
        case 5:
            int rank5;
            if((rank5 = findStraight()) != 0) {
                result.type = 5;
                result.rank = rank5;
                return 1;
            }
            if((rank5 = findTripleAndPair()) != 0) {
                result.type = 32;
                result.rank = rank5;
                return 1;
            }
            break;

        // Six tiles: straight, three pairs in a row, two triples in a row, or a quad with two
        // singles, checked in that order.
        case 6:
            int rank6;
            if((rank6 = findStraight()) != 0) {
                result.type = 6;
                result.rank = rank6;
                return 1;
            }
            if((rank6 = findPairRun()) != 0) {
                result.type = 222;
                result.rank = rank6;
                return 1;
            }
            if((rank6 = findTripleRun()) != 0) {
                result.type = 33;
                result.rank = rank6;
                return 1;
            }
            if((rank6 = findQuadAndSingles()) != 0) {
                result.type = 411;
                result.rank = rank6;
                return 1;
            }
            break;

        // Seven tiles, like eleven below, can only form a straight.
        case 7:
            int rank7;
            if((rank7 = findStraight()) != 0) {
                result.type = 7;
                result.rank = rank7;
                return 1;
            } else {
                break;
            }

        case 8:
            int rank8;
            if((rank8 = findStraight()) != 0) {
                result.type = 8;
                result.rank = rank8;
                return 1;
            }
            if((rank8 = findPairRun()) != 0) {
                result.type = 2222;
                result.rank = rank8;
                return 1;
            }
            if((rank8 = findTripleRunWithSingles()) != 0) {
                result.type = 3311;
                result.rank = rank8;
                return 1;
            }
            if((rank8 = findQuadAndTwoPairs()) != 0) {
                result.type = 422;
                result.rank = rank8;
                return 1;
            }
            break;

        // Nine tiles: a straight, or three consecutive triples, which findTripleRun accepts under
        // its two-or-more rule.
        case 9:
            int rank9;
            if((rank9 = findStraight()) != 0) {
                result.type = 9;
                result.rank = rank9;
                return 1;
            }
            if((rank9 = findTripleRun()) != 0) {
                result.type = 333;
                result.rank = rank9;
                return 1;
            }
            break;

        case 10:
            int rank10;
            if((rank10 = findStraight()) != 0) {
                result.type = 10;
                result.rank = rank10;
                return 1;
            }
            if((rank10 = findPairRun()) != 0) {
                result.type = 22222;
                result.rank = rank10;
                return 1;
            }
            if((rank10 = findTripleRunWithPairs()) != 0) {
                result.type = 3322;
                result.rank = rank10;
                return 1;
            }
            break;

        case 11:
            int rank11;
            if((rank11 = findStraight()) != 0) {
                result.type = 11;
                result.rank = rank11;
                return 1;
            } else {
                break;
            }

        // Twelve tiles: findTripleRun is tried before findThreeTripleRun, so four consecutive
        // triples get 3333, and only three triples with three kickers reach 333111.
        case 12:
            int rank12;
            if((rank12 = findStraight()) != 0) {
                result.type = 12;
                result.rank = rank12;
                return 1;
            }
            if((rank12 = findPairRun()) != 0) {
                result.type = 222222;
                result.rank = rank12;
                return 1;
            }
            if((rank12 = findTripleRun()) != 0) {
                result.type = 3333;
                result.rank = rank12;
                return 1;
            }
            if((rank12 = findThreeTripleRun()) != 0) {
                result.type = 333111;
                result.rank = rank12;
                return 1;
            }
            break;

        // Thirteen, seventeen and nineteen tiles never form a play here.
        case 13:
            return 0;

        case 14:
            int rank14;
            if((rank14 = findPairRun()) != 0) {
                result.type = 2222222;
                result.rank = rank14;
                return 1;
            }
            break;

        case 15:
            int rank15;
            if((rank15 = findTripleRun()) != 0) {
                result.type = 33333;
                result.rank = rank15;
                return 1;
            }
            if((rank15 = findThreeTripleRunWithPairs()) != 0) {
                result.type = 333222;
                result.rank = rank15;
                return 1;
            }
            break;

        // Sixteen tiles: eight consecutive pairs, or four consecutive triples with four kickers.
        case 16:
            int rank16;
            if((rank16 = findPairRun()) != 0) {
                result.type = 22222222;
                result.rank = rank16;
                return 1;
            }
            if((rank16 = findFourTripleRun()) != 0) {
                result.type = 33331111;
                result.rank = rank16;
                return 1;
            }
            break;

        case 17:
            return 0;

        case 18:
            int rank18;
            if((rank18 = findPairRun()) != 0) {
                result.type = 222222222;
                result.rank = rank18;
                return 1;
            }
            if((rank18 = findTripleRun()) != 0) {
                result.type = 333333;
                result.rank = rank18;
                return 1;
            }
            break;

        case 19:
            return 0;

        case 20:
            int rank20;
            if((rank20 = findFourTripleRunWithPairs()) != 0) {
                result.type = 33332222;
                result.rank = rank20;
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Rates a meld as 0, 50, 80, 99 or 100 from its type and rank alone; within a type, a higher
     * rank never scores lower. Singles: 15 and up give 100, 14 gives 99, 11 to 13 give 80, 8 to 10
     * give 50. Pairs: 15 gives 100, 13, 14 and 16 give 99, 10 to 12 give 80, 7 to 9 give 50.
     */
    public static int scoreMeld(Meld meld) {
        int score = 0;
        if(meld.type != 3 && meld.type != 31 && meld.type != 32) {
            if(meld.type == 1) {
                if(meld.rank >= 15)
                    score = 100;
                else
                if(meld.rank >= 14)
                    score = 99;
                else
                if(meld.rank >= 11)
                    score = 80;
                else
                if(meld.rank >= 8)
                    score = 50;
                else
                    score = 0;
            } else
            if(meld.type == 2) {
                if(meld.rank == 15)
                    score = 100;
                else
                if(meld.rank >= 13)
                    score = 99;
                else
                if(meld.rank >= 10)
                    score = 80;
                else
                if(meld.rank >= 7)
                    score = 50;
                else
                    score = 0;
            } else
            if(meld.type == 4)
                score = 100;
            else
            if(meld.type >= 5 && meld.type <= 12) {
                // Straights score by the rank just past their end: type plus rank equal to 15
                // gives 100, 13 or 14 gives 99, anything else 50. Example: type 5 at rank 9 gives
                // 14, so 99.
                score = 50;
                if(meld.type + meld.rank == 15)
                    score = 100;
                else
                if(meld.type + meld.rank >= 13)
                    score = 99;
            } else
            if(meld.type == 33 || meld.type == 3311 || meld.type == 3322) {
                // Runs of two triples, and the three-pair run, score 100 when they start at 12 and
                // 99 otherwise. Every type not named in this method, such as longer pair runs,
                // scores 100.
                if(meld.rank == 12)
                    score = 100;
                else
                    score = 99;
            } else
            if(meld.type == 222) {
                if(meld.rank == 12)
                    score = 100;
                else
                    score = 99;
            } else {
                score = 100;
            }
        } else {
            // Triples, with or without a kicker: 100 at rank 15, 99 at 12 to 14 and at 16, else
            // 50.
            score = 50;
            if(meld.rank == 15)
                score = 100;
            else
            if(meld.rank >= 12)
                score = 99;
        }
        return score;
    }

    /**
     * Simple grouping straight from rankCounts, with no runs: each rank 3 to 16 held once, twice,
     * three or four times becomes a single, pair, triple or quad candidate, in ascending order.
     * The rank-16 pair goes into bucket 5 with the quads. Buckets 3 and 4 are left with zero
     * entries.
     */
    final void buildCandidates() {
        int cand0 = 0;
        int cand1 = 0;
        int cand2 = 0;
        int cand5 = 0;
        for(int i = 0; i < 6; i++)
            candidateCounts[i] = 0;

        for(int i = 3; i <= 16; i++)
            switch(rankCounts[i]) {
            case 1:
                candidates[0][cand0] = new Meld(1, i);
                cand0++;
                break;

            case 2:
                if(i == 16) {
                    candidates[5][cand5] = new Meld(2, i);
                    cand5++;
                } else {
                    candidates[1][cand1] = new Meld(2, i);
                    cand1++;
                }
                break;

            case 3:
                candidates[2][cand2] = new Meld(3, i);
                cand2++;
                break;

            case 4:
                candidates[5][cand5] = new Meld(4, i);
                cand5++;
                break;
            }

        candidateCounts[0] = cand0;
        candidateCounts[1] = cand1;
        candidateCounts[2] = cand2;
        candidateCounts[5] = cand5;
    }

    /**
     * Splits the hand into the candidate buckets the search methods use, then estimates
     * neededSets, completedGroups and outcomeKind. Tiles are claimed in a fixed order through
     * preUsed, a per-rank count of tiles already assigned: quads first, then one run of pairs, up
     * to three straights, and finally the leftover singles, pairs and triples. Changing that order
     * changes which group a tile ends up in.
     */
    final void buildAllCandidates() {
        int cand0 = 0;
        int cand1 = 0;
        int cand2 = 0;
        int cand5 = 0;
        int totalPairs = 0;
        int totalQuads = 0;
        int checkStartRank = 0;
        int checkRunLen = 0;
        int checkStartRank2 = 0;
        int checkRunLen2 = 0;
        int checkRunLen3 = 0;
        int checkStartRank3 = 0;
        // Counts ranks 3 to 15 held exactly twice or exactly four times; a triple is not counted
        // as a pair here.
        for(int i = 15; i >= 3; i--)
            switch(rankCounts[i]) {
            case 2:
                totalPairs++;
                break;

            case 4:
                totalQuads++;
                break;
            }

        // preCount is rankCounts itself, not a copy. This method only reads it, and every claim
        // goes into preUsed.
        Card pre[] = handTiles;
        int preSize = handSize;
        int preCount[] = rankCounts;
        int preUsed[] = new int[17];
        for(int i = 0; i < 6; i++)
            candidateCounts[i] = 0;

        quadCount = 0;
        if(totalQuads > 0) {
            // Every quad of ranks 3 to 15 is claimed whole and placed in bucket 5, built with its
            // third constructor argument true.
            for(int i = 3; i <= 15; i++)
                if(preCount[i] == 4) {
                    candidates[5][candidateCounts[5]] = new Meld(4, i, true);
                    candidateCounts[5]++;
                    quadCount++;
                    for(int i2 = 0; i2 < preSize; i2++)
                        if(pre[i2].rank == i) {
                            preUsed[i] = 4;
                            break;
                        }

                }

        }
        // A run of pairs is only searched when hints are on and at least three pairs exist. It
        // starts no higher than 12, extends to 14 at most and holds five pairs at most.
        if(CardTable.showHints && totalPairs >= 3) {
            // Takes the lowest start whose run reaches three pairs. checkRunLen counts up to and
            // including the first rank lacking two unclaimed tiles, so it equals the number of
            // pair ranks. Example: unclaimed pairs at 5, 6 and 7 but not at 8 stop at rank 8 with
            // checkRunLen 3.
            for(int i = 3; i <= 12; i++) {
                checkRunLen = 0;
                if(preCount[i] - preUsed[i] >= 2 && preCount[i] - preUsed[i] != 4) {
                    for(int i2 = i + 1; i2 <= 15; i2++) {
                        checkRunLen++;
                        if(i2 == 15 || preCount[i2] - preUsed[i2] < 2 || checkRunLen == 5)
                            break;
                    }

                    if(checkRunLen >= 3) {
                        checkStartRank = i;
                        break;
                    }
                }
            }

            if(checkStartRank > 0) {
                int run = 0;
                boolean localEar = false;
                // The third constructor argument is true for runs of four or five pairs, and for a
                // run of three starting at 11 or 12.
                if(checkRunLen == 5) {
                    run = 22222;
                    localEar = true;
                } else
                if(checkRunLen == 4) {
                    run = 2222;
                    localEar = true;
                } else
                if(checkRunLen == 3) {
                    run = 222;
                    if(checkStartRank >= 11)
                        localEar = true;
                }
                candidates[4][candidateCounts[4]] = new Meld(run, checkStartRank, localEar);
                candidateCounts[4]++;
                // Claims two tiles at every rank of the run, so a triple inside it leaves one tile
                // for the later leftover pass.
                for(int i2 = checkStartRank; i2 < checkStartRank + checkRunLen; i2++)
                    preUsed[i2] += 2;

            }
        }
        // Looks for a straight of exactly five ranks among unclaimed tiles, with starts from 3 to
        // 10 and the lowest start first. len1 counts up to the first empty rank and stops at 5, so
        // five consecutive held ranks from i give 5. A start at 10 ends the straight at 14, never
        // at 15.
        int s1 = 0;
        int len1 = 0;
        for(int i = 3; i <= 10; i++) {
            len1 = 0;
            if(preCount[i] - preUsed[i] > 0) {
                for(int i2 = i + 1; i2 <= 15; i2++) {
                    len1++;
                    if(preCount[i2] - preUsed[i2] == 0 || len1 == 5)
                        break;
                }

                if(len1 >= 5) {
                    s1 = i;
                    break;
                }
            }
        }

        // Once a first straight is claimed, a second and then a third five-rank straight are
        // searched the same way among what is left. Each one claims a tile per rank before the
        // next search runs.
        if(s1 > 0) {
            for(int i = s1; i < s1 + len1; i++)
                preUsed[i]++;

            for(int i = 3; i <= 10; i++) {
                checkRunLen2 = 0;
                if(preCount[i] - preUsed[i] > 0) {
                    for(int i2 = i + 1; i2 <= 15; i2++) {
                        checkRunLen2++;
                        if(preCount[i2] - preUsed[i2] == 0 || checkRunLen2 == 5)
                            break;
                    }

                    if(checkRunLen2 >= 5) {
                        checkStartRank2 = i;
                        break;
                    }
                }
            }

            if(checkStartRank2 > 0) {
                for(int i = checkStartRank2; i < checkStartRank2 + checkRunLen2; i++)
                    preUsed[i]++;

                for(int i = 3; i <= 10; i++) {
                    checkRunLen3 = 0;
                    if(preCount[i] - preUsed[i] > 0) {
                        for(int i2 = i + 1; i2 <= 15; i2++) {
                            checkRunLen3++;
                            if(preCount[i2] - preUsed[i2] == 0 || checkRunLen3 == 5)
                                break;
                        }

                        if(checkRunLen3 >= 5) {
                            checkStartRank3 = i;
                            break;
                        }
                    }
                }

                if(checkStartRank3 > 0) {
                    for(int i = checkStartRank3; i < checkStartRank3 + checkRunLen3; i++)
                        preUsed[i]++;

                }
            }
        }
        // Each straight then grows upward one rank at a time, up to 14, while unclaimed tiles
        // remain. The first is extended only after all three five-rank cores are claimed, so no
        // core loses tiles to an earlier extension. Each becomes a Meld whose type is its final
        // length.
        if(s1 > 0) {
            for(int rk = s1 + len1; rk <= 14 && preCount[rk] - preUsed[rk] > 0; rk++) {
                len1++;
                preUsed[rk]++;
            }

            candidates[3][candidateCounts[3]++] = new Meld(len1, s1);
        }
        if(checkStartRank2 > 0) {
            for(int rk = checkStartRank2 + checkRunLen2; rk <= 14 && preCount[rk] - preUsed[rk] > 0; rk++) {
                checkRunLen2++;
                preUsed[rk]++;
            }

            candidates[3][candidateCounts[3]++] = new Meld(checkRunLen2, checkStartRank2);
        }
        if(checkStartRank3 > 0) {
            for(int rk = checkStartRank3 + checkRunLen3; rk <= 14 && preCount[rk] - preUsed[rk] > 0; rk++) {
                checkRunLen3++;
                preUsed[rk]++;
            }

            candidates[3][candidateCounts[3]++] = new Meld(checkRunLen3, checkStartRank3);
        }
        // shorten runs longer than five by giving back a triple or a high pair at their ends
        if(s1 > 0 && len1 > 5) {
            // A triple at the top rank gives back its one claimed tile, so all three can stay
            // together for the leftover pass; the same applies to a pair at 13 or 14. Bucket-3
            // index 0, 1 or 2 holds the first, second or third straight, because they were
            // appended in that order after the count was reset.
            if(preCount[s1 + len1 - 1] == 3) {
                preUsed[s1 + len1 - 1] -= 1;
                len1--;
                candidates[3][0] = new Meld(len1, s1);
            } else
            if(preCount[s1 + len1 - 1] == 2 && s1 + len1 - 1 >= 13) {
                preUsed[s1 + len1 - 1]--;
                len1--;
                candidates[3][0] = new Meld(len1, s1);
            }
            if(len1 > 5 && preCount[s1] == 3) {
                preUsed[s1] -= 1;
                int next = s1 + 1;
                len1--;
                candidates[3][0] = new Meld(len1, next);
            }
        }
        if(checkStartRank2 > 0 && checkRunLen2 > 5) {
            if(preCount[checkStartRank2 + checkRunLen2 - 1] == 3) {
                preUsed[checkStartRank2 + checkRunLen2 - 1] -= 1;
                checkRunLen2--;
                candidates[3][1] = new Meld(checkRunLen2, checkStartRank2);
            } else
            if(preCount[checkStartRank2 + checkRunLen2 - 1] == 2 && checkStartRank2 + checkRunLen2 - 1 >= 13) {
                preUsed[checkStartRank2 + checkRunLen2 - 1]--;
                checkRunLen2--;
                candidates[3][1] = new Meld(checkRunLen2, checkStartRank2);
            }
            if(checkRunLen2 > 5 && preCount[checkStartRank2] == 3) {
                preUsed[checkStartRank2] -= 1;
                int next = checkStartRank2 + 1;
                checkRunLen2--;
                candidates[3][1] = new Meld(checkRunLen2, next);
            }
        }
        if(checkStartRank3 > 0 && checkRunLen3 > 5) {
            if(preCount[checkStartRank3 + checkRunLen3 - 1] == 3) {
                preUsed[checkStartRank3 + checkRunLen3 - 1] -= 1;
                checkRunLen3--;
                candidates[3][2] = new Meld(checkRunLen3, checkStartRank3);
            } else
            if(preCount[checkStartRank3 + checkRunLen3 - 1] == 2 && checkStartRank3 + checkRunLen3 - 1 >= 13) {
                preUsed[checkStartRank3 + checkRunLen3 - 1]--;
                checkRunLen3--;
                candidates[3][2] = new Meld(checkRunLen3, checkStartRank3);
            }
            if(checkRunLen3 > 5 && preCount[checkStartRank3] == 3) {
                preUsed[checkStartRank3] -= 1;
                int next = checkStartRank3 + 1;
                checkRunLen3--;
                candidates[3][2] = new Meld(checkRunLen3, next);
            }
        }
        // Every rank still holding unclaimed tiles becomes one single, pair or triple, according
        // to the count left, and each is flagged with isCompletable. A leftover rank-16 pair goes
        // to bucket 5 instead and is also counted in quadCount. Scanning upward keeps buckets 0 to
        // 2 in ascending rank.
        int firstNP = 0;
        for(int i = 3; i <= 16; i++)
            if(preCount[i] - preUsed[i] > 0) {
                int t = preCount[i] - preUsed[i];
                if(t == 1) {
                    candidates[0][candidateCounts[0]] = new Meld(1, i);
                    boolean tmp = isCompletable(candidates[0][candidateCounts[0]]);
                    candidates[0][candidateCounts[0]].concealed = tmp;
                    candidateCounts[0]++;
                    preUsed[i]++;
                } else
                if(t == 2) {
                    if(i == 16) {
                        candidates[5][candidateCounts[5]] = new Meld(2, i, true);
                        candidateCounts[5]++;
                        quadCount++;
                    } else {
                        candidates[1][candidateCounts[1]] = new Meld(2, i);
                        boolean tmp = isCompletable(candidates[1][candidateCounts[1]]);
                        candidates[1][candidateCounts[1]].concealed = tmp;
                        candidateCounts[1]++;
                    }
                    preUsed[i] += 2;
                } else
                if(t == 3) {
                    candidates[2][candidateCounts[2]] = new Meld(3, i);
                    boolean tmp = isCompletable(candidates[2][candidateCounts[2]]);
                    candidates[2][candidateCounts[2]].concealed = tmp;
                    candidateCounts[2]++;
                    preUsed[i] += 3;
                }
            }

        // Under CardTable.debugMode, runs of consecutive pairs in bucket 1 are merged into bucket
        // 4. The scan tracks the segment that ends at the last pair, and only that segment can be
        // taken; when it is shorter than three, total becomes 0 and the loop ends. Example: pairs
        // at 4, 6, 7 and 8 end with start 8 and seg 3, so firstR is 6.
        int total = candidateCounts[1];
        if(CardTable.debugMode) {
            while(total >= 3) {
                int start = candidates[1][0].rank;
                int seg = 1;
                for(int i = 1; i < total; i++) {
                    if(candidates[1][i].rank == start + 1) {
                        start++;
                        seg++;
                    } else {
                        start = candidates[1][i].rank;
                        seg = 1;
                    }
                    if(i == total - 1)
                        if(seg < 3)
                            total = 0;
                }

                if(seg >= 3) {
                    int run = 0;
                    if(seg == 3)
                        run = 222;
                    else
                    if(seg == 4)
                        run = 2222;
                    else
                    if(seg == 5)
                        run = 22222;
                    else
                        run = 222222;
                    int firstR = start - (seg - 1);
                    candidates[4][candidateCounts[4]++] = new Meld(run, firstR);
                    int j2 = 0;
                    // Finds the first pair of the segment, blanks the seg entries from there, and
                    // then rebuilds bucket 1 without them. The while loop then checks what remains
                    // for another segment.
                    do {
                        if(j2 > candidateCounts[1] - seg)
                            break;
                        if(candidates[1][j2].rank == firstR) {
                            for(int j = 0; j < seg; j++)
                                candidates[1][j2 + j] = null;

                            break;
                        }
                        j2++;
                    } while(true);
                    Meld em[] = new Meld[candidateCounts[1] - seg];
                    int etotal = 0;
                    for(int i = 0; i < candidateCounts[1]; i++)
                        if(candidates[1][i] != null)
                            em[etotal++] = candidates[1][i];

                    candidates[1] = em;
                    candidateCounts[1] = etotal;
                    total = candidateCounts[1];
                }
            }
        }

        // neededSets starts as the total of all buckets. Each triple can take one single or pair
        // as a kicker, so the smaller of the triple count and the single-plus-pair count is
        // subtracted. Example: 2 triples, 3 singles and 1 pair give 6 sets minus 2, so 4.
        neededSets = 0;
        for(int ty = 0; ty < 6; ty++)
            neededSets += candidateCounts[ty];

        int recountSingle = candidateCounts[0];
        int recountPair = candidateCounts[1];
        int recountTriple = candidateCounts[2];
        int recountRun = candidateCounts[3];
        if(recountTriple > 0 && (recountSingle > 0 || recountPair > 0)) {
            int n = recountSingle + recountPair - recountTriple;
            if(n >= 0)
                neededSets -= recountTriple;
            else
                neededSets -= recountSingle + recountPair;
        }
        // Triples together with straights count as at least two plays, and the estimate never
        // drops to 0.
        if(recountTriple > 0 && recountRun > 0 && neededSets < 2)
            neededSets = 2;
        if(neededSets == 0)
            neededSets = 1;
        completedGroups = 0;
        for(int i = 0; i < 6; i++)
            for(int j = 0; j < candidateCounts[i]; j++)
                if(candidates[i][j].concealed)
                    completedGroups++;

        completedGroups -= quadCount;
        outcomeKind = 0;
        // With quads, outcomeKind becomes 1 only when the sets left after quads and flagged
        // candidates are at most quadCount. Example: neededSets 3, quadCount 1 and completedGroups
        // 1 leave 1, which does not exceed 1, so the result is 1. Each early return leaves 0 when
        // its test fails.
        if(quadCount > 0) {
            if(neededSets - quadCount - completedGroups <= quadCount)
                outcomeKind = 1;
            return;
        }
        if(completedGroups > 0) {
            if(neededSets - completedGroups <= 1)
                outcomeKind = 2;
            return;
        }
        outcomeKind = 4;
    }

    /**
     * Moves the tiles counted in shape out of handTiles into meldTiles. For each rank it takes the
     * first matching slot, puts emptyTile there and decrements rankCounts. The hand must hold
     * shape[rank] tiles of every rank, since the while loop ends only when tmp reaches 0. handSize
     * is not reduced here.
     */
    final void moveMeldTiles() {
        int idx = 0;
        int discardCount = 0;
        for(int rank = 3; rank <= 16; rank++) {
            int tmp = shape[rank];
            while(tmp > 0) {
                int target = rank;
                for(int i = 0; i < handSize; i++)
                    if(handTiles[i].rank == target) {
                        meldTiles[idx++] = handTiles[i];
                        handTiles[i] = emptyTile;
                        rankCounts[target]--;
                        tmp--;
                        break;
                    }

            }
        }

    }

    /**
     * Chooses a lead, a play that need not beat anything: temp has rank 2, below every rank from 3
     * to 16, so every candidate passes the tryAdd rank tests. Rules are tried in a fixed order,
     * and the first that fills result, resultCount and shape wins. Returns 1 whenever any rank 3
     * to 16 is held, else 0.
     */
    final int findBestMove() {
        clearUsage();
        int singlesCount = 0;
        int firstSingle = 17;
        int pairCount = 0;
        int firstPair = 17;
        int tripleCount = 0;
        Meld temp = new Meld();
        temp.rank = 2;
        // Scanning down from 15 leaves firstSingle and firstPair at the lowest rank held once or
        // twice, or at 17 when there is none; rank 16 is not counted.
        for(int rank = 15; rank >= 3; rank--)
            switch(rankCounts[rank]) {
            case 1:
                singlesCount++;
                firstSingle = rank;
                break;

            case 2:
                pairCount++;
                firstPair = rank;
                break;

            case 3:
                tripleCount++;
                break;
            }

        // With quads held: when two sets are left, a quad leads; when three are left, a single
        // leads, or a pair when no rank is held once.
        if(quadCount > 0) {
            if(neededSets == 2) {
                if(tryAddQuad(temp) > 0)
                    return 1;
            } else
            if(neededSets == 3) {
                if(singlesCount > 0) {
                    if(tryAddSingle(temp) > 0)
                        return 1;
                } else
                if(pairCount > 0) {
                    int s = tryAddPair(temp);
                    if(s > 0)
                        return 1;
                }
            }
        }
        // With one set left, the whole hand should form a single play, and classifyShape checks
        // that. On failure a message is printed and the rules below continue.
        if(neededSets == 1) {
            for(int i = 0; i < handSize; i++)
                pendingTiles[i] = handTiles[i];

            pendingCount = handSize;
            if(classifyShape() > 0) {
                resultCount = handSize;
                // From here shape names the rankCounts array itself, so the play's counts are the
                // hand's counts, and a later write to either changes both.
                shape = rankCounts;
                return 1;
            }
            System.out.println("ERROR!!! analyze Hand wrong, not only 1 hand left.");
        }
        int needPreTurn = 0;
        int tempSt = -1;
        // With two sets left and some flagged candidate, a flagged single leads: index 0 when it
        // is the only single, index 1 when there are several. Failing that, pairs are checked the
        // same way.
        if(neededSets == 2 && completedGroups > 0) {
            if(candidateCounts[0] == 1 && candidates[0][0].concealed)
                tempSt = 0;
            else
            if(candidateCounts[0] > 1 && candidates[0][1].concealed)
                tempSt = 1;
            if(tempSt >= 0) {
                int t = candidates[0][tempSt].rank;
                resultCount = 1;
                result.type = 1;
                result.rank = t;
                shape[t] = 1;
                return 1;
            }
            if(candidateCounts[1] == 1 && candidates[1][0].concealed)
                tempSt = 0;
            else
            if(candidateCounts[1] > 1 && candidates[1][1].concealed)
                tempSt = 1;
            if(tempSt >= 0) {
                int t = candidates[1][tempSt].rank;
                resultCount = 2;
                result.type = 2;
                result.rank = t;
                shape[t] = 2;
                return 1;
            }
        }
        // With flag 0x40 in phase 1: lead a quad when one exists, otherwise one tile of the lowest
        // rank from 3 to 14 held.
        if((ruleFlags & 0x40) != 0 && phase == 1) {
            int i = tryAddQuad(temp);
            if(i > 0)
                return 1;
            for(i = 3; i < 15; i++)
                if(rankCounts[i] > 0) {
                    int t = i;
                    resultCount = 1;
                    result.type = 1;
                    result.rank = t;
                    shape[t] = 1;
                    return 1;
                }

        }
        if(phase == 0) {
            // With more than eight sets left and flag 0x100 clear: shed a single when singles
            // outnumber pairs, otherwise a pair when more than two exist.
            if(neededSets > 8 && (ruleFlags & 0x100) == 0) {
                if(candidateCounts[0] > candidateCounts[1]) {
                    if(tryAddSingle(temp) > 0)
                        return 1;
                } else
                if(candidateCounts[1] > 2) {
                    int s = tryAddPair(temp);
                    if(s > 0)
                        return 1;
                }
            } else {
                // Two or more triples: first two consecutive triples, with singles when singles
                // are at least as many as triples and with pairs otherwise; then a plain triple
                // run; then a triple with one kicker.
                if(tripleCount >= 2) {
                    if(singlesCount >= tripleCount) {
                        if(tryAddTwoTripleRunWithSingles(temp) > 0)
                            return 1;
                    } else
                    if(tryAddTwoTripleRunWithPairs(temp) > 0)
                        return 1;
                    int s = tryAddTripleRun(temp);
                    if(s > 0)
                        return 1;
                    if(singlesCount >= 1) {
                        s = tryAddTripleWithSingle(temp);
                        if(s > 0)
                            return 1;
                    } else
                    if(pairCount >= 1) {
                        s = tryAddTripleWithPair(temp);
                        if(s > 0)
                            return 1;
                    }
                }

                // Longer shapes are tried before shorter ones: runs of five pairs, then four
                // pairs, then a straight (only when bucket 3 has one), then three pairs.
                int s = tryAddSequenceOfFive(temp);
                if(s > 0)
                    return 1;
                s = tryAddSequenceOfFour(temp);
                if(s > 0)
                    return 1;
                if(candidateCounts[3] > 0) {
                    s = tryAddRun(temp, -1);
                    if(s > 0)
                        return 1;
                }
                s = tryAddSequenceOfThree(temp);
                if(s > 0) {
                    return 1;
                } else {
                    if(tripleCount > 0)
                        if(singlesCount > 0) {
                            // A triple takes a single only when the lowest single is below the
                            // lowest pair, or with flag 0x20. With no singles it takes a pair, and
                            // with neither it goes out alone.
                            if(firstSingle < firstPair || (ruleFlags & 0x20) != 0) {
                                s = tryAddTripleWithSingle(temp);
                                if(s > 0)
                                    return 1;
                            }
                        } else
                        if(pairCount > 0) {
                            s = tryAddTripleWithPair(temp);
                            if(s > 0)
                                return 1;
                        } else {
                            s = tryAddTriple(temp);
                            if(s > 0)
                                return 1;
                        }
                    // Flag 0x20 tries a pair before a single. Without it, a single comes first
                    // when bucket 0 has at least as many entries as bucket 1. A quad is the last
                    // resort before the fallback.
                    if((ruleFlags & 0x20) != 0) {
                        s = tryAddPair(temp);
                        if(s > 0)
                            return 1;
                        s = tryAddSingle(temp);
                        if(s > 0)
                            return 1;
                    } else
                    if(candidateCounts[0] >= candidateCounts[1]) {
                        s = tryAddSingle(temp);
                        if(s > 0)
                            return 1;
                    } else {
                        s = tryAddPair(temp);
                        if(s > 0)
                            return 1;
                    }
                    s = tryAddQuad(temp);
                    if(s > 0)
                        return 1;
                }
            }
        } else {
            // Any phase other than 0 follows the same order, but without the many-sets shortcut.
            // It also calls tryAddRun even when bucket 3 is empty, and chooses between single and
            // pair by comparing the lowest single with the lowest pair.
            if(tripleCount >= 2) {
                if(singlesCount >= tripleCount) {
                    if(tryAddTwoTripleRunWithSingles(temp) > 0)
                        return 1;
                } else
                if(tryAddTwoTripleRunWithPairs(temp) > 0)
                    return 1;
                int s = tryAddTripleRun(temp);
                if(s > 0)
                    return 1;
                if(singlesCount >= 1) {
                    s = tryAddTripleWithSingle(temp);
                    if(s > 0)
                        return 1;
                } else
                if(pairCount >= 1) {
                    s = tryAddTripleWithPair(temp);
                    if(s > 0)
                        return 1;
                }
            }
            int s = tryAddSequenceOfFive(temp);
            if(s > 0)
                return 1;
            s = tryAddSequenceOfFour(temp);
            if(s > 0)
                return 1;
            s = tryAddRun(temp, -1);
            if(s > 0)
                return 1;
            s = tryAddSequenceOfThree(temp);
            if(s > 0)
                return 1;
            if(tripleCount > 0)
                if(singlesCount > 0) {
                    if(firstSingle < firstPair || (ruleFlags & 0x20) != 0) {
                        s = tryAddTripleWithSingle(temp);
                        if(s > 0)
                            return 1;
                    }
                } else
                if(pairCount > 0) {
                    s = tryAddTripleWithPair(temp);
                    if(s > 0)
                        return 1;
                } else {
                    s = tryAddTriple(temp);
                    if(s > 0)
                        return 1;
                }
            if((ruleFlags & 0x20) != 0) {
                s = tryAddPair(temp);
                if(s > 0)
                    return 1;
                s = tryAddSingle(temp);
                if(s > 0)
                    return 1;
            } else
            if(firstSingle < firstPair) {
                s = tryAddSingle(temp);
                if(s > 0)
                    return 1;
            } else {
                s = tryAddPair(temp);
                if(s > 0)
                    return 1;
            }
            s = tryAddQuad(temp);
            if(s > 0)
                return 1;
        }
        // Fallback: lead one tile of the lowest rank held, rank 16 included.
        for(int i = 3; i <= 16; i++)
            if(rankCounts[i] > 0) {
                int t = i;
                result.type = 1;
                result.rank = t;
                resultCount = 1;
                shape[t] = 1;
                return 1;
            }

        return 0;
    }

    /**
     * Zeros shape for ranks 3 to 16 so that marks from an earlier search do not carry into the
     * next one.
     */
    private void clearUsage() {
        for(int i = 3; i <= 16; i++)
            shape[i] = 0;

    }

    /**
     * Acts only on a rank-16 single. With one rank-16 tile held, result.suit becomes that tile's
     * suit. With two held, it becomes 0 as soon as a rank-16 tile of a suit other than 1 is found.
     * In every other case result.suit keeps its earlier value.
     */
    private void setWaitTile() {
        if(result.type != 1 || result.rank != 16)
            return;
        if(rankCounts[16] == 1) {
            for(int i = 0; i < handSize; i++)
                if(handTiles[i].rank == 16) {
                    result.suit = handTiles[i].suit;
                    return;
                }

        } else
        if(rankCounts[16] == 2) {
            for(int i = 0; i < handSize; i++)
                if(handTiles[i].rank == 16 && handTiles[i].suit != 1) {
                    result.suit = 0;
                    return;
                }

        }
    }

    /**
     * Finds one tile that beats now, trying rules in order and returning at the first hit: 1 with
     * result, resultCount and shape set, or 0. A now of rank 2, as on a lead, passes every rank
     * test.
     */
    private int tryAddSingle(Meld now) {
        // Against a rank-16 single, only a rank-16 tile of suit 1 can answer, and only when now's
        // suit is not 1.
        if(now.rank == 16) {
            if(rankCounts[16] == 0)
                return 0;
            if(now.suit == 1)
                return 0;
            for(int i = 0; i < handSize; i++)
                if(handTiles[i].rank == 16 && handTiles[i].suit == 1) {
                    int idx = 0;
                    result.type = 1;
                    result.rank = 16;
                    result.suit = 1;
                    resultCount = 1;
                    shape[16] = 1;
                    return 1;
                }

        } else
        if(now.rank == 15) {
            // Against rank 15, only rank 16 can answer: always when one is held, and when two are
            // held unless outcomeKind is 1. For rank 15 the method ends here whatever the outcome.
            if(rankCounts[16] == 1 || rankCounts[16] == 2 && outcomeKind != 1) {
                int idx = 0;
                result.type = 1;
                result.rank = 16;
                setWaitTile();
                resultCount = 1;
                shape[16] = 1;
                return 1;
            }
            return 0;
        }
        // In mode 1, the answer is the lowest rank above now held one to three times, so quads are
        // never broken.
        if(mode == 1) {
            for(int i = now.rank + 1; i <= 16; i++)
                if(rankCounts[i] >= 1 && rankCounts[i] < 4) {
                    int t = i;
                    result.type = 1;
                    result.rank = t;
                    setWaitTile();
                    resultCount = 1;
                    shape[t] = 1;
                    return 1;
                }

            return 0;
        }
        // With flag 0x20 in phase 0 or 2, bucket 0 is scanned from its highest entry down for a
        // single above now that isCompletable rejects.
        if((phase == 2 || phase == 0) && (ruleFlags & 0x20) != 0) {
            int i = candidateCounts[0] - 1;
            int idx = 0;
            for(; i >= 0; i--) {
                int t;
                if((t = candidates[0][i].rank) > now.rank && !isCompletable(new Meld(1, t))) {
                    result.type = 1;
                    result.rank = t;
                    setWaitTile();
                    resultCount = 1;
                    shape[t] = 1;
                    return 1;
                }
            }

        }
        // By default, the lowest candidate single above now is played. With 0x20 and
        // CardTable.autoSort set, completable singles are skipped. Without 0x20, a rank-16 single
        // is swapped for a 15 when one is held. Example: now 10, the only single is at 16 and two
        // 15s are held, so 15 is played.
        if(candidateCounts[0] > 0) {
            int c = candidateCounts[0];
            for(int i = 0; i < c; i++)
                if(candidates[0][i].rank > now.rank) {
                    int t = candidates[0][i].rank;
                    if((ruleFlags & 0x20) != 0) {
                        if(CardTable.autoSort && !isCompletable(new Meld(1, t)))
                            continue;
                    } else
                    if(now.rank < 15 && t == 16 && rankCounts[15] > 0)
                        t = 15;
                    result.type = 1;
                    result.rank = t;
                    setWaitTile();
                    resultCount = 1;
                    shape[t] = 1;
                    return 1;
                }

        }
        // With 0x20, any rank above now held one to three times that isCompletable accepts is
        // played, even if that breaks a pair or triple.
        if((ruleFlags & 0x20) != 0) {
            for(int i = 3; i <= 16; i++)
                if(rankCounts[i] > 0 && rankCounts[i] < 4 && i > now.rank && isCompletable(new Meld(1, i))) {
                    int t = i;
                    result.type = 1;
                    result.rank = t;
                    setWaitTile();
                    resultCount = 1;
                    shape[t] = 1;
                    return 1;
                }

        }
        // A rank-15 tile is taken even when it comes from a pair or triple.
        if(rankCounts[15] > 0 && 15 > now.rank) {
            int t = 15;
            result.type = 1;
            result.rank = t;
            resultCount = 1;
            shape[t] = 1;
            return 1;
        }
        // With 0x20 or 0x100, the highest candidate pair above now is broken to supply one tile.
        if(candidateCounts[1] > 0 && ((ruleFlags & 0x20) != 0 || (ruleFlags & 0x100) != 0)) {
            int c = candidateCounts[1];
            int i = c - 1;
            for(; i >= 0; i--)
                if(candidates[1][i].rank > now.rank) {
                    int t = candidates[1][i].rank;
                    result.type = 1;
                    result.rank = t;
                    resultCount = 1;
                    shape[t] = 1;
                    return 1;
                }

        }
        return 0;
    }

    /**
     * Finds two tiles of one rank above now. Mode 1 takes the lowest rank held two or three times.
     * Otherwise it takes the lowest candidate pair above now, and breaking out of label0 skips the
     * fallbacks once one is found. Without one, it takes two 15s when three or more are held, or,
     * with 0x20 or 0x100, splits the highest candidate triple above now.
     */
    private int tryAddPair(Meld now) {
        int t = 0;
        if(mode == 1) {
            for(int i = now.rank + 1; i <= 15; i++)
                if(rankCounts[i] >= 2 && rankCounts[i] < 4) {
                    t = i;
                    result.type = 2;
                    result.rank = t;
                    resultCount = 2;
                    shape[t] = 2;
                    break;
                }

        } else {
label0:
            {
                if(candidateCounts[1] > 0) {
                    int c = candidateCounts[1];
                    for(int i = 0; i < c; i++)
                        if(candidates[1][i].rank > now.rank) {
                            t = candidates[1][i].rank;
                            break label0;
                        }

                }
                if(t == 0 && rankCounts[15] >= 3 && 15 > now.rank)
                    t = 15;
                else
                if(t == 0 && ((ruleFlags & 0x20) != 0 || (ruleFlags & 0x100) != 0) && candidateCounts[2] > 0) {
                    int i = candidateCounts[2] - 1;
                    for(; i >= 0; i--)
                        if(candidates[2][i].rank > now.rank) {
                            t = candidates[2][i].rank;
                            break;
                        }

                }
            }
        }
        if(t > 0) {
            result.type = 2;
            result.rank = t;
            resultCount = 2;
            shape[t] = 2;
            return 1;
        }
        return 0;
    }

    /**
     * Plays the lowest candidate triple above now; quads sit in bucket 5, so they are never split
     * for this.
     */
    private int tryAddTriple(Meld now) {
        if(candidateCounts[2] <= 0)
            return 0;
        if(candidateCounts[2] > 0) {
            int c = candidateCounts[2];
            for(int i = 0; i < c; i++)
                if(candidates[2][i].rank > now.rank) {
                    int t = candidates[2][i].rank;
                    result.type = 3;
                    result.rank = t;
                    resultCount = 3;
                    shape[t] = 3;
                    return 1;
                }

        }
        return 0;
    }

    /**
     * Plays the lowest bucket-5 entry above now: four tiles as type 4, or the rank-16 pair as type
     * 2, so resultCount equals the type. In phase 0 outside mode 1, it refuses while two or more
     * sets remain beyond flagged candidates and quads. Example: neededSets 5, completedGroups 1
     * and quadCount 1 leave 3, so it returns 0.
     */
    private int tryAddQuad(Meld now) {
        if(candidateCounts[5] == 0)
            return 0;
        if(phase == 0 && mode != 1 && neededSets - completedGroups - quadCount >= 2)
            return 0;
        int idx = 0;
        if(candidateCounts[5] > 0) {
            int c = candidateCounts[5];
            for(int i = 0; i < c; i++)
                if(candidates[5][i].rank > now.rank) {
                    int rank = candidates[5][i].rank;
                    if(rank == 16)
                        result.type = 2;
                    else
                        result.type = 4;
                    result.rank = rank;
                    resultCount = result.type;
                    if(rank == 16)
                        shape[rank] = 2;
                    else
                        shape[rank] = 4;
                    return 1;
                }

        }
        return 0;
    }

    /**
     * Needs four tiles and a triple above now. Only the first such triple is tried, and any
     * refusal returns 0 instead of trying the next. On a lead without 0x20, a rank-15 triple is
     * held back while more than two sets remain beyond quads and flagged candidates, and any other
     * triple of 13 or more while more than four remain.
     */
    private int tryAddTripleWithSingle(Meld now) {
        if(candidateCounts[2] <= 0)
            return 0;
        if(handSize < 4)
            return 0;
        int idx = 0;
        int idx2 = 0;
        if(candidateCounts[2] > 0) {
            int c = candidateCounts[2];
            for(int i = 0; i < c; i++)
                if(candidates[2][i].rank > now.rank) {
                    int trip = candidates[2][i].rank;
                    if(now.rank < 3 && (ruleFlags & 0x20) == 0)
                        if(trip == 15 && neededSets - quadCount - completedGroups > 2)
                            return 0;
                        else
                        if(trip >= 13 && neededSets - quadCount - completedGroups > 4)
                            return 0;
                    // The kicker is the lowest single, or failing that one tile of the lowest
                    // pair. A kicker of 15 or more is refused while three or more sets remain.
                    // With neither singles nor pairs there is no kicker, and 0 is returned.
                    int sing = 0;
                    if(candidateCounts[0] > 0) {
                        if((sing = candidates[0][0].rank) >= 15 && neededSets - quadCount - completedGroups >= 3)
                            return 0;
                    } else
                    if(candidateCounts[1] > 0) {
                        if((sing = candidates[1][0].rank) >= 15 && neededSets - quadCount - completedGroups >= 3)
                            return 0;
                    } else
                    if(candidateCounts[2] > 0)
                        return 0;
                    else
                    if(candidateCounts[3] > 0)
                        return 0;
                    else
                        return 0;
                    if(trip > 0 && sing > 0) {
                        result.type = 31;
                        result.rank = trip;
                        resultCount = 4;
                        shape[trip] = 3;
                        shape[sing] = 1;
                        return 1;
                    }
                }

        }
        return 0;
    }

    /**
     * Needs five tiles, a triple above now and a candidate pair, and only the first triple above
     * now is tried. A rank-15 triple is held back while more than two sets remain, unless 0x20 is
     * set. On a lead, any triple of 13 or more is held back while more than four remain. The pair
     * is always the lowest candidate pair.
     */
    private int tryAddTripleWithPair(Meld now) {
        if(candidateCounts[2] <= 0)
            return 0;
        if(handSize < 5)
            return 0;
        int idx = 0;
        int idx2 = 0;
        if(candidateCounts[2] > 0) {
            int c = candidateCounts[2];
            for(int i = 0; i < c; i++)
                if(candidates[2][i].rank > now.rank) {
                    int trip = candidates[2][i].rank;
                    if(trip == 15 && neededSets - quadCount - completedGroups > 2 && (ruleFlags & 0x20) == 0)
                        return 0;
                    if(now.rank < 3 && trip >= 13 && neededSets - quadCount - completedGroups > 4)
                        return 0;
                    if(candidateCounts[1] <= 0)
                        return 0;
                    int pair = candidates[1][0].rank;
                    if(trip > 0 && pair > 0) {
                        result.type = 32;
                        result.rank = trip;
                        resultCount = 5;
                        shape[trip] = 3;
                        shape[pair] = 2;
                        return 1;
                    }
                }

        }
        return 0;
    }

    /**
     * A quad with the two lowest candidate singles, needing six or more tiles. A bucket 5 holding
     * only the rank-16 pair gives 0. Only the first bucket-5 entry above now is tried, and it
     * gives 0 when it is a rank-15 quad or when fewer than two singles exist.
     */
    private int tryAddQuadWithSingles(Meld now) {
        if(candidateCounts[5] <= 0)
            return 0;
        if(handSize < 6)
            return 0;
        if(candidateCounts[5] == 1 && candidates[5][0].rank == 16)
            return 0;
        int idx = 0;
        int idx2 = 0;
        int idx3 = 0;
        if(candidateCounts[5] > 0) {
            int c = candidateCounts[5];
            for(int i = 0; i < c; i++)
                if(candidates[5][i].rank > now.rank) {
                    int quad = candidates[5][i].rank;
                    if(quad == 15)
                        return 0;
                    result.type = 411;
                    result.rank = quad;
                    resultCount = 6;
                    if(candidateCounts[0] < 2)
                        return 0;
                    int sing1 = candidates[0][0].rank;
                    int sing2 = candidates[0][1].rank;
                    if(quad > 0 && sing1 > 0 && sing2 > 0) {
                        shape[quad] = 4;
                        shape[sing1] = 1;
                        shape[sing2] = 1;
                        return 1;
                    }
                }

        }
        return 0;
    }

    /**
     * Same as tryAddQuadWithSingles, but with the two lowest candidate pairs, and it needs eight
     * or more tiles.
     */
    private int tryAddQuadWithPairs(Meld now) {
        if(candidateCounts[5] <= 0)
            return 0;
        if(candidateCounts[1] < 2)
            return 0;
        if(handSize < 8)
            return 0;
        if(candidateCounts[5] == 1 && candidates[5][0].rank == 16)
            return 0;
        int idx = 0;
        int idx2 = 0;
        int idx3 = 0;
        if(candidateCounts[5] > 0) {
            int c = candidateCounts[5];
            for(int i = 0; i < c; i++)
                if(candidates[5][i].rank > now.rank) {
                    int quad = candidates[5][i].rank;
                    if(quad == 15)
                        return 0;
                    result.type = 422;
                    result.rank = quad;
                    resultCount = 8;
                    if(candidateCounts[1] < 2)
                        return 0;
                    int pair1 = candidates[1][0].rank;
                    int pair2 = candidates[1][1].rank;
                    if(quad > 0 && pair1 > 0 && pair2 > 0) {
                        shape[quad] = 4;
                        shape[pair1] = 2;
                        shape[pair2] = 2;
                        return 1;
                    }
                }

        }
        return 0;
    }

    /**
     * Two consecutive candidate triples, the first above now. Triples are in ascending rank; each
     * one above now is matched with the next entry, and the loop stops when the two are adjacent.
     * Meeting a triple of 14 ends the search with 0. Example: triples 6, 9 and 10 against now 7
     * skip 6 and stop at 9, with idx2 10.
     */
    private int tryAddTripleRun(Meld now) {
        if(candidateCounts[2] <= 1)
            return 0;
        if(handSize < 6)
            return 0;
        int start = 0;
        int idx2 = 0;
        for(int i = 0; i < candidateCounts[2]; i++) {
            if((start = candidates[2][i].rank) == 14)
                return 0;
            if(start > now.rank) {
                if(i + 1 >= candidateCounts[2])
                    return 0;
                idx2 = candidates[2][i + 1].rank;
                if(start == idx2 - 1)
                    break;
                start = idx2;
            }
        }
        // When the loop ran out without finding adjacent ranks, idx2 is not start plus one and
        // nothing is played.
        if(idx2 != start + 1)
            return 0;

        int t = start;
        result.type = 33;
        result.rank = start;
        resultCount = 6;
        shape[start] = 3;
        shape[idx2] = 3;
        return 1;
    }

    /**
     * Two consecutive triples above now.rank plus the two lowest singles.
     */
    private int tryAddTwoTripleRunWithSingles(Meld now) {
        if(candidateCounts[2] <= 1)
            return 0;
        if(handSize < 8)
            return 0;
        int start3 = 0;
        int start = 0;
        int idx2 = 0;
        int idx3 = 0;
        // The loop ends only through break or return: reaching the last triple without an adjacent
        // one above now returns 0, so after the loop start and idx2 are always adjacent.
        for(int i = 0; i < candidateCounts[2]; i++) {
            if((start = candidates[2][i].rank) == 14)
                return 0;
            if(i + 1 >= candidateCounts[2])
                return 0;
            idx2 = candidates[2][i + 1].rank;
            if(start == idx2 - 1 && start > now.rank)
                break;
            start = idx2;
        }

        int j = 0;
        int j2 = 0;
        // The kickers are the two lowest candidate singles; fewer than two singles gives 0.
        if(candidateCounts[0] >= 2) {
            j = candidates[0][0].rank;
            j2 = candidates[0][1].rank;
        } else {
            return 0;
        }
        int t = start;
        result.type = 3311;
        result.rank = start;
        resultCount = 8;
        shape[start] = 3;
        shape[idx2] = 3;
        shape[j] = 1;
        shape[j2] = 1;
        return 1;
    }

    /**
     * Same search as tryAddTwoTripleRunWithSingles, with the two lowest candidate pairs as
     * kickers, and ten or more tiles needed.
     */
    private int tryAddTwoTripleRunWithPairs(Meld now) {
        if(candidateCounts[2] <= 1)
            return 0;
        if(handSize < 10)
            return 0;
        int start3 = 0;
        int start = 0;
        int idx2 = 0;
        int idx3 = 0;
        for(int i = 0; i < candidateCounts[2]; i++) {
            if((start = candidates[2][i].rank) == 14)
                return 0;
            if(i + 1 >= candidateCounts[2])
                return 0;
            idx2 = candidates[2][i + 1].rank;
            if(start == idx2 - 1 && start > now.rank)
                break;
            start = idx2;
        }

        int j = 0;
        int j2 = 0;
        if(candidateCounts[1] >= 2) {
            j = candidates[1][0].rank;
            j2 = candidates[1][1].rank;
        } else {
            return 0;
        }
        int t = start;
        result.type = 3322;
        result.rank = start;
        resultCount = 10;
        shape[start] = 3;
        shape[idx2] = 3;
        shape[j] = 2;
        shape[j2] = 2;
        return 1;
    }

    /**
     * Mode 1 only: finds type consecutive ranks above now, up to 14, each held at least twice, and
     * plays the lowest such block as a run of pairs. j counts the current block and resets at any
     * rank with fewer than two tiles. Example: now 4, type 3, pairs at 6, 7 and 8: j reaches 3 at
     * rank 8, so t is 6 and six tiles are marked.
     */
    private int trySequence(Meld now, int type) {
        if(mode != 1)
            return 0;
        int t = 0;
        int start = 0;
        int j = 0;
        for(int i = now.rank + 1; i <= 14; i++)
            if(rankCounts[i] >= 2) {
                j++;
                if(j == type) {
                    t = i - type + 1;
                    start = t;
                    // type 3 gives 222, type 4 gives 2222, and any other value gives 22222.
                    result.type = type == 3 ? 222 : type == 4 ? 2222 : 22222;
                    result.rank = t;
                    resultCount = 2 * type;
                    for(int k2 = 0; k2 < type; k2++)
                        shape[k2 + t] = 2;

                    return 1;
                }
            } else {
                j = 0;
            }

        return 0;
    }

    /**
     * Mode 1 searches rankCounts first. Otherwise it plays the first bucket-4 run of three pairs
     * above now, or any such run on a lead.
     */
    private int tryAddSequenceOfThree(Meld now) {
        if(mode == 1 && trySequence(now, 3) > 0)
            return 1;
        if(candidateCounts[4] <= 0)
            return 0;
        int idx = 0;
        for(int i = 0; i < candidateCounts[4]; i++)
            if(candidates[4][i].type == 222 && (candidates[4][i].rank > now.rank || now.rank < 3)) {
                int r = candidates[4][i].rank;
                int t = r;
                result.type = 222;
                result.rank = r;
                resultCount = 6;
                shape[r + 0] = 2;
                shape[r + 1] = 2;
                shape[r + 2] = 2;
                return 1;
            }

        return 0;
    }

    /**
     * Same as tryAddSequenceOfThree, for runs of four pairs and eight tiles, without the separate
     * lead test.
     */
    private int tryAddSequenceOfFour(Meld now) {
        if(mode == 1 && trySequence(now, 4) > 0)
            return 1;
        if(candidateCounts[4] <= 0)
            return 0;
        for(int i = 0; i < candidateCounts[4]; i++)
            if(candidates[4][i].type == 2222 && candidates[4][i].rank > now.rank) {
                int r = candidates[4][i].rank;
                int t = r;
                result.type = 2222;
                result.rank = r;
                resultCount = 8;
                shape[r + 0] = 2;
                shape[r + 1] = 2;
                shape[r + 2] = 2;
                shape[r + 3] = 2;
                return 1;
            }

        return 0;
    }

    /**
     * Same pattern again, for runs of five pairs and ten tiles.
     */
    private int tryAddSequenceOfFive(Meld now) {
        if(mode == 1 && trySequence(now, 5) > 0)
            return 1;
        if(candidateCounts[4] <= 0)
            return 0;
        for(int i = 0; i < candidateCounts[4]; i++)
            if(candidates[4][i].type == 22222 && candidates[4][i].rank > now.rank) {
                int r = candidates[4][i].rank;
                int t = r;
                result.type = 22222;
                result.rank = r;
                resultCount = 10;
                shape[r + 0] = 2;
                shape[r + 1] = 2;
                shape[r + 2] = 2;
                shape[r + 3] = 2;
                shape[r + 4] = 2;
                return 1;
            }

        return 0;
    }

    /**
     * Finds a straight. type is the wanted length, or -1 on a lead to take a bucket-3 run whole.
     * Mode 1 scans rankCounts for the lowest start above now where type consecutive ranks, up to
     * 14, are each held. With type -1 that inner loop stops at once, so nothing is found.
     */
    private int tryAddRun(Meld now, int type) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int t = -1;
        int maxLen = 0;
        int maxLen3 = 0;
        int maxLenId = -1;
        int maxLenId3 = -1;
        if(mode == 1) {
            for(int i = now.rank + 1; i <= 14 - type + 1; i++) {
                t = i;
                if(rankCounts[t] <= 0)
                    continue;
                int j = 0;
                do {
                    if(j >= type || rankCounts[t + j] == 0)
                        break;
                    if(j == type - 1) {
                        result.type = type;
                        result.rank = t;
                        resultCount = type;
                        for(int k2 = 0; k2 < type; k2++)
                            shape[k2 + t] = 1;

                        return 1;
                    }
                    j++;
                } while(true);
            }

            return 0;
        }
        int c = candidateCounts[3];
        // On a lead, the run with the lowest start is played at its own length. Bucket-3 ranks are
        // 3 or more, so this always plays when bucket 3 is not empty.
        if(type == -1 && c > 0) {
            t = candidates[3][0].rank;
            type = candidates[3][0].type;
            for(int i = 1; i < c; i++)
                if(candidates[3][i].rank < t) {
                    t = candidates[3][i].rank;
                    type = candidates[3][i].type;
                }

            if(t >= 3) {
                int rank = t;
                result.type = type;
                result.rank = rank;
                resultCount = type;
                for(int k2 = 0; k2 < type; k2++)
                    shape[k2 + rank] = 1;

                return 1;
            }
        }
        // When answering a straight, among runs starting above now the first of the same length
        // wins. Otherwise the last longer one found is used, and only its lowest type ranks are
        // played. Example: now type 5 at 6 with a candidate of type 7 at 8 plays 8 to 12 as type
        // 5. On a lead with a type given, the highest-starting run is taken at its own length.
        if(c > 0) {
            int idx = 0;
            for(int i = 0; i < candidateCounts[3]; i++)
                if(type == -1 || now.rank < 3) {
                    if(t < candidates[3][i].rank) {
                        maxLen3++;
                        idx = i;
                        t = candidates[3][i].rank;
                        type = candidates[3][i].type;
                    }
                } else
                if(candidates[3][i].rank > now.rank)
                    if(candidates[3][i].type == type) {
                        maxLen3++;
                        idx = i;
                        break;
                    }
                    else
                    if(candidates[3][i].type > type) {
                        maxLen++;
                        maxLenId = i;
                    }

            if(maxLen3 > 0)
                t = candidates[3][idx].rank;
            else
            if(maxLen > 0)
                t = candidates[3][maxLenId].rank;
            // Lengths below 5 are never played as straights.
            if(type < 5)
                return 0;
            if(t > 0) {
                int rank = t;
                result.type = type;
                result.rank = rank;
                resultCount = type;
                for(int k2 = 0; k2 < type; k2++)
                    shape[k2 + rank] = 1;

                return 1;
            }
        }
        return 0;
    }

    /**
     * These wrappers each ask tryAddRun for a straight of one fixed length and repeat its guard,
     * so with bucket 3 empty and mode not 1 they return 0 at once.
     */
    private int tryAddRunOfFive(Meld now) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, 5);
        if(s > 0)
            return 1;
        return 0;
    }

    private int tryAddRunOfSix(Meld now) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, 6);
        if(s > 0)
            return 1;
        return 0;
    }

    private int tryAddRunOfSeven(Meld now) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, 7);
        if(s > 0)
            return 1;
        return 0;
    }

    private int tryAddRunOfEight(Meld now) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, 8);
        if(s > 0)
            return 1;
        return 0;
    }

    private int tryAddRunOfNine(Meld now) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, 9);
        if(s > 0)
            return 1;
        return 0;
    }

    /**
     * General form of the wrappers, taking the length as a parameter; tryCompleteWith uses it for
     * lengths 10 to 12.
     */
    private int tryAddRunOfLength(Meld now, int len) {
        if(candidateCounts[3] <= 0 && mode != 1)
            return 0;
        int s = tryAddRun(now, len);
        if(s > 0)
            return 1;
        return 0;
    }

    /**
     * Finds a play that beats from and leaves it in result, resultCount and shape, returning 1 or
     * 0; for a rank-16 pair it returns 0 at once. Type-matched answers come first. Failing them, a
     * quad may follow, with t at rank 2 so any bucket-5 entry qualifies, though tryAddQuad's
     * phase-0 hold-back still applies.
     */
    final int tryCompleteWith(Meld from) {
        if(from.type == 2 && from.rank == 16)
            return 0;
        clearUsage();
        Meld t = new Meld();
        t.rank = 2;
        // With flag 0x40 in phase 1, a quad is tried before any type-matched answer.
        if((ruleFlags & 0x40) != 0 && phase == 1) {
            int s = tryAddQuad(t);
            if(s > 0)
                return 1;
        }
        switch(from.type) {
        case 3:
            int s = tryAddTriple(from);
            if(s > 0)
                return 1;
            break;

        case 2:
            s = tryAddPair(from);
            if(s > 0)
                return 1;
            break;

        case 1:
            s = tryAddSingle(from);
            if(s > 0)
                return 1;
            break;

        // Against a quad, only a higher quad or the rank-16 pair can answer, and no other fallback
        // is tried.
        case 4:
            s = tryAddQuad(from);
            if(s > 0)
                return 1;
            else
                return 0;

        // Lengths 10 to 12 go through tryAddRunOfLength; lengths 5 to 9 use their own wrappers,
        // which do the same thing.
        case 10:
            s = tryAddRunOfLength(from, 10);
            if(s > 0)
                return 1;
            break;

        case 11:
            s = tryAddRunOfLength(from, 11);
            if(s > 0)
                return 1;
            break;

        case 12:
            s = tryAddRunOfLength(from, 12);
            if(s > 0)
                return 1;
            break;

        case 5:
            s = tryAddRunOfFive(from);
            if(s > 0)
                return 1;
            break;

        case 6:
            s = tryAddRunOfSix(from);
            if(s > 0)
                return 1;
            break;

        case 7:
            s = tryAddRunOfSeven(from);
            if(s > 0)
                return 1;
            break;

        case 8:
            s = tryAddRunOfEight(from);
            if(s > 0)
                return 1;
            break;

        case 9:
            s = tryAddRunOfNine(from);
            if(s > 0)
                return 1;
            break;

        case 31:
            s = tryAddTripleWithSingle(from);
            if(s > 0)
                return 1;
            break;

        case 32:
            s = tryAddTripleWithPair(from);
            if(s > 0)
                return 1;
            break;

        case 22222:
            s = tryAddSequenceOfFive(from);
            if(s > 0)
                return 1;
            break;

        case 33:
            s = tryAddTripleRun(from);
            if(s > 0)
                return 1;
            break;

        case 222:
            s = tryAddSequenceOfThree(from);
            if(s > 0)
                return 1;
            break;

        case 3311:
            s = tryAddTwoTripleRunWithSingles(from);
            if(s > 0)
                return 1;
            break;

        case 3322:
            s = tryAddTwoTripleRunWithPairs(from);
            if(s > 0)
                return 1;
            break;

        case 411:
            s = tryAddQuadWithSingles(from);
            if(s > 0)
                return 1;
            break;

        case 422:
            s = tryAddQuadWithPairs(from);
            if(s > 0)
                return 1;
            break;

        case 2222:
            s = tryAddSequenceOfFour(from);
            if(s > 0)
                return 1;
            break;
        }
        // Reached when no type-matched answer was found, including for types with no case above,
        // such as 333 or 222222. Fallback quads are always tried in mode 1; otherwise only when
        // outcomeKind is 1, or with 0x20 in phase 0 or 2.
        if(mode == 1) {
            int s = tryAddQuad(t);
            if(s > 0)
                return 1;
        } else {
            if(outcomeKind == 1) {
                int s = tryAddQuad(t);
                if(s > 0)
                    return 1;
            }
            if((ruleFlags & 0x20) != 0 && (phase == 0 || phase == 2)) {
                int s = tryAddQuad(t);
                if(s > 0)
                    return 1;
            }
        }
        return 0;
    }

    /**
     * Scores the hand from its highest ranks and its quads. Rank 16: one tile gives 60 with suit 0
     * and 40 otherwise, and two give 200. Rank 15 gives 20, 40, 60 or 200 for one to four tiles,
     * and rank 14 gives 5, 10, 30 or 150. Each quad from 3 to 13 adds 100 plus 5 times its rank,
     * e.g. 145 for a quad of 9.
     */
    final int computeHandValue() {
        int value = 0;
        switch(rankCounts[16]) {
        case 1:
            int jokerSuit = 0;
            // If several tiles matched, the last rank-16 tile's suit would be kept, but this case
            // runs only when exactly one is held.
            for(int i = 0; i < handSize; i++)
                if(handTiles[i].rank == 16)
                    jokerSuit = handTiles[i].suit;
            if(jokerSuit == 0)
                value += 60;
            else
                value += 40;
            break;

        case 2:
            value = 200;
            break;
        }
        switch(rankCounts[15]) {
        case 1:
            value += 20;
            break;

        case 2:
            value += 40;
            break;

        case 3:
            value += 60;
            break;

        case 4:
            value += 200;
            break;
        }
        switch(rankCounts[14]) {
        case 1:
            value += 5;
            break;

        case 2:
            value += 10;
            break;

        case 3:
            value += 30;
            break;

        case 4:
            value += 150;
            break;
        }
        for(int i = 3; i < 14; i++)
            if(rankCounts[i] == 4)
                value += (100 + 5 * i);

        // Hands with no rank-16 tile and fewer than two 15s lose 50. Example: one rank-16 tile of
        // suit 0, two 15s and a quad of 7 give 60 + 40 + 135 = 235, with no penalty.
        if(rankCounts[16] == 0 && rankCounts[15] < 2)
            value -= 50;
        return value;
    }

    /**
     * Rebuilds the per-rank counts from the first handSize slots. Run it after handTiles changes,
     * since every search reads rankCounts. Each tile in those slots must have a rank below 17, the
     * array's length.
     */
    final void recountRanks() {
        for(int i = 3; i < 17; i++)
            rankCounts[i] = 0;

        for(int i = 0; i < handSize; i++)
            rankCounts[handTiles[i].rank]++;

    }
}
