/*
 * Runs the whole game on one full-screen canvas. A dedicated thread calls tick and then repaints
 * about every 67 ms, while paint and the key callbacks dispatch on the screen id to per-screen
 * paint and key methods. Screen changes go through changeScreen; the next paint then runs
 * switchScreen, which frees the old screen's data and prepares the new one, and the loading
 * screens read one block of the sequential resource stream per frame while a progress bar fills.
 * On the world screen a sub-state in stateCurrent selects play, messages, dialog, aiming, menus or
 * game over, and playFrame moves the player, enemies, bullets, particles and explosions held in
 * two entity lists and a particle pool over a 16-pixel tile map split into vertical sections.
 * Settings and the saved game go to two record stores, and input flags, timers and data tables
 * live in public fields that all these paths share.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every piece of state is a public field shared by the game thread (run, tick) and the paint and
 * key callbacks. Many fields are only meaningful while one particular screen or world state is
 * active.
 */
public final class StreamUtil extends FullCanvas implements Runnable {
   /**
    * Screen ids: 0 sound question, 1 intro pictures, 2 resource loading, 3 main menu, 4 options, 5
    * help, 6 level screen, 7 level loading, 8 game world, 9 level stats, 11 end-of-game screen, 12
    * credits, 13 pending switch; 10 has no paint or key handler.
    */
   public int screen;
   public int nextScreen;
   public int prevScreen;
   public Thread programThread;
   public boolean threadRunning;
   /**
    * Time at the start of the current frame; paintCredits and switchScreen also use it as "now".
    */
   public long lastTime;
   /**
    * Time spent on the last frame's tick and paint, before any sleep.
    */
   public long elapsedTime;
   /**
    * Real length of the last frame, including sleep and never capped; used by message, dialog,
    * blink, popup and credits timers.
    */
   public int lastFrameMs;
   /**
    * Length of the last frame capped at 67 ms; used by the combo, invulnerability and item timers
    * so that one slow frame cannot advance them by more than a normal frame.
    */
   public int ticks;
   public DirectGraphics dg;
   public int width;
   public int height;
   public int halfWidth;
   public int halfHeight;
   public int maxLineWidth;
   /**
    * Show the hint icons in the bottom-left and bottom-right corners; paint draws them after every
    * screen except the main menu, and switchScreen and setState set them for each screen or state.
    */
   public boolean showLeft;
   public boolean showRight;
   public int xLeft;
   public int yLeft;
   public int xRight;
   public int yRight;
   /**
    * Height of icon frame 0, used to place the scroll markers on the help screen.
    */
   public int iconSize;
   /**
    * Speaker labels; the speaker byte of each dialog line picks one, and -1 means no label.
    */
   public CharBuffer[] SPEAKER;
   /**
    * Credits pages shown one at a time by paintCredits, which wraps them and loops back to the
    * first.
    */
   public CharBuffer[] CREDITS;
   /**
    * Texts read from the start of the "/res" stream, always addressed by fixed index; entries 6
    * and 7 serve both as the yes/no menu choices and as the on/off values on the options screen.
    */
   public CharBuffer[] resources;
   /**
    * Texts from an "/ls" stream: for level n they supply the dialog lines with non-negative text
    * indexes, and the level-0 file also supplies the help bodies.
    */
   public CharBuffer[] levelTexts;
   public SpriteSheet iconSprites;
   public TextLayout textBig;
   public TextLayout textHelp;
   public TextLayout textMedium;
   public SpriteSheet introSprite;
   public int introFrame;
   public long introTimer;
   /**
    * Stream over "/res"; it stays open from the sound question through the intro to the end of
    * resource loading, and each step reads the next block from it in order.
    */
   public DataInputStream dis;
   /**
    * Frame counter of the loading screens; each value loads one block, and paintLoading and
    * paintGameLoading advance it by one per paint.
    */
   public int loadingPhase;
   public int currentOptions;
   public Image titleImage;
   /**
    * 1 when the options screen was opened from the pause menu, 0 when opened from the main menu;
    * leaveOptions uses it to choose where to return.
    */
   public int currentSubOptions;
   public boolean soundOn;
   public boolean vibrateOn;
   /**
    * Set by the first slot-1 save and stored in slot 0, so the main menu can offer to continue.
    */
   public boolean isSaved;
   /**
    * Set when the end-of-game screen opens; unlocks free level choice on the level screen and
    * stops levelComplete from unlocking further levels.
    */
   public boolean gameCompleted;
   /**
    * First wrapped text row shown on the help screen; scrolls from 0 up to maxHelpOffset -
    * maxLinesHelp - 1.
    */
   public int helpOffset;
   public int maxHelpOffset;
   public int maxLinesHelp;
   public CharBuffer helpText;
   public int statsState;
   /**
    * Score counted up on the stats screen by 100 per frame until it reaches levelScore; bonus rows
    * whose threshold it passes are awarded.
    */
   public int thermometerPosition;
   /**
    * One flag per stats row so each row's bonus is granted only once while the counter rises.
    */
   public boolean[] bonusPending;
   public int creditsTimer;
   /**
    * Time the current credits page was first shown; creditsDuration is how long it stays.
    */
   public long creditsStart;
   public long creditsDuration;
   public int creditsFrame;
   public int creditsY;
   /**
    * World sub-state: 0 play, 1 sliding message, 2 sniper aiming, 3 dialog, 4 walking out of a
    * boss section, 6 weapon and item menu, 7 pause menu, 8 game over, 9 confirm return to menu, 10
    * confirm exit.
    */
   public int stateCurrent;
   /**
    * Set by the main menu (1 new game, 2 continue) and consumed by initLevelScreen, which resets
    * it to 0.
    */
   public int startMode;
   /**
    * Held-key flags, set only while the world screen is shown, by setKey on press and release.
    */
   public boolean keyFire;
   public boolean keyUp;
   public boolean keyDown;
   public boolean keyLeft;
   public boolean keyRight;
   public boolean keySpecial;
   /**
    * Key flags as they were at the end of the previous tick; comparing them with the current flags
    * detects a fresh press, as the sniper shot does.
    */
   public boolean lastKeyFire;
   public boolean lastKeyUp;
   public boolean lastKeyDown;
   public boolean lastKeyLeft;
   public boolean lastKeyRight;
   /**
    * Nine ints per level: three stats rows, each holding a bonus type, a bonus value and a score
    * threshold.
    */
   public int[] statsTable;
   /**
    * Per section, the packed object entries decoded by loadSection; sectionObjectFlags holds one
    * flag byte per entry and sectionInfo one packed short per section.
    */
   public int[][] sectionObjects;
   public byte[][] sectionObjectFlags;
   public short[] sectionInfo;
   public int level;
   public int tilesetIndex;
   public int levelSection;
   public int dialogCount;
   public int sectionCount;
   /**
    * While true the player cannot leave the section through its top edge; enemy kills, flagged
    * units or mode 2 clear it.
    */
   public boolean sectionLocked;
   /**
    * Taken from bits 10-11 of the section info: 1 means all enemies must die to unlock, 2 starts
    * unlocked, and 0 waits for a flagged unit.
    */
   public int sectionMode;
   /**
    * Bits 14-15 of the section info: bit 0 starts a dialog when the section loads, bit 1 starts
    * one when the player leaves it.
    */
   public int sectionEvents;
   /**
    * Bits 12-13 of the section info; value 2 marks the last section, and leaving it walks the
    * player out and finishes the level.
    */
   public int sectionEndType;
   /**
    * Counts only the enemy objects (types 0 to 3) spawned for the section; reaching 0 unlocks a
    * mode-1 section.
    */
   public int enemiesLeft;
   /**
    * World entities (player, ally, objects, pickups, enemies, bullets and small effects), updated,
    * hit-tested and drawn in three layers; listProj holds smoke and debris, which never collide.
    */
   public ItemList listEL;
   public ItemList listProj;
   /**
    * Pixel rows bounding the current section; sections stack upward, so each new bottom is the
    * previous top.
    */
   public int sectionTop;
   public int sectionBottom;
   /**
    * Set during the walk out of a boss section; lifts the section bounds clamp in moveActor so the
    * player can pass the top edge.
    */
   public boolean exiting;
   /**
    * One tile byte per 16 x 16 cell, row by row; -1 is drawn as empty, and other values index
    * tileAttributes and the tile pixels.
    */
   public byte[] mapData;
   public int mapPixelW;
   public int mapPixelH;
   public int mapRows;
   public int mapCols;
   public int screenW;
   public int screenH;
   public int screenTilesW;
   public int screenTilesH;
   /**
    * Attribute per tile number; 1 marks a tile that blocks movement and bullets.
    */
   public byte[] tileAttributes;
   /**
    * Tileset image read as 16-bit 4444 ARGB pixels so drawTiles can copy tiles with drawPixels.
    */
   public short[] tilePixels;
   public int cameraX;
   public int cameraY;
   /**
    * The camera x range starts at 0, and cameraYmin and cameraYmax keep the view inside the
    * current section.
    */
   public int cameraXmax;
   public int cameraYmin;
   public int cameraYmax;
   /**
    * Visible tile range and the pixel shift of the first tile, recomputed by constrainCamera each
    * time the camera moves.
    */
   public int startingRow;
   public int endingRow;
   public int startingCol;
   public int endingCol;
   public int xDisplaceOfStartDrawing;
   public int yDisplaceOfStartDrawing;
   /**
    * Screen shake: counted down once per update tick, adding a random offset of -1, 0 or +1 times
    * shakeX and shakeY to the camera.
    */
   public boolean shaking;
   public int shakeDuration;
   public int shakeX;
   public int shakeY;
   public int xOffsetOfShaking;
   public int yOffsetOfShaking;
   public Monster player;
   public int playerStartTile;
   /**
    * Current weapon 0 to 4; weapon 0 has unlimited ammo (-1) so changeWeapon always finds a usable
    * one.
    */
   public int weapon;
   /**
    * Inventory item shown in the HUD and used with key 0; -1 when none is held.
    */
   public int itemSelecting;
   /**
    * When false, damage ignores hits on the player; cleared during special moves and
    * invulnerability.
    */
   public boolean vulnerable;
   /**
    * Player mode: 0 normal, 1 dash window, 2 dashing, 5 spin attack, 6 charge, 7 twin laser
    * stream, 8 dead; updatePlayer switches on it.
    */
   public int playerState;
   public int playerMaxLife;
   /**
    * Meter shown as the second HUD bar; drained by one per frame in slow motion and refilled by
    * one every third update tick in mode 0.
    */
   public int focus;
   public int maxFocus;
   public int focusCounter;
   public int lives;
   public int dashDirection;
   public int stateCounter;
   public int dashSpeed;
   /**
    * Milliseconds since the last kill; the combo resets once it exceeds 6000.
    */
   public int comboTimer;
   public int combo;
   public int comboScore;
   /**
    * Points shown rising above the last killed enemy for one second.
    */
   public int scorePopup;
   public int scorePopupX;
   public int scorePopupY;
   public int scorePopupTimer;
   public int scorePopupStepTimer;
   public boolean showScorePopup;
   /**
    * Kills during the current dash; endDash shows a praise message for two or more.
    */
   public int dashKills;
   public boolean explosionTriggered;
   public boolean specialKill;
   /**
    * Count per inventory item (7 kinds), maximum and current ammo per weapon (5 kinds).
    */
   public int[] itemCounts;
   public int[] maxAmmo;
   public int[] ammo;
   /**
    * True while an item effect runs, which blocks using another item.
    */
   public boolean itemActive;
   public int itemTimer;
   /**
    * Crosshair position in map pixels while aiming with the sniper item.
    */
   public int aimX;
   public int aimY;
   public int sniperShots;
   public boolean sniperMode;
   /**
    * Lure particle placed by item 3; while beaconActive, enemies within 150 pixels walk towards it
    * until it explodes.
    */
   public Projectile beacon;
   public boolean beaconActive;
   /**
    * Helper monster from items 5 or 6; dismissed 15 seconds after it was summoned.
    */
   public Monster ally;
   public int tokens;
   /**
    * True during a timed invulnerability, from respawning or the item-9 pickup; it differs from
    * vulnerable, which special moves also clear.
    */
   public boolean invulnerable;
   public int invulnerableTimer;
   public int invulnerableDuration;
   /**
    * Enables the automatic target cone in updateTarget; disabled while aiming manually or during
    * some item moves.
    */
   public boolean targetingEnabled;
   public Monster target;
   /**
    * Crosshair size in pixels, also the random spread of the player's shots at the target; shrinks
    * by one per frame while the target stays the same.
    */
   public int targetSize;
   /**
    * Per-facing muzzle offsets: two bytes per direction for normal shots, four per dash and facing
    * pair for dash shots, and four per facing for the twin laser stream.
    */
   public byte[] shotOffsets;
   public byte[] dashShotOffsets;
   public byte[] laserOffsets;
   /**
    * Number of completed levels, 0 to 8; selects the next level to play and becomes 8 when the
    * last level is first finished.
    */
   public int levelsUnlocked;
   public int score;
   /**
    * Points earned in the current level; initializeGame clears it and the stats screen counts up
    * to it.
    */
   public int levelScore;
   /**
    * Tables read in loading phase 18, in that order; directionVectors holds an x,y pair per facing
    * and is scaled by shifting it.
    */
   public byte[] bounceDirections;
   public int[] directionVectors;
   public int[] coneDirY;
   public int[] coneDirX;
   public byte[] enemyLife;
   public byte[] enemySpeed;
   public byte[] enemyFireDelay;
   public int[] enemyAttackRange;
   public int[] enemySightRange;
   public int[] lifeOverrides;
   public byte[] objectLife;
   public byte[] objectTypes;
   public int[] debrisColors;
   public byte[] explosionRadius;
   public byte[] explosionDamage;
   public byte[] explosionDuration;
   public int[] startAmmo;
   public byte[] weaponFireDelay;
   public byte[] weaponDamage;
   /**
    * Set by setMode: in slow motion everything but the player's own animation updates only every
    * fifth frame.
    */
   public boolean slowMotion;
   public boolean freezeMode;
   /**
    * True on frames where monsters, explosions and particle timers advance; always true outside
    * slow motion.
    */
   public boolean updateTick;
   public int slowCounter;
   /**
    * Player step in pixels per frame: 4 normally, 1 in slow motion, 8 for the charge item and 2
    * for the laser item.
    */
   public int moveSpeed;
   /**
    * Pixels a friendly or enemy bullet travels per frame, tested in 2-pixel steps.
    */
   public int bulletSpeed;
   public int enemyBulletSpeed;
   public SpriteSheet effectSprites;
   /**
    * Up to 16 explosions at once: type (-1 marks a free slot), packed position, ticks until the
    * delayed blast and ticks left.
    */
   public byte[] explosionType;
   public int[] explosionPos;
   public byte[] explosionDelay;
   public byte[] explosionTime;
   /**
    * Reusable projectiles; an entry is free while its active flag is false, and allocParticle
    * grows the pool when none is free.
    */
   public ItemList particlePool;
   /**
    * Dialog script from loading phase 18: per level a dialog count, and per dialog a line count
    * followed by a speaker byte and a text byte for each line.
    */
   public byte[] dialogScript;
   public int dialogPos;
   public int dialogAction;
   public int dialogLine;
   public int dialogLines;
   public int speaker;
   /**
    * Dialog box height, fixed at four text lines plus padding.
    */
   public int dialogBoxHeight;
   /**
    * dialogStart is where the shown page of the current line begins, and dialogEnd where the
    * wrapping stopped, as returned by the last draw.
    */
   public int dialogEnd;
   public int dialogStart;
   public int dialogDuration;
   public int dialogTimer;
   public CharBuffer dialogText;
   /**
    * Pending message, shown sliding in; null outside the world, which silences showMessage there.
    */
   public CharBuffer messageText;
   /**
    * Horizontal offset of the sliding message; negative while entering, growing while leaving.
    */
   public int messageX;
   public int messageHeight;
   public int messageState;
   public int messageTimer;
   public int messageDuration;
   /**
    * World state to return to when the pause menu closes.
    */
   public int stateBeforePause;
   /**
    * blink flips every 300 ms; fastBlink spends 100 ms in one phase and 200 ms in the other.
    */
   public boolean blink;
   public boolean fastBlink;
   public int blinkTimer;
   public int fastBlinkTimer;
   /**
    * Corners of the targeting cone in map pixels, recomputed every frame by updateTarget.
    */
   public int coneX1;
   public int coneY1;
   public int coneX2;
   public int coneY2;
   public int coneX3;
   public int coneY3;
   public int coneX4;
   public int coneY4;
   public int menuX;
   public int menuY;
   public int menuWidth;
   public int menuHeight;
   public int menuTitleHeight;
   /**
    * Selected entry, entry count, first visible entry and number of visible entries of the current
    * menu.
    */
   public int optionsIndex;
   public int optionsCount;
   public int startOptionsIdx;
   public int visibleOptions;
   /**
    * Option ids, which key handlers switch on; optionsString holds the label for each.
    */
   public int[] optionsList;
   public CharBuffer menuTitle;
   public CharBuffer[] optionsString;
   /**
    * Vertical menus are browsed with up and down, the main menu with left and right.
    */
   public boolean verticalMenu;
   /**
    * Progress bar fill from 0 to 75 pixels, grown by progressStep each loading frame.
    */
   public int progress;
   public int progressStep;
   public int progressX;
   public int progressY;
   public boolean showLoadingText;
   public Sound[] sounds;
   /**
    * Scratch text reused for composed labels such as option values, messages and counts.
    */
   public CharBuffer auxString;
   /**
    * Shared by random and randomSigned; seeded from the clock in initRand.
    */
   public static Random rnd;

   public StreamUtil(Display display) {
      // The speaker byte of each dialog line indexes this array, so its order follows the script's
      // speaker numbering.
      this.SPEAKER = new CharBuffer[]{new CharBuffer("Morales:"), new CharBuffer("Ramiro:"), new CharBuffer("Angel:"), new CharBuffer("Marco:"), new CharBuffer("Tommy:")};
      // Each entry is one credits page; line breaks inside an entry are kept when paintCredits
      // wraps it.
      this.CREDITS = new CharBuffer[]{new CharBuffer("Credits"), new CharBuffer("Brightline Studio"), new CharBuffer("Programming\nAlex Rivera"), new CharBuffer("Graphics\nSam Porter"), new CharBuffer("Project Manager\nJordan Lee"), new CharBuffer("Published by Orbit Mobile"), new CharBuffer("Total Overdose\nwww.title.example"), new CharBuffer("(C) 2005 Keystone Media. All Rights Reserved."), new CharBuffer("Total Overdose is published by Orbit Mobile under license by Keystone Media."), new CharBuffer("Total Overdose is a trademark of Keystone Media.")};
      this.bonusPending = new boolean[]{false, false, false};
      this.itemCounts = new int[7];
      this.maxAmmo = new int[5];
      this.ammo = new int[5];
      // Screen size is read once here; every layout computation uses these cached values.
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.halfWidth = this.width >> 1;
      this.halfHeight = this.height >> 1;
      // Width available to wrapped text, leaving a small margin at the sides.
      this.maxLineWidth = this.width - 4;
      this.threadRunning = true;
      // Gives the monster code a static reference back to this canvas.
      Monster.game = this;
      // The random source and auxString must exist before anything that shows text or rolls dice.
      this.initRand();
      // Loads the stored settings before the first screen; with no stored record, initOptionValues
      // sets the defaults.
      this.loadOptions(0);
      // With -1 as the previous screen, switchScreen has nothing to release on the first switch.
      this.screen = -1;
      // Only schedules screen 0; the first paint runs switchScreen, which opens the resource
      // stream and builds the sound question.
      this.changeScreen(0);

      try {
         // The game loop runs on its own thread, started after all fields above are set; a failure
         // to start it is swallowed and the canvas then never updates.
         this.programThread = new Thread(this);
         this.programThread.start();
      } catch (Exception e) {
      }

   }

   public final void run() {
      this.ticks = 0;

      // Runs until threadRunning is cleared; each pass is one frame of update, repaint and wait.
      while(this.threadRunning) {
         this.lastTime = System.currentTimeMillis();
         // A collection is requested every frame; lastTime is read first, so its cost counts
         // towards the frame time.
         System.gc();

         // serviceRepaints makes paint finish before timing continues, so one frame is exactly one
         // tick plus one paint; any error or out-of-memory in either is dropped and the next frame
         // still runs.
         try {
            this.tick();
            this.repaint();
            this.serviceRepaints();
         } catch (OutOfMemoryError e) {
         } catch (Exception e) {
         }

         this.elapsedTime = System.currentTimeMillis() - this.lastTime;
         // Frames aim at 67 ms. Example: 20 ms of work leaves a 47 ms sleep; at 90 ms of work the
         // thread only yields.
         if (this.elapsedTime < 67L) {
            try {
               Thread.sleep(67L - this.elapsedTime);
            } catch (Exception e) {
            }
         } else {
            Thread.yield();
         }

         // Measured again after the sleep, so ticks is the whole frame; a 120 ms frame gives
         // lastFrameMs 120 but ticks 67.
         this.ticks = (int)(System.currentTimeMillis() - this.lastTime);
         this.lastFrameMs = this.ticks;
         if (this.ticks > 67) {
            this.ticks = 67;
         }
      }

   }

