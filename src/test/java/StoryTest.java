/*
 * Checks the story scripts through the emulated handset: NPC dialogue with its portrait, tasks
 * being given and completed, boss-death scenes and the ending. play sets taskStates so that a
 * chosen task is the current one, then loads a rank. talkThrough presses fire every 5 frames while
 * the dialogue state (10) holds. Each test compares moduleNo, the script being shown, and
 * taskStates after each scene.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StoryTest {
    GameScreen screen;
    GameEngine engine;
    Actor player;

    @Before
    public void setUp() throws Exception {
        Handset.newGame();
        screen = Handset.screen;
        engine = screen.engine;
        player = GameEngine.player;
    }

    // Tasks before the given one done, that one given, then the rank loaded.
    void play(int rank, int task) {
        // Over all 15 slots, tasks before the given one are 1, the given one is 0 and later ones
        // are -1; for example, task 2 gives 1, 1, 0, -1 and so on.
        for (int i = 0; i < 15; i++)
            GameEngine.taskStates[i] = (byte) (i < task ? 1 : i == task ? 0 : -1);
        GameEngine.gameRank = rank;
        GameScreen.setState((byte) 1);
        Handset.frames(22);
    }

    void talkThrough() {
        // At most 100 presses, so a dialogue that never closes fails the following assertion
        // instead of hanging.
        for (int i = 0; i < 100 && GameScreen.currentState == 10; i++) {
            Handset.press(-5);
            Handset.frames(5);
        }
    }

    @Test
    public void talkingToAnNpcShowsTheDialogueWithItsPortrait() {
        play(1, 0);
        engine.enemies = new Actor[0];
        // At x 140 on rank 1 the player stands by an NPC, so fire starts script module 1.
        player.posX = 140;
        Handset.press(-5);
        assertEquals(10, GameScreen.currentState);
        assertEquals(1, GameScreen.moduleNo);
        Handset.frames(1);
        int[] portrait = new int[1];
        GameGraphics.getImage(77).getRGB(portrait, 0, 1, 0, 0, 1, 1);
        // Compares the top-left pixel of image 77, masked to 24 bits, with the pixel at (20,300)
        // to show that the portrait is drawn.
        assertEquals(portrait[0] & 0xffffff, Handset.pixel(20, 300));
        talkThrough();
        assertEquals(7, GameScreen.currentState);
        Handset.frames(1);
        assertFalse(engine.scriptActive);
    }

    @Test
    public void aTaskIsGivenDoneAtItsPlaceAndShownInThePanel() {
        engine.enemies = new Actor[0];
        // From a new game, this key sequence reaches the task panel (35).
        Handset.press(-7, -7, -2, -2, -2, -5);
        assertEquals(35, GameScreen.currentState);
        Handset.frames(1);
        Handset.press(-7);
        GameScreen.setState((byte) 7);
        // At x 140 on the starting stage, fire plays module 0 and gives task 0.
        player.posX = 140;
        Handset.press(-5);
        assertEquals(0, GameScreen.moduleNo);
        assertEquals(0, GameEngine.taskStates[0]);
        talkThrough();
        play(1, 0);
        engine.enemies = new Actor[0];
        // At x 390 on rank 1, task 0 is completed: module 4 plays, map 2 opens and currentTask
        // moves on to 1.
        player.posX = 390;
        Handset.press(-5);
        assertEquals(1, GameEngine.taskStates[0]);
        assertEquals(4, GameScreen.moduleNo);
        talkThrough();
        assertEquals(1, GameScreen.mapOpen[2]);
        assertEquals(1, engine.currentTask);
        GameScreen.setState((byte) 35);
        // The panel is drawn for one frame with the new task, so any error while drawing it fails
        // the test.
        Handset.frames(1);
    }

    @Test
    public void bossDeathsStartTheirScenesAndTheDragonEnters() {
        // Each row holds the rank, the current task, the expected boss mode and the module shown
        // on its death; for example, {6,2,6,9} loads rank 6 on task 2 and expects mode 6 and
        // module 9.
        int[][] bosses = { { 6, 2, 6, 9 }, { 8, 5, 7, 20 }, { 11, 9, 9, 22 }, { 13, 11, 8, 30 }, { 17, 14, 1, 32 } };
        for (int i = 0; i < bosses.length; i++) {
            play(bosses[i][0], bosses[i][1]);
            Actor boss = engine.enemies[0];
            assertEquals(bosses[i][2], boss.mode);
            engine.enemies = new Actor[] { boss };
            // Bosses in modes 1 and 7 stay harmless for 60 frames. Near the right end the scroll
            // locks, and they wound the player within 150 frames.
            if (boss.mode == 1 || boss.mode == 7) {
                int hp = player.hp;
                Handset.frames(60);
                assertEquals(0, engine.shotsAtPlayer.size());
                assertEquals(hp, player.hp);
                player.posX = TileMap.mapSize[0] * 24 - 150;
                for (int t = 0; t < 150 && player.hp == hp; t++)
                    Handset.frames(1);
                assertTrue(GameEngine.tileMap.scrollLocked);
                assertTrue(player.hp < hp);
            }
            // A mode 9 boss plays module 21 at x 600 with the scroll locked, and after that
            // dialogue it is in action state 35.
            if (boss.mode == 9) {
                player.posX = 600;
                Handset.frames(50);
                assertTrue(GameEngine.tileMap.scrollLocked);
                assertEquals(21, GameScreen.moduleNo);
                talkThrough();
                Handset.frames(1);
                assertEquals(35, boss.actionState);
            }
            // Setting hp to 0, dead and state 7 starts the death scene within 20 frames.
            boss.hp = 0;
            boss.dead = true;
            boss.setState((byte) 7);
            for (int t = 0; t < 20 && GameScreen.currentState == 7; t++)
                Handset.frames(1);
            assertEquals(bosses[i][3], GameScreen.moduleNo);
            talkThrough();
            // The death scene completes the task in the first four rows; the last row's task stays
            // 0.
            assertEquals(i < 4 ? 1 : 0, GameEngine.taskStates[bosses[i][1]]);
            // Modes 9 and 8 then start a transition (15): mode 9 heads to rank 9, and mode 8
            // leaves nextRank at -1.
            if (boss.mode == 9 || boss.mode == 8) {
                Handset.frames(1);
                assertEquals(15, GameScreen.currentState);
                assertEquals(boss.mode == 9 ? 9 : -1, engine.nextRank);
            }
        }
        Handset.frames(3);
        assertEquals(7, GameScreen.currentState);
    }

    @Test
    public void theLastBossLeadsToTheEndingAndTheCredits() {
        // After the last boss's death and dialogue, walking right reaches the exit (19). Then come
        // the ending (22) with isEnding set after 50 frames, state 18 within 400 frames and state
        // 2 after 102 more.
        play(17, 14);
        Actor boss = engine.enemies[0];
        engine.enemies = new Actor[] { boss };
        boss.hp = 0;
        boss.setState((byte) 7);
        Handset.frames(6);
        talkThrough();
        Handset.frames(2);
        player.posX = TileMap.mapSize[0] * 24 - 80;
        screen.keyPressed(-4);
        Handset.frames(4);
        assertEquals(19, GameScreen.currentState);
        Handset.frames(50);
        assertEquals(22, GameScreen.currentState);
        assertTrue(screen.isEnding);
        for (int t = 0; t < 400 && GameScreen.currentState == 22; t++)
            Handset.frames(1);
        assertEquals(18, GameScreen.currentState);
        Handset.frames(102);
        assertEquals(2, GameScreen.currentState);
    }
}
