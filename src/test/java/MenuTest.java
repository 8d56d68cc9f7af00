/*
 * Checks the screens before play on the shared handset: the sound prompt and loading bar, main
 * menu cursor wrapping, help and about, the sound setting and exit. Start runs only once per JVM,
 * so each test sets GameScreen's state and cursor itself before pressing keys.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    GameScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = Handset.start();
    }

    @Test
    public void soundPromptThenLoadingBarToMainMenu() {
        // Confirming the prompt, state 33, turns sound on and starts the loading bar, state 34,
        // which reaches the main menu within ten paints; -7 instead leaves sound off.
        GameScreen.currentState = 33;
        Handset.frames(1);
        Handset.press(-5);
        assertTrue(screen.soundOn);
        assertEquals(34, GameScreen.currentState);
        Handset.frames(10);
        assertEquals(2, GameScreen.currentState);
        assertNotNull(screen.dialogueLines);
        GameScreen.currentState = 33;
        Handset.press(-7);
        assertFalse(screen.soundOn);
        assertEquals(34, GameScreen.currentState);
    }

    @Test
    public void mainMenuStepsAndWraps() {
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 0;
        // From 0, -3 wraps to the last entry 5; -4 and 54 step forward to 1, and 52 twice steps
        // back and wraps to 5 again.
        Handset.press(-3);
        assertEquals(5, GameScreen.cursor);
        Handset.press(-4, 54);
        assertEquals(1, GameScreen.cursor);
        Handset.press(52, 52);
        assertEquals(5, GameScreen.cursor);
        Handset.frames(1);
        GameScreen.cursor = 2;
        Handset.press(-5);
        assertEquals(5, GameScreen.currentState);
    }

    @Test
    public void helpTurnsThreePagesAndAboutScrolls() {
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 2;
        Handset.press(-5);
        Handset.frames(1);
        // In help gameTime holds the page, which three right presses bring only to 2.
        Handset.press(-4, -4, -4);
        Handset.frames(1);
        assertEquals(2, GameScreen.gameTime);
        Handset.press(-3);
        assertEquals(1, GameScreen.gameTime);
        Handset.press(-7);
        assertEquals(2, GameScreen.currentState);
        GameScreen.cursor = 3;
        Handset.press(-5);
        assertEquals(6, GameScreen.currentState);
        Handset.frames(5);
        assertEquals(5, GameScreen.gameTime);
        Handset.press(-7);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void settingsToggleSound() {
        GameScreen.setState((byte) 2);
        screen.soundOn = false;
        GameScreen.cursor = 4;
        Handset.press(-5);
        assertEquals(4, GameScreen.currentState);
        Handset.press(-5);
        assertTrue(screen.soundOn);
        assertNotNull(MusicPlayer.player);
        Handset.press(53);
        assertFalse(screen.soundOn);
        Handset.press(-7);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void exitShowsThanksThenDestroysTheMidlet() throws Exception {
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 5;
        Handset.press(-5);
        assertEquals(21, GameScreen.currentState);
        GameMIDlet midlet = GameMIDlet.instance;
        // The thanks screen lasts 30 paints with the MIDlet alive; the 31st destroys it and clears
        // GameMIDlet.instance, so the next start launches a new one.
        Handset.frames(30);
        assertFalse(Handset.destroyed(midlet));
        Handset.frames(1);
        assertTrue(Handset.destroyed(midlet));
        assertNull(GameMIDlet.instance);
    }
}
