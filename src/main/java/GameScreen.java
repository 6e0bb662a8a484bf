/*
 * Runs a single-canvas puzzle game as a state machine. mainLoop polls keys each frame and applies
 * any pending nextState, which resets phase, stateTicks and frameCount. It then calls the update
 * method for the current state, and paintGame draws by the same state number. Board data lives in
 * shared static arrays: configureLevel fills them through placePieces, buildBoard and
 * placeObstacles, and updatePlay, updateBoardTimers, updateMove and applyCoinMove change them
 * during play. Timing uses a simulated clock that mainLoop advances by at least 50 per frame.
 * initialize must run before mainLoop, because it loads images, sounds, saved records and the
 * shared menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game data is static and shared between the update and draw methods, so a method that
 * changes a field also changes what every later update and paint in the same frame sees.
 */
class GameScreen extends BaseCanvas
{
    /**
     * Number of paints left for the notice box. Some menu choices set it to 10, and
     * drawBlockedNotice counts it down once per paint.
     */
    private int blockedTicks = 0;
    /**
     * Soft-key pair for state 15, installed by handleDownloadPrompt on its first step.
     */
    private Command downloadCommand = new Command("下载", Command.SCREEN, 1);
    private Command exitCommand = new Command("退出", Command.SCREEN, 1);
    /**
     * Step of handleDownloadPrompt. Step 0 installs the soft keys and step 1 waits for a choice.
     */
    private int promptStep = 0;
    /**
     * Step of drawTrialEnd. Only step 0 has drawing code.
     */
    private int trialStep = 0;
    private final int listLimit = 15;

    /**
     * Loaded once in the constructor if still null and released in paintGame on the first intro
     * frame.
     */
    public static Image logoImage = null;
    public static Image modeLogoImage = null;
    /**
     * The owning game object. handleDownloadPrompt and the title menu cast it to MIDlet for
     * platformRequest, and it is used to exit.
     */
    public static Topolon app;
    /**
     * Single generator behind every random choice: sprite paths, piece placement, links,
     * obstacles, targets and backgrounds.
     */
    static Random random = new Random();

    /**
     * Commands labelled with one space, used to fill a soft-key slot with nothing visible.
     */
    private static Command blankLeft = new Command(" ", Command.SCREEN, 1);
    private static Command blankRight = new Command(" ", Command.SCREEN, 1);
    private static Command startCommand = new Command("开始", Command.SCREEN, 1);
    private static Command quitCommand = new Command("退出", Command.SCREEN, 1);
    private static Command selectCommand = new Command("选择", Command.SCREEN, 1);
    private static Command backCommand = new Command("返回", Command.SCREEN, 1);
    private static Command yesCommand = new Command("是", Command.SCREEN, 1);
    private static Command noCommand = new Command("否", Command.SCREEN, 1);
    private static Command menuCommand = new Command("菜单", Command.SCREEN, 1);
    private static Command homeCommand = new Command("首页", Command.SCREEN, 1);
    private static Command continueCommand = new Command("继续", Command.SCREEN, 1);
    /**
     * Same label as continueCommand but a separate object. onHide and the in-game pause install it
     * as the only live soft key on the pause screen.
     */
    private static Command resumeCommand = new Command("继续", Command.SCREEN, 1);
    private static Command pauseCommand = new Command("暂停", Command.SCREEN, 1);

    /**
     * State that updatePause restores. onHide and the in-game pause action set it together with
     * savedLeft and savedRight.
     */
    private static byte returnState;
    private static Command savedLeft;
    private static Command savedRight;
    /**
     * Counts 0 to 19 while paused. drawPause shows its text only below 10, so the text blinks.
     */
    private static byte pauseTicks;
    /**
     * Wall-clock time at the top of the current frame. mainLoop measures the frame budget from it,
     * and startVibration bases vibrateUntil on it.
     */
    private static long frameStart;

    /**
     * Current state. mainLoop maps 0 loading, 1 intro, 2 level pick, 3 start board, 4 deal, 5
     * play, 6 move, 7 result, 8 game over, 9 title menu, 10 records, 11 game menu, 12 settings, 13
     * help, 14 pause, 15 download prompt and 127 exit.
     */
    static byte state;
    /**
     * Requested state. mainLoop applies it at the start of the next frame and resets the per-state
     * counters. Pausing and resuming set state directly as well, so no reset happens.
     */
    static byte nextState;
    /**
     * State that the settings and help screens return to on back, 9 from the title menu or 11 from
     * the game menu.
     */
    static byte lastState;
    /**
     * 0 or 1. Only mode 1 counts timeLeft down in checkGameOver, and only mode 0 drains health in
     * updateBoardTimers.
     */
    static byte gameMode;
    /**
     * Set by health reaching 0, by every piece becoming inactive, or by the mode 1 timer running
     * out. checkGameOver acts on it and updateStartBoard clears it.
     */
    static boolean gameOver;
    /**
     * Which confirm box paintGame overlays: 0 none, 1 quit, 2 defaults, 3 clear records, 4 home.
     */
    static byte dialogState;

    /**
     * Zero-based level number, drawn as level + 1. updateScoreDisplay caps it at 98.
     */
    static byte level;
    static byte finishedLevel;
    /**
     * Chosen starting pick for each game mode. In mode 0 it ranges up to settings[8], and in mode
     * 1 it is 0 to 2, an index into TextTables.levelNames.
     */
    static byte[] levelPick = new byte[2];
    /**
     * Pixel centres of the pieces, set by placePieces to 19 + 20 * column and 27 + 20 * row.
     */
    static int[] pieceX = new int[20];
    static int[] pieceY = new int[20];
    /**
     * Grid cell of each piece, column and row each 0 to 4. No two pieces share a cell.
     */
    static byte[] pieceCol = new byte[20];
    static byte[] pieceRow = new byte[20];

    /**
     * Piece kind: 0 empty, 1 coin, and 3, 4 and 5 obstacle stages, with 3 as the final stage.
     * drawPiece has a sprite for 1, 3, 4 and 5.
     */
    static byte[] pieceType = new byte[20];
    /**
     * Number of links each piece has. Its parity picks the cursor and link colour, pieceColors[1]
     * for even and pieceColors[2] for odd.
     */
    static int[] pieceLinks = new int[20];
    /**
     * Symmetric link matrix. buildBoard always sets both [a][b] and [b][a].
     */
    static boolean[][] linked = new boolean[20][20];
    /**
     * Piece that the next board tick advances, or -1 for none.
     */
    static byte targetPiece;
    static byte targetFrame;
    static byte pieceCount;
    /**
     * Links still to place. buildBoard counts it down to 0, which is why configureLevel copies it
     * into maxLinks first.
     */
    static byte linkCount;
    /**
     * Number of coin and obstacle placements for the level. placeObstacles counts it down to 0.
     */
    static byte blockCount;
    /**
     * Number of non-empty pieces once recounted. 0 means the board is cleared.
     */
    static byte filledCount;
    /**
     * Pieces that are neither 3, 4 nor 5. When it reaches 0 the game ends.
     */
    static byte activeCount;
    static byte maxLinks;
    /**
     * Five flight slots for applyCoinMove. A slot with dropX 0 is free, because real board x
     * positions are never 0.
     */
    static int[] dropX = new int[5];
    static int[] dropY = new int[5];
    /**
     * Per-frame movement of each flight, scaled by 10 so that fractional steps survive integer
     * maths.
     */
    static int[] dropStepX = new int[5];
    static int[] dropStepY = new int[5];
    static byte[] dropPiece = new byte[5];
    static byte[] dropFrame = new byte[5];
    static byte[] pieceFrame = new byte[20];
    static boolean boardActive;
    /**
     * Running coin tally that starts at the level's blockCount. applyCoinMove compares it with
     * remainingBefore to decide whether a move extends the streak.
     */
    static byte remaining;
    /**
     * True once a flight has hit and is playing its burst animation.
     */
    static boolean[] dropDone = new boolean[5];
    /**
     * Index of the piece under the cursor, or pieceCount when the cursor is on an empty cell.
     */
    static byte selected;
    static byte cursorCol;
    static byte cursorRow;
    /**
     * Colour of the selection links. updateBoardTimers ramps it during a flash, and the parity of
     * pieceLinks resets it.
     */
    static int cursorColor;
    /**
     * Score so far in the run, capped at 99999999 by applyCoinMove.
     */
    static int score;
    /**
     * Score including the end-of-level bonus. The next deal copies it into score and scoreBase.
     */
    static int scoreTarget;
    static int scoreGain;
    /**
     * Score at the start of the level, so scoreTarget - scoreBase is what the level earned.
     */
    static int scoreBase = 0;
    /**
     * Top five scores per modeIndex, kept in descending order by recordScore. bestLevels and
     * bestBonus hold the matching level and streak.
     */
    static int[][] bestScores = new int[4][5];

    static byte[][] bestLevels = new byte[4][5];
    static byte[][] bestBonus = new byte[4][5];
    /**
     * Records row: 0 for mode 0, and 1 to 3 for the mode 1 picks 0, 1 and 2.
     */
    static byte modeIndex;
    /**
     * True when this run's score would enter the current top five. It chooses the game-over sound.
     */
    static boolean newRecord;

    /**
     * Moves made in the current level. It feeds the time bonus in updateScoreDisplay.
     */
    static int moveTicks;

    /**
     * Persisted settings: 0 move style, 1 background off, 2 mute, 3 sound group, 4 music volume, 5
     * effect volume, 6 vibration off, 7 flag passed to vibrator.setEnabled, 8 and 9 the highest
     * level reached in each mode.
     */
    static byte[] settings = new byte[10];

    /**
     * Consecutive moves that lowered remaining, capped at 99. bestStreak is the level's maximum
     * and recordStreak the run's maximum.
     */
    static byte streak;
    static byte bestStreak;
    static byte recordStreak;
    static byte comboCount;

    /**
     * Points by comboCount - 1. Since a piece has at most five links, comboCount never exceeds 6,
     * which keeps the index inside these six entries.
     */
    static int[] levelScores = new int[] { 10, 30, 90, 270, 540, 1200 };
    /**
     * Piece, link and coin counts for levels 0 to 4. configureLevel uses formulas from level 5 on.
     */
    static byte[] piecesPerLevel = new byte[] { 4, 4, 5, 6, 7 };
    static byte[] linksPerLevel = new byte[] { 3, 3, 5, 8, 10 };
    static byte[] blocksPerLevel = new byte[] { 2, 2, 3, 3, 4 };
    /**
     * Where the score popup is drawn, taken from the cursor cell when a move settles.
     */
    static int tallyX;
    static int tallyY;
    static byte lastCombo;

    /**
     * Clock stamps for the 500 ms flash trigger and the 100 ms animation step in
     * updateBoardTimers.
     */
    static long flashTime;
    static long animTime;

    static long flashStart;
    /**
     * Clock stamp shared by the one-second countdown and the waits in the start, result and
     * game-over screens. Each of those states restamps it before use.
     */
    static long timerStart;

    /**
     * Clock time when the score popup appeared. checkGameOver hides it 1000 later.
     */
    static long scoreShownAt;
    /**
     * Clock time of the last board tick, compared with moveDelay.
     */
    static long tickTime;
    /**
     * Remaining time in mode 1, counted down once per 1000 clock units and capped at 90 when the
     * next level is dealt.
     */
    static int timeLeft;
    /**
     * Time bonus from updateScoreDisplay, 0 to 90. updateDeal adds it to timeLeft for the next
     * level.
     */
    static int scoreStep;
    /**
     * timeLeft at the start of the level, so timeStart - timeLeft is the time used.
     */
    static int timeStart;

    /**
     * Set during play frames that moved the cursor. mainLoop then skips the extra frame delay, so
     * cursor moves respond at the base rate.
     */
    static boolean cursorMoved = false;

    /**
     * Simulated milliseconds. hasElapsed and currentTimeMs read this, never wall time.
     */
    static long clock;

    /**
     * Clock interval between board ticks, recomputed on every tick and never below 1200.
     */
    static int moveDelay;
    static byte flashFrame;
    static boolean flashing;
    static boolean showStreak;
    static boolean showScore;
    /**
     * 0 to 100. Reset to 100 on each deal and drained only in mode 0.
     */
    static byte health;

    static int gridColor = 2645625;

    /**
     * [0] is the grid and link colour, [1] the selector colour for an even link count, and [2] the
     * colour for an odd one.
     */
    static int[] pieceColors = new int[] { 41088, 26265, 8398944 };

    static byte bgIndex;
    /**
     * One list view shared by every menu screen. Each menu rebuilds its items in phase 0 before
     * use.
     */
    private static OptionListView menu;

    /**
     * Nine reusable items, as many as the settings screen needs. menu.hideAll clears them between
     * screens.
     */
    private static MenuItem[] menuItems;

    private static Image background;

    private static Image[] images;

    private static Image[] helpImages;

    /**
     * 1 or 2, chosen by initSound. The settings screen stops playback before volume changes when
     * it is 1.
     */
    private static int mediaVersion;

    private static SoundManager soundManager;

    private static SoundManager2 vibrator;

    /**
     * Looping background sound code. updateDeal, updateBoardTimers and checkGameOver change it,
     * and several updates replay it every frame.
     */
    private static int soundCode;

    // 光标移动时按方向查找最近棋子的权重表
    static final byte[][] distanceTable = new byte[][] { 
    { 36, 28, 20, 16, 14, 15, 19, 24, 32 }
, { 35, 27, 18, 9, 7, 8, 17, 23, 31 }
, { 34, 26, 13, 6, 3, 5, 11, 22, 30 }
, { 33, 25, 12, 4, 1, 2, 10, 21, 29 }
    };

    /**
     * Shared loop counters used by many methods. A method that calls another looping method must
     * not expect i, index2 or index3 to survive the call.
     */
    private static int i;
    private static int index2;
    private static int index3;
    /**
     * Both reset by mainLoop on every state change. Screens reuse them as tick counters, reveal
     * counters and blink phases.
     */
    private static int stateTicks;
    private static int frameCount;
   	
    /**
     * Sub-step of the current state. It starts at 0 on every state change, and several cases fall
     * through to the next phase in the same frame.
     */
    private static byte phase;
    /**
     * 0 while the selected coin fires outward, 1 while linked coins fly into an empty selected
     * piece.
     */
    private static int dropMode;
   	
    private static byte needsRepaint;
  	
    /**
     * Number of result rows revealed, 0 to 4.
     */
    private static byte rowStep;
	
    /**
     * Three intro sprites, each holding from cell, to cell, speed (0 means waiting), and progress
     * or wait count.
     */
    int[][] sprites;
    /**
     * Frames a sprite waits when its speed is 0.
     */
    int spriteDelay;
    /**
     * Cell steps left, right, up and down on the 4-wide, 16-cell intro path grid.
     */
    int[] neighborOffsets;
    /**
     * Snapshot of remaining when a move starts, compared when the move settles.
     */
    static byte remainingBefore = 0;
    /**
     * Frames since the current flights started. Positions are recomputed from it rather than
     * accumulated.
     */
    static int dropSteps = 0;
    /**
     * Stays true only if no flight slot moved or animated in this frame.
     */
    static boolean allSettled = true;

	/**
	 * Wall time when vibration should end. mainLoop stops it once frameStart passes this by more
	 * than 100.
	 */
	public long vibrateUntil;
	public boolean vibrating;
	
    /**
     * Draws nothing once blockedTicks is 0. Each paint that draws the box uses up one tick, so a
     * trigger of 10 shows it for ten paints.
     */
    public void drawBlockedNotice(Graphics g)
    {
        if (blockedTicks > 0)
        {
            // Resets the clip, because a clip left by an earlier sprite draw could otherwise cut
            // the box.
            g.setClip(0, 0, 176, 176);
            g.setColor(255, 255, 255);
            g.fillRect(10, 30, 108, 22);
            g.setColor(0, 0, 0);
            g.drawRect(10, 30, 108, 22);
            g.setColor(0xff0000);
            g.drawString("此功能已屏蔽", 64, 35, 16 | Graphics.HCENTER);
            blockedTicks--;
        }
    }

