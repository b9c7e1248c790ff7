import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Plays Sensitive in MicroEmulator's headless host as a phone would: keys, soft keys and the
// life cycle go through the host, and each step waits until the emulator has handled and painted
// it.

class Phone
{
    final Sensitive midlet;
    final DisplayAccess display;

    Phone(String... hostOptions) throws Exception
    {
        String[] args = new String[hostOptions.length + 3];
        System.arraycopy(hostOptions, 0, args, 0, hostOptions.length);
        args[hostOptions.length] = "--appclassloader";
        args[hostOptions.length + 1] = "system";
        args[hostOptions.length + 2] = "Sensitive";
        Headless.main(args);
        midlet = (Sensitive) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await("the MIDlet's first screen", () -> display.getCurrent() != null);
    }

    /** Waits until the host has handled every event sent so far and painted what they asked. */
    void settle() throws Exception
    {
        // After Exit the host's own launcher is the current MIDlet.
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A setCurrent made while handling a key only queues the switch, so a second round waits
        // for what the first round's events queued.
        for (int round = 0; round < 2; round++)
        {
            CountDownLatch handled = new CountDownLatch(1);
            host.getDisplay().callSerially(handled::countDown);
            if (!handled.await(5, TimeUnit.SECONDS))
                throw new AssertionError("the host handled no event for 5 s");
        }
        host.serviceRepaints();
    }

    Displayable current()
    {
        return display.getCurrent();
    }

    /** The labels of the commands on the current screen, in the order they were added. */
    String commands() throws Exception
    {
        StringBuilder labels = new StringBuilder();
        for (Object c : commandList())
            labels.append(labels.length() == 0 ? "" : " ").append(((Command) c).getLabel());
        return labels.toString();
    }

    /** Selects the command with this label on the current screen, as its soft key does. */
    void command(String label) throws Exception
    {
        for (Object c : commandList())
        {
            if (((Command) c).getLabel().equals(label))
            {
                display.commandAction((Command) c, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + current() + ", only " + commands());
    }

    void key(int keyCode) throws Exception
    {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    void keys(String digits) throws Exception
    {
        for (char c : digits.toCharArray())
            key(c);
    }

    /**
     * Plays a route on the board, one arrow key a letter (L, R, U or D), each when the block has
     * come to rest after the last.
     */
    void play(String route) throws Exception
    {
        int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
        for (char c : route.toCharArray())
            move(actions["LRUD".indexOf(c)]);
    }

    void move(int gameAction) throws Exception
    {
        key(board().getKeyCode(gameAction));
        awaitStill();
    }

    /** Waits until the block has stood on its cell for two passes of the board's timer. */
    void awaitStill() throws Exception
    {
        GameCanvas board = board();
        int since = -1;
        for (long end = System.currentTimeMillis() + 5000; since < 0 || board.frame - since < 2; Thread.sleep(10))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the block did not come to rest");
            boolean still = board.targetX == board.playerX && board.targetY == board.playerY;
            since = !still ? -1 : since < 0 ? board.frame : since;
        }
        settle();
    }

    void await(String what, BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited 5 s for " + what);
        }
        settle();
    }

    GameCanvas board() throws Exception
    {
        return (GameCanvas) field(midlet, "board");
    }

    /** A private int of the board, such as level (counted from 0), cursorRow or cursorCol. */
    int get(String name) throws Exception
    {
        return (Integer) field(board(), name);
    }

    int tile(int row, int col) throws Exception
    {
        return ((byte[]) field(board(), "board"))[row << 4 | col];
    }

    /** The colour that the emulator's screen shows at a point of the canvas, as 0xRRGGBB. */
    int pixel(int x, int y)
    {
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        ((Image) screen.getDisplayImage()).getRGB(rgb, 0, 1, x + screen.getDisplayPaintable().x,
            y + screen.getDisplayPaintable().y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Ends the MIDlet as the phone does when it closes it. */
    void close() throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    private Vector<?> commandList() throws Exception
    {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(current());
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
