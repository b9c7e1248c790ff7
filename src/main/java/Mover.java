// Mover class for Sensitive. Moves the player towards its target position.

public class Mover
    implements Runnable
{
    /**
     * Shared game canvas: this loop reads and changes its player position, target, pause and
     * game-over flags, and dirty-cell array directly.
     */
    private GameCanvas board;
    private int cellWidth, cellHeight;
    public int frameCount;
    long frameStart;
    /**
     * Sized for 256 cells, which matches the 16-by-16 grid that the row-shifted-by-four cell index
     * below addresses; clear() zeroes it.
     */
    public int[] visited = new int[256];
    private byte[] flags = new byte[256];

    public boolean stopped;
    public boolean paused;
    /**
     * Time the player became idle. Zero keeps the idle trigger below from firing, and it is set
     * only on passes where the game is over, paused or showing a password.
     */
    long idleSince;
    
    Mover(GameCanvas board, int cellWidth, int cellHeight)
    {
        this.board = board;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        stopped = false;
        paused = false;
        idleSince = 0;
        clear();
    }
    
    /**
     * Zeroes both per-cell arrays for all 256 cells; the constructor calls it so a new mover
     * starts with empty arrays.
     */
    public void clear()
    {
        for (int i = 0; i < 256; i++)
        {
            flags[i] = 0;
            visited[i] = 0;
        }
    }

    /**
     * Frame loop, roughly one pass every 50 ms until stopped is set. Each pass moves the player
     * one step, or handles idling, and then reports any arrival to the board.
     */
    public void run()
    {
        int arrived;
        int index;
        
        while (stopped == false)
        {
            frameStart = System.currentTimeMillis();
            // The board's frame counter advances on every pass, even while paused.
            board.frame++;
            arrived = 0;
            if (board.gameOver == false && paused == false && board.paused == false && board.passwordLevel == 0)
            {
                boolean moved = false;
                // The player steps one pixel per axis per pass towards the target.
                if (board.playerX < board.targetX)
                {
                    // Cell index is row times 16 plus column. With cellHeight 20 and cellWidth 16,
                    // position (35, 40) gives row 2, column 2, so the index is 2<<4|2 = 34.
                    index = (board.playerY / cellHeight) << 4 | (board.playerX / cellWidth);
                    board.playerX++;
                    // The sprite straddles two columns while moving sideways, so both its cell and
                    // the one to its right are marked for redraw.
                    board.dirtyFlags[index] = 1;
                    board.dirtyFlags[index + 1] = 1;
                    // The rectangle starts at the old x and is one pixel wider so the vacated
                    // column is also redrawn.
                    board.repaint(board.playerX - 1, board.playerY, cellWidth + 1, cellHeight);
                    moved = true;
                }
                
                // This cannot fire in the same pass as the step right, because after ++ playerX is
                // at most targetX. One pass moves at most one pixel per axis, so diagonal moves
                // step both axes.
                if (board.playerX > board.targetX)
                {
                    index = (board.playerY / cellHeight) << 4 | (board.playerX / cellWidth);
                    board.playerX--;
                    board.dirtyFlags[index] = 1;
                    board.dirtyFlags[index + 1] = 1;
                    board.repaint(board.playerX, board.playerY, cellWidth + 1, cellHeight);
                    moved = true;
                }
                
                if (board.playerY < board.targetY)
                {
                    index = (board.playerY / cellHeight) << 4 | (board.playerX / cellWidth);
                    board.playerY++;
                    board.dirtyFlags[index] = 1;
                    // Index 240 to 255 is the last row, which has no row below to mark.
                    if (index < 240) board.dirtyFlags[index + 16] = 1;
                    board.repaint(board.playerX, board.playerY - 1, cellWidth, cellHeight + 1);
                    moved = true;
                }
                
                if (board.playerY > board.targetY)
                {
                    index = (board.playerY / cellHeight) << 4 | (board.playerX / cellWidth);
                    board.playerY--;
                    board.dirtyFlags[index] = 1;
                    if (index < 240) board.dirtyFlags[index + 16] = 1;
                    board.repaint(board.playerX, board.playerY, cellWidth, cellHeight + 1);
                    moved = true;
                }
                
                if (moved)
                {
                    // Arrival is reported only on the pass whose step lands exactly on the target.
                    if (board.playerX == board.targetX && board.playerY == board.targetY)
                        arrived = 1;
                }
                else
                {
                    // Standing still still repaints the player's own cell each pass.
                    board.repaint(board.playerX, board.playerY, cellWidth, cellHeight);
        
                    // trigger the tile after standing idle for more than two seconds
                    if (idleSince != 0)
                    {
                        long millis = System.currentTimeMillis() - idleSince;
                        // Example: idleSince 10000 and now 12001 gives 2001 ms, which fires the
                        // trigger. Because idleSince is not reset here, it fires again on later
                        // idle passes.
                        if (millis > 2000)
                        {
                            // The idle trigger marks the 2 by 2 block of cells around the player as
                            // dirty, with the same last-row guards.
                            index = (board.playerY / cellHeight) << 4 | (board.playerX / cellWidth);
                            board.triggerTile();
                            board.dirtyFlags[index] = 1;
                            board.dirtyFlags[index + 1] = 1;
                            if (index < 240) board.dirtyFlags[index + 16] = 1;
                            if (index < 239) board.dirtyFlags[index + 17] = 1;
                            // Rectangle starts one pixel up and left of the player and spans two
                            // cells each way.
                            board.repaint(board.playerX - 1, board.playerY - 1, cellWidth << 1, cellHeight << 1);
                            board.serviceRepaints();
                            arrived = 2;
                        }
                    }
                }
            }
            // While the game is paused or a password is shown, the idle time starts again.
            else
                idleSince = System.currentTimeMillis();
            // Callbacks run after the movement block: true after arriving at the target, false
            // after the idle trigger.
            if (arrived == 1) board.onTileEntered(true);
            if (arrived == 2) board.onTileEntered(false);
            // Repaints are flushed every pass unless this mover is paused.
            if (!paused)
                board.serviceRepaints();
            
            // Time events
            long delay = System.currentTimeMillis() - frameStart;
            // Capping at 48 keeps the sleep at 2 ms or more. Example: 10 ms of work sleeps 40,
            // giving a 50 ms frame; 70 ms of work sleeps only 2.
            if (delay > 48) delay = 48;
            try
            {
                // An interrupt just ends the sleep early; the loop condition decides whether to
                // continue.
                Thread.sleep(50 - delay);
            }
            catch (InterruptedException e)
            { 
            }
        }
    }
}
