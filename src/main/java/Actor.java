import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one character per instance, either the player (mode 0) or an enemy or boss kind chosen by
 * mode, as a state machine advanced once per tick. update() commits the state requested through
 * setState, lowers hit immunity and calls the mode's step method. That method advances frameIndex,
 * picks frameId and moves the actor through moveBy or moveHorizontal against the shared
 * world.tileMap, and enemy modes then let updateAi steer patrols and attacks. updateHitbox and
 * draw read the same mode and frameId for boxes and sprites. Key handlers request player states,
 * and the damage methods feed hits, deaths and experience back into states and the hero.
 */
public final class Actor extends Hero {
    /**
     * Shared by every instance and overwritten by each constructor, so all actors act on the world
     * passed last; tile queries, shots, pickups, scenes and the hero all come through it.
     */
    public static GameEngine world;
    /**
     * State requested by setState; update() copies it into actionState at the start of the next
     * tick, so a change made inside a step method takes effect one tick later. resetState sets
     * both at once so the first tick does not reset frameIndex again.
     */
    public byte pendingState;
    /**
     * Ticks of damage immunity; update() lowers it by one per tick only while positive, so it
     * never drops below zero. Hits set it to 4, or 15 in takeMeleeDamage, and the recoil states
     * set 2 on exit; draw() blinks the player and shows an enemy health bar while it is positive.
     */
    public byte hitCooldown;
    /**
     * Set during death and scene sequences; onKeyPressed ignores every key while it is true.
     */
    public boolean busy = false;
    /**
     * Cleared while the world map shows the player as its marker.
     */
    public boolean controllable;
    /**
     * Index of the sprite frame to draw and of the row read by the hitbox tables, so every value a
     * step method assigns must be a valid row for the current mode's table.
     */
    public byte frameId;
    /**
     * When true the player's jump and jump-fall states move 7 px sideways per tick; when false
     * they go straight up or down. Holding left or right in the air turns it on, and releasing
     * either key clears it.
     */
    public boolean boosting = true;
    /**
     * Set inside moveBy when the actor falls freely or hits a ceiling outside the airborne states;
     * moveBy then requests falling state 15 and clears the flag before it returns.
     */
    public boolean startFall = false;
    /**
     * True while a left or right key recorded in pressedKeys is down; setState uses it to turn a
     * request for idle state 9 into walking state 21.
     */
    public boolean keyHeld;
    /**
     * Destination for moveToward, used by animate() and by the mode 8 approach and return states.
     */
    public int targetX;
    public int targetY;
    /**
     * Per-frame offset tables rebuilt by the step methods; update() and animate() null them first,
     * so they only hold the current tick's values. Some branches copy an entry into renderX or
     * renderY for drawing, others pass it to moveBy.
     */
    public byte[] stepX = null;
    public byte[] stepY = null;
    /**
     * Frame sequence of the current state, indexed by frameIndex; reaching its length is the usual
     * signal to switch state.
     */
    public byte[] frames = null;
    /**
     * Frame count at which the player's attack state 10 returns to idle. Fire sets 3, and pressing
     * fire again during the attack raises it to 7 and then 15; since the attack frame list has 11
     * entries, 15 is never matched and the whole combo plays out.
     */
    public byte attackStage;
    /**
     * Switches moveBy to free movement without tile checks and lets the walking state move in four
     * directions using direction.
     */
    public boolean ridingCloud;
    /**
     * Countdown for the mode 8 waiting state 21 and its recoil state 17; when it reaches zero in
     * state 21 the actor flies back to homeX, homeY.
     */
    public int waitTimer;
    /**
     * Copy of the position taken at jump take-off and on each walking tick of the player.
     */
    public int savedX;
    public int savedY;
    /**
     * Column 2 of each row is also read by setDragonHitbox to derive the draw offset for the
     * current frame.
     */
    public static byte[][] dragonClips;
    public static byte[][] dragon2Clips;
    /**
     * Skill chosen with key 55, cycling 0, 1, 2 and back to 0; key 57 uses it.
     */
    public int selectedSkill = 0;
    /**
     * True after the left key and false after the right key; setState copies it into facingLeft
     * when it turns an idle request into walking, so the actor faces the held direction.
     */
    public boolean aimLeft;
    /**
     * Last key code seen for left, right and the skill key in slots 0, 1 and 2, with -999 meaning
     * none; onKeyReleased matches released codes against these slots.
     */
    public int[] pressedKeys = {-999, -999, -999};
    /**
     * Set by takePigDamage when a mode 6 actor runs out of hp; stepPig and handleLanding then
     * move it into death state 7 at the next idle, recovery or landing point rather than at once.
     */
    public boolean dead = false;
    /**
     * Values above 51 make dropLoot drop exactly that pickup instead of rolling a random one.
     */
    public int dropId = -1;
    public int ticks;
    /**
     * Arming flag for attacks in updateAi: set while patrolling and cleared when an attack starts,
     * so at least one patrol tick separates two attacks. In mode 8 it records which kind of
     * approach was picked.
     */
    public boolean armed;
    /**
     * Ticks spent in pause state 42 before walking resumes; updateAi and loadFromSpawn redraw it
     * with randomRange(15, 25).
     */
    public int turnDelay = 20;

    // Frame clip tables for mode 9: frames 0-4 use the first table, 5 and up the second.
    static {
        dragonClips = new byte[][]{{0, 0, 62, 68}, {61, 11, 72, 57}, {0, 68, 71, 56}, {0, 125, 66, 61}, {72, 68, 61, 89}};
        dragon2Clips = new byte[][]{{0, 0, 81, 90}, {81, 0, 61, 89}, {0, 90, 58, 104}, {58, 89, 75, 81}};
    }

    /**
     * Only stores the world in the shared static field; the other fields keep their declared
     * values until resetState or loadFromSpawn prepares the actor.
     */
    public Actor(GameEngine gameWorld) {
        world = gameWorld;
    }

    /**
     * Prepares this actor as the player at the start of a stage: mode 0, idle state 9 written to
     * both pending and current state, spawn point (10, 287). Stage 13 is the only one that moves
     * the start point, to y 150. Every stage then saves progress and refills hp and mp.
     */
    public final void resetState(int stageId) {
        this.pendingState = 9;
        this.actionState = 9;
        this.frameIndex = 0;
        this.hitCooldown = 0;
        this.dead = false;
        this.keyHeld = false;
        this.mode = 0;
        this.posX = 10;
        this.posY = 287;
        switch (stageId) {
            case 0: {
                GameScreen.instance.computeStats();
                this.hp = this.maxHp;
                this.mp = this.maxMp;
            }
            break;
            case 1:
            case 9: {
                GameScreen.instance.computeStats();
                this.hp = this.maxHp;
                this.mp = this.maxMp;
            }
            break;
            case 13: {
                this.posY = 150;
            }
            break;
            default: {
            }
            break;
        }
        GameScreen.instance.computeStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        // The spawn height becomes homeY, and the render coordinates are seeded so a draw before
        // the first update has a position; update() recomputes them every tick.
        this.homeY = this.posY;
        this.busy = false;
        this.renderX = this.posX;
        this.renderY = this.posY + 10;
    }

    // Called when the actor touches the ground after a jump or fall.
    private void handleLanding() {
        // Only the airborne states 15, 6, 29 and 17 react; landing while walking or idle leaves
        // the state alone.
        if (this.actionState == 15 || this.actionState == 6 || this.actionState == 29 || this.actionState == 17) {
            // Mode 6 landings push the actor 6 px away from the side it faces, start a screen
            // shake of 10 and enter recovery state 39, one of the two states in which
            // takePigDamage accepts hits.
            if (this.mode == 6) {
                moveBy(this.facingLeft ? 6 : -6, 0);
                TileMap.shakeTimer = 10;
                setState((byte) 39);
                world.addAnimation(this.posX - 12, this.posY + 3, (byte) 1, 0, 0, 0);
                world.addAnimation(this.posX + (this.facingLeft ? 40 : 35), this.posY + 3, (byte) 1, 1, 0, 0);
                return;
            }
            // An actor already marked dead by takePigDamage dies on landing instead of
            // recovering.
            if (this.dead) {
                setState((byte) 7);
                this.hp = 0;
                return;
            }
            // Frame 27 is shown for the landing; stepPlayer's state 39 then chooses walking or
            // idle on the next tick.
            this.frameId = 27;
            setState((byte) 39);
            world.addAnimation(this.posX - 12, this.posY + 3, (byte) 1, 0, 0, 0);
            world.addAnimation(this.posX + (this.facingLeft ? 20 : 15), this.posY + 3, (byte) 1, 1, 0, 0);
        }
    }

