/**
 * One place of the story, read from /levels as [kind, levelId, owning stage (-1 none), level id
 * to go to next (0 none), opponent (-1 none), second opponent, target score, line ids...]. Its
 * lines come from the location table of its group; confirming the last one starts its match, if
 * it has one, and finishes it once the match is won.
 */
final class LevelNode {
    static boolean paused;
    int kind;
    int levelId;
    int levelIndex;
    int group;
    boolean completed;
    private final short[] record;
    private int line;
    private boolean matchStarted;

    LevelNode(short[] record, int group, int index) {
        this.record = record;
        this.group = group;
        kind = record[0];
        levelId = record[1];
        levelIndex = record[2];
    }

    void advance(int nodeState) {
        if (nodeState == 1) {
            MapScreen.nodeState = 0;
            line = 0;
            if (levelIndex >= 0) {
                MapScreen.layerA = new SpriteLayer(levelIndex);
                MapScreen.layerAPos = 0;
            }
            MapScreen.showBubble(group, record[7], 0);
            return;
        }
        if (matchStarted) {
            matchStarted = false;
            finish();
            return;
        }
        if (!GameCore.keyPressed(262656))
            return;
        if (!MapScreen.lastPage)
            MapScreen.nextStep();
        else if (++line < record.length - 7)
            MapScreen.showBubble(group, record[7 + line], 0);
        else if (record[4] >= 0)
            startMatch();
        else
            finish();
    }

    private void startMatch() {
        matchStarted = true;
        GameCore.world = 2;
        GameCore.leftOpponent = record[4];
        GameCore.rightOpponent = record[5];
        GameCore.targetScore = record[6];
        GameCore.labelPrefixB = record[6];
        GameCore.gameMode = 2;
        GameCore.storyMatch = true;
        GameCore.matchPending = true;
    }

    /** Marks the node done and moves the route on; after the route's last node the ending shows. */
    private void finish() {
        int stage = MapScreen.currentLevel;
        int[] route = MapScreen.routeTable[stage];
        completed = true;
        GameCore.setTableValue(GameCore.progressData, GameCore.progressOffset(stage) + levelId, 1);
        if (levelId == 58)
            MapScreen.introStarted = false;
        if (levelId == route[MapScreen.routeStep]) {
            if (MapScreen.routeStep == route.length - 1) {
                GameCore.saveProgress(true);
                GameCore.showDialog(GameCore.getText(142 + stage, GameCore.stringTable), 120, 170, 180, 160, 17, 3, false);
                GameCore.subState = 8;
                return;
            }
            MapScreen.routeStep++;
            MapScreen.advanceRoute();
        }
        GameCore.enterLevel(stage);
        if (record[3] > 0)
            MapScreen.pendingLevelId = record[3];
        MapScreen.moveRequested = true;
    }
}
