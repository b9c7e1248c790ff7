/*
 * Shows the title screen and takes a five-digit password that selects the starting level. Digit
 * keys fill the entered buffer, and updateCommands swaps the Start and Clear commands by how many
 * digits are typed. When five digits are in, paint compares them against the table and stores the
 * result in the midlet's startLevel, which startGame reads. The Start command sets a one-shot flag
 * so the next paint blanks the screen before the game screen takes over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Password screen class for Sensitive
// Handles title screen and entry of password for level 1-5, 6-10 etc.

public class PasswordCanvas
    extends Canvas
    implements CommandListener
{
    private Sensitive sensitive;
    private int width, height, centerX, centerY;
    private Command startCommand;
    private Command exitCommand;
    private Command clearCommand;
    /**
     * True while Clear is on screen in place of Start; the two are never shown together.
     */
    boolean hasClearCommand;
    /**
     * One-shot flag: the next paint draws only the black background and then resets it.
     */
    boolean started;
    
    Font plainFont;
    Font monoFont;
    Font smallFont;
    
    /**
     * Number of digits typed so far, 0 to 5; it also indexes the next free slot in entered.
     */
    int length;
    char[] entered = new char[5];
    /**
     * Sixteen groups of five digits. The group starting at offset i unlocks level i + 6, so the
     * levels run 6, 11, … 81.
     */
    char[] passwords =
    {
        '0', '1', '9', '1', '1',
        '5', '4', '3', '2', '8',
        '8', '4', '2', '6', '4',
        '1', '8', '4', '3', '7',
        '2', '0', '0', '7', '7',
        '9', '6', '5', '8', '3',
        '2', '5', '0', '6', '6',
        '8', '5', '1', '3', '9',
        '9', '0', '2', '1', '0',
        '5', '5', '5', '0', '5',
        '7', '6', '5', '6', '7',
        '1', '1', '6', '4', '2',
        '7', '6', '2', '0', '0',
        '5', '1', '1', '9', '2',
        '0', '0', '0', '1', '9',
        '3', '6', '9', '4', '7'
    };        
    
    // Constructor
    
    public PasswordCanvas(Sensitive midlet)
    {
        sensitive = midlet;
        length = 0;
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        startCommand = new Command("Start", Command.OK, 1);
        exitCommand = new Command("Exit", Command.CANCEL, 1);
        clearCommand = new Command("Clear", Command.OK, 1);
        addCommand(startCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        hasClearCommand = false;
        // Underscores mark untyped positions, so the drawn string always has five characters.
        for (int i = 0; i < 5; i++)
            entered[i] = '_';
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        started = false;
    }
    
    public void commandAction(Command c, Displayable s)
    { 
        if (c == clearCommand)
        {
            length = 0;
            for (int i = 0; i < 5; i++)
                entered[i] = '_';
            updateCommands();
            repaint();
            // Clearing drops any level an accepted password had set, so Start begins at level 1.
            sensitive.startLevel = 1;
        }
        
        if (c == startCommand)
        {
            started = true;
            repaint();
            // Forces the blank paint to finish before startGame switches the display.
            serviceRepaints();
            sensitive.startGame();
        }
        
        if (c == exitCommand)
        {
            sensitive.destroyApp(true);
            sensitive.notifyDestroyed();
        }
    }
    
    protected void keyPressed(int key)
    {
        // A key pressed after a full entry first wipes it, so each new entry starts over and
        // length never indexes past 4. Any key does this, including keys that are not digits.
        if (length == 5)
        {
            length = 0;
            for (int i = 0; i < 5; i++)
                entered[i] = '_';
        }
        
        // MIDP numeric key codes equal the character codes of '0' to '9', so digits match here;
        // other keys are ignored.
        switch (key)
        {
            case '0':
                entered[length++] = '0';
                updateCommands();
                repaint();
                break;
            case '1':
                entered[length++] = '1';
                updateCommands();
                repaint();
                break;
            case '2':
                entered[length++] = '2';
                updateCommands();
                repaint();
                break;
            case '3':
                entered[length++] = '3';
                updateCommands();
                repaint();
                break;
            case '4':
                entered[length++] = '4';
                updateCommands();
                repaint();
                break;
            case '5':
                entered[length++] = '5';
                updateCommands();
                repaint();
                break;
            case '6':
                entered[length++] = '6';
                updateCommands();
                repaint();
                break;
            case '7':
                entered[length++] = '7';
                updateCommands();
                repaint();
                break;
            case '8':
                entered[length++] = '8';
                updateCommands();
                repaint();
                break;
            case '9':
                entered[length++] = '9';
                updateCommands();
                repaint();
                break;
        }
    }
    
    /**
     * Clear is offered while one to four digits are typed, and Start when none or all five are.
     * Example: the first digit swaps Start for Clear, and the fifth swaps back. The flag stops a
     * command from being added twice.
     */
    void updateCommands()
    {
        if ((length == 0 || length == 5) && hasClearCommand)
        {
            removeCommand(clearCommand);
            addCommand(startCommand);
            hasClearCommand = false;
        }
        
        if (length > 0 && length < 5 && !hasClearCommand)
        {
            removeCommand(startCommand);
            addCommand(clearCommand);
            hasClearCommand = true;
        }
    }

    protected void paint(Graphics g)
    { 
        g.setFont(plainFont);
        g.setColor(0, 0, 0);
        // Fills slightly above the top edge as well as the full height, so no earlier drawing
        // remains.
        g.fillRect(0, -10, width, height + 10);
        
        if (started)
        {
            started = false;
            return;
        }
        
        g.setColor(255, 255, 0);
        g.drawString("Sensitive", centerX, 0, Graphics.TOP | Graphics.HCENTER);
        
        // With nothing typed, the title and credits are shown instead of the entry field.
        if (length == 0)
        {
            g.setFont(smallFont);
            g.setColor(255, 0, 255);
            g.drawString("Mobile version", centerX, 16, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString("Alex Porter", centerX, 26, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 0, 255);
            g.drawString("Original C64 game", centerX, 36, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString("Sam Hollis", centerX, 46, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 64, 64);
            g.drawString("Free distribution only.", centerX, 56, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Do not sell for profit!", centerX, 66, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString("www.game-author.example", centerX, height - 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString("/sensitive/index.html", centerX, height - 10, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        else if (length < 5)
        {
            g.setColor(255, 255, 255);
            g.drawString("Enter Password", centerX, centerY - 14, Graphics.TOP | Graphics.HCENTER);
        }
        
        g.setFont(monoFont);
        g.setColor(255, 0, 255);
        // Shows typed digits with underscores for the rest.
        g.drawString(new String(entered), centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        
        if (length == 5)
        {
            // Verify entry
            sensitive.startLevel = 1;
            for (int i = 0; i < passwords.length; i += 5)
            {
                int j = 0;
                // j reaches 5 only if all five digits match this group. Example: a match at offset
                // 10 sets startLevel to 16.
                for (; j < 5; j++)
                {
                    if (entered[j] != passwords[i + j])
                        break;
                }
                if (j == 5)
                {
                    sensitive.startLevel = i + 6;
                    break;
                }
            }
            
            g.setFont(plainFont);
            // Any match gives level 6 or more, so a value above 1 means the password was accepted.
            if (sensitive.startLevel > 1)
            {
                g.setColor(255, 255, 255);
                g.drawString("Password OK!", centerX, centerY - 14, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Start level: " + sensitive.startLevel, centerX, centerY + 20,
                    Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.setColor(255, 0, 0);
                g.drawString("Invalid password!", centerX, centerY - 14, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
