import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one stage: the player, the enemies of the rank, shots, pickups, effects, NPCs and
 * tasks. GameScreen creates it once; load() sets a rank up over the loading steps, update() runs
 * one tick of play and render() queues the scene for the draw queue.
 */
public final class GameEngine {
    public static Actor player;
    public static TileMap tileMap;
    public static Vector animations = new Vector();
    // Item notices (effect kind 13) have their own list, which leaving the attribute menu keeps.
    public static Vector notices = new Vector();
    public static Vector pickups = new Vector();
    public static int gameRank;
    public static int frameCounter;
    // Per task: -1 not given, 0 given, 1 done.
    public static byte[] taskStates = new byte[15];
    public static byte[] stageCleared = new byte[5];
    public Actor[] enemies = new Actor[0];
    public Vector shotsAtPlayer = new Vector();
    public Vector shotsAtEnemies = new Vector();
    // -1 sends the next wipe to the world map.
    public int nextRank;
    public int currentTask;
    public int nextStage;
    public boolean bossActive;
    public boolean scriptActive;
    // True while the spirit beast of skill 2 is ready.
    public boolean beastReady = true;
    // The power of the enemy being updated, which its shots keep.
    private int shooterPower;
    public String[] taskTexts = { "去村庄找到村长", "去幽幽谷深处查看", "打败四次元洞的猪妖", "回四次元洞入口找土地",
        "去魔界洞穴找回宝箱", "打败魔界洞穴的妖王", "去幽幽谷找到仙人", "穿过幽冥山", "去窟城找到船夫",
        "打败海底深处的魔龙", "在窟城寻找秘卷", "打败灵山上空的怪鸟", "在灵山寻找仙人", "去海底深处寻找灵石", "打败暗黑洞府的魔王" };
    // Sprite tables: clips are {srcX, srcY, w, h}, frames are parts {clip, dx, dy, mirrored dx, transform}.
    public byte[][] roleClips, roleFrames, enemy1Clips, batClips, dogClips, dogFrames, pigClips, boss2Clips,
        birdClips, birdFrames, fishClips, enemy2Clips, enemy2Frames, enemy3Clips, enemy3Frames,
        enemy5Clips, enemy5Frames, enemy8Clips, enemy8Frames;
    private static final Random random = new Random();
    // Enemy modes the ranks take in turn, and the bosses: {rank, mode, task, y}.
    private static final byte[] KINDS = { 2, 4, 5, 10, 11, 3, 12 };
    private static final short[][] BOSSES = { { 6, 6, 2, 287 }, { 8, 7, 5, 287 }, { 11, 9, 9, 287 }, { 13, 8, 11, 150 }, { 17, 1, 14, 230 } };
    // NPCs: {rank, x, module}.
    private static final short[][] NPCS = { { 0, 600, 26 }, { 1, 150, 1 }, { 2, 400, 2 }, { 3, 150, 3 }, { 4, 150, 6 },
        { 5, 150, 8 }, { 7, 150, 11 }, { 9, 150, 12 }, { 10, 150, 13 }, { 12, 150, 14 }, { 14, 400, 15 },
        { 15, 150, 17 }, { 16, 150, 19 }, { 17, 150, 33 } };
    // Tasks: {give rank, x, module, open area, done rank, x, module}; -1 where a module or a boss does it.
    private static final short[][] TASKS = { { 0, 150, 0, -1, 1, 400, 4 }, { 2, 150, 5, 3, 4, 400, 7 }, { -1, 0, 0, -1, -1, 0, 0 },
        { -1, 0, 0, -1, 5, 400, 10 }, { 1, 300, 16, 5, 7, 400, 18 }, { -1, 0, 0, -1, -1, 0, 0 }, { -1, 0, 0, -1, 3, 400, 23 },
        { 14, 150, 24, -1, 15, 400, 27 }, { -1, 0, 0, -1, 9, 400, 25 }, { -1, 0, 0, -1, -1, 0, 0 }, { -1, 0, 0, -1, 9, 700, 28 },
        { -1, 0, 0, -1, -1, 0, 0 }, { -1, 0, 0, -1, 12, 400, 29 }, { 12, 700, 31, -1, 10, 400, 34 }, { -1, 0, 0, -1, -1, 0, 0 } };

