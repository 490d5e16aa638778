/*
 * Tests drive the game from the main menu through the Phone helper, pressing or holding keys or
 * setting canvas fields directly, then check the canvas's state, walls, piece, scores, lives,
 * timers, fog map and screen colours. The board is 41 by 41 cells (1681) centred at (cx(), cy()),
 * spanning cx()-20 to cx()+20, and the percent uncovered is cellsRevealed * 100 / 1681. After
 * frozenRound, a test calls movePiece, tickTimers, startRound, setState, revealCells and
 * updateScoreAndLives itself. The helpers at the end place the piece for an obstacle hit, count
 * one clock second, lose the last life and reach the target.
 */
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of a round and of the picture browser, each from the main menu of the MIDlet
 * running in MicroEmulator, then the rules of play they rest on.
 */
public class GameCanvasTest
{
    @Test
    public void playMovesTheWallsThenThePieceUncoversCellsAndObstaclesTakeEffect() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        // The length of a difficulty 0 wall, used below to find where a wall stops at the board's
        // right or bottom edge.
        int length = canvas.levelConfig[0][2];
        // Holding left moves both horizontal walls, 0 and 1, until their x stops at the board's
        // left edge. 6 moves them right like the right key. Up and 8 do the same for the y of
        // vertical walls 2 and 3.
        Phone.hold(Phone.LEFT, 1200);
        assertEquals(cx() - 20, canvas.walls[0][2]);
        assertEquals(cx() - 20, canvas.walls[1][2]);
        Phone.hold(Phone.KEY_6, 1200);
        assertEquals(cx() + 20 - length, canvas.walls[0][2]);
        Phone.hold(Phone.UP, 1200);
        assertEquals(cy() - 20, canvas.walls[2][3]);
        assertEquals(cy() - 20, canvas.walls[3][3]);
        Phone.hold(Phone.KEY_8, 1200);
        assertEquals(cy() + 20 - length, canvas.walls[2][3]);
        int x = canvas.playerX;
        // 5 launches the piece, and state 7 is play.
        Phone.press(Phone.KEY_5);
        assertEquals(7, canvas.state);
        Thread.sleep(1000);
        assertTrue(canvas.playerX != x);
        // At least 1% of the board, 17 cells, is uncovered a second later. Each cell is worth at
        // least one point.
        assertTrue(canvas.cellsRevealed * 100 / 1681 > 0);
        assertTrue(canvas.points >= canvas.cellsRevealed);
        // An obstacle that freezes the walls, beside the piece as it leaves the board.
        Phone.freeze();
        // Each obstacle row starts with its type and ends with its x and y. Type 1 is placed left
        // of the piece, which moves left and down.
        canvas.obstacles = new int[][] { { 1, 0, cx() - 30, cy() - 20 } };
        canvas.playerX = cx() - 24;
        canvas.playerY = cy() - 18;
        canvas.moveDx = -1;
        canvas.moveDy = 1;
        canvas.suspended = false;
        Thread.sleep(300);
        // The piece bounced off the obstacle, shows text 95 and gains power-up 0. Power-up 0
        // freezes the walls, so holding left leaves them where they are.
        assertTrue(canvas.moveDx > 0);
        assertEquals(GameMidlet.getText(95), canvas.messageText);
        assertTrue(canvas.powerUps[0]);
        int wall = canvas.walls[0][2];
        Phone.hold(Phone.LEFT, 300);
        assertEquals(wall, canvas.walls[0][2]);
        // Waits up to 4 seconds, 80 steps of 50 ms, for timer 1 to reach -1, which ends power-up
        // 0.
        for(int i = 0; i < 80 && canvas.timers[1] != -1; i++)
            Thread.sleep(50);
        assertFalse(canvas.powerUps[0]);
    }

    @Test
    public void leavingTheScreenCostsALifeAndTheLastEndsTheRun() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        Phone.press(Phone.KEY_5);
        Phone.freeze();
        int lives = canvas.lives;
        // The piece sits at the screen's right edge moving right, so the next step leaves the
        // screen.
        canvas.playerX = GameCanvas.screenWidth - 1;
        canvas.moveDx = 1;
        canvas.suspended = false;
        Phone.waitState(8);
        assertEquals(lives - 1, canvas.lives);
        Thread.sleep(300);
        // Once the life is lost, the piece waits to launch 5 pixels left of vertical wall 3.
        assertEquals(canvas.walls[3][2] - 5, canvas.playerX);
        // The last life, with no new record: the failed round, then the main menu.
        canvas.bestScores[0] = 1000000;
        leaveWithTheLastLife(canvas);
        Phone.waitState(10);
        // State 10 is the failed round with text 88. With no lives left, the main menu hides its
        // Continue row.
        assertEquals(GameMidlet.getText(88), canvas.statusText);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
        assertEquals(-1, GameMidlet.menus[0][2]);
        // With a new record, its picture (state 15) comes first.
        canvas.bestScores[0] = 0;
        Phone.newGame(0);
        canvas.points = 500;
        leaveWithTheLastLife(canvas);
        Phone.waitState(10);
        Phone.press(Phone.KEY_5);
        // A new record shows its picture in state 15 before the main menu.
        Phone.waitState(15);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
    }

    @Test
    public void reachingTheTargetWinsTheRoundAndSetsUpTheNextPicture() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        int clock = reachTheTarget(canvas);
        // The clock pays 10 points a second. One second may tick before the win, hence clock - 1.
        // For example, a clock of 127 gives at least 1260.
        assertTrue(canvas.points >= (clock - 1) * 10);
        assertEquals(canvas.points, canvas.bestScores[0]);
        assertEquals(0, canvas.bestRounds[0]);
        // Winning records picture 50 as reached and moves on to picture 51.
        assertEquals(50, canvas.highestPicture);
        assertEquals(51, canvas.currentPicture);
        assertEquals(4, canvas.fallingSprites[0][0]);
        // A new record shows the finished picture again (state 12) before the next round.
        Phone.press(Phone.KEY_5);
        // State 12 shows the finished picture again. State 8 then waits to launch the next round,
        // round 1 counted from 0.
        Phone.waitState(12);
        Thread.sleep(300);
        Phone.press(Phone.KEY_5);
        Phone.waitState(8);
        assertEquals(1, canvas.round);
        // Without a new record the next round is set up at once.
        canvas.bestScores[0] = 1000000;
        reachTheTarget(canvas);
        Phone.press(Phone.KEY_5);
        Phone.waitState(8);
        // The run moves on from picture 51 to 52.
        assertEquals(52, canvas.currentPicture);
    }

    @Test
    public void theClockRunningOutCostsALifeAndRestartsTheRound() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        Phone.press(Phone.KEY_5);
        Phone.freeze();
        int lives = canvas.lives;
        // With one second left and lastTickTime at 0, the next tick is far more than a second
        // late, so the clock runs out.
        canvas.timers[0] = 1;
        canvas.lastTickTime = 0;
        canvas.suspended = false;
        Phone.waitState(10);
        assertEquals(lives - 1, canvas.lives);
        assertEquals(GameMidlet.getText(99), canvas.statusText);
        Phone.press(Phone.KEY_5);
        Phone.waitState(8);
        // The restarted round gets the full difficulty 0 clock of 127 and a fully covered fog map.
        assertEquals(127, canvas.timers[0]);
        assertEquals(0, canvas.cellsRevealed);
        for(int row = 0; row < 41; row++)
            for(int col = 0; col < 41; col++)
                assertEquals(0, canvas.fogMap[row][col]);
    }

    @Test
    public void zeroPausesPlayWithTheBoardShownAndResumes() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        Phone.press(Phone.KEY_5);
        // 0 toggles suspended, so the piece stays put until 0 is pressed again.
        Phone.press(Phone.KEY_0);
        assertTrue(canvas.suspended);
        int x = canvas.playerX;
        Thread.sleep(300);
        assertEquals(x, canvas.playerX);
        // Palette 5, the covered board, and palette 11, the dark bars above and below, are still
        // drawn while paused.
        assertTrue(Phone.countColour(cx() - 20, cy() - 20, 41, 41, GameMidlet.palette[5]) > 0);
        assertTrue(Phone.countColour(0, 0, GameCanvas.screenWidth, 20, GameMidlet.palette[11]) > 0);
        assertTrue(Phone.countColour(0, cy(), GameCanvas.screenWidth, cy(), GameMidlet.palette[11]) > 0);
        Phone.press(Phone.KEY_0);
        assertFalse(canvas.suspended);
        Thread.sleep(300);
        assertTrue(canvas.playerX != x);
    }

    @Test
    public void pictureBrowserStepsThroughThePicturesAndShowsOnlyThoseReached() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        // As after the first round is won.
        canvas.highestPicture = 50;
        // Continue is hidden with no lives, so the first selectable row is the one under it. Down
        // selects the Pictures row, and 5 opens the browser in state 6 at picture 50.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        Phone.waitState(6);
        assertEquals(50, canvas.shownPicture);
        // A reached picture fills all 41 by 41 board pixels with its colour.
        int colour = pictureColour(50);
        assertEquals(41 * 41, Phone.countColour(cx() - 20, cy() - 20, 41, 41, colour));
        Phone.press(Phone.RIGHT);
        assertEquals(51, canvas.shownPicture);
        // Picture 51 is not reached, so the board is drawn covered in palette 5, with a light
        // panel in palette 12 below it.
        assertEquals(0, Phone.countColour(cx() - 20, cy() - 20, 41, 41, colour));
        assertTrue(Phone.countColour(cx() - 20, cy() - 20, 41, 41, GameMidlet.palette[5]) > 0);
        assertTrue(Phone.countColour(0, cy() + 21, GameCanvas.screenWidth, cy() - 21, GameMidlet.palette[12]) > 0);
        // Two steps back from 51 end at 50, and two forward from 68 end at 69, the first and last
        // pictures.
        Phone.press(Phone.KEY_4);
        Phone.press(Phone.LEFT);
        assertEquals(50, canvas.shownPicture);
        canvas.shownPicture = 68;
        Phone.press(Phone.KEY_6);
        Phone.press(Phone.RIGHT);
        assertEquals(69, canvas.shownPicture);
        // 0 opens an overlay with the menu active, and a second 0 closes both.
        Phone.press(Phone.KEY_0);
        assertTrue(canvas.overlayMode);
        assertTrue(GameMidlet.menuActive);
        Phone.press(Phone.KEY_0);
        assertFalse(canvas.overlayMode);
        assertFalse(GameMidlet.menuActive);
        // The right soft key leaves the browser for the main menu, state 3.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);
        assertEquals(3, canvas.state);
    }

    @Test
    public void valueEditorChangesRowsWithinBoundsAndAppliesOrCloses() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.KEY_0);
        // Column 2 of each editor row is that row's value. All values start at 0, and row 0 is
        // selected.
        for(int n = 0; n < GameCanvas.editorItems.length; n++)
            GameCanvas.editorItems[n][2] = 0;
        GameCanvas.editorIndex = 0;
        GameCanvas.editorOpen = true;
        assertTrue(Phone.countColour(0, 27, GameCanvas.screenWidth, 40, GameMidlet.palette[12]) > 0);
        // Row 0, the round clock, steps by 10 and stops at 0.
        Phone.press(Phone.UP);
        // Two steps down from 10 end at 0, not -10.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.editorItems[0][2]);
        // Clock 10, then one step up on row 1 for 5000 points, and five on row 2 for 50%
        // uncovered.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        for(int i = 0; i < 5; i++)
            Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        // Lives stop at 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.editorItems[3][2]);
        // Round 1, then one step up on the last row, which makes the highest picture 50.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        // With six rows, right from the last row wraps to row 0 and left wraps back.
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.editorIndex);
        Phone.press(Phone.LEFT);
        assertEquals(5, GameCanvas.editorIndex);
        // The left soft key closes the editor and applies every row to the canvas.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.editorOpen);
        assertEquals(10, canvas.timers[0]);
        assertEquals(5000, canvas.points);
        assertTrue(canvas.cellsRevealed * 100 / 1681 >= 50);
        // 50% of the board is 20 rows and 20 cells, uncovered in reading order.
        assertEquals(1, canvas.fogMap[19][40]);
        assertEquals(1, canvas.fogMap[20][19]);
        assertEquals(0, canvas.fogMap[20][20]);
        assertEquals(1, canvas.lives);
        assertEquals(1, canvas.round);
        assertEquals(50, canvas.highestPicture);
        GameCanvas.editorIndex = 0;
        GameCanvas.editorOpen = true;
        // Raises the clock row, but the right soft key closes without applying it, so the clock
        // stays 10.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.editorOpen);
        assertEquals(10, canvas.timers[0]);
    }

    @Test
    public void reversedControlsSwapTheKeysAndFrozenWallsStay() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        // Power-up 3 reverses the controls, so left moves the horizontal walls right and up moves
        // the vertical walls down.
        canvas.powerUps[3] = true;
        int x = canvas.walls[0][2];
        Phone.hold(Phone.LEFT, 300);
        assertTrue(canvas.walls[0][2] > x);
        int y = canvas.walls[2][3];
        Phone.hold(Phone.UP, 300);
        assertTrue(canvas.walls[2][3] > y);
        canvas.powerUps[0] = true;
        x = canvas.walls[0][2];
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(x, canvas.walls[0][2]);
    }

    @Test
    public void thePieceBouncesOffAWallToLieFlushAgainstIt() throws Exception
    {
        GameCanvas canvas = frozenRound();
        // The piece is 5 pixels left of wall 3, below its top, moving right and down. For a wall
        // at 100, the piece steps from 95 to 96 and lies flush. Only moveDx reverses.
        int wall = canvas.walls[3][2];
        canvas.playerX = wall - 5;
        canvas.playerY = canvas.walls[3][3] + 2;
        canvas.moveDx = 1;
        canvas.moveDy = 1;
        canvas.movePiece();
        assertEquals(-1, canvas.moveDx);
        assertEquals(1, canvas.moveDy);
        assertEquals(wall - 4, canvas.playerX);
    }

    @Test
    public void obstaclesGiveTheirEffectsUntilTheirTimersEnd() throws Exception
    {
        GameCanvas canvas = frozenRound();
        // Obstacle types 1 to 4 show these text ids, set power-up type - 1 and start timer type at
        // column 2 of their obstacleTypes row. Type 0 shows no message.
        int texts[] = { 0, 95, 98, 96, 94 };
        hitObstacle(canvas, 0);
        assertNull(canvas.messageText);
        for(int type = 1; type < 5; type++)
        {
            hitObstacle(canvas, type);
            assertEquals(GameMidlet.getText(texts[type]), canvas.messageText);
            assertTrue(canvas.powerUps[type - 1]);
            assertEquals(canvas.obstacleTypes[type][2], canvas.timers[type]);
        }
        // A second hit on the reversing obstacle undoes it.
        hitObstacle(canvas, 4);
        assertFalse(canvas.powerUps[3]);
        // The faster piece moves one pixel more a step.
        canvas.playerX = cx() - 10;
        canvas.playerY = cy() - 10;
        canvas.movePiece();
        assertEquals(cx() - 7, canvas.playerX);
        // The first tick only starts the clock; then each counts one second.
        canvas.lastTickTime = -1;
        canvas.tickTimers();
        assertEquals(2, canvas.timers[1]);
        // Two seconds end power-up 0 and clear its message. Power-ups 1 and 2 end two seconds
        // later.
        tick(canvas);
        tick(canvas);
        assertFalse(canvas.powerUps[0]);
        assertNull(canvas.messageText);
        assertTrue(canvas.powerUps[1]);
        tick(canvas);
        tick(canvas);
        assertFalse(canvas.powerUps[1]);
        assertFalse(canvas.powerUps[2]);
    }

    @Test
    public void theClockTargetAndObstaclesFollowTheRound() throws Exception
    {
        GameCanvas canvas = frozenRound();
        // Round 5 on difficulty 1 gives a 110 second clock, a 75% target and 8 obstacles.
        canvas.round = 5;
        canvas.startRound(1);
        assertEquals(110, canvas.timers[0]);
        assertEquals(75, canvas.targetPercent);
        assertEquals(8, canvas.obstacles.length);
        // Past round 20 the round is lowered by one.
        canvas.round = 21;
        canvas.startRound(0);
        assertEquals(20, canvas.round);
        assertEquals(57, canvas.timers[0]);
        assertEquals(90, canvas.targetPercent);
        assertEquals(4, canvas.obstacles.length);
        // Lives and points carry over, and start afresh once the lives are gone.
        canvas.points = 300;
        canvas.lives = 2;
        canvas.startRound(0);
        assertEquals(2, canvas.lives);
        assertEquals(300, canvas.points);
        // With no lives, startRound gives the difficulty's full lives from levelConfig and resets
        // the points to 0.
        canvas.lives = 0;
        canvas.startRound(2);
        assertEquals(canvas.levelConfig[2][0], canvas.lives);
        assertEquals(0, canvas.points);
        // Past the last picture the run goes back to 50 with every picture reached.
        canvas.currentPicture = 70;
        canvas.startRound(0);
        assertEquals(50, canvas.currentPicture);
        assertEquals(69, canvas.highestPicture);
    }

    @Test
    public void finishedPicturesCycleWithinEachDifficulty() throws Exception
    {
        GameCanvas canvas = frozenRound();
        // The last and first pictures of difficulties 0, 1 and 2. State 9 judges the round, and a
        // full board wins it.
        int last[] = { 57, 63, 69 };
        int first[] = { 50, 58, 64 };
        for(int d = 0; d < 3; d++)
        {
            canvas.difficulty = d;
            canvas.currentPicture = last[d];
            canvas.cellsRevealed = 1681;
            canvas.setState(9);
            // The win, state 11, wraps the last picture to its difficulty's first and records the
            // last as reached.
            assertEquals(11, canvas.state);
            assertEquals(first[d], canvas.currentPicture);
            assertEquals(last[d], canvas.highestPicture);
        }
        // Below the target the round fails instead.
        canvas.cellsRevealed = 0;
        canvas.setState(9);
        assertEquals(10, canvas.state);
    }

    @Test
    public void everyHundredThousandPointsGivesALife() throws Exception
    {
        GameCanvas canvas = frozenRound();
        int lives = canvas.lives;
        // Any point revealCells adds crosses 100000, which gives a life and shows text 21.
        canvas.points = 99999;
        canvas.revealCells();
        assertEquals(lives + 1, canvas.lives);
        assertEquals(GameMidlet.getText(21), canvas.messageText);
        // The time bonus crosses the mark too.
        canvas.points = 199995;
        canvas.timers[0] = 1;
        canvas.updateScoreAndLives();
        assertEquals(200005, canvas.points);
        assertEquals(lives + 2, canvas.lives);
    }

    static int cx()
    {
        // Half the screen width. cy() likewise gives the board centre's y.
        return GameCanvas.screenWidth >> 1;
    }

    static int cy()
    {
        return GameCanvas.screenHeight >> 1;
    }

    /**
     * A round on difficulty 0, waiting to launch, frozen and without obstacles, so that a
     * test can run the canvas's own steps itself.
     */
    static GameCanvas frozenRound() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(0);
        Phone.freeze();
        // Leaves no obstacles to interfere with a test's own movePiece calls.
        canvas.obstacles = new int[0][4];
        return canvas;
    }

    /**
     * The piece leaves the board by its left edge into a standing brick of the given type.
     */
    static void hitObstacle(GameCanvas canvas, int type)
    {
        // A type obstacle lies left of the piece. The piece, moving left and down, bounces off it,
        // and the assert checks the bounce.
        canvas.obstacles = new int[][] { { type, 0, cx() - 30, cy() - 20 } };
        canvas.playerX = cx() - 24;
        canvas.playerY = cy() - 18;
        canvas.moveDx = -1;
        canvas.moveDy = 1;
        canvas.movePiece();
        assertEquals(1, canvas.moveDx);
    }

    static void tick(GameCanvas canvas)
    {
        // Setting the last tick 1001 ms back makes tickTimers count exactly one second.
        canvas.lastTickTime = System.currentTimeMillis() - 1001;
        canvas.tickTimers();
    }

    static void leaveWithTheLastLife(GameCanvas canvas) throws Exception
    {
        Phone.press(Phone.KEY_5);
        Phone.freeze();
        // One life and the piece at the screen's bottom edge moving down, so leaving the screen
        // ends the run.
        canvas.lives = 1;
        canvas.playerY = GameCanvas.screenHeight - 1;
        canvas.moveDy = 1;
        canvas.suspended = false;
    }

    /**
     * Launches and lets the piece reach the round's target; returns the clock before.
     */
    static int reachTheTarget(GameCanvas canvas) throws Exception
    {
        Phone.press(Phone.KEY_5);
        Phone.freeze();
        int clock = canvas.timers[0];
        // One cell above the target. For a 90% target that is 1681 * 90 / 100 = 1512, so 1513
        // cells.
        canvas.cellsRevealed = 1681 * canvas.targetPercent / 100 + 1;
        canvas.suspended = false;
        Phone.waitState(11);
        return clock;
    }

    static int pictureColour(int n) throws Exception
    {
        InputStream in = GameCanvasTest.class.getResourceAsStream("/images/" + n + ".pal");
        // The first three bytes of a picture's .pal file, read as red, green and blue, give the
        // colour that test expects to fill the board.
        int rgb = in.read() << 16 | in.read() << 8 | in.read();
        in.close();
        return rgb;
    }
}
