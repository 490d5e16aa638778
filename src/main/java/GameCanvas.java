/*
 * Runs the whole game on one canvas: a fixed-rate loop in run calls handleInput, then updateState
 * unless suspended, then repaints and sleeps so that each frame takes about 140 ms. Play happens
 * on a 41 by 41 board at the screen centre, where a 4 by 4 piece bounces between four player-moved
 * walls and a set of obstacle bricks, and the pixels under the piece reveal matching pixels of a
 * hidden picture in mapImage. setState stores a state number and onEnterState does that state's
 * one-time setup, often starting a LoadTask thread; prepareState holds the loading work for those
 * states and moves loader.progress, which updateState, handleInput and paint poll. Key events mark
 * 19 key slots, updateKeys turns them into itemState entries through itemTable, and the rest of
 * the code asks isItemActive. The static arrays regionData and scrollData describe text regions,
 * and the drawing code rewrites region positions just before each drawTextInRegion call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

    /**
     * The canvas is also the Runnable whose run method drives the frame loop, so key callbacks,
     * the loop and any LoadTask thread all touch the same fields without locks.
     */
    public class GameCanvas
        extends Canvas
        implements Runnable
    {
        GameMidlet game;

        /**
         * Builds every game table with start values. Positions that depend on the screen size are
         * recomputed later (layoutWalls, startRound, drawLayout), because screenWidth and
         * screenHeight are only read from the canvas at the end of this constructor.
         */
        public GameCanvas(GameMidlet midlet)
        {
            // Rows are {type, image base, power-up seconds}. Column 0 equals the row index, so
            // movePiece can index both this table and timers by an obstacle's type. The image
            // drawn is column 1 plus the orientation: type 0 uses 28 or 29. A duration of -1
            // belongs to type 0, which has no timed effect.
            obstacleTypes = new int[][]{
				{0,28,-1},
				{1,26,2},
				{2,24,4},
				{3,20,4},
				{4,22,3}
				};
            // A null fogMap tells drawMapRect to paint every picture pixel. clearMap replaces it
            // with a fresh all-hidden grid.
            fogMap = null;
            // -1 is the sentinel that makes the first tickTimers call only record the time instead
            // of counting a second down.
            lastTickTime = -1L;

            // Offscreen 41 by 41 image of the board. clearMap, revealCells and drawMapRect draw
            // into it through mapGraphics, and paint blits it to the screen centre.
            mapImage = Image.createImage(41, 41);

            mapGraphics = mapImage.getGraphics();

            round = 0;

            lastPicture = 0;

            // Centres the 4 by 4 piece by taking 2 off each half-screen coordinate.
            playerX = screenWidth >> 1;
            playerX -= 2;
            playerY = screenHeight >> 1;
            playerY -= 2;
            // Start velocity in pixels per frame before the speed bonus. startRound and state 8
            // replace it with random non-zero values.
            moveDx = 1;
            moveDy = -2;
            horizontalKey = 0;
            verticalKey = 0;
            horizontalSpeed = 0;
            verticalSpeed = 0;
            // One entry per difficulty 0 to 2, filled by loadGame and updated in state 9 when a
            // round beats the stored score.
            bestScores = new int[3];
            bestRounds = new int[3];
            cellsRevealed = 0;
            points = 0;
            savedPoints = 0;
            // Six countdown slots in seconds, driven by tickTimers: 0 is the round clock, 1 to 4
            // are power-up timers indexed by obstacle type, and 5 keeps messageText visible. -1
            // marks a slot as off.
            timers = new int[6];
            lives = 0;
            savedLives = 0;
            targetPercent = 0;
            // Five sprites for the round-complete screen, each as {sprite id, x, y, animation
            // frame}.
            fallingSprites = new int[5][4];
            // Rows are {image id, orientation, x, y} for the top, bottom, left and right walls.
            // Orientation 1 lies flat (length by 6 pixels) and 0 stands up (6 by length), which is
            // how movePiece sizes them.
            walls = new int[][]{
				{ 0, 1, 0, (screenHeight >> 1) - 20 - 0 - 6 },
				{ 0, 1, 0, (screenHeight >> 1) + 20 + 0 },
				{ 0, 0, (screenWidth >> 1) - 20 - 0 - 6, 0 },
				{ 0, 0, (screenWidth >> 1) + 20 + 0, 0 }};
            obstacles = null;
            difficulty = 0;
            maskPalette = null;
            maskPixels = null;
            paletteData = null;
            pixelData = null;
            // Flags set by obstacle hits: 0 freezes wall control, 1 adds one to the piece speed, 2
            // hides the piece, and 3 swaps the direction keys.
            powerUps = new boolean[4];
            // One row per difficulty: {starting lives, base speed, wall length, start velocity
            // range, velocity cap}. The wall length shrinks from 12 to 9 to 6 as the difficulty
            // rises.
            levelConfig = new int[][]{
				{ 5, 1, 12, 1, 2 },
				{ 5, 1, 9, 1, 2 },
				{ 5, 1, 6, 1, 2 }
				};

            this.game = midlet;
            // Full-screen mode is switched on before the size is read, so getWidth and getHeight
            // report the full-screen area.
            setFullScreenMode(true);

            screenWidth = getWidth();
            screenHeight = getHeight();
        }

        /**
         * Clearing needsRedraw first stops updateState and paint from acting on a half-prepared
         * state; onEnterState sets it again when its setup ends. onEnterState can call setState
         * again (state 9 moves on to 10 or 11), so one call may pass through several states.
         */
        public void setState(int newState)
        {
            // Must run before state changes; see the note on setState.
            clearDirty();
            state = newState;
            onEnterState();
        }

        /**
         * Does the one-time work for the state just stored by setState, and ends by setting
         * needsRedraw so that per-frame work and drawing begin.
         */
        public void onEnterState()
        {
            // Kept false during setup so that a nested setState still ends with the flag set by
            // the innermost call and then again here.
            needsRedraw = false;
            switch(state)
            {
            case 1:
                // Loading runs on its own thread; updateState in state 1 waits until
                // loader.progress reaches 100 and then moves on to the splash state 14.
                loader = new LoadTask(GameMidlet.canvas, 1);
                new Thread(loader).start();
                break;

            case 2:
                GameMidlet.menuActive = true;
                GameMidlet.openMenu(12);
                break;

            case 6:
                // The gallery state must not stay suspended, or run would skip updateState; the
                // loader fetches the picture at shownPicture.
                suspended = false;
                loader = new LoadTask(GameMidlet.canvas, 6);
                new Thread(loader).start();
                break;

            case 7:
                showingMessage = false;
                break;

            case 8:
                // cellsRevealed 0 means the round has not started, so the piece is placed just
                // above the bottom wall and centred on it. For a 12-pixel wall at x 100, playerX
                // is 100 + 6 - 2 = 104.
                if(cellsRevealed == 0)
                {
                    exitSide = 1;
                    playerX = (walls[1][2] + (levelConfig[difficulty][2] >> 1)) - 2;
                    playerY = (walls[1][3] - 4) - 1;
                }
                // After a time-out the clock restarts from the round formula and the board is
                // covered again. Round 5 gives 5 << 12 = 20480, / 1280 = 16, >> 3 = 2, * 560 =
                // 1120, >> 6 = 17, so 127 - 17 = 110 seconds; round 1 gives the full 127.
                if(timeUp)
                {
                    timers[0] = 127 - (((round << 6 << 6) / 1280 >> 3) * 560 >> 6);
                    clearMap();
                }
                // Redraws both velocity parts until neither is zero, so the piece always starts on
                // a diagonal; a zero part would let it run straight along one axis.
                do
                {
                    moveDx = GameMidlet.random(-1 * levelConfig[difficulty][3], levelConfig[difficulty][3]);
                    moveDy = GameMidlet.random(-1 * levelConfig[difficulty][3], levelConfig[difficulty][3]);
                } while(moveDx == 0 || moveDy == 0);
                // currentPicture 50 shows as 1.
                messageText = GameMidlet.getText(91) + " " + (currentPicture - 50 + 1);
                // Builds the texts shown on the ready screen: clock, difficulty name and the
                // percentage needed to win.
                timeText = GameMidlet.getText(100) + " " + timers[0];
                statusText = "";
                targetText = GameMidlet.getText(13) + " ";
                targetText += targetPercent + "%";
                // statusText is chosen from three fixed GameMidlet.getText ids by difficulty; any
                // other difficulty value leaves it empty.
                switch(difficulty)
                {
                case 0:
                    statusText = GameMidlet.getText(16);
                    break;

                case 1:
                    statusText = GameMidlet.getText(18);
                    break;

                case 2:
                    statusText = GameMidlet.getText(17);
                    break;
                }
                break;

            case 9:
                // Ending a round stops power-up timers 1 to 4 and clears every power-up flag, so
                // none carries into the next round.
                timers[1] = -1;
                timers[2] = -1;
                timers[3] = -1;
                timers[4] = -1;
                for(int k = powerUps.length - 1; k > -1; k--)
                    powerUps[k] = false;

                messageText = null;
                // Adds ten points per second left on the clock and may grant a life.
                updateScoreAndLives();
                // Only a strictly higher score counts as a record; newRecord later sends the flow
                // through state 12 or 15 to show the picture.
                if(bestScores[difficulty] < points)
                {
                    bestScores[difficulty] = points;
                    bestRounds[difficulty] = round;
                    newRecord = true;
                }
                // The board has 41 * 41 = 1681 pixels and the percentage is rounded down. With
                // 1176 pixels, 117600 / 1681 = 69, which fails a target of 70 because 69 <= 69,
                // and the round goes to state 10.
                if((cellsRevealed * 100) / 1681 <= (targetPercent - 1))
                {
                    setState(10);
                    break;
                }
                // Moves the piece to the board's top-left corner, where state 11 uses playerX and
                // playerY as a 4 by 4 cursor that sweeps the full picture onto mapImage.
                playerX = (screenWidth >> 1) - 20;
                playerY = (screenHeight >> 1) - 20;
                // highestPicture keeps the highest picture completed.
                if(highestPicture <= currentPicture)
                    highestPicture = currentPicture;
                // lastPicture keeps the picture just finished; states 12 and 15 load it to show
                // the player the full image.
                lastPicture = currentPicture;
                round++;
                currentPicture++;
                // Each difficulty cycles its own pictures. Difficulty 0 wraps back to 50 once
                // currentPicture reaches 58, difficulty 1 back to 58 once it reaches 64, and
                // difficulty 2 back to 64 once it passes 69.
                switch(difficulty)
                {
                case 0:
                    if(currentPicture - 50 >= 8)
                        currentPicture = 50;
                    break;

                case 1:
                    if(currentPicture - 50 >= 14)
                        currentPicture = 58;
                    break;

                case 2:
                    if(currentPicture - 50 > 19)
                        currentPicture = 64;
                    break;
                }
                setState(11);
                break;

            case 10:
                // A clock at zero or below means the round failed on time: one life is taken, and
                // cellsRevealed is reset so that state 8 treats the retry as a fresh start.
                if(timers[0] <= 0)
                {
                    statusText = GameMidlet.getText(99);
                    timeUp = true;
                    cellsRevealed = 0;
                    lives--;
                }
                // Records the picture for states 12 and 15, which load lastPicture.
                lastPicture = currentPicture;
                // Reached with no lives left and no time-out, which is when movePiece took the
                // last life.
                if(lives <= 0 && !timeUp)
                    statusText = GameMidlet.getText(88);
                saveGame();
                break;

            case 11:
                showingBoard = true;
                // Each falling sprite gets sprite 12's image id, an x that keeps its full width on
                // screen, a start y up to one screen height above the top, and a random first
                // frame.
                for(int k = 0; k < 5; k++)
                {
                    fallingSprites[k][0] = spriteTable[12][0];
                    fallingSprites[k][1] = GameMidlet.random(0, screenWidth - spriteTable[12][3]);
                    fallingSprites[k][2] = GameMidlet.random(-1 * screenHeight, 0);
                    fallingSprites[k][3] = GameMidlet.random(0, spriteTable[12][5] - 1);
                }
                if(GameMidlet.settings[2] == 1)
                    GameMidlet.playSound(5);
                // highestPicture never passes 69, the last picture.
                if(highestPicture > 69)
                    highestPicture = 69;
                // Progress is saved as soon as the round counts as won.
                saveGame();
                break;

            case 12:
            case 15:
                // Clears fogMap so that drawMapRect in prepareState paints the whole picture, and
                // sets loading until the loader finishes.
                loading = true;
                fogMap = null;
                statusText = GameMidlet.getText(87);
                loader = new LoadTask(GameMidlet.canvas, state);
                new Thread(loader).start();
                break;

            case 13:
                // Starts building the next round; updateState moves to state 8 once
                // loader.progress reaches 100.
                loader = new LoadTask(GameMidlet.canvas, 13);
                new Thread(loader).start();
                break;

            default:
                break;
            }
            // Raised only after all setup above, so the loop thread sees a finished state.
            needsRedraw = true;
        }

        public void clearDirty()
        {
            needsRedraw = false;
        }

        /**
         * Per-frame work for the current state. run calls it only while not suspended, and it does
         * nothing while setState is part-way through.
         */
        public void updateState()
        {
            if(needsRedraw)
            {
                switch(state)
                {
                case 1:
                    // loader can be null before the first load starts, hence the check.
                    if(loader != null && loader.progress >= 100)
                    {
                        GameMidlet.menuActive = false;
                        setState(14);
                    }
                    break;

                case 5:
                    GameMidlet.midlet.destroyApp(false);
                    break;

                case 7:
                    // The order matters: pixels under the current position are revealed first,
                    // then the piece moves, then the clock ticks, so a move that loses a life does
                    // not reveal pixels at the new place.
                    revealCells();
                    movePiece();
                    tickTimers();
                    // Reaching the target, which is percent > target - 1, ends the round as a win
                    // through state 9.
                    if(cellsRevealed * 100 / 1681 > targetPercent - 1)
                        setState(9);
                    break;

                case 8:
                    // While waiting to start, the piece is kept beside the wall on the side it
                    // last left through, so it follows that wall as the player moves it. exitSide
                    // 0 puts it 7 pixels below the top wall, 1 five pixels above the bottom wall,
                    // 2 right of the left wall and 3 left of the right wall.
                    switch(exitSide)
                    {
                    case 0:
                        playerX = (walls[0][2] + (levelConfig[difficulty][2] >> 1)) - 2;
                        playerY = (walls[0][3] + 6) + 1;
                        break;

                    case 1:
                        playerX = (walls[1][2] + (levelConfig[difficulty][2] >> 1)) - 2;
                        playerY = (walls[1][3] - 4) - 1;
                        break;

                    case 2:
                        playerX = (walls[2][2] + 6) + 1;
                        playerY = (walls[2][3] + (levelConfig[difficulty][2] >> 1)) - 2;
                        break;

                    case 3:
                        playerX = (walls[3][2] - 4) - 1;
                        playerY = (walls[3][3] + (levelConfig[difficulty][2] >> 1)) - 2;
                        break;
                    }
                    break;

                case 11:
                    // Paints one 4 by 4 block of the picture at the cursor, then steps 4 pixels
                    // right and wraps to the next block row once x passes the board's right edge.
                    // Blocks at offsets 0, 4, ..., 40 make 11 per row, and the last covers only
                    // column 40.
                    drawMapRect(shownPicture, playerX, playerY, 4, 4);
                    if(playerX > (screenWidth >> 1) + 20)
                    {
                        playerX = (screenWidth >> 1) - 20;
                        playerY += 4;
                    } else
                    {
                        playerX += 4;
                    }
                    // The sweep is done once the cursor row passes the board's bottom edge.
                    if(playerY > (screenHeight >> 1) + 20)
                        loading = false;
                    for(int k = 0; k < 5; k++)
                    {
                        // Each sprite falls 2 pixels per frame and restarts at y 0 once it is more
                        // than 2 pixels below the screen.
                        if(fallingSprites[k][2] - 2 > screenHeight)
                            fallingSprites[k][2] = 0;
                        else
                            fallingSprites[k][2] += 2;
                        // Cycles the sprite's animation frame once per frame.
                        advanceFallingFrame(k);
                    }
                    break;

                case 13:
                    if(loader != null && loader.progress >= 100)
                        setState(8);
                    break;

                // Splash images are /images/65000.png to 65004.png. A new one is loaded only 3000
                // ms after the previous load, and any key press in state 14 zeroes lastSplashTime
                // to skip the wait.
                case 14:
                    // All five splash images, 0 to 4, have had their turn, so the main menu state
                    // follows.
                    if(splashFrame > 4)
                    {
                        setState(2);
                        break;
                    }
                    if(System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L)
                        break;
                    // The timestamp is taken before loading, so the 3000 ms wait counts from when
                    // the image began to load.
                    lastSplashTime = System.currentTimeMillis();
                    try
                    {
                        splash = Image.createImage("/images/" + (65000 + splashFrame) + ".png");
                        splashFrame++;
                    }
                    catch(Exception exception)
                    {
                        // A missing or unreadable image zeroes the timer, so the next frame tries
                        // the next splash at once instead of waiting 3 seconds.
                        lastSplashTime = 0L;
                        splashFrame++;
                    }
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Maps a key code to one of 19 key slots and marks it 20, meaning just pressed; updateKeys
         * later turns 20 into 30, meaning held. Codes 48 to 57 are the digits 0 to 9 and fill
         * slots 5 to 14, 35 and 42 are the hash and star keys, and the negative codes fill the
         * remaining slots.
         */
        protected void keyPressed(int keyCode)
        {
            // While the game is still loading, presses are dropped and every slot is marked for
            // release.
            if(state == 1)
            {
                clearKeys();
                return;
            }
            // Codes that are not listed leave every slot alone, but still become lastKey.
            switch(keyCode)
            {
            case -6:
                keyStates[3] = 20;
                break;

            case -5:
                keyStates[2] = 20;
                break;

            case -22:
                keyStates[17] = 20;
                break;

            case -21:
                keyStates[18] = 20;
                break;

            case -20:
                keyStates[4] = 20;
                break;

            case -2:
                keyStates[1] = 20;
                break;

            case -1:
                keyStates[0] = 20;
                break;

            case 35:
                keyStates[15] = 20;
                break;

            case 42:
                keyStates[16] = 20;
                break;

            default:
                break;

            case 48:
                keyStates[5] = 20;
                break;

            case 49:
                keyStates[6] = 20;
                break;

            case 50:
                keyStates[7] = 20;
                break;

            case 51:
                keyStates[8] = 20;
                break;

            case 52:
                keyStates[9] = 20;
                break;

            case 53:
                keyStates[10] = 20;
                break;

            case 54:
                keyStates[11] = 20;
                break;

            case 55:
                keyStates[12] = 20;
                break;

            case 56:
                keyStates[13] = 20;
                break;

            case 57:
                keyStates[14] = 20;
                break;
            }
            // lastKey feeds handleCheat while paused; handleInput resets it to -20, which it uses
            // as the no-key mark.
            lastKey = keyCode;
        }

        protected void keyRepeated(int keyCode)
        {
        }

        /**
         * Any release stops wall momentum in both directions, then marks the key's slot in
         * prevKeyStates with 10 as a release that updateKeys applies on its next pass.
         */
        protected void keyReleased(int keyCode)
        {
            if(state == 1)
            {
                clearKeys();
                return;
            }
            // Without this reset the next press would continue with the speed built up by the
            // previous press.
            horizontalSpeed = 0;
            verticalSpeed = 0;
            // Uses the same code-to-slot table as keyPressed; both switches must be changed
            // together.
            switch(keyCode)
            {
            case -6:
                prevKeyStates[3] = 10;
                break;

            case -5:
                prevKeyStates[2] = 10;
                break;

            case -22:
                prevKeyStates[17] = 10;
                break;

            case -21:
                prevKeyStates[18] = 10;
                break;

            case -20:
                prevKeyStates[4] = 10;
                break;

            case -2:
                prevKeyStates[1] = 10;
                break;

            case -1:
                prevKeyStates[0] = 10;
                break;

            case 35:
                prevKeyStates[15] = 10;
                break;

            case 42:
                prevKeyStates[16] = 10;
                break;

            default:
                break;

            case 48:
                prevKeyStates[5] = 10;
                break;

            case 49:
                prevKeyStates[6] = 10;
                break;

            case 50:
                prevKeyStates[7] = 10;
                break;

            case 51:
                prevKeyStates[8] = 10;
                break;

            case 52:
                prevKeyStates[9] = 10;
                break;

            case 53:
                prevKeyStates[10] = 10;
                break;

            case 54:
                prevKeyStates[11] = 10;
                break;

            case 55:
                prevKeyStates[12] = 10;
                break;

            case 56:
                prevKeyStates[13] = 10;
                break;

            case 57:
                prevKeyStates[14] = 10;
                break;
            }
        }

        /**
         * Marks all 19 slots as released, so the next updateKeys sets every keyStates entry back
         * to 10 and drops any press still in progress.
         */
        void clearKeys()
        {
            for(int i = 0; i < 19; i++)
                prevKeyStates[i] = 10;

        }

        /**
         * For each itemTable row, whose columns are {item id, repeat mode, key slots...},
         * itemState becomes 5 if any of its slots was just pressed, 10 if one is held, and 0
         * otherwise. Press state wins over held state, so an item with one slot pressed and
         * another held reads as pressed.
         */
        void updateKeys()
        {
            for(int i = 0; i < itemCount; i++)
            {
                byte item[] = itemTable[i];
                int index = findItemIndex(item[0]);
                int length = item.length;
                boolean pressed = false;
                boolean held = false;
                // Key slots start at column 2; columns 0 and 1 hold the id and the repeat mode.
                for(int j = 2; j < length; j++)
                {
                    byte key = item[j];
                    if(keyStates[key] == 20)
                        pressed = true;
                    else
                    if(keyStates[key] == 30)
                        held = true;
                }

                // A press beats a hold; the continue skips the reset to 0 below.
                if(pressed)
                {
                    itemState[index] = 5;
                    continue;
                }
                if(held)
                {
                    itemState[index] = 10;
                    continue;
                }
                itemState[index] = 0;
            }

            // This second pass runs after the items are read, so a key pressed and released
            // between two frames is still reported as pressed once before its release is applied.
            for(int i = 0; i < 19; i++)
            {
                if(keyStates[i] == 20)
                    keyStates[i] = 30;
                // A pending release, marked 10 or 40, sets the slot back to 10 and clears the
                // mark.
                if(prevKeyStates[i] == 10 || prevKeyStates[i] == 40)
                {
                    keyStates[i] = 10;
                    prevKeyStates[i] = 0;
                }
            }

        }

        /**
         * Linear search over itemTable by item id. Returns -1 when the id is missing, so callers
         * that index itemState with the result need an id that is in the table.
         */
        int findItemIndex(int id)
        {
            int index = -1;
            for(int k = 0; k < itemCount; k++)
                if(id == itemTable[k][0])
                {
                    index = k;
                    break;
                }

            return index;
        }

        /**
         * True on the frame an item is pressed. While the key stays held it is also true on every
         * frame, but only for rows whose repeat mode in column 1 is 15, the four wall-moving items
         * 15, 20, 25 and 30, so walls keep sliding while menu and start items fire once per press.
         */
        boolean isItemActive(int id)
        {
            boolean active = false;
            int index = findItemIndex(id);
            if(index >= 0)
            {
                active = itemState[index] == 5;
                if(!active)
                {
                    byte item[] = itemTable[index];
                    boolean held = itemState[index] == 10;
                    // Holding a key for an item with mode 0 returns false after the first frame.
                    if(held)
                        active = item[1] == 15;
                }
            }
            return active;
        }

        void setItemState(int id, int value)
        {
            int index = findItemIndex(id);
            // Used to consume a press, for example item 35 after it has started play, so the same
            // press is not read again in the next state.
            itemState[index] = (byte)value;
        }

        /**
         * Each region uses six shorts in regionData: left, top, width, height, flags and a visible
         * flag. The clip is set to the region before drawing, so scrolled text is cut at the
         * region's edges.
         */
        public void drawTextRegion(String s, int x, int y, int region, Graphics g, Font font, int style, int outline, int color, int shadowColor)
        {
            short left = regionData[region * 6 + 0];
            short top = regionData[region * 6 + 1];
            short width = regionData[region * 6 + 2];
            short height = regionData[region * 6 + 3];
            // keep text below the 24 pixel header while the menu is shown
            if ((top < 24) && (GameMidlet.menuActive) && !overlayMode && (region != 14))
              g.setClip(left, 24, width, height);
            else {
              g.setClip(left, top, width, height);
            }

            // Text is drawn one pixel right of the computed x.
            drawOutlinedText(g, s, x + 1, y, font, style, outline, color, shadowColor);
        }

        /**
         * Visibility is the sixth short of the region; drawTextInRegion and drawLinesInRegion draw
         * nothing when it is not 1.
         */
        public static void setRegionVisible(int i, boolean flag)
        {
            if(flag)
                regionData[i * 6 + 5] = 1;
            else
                regionData[i * 6 + 5] = 0;
        }

        /**
         * Writes the region's box and flags and always makes it visible.
         */
        public static void setRegion(int i, int x, int y, int width, int height, int flags)
        {
            regionData[i * 6 + 0] = (short)x;
            regionData[i * 6 + 1] = (short)y;
            regionData[i * 6 + 2] = (short)width;
            regionData[i * 6 + 3] = (short)height;
            regionData[i * 6 + 4] = (short)flags;
            setRegionVisible(i, true);
        }

        /**
         * Each region uses three shorts in scrollData: x step, y step and the current offset. The
         * offset restarts at 0 whenever a new step is set.
         */
        public void setScroll(int i, int stepX, int stepY)
        {
            scrollData[i * 3 + 0] = (short)stepX;
            scrollData[i * 3 + 1] = (short)stepY;
            scrollData[i * 3 + 2] = 0;
        }

        /**
         * With flag 0x20 the text is wrapped to the region width by GameMidlet.wrapText; otherwise
         * the shared one-element lineBuffer is overwritten and drawn as a single line.
         */
        public void drawTextInRegion(String s, int region, Font font, Graphics g, int outline, int style, int color, int shadowColor)
        {
            if(regionData[region * 6 + 5] == 1)
            {
                String lines[];
                // drawLayout sets flags 20 on every region, which lacks 0x20, so those regions
                // take the single-line path.
                if((regionData[region * 6 + 4] & 0x20) == 32)
                {
                    lines = GameMidlet.wrapText(s, font, regionData[region * 6 + 2], 0);
                } else
                {
                    // lineBuffer is reused on every call instead of allocating a new array each
                    // frame.
                    lines = lineBuffer;
                    lines[0] = s;
                }

                drawLinesInRegion(lines, region, font, g, outline, style, color, shadowColor);
            }
        }

        /**
         * Flags: 1 left, 2 right and 4 centre alignment, 0x10 scrolling and 0x40 clamped
         * scrolling. Unclamped scrolling moves the offset by one step after each draw; clamped
         * scrolling keeps an offset set elsewhere within its bounds. Horizontal scrolling is
         * chosen whenever the region's x step is non-zero, otherwise the offset moves text down or
         * up.
         */
        public void drawLinesInRegion(String lines[], int region, Font font, Graphics g, int outline, int style, int color, int shadowColor)
        {
            if(regionData[region * 6 + 5] != 1)
                return;
            short flags = regionData[region * 6 + 4];
            short left = regionData[region * 6 + 0];
            short top = regionData[region * 6 + 1];
            short width = regionData[region * 6 + 2];
            short height = regionData[region * 6 + 3];
            int lineHeight = font.getHeight();
            int totalHeight = lines.length * lineHeight;
            int firstWidth = GameMidlet.textWidth(lines[0], font);
            // Alignment is taken in the order left, right, centre; with none of these flags x
            // stays 0.
            boolean alignLeft = (flags & 1) == 1;
            boolean alignRight = (flags & 2) == 2;
            boolean alignCenter = (flags & 4) == 4;
            boolean scrolling = (flags & 0x10) == 16;
            boolean clampScroll = (flags & 0x40) == 64;
            int x = 0;
            // Horizontal mode is decided by the x step alone, so a region with both steps set
            // scrolls sideways.
            boolean horizontal = scrollData[region * 3 + 0] != 0;
            int maxWidth = 0;
            short stepX = scrollData[region * 3 + 0];
            short stepY = scrollData[region * 3 + 1];
            boolean overflow = false;
            int wrapOffset = -1;
            // Unclamped marquee: the wrap checks below compare the offset's absolute value, since
            // the steps set by drawLayout are negative.
            if(!clampScroll)
            {
                if(scrolling)
                {
                    // limit is the offset at which the line's right end, plus a 40-pixel gap,
                    // comes into view. From that point a second copy is drawn firstWidth + 40
                    // pixels to the right, so the text loops with no blank stretch.
                    int limit = firstWidth - width - 40;
                    int offset = scrollData[region * 3 + 2];
                    if(offset < 0)
                        offset = -offset;
                    // Example: firstWidth 150 and width 100 give limit 10. At offset -10 the
                    // second copy starts to draw; at -150 the offset becomes 40 - 0 = 40, exactly
                    // where the second copy was, so the loop shows no jump.
                    if(firstWidth > width)
                    {
                        overflow = true;
                        // Once this is set, the copy is drawn on every frame until the offset's
                        // absolute value drops below limit again.
                        if(offset >= limit)
                            wrapOffset = firstWidth + 40;
                        // The offset restarts at the copy's position, less any overshoot past
                        // firstWidth.
                        if(offset >= firstWidth)
                            scrollData[region * 3 + 2] = (short)(40 - (offset - firstWidth));
                    } else
                    if(stepY == 0)
                        scrollData[region * 3 + 2] = 0;
                    // Vertical overflow: once the offset reaches the total height, it restarts at
                    // the region height so the text scrolls in again from the bottom.
                    if(totalHeight > height)
                    {
                        overflow = true;
                        // Only the absolute offset is compared, as in the horizontal case.
                        if(totalHeight <= offset)
                            scrollData[region * 3 + 2] = (short)height;
                    } else
                    if(stepX == 0)
                        scrollData[region * 3 + 2] = 0;
                }
            } else
            if(scrolling)
            {
                if(firstWidth > width)
                    overflow = true;
                else
                if(stepY == 0)
                    scrollData[region * 3 + 2] = 0;
                if(totalHeight > height)
                    overflow = true;
                else
                if(stepX == 0)
                    scrollData[region * 3 + 2] = 0;
            }
            // Clamped mode keeps the offset between height - totalHeight, the last line at the
            // bottom, and 0, the first line at the top. scrollDirection records which bound was
            // hit: 1 for the lower, 2 for the upper and 0 for neither.
            if(clampScroll && overflow)
            {
                short offset = scrollData[region * 3 + 2];
                // For 5 lines of 12 pixels in a 36-pixel region, minOffset is 36 - 60 = -24.
                int minOffset = height - totalHeight;
                scrollDirection[region * 1 + 0] = 0;
                if(offset < minOffset)
                {
                    scrollData[region * 3 + 2] = (short)minOffset;
                    scrollDirection[region * 1 + 0] = 1;
                }
                if(offset > 0)
                {
                    scrollData[region * 3 + 2] = 0;
                    scrollDirection[region * 1 + 0] = 2;
                }
            }
            // maxWidth is tracked here but not read by the code below.
            for(int line = 0; line < lines.length; line++)
            {
                int lineWidth = GameMidlet.textWidth(lines[line], font);
                if(lineWidth > maxWidth)
                    maxWidth = lineWidth;
                if(alignLeft)
                    x = left;
                else
                if(alignRight)
                    x = left + (width - lineWidth);
                else
                if(alignCenter)
                {
                    // Centring can go left of the region when a line is wider than the region; x
                    // is then pinned to the region's left edge.
                    x = left + (width - lineWidth >> 1);
                    if(x < regionData[region * 6 + 0])
                        x = regionData[region * 6 + 0];
                }
                int y = top;
                // The offset is added to x in horizontal mode and to y otherwise.
                if(horizontal)
                {
                    stepX = scrollData[region * 3 + 0];
                    if(stepX != 0)
                        x += scrollData[region * 3 + 2];
                } else
                {
                    y += scrollData[region * 3 + 2];
                }
                // Each line sits one font height below the previous one.
                drawTextRegion(lines[line], x, y + line * lineHeight, region, g, font, style, outline, color, shadowColor);
                // The looping copy, set up by the marquee test above.
                if(wrapOffset > 0)
                    drawTextRegion(lines[line], x + wrapOffset, y + line * lineHeight, region, g, font, style, outline, color, shadowColor);
            }

            // The offset only advances while text overflows, so text that fits stays still;
            // clamped regions are never advanced here.
            if(overflow)
            {
                if(!clampScroll)
                    if(stepX != 0)
                        scrollData[region * 3 + 2] += stepX;
                    else
                        scrollData[region * 3 + 2] += stepY;
            }
        }

        /**
         * Loads image i into a 70-slot cache on first use. Ids below 10 get a leading zero, so 9
         * reads /images/09.png and 30 reads /images/30.png. A failed load leaves the slot null,
         * and drawImageAt then skips it.
         */
        public void loadImage(int i, boolean flag)
        {
            if(images == null)
                images = new Image[70];
            if(images[i] != null)
                return;
            String s = "/images/";
            // Only one leading zero is added, so ids of 100 or more would not fit the 70-slot
            // cache anyway.
            if(i < 10)
                s = "/images/" + "0";
            String path = s + i + ".png";
            try
            {
                // Any exception is swallowed; a missing image simply does not draw.
                images[i] = Image.createImage(path);
            }
            catch(Exception exception) { }
        }

        public void preloadUiImages()
        {
            for(int i = 0; i < uiImageIds.length; i++)
                loadImage(uiImageIds[i], false);
        }

        public void preloadBoardImages()
        {
            for(int i = 0; i < boardImageIds.length; i++)
                loadImage(boardImageIds[i], false);
        }

        /**
         * Anchor 20 is TOP | LEFT. images must already be allocated by a loadImage call.
         */
        public void drawImageAt(Graphics g, int id, int x, int y)
        {
            if(images[id] != null)
                g.drawImage(images[id], x, y, 20);
        }

        /**
         * Draws one frame of a sprite strip from spriteTable, whose rows are {image id, column
         * flag, row flag, frame width, frame height, frame count}. A column flag of 1 with a row
         * flag other than 1 means frames lie side by side; the reverse means frames are stacked.
         * Rows with both flags 1 draw the image at (x, y).
         */
        public void drawSprite(Graphics g, int id, int frame, int x, int y)
        {
            int found = 0;
            int index = 0;
            if(g != null)
            {
                // The id is looked up in column 0; with no match nothing is drawn.
                for(int k = 0; k < spriteTable.length; k++)
                    if(spriteTable[k][0] == id)
                    {
                        index = k;
                        found = 1;
                        break;
                    }

                Image image = images[id];
                if(found != 0 && image != null)
                {
                    int width = spriteTable[index][3];
                    int height = spriteTable[index][4];
                    int imageX = 0;
                    int imageY = 0;
                    // Frames side by side: the whole strip is drawn shifted left by frame * width,
                    // and the clip shows one frame. For drawSprite(g, 1, 8, x, y) the 10-pixel
                    // frames put the strip at x - 80.
                    if(spriteTable[index][2] != 1 && spriteTable[index][1] == 1)
                    {
                        imageX = x - frame * spriteTable[index][3];
                        imageY = y;
                    } else
                    if(spriteTable[index][2] == 1 && spriteTable[index][1] != 1)
                    {
                        imageX = x;
                        imageY = y - frame * spriteTable[index][4];
                    }
                    // The clip limits the drawn strip to a single frame.
                    g.setClip(x, y, width, height);
                    g.drawImage(image, imageX, imageY, 20);
                    // The clip goes back to the full screen, which later drawing code relies on.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }

        public void drawFallingSprite(Graphics g, int i, int x, int y)
        {
            drawSprite(g, fallingSprites[i][0], fallingSprites[i][3], x, y);
        }

        /**
         * Frames run 0, 1, 2 and back to 0, since sprite row 12 has 3 frames.
         */
        public void advanceFallingFrame(int i)
        {
            if(fallingSprites[i][3] + 1 >= spriteTable[12][5])
                fallingSprites[i][3] = 0;
            else
                fallingSprites[i][3]++;
        }

        /**
         * Moves the gallery forward one picture, staying within 50 to 69, and starts the loader
         * for the new one. Resetting scrollData[17], the offset of region 5, restarts the label's
         * marquee.
         */
        public void showNextPicture()
        {
            shownPicture++;
            // Index 17 is region 5's offset (5 * 3 + 2).
            scrollData[17] = 0;
            if(shownPicture > 69)
            {
                shownPicture--;
            } else
            {
                setState(6);
                loading = true;
            }
        }

        /**
         * Moves the gallery back one picture, never below 50, with the same reload and label reset
         * as showNextPicture.
         */
        public void showPreviousPicture()
        {
            shownPicture--;
            scrollData[17] = 0;
            if(shownPicture < 50)
            {
                shownPicture++;
            } else
            {
                setState(6);
                loading = true;
            }
        }

        /**
         * Centres each wall on its side of the board and sets its image by difficulty: flat walls
         * use 11, 13 or 15 and upright walls use 10, 12 or 14. On a 176 by 208 screen with
         * 12-pixel walls, the top wall goes to x 82 and y 77, so its 6 rows end at 82, just clear
         * of the board frame that starts at 83.
         */
        public void layoutWalls()
        {
            int length = levelConfig[difficulty][2];
            // Walls along the top and bottom are centred horizontally; the side walls are centred
            // vertically below.
            walls[0][2] = (screenWidth >> 1) - (length >> 1);
            walls[0][3] = (screenHeight >> 1) - 20 - 0 - 6 - 1;

			walls[1][2] = (screenWidth >> 1) - (length >> 1);
            walls[1][3] = (screenHeight >> 1) + 20 + 0 + 1;

			walls[2][2] = (screenWidth >> 1) - 20 - 0 - 6 - 1;
            walls[2][3] = (screenHeight >> 1) - (length >> 1);

			walls[3][2] = (screenWidth >> 1) + 20 + 0 + 1;
            walls[3][3] = (screenHeight >> 1) - (length >> 1);

            // The +1 picks the flat image for the top and bottom walls and +0 the upright one for
            // the sides.
            walls[0][0] = 10 + difficulty * 2 + 1;
            walls[1][0] = 10 + difficulty * 2 + 1;
            walls[2][0] = 10 + difficulty * 2 + 0;
            walls[3][0] = 10 + difficulty * 2 + 0;
            // Clearing item 35 drops a start press left over from the previous screen, so the
            // round does not begin on its own.
            newRecord = false;
            setItemState(35, 0);
        }

        /**
         * Adds a time bonus of 10 points per second left on the clock and grants one life when the
         * score crosses a multiple of 100000. The crossing is seen as the remainder dropping:
         * 99500 plus 92 * 10 gives 100420, whose remainder 420 is below 99500, so lives goes up by
         * one.
         */
        public void updateScoreAndLives()
        {
			int before = 0;

			switch(difficulty)
            {
            case 0:
                before = points % 100000;
                break;

            case 1:
                before = points % 100000;
                break;

            case 2:
                before = points % 100000;
                break;
            }

            // The largest bonus is 1270 points, so one call can cross at most one multiple of
            // 100000.
            points += timers[0] * 10;
            savedPoints = points;
            savedLives = lives;
            int after = 0;

            switch(difficulty)
            {
            case 0:
                after = points % 100000;
                break;

            case 1:
                after = points % 100000;
                break;

            case 2:
                after = points % 100000;
                break;
            }

            // every 100000 points grant an extra life
            if(after < before)
                lives++;
        }

        /**
         * Counts every active timer down by one second at most once per call, once more than 1000
         * ms have passed since the last tick. Because lastTickTime is reset only when a tick
         * happens, each second runs somewhat long, by up to one frame. A timer that reaches zero
         * runs its expiry action and turns off as -1.
         */
        public void tickTimers()
        {
            // The first call after construction only starts the clock.
            if(lastTickTime == -1L)
            {
                lastTickTime = System.currentTimeMillis();
                return;
            }
            // The comparison is strict, so a tick needs more than 1000 ms.
            if(lastTickTime + 1000L < System.currentTimeMillis())
            {
                for(int i = 0; i < timers.length; i++)
                    if(timers[i] != -1)
                    {
                        timers[i]--;
                        if(timers[i] <= 0)
                        {
                            // 0 ends the round through state 9 with timeUp set; 1 to 3 clear
                            // powerUps[0] to [2]; 4 does nothing, since powerUps[3] is a toggle; 5
                            // hides the message.
                            switch(i)
                            {
                            case 0:
                                timeUp = true;
                                setState(9);
                                break;

                            case 1:
                                powerUps[0] = false;
                                break;

                            case 2:
                                powerUps[1] = false;
                                break;

                            case 3:
                                powerUps[2] = false;
                                break;

                            case 4:
                            default:
                                break;

                            case 5:
                                messageText = null;
                                break;
                            }
                            // Set to -1 after the action so the timer is not decremented again.
                            timers[i] = -1;
                        }
                    }

                // Measures the next second from now, not from the previous tick.
                lastTickTime = System.currentTimeMillis();
            }
        }

        /**
         * Reads record 1 in exactly the order saveGame writes it: three best scores, points,
         * current picture, highest picture, difficulty, lives, round, three best rounds, and saved
         * points. Any exception stops reading; fields read before it keep their new values.
         */
        public void loadGame()
        {
            try
            {
                GameMidlet.openRead(1);
                bestScores[0] = GameMidlet.input.readInt();
                bestScores[1] = GameMidlet.input.readInt();
                bestScores[2] = GameMidlet.input.readInt();
                points = GameMidlet.input.readInt();
                currentPicture = GameMidlet.input.readInt();
                highestPicture = GameMidlet.input.readInt();
                difficulty = GameMidlet.input.readInt();
                lives = GameMidlet.input.readInt();
                savedLives = lives;
                round = GameMidlet.input.readInt();
                bestRounds[0] = GameMidlet.input.readInt();
                bestRounds[1] = GameMidlet.input.readInt();
                bestRounds[2] = GameMidlet.input.readInt();
                savedPoints = GameMidlet.input.readInt();
                savedPoints = points;
            }
            catch(Exception exception) { }
        }

        /**
         * Writes record 1 in the order loadGame reads it, so both methods must change together.
         * Errors are swallowed.
         */
        public void saveGame()
        {
            try
            {
                GameMidlet.beginWrite();
                GameMidlet.output.writeInt(bestScores[0]);
                GameMidlet.output.writeInt(bestScores[1]);
                GameMidlet.output.writeInt(bestScores[2]);
                GameMidlet.output.writeInt(points);
                GameMidlet.output.writeInt(currentPicture);
                GameMidlet.output.writeInt(highestPicture);
                GameMidlet.output.writeInt(difficulty);
                GameMidlet.output.writeInt(lives);
                GameMidlet.output.writeInt(round);
                GameMidlet.output.writeInt(bestRounds[0]);
                GameMidlet.output.writeInt(bestRounds[1]);
                GameMidlet.output.writeInt(bestRounds[2]);
                GameMidlet.output.writeInt(savedPoints);
                GameMidlet.endWrite(1);
                // savedLives follows lives only after endWrite returns without an exception.
                savedLives = lives;
            }
            catch(Exception exception) { }
        }

        /**
         * Tiles the screen in 16-pixel steps but skips tiles whose top-left corner lies in the
         * band that the 41 by 41 board covers on both axes, since the board is drawn over them.
         * With a centre x of 88, the skipped column positions are those from 68 to 92, which is
         * only 80.
         */
        public void drawMapBackground(Graphics graphics, int tile)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
			for(int x = 0; x < screenWidth; x += 16)
			{
                for(int y = 0; y < screenHeight; y += 16) {
                	 // The first test lets through every tile above or below the board's rows; the
                	 // second lets through every tile left or right of its columns.
                	 if(((screenHeight >> 1) - 20 > y) || ((screenHeight >> 1) + 20 - 16 < y)){
                	 	drawImageAt(graphics, tile, x, y);
                    }else if(((screenWidth >> 1) - 20 > x) || ((screenWidth >> 1) + 20 - 16 < x)){
                    	drawImageAt(graphics, tile, x, y);
                    }
                }
            }
        }

        /**
         * Covers the whole screen with tile image 30 in 16-pixel steps, including the board area.
         */
        public void drawTiledBackground(Graphics graphics, int tile)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int x,y;
            for(x = 0; x < screenWidth; x += 16)
                for(y = 0; y < screenHeight; y += 16)
                    drawImageAt(graphics, tile, x, y);
        }

        /**
         * Drawn when overlayMode is on: a tiled background with a header bar and a footer bar.
         * Region 3's left, top and width (regionData[18] to [20]) and region 2's (regionData[12]
         * to [14]) are set just before their text is drawn.
         */
        public void drawMainMenu(Graphics graphics)
        {
            drawTiledBackground(graphics, 30);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(palette[13]);
            graphics.fillRect(2, labelHeight + 1 - 1,
				screenWidth - 4 - 2 + 2, labelHeight + 2);
            graphics.setColor(palette[11]);
            graphics.fillRect(3, labelHeight + 1, screenWidth - 4 - 2, labelHeight);
            headerText = GameMidlet.getText(90);
            // Region 3 starts at index 18 (3 * 6): index 19 is its top, 18 its left and 20 its
            // width.
            regionData[19] = (short) (labelHeight + 1);
            regionData[18] = 3;
            regionData[20] = (short) (screenWidth - 4 - 2);
            drawTextInRegion(headerText, 3, labelFont, graphics, 3, 4, palette[0], palette[13]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            footerText = GameMidlet.getText(93) + " " + GameMidlet.getText(42);
            graphics.setColor(palette[13]);
            graphics.fillRect(2, ((screenHeight - 2 * labelHeight) - 1) - 1,
				screenWidth - 4 - 2 + 2, smallFontHeight + 2);
            graphics.setColor(palette[11]);
            graphics.fillRect(3, (screenHeight - 2 * labelHeight) - 1,
				screenWidth - 4 - 2, smallFontHeight);
            regionData[13] = (short) ((screenHeight - 2 * labelHeight) - 1);
            regionData[14] = (short) (screenWidth - 4 - 2);
            regionData[12] = 3;
            drawTextInRegion(footerText, 2, labelFont, graphics, 3, 4, palette[0], palette[13]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Shown while the game is suspended: the board with the labels at the top and a prompt at
         * the bottom, or the value editor when it is open.
         */
        public void drawGameScreen(Graphics graphics, int shownState)
        {

            // The editor replaces the whole screen.
            if(editorOpen)
            {
                drawEditor(graphics);
                return;
            }

            drawMapBackground(graphics, 30);
            boolean showBars = false;
            titleText = GameMidlet.getText(90);
            headerText = GameMidlet.getText(93) + " " + GameMidlet.getText(42);
            // Only states 7 and 8 show the difficulty, round and progress bars.
            switch(shownState)
            {
            case 7:
            case 8:
                difficultyText = "";
                switch(difficulty)
                {
                case 0:
                    difficultyText = GameMidlet.getText(16);
                    break;

                case 1:
                    difficultyText = GameMidlet.getText(18);
                    break;

                case 2:
                    difficultyText = GameMidlet.getText(17);
                    break;
                }
                roundText = GameMidlet.getText(56) + " " + round;
                // For 840 revealed pixels and a target of 70, this reads 84000 / 1681 = 49, so the
                // text is "49 / 70%".
                progressText = cellsRevealed * 100 / 1681 + " / " + targetPercent + "%";
                showBars = true;
                break;
            }

            // A two-pixel frame: an outer 45 by 45 box, then a 43 by 43 box, then the 41 by 41
            // board image on top.
            graphics.setColor(palette[16]);
            graphics.fillRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 20 - 2,
				41 + 4, 41 + 4);
            graphics.setColor(palette[17]);
            graphics.fillRect((screenWidth >> 1) - 20 - 1, (screenHeight >> 1) - 20 - 1,
				41 + 2, 41 + 2);
            graphics.drawImage(mapImage, (screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 20);

            graphics.setColor(palette[7]);
            graphics.fillRect(0, 0, screenWidth, barHeight);
            graphics.setColor(palette[8]);
            graphics.drawLine(0, barHeight, screenWidth, barHeight);
            graphics.setColor(palette[9]);
            graphics.drawLine(0, barHeight + 1, screenWidth, barHeight + 1);
            // Region 6 occupies indices 36 to 38 (left, top, width).
            regionData[37] = 1;
            regionData[38] = (short) screenWidth;
            regionData[36] = 0;
            drawTextInRegion(titleText, 6, mediumFont, graphics, 3, 4, palette[10], palette[13]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if(showBars)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(palette[13]);
                graphics.fillRect(2, 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                graphics.setColor(palette[11]);
                graphics.fillRect(3, 2, screenWidth - 4 - 2, smallFontHeight);
                regionData[19] = 2;
                regionData[20] = (short) (screenWidth - 4 - 2);
                regionData[18] = 3;
                drawTextInRegion(difficultyText, 3, smallFont, graphics, 3, 4, palette[0], palette[13]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(palette[13]);
                graphics.fillRect(2, (2 + smallFontHeight + 4) - 1,
					screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                graphics.setColor(palette[11]);
                graphics.fillRect(3, 2 + smallFontHeight + 4, screenWidth - 4 - 2, smallFontHeight);
                regionData[31] = (short) (2 + smallFontHeight + 4);
                regionData[32] = (short) (screenWidth - 4 - 2);
                regionData[30] = 3;
                drawTextInRegion(roundText, 5, smallFont, graphics, 3, 4, palette[0], palette[13]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(palette[13]);
                graphics.fillRect(2, (2 + smallFontHeight + 4 + smallFontHeight + 4) - 1,
					screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                graphics.setColor(palette[11]);
                graphics.fillRect(3, 2 + smallFontHeight + 4 + smallFontHeight + 4,
					screenWidth - 4 - 2, smallFontHeight);
                regionData[43] = (short) (2 + smallFontHeight + 4 + smallFontHeight + 4);
                regionData[44] = (short) (screenWidth - 4 - 2);
                regionData[42] = 3;
                drawTextInRegion(progressText, 7, smallFont, graphics, 3, 4, palette[0], palette[13]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.setColor(palette[13]);
            graphics.fillRect(2, (screenHeight - barHeight - 1) - 1,
				screenWidth - 4 - 2 + 2, smallFontHeight + 2);
            graphics.setColor(palette[11]);
            graphics.fillRect(3, screenHeight - barHeight - 1, screenWidth - 4 - 2, smallFontHeight);
            regionData[13] = (short) (screenHeight - barHeight - 1);
            regionData[14] = (short) (screenWidth - 4 - 2);
            regionData[12] = 3;
            drawTextInRegion(headerText, 2, smallFont, graphics, 3, 4, palette[0], palette[13]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

		/**
		 * Draws text with TOP | LEFT anchor (20). Mode 1 puts a shadow one pixel down and right;
		 * mode 2 swaps the two colours; mode 3 draws the shadow at all eight neighbours for an
		 * outline; any other mode draws plain text. Null text draws nothing.
		 */
		public static void drawOutlinedText(Graphics g, String text, int x, int y, Font font, int style, int outline, int color, int shadowColor) {

		if (text == null) {
            return;
        }

        g.setFont(font);

        // The font is set once; each mode only changes colours.
        switch(outline) {
            case 1:
                g.setColor(shadowColor);
                g.drawString(text, x + 1, y + 1, 20);
                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;

            case 2:
                g.setColor(color);
                g.drawString(text, x + 1, y + 1, 20);
                g.setColor(shadowColor);
                g.drawString(text, x, y, 20);
                break;

            // Eight offset copies, then the text on top in the main colour.
            case 3:
                g.setColor(shadowColor);
                g.drawString(text, x - 1, y - 1, 20);
                g.drawString(text, x + 1, y - 1, 20);
                g.drawString(text, x + 1, y + 1, 20);
                g.drawString(text, x - 1, y + 1, 20);
                g.drawString(text, x, y - 1, 20);
                g.drawString(text, x, y + 1, 20);
                g.drawString(text, x - 1, y, 20);
                g.drawString(text, x + 1, y, 20);
                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;

            default:
                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;
        }
    }
        /**
         * 101 draws a tiled screen with a label near the bottom, 102 draws only that label strip
         * over the current screen, and any other value draws a loading bar. The bar's fill width
         * is (screenWidth - 8) * progress / 100, so a 176-pixel screen at 50 fills 84 pixels.
         */
        public void drawTransition(Graphics graphics, int progress)
        {
            // 101 and 102 are codes above any real percentage, so they never clash with a progress
            // value.
            if(progress == 101)
            {
                drawTiledBackground(graphics, 30);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(palette[14]);
                graphics.fillRect(2, (short) (screenHeight - barHeight + 3) - 1,
					screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                graphics.setColor(palette[12]);
                graphics.fillRect(3, (short) (screenHeight - barHeight + 3),
					screenWidth - 4 - 2, smallFontHeight);
                String s = GameMidlet.getText(92);
                regionData[31] = (short) (screenHeight - barHeight + 3);
                regionData[32] = (short) (screenWidth - 4 - 2);
                regionData[30] = 3;
                drawTextInRegion(s, 5, mediumFont, graphics, 3, 4, palette[10], palette[2]);
            } else
            if(progress == 102)
            {
                graphics.setColor(palette[14]);
                graphics.fillRect(2, (short) (screenHeight - barHeight + 3) - 1,
					screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                graphics.setColor(palette[12]);
                graphics.fillRect(3, (short) (screenHeight - barHeight + 3),
					screenWidth - 4 - 2, smallFontHeight);
                String text = GameMidlet.getText(92);
                regionData[31] = (short) (screenHeight - barHeight + 3);
                regionData[32] = (short) (screenWidth - 4 - 2);
                regionData[30] = 3;
                drawTextInRegion(text, 5, mediumFont, graphics, 3, 4, palette[10], palette[2]);
            } else
            {
                int centerY = screenHeight >> 1;
                // Integer maths; the fill is 0 at 0 and screenWidth - 8 at 100.
                int barWidth = ((screenWidth - 8) * progress) / 100;
                String text = GameMidlet.getText(92);
                graphics.setColor(palette[4]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(labelFont != null)
                {
                    graphics.setColor(palette[1]);
                    graphics.drawString(text, screenWidth >> 1, (centerY - 20) - labelHeight, 17);
                }
                graphics.setColor(palette[13]);
                graphics.fillRect(3, centerY - 1, screenWidth - 8 + 2, 20 + 2);
                // The clip cuts the full-width fill below down to the current bar width.
                graphics.setClip(4, centerY, barWidth, 20);
                graphics.setColor(palette[0]);
                graphics.fillRect(0, centerY, screenWidth, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        /**
         * The top bar shows the life icon (image 9) and count at the left, the clock centred, and
         * the score aligned right with anchor 24, TOP | RIGHT.
         */
        public void drawHud(Graphics graphics)
        {
            // The clock's width is estimated from sprite row 11's frame width (9) per character,
            // not from the font.
            int digitWidth = spriteTable[11][3];

            graphics.setColor(palette[7]);
            graphics.fillRect(0, 0, screenWidth, barHeight + 3);
            graphics.setColor(palette[8]);
            graphics.drawLine(0, barHeight + 3, screenWidth, barHeight + 3);
            graphics.setColor(palette[9]);
            graphics.drawLine(0, barHeight + 3 + 1, screenWidth, barHeight + 3 + 1);
            String s = String.valueOf(lives);
            drawImageAt(graphics, 9, 2, 3);
            graphics.setColor(palette[10]);
            graphics.drawString(s, 12, (barHeight + 3 >> 1) - (barHeight >> 1), 20);

            String time = String.valueOf(timers[0]);
            // For "110", the text is taken as 27 pixels wide and starts 13 pixels left of centre.
            int textWidth = time.length() * digitWidth;
            int x = (screenWidth >> 1) - (textWidth >> 1);
            graphics.setColor(palette[10]);
            graphics.drawString(time, x, (barHeight + 3 >> 1) - (barHeight >> 1), 20);

            String score = String.valueOf(points);
            graphics.setColor(palette[10]);
            // The x is the right edge because of the RIGHT anchor.
            graphics.drawString(score, screenWidth - 2, (barHeight + 3 >> 1) - (barHeight >> 1), 24);
        }

        /**
         * Sets up a round for difficulty diff: resets progress, starts a new game when needed,
         * chooses a start velocity, places obstacles, and sets the clock and the target percentage
         * from the round number. prepareState calls it before layoutWalls.
         */
        public void startRound(int diff)
        {
            // A currentPicture past the last picture restarts at 50, with highestPicture set to 69
            // so that every picture counts as reached.
            if(currentPicture > 69)
            {
                currentPicture = 50;
                highestPicture = 69;
            }
            // The board always starts covered, so revealCells counts from zero.
            cellsRevealed = 0;
            // No points or no lives means a new game: starting lives come from the difficulty row
            // and the score resets.
            if(points <= 0 || lives == 0)
            {
                lives = levelConfig[diff][0];
                points = 0;
            }
            timers[1] = -1;
            timers[2] = -1;
            timers[3] = -1;
            timers[4] = -1;
            for(int k = powerUps.length - 1; k > -1; k--)
                powerUps[k] = false;

            messageText = null;
            // Same non-zero diagonal velocity rule as in state 8.
            do
            {
                moveDx = GameMidlet.random(-1 * levelConfig[diff][3], levelConfig[diff][3]);
                moveDy = GameMidlet.random(-1 * levelConfig[diff][3], levelConfig[diff][3]);
            } while(moveDx == 0 || moveDy == 0);
            // Each win adds one to round and this takes one back above 20, so once round reaches
            // 21 it stays at 20 from then on, and the formulas below stay in their range.
            if(round > 20)
                round--;
            // The round is scaled into a stage, (round << 12) / 1280 >> 3, which is 0 for round 1,
            // 4 for round 10 and 8 for round 20. Round 10 at difficulty 0 gives 11 - (4 * 56 >> 6)
            // = 11 - 3 = 8 obstacles; round 20 at difficulty 2 gives 11 - 7 - 4 = 0.
            int obstacleCount = 11 - (((round << 6 << 6) / 1280 >> 3) * 56 >> 6) - 2 * diff;
            if(obstacleCount < 0)
                obstacleCount = 0;

            obstacles = new int[obstacleCount][4];

			// Sixteen obstacle slots, four on each side just outside the board, each as {x, y,
			// orientation}. Top and bottom slots use orientation 1 (10x5) and side slots use 0
			// (5x10). Neighbouring slots sit 10 pixels apart, one brick length, which the
			// neighbour test in movePiece relies on.
			int[][] slots = {
				{
					(screenWidth >> 1) - 10, (screenHeight >> 1) - 20 - 0 - 1 - 6 - 5, 1
				}, {
					(screenWidth >> 1) - 20, (screenHeight >> 1) - 20 - 0 - 1 - 6 - 5, 1
				}, {
					screenWidth >> 1, (screenHeight >> 1) - 20 - 0 - 1 - 6 - 5, 1
				}, {
					(screenWidth >> 1) + 10, (screenHeight >> 1) - 20 - 0 - 1 - 6 - 5, 1
				}, {
					(screenWidth >> 1) + 20 + 0 + 1 + 6, (screenHeight >> 1) - 10, 0
				}, {
					(screenWidth >> 1) + 20 + 0 + 1 + 6, (screenHeight >> 1) - 20, 0
				}, {
					(screenWidth >> 1) + 20 + 0 + 1 + 6, screenHeight >> 1, 0
				}, {
					(screenWidth >> 1) + 20 + 0 + 1 + 6, (screenHeight >> 1) + 10, 0
				}, {
					(screenWidth >> 1) - 10, (screenHeight >> 1) + 20 + 0 + 1 + 6, 1
				}, {
					(screenWidth >> 1) - 20, (screenHeight >> 1) + 20 + 0 + 1 + 6, 1
				}, {
					screenWidth >> 1, (screenHeight >> 1) + 20 + 0 + 1 + 6, 1
				}, {
					(screenWidth >> 1) + 10, (screenHeight >> 1) + 20 + 0 + 1 + 6, 1
				}, {
					(screenWidth >> 1) - 20 - 0 - 1 - 6 - 5, (screenHeight >> 1) - 10, 0
				}, {
					(screenWidth >> 1) - 20 - 0 - 1 - 6 - 5, (screenHeight >> 1) - 20, 0
				}, {
					(screenWidth >> 1) - 20 - 0 - 1 - 6 - 5, screenHeight >> 1, 0
				}, {
					(screenWidth >> 1) - 20 - 0 - 1 - 6 - 5, (screenHeight >> 1) + 10, 0
				}
			};

            // Marks slots already given out, so no two obstacles share a slot.
            boolean used[] = new boolean[slots.length];
            for(int n = 0; n < obstacleCount; n++)
            {
                // Picks the n-th free slot without retries: a random rank is drawn from the slots
                // still free, then each used slot at or below it pushes it one further. With slot
                // 2 used, rank 2 moves to slot 3, the third free slot after 0 and 1.
                int slot = GameMidlet.random(0, (slots.length - 1) - n);
                // skip slots that are already taken
                for(int k = 0; k < used.length && k <= slot; k++)
                    if(used[k])
                        slot++;

                // The slot is claimed before the next pick.
                used[slot] = true;
                // The type is column 0 of a random obstacleTypes row, from 0 to 4. movePiece
                // applies its effect on each hit, and paint draws image obstacleTypes[type][1] +
                // orientation.
                obstacles[n][0] = obstacleTypes[GameMidlet.random(0, obstacleTypes.length - 1)][0];
                // Obstacle rows are {type, orientation, x, y}, so the slot's orientation goes to
                // column 1.
                obstacles[n][2] = slots[slot][0];
                obstacles[n][3] = slots[slot][1];
                obstacles[n][1] = slots[slot][2];
            }
			// Same clock formula as in state 8: 127 seconds in round 1, 92 in round 10 and 57 in
			// round 20.
			timers[0] = 127-(((round<<6<<6)/1280>>3)*560>>6);
            // The target grows with the stage: 70 percent in round 1, 70 + (4 * 160 >> 6) = 80 in
            // round 10 and 90 in round 20.
            targetPercent = 70 + (((round << 6 << 6) / 1280 >> 3) * 160 >> 6);
        }

        /**
         * Tests a rectangle against the 4 by 4 piece at (pointX, pointY). The comparisons are
         * strict, so boxes that only touch do not overlap: a box at x 10 with width 6 and a piece
         * at x 16 give false.
         */
        public boolean rectsOverlap(int x, int y, int width, int height, int pointX, int pointY)
        {
            // The piece's size of 4 is fixed here rather than passed in.
            if(pointX < x + width && pointX + 4 > x && pointY < y + height && pointY + 4 > y)
                return true;
            else
                return false;
        }

        /**
         * Moves the piece one frame: it caps the velocity, adds the speed, bounces off walls and
         * obstacles when the next position leaves the board, applies obstacle effects, and takes a
         * life when the piece leaves the screen.
         */
        public void movePiece()
        {
            // Speed is added on top of the velocity, away from zero, so the piece never moves less
            // than speed + 1 pixels on an axis with a non-zero velocity.
            int speed = levelConfig[difficulty][1];
            int stepX = 0;
            int stepY = 0;
            if(powerUps[1])
                speed++;
            int maxSpeed = levelConfig[difficulty][4];
            // If either part exceeds the difficulty's cap, every part larger than 1 in size is
            // pulled one step toward zero. Extra speed from wall hits therefore fades by one per
            // frame and never falls to zero.
            if(moveDx < maxSpeed * -1 || moveDx > maxSpeed || moveDy < maxSpeed * -1 || moveDy > maxSpeed)
            {
                if(moveDx < 0 && moveDx + 1 != 0)
                    moveDx++;
                if(moveDx > 0 && moveDx - 1 != 0)
                    moveDx--;
                if(moveDy < 0 && moveDy + 1 != 0)
                    moveDy++;
                if(moveDy > 0 && moveDy - 1 != 0)
                    moveDy--;
            }
            // A zero velocity counts as negative here, so stepX is -speed.
            if(moveDx <= 0)
                stepX = moveDx - speed;
            if(moveDx > 0)
                stepX = moveDx + speed;
            if(moveDy <= 0)
                stepY = moveDy - speed;
            if(moveDy > 0)
                stepY = moveDy + speed;
            // Walls and obstacles all lie outside the board, so collisions are only tested when
            // the next position would cross the board's edge.
            if(playerX + stepX < (screenWidth >> 1) - 20 || playerX + stepX + 4 > (screenWidth >> 1) + 20 ||
				playerY + stepY < (screenHeight >> 1) - 20 || playerY + stepY + 4 > (screenHeight >> 1) + 20)
            {
                // Each wall is tested on its own, so the piece can hit two walls in one frame at a
                // corner.
                for(int n = 0; n < walls.length; n++)
                {
                    int orientation = walls[n][1];
                    int width;
                    int height;
                    // Upright walls are 6 wide by the difficulty's length; flat walls are the
                    // reverse.
                    if(orientation == 0)
                    {
                        width = 6;
                        height = levelConfig[difficulty][2];
                    } else
                    {
                        width = levelConfig[difficulty][2];
                        height = 6;
                    }
                    int left = walls[n][2];
                    int top = walls[n][3];
                    // On a hit, the step is backed off pixel by pixel until the piece just touches
                    // the wall, and the axis whose face it touches is reversed. Moving down by 4
                    // from y 119 into a wall at y 125, the step shrinks to 2, the piece's bottom
                    // then sits at 125, and moveDy flips.
                    if(rectsOverlap(left, top, width, height, playerX + stepX, playerY + stepY))
                    {
                        // A zero part is given a small push first, so the back-off loop below
                        // always has a direction to move in.
                        if(moveDx == 0)
                            moveDx += GameMidlet.random(1, 2);
                        if(moveDy == 0)
                            moveDy += GameMidlet.random(1, 2);
                        // The step shrinks on both moving axes together until the overlap is gone.
                        while(rectsOverlap(left, top, width, height, playerX + stepX, playerY + stepY))
                        {
                            if(moveDx > 0)
                                stepX--;
                            else
                            if(moveDx < 0)
                                stepX++;
                            if(moveDy > 0)
                                stepY--;
                            else
                            if(moveDy < 0)
                                stepY++;
                        }

                        // The x part flips only when the piece ends flush with the wall's left or
                        // right face.
                        if(left - (stepX + playerX + 4) == 0 || left + width - (stepX + playerX) == 0)
                            moveDx *= -1;
                        if(top - (stepY + playerY + 4) == 0 || top + height - (stepY + playerY) == 0)
                            moveDy *= -1;
                        // Holding a direction key during a hit adds 1 or 2 to the velocity along
                        // the wall: vertical keys for upright walls, horizontal keys for flat
                        // ones. The sign is kept, so the push adds speed in the current direction,
                        // and the cap above then bleeds it off by one per frame.
                        if(orientation == 0)
                        {
                            if(verticalKey == 3)
                                if(moveDy < 0)
                                    moveDy -= GameMidlet.random(1, 2);
                                else
                                    moveDy += GameMidlet.random(1, 2);
                            if(verticalKey == 4)
                                if(moveDy < 0)
                                    moveDy -= GameMidlet.random(1, 2);
                                else
                                    moveDy += GameMidlet.random(1, 2);
                        } else
                        {
                            if(horizontalKey == 1)
                                if(moveDx < 0)
                                    moveDx -= GameMidlet.random(1, 2);
                                else
                                    moveDx += GameMidlet.random(1, 2);
                            if(horizontalKey == 2)
                                if(moveDx < 0)
                                    moveDx -= GameMidlet.random(1, 2);
                                else
                                    moveDx += GameMidlet.random(1, 2);
                        }
                        if(GameMidlet.settings[2] == 1)
                            GameMidlet.playSound(7);
                    }
                }

                // Obstacles are fixed 5 by 10 or 10 by 5 bricks and use the same back-off as
                // walls. The loop stops at the first brick hit, so at most one brick acts per
                // frame, and bricks stay in place after a hit.
                for(int n = 0; n < obstacles.length; n++)
                {
                    int orientation = obstacles[n][1];
                    int width;
                    int height;
                    if(orientation == 0)
                    {
                        width = 5;
                        height = 10;
                    } else
                    {
                        width = 10;
                        height = 5;
                    }
                    int left = obstacles[n][2];
                    int top = obstacles[n][3];
                    // The back-off below runs only for a brick that overlaps.
                    if(!rectsOverlap(left, top, width, height, playerX + stepX, playerY + stepY))
                        continue;
                    while(rectsOverlap(left, top, width, height, playerX + stepX, playerY + stepY))
                    {
                        if(moveDx > 0)
                            stepX--;
                        else
                        if(moveDx < 0)
                            stepX++;
                        if(moveDy > 0)
                            stepY--;
                        else
                        if(moveDy < 0)
                            stepY++;
                    }

                    // A face hit normally reverses that axis. But when the piece hits the end face
                    // of a flat brick that has another flat brick 10 pixels away on that side at
                    // the same height, the contact is at the seam of a row of bricks, so the piece
                    // bounces on y instead. Stacked upright bricks get the same swap with the axes
                    // exchanged.
                    boolean bounceX = false;
                    boolean bounceY = false;
                    // a neighbouring block turns an edge hit into a hit on the other axis
                    if(left - (stepX + playerX + 4) == 0)
                    {
                        bounceX = true;
                        if(orientation == 1)
                        {
                            for(int k = 0; k < obstacles.length; k++)
                            {
                                if(left - 10 != obstacles[k][2] || top != obstacles[k][3])
                                    continue;
                                bounceX = false;
                                bounceY = true;
                                break;
                            }

                        }
                    } else
                    if(left + width - (stepX + playerX) == 0)
                    {
                        bounceX = true;
                        if(orientation == 1)
                        {
                            for(int k = 0; k < obstacles.length; k++)
                            {
                                if(left + 10 != obstacles[k][2] || top != obstacles[k][3])
                                    continue;
                                bounceX = false;
                                bounceY = true;
                                break;
                            }

                        }
                    }
                    if(top - (stepY + playerY + 4) == 0)
                    {
                        bounceY = true;
                        if(orientation == 0)
                        {
                            for(int k = 0; k < obstacles.length; k++)
                            {
                                if(top - 10 != obstacles[k][3] || left != obstacles[k][2])
                                    continue;
                                bounceY = false;
                                bounceX = true;
                                break;
                            }

                        }
                    } else
                    if(top + height - (stepY + playerY) == 0)
                    {
                        bounceY = true;
                        if(orientation == 0)
                        {
                            for(int k = 0; k < obstacles.length; k++)
                            {
                                if(top + 10 != obstacles[k][3] || left != obstacles[k][2])
                                    continue;
                                bounceY = false;
                                bounceX = true;
                                break;
                            }

                        }
                    }
                    // Wall momentum is also cleared on a brick bounce.
                    if(bounceX)
                    {
                        moveDx *= -1;
                        horizontalSpeed = 0;
                    }
                    if(bounceY)
                    {
                        moveDy *= -1;
                        verticalSpeed = 0;
                    }
                    // Types 1 to 4 start timers[type] with the duration from obstacleTypes and set
                    // a message; type 4 toggles reversed controls instead of setting them. Type 0
                    // clears the message.
                    switch(obstacles[n][0])
                    {
                    case 1:
                        // The type is both the timers index and the obstacleTypes row.
                        timers[obstacles[n][0]] = obstacleTypes[obstacles[n][0]][2];
                        messageText = GameMidlet.getText(95);
                        powerUps[0] = true;
                        break;

                    case 2:
                        timers[obstacles[n][0]] = obstacleTypes[obstacles[n][0]][2];
                        messageText = GameMidlet.getText(98);
                        powerUps[1] = true;
                        break;

                    case 3:
                        timers[obstacles[n][0]] = obstacleTypes[obstacles[n][0]][2];
                        messageText = GameMidlet.getText(96);
                        powerUps[2] = true;
                        break;

                    case 4:
                        timers[obstacles[n][0]] = obstacleTypes[obstacles[n][0]][2];
                        messageText = GameMidlet.getText(94);
                        powerUps[3] = !powerUps[3];
                        break;

                    default:
                        messageText = null;
                        break;
                    }
                    // The hit message stays up for 2 seconds through timer 5.
                    timers[5] = 2;
                    if(GameMidlet.settings[2] == 1)
                        GameMidlet.playSound(8);
                    // Only the first brick hit in a frame is handled.
                    break;
                }
            }

            // The step may have been shortened by a collision above.
            playerX += stepX;
            playerY += stepY;
            // The piece is lost once it is fully past the right or bottom edge, or above y 11 or
            // left of x 0. exitSide records the side it left through, for state 8; when several
            // tests pass, the later ones win.
            if(playerX > screenWidth || playerY > screenHeight ||
				playerY + 4 < 11 || playerX + 4 < 0)
            {
                // exitSide 3 is the right side, matching state 8's placement beside the right
                // wall.
                if(playerX > screenWidth)
                    exitSide = 3;
                if(playerY > screenHeight)
                    exitSide = 1;
                if(playerY + 4 < 11)
                    exitSide = 0;
                if(playerX + 4 < 0)
                    exitSide = 2;
                // Losing the piece costs a life and ends every power-up, as at the end of a round.
                lives--;
                timers[1] = -1;
                timers[2] = -1;
                timers[3] = -1;
                timers[4] = -1;
                for(int k = powerUps.length - 1; k > -1; k--)
                    powerUps[k] = false;

                messageText = null;
                // At zero lives the round ends through state 9 with a 1000 ms vibration, twice the
                // usual length, if vibration is on.
                if(lives == 0)
                {
                    setState(9);
                    // Vibration is used only when GameMidlet.vibrationOption is non-zero and the
                    // matching settings entry is 1.
                    if(GameMidlet.vibrationOption != 0 && GameMidlet.settings[GameMidlet.optionOffset + GameMidlet.vibrationOption - 2] == 1)
                        Display.getDisplay(GameMidlet.midlet).vibrate(1000);
                    if(GameMidlet.settings[2] == 1)
                        GameMidlet.playSound(6);
                    return;
                }
                // The shorter 500 ms vibration marks a lost life that is not the last.
                if(GameMidlet.vibrationOption != 0 && GameMidlet.settings[GameMidlet.optionOffset + GameMidlet.vibrationOption - 2] == 1)
                    Display.getDisplay(GameMidlet.midlet).vibrate(500);
                if(GameMidlet.settings[2] == 1)
                    GameMidlet.playSound(9);
                // State 8 places the piece by the wall on exitSide and waits for the start key.
                setState(8);
            }
        }

        /**
         * Reads resource /images/<i>.pal (two digits below 10) into a 770-byte buffer, one byte
         * per read until the stream ends. Returns null when the resource is missing. On a read
         * error the bytes read so far are returned and the rest stay zero.
         */
        public byte[] loadPalette(int i)
        {
            // 770 bytes hold 256 RGB entries (768 bytes), enough for any index taken from a byte
            // with & 0xff.
            byte[] buffer = new byte[770];
            InputStream inputstream = null;
            try
            {
                String s = "";
                // Same leading-zero rule as loadImage.
                if(i < 10)
                    s = "" + "0";
                inputstream = GameMidlet.midlet.getClass().getResourceAsStream("/images/" + s + i + ".pal");
                // Callers such as revealCells index the result without checking, so the resource
                // must exist for the pictures and the mask in use.
                if(inputstream == null)
                    return null;
                // An empty body: each pass reads one byte into the next position until read
                // returns 0 or less.
                for(int j = 0; inputstream.read(buffer, j, 1) > 0; j++);
            }
            catch(Exception exception) { }
            finally
            {
                try
                {
                    if(inputstream != null)
                        inputstream.close();
                }
                catch(Exception exception) { }
            }
            // The stream is closed in the finally block, whether or not the read failed.
            return buffer;
        }

        /**
         * Reads /images/<i>.data: 1681 bytes, one palette index per board pixel in row order, so
         * pixel (row, col) is at 41 * row + col.
         */
        public byte[] loadPixels(int i)
        {
            // One spare byte beyond the 41 * 41 = 1681 pixels.
            byte[] buffer = new byte[1682];
            InputStream inputstream = null;
            try
            {
                String s = "";
                if(i < 10)
                    s = "" + "0";
                inputstream = GameMidlet.midlet.getClass().getResourceAsStream("/images/" + s + i + ".data");
                if(inputstream == null)
                    return null;
                for(int j = 0; inputstream.read(buffer, j, 1) > 0; j++);
            }
            catch(Exception exception) { }
            finally
            {
                try
                {
                    if(inputstream != null)
                        inputstream.close();
                }
                catch(Exception exception) { }
            }
            return buffer;
        }

        /**
         * Covers the board again: a new all-hidden fogMap, and mapImage filled with colour 5 and
         * striped with colour 6 on every second row, the same pattern paint uses for a locked
         * gallery picture.
         */
        public void clearMap()
        {
            // A new array is zero-filled by Java, so the loop below only restates that.
            fogMap = new byte[41][41];
            for(int i = 0; i < 41; i++)
            {
                for(int l = 0; l < 41; l++)
                    fogMap[i][l] = 0;

            }

            // mapGraphics must belong to the current mapImage; prepareState fetches both together.
            mapGraphics.setColor(palette[5]);
            mapGraphics.fillRect(0, 0, 41, 41);
            mapGraphics.setColor(palette[6]);
            for(int j = 0; j < 41; j += 2)
                mapGraphics.drawLine(0, j, 41, j);

        }

        /**
         * Reveals the board pixels under the 4 by 4 piece. A piece pixel counts only where the
         * mask picture (resource 9, its first 16 indices) has a colour with all three parts
         * non-zero, and only for board pixels still hidden in fogMap. Each newly revealed pixel is
         * copied from the round's picture into mapImage and scores points.
         */
        public void revealCells()
        {
            // Converts the piece position into board coordinates; the board's left edge is at
            // screenWidth / 2 - 20.
            int offsetX = playerX - ((screenWidth >> 1) - 20);
            int offsetY = playerY - ((screenHeight >> 1) - 20);
            // Mask indices are read as 4 * row + col, a 4 by 4 grid.
            for(int row = 0; row < 4; row++)
            {
                for(int col = 0; col < 4; col++)
                    if((maskPalette[(maskPixels[4 * row + col] & 0xff) * 3 + 0] & 0xff) != 0 && (maskPalette[(maskPixels[4 * row + col] & 0xff) * 3 + 1] & 0xff) != 0 && (maskPalette[(maskPixels[4 * row + col] & 0xff) * 3 + 2] & 0xff) != 0 && offsetY + row >= 0 && offsetX + col >= 0 && offsetY + row < 41 && offsetX + col < 41 && fogMap[offsetY + row][offsetX + col] == 0)
                    {
                        // Index into pixelData for the board pixel being revealed.
                        int pixel = 41 * (offsetY + row) + offsetX + col;
                        mapGraphics.setColor(paletteData[(pixelData[pixel] & 0xff) * 3 + 0] & 0xff, paletteData[(pixelData[pixel] & 0xff) * 3 + 1] & 0xff, paletteData[(pixelData[pixel] & 0xff) * 3 + 2] & 0xff);
                        mapGraphics.fillRect(offsetX + col, offsetY + row, 1, 1);
                        fogMap[offsetY + row][offsetX + col] = 1;
                        // Same remainder test for an extra life as in updateScoreAndLives, done
                        // once per pixel.
                        int before = 0;
                        switch(difficulty)
                        {
                        case 0:
                            before = points % 100000;
                            break;

                        case 1:
                            before = points % 100000;
                            break;

                        case 2:
                            before = points % 100000;
                            break;
                        }
                        // One point per pixel.
                        points++;
                        // Six of the 16 mask cells have (row + col) divisible by 3 and give 2 *
                        // difficulty extra points. A fresh, fully masked 4 by 4 area at difficulty
                        // 2 therefore gives 16 + 6 * 4 = 40 points.
                        if((row + col) % 3 == 0)
                            points += difficulty * 2;
                        int after = 0;
                        switch(difficulty)
                        {
                        case 0:
                            after = points % 100000;
                            break;

                        case 1:
                            after = points % 100000;
                            break;

                        case 2:
                            after = points % 100000;
                            break;
                        }
                        // An extra life also shows message text 21 for 2 seconds.
                        if(after < before)
                        {
                            lives++;
                            messageText = GameMidlet.getText(21);
                            timers[5] = 2;
                        }
                        // Counted here, so the win test in updateState sees this frame's reveals.
                        cellsRevealed++;
                    }

            }

        }

        /**
         * With a non-zero width, height, x and y, paints the board pixels inside that screen
         * rectangle from the picture, clipped to the board. Otherwise it repaints the whole board,
         * where fogMap is null, or only the still-hidden pixels when it is set. The callers in
         * prepareState clear fogMap first, so their (0, 0, 0, 0) calls paint every pixel.
         */
        public void drawMapRect(int level, int x, int y, int width, int height)
        {
            // A zero x or y also selects the full path, so a rectangle at the screen origin cannot
            // be painted this way.
            if(width != 0 && height != 0 && x != 0 && y != 0)
            {
                // Converts screen coordinates into board coordinates.
                int left = x - ((screenWidth >> 1) - 20);
                int top = y - ((screenHeight >> 1) - 20);
                for(int row = top; row < top + height; row++)
                {
                    for(int col = left; col < left + width; col++)
                    {
                        if(row >= 0 && col >= 0 && row < 41 && col < 41)
                        {
                            mapGraphics.setColor(paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 0] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 1] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 2] & 0xff);
                            mapGraphics.fillRect(col, row, 1, 1);
                        }
                    }
                }
            } else
            {
                // Full path: row and column run over the whole 41 by 41 board.
                for(int row = 0; row < 41; row++)
                {
                    for(int col = 0; col < 41; col++)
                        if(fogMap == null || fogMap[row][col] == 0 && fogMap != null)
                        {
                            mapGraphics.setColor(paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 0] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 1] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 2] & 0xff);
                            mapGraphics.fillRect(col, row, 1, 1);
                        }

                }
            }
        }

        /**
         * Sets up every text region's start box and its scroll step of -2, so text wider than its
         * region scrolls left 2 pixels per draw. Flags 20 mean scrolling (0x10) and centred (4).
         * Most region tops are 0 here because the drawing code writes the real top before each
         * use.
         */
        public void drawLayout()
        {
            // Regions 4, 13, 0 and 8 to 12 use the label height; regions 1 to 3 and 5 to 7 use the
            // small font height.
            setRegion(4, 0, 0, screenWidth, labelHeight, 20);
            setScroll(4, -2, 0);
            setRegion(13, 4, 0, screenWidth - 8, labelHeight, 20);
            setScroll(13, -2, 0);
            setRegion(0, 4, 0, screenWidth - 8, labelHeight, 20);
            setScroll(0, -2, 0);
            // Counts down from 4, which sets up regions 12 to 8.
            for(byte n = 4; n > -1; n--)
            {
                setRegion(8 + n, 0, 0, screenWidth, labelHeight, 20);
                setScroll(8 + n, -2, 0);
            }

            // The insets of 3 pixels and width screenWidth - 6 match the bars drawn behind these
            // regions.
            setRegion(1, 3, 0, screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(1, -2, 0);
            setRegion(2, 3, 0, screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(2, -2, 0);
            setRegion(3, 3, (short) (screenHeight - barHeight + 3) + 2 * smallFontHeight, screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(3, -2, 0);
            setRegion(5, 3, (short) (screenHeight - barHeight + 3), screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(5, -2, 0);
            setRegion(6, 3, 0, screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(6, -2, 0);
            setRegion(7, 3, 0, screenWidth - 4 - 2, smallFontHeight, 20);
            setScroll(7, -2, 0);
            // Region 14 starts with zero width and is exempt from the 24-pixel header rule in
            // drawTextRegion.
            setRegion(14, 0, 0, 0, labelHeight, 20);
            setScroll(14, -2, 0);
        }

        /**
         * Every font field points to fonts[1], so all five cached heights are equal, and code that
         * mixes labelHeight with smallFontHeight still lines up.
         */
        public void loadFonts()
        {
            // fonts must be set before this is called; prepareState calls it in state 1.
            smallFont = fonts[1];
            mediumFont = fonts[1];
            largeFont = fonts[1];
            headerFont = fonts[1];
            labelFont = fonts[1];
            footerFont = fonts[1];
            smallFontHeight = smallFont.getHeight();
            barHeight = mediumFont.getHeight();
            largeFontHeight = largeFont.getHeight();
            labelHeight = labelFont.getHeight();
            footerHeight = footerFont.getHeight();
        }

        /**
         * Eight rolling accumulators watch recent keys for one fixed sequence. A match opens the
         * value editor (editorOpen), filled with the current values. Each call first reseeds one
         * accumulator in turn, so each one holds only the keys pressed since its own reseed.
         */
        public void handleCheat(int key)
        {
            // Keys are not watched while the editor is open.
            if(editorOpen)
                return;
            // One accumulator is reseeded per call, in turn, so over eight keys each accumulator
            // starts fresh once. Whichever was reseeded at the start of the sequence holds exactly
            // that sequence's keys.
            cheatIndex = (cheatIndex + 1) % 8;
            cheatBuffer[cheatIndex] = 397594;
            for(int j = 0; j < 8; j++)
            {
                int digit = 0;
                // The key is the same on every pass; a key outside the table returns at once,
                // after the reseed above has already happened.
                switch(key)
                {
                default:
                    return;

                case 57:
                    digit = 9;
                    break;

                case 56:
                    digit = 8;
                    break;

                case 55:
                    digit = 7;
                    break;

                case 54:
                    digit = 6;
                    break;

                case 53:
                    digit = 5;
                    break;

                case 52:
                    digit = 4;
                    break;

                case 51:
                    digit = 3;
                    break;

                case 50:
                    digit = 2;
                    break;

                case 49:
                    digit = 1;
                    break;

                case -1:
                    digit = 10;
                    break;

                case -6:
                    digit = 11;
                    break;

                case -2:
                    digit = 12;
                    break;

                case -5:
                    digit = 13;
                    break;
                }
                // Shifts the accumulator 4 bits left, mixes in the key's value, and clears bit 29
                // with the mask.
                cheatBuffer[j] = (cheatBuffer[j] << 4 ^ digit) & 0xdfffffff;
                boolean flag = false;
                // A match opens the editor and copies current values into editorItems column 2.
                // The revealed percentage uses 1681 pixels, and the picture field is stored as
                // highestPicture - 49.
                switch(cheatBuffer[j])
                {
                case 1148745505:
                    flag = true;
                    editorOpen = true;
                    // Fields are matched by id in column 0, so the row order of editorItems does
                    // not matter.
                    for(int n = 0; n < editorItems.length; n++)
                        switch(editorItems[n][0])
                        {
                        case 0:
                            editorItems[n][2] = timers[0];
                            break;

                        case 1:
                            editorItems[n][2] = points;
                            break;

                        case 2:
                            editorItems[n][2] = cellsRevealed * 100 / 1681;
                            break;

                        case 6:
                            editorItems[n][2] = highestPicture - 49;
                            break;

                        case 3:
                            editorItems[n][2] = lives;
                            break;

                        case 5:
                            editorItems[n][2] = round;
                            break;
                        }

                    break;
                }
                // After a match, all accumulators are reseeded, so the full sequence is needed
                // again.
                if(flag)
                {
                    if(GameMidlet.vibrationOption != 0 && GameMidlet.settings[GameMidlet.optionOffset + GameMidlet.vibrationOption - 2] == 1)
                        if(GameMidlet.vibrationOption != 0 && GameMidlet.settings[GameMidlet.optionOffset + GameMidlet.vibrationOption - 2] == 1)
                            Display.getDisplay(GameMidlet.midlet).vibrate(100);
                    // The same seed value as the per-call reseed.
                    for(int k = 0; k < 8; k++)
                        cheatBuffer[k] = 397594;

                    break;
                }
            }

        }

        /**
         * Draws the value editor: the field name in a bar with left and right arrows beside it,
         * the value in a bar below with up and down arrows above and below, and soft key labels.
         * The clip keeps the panel below the top 24 pixels.
         */
        public final void drawEditor(Graphics g)
        {
            drawTiledBackground(g, 30);
            drawImageAt(g, 2, (screenWidth >> 1) - 0, 0);
            // Drawing below y 24 leaves the image at the top visible.
            g.setClip(0, 24, screenWidth, screenHeight - 24);
            g.setColor(palette[11]);
            g.fillRect(0, 27, screenWidth, (screenHeight - 24 - 6) - barHeight);
            int titleY = 27;
            g.setColor(palette[14]);
            g.fillRect(0, titleY - 1, screenWidth, labelHeight + 2);
            g.setColor(palette[12]);
            g.fillRect(0, titleY, screenWidth, labelHeight);
            regionData[13] = (short) titleY;
            drawTextInRegion(GameMidlet.getText(editorItems[editorIndex][1]), 2,
				labelFont, g, 3, 4, palette[1], palette[2]);
            g.setClip(0, 24, screenWidth, screenHeight);
            // Centres the arrow sprite vertically on the name bar.
            int arrowY = titleY + (labelHeight + 2 - spriteTable[0][4] >> 1);
            // Frames 7 and 8 of sprite 1 sit 5 pixels outside region 2's left edge
            // (regionData[12]) and right edge (left plus width, regionData[14]).
            drawSprite(g, 1, 7, regionData[12] - spriteTable[0][3] - 5, arrowY);
            drawSprite(g, 1, 8, regionData[12] + regionData[14] + 5, arrowY);
            // The value bar starts right below the name bar.
            int valueY = titleY + labelHeight;
            g.setColor(palette[14]);
            g.fillRect(0, valueY - 1, screenWidth, labelHeight + 2);
            g.setColor(palette[12]);
            g.fillRect(0, valueY, screenWidth, labelHeight);
            regionData[31] = (short) valueY;
            drawTextInRegion("" + editorItems[editorIndex][2], 5,
				labelFont, g, 3, 4, palette[1], palette[2]);
            g.setClip(0, 24, screenWidth, screenHeight);
            // Frames 5 and 4 are centred horizontally, just above and just below the value bar.
            drawSprite(g, 1, 5, screenWidth - spriteTable[0][3] >> 1, valueY - spriteTable[0][4] - 1);
            drawSprite(g, 1, 4, screenWidth - spriteTable[0][3] >> 1, valueY + labelHeight + 2 + 1);
            // The arguments to GameMidlet.drawSoftKeys pick its labels.
            GameMidlet.drawSoftKeys(g, 1, 0);
        }

        /**
         * Changes the selected editor value by i steps, with a step and range per field: points by
         * 5000 and clock by 10, both at least 0; lives by 1, at least 1; picture 0 to 20; round 1
         * to 20; percentage 0 to 100 in steps of 10. Points 2000 with i = -1 would go below 0, so
         * it becomes 0.
         */
        public void changeEditorValue(int i)
        {
            // Dispatches on the field id in column 0, not on the row position.
            switch(editorItems[editorIndex][0])
            {
            case 1:
                // Only the lower bound is checked, so points and the clock have no upper limit.
                if(editorItems[editorIndex][2] + i * 5000 < 0)
                    editorItems[editorIndex][2] = 0;
                else
                    editorItems[editorIndex][2] += i * 5000;
                break;

            case 0:
                if(editorItems[editorIndex][2] + i * 10 < 0)
                    editorItems[editorIndex][2] = 0;
                else
                    editorItems[editorIndex][2] += i * 10;
                break;

            case 3:
                if(editorItems[editorIndex][2] + i < 1)
                    editorItems[editorIndex][2] = 1;
                else
                    editorItems[editorIndex][2] += i;
                break;

            // Picture 20 maps to highestPicture 69, the last picture.
            case 6:
                if(editorItems[editorIndex][2] + i < 0)
                    editorItems[editorIndex][2] = 0;
				else
					if(editorItems[editorIndex][2] + i > 20)
                    editorItems[editorIndex][2] = 20;
				else
					editorItems[editorIndex][2] += i;
                break;

            case 5:
                if(editorItems[editorIndex][2] + i < 1)
                    editorItems[editorIndex][2] = 1;
				else
					if(editorItems[editorIndex][2] + i > 20)
                    editorItems[editorIndex][2] = 20;
                else editorItems[editorIndex][2] += i;
                break;

            // The percentage is applied to the board when confirmed in handleInput.
            case 2:
                if(editorItems[editorIndex][2] + i * 10 < 0)
                    editorItems[editorIndex][2] = 0;
				else
					if(editorItems[editorIndex][2] + i * 10 > 100)
                    editorItems[editorIndex][2] = 100;
				else
					editorItems[editorIndex][2] += i * 10;

                break;
            }
        }

		/**
		 * Reads inputs once per frame and acts on them by mode. The order is: the overlay, then an
		 * open menu, then the running game, then the paused screen (editor, resume, menu and key
		 * watching). Input is ignored while a load is in flight, with loader.progress between 1
		 * and 99, and while no loader exists yet.
		 */
		void handleInput()
        {
            // A progress of 0 also counts as idle, so input is read before a new load first moves
            // the value.
            if(loader != null && (loader.progress <= 0 || loader.progress >= 100))
            {
                // Leaving the block with break handled skips the wall controls but still reaches
                // updateKeys at the end; paths that return early call updateKeys themselves.
                handled:
                {
                    // The overlay only listens for item 90, which closes it and resumes; in the
                    // gallery state it also closes the menu.
                    if(overlayMode)
                    {
                        if(isItemActive(90))
                        {
                            overlayMode = false;
                            if(state == 6)
                            {
                                GameMidlet.menuActive = false;
                                returnToMenu = false;
                            }
                            resumeGame();
                        }
                    } else
                    if(GameMidlet.menuActive)
                    {
                        // Menu navigation: items 60 and 55 move the selection down and up.
                        if(isItemActive(60))
                            GameMidlet.menuDown();
                        if(isItemActive(55))
                            GameMidlet.menuUp();
                        boolean flag = false;
                        // Item 105 selects only entries whose fourth value in the menu row
                        // (selectedItem * 4 + 2) is 102; the flag keeps the confirm check below
                        // from acting on the same frame.
                        if(isItemActive(105) && GameMidlet.selectedItem >= 0 && GameMidlet.menus[GameMidlet.currentMenu][GameMidlet.selectedItem * 4 + 2] == 102)
                        {
                            GameMidlet.selectMenuItem();
                            flag = true;
                        }
                        // Confirm items 80 and 65 open fixed screens for some menus and select the
                        // entry elsewhere. Menu 7 needs at least one stored best score.
                        if(!flag && (isItemActive(80) || isItemActive(65)))
                        {
                            switch(GameMidlet.currentMenu)
                            {
                            case 2:
                                GameMidlet.showScreen(11);
                                break;

                            case 7:
                                // With all three best scores at zero, the confirm does nothing in
                                // menu 7.
                                if(bestScores[0] == 0 && bestScores[1] == 0 && bestScores[2] == 0)
                                    break;
                                GameMidlet.showScreen(12);
                                break;

                            case 12:
                                GameMidlet.showScreen(18);
                                break;

                            case 14:
                                GameMidlet.showScreen(13);
                                break;

                            case 16:
                                GameMidlet.showScreen(14);
                                break;

                            default:
                                GameMidlet.selectMenuItem();
                                break;
                            }
                        }
                        // Item 85 goes back, with fixed targets for some menus.
                        if(isItemActive(85))
                        {
                            switch(GameMidlet.currentMenu)
                            {
                            case 2:
                                GameMidlet.showScreen(20);
                                break;

                            case 6:
                                GameMidlet.showScreen(2);
                                break;

                            case 12:
                                GameMidlet.showScreen(19);
                                break;

                            case 14:
                                GameMidlet.openMenu(7);
                                break;

                            default:
                                GameMidlet.menuBack();
                                break;
                            }
                        }
                    } else
                    if(!suspended)
                    {
                        // Item 40 pauses anywhere but the splash state; the wall speeds reset so
                        // momentum does not carry over.
                        if(isItemActive(40) && state != 14)
                        {
                            horizontalSpeed = 0;
                            verticalSpeed = 0;
                            pauseGame();
                        } else
                        {
                            // States 7 and 8 leave the switch and go on to wall control; every
                            // other state leaves the whole block.
                            switch(state)
                            {
                            // In the gallery, paging is blocked while a picture loads; item 50
                            // leaves for state 3 and resets shownPicture to the first picture.
                            case 6:
                                if(!loading)
                                {
                                    if(isItemActive(100))
                                        showNextPicture();
                                    if(isItemActive(95))
                                        showPreviousPicture();
                                    if(isItemActive(50))
                                    {
                                        shownPicture = 50;
                                        setState(3);
                                        GameMidlet.menuActive = true;
                                    }
                                }
                                // The gallery never reaches wall control.
                                break handled;

                            // While playing, only the wall and menu controls below apply.
                            case 7:
                                break;

                            // On the ready screen, item 50 suspends and opens menu 6, and item 35
                            // starts play. The walls can also be moved below before starting.
                            case 8:
                                if(isItemActive(50))
                                {
                                    suspended = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuHistory.removeAllElements();
                                    GameMidlet.menuActive = true;
                                }
                                // Starting play clears the message and the time-out flag, so state
                                // 8 setup does not reset the board again.
                                if(isItemActive(35))
                                {
                                    messageText = null;
                                    timeUp = false;
                                    setState(7);
                                }
                                // The start press is consumed here so it is not read again in
                                // state 7.
                                setItemState(35, 0);
                                break;

                            // After a failed round, item 35 ends the game when no lives are left
                            // (through state 15 first if a record was set) or retries the round in
                            // state 8.
                            case 10:
                                if(isItemActive(35))
                                {
                                    // No lives left: either show the record picture, or reset to a
                                    // new game at round 1 and return to menu 0.
                                    if(lives <= 0)
                                    {
                                        if(newRecord)
                                            setState(15);
                                        else
                                        {
                                            // Setting currentPicture to 0 here is moved back into
                                            // 50 to 69 by startRound or by the next prepareState
                                            // in state 1.
                                            points = 0;
                                            round = 1;
                                            currentPicture = 0;
                                            fogMap = null;
                                            GameMidlet.stopSound();
                                            GameMidlet.playSound(1);
                                            setState(3);
                                            GameMidlet.openMenu(0);
                                            GameMidlet.menuActive = true;
                                        }
                                    } else
                                    {
                                        // Lives remain, so the round is retried; state 8 setup
                                        // restarts the clock and covers the board because timeUp
                                        // is set.
                                        setState(8);
                                    }
                                }
                                if(isItemActive(50))
                                {
                                    suspended = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuHistory.removeAllElements();
                                    GameMidlet.menuActive = true;
                                }
                                break handled;

                            // After a win, item 35 shows the record picture when a record was set,
                            // otherwise it builds the next round.
                            case 11:
                                if(isItemActive(35))
                                {
                                    // Both paths end in state 13, which builds the next round.
                                    if(newRecord)
                                        setState(12);
                                    else
                                        setState(13);
                                }
                                if(isItemActive(50))
                                {
                                    suspended = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuHistory.removeAllElements();
                                    GameMidlet.menuActive = true;
                                }
                                break handled;

                            // The record picture waits until its load is done before it accepts
                            // input.
                            case 12:
                                if(!loading)
                                {
                                    if(isItemActive(35))
                                    {
                                        setState(13);
                                        setItemState(35, 0);
                                    }
                                    if(isItemActive(50))
                                    {
                                        suspended = true;
                                        GameMidlet.openMenu(6);
                                        GameMidlet.menuHistory.removeAllElements();
                                        GameMidlet.menuActive = true;
                                    }
                                }
                                break handled;

                            case 14:
                                for(int j = 0; j < 19; j++)
                                    if(keyStates[j] == 20)
                                        lastSplashTime = 0L;

                                break handled;

                            // After a game-over record, item 35 resets to a new game and returns
                            // to the menu.
                            case 15:
                                if(isItemActive(35))
                                {
                                    points = 0;
                                    round = 1;
                                    currentPicture = 0;
                                    fogMap = null;
                                    GameMidlet.stopSound();
                                    GameMidlet.playSound(1);
                                    setState(3);
                                    GameMidlet.openMenu(0);
                                    GameMidlet.menuActive = true;
                                }
                                if(isItemActive(50))
                                {
                                    suspended = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuHistory.removeAllElements();
                                    GameMidlet.menuActive = true;
                                }
                                break handled;

                            default:
                                break handled;
                            }
                            // Direction keys are set again below on each frame, so movePiece sees
                            // only keys held in this frame.
                            verticalKey = 0;
                            horizontalKey = 0;
                            // Momentum above 4 in either direction fades by one per frame, so held
                            // keys level off at a fixed speed.
                            if(verticalSpeed > 4)
                                verticalSpeed--;
                            if(verticalSpeed < -4)
                                verticalSpeed++;
                            if(horizontalSpeed > 4)
                                horizontalSpeed--;
                            if(horizontalSpeed < -4)
                                horizontalSpeed++;
                            // Item ids for up, down, left and right; reversed controls swap each
                            // pair.
                            int upItem = 15;
                            int downItem = 20;
                            int leftItem = 25;
                            int rightItem = 30;
                            // reversed controls power-up
                            if(powerUps[3])
                            {
                                upItem = 20;
                                downItem = 15;
                                leftItem = 30;
                                rightItem = 25;
                            }
                            // The freeze power-up blocks all wall movement.
                            if(!powerUps[0])
                            {
                                // Up moves both side walls together by 3 - verticalSpeed pixels
                                // and builds momentum. Holding from rest moves 3, 4, 5, 6, 7 and
                                // then 7 pixels on every frame, since the speed beyond -4 is bled
                                // back each frame before it is used.
                                if(isItemActive(upItem))
                                {
                                    verticalKey = 3;
                                    // verticalSpeed is negative while moving up, so the step
                                    // grows.
                                    int step = 3 - verticalSpeed * 1;
                                    // A side wall does not move if its box, taken as 5 by 10 at
                                    // the new place, would cover the piece; the speed then stays
                                    // as it is.
                                    if(!rectsOverlap(walls[2][2], walls[2][3] - step, 5, 10, playerX, playerY) && !rectsOverlap(walls[3][2], walls[3][3] - step, 5, 10, playerX, playerY))
                                        if(walls[2][3] - step > (screenHeight >> 1) - 20)
                                        {
                                            walls[2][3] -= 3 - verticalSpeed * 1;
                                            walls[3][3] -= 3 - verticalSpeed * 1;
                                            verticalSpeed--;
                                        } else
                                        {
                                            // Past the board's top edge the walls are pinned to it
                                            // and lose their momentum.
                                            walls[2][3] = (screenHeight >> 1) - 20;
                                            walls[3][3] = (screenHeight >> 1) - 20;
                                            verticalSpeed = 0;
                                        }
                                }
                                // Down mirrors up, with the lowest place set so the wall's far end
                                // lines up with the board's bottom edge: for 12-pixel walls and a
                                // centre y of 104, that is 124 - 12 = 112.
                                if(isItemActive(downItem))
                                {
                                    verticalKey = 4;
                                    int step = 3 + verticalSpeed * 1;
                                    if(!rectsOverlap(walls[2][2], walls[2][3] + step, 5, 10, playerX, playerY) && !rectsOverlap(walls[3][2], walls[3][3] + step, 5, 10, playerX, playerY))
                                        if(walls[2][3] + step < ((screenHeight >> 1) + 20) - levelConfig[difficulty][2])
                                        {
                                            walls[2][3] += 3 + verticalSpeed * 1;
                                            walls[3][3] += 3 + verticalSpeed * 1;
                                            verticalSpeed++;
                                        } else
                                        {
                                            // Pinned at the lowest place, with momentum cleared.
                                            walls[2][3] = ((screenHeight >> 1) + 20) - levelConfig[difficulty][2];
                                            walls[3][3] = ((screenHeight >> 1) + 20) - levelConfig[difficulty][2];
                                            verticalSpeed = 0;
                                        }
                                }
                                // Left and right move the top and bottom walls together, with the
                                // same momentum and limits on the x axis.
                                if(isItemActive(leftItem))
                                {
                                    horizontalKey = 1;
                                    int step = 3 - horizontalSpeed * 1;
                                    if(!rectsOverlap(walls[0][2] - step, walls[0][3], 10, 5, playerX, playerY) && !rectsOverlap(walls[1][2] - step, walls[1][3], 10, 5, playerX, playerY))
                                        if(walls[0][2] - step > (screenWidth >> 1) - 20)
                                        {
                                            walls[0][2] -= 3 - horizontalSpeed * 1;
                                            walls[1][2] -= 3 - horizontalSpeed * 1;
                                            horizontalSpeed--;
                                        } else
                                        {
                                            walls[0][2] = (screenWidth >> 1) - 20;
                                            walls[1][2] = (screenWidth >> 1) - 20;
                                            horizontalSpeed = 0;
                                        }
                                }
                                // Right mirrors left; the limit keeps the wall's right end at the
                                // board's right edge.
                                if(isItemActive(rightItem))
                                {
                                    horizontalKey = 2;
                                    int step = 3 + horizontalSpeed * 1;
                                    if(!rectsOverlap(walls[0][2] + step, walls[0][3], 10, 5, playerX, playerY) && !rectsOverlap(walls[1][2] + step, walls[1][3], 10, 5, playerX, playerY))
                                        if(walls[0][2] + step < (screenWidth >> 1) + 20 - levelConfig[difficulty][2])
                                        {
                                            walls[0][2] += 3 + horizontalSpeed * 1;
                                            walls[1][2] += 3 + horizontalSpeed * 1;
                                            horizontalSpeed++;
                                        } else
                                        {
                                            walls[0][2] = (screenWidth >> 1) + 20 - levelConfig[difficulty][2];
                                            walls[1][2] = (screenWidth >> 1) + 20 - levelConfig[difficulty][2];
                                            horizontalSpeed = 0;
                                        }
                                }
                            }
                            // Item 50 suspends play and opens menu 6 with an empty history.
                            if(isItemActive(50))
                            {
                                horizontalSpeed = 0;
                                verticalSpeed = 0;
                                suspended = true;
                                GameMidlet.openMenu(6);
                                GameMidlet.menuHistory.removeAllElements();
                                GameMidlet.menuActive = true;
                            }
                        }
                    } else
                    {
                        // Paused branch. While the editor is open it takes all input; item 45
                        // writes every edited value back, item 50 closes without saving, 55 and 60
                        // change the value, and 95 and 100 move between fields with wrap-around.
                        if(editorOpen)
                        {
                            if(isItemActive(50))
                                editorOpen = false;
                            // Values are applied by field id, as in handleCheat.
                            if(isItemActive(45))
                            {
                                for(int n = 0; n < editorItems.length; n++)
                                    switch(editorItems[n][0])
                                    {
                                    case 0:
                                        timers[0] = editorItems[n][2];
                                        break;

                                    case 1:
                                        points = editorItems[n][2];
                                        break;

                                    case 2:
                                        // A changed percentage rebuilds the board: it covers
                                        // everything, then reveals whole rows from the top and
                                        // part of the next row, in reading order, until enough
                                        // pixels are shown.
                                        if(cellsRevealed * 100 / 1681 != editorItems[n][2])
                                        {
                                            clearMap();
                                            // For 50 percent, 1681 * 50 / 100 = 840 pixels, which
                                            // is 20 full rows and 20 pixels of row 20.
                                            int fullRows = 1681 * editorItems[n][2] / 100 / 41;
                                            int restCells = 1681 * editorItems[n][2] / 100 % 41;
                                            for(int row = 0; row < fullRows; row++)
                                            {
                                                for(int col = 0; col < 41; col++)
                                                {
                                                    mapGraphics.setColor(paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 0] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 1] & 0xff, paletteData[(pixelData[41 * row + col] & 0xff) * 3 + 2] & 0xff);
                                                    mapGraphics.fillRect(col, row, 1, 1);
                                                    fogMap[row][col] = 1;
                                                }

                                            }

                                            // At 100 percent fullRows is 41, and this test keeps
                                            // the code from touching a row 41 that does not exist.
                                            if(fullRows < 41)
                                            {
                                                for(int col = 0; col < restCells; col++)
                                                {
                                                    mapGraphics.setColor(paletteData[(pixelData[41 * fullRows + col] & 0xff) * 3 + 0] & 0xff, paletteData[(pixelData[41 * fullRows + col] & 0xff) * 3 + 1] & 0xff, paletteData[(pixelData[41 * fullRows + col] & 0xff) * 3 + 2] & 0xff);
                                                    mapGraphics.fillRect(col, fullRows, 1, 1);
                                                    fogMap[fullRows][col] = 1;
                                                }

                                            }
                                            // The count is raised by 100 at a time until it reads
                                            // as the chosen percentage after rounding down. 840
                                            // reads as 49, so it becomes 940, which reads as 55.
                                            cellsRevealed = editorItems[n][2] * 1681 / 100;
                                            // An empty body: the header does all the work.
                                            for(; cellsRevealed * 100 / 1681 < editorItems[n][2]; cellsRevealed += 100);
                                        }
                                        break;

                                    case 6:
                                        // Field 6 holds the picture offset; 49 turns it back into
                                        // a picture number.
                                        highestPicture = editorItems[n][2] + 49;
                                        break;

                                    case 5:
                                        round = editorItems[n][2];
                                        break;

                                    case 3:
                                        lives = editorItems[n][2];
                                        break;
                                    }

                                editorOpen = false;
                            }
                            // Item 55 raises and item 60 lowers the selected value.
                            if(isItemActive(55))
                                changeEditorValue(1);
                            if(isItemActive(60))
                                changeEditorValue(-1);
                            // Items 95 and 100 step through the fields and wrap at both ends.
                            if(isItemActive(95))
                                if(editorIndex > 0)
                                    editorIndex--;
                                else
                                    editorIndex = (byte)(editorItems.length - 1);
                            if(isItemActive(100))
                                if(editorIndex < editorItems.length - 1)
                                    editorIndex++;
                                else
                                    editorIndex = 0;
                            // The editor reads its keys and clears them on its own, then returns
                            // so that none of the paused-screen actions below run.
                            updateKeys();
                            clearKeys();
                            return;
                        }
                        // Item 40 resumes the game unless a menu is open.
                        if(isItemActive(40) && !GameMidlet.menuActive)
                        {
                            verticalKey = 0;
                            horizontalKey = 0;
                            resumeGame();
                        }
                        // Item 50 opens menu 6; returnToMenu tells resumeGame to stay suspended.
                        if(isItemActive(50))
                        {
                            returnToMenu = true;
                            GameMidlet.openMenu(6);
                            GameMidlet.menuHistory.removeAllElements();
                            GameMidlet.menuActive = true;
                        }
                        // Each new key code is given to handleCheat once, then lastKey goes back
                        // to -20; a real -20 key code is therefore never passed to it.
                        if(!editorOpen && lastKey != -20)
                        {
                            handleCheat(lastKey);
                            // Marks the key as used so the next frame does not repeat it.
                            lastKey = -20;
                            updateKeys();
                            clearKeys();
                            return;
                        }
                    }
                }
                // Every path that does not return ends here, so key states move from pressed to
                // held once per frame.
                updateKeys();
            }
        }

        /**
         * Called when the canvas leaves the display; the game pauses so it does not run in the
         * background.
         */
        public void hideNotify()
        {
            pauseGame();
        }

        public void showNotify()
        {
        }

        /**
         * Leaves the pause. The game stays suspended when a menu is open, and sound resumes only
         * when it is not returning to a menu.
         */
        public void resumeGame()
        {
            // Clearing keys stops the resume press from being read as input in the next state.
            clearKeys();
            // With returnToMenu set the game stays suspended; the flag stays set only while the
            // menu is still shown.
            if(returnToMenu)
            {
                if(GameMidlet.menuActive)
                {
                    suspended = true;
                    returnToMenu = true;
                } else
                {
                    suspended = true;
                    returnToMenu = false;
                }
            } else
            {
                // A menu still on screen keeps the game suspended.
                if(GameMidlet.menuActive)
                    suspended = true;
                else
                    suspended = false;
                GameMidlet.resumeSound();
            }
            // Resets the marquee offsets of regions 0 to 14 so their texts restart from the
            // beginning.
            for(int i = 14; i > -1; i--)
                scrollData[i * 3 + 2] = 0;

        }

        /**
         * Pauses in one of two ways: as an overlay when a menu is open or the gallery is shown, or
         * by suspending the game loop's updates otherwise.
         */
        public void pauseGame()
        {
            // The gallery forces the menu on so the overlay has something to show.
            if(GameMidlet.menuActive || state == 6)
            {
                overlayMode = true;
                if(state == 6)
                    GameMidlet.menuActive = true;
            } else
            {
                // Suspended only stops updateState; input and drawing go on.
                suspended = true;
            }
            for(int i = 14; i > -1; i--)
                scrollData[i * 3 + 2] = 0;

            // The sound is suspended under the first setting or player states, otherwise stopped;
            // both calls are GameMidlet's.
            if(GameMidlet.settings[1] == 1 || GameMidlet.queryState(0) == 0 || GameMidlet.queryState(0) == 3)
                GameMidlet.suspendSound();
            else
                GameMidlet.stopSound();
        }

        /**
         * The game loop: each frame reads input, updates the state unless suspended, runs a
         * pending GameMidlet update, draws synchronously, and sleeps for the rest of a 140 ms
         * frame. A frame whose work took 60 ms sleeps 80 ms; work over 140 ms is not made up.
         */
        public void run()
        {
            while(running)
			{
                // Input comes first, so updateState and paint see this frame's keys.
                handleInput();
                // While suspended the state does not advance, but paint still runs.
                if(!suspended)
                    updateState();
                if(GameMidlet.pendingUpdate)
                    GameMidlet.processUpdate();
                try {
                    // serviceRepaints waits for the pending paint to finish, so each frame is
                    // drawn before the next update.
                    repaint();
                    serviceRepaints();
                }
                catch(Exception exception1) { }
                // lastFrameTime starts at 0, so the first frame does not sleep.
                long l = System.currentTimeMillis() - lastFrameTime;
                if(l < 140L)
				{
                    try {
                        Thread.sleep(140L - l);
                    } catch(Exception exception3) { }
                }
                // Measured after sleeping, so the next frame's budget counts from here.
                lastFrameTime = System.currentTimeMillis();
            }
            // After the loop stops, any item still marked pressed is set to held.
            for(int i = 0; i < itemCount; i++)
            {
                int j = findItemIndex(itemTable[i][0]);
                if(itemState[j] == 5)
                    itemState[j] = 10;
            }
        }

        /**
         * Only the size fields change here; wall and region positions computed from the old size
         * keep their values until their setup code runs again.
         */
        public void sizeChanged(int width, int height)
        {
            screenWidth = width;
            screenHeight = height;
        }

        /**
         * Draws the current state. Nothing but the menu is drawn while needsRedraw is false, so a
         * state half-way through setState is not shown. A suspended game shows drawGameScreen;
         * otherwise each state draws its own screen, states 7, 8 and 11 share the board drawing
         * after the switch, and the menu or overlay is drawn last, on top.
         */
        public void paint(Graphics g)
        {
            drawn:
            {
                // Cleared by setState during setup.
                if(needsRedraw)
                {
                    // The paused screen replaces the state's own drawing.
                    if(suspended)
                    {
                        drawGameScreen(g, state);
                    } else
                    {
                        // Light grey base under every state's drawing.
                        g.setColor(0xbbbbbb);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        switch(state)
                        {
                        case 0:
                        case 1:
                            // loader is set in state 1, so the progress read here has a loader.
                            drawTransition(g, loader.progress);
                            break drawn;

                        case 6:
                        {
                            // Gallery screen: tiled background, board frame, then the picture, a
                            // loading label, or a striped placeholder.
                            drawTiledBackground(g, 30);
                            int arrowWidth = spriteTable[0][3];
                            int arrowHeight = spriteTable[0][4];
                            g.setColor(palette[16]);
                            g.fillRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 20 - 2, 41 + 4, 41 + 4);
                            g.setColor(palette[17]);
                            g.fillRect((screenWidth >> 1) - 20 - 1, (screenHeight >> 1) - 20 - 1, 41 + 2, 41 + 2);
                            // Pictures beyond highestPicture show a striped placeholder and text 89
                            // instead of the image.
                            if(loader.progress < 100 && shownPicture <= highestPicture)
                            {
                                drawTransition(g, 102);
                            } else
                            {
                                // Loading finishes here once the loader reports 100 or the picture
                                // is locked; handleInput reads this flag before it allows paging.
                                loading = false;
                                if(shownPicture <= highestPicture)
                                {
                                    g.drawImage(mapImage, (screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 20);
                                } else
                                {
                                    g.setColor(palette[5]);
                                    g.fillRect((screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 41, 41);
                                    g.setColor(palette[6]);
                                    // Stripes every second row, the same pattern as clearMap uses.
                                    for(int y = (screenHeight >> 1) - 20; y < (screenHeight >> 1) + 20; y += 2)
                                        g.drawLine((screenWidth >> 1) - 20, y, ((screenWidth >> 1) + 20) - 1, y);

                                    g.setColor(palette[14]);
                                    g.fillRect(2, (short)(screenHeight - barHeight + 3) - 2 * smallFontHeight - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                                    g.setColor(palette[12]);
                                    g.fillRect(3, (short)(screenHeight - barHeight + 3) - 2 * smallFontHeight, screenWidth - 4 - 2, smallFontHeight);
                                    regionData[31] = (short)((short)(screenHeight - barHeight + 3) - 2 * smallFontHeight);
                                    regionData[30] = 3;
                                    regionData[32] = (short)(screenWidth - 4 - 2);
                                    drawTextInRegion(GameMidlet.getText(89), 5, mediumFont, g, 3, 4, palette[1], palette[2]);
                                }
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[7]);
                            g.fillRect(0, 0, screenWidth, barHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, barHeight, screenWidth, barHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, barHeight + 1, screenWidth, barHeight + 1);
                            g.setColor(palette[7]);
                            g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, screenHeight - barHeight, screenWidth, screenHeight - barHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, (screenHeight - barHeight) + 1, screenWidth, (screenHeight - barHeight) + 1);
                            // shownPicture 50 shows as 1 / 20.
                            String s = GameMidlet.getText(91) + " " + (shownPicture - 50 + 1) + " / " + "20";
                            regionData[37] = 1;
                            regionData[36] = 0;
                            regionData[38] = (short)screenWidth;
                            drawTextInRegion(s, 6, mediumFont, g, 3, 4, palette[10], palette[13]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The right arrow shows only when a later picture exists, and the left
                            // arrow only when an earlier one does.
                            if(shownPicture < 69)
                                drawSprite(g, 1, 8, (screenWidth - 5) - arrowWidth, (barHeight >> 1) - (arrowHeight >> 1) - 1);
                            if(shownPicture > 50)
                                drawSprite(g, 1, 7, 5, (barHeight >> 1) - (arrowHeight >> 1) - 1);
                            // Frame 2 of sprite 1 goes in the bottom-right corner.
                            drawSprite(g, 1, 2, (screenWidth - 5) - arrowWidth, (screenHeight - (barHeight >> 1)) - (arrowHeight >> 1) + 1);
                            break drawn;
                        }

                        case 7:
                            break;

                        case 8:
                        case 11:
                            // On the ready screen, and on the win screen before its board is
                            // shown, messages are drawn in the top bars instead of the bottom
                            // strip. showingMessage stays on until state 7 clears it.
                            if(!showingBoard)
                                showingMessage = true;
                            break;

                        case 10:
                            // Failed-round screen: the board as it stands, title text 23,
                            // statusText above the bottom bar, and the prompt at the bottom.
                            drawMapBackground(g, 30);
                            g.setColor(palette[16]);
                            g.fillRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 20 - 2, 41 + 4, 41 + 4);
                            g.setColor(palette[17]);
                            g.fillRect((screenWidth >> 1) - 20 - 1, (screenHeight >> 1) - 20 - 1, 41 + 2, 41 + 2);
                            g.drawImage(mapImage, (screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 20);
                            g.setColor(palette[7]);
                            g.fillRect(0, 0, screenWidth, barHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, barHeight, screenWidth, barHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, barHeight + 1, screenWidth, barHeight + 1);
                            regionData[37] = 1;
                            regionData[36] = 0;
                            regionData[38] = (short)screenWidth;
                            drawTextInRegion(GameMidlet.getText(23), 6, mediumFont, g, 3, 4, palette[10], palette[13]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect(2, (short)(screenHeight - barHeight + 3) - 2 * smallFontHeight - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, (short)(screenHeight - barHeight + 3) - 2 * smallFontHeight, screenWidth - 4 - 2, smallFontHeight);
                            regionData[19] = (short)((short)(screenHeight - barHeight + 3) - 2 * smallFontHeight);
                            regionData[18] = 3;
                            regionData[20] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(statusText, 3, smallFont, g, 3, 4, palette[1], palette[2]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[13]);
                            g.fillRect(2, (screenHeight - barHeight - 1) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[11]);
                            g.fillRect(3, screenHeight - barHeight - 1, screenWidth - 4 - 2, smallFontHeight);
                            regionData[13] = (short)(screenHeight - barHeight - 1);
                            regionData[12] = 3;
                            regionData[14] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(promptText, 2, smallFont, g, 3, 4, palette[0], palette[13]);
                            break drawn;

                        case 12:
                        case 15:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // Shows the loading label until the last picture is ready, then the
                            // full picture with statusText as the title.
                            if(loader.progress < 100 && shownPicture <= highestPicture)
                            {
                                drawTiledBackground(g, 30);
                                drawTransition(g, 102);
                            } else
                            {
                                drawMapBackground(g, 30);
                                g.setColor(palette[16]);
                                g.fillRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 20 - 2, 41 + 4, 41 + 4);
                                g.setColor(palette[17]);
                                g.fillRect((screenWidth >> 1) - 20 - 1, (screenHeight >> 1) - 20 - 1, 41 + 2, 41 + 2);
                                g.drawImage(mapImage, (screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 20);
                                g.setColor(palette[7]);
                                g.fillRect(0, 0, screenWidth, barHeight);
                                g.setColor(palette[8]);
                                g.drawLine(0, barHeight, screenWidth, barHeight);
                                g.setColor(palette[9]);
                                g.drawLine(0, barHeight + 1, screenWidth, barHeight + 1);
                                regionData[37] = 1;
                                regionData[36] = 0;
                                regionData[38] = (short)screenWidth;
                                drawTextInRegion(statusText, 6, mediumFont, g, 3, 4, palette[10], palette[13]);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(palette[13]);
                                g.fillRect(2, (screenHeight - barHeight - 1) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                                g.setColor(palette[11]);
                                g.fillRect(3, screenHeight - barHeight - 1, screenWidth - 4 - 2, smallFontHeight);
                                regionData[13] = (short)(screenHeight - barHeight - 1);
                                regionData[12] = 3;
                                regionData[14] = (short)(screenWidth - 4 - 2);
                                drawTextInRegion(promptText, 2, smallFont, g, 3, 4, palette[0], palette[13]);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break drawn;

                        case 13:
                            // The next round builds behind the label screen.
                            drawTransition(g, 101);
                            break drawn;

                        case 14:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The background colour follows the splash: after image k loads,
                            // splashFrame is k + 1, so palette[20 + k] is used. A palette too
                            // short for that index falls back to white.
                            if(splash != null)
                            {
                                try
                                {
                                    // An index out of range throws, and the catch below picks
                                    // white.
                                    g.setColor(palette[20 + splashFrame - 1]);
                                }
                                catch(Exception exception2)
                                {
                                    g.setColor(0xffffff);
                                }
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                try
                                {
                                    // Anchor 3 is HCENTER | VCENTER, which centres the splash on
                                    // the screen.
                                    g.drawImage(splash, screenWidth / 2, screenHeight / 2, 3);
                                }
                                catch(Exception exception1) { }
                            }
                            break drawn;

                        default:
                            drawMapBackground(g, 30);
                            break drawn;
                        }

                        // Board drawing shared by states 7, 8 and 11: background, frame, picture,
                        // obstacles, walls and the piece.
                        drawMapBackground(g, 30);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[16]);
                        g.fillRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 20 - 2, 41 + 4, 41 + 4);
                        g.setColor(palette[17]);
                        g.fillRect((screenWidth >> 1) - 20 - 1, (screenHeight >> 1) - 20 - 1, 41 + 2, 41 + 2);
                        g.drawImage(mapImage, (screenWidth >> 1) - 20, (screenHeight >> 1) - 20, 20);
                        // Each obstacle uses its type's image base plus its orientation, so a flat
                        // brick uses the next image after the upright one.
                        for(int n = 0; n < obstacles.length; n++)
                            drawImageAt(g, obstacleTypes[obstacles[n][0]][1] + obstacles[n][1], obstacles[n][2], obstacles[n][3]);

                        // Walls draw after obstacles, so they appear on top where they overlap.
                        for(int n = 0; n < walls.length; n++)
                            drawImageAt(g, walls[n][0], walls[n][2], walls[n][3]);

                        // The piece is hidden by the invisibility power-up and on the win screen,
                        // where playerX and playerY serve as the sweep cursor.
                        if(!powerUps[2] && state != 11)
                            drawImageAt(g, 9, playerX, playerY);
                        // During play a brick or extra-life message shows in the bottom strip
                        // until timer 5 clears it.
                        if(messageText != null && !showingMessage)
                        {
                            g.setColor(palette[14]);
                            g.fillRect(2, (short)(screenHeight - barHeight + 3) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, (short)(screenHeight - barHeight + 3), screenWidth - 4 - 2, smallFontHeight);
                            regionData[31] = (short)(screenHeight - barHeight + 3);
                            regionData[30] = 3;
                            regionData[32] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(messageText, 5, labelFont, g, 3, 4, palette[1], palette[2]);
                        }
                        // Before the first pixel is revealed, the top bars show the picture
                        // number, difficulty, time and target set in state 8 setup.
                        if(showingMessage && cellsRevealed == 0)
                        {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect(2, 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, 2, screenWidth - 4 - 2, smallFontHeight);
                            regionData[37] = 2;
                            regionData[36] = 3;
                            regionData[38] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(messageText, 6, smallFont, g, 3, 4, palette[1], palette[2]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect(2, 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, 2, screenWidth - 4 - 2, smallFontHeight);
                            regionData[19] = 2;
                            regionData[18] = 3;
                            regionData[20] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(statusText, 3, smallFont, g, 3, 4, palette[1], palette[2]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect(2, (2 + smallFontHeight + 4) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, 2 + smallFontHeight + 4, screenWidth - 4 - 2, smallFontHeight);
                            regionData[7] = (short)(2 + smallFontHeight + 4);
                            regionData[6] = 3;
                            regionData[8] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(timeText, 1, smallFont, g, 3, 4, palette[1], palette[2]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect(2, (2 + smallFontHeight + 4 + smallFontHeight + 4) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect(3, 2 + smallFontHeight + 4 + smallFontHeight + 4, screenWidth - 4 - 2, smallFontHeight);
                            regionData[43] = (short)(2 + smallFontHeight + 4 + smallFontHeight + 4);
                            regionData[42] = 3;
                            regionData[44] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(targetText, 7, smallFont, g, 3, 4, palette[1], palette[2]);
                        }
                        // The prompt bar shows whenever showingMessage is on.
                        if(showingMessage)
                        {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[13]);
                            g.fillRect(2, (screenHeight - barHeight - 1) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[11]);
                            g.fillRect(3, screenHeight - barHeight - 1, screenWidth - 4 - 2, smallFontHeight);
                            regionData[13] = (short)(screenHeight - barHeight - 1);
                            regionData[12] = 3;
                            regionData[14] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(promptText, 2, smallFont, g, 3, 4, palette[0], palette[13]);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The win screen replaces the HUD with a title bar and the falling
                        // sprites.
                        if(!showingBoard)
                            drawHud(g);
                        if(showingBoard)
                        {
                            g.setColor(palette[7]);
                            g.fillRect(0, 0, screenWidth, barHeight + 3);
                            g.setColor(palette[8]);
                            g.drawLine(0, barHeight + 3, screenWidth, barHeight + 3);
                            g.setColor(palette[9]);
                            g.drawLine(0, barHeight + 3 + 1, screenWidth, barHeight + 3 + 1);
                            regionData[37] = 1;
                            regionData[36] = 0;
                            regionData[38] = (short)screenWidth;
                            drawTextInRegion(GameMidlet.getText(22), 6, mediumFont, g, 3, 4, palette[10], palette[13]);
                            // A sprite is drawn only once its y is no more than 3 pixels above the
                            // screen.
                            for(int k = 0; k < 5; k++)
                                if(fallingSprites[k][2] >= 0 - spriteTable[12][5])
                                    drawFallingSprite(g, k, fallingSprites[k][1], fallingSprites[k][2]);

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[13]);
                            g.fillRect(2, (screenHeight - barHeight - 1) - 1, screenWidth - 4 - 2 + 2, smallFontHeight + 2);
                            g.setColor(palette[11]);
                            g.fillRect(3, screenHeight - barHeight - 1, screenWidth - 4 - 2, smallFontHeight);
                            regionData[13] = (short)(screenHeight - barHeight - 1);
                            regionData[12] = 3;
                            regionData[14] = (short)(screenWidth - 4 - 2);
                            drawTextInRegion(promptText, 2, smallFont, g, 3, 4, palette[0], palette[13]);
                        }
                    }
                }
            }
            // Drawn even when needsRedraw is false, so the menu stays visible during a state
            // change.
            if(GameMidlet.menuActive)
            {
                if(overlayMode)
                    drawMainMenu(g);
                else
                    GameMidlet.drawMenu(g);
            }
        }

        /**
         * Does the loading work for states 1, 6, 12, 13 and 15, and moves loader.progress from 0
         * up toward 100 so the loading bar and waiting code can follow it.
         */
        public void prepareState(int i)
        {
            switch(i)
            {
            case 1:
                GameMidlet.initialize();
                // The platform locale property can be null, which is passed on to
                // GameMidlet.setLocale unchanged.
                String s = System.getProperty("microedition.locale");
                if(s != null)
                    s = s.toUpperCase();
                GameMidlet.setLocale(s);
                GameMidlet.loadTexts();
                break;
            }
            switch(i)
            {
            case 1:
                // The progress steps below drive the state 1 loading bar.
                loader.progress = 0;
                loadFonts();
				loader.progress = 20;
                drawLayout();
                promptText = GameMidlet.getText(93) + " " + GameMidlet.getText(47);
				loader.progress = 40;
				// Entries 10 and 14 of menu 1 are set to -1 before the menus are built.
				GameMidlet.menus[1][10] = -1;
                GameMidlet.menus[1][14] = -1;
                loader.progress = 50;
				preloadUiImages();
				loader.progress = 60;
				// A saved game is read only when record 1 exists; otherwise the start values stay.
				if(GameMidlet.recordExists(1))
					loadGame();
                // Keeps currentPicture within pictures 50 to 69; the game-over reset to 0 and any
                // bad saved value end up at 50.
                if(currentPicture < 50 || currentPicture > 69)
                    currentPicture = 50;
                loader.progress = 65;
                GameMidlet.buildMenus();
					loader.progress = 75;
					loader.progress = 85;
					GameMidlet.finishLoading();
                loader.progress = 99;
                break;

            case 6:
                loader.progress = 0;
                // Only pictures already reached are loaded. A higher shownPicture is drawn as a
                // placeholder by paint.
                if(shownPicture <= highestPicture)
                {
                    paletteData = loadPalette(shownPicture);
                    pixelData = loadPixels(shownPicture);
                    fogMap = null;
                    drawMapRect(shownPicture, 0, 0, 0, 0);
                }
                loading = false;
                loader.progress = 100;
                break;

            // Loads the last finished picture in full for the record and game-over screens; fogMap
            // was cleared when the state was entered.
            case 12:
            case 15:
                loader.progress = 0;
                paletteData = loadPalette(lastPicture);
                pixelData = loadPixels(lastPicture);
                drawMapRect(lastPicture, 0, 0, 0, 0);
                loading = false;
                loader.progress = 100;
                break;

            // Builds a new round. startRound must run before layoutWalls, the picture and mask
            // must be loaded before clearMap and revealCells use them, and the fresh mapImage and
            // its Graphics are fetched together so all drawing goes to the new image.
            case 13:
                loader.progress = 0;
                // Chooses obstacles, clock and target for the current round number.
                startRound(difficulty);
                layoutWalls();
                // Resource 9 is the 4 by 4 reveal mask read by revealCells.
                maskPalette = loadPalette(9);
                maskPixels = loadPixels(9);
                preloadBoardImages();
                paletteData = loadPalette(currentPicture);
                pixelData = loadPixels(currentPicture);
                // A new image replaces the previous picture's, so the old pixels do not show
                // through.
                mapImage = Image.createImage(41, 41);
                mapGraphics = mapImage.getGraphics();
                clearMap();
                showingBoard = false;
                // Saves progress at the start of each round.
                saveGame();
                loader.progress = 99;
                break;
            }
        }

        /**
         * Keeps the run loop going; after it stops, run leaves the loop.
         */
        boolean running = true;
        /**
         * When true, run skips updateState, so timers, movement and animations stop while input
         * and drawing continue.
         */
        boolean suspended = false;
        /**
         * Set when a menu is opened from the pause screen; resumeGame then keeps the game
         * suspended.
         */
        boolean returnToMenu = false;
        /**
         * When set, paint draws drawMainMenu instead of GameMidlet.drawMenu, and handleInput only
         * waits for item 90.
         */
        boolean overlayMode = false;
        /**
         * End time of the previous frame, used by run to keep a 140 ms frame.
         */
        long lastFrameTime;
        Thread loopThread = null;
        /**
         * Static, so static helpers such as drawSprite can use the screen size for clipping.
         */
        static int screenWidth = 0;
        static int screenHeight = 0;
        /**
         * Colours read by index throughout the drawing code; entries from 20 up belong to the
         * splash screens.
         */
        int palette[];
        Font fonts[];
        /**
         * The running or most recent LoadTask; several states poll its progress.
         */
        LoadTask loader;
        long lastSplashTime = 0L;
        Image splash = null;
        /**
         * Number of the next splash image to load; at 5 the splash ends.
         */
        int splashFrame = 0;
        /**
         * Current state number; -1 until setState is first called.
         */
        int state = -1;
        boolean needsRedraw = false;
        /**
         * Rows of {item id, repeat mode, key slots...}. Mode 15 keeps the item active while its
         * key is held. The slots match keyPressed: for example item 15 uses slot 0 (key code -1)
         * and slot 7 (key code 50).
         */
        static final byte itemTable[][] = {
            {
                0xf, 0xf, 0, 7
            }, {
                0x14, 0xf, 3, 13
            }, {
                0x19, 0xf, 1, 9
            }, {
                0x1e, 0xf, 2, 11
            }, {
                0x23, 0, 4, 10
            }, {
                0x32, 0, 17
            }, {
                0x2d, 0, 18
            }, {
                0x28, 0, 5
            }, {
                100, 0, 11, 2
            }, {
                95, 0, 9, 1
            }, {
                55, 0, 0, 7
            }, {
                60, 0, 3, 13
            }, {
                65, 0, 4, 10, 18
            }, {
                85, 0, 17
            }, {
                80, 0, 18
            }, {
                90, 0, 5
            }, {
                105, 0, 4, 10
            }
        };
        /**
         * Item ids are unique, so findItemIndex returns each row's own position.
         */
        static int itemCount = itemTable.length;
        /**
         * Per item: 5 pressed this frame, 10 held, 0 idle.
         */
        static byte itemState[] = new byte[itemCount];
        /**
         * Per key slot: 20 just pressed, 30 held, 10 released or idle.
         */
        byte keyStates[] = new byte[19];
        /**
         * Per key slot: 10 or 40 marks a release for updateKeys to apply, 0 means none.
         */
        byte prevKeyStates[] = new byte[19];
        /**
         * Fifteen regions of six shorts each: left, top, width, height, flags, visible.
         */
        static short regionData[] = new short[90];
        /**
         * Fifteen regions of three shorts each: x step, y step, offset.
         */
        static short scrollData[] = new short[45];
        /**
         * Per region, the bound last hit by clamped scrolling.
         */
        static short scrollDirection[] = new short[15];
        /**
         * Single slot reused by drawTextInRegion for unwrapped text.
         */
        String lineBuffer[] = new String[1];
        /**
         * Image cache of 70 slots, indexed by image id and allocated on the first loadImage call.
         */
        Image images[] = null;
        /**
         * Sprite rows as read by drawSprite: {image id, column flag, row flag, frame width, frame
         * height, frame count}. Row 0 is the arrow strip of image 1, row 11 supplies the HUD digit
         * width, and row 12 is the three-frame falling sprite.
         */
        static int spriteTable[][] = {
            { 1, 1, 9, 10, 10, 0 },
            { 26, 1, 1, 5, 10, 0 },
            { 27, 1, 1, 10, 5, 0 },
            { 24, 1, 1, 5, 10, 0 },
            { 25, 1, 1, 10, 5, 0 },
            { 20, 1, 1, 5, 10, 0 },
            { 21, 1, 1, 10, 5, 0 },
            { 22, 1, 1, 5, 10, 0 },
            { 23, 1, 1, 10, 5, 0 },
            { 28, 1, 1, 5, 10, 0 },
            { 29, 1, 1, 10, 5, 0 },
            { 3, 1, 10, 9, 12, 0 },
            { 4, 1, 3, 6, 6, 3 }
        };
        /**
         * Images loaded while the game starts up.
         */
        int uiImageIds[] = {
            1, 2, 3, 30, 30
        };
        /**
         * Images loaded for each round: the piece, the wall images for every difficulty and the
         * obstacle pairs.
         */
        int boardImageIds[] = {
            9, 4, 10, 11, 12, 13, 14, 15, 26, 27,
            24, 25, 20, 21, 22, 23, 28, 29
        };
		/**
		 * All font fields end up as fonts[1] in loadFonts.
		 */
		Font smallFont = null;
		Font mediumFont = null;
		Font largeFont = null;
        Font headerFont = null;
        Font labelFont = null;
		Font footerFont = null;
		/**
		 * Cached heights; -1 until loadFonts runs.
		 */
		int smallFontHeight = -1;
		int barHeight = -1;
		int largeFontHeight = -1;
        int labelHeight = -1;
		int footerHeight = -1;
        /**
         * Set on the win screen, where paint shows the falling sprites instead of the HUD.
         */
        boolean showingBoard = false;
        /**
         * Set on the ready screen to show the top information bars and the prompt; state 7 clears
         * it.
         */
        boolean showingMessage = false;
        /**
         * True while a picture is loading; the gallery and record screens ignore input until it
         * clears.
         */
        boolean loading = false;
        /**
         * Set when a round beats the difficulty's best score, cleared by layoutWalls for each new
         * round.
         */
        boolean newRecord = false;
        /**
         * Set when the clock ran out, so the retry in state 8 restarts the clock and covers the
         * board.
         */
        boolean timeUp = false;
        String statusText = null;
        String targetText = null;
        String titleText = null;
        String timeText = null;
        String messageText = null;
        String headerText = null;
        String footerText = null;
        String progressText = null;
        String difficultyText = null;
        String roundText = null;
        String promptText = null;
        /**
         * Side the piece last left through: 0 top, 1 bottom, 2 left, 3 right.
         */
        int exitSide = 0;
        /**
         * Picture shown in the gallery, from 50 to 69.
         */
        int shownPicture = 50;
        /**
         * Picture being played, from 50 to 69.
         */
        int currentPicture = 50;
        /**
         * 49 means no picture is finished yet, so every gallery picture starts locked.
         */
        int highestPicture = 49;
        int obstacleTypes[][];
        /**
         * Per board pixel, 1 once it is revealed; null means the whole picture is shown.
         */
        byte fogMap[][];
        long lastTickTime;
        /**
         * Replaced for each round; mapGraphics must be fetched again each time.
         */
        Image mapImage;
        Graphics mapGraphics;
        /**
         * Round number; it drives the clock, the target and the obstacle count, and is held at 20
         * once it passes it.
         */
        int round;
        /**
         * Picture last finished or failed, loaded by states 12 and 15.
         */
        int lastPicture;
        int playerX;
        int playerY;
        /**
         * Velocity parts in pixels per frame, before speed is added; a wall bounce flips the sign.
         */
        int moveDx;
        int moveDy;
        /**
         * Direction held this frame, set by handleInput: 1 left, 2 right for horizontal; 3 up, 4
         * down for vertical. movePiece reads them to add speed on a wall hit.
         */
        int horizontalKey;
        int verticalKey;
        /**
         * Wall momentum, built up while a direction is held and reset on any key release.
         */
        int horizontalSpeed;
        int verticalSpeed;
        int bestScores[];
        int bestRounds[];
        /**
         * Revealed board pixels out of 1681; it decides the percentage and the win.
         */
        int cellsRevealed;
        int points;
        /**
         * Score snapshot taken when the time bonus is added, written by saveGame.
         */
        int savedPoints;
        int timers[];
        int lives;
        /**
         * Lives snapshot taken in updateScoreAndLives and after each successful save.
         */
        int savedLives;
        /**
         * Percentage of the board needed to win the round, 70 to 90.
         */
        int targetPercent;
        int fallingSprites[][];
        int walls[][];
        int obstacles[][];
        int difficulty;
        byte maskPalette[];
        byte maskPixels[];
        byte paletteData[];
        byte pixelData[];
        boolean powerUps[];
        /**
         * Per-difficulty settings; see the constructor for the column meanings.
         */
        public int levelConfig[][];
        /**
         * Last key code seen by keyPressed, used by handleCheat while paused; -20 is the no-key
         * mark.
         */
        public static int lastKey;
        /**
         * Eight rolling key accumulators for handleCheat.
         */
        public static int cheatBuffer[] = new int[8];
        public static int cheatIndex;
        /**
         * Selected row of editorItems in the value editor.
         */
        public static byte editorIndex = 0;
        public static boolean editorOpen = false;
        /**
         * Editor rows as {field id, text id, value}. The field ids are 0 round clock, 1 points, 2
         * revealed percent, 3 lives, 5 round, and 6 highestPicture minus 49. The values are filled
         * when the editor opens and written back on confirm.
         */
        public static int editorItems[][] = {
            {
                0, 100, 0
            }, {
                1, 25, 0
            }, {
                2, 13, 0
            }, {
                3, 21, 0
            }, {
                5, 56, 0
            }, {
                6, 14, 0
            }
        };

    }
