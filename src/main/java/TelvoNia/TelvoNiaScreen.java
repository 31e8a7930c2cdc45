package TelvoNia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class TelvoNiaScreen extends LoopCanvas implements CommandListener {

    // macros for menu state
    public static final int STATE_SELECT_LEVEL = 1;
    public static final int STATE_NEW_GAME = 2;
    public static final int STATE_SETTINGS = 3;
    public static final int STATE_HELP = 4;
    public static final int STATE_RANKING = 5;
    public static final int STATE_EXIT = 6;

    // menu item labels
    private String[] menuItems = {"选择关卡", "新游戏", "设置", "帮助", "排行榜", "退出"};
    // key codes bound to each key action
    private int[] keyCodes = {-3, -4, -1, -2, '0', '1'};
    // labels for key actions
    private String[] keyLabels = {"向左", "向右", "向上", "向下", "射击", "浏览全图"};

    // player's current score
    private int score = 0;
    private String recordStoreName = "TelvoNia";

    private LevelController board;
    /**
     * These are parallel tables, highest score first. An empty name marks a free slot. insertRank,
     * loadData and saveData all assume exactly 10 entries.
     */
    private int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String[] names = {"", "", "", "", "", "", "", "", "", ""};

    private Image tileImage;
    private Image cursorImage;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final int STATE_MENU = 21;
    private final int STATE_GAME = 22;
    private int screenState = STATE_MENU;
    private int previousState;
    private Image splashImage;
    private short cursorIndex = 0;
    private short scrollOffset = 0;
    private boolean keyEditing = false;
    public static boolean soundOn = true;
    public static boolean gridOn = false;
    String nickname = "";

    private int rankCount = 0;
    private String[] rankHeaders = {"昵称", "积分", "排名"};
    private String[] dialogButtons = {"好啦", "修改", "完成"};
    private String keyConfigTitle = "键盘配置";

    private void showHelp() {
        pauseRendering();

        Form helpForm = new Form("帮助");
        StringItem helpText = new StringItem(""
                , "【游戏简介】\n"
                + "这是一款另类的推箱子游戏。正确的判断加上一定的前瞻性是过关的保证！\n"
                + "【游戏规则】\n"
                + "目标是利用地图中的各种道具以及坦克射击出的激光排除障碍，"
                + "使主角坦克到达终点（五角星处）。"
                + "游戏共有20关，画面右上方数字为得分。\n"
                + "【操作方法】\n左功能键弹出游戏菜单；右功能键悔步（可悔五步）。"
                + "方向键控制移动。数字1键查看微缩地图。"
                + "“设置”菜单中玩家可以根据自己的需要重新设置键位。\n"
                + "【关于】\n电话:000－00000000\nE-Mail:service@studio.example\n");

        helpForm.append(helpText);
        helpForm.setCommandListener(this);
        helpForm.addCommand(new Command("了解", Command.CANCEL, 1));
        showDisplayable(helpForm);
    }
    private Command okCommand;
    private TextField nameField;

    private void showScore() {
        pauseRendering();

        Form scoreForm = new Form("积分");
        score = board.getScore();
        StringItem scoreText = new StringItem("", "您的得分:" + score + "分");
        scoreForm.append(scoreText);
        // The nickname is limited to 8 characters and pre-filled with the last name entered.
        nameField = new TextField("您的昵称:", nickname, 8, TextField.ANY);

        scoreForm.append(nameField);
        scoreForm.setCommandListener(this);
        okCommand = new Command("确定", Command.STOP, 1);
        scoreForm.addCommand(okCommand);
        scoreForm.addCommand(new Command("取消", Command.CANCEL, 1));
        showDisplayable(scoreForm);
    }
    private TextField inputField;
    private ChoiceGroup choiceGroup;

    public void commandAction(Command cmd, Displayable d) {
        // The OK command is matched by identity. Clearing it afterwards means a later command from
        // another form can never take this branch.
        if (cmd == okCommand) {
            nickname = nameField.getString();
            nameField = null;
            okCommand = null;

            recordScore(nickname, score);
        } else {
            // Cancel on the help or score form simply returns to the canvas, without recording
            // anything.
            showDisplayable(this);
        }
        repaint();
    }

    public TelvoNiaScreen(CatMID m, Image splash) {
        super(m);

        try {

            splashImage = splash;

            // set frame delay for main loop
            frameDelay = 60;
            loadImages();
            // Must run after loadImages, because loadData hands the stream to board.loadProgress
            // and board is created there.
            loadData();

            tryStart();
        } catch (Exception e) {
        }
    }

    private void loadImages()
            throws Exception {
        // load game assets
        tileImage = Image.createImage("/mbk.png");
        cursorImage = Image.createImage("/mmm.png");

        // initialize menu screen
        menu = new SelectionMenu(menuItems, true, SelectionMenu.ANCHOR_CENTER, tileImage, cursorImage, font);

        // create game board
        board = new LevelController(font, cursorImage);
        screenState = STATE_MENU;

    }

    void flushScreen() {
        repaint(0, 0, screenWidth, screenHeight);
        // serviceRepaints blocks until the pending paint has finished.
        serviceRepaints();
    }

    protected void update() {
        try {
            switch (screenState) {
                case STATE_MENU:
                    // activate menu if not active (-6: left soft key)
                    if (!menu.isActive()) {
                        handleKeyEvent(-6);
                    }
                    // check if menu is still active
                    if (menu.isActive()) {
                        return;
                    }
                    break;
                case STATE_GAME:
                    // update game logic
                    if (board.update(this)) {
                        screenState = STATE_MENU;
                        // A finished run with no score skips the score form and the ranking
                        // update.
                        if (board.getScore() > 0) {
                            showScore();
                        }
                    }
                    // The flag is cleared after saving, so each level load is written only once.
                    if (board.levelLoaded) {
                        saveData();
                        board.levelLoaded = false;
                    }
                    break;
                case STATE_SELECT_LEVEL:
                    // reload saved data and enter level selection
                    splashImage = null;
                    loadData();
                    board.enterSelect();
                    // repaint immediately
                    flushScreen();
                    screenState = STATE_GAME;
                    break;
                case STATE_NEW_GAME:
                    // reset the level
                    splashImage = null;
                    board.resetLevel(true);
                    // repaint immediately
                    flushScreen();
                    screenState = STATE_GAME;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // execute selected setting
                if (cursorIndex == keyLabels.length + 1) {
                    // sound setting
                    soundOn = !soundOn;
                    if (!soundOn) {
                        board.stopSound();
                    } else if (previousState == STATE_GAME) {
                        board.playSound();
                    }
                    repaint();
                    break;
                } else if (cursorIndex == keyLabels.length) {
                    // grid setting
                    gridOn = !gridOn;
                    repaint();
                } else {
                    // key setting
                    keyEditing = !keyEditing;
                    repaint();
                }
                break;
            case -6:
                // return to previous screen
                screenState = previousState;
                saveData();
                repaint();
                break;
            default:
                // handle key code editing
                if (keyEditing) {
                    // While editing, every key except the two soft keys becomes the binding for
                    // the selected action. That includes the up and down keys, so the cursor
                    // cannot move until editing is ended with the right soft key.
                    keyCodes[cursorIndex] = keyCode;
                } else {
                    // navigate menu
                    if (keyCode == -1) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            // Up from the first row wraps to the sound row, and down from the
                            // sound row wraps to row 0. The range is therefore 0 to
                            // keyCodes.length+1.
                            cursorIndex = (short) (keyCodes.length + 1);
                        }
                    } else if (keyCode == -2) {
                        cursorIndex++;
                        if (cursorIndex > keyCodes.length + 1) {
                            cursorIndex = 0;
                        }
                    }
                }
                // update scroll offset
                if (scrollOffset > cursorIndex) {
                    scrollOffset = cursorIndex;
                } else {
                    int h = font.getHeight() + 1;
                    // The number of rows that fit below the cursor before scrolling is the screen
                    // height divided by the row pitch, minus 5. For example, a height of 208 and a
                    // font 12 pixels high give 208/13 - 5 = 11.
                    int visibleRows = getHeight() / h - 1 - 4;
                    if (scrollOffset + visibleRows < cursorIndex) {
                        scrollOffset = (short) (cursorIndex - visibleRows);
                    }
                }
                repaint();
                break;
        }
    }

    /**
     * Returns the text before the first space, or the whole string if there is no space. An empty
     * string stays empty.
     */
    private String firstWord(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                return s.substring(0, i);
            }
        }
        return s;
    }

    private void drawSettings(Graphics g) {
        // clears the screen with black background
        int w = screenWidth;
        int h = screenHeight;
        int s = font.getHeight() + 2;
        g.setColor(0);
        g.fillRect(0, 0, w, h);

        // draws the confirmation buttons at the bottom of the screen
        int confirmButtonX = 4;
        int confirmButtonY = h - s - 4;
        int confirmButtonWidth = font.stringWidth(dialogButtons[0]) + 6;
        int confirmButtonHeight = s + 2;
        drawButton(confirmButtonX, confirmButtonY, confirmButtonWidth, confirmButtonHeight, g, "好啦", true, true, true);
        String str = keyEditing ? dialogButtons[2] : dialogButtons[1];
        int labelWidth = font.stringWidth(str);
        drawButton(screenWidth - labelWidth - 10, confirmButtonY, labelWidth + 6, s + 2, g, str, true, true, true);

        // draws the title for key configuration
        int titleX = 4;
        int titleY = 2;
        g.setColor(0xFFFFAF);
        g.drawString(keyConfigTitle, titleX, titleY, Graphics.TOP | Graphics.LEFT);

        // draws a line separator under the title
        int lineY = titleY + s;
        g.drawLine(0, lineY, w, lineY);

        // draws the key configuration items and corresponding key codes

        int y = lineY + 1;
        for (int i = scrollOffset; i <= keyLabels.length + 1; i++) {
            // A row is drawn only while it, plus four rows of header and buttons, fits in the
            // canvas height. This matches the limit used in handleSettingsKey.
            if ((i - scrollOffset + 4) * (font.getHeight() + 1) <= getHeight()) {
                if (i == cursorIndex) {
                    g.setColor(0x4F4F5F);
                    g.fillRect(0, y, w, s);
                    SelectionMenu.drawArrow(g, cursorImage, 2, y + (s >> 1) - 5, 4);
                    g.setColor(0xFFBFBF);
                } else {
                    g.setColor(0xFFFFFF);
                }
                if (i < keyLabels.length) {
                    g.drawString(keyLabels[i] + "[" + firstWord(getKeyName(keyCodes[i])) + "]", 12, y + 1, Graphics.TOP | Graphics.LEFT);
                } else if (i == keyLabels.length + 1) {
                    g.drawString("音效[" + (soundOn ? "开" : "关") + "]", 12, y + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("网格[" + (gridOn ? "开" : "关") + "]", 12, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                y += s;
            }
        }
    }

    protected void paint(Graphics g) {
        // set font for drawing text
        g.setFont(font);

        // draw elements based on current game state
        switch (screenState) {
            case STATE_MENU:
                g.setColor(179, 168, 202);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The splash image is reloaded lazily, because starting or continuing a game sets
                // it to null.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/st.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                menu.drawMenu(g, STATE_IDLE);
                break;
            case STATE_GAME:
                board.paint(g);
                if (state == STATE_PAUSED) {
                    board.drawWrappedMessage("暂停中", g);
                }
                menu.drawMenu(g, state);
                break;
            case STATE_SETTINGS:
                drawSettings(g);
                break;
            case STATE_RANKING:
                drawRanking(g);
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        // handle key press events based on current level state
        switch (screenState) {
            case STATE_SETTINGS:
                handleSettingsKey(keyCode);
                break;
            case STATE_RANKING:
                handleRankingKey(keyCode);
                break;
            case STATE_MENU:
                // ignore the right soft key on the title screen
                if (keyCode == -7) {
                    return;
                }
            default:
                // left soft key in level select triggers the fire action
                if (keyCode == -6 && board.getState() == LevelController.STATE_SELECT) {
                    screenState = STATE_GAME;
                    board.handleKey(4);
                    return;
                }
                // handle key events based on current menu state
                int event = handleKeyEvent(keyCode);
                switch (event) {
                    case STATE_SELECT_LEVEL:
                        // Save the current board state and switch to the level select state
                        previousState = screenState;
                        board.saveState();
                        screenState = STATE_SELECT_LEVEL;
                        resume();
                        break;
                    case STATE_NEW_GAME:
                        screenState = STATE_NEW_GAME;
                        resume();
                        break;
                    case STATE_SETTINGS:
                        // switch to the settings state
                        openSettings();
                        break;
                    case STATE_HELP:
                        // switch to the help state
                        showHelp();
                        break;
                    case STATE_RANKING:
                        // switch to the ranking state
                        recordScore(null, 0);
                        break;
                    case STATE_EXIT:
                        // trigger the exit flow
                        saveData();
                        destroy();
                        CatMID.exitGame();
                        break;
                }
                if (event != 0) {
                    break;
                }
                // handle specific key presses
                switch (keyCode) {
                    case -7:
                        // right soft key
                        if (board.getState() == LevelController.STATE_SELECT) {
                            screenState = previousState;
                            board.restoreState();
                        } else {
                            board.undoMove();
                        }
                        break;
                    case -5:
                        // The select key always sends action 4, whatever bindings are configured.
                        board.handleKey(4);
                        break;
                    default:

                        // The action index is the key's position in keyCodes, which is also its
                        // position in keyLabels. If the same code is bound twice, the first match
                        // wins.
                        for (int i = 0; i < keyCodes.length; i++) {
                            if (keyCodes[i] == keyCode) {
                                board.handleKey(i);
                                break;
                            }
                        }
                        break;
                }
        }
    }

    protected void keyReleased(int keyCode) {
        // check if the current state is the game state
        if (screenState == STATE_GAME) {
            // reset the animation for the player on key release
            board.resetAnimation();
        }
    }

    private void openSettings() {
        // switch to the settings state
        previousState = screenState;
        screenState = STATE_SETTINGS;

        // exit key editing mode
        keyEditing = false;

        // reset the cursor and scroll position
        cursorIndex = 0;
        scrollOffset = 0;

        // close current screen if it is open
        if (menu.isActive()) {
            // Closes the pop-up menu so it is not left active behind the settings screen.
            menu.confirmSelection();
        }

        // repaint the screen
        repaint();
    }

    /**
     * The white copy is drawn one pixel down and to the right, then the black text is drawn over
     * it, which leaves a light edge.
     */
    static void drawShadowText(String text, int x, int y, Graphics g) {
        // Draw white shadow text, offset by one pixel
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

        // Draw black text on top
        g.setColor(0x000000);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawButton(int x, int y, int width, int height, Graphics g, String text, boolean useTexture, boolean isCentered, boolean centerVertically) {
        if (useTexture) {
            // Set color to pink as a background
            g.setColor(218, 172, 154);
            g.fillRect(x, y, width, height);

            // Clip the button area
            g.setClip(x, y, width, height);

            // Get the dimensions of the tile image
            int textureWidth = tileImage.getWidth() + 1;
            // The tile is stepped by its size plus one, so a one-pixel line of the pink background
            // shows between tiles.
            int textureHeight = tileImage.getHeight() + 1;

            // Calculate the right and bottom boundaries of the clipping region
            int clipRight = x + width;
            int clipBottom = y + height;

            // Repeat the tile to fill the clipped button area
            for (int tileY = y; tileY < clipBottom; tileY += textureHeight) {
                for (int tileX = x; tileX < clipRight; tileX += textureWidth) {
                    g.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Reset the clip back to the full screen
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Draw the border of the button
        g.setColor(0x000000);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);

        // Check if there is text to render
        if (text != null && text.length() > 0) {
            // Calculate the number of lines needed to display the text based on its width
            int numberOfLines = font.stringWidth(text) / (width - 4) + 1;

            // Calculate the vertical position of the text, centred when centerVertically is set
            int textY = centerVertically ? (y + (height - numberOfLines * (font.getHeight() + 1) >> 1)) : (y + 2);
            // When the vertically centered text is taller than the button, it starts at the top
            // padding instead of above the button.
            if (textY < y + 2) {
                textY = y + 2;
            }

            // Render each line of text within the button
            while (numberOfLines > 0 && text.length() > 0) {
                String line;
                int textWidth = font.stringWidth(text);
                // If the text doesn't fit on the line within the button's width
                if (textWidth + 4 > width) {
                    textWidth = 0;
                    line = "";
                    int textPosition = 0;
                    // Read characters from the text until they fit within the button's width
                    while (textWidth < width && textPosition < text.length()) {
                        char currentChar = text.charAt(textPosition);
                        int characterWidth = font.charWidth(currentChar);
                        if (textWidth + characterWidth + 4 > width) {
                            break;
                        }
                        line += currentChar;
                        textWidth += characterWidth;
                        textPosition++;
                    }
                    // Cut off the part of the text that has been rendered
                    text = text.substring(textPosition);
                } else {
                    // If the entire text fits on the line, use the whole text as the line
                    line = text;
                    numberOfLines = 0;
                }

                // Draw the line of text on the screen
                drawShadowText(line, isCentered ? (x + (width - textWidth >> 1)) : (x + 2), textY, g);
                textY += font.getHeight() + 1;
                numberOfLines--;
            }
        }

        // Draw the highlight (pink) for the top and left edges of the button
        g.setColor(255, 230, 230);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + 1, y, x + width - 2, y);

        // Draw the shadow (dark gray) for the bottom and right edges of the button
        g.setColor(120, 90, 90);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    protected void drawRanking(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        // The score column starts at two fifths of the width. The rank column sits halfway across
        // the remaining space, plus 10 pixels. For a width of 176, the score column is at 70 and
        // the rank column at 70 + 53 + 10 = 133.
        int scoreColumnX = width * 2 / 5;
        int rankColumnX = scoreColumnX + (width - scoreColumnX) / 2 + 10;
        int itemHeight = (font.getHeight() + 1);
        int startY = 0;

        int[] colorTable = {0xEFEFFF, 0xFFFFEF};

        drawButton(0, 0, width, itemHeight + 3, g, rankHeaders[0], true, false, true);
        drawShadowText(rankHeaders[1], scoreColumnX, startY + 1, g);
        drawShadowText(rankHeaders[2], rankColumnX, startY + 1, g);

        startY += (itemHeight + 3);

        for (int i = scrollOffset; i < rankCount; i++) {
            // Row colours alternate by rank, not by screen row, so each entry keeps its colour
            // when the list scrolls.
            g.setColor(colorTable[i % 2]);
            g.fillRect(0, startY, width, itemHeight);
            g.setColor(0x000000);
            g.drawString(names[i], 4, startY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colorTable[i % 2]);
            // Repainting the score area cuts off any name long enough to run into the score
            // column.
            g.fillRect(scoreColumnX - 2, startY, width - scoreColumnX + 2, itemHeight);
            g.setColor(0x000000);
            g.drawString("" + scores[i], scoreColumnX, startY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + (i + 1), rankColumnX, startY + 1, Graphics.TOP | Graphics.LEFT);

            startY += itemHeight;

            if (startY >= height) {
                break;
            }
        }

        if (startY < height) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, startY, width, height);
        }
    }

    protected void handleRankingKey(int keyCode) {
        switch (keyCode) {
            case -1:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                repaint();
                break;
            case -2:
                int h = font.getHeight() + 1;
                // The largest offset is rankCount minus the number of rows that fit under the
                // header. With a height of 208 and a font 12 pixels high, that is 10 - 192/13 = 10
                // - 14, which is negative, so ten entries never scroll.
                int max = rankCount - (screenHeight - h - 3) / h;
                if (scrollOffset < max) {
                    scrollOffset++;
                    repaint();
                }
                break;
            default:
                // Any key other than up or down leaves the ranking and returns to the state it was
                // opened from.
                screenState = previousState;
                repaint();
                break;
        }
    }

    public void recordScore(String name, int theScore) {
        // A null name means only the table is shown, which is how the ranking menu item opens it.
        // An empty name is stored as the default player name.
        if (name != null) {
            if (name.length() == 0) {
                name = "玩家";
            }
            insertRank(theScore, name);
        }

        saveData();

        rankCount = 0;
        // Counts the filled entries from the top. This works only because insertRank never leaves
        // a gap before a filled slot.
        while (rankCount < names.length && names[rankCount].length() > 0) {
            rankCount++;
        }
        previousState = screenState;
        screenState = STATE_RANKING;

        scrollOffset = 0;

        if (this.menu.isActive()) {
            this.menu.confirmSelection();
        }
        // Brings the canvas back in front of the score form, if that form is showing.
        showDisplayable(this);
    }

    /**
     * Keeps the table sorted from highest to lowest score, with empty names marking free slots
     * that always come after the filled ones. A new score goes above any equal score. With scores
     * {50, 30, 30} and a new 30, it lands at index 1 and the old entries move down. The entry in
     * slot 9 is dropped when everything shifts. The method returns the slot used, or -1 when all
     * ten slots are full and the new score is lower than every one of them.
     */
    private byte insertRank(int newScore, String newName) {
        for (byte i = 0; i < 10; i++) {
            // An occupied slot is kept when its score is higher than the new one
            if (names[i].length() != 0) {
                if (newScore < scores[i]) {
                    continue;
                }
                // Move the rankings below the insertion point one position down
                for (byte j = 9; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
            }
            // Insert the new score and name into the current slot
            scores[i] = newScore;
            names[i] = newName;
            return i;
        }
        return -1;
    }

    void loadData() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            int i;
            // Record IDs start at 1, and getNextRecordID is one past the last ID ever issued.
            for (i = 1; i < store.getNextRecordID(); i++) {

                if (store.getRecordSize(i) > 0) {
                    byte data[] = store.getRecord(i);
                    if (data != null) {
                        // Restore the data onto the components
                        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream dis = new DataInputStream(bais);
                        // Fields are read in sequence. If a read fails partway, the values read so
                        // far stay applied and the rest keep their current values.
                        try {
                            for (int j = 0; j < keyCodes.length; j++) {
                                keyCodes[j] = dis.readInt();
                            }
                            soundOn = dis.readBoolean();
                            gridOn = dis.readBoolean();
                            nickname = dis.readUTF();
                            for (int j = 0; j < 10; j++) {
                                names[j] = dis.readUTF();
                                scores[j] = dis.readInt();
                            }
                            board.loadProgress(dis);
                        } catch (Exception ex) {
                        }
                        dis.close();
                        // Only the first non-empty record is used.
                        break;
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the fields in exactly the order loadData reads them: key codes, sound, grid,
     * nickname, ten name/score pairs, then board progress. Any change here must be mirrored there,
     * or every later field is read from the wrong bytes.
     */
    void saveData() {
        RecordStore store;
        // Create output stream so we can create data bytes to save
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                for (int i = 0; i < keyCodes.length; i++) {
                    dos.writeInt(keyCodes[i]);
                }
                dos.writeBoolean(soundOn);
                dos.writeBoolean(gridOn);
                dos.writeUTF(nickname);
                for (int i = 0; i < 10; i++) {
                    dos.writeUTF(names[i]);
                    dos.writeInt(scores[i]);
                }

                board.saveProgress(dos);
                // The whole store is deleted and recreated so that it holds only the record added
                // below. loadData reads just the first non-empty record it finds.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }
            dos.close();
            byte data[] = baos.toByteArray();
            store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
