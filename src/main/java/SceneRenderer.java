/*
 * Draws game frames into two screen-sized off-screen images. background holds a stage picture,
 * border tiles, corners and edge art, and is rebuilt only when the stage group changes. Each
 * frame, render copies it into offscreen, adds stage-group animations, replays queued commands and
 * copies the result to the given Graphics. Commands are six shorts each, added by queueSprite and
 * queuePrimitive and reset by clearCommands, all under the same lock as render. Setup order is:
 * fill spriteData and paletteData, call allocate and createBuffers, then call drawBackground for
 * the current stage before render, since render's animations use images that drawBackground loads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneRenderer {
    public final GameCanvas canvas;

    // Buffer Management
    public int tileSize = 10;
    /**
     * Sizes from createBuffers; pixelWidth and pixelHeight are columns and rows times 8, and
     * orientation selects how render maps command coordinates.
     */
    private int columns, rows, pixelWidth, pixelHeight, orientation;

    /**
     * background is redrawn only by drawBackground; offscreen is rebuilt on every render call.
     */
    public Image background, offscreen;
    public Graphics backgroundGraphics, offscreenGraphics;
    private DirectGraphics offscreenDirect, backgroundDirect;
    
    /**
     * Subtracted from every command coordinate before mapping, so callers can queue positions in a
     * scrolled space.
     */
    public int offsetX, offsetY;

    // Visual Assets
    public static Image borderTile, cornerImage, edgeImage;
    public static Image waveImage, wave2Image, wave3Image, cloudImage, mushroomImage;

    /**
     * Indexed [sprite][bytes] and [palette][bytes]; spriteImages is indexed [palette][sprite] and
     * filled lazily by buildSprite.
     */
    public byte[][] spriteData, paletteData;
    public Image[][] spriteImages;
    
    // Command Buffer
    private short[] commandBuffer;
    /**
     * Counts shorts, not commands; each queue call adds 6, so 2500 shorts hold 416 full commands
     * and a 417th call throws ArrayIndexOutOfBoundsException partway through.
     */
    public int commandCount;

    /**
     * Fixed byte blocks copied unchanged into every image that buildSprite assembles.
     */
    private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 }; 
    private static final byte[] PNG_TRANSPARENCY = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 }; 
    private static final byte[] PNG_TRAILER = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * -1 forces the first drawBackground call to redraw; afterwards it holds the stage last drawn.
     */
    public int lastStage = -1;
    public Image stageBackground = null;
    /**
     * Holds the sprite index or first parameter of the command being drawn, so the error message
     * in render shows which one was last handled.
     */
    public int lastArgument;

    public SceneRenderer(GameCanvas c) {
        this.canvas = c;
    }

    /** Call after assets are loaded to allocate rendering arrays */
    public void allocate() {
        // paletteData and spriteData must be set before this call, and it must precede any
        // buildSprite or render that draws a sprite.
        spriteImages = new Image[paletteData.length][spriteData.length];
        commandBuffer = new short[2500];
    }

    /**
     * If image creation fails, the exception is printed and offscreen may stay null, in which case
     * render returns at once.
     */
    public void createBuffers(int columns, int rows, int orient) {
        try {
            this.columns = columns;
            this.rows = rows;
            // Example: 22 columns and 26 rows give 176 by 208 pixel buffers.
            this.pixelWidth = columns << 3;
            this.pixelHeight = rows << 3;
            this.orientation = orient;

            // Dropping the old references first lets the previous buffers be collected before two
            // new full-size images are allocated.
            background = null;
            offscreen = null;
            backgroundGraphics = null;
            offscreenGraphics = null;
            offscreenDirect = null;

            background = Image.createImage(pixelWidth, pixelHeight);
            offscreen = Image.createImage(pixelWidth, pixelHeight);

            backgroundGraphics = background.getGraphics();
            offscreenGraphics = offscreen.getGraphics();

            backgroundDirect = DirectUtils.getDirectGraphics(backgroundGraphics);
            offscreenDirect = DirectUtils.getDirectGraphics(offscreenGraphics);
        } catch (Exception e) {
            System.out.println("EXP WHILE ACQUIRUING" + e);
        }
    }

    /**
     * Assembles one image file in memory from the sprite's bytes and the chosen palette's 780
     * bytes, then caches the decoded Image in spriteImages[paletteIdx][spriteIdx]. Byte 0 of the
     * sprite is the row width and byte 1 the row count; the sprite must hold 44 header bytes,
     * width times height pixel bytes and 8 trailing bytes.
     */
    public void buildSprite(int spriteIdx, int paletteIdx) {
        byte[] srcSprite = spriteData[spriteIdx];
        byte[] srcPalette = paletteData[paletteIdx];
        
        // Example: width 10 and height 4 give 826 + (11 * 4 + 15) + 20 = 905 bytes, ending exactly
        // after the 12 trailer bytes at 893 to 904.
        byte[] pngData = new byte[826 + ((srcSprite[0] + 1) * srcSprite[1] + 15) + 20];
        
        for (int i = 0; i < 8; i++) {
            pngData[i] = PNG_SIGNATURE[i];
        }
        
        // Bytes 8 to 32 come from sprite bytes 4 to 28, bytes 33 to 812 from the palette, and
        // bytes 813 to 825 from the fixed block.
        for (int i = 0; i < 25; i++) {
            pngData[8 + i] = srcSprite[4 + i];
        }
        
        for (int i = 0; i < 780; i++) {
            pngData[33 + i] = srcPalette[i];
        }
        
        for (int i = 0; i < 13; i++) {
            pngData[813 + i] = PNG_TRANSPARENCY[i];
        }
        
        // Index 841 is never written and stays 0; it is the leading zero of the first pixel row.
        for (int i = 0; i < 15; i++) {
            pngData[826 + i] = srcSprite[29 + i];
        }
        
        // Copy pixel rows; the first byte of each row is left as 0
        for (int y = 0; y < srcSprite[1]; y++) {
            for (int x = 0; x < srcSprite[0]; x++) {
                pngData[842 + x + y * (srcSprite[0] + 1)] = 
                    srcSprite[44 + x + y * srcSprite[0]];
            }
        }
        
        // The 8 bytes after the pixel data are copied to offset 841 + (width + 1) * height; with
        // width 10 and height 4 that is 885 to 892.
        for (int i = 0; i < 8; i++) {
            pngData[826 + 15 + (srcSprite[0] + 1) * srcSprite[1] + i] = 
                srcSprite[44 + srcSprite[0] * srcSprite[1] + i];
        }
        
        for (int i = 0; i < 12; i++) {
            pngData[826 + 15 + (srcSprite[0] + 1) * srcSprite[1] + 8 + i] = 
                PNG_TRAILER[i];
        }
        
        // createImage throws if the assembled bytes do not decode, and render's catch then stops
        // the rest of that frame's commands.
        spriteImages[paletteIdx][spriteIdx] = Image.createImage(pngData, 0, pngData.length);
    }

    /**
     * transform is stored in the kind slot; 0 draws unrotated and 1 to 7 select a rotation or flip
     * in render.
     */
    public synchronized void queueSprite(int x, int y, int spriteId, int paletteId, int transform) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) spriteId;
        commandBuffer[commandCount++] = (short) paletteId;
        commandBuffer[commandCount++] = (short) transform;
        // render tells sprites from primitives only by this last short.
        commandBuffer[commandCount++] = 1; // Sprite flag
    }

    /**
     * Same six-short layout as sprites but flagged 0; kind picks the shape, and param2 carries a
     * size or the blue channel.
     */
    public synchronized void queuePrimitive(int x, int y, int param1, int param2, int kind) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) param1;
        commandBuffer[commandCount++] = (short) param2;
        commandBuffer[commandCount++] = (short) kind;
        commandBuffer[commandCount++] = 0; // Primitive flag
    }

    /**
     * Only resets the count; old shorts stay in the array and are overwritten by later queue
     * calls.
     */
    public synchronized void clearCommands() {
        commandCount = 0;
    }

    /**
     * Redraws the background image only when needed and loads the animation images that render
     * uses for stage groups 5, 6 and 8. Example: going from stage 7 to 9 keeps group 1 and skips
     * the redraw, while going to stage 10 changes to group 2 and redraws.
     */
    public final void drawBackground() {
        try {
            // Redraw on first use, when the stage group changes, or always for stages 50 and above
            if (lastStage == -1 || 
                lastStage / 5 != canvas.state.stage / 5 && canvas.state.stage < 50 || 
                canvas.state.stage >= 50) 
            {
                // lastStage is set before any loading, so if a load throws, the next call sees the
                // same group and does not retry.
                lastStage = canvas.state.stage;
                
                // Screen sizes are shifted right 8 bits to get pixels, so a stored 45056 gives
                // 176.
                if (canvas.state.stage < 50) {
                    backgroundGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                    
                    // Load Level Background
                    stageBackground = null;
                    // Releasing the old stage picture and collecting first keeps two large images
                    // from being held at once.
                    System.gc();
                    
                    stageBackground = Image.createImage("/BG_" + canvas.state.stage / 5 + ".png");
                    backgroundGraphics.drawImage(stageBackground, 0, 0, 20);
                    backgroundGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                } else {
                    // Stages 50 and above use the menu background
                    backgroundGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                    // Stage 50 and above reload this image on every call, since the condition
                    // above is always true for them.
                    backgroundGraphics.drawImage(Image.createImage("/menuBG.png"), 0, 0, 20);
                    backgroundGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                }

                // Draw Borders / UI Frame
                for (int i = 0; i < (canvas.screenWidthFixed >> 8) / 8; i++) {
                    // Tiles are placed borderSize * 2 apart along the top, turned 270, and along
                    // the bottom, turned 90; the tile count is the screen width divided by 8.
                    backgroundDirect.drawImage(borderTile, i * (canvas.borderSize * 2), 0, 20, 270);
                    backgroundDirect.drawImage(borderTile, i * (canvas.borderSize * 2), (canvas.screenHeightFixed >> 8) - canvas.borderSize, 20, 90);
                }
                
                // The left column is drawn as is and the right column mirrored, so both sides face
                // inward.
                for (int i = 0; i < (canvas.screenHeightFixed >> 8) / 8; i++) {
                    backgroundGraphics.drawImage(borderTile, 0, i * (canvas.borderSize * 2), 20);
                    backgroundDirect.drawImage(borderTile, (canvas.screenWidthFixed >> 8) - canvas.borderSize, i * (canvas.borderSize * 2), 20, DirectGraphics.FLIP_HORIZONTAL);
                }

                // One corner image serves all four corners: plain at top left, turned 90 at bottom
                // left, mirrored at top right and turned 180 at bottom right.
                backgroundGraphics.drawImage(cornerImage, 0, 0, 20);
                backgroundDirect.drawImage(cornerImage, 0, (canvas.screenHeightFixed >> 8) - canvas.borderSize, 20, 90);
                backgroundDirect.drawImage(cornerImage, (canvas.screenWidthFixed >> 8) - canvas.borderSize, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                backgroundDirect.drawImage(cornerImage, (canvas.screenWidthFixed >> 8) - canvas.borderSize, (canvas.screenHeightFixed >> 8) - canvas.borderSize, 20, 180);

                // Edge art is drawn after the frame, so it overlaps the border tiles.
                drawEdgeDecorations();

                // Load Animation Assets for specific levels
                if (canvas.state.stage / 5 == 5) {
                    // Group 8 below also stores into waveImage, so these images stay valid only
                    // while the current group is 5.
                    waveImage = Image.createImage("/wave1.png");
                    wave2Image = Image.createImage("/wave2.png");
                    wave3Image = Image.createImage("/wave3.png");
                } else if (canvas.state.stage / 5 == 6) {
                    cloudImage = Image.createImage("/cloud.png");
                    mushroomImage = Image.createImage("/mushroom_up.png");
                } else if (canvas.state.stage / 5 == 8) {
                    waveImage = Image.createImage("/red_wave.png");
                }

                // A second collection reclaims the temporary images created while drawing.
                System.gc();
            }
        } catch (Exception e) {
            // Any failure in loading or drawing is printed and the rest of the redraw is skipped.
            System.out.println("fffffffffffffffffffffffffffffff " + e);
        }
    }

    /**
     * Style 1 tiles edgeImage turned 180 along the top, style 2 tiles it unturned along the
     * bottom, and any other style draws nothing. The loop uses <= so one extra tile covers the
     * remainder: a 176 pixel screen and a 40 pixel tile give i from 0 to 4, the last tile starting
     * at 160 and clipped.
     */
    public final void drawEdgeDecorations() {
        switch (canvas.level.edgeStyle) {
            case 1:
                for (int i = 0; i <= (canvas.screenWidthFixed >> 8) / edgeImage.getWidth(); i++) {
                    backgroundDirect.drawImage(edgeImage, i * edgeImage.getWidth(), 0, 20, 180);
                }
                break;
            case 2:
                for (int i = 0; i <= (canvas.screenWidthFixed >> 8) / edgeImage.getWidth(); i++) {
                    backgroundGraphics.drawImage(edgeImage, i * edgeImage.getWidth(), (canvas.screenHeightFixed >> 8) - edgeImage.getHeight(), 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized with the queue methods, so commands cannot be added or cleared while they are
     * replayed. Each call also advances the animation counters in canvas.state by one frame.
     */
    public synchronized void render(Graphics g, int startX, int startY) {
        // Guards against buffers that createBuffers has not made or could not make.
        if (offscreen == null) return;

        // 1. Draw Static Background
        offscreenGraphics.drawImage(background, startX, startY, 20);

        // 2. Draw Stage Animations (overlay)
        if (canvas.state.stage / 5 == 5) {
            // Waves animation
            if (canvas.state.waveFrame[0] < 6) {
                // waveFrame[0] from 0 to 5 shows the first image, 6 to 10 the second and 11 to 15
                // the third, giving a 16-frame cycle.
                offscreenGraphics.drawImage(waveImage, 8, 136, 20);
            } else if (canvas.state.waveFrame[0] < 11) {
                offscreenGraphics.drawImage(wave2Image, 8, 136, 20);
            } else if (canvas.state.waveFrame[0] < 16) {
                offscreenGraphics.drawImage(wave3Image, 8, 136, 20);
            }
            
            if (++canvas.state.waveFrame[0] > 15) {
                canvas.state.waveFrame[0] = 0;
            }
        } else if (canvas.state.stage / 5 == 6) {
            // Cloud flying animation
            if (--canvas.state.cloudX[0] < -cloudImage.getWidth()) {
                 // Once the cloud has passed fully off the left edge, each frame has about a 1 in
                 // 20 chance to restart it at the right edge with a y of 0 to 19; until then
                 // cloudX keeps decreasing.
                 if (Math.abs(canvas.state.random.nextInt()) % 20 == 6) { // Randomly spawn again
                     canvas.state.cloudY[0] = Math.abs(canvas.state.random.nextInt()) % 20;
                     canvas.state.cloudX[0] = canvas.screenWidthFixed >> 8;
                 }
            }
            // The cloud is limited to the 160 by 58 area at (8, 8); the full-screen clip is
            // restored before the mushroom image.
            offscreenGraphics.setClip(8, 8, 160, 58);
            offscreenGraphics.drawImage(cloudImage, canvas.state.cloudX[0], canvas.state.cloudY[0], 20);
            offscreenGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
            offscreenGraphics.drawImage(mushroomImage, 8, 8, 20);
        } else if (canvas.state.stage / 5 == 8) {
            // Red wave animation
            offscreenGraphics.setClip(60, 0, waveImage.getWidth() / 2, waveImage.getHeight());
            // The clip shows half of waveImage at x 60; frames 0 and 1 draw it so the left half
            // shows, frames 2 and 3 shift it left so the right half shows, and frames 4 and 5 show
            // nothing.
            if (canvas.state.redWaveFrame <= 1) {
                offscreenGraphics.drawImage(waveImage, 60, 8, 20);
            } else if (canvas.state.redWaveFrame <= 3) {
                offscreenGraphics.drawImage(waveImage, 60 - waveImage.getWidth() / 2, 8, 20);
            }
            
            // The counter wraps after 5, giving a 6-frame cycle.
            if (++canvas.state.redWaveFrame > 5) {
                canvas.state.redWaveFrame = 0;
            }
            offscreenGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
        }

        // 3. Process Render Command Buffer
        try {
            // Each command is read as six shorts in queue order: x, y, param1, param2, kind or
            // transform, and the sprite flag.
            int i = 0;
            while (i < commandCount) {
                short x = commandBuffer[i++];
                short y = commandBuffer[i++];
                short param1 = commandBuffer[i++];
                short param2 = commandBuffer[i++];
                short kind = commandBuffer[i++]; // Shape kind, or transform for sprites
                short isSprite = commandBuffer[i++];

                lastArgument = param1;

                // For primitives with kind 0 the four values become the current color: x is alpha,
                // y red, param1 green and param2 blue, so (255, 255, 0, 0) sets opaque red for the
                // shapes after it.
                if (isSprite == 0) {
                    // Draw Primitive
                    if (kind == 0) {
                        // Set Color
                        offscreenDirect.setARGBColor((x << 24) + (y << 16) + (param1 << 8) + param2);
                    } else if (kind == 1) {
                        // Line
                        switch (orientation) {
                            // Orientation 0 draws at the offset coordinates unchanged.
                            case 0:
                                offscreenGraphics.drawLine(x - offsetX, y - offsetY, param1 - offsetX, param2 - offsetY);
                                break;
                            // Orientation 1 turns each point: screen x is y and screen y is
                            // pixelWidth - 16 - x. With pixelWidth 176 and zero offsets, (20, 30)
                            // maps to (30, 140).
                            case 1:
                                offscreenGraphics.drawLine(y - offsetY, pixelWidth - 16 - (x - offsetX), param2 - offsetY, pixelWidth - 16 - (param1 - offsetX));
                                break;
                            // Orientation 2 turns the other way: screen x is pixelHeight - 16 - y
                            // and screen y is x.
                            case 2:
                                offscreenGraphics.drawLine(pixelHeight - 16 - (y - offsetY), x - offsetX, pixelHeight - 16 - (param2 - offsetY), param1 - offsetX);
                                break;
                        }
                    } else if (kind == 2) {
                        // DrawArc (Circle logic is handled as arc here)
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.drawArc(x - offsetX, y - offsetY, param1, param2, 0, 360);
                                break;
                            case 1:
                                // For shapes, width and height swap and the extent is subtracted
                                // from the turned corner so the same area is covered. Example with
                                // pixelWidth 176: a 10 by 5 shape at (20, 30) becomes (30, 130)
                                // with size 5 by 10.
                                offscreenGraphics.drawArc(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1, 0, 360);
                                break;
                            case 2:
                                offscreenGraphics.drawArc(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1, 0, 360);
                                break;
                        }
                    } else if (kind == 3) {
                        // FillArc
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.fillArc(x - offsetX, y - offsetY, param1, param2, 0, 360);
                                break;
                            case 1:
                                offscreenGraphics.fillArc(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1, 0, 360);
                                break;
                            case 2:
                                offscreenGraphics.fillArc(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1, 0, 360);
                                break;
                        }
                    } else if (kind == 8) {
                        // Kind 8 draws nothing
                    } else if (kind == 4) {
                        // DrawRect
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.drawRect(x - offsetX, y - offsetY, param1, param2);
                                break;
                            case 1:
                                offscreenGraphics.drawRect(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1);
                                break;
                            case 2:
                                offscreenGraphics.drawRect(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1);
                                break;
                        }
                    } else if (kind == 5) {
                        // FillRect
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.fillRect(x - offsetX, y - offsetY, param1, param2);
                                break;
                            case 1:
                                offscreenGraphics.fillRect(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1);
                                break;
                            case 2:
                                offscreenGraphics.fillRect(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1);
                                break;
                        }
                    } else if (kind == 6) {
                        // DrawRoundRect
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.drawRoundRect(x - offsetX, y - offsetY, param1, param2, 5, 5);
                                break;
                            case 1:
                                offscreenGraphics.drawRoundRect(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1, 5, 5);
                                break;
                            case 2:
                                offscreenGraphics.drawRoundRect(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1, 5, 5);
                                break;
                        }
                    } else if (kind == 7) {
                        // FillRoundRect
                        switch (orientation) {
                            case 0:
                                offscreenGraphics.fillRoundRect(x - offsetX, y - offsetY, param1, param2, 5, 5);
                                break;
                            case 1:
                                offscreenGraphics.fillRoundRect(y - offsetY, pixelWidth - 16 - (x - offsetX) - param1, param2, param1, 5, 5);
                                break;
                            case 2:
                                offscreenGraphics.fillRoundRect(pixelHeight - 16 - (y - offsetY) - param2, x - offsetX, param2, param1, 5, 5);
                                break;
                        }
                    }
                } else {
                    // Draw Sprite: param1 is the sprite index, param2 the palette index
                    byte[] spriteInfo = spriteData[param1];
                    // Each sprite and palette pair is built once on first use and then reused from
                    // the cache.
                    if (spriteImages[param2][param1] == null) {
                        buildSprite(param1, param2);
                    }

                    // Sprites are drawn only in orientation 0; in orientations 1 and 2 they are
                    // built but not drawn.
                    switch (orientation) {
                        case 0:
                            if (kind == 0) {
                                // Normal Draw
                                if (param1 < 159 || param1 > 179) {
                                    // Sprite bytes 2 and 3 are subtracted from the position, so
                                    // the queued point is an offset into the sprite rather than
                                    // its top-left corner.
                                    offscreenGraphics.drawImage(spriteImages[param2][param1], x - offsetX - spriteInfo[2], y - offsetY - spriteInfo[3], 20);
                                } else {
                                    // Sprites 159 to 179 inclusive are clipped to the area inside
                                    // the left, right and top borders, then the full-screen clip
                                    // is restored.
                                    offscreenGraphics.setClip(canvas.borderSize, canvas.borderSize, (canvas.screenWidthFixed >> 8) - canvas.borderSize * 2, canvas.screenHeightFixed >> 8);
                                    offscreenGraphics.drawImage(spriteImages[param2][param1], x - offsetX - spriteInfo[2], y - offsetY - spriteInfo[3], 20);
                                    offscreenGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                                }
                            } else {
                                // Drawn with DirectGraphics (Rotation/Flip)
                                int rotOffX = 0, rotOffY = 0, rotCode = 0;
                                
                                // Each transform sets a rotation or flip code and turns the stored
                                // offsets with it; any value outside 1 to 7 keeps code 0 and zero
                                // offsets, so the sprite is drawn unturned at the raw point.
                                switch (kind) {
                                    case 1:
                                        rotOffX = spriteInfo[1] - spriteInfo[3]; rotOffY = spriteInfo[2]; rotCode = 270;
                                        break;
                                    case 2:
                                        // Example: a 16 by 24 sprite with offsets (8, 20) turned
                                        // 180 gets offsets (16 - 8, 24 - 20) = (8, 4).
                                        rotOffX = spriteInfo[0] - spriteInfo[2]; rotOffY = spriteInfo[1] - spriteInfo[3]; rotCode = 180;
                                        break;
                                    case 3:
                                        rotOffX = spriteInfo[3]; rotOffY = spriteInfo[0] - spriteInfo[2]; rotCode = 90;
                                        break;
                                    case 4:
                                        rotOffX = spriteInfo[0] - spriteInfo[2]; rotOffY = spriteInfo[3]; rotCode = DirectGraphics.FLIP_HORIZONTAL;
                                        break;
                                    case 5:
                                        rotOffX = spriteInfo[2]; rotOffY = spriteInfo[1] - spriteInfo[3]; rotCode = DirectGraphics.FLIP_VERTICAL;
                                        break;
                                    case 6:
                                        rotOffX = spriteInfo[3]; rotOffY = spriteInfo[2]; rotCode = DirectGraphics.FLIP_VERTICAL | 90;
                                        break;
                                    case 7:
                                        rotOffX = spriteInfo[1] - spriteInfo[3]; rotOffY = spriteInfo[0] - spriteInfo[2]; rotCode = DirectGraphics.FLIP_HORIZONTAL | 90;
                                        break;
                                }
                                
                                // Same 159 to 179 clipping rule as the unturned case.
                                if (param1 < 159 || param1 > 179) {
                                    offscreenDirect.drawImage(spriteImages[param2][param1], x - offsetX - rotOffX, y - offsetY - rotOffY, 20, rotCode);
                                } else {
                                    offscreenGraphics.setClip(canvas.borderSize, canvas.borderSize, (canvas.screenWidthFixed >> 8) - canvas.borderSize * 2, canvas.screenHeightFixed >> 8);
                                    offscreenDirect.drawImage(spriteImages[param2][param1], x - offsetX - rotOffX, y - offsetY - rotOffY, 20, rotCode);
                                    offscreenGraphics.setClip(0, 0, canvas.screenWidthFixed >> 8, canvas.screenHeightFixed >> 8);
                                }
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the rest of this frame's commands, but the partly drawn frame is
            // still copied out below.
            System.out.println(186 + " " + lastArgument + " SPRITE Ex " + e);
        }

        // 4. Blit final frame
        g.drawImage(offscreen, startX, startY, 20);
    }
}
