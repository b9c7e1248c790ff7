import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

// The title screen: starting on colour and monochrome phones, password entry, Clear and Exit.

public class TitleScreenTest
{
    private Phone phone;

    @After
    public void closeMIDlet() throws Exception
    {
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
    public void clearDropsThePartialEntryAndStartLevel() throws Exception
    {
        phone = new Phone();
        phone.keys("01911");
        assertEquals(6, phone.midlet.startLevel);
        phone.keys("12");
        phone.command("Clear");
        phone.keys("3");
        assertEquals("3____", new String(phone.midlet.passwordScreen.entered));
        assertEquals(1, phone.midlet.startLevel);
    }
}
