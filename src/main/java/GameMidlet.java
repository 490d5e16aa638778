import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

    /**
     * The MIDlet. It starts the one GameCanvas and serves it, through static members, the
     * palette and fonts, texts, random numbers, menus, settings, saving and sound.
     */
    public class GameMidlet
        extends MIDlet
    {
        static GameMidlet midlet;
        static GameCanvas canvas;

        /**
         * Later calls come after pauseApp; the canvas and its loop are already running then.
         */
        protected void startApp()
        {
            if(midlet == this)
                return;
            midlet = this;
            canvas = new GameCanvas(this);
            // The canvas shares this array, so a change through either side shows in both.
            canvas.palette = palette;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setState(1);
            canvas.loopThread = new Thread(canvas);
            canvas.loopThread.start();
        }

        protected void pauseApp()
        {
        }

        /**
         * The interrupt wakes the loop from its sleep, and from serviceRepaints, which
         * MicroEmulator leaves waiting once the MIDlet is gone.
         */
        protected void destroyApp(boolean unconditional)
        {
            canvas.running = false;
            canvas.loopThread.interrupt();
            // Any sound is stopped before the MIDlet ends.
            stopSound();
            notifyDestroyed();
        }

        /**
         * Runs on the loader thread before GameCanvas.loadFonts. The canvas uses fonts[1] for
         * everything.
         */
        static void initialize()
        {
            canvas.fonts = new Font[] {
                Font.getDefaultFont(),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
            };
            // Sound starts off and vibration on; see the settings field for the slots.
            settings = new int[] {
                0, 0, 0, 1
            };
        }

        /**
         * The language is the first two letters of the locale, as in EN-US.
         */
        static void setLocale(String s)
        {
            // A null or one-letter locale keeps English.
            language = "EN";
            if(s != null && s.length() >= 2)
                language = s.substring(0, 2);
        }

        /**
         * Reads /texts/XX.txt for the language, or the English file where there is none. Each
         * line is an id, '=' and the text, in UTF-8.
         */
        static void loadTexts()
        {
            // Ids run from 0 to 100. If the English file is also missing, the read fails inside
            // the try and every text stays null.
            texts = new String[101];
            try
            {
                InputStream in = midlet.getClass().getResourceAsStream("/texts/" + language + ".txt");
                if(in == null)
                    in = midlet.getClass().getResourceAsStream("/texts/EN.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read before decoding, so a multi-byte UTF-8 character is never
                // split.
                for(int b = in.read(); b >= 0; b = in.read())
                    bytes.write(b);
                in.close();
                String s = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while(start < s.length())
                {
                    int end = s.indexOf('\n', start);
                    if(end < 0)
                        end = s.length();
                    // trim also drops the '\r' of CRLF line ends and any spaces around the text.
                    String line = s.substring(start, end).trim();
                    int equals = line.indexOf('=');
                    // Blank lines, and lines with nothing before '=', are skipped.
                    if(equals > 0)
                        texts[Integer.parseInt(line.substring(0, equals))] = line.substring(equals + 1);
                    start = end + 1;
                }
            }
            catch(Exception exception) { }
        }

        static String getText(int id)
        {
            return texts[id];
        }

        /**
         * Both ends are included.
         */
        static int random(int min, int max)
        {
            // The unsigned shift clears the sign bit, so % gives 0 to max - min. random(3, 5) is 3
            // plus a value from 0 to 2. max must be at least min; max == min - 1 divides by zero.
            return min + (randomSource.nextInt() >>> 1) % (max - min + 1);
        }

        static int textWidth(String s, Font font)
        {
            return font.stringWidth(s);
        }

        /**
         * Splits s from the given offset into lines that fit the width, breaking at spaces. A
         * word wider than the width stands alone on its line.
         */
        static String[] wrapText(String s, Font font, int width, int offset)
        {
            Vector lines = new Vector();
            String line = "";
            int i = offset;
            while(i < s.length())
            {
                int space = s.indexOf(' ', i);
                if(space < 0)
                    space = s.length();
                String word = s.substring(i, space);
                if(line.length() > 0 && font.stringWidth(line + " " + word) > width)
                {
                    lines.addElement(line);
                    line = word;
                } else
                if(line.length() > 0)
                    line = line + " " + word;
                else
                    line = word;
                i = space + 1;
            }
            lines.addElement(line);
            String result[] = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }

        /**
         * Opens a menu. The main menu, 0, is the root and clears the history. A menu already in
         * the history is gone back to; any other menu remembers the one it was opened from. The
         * first selectable row is selected.
         */
        static void openMenu(int id)
        {
            // The lookup comes before the history changes. A menu reopened from deeper in is
            // found, and everything opened after it is dropped; back pops the last entry this way.
            int at = menuHistory.indexOf(new Integer(id));
            // Rebuilding here keeps the Continue row in step with lives each time the main menu
            // opens.
            if(id == 0)
            {
                menuHistory.removeAllElements();
                buildMenus();
            } else
            if(at >= 0)
                menuHistory.setSize(at);
            else
            if(id != currentMenu)
                menuHistory.addElement(new Integer(currentMenu));
            currentMenu = id;
            // With -1, menuDown's first step is (-1 + 1 + count) % count = 0, so the search starts
            // at row 0.
            selectedItem = -1;
            menuDown();
        }

        static void menuUp()
        {
            moveSelection(-1);
        }

        static void menuDown()
        {
            moveSelection(1);
        }

        /**
         * Steps to the next selectable row (kinds 100 to 102) with wrap-around, skipping hidden
         * and text rows. A menu without such rows keeps selectedItem at -1.
         */
        static void moveSelection(int step)
        {
            int count = menus[currentMenu].length / 4;
            int row = selectedItem;
            for(int n = 0; n < count; n++)
            {
                // Adding count keeps the sum non-negative when stepping back from row 0, because %
                // keeps the sign of the left side. The loop makes at most one full turn, so a menu
                // with no selectable row ends unchanged.
                row = (row + step + count) % count;
                int kind = menus[currentMenu][row * 4 + 2];
                if(kind >= 100 && kind <= 102)
                {
                    selectedItem = row;
                    return;
                }
            }
        }

        /**
         * Kind 100 opens the menu in the row's second int, 101 calls showScreen with it, and 102
         * flips the on/off row. Only 5 and SELECT (item 105) flip; the left soft key leaves it.
         */
        static void selectMenuItem()
        {
            // A selected row of the current menu is needed. selectedItem stays -1 only on menus
            // without a selectable row.
            int target = menus[currentMenu][selectedItem * 4 + 1];
            switch(menus[currentMenu][selectedItem * 4 + 2])
            {
            case 100:
                openMenu(target);
                break;

            case 101:
                showScreen(target);
                break;

            case 102:
                if(canvas.isItemActive(105))
                {
                    // Options row n is selectedItem + 1, so this is settings[optionOffset + n -
                    // 2]. With optionOffset 3, row 0 flips settings[2] (sound) and row 1 flips
                    // settings[3] (vibration).
                    int slot = optionOffset + selectedItem - 1;
                    settings[slot] = 1 - settings[slot];
                    // This flag makes the game loop call processUpdate.
                    pendingUpdate = true;
                }
                break;
            }
        }

        static void menuBack()
        {
            // An empty history, as on the main menu, makes back do nothing.
            if(menuHistory.size() > 0)
                openMenu(((Integer) menuHistory.lastElement()).intValue());
        }

        /**
         * The main menu's Continue row shows only while the run has lives left.
         */
        static void buildMenus()
        {
            // menus[0][2] is the kind of row 0, Continue. 101 makes it act; -1 hides it from both
            // drawing and selection.
            if(canvas.lives > 0)
                menus[0][2] = 101;
            else
                menus[0][2] = -1;
        }

        /**
         * The actions the canvas and the menu rows ask for. 2 to 20 are GameCanvas's numbers;
         * 21 to 23 serve the main menu's Continue, Pictures and Exit rows.
         */
        static void showScreen(int n)
        {
            switch(n)
            {
            case 2:
                menuActive = false;
                canvas.resumeGame();
                break;

            case 11:
                // The last int of a difficulty row is its difficulty. lives 0 makes startRound
                // give full lives.
                canvas.difficulty = menus[2][selectedItem * 4 + 3];
                // By difficulty, the first picture is 50, 58 or 64.
                canvas.currentPicture = firstPicture[canvas.difficulty];
                canvas.points = 0;
                canvas.round = 0;
                canvas.cellsRevealed = 0;
                canvas.lives = 0;
                menuActive = false;
                canvas.setState(13);
                break;

            case 12:
                openMenu(14);
                break;

            case 13:
                for(int k = 0; k < 3; k++)
                {
                    // This clears the records of all three difficulties and saves at once.
                    canvas.bestScores[k] = 0;
                    canvas.bestRounds[k] = 0;
                }
                canvas.saveGame();
                openMenu(7);
                break;

            case 14:
                canvas.suspended = false;
                canvas.returnToMenu = false;
                canvas.saveGame();
                canvas.setState(3);
                openMenu(0);
                break;

            case 18:
                // Sound is switched on first, because playSound does nothing while settings[2] is
                // 0.
                settings[2] = 1;
                openMenu(0);
                playSound(1);
                break;

            case 19:
                settings[2] = 0;
                openMenu(0);
                break;

            case 20:
                openMenu(0);
                break;

            case 21:
                menuActive = false;
                canvas.setState(13);
                break;

            case 22:
                menuActive = false;
                canvas.shownPicture = 50;
                canvas.setState(6);
                break;

            case 23:
                canvas.setState(5);
                break;
            }
        }

        /**
         * The menu's title in the 24-pixel header (region 14), its rows as bars below it, the
         * selected one lit, and the soft key labels.
         */
        static void drawMenu(Graphics g)
        {
            int width = GameCanvas.screenWidth;
            int palette[] = canvas.palette;
            int info[] = menuInfo[currentMenu];
            int rows[] = menus[currentMenu];
            Font font = canvas.labelFont;
            int lineHeight = font.getHeight();
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(palette[7]);
            g.fillRect(0, 0, width, 24);
            g.setColor(palette[8]);
            g.drawLine(0, 24, width, 24);
            // This is the offset that centres one text line in the 24-pixel header; a 14-pixel
            // font gives 5.
            GameCanvas.regionData[14 * 6 + 1] = (short) ((24 - lineHeight) >> 1);
            GameCanvas.regionData[14 * 6 + 2] = (short) width;
            canvas.drawTextInRegion(getText(info[0]), 14, font, g, 3, 4, palette[10], palette[13]);
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            // The rows start three pixels below the header line at 24.
            int y = 27;
            for(int row = 0; row < rows.length / 4; row++)
            {
                int kind = rows[row * 4 + 2];
                // Hidden rows take no space.
                if(kind == -1)
                    continue;
                String s = getText(rows[row * 4]);
                if(kind == 102)
                    s += ": " + getText(settings[optionOffset + row - 1] == 1 ? 9 : 10);
                if(kind == 103)
                    s += " " + canvas.bestScores[rows[row * 4 + 3]] + " " + getText(56) + " " + canvas.bestRounds[rows[row * 4 + 3]];
                // This leaves a 5-pixel margin on each side inside the bar.
                String lines[] = wrapText(s, font, width - 10, 0);
                boolean lit = row == selectedItem;
                g.setColor(lit ? palette[14] : palette[13]);
                // The outer bar is one pixel larger on every side than the fill below it, which
                // leaves a border. y then advances by the outer height, so the bars touch.
                g.fillRect(2, y - 1, width - 4, lines.length * lineHeight + 2);
                g.setColor(lit ? palette[12] : palette[11]);
                g.fillRect(3, y, width - 6, lines.length * lineHeight);
                for(int k = 0; k < lines.length; k++)
                    GameCanvas.drawOutlinedText(g, lines[k], width - font.stringWidth(lines[k]) >> 1, y + k * lineHeight, font, 0, 3, lit ? palette[1] : palette[0], lit ? palette[2] : palette[13]);
                y += lines.length * lineHeight + 2;
            }
            drawSoftKeys(g, info[1], info[2]);
        }

        /**
         * Labels the soft keys at the bottom: 0 back, 1 OK, 2 yes, 3 no, -1 none.
         */
        static void drawSoftKeys(Graphics g, int left, int right)
        {
            int width = GameCanvas.screenWidth;
            int height = GameCanvas.screenHeight;
            int palette[] = canvas.palette;
            Font font = canvas.labelFont;
            // The bar is one text line tall plus 2 pixels.
            int top = height - font.getHeight() - 2;
            g.setClip(0, 0, width, height);
            g.setColor(palette[7]);
            g.fillRect(0, top, width, height - top);
            if(left >= 0)
                GameCanvas.drawOutlinedText(g, getText(softKeyTexts[left]), 2, top + 1, font, 0, 3, palette[10], palette[13]);
            if(right >= 0)
            {
                String s = getText(softKeyTexts[right]);
                GameCanvas.drawOutlinedText(g, s, width - 2 - font.stringWidth(s), top + 1, font, 0, 3, palette[10], palette[13]);
            }
        }

        /**
         * Runs on the game loop's thread after an on/off row changed.
         */
        static void processUpdate()
        {
            // The flag is cleared first, so a flip made while this runs sets it again for the next
            // pass.
            pendingUpdate = false;
            // Turning sound off stops what is playing. Turning it on starts nothing until the next
            // playSound.
            if(settings[2] == 0)
                stopSound();
        }

        /**
         * Save slot id is the record store "save" + id, holding one record.
         */
        static boolean recordExists(int id)
        {
            try
            {
                // A missing store is not created here. That, and any other failure, gives false.
                RecordStore store = RecordStore.openRecordStore("save" + id, false);
                boolean found = store.getNumRecords() > 0;
                store.closeRecordStore();
                return found;
            }
            catch(Exception exception)
            {
                return false;
            }
        }

        static void openRead(int id) throws Exception
        {
            RecordStore store = RecordStore.openRecordStore("save" + id, false);
            // Record ids start at 1, so record 1 is the one endWrite adds to an empty store. The
            // bytes are held in memory, so input stays readable after the store closes.
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
        }

        static void beginWrite()
        {
            written = new ByteArrayOutputStream();
            output = new DataOutputStream(written);
        }

        static void endWrite(int id) throws Exception
        {
            // beginWrite must come first, with the data written through output. The whole buffer
            // becomes the slot's single record.
            byte data[] = written.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + id, true);
            // The first addRecord on a new store gets id 1, and later saves overwrite that record
            // in place.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }

        /**
         * The last step of the start-up load.
         */
        static void finishLoading()
        {
            // Sound ids index players, which has room for ids 0 to 9.
            for(int i = 0; i < soundIds.length; i++)
                players[soundIds[i]] = createPlayer(soundIds[i]);
        }

        /**
         * A missing sound or audio device gives null, and the game goes on silent.
         */
        static Player createPlayer(int id)
        {
            try
            {
                Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
                player.realize();
                player.prefetch();
                return player;
            }
            catch(Exception exception)
            {
                return null;
            }
        }

        /**
         * Plays only while sound is on and the sound has a player. MicroEmulator closes a player
         * once it stops, so each play uses the prepared player and prepares the next one.
         */
        static void playSound(int id)
        {
            if(settings[2] != 1 || players[id] == null)
                return;
            // This stops the previous sound while current still refers to it.
            stopSound();
            current = players[id];
            // The slot is refilled before starting. If createPlayer fails here, the slot becomes
            // null and later calls for this id return at once.
            players[id] = createPlayer(id);
            try
            {
                current.start();
                soundState = 1;
            }
            catch(Exception exception) { }
        }

        static void stopSound()
        {
            // current is null until the first play, which is what state 0 means.
            if(soundState == 0)
                return;
            try
            {
                current.stop();
            }
            catch(Exception exception) { }
            // This is set even when stop threw, so state 2 only means a stop was tried.
            soundState = 2;
        }

        static void suspendSound()
        {
            if(soundState != 1)
                return;
            stopSound();
            // stopSound left state 2. Using 3 instead lets resumeSound restart this same player.
            soundState = 3;
        }

        static void resumeSound()
        {
            if(soundState != 3)
                return;
            try
            {
                current.start();
            }
            catch(Exception exception) { }
            soundState = 1;
        }

        /**
         * 0 nothing played yet, 1 playing, 2 stopped, 3 suspended. There is one channel, 0.
         */
        static int queryState(int channel)
        {
            // There is one channel, so channel is not looked at.
            return soundState;
        }

        /**
         * Colours 0xRRGGBB: 0 text on dark bars, 1 and 2 text and outline on light panels, 4
         * load screen, 5 and 6 covered board, 7 to 9 top bar, 10 title text, 11 and 13 dark bar
         * and its border, 12 and 14 light panel and its border, 16 and 17 board frame. The
         * splash backgrounds, 20 to 24, fall back to white.
         */
        static int palette[] = {
            0xffffff, 0x202020, 0xffffff, 0x808080, 0x102040, 0x405060,
            0x607080, 0x203060, 0x8090c0, 0x101830, 0xffee80, 0x3050a0,
            0xe0e0e0, 0x000000, 0x404040, 0xffcc00, 0x000000, 0xffffff
        };
        /**
         * 1 = on: settings[1] suspends rather than stops the sound on pause, settings[2] sound,
         * settings[3] vibration. Options row n, counted from 1, keeps its value in
         * settings[optionOffset + n - 2]; vibrationOption is the vibration row's n.
         */
        static int settings[];
        /**
         * Row 1 gives 3 + 1 - 2 = 2, the sound slot, and row 2 gives slot 3, vibration.
         */
        static int optionOffset = 3;
        static int vibrationOption = 2;
        static boolean pendingUpdate = false;
        static String language;
        static String texts[];
        static Random randomSource = new Random();
        /**
         * Menus by id, as rows of {text id, target, kind, extra}. Kinds: 100 opens menu target,
         * 101 calls showScreen(target), 102 is an on/off row, 103 shows the best score and round
         * of difficulty extra, 0 is text and -1 hidden. Extra is the difficulty in menus 2 and 7.
         */
        static int menus[][] = {
            {
                1, 21, -1, 0, 2, 2, 100, 0, 3, 22, 101, 0, 4, 7, 100, 0, 5, 1, 100, 0, 6, 23, 101, 0
            }, {
                // Rows 2 and 3 are hidden by GameCanvas.prepareState.
                7, 0, 102, 0, 8, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0, 0
            }, {
                16, 11, 101, 0, 18, 11, 101, 1, 17, 11, 101, 2
            }, null, null, null, {
                1, 2, 101, 0, 5, 1, 100, 0, 11, 16, 100, 0
            }, {
                16, 0, 103, 0, 18, 0, 103, 1, 17, 0, 103, 2
            }, null, null, null, null, {
                12, 0, 0, 0
            }, null, {
                15, 0, 0, 0
            }, null, {
                19, 0, 0, 0
            }
        };
        /**
         * Per menu id: {title text, left soft key label, right soft key label}.
         */
        static int menuInfo[][] = {
            { 90, 1, -1 }, { 5, -1, 0 }, { 2, 1, 0 }, null, null, null, { 20, 1, 0 },
            { 4, 1, 0 }, null, null, null, null, { 7, 2, 3 }, null, { 4, 2, 3 }, null,
            { 11, 2, 3 }
        };
        /**
         * Text ids for soft key numbers 0 to 3, indexed as drawSoftKeys numbers them.
         */
        static int softKeyTexts[] = {
            28, 27, 24, 26
        };
        /**
         * Indexed by difficulty.
         */
        static int firstPicture[] = {
            50, 58, 64
        };
        static int currentMenu = 0;
        static int selectedItem = -1;
        static Vector menuHistory = new Vector();
        static boolean menuActive = false;
        static DataInputStream input;
        static DataOutputStream output;
        static ByteArrayOutputStream written;
        static int soundIds[] = {
            1, 5, 6, 7, 8, 9
        };
        static Player players[] = new Player[10];
        static Player current;
        static int soundState = 0;
    }