    public GameEngine() {
        player = new Actor(this);
        tileMap = new TileMap(240, 320, this);
        Actor a = new Actor(this);
        roleClips = clips(1, 19, 29);
        roleFrames = frames(a, 0, 47);
        enemy3Clips = clips(1, 22, 39);
        enemy3Frames = frames(a, 2, 9);
        dogClips = clips(1, 35, 23);
        dogFrames = frames(a, 4, 10);
        enemy5Clips = clips(1, 27, 45);
        enemy5Frames = frames(a, 5, 9);
        birdClips = clips(1, 30, 49);
        birdFrames = frames(a, 8, 8);
        enemy2Clips = clips(1, 31, 62);
        enemy2Frames = frames(a, 11, 10);
        enemy8Clips = clips(1, 30, 45);
        // Mode 10 keeps whatever draw offsets the actor has, which a new one has at 0.
        enemy8Frames = frames(new Actor(this), 10, 7);
        enemy1Clips = clips(5, 45, 40);
        batClips = clips(5, 30, 20);
        pigClips = clips(6, 37, 40);
        boss2Clips = clips(8, 35, 63);
        fishClips = clips(5, 40, 30);
    }

    private static byte[][] clips(int n, int w, int h) {
        byte[][] t = new byte[n][];
        for (int i = 0; i < n; i++)
            t[i] = new byte[] { 0, 0, (byte) w, (byte) h };
        return t;
    }

    // One part per frame, shifted back by the frame's draw offsets so the sprite stands on the box.
    private static byte[][] frames(Actor a, int mode, int n) {
        byte[][] t = new byte[n][];
        a.mode = (byte) mode;
        for (int i = 0; i < n; i++) {
            a.frameId = (byte) i;
            a.updateHitbox();
            t[i] = new byte[] { 0, (byte) a.drawOffsetX, -10, (byte) a.drawOffsetY, 0 };
        }
        return t;
    }

    public final boolean percentChance(int percent) {
        return nextRandom(100) < percent;
    }

    public final int nextRandom(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public final int randomRange(int low, int high) {
        return low + nextRandom(high - low + 1);
    }

    /**
     * Sets up gameRank over the loading steps: the player, the map, then the enemies and the empty
     * lists. nextRank becomes the next rank of the same world-map area, else -1.
     */
    public final void load(int step) {
        switch (step) {
        case 0:
            if (GameScreen.instance.itemTexts[0][0] == null)
                GameScreen.instance.loadItemData();
            player.ridingCloud = gameRank == 13;
            player.resetState(gameRank);
            for (currentTask = 0; currentTask < 14 && taskStates[currentTask] == 1; currentTask++);
            break;
        case 1:
            tileMap.loadLevel(gameRank);
            break;
        case 2:
            Vector spawns = new Vector();
            int w = TileMap.mapSize[0] * 24;
            for (int i = 0; i < BOSSES.length; i++)
                if (BOSSES[i][0] == gameRank && BOSSES[i][2] == currentTask)
                    spawns.addElement(new short[] { (short) (gameRank == 13 ? 180 : w - 100), BOSSES[i][3], BOSSES[i][1], 1, 0, (short) (gameRank / 6) });
            bossActive = spawns.size() > 0;
            for (int i = 0; i < (w - 240) / 180; i++) {
                int mode = KINDS[(gameRank + i) % KINDS.length];
                spawns.addElement(new short[] { (short) (300 + i * 180), (short) (mode == 3 ? 220 : 287), (short) mode, 1, (short) (60 + i % 2 * 21), (short) (gameRank + 1) });
            }
            enemies = new Actor[spawns.size()];
            int drop = 52 + gameRank % 8;
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Actor(this);
                enemies[i].loadFromSpawn((short[]) spawns.elementAt(i));
                // updateHitbox has no case for mode 10, which keeps the box of its clip table.
                if (enemies[i].mode == 10) {
                    enemies[i].boxWidth = enemy8Clips[0][2];
                    enemies[i].boxHeight = enemy8Clips[0][3];
                }
                // The first ordinary enemy of the rank drops one of the items 52 to 59.
                if (drop > 0 && (i > 0 || !bossActive) && enemies[i].mode != 3 && enemies[i].mode != 12) {
                    enemies[i].dropId = drop;
                    drop = 0;
                }
            }
            break;
        case 3:
            shotsAtPlayer.removeAllElements();
            shotsAtEnemies.removeAllElements();
            pickups.removeAllElements();
            animations.removeAllElements();
            notices.removeAllElements();
            beastReady = true;
            nextRank = gameRank < 17 ? gameRank + 1 : -1;
            for (int i = 0; i < GameScreen.instance.mapStartRanks.length; i++)
                if (GameScreen.instance.mapStartRanks[i] == nextRank)
                    nextRank = -1;
            break;
        }
    }

