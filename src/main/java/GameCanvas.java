/*
 * Full-screen MIDP canvas that, on its first showNotify, records the screen size in 8-bit fixed
 * point, loads border images and palette and sprite records into SceneRenderer, sizes the
 * renderer's buffers in 8-pixel cells and starts a loop thread. While running is true, the loop
 * redraws the background and repaints roughly every 50 ms, but skips drawing while app.paused is
 * set. paint hands the Graphics to renderer.render. GameState and Level are public fields shared
 * by reference, which the tests set directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public final RollerApp app;
    public final SceneRenderer renderer = new SceneRenderer(this);
    public final GameState state = new GameState();
    public final Level level = new Level();

    public Image iconImage, arrowImage, buttonImage;
    public int platform;
    /**
     * Volatile so a change made on another thread reaches the loop. The loop checks it only at the
     * top of each pass, so one more sleep can run after it is cleared.
     */
    public volatile boolean running;

    // Screen size in pixels << 8
    public int screenWidthFixed, screenHeightFixed;
    public int borderSize = 8;

    /**
     * Non-null once assets are loaded, so a later showNotify returns early instead of reloading or
     * starting a second thread.
     */
    private Thread loop;

    public GameCanvas(RollerApp app) {
        this.app = app;
        setFullScreenMode(true);
    }

    /** The first show loads the assets and starts the loop; a later one resumes a paused game. */
    protected void showNotify() {
        app.paused = false;
        if (loop != null) return;

        // For example, a width of 176 gives 176 << 8 = 45056.
        screenWidthFixed = getWidth() << 8;
        screenHeightFixed = getHeight() << 8;
        // An IOException from any of these steps is printed, and the loop still starts with
        // whatever was assigned before the failure.
        try {
            SceneRenderer.borderTile = Image.createImage("/border.png");
            SceneRenderer.cornerImage = Image.createImage("/corner.png");
            SceneRenderer.edgeImage = Image.createImage("/edge.png");

            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprites.bin"));
            // Palette records come before sprite records in the stream, so these two reads must
            // stay in this order.
            renderer.paletteData = readRecords(in);
            renderer.spriteData = readRecords(in);
            in.close();
        } catch (IOException e) {
            System.out.println("Assets not loaded " + e);
        }
        renderer.allocate();
        // Sizes are in 8-pixel cells: a 176x208 screen gives 22x26.
        renderer.createBuffers(getWidth() >> 3, getHeight() >> 3, 0);

        // Set before the thread starts so its first check of running passes.
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    /** A count, then that many records, each a length and its bytes. */
    private static byte[][] readRecords(DataInputStream in) throws IOException {
        // Counts and lengths are signed big-endian 16-bit values, so each is at most 32767.
        byte[][] records = new byte[in.readShort()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = new byte[in.readShort()];
            // Blocks until the whole record is read, and throws EOFException if the stream ends
            // first.
            in.readFully(records[i]);
        }
        return records;
    }

    public void run() {
        while (running) {
            // While paused the thread keeps polling every 50 ms, so a resume needs no new thread.
            if (!app.paused) {
                renderer.drawBackground();
                repaint();
                // Waits for the pending paint to finish, so the next drawBackground starts only
                // after this frame is shown.
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g) {
        renderer.render(g, 0, 0);
    }
}
