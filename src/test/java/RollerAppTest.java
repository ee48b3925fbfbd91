/*
 * Each test launches the MIDlet in MicroEmulator's headless host with a 176x208 screen, waits for
 * the loop to start, and quits the app afterwards if the loop still runs. Pixels are read in one
 * of two ways: from the loop's offscreen buffer, or from a frame drawn directly after pausing the
 * loop. The second way stops test-side state changes from racing the loop. Expected colours are
 * the RGB values of the packaged images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Each test starts RollerApp the way MicroEmulator does and reads what its canvas and renderer draw. */
public class RollerAppTest {
    // Colours of the shipped placeholders
    static final int BG_0 = 0x0064c8, BG_1 = 0x1464c8, BG_8 = 0xa064c8, MENU_BG = 0xc8c8c8;
    static final int BORDER = 0xff0000, CORNER = 0x00ff00, EDGE = 0x0000ff, SPRITE = 0xff00ff;
    static final int WAVE_1 = 0xffff00, WAVE_2 = 0x00ffff, WAVE_3 = 0xff8000;
    static final int CLOUD = 0xffffff, MUSHROOM = 0x800080, RED_WAVE = 0x800000;

    RollerApp app;
    GameCanvas canvas;
    SceneRenderer renderer;
    /**
     * One ARGB value per screen pixel, in rows of 176.
     */
    int[] pixels = new int[176 * 208];

    @Before
    public void start() throws InterruptedException {
        // The resizable device is given 176x208, which the first test checks through the canvas
        // size.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "RollerApp" });
        app = (RollerApp) MIDletBridge.getCurrentMIDlet();
        canvas = app.canvas;
        renderer = canvas.renderer;
        // Polls every 100 ms, up to 50 times. If start-up takes longer than about 5 s, running
        // stays false and later checks fail.
        for (int wait = 0; !canvas.running && wait < 50; wait++) Thread.sleep(100);
    }

    @After
    public void quit() throws Exception {
        // Skipped when a test has already quit the app.
        if (canvas.running) app.quit();
    }

    int pixel(int x, int y) {
        // Drops alpha so comparisons use 0xRRGGBB. For example, (50, 60) reads index 60 * 176 + 50
        // = 10610.
        return pixels[y * 176 + x] & 0xffffff;
    }

    /** Waits for the loop to draw, then reads the frame it rendered last. */
    void readLoopFrame() throws InterruptedException {
        // 300 ms covers about six 50 ms loop periods.
        Thread.sleep(300);
        // Copies while holding the renderer's monitor, so no renderer code synchronized on that
        // object runs during the read.
        synchronized (renderer) {
            renderer.offscreen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        }
    }

    /** Holds the loop, then draws one frame of the current state the way the loop does. */
    void drawFrame() throws InterruptedException {
        // Pauses only once. The 200 ms wait lets a pass already under way finish before the test
        // draws.
        if (!app.paused) {
            app.pauseApp();
            Thread.sleep(200);
        }
        // drawBackground advances the animation counters, as the overlay test checks, so each call
        // steps the state once.
        renderer.drawBackground();
        // Draws into a fresh image, so only this frame's output is read.
        Image frame = Image.createImage(176, 208);
        renderer.render(frame.getGraphics(), 0, 0);
        frame.getRGB(pixels, 0, 176, 0, 0, 176, 208);
    }

    @Test
    public void startShowsStageFrameFullScreen() throws Exception {
        assertSame(canvas, Display.getDisplay(app).getCurrent());
        assertEquals(176, canvas.getWidth());
        assertEquals(208, canvas.getHeight());
        assertTrue(canvas.running);
        readLoopFrame();
        assertEquals(BG_0, pixel(88, 104));
        // The border is 8 pixels wide: (3, 100) and (100, 204) fall inside it, (175, 207) is the
        // corner piece, and (8, 8) is the first background pixel inside.
        assertEquals(CORNER, pixel(175, 207));
        assertEquals(BORDER, pixel(3, 100));
        assertEquals(BORDER, pixel(100, 204));
        assertEquals(BG_0, pixel(8, 8));
    }

    @Test
    public void handsetNameSetsPlatform() throws Exception {
        String[] names = { "Nokia6600", "Nokia3650", "Nokia7600", "NokiaN-Gage", "Nokia6630", "Nokia6680", "Nokia7610", "SonyEricssonK750" };
        // Expected platforms follow the list order; the last name is not one of the listed
        // handsets and gives 0. Each name is set with a version suffix.
        int[] platforms = { 1, 2, 3, 4, 5, 6, 7, 0 };
        for (int i = 0; i < names.length; i++) {
            System.setProperty("microedition.platform", names[i] + "/1.0");
            // Made on a thread of its own so that the started MIDlet stays the host's current one.
            final RollerApp[] made = new RollerApp[1];
            Thread host = new Thread() {
                public void run() {
                    made[0] = new RollerApp();
                }
            };
            host.start();
            host.join();
            assertEquals(names[i], platforms[i], made[0].canvas.platform);
        }
    }

