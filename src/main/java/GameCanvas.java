import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener {
	private Sensitive game;
	/**
	 * Height and width of the canvas as reported by the device
	 */
	private int viewWidth, viewHeight;
	/**
	 * Pixel coordinates of the center of the canvas
	 */
	private int centerX, centerY;
	/**
	 * The size of one grid cell in pixels
	 */
	private int cellWidth, cellHeight;
	/**
	 * Current cursor position in grid coordinates. The grid coordinates are the x
	 * and y pixel coordinates of the cell divided by cellWidth and cellHeight
	 * respectively.
	 */
	private int cursorCol, cursorRow;
	/**
	 * Half the width and height of a cell, used for split tiles and edge shading
	 */
	private int edgeWidth, edgeHeight;
	/**
	 * playerX and playerY are the pixel position where the player block is drawn, and targetX and
	 * targetY are that of the cursor's cell. They differ while a move is under way.
	 */
	int playerX, playerY;
	int targetX, targetY;
	private Command quitCommand;
	private Command pauseCommand;
	private Command resumeCommand;
	/**
	 * This is the 0-based level number.
	 */
	private int level;
	/**
	 * Goal steps left: one per yellow block and two per orange block. The exit works only when
	 * this reaches 0.
	 */
	private int remainingGoals;
	private Mover timer;
	boolean gameOver;
	boolean paused;
	/**
	 * A non-zero value shows the password screen; when set, it is a level number of at least 5.
	 */
	int passwordLevel;
	/**
	 * These are the green and blue levels of the player's tints; red stays at 255.
	 */
	private int[] tintLevels = {0, 128, 255};
	int frame;
	
	// Cells that have to be redrawn on the next paint
	byte[] dirtyFlags = new byte[256];
	/*
	 * Indexed by level: the position in teleportTable where the
	 * teleporter list of that level starts, or -1 if the level
	 * has no teleporters.
	 */
	private int[] teleportIndex = {
		-1, -1, -1, -1, -1, -1, -1, -1, 
		0, 22, 25, -1, -1, 28, -1, -1, 
		31, -1, -1, 35, -1, -1, -1, -1, 
		42, -1, 47, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, 50, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, 
		-1, -1, -1, -1, -1
		};
	
	/*
	 * Teleporter lists of all levels. Each entry packs the entrance
	 * row (bits 12-15), the entrance column (bits 8-11), the exit
	 * row (bits 4-7) and the exit column (bits 0-3). The value -1
	 * ends the list of a level.
	 */
	private int[] teleportTable = {
		8772, 9286, 9800, 10314, 10828, 11362, 16996, 17510, 18024, 18538, 19052, 19586, 25220,
		25734, 26146, 26660, 27174, 27688, 33322, 33836, 34370, -1, 17262, 28227, -1, 9934, 52774, -1, 22219, 52054,
		-1, 12955, 39842, 41522, -1, 8490, 10906, 30136, 37237, 39569, 47137, -1, 26019, 27852, 41836, 52325, -1,
		19379, 45899, -1, 19412, 52435, 54220, 54347, -1
	};
	
	/*
	 * Compressed level maps of 256 cells each, stored one after another.
	 * A negative byte n is followed by a tile code that fills |n| + 7 cells.
	 * A byte above 29 is a short run: 15 is taken off until it is at most 29,
	 * each step adding one cell to a run of one, and the tile code is what
	 * remains minus 15. Any other byte fills one cell. A code above 15 marks
	 * the start cell of the player; its tile is the code minus 15.
	 */
	private byte[] levelData = {
		-14, 0, 32, 30, 32, -3, 0, 32, 31, 32, -4, 0, 1, 30, 1, -5, 0, 1, 30, 1, -4, 0, 32, 31, 2,
		17, -3, 0, 33, 30, 32, -127, 0, -73, 0, 17, 2, -8, 0, 106, 4, 46, 75, -2, 1, 5, 1, 75, -4, 1, -8, 0, 33,
		-127, 0, -25, 0, 2, 1, 2, -6, 0, 1, 0, 1, -4, 0, 2, 1, 17, 1, 2, 1, 2, -2, 0, 1, 0, 1, 0, 1, 0, 1, -2, 0, 2,
		1, 2, 1, 2, 1, 2, -4, 0, 1, 0, 1, -6, 0, 2, 1, 2, 33, -127, 0, -31, 0, 31, -6, 0, 61, -4, 0, 91, -2, 0, 17,
		31, 32, 46, -1, 0, 2, 31, 32, 46, 33, 105, 91, -4, 0, 61, -6, 0, 31, -115, 0, 1, 2, 1, -7, 0, 2, 45, 61, 33,
		90, 2, 45, 1, -3, 0, 17, 2, 106, 0, 46, 2, 30, 2, 0, 106, 0, 61, 30, 32, -4, 1, 2, 90, 1, 90, 1, -1, 0, 61,
		2, 46, -1, 0, 46, 2, 61, -125, 0, 76, 2, 17, 0, 33, 61, 30, 1, 60, 32, 90, 1, 30, 1, -5, 0, 1, 30, 1, 60,
		61, 60, 1, 30, 1, 60, 1, 30, 1, 60, 1, 30, 1, 60, 1, 30, 1, 60, 1, 30, 46, -1, 6, 46, -127, 0, 30, 3, 18,
		-4, 0, -1, 1, -1, 0, 1, 8, 61, 10, 1, -1, 0, 1, 8, 61, 10, 1, -1, 0, -1, 1, -1, 0, 1, 8, 61, 10, 1, -1, 0,
		1, 8, 61, 10, 1, -1, 0, -1, 1, -127, 0, -9, 0, -5, 1, 60, -5, 1, 60, 31, 0, 1, 60, 1, 0, 31, 60, 31, 0, 91,
		0, 31, 60, 31, 0, 91, 0, 31, 60, 31, -1, 0, 31, 60, 76, 18, 3, 76, -109, 0, 11, 1, 11, 0, 11, 1, 11, 0, 11,
		2, 11, -14, 0, 11, 2, 11, 0, 11, 1, 11, 0, 11, 1, 11, -14, 0, 11, 1, 11, 0, 11, 2, 26, 0, 11, 0, 11, -14, 0,
		11, 1, 11, 0, 11, 1, 33, -127, 0, -42, 0, 31, 11, 33, 76, 90, 1, 60, 1, 45, 1, 90, 76, 6, 0, 31, 51, 1, 26,
		105, 6, 0, 1, 0, 1, -4, 0, 6, 0, 1, 0, 1, 90, 76, 6, 1, 6, 31, 90, 1, 90, 1, -1, 0, -1, 1, -85, 0, 46, -6,
		0, 6, 11, 1, -6, 0, 46, -69, 0, 61, 30, 31, -1, 0, -1, 1, -2, 0, 31, 30, 61, -1, 0, 1, 45, 76, 90, 31, 45,
		61, 17, 11, 75, 31, 45, 31, 30, 2, 105, 76, 45, 33, -43, 0, 61, -5, 0, 1, 30, 1, 45, 106, 30, 46, 6, 33, 0,
		1, 60, 31, 75, 1, 45, 1, 45, 31, 90, 1, 45, 1, 30, 31, 105, 1, 39, 2, 17, 1, 36, 46, -1, 0, 32, 0, 36, 46,
		90, 31, 6, 30, 31, 30, 1, 90, 1, 0, 1, 0, 31, 0, 46, 90, 1, 0, 1, 0, 31, 0, 46, 90, 1, 0, 1, 30, 76, 90, 1,
		0, 1, 45, 1, 30, 1, 90, 31, 81, 46, -75, 0, -7, 1, 30, 31, 2, -1, 1, 2, 31, 45, -5, 1, 75, -3, 1, 105, -1,
		1, -2, 0, 91, -4, 0, 61, -6, 0, 3, 18, -97, 0, -4, 6, 75, 6, 60, 6, 60, 6, 75, 6, 60, 6, 60, 6, 75, 81, 26,
		81, 75, 6, 60, 6, 60, 6, 75, 6, 60, 6, 60, 6, 75, -4, 6, -56, 0, 11, 33, -111, 0, -1, 1, 105, -3, 1, 75, -5,
		1, 60, 76, 3, 18, 76, 60, 76, 33, 76, 60, -5, 1, 75, -3, 1, 105, -1, 1, -78, 0, -7, 1, 30, -7, 1, 30, -7, 1,
		30, 46, 18, 3, -2, 1, 30, -7, 1, 30, -7, 1, 30, -7, 1, 30, -7, 1, 30, -7, 1, 30, -7, 1, 30, -7, 1, 30, -7,
		1, 30, -7, 1, 30, -7, 1, -32, 0, 46, -1, 0, 46, 30, 46, -1, 0, 1, 11, 1, 30, 91, 75, 91, 30, 46, -1, 0, 46,
		30, 91, 75, 46, 75, 46, -6, 0, 46, -4, 0, 46, -6, 0, 1, 11, 1, 75, 11, 32, 75, 46, 75, 2, 17, 2, -6, 0, 2,
		33, -123, 0, 31, -6, 0, 61, -4, 0, 91, -2, 0, 46, 18, 3, 46, -1, 0, 76, 36, 1, -2, 0, 91, -4, 0, 61, -6, 0,
		31, -127, 0, 90, 46, -6, 0, 46, -6, 0, 46, -6, 0, 31, 3, 18, -5, 0, 46, -6, 0, 46, -6, 0, 46, -114, 0, 26,
		6, 31, 6, 46, 6, 11, 105, 1, 30, 1, 45, 1, -1, 0, 1, 30, 1, 45, 1, -1, 0, 6, 31, 6, 46, 6, -1, 0, 1, 30, 1,
		45, 1, -1, 0, 1, 30, 11, 45, 1, -1, 0, 1, 30, 1, 45, 1, 105, 11, 6, 31, 6, 46, 6, 11, -22, 0, 11, 32, -8, 0,
		2, -8, 0, 2, 33, -81, 0, 6, 3, 18, 6, -5, 0, 6, 30, 6, -3, 0, -2, 6, 105, 6, 0, 6, 30, 6, 30, 6, 75, -7, 6,
		30, 6, 0, 6, 0, 6, 30, 6, 30, 6, 30, 6, 30, 6, 0, 6, 0, 66, 30, 6, 30, 6, 30, 51, 105, 6, 30, 6, -5, 0, 6,
		30, 6, -5, 0, 6, 30, 6, -5, 0, 66, -81, 0, 31, -6, 0, 61, -4, 0, 91, -2, 0, 17, 106, -1, 0, 2, 31, 6, 61,
		33, 105, 91, -4, 0, 61, -6, 0, 31, -127, 0, -17, 0, 31, -6, 0, 61, -4, 0, 91, -2, 0, -1, 1, 105, 106, 16,
		31, 75, -5, 1, 45, -7, 1, 30, 33, -5, 2, -127, 0, -4, 0, 3, 18, 105, 31, 75, 2, 105, 61, 60, 2, 31, 60, 91,
		45, 76, 30, 91, 0, 31, 0, -1, 1, 0, 91, 0, -1, 1, 0, 31, 30, 31, 45, 61, 60, 61, -5, 0, 31, -79, 0, 46, -6,
		0, 1, 0, 1, -4, 0, 31, 2, 61, -2, 0, 1, 0, 1, 0, 1, 0, 1, -2, 0, 61, 11, 31, 30, 17, 2, 11, 90, 1, 0, 1, -6,
		0, 46, 60, 46, -6, 0, 1, 0, 1, 90, 11, 33, 30, 31, 2, 61, -2, 0, 1, 0, 1, 0, 1, 0, 1, -2, 0, 61, 11, 31, -4,
		0, 1, 0, 1, -6, 0, 46, -92, 0, 31, 0, 106, 0, 106, 0, 61, 4, 31, 0, 106, 30, -2, 1, 0, -2, 1, 3, 18, 61, 0,
		61, 4, 91, 30, 31, 45, 76, 0, 31, 4, 1, 0, -1, 1, 45, 61, 0, 31, 4, 31, -81, 0, 106, -2, 0, 106, -2, 0, 106,
		-2, 0, 46, 11, 46, -2, 0, 46, 6, 46, -2, 0, 46, 6, 46, -2, 0, 46, 66, -11, 0, 92, -3, 0, 92, -3, 0, 32, 11,
		17, 32, -3, 0, 32, 33, 32, -3, 0, 92, -3, 0, 92, -69, 0, 46, 0, 31, -2, 0, 31, 0, 61, -2, 0, 1, 75, 106, 30,
		76, 3, 18, 30, 46, 0, 1, 30, 1, 0, 1, 45, 31, 0, 1, 0, 1, 0, 1, 30, 61, 0, 46, 0, 76, 45, 1, 0, 1, 0, 1, 0,
		61, 90, 46, 0, 46, -127, 0, -11, 0, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 45, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
		1, 0, 1, 45, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 45, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 45, 6, 1, 6,
		1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 45, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 45, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1,
		6, 3, 18, -127, 0, 0, 31, 30, 31, -3, 0, 31, 30, 31, 90, 31, 0, -1, 1, 0, 31, 30, 61, 18, 3, 31, 32, 61, 30,
		-7, 1, 75, -1, 1, -2, 0, 31, 30, 31, -1, 0, 61, 30, 61, 90, 61, 30, 61, -125, 0, 17, 31, 4, 31, 4, 31, 4,
		31, 34, 30, 31, 34, 1, 4, 31, 5, 0, 31, 0, 5, 30, 1, 0, 5, 0, 4, 30, 31, 33, 5, 60, 5, 30, 31, 4, 46, 34,
		46, 30, 31, 0, 5, 45, 35, 1, 4, 1, 0, 1, 45, 5, 0, 1, 4, 1, 4, 76, 0, 1, 30, 31, 5, 31, 4, 1, 30, 35, 30, 5,
		30, 31, 4, 1, 30, 31, 4, 31, 4, 31, -84, 0, 31, -3, 0, 91, 105, 31, 4, 6, 1, 39, 31, 105, 46, 5, 0, 106, 60,
		46, 5, 0, 1, 0, 46, 0, 1, 60, 46, 5, 0, 1, 0, 46, 0, 1, 60, 31, 0, 1, 17, 2, 1, 4, 1, 8, 0, 1, 60, 31, 30,
		32, 45, 46, 60, 1, 5, 30, 31, 45, 31, 5, 60, 31, 30, 5, 1, 45, 1, 0, 1, 60, 33, 30, 76, 6, 31, -1, 0, 1, 60,
		1, -3, 0, 91, -108, 0, 46, 45, 91, 60, 61, 0, -1, 1, 60, 106, 30, 61, 2, 17, 30, 1, 0, 46, 60, 46, 45, 106,
		30, 61, 33, 61, 0, -1, 1, 45, 46, 45, 91, -95, 0, -2, 1, 105, 1, 18, 3, 91, 105, -2, 1, 105, 61, 0, 61, 105,
		-2, 1, 105, 61, 0, 61, 105, 61, 0, 61, 105, -2, 1, -127, 0, -8, 0, 2, 18, 3, -23, 1, 0, 31, 60, 46, 60, 31,
		0, 31, 0, 31, 0, 46, 0, 31, 0, 31, 0, 31, 0, 31, 30, 31, 0, 31, 0, 31, 60, 46, 0, 31, 0, -5, 1, 60, -13, 1,
		-122, 0, -5, 1, 2, 17, 30, 61, 6, 106, 32, 30, 1, 45, 1, 60, 1, 90, 1, 45, 91, 90, 1, 45, 5, 76, 90, 1, 45,
		1, 60, 1, 90, -5, 1, 32, 30, 46, 6, -1, 1, 33, -127, 0, -21, 0, 17, 2, -5, 1, 30, 32, 31, 6, 1, 0, 31, 6,
		61, 90, 1, 60, 1, 45, 1, 90, 91, 45, 1, 90, 76, 5, 45, 1, 90, 1, 60, 1, 45, 1, 30, 32, -5, 1, 30, 33, -1, 1,
		6, 46, -91, 0, -7, 1, 30, -3, 1, 0, 46, 30, -7, 1, 30, 46, 0, -3, 1, 30, -7, 1, 30, -3, 1, 18, 3, 31, 30,
		76, 0, -1, 1, 30, -7, 1, -127, 0, -6, 0, -4, 1, 75, 46, 19, 106, 75, -1, 1, 5, 31, 75, 1, 5, -2, 1, 75, 61,
		4, 61, 33, -127, 0, -7, 0, 1, 6, 46, 6, 61, 105, 91, 30, 1, -1, 0, 91, 0, 1, -2, 0, 106, 33, -1, 0, 91, -4,
		0, 76, -5, 0, 61, -6, 0, 46, 32, -8, 0, 17, -127, 0, 60, 61, -4, 0, 91, 105, 18, 3, 46, 0, 46, -1, 0, 106,
		-2, 0, 106, -3, 0, 76, -5, 0, 61, -127, 0, 60, 91, 7, 1, -1, 0, 1, 2, 61, 2, 1, -1, 0, 31, 5, 31, 4, 31, -1,
		0, -1, 1, -1, 0, -1, 1, -1, 0, 31, 0, 3, 18, 0, 31, -1, 0, -1, 1, -1, 0, -1, 1, -1, 0, 31, 5, 31, 4, 31, -1,
		0, 1, 2, 61, 2, 1, -1, 0, 1, 9, 91, -111, 0, -4, 1, 75, 1, 0, 46, 0, 6, 1, 30, 1, 75, 46, 0, 1, 0, 76, 75,
		106, 30, 76, 30, 1, 30, 1, 0, 76, 45, 1, 3, 31, 30, 46, 45, 46, 0, 1, 18, -4, 1, 0, 46, -125, 0, 46, 0, 46,
		-1, 0, 46, 6, 76, 105, -2, 1, 105, -2, 1, 105, 61, 18, 31, 6, 1, -1, 0, 106, -3, 0, 76, -5, 0, 1, 6, 1,
		-127, 0, -10, 0, 91, 0, 61, 75, 91, 0, 31, 0, 1, 0, 46, 45, 31, 60, 1, 0, 46, 0, 31, 0, 61, 0, 31, 3, 18,
		30, 31, 0, 1, 0, 1, 30, 46, 0, 31, 0, 106, 0, 46, 30, 76, 0, 91, 0, 61, 0, 1, 0, 31, 30, 31, 75, 31, 0, 61,
		-125, 0, 18, 3, 31, 60, 46, 90, -3, 1, 105, 1, 30, 91, 105, 31, 4, 91, 90, 76, 5, 46, 105, -3, 1, 90, -2, 1,
		5, 90, 61, 4, 31, 0, 31, -79, 0, 1, -7, 0, 1, 6, 1, 30, 31, 45, 31, 60, 61, 0, 31, 30, 31, 6, 1, 60, 91, 0,
		61, 90, -2, 1, -1, 0, 46, 0, 46, 90, 61, 0, 3, 18, 76, 60, 76, 33, 0, 61, 90, 46, 0, 46, -1, 0, -2, 1, 90,
		61, 0, 91, 60, 1, 6, 31, 30, 31, 0, 61, 60, 31, 45, 31, 30, 1, 6, 1, -7, 0, 1, -44, 0, 18, 3, -7, 2, -2, 1,
		6, -1, 1, 0, 31, 0, 31, 0, 6, 0, 31, 0, 61, 0, 1, 0, 2, 0, 1, 0, 6, 0, 1, 0, 2, 0, 46, 0, 1, 45, 1, 0, 6, 0,
		1, 45, 46, 0, 1, 0, 1, 0, 1, 0, 6, 0, 1, 0, 1, 0, 1, 6, 1, 0, 1, 0, 6, 0, 1, 0, 1, 0, 1, 0, 6, 0, 1, 6, 30,
		1, 0, 6, 0, 31, 0, 31, 0, 6, 0, 1, 36, 46, 6, 61, 6, 31, 6, 31, -105, 0, 18, 3, -7, 2, 91, 6, 1, 6, 61, 6,
		31, 6, 1, 30, 1, 0, 6, 0, 6, 0, 1, 6, 0, 6, 0, 1, 6, 0, 1, 6, 1, 0, 6, 0, 6, 1, 0, 1, 0, 6, 0, 1, 6, 1, 0,
		31, 0, 6, 0, 1, 6, 1, 0, 1, 6, 0, 61, 0, 1, 0, 6, 0, 31, 0, 1, 0, 1, 0, 1, 6, 31, 0, 1, 0, 1, 0, 1, 0, 1, 6,
		0, 66, 30, 1, 6, 1, 0, 1, 6, 0, 31, 0, 1, 0, 1, 36, -4, 1, 6, 31, -127, 0, 0, 46, 105, 61, 30, 46, 0, 76, 0,
		31, 0, 1, 30, 46, 0, 31, 30, 1, 30, 1, 0, 1, 30, 1, 0, 1, 30, 1, 0, 31, 0, 1, 6, 1, 36, 1, 6, 61, 6, 31, 0,
		46, 30, 1, 0, 1, 30, 1, 0, 1, 45, 31, 36, 31, 0, 46, 6, 31, 90, 1, 0, 61, 0, 1, 75, 17, 2, 31, 0, 61, 0, 61,
		33, -110, 0, 31, 4, 31, -4, 0, 76, 105, 17, 2, -4, 1, 45, 61, 5, 46, 4, 61, 45, 31, 5, -1, 1, 5, 1, 45, -2,
		1, 5, 1, 33, 105, 31, 4, 31, -4, 0, 76, -127, 0, -5, 0, 33, 31, -7, 0, 31, 105, 61, 45, 1, -1, 0, 1, 30, 1,
		45, 1, 45, 61, 0, -1, 1, 45, 61, 30, 61, 0, 31, 45, 106, 30, 61, 30, 46, 0, 31, 0, 61, 30, 1, 0, 17, 2, 0,
		46, 30, 106, -122, 0, 61, 0, 1, 36, 1, 30, 6, 0, 61, 0, 1, 6, 31, 0, 31, 0, 1, 36, 1, 0, 1, 17, 0, 61, 30,
		46, 0, 1, 0, 1, 6, -8, 0, 1, -8, 0, 1, 30, 46, 45, 31, 51, 76, 6, 0, 1, 6, 1, 0, 1, 0, 1, 45, 46, 0, 1, 0,
		91, 51, 31, 6, 33, 1, -118, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 3, 18, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1,
		4, 1, 4, 1, 4, 1, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1,
		4, 1, 0, 1, 4, 1, 4, 1, 4, 0, 4, 1, 4, 1, 4, 1, 4, 1, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 30, 4,
		1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, -127, 0, -22, 0, 61, -5, 0, -1, 1, -1, 0, -1, 1, -1, 0, 61, 0, 76,
		90, 91, 0, 46, 90, 1, 30, 31, 30, 46, 90, 1, 0, 91, -1, 0, 18, 3, 1, -91, 0, 61, -5, 0, 31, 0, 1, -2, 0, 46,
		0, 1, 0, 1, 0, 46, 30, 16, 46, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 60, 61, 0, 1, 0, 1, 0, 1, 0, 1, 60, 91, 0, 46,
		0, 1, 60, 31, -2, 0, 1, 60, 31, -2, 0, 1, -8, 0, 1, -6, 0, 33, 1, -127, 0, -10, 0, 61, -4, 0, 91, -2, 0, -1,
		1, -1, 0, -1, 1, 105, -3, 1, 90, -3, 1, 90, 61, 18, 3, 61, -127, 0, -44, 0, -2, 1, 105, 6, 1, 30, 31, 30, 1,
		105, 6, 31, 30, 61, 105, 1, 0, 46, 6, 46, 105, 61, 30, 1, 0, 1, 105, 46, 30, 1, 6, 31, 105, 1, 0, 31, 0, 61,
		105, 106, 3, 18, -59, 0, 17, 2, 31, 13, 1, 14, 1, 12, 31, 33, -127, 0, -103, 0, 31, 12, 31, 0, 31, 13, 31,
		75, 31, 12, 31, 0, 31, 13, 31, 75, 28, 13, 1, 43, 14, 36, 1, 43, 75, 31, 13, 31, 0, 31, 12, 31, 75, 31, 13,
		31, 0, 31, 12, 31, -8, 0, 33, -127, 0, -41, 0, 1, 28, 13, 1, 43, 31, -1, 0, 1, 14, 31, 14, 31, 14, -1, 0,
		12, 1, 42, 1, 42, 13, -1, 0, 1, 6, 31, 5, 31, 6, -1, 0, 12, 43, 1, 43, 1, 12, -1, 0, 1, 14, 31, 14, 31, 14,
		-1, 0, 12, 1, 42, 6, 42, 1, -6, 0, 33, -95, 0, 17, 31, 13, 14, 12, 31, 2, 31, 13, 14, 45, 1, 45, 12, 45, 1,
		45, 12, 45, 1, 45, 1, 45, 1, 45, 1, 45, 12, 45, 1, 45, 13, 45, 1, 45, 14, 13, 31, 2, 31, 12, 14, 12, 31, 2,
		45, 13, 45, 1, 45, 13, 45, 1, 45, 1, 45, 1, 45, 1, 45, 1, 45, 1, 45, 13, 45, 1, 45, 12, 45, 2, 31, 13, 14,
		12, 31, 2, 31, 12, 14, 45, 1, 45, 13, 45, 1, 45, 13, 45, 1, 45, 1, 45, 1, 45, 1, 45, 13, 45, 1, 45, 13, 45,
		1, 45, 14, 12, 31, 2, 31, 12, 14, 12, 31, 33, -43, 0, 1, 18, 3, 31, -4, 0, 1, 45, 46, -2, 0, 1, 60, 31, -2,
		0, 91, -3, 0, 31, 0, 106, 90, 31, 0, 1, 75, 61, 45, 61, 0, 31, 30, 61, 45, 106, 30, 31, 6, 31, 30, 31, 30,
		61, 0, 1, 0, 1, 0, 1, 30, 91, 0, 46, 0, 1, 0, 1, 30, 91, 30, 61, 0, 1, -3, 0, 1, 60, 1, -3, 0, 91, -31, 0,
		61, -4, 0, 1, 6, 31, 36, -2, 0, 1, 6, 1, 30, 74, 105, 31, 45, 59, -1, 0, 12, 13, -7, 0, 31, 45, 48, -1, 0,
		1, 6, 1, 30, 48, 18, -1, 0, 1, 6, 31, 6, 1, -4, 0, 61, -125, 0, 33, 30, 31, 28, 31, 12, 31, 13, 31, 12, 31,
		30, 31, 13, 31, 12, 31, 13, 31, 12, 31, 30, 42, 14, 43, 14, 42, 14, 43, 14, 42, 30, 31, 12, 31, 13, 31, 12,
		31, 13, 31, 30, 31, 12, 31, 13, 31, 12, 31, 13, 31, 30, 43, 14, 42, 14, 43, 14, 42, 14, 43, 30, 31, 13, 31,
		12, 31, 13, 31, 12, 31, 30, 31, 13, 31, 12, 31, 13, 31, 12, 31, 30, 42, 14, 43, 14, 42, 14, 43, 14, 42, 30,
		31, 12, 31, 13, 31, 12, 31, 13, 31, 30, 31, 12, 31, 13, 31, 12, 31, 13, 31, -95, 0, 31, 13, 31, -4, 0, 31,
		14, 31, 105, 17, 2, -4, 1, 45, 61, 12, 1, 0, 1, 12, 31, 14, 1, 45, 1, 14, 13, 46, 0, 61, 13, 1, 45, -2, 1,
		13, 1, 33, 105, 31, 12, 31, -4, 0, 31, 14, 31, -114, 0, 46, -6, 0, 1, 0, 1, -4, 0, 12, 1, 36, 31, 12, -2, 0,
		12, 30, 14, 30, 12, -2, 0, 12, 31, 36, 1, 12, -4, 0, 1, 0, 1, -6, 0, 31, 18, 3, 31, -6, 0, 1, 0, 1, -4, 0,
		13, 31, 0, 6, 1, 13, -2, 0, 13, 0, 6, 14, 6, 0, 13, -2, 0, 13, 1, 6, 0, 31, 13, -4, 0, 1, 0, 1, -6, 0, 46,
		-49, 0, 46, 30, 46, 30, 46, 45, 46, 12, 14, 46, 42, 46, 45, 46, 42, 46, 12, 14, 46, 45, 57, 45, 13, 28, 45,
		58, 45, 46, 30, 46, 43, 46, 45, 46, 30, 46, 43, 46, 45, 14, 31, 30, 46, 30, 46, 45, 43, 45, 42, 45, 42, 45,
		46, 43, 31, 6, 14, 12, 46, 45, 46, 43, 46, 42, 46, 45, 46, 0, 61, 0, 12, 46, 45, 33, -71, 0, 33, 31, 13, 31,
		0, 91, 30, 32, 60, 76, 30, 1, 30, 32, -3, 1, 0, 1, 30, 17, 2, 30, 46, 30, 12, 31, 0, 1, 30, 32, 46, 0, 76,
		12, 0, 1, 30, 32, 105, 46, 0, 1, 30, 32, 31, 12, 1, 0, 76, 0, 1, 30, 32, 45, 1, 0, 13, 30, 1, 10, 0, 1, 30,
		32, 1, 0, 31, 0, 76, 0, 1, 30, 1, 0, 31, 8, 0, 91, 0, 1, 30, 1, 0, 1, 12, 1, 0, 13, 30, 1, 14, 1, 0, 1, 30,
		1, 0, 46, 0, 1, 0, 61, 0, 1, 30, 46, 14, 46, 0, 91, -43, 0, 18, 91, -2, 0, 3, 61, 6, 1, -6, 0, 36, 45, 1,
		11, 1, 105, 36, 45, 46, 6, 1, 75, 1, 6, 60, 31, 0, 31, 75, 31, 60, 31, 0, 31, 75, 31, 60, 31, 0, 31, 75, 31,
		60, 31, 0, 31, 75, 31, 60, 31, 0, 31, 75, 31, 60, 1, 6, 46, 75, 31, 75, 1, 6, 11, 90, 41, -49, 0, 46, 90,
		77, 30, 46, 75, -2, 2, 31, 75, 51, 31, 6, 1, 0, 51, 60, 6, 1, 6, 46, 6, 31, 51, 60, 6, 1, 36, 46, 6, 46, 6,
		60, 36, 61, 81, 105, 106, 6, 60, 81, 2, 51, 2, 6, 60, 111, 2, 51, 2, 30, 6, 31, 96, 77, 30, 6, 46, 0, 32, 6,
		32, 18, 32, 3, 2, 36, 31, 0, 6, -3, 2, 36, 30, 51, -2, 2, 36, 0, 51, 107, 90, 6, 30, 62, -36, 0, 14, 1, 12,
		0, 46, 13, 31, 90, 46, 0, 91, 105, 1, 51, 1, -6, 0, 1, 6, 1, 0, 46, -1, 0, 31, 6, 1, 0, 46, 105, 1, 13, 1,
		3, 18, 0, 1, 12, -1, 0, 13, 1, 0, 33, 1, 12, 1, 105, 46, 0, 1, 6, 31, -1, 0, 46, 0, 1, 6, 1, -6, 0, 1, 51,
		1, 105, 91, 0, 46, 90, 31, 12, 46, 0, 13, 1, 14, -47, 0, 1, 60, 91, 75, 12, 60, 13, 60, 13, 45, 1, 13, 14,
		13, 31, 13, 2, 13, 31, 12, 14, 12, 1, 45, 12, 60, 13, 60, 13, 75, 1, 60, 1, 60, 1, 75, 1, 60, 1, 60, 1, 75,
		12, 60, 12, 60, 13, 45, 1, 12, 2, 12, 31, 13, 18, 12, 31, 12, 2, 13, 1, 0, 1, 0, 12, 60, 13, 60, 12, 0, 1,
		0, 1, 0, 1, 60, 1, 60, 1, 0, 1, 0, 1, 0, 1, 60, 1, 60, 1, 0, 1, 0, 1, 0, 13, 60, 13, 60, 12, 0, 1, 0, 1, 12,
		14, 12, 31, 13, 2, 13, 31, 13, 14, 13, 1, 45, 13, 60, 13, 60, 12, 75, 91, 60, 1, -12, 0, 17, 30, 14, 13, 30,
		14, 13, 1, 0, 33, 45, 13, 0, 1, 12, 31, 0, 12, 0, 1, 0, 31, 45, 13, 0, 12, 30, 1, 0, 12, 0, 13, 0, 31, 45,
		43, 6, 58, 0, 42, 13, 0, 31, 75, 42, 6, 58, 12, 13, 0, 31, 60, 31, 0, 6, 30, 13, 12, 43, 0, 1, 60, 46, 6, 0,
		1, 13, 42, 6, 13, 12, 60, 31, 0, 12, 0, 61, 12, 13, 12, 45, 31, 6, 12, 1, 30, 46, 12, 13, 12, 45, 1, 0, 12,
		75, 1, 6, 12, 13, 12, 45, 1, 0, 31, 30, 1, 12, 36, 0, 13, 12, 45, 13, 30, 1, 30, 1, 0, 43, 0, 13, 12, 45,
		14, 57, 30, 1, 12, 14, 30, 14, 12, -50, 0, 31, -7, 0, 31, -6, 0, 61, -5, 0, 6, 46, -4, 0, 1, 6, 61, 75, 1,
		6, 61, 6, 106, 6, 1, 0, 1, 6, 46, 6, 91, 6, 1, 45, 61, 6, 3, 18, 76, 75, -3, 1, 90, -3, 1, 75, -5, 1, 60,
		61, 60, 61, 45, 36, 1, -1, 0, 1, 36, 30, 1, -5, 0, 1, -65, 0, 31, -6, 0, 61, -4, 0, 91, -2, 0, -1, 1, 105,
		1, 17, 31, 36, 61, 90, 1, 2, 31, 36, 46, 33, 90, -1, 1, -2, 0, 91, -4, 0, 61, -6, 0, 31, -117, 0, 91, -2, 0,
		91, 33, -1, 0, 31, -7, 0, 31, 0, 17, 61, -1, 0, 31, 0, 76, -1, 0, 31, 60, 31, -1, 0, -1, 1, -2, 0, 91, -127,
		0, 60, 91, -2, 0, 1, 2, 61, 2, 1, -1, 0, 31, 60, 31, -1, 0, -1, 1, -1, 0, -1, 1, -1, 0, 31, 60, 31, -1, 0,
		31, 60, 31, -1, 0, 18, 3, 60, 31, -127, 0, 45, 46, 2, 31, -2, 0, 31, 2, 76, -1, 0, 31, 0, 31, 0, 31, -1, 0,
		31, 0, 31, 0, 31, -1, 0, 31, 0, 31, 0, 31, -1, 0, 31, 60, 31, -1, 0, 31, 60, 31, -1, 0, 33, 60, 17, 1, -127,
		0, 45, 106, -1, 0, 1, 2, 91, -1, 0, 31, -7, 0, -1, 1, -1, 0, 106, 17, -1, 0, 31, -7, 0, -1, 1, -2, 0, 76,
		33, -127, 0, -46, 0, 33, -7, 0, 2, 17, -127, 0, -47, 0, 91, -2, 0, 31, 18, 3, 61, -1, 0, 31, 60, 31, -1, 0,
		31, 60, 31, -1, 0, 31, 60, 31, -1, 0, 31, 60, 31, -1, 0, -1, 1, -2, 0, 91, -127, 0, 45, 31, 60, 33, -1, 0,
		31, 60, 31, -1, 0, 1, 17, 60, 31, -1, 0, 31, 45, 31, -2, 0, 31, 30, 31, -3, 0, 31, 0, 31, -4, 0, 61, -5, 0,
		46, -127, 0, -1, 0, 106, -1, 0, 1, 33, 76, -1, 0, 31, -7, 0, -1, 1, -1, 0, 1, 2, 91, -1, 0, 31, -7, 0, -1,
		1, -2, 0, 91, 17, -127, 0, 30, 106, -2, 0, -1, 1, -1, 0, 31, 60, 1, 17, -1, 0, -1, 1, -1, 0, 106, -2, 0, 31,
		30, 31, -3, 0, 31, 45, 31, -2, 0, 31, 60, 33, -61, 0
	};
	/**
	 * This bounds the decoder's reads; reaching it makes loadLevel fall back to the first map.
	 */
	private int levelDataLength = levelData.length;
	
	/**
	 * The game board of 16x16 cells in row-major order. Each entry is a tile code.
	 * 
	 * The codes:
	 * 
	 * <ul> 
	 * <li> 0 empty space; rolling onto it costs a life
	 * <li> 1 yellow block, removed when rolled over
	 * <li> 2 white block
	 * <li> 3 purple exit
	 * <li> 4 horizontal stripes, no moving up or down
	 * <li> 5 vertical stripes, no moving left or right
	 * <li> 6 orange block, turns yellow when rolled over
	 * <li> 7 arrow pushing right
	 * <li> 8 arrow pushing down
	 * <li> 9 arrow pushing left
	 * <li> 10 arrow pushing up
	 * <li> 11 green teleporter
	 * <li> 12 black toggle block, empty; rolling onto it costs a life
	 * <li> 13 gray toggle block, solid
	 * <li> 14 cyan switch, flips the toggle blocks
	 * </ul>
	 */
	private byte[] board = new byte[256];
	
	/**
	 * Set up the bordered board, the commands and the timer thread
	 */
	public GameCanvas(Sensitive s) {
		game = s;
		
		frame = 0;
		viewWidth = getWidth();
		viewHeight = getHeight();
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
		
		for(int y = 0; y < 16; y++)
			 for(int x = 0; x < 16; x++) {
				 // The default board is a yellow ring on rows and columns 1 and 14 and empty
				 // elsewhere; loadLevel overwrites all 256 cells.
				 board[(y << 4) | x] = (byte) ((x == 1 || x == 14 || y == 1 || y == 14) ? 1 : 0);
			 }

		// This uses integer division. A 176-pixel-wide canvas gives 11-pixel cells and 5-pixel
		// halves, so the two halves of a split tile cover 10 of the 11 pixels.
		cellWidth = viewWidth / 16;
		cellHeight = viewHeight / 16;
		edgeWidth = viewWidth / 32;
		edgeHeight = viewHeight / 32;
		passwordLevel = 0; // no password screen
  
		quitCommand = new Command("Quit", Command.CANCEL, 1);
		pauseCommand = new Command("Pause", Command.OK, 1);
		resumeCommand = new Command("Resume", Command.OK, 1);
		addCommand(quitCommand);
		addCommand(pauseCommand);
		setCommandListener(this);
  
		// The thread is started here; stopGame sets its stopped flag.
		timer = new Mover(this, cellWidth, cellHeight);
		new Thread(timer).start();
	}
	
	/**
	 * Decode the given level (counted from 1) from levelData into
	 * the board and reset the game state. Restarts the idle timestamp.
	 */
	public void loadLevel(int level) {
		 remainingGoals = 0;
		 // This converts the level to 0-based; the map of level n starts at decoded cell n * 256.
		 level--;
		 // The timer stays paused from here until the new board, the positions and idleSince are
		 // all in place.
		 timer.clear();
		 // Pause the timer while the level loads
		 timer.paused = true;
		 playerX = 0;
		 targetX = 0;
		 targetY = 0;
		 playerY = 0;
		 for (int z = 0; z < 256; z++) {
		   dirtyFlags[z] = 0;
		 }
		 // With every flag cleared, a paint flushed here draws no board cell.
		 serviceRepaints();
		 // j reads levelData, k counts decoded cells across all maps, and cell counts the cells
		 // written into board.
		 int j = 0, k = 0, cell = 0;
		
		 for (; cell < 256; ) {
			 // If the data ends before 256 cells of the wanted map are stored, decoding restarts
			 // at the first map. level becomes 0, and this.level is set from it below.
			 if (j >= levelDataLength) {
				level = 0; // we have run off end of level definition
				j = k = cell = 0; // reset it to level 0
			 }
		     // This branch is taken only when a tile code byte still follows the count.
		     if (levelData[j] < 0 && j < levelDataLength - 1) {
		        // The pre-increment moves j onto the tile code that follows the count byte, and
		        // the j++ after the loop steps past it. A count byte of -14 gives 14 + 7 = 21
		        // cells, and -127 gives 134. Cells before this level's start still advance k, so a
		        // run that spans two maps is split where the wanted map begins.
		        for (int count = Math.abs(levelData[j]) + 7, value = levelData[++j]; count != 0 && cell < 256; count--) {
		        	// k counts decoded cells from the start of all maps, and only cells from level
		        	// * 256 onward are stored. Loading 0-based level 2 skips the first 512 decoded
		        	// cells.
		        	if (k >= level << 8) {
		        		board[cell++] = (byte) value;
		          }
		          k++;
		        }
		        j++;
		     } else {
		        byte code = levelData[j];
				// This is a short run: each step takes 15 off and adds one cell. A byte of 46
				// becomes 31 and then 16, a run of three, and 16 - 15 leaves tile 1. The result is
				// always 0 to 14, so a short run never carries a start marker.
				if (code > 29) {
				   byte runLength = 1;
				   while (code > 29) {
				      code = (byte) (code - 15);
				      runLength = (byte) (runLength + 1);
				   }
				   code = (byte) (code - 15);
				   for (; runLength > 0 && cell < 256; runLength = (byte) (runLength - 1)) {
				 	  if (k >= level << 8) {
				  	     board[cell++] = code;
				  	  }
				  	  k++;
				   }
				   j++;
				} else {
					// A byte from 0 to 29 fills one cell. Values 16 to 29 are start markers,
					// unpacked in the pass below.
					if (k >= level << 8) {
						board[cell++] = code;
					}
					k++;
					j++;
				}
		     }
		 }
		 // The second pass flags every cell for redraw, turns a start marker into its tile and
		 // counts goals. A yellow block needs one pass over it and an orange block two (orange to
		 // yellow, then yellow to empty), hence the 1 and the 2. With several markers the last in
		 // row order wins; with none, the cursor keeps its previous cell.
		 for (int row = 0; row < 16; row++) {
			 for (int col = 0; col < 16; col++) {
			     dirtyFlags[(row << 4) | col] = 1;
			     byte tile = board[(row << 4) | col];
			     if (tile > 15) {
			        cursorCol = col;
			        cursorRow = row;
			        tile = (byte) (tile - 15);
			     }
			     if (tile == 1) {
			        remainingGoals++;
			     }  
			     if (tile == 6) {
			        remainingGoals += 2;
			     }
			     board[(row << 4) | col] = tile;
			 }
		}
		// Player and target start equal, which keyPressed requires before it accepts a move.
		targetX = playerX = cursorCol * cellWidth;
		targetY = playerY = cursorRow * cellHeight;
		this.level = level;
		gameOver = false;
		paused = false;
		// idleSince is set before the timer is unpaused.
		timer.idleSince = System.currentTimeMillis();
		timer.paused = false;
		repaint();
	 }
	 
	/**
	 * Handle the Quit, Pause and Resume commands.
	 */
	public void commandAction(Command c, Displayable d) {
		// Quit hands control over to game.showPasswordScreen().
		if (c == quitCommand) {
			game.showPasswordScreen();
		}
		
		// Pause and Resume swap places, so only one of them is on the canvas at a time.
		if (c == pauseCommand) {
			paused = true;
			removeCommand(pauseCommand);
			addCommand(resumeCommand);
			repaint();
		}
		// A paused paint blanks the screen and paint redraws only flagged cells, so every cell is
		// flagged before resuming.
		if (c == resumeCommand) {
			paused = false;
			removeCommand(resumeCommand);
			addCommand(pauseCommand);
			 for (int z = 0; z < 256; z++) {
				 dirtyFlags[z] = 1;
			 }
			repaint();
		}
	}
	
	/**
	 * This draws a bevelled tile: the fill is 3/4 of the colour, the top and left edges are full
	 * colour, and the bottom and right edges are 1/4. For 255, the fill is 191 and the shadow 63.
	 */
	private void drawTile
			(Graphics g, int x, int y, int width, int height, int red, int green, int blue) {
		    g.setColor(red * 3 / 4, green * 3 / 4, blue * 3 / 4);
		    g.fillRect(x, y, width, height);
		    g.setColor(red, green, blue);
			g.drawLine(x, y, (x + width) - 1, y);
		    g.drawLine(x, y, x, (y + height) - 1);
		    g.setColor(red >> 2, green >> 2, blue >> 2);
		    g.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
			g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 1);
	}
	
	/**
	* Draw the animated player block with its upper left corner at the
	* given pixel position
	*/
	private void drawPlayer(Graphics g, int x, int y) {
		// The tint index changes every 16 frames and cycles through 0, 1 and 2.
		int tint = (frame >> 4) % 3;
		// Up to three nested rectangles are drawn, inset 1, 2 and 4 pixels, each in the next tint
		// so the colours rotate. With 11-pixel cells the widths are 9, 7 and 3.
		x++;
		y++;
		int width = cellWidth - 2;
		int height = cellHeight - 2;
		g.setColor(255, tintLevels[tint], tintLevels[tint]);
		g.fillRect(x, y, width, height);
		// Small cells stop early, so the next width never drops to zero or below.
		if (width <= 2)
			return;
		
		tint = (tint + 1) % 3;
		x++;
		y++;
		width -= 2;
		height -= 2;
		g.setColor(255, tintLevels[tint], tintLevels[tint]);
		g.fillRect(x, y, width, height);
		if (width <= 4)
			return;
		
		tint = (tint + 1) % 3;
		x += 2;
		y += 2;
		width -= 4;
		height -= 4;
		g.setColor(255, tintLevels[tint], tintLevels[tint]);
		g.fillRect(x, y, width, height);
	}
	
	/**
	 * Update the tile the cursor is leaving: a yellow block is
	 * removed and an orange block turns yellow
	 */
	void triggerTile() {
		// This is called before the cursor changes, so z is the cell being left.
		int z = (cursorRow << 4) | cursorCol;
		if (board[z] == 1) {
			remainingGoals--;
			board[z] = 0;
			// Empty cells shade themselves from their upper-left, left and upper neighbours, so
			// removing a block also flags the cells right, below and below-right of it. The guards
			// keep z + 16 and z + 17 within the 256 cells.
			dirtyFlags[z] = 1;
			dirtyFlags[z + 1] = 1;
			if (z < 240) {
				dirtyFlags[z + 16] = 1;
			}
			if (z < 239) {
				dirtyFlags[z + 17] = 1;
			}
			// This repaints the 2 x 2 cell area those flags cover.
			repaint(cursorCol * cellWidth, cursorRow * cellHeight, cellWidth << 1, cellHeight << 1);
		}
		// Tested after the yellow case, so an orange block turned yellow here stays until the
		// cursor leaves it again.
		if (board[z] == 6) {
			remainingGoals--;
			// Yellow and orange both count as solid for the shading, so only this cell changes.
			board[z] = 1;
			dirtyFlags[z] = 1;
			repaint(cursorCol * cellWidth, cursorRow * cellHeight, cellWidth, cellHeight);
		}
	}
	
	/**
	 * Act on the tile the cursor has reached: lose a life,
	 * leave through the exit, follow an arrow or flip the
	 * toggle blocks. Resets the idle timestamp.
	 * 
	 * @param toggled whether a cyan switch should flip
	 * the toggle blocks
	 */
	void onTileEntered(boolean toggled) {
		timer.idleSince = System.currentTimeMillis();
		switch (board[(cursorRow << 4) | cursorCol]) {
			case 0: // Empty space
			case 12: // Black toggle block
				// One life is taken here, and paint draws one block per life left in the top-left corner.
				game.lives--;
				if (game.lives == 0) {
					for (int z = 0; z < 256; z++) {
						dirtyFlags[z] = 1;
					}
					gameOver = true;
					repaint();
					// This draws the game-over screen at once rather than waiting for the next
					// paint cycle.
					serviceRepaints(); // redraw now
				} else {
					// level is 0-based and loadLevel takes a 1-based number, so level + 1 restarts
					// the current level.
					loadLevel(level + 1);
					repaint();
				}
				break;

				case 3: // Exit level
					if (remainingGoals == 0) {
					 // level + 2 loads the next level. Afterwards, level holds the new 0-based
					 // level.
					 loadLevel(level + 2);
					 // A password is shown every fifth level from 5 on. paint reads passwords from
					 // passwordLevel - 5 to passwordLevel - 1, so passwordLevel must be at least
					 // 5; for level 10 it shows characters 5 to 9.
					 if ((level % 5) == 0 && level != 0) {
						// Show the password screen for this level
						removeCommand(quitCommand);
						// keyPressed adds both commands back when the password screen is
						// dismissed.
						removeCommand(pauseCommand);
						passwordLevel = level;
					}
					repaint();
				}
				break;

			case 7: // Arrow right
				// Arrows push the cursor one more cell through the same move rules, so edges and
				// stripes still stop it.
				moveRight();
				break;

			case 8: // Arrow down
				moveDown();
				break;

			case 9: // Arrow left
				moveLeft();
				break;

			case 10: // Arrow up
				moveUp();
				break;
				
			case 14: // Cyan switch
				// The two cases are exclusive, so each toggle cell flips once per press.
				// Neighbours are flagged as in triggerTile because black toggles are shaded like
				// empty space.
				if (toggled) {
					for (int pos = 0; pos < 256; pos++) {
						if (board[pos] == 12) {
							// Black toggle becomes solid
							int col = pos & 0xf;
							int row = (pos & 0xf0) >> 4;
							board[pos] = 13;
							dirtyFlags[pos] = 1;
							dirtyFlags[pos + 1] = 1;
							if (pos < 240) {
								dirtyFlags[pos + 16] = 1;
							}
							if (pos < 239) {
								dirtyFlags[pos + 17] = 1;
							}
							repaint(col * cellWidth, row * cellHeight, cellWidth << 1, cellHeight << 1);
						} else if (board[pos] == 13) {
							// Solid toggle becomes empty
							int col = pos & 0xf;
							int row = (pos & 0xf0) >> 4;
							board[pos] = 12;
							dirtyFlags[pos] = 1;
							dirtyFlags[pos + 1] = 1;
							if (pos < 240) {
								dirtyFlags[pos + 16] = 1;
							}
							if (pos < 239) {
								dirtyFlags[pos + 17] = 1;
							}
							repaint(col * cellWidth, row * cellHeight, cellWidth << 1, cellHeight << 1);
						}
					}
				}
				break;
		default:
			break;
		}
	}
	
	/**
	 * Move the cursor left
	 */
	void moveLeft() {
		// Stripes of code 5 block horizontal moves both out of and into a cell.
		if (cursorCol > 0) {
			if (board[(cursorRow << 4) | cursorCol] == 5) // stripe
			 {
				 return;
			 }
			 // Subtraction binds before |, so this is the left neighbour; cursorCol > 0 keeps it
			 // in the same row.
			 if (board[(cursorRow << 4) | cursorCol - 1] == 5) // stripe
			 {
				 return;
			 }
			// This acts on the cell being left, before the cursor changes.
			triggerTile();
			// player keeps the old cell, where the block is still drawn, and target gets the new
			// one. keyPressed refuses further moves until the two are equal again.
			playerX = cursorCol * cellWidth;
			playerY = cursorRow * cellHeight;
			cursorCol--;
			targetX = cursorCol * cellWidth;
			targetY = cursorRow * cellHeight;
		}
	}
	
	/**
	 * Move the cursor right
	 */
	void moveRight() {
		if (cursorCol < 15) {
			if (board[(cursorRow << 4) | cursorCol] == 5)  // stripe
			 {
				 return;
			 }
			 // Addition binds before |; cursorCol < 15 keeps the right neighbour in the same row.
			 if (board[(cursorRow << 4) | cursorCol + 1] == 5) // stripe
			 {
				 return;
			 }
			triggerTile();
			playerX = cursorCol * cellWidth;
			playerY = cursorRow * cellHeight;
			cursorCol++;
			targetX = cursorCol * cellWidth;
			targetY = cursorRow * cellHeight;
		}
	}

	/**
	 * Move the cursor up
	 */
	void moveUp() {
		// Stripes of code 4 block vertical moves both out of and into a cell.
		if (cursorRow > 0) {
			if (board[(cursorRow << 4) | cursorCol] == 4) // stripe
			 {
				 return;
			 }
			 if (board[((cursorRow - 1) << 4) | cursorCol] == 4) // stripe
			 {
				 return;
			 }
			triggerTile();
			playerX = cursorCol * cellWidth;
			playerY = cursorRow * cellHeight;
			cursorRow--;
			targetX = cursorCol * cellWidth;
			targetY = cursorRow * cellHeight;
		}
	}
	
	/**
	 * Move the cursor down
	 */
	void moveDown() {
		if (cursorRow < 15) {
			if (board[(cursorRow << 4) | cursorCol] == 4)  // stripe
			 {
				 return;
			 }
			 if (board[((cursorRow + 1) << 4) | cursorCol] == 4) // stripe
			 {
				 return;
			 }
			triggerTile();
			playerX = cursorCol * cellWidth;
			playerY = cursorRow * cellHeight;
			cursorRow++;
			targetX = cursorCol * cellWidth;
			targetY = cursorRow * cellHeight;
		}
	}

	/**
	 * Handle keyboard events
	 */
	protected void keyPressed(int key) {
		// Any key leaves the password screen
		if (passwordLevel > 0) {
			// On the password screen, any key only dismisses it and is not used as a move. The
			// commands removed when the screen was shown come back, and the whole board is redrawn
			// at once.
			addCommand(quitCommand);
			addCommand(pauseCommand);
			passwordLevel = 0;
			for (int z = 0; z < 256; z++) {
				dirtyFlags[z] = 1;
			}
			repaint();
			serviceRepaints();
			return;
		}
		
		// While paused, only the commands act.
		if (paused) {
			return;
		}
		
		if (gameOver) {
			// After game over, any key leads to the password screen.
			game.showPasswordScreen();
		} else {
		   // Key 1 on a green teleporter
		   if (key == KEY_NUM1 && level < 70 && board[(cursorRow << 4) | cursorCol] == 11 && teleportIndex[level] != -1) {
		      // The level < 70 test is evaluated before teleportIndex[level] is read.
		      int oldPos = (cursorRow << 4) | cursorCol;
		      // The old cell and its four neighbours are flagged, and the repaint rectangle
		      // extends one pixel past the cell on each side.
		      dirtyFlags[oldPos - 16] = 1;
		      dirtyFlags[oldPos - 1] = 1;
		      dirtyFlags[oldPos] = 1;
		      dirtyFlags[oldPos + 1] = 1;
		      dirtyFlags[oldPos + 16] = 1;
		      repaint((cursorCol * cellWidth) - 1, (cursorRow * cellHeight) - 1, cellWidth + 2, cellHeight + 2);
		      // Find exit
		      for (int entry = teleportIndex[level]; teleportTable[entry] != -1; entry++) {
		    	 // This scans the level's list up to its -1 end marker. For example, 0x1234 enters
		    	 // at row 1, column 2 and leaves at row 3, column 4. Entries stay below 65536, so
		    	 // >> 12 alone yields the row. If no entrance matches, the cursor stays where it
		    	 // is.
		    	 int teleEntranceCol = teleportTable[entry] >> 8 & 0xf;
		    	 int teleEntranceRow = teleportTable[entry] >> 12;
		    	 if (cursorCol == teleEntranceCol && cursorRow == teleEntranceRow) {
		    		// Found exit. now move the cursor
		    		 cursorCol = teleportTable[entry] & 0xf;
				     cursorRow = (teleportTable[entry] >> 4) & 0xf;
				     break; // found exit
		    	 }
		      }
			  int newPos = (cursorRow << 4) | cursorCol;
		      // Player and target are set together, so the jump is not animated and the next move
		      // is accepted at once.
		      playerX = cursorCol * cellWidth;
		      playerY = cursorRow * cellHeight;
		      targetX = cursorCol * cellWidth;
		      targetY = cursorRow * cellHeight;
		      // Show new location
		      dirtyFlags[newPos - 16] = 1;
		      dirtyFlags[newPos - 1] = 1;
		      dirtyFlags[newPos] = 1;
		      dirtyFlags[newPos + 1] = 1;
		      dirtyFlags[newPos + 16] = 1;
		      repaint((cursorCol * cellWidth) - 1, (cursorRow * cellHeight) - 1, cellWidth + 2, cellHeight + 2);
		   }

	      // A move starts only when player equals target, that is, when no earlier move is still
	      // under way.
	      switch (getGameAction(key)) {
		      case UP:
		        if (targetX == playerX && targetY == playerY) {
		           moveUp();
		        }
			    break;
			  case DOWN:
			    if (targetX == playerX && targetY == playerY) {
			           moveDown();
			    }
				break;
			  case RIGHT:
		         if (targetX == playerX && targetY == playerY) {
		            moveRight();
		         }
				 break;     
			  case LEFT:
				 if (targetX == playerX && targetY == playerY) {
					  moveLeft();
				 }
				 break; // LEFT
			  default: break;
			  }
			} 
	}
	
	/**
	 * Draw the board
	 */
	protected void paint(Graphics g) {
		int x, pos;
		int g_clipX = g.getClipX();
		int g_clipY = g.getClipY();
		int g_clipW = g.getClipWidth();
		int g_clipH = g.getClipHeight();
		// The password screen shows the 1-based level and the five characters ending at
		// passwordLevel - 1.
		if (passwordLevel > 0) {
			char[] password = new char[5];
			for (int i = 0; i < 5; i++) {
				password[i] = game.passwordScreen.passwords[passwordLevel + i - 5];
			}

			g.setColor(0, 0, 0);
			g.fillRect(g_clipX, g_clipY, g_clipW, g_clipH);
			g.setColor(255, 255, 255);
			g.drawString("Level " + (level + 1), centerX, centerY - 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Password " + new String(password), centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// When paused, paint blanks the clip and draws no cells, so Resume must flag them all.
		if (paused) {
			g.setColor(0, 0, 0);
			g.fillRect(g_clipX, g_clipY, g_clipW, g_clipH);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			g.setColor(0, 0, 128);
			g.drawString("PAUSED", centerX + 3, centerY + 3, Graphics.TOP | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString("PAUSED", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int col, firstCol, firstRow, endCol=0, endRow=0, y=0, rowBase=0;
		
		// The clip is converted to a cell range: the + 1 takes in a partly covered last cell and
		// the clamp keeps the range within 16. With 11-pixel cells, a clip from x 20 with width 15
		// gives columns 1 to 3.
		firstCol = g_clipX / cellWidth;
		firstRow = g_clipY / cellHeight;
		endCol = (g_clipX + g_clipW) / cellWidth + 1;
		endRow = (g_clipY + g_clipH) / cellHeight + 1;
		if (endCol > 16) {
			endCol = 16;
		}
		if (endRow > 16) {
			endRow = 16;
		} // now have ranges
		y = firstRow * cellHeight; // startpos
		rowBase = firstRow << 4;
		for (int row = firstRow; row < endRow; row++) {
			x = firstCol * cellWidth;
			for (col = firstCol; col < endCol; col++) {
				pos = rowBase | col; // Position on grid
				// Only flagged cells are drawn, and drawing clears the flag. A repaint of a region
				// with no flags leaves its cells untouched, which is why full redraws flag every
				// cell first.
				if (dirtyFlags[pos] == 1) {
					dirtyFlags[pos] = 0;
					switch (board[pos]) {
						case 0: // Empty space
						case 12: // Black toggle block
							g.setColor(0, 0, 255);
							g.fillRect(x, y, cellWidth, cellHeight);
							g.setColor(0, 128, 255);
							g.drawLine((x + cellWidth) - 1, y, x, (y + cellHeight) - 1);
							// Shadow pieces are drawn where the upper-left, left or upper
							// neighbour is solid, and anything but 0 and 12 counts as solid. This
							// is why changing a cell flags the cells right, below and below-right
							// of it.
							if (col > 0 && row > 0 && (board[pos - 17] != 0 && board[pos - 17] != 12)) {
								g.setColor(0, 0, 128);
								g.fillRect(x, y, edgeWidth, edgeHeight);
							}
							if (col > 0 && (board[pos - 1] != 0 && board[pos - 1] != 12)) {
								g.setColor(0, 0, 128);
								g.fillRect(x, y + edgeHeight, edgeWidth, edgeHeight);
								g.setColor(0, 64, 128);
								g.drawLine((x + edgeWidth) - 1, y + edgeHeight, x, (y + cellHeight) - 1);
							}
							if (row > 0 && (board[pos - 16] != 0 && board[pos - 16] != 12)) {
								g.setColor(0, 0, 128);
								g.fillRect(x + edgeWidth, y, edgeWidth + 1, edgeHeight);
								g.setColor(0, 64, 128);
								g.drawLine((x + cellWidth) - 1, y, x + edgeWidth, (y + edgeHeight) - 1);
							}
							if (board[pos] == 12) {
								// Black outline of the toggle block
								g.setColor(0, 0, 0);
								g.drawLine(x, y, (x + cellWidth) - 1, y);
								g.drawLine((x + cellWidth) - 1, y, (x + cellWidth) - 1, (y + cellHeight) - 1);
								g.drawLine(x, y, x, (y + cellHeight) - 1);
								g.drawLine(x, (y + cellHeight) - 1, (x + cellWidth) - 1, (y + cellHeight) - 1);
							}
							break;

						case 1: // Yellow
							drawTile(g, x, y, cellWidth, cellHeight, 255, 255, 0);
							break;

						case 2: // White
							drawTile(g, x, y, cellWidth, cellHeight, 255, 255, 255);
							break;

						case 3: // Purple exit
							drawTile(g, x, y, cellWidth, cellHeight, 255, 0, 255);
							break;

						case 4: // Stripes
							// Two half-height tiles make the horizontal stripes.
							drawTile(g, x, y, cellWidth, edgeHeight, 255, 255, 255);
							drawTile(g, x, y + edgeHeight, cellWidth, edgeHeight, 255, 255, 255);
							break;
	
						case 5: // |||
							// Two half-width tiles make the vertical stripes.
							drawTile(g, x, y, edgeWidth, cellHeight, 255, 255, 255);
							drawTile(g, x + edgeWidth, y, edgeWidth, cellHeight, 255, 255, 255);
							break;

						case 6: // Orange
							drawTile(g, x, y, cellWidth, cellHeight, 255, 128, 0);
							break;
						 // Arrows right, down, left and up
						case 7:
							drawTile(g, x, y, cellWidth, cellHeight, 2, 173, 175);
							g.setColor(80, 200, 200);
							g.drawLine(x, y, (x + cellWidth) - 1, y + (cellHeight >> 1) - 1);
							g.drawLine(x, (y + cellHeight) - 1, (x + cellWidth) - 1, y + (cellHeight >> 1));
							break;

						case 8:
							drawTile(g, x, y, cellWidth, cellHeight, 2, 173, 175);
							g.setColor(80, 200, 200);
							g.drawLine(x, y, x + (cellWidth >> 1) - 1, (y + cellHeight) - 1);
							g.drawLine(x + (cellWidth >> 1) - 1, (y + cellHeight) - 1, (x + cellWidth) - 1, y);
							break;

						case 9:
							drawTile(g, x, y, cellWidth, cellHeight, 2, 173, 175);
							g.setColor(80, 200, 200);
							g.drawLine((x + cellWidth) - 1, y, x, y + (cellHeight >> 1) - 1);
							g.drawLine((x + cellWidth) - 1, (y + cellHeight) - 1, x, y + (cellHeight >> 1));
							break;

						case 10:
							drawTile(g, x, y, cellWidth, cellHeight, 2, 173, 175);
							g.setColor(80, 200, 200);
							g.drawLine(x, (y + cellHeight) - 1, x + (cellWidth >> 1) - 1, y);
							g.drawLine(x + (cellWidth >> 1) - 1, y, (x + cellWidth) - 1, (y + cellHeight) - 1);
							break;

						case 11: // Green T
							drawTile(g, x, y, cellWidth, cellHeight, 64, 255, 64);
							g.setColor(64, 255, 64);
							g.drawLine(x + 2, y + 2, (x + cellWidth) - 3, y + 2);
							g.drawLine(x + edgeWidth, y + 2, x + edgeWidth, (y + cellHeight) - 3);
							break;

						case 13: // Gray toggle block
							drawTile(g, x, y, cellWidth, cellHeight, 64, 64, 64);
							break;

						case 14: // Cyan
							drawTile(g, x, y, cellWidth, cellHeight, 0, 255, 255);
							break;
						default:
							break;
					} // switch
				}
				x += cellWidth;
			} // for col
			y += cellHeight;
			rowBase += 16;
		} // for row
		// The player block is drawn on every paint at playerX, playerY, on top of the cells.
		drawPlayer(g, playerX, playerY);
		// Lives are drawn only when the clip reaches the top-left corner, three cells wide plus 2
		// pixels.
		if (g_clipY < cellHeight + 2 && g_clipX < (cellWidth * 3) + 2) {
			// Draw the remaining lives in the top-left corner
			for (int i = 0; i < game.lives; i++) {
				drawPlayer(g, (i * cellWidth) + 1, 1);
			}
		}
		if (gameOver) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			g.setColor(0, 0, 128);
			g.drawString("GAME OVER", centerX + 3, centerY + 3, Graphics.TOP | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString("GAME OVER", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Help text is shown for 0-based levels 0, 8 and 58, displayed as 1, 9 and 59, at the
		// bottom of the 16-cell board. Once the clip ends above a line, that line and the rest are
		// skipped.
		if (level == 0) {
			// Draw instruction for first level
			// if the level is the first level
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(font);
			int f_h = font.getHeight();
			int j = (cellHeight * 16) - (f_h * 4);
			int k = cellWidth * 8;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.setColor(255, 255, 255);
			g.drawString("Remove all yellow", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("blocks by rolling", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("over them, then get", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("to the purple exit.", k, j, Graphics.TOP | Graphics.HCENTER);
		}
		if (level == 8) {
			// Draw instruction for the ninth level
			// if that is the current level
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(font);
			int f_h = font.getHeight();
			int j = (cellHeight * 16) - (f_h * 3);
			int k = cellWidth * 8;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.setColor(255, 255, 255);
			g.drawString("Green 'T' blocks are", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("teleporters. Press 1", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("to activate them.", k, j, Graphics.TOP | Graphics.HCENTER);
		}
		if (level == 58) {
			// Draw instruction for the 59th level
			// If that is the current level
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(font);
			int f_h = font.getHeight();
			int j = (cellHeight * 16) - (f_h * 3);
			int k = cellWidth * 8;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.setColor(255, 255, 255);
			g.drawString("Cyan blocks switch the", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("black blocks between", k, j, Graphics.TOP | Graphics.HCENTER);
			j += f_h;
			if (g_clipY + g_clipH < j) {
				return;
			}
			g.drawString("solid and empty.", k, j, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Stop the timer thread.
	 */
	void stopGame() {
		// Only the stopped flag is set here, and the reference is dropped afterwards.
		timer.stopped = true;
		timer = null;
	}
}
