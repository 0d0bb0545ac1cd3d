/*
 * Runs a scrolling platform game screen as a state machine. setState swaps the loaded images for
 * each state, updateScreen reads input and runs the game logic each frame, and render draws the
 * current state. During play, 143 cells in a grid of 13 rows by 11 columns each hold a platform
 * piece (types 0 to 2), a bonus (types -2 to -8) or nothing (-1), with positions kept in
 * 1/256-pixel units. updateScreen moves the player and grows scrollOffset. render then shifts
 * every cell by the scroll since its last call and rebuilds, through resetRow and advanceRow, any
 * row that has passed the bottom of the view. drift climbs toward 255 as rows are built, which
 * spaces platform rows further apart, shortens platforms and speeds up scrolling.
 */
package engine.midlet.motorolaA835;

class BrickGame extends GameScreen {

    private int pendingScroll = 0;

    /**
     * Row index (0 to 12) that advanceRow fills next; setState counts it down over every row, and
     * render sets it to each row that has reached the bottom of the view.
     */
    private int currentRow = 0;

    /**
     * Difficulty ramp from 0 to 255, raised by advanceRow on even rowPhase values; it lengthens
     * the row interval, shortens platforms and adds drift * 2 to the scroll speed.
     */
    private int drift = 0;

    private int wobble = 0;

    private int rowStartDrift = 0;

    /**
     * 0 while waiting for the next full floor row; otherwise it counts from 2 to 80 and then drops
     * back to 0, so a full row comes at most once per cycle.
     */
    private int rowPhase = 0;

    /**
     * Counts advanceRow calls since the last full or platform row; it is compared against interval
     * before it is incremented.
     */
    private int rowTimer = 0;

    /**
     * Clock value at the start of a game, 60, 50 or 40 by difficulty; it is also added to timeLeft
     * at each full floor row during play.
     */
    private int initialTime = 0;

    /**
     * Game clock; it drops by one every 16 updates and reaching 0 ends the game.
     */
    private int timeLeft = 0;

    /**
     * Update counter that paces the clock.
     */
    private int secondTicker = 0;

    private int score = 0;

    /**
     * Platform rows placed during play; every fourth one adds a point.
     */
    private int stepCount = 0;

    /**
     * Largest random offset for the game over shake; it starts at 20 and falls by one each game
     * over frame.
     */
    private int shakeAmplitude;

    private SlideEffect exitButton;

    /**
     * Selected menu row: 0 new game, 1 level, 2 about, 3 exit.
     */
    private int menuState;

    private Sprite screenImage;

    private Sprite brickImage;

    private Sprite frontAImage;

    private Sprite frontBImage;

    private Sprite bonusImage;

    private Sprite playerImage;

    private Sprite playerFrontImage;

    private Sprite spareImage1;

    private Sprite spareImage2;

    private Sprite spareImage3;

    private Sprite captionImage;

    /**
     * Brick size in 1/256-pixel units: 4096 is 16 pixels, used by the hit tests.
     */
    private int brickWidth = 4096;

    private int brickHeight = 4096;

    /**
     * Total scroll in 1/256-pixel units. updateScreen adds to it; render shifts the bricks by the
     * change since lastScrollOffset and derives the background and side strip offsets from it.
     */
    private int scrollOffset = 0;

    /**
     * scrollOffset as it stood at the end of the last play or game over render, so each scroll
     * step moves every brick exactly once.
     */
    private int lastScrollOffset = 0;

    private Character physics;

    /**
     * Per-cell x and y in 1/256 pixels, indexed row * 11 + column.
     */
    private int[] brickX;

    private int[] brickY;

    /**
     * -1 empty, 0 to 2 platform pieces, -2 to -8 bonuses that are removed once touched.
     */
    private int[] brickType;

    /**
     * Frames left on the loading screen; it is set to 10, so the menu opens on the 11th update.
     */
    private int splashTimer;

    private SlideEffect newGameButton;

    private SlideEffect[] difficultyButtons;

    private SlideEffect optionsButton;

    private SlideEffect backButton;

    private SlideEffect aboutButton;

    private SlideEffect spareButtonA;

    private SlideEffect spareButtonB;

    private int difficulty;

    private int levelIndex;

    private ScrollingText aboutScreen;

    /**
     * System.currentTimeMillis of the last -4 bonus, or 0 when no turn back is pending.
     */
    private long turnAroundTime;

    private Sprite panelImage;

    private Sprite panelFontImage;

    private int phaseCounter;

    private SlideEffect[] levelButtons;

    public void initialize() {
        this.showMemory = false;
        // 13 rows of 11 cells.
        this.brickX = new int[143];
        this.brickY = new int[143];
        this.brickType = new int[143];
        // Loads the first screen; state 0 leads to state 1 and then to the menu.
        setState(0);
    }

