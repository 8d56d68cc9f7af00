/*
 * Loads a level's tile grid and tile table from a resource, keeps the camera and viewport, and
 * each frame passes tiles, scrolling backgrounds, clouds and level props to GameGraphics for
 * drawing. loadLevel runs releaseBuffers, sets up the per-map prop arrays, calls loadMap and then
 * places the camera, so mapSize and the tile size must be read before any camera math. paint then
 * calls drawTiles, drawScene, updateAnimations and drawObjects in that order, while followTarget
 * and clampCamera move the camera between frames. The camera, view size, tile size, map size and
 * cloud arrays are static, so every instance shares them. The tile queries read flag bits from
 * tileFlags for collision and movement.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One map at a time; loading a new level replaces the grid, tile table and prop arrays.
 */
public final class TileMap {

   /**
    * Supplies enemy state, script and task flags and the random number helpers used for props,
    * spawns and clouds.
    */
   public GameEngine game;

   public byte mapId;   //地图ID
  
    
   /**
    * Holds one byte per cell in column-major order, where index = column * mapSize[1] + row. A
    * value of -1 marks an empty cell, the low 6 bits select a row of tileNames/tileFlags, and bits
    * 6 and 7 give the flip value.
    */
   public byte[] tileData; //地图数据
   /**
    * Index 0 holds the column count and index 1 the row count, both read as unsigned bytes by
    * loadMap, so each is 0 to 255.
    */
   public static int[] mapSize = new int[2];  //地图宽高

   /**
    * Each row is {x, y, kind, state, counter, extra}. updateAnimations switches on kind, steps
    * state and counter, and kind 4 uses extra as a repeat count.
    */
   public short[][]  animatedObjects;//会动的物体列表
   /**
    * Each row is {x, y, kind, flip}, and drawObjects passes the fourth value as the flip byte.
    */
   public short[][] decorations;
    
   public int platformDx = 0;
   public int platformDy = 0;
    
   /**
    * drawBackground lowers this by its offset on every call and wraps it so it stays above minus
    * one image width.
    */
   public static int backgroundOffset = 0; //背景偏移
    
    /**
     * Counts the frames of shake left, and clampCamera takes one off per call until it reaches 0.
     */
    public static byte shakeTimer = 0;  //画面震动

    /**
     * Horizontal distance from the view's left edge (or from its right edge when flipped) at which
     * followTarget holds the target; loadLevel also uses it to place the camera at start.
     */
    public int anchorX = 45;
    /**
     * Vertical distance below the camera's top at which followTarget holds the target, set to 160
     * normally and 120 while riding a cloud.
     */
    public int anchorY;
	
	/**
	 * Indexed by the low 6 bits of a cell and filled by loadMap; the names are handed to
	 * GameGraphics.loadMapImages.
	 */
	public  String tileNames[];
	/**
	 * Flag bits per tile index, tested through GameGraphics.testBit: 11 platform, 12 slope, 13
	 * passable, 14 open, 15 walkable.
	 */
	public short tileFlags[];
	/**
	 * World pixel position of the view's top-left corner; the scene, tiles and clouds are all
	 * given in world coordinates.
	 */
	public static int cameraX, cameraY;  //相机位置
	public static int viewWidth, viewHeight;  //视野高宽
	public static byte tileWidth, tileHeight;  //每块瓦片大小
    
    /**
     * While set, followTarget clamps cameraX to lockLimitX instead of 0, so the view cannot scroll
     * back left past the locked area.
     */
    public boolean scrollLocked;  //是否卷轴锁定
    
    /**
     * Makes triggerScrollLock fire only once per level; loadLevel clears it.
     */
    public boolean scrollTriggered; //触发卷轴锁定

    public int platformTop;

    /**
     * Set by triggerScrollLock to mapSize[0] * 24 - 300, the lowest cameraX allowed while
     * scrollLocked is set.
     */
    public int lockLimitX;  //锁定区
	/**
	 * Per-cloud {x, y} in world pixels, with cloudCount rows; allocated only by initClouds, which
	 * updateClouds needs to have run first.
	 */
	public static int cloudPos[][] ;
	/**
	 * Per-cloud {horizontal speed, vertical speed}; only the horizontal speed is applied,
	 * subtracted from x each frame.
	 */
	public static int cloudSpeed[][] ;
    public static byte cloudCount = 4;
	/**
	 * Chooses image 21 for 0 or 20 for 1 when the cloud is drawn.
	 */
	public int cloudType[];
	/**
	 * Draw depth per cloud, either 15 or 50.
	 */
	public int cloudDepth[];
    
    /**
     * Drops the per-level arrays so their memory can be collected before the next level loads;
     * tileNames and tileFlags stay until loadMap replaces them.
     */
    public final void releaseBuffers() {
        animatedObjects = null;
        tileData = null;  //释放资源
        decorations = null;
        System.gc();
    }
    
    /**
     * Stores the view size into the static fields shared by every instance and resets the camera
     * to the origin.
     */
    public TileMap(int w, int h , GameEngine g) {
        TileMap.viewWidth = w;  //高宽
        viewHeight = h;
        setCamera(0, 0);
        this.game = g;
    }
    
    public static final void setCamera(int x, int y) {
        cameraX = x;  //相机位置xy
        cameraY = y;
    }
    
