/*
 * Entry point that picks the screens. On a colour display it builds the game and password canvases
 * and tracks in state whether the password screen (0) or a level is current. Otherwise it shows
 * only a form with an Exit command. startGame turns the startLevel chosen on the password screen
 * into a loaded level with three lives.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// Main midlet class for Sensitive

public class Sensitive 
    extends MIDlet
    implements CommandListener
{
    private Display display;
    private GameCanvas board;
    PasswordCanvas passwordScreen;
    /**
     * 0 means the password screen is current; any other value is the level being played.
     */
    private int state;
    public int lives;
    int startLevel;
    private Form form;
    
    private Command exitCommand = new Command("Exit", Command.CANCEL, 1);
    
    // Constructor
    
    public Sensitive()
    {
        display = Display.getDisplay(this);
        // The canvases are created only on colour displays; otherwise form is non-null and
        // startApp shows it.
        if (display.isColor())
        {
            board = new GameCanvas(this);
            passwordScreen = new PasswordCanvas(this);
            state = 0;
            form = null;
            startLevel = 1;
        }
        else
        {
            form = new Form("Sensitive");
            form.append("This game requires a colour screen. Sorry.");
            form.addCommand(exitCommand);
            form.setCommandListener(this);
        }
    }
    
    // Start game

    public void startGame()
    {
        // The level comes from startLevel, which the password screen sets or resets to 1.
        state = startLevel;
        lives = 3;
        board.loadLevel(state);
        display.setCurrent(board);
    }
    
    public void showPasswordScreen()
    {
        state = 0;
        display.setCurrent(passwordScreen);
    }
    
    public void startApp()
    {
        if (form != null)
        {
            display.setCurrent(form);
            return;
        }
        
        // On start or resume, shows whichever screen state says is current.
        if (state == 0)
            display.setCurrent(passwordScreen);
            
        else
            display.setCurrent(board);
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean forced)
    {
        // No board exists on monochrome screens
        if (board != null)
            board.stopGame();
    }
    
    public void commandAction(Command c, Displayable s)
    {
        if (c == exitCommand)
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }
    
    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
