import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BreakoutCanvas extends Canvas implements Runnable {

    public DataStoreMidlet midlet;
    Image menuBackground;
    Thread splashThread = null;
    Thread menuThread = null;
    Font font;
    boolean showingScores;
    boolean[] splashFlags;
    boolean clipInset = false;
    int loadProgress;
    Command[] commands;
    Command[] pendingCommands;
    Command selectedCommand;
    boolean menuDirty;
    int menuIndex;
    int pendingKey;
    Vector scratchList = new Vector();
    Image splashImage;
    boolean unusedFlag = false;
    int splashTimer;
    int splashIndex;
    Thread gameLoopThread = null;
    boolean running = false;
    // the board is made of 8 X 11 cells
    static final int BOARD_COLS = 8;
    static final int BOARD_ROWS = 11;
    // the number of lives given at the beginning of the game
    static final int INITIAL_LIVES = 3;
    // length of a game frame in milliseconds
    static final int FRAME_DELAY_MS = 100;
    // bricks with a value up to this are destroyed by one hit;
    // higher values lose 8 per hit
    static final int SINGLE_HIT_LIMIT = 16;
    static final int ACTION_UP = 1;
    static final int ACTION_LEFT = 2;
    static final int ACTION_RIGHT= 3;
    static final int ACTION_DOWN = 4;
    static final int ACTION_FIRE = 5;

    static final int STATE_LOADED = 5;
    // board display values; dimensions in pixels, positions on the board
    // are fixed point with 256 units per cell
    int rowSpare;
    int cellWidth;
    int cellHeight;
    int boardX;
    int boardY;
    int boardWidth;
    int boardHeight;
    // HUD and its parts
    int hudX;
    int hudY;
    int scratch1;
    int scratch2;
    int scoreX;
    int scoreY;
    int levelX;
    int levelY;
    int livesX;
    int livesY;
    int score;
    int level;
    // number of background images
    int backgroundCount;
    // the number of lives left
    int lives;
    boolean dirty = true;
    // power-up capsule information
    int powerUpType;
    int powerX;
    int powerY;
    // paddle mode: 0 normal, 3 sticky, 4 and 5 other paddle images
    int paddleMode;
    int modeTimer;
    static final int ANCHOR_TOP_LEFT = 20;
    // side of the paddle where a ball waits to be launched: -1, +1, or 0 for none
    int waitingBallSide;
    byte[] brickGrid = new byte[BOARD_COLS * BOARD_ROWS];
    // number of bricks left on the board
    int bricksLeft;
    // horizontal position of the paddle center; the board spans 0 to 2048
    int paddleCenter;
    // half width of paddle
    int paddleHalf;
    // height of the paddle
    int paddleHeight;
    // horizontal speed of paddle
    int paddleVelocity;
    // the maximum horizontal speed of paddle
    int maxPaddleSpeed = 128;
    // loaded images
    Image[] brickImages = new Image[28];
    // the digit images stacked vertically
    Image digitImage;
    Image ballImage;
    Image paddleImage;
    Image[] paddleImages = new Image[3];
    Image spareImage;
    Image spareImage2;
    // HUD image
    Image hudImage;
    // offscreen buffer for constructing the board
    Image boardImage;
    // power-up capsule images
    Image[] powerUpImages = new Image[5];
    // level background, visible where bricks are gone
    Image backgroundImage;
    // Graphics object for drawing to boardImage
    Graphics boardGraphics;
    // x, y, dx, dy of up to three balls in play
    int[] ballState = new int[3 * 4];
    int ballStateCount;
    // half size of a ball
    int ballRadiusX;
    int ballRadiusY;
    // current ball speed
    int ballSpeed;
    // initial ball speed
    int baseSpeed = 24;
    // increment of ball speed from a level to the next
    int speedStep = baseSpeed / 8;
    // suspended from running and not accepting keypresses
    boolean hidden = false;
    // fire button is held down
    boolean fireHeld = false;
    // -1, 0 or +1 depending if the left- or right-arrow is held
    int paddleInput = 0;

    public void init(DataStoreMidlet midlet) {
        try {
            this.midlet = midlet;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            splashFlags = new boolean[3];
            splashFlags[2] = splashFlags[1] = splashFlags[0] = true;
        } catch (Exception err) {
        }
    }

    public void stopAll() {
        showingScores = false;
        splashThread = menuThread = null;
    }

    public void runCurrentThread() {
        if (Thread.currentThread() == splashThread) {
            runSplash();
        } else if (Thread.currentThread() == menuThread) {
            runMenuLoop();
        }
    }

    public void startSplashThread() {
        splashThread = new Thread(this);
        splashThread.start();
    }

    public void startMenuThread() {
        menuThread = new Thread(this);
        menuThread.start();
    }

    void drawTextShadow(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 2, y + 2, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void runMenuLoop() {
        menuBackground = midlet.createBackground(this);
        Graphics g = menuBackground.getGraphics();
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int charHeight = font.getHeight();
        int lineHeight = charHeight + 2;
        menuDirty = true;
        commands = null;
        pendingKey = -1;
        Image image = loadImage(2, 0, 0);
        while (true) {
            if (menuThread == null) {
                return;
            }
            if (menuDirty) {
                menuDirty = false;
                // The menu index resets only when the new command list differs in length from the
                // old one.
                if (commands == null || pendingCommands.length != commands.length) {
                    menuIndex = 0;
                }
                commands = pendingCommands;
            }
            if (pendingKey == UP) {
                // Adding length-1 wraps upward movement without a negative remainder.
                menuIndex = (menuIndex + commands.length - 1) % commands.length;
            } else if (pendingKey == DOWN) {
                menuIndex = (menuIndex + 1) % commands.length;
            }
            selectedCommand = commands[menuIndex];
            pendingKey = -1;
            int textY = (canvasHeight - commands.length * lineHeight) / 2;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.drawImage(image, (canvasWidth - image.getWidth()) / 2, (canvasHeight - image.getHeight()) / 2, ANCHOR_TOP_LEFT);
            g.setFont(font);
            int item = 0;
            while (true) {
                if (item >= commands.length) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.currentThread().sleep(100L);
                    } catch (Exception err) {
                    }
                    Thread.currentThread().yield();
                    break;
                }
                drawTextShadow(g, item == menuIndex ? 16759384 : 16777215, commands[item].getLabel(), canvasWidth / 2, textY + item * lineHeight + 1, 17);
                item++;
            }
        }
    }

    void setCommands(Command[] cmds) {
        pendingCommands = cmds;
        menuDirty = true;
    }

    // draws a message on a prefilled background
    public void drawScores() {
        showingScores = true;
        menuBackground = midlet.createBackground(this);
        Graphics g = menuBackground.getGraphics();
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int charHeight = font.getHeight();
        int lineHeight = charHeight + 2;
        int currentY = 0;
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        Image image = loadImage(2, 0, 0);
        g.drawImage(image, (canvasWidth - image.getWidth()) / 2, (canvasHeight - image.getHeight()) / 2, ANCHOR_TOP_LEFT);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // draw the title text
        int textColor = 16759384;
        drawTextShadow(g, textColor, midlet.getString(1), canvasWidth / 2, currentY, 17);
        currentY += lineHeight;
        g.setFont(font);
        // draw the best score
        drawTextShadow(g, textColor, midlet.getString(32) + " " + midlet.bestScore, canvasWidth / 2, currentY, 17);
        currentY += lineHeight;
        // draw the new score at top and leaderboard below
        int entryCount = midlet.entryCount;
        if (entryCount != 0) {
            int score = midlet.score;
            if (score > 0) {
                drawTextShadow(g, textColor, midlet.getString(30) + " " + score, canvasWidth / 2, currentY, 17);
                currentY += lineHeight;
            }
            for (int i = 0; i < midlet.entryCount; i++) {
                drawTextShadow(g, textColor, "" + (i + 1), 6, currentY, 24);
                drawTextShadow(g, textColor, midlet.entryKeys[i], 8, currentY, ANCHOR_TOP_LEFT);
                drawTextShadow(g, textColor, "" + midlet.entryPriorities[i], canvasWidth, currentY, 24);
                currentY += lineHeight;
            }
        } else // no leaderboard entries: draw a message instead
        {
            // draw the message on two lines if it can be split at a space
            currentY += lineHeight;
            String message = midlet.getString(29);
            // The search starts just before the middle so the message splits near its center.
            int splitIndex = message.indexOf(' ', message.length() / 2 - 1);
            if (splitIndex == -1) {
                drawTextShadow(g, textColor, message, canvasWidth / 2, currentY, 17);
            } else {
                drawTextShadow(g, textColor, message.substring(0, splitIndex), canvasWidth / 2, currentY, 17);
                drawTextShadow(g, textColor, message.substring(splitIndex + 1), canvasWidth / 2, currentY + lineHeight, 17);
            }
        }
        repaint();
        serviceRepaints();
    }

    // handles keypresses, both while in menu and running
    public void handleKey(int keyCode) {
        // The select key is mapped to the '5' key so both choose menu commands.
        if (keyCode == -5) {
            // treat the select key like the '5' key
            keyCode = KEY_NUM5;
        }
        int action = getGameAction(keyCode);
        if (action == DOWN || action == UP) {
            pendingKey = action;
        }
        if (menuThread != null) {
            if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5) {
                // soft keys or '5' select the current menu command
                midlet.commandAction(selectedCommand, this);
            }
        } else if (splashThread != null) {
            // user stopped the splash thread on purpose
            splashThread = null;
        } else if (showingScores) {
            // on game over screen, go to the main menu
            if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5) {
                midlet.showScreen(DataStoreMidlet.SCREEN_MENU);
            }
        }
    }

    public Image loadImage(int recordId, int x, int y) {
        byte[] data = DataStoreMidlet.readEntry(recordId);
        return Image.createImage(data, 0, data.length);
    }

    public void setClipInset(Graphics g, int x, int y, int width, int height) {
        if (clipInset) {
            width++;
            height++;
        }
        g.setClip(x, y, width, height);
    }

    void runSplash() {
        try {
            splashIndex = 0;
            String[] splashNames = new String[] { "vendor.png", "logo.png", "title.png" };
            while (true) {
                if (splashThread == null || splashIndex >= 3) {
                    if (splashIndex < 3) {
                        splashImage = Image.createImage("/title.png");
                        splashTimer = 300;
                        repaint();
                        serviceRepaints();
                    }
                    // The splash thread is restored while the board loads so paint keeps showing
                    // the splash screen.
                    splashThread = Thread.currentThread();
                    initBoard();
                    splashThread = null;
                    midlet.showScreen(DataStoreMidlet.SCREEN_MENU);
                    break;
                }
                try {
                    splashImage = Image.createImage(splashNames[splashIndex]);
                } catch (Exception e) {
                    splashImage = null;
                }
                if (splashImage != null) {
                    splashTimer = 0;
                    while (splashThread != null) {
                        if (splashTimer >= 300) {
                            break;
                        }
                        repaint();
                        serviceRepaints();
                        splashTimer += 8;
                        try {
                            Thread.currentThread().sleep(5L);
                        } catch (Exception err) {
                        }
                    }
                }
                splashIndex++;
            }
        } catch (Exception e) {
        }
    }

    public void drawSplash(Graphics g) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        if (splashThread != null) {
            if (splashImage != null) {
                int lineIndex;
                if (splashIndex < 3) {
                    if (splashFlags[splashIndex]) {
                        lineIndex = 0;
                        while (lineIndex < canvasHeight) {
                            try {
                                g.drawImage(splashImage, (canvasWidth - splashImage.getWidth()) / 2, (canvasHeight - splashImage.getHeight()) / 2, ANCHOR_TOP_LEFT);
                            } catch (Exception e) {
                            }
                            lineIndex++;
                        }
                    } else {
                        try {
                            g.drawImage(splashImage, 0, 0, ANCHOR_TOP_LEFT);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        g.drawImage(splashImage, 0, 0, ANCHOR_TOP_LEFT);
                    } catch (Exception e) {
                    }
                }
            }
            if (loadProgress > 0) {
                g.setColor(-1);
                g.fillRect(0, canvasHeight - 5, canvasWidth, 5);
                g.setColor(0);
                // The bar fill is loadProgress percent of the inner width.
                g.fillRect(1, canvasHeight - 4, ((canvasWidth - 2) * loadProgress) / 100, 3);
            }
        } else if (menuBackground != null) {
            g.drawImage(menuBackground, 0, 0, ANCHOR_TOP_LEFT);
        }
    }

    BreakoutCanvas(DataStoreMidlet midlet) {
        init(midlet);
    }

    public void resetGame() {
        score = 0;
        level = 0;
        lives = INITIAL_LIVES;
        generateLevel();
    }

    protected void hideNotify() {
        hidden = !isShown();
    }

    protected void showNotify() {
        hidden = false;
    }

    public int getScore() {
        return score;
    }

    public void loadImages() {
        // paddle images
        for (int i = 0; i < 3; i++) {
            paddleImages[i] = loadImage(10 + i, 0, 0);
        }
        // digitImage
        digitImage = loadImage(13, 0, 0);
        // HUD image
        hudImage = loadImage(14, 0, 0);
        // ball
        ballImage = loadImage(15, 0, 0);
        // brick images 0-15 are loaded
        for (int i = 0; i < SINGLE_HIT_LIMIT; i++) {
            brickImages[i] = loadImage(16 + i, 0, 0);
        }
        // the remaining brick images reuse images 8-15
        for (int i = SINGLE_HIT_LIMIT; i < 28; i++) {
            // Images for values 17 to 28 repeat those for 9 to 16, so a weakened brick looks like
            // its stronger form.
            brickImages[i] = brickImages[8 + i % 8];
        }
        for (int i = 0; i < 5; i++) {
            powerUpImages[i] = loadImage(33 + i, 0, 0);
        }

    }

    void selectPaddleImage(int index) {
        // change paddle image and its related information
        paddleImage = paddleImages[index];
        // paddle half width
        paddleHalf = (128 * paddleImage.getWidth()) / cellWidth;
        // paddle height
        paddleHeight = (256 * paddleImage.getHeight() + 128) / cellHeight;
    }

    public void initBoard() {
        loadImages();
        cellWidth = brickImages[0].getWidth();
        cellHeight = brickImages[0].getHeight();
        boardX = 0;
        boardY = 0;
        boardWidth = BOARD_COLS * cellWidth;
        // A wide HUD image goes below the board and takes screen height; a tall one sits right of
        // the board.
        boolean hudHorizontal = hudImage.getWidth() > hudImage.getHeight();
        // calculate board height so that the board uses all available space
        boardHeight = getHeight();
        if (hudHorizontal) {
            boardHeight -= hudImage.getHeight();
        }
        // the board may have some empty space below; this is it in 256ths of a cell
        rowSpare = (((boardHeight - (cellHeight * BOARD_ROWS)) << 8) / cellHeight);
        if (hudHorizontal) {
            hudX = boardX;
            hudY = boardHeight;
        } else {
            hudX = boardWidth;
            hudY = boardY;
        }
        // Ball half size in board units; the vertical radius is rescaled so the ball stays round
        // on non-square cells.
        ballRadiusX = 128 * (ballImage.getWidth() - 1) / cellWidth;
        ballRadiusY = (ballRadiusX * cellWidth) / cellHeight;
        // load the paddle image
        selectPaddleImage(1);
        // load data from record 1
        midlet.loadEntry(1);
        // HUD digit positions come from record 1, relative to the HUD image corner.
        scoreX = hudX + midlet.findValue(1);
        scoreY = hudY + midlet.findValue(2);
        levelX = hudX + midlet.findValue(3);
        levelY = hudY + midlet.findValue(4);
        livesX = hudX + midlet.findValue(5);
        livesY = hudY + midlet.findValue(6);
        backgroundCount = midlet.findValue(7);
        // release the loaded record data
        midlet.clearData();
        // create offscreen image for the board
        boardImage = Image.createImage(boardWidth, boardHeight);
        boardGraphics = boardImage.getGraphics();
        resetGame();
    }

    // stops the game; tell other components to cease their activity
    public synchronized void stopGame() {
        removeCommand(midlet.playCommand);
        running = false;
        gameLoopThread = null;
        stopAll();
    }

    // fill the board with random bricks and reset ball speed and other level-specific things
    void generateLevel() {
        level++;
        // Backgrounds cycle through backgroundCount records starting at 48; backgroundCount must
        // not be zero.
        backgroundImage = loadImage(48 + (level - 1) % backgroundCount, 0, 0);
        // increase the starting speed with each level
        ballSpeed = baseSpeed + speedStep * (level - 1);
        ballStateCount = 0;
        waitingBallSide = 1;
        paddleMode = 0;
        modeTimer = 0;
        powerUpType = 0;
        selectPaddleImage(1);
        // puts paddle in center of board
        paddleCenter = 1024;
        int value;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 4; col++) {
                // random brick value; higher levels make the +12 bricks more likely
                value = DataStoreMidlet.nextRandom(2) * 4 + 1 + DataStoreMidlet.nextRandom(4);
                if (DataStoreMidlet.nextRandom(level * 200) > DataStoreMidlet.nextRandom(1000)) {
                    value += 12;
                }
                // randomly leave gaps near the edges
                if (row == 0 && DataStoreMidlet.nextRandom(3) == 0) {
                    value = 0;
                }
                if (col == 0 && DataStoreMidlet.nextRandom(3) == 0) {
                    value = 0;
                }
                if (row == 1 && DataStoreMidlet.nextRandom(8) == 0) {
                    value = 0;
                }
                if (col == 1 && DataStoreMidlet.nextRandom(8) == 0) {
                    value = 0;
                }
                brickGrid[col + row * BOARD_COLS] = (byte) value;
            }
        }
        // replicate left half of board on the right
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 4; col++) {
                brickGrid[7 - col + row * BOARD_COLS] = brickGrid[col + row * BOARD_COLS];
            }
        }
        // make the board vertically symmetrical
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < BOARD_COLS; col++) {
                brickGrid[col + (10 - row) * BOARD_COLS] = brickGrid[col + row * BOARD_COLS];
            }
        }
        bricksLeft = 0;
        for (int row = 0; row < BOARD_ROWS; row++) {
            for (int col = 0; col < BOARD_COLS; col++) {
                if (brickGrid[col + row * BOARD_COLS] != 0) {
                    bricksLeft++;
                }
            }
        }
        // redraw score, level and lives
        dirty = true;
        drawBoard();
    }

    // launches the ball waiting on the paddle, if any, then sets the side
    // of the paddle where the next ball waits (0 for none)
    void spawnBall(int newSide) {
        // At most three balls fit in ballState; a waiting ball is launched from the paddle tip on
        // its side, moving up at 45 degrees on screen.
        if (waitingBallSide != 0 && ballStateCount < 3) {
            int initialX = paddleCenter + paddleHalf * waitingBallSide;
            int initialY = 2816 + rowSpare - paddleHeight;
            int velocityX = 32 * waitingBallSide;
            // The vertical speed is scaled by cellWidth/cellHeight so the launch angle looks the
            // same for non-square cells.
            int velocityY = -32 * cellWidth / cellHeight;
            int base = ballStateCount * 4;
            ballState[base + 0] = initialX;
            ballState[base + 1] = initialY;
            ballState[base + 2] = velocityX;
            ballState[base + 3] = velocityY;
            ballStateCount++;
        }
        waitingBallSide = newSide;
    }

    public void keyPressed(int keyCode) {
        if (gameLoopThread != null) {
            int action = getGameAction(keyCode);
            if (action == LEFT) {
                paddleInput = -1;
            }
            if (action == RIGHT) {
                paddleInput = 1;
            }
            if (action == FIRE) {
                fireHeld = true;
            }
        }
        handleKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            paddleInput = 0;
        }
        if (action == RIGHT) {
            paddleInput = 0;
        }
        if (action == FIRE) {
            fireHeld = false;
        }
    }

    void drawDigits(Graphics g, int x, int y, int value, int digitCount) {
        int digitHeight = digitImage.getHeight() / 10;
        int digitWidth = digitImage.getWidth();
        // The clip is five digits wide no matter how many are drawn.
        g.setClip(x, y, digitWidth * 5, digitHeight);
        for (int i = digitCount - 1; i >= 0; i--) {
            // The strip holds ten digits stacked vertically; (value+9)%10 shifts the strip up so a
            // digit's row shows through the clip, putting 0 in the last row.
            g.drawImage(digitImage, x + i * digitWidth, y - (((value + 9) % 10) * digitHeight), 0);
            value /= 10;
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    void drawTile(int col, int row, int brickValue) {
        if (brickValue != 0) {
            boardGraphics.drawImage(brickImages[brickValue - 1], col * cellWidth, row * cellHeight, 0);
        } else {
            boardGraphics.setColor(0, 0, 0);
            boardGraphics.fillRect(col * cellWidth, row * cellHeight, brickImages[0].getWidth(), brickImages[0].getHeight());
            // An empty cell shows the level background, clipped to the cell so neighbouring bricks
            // are not overwritten.
            boardGraphics.setClip(col * cellWidth, row * cellHeight, brickImages[0].getWidth(), brickImages[0].getHeight());
            boardGraphics.drawImage(backgroundImage, (boardImage.getWidth() - backgroundImage.getWidth()) / 2, 0, 0);
        }
        boardGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    void drawBoard() {
        boardGraphics.setColor(0, 0, 0);
        boardGraphics.fillRect(0, 0, boardImage.getWidth(), boardImage.getHeight());
        boardGraphics.setColor(0);
        boardGraphics.drawImage(backgroundImage, (boardImage.getWidth() - backgroundImage.getWidth()) / 2, 0, 0);
        for (int row = 0; row < BOARD_ROWS; row++) {
            for (int col = 0; col < BOARD_COLS; col++) {
                drawTile(col, row, brickGrid[row * BOARD_COLS + col]);
            }
        }
    }

    public void paint(Graphics g) {
        if (gameLoopThread == null) {
            drawSplash(g);
            return;
        }
        // draw board
        g.drawImage(boardImage, boardX, boardY, 0);
        // draw HUD if needed
        if (dirty) {
            dirty = false;
            // draw HUD
            g.drawImage(hudImage, hudX, hudY, 0);
            // draw current level, score and lives
            drawDigits(g, levelX, levelY, level, 2);
            drawDigits(g, scoreX, scoreY, score, 5);
            drawDigits(g, livesX, livesY, lives, 1);
        }
        // draw capsule
        if (powerUpType != 0) {
            // Board positions are in 256ths of a cell, so multiplying by cell size and shifting
            // right by 8 gives pixels.
            int drawX = (boardX + powerX * cellWidth) >> 8;
            int drawY = (boardY + powerY * cellHeight) >> 8;
            g.setClip(boardX, boardY, boardWidth, boardHeight);
            g.drawImage(powerUpImages[powerUpType - 1], drawX, drawY, 0);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // draw balls
        int drawX;
        int drawY;
        for (int i = 0; i < ballStateCount * 4; i += 4) {
            // compute draw coordinates of the balls
            drawX = boardX + (((ballState[i + 0] - ballRadiusX) * cellWidth) >> 8);
            drawY = boardY + (((ballState[i + 1] - ballRadiusY) * cellHeight) >> 8);
            g.drawImage(ballImage, drawX, drawY, 0);
        }
        // draw paddle
        int left = boardX + (((paddleCenter - paddleHalf) * cellWidth) >> 8);
        int y = boardY + boardHeight - ((paddleHeight * cellHeight) >> 8);
        g.drawImage(paddleImage, left, y, 0);
        // draw the ball waiting to be launched
        if (waitingBallSide != 0) {
            // A ball waiting on the left (-1) is drawn whole to the left of the tip; on the right
            // (+1) it is drawn from the tip outward.
            drawX = boardX + (((paddleCenter + paddleHalf * waitingBallSide) * cellWidth) >> 8) - ballImage.getWidth() / 2 - ballImage.getWidth() / 2 * waitingBallSide;
            drawY = boardY + boardHeight - ((paddleHeight * cellHeight) >> 8) - ballImage.getHeight();
            g.drawImage(ballImage, drawX, drawY, 0);
        }
    }

    public void run() {
        if (Thread.currentThread() != gameLoopThread) {
            runCurrentThread();
            return;
        }
        // game loop
        try {
            while (running && Thread.currentThread() == gameLoopThread) {
                int temp;
                long time = System.currentTimeMillis();
                while (hidden) {
                    Thread.currentThread().sleep(100L);
                }
                // compute paddle X; momentum is 3/4 of last momentum
                paddleVelocity = paddleVelocity * 3 / 4;
                paddleVelocity = paddleVelocity + (maxPaddleSpeed / 3) * paddleInput;
                if (paddleVelocity > maxPaddleSpeed) {
                    paddleVelocity = maxPaddleSpeed;
                }
                if (paddleVelocity < -maxPaddleSpeed) {
                    paddleVelocity = -maxPaddleSpeed;
                }
                paddleCenter += paddleVelocity;
                // The paddle is kept inside 0 to 2048 by its half width; hitting a wall stops its
                // momentum.
                if (paddleCenter > 2048 - paddleHalf) {
                    paddleVelocity = 0;
                    paddleCenter = 2048 - paddleHalf;
                }
                if (paddleCenter < 0 + paddleHalf) {
                    paddleVelocity = 0;
                    paddleCenter = 0 + paddleHalf;
                }
                // Fire is consumed once per press, launching the waiting ball if there is one.
                if (fireHeld) {
                    fireHeld = false;
                    spawnBall(0);
                }

                // compute the ball positions, four times per frame
                for (int frame = 0; frame < 4; frame++) {
                    for (int i = 0; i < ballStateCount * 4; i += 4) {
                        // update ball position
                        ballState[i + 0] += ballState[i + 2];
                        ballState[i + 1] += ballState[i + 3];
                        // handle collision with walls
                        if (ballState[i + 0] - ballRadiusX < 0) {
                            ballState[i + 0] = ballRadiusX;
                            ballState[i + 2] = -ballState[i + 2];
                        } else if (ballState[i + 0] + ballRadiusX > 2048) {
                            ballState[i + 0] = 2048 - ballRadiusX;
                            ballState[i + 2] = -ballState[i + 2];
                        }
                        if (ballState[i + 1] - ballRadiusY < 0) {
                            ballState[i + 1] = ballRadiusY;
                            ballState[i + 3] = -ballState[i + 3];
                        } else if (ballState[i + 1] + ballRadiusY > 2816 + rowSpare) {
                            // ball fell below the board; it stops and is removed later
                            ballState[i + 3] = 0;
                            ballState[i + 2] = 0;
                        }
                        // handle collision with bricks
                        // checks the bricks around the cell containing the ball's center
                        int absBallX = ballState[i + 0];
                        int absBallY = ballState[i + 1];
                        // Shifting by 8 turns fixed-point board units into a cell index; the
                        // neighbours are clamped to the 8 by 11 grid.
                        int x = (absBallX >> 8);
                        int y = (absBallY >> 8);
                        int brickX1 = Math.max(x - 1, 0);
                        int brickY1 = Math.max(y - 1, 0);
                        int brickX2 = Math.min(x + 1, BOARD_COLS - 1);
                        int brickY2 = Math.min(y + 1, BOARD_ROWS - 1);
                        boolean collided = false;
                        for (int brickY = brickY1; (brickY <= brickY2) && !collided; brickY++) {
                            for (int brickX = brickX1; (brickX <= brickX2); brickX++) {
                                int brickValue = brickGrid[brickX + brickY * BOARD_COLS];
                                // check if collision is really there
                                if (brickValue != 0 && absBallX + ballRadiusX > (brickX << 8) && absBallX - ballRadiusX < ((brickX + 1) << 8) && absBallY + ballRadiusY > (brickY << 8) && absBallY - ballRadiusY < ((brickY + 1) << 8)) {
                                    collided = true;
                                    dirty = true;
                                    // Values 1 to 16 break on one hit; 17 to 28 drop by 8, so a
                                    // value of 13+12=25 needs two hits before it breaks (25, 17,
                                    // 9).
                                    if (brickValue <= SINGLE_HIT_LIMIT) {
                                        score += 10;
                                        brickGrid[brickX + brickY * BOARD_COLS] = 0;
                                        bricksLeft--;
                                        // a destroyed brick may drop power-up
                                        if (powerUpType == 0 && DataStoreMidlet.nextRandom(100) <= 20) {
                                            powerUpType = DataStoreMidlet.nextRandom(5) + 1;
                                            // decide whether capsule appears
                                            if (powerUpType != 1 || DataStoreMidlet.nextRandom(level + 1) == 0) {
                                                // place it centered on the brick
                                                powerX = (brickX << 8) + 128 - (powerUpImages[powerUpType - 1].getWidth() << 7) / cellWidth;
                                                powerY = (brickY << 8) + 128 - (powerUpImages[powerUpType - 1].getHeight() << 7) / cellHeight;
                                            } else {
                                                // capsule does not appear
                                                powerUpType = 0;
                                            }
                                        }
                                    } else if (brickValue <= 28) {
                                        // a stronger brick loses one level
                                        score += 5;
                                        brickGrid[brickX + brickY * BOARD_COLS] -= 8;
                                    }
                                    drawTile(brickX, brickY, brickGrid[brickX + brickY * BOARD_COLS]);
                                    // choose the direction to bounce in from the offset to the brick center
                                    int offsetX = absBallX - (brickX << 8) - 128;
                                    int offsetY = absBallY - (brickY << 8) - 128;
                                    if (ballState[i + 2] > 0) {
                                        offsetX *= -1;
                                    }
                                    if (ballState[i + 3] > 0) {
                                        offsetY *= -1;
                                    }
                                    // Offsets are flipped by travel direction, so the axis along
                                    // which the ball has pushed further into the brick decides the
                                    // bounce; ties reverse the vertical velocity.
                                    if (offsetX > offsetY) {
                                        ballState[i + 2] = -ballState[i + 2];
                                    } else {
                                        ballState[i + 3] = -ballState[i + 3];
                                    }
                                    // Only one brick is hit per step; the outer loop also stops
                                    // through collided.
                                    break;
                                }
                            }
                        }
                        // handle collision with paddle
                        // is ball close enough to paddle?
                        if (ballState[i + 3] > 0 && ballState[i + 1] + ballRadiusY > 2816 + rowSpare - paddleHeight) {
                            if (ballState[i + 0] + ballRadiusX > paddleCenter - paddleHalf && ballState[i + 0] - ballRadiusX < paddleCenter + paddleHalf) {
                                // Puts the ball back on top of the paddle so it cannot sink into
                                // it on the next step.
                                ballState[i + 1] = 2816 + rowSpare - paddleHeight - ballRadiusY;
                                ballState[i + 3] = -ballState[i + 3];
                                // paddle hits ball
                                ballState[i + 2] += paddleVelocity / 4;
                                // paddle hits ball at the tip of the paddle -> adjust X momentum
                                temp = (paddleHalf + ballRadiusX - Math.abs(ballState[i + 0] - paddleCenter));
                                int limit = paddleHeight / 2 + ballRadiusX;
                                if (temp <= limit) {
                                    if (ballState[i + 0] > paddleCenter) {
                                        ballState[i + 2] += (limit - temp) * ballSpeed / limit;
                                    } else {
                                        ballState[i + 2] -= (limit - temp) * ballSpeed / limit;
                                    }
                                }
                                // In sticky mode the ball is stopped, removed by the compaction
                                // below, and queued on the side of the paddle it landed on.
                                if (paddleMode == 3) // ball sticks to the paddle
                                {
                                    ballState[i + 3] = 0;
                                    ballState[i + 2] = 0;
                                    spawnBall((ballState[i + 0] > paddleCenter) ? +1 : -1);
                                }
                            }
                        }
                    }
                }

                // handle power-up capsules
                if (modeTimer != 0) {
                    if (--modeTimer == 0) {
                        paddleMode = 0;
                        selectPaddleImage(1);
                    }
                }
                // A capsule that passed below the board is dropped before it moves again.
                if (powerUpType != 0 && powerY > 2816 + rowSpare) {
                    powerUpType = 0;
                }
                if (powerUpType != 0) {
                    powerY += ballSpeed * 2;
                    // check whether the paddle caught a power-up capsule
                    if (powerY + (powerUpImages[powerUpType - 1].getHeight() << 8) / cellHeight > 2816 + rowSpare - paddleHeight) {
                        if (powerX + (powerUpImages[powerUpType - 1].getWidth() << 8) / cellWidth > paddleCenter - paddleHalf && powerX < paddleCenter + paddleHalf) {
                            // redraw score and everything
                            dirty = true;
                            if (powerUpType == 1) // extra life
                            {
                                if (lives < 9) {
                                    lives++;
                                }
                            } else if (powerUpType == 2) // extra ball
                            {
                                // An extra ball is added only while the balls in play plus any
                                // waiting ball stay below three, the size of ballState.
                                if (ballStateCount + ((waitingBallSide == 0) ? 0 : 1) < 3) {
                                    spawnBall(+1);
                                }
                            } else if (powerUpType == 3) // sticky paddle
                            {
                                paddleMode = 3;
                                modeTimer = 300;
                                selectPaddleImage(1);
                            } else if (powerUpType == 4) // paddle image 0, or back to normal after mode 5
                            {
                                // Picking up the opposite paddle power-up cancels the current one
                                // back to the normal paddle.
                                if (paddleMode == 5) {
                                    paddleMode = 0;
                                    selectPaddleImage(1);
                                } else {
                                    paddleMode = 4;
                                    selectPaddleImage(0);
                                }
                                modeTimer = 300;
                            } else if (powerUpType == 5) // paddle image 2, or back to normal after mode 4
                            {
                                if (paddleMode == 4) {
                                    paddleMode = 0;
                                    selectPaddleImage(1);
                                } else {
                                    paddleMode = 5;
                                    selectPaddleImage(2);
                                }
                                modeTimer = 300;
                            }
                            powerUpType = 0;
                        }
                    }
                }

                // remove balls that do not move and normalize the speed of the others
                // newCount is the next number of balls times four
                int newCount = 0;
                for (int j = 0; j < ballStateCount * 4; j += 4) {
                    // A ball with both velocities zero has fallen out or stuck to the paddle;
                    // dropping it here compacts the live balls to the front of ballState.
                    if (ballState[j + 2] != 0 || ballState[j + 3] != 0) {
                        ballState[newCount + 0] = ballState[j + 0];
                        ballState[newCount + 1] = ballState[j + 1];
                        // A ball that moves too flat would bounce sideways for a long time, so
                        // |dy| is raised to at least two thirds of ballSpeed before normalizing;
                        // with ballSpeed 24 the floor is 16.
                        if (Math.abs(ballState[j + 3]) * 3 < ballSpeed * 2) {
                            if (ballState[j + 3] > 0) {
                                // This writes to slot j, not newCount, so the raised dy is read
                                // back before slot newCount is written below; slots are only
                                // compacted downward, so j is never behind newCount.
                                ballState[j + 3] = ballSpeed * 2 / 3;
                            } else {
                                ballState[j + 3] = -ballSpeed * 2 / 3;
                            }
                        }
                        temp = Math.abs(ballState[j + 2]) + Math.abs(ballState[j + 3]) * cellHeight / cellWidth;
                        // Dividing by the Manhattan length (dy scaled by cellHeight/cellWidth)
                        // rescales the velocity so |dx| + |dy|·cellHeight/cellWidth comes out near
                        // ballSpeed; e.g. dx 32, dy -32, square cells, ballSpeed 24 gives temp 64
                        // and new velocity 12, -12.
                        ballState[newCount + 2] = ballState[j + 2] * ballSpeed / temp;
                        ballState[newCount + 3] = ballState[j + 3] * ballSpeed / temp;
                        newCount += 4;
                    }
                }
                // newCount counts array slots, four per ball, so dividing by four restores the
                // ball count.
                ballStateCount = newCount / 4;

                // end game if it is time
                if (ballStateCount == 0 && waitingBallSide == 0) {
                    if (lives == 0) {
                        midlet.endGame();
                        return;
                    } else {
                        lives--;
                        // Puts a fresh ball on the right side of the paddle; spawnBall launches
                        // nothing here because waitingBallSide is already zero.
                        spawnBall(+1);
                        dirty = true;
                    }
                }
                repaint();
                serviceRepaints();
                if (bricksLeft <= 0) {
                    generateLevel();
                }
                // wait so that one frame takes FRAME_DELAY_MS
                time += FRAME_DELAY_MS - System.currentTimeMillis();
                if (time > 0) {
                    try {
                        Thread.currentThread().sleep(time);
                    } catch (Exception err) {
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        gameLoopThread = null;
    }

    // tells other components that the game has started and starts the game loop thread
    public void startGame() {
        dirty = true;
        addCommand(midlet.playCommand);
        setCommandListener(midlet);
        // wait for a chance to run
        try {
            while (true) {
                if (gameLoopThread != null) {
                    Thread.currentThread().sleep(100L);
                } else {
                    // go
                    running = true;
                    gameLoopThread = new Thread(this);
                    gameLoopThread.start();
                    break;
                }
            }
        } catch (Exception err) {
        }
    }
}