    @Test
    public void pauseHoldsFramesShowingResumesAndQuitEndsLoop() throws Exception {
        canvas.state.stage = 25; // the wave overlay counts frames
        Thread.sleep(300);
        Thread loop = null;
        // Finds the loop by scanning every thread's stack for a GameCanvas.run frame.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) loop = thread;
            }
        }
        assertNotNull(loop);
        app.pauseApp();
        Thread.sleep(200);
        // Once paused and settled, the wave counter must hold still for the next 300 ms.
        int held = canvas.state.waveFrame[0];
        Thread.sleep(300);
        assertEquals(held, canvas.state.waveFrame[0]);

        Display display = Display.getDisplay(app);
        // Showing another screen and then the canvas again calls showNotify, which clears the
        // pause without starting another thread.
        display.setCurrent(new Form("call"));
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertFalse(app.paused);
        assertNotEquals(held, canvas.state.waveFrame[0]);

        app.quit();
        // The loop thread must end within 2 s of quitting.
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void stageGroupPicksBackgroundAndEdgeStyle() throws Exception {
        drawFrame();
        assertEquals(BG_0, pixel(88, 104));
        canvas.state.stage = 7;
        drawFrame();
        assertEquals(BG_1, pixel(88, 104));
        // lastStage stays 7, showing the background was not rebuilt for stage 9.
        canvas.state.stage = 9; // same group: no reload
        drawFrame();
        assertEquals(7, renderer.lastStage);

        canvas.state.stage = 50;
        // Edge style 1 puts the edge strip at the top, so (100, 3) shows the edge while the bottom
        // keeps the border.
        canvas.level.edgeStyle = 1;
        drawFrame();
        assertEquals(MENU_BG, pixel(88, 104));
        assertEquals(EDGE, pixel(100, 3));
        assertEquals(BORDER, pixel(100, 204));
        canvas.state.stage = 55; // always redrawn
        // Edge style 2 swaps them: the top shows the border, the bottom shows the edge.
        canvas.level.edgeStyle = 2;
        drawFrame();
        assertEquals(55, renderer.lastStage);
        assertEquals(BORDER, pixel(100, 3));
        assertEquals(EDGE, pixel(100, 204));
    }

    @Test
    public void stageGroupsAnimateTheirOverlay() throws Exception {
        canvas.state.stage = 25;
        // Counter value before each draw. The colour at (88, 170) is WAVE_1 at 0, WAVE_2 at 6, and
        // WAVE_3 at 11 and 15. Each draw adds one modulo 16, so 15 becomes 0.
        int[] frames = { 0, 6, 11, 15 };
        int[] colours = { WAVE_1, WAVE_2, WAVE_3, WAVE_3 };
        for (int i = 0; i < frames.length; i++) {
            canvas.state.waveFrame[0] = frames[i];
            drawFrame();
            assertEquals(colours[i], pixel(88, 170));
            assertEquals((frames[i] + 1) % 16, canvas.state.waveFrame[0]);
        }

        canvas.state.stage = 30;
        // The cloud moves one pixel left per frame, 50 to 49. The test then checks a pixel 20
        // right and 8 down of the new position.
        canvas.state.cloudX[0] = 50;
        canvas.state.cloudY[0] = 10;
        drawFrame();
        assertEquals(49, canvas.state.cloudX[0]);
        assertEquals(CLOUD, pixel(49 + 20, 10 + 8));
        assertEquals(MUSHROOM, pixel(10, 10));

        canvas.state.stage = 40;
        // Red-wave frame 0 shows the overlay at (70, 20) and frame 4 leaves the stage-40
        // background there; each draw adds one to the counter.
        canvas.state.redWaveFrame = 0;
        drawFrame();
        assertEquals(RED_WAVE, pixel(70, 20));
        assertEquals(1, canvas.state.redWaveFrame);
        canvas.state.redWaveFrame = 4;
        drawFrame();
        assertEquals(BG_8, pixel(70, 20));
        assertEquals(5, canvas.state.redWaveFrame);
    }

    @Test
    public void primitivesDrawQueuedShapes() throws Exception {
        // The call starting with 255 sets the colour 0x123456. The next call covers (40, 50)
        // through (59, 59), as the edge pixels just outside it show.
        renderer.queuePrimitive(255, 0x12, 0x34, 0x56, 0);
        renderer.queuePrimitive(40, 50, 20, 10, 5);
        drawFrame();
        assertEquals(0x123456, pixel(40, 50));
        assertEquals(0x123456, pixel(59, 59));
        assertEquals(BG_0, pixel(60, 59));
        assertEquals(BG_0, pixel(59, 60));

        renderer.offsetX = 10;
        // Offsets are subtracted: (40 - 10, 50 - 5) = (30, 45).
        renderer.offsetY = 5;
        drawFrame();
        assertEquals(0x123456, pixel(30, 45));
        assertEquals(BG_0, pixel(50, 50));

        renderer.offsetX = renderer.offsetY = 0;
        // With the last argument 1, x = 50 (the queued y) and y runs from 176 - 16 - 40 - 20 = 100
        // to 119.
        renderer.createBuffers(22, 26, 1);
        drawFrame();
        // Axes swap: x from the queued y, y mirrored against the width less 16
        assertEquals(0x123456, pixel(50, 176 - 16 - 40 - 20));
        assertEquals(0x123456, pixel(59, 176 - 16 - 40 - 1));
        assertNotEquals(0x123456, pixel(60, 176 - 16 - 40 - 1));

        // Empties the queue, so the next frame lacks the rectangle.
        renderer.clearCommands();
        drawFrame();
        assertNotEquals(0x123456, pixel(50, 176 - 16 - 40 - 20));
    }

    @Test
    public void spritesDrawAtTheirPivot() throws Exception {
        // The shipped sprite is 10x4 with its pivot at (3, 1).
        renderer.queueSprite(50, 60, 0, 0, 0);
        // The plain sprite's top-left is (50 - 3, 60 - 1) = (47, 59); the turned one's is (100 -
        // 1, 60 - 7) = (99, 53).
        renderer.queueSprite(100, 60, 0, 0, 3); // 90: 4x10, pivot at (1, 10 - 3)
        renderer.queueSprite(140, 60, 0, 0, 7); // flipped and turned 90: pivot at (4 - 1, 10 - 3)
        drawFrame();
        // The image is built on first draw, and a second draw must reuse the same instance.
        Image built = renderer.spriteImages[0][0];
        assertNotNull(built);
        assertSprite(47, 59, 10, 4);
        assertSprite(99, 53, 4, 10);
        assertSprite(137, 53, 4, 10);
        drawFrame();
        assertSame(built, renderer.spriteImages[0][0]);
    }

    @Test
    public void spritesInTheBorderRangeAreClipped() throws Exception {
        byte[] shipped = renderer.spriteData[0];
        // Grows the table to 171 entries; indices 0 and 170 share the one sprite, and 170 falls in
        // the range clipped to the border.
        renderer.spriteData = new byte[171][];
        renderer.spriteData[0] = renderer.spriteData[170] = shipped;
        drawFrame(); // holds the loop before the buffers change
        renderer.allocate();
        renderer.queueSprite(4, 40, 0, 0, 0);
        renderer.queueSprite(4, 60, 170, 0, 0);
        renderer.queueSprite(10, 80, 170, 0, 2); // 180: pivot at (10 - 3, 4 - 1)
        drawFrame();
        // Sprite 0 at x 4 covers the border, while sprite 170 at x 4 and its 180-degree copy
        // spanning x 3 to 12 keep the border at x 5 and show at x 8.
        assertEquals(SPRITE, pixel(5, 40));
        assertEquals(BORDER, pixel(5, 60));
        assertEquals(SPRITE, pixel(8, 60));
        assertEquals(BORDER, pixel(5, 80));
        assertEquals(SPRITE, pixel(8, 80));
    }

    @Test
    public void badSpriteSkipsTheRestButShowsTheFrame() throws Exception {
        renderer.queueSprite(50, 60, 0, 0, 0);
        // Index 5 lies past the one-entry sprite table.
        renderer.queueSprite(80, 60, 5, 0, 0);
        renderer.queueSprite(120, 60, 0, 0, 0);
        drawFrame();
        assertEquals(SPRITE, pixel(50, 60));
        // The sprite after the bad one is not drawn, but the background still is.
        assertEquals(BG_0, pixel(120, 60));
        assertEquals(BG_0, pixel(88, 104));
    }

    /**
     * Checks both inside corners and that the pixels just left of and above the top-left are not
     * sprite-coloured.
     */
    void assertSprite(int left, int top, int width, int height) {
        assertEquals(SPRITE, pixel(left, top));
        assertEquals(SPRITE, pixel(left + width - 1, top + height - 1));
        assertNotEquals(SPRITE, pixel(left - 1, top));
        assertNotEquals(SPRITE, pixel(left, top - 1));
    }
}