   public final void paint(Graphics g) {
      // Nothing is drawn once the loop has been told to stop.
      if (this.threadRunning) {
         // Undoes any translation left on g, so each screen draws from the top-left corner.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         // The sprite code draws through the DirectGraphics of the current paint, stored in a
         // static field each frame.
         this.dg = DirectUtils.getDirectGraphics(g);
         SpriteSheet.directGraphics = this.dg;
         switch(this.screen) {
         case 0:
            this.paintSplash(g);
            break;
         case 1:
            this.paintIntro(g);
            break;
         case 2:
            this.paintLoading(g);
            break;
         case 3:
            this.paintMenu(g);
            break;
         case 4:
            this.drawMenu(g);
            break;
         case 5:
            this.paintHelp(g);
            break;
         case 6:
            this.paintLevelScreen(g);
            break;
         case 7:
            this.paintGameLoading(g);
            break;
         case 8:
            this.paintWorld(g);
            break;
         case 9:
            this.paintStats(g);
            break;
         case 10:
         default:
            break;
         case 11:
            this.paintCreditsEnd(g);
            break;
         case 12:
            this.paintCredits(g);
            break;
         // The pending switch draws nothing; the new screen is first painted on the following
         // frame.
         case 13:
            this.switchScreen();
         }

         // The corner hint icons come last so they sit on top; icon frame 0 is drawn with a
         // different transform for each corner.
         if (this.screen != 3) {
            if (this.showLeft) {
               this.iconSprites.drawFrameTransformed(0, this.xLeft, this.yLeft, 1, Graphics.TOP | Graphics.LEFT);
            }

            if (this.showRight) {
               this.iconSprites.drawFrameTransformed(0, this.xRight, this.yRight, 5, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Defers the switch. Screen 13 makes the next paint call switchScreen, which frees what prevScreen
    * held and sets up nextScreen before it is first drawn, so both releasing and loading happen on
    * the painting thread.
    */
   private void changeScreen(int next) {
      this.prevScreen = this.screen;
      this.nextScreen = next;
      this.screen = 13;
   }

   // releases what the previous screen held and prepares the next one
   private synchronized void switchScreen() {
      // Screens 1 and 3 drop the intro sprite, 5 drops the help text, and 8 releases the whole
      // world.
      switch(this.prevScreen) {
      case 1:
         this.introSprite.release();
         this.introSprite = null;
         break;
      case 3:
         if (this.introSprite != null) {
            this.introSprite.release();
         }

         this.introSprite = null;
         break;
      case 5:
         this.helpText = null;
         this.levelTexts = null;
         break;
      case 8:
         this.unloadWorld();
      }

      // Hint icons are cleared so every new screen starts without them and sets only those it
      // needs.
      this.showLeft = false;
      this.showRight = false;
      switch(this.nextScreen) {
      case 0:
         this.initSplash();
         break;
      case 1:
         this.initIntro();
         break;
      case 2:
         // Loading starts again from phase 0, with 25 steps for the resources.
         this.loadingPhase = 0;
         this.initLoading(25, this.halfHeight, true);
         break;
      case 3:
         this.initMainMenu();
         break;
      case 4:
         this.initOptions();
         break;
      case 5:
         this.showRight = true;
         this.loadLevelHelp(0);
         break;
      case 6:
         this.initLevelScreen();
         break;
      case 7:
         this.loadingPhase = 0;
         // Level loading takes 6 steps, so each step fills a larger part of the bar.
         this.initLoading(6, this.halfHeight, true);
         break;
      case 8:
      case 10:
      default:
         break;
      case 9:
         // Entering the stats screen plays its sound and arms all three bonus rows.
         this.setStats(1);
         break;
      case 11:
         this.initCredits();
         break;
      case 12:
         // creditsFrame -1 makes paintCredits advance to page 0 and measure it on the first paint.
         this.creditsStart = this.lastTime;
         this.creditsFrame = -1;
         this.showRight = true;
      }

      // The new id is set last, so paint and key dispatch see the new screen only after it is
      // prepared.
      this.screen = this.nextScreen;
      System.gc();
   }

   public final void keyPressed(int key) {
      int action = 0;

      // getGameAction throws IllegalArgumentException for key codes with no game action; action
      // then stays 0 and only the raw key code is checked.
      try {
         action = this.getGameAction(key);
      } catch (IllegalArgumentException e) {
      }

      // Held-key flags are tracked only in the world; other screens react to single presses only.
      if (this.screen == 8) {
         this.setKey(key, action, true);
      }

      // Every screen also gets the press as an event, so world keys such as pause and item use
      // work alongside the held flags.
      this.checkKeys(key, action);
   }

   /**
    * Only the world screen cares about releases, to clear its held-key flags.
    */
   public final void keyReleased(int key) {
      int action = 0;

      try {
         action = this.getGameAction(key);
      } catch (IllegalArgumentException e) {
      }

      if (this.screen == 8) {
         this.setKey(key, action, false);
      }

   }

   private void checkKeys(int key, int action) {
      switch(this.screen) {
      case 0:
         this.splashKey(key, action);
         break;
      case 1:
         this.skipIntro();
         break;
      case 3:
         this.mainMenuKey(key, action);
         break;
      case 4:
         this.optionsKey(key, action);
         break;
      case 5:
         this.helpKey(key, action);
         break;
      case 6:
         this.levelScreenKey(key, action);
         break;
      case 8:
         this.worldKey(key, action);
         break;
      case 9:
         this.statsKey(key, action);
         break;
      case 11:
         this.endOfCreditsKey(key);
         break;
      // -7 leaves the credits for the main menu; the missing break falls into cases that do
      // nothing.
      case 12:
         if (key == -7) {
            this.changeScreen(3);
         }
      case 2:
      case 7:
      case 10:
      }

   }

   /**
    * Losing the display pauses the game; setLostFocus ignores it outside the world screen.
    */
   public final void hideNotify() {
      this.setLostFocus(true);
   }

   private void initSplash() {
      try {
         // The stream is not closed here; the intro and the loading screen keep reading from the
         // same position.
         this.dis = new DataInputStream(this.getClass().getResourceAsStream("/res"));
         // The texts are the first block of "/res"; everything read later relies on that order.
         this.resources = readTexts(this.dis);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // One layout serves as both textHelp and textBig; textMedium uses style 1.
      this.textHelp = new TextLayout(0);
      this.textBig = this.textHelp;
      this.textMedium = new TextLayout(1);
      // The first screen is a yes/no question whose answer sets soundOn.
      this.setYesNo(this.resources[12]);
      this.layoutMenu();
   }

   private void paintSplash(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      this.drawMenu(g);
   }

   private void splashKey(int key, int action) {
      int choice;
      if ((choice = this.keyMenuAction(key, action)) != -1) {
         // Option id 0 is yes, so soundOn becomes true only for that choice.
         this.soundOn = choice == 0;
         this.changeScreen(1);
      }

   }

   private void initIntro() {
      try {
         // Reads the next block of "/res" as the intro picture sheet; if that fails the sprite
         // stays null.
         this.introSprite = new SpriteSheet(this.dis);
      } catch (Exception e) {
      }

      this.introFrame = 0;
      this.introTimer = System.currentTimeMillis();
   }

   private void paintIntro(Graphics g) {
      // Each sprite frame is one intro picture; once all have been shown, loading begins.
      if (this.introFrame < this.introSprite.frameCount) {
         // The first three pictures sit on one background colour and the rest on another.
         g.setColor(this.introFrame < 3 ? 16777215 : 4210752);
         g.fillRect(0, 0, this.width, this.height);
         this.introSprite.drawFrame(g, this.introFrame, this.halfWidth, this.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         this.changeScreen(2);
      }

      // Pictures advance every 2.5 seconds, measured with the system clock rather than frame
      // ticks.
      if (System.currentTimeMillis() - this.introTimer > 2500L) {
         this.introTimer = System.currentTimeMillis();
         ++this.introFrame;
      }

   }

   /**
    * Any key shows the next picture at once and restarts its 2.5-second wait; after the last one
    * it starts loading.
    */
   private void skipIntro() {
      this.introTimer = System.currentTimeMillis();
      ++this.introFrame;
      if (this.introFrame == this.introSprite.frameCount) {
         this.changeScreen(2);
      }

   }

   // loads one resource block per frame while the progress bar fills
   private void paintLoading(Graphics g) {
      System.gc();

      try {
         // Phases run once each in order 0 to 24, and each listed phase reads the next block of
         // "/res", so these numbers must follow the stream layout. Phases not listed only advance
         // the bar, and a failing block is skipped silently.
         switch(this.loadingPhase) {
         case 5:
            this.iconSprites = new SpriteSheet(this.dis);
            this.iconSize = this.iconSprites.getFrameHeight(0);
            // The hint icons sit one pixel in from the bottom corners.
            this.xLeft = 1;
            this.yLeft = this.height - this.iconSprites.getFrameHeight(0) - 1;
            this.xRight = this.width - this.iconSprites.getFrameWidth(0) - 1;
            this.yRight = this.height - this.iconSprites.getFrameWidth(0) - 1;
            break;
         case 7:
            // Three monster sheets are filled over phases 7 to 9; the third is built with the
            // extra arguments 12 and 9.
            Monster.sprites = new SpriteSheet[3];
            Monster.sprites[0] = new SpriteSheet(this.dis);
            break;
         case 8:
            Monster.sprites[1] = new SpriteSheet(this.dis);
            break;
         case 9:
            Monster.sprites[2] = new SpriteSheet(this.dis, 12, 9);
            break;
         case 11:
            Monster.legsSheet = new SpriteSheet(this.dis);
            break;
         case 12:
            Monster.upperBodySheet = new SpriteSheet(this.dis, 11, 9);
            break;
         case 16:
            this.effectSprites = new SpriteSheet(this.dis);
            break;
         case 17:
            Unit.sheetA = new SpriteSheet(this.dis);
            break;
         case 18:
            // Every game data table comes from one block, in exactly this order; a table added or
            // moved here must move the same way in the data.
            this.directionVectors = readInts(this.dis);
            this.bounceDirections = readBytes(this.dis);
            this.coneDirY = readInts(this.dis);
            this.coneDirX = readInts(this.dis);
            this.enemyLife = readBytes(this.dis);
            this.lifeOverrides = readInts(this.dis);
            this.enemySpeed = readBytes(this.dis);
            this.enemyFireDelay = readBytes(this.dis);
            this.enemyAttackRange = readInts(this.dis);
            this.enemySightRange = readInts(this.dis);
            this.objectTypes = readBytes(this.dis);
            this.objectLife = readBytes(this.dis);
            this.debrisColors = readInts(this.dis);
            this.explosionRadius = readBytes(this.dis);
            this.explosionDamage = readBytes(this.dis);
            this.explosionDuration = readBytes(this.dis);
            this.startAmmo = readInts(this.dis);
            this.weaponFireDelay = readBytes(this.dis);
            this.weaponDamage = readBytes(this.dis);
            Unit.frameTable = readBytes(this.dis);
            Unit.heights = readBytes(this.dis);
            Unit.polygons = readBytes(this.dis);
            // Room for 23 shape slots, of which only 13, 14, 16 and 17 are filled here.
            Unit.shapes = new byte[23][];
            Unit.shapes[13] = readBytes(this.dis);
            Unit.shapes[14] = readBytes(this.dis);
            Unit.shapes[16] = readBytes(this.dis);
            Unit.shapes[17] = readBytes(this.dis);
            this.shotOffsets = readBytes(this.dis);
            this.dashShotOffsets = readBytes(this.dis);
            this.laserOffsets = readBytes(this.dis);
            this.dialogScript = readBytes(this.dis);
            this.statsTable = readInts(this.dis);
            break;
         case 19:
            Monster.loadAnimations(this.dis);
            break;
         case 24:
            // Sounds are the last block read from "/res".
            this.loadSounds(this.dis);
         }
      } catch (OutOfMemoryError e) {
      } catch (Exception e) {
      }

      g.setColor(15977731);
      g.fillRect(0, 0, this.width, this.height);
      this.drawProgress(g);
      // The bar advances until phase 25; that frame closes the stream and opens the main menu.
      if (this.loadingPhase < 25) {
         ++this.loadingPhase;
         this.changeProgress();
      } else {
         try {
            this.dis.close();
         } catch (IOException e) {
         }

         this.changeScreen(3);
      }

   }

   private void initMainMenu() {
      this.showLeft = true;
      this.setOptionsMenu(0);
      // Sound 0 loops (loops 0), so it keeps playing when the menu is reopened rather than
      // restarting.
      if (!this.isSoundPlaying(0)) {
         this.playSound(0, 0);
      }

      try {
         // Title picture drawn above the menu; it stays null if the image cannot be read.
         this.titleImage = Image.createImage("/t");
      } catch (IOException e) {
      }

   }

   /**
    * Menu 0 is the horizontal main menu, 1 asks whether to start a new game over the save, and 2
    * confirms leaving the application.
    */
   private void setOptionsMenu(int menu) {
      this.currentOptions = menu;
      switch(this.currentOptions) {
      case 0:
         this.initMenuOptions(null, 8);
         // Continue is offered only when a saved game exists, and it is listed first so it is
         // selected first.
         if (this.isSaved) {
            this.addOption(1, this.resources[1]);
         }

         this.addOption(0, this.resources[0]);
         this.addOption(4, this.resources[2]);
         this.addOption(5, this.resources[3]);
         this.addOption(6, this.resources[4]);
         this.addOption(7, this.resources[5]);
         this.verticalMenu = false;
         break;
      case 1:
         this.setYesNo(this.resources[10]);
         break;
      case 2:
         this.setYesNo(this.resources[9]);
      }

      this.layoutMenu();
   }

   private void mainMenuKey(int key, int action) {
      // In the main menu left and right move the selection and fire opens it; the other menus are
      // yes/no.
      if (this.currentOptions == 0) {
         if (this.isKeyEnter(key, action)) {
            switch(this.optionsList[this.optionsIndex]) {
            case 0:
               // With no save a new game starts at once; otherwise the player is asked before the
               // save is overwritten.
               if (!this.isSaved) {
                  this.startMode = 1;
                  this.changeScreen(6);
                  break;
               }

               this.setOptionsMenu(1);
               break;
            case 1:
               this.startMode = 2;
               this.changeScreen(6);
               break;
            case 4:
               // 0 marks the options as opened from the main menu, so leaving them returns there.
               this.currentSubOptions = 0;
               this.changeScreen(4);
               break;
            case 5:
               this.changeScreen(5);
               break;
            case 6:
               this.changeScreen(12);
               break;
            case 7:
               this.setOptionsMenu(2);
            }
         }
      } else {
         // Choice 0 (yes) carries out the question asked; choice 1 (no) returns to the main menu.
         switch(this.keyMenuAction(key, action)) {
         case 0:
            switch(this.currentOptions) {
            case 1:
               this.startMode = 1;
               this.changeScreen(6);
               break;
            case 2:
               Main.destroy();
            }
            break;
         case 1:
            this.setOptionsMenu(0);
         }
      }
   }

   private void paintMenu(Graphics g) {
      // The title image sits at the top and a three-pixel line separates it from the area below.
      int imageHeight = this.titleImage.getHeight();
      g.drawImage(this.titleImage, this.halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0);
      g.fillRect(0, imageHeight, this.width, 3);
      g.setColor(16750336);
      g.fillRect(0, imageHeight + 3, this.width, this.height - imageHeight - 3);
      // Centres one text line vertically in the space under the title image.
      int y = imageHeight + 3 + (this.height - imageHeight - 3 - this.textHelp.lineHeight >> 1);
      switch(this.currentOptions) {
      case 0:
         // The horizontal main menu shows only the selected entry, with left and right markers
         // beside it.
         this.textHelp.drawString(g, this.optionsString[this.optionsIndex], this.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
         this.iconSprites.drawFrameTransformed(0, 6, y + 3, 5, Graphics.HCENTER | Graphics.VCENTER);
         this.iconSprites.drawFrameTransformed(0, this.width - 6, y + 3, 6, Graphics.HCENTER | Graphics.VCENTER);
         break;
      case 1:
      // The yes/no questions use the normal boxed menu instead.
      case 2:
         this.drawMenu(g);
      }

   }

   private void initOptions() {
      this.showLeft = true;
      this.showRight = true;
      this.resetOptionsList(false);
   }

   private void optionsKey(int key, int action) {
      boolean changed = false;
      boolean wasSoundOn = this.soundOn;
      boolean wasVibrateOn = this.vibrateOn;
      // Up and down move the selection; left toggles the selected value.
      if (action == UP) {
         this.modifyOptionIndex(-1);
      } else if (action == DOWN) {
         this.modifyOptionIndex(1);
      } else if (action == LEFT) {
         switch(this.optionsList[this.optionsIndex]) {
         case 2:
            this.soundOn = !this.soundOn;
            changed = true;
            break;
         case 3:
            this.vibrateOn = !this.vibrateOn;
            changed = true;
         }
      } else if (action != RIGHT && action != FIRE && key != -6) {
         if (key == -7) {
            this.leaveOptions();
         }
      } else {
         // Right, fire or -6 also toggle a value; on the back entry (id 4) only fire or -6 leaves.
         switch(this.optionsList[this.optionsIndex]) {
         case 2:
            this.soundOn = !this.soundOn;
            changed = true;
            break;
         case 3:
            this.vibrateOn = !this.vibrateOn;
            changed = true;
            break;
         case 4:
            if (action == FIRE || key == -6) {
               this.leaveOptions();
            }
         }
      }

      // The list is rebuilt so the labels show the new values while keeping the cursor where it
      // was.
      if (changed) {
         this.resetOptionsList(true);
      }

      // Comparing the values before and after the key stops sound at once when switched off,
      // starts sound 0 when switched on, and gives a short vibration when vibration is switched
      // on.
      if (wasSoundOn && !this.soundOn) {
         this.stopSounds();
      }

      if (!wasSoundOn && this.soundOn) {
         this.playSound(0, 0);
      }

      if (!wasVibrateOn && this.vibrateOn) {
         this.vibrate(100, 10);
      }

   }

   /**
    * Rebuilds the options list with the current on/off values; initMenuOptions resets the cursor
    * and scroll, so they are saved first and restored when keepSelection is set.
    */
   private void resetOptionsList(boolean keepSelection) {
      int index = this.optionsIndex;
      int start = this.startOptionsIdx;
      this.initMenuOptions(this.resources[2], 5);
      this.auxString.length = 0;
      // Each label is the setting name followed by the on or off text, built in auxString, which
      // is then refilled for the next label.
      this.auxString.append(this.resources[12]);
      this.auxString.append(this.soundOn ? this.resources[6] : this.resources[7]);
      this.addOption(2, this.auxString);
      this.auxString.length = 0;
      this.auxString.append(this.resources[13]);
      this.auxString.append(this.vibrateOn ? this.resources[6] : this.resources[7]);
      this.addOption(3, this.auxString);
      this.addOption(4, this.resources[11]);
      this.layoutMenu();
      if (keepSelection) {
         this.optionsIndex = index;
         this.startOptionsIdx = start;
      }

   }

   private void leaveOptions() {
      this.saveOptions(0);
      // currentSubOptions 1 means the options were opened from the pause menu. The screen is set
      // directly so switchScreen never runs and the world stays loaded. The pause menu's entries were
      // replaced by the options list, so they are rebuilt: false leaves state 7 and true enters it
      // again with fresh entries.
      if (this.currentSubOptions == 1) {
         this.screen = 8;
         this.setLostFocus(false);
         this.setLostFocus(true);
      } else {
         this.changeScreen(3);
      }

   }

   // slot 0 holds the settings, slot 1 the saved game
   private void saveOptions(int slot) {
      // Saving the game first marks that a save exists and saves the settings, so the main menu
      // can offer to continue.
      if (slot == 1) {
         this.isSaved = true;
         this.saveOptions(0);
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Field order is the record layout; loadOptions reads the same fields in the same order,
         // so both must change together.
         if (slot == 0) {
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrateOn);
            out.writeBoolean(this.isSaved);
            out.writeBoolean(this.gameCompleted);
         } else {
            out.writeInt(this.playerMaxLife);
            out.writeInt(this.maxFocus);
            out.writeInt(this.lives);
            out.writeInt(this.levelsUnlocked);
            out.writeInt(this.itemSelecting);
            out.writeInt(this.tokens);
            out.writeInt(this.score);

            // Weapon 0 is left out since its ammo is always unlimited.
            for(int i = 1; i < 5; ++i) {
               out.writeInt(this.maxAmmo[i]);
            }

            for(int i = 0; i < 7; ++i) {
               out.writeInt(this.itemCounts[i]);
            }
         }

         byte[] data = bytes.toByteArray();
         // Slot 0 and slot 1 use separate record stores, each created if missing.
         RecordStore store = RecordStore.openRecordStore(slot == 0 ? "TOD_Cfg" : "TOD_Game", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Each store holds one record: added the first time, and overwritten in place afterwards.
         if (enumeration.numRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
         }

         out.close();
         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   private void loadOptions(int slot) {
      try {
         // Opens without creating; a missing store throws, which the catch below turns into
         // defaults.
         RecordStore store = RecordStore.openRecordStore(slot == 0 ? "TOD_Cfg" : "TOD_Game", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Only the first record is read, matching the single record saveOptions keeps.
         int recordId = enumeration.nextRecordId();
         enumeration.destroy();
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
         DataInputStream in = new DataInputStream(bytes);
         if (slot == 0) {
            this.soundOn = in.readBoolean();
            this.vibrateOn = in.readBoolean();
            this.isSaved = in.readBoolean();
            this.gameCompleted = in.readBoolean();
         } else {
            this.playerMaxLife = in.readInt();
            this.maxFocus = in.readInt();
            this.lives = in.readInt();
            this.levelsUnlocked = in.readInt();
            this.itemSelecting = in.readInt();
            this.tokens = in.readInt();
            this.score = in.readInt();
            // Weapon 0 is not saved and is always reset to unlimited ammo.
            this.ammo[0] = -1;

            for(int i = 1; i < 5; ++i) {
               this.maxAmmo[i] = in.readInt();
            }

            for(int i = 0; i < 7; ++i) {
               this.itemCounts[i] = in.readInt();
            }
         }

         in.close();
         store.closeRecordStore();
      } catch (Exception e) {
         // Any failure, such as a missing store or a short record, falls back to defaults:
         // settings on, or no save available.
         if (slot == 0) {
            this.initOptionValues();
         } else {
            this.isSaved = false;
         }
      }

   }

   /**
    * Defaults when no settings record exists: sound and vibration on, no saved game.
    */
   private void initOptionValues() {
      this.soundOn = true;
      this.vibrateOn = true;
      this.isSaved = false;
   }

   private void loadLevelHelp(int page) {
      // The help bodies come from the level-0 strings, loaded only when not already present.
      if (this.levelTexts == null) {
         this.loadLevelStrings(0);
      }

      // Help text is a title followed by sections joined with '^', handed to drawWrappedString as
      // one text.
      this.helpText = new CharBuffer();
      this.helpText.append(this.resources[3]);
      this.helpText.appendChar('^');

      // Four sections, each with a heading from resources[69..72] and a body from levelTexts[1..4],
      // separated by '^' except after the last.
      for(int i = 0; i < 4; ++i) {
         this.helpText.append(this.resources[69 + i]);
         this.helpText.appendChar('\n');
         this.helpText.append(this.levelTexts[1 + i]);
         if (i != 3) {
            this.helpText.appendChar('^');
         }
      }

      // The strings are dropped after copying, so a later level load reads them fresh.
      this.levelTexts = null;
      this.textBig.maxRow = 0;
      // A measuring pass with no Graphics; its result becomes the scroll limit.
      this.textBig.measureOnly = true;
      this.maxHelpOffset = this.textBig.drawWrappedString(null, this.helpText, 0, 4, 0, this.maxLineWidth, 10000, Graphics.TOP | Graphics.LEFT);
      this.textBig.measureOnly = false;
      this.helpOffset = 0;
      // Number of rows that fit on screen with 3 pixels of spacing each; the scroll limit
      // subtracts it.
      this.maxLinesHelp = this.height / (this.textBig.lineHeight + 3);
   }

   private void paintHelp(Graphics g) {
      this.cleanScreen(g);
      // maxRow gives the first row to draw, so the text scrolls by whole rows.
      this.textBig.maxRow = this.helpOffset;
      this.textBig.measureOnly = true;
      this.textBig.shadow = true;
      this.textBig.drawWrappedString(g, this.helpText, 0, 4, this.textHelp.lineHeight + 3, this.maxLineWidth, this.height - 6, Graphics.TOP | Graphics.LEFT);
      this.textBig.measureOnly = false;
      this.textBig.shadow = false;
      if (this.blink) {
         // Up and down markers blink only when scrolling that way is possible.
         if (this.helpOffset > 0) {
            this.iconSprites.drawFrame(g, 0, this.halfWidth, 3 + (this.iconSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
         }

         if (this.helpOffset < this.maxHelpOffset - this.maxLinesHelp - 1) {
            this.iconSprites.drawFrameTransformed(0, this.halfWidth, this.height - 3 - (this.iconSize >> 1), 1, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      this.updateBlink();
   }

   /**
    * Up and down scroll one row within the limits, and -7 returns to the main menu.
    */
   private void helpKey(int key, int action) {
      if (action == UP && this.helpOffset > 0) {
         --this.helpOffset;
      } else if (action == DOWN && this.helpOffset < this.maxHelpOffset - this.maxLinesHelp - 1) {
         ++this.helpOffset;
      } else if (key == -7) {
         this.changeScreen(3);
      }

   }

   private void initLevelScreen() {
      this.showLeft = true;
      this.showRight = true;
      // A new game resets the player; continue reloads the saved stats, including levelsUnlocked.
      switch(this.startMode) {
      case 1:
         this.resetPlayerStats(true);
         break;
      case 2:
         this.loadOptions(1);
      }

      // startMode is consumed so coming back to this screen later does not reset or reload again.
      this.startMode = 0;
      // Normally the next unfinished level; after all 8 are done it steps to the following level.
      // Example: levelsUnlocked 8 and level 7 give level 0.
      this.level = this.levelsUnlocked < 8 ? this.levelsUnlocked : (this.level + 1) % 8;
   }

   private void paintLevelScreen(Graphics g) {
      this.cleanScreen(g);
      // Level titles are resources 73 to 80 and descriptions 81 to 88, indexed by level.
      this.textHelp.drawString(g, this.resources[73 + this.level], this.halfWidth, 3, Graphics.TOP | Graphics.HCENTER);
      int y = 3 + (this.textHelp.lineHeight >> 1);
      // After the game is finished, blinking side markers show that left and right choose any
      // level.
      if (this.gameCompleted && this.blink) {
         int arrowHeight = this.iconSprites.getFrameHeight(0);
         int arrowWidth = this.iconSprites.getFrameWidth(0);
         if (this.level > 0) {
            this.iconSprites.drawFrameTransformed(0, 5, y - (arrowWidth >> 1), 5, Graphics.TOP | Graphics.LEFT);
         }

         if (this.level < 7) {
            this.iconSprites.drawFrameTransformed(0, this.width - arrowHeight - 5, y - (arrowWidth >> 1), 7, Graphics.TOP | Graphics.LEFT);
         }
      }

      y += (this.textHelp.lineHeight >> 1) + 2;
      g.setColor(13513472);
      g.fillRect(0, y, this.width, 2);
      y += 2;
      this.auxString.length = 0;
      this.auxString.append(this.resources[81 + this.level]);
      // The description is measured first, with no Graphics, so its white background can be sized
      // before the text is drawn on it.
      int textHeight = this.textHelp.drawWrappedString(null, this.auxString, 0, 4, y, this.width - 6, this.height, -1);
      g.setColor(16777215);
      g.fillRect(0, y, this.width, textHeight + 3);
      y += 2;
      this.textHelp.drawWrappedString(g, this.auxString, 0, 4, y, this.width - 6, this.height, Graphics.TOP | Graphics.LEFT);
      y += textHeight + 1;
      g.setColor(13513472);
      g.fillRect(0, y, this.width, 2);
      this.updateBlink();
   }

   private void levelScreenKey(int key, int action) {
      // Level choice is free only after finishing the game; fire or -6 starts the level and -7
      // returns to the menu.
      if (this.gameCompleted && this.level > 0 && action == LEFT) {
         --this.level;
      } else if (this.gameCompleted && this.level < 7 && action == RIGHT) {
         ++this.level;
      } else if (action != FIRE && key != -6) {
         if (key == -7) {
            this.changeScreen(3);
         }

      } else {
         this.changeScreen(7);
      }
   }

   /**
    * State 1 starts the count-up: it plays sound 1, arms all three rows, starts the counter at 0
    * and hides the left icon until the count is complete.
    */
   private void setStats(int state) {
      this.statsState = state;
      switch(state) {
      case 1:
         this.playSound(1, 1);
         this.bonusPending[2] = true;
         this.bonusPending[1] = true;
         this.bonusPending[0] = true;
         this.thermometerPosition = 0;
         this.showLeft = false;
      }

   }

   private void paintStats(Graphics g) {
      int lineHeight = this.textHelp.lineHeight;
      this.cleanScreen(g);
      this.textHelp.drawString(g, this.resources[43], this.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
      int y = 2 + lineHeight;
      // The level's three rows start at statsTable[level * 9]; for level 2 that is entry 18.
      int index = this.level * 9;

      for(int row = 0; row < 3; ++row) {
         int bonusType = this.statsTable[index++];
         int bonusValue = this.statsTable[index++];
         int threshold = this.statsTable[index++];
         // Odd and even rows use different colour pairs, and each row changes colour once the
         // counter reaches its threshold.
         if ((row & 1) == 1) {
            g.setColor(threshold > this.thermometerPosition ? 16776960 : 16777215);
         } else {
            g.setColor(threshold > this.thermometerPosition ? 16711680 : 11184810);
         }

         switch(bonusType) {
         case 0:
         case 1: {
            // Type 0 gives one item and type 1 three, all of the value in the row.
            int count = bonusType == 0 ? 1 : 3;
            g.fillRect(0, y, this.width, 14);
            // The bonus is granted the first time the counter reaches the threshold, then
            // bonusPending blocks repeats.
            if (threshold <= this.thermometerPosition && this.bonusPending[row]) {
               this.bonusPending[row] = false;
               // If the tokens from this row complete a set of ten, state 2 shows the
               // life-increase notice in a box.
               if (bonusValue == 10 && this.tokens + count >= 10) {
                  this.setStats(2);
               }

               for(int i = 0; i < count; ++i) {
                  // Goes through the normal item pickup, so tokens, lives and inventory items
                  // follow the same rules as in play.
                  this.collectItem(21, bonusValue, false);
               }
            }

            for(int i = 0; i < count; ++i) {
               this.iconSprites.drawFrame(g, 21, 4 + i * 9, y + 1, Graphics.TOP | Graphics.LEFT);
               this.iconSprites.drawFrame(g, 9 + bonusValue, 10 + i * 9, y + 7, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
         }
         case 2: {
            g.fillRect(0, y, this.width, 14);
            if (threshold <= this.thermometerPosition && this.bonusPending[row]) {
               this.bonusPending[row] = false;
               // Type 2 grants an ammo refill for the weapon given by the row's value.
               this.collectItem(22, bonusValue, false);
            }

            int iconHeight = this.iconSprites.getFrameHeight(23 + bonusValue);
            this.iconSprites.drawFrame(g, 23 + bonusValue, 4, y + 7 - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
            break;
         }
         // Type 3 raises all weapon capacities at once.
         case 3:
            g.fillRect(0, y, this.width, 14);
            if (threshold <= this.thermometerPosition && this.bonusPending[row]) {
               this.bonusPending[row] = false;

               // raises every weapon's capacity by a quarter, keeping the fill ratio
               for(int weaponIndex = 1; weaponIndex < 5; ++weaponIndex) {
                  int oldMax;
                  int newMax = (oldMax = this.maxAmmo[weaponIndex]) + (oldMax >> 2);
                  this.maxAmmo[weaponIndex] = newMax;
                  this.ammo[weaponIndex] = this.ammo[weaponIndex] * newMax / (oldMax != 0 ? oldMax : 1);
               }
            }

            this.iconSprites.drawFrame(g, 40, 4, y + 2, Graphics.TOP | Graphics.LEFT);
         }

         // Each row shows its threshold at the right edge.
         this.drawNumber(g, this.maxLineWidth, y + 3, threshold, false, false, Graphics.TOP | Graphics.RIGHT);
         y += 14;
      }

      y += 2;
      this.drawNumber(g, this.halfWidth, y, this.thermometerPosition, false, false, Graphics.TOP | Graphics.HCENTER);
      // Counts up by 100 per frame. Example: levelScore 850 is reached on the ninth frame, at
      // which point the counter is clamped and the left icon shows.
      this.thermometerPosition += 100;
      if (this.thermometerPosition >= this.levelScore) {
         this.thermometerPosition = this.levelScore;
         this.showLeft = true;
      }

      switch(this.statsState) {
      case 2:
         this.drawDialogBox(g, this.resources[40], this.textHelp);
      default:
      }
   }

   private void statsKey(int key, int action) {
      if (action == FIRE || key == -6) {
         // The first press skips the count to the end; only a second press leaves.
         if (this.thermometerPosition < this.levelScore) {
            this.thermometerPosition = this.levelScore;
            this.showLeft = true;
            return;
         }

         // Leaving saves the game, which stores the bonuses just granted and the levels unlocked.
         this.changeScreen(6);
         this.saveOptions(1);
      }

   }

   private void initCredits() {
      this.showRight = true;
      // The flag is written to storage with the next save.
      this.gameCompleted = true;
      this.creditsTimer = 0;
   }

   private void paintCreditsEnd(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      this.textMedium.drawString(g, this.resources[64], this.halfWidth, this.halfHeight, Graphics.TOP | Graphics.HCENTER);
      // After 15 seconds a message box appears over the closing text.
      this.creditsTimer += this.lastFrameMs;
      if (this.creditsTimer > 15000) {
         this.drawDialogBox(g, this.resources[63], this.textHelp);
      }

   }

   private void endOfCreditsKey(int key) {
      if (key == -7) {
         // The first -7 skips the 15-second wait; the second moves on to the stats screen.
         if (this.creditsTimer < 15000) {
            this.creditsTimer = 15000;
            return;
         }

         this.changeScreen(9);
      }

   }

   private void paintCredits(Graphics g) {
      this.cleanScreen(g);
      // A new page is chosen on the first paint and whenever the current page has been shown long
      // enough, wrapping to the first after the last.
      if (this.creditsFrame == -1 || this.lastTime - this.creditsStart > this.creditsDuration) {
         ++this.creditsFrame;
         if (this.creditsFrame == this.CREDITS.length) {
            this.creditsFrame = 0;
         }

         this.creditsStart = this.lastTime;
         // 100 ms per character, at least 2 seconds. Example: a 35-character page stays 3.5
         // seconds.
         this.creditsDuration = this.CREDITS[this.creditsFrame].length * 100;
         if (this.creditsDuration < 2000L) {
            this.creditsDuration = 2000L;
         }

         // Measures the page with no Graphics, then centres it vertically using half its height.
         this.creditsY = this.halfHeight - (this.textBig.drawWrappedString(null, this.CREDITS[this.creditsFrame], 0, 4, 0, this.maxLineWidth, this.height, -1) >> 1);
      }

      this.textHelp.drawWrappedString(g, this.CREDITS[this.creditsFrame], 0, 4, this.creditsY, this.maxLineWidth, this.height, Graphics.TOP | Graphics.HCENTER);
   }

   private void paintGameLoading(Graphics g) {
      System.gc();

      try {
         // Phases 0 to 5 each do one step of building the world, one per frame, and the order
         // matters: the map read in phase 1 supplies the tileset index for phase 3, and phase 4
         // needs the lists and pool from phase 0.
         switch(this.loadingPhase) {
         case 0:
            // Clears held keys so nothing pressed during loading moves the player.
            this.resetInput();
            this.setState(0);
            this.listEL = new ItemList(true);
            this.listProj = new ItemList(false);
            this.initParticles();
            this.messageText = new CharBuffer();
            break;
         case 1:
            this.loadLevel();
            break;
         case 2:
            this.loadLevelStrings(this.level);
            break;
         case 3:
            this.loadWorldLayers();
            break;
         case 4:
            this.initializeGame();
            break;
         case 5:
            // Starts the level at normal speed and centres the camera on the player; the camera
            // offsets are cleared first so no old shake is carried over.
            this.setMode(false, false);
            this.updateTick = true;
            this.cameraX = 0;
            this.cameraY = 0;
            this.shaking = false;
            this.xOffsetOfShaking = 0;
            this.yOffsetOfShaking = 0;
            this.moveCamera();
            this.stopSounds();
         }
      } catch (OutOfMemoryError e) {
      } catch (Exception e) {
      }

      this.cleanScreen(g);
      this.drawProgress(g);
      // Phase 6 draws the full bar and then switches to the world.
      if (this.loadingPhase < 6) {
         ++this.loadingPhase;
         this.changeProgress();
      } else {
         this.changeScreen(8);
      }

   }

   private void resetInput() {
      this.keySpecial = false;
      this.keyRight = false;
      this.keyLeft = false;
      this.keyDown = false;
      this.keyUp = false;
      this.keyFire = false;
      this.lastKeyRight = false;
      this.lastKeyLeft = false;
      this.lastKeyDown = false;
      this.lastKeyUp = false;
      this.lastKeyFire = false;
   }

   private void setKey(int key, int action, boolean pressed) {
      if (action == FIRE) {
         this.keyFire = pressed;
      }

      // Keypad keys 1, 3, 7 and 9 set two directions at once, giving diagonals; 2, 8, 4 and 6 set
      // a single one.
      if (action == UP || key == KEY_NUM1 || key == KEY_NUM2 || key == KEY_NUM3) {
         this.keyUp = pressed;
      }

      if (action == DOWN || key == KEY_NUM7 || key == KEY_NUM8 || key == KEY_NUM9) {
         this.keyDown = pressed;
      }

      if (action == LEFT || key == KEY_NUM1 || key == KEY_NUM4 || key == KEY_NUM7) {
         this.keyLeft = pressed;
      }

      if (action == RIGHT || key == KEY_NUM3 || key == KEY_NUM6 || key == KEY_NUM9) {
         this.keyRight = pressed;
      }

      // Either * or # acts as the special key, which starts a dash.
      if (key == KEY_POUND || key == KEY_STAR) {
         this.keySpecial = pressed;
      }

   }

   private void worldKey(int key, int action) {
      switch(this.stateCurrent) {
      // While playing, -7 opens the weapon and item menu, -6 pauses and 0 uses the selected item.
      case 0:
         switch(key) {
         case -7:
            this.setState(6);
            return;
         case -6:
            this.setLostFocus(true);
            break;
         case KEY_NUM0:
            this.useItem();
         }
         return;
      case 2:
         if (key == -6) {
            this.setLostFocus(true);
            return;
         }
         break;
      // In dialog, -7 skips to the next page or line, and -6 pauses.
      case 3:
         if (key == -6) {
            this.setLostFocus(true);
            return;
         }

         if (key == -7) {
            this.advanceDialog();
            return;
         }
         break;
      case 6:
         if (key == -7) {
            this.setState(0);
            return;
         }

         // In the item menu, left and right change weapon and up and down cycle through held
         // items.
         if (action != LEFT && action != RIGHT) {
            if (action != UP && action != DOWN) {
               break;
            }

            // Searches at most seven steps in the chosen direction, wrapping between 0 and 6, for
            // an item with a count above zero; if there is none the selection stays.
            int item = this.itemSelecting != -1 ? this.itemSelecting : 0;

            for(int i = 0; i < 7; ++i) {
               if ((item += action == UP ? -1 : 1) < 0) {
                  item = 6;
               }

               if (item >= 7) {
                  item = 0;
               }

               if (this.itemCounts[item] > 0) {
                  this.itemSelecting = item;
                  return;
               }
            }
            break;
         }

         this.changeWeapon(action == LEFT ? -1 : 1);
         return;
      case 7:
         // Pause menu ids: 0 resume, 1 options, 2 back to main menu, 3 quit; the last two first
         // ask for confirmation.
         if (this.isKeyEnter(key, action)) {
            switch(this.optionsList[this.optionsIndex]) {
            case 0:
               this.setLostFocus(false);
               break;
            case 1:
               // 1 tells leaveOptions to return to the paused world instead of the main menu.
               this.currentSubOptions = 1;
               this.screen = 4;
               this.initOptions();
               break;
            case 2:
               this.setYesNo(this.resources[9]);
               this.layoutMenu();
               this.setState(9);
               break;
            case 3:
               this.setYesNo(this.resources[9]);
               this.layoutMenu();
               this.setState(10);
            }
         }

         if (key == -7) {
            this.setLostFocus(false);
            return;
         }
         break;
      case 8:
         // On the game over screen -7 returns to the main menu.
         if (key == -7) {
            this.changeScreen(3);
            return;
         }
         break;
      case 9:
      case 10:
         // In the confirmations yes carries out the action (9 main menu, 10 quit) and no, or -7,
         // goes back to the pause menu.
         if (key != -7) {
            switch(this.keyMenuAction(key, action)) {
            case 0:
               if (this.stateCurrent == 9) {
                  this.changeScreen(3);
               } else {
                  Main.destroy();
               }
               break;
            case 1:
               this.setLostFocus(true);
            }

            return;
         }

         this.setLostFocus(true);
      }

   }

   private void paintWorld(Graphics g) {
      // The item menu and the game over screen replace the world; the pause and confirmation
      // states draw it under a dark overlay with the menu on top.
      switch(this.stateCurrent) {
      case 6:
         this.paintItemMenu(g);
         return;
      case 7:
      case 9:
      case 10:
         this.drawWorld(g);
         this.drawHud(g);
         this.fadeWorld(g);
         return;
      case 8:
         this.paintGameOver(g);
         return;
      default:
         this.drawWorld(g);
         this.drawHud(g);
      }
   }

   private void drawWorld(Graphics g) {
      // The camera translation means entities draw in map pixels; it is removed again before the
      // screen-fixed parts.
      g.translate(-this.cameraX, -this.cameraY);
      this.drawTiles();
      // Layers 0, 1 and 2 are drawn back to front, each entity drawn only in the layer updateLayer
      // gave it.
      this.drawList(g, this.listEL, 0);
      this.drawList(g, this.listEL, 1);
      this.drawList(g, this.listEL, 2);
      this.drawList(g, this.listProj, 1);
      // Outside aiming, a crosshair follows the automatic target and blinks once it has shrunk to
      // its smallest sizes.
      if (this.stateCurrent != 2) {
         if (this.target != null && this.target.life != 0) {
            this.drawCrosshair(g, this.target.x + (this.target.width >> 1), this.target.y + (this.target.height >> 1), this.targetSize, this.targetSize > 9 || this.blink);
         }
      } else {
         // While aiming, the crosshair is drawn large when over nothing and smaller, blinking,
         // when over a monster.
         this.drawCrosshair(g, this.aimX, this.aimY, this.target == null ? 32 : 16, this.target == null || this.blink);
      }

      if (this.showScorePopup) {
         this.drawNumber(g, this.scorePopupX, this.scorePopupY, this.scorePopup, true, false, Graphics.TOP | Graphics.HCENTER);
      }

      g.translate(this.cameraX, this.cameraY);
      // Combo count with a pie that grows as the combo runs out. Example: comboTimer 1500 gives a
      // quarter circle of 90 degrees.
      if (this.combo > 0) {
         int y = this.height - 10 - 10;
         this.drawNumber(g, 15, y - 12, this.combo, false, true, Graphics.TOP | Graphics.HCENTER);
         int angle = 360 * this.comboTimer / 6000;
         g.setColor(15554048);
         g.fillArc(9, y - 1, 12, 12, 0, angle);
         g.setColor(15717888);
         g.fillArc(11, y + 1, 8, 8, 0, angle);
      }

      this.auxString.length = 0;
      // Score padded to five digits at the bottom centre.
      this.auxString.appendPadded(this.score, 5);
      this.textMedium.drawString(g, this.auxString, this.halfWidth, this.height - 12, Graphics.TOP | Graphics.HCENTER);
      if (this.itemSelecting != -1) {
         this.iconSprites.drawFrame(g, 21, this.width - 16, this.height - 28, Graphics.TOP | Graphics.LEFT);
         this.iconSprites.drawFrame(g, 9 + this.itemSelecting, this.width - 10, this.height - 22, Graphics.HCENTER | Graphics.VCENTER);
      }

      // A blinking marker at the top shows that the exit is open; it is never shown in mode-2
      // sections.
      if (!this.sectionLocked && this.sectionMode != 2 && this.blink) {
         this.iconSprites.drawFrame(g, 0, this.halfWidth, 26, Graphics.HCENTER | Graphics.VCENTER);
      }

      switch(this.stateCurrent) {
      case 1:
         // The message slides horizontally with messageX and is centred vertically by its measured
         // height.
         this.textMedium.drawWrappedString(g, this.messageText, 0, this.messageX + 10, this.halfHeight - (this.messageHeight >> 1), this.messageX + this.width - 10, this.height, Graphics.TOP | Graphics.HCENTER);
         return;
      case 3: {
         int y = this.height - this.dialogBoxHeight;
         int textWidth = this.width - this.iconSprites.getFrameWidth(0) - 3;
         g.setColor(16750336);
         g.fillRect(0, y, this.width, this.dialogBoxHeight);
         g.setColor(16777215);
         g.fillRect(0, y, this.width, 3);
         y += 6;
         // The speaker label takes one line above the text when the line has a speaker.
         if (this.speaker != -1) {
            this.textHelp.drawString(g, this.SPEAKER[this.speaker], 3, y, Graphics.TOP | Graphics.LEFT);
            y += this.textHelp.lineHeight + 1;
         }

         // Draws as much of the line as fits from dialogStart; the returned position is where the
         // next page starts.
         this.dialogEnd = this.textHelp.drawWrappedString(g, this.dialogText, this.dialogStart, 3, y, textWidth, this.height - 3, Graphics.TOP | Graphics.LEFT);
         if (this.blink) {
            this.iconSprites.drawFrameTransformed(0, textWidth, this.yLeft, 3, Graphics.TOP | Graphics.LEFT);
         }
      }
      }

   }

   private void drawHud(Graphics g) {
      // Bars are 38 pixels long. Example: life 5 of 12 gives 15 pixels filled; at 5 pixels or less
      // the filled part flashes.
      int lifeBar = this.player.life * 38 / this.player.maxLife;
      g.setColor(lifeBar <= 5 && !this.blink ? 16777215 : 11545090);
      g.fillRect(31, 4, lifeBar, 3);
      g.setColor(16103207);
      g.fillRect(31 + lifeBar, 4, 38 - lifeBar, 3);
      int focusBar = this.focus * 38 / this.maxFocus;
      g.setColor(focusBar <= 5 && !this.blink ? 16777215 : 5215426);
      g.fillRect(31, 8, focusBar, 3);
      g.setColor(670039);
      g.fillRect(31 + focusBar, 8, 38 - focusBar, 3);
      int iconHeight = this.iconSprites.getFrameHeight(23 + this.weapon);
      this.iconSprites.drawFrame(g, 23 + this.weapon, 72, 6 - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
      this.iconSprites.drawFrame(g, 21, 1, 2, Graphics.TOP | Graphics.LEFT);
      this.iconSprites.drawFrame(g, 20, 4, 5, Graphics.TOP | Graphics.LEFT);
      g.setColor(16777215);
      g.drawRect(30, 3, 39, 4);
      g.drawRect(30, 7, 39, 4);
      this.drawNumber(g, 14, 4, this.lives, false, true, Graphics.TOP | Graphics.LEFT);
      int shots;
      // Shows the remaining sniper shots or the weapon's ammo; unlimited ammo (-1) shows no
      // number.
      if ((shots = this.sniperMode ? this.sniperShots : this.ammo[this.weapon]) != -1) {
         this.drawNumber(g, 82, 13, shots, false, true, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Drops every world reference so the memory can be reclaimed; the pool's own dispose runs
    * before the pool is released.
    */
   private void unloadWorld() {
      this.mapData = null;
      this.sectionInfo = null;
      this.sectionObjects = null;
      this.sectionObjectFlags = null;
      this.listEL = null;
      this.listProj = null;
      this.particlePool.dispose();
      this.particlePool = null;
      this.explosionType = null;
      this.explosionPos = null;
      this.explosionDelay = null;
      this.explosionTime = null;
      this.messageText = null;
      this.player = null;
      this.beacon = null;
      this.ally = null;
      this.target = null;
      this.tilePixels = null;
      this.tileAttributes = null;

      // Level strings are released one by one before the array is dropped.
      for(int i = 0; i < this.levelTexts.length; ++i) {
         this.levelTexts[i].release();
         this.levelTexts[i] = null;
      }

      this.levelTexts = null;
      System.gc();
   }

   /**
    * Draws one layer of a list; entity type 0 is a unit, 1 a monster and 2 a projectile or effect.
    */
   private void drawList(Graphics g, ItemList list, int layer) {
      for(int i = 0; i < list.size; ++i) {
         Entity entity;
         switch((entity = list.items[i]).type) {
         case 0: {
            Unit unit = (Unit)entity;
            if (entity.state == layer) {
               switch(unit.kind) {
               // Kind 21 is an item pickup: a blinking box frame with the item icon at its centre,
               // whose life field holds the item number.
               case 21: {
                  int centerX = unit.x + 8;
                  int centerY = unit.y + 8;
                  this.iconSprites.drawFrame(g, 21 + (this.blink ? 1 : 0), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                  this.iconSprites.drawFrame(g, 9 + unit.life, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               // Kind 22 is an ammo pickup drawn as the icon of the weapon in its life field.
               case 22:
                  this.iconSprites.drawFrame(g, 23 + unit.life, unit.x, unit.y, Graphics.TOP | Graphics.LEFT);
                  break;
               default:
                  unit.paint(g);
               }
            }

            // Units with event flags get a health bar, drawn once per frame during the top layer
            // whatever their own layer.
            if (layer == 2 && unit.eventFlags != 0 && unit.life != 0) {
               unit.drawHealthBar(g, this.cameraY);
            }
            break;
         }
         // Monsters choose per layer what to draw, so they are called for every layer.
         case 1:
            ((Monster)entity).render(g, layer);
            break;
         case 2: {
            if (entity.state != layer) {
               break;
            }

            Projectile particle;
            // Particle types: 0 bullet, 1 dark dot, 2 animated effect, 3 coloured spark, 4 pixel
            // or debris, 5 smoke, 6 lure.
            switch((particle = (Projectile)entity).particleType) {
            case 0:
               // Bit 7 marks an enemy bullet, drawn with a single frame; bits 4-6 hold the
               // direction and bits 0-3 the weapon type.
               if ((particle.subType & 0x80) == 0) {
                  int frame = particle.subType >> 4 & 7;
                  switch(particle.subType & 0xf) {
                  case 0:
                     this.effectSprites.drawFrame(g, 10, particle.x - 2, particle.y - 2, Graphics.TOP | Graphics.LEFT);
                     continue;
                  case 1:
                     this.effectSprites.drawFrame(g, 11, particle.x - 1, particle.y - 1, Graphics.HCENTER | Graphics.VCENTER);
                     continue;
                  case 2: {
                     int startX = particle.x;
                     int startY = particle.y;
                     int savedGroundY = particle.error;
                     // Draws a streak. The bullet is stepped ahead to find the end point, then its
                     // position and error are restored, so drawing does not move it.
                     particle.step(3);
                     g.setColor(10028293);
                     g.drawLine(startX, startY, particle.x, particle.y);
                     particle.x = startX;
                     particle.y = startY;
                     particle.error = savedGroundY;
                     continue;
                  }
                  case 3: {
                     int age;
                     // The shell frame rises then falls over its 8-tick life. Example: timer 2
                     // means age 6 and frame 12 + 1.
                     int rainFrame = (age = 8 - particle.timer) < 4 ? age : 7 - age;
                     this.effectSprites.drawFrame(g, 12 + rainFrame, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
                     continue;
                  }
                  case 4:
                     this.effectSprites.drawFrame(g, 16 + frame, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
                     continue;
                  default:
                     continue;
                  }
               }

               this.effectSprites.drawFrame(g, 9, particle.x - 2, particle.y - 2, Graphics.TOP | Graphics.LEFT);
               continue;
            case 1:
               g.setColor(0);
               g.fillRect(particle.x - 1, particle.y - 1, 2, 2);
               continue;
            case 2:
               // Effects start at frame subType and move through frames as their timer changes.
               this.effectSprites.drawFrame(g, particle.subType + particle.timer, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
               continue;
            case 3: {
               byte squareSize = particle.timer;
               // The spark colour comes from subType shifted into the high bits, and its square is
               // timer pixels wide.
               g.setColor(particle.subType << 20);
               g.fillRect(particle.x - (squareSize >> 1), particle.y - (squareSize >> 1), squareSize, squareSize);
               continue;
            }
            case 4:
               switch(particle.subType) {
               case 0:
                  g.setColor(4473924);
                  g.fillRect(particle.x, particle.y, 1, 1);
                  continue;
               case 1:
                  g.setColor(particle.color);
                  g.fillRect(particle.x - (particle.size >> 1), particle.y - (particle.size >> 1), particle.size, particle.size);
                  continue;
               default:
                  continue;
               }
            case 5: {
               int frame = particle.timer;
               this.effectSprites.drawFrame(g, frame, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
               continue;
            }
            case 6:
               // The lure always shows while counting down (subType 0); once armed it is drawn
               // only on odd timer values, so it flashes.
               if (particle.subType != 0 && (particle.timer & 1) != 1) {
                  continue;
               }

               this.effectSprites.drawFrame(g, 26, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
               continue;
            default:
               continue;
            }
         }
         default:
            break;
         }
      }

   }

   private void tick() {
      // Only the world screen has per-frame logic; other screens update inside their paint
      // methods.
      if (this.screen == 8) {
         switch(this.stateCurrent) {
         case 0:
            this.playFrame();
            break;
         case 1:
            this.updateMessage();
            break;
         case 2:
            this.updateAiming();
            break;
         case 3:
            this.updateDialog();
            break;
         case 4:
            this.exitMotion();
         }

         // Key flags are copied after the update so the next tick can see which keys went down
         // since this one.
         this.lastKeyFire = this.keyFire;
         this.lastKeyUp = this.keyUp;
         this.lastKeyDown = this.keyDown;
         this.lastKeyLeft = this.keyLeft;
         this.lastKeyRight = this.keyRight;
      }
   }

   private void playFrame() {
      // In slow motion only every fifth frame is an update tick. Example: the counter reads 0, 1,
      // 2, 3 then 4, which sets updateTick and restarts it at 0.
      this.updateTick = !this.slowMotion || this.slowCounter++ >= 4;
      this.updatePlayer();
      // Reaching the top of an unlocked section ends it.
      if (!this.sectionLocked && this.player.y <= this.sectionTop) {
         boolean bossEnd;
         // A boss end first starts the walk-out state; once that state ends, exiting is set and
         // the branches below run.
         if ((bossEnd = this.sectionEndType == 2) && !this.exiting) {
            this.setState(4);
            this.exiting = true;
         } else if ((this.sectionEvents & 2) == 2) {
            // A leaving dialog runs first; its action then loads the next section (1) or completes
            // the level (2).
            this.startDialog(bossEnd ? 2 : 1);
         } else if (bossEnd) {
            this.levelComplete();
         } else {
            this.loadSection(this.levelSection + 1);
         }
      }

      // On update ticks explosions advance and the monsters in updateList move; otherwise only the
      // player's animation advances, so the player keeps moving smoothly in slow motion.
      if (this.updateTick) {
         this.slowCounter = 0;
         this.updateExplosions();
      } else {
         this.player.update();
      }

      this.moveCamera();
      // Slow motion costs one focus point per frame and ends when focus runs out, unless in freeze
      // mode.
      if (this.slowMotion && !this.freezeMode && --this.focus <= 0) {
         this.setMode(false, false);
      }

      this.updateList(this.listEL);
      this.updateList(this.listProj);
      this.updateTarget();
      // Both lists are compacted and the world list sorted after every frame, before the next
      // paint walks it.
      this.listEL.trimToSize();
      this.listProj.trimToSize();
      this.listEL.sortRange(0, this.listEL.size - 1);
      this.updateBlink();
   }

   /**
    * Besides recording the state, sets which corner hint icons are shown in it.
    */
   private void setState(int state) {
      switch(state) {
      case 0:
         this.showLeft = true;
         this.showRight = true;
         break;
      case 1:
         this.showLeft = false;
         this.showRight = false;
         break;
      case 2:
         this.showLeft = true;
         this.showRight = false;
         break;
      case 3:
         this.showLeft = false;
         this.showRight = false;
         break;
      case 4:
         this.showLeft = false;
         this.showRight = false;
         break;
      case 5:
         this.showLeft = false;
         this.showRight = false;
         break;
      case 6:
         this.showLeft = false;
         this.showRight = true;
         break;
      case 7:
         this.showLeft = true;
         this.showRight = true;
         break;
      case 8:
         this.showLeft = false;
         this.showRight = true;
         break;
      case 9:
         this.showLeft = true;
         this.showRight = true;
         break;
      case 10:
         this.showLeft = true;
         this.showRight = true;
      }

      this.stateCurrent = state;
   }

   /**
    * Callback for the end of a monster animation: sequence 2 returns to sequence 0, and sequence 3
    * under AI status 6 switches to status 7 with a 15-tick timer.
    */
   public static void onSequenceEnd(Monster monster, int sequence) {
      if (sequence == 2) {
         monster.setState(0, -1);
      }

      if (sequence == 3 && monster.AI_status == 6) {
         monster.AI_status = 7;
         monster.stateTimer = 15;
      }

   }

   private void loadMap(DataInputStream stream) throws IOException {
      // Map header: column and row counts as shorts, followed by one tile byte per cell, row by
      // row.
      this.mapCols = stream.readShort();
      this.mapRows = stream.readShort();
      this.mapData = new byte[this.mapCols * this.mapRows];

      for(int i = 0; i < this.mapData.length; ++i) {
         this.mapData[i] = stream.readByte();
      }

      // Tiles are 16 pixels, so sizes and positions convert with a shift by 4.
      this.mapPixelW = this.mapCols << 4;
      this.mapPixelH = this.mapRows << 4;
      this.screenW = this.width;
      this.screenH = this.height;
      this.screenTilesW = this.screenW >> 4;
      this.screenTilesH = this.screenH >> 4;
      // The visible tile counts are capped at the map size, so a map smaller than the screen never
      // draws past its edge.
      if (this.screenTilesW > this.mapCols) {
         this.screenTilesW = this.mapCols;
      }

      if (this.screenTilesH > this.mapRows) {
         this.screenTilesH = this.mapRows;
      }

   }

   private void loadWorldLayers() {
      try {
         // Tileset stream "/t" plus the index from the level file: tile attributes, the tile
         // image, then a second unit sheet.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/t" + this.tilesetIndex));
         this.tileAttributes = readBytes(stream);
         System.gc();
         Image image = SpriteSheet.loadImage(stream);
         int imageWidth = image.getWidth();
         int imageHeight = image.getHeight();
         this.tilePixels = new short[imageWidth * imageHeight];
         // Copies the whole tileset into a 4444 ARGB array; drawTiles then copies tiles straight
         // from it.
         DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(this.tilePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, 4444);
         System.gc();
         System.gc();
         Unit.sheetB = new SpriteSheet(stream);
         stream.close();
      } catch (Exception e) {
      }

      System.gc();
   }

   private void drawTiles() {
      // Adds the camera back because drawWorld has already translated g by minus the camera, so
      // tiles land at their screen positions.
      int y = this.yDisplaceOfStartDrawing + this.cameraY;
      int startX = this.xDisplaceOfStartDrawing + this.cameraX;

      for(int row = this.startingRow; row < this.endingRow; ++row) {
         int x = startX;
         int rowOffset = row * this.mapCols;

         for(int col = this.startingCol; col < this.endingCol; ++col) {
            byte tile;
            if ((tile = this.mapData[rowOffset + col]) != -1) {
               // With a scan length of 16, tile t starts at pixel t * 256, the t-th block of 16
               // rows. Example: tile 3 starts at offset 768.
               this.dg.drawPixels(this.tilePixels, false, tile << 8, 16, x, y, 16, 16, 0, 4444);
            }

            x += 16;
         }

         y += 16;
      }

   }

   private void loadLevel() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/l" + this.level));
         this.loadMap(stream);
         // One header byte is skipped; the next byte selects the tileset.
         stream.read();
         this.tilesetIndex = stream.read();
         // Start position as a single tile index, split into column and row by initializeGame.
         this.playerStartTile = stream.readShort();
         this.sectionCount = stream.read();
         this.sectionObjects = new int[this.sectionCount][];
         this.sectionObjectFlags = new byte[this.sectionCount][];
         this.sectionInfo = new short[this.sectionCount];

         // Per section: a packed info short, the object entries and one flag byte per entry.
         for(int i = 0; i < this.sectionCount; ++i) {
            this.sectionInfo[i] = stream.readShort();
            this.sectionObjects[i] = readInts(stream);
            this.sectionObjectFlags[i] = readBytes(stream);
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the text list of "/ls" plus the index; a failure leaves levelTexts unchanged.
    */
   private void loadLevelStrings(int index) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/ls" + index));
         this.levelTexts = readTexts(stream);
         stream.close();
      } catch (Exception e) {
      }

   }

   private void initializeGame() {
      // -1 tells loadSection that no section was loaded yet, so the first section's bottom is the
      // map's bottom edge.
      this.sectionTop = -1;
      this.sectionBottom = -1;
      this.dialogCount = 0;
      this.levelScore = 0;
      this.exiting = false;
      this.focus = this.maxFocus;
      this.combo = 0;
      this.comboScore = 0;
      this.ally = null;
      this.targetingEnabled = true;
      this.itemActive = false;
      this.sniperMode = false;
      this.vulnerable = true;
      // Converts the start tile into the pixel centre of that tile. Example: 12 columns and tile
      // 50 give column 2, row 4, so x 40 and y 72.
      int startX = (this.playerStartTile % this.mapCols << 4) + 8;
      int startY = (this.playerStartTile / this.mapCols << 4) + 8;
      // The 12 x 20 player box is centred on that x and has its bottom edge on that y.
      this.player = new Monster(0, 12, 20, startX - 6, startY - 20, this.playerMaxLife);
      this.player.setState(0, 0);
      this.playerState = 0;
      // The first section keeps the start position; later sections move the player.
      this.loadSection(0);
      // The game is saved at the start of every level.
      this.saveOptions(1);
   }

   private void loadSection(int section) {
      // A section past the last one is ignored.
      if (section < this.sectionCount) {
         int[] objects = this.sectionObjects[section];
         byte[] flags = this.sectionObjectFlags[section];
         short info = this.sectionInfo[section];
         this.levelSection = section;
         // Unpacks the info short. Example: 0x4420 gives top tile 32 (pixel row 512), mode 1, end
         // type 0 and events 1.
         this.sectionMode = info >> 10 & 3;
         this.sectionEndType = info >> 12 & 3;
         this.sectionEvents = info >> 14 & 3;
         // Only mode 2 starts open; the others wait for enemies or a flagged unit.
         this.sectionLocked = this.sectionMode != 2;
         // With a starting dialog in a mode-1 section, the clear-the-area message is held back and
         // shown by the dialog's action 4 when it ends.
         if ((this.sectionEvents & 1) == 1) {
            this.startDialog(this.sectionMode == 1 ? 4 : 0);
         } else if (this.sectionMode == 1) {
            this.showMessage(this.resources[45]);
         }

         // The new section's bottom is the old top, since sections follow each other upward.
         this.sectionBottom = this.sectionTop == -1 ? this.mapPixelH - 1 : this.sectionTop;
         this.sectionTop = (info & 0x3ff) << 4;
         if (section != 0) {
            // In later sections the player enters standing at the bottom edge.
            this.player.y = this.sectionBottom - 20;
         }

         // All section entities, particles and explosions are cleared; only the player and an ally
         // carry over.
         this.listEL.size = 0;
         this.listProj.size = 0;

         for(int i = 0; i < this.particlePool.size; ++i) {
            this.particlePool.items[i].active = false;
         }

         for(int i = 0; i < 16; ++i) {
            this.explosionType[i] = -1;
         }

         this.listEL.addToTail(this.player);
         if (this.ally != null) {
            this.listEL.addToTail(this.ally);
         }

         // Camera limits: x over the whole map width, y from 14 pixels above the section top down
         // to the section bottom.
         this.cameraXmax = this.mapPixelW - this.screenW;
         this.cameraYmin = this.sectionTop - 14;
         this.cameraYmax = this.sectionBottom - this.screenH;
         if (this.cameraXmax < 0) {
            this.cameraXmax = 0;
         }

         this.moveCamera();
         this.target = null;
         this.beaconActive = false;
         this.enemiesLeft = 0;

         // each entry packs x (9 bits), y (14 bits) and an object type index
         for(int i = 0; i < objects.length; ++i) {
            // Unpacks an entry. Example: data (5 << 23) | (300 << 9) | 100 gives x 100, y 300 and
            // table index 5.
            int data;
            int x = (data = objects[i]) & 0x1ff;
            int y = data >> 9 & 0x3fff;
            byte objectType;
            Unit unit;
            // Object types: 37 and up are ammo pickups, 25 to 36 item pickups, 5 to 24 breakable
            // objects of kind type - 4, 4 the special monster, and 0 to 3 enemies.
            if ((objectType = this.objectTypes[(byte)(data >>> 23)]) >= 37) {
               byte item = (byte)(objectType - 36);
               (unit = new Unit((byte)22, x, y, item)).width = (byte)this.iconSprites.getFrameWidth(23 + item);
               unit.drawY = y + (unit.height = (byte)this.iconSprites.getFrameHeight(23 + item));
            } else if (objectType >= 25) {
               (unit = new Unit((byte)21, x, y, objectType - 25)).width = 16;
               unit.height = 16;
            } else if (objectType >= 5) {
               byte kind = (byte)(objectType - 4);
               unit = new Unit(kind, x, y, this.objectLife[kind]);
            } else if (objectType == 4) {
               ((Monster)(unit = new Monster(5, 10, 10, x, y, 1))).setState(5, 4);
            } else {
               // Only enemies count towards unlocking a mode-1 section.
               ++this.enemiesLeft;
               Monster enemy;
               (enemy = new Monster(3, 12, 20, x, y, this.enemyLife[objectType])).enemyType = objectType;
               enemy.setState(0, 4);
               int lifeIndex;
               // Bits 4-6 of the flag byte select a life override. Example: flag 0x21 uses
               // lifeOverrides[1], and bit 0 also makes its death unlock the section.
               if ((lifeIndex = flags[i] >> 4 & 7) != 0) {
                  enemy.life = enemy.maxLife = (short)this.lifeOverrides[lifeIndex - 1];
               }

               unit = enemy;
            }

            // The low bits of the flags drive events in damage when the unit dies: 1 unlock, 2 end
            // level, 4 game over, 8 dialog.
            unit.eventFlags = flags[i];
            this.listEL.addToTail(unit);
         }

      }
   }

   private void moveCamera() {
      // Shake offsets change only on update ticks, and the shake counts down by one each tick
      // until its duration runs out.
      if (this.shaking && this.updateTick) {
         if (this.shakeDuration-- > 0) {
            this.xOffsetOfShaking = this.shaking ? randomSigned(2) * this.shakeX : 0;
            this.yOffsetOfShaking = this.shaking ? randomSigned(2) * this.shakeY : 0;
         } else {
            this.shaking = false;
            this.xOffsetOfShaking = 0;
            this.yOffsetOfShaking = 0;
         }
      }

      // Centres the view on the player's box, then clamps it.
      this.cameraX = this.player.x + (this.player.width >> 1) - (this.screenW >> 1) + this.xOffsetOfShaking;
      this.cameraY = this.player.y + (this.player.height >> 1) - (this.screenH >> 1) + this.yOffsetOfShaking;
      this.constrainCamera();
   }

   /**
    * Centres the view on a point instead of the player, as during sniper aiming.
    */
   private void centerCamera(int x, int y) {
      this.cameraX = x - (this.screenW >> 1) + this.xOffsetOfShaking;
      this.cameraY = y - (this.screenH >> 1) + this.yOffsetOfShaking;
      this.constrainCamera();
   }

   private void constrainCamera() {
      // Clamps the camera to the map width and the section, then works out the tile range to draw.
      if (this.cameraX < 0) {
         this.cameraX = 0;
      } else if (this.cameraX > this.cameraXmax) {
         this.cameraX = this.cameraXmax;
      }

      if (this.cameraY < this.cameraYmin) {
         this.cameraY = this.cameraYmin;
      } else if (this.cameraY > this.cameraYmax) {
         this.cameraY = this.cameraYmax;
      }

      // Example: cameraX 37 starts at column 2 with a shift of -5, and one extra column is drawn
      // because the view is not tile-aligned.
      this.startingRow = this.cameraY >> 4;
      this.startingCol = this.cameraX >> 4;
      this.xDisplaceOfStartDrawing = -(this.cameraX & 15);
      this.yDisplaceOfStartDrawing = -(this.cameraY & 15);
      this.endingRow = this.startingRow + this.screenTilesH + (this.yDisplaceOfStartDrawing == 0 ? 0 : 1);
      this.endingCol = this.startingCol + this.screenTilesW + (this.xDisplaceOfStartDrawing == 0 ? 0 : 1);
      // The tile range is clipped to the map, since the section limits can place the view slightly
      // outside it.
      if (this.startingRow < 0) {
         this.startingRow = 0;
      }

      if (this.endingRow > this.mapRows) {
         this.endingRow = this.mapRows;
      }

      if (this.endingCol > this.mapCols) {
         this.endingCol = this.mapCols;
      }

   }

   private void setShakeEvent(int duration, int amplitudeX, int amplitudeY) {
      this.shaking = true;
      this.shakeDuration = duration;
      this.shakeX = amplitudeX;
      this.shakeY = amplitudeY;
   }

   /**
    * Starting stats for a player; newGame also wipes progress, score and the save flag, while a
    * game over keeps them.
    */
   private void resetPlayerStats(boolean newGame) {
      this.playerMaxLife = 12;
      this.maxFocus = 150;
      this.lives = 3;
      this.weapon = 0;
      this.itemSelecting = -1;
      this.tokens = 0;
      if (newGame) {
         this.levelsUnlocked = 0;
         this.isSaved = false;
         this.gameCompleted = false;
         this.score = 0;
      }

      // Weapon 0 is unlimited; the others start empty with their capacity taken from the data
      // table.
      this.ammo[0] = -1;

      for(int i = 1; i < 5; ++i) {
         this.maxAmmo[i] = this.startAmmo[i];
         this.ammo[i] = 0;
      }

      for(int i = 0; i < 7; ++i) {
         this.itemCounts[i] = 0;
      }

   }

   private void updatePlayer() {
      // Timers driven by ticks advance by at most 67 ms per frame; the score popup follows real
      // time.
      this.comboTimer += this.ticks;
      this.scorePopupTimer += this.lastFrameMs;
      this.scorePopupStepTimer += this.lastFrameMs;
      this.invulnerableTimer += this.ticks;
      this.itemTimer += this.ticks;
      this.checkTouches(this.player);
      // A charging ally (type 1) breaks objects and collects pickups it touches, just as the
      // player does.
      if (this.ally != null) {
         if (this.ally.monsterType == 1) {
            this.checkTouches(this.ally);
         }

         // An ally is sent away 15 seconds after it was summoned.
         if (this.ally.AI_status != 8 && this.itemTimer > 15000) {
            this.ally.AI_status = 8;
            this.ally.stateTimer = 8;
            this.ally = null;
            this.itemActive = false;
         }
      }

      // The combo ends 6 seconds after the last kill.
      if (this.combo > 0 && this.comboTimer > 6000) {
         this.resetCombo();
      }

      // The popup rises one pixel every 75 ms and disappears after a second.
      if (this.showScorePopup) {
         this.showScorePopup = this.scorePopupTimer < 1000;
         if (this.scorePopupStepTimer > 75) {
            --this.scorePopupY;
            this.scorePopupStepTimer = 0;
         }
      }

      if (this.invulnerable && this.invulnerableTimer > this.invulnerableDuration) {
         this.invulnerable = false;
         this.vulnerable = true;
         this.player.AI_status = 0;
      }

      // The lure waits 4 seconds, then counts 16 update frames while flashing, then explodes.
      if (this.beaconActive) {
         if (this.beacon.subType == 0 && this.itemTimer > 4000) {
            this.beacon.subType = 1;
            this.beacon.timer = 16;
         } else if (this.beacon.subType == 1 && this.beacon.timer-- == 0) {
            this.itemActive = false;
            this.beaconActive = false;
            this.beacon.active = false;
            this.explode(21, this.beacon.x, this.beacon.y, 25, 25);
         }
      }

      switch(this.playerState) {
      // Normal play: with no direction held the walking animation stops, the special key dashes,
      // fire shoots, and otherwise the player moves.
      case 0: {
         if (this.player.sequence == 1 && !this.keyUp && !this.keyDown && !this.keyLeft && !this.keyRight) {
            this.player.setState(0, -1);
         }

         boolean acted = false;
         if (this.keySpecial) {
            this.startDash(this.player.faceDirection);
            acted = true;
         } else if (this.keyFire && this.shoot(this.player, this.target)) {
            if (this.player.sequence == 2) {
               this.player.sequence = -1;
            }

            this.player.setState(2, -1);
            acted = true;
         }

         if (!acted) {
            // Horizontal and vertical input combine, so two keys held give a diagonal move.
            int dx = this.keyLeft ? -this.moveSpeed : (this.keyRight ? this.moveSpeed : 0);
            int dy = this.keyUp ? -this.moveSpeed : (this.keyDown ? this.moveSpeed : 0);
            this.moveActor(this.player, dx, dy, 1);
         }

         // Focus regrows one point every third update tick up to maxFocus.
         if (this.updateTick && this.focusCounter++ == 2) {
            this.focusCounter = 0;
            if (this.focus < this.maxFocus) {
               ++this.focus;
               return;
            }
         }
         break;
      }
      case 1:
         // Mode 1 waits up to 10 frames for a direction key and then dashes that way; otherwise it
         // returns to normal.
         if (this.stateCounter++ == 10) {
            this.playerState = 0;
            return;
         }

         if (this.keyUp) {
            this.startDash(0);
            return;
         }

         if (this.keyDown) {
            this.startDash(4);
            return;
         }

         if (this.keyLeft) {
            this.startDash(6);
            return;
         }

         if (this.keyRight) {
            this.startDash(2);
            return;
         }
         break;
      // A dash lasts 5 update ticks; its speed halves each frame from 8 down to 1, giving moves of
      // 8, 4, 2, 1, 1 times the direction vector.
      case 2: {
         if (this.updateTick) {
            ++this.stateCounter;
         }

         if (this.stateCounter == 5) {
            this.setMode(false, false);
            this.endDash();
         } else {
            this.moveActor(this.player, this.dashSpeed * this.directionVectors[this.dashDirection << 1], this.dashSpeed * this.directionVectors[(this.dashDirection << 1) + 1], -1);
         }

         this.dashSpeed >>= 1;
         if (this.dashSpeed == 0) {
            this.dashSpeed = 1;
         }

         // Direction keys only turn the player during a dash; the dash direction stays the same.
         int dx = this.keyLeft ? -this.moveSpeed : (this.keyRight ? this.moveSpeed : 0);
         int dy = this.keyUp ? -this.moveSpeed : (this.keyDown ? this.moveSpeed : 0);
         if (dx != 0 || dy != 0) {
            this.player.setState(-1, getDirFromVec(dx, dy));
         }

         if (this.keyFire) {
            // Dash shots use a 4-byte offset pair per combination of dash direction and facing.
            // Example: dash direction 2 and facing 4 give offset 16 + 8 = 24.
            int offset = (this.dashDirection >> 1 << 4) + (this.player.faceDirection >> 1 << 2);
            this.shoot(this.player, this.target, this.dashShotOffsets[offset], this.dashShotOffsets[offset + 1]);
            return;
         }
         break;
      }
      case 5:
         // The spinning attack turns its facing clockwise each time the animation reaches its last
         // frame, firing once per direction, and finishes in endLaser at facing 7.
         if (this.player.faceDirection == 7 && this.player.frameNum == this.player.frameCount - 1) {
            this.endLaser();
            return;
         }

         if (random(4) == 0) {
            this.addEffect(this.player.x + (this.player.width >> 1), this.player.drawY, -1, 4, 5);
         }

         if (this.player.frameNum == this.player.frameCount - 1) {
            this.player.setState(2, this.player.faceDirection + 1);
            this.shoot(this.player, null);
            return;
         }
         break;
      case 6:
         // The charge item runs for 5 seconds, moving forward in the facing direction and hitting
         // whatever it touches.
         if (this.itemTimer < 5000) {
            int dx = this.keyLeft ? -this.moveSpeed : (this.keyRight ? this.moveSpeed : 0);
            int dy = this.keyUp ? -this.moveSpeed : (this.keyDown ? this.moveSpeed : 0);
            if (dx != 0 || dy != 0) {
               this.player.setState(-1, getDirFromVec(dx, dy));
            }

            if (random(100) < 40) {
               this.addEffect(this.player.x + (this.player.width >> 1), this.player.drawY, -1, 4, 5);
            }

            this.moveForward(this.player, -1);
            return;
         }

         // When it ends, normal speed, targeting and vulnerability come back.
         this.moveSpeed = 4;
         this.player.setState(0, -1);
         this.player.AI_status = 0;
         this.playerState = 0;
         this.vulnerable = true;
         this.targetingEnabled = true;
         this.itemActive = false;
         return;
      case 7:
         // The stream item runs for 7.5 seconds, firing two shots every frame from the facing's
         // pair of offsets while walking at speed 2.
         if (this.itemTimer < 7500) {
            if (this.player.sequence == 1 && !this.keyUp && !this.keyDown && !this.keyLeft && !this.keyRight) {
               this.player.setState(0, -1);
            }

            int dx = this.keyLeft ? -this.moveSpeed : (this.keyRight ? this.moveSpeed : 0);
            int dy = this.keyUp ? -this.moveSpeed : (this.keyDown ? this.moveSpeed : 0);
            this.moveActor(this.player, dx, dy, 1);
            int offset = this.player.faceDirection << 2;
            this.shoot(this.player, null, this.laserOffsets[offset++], this.laserOffsets[offset++]);
            this.shoot(this.player, null, this.laserOffsets[offset++], this.laserOffsets[offset]);
            return;
         }

         this.moveSpeed = 4;
         this.player.setState(0, -1);
         this.playerState = 0;
         this.targetingEnabled = true;
         this.itemActive = false;
      }

   }

   private void exitMotion() {
      // Walks the player straight up past the section top; once 10 pixels above it, play resumes
      // and playFrame handles the section end.
      this.player.setState(1, 0);
      this.player.y -= this.moveSpeed;
      if (this.player.y + this.player.height < this.sectionTop - 10) {
         this.setState(0);
      }

   }

   private void startDash(int direction) {
      // Rounds the facing down to an even value first.
      this.player.setState(-1, this.player.faceDirection & 0xfe);
      // Dash animations follow the four main directions: 6 + direction / 2.
      this.player.setState(6 + (direction >> 1), -1);
      this.playerState = 2;
      // AI_status 2 makes checkTouches break objects and push enemies back during the dash.
      this.player.AI_status = 2;
      this.stateCounter = 0;
      this.dashDirection = direction;
      this.dashSpeed = 8;
      this.addEffect(this.player.x + (this.player.width >> 1), this.player.y + (this.player.height >> 1), -1, 4, 5);
      // The dash begins with a jump of 16 times the direction vector, made in collision-checked
      // steps.
      this.moveActor(this.player, 16 * this.directionVectors[this.dashDirection << 1], 16 * this.directionVectors[(this.dashDirection << 1) + 1], -1);
      this.dashKills = 0;
      this.explosionTriggered = false;
      this.specialKill = false;
      // A dash runs in slow motion, so the player is fast relative to everything else.
      this.setMode(true, false);
   }

   public final void playerKilled() {
      // The last life ends the game; otherwise the game is saved and the player respawns in place
      // with full life and focus.
      if (--this.lives == 0) {
         this.gameOver();
      } else {
         this.saveOptions(1);
         this.player.AI_status = 0;
         this.player.cooldown = 0;
         this.player.setState(0, 0);
         this.player.life = this.player.maxLife;
         this.playerState = 0;
         this.focus = this.maxFocus;
         // An ally keeps its effect running, so another item cannot be used while it stays.
         this.itemActive = this.ally != null;
         this.targetingEnabled = true;
         this.beaconActive = false;
         this.sniperMode = false;
         // Five seconds of invulnerability after respawning.
         this.startInvulnerable(5000);
         this.auxString.length = 0;
         this.auxString.append(this.resources[66]);
         this.auxString.appendChar('\n');
         this.auxString.appendInt(this.lives);
         // The message shows the lives left, with a singular or plural word depending on the
         // count.
         this.auxString.append(this.resources[this.lives == 1 ? 67 : 68]);
         this.showMessage(this.auxString);
      }
   }

   private void endLaser() {
      this.playerState = 0;
      this.player.setState(0, 0);
      this.vulnerable = true;
      this.itemActive = false;

      // The spin attack ends with a blast dealing 9 to every living enemy within 80 pixels.
      for(int i = 0; i < this.listEL.size; ++i) {
         Monster enemy;
         int distance;
         if (this.listEL.items[i].type == 1 && (enemy = (Monster)this.listEL.items[i]).life != 0 && enemy.monsterType == 3 && (distance = dist(enemy, this.player)) < 80) {
            this.damage(enemy, 9, true);
         }
      }

   }

   private void endDash() {
      this.playerState = 0;
      this.player.AI_status = 0;
      // Restores the normal 12 x 20 box.
      this.player.width = 12;
      this.player.height = 20;
      this.player.setState(0, -1);
      // Two or more kills in one dash, an explosion with a kill, or killing the special monster
      // each show one of their messages.
      if (this.dashKills > 1) {
         this.showMessage(this.resources[50 + random(6)]);
      }

      if (this.dashKills > 0 && this.explosionTriggered) {
         this.showMessage(this.resources[59 + random(3)]);
      }

      if (this.specialKill) {
         this.showMessage(this.resources[62]);
      }

   }

   private void startInvulnerable(int duration) {
      // Blocks damage and marks the timer; updatePlayer ends it after the given duration.
      this.vulnerable = false;
      this.invulnerable = true;
      this.invulnerableTimer = 0;
      this.invulnerableDuration = duration;
      this.player.AI_status = 4;
   }

   /**
    * Applies a pickup. Type 21 values: 7 heals 30 percent, 8 heals fully, 9 gives 15 seconds of
    * invulnerability, 10 is a token, 11 an extra life, and 0 to 6 are inventory items. Type 22
    * refills a weapon. force always shows the message and returns true.
    */
   private boolean collectItem(int type, int value, boolean force) {
      boolean collected = true;
      switch(type) {
      case 21:
         switch(value) {
         case 7:
            if (this.player.life < this.player.maxLife) {
               // Example: max life 12 and life 5 become 5 + 3 = 8.
               this.player.life += this.player.maxLife * 30 / 100;
               if (this.player.life > this.player.maxLife) {
                  this.player.life = this.player.maxLife;
               }
               break;
            }

            collected = false;
            break;
         case 8:
            if (this.player.life < this.player.maxLife) {
               this.player.life = this.player.maxLife;
               break;
            }

            collected = false;
            break;
         case 9:
            // Refused during special moves, when damage is already blocked, except while a
            // previous invulnerability runs.
            if (!this.vulnerable && !this.invulnerable) {
               collected = false;
               break;
            }

            this.startInvulnerable(15000);
            break;
         case 10:
            // Ten tokens raise max life by half and restart the count. Example: 12 becomes 18; in
            // the world the player is also healed to the new maximum.
            if (++this.tokens == 10) {
               this.tokens = 0;
               this.playerMaxLife += this.playerMaxLife * 50 / 100;
               if (this.screen == 8) {
                  this.player.maxLife = this.player.life = (short)this.playerMaxLife;
                  this.showMessage(this.resources[40]);
               }
            }
            break;
         case 11:
            // Lives stop at 9.
            if (this.lives < 9) {
               ++this.lives;
               break;
            }

            collected = false;
            break;
         default:
            // The first item picked up becomes the selected one.
            if (this.itemSelecting == -1) {
               this.itemSelecting = value;
            }

            ++this.itemCounts[value];
         }

         // Refused pickups stay in the world unless forced.
         if (!collected && !force) {
            break;
         }

         this.showMessage(this.resources[20 + value]);
         break;
      case 22: {
         int max = this.maxAmmo[value];
         int current;
         // Refills by two fifths of capacity, at least to 3 and at most to the capacity. Example:
         // capacity 20 and ammo 4 give 12.
         if ((current = this.ammo[value]) < max) {
            if (current == 0) {
               this.showMessage(this.resources[15 + value]);
            }

            int amount;
            if ((amount = current + (max << 1) / 5) < 3) {
               amount = 3;
            }

            if (amount > max) {
               amount = max;
            }

            this.ammo[value] = amount;
            // Picking up ammo for a higher weapon number switches to it.
            if (value > this.weapon) {
               this.weapon = value;
            }
            break;
         }

         collected = false;
      }
      }

      return collected || force;
   }

   private void useItem() {
      // An item can only be used when one is selected and no other item effect is running.
      if (this.itemSelecting != -1 && !this.itemActive) {
         this.setMode(false, false);
         this.showMessage(this.resources[20 + this.itemSelecting]);
         this.itemTimer = 0;
         this.itemActive = true;
         this.ally = null;
         switch(this.itemSelecting) {
         // Item 0 gives three sniper shots; the actual aiming starts from shoot.
         case 0:
            this.sniperShots = 3;
            this.sniperMode = true;
            this.targetingEnabled = false;
            break;
         case 1:
            this.playerState = 5;
            this.vulnerable = false;
            this.player.setState(2, 0);
            break;
         case 2:
            this.playerState = 6;
            this.player.setState(4, -1);
            this.player.AI_status = 1;
            this.moveSpeed = 8;
            this.vulnerable = false;
            this.targetingEnabled = false;
            break;
         case 3:
            // The lure is placed 32 pixels ahead of the player.
            this.beacon = this.allocParticle(true);
            this.beacon.particleType = 6;
            this.beacon.x = this.player.x + (this.player.width >> 1) + (this.directionVectors[this.player.faceDirection << 1] << 5);
            this.beacon.y = this.player.y + (this.player.height >> 1) + (this.directionVectors[(this.player.faceDirection << 1) + 1] << 5);
            this.beacon.subType = 0;
            this.beaconActive = true;
            break;
         case 4:
            this.playerState = 7;
            this.targetingEnabled = false;
            this.player.setState(0, -1);
            this.moveSpeed = 2;
            break;
         case 5:
            // Items 5 and 6 summon an ally 32 pixels below the player, which follows and fights
            // for 15 seconds.
            this.ally = new Monster(1, 17, 19, this.player.x, this.player.y + 32, -1);
            this.ally.setState(4, this.player.faceDirection);
            this.ally.AI_status = 3;
            this.ally.stateTimer = 10;
            this.listEL.addToTail(this.ally);
            break;
         case 6:
            this.ally = new Monster(2, 12, 21, this.player.x, this.player.y + 32, -1);
            this.ally.setState(0, this.player.faceDirection);
            this.ally.AI_status = 3;
            this.ally.stateTimer = 10;
            this.listEL.addToTail(this.ally);
         }

         // When the last unit of an item is used the selection clears.
         if (--this.itemCounts[this.itemSelecting] <= 0) {
            this.itemSelecting = -1;
         }

         // moves a freshly spawned ally around the player until it stands free
         if (this.ally != null) {
            int collision;
            for(int i = 0; i < 16 && (collision = this.checkCollision(this.ally)) != 0; i += 2) {
               if (collision == 4) {
                  return;
               }

               this.ally.x = this.player.x + (this.directionVectors[i] << 5);
               this.ally.y = this.player.y + (this.directionVectors[i + 1] << 5);
            }
         }
      }
   }

   /**
    * Steps through weapons in the given direction, wrapping, until one with ammo other than 0;
    * weapon 0 always qualifies.
    */
   private void changeWeapon(int step) {
      do {
         this.weapon += step;
         if (this.weapon < 0) {
            this.weapon = 4;
         }

         if (this.weapon >= 5) {
            this.weapon = 0;
         }
      } while(this.ammo[this.weapon] == 0);

   }

   private void enemyKilled(Monster enemy) {
      // Only an enemy kill can open a mode-1 section, when the count reaches 0.
      if (--this.enemiesLeft == 0 && this.sectionMode == 1) {
         this.sectionLocked = false;
      }

      this.comboTimer = 0;
      ++this.combo;
      ++this.dashKills;
      // Combo rewards: 3 kills heal (forced), 6 give a random item, 9 try to give a life.
      switch(this.combo) {
      case 3:
         this.showCombo();
         this.collectItem(21, 7, true);
         break;
      case 6: {
         this.showCombo();
         int range;
         // The item range widens by 10 per level up to 200. Example: level 0 rolls 0 to 139, so
         // only items 0 to 3; level 6 rolls 0 to 199, where above 179 gives item 6.
         if ((range = 140 + this.level * 10) > 200) {
            range = 200;
         }

         int roll;
         int item;
         if ((roll = random(range)) > 179) {
            item = 6;
         } else if (roll > 159) {
            item = 5;
         } else if (roll > 139) {
            item = 4;
         } else if (roll > 109) {
            item = 3;
         } else if (roll > 89) {
            item = 2;
         } else if (roll > 49) {
            item = 1;
         } else {
            item = 0;
         }

         this.collectItem(21, item, false);
         break;
      }
      case 9:
         this.showCombo();
         this.collectItem(21, 11, false);
      }

      this.showScorePopup = true;
      // Each kill scores the combo count times 10, or times 20 outside normal play. Example: the
      // fourth kill of a combo during a dash gives 80.
      this.scorePopup = this.combo * (this.playerState == 0 ? 10 : 20);
      this.scorePopupX = enemy.x + (enemy.width >> 1);
      this.scorePopupY = enemy.y - 3;
      this.scorePopupTimer = 0;
      this.scorePopupStepTimer = 0;
      this.comboScore += this.scorePopup;
      this.score += this.scorePopup;
      this.levelScore += this.scorePopup;
   }

   private void showCombo() {
      if (this.combo > 1) {
         // Clears any pending message, so the combo text replaces it instead of being appended.
         this.messageText.length = 0;
         this.auxString.length = 0;
         this.auxString.appendInt(this.combo);
         this.auxString.append(this.resources[39]);
         this.showMessage(this.auxString);
      }

   }

   private void resetCombo() {
      this.combo = 0;
      this.comboScore = 0;
   }

   private int moveForward(Monster monster, int animation) {
      int speed = 0;
      // Speed depends on monster type: the player and shooter ally use moveSpeed, the charging
      // ally one and a half times it, enemies their table speed or 1 in slow motion.
      switch(monster.monsterType) {
      case 0:
      case 2:
         speed = this.moveSpeed;
         break;
      case 1:
         speed = this.moveSpeed + (this.moveSpeed >> 1);
         break;
      case 3:
         speed = !this.slowMotion ? this.enemySpeed[monster.enemyType] : 1;
         break;
      case 5:
         speed = !this.slowMotion ? 2 : 1;
      }

      return this.moveActor(monster, this.directionVectors[monster.faceDirection << 1] * speed, this.directionVectors[(monster.faceDirection << 1) + 1] * speed, animation);
   }

   // moves in small steps and stops at the first obstacle; returns the last collision code
   public final int moveActor(Monster monster, int dx, int dy, int animation) {
      // Zero movement returns -1 at once.
      if (dx == 0 && dy == 0) {
         return -1;
      } else {
         int result = 0;
         byte direction = getDirFromVec(dx, dy);
         // With animation -1 the facing and animation are left alone.
         if (animation != -1 && (monster.faceDirection != direction || monster.sequence != animation)) {
            monster.setState(animation, direction);
         }

         // Diagonal moves lose a quarter on each axis. Example: 4, 4 becomes 3, 3.
         if ((direction & 1) == 1) {
            dx -= dx >> 2;
            dy -= dy >> 2;
         }

         // Moves below 8 pixels are taken in one step; larger ones in quarter steps. Example: 16
         // moves in steps of 4.
         int stepX = dx > -8 && dx < 8 ? dx : dx / 4;
         int stepY = dy > -8 && dy < 8 ? dy : dy / 4;
         int movedX = 0;
         int movedY = 0;

         // The x axis moves first, then y, each stopping at the first blocked step; only the last
         // collision code is returned.
         while((dx < 0 || movedX < dx) && (dx > 0 || movedX > dx)) {
            monster.x += stepX;
            int collision;
            if ((collision = this.checkCollision(monster)) != 0) {
               monster.x -= stepX;
               movedX = dx;
               result = collision;
            } else {
               movedX += stepX;
            }
         }

         while((dy < 0 || movedY < dy) && (dy > 0 || movedY > dy)) {
            monster.y += stepY;
            int collision;
            if ((collision = this.checkCollision(monster)) != 0) {
               monster.y -= stepY;
               movedY = dy;
               result = collision;
            } else {
               movedY += stepY;
            }
         }

         // Outside the walk-out, monsters are kept within the section's top and bottom, assuming a
         // 20-pixel height.
         if (!this.exiting) {
            if (monster.y < this.sectionTop) {
               monster.y = this.sectionTop;
            } else if (monster.y + 20 > this.sectionBottom) {
               monster.y = this.sectionBottom - 20;
            }
         }

         this.updateLayer(monster);
         return result;
      }
   }

   /**
    * Starts from the middle layer 1 and adds each unit's sideOf result, then clamps to 0 to 2, so
    * the entity is drawn in front of or behind objects.
    */
   public final void updateLayer(Entity entity) {
      int layer = 1;

      for(int i = 0; i < this.listEL.size; ++i) {
         Entity other;
         int overlap;
         if ((other = this.listEL.items[i]).type == 0 && (overlap = ((Unit)other).sideOf(entity)) != 0) {
            layer += overlap;
         }
      }

      if (layer < 0) {
         layer = 0;
      }

      if (layer > 2) {
         layer = 2;
      }

      entity.state = (byte)layer;
   }

   // 0 = free, 1 = outside the map, 2 = wall or object, 4 = another monster
   private int checkCollision(Monster monster) {
      // Off the map horizontally counts as outside; vertical overflow shows up below as an
      // out-of-range index.
      if (monster.x >= 0 && monster.x + monster.width <= this.mapPixelW) {
         for(int i = 0; i < monster.contactPoints.length; i += 2) {
            // Each contact point is converted to a map cell. Example: x 100 plus offset 6 is
            // column 6.
            int col = monster.x + monster.contactPoints[i] >> 4;
            int row = monster.y + monster.contactPoints[i + 1] >> 4;

            try {
               // A solid tile at any contact point blocks the move.
               if (this.tileAttributes[this.mapData[col + row * this.mapCols]] == 1) {
                  return 2;
               }
            } catch (ArrayIndexOutOfBoundsException e) {
               return 1;
            }
         }

         for(int i = 0; i < this.listEL.size; ++i) {
            Entity other;
            if ((other = this.listEL.items[i]).active && other.type != 2 && other != monster) {
               if (other.type == 1) {
                  Monster otherMonster = (Monster)other;
                  // Monsters of the same type, and the player and allies (types below 3) among
                  // themselves, pass through each other.
                  if (monster.monsterType == otherMonster.monsterType || monster.monsterType < 3 && otherMonster.monsterType < 3) {
                     continue;
                  }
               }

               Unit unit = (Unit)other;

               for(int j = 0; j < monster.contactPoints.length; j += 2) {
                  if (unit.containsPoint(monster.x + monster.contactPoints[j], monster.y + monster.contactPoints[j + 1])) {
                     if (other.type == 1) {
                        return 4;
                     }

                     return 2;
                  }
               }
            }
         }

         return 0;
      } else {
         return 1;
      }
   }

   private void checkTouches(Monster monster) {
      // AI status 2 (dash) also breaks solid objects, and status 1 (charge) only hurts monsters.
      boolean dashing = monster.AI_status == 2;
      boolean hitting = monster.AI_status == 1 || dashing;

      for(int i = 0; i < this.listEL.size; ++i) {
         Entity other;
         if ((other = this.listEL.items[i]) != monster) {
            switch(other.type) {
            case 0: {
               Unit unit;
               if ((unit = (Unit)other).overlaps(monster)) {
                  if (unit.solid && dashing) {
                     this.damage(unit, 9, true);
                  }

                  // Units of kind 21 and above are pickups, which disappear once collected.
                  if (unit.kind >= 21 && this.collectItem(unit.kind, unit.life, false)) {
                     unit.active = false;
                  }
               }
               break;
            }
            case 1: {
               Monster enemy;
               // Hitting monsters deal 9 damage, and an enemy is pushed back along the attacker's
               // facing for 5 ticks.
               if (hitting && other != this.player && (enemy = (Monster)other).solid && enemy.overlaps(monster)) {
                  this.damage(enemy, 9, true);
                  if (enemy.monsterType == 3) {
                     enemy.setState(-1, monster.faceDirection);
                     enemy.AI_status = 5;
                     enemy.stateTimer = 5;
                  }
               }
            }
            }
         }
      }

   }

   private void updateList(ItemList list) {
      for(int i = 0; i < list.size; ++i) {
         Entity entity;
         switch((entity = list.items[i]).type) {
         case 1: {
            Monster monster = (Monster)entity;
            // Monster animation and state timers only advance on update ticks, but AI decisions
            // below run every frame.
            if (this.updateTick) {
               monster.update();
            }

            if (monster.life != 0) {
               switch(monster.monsterType) {
               case 1:
                  switch(monster.AI_status) {
                  // A charging ally starts moving on its first frame.
                  case 0:
                     monster.AI_status = 1;
                     monster.setState(4, -1);
                     continue;
                  case 1: {
                     Monster nearest;
                     // It charges the nearest enemy within 150 pixels, otherwise returns to the
                     // player once farther than 60, and bounces off walls and the map edge using
                     // the bounce table.
                     if ((nearest = this.findNearestEnemy(monster, 150)) != null) {
                        monster.faceTo(nearest);
                     } else if (dist(monster, this.player) > 60) {
                        monster.faceTo(this.player);
                     }

                     if (random(100) < 40) {
                        this.addEffect(monster.x + (monster.width >> 1), monster.drawY, -1, 4, 5);
                     }

                     int result;
                     if ((result = this.moveForward(monster, -1)) != 2 && result != 1) {
                        continue;
                     }

                     monster.setState(-1, this.bounceDirections[monster.faceDirection]);
                     continue;
                  }
                  default:
                     continue;
                  }
               case 2: {
                  // The shooting ally fires at the nearest enemy within 150, closing in while
                  // farther than 32, and otherwise follows the player.
                  Monster nearest = this.findNearestEnemy(monster, 150);
                  int moving = 0;
                  if (nearest != null) {
                     this.shoot(monster, nearest);
                     if (dist(monster, nearest) > 32) {
                        moving = 1;
                        this.moveForward(monster, -1);
                     }
                  } else if (dist(monster, this.player) > 60) {
                     monster.faceTo(this.player);
                     moving = 1;
                     this.moveForward(monster, -1);
                  }

                  monster.setState(moving, -1);
                  break;
               }
               case 3: {
                  int beaconDistance;
                  // An active lure within 150 pixels overrides everything else for an enemy: it
                  // walks to it, and within 20 it stands or sometimes moves in a random direction.
                  if ((beaconDistance = this.beaconActive ? approxDist(monster.x + (monster.width >> 1), monster.y + (monster.height >> 1), this.beacon.x, this.beacon.y) : Integer.MAX_VALUE) < 150) {
                     if (beaconDistance < 20) {
                        if (random(10) == 0) {
                           monster.setState(-1, random(8));
                           this.moveForward(monster, 1);
                           break;
                        }

                        monster.setState(0, -1);
                        break;
                     }

                     if (beaconDistance < 150) {
                        monster.aimAt(this.beacon.x, this.beacon.y);
                        this.moveForward(monster, 1);
                        break;
                     }

                     monster.setState(0, -1);
                     break;
                  }

                  int distance = dist(monster, this.player);
                  int attackRange = this.enemyAttackRange[monster.enemyType];
                  int sightRange = this.enemySightRange[monster.enemyType];
                  // Otherwise the enemy shoots within its attack range, chases within its sight
                  // range and stands still beyond it.
                  if (distance < attackRange) {
                     monster.faceTo(this.player);
                     monster.setState(0, -1);
                     this.shoot(monster, this.player);
                     break;
                  }

                  if (distance < sightRange) {
                     monster.faceTo(this.player);
                     this.moveForward(monster, 1);
                     break;
                  }

                  monster.setState(0, -1);
                  break;
               }
               case 5:
                  // The special monster switches between waiting (9) and moving (10) at random and
                  // sometimes turns.
                  if (random(100) < 8) {
                     monster.AI_status = monster.AI_status == 9 ? (byte)10 : (byte)9;
                  }

                  if (random(100) < 15) {
                     monster.setState(-1, random(8));
                  }

                  if (monster.AI_status == 10) {
                     this.moveForward(monster, 5);
                  }
               }
            }
            break;
         }
         case 2: {
            Projectile particle;
            // Bullets are handled here; every other particle type updates itself.
            if ((particle = (Projectile)entity).particleType == 0) {
               int kind = particle.subType & 0xf;
               boolean enemyShot;
               // Enemy and friendly bullets use different speeds, both of which setMode lowers in
               // slow motion.
               int speed = (enemyShot = (particle.subType & 0x80) == 128) ? this.enemyBulletSpeed : this.bulletSpeed;
               // The lifetime counts down only on update ticks; at zero a shell (weapon 3)
               // explodes.
               if (this.updateTick && particle.timer-- == 0) {
                  if (kind == 3) {
                     this.explode(21, particle.x, particle.y, 25, 25);
                  }

                  particle.active = false;
               } else if (particle.x >= this.cameraX && particle.x <= this.cameraX + this.screenW && particle.y >= this.cameraY && particle.y <= this.cameraY + this.screenH) {
                  if (kind != 3) {
                     // A bullet over a solid tile hits the wall without damaging anything.
                     if (this.tileAttributes[this.mapData[(particle.x >> 4) + (particle.y >> 4) * this.mapCols]] == 1) {
                        this.bulletHit(particle, null);
                     } else {
                        if (this.updateTick && kind == 4) {
                           this.addEffect(particle.x, particle.y, -1, 4, 5);
                        }

                        // Moves in 2-pixel steps and stops at the first entity of the same list it
                        // touches. Example: speed 10 checks 5 positions per frame.
                        for(int step = 0; step < speed && particle.particleType == 0 && particle.active; step += 2) {
                           particle.step(2);

                           for(int j = 0; j < list.size; ++j) {
                              Entity other;
                              if ((other = list.items[j]).type != 2 && other != entity && other.active) {
                                 Unit unit;
                                 if ((unit = (Unit)other).kind == 0) {
                                    // Monsters use their own hit test, told whether the shot is an
                                    // enemy one.
                                    if (((Monster)unit).containsPoint(particle.x, particle.y, enemyShot ? 1 : 0)) {
                                       this.bulletHit(particle, unit);
                                       break;
                                    }
                                 } else if (unit.containsPoint(particle.x, particle.y)) {
                                    this.bulletHit(particle, unit);
                                    break;
                                 }
                              }
                           }
                        }
                     }

                     particle.drawY = particle.y;
                  } else {
                     // Shells fly over everything without hit tests, at two thirds speed.
                     particle.step((speed << 1) / 3);
                     particle.drawY = Integer.MAX_VALUE;
                  }
               } else {
                  particle.active = false;
               }

               this.updateLayer(particle);
               break;
            }

            // In slow motion other particles freeze between update ticks unless freeze mode is on.
            if (!this.updateTick && !this.freezeMode) {
               break;
            }

            particle.update(this);
         }
         }
      }

   }

   private boolean damage(Unit unit, int amount, boolean bonus) {
      // Returns true when the hit counts, so sparks appear; blocked player hits and indestructible
      // units (life -1) return false, and dead units true.
      if (!this.vulnerable && unit == this.player) {
         return false;
      } else if (unit.life == -1) {
         return false;
      } else if (unit.life == 0) {
         return true;
      } else {
         // Example: life 10 hit for 9 leaves 1; a second hit kills.
         unit.life -= (byte)amount;
         if (unit.life <= 0) {
            unit.kill();
            // Event flags: bit 0 unlocks the section, bit 1 ends the level, bit 2 ends the game,
            // bit 3 starts a dialog first whose action does the same.
            if (unit.eventFlags != 0) {
               if ((unit.eventFlags & 1) == 1) {
                  this.sectionLocked = false;
               }

               boolean endsLevel = (unit.eventFlags & 2) == 2;
               if ((unit.eventFlags & 8) == 8) {
                  this.startDialog(endsLevel ? 2 : 0);
               } else if (endsLevel) {
                  this.levelComplete();
               } else if ((unit.eventFlags & 4) == 4) {
                  this.gameOver();
               }
            }

            // Killing the player sets playerState 8. The type 5 monster explodes and, with bonus
            // set, counts as the special kill; other monsters count as enemy kills; objects
            // explode with their kind as the explosion type.
            if (unit.kind == 0) {
               Monster monster;
               if ((monster = (Monster)unit) == this.player) {
                  this.playSound(2, 1);
                  this.showMessage(this.resources[65]);
                  this.playerState = 8;
                  this.setMode(false, false);
               } else if (monster.monsterType == 5) {
                  this.explode(23, unit.x, unit.y, 16, 16);
                  this.specialKill = bonus;
               } else {
                  this.enemyKilled(monster);
               }
            } else {
               this.explode(unit.kind, unit.x + (unit.width >> 1), unit.y + (unit.height >> 1), unit.width, unit.height);
            }
         }

         return true;
      }
   }

   // 0 = up, then clockwise in steps of 45 degrees
   private static byte getDirFromVec(int dx, int dy) {
      // Maps a vector's signs to one of 8 facings; the zero vector gives -1.
      if (dx == 0) {
         if (dy < 0) {
            return 0;
         }

         if (dy > 0) {
            return 4;
         }
      } else if (dy == 0) {
         if (dx < 0) {
            return 6;
         }

         if (dx > 0) {
            return 2;
         }
      } else if (dx < 0) {
         if (dy < 0) {
            return 7;
         }

         if (dy > 0) {
            return 5;
         }
      } else if (dx > 0) {
         if (dy < 0) {
            return 1;
         }

         if (dy > 0) {
            return 3;
         }
      }

      return -1;
   }

   private Monster findNearestEnemy(Monster from, int range) {
      Monster nearest = null;
      // Starts one past the range, so only enemies strictly closer than range + 1 are found.
      int best = range + 1;

      for(int i = 0; i < this.listEL.size; ++i) {
         Monster other;
         int distance;
         if (this.listEL.items[i].type == 1 && (other = (Monster)this.listEL.items[i]).life != 0 && other.monsterType == 3 && (distance = dist(from, other)) < best) {
            nearest = other;
            best = distance;
         }
      }

      return nearest;
   }

   private void initParticles() {
      this.particlePool = new ItemList(false);

      // 50 particles are made up front; more are added when all are in use.
      for(int i = 0; i < 50; ++i) {
         this.particlePool.addToTail(new Projectile(false));
      }

      // 16 explosion slots; loadSection marks them all free.
      this.explosionType = new byte[16];
      this.explosionPos = new int[16];
      this.explosionDelay = new byte[16];
      this.explosionTime = new byte[16];
   }

   private Projectile allocParticle(boolean inWorld) {
      Entity particle = null;

      int i;
      for(i = 0; i < this.particlePool.size; ++i) {
         // A pooled particle is free while active is false. When taken, it is also added to
         // listEL or listProj.
         if (!(particle = this.particlePool.items[i]).active) {
            particle.active = true;
            break;
         }
      }

      // No free particle: a new one joins the pool.
      if (i == this.particlePool.size) {
         particle = new Projectile(true);
         this.particlePool.addToTail(particle);
      }

      // World particles go to the main list, which collides and is drawn in layers; others to the
      // projectile list.
      if (inWorld) {
         this.listEL.addToTail(particle);
      } else {
         this.listProj.addToTail(particle);
      }

      // New particles start in the middle layer.
      particle.state = 1;
      return (Projectile)particle;
   }

   private boolean shoot(Monster shooter, Unit aim) {
      // Uses the standard muzzle offset for the shooter's facing.
      int index = shooter.faceDirection << 1;
      return this.shoot(shooter, aim, this.shotOffsets[index], this.shotOffsets[index + 1]);
   }

   private boolean shoot(Monster shooter, Unit aim, int offsetX, int offsetY) {
      // Nothing fires while the shooter's cooldown runs; false tells the caller no shot was made.
      if (shooter.cooldown > 0) {
         return false;
      } else {
         boolean setsCooldown = true;
         int weaponType = 0;
         int startX = shooter.x + offsetX;
         int startY = shooter.y + offsetY;
         int targetX;
         int targetY;
         byte direction;
         // With a target, the shot aims at its centre, and the player's shots get a random spread
         // of targetSize; without one, at a point 32 pixels ahead.
         if (aim != null) {
            targetX = aim.x + (aim.width >> 1);
            targetY = aim.y + (aim.height >> 1);
            direction = getDirFromVec(targetX - startX, targetY - startY);
            if (shooter == this.player) {
               targetX += randomSigned(this.targetSize);
               targetY += randomSigned(this.targetSize);
            }

            shooter.faceTo(aim);
         } else {
            int index = shooter.faceDirection << 1;
            targetX = startX + (this.directionVectors[index++] << 5);
            targetY = startY + (this.directionVectors[index] << 5);
            direction = shooter.faceDirection;
         }

         boolean friendly;
         if (friendly = shooter.monsterType != 3) {
            if (shooter == this.player) {
               // Sniper mode never fires a bullet: a fresh press opens aiming with the crosshair
               // 32 pixels ahead and uses up one shot. Example: with 3 shots, the third press
               // leaves sniper mode.
               if (this.sniperMode) {
                  if (!this.lastKeyFire) {
                     int index = this.player.faceDirection << 1;
                     this.aimX = this.player.x + (this.player.width >> 1) + (this.directionVectors[index++] << 5);
                     this.aimY = this.player.y + (this.player.height >> 1) + (this.directionVectors[index] << 5);
                     this.setState(2);
                     this.itemTimer = 0;
                     this.sniperMode = this.itemActive = --this.sniperShots != 0;
                  }

                  return true;
               }

               // The spin attack fires weapon 0 and the stream item weapon 2, both without
               // cooldown; allies always fire weapon 2 without cooldown.
               switch(this.playerState) {
               case 5:
                  weaponType = 0;
                  setsCooldown = false;
                  break;
               case 7:
                  weaponType = 2;
                  setsCooldown = false;
                  break;
               default:
                  weaponType = this.weapon;
               }
            } else {
               weaponType = 2;
               setsCooldown = false;
            }
         }

         if (setsCooldown) {
            // Using the last round of a limited weapon switches to the previous weapon that still
            // has ammo.
            if (friendly && this.playerState != 7 && this.ammo[this.weapon] != -1 && --this.ammo[this.weapon] <= 0) {
               this.changeWeapon(-1);
            }

            shooter.cooldown = friendly ? this.weaponFireDelay[weaponType] : this.enemyFireDelay[shooter.enemyType];
            // In slow motion the cooldown is at least 5.
            if (this.slowMotion && shooter.cooldown < 5) {
               shooter.cooldown = 5;
            }
         }

         switch(weaponType) {
         case 0:
            this.addBullet(friendly, weaponType, direction, startX, startY, targetX, targetY, -1);
            this.addEffect(startX, startY, direction, 24, 2);
            break;
         case 1:
            // Weapon 1 fires 5 pellets with spread and short lifetimes of 4 to 6 ticks.
            for(int i = 0; i < 5; ++i) {
               this.addBullet(friendly, weaponType, i % 2 + 1, startX + randomSigned(2), startY + randomSigned(2), targetX + randomSigned(8), targetY + randomSigned(8), 4 + random(3));
            }

            this.addEffect(startX, startY, direction, 4, 5);
            break;
         case 2:
            this.addBullet(friendly, weaponType, direction, startX + randomSigned(2), startY + randomSigned(2), targetX + randomSigned(2), targetY + randomSigned(2), -1);
            if (random(100) < 35) {
               this.addEffect(startX, startY, direction, 24, 2);
            }
            break;
         case 3:
            // Weapon 3 fires a shell that explodes after 8 update ticks.
            this.addBullet(friendly, weaponType, direction, startX, startY, targetX, targetY, 8);
            break;
         case 4:
            this.addBullet(friendly, weaponType, direction, startX, startY, targetX, targetY, -1);
         }

         return true;
      }
   }

   /**
    * A bullet is a world particle of type 0 flying along a line from the muzzle to the target
    * point.
    */
   private void addBullet(boolean friendly, int weaponType, int direction, int fromX, int fromY, int toX, int toY, int lifetime) {
      Projectile bullet;
      (bullet = this.allocParticle(true)).particleType = 0;
      // Packs side, direction and weapon. Example: an enemy shot, direction 3, weapon 2 gives 128
      // | 48 | 2 = 178, which is still read back correctly after the byte cast.
      bullet.subType = (byte)((friendly ? 0 : 128) | direction << 4 | weaponType);
      bullet.timer = (byte)lifetime;
      bullet.setLine(fromX, fromY, toX, toY);
   }

   private Projectile addEffect(int x, int y, int direction, int frame, int duration) {
      Projectile effect;
      (effect = this.allocParticle(true)).particleType = 2;
      // With a direction the effect appears 4 pixels out that way; -1 places it at the point
      // itself.
      effect.x = x + (direction != -1 ? this.directionVectors[direction << 1] << 2 : 0);
      effect.y = y + (direction != -1 ? this.directionVectors[(direction << 1) + 1] << 2 : 0);
      effect.subType = (byte)frame;
      // The timer starts at duration - 1, but never below 1.
      effect.timer = (byte)(duration - 1);
      if (effect.timer < 1) {
         effect.timer = 1;
      }

      return effect;
   }

   private void bulletHit(Projectile bullet, Unit hit) {
      boolean sparks = true;
      boolean friendly = (bullet.subType & 0x80) == 0;
      int fromX = bullet.x;
      int fromY = bullet.y;
      // Moves the bullet 5 pixels further, only to get a direction for the sparks.
      bullet.step(5);
      int toX = bullet.x;
      int toY = bullet.y;
      int weaponType = bullet.subType & 0xf;
      int sparkType;
      // Hits on monsters and on walls or objects reset the bullet differently and use different
      // spark types.
      if (hit != null && hit.kind == 0) {
         sparkType = 3;
         bullet.reset(true);
      } else {
         sparkType = 4;
         bullet.reset(false);
      }

      if (hit != null) {
         // Sparks appear only when the hit counted.
         sparks = this.damage(hit, this.weaponDamage[weaponType], friendly);
      }

      if (sparks) {
         this.spawnSparks((byte)sparkType, 5, fromX, fromY, toX, toY);
      }

      // Weapon 4 bullets explode where they hit.
      if (weaponType == 4) {
         this.explode(22, bullet.x, bullet.y, 36, 36);
      }

   }

   /**
    * Sparks fly from near the end point back towards the start, with a little random scatter.
    */
   private void spawnSparks(byte type, int count, int fromX, int fromY, int toX, int toY) {
      for(int i = 0; i < count; ++i) {
         Projectile spark;
         (spark = this.allocParticle(true)).setLine(toX + randomSigned(2), toY + randomSigned(2), fromX + randomSigned(3), fromY + randomSigned(3));
         spark.particleType = type;
         switch(type) {
         case 3:
            spark.subType = (byte)(random(8) + 4);
            spark.timer = 6;
            break;
         case 4:
            spark.subType = 0;
            spark.timer = 4;
         }
      }

   }

   // picks the nearest living enemy inside the cone in front of the player
   private void updateTarget() {
      if (!this.targetingEnabled) {
         this.target = null;
      } else {
         int centerX = this.player.x + (this.player.width >> 1);
         int centerY = this.player.y + (this.player.height >> 1);
         int dirX = this.coneDirX[this.player.faceDirection];
         int dirY = this.coneDirY[this.player.faceDirection];
         // Builds a four-corner cone in front of the player: 50 pixels wide at the centre and 110
         // pixels wide 100 pixels out, rotated by the facing's table vector, which the shift by 8
         // treats as fixed point.
         this.coneX1 = (-55 * dirX - -100 * dirY >> 8) + centerX;
         this.coneY1 = (-100 * dirX + -55 * dirY >> 8) + centerY;
         this.coneX2 = (55 * dirX - -100 * dirY >> 8) + centerX;
         this.coneY2 = (-100 * dirX + 55 * dirY >> 8) + centerY;
         this.coneX3 = (25 * dirX - 0 * dirY >> 8) + centerX;
         this.coneY3 = (0 * dirX + 25 * dirY >> 8) + centerY;
         this.coneX4 = (-25 * dirX - 0 * dirY >> 8) + centerX;
         this.coneY4 = (0 * dirX + -25 * dirY >> 8) + centerY;
         Monster nearest = null;
         int best = Integer.MAX_VALUE;

         for(int i = 0; i < this.listEL.size; ++i) {
            Entity entity;
            Monster enemy;
            if ((entity = this.listEL.items[i]).type == 1 && entity != this.player && (enemy = (Monster)entity).life != 0 && enemy.monsterType == 3) {
               int enemyX = enemy.x + (enemy.width >> 1);
               int enemyY = enemy.y + (enemy.height >> 1);
               // Each value is a cross product for one edge; the enemy is inside when all four
               // have the same sign bit.
               int side1 = (enemyY - this.coneY1) * (this.coneX2 - this.coneX1) - (enemyX - this.coneX1) * (this.coneY2 - this.coneY1);
               int side2 = (enemyY - this.coneY2) * (this.coneX3 - this.coneX2) - (enemyX - this.coneX2) * (this.coneY3 - this.coneY2);
               int side3 = (enemyY - this.coneY3) * (this.coneX4 - this.coneX3) - (enemyX - this.coneX3) * (this.coneY4 - this.coneY3);
               int side4 = (enemyY - this.coneY4) * (this.coneX1 - this.coneX4) - (enemyX - this.coneX4) * (this.coneY1 - this.coneY4);
               int distance;
               if ((side1 & 0x80000000) == (side2 & 0x80000000) && (side2 & 0x80000000) == (side3 & 0x80000000) && (side3 & 0x80000000) == (side4 & 0x80000000) && (distance = approxDist(centerX, centerY, enemyX, enemyY)) < best) {
                  nearest = enemy;
                  best = distance;
               }
            }
         }

         // A new target resets the crosshair size from its distance, at least 10. Example:
         // distance 75 gives 24; it then shrinks by one per frame down to 2.
         if (this.target != nearest) {
            this.target = nearest;
            this.targetSize = 32 * best / 100;
            if (this.targetSize < 10) {
               this.targetSize = 10;
            }
         } else if (this.targetSize > 2) {
            --this.targetSize;
         }

      }
   }

   private void drawCrosshair(Graphics g, int x, int y, int size, boolean full) {
      if (full) {
         // The full crosshair is four corners and a centre, at least 9 pixels across.
         if (size < 9) {
            size = 9;
         }

         int left = x - (size >> 1);
         int top = y - (size >> 1);
         size -= 3;
         this.iconSprites.drawFrame(g, 1, left, top, Graphics.TOP | Graphics.LEFT);
         this.iconSprites.drawFrame(g, 2, left + size, top, Graphics.TOP | Graphics.LEFT);
         this.iconSprites.drawFrame(g, 3, left, top + size, Graphics.TOP | Graphics.LEFT);
         this.iconSprites.drawFrame(g, 4, left + size, top + size, Graphics.TOP | Graphics.LEFT);
         this.iconSprites.drawFrame(g, 5, left + (size >> 1), top + (size >> 1), Graphics.TOP | Graphics.LEFT);
      } else {
         this.iconSprites.drawFrame(g, 6, x, y, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private void updateExplosions() {
      for(int i = 0; i < 16; ++i) {
         byte type;
         if ((type = this.explosionType[i]) != -1) {
            int position;
            // Positions are packed as y in the high 16 bits and x in the low 16 bits.
            int explosionX = (position = this.explosionPos[i]) & 0xffff;
            int explosionY = position >> 16 & 0xffff;
            byte radius = this.explosionRadius[type];
            byte power = this.explosionDamage[type];
            // Units are hit once, when the delay runs out; monsters were already hit when the
            // explosion was created.
            if (this.explosionDelay[i]-- == 0) {
               for(int j = 0; j < this.listEL.size; ++j) {
                  Unit unit;
                  int distance;
                  if (this.listEL.items[j].type == 0 && (distance = distToPoint(unit = (Unit)this.listEL.items[j], explosionX, explosionY)) < radius) {
                     // Damage falls from the full power at the centre to 1 at the edge. Example:
                     // power 9, radius 25 and distance 10 give -80 / 25 + 9 = 6.
                     this.damage(unit, (1 - power) * distance / radius + power, true);
                  }
               }
            }

            // Smoke per tick is a sixteenth of the radius minus up to 2, so small explosions often
            // make none.
            int smokeCount = (radius >> 4) - random(3);

            for(int j = 0; j < smokeCount; ++j) {
               Projectile smoke;
               (smoke = this.allocParticle(false)).particleType = 5;
               smoke.x = explosionX + randomSigned(radius >> 1);
               smoke.y = explosionY + randomSigned(radius >> 1);
               smoke.timer = 4;
            }

            if (--this.explosionTime[i] == 0) {
               this.explosionType[i] = -1;
            }
         }
      }

   }

   /**
    * Explosion type indexes the radius, damage, duration and debris colour tables.
    */
   private void explode(int type, int x, int y, int areaWidth, int areaHeight) {
      int debrisCount;
      // Debris count is twice the larger side, at most 50. Example: 16 x 16 gives 32.
      if ((debrisCount = Math.max(areaWidth, areaHeight) << 1) > 50) {
         debrisCount = 50;
      }

      byte power = this.explosionDamage[type];
      int baseColor = this.debrisColors[type];

      for(int i = 0; i < debrisCount; ++i) {
         Projectile debris;
         (debris = this.allocParticle(false)).particleType = 4;
         debris.x = x + random(areaWidth);
         debris.y = y + random(areaHeight);
         debris.subType = 1;
         debris.error = y + 20 + random(15);
         debris.majorStep = (byte)randomSigned(3);
         debris.minorStep = (byte)(2 + random(8));
         debris.stepX = 0;
         debris.stepY = (byte)(1 + random(3));
         debris.size = 1 + random(3);
         // Each piece is darkened by the same random amount on all three channels, clamped to 0 to
         // 255.
         int shade = random(32);
         int red = (baseColor >> 16 & 0xff) - shade;
         int green = (baseColor >> 8 & 0xff) - shade;
         int blue = (baseColor & 0xff) - shade;
         if (red < 0) {
            red = 0;
         } else if (red > 255) {
            red = 255;
         }

         if (green < 0) {
            green = 0;
         } else if (green > 255) {
            green = 255;
         }

         if (blue < 0) {
            blue = 0;
         } else if (blue > 255) {
            blue = 255;
         }

         debris.color = red << 16 | green << 8 | blue;
      }

      // Only explosions with damage take a slot; when all 16 are busy there is only debris.
      if (power > 0) {
         int slot = -1;

         for(int i = 0; i < 16; ++i) {
            if (this.explosionType[i] == -1) {
               slot = i;
               break;
            }
         }

         if (slot != -1) {
            byte duration = this.explosionDuration[type];
            byte radius = this.explosionRadius[type];
            this.explosionType[slot] = (byte)type;
            this.explosionPos[slot] = y << 16 | x;
            this.explosionTime[slot] = duration;
            this.explosionDelay[slot] = (byte)(5 + random(8));

            for(int i = 0; i < this.listEL.size; ++i) {
               Monster monster;
               int distance;
               // Monsters in range are hit at once with the same falloff as the delayed blast.
               if (this.listEL.items[i].type == 1 && (distance = distToPoint(monster = (Monster)this.listEL.items[i], x, y)) < radius) {
                  this.damage(monster, (1 - power) * distance / radius + power, true);
               }
            }

            // The screen shakes for the explosion's duration, and vibration runs for that many 67
            // ms frames.
            this.setShakeEvent(duration, 8, 8);
            this.vibrate(100, duration);
            this.explosionTriggered = true;
         }
      }
   }

   private void setMode(boolean slow, boolean freeze) {
      this.slowCounter = 0;
      // Freeze mode with no focus left cannot slow the game.
      if (freeze && this.focus == 0) {
         slow = false;
      }

      this.freezeMode = freeze;
      // Slow motion slows the player to 1 pixel, friendly bullets to 2 (10 in freeze mode) and
      // enemy bullets to 1.
      if (slow) {
         this.slowMotion = true;
         this.moveSpeed = 1;
         this.bulletSpeed = freeze ? 10 : 2;
         this.enemyBulletSpeed = 1;
      } else {
         this.slowMotion = false;
         this.moveSpeed = 4;
         this.bulletSpeed = 10;
         this.enemyBulletSpeed = 6;
      }
   }

   // skips the script of earlier levels and earlier dialogs of this level
   private void startDialog(int action) {
      this.dialogAction = action;
      int i = 0;

      // Each level's block holds its dialog count, then each dialog as a line count and two bytes
      // per line, so a dialog is skipped with 2 * lines + 1.
      for(this.dialogPos = 0; i < this.level; ++i) {
         byte count = this.dialogScript[this.dialogPos++];

         for(int j = 0; j < count; ++j) {
            this.dialogPos += (this.dialogScript[this.dialogPos] << 1) + 1;
         }
      }

      // Steps over this level's dialog count byte.
      ++this.dialogPos;

      // Dialogs are played in order, so dialogCount selects the next unplayed one.
      for(int j = 0; j < this.dialogCount; ++j) {
         this.dialogPos += (this.dialogScript[this.dialogPos] << 1) + 1;
      }

      ++this.dialogCount;
      this.dialogLine = 0;
      this.dialogLines = this.dialogScript[this.dialogPos++];
      this.nextDialogLine();
      this.setState(3);
   }

   private void nextDialogLine() {
      byte who = this.dialogScript[this.dialogPos++];
      byte textIndex = this.dialogScript[this.dialogPos++];
      // Negative text indexes use resources 82 and up; others use the level's strings. Example: -1
      // selects resources[82].
      this.dialogText = textIndex < 0 ? this.resources[81 - textIndex] : this.levelTexts[textIndex];
      this.speaker = who;
      this.dialogStart = 0;
      this.dialogEnd = 0;
      this.dialogBoxHeight = 4 * (this.textHelp.lineHeight + 1) + 6;
      this.dialogTimer = 0;
   }

   private void advanceDialog() {
      // Shows the next page of a long line, then the next line, and after the last line runs the
      // dialog's action.
      if (this.dialogEnd < this.dialogText.length) {
         this.dialogStart = this.dialogEnd;
         this.dialogTimer = 0;
      } else if (++this.dialogLine < this.dialogLines) {
         this.nextDialogLine();
      } else {
         this.setState(0);
         // Actions: 1 next section, 2 level complete, 3 game over, 4 show the clear-the-area
         // message.
         switch(this.dialogAction) {
         case 1:
            this.loadSection(this.levelSection + 1);
            return;
         case 2:
            this.levelComplete();
            return;
         case 3:
            this.gameOver();
            return;
         case 4:
            this.showMessage(this.resources[45]);
         }
      }
   }

   private void updateDialog() {
      // Each page stays 85 ms per shown character, at least 2.5 seconds. Example: 40 characters
      // stay 3.4 seconds.
      this.dialogDuration = 85 * (this.dialogEnd - this.dialogStart);
      if (this.dialogDuration < 2500) {
         this.dialogDuration = 2500;
      }

      this.dialogTimer += this.lastFrameMs;
      if (this.dialogTimer > this.dialogDuration) {
         this.advanceDialog();
      }

      this.updateBlink();
   }

   private void showMessage(CharBuffer text) {
      // Nothing is shown while the world is not loaded or a dialog is on screen.
      if (this.messageText != null) {
         if (this.stateCurrent != 3) {
            // A message arriving while another is shown is added under it after a separator.
            if (this.messageText.length != 0) {
               this.messageText.appendChar('\n');
               this.messageText.appendChar('+');
               this.messageText.appendChar('\n');
            }

            this.messageText.append(text);
            // Starts one screen width to the left so it slides in.
            this.messageX = -this.width;
            this.messageHeight = this.textMedium.drawWrappedString(null, this.messageText, 0, 4, 0, this.width - 4, this.height, -1);
            // Stays 40 ms per character of the whole text.
            this.messageDuration = 40 * this.messageText.length;
            this.messageState = 0;
            this.setState(1);
         }
      }
   }

   // slides the message in, holds it, then slides it out
   private void updateMessage() {
      switch(this.messageState) {
      case 0:
         if (this.messageX < 0) {
            // Slides in by halving the offset each frame. Example: width 128 goes -128, -64, -32
            // and so on to 0.
            this.messageX -= this.messageX >> 1;
            return;
         }

         this.messageState = 1;
         this.messageTimer = 0;
         this.messageX = 1;
         return;
      case 1:
         this.messageTimer += this.lastFrameMs;
         if (this.messageTimer > this.messageDuration) {
            this.messageState = 2;
            return;
         }
         break;
      case 2:
         // Slides out by tripling the offset: 1, 3, 9, 27 and so on until off the right edge.
         this.messageX += this.messageX << 1;
         if (this.messageX > this.width) {
            this.messageText.length = 0;
            this.setState(0);
         }
      }

   }

   private void updateAiming() {
      // The crosshair moves 3 pixels per frame per held direction, kept on the map.
      if (this.keyUp) {
         this.aimY -= 3;
      }

      if (this.keyDown) {
         this.aimY += 3;
      }

      if (this.keyLeft) {
         this.aimX -= 3;
      }

      if (this.keyRight) {
         this.aimX += 3;
      }

      if (this.aimX < 0) {
         this.aimX = 0;
      } else if (this.aimX >= this.mapPixelW) {
         this.aimX = this.mapPixelW - 1;
      }

      if (this.aimY < 0) {
         this.aimY = 0;
      } else if (this.aimY >= this.mapPixelH) {
         this.aimY = this.mapPixelH - 1;
      }

      // The camera follows the crosshair instead of the player.
      this.centerCamera(this.aimX, this.aimY);
      this.target = null;

      // The first living monster under the crosshair becomes the target.
      for(int i = 0; i < this.listEL.size; ++i) {
         Monster monster;
         if (this.listEL.items[i].type == 1 && (monster = (Monster)this.listEL.items[i]) != this.player && monster.life != 0 && monster.containsPoint(this.aimX, this.aimY, 0)) {
            this.target = monster;
            break;
         }
      }

      // Only a fresh press fires; the hit deals 9 damage and sparks fly from the player to the
      // target.
      if (this.keyFire && !this.lastKeyFire) {
         if (this.target != null) {
            this.damage(this.target, 9, true);
            this.spawnSparks((byte)3, 5, this.player.x, this.player.y, this.target.x, this.target.y);
         }

         this.setState(0);
         this.target = null;
         // Automatic targeting returns only after the last sniper shot.
         this.targetingEnabled = this.sniperShots == 0;
      }

      // Aiming ends by itself 15 seconds after it started.
      this.itemTimer += this.ticks;
      if (this.itemTimer > 15000) {
         this.setState(0);
         this.target = null;
         this.targetingEnabled = true;
      }

      this.updateBlink();
   }

   private void paintItemMenu(Graphics g) {
      // Shows the current weapon at the top and the selected item below with its count, name and
      // description; with no item, entry 0 is shown.
      int item = this.itemSelecting != -1 ? this.itemSelecting : 0;
      this.cleanScreen(g);
      g.setColor(16777215);
      g.fillRect(0, 0, this.width, this.textHelp.lineHeight + 2);
      this.textHelp.drawString(g, this.resources[15 + this.weapon], this.halfWidth, 1, Graphics.TOP | Graphics.HCENTER);
      int y = this.textHelp.lineHeight + 11;
      int iconHeight = this.iconSprites.getFrameHeight(23 + this.weapon);
      this.iconSprites.drawFrame(g, 23 + this.weapon, this.halfWidth, y - (iconHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
      y += 2;
      this.iconSprites.drawFrameTransformed(0, 6, 12, 5, Graphics.HCENTER | Graphics.VCENTER);
      this.iconSprites.drawFrameTransformed(0, this.width - 6, 12, 6, Graphics.HCENTER | Graphics.VCENTER);
      ++y;
      g.setColor(0);
      g.fillRect(0, y, this.width, 1);
      ++y;
      g.setColor(16777215);
      g.fillRect(0, y, this.width, 1);
      ++y;
      g.setColor(0);
      g.fillRect(0, y, this.width, 1);
      y += 3;
      this.iconSprites.drawFrame(g, 22, 7, y + 14, Graphics.HCENTER | Graphics.VCENTER);
      this.iconSprites.drawFrame(g, 9 + item, 7, y + 14, Graphics.HCENTER | Graphics.VCENTER);
      this.iconSprites.drawFrame(g, 0, 7, y + 3, Graphics.HCENTER | Graphics.VCENTER);
      this.iconSprites.drawFrameTransformed(0, 7, y + 25, 1, Graphics.HCENTER | Graphics.VCENTER);
      this.auxString.length = 0;
      this.auxString.appendInt(this.itemCounts[item]);
      this.auxString.appendChar('x');
      this.auxString.appendChar(' ');
      this.auxString.append(this.resources[20 + item]);
      this.auxString.appendChar(':');
      this.auxString.appendChar(' ');
      this.auxString.append(this.resources[32 + item]);
      this.textHelp.drawWrappedString(g, this.auxString, 0, 14, y, this.maxLineWidth, this.height, Graphics.TOP | Graphics.LEFT);
   }

   public final void setLostFocus(boolean paused) {
      // Only the world screen pauses, and not while the item menu is open.
      if (this.screen == 8 && this.stateCurrent != 6) {
         if (paused) {
            // Already paused: nothing changes.
            if (this.stateCurrent != 7) {
               this.initMenuOptions(this.resources[46], 4);
               this.addOption(0, this.resources[1]);
               this.addOption(1, this.resources[2]);
               this.addOption(2, this.resources[47]);
               this.addOption(3, this.resources[5]);
               this.layoutMenu();
               // From a confirmation the original state is kept, so resuming goes back to play
               // rather than to the question.
               if (this.stateCurrent != 9 && this.stateCurrent != 10) {
                  this.stateBeforePause = this.stateCurrent;
               }

               this.setState(7);
            }
         } else {
            this.setState(this.stateBeforePause);
         }

         // Held keys are cleared so no movement continues across a pause.
         this.resetInput();
      }
   }

   /**
    * Darkens the world with a translucent fill, then draws the current menu on top.
    */
   private void fadeWorld(Graphics g) {
      this.dg.setARGBColor(-1442840576);
      g.fillRect(0, 0, this.width, this.height);
      this.drawMenu(g);
   }

   private void levelComplete() {
      boolean finished = false;
      this.resetCombo();
      // Only finishing the highest unlocked level unlocks the next; finishing the eighth goes to
      // the end-of-game screen.
      if (this.levelsUnlocked == this.level && !this.gameCompleted) {
         finished = ++this.levelsUnlocked == 8;
      }

      this.changeScreen(finished ? 11 : 9);
   }

   private void gameOver() {
      this.setState(8);
      this.playSound(3, 1);
      // Stats are reset but progress and score kept, and saved at once, so continuing restarts
      // with fresh lives.
      this.resetPlayerStats(false);
      this.saveOptions(1);
   }

   private void paintGameOver(Graphics g) {
      this.cleanScreen(g);
      this.textMedium.drawString(g, this.resources[41], this.halfWidth, this.halfHeight - (this.textMedium.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
   }

   private void updateBlink() {
      this.blinkTimer += this.lastFrameMs;
      this.fastBlinkTimer += this.lastFrameMs;
      // Both timers use real frame time, so blinking keeps its rate even during slow frames.
      if (this.blinkTimer > 300) {
         this.blinkTimer = 0;
         this.blink = !this.blink;
      }

      if (this.fastBlinkTimer > (this.fastBlink ? 200 : 100)) {
         this.fastBlinkTimer = 0;
         this.fastBlink = !this.fastBlink;
      }

   }

   /**
    * Prepares an empty menu of the given capacity, vertical, with the cursor and scroll at the
    * top.
    */
   private void initMenuOptions(CharBuffer title, int count) {
      this.menuTitle = title != null ? new CharBuffer(title) : null;
      this.optionsList = new int[count];
      this.optionsString = new CharBuffer[count];
      this.optionsIndex = 0;
      this.optionsCount = 0;
      this.startOptionsIdx = 0;
      this.verticalMenu = true;
   }

   private void addOption(int id, CharBuffer text) {
      this.optionsList[this.optionsCount] = id;
      this.optionsString[this.optionsCount] = new CharBuffer(text);
      ++this.optionsCount;
   }

   /**
    * -1 centres the menu vertically on the full screen height.
    */
   private void layoutMenu() {
      this.initMenu(-1, this.height);
   }

   private void initMenu(int y, int maxHeight) {
      this.menuHeight = 0;
      int maxWidth;
      if (this.menuTitle != null) {
         this.menuTitleHeight = this.textHelp.lineHeight + 2;
         this.menuHeight += this.menuTitleHeight + 2 + 4;
         maxWidth = this.textHelp.stringWidth(this.menuTitle);
      } else {
         maxWidth = 0;
         this.menuTitleHeight = 0;
      }

      int headerHeight = this.menuHeight;
      int lineHeight = this.textHelp.lineHeight + 2;

      for(int i = 0; i < this.optionsCount; ++i) {
         this.menuHeight += lineHeight;
         int optionWidth;
         if ((optionWidth = this.textHelp.stringWidth(this.optionsString[i])) > maxWidth) {
            maxWidth = optionWidth;
         }
      }

      // At least 80 pixels wide. Example: a widest line of 90 pixels gives 102.
      this.menuWidth = Math.max(maxWidth + 12, 80);
      // How many entries fit below the title, at most all of them.
      this.visibleOptions = (maxHeight - headerHeight) / lineHeight;
      if (this.visibleOptions > this.optionsCount) {
         this.visibleOptions = this.optionsCount;
      }

      if (this.menuHeight > maxHeight) {
         this.menuHeight = headerHeight + this.visibleOptions * lineHeight;
      }

      this.menuX = this.halfWidth - (this.menuWidth >> 1);
      // The menu is always centred horizontally.
      this.menuY = y == -1 ? this.halfHeight - (this.menuHeight >> 1) : y;
   }

   private void modifyOptionIndex(int step) {
      this.optionsIndex += step;
      // Wrapping up from the first entry selects the last and scrolls to the end. Example: 8
      // entries with 5 visible show entries 3 to 7.
      if (this.optionsIndex < 0) {
         this.optionsIndex = this.optionsCount - 1;
         this.startOptionsIdx = this.optionsCount - this.visibleOptions;
      } else if (this.optionsIndex > this.optionsCount - 1) {
         this.optionsIndex = 0;
         this.startOptionsIdx = 0;
      }

      // Otherwise the window scrolls by one when the cursor leaves it.
      if (this.optionsIndex < this.startOptionsIdx) {
         --this.startOptionsIdx;
      } else if (this.optionsIndex >= this.startOptionsIdx + this.visibleOptions) {
         ++this.startOptionsIdx;
      }

   }

   private void drawMenu(Graphics g) {
      int lineHeight = this.textHelp.lineHeight + 2;
      // Everything is drawn relative to the menu's corner and the translation is undone at the
      // end.
      g.translate(this.menuX, this.menuY);
      g.setColor(16750336);
      g.fillRect(0, 0, this.menuWidth, this.menuHeight);
      int y;
      if (this.menuTitle != null) {
         this.textHelp.drawString(g, this.menuTitle, this.menuWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
         y = 2 + (this.menuTitleHeight + 2);
         g.setColor(4534540);
         g.fillRect(0, y, this.menuWidth, 2);
         y += 2;
      } else {
         y = 0;
      }

      y += 2;

      // Only the visible window is drawn, with the selected entry on a highlight bar.
      for(int i = this.startOptionsIdx; i < this.startOptionsIdx + this.visibleOptions; ++i) {
         if (i == this.optionsIndex) {
            g.setColor(16777215);
            g.fillRect(0, y - 2, this.menuWidth, lineHeight);
         }

         this.textHelp.drawString(g, this.optionsString[i], this.menuWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += lineHeight;
      }

      drawBorder(g, 0, 0, this.menuWidth, this.menuHeight);
      g.translate(-this.menuX, -this.menuY);
   }

   /**
    * Yes has id 0 and no id 1, which keyMenuAction reports.
    */
   private void setYesNo(CharBuffer title) {
      this.initMenuOptions(title, 2);
      this.addOption(0, this.resources[6]);
      this.addOption(1, this.resources[7]);
   }

   // returns the chosen option (0 = first, 1 = other) or -1 while still browsing
   private int keyMenuAction(int key, int action) {
      if (action != FIRE && key != -6) {
         if (action == UP) {
            this.modifyOptionIndex(-1);
         } else if (action == DOWN) {
            this.modifyOptionIndex(1);
         }

         return -1;
      } else {
         // Any id other than 0 counts as the second choice.
         return this.optionsList[this.optionsIndex] == 0 ? 0 : 1;
      }
   }

   private boolean isKeyEnter(int key, int action) {
      // Returns true only for fire or -6; the arrow keys move the cursor in the direction the menu
      // is laid out.
      if (action == (this.verticalMenu ? UP : LEFT)) {
         this.modifyOptionIndex(-1);
      } else if (action == (this.verticalMenu ? DOWN : RIGHT)) {
         this.modifyOptionIndex(1);
      } else if (action == FIRE || key == -6) {
         return true;
      }

      return false;
   }

   private void initLoading(int steps, int y, boolean showText) {
      this.showLoadingText = this.textHelp != null && showText;
      this.progressX = this.halfWidth - 37;
      this.progressY = y - 2;
      if (this.showLoadingText) {
         this.progressY += this.textHelp.lineHeight + 3 >> 1;
      }

      // Steps are rounded up so the bar reaches 75 by the last step. Example: 6 steps give 13
      // pixels each, clamped at 75.
      this.progressStep = 75 / steps;
      if (75 % steps > 0) {
         ++this.progressStep;
      }

      this.progress = 0;
   }

   private void changeProgress() {
      if (this.progress < 75) {
         this.progress += this.progressStep;
      }

      if (this.progress > 75) {
         this.progress = 75;
      }

   }

   private void drawProgress(Graphics g) {
      if (this.showLoadingText) {
         this.textHelp.drawString(g, this.resources[49], this.halfWidth, this.progressY - this.textHelp.lineHeight - 3, Graphics.TOP | Graphics.HCENTER);
      }

      g.setColor(16750336);
      g.fillRect(this.progressX - 2, this.progressY - 2, 78, 8);
      g.setColor(0);
      g.drawRect(this.progressX - 2, this.progressY - 2, 78, 8);

      // Filled in 3-pixel blocks. Example: progress 13 draws 5 blocks.
      for(int i = 0; i < this.progress; i += 3) {
         g.fillRect(this.progressX + i, this.progressY, 3, 5);
      }

   }

   /**
    * Keeps reading until count bytes are in; end of stream throws IOException.
    */
   public static void readFully(DataInputStream stream, byte[] buffer, int offset, int count) throws IOException {
      int end = offset + count;

      int read;
      for(; offset < end; offset += read) {
         if ((read = stream.read(buffer, offset, end - offset)) == -1) {
            throw new IOException();
         }
      }

   }

   private static byte[] readBytes(DataInputStream stream) throws IOException {
      // Length is one unsigned byte, so at most 255 entries.
      byte[] data = new byte[stream.read()];
      readFully(stream, data, 0, data.length);
      return data;
   }

   public static int[] readInts(DataInputStream stream) throws IOException {
      int count;
      // A count byte followed by that many big-endian ints.
      int[] data = new int[count = stream.read()];

      for(int i = 0; i < count; ++i) {
         data[i] = stream.readInt();
      }

      return data;
   }

   /**
    * A count byte followed by that many texts, each read by CharBuffer from the stream.
    */
   private static CharBuffer[] readTexts(DataInputStream stream) throws IOException {
      int count;
      CharBuffer[] texts = new CharBuffer[count = stream.read()];

      for(int i = 0; i < count; ++i) {
         texts[i] = new CharBuffer(stream);
      }

      return texts;
   }

   // draws a number with the icon sheet's digit frames, optionally with a leading and a trailing sign
   private int drawNumber(Graphics g, int x, int y, int value, boolean drawPrefix, boolean drawSuffix, int anchor) {
      int remaining = value;
      int prefixWidth = this.iconSprites.getFrameWidth(39) + 1;
      int suffixWidth = this.iconSprites.getFrameWidth(38);
      int totalWidth = (drawPrefix ? prefixWidth : 0) + (drawSuffix ? suffixWidth : 0);

      // First pass sums digit widths plus 1-pixel gaps; zero still counts as one digit.
      do {
         totalWidth += this.iconSprites.getFrameWidth(28 + remaining % 10) + 1;
      } while((remaining /= 10) != 0);

      // Odd widths are rounded up so centring by half the width is exact.
      if ((totalWidth & 1) == 1) {
         ++totalWidth;
      }

      int drawX = x;
      // Moves drawX to the right edge, since digits are drawn right to left; any other anchor
      // treats x as the right edge already.
      switch(anchor) {
      case Graphics.TOP | Graphics.HCENTER:
         drawX += totalWidth >> 1;
         break;
      case Graphics.TOP | Graphics.LEFT:
         drawX += totalWidth;
      }

      if (drawSuffix) {
         drawX -= suffixWidth;
         this.iconSprites.drawFrame(g, 38, drawX, y, Graphics.TOP | Graphics.LEFT);
      }

      // Second pass draws each digit from the lowest, moving left.
      do {
         int frame = 28 + value % 10;
         drawX -= this.iconSprites.getFrameWidth(frame) + 1;
         this.iconSprites.drawFrame(g, frame, drawX, y, Graphics.TOP | Graphics.LEFT);
      } while((value /= 10) != 0);

      if (drawPrefix) {
         this.iconSprites.drawFrame(g, 39, drawX - prefixWidth, y, Graphics.TOP | Graphics.LEFT);
      }

      return totalWidth;
   }

   private void cleanScreen(Graphics g) {
      g.setColor(16750336);
      g.fillRect(0, 0, this.width, this.height);
   }

   private static void drawBorder(Graphics g, int x, int y, int width, int height) {
      g.setColor(4534540);
      g.drawRect(x, y, width, height);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
   }

   private void drawDialogBox(Graphics g, CharBuffer text, TextLayout layout) {
      // Measures first with no Graphics to size the box, then centres it vertically.
      int textHeight = layout.drawWrappedString(null, text, 0, 23, 0, this.width - 23, this.height, -1);
      int y = this.halfHeight - (textHeight >> 1) - 3;
      g.setColor(15977731);
      g.fillRect(16, y, this.width - 32, textHeight + 6);
      drawBorder(g, 16, y, this.width - 32, textHeight + 6);
      layout.drawWrappedString(g, text, 0, 23, y + 4, this.width - 23, this.height, Graphics.TOP | Graphics.HCENTER);
   }

   private void loadSounds(DataInputStream stream) {
      this.sounds = new Sound[4];
      int i = 0;

      try {
         // Four sounds are read in a row; a failure leaves the remaining slots null.
         for(; i < 4; ++i) {
            this.sounds[i] = new Sound(readBytes(stream), 1);
            this.sounds[i].setGain(255);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void releaseSounds() {
      try {
         for(int i = 0; i < this.sounds.length; ++i) {
            if (this.sounds[i] != null) {
               this.sounds[i].release();
            }
         }

         this.sounds = null;
      } catch (Exception e) {
      }

   }

   private void stopSounds() {
      try {
         for(int i = 0; i < this.sounds.length; ++i) {
            // State 0 is treated as playing, so only playing sounds are stopped.
            if (this.sounds[i].getState() == 0) {
               this.sounds[i].stop();
            }
         }
      } catch (Exception e) {
      }

   }

   private void playSound(int index, int loops) {
      if (this.soundOn) {
         try {
            // Stops any other sound first, so only one plays at a time.
            this.stopSounds();
            this.sounds[index].play(loops);
         } catch (Exception e) {
         }
      }

   }

   private boolean isSoundPlaying(int index) {
      try {
         return this.sounds[index].getState() == 0;
      } catch (Exception e) {
         return false;
      }
   }

   private void vibrate(int strength, int frames) {
      if (this.vibrateOn) {
         try {
            if (strength > 100) {
               strength = 100;
            }

            // Duration is given in 67 ms frames. Example: 10 frames vibrate for 670 ms.
            DeviceControl.startVibra(strength, frames * 67);
         } catch (Exception e) {
         }

      }
   }

   private void initRand() {
      // auxString is created here too, so it exists before the first screen builds labels.
      this.auxString = new CharBuffer();
      rnd = new Random(System.currentTimeMillis());
   }

   private static int random(int bound) {
      // Drops the sign bit, giving 0 to bound - 1. Example: bound 4 gives 0 to 3; a bound of 0
      // throws.
      return (rnd.nextInt() >>> 1) % bound;
   }

   private static int randomSigned(int bound) {
      // Keeps the sign, giving -(bound - 1) to bound - 1. Example: bound 2 gives -1, 0 or 1.
      return rnd.nextInt() % bound;
   }

   /**
    * Distance between the centres of two boxes.
    */
   private static int dist(Unit from, Unit to) {
      return approxDist(from.x + (from.width >> 1), from.y + (from.height >> 1), to.x + (to.width >> 1), to.y + (to.height >> 1));
   }

   private static int distToPoint(Unit unit, int x, int y) {
      // Uses the nearest of the four box corners, not the nearest edge.
      int best = approxDist(unit.x, unit.y, x, y);
      int distance;
      if ((distance = approxDist(unit.x + unit.width, unit.y, x, y)) < best) {
         best = distance;
      }

      if ((distance = approxDist(unit.x, unit.y + unit.height, x, y)) < best) {
         best = distance;
      }

      if ((distance = approxDist(unit.x + unit.width, unit.y + unit.height, x, y)) < best) {
         best = distance;
      }

      return best;
   }

   // integer approximation of the euclidean distance
   public static int approxDist(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int minor;
      int major;
      if (dx < dy) {
         minor = dx;
         major = dy;
      } else {
         minor = dy;
         major = dx;
      }

      // About 0.96 of the larger axis plus 0.40 of the smaller. Example: dx 30, dy 40 give (9840 +
      // 3060) >> 8 = 50.
      return (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1) >> 8;
   }
}
