/*
 * Tests that run the real MIDlet in MicroEmulator through Phone, which launches it without a
 * window, sends key codes and polls until a given canvas state or menu shows. Each test starts its
 * own run, so statics left by an earlier test are cleared or overwritten first. Tests read, and
 * sometimes set, GameMidlet statics such as settings, menus and selectedItem and GameCanvas
 * fields, then check what key presses, painting or a restart do to them.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The MIDlet's jobs, each from the start of the MIDlet in MicroEmulator, then the menu and
 * saving rules they rest on.
 */
public class GameMidletTest
{
    @Test
    public void startUpLoadsShowsTheSplashAndAsksAboutSound() throws Exception
    {
        // launch returns while loading, so the loop below can still catch the splash (state 14)
        // before the sound question (state 2).
        GameCanvas canvas = Phone.launch();
        boolean splash = false;
        // Up to 500 polls of 20 ms; the |= keeps splash true once any poll has seen state 14.
        for(int i = 0; i < 500 && canvas.state != 2; i++)
        {
            splash |= canvas.state == 14;
            Thread.sleep(20);
        }
        assertTrue(splash);
        assertEquals(1, canvas.loader.state);
        assertEquals(100, canvas.loader.progress);
        Phone.waitMenu(12);
        // The first row of the sound question has white text, as counted by rowInk.
        assertTrue(rowInk()[0] > 0);
    }

