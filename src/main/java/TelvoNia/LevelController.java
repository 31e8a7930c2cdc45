/*
 * Runs the game's screen states around a LaserLevel board: play, a queue of timed messages, a
 * level-select screen, a zoomed-out map view and a fail countdown. A caller drives it each tick
 * through update, draws with paint and passes key codes to handleKey; the state field decides both
 * what paint draws and how a key is read. In play, each accepted key pushes an undo record and
 * then asks the board to move. When the board reports a result, a message is queued first and the
 * follow-up (next level with a save, end of game, or a countdown offering an undo) runs once that
 * message is done. update returns true when the run should end.
 */
package TelvoNia;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelController {

    private boolean started = false;
    private Sound sound;
    byte[] soundData;
    private Font font;
    private Random random = new Random();
    /**
     * Capacity of the message ring; enqueueMessage drops any message that arrives while ten are
     * waiting.
     */
    private static final int queueSize = 10;
    /**
     * Ticks left for currentMessage; dequeueMessage counts it down, and resetMessageTimer zeroes
     * it so the next tick moves to the next message.
     */
    private int messageTimer = 0;
    private int queueHead = 0;
    /**
     * Number of waiting messages; clearMessages zeroes it without moving queueHead, which is
     * enough because slots are always computed from the head.
     */
    private int queueCount = 0;
    /**
     * Set when leaving STATE_MAP so that update restores the normal board view on the next
     * STATE_PLAY tick.
     */
    private boolean pendingReset = false;
    private String[] messages;
    private int[] messageDurations;
    private String currentMessage;
    /**
     * After a key, update counts animFrame up to 3 and from then on re-sends pendingInput on every
     * tick, so one press repeats until resetAnimation clears this flag; for example a press on
     * tick 0 is re-sent on tick 3 and every tick after.
     */
    private boolean animating = false;
    private int animFrame = 0;
    private int pendingInput = 0;
    private LaserLevel laserLevel;
    boolean dirty = false;
    /**
     * Result of the last tryMove or action, handed to pushUndo with the next accepted key.
     */
    boolean lastActionCounted;
    /**
     * True from the first enqueue until dequeueMessage finds the timer at 0 and the queue empty;
     * only then does the state leave STATE_MESSAGE.
     */
    private boolean messageActive = false;
    /**
     * Toggles so that a win or loss is handled in two passes: the first queues a message, the
     * second, after that message ends, acts on the result.
     */
    private boolean resultShown = false;
    private static final int STATE_PLAY = 1;
    static final int STATE_SELECT = 2;
    private static final int STATE_MESSAGE = 3;
    private static final int STATE_MAP = 4;
    private static final int STATE_FAIL = 5;
    /**
     * Picks both the paint branch and the key handling; savedState is a single slot used by
     * saveState and restoreState.
     */
    private int state;
    private int savedState;
    private int selectedLevel;
    private boolean hasSaved = false;
    private int failCountdown;
    /**
     * State dequeueMessage returns to once the queue empties; each enqueue overwrites it, so the
     * last queued message decides.
     */
    private int stateAfterMessages;
    boolean levelLoaded = false;
    /**
     * [0] is the first visible line of the shown message, [1] the number of wrapped lines, [2] how
     * many lines fit on screen; drawWrappedMessage sets [1] and [2] and the arrow keys scroll [0].
     */
    int[] viewWindow = new int[3];
    /**
     * startLevel reads entry level - 1, so levels count from 1.
     */
    private String[] levelHints;

    /**
     * Fills the message ring, the twenty level hints and the tone, then starts in STATE_PLAY on
     * level 1.
     */
    public LevelController(Font f, Image spriteImage) throws Exception {
        soundData = new byte[]{
            2, 74, 58, 64, 4, 0, 121, 32, -125, 73, 56, -108, -111, 65, 52, 32,
            -48, 8, 32, -46, 82, 97, 4, -40, 85, 7, 16, -94, 96, 32, -124, -109,
            65, 86, 19, 65, 22, 32, -30, 18, 69, -120, 56, -126, -84, 52, 66, 12,
            33, 3, 16, 53, 3, -112, 73, 26, -112, 65, 8, 19, -87, 4, 16, -127,
            90, -112, 97, 8, 23, -87, 6, 16, -127, 90, -112, 65, 8, 23, -87, 4,
            16, -127, -118, -112, 97, 8, 26, -88, 0
        };
        messages = new String[queueSize];
        messageDurations = new int[queueSize];
        currentMessage = "";
        levelHints = new String[]{
            "从软墙内开辟通道绕往敌后。",
            "利用中间2个坦克挡住边线坦克绕往敌后，然后将边线坦克推向底线，依次类推。",
            "利用反射镜击毁敌坦克。",
            "利用右下方2个反射镜推动石块掩护自己。",
            "利用中间有限的空间多排下一个石块，帮助右下方打开通路。",
            "在滑道上滑动勾引底线坦克射击用以排除上方的障碍及推动石块铺出通路。",
            "充分利用各种障碍掩护自己。",
            "充分利用反射镜。",
            "按部就班。",
            "施展手段获得足够多的可用石块。",
            "火眼金睛，找出唯一通道。",
            "摧毁所有敌方坦克",
            "充分利用左下方的反射镜击毁地方坦克开辟通路。",
            "想办法利用各种障碍躲过左上方的封锁网，并将左下方的石块运往右上方铺出通路。",
            "想办法从重重包围中偷出唯一的可用石块。",
            "充分利用可过激光的墙运送石块铺通出路。",
            "利用左右两条滑道勾引敌坦克为你服务。",
            "使用可转向的反射镜，注意利用反射镜可以推动物品与自己坦克重叠。",
            "尽量将堵路的石块疏散，将镜子分成3组分别组成循环通路，利用各组反射镜推动石块与本身重叠逆向通过滑道到达终点。",
            "最难的关来了，充分利用所有物品及其特性是关键。"
        };
        font = f;
        sound = new Sound(soundData, 1);
        laserLevel = new LaserLevel(spriteImage);
        state = STATE_PLAY;
        selectedLevel = 1;
    }

    /**
     * Runs every tick from update; a Sound state of 0 means a tone is still playing, so it is not
     * restarted, and a finished tone starts again while the sound option is on.
     */
    void playSound() {
        if (!TelvoNiaScreen.soundOn) {
            return;
        }
        if (sound.getState() == 0) {
            return;
        }
        sound.setGain(240);
        sound.play(1);
    }

    /**
     * Stops the tone only while its state is 0, meaning it is playing.
     */
    void stopSound() {
        if (sound.getState() == 0) {
            sound.stop();
        }
    }

    /**
     * Draws message in a framed box centred on screen, wrapped to the screen width less 30 pixels,
     * and records the line counts in viewWindow for scrolling.
     */
    void drawWrappedMessage(String message, Graphics g) {
        int messageWidth = font.stringWidth(message);
        int lineHeight = font.getHeight() + 2;
        int maxWidth = LoopCanvas.screenWidth - 30;
        // Ceiling division by width; for example 250 pixels of text with maxWidth 146 gives 249 /
        // 146 + 1 = 2 lines.
        int requiredLines = (messageWidth - 1) / maxWidth + 1;
        viewWindow[1] = requiredLines;
        // Number of lines that fit in the screen height less 30 pixels.
        viewWindow[2] = (LoopCanvas.screenHeight - 30) / lineHeight;
        String[] lines = new String[requiredLines];
        int len = 0;
        int i = 0;
        // Break the message into lines no wider than maxWidth; the last line takes the rest
        while (i < requiredLines) {
            if (i == requiredLines - 1) {
                lines[i] = message;
                break;
            }
            // Grows the prefix one character at a time; the first prefix wider than maxWidth loses
            // its last character to become a line, and the rest of the message starts the next
            // one.
            len++;
            if (len > message.length()) {
                break;
            }
            if (font.stringWidth(message.substring(0, len)) > maxWidth) {
                lines[i] = message.substring(0, len - 1);
                i++;
                message = message.substring(len - 1);
                len = 0;
            }
        }
        // Only as many lines as fit are boxed; longer messages are scrolled through viewWindow[0].
        int displayLines = (viewWindow[1] > viewWindow[2] ? viewWindow[2] : viewWindow[1]);
        // Text wider than one line gets a box with 10-pixel side margins; shorter text is centred
        // with 5 pixels of padding on each side.
        int boxX = (messageWidth > maxWidth ? 10 : (LoopCanvas.screenWidth - messageWidth >> 1) - 5);
        int boxY = LoopCanvas.screenHeight - displayLines * lineHeight >> 1;
        g.setColor(8484403);
        // Fills the box first, then drawFrame puts its border 3 pixels outside it on every side.
        g.fillRect(boxX, boxY - 2, LoopCanvas.screenWidth - boxX * 2, displayLines * lineHeight + 4);
        drawFrame(g, boxX - 3, boxY - 4, LoopCanvas.screenWidth - boxX * 2 + 6, displayLines * lineHeight + 8);
        g.setColor(16777199);
        // Only lines inside the scroll window are drawn, shifted up by viewWindow[0] lines so the
        // first visible line sits at the top of the box.
        for (int line = 0; line < requiredLines; ++line) {
            if (line >= viewWindow[0] && line < viewWindow[0] + viewWindow[2]) {
                g.drawString(lines[line], boxX + 5, boxY + (line - viewWindow[0]) * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws a border from pieces of the board's marker image: the first four rows are 12-by-12
     * corners, the last two are 4-pixel edge strips tiled every 12 pixels between the corners.
     */
    void drawFrame(Graphics g, int x, int y, int width, int height) {
        short[][] frameRects = new short[][]{
            {0, 0, 0, 12, 12, 0, 0},
            {12, 0, 0, 12, 12, 0, 0},
            {24, 0, 0, 12, 12, 0, 0},
            {36, 0, 0, 12, 12, 0, 0},
            {48, 0, 0, 12, 4, 0, 0},
            {60, 0, 0, 4, 12, 0, 0}
        };
        // Anything smaller than one corner piece is not drawn.
        if (width < 12 || height < 12) {
            return;
        }
        LaserLevel.drawFrame(g, laserLevel.markerImage, x, y, frameRects[0], 0, LoopCanvas.screenHeight, false);
        LaserLevel.drawFrame(g, laserLevel.markerImage, x + width - 12, y, frameRects[1], 0, LoopCanvas.screenHeight, false);
        LaserLevel.drawFrame(g, laserLevel.markerImage, x + width - 12, y + height - 12, frameRects[2], 0, LoopCanvas.screenHeight, false);
        LaserLevel.drawFrame(g, laserLevel.markerImage, x, y + height - 12, frameRects[3], 0, LoopCanvas.screenHeight, false);
        if (width > 24) {
            int xStep = 0;
            // Tiles (width - 24) / 12 + 1 strips along the top and bottom edges, starting 12
            // pixels in from x.
            while (xStep <= (width - 24) / 12) {
                LaserLevel.drawFrame(g, laserLevel.markerImage, x + (xStep + 1) * 12, y, frameRects[4], 0, LoopCanvas.screenHeight, false);
                LaserLevel.drawFrame(g, laserLevel.markerImage, x + (xStep + 1) * 12, y + height - 4, frameRects[4], 0, LoopCanvas.screenHeight, false);
                ++xStep;
            }
        }
        if (height > 24) {
            int yStep = 0;
            while (yStep <= (height - 24) / 12) {
                LaserLevel.drawFrame(g, laserLevel.markerImage, x, y + (yStep + 1) * 12, frameRects[5], 0, LoopCanvas.screenHeight, false);
                LaserLevel.drawFrame(g, laserLevel.markerImage, x + width - 4, y + (yStep + 1) * 12, frameRects[5], 0, LoopCanvas.screenHeight, false);
                ++yStep;
            }
            return;
        }
    }

    int getScore() {
        return laserLevel.getScore();
    }

    /**
     * A second save overwrites the first; restoreState brings back whatever was saved last.
     */
    void saveState() {
        savedState = state;
    }

    void restoreState() {
        state = savedState;
    }

    /**
     * Clears score, key repeat and messages, then restarts at level 1 or at the board's current
     * level, which STATE_SELECT sets before calling this.
     */
    void resetLevel(boolean fromStart) {
        laserLevel.resetScore();
        resetAnimation();
        clearMessages();
        if (fromStart) {
            startLevel(1);
        } else {
            startLevel(laserLevel.getLevel());
        }
    }

    void startLevel(int level) {
        // Any level the board rejects falls back to level 1.
        if (!laserLevel.isValidLevel(level)) {
            level = 1;
        }
        laserLevel.startLevel(level);
        levelLoaded = true;
        selectedLevel = level;
        // Clearing first drops leftover messages, and zeroing the timer lets the level title be
        // taken on the next tick.
        clearMessages();
        resetMessageTimer();
        // Both messages return to STATE_PLAY once shown; the hint stays up for 1000 ticks unless a
        // key skips it.
        enqueueMessage("第" + level + "关", 15, STATE_PLAY);
        enqueueMessage("提示：" + levelHints[level - 1], 1000, STATE_PLAY);
        lastActionCounted = true;
    }

    void saveProgress(DataOutputStream stream) throws Exception {
        laserLevel.saveState(stream);
    }

    void loadProgress(DataInputStream stream) throws Exception {
        laserLevel.loadState(stream);
    }

    void resetMessageTimer() {
        messageTimer = 0;
    }

    /**
     * Undoes one move in STATE_PLAY and falls through to also reset the message timer; false when
     * there is nothing to undo.
     */
    boolean undoMove() {
        switch (state) {
            case STATE_PLAY: {
                if (laserLevel.getUndoDepth() == 0) {
                    return false;
                }
                laserLevel.popUndo();
                lastActionCounted = true;
            }
            // Also reached by falling through after an undo; ending the message timer moves on to
            // the next message.
            case STATE_MESSAGE: {
                resetMessageTimer();
                break;
            }
        }
        // In any other state nothing is undone and the result is still true.
        return true;
    }

    boolean hasMoves() {
        return laserLevel.getUndoDepth() != 0;
    }

    /**
     * The message already shown keeps its text and timer and finishes normally.
     */
    void clearMessages() {
        queueCount = 0;
    }

    // Messages are kept in a ring buffer of queueSize slots
    void enqueueMessage(String message, int duration, int nextState) {
        // A full queue drops the new message; an accepted one switches the state to STATE_MESSAGE,
        // even from STATE_FAIL.
        if (queueCount < queueSize) {
            messageActive = true;
            state = STATE_MESSAGE;
            stateAfterMessages = nextState;
            // Wraps past the end of the ring; for example head 7 with 5 waiting gives 12 - 10 =
            // slot 2.
            int slot = (queueHead + queueCount >= queueSize ? queueHead + queueCount - queueSize : queueHead + queueCount);
            messages[slot] = message;
            messageDurations[slot] = duration;
            ++queueCount;
        }
    }

    /**
     * Called once per tick: counts down the shown message, then takes the next one, and only when
     * the queue is empty returns to stateAfterMessages.
     */
    void dequeueMessage() {
        if (messageTimer > 0 && messageActive) {
            --messageTimer;
        } else if (queueCount > 0) {
            currentMessage = messages[queueHead];
            messageTimer = messageDurations[queueHead];
            queueHead = (queueHead + 1 >= queueSize ? queueHead + 1 - queueSize : queueHead + 1);
            --queueCount;
            viewWindow[0] = 0;
        } else if (messageActive) {
            messageActive = false;
        }
        if (!messageActive) {
            state = stateAfterMessages;
        }
    }

    boolean update(TelvoNiaScreen screen) {
        // Called every tick, so the tone loops while the sound option is on.
        playSound();
        if (animating) {
            if (animFrame == 3) {
                handleKey(pendingInput);
            } else {
                ++animFrame;
            }
        }
        switch (state) {
            case STATE_PLAY: {
                // Leaving STATE_MAP sets pendingReset; restoring the normal view here is retried
                // every tick until it no longer throws.
                if (pendingReset) {
                    try {
                        laserLevel.setSmallMode(false);
                        laserLevel.moveCursor(LaserLevel.MODE_RESET, 0);
                        pendingReset = false;
                    }
                    catch (Exception e) {
                    }
                }
                // The board's own step work runs only when it reports something to do; the view
                // follows the board unless it is busy.
                if (laserLevel.hasPendingMove()) {
                    laserLevel.tryMove(0);
                }
                if (laserLevel.hasMarkers()) {
                    laserLevel.advanceMarkers();
                }
                if (!laserLevel.isBusy()) {
                    laserLevel.scrollTo(-1, -1, true);
                }
                // A pending state of 1 is handled as a level clear; after the last of the 20
                // levels the second pass returns true instead of starting a new level.
                if (laserLevel.getPendingState() == 1) {
                    if (!resultShown) {
                        laserLevel.addScore();
                        if (laserLevel.getLevel() < 20) {
                            enqueueMessage("过关", 15, STATE_PLAY);
                        } else {
                            enqueueMessage("恭喜通关", 15, STATE_PLAY);
                        }
                    } else {
                        if (laserLevel.getLevel() >= 20) {
                            resultShown = false;
                            return true;
                        }
                        // The next level is started and then the screen is asked to save, so the
                        // saved progress is for the new level.
                        startLevel(laserLevel.getLevel() + 1);
                        screen.saveData();
                    }
                    resultShown = !resultShown;
                    break;
                }
                // A pending state of -1 is a loss: the first pass queues a message, the second
                // starts a ten-step countdown in STATE_FAIL.
                if (laserLevel.getPendingState() == -1) {
                    if (!resultShown) {
                        enqueueMessage("失败", 15, STATE_PLAY);
                    } else {
                        failCountdown = 10;
                        state = STATE_FAIL;
                    }
                    resultShown = !resultShown;
                }
                break;
            }
            case STATE_MESSAGE: {
                dequeueMessage();
                break;
            }
            case STATE_MAP: {
                // The board switches to small mode once; if that throws, smallMode stays false and
                // the switch is tried again next tick.
                try {
                    if (!laserLevel.smallMode) {
                        laserLevel.setSmallMode(true);
                        laserLevel.moveCursor(LaserLevel.MODE_RESET, 0);
                    }
                }
                catch (Exception e) {
                }
                break;
            }
            case STATE_FAIL: {
                // Each step queues a ten-tick countdown message that returns to STATE_FAIL, so the
                // numbers 10 down to 1 show in turn before update returns true; a key during any
                // of them undoes instead.
                if (failCountdown > 0) {
                    enqueueMessage("悔步请按开火键:  " + failCountdown, 10, STATE_FAIL);
                    --failCountdown;
                    break;
                }
                if (failCountdown == 0) {
                    return true;
                }
                break;
            }
        }
        // The screen is flushed only on ticks that do not end the run.
        screen.flushScreen();
        return false;
    }

    void paint(Graphics g) {
        // Clears to black before any state draws.
        g.setColor(0);
        g.fillRect(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
        g.setColor(16777215);
        switch (state) {
            case STATE_PLAY:
            // The fail countdown shows the board as in play; its number appears through
            // STATE_MESSAGE.
            case STATE_FAIL: {
                laserLevel.paint(g);
                drawScore(g);
                break;
            }
            case STATE_SELECT: {
                drawLevelSelect(g);
                break;
            }
            case STATE_MESSAGE: {
                laserLevel.paint(g);
                // A message is drawn only while one is active, non-empty and still has time left.
                if (messageActive && currentMessage.length() > 0 && messageTimer > 0) {
                    drawWrappedMessage(currentMessage, g);
                }
                drawScore(g);
                break;
            }
            case STATE_MAP: {
                laserLevel.paint(g);
                break;
            }
        }
    }

    void drawScore(Graphics g) {
        String score = getScore() + "";
        // Right-aligns the score: x works out to screenWidth - textWidth - 12, and drawShadowText
        // puts the text 12 pixels after x, so it ends at the right screen edge.
        drawShadowText(g, LoopCanvas.screenWidth - 2 - font.stringWidth(score) - 2 - 8, 2, score, 5);
    }

    /**
     * Draws the sprite, then the text twice, offset by one pixel, with the shadow under the main
     * colour; the clip is opened to the whole screen again afterwards.
     */
    void drawShadowText(Graphics g, int x, int y, String text, int spriteIndex) {
        laserLevel.drawSprite(g, x + 2, y, 0, spriteIndex);
        // The clip covers only the main text, so the shadow, drawn one pixel right and down, loses
        // its last column and row.
        g.setClip(x + 2 + 8 + 2, y, font.stringWidth(text), font.getHeight());
        g.setColor(16777215);
        g.drawString(text, x + 2 + 8 + 3, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(12517567);
        g.drawString(text, x + 2 + 8 + 2, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
    }

    /**
     * Shows the title above the centre, the selected number in a framed box, and sprite 1 on each
     * side of it, the left one with 180 passed where the right passes 0.
     */
    void drawLevelSelect(Graphics g) {
        g.drawString("选择关卡", LoopCanvas.screenWidth / 2 - font.stringWidth("选择关卡") / 2,
                LoopCanvas.screenHeight / 2 - font.getHeight() * 3 / 2 - 12, Graphics.TOP | Graphics.LEFT);
        drawWrappedMessage("" + selectedLevel, g);
        laserLevel.drawSprite(g, LoopCanvas.screenWidth / 2 - 24, LoopCanvas.screenHeight / 2 - 4, 180, 1);
        laserLevel.drawSprite(g, LoopCanvas.screenWidth / 2 + 16, LoopCanvas.screenHeight / 2 - 4, 0, 1);
    }

    void enterSelect() {
        state = STATE_SELECT;
    }

    int getState() {
        return state;
    }

    /**
     * Codes 0 to 3 are the arrow keys (as STATE_MAP maps them to cursor moves), 4 is fire and 5
     * opens the map; the key is stored for repeat before the state is checked.
     */
    void handleKey(int action) {
        animating = true;
        pendingInput = action;
        switch (state) {
            case STATE_PLAY: {
                // While the board is busy or has moved, the key is ignored here, but it stays
                // stored for repeat and is tried again on later ticks.
                if (laserLevel.isBusy() || laserLevel.hasMoved()) {
                    return;
                }
                // An undo record is pushed before every accepted key, including fire and the map
                // key.
                laserLevel.pushUndo(lastActionCounted);
                switch (action) {
                    case 0: {
                        laserLevel.setBonusFlag(false);
                        lastActionCounted = laserLevel.tryMove(2);
                        break;
                    }
                    case 2: {
                        laserLevel.setBonusFlag(false);
                        lastActionCounted = laserLevel.tryMove(1);
                        break;
                    }
                    case 1: {
                        laserLevel.setBonusFlag(false);
                        lastActionCounted = laserLevel.tryMove(4);
                        break;
                    }
                    case 3: {
                        laserLevel.setBonusFlag(false);
                        lastActionCounted = laserLevel.tryMove(3);
                        break;
                    }
                    case 5: {
                        // Key 5 enters STATE_MAP; update then switches the board into small mode.
                        state = STATE_MAP;
                        lastActionCounted = false;
                        break;
                    }
                    case 4: {
                        // Fire sets the bonus flag and queues a marker with -1, -1, 0.
                        laserLevel.setBonusFlag(true);
                        laserLevel.queueMarker(-1, -1, 0);
                        lastActionCounted = true;
                        break;
                    }
                }
                break;
            }
            case STATE_SELECT: {
                switch (action) {
                    case 0:
                    case 2: {
                        // Stepping down from level 1 wraps to the board's highest level, and
                        // stepping up past it wraps to 1.
                        selectedLevel = (selectedLevel - 1 > 0 ? selectedLevel - 1 : laserLevel.getMaxLevel());
                        break;
                    }
                    case 1:
                    case 3: {
                        selectedLevel = (selectedLevel + 1 <= laserLevel.getMaxLevel() ? selectedLevel + 1 : 1);
                        break;
                    }
                    case 4: {
                        // resetLevel ends in startLevel, which queues the level title and leaves
                        // STATE_SELECT for STATE_MESSAGE.
                        laserLevel.setLevel(selectedLevel);
                        resetLevel(false);
                        break;
                    }
                }
                break;
            }
            case STATE_MESSAGE: {
                switch (action) {
                    case 0:
                    case 2: {
                        if (viewWindow[0] > 0) {
                            --viewWindow[0];
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 3: {
                        // Scrolls down only while lines remain below the visible window.
                        if (viewWindow[0] + viewWindow[2] < viewWindow[1]) {
                            ++viewWindow[0];
                            break;
                        }
                        break;
                    }
                    default: {
                        // During the fail countdown, any key that is not an arrow clears the
                        // result and undoes the last move; state is set to STATE_PLAY first so
                        // that undoMove takes its undo branch. Otherwise the key skips the current
                        // message.
                        if (stateAfterMessages == STATE_FAIL) {
                            state = STATE_PLAY;
                            laserLevel.setPendingState(0);
                            undoMove();
                            break;
                        }
                        resetMessageTimer();
                        break;
                    }
                }
                break;
            }
            case STATE_MAP: {
                switch (action) {
                    case 0: {
                        laserLevel.moveCursor(LaserLevel.MODE_HORIZONTAL, -1);
                        break;
                    }
                    case 2: {
                        laserLevel.moveCursor(LaserLevel.MODE_VERTICAL, -1);
                        break;
                    }
                    case 1: {
                        laserLevel.moveCursor(LaserLevel.MODE_HORIZONTAL, 1);
                        break;
                    }
                    case 3: {
                        laserLevel.moveCursor(LaserLevel.MODE_VERTICAL, 1);
                        break;
                    }
                    default: {
                        // Any non-arrow key leaves STATE_MAP; the view is restored in update
                        // through pendingReset.
                        pendingReset = true;
                        state = STATE_PLAY;
                        break;
                    }
                }
                break;
            }
            case STATE_FAIL: {
                // Same undo path as a key during a countdown message.
                state = STATE_PLAY;
                laserLevel.setPendingState(0);
                undoMove();
                break;
            }
        }
    }

    /**
     * Stops key repeat; a new handleKey call starts it again.
     */
    void resetAnimation() {
        animating = false;
        animFrame = 0;
    }

}