    /**
     * Moves the actor by dx, dy with tile collision. The horizontal step probes the leading edge
     * at feet and head height and snaps flush against a blocking tile; the vertical step lands on
     * ground, slopes or special tiles through handleLanding, or stops under a ceiling. Example
     * with a tile width of 24, posX 100, boxWidth 19, dx 7: the probe is 126, and if that column
     * is blocked posX becomes 5 * 24 - 19 - 1 = 100.
     */
    public final void moveBy(int dx, int dy) {
        // Refreshes boxWidth and boxHeight for the current mode and frameId first, because every
        // probe below depends on them.
        updateHitbox();
        TileMap tileMap = world.tileMap;
        // Riding the cloud skips tile checks entirely; vertical motion is only applied in walking
        // state 21, so the idle state's downward probe cannot sink the rider.
        if (this.ridingCloud) {
            this.posX = this.posX + dx;
            if (this.actionState == 21) {
                this.posY = this.posY + dy;
            }
            // In game screen state 7 the rider stays inside a 240-pixel-wide area whose left
            // bound is cameraX while scrolling is locked, and y stays between boxHeight + 30 and
            // 305.
            if (GameScreen.currentState == 7) {
                if (world.tileMap.scrollLocked) {
                    this.posX = Math.max(TileMap.cameraX, this.posX);
                } else {
                    this.posX = Math.max(0, this.posX);
                }
                this.posX = Math.min(this.posX, 240 - this.boxWidth);
                this.posY = Math.max(this.boxHeight + 30, this.posY);
                this.posY = Math.min(this.posY, 305);
                return;
            }
            return;
        }
        // Horizontal probe offset: the left edge after the move when going left, the right edge
        // after the move when going right. A zero dx never reaches the probe because of the dx
        // check below.
        int edgeOffset = dx;
        if (edgeOffset < 0) {
            edgeOffset += 0;
        } else if (edgeOffset == 0) {
            edgeOffset += this.facingLeft ? 0 : this.boxWidth;
        } else {
            edgeOffset += this.boxWidth;
        }
        if (dx != 0) {
            // Two probes, at the feet row posY and the head row posY - boxHeight, so both low and
            // high obstacles stop the actor.
            if (!tileMap.isWalkableAt(this.posX + edgeOffset, this.posY) || !tileMap.isWalkableAt(this.posX + edgeOffset, this.posY - this.boxHeight)) {
                if (dx < 0) {
                    // Moving left seats the left edge on the right side of the blocking tile: with
                    // a tile width of 24 and a probe at 95, posX becomes 72 + 24 = 96.
                    this.posX = ((this.posX + edgeOffset) / TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth;
                } else {
                    // Moving right leaves the right edge one pixel short of the blocking tile's
                    // left side.
                    this.posX = ((this.posX + edgeOffset) / TileMap.tileWidth) * TileMap.tileWidth - this.boxWidth;
                    this.posX--;
                }
            } else {
                this.posX = this.posX + dx;
            }
        }
        if (dy > 0) {
            // Checked first when falling: a hit shifts the actor by tileMap.platformDx, takes
            // posY from tileMap.platformTop and lands it, skipping the other ground tests.
            if (tileMap.hasAnimationAt(this.posX + tileMap.platformDx, this.posY + dy + tileMap.platformDy)) {
                this.posX = this.posX + tileMap.platformDx;
                this.posY = tileMap.platformTop;
                handleLanding();
            } else if (!tileMap.isOpenAt(this.posX + 5, this.posY + dy) || !tileMap.isOpenAt((this.posX + this.boxWidth) - 5, this.posY + dy)) {
                handleLanding();
                this.posY = (((this.posY + dy) / TileMap.tileHeight) * TileMap.tileHeight) - 1;
            } else if (tileMap.isPlatformAt(this.posX + (this.boxWidth / 2), this.posY + dy)) {
                handleLanding();
                this.posY = (((this.posY + dy) / TileMap.tileHeight) * TileMap.tileHeight) - 1;
            } else {
                // Free fall; any state except the airborne ones 15, 6, 17 and 7 gets flagged, so
                // the check below requests falling state 15, which is how walking or idling off a
                // ledge starts a fall.
                this.posY = this.posY + dy;
                if (this.actionState != 15 && this.actionState != 6 && this.actionState != 17 && this.actionState != 7) {
                    this.startFall = true;
                }
            }
        } else if (dy < 0) {
            // Rising: both top corners are probed one step ahead, and a ceiling seats the head
            // just below that tile and flags the actor to start falling. With tile height 24, posY
            // 100, dy -12 and boxHeight 29, the head probe is 59 and posY becomes 48 + 24 + 29 =
            // 101.
            if (!tileMap.isPassableAt(this.posX, (this.posY + dy) - this.boxHeight) || !tileMap.isPassableAt(this.posX + this.boxWidth, (this.posY + dy) - this.boxHeight)) {
                this.posY = (((((this.posY + dy) - this.boxHeight) / TileMap.tileHeight) * TileMap.tileHeight) + TileMap.tileHeight) + this.boxHeight;
                this.startFall = true;
            } else {
                this.posY = this.posY + dy;
            }
        }
        // Rising and falling slope tiles act as diagonal surfaces in 24-pixel cells: the seated y
        // depends on the centre x modulo 24. With posY 100 and centre 126 (126 % 24 = 6), a rising
        // slope gives 96 + 24 - 6 - 1 = 113 and a falling slope gives 96 + 6 - 1 = 101.
        if (tileMap.isRisingSlopeAt(this.posX + (this.boxWidth / 2), this.posY) && dy > 0) {
            handleLanding();
            this.posY = (((this.posY / 24) * 24) + 24 - ((this.posX + (this.boxWidth / 2)) % 24)) - 1;
        } else if (tileMap.isFallingSlopeAt(this.posX + (this.boxWidth / 2), this.posY) && dy > 0) {
            handleLanding();
            this.posY = (((this.posY / 24) * 24) + ((this.posX + (this.boxWidth / 2)) % 24)) - 1;
        } else if (this.startFall) {
            setState((byte) 15);
        }
        // Cleared on every call so a flag raised by this move never carries into the next one.
        this.startFall = false;
        // In screen state 7 the actor stays within the map width of mapSize[0] columns of 24 px
        // and at least 10 px from the top; the left bound follows cameraX while scrolling is
        // locked.
        if (GameScreen.currentState == 7) {
            if (world.tileMap.scrollLocked) {
                this.posX = Math.max(TileMap.cameraX, this.posX);
            } else {
                this.posX = Math.max(0, this.posX);
            }
            this.posX = Math.min(this.posX, (TileMap.mapSize[0] * 24) - this.boxWidth);
            this.posY = Math.max(10, this.posY);
        }
    }

    /**
     * A lighter per-tick routine that only handles idle state 9, with an eight-frame loop, and
     * walking state 21, which moves toward targetX, targetY by up to 6 px per axis and returns to
     * idle on arrival. It writes actionState directly and never reads pendingState. moveToward
     * also advances frameIndex, so an unfinished walking tick advances it twice before the wrap
     * check.
     */
    public final void animate() {
        this.stepX = null;
        this.stepY = null;
        this.frames = null;
        this.renderX = 0;
        this.renderY = 0;
        switch (this.actionState) {
            case 9: {
                this.frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    this.frameIndex = 0;
                }
            }
            break;
            case 21: {
                this.frames = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
                this.frameId = this.frames[this.frameIndex];
                this.stepY = new byte[]{0, -2, 0, 0, 0, -2, 0, 0};
                if (moveToward(this, this.targetX, this.targetY, 6, 6)) {
                    this.frameIndex = 0;
                    this.actionState = 9;
                }
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                }
            }
            break;
            default: {
            }
            break;
        }
        // The offsets collected above become screen positions by adding posX and posY, as at the
        // end of update().
        this.renderX = this.renderX + this.posX;
        this.renderY = this.renderY + this.posY;
    }

    // Steps the actor toward the destination; true once it arrives or after 30 steps.
    public static final boolean moveToward(Actor actor, int destX, int destY, int maxStepX, int maxStepY) {
        // Each axis moves by at most its step and snaps onto the destination once within range, so
        // posX 100 heading for 130 with a step of 12 goes 112, 124, 130.
        if (Math.abs(actor.posX - destX) > maxStepX) {
            if (actor.posX < destX) {
                actor.posX += maxStepX;
            } else {
                actor.posX -= maxStepX;
            }
        } else {
            actor.posX = destX;
        }
        if (Math.abs(actor.posY - destY) > maxStepY) {
            if (actor.posY < destY) {
                actor.posY += maxStepY;
            } else {
                actor.posY -= maxStepY;
            }
        } else {
            actor.posY = destY;
        }
        if (actor.posX == destX && actor.posY == destY) {
            return true;
        }
        // frameIndex doubles as the step counter, so it must be reset when the moving state is
        // entered; setState does that. After 30 unfinished calls the move is reported done
        // wherever the actor stands.
        actor.frameIndex++;
        if (actor.frameIndex >= 30) {
            return true;
        }
        return false;
    }

    /**
     * Mode 10 per-tick behaviour. Walking state 21 only picks a frame from frameIndex modulo 4,
     * because updateAi advances frameIndex and moves the actor. Windup 23 leads into shot state
     * 10, which fires once on its first tick and then walks again.
     */
    public final void stepEnemy8() {
        switch (this.actionState) {
            // Death: after six ticks a drop is rolled through dropLoot and the actor enters
            // state 19, which the damage methods ignore.
            case 7: {
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    dropLoot();
                    setState((byte) 19);
                    return;
                }
                return;
            }
            // Four idle ticks, then walking.
            case 9: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 10: {
                this.frames = new byte[]{5, 5, 5, 5, 5};
                if (this.frameIndex == 0) {
                    // The shot starts 20 px ahead of posX in the facing direction and 20 px above
                    // posY, and is added to world.shotsAtPlayer.
                    world.addShot(this.facingLeft ? this.posX - 20 : this.posX + 20, this.posY - 20, (byte) 9, this.facingLeft, 15, 0, 27, 8, (byte) 0, world.shotsAtPlayer);
                }
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            // Two-tick hit recoil; the 2 written to hitCooldown on the way back to idle grants
            // brief immunity.
            case 17: {
                this.frames = new byte[]{6, 6};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21:
                this.frames = new byte[]{1, 3, 1, 2};
                this.frameId = this.frames[this.frameIndex % 4];
                return;
            case 23: {
                this.frames = new byte[]{0, 4, 4, 4, 4, 4};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            // Pushback after takeSpecialDamage. On each of six ticks it probes 10 px below the
            // centre shifted 8 px away from the facing side. An open or slope tile there seats
            // the actor one pixel above its 24-pixel row instead of sliding, otherwise
            // it slides 8 px. With posY 100 the seat is 110 / 24 * 24 - 1 = 95.
            case 40: {
                this.frames = new byte[]{6, 6, 6, 6, 6, 6};
                this.frameId = this.frames[this.frameIndex];
                int offset = this.facingLeft ? 8 : -8;
                if (world.tileMap.isOpenAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isRisingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isFallingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10)) {
                    this.posY = ((this.posY + 10) / 24) * 24;
                    this.posY--;
                } else {
                    this.posX = this.posX + (this.facingLeft ? 8 : -8);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            // Pause state entered from updateAi, which counts the pause in frameIndex; this branch
            // only holds frame 0.
            case 42:
                this.frameId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 11 per-tick behaviour, shaped like stepEnemy8 but with two variants chosen by the
     * parity of patrolRange. An even range plays a swing without a shot, and an odd range fires a
     * shot from farther out. update() pairs the same parity with a reach of 60 or 100 for
     * updateAi.
     */
    public final void stepEnemy2() {
        switch (this.actionState) {
            case 7: {
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    dropLoot();
                    setState((byte) 19);
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 10: {
                if (this.patrolRange % 2 == 0) {
                    this.frames = new byte[]{4, 5, 6, 6, 6, 6, 6, 6, 6};
                } else {
                    this.frames = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6};
                    if (this.frameIndex == 0) {
                        // The odd variant's shot starts 50 px left of posX when facing left or 40
                        // px right otherwise, 10 px below posY.
                        world.addShot(this.facingLeft ? this.posX - 50 : this.posX + 40, this.posY + 10, (byte) 10, this.facingLeft, 15, 0, 40, 35, (byte) 0, world.shotsAtPlayer);
                    }
                }
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{7, 7};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21:
                this.frames = new byte[]{0, 1, 0, 2};
                this.frameId = this.frames[this.frameIndex % 4];
                return;
            case 23: {
                // The windup frames also follow the parity, so the lead-in matches the attack that
                // follows.
                if (this.patrolRange % 2 == 0) {
                    this.frames = new byte[]{0, 3, 3, 3, 3, 3};
                } else {
                    this.frames = new byte[]{0, 9, 9, 9, 9, 9};
                }
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            // Same pushback as stepEnemy8 but with no frame list, so frameId keeps its previous
            // value and the six-tick end is counted directly.
            case 40: {
                int offset = this.facingLeft ? 8 : -8;
                if (world.tileMap.isOpenAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isRisingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isFallingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10)) {
                    this.posY = ((this.posY + 10) / 24) * 24;
                    this.posY--;
                } else {
                    this.posX = this.posX + (this.facingLeft ? 8 : -8);
                }
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 42:
                this.frameId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 3 per-tick behaviour. State 10 paces between homeX and homeX + patrolRange at 5 px per
     * tick with a three-step bob in renderX and renderY; with homeX 100 and patrolRange 60 it
     * turns left once posX passes 160 and right once it drops below 100. Death state 7 holds frame
     * 4 for two ticks before state 19.
     */
    public final void stepBat() {
        switch (this.actionState) {
            case 7: {
                this.frameId = 4;
                this.frameIndex++;
                if (this.frameIndex == 2) {
                    setState((byte) 19);
                    return;
                }
                return;
            }
            case 10:
                this.frames = new byte[]{0, 1, 2};
                this.stepY = new byte[]{0, -1, 1};
                // The bob tables are read with frameIndex modulo 3, so the cycle repeats while
                // frameIndex keeps growing.
                this.renderY = this.stepY[this.frameIndex % 3];
                this.stepX = new byte[]{0, -3, 7};
                this.renderX = this.stepX[this.frameIndex % 3];
                this.frameId = this.frames[this.frameIndex % 3];
                if (this.posX > this.homeX + this.patrolRange) {
                    this.facingLeft = true;
                }
                if (this.posX < this.homeX) {
                    this.facingLeft = false;
                }
                this.posX = this.posX + (this.facingLeft ? -5 : 5);
                this.frameIndex++;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 12 per-tick behaviour: the same pacing walk as stepBat without the bob, and a death
     * arc that rises 20 px on each of the first two ticks and then drops 10 px per tick until posY
     * passes 320, where it enters state 19, which draw() skips for this mode.
     */
    public final void stepFish() {
        switch (this.actionState) {
            case 7: {
                this.frameId = 4;
                if (this.frameIndex < 2) {
                    this.posY = this.posY - 20;
                } else {
                    this.posY = this.posY + 10;
                }
                if (this.posY > 320) {
                    setState((byte) 19);
                }
                this.frameIndex++;
                return;
            }
            case 10:
                this.frames = new byte[]{0, 1, 2};
                this.frameId = this.frames[this.frameIndex % 3];
                if (this.posX > this.homeX + this.patrolRange) {
                    this.facingLeft = true;
                }
                if (this.posX < this.homeX) {
                    this.facingLeft = false;
                }
                this.posX = this.posX + (this.facingLeft ? -5 : 5);
                this.frameIndex++;
                return;
            case 17: {
                this.frames = new byte[]{3, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Per-tick entry point for every mode. It clears the per-frame tables and render offsets,
     * commits a pending state (resetting frameIndex only when the state really changes), lowers
     * hitCooldown, runs the mode's step method and, for modes 2, 4, 5, 10 and 11, updateAi with a
     * reach in pixels. renderX and renderY then turn from offsets into positions, so step methods
     * must write offsets, not positions.
     */
    public final void update() {
        this.stepX = null;
        this.stepY = null;
        this.frames = null;
        this.renderX = 0;
        this.renderY = 0;
        if (this.pendingState != this.actionState) {
            this.frameIndex = 0;
            this.actionState = this.pendingState;
        }
        if (this.hitCooldown > 0) {
            this.hitCooldown = (byte) (this.hitCooldown - 1);
        }
        switch (this.mode) {
            case 0: {
                stepPlayer();
                break;
            }
            case 1: {
                stepEnemy1();
                break;
            }
            case 2: {
                stepEnemy3();
                updateAi(this, world.player, 60);
                break;
            }
            case 3: {
                stepBat();
                break;
            }
            case 4: {
                stepDog();
                updateAi(this, world.player, 80);
                break;
            }
            case 5: {
                stepEnemy5();
                updateAi(this, world.player, 60);
                break;
            }
            case 6: {
                stepPig();
                break;
            }
            case 7: {
                stepBoss2();
                break;
            }
            case 8: {
                stepBird();
                break;
            }
            case 9: {
                stepDragon();
                break;
            }
            case 10: {
                stepEnemy8();
                updateAi(this, world.player, 100);
                break;
            }
            case 11: {
                stepEnemy2();
                // The parity of patrolRange also picks the variant in stepEnemy2: reach 60 for the
                // even swing, 100 for the odd variant that shoots.
                if (this.patrolRange % 2 == 0) {
                    updateAi(this, world.player, 60);
                    break;
                } else {
                    updateAi(this, world.player, 100);
                    break;
                }
            }
            case 12: {
                stepFish();
                break;
            }
            default: {
                break;
            }
        }
        this.renderX = this.renderX + this.posX;
        this.renderY = this.renderY + this.posY;
    }

    /**
     * Mode 6 per-tick behaviour, frozen while a world script runs. It cycles idle 9, which turns
     * near the camera edges, jump 5, fall 6 and recovery 39. Landing from the fall goes through
     * handleLanding, which pushes the actor back, shakes the screen and enters 39. The dead flag
     * becomes death state 7 only from idle or recovery.
     */
    public final void stepPig() {
        if (world.scriptActive) {
            return;
        }
        switch (this.actionState) {
            case 5: {
                // Jump: seven ticks, climbing 12 px per tick after the first while moving 6 px in
                // the facing direction, 72 px up in total unless a ceiling stops it; then the
                // fall.
                this.frames = new byte[]{5, 1, 1, 1, 1, 1, 1, 1};
                this.stepY = new byte[]{0, -12, -12, -12, -12, -12, -12, -12};
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex != 0) {
                    moveBy(this.facingLeft ? -6 : 6, this.stepY[this.frameIndex]);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 6);
                    return;
                }
                return;
            }
            case 6: {
                this.frameId = 3;
                this.frameIndex++;
                // Falls 18 px per tick while moving forward; the state only changes when moveBy
                // lands the actor.
                moveBy(this.facingLeft ? -6 : 6, 18);
                return;
            }
            // Death: a pickup drops on the first tick, scene 9 begins on the fifth, and on the
            // sixth an effect plays, the actor enters 19 and camera scrolling is unlocked.
            case 7: {
                this.busy = true;
                this.frameId = 4;
                if (this.frameIndex == 0) {
                    // Pickup value is level / 5, plus 1 with a 15% chance below level 40, plus ten
                    // times a nextRandom(5) draw. At level 12 with a draw of 3 that is 2 + 30 =
                    // 32, or 33 with the bonus. The last argument is 1 with a 60% chance,
                    // otherwise 2.
                    world.addPickup(this.posX, this.posY, (this.level / 5) + ((world.percentChance(15) && this.level < 40) ? 1 : 0) + (world.nextRandom(5) * 10), world.percentChance(60) ? 1 : 2);
                }
                this.frameIndex++;
                if (this.frameIndex == 5) {
                    world.beginScene(9);
                    this.busy = false;
                }
                if (this.frameIndex == 6) {
                    world.addAnimation(this.posX, this.posY - 5, (byte) 15, !this.facingLeft ? -1 : 1, 0, 0);
                    this.busy = false;
                    setState((byte) 19);
                    world.tileMap.scrollLocked = false;
                    return;
                }
                return;
            }
            case 9: {
                // Turns around within 20 px of the right side or 40 px of the left side of a
                // 240-pixel view starting at cameraX.
                if (this.posX > TileMap.cameraX + 240 - 20) {
                    this.facingLeft = true;
                } else if (this.posX < TileMap.cameraX + 40) {
                    this.facingLeft = false;
                }
                this.frames = new byte[]{0, 0, 2, 2, 0, 0, 0, 2, 2};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 5);
                }
                if (this.dead) {
                    setState((byte) 7);
                    this.hp = 0;
                    return;
                }
                return;
            }
            case 17: {
                return;
            }
            case 39: {
                this.frameId = 3;
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    setState((byte) 9);
                }
                if (this.dead) {
                    setState((byte) 7);
                    this.hp = 0;
                    return;
                }
                return;
            }
            case 40: {
                return;
            }
            default:
                return;
        }
    }

    /**
     * Mode 9 per-tick behaviour. Intro state 35 leads into a loop of waiting 21 for 20 ticks,
     * windup 23 for 10 and shot 10 for six; recoil 17 returns to idle 9. Death drops a pickup,
     * plays the intro frames backwards in 36, then after five ticks of state 40 begins scene 22
     * and unlocks scrolling.
     */
    public final void stepDragon() {
        switch (this.actionState) {
            case 7: {
                this.frameId = 6;
                this.busy = true;
                world.addPickup(this.posX, this.posY, (this.level / 5) + ((world.percentChance(15) && this.level < 40) ? 1 : 0) + (world.nextRandom(5) * 10), world.percentChance(60) ? 1 : 2);
                setState((byte) 36);
                return;
            }
            case 9: {
                this.frameId = 0;
                return;
            }
            case 10: {
                this.frames = new byte[]{5, 5, 5, 5, 5, 5};
                if (this.frameIndex == 0) {
                    // The shot appears either 30 px above posY or 10 px below it, with an even
                    // chance.
                    world.addShot(this.posX, this.posY - (world.percentChance(50) ? 30 : -10), (byte) 6, this.facingLeft, -10, 0, 40, 28, (byte) 0, world.shotsAtPlayer);
                }
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{8, 8};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21: {
                this.frameId = 6;
                this.frameIndex++;
                if (this.frameIndex == 20) {
                    setState((byte) 23);
                    return;
                }
                return;
            }
            case 23: {
                this.frameId = 7;
                this.frameIndex++;
                if (this.frameIndex == 10) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            case 35: {
                this.frames = new byte[]{0, 1, 2, 3, 4, 6};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 36: {
                this.frames = new byte[]{6, 4, 3, 2, 1, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 40);
                    return;
                }
                return;
            }
            case 40: {
                this.frameId = 0;
                this.frameIndex++;
                if (this.frameIndex == 5) {
                    world.beginScene(22);
                    this.busy = false;
                    world.tileMap.scrollLocked = false;
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Mode 8 per-tick behaviour. After 20 idle ticks it picks a point to the right of the hero,
     * the hero's x plus its own box width plus 60 or 30. It flies there with moveToward at 12 px
     * per axis, then fires if armed or otherwise swings through windup 23 and attack 10. It then
     * waits 20 ticks in state 21 and flies back home. posX is clamped each tick so the box stays
     * left of x 240.
     */
    public final void stepBird() {
        switch (this.actionState) {
            case 7: {
                this.frameId = 0;
                this.busy = true;
                this.frameIndex++;
                // Death ends on the sixth tick by switching the game screen to state 15 and
                // clearing world.nextRank, after scene 30 began on the fifth.
                if (this.frameIndex == 5) {
                    world.beginScene(30);
                    this.busy = false;
                }
                if (this.frameIndex == 6) {
                    this.busy = false;
                    setState((byte) 19);
                    world.tileMap.scrollLocked = false;
                    GameScreen.setState((byte) 15);
                    world.nextRank = -1;
                }
                break;
            }
            case 9: {
                this.frameId = 0;
                this.frameIndex++;
                if (this.frameIndex == 20) {
                    setState((byte) 30);
                    if (world.percentChance(50)) {
                        this.targetX = world.player.posX + this.boxWidth + 60;
                        this.targetY = world.player.posY;
                        this.armed = true;
                    } else {
                        this.armed = false;
                        this.targetX = world.player.posX + this.boxWidth + 30;
                        this.targetY = world.player.posY;
                    }
                }
                break;
            }
            case 10: {
                this.frames = new byte[]{2, 3, 4, 4, 4};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    this.waitTimer = 20;
                }
                break;
            }
            case 17: {
                // Recoil also spends the wait timer and returns to waiting rather than idle, so a
                // hit does not restart the approach.
                this.waitTimer--;
                this.frameId = 7;
                this.frameIndex++;
                if (this.frameIndex >= 2) {
                    setState((byte) 21);
                    this.hitCooldown = 2;
                }
                break;
            }
            case 21: {
                this.frameId = 0;
                this.waitTimer--;
                if (this.waitTimer <= 0) {
                    setState((byte) 40);
                    this.targetX = this.homeX;
                    this.targetY = this.homeY;
                }
                break;
            }
            case 23: {
                this.frameId = 1;
                this.frameIndex++;
                if (this.frameIndex == 3) {
                    setState((byte) 10);
                }
                break;
            }
            case 30: {
                this.frameId = 0;
                // moveToward gives up after 30 ticks, so the attack starts even when the target
                // point was never reached.
                if (moveToward(this, this.targetX, this.targetY, 12, 12)) {
                    if (this.armed) {
                        setState((byte) 41);
                    } else {
                        setState((byte) 23);
                    }
                }
                break;
            }
            case 40: {
                this.frameId = 0;
                if (moveToward(this, this.targetX, this.targetY, 12, 12)) {
                    setState((byte) 9);
                }
                break;
            }
            case 41: {
                this.frames = new byte[]{5, 6, 6, 6, 6, 6};
                if (this.frameIndex == 1) {
                    // Fires once, on the second tick, 40 px left of posX and 17 px above posY.
                    world.addShot(this.posX - 40, this.posY - 17, (byte) 7, this.facingLeft, 0, 0, 10, 10, (byte) 0, world.shotsAtPlayer);
                }
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    this.waitTimer = 20;
                }
                break;
            }
            default:
                break;
        }
        this.posX = Math.min(this.posX, 240 - this.boxWidth);
    }

    /**
     * Mode 7 per-tick behaviour. An eight-tick idle alternates with a fourteen-tick attack state
     * 10 that drops a shot above the hero on ticks 0, 4, 8 and 12 unless a script is running.
     * Death mirrors stepPig's sequence but begins scene 20.
     */
    public final void stepBoss2() {
        switch (this.actionState) {
            case 7: {
                this.frameId = 4;
                this.busy = true;
                if (this.frameIndex == 0) {
                    world.addPickup(this.posX, this.posY, (this.level / 5) + ((world.percentChance(15) && this.level < 40) ? 1 : 0) + (world.nextRandom(5) * 10), world.percentChance(60) ? 1 : 2);
                }
                this.frameIndex++;
                if (this.frameIndex == 5) {
                    world.beginScene(20);
                    this.busy = false;
                }
                if (this.frameIndex == 6) {
                    world.addAnimation(this.posX, this.posY - 5, (byte) 15, !this.facingLeft ? -1 : 1, 0, 0);
                    setState((byte) 19);
                    this.busy = false;
                    setState((byte) 19);
                    world.tileMap.scrollLocked = false;
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 5, 5, 0, 0, 5, 5};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            case 10: {
                this.frames = new byte[]{1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
                if (this.frameIndex % 4 == 0 && !world.scriptActive) {
                    // The shot is placed at the hero's x and at cameraY, so it always starts at
                    // the top edge of the view.
                    world.addShot(world.player.posX, TileMap.cameraY, (byte) 5, true, 0, 15, 20, 20, (byte) 0, world.shotsAtPlayer);
                }
                this.frameId = this.frames[this.frameIndex];
                if (this.frameId == 0) {
                    this.renderY = -1;
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{3, 3};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Mode 5 per-tick behaviour: a walk in state 21 at 2 px per tick, a four-tick windup and a
     * five-tick hop in state 10 that lifts the sprite through renderY and carries it 8 px per tick
     * on its last three ticks, followed by idle.
     */
    public final void stepEnemy5() {
        switch (this.actionState) {
            case 7: {
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    dropLoot();
                    setState((byte) 19);
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 10: {
                this.frames = new byte[]{1, 2, 3, 3, 3};
                this.stepY = new byte[]{0, 0, -6, -12, -16};
                this.renderY = this.stepY[this.frameIndex];
                this.stepX = new byte[]{0, 0, -8, -8, -8};
                this.frameId = this.frames[this.frameIndex];
                // stepX holds leftward steps; negating them when facing right gives +8, so the hop
                // moves in the facing direction, though moveHorizontal can still turn the actor at
                // a ledge or wall.
                moveHorizontal(this.facingLeft ? this.stepX[this.frameIndex] : -this.stepX[this.frameIndex], 1);
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{4, 4};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21: {
                this.frames = new byte[]{5, 6, 7, 8};
                moveHorizontal(this.facingLeft ? -2 : 2, 1);
                // updateAi advances frameIndex once per tick, so dividing by 2 shows each walk
                // frame for two ticks.
                this.frameId = this.frames[(this.frameIndex / 2) % 4];
                return;
            }
            case 23: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            case 40: {
                this.frames = new byte[]{4, 4, 4, 4, 4, 4};
                this.frameId = this.frames[this.frameIndex];
                int offset = this.facingLeft ? 8 : -8;
                if (world.tileMap.isOpenAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isRisingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isFallingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10)) {
                    this.posY = ((this.posY + 10) / 24) * 24;
                    this.posY--;
                } else {
                    this.posX = this.posX + (this.facingLeft ? 8 : -8);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 42:
                this.frameId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 4 per-tick behaviour: walking 5 px per tick on top of the speed step updateAi adds, a
     * six-tick windup and a three-tick lunge of 10 px per tick, with recoil and pushback like the
     * other enemy modes.
     */
    public final void stepDog() {
        switch (this.actionState) {
            case 7: {
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    dropLoot();
                    setState((byte) 19);
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 10: {
                this.frames = new byte[]{5, 7, 8};
                this.stepY = new byte[]{-6, -4, -6};
                this.renderY = this.stepY[this.frameIndex];
                this.frameId = this.frames[this.frameIndex];
                moveHorizontal(this.facingLeft ? -10 : 10, 1);
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{9, 9};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21: {
                this.frames = new byte[]{3, 1, 2, 5, 6};
                moveHorizontal(this.facingLeft ? -5 : 5, 1);
                this.frameId = this.frames[this.frameIndex % 5];
                return;
            }
            case 23: {
                this.frames = new byte[]{0, 4, 4, 4, 4, 4};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            case 40: {
                this.frames = new byte[]{9, 9, 9, 9, 9, 9};
                this.frameId = this.frames[this.frameIndex];
                int offset = this.facingLeft ? 8 : -8;
                if (world.tileMap.isOpenAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isRisingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isFallingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10)) {
                    this.posY = ((this.posY + 10) / 24) * 24;
                    this.posY--;
                } else {
                    this.posX = this.posX + (this.facingLeft ? 8 : -8);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 42:
                this.frameId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 2 per-tick behaviour: after a seven-tick windup the attack state 10 moves nothing and
     * only lowers the sprite by 5, then 4 px through renderY for four ticks; walking is left to
     * updateAi.
     */
    public final void stepEnemy3() {
        switch (this.actionState) {
            case 7: {
                this.frameIndex++;
                if (this.frameIndex == 6) {
                    dropLoot();
                    setState((byte) 19);
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 0, 0};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 10: {
                this.frames = new byte[]{7, 7, 8, 8};
                this.stepY = new byte[]{5, 5, 4, 4};
                this.renderY = this.stepY[this.frameIndex];
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            case 17: {
                this.frames = new byte[]{4, 4};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21: {
                this.frames = new byte[]{2, 3, 2, 1};
                this.frameId = this.frames[this.frameIndex % 4];
                return;
            }
            case 23: {
                this.frames = new byte[]{0, 6, 6, 6, 6, 6, 6};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 10);
                    return;
                }
                return;
            }
            case 40: {
                this.frames = new byte[]{4, 4, 4, 4, 4, 4};
                this.frameId = this.frames[this.frameIndex];
                int offset = this.facingLeft ? 8 : -8;
                if (world.tileMap.isOpenAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isRisingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10) || world.tileMap.isFallingSlopeAt(this.posX + offset + (this.boxWidth / 2), this.posY + 10)) {
                    this.posY = ((this.posY + 10) / 24) * 24;
                    this.posY--;
                } else {
                    this.posX = this.posX + (this.facingLeft ? 8 : -8);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 42:
                this.frameId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Credits this actor's exp to the given actor's experience and levels it up once the goal
     * is reached; mode 1 awards nothing. The counter restarts at zero and drops any excess: with a
     * goal of 45 and steps of 8, the sixth credit reaches 48, raises the level and leaves 0.
     * Progress is saved before hp and mp are refilled, then state 18 plays.
     * Once double experience (flags[7]) is bought, each credit counts twice.
     */
    public final void creditExperience(Actor actor) {
        if (this.mode == 1) {
            return;
        }
        actor.exp += this.exp * (1 + GameScreen.flags[7]);
        if (actor.exp >= actor.maxExp) {
            actor.level++;
            actor.exp = 0;
            GameScreen.instance.computeStats();
            actor.hp = actor.maxHp;
            actor.mp = actor.maxMp;
            actor.setState((byte) 18);
        }
    }

    /**
     * Rolls an item drop where a dying enemy stands. dropId above 51 forces that pickup.
     * Otherwise the chance is 20% plus 40 points per unit of flags[8], so 60% when it is 1,
     * and the value uses the same level formula as the death states. The kind comes from a
     * ten-slot table in which seven slots give 0, two give 1 and one gives 2.
     */
    public final void dropLoot() {
        if (this.dropId > 51) {
            world.addPickup(this.posX, this.posY, this.dropId, 0);
            return;
        }
        if (world.percentChance(20 + (GameScreen.flags[8] * 40))) {
            world.addPickup(this.posX, this.posY, (this.level / 5) + ((world.percentChance(15) && this.level < 40) ? 1 : 0) + (world.nextRandom(5) * 10), new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 2}[world.nextRandom(10)]);
        }
    }

    /**
     * Mode 5 box, 27 by 45. Each table row belongs to one frameId and only its first two entries
     * are read, as the two left offsets draw() picks from by facing; frameId must stay below 9.
     */
    public final void setEnemy5Hitbox() {
        byte[][] table = {new byte[]{4, 0, 4, 0}, new byte[]{4, 2, 0, 0}, new byte[]{21, 2, 6, 0}, new byte[]{20, 1, 13, 0}, new byte[]{6, 17, 4, 0}, new byte[]{10, 3, 9, 0}, new byte[]{4, -7, 10, 0}, new byte[]{11, 5, 9, 0}, new byte[]{4, -3, 10, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 27;
        this.boxHeight = 45;
    }

    /**
     * Mode 2 box, 22 by 39; columns 0 and 1 of the frame's row become drawOffsetX and drawOffsetY,
     * and frameId must index one of the nine rows.
     */
    public final void setEnemy3Hitbox() {
        byte[][] table = {new byte[]{11, 11, 0, 0}, new byte[]{10, 7, 0, 0}, new byte[]{11, 7, 3, 0}, new byte[]{12, 8, 0, 0}, new byte[]{10, 14, 2, 0}, new byte[]{10, 14, 2, 0}, new byte[]{-4, 13, 7, 0}, new byte[]{30, 11, 7, 5}, new byte[]{10, 11, -4, 4}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 22;
        this.boxHeight = 39;
    }

    /**
     * Mode 8 box, 30 by 49, with eight rows of offsets for frames 0 to 7.
     */
    public final void setBirdHitbox() {
        int[][] table = {new int[]{18, 18, 5, 1}, new int[]{4, 27, 12, 1}, new int[]{43, 12, 22, 1}, new int[]{43, 12, 4, 1}, new int[]{42, 12, 4, 1}, new int[]{9, 21, 10, 2}, new int[]{25, 13, 4, 1}, new int[]{7, 26, 7, 1}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 30;
        this.boxHeight = 49;
    }

    /**
     * Mode 4 box, 35 by 23, with ten rows of offsets for frames 0 to 9.
     */
    public final void setDogHitbox() {
        int[][] table = {new int[]{4, 6, 9, 0}, new int[]{4, 5, 14, -1}, new int[]{4, 7, 8, 0}, new int[]{4, 8, 12, 0}, new int[]{4, 4, 7, 1}, new int[]{7, 13, 13, 0}, new int[]{4, 16, 10, -3}, new int[]{13, 9, 21, 0}, new int[]{7, -3, 24, -9}, new int[]{8, 12, 13, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 35;
        this.boxHeight = 23;
    }

    /**
     * Mode 7 box, 35 by 63, with eight rows of offsets.
     */
    public final void setBoss2Hitbox() {
        int[][] table = {new int[]{7, 4, 4, 0}, new int[]{8, 4, 3, 0}, new int[]{11, 4, 4, -1}, new int[]{-2, 12, 4, 0}, new int[]{5, 6, -10, 0}, new int[]{7, 4, 3, 0}, new int[]{7, 3, 3, 1}, new int[]{7, 4, 2, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 35;
        this.boxHeight = 63;
    }

    /**
     * Mode 6 box, 37 by 40, with six rows of offsets.
     */
    public final void setPigHitbox() {
        int[][] table = {new int[]{12, 7, 11, 0}, new int[]{12, 7, 21, -2}, new int[]{12, 7, 12, 0}, new int[]{7, 8, 4, 0}, new int[]{3, 6, 6, 0}, new int[]{15, 14, 4, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 37;
        this.boxHeight = 40;
    }

    /**
     * Mode 1 box, 45 by 40; unlike the other setters it leaves drawOffsetX and drawOffsetY as they
     * were.
     */
    public final void setEnemy1Hitbox() {
        this.boxWidth = 45;
        this.boxHeight = 40;
    }

    /**
     * Mode 11 box, 31 by 62, with ten rows covering frames 0 to 9 used by stepEnemy2.
     */
    public final void setEnemy2Hitbox() {
        int[][] table = {new int[]{12, 13, 17, 0}, new int[]{12, 20, 16, 0}, new int[]{12, 6, 16, 0}, new int[]{-4, 19, 27, 0}, new int[]{56, 2, 5, 0}, new int[]{56, 2, -11, 0}, new int[]{56, 2, -11, 0}, new int[]{12, 13, 17, 0}, new int[]{-4, 19, 27, 0}, new int[]{-4, 19, 27, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.boxWidth = 31;
        this.boxHeight = 62;
    }

    /**
     * Mode 1 per-tick behaviour. Idle 9, walking 21 and death 7 share a four-step hover in renderX
     * and renderY. Idle drops a shot above the hero every 15 ticks and switches to attack 10 at
     * tick 35, both only while no script runs; walking returns to idle after 20 ticks.
     */
    public final void stepEnemy1() {
        switch (this.actionState) {
            case 7: {
                this.frames = new byte[]{1, 0, 1, 2};
                this.stepY = new byte[]{0, 1, 0, -2};
                this.stepX = new byte[]{0, 1, 0, 2};
                this.renderY = this.stepY[this.frameIndex % 4];
                this.renderX = this.stepX[this.frameIndex % 4];
                this.frameId = this.frames[this.frameIndex % 4];
                this.frameIndex++;
                // Death here never changes state: scene 32 begins on the fifth tick and scrolling
                // unlocks on the sixth.
                if (this.frameIndex == 5) {
                    world.beginScene(32);
                    this.busy = false;
                }
                if (this.frameIndex == 6) {
                    this.busy = false;
                    world.tileMap.scrollLocked = false;
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{1, 0, 1, 2};
                this.stepY = new byte[]{0, 1, 0, -2};
                this.stepX = new byte[]{0, 1, 0, 2};
                this.renderY = this.stepY[this.frameIndex % 4];
                this.renderX = this.stepX[this.frameIndex % 4];
                this.frameId = this.frames[this.frameIndex % 4];
                this.frameIndex++;
                if (!world.scriptActive) {
                    if (this.frameIndex % 15 == 0) {
                        world.addShot(world.player.posX, TileMap.cameraY, (byte) 5, true, 0, 15, 20, 20, (byte) 0, world.shotsAtPlayer);
                    }
                    if (this.frameIndex == 35) {
                        setState((byte) 10);
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                this.frameId = 4;
                // The attack fires once, on its second tick, from 20 px left of and 20 px above
                // posX, posY, with its facing argument fixed to true.
                if (this.frameIndex == 1) {
                    world.addShot(this.posX - 20, this.posY - 20, (byte) 8, true, -15, 0, 28, 11, (byte) 0, world.shotsAtPlayer);
                }
                this.frameIndex++;
                if (this.frameIndex == 5) {
                    setState((byte) 21);
                    return;
                }
                return;
            }
            // Recoil and pushback share two ticks of frame 3 before idle and brief immunity.
            case 17:
            case 40: {
                this.frameId = 3;
                this.frameIndex++;
                if (this.frameIndex == 2) {
                    setState((byte) 9);
                    this.hitCooldown = 2;
                    return;
                }
                return;
            }
            case 21: {
                this.frames = new byte[]{1, 0, 1, 2};
                this.stepY = new byte[]{0, 1, 0, -2};
                this.stepX = new byte[]{0, 1, 0, 2};
                this.renderY = this.stepY[this.frameIndex % 4];
                this.renderX = this.stepX[this.frameIndex % 4];
                this.frameId = this.frames[this.frameIndex % 4];
                this.frameIndex++;
                if (this.frameIndex == 20) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Player per-tick behaviour. Before the state switch it forces death state 7 when hp is gone
     * or, out of water, when the player has fallen more than 40 px below the map. Each state sets
     * frameId and moves through moveBy, whose collisions drive the jump, fall, landing and walking
     * transitions; the key handlers only request starting states.
     */
    public final void stepPlayer() {
        if (this.actionState != 7) {
            if (this.hp <= 0) {
                this.busy = true;
                this.hp = 0;
                setState((byte) 7);
            }
            // Map height is mapSize[1] rows of 24 px; with 12 rows the limit is posY 328.
            if (!this.ridingCloud && this.posY > (TileMap.mapSize[1] * 24) + 40) {
                this.busy = true;
                this.hp = 0;
                setState((byte) 7);
            }
        }
        switch (this.actionState) {
            // Frame held while the down key is pressed; releasing it returns to idle.
            case 4: {
                this.frameId = 3;
                return;
            }
            case 5: {
                // Jump: seven ticks rising 1 px, then 12 px per tick, 73 px in all unless a
                // ceiling makes moveBy switch to falling; sideways 7 px per tick only while
                // boosting.
                this.frames = new byte[]{27, 25, 25, 25, 25, 25, 26};
                this.frameId = this.frames[this.frameIndex];
                // The take-off point and dust effects are recorded on the second tick.
                if (this.frameIndex == 1) {
                    this.savedX = this.posX;
                    this.savedY = this.posY;
                    world.addAnimation(this.posX - 12, this.posY + 3, (byte) 1, 0, 0, 0);
                    world.addAnimation(this.posX + (this.facingLeft ? 20 : 15), this.posY + 3, (byte) 1, 1, 0, 0);
                }
                if (this.facingLeft) {
                    moveBy(this.boosting ? -7 : 0, this.frameIndex == 0 ? -1 : -12);
                } else {
                    moveBy(this.boosting ? 7 : 0, this.frameIndex == 0 ? -1 : -12);
                }
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 6);
                    return;
                }
                return;
            }
            // Jump fall: 12 px per tick after a first tick of 0. It has no end of its own; moveBy
            // ends it by landing through handleLanding, which requests state 39.
            case 6: {
                if (this.frameIndex == 0) {
                    this.frameId = 26;
                } else {
                    this.frameId = 28;
                }
                if (this.facingLeft) {
                    moveBy(this.boosting ? -7 : 0, this.frameIndex == 0 ? 0 : 12);
                } else {
                    moveBy(this.boosting ? 7 : 0, this.frameIndex == 0 ? 0 : 12);
                }
                this.frameIndex++;
                return;
            }
            // Death: five frames thrown 10 px per tick away from the facing side, with
            // GameMIDlet.frameDelay set to 300 during the sequence. On the last tick the final
            // frame is drawn directly, event 4 is triggered and frameDelay returns to 100.
            case 7: {
                this.frames = new byte[]{33, 34, 34, 35, 36};
                this.stepY = new byte[]{0, -8, -10, -8, 0};
                this.frameId = this.frames[this.frameIndex];
                GameMIDlet.frameDelay = 300;
                moveBy(this.facingLeft ? 10 : -10, 1);
                this.renderY = this.stepY[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    this.renderX = this.renderX + this.posX;
                    this.renderY = this.renderY + this.posY;
                    GameGraphics.drawAnimation((byte) 73, this.renderX, this.renderY + 10, this.facingLeft, world.roleClips, world.roleFrames[this.frameId], 20);
                    GameScreen.triggerEvent((byte) 4);
                    GameMIDlet.frameDelay = 100;
                    return;
                }
                return;
            }
            case 9: {
                this.frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                this.frameId = this.frames[this.frameIndex];
                // Idle probes 5 px down each tick, so standing over a gap starts a fall through
                // moveBy; riding the cloud skips the probe.
                if (this.ridingCloud) {
                    moveBy(0, 0);
                } else {
                    moveBy(0, 5);
                }
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    this.frameIndex = 0;
                    return;
                }
                return;
            }
            case 10: {
                // Attack combo frames: the state ends when frameIndex reaches attackStage (3 or 7
                // frames) unless fire was pressed again. Played to the end, the eleventh frame
                // leads to finisher 41 with a chance of chanceBase + 10 percent, otherwise to
                // idle.
                this.frames = new byte[]{16, 17, 18, 0, 16, 17, 18, 19, 20, 20, 20};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.attackStage) {
                    setState((byte) 9);
                }
                if (this.frameIndex == this.frames.length) {
                    if (world.percentChance(this.chanceBase + 10)) {
                        setState((byte) 41);
                    } else {
                        setState((byte) 9);
                    }
                }
                // A 1 px downward probe keeps ground contact checked during the attack.
                moveBy(0, 1);
                return;
            }
            // Skill 1 move: the sprite is shifted by the stepOffsetY column of setPlayerHitbox, so
            // updateHitbox must run before that column is read.
            case 11: {
                this.frames = new byte[]{12, 13, 14, 15, 12, 13, 14, 15};
                this.frameId = this.frames[this.frameIndex];
                updateHitbox();
                this.renderY = this.renderY + this.stepOffsetY;
                moveBy(0, 5);
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            // Skill 0 move: thirteen frames using the same per-frame vertical shift.
            case 12: {
                this.frames = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                this.frameId = this.frames[this.frameIndex];
                updateHitbox();
                this.renderY = this.renderY + this.stepOffsetY;
                moveBy(0, 5);
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 13: {
                this.frames = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                this.frameId = this.frames[this.frameIndex];
                moveBy(0, 5);
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            // Falls 10 px per tick until moveBy lands the player; that landing plays frame 27 and
            // state 39.
            case 15: {
                this.frameId = 28;
                moveBy(0, 10);
                return;
            }
            // Hit recoil: three ticks pushed 5 px away from the facing side with a small upward
            // bob.
            case 17: {
                this.frameId = 33;
                this.stepY = new byte[]{-2, -4, -2};
                this.renderY = this.renderY + this.stepY[this.frameIndex];
                moveBy(this.facingLeft ? 5 : -5, 0);
                this.frameIndex++;
                if (this.frameIndex == this.stepY.length) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            // Level-up: an effect spawns on the first tick, then an image rises 2 px per tick
            // above the player; idle after ten ticks.
            case 18: {
                this.frameId = 0;
                if (this.frameIndex == 0) {
                    world.addAnimation(this.posX + (this.boxWidth / 2), this.posY + 15, (byte) 22, 0, 0, 0);
                } else {
                    GameGraphics.addImage(91, this.posX - 8, (this.posY - 20) - (this.frameIndex * 2), Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 21);
                }
                this.frameIndex++;
                if (this.frameIndex == 10) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            case 19:
                return;
            case 21: {
                // Walking on the cloud moves by direction as set by the key handlers: 0 left, 1
                // right, 2 up, 3 down.
                if (this.ridingCloud) {
                    this.frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                    this.frameId = this.frames[this.frameIndex];
                    switch (this.direction) {
                        case 0: {
                            moveBy(-7, 0);
                            break;
                        }
                        case 1: {
                            moveBy(7, 0);
                            break;
                        }
                        case 2: {
                            moveBy(0, -8);
                            break;
                        }
                        case 3: {
                            moveBy(0, 8);
                            break;
                        }
                        default:
                            break;
                    }
                    this.frameIndex++;
                    if (this.frameIndex >= this.frames.length) {
                        this.frameIndex = 0;
                        return;
                    }
                    return;
                }
                this.frames = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
                this.frameId = this.frames[this.frameIndex];
                this.stepY = new byte[]{0, -2, 0, 0, 0, -2, 0, 0};
                this.savedX = this.posX;
                this.savedY = this.posY;
                if (this.facingLeft) {
                    // Walking on land moves 7 px forward and probes 10 px down, so stepping off a
                    // ledge makes moveBy switch to falling.
                    moveBy(-7, 10);
                } else {
                    moveBy(7, 10);
                }
                this.renderY = this.renderY + this.stepY[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    return;
                }
                return;
            }
            case 23:
                return;
            // Dash: five ticks of 7 px in the facing direction.
            case 24: {
                this.frameId = 0;
                moveBy(this.facingLeft ? -7 : 7, 1);
                this.frameIndex++;
                if (this.frameIndex == 5) {
                    setState((byte) 9);
                    return;
                }
                return;
            }
            // Air attack started by fire during a jump: four frames, then falling.
            case 25: {
                this.frames = new byte[]{29, 30, 31, 32};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 15);
                    return;
                }
                return;
            }
            // Landing recovery lasts one tick: walking again if a direction key is still held,
            // otherwise idle.
            case 39: {
                this.frameId = 0;
                if (this.keyHeld) {
                    setState((byte) 21);
                    return;
                } else {
                    setState((byte) 9);
                    return;
                }
            }
            // Combo finisher: three frames, then idle.
            case 41:
                this.frames = new byte[]{20, 22, 24};
                this.frameId = this.frames[this.frameIndex];
                this.frameIndex++;
                if (this.frameIndex == this.frames.length) {
                    setState((byte) 9);
                }
                moveBy(0, 1);
                return;
            default:
                break;
        }
    }

    /**
     * Queues a 40 by 5 background bar and a fill scaled to hp / maxHp. With hp 150 and maxHp 600
     * the fill is 40 * 150 / 600 = 10 px; maxHp must not be zero, as the integer division would
     * throw.
     */
    public final void drawHealthBar(int x, int y) {
        GameGraphics.addFilledShape((byte) 1, x, y, 40, 5, true, Graphics.TOP + Graphics.LEFT, 15076904, 1000);
        GameGraphics.addFilledShape((byte) 1, x, y, (40 * this.hp) / this.maxHp, 5, true, Graphics.TOP + Graphics.LEFT, 16247048, 1001);
    }

    /**
     * Queues a 53 by 25 clip of image 19 whose source row switches between 0 and 25 on alternate
     * values of GameEngine.frameCounter, giving a two-frame flicker mirrored by facing.
     */
    public final void drawCloud(int x, int y) {
        GameGraphics.addClippedImage(19, x, y + 10, 0, GameEngine.frameCounter % 2 == 0 ? 25 : 0, 53, 25, Graphics.BOTTOM + Graphics.LEFT, !this.facingLeft ? (byte) 0 : (byte) 1, 20);
    }

    /**
     * Queues this actor's sprite for the current frame; while a script runs only modes 0, 1, 6, 7,
     * 8 and 9 are drawn. Each mode uses its own image and clip set, shifted left by drawOffsetX or
     * drawOffsetY depending on facing and drawn 10 px below renderY, which must already be a
     * screen position as update() leaves it.
     */
    public final void draw() {
        if (world.scriptActive && this.mode != 0 && this.mode != 6 && this.mode != 7 && this.mode != 9 && this.mode != 8 && this.mode != 1) {
            return;
        }
        // Refreshes the box and draw offsets for the current frameId before they are used.
        updateHitbox();
        if (this.hitCooldown > 0 && this.mode != 0) {
            // Enemies show a 40 px health bar at the top right of the view while hitCooldown is
            // positive.
            drawHealthBar(TileMap.cameraX + 240 - 40, TileMap.cameraY);
        }
        switch (this.mode) {
            case 0: {
                // Blink while recovering from a hit.
                if (this.hitCooldown <= 0 || this.hitCooldown % 2 != 0) {
                    // When riding the cloud, the cloud is queued before the player sprite, 22 px
                    // left of posX and 13 px below posY.
                    if (this.ridingCloud) {
                        drawCloud(this.posX - 22, this.posY + 13);
                    }
                    GameGraphics.drawAnimation((byte) 73, this.renderX + (this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, this.facingLeft, world.roleClips, world.roleFrames[this.frameId], 20);
                    return;
                }
                return;
            }
            case 1: {
                // Mode 1 writes the shifted x back into renderX, so it stays shifted until the
                // next update recomputes it.
                this.renderX = this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY);
                GameGraphics.addByteImage(33, this.renderX, this.renderY + 10, world.enemy1Clips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 20);
                return;
            }
            case 2: {
                // Negative hp hides the enemy; zero hp still draws.
                if (this.hp < 0) {
                    return;
                }
                GameGraphics.drawAnimation((byte) 35, this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY), this.renderY + 10, !this.facingLeft, world.enemy3Clips, world.enemy3Frames[this.frameId], 20);
                return;
            }
            case 3: {
                GameGraphics.addByteImage(11, this.renderX, this.renderY + 10, world.batClips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, !this.facingLeft ? (byte) 0 : (byte) 1, 20);
                return;
            }
            case 4: {
                if (this.hp < 0) {
                    return;
                }
                GameGraphics.drawAnimation((byte) 39, this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY), this.renderY + 10, !this.facingLeft, world.dogClips, world.dogFrames[this.frameId], 20);
                return;
            }
            case 5: {
                if (this.hp < 0) {
                    return;
                }
                GameGraphics.drawAnimation((byte) 38, this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY), this.renderY + 10, !this.facingLeft, world.enemy5Clips, world.enemy5Frames[this.frameId], 20);
                return;
            }
            case 6: {
                GameGraphics.addByteImage(36, this.renderX + (this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, world.pigClips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 20);
                return;
            }
            case 7: {
                // Mode 7 picks drawOffsetY when facing right and drawOffsetX when facing left, the
                // reverse of most other modes.
                GameGraphics.addByteImage(98, this.renderX + (!this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, world.boss2Clips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 20);
                return;
            }
            case 8: {
                // Mode 8 queues the cloud 7 px left of and 13 px below its position first, then its
                // animation.
                drawCloud(this.posX - 7, this.posY + 13);
                GameGraphics.drawAnimation((byte) 14, this.renderX + (!this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, !this.facingLeft, world.birdClips, world.birdFrames[this.frameId], 20);
                return;
            }
            case 9: {
                // Frames above 4 come from dragon2Clips at index frameId - 5 and a second image.
                if (this.frameId < 5) {
                    GameGraphics.addByteImage(26, this.renderX + (this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, dragonClips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 19);
                    return;
                }
                GameGraphics.addByteImage(27, this.renderX + (this.facingLeft ? -this.drawOffsetY : -this.drawOffsetX), this.renderY + 10, dragon2Clips[this.frameId - 5], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 19);
                return;
            }
            case 10: {
                if (this.hp < 0) {
                    return;
                }
                this.renderX = this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY);
                GameGraphics.drawAnimation((byte) 92, this.renderX, this.renderY + 10, !this.facingLeft, world.enemy8Clips, world.enemy8Frames[this.frameId], 20);
                return;
            }
            case 11: {
                if (this.hp < 0) {
                    return;
                }
                GameGraphics.drawAnimation((byte) 34, this.renderX + (this.facingLeft ? -this.drawOffsetX : -this.drawOffsetY), this.renderY + 10, !this.facingLeft, world.enemy2Clips, world.enemy2Frames[this.frameId], 20);
                return;
            }
            case 12: {
                // Mode 12 is hidden once its death arc reaches state 19 and passes 9 instead of 20
                // as the last argument while dying.
                if (this.actionState == 19) {
                    return;
                }
                GameGraphics.addByteImage(42, this.renderX, this.renderY + 10, world.fishClips[this.frameId], Graphics.BOTTOM + Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, this.actionState == 7 ? 9 : 20);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Mode 9 uses a fixed 60 by 80 box; drawOffsetY becomes column 2 of the frame's clip row minus
     * 60, which draw() applies when facing left. Frame 0 gives 62 - 60 = 2 and frame 5 gives 81 -
     * 60 = 21.
     */
    public final void setDragonHitbox() {
        this.boxWidth = 60;
        this.boxHeight = 80;
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        if (this.frameId < 5) {
            this.drawOffsetY = dragonClips[this.frameId][2] - this.boxWidth;
        } else {
            this.drawOffsetY = dragon2Clips[this.frameId - 5][2] - this.boxWidth;
        }
    }

    /**
     * Maps key codes to player actions and is ignored while busy or while a script runs. The codes
     * 48 to 57 are the MIDP number keys, so each digit shares a branch with a negative directional
     * or soft key. Most actions only request a starting state through setState, and stepPlayer
     * carries them out from the next tick.
     */
    public final void onKeyPressed(int keyCode) {
        if (this.busy) {
            return;
        }
        if (world.scriptActive) {
            return;
        }
        switch (keyCode) {
            // Both soft keys clear queued effect animations and switch the game screen, to state
            // 98 or 3.
            case -7: {
                world.animations.removeAllElements();
                GameScreen.setState((byte) 98);
                return;
            }
            case -6: {
                GameScreen.setState((byte) 3);
                world.animations.removeAllElements();
                return;
            }
            case Canvas.KEY_NUM5:
            case -5: {
                // From idle or walking, fire first tries the world interactions in order; an
                // attack with three planned frames starts only if none of them applies.
                if (this.actionState == 9 || this.actionState == 21) {
                    if (world.tryTaskAction()) {
                        world.completeTask();
                        return;
                    }
                    if (world.tryTaskTrigger() || world.checkNpcContact() || world.collectPickups()) {
                        return;
                    }
                    setState((byte) 10);
                    this.attackStage = 3;
                    return;
                }
                // Pressing again during an attack extends the combo.
                if (this.actionState == 10 && this.attackStage == 3) {
                    this.attackStage = 7;
                    return;
                }
                if (this.actionState == 10 && this.attackStage == 7) {
                    this.attackStage = 15;
                    return;
                }
                // During a jump or jump fall, fire becomes the air attack.
                if (this.actionState == 6 || this.actionState == 5) {
                    setState((byte) 25);
                }
                return;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                // The code is stored so onKeyReleased can tell when this key goes up.
                this.pressedKeys[1] = keyCode;
                this.keyHeld = true;
                this.aimLeft = false;
                // From idle the press starts walking with direction 1; in the air it steers and
                // enables sideways movement. In other states only the held flags change, and
                // setState turns the next idle request into walking.
                if (this.actionState == 9) {
                    this.facingLeft = false;
                    setState((byte) 21);
                    this.direction = 1;
                    return;
                }
                if (this.actionState == 5 || this.actionState == 6) {
                    this.facingLeft = false;
                    this.boosting = true;
                }
                return;
            }
            case Canvas.KEY_NUM4:
            case -3: {
                this.pressedKeys[0] = keyCode;
                this.keyHeld = true;
                this.aimLeft = true;
                if (this.actionState == 9) {
                    // A player riding the cloud keeps its current facing when moving left.
                    if (!this.ridingCloud) {
                        this.facingLeft = true;
                    }
                    setState((byte) 21);
                    this.direction = 0;
                    return;
                }
                if (this.actionState == 5 || this.actionState == 6) {
                    this.facingLeft = true;
                    this.boosting = true;
                }
                return;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                // Down only acts from idle: a cloud rider moves down, otherwise state 4 holds until
                // release.
                if (this.actionState == 9) {
                    if (this.ridingCloud) {
                        setState((byte) 21);
                        this.direction = 3;
                        return;
                    } else {
                        setState((byte) 4);
                        return;
                    }
                }
                return;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (this.actionState == 9 || this.actionState == 21) {
                    if (this.ridingCloud) {
                        setState((byte) 21);
                        this.direction = 2;
                        return;
                    }
                    // A standing jump goes straight up; a jump while walking keeps sideways
                    // movement.
                    if (this.actionState == 21) {
                        this.boosting = true;
                    } else {
                        this.boosting = false;
                    }
                    setState((byte) 5);
                    return;
                }
                return;
            }
            // Key 49 jumps up and to the left, always with sideways movement.
            case Canvas.KEY_NUM1: {
                if (this.actionState == 9 || this.actionState == 21) {
                    this.boosting = true;
                    this.facingLeft = true;
                    setState((byte) 5);
                    return;
                }
                return;
            }
            case Canvas.KEY_NUM3: {
                // Key 51 jumps up and to the right, always with sideways movement.
                if (this.actionState == 9 || this.actionState == 21) {
                    this.boosting = true;
                    this.facingLeft = false;
                    setState((byte) 5);
                    return;
                }
                return;
            }
            case Canvas.KEY_NUM7: {
                // Storing the code in slot 2 lets onKeyReleased match this key and ignore it.
                this.pressedKeys[2] = keyCode;
                this.selectedSkill++;
                if (this.selectedSkill > 2) {
                    this.selectedSkill = 0;
                    return;
                }
                return;
            }
            case Canvas.KEY_NUM9: {
                if (this.actionState == 9 || this.actionState == 21) {
                    // The cost is 40 mp, less 20 per unit of flags[9]; mp must exceed the
                    // cost, so with the flag at 0 the player needs at least 41.
                    if (this.mp <= 40 - (GameScreen.flags[9] * 20)) {
                        return;
                    }
                    switch (this.selectedSkill) {
                        case 0: {
                            setState((byte) 12);
                            break;
                        }
                        case 1: {
                            // Skill 1 is locked while flags[2] is not 1 and gameRank is not 0;
                            // then event 2 is triggered instead of the move.
                            if (GameScreen.flags[2] != 1 && world.gameRank != 0) {
                                GameScreen.triggerEvent((byte) 2);
                                break;
                            } else {
                                setState((byte) 11);
                                // The shot goes into world.shotsAtEnemies, starting 30 px left of
                                // posX when facing left or 8 px left otherwise, 18 px below posY.
                                world.addShot(this.posX + (this.facingLeft ? -30 : -8), this.posY + 18, (byte) 50, this.facingLeft, 10, 0, 56, 56, (byte) 0, world.shotsAtEnemies);
                                break;
                            }
                        }
                        case 2: {
                            // Skill 2 is gated the same way by flags[1] and event 1, and only
                            // acts when world.beastReady is set.
                            if (GameScreen.flags[1] != 1 && world.gameRank != 0) {
                                GameScreen.triggerEvent((byte) 1);
                                break;
                            } else if (world.beastReady) {
                                world.summonBeast();
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The cost is deducted after the switch, whichever branch ran.
                    this.mp -= 40 - (GameScreen.flags[9] * 20);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Clears held-key state when a recorded key goes up and returns a walking, crouching or
     * winding-up player to idle.
     */
    public final void onKeyReleased(int keyCode) {
        if (world.scriptActive) {
            return;
        }
        // The skill key only clears its own slot.
        if (this.pressedKeys[2] == keyCode) {
            this.pressedKeys[2] = -999;
            return;
        }
        if (this.pressedKeys[0] == keyCode) {
            this.keyHeld = false;
            this.pressedKeys[0] = -999;
            this.boosting = false;
        }
        if (this.pressedKeys[1] == keyCode) {
            this.keyHeld = false;
            this.pressedKeys[1] = -999;
            this.boosting = false;
        }
        // keyHeld is already cleared above, so setState keeps the idle request instead of turning
        // it back into walking; the 1 px probe re-seats the player on the ground.
        if (this.actionState == 21 || this.pendingState == 21 || this.actionState == 23 || this.actionState == 4) {
            setState((byte) 9);
            moveBy(0, 1);
        }
    }

    /**
     * Sets boxWidth, boxHeight and the draw offsets for the current mode and frameId. Modes 3 and
     * 12 read the size from columns 2 and 3 of their clip row in the world, so it changes with
     * every frame; mode 10 and unlisted modes keep the previous box.
     */
    public final void updateHitbox() {
        switch (this.mode) {
            case 0: {
                setPlayerHitbox();
                return;
            }
            case 1: {
                setEnemy1Hitbox();
                return;
            }
            case 2: {
                setEnemy3Hitbox();
                return;
            }
            case 3: {
                this.boxWidth = world.batClips[this.frameId][2];
                this.boxHeight = world.batClips[this.frameId][3];
                return;
            }
            case 4: {
                setDogHitbox();
                return;
            }
            case 5: {
                setEnemy5Hitbox();
                return;
            }
            case 6: {
                setPigHitbox();
                return;
            }
            case 7: {
                setBoss2Hitbox();
                return;
            }
            case 8: {
                setBirdHitbox();
                return;
            }
            case 9: {
                setDragonHitbox();
                return;
            }
            case 11: {
                setEnemy2Hitbox();
                return;
            }
            case 12: {
                this.boxWidth = world.fishClips[this.frameId][2];
                this.boxHeight = world.fishClips[this.frameId][3];
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Player box, fixed at 19 by 29. The 47-row table covers frameIds 0 to 46 used by
     * stepPlayer; columns 0 and 1 become the draw offsets, columns 2 and 3 stepOffsetX and
     * stepOffsetY, of which stepOffsetY shifts renderY in the skill move states.
     */
    public final void setPlayerHitbox() {
        byte[][] table = {new byte[]{12, 5, 7, 0}, new byte[]{12, 6, 6, 0}, new byte[]{12, 5, 8, 0}, new byte[]{6, 0, -1, 0}, new byte[]{5, 9, 10, 0}, new byte[]{1, 10, 12, -6}, new byte[]{2, 8, 11, -2}, new byte[]{1, 6, 10, 0}, new byte[]{6, 6, 10, 0}, new byte[]{1, 10, 12, -4}, new byte[]{2, 7, 11, -2}, new byte[]{2, 6, 10, 0}, new byte[]{0, 16, 6, 3}, new byte[]{0, 16, 6, 0}, new byte[]{0, 12, 6, 3}, new byte[]{0, 16, 6, 2}, new byte[]{14, 7, 10, 0}, new byte[]{-1, 34, 16, 0}, new byte[]{0, 39, 1, 0}, new byte[]{0, 12, 5, 0}, new byte[]{-1, 54, 8, 0}, new byte[]{-1, 65, 8, 0}, new byte[]{-1, 76, 8, 0}, new byte[]{-1, 87, 10, 0}, new byte[]{-1, 98, 13, 0}, new byte[]{7, -1, 11, 0}, new byte[]{7, -1, 6, 0}, new byte[]{8, 0, 1, 0}, new byte[]{7, -1, 14, 0}, new byte[]{12, 4, 10, 0}, new byte[]{10, -1, 23, 0}, new byte[]{9, 27, 2, 1}, new byte[]{7, 5, 15, 0}, new byte[]{7, 6, 6, 0}, new byte[]{2, 12, -1, 0}, new byte[]{-2, 14, -3, 0}, new byte[]{2, 19, -12, 0}, new byte[]{-1, 11, -12, 0}, new byte[]{-1, 18, -6, 1}, new byte[]{16, 30, 26, 0}, new byte[]{63, 75, 12, 0}, new byte[]{43, 68, 22, 0}, new byte[]{1, 15, 26, 0}, new byte[]{13, 14, 11, 0}, new byte[]{4, 66, 5, 4}, new byte[]{23, 10, 7, 8}, new byte[]{24, 17, 9, 0}};
        this.drawOffsetX = table[this.frameId][0];
        this.drawOffsetY = table[this.frameId][1];
        this.stepOffsetX = table[this.frameId][2];
        this.stepOffsetY = table[this.frameId][3];
        this.boxWidth = 19;
        this.boxHeight = 29;
    }

    /**
     * Requests a state for the next update and restarts frameIndex. A request for idle 9 while a
     * direction key is held and the actor is not already walking becomes walking 21, facing the
     * held direction through aimLeft.
     */
    public final void setState(byte state) {
        // A defeated enemy restores some of the hero's health and magic.
        if (state == 7 && this.mode != 0) {
            // Each gain is capped at its maximum: 98 of 100 hp becomes 100, not 103.
            world.player.hp += 5;
            world.player.mp += 5;
            if (world.player.hp > world.player.maxHp) {
                world.player.hp = world.player.maxHp;
            }
            if (world.player.mp > world.player.maxMp) {
                world.player.mp = world.player.maxMp;
            }
        }
        if (state != 9 || this.actionState == 21 || !this.keyHeld) {
            this.frameIndex = 0;
            this.pendingState = state;
            return;
        }
        this.facingLeft = this.aimLeft;
        this.pendingState = 21;
        this.frameIndex = 0;
    }

    /**
     * Damage path for mode 6, which only takes hits while idle 9 or recovering 39. A melee hit
     * rolls between the hero's minDamage and maxDamage minus defense. A ranged hit rolls within
     * hero.magicAttack plus or minus an eighth, minus magicDefense: magicAttack 80 and magicDefense
     * 15 give 55 to 75. Death only sets dead and credits experience, leaving state 7 to stepPig and
     * handleLanding.
     */
    public final void takePigDamage(boolean ranged) {
        int damage;
        if (this.hitCooldown > 0 || this.hp <= 0) {
            return;
        }
        if (this.actionState == 9 || this.actionState == 39) {
            if (!ranged) {
                damage = world.randomRange(world.player.minDamage, world.player.maxDamage) - this.defense;
            } else {
                damage = world.randomRange((world.player.magicAttack - this.magicDefense) - (world.player.magicAttack / 8), (world.player.magicAttack + (world.player.magicAttack / 8)) - this.magicDefense);
            }
            // At least 1 damage, even when defense exceeds the roll.
            if (damage < 1) {
                damage = 1;
            }
            // Damage number effect at the top of the box, shown before hp is reduced.
            world.addAnimation(this.posX, this.posY - this.boxHeight, (byte) 21, 0, 0, damage);
            if (this.hitCooldown == 0) {
                this.hp -= damage;
                this.hitCooldown = 4;
                if (this.hp <= 0) {
                    this.dead = true;
                    creditExperience(world.player);
                    return;
                }
                world.addAnimation(this.posX + (this.facingLeft ? 7 : 10), this.posY - 7, (byte) 5, this.facingLeft ? 1 : 0, 0, 0);
            }
        }
    }

    /**
     * General hit from the hero; mode 6 is routed to takePigDamage. Hits are ignored during
     * immunity, in states 19, 7, 11, 12 and 13 and at zero hp. A kill requests state 7, which also
     * heals the hero through setState, then credits experience. A non-lethal hit shows recoil 17
     * except in attack states 10 and 23 and for modes 1, 6, 7 and 9.
     */
    public final void takeDamage(boolean ranged) {
        int damage;
        if (this.mode == 6) {
            takePigDamage(ranged);
            return;
        }
        if (this.hitCooldown > 0) {
            return;
        }
        if (this.actionState == 19 || this.actionState == 7 || this.actionState == 12 || this.actionState == 13 || this.actionState == 11 || this.hp <= 0) {
            return;
        }
        if (!ranged) {
            damage = world.randomRange(world.player.minDamage, world.player.maxDamage) - this.defense;
        } else {
            damage = world.randomRange((world.player.magicAttack - this.magicDefense) - (world.player.magicAttack / 8), (world.player.magicAttack + (world.player.magicAttack / 8)) - this.magicDefense);
        }
        if (damage < 1) {
            damage = 1;
        }
        world.addAnimation(this.posX, this.posY - this.boxHeight, (byte) 21, 0, 0, damage);
        if (this.hitCooldown == 0) {
            this.hp -= damage;
            this.hitCooldown = 4;
            if (this.hp <= 0) {
                // Modes 1, 3 and 12 skip the extra effect 8 on death.
                if (!(this.mode == 1 || this.mode == 12 || this.mode == 3)) {
                    world.addAnimation(this.posX, this.posY + 10 + 5, (byte) 8, this.facingLeft ? 1 : 0, 0, 0);
                }
                setState((byte) 7);
                creditExperience(world.player);
                return;
            }
            if (!(this.actionState == 10 || this.actionState == 23 || this.mode == 6 || this.mode == 7 || this.mode == 9 || this.mode == 1)) {
                setState((byte) 17);
            }
            System.out.println("bbbb");
            world.addAnimation(this.posX + (this.facingLeft ? 7 : 10), this.posY - 7, (byte) 5, this.facingLeft ? 1 : 0, 0, 0);
        }
    }

    /**
     * Damage from a given attack value against a given armor, at least 1, ignored in states 19, 7,
     * 12 and 13 and during immunity. Attack 30 against armor 12 costs 18 hp and grants 15 ticks of
     * immunity. No experience is credited, and every non-lethal hit shows recoil 17.
     */
    public final void takeMeleeDamage(int attack, int armor) {
        if (this.actionState != 19 && this.actionState != 7 && this.actionState != 12 && this.actionState != 13) {
            int damage = attack - armor;
            if (damage < 1) {
                damage = 1;
            }
            if (this.hitCooldown == 0) {
                this.hp -= damage;
                this.hitCooldown = 15;
                if (this.hp <= 0) {
                    setState((byte) 7);
                    return;
                }
                setState((byte) 17);
                world.addAnimation(this.posX + (this.facingLeft ? 7 : 10), this.posY - 7, (byte) 5, this.facingLeft ? 1 : 0, 0, 0);
            }
        }
    }

    /**
     * Double-strength hit: (roll - defense) * 2, at least 1, so a roll of 25 against defense 10
     * deals 30 and a roll of 5 gives -10, raised to 1. Non-lethal hits push the actor back through
     * state 40 except for modes 1, 3, 6, 7, 9 and 12; kills request state 7 but credit no
     * experience here.
     */
    public final void takeSpecialDamage() {
        if (this.hitCooldown > 0) {
            return;
        }
        if (this.actionState == 19 || this.actionState == 7 || this.actionState == 12 || this.actionState == 13) {
            return;
        }
        int damage = (world.randomRange(world.player.minDamage, world.player.maxDamage) - this.defense) * 2;
        if (damage < 1) {
            damage = 1;
        }
        if (this.hitCooldown == 0) {
            this.hp -= damage;
            this.hitCooldown = 4;
            if (this.hp <= 0) {
                if (!(this.mode == 12 || this.mode == 3)) {
                    world.addAnimation(this.posX, this.posY + 10, (byte) 8, this.facingLeft ? 1 : 0, 0, 0);
                }
                setState((byte) 7);
                return;
            }
            if (!(this.mode == 6 || this.mode == 7 || this.mode == 9 || this.mode == 1 || this.mode == 12 || this.mode == 3)) {
                setState((byte) 40);
            }
            world.addAnimation(this.posX + (this.facingLeft ? 7 : 10), this.posY - 7, (byte) 5, this.facingLeft ? 1 : 0, 0, 0);
        }
    }

    /**
     * Derives stats linearly from a level, with an experience goal of 5 * lvl * lvl. Level 3 gives
     * 120 hp and mp, power 18, defense 15, magicAttack 80, magicDefense 15 and a goal of 45.
     */
    public final void scaleByLevel(int lvl) {
        this.maxHp = 60 + (lvl * 20);
        this.maxMp = 60 + (lvl * 20);
        this.power = lvl * 6;
        this.defense = lvl * 5;
        this.magicAttack = 20 + (lvl * 20);
        this.magicDefense = lvl * 5;
        this.maxExp = (lvl * 5) * lvl;
    }

    /**
     * Sets up an enemy from a spawn record: x, y, mode, facing flag (0 faces right), patrolRange
     * and level in entries 0 to 5, with the spawn point becoming home. Modes 1, 6, 7, 8 and 9 get
     * boss stats and start idle facing left; the others start walking or, for modes 3 and 12, in
     * state 10, and share the common stat formula.
     */
    public final void loadFromSpawn(short[] spawn) {
        this.turnDelay = world.randomRange(15, 25);
        this.posX = spawn[0];
        this.renderX = this.posX;
        this.posY = spawn[1];
        this.renderY = this.posY;
        this.mode = (byte) spawn[2];
        if (spawn[3] == 0) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }
        this.patrolRange = spawn[4];
        this.actionState = 21;
        this.homeX = this.posX;
        this.homeY = this.posY;
        switch (this.mode) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 9: {
                // Boss stats.
                setState((byte) 9);
                // A level 2 boss has 600 + 800 = 1400 hp, 70 mp and power 20, and credits 12
                // experience per kill.
                this.speed = 6;
                this.facingLeft = true;
                this.level = spawn[5];
                this.maxHp = 600 + (this.level * 400);
                this.maxMp = 60 + (this.level * 5);
                this.power = this.level * 10;
                this.defense = this.level * 5;
                this.magicAttack = 50 + (this.level * 10);
                this.magicDefense = this.level * 5;
                this.exp = this.level * 6;
                this.hp = this.maxHp;
                this.keyHeld = false;
                return;
            }
            case 2:
            case 4:
            case 5: {
                setState((byte) 21);
                this.speed = 2;
                break;
            }
            case 3:
            case 12: {
                // actionState is set as well as pendingState, so the first update does not reset
                // frameIndex.
                this.actionState = 10;
                setState((byte) 10);
                break;
            }
            default: {
                setState((byte) 21);
                this.speed = 6;
                break;
            }
        }
        // Common stats: a level 3 enemy has 120 hp, 75 mp, power 24, defense 15 and magicAttack 80,
        // and credits 12 experience.
        this.level = spawn[5];
        this.maxHp = 60 + (this.level * 20);
        this.maxMp = 60 + (this.level * 5);
        this.power = this.level * 8;
        this.defense = this.level * 5;
        this.magicAttack = 50 + (this.level * 10);
        this.magicDefense = this.level * 3;
        this.exp = this.level * 4;
        this.hp = this.maxHp;
        this.keyHeld = false;
    }

    /**
     * Patrol and attack decisions for walking enemies, called after the step method with the actor
     * itself as hero and the player as target. In walking state 21 frameIndex counts to 20, then
     * with an even chance the actor pauses in 42. It attacks through windup 23 when armed and the
     * target is in the patrol zone, within 30 px vertically and closer than reach; otherwise it
     * walks by speed and turns at the patrol ends.
     */
    public final void updateAi(Hero hero, Hero target, int reach) {
        if (this.hp <= 0) {
            return;
        }
        int heroCenter = hero.posX + (hero.boxWidth / 2);
        int targetCenter = target.posX + (target.boxWidth / 2);
        this.ticks++;
        switch (hero.actionState) {
            case 21: {
                this.frameIndex++;
                if (this.frameIndex == 20) {
                    this.frameIndex = 0;
                    if (world.percentChance(50)) {
                        setState((byte) 42);
                    }
                }
                // Attack when the target is inside the patrol zone and within reach.
                if (targetCenter <= hero.homeX + hero.patrolRange + 30 && targetCenter >= hero.homeX - hero.patrolRange && Math.abs(target.posY - hero.posY) < 30 && this.armed
                        && Math.abs(heroCenter - targetCenter) < reach) {
                    // Example: homeX 200, patrolRange 80, reach 60 give a zone of 120 to 310; a
                    // target centre of 250 with the actor's centre at 300 is 50 px away, so the
                    // actor faces left and winds up.
                    if (heroCenter > targetCenter) {
                        this.facingLeft = true;
                        setState((byte) 23);
                        this.armed = false;
                        return;
                    }
                    if (heroCenter < targetCenter) {
                        this.facingLeft = false;
                        this.armed = false;
                        setState((byte) 23);
                        return;
                    }
                }
                // Walking left stops at homeX and walking right at homeX + patrolRange; a turn
                // costs one tick without movement and re-arms the attack.
                if (hero.facingLeft) {
                    if (heroCenter < this.homeX) {
                        hero.facingLeft = false;
                        this.armed = true;
                        return;
                    }
                    moveHorizontal(-hero.speed, 1);
                    return;
                }
                this.armed = true;
                if (heroCenter > this.homeX + this.patrolRange) {
                    hero.facingLeft = true;
                    return;
                }
                moveHorizontal(hero.speed, 1);
                break;
            }
            case 42: {
                this.frameIndex++;
                // The pause lasts turnDelay ticks; walking then resumes, half the time in the
                // other direction, with a new delay.
                if (this.frameIndex == this.turnDelay) {
                    setState((byte) 21);
                    if (world.percentChance(50)) {
                        this.facingLeft = !this.facingLeft;
                    }
                    this.turnDelay = world.randomRange(15, 25);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves an enemy sideways by dx, probing the box centre after the move. moveBy treats a tile
     * that is not open under the feet as ground, so an open tile at posY + dy means no ground
     * ahead; that, or a slope tile at the feet or head, seats the actor on its 24-pixel row and
     * turns it. A blocked tile 12 px above the feet also turns it; otherwise it simply moves.
     */
    public final void moveHorizontal(int dx, int dy) {
        int probeX = this.posX + dx + (this.boxWidth / 2);
        if (world.tileMap.isOpenAt(probeX, this.posY + dy) || world.tileMap.isRisingSlopeAt(probeX, this.posY + dy) || world.tileMap.isFallingSlopeAt(probeX, this.posY + dy) || world.tileMap.isRisingSlopeAt(probeX, this.posY + dy - this.boxHeight) || world.tileMap.isFallingSlopeAt(probeX, this.posY + dy - this.boxHeight)) {
            this.posY = (((this.posY + dy) / 24) * 24) - 1;
            // The new facing points back toward homeX; the shift applies dx when the probe lies
            // left of homeX and -dx otherwise.
            if (probeX < this.homeX) {
                this.facingLeft = false;
                this.posX = this.posX + dx;
                return;
            }
            this.facingLeft = true;
            this.posX = this.posX - dx;
        } else if (world.tileMap.isWalkableAt(probeX, this.posY - 12)) {
            this.posX = this.posX + dx;
        } else if (probeX < this.homeX) {
            this.facingLeft = false;
            this.posX = this.posX + dx;
        } else {
            this.facingLeft = true;
            this.posX = this.posX - dx;
        }
    }
}