    /**
     * Two-step screen. The first call sets up soft keys, and later calls wait for action 1, which
     * asks the platform to open the download page, or action 2, which exits.
     */
    public void handleDownloadPrompt()
    {
        switch (promptStep)
        {
            case 0:
                setSoftKeys(downloadCommand, exitCommand);
                resetInput();
                promptStep++;
                break;

            case 1:
            	if (action == 2) app.exit();
            	else
                if (action == 1)
                {
                    // If platformRequest throws, the exception is swallowed and the prompt stays
                    // up for another choice.
                    try
                    {
                        // The game exits whichever value platformRequest returns.
                        if (((MIDlet) app).platformRequest("http://games.example/Game/Game.jsp?companyID=partner&gameID=topolon&mobileType=N7260")) app.exit();
                        else app.exit();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                break;
        }
    }

    /**
     * Paints the end-of-trial message over a 128-by-128 white area, with four lines centred at x
     * 64.
     */
    public void drawTrialEnd(Graphics g)
    {
        switch (trialStep)
        {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0x000000);
                g.drawString("评测版结束，完整版", 64, 30, 16 | Graphics.HCENTER);
                g.drawString("将拥有更多丰富内容", 64, 50, 16 | Graphics.HCENTER);
                g.drawString("。如需继续使用请下", 64, 70, 16 | Graphics.HCENTER);
                g.drawString("载完整版持续体验！", 64, 90, 16 | Graphics.HCENTER);
                break;
        }
    }	
		/**
		 * Sets up the intro sprite fields and loads the two logo images once, since they are
		 * static and skipped when already set. Load failures only print and leave the image null.
		 */
		GameScreen(Topolon game)
		{   
		    sprites = new int[3][4];
		    spriteDelay = 20;
		    // With cells numbered row by row four to a row, -1 and 1 step left and right, and -4
		    // and 4 step up and down.
		    neighborOffsets = new int[]
		    {
		        -1, 1, -4, 4
		    };
		    vibrateUntil = 0;
		    vibrating = false;
				if (logoImage == null)
				{  
				    try
				    {  
				        logoImage = Image.createImage("/100logo.png");
				    }
				    catch (Exception e)
				    {
				    	System.out.println("load map error!");
				    }
				}  
				if (modeLogoImage == null)
				{  
				    try
				    {  
				        modeLogoImage = Image.createImage("/g-modeRogo.png");
				    }
				    catch (Exception e)
				    {
				    	System.out.println("load map2 error!");
				    }
				} 		

			app = game;

    	// State 0 makes paintGame draw the loading bar while initialize runs.
    	state = 0;
      nextState = state;
		}
    /**
     * Sets BaseCanvas.hidden so that mainLoop stalls, then parks the game in pause state 14 with
     * the current state and soft keys saved for updatePause.
     */
    protected void onHide()
    {
        BaseCanvas.hidden = true;
        stopAllSound();

        // When already paused, the saved state is left alone, because saving 14 as returnState
        // would make resuming land back on the pause screen.
        if (state == 14) return;

        returnState = state;
        savedLeft = getSoftKey(true);
        savedRight = getSoftKey(false);
        state = 14;
        nextState = state;
        pauseTicks = 0;
        setSoftKeys(resumeCommand, blankRight);
    }
  
    /**
     * Clearing hidden lets waitWhileHidden release mainLoop, which then redraws the loading
     * screen.
     */
    protected void onShow()
    {
        BaseCanvas.hidden = false;
        LoadingScreen.requestRedraw();
        needsRepaint = 0;
    }
  
    /**
     * Loads three resource packs in order: 32 images, 7 help images and 20 sound sequences. Each
     * entry calls tickLoadProgress, so frameCount grows during loading. A failure aborts only that
     * pack and leaves its later entries null.
     */
    public void initialize()
    {
        sleep(2000L);
        LoadingScreen.setup(BaseCanvas.screenWidth, BaseCanvas.screenHeight, app);

        LoadingScreen.requestRedraw();

        frameCount = 0;

        // Scratch buffer shared by every entry read below. Each entry's offset plus size must fit
        // within its 8800 bytes.
        byte[] buffer = new byte[8800];

        images = new Image[32];
        helpImages = new Image[7];

        try
        {
            InputStream is = getClass().getResourceAsStream("/topolonPng.jah");
            
            // The static i is the loop counter, so nothing called inside the loop may use it.
            i = 0;
            while (i < images.length)
            {
                images[i] = readImage(is, buffer);
                tickLoadProgress();
                i++;
            }
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
        try
        {
            InputStream is = getClass().getResourceAsStream("/topolonHelp.jah");
            
            i = 0;
            while (i < helpImages.length)
            {
                helpImages[i] = readImage(is, buffer);
                tickLoadProgress();
                i++;
            }
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
        // soundManager has to exist before loadSounds hands it the sequences.
        initSound();
        try
        {
            InputStream is = getClass().getResourceAsStream("/topolon_sound.jah");
            byte[][] sounds = new byte[20][];

            i = 0;
            while (i < sounds.length)
            {
                sounds[i] = readBytes(is, buffer);
                tickLoadProgress();
                i++;
            }
            loadSounds(sounds);
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
        vibrator = new SoundManager2(app);
        System.gc();
        // resetScores fills settings 8 and 9 and resetSettings fills 0 to 7, so every setting has
        // a value before loadRecord replaces the ones it can read.
        resetScores();
        resetSettings();
  
        levelPick[0] = settings[8];
        levelPick[1] = settings[9];
  
        // Record kind 0 is the score tables and kind 1 the settings, read from separate stores.
        loadRecord((byte)0);
        loadRecord((byte)1);
        menuItems = new MenuItem[9];

        i = 0;
        while (i < menuItems.length)
        {
            menuItems[i] = new MenuItem();
            i++;
        }
        // images[31] must already be loaded here, as the list view is built with it.
        menu = new OptionListView(menuItems, images[31], BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (settings[2] == 0 || settings[4] > 0) sleep(1500L);
        dialogState = 0;
        // The intro starts on the first frame of mainLoop, because mainLoop applies nextState
        // before dispatching.
        nextState = 1;
        flushRepaint();
        resetInput();
    }

    /**
     * Counts one loaded entry and repaints, so paintGame's loading bar advances as frameCount
     * grows.
     */
    private void tickLoadProgress()
    {
        frameCount++;
        flushRepaint();
    }
  
    public void finish()
    {
        app.exit();
    }


    /**
     * Runs one frame per pass: wait while hidden, poll keys, apply a pending state change, update,
     * repaint, then pace. The only exit is state 127.
     */
    public void mainLoop()
    {
    	 int extraDelay = 0; 

        while (true)
        {
        // Stalls the loop while the canvas is not shown or while onHide has set
        // BaseCanvas.hidden.
        waitWhileHidden();
    frameStart = System.currentTimeMillis();
        if ((vibrator != null))
        {
            // Re-applied every frame, so toggling settings[7] takes effect on the next frame.
            vibrator.setEnabled(settings[7] == 0);
        }

        // vibrateUntil is a wall-clock value like frameStart, so this stops vibration about 100 ms
        // after its set duration.
        if ((vibrating && frameStart > (vibrateUntil+100L)))
        {
            stopVibration();
        }

        pollKeys();

        // Action 8 toggles mute from any screen and saves the settings at once.
        if (action == 8)
        {
            settings[2] = settings[2] == 0 ? (byte)1 : (byte)0;

            if ((settings[2] == 1))
            {
                stopAllSound();
            }

            saveRecord((byte)1);
        }

        // Resetting phase and the counters makes every update method start its setup case fresh.
        // resetInput drops the key that caused the change, so the new screen does not act on it.
        if ((state != nextState))
        {
            state = nextState;
            phase = 0;
            stateTicks = 0;
            frameCount = 0;
            resetInput();
        }
        switch (state)
        {
            case 1:
                updateIntro();
                break;
            case 2:
                updateLevelPick();
                break;
            case 3:
                updateStartBoard();
                break;
            case 4:
                updateDeal();
                break;
            case 5:
                updatePlay();
                break;
            case 6:
                updateMove();
                break;
            case 7:
                updateScoreDisplay();
                break;
            case 8:
                updateGameOverWait();
                break;
            case 9:
                updateTitleMenu();
                break;
            case 10:
                updateRecords();
                break;
            case 11:
                updateGameMenu();
                break;
            case 12:
                updateSettings();
                break;
            case 13:
                updateHelpMenu();
                break;
            case 14:
                updatePause();
                break;
            case 15:
                handleDownloadPrompt();
                break;
            // Exit state: sound stops and the loop returns.
            case 127:
                stopAllSound();
                return;
        }
        // Clearing input after the update means each action is handled at most once.
        resetInput();
        flushRepaint();

      extraDelay = 0;

				if (state == 6)
				{
				    // In states 5 and 6 the frame budget grows with filledCount by 10 ms per pair.
				    // Example: filledCount 7 gives 7/2*10 = 30, an 80 ms frame. In state 5, frames
				    // where the cursor moved get no extra delay.
				    extraDelay += filledCount / 2 * 10;
				}
				if (state == 5)
				{
				    if (cursorMoved)
				    {
				        extraDelay += 0;
				    }
				    else
				    {
				        extraDelay += filledCount / 2 * 10;
				    }
				}
				// The frame budget is 50 ms plus extraDelay, measured from frameStart.
				long now = System.currentTimeMillis();
				// A fast frame sleeps off the rest. For example, a 20 ms update with no extra
				// delay sleeps 30 ms.
				if (now - frameStart < 50 + extraDelay)
				{
				    try
				    {
				        Thread.sleep(frameStart + 50 + extraDelay - now);
				    }
				    catch (Exception e)
				    {
				    }
				}
				else
				{
				    // A slow frame adds only a quarter of its overrun to the clock. A 90 ms frame
				    // against a 50 ms budget adds 10 here plus 50 below, so game time runs slower
				    // than wall time while the device lags.
				    clock += (now - (frameStart + 50 + extraDelay)) / 4;
				}
				// The clock gains a flat 50 per frame even when extraDelay lengthened the real
				// frame, so an 80 ms play frame still counts as 50.
				clock += 50;
        Thread.yield();
        }
    }
  
  	/**
  	 * Polls once a second while hidden, stopping sound on each pass so that nothing plays in the
  	 * background.
  	 */
  	private void waitWhileHidden()
  	{
  	    while (BaseCanvas.hidden || !isShown())
  	    {
  	        stopAllSound();
  	        sleep(1000L);
  	    }
  	}
  
  	/**
  	 * Sleeps and ignores interruption.
  	 */
  	private void sleep(long millis)
  	{
  	    try
  	    {
  	        Thread.sleep(millis);
  	    } catch(Exception e){}
  	}
  	
    /**
     * updateSprites runs before the switch so that its phase 0 setup happens on the same frame as
     * this screen's setup. Phase 0 falls into phase 1, which counts 30 ticks of reveal, and phase
     * 2 waits for a key.
     */
    void updateIntro()
    {
        updateSprites();

        switch (phase)
        {
            case 0:
                loadBackground();
                playSound(0x101);
                dialogState = 0;
                setSoftKeys(startCommand, quitCommand);
                // No break follows, so the first reveal tick happens in this same frame.
                phase++;

            case 1:
                stateTicks++;

                // Action 7 skips the reveal by jumping straight to the end of the count.
                if (action == 7) stateTicks = 30;

                if (stateTicks >= 30)
                {
                    // frameCount restarts so that the prompt's blink cycle begins at its dark
                    // step.
                    frameCount = 0;
                    phase++;
                }
                break;

            case 2:
                frameCount++;

                // With no dialog open, the listed actions go to the title menu and action 2 opens
                // the quit confirmation. Other input is discarded.
                if (dialogState == 0)
                {
                    switch (action) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                        playSound(0x100111);
                        sleep(50L);
                        nextState = 9;
                        resetInput();
                        return;
                    case 2:
                        dialogState = 1;
                        setSoftKeys(yesCommand, noCommand);
                        resetInput();
                        return;
                    default:
                        resetInput();
                        return;
                    }
                }
                else if (dialogState == 1)
                {
                    // In the quit confirmation, action 1 ends the program through state 127 and
                    // action 2 restores the prompt and its soft keys.
                    switch (action)
                    {
                        case 1:
                            nextState = 127;
                            break;
                        case 2:
                            dialogState = 0;
                            setSoftKeys(startCommand, quitCommand);
                            phase = 2;
                            break;
                    }
                }
                break;
        }
        resetInput();
    }

    /**
     * Black for stateTicks 0 to 9, then the background revealed as a band growing from the centre,
     * then the full image. For a screen 128 high at stateTicks 17, the band is 7 * 128 / 15 = 59
     * rows tall, starting at row 34.
     */
    private void drawIntroScreen(Graphics g)
    {
        if (stateTicks < 10)
        {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        else if (stateTicks < 25)
        {
            int visibleHeight = (stateTicks - 10) * BaseCanvas.screenHeight / 15;
            g.setClip(0, (BaseCanvas.screenHeight - visibleHeight) / 2, BaseCanvas.screenWidth, visibleHeight);
            g.drawImage(background, BaseCanvas.screenWidth / 2, -16, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        else
        {
            drawSplitImage(g, background);
        }

        // The sprites are drawn between images[2] and images[3], so they appear sandwiched between
        // the two layers.
        drawImageAt(g, images[2], 59, 6, Graphics.TOP | Graphics.HCENTER);
        if (phase == 2) drawSprites(g);
        drawImageAt(g, images[3], 59, 8, Graphics.TOP | Graphics.HCENTER);
        if (phase == 2)
        {
            int textColor;
            int outlineColor;

            // Pulses over 18 frames: dark for 3, mid for 3, bright for 6, mid for 3, dark for 3.
            if (frameCount % 18 < 3)
            {
                textColor = 0x0;
                outlineColor = 0x66ff00;
            }
            else if (frameCount % 18 < 6)
            {
                textColor = 0x266000;
                outlineColor = 0x99ff19;
            }
            else if (frameCount % 18 < 12)
            {
                textColor = 0x4cbf00;
                outlineColor = 0xccff33;
            }
            else if (frameCount % 18 < 15)
            {
                textColor = 0x266000;
                outlineColor = 0x99ff19;
            }
            else
            {
                textColor = 0x0;
                outlineColor = 0x66ff00;
            }
            menu.drawOutlinedText(g, "按键开始", 59, 90, Graphics.TOP | Graphics.HCENTER, textColor, outlineColor);
        }
    }

    /**
     * Phase 0 places each sprite on a random path cell and rolls its speed, and phase 2 moves
     * them. Math.abs of nextInt() % 10 gives 0 to 9, so speed is 0 with 10% chance, 4 with 27%
     * (30% of the remaining 90%), and 9 with 63%.
     */
    private void updateSprites()
    {
        switch (phase)
        {
            case 0:
                for (int n = 0; n < sprites.length; n++)
                {
                    sprites[n][1] = Math.abs(random.nextInt() % 16);
                    // Cells 2, 3 and 7 are not on the path, since pickNextCell rejects them and
                    // cellPosition gives them no position, so starts there move to 0, 6 and 15.
                    if (sprites[n][1] == 2) sprites[n][1] = 0;
                    if (sprites[n][1] == 3) sprites[n][1] = 6;
                    if (sprites[n][1] == 7) sprites[n][1] = 15;
                    // Passing the same cell as both previous and current leaves no direction to
                    // continue in, so the first step is a plain random pick.
                    int next = pickNextCell(sprites[n][1], sprites[n][1]);
                    sprites[n][0] = sprites[n][1];
                    sprites[n][1] = next;
                    if (Math.abs((random.nextInt()) % 10) < 1) sprites[n][2] = 0;
                    else
                    if (Math.abs((random.nextInt()) % 10) < 3) sprites[n][2] = 4;
                    else
                    sprites[n][2] = 9;
                    // A waiting sprite counts down spriteDelay frames before rolling a new speed.
                    if (sprites[n][2] == 0) sprites[n][3] = spriteDelay;
                    else sprites[n][3] = 0;
                }
                break;
            case 2:
                for (int n = 0; n < sprites.length; n++)
                {
                    // If the re-roll gives speed 0 again, the counter is already at or below 0, so
                    // the sprite rolls again on the next frame.
                    if (sprites[n][2] == 0)
                    {
                        sprites[n][3]--;
                        if (sprites[n][3] <= 0)
                        {
                            if (Math.abs((random.nextInt()) % 10) < 1) sprites[n][2] = 0;
                            else
                            if (Math.abs((random.nextInt()) % 10) < 3) sprites[n][2] = 4;
                            else sprites[n][2] = 9;
                        }
                    }
                    else if (sprites[n][2] > 0)
                    {
                        // Progress grows by speed until it reaches 18, one cell. Speed 9 arrives
                        // in 2 frames and speed 4 in 5 (4, 8, 12, 16, 20).
                        sprites[n][3] += sprites[n][2];
                        if (sprites[n][3] >= 18)
                        {
                            sprites[n][3] = 0;
                            // On arrival there is a one in four chance of waiting spriteDelay
                            // frames. The next cell is chosen either way.
                            if (Math.abs((random.nextInt()) % 4) == 0)
                            {
                                sprites[n][2] = 0;
                                sprites[n][3] = spriteDelay;
                            }
                            int next = pickNextCell(sprites[n][0], sprites[n][1]);
                            sprites[n][0] = sprites[n][1];
                            sprites[n][1] = next;
                        }
                    }
                }
                break;
        }
    }

    // 根据来向随机挑选下一个格子
    private int pickNextCell(int previous, int current)
    {
        // A direction is closed when it leaves cells 0 to 15, lands on 2, 3 or 7, or wraps across
        // a row edge. Of the right-column cells 3, 7, 11 and 15, only 11 needs its own rule,
        // because a right step from the others already fails another test.
        boolean[] open = new boolean[] { true, true, true, true };
        int openCount = 0;

        for (int dir = 0; dir < neighborOffsets.length; dir++)
        {
            int next = current + neighborOffsets[dir];
            if (next < 0) open[dir] = false;

            if (next > 15) open[dir] = false;

            if (next == 2 || next == 3 || next == 7) open[dir] = false;

            if (current % 4 == 0 && dir == 0) open[dir] = false;

            if (current == 11 && dir == 1) open[dir] = false;

            if (open[dir]) openCount++;
        }

        // A dead end returns its only exit, which may reverse the sprite.
        if (openCount == 1)
        {
            for (int dir = 0; dir < open.length; dir++)
            {
                if (open[dir]) return current + neighborOffsets[dir];
            }
            return 0;
        }

        // The direction matching the last move is kept on a roll of 0 to 80, which is 81 chances
        // in 100. Otherwise it is removed before the random pick.
        for (int dir = 0; dir < open.length; dir++)
        {
            if ((current - previous == neighborOffsets[dir]) && open[dir])
            {
                if (Math.abs((random.nextInt()) % 100) <= 80) return current + neighborOffsets[dir];
                open[dir] = false;
                openCount--;
            }
        }
        // Uniform choice among the open directions left. openCount is at least 1 here, since the
        // single-exit case returned earlier.
        int pick = Math.abs((random.nextInt()) % openCount);
        for (int dir = 0; dir <= open.length; dir++)
        {
            if (open[dir])
            {
                if (pick == 0) return current + neighborOffsets[dir];
                pick--;
            }
        }
        return 0;
    }

    /**
     * Each sprite is drawn between its from and to cells. x moves progress pixels and y moves 14 *
     * progress / 18, so at progress 9 the sprite is 9 pixels across and 7 down or up. The frame is
     * frameCount % 10 / 2, which cycles 0 to 4.
     */
    private void drawSprites(Graphics g)
    {
        for (int n = 0; n < sprites.length; n++)
        {
            int[] from = cellPosition(sprites[n][0]);
            int[] to = cellPosition(sprites[n][1]);
            int x;
            int y;

            if (sprites[n][2] == 0)
            {
                x = from[0];
                y = from[1];
            }
            else
            {
                if (to[0] - from[0] > 0) x = from[0] + sprites[n][3];
                else x = from[0] - sprites[n][3];

                if (to[1] - from[1] > 0) y = from[1] + 14 * sprites[n][3] / 18;
                else y = from[1] - 14 * sprites[n][3] / 18;
            }
            drawPiece(g, 1, frameCount % 10 / 2, x, y);
        }
    }

  	/**
  	 * Neighbouring path cells are 18 pixels apart in x and 14 in y, which drawSprites
  	 * interpolates. Cells 2, 3 and 7 have no case and stay at (0,0).
  	 */
  	private int[] cellPosition(int cell)
  	{
  	    // Both switches fit x = 5 + 18 * (row + column) and y = 20 + 14 * (row - column), taking
  	    // cell = 4 * row + column. For example, cell 9 (row 2, column 1) gives (59, 34).
  	    int[] pos = new int[2];

  	    switch (cell)
  	    {
  	        case 0:
  	            pos[0] = 5;
  	            break;
  	        case 1:
  	        case 4:
  	            pos[0] = 5 + 18;
  	            break;
  	        case 5:
  	        case 8:
  	            pos[0] = 5 + 18 * 2;
  	            break;
  	        case 6:
  	        case 9:
  	        case 12:
  	            pos[0] = 5 + 18 * 3;
  	            break;
  	        case 10:
  	        case 13:
  	            pos[0] = 5 + 18 * 4;
  	            break;
  	        case 11:
  	        case 14:
  	            pos[0] = 5 + 18 * 5;
  	            break;
  	        case 15:
  	            pos[0] = 5 + 18 * 6;
  	            break;
  	    }

  	    switch (cell)
  	    {
  	        case 0:
  	        case 5:
  	        case 10:
  	        case 15:
  	            pos[1] = 20;
  	            break;
  	        case 1:
  	        case 6:
  	        case 11:
  	            pos[1] = 6;
  	            break;
  	        case 4:
  	        case 9:
  	        case 14:
  	            pos[1] = 34;
  	            break;
  	        case 8:
  	        case 13:
  	            pos[1] = 48;
  	            break;
  	        case 12:
  	            pos[1] = 62;
  	            break;
  	    }

  	    return pos;
  	}
  	/**
  	 * Replays the menu sound code every frame. Phase 0 builds a two-item menu and falls into phase
  	 * 1. In mode 0 the level item reads pick + 1 over highest + 1, so pick 2 with settings[8] at 5
  	 * reads 3/6. Mode 1 shows a difficulty name.
  	 */
  	private void updateLevelPick()
  	{
        playSound(0x200002);

        String label;
        byte choice;

        switch (phase)
        {
            case 0:
                menu.hideAll();
                menu.setTitle(TextTables.modeNames[gameMode]);

                menuItems[0].setItem("开始", 0, true);

                if (gameMode == 0)
                {
                    label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                }
                else
                {
                    label = TextTables.levelNames[levelPick[gameMode]];
                }

                menuItems[1].setItemWithText("级别", 5, true, label);

                menu.setSelectedIndex(0);
                loadBackground();
                menu.setBackground(background);
                needsRepaint = 0;

                setSoftKeys(selectCommand, backCommand);

                phase++;

            case 1:
                // Action 0 with a raw held key value moves the level item by 3. 0x20 lowers it,
                // stopping at 0, and 0x40 raises it, stopping at settings[8] in mode 0. Pick 4
                // with a highest of 5 plus 3 clamps to 5. Mode 1 moves only by 1, up to 2.
                if (action == 0)
                {
                    switch (pressedKeys)
                    {
                        case 0x20:
                            {
                                choice = (byte)menu.getSelectedIndex();

                                switch (choice)
                                {
                                    case 1:
                                        playSound(0x100110);
                                        levelPick[gameMode] -= 3;

                                        if (levelPick[gameMode] < 0) levelPick[gameMode] = 0;

                                        if (gameMode == 0)
                                        {
                                            label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                                        }
                                        else
                                        {
                                            label = TextTables.levelNames[levelPick[gameMode]];
                                        }

                                        menuItems[1].setLabel(label);
                                        needsRepaint = 1;
                                        break;
                                }
                                break;
                            }
                        case 0x40:
                            {
                                choice = (byte)menu.getSelectedIndex();

                                switch (choice)
                                {
                                    case 1:
                                        playSound(0x100110);
                                        if (gameMode == 0)
                                        {
                                            levelPick[gameMode] += 3;
                                            if (levelPick[gameMode] > settings[8 + gameMode])
                                            levelPick[gameMode] = settings[8 + gameMode];
                                            label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                                        }
                                        else
                                        {
                                            if (levelPick[gameMode] < 2) levelPick[gameMode]++;
                                            label = TextTables.levelNames[levelPick[gameMode]];
                                        }

                                        menuItems[1].setLabel(label);
                                        needsRepaint = 1;
                                        break;
                                }
                                break;
                            }
                    }
                }
                // Actions 1 and 7 start the game from item 0 or cycle the level forward from item
                // 1, wrapping to 0 past the highest.
                switch (action)
                {
                    case 1:
                    case 7:
                        {
                            choice = (byte)menu.getSelectedIndex();

                            switch (choice)
                            {
                                case 0:
                                    nextState = 3;
                                    break;
                            }

                            switch (choice)
                            {
                                case 1:
                                    playSound(0x100110);
                                    if (gameMode == 0)
                                    {
                                        if (levelPick[gameMode] < settings[8 + gameMode]) levelPick[gameMode]++;
                                        else levelPick[gameMode] = 0;
                                        label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                                    }
                                    else
                                    {
                                        if (levelPick[gameMode] < 2) levelPick[gameMode]++;
                                        else levelPick[gameMode] = 0;
                                        label = TextTables.levelNames[levelPick[gameMode]];
                                    }

                                    menuItems[1].setLabel(label);
                                    needsRepaint = 1;
                                    break;
                            }
                            break;
                        }
                    case 2:
                        nextState = 9;
                        break;
                    // Actions 3 and 4 are not handled as menu moves here. They show the blocked
                    // notice instead.
                    case (byte)3:
                    	 blockedTicks = 10;
                    	 break;
                    case (byte)4:
              	 blockedTicks = 10;
              	 break;
                    // Actions 5 and 6 step the level by one without wrapping. Raising is limited
                    // to settings[8] in mode 0 and to 2 in mode 1.
                    case 5:
                        {
                            choice = (byte)menu.getSelectedIndex();
                            switch (choice)
                            {
                                case 1:
                                    playSound(0x100110);
                                    if (levelPick[gameMode] > 0) levelPick[gameMode]--;
                                    if (gameMode == 0)
                                    {
                                        label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                                    }
                                    else
                                    {
                                        label = TextTables.levelNames[levelPick[gameMode]];
                                    }
                                    menuItems[1].setLabel(label);
                                    needsRepaint = 1;
                                    break;
                            }
                            break;
                        }
                    case 6:
                        {
                            choice = (byte)menu.getSelectedIndex();

                            switch (choice)
                            {
                                case 1:
                                    playSound(0x100110);
                                    if (gameMode == 0)
                                    {
                                        if (levelPick[gameMode] < settings[8 + gameMode]) levelPick[gameMode]++;

                                        label = ((levelPick[gameMode] + 1) + "/") + (settings[8 + gameMode] + 1);
                                    }
                                    else
                                    {
                                        if (levelPick[gameMode] < 2) levelPick[gameMode]++;
                                        label = TextTables.levelNames[levelPick[gameMode]];
                                    }
                                    menuItems[1].setLabel(label);
                                    needsRepaint = 1;
                                    break;
                            }

                            break;
                        }
                }
                break;
        }
  	}

    private void drawLevelPick(Graphics g)
    {
        drawMenuItems(g);
    }  	
  	/**
  	 * Phase 0 resets everything that lasts for a whole run: 90 units of time, zeroed scores and
  	 * records flags. It also chooses the starting level and records row. Phase 1 waits more than
  	 * 1000 clock units, about 21 frames, before dealing.
  	 */
  	private void updateStartBoard()
  	{
  	    playSound(0x200002);

  	    switch (phase)
  	    {
  	        case 0:
  	            loadBackground();

  	            setSoftKeys(blankLeft, blankRight);

  	            timeLeft = 90;
  	            timeStart = timeLeft;

  	            scoreStep = 0;
  	            score = 0;
  	            scoreBase = 0;
  	            scoreTarget = 0;
  	            moveTicks = 0;
  	            recordStreak = 0;
  	            gameOver = false;

  	            if (gameMode == 0)
  	            {
  	                level = levelPick[gameMode];
  	                level = 12;
  	                modeIndex = 0;
  	            }
  	            else if (levelPick[gameMode] == 0)
  	            {
  	                // Mode 1 picks 0, 1 and 2 start at levels 0, 29 and 49 and record into rows 1,
  	                // 2 and 3.
  	                level = 0;
  	                modeIndex = 1;
  	            }
  	            else if (levelPick[gameMode] == 1)
  	            {
  	                level = 29;
  	                modeIndex = 2;
  	            }
  	            else
  	            {
  	                level = 49;
  	                modeIndex = 3;
  	            }

  	            // Cleared for the new run. updateScoreDisplay and submitScore set it again.
  	            newRecord = false;

  	            timerStart = currentTimeMs();

  	            System.gc();
  	            phase++;
  	            break;

  	        case 1:
  	            if (hasElapsed(timerStart, 1000))
  	            {
  	                nextState = 4;
  	            }
  	            break;
  	    }
  	}

		private void drawStartScreen(Graphics g)
  	{
  	    drawSplitImage(g, background);

  	    g.setColor(0xff00);

  	    drawRectAt(g, 2, 7, 114, 106);

  	    g.setFont(BaseCanvas.smallFont);

  	    drawTextAt(g, "异动空间", 59, BaseCanvas.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
  	    drawTextAt(g, "正在打开 !", 59, BaseCanvas.smallFont.getHeight() * 4, Graphics.TOP | Graphics.HCENTER);
  	    drawTextAt(g, "请等待...", 59, BaseCanvas.smallFont.getHeight() * 5, Graphics.TOP | Graphics.HCENTER);
  	}
  	
  	/**
  	 * Phase 0 adds the previous level's time bonus (0 on the first level), caps time at 90,
  	 * carries the score forward, builds the board and picks music. Phase 1 reveals the pieces.
  	 */
  	private void updateDeal()
  	{
  	    switch (phase)
  	    {
  	        case 0:
  	            // The byte cast is safe because updateScoreDisplay caps scoreStep at 90.
  	            timeLeft += (byte)scoreStep;
  	            if (timeLeft > 90) timeLeft = 90;
  	            scoreBase = scoreTarget;
  	            timeStart = timeLeft;
  	            score = scoreTarget;
  	            loadBackground();
  	            // resetLevelState must come first, since it sets the first moveDelay from the
  	            // current level before configureLevel builds the board.
  	            resetLevelState();
  	            configureLevel(level);

  	            // Mode 0 always uses one track. Mode 1 follows the same time bands as
  	            // checkGameOver: below 15, 15 to 39, and 40 or more.
  	            if (gameMode == 0)
  	            {
  	                soundCode = 0x200003;
  	            }
  	            else if (timeLeft < 15)
  	            {
  	                soundCode = 0x200005;
  	            }
  	            else if (timeLeft >= 15 && timeLeft < 40)
  	            {
  	                soundCode = 0x200004;
  	            }
  	            else
  	            {
  	                soundCode = 0x200003;
  	            }

  	            phase++;
  	            break;

  	        case 1:
  	            stateTicks++;

  	            if (stateTicks % 2 == 0) frameCount++;

  	            // Pieces appear one every two frames, since drawDeal draws indices up to
  	            // frameCount. After the last one the board goes live.
  	            if (frameCount > pieceCount)
  	            {
  	                // startPlay moves to state 5 and restarts both play timers, so the first
  	                // countdown and board tick are measured from the end of the deal.
  	                startPlay();
  	                resetInput();
  	            }
  	            break;
  	    }
  	    playSound(soundCode);
  	}
  	/**
  	 * placePieces sorts pieces row by row and left to right within a row, so drawing indices up to
  	 * frameCount reveals them in reading order.
  	 */
  	private void drawDeal(Graphics g)
  	{
  	    drawGrid(g);
  	    drawStatusBar(g);

  	    i = 0;
  	    while (i < pieceCount)
  	    {
  	        if (pieceType[i] != 0 && i <= frameCount) drawPiece(g, pieceType[i], pieceFrame[i], pieceX[i], pieceY[i]);
  	        i++;
  	    }
  	}
  	/**
  	 * Board timers run first, and a game over ends the frame at once because checkGameOver has
  	 * already moved to state 8. Phase 0 installs the soft keys and the second switch handles input
  	 * in the same frame. Action 1 opens the game menu, 2 pauses, 3 to 6 move the cursor and 7
  	 * fires.
  	 */
  	void updatePlay()
		{
		    cursorMoved = false;
		    updateBoardTimers();
		    if (checkGameOver()) return;

		    byte previous;
		    byte best;
		    byte bestBelow;

		    switch (phase)
		    {
		        case 0:
		            setSoftKeys(menuCommand, pauseCommand);
		            phase++;
		    }
		    switch (phase)
		    {
		        case 1:
		            switch (action)
		            {
		                // The game menu returns through nextState 5, which counts as a state
		                // change, so this method starts again at phase 0 and reinstalls its soft
		                // keys.
		                case 1:
		                    nextState = 11;
		                    break;

		                // Pausing sets state directly instead of through nextState, so mainLoop
		                // sees no change, phase survives, and resuming continues play exactly
		                // where it stopped.
		                case 2:
		                    returnState = state;
		                    savedLeft = getSoftKey(true);
		                    savedRight = getSoftKey(false);
		                    state = 14;
		                    nextState = state;
		                    pauseTicks = 0;
		                    setSoftKeys(resumeCommand, blankRight);
		                    return;
		                // Up. With settings[0] at 1 the cursor moves one cell and wraps from row 0
		                // to 4. Otherwise it jumps to the best-weighted piece above it.
		                case 3:
		                    cursorMoved = true;
		                    if ((settings[0] == 1))
                            {
		                        cursorRow--;

		                        if (cursorRow < 0) cursorRow = 4;
		                        cursorColor = pieceColors[0];
		                        selected = pieceCount;

		                        // Setting i to pieceCount ends the search after the first piece
		                        // found in the cell, and the i++ below then steps past the limit.
		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (pieceCol[i] == cursorCol && pieceRow[i] == cursorRow)
                                    {
		                                selected = (byte)i;
		                                i = pieceCount;
		                                if (pieceLinks[selected] % 2 == 0)
		                                cursorColor = pieceColors[1];
		                                else cursorColor = pieceColors[2];
		                            }
		                            i++;
		                        }
		                    }
		                    else
		                    {
		                        // A piece counts only if it is 1 to 4 rows above, giving a table
		                        // row 4 - dy from 3 down to 0. Its table column is 4 plus the
		                        // column offset. With the cursor at column 2, row 3, a piece at
		                        // column 3, row 2 weighs distanceTable[3][5] = 2 and one at column
		                        // 2, row 1 weighs distanceTable[2][4] = 3, so the first wins.
		                        previous = selected;

		                        // 37 is above every table entry, whose largest is 36, so any
		                        // qualifying piece replaces it.
		                        best = 37;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (selected != i && (4 - (cursorRow - pieceRow[i])) >= 0 && (4 - (cursorRow - pieceRow[i])) < 4 && best > distanceTable[4 - (cursorRow - pieceRow[i])][4 + (pieceCol[i] - cursorCol)])
                                    {
		                                best = distanceTable[4 - (cursorRow - pieceRow[i])][4 + (pieceCol[i] - cursorCol)];
		                                selected = (byte)i;
		                            }
		                            i++;
		                        }

		                        // Nothing found above, so the search wraps: it checks rows 4, 3, 2
		                        // and 1 in turn (pieceRow - 1 equal to index2) and stops at the
		                        // first row with a candidate.
		                        if (previous == selected)
                                {
		                            bestBelow = 37;
		                            index2 = 3;

		                            while (index2 >= 0)
		                            {
		                                i = 0;
		                                while (i < pieceCount)
		                                {
		                                    if (selected != i && index2 == pieceRow[i] - 1 && bestBelow > distanceTable[index2][4 + (pieceCol[i] - cursorCol)])
                                            {
		                                        bestBelow = distanceTable[index2][4 + (pieceCol[i] - cursorCol)];
		                                        selected = (byte)i;
		                                    }
		                                    i++;
		                                }
		                                if (selected != previous) break;
		                                else index2--;
		                            }
		                        }

		                        // The cursor snaps onto whichever piece was chosen, so in this
		                        // mode it always sits on a piece.
		                        cursorCol = pieceCol[selected];
		                        cursorRow = pieceRow[selected];
		                    }
		                    playSound(0x100110);
		                    break;
		                // Down mirrors up. The row offset is pieceRow - cursorRow and the column
		                // offset is reversed, so the same table serves both directions.
		                case 4:
		                    cursorMoved = true;

		                    if (settings[0] == 1)
                            {
		                        cursorRow++;
		                        // Wraps row 4 back to 0.
		                        cursorRow %= 5;
		                        cursorColor = pieceColors[0];
		                        selected = pieceCount;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (pieceCol[i] == cursorCol && pieceRow[i] == cursorRow)
                                    {
		                                selected = (byte)i;
		                                i = pieceCount;
		                                if (pieceLinks[selected] % 2 == 0)
		                                cursorColor = pieceColors[1];
		                                else cursorColor = pieceColors[2];
		                            }
		                            i++;
		                        }
		                    }
		                    else
		                    {
		                        previous = selected;
		                        best = 37;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (selected != i && (4 - (pieceRow[i] - cursorRow)) >= 0 && (4 - (pieceRow[i] - cursorRow)) < 4 && best > distanceTable[4 - (pieceRow[i] - cursorRow)][4 + (cursorCol - pieceCol[i])])
                                    {
		                                best = distanceTable[4 - (pieceRow[i] - cursorRow)][4 + (cursorCol - pieceCol[i])];
		                                selected = (byte)i;
		                            }
		                            i++;
		                        }

		                        // The wrap for down checks rows 0, 1, 2 and 3 in turn, because
		                        // index2 equal to 4 - (pieceRow + 1) means row 3 - index2.
		                        if (previous == selected)
                                {
		                            bestBelow = 37;
		                            index2 = 3;

		                            while (index2 >= 0)
		                            {
		                                i = 0;
		                                while (i < pieceCount)
		                                {
		                                    if (selected != i && index2 == (4 - (pieceRow[i] + 1)) && bestBelow > distanceTable[index2][4 + (cursorCol - pieceCol[i])])
                                            {
		                                        bestBelow = distanceTable[index2][4 + (cursorCol - pieceCol[i])];
		                                        selected = (byte)i;
		                                    }
		                                    i++;
		                                }

		                                if (selected != previous) break;
		                                else index2--;
		                            }
		                        }
		                        cursorCol = pieceCol[selected];
		                        cursorRow = pieceRow[selected];
		                    }
		                    
		                    playSound(0x100110);
		                    break;
		                // Left reads the table with the column distance as its row and the row
		                // offset as its column, so the table is used on its side.
		                case 5:
		                    cursorMoved = true;

		                    if ((settings[0] == 1))
                            {
		                        cursorCol--;
		                        if (cursorCol < 0) cursorCol = 4;
		                        cursorColor = pieceColors[0];

		                        selected = pieceCount;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (pieceCol[i] == cursorCol && pieceRow[i] == cursorRow)
                                    {
		                                selected = (byte)i;
		                                i = pieceCount;
		                                if (pieceLinks[selected] % 2 == 0)
		                                cursorColor = pieceColors[1];
		                                else cursorColor = pieceColors[2];
		                            }

		                            i++;
		                        }
		                    }
		                    else
		                    {
		                        previous = selected;

		                        best = 37;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (selected != i && (4 - (cursorCol - pieceCol[i])) >= 0 && (4 - (cursorCol - pieceCol[i])) < 4 && best > distanceTable[4 - (cursorCol - pieceCol[i])][4 + cursorRow - pieceRow[i]])
                                    {
		                                best = distanceTable[4 - (cursorCol - pieceCol[i])][4 + cursorRow - pieceRow[i]];
		                                selected = (byte)i;
		                            }
		                            i++;
		                        }

		                        // The wrap for left checks columns 4, 3, 2 and 1 in turn.
		                        if (previous == selected)
                                {
		                            bestBelow = 37;
		                            
		                            index2 = 3;

		                            while (index2 >= 0)
		                            {
		                                i = 0;
		                                while (i < pieceCount)
		                                {
		                                    if (selected != i && index2 == pieceCol[i] - 1 && bestBelow > distanceTable[index2][4 + cursorRow - pieceRow[i]])
                                            {
		                                        bestBelow = distanceTable[index2][4 + cursorRow - pieceRow[i]];
		                                        selected = (byte)i;
		                                    }
		                                    i++;
		                                }
		                                if (selected != previous) break;
		                                else index2--;
		                            }
		                        }

		                        cursorCol = pieceCol[selected];
		                        cursorRow = pieceRow[selected];
		                    }
		                    playSound(0x100110);
		                    break;
		                // Right mirrors left. Its wrap checks columns 0, 1, 2 and 3 in turn.
		                case 6:
		                    cursorMoved = true;
		                    if (settings[0] == 1)
                            {
		                        cursorCol++;
		                        // Wraps column 4 back to 0.
		                        cursorCol %= 5;
		                        cursorColor = pieceColors[0];
		                        selected = pieceCount;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (pieceCol[i] == cursorCol && pieceRow[i] == cursorRow)
                                    {
		                                selected = (byte)i;
		                                i = pieceCount;
		                                if (pieceLinks[selected] % 2 == 0)
		                                cursorColor = pieceColors[1];
		                                else cursorColor = pieceColors[2];
		                            }
		                            i++;
		                        }
		                    }
		                    else
		                    {
		                        previous = selected;
		                        best = 37;

		                        i = 0;
		                        while (i < pieceCount)
		                        {
		                            if (selected != i && (4 - (pieceCol[i] - cursorCol)) >= 0 && (4 - (pieceCol[i] - cursorCol)) < 4 && best > distanceTable[4 - (pieceCol[i] - cursorCol)][4 - cursorRow + pieceRow[i]])
                                    {
		                                best = distanceTable[4 - (pieceCol[i] - cursorCol)][4 - cursorRow + pieceRow[i]];
		                                selected = (byte)i;
		                            }
		                            i++;
		                        }
		                        if (previous == selected)
                                {
		                            bestBelow = 37;
		                            index2 = 3;

		                            while (index2 >= 0)
		                            {
		                                i = 0;
		                                while (i < pieceCount)
		                                {
		                                    if (selected != i && index2 == (4 - (pieceCol[i] + 1)) && bestBelow > distanceTable[index2][4 - cursorRow + pieceRow[i]])
                                            {
		                                        bestBelow = distanceTable[index2][4 - cursorRow + pieceRow[i]];
		                                        selected = (byte)i;
		                                    }
		                                    i++;
		                                }
		                                if (selected != previous) break;
		                                else index2--;
		                            }
		                        }
		                        cursorCol = pieceCol[selected];
		                        cursorRow = pieceRow[selected];
		                    }
		                    playSound(0x100110);
		                    break;
		                // Firing needs a piece under the cursor. In free movement the cursor can
		                // rest on an empty cell, where selected equals pieceCount.
		                case 7:
		                    if (selected >= pieceCount) return;
		                    nextState = 6;
		                    break;
		            }
		            break;
		    }
		}


  	/**
  	 * Called every frame in states 5 and 6. It runs four timers on the clock: a 100 animation
  	 * step, a 500 flash trigger, the moveDelay board tick, and a 50 flash step.
  	 */
  	void updateBoardTimers()
  	{
  	    int changed = 0;
  	    if (hasElapsed(animTime, 100))
  	    {
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            if (pieceType[i] == 1)
                {
  	                // Coin and stage-4 sprites cycle 6 frames and stage 5 cycles 8. Stage 3 is a
  	                // single image.
  	                pieceFrame[i] = (byte)((pieceFrame[i] + 1) % 6);
  	            }
  	            else if (pieceType[i] == 4)
  	            {
  	                pieceFrame[i] = (byte)((pieceFrame[i] + 1) % 6);
  	            }
  	            else if (pieceType[i] == 5)
  	            {
  	                pieceFrame[i] = (byte)((pieceFrame[i] + 1) % 8);
  	            }
  	            i++;
  	        }
  	        // The target highlight cycles 4 frames.
  	        targetFrame = (byte)((targetFrame + 1) % 4);
  	        animTime = currentTimeMs();
  	    }
  	    if (hasElapsed(flashTime, 500))
  	    {
  	        flashTime = currentTimeMs();
  	        flashing = true;
  	    }
  	    // The first tick uses the moveDelay set by resetLevelState, and each tick recomputes it
  	    // for the next one. In mode 0, level 5 gives 3160, level 20 gives 2670, level 40 gives
  	    // 2180, and level 70 gives 1900 - 700 = 1200, the floor.
  	    if (hasElapsed(tickTime, moveDelay))
  	    {
  	        int empty = 0;
  	        int blocked = 0;
  	        int tries = 10;

  	        if (gameMode == 0)
  	        {
  	            if (level >= 0 && level < 9)
  	            {
  	                moveDelay = 3360 - level * 40;
  	            }
  	            if (level >= 9 && level < 29)
  	            {
  	                moveDelay = 3270 - level * 30;
  	            }
  	            if (level >= 29 && level < 59)
  	            {
  	                moveDelay = 2980 - level * 20;
  	            }
  	            if (level >= 59)
  	            {
  	                moveDelay = 1900 - level * 10;
  	            }
  	            if (moveDelay < 1200) moveDelay = 1200;
  	        }
  	        else
  	        {
  	            // In mode 1, level 49 gives 3000 - 1470 = 1530. From level 60 on the floor of 1200
  	            // applies.
  	            moveDelay = 3000 - level * 30;
  	            if (moveDelay < 1200) moveDelay = 1200;
  	        }
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            if (pieceType[i] == 0) empty++;
  	            if (pieceType[i] == 3) blocked++;
  	            i++;
  	        }
  	        // A board where every piece is in the final stage gets no advance and no new target.
  	        if (blocked != pieceCount)
  	        {
  	            if (targetPiece >= 0)
  	            {
  	                // The targeted piece advances one step. Empty becomes a coin and remaining
  	                // rises; a coin becomes 5, 5 becomes 4, and 4 becomes 3, which is final.
  	                // targetPiece -1 means no target.
  	                switch (pieceType[targetPiece])
  	                {
  	                    case 0:
  	                        pieceType[targetPiece] = 1;
  	                        remaining++;
  	                        break;
  	                    case 1:
  	                        pieceType[targetPiece] = 5;
  	                        pieceFrame[targetPiece] = 0;
  	                        break;
  	                    case 4:
  	                        pieceType[targetPiece] = 3;
  	                        pieceFrame[targetPiece] = 0;
  	                        blocked++;
  	                        break;
  	                    case 5:
  	                        pieceType[targetPiece] = 4;
  	                        pieceFrame[targetPiece] = 0;
  	                        break;
  	                }
  	                empty--;
  	                changed = 1;
  	            }
  	            // Next target. When empty pieces exist, roll 0 to 100 against level + 10, capped
  	            // at 60. At level 20 the chance is 30, so 70 of the 101 rolls (31 to 100) pick an
  	            // empty piece and the rest pick any piece not yet in the final stage. Each pick
  	            // tries 10 random indices, then falls back to the first match by index.
  	            if (blocked < pieceCount)
  	            {
  	                if (empty > 0)
  	                {
  	                    int roll = Math.abs((random.nextInt()) % 101);
  	                    int chance = level + 10;
  	                    if (chance > 60) chance = 60;

  	                    if (roll > chance)
  	                    {
  	                        while (tries > 0)
  	                        {
  	                            targetPiece = (byte)Math.abs((random.nextInt()) % pieceCount);
  	                            if (pieceType[targetPiece] == 0) break;
  	                            tries--;
  	                        }
  	                        if (tries <= 0)
  	                        {
  	                            i = 0;
  	                            while (i < pieceCount)
  	                            {
  	                                if (pieceType[i] == 0)
  	                                {
  	                                    targetPiece = (byte)i;
  	                                    i = pieceCount;
  	                                }
  	                                i++;
  	                            }
  	                        }
  	                    }
  	                    else
  	                    {
  	                        while (tries > 0)
  	                        {
  	                            targetPiece = (byte)Math.abs((random.nextInt()) % pieceCount);
  	                            if (pieceType[targetPiece] != 3) break;
  	                            tries--;
  	                        }
  	                        if (tries <= 0)
  	                        {
  	                            i = 0;
  	                            while (i < pieceCount)
  	                            {
  	                                if (pieceType[i] != 3)
  	                                {
  	                                    targetPiece = (byte)i;
  	                                    i = pieceCount;
  	                                }
  	                                i++;
  	                            }
  	                        }
  	                    }
  	                }
  	                else
  	                {
  	                    while (tries > 0)
  	                    {
  	                        targetPiece = (byte)Math.abs((random.nextInt()) % pieceCount);
  	                        if (pieceType[targetPiece] != 3) break;
  	                        tries--;
  	                    }
  	                    if (tries <= 0)
  	                    {
  	                        i = 0;
  	                        while (i < pieceCount)
  	                        {
  	                            if (pieceType[i] != 3)
  	                            {
  	                                targetPiece = (byte)i;
  	                                i = pieceCount;
  	                            }
  	                            i++;
  	                        }
  	                    }
  	                }
  	                targetFrame = 0;
  	            }
  	            else
  	            {
  	                // Reached when this tick's advance made the last piece final, so nothing is
  	                // left to target.
  	                targetPiece = -1;
  	            }
  	        }
  	        if (gameMode == 0)
  	        {
  	            // filledCount counts the non-empty pieces, as updateMove does for
  	            // its clear test.
  	            filledCount = pieceCount;
  	            i = 0;
  	            while (i < pieceCount)
  	            {
  	                if (pieceType[i] == 0) filledCount--;
  	                i++;
  	            }
  	            // Health drain per tick is about a tenth of the share of pieces filled, rounded
  	            // up, with at least 8 as the divisor. 3 filled of 6 gives 300 / 8 = 37, so (37 +
  	            // 9) / 10 = 4. A full board of 12 gives 10.
  	            byte healthBefore = health;
  	            byte divisor = pieceCount;
  	            if (divisor < 8) divisor = 8;
  	            health -= (filledCount * 100 / divisor + 9) / 10;
  	            if (health <= 0)
  	            {
  	                health = 0;
  	                gameOver = true;
  	            }
  	            // Music changes only on the tick where health drops below 61 or below 31.
  	            if (health < 31 && healthBefore > 30)
  	                soundCode = 0x200005;
  	            else if (health < 61 && healthBefore > 60)
  	                soundCode = 0x200004;
  	        }
  	        // Pieces in stages 3, 4 or 5 do not count as active. When none remain, the game ends.
  	        activeCount = pieceCount;
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            if (pieceType[i] == 3 || pieceType[i] == 4 || pieceType[i] == 5)
  	                activeCount--;
  	            i++;
  	        }
  	        if (activeCount == 0)
  	            gameOver = true;
  	        tickTime = currentTimeMs();
  	    }
  	    // A flash runs four 50-unit steps and then waits for the next 500-unit trigger. Each step
  	    // ramps the cursor colour by a fixed amount and resets it to the parity colour once it
  	    // passes a limit.
  	    if (flashing && hasElapsed(flashStart, 50))
  	    {
  	        flashStart = currentTimeMs();
  	        flashFrame++;
  	        if (flashFrame >= 4)
  	        {
  	            flashFrame = 0;
  	            flashing = false;
  	        }
  	        if (selected < pieceCount)
  	        {
  	            if (pieceLinks[selected] % 2 == 0)
  	            {
  	                cursorColor += 2516556;
  	                if (cursorColor >= 10092492)
  	                    cursorColor = pieceColors[1];
  	            }
  	            else
  	            {
  	                cursorColor += 2037287;
  	                if (cursorColor >= 16548092)
  	                    cursorColor = pieceColors[2];
  	            }
  	        }
  	    }
  	    // Replays the current background code every frame. An extra sound marks a tick that
  	    // advanced a piece.
  	    playSound(soundCode);
  	    if (changed != 0)
  	    {
  	        playSound(0x10010c);
  	    }
  	}
  	/**
  	 * In states 7 and 8 a banner is centred at (59, 57). images[6] shows when the board is clear.
  	 * images[19] shows when health and active pieces remain but time is 0. images[8] shows
  	 * otherwise. Since mode 0 never counts time down, a mode 0 game with health and active pieces
  	 * left shows no banner.
  	 */
  	private void drawBoard(Graphics g)
  	{
  	    drawGrid(g);
  	    drawStatusBar(g);
  	    drawSelectionLinks(g);
  	    drawPieces(g);
  	    if (state == 7 || state == 8)
  	    {
  	        if (filledCount <= 0)
  	            drawImageAt(g, images[6], 59, 57, Graphics.HCENTER | Graphics.VCENTER);
  	        else if (health > 0 && activeCount > 0)
  	        {
  	            if (timeLeft <= 0)
  	                drawImageAt(g, images[19], 59, 57, Graphics.HCENTER | Graphics.VCENTER);
  	        }
  	        else
  	            drawImageAt(g, images[8], 59, 57, Graphics.HCENTER | Graphics.VCENTER);
  	    }
  	}
  	/**
  	 * Phase 0 decides the move. A coin under the cursor is spent and fired at its links (mode 0).
  	 * An empty piece with linked coins draws them in (mode 1). Anything else returns to play
  	 * without a move. frameCount here counts the linked coins.
  	 */
  	private void updateMove()
  	{
  	    updateBoardTimers();
  	    if (checkGameOver())
  	        return;
  	    switch (phase)
  	    {
  	        case 0:
  	            if (pieceLinks[selected] % 2 == 0)
  	                cursorColor = pieceColors[1];
  	            else
  	                cursorColor = pieceColors[2];
  	            frameCount = 0;
  	            // Pieces in stages 3, 4 or 5 cannot be used, so the move is cancelled without
  	            // cost.
  	            if (pieceType[selected] != 1)
  	            {
  	                if (pieceType[selected] != 0)
  	                {
  	                    nextState = 5;
  	                    break;
  	                }
  	                dropMode = 1;
  	                i = 0;
  	                while (i < pieceCount)
  	                {
  	                    if (linked[selected][i] && pieceType[i] == 1)
  	                        frameCount++;
  	                    i++;
  	                }
  	                if (frameCount == 0)
  	                {
  	                    nextState = 5;
  	                    break;
  	                }
  	                applyCoinMove(1);
  	            }
  	            else
  	            {
  	                dropMode = 0;
  	                frameCount = 1;
  	                // The coin is cleared before applyCoinMove runs its setup, so the spent piece
  	                // shows empty from the first frame.
  	                pieceType[selected] = 0;
  	                applyCoinMove(0);
  	            }
  	            // Falls into phase 1, so the flights take their first step in this same frame.
  	            phase++;
  	        case 1:
  	            // Flights advance each frame until applyCoinMove reports every slot settled.
  	            if (dropMode == 0)
  	            {
  	                if (applyCoinMove(0))
  	                    phase++;
  	            }
  	            else if (applyCoinMove(1))
  	            {
  	                phase++;
  	            }
  	            break;
  	        // After a move, empty pieces get a fresh random frame (0 or 1) and filledCount is
  	        // recounted. A cleared board ends the level.
  	        case 2:
  	            moveTicks++;
  	            filledCount = pieceCount;
  	            i = 0;
  	            while (i < pieceCount)
  	            {
  	                if (pieceType[i] == 0)
  	                {
  	                    filledCount--;
  	                    pieceFrame[i] = (byte)Math.abs((random.nextInt()) % 2);
  	                }
  	                i++;
  	            }
  	            if (filledCount == 0)
  	            {
  	                // Turning the board off hides the target highlight on the result screen.
  	                boardActive = false;
  	                finishedLevel = level;
  	                nextState = 7;
  	                resetInput();
  	                break;
  	            }
  	            if (gameMode == 0 && frameCount != 0)
  	            {
  	                byte healthBefore = health;
  	                if (level / 10 > 3)
  	                {
  	                    int cap = 3;
  	                }
  	                if (health < 31 && healthBefore > 30)
  	                    soundCode = 0x200005;
  	                else if (health < 61 && healthBefore > 60)
  	                    soundCode = 0x200004;
  	            }
  	            // Every finished move returns to play, where mainLoop's reset puts updatePlay back
  	            // at phase 0.
  	            nextState = 5;
  	            break;
  	    }

  	    playSound(soundCode);
  	}
  	/**
  	 * Result sequence on the clock. Phase 0 computes totals, phase 1 waits 1500 and advances the
  	 * level, phase 2 waits 200, phase 3 reveals a row every 500 with a click for the first three,
  	 * and phase 4 waits for action 1 or 7, which leads to state 15.
  	 */
  	private void updateScoreDisplay()
  	{
  	    if (phase > 0)
  	    {
  	        playSound(0x200006);
  	    }
		    switch (phase)
		    {
		        case 0:
		            if (gameMode == 0)
		            {
		                soundCode = 0x200003;
		            }
		            // End bonus is health × bestStreak × 10. Score 1200 with health 45 and best
		            // streak 3 gives 1200 + 1350 = 2550. Mode 1 never drains health, so there it
		            // is 100 × bestStreak × 10.
		            scoreTarget = score + health * bestStreak * 10;
		            // Raising settings[8] keeps the highest level reached available as the
		            // level-pick limit after a restart.
		            if (gameMode == 0 && level > settings[gameMode + 8])
		            {
		                settings[8] = level;
		                saveRecord((byte)1);
		            }
		            if (bestStreak > recordStreak)
		            {
		                recordStreak = bestStreak;
		            }
		            // Only marks the run as a top-five candidate. The tables are written when the
		            // run is submitted.
		            if (findScoreSlot(scoreTarget) >= 0)
		            {
		                newRecord = true;
		            }
		            // Adding 1 to timeStart avoids dividing by zero below when no time was used,
		            // which is always the case in mode 0.
		            if (timeStart == timeLeft)
		            {
		                timeStart++;
		            }
		            // Time bonus in thousandths, with integer division in each part. 10 moves in
		            // 30 time units give 20000 * 10 / 30 = 6666. maxLinks 5, 600 points and level
		            // 2 give 2 * 5 * 600 / 3 = 2000. The total 8666 / 1000 is 8.
		            scoreStep = (20000 * moveTicks / (timeStart - timeLeft) + 2 * maxLinks * (scoreTarget - scoreBase) / (level + 1)) / 1000;
		            if (scoreStep > 90)
		            {
		                scoreStep = 90;
		            }
		            setSoftKeys(blankLeft, blankRight);
		            timerStart = currentTimeMs();
		            phase++;
		            break;
		        case 1:
		            if (hasElapsed(timerStart, 1500))
		            {
		                if (level < 98)
		                {
		                    level++;
		                }
		                if (gameMode == 0)
		                {
		                    // In mode 0 the level pick follows play, so the level menu offers the
		                    // level just reached.
		                    levelPick[gameMode] = level;
		                }
		                rowStep = 0;
		                stateTicks = 0;
		                timerStart = currentTimeMs();
		                phase++;
		            }
		            break;
		        case 2:
		            if (hasElapsed(timerStart, 200))
		            {
		                timerStart = currentTimeMs();
		                resetInput();
		                phase++;
		            }
		            break;
		        case 3:
		            if (hasElapsed(timerStart, 500))
		            {
		                // Rows 1 to 3 each appear with a click. The fourth step shows no new row
		                // and opens the continue key.
		                if (rowStep < 3)
		                {
		                    playSound(0x100111);
		                }
		                timerStart = currentTimeMs();
		                rowStep++;
		                if (rowStep >= 4)
		                {
		                    resetInput();
		                    setSoftKeys(continueCommand, blankRight);
		                    phase++;
		                }
		            }
		            break;
		        case 4:
		            stateTicks++;
		            switch (action)
		            {
		                // Continue stops sound and goes to the download prompt rather than dealing
		                // the next level.
		                case 1:
		                case 7:
		                    stopAllSound();
		                    nextState = 15;
		                    resetInput();
		                    return;
		                default:
		                    return;
		            }
		    }
  	}

  	/**
  	 * Phases up to 1 still show the board and its banner. After that a bordered panel shows rows
  	 * up to rowStep: score, health bonus and total in mode 0; time left, points gained, time used,
  	 * time bonus and the new time and total in mode 1.
  	 */
  	private void drawResult(Graphics g)
  	{
  	    if (phase <= 1)
  	    {
  	        drawBoard(g);
  	        return;
  	    }

  	    int y = 2;

  	    drawSplitImage(g, background);

  	    // The top border stops 6 pixels either side of the title so the title image fits in the
  	    // gap.
  	    int titleWidth = images[11].getWidth() + 12;
  	    g.setColor(65280);
  	    drawLineAt(g, 2, 7, 59 - titleWidth / 2 - 6, 7);
  	    drawLineAt(g, 59 + titleWidth / 2 + 6, 7, 116, 7);
  	    drawLineAt(g, 2, 7, 2, 113);
  	    drawLineAt(g, 2, 113, 116, 113);
  	    drawLineAt(g, 116, 7, 116, 113);
  	    int titleX = 59 - titleWidth / 2;
  	    drawImageAt(g, images[11], titleX - 2, y - 2, Graphics.LEFT | Graphics.TOP);
  	    // Level numbers are shown one-based, in two fixed digits.
  	    drawNumber(g, finishedLevel + 1, titleX + images[11].getWidth(), y + 8 - 6, 2);
  	    if (gameMode == 0)
  	    {
  	        if (rowStep > 0)
  	        {
  	            int x = 7;
  	            y += 14;
  	            drawImageAt(g, images[17], x, y - 3, Graphics.LEFT | Graphics.TOP);
  	            x += images[17].getWidth() + 6;
  	            drawNumber(g, score, x, y + 8 - 6, 8);
  	            y += 10;
  	            g.setColor(39321);
  	            drawLineAt(g, 7, y, 111, y);
  	        }
  	        if (rowStep > 1)
  	        {
  	            y += 2;
  	            drawImageAt(g, images[4], 0, y - 1, Graphics.LEFT | Graphics.TOP);
  	            int x = 7;
  	            y += 10;
  	            x += images[14].getWidth() + 2;
  	            // The health bar is drawn against 100, and its colour bands come from
  	            // drawProgressBar's mode 0 thresholds.
  	            drawProgressBar(g, x, y + 8 - images[22].getHeight(), health, 100);
  	            x += images[22].getWidth() + 2;
  	            drawNumber(g, health, x, y + 8 - 6, 3);
  	            y += 10;
  	            drawSymbol(g, 'x', x - 12, y + 8 - 6);
  	            drawNumber(g, bestStreak, x + 6, y + 8 - 6, 2);
  	            y += 10;
  	            drawSymbol(g, 'x', x - 12, y + 8 - 6);
  	            drawNumber(g, 10, x + 6, y + 8 - 6, 2);
  	            int margin = 22;
  	            y += 10;
  	            g.setColor(39321);
  	            drawLineAt(g, margin, y, 118 - margin, y);
  	            int plusX = 29;
  	            y += 2;
  	            drawSymbol(g, '+', plusX, y);
  	            drawNumber(g, health * bestStreak * 10, plusX + 12, y, 8);
  	            y += 8;
  	            g.setColor(39321);
  	            drawLineAt(g, 7, y, 111, y);
  	        }
  	        if (rowStep > 2)
  	        {
  	            y += 2;
  	            drawImageAt(g, images[16], -3, y, Graphics.LEFT | Graphics.TOP);
  	            y += 10;
  	            drawImageAt(g, images[17], 17, y + 5, Graphics.LEFT | Graphics.TOP);
  	            int x = 7 + images[17].getWidth() + 48 + 3;
  	            drawNumber(g, scoreTarget, x - 48 + 10, y + 8 - 6 + 5, 8);
  	            int rank = scoreTarget / 20000;
  	            if (rank < 0) rank = 0;
  	            if (rank > TextTables.roleNames.length - 1) rank = TextTables.roleNames.length - 1;
  	            y += 10;
  	            g.setColor(65535);
  	        }
  	    }
  	    else
  	    {
  	        if (rowStep > 0)
  	        {
  	            int x = 7;
  	            y += 14;
  	            drawImageAt(g, images[18], x, y - 3, Graphics.LEFT | Graphics.TOP);
  	            x += images[18].getWidth() + 2;
  	            drawProgressBar(g, x, y + 8 - images[22].getHeight(), timeLeft, 90);
  	            x += images[22].getWidth() + 2;
  	            drawNumber(g, timeLeft, x, y + 8 - 6, 3);
  	            y += 10;
  	            g.setColor(39321);
  	            drawLineAt(g, 7, y, 111, y);
  	        }
  	        if (rowStep > 1)
  	        {
  	            y += 2;
  	            drawImageAt(g, images[4], 0, y, Graphics.LEFT | Graphics.TOP);
  	            int x = 46;
  	            y += 10;
  	            drawNumber(g, scoreTarget - scoreBase, x + 6, y + 8 - 6, 8);
  	            y += 10;
  	            drawNumber(g, timeStart - timeLeft, x + 42, y + 8 - 6, 2);
  	            int margin = 22;
  	            y += 10;
  	            g.setColor(39321);
  	            drawLineAt(g, margin - 6, y, 118 - margin + 6, y);
  	            int plusX = 34;
  	            y += 2;
  	            drawSymbol(g, '+', plusX + 48, y);
  	            drawNumber(g, scoreStep, plusX + 54, y, 2);
  	            y += 8;
  	            g.setColor(39321);
  	            drawLineAt(g, 7, y, 111, y);
  	        }
  	        if (rowStep > 2)
  	        {
  	            y += 2;
  	            drawImageAt(g, images[16], -3, y, Graphics.LEFT | Graphics.TOP);
  	            int x = 7;
  	            y += 10;
  	            drawImageAt(g, images[18], x, y + 7, Graphics.LEFT | Graphics.TOP);
  	            x += images[18].getWidth() + 2;
  	            // The new time shown is timeLeft + scoreStep capped at 90, the same value
  	            // updateDeal will compute.
  	            drawProgressBar(g, x, y + 8 - images[22].getHeight() + 7, timeLeft + scoreStep > 90 ? 90 : timeLeft + scoreStep, 90);
  	            x += images[22].getWidth() + 2;
  	            drawNumber(g, timeLeft + scoreStep > 90 ? 90 : timeLeft + scoreStep, x, y + 8 - 6 + 7, 3);
  	            y += 10;
  	            drawImageAt(g, images[17], 7, y + 10, Graphics.LEFT | Graphics.TOP);
  	            int scoreX = 7 + images[17].getWidth() + 48 + 3;
  	            drawNumber(g, scoreTarget, scoreX - 48, y + 8 - 6 + 10, 8);
  	            int rank = scoreTarget / 20000;
  	            if (rank < 0) rank = 0;
  	            if (rank > TextTables.roleNames.length - 1) rank = TextTables.roleNames.length - 1;
  	            y += 10;
  	        }
  	    }
  	}
	/**
	 * Phase 0 stamps the time and falls through no further. Phase 1 vibrates for 1000 and falls
	 * into phase 2, which waits 2000 clock units while the board stays visible. Phase 3 plays the
	 * record or plain sound and falls into phase 4, where action 7 or 2 returns to the intro.
	 */
	private void updateGameOverWait()
	{
	    switch (phase)
	    {
	        case 0:
	            timerStart = currentTimeMs();
	            setSoftKeys(blankLeft, blankRight);
	            phase++;
	            break;
	        case 1:
	            startVibration(1000);
	            phase++;
	        case 2:
	            if (hasElapsed(timerStart, 2000))
	            {
	                loadBackground();
	                setSoftKeys(blankRight, homeCommand);
	                phase++;
	            }
	            break;
	        case 3:
	            if (!newRecord)
	            {
	                playSound(0x107);
	            }
	            else
	            {
	                playSound(0x108);
	            }
	            phase++;
	        case 4:
	            stateTicks++;
	            if (action != 7 && action != 2) break;
	            nextState = 1;
	            resetInput();
	            break;
	    }
	}

	/**
	 * Phases up to 2 keep the board and banner on screen. After that the score is shifted right by
	 * half the width of images[13] when there is no new record. Mode 0 also names a rank,
	 * scoreTarget / 20000 clamped to the table, so 45000 gives rank 2.
	 */
	private void drawGameOverScreen(Graphics g)
	{
	    if (phase <= 2)
	    {
	        drawBoard(g);
	        return;
	    }
	    int offset = 0;
	    if (!newRecord)
	    {
	        offset = images[13].getWidth() / 2;
	    }

	    drawSplitImage(g, background);

	    int titleWidth = images[9].getWidth() + 12;

	    g.setColor(65280);
	    drawLineAt(g, 2, 7, 2, 113);
	    drawLineAt(g, 2, 113, 116, 113);
	    drawLineAt(g, 116, 7, 116, 113);
	    drawLineAt(g, 2, 7, 59 - titleWidth / 2, 7);
	    drawLineAt(g, 59 + titleWidth / 2, 7, 116, 7);

	    drawImageAt(g, images[9], 59, 2, Graphics.HCENTER | Graphics.TOP);
	    drawTextAt(g, "异动空间", 59, 12 * 2, Graphics.HCENTER | Graphics.TOP);
	    drawImageAt(g, images[17], 7 + offset, 12 * 5, Graphics.LEFT | Graphics.TOP);
	    int scoreX = 7 + offset + images[17].getWidth() + 3;
	    drawNumber(g, score, scoreX, 12 * 5 + 2, 8);
	    if (gameMode == 0)
	    {
	        int rank = scoreTarget / 20000;
	        if (rank < 0) rank = 0;
	        if (rank > TextTables.roleNames.length - 1) rank = TextTables.roleNames.length - 1;
	        drawTextAt(g, "异动空间 " + TextTables.roleNames[rank], 59, 12 * 7, Graphics.HCENTER | Graphics.TOP);
	    }
	}
	/**
	 * Phase 0 builds seven items and phase 1 handles them. Item 0 requests the download page and
	 * exits. Item 1 opens the level pick. Item 2 shows the blocked notice. Items 3 to 5 open
	 * settings, records and help. Item 6 asks to quit. Action 2 goes back to the intro.
	 */
	private void updateTitleMenu()
  	{
		    stateTicks = (stateTicks + 1) % 20;
		    playSound(0x200002);
		    switch (phase)
		    {
		        case 0:
		            menu.hideAll();
		            menu.setTitle("异动空间");
		            menuItems[0].setItem("完整版下载", 0, true);
		            menuItems[1].setItem(TextTables.modeNames[0], 0, true);
		            menuItems[2].setItem(TextTables.modeNames[1], 0, true);
		            menuItems[3].setItem("设置", 0, true);
		            menuItems[4].setItem("纪录", 0, true);
		            menuItems[5].setItem("帮助", 0, true);
		            menuItems[6].setItem("退出", 0, true);
		            menu.setSelectedIndex(0);
		            loadBackground();
		            menu.setBackground(background);
		            needsRepaint = 0;
		            dialogState = 0;
		            setSoftKeys(selectCommand, backCommand);
		            phase++;
		            break;
		        case 1:
		            if (dialogState == 0)
		            {
		                switch (action)
		                {
		                    case 1:
		                    case 7:
		                        {
		                            byte choice = (byte)menu.getSelectedIndex();
		                            playSound(0x100111);
		                            switch (choice)
		                            {
		                                case 0:
		                                    try
		                                    {
		                                        if (((MIDlet) app).platformRequest("http://games.example/Game/Game.jsp?companyID=partner&gameID=topolon&mobileType=N7260")) app.exit();
		                                        else app.exit();
		                                    }
		                                    catch (Exception ex)
		                                    {
		                                    }
		                                    break;
		                                case 1:
		                                    // gameMode takes the item index, which is 1 on this
		                                    // path.
		                                    gameMode = choice;
		                                    nextState = 2;
		                                    break;
		                                case 2:
		                                    blockedTicks = 10;
		                                    break;
		                                case 3:
		                                    // Recording the title menu as lastState also enables
		                                    // the clear-records item on the settings screen.
		                                    lastState = state;
		                                    nextState = 12;
		                                    break;
		                                case 4:
		                                    nextState = 10;
		                                    break;
		                                case 5:
		                                    lastState = state;
		                                    nextState = 13;
		                                    break;
		                                case 6:
		                                    dialogState = 1;
		                                    setSoftKeys(yesCommand, noCommand);
		                                    break;
		                            }
		                            break;
		                        }
		                    case 2:
		                        nextState = 1;
		                        resetInput();
		                        return;
		                    // Actions 3 and 4 move the list selection with view keys 2 and 3.
		                    case 3:
		                        playSound(0x100110);
		                        menu.handleKey((byte)2);
		                        break;
		                    case 4:
		                        playSound(0x100110);
		                        menu.handleKey((byte)3);
		                        break;
		                }
		            }
		            else if (dialogState == 1)
		            {
		                // Quit confirmation: action 1 leads to state 127 and action 2 restores the
		                // menu and its soft keys.
		                switch (action)
		                {
		                    case 1:
		                        playSound(0x100111);
		                        nextState = 127;
		                        break;
		                    case 2:
		                        dialogState = 0;
		                        needsRepaint = 1;
		                        setSoftKeys(selectCommand, backCommand);
		                        break;
		                }
		            }
		            break;
		    }
  	}

  	/**
  	 * The list view paints in three passes, numbered 0 to 2.
  	 */
  	private void drawMenuItems(Graphics g)
  	{
  	    menu.paint(g, 0);
  	    menu.paint(g, 1);
  	    menu.paint(g, 2);
  	}

