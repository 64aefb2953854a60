package app.highscores;

import app.cupid.BaseCanvas;
import app.cupid.CupidCanvas;
import app.world.Command;
import app.world.Renderable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import platforms.Android.FileStorage;
import platforms.Android.Graphics;
import platforms.common.Label;
import platforms.common.StringTable;

public final class HighscoreScreen extends Widget implements Renderable
{
    /* Scroll cycle timer fields */
    private static final int TICK_LIMIT = 1500;

    /**
     * Milliseconds per pixel of scroll. For example, 350 ms of accumulated ticks moves the list 3
     * pixels and keeps 50 ms.
     */
    private static final int MS_PER_PIXEL = 100;
    /**
     * The scroll cycle runs idle at the top, rising to scrollTarget, paused there, falling back to
     * zero, then idle again.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RISING = 1;
    private static final int STATE_FALLING = 2;
    private static final int STATE_PAUSED = 3;
    /* Time accumulated for the scroll animation */
    private int ticks = 0;
    private int scrollOffset = 0; /* Y position of the first row */
    /**
     * Pixels the list must move to show all three rows; only updateScroll sets it.
     */
    private int scrollTarget = 0;
    private int scrollPos = 0;
    private int scrollState = STATE_IDLE;

    private static final String TITLE = StringTable.strings[52];
    private String message;

    /* Cursor blink timer */
    private long blinkTimer;

    /* Current name */
    private String playerName = "AAA";

    /* Layout data */
    private int rowHeight;
    private int rankWidth;
    private int rankIndent;
    private int listPadding;

    /* High score entries */
    private String[] names;
    private String[] scores;
    /**
     * Per-entry flag stored with the records; addScore takes it from
     * CupidCanvas.instance.restarted.
     */
    private boolean[] restarted;

    /* Editor data */
    private int editIndex;
    /**
     * Holds 0 to 2 while editing and -1 otherwise; editIndex likewise holds -1 when no entry is
     * being edited.
     */
    private int cursor;
    private char currentChar;
    private boolean blinkOn;

    /* UI commands */
    private Command backCommand;
    private Command menuCommand;
    private Command resetCommand;
    private Command okCommand;

    /* Menu screen */
    private GridContainer menu;
    private boolean newEntry;

    /**
     * Reads some data from an InputStream.
     * 
     * @param in The InputStream to read from.
     * @param buffer The buffer to read into.
     * @param length The maximum number of bytes to read.
     * @return The number of bytes actually read.
     */
    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException
    {
        // Keeps reading until length bytes arrive or the stream ends, so a count below length
        // means the data ran out.
        int read, total = 0;

        do
        {
            // Partial reads are normal, so each call continues at offset total.
            read = in.read(buffer, total, length - total);
            if (read == -1)
            {
                break;
            }
            total += read;
        }
        while (total < length);
        return total;
    }

    /**
     * Pads a string with zeroes towards the left.
     * 
     * @param text The string to pad.
     * @param width the minimum desired width of the string in characters.
     * @return The string, padded if necessary.
     */
    private static String padLeft(String text, int width)
    {
        if (text.length() < width)
        {
            int padding = width - text.length();
            for (int i = 0; i < padding; i++)
            {
                text = "0" + text;
            }
        }
        return text;
    }

    /**
     * Returns a copy of a string with one character replaced.
     * 
     * @param text The string to change.
     * @param position The position to modify.
     * @param character The new character for the position.
     * @return A copy of <code>text</code> with the modification.
     */
    private static String replaceCharAt(String text, int position, char character)
    {
        char[] textArray = text.toCharArray();
        textArray[position] = character;
        return new String(textArray);
    }

    /**
     * Draws a text line using predefined formatting.
     * 
     * @param rank The entry's position in the list, in zero-based format.
     * @param yPos The top of the position to start drawing the text.
     * @param score The score data to draw.
     */
    private void drawRow(int rank, int yPos, String score)
    {
        Text.draw(Integer.toString(rank + 1) + ".", getX() + rankIndent, yPos);
        Text.draw(score, getWidth() / 2, yPos, 1);
    }

