/*
 * Plays rank 0 of a new game through key presses and paints: the path into play, walking, jumps,
 * attacks, hits both ways, shots, the status bar, skills, and kills with their experience and
 * drops. Most tests clear or replace engine.enemies so only the actor under test can hit or be
 * hit; the helper puts one enemy on the ground line in front of the player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    GameEngine engine;
    Actor player;

    @Before
    public void setUp() throws Exception {
        Handset.newGame();
        engine = Handset.screen.engine;
        player = GameEngine.player;
    }

    // One enemy of the given mode standing dx px in front of the player.
    Actor enemy(int mode, int dx) {
        Actor e = new Actor(engine);
        // Spawn rows follow the layout load builds, {x, y, mode, ...}; 287 is the ground y the
        // player also lands on.
        e.loadFromSpawn(new short[] { (short) (player.posX + dx), 287, (short) mode, 1, 60, 1 });
        engine.enemies = new Actor[] { e };
        return e;
    }

    @Test
    public void newGameGoesThroughStoryLoadingAndSwitchToPlay() {
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 0;
        Handset.press(-5);
        assertEquals(22, GameScreen.currentState);
        Handset.press(-5);
        assertEquals(1, GameScreen.currentState);
        Handset.frames(11);
        assertEquals(14, GameScreen.currentState);
        // Rank 0 has no boss, so all four enemies are ordinary ones: (w - 240) / 180 is 4 for the
        // map's pixel width w.
        assertEquals(4, engine.enemies.length);
        Handset.frames(11);
        assertEquals(7, GameScreen.currentState);
        assertEquals(0, GameEngine.gameRank);
        engine.enemies = new Actor[0];
        Handset.screen.keyPressed(-4);
        Handset.frames(30);
        assertTrue(player.posX > 150);
        assertEquals(player.posX - 45, TileMap.cameraX);
    }

    @Test
    public void walkJumpAndCrouch() {
        engine.enemies = new Actor[0];
        int x = player.posX;
        Handset.screen.keyPressed(-4);
        Handset.frames(5);
        Handset.screen.keyReleased(-4);
        assertTrue(player.posX > x);
        Handset.frames(2);
        Handset.press(-1);
        Handset.frames(4);
        assertEquals(5, player.actionState);
        assertTrue(player.posY < 260);
        Handset.frames(20);
        assertEquals(287, player.posY);
        assertEquals(9, player.actionState);
        x = player.posX;
        // One press of 49 starts a walk left that goes on after the release, covering over 40 px
        // in 20 paints.
        Handset.press(49);
        Handset.frames(20);
        assertTrue(player.facingLeft && player.posX < x - 40);
        Handset.screen.keyPressed(-2);
        Handset.frames(1);
        assertEquals(4, player.actionState);
        Handset.screen.keyReleased(-2);
        Handset.frames(1);
        assertEquals(9, player.actionState);
    }

    @Test
    public void fireAttacksInComboAndInTheAir() {
        engine.enemies = new Actor[0];
        Handset.press(-5);
        Handset.frames(1);
        assertEquals(10, player.actionState);
        // Two more presses during the first swing raise attackStage to 15; a press in the air
        // gives the air attack, state 25.
        Handset.press(-5, -5);
        assertEquals(15, player.attackStage);
        Handset.frames(15);
        Handset.press(-1);
        Handset.frames(2);
        Handset.press(-5);
        Handset.frames(1);
        assertEquals(25, player.actionState);
    }

    @Test
    public void everyEnemyStandsOnItsBoxAndIsHitWithDamageNumbersAndEnemiesHurtThePlayer() {
        Actor[] spawned = engine.enemies;
        for (int k = 0; k < spawned.length; k++) {
            engine.enemies = new Actor[] { spawned[k] };
            for (int f = 0; f < 2; f++) {
                spawned[k].posX = player.posX + 30;
                spawned[k].facingLeft = f == 0;
                spawned[k].setState((byte) 9);
                Handset.frames(1);
                // posY is taken as the box's bottom, so y is the box middle; a differing pixel 60
                // px higher shows the sprite is drawn over its box facing either way.
                int x = spawned[k].posX + spawned[k].boxWidth / 2 - TileMap.cameraX, y = spawned[k].posY - spawned[k].boxHeight / 2 - TileMap.cameraY;
                assertTrue("mode " + spawned[k].mode, Handset.pixel(x, y) != Handset.pixel(x, y - 60));
            }
            Handset.press(-5);
            Handset.frames(2);
            assertTrue("mode " + spawned[k].mode, spawned[k].hp < spawned[k].maxHp);
            boolean number = false;
            for (int i = 0; i < GameEngine.animations.size(); i++)
                number |= ((int[]) GameEngine.animations.elementAt(i))[2] == 21;
            assertTrue(number);
            Handset.frames(20);
        }
        Actor e = spawned[0];
        e.posX = player.posX + 30;
        engine.enemies = new Actor[] { e };
        e.facingLeft = true;
        // At 30 px and facing left, the enemy's box with its 20 px reach covers the player; with
        // hitCooldown 0 the hit costs power minus defense and queues state 17.
        e.setState((byte) 10);
        player.hitCooldown = 0;
        int hp = player.hp;
        Handset.frames(1);
        assertEquals(hp - (e.power - player.defense), player.hp);
        assertEquals(17, player.pendingState);
    }

    @Test
    public void enemyShotsHitThePlayerWithTheShootersPowerAndLeave() {
        Actor e = enemy(11, 60);
        e.patrolRange = 61;
        // The shot takes the shooter's power, 40, through shooterPower; within three paints it
        // hits for 40 minus defense and is removed.
        e.power = 40;
        e.setState((byte) 10);
        int hp = player.hp;
        Handset.frames(3);
        assertEquals(hp - (e.power - player.defense), player.hp);
        assertEquals(0, engine.shotsAtPlayer.size());
        engine.enemies = new Actor[0];
        // This shot flies right at 15 px a tick away from the player; 20 ticks stay under the
        // 30-tick age limit, so its removal comes from leaving the 240 px view after 300 px of
        // flight.
        engine.addShot(player.posX + 40, player.posY - 20, (byte) 9, false, 15, 0, 27, 8, (byte) 0, engine.shotsAtPlayer);
        Handset.frames(20);
        assertEquals(0, engine.shotsAtPlayer.size());
    }

    @Test
    public void statusBarShowsHpAndMpOnlyWithTheFlag() {
        engine.enemies = new Actor[0];
        Handset.frames(1);
        // Screen point (20, 14) lies in the mp bar, which starts at screen x 5, y 12 and is 5 px
        // high, so it is lit while the bar fills past 15 of its 40 px; state 11 paints without it.
        assertEquals(0x4080ff, Handset.pixel(20, 14));
        GameScreen.setState((byte) 11);
        Handset.frames(1);
        assertTrue(Handset.pixel(20, 14) != 0x4080ff);
    }

    @Test
    public void skillsCycleCostMpAndAreGatedOutsideRankZero() {
        engine.enemies = new Actor[0];
        player.mp = player.maxMp;
        // Key 57 casts the selected skill and 55 cycles it: skill 0 takes 40 mp and enters state
        // 12, and two presses from skill 1 wrap to 0, so there are three skills.
        Handset.press(57);
        Handset.frames(1);
        assertEquals(12, player.actionState);
        assertEquals(player.maxMp - 40, player.mp);
        Handset.frames(15);
        Handset.press(55);
        assertEquals(1, player.selectedSkill);
        Actor e = enemy(2, 60);
        player.mp = player.maxMp;
        Handset.press(57);
        Handset.frames(5);
        assertTrue(e.hp < e.maxHp);
        Handset.frames(10);
        Handset.press(55, 55);
        assertEquals(0, player.selectedSkill);
        player.mp = 40;
        Handset.press(57);
        assertEquals(9, player.pendingState);
        GameEngine.gameRank = 1;
        player.mp = player.maxMp;
        player.selectedSkill = 1;
        // On rank 1, skill 1 moves the screen to state 99 with GameScreen.state 2 instead of
        // casting.
        Handset.press(57);
        assertEquals(99, GameScreen.currentState);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void walkersOfModes3And12WalkOnAfterASpecialHit() {
        // The loop runs for mode 3 and mode 12 only; hp 1000 keeps each alive through the skill so
        // a later paint can show it moving.
        for (int mode = 3; mode <= 12; mode += 9) {
            Actor e = enemy(mode, 30);
            e.hp = 1000;
            player.hitCooldown = 100;
            player.selectedSkill = 0;
            player.mp = player.maxMp;
            Handset.press(57);
            Handset.frames(16);
            assertTrue(e.hp < 1000);
            int x = e.posX;
            Handset.frames(1);
            assertTrue("mode " + mode, e.posX != x);
        }
    }

    @Test
    public void doubleExperienceDoublesWhatAKillCredits() {
        GameScreen.flags[7] = 1;
        player.maxExp = 100;
        Actor e = enemy(2, 30);
        e.hp = 1;
        Handset.press(-5);
        Handset.frames(3);
        assertTrue(e.exp > 0);
        assertEquals(2 * e.exp, player.exp);
    }

    @Test
    public void killsGiveExperienceDropsAndLevels() {
        // Rank 0's first ordinary enemy, which drops item 52.
        Actor e = engine.enemies[0];
        e.posX = player.posX + 30;
        engine.enemies = new Actor[] { e };
        e.hp = 1;
        // One point short of maxExp, the kill's credit, made by GameEngine.update when
        // takeSpecialDamage drops hp to 0, levels the player to 2: state 18, maxHp 100 and hp
        // refilled.
        player.exp = player.maxExp - 1;
        // Skill 0, whose hits leave the experience of a kill to GameEngine.
        player.mp = player.maxMp;
        Handset.press(57);
        Handset.frames(2);
        assertEquals(2, player.level);
        assertEquals(18, player.actionState);
        assertEquals(100, player.maxHp);
        assertEquals(player.maxHp, player.hp);
        Handset.frames(10);
        // Ten paints later the enemy's drop, item 52 + 0 % 8 = 52, lies on the map; collecting it
        // and confirming it in the bag opens state 36.
        assertEquals(1, GameEngine.pickups.size());
        assertEquals(52, ((int[]) GameEngine.pickups.elementAt(0))[2]);
        Handset.press(-5);
        GameScreen.setState((byte) 26);
        GameScreen.menuCursors[3] = Handset.screen.findItemSlot(52);
        Handset.press(-5);
        assertEquals(36, GameScreen.currentState);
    }
}
