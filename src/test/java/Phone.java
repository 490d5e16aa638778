import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and drives it by the key codes that
 * the device profile in stubs/ sends.
 */
public class Phone
{
    /**
     * Arrow and soft keys send negative codes; the digit keys send their ASCII codes, '0' = 48 to
     * '8' = 56.
     */
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SELECT = -20;
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    static final int KEY_0 = 48;
    static final int KEY_4 = 52;
    static final int KEY_5 = 53;
    static final int KEY_6 = 54;
    static final int KEY_8 = 56;
    static GameCanvas canvas;

    /**
     * Starts the MIDlet afresh and returns once it asks "sound on?" (state 2, menu 12).
     */
    static GameCanvas start() throws Exception
    {
        launch();
        return startedCanvas();
    }

    /**
     * Starts the MIDlet afresh and returns at once, while it loads.
     */
    static GameCanvas launch() throws Exception
    {
        stop();
        // Statics outlive a run in this JVM; a phone starts with them cleared.
        GameMidlet.menuActive = false;
        GameCanvas.editorOpen = false;
        // The system class loader makes the MIDlet's classes the same ones whose statics the tests
        // read.
        Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--device", "org/microemu/device/default/keycodes.xml", "GameMidlet" });
        canvas = GameMidlet.canvas;
        return canvas;
    }

    /**
     * Starts the MIDlet again in the same emulator, so the record stores are kept.
     */
    static GameCanvas restart() throws Exception
    {
        stop();
        GameMidlet.menuActive = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return startedCanvas();
    }

    static GameCanvas startAtMainMenu() throws Exception
    {
        start();
        // Answers no to sound, so the main menu is reached with sound off.
        press(SOFT_RIGHT);
        waitMenu(0);
        return canvas;
    }

    /**
     * From the main menu: New game, then the difficulty, until the piece waits to launch.
     */
    static void newGame(int difficulty) throws Exception
    {
        while(GameMidlet.selectedItem != 1)
            press(DOWN);
        press(KEY_5);
        waitMenu(2);
        // The difficulty menu opens on row 0, so the number of DOWNs equals the difficulty index.
        for(int i = 0; i < difficulty; i++)
            press(DOWN);
        press(KEY_5);
        waitState(8);
    }

    /**
     * Stops play from advancing, as a pause does, so a test can set a scene; the frame under
     * way ends first.
     */
    static void freeze() throws Exception
    {
        canvas.suspended = true;
        // 300 ms is two frames at the 150 ms implied by press.
        Thread.sleep(300);
    }

    static GameCanvas startedCanvas() throws Exception
    {
        canvas = GameMidlet.canvas;
        // Any key in the splash skips the wait for the next image.
        for(int i = 0; i < 100 && !(canvas.state == 2 && GameMidlet.currentMenu == 12); i++)
        {
            if(canvas.state == 14)
                canvas.keyPressed(35);
            Thread.sleep(100);
        }
        waitMenu(12);
        return canvas;
    }

    static void stop() throws Exception
    {
        if(canvas != null)
        {
            canvas.running = false;
            // The loop exits once running is false; the join gives up after 5 s.
            canvas.loopThread.join(5000);
        }
    }

    /**
     * A press and release between two frames counts as one press; three frames pass after it.
     */
    static void press(int code) throws Exception
    {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // 450 ms covers three frames, about 150 ms each.
        Thread.sleep(450);
    }

    static void hold(int code, int millis) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(millis);
        canvas.keyReleased(code);
        Thread.sleep(300);
    }

    static void waitState(int state) throws Exception
    {
        // Waits at most 200 × 50 ms, about 10 s, then fails with the state it found.
        for(int i = 0; i < 200 && canvas.state != state; i++)
            Thread.sleep(50);
        if(canvas.state != state)
            throw new AssertionError("state " + canvas.state + ", expected " + state);
    }

    static void waitMenu(int id) throws Exception
    {
        // Both must hold: a stale currentMenu with no menu shown does not count.
        for(int i = 0; i < 200 && !(GameMidlet.menuActive && GameMidlet.currentMenu == id); i++)
            Thread.sleep(50);
        if(!GameMidlet.menuActive || GameMidlet.currentMenu != id)
            throw new AssertionError("menu " + GameMidlet.currentMenu + ", expected " + id);
    }

    /**
     * Paints the canvas into an image and counts the pixels of one colour in a rectangle.
     */
    static int countColour(int x, int y, int width, int height, int rgb)
    {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        int pixels[] = new int[width * height];
        // A scan length equal to the width packs the rectangle row by row.
        image.getRGB(pixels, 0, width, x, y, width, height);
        int count = 0;
        for(int i = 0; i < pixels.length; i++)
            if((pixels[i] & 0xffffff) == rgb)
                count++;
        return count;
    }
}