    /**
     * Saves external record data to persistent storage.
     * 
     * @param names The names to save.
     * @param scores The scores to save.
     * @param restarted The corresponding restart flags.
     */
    private static void saveRecords(String[] names, String[] scores, boolean[] restarted)
    {
        // The layout repeats for the three entries: one length byte, the name bytes, one length
        // byte, the score bytes, then one restart-flag byte (1 or 0). loadRecords reads the same
        // order.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < 3; i++)
        {
            byte[] text;

            text = names[i].getBytes();
            // write(int) keeps only the low 8 bits, so a name or score must stay under 256 bytes
            // to load back correctly.
            out.write(text.length);
            out.write(text, 0, text.length);

            text = scores[i].getBytes();
            out.write(text.length);
            out.write(text, 0, text.length);

            byte[] flag = {restarted[i] ? (byte) 1 : 0};
            out.write(flag, 0, flag.length);
        }

        byte[] data = out.toByteArray();
        try
        {
            // A failed write is dropped silently, and the in-memory arrays keep the new values.
            FileStorage.writeFile("HighscoresRecord", data);
        }
        catch (Exception e)
        {
            ; /* storage errors are ignored */
        }
    }

    /**
     * Reads saved record data from persistent storage.
     * 
     * @param names The array to store the names in.
     * @param scores The array to store the scores in.
     * @param restarted The array to store the restart flags in.
     */
    private static void loadRecords(String[] names, String[] scores, boolean[] restarted)
    {
        // A missing file yields null, which leads to the default records below.
        byte[] recordStore = FileStorage.readFile("HighscoresRecord");

        if (recordStore != null)
        {
            InputStream in = new ByteArrayInputStream(recordStore);

            for (int i = 0; i < 3; i++)
            {
                try
                {
                    // The handler below resets all three entries, also when a short name, score
                    // or flag throws a RuntimeException carrying StringTable.strings[101], or the
                    // end of the data gives a length of -1.
                    int length = in.read();

                    byte[] text = new byte[length];
                    if (readFully(in, text, length) != length)
                    {
                        throw new RuntimeException(StringTable.strings[101]);
                    }
                    names[i] = new String(text);

                    length = in.read();
                    text = new byte[length];
                    if (readFully(in, text, length) != length)
                    {
                        throw new RuntimeException(StringTable.strings[101]);
                    }
                    scores[i] = new String(text);

                    byte[] restartFlag = new byte[1];
                    if (readFully(in, restartFlag, restartFlag.length) != 1)
                    {
                        throw new RuntimeException(StringTable.strings[101]);
                    }
                    // Any byte other than 1 reads as false.
                    restarted[i] = (restartFlag[0] == 1);
                }
                catch (IOException | RuntimeException e)
                {
                    /* Unreadable data, initialize */
                    clearRecords(names, scores, restarted);
                    return;
                }
            }

            return;
        }

        /* no data, initialize */
        clearRecords(names, scores, restarted);
    }

    /**
     * Resets record data.
     * 
     * @param names The array to store the names in.
     * @param scores The array to store the scores in.
     * @param restarted The array to store the restart flags in.
     */
    private static void clearRecords(String[] names, String[] scores, boolean[] restarted)
    {
        // Empty names and four-digit zero scores; addScore parses these and widens every score
        // when a longer one arrives.
        names[0] = "";
        names[1] = "";
        names[2] = "";

        scores[2] = "0000";
        scores[1] = "0000";
        scores[0] = "0000";

        for (int i = 0; i < 3; i++)
        {
            restarted[i] = false;
        }
    }

    /**
     * Moves the Cursor.
     * 
     * @param direction The direction and number of character positions to
     *        advance.
     */
    private void moveCursor(int direction)
    {
        // Wraps across the three letters: left from 0 goes to 2, and right from 2 goes to 0. The
        // edited name needs at least three characters.
        cursor += direction;
        if (cursor < 0)
        {
            cursor = 2;
        }
        else if (cursor > 2)
        {
            cursor = 0;
        }

        // currentChar must track the letter under the cursor, since changeLetter steps from it.
        currentChar = names[editIndex].charAt(cursor);
    }

    /**
     * Creates a new high score entry and configures the data for editing it.
     * 
     * @param position The position at which to insert the high score.
     */
    private void startEditing(int position)
    {
        /* Store entry data for editing */
        message = StringTable.strings[53] + " - " + scores[position];
        // The new entry takes the last entered name. The message holds string 53 and the score,
        // and it is shown as the title while newEntry is set.
        names[position] = playerName;
        editIndex = position;

        /* Initialize editor data */
        cursor = 0;
        blinkTimer = 0;
        blinkOn = false;
        currentChar = playerName.charAt(0);

        /* Reset scroll */
        scrollPos = 0;
    }