private void drawTitleMenu(Graphics g)
    {
        drawMenuItems(g);
        drawBlockedNotice(g);
    }
    /**
     * Opening records resets modeIndex to 0, and left and right cycle through all four rows.
     * updateStartBoard sets modeIndex again before any score is recorded.
     */
    void updateRecords()
    {
      playSound(0x200002);

      switch (phase)
      {
          case 0:
              modeIndex = 0;
              loadBackground();

              setSoftKeys(blankLeft, backCommand);
              phase++;
              break;

          case 1:
              switch (action)
              {
                  case 2:
                      nextState = 9;
                      resetInput();
                      return;
                  case 5:
                      // Adding 4 before the modulo makes 0 wrap to 3 instead of going negative.
                      modeIndex = (byte)((modeIndex - 1 + 4) % 4);
                      playSound(0x100110);
                      return;
                  case 6:
                      modeIndex = (byte)((modeIndex + 1) % 4);
                      playSound(0x100110);
                      return;
                  default:
                      return;
              }
      }
    }

    /**
     * Draws the panel for modeIndex. Row 0 is titled with mode name 0 and rows 1 to 3 with mode
     * name 1 plus a difficulty label. Entry 1 shows its rank line and entries 2 to 5 follow.
     * Levels are drawn plus one, so the -1 that resetScores stores shows as 0.
     */
    private void drawRecords(Graphics g)
    {
        g.setFont(BaseCanvas.smallFont);
        drawSplitImage(g, background);

        int titleWidth = images[15].getWidth() + 12;
        g.setColor(65280);

        drawLineAt(g, 2, 7, 59 - titleWidth / 2, 7);
        drawLineAt(g, 59 + titleWidth / 2, 7, 116, 7);
        drawLineAt(g, 2, 7, 2, 113);
        drawLineAt(g, 2, 113, 116, 113);
        drawLineAt(g, 116, 7, 116, 113);
        drawImageAt(g, images[15], 59, 2, Graphics.HCENTER | Graphics.TOP);
        int top = 12;
        index2 = modeIndex == 0 ? 0 : 1;
        drawTextAt(g, TextTables.modeNames[index2], 59, top + 4, Graphics.TOP | Graphics.HCENTER);
        // Half the width of the name plus two spaces puts the arrows just outside the text on
        // either side.
        int arrowOffset = BaseCanvas.smallFont.stringWidth(TextTables.modeNames[index2] + "  ") / 2;
        int arrowY = top + BaseCanvas.smallFont.getHeight() / 2;
        g.setColor(0xffffff);
        drawArrowhead(g, 59 - arrowOffset, arrowY - 2 + 4, 59 - arrowOffset, arrowY + 2 + 4, true, false);
        drawArrowhead(g, 59 + arrowOffset, arrowY - 2 + 4, 59 + arrowOffset, arrowY + 2 + 4, true, true);
        if (modeIndex == 0)
        {
            int y = top + (BaseCanvas.smallFont.getHeight() + 2);
            g.setColor(65440);
            drawLineAt(g, 7, y + 3, 7 + 104, y + 3);
            y += 2;
            y += 10;
            drawNumber(g, 1, 7, y, 1);
            drawNumber(g, bestScores[modeIndex][0], 7 + 12, y, 8);
            drawNumber(g, bestLevels[modeIndex][0] + 1, 7 + 60 + images[11].getWidth() - 12, y, 2);
            drawNumber(g, bestBonus[modeIndex][0], 7 + 78 + images[5].getWidth() - 12 - 3, y, 2);
            y += 10;
            int rank = bestScores[modeIndex][0] / 20000;

            if (rank < 0) rank = 0;
            if (rank > TextTables.roleNames.length - 1) rank = TextTables.roleNames.length - 1;
            g.setColor(65280);
            drawTextAt(g, "异动空间 " + TextTables.roleNames[rank], 59, y, Graphics.HCENTER | Graphics.TOP);
            int rowY = y + (BaseCanvas.smallFont.getHeight() + 2);
            g.setColor(41088);
            drawLineAt(g, 7, rowY, 7 + 104, rowY);
            rowY -= 2;
            index3 = 1;
            while (index3 < 5)
            {
                rowY += 10;
                drawNumber(g, index3 + 1, 7, rowY, 1);
                drawSymbol(g, ':', 7 + 6, rowY);
                drawNumber(g, bestScores[modeIndex][index3], 7 + 12, rowY, 8);
                drawNumber(g, bestLevels[modeIndex][index3] + 1, 7 + 60 + images[11].getWidth() - 12, rowY, 2);
                drawNumber(g, bestBonus[modeIndex][index3], 7 + 78 + images[5].getWidth() - 12 - 3, rowY, 2);
                index3++;
            }
            return;
        }
        int labelY = top + (BaseCanvas.smallFont.getHeight() + 2);
        g.setColor(65280);
        drawTextAt(g, "-" + TextTables.levelNames[modeIndex - 1] + "-", 59, labelY + 3, Graphics.TOP | Graphics.HCENTER);
        int y = labelY + (BaseCanvas.smallFont.getHeight() + 2);
        g.setColor(65440);
        drawLineAt(g, 7, y + 3, 7 + 104, y + 3);
        y += 2;
        y += 5;
        drawNumber(g, 1, 7, y, 1);

        drawNumber(g, bestScores[modeIndex][0], 7 + 12, y, 8);
        drawNumber(g, bestLevels[modeIndex][0] + 1, 7 + 60 + images[11].getWidth() - 12, y, 2);
        drawNumber(g, bestBonus[modeIndex][0], 7 + 78 + images[5].getWidth() - 12 - 3, y, 2);
        y += 6;
        int rank = bestScores[modeIndex][0] / 20000;

        if (rank < 0) rank = 0;
        if (rank > TextTables.roleNames.length - 1) rank = TextTables.roleNames.length - 1;
        g.setColor(65280);
        drawTextAt(g, "异动空间 " + TextTables.roleNames[rank], 59, y, Graphics.HCENTER | Graphics.TOP);
        int rowY = y + (BaseCanvas.smallFont.getHeight() + 2);
        g.setColor(41088);
        drawLineAt(g, 7, rowY, 7 + 104, rowY);
        rowY += 4;
        index3 = 1;
        while (index3 < 5)
        {
            drawNumber(g, index3 + 1, 7, rowY, 1);
            drawSymbol(g, ':', 7 + 6, rowY);
            drawNumber(g, bestScores[modeIndex][index3], 7 + 12, rowY, 8);
            drawNumber(g, bestLevels[modeIndex][index3] + 1, 7 + 60 + images[11].getWidth() - 12, rowY, 2);
            drawNumber(g, bestBonus[modeIndex][index3], 7 + 78 + images[5].getWidth() - 12 - 3, rowY, 2);
            rowY += 10;
            index3++;
        }
    }

    /**
     * Phase 0 builds five items and phase 1 handles them. Continue and back return to play.
     * Settings and help remember this menu as lastState. Home and quit each ask for confirmation
     * first.
     */
    private void updateGameMenu()
  	{
  	    stateTicks = (stateTicks + 1) % 20;
  	    playSound(0x200002);

  	    switch (phase)
  	    {
  	        case 0:
  	            menu.hideAll();

  	            menu.setTitle("异动空间");
  	            menuItems[0].setItem("继续", 0, true);
  	            menuItems[1].setItem("设置", 0, true);
  	            menuItems[2].setItem("帮助", 0, true);
  	            menuItems[3].setItem("首页", 0, true);
  	            menuItems[4].setItem("退出", 0, true);

  	            menu.setSelectedIndex(0);

  	            needsRepaint = 0;
  	            dialogState = 0;
  	            setSoftKeys(selectCommand, backCommand);
  	            phase++;
  	            break;

  	        case 1:
  	            if (dialogState == 0)
  	            {
  	                switch (action)
  	                {
  	                    case 1: 
  	                    case 7: 
  	                        playSound(0x100111);
  	                        switch ((byte)menu.getSelectedIndex())
  	                        {
  	                            case 0:
  	                                // nextState 5 counts as a state change, so updatePlay restarts
  	                                // at phase 0 and reinstalls its soft keys.
  	                                nextState = 5;
  	                                break;

  	                            case 1:
  	                                lastState = state;
  	                                nextState = 12;
  	                                break;

  	                            case 2:
  	                                lastState = state;
  	                                nextState = 13;
  	                                break;

  	                            case 3:
  	                                dialogState = 4;
  	                                setSoftKeys(yesCommand, noCommand);
  	                                break;
  	                            case 4:
  	                                dialogState = 1;
  	                                setSoftKeys(yesCommand, noCommand);
  	                                break;
  	                        }
  	                        break;
  	                    case 2:
  	                        nextState = 5;
  	                        break;

  	                    case 3:
  	                        playSound(0x100110);
  	                        menu.handleKey((byte)2);
  	                        break;

  	                    case 4:
  	                        playSound(0x100110);
  	                        menu.handleKey((byte)3);
  	                        break;
  	                }
  	            }
  	            else if (dialogState == 4)
  	            {
  	                // Confirmed home: the highest level is saved and the run is recorded with the
  	                // current totals before returning to the intro.
  	                switch (action)
  	                {
  	                    case 1:
  	                        if (gameMode == 0 && level > settings[gameMode + 8])
  	                        {
  	                            settings[8] = level;
  	                            saveRecord((byte)1);
  	                        }

  	                        recordScore(scoreTarget, finishedLevel, recordStreak);
  	                        nextState = 1;
  	                        dialogState = 0;
  	                        needsRepaint = 1;
  	                        break;
  	                    case 2:
  	                        dialogState = 0;
  	                        needsRepaint = 1;
  	                        setSoftKeys(selectCommand, backCommand);
  	                        break;
  	                }
  	            }
  	            else if (dialogState == 1)
  	            {
  	                // Confirmed quit records the run the same way before exiting through state
  	                // 127.
  	                switch (action)
  	                {
  	                    case 1:
  	                        if (gameMode == 0 && level > settings[gameMode + 8])
  	                        {
  	                            settings[8] = level;
  	                            saveRecord((byte)1);
  	                        }

  	                        recordScore(scoreTarget, finishedLevel, recordStreak);
  	                        nextState = 127;
  	                        break;
  	                    case 2:
  	                        dialogState = 0;
  	                        needsRepaint = 1;
  	                        setSoftKeys(selectCommand, backCommand);
  	                        break;
  	                }
  	            }
  	            break;
  	    }
  	}

  	private void drawGameMenu(Graphics g)
  	{
  	    drawMenuItems(g);
  	}

    /**
     * Phase 0 builds nine items from settings. In phase 1, actions 1 and 7 or 5 and 6 change the
     * focused item, but only the 5 and 6 path ends by stopping muted sound and saving all
     * settings. Items 7 and 8 open the defaults and clear-records confirmations through actions 1
     * and 7 only.
     */
    private void updateSettings()
    {
        int soundMode;
        stateTicks = (stateTicks + 1) % 20;

        playSound(0x200002);

        switch (phase)
        {
            case 0:
                menu.hideAll();
                menu.setTitle("游戏设置");

                menuItems[0].setItemWithText("移动", 5, true, settings[0] == 0 ? "自动" : "随意");
                menuItems[1].setItemWithToggle("背景", 1, false, settings[1] == 0);
                // Sound item value: 2 when muted, otherwise settings[3], 0 or 1.
                soundMode = settings[2] == 0 ? settings[3] == 0 ? 0 : 1 : 2;
                menuItems[2].setItemWithValue("音效", 2, true, soundMode);
                menuItems[3].setItemWithValue("音量", 3, true, settings[4]);
                menuItems[4].setItemWithValue("效果音E", 3, false, settings[5]);
                menuItems[5].setItemWithToggle("震动", 1, true, settings[6] == 0);
                menuItems[6].setItemWithToggle("背景光", 1, true, settings[7] == 0);
                menuItems[7].setItem("缺省设定", 0, true);
                // Clearing records is offered only when settings was opened from the title menu.
                menuItems[8].setItem("清空记录", 0, lastState == 9);
                menu.setSelectedIndex(0);
                needsRepaint = 0;
                dialogState = 0;
                setSoftKeys(selectCommand, backCommand);
                phase++;
                break;

            case 1:
                // mainLoop has already toggled mute for action 8, so this only refreshes the item
                // to match.
                if (action == 8)
                {
                    soundMode = settings[2] == 1 ? 2 : settings[3] == 0 ? 0 : 1;

                    menuItems[2].setValue(soundMode);
                    playSound(0x100111);
                    needsRepaint = 1;
                }

                if (dialogState == 0)
                {
                    switch (action)
                    {
                        case 1:
                        case 7:
                            switch ((byte)menu.getSelectedIndex())
                            {
                                case 0:
                                    playSound(0x100111);
                                    settings[0] = settings[0] == 0 ? (byte)1 : (byte)0;
                                    menuItems[0].setLabel(settings[0] == 0 ? "自动" : "随意");
                                    needsRepaint = 1;
                                    break;
                                case 1:
                                    settings[1] = settings[1] == 0 ? (byte)1 : (byte)0;
                                    menuItems[1].setToggled(settings[1] == 0);
                                    needsRepaint = 1;
                                    break;
                                case 2:
                                    settings[2] = settings[2] == 0 ? (byte)1 : (byte)0;
                                    if ((settings[2] == 1))
                                    {
                                        stopAllSound();
                                    }
                                    saveRecord((byte)1);
                                    soundMode = settings[2] == 1 ? 2 : settings[3] == 0 ? 0 : 1;
                                    menuItems[2].setValue(soundMode);
                                    playSound(0x100111);
                                    needsRepaint = 1;
                                    break;
                                case 3:
                                    if ((mediaVersion == 1))
                                    {
                                        stopAllSound();
                                    }
                                    // On this path action is 1 or 7, so the test always fails and
                                    // music volume only rises, stopping at 100.
                                    if (action == 5)
                                    {
                                        settings[4] -= 10;
                                        if ((settings[4] <= 0))
                                        {
                                            settings[4] = 0;
                                            stopAllSound();
                                        }
                                    }
                                    else
                                    {
                                        settings[4] += 10;
                                        if (settings[4] > 100) settings[4] = 100;
                                    }
                                    menuItems[3].setValue(settings[4]);
                                    setSoundLevel(settings[4], true);
                                    needsRepaint = 1;
                                    playSound(0x100111);
                                    break;
                                case 4:
                                    if ((mediaVersion == 1))
                                    {
                                        stopAllSound();
                                    }
                                    // Effect volume rises by 10 and wraps to 0 after 100, so 100
                                    // becomes 0.
                                    settings[5] += 10;
                                    if (settings[5] > 100) settings[5] = 0;
                                    menuItems[4].setValue(settings[5]);
                                    setSoundLevel(settings[5], false);
                                    playSound(0x100111);
                                    needsRepaint = 1;
                                    break;
                                case 5:
                                    settings[6] = settings[6] == 0 ? (byte)1 : (byte)0;
                                    menuItems[5].setToggled(settings[6] == 0);
                                    // A 200 buzz confirms the change. startVibration checks
                                    // settings[6], so switching vibration off stops it instead.
                                    startVibration(200);
                                    needsRepaint = 1;
                                    break;
                                case 6:
                                    playSound(0x100111);
                                    settings[7] = settings[7] == 0 ? (byte)1 : (byte)0;
                                    menuItems[6].setToggled(settings[7] == 0);
                                    needsRepaint = 1;
                                    break;
                                case 7:
                                    playSound(0x100111);
                                    dialogState = 2;
                                    setSoftKeys(yesCommand, noCommand);
                                    break;
                                case 8:
                                    playSound(0x100111);
                                    dialogState = 3;
                                    setSoftKeys(yesCommand, noCommand);
                                    break;
                            }
                            break;
                        case 2:
                            // Back returns to the title menu or the game menu, whichever opened
                            // settings.
                            nextState = lastState;
                            resetInput();
                            break;
                        case 3:
                            playSound(0x100110);
                            menu.handleKey((byte)2);
                            needsRepaint = 0;
                            break;
                        case 4:
                            playSound(0x100110);
                            menu.handleKey((byte)3);
                            needsRepaint = 0;
                            break;
                        case 5:
                        case 6:
                            switch ((byte)menu.getSelectedIndex())
                            {
                                case 0:
                                    playSound(0x100111);
                                    settings[0] = settings[0] == 0 ? (byte)1 : (byte)0;
                                    menuItems[0].setLabel(settings[0] == 0 ? "自动" : "随意");
                                    needsRepaint = 1;
                                    break;
                                case 1:
                                    settings[1] = settings[1] == 0 ? (byte)1 : (byte)0;
                                    menuItems[1].setToggled(settings[1] == 0);
                                    needsRepaint = 1;
                                    break;
                                case 2:
                                    settings[2] = settings[2] == 0 ? (byte)1 : (byte)0;
                                    if ((settings[2] == 1))
                                    {
                                        stopAllSound();
                                    }
                                    saveRecord((byte)1);
                                    soundMode = settings[2] == 1 ? 2 : settings[3] == 0 ? 0 : 1;
                                    menuItems[2].setValue(soundMode);
                                    playSound(0x100111);
                                    needsRepaint = 1;
                                    break;
                                case 3:
                                    if ((mediaVersion == 1))
                                    {
                                        stopAllSound();
                                    }
                                    // Action 5 lowers volume by 10. Reaching 0 also stops any
                                    // playing sound.
                                    if (action == 5)
                                    {
                                        settings[4] -= 10;
                                        if ((settings[4] <= 0))
                                        {
                                            settings[4] = 0;
                                            stopAllSound();
                                        }
                                    }
                                    else
                                    {
                                        settings[4] += 10;
                                        if (settings[4] > 100) settings[4] = 100;
                                    }
                                    menuItems[3].setValue(settings[4]);
                                    setSoundLevel(settings[4], true);
                                    needsRepaint = 1;
                                    playSound(0x100111);
                                    break;
                                case 4:
                                    if ((mediaVersion == 1))
                                    {
                                        stopAllSound();
                                    }
                                    if (action == 5)
                                    {
                                        settings[5] -= 10;
                                        if ((settings[5] <= 0))
                                        {
                                            settings[5] = 0;
                                            stopAllSound();
                                        }
                                    }
                                    else
                                    {
                                        settings[5] += 10;
                                        if (settings[5] > 100) settings[5] = 100;
                                    }
                                    menuItems[4].setValue(settings[5]);
                                    setSoundLevel(settings[5], false);
                                    playSound(0x100111);
                                    needsRepaint = 1;
                                    break;
                                case 5:
                                    settings[6] = settings[6] == 0 ? (byte)1 : (byte)0;
                                    menuItems[5].setToggled(settings[6] == 0);
                                    startVibration(200);
                                    needsRepaint = 1;
                                    break;
                                case 6:
                                    playSound(0x100111);
                                    settings[7] = settings[7] == 0 ? (byte)1 : (byte)0;
                                    menuItems[6].setToggled(settings[7] == 0);
                                    needsRepaint = 1;
                                    break;
                            }

                            // Only the 5 and 6 path saves after every change.
                            if (settings[2] == 1)
                            {
                                stopAllSound();
                            }

                            saveRecord((byte)1);
                            break;
                    }
                }
                else if (dialogState == 3)
                {
                    // Clearing records also zeroes the highest-level settings 8 and 9, so both
                    // stores are saved and the level picks restart at 0.
                    switch (action)
                    {
                        case 1:
                            playSound(0x100111);

                            resetScores();
                            saveRecord((byte)0);
                            saveRecord((byte)1);

                            levelPick[0] = settings[8];
                            levelPick[1] = settings[9];
                            dialogState = 0;
                            needsRepaint = 1;
                            nextState = 1;
                            break;
                        case 2:
                            dialogState = 0;
                            needsRepaint = 1;
                            setSoftKeys(selectCommand, backCommand);
                            break;
                    }
                }
                else if (dialogState == 2)
                {
                    // resetSettings leaves settings 8 and 9 alone, so the highest levels survive.
                    // nextState 12 is the current state and mainLoop would see no change, so phase
                    // is reset here to rebuild the menu with the defaults.
                    switch (action)
                    {
                        case 1:
                            resetSettings();
                            setSoundLevel(settings[4], true);
                            setSoundLevel(settings[5], false);
                            playSound(0x100111);
                            saveRecord((byte)1);
                            levelPick[0] = settings[8];
                            levelPick[1] = settings[9];
                            dialogState = 0;
                            nextState = 12;
                            needsRepaint = 1;
                            setSoftKeys(selectCommand, backCommand);
                            phase = 0;
                            break;
                        case 2:
                            dialogState = 0;
                            needsRepaint = 1;
                            setSoftKeys(selectCommand, backCommand);
                            break;
                    }
                }
                break;
        }
    }
    private void drawSettings(Graphics g)
    {
        drawMenuItems(g);
    }

    /**
     * Seven help items each name a text resource. Selecting one opens it with view key 1, and
     * items 2 to 4 first register up to four pictures in view slots 0 to 3. Phase 2 is reading:
     * back closes with view key 6, and up and down scroll.
     */
    private void updateHelpMenu()
  	{
  	    stateTicks = (stateTicks + 1) % 20;

  	    playSound(0x200002);

  	    switch (phase)
  	    {
  	        case 0:
  	            menu.hideAll();
  	            menu.setTitle("帮助");
  	            menuItems[0].setItemWithText("游戏说明", 4, true, "/help0.str");
  	            menuItems[1].setItemWithText("按键控制", 4, true, "/help1.str");
  	            menuItems[2].setItemWithText("规则[1]", 4, true, "/help2.str");
  	            menuItems[3].setItemWithText("规则[2]", 4, true, "/help3.str");
  	            menuItems[4].setItemWithText("关于敌人", 4, true, "/help4.str");
  	            menuItems[5].setItemWithText("技能", 4, true, "/help5.str");
  	            menuItems[6].setItemWithText("客户服务及版权信息", 4, true, "/help6.str");

  	            menu.setSelectedIndex(0);
  	            needsRepaint = 0;
  	            setSoftKeys(selectCommand, backCommand);
  	            phase++;
  	            break;
  	        case 1:
  	            switch (action)
  	            {
  	                case 1: 
  	                case 7:
  	                    switch ((byte)menu.getSelectedIndex()) 
  	                    {
	                    case 2:
	                        OptionListView.showImage(0, helpImages[0]);
	                        break;

	                    case 3:
	                        OptionListView.showImage(0, helpImages[1]);
	                        OptionListView.showImage(1, helpImages[2]);
	                        OptionListView.showImage(2, helpImages[3]);
	                        OptionListView.showImage(3, helpImages[4]);
	                        break;

	                    case 4:
	                        OptionListView.showImage(0, helpImages[5]);
	                        OptionListView.showImage(1, images[28]);
	                        OptionListView.showImage(2, helpImages[6]);
	                        OptionListView.showImage(3, images[30]);
	                        break;
	                    }

  	                    menu.handleKey((byte)1);
  	                    playSound(0x100111);
  	                    setSoftKeys(blankLeft, backCommand);
  	                    needsRepaint = 0;
  	                    phase++;
  	                    break;
  	                case 2:
  	                    // Back leaves help for whichever menu opened it.
  	                    nextState = lastState;
  	                    break;
  	                case 3:
  	                    playSound(0x100110);
  	                    menu.handleKey((byte)2);
  	                    needsRepaint = 1;
  	                    break;
  	                case 4:
  	                    playSound(0x100110);
  	                    menu.handleKey((byte)3);
  	                    needsRepaint = 1;
  	                    break;
  	            }
  	            break;
  	        case 2:
  	            switch (action)
  	            {
  	                case 2:
  	                    menu.handleKey((byte)6);
  	                    menu.setTitle("帮助");
  	                    setSoftKeys(selectCommand, backCommand);
  	                    needsRepaint = 0;
  	                    phase = 1;
  	                    break;
  	                case 3:
  	                    playSound(0x100110);
  	                    menu.handleKey((byte)2);
  	                    needsRepaint = 1;
  	                    break;
  	                case 4:
  	                    playSound(0x100110);
  	                    menu.handleKey((byte)3);
  	                    needsRepaint = 1;
  	                    break;
  	            }
  	            // 按住方向键时持续滚动
  	            if (pressedKeys == 8 && (action != 3))
  	            {
  	                playSound(0x100110);
  	                menu.handleKey((byte)2);
  	                needsRepaint = 1;
  	            }
  	            else if (pressedKeys == 16 && (action != 4))
  	            {
  	                playSound(0x100110);
  	                menu.handleKey((byte)3);
  	                needsRepaint = 1;
  	            }
  	            break;
  	    }
  	}

		private void drawHelpScreen(Graphics g)
  	{
  	    drawMenuItems(g);
  	}
	/**
	 * Sound is stopped every frame. Action 7 or 1 restores state and soft keys directly, without a
	 * state change, so the interrupted screen keeps its phase.
	 */
	private void updatePause()
	{
	    stopAllSound();
	    pauseTicks = (byte)((pauseTicks + 1) % 20);
	    if (action == 7 || action == 1)
	    {
	        state = returnState;
	        nextState = state;
	        needsRepaint = 0;
	        setSoftKeys(savedLeft, savedRight);
	    }
	}
	/**
	 * The pause text shows for the first 10 of every 20 frames.
	 */
	private void drawPause(Graphics g)
	{
	    g.setColor(0);
	    g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	    if (pauseTicks < 10) { g.setColor(0xff00); drawTextAt(g, "暂停", 59, 60 - 3, Graphics.HCENTER | Graphics.TOP); }
	}
	/**
	 * Called once when the deal finishes. It sets the cursor colour for a piece under the cursor
	 * and restarts both play timers from the current clock.
	 */
	private void startPlay()
	{
	    if (selected < pieceCount)
	    {
	        if (pieceLinks[selected] % 2 == 0)
	            cursorColor = pieceColors[1];
	        else
	            cursorColor = pieceColors[2];
	    }
	    nextState = 5;
	    timerStart = currentTimeMs();
	    tickTime = timerStart;
	}
	/**
	 * Levels above 40 reuse level 40's sizes. Levels 0 to 4 come from the tables. Level 5 gives 6
	 * / 3 + 6 = 8 pieces, 16 * 2 / 3 = 10 links and 4 coins. Level 40 gives 19 pieces, 34 links
	 * and 9 coins.
	 */
	private void configureLevel(int levelNumber)
	{  
	    if (levelNumber > 40)
	        levelNumber = 40;
	    if (levelNumber < 5)
	    {
	        pieceCount = piecesPerLevel[levelNumber];
	        linkCount = linksPerLevel[levelNumber];
	        blockCount = blocksPerLevel[levelNumber];
	    }
	    else
	    {
	        pieceCount = (byte)((levelNumber + 1) / 3 + 6);
	        linkCount = (byte)((levelNumber + 11) * 2 / 3);
	        if (pieceCount > 20)
	            pieceCount = 20;
	        if (linkCount > 36)
	            linkCount = 36;
	        blockCount = (byte)(pieceCount / 2);
	    }
	    // maxLinks keeps the link count for the time bonus, because buildBoard uses linkCount up.
	    // filledCount holds blockCount until the first tick recounts it.
	    maxLinks = linkCount;
	    filledCount = blockCount;
	    activeCount = pieceCount;
	    // placePieces must run first. buildBoard reads the new positions, and placeObstacles
	    // fills the types it zeroed.
	    placePieces();
	    buildBoard();
	    placeObstacles(levelNumber);
	}
	/**
	 * Per-level resets. Zeroing the stamps makes the first animation and flash steps fire at once,
	 * since the clock is far past 0. Health returns to 100 on every level.
	 */
	private void resetLevelState()
	{
	    flashTime = 0;
	    animTime = 0;
	    flashStart = 0;
	    flashFrame = 0;
	    health = 100;
	    showStreak = false;
	    showScore = false;
	    boardActive = true;
	    moveDelay = 3000 - level * 30;
	    streak = 0;
	    scoreGain = 0;
	    tallyX = 0;
	    tallyY = 0;
	    bestStreak = 0;
	    moveTicks = 0;
	}
	/**
	 * Builds the link graph. Each piece ranks the other pieces by squared distance, dropping any
	 * piece hidden behind a nearer one in the same direction. Pieces then take turns linking to
	 * their next candidate until linkCount is used up.
	 */
	private void buildBoard()
	{
	    long[] distances = new long[pieceCount];
	    int[] slopes = new int[pieceCount];
	    int[][] order = new int[pieceCount][pieceCount];
	    int[] nextIndex = new int[pieceCount];
	    i = 0;
	    while (i < pieceCount)
	    {
	        index2 = 0;
	        while (index2 < pieceCount)
	        {
	            linked[i][index2] = false;
	            if (i == index2)
	            {
	                // A piece never links to itself, so its own entry starts with the sentinel.
	                order[i][index2] = 0x7fffffff;
	            }
	            else
	            {
	                order[i][index2] = index2;
	            }
	            index2++;
	        }
	        pieceLinks[i] = 0;
	        nextIndex[i] = 0;
	        i++;
	    }
	    i = 0;
	    while (i < pieceCount)
	    {
	        index2 = 0;
	        while (index2 < pieceCount)
	        {
	            // The maximum distance marks self and dropped entries, so the sort below pushes
	            // them to the end. The first sentinel in order[i] then ends that piece's
	            // candidates.
	            distances[index2] = 2147483647L;
	            slopes[index2] = 127;
	            if (i != index2)
	            {
	                int dx = pieceCol[i] - pieceCol[index2];
	                int dy = pieceRow[i] - pieceRow[index2];
	                // The slope is scaled by 1000 to keep it an integer: dy 1 over dx 2 and dy 2
	                // over dx 4 both give 500. Vertical and horizontal offsets both give 0, so the
	                // side tests below tell them apart.
	                slopes[index2] = dy * 1000;
	                if (dx != 0)
	                {
	                    slopes[index2] /= dx;
	                }
	                else
	                {
	                    slopes[index2] = 0;
	                }
	                distances[index2] = dx * dx + dy * dy;
	            }
	            index2++;
	        }
	        // 同一方向上只保留较近的那个
	        index2 = 0;
	        while (index2 < pieceCount - 1)
	        {
	            index3 = index2 + 1;
	            while (index3 < pieceCount)
	            {
	                if (index2 != index3 && slopes[index3] == slopes[index2])
	                {
	                    int colSideA;
	                    if (pieceCol[index3] > pieceCol[i])
	                    {
	                        colSideA = 0;
	                    }
	                    else if (pieceCol[index3] < pieceCol[i])
	                    {
	                        colSideA = 1;
	                    }
	                    else
	                    {
	                        colSideA = 2;
	                    }
	                    int colSideB;
	                    if (pieceCol[index2] > pieceCol[i])
	                    {
	                        colSideB = 0;
	                    }
	                    else if (pieceCol[index2] < pieceCol[i])
	                    {
	                        colSideB = 1;
	                    }
	                    else
	                    {
	                        colSideB = 2;
	                    }
	                    int rowSideA;
	                    if (pieceRow[index3] > pieceRow[i])
	                    {
	                        rowSideA = 0;
	                    }
	                    else if (pieceRow[index3] < pieceRow[i])
	                    {
	                        rowSideA = 1;
	                    }
	                    else
	                    {
	                        rowSideA = 2;
	                    }
	                    int rowSideB;
	                    if (pieceRow[index2] > pieceRow[i])
	                    {
	                        rowSideB = 0;
	                    }
	                    else if (pieceRow[index2] < pieceRow[i])
	                    {
	                        rowSideB = 1;
	                    }
	                    else
	                    {
	                        rowSideB = 2;
	                    }

	                    // Equal slope on the same side of piece i in both axes means the same ray,
	                    // so only the nearer piece stays a candidate.
	                    if (colSideA == colSideB && rowSideA == rowSideB)
	                    {
	                        if (distances[index2] > distances[index3])
	                        {
	                            distances[index2] = 2147483647L;
	                            order[i][index2] = 0x7fffffff;
	                        }
	                        else
	                        {
	                            distances[index3] = 2147483647L;
	                            order[i][index3] = 0x7fffffff;
	                        }
	                    }
	                }
	                index3++;
	            }
	            index2++;
	        }
	        // 按距离排序候选连接
	        index2 = 0;
	        // Exchange sort by distance, moving order[i] in step so that each candidate keeps its
	        // piece index.
	        while (index2 < pieceCount - 1)
	        {
	            index3 = index2 + 1;
	            while (index3 < pieceCount)
	            {
	                if (distances[index3] < distances[index2])
	                {
	                    long swapDistance = distances[index2];
	                    distances[index2] = distances[index3];
	                    distances[index3] = swapDistance;
	                    int swapOrder = order[i][index2];
	                    order[i][index2] = order[i][index3];
	                    order[i][index3] = swapOrder;
	                }
	                index3++;
	            }
	            index2++;
	        }
	        i++;
	    }
	    // Round-robin linking. A piece may start a link when it has 0, 1, 2 or 4 links, and both
	    // ends must have at most 4, so no piece passes 5. Any candidate it tries is used up
	    // whether or not it links.
	    while (linkCount > 0)
	    {
	        int added = 0;
	        i = 0;
	        while (i < pieceCount)
	        {
	            if (order[i][nextIndex[i]] != 0x7fffffff && (pieceLinks[i] % 2 == 0 || pieceLinks[i] == 1))
	            {
	                if (!linked[i][order[i][nextIndex[i]]] && !linked[order[i][nextIndex[i]]][i] && pieceLinks[i] <= 4 && pieceLinks[order[i][nextIndex[i]]] <= 4)
	                {
	                    added++;

	                    linked[i][order[i][nextIndex[i]]] = true;
	                    linked[order[i][nextIndex[i]]][i] = true;

	                    pieceLinks[i]++;
	                    pieceLinks[order[i][nextIndex[i]]]++;

	                    nextIndex[i]++;
	                    linkCount--;

	                    if (linkCount <= 0)
	                    {
	                        i = pieceCount;
	                    }
	                }
	                else
	                {
	                    nextIndex[i]++;
	                }
	            }
	            i++;
	        }
	        // If a full round added nothing, random pieces are tried until one more link is
	        // placed.
	        if (added == 0)
            {
	            while (true)
	            {
	                int pick = Math.abs((random.nextInt()) % pieceCount);
	                if (order[pick][nextIndex[pick]] == 0x7fffffff)
	                {
	                    continue;
	                }

	                if (!linked[pick][order[pick][nextIndex[pick]]] && !linked[order[pick][nextIndex[pick]]][pick] && pieceLinks[pick] < 5 && pieceLinks[order[pick][nextIndex[pick]]] < 5)
	                {
	                    added++;
	                    linked[pick][order[pick][nextIndex[pick]]] = true;
	                    linked[order[pick][nextIndex[pick]]][pick] = true;
	                    pieceLinks[pick]++;
	                    pieceLinks[order[pick][nextIndex[pick]]]++;
	                    nextIndex[pick]++;
	                    linkCount--;
	                    break;
	                }
	                nextIndex[pick]++;
	            }
	        }
	    }
	}
	/**
	 * Places pieces on distinct random cells of the 5-by-5 grid, redoing the whole layout while
	 * every piece lies at the same slope from piece 0. It then sorts them into reading order and
	 * sets pixel positions, empty types and the starting cursor.
	 */
	void placePieces()
	{
	    boolean placed = true;
	    // placed ends each pass true and stays true only when the layout is collinear, so the loop
	    // repeats exactly for collinear layouts.
	    while (placed)
	    {
	        i = 0;
	        while (i < pieceCount)
	        {
	            placed = false;

	            while (!placed)
	            {
	                pieceCol[i] = (byte)Math.abs((random.nextInt()) % 5);
	                pieceRow[i] = (byte)Math.abs((random.nextInt()) % 5);
	                placed = true;
	                index2 = 0;
	                while (index2 < i)
	                {
	                    if (pieceCol[index2] == pieceCol[i] && pieceRow[index2] == pieceRow[i])
	                    {
	                        placed = false;
	                        index2 = i;
	                    }
	                    index2++;
	                }
	            }
	            i++;
	        }

	        // 全部棋子共线时重新摆放
	        int dx = pieceCol[0] - pieceCol[1];
	        // Pieces straight right of piece 0 and straight below it both give slope 0, so that
	        // mix is also redrawn.
	        int dy = (pieceRow[0] - pieceRow[1]) * 1000;
	        int firstSlope;
	        if (dx != 0)
	        {
	            firstSlope = dy / dx;
	        }
	        else
	        {
	            firstSlope = 0;
	        }
	        i = 2;
	        while (i < pieceCount)
	        {
	            dx = pieceCol[0] - pieceCol[i];
	            dy = (pieceRow[0] - pieceRow[i]) * 1000;
	            int slope;
	            if (dx != 0)
	            {
	                slope = dy / dx;
	            }
	            else
	            {
	                slope = 0;
	            }
	            if (firstSlope != slope)
	            {
	                i = pieceCount;
	                placed = false;
	            }
	            i++;
	        }  
	    }

	    // 按行排序
	    i = 0;
	    // First pass orders by row and the second orders by column within a row, so index order is
	    // reading order. drawDeal depends on this.
	    while (i < pieceCount - 1)
	    {
	        index2 = i + 1;
	        while (index2 < pieceCount)
	        {
	            if (pieceRow[i] > pieceRow[index2])
	            {
	                byte swapRow = pieceRow[i];
	                pieceRow[i] = pieceRow[index2];
	                pieceRow[index2] = swapRow;
	                byte swapCol = pieceCol[i];
	                pieceCol[i] = pieceCol[index2];
	                pieceCol[index2] = swapCol;
	            }
	            index2++;
	        }
	        i++;
	    }

	    //同层元素由左至右排序计算
	    i = 0;
	    while (i < pieceCount - 1)
	    {
	        index2 = i + 1;
	        while (index2 < pieceCount)
	        {
	            if (pieceCol[i] > pieceCol[index2] && pieceRow[i] == pieceRow[index2])
	            {
	                byte swapRow = pieceRow[i];
	                pieceRow[i] = pieceRow[index2];
	                pieceRow[index2] = swapRow;
	                byte swapCol = pieceCol[i];
	                pieceCol[i] = pieceCol[index2];
	                pieceCol[index2] = swapCol;
	            }
	            index2++;
	        }
	        i++;
	    }
	      
	    // 计算屏幕坐标
	    i = 0;
	    while (i < pieceCount)
	    {
	        // Centres sit 20 pixels apart: column 0 at x 19 to column 4 at x 99, row 0 at y 27 to
	        // row 4 at y 107.
	        pieceX[i] = 19 + 20 * pieceCol[i];
	        pieceY[i] = 27 + 20 * pieceRow[i];
	        pieceType[i] = 0;
	        i++;
	    }
	    // The cursor starts in the centre cell. selected stays pieceCount unless a piece sits
	    // there.
	    selected = pieceCount;
	    cursorCol = 2;
	    cursorRow = 2;

	    i = 0;

	    while (i < pieceCount)
	    {
	        if (pieceCol[i] == cursorCol && pieceRow[i] == cursorRow)
	        {
	            selected = (byte)i;
	            break;
	        }
	        i++;
	    }
	}
	
	/**
	 * Above level 5 there are (level - 5) / 5 + 1 obstacle placements, split by level into stages
	 * 3, 4 and 5. Level 30 gives 6: 6 * 25 / 33 = 4 of stage 3, then 2 * 35 / 33 = 2 of stage 4,
	 * and 0 of stage 5. Level 15 gives 3: 0, then 3 * 20 / 33 = 1, then 2.
	 */
	void placeObstacles(int levelNumber)
	{
	    byte[] counts = new byte[3];
	    byte[] types = new byte[]
	    {
	        3, 4, 5
	    };
	    byte[] frames = new byte[]
	    {
	        0, 0, 0
	    };
	    byte total;
	    if (levelNumber > 5)
	    {
	        total = (byte)((levelNumber - 5) / 5 + 1);
	    }
	    else
	    {
	        total = 0;
	    }
	    if (levelNumber > 20)
	    {
	        counts[0] = (byte)(total * (levelNumber - 5) / 33);
	    }
	    else
	    {
	        counts[0] = 0;
	    }
	    if (levelNumber > 10)
	    {
	        counts[1] = (byte)((total - counts[0]) * (levelNumber + 5) / 33);
	    }
	    else
	    {
	        counts[1] = 0;
	    }
	    counts[2] = (byte)(total - (counts[0] + counts[1]));
	      
	    // remaining is taken before obstacles reduce blockCount. Only its changes matter to the
	    // streak.
	    remaining = blockCount;
	      
	    i = 0;
	    while (i < pieceCount)
	    {
	        pieceType[i] = 0;
	        pieceFrame[i] = (byte)Math.abs((random.nextInt()) % 2);
	        i++;
	    }
	    i = 0;
	    while (i < counts.length)
	    {
	        // An obstacle placement that hits an occupied piece is lost but still uses up one
	        // count from blockCount.
	        while (counts[i] > 0)
	        {
	            byte target = (byte)Math.abs((random.nextInt()) % pieceCount);
	            if (pieceType[target] == 0)
	            {
	                pieceType[target] = types[i];
	                pieceFrame[target] = frames[i];
	            }
	            counts[i]--;
	            blockCount--;
	        }
	        i++;
	    }
	    // The coins left in blockCount are placed, retrying until each lands on an empty piece.
	    while (blockCount > 0)
	    {
	        byte target = (byte)Math.abs((random.nextInt()) % pieceCount);
	        if (pieceType[target] == 0)
	        {
	            pieceType[target] = 1;
	            blockCount--;
	        }
	    }
	    // No target exists until the first board tick picks one.
	    targetPiece = -1;
	}
	/**
	 * Records the run with the larger of this level's best streak and the run's record, then goes
	 * to the game-over screen.
	 */
	private void submitScore()
	{
	    if (recordScore(score, level, bestStreak > recordStreak ? bestStreak : recordStreak))
	    {
	        newRecord = true;
	    }
	    nextState = 8;
	}
	/**
	 * Inserts at the slot from findScoreSlot, moving lower entries down so the fifth falls off.
	 * Slot 4 is simply overwritten. Scores 500, 300, 300, 0, 0 with a new 400 become 500, 400,
	 * 300, 300, 0. One pass of swaps then orders equal scores by level and then by streak, and the
	 * table is saved.
	 */
	private boolean recordScore(int newScore, byte newLevel, byte newBonus)
	{
	    index2 = findScoreSlot(newScore);
	    if (index2 >= 0)
	    {
	        if (index2 != 4)
	        {
	            i = 3;
	            while (i >= index2)
	            {
	                bestScores[modeIndex][i + 1] = bestScores[modeIndex][i];
	                bestLevels[modeIndex][i + 1] = bestLevels[modeIndex][i];
	                bestBonus[modeIndex][i + 1] = bestBonus[modeIndex][i];
	                i--;
	            }
	        }
	        bestScores[modeIndex][index2] = newScore;
	        bestLevels[modeIndex][index2] = newLevel;
	        bestBonus[modeIndex][index2] = newBonus;

	        i = 0;
	        while (i < 4)
	        {
	            if (bestScores[modeIndex][i] == bestScores[modeIndex][i + 1] && bestLevels[modeIndex][i] < bestLevels[modeIndex][i + 1])
	            {
	                byte swapLevel = bestLevels[modeIndex][i];
	                bestLevels[modeIndex][i] = bestLevels[modeIndex][i + 1];
	                bestLevels[modeIndex][i + 1] = swapLevel;
	                byte swapBonus = bestBonus[modeIndex][i];
	                bestBonus[modeIndex][i] = bestBonus[modeIndex][i + 1];
	                bestBonus[modeIndex][i + 1] = swapBonus;
	            }
	            i++;
	        }
	        i = 0;
	        while (i < 4)
	        {
	            if (bestScores[modeIndex][i] == bestScores[modeIndex][i + 1] && bestLevels[modeIndex][i] == bestLevels[modeIndex][i + 1] && bestBonus[modeIndex][i] < bestBonus[modeIndex][i + 1])
	            {
	                byte swapBonus = bestBonus[modeIndex][i];
	                bestBonus[modeIndex][i] = bestBonus[modeIndex][i + 1];
	                bestBonus[modeIndex][i + 1] = swapBonus;
	            }
	            i++;
	        }
	        saveRecord((byte)0);
	        return true;
	    }
	    return false;
	}
	/**
	 * Returns the first slot whose score is strictly lower, or -1. A tie goes below the existing
	 * entries, so 400 against 500, 400, 400 lands in slot 3, and a score of 0 never qualifies.
	 */
	private int findScoreSlot(int newScore)
	{
	    index2 = -1;
	    i = 0;
	    while (i < 5)
	    {
	        if (newScore > bestScores[modeIndex][i])
	        {
	            index2 = i;
	            break;
	        }
	        i++;
	    }
	    return index2;
	}
	/**
	 * Levels are set to -1 so that empty rows draw as level 0.
	 */
	private void resetScores()
	{
	    i = 0;
	    while (i < 4)
	    {
	        index2 = 0;
	        while (index2 < 5)
	        {
	            bestScores[i][index2] = 0;
	            bestLevels[i][index2] = -1;
	            bestBonus[i][index2] = 0;
	            index2++;
	        }
	        i++;
	    }
	    settings[8] = 0;
	    settings[9] = 0;
	}
	/**
	 * Defaults for settings 0 to 7: everything on, both volumes at 50.
	 */
	private void resetSettings()
	{
	    settings[0] = 0;
	    settings[1] = 0;
	    settings[2] = 0;
	    settings[3] = 0;
	    settings[4] = 50;
	    settings[5] = 50;
	    settings[6] = 0;
	    settings[7] = 0;
	}
	// mode 0：从选中点向相连点发射；mode 1：相连的金币飞向选中点
	private boolean applyCoinMove(int mode)
	{
	    // Called on each frame of updateMove. Phase 0 sets up at most five flights; phase 1
	    // moves them and returns true once every slot is free. Five slots are enough because
	    // buildBoard never gives a piece more than five links.
	    switch (phase)
	    {
	        // Clears all five slots. dropPiece 127 marks a slot unused.
	        case 0:
	            i = 0;
	            while (i < 5)
	            {
	                dropX[i] = 0;
	                dropY[i] = 0;
	                dropStepX[i] = 0;
	                dropStepY[i] = 0;
	                dropPiece[i] = 127;
	                dropFrame[i] = 0;
	                dropDone[i] = false;
	                i++;
	            }

	            comboCount = 0;
	            i = 0;
	            dropSteps = 0;

	            // remainingBefore snapshots remaining so the settle step can tell whether this move
	            // lowered it. That decides between extending and resetting the streak.
	            remainingBefore = remaining;

	            // One flight per link, from the selected piece to the linked piece. Its step is
	            // the offset divided into tenths of the larger axis. An offset of 40 by 20 gives
	            // steps of 100 and 50, 10 and 5 pixels a frame, arriving in 4 frames. Distinct
	            // cells are at least 20 apart on some axis, so the divisor is never 0.
	            if (mode == 0)
	            {
	                // Firing spends the selected coin. updateMove already cleared its type;
	                // remaining drops by one here.
	                remaining--;
	                index2 = 0;
	                while (index2 < pieceCount)
	                {
	                    if (linked[selected][index2])
	                    {
	                        dropX[i] = pieceX[selected];
	                        dropY[i] = pieceY[selected];
	                        dropPiece[i] = (byte)index2;

	                        int dx = pieceX[index2] - dropX[i];
	                        int dy = pieceY[index2] - dropY[i];
	                        if (Math.abs(dx) > Math.abs(dy))
	                        {
	                            dropStepX[i] = dx * 10 / Math.abs(dx / 10);
	                            dropStepY[i] = dy * 10 / Math.abs(dx / 10);
	                        }
	                        else
	                        {
	                            dropStepX[i] = dx * 10 / Math.abs(dy / 10);
	                            dropStepY[i] = dy * 10 / Math.abs(dy / 10);
	                        }
	                        i++;
	                    }
	                    index2++;
	                }
	                
	                playSound(0x100109);
	                break;
	            }

	            // Each linked coin flies toward the selected piece and is emptied at once, so it
	            // shows only as its flight.
	            index2 = 0;
	            while (index2 < pieceCount)
	            {
	                if (linked[selected][index2] && (pieceType[index2] == 1))
	                {
	                    dropX[i] = pieceX[index2];
	                    dropY[i] = pieceY[index2];
	                    dropPiece[i] = (byte)index2;
	                    int dx = pieceX[selected] - dropX[i];
	                    int dy = pieceY[selected] - dropY[i];
	                    if (Math.abs(dx) > Math.abs(dy))
                        {
	                        dropStepX[i] = dx * 10 / Math.abs(dx / 10);
	                        dropStepY[i] = dy * 10 / Math.abs(dx / 10);
	                    }
	                    else
	                    {
	                        dropStepX[i] = dx * 10 / Math.abs(dy / 10);
	                        dropStepY[i] = dy * 10 / Math.abs(dy / 10);
	                    }
	                    i++;
	                }
	                index2++;
	            }

	            i = 0;
	            while (i < pieceCount)
	            {
	                if (linked[selected][i] && (pieceType[i] == 1))
	                {
	                    pieceType[i] = 0;
	                }
	                i++;
	            }

	            playSound(0x10010a);
	            break;

	        // Moves every busy slot one frame. Flights recompute position from the start point and
	        // dropSteps, and snap to the end once within one step.
	        case 1:
	            allSettled = true;

	            if (mode == 0)
	            {
	                dropSteps++;
	                i = 0;
	                while (i < 5)
	                {
	                    if (dropX[i] != 0)
	                    {
	                        int arrived = 1;

	                        if (!dropDone[i])
	                        {
	                            allSettled = false;

	                            dropFrame[i] = (byte)((dropFrame[i] + 1) % 4);

	                            if (Math.abs(pieceX[dropPiece[i]] - dropX[i]) <= Math.abs(dropStepX[i] / 10))
	                            {
	                                dropX[i] = pieceX[dropPiece[i]];
	                            }
	                            else
	                            {
	                                dropX[i] = pieceX[selected] + dropStepX[i] * dropSteps / 10;
	                                arrived = 0;
	                            }

	                            if (Math.abs(pieceY[dropPiece[i]] - dropY[i]) <= Math.abs(dropStepY[i] / 10))
	                            {
	                                dropY[i] = pieceY[dropPiece[i]];
	                            }
	                            else
	                            {
	                                dropY[i] = pieceY[selected] + dropStepY[i] * dropSteps / 10;
	                                arrived = 0;
	                            }
	                            // A hit in mode 0 advances the target: empty becomes a coin (slot
	                            // freed, remaining up), a coin becomes empty, and stages 3, 4 and
	                            // 5 become 4, 5 and empty. Every result except a new coin plays a
	                            // burst and counts toward the combo.
	                            if (arrived != 0)
	                            {
	                                byte typeBefore = pieceType[dropPiece[i]];
	                                pieceType[dropPiece[i]]++;
	                                if (pieceType[dropPiece[i]] > 2)
	                                {
	                                    pieceType[dropPiece[i]] %= 6;
	                                    if (pieceType[dropPiece[i]] == 4)
	                                        pieceFrame[dropPiece[i]] = 1;
	                                    else if (pieceType[dropPiece[i]] == 5)
	                                        pieceFrame[dropPiece[i]] = 2;
	                                }
	                                else
	                                {
	                                    pieceType[dropPiece[i]] %= 2;
	                                }
	                                if (pieceType[dropPiece[i]] != 0 && pieceType[dropPiece[i]] != 4 && pieceType[dropPiece[i]] != 5)
	                                {
	                                    dropX[i] = 0;
	                                    if (pieceType[dropPiece[i]] == 1)
	                                    {
	                                        remaining++;
	                                    }
	                                }
	                                else
	                                {
	                                    startVibration(200);
	                                    dropDone[i] = true;
	                                    dropFrame[i] = 0;
	                                    // The first burst counts 2 and each later one 1, so three
	                                    // bursts make comboCount 4 and score levelScores[3] = 270.
	                                    if (comboCount == 0) comboCount++;
	                                    comboCount++;
	                                    if (typeBefore == 5)
	                                    {
	                                        playSound(0x100113);
	                                    }
	                                    else
	                                    {
	                                        playSound(0x10010b);
	                                    }
	                                    if (pieceType[dropPiece[i]] == 0)
	                                    {
	                                        remaining--;
	                                    }
	                                }
	                            }
	                        }
	                        else if (dropFrame[i] < 5)
	                        {
	                            dropFrame[i]++;
	                            allSettled = false;
	                        }
	                        else
	                        {
	                            dropX[i] = 0;
	                        }
	                    }
	                    i++;
	                }
	            }
	            else
	            {
	                dropSteps++;
	                i = 0;
	                while (i < 5)
	                {
	                    if (dropX[i] != 0)
	                    {
	                        int arrived = 1;

	                        if (!dropDone[i])
	                        {
	                            dropFrame[i] = (byte)((dropFrame[i] + 1) % 4);

	                            allSettled = false;

	                            if (Math.abs(pieceX[selected] - dropX[i]) <= Math.abs(dropStepX[i] / 10))
	                            {
	                                dropX[i] = pieceX[selected];
	                            }
	                            else
	                            {
	                                dropX[i] = pieceX[dropPiece[i]] + dropStepX[i] * dropSteps / 10;
	                                arrived = 0;
	                            }

	                            if (Math.abs(pieceY[selected] - dropY[i]) <= Math.abs(dropStepY[i] / 10))
	                            {
	                                dropY[i] = pieceY[selected];
	                            }
	                            else
	                            {
	                                dropY[i] = pieceY[dropPiece[i]] + dropStepY[i] * dropSteps / 10;
	                                arrived = 0;
	                            }

	                            if (arrived != 0)
	                            {
	                                // Each coin that arrives in mode 1 toggles the selected piece.
	                                // The first makes a coin, the second cancels the pair with a
	                                // burst, 2 combo and remaining down 2. Three coins arriving
	                                // leave a coin and comboCount 2, worth 30.
	                                pieceType[selected]++;
	                                pieceType[selected] %= 2;

	                                if (pieceType[selected] == 0)
	                                {
	                                    dropDone[i] = true;
	                                    dropFrame[i] = 0;
	                                    comboCount += 2;
	                                    playSound(0x10010b);
	                                    startVibration(200);
	                                    remaining -= 2;
	                                }
	                                else
	                                {
	                                    dropX[i] = 0;
	                                }
	                            }
	                        }
	                        else if (dropFrame[i] < 5)
	                        {
	                            dropFrame[i]++;
	                            allSettled = false;
	                        }
	                        else
	                        {
	                            dropX[i] = 0;
	                        }
	                    }
	                    i++;
	                }
	            }

	            // Once every slot is idle, a move that lowered remaining extends the streak and
	            // multiplies its points: combo 3 at streak 2 scores 90 × 2 = 180. Any other move
	            // resets the streak and scores the plain combo value, if there is one.
	            if (allSettled)
	            {
	                scoreGain = 0;
	                lastCombo = comboCount;
	                if (remaining < remainingBefore)
	                {
	                    if (streak < 99) streak++;

	                    if (bestStreak < streak) bestStreak = streak;

	                    scoreGain = levelScores[comboCount - 1] * streak;

	                    if (streak > 1)
                      {
	                        showStreak = true;
	                        if (streak < 4) playSound(0x10010d);
	                        else if (streak < 7) playSound(0x10010e);
	                        else playSound(0x10010f);
	                    }
	                }
	                else
	                {
	                    streak = 0;
	                    showStreak = false;
	                    if (comboCount != 0)
	                    {
	                        scoreGain = levelScores[comboCount - 1];
	                    }
	                }
	                score += scoreGain;
	                if (score > 99999999) score = 99999999;
	                showScore = true;
	                scoreShownAt = currentTimeMs();
	                // The popup sits over the cursor cell, with rows taken from
	                // KeyCodes.tallyRowY. In the right column, combos above 2 move it 12 pixels
	                // left.
	                tallyX = cursorCol * 20 + 9;
	                tallyY = KeyCodes.tallyRowY[cursorRow];
	                if (cursorCol == 4 && lastCombo > 2)
	                {
	                    tallyX -= 12;
	                }
	                // Restarts the flash cycle so the new selection flashes from the beginning.
	                flashing = false;
	                flashFrame = 0;
	                flashTime = currentTimeMs();
	                return true;
	            }
	            break;
	    }

	    return false;
	}
	/**
	 * Counts mode 1 time once per 1000 clock units and changes music at 15 and 40. Hides the score
	 * popup 1000 after it appeared. Returns true after handling a game over, so callers stop this
	 * frame. gameOver is not cleared here but in updateStartBoard.
	 */
	boolean checkGameOver()
	{
	    if (hasElapsed(timerStart, 1000))
	    {
	        if (gameMode == 1 && timeLeft > 0)
	        {
	            timeLeft--;
	            if (timeLeft <= 0)
	            {
	                timeLeft = 0;
	                gameOver = true;
	            }
	            if (timeLeft < 15) soundCode = 0x200005;
	            else if ((timeLeft >= 15) && (timeLeft < 40)) soundCode = 0x200004;
	            else soundCode = 0x200003;
	            playSound(soundCode);
	        }
	        timerStart = currentTimeMs();
	    }

	    if (showScore && hasElapsed(scoreShownAt, 1000))
	    {
	        showScore = false;
	        showStreak = false;
	    }

	    if (gameOver)
	    {
	        if (gameMode == 0 && level > settings[gameMode + 8])
	        {
	            settings[8] = level;
	            saveRecord((byte)1);
	        }

	        stopAllSound();
	      	playSound(0x112);

	        submitScore();
	        resetInput();
	        return true;
	    }

	    return false;
	}
	
	/**
	 * Draws by state. Every state except pause then overlays the confirm box chosen by
	 * dialogState.
	 */
	protected void paintGame(Graphics g)
  	{
  	    switch (state)
  	    {
  	        case 0:
  	            LoadingScreen.paintProgress(g, frameCount, 52); 
  	            break;
  	        case 1:
  	        		// Both logos are released on the first intro paint. The constructor's null
  	        		// checks would load them again only for a new instance.
  	        		if(null!=logoImage)
  	        		{
  	        			logoImage = null;
  	        		}
  	            if(null!=modeLogoImage)
  	            {
  	            	modeLogoImage=null;
  	            }
  	            drawIntroScreen(g);
  	            break;
  	        case 2:
  	            drawLevelPick(g);
  	            drawBlockedNotice(g);
  	            break;
  	        case 3:
  	            drawStartScreen(g);
  	            break;
  	        case 4:
  	            drawDeal(g);
  	            break;
  	        case 5:
  	            drawBoard(g);
  	            break;
  	        case 6:
  	            drawPlaying(g);
  	            break;
  	        case 7:
  	            drawResult(g);
  	            break;
  	        case 8:
  	            drawGameOverScreen(g);
  	            break;
  	        case 9:
  	            drawTitleMenu(g);
  	            break;
  	        case 10:
  	            drawRecords(g);
  	            break;
  	        case 11:
  	            drawGameMenu(g);
  	            break;
  	        case 12:
  	            drawSettings(g);
  	            break;
  	        case 13:
  	            drawHelpScreen(g);
  	            break;
  	        case 14:
  	            drawPause(g);
  	            break;
  	        case 15:
  	            drawTrialEnd(g);
  	            break;
  	    }

  	    if (state != 14)
  	    {
  	        switch (dialogState)
  	        {
  	            case 1:
  	                drawMessageBox(g, "退出游戏?");
  	                break;
  	            case 2:
  	                drawMessageBox(g, "缺省设定吗?");
  	                break;
  	            case 3:
  	                drawMessageBox(g, "清空纪录吗?");
  	                break;
  	            case 4:
  	                drawMessageBox(g, "返回首页吗?");
  	                break;
  	        }
  	    }
  	}
	
	/**
	 * Level and score on the first line, then health against 100 in mode 0 or time against 90 in
	 * mode 1.
	 */
	private void drawStatusBar(Graphics g)
	{
	    drawImageAt(g, images[11], -4, -1, Graphics.LEFT | Graphics.TOP);

	    drawNumber(g, level + 1, 22, 3, 2);
	    drawImageAt(g, images[17], 38, -1, Graphics.LEFT | Graphics.TOP);
	    drawNumber(g, score, 69, 3, 8);

	    int x = 2;
	    if (gameMode == 0)
	    {
	        drawImageAt(g, images[14], x, 11, Graphics.LEFT | Graphics.TOP);
	        int barX = x + (images[14].getWidth() + 2);
	        drawProgressBar(g, barX, 13, health, 100);
	        int numberX = barX + (images[22].getWidth() + 2);
	        drawNumber(g, health, numberX, 13, 3);
	    }
	    else
	    {
	        drawImageAt(g, images[18], x, 11, Graphics.LEFT | Graphics.TOP);
	        int barX = x + (images[18].getWidth() + 2);
	        drawProgressBar(g, barX, 13, timeLeft, 90);
	        int numberX = barX + (images[22].getWidth() + 2);
	        drawNumber(g, timeLeft, numberX, 13, 3);
	    }
	}
	
	/**
	 * Background image or black according to settings[1]. In free movement, boxes fill the gaps
	 * between cell centres. Each linked pair is drawn once, since index2 starts above i, then an
	 * empty slot under every piece.
	 */
	private void drawGrid(Graphics g)
  	{
  	    if (settings[1] == 0)
  	        drawSplitImage(g, background);
  	    else
  	    {
  	        g.setColor(0);
  	        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	    }
  	    if (settings[0] == 1)
  	    {
  	        g.setColor(gridColor);
  	        i = 0;
  	        while (i < 4)
  	        {
  	            index2 = 0;
  	            while (index2 < 4)
  	            {
  	                drawRectAt(g, 21 + 20 * i, 29 + 20 * index2, 16, 16);
  	                index2++;
  	            }
  	            i++;
  	        }
  	    }
  	    g.setColor(pieceColors[0]);
  	    i = 0;
  	    while (i < pieceCount)
  	    {
  	        index2 = i + 1;
  	        while (index2 < pieceCount)
  	        {
  	            if (linked[i][index2])
  	            {
  	                drawLineAt(g, pieceX[i], pieceY[i], pieceX[index2], pieceY[index2]);
  	            }
  	            index2++;
  	        }
  	        i++;
  	    }
  	    i = 0;
  	    while (i < pieceCount)
  	    {
  	        drawSlot(g, 0, pieceX[i], pieceY[i]);
  	        i++;
  	    }
  	}
  	/**
  	 * In play: the flashing slot under an empty selected piece, the pieces, the selector and the
  	 * target highlight. In the other states: a highlight on an empty target, each busy flight as a
  	 * highlight or burst, then the pieces on top.
  	 */
  	private void drawPieces(Graphics g)
  	{
  	    if (state == 5)
  	    {
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            // The flash slot is skipped once time, health or filled pieces reach 0, so a
  	            // finished board shows no selection.
  	            if (pieceType[i] == 0 && i == selected && timeLeft > 0 && health > 0 && filledCount > 0)
  	            {
  	                drawSlot(g, flashFrame, pieceX[i], pieceY[i]);
  	            }
  	            i++;
  	        }
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            if (pieceType[i] != 0)
  	            {
  	                drawPiece(g, pieceType[i], pieceFrame[i], pieceX[i], pieceY[i]);
  	            }
  	            i++;
  	        }
  	        if (filledCount != 0 && timeLeft > 0 && health > 0)
  	        {
  	            if (selected < pieceCount)
  	            {
  	                drawSelector(g, 1 + pieceLinks[selected] % 2, 19 + cursorCol * 20, 27 + cursorRow * 20);
  	            }
  	            else
  	            {
  	                drawSelector(g, 0, 19 + cursorCol * 20, 27 + cursorRow * 20);
  	            }
  	        }
  	        if (boardActive && targetPiece > -1)
  	        {
  	            drawHighlight(g, targetFrame, pieceX[targetPiece], pieceY[targetPiece]);
  	        }
  	        return;
  	    }
  	    i = 0;
  	    while (i < pieceCount)
  	    {
  	        if (pieceType[i] == 0 && i == targetPiece && boardActive)
  	        {
  	            drawHighlight(g, 0, pieceX[i], pieceY[i]);
  	        }
  	        i++;
  	    }
  	    i = 0;
  	    while (i < 5)
  	    {
  	        if (dropX[i] != 0)
  	        {
  	            if (!dropDone[i])
  	                drawHighlight(g, dropFrame[i], dropX[i], dropY[i]);
  	            else
  	                drawBurst(g, dropFrame[i], dropX[i], dropY[i]);
  	        }
  	        i++;
  	    }
  	    i = 0;
  	    while (i < pieceCount)
  	    {
  	        if (pieceType[i] != 0)
  	        {
  	            drawPiece(g, pieceType[i], pieceFrame[i], pieceX[i], pieceY[i]);
  	        }
  	        i++;
  	    }
  	}
  	/**
  	 * Images are strips of 16-pixel frames. Clipping to the cell and shifting the strip left by
  	 * frame * 16 shows one frame, so frame 2 draws it 32 pixels left.
  	 */
  	private void drawSlot(Graphics g, int frame, int centerX, int centerY)
  	{
  	    int left = centerX - 8;
  	    int top = centerY - 8;
  	    setClipRegion(g, left, top, 16, 16);
  	    drawImageAt(g, images[27], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	}
  	private void drawSelector(Graphics g, int frame, int centerX, int centerY)
  	{
  	    int left = centerX - 8;
  	    int top = centerY - 8;
  	    setClipRegion(g, left, top, 16, 16);
  	    drawImageAt(g, images[29], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	}
  	private void drawPiece(Graphics g, int type, int frame, int centerX, int centerY)
  	{
  	    int left = centerX - 8;
  	    int top = centerY - 8;
  	    setClipRegion(g, left, top, 16, 16);
  	    switch (type)
  	    {
  	        case 1:
  	            drawImageAt(g, images[28], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	            break;
  	        case 3:
  	            drawImageAt(g, images[26], left, top, Graphics.LEFT | Graphics.TOP);
  	            break;
  	        case 4:
  	            drawImageAt(g, images[25], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	            break;
  	        case 5:
  	            drawImageAt(g, images[24], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	            break;
  	    }
  	    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	}
  	private void drawHighlight(Graphics g, int frame, int centerX, int centerY)
  	{
  	    int left = centerX - 8;
  	    int top = centerY - 8;
  	    setClipRegion(g, left, top, 16, 16);
  	    drawImageAt(g, images[30], left - frame * 16, top, Graphics.LEFT | Graphics.TOP);
  	    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	}
  	/**
  	 * Same strip method with 32-pixel frames centred on the point.
  	 */
  	private void drawBurst(Graphics g, int frame, int centerX, int centerY)
  	{
  	    int left = centerX - 16;
  	    int top = centerY - 16;
  	    setClipRegion(g, left, top, 32, 32);
  	    drawImageAt(g, images[23], left - frame * 32, top, Graphics.LEFT | Graphics.TOP);
  	    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  	}
  	private void drawPlaying(Graphics g)
  	{
  	    drawGrid(g);
  	    drawStatusBar(g);
  	    drawSelectionLinks(g);
  	    drawPieces(g);
  	}
  	/**
  	 * Links from the selected piece in cursorColor, then the score popup and the streak label near
  	 * tallyX and tallyY.
  	 */
  	private void drawSelectionLinks(Graphics g)
  	{
  	    if (selected < pieceCount)
  	    {
  	        g.setColor(cursorColor);
  	        i = 0;
  	        while (i < pieceCount)
  	        {
  	            if (linked[selected][i])
  	            {
  	                drawLineAt(g, pieceX[selected], pieceY[selected], pieceX[i], pieceY[i]);
  	            }
  	            i++;
  	        }
  	    }
  	    if (showScore && lastCombo > 0)
  	    {
  	        int streakX;
  	        if (levelScores[lastCombo - 1] < 100)
  	        {
  	            streakX = tallyX + 12;
  	        }
  	        else if (levelScores[lastCombo - 1] < 1000)
  	        {
  	            streakX = tallyX + 18;
  	        }
  	        else
  	        {
  	            streakX = tallyX + 24;
  	        }
  	        int y = tallyY;

  	        int bannerHeight = images[6].getHeight();
  	        // While the clear banner centred on y 57 is shown, a tally that would overlap it moves
  	        // below it. The streak label below moves above it instead.
  	        if (filledCount <= 0 && y + 4 >= 57 - bannerHeight / 2 && y <= 57 + bannerHeight / 2)
  	        {
  	            y += bannerHeight + 4;
  	        }
  	        // Digits set to 0 means no padding, so the value takes only as many places as it
  	        // needs.
  	        drawNumber(g, levelScores[lastCombo - 1], tallyX, y, 0);
  	        if (streak > 1)
  	        {
  	            drawSymbol(g, 'x', streakX, y);
  	            drawNumber(g, streak, streakX + 6, y, 0);
  	        }
  	    }
  	    if (showStreak)
  	    {
  	        int x = tallyX;
  	        int y = tallyY - 8;
  	        int bannerHeight = images[6].getHeight();
  	        if (filledCount <= 0 && y + 8 >= 57 - bannerHeight / 2 && y <= 57 + bannerHeight / 2)
  	        {
  	            y -= bannerHeight + 4;
  	        } 
  	        // The streak number ends at tallyX, moved left 6 pixels per digit for one or two
  	        // digits.
  	        drawNumber(g, streak, x - 6 * (streak < 10 ? 1 : 2), y, 0);
  	        drawImageAt(g, images[5], x, y + 6 - images[5].getHeight(), Graphics.LEFT | Graphics.TOP);
  	    }
  	}
  	/**
  	 * Draws a filled arrowhead by shrinking a line by one pixel at each end per step while
  	 * shifting it sideways. The ends meet only if their gap is even. drawRecords passes a gap of 4,
  	 * giving lines of 5, 3 and 1 pixels.
  	 */
  	void drawArrowhead(Graphics g, int x1, int y1, int x2, int y2, boolean vertical, boolean forward)
  	{
  	    // Vertical means the starting line is vertical and the point grows sideways. Forward grows
  	    // it to the right, otherwise to the left.
  	    if (vertical)
  	    {
  	        if (forward)
  	        {
  	            while (y1 != y2)
  	            {
  	                drawLineAt(g, x1, y1, x2, y2);
  	                x1++;
  	                x2++;
  	                y1++;
  	                y2--;
  	            }
  	            drawLineAt(g, x1, y1, x2, y2);
  	            return;
  	        }
  	        while (y1 != y2)
  	        {
  	            drawLineAt(g, x1, y1, x2, y2);
  	            x1--;
  	            x2--;
  	            y1++;
  	            y2--;
  	        }
  	        drawLineAt(g, x1, y1, x2, y2);
  	        return;
  	    }
  	    // For a horizontal starting line, forward points down and otherwise up.
  	    if (forward)
  	    {
  	        while (x1 != x2)
  	        {
  	            drawLineAt(g, x1, y1, x2, y2);
  	            x1++;
  	            x2--;
  	            y1++;
  	            y2++;
  	        }
  	        drawLineAt(g, x1, y1, x2, y2);
  	        return;
  	    }
  	    while (x1 != x2)
  	    {
  	        drawLineAt(g, x1, y1, x2, y2);
  	        x1++;
  	        x2--;
  	        y1--;
  	        y2--;
  	    }
  	    drawLineAt(g, x1, y1, x2, y2);
  	}
  	
  	/**
  	 * Splits text into chunks of equal character count, with (width + 20) / 118 + 1 lines: a
  	 * 60-pixel text gives 1 line and a 120-pixel text gives 2. The box is centred across 118
  	 * pixels with its bottom above y 114 minus a line, and the text is drawn white over a black
  	 * shadow one pixel to the left.
  	 */
  	void drawMessageBox(Graphics g, String text)
	{
		String[] lines;
		
	    int pad = 5;
	    g.setFont(BaseCanvas.smallFont);
	    int textWidth = BaseCanvas.smallFont.stringWidth(text);
	    int lineHeight = BaseCanvas.smallFont.getHeight(); 
	    int bottom = 114 - lineHeight;
	    int length = text.length();
	    int lineCount = (textWidth + pad * 2 + 10) / 118 + 1;
	    lines = new String[lineCount];
	    for (int n = 0; n < lineCount - 1; n++)
	        lines[n] = text.substring(length / lineCount * n, length / lineCount * (n + 1));
	    lines[lineCount - 1] = text.substring(length / lineCount * (lineCount - 1));
	    int maxWidth = BaseCanvas.smallFont.stringWidth(lines[0]);
	    for (int n = 1; n < lineCount; n++)
	    {
	        if (maxWidth < BaseCanvas.smallFont.stringWidth(lines[n]))
	        {
	            maxWidth = BaseCanvas.smallFont.stringWidth(lines[n]);
	        }
	    }
	    int textX = (118 - maxWidth) / 2;
	    int textY = bottom - lineHeight * lineCount;
	    
	    int x = textX - pad;
	    int y = textY - pad;
	    int w = maxWidth + pad * 2;
	    int h = lineHeight * lineCount + pad * 2;
	    g.setColor(0x800000);
	    fillRectAt(g, x, y, w, h);
	    g.setColor(16768811);
	    drawRectAt(g, x, y, w, h);

	    for (int n = 0; n < lineCount; n++)
	    {
	        g.setColor(0);
	        drawTextAt(g, lines[n], textX + 1, textY + n * lineHeight, Graphics.LEFT | Graphics.TOP);
	        g.setColor(0xffffff);
	        drawTextAt(g, lines[n], textX, textY + n * lineHeight, Graphics.LEFT | Graphics.TOP);
	    }  
	} 
	
	  //从输入流中获取数据，返回二进制字节数组，由预先处理的jar包格式决定
	  private byte[] readBytes(InputStream in, byte[] buffer)
	  {
	    // Each entry starts with two big-endian 16-bit values, offset and size. size bytes are
	    // read into the buffer at offset, and the first offset + size bytes are returned, so the
	    // leading offset bytes are whatever earlier entries left there. Offset 40 and size 500
	    // return bytes 0 to 539.
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    try
	    {
	        int offset = (in.read() << 8) + in.read();
	        int size = (in.read() << 8) + in.read();
	        readFully(in, buffer, offset, size);
	        out.write(buffer, 0, offset + size);
	    }catch(Exception e){}
	    
	    // On any failure the result is an empty array.
	    return out.toByteArray();
	  }
	  //从输入流中获取数据，并创建图像对象，由预先处理的jar包格式决定
	 private Image readImage(InputStream in, byte[] buffer)
	  {
	    // Same entry layout as readBytes. On failure it returns null, leaving that image slot
	    // empty.
	    try
	    {
	        int offset = (in.read() << 8) + in.read();
	        int size = (in.read() << 8) + in.read();
	        readFully(in, buffer, offset, size);
	        return Image.createImage(buffer, 0, offset + size);
	    }
	    catch(Exception e)
	    {
	        return null;
	    }
	  }
	 //从输入流中读入字节流,读取指定字节
	 public boolean readFully(InputStream in, byte[] buffer, int offset, int size)
	  {
	    // Repeats reads until size bytes arrive or the stream reports end. Returns false only if a
	    // read throws.
	    try
	    {
	        int total = 0;
	        int read;
	        do
	        {
	            read = in.read(buffer, offset + total, size - total);
	            total += read;
	        } while (-1 != read && total < size);
	        return true;
	    }
	    catch(Exception e)
	    {
	        return false;
	    }
	  }
	
	/**
	 * Kind 0 writes 20 scores as ints, then 20 level bytes, then 20 streak bytes, 120 bytes in
	 * all. Kind 1 writes the ten setting bytes. The data always lives in record 1, added when the
	 * store is new and overwritten after that.
	 */
	private void saveRecord(byte kind)
	 {
	    RecordStore store = null;
	    try
	    {
	        store = RecordStore.openRecordStore(TextTables.recordStoreNames[kind], true);
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(bytes);

	        if (kind == 0)
	        {
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    out.writeInt(bestScores[i][index2]);
	                    index2++;
	                }
	                i++;
	            }
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    out.writeByte(bestLevels[i][index2]);
	                    index2++;
	                }
	                i++;
	            }
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    out.writeByte(bestBonus[i][index2]);
	                    index2++;
	                }
	                i++;
	            }
	        }
	        else
	        {
	            i = 0;
	            while (i < 10)
	            {
	                out.writeByte(settings[i]);
	                i++;
	            }
	        }

	        out.flush();

	        byte[] data = bytes.toByteArray();
	        // A next record ID of 1 means the store has never held a record.
	        if (store.getNextRecordID() == 1)
	        {
	            store.addRecord(data, 0, data.length);
	        }
	        else
	        {
	            store.setRecord(1, data, 0, data.length);
	        }

	        out.close();
	        bytes.close();
	    }
	    catch (Exception e)
	    {
	    }
	    finally
	    {
	        // The store is closed whether or not the record was written.
	        try
	        {
	            store.closeRecordStore();
	        }
	        catch (Exception e)
	        {
	        }
	    }
	    System.gc();
	}
	/**
	 * Reads the layout saveRecord writes, in the same order. Any change to one must be mirrored in
	 * the other.
	 */
	private void loadRecord(byte kind)
	 {
	    RecordStore store = null;
	    try
	    {
	        store = RecordStore.openRecordStore(TextTables.recordStoreNames[kind], false);

	        ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
	        DataInputStream in = new DataInputStream(bytes);

	        if (kind == 0)
	        {
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    bestScores[i][index2] = in.readInt();
	                    index2++;
	                }
	                i++;
	            }
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    bestLevels[i][index2] = in.readByte();
	                    index2++;
	                }
	                i++;
	            }
	            i = 0;
	            while (i < 4)
	            {
	                index2 = 0;
	                while (index2 < 5)
	                {
	                    bestBonus[i][index2] = in.readByte();
	                    index2++;
	                }
	                i++;
	            }
	        }
	        else
	        {
	            i = 0;
	            while (i < 10)
	            {
	                settings[i] = in.readByte();
	                i++;
	            }
	        }
	        in.close();
	        bytes.close();
	    }
	    catch(Exception e)
	    {
	        // Any failure, a missing store included, resets the kind being read.
	        if (kind == 0) resetScores();
	        else resetSettings();
	    }
	    finally
	    {
	        // The store is closed whether or not the record was read.
	        try
	        {
	            store.closeRecordStore();
	        }
	        catch (Exception e)
	        {
	        }
	    }
	    System.gc();
	}
	  //判断是否超过规定时间
	  private boolean hasElapsed(long since, int duration)
	  {
	     if (clock - since > duration)
         {
			return true;
		 }
		 return false;
	  }
	  //返回时钟
	  private long currentTimeMs()
	  {
		return clock;
	  }
	  
		//初始化声音，设置声音类型
	  private void initSound()
	  {
	    mediaVersion = detectMediaVersion();
	    soundManager = new SoundManager(mediaVersion, 20);
	    if (mediaVersion == 2 && !soundManager.isPlaying())
	    {
	        mediaVersion = 1;
	        soundManager = null;
	        System.gc();
	        soundManager = new SoundManager(mediaVersion, 0);
	    }
	  }
	  private int detectMediaVersion()
	  {
	    // Version 2 when the media version property exists or the platform name contains a
	    // particular string, otherwise version 1.
	    if (System.getProperty("microedition.media.version") != null) return 2;

	    if (System.getProperty("microedition.platform").indexOf("Nokia7600") >= 0) return 2;

	    return 1;
	  }

	  private void loadSounds(byte[][] sequences)
	  {
	    soundManager.setSequences(sequences);
	  }

	      /**
	       * Muting silences everything. The group is bits 20 to 23 of the code: 0x200002 is group
	       * 2 and 0x100110 is group 1. Group 0 always plays, group 2 plays when settings[3] is 0,
	       * and group 1 when it is 1. Every sound also needs music volume above 0 and plays at
	       * that volume.
	       */
	      private void playSound(int code)
	      {
	        if (settings[2] == 1) return;

	        int group = (code & 0xf00000) >> 20;
	        int volume = 0;

	        if (settings[4] > 0)
	        {
	            volume = 0 + (settings[4] * 100 / 100);
	        }                                                 

	        int effectVolume = 0;
	        
	        if (settings[5] > 0)
	        {
	        	effectVolume = 0 + (settings[5] * 100 / 100);
	        }

	        if ((group == 0) || ((group == 2) && (settings[3] == 0)))
	        {
	            if (settings[4] > 0) soundManager.play(code, volume);
	        }
	        else if ((group == 1) && (settings[3] == 1))
	        {
	        	if (settings[4] > 0) soundManager.play(code, volume);
	        }
	  }
	  
  public void stopAllSound()
  {
    soundManager.stop();
  }
    /**
     * The flag picks the music channel when true and the effects channel when false.
     */
    public void setSoundLevel(int level, boolean music)
  {
    int volume = 0;
    if (level > 0) volume = 0 + (100 * level / 100);
    soundManager.setVolume(volume, music);
  }
  /**
   * The fill is value * 50 / max pixels, so health 45 gives 22. Mode 0 colours by 60% and 30% of
   * max. Mode 1 uses fixed 40 and 15, the same cut-offs as the timer music.
   */
  private void drawProgressBar(Graphics g, int x, int y, int value, int max)
  {
    drawImageAt(g, images[22], x, y, Graphics.LEFT | Graphics.TOP);
    if (gameMode == 0)
    {
        if (value > max * 6 / 10) g.setColor(65535);
        else if (value > max * 3 / 10) g.setColor(16776960);
        else g.setColor(16711680);
    }
    else if (value >= 40) g.setColor(65535);
    else if (value >= 15) g.setColor(16776960);
    else g.setColor(16711680);

    fillRectAt(g, x + 1, y + 1, value * 50 / max, 4);
  }
  
   // digits 为 0 时不补前导零
   private void drawNumber(Graphics g, int value, int x, int y, int digits)
    {
        if (digits == 0)
        {
	        int drawn = 0;
	        boolean started = false;
	        for (int place = 8; place > 0; place--)
	        {
	            int divisor = 1;
	            for (int n = 1; n < place; n++)
                {
                    divisor = divisor * 10;
                }
	            int digit = value / divisor % 10;
	            if (digit != 0 || started)
	            {
	                started = true;
	                int digitX = x + 6 * drawn;
	                setClipRegion(g, digitX, y, 6, 6);
	                drawImageAt(g, images[20], digitX - digit * 6, y, Graphics.LEFT | Graphics.TOP);
	                drawn++;
	            }
	        }
        }
        else
        {
	        for (int place = digits; place > 0; place--)
	        {
	            int divisor = 1;
	            for (int n = 1; n < place; n++)
	            {
	                divisor = divisor * 10;
	            }
	            int digitX = x + 6 * (digits - place);
	            setClipRegion(g, digitX, y, 6, 6);
	            drawImageAt(g, images[20], digitX - value / divisor % 10 * 6, y, Graphics.LEFT | Graphics.TOP);
	        }
	  }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
/**
 * Symbols share one 6-pixel strip in images[21], ordered x, +, @ and : at frames 0 to 3. Other
 * characters draw nothing.
 */
private void drawSymbol(Graphics g, char symbol, int x, int y)
 {
    setClipRegion(g, x, y, 6, 6);
    int anchor = Graphics.LEFT | Graphics.TOP;
    switch (symbol)
    {
        case '+':
            drawImageAt(g, images[21], x - 1 * 6, y, anchor);
            break;
        case ':':
            drawImageAt(g, images[21], x - 3 * 6, y, anchor);
            break;
        case '@':
            drawImageAt(g, images[21], x - 2 * 6, y, anchor);
            break;
        case 'x':
            drawImageAt(g, images[21], x - 0 * 6, y, anchor);
            break;
    }
    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
 }
 /**
  * offsetX and offsetY shift all game drawing that goes through these helpers. Calls made directly
  * on g do not get the shift.
  */
 private void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x + offsetX, y + offsetY, anchor);
    }

