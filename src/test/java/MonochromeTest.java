/*
 * Starts the MIDlet with a monochrome device profile. It checks that a notice Form with only an
 * Exit command appears in place of the title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Starting on a monochrome phone, the device profile monochrome/device.xml.

public class MonochromeTest
{
    @Test
    public void monochromePhoneShowsTheNoticeAndExitEndsTheMIDlet() throws Exception
    {
        Phone phone = new Phone("--device", "monochrome/device.xml");
        assertTrue(phone.current() instanceof Form);
        assertEquals("Exit", phone.commands());
        phone.command("Exit");
        // Once the MIDlet has ended, the host no longer reports it as the current MIDlet.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