    /**
     * Changes the letter under the cursor, cycling through A-Z and a space.
     * 
     * @param direction The amount to move the letter by.
     */
    private void changeLetter(int direction)
    {
        // With a direction of ±1 the cycle is space, A..Z, space: space-1 gives 'Z', space+1 gives
        // 'A', 'A'-1 gives ' ', and 'Z'+1 gives ' '. Space must be tested before adding, because '
        // '+1 is '!', which would fall below 'A' and stay a space.
        boolean wasSpace = currentChar == ' ';
        currentChar += direction;

        if (wasSpace)
        {
            /* A start space has been decremented */
            if (currentChar < ' ')
            {
                currentChar = 'Z';
            }
            else
            {
                /* A space has been incremented to A */
                currentChar = 'A';
            }
        }

        /* A's predecessor is a space */
        if (currentChar < 'A')
        {
            currentChar = ' ';
        }
        /* Z's successor is a space */
        else if (currentChar > 'Z')
        {
            currentChar = ' ';
        }

        // Strings are immutable, so the name is rebuilt with the new letter.
        names[editIndex] = replaceCharAt(names[editIndex], cursor, currentChar);
    }

    /**
     * Creates the menu screen.
     */
    private void createMenu()
    {
        // Built once, on the first menu command. Its ok and reset commands come back to onCommand
        // through this listener.
        menu = new GridContainer(0, 0, BaseCanvas.width, BaseCanvas.height, 2, 1, 6,
                CupidCanvas.instance, Label.fonts[0]);

        /* Make the menu's item */
        MenuItem item = new MenuItem(StringTable.strings[58], Label.fonts[0]);
        menu.addChild(item);

        /* Set menu's commands */
        menu.setLeftCommand(okCommand);
        menu.setRightCommand(resetCommand);
        menu.setListener(this);
    }

    /**
     * Computes the list's starting position and scroll range for the available
     * height.
     */
    private void updateScroll()
    {
        // When three rows don't fit, the list starts at its top and scrollTarget is the overflow;
        // rowHeight 20 and a list height of 50 give scrollTarget 10. Otherwise the rows are
        // centered, so a height of 100 gives an offset 20 below the list top, and scrollTarget
        // keeps its previous value.
        if (getListHeight() < 3 * rowHeight)
        {
            scrollTarget = 3 * rowHeight - getListHeight();
            scrollOffset = getListTop();
        }
        else
        {
            /* Get the center position */
            scrollOffset = getListTop() + (getListHeight() - 3 * rowHeight) / 2;
        }
    }

    /**
     * Gets the top of the record list.
     * 
     * @return The Y coordinate in pixels relative to the canvas.
     */
    private int getListTop()
    {
        // The list begins below the title line and its padding.
        return super.getTop() + listPadding + Text.lineHeight();
    }

    /**
     * Gets the height of the record list.
     * 
     * @return The available height for the list in pixels.
     */
    private int getListHeight()
    {
        // The part of the content area that lies under the list top.
        return getContentHeight() - (getListTop() - getTop());
    }

    /**
     * Advances to the next letter in the high score entry or finishes editing.
     */
    private void nextLetter()
    {
        if (cursor < 2)
        {
            /* Not at the last letter, go forward */
            moveCursor(1);
        }
        else
        {
            /* Done editing, stop */
            finishEditing();
        }
    }

    /**
     * Finishes editing a high score.
     */
    private void finishEditing()
    {
        /* Save edit data and stop */
        saveRecords(names, scores, restarted);
        // A value of -1 in both marks the screen as not editing, which isEditing reports to onKey,
        // onCommand and paint.
        cursor = -1;
        editIndex = -1;
    }

    /**
     * Checks if the user is editing a high score.
     * 
     * @return <code>true</code> if a high score is being edited,
     *         <code>false</code> otherwise.
     */
    private boolean isEditing()
    {
        return editIndex != -1;
    }

    /**
     * Gets the last name entered by the user in persistent storage.
     * 
     * @return The stored name, or "AAA" if none was found.
     */
    private static String loadLastName()
    {
        byte[] data = FileStorage.readFile("LastNameRecord");

        // The whole file is taken as the name, and the editor needs at least three characters in
        // it.
        return data == null ? "AAA" : new String(data);
    }