    /**
     * Order matters here: releaseBuffers clears the props, the switch builds new ones for maps 1,
     * 9 and 13, and loadMap has to set mapSize and tileWidth before the camera clamp uses them.
     * Example: with 50 columns, tileWidth 24 and viewWidth 240, cameraX is capped at 50 * 24 - 240
     * = 960, and a hero at x 30 gives 30 - 45 = -15, which is raised to 0.
     */
    public final void loadLevel(int map) {
        mapId = (byte) map;
        
        releaseBuffers();
        
        // Clears the lock so that a lock from the previous level does not hold the new camera.
        scrollLocked = false;
        scrollTriggered = false;
        
        
        // Maps other than 1, 9 and 13 keep both prop arrays null after releaseBuffers, so
        // updateAnimations and drawObjects return at once.
        switch (mapId) {
           
            case 1: {
                // Map 1 gets three kind-2 decorations, which drawObjects draws as a building with
                // smoke, all unflipped.
                short[][] objs = new short[3][];
                objs[0] = new short[]{176, 291, 2, 0};
                objs[1] = new short[]{350, 268, 2, 0};
                objs[2] = new short[]{570, 291, 2, 0};
                decorations = objs;
                break;
            }
           
            case 9: {
                short obj[][] = new short[1][];
                // A single kind-3 prop with state, counter and extra all 0.
                obj[0] = new short[]{200, 290, 3, 0, 0, 0};
                animatedObjects =  obj;
                break;
            }
			case 13:{
				// Map 13 needs the cloud arrays because drawScene calls updateClouds for that map.
				initClouds();
				break;
			}
        }//动画物体
        // Builds the resource name from mapId, so map 3 reads "map3.dat".
        final StringBuffer buffer = new StringBuffer(18);
        loadMap(buffer.append("map").append(mapId).append(".dat").toString());
        
        // Depends on tileNames having just been filled by loadMap.
        GameGraphics.loadMapImages(tileNames, 1);  //加载地图图像
        // Places the hero anchorX pixels from the left edge, then clamps to the map.
        cameraX = GameEngine.player.posX - anchorX;
        cameraX = Math.max(cameraX, 0);  //修正相机位置
        cameraX = Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);

		// With 20 rows this puts the camera at 20 * 24 - 320 = 160. The override below tests
		// GameEngine.gameRank, not mapId.
		cameraY = mapSize[1] * 24 - 320;//相机放到地图底部
		