    /**
     * One tick of play: actors, hits both ways, shots, effects, the camera, the dragon's entry and
     * the exit arrow at the map's right end.
     */
    public final void update() {
        frameCounter++;
        scriptActive = false;
        player.update();
        // The walk-out (state 19) ends at the map's edge instead of falling off it.
        if (GameScreen.currentState == 19)
            player.posX = Math.min(player.posX, TileMap.mapSize[0] * 24 - player.boxWidth);
        int s = player.actionState;
        boolean attacking = s == 10 || s == 25 || s == 41 || s == 12;
        for (int i = 0; i < enemies.length; i++) {
            Actor e = enemies[i];
            if (e.actionState == 19)
                continue;
            // Bosses 1 and 7 stay idle, as the dragon does, until their arena locks the scroll.
            if (!tileMap.scrollLocked && (e.mode == 1 || e.mode == 7) && e.actionState == 9)
                e.frameIndex = 0;
            shooterPower = e.power;
            e.update();
            e.updateHitbox();
            if (attacking && strikes(player, s == 12 ? 40 : 30, e)) {
                if (s == 41 || s == 12) {
                    int hp = e.hp;
                    e.takeSpecialDamage();
                    // takeSpecialDamage leaves the kill's experience to its caller.
                    if (hp > 0 && e.hp <= 0)
                        e.creditExperience(player);
                } else
                    e.takeDamage(false);
            }
            if ((e.actionState == 10 || e.actionState == 5 || e.actionState == 6) && e.hp > 0 && GameScreen.currentState == 7 && strikes(e, 20, player))
                player.takeMeleeDamage(e.power, player.defense);
        }
        moveShots(shotsAtPlayer);
        moveShots(shotsAtEnemies);
        for (int k = 0; k < 2; k++) {
            Vector v = k == 0 ? animations : notices;
            for (int i = v.size() - 1; i >= 0; i--) {
                int[] a = (int[]) v.elementAt(i);
                if (a[2] == 6)
                    a[1] -= a[3];
                if (++a[6] > (a[2] == 13 ? 15 : a[2] == 6 ? 40 : 6))
                    v.removeElementAt(i);
            }
        }
        tileMap.followTarget(player.posX, player.posY, player.facingLeft);
        tileMap.clampCamera();
        if (bossActive && tileMap.scrollLocked && enemies[0].mode == 9 && enemies[0].actionState == 9)
            beginScene(21);
        if (!tileMap.scrollLocked && !(bossActive && enemies[0].hp > 0) && player.posX + player.boxWidth >= TileMap.mapSize[0] * 24 - 40
                && (player.actionState == 9 || player.actionState == 21) && GameScreen.currentState == 7) {
            // The exits of stages 1, 6, 11 and 16 ask for their unlock (events 0, 10, 11, 12)
            // until it is bought; declined, the player stands back from the exit, idle, since the
            // offer's screen ignores the walking key going up.
            int unlock = gameRank == 0 ? 0 : 9 + gameRank / 5;
            if (gameRank % 5 == 0 && GameScreen.flags[unlock] == 0) {
                GameScreen.triggerEvent(unlock);
                player.onKeyReleased(player.pressedKeys[1]);
                player.posX = TileMap.mapSize[0] * 24 - 41 - player.boxWidth;
            } else
                GameScreen.setState((byte) 19);
        }
    }

    // The attacker's box widened by reach on the side it faces.
    private static boolean strikes(Actor a, int reach, Actor b) {
        return GameGraphics.intersects(a.facingLeft ? a.posX - reach : a.posX, a.posY, a.boxWidth + reach, a.boxHeight, b.posX, b.posY, b.boxWidth, b.boxHeight);
    }