    /**
     * Creates a new high score screen.
     * 
     * @param width This component's width in pixels, relative to its parent.
     * @param height This component's height in pixels, relative to its parent.
     * @param parent The parent for this high score screen.
     * @param normalFont The font for the menu items.
     */
    public HighscoreScreen(int width, int height, BaseCanvas parent, Label normalFont)
    {
        super(0, 0, width, height, 6, parent, normalFont);

        /* Row height of the list */
        rowHeight = Text.lineHeight();

        /* Initialize layout data */
        rankWidth = Text.stringWidth("99.");
        // Used as the x offset of the rank number in drawRow.
        rankIndent = getWidth() / 10;
        listPadding = getHeight() / 30;

        names = new String[3];
        scores = new String[3];
        restarted = new boolean[3];
        editIndex = -1;
        cursor = -1;
        blinkOn = false;

        /* Initialize commands */
        backCommand = new Command(StringTable.strings[38], 2);
        menuCommand = new Command(StringTable.strings[40], 8);
        resetCommand = new Command(StringTable.strings[69], 7);
        okCommand = new Command(StringTable.strings[70], 2);
        menu = null;
        newEntry = false;

        /* Load data from the record store */
        loadRecords(names, scores, restarted);

        /* Load the user's last entered name */
        playerName = loadLastName();

        setLeftCommand(backCommand);
        setRightCommand(menuCommand);
        setListener(this);
        updateScroll();
    }

