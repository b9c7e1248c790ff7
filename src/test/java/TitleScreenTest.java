/*
 * Tests of the title screen's password entry. Digits fill five slots shown as underscores. The
 * soft keys change from Start Exit, to Exit Clear while a code is partial, to Exit Start once it
 * is complete. A complete code sets the MIDlet's 1-based startLevel. Each test makes its own
 * Phone, which closeMIDlet closes only if it is still set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The title screen: starting on a colour phone, password entry, Clear and Exit.

public class TitleScreenTest
{
    private Phone phone;

    @After
    public void closeMIDlet() throws Exception
    {
        // The Exit test clears phone after the MIDlet has already ended, so destroyApp is not
        // called a second time.
        if (phone != null)
            phone.close();
    }

    @Test
    public void colourPhoneStartsOnTitleScreen() throws Exception
    {
        phone = new Phone();
        assertSame(phone.midlet.passwordScreen, phone.current());
        assertEquals("Start Exit", phone.commands());
    }

    @Test
    public void digitsFillTheSlotsAndACompleteCodeIsChecked() throws Exception
    {
        phone = new Phone();
        phone.keys("01");
        assertEquals("01___", new String(phone.midlet.passwordScreen.entered));
        assertEquals("Exit Clear", phone.commands());
        phone.keys("911");
        assertEquals("01911", new String(phone.midlet.passwordScreen.entered));
        assertEquals("Exit Start", phone.commands());
        // 01911 is a valid code and selects level 6.
        assertEquals(6, phone.midlet.startLevel);
    }

    @Test
    public void theLastCodeGivesLevel81AndAWrongOneLevel1() throws Exception
    {
        phone = new Phone();
        phone.keys("36947");
        assertEquals(81, phone.midlet.startLevel);
        // The entry was complete, so these digits start a new code. Differing from the last code
        // by one digit, it falls back to level 1.
        phone.keys("36948");
        assertEquals(1, phone.midlet.startLevel);
    }

    @Test
    public void aSixthDigitStartsANewEntryAndOtherKeysAreIgnored() throws Exception
    {
        phone = new Phone();
        // The sixth digit begins a new entry, holding only itself.
        phone.keys("019117");
        assertEquals("7____", new String(phone.midlet.passwordScreen.entered));
        assertEquals("Exit Clear", phone.commands());
        phone.key('*');
        phone.key('#');
        // Star, hash and an arrow key leave the entry and its length unchanged.
        phone.key(phone.midlet.passwordScreen.getKeyCode(Canvas.LEFT));
        assertEquals("7____", new String(phone.midlet.passwordScreen.entered));
        assertEquals(1, phone.midlet.passwordScreen.length);
    }

    @Test
    public void clearDropsThePartialEntryAndStartLevel() throws Exception
    {
        phone = new Phone();
        phone.keys("01911");
        assertEquals(6, phone.midlet.startLevel);
        phone.keys("12");
        phone.command("Clear");
        phone.keys("3");
        assertEquals("3____", new String(phone.midlet.passwordScreen.entered));
        // After Clear, the earlier valid code no longer counts, and the start level is 1 again.
        assertEquals(1, phone.midlet.startLevel);
    }

    @Test
    public void exitStopsTheBoardTimerAndEndsTheMIDlet() throws Exception
    {
        phone = new Phone();
        // The board's timer is read before Exit, so its stopped flag can still be checked once the
        // MIDlet has ended.
        Mover timer = (Mover) Phone.field(phone.board(), "timer");
        phone.command("Exit");
        assertTrue(timer.stopped);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone = null;
    }
}