private void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x + offsetX, y + offsetY, anchor);
    }

private void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

private void drawRectAt(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x + offsetX, y + offsetY, width, height);
    }

private void fillRectAt(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + offsetX, y + offsetY, width, height);
    }

private void setClipRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + offsetX, y + offsetY, width, height);
    }

/**
 * Draws the image twice, once clipped to each half of the screen. The lower clip adds screenHeight
 * % 2, so an odd last row is still covered.
 */
private void drawSplitImage(Graphics g, Image image) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight / 2);
        g.drawImage(image, BaseCanvas.screenWidth / 2, -16, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, BaseCanvas.screenHeight / 2, BaseCanvas.screenWidth, BaseCanvas.screenHeight / 2 + BaseCanvas.screenHeight % 2);
        g.drawImage(image, BaseCanvas.screenWidth / 2, -16, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
    
    /**
     * Vibrates only when settings[6] is 0, otherwise stops any vibration. The end time is measured
     * from frameStart, so mainLoop stops it about 100 ms after the duration.
     */
    public void startVibration(int duration)
	{
	    if ((vibrator != null))
	    {
	        if ((settings[6] == 0))
	        {
	            vibrator.setLevel(duration);
	            vibrateUntil = frameStart + duration;
	            vibrating = true;
	        }
	        else
	        {
	            stopVibration();
	        }
	    }
	}

	public void stopVibration()
	{
	    if ((vibrator != null))
	    {
	        vibrator.reset();
	        vibrating = false;
	    }
	}
	
	// 随机载入一张背景图片
	private void loadBackground()
	{
	    // One of four backgrounds is chosen at random. The old image is dropped and memory
	    // collected before loading, so two backgrounds are never held at once. A load failure
	    // leaves background null.
	    bgIndex = (byte)Math.abs((random.nextInt()) % 4);
	    background = null;
	    System.gc();
	    try
	    {
	        background = Image.createImage(TextTables.backgroundPaths[bgIndex]);
	    }
	    catch(Exception e){}
	}
}