    @Override
    public final void update(long deltaTime)
    {
        if (isEditing())
        {
            // The blink state flips after more than 1000 ms off or more than 200 ms on.
            blinkTimer += deltaTime;

            if ((!blinkOn && blinkTimer > 1000) || (blinkOn && blinkTimer > 200))
            {
                blinkOn = !blinkOn;
                blinkTimer = 0;
            }
        }
        else
        {
            /* Advance the scroll cycle */
            ticks += deltaTime;

            // Leftover time carries across states. Each transition gives back unused ticks and
            // calls update(0), so that time is spent in the new state within the same frame. For
            // example, 1600 ticks while idle start rising with 100 left, which moves 1 pixel.
            switch (scrollState)
            {
                case STATE_IDLE:
                    if (ticks >= TICK_LIMIT)
                    {
                        scrollState = STATE_RISING;
                        ticks -= TICK_LIMIT;
                        update(0);
                    }
                    break;
                case STATE_RISING:
                    scrollPos += ticks / MS_PER_PIXEL;
                    ticks %= MS_PER_PIXEL;
                    // If scrollTarget is 0, rising pauses at once and the list never moves.
                    if (scrollPos >= scrollTarget)
                    {
                        scrollState = STATE_PAUSED;
                        // Pixels past the target are turned back into ticks, so the overshoot time
                        // counts toward the pause.
                        ticks += (scrollPos - scrollTarget) * MS_PER_PIXEL;
                        scrollPos = scrollTarget;
                        update(0);
                    }
                    break;
                case STATE_FALLING:
                    scrollPos -= ticks / MS_PER_PIXEL;
                    ticks %= MS_PER_PIXEL;
                    if (scrollPos <= 0)
                    {
                        scrollState = STATE_IDLE;
                        // Pixels below zero are turned back into ticks toward the next idle wait.
                        ticks += -scrollPos * MS_PER_PIXEL;
                        scrollPos = 0;
                        update(0);
                    }
                    break;
                case STATE_PAUSED:
                    if (ticks >= TICK_LIMIT)
                    {
                        scrollState = STATE_FALLING;
                        ticks -= TICK_LIMIT;
                        update(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCommand(Command command)
    {
        // Commands are ignored while an entry is being edited.
        if (isEditing())
        {
            return;
        }

        if (command == backCommand)
        {
            getScreen().closeScreen();
            // Clearing newEntry restores TITLE as the heading the next time the screen is shown.
            newEntry = false;
        }
        else if (command == menuCommand)
        {
            /* Create the menu lazily */
            if (menu == null)
            {
                createMenu();
            }

            getScreen().showScreen(menu);
        }
        else if (command == resetCommand)
        {
            // Clears both memory and the stored file before closing.
            clearRecords(names, scores, restarted);
            saveRecords(names, scores, restarted);
            getScreen().closeScreen();
        }
        else if (command == okCommand)
        {
            getScreen().closeScreen();
        }
    }

    @Override
    public final void paint(Graphics g)
    {
        if (!isEnabled())
        {
            return;
        }

        if (!isEditing())
        {
            /* Draw background */
            super.paint(g);

            /* Pick the title to draw. */
            String title = newEntry ? message : TITLE;

            /* Draw the title */
            Text.draw(title, getX() + getWidth() / 2, getTop() + listPadding, 17);

            /* Save clipping so it can be restored when we're done */
            int oldX = g.getLeft();
            int oldY = g.getTop();
            int oldWidth = g.getWidth();
            int oldHeight = g.getHeight();

            /* Clip drawing to the list's area */
            final int clipX = getX();
            final int clipY = getListTop();
            final int clipWidth = getWidth();
            final int clipHeight = getListHeight();
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            /* Draw the records */
            int yPos = scrollOffset - scrollPos;

            for (int i = 0; i < 3; i++)
            {
                drawRow(i, yPos, scores[i]);
                yPos += rowHeight;

                // Stops once the next row would start below the list, and the clip hides partial
                // rows.
                if (yPos > getListTop() + getListHeight())
                {
                    break;
                }
            }

            /* Restore clipping */
            g.setBounds(oldX, oldY, oldWidth, oldHeight);
        }
        else
        {
            /* Get the text to show */
            String displayString = names[editIndex];

            /* Get y coordinate of the first message line for v-centering */
            int messageHeight = Text.lineHeight() * 2 + listPadding;
            // Centers a block of two text lines plus padding vertically.
            int messageOffset = getY() + (getHeight() - messageHeight) / 2;

            /* Draw the dialog message, word-wrapped and centered */
            Text.drawWrapped(message, getX(), messageOffset, getWidth(), 1, true);

            String cursorString;

            // The underscore follows the prefix before the cursor, which puts it under the current
            // letter. At cursor 0 it sits at the start of the name.
            if (cursor > 0)
            {
                cursorString = displayString.substring(0, cursor);
                cursorString = cursorString + "_";
            }
            else
            {
                cursorString = "_";
            }

            /* Calculate the centered x position */
            int textWidth = Text.stringWidth(displayString);
            // Centered on the full name's width, so the cursor string and the name share one x.
            int textX = getX() + (getWidth() - textWidth) / 2;

            /* Calculate the second line's y position */
            int textY = messageOffset + Text.lineHeight() * 2 + listPadding;

            /* Draw the cursor with the text behind it */
            Text.draw(cursorString, textX, textY);
            // Drawn after the cursor string, at the same x, so the letters overlay it.
            Text.draw(displayString, textX, textY);
        }
    }

    @Override
    protected final void onKey(int keyState)
    {
        /* Keys only act while editing */
        if (!isEditing())
        {
            return;
        }
        else if ((keyState & 2) != 0)
        {
            // Only the first set bit among 2, 0x40, 4 and 0x20 is handled in each call.
            changeLetter(-1);
        }
        else if ((keyState & 0x40) != 0)
        {
            changeLetter(1);
        }
        else if ((keyState & 4) != 0)
        {
            moveCursor(-1);
        }
        else if ((keyState & 0x20) != 0)
        {
            moveCursor(+1);
        }

        // Checked apart from the bits above, so it can act in the same call as a letter or cursor
        // change. On the last letter it saves and ends editing.
        if ((keyState & 0x100) != 0)
        {
            nextLetter();
        }
    }

    @Override
    protected final void onPointer(int x, int y, boolean released)
    {
        if (!isEditing())
        {
            return;
        }
    }

    /**
     * Adds a new score to the high score list. If the score ranks in the top 3
     * it will be added to the high scores.
     * 
     * @param score The score to be ranked.
     */
    public final void addScore(int score)
    {
        /* Check if it's a top 3 and get the appropriate rank */
        String scoreString = Integer.toString(score);
        int targetRank = -1;

        // Finds the first entry the score strictly beats. A tie does not displace an existing
        // score, and a score that beats none is dropped.
        for (int i = 0; i < 3; i++)
        {
            // parseInt accepts the zero-padded score strings.
            if (score > Integer.parseInt(scores[i]))
            {
                targetRank = i;
                break;
            }
        }

        /* It's a high score, store it */
        if (targetRank != -1)
        {
            /* It's a new entry, show the appropriate message */
            newEntry = true;

            /* It's a top 3 score, do a manual insert sort */
            for (int j = 2; j > targetRank; j--)
            {
                if (j > 0)
                {
                    /* Not at the top, shift the previous entry down */
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                    restarted[j] = restarted[j - 1];
                }
            }

            /* Pad all scores to the same number of digits */
            int digits = Math.max(scores[0].length(), scoreString.length());
            scores[targetRank] = padLeft(scoreString, digits);
            restarted[targetRank] = CupidCanvas.instance.restarted;

            for (int i = 0; i < 3; i++)
            {
                scores[i] = padLeft(scores[i], digits);
            }

            // Starting and then at once finishing the edit stores playerName as the name and saves
            // the records. The screen is left out of edit mode, and message stays as the title.
            startEditing(targetRank);
            finishEditing();
        }

        updateScroll();
    }
}