		if (GameEngine.gameRank == 13) {
            cameraY = 0;
        }
        System.out.println("setOffY="+cameraY);

    }

    /**
     * For each row, column 2 picks the kind, column 3 the state and column 4 counts frames within
     * that state; each call advances every row by one frame and hands its sprite clips to
     * GameGraphics. pw and ph take the size of the clip drawn, and the test after the switch uses
     * them to hurt the hero.
     */
    public final void updateAnimations(short[][] objects) {
        if (objects == null) {
            return;
        }
        
        // Declared outside the loop, so a table set for one row is still there for the next row
        // within the same call.
        short[][] framesTable = null;  //当前物体的帧表, 跨物体保留
        byte[] offX = null;
        byte[] offY = null;
        int pw = 0;
        int ph = 0;
        
        for (int i = 0; i < objects.length; i++) {
            switch (objects[i][2]) {
                case 0: {
                    // Each entry has four values, and the last two match the sizes used for the
                    // hit box, such as 23 by 34 for entry 0.
                    framesTable = new short[][]{{
                            0, 0, 23, 34
                        },
                        {
                            24, 15, 23, 18
                        },
                        {
                            23, 8, 7, 7
                        },
                        {
                            31, 7, 6, 8
                        },
                        {
                            38, 7, 6, 8
                        }};
                    // Kind 0 cycles through state 0 for 30 frames, state 1 for 4 and state 2 for
                    // 5, then starts over, a 39-frame loop; only states 1 and 2 set pw and ph.
                    switch (objects[i][3]) {
                        case 0: {
                            GameGraphics.addShortImage(84, objects[i][0], objects[i][1], framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            objects[i][4]++;
                            if (objects[i][4] == 30) {
                                objects[i][4] = 0;
                                objects[i][3] = 1;
                            }
                            break;
                        }
                        case 1: {
                            byte OFFSET_X[] = {
                                0, -3, 2, -1, 11, 14, 10, 14, 20, 18, 23, 17
                            };
                            byte OFFSET_Y[] = {
                                -21, -17, -14, -8, -13, -12, -9, -5, -17, -16, -8, -5
                            };
                            pw = 23; 
                            ph = 34;
                            offX = OFFSET_X;
                            offY = OFFSET_Y;
                            GameGraphics.addShortImage(84, objects[i][0], objects[i][1], framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            for (int num = 0;num < 3;num++) //叠加三层
                            {
                                // Layer num reads offsets num * 4 to num * 4 + 3, stepped by the
                                // counter 0 to 3. Example: num 1 with counter 2 uses index 6,
                                // which shifts by (10, -9).
                                GameGraphics.addShortImage(84, objects[i][0] + offX[num * 4 + objects[i][4]], objects[i][1] + offY[num * 4 + objects[i][4]], framesTable[2 + num], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            }
                            objects[i][4]++;

                            if (objects[i][4] == 4) {
                                objects[i][4] = 0;
                                objects[i][3] = 2;
                            }
                            break;
                        }
                        case 2: {
                            pw = 23; 
                            ph = 34;
                            GameGraphics.addShortImage(84, objects[i][0], objects[i][1], framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            objects[i][4]++;
                            if (objects[i][4] == 5) {
                                objects[i][4] = 0;
                                objects[i][3] = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
                
                // Kind 1 waits in state 0 for 40 frames and then runs the 14 steps of state 1
                // before returning to 0. State 2 draws a fixed three-piece stack for 10 frames.
                case 1: {
                    framesTable = new short[3][];
                    framesTable[0] = new short[]{
                        0, 0, 7, 13
                    };
                    framesTable[1] = new short[]{
                        0, 13, 7, 10
                    };
                    framesTable[2] = new short[]{
                        0, 23, 7, 3
                    };
                    switch (objects[i][3]) {
                        case 0: {
                            objects[i][4]++;
                            if (objects[i][4] == 40) {
                                objects[i][4] = 0;
                                objects[i][3] = 1;
                            }
                            break;
                        }
                        case 1: {
                            byte[] frames = {
                             1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1
                            };//每帧叠加的节数
                            pw = 7; 
                            // The hit height grows with the segment count, so 4 segments give 10 *
                            // 4 + 16 = 56.
                            ph = 10 * frames[objects[i][4]] + 16;
                            // Segments sit 10 px apart starting 3 px above the base, and the cap
                            // goes above the last one; with 4 segments they fall at y-3, y-13,
                            // y-23 and y-33, with the cap at y-43.
                            for (int k = 0;k < frames[objects[i][4]]; k++) {
                                GameGraphics.addShortImage(85, objects[i][0], objects[i][1] - 3 - k * 10, framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            }
                            GameGraphics.addShortImage(85, objects[i][0], objects[i][1] - 3  - frames[objects[i][4]] * 10, framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            objects[i][4]++;  //动画播放顺序
                            if (objects[i][4] == frames.length) {
                                objects[i][4] = 0;
                                objects[i][3] = 0;
                            }
                            break;
                        }
                        case 2: {
                            GameGraphics.addShortImage(85, objects[i][0], objects[i][1] - 3, framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            GameGraphics.addShortImage(85, objects[i][0], objects[i][1] - 13, framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            GameGraphics.addShortImage(85, objects[i][0], objects[i][1] - 23, framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            objects[i][4]++;
                            if (objects[i][4] == 10) {
                                objects[i][4] = 0;
                                objects[i][3] = 0;
                            }
                            break;
                        }
                    }
                    // The base piece is drawn in every state of kind 1, including the idle state
                    // 0.
                    GameGraphics.addShortImage(85, objects[i][0], objects[i][1], framesTable[2], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                    break;
                }
                
                // Kind 2 fires every 40 frames: in screen state 7, while enemy 0 still has hp, it
                // adds animation 23 at (x+23, y-43). Its image is drawn every frame, and it never
                // hurts because the hit test needs a kind below 2.
                case 2: {
                    objects[i][4]++;
                    if (objects[i][4] == 40) {
                        objects[i][4] = 0;
                        if (GameScreen.currentState == 7 ) {
                            if (game.enemies[0].hp > 0) {
                                GameEngine.addAnimation(objects[i][0] + 23, objects[i][1] - 43, 
                                    (byte) 23, 0, 0, 0);
                                }
                        }
                    }
                    GameGraphics.addImage(86, objects[i][0], objects[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                    break;
                }
                
                // Kind 3 is a still, mirrored pair: the right half is drawn 27 px over with flip
                // 1. Its top pieces are left out while a script runs.
                case 3: {
                    framesTable = new short[3][];
                    framesTable[0] = new short[]{
                        0, 0, 27, 23
                    };
                    framesTable[1] = new short[]{
                        0, 24, 27, 41
                    };
                    framesTable[2] = new short[]{
                        28, 0, 8, 16
                    };
                    GameGraphics.addShortImage(99, objects[i][0] - 8, objects[i][1] - 8, framesTable[2], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                    if (!game.scriptActive) {
                            GameGraphics.addShortImage(99, objects[i][0], objects[i][1] - 41, framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                            GameGraphics.addShortImage(99, objects[i][0] + 27, objects[i][1] - 41, framesTable[0], Graphics.BOTTOM + Graphics.LEFT, (byte) 1, 19);
                    }
                    GameGraphics.addShortImage(99, objects[i][0], objects[i][1], framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 19);
                    GameGraphics.addShortImage(99, objects[i][0] + 27, objects[i][1], framesTable[1], Graphics.BOTTOM + Graphics.LEFT, (byte) 1, 19);
                    break;
                }
                // Kind 4 in state 0 cycles three clips with counter % 3, and its counter keeps
                // growing there. State 1 adds 2 to the counter per call and takes one from column
                // 5 when the counter equals 2, going on to state 2 once that count reaches 0 and
                // back to state 0 otherwise.
                case 4: {
                    switch (objects[i][3]) {
                        case 0: {
                            framesTable = new short[5][];
                            framesTable[0] = new short[]{
                                0, 0, 33, 39
                            };
                            framesTable[1] = new short[]{
                                33, 0, 36, 39
                            };
                            framesTable[2] = new short[]{
                                69, 0, 35, 39
                            };
                            framesTable[3] = new short[]{
                                104, 0, 33, 39
                            };
                            framesTable[4] = new short[]{
                                137, 1, 28, 16
                            };
                            GameGraphics.addShortImage(42, objects[i][0], objects[i][1],framesTable[objects[i][4]%3], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 20);
                            objects[i][4]++;
                            break;
                        }
                        case 1: {
                            byte frames[] = {
                            3,0,
                            };
                            GameGraphics.addShortImage(42, objects[i][0], objects[i][1],framesTable[objects[i][4]%2], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 20);
                            objects[i][4]++;
                            objects[i][4]++;
                            if (objects[i][4] == frames.length) {
                                objects[i][5]--;
                                if (objects[i][5] <=0) {
                                    objects[i][3] = 2;
                                }else{
                                    objects[i][3] = 0;
                                }
                            }
                            break;
                        }
                        case 2: {
                            byte frames[] = {
                             -20,-30, 40, 40, 40, 40, 40,40,
                            };
                            // Moves y by frames[counter % 6]: counters 0 to 7 add -20, -30, 40,
                            // 40, 40, 40, -20, -30, a net drop of 60 px before state 3, which the
                            // default branch leaves idle.
                            objects[i][1]+=frames[objects[i][4]%6];
                            GameGraphics.addShortImage(42, objects[i][0], objects[i][1],framesTable[4], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 20);
                            objects[i][4]++;
                            if (objects[i][4] == frames.length) {
                                objects[i][3] = 3;
                            }
                            break;
                        }
                        default :{break;}
                    }
                    break;
                }
                
                default: {
                    break;
                }
            }
                
            // Only kinds below 2 in a state above 0 hurt. The test reads animatedObjects rather
            // than objects, uses half the hero's height, and pw and ph keep whatever the last
            // state that set them left.
            if ( (animatedObjects[i][3] > 0)
            && ( objects[i][2] < 2 )
            && GameGraphics.intersects(GameEngine.player.posX, GameEngine.player.posY, GameEngine.player.boxWidth, GameEngine.player.boxHeight / 2, animatedObjects[i][0],
            animatedObjects[i][1], pw, ph))//碰到主角则主角受伤
            {
                // Runs once per touching row on each call, so the hero can be hurt on every frame
                // the boxes overlap.
                GameEngine.player.takeMeleeDamage(50, 20);
            }
        }
    }
    
    /**
     * Slides a tiled background left by offset each call and draws five copies from cameraX +
     * backgroundOffset. Example: w 100 and offset 10 reach -100 after 10 calls, which wraps back
     * to 0, so the pattern loops without a jump.
     */
    public static final void drawBackground(int bg, int y, int offset, int depth) {
        final Image im = GameGraphics.getImage(bg);
        int w = im.getWidth();
        int h = im.getHeight();
        
        backgroundOffset -= offset;  //背景偏移量
        if (backgroundOffset <= -w) {
            backgroundOffset += w;
        }
        
        for (int x = 0; x < 5; x++) {
            GameGraphics.addImage(bg, x * w + backgroundOffset + cameraX, y, Graphics.BOTTOM + Graphics.LEFT, (byte) 0, depth);
        }
    }
    
    /**
     * id is the index of the top-left visible cell, found as the column cameraX / tileWidth times
     * the row count plus the row cameraY / tileHeight. Columns are walked from there, each
     * mapSize[1] cells apart.
     */
    public final void drawTiles() {
        final int id = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        // The extra 2 covers the partly visible tile at each edge; a 240-pixel view with 24-pixel
        // tiles scans 12 columns.
        final int xn = viewWidth / tileWidth + 2;  //绘图范围
       final int yn = viewHeight / tileHeight + 2;
        for (int i = 0; i < xn; i++) {
            final int start = id + i * mapSize[1];
            int end = start + yn;
            for (int n = start; n < end; n++) {
                // Skips indexes before or past the grid, which happen near the map's edges.
                if (n >= tileData.length || n < 0) {
                    continue;
                }
                
                if (tileData[n] == -1) {
                    continue;
                }
                
                int colID = tileIndexOf(tileData[n]);
                // With column-major storage, n / mapSize[1] is the column and n % mapSize[1] the
                // row.
                int x = n / mapSize[1] * tileHeight;
                int y = n % mapSize[1] * tileWidth;
                byte flip = 0;
                
                // The two type bits map directly to flip values 0 to 3.
                switch (tileTypeOf(tileData[n])) {
                    case 0: {
                        flip = 0;
                        break;
                    }
                    case 1: {
                        flip = 1;
                        break;
                    }
                    case 2: {
                        flip = 2;
                        break;
                    }
                    case 3: {
                        flip = 3;
                        break;
                    }
                }
				
				// Tile images use ids starting at 100 plus the tile index, each drawn at depth 10.
				GameGraphics.addClippedImage(100+colID, x, y, 0, 0,
                    tileWidth, tileHeight , Graphics.TOP + Graphics.LEFT, flip , 10);                 
            }
        }
    }
    
    /**
     * Props advance their counters only here, so their animation timing follows how often paint is
     * called.
     */
    public final void paint(final Graphics g) {
        if (tileData != null) {
            drawTiles();
        }
        drawScene(g);
        updateAnimations(animatedObjects);
        drawObjects(decorations);
    }
    
    /**
     * Clears a 240x220 area at the camera, draws the exit arrow when free play is allowed, and
     * picks the background layers by mapId. The arrow sits 40 px from the right edge and three
     * rows from the bottom, so a 50 by 20 map places it at (1160, 408).
     */
    public final void drawScene(Graphics g) {
        g.setColor(0);
        g.fillRect(cameraX, cameraY, 240, 220);
        
        if (!scrollLocked && !game.scriptActive) {
            if (GameScreen.currentState == 7) {
                drawExitArrow(
                    mapSize[0] * 24 - 40,
                    mapSize[1] * 24 - 24 * 3
                    );
            }
        }       
        final int depth = 5;
        
        //按地图确定背景
        switch (mapId) {
            case 0:
            case 1:
            case 14:
            case 4:
            case 9:{
                // A single strip that follows cameraY at speed 10 lies behind these maps.
                drawScrollStrip(3, cameraY, 10, depth, true);
                break;
            }    
            case 2:
			case 3:
            case 15:
            {
                drawScrollStrip(5, cameraY, 15, depth, true);
                // The second strip sits 270 px below the camera top, using a different image and a
                // slower speed.
                drawScrollStrip(4, cameraY + 320 - 50 ,10, depth, true);
                break;
            }
                
            case 6:
			case 17:
            case 8:
			{
                // The lock is tied to pairs of task and rank, and triggerScrollLock itself waits
                // until the camera is near the right end.
                if((game.currentTask == 14 && GameEngine.gameRank == 17) || (game.currentTask == 5 && GameEngine.gameRank == 8)||(game.currentTask == 2 && GameEngine.gameRank == 6)){
                    triggerScrollLock();
                }
                drawScrollStrip(7, 0, 10, 4, true);
                drawScrollStrip(7, 220, 10, 4, true);
                break;
            }
            case 5:
            case 7:
			case 16:
			{
                drawScrollStrip(6, 0, 10, 4, true);
                 drawScrollStrip(6, 220, 10, 4, true);
                break;
            }
                
            // Map 11 has no break, so after the task check it also runs the map 10 drawing and
            // spawn code below.
            case 11: {
                if(game.currentTask == 9)
                {
                    triggerScrollLock();
                }
            }
            case 10: {
                GameGraphics.addImage(9, cameraX, cameraY, Graphics.TOP + Graphics.LEFT, (byte) 0, depth);
                // Every 100th frame in state 7, ten animations of kind 6 appear at random x across
                // the view and just below the map's bottom row.
                if(GameScreen.currentState == 7 &&GameScreen.frameCount%100 == 0)
                {
                    for(int i = 0;i<10;i++)
                    {
                        GameEngine.addAnimation(cameraX+game.randomRange(10,220),
                              mapSize[1] * 24 + game.randomRange(0,20),//坐标
                              (byte)6,
                              game.randomRange(6,12),
                              0, 0);
                    }
                }
                break;
            }

            case 12: {
                GameGraphics.addImage(8, cameraX, cameraY, Graphics.TOP + Graphics.LEFT, (byte) 0, depth);
            	break;
            }
			case 13: {
                // Relies on initClouds having run, which loadLevel does for map 13.
                drawBackground(10, 320, 10, 10);
				updateClouds();
				GameGraphics.addImage(74, cameraX + 120, cameraY + 160 - 30, Graphics.VCENTER + Graphics.HCENTER, (byte) 0, 10);
				GameGraphics.addImage(44, cameraX + 240-10, cameraY + 160 - 10, Graphics.VCENTER + Graphics.RIGHT, (byte) 0, 10);
				GameGraphics.addImage(43, cameraX + 10, cameraY + 160 - 10, Graphics.VCENTER + Graphics.LEFT, (byte) 0, 10);
            	break;
            }	
        }
        
		
    }
	
	/**
	 * Plays a 24-frame cycle in which only the first 8 frames draw, using clips 2,2,3,3,1,1,0,0;
	 * the other 16 are blank. Because 24 is a multiple of 8, the offset index matches the frame.
	 * Example: frameCount 29 gives 29 % 24 = 5, clip 1 and offset (3, -12).
	 */
	public final void drawSmoke(int x, int y)
    {
        int[][] clips = new int[4][];
        clips[0] = new int[]{
            1, 25, 27, 13
        };
        clips[1] = new int[]{
            1, 11, 27, 13
        };
        clips[2] = new int[]{
            0, 0, 10, 9
        };
        clips[3] = new int[]{
            11, 0, 16, 10
        };

        
        byte[] framesTable = new byte[24];
        framesTable[0] = 2;
        framesTable[1] = 2;
        framesTable[2] = 3;
        framesTable[3] = 3;
        framesTable[4] = 1;
        framesTable[5] = 1;
        framesTable[6] = 0;
        framesTable[7] = 0;
        framesTable[8] = -1;
        framesTable[9] = -1;
        framesTable[10] = -1;
        framesTable[11] = -1;
        framesTable[12] = -1;
        framesTable[13] = -1;
        framesTable[14] = -1;
        framesTable[15] = -1;
        framesTable[16] = -1;
        framesTable[17] = -1;
        framesTable[18] = -1;
        framesTable[19] = -1;
        framesTable[20] = -1;
        framesTable[21] = -1;
        framesTable[22] = -1;
        framesTable[23] = -1;
        if (framesTable[GameScreen.frameCount%framesTable.length] == -1)
        {
            return;
        }
        byte[] OFFSET_X = {
            0, 3, 1, 3, 1, 3, 7, 10
        };
        byte[] OFFSET_Y = {
            0, -3, -5, -6, -10, -12, -14, -18
        };
        
        GameGraphics.addIntImage(79, x + OFFSET_X[GameScreen.frameCount % OFFSET_X.length], 
        y + OFFSET_Y[GameScreen.frameCount % OFFSET_Y.length], clips[framesTable[GameScreen.frameCount%framesTable.length]], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 15);
    }



    /**
     * Kinds other than 0, 1 and 2 are skipped; kind 2 draws image 51 with image 94 at -25 and +64
     * and smoke 53 px across and 65 px up.
     */
    public final void drawObjects(short objs[][]) {
        if (objs == null) {
            return;
        }
        for (int i = 0; i < objs.length; i++) {
            switch (objs[i][2]) {
                case 0: {
                    GameGraphics.addImage(88, objs[i][0], objs[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) objs[i][3], 15);
                    break;
                }
                case 1: {
                    GameGraphics.addImage(96, objs[i][0], objs[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) objs[i][3], 15);
                    break;
                }
                case 2: {
                    GameGraphics.addImage(51, objs[i][0], objs[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) objs[i][3], 15);
                    GameGraphics.addImage(94, objs[i][0] - 25, objs[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) objs[i][3], 15);
                    GameGraphics.addImage(94, objs[i][0] + 64, objs[i][1], Graphics.BOTTOM + Graphics.LEFT, (byte) objs[i][3], 15);
                    drawSmoke(objs[i][0]+53,objs[i][1] - 64 - 1);
                    break;
                }
            }
        }
    }
    /**
     * Shake moves the camera 2 px up or down depending on whether frameCounter is even or odd,
     * then the camera is clamped between 0 and the map height less the view. Example: 20 rows of
     * 24 px with a 320 view gives at most 160. min is applied last, so a map shorter than the view
     * ends up with a negative cameraY.
     */
    public final void clampCamera() {
        if (shakeTimer > 0) { //画面震动
            shakeTimer--;
            cameraY = GameEngine.frameCounter % 2 == 0 ? cameraY + 2 : cameraY - 2;//震动幅度
        }
        cameraY = Math.max(cameraY, 0);
        cameraY = Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
    }
	
    public final boolean hasAnimationAt(int x, int y) {
        if (animatedObjects == null) {
            return false;
        }
        return false;
    }
    
    /**
     * Fires once per level, when cameraX passes mapSize[0] * 24 - 300, and makes that value the
     * new left limit. Example: 50 columns give 900, so a 960-wide scroll range shrinks to 900 to
     * 960.
     */
    public final void triggerScrollLock() {
		  if (!scrollTriggered && cameraX > mapSize[0]*24 - 300 ) {
			scrollLocked = true;
			scrollTriggered = true;
			lockLimitX = mapSize[0]*24  - 300 ;		
		  }
    }
    
    /**
     * Moves the camera toward the target by 10 px per call and snaps to it when within 10 px.
     * Example: cameraX 100, target 200 and anchor 45 give 200 - 100 = 100 > 45, so cameraX becomes
     * 110; a target at 150 is within 5 px of 145, so cameraX becomes 105. While riding a cloud the
     * camera stays at the origin.
     */
    public final void followTarget(int x, int y, boolean isFlipped) {
        if(GameEngine.player.ridingCloud)
        {
            anchorX = 45;
            anchorY = 120;
            setCamera(0, 0);
            System.out.println(cameraY);
            return;
        }
        anchorX = 45;
        anchorY = 160;
        // While a script runs the camera is frozen, except in ranks 6 and 8 or while the hero's
        // actionState is 21.
        if ((game.scriptActive && GameEngine.gameRank != 6 && GameEngine.gameRank != 8 && GameEngine.player.actionState!=21)) {
            return;
        }
        // 翻转跟随 横向跟随
        if (isFlipped) {
            // When flipped the anchor is measured from the right edge, so a 240 view keeps the
            // target 195 px from the left.
            if (Math.abs(x - (cameraX + viewWidth - anchorX)) <= 10)
            {
                cameraX = x - (viewWidth - anchorX);
            } 
            else {                
                if (x - cameraX < viewWidth - anchorX) {
                    cameraX -= 10;
                }
                if (x - cameraX > viewWidth-anchorX) {
                    cameraX += 10;
                }
            }
        } 
		else 
		{
            if (Math.abs(x - (cameraX + anchorX)) <= 10) {
                cameraX = x - anchorX;
            } 
            else {
                if (x - cameraX > anchorX) { 
                    cameraX += 10;
                }

                if (x - cameraX < anchorX) { 
                    cameraX -= 10;
                }
            }
        }
        // Horizontal limits: 0, or lockLimitX while locked, on the left, and the map width less
        // the view on the right, applied in that order.
        if (!scrollLocked ) {
            cameraX = Math.max(cameraX, 0);//保证不卷出边去
        }else
        {
          cameraX = Math.max(cameraX, lockLimitX );//锁定时不能卷回锁定区之前
        }
        cameraX = Math.min(cameraX, mapSize[0] * tileWidth - viewWidth); //保证不卷出右边
		
		// Vertical following only runs for ranks above 4; lower ranks keep the cameraY set by
		// loadLevel, still clamped below.
		if (GameEngine.gameRank > 4) {
            if (Math.abs(y - cameraY- anchorY) > 10) {
				if (y - cameraY- anchorY >= 10) {
					cameraY += 10;
				} else {
					cameraY -= 10;
				}
            } 
            else {
                
                cameraY = y - anchorY;
            }
		}
		cameraY = Math.max(cameraY, 0);//保证不卷出边去
		cameraY = Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
    }
	
    /**
     * An empty or off-map cell is never a slope; otherwise bit 12 must be set and the type bits
     * must be 0.
     */
    public final boolean isFallingSlopeAt(int x, int y) {
        if (tileData == null || tileAt(x, y) == -1) {
            return false;
        }
        // Falling and rising slope tiles share flag bit 12 and differ only in the type bits: 0 for
        // a falling slope, 1 for a rising one.
        return GameGraphics.testBit(tileFlags[tileIndexOf(tileAt(x, y))], (byte) 12) 
                && tileTypeOf(tileAt(x, y)) == 0;
    }
    
    public final boolean isRisingSlopeAt(int x, int y) {
        if (tileData == null || tileAt(x, y) == -1) {
            return false;
        }
        return GameGraphics.testBit(tileFlags[tileIndexOf(tileAt(x, y))], (byte) 12) 
                && tileTypeOf(tileAt(x, y)) == 1;
    }
    
    /**
     * True only for a filled cell whose tile has flag bit 11.
     */
    public final boolean isPlatformAt(int x, int y) { //检查第11位
        if (tileData == null) {
            return false;
        }
		byte result = tileAt(x, y);
		
		if (result == -1) {
			return false;
		}
		
        if (GameGraphics.testBit(tileFlags[tileIndexOf(result)], (byte) 11)) {
            return true;
        }
        return false;
    }
    
    /**
     * Off-map positions and empty cells both come back from tileAt as -1, so both count as
     * passable; any other cell needs flag bit 13.
     */
    public final boolean isPassableAt(int x, int y) { //地图外也算可通过
        if (tileAt(x, y) != -1 && !GameGraphics.testBit(tileFlags[tileIndexOf(tileAt(x, y))], (byte) 13)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * A missing map, an off-map position or an empty cell counts as open.
     */
    public final boolean isOpenAt(int x, int y) { //没有地图或在地图外都算安全
        if (tileData == null) {
            return true;
        }
        // Flag bit 14 marks open tiles, which have no floor.
        if (tileAt(x, y) != -1 && !GameGraphics.testBit(tileFlags[tileIndexOf(tileAt(x, y))], (byte) 14)) {
            return false;
        }
        return true;
    }
    
    /**
     * A missing map, an off-map position or an empty cell counts as walkable; any other cell needs
     * flag bit 15.
     */
    public final boolean isWalkableAt(int x, int y) { //没有地图或在地图外都算可走
        if (tileData == null) {
            return true;
        }
        if (tileAt(x, y) != -1 && !GameGraphics.testBit(tileFlags[tileIndexOf(tileAt(x, y))], (byte) 15)) {
            return false;
        }
        return true;
    }
    
    /**
     * Turns pixels into a cell and returns the raw byte, or -1 outside the grid. Java division
     * truncates toward zero, so x from -23 to -1 with 24-pixel tiles gives column 0.
     */
    public final byte tileAt(int x, int y) {
        int tx = x / tileWidth;
        int ty = y / tileHeight;
        
		if (tx < 0 || tx >= mapSize[0] || ty < 0 || ty >= mapSize[1]) {
			return -1;
		}
		
        int n = tx * mapSize[1] + ty;
		
        return tileData[n];
    }
    
    /**
     * Takes bits 6 and 7 of the cell byte. Example: 0x85 read as byte -123 gives (-123 >> 6) & 3 =
     * 2.
     */
    public static final int tileTypeOf(int data) {
        return (data >> 6) & 0x03;
    }
    
    /**
     * The same 0x85 cell gives -123 & 0x3f = 5, the tile table index.
     */
    public static final int tileIndexOf(int value) {
        return value & 0x3f;
    }
    
    /**
     * Example: -56 becomes 200, which lets map sizes reach 255.
     */
    public static final int toUnsigned(final byte b) {
        int i;
        
        if (b < 0) {
            i = b + 256;
        } else {
            i = b;
        }
        
        return i;
    }

    /**
     * Draws a strip that scrolls at speed/80 of the camera rate, adding whole image widths until
     * the first copy begins within one width left of the camera. Example: cameraX 400, speed 10
     * and width 100 give dx 50, which steps up to 350, and 240/100 + 2 = 4 copies then cover 350
     * to 750. isdefaultFlipped true means flip 0.
     */
    public static final void drawScrollStrip(int bg, int y, int speed, int depth, boolean isdefaultFlipped) {
        final Image img = GameGraphics.getImage(bg);
        int w = img.getWidth();
        int n = viewWidth / w + 2;
        int dx = cameraX * speed * 10 / 800;
        while (cameraX - dx >= w) {
            dx += w;
        }
        
        for (int j = 0; j < n; j++) {
            GameGraphics.addImage(bg, dx + j * w, y, Graphics.TOP + Graphics.LEFT, isdefaultFlipped ? (byte) 0 : (byte) 1, depth);
        }
    }
    
    /**
     * Runs an 8-frame loop in two-frame steps through clips 0, 1, 2, 1, moving the arrow up to 7
     * px left and 3 px up on clip 2.
     */
    public final void drawExitArrow(int x, int y) {
        int[][] framesTable = new int[3][];
        framesTable[0] = new int[]{
            0, 0, 19, 21
        };
        framesTable[1] = new int[]{
            19, 0, 26, 21
        };
        framesTable[2] = new int[]{
            1, 21, 32, 17
        };
        byte[] frameOrder = new byte[8];
        frameOrder[0] = 0;
        frameOrder[1] = 0;
        frameOrder[2] = 1;
        frameOrder[3] = 1;
        frameOrder[4] = 2;
        frameOrder[5] = 2;
        frameOrder[6] = 1;
        frameOrder[7] = 1;
        

        byte[] OFFSET_X = {
            0, 0, -4, -4, -7, -7, -4, -4
        };
        byte[] OFFSET_Y = {
            0, 0, 0, 0, -3, -3, 0, 0
        };
        
        GameGraphics.addIntImage(0, x + OFFSET_X[GameScreen.frameCount % OFFSET_X.length], 
        y + OFFSET_Y[GameScreen.frameCount % OFFSET_Y.length], framesTable[frameOrder[GameScreen.frameCount%frameOrder.length]], Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 15);
    }
   
    
    
    /**
     * Reads, in big-endian order, the column and row counts as unsigned bytes, tile width and
     * height as signed bytes, one byte per cell, a short tile count, and then for each tile a byte
     * length, its name bytes and a short of flags. An IOException is printed and leaves whatever
     * was read up to that point.
     */
    public final void loadMap(String name) {
        // Clearing these first means they are null if the read fails before they are allocated.
        tileData = null;
        tileFlags = null;
        
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
		
		try {
			mapSize[0] = toUnsigned(dis.readByte());
			mapSize[1] = toUnsigned(dis.readByte());
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			tileData = new byte[mapSize[0] * mapSize[1]];
			dis.readFully(tileData);
			int tileNumber = dis.readShort();
			
			tileNames = new String[tileNumber];
			tileFlags = new short[tileNumber];
			
			for (int i = 0; i < tileNumber; i++) {
				int l = dis.readByte();
				byte[] b = new byte[l];
				dis.readFully(b);
				// Decodes the name with the platform's default charset.
				tileNames[i] = new String(b);
				tileFlags[i] = dis.readShort();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Starts each cloud at nextRandom(240) plus 240 in world x with a random y. Speed comes from
	 * randomRange(10, 30), and the type and a depth of 15 or 50 each come from a coin flip.
	 */
	public final void initClouds() {
		cloudPos = new int[cloudCount][2];
		cloudSpeed = new int[cloudCount][2];
		cloudType = new int[cloudCount];
		cloudDepth = new int[cloudCount];
		for (int i = 0; i < cloudCount; i++) {
			// cloudPos[i][0] holds the horizontal position and cloudPos[i][1] the vertical one,
			// both in world coordinates.
			cloudPos[i][0] = game.nextRandom(240) + 240;
			cloudPos[i][1] = game.nextRandom(320);
			cloudSpeed[i][0] = game.randomRange(10, 30);
			cloudSpeed[i][1] = 0;
			cloudType[i] = game.nextRandom(2);
			cloudDepth[i] = game.nextRandom(2) == 0 ? 15 : 50;  //绘制深度
		}
	}
	
	/**
	 * Moves, then draws each cloud, and re-rolls it once it is more than 200 px left of the
	 * camera. The new x is in fixed world terms, not relative to cameraX.
	 */
	public final void updateClouds() {
		for (int i = 0; i < cloudCount; i++) { //移动
			cloudPos[i][0] -= cloudSpeed[i][0];
				GameGraphics.addImage(cloudType[i] == 0 ? 21 : 20, cloudPos[i][0], cloudPos[i][1], Graphics.TOP + Graphics.LEFT, (byte) 0, cloudDepth[i]);
	
			if (cloudPos[i][0] < cameraX - 200) { //移出屏幕后重新生成
				cloudPos[i][0] = game.nextRandom(240) + 240;
				// Respawn uses different speed arguments, 20 to 50, than initClouds's 10 to 30.
				cloudSpeed[i][0] = game.randomRange(20, 50);
				cloudType[i]=  game.nextRandom(2);
				cloudDepth[i] = game.nextRandom(2) == 0 ? 15 : 50;
				cloudPos[i][1] = game.nextRandom(320);
			}
		}
	}
	
}