    @Test
    public void theQuestionTurnsSoundOnOrOff() throws Exception
    {
        Phone.start();
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
        assertEquals(1, GameMidlet.settings[2]);
        // A fresh start brings the question back so the other answer can be tried.
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);
        assertEquals(0, GameMidlet.settings[2]);
    }

    @Test
    public void mainMenuSkipsHiddenRowsAndExits() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        // No run yet, so Continue (row 0) is hidden and New game is selected.
        assertEquals(-1, GameMidlet.menus[0][2]);
        assertEquals(1, GameMidlet.selectedItem);
        Phone.press(Phone.UP);
        // Up from row 1 skips hidden row 0 and wraps to the last row, 5; Down wraps back to 1.
        assertEquals(5, GameMidlet.selectedItem);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMidlet.selectedItem);
        Phone.press(Phone.UP);
        // Selecting row 5 exits: state 5 and the loop thread ends within the 3 s join.
        Phone.press(Phone.SELECT);
        canvas.loopThread.join(3000);
        assertEquals(5, canvas.state);
        assertFalse(canvas.loopThread.isAlive());
    }

    @Test
    public void newGameSetsUpTheFirstPictureOfTheDifficulty() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(1);
        assertEquals(1, canvas.difficulty);
        // Difficulty 1 starts at picture 58, difficulty 2 at 64, with lives from
        // levelConfig[difficulty][0].
        assertEquals(58, canvas.currentPicture);
        assertEquals(0, canvas.points);
        assertEquals(0, canvas.round);
        assertEquals(0, canvas.cellsRevealed);
        assertEquals(canvas.levelConfig[1][0], canvas.lives);
    }

    @Test
    public void pauseMenuResumesOrQuitsAndContinueTakesUpTheRun() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(2);
        // The right soft key pauses into menu 6 and sets suspended; pressed again in that menu, it
        // resumes play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(6);
        assertTrue(canvas.suspended);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameMidlet.menuActive);
        assertFalse(canvas.suspended);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The third pause row opens confirmation menu 16; KEY_5 there quits to the main menu.
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(16);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
        assertEquals(3, canvas.state);
        // After a quit, row 0 (Continue) is shown and selected, and KEY_5 on it resumes the same
        // run.
        assertEquals(0, GameMidlet.selectedItem);
        Phone.press(Phone.KEY_5);
        Phone.waitState(8);
        assertEquals(2, canvas.difficulty);
        assertEquals(64, canvas.currentPicture);
        assertEquals(canvas.levelConfig[2][0], canvas.lives);
    }

    @Test
    public void optionsFlipSoundAndVibrationAndSoundOffStopsTheSound() throws Exception
    {
        Phone.start();
        Vector calls = new Vector();
        // The test machine has no audio device, so slot 1 gets a proxy that logs each call name,
        // letting the test see stop.
        GameMidlet.players[1] = recordingPlayer(calls);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
        assertEquals(1, GameMidlet.queryState(0));
        while(GameMidlet.selectedItem != 4)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(1);
        Phone.press(Phone.KEY_5);
        assertEquals(0, GameMidlet.settings[2]);
        // queryState(0) gives 1 with sound on and 2 once it is off.
        assertEquals(2, GameMidlet.queryState(0));
        assertTrue(calls.contains("stop"));
        Phone.press(Phone.DOWN);
        // Index of the vibration flag within settings, taken from the option bookkeeping.
        int slot = GameMidlet.optionOffset + GameMidlet.vibrationOption - 2;
        assertEquals(1, GameMidlet.settings[slot]);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameMidlet.settings[slot]);
        // The left soft key does not flip an on/off row.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameMidlet.settings[slot]);
    }

    @Test
    public void highScoresListEachDifficultyAndResetAfterAsking() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        while(GameMidlet.selectedItem != 3)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(7);
        // Only row 1's ink changes when difficulty 1's best is set, so each row shows the
        // difficulty of the same index.
        int before[] = rowInk();
        canvas.bestScores[1] = 1200;
        canvas.bestRounds[1] = 3;
        int after[] = rowInk();
        assertEquals(before[0], after[0]);
        assertTrue(before[1] != after[1]);
        assertEquals(before[2], after[2]);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(14);
        // Declining the reset question returns to menu 7 with the scores kept; confirming with
        // KEY_5 zeroes both arrays for difficulty 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(7);
        assertEquals(1200, canvas.bestScores[1]);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(14);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(7);
        assertEquals(0, canvas.bestScores[1]);
        assertEquals(0, canvas.bestRounds[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);
    }

    @Test
    public void bestScoresAndTheRunAreReadBackAtTheNextStart() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        Phone.newGame(2);
        // Set during a run so that quitting through menu 16 saves them.
        canvas.bestScores[0] = 700;
        canvas.bestRounds[0] = 4;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(16);
        Phone.press(Phone.KEY_5);
        Phone.waitMenu(0);
        // Up from Continue wraps to the last row, Exit, which ends the loop (state 5) before the
        // restart.
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        Phone.waitState(5);
        // restart reuses the emulator, so the saved record stores are read back.
        canvas = Phone.restart();
        assertEquals(700, canvas.bestScores[0]);
        assertEquals(4, canvas.bestRounds[0]);
        assertEquals(2, canvas.difficulty);
        assertEquals(64, canvas.currentPicture);
        assertEquals(canvas.levelConfig[2][0], canvas.lives);
        // Continue is no longer hidden (-1) now that a run is stored.
        assertEquals(101, GameMidlet.menus[0][2]);
    }

    @Test
    public void aLocaleWithoutATextFileFallsBackToEnglish() throws Exception
    {
        // The finally block clears the property so later launches use the normal locale.
        System.setProperty("microedition.locale", "xx-YY");
        try
        {
            Phone.start();
        }
        finally
        {
            System.clearProperty("microedition.locale");
        }
        assertEquals("XX", GameMidlet.language);
        assertEquals("New game", GameMidlet.getText(2));
    }

    @Test
    public void menuHistoryGoesBackToWhereEachMenuWasOpened() throws Exception
    {
        Phone.startAtMainMenu();
        // Back returns to the menu that was current when the menu was opened.
        GameMidlet.openMenu(1);
        GameMidlet.menuBack();
        assertEquals(0, GameMidlet.currentMenu);
        // Back from the reset question reopens 7, whose back is still the main menu.
        GameMidlet.openMenu(7);
        GameMidlet.openMenu(14);
        GameMidlet.openMenu(7);
        GameMidlet.menuBack();
        assertEquals(0, GameMidlet.currentMenu);
        // The pause menu is a root: the canvas clears the history after opening it.
        GameMidlet.openMenu(6);
        GameMidlet.menuHistory.removeAllElements();
        GameMidlet.openMenu(16);
        GameMidlet.menuBack();
        assertEquals(6, GameMidlet.currentMenu);
        // With the history empty, back leaves the pause menu open.
        GameMidlet.menuBack();
        assertEquals(6, GameMidlet.currentMenu);
    }

    @Test
    public void aShortOrMissingRecordChangesOnlyWhatItHolds() throws Exception
    {
        GameCanvas canvas = Phone.startAtMainMenu();
        // A fresh launch has no record 1, so loadGame leaves lives as set.
        assertFalse(GameMidlet.recordExists(1));
        canvas.lives = 3;
        canvas.loadGame();
        assertEquals(3, canvas.lives);
        // Four ints only: loadGame puts the third in bestScores[2] and the fourth in points, and
        // lives, stored later if at all, stays 3.
        GameMidlet.beginWrite();
        GameMidlet.output.writeInt(100);
        GameMidlet.output.writeInt(200);
        GameMidlet.output.writeInt(300);
        GameMidlet.output.writeInt(400);
        GameMidlet.endWrite(1);
        assertTrue(GameMidlet.recordExists(1));
        canvas.loadGame();
        assertEquals(300, canvas.bestScores[2]);
        assertEquals(400, canvas.points);
        assertEquals(3, canvas.lives);
    }

    /**
     * White text pixels in each of the open menu's first three rows, one line high each.
     */
    static int[] rowInk()
    {
        // Rows start at y 27 and are height + 2 apart; with height 12 they begin at 27, 41 and 55,
        // each inset 3 pixels from both sides.
        int height = Phone.canvas.labelHeight;
        int ink[] = new int[3];
        for(int row = 0; row < 3; row++)
            ink[row] = Phone.countColour(3, 27 + row * (height + 2), GameCanvas.screenWidth - 6, height, GameMidlet.palette[0]);
        return ink;
    }

    /**
     * A player for the audio device that the test machine lacks; it notes the calls.
     */
    static Player recordingPlayer(final Vector calls)
    {
        // Every call returns null, so only calls whose result the code does not use can be made on
        // it.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object args[])
            {
                calls.addElement(method.getName());
                return null;
            }
        });
    }
}