    public void freeData() {
        this.captionImage = null;
        this.physics = null;
        this.screenImage = null;
        this.frontAImage = null;
        this.frontBImage = null;
        this.brickImage = null;
        this.bonusImage = null;
        this.playerImage = null;
        this.playerFrontImage = null;
        this.newGameButton = null;
        this.difficultyButtons = null;
        this.levelButtons = null;
        this.aboutButton = null;
        this.backButton = null;
        this.exitButton = null;
        this.optionsButton = null;
        this.spareButtonA = null;
        this.spareButtonB = null;
        this.spareImage1 = null;
        this.spareImage2 = null;
        this.spareImage3 = null;
        this.panelImage = null;
        this.panelFontImage = null;
        this.aboutScreen = null;
        // Runs the collector, pauses 100 ms and runs it again, so the released images can be
        // reclaimed before setState loads the next set; an interrupt reports an error and skips
        // the second pass.
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
            showError("freeData: sleep");
            return;
        }
        runtime.gc();
    }

    /**
     * freeData runs first so the previous screen's images can be collected before the next set
     * loads. ready stays false while assets are swapped.
     */
    public void setState(int newState) {
        this.ready = false;
        freeData();
        this.state = newState;
        // States -1 and 0 show a single full-screen image; state 1 also starts the loading
        // countdown.
        if (this.state == -1) this.screenImage = loadImage("1"); else if (this.state == 0) this.screenImage = loadImage("2"); else if (this.state == 1) {
            this.splashTimer = 10;
            this.screenImage = loadImage("loading");
        } else if (this.state == 2) {
            this.captionImage = loadImage("napisy");
            // Each time the menu opens, difficulty and level return to their first choice and the
            // cursor returns to new game.
            this.difficulty = 0;
            this.levelIndex = 0;
            this.menuState = 0;
            this.phaseCounter = 0;
            Sprite newgameImage = loadImage("m_newgame");
            // The last constructor argument follows the row numbering that menuState uses, and
            // only the new game entry starts with setFromBottom(true), matching menuState 0.
            this.newGameButton = new SlideEffect(newgameImage, 137, 21, 176, 182, 1023, 2, 0);
            this.newGameButton.setFromBottom(true);
            this.difficultyButtons = new SlideEffect[3];
            Sprite diff1Image = loadImage("m_diff_1");
            this.difficultyButtons[0] = new SlideEffect(diff1Image, 137, 43, 176, 182, 1023, 2, 1);
            Sprite diff2Image = loadImage("m_diff_2");
            this.difficultyButtons[1] = new SlideEffect(diff2Image, 137, 43, 176, 182, 1023, 0, 0);
            Sprite diff3Image = loadImage("m_diff_3");
            this.difficultyButtons[2] = new SlideEffect(diff3Image, 137, 43, 176, 182, 1023, 0, 0);
            this.levelButtons = new SlideEffect[3];
            Sprite level1Image = loadImage("m_level_1");
            this.levelButtons[0] = new SlideEffect(level1Image, 137, 43, 176, 182, 1023, 2, 1);
            Sprite level2Image = loadImage("m_level_2");
            this.levelButtons[1] = new SlideEffect(level2Image, 137, 43, 176, 182, 1023, 0, 0);
            Sprite level3Image = loadImage("m_level_3");
            this.levelButtons[2] = new SlideEffect(level3Image, 137, 43, 176, 182, 1023, 0, 0);
            Sprite aboutImage = loadImage("m_about");
            this.aboutButton = new SlideEffect(aboutImage, 137, 65, 176, 182, 1023, 2, 2);
            Sprite exitImage = loadImage("m_exit");
            this.exitButton = new SlideEffect(exitImage, 137, 87, 176, 182, 1023, 2, 3);
            this.screenImage = loadImage("options");
        } else if (this.state == 3) {
            // Positions are pixels shifted left by 8: 15360 is 60 px and 41472 is 162 px; reset
            // further down moves the player to 80, 148.
            this.physics = new Character(15360, 41472);
            // Zeroes every cell so that the & 255 term in the second loop reads 0 and each row's y
            // comes out as j * 14 pixels.
            int t = 0;
            for (int i = 0; i < 13; i++) {
                for (int ji = 0; ji < 11; ji++) {
                    this.brickX[t] = 0;
                    this.brickY[t] = 0;
                    this.brickType[t] = 0;
                    t++;
                }
            }
            this.panelImage = loadImage("panel");
            this.panelFontImage = loadImage("panelFont");
            // Background, bricks and side strips are picked by levelIndex + 1, so level 0 loads
            // back1, brick1, front1a and front1b.
            this.screenImage = loadImage("back" + Integer.toString(this.levelIndex + 1));
            this.brickImage = loadImage("brick" + Integer.toString(this.levelIndex + 1));
            this.bonusImage = loadImage("bonus");
            this.frontAImage = loadImage("front" + Integer.toString(this.levelIndex + 1) + "a");
            this.frontBImage = loadImage("front" + Integer.toString(this.levelIndex + 1) + "b");
            this.playerImage = loadImage("player");
            this.playerFrontImage = loadImage("playerF");
            t = 0;
            // Columns sit 14 px apart starting at x 5, rows sit 14 px apart starting at y 0, and
            // every cell starts empty.
            for (int j = 0; j < 13; j++) {
                for (int k = 0; k < 11; k++) {
                    this.brickX[t] = 5 + k * 14 << 8;
                    this.brickY[t] = j * 14 << 8 + ((this.brickY[t]) & 255);
                    this.brickType[t] = -1;
                    t++;
                }
            }
            if (this.difficulty == 0) this.initialTime = 60;
            if (this.difficulty == 1) this.initialTime = 50;
            if (this.difficulty == 2) this.initialTime = 40;
            this.score = 0;
            this.rowPhase = 0;
            this.rowTimer = 0;
            this.rowStartDrift = 0;
            this.drift = 0;
            this.wobble = 0;
            this.secondTicker = 0;
            // Fills all 13 rows from the bottom up through advanceRow. Since state is already 3,
            // any full floor row built here adds time and score, which is why both are reset after
            // the loop.
            this.currentRow = 12;
            while (this.currentRow >= 0) {
                advanceRow();
                this.currentRow--;
            }
            // Places the player at 80, 148 px once the grid exists.
            this.physics.reset(20480, 37888);
            this.score = 0;
            this.timeLeft = this.initialTime;
            this.scrollOffset = 0;
            this.lastScrollOffset = 0;
            // The game over shake starts at this amplitude.
            this.shakeAmplitude = 20;
            this.turnAroundTime = 0L;
        } else if (this.state == 5) {
            this.screenImage = loadImage("aboutTlo");
            this.aboutScreen = new ScrollingText(this, "about");
        } else if (this.state == 7) this.screenImage = loadImage("aboutTlo"); else if (this.state == 11) this.screenImage = loadImage("aboutTlo"); else if (this.state == 10) this.screenImage = loadImage("aboutTlo");
        this.ready = true;
    }

    /**
     * Clears any latched direction so that a press from before this call doesn't keep acting.
     */
    public void onStart() {
        if (this.upHeld) this.upHeld = false;
        if (this.downHeld) this.downHeld = false;
        if (this.leftHeld) this.leftHeld = false;
        if (this.rightHeld) this.rightHeld = false;
    }

    public void onStop() {
        if (this.upHeld) this.upHeld = false;
        if (this.downHeld) this.downHeld = false;
        if (this.leftHeld) this.leftHeld = false;
        if (this.rightHeld) this.rightHeld = false;
    }

    /**
     * Each cell rolls nextRandom(97). Results below 90 leave the cell empty, and results from 90
     * to 96 give bonus types -2 to -8; for example, 93 gives roll 3 and type -5.
     */
    private void randomizeRow(int row) {
        int start = row * 11;
        int end = 11 + start;
        for (int i = start; i < end; i++) {
            int roll = nextRandom(97) - 90;
            if (roll < 0) this.brickType[i] = -1; else this.brickType[i] = -(roll + 2);
        }
    }

    /**
     * Builds a full floor row by setting every cell to type 0.
     */
    private void clearRow(int row) {
        int start = row * 11;
        int end = 11 + start;
        for (int i = start; i < end; i++) this.brickType[i] = 0;
    }

    /**
     * leftCol is picked at random and span is given. Cells leftCol..leftCol+span become a
     * platform: type 1 at the left end, 0 in between, 2 at the right end. The clamp keeps the
     * right end at column 9 or less. For example, leftCol 4 and span 3 give columns 4 to 7.
     * span must be at least 1, or the type 1 write lands on the type 2 end; advanceRow ensures
     * this.
     */
    private void placeBrickRow(int row, int span) {
        int start = row * 11;
        int leftCol = 1 + nextRandom(6);
        // Clamp example: with leftCol 6 and span 5, leftCol + span is 11, so span becomes 3 and
        // the platform covers columns 6 to 9.
        if (leftCol + span >= 9) if (leftCol >= 9) {
            leftCol = 8;
            span = 2;
        } else span = 9 - leftCol;
        int base = start + leftCol;
        // The right end is written first, the loop fills inward down to leftCol + 1, and the left
        // end is written when span reaches 0.
        this.brickType[span + base] = 2;
        span--;
        while (span > 0) {
            this.brickType[span + base] = 0;
            span--;
        }
        this.brickType[span + base] = 1;
    }

    /**
     * 46592 is 182 px, the height of all 13 rows at 14 px each, so the row jumps from below the
     * view to just above the top row. Every cell takes the first cell's y minus 182 px, keeps its
     * own low 8 bits, and gets its column x back.
     */
    private void resetRow(int row) {
        int start = row * 11;
        int shift = (this.brickY[start]) - 46592;
        for (int i = 0; i < 11; i++) {
            this.brickX[i + start] = 5 + i * 14 << 8;
            this.brickY[i + start] = (shift & ~255) + ((this.brickY[i + start]) & 255);
            this.brickType[i + start] = -1;
        }
    }

    private void advanceRow() {
        // interval grows from 1 at drift 0 to 4 at drift 255 (3 * 255 / 255 + 1); that many random
        // bonus rows separate consecutive full or platform rows, because the timer must reach
        // interval before the test passes.
        int interval = 3 * this.drift / 255 + 1;
        // Phase 0: once the timer reaches interval, the row becomes a full floor, the cycle starts
        // and, during play, the clock gains initialTime and the score gains 5; the other calls
        // give a random bonus row.
        if (this.rowPhase == 0) if (this.rowTimer++ >= interval) {
            this.rowPhase++;
            this.rowTimer = 0;
            clearRow(this.currentRow);
            this.rowStartDrift = this.drift;
            if (this.state == 3) {
                this.timeLeft += this.initialTime;
                this.score += 5;
            }
        } else randomizeRow(this.currentRow); else if (this.rowTimer++ >= interval) {
            this.rowTimer = 0;
            // The nextRandom argument falls from 6 at drift 0 to 2 at drift 255, and the lower
            // bound falls from 2 to 1 once drift reaches 128 (2 - 256 / 256), so platforms get
            // shorter as drift rises.
            int span = nextRandom(6 - 4 * this.drift / 255);
            if (span > 6) span = 6;
            if (span < 2 - 2 * this.drift / 256) span = 2 - 2 * this.drift / 256;
            // Keeps span at least 1, as placeBrickRow needs.
            if (span < 1) span = 1;
            placeBrickRow(this.currentRow, span);
            if (this.state == 3) {
                this.stepCount++;
                if ((this.stepCount & 3) == 0) this.score++;
            }
        } else randomizeRow(this.currentRow);
        // A nonzero phase advances on every call, so the full row step goes from 1 to 2 within the
        // same call; past 80 the phase drops back to 0.
        if (this.rowPhase != 0) this.rowPhase++;
        if (this.rowPhase > 80) this.rowPhase = 0;
        // Because 0 is even, drift rises on every call while the phase is 0 and on every other
        // call during the cycle.
        if ((this.rowPhase & 1) == 0) {
            this.drift++;
            if (this.drift > 255) this.drift = 255;
        }
    }

    private int checkHit(int index, int x, int top, int bottom) {
        int bx = this.brickX[index];
        int by = this.brickY[index];
        if (x >= bx - 5 && x <= bx + this.brickWidth + 5) if (top > bottom) {
            if (top >= by - 2 && bottom <= by + 2) return by;
        } else if (top <= by - 2 && bottom >= by - 2) return by;
        return -1;
    }

    public void updateScreen() {
        try {
            // The fixed 25 ms pause sets the frame pace; an interrupt skips the frame.
            Thread.sleep(25L);
        } catch (InterruptedException ie) {
            showError("freeData: sleep");
            return;
        }
        if (this.state == 3) {
            // Left and right are read as held, so acceleration repeats every frame; up and key2
            // are cleared after one jump attempt, so holding them does not repeat the jump.
            if (this.leftHeld || this.key4) {
                this.physics.accelerateLeft();
            }
            if (this.rightHeld || this.key6) {
                this.physics.accelerateRight();
            }
            if (this.upHeld || this.key2) {
                this.upHeld = false;
                this.key2 = false;
                this.physics.tryJump();
            }
            if (this.downHeld) {
            }
            int scrollSpeed = 0;
            int hitValue = -1;
            // A -4 bonus turns the player and stamps turnAroundTime. After 5 s, turnAround is
            // called again and the stamp returns to 0, meaning nothing is pending.
            if (this.turnAroundTime > 0L && System.currentTimeMillis() - this.turnAroundTime > 5000L) {
                this.turnAroundTime = 0L;
                this.physics.turnAround();
            }
            // Scroll speed stays 0 until scrollOffset first changes; after that it starts at 192
            // and rises with drift up to 192 + 510 = 702.
            if (this.scrollOffset != 0) scrollSpeed = 192 + this.drift * 2;
            this.secondTicker++;
            if (this.secondTicker > 15) {
                this.secondTicker = 0;
                if (this.timeLeft > 0) --this.timeLeft; else {
                    this.timeLeft = 0;
                    // The state is set directly rather than through setState, so freeData does not
                    // run and the game images stay loaded for the game over render.
                    this.state = 4;
                }
            }
            int physicsY = this.physics.getY();
            // 51200 is 200 px, below the 182 px screen, so falling past it ends the game.
            if (physicsY > 51200) this.state = 4; else {
                int velocityY = this.physics.getVelocityY();
                // The point tested against bricks lies 14 px (3584) right of the player's x.
                int px = this.physics.getX() + 3584;
                // Bricks are tested only while vertical velocity is zero or below. top is 2 px
                // above the player's y, and bottom lies 3 px below top plus the velocity's size,
                // so a faster move checks a longer span.
                if (velocityY <= 0) {
                    int top = physicsY - 512;
                    int bottom = top + 768 - velocityY;
                    boolean matched = false;
                    int ki = 0;
                    for (int i = 0; i < 13; i++) {
                        for (int j = 0; j < 11; j++) {
                            // Only the first platform cell hit supplies hitValue, while bonus
                            // cells are checked on every pass.
                            if (this.brickType[ki] > -1 && !matched) {
                                hitValue = checkHit(ki, px, top, bottom);
                                if (hitValue != -1) matched = true;
                            } else if (this.brickType[ki] < -1) {
                                int bx = this.brickX[ki];
                                int by = this.brickY[ki];
                                // Bonuses use a box test that includes brickHeight, unlike
                                // platforms; each effect fires once because the cell is emptied
                                // right after it.
                                if (px >= bx - 5 && px <= bx + this.brickWidth + 5 && top >= by - 5 && top <= by + this.brickHeight + 5) {
                                    switch(this.brickType[ki]) {
                                        case -8:
                                            this.physics.activateInvuln();
                                            break;
                                        case -7:
                                            this.timeLeft += 10;
                                            break;
                                        case -6:
                                            this.score += 5;
                                            break;
                                        case -5:
                                            this.physics.activateShield();
                                            break;
                                        case -4:
                                            this.physics.turnAround();
                                            this.turnAroundTime = System.currentTimeMillis();
                                            break;
                                        case -3:
                                            this.physics.stopBoost();
                                            break;
                                        case -2:
                                            this.physics.boost();
                                            break;
                                        default:
                                            break;
                                    }
                                    this.brickType[ki] = -1;
                                }
                            }
                            ki++;
                        }
                    }
                }
                // update receives the hit brick's y or -1, and its return value, doubled, is added
                // to the scroll.
                int scrollPush = this.physics.update(hitValue);
                int move = scrollSpeed + (scrollPush << 1);
                // Each frame spent in a high jump adds a point.
                if (this.physics.isHighJump()) this.score++;
                // Example: drift 0 with no scroll push gives 192 >> 3 = 24, about 0.09 px per
                // frame. The player is moved with the view, and while invulnTimer is positive the
                // view holds still.
                int delta = move >> 3;
                this.physics.translateY(delta);
                if (this.physics.getInvulnTimer() <= 0) this.scrollOffset += delta;
            }
            // The right soft key quits; the left soft key drops the game and returns to the menu,
            // which reloads the menu images.
            if (this.rightSoftKey) this.exit();
            if (this.leftSoftKey) {
                setState(2);
                return;
            }
        } else if (this.state == 2) {
            // Up and down move through rows 0 to 3, wrapping from 0 to 3 and from 3 to 0.
            // setFromBottom(true) goes to the entry being entered and false to the one being left,
            // and the level row switches all three level buttons because only the chosen one is
            // drawn.
            switch(this.menuState) {
                case 0:
                    if (this.upHeld) {
                        this.upHeld = false;
                        this.menuState = 3;
                        this.newGameButton.setFromBottom(false);
                        this.exitButton.setFromBottom(true);
                    }
                    if (this.downHeld) {
                        this.downHeld = false;
                        this.menuState = 1;
                        this.newGameButton.setFromBottom(false);
                        this.levelButtons[0].setFromBottom(true);
                        this.levelButtons[1].setFromBottom(true);
                        this.levelButtons[2].setFromBottom(true);
                    }
                    // Fire on new game starts play with the levelIndex chosen in row 1.
                    if (this.fireHeld) {
                        this.fireHeld = false;
                        this.phaseCounter = 0;
                        setState(3);
                        return;
                    }
                    break;
                case 1:
                    if (this.upHeld) {
                        this.upHeld = false;
                        this.menuState = 0;
                        this.newGameButton.setFromBottom(true);
                        this.levelButtons[0].setFromBottom(false);
                        this.levelButtons[1].setFromBottom(false);
                        this.levelButtons[2].setFromBottom(false);
                    }
                    if (this.downHeld) {
                        this.downHeld = false;
                        this.menuState = 2;
                        this.levelButtons[0].setFromBottom(false);
                        this.levelButtons[1].setFromBottom(false);
                        this.levelButtons[2].setFromBottom(false);
                        this.aboutButton.setFromBottom(true);
                    }
                    // Left and right cycle levelIndex through 0, 1 and 2, wrapping at both ends.
                    if (this.leftHeld) {
                        this.leftHeld = false;
                        this.levelIndex--;
                        if (this.levelIndex < 0) this.levelIndex = 2;
                    }
                    if (this.rightHeld) {
                        this.rightHeld = false;
                        this.levelIndex++;
                        if (this.levelIndex > 2) this.levelIndex = 0;
                    }
                    break;
                case 2:
                    if (this.upHeld) {
                        this.upHeld = false;
                        this.menuState = 1;
                        this.levelButtons[0].setFromBottom(true);
                        this.levelButtons[1].setFromBottom(true);
                        this.levelButtons[2].setFromBottom(true);
                        this.aboutButton.setFromBottom(false);
                    }
                    if (this.downHeld) {
                        this.downHeld = false;
                        this.menuState = 3;
                        this.aboutButton.setFromBottom(false);
                        this.exitButton.setFromBottom(true);
                    }
                    if (this.fireHeld) {
                        this.fireHeld = false;
                        setState(5);
                        return;
                    }
                    break;
                case 3:
                    if (this.upHeld) {
                        this.upHeld = false;
                        this.menuState = 2;
                        this.exitButton.setFromBottom(false);
                        this.aboutButton.setFromBottom(true);
                    }
                    if (this.downHeld) {
                        this.downHeld = false;
                        this.menuState = 0;
                        this.newGameButton.setFromBottom(true);
                        this.exitButton.setFromBottom(false);
                    }
                    if (this.fireHeld) {
                        this.fireHeld = false;
                        this.exit();
                    }
                    break;
            }
        } else if (this.state == 4) {
            // Any key returns to the menu; the held flags are cleared so the same press doesn't
            // also act on the menu.
            if (this.anyKeyDown) {
                this.anyKeyDown = false;
                this.upHeld = false;
                this.downHeld = false;
                this.leftHeld = false;
                this.rightHeld = false;
                this.fireHeld = false;
                setState(2);
                return;
            }
        } else if (this.state == -1) {
            // States -1 and 0 each advance one step on any key.
            if (this.anyKeyDown) {
                this.anyKeyDown = false;
                setState(0);
                return;
            }
        } else if (this.state == 0) {
            if (this.anyKeyDown) {
                this.anyKeyDown = false;
                setState(1);
                return;
            }
        } else if (this.state == 5) {
            // Fire returns to the menu; up calls scrollDown and down calls scrollUp on the about
            // text, one step per press.
            if (this.fireHeld) {
                this.fireHeld = false;
                setState(2);
                return;
            }
            if (this.upHeld) {
                this.upHeld = false;
                this.aboutScreen.scrollDown();
            }
            if (this.downHeld) {
                this.downHeld = false;
                this.aboutScreen.scrollUp();
            }
        } else if (this.state == 1) {
            this.splashTimer--;
            if (this.splashTimer < 0) {
                setState(2);
                return;
            }
        } else if (this.state == 7 && this.fireHeld) {
            this.fireHeld = false;
            setState(2);
            return;
        }
    }

    /**
     * The panel sits at y 162 below the playfield, and the digits are drawn on a row 6 px lower.
     */
    private void drawHud(Painter g) {
        int baseY = 162;
        g.setClipRect(0, 0, 176, 182);
        g.drawImage(this.panelImage, 0, baseY);
        baseY += 6;
        int timeX = 50;
        // Each number gets a 22 by 7 clip; panelFontImage holds the digits stacked 7 px apart, so
        // drawing it at baseY - d * 7 shows digit d through the clip.
        g.setClipRect(timeX, baseY, 22, 7);
        // x * 6554 >> 16 approximates x / 10
        int timeTens = this.timeLeft * 6554 >> 16;
        // For timeLeft 57: 57 * 6554 >> 16 = 5, so the hundreds digit is 0, the tens digit is 5
        // and the ones digit is 57 - 50 = 7.
        int timeHundreds = timeTens * 6554 >> 16;
        int timeTensBase = timeTens * 10;
        int timeTensDigit = timeTens - timeHundreds * 10;
        int timeOnes = this.timeLeft - timeTensBase;
        int hundredsShift = timeHundreds * 7;
        int tensShift = timeTensDigit * 7;
        int onesShift = timeOnes * 7;
        int hundredsY = baseY - hundredsShift;
        int tensY = baseY - tensShift;
        int onesY = baseY - onesShift;
        // A zero hundreds digit leaves its y at baseY. In that case one digit is centred at +6 or
        // two are drawn at +3 and +9; otherwise three are drawn at 0, 6 and 12.
        if (hundredsY == baseY) {
            if (tensY == baseY) g.drawImage(this.panelFontImage, timeX + 6, onesY); else {
                g.drawImage(this.panelFontImage, timeX + 3, tensY);
                g.drawImage(this.panelFontImage, timeX + 9, onesY);
            }
        } else {
            g.drawImage(this.panelFontImage, timeX, hundredsY);
            g.drawImage(this.panelFontImage, timeX + 6, tensY);
            g.drawImage(this.panelFontImage, timeX + 12, onesY);
        }
        int scoreX = 101;
        g.setClipRect(scoreX, baseY, 22, 7);
        // The score uses the same digit scheme at x 101.
        int scoreTens = this.score * 6554 >> 16;
        int scoreHundreds = scoreTens * 6554 >> 16;
        int scoreTensBase = scoreTens * 10;
        int scoreTensDigit = scoreTens - scoreHundreds * 10;
        int scoreOnes = this.score - scoreTensBase;
        int scoreHundredsShift = scoreHundreds * 7;
        int scoreTensShift = scoreTensDigit * 7;
        int scoreOnesShift = scoreOnes * 7;
        int scoreHundredsY = baseY - scoreHundredsShift;
        int scoreTensY = baseY - scoreTensShift;
        int scoreOnesY = baseY - scoreOnesShift;
        if (scoreHundredsY == baseY) {
            if (scoreTensY == baseY) g.drawImage(this.panelFontImage, scoreX + 6, scoreOnesY); else {
                g.drawImage(this.panelFontImage, scoreX + 3, scoreTensY);
                g.drawImage(this.panelFontImage, scoreX + 9, scoreOnesY);
            }
        } else {
            g.drawImage(this.panelFontImage, scoreX, scoreHundredsY);
            g.drawImage(this.panelFontImage, scoreX + 6, scoreTensY);
            g.drawImage(this.panelFontImage, scoreX + 12, scoreOnesY);
        }
    }

    public void render(Painter g) {
        int rowReached;
        int ki;
        int i;
        int j;
        int bgOffset;
        int brickScreenY;
        int brickScreenX;
        if (this.state == 3) {
            rowReached = 0;
            // The play view is clipped to the 160 px between the side strips.
            g.setClipRect(8, 0, 160, 182);
            // The background scrolls at half the brick rate (>> 9 against >> 8) and repeats every
            // 182 px; two copies cover the seam.
            bgOffset = this.scrollOffset >> 9;
            bgOffset %= 182;
            g.drawImage(this.screenImage, 8, bgOffset);
            g.drawImage(this.screenImage, 8, bgOffset - 182);
            ki = 0;
            // A row with a cell at y 168 or more has left the playfield. After its 11 cells are
            // handled, resetRow moves it to the top and advanceRow refills it, within this same
            // frame.
            int threshold = 168;
            for (i = 0; i < 13; i++) {
                for (j = 0; j < 11; j++) {
                    brickScreenY = this.brickY[ki] >> 8;
                    if (brickScreenY >= threshold && rowReached == 0) {
                        rowReached = 1;
                        this.currentRow = i;
                    }
                    // Cells below y 162 lie under the HUD panel and are not drawn.
                    if (this.brickType[ki] != -1 && brickScreenY <= 162) {
                        brickScreenX = this.brickX[ki] >> 8;
                        // Images are vertical strips of 14 px frames clipped to one cell: bonus
                        // types -2 to -8 pick frames 0 to 6, and platform types 0, 2 and 1 pick
                        // frames 0, 1 and 2.
                        g.setClipRect(brickScreenX, brickScreenY, 14, 14);
                        switch(this.brickType[ki]) {
                            case -8:
                                brickScreenY -= 84;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -7:
                                brickScreenY -= 70;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -6:
                                brickScreenY -= 56;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -5:
                                brickScreenY -= 42;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -4:
                                brickScreenY -= 28;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -3:
                                brickScreenY -= 14;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -2:
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case 0:
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                            case 1:
                                brickScreenY -= 28;
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                            case 2:
                                brickScreenY -= 14;
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                        }
                    }
                    // The scroll since the last render is applied here, after drawing, so bricks
                    // move only when render runs and each update's scroll shows one frame later.
                    this.brickY[ki] += this.scrollOffset - this.lastScrollOffset;
                    ki++;
                }
                if (rowReached == 1) {
                    resetRow(this.currentRow);
                    advanceRow();
                    rowReached = 0;
                }
            }
            int playerScreenX = this.physics.getX() >> 8;
            // The player's y is its bottom edge: the 27 px sprite is drawn above it, and getFrame
            // picks a 27 px frame from the strip.
            int playerScreenY = (this.physics.getY() >> 8) - 27;
            g.setClipRect(playerScreenX, playerScreenY, 27, 27);
            int frameY = playerScreenY - this.physics.getFrame() * 27;
            // Negative x velocity uses playerImage; any other value uses playerFrontImage.
            if (this.physics.getVelocityX() < 0) {
                g.drawImage(this.playerImage, playerScreenX, frameY);
            } else {
                g.drawImage(this.playerFrontImage, playerScreenX, frameY);
            }
            g.setClipRect(0, 0, 30, 162);
            // The side strips scroll at twice the brick rate (>> 7), repeat every 104 px and are
            // drawn three times to fill the 162 px column.
            int frontOffset = this.scrollOffset >> 7;
            frontOffset %= 104;
            g.drawImage(this.frontAImage, 0, frontOffset);
            g.drawImage(this.frontAImage, 0, frontOffset - 104);
            g.drawImage(this.frontAImage, 0, frontOffset + 104);
            g.setClipRect(146, 0, 30, 162);
            g.drawImage(this.frontBImage, 146, frontOffset);
            g.drawImage(this.frontBImage, 146, frontOffset - 104);
            g.drawImage(this.frontBImage, 146, frontOffset + 104);
            // Must come after the brick loop so the next render applies only new scroll.
            this.lastScrollOffset = this.scrollOffset;
            drawHud(g);
            return;
        }
        if (this.state == 4) {
            // The shake shrinks by one per frame down to 0, and the amplitude is the nextRandom
            // argument for both axes.
            this.shakeAmplitude--;
            if (this.shakeAmplitude <= 0) this.shakeAmplitude = 0;
            int shakeX = nextRandom(this.shakeAmplitude);
            int shakeY = nextRandom(this.shakeAmplitude);
            rowReached = 0;
            g.setClipRect(8, 0, 160, 182);
            bgOffset = this.scrollOffset >> 9;
            bgOffset %= 182;
            bgOffset += shakeY;
            g.drawImage(this.screenImage, 8, bgOffset);
            g.drawImage(this.screenImage, 8, bgOffset - 182);
            ki = 0;
            int threshold = 168;
            for (i = 0; i < 13; i++) {
                for (j = 0; j < 11; j++) {
                    brickScreenY = this.brickY[ki] >> 8;
                    if (brickScreenY >= threshold && rowReached == 0) {
                        rowReached = 1;
                        this.currentRow = i;
                    }
                    // Bricks below y 140 are skipped here, 22 px higher than the cut-off during
                    // play.
                    if (this.brickType[ki] != -1 && brickScreenY <= 140) {
                        brickScreenX = (this.brickX[ki] >> 8) + shakeX;
                        brickScreenY += shakeY;
                        g.setClipRect(brickScreenX, brickScreenY, 14, 14);
                        switch(this.brickType[ki]) {
                            case -8:
                                brickScreenY -= 84;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -7:
                                brickScreenY -= 70;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -6:
                                brickScreenY -= 56;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -5:
                                brickScreenY -= 42;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -4:
                                brickScreenY -= 28;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -3:
                                brickScreenY -= 14;
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case -2:
                                g.drawImage(this.bonusImage, brickScreenX, brickScreenY);
                                break;
                            case 0:
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                            case 1:
                                brickScreenY -= 28;
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                            case 2:
                                brickScreenY -= 14;
                                g.drawImage(this.brickImage, brickScreenX, brickScreenY);
                                break;
                        }
                    }
                    // scrollOffset no longer changes in this state, so after the first frame the
                    // shift is zero and the bricks stay put.
                    this.brickY[ki] += this.scrollOffset - this.lastScrollOffset;
                    ki++;
                }
                if (rowReached == 1) {
                    resetRow(this.currentRow);
                    advanceRow();
                    rowReached = 0;
                }
            }
            g.setClipRect(0, 0, 30, 162);
            int frontOffset = this.scrollOffset >> 7;
            frontOffset %= 104;
            g.drawImage(this.frontAImage, 0, frontOffset);
            g.drawImage(this.frontAImage, 0, frontOffset - 104);
            g.drawImage(this.frontAImage, 0, frontOffset + 104);
            g.setClipRect(146, 0, 30, 162);
            g.drawImage(this.frontBImage, 146, frontOffset);
            g.drawImage(this.frontBImage, 146, frontOffset - 104);
            g.drawImage(this.frontBImage, 146, frontOffset + 104);
            this.lastScrollOffset = this.scrollOffset;
            drawHud(g);
            // A full-screen clip lets the closing text and score be drawn over the playfield.
            g.setClipRect(0, 0, 176, 182);
            g.setColorRgb(255, 255, 255);
            g.drawText("Koniec Gry!", 58, 70);
            g.setColorRgb(255, 255, 255);
            g.drawText("  Punkty: " + Integer.toString(this.score), 24, 130);
            return;
        }
        if (this.state == 2) {
            // Each static screen returns early while its background is null, as it is between
            // freeData and the new load in setState.
            if (this.screenImage == null) return;
            g.setClipRect(0, 0, 176, 182);
            g.drawImage(this.screenImage, 0, 0);
            g.drawImage(this.captionImage, 63, 23);
            this.newGameButton.draw(g);
            // Only the button for levelIndex is drawn, so cycling the level swaps the image shown.
            this.levelButtons[this.levelIndex].draw(g);
            this.aboutButton.draw(g);
            this.exitButton.draw(g);
        } else if (this.state == -1) {
            if (this.screenImage == null) return;
            g.setClipRect(0, 0, 176, 182);
            g.drawImage(this.screenImage, 0, 0);
        } else if (this.state == 0) {
            if (this.screenImage == null) return;
            g.setClipRect(0, 0, 176, 182);
            g.drawImage(this.screenImage, 0, 0);
        } else if (this.state == 5) {
            if (this.screenImage == null) return;
            g.setClipRect(0, 0, 176, 182);
            g.drawImage(this.screenImage, 0, 0);
            g.setColor(16777215);
            // The about screen draws its heading and then lets aboutScreen draw the scrolled text.
            g.drawText("O GRZE", 120, 10);
            this.aboutScreen.render(g);
        } else if (this.state == 1) {
            if (this.screenImage == null) return;
            g.setClipRect(0, 0, 176, 182);
            g.drawImage(this.screenImage, 0, 0);
        }
    }
}
