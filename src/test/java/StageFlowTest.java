/*
 * Checks stage-to-stage flow through the emulated handset. It covers leaving a stage by its right
 * edge, the unlock prompts on some ranks, the scroll lock, the world map, death and continue, the
 * pause menu, hiding the canvas and the cloud stage. setUp starts a new game with no enemies and
 * caches the screen, engine and player. Most tests set gameRank, enter state 1 and run 22 frames
 * to load the stage before pressing keys. walkToTheExit is the shared way to reach the right edge,
 * and each test follows the state numbers the game passes through frame by frame.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageFlowTest {
    GameScreen screen;
    GameEngine engine;
    Actor player;

    @Before
    public void setUp() throws Exception {
        Handset.newGame();
        screen = Handset.screen;
        engine = screen.engine;
        engine.enemies = new Actor[0];
        player = GameEngine.player;
    }

    /**
     * Puts the player 100 pixels short of the map's right end (mapSize[0] tiles of 24 pixels), so
     * a 40-tile map gives x 860. It then holds right for 12 frames, releases, and runs one more
     * frame so the exit check sees the final position.
     */
    void walkToTheExit() {
        player.posX = TileMap.mapSize[0] * 24 - 100;
        screen.keyPressed(-4);
        Handset.frames(12);
        screen.keyReleased(-4);
        Handset.frames(1);
    }

    @Test
    public void theExitArrowLeadsToTheNextRankOfTheArea() {
        // Rank 3 loads with nextRank 4 after 22 frames. Enemies are cleared again because loading
        // the stage fills them.
        GameEngine.gameRank = 3;
        GameScreen.setState((byte) 1);
        Handset.frames(22);
        assertEquals(4, engine.nextRank);
        engine.enemies = new Actor[0];
        walkToTheExit();
        assertEquals(19, GameScreen.currentState);
        Handset.frames(20);
        assertEquals(15, GameScreen.currentState);
        Handset.frames(30);
        assertEquals(1, GameScreen.currentState);
        assertEquals(4, GameEngine.gameRank);
        Handset.frames(11);
        // Once rank 4 is playing, nextRank is reset to -1 within 11 frames.
        assertEquals(-1, engine.nextRank);
    }

    @Test
    public void theExitsOfStages1_6_11And16AskForTheirUnlockUntilItIsBought() throws Exception {
        // Expected prompt state for ranks 0, 5, 10 and 15. Ranks are walked from 15 down, so rank
        // 0's prompt is the one left open for buy.
        int[] events = { 0, 10, 11, 12 };
        for (int i = 3; i >= 0; i--) {
            GameEngine.gameRank = i * 5;
            GameScreen.setState((byte) 1);
            Handset.frames(22);
            engine.enemies = new Actor[0];
            walkToTheExit();
            // Without the unlock flag, the exit opens a confirm prompt instead of the transition
            // (19).
            assertEquals(99, GameScreen.currentState);
            assertEquals(events[i], GameScreen.state);
            // Declined, or bought from the billing stand-in, which answers unpaid.
            if (i > 0)
                Handset.press(-7);
        }
        // The purchase is not granted, so play resumes (7) still at rank 0. Setting flags[0] by
        // hand then lets the same exit go on to 19.
        PurchaseTest.buy();
        Handset.frames(40);
        assertEquals(7, GameScreen.currentState);
        assertEquals(0, GameEngine.gameRank);
        GameScreen.flags[0] = 1;
        walkToTheExit();
        assertEquals(19, GameScreen.currentState);
    }

    @Test
    public void scrollLockHidesTheExitUntilItIsFree() {
        // With flags[0] set there is no unlock prompt, so only the scroll lock decides whether the
        // exit triggers.
        GameScreen.flags[0] = 1;
        tileMapLock();
        walkToTheExit();
        assertEquals(7, GameScreen.currentState);
        // With the lock off the exit triggers (19). During that transition, a shot at the player
        // with hit cooldown 0 does no damage.
        engine.tileMap.scrollLocked = false;
        walkToTheExit();
        assertEquals(19, GameScreen.currentState);
        int hp = player.hp;
        player.hitCooldown = 0;
        engine.addShot(player.posX, player.posY, (byte) 9, true, 0, 0, 27, 8, (byte) 0, engine.shotsAtPlayer);
        Handset.frames(1);
        assertEquals(hp, player.hp);
    }

    void tileMapLock() {
        // Locks scrolling at limit 0 through the static tileMap field, the same object the
        // instance field engine.tileMap reaches.
        GameEngine.tileMap.scrollLocked = true;
        GameEngine.tileMap.lockLimitX = 0;
    }

    @Test
    public void worldMapWalksToNeighboursAndEntersOpenMaps() {
        // After the exit, 50 frames reach the world map (32) on map 0. Right moves to map 1, up
        // leaves it there, and after 20 frames the player stands 40 pixels right of map 1's stored
        // x.
        GameScreen.flags[0] = 1;
        walkToTheExit();
        Handset.frames(50);
        assertEquals(32, GameScreen.currentState);
        assertEquals(0, screen.currentMap);
        Handset.press(-4);
        assertEquals(1, screen.currentMap);
        Handset.press(-1);
        assertEquals(1, screen.currentMap);
        Handset.frames(20);
        assertEquals(screen.mapPositions[1][0] + 40, player.posX);
        Handset.press(-4);
        Handset.frames(20);
        assertEquals(2, screen.currentMap);
        // Fire on map 2 stays on the world map, so map 2 is not enterable yet. Going left to map 1
        // and firing enters it at rank 1.
        Handset.press(-5);
        assertEquals(32, GameScreen.currentState);
        Handset.press(-3);
        Handset.frames(20);
        Handset.press(-5);
        assertEquals(1, GameScreen.currentState);
        assertEquals(1, GameEngine.gameRank);
    }

    @Test
    public void deathDeclinedLeadsToTheContinueScreen() throws Exception {
        // Dropping the player 50 pixels below the map's bottom kills it within 7 frames and raises
        // the revive prompt (state 4).
        player.posY = TileMap.mapSize[1] * 24 + 50;
        Handset.frames(7);
        assertEquals(99, GameScreen.currentState);
        assertEquals(4, GameScreen.state);
        Handset.press(-7);
        Handset.frames(30);
        assertEquals(20, GameScreen.currentState);
        // Continuing from rank 5 with 3 exp restarts at rank 1 with exp 0, and hp is full once the
        // stage has loaded.
        GameEngine.gameRank = 5;
        player.exp = 3;
        // The wipe leaves 是 chosen.
        Handset.press(-5);
        assertEquals(1, GameScreen.currentState);
        assertEquals(1, GameEngine.gameRank);
        assertEquals(0, player.exp);
        Handset.frames(22);
        assertEquals(player.maxHp, player.hp);
        // A second death reaches the continue screen again. Down then fire picks the other option,
        // which leads to state 2.
        player.hp = 0;
        Handset.frames(7);
        Handset.press(-7);
        Handset.frames(30);
        Handset.press(-2, -5);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void pauseMenuEntriesComeBack() throws Exception {
        // -6 opens the pause menu (3). Cursor entries 2, 3 and 4 open states 5, 6 and 4, and -7
        // returns from each one.
        Handset.press(-6);
        assertEquals(3, GameScreen.currentState);
        Handset.frames(1);
        int[] states = { 5, 6, 4 };
        for (int i = 0; i < states.length; i++) {
            GameScreen.cursor = i + 2;
            Handset.press(-5);
            assertEquals(states[i], GameScreen.currentState);
            Handset.frames(1);
            Handset.press(-7);
            assertEquals(3, GameScreen.currentState);
        }
        // The last fire resumes play (7). From a new pause, right then fire reaches 2; after a new
        // game, left then fire reaches 21.
        Handset.press(-5);
        assertEquals(7, GameScreen.currentState);
        Handset.press(-6, -4, -5);
        assertEquals(2, GameScreen.currentState);
        Handset.newGame();
        Handset.press(-6, -3, -5);
        assertEquals(21, GameScreen.currentState);
    }

    @Test
    public void hidingTheCanvasPausesAndAnyKeyResumes() {
        // hideNotify pauses into state 50. With sound on, any key resumes play and replaces the
        // music player. soundOn is reset afterwards, so later tests run without sound.
        screen.soundOn = true;
        screen.hideNotify();
        assertEquals(50, GameScreen.currentState);
        Handset.frames(1);
        Object before = MusicPlayer.player;
        Handset.press(48);
        assertEquals(7, GameScreen.currentState);
        assertNotSame(before, MusicPlayer.player);
        screen.soundOn = false;
    }

    @Test
    public void theCloudStageFliesWithTheCameraAtTheOrigin() {
        // Rank 13 puts the player on a cloud. Holding up for 5 frames raises it, the camera stays
        // at (0,0) and the first cloud position moves.
        GameEngine.gameRank = 13;
        GameScreen.setState((byte) 1);
        Handset.frames(22);
        assertTrue(player.ridingCloud);
        int y = player.posY;
        int cloud = TileMap.cloudPos[0][0];
        Handset.screen.keyPressed(-1);
        Handset.frames(5);
        Handset.screen.keyReleased(-1);
        assertTrue(player.posY < y);
        assertEquals(0, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        assertTrue(TileMap.cloudPos[0][0] != cloud);
    }
}
