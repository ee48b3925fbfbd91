/*
 * Entry point for the application: the constructor builds the game canvas, gives it three shared
 * images and picks a platform code from the device's platform property by name prefix. startApp
 * shows the canvas. pauseApp only records a flag. quit clears the canvas's running flag before the
 * app reports itself destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RollerApp extends MIDlet {
    public GameCanvas canvas = new GameCanvas(this);
    public boolean paused = false;

    public RollerApp() {
        // Load shared UI images
        try {
            canvas.iconImage = Image.createImage("/ig.png");
            canvas.arrowImage = Image.createImage("/arr.png");
            canvas.buttonImage = Image.createImage("/btt.png");
        } catch (Exception e) {}

        String platformIdentifier = System.getProperty("microedition.platform");
        // Defaulting to an empty string lets the startsWith checks run without a null check.
        if (platformIdentifier == null) platformIdentifier = "";

        // Platform stays 0 for any other device, or when the property is missing.
        if (platformIdentifier.startsWith("Nokia6600"))    canvas.platform = 1;
        else if (platformIdentifier.startsWith("Nokia3650")) canvas.platform = 2;
        else if (platformIdentifier.startsWith("Nokia7600")) canvas.platform = 3;
        else if (platformIdentifier.startsWith("NokiaN-Gage")) canvas.platform = 4;
        else if (platformIdentifier.startsWith("Nokia6630")) canvas.platform = 5;
        else if (platformIdentifier.startsWith("Nokia6680")) canvas.platform = 6;
        else if (platformIdentifier.startsWith("Nokia7610")) canvas.platform = 7;
    }

    public void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    /**
     * Only the flag changes here; the canvas is not told directly, so it must read paused itself.
     */
    public void pauseApp() {
        paused = true;
    }

    public void quit() throws Exception {
        // Clearing running first gives the canvas loop a stop signal before the app is destroyed.
        if (canvas != null) canvas.running = false;
        destroyApp(true);
        notifyDestroyed();
    }
}
