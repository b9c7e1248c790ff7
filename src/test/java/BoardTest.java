/*
 * Tests of the game board, each driven through a new emulated Phone that startMIDlet creates and
 * closeMIDlet destroys. startLevel presses Start, jumps straight to a level with the board's
 * 1-based loadLevel, and settles so that fields and pixels show the new level. Checks read the
 * board's private fields through phone.get and phone.tile, and its drawing through phone.pixel.
 * Moves go through phone.play and phone.move, which wait until the block is at rest before the
 * next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The board: starting a game, moving, the tiles, teleporters, pausing, quitting, game over, the
// level passwords and the help texts. Levels are counted from 1 here and from 0 in the board's
// level field.

public class BoardTest
{
    private Phone phone;
    private GameCanvas board;

    @Before
    public void startMIDlet() throws Exception
    {
        phone = new Phone();
        board = phone.board();
    }

    @After
    public void closeMIDlet() throws Exception
    {
        phone.close();
    }

    /**
     * Start begins at the title's chosen level, and loadLevel then replaces it; for example
     * startLevel(85) leaves the level field at 84.
     */
    private void startLevel(int level) throws Exception
    {
        phone.command("Start");
        board.loadLevel(level);
        phone.settle();
    }

    /**
     * Compares one "row,col" string, so a failure shows both coordinates together.
     */
    private void assertCursor(int row, int col) throws Exception
    {
        assertEquals(row + "," + col, phone.get("cursorRow") + "," + phone.get("cursorCol"));
    }

    /** A life is drawn as a block of red tints (255, t, t) at the top left. */
    private boolean showsLife(int index)
    {
        // Life i is sampled at x = 11i + 2, y = 2, so life 2 is read at (24, 2).
        int colour = phone.pixel(index * 11 + 2, 2);
        // phone.pixel masks the colour to 24 bits, so shifting right by 16 leaves only red. A tint
        // such as 0xff8080 passes; yellow, 0xffff00, fails because its green and blue differ.
        return colour >> 16 == 0xff && (colour >> 8 & 0xff) == (colour & 0xff);
    }

    @Test
    public void startShowsTheBoardAtTheStartLevelWithThreeLives() throws Exception
    {
        // The code 54328 sets the start level, which shows in the 0-based field as 10, that is
        // level 11.
        phone.keys("54328");
        phone.command("Start");
        assertSame(board, phone.current());
        assertEquals(10, phone.get("level"));
        assertEquals(3, phone.midlet.lives);
        assertTrue(showsLife(0) && showsLife(1) && showsLife(2));
        assertFalse(showsLife(3));
        assertEquals("Quit Pause", phone.commands());
    }

    @Test
    public void anArrowKeyMovesTheBlockOneCellAnimated() throws Exception
    {
        startLevel(1);
        long start = System.currentTimeMillis();
        phone.key(board.getKeyCode(Canvas.LEFT));
        // Level 1 starts at column 10. LEFT sets the target to column 9, 99 pixels at 11 a cell,
        // while playerX still lags behind it.
        assertEquals(9 * 11, board.targetX);
        assertNotEquals(board.targetX, board.playerX);
        phone.awaitStill();
        assertCursor(5, 9);
        assertEquals(9 * 11, board.playerX);
        // The block steps a pixel each 50 ms pass of the timer: 11 passes a cell.
        assertTrue(System.currentTimeMillis() - start >= 11 * 40);
    }

    @Test
    public void aMoveIsRefusedWhileTheLastIsUnderWay() throws Exception
    {
        startLevel(1);
        phone.key(board.getKeyCode(Canvas.LEFT));
        // The first step must still be running when the second key arrives. Had it been accepted,
        // the block would end at column 8.
        assertNotEquals(board.targetX, board.playerX);
        phone.move(Canvas.LEFT);
        assertCursor(5, 9);
    }

    @Test
    public void stripesAndTheBoardEdgeStopAMove() throws Exception
    {
        // Level 2: horizontal stripes at row 5, column 9, vertical ones at row 6, column 11.
        startLevel(2);
        phone.play("RDRRRRRRR");
        assertCursor(5, 9);
        phone.move(Canvas.DOWN);
        assertCursor(5, 9);
        phone.play("RRD");
        assertCursor(6, 11);
        phone.move(Canvas.RIGHT);
        phone.move(Canvas.LEFT);
        assertCursor(6, 11);
        // Level 35 starts one cell from the left edge.
        board.loadLevel(35);
        phone.play("LL");
        assertCursor(3, 0);
        // Pushing against the edge only stops the block; it does not cost a life.
        assertEquals(3, phone.midlet.lives);
    }

    @Test
    public void clearingTheYellowBlocksAndReachingTheExitLoadsTheNextLevel() throws Exception
    {
        startLevel(1);
        // L, L, R crosses the yellow block at (5, 8) and leaves it, and that cell then reads 0.
        phone.play("LLR");
        assertEquals(0, phone.tile(5, 8));
        phone.play("UUULLLDDDRLD");
        // Level field 1 is level 2, which starts at row 4, column 1.
        assertEquals(1, phone.get("level"));
        assertCursor(4, 1);
    }

    @Test
    public void theExitDoesNothingWhileGoalsAreLeft() throws Exception
    {
        startLevel(1);
        // This route ends on the exit at (6, 6) with six goals still left, so the level is not
        // changed.
        phone.play("LLLLD");
        assertEquals(0, phone.get("level"));
        assertCursor(6, 6);
        assertEquals(6, phone.get("remainingGoals"));
    }

    @Test
    public void orangeTurnsYellowAndArrowsPushOneCellFurther() throws Exception
    {
        startLevel(20);
        // Leaving the orange block at (2, 2) leaves tile code 1, the code that a yellow block has
        // on level 1.
        phone.play("RR");
        assertEquals(1, phone.tile(2, 2));
        // Level 12: two arrows pointing left at row 7, columns 5 and 6.
        board.loadLevel(12);
        phone.play("LL");
        // Two presses reach column 4 because of the arrows described above.
        assertCursor(7, 4);
    }

    @Test
    public void emptySpaceCostsALifeAndRestartsTheLevel() throws Exception
    {
        startLevel(1);
        // The final U, from (5, 10), steps into empty space.
        phone.play("LLRRU");
        assertEquals(2, phone.midlet.lives);
        assertCursor(5, 10);
        // The yellow block at (5, 8) reads 1 again, so the restart reloaded the level's tiles.
        assertEquals(1, phone.tile(5, 8));
        assertFalse(showsLife(2));
    }

    @Test
    public void theCyanSwitchFlipsTheToggleBlocks() throws Exception
    {
        startLevel(59);
        phone.play("RRRRRR");
        // Tile codes 12 and 13 are read as they stand after the switch is passed.
        assertEquals(12, phone.tile(3, 5));
        assertEquals(13, phone.tile(3, 9));
        phone.play("RRRRR");
        // The remaining five steps reach the exit, so the field moves from 58 to 59.
        assertEquals(59, phone.get("level"));
    }

    @Test
    public void theLevelAfterTheLastIsLevelOne() throws Exception
    {
        startLevel(85);
        assertEquals(84, phone.get("level"));
        // The exit of level n loads level n + 1.
        board.loadLevel(86);
        // Field 0 and the start cell (5, 10) are the same as level 1's.
        assertEquals(0, phone.get("level"));
        assertCursor(5, 10);
    }

    @Test
    public void standingStillOnAYellowBlockMakesItVanish() throws Exception
    {
        startLevel(1);
        phone.play("LL");
        assertEquals(3, phone.midlet.lives);
        // Right after the moves the life is still there. It goes only after the block has stood
        // still.
        phone.await("the fall", () -> phone.midlet.lives == 2);
        assertCursor(5, 10);
    }

    @Test
    public void keyOneOnAGreenTeleporterMovesTheBlockToItsPair() throws Exception
    {
        startLevel(9);
        phone.key('1');
        // The jump is instant: target and drawn position agree straight after the key.
        assertCursor(2, 4);
        assertEquals(board.targetX, board.playerX);
    }

    @Test
    public void pauseHoldsTheBoardUntilResume() throws Exception
    {
        startLevel(1);
        phone.play("LL");
        phone.command("Pause");
        assertEquals("Quit Resume", phone.commands());
        // While paused, the move is ignored and the block stays at column 8.
        phone.move(Canvas.RIGHT);
        assertCursor(5, 8);
        // The block stands on a yellow block: its two seconds wait while the game is paused.
        long paused = System.currentTimeMillis();
        phone.await("a pause of over two seconds", () -> System.currentTimeMillis() - paused > 2500);
        phone.command("Resume");
        assertEquals("Quit Pause", phone.commands());
        // Two timer passes after Resume show that the board runs again. Three lives then mean the
        // yellow block's wait did not expire during the pause.
        int frame = board.frame;
        phone.await("two passes of the timer", () -> board.frame - frame >= 2);
        assertEquals(3, phone.midlet.lives);
        phone.move(Canvas.RIGHT);
        assertCursor(5, 9);
    }

    @Test
    public void quitShowsTheTitleAndStartBeginsANewGame() throws Exception
    {
        startLevel(1);
        // A single U from the start cell falls into empty space.
        phone.play("U");
        assertEquals(2, phone.midlet.lives);
        phone.command("Quit");
        assertSame(phone.midlet.passwordScreen, phone.current());
        phone.command("Start");
        assertSame(board, phone.current());
        // Starting a new game after Quit resets the lives from 2 to 3.
        assertEquals(3, phone.midlet.lives);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndAKeyShowsTheTitle() throws Exception
    {
        startLevel(1);
        // Three falls from the start cell use up all three lives.
        phone.play("UUU");
        assertTrue(board.gameOver);
        assertEquals(0, phone.midlet.lives);
        phone.key('5');
        assertSame(phone.midlet.passwordScreen, phone.current());
    }

    @Test
    public void reachingLevel56ShowsItsPasswordUntilAKey() throws Exception
    {
        startLevel(55);
        phone.play("UUUUUUURDDDDRUUUURDDDDDRURUULURRRDLDRDRURDDLLDLLLLLDL");
        assertEquals(55, phone.get("level"));
        // The exit to level 56 (field 55) sets passwordLevel, and no soft keys are shown while it
        // is set.
        assertEquals(55, board.passwordLevel);
        assertEquals("", phone.commands());
        // Level 56 starts on a yellow block, which stays while the password is shown.
        long shown = System.currentTimeMillis();
        phone.await("the password shown for over two seconds", () -> System.currentTimeMillis() - shown > 2500);
        assertEquals(3, phone.midlet.lives);
        // Any key dismisses the password. passwordLevel goes back to 0 and Quit and Pause return.
        phone.key('0');
        assertEquals(0, board.passwordLevel);
        assertEquals("Quit Pause", phone.commands());
    }

    @Test
    public void levels1And9And59ShowHelpAtTheFoot() throws Exception
    {
        startLevel(1);
        for (int level : new int[] {1, 2, 9, 59})
        {
            board.loadLevel(level);
            phone.settle();
            boolean white = false;
            // Scans the 22 bottom rows, y 154 to 175, across all 176 columns for any pure white
            // pixel. The help is expected on every level here except 2.
            for (int y = 154; y < 176; y++)
                for (int x = 0; x < 176; x++)
                    white |= phone.pixel(x, y) == 0xffffff;
            assertEquals("help on level " + level, level != 2, white);
        }
    }

    @Test
    public void backFromAPauseByThePhoneShowsTheBoardDuringAGameAndTheTitleOtherwise() throws Exception
    {
        // The host's MIDletAccess pauses and resumes the MIDlet as the phone would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        startLevel(1);
        host.pauseApp();
        host.startApp();
        phone.settle();
        assertSame(board, phone.current());
        phone.command("Quit");
        // After Quit the title is current, and resuming keeps it.
        host.pauseApp();
        host.startApp();
        phone.settle();
        assertSame(phone.midlet.passwordScreen, phone.current());
    }
}
