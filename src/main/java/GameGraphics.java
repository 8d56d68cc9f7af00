/*
 * Loads and caches game images, collects each frame's draw requests into a fixed 300-slot queue,
 * and paints queued entries on request. The add methods first test the item against the camera
 * view, then fill the parallel arrays at writeSlot and call commitEntry. commitEntry appends the
 * slot to drawOrder and advances writeSlot. drawEntry later reads one slot back and dispatches on
 * entryType to the shape, text, image-region or scaled-image painters. Scaled images are drawn
 * from pixel arrays held in ten reusable slots that loadImageSlot fills on demand.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameGraphics
{
    public static final String[] imageNames = {
            "aim", "arraw", "bajie", "bg", "bg2", "bg3", "bg4", "bg5", "bg6", "bg7", "bg8", "bianfu", "bird", "boom", "boss", "bossfire", "box", "button", "enemy2fire", "cloud", "cloud2", "cloud3", "cp", "dead", "defend", "ding", "dragon", "dragon2", "dragonfire", "dust", "dust2", "ele", "ele2",
            "enemy1", "enemy2", "enemy3", "enemy4", "enemy4fire", "enemy5", "enemy6", "enemy7", "fire", "fish", "fo1", "fo2", "food", "gas", "heart", "knife", "hit", "hit2", "house", "ice", "icon2", "icon3", "interface",
            "item", "item2", "key", "kongque", "logo", "logo2", "map", "menu", "menusel", "monternet", "no", "npc", "number", "number2", "paopao", "poisonEff", "rim", "role", "rulai", "sea", "sea2", "shaseng",
            "skillicon", "smoke", "sp", "stone", "talkicon", "tangseng", "trap1", "trap2", "trap3", "trap3eff", "tree", "tudi", "up", "up2", "enemy8", "xiaozf", "zhalan", "zhizhu", "zhuzi", "zidan", "boss2", "guo"
            };
    /**
     * Returns the cached image for an imageNames index, loading it on first use. If loading fails,
     * loadImage returns null and the cache entry stays null, so the next call tries to load it
     * again.
     */
    public static final Image getImage(int cacheIndex) {
        Image image;

        //需要时才加载图片到内存
        if ((image = imageCache[cacheIndex]) == null) {
            imageCache[cacheIndex] = loadImage(imageNames[cacheIndex]);
            image = imageCache[cacheIndex];
        }
        return image;
    }

    /**
     * One entry per name in imageNames, filled lazily by getImage and emptied by clearImage.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Ten map image groups, each filled by loadMapImages and read through getMapImage.
     */
    private static Image[][] mapImages = new Image[10][];

    //索引的百位为地图组,其余为组内序号
    public static final Image getMapImage(int index) {
        // For example, 305 gives group 3 and item 5, so map image indices run up to 999 across the
        // ten groups.
        int i = index / 100;
        int j = index % 100;
        return mapImages[i][j];
    }

    /**
     * Replaces the whole group at index with a fresh array the size of imgName. The results are
     * read back through getMapImage, not through the returned value.
     */
    public static final Image[] loadMapImages(String[] imgName, int index) {
        mapImages[index] = null;
        mapImages[index] = new Image[imgName.length];
        for (int i = 0; i < imgName.length; i++) //循环找出本地图所需的所有图片
        {
            // A missing file leaves its entry null without stopping the remaining loads.
            try {
                mapImages[index][i] = Image.createImage("/images/map/" +
                        imgName[i] + ".png");
            } catch (IOException imp) {
            }
        }
        return null;
    }

    /**
     * Looks up a name under /images/ with a .png suffix. On any failure it prints the name and the
     * stack trace and returns null.
     */
    public static final Image loadImage(String imgName) {
        try {
            return Image.createImage("/images/" + imgName + ".png");
        } catch (Exception e) {
            System.out.println("imgName=" + imgName);
            e.printStackTrace();
        }
        return null;
    }

    public static final void clearImage(int i) {
        imageCache[i] = null;
    }

    /**
     * Empties every cached image but only map group 1. The other map groups keep their images.
     */
    public static final void clearImages() {
        for (int i = 0; i < imageCache.length; i++)
            clearImage(i);
        mapImages[1] = null;
    }

    //绘制队列,按索引记录每一项的绘制数据
    private static final int drawBufferCount = 300; //绘制队列大小
    /**
     * Wraps to 0 after slot 299 in commitEntry, so after 300 entries the oldest slots are
     * overwritten.
     */
    public static int writeSlot = 0; //队列写入指针
    public static int[] drawOrder = new int[drawBufferCount]; //记录写入过的索引
    /**
     * commitEntry increments this but does not wrap it. It must be reset before more than 300
     * entries are queued, or drawOrder overflows.
     */
    public static short queueCount = 0;
    /**
     * Coordinates and sizes are stored as short, so values outside the 16-bit range are truncated
     * when queued.
     */
    public static short[] sx = new short[drawBufferCount];
    public static short[] sy = new short[drawBufferCount];
    public static short[] srcX = new short[drawBufferCount];
    public static short[] srcY = new short[drawBufferCount];
    public static short[] clipWidth = new short[drawBufferCount];
    public static short[] clipHeight = new short[drawBufferCount];
    public static short[] width = new short[drawBufferCount];
    public static short[] height = new short[drawBufferCount];
    public static short[] arcWidth = new short[drawBufferCount];
    public static short[] arcHeight = new short[drawBufferCount];
    public static short[] depth = new short[drawBufferCount];
    public static short[] imageIndex = new short[drawBufferCount];
    public static int[] anchors = new int[drawBufferCount];
    public static byte[] flips = new byte[drawBufferCount];
    public static boolean[] filled = new boolean[drawBufferCount];
    public static int[] drawColor = new int[drawBufferCount];
    public static String[] drawStr = new String[drawBufferCount];
    public static byte[] entryType = new byte[drawBufferCount];

    /**
     * Reallocated for each drawScaledImage call and sized to the scaled width times height.
     */
    public static int[] pixelData = null;
    public static int[][] slotPixels = new int[10][];//数组内存加载图片方式
    /**
     * Each slot packs an image index, width and height, and -1 marks a free slot. Each slot
     * matches the same index in slotPixels.
     */
    public static int[] slotInfos = new int[]{
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    //0---RoundRect, 1---Rect, 2---Arc, 3---Line, 4---String, 5---Region, 6---Scaled
    public static final void addFilledShape(byte type, int _x1, int _y1, int _w, int _h, boolean fill,
                               int anchor, int drawColor, int depth) {

        // Culled items never take a slot, so nothing is queued for them.
        if (!isVisible(_x1, _y1, _w, _h, anchor)) //超出可视范围
            return;
        // Only the fields this shape type reads are written. The other arrays keep whatever an
        // earlier entry in this slot left there.
        entryType[writeSlot] = type;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        width[writeSlot] = (short) _w;
        height[writeSlot] = (short) _h;
        GameGraphics.drawColor[writeSlot] = drawColor;
        filled[writeSlot] = fill;
        anchors[writeSlot] = anchor;
        GameGraphics.depth[writeSlot] = (short) depth;
        commitEntry();
    }

    //带圆角或弧度参数的图形
    public static final void addShape(byte type, int _x1, int _y1, int _w,
                         int _h, int _arcWidth, int _arcHeight, boolean fill, int anchor,
                         int drawColor, int depth) {
        if (!isVisible(_x1, _y1, _w, _h, anchor))
            return;
        // Also stores the two arc values. drawEntry passes them as corner sizes for type 0 and as
        // start and sweep angles for type 2.
        entryType[writeSlot] = type;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        width[writeSlot] = (short) _w;
        height[writeSlot] = (short) _h;
        arcWidth[writeSlot] = (short) _arcWidth;
        arcHeight[writeSlot] = (short) _arcHeight;
        filled[writeSlot] = fill;
        anchors[writeSlot] = anchor;
        GameGraphics.drawColor[writeSlot] = drawColor;
        GameGraphics.depth[writeSlot] = (short) depth;
        commitEntry();
    }

    public static final void addLine(byte type, int _x1, int _y1, int _w, int _h,
                        int anchor, int drawColor, int depth) {
        // For lines, _w and _h hold the end point, which drawEntry passes to drawLine. The
        // visibility test still treats them as a size.
        if (!isVisible(_x1, _y1, _w, _h, anchor))
            return;
        entryType[writeSlot] = type;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        width[writeSlot] = (short) _w;
        height[writeSlot] = (short) _h;
        anchors[writeSlot] = anchor;
        GameGraphics.drawColor[writeSlot] = drawColor;
        GameGraphics.depth[writeSlot] = (short) depth;
        commitEntry();
    }

    public static final void addText(byte type, String str, int x, int y, int anchor, int drawColor,
                        int depth) {
        // Text is queued without a visibility test. drawEntry drops the string reference once it
        // has been drawn.
        drawStr[writeSlot] = str;
        entryType[writeSlot] = type;
        sx[writeSlot] = (short) x;
        sy[writeSlot] = (short) y;
        anchors[writeSlot] = anchor;
        GameGraphics.drawColor[writeSlot] = drawColor;
        GameGraphics.depth[writeSlot] = (short) depth;
        commitEntry();
    }

    //整张图片
    public static final void addImage(int imgIndex, int x, int y, int anchor, byte mirror, int depth) {
        // getImage loads the image here if needed, and its full size is used both for culling and
        // as the region to draw.
        if (!isVisible(x, y, getImage(imgIndex).getWidth(), getImage(imgIndex)
                .getHeight(), anchor))
            return;
        imageIndex[writeSlot] = (short) imgIndex;
        sx[writeSlot] = (short) x;
        sy[writeSlot] = (short) y;
        srcX[writeSlot] = 0;
        srcY[writeSlot] = 0;
        clipWidth[writeSlot] = (short) getImage(imgIndex).getWidth();
        clipHeight[writeSlot] = (short) getImage(imgIndex).getHeight();
        anchors[writeSlot] = anchor;
        flips[writeSlot] = mirror;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = 5;
        commitEntry();
    }

    //6---缩放图片
    public static final void addScaledImage(byte type, byte index, int _x1, int _y1, int scale, int anchor,
                          byte flip, int depth) {
        // The scale percentage is kept in srcX for drawScaledImage. No visibility test is made,
        // because the scaled size is not known until drawing.
        imageIndex[writeSlot] = (short) index;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        srcX[writeSlot] = (short) scale;
        anchors[writeSlot] = anchor;
        flips[writeSlot] = flip;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = type;
        commitEntry();
    }

    //5---draw image region in int form
    public static final void addIntImage(int index, int _x1, int _y1, int[] region,
                            int anchor, byte flip, int depth) {
        // region holds source x, source y, width and height, in that order.
        if (!isVisible(_x1, _y1, region[2], region[3], anchor))
            return;
        imageIndex[writeSlot] = (short) index;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        srcX[writeSlot] = (short) region[0];
        srcY[writeSlot] = (short) region[1];
        clipWidth[writeSlot] = (short) region[2];
        clipHeight[writeSlot] = (short) region[3];
        anchors[writeSlot] = anchor;
        flips[writeSlot] = flip;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = 5;
        commitEntry();
    }

    //5---draw image region in byte form
    public static final void addByteImage(int index, int _x1, int _y1, byte[] region,
                             int anchor, byte flip, int depth) {
        // Byte region values are signed, so values above 127 come out negative. drawAnimation uses
        // toUnsigned for this reason.
        if (!isVisible(_x1, _y1, region[2], region[3], anchor))
            return;
        imageIndex[writeSlot] = (short) index;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;
        srcX[writeSlot] = (short) region[0];
        srcY[writeSlot] = (short) region[1];
        clipWidth[writeSlot] = (short) region[2];
        clipHeight[writeSlot] = (short) region[3];
        anchors[writeSlot] = anchor;
        flips[writeSlot] = flip;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = 5;
        commitEntry();
    }

    //5---draw image region in short form
    public static final void addShortImage(int index, int _x1, int _y1, short[] region,
                              int anchor, byte flip, int depth) {
        if (!isVisible(_x1, _y1, region[2], region[3], anchor))
            return;
        imageIndex[writeSlot] = (short) index;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;

        srcX[writeSlot] = (short) region[0];
        srcY[writeSlot] = (short) region[1];
        clipWidth[writeSlot] = (short) region[2];
        clipHeight[writeSlot] = (short) region[3];

        anchors[writeSlot] = anchor;
        flips[writeSlot] = flip;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = 5;
        commitEntry();
    }

    //5---draw image region by source x, y, width, height
    public static final void addClippedImage(int index, int _x1, int _y1, int _sx,
                                int _sy, int _sw, int _sh, int anchor, byte flip, int depth) {
        // This is the common path for animation frames queued through drawAnimation.
        if (!isVisible(_x1, _y1, _sw, _sh, anchor))
            return;
        imageIndex[writeSlot] = (short) index;
        sx[writeSlot] = (short) _x1;
        sy[writeSlot] = (short) _y1;

        GameGraphics.srcX[writeSlot] = (short) _sx;
        GameGraphics.srcY[writeSlot] = (short) _sy;
        GameGraphics.clipWidth[writeSlot] = (short) _sw;
        GameGraphics.clipHeight[writeSlot] = (short) _sh;
        anchors[writeSlot] = anchor;
        flips[writeSlot] = flip;
        GameGraphics.depth[writeSlot] = (short) depth;
        entryType[writeSlot] = 5;
        commitEntry();
    }

    //判断对象是否在屏幕可视范围内
    public static final boolean isVisible(int _x1, int _y1, int _w, int _h, int anchor) {
        // Graphics.TOP+LEFT and BOTTOM+LEFT must match exactly. Any other anchor, such as one with
        // HCENTER, is never culled.
        switch (anchor) {
            case Graphics.TOP + Graphics.LEFT:
                // Positions are taken relative to the camera. An item passes while any part of its
                // width overlaps 0 to 240; for example, x=100, cameraX=0, w=32 gives 100 > -32 and
                // 100 < 240.
                if (_x1 - TileMap.cameraX > -_w &&
                        _x1 - TileMap.cameraX < 240 &&
                        _y1 - TileMap.cameraY > -_h &&
                        _y1 - TileMap.cameraY < 180 + 170)
                    return true;
                return false;
            case Graphics.BOTTOM + Graphics.LEFT:
                // Here y is the bottom edge, so it must lie below the top of the view and above
                // 350 plus the item's height.
                if (_x1 - TileMap.cameraX > -_w &&
                        _x1 - TileMap.cameraX < 240 &&
                        _y1 - TileMap.cameraY > 0 &&
                        _y1 - TileMap.cameraY < 320 + _h + 30
                )
                    return true;
                return false;
            default:
                //其它情况，不过滤
                return true;

        }
    }

    //碰撞条件检测函数，返回是否在碰撞范围
    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2,
                              int y2, int w2, int h2) { //碰撞范围判断
        // Each y is treated as a bottom edge, so subtracting the height gives the top. The tests
        // are strict, so touching edges count as a hit; for example, x1=0, w1=10, x2=10 is not
        // excluded because 10 > 10 is false.
        int l1 = y1 - h1;
        int l2 = y2 - h2;
        if (x1 > x2 + w2 || x2 > x1 + w1 || l1 > l2 + h2 || l2 > l1 + h1)
            return false;//超出碰撞范围
        return true;
    }

    public static final void drawText(Graphics g, String str, int x, int y, int anchor, int drawColor) {
        g.setColor(drawColor);
        g.drawString(str, x, y, anchor);
    }


    //按动画数据每5个字节添加一块裁剪图片,镜像时取另一x偏移并翻转
    public static final void drawAnimation(byte index, int _x, int _y, boolean mirror, byte[][] frameRegions, byte[] animation, int depth) {
        // Each 5-byte record holds a frame index into frameRegions, an x offset, a y offset, a
        // mirrored x offset, and a flip value.
        for (int i = 0; i < animation.length; i += 5)
        {
            // When mirrored, the fourth byte replaces the x offset and bit 0 of the flip value is
            // toggled, so 0 and 1 swap and 2 and 3 swap. Region bytes go through toUnsigned so
            // frames can address up to 255.
            addClippedImage(index,
                    _x + animation[i + (mirror ? 3 : 1)],
                    _y + animation[i + 2],
                    toUnsigned(frameRegions[animation[i]][0]),
                    toUnsigned(frameRegions[animation[i]][1]),
                    toUnsigned(frameRegions[animation[i]][2]),
                    toUnsigned(frameRegions[animation[i]][3]),
                    Graphics.BOTTOM + Graphics.LEFT,
                    mirror ? (byte) (animation[i + 4] ^ 1) : animation[i + 4],
                    depth);
        }
    }

    //byte转为无符号整数
    public static final int toUnsigned(byte b) {
        // For example, the byte -56 returns 200, and 0 to 127 are returned unchanged.
        int s = b;
        if (b < 0) {
            s += 256;
        }
        return s;
    }

    //按类型绘制队列中的一项
    public static final void drawEntry(Graphics g, int i) {
            switch (entryType[i]) {
                case 0:
                    // Rectangle and arc calls take a top-left corner, so any anchor other than
                    // TOP+LEFT is treated as bottom-left; for example, sy=100 and height=20 draw
                    // from y=80.
                    int pointy0 = sy[i];
                    if (anchors[i] != Graphics.TOP + Graphics.LEFT) {
                        pointy0 = sy[i] - height[i];
                    }
                    g.setColor(drawColor[i]);
                    if (filled[i])
                    {
                        g.fillRoundRect(sx[i], pointy0, width[i],
                                height[i], arcWidth[i], arcHeight[i]);
                    } else {
                        g.drawRoundRect(sx[i], pointy0, width[i],
                                height[i], arcWidth[i], arcHeight[i]);
                    }
                    return;
                case 1:
                    int pointy1 = sy[i];
                    if (anchors[i] != Graphics.TOP + Graphics.LEFT) {
                        pointy1 = sy[i] - height[i];
                    }
                    g.setColor(drawColor[i]);
                    if (filled[i]) {
                        g.fillRect(sx[i], pointy1, width[i], height[i]);
                    } else {
                        g.drawRect(sx[i], pointy1, width[i], height[i]);
                    }
                    return;
                case 2:
                    int pointy2 = sy[i];
                    if (anchors[i] != Graphics.TOP + Graphics.LEFT) {
                        pointy2 = sy[i] - height[i];
                    }
                    g.setColor(drawColor[i]);
                    if (filled[i]) {
                        g.fillArc(sx[i], pointy2, width[i], height[i],
                                arcWidth[i], arcHeight[i]);
                    } else {
                        g.drawArc(sx[i], pointy2, width[i], height[i],
                                arcWidth[i], arcHeight[i]);
                    }
                    return;
                case 3:
                    g.setColor(drawColor[i]);
                    // width and height hold the line's end point, not a size.
                    g.drawLine(sx[i], sy[i], width[i], height[i]);
                    break;
                case 4:
                    drawText(g, drawStr[i], sx[i], sy[i], anchors[i],
                            drawColor[i]);
                    // Releases the queued string so the slot does not hold onto it.
                    drawStr[i] = null;
                    break;
                case 5:
                    // Culling and clamping are done again in drawImageRegion, using the camera as
                    // it is at drawing time.
                    drawImageRegion(g, imageIndex[i], sx[i],
                            sy[i], srcX[i], srcY[i], clipWidth[i], clipHeight[i], anchors[i], flips[i]);
                    return;
                case 6:
                    drawScaledImage(g, imageIndex[i], sx[i], sy[i],
                            srcX[i], anchors[i], flips[i]);
                    return;
            }
    }

    //x1,y1为屏幕位置,x2,y2为图片内起点,xs,ys为区域大小
    public static final void drawImageRegion(Graphics g, int index, int x1,
                                        int y1, int x2, int y2, int xs, int ys, int anchor, int flip) {

        Image image;
        // Indices of 100 or more select a map image through getMapImage. Lower ones come from the
        // lazily loaded cache.
        if (index >= 100) {
            image = getMapImage(index);

        } else
            image = getImage(index);
        if (isVisible(x1, y1, xs, ys, anchor)) {
            //翻转值转换为drawRegion的变换参数
            int transform;

            // A flip of 2 (mirror plus 180-degree rotation) gives a vertical flip, and 3 gives a
            // 180-degree rotation. Any other value draws unchanged.
            if (flip == 1) transform = Sprite.TRANS_MIRROR;
            else if (flip == 2) transform = Sprite.TRANS_MIRROR_ROT180;
            else if (flip == 3) {
                transform = Sprite.TRANS_ROT180;
            } else
                transform = Sprite.TRANS_NONE;

            {
                //区域超出图片时截短
                if (x2 + xs >= image
                        .getWidth()) xs = image.getWidth()
                        - x2;
                // Shrinks the region so it ends inside the image; for example, with width 64,
                // x2=50 and xs=20, 70 >= 64 gives xs=14.
                if (y2 + ys >= image
                        .getHeight()) ys = image.getHeight()
                        - y2;
                // Regions that clamp to nothing or start before the image are skipped instead of
                // being passed to drawRegion.
                if (xs <= 0 || ys <= 0 || x2 < 0 || y2 < 0) {
                    return;
                }
            }
            g.drawRegion(image,
                    x2, y2, xs, ys,
                    transform, x1, y1,
                    anchor);
        }
    }

    //按百分比缩放图片像素,按翻转值写入后绘制
    public static final void drawScaledImage(Graphics g, int index,
                                       int _x1, int _y1, int scale, int anchor, int flip) {
        // info holds the slot number, width and height. Pixels are read from slotPixels rather
        // than from the Image.
        int[] info = loadImageSlot((byte) index);
        int pictureWidth = info[1];
        int pictureHeight = info[2];

        int rowOffset = 0;
        // For example, a 40-pixel width at scale 150 gives w=60. A scale of 0 gives zero size, so
        // the loops are skipped and nothing is drawn.
        int w = pictureWidth * scale / 100;
        int h = pictureHeight * scale / 100;

                pixelData = null;
                pixelData = new int[w * h];
                for (int j = 0; j < h; j++, rowOffset +=
                        w) {
                    // Nearest-neighbour sampling: each target row and column maps back to a source
                    // row and column by the inverse ratio. With 40 to 60, column 30 reads source
                    // column 20.
                    int srcRow = j * 100 / scale;
                    //上下反转时的目标行
                    int flipOffset = (h - j - 1) * w;
                    int srcOffset = srcRow * pictureWidth;
                    for (int col = 0; col < w; col++) {
                        // 0 copies, 1 mirrors horizontally, 2 flips vertically, and 3 does both.
                        // Other values leave pixelData zeroed.
                        switch (flip)
                        {
                            case 0:
                                pixelData[rowOffset + col] = slotPixels[info[0]][srcOffset +
                                        col * pictureWidth / w];
                                break;
                            case 1:
                                pixelData[rowOffset + (w - 1 - col)] = slotPixels[info[0]][srcOffset +
                                        col * pictureWidth / w];
                                break;
                            case 2:
                                pixelData[flipOffset + col] =
                                        slotPixels[info[0]][srcOffset +
                                                col * pictureWidth / w];
                                break;
                            case 3:
                                pixelData[flipOffset + (w - 1 - col)] =
                                        slotPixels[info[0]][srcOffset + col * pictureWidth / w];
                                break;
                        }
                    }
                }
                    // The image is centred on _x1, and its top is _y1 for TOP+LEFT, otherwise
                    // _y1-h. It is drawn, with alpha, only when both the left edge and the top are
                    // strictly positive, so an image touching the left or top screen edge is
                    // skipped entirely.
                    if (_x1 - w / 2 > 0
                            && ((anchor == Graphics.TOP + Graphics.LEFT) ? _y1 : _y1 - h) > 0
                            && w > 0
                            && h > 0)
                        g.drawRGB(pixelData, 0, w, _x1 - w / 2,
                                (anchor == Graphics.TOP + Graphics.LEFT) ? _y1 : _y1 - h, w, h, true);
    }

    //取得图片的像素缓存槽,返回{槽号,宽,高}
    public static final int[] loadImageSlot(byte index) {
        int emptySlot = 0;

        // The scan stops at the first free slot, so cached entries are expected to sit before any
        // free one.
        for (int i = 0; i < slotInfos.length;
             i++) {
            // Width and height are each read back from 8 bits, so images must be smaller than 256
            // in both directions to be decoded correctly.
            if (slotInfos[i] >> 16 == index) {
                return new int[]{i, slotInfos[i] >> 8 & 0xff, slotInfos[i] & 0xff};
            } else if (slotInfos[i] == -1) {
                emptySlot = i;
                i = slotInfos.length;
            }
        }
        // If all ten slots are taken and none matches, emptySlot stays 0 and slot 0 is
        // overwritten.
        Image image;
        int w = (image = loadImage(imageNames[index])).getWidth();
        int h = image.getHeight();
        slotPixels[emptySlot] = new int[w * h];
        image.getRGB(slotPixels[emptySlot], 0, w, 0, 0, w, h);
        // For example, index 5 and size 40x30 pack to 327680 + 10240 + 30 = 337950.
        slotInfos[emptySlot] = (index <<
                16) + (w << 8) + h; //图片索引,宽,高
        return new int[]{emptySlot, slotInfos[emptySlot] >> 8 & 0xff, slotInfos[emptySlot] & 0xff};
    }

    //记录本项索引并移动写入指针,到队列末尾回到0
    private static void commitEntry() {
        // Records the slot in queue order. queueCount is not wrapped here.
        drawOrder[queueCount++] = writeSlot;
        if (++writeSlot == drawBufferCount) {
            writeSlot = 0;
        }
    }

    public static final boolean testBit(short flags, byte bit) {
        // For example, flags 5 (binary 101) with bit 2 gives 1, so the result is true.
        if ((flags >> bit & 1) == 1)
            return true;
        return false;
    }
}
