/*
 * Drives the item flows of a running game through key presses on the shared handset: reading the
 * item tables, picking up, stacking and dropping, dismantling in a full bag, equipping from the
 * attribute menus, and saving and loading. Each test starts a new game on rank 0 with no enemies,
 * then sets GameScreen's static cursors and bag directly before pressing keys.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ItemsTest {
    GameScreen screen;
    Actor player;

    @Before
    public void setUp() throws Exception {
        Handset.newGame();
        screen = Handset.screen;
        screen.engine.enemies = new Actor[0];
        player = GameEngine.player;
    }

    @Test
    public void itemDataIsReadOnce() {
        assertEquals("布帽", screen.itemTexts[0][0]);
        assertEquals(8, screen.itemAttributes[20][5]);
        assertEquals(2, screen.itemAttributes[10][12]);
        assertEquals(3, screen.itemAttributes[10][11]);
    }

    @Test
    public void pickupsGoIntoTheBagStackedAndDropBackOnTheMap() {
        GameEngine.addPickup(player.posX + 10, player.posY, 23, 1);
        Handset.press(-5);
        assertEquals(0, GameEngine.pickups.size());
        int slot = screen.findItemSlot(23);
        // Bag entries read {count, id, quality}: the pickup's quality 1 lands in index 2, and the
        // second pickup of item 23 below raises index 0 to 2.
        assertEquals(1, GameScreen.bag[slot][2]);
        assertEquals(13, ((int[]) GameEngine.notices.lastElement())[2]);
        Handset.frames(1);
        GameEngine.addPickup(player.posX + 10, player.posY, 23, 1);
        Handset.frames(5);
        Handset.press(-5);
        assertEquals(2, GameScreen.bag[slot][0]);
        // State 26 is the bag list with menuCursors[3] as its cursor; confirming opens the item's
        // action menu, state 29, whose option 3 drops one from the stack onto the map 15 px right
        // of the player's x.
        GameScreen.setState((byte) 26);
        GameScreen.menuCursors[3] = slot;
        Handset.press(-5);
        assertEquals(29, GameScreen.currentState);
        GameScreen.menuCursors[5] = 3;
        Handset.press(-5);
        assertEquals(1, GameScreen.bag[slot][0]);
        int[] p = (int[]) GameEngine.pickups.elementAt(0);
        assertEquals(23, p[2]);
        assertEquals(player.posX + 15, p[0]);
    }

    @Test
    public void dismantlingFromAStackInAFullBagDropsTheMaterial() {
        // Twenty two-item stacks, ids 0 to 19, make the full bag; dismantling takes one from slot
        // 5 without adding an entry, so the count stays at 20.
        for (int i = 0; i < 20; i++)
            GameScreen.bag[i] = new byte[] { 2, (byte) i, 0 };
        GameScreen.setState((byte) 26);
        GameScreen.menuCursors[3] = 5;
        Handset.press(-5);
        GameScreen.menuCursors[5] = 2;
        Handset.press(-5);
        assertEquals(26, GameScreen.currentState);
        assertEquals(1, GameScreen.bag[5][0]);
        assertEquals(20, GameScreen.countEntries(GameScreen.bag));
    }

    @Test
    public void attributeMenuStatsEquipmentAndBag() {
        Handset.press(-7, -7);
        assertEquals(23, GameScreen.currentState);
        Handset.press(-5);
        Handset.frames(1);
        assertEquals(24, GameScreen.currentState);
        // Starting gear lifts minDamage 6 above power; the same check at the end shows unequipping
        // and re-equipping restore it.
        assertEquals(player.power + 4 + 2, player.minDamage);
        Handset.press(-7, -2, -5);
        assertEquals(25, GameScreen.currentState);
        Handset.press(-2, -2, -5);
        assertEquals(27, GameScreen.currentState);
        Handset.press(-5);
        Handset.frames(1);
        assertEquals(28, GameScreen.currentState);
        assertEquals(20, screen.detailItemId);
        Handset.press(-7);
        assertEquals(25, GameScreen.currentState);
        Handset.press(-5, -2, -5);
        assertEquals(0, GameScreen.equipped[2][0]);
        int slot = screen.findItemSlot(20);
        assertTrue(slot > 0);
        Handset.press(-7, -2, -2, -5);
        assertEquals(26, GameScreen.currentState);
        Handset.press(-4);
        assertEquals(1, GameScreen.menuCursors[3]);
        Handset.press(-4, -4, -4);
        assertEquals(slot, GameScreen.menuCursors[3]);
        Handset.frames(1);
        Handset.press(-5, -2, -5);
        assertEquals(1, GameScreen.equipped[2][0]);
        assertEquals(-1, screen.findItemSlot(20));
        // Equipping the bag's slot-0 item takes it out of the bag and leaves item 51 there in its
        // place.
        GameScreen.menuCursors[3] = 0;
        Handset.press(-5, -2, -5);
        assertEquals(-1, screen.findItemSlot(0));
        assertTrue(screen.hasItem(51));
        Handset.press(-7);
        Handset.press(-7);
        assertEquals(7, GameScreen.currentState);
        // Leaving to play (state 7) keeps the notice list, and the last notice has a[5] of 2,
        // below 3, so render draws it as an equip notice.
        assertEquals(2, ((int[]) GameEngine.notices.lastElement())[5]);
        assertEquals(player.power + 4 + 2, player.minDamage);
    }

    @Test
    public void saveOnRankZeroThenLoadFromTheMainMenu() throws Exception {
        if (RecordStore.listRecordStores() != null)
            RecordStore.deleteRecordStore("kbz");
        // Entry 4 of the in-play menu opens the save slots, state 30, without touching level or
        // tasks; confirming writes slot 0, whose header keeps the level at index 6.
        GameScreen.setState((byte) 23);
        GameScreen.menuCursors[0] = 4;
        GameEngine.taskStates[0] = 1;
        player.level = 3;
        Handset.press(-5);
        assertEquals(30, GameScreen.currentState);
        assertEquals(3, player.level);
        assertEquals(1, GameEngine.taskStates[0]);
        Handset.press(-5);
        assertTrue(GameScreen.saveHeaders[0][0] != 0);
        assertEquals(3, GameScreen.saveHeaders[0][6]);
        GameEngine.taskStates[0] = -1;
        player.level = 1;
        GameScreen.bag[0][0] = 0;
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 1;
        Handset.press(-5);
        assertEquals(31, GameScreen.currentState);
        Handset.frames(1);
        // Loading slot 0 enters state 1 and restores level, task 0 and the bag; load step 0 then
        // skips the done task 0, so currentTask is 1.
        Handset.press(-5);
        assertEquals(1, GameScreen.currentState);
        assertEquals(3, player.level);
        assertEquals(1, GameEngine.taskStates[0]);
        assertEquals(1, GameScreen.bag[0][0]);
        assertEquals(1, screen.engine.currentTask);
        // With the store deleted, the same presses still load, now with level 1 and task 0 back at
        // -1.
        RecordStore.deleteRecordStore("kbz");
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 1;
        Handset.press(-5, -5);
        assertEquals(1, GameScreen.currentState);
        assertEquals(1, player.level);
        assertEquals(-1, GameEngine.taskStates[0]);
    }
}