    // Shots: {x, y, kind, dx, dy, w, h, age, power}, y at the bottom edge. shotsAtPlayer hurt the
    // player, in play only, with the shooter's power; shotsAtEnemies hurt the enemies.
    private void moveShots(Vector shots) {
        for (int i = shots.size() - 1; i >= 0; i--) {
            int[] s = (int[]) shots.elementAt(i);
            s[0] += s[3];
            s[1] += s[4];
            boolean hit = false;
            if (shots == shotsAtPlayer) {
                if (GameScreen.currentState == 7 && GameGraphics.intersects(s[0], s[1], s[5], s[6], player.posX, player.posY, player.boxWidth, player.boxHeight)) {
                    player.takeMeleeDamage(s[8], player.defense);
                    hit = true;
                }
            } else {
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].actionState != 19 && GameGraphics.intersects(s[0], s[1], s[5], s[6], enemies[j].posX, enemies[j].posY, enemies[j].boxWidth, enemies[j].boxHeight)) {
                        enemies[j].takeDamage(true);
                        hit = s[2] != 2;
                    }
                }
            }
            if (hit || ++s[7] > 30 || s[0] + s[5] < TileMap.cameraX || s[0] > TileMap.cameraX + 240 || s[1] > TileMap.cameraY + 320) {
                shots.removeElementAt(i);
                if (s[2] == 2)
                    beastReady = true;
            }
        }
    }

    public final void addShot(int x, int y, byte kind, boolean facingLeft, int vx, int vy, int w, int h, byte frame, Vector target) {
        target.addElement(new int[] { x, y, kind, facingLeft ? -Math.abs(vx) : Math.abs(vx), vy, w, h, frame, shooterPower });
    }

    // Effects: {x, y, kind, a, b, c, age}.
    public static final void addAnimation(int x, int y, byte kind, int a, int b, int c) {
        (kind == 13 ? notices : animations).addElement(new int[] { x, y, kind, a, b, c, 0 });
    }

    public static final void addPickup(int x, int y, int id, int quality) {
        pickups.addElement(new int[] { x, y, id, quality });
    }

    /**
     * Queues the scene in world coordinates; the status bar shows the player's hp and mp when the
     * flag is set.
     */
    public final void render(Graphics g, boolean status) {
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        tileMap.paint(g);
        for (int i = 0; i < NPCS.length; i++)
            if (NPCS[i][0] == gameRank)
                GameGraphics.addImage(67, NPCS[i][1], 288, Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 15);
        short[] t = TASKS[currentTask];
        if (taskStates[currentTask] == -1 && t[0] == gameRank)
            GameGraphics.addImage(67, t[1], 288, Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 15);
        if (taskStates[currentTask] == 0 && t[4] == gameRank)
            GameGraphics.addImage(56, t[5], 288, Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 15);
        for (int i = 0; i < pickups.size(); i++) {
            int[] p = (int[]) pickups.elementAt(i);
            GameScreen.drawItemIcon(p[2], p[0], p[1] - 10, 16);
        }
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i].actionState != 19)
                enemies[i].draw();
        player.draw();
        for (int k = 0; k < 2; k++) {
            Vector shots = k == 0 ? shotsAtPlayer : shotsAtEnemies;
            for (int i = 0; i < shots.size(); i++) {
                int[] s = (int[]) shots.elementAt(i);
                int img = s[2] == 2 ? 2 : s[2] == 6 ? 28 : s[2] == 50 ? 31 : s[2] == 9 ? 97 : 41;
                GameGraphics.addClippedImage(img, s[0], s[1], 0, 0, s[5], s[6], Graphics.BOTTOM + Graphics.LEFT, (byte) (s[3] < 0 ? 1 : 0), 21);
            }
        }
        for (int i = 0; i < animations.size() + notices.size(); i++) {
            int[] a = (int[]) (i < animations.size() ? animations.elementAt(i) : notices.elementAt(i - animations.size()));
            switch (a[2]) {
            case 13:
                if (a[5] < 3)
                    GameScreen.instance.drawEquipNotice(a[0], a[1], a[4], a[5]);
                else
                    GameScreen.instance.drawButton(TileMap.cameraX, TileMap.cameraY + 140, 240, 20, 200, true, "获得" + GameScreen.instance.itemTexts[a[4]][0], 16777215);
                break;
            case 21:
                GameScreen.drawNumber((byte) 65, a[5], a[0], a[1] - a[6] * 3, 6, Graphics.TOP + Graphics.LEFT, 1000);
                break;
            default:
                int img = a[2] == 1 ? 29 : a[2] == 5 ? 49 : a[2] == 6 ? 70 : a[2] == 8 ? 23 : a[2] == 15 ? 13 : a[2] == 22 ? 91 : 87;
                GameGraphics.addImage(img, a[0], a[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 22);
            }
        }
        if (status) {
            player.drawHealthBar(TileMap.cameraX + 5, TileMap.cameraY + 5);
            GameGraphics.addFilledShape((byte) 1, TileMap.cameraX + 5, TileMap.cameraY + 12, 40, 5, true, Graphics.TOP + Graphics.LEFT, 0x202060, 1000);
            GameGraphics.addFilledShape((byte) 1, TileMap.cameraX + 5, TileMap.cameraY + 12, 40 * player.mp / player.maxMp, 5, true, Graphics.TOP + Graphics.LEFT, 0x4080ff, 1001);
            GameGraphics.addText((byte) 4, "Lv" + player.level, TileMap.cameraX + 50, TileMap.cameraY + 2, Graphics.TOP + Graphics.LEFT, 16777215, 1001);
        }
    }

    // Opens dialogue module id over the stage (state 10).
    public final void beginScene(int id) {
        GameScreen.moduleNo = (byte) id;
        GameScreen.talkID = 0;
        GameScreen.firstDialogueLine = 0;
        GameScreen.instance.isScrolling = false;
        scriptActive = true;
        player.keyHeld = false;
        GameScreen.setState((byte) 10);
    }

    private boolean near(int rank, int x) {
        return rank == gameRank && Math.abs(x - player.posX - player.boxWidth / 2) < 30;
    }

    public final boolean checkNpcContact() {
        for (int i = 0; i < NPCS.length; i++) {
            if (near(NPCS[i][0], NPCS[i][1])) {
                beginScene(NPCS[i][2]);
                return true;
            }
        }
        return false;
    }

    // Gives the current task at its giver, opening the world-map area it leads to.
    public final boolean tryTaskTrigger() {
        short[] t = TASKS[currentTask];
        if (taskStates[currentTask] != -1 || !near(t[0], t[1]))
            return false;
        taskStates[currentTask] = 0;
        if (t[3] >= 0)
            GameScreen.mapOpen[t[3]] = 1;
        beginScene(t[2]);
        return true;
    }

    public final boolean tryTaskAction() {
        return taskStates[currentTask] == 0 && near(TASKS[currentTask][4], TASKS[currentTask][5]);
    }

    public final void completeTask() {
        taskStates[currentTask] = 1;
        beginScene(TASKS[currentTask][6]);
    }

    public final boolean collectPickups() {
        for (int i = pickups.size() - 1; i >= 0; i--) {
            int[] p = (int[]) pickups.elementAt(i);
            int n = GameScreen.countEntries(GameScreen.bag);
            if (Math.abs(p[0] - player.posX - player.boxWidth / 2) < 30 && Math.abs(p[1] - player.posY) < 40 && n < GameScreen.bag.length) {
                GameScreen.addOrStackEntry(n, GameScreen.bag, (byte) p[2], (byte) p[3]);
                pickups.removeElementAt(i);
                addAnimation(p[0], p[1], (byte) 13, 0, p[2], 3);
                return true;
            }
        }
        return false;
    }

    // Skill 2: the spirit beast runs across the view and hits every enemy it passes.
    public final void summonBeast() {
        beastReady = false;
        addShot(player.facingLeft ? player.posX - 60 : player.posX + player.boxWidth, player.posY, (byte) 2, player.facingLeft, 12, 0, 60, 50, (byte) 0, shotsAtEnemies);
    }

    // Key 48 comes from purchase 3: one level up.
    public final void handleKey(int key) {
        if (key == 48) {
            player.level++;
            GameScreen.instance.computeStats();
            player.hp = player.maxHp;
            player.mp = player.maxMp;
            player.setState((byte) 18);
        }
    }
}
