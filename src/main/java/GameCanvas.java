import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running;
    // Camera and viewport state.
    public static int lastCameraX;
    public static int lastCameraY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static int cameraBottom;
    public static int cameraLeadX;
    public static int cameraLeadY;
    public static int cameraLeadFarX;
    public static int screenWidth;
    public static int viewHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int hudTop;
    // Menus and text UI.
    private static Font font;
    private static int lineHeight;
    private static int textSelStart;
    private static int textSelEnd;
    private static int textMarginX;
    private static int textTopY;
    private static int textLineGap;
    private static short textWrapWidth;
    private static byte dialogLineCount;
    private static byte dialogLines;
    private static byte promptLines;
    private static int colorDark;
    private static int colorGray;
    private static int colorBackground;
    private static int colorSelection;
    private static int colorWhite;
    private static int colorHighlight;
    private static int colorBlack;
    private static int colorText;
    private static int colorShadow;
    private static int colorDeepBlue;
    private static int colorTeal;
    private static int colorOrange;
    private static int colorRed;
    private static int colorMuted;
    private static int colorBorder;
    boolean inputIdle;
    // Main menus.
    public final byte[] mainMenuActions = new byte[]{3, 1, 6, 5, 4, 14, 8};
    public byte[] pauseMenuActions = new byte[]{2, 3, 1, 6, 5, 4, 14, 8};
    public byte[] settingsMenuActions = new byte[]{15, 16, 17, 20};
    public byte[] currentMenuActions;
    public byte menuMode;
    private static short menuTopY;
    private short menuRowHeight;
    private byte menuRowCount;
    byte blinkPhase;
    public byte savedMenuMode;
    // Name entry flow.
    public static byte menuSlot;
    public static byte[] nameBuffer;
    public byte menuCursor;
    // Runtime loop and flow states.
    public byte stateGame;
    public byte state;
    public byte previousState;
    public byte stateText;
    public byte loadStep;
    public byte stateLoading;
    public byte stateMenu;
    public byte stateIntro;
    public static byte introPhase;
    public static int clipTop;
    public static int clipBottom;
    public static int introTargetY;
    public byte stateLevelDone;
    private boolean levelDoneShowing;
    private boolean nextLevelLoaded;
    public static int scrollOffset;
    public static int dialogIndex;
    public static byte dialogTone;
    public static short savedHealth;
    private static boolean finalStageReady;
    public byte stateNewGame;
    public byte stateNameEntry;
    public byte actionTimer;
    public byte stateHighScores;
    public byte stateEnding;
    public static byte flashTimer;
    public static String messageText;
    public byte stateContinue;
    // Trigger and interaction state.
    public static int targetX;
    public static int targetY;
    public static boolean skipRequested;
    public static byte pointerMode;
    int triggerSlot;
    byte triggerType;
    byte triggerMode;
    private static long lastFrameTime;
    private static short frameDelay;
    // Level and session bookkeeping.
    public static byte levelNumber;
    public static byte returnLevel;
    // Core game actors.
    public static GameState player;
    public static GameObject companion;
    public static GameObject goalObject;
    public static GameObject hoveredObject;
    public static GameObject targetObject;
    public static boolean blinkOn;
    private boolean messageShowing;
    String currentText;
    private static ProgressListener progressBar;
    boolean repaintNeeded;
    private static boolean gameOverFlag;

    public GameCanvas() {
        this.inputIdle = false;
        this.menuMode = 0;
        this.savedMenuMode = 0;
        this.menuRowHeight = 16;
        this.menuRowCount = 3;
        this.blinkPhase = 0;
        this.menuCursor = 0;
        this.stateGame = 0;
        this.stateLoading = 1;
        this.stateMenu = 2;
        this.stateLevelDone = 3;
        this.stateNewGame = 4;
        this.stateHighScores = 5;
        this.stateText = 6;
        this.stateNameEntry = 7;
        this.stateContinue = 8;
        this.stateEnding = 9;
        this.stateIntro = 10;
        this.loadStep = 0;
        this.repaintNeeded = false;
        this.state = 0;
        this.previousState = 0;
        this.actionTimer = 0;
        this.messageShowing = false;
        hudTop = 0;
        screenWidth = canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        viewHeight = canvasHeight - hudTop;
        cameraX = 0;
        cameraY = hudTop;
        cameraRight = cameraX + screenWidth;
        cameraBottom = cameraY + viewHeight;
        cameraLeadFarX = (screenWidth >> 1) + (screenWidth >> 3);
        cameraLeadX = screenWidth >> 2;
        cameraLeadY = viewHeight >> 1;
        textWrapWidth = (short) (screenWidth - 10);
        running = true;
        this.state = this.stateLoading;
        this.loadStep = 0;
        progressBar = new ProgressListener(0, canvasHeight - 4, canvasWidth, 4);
        this.run();
    }

    public final void startLevel() {
        levelNumber = 1;
        progressBar.setProgress(0);
        SpriteCache.loadLevel(this, levelNumber, progressBar);
        player.restart();
        centerCamera(player.x, player.y);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        smoothCamera(player.x, player.y, (byte) 12);
        try {
            GameAssets.saveGame(player, levelNumber);
        } catch (Exception e) {
        }
    }

    public final void restartLevel() {
        levelNumber = 1;
        player.restart();
        try {
            GameAssets.saveGame(player, levelNumber);
        } catch (Exception e) {
        }
    }

    private final void nextLevel() {
        ++levelNumber;
        progressBar.setProgress(0);
        if (!SpriteCache.loadLevel(this, levelNumber, progressBar)) {
            player.lives = 0;
            levelNumber = 1;
            progressBar.setProgress(0);
            SpriteCache.loadLevel(this, levelNumber, progressBar);
        }

        try {
            GameAssets.saveGame(player, levelNumber);
        } catch (Exception e) {
        }

        centerCamera(player.x, player.y);
        smoothCamera(player.x, player.y, (byte) 12);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        player.aimDir = 10;
        player.hitTimer = -1;
        this.nextLevelLoaded = true;
        gameOverFlag = false;
    }

    private final void startIntro(byte level) {
        GameAssets.playTrack((short) 2);
        introPhase = 0;
        clipTop = 0;
        clipBottom = canvasHeight;
        this.state = this.stateIntro;
    }

    public final void openMenu(boolean playMusic) {
        this.messageShowing = false;
        if (playMusic) {
            GameAssets.playTrack((short) 3);
        }

        this.previousState = this.state;
        this.state = this.stateMenu;
        this.menuCursor = 0;
        this.menuMode = 1;
    }

    public final void keyPressed(int keyCode) {
        this.inputIdle = false;
        if (keyCode < 0 && keyCode != -8 && keyCode != -9) {
            keyCode = this.getGameAction(keyCode);
        }

        if (this.state == this.stateGame) {
            if (this.actionTimer != 0 && (keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || keyCode == FIRE)) {
                skipRequested = true;
            }

            if (this.actionTimer != 0 && pointerMode == 0) {
                return;
            }

            switch (keyCode) {
                case -9:
                case -8:
                    this.openMenu(true);
                    break;
                /* up */
                case UP:
                case KEY_NUM2:
                    player.aimDir = 2;
                    break;
                /* left */
                case LEFT:
                case KEY_NUM4:
                    player.aimDir = 1;
                    break;
                /* right */
                case RIGHT:
                case KEY_NUM6:
                    player.aimDir = 0;
                    break;
                /* down */
                case DOWN:
                case KEY_NUM8:
                    if (!this.messageShowing) {
                        player.aimDir = 3;
                    } else if (textSelStart == textSelEnd || textSelEnd == this.currentText.length()) {
                        this.messageShowing = false;
                    } else {
                        textSelStart = textSelEnd;
                    }
                    break;
                /* fire */
                case FIRE:
                case KEY_NUM5:
                    if (!this.messageShowing) {
                        player.useItem();
                    }

                    player.aimDir = 10;
                    break;

                case KEY_POUND:
                    pointerMode = 2;
                    targetX = player.x;
                    targetY = player.y + 40;
                    this.actionTimer = 1;
                    break;
                case KEY_STAR:
                    pointerMode = 1;
                    targetX = player.x;
                    targetY = player.y - 40;
                    this.actionTimer = 1;
                    break;
                case KEY_NUM1:
                    player.aimDir = 5;
                    break;
                case KEY_NUM3:
                    player.aimDir = 6;
                    break;
                case KEY_NUM7:
                    this.messageShowing = false;
                    player.nearExit = false;

                    for (short i = 0; i < SpriteCache.blockCount; ++i) {
                        GameObject block;
                        if ((block = SpriteCache.blocks[i]).active && block.visible && overlaps(player, block) && (block.type == 29 || block.type == 30)) {
                            player.nearExit = true;
                            if (player.coins >= GameState.coinGoal && (levelNumber != 11 || levelNumber == 11 && finalStageReady)) {
                                player.score += 36;
                                this.levelDoneShowing = true;
                                this.nextLevelLoaded = false;
                                this.state = this.stateLevelDone;
                                returnLevel = levelNumber;
                                GameAssets.playTrack((short) 0);
                            }

                            if (player.coins < GameState.coinGoal) {
                                this.setText(GameAssets.getString((short) 67));
                                this.messageShowing = true;
                            }
                        }
                    }

                    if (!this.messageShowing && !player.nearExit) {
                        player.aimDir = 7;
                    }
                    break;
                default:
                    break;
            }

        } else if (this.state == this.stateMenu) {

            switch (keyCode) {
                case -9:
                case -8:
                case FIRE:
                case KEY_NUM5:
                    if (this.currentMenuActions[this.menuCursor] == 1) {
                        this.state = this.stateNewGame;
                        this.currentMenuActions = this.pauseMenuActions;
                    } else if (this.currentMenuActions[this.menuCursor] == 3) {
                        this.state = this.stateContinue;
                        this.repaintNeeded = false;
                        this.currentMenuActions = this.pauseMenuActions;
                    } else if (this.currentMenuActions[this.menuCursor] == 2) {
                        if (player.lives > 0 && levelNumber <= 17) {
                            this.state = this.stateGame;
                            GameAssets.stopAllTracks();
                            if (this.previousState == this.stateIntro) {
                                this.state = this.stateIntro;
                                GameAssets.playTrack((short) 2);
                            }
                        } else {
                            this.state = this.stateEnding;
                        }
                    } else if (this.currentMenuActions[this.menuCursor] == 8) {
                        GameAssets.stopAllTracks();
                        Game.midlet.exit();
                    } else if (this.currentMenuActions[this.menuCursor] == 14) {
                        this.savedMenuMode = this.menuMode;
                        this.currentMenuActions = this.settingsMenuActions;
                        this.menuCursor = 0;
                    } else if (this.currentMenuActions[this.menuCursor] == 20) {
                        if (this.savedMenuMode == 0) {
                            this.currentMenuActions = this.mainMenuActions;
                            this.menuMode = 0;
                        } else {
                            this.currentMenuActions = this.pauseMenuActions;
                            this.menuMode = 1;
                        }

                        this.menuCursor = 0;
                    } else if (this.currentMenuActions[this.menuCursor] == 15) {
                        GameAssets.musicEnabled = !GameAssets.musicEnabled;
                    } else if (this.currentMenuActions[this.menuCursor] == 16) {
                        GameAssets.soundEffectsOn = !GameAssets.soundEffectsOn;
                        if (!GameAssets.soundEffectsOn) {
                            GameAssets.stopAllTracks();
                        } else {
                            GameAssets.playTrack((short) 3);
                        }
                    } else if (this.currentMenuActions[this.menuCursor] == 17) {
                        GameAssets.hintsEnabled = !GameAssets.hintsEnabled;
                    } else if (this.currentMenuActions[this.menuCursor] == 6) {
                        this.setText(GameAssets.getString((short) 37));
                        this.state = this.stateText;
                    } else if (this.currentMenuActions[this.menuCursor] == 5) {
                        this.setText(GameAssets.getString((short) 0) + "\n" + GameAssets.getString((short) 23) + GameAssets.version + "\n" + GameAssets.getString((short) 34) + "\n" + GameAssets.getString((short) 36) + "\n" + GameAssets.getString((short) 35));
                        this.state = this.stateText;
                    } else if (this.currentMenuActions[this.menuCursor] == 4) {
                        this.setText(GameAssets.getScoreText());
                        this.state = this.stateHighScores;
                    }
                    break;
                /* up */
                case UP:
                case KEY_NUM2:
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = (byte) (this.currentMenuActions.length - 1);
                    }
                    break;
                /* down */
                case DOWN:
                case KEY_NUM8:
                    ++this.menuCursor;
                    if (this.menuCursor > this.currentMenuActions.length - 1) {
                        this.menuCursor = 0;
                    }
                    break;

                default:
                    break;
            }

        } else if (this.state == this.stateText || this.state == this.stateHighScores) {
            switch (keyCode) {
                case -9:
                case -8:
                case FIRE:
                case KEY_NUM5:
                    if (this.state == this.stateHighScores && gameOverFlag) {
                        this.restartLevel();
                    }

                    this.state = this.stateMenu;
                    return;
                /* down */
                case DOWN:
                case KEY_NUM6:
                case KEY_NUM8:
                    if (textSelStart == textSelEnd || textSelEnd == this.currentText.length()) {
                        textSelStart = 0;
                    } else {
                        textSelStart = textSelEnd;
                    }
                    return;
                default:
                    break;
            }
        } else if (this.state == this.stateNameEntry) {
            String name;

            switch (keyCode) {
                case -9:
                case -8:
                    name = "";

                    for (byte i = 0; i < nameBuffer.length; ++i) {
                        if (GameAssets.charset[nameBuffer[i]] == '_') {
                            name = name + " ";
                        } else {
                            name = name + GameAssets.charset[nameBuffer[i]];
                        }
                    }

                    GameAssets.addHighScore(player.score, name);
                    this.setText(GameAssets.getScoreText());
                    this.state = this.stateHighScores;
                    this.currentMenuActions = this.mainMenuActions;
                    this.menuMode = 0;
                    break;

                case UP:
                case KEY_NUM2:
                    nameBuffer[menuSlot] = (byte) (nameBuffer[menuSlot] + 1);
                    if (nameBuffer[menuSlot] > GameAssets.charset.length - 1) {
                        nameBuffer[menuSlot] = 0;
                    }
                    break;
                case LEFT:
                case KEY_NUM4:
                    menuSlot = (byte) (menuSlot - 1);
                    if (menuSlot < 0) {
                        menuSlot = (byte) (nameBuffer.length - 1);
                    }
                    break;
                case RIGHT:
                case KEY_NUM6:
                    menuSlot = (byte) (menuSlot + 1);
                    if (menuSlot > nameBuffer.length - 1) {
                        menuSlot = 0;
                    }
                    break;
                case DOWN:
                case KEY_NUM8:
                    nameBuffer[menuSlot] = (byte) (nameBuffer[menuSlot] - 1);
                    if (nameBuffer[menuSlot] < 0) {
                        nameBuffer[menuSlot] = (byte) (GameAssets.charset.length - 1);
                    }
                    break;
                case FIRE:
                case KEY_NUM5:
                    menuSlot = (byte) (menuSlot + 1);
                    if (menuSlot > nameBuffer.length - 1) {
                        menuSlot = 0;
                    }
                    break;

                default:
                    break;
            }
        } else if (this.state == this.stateLevelDone) {
            if (this.nextLevelLoaded) {
                this.levelDoneShowing = false;
            }
        } else if (this.state == this.stateIntro) {
            if ((keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || keyCode == DOWN || keyCode == FIRE || keyCode == KEY_NUM8) && this.messageShowing) {
                if (textSelStart == textSelEnd || textSelEnd == this.currentText.length()) {
                    this.messageShowing = false;
                } else {
                    textSelStart = textSelEnd;
                }
            }

            if (!this.messageShowing && introPhase == 4) {
                dialogIndex += 2;
                if (dialogIndex >= targetObject.dialogScript.length) {
                    introPhase = 5;
                }
            }
        } else if (this.state == this.stateLoading && this.loadStep == 3 && keyCode == KEY_NUM0) {
            this.loadStep = 5;
        }

    }

    public final void keyReleased(int keyCode) {
        this.inputIdle = true;
    }

    public final synchronized void paint(Graphics g) {
        g.setFont(font);
        if (running) {
            if (this.state == this.stateGame) {
                if (!this.repaintNeeded) {
                    lastFrameTime = System.currentTimeMillis();
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    SpriteCache.drawLevel(g, levelNumber);

                    for (short i = 0; i < SpriteCache.itemCount; ++i) {
                        GameObject item;
                        if ((item = SpriteCache.items[i]).active && !item.collected && item.visible) {
                            this.drawSprite(g, item);
                        }
                    }

                    for (short i = 0; i < SpriteCache.blockCount; ++i) {
                        GameObject block;
                        if ((block = SpriteCache.blocks[i]).active && block.visible && block.type != 27 && block.type != 26 && block.type != 28) {
                            this.drawSprite(g, block);
                        }
                    }

                    for (short i = 0; i < SpriteCache.platformCount; ++i) {
                        GameObject platform;
                        if ((platform = SpriteCache.platforms[i]).active && platform.visible) {
                            this.drawSprite(g, platform);
                        }
                    }

                    for (short i = 0; i < SpriteCache.enemyCount; ++i) {
                        GameObject enemy;
                        if ((enemy = SpriteCache.enemies[i]).active && enemy.visible) {
                            this.drawSprite(g, enemy);
                            if (enemy.hitTimer >= 0) {
                                GameState.hitMarker.x = enemy.x + (enemy.width >> 1) - (GameState.hitMarker.width >> 1);
                                GameState.hitMarker.y = enemy.y - enemy.height - 5;
                                this.drawSprite(g, GameState.hitMarker);
                                --enemy.hitTimer;
                            }
                        }
                    }

                    if (player.visible) {
                        this.drawSprite(g, player);
                        this.drawSprite(g, companion);
                        if (player.hitTimer >= 0) {
                            GameState.hitMarker.x = player.x + 5;
                            GameState.hitMarker.y = player.y - player.height - 5;
                            this.drawSprite(g, GameState.hitMarker);
                            --player.hitTimer;
                        }
                    }

                    for (short i = 0; i < SpriteCache.shotCount; ++i) {
                        GameObject shot;
                        if ((shot = SpriteCache.shots[i]).active && shot.visible) {
                            this.drawSprite(g, shot);
                        }
                    }

                    for (int i = 0; i < Physics.hazards.length; ++i) {
                        GameObject hazard;
                        if ((hazard = Physics.hazards[i]) != null && hazard.active && hazard.visible) {
                            this.drawSprite(g, hazard);
                        }
                    }

                    player.shotsInFlight = 0;

                    for (int i = 0; i < player.shots.length; ++i) {
                        if (player.shots[i] != null && !isInside(player.shots[i], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                            player.shots[i].visible = false;
                            player.shots[i].active = false;
                        }

                        if (player.shots[i] != null && player.shots[i].active && player.shots[i].visible) {
                            this.drawSprite(g, player.shots[i]);
                            if (player.shots[i] != null && player.shots[i].visible) {
                                Physics.update(player.shots[i]);
                                if (player.shots[i].visible && player.shots[i].active) {
                                    ++player.shotsInFlight;
                                }
                            }
                        }
                    }

                    if (hoveredObject != null && hoveredObject.active && (hoveredObject.type == 29 || hoveredObject.type == 30)) {
                        this.drawSprite(g, hoveredObject);
                    }

                    this.drawHud(g);
                    g.setClip(canvasWidth - 10, canvasHeight - 8, 7, 5);
                    g.drawImage(GameAssets.hudImage, canvasWidth - 10 - 24, canvasHeight - 8 - 20, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    if (this.messageShowing) {
                        textSelEnd = this.drawDialog(g, textSelStart, 0, dialogLines, (byte) 1);
                    }

                    if (flashTimer > 0) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(colorText);
                        if ((flashTimer % 4) <= 1) {
                            this.drawWrappedText(g, messageText, 0, 5, textWrapWidth, textMarginX, (viewHeight >> 1) - textLineGap, 1);
                        }

                        --flashTimer;
                    }

                    this.repaintNeeded = true;
                }
            } else if (this.state == this.stateLoading) {
                this.drawBackground(g);
                g.drawImage(GameAssets.logoImage, (canvasWidth >> 1) - (GameAssets.logoImage.getWidth() >> 1), canvasHeight - 4, 36);
                if (this.loadStep < 3) {
                    if (progressBar != null) {
                        progressBar.draw(g);
                    }

                    g.setColor(colorShadow);
                    this.drawWrappedText(g, GameAssets.getString((short) 25), 0, 2, textWrapWidth, textMarginX - 1, canvasHeight - 28, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 25), 0, 2, textWrapWidth, textMarginX + 1, canvasHeight - 28, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 25), 0, 2, textWrapWidth, textMarginX, canvasHeight - 29, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 25), 0, 2, textWrapWidth, textMarginX, canvasHeight - 27, 1);
                    g.setColor(colorText);
                    this.drawWrappedText(g, GameAssets.getString((short) 25), 0, 2, textWrapWidth, textMarginX, canvasHeight - 28, 1);
                } else {
                    g.setColor(colorShadow);
                    this.drawWrappedText(g, GameAssets.getString((short) 24), 0, 2, textWrapWidth, textMarginX - 1, canvasHeight - 28, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 24), 0, 2, textWrapWidth, textMarginX + 1, canvasHeight - 28, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 24), 0, 2, textWrapWidth, textMarginX, canvasHeight - 29, 1);
                    this.drawWrappedText(g, GameAssets.getString((short) 24), 0, 2, textWrapWidth, textMarginX, canvasHeight - 27, 1);
                    g.setColor(colorText);
                    this.drawWrappedText(g, GameAssets.getString((short) 24), 0, 2, textWrapWidth, textMarginX, canvasHeight - 28, 1);
                }
            } else if (this.state == this.stateMenu) {
                this.drawBackground(g);
                short rowY = 0;
                byte visibleRange = (byte) (this.currentMenuActions.length > 4 ? this.menuRowCount / 2 : 1);
                if (visibleRange == 1) {
                    rowY = this.menuRowHeight;
                }

                for (byte row = (byte) (this.menuCursor - visibleRange); row <= (byte) (this.menuCursor + visibleRange); ++row) {
                    byte index = row;
                    if (row < 0) {
                        index = (byte) (this.currentMenuActions.length + row);
                    } else if (row > this.currentMenuActions.length - 1) {
                        index = (byte) (row - this.currentMenuActions.length);
                    }

                    String label = GameAssets.getString(this.currentMenuActions[index]);
                    if (this.currentMenuActions[index] == 15) {
                        if (GameAssets.musicEnabled) {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 18);
                        } else {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 19);
                        }
                    } else if (this.currentMenuActions[index] == 16) {
                        if (GameAssets.soundEffectsOn) {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 18);
                        } else {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 19);
                        }
                    } else if (this.currentMenuActions[index] == 17) {
                        if (GameAssets.hintsEnabled) {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 18);
                        } else {
                            label = GameAssets.getString(this.currentMenuActions[index]) + GameAssets.getString((short) 19);
                        }
                    }

                    if (index == this.menuCursor) {
                        g.setColor(colorSelection);
                        g.fillRect(0, menuTopY + rowY - 1, canvasWidth, this.menuRowHeight);
                    }

                    if (index == this.menuCursor) {
                        g.setColor(colorHighlight);
                    } else {
                        g.setColor(colorWhite);
                    }

                    g.drawString(label, canvasWidth >> 1, menuTopY + rowY, 17);
                    rowY += this.menuRowHeight;
                }

                g.setColor(colorWhite);
                short footerWidth = (short) font.stringWidth(GameAssets.getString((short) 21));
                g.drawString(GameAssets.getString((short) 21), canvasWidth - footerWidth - 4, canvasHeight - lineHeight, 20);
            } else if (this.state != this.stateNewGame && this.state != this.stateLevelDone && this.state != this.stateContinue && this.state != this.stateEnding) {
                short footerWidth;
                if (this.state == this.stateText) {
                    this.drawBackground(g);
                    g.setColor(colorWhite);
                    textSelEnd = this.drawPageText(g, textSelStart, textMarginX, textTopY);
                    if (textSelEnd != this.currentText.length() || textSelStart != 0) {
                        g.setClip((canvasWidth >> 1) - 2, canvasHeight - 7, 7, 5);
                        g.drawImage(GameAssets.hudImage, (canvasWidth >> 1) - 2 - 24, canvasHeight - 7 - 20, 20);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }

                    g.setColor(colorWhite);
                    footerWidth = (short) font.stringWidth(GameAssets.getString((short) 20));
                    g.drawString(GameAssets.getString((short) 20), canvasWidth - footerWidth - 4, canvasHeight - lineHeight, 20);
                } else if (this.state == this.stateHighScores) {
                    this.drawBackground(g);
                    g.setColor(colorWhite);
                    g.drawString(GameAssets.getString((short) 4), canvasWidth >> 1, textTopY - (this.menuRowHeight >> 1), 17);
                    this.drawText(g, GameAssets.getScoreText(), 0, 5, textTopY + (this.menuRowHeight >> 1));
                    this.drawText(g, GameAssets.getNameText(), 0, canvasWidth >> 1, textTopY + (this.menuRowHeight >> 1));
                    g.setColor(colorWhite);
                    footerWidth = (short) font.stringWidth(GameAssets.getString((short) 20));
                    g.drawString(GameAssets.getString((short) 20), canvasWidth - footerWidth - 4, canvasHeight - lineHeight, 20);
                } else if (this.state == this.stateNameEntry) {
                    this.drawBackground(g);
                    g.setColor(colorHighlight);
                    g.drawString(GameAssets.getString((short) 4), canvasWidth >> 1, textTopY, 17);
                    g.drawString(GameAssets.getString((short) 11), 6, textTopY + this.menuRowHeight, 20);
                    g.drawString(String.valueOf(player.score), (canvasWidth >> 1) + 24, textTopY + this.menuRowHeight, 20);
                    g.drawString(GameAssets.getString((short) 9), 6, textTopY + 2 * this.menuRowHeight, 20);
                    short charX = (short) ((canvasWidth >> 1) + 15);

                    for (byte i = 0; i < nameBuffer.length; ++i) {
                        g.setColor(colorBlack);
                        g.drawChar(GameAssets.charset[nameBuffer[i]], charX + 1, textTopY + 2 * this.menuRowHeight + 1, 17);
                        if (i == menuSlot) {
                            g.setColor(colorHighlight);
                        } else {
                            g.setColor(colorWhite);
                        }

                        g.drawChar(GameAssets.charset[nameBuffer[i]], charX, textTopY + 2 * this.menuRowHeight, 17);
                        charX += 9;
                    }

                    g.setColor(colorWhite);
                    footerWidth = (short) font.stringWidth(GameAssets.getString((short) 7));
                    g.drawString(GameAssets.getString((short) 7), canvasWidth - footerWidth - 4, canvasHeight - lineHeight, 20);
                } else if (this.state == this.stateIntro) {
                    if (introPhase == 0 || introPhase == 2 || introPhase == 3 || introPhase == 4 || introPhase == 5) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        SpriteCache.drawLevel(g, levelNumber);

                        for (short i = 0; i < SpriteCache.itemCount; ++i) {
                            GameObject item;
                            if ((item = SpriteCache.items[i]).active && !item.collected && item.visible) {
                                this.drawSprite(g, item);
                            }
                        }

                        for (short i = 0; i < SpriteCache.blockCount; ++i) {
                            GameObject block;
                            if ((block = SpriteCache.blocks[i]).active && block.type != 27 && block.type != 26 && block.type != 28) {
                                this.drawSprite(g, block);
                            }
                        }

                        for (short i = 0; i < SpriteCache.platformCount; ++i) {
                            GameObject platform;
                            if ((platform = SpriteCache.platforms[i]).active && platform.visible) {
                                this.drawSprite(g, platform);
                            }
                        }

                        for (short i = 0; i < SpriteCache.enemyCount; ++i) {
                            GameObject enemy;
                            if ((enemy = SpriteCache.enemies[i]).active && enemy.visible) {
                                this.drawSprite(g, enemy);
                                if (enemy.hitTimer >= 0) {
                                    GameState.hitMarker.x = enemy.x + (enemy.width >> 1) - (GameState.hitMarker.width >> 1);
                                    GameState.hitMarker.y = enemy.y - enemy.height - 5;
                                    this.drawSprite(g, GameState.hitMarker);
                                    --enemy.hitTimer;
                                }
                            }
                        }

                        if (player.visible) {
                            this.drawSprite(g, player);
                        }

                        this.drawHud(g);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, clipTop);
                    g.fillRect(0, clipBottom, canvasWidth, canvasHeight - clipBottom);
                    if (this.messageShowing) {
                        textSelEnd = this.drawDialog(g, textSelStart, 0, dialogLines, dialogTone);
                    }
                }
            } else {
                if (this.state == this.stateLevelDone) {
                    this.drawBackground(g);
                    this.drawMessage(g);
                    if (this.levelDoneShowing && !this.nextLevelLoaded && progressBar != null) {
                        progressBar.draw(g);
                    }
                } else if (this.state != this.stateEnding) {
                    this.drawBackground(g);
                    if (progressBar != null) {
                        progressBar.draw(g);
                    }

                    g.setColor(colorShadow);
                    g.drawString(GameAssets.getString((short) 25), (canvasWidth >> 1) + 1, (canvasHeight >> 1) + 1, 17);
                    g.setColor(colorText);
                    g.drawString(GameAssets.getString((short) 25), canvasWidth >> 1, canvasHeight >> 1, 17);
                } else {
                    g.setColor(colorShadow);
                    g.drawString(GameAssets.getString((short) 28), (canvasWidth >> 1) + 1, (canvasHeight >> 1) - 30 + 1, 17);
                    g.setColor(colorText);
                    g.drawString(GameAssets.getString((short) 28), canvasWidth >> 1, (canvasHeight >> 1) - 30, 17);
                }

                this.repaintNeeded = true;
            }

            Game.display.callSerially(this);
        }
    }

    private final String replaceDollar(String template, String value) {
        int index = template.indexOf('$');
        return template.substring(0, index) + value + template.substring(index + 1, template.length());
    }

    private final void drawBackground(Graphics g) {
        g.setColor(colorBackground);
        SpriteCache.fillGradient(g, 0, 0, canvasWidth, canvasHeight, 0, 102, 102, 0, 204, 255, 2);
        g.drawImage(GameAssets.titleImage, (canvasWidth >> 1) - (GameAssets.titleImage.getWidth() >> 1), 0, 20);
    }

    private final void drawHud(Graphics g) {
        if (player.actionState == 18 && player.charge > 0) {
            if (player.charge < GameState.maxCharge >> 2) {
                blinkOn = !blinkOn;
            }

            if (blinkOn) {
                int offsetX = 0;
                int offsetY = 0;
                int barWidth = player.charge * 40 / GameState.maxCharge;
                g.setColor(colorGray);
                g.fillRect(78 + offsetX, offsetY + 4, 40, 3);
                g.setColor(colorDark);
                g.fillRect(78 + offsetX + (40 - barWidth), offsetY + 4, barWidth, 3);
            }
        }

        g.setClip(0, 0, 24, 24);
        g.drawImage(GameAssets.hudImage, 0, 0, 20);
        short healthHeight = (short) (18 * player.health / GameState.maxHealth);
        g.setClip(2, 18 - healthHeight, 18, healthHeight);
        g.drawImage(GameAssets.hudImage, -22, 0, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (player.lives - 1 > 0) {
            g.setColor(0);
            g.drawString(" " + (player.lives - 1), 22, 4, 20);
            g.drawString(" " + (player.lives - 1), 24, 4, 20);
            g.drawString(" " + (player.lives - 1), 23, 3, 20);
            g.drawString(" " + (player.lives - 1), 23, 5, 20);
            g.setColor(colorDark);
            g.drawString(" " + (player.lives - 1), 23, 4, 20);
        }

        g.setColor(0);
        g.drawString(" " + player.score, 39, 4, 20);
        g.drawString(" " + player.score, 41, 4, 20);
        g.drawString(" " + player.score, 40, 3, 20);
        g.drawString(" " + player.score, 40, 5, 20);
        g.setColor(colorDark);
        g.drawString(" " + player.score, 40, 4, 20);
        if (GameState.coinGoal > 0) {
            g.setClip(0, canvasHeight - 15, 15, 15);
            g.drawImage(GameAssets.images[4], -59, canvasHeight - 15, 20);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);
            g.drawString(player.coins + "/" + GameState.coinGoal, 19, canvasHeight - 13, 20);
            g.drawString(player.coins + "/" + GameState.coinGoal, 21, canvasHeight - 13, 20);
            g.drawString(player.coins + "/" + GameState.coinGoal, 20, canvasHeight - 12, 20);
            g.drawString(player.coins + "/" + GameState.coinGoal, 20, canvasHeight - 14, 20);
            g.setColor(colorDark);
            g.drawString(player.coins + "/" + GameState.coinGoal, 20, canvasHeight - 13, 20);
        }

    }

    private final void drawMessage(Graphics g) {
        String title = GameAssets.getString((short) (71 + returnLevel - 1));
        String text = title + "\n" + this.replaceDollar(GameAssets.getString((short) 29), Integer.toString(player.lives));
        this.setText(text + "\n" + this.replaceDollar(GameAssets.getString((short) 32), Integer.toString(player.score)));
        g.setColor(colorText);
        this.drawWrappedText(g, this.currentText, 0, promptLines, textWrapWidth, textMarginX, textTopY, 1);
    }

    private final int drawDialog(Graphics g, int start, int top, byte lines, byte tone) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        int boxHeight = lineHeight * (lines + 1) + 10;
        g.fillRect(0, top, screenWidth, boxHeight);
        g.setColor(colorBorder);
        g.drawRect(1, 1, canvasWidth - 3, boxHeight - 3);
        this.blinkPhase = (byte) (this.blinkPhase > 0 ? 0 : 1);
        g.setClip(canvasWidth - 10, boxHeight - 8 + this.blinkPhase, 7, 5);
        g.drawImage(GameAssets.hudImage, canvasWidth - 10 - 24, boxHeight - 8 + this.blinkPhase - 20, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(colorBorder);
        g.drawRect(1, 1, canvasWidth - 3, boxHeight - 3);
        g.drawImage(GameAssets.cursorImage, (canvasWidth >> 1) - (GameAssets.cursorImage.getWidth() >> 1), boxHeight - 2, 20);
        int titleOffset = 0;
        if (tone == -1) {
            g.setColor(colorText);
        } else if (tone == 0) {
            g.setColor(colorDeepBlue);
            g.drawString(GameAssets.getString((short) 88), 3, 3, 20);
            titleOffset = lineHeight;
        } else if (tone == 2) {
            g.setColor(colorTeal);
            g.drawString(GameAssets.getString((short) 89), 3, 3, 20);
            titleOffset = lineHeight;
        } else if (tone == 3) {
            g.setColor(colorOrange);
            g.drawString(GameAssets.getString((short) 90), 3, 3, 20);
            titleOffset = lineHeight;
        } else if (tone == 1) {
            g.setColor(colorRed);
            g.drawString(GameAssets.getString((short) 92), 3, 3, 20);
            titleOffset = lineHeight;
        } else if (tone == 6) {
            g.setColor(colorMuted);
            g.drawString(GameAssets.getString((short) 91), 3, 3, 20);
            titleOffset = lineHeight;
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        return this.drawWrappedText(g, this.currentText, start, lines, screenWidth - 10, textMarginX, top + textLineGap + titleOffset, 4);
    }

    // Control characters \u0001, \u0002 and \u0003 switch the alignment of the following line.
    private final int drawWrappedText(Graphics g, String text, int start, int maxLines, int maxWidth, int x, int y, int align) {
        int lineStart = start;
        int pos = start;
        int lineCount = 0;
        int lineWidth = 0;
        int lineAlign = align;
        int nextAlign = align;
        int lastSpace = start;
        int wrapFloor = start;

        while (pos < text.length() && lineCount < maxLines) {
            char ch = text.charAt(pos);
            int widthWithChar = lineWidth += font.charWidth(ch);
            lineAlign = nextAlign;
            lastSpace = ch == ' ' ? pos : lastSpace;
            nextAlign = ch == '\n' ? align : (ch == '\u0003' ? Graphics.RIGHT : (ch == '\u0002' ? Graphics.HCENTER : (ch == '\u0001' ? Graphics.LEFT : nextAlign)));
            if (lineWidth >= maxWidth) {
                if (wrapFloor <= lastSpace) {
                    pos = lastSpace;
                }

                if (text.charAt(lineStart) == ' ') {
                    ++lineStart;
                }

                if (lineStart < pos) {
                    g.drawString(text.substring(lineStart, pos), lineAlign == Graphics.HCENTER ? x + (maxWidth >> 1) : (lineAlign == Graphics.RIGHT ? x + maxWidth : x), y, Graphics.TOP | lineAlign);
                    int next;
                    if (lineWidth >= maxWidth && (lineWidth < maxWidth || ch != ' ') || widthWithChar != lineWidth) {
                        next = pos;
                    } else {
                        ++pos;
                        next = pos;
                    }

                    lineStart = next;
                    wrapFloor = next + 1;
                    y += lineHeight;
                    ++lineCount;
                    lineWidth = 0;
                    continue;
                }

                g.drawString(text.substring(pos, lineStart), lineAlign == Graphics.HCENTER ? x + (maxWidth >> 1) : (lineAlign == Graphics.RIGHT ? x + maxWidth : x), y, Graphics.TOP | lineAlign);
                wrapFloor = lineStart + 1;
                pos = lineStart;
                y += lineHeight;
                ++lineCount;
                lineWidth = 0;
                continue;
            }

            if (ch != '\n' && lineAlign == nextAlign) {
                ++pos;
                continue;
            }

            if (text.charAt(lineStart) == ' ') {
                ++lineStart;
            }

            g.drawString(text.substring(lineStart, pos), lineAlign == Graphics.HCENTER ? x + (maxWidth >> 1) : (lineAlign == Graphics.RIGHT ? x + maxWidth : x), y, Graphics.TOP | lineAlign);
            int next;
            if (lineWidth >= maxWidth && (lineWidth < maxWidth || ch != ' ') || widthWithChar != lineWidth) {
                next = pos;
            } else {
                ++pos;
                next = pos;
            }

            lineStart = next;
            wrapFloor = next + 1;
            y += lineHeight;
            ++lineCount;
            lineWidth = 0;
        }

        if (pos == text.length() && lineStart < pos) {
            g.drawString(text.substring(lineStart, pos), lineAlign == Graphics.HCENTER ? x + (maxWidth >> 1) : (lineAlign == Graphics.RIGHT ? x + maxWidth : x), y, Graphics.TOP | lineAlign);
            lineStart = pos;
        }

        return lineStart;
    }

    private final int drawText(Graphics g, String text, int start, int x, int y) {
        return this.drawWrappedText(g, text, start, dialogLineCount, textWrapWidth, x, y, 4);
    }

    private final int drawPageText(Graphics g, int start, int x, int y) {
        return this.drawWrappedText(g, this.currentText, start, dialogLineCount, textWrapWidth, x, y, 1);
    }

    private final void setText(String text) {
        this.currentText = text;
        textSelEnd = 0;
        textSelStart = 0;
    }

    private final void drawSprite(Graphics g, GameObject sprite) {
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX = sprite.x - cameraX + GameObject.metric(sprite.type, sprite.frame, 4);
        int clipY = sprite.y + 2 - cameraY + hudTop;
        if (sprite.type >= 12 && sprite.type <= 14) {
            clipY += GameObject.metric(sprite.type, sprite.frame, 3) - 5;
        }

        int drawX = clipX;
        int drawY = clipY;
        int width = GameObject.metric(sprite.type, sprite.frame, 2);
        int height = GameObject.metric(sprite.type, sprite.frame, 3);
        if (sprite.type >= 20 && sprite.type <= 24 || sprite.type == 31) {
            clipY -= 5;
            drawY -= 5;
            clipX += 2;
            drawX += 2;
        }

        if (clipX < 0) {
            width += clipX;
            clipX = 0;
        }

        if (clipY - height < 0) {
            height = clipY;
        }

        if (drawX + width > canvasWidth) {
            width = canvasWidth - drawX;
        }

        if (drawY > canvasHeight) {
            height -= drawY - canvasHeight;
            clipY = canvasHeight;
        }

        g.setClip(clipX, clipY - height, width, height);
        if (sprite.type == 0 && GameObject.metric(sprite.type, sprite.frame, 1) > sprite.image.getHeight() + 1) {
            int extra = GameObject.metric(sprite.type, sprite.frame, 1) - sprite.image.getHeight();
            g.drawImage(GameAssets.images[1], drawX - GameObject.metric(sprite.type, sprite.frame, 0), drawY + (sprite.image.getHeight() - extra), 36);
        } else if (sprite.type >= 4 && sprite.type <= 6 && GameObject.metric(sprite.type, sprite.frame, 1) > sprite.image.getHeight() + 1) {
            int extra = GameObject.metric(sprite.type, sprite.frame, 1) - sprite.image.getHeight();
            int variant = sprite.type - 4;
            g.drawImage(GameAssets.images[9 + variant * 2], drawX - GameObject.metric(sprite.type, sprite.frame, 0), drawY + (sprite.image.getHeight() - extra), 36);
        } else {
            g.drawImage(sprite.image, drawX - GameObject.metric(sprite.type, sprite.frame, 0), drawY + (sprite.image.getHeight() - GameObject.metric(sprite.type, sprite.frame, 1)), 36);
        }

        g.setClip(0, 0, clipWidth, clipHeight);
    }

    public static final boolean overlaps(GameObject first, GameObject second) {
        return overlapsWithin(first, second, (short) 0);
    }

    public static final boolean overlapsWithin(GameObject first, GameObject second, short margin) {
        if (second.x + second.width + margin > first.x && second.y > first.y - first.height && second.x - margin < first.x + first.width && second.y - second.height < first.y) {
            return true;
        }

        return false;
    }

    public static final boolean isInside(GameObject sprite, int left, int top, int right, int bottom) {
        if (sprite.x >= left && sprite.x - sprite.width <= right && sprite.y >= top && sprite.y - sprite.height <= bottom) {
            return true;
        }

        return false;
    }

    public final void applyTrigger() {
        for (int i = 0; i < SpriteCache.platformCount; ++i) {
            if (SpriteCache.platforms[i].type == this.triggerSlot) {
                if (this.triggerType == 9) {
                    if (this.triggerMode == 3) {
                        SpriteCache.platforms[i].switchState = 4;
                    } else {
                        SpriteCache.platforms[i].switchState = 3;
                    }
                } else if (this.triggerType == 10) {
                    if (SpriteCache.platforms[i].type >= 16 && SpriteCache.platforms[i].type <= 18) {
                        if (SpriteCache.platforms[i].mode != 0 && SpriteCache.platforms[i].mode != 2) {
                            GameObject.setAction(SpriteCache.platforms[i], (byte) 2, true, (byte) 1);
                        } else {
                            GameObject.setAction(SpriteCache.platforms[i], (byte) 1, true, (byte) 1);
                        }
                    } else if (SpriteCache.platforms[i].mode == 2) {
                        GameObject.setAction(SpriteCache.platforms[i], (byte) 3, true, (byte) 1);
                    } else if (SpriteCache.platforms[i].mode == 3 || SpriteCache.platforms[i].mode == 0 || SpriteCache.platforms[i].mode == 1) {
                        GameObject.setAction(SpriteCache.platforms[i], (byte) 2, true, (byte) 1);
                        if (player.platformIndex == i) {
                            player.onPlatform = false;
                        }
                    }
                } else if (this.triggerType == 11) {
                    SpriteCache.platforms[i].switchState = 3;
                } else if (this.triggerType == 12) {
                    SpriteCache.platforms[i].switchState = 4;
                }
            }
        }

        GameAssets.playTrack((short) 21);
    }

    public static final void centerCamera(int x, int y) {
        if (player.moveDir == -1) {
            cameraX = x - cameraLeadFarX;
        } else {
            cameraX = x - cameraLeadX;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        cameraRight = cameraX + screenWidth;
        cameraY = y - cameraLeadY;
        if (cameraY < 0) {
            cameraY = 0;
        }

        cameraBottom = cameraY + viewHeight;
        if (cameraBottom > SpriteCache.levelHeight) {
            cameraBottom = SpriteCache.levelHeight;
            cameraY = cameraBottom - viewHeight;
        }

    }

    private final void smoothCamera(int x, int y, byte step) {
        if (player.moveDir == -1) {
            if (cameraX > x - cameraLeadFarX + step) {
                cameraX = cameraX - step;
            } else if (cameraX < x - cameraLeadFarX - step) {
                cameraX = cameraX + step;
            } else {
                cameraX = x - cameraLeadFarX;
            }
        } else if (cameraX < x - cameraLeadX - step) {
            cameraX = cameraX + step;
        } else if (cameraX > x - cameraLeadX + step) {
            cameraX = cameraX - step;
        } else {
            cameraX = x - cameraLeadX;
        }

        if (cameraY > y - cameraLeadY + step) {
            cameraY = cameraY - step;
        } else if (cameraY < y - cameraLeadY - step) {
            cameraY = cameraY + step;
        } else {
            cameraY = y - cameraLeadY;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        cameraRight = cameraX + screenWidth;
        if (cameraRight > SpriteCache.levelWidth) {
            cameraRight = SpriteCache.levelWidth;
            cameraX = cameraRight - screenWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        cameraBottom = cameraY + viewHeight;
        if (cameraBottom > SpriteCache.levelHeight) {
            cameraBottom = SpriteCache.levelHeight;
            cameraY = cameraBottom - viewHeight;
        }

    }

    public final void showNotify() {
        if (this.state != this.stateLoading && this.state != this.stateNameEntry) {
            GameAssets.playTrack((short) 3);
        }

    }

    public final void hideNotify() {
        if (this.state != this.stateLoading) {
            GameAssets.stopAllTracks();
            if (this.state != this.stateNameEntry) {
                this.openMenu(false);
            }
        }

    }

    private final void sleepFrames(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    public final void damageEnemy(GameObject enemy, int index, short amount) {
        if (enemy.type != 6 || !finalStageReady) {
            if (enemy.health != -1) {
                if (enemy.type != 6) {
                    enemy.health -= amount;
                }

                enemy.hitTimer = 20;
                if (enemy.type >= 4 && enemy.type <= 11) {
                    if (player.x < enemy.x && enemy.facing == 1) {
                        enemy.facing = -1;
                        enemy.moveDir = -1;
                        GameObject.setAction(enemy, (byte) 1, true, (byte) -1);
                    } else if (player.x > enemy.x && enemy.facing == -1) {
                        enemy.facing = 1;
                        enemy.moveDir = 1;
                        GameObject.setAction(enemy, (byte) 0, true, (byte) -1);
                    }
                }

                if (enemy.health <= 0) {
                    player.score += enemy.points;
                    GameAssets.playTrack((short) 10);
                    if (enemy.spawnKind > 0 && enemy.spawnKind >= 20 && enemy.spawnKind <= 24) {
                        byte dropSlot = SpriteCache.spawn((byte) 3, enemy.spawnKind, (byte) 4, enemy.x, enemy.y, (byte) 0, (short) 0, (byte) 127, (short) 0, (short) 0, (short) 0, (byte) 0);
                        GameObject.setAction(SpriteCache.items[dropSlot], (byte) 0, true, (byte) -1);
                        SpriteCache.items[dropSlot].visible = true;
                        SpriteCache.items[dropSlot].decayTimer = 0;
                    }

                    SpriteCache.enemies[index].active = false;
                    byte puffSlot;
                    if ((puffSlot = SpriteCache.spawn((byte) 5, (byte) 32, (byte) 6, enemy.x, enemy.y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                        GameObject.setAction(SpriteCache.shots[puffSlot], (byte) 0, true, (byte) -1);
                        SpriteCache.shots[puffSlot].visible = true;
                    }
                } else if (enemy.type >= 4 && enemy.type <= 6) {
                    GameAssets.playTrack((short) 15);
                } else if (enemy.type == 7) {
                    GameAssets.playTrack((short) 13);
                } else if (enemy.type == 8) {
                    GameAssets.playTrack((short) 16);
                } else if (enemy.type == 9) {
                    GameAssets.playTrack((short) 14);
                } else if (enemy.type == 10) {
                    GameAssets.playTrack((short) 11);
                } else if (enemy.type == 11) {
                    GameAssets.playTrack((short) 12);
                }
            }

        }
    }

    public final void run() {
        this.repaint();
        if (this.inputIdle) {
            if (pointerMode != 0 && pointerMode != 3) {
                pointerMode = 3;
                this.actionTimer = 24;
            }

            if (this.state == this.stateGame) {
                player.aimDir = 10;
                if (player.actionState == 11 || player.actionState == 12) {
                    player.setAnimation((byte) 10);
                } else if (player.pose == 3) {
                    player.setAnimation((byte) 4);
                } else if (player.actionState != 3 && player.actionState != 5 && player.actionState != 7 && player.actionState != 8 && player.actionState != 6 && player.actionState != 0 && player.actionState != 17 && player.actionState != 10 && player.actionState != 18 && player.actionState != 19) {
                    player.setAnimation((byte) 0);
                }
            }
        }

        try {
            if (running) {
                if (this.state == this.stateGame) {
                    if (this.repaintNeeded) {
                        if (!this.messageShowing) {
                            if (player.inAir) {
                                player.updateAir();
                            }

                            player.update();
                            if (!isInside(companion, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80) && this.actionTimer == 0) {
                                companion.moveTo(cameraX + cameraLeadFarX, cameraY + cameraLeadY);
                            }

                            Physics.update(companion);
                            lastCameraX = cameraX;
                            lastCameraY = cameraY;
                            if (skipRequested && this.actionTimer != 0) {
                                skipRequested = false;
                                if (this.actionTimer < 15 && this.actionTimer != -1) {
                                    this.applyTrigger();
                                }

                                this.actionTimer = 0;
                                centerCamera(player.x, player.y);
                            }

                            if (this.actionTimer >= 1 && this.actionTimer <= 10) {
                                ++this.actionTimer;
                            }

                            if (pointerMode == 1) {
                                targetX = player.x;
                                targetY = player.y - 40;
                            }

                            if (pointerMode == 2) {
                                targetX = player.x;
                                targetY = player.y + 40;
                            }

                            if (this.actionTimer > 10) {
                                this.smoothCamera(targetX, targetY, (byte) 24);
                                if (cameraX == lastCameraX && cameraY == lastCameraY) {
                                    ++this.actionTimer;
                                }

                                if (this.actionTimer == 15 && (pointerMode == 0 || pointerMode == 3)) {
                                    this.applyTrigger();
                                }

                                if (this.actionTimer == 25 && (pointerMode == 0 || pointerMode == 3)) {
                                    targetX = player.x;
                                    targetY = player.y;
                                    this.actionTimer = -1;
                                }
                            } else if (this.actionTimer < 0) {
                                this.smoothCamera(targetX, targetY, (byte) 24);
                                if (cameraX == lastCameraX && cameraY == lastCameraY) {
                                    this.actionTimer = 0;
                                    pointerMode = 0;
                                }
                            } else {
                                this.smoothCamera(player.x, player.y, (byte) 12);
                            }

                            for (short i = 0; i < SpriteCache.enemyCount; ++i) {
                                GameObject enemy;
                                if ((enemy = SpriteCache.enemies[i]).active) {
                                    if (isInside(enemy, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                        enemy.visible = true;
                                        enemy.inAir = Physics.update(enemy);
                                    } else {
                                        enemy.visible = false;
                                        enemy.pose = 0;
                                    }
                                }
                            }

                            for (short i = 0; i < SpriteCache.platformCount; ++i) {
                                GameObject platform;
                                int oldX = (platform = SpriteCache.platforms[i]).x;
                                int oldY = platform.y;
                                if (platform.active) {
                                    if (isInside(platform, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                        platform.visible = true;
                                        if (platform.type == 19 && platform.health < platform.maxHealth) {
                                            GameObject.setAction(platform, (byte) 1, true, (byte) -1);
                                            if (platform.health * 10 <= platform.maxHealth * 10 / 4) {
                                                GameObject.setAction(platform, (byte) 3, true, (byte) -1);
                                            } else if (platform.health * 10 <= platform.maxHealth * 10 / 4 * 2) {
                                                GameObject.setAction(platform, (byte) 2, true, (byte) -1);
                                            }
                                        }

                                        for (int j = 0; j < player.shots.length; ++j) {
                                            if (player.shots[j] != null && platform.active && platform.visible && player.shots[j].visible && player.shots[j].active && overlaps(player.shots[j], platform) && (platform.type < 12 || platform.type > 14) && platform.type != 15) {
                                                if (platform.type == 19) {
                                                    platform.health -= player.shotDamage;
                                                    GameAssets.playTrack((short) 9);
                                                }

                                                player.shots[j].respawnDelay = player.shots[j].respawnTime;
                                                player.shots[j].visible = false;
                                                player.shots[j].active = false;
                                                byte sparkSlot;
                                                if ((sparkSlot = SpriteCache.spawn((byte) 5, (byte) 31, (byte) 7, player.shots[j].facing == -1 ? platform.x + platform.width : platform.x, player.shots[j].y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                                                    GameObject.setAction(SpriteCache.shots[sparkSlot], (byte) 0, true, (byte) -1);
                                                    SpriteCache.shots[sparkSlot].visible = true;
                                                }
                                            }
                                        }
                                    } else {
                                        platform.visible = false;
                                    }

                                    if (platform.type >= 12 && platform.type <= 19) {
                                        platform.inAir = Physics.update(platform);
                                    }

                                    // The platform the player stands on drags the player along with it.
                                    if (player.onPlatform && player.platformIndex == i && platform.type >= 12 && platform.type <= 14) {
                                        int playerX = player.x;
                                        byte playerFacing = player.facing;
                                        if (platform.x - oldX > 0) {
                                            player.facing = 1;
                                        } else if (platform.x - oldX < 0) {
                                            player.facing = -1;
                                        }

                                        int dx = platform.x - oldX;
                                        int dy = platform.y - oldY;
                                        player.moveTo(player.x + dx, player.y + dy);
                                        if (!player.moveSafely()) {
                                            player.moveTo(playerX, player.y);
                                        }

                                        player.facing = playerFacing;
                                    }
                                }
                            }

                            for (int i = 0; i < Physics.hazards.length; ++i) {
                                if (Physics.hazards[i] != null && !isInside(Physics.hazards[i], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                    Physics.hazards[i].visible = false;
                                    Physics.hazards[i].active = false;
                                }

                                if (Physics.hazards[i] != null && Physics.hazards[i].active) {
                                    Physics.update(Physics.hazards[i]);
                                }
                            }

                            for (short i = 0; i < SpriteCache.itemCount; ++i) {
                                GameObject item;
                                if ((item = SpriteCache.items[i]).active) {
                                    if (!item.collected) {
                                        if (isInside(item, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                            item.visible = true;
                                            Physics.update(item);
                                        } else {
                                            item.visible = false;
                                        }
                                    } else {
                                        item.visible = false;
                                        if (item.decayTimer > 0) {
                                            if (item.respawnTime == 0) {
                                                item.collected = false;
                                            } else {
                                                item.respawnTime--;
                                            }
                                        }
                                    }
                                }
                            }

                            for (short i = 0; i < SpriteCache.blockCount; ++i) {
                                GameObject block;
                                if ((block = SpriteCache.blocks[i]).active) {
                                    if (isInside(block, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                        block.visible = true;
                                        Physics.update(block);
                                    } else {
                                        block.visible = false;
                                    }

                                    if (block.type == 25) {
                                        if (block.collected && block.respawnTime > 0) {
                                            if (this.actionTimer == 0) {
                                                block.respawnTime--;
                                            }
                                        } else {
                                            block.collected = false;
                                            GameObject.setAction(block, (byte) 0, true, (byte) -1);
                                        }
                                    }
                                }
                            }

                            for (short i = 0; i < SpriteCache.shotCount; ++i) {
                                GameObject shot;
                                if ((shot = SpriteCache.shots[i]).active) {
                                    Physics.update(shot);
                                    if (!shot.visible) {
                                        SpriteCache.shots[i].active = false;
                                    }
                                }
                            }

                            GameObject.updateFrame(GameState.hitMarker);
                            hoveredObject = null;
                            targetObject = null;
                            if (player.actionState != 8) {
                                for (short i = 0; i < SpriteCache.blockCount; ++i) {
                                    GameObject block;
                                    int blockY = (block = SpriteCache.blocks[i]).y;
                                    if (block.type == 28) {
                                        block.y = player.y;
                                    }

                                    if (block.visible && block.active && overlaps(player, block)) {
                                        block.y = blockY;
                                        if (block.type == 28) {
                                            targetObject = block;
                                        }

                                        hoveredObject = block;
                                        if (block.kind == 126 && player.onGround()) {
                                            if (Math.abs(SpriteCache.groundY(SpriteCache.findGround(player.x + (player.width >> 1), player.y)) - player.y) == 0) {
                                                player.homeX = block.x;
                                                player.homeY = block.y;
                                            }
                                        } else if (block.type == 27 && !block.collected && player.onGround()) {
                                            if (GameAssets.hintsEnabled) {
                                                this.setText(GameAssets.getString(block.kind));
                                                this.messageShowing = true;
                                                block.collected = true;
                                            }
                                        } else if (block.type == 28 && !block.collected) {
                                            if (levelNumber != 11 || levelNumber == 11 && finalStageReady) {
                                                this.startIntro(levelNumber);
                                                block.collected = true;
                                            }
                                        } else if ((player.actionState == 5 || player.actionState == 7) && block.type == 25 && !block.collected) {
                                            GameAssets.playTrack((short) 17);
                                            GameObject.setAction(block, (byte) 1, true, (byte) -1);
                                            block.collected = true;
                                            byte puffSlot;
                                            if ((puffSlot = SpriteCache.spawn((byte) 5, (byte) 32, (byte) 6, block.x, block.y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                                                GameObject.setAction(SpriteCache.shots[puffSlot], (byte) 0, true, (byte) -1);
                                                SpriteCache.shots[puffSlot].visible = true;
                                            }

                                            for (int j = 0; j < SpriteCache.platformCount; ++j) {
                                                if (SpriteCache.platforms[j].type == block.linkId && SpriteCache.platforms[j].active) {
                                                    if (block.type == 25) {
                                                        this.actionTimer = 1;
                                                        this.triggerSlot = block.linkId;
                                                        this.triggerType = block.kind;
                                                        block.respawnTime = 20;
                                                        SpriteCache.platforms[j].x = SpriteCache.platforms[j].homeX;
                                                        SpriteCache.platforms[j].y = SpriteCache.platforms[j].homeY;
                                                        targetX = SpriteCache.platforms[j].x;
                                                        targetY = SpriteCache.platforms[j].y;
                                                        skipRequested = false;
                                                        this.triggerMode = SpriteCache.platforms[j].switchState;
                                                        SpriteCache.platforms[j].switchState = 0;
                                                        if (SpriteCache.platforms[j].type < 16 || SpriteCache.platforms[j].type > 18) {
                                                            GameObject.setAction(SpriteCache.platforms[j], (byte) 0, true, (byte) 1);
                                                        }
                                                    } else {
                                                        GameObject.setAction(SpriteCache.platforms[j], (byte) 1, true, (byte) 1);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    block.y = blockY;
                                }
                            }

                            for (short i = 0; i < SpriteCache.itemCount; ++i) {
                                GameObject item;
                                if ((item = SpriteCache.items[i]).active && item.visible && !item.collected && overlaps(player, item)) {
                                    player.selectedIndex = i;
                                    player.collect();
                                }
                            }

                            for (short i = 0; i < SpriteCache.enemyCount; ++i) {
                                GameObject enemy;
                                if ((enemy = SpriteCache.enemies[i]).active && enemy.visible && overlapsWithin(player, enemy, (short) 0) && player.hitTimer < 0 && player.actionState != 8) {
                                    short healthBefore = player.health;
                                    player.health -= enemy.damage > 1 ? enemy.damage >> 1 : enemy.damage;
                                    if (healthBefore > player.health) {
                                        player.hurt();
                                        if (player.health <= 0) {
                                            if (enemy.type == 6) {
                                                goalObject = enemy;
                                                targetObject = SpriteCache.findSprite((byte) 4, (byte) 28);
                                                finalStageReady = true;
                                                this.startIntro(levelNumber);
                                                player.health = GameState.maxHealth;
                                            } else {
                                                player.dead = true;
                                            }
                                        } else {
                                            player.dead = false;
                                        }

                                        GameAssets.playTrack((short) 19);
                                    }
                                }

                                for (int j = 0; j < player.shots.length; ++j) {
                                    if (player.shots[j] != null && enemy.active && enemy.visible && player.shots[j].visible && player.shots[j].active && overlaps(player.shots[j], enemy)) {
                                        player.shots[j].respawnDelay = player.shots[j].respawnTime;
                                        this.damageEnemy(enemy, i, player.shotDamage);
                                        player.shots[j].active = false;
                                        byte sparkSlot;
                                        if ((sparkSlot = SpriteCache.spawn((byte) 5, (byte) 31, (byte) 7, player.shots[j].facing == -1 ? enemy.x + enemy.width : enemy.x, player.shots[j].y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                                            GameObject.setAction(SpriteCache.shots[sparkSlot], (byte) 0, true, (byte) -1);
                                            SpriteCache.shots[sparkSlot].visible = true;
                                        }
                                    }
                                }
                            }

                            for (int i = 0; i < Physics.hazards.length; ++i) {
                                if (Physics.hazards[i] != null && Physics.hazards[i].active && player.actionState != 8 && overlaps(player, Physics.hazards[i])) {
                                    if (player.hitTimer < 0) {
                                        player.health -= Physics.hazards[i].damage;
                                        GameAssets.playTrack((short) 19);
                                        player.hurt();
                                        if (player.health <= 0) {
                                            if (Physics.hazards[i].spawnKind == 6) {
                                                goalObject = SpriteCache.findSprite((byte) 1, (byte) 6);
                                                targetObject = SpriteCache.findSprite((byte) 4, (byte) 28);
                                                finalStageReady = true;
                                                this.startIntro(levelNumber);
                                                player.health = GameState.maxHealth;
                                            } else {
                                                player.dead = true;
                                            }
                                        } else {
                                            player.dead = false;
                                        }
                                    }

                                    Physics.hazards[i].visible = false;
                                    Physics.hazards[i].active = false;
                                }
                            }
                        }

                        long elapsed = System.currentTimeMillis() - lastFrameTime;
                        long remaining;
                        if ((remaining = frameDelay - elapsed) > 0L) {
                            this.sleepFrames((int) remaining);
                        } else {
                            Thread.yield();
                        }

                        if (player.lives == 0) {
                            this.state = this.stateEnding;
                        }

                        this.repaintNeeded = false;
                    }
                } else if (this.state == this.stateIntro) {
                    if (introPhase == 0) {
                        if (clipTop >= clipBottom) {
                            introPhase = 1;
                        } else {
                            clipTop += 7;
                            clipBottom -= 7;
                        }

                        this.sleepFrames(10);
                    } else if (introPhase == 1) {
                        if (levelNumber == 11 && goalObject != null && goalObject.type == 6) {
                            goalObject.x = targetObject.x + 60 + 30;
                            goalObject.switchState = 0;
                            goalObject.kind = 0;
                            goalObject.damage = 0;
                            goalObject.facing = -1;
                            goalObject.moveDir = -1;
                            GameObject.setAction(goalObject, (byte) 3, true, (byte) -1);
                            GameObject.updateFrame(goalObject);
                            targetObject.active = false;
                            targetObject.collected = true;
                        }

                        if (levelNumber == 17) {
                            goalObject = SpriteCache.findSprite((byte) 1, (byte) 6);
                            goalObject.facing = -1;
                            goalObject.moveDir = -1;
                            GameObject.setAction(goalObject, (byte) 3, true, (byte) -1);
                            GameObject.updateFrame(goalObject);
                        }

                        Physics.reset();
                        player.reset();
                        player.x = targetObject.x;
                        player.y = targetObject.y;
                        player.homeX = player.x;
                        player.homeY = player.y;
                        player.moveDir = 1;
                        player.facing = 1;
                        savedHealth = player.health;
                        player.health = GameState.maxHealth;
                        player.hitTimer = -1;
                        player.setAnimation((byte) 0);
                        player.charge = 0;
                        player.aimDir = 10;
                        player.update();
                        centerCamera(player.x, player.y - scrollOffset);
                        this.smoothCamera(player.x, player.y - scrollOffset, (byte) 12);
                        introPhase = 2;
                        this.sleepFrames(10);
                        clipTop = canvasHeight >> 1;
                        clipBottom = canvasHeight >> 1;
                        dialogIndex = 0;
                        introTargetY = lineHeight * dialogLines + 10;
                    } else if (introPhase == 2) {
                        if (clipTop > introTargetY) {
                            clipTop -= 7;
                        }

                        clipBottom += 7;
                        if (clipTop <= introTargetY && clipBottom >= canvasHeight) {
                            introPhase = 3;
                            player.aimDir = 0;
                        }

                        this.sleepFrames(10);
                    } else if (introPhase == 3) {
                        player.update();
                        if (Math.abs(player.homeX - player.x) >= 60) {
                            introPhase = 4;
                            player.setAnimation((byte) 0);
                            player.aimDir = 10;
                            player.update();
                        }

                        this.smoothCamera(player.x, player.y - scrollOffset, (byte) 12);
                        this.sleepFrames(10);
                    } else if (introPhase == 4) {
                        this.smoothCamera(player.x, player.y - scrollOffset, (byte) 12);
                        player.update();

                        for (short i = 0; i < SpriteCache.blockCount; ++i) {
                            GameObject block;
                            if ((block = SpriteCache.blocks[i]).active && isInside(block, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                Physics.update(block);
                            }
                        }

                        if (!this.messageShowing) {
                            this.setText(GameAssets.getString(targetObject.dialogScript[dialogIndex + 1]));
                            dialogTone = targetObject.dialogScript[dialogIndex];
                            this.messageShowing = true;
                        }

                        this.sleepFrames(10);
                    } else if (introPhase == 5) {
                        clipTop -= 7;
                        clipBottom += 7;
                        if (clipTop <= 0 && clipBottom >= canvasHeight) {
                            introPhase = 6;
                            player.aimDir = 0;
                        }

                        this.sleepFrames(10);
                    } else if (introPhase == 6) {
                        if (levelNumber == 17) {
                            this.state = this.stateEnding;
                            gameOverFlag = true;
                        } else {
                            this.state = this.stateGame;
                        }

                        player.health = savedHealth;
                        GameAssets.stopAllTracks();
                    }
                } else if (this.state == this.stateLoading) {
                    if (this.loadStep == 0) {
                        byte[] logoData;
                        GameAssets.logoImage = Image.createImage(logoData = GameAssets.readAsset("/i.pak", 6), 0, logoData.length);
                        byte[] titleData;
                        GameAssets.titleImage = Image.createImage(titleData = GameAssets.readAsset("/i.pak", 4), 0, titleData.length);
                    } else if (this.loadStep == 1) {
                        try {
                            GameAssets.initRecordStore("tsbase", dialogLineCount);
                            progressBar.update(10);
                            SpriteCache.loadLayout();
                            progressBar.update(10);
                            SpriteCache.loadGraphics();
                            progressBar.update(5);
                            GameAssets.loadImages(progressBar);
                            GameAssets.loadPlayers(progressBar);
                            player = new GameState((byte) 0);
                            companion = new GameObject((byte) 1, (byte) 2, 0, 0, (byte) 5, (short) 20, (byte) 0, (short) 0, (short) 0, (short) 0, player.spriteSet);
                            progressBar.update(5);
                            GameAssets.playTrack((short) 3);
                        } catch (Exception e) {
                        }
                    } else if (this.loadStep == 5) {
                        GameAssets.logoImage = null;
                        this.currentMenuActions = this.mainMenuActions;
                        this.menuMode = 0;
                        this.state = this.stateMenu;
                    }

                    if (this.loadStep < 3) {
                        ++this.loadStep;
                    }
                } else if (this.state == this.stateMenu) {
                    this.sleepFrames(50);
                } else if (this.state == this.stateNewGame) {
                    if (this.repaintNeeded) {
                        this.sleepFrames(100);
                        this.startLevel();
                        this.state = this.stateGame;
                        GameAssets.stopAllTracks();
                        GameAssets.playTrack((short) 1);
                    }
                } else if (this.state == this.stateLevelDone) {
                    if (this.repaintNeeded && !this.nextLevelLoaded) {
                        this.nextLevel();
                        this.sleepFrames(400);
                    }

                    if (!this.levelDoneShowing) {
                        this.state = this.stateGame;
                        GameAssets.playTrack((short) 1);
                    }
                } else if (this.state == this.stateContinue) {
                    if (this.repaintNeeded) {
                        this.sleepFrames(100);

                        try {
                            levelNumber = GameAssets.loadGame(player);
                            if (levelNumber == -1) {
                                this.startLevel();
                            } else {
                                progressBar.setProgress(0);
                                SpriteCache.loadLevel(this, levelNumber, progressBar);
                            }
                        } catch (Exception e) {
                            this.startLevel();
                        }

                        Physics.reset();
                        player.reset();
                        centerCamera(player.x, player.y);
                        this.smoothCamera(player.x + 10, player.y, (byte) 12);
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                        this.state = this.stateGame;
                        GameAssets.stopAllTracks();
                        GameAssets.playTrack((short) 1);
                    }
                } else if (this.state == this.stateEnding && this.repaintNeeded) {
                    this.sleepFrames(1000);
                    if (GameAssets.findScoreRank(player.score) != -1) {
                        this.state = this.stateNameEntry;
                        menuSlot = 0;
                    } else {
                        this.setText(GameAssets.getScoreText());
                        this.state = this.stateHighScores;
                    }

                    this.currentMenuActions = this.mainMenuActions;
                    this.menuMode = 0;
                    levelNumber = 1;
                    GameAssets.playTrack((short) 3);
                }
            }

        } catch (Exception e) {
            try {
                GameAssets.loadStrings();
                this.state = this.stateLoading;
                this.loadStep = 0;
            } catch (Exception reloadError) {
            }

        }
    }

    static {
        running = false;
        lastFrameTime = 0L;
        frameDelay = 40;
        colorDark = 2462700;
        colorGray = 5592405;
        colorBackground = 26367;
        colorSelection = 13158;
        colorWhite = 16777215;
        colorHighlight = 10079487;
        colorBlack = 0;
        colorText = 16777215;
        colorShadow = 0;
        colorDeepBlue = 2462700;
        colorTeal = 10079436;
        colorOrange = 16750848;
        colorRed = 16711680;
        colorMuted = 10066329;
        colorBorder = 11231755;
        textMarginX = 3;
        textTopY = 60;
        textLineGap = 5;
        dialogLineCount = 3;
        dialogLines = 3;
        promptLines = 5;
        menuTopY = 46;
        menuSlot = 0;
        nameBuffer = new byte[]{1, 0, 0, 0, 0};
        scrollOffset = 60;
        dialogIndex = 0;
        dialogTone = 0;
        savedHealth = 0;
        finalStageReady = false;
        flashTimer = 0;
        skipRequested = false;
        pointerMode = 0;
        levelNumber = 1;
        returnLevel = 0;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight() + 1;
        progressBar = null;
        gameOverFlag = false;
    }
}
