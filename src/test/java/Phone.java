import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
        for (int i = 0; display.getCurrent() == null; i++)
        {
            if (i == 500)
                throw new AssertionError("the MIDlet showed no screen");
            Thread.sleep(10);
        }
        settle();
    }

    /** Waits until the host has handled every event sent so far and painted what they asked. */
    void settle() throws Exception
    {
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        if (!handled.await(5, TimeUnit.SECONDS))
            throw new AssertionError("the host handled no event for 5 s");
        display.serviceRepaints();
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
