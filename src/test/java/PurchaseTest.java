/*
 * Drives the purchase prompts through the emulated handset. Each test starts a new game with no
 * enemies and opens a confirm prompt (state 99) from a shop entry, a gated skill, a save or a
 * death. It then checks what declining or firing does to the game. buy fires and then steps frames
 * until the state leaves 99. The first two tests register no SMS connection and expect every
 * purchase flag to stay 0. The last test registers a proxy connector under the "sms" scheme, and
 * tearDown removes it so later tests start without one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class PurchaseTest {
    /**
     * Connector proxy registered by the accepting-connection test; it stays null in the others, so
     * tearDown has nothing to unregister.
     */
    Object accepting;

    @Before
    public void setUp() throws Exception {
        Handset.newGame();
        // With no enemies, nothing can hurt the player or change state while the tests run frames.
        Handset.screen.engine.enemies = new Actor[0];
    }

    @After
    public void tearDown() {
        if (accepting != null)
            ImplFactory.unregistedGCF("sms", accepting);
    }

    // Fire on the confirm screen, then frames until the send has been answered.
    static void buy() throws Exception {
        Handset.press(-5);
        // The loop is capped at 400 frames, with a 2 ms sleep each, so a send running elsewhere
        // can finish. It ends as soon as the state leaves 99, so a stuck prompt fails the caller's
        // assertion instead of hanging.
        for (int i = 0; i < 400 && GameScreen.currentState == 99; i++) {
            Handset.frames(1);
            Thread.sleep(2);
        }
    }

    @Test
    public void skillShopEntriesOpenTheirOwnConfirmAndDecline() throws Exception {
        // Expected GameScreen.state for each shop cursor position; for example, cursor 3 opens the
        // confirm with state 9 and cursor 4 with state 8.
        int[] events = { 5, 6, 7, 9, 8 };
        for (int c = 0; c < events.length; c++) {
            // -7 opens the shop (98) from play; inside the confirm, the same key declines and
            // returns to play (7).
            Handset.press(-7);
            assertEquals(98, GameScreen.currentState);
            GameScreen.cursor = c;
            Handset.press(-5);
            assertEquals(99, GameScreen.currentState);
            assertEquals(events[c], GameScreen.state);
            Handset.press(-7);
            assertEquals(7, GameScreen.currentState);
        }
        Handset.press(-7);
        GameScreen.cursor = 0;
        Handset.press(-5);
        Handset.press(-5);
        Handset.frames(1);
        // Entry 0 is confirmed with two fires and drawn for one frame, and the pixel at (61,151)
        // is checked before buy answers the prompt.
        assertEquals(0x6eb0ff, Handset.pixel(61, 151));
        buy();
        assertEquals(7, GameScreen.currentState);
        // With no connection registered, flag 5 stays 0, sendReady stays false and item 29 is not
        // granted.
        assertEquals(0, GameScreen.flags[5]);
        assertFalse(SmsSender.sendReady);
        assertFalse(Handset.screen.hasItem(29));
    }

    @Test
    public void gatedSkillSaveAndReviveAreDeclinedToo() throws Exception {
        // Rank 1, full MP and skill 2 selected let key 57 raise the gated-skill prompt (state 1).
        GameEngine.gameRank = 1;
        Actor player = GameEngine.player;
        player.mp = player.maxMp;
        player.selectedSkill = 2;
        Handset.press(57);
        assertEquals(1, GameScreen.state);
        buy();
        assertEquals(7, GameScreen.currentState);
        assertEquals(0, GameScreen.flags[1]);
        GameScreen.setState((byte) 23);
        GameScreen.menuCursors[0] = 4;
        Handset.press(-5, -5);
        assertEquals(3, GameScreen.state);
        int level = player.level;
        // The header byte is zeroed before buy, so a save that went through would show up as a
        // change.
        GameScreen.saveHeaders[0][0] = 0;
        buy();
        assertEquals(7, GameScreen.currentState);
        assertEquals(level, player.level);
        assertEquals(0, GameScreen.saveHeaders[0][0]);
        // With zero hp, the death prompt (state 4) appears within 8 frames. Answering it leads to
        // state 15 and, 30 frames later, to state 20.
        player.hp = 0;
        Handset.frames(8);
        assertEquals(99, GameScreen.currentState);
        assertEquals(4, GameScreen.state);
        buy();
        assertEquals(15, GameScreen.currentState);
        Handset.frames(30);
        assertEquals(20, GameScreen.currentState);
    }

    @Test
    public void anAcceptingConnectionGrantsAndSaves() throws Exception {
        // One proxy acts as both MessageConnection and TextMessage. newMessage returns the proxy
        // itself, so setPayloadText lands on it, and every other call returns null.
        final Object conn = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MessageConnection.class, TextMessage.class },
                (proxy, method, args) -> {
                    // A send that takes a while, which sendSms waits for.
                    if (method.getName().equals("send"))
                        Thread.sleep(100);
                    return method.getName().equals("newMessage") ? proxy : null;
                });
        // Every ConnectorDelegate call, open included, returns conn, so the game's sms connection
        // is the proxy above.
        InvocationHandler open = (proxy, method, args) -> conn;
        accepting = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ConnectorDelegate.class }, open);
        ImplFactory.registerGCF("sms", accepting);
        new SmsSender().sendSms(5);
        // A direct send must leave both done and sendReady true before the shop purchase is tried.
        assertTrue(SmsSender.done && SmsSender.sendReady);
        Handset.press(-7);
        GameScreen.cursor = 0;
        Handset.press(-5);
        buy();
        assertEquals(7, GameScreen.currentState);
        assertEquals(1, GameScreen.flags[5]);
        assertTrue(Handset.screen.hasItem(29));
        // Clearing the flag and reloading slot 0 shows that the purchase was written into the
        // save, not only kept in memory.
        GameScreen.flags[5] = 0;
        Handset.screen.loadGame(0, false);
        assertEquals(1, GameScreen.flags[5]);
    }
}
