/*
 * Runs a one-on-one fighting game on a full-screen MIDP canvas: a background thread wakes every
 * 125 ms, latches the last key press and repaints, and paint dispatches on the screen field to one
 * routine per screen. Most screens come in pairs, where an "enter" routine sets up state and moves
 * screen to its "draw" partner, which then reads currentKey on each tick and changes screen to
 * move on. In battle, drawBattle steps both fighters through table-driven animation scripts with
 * advanceAnim, lets keys or runAi pick actions, moves six pooled projectiles, and tests hit boxes
 * through the shared hitX/boxX scratch rectangles and boxesOverlap. Rankings and options persist
 * as one fixed-width text record in a RecordStore, and Continue restores a snapshot taken when the
 * last battle began.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in fields, because each screen routine runs once per repaint and has to
 * resume where the previous tick left it. The class runs itself as the tick thread through
 * Runnable.
 */
final class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * The owning MIDlet. exitApp uses it to end the application.
     */
    Mu app;
    /**
     * run keeps looping while this is non-null. stopThread ends the loop by clearing it, and the
     * loop exits after its current sleep.
     */
    Thread thread = null;
    RecordStore recordStore;
    Random random = new Random();
    boolean ready = false;
    Font smallFont;
    Font bigFont;
    Command okCommand;
    Command backCommand;
    /**
     * Together with offsetX, this centres the 120 by 128 play area on the real canvas. Every
     * drawing helper adds both offsets, so routines work in play-area coordinates.
     */
    int offsetY;
    int offsetX;
    /**
     * Holds one of the SCREEN_ values. paint runs the matching routine on each tick, so a change
     * made here takes effect on the next repaint.
     */
    int screen;
    /**
     * Of the routines shown, only drawShop reads this, so holding a key there repeats a purchase
     * on each tick.
     */
    int heldKey;
    int currentKey;
    int pendingKey;
    /**
     * The key chosen by chooseAction for a fighter in updateIdle or updateWalk, which startAction
     * then turns into a move.
     */
    int actionResult;
    /**
     * Counts battles won in the current run. It selects the enemy tier (stage / 5) and adds stage
     * * 1000 to the shown and ranked total.
     */
    int stage;
    int score;
    /**
     * Index into records of the entry being written. drawResult sets it when a new total beats a
     * ranked one.
     */
    int saveSlot;
    boolean soundOn;
    boolean vibrateOn;
    /**
     * Raises the enemy tier by one in setupEnemy. It is stored as bit 4 of the options digit.
     */
    boolean hardMode;
    /**
     * When set, chooseAction hands the keys to team 1 and lets runAi drive team 0.
     */
    boolean swapControl;
    /**
     * Set by the soft left key in battle or by hideNotify. drawBattle then leaves for the pause
     * menu, and settings, practice and skills return there instead of to the title.
     */
    boolean paused;
    /**
     * Set by Continue on the start menu. enterBattle restores the saved snapshot and then clears
     * it.
     */
    boolean resuming = false;
    /**
     * Set when the player takes the gold on the next-enemy screen, so enterShop opens the shop
     * instead of going straight to battle.
     */
    boolean upgraded = false;
    /**
     * While this or enemyCharge is set, drawHud replaces the full background with a two-tick
     * flash, and resolveAttack lengthens hit reactions by 10 ticks. The knockback and knockdown
     * handlers clear it when that side recovers.
     */
    boolean playerCharge;
    boolean roundStarted;
    /**
     * Team 1's counterpart of playerCharge. It is cleared in the same places for a team 1 fighter.
     */
    boolean enemyCharge;
    boolean roundActive;
    /**
     * Battle phase: enterBattle sets 2 for the intro banner, drawSpark sets 0 when the fight
     * starts, a KO sets 4 for the flash, drawFlash moves it to 1 while the loser falls, and
     * updateDefeat sets 8 for the closing banner. Input, mp regeneration and shot damage act only
     * in some phases.
     */
    int phase;
    /**
     * When 1, drawHud skips the bars, portraits and arrow counters. enterBattle resets it to 0.
     */
    int hudMode;
    /**
     * Left edge of the 120-pixel view in stage coordinates, kept between 0 and 135. A thing at
     * stage x appears at screen x minus cameraX.
     */
    int cameraX;
    /**
     * Tick counter. drawHud advances it in battle, drawFlash during the KO flash, and the logo and
     * next-enemy screens use it for their own timing. Several routines reset it to 0.
     */
    int frame;
    /**
     * The frame value when the last KO landed. drawFlash ends the flash six ticks later.
     */
    int deathFrame;
    /**
     * drawHud draws a blue panel flash when frame equals this and a white one on the next tick,
     * but only while a charge flag is set.
     */
    int flashFrame;
    int spare;
    /**
     * Frame count at the last KO. The next enterBattle picks the heal amount from it.
     */
    int battleDuration;
    /**
     * How many times in a row the player chose to fight on without shopping. Taking the gold pays
     * bonusGold[0] through bonusGold[bonusCount] and resets it.
     */
    int bonusCount;
    /**
     * Selection index for whichever menu is showing. Its range and meaning differ per screen, and
     * most enter routines reset it to 0.
     */
    int cursor;
    /**
     * hitX to hitH and boxX to boxH are scratch rectangles in view coordinates that boxesOverlap
     * compares. Each hit check, alignBodies and drawHitBoxes overwrite them, so they are valid
     * only inside the check that just filled them.
     */
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    /**
     * The second rectangle for boxesOverlap, usually the target's hurt box or the other fighter's
     * body box.
     */
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    /**
     * How many fifths of maxHp enterBattle restores between battles: 3, 2 or 1, depending on how
     * long the previous fight lasted.
     */
    int healRate;
    /**
     * Entries 0 to 8 are 7-character rankings, three per kind in kind order, each made of 5 score
     * digits and 2 stage digits. Entry 9 holds the three name letters and the options digit.
     */
    String[] records = new String[10];
    /**
     * The whole record as one string. It is rebuilt from records before each write.
     */
    String recordText;
    /**
     * Set when a run was resumed with Continue. drawResult then skips the ranking, so a resumed
     * run cannot be ranked.
     */
    boolean continuedGame;
    /**
     * savedStage through savedAmmo snapshot the run when a battle begins. Continue restores them,
     * and the shop refunds points only down to the saved values.
     */
    int savedStage;
    int savedKind;
    int savedGold;
    int savedVit;
    int savedStr;
    int savedDef;
    int savedSkill;
    int savedSpirit;
    int savedAmmo;
    /**
     * The next name letter to fill: 1 to 3, or 4 once all three are set. It is 1 when no letter
     * has been picked.
     */
    int nameIndex;
    String nameA;
    String nameB;
    String nameC;
    String pickedChar;
    /**
     * Absolute horizontal distance between the fighters, recomputed by chooseAction for the AI.
     */
    int gap;
    /**
     * AI distance band and the second index into the pattern tables. Values 0 to 3 come from gap,
     * 5 means the camera is at its right limit, and 4 is a fallback row that stays locked until
     * its three-step sequence ends.
     */
    int band;
    int aiSpare;
    int menuSpare;
    /**
     * First index into the pattern tables, copied from column 7 of stageStats. That column is 0 in
     * every row, and each pattern table has one entry at that level.
     */
    int pattern;
    int listSpare;
    /**
     * Which of the three move sequences runAi is following. It is rolled at random when a sequence
     * starts.
     */
    int choice;
    /**
     * Position 0 to 2 within the current AI sequence. It wraps to 0 after the third move.
     */
    int step;
    /**
     * Tick countdown that updateWalk uses to stop an AI fighter's walk.
     */
    int cooldown;
    Image bgImg;
    Image effectImg;
    Image stageImg;
    Image portraitImg;
    Image arrowImg;
    Image menuImg;
    Image selectImg;
    Image logoImg;
    /**
     * The two fighters. Every battle routine works on these two fields, so they must not be null
     * while a battle screen is showing.
     */
    Actor player = new Actor();
    Actor enemy = new Actor();
    /**
     * spark and burst show hit and banner effects. A hit uses spark if it is free, and burst
     * otherwise.
     */
    Actor spark = new Actor();
    Actor burst = new Actor();
    /**
     * shotA to shotF form the projectile pool. freeEffect hands out the first slot whose state is
     * -1, and resetActor frees them all at the start of each battle.
     */
    Actor shotA = new Actor();
    Actor shotB = new Actor();
    Actor shotC = new Actor();
    Actor shotD = new Actor();
    Actor shotE = new Actor();
    Actor shotF = new Actor();
    /**
     * Practice-screen counterparts of player, enemy and the shot pool. enterPractice creates them
     * and drawPractice drops them when leaving.
     */
    Actor avatar;
    Actor rival;
    Actor fxA;
    Actor fxB;
    Actor fxC;
    Actor fxD;
    /**
     * Key codes as delivered to keyPressed. The negative codes are the device's arrow and soft
     * keys, and the digit keys report their character codes, '0' being 48.
     */
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_ASTERISK = 42;
    public static final int KEY_HASH = 35;
    /**
     * Size of the play area that offsetX and offsetY centre. Drawing code mostly writes 120 and
     * 128 as literals.
     */
    public static final int SCREEN_H_REF = 128;
    public static final int BATTLE_HEIGHT = 128;
    public static final int BATTLE_WIDTH = 120;
    public static final int PANEL_Y = 83;
    /**
     * Screen ids. Each _INIT id runs a setup routine once and then moves to the id after it.
     */
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_LOGO = 1;
    public static final int SCREEN_TITLE_INIT = 2;
    public static final int SCREEN_TITLE = 3;
    public static final int SCREEN_STORY_INIT = 4;
    public static final int SCREEN_STORY = 5;
    public static final int SCREEN_RANKING_INIT = 6;
    public static final int SCREEN_RANKING = 7;
    public static final int SCREEN_SETTINGS_INIT = 8;
    public static final int SCREEN_RESERVED_9 = 9;
    public static final int SCREEN_SETTINGS = 10;
    public static final int SCREEN_ABOUT_INIT = 11;
    public static final int SCREEN_ABOUT = 12;
    public static final int SCREEN_RESERVED_13 = 13;
    public static final int SCREEN_BATTLE_INIT = 14;
    public static final int SCREEN_BATTLE = 15;
    public static final int SCREEN_GAME_OVER = 16;
    public static final int SCREEN_EXIT = 17;
    public static final int SCREEN_RESERVED_18 = 18;
    public static final int SCREEN_RESERVED_19 = 19;
    public static final int SCREEN_RESERVED_20 = 20;
    public static final int SCREEN_RESERVED_21 = 21;
    public static final int SCREEN_SHOP_INIT = 22;
    public static final int SCREEN_SHOP = 23;
    public static final int SCREEN_START_MENU_INIT = 24;
    public static final int SCREEN_START_MENU = 25;
    public static final int SCREEN_CLASS_INIT = 26;
    public static final int SCREEN_CLASS = 27;
    public static final int SCREEN_NAME_INIT = 28;
    public static final int SCREEN_NAME = 29;
    public static final int SCREEN_PAUSE_INIT = 30;
    public static final int SCREEN_PAUSE = 31;
    public static final int SCREEN_PRACTICE_INIT = 32;
    public static final int SCREEN_PRACTICE = 33;
    public static final int SCREEN_RESERVED_34 = 34;
    public static final int SCREEN_RESERVED_35 = 35;
    public static final int SCREEN_NEXT_ENEMY_INIT = 36;
    public static final int SCREEN_NEXT_ENEMY = 37;
    public static final int SCREEN_HELP_INIT = 38;
    public static final int SCREEN_HELP = 39;
    public static final int SCREEN_TAUNT_INIT = 40;
    public static final int SCREEN_TAUNT = 41;
    public static final int SCREEN_VICTORY_INIT = 42;
    public static final int SCREEN_VICTORY = 43;
    public static final int SCREEN_SKILLS_INIT = 44;
    public static final int SCREEN_SKILLS = 45;
    /**
     * The FLAG_ bits match the literal masks tested on Actor.flags. Bit 1 marks a finished script,
     * 2 a live attack box, 4 a live hurt box and 8 guarding.
     */
    public static final int STEP_SHORT = 4;
    public static final int STEP_LONG = 16;
    public static final int FLAG_DONE = 1;
    public static final int FLAG_ATTACK = 2;
    public static final int FLAG_BODY = 4;
    public static final int FLAG_GUARD = 8;
    /**
     * Hit types as loaded from attack box records: 1 to 3 cause a hurt stagger of growing push and
     * hold, and 4 causes a knockdown.
     */
    public static final int HIT_NORMAL = 1;
    public static final int HIT_PUSH = 2;
    public static final int HIT_HEAVY = 3;
    public static final int HIT_KNOCKDOWN = 4;
    public static final int HIT_SPECIAL = 5;
    /**
     * Negative script values. advanceAnim tests them as literals: -1 ends a script, -2 jumps, -3
     * loads a box, -4 moves, -6 sets damage and -7 sets score.
     */
    public static final int OP_NONE = -1;
    public static final int OP_END = -1;
    public static final int OP_JUMP = -2;
    public static final int OP_BOX = -3;
    public static final int OP_MOVE = -4;
    public static final int OP_PAUSE = -5;
    public static final int OP_DAMAGE = -6;
    public static final int OP_SCORE = -7;
    /**
     * MIDP Graphics anchor bits: 1 horizontal centre, 4 left, 8 right, 16 top, 32 bottom. The code
     * writes them as sums such as 16 | 4 for top-left.
     */
    public static final int ALIGN_HCENTER = 1;
    public static final int ALIGN_VCENTER = 2;
    public static final int ALIGN_LEFT = 4;
    public static final int ALIGN_LEFT_VCENTER = 6;
    public static final int ALIGN_RIGHT = 8;
    public static final int ALIGN_LEFT_RIGHT = 12;
    public static final int ALIGN_TOP = 16;
    public static final int ALIGN_TOP_LEFT = 20;
    public static final int ALIGN_BOTTOM = 32;
    public static final int ALIGN_BOTTOM_VCENTER = 34;
    /**
     * Fighter kinds. The value indexes spritePaths, baseStats, the body tables and actorAnim.
     */
    public static final int KIND_NONE = -1;
    public static final int KIND_KNIGHT = 0;
    public static final int KIND_ELF = 1;
    public static final int KIND_WIZARD = 2;
    public static final int KIND_EFFECT = 3;
    public static final int KIND_BONUS = 4;
    public static final int KIND_EXTRA = 5;
    /**
     * team picks the script table in advanceAnim: 0 and 1 are fighters, 2 sparks and 3 shots. For
     * shots, the owner's team is kept in invulnerable instead.
     */
    public static final int TEAM_NONE = -1;
    public static final int TEAM_PLAYER = 0;
    public static final int TEAM_ENEMY = 1;
    public static final int TEAM_SPARK = 2;
    public static final int TEAM_SHOT = 3;
    public static final int TEAM_BONUS = 4;
    public static final int TEAM_EXTRA = 5;
    /**
     * facing 0 draws the fighter facing right and 1 facing left. Boxes are mirrored when facing is
     * 1.
     */
    public static final int DIR_NONE = -1;
    public static final int DIR_RIGHT = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_UP = 2;
    public static final int DIR_DOWN = 3;
    public static final int DIR_BONUS = 4;
    public static final int DIR_EXTRA = 5;
    public static final int MOVE_NONE = -1;
    public static final int MOVE_STAND = 0;
    public static final int MOVE_FORWARD = 1;
    public static final int MOVE_BACK = 2;
    public static final int MOVE_JUMP = 3;
    public static final int MOVE_FALL = 4;
    public static final int MOVE_LAND = 5;
    /**
     * Fighter states. They share their numbers with the ANIM_ rows, so state n normally plays
     * script row n.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK_FORWARD = 1;
    public static final int STATE_WALK_BACK = 2;
    public static final int STATE_SKILL_1 = 3;
    public static final int STATE_SKILL_2 = 4;
    public static final int STATE_SKILL_3 = 5;
    public static final int STATE_HURT = 6;
    public static final int STATE_STEP_BACK = 7;
    public static final int STATE_KNOCKDOWN = 8;
    public static final int STATE_GET_UP = 9;
    public static final int STATE_ENTER = 10;
    public static final int STATE_DEAD = 11;
    public static final int STATE_WIN = 12;
    public static final int STATE_DASH = 13;
    public static final int STATE_REST = 14;
    public static final int STATE_COUNT = 15;
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_WALK_FORWARD = 1;
    public static final int ANIM_WALK_BACK = 2;
    public static final int ANIM_SKILL_1 = 3;
    public static final int ANIM_SKILL_2 = 4;
    public static final int ANIM_SKILL_3 = 5;
    public static final int ANIM_HURT = 6;
    public static final int ANIM_STEP_BACK = 7;
    public static final int ANIM_KNOCKDOWN = 8;
    public static final int ANIM_GET_UP = 9;
    public static final int ANIM_ENTER = 10;
    public static final int ANIM_DEAD = 11;
    public static final int ANIM_WIN = 12;
    public static final int ANIM_DASH = 13;
    public static final int ANIM_REST = 14;
    /**
     * Knight body frames, indexed by spriteIndex. Each row holds srcX, srcY, width and height on
     * the sheet, then anchorX and anchorY, so drawActor places the anchor point at the fighter's x
     * and y.
     */
    public static final int[][] knightBody = {{0, 0, 20, 32, 12, 32}, {77, 0, 26, 30, 11, 30}, {0, 32, 28, 9, -5, 27},
            {20, 0, 19, 32, 11, 32}, {52, 32, 15, 16, 15, 30}, {67, 31, 13, 13, 23, 13}, {81, 30, 22, 18, 12, 34},
            {73, 84, 21, 12, 13, 32}, {28, 41, 24, 29, 13, 29}, {39, 0, 20, 32, 12, 32}, {59, 0, 18, 31, 2, 31}};
    /**
     * Knight attachment frames, with the same six-column layout, indexed by overlayIndex and
     * subSpriteIndex. A value of -1 in those fields draws no attachment.
     */
    public static final int[][] knightAttach = {{76, 67, 11, 13, -8, 32}, {81, 54, 6, 9, -8, 9}, {0, 72, 42, 10, 13, 18},
            {28, 32, 24, 9, 5, 9}, {94, 82, 9, 14, 9, 14}, {52, 48, 17, 22, -1, 22}, {49, 86, 24, 10, 10, 10},
            {66, 76, 7, 8, -2, 42}, {0, 41, 28, 16, 15, 16}, {42, 70, 33, 5, 16, 20}, {0, 57, 26, 15, 12, 15},
            {42, 75, 23, 6, -9, 20}, {0, 82, 44, 6, 10, 21}, {0, 88, 49, 8, 17, 22}, {44, 81, 17, 4, 28, 30},
            {69, 44, 11, 20, 12, 20}, {88, 49, 15, 32, -11, 33}};
    /**
     * Elf body frames, with the same layout as knightBody.
     */
    public static final int[][] elfBody = {{0, 0, 16, 33, 12, 33}, {30, 54, 14, 25, 3, 33}, {60, 54, 16, 10, 12, 32},
            {16, 0, 19, 33, 10, 33}, {35, 0, 8, 33, 12, 33}, {51, 0, 9, 33, 13, 33}, {60, 0, 9, 33, 13, 33},
            {71, 78, 19, 16, 12, 31}, {64, 40, 25, 14, 14, 29}, {59, 82, 12, 12, 16, 12}, {0, 60, 19, 19, 12, 35}};
    /**
     * Elf attachment frames, with the same layout as knightAttach.
     */
    public static final int[][] elfAttach = {{83, 25, 7, 8, 19, 23}, {67, 73, 4, 5, -4, 15}, {19, 65, 11, 14, 12, 25},
            {76, 54, 12, 11, 13, 11}, {64, 33, 22, 7, 19, 22}, {38, 79, 21, 15, 14, 15}, {30, 49, 33, 5, 7, 22},
            {44, 54, 16, 10, -10, 17}, {43, 0, 8, 33, 4, 33}, {0, 33, 12, 27, -4, 27}, {69, 0, 22, 25, 4, 33},
            {69, 25, 14, 8, 4, 8}, {12, 33, 18, 25, 4, 33}, {20, 79, 18, 15, 9, 15}, {0, 79, 20, 15, 5, 15},
            {67, 65, 25, 8, 4, 8}, {30, 33, 34, 16, 22, 16}};
    /**
     * Wizard body frames, with the same layout as knightBody.
     */
    public static final int[][] wizardBody = {{0, 0, 18, 33, 12, 33}, {81, 74, 19, 11, 12, 34}, {41, 58, 9, 30, 12, 33},
            {68, 50, 14, 15, 8, 33}, {0, 0, 0, 0, 0, 0}, {0, 33, 18, 35, 14, 35}, {34, 0, 20, 33, 14, 33},
            {18, 0, 16, 33, 12, 33}, {64, 11, 29, 18, 2, 32}, {18, 33, 16, 32, 14, 32}, {64, 0, 31, 11, 14, 30},
            {93, 11, 10, 13, 16, 13}, {34, 33, 30, 25, 16, 25}};
    /**
     * Wizard attachment frames, with the same layout as knightAttach.
     */
    public static final int[][] wizardAttach = {{91, 30, 11, 9, -6, 22}, {68, 65, 13, 23, 19, 23}, {25, 66, 16, 21, 6, 23},
            {54, 0, 10, 33, 3, 33}, {50, 58, 10, 29, -7, 29}, {21, 87, 14, 16, 8, 16}, {93, 24, 9, 6, 23, 36},
            {91, 30, 11, 9, -6, 23}, {60, 58, 8, 30, -11, 33}, {83, 50, 18, 7, 5, 7}, {95, 0, 7, 11, -4, 11},
            {82, 61, 8, 13, 20, 25}, {35, 89, 26, 14, 10, 14}, {21, 87, 14, 16, -13, 22}, {92, 61, 9, 12, -2, 12},
            {88, 39, 14, 9, -2, 22}, {0, 68, 25, 19, 12, 19}, {64, 39, 24, 10, 6, 10}, {64, 29, 27, 10, 10, 35}};
    // Per kind and animation: frame scripts made of opcodes (negative) and frame records
    public static final int[][][] actorAnim = {{{-3, -1, -7, -32, 14, 32, 1, 4, 0, 0, 1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, 0, -1, 0, 4, 2, 0, -1, 0, 4, 3, 0, -1, 0, 4, 2, 0, -1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, 0, -1, 0, 4, 2, 0, -1, 0, 4, 3, 0, -1, 0, 4, 2, 0, -1, -2, 0},
            {-3, 4, 10, -20, 27, 6, -3, -1, -7, -32, 14, 32, -6, 3, -7, 20, 3, 4, 7, 9, 10, 0, 6, 8, 12, -1, 0, 4, 8,
            11, -1, -1},
            {-3, 4, 6, -35, 13, 35, -3, -1, -7, -32, 14, 32, -6, 5, -7, 15, 0, 4, 9, 14, -1, -4, 2, 0, 6, 10, 15, 16, 2,
            4, 10, 15, -1, -1},
            {-3, 4, 10, -20, 27, 6, -3, -1, -7, -32, 14, 32, -6, 10, -7, 20, -4, -3, 0, 0, 0, 0, 1, -4, -1, 5, 4, 7, 9,
            10, -4, 16, 0, 6, 8, 13, -1, 0, 4, 8, 11, -1, -1}, {-3, -1, -7, -32, 14, 32, 1, 4, 3, 0, 1, -1},
            {-3, -1, -7, -32, 16, 32, -7, 10, -4, -4, 2, 12, 1, -1, -1, -1},
            {0, 0, 3, 0, 1, 1, 0, 4, 4, 5, 2, 0, 5, 6, -1, -1}, {2, 0, 5, 6, -1, -1},
            {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -1}, {10, 0, 5, 6, -1, -1}, {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -1},
            {-3, -1, -7, -32, 14, 32, 0, 12, 2, 2, 3, 0, 4, 2, 2, 3, -1}, {-3, -1, -7, -32, 14, 32, 7, 4, 6, 7, 8, -1}},
            {{-3, -1, -7, -32, 14, 32, 1, 4, 0, 0, 1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, -1, -1, 0, 4, 17, -1, -1, 0, 4, 18, -1, -1, 0, 4, 17, -1, -1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, -1, -1, 0, 4, 17, -1, -1, 0, 4, 18, -1, -1, 0, 4, 17, -1, -1, -2, 0},
            {-3, 1, 0, -22, 26, 15, -3, -1, -7, -32, 14, 32, -6, 2, -7, 20, 0, 6, 3, 6, 7, 2, 4, 3, -1, -1, -1},
            {-3, -1, -7, -32, 14, 32, 0, 4, 4, 8, 9, 2, 4, 5, 10, 11, 0, 20, 6, 11, 12, 2, 4, 6, 11, 12, -1},
            {-3, -1, -7, -32, 14, 32, -7, 10, 0, 4, 4, 8, 9, 4, 4, 5, 10, 11, 2, 20, 6, 11, 12, 1, 4, 6, 11, 12, -1},
            {-3, -1, -7, -32, 14, 32, 1, 4, 7, 13, -1, -1}, {1, 0, 2, 4, 5, -1},
            {0, 0, 7, 13, -1, 1, 0, 8, 14, -1, 2, 0, 9, 15, -1, -1}, {2, 0, 9, 15, -1, -1}, {0, 0, 0, 0, 1, -1},
            {10, 0, 9, 15, -1, -1}, {0, 0, 0, 0, 1, -1}, {-3, -1, -7, -32, 14, 32, 1, 4, 1, 2, 3, -1},
            {-3, -1, -7, -32, 14, 32, 7, 4, 10, 16, -1, -1}},
            {{-3, -1, -7, -32, 14, 32, 1, 4, 0, 0, -1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, -1, -1, 0, 4, 2, -1, -1, 0, 4, 3, -1, -1, 0, 4, 4, -1, -1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 0, 4, 0, -1, -1, 0, 4, 2, -1, -1, 0, 4, 3, -1, -1, 0, 4, 4, -1, -1, -2, 0},
            {-3, -1, -7, -32, 14, 32, 4, 4, 5, 6, -1, 0, 20, 6, 8, 9, 1, 4, 6, 7, -1, -1},
            {-3, 1, 6, -35, 13, 35, -3, -1, -7, -32, 14, 32, -6, 2, 2, 4, 5, 6, -1, 0, 6, 6, 8, 9, 1, 4, 6, 7, -1, -1},
            {-3, 4, 10, -20, 27, 6, -3, -1, -7, -32, 14, 32, -6, 8, 0, 0, 7, 10, 11, 2, 4, 7, 10, 11, 0, 6, 8, 12, 13,
            0, 4, 8, 12, -1, -1}, {-3, -1, -7, -32, 14, 32, 1, 4, 9, 14, 15, -1},
            {0, 0, 2, 3, 4, 0, 32, 3, 5, -1, 2, 0, 4, -1, -1, 0, 0, 2, 3, 4, -1},
            {0, 0, 9, 14, 15, 1, 0, 10, 16, -1, 2, 0, 11, 17, -1, -1}, {2, 0, 11, 17, -1, -1}, {1, 0, 0, 0, -1, -1},
            {10, 0, 11, 17, -1, -1}, {0, 0, 0, 0, 1, -1}, {-3, -1, -7, -32, 14, 32, 1, 4, 1, 1, 2, -1},
            {-3, -1, -7, -32, 14, 32, 7, 4, 12, 18, -1, -1}}};
    /**
     * Spark scripts, one row per spark state: each is hold, flags and a hitEffectRects index,
     * followed by -1. Rows 0 and 1 are hit sparks, 2 and 3 guard sparks, 4 the round intro banner
     * and 5 the KO banner.
     */
    public static final int[][] sparkAnim = {{0, 0, 0, -1}, {0, 0, 1, -1}, {0, 0, 2, -1}, {0, 0, 3, -1}, {7, 0, 4, -1},
            {10, 0, 5, -1}};
    /**
     * Shot frames, with the same six-column layout as the body tables. drawShot cuts them from the
     * owning fighter's sheet.
     */
    public static final int[][] effectFrames = {{44, 64, 23, 15, 12, 28}, {59, 79, 9, 3, 21, 22}, {61, 89, 10, 14, 10, 10},
            {86, 85, 14, 18, 4, 8}, {0, 87, 21, 16, -2, 10}, {71, 88, 15, 15, -4, 10}, {71, 88, 15, 15, -4, -6}};
    /**
     * Shot scripts, indexed by the shot's animFrame, in the same opcode format as actorAnim. Row 0
     * is the straight arrow, row 1 the falling shot and row 2 its impact.
     */
    public static final int[][] effectAnim = {{-3, 2, -12, -24, 29, 6, -6, 3, -7, 30, 0, 2, 0, 1, -1, -2, 0},
            {-3, 2, -12, 0, 24, 26, -6, 4, -7, 20, 0, 2, 2, 3, -1, -2, 0}, {1, 0, 6, -1, -1, 0, 0, 4, 5, -1, -1}};
    /**
     * Body box per kind: x offset, y offset, width and height around the feet. alignBodies uses it
     * to keep the fighters from overlapping.
     */
    public static final int[][] bodyBoxes = {{-6, -20, 12, 20}, {-6, -20, 12, 20}, {-6, -20, 12, 20}};
    /**
     * Cuts from arrow.png. Index 0 is the menu pointer, and drawStory uses 1 at the bottom and 2
     * at the top of a page.
     */
    public static final int[][] arrowRects = {{0, 0, 10, 9}, {10, 0, 9, 10}, {19, 0, 9, 10}};
    /**
     * Cuts from effect.png for sparks, indexed by the spark's spriteIndex, with the same
     * six-column layout as the body tables.
     */
    public static final int[][] hitEffectRects = {{43, 39, 22, 22, 11, 23}, {43, 39, 22, 22, 11, 23}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}, {0, 61, 44, 22, 70, 18}, {0, 39, 43, 22, 70, 24}};
    public static final int[][] bgRects = {{0, 0, 73, 64}};
    public static final int[][] uiRects = {{0, 32, 115, 60}, {85, 0, 32, 32}, {59, 16, 3, 8}, {75, 8, 4, 8}, {63, 16, 3, 8},
            {0, 5, 32, 8}, {32, 0, 32, 8}, {64, 0, 16, 8}, {79, 8, 6, 8}, {67, 16, 18, 8}, {62, 24, 23, 8},
            {60, 9, 14, 6}, {0, 13, 34, 19}, {34, 11, 25, 21}};
    /**
     * Cuts from effect.png: rows 0 to 2 are the player-side portraits per kind, rows 3 to 5 the
     * enemy-side ones, and row 6 the arrow-count icon.
     */
    public static final int[][] hudIcons = {{0, 0, 20, 20}, {19, 0, 20, 20}, {38, 0, 20, 20}, {0, 19, 20, 20},
            {19, 19, 20, 20}, {38, 19, 20, 20}, {0, 23, 10, 10}};
    /**
     * The three 40 by 40 kind tiles on select.png, in knight, elf, wizard order.
     */
    public static final int[][] selectIcons = {{0, 0, 40, 40}, {40, 0, 40, 40}, {80, 0, 40, 40}};
    /**
     * The four 21 by 30 corner pieces that drawFrame cuts from menu.png.
     */
    public static final int[][] cornerRects = {{0, 0, 21, 30}, {22, 0, 21, 30}, {0, 31, 21, 30}, {22, 31, 21, 30}};
    public static final int[][] portraitRects = new int[0][];
    /**
     * Base stats per kind: hp, attack, defense, skill power, mp and power. Shop points add to
     * them, so a knight with 5 vitality has 40 + 5 = 45 hp.
     */
    public static final int[][] baseStats = {{40, 0, 0, 0, 20, 10}, {35, 0, 0, 0, 30, 10}, {30, 0, 0, 0, 40, 10}};
    /**
     * Starting push in pixels for hit types 1 to 4, with index 4 used for a KO. The push shrinks
     * by 2 each tick.
     */
    public static final int[] hitPush = {0, 2, 3, 9, 12};
    /**
     * Hurt-row hold in ticks for hit types 1 to 3. advanceAnim uses it in place of the script's
     * own hold.
     */
    public static final int[] hitHold = {1, 2, 5};
    /**
     * Gold paid by the next-enemy screen. Fighting on twice and then taking the gold pays entries
     * 0 to 2, which is 5 + 10 + 10 = 25.
     */
    public static final int[] bonusGold = {5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 20, 20, 20, 25, 25, 25, 25, 30, 30};
    /**
     * Mp cost per kind of skills 1, 2 and 3 (keys 3, 6 and 9). Both startAction and runAi charge
     * it.
     */
    public static final int[][] skillCost = {{0, 0, 15}, {0, 0, 25}, {15, 0, 20}};
    /**
     * Gold per point, per kind, of the six shop stats in shop order. A knight pays 3 per vitality
     * point, so the starting 60 gold buys 20.
     */
    public static final int[][] upgradeCost = {{3, 20, 30, 25, 5, 2}, {4, 25, 30, 25, 4, 1}, {5, 25, 30, 20, 3, 2}};
    /**
     * Enemy rolls [tier][row]: six stat points added to baseStats, then kind, then pattern. Rows 0
     * to 2 are knights, 3 to 5 elves and 6 to 8 wizards. stage 0 to 19 gives tiers 0 to 3, and
     * hard mode adds one, which reaches the last, repeated tier.
     */
    public static final int[][][] stageStats = {{{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 40, 1, 0}, {0, 0, 0, 0, 0, 40, 1, 0}, {0, 0, 0, 0, 0, 40, 1, 0}, {0, 0, 0, 0, 0, 0, 2, 0},
            {0, 0, 0, 0, 0, 0, 2, 0}, {0, 0, 0, 0, 0, 0, 2, 0}},
            {{5, 3, 0, 2, 10, 10, 0, 0}, {0, 1, 2, 0, 0, 10, 0, 0}, {5, 2, 1, 1, 5, 10, 0, 0},
            {5, 3, 0, 2, 0, 25, 1, 0}, {0, 1, 2, 1, 0, 30, 1, 0}, {5, 2, 1, 1, 10, 20, 1, 0},
            {5, 0, 0, 3, 20, 20, 2, 0}, {0, 0, 2, 1, 10, 10, 2, 0}, {5, 0, 1, 2, 15, 10, 2, 0}},
            {{10, 5, 1, 3, 15, 20, 0, 0}, {0, 3, 3, 1, 5, 20, 0, 0}, {10, 4, 2, 2, 10, 20, 0, 0},
            {10, 5, 1, 3, 0, 35, 1, 0}, {0, 3, 3, 2, 0, 40, 1, 0}, {10, 4, 2, 2, 10, 30, 1, 0},
            {10, 0, 1, 4, 25, 20, 2, 0}, {0, 0, 3, 2, 15, 10, 2, 0}, {10, 0, 2, 3, 20, 10, 2, 0}},
            {{15, 7, 2, 5, 20, 30, 0, 0}, {5, 5, 4, 3, 10, 30, 0, 0}, {10, 6, 3, 4, 15, 30, 0, 0},
            {15, 7, 2, 4, 0, 45, 1, 0}, {5, 5, 4, 3, 0, 50, 1, 0}, {15, 6, 3, 3, 10, 40, 1, 0},
            {15, 0, 2, 5, 30, 20, 2, 0}, {5, 0, 4, 3, 20, 10, 2, 0}, {15, 0, 3, 4, 25, 10, 2, 0}},
            {{15, 7, 2, 5, 20, 30, 0, 0}, {5, 5, 4, 3, 10, 30, 0, 0}, {10, 6, 3, 4, 15, 30, 0, 0},
            {15, 7, 2, 4, 0, 45, 1, 0}, {5, 5, 4, 3, 0, 50, 1, 0}, {15, 6, 3, 3, 10, 40, 1, 0},
            {15, 0, 2, 5, 30, 20, 2, 0}, {5, 0, 4, 3, 20, 10, 2, 0}, {15, 0, 3, 4, 25, 10, 2, 0}}};
    /**
     * Knight AI moves [pattern][band][choice][step], translated through stateMap. Move codes are 0
     * idle, 1 and 2 walk, 3 to 5 skills, 6 step back, 7 dash and 8 rest. Only the first three
     * entries are read, because step wraps at 3.
     */
    public static final int[][][][] knightPattern = {{{{3, 4, 5, 0}, {3, 4, 0, 0}, {4, 3, 0, 0}},
            {{7, 0, 4, 0}, {3, 0, 3, 0}, {7, 5, 6, 0}}, {{7, 4, 7, 0}, {7, 3, 3, 0}, {6, 0, 0, 0}},
            {{7, 7, 0, 0}, {7, 7, 0, 0}, {7, 7, 0, 0}}, {{6, 6, 8, 0}, {8, 6, 4, 0}, {3, 6, 8, 0}},
            {{3, 7, 7, 0}, {3, 4, 7, 0}, {7, 5, 7, 0}}}};
    /**
     * Elf AI moves, with the same layout and move codes as knightPattern.
     */
    public static final int[][][][] elfPattern = {{{{3, 4, 5, 0}, {4, 6, 3, 0}, {3, 0, 3, 0}},
            {{7, 3, 6, 0}, {3, 4, 5, 0}, {7, 3, 6, 0}}, {{7, 4, 5, 0}, {7, 0, 3, 0}, {6, 0, 4, 0}},
            {{7, 7, 5, 0}, {7, 5, 7, 0}, {7, 7, 7, 0}}, {{6, 6, 8, 0}, {6, 4, 8, 0}, {6, 6, 8, 0}},
            {{3, 4, 3, 0}, {7, 4, 5, 0}, {7, 3, 3, 0}}}};
    /**
     * Wizard AI moves, with the same layout and move codes as knightPattern.
     */
    public static final int[][][][] wizPattern = {{{{4, 6, 0, 0}, {4, 6, 0, 0}, {5, 6, 0, 0}},
            {{3, 4, 6, 0}, {4, 3, 5, 0}, {3, 3, 4, 0}}, {{3, 4, 0, 0}, {4, 3, 0, 0}, {5, 0, 0, 0}},
            {{0, 3, 0, 0}, {0, 4, 0, 0}, {0, 5, 0, 0}}, {{6, 8, 3, 0}, {6, 8, 8, 0}, {6, 8, 4, 0}},
            {{6, 3, 6, 0}, {3, 6, 6, 0}, {3, 4, 6, 0}}}};
    /**
     * Maps an AI move code to an animation row (row 0) and a state (row 1). The rows are equal, so
     * the script and the state stay matched.
     */
    public static final int[][] stateMap = {{0, 1, 2, 3, 4, 5, 7, 13, 14}, {0, 1, 2, 3, 4, 5, 7, 13, 14}};
    /**
     * Screen text, looked up by fixed index. Indices 10 to 12 are shown beside the three kinds'
     * tiles and in the ranking, so kind order and these positions must stay in step.
     */
    public static final String[] texts = {"\u8c01 \u4efb\u4f55 \u94a5\u5319", "\u5f00   \u59cb", "\u6392\u884c\u699c",
            "\u6e38\u620f\u9009\u9879", "\u6e38\u620f\u4ecb\u7ecd", "\u7279\u522b\u63a8\u8350", "\u5173      \u4e8e",
            "\u8fdb\u5165\u6218\u573a", "\u65b0\u7684\u6218\u6597", "\u7ee7\u7eed\u6218\u6597", "\u5251\u58eb",
            "\u5f13\u7bad\u624b", "\u9b54\u6cd5\u5e08", "\u70b9", "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1",
            "\u9b54\u6cd5", "\u9b54\u6cd5\u503c", "\u7279\u6280", "\u8fdb\u5165\u6218\u573a", "\u8bfb\u53d6\u4e2d...",
            "\u5f97\u5230\u65b0\u7684\u7269\u54c1", "\u4e0b\u4e00\u4e2a\u654c\u4eba", "\u7ee7\u7eed\u6218\u6597",
            "\u8c03\u6574\u6218\u672f\u53c2\u6570", "\u80dc", "\u58f0  \u97f3", "\u5f00", "\u5173", "\u9707\u52a8",
            "\u7ea7  \u522b", "\u666e  \u901a", "\u56f0  \u96be", "\u63a7\u5236\u65b9\u6cd5",
            "\u6e38\u620f\u7ed3\u675f", "\u5f97\u5206", "\u606d\u559c\u606d\u559c",
            "\u54c8\u3002\u3002\u8fd8\u6709\u3002\u3002", "\u6765\u3002\u3002\u6311\u6218\u6211",
            "\u624d\u6740\u4e86\u4e00\u534a", "\u3002\u592a\u5931\u671b\u4e86\u3002\u3002", "\u8bbe   \u7f6e",
            "\u5e2e   \u52a9", "\u9000   \u51fa", "\u7ee7\u7eed\u6e38\u620f", "\u79bb\u5f00\u6218\u573a"};
    /**
     * Sheets per [facing][kind]. The drawing code never transforms the image, so a left-facing
     * fighter relies on the second row, and loadSprite must be called again after facing or kind
     * changes.
     */
    public final String[][] spritePaths = {{"/knight.png", "/elf.png", "/wizard.png"},
            {"/knight_r.png", "/elf_r.png", "/wizard_r.png"}};
    /**
     * Story lines for the four pages of drawStory: 0 to 3, 4 to 8, 9 to 11 and 12 to 16.
     */
    public static final String[] introText = {"\u4e3a\u4e86\u9009\u51fa\u5947\u8ff9", "\u4e16\u754c\u7684\u6700\u5f3a\u8005",
            "\u201d\u5f3a\u8005\u4e4b\u6218\u201d", "\u5f00\u59cb\u4e86", "\u542c\u8bf4\u8fd9\u4e2a\u6d88\u606f",
            "\u7684\u5f3a\u8005\u4eec\u3001", "\u5f00\u59cb\u5411\u7740\u5927\u8d5b",
            "\u7684\u6240\u5728\u5730\u8fdb\u53d1", "\u4e86\u6bd4\u8d5b\u7684\u89c4\u5219",
            "\u53ea\u6709\u4e00\u4e2a\uff1a", "\u201d\u6700\u7ec8\u6d3b\u7740\u7684",
            "\u5c31\u662f\u6700\u5f3a\u8005\uff01\u201d", "\u524d\u6240\u672a\u89c1\u7684\u6218",
            "\u6597\u70ed\u6f6e\u3001\u50cf\u9f99", "\u5377\u98ce\u4e00\u6837\u8fc5\u901f",
            "\u7684\u5e2d\u5377\u4e86\u6574\u4e2a", "\u5947\u8ff9\u5927\u9646\u3002"};
    /**
     * Text rows for the three-item help menu and the five-item title menu. The pointer is drawn 4
     * px below the chosen row.
     */
    static final int[] menuYs3 = {30, 50, 70};
    static final int[] menuYs5 = {10, 30, 50, 70, 90};
    /**
     * Pointer rows for the start menu's two items, indexed by cursor.
     */
    static final int[] arrowYs = {48, 63};
    /**
     * Left edge of each kind tile on the select screen. Its top is 4 + 40 * cursor, so the elf
     * tile sits at (70, 44).
     */
    static final int[] selectXs = {10, 70, 10};
    /**
     * Name-entry letters in 4 rows of 9. The cursor is row * 9 + column, so 10 selects "K".
     */
    static final String[][] letterGrid = {{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
            {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
            {"1", "2", "3", "4", "5", "6", "7", "8", "9"}};
    static final int[] nameMarks = {33, 44, 55, 66, 77, 88, 108};
    /**
     * Pointer rows for the three pause items.
     */
    static final int[] optionYs = {40, 60, 80};
    /**
     * Six skill lines per kind, read at kind * 6 + i by the practice and skills screens. The
     * leading digit is the key that triggers the skill.
     */
    public static final String[] skillLabels = {"3 \u7a81\u523a", "4 \u9632\u5fa1", "5 \u5411\u524d\u79fb\u52a8",
            "6 \u91cd\u51fb", "7 \u9b54\u6cd5\u503c\u56de\u590d", "9 \u7259\u7a81\u523a", "3 \u91cd\u51fb",
            "4 \u5411\u540e\u79fb\u52a8", "5 \u5411\u524d\u79fb\u52a8", "6 \u53d1\u5c04\u5f13\u7bad",
            "7 \u9b54\u6cd5\u503c\u56de\u590d", "9 \u591a\u91cd\u7bad", "3 \u9668\u77f3", "4 \u5fc3\u7075\u4f20\u9001",
            "5 \u5411\u524d\u79fb\u52a8", "6 \u91cd\u51fb", "7 \u9b54\u6cd5\u503c\u56de\u590d", "9 \u6781\u5149"};
    static final int[] cursorLimits = {97, 112};

    /**
     * Only sets up state. The tick thread starts when startThread is called.
     */
    public BattleCanvas(Mu app) {
        this.app = app;
        init();
    }

    /**
     * Starts a fresh tick thread. Calling it while one runs leaves the old loop running too, since
     * that loop only checks that thread is non-null.
     */
    synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The loop notices the cleared field after its current sleep, so at most one more tick runs.
     */
    synchronized void stopThread() {
        thread = null;
    }

    /**
     * Game tick. Every 125 ms the last key press becomes currentKey for one tick and is then
     * cleared, so a press acts once. heldKey stays set until release, for actions that repeat
     * while a key is held. The loop ends once stopThread clears thread.
     */
    public void run() {
        while (thread != null) {
            try {
                Thread.sleep(125L);
            } catch (Exception ex) {}
            // A press arriving between ticks overwrites any earlier one, so only the last press in
            // each 125 ms window is seen.
            currentKey = pendingKey;
            pendingKey = 0;
            repaint();
        }
    }

    /**
     * Each repaint runs exactly one screen routine. An _INIT routine switches screen, so its
     * partner draw routine runs on the following tick, 125 ms later.
     */
    public void paint(Graphics graphics) {
        switch (screen) {
            case SCREEN_SPLASH:
                enterLogo(graphics);
                break;
            case SCREEN_LOGO:
                drawLogo(graphics);
                break;
            case SCREEN_TITLE_INIT:
                enterTitle(graphics);
                break;
            case SCREEN_TITLE:
                drawTitle(graphics);
                break;
            case SCREEN_STORY_INIT:
                enterStory(graphics);
                break;
            case SCREEN_STORY:
                drawStory(graphics);
                break;
            case SCREEN_RANKING_INIT:
                enterRanking(graphics);
                break;
            case SCREEN_RANKING:
                drawRanking(graphics);
                break;
            case SCREEN_SETTINGS_INIT:
                enterSettings(graphics);
                break;
            case SCREEN_SETTINGS:
                drawSettings(graphics);
                break;
            case SCREEN_ABOUT_INIT:
                enterAbout(graphics);
                break;
            case SCREEN_ABOUT:
                drawAbout(graphics);
                break;
            case SCREEN_BATTLE_INIT:
                enterBattle(graphics);
                break;
            case SCREEN_BATTLE:
                drawBattle(graphics);
                break;
            case SCREEN_GAME_OVER:
                drawResult(graphics);
                break;
            case SCREEN_EXIT:
                // The application ends once; a paint that still arrives afterwards finds app gone.
                if (app != null) {
                    exitApp();
                }
                break;
            case SCREEN_SHOP_INIT:
                enterShop(graphics);
                break;
            case SCREEN_SHOP:
                drawShop(graphics);
                break;
            case SCREEN_START_MENU_INIT:
                enterStartMenu(graphics);
                break;
            case SCREEN_START_MENU:
                drawStartMenu(graphics);
                break;
            case SCREEN_CLASS_INIT:
                enterKindSelect(graphics);
                break;
            case SCREEN_CLASS:
                drawKindSelect(graphics);
                break;
            case SCREEN_NAME_INIT:
                enterNameEntry(graphics);
                break;
            case SCREEN_NAME:
                drawNameEntry(graphics);
                break;
            case SCREEN_PAUSE_INIT:
                enterPause(graphics);
                break;
            case SCREEN_PAUSE:
                drawPause(graphics);
                break;
            case SCREEN_PRACTICE_INIT:
                enterPractice(graphics);
                break;
            case SCREEN_PRACTICE:
                drawPractice(graphics);
                break;
            case SCREEN_NEXT_ENEMY_INIT:
                enterNextEnemy(graphics);
                break;
            case SCREEN_NEXT_ENEMY:
                drawNextEnemy(graphics);
                break;
            case SCREEN_HELP_INIT:
                enterHelp(graphics);
                break;
            case SCREEN_HELP:
                drawHelp(graphics);
                break;
            case SCREEN_TAUNT_INIT:
                enterTaunt(graphics);
                break;
            case SCREEN_TAUNT:
                drawTaunt(graphics);
                break;
            case SCREEN_VICTORY_INIT:
                enterVictory(graphics);
                break;
            case SCREEN_VICTORY:
                drawVictory(graphics);
                break;
            case SCREEN_SKILLS_INIT:
                enterSkills(graphics);
                break;
            case SCREEN_SKILLS:
                drawSkills(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Follows the MIDlet shutdown sequence: destroyApp(true), then notifyDestroyed.
     */
    public void exitApp() {
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }

    public void showNotify() {}

    /**
     * Pauses a running fight when the canvas is hidden. The next battle tick then sees paused and
     * opens the pause menu.
     */
    public void hideNotify() {
        if (screen == SCREEN_BATTLE && !paused) {
            paused = true;
        }
    }

    /**
     * Records the key twice: pendingKey for a one-tick press and heldKey for as long as the key
     * stays down.
     */
    public void keyPressed(int key) {
        this.heldKey = key;
        pendingKey = key;
    }

    /**
     * Clears heldKey whichever key is released, so releasing one of two held keys stops both.
     */
    public void keyReleased(int key) {
        heldKey = 0;
    }

    /**
     * Must run before the first paint. It starts at the splash screen, loads rankings and options,
     * and computes the centring offsets; a 128 by 160 canvas, for example, gives offsetX 4 and
     * offsetY 16.
     */
    public void init() {
        screen = SCREEN_SPLASH;
        smallFont = Font.getFont(0, 0, 0);
        bigFont = Font.getFont(0, 0, 16);
        stage = 0;
        recordText = "";
        soundOn = true;
        vibrateOn = true;
        loadRecords();
        // records[0] stays null only when loadRecords failed, for example on the first run with no
        // store. saveRecords then creates the record.
        if (records[0] == null) {
            saveRecords();
        }
        nameA = " ";
        nameB = " ";
        nameC = " ";
        savedKind = -1;
        offsetY = (getHeight() - 128) / 2;
        offsetX = (getWidth() - 120) / 2;
    }

    /**
     * Called after image references are set to null, so the memory they held can be reclaimed
     * before the next large load.
     */
    public void collectGarbage() {
        System.gc();
    }

    /**
     * Loads the sheet for the actor's facing and kind only when sprite is null. After a kind or
     * facing change, sprite must be cleared first, as drawPractice and enterBattle do. On failure
     * the error is printed and sprite stays null, and drawActor then skips the actor.
     */
    public void loadSprite(Actor actor) {
        try {
            if (actor.sprite == null) {
                actor.sprite = Image.createImage(spritePaths[actor.facing][actor.kind]);
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Loads the effect and stage images on demand. Each image is tried separately, so a failure in
     * one still lets the other load.
     */
    public void loadBattleImages() {
        try {
            if (effectImg == null) {
                effectImg = Image.createImage("/effect.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        try {
            if (stageImg == null) {
                stageImg = Image.createImage("/stage1.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * The loaders below share one pattern: load the image if its field is null, keep an existing
     * one, and print any error. Screens free memory by setting the field back to null.
     */
    public void loadEffect() {
        try {
            if (effectImg == null) {
                effectImg = Image.createImage("/effect.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void loadArrow() {
        try {
            if (arrowImg == null) {
                arrowImg = Image.createImage("/arrow.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void loadMenu() {
        try {
            if (menuImg == null) {
                menuImg = Image.createImage("/menu.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void loadSelect() {
        try {
            if (selectImg == null) {
                selectImg = Image.createImage("/select.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void loadLogo() {
        try {
            if (logoImg == null) {
                logoImg = Image.createImage("/logo1.png");
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    // Record layout: nine 7-char score entries (5 score digits + 2 stage digits), then name letters and option bits
    public void saveRecords() {
        // Packs the options as bits: 1 sound, 2 vibrate and 4 hard mode. Sound and hard mode
        // together give 5.
        int options = 0;
        if (soundOn) {
            options |= 1;
        }
        if (vibrateOn) {
            options |= 2;
        }
        if (hardMode) {
            options |= 4;
        }
        // Three name letters and one options digit, which is the 4-character tail that loadRecords
        // reads back at positions 63 to 67. The options stay below 8, so they fit in one digit.
        records[9] = nameA + nameB + nameC + options;
        try {
            recordStore = RecordStore.openRecordStore("mu", true);
            // A new store has no record 1 yet for setRecord to overwrite. createRecords adds it,
            // and loadRecords then refills records from it.
            if (recordStore.getNumRecords() == 0) {
                createRecords();
                loadRecords();
            }
            recordText = "";
            // Joins the ten parts into one string: 9 * 7 + 4 = 67 characters with the default
            // entries.
            for (int i = 0; i < 10; i++) {
                recordText = recordText + records[i];
            }
            byte[] bytes = recordText.getBytes();
            recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // Failures to open or write the store are ignored, so the game keeps running with its
            // in-memory records.
            ex.getMessage();
        }
    }

    /**
     * Opening with create set to false fails when no store exists. The catch then leaves records
     * as they were, and callers test records[0] for null to detect this.
     */
    public void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("mu", false);
            byte[] record = recordStore.getRecord(1);
            recordText = new String(record);
            for (int i = 0; i < 9; i++) {
                // Fixed 7-character slices: entry i covers characters 7 * i up to 7 * i + 7.
                records[i] = recordText.substring(7 * i, 7 * (i + 1));
            }
            records[9] = recordText.substring(63, 67);
            recordStore.closeRecordStore();
            // The fourth character of records[9] is the options digit, and its bits restore sound,
            // vibrate and hard mode.
            int options = Integer.parseInt(records[9].substring(3, 4));
            if ((options & 1) != 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            if ((options & 2) != 0) {
                vibrateOn = true;
            } else {
                vibrateOn = false;
            }
            if ((options & 4) != 0) {
                hardMode = true;
                return;
            }
            hardMode = false;
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Adds record 1 with nine "0000000" entries and a blank name with options 0. It appends to
     * recordText, so the record has the intended 67 characters only when recordText starts empty,
     * as init leaves it.
     */
    public void createRecords() {
        String emptyEntry = "0000000";
        String emptyOptions = "   0";
        try {
            recordStore = RecordStore.openRecordStore("mu", true);
            for (int i = 0; i < 9; i++) {
                recordText = recordText + emptyEntry;
            }
            recordText = recordText + emptyOptions;
            byte[] bytes = recordText.getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    public void enterTaunt(Graphics graphics) {
        screen = SCREEN_TAUNT;
    }

    /**
     * Shown after the tenth win. The line depends on the player's kind, and any key moves on to
     * the next enemy.
     */
    public void drawTaunt(Graphics graphics) {
        if (currentKey != 0) {
            clearScreenDark(graphics);
            screen = SCREEN_NEXT_ENEMY_INIT;
            return;
        }
        clearScreenDark(graphics);
        if (player.kind == 0) {
            drawCenterTextColored(graphics, texts[38], 60, 50, 16777215);
            drawCenterTextColored(graphics, texts[39], 60, 70, 16777215);
        } else if (player.kind == 1) {
            drawCenterTextColored(graphics, texts[40], 60, 60, 16777215);
        } else {
            drawCenterTextColored(graphics, texts[41], 60, 60, 16777215);
        }
    }

    public void enterVictory(Graphics graphics) {
        screen = SCREEN_VICTORY;
    }

    /**
     * Shown once stage reaches 20. Any key moves on to the result screen, where the run can enter
     * the ranking.
     */
    public void drawVictory(Graphics graphics) {
        if (currentKey != 0) {
            clearScreenDark(graphics);
            screen = SCREEN_GAME_OVER;
            return;
        }
        clearScreenDark(graphics);
        drawCenterTextColored(graphics, texts[37], 60, 60, 16777215);
    }

    /**
     * Resets the run and restarts the frame counter that drawLogo uses as its clock.
     */
    public void enterLogo(Graphics graphics) {
        loadLogo();
        screen = SCREEN_LOGO;
        paused = false;
        stage = 0;
        score = 0;
        frame = 0;
    }

    /**
     * Ticks 0 to 15 show one picture on white, ticks 16 to 30 a composite on white, and later
     * ticks a picture on black. Keys are ignored until tick 31, about 3.9 s at 125 ms per tick.
     * drawImageClip places these at raw canvas coordinates.
     */
    public void drawLogo(Graphics graphics) {
        if (currentKey != 0 && frame > 30) {
            clearScreenDark(graphics);
            logoImg = null;
            screen = SCREEN_TITLE_INIT;
            collectGarbage();
            return;
        }
        if (frame > 30) {
            clearScreenDark(graphics);
            drawImageClip(graphics, logoImg, 28, 20, 0, 0, 72, 56);
            drawImageClip(graphics, logoImg, 68, 74, 73, 9, 56, 8);
            drawImageClip(graphics, logoImg, 38, 90, 73, 0, 56, 8);
            drawImageClip(graphics, logoImg, 6, 100, 0, 184, 115, 8);
        } else if (frame > 15) {
            clearScreenLight(graphics);
            drawImageClip(graphics, logoImg, 4, 10, 0, 124, 49, 51);
            drawImageClip(graphics, logoImg, 4, 71, 49, 160, 70, 11);
            drawImageClip(graphics, logoImg, 74, 53, 49, 124, 47, 36);
            drawImageClip(graphics, logoImg, 44, 92, 49, 171, 74, 13);
        } else {
            clearScreenLight(graphics);
            drawImageClip(graphics, logoImg, 4, 30, 0, 56, 120, 68);
        }
        frame++;
    }

    /**
     * Starts the story at page 0.
     */
    public void enterStory(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_STORY;
    }

    /**
     * Up and down turn through the four pages and stop at the first and last instead of wrapping.
     * Soft right returns to the help menu.
     */
    public void drawStory(Graphics graphics) {
        if (currentKey != 0) {
            switch (currentKey) {
                case KEY_SOFT_RIGHT:
                    clearScreenDark(graphics);
                    screen = SCREEN_HELP_INIT;
                    return;
                case KEY_DOWN:
                case KEY_8:
                    if (cursor != 3) {
                        cursor++;
                    }
                    if (cursor > 3) {
                        cursor = 0;
                    }
                    break;
                case KEY_UP:
                case KEY_2:
                    if (cursor != 0) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        clearScreenDark(graphics);
        if (cursor == 0) {
            drawCenterTextColored(graphics, introText[0], 60, 14, 16777215);
            drawCenterTextColored(graphics, introText[1], 60, 39, 16777215);
            drawCenterTextColored(graphics, introText[2], 60, 65, 16777215);
            drawCenterTextColored(graphics, introText[3], 60, 90, 16777215);
        }
        if (cursor == 1) {
            drawCenterTextColored(graphics, introText[4], 60, 14, 16777215);
            drawCenterTextColored(graphics, introText[5], 60, 33, 16777215);
            drawCenterTextColored(graphics, introText[6], 60, 52, 16777215);
            drawCenterTextColored(graphics, introText[7], 60, 71, 16777215);
            drawCenterTextColored(graphics, introText[8], 60, 90, 16777215);
        }
        if (cursor == 2) {
            drawCenterTextColored(graphics, introText[9], 60, 14, 16777215);
            drawCenterTextColored(graphics, introText[10], 60, 52, 16777215);
            drawCenterTextColored(graphics, introText[11], 60, 90, 16777215);
        }
        if (cursor == 3) {
            drawCenterTextColored(graphics, introText[12], 60, 14, 16777215);
            drawCenterTextColored(graphics, introText[13], 60, 33, 16777215);
            drawCenterTextColored(graphics, introText[14], 60, 52, 16777215);
            drawCenterTextColored(graphics, introText[15], 60, 71, 16777215);
            drawCenterTextColored(graphics, introText[16], 60, 90, 16777215);
        }
        drawFrame(graphics);
        // A down arrow is drawn when a later page exists, and an up arrow when an earlier one
        // exists.
        if (cursor != 3) {
            drawArrowIcon(graphics, 57, 113, 1);
        }
        if (cursor != 0) {
            drawArrowIcon(graphics, 57, 5, 2);
        }
    }

    /**
     * Starts the help menu on its first item.
     */
    public void enterHelp(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_HELP;
    }

    /**
     * Three items that wrap in both directions: controls (practice), story and about. Confirming
     * with soft left or 5 opens the chosen screen's _INIT id.
     */
    public void drawHelp(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                screen = SCREEN_TITLE_INIT;
                return;
            case KEY_SOFT_LEFT:
            case KEY_5:
                clearScreenDark(graphics);
                switch (cursor) {
                    case 0:
                        screen = SCREEN_PRACTICE_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 1:
                        screen = SCREEN_STORY_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 2:
                        screen = SCREEN_ABOUT_INIT;
                        clearScreenDark(graphics);
                        break;
                    default:
                        break;
                }
                return;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String controls = texts[34];
        if (cursor == 0) {
            drawCenterTextColored(graphics, controls, 60, menuYs3[0], 16711680);
        } else {
            drawCenterText(graphics, controls, 60, menuYs3[0]);
        }
        String story = texts[4];
        if (cursor == 1) {
            drawCenterTextColored(graphics, story, 60, menuYs3[1], 16711680);
        } else {
            drawCenterText(graphics, story, 60, menuYs3[1]);
        }
        String about = texts[6];
        if (cursor == 2) {
            drawCenterTextColored(graphics, about, 60, menuYs3[2], 16711680);
        } else {
            drawCenterText(graphics, about, 60, menuYs3[2]);
        }
        drawArrowIcon(graphics, 18, menuYs3[cursor] + 4, 0);
        drawFrame(graphics);
    }

    public void enterAbout(Graphics graphics) {
        screen = SCREEN_ABOUT;
    }

    /**
     * A static text page. Only soft right leaves it.
     */
    public void drawAbout(Graphics graphics) {
        if (currentKey == KEY_SOFT_RIGHT) {
            screen = SCREEN_HELP_INIT;
            clearScreenDark(graphics);
            return;
        }
        clearScreenDark(graphics);
        drawCenterTextColored(graphics, "Game Studio", 60, 10, 16777215);
        drawSmallCentered(graphics, "service@studio", 60, 35, 16777215);
        drawSmallCentered(graphics, ".example", 75, 50, 16777215);
        drawSmallCentered(graphics, "www.studio", 60, 70, 16777215);
        drawSmallCentered(graphics, ".example", 75, 85, 16777215);
        drawSmallCentered(graphics, "000-00000000", 60, 105, 16777215);
        drawFrame(graphics);
    }

    /**
     * Loads arrow.png and menu.png, which drawFrame and the menu pointers need, and resets the
     * run's stage, score and pause state.
     */
    public void enterTitle(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_TITLE;
        loadArrow();
        loadMenu();
        paused = false;
        stage = 0;
        score = 0;
        frame = 0;
    }

    /**
     * Five items that wrap in both directions: start, settings, help, ranking and exit. Exit
     * releases the images and actors before SCREEN_EXIT, whose next paint shuts the application
     * down.
     */
    public void drawTitle(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_LEFT:
            case KEY_5:
                clearScreenDark(graphics);
                switch (cursor) {
                    case 0:
                        screen = SCREEN_START_MENU_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 1:
                        screen = SCREEN_SETTINGS_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 2:
                        screen = SCREEN_HELP_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 3:
                        screen = SCREEN_RANKING_INIT;
                        // The ranking screen loads an image in its setup, so a loading notice is
                        // drawn first.
                        drawLoading(graphics);
                        break;
                    case 4:
                        clearScreenDark(graphics);
                        releaseSprites(graphics);
                        arrowImg = null;
                        player = null;
                        enemy = null;
                        spark = null;
                        burst = null;
                        shotA = null;
                        shotB = null;
                        shotC = null;
                        shotD = null;
                        shotE = null;
                        shotF = null;
                        collectGarbage();
                        screen = SCREEN_EXIT;
                        return;
                    default:
                        break;
                }
                return;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 4) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String start = texts[1];
        if (cursor == 0) {
            drawCenterTextColored(graphics, start, 60, menuYs5[0], 16711680);
        } else {
            drawCenterText(graphics, start, 60, menuYs5[0]);
        }
        String settings = texts[42];
        if (cursor == 1) {
            drawCenterTextColored(graphics, settings, 60, menuYs5[1], 16711680);
        } else {
            drawCenterText(graphics, settings, 60, menuYs5[1]);
        }
        String help = texts[43];
        if (cursor == 2) {
            drawCenterTextColored(graphics, help, 60, menuYs5[2], 16711680);
        } else {
            drawCenterText(graphics, help, 60, menuYs5[2]);
        }
        String ranking = texts[2];
        if (cursor == 3) {
            drawCenterTextColored(graphics, ranking, 60, menuYs5[3], 16711680);
        } else {
            drawCenterText(graphics, ranking, 60, menuYs5[3]);
        }
        String exit = texts[44];
        if (cursor == 4) {
            drawCenterTextColored(graphics, exit, 60, menuYs5[4], 16711680);
        } else {
            drawCenterText(graphics, exit, 60, menuYs5[4]);
        }
        drawArrowIcon(graphics, 18, menuYs5[cursor] + 4, 0);
        drawFrame(graphics);
    }

    /**
     * Draws the double border around the play area and then the four corner pieces. Each piece is
     * drawn by clipping to its corner and shifting menu.png by that piece's cornerRects origin.
     */
    public void drawFrame(Graphics graphics) {
        graphics.setClip(offsetX, offsetY, 120, 128);
        graphics.setColor(10510336);
        graphics.drawRect(offsetX, offsetY, 119, 127);
        graphics.drawRect(offsetX + 2, offsetY + 2, 115, 123);
        graphics.setClip(offsetX, offsetY, 21, 30);
        graphics.drawImage(menuImg, offsetX - cornerRects[0][0], offsetY - cornerRects[0][1], 16 | 4);
        graphics.setClip(99 + offsetX, offsetY, 21, 30);
        graphics.drawImage(menuImg, 99 - cornerRects[1][0] + offsetX, offsetY - cornerRects[1][1], 16 | 4);
        graphics.setClip(offsetX, 98 + offsetY, 21, 30);
        graphics.drawImage(menuImg, offsetX - cornerRects[2][0], 98 - cornerRects[2][1] + offsetY, 16 | 4);
        graphics.setClip(99 + offsetX, 98 + offsetY, 21, 30);
        graphics.drawImage(menuImg, 99 - cornerRects[3][0] + offsetX, 98 - cornerRects[3][1] + offsetY, 16 | 4);
    }

    /**
     * Starts the menu on its first item.
     */
    public void enterStartMenu(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_START_MENU;
    }

    /**
     * Two items: new game and continue. Continue appears and can be selected only when savedKind
     * is 0 or more, which holds once a battle has started in this session.
     */
    public void drawStartMenu(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                screen = SCREEN_TITLE_INIT;
                return;
            case KEY_SOFT_LEFT:
            case KEY_5:
                switch (cursor) {
                    case 0:
                        screen = SCREEN_CLASS_INIT;
                        clearScreenDark(graphics);
                        break;
                    case 1:
                        // Continue skips the kind select and the shop. resuming makes enterBattle
                        // restore the snapshot, and continuedGame keeps the resumed run out of the
                        // ranking.
                        drawLoading(graphics);
                        screen = SCREEN_BATTLE_INIT;
                        resuming = true;
                        continuedGame = true;
                        break;
                    default:
                        break;
                }
                return;
            case KEY_DOWN:
            case KEY_8:
                if (savedKind >= 0) {
                    cursor++;
                    if (cursor > 1) {
                        cursor = 0;
                    }
                }
                break;
            case KEY_UP:
            case KEY_2:
                if (savedKind >= 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 1;
                    }
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String newGame = texts[8];
        if (cursor == 0) {
            drawCenterTextColored(graphics, newGame, 60, 50, 16711680);
        } else {
            drawCenterText(graphics, newGame, 60, 50);
        }
        if (savedKind >= 0) {
            String continueGame = texts[9];
            if (cursor == 1) {
                drawCenterTextColored(graphics, continueGame, 60, 70, 16711680);
            } else {
                drawCenterText(graphics, continueGame, 60, 70);
            }
        }
        drawArrowIcon(graphics, 13, arrowYs[cursor] + 7, 0);
        drawFrame(graphics);
    }

    /**
     * Clears the player's kind and loads the tile image.
     */
    public void enterKindSelect(Graphics graphics) {
        cursor = 0;
        player.kind = -1;
        screen = SCREEN_CLASS;
        loadSelect();
    }

    /**
     * The three kind tiles wrap in both directions. Confirming sets player.kind from the cursor,
     * frees the tile image and opens the shop.
     */
    public void drawKindSelect(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                screen = SCREEN_START_MENU_INIT;
                return;
            case KEY_SOFT_LEFT:
            case KEY_5:
                switch (cursor) {
                    case 0:
                        player.kind = 0;
                        break;
                    case 1:
                        player.kind = 1;
                        break;
                    case 2:
                        player.kind = 2;
                        break;
                    default:
                        break;
                }
                screen = SCREEN_SHOP_INIT;
                selectImg = null;
                collectGarbage();
                clearScreenDark(graphics);
                return;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        graphics.setClip(10 + offsetX, 4 + offsetY, selectIcons[0][2], selectIcons[0][3]);
        graphics.drawImage(selectImg, 10 - selectIcons[0][0] + offsetX, 4 - selectIcons[0][1] + offsetY, 16 | 4);
        graphics.setClip(70 + offsetX, 44 + offsetY, selectIcons[1][2], selectIcons[1][3]);
        graphics.drawImage(selectImg, 70 - selectIcons[1][0] + offsetX, 44 - selectIcons[1][1] + offsetY, 16 | 4);
        graphics.setClip(10 + offsetX, 84 + offsetY, selectIcons[2][2], selectIcons[2][3]);
        graphics.drawImage(selectImg, 10 - selectIcons[2][0] + offsetX, 84 - selectIcons[2][1] + offsetY, 16 | 4);
        graphics.setClip(0, 0, getWidth(), getHeight());
        drawCenterText(graphics, texts[10], 75, 18);
        drawCenterText(graphics, texts[11], 35, 58);
        drawCenterText(graphics, texts[12], 75, 98);
        // Clips to a 41-pixel square so the 40-pixel outline's right and bottom edges stay
        // visible.
        graphics.setClip(selectXs[cursor] + offsetX, 4 + cursor * 40 + offsetY, 41, 41);
        graphics.setColor(16711680);
        graphics.drawRect(selectXs[cursor] + offsetX, 4 + cursor * 40 + offsetY, 40, 40);
        drawFrame(graphics);
    }

    /**
     * Clears the three letters and sets nameIndex to 1, meaning no letter has been picked yet.
     */
    public void enterNameEntry(Graphics graphics) {
        cursor = 0;
        nameIndex = 1;
        nameA = " ";
        nameB = " ";
        nameC = " ";
        screen = SCREEN_NAME;
    }

    /**
     * Arrows move through the 4 by 9 letter grid, 5 adds the highlighted letter, 0 or soft right
     * removes the last one, and soft left stores the entry and returns to the splash screen.
     */
    public void drawNameEntry(Graphics graphics) {
        switch (currentKey) {
            // Clears the slot just before nameIndex: at index 2 only nameA is set, so it is the
            // one removed.
            case KEY_SOFT_RIGHT:
            case KEY_0:
                switch (nameIndex) {
                    case 2:
                        nameA = " ";
                        break;
                    case 3:
                        nameB = " ";
                        break;
                    case 4:
                        nameC = " ";
                        break;
                    default:
                        break;
                }
                if (nameIndex > 1) {
                    nameIndex--;
                }
                break;
            case KEY_SOFT_LEFT:
                {
                    clearScreenDark(graphics);
                    // The ranked total is stage * 1000 + score, with the score padded to 5 digits
                    // and the stage to 2. Stage 3 with score 450 gives "03450" followed by "03".
                    int total = stage * 1000 + score;
                    String name = nameA + nameB + nameC;
                    String stageText;
                    if (stage / 10 >= 1) {
                        stageText = "" + stage;
                    } else {
                        stageText = "0" + stage;
                    }
                    // With no letter picked, the name defaults to a tag for the player's kind.
                    if (nameIndex == 1) {
                        if (player.kind == 0) {
                            name = "KNT";
                        }
                        if (player.kind == 1) {
                            name = "ELF";
                        }
                        if (player.kind == 2) {
                            name = "WIZ";
                        }
                    }
                    String scoreText;
                    if (total / 10000 >= 1) {
                        scoreText = Integer.toString(total);
                    } else if (total / 1000 >= 1) {
                        scoreText = "0" + Integer.toString(total);
                    } else if (total / 100 >= 1) {
                        scoreText = "00" + Integer.toString(total);
                    } else {
                        scoreText = "000" + Integer.toString(total);
                    }
                    String entry = name + scoreText + stageText;
                    records[saveSlot] = entry;
                    screen = SCREEN_SPLASH;
                    saveRecords();
                    break;
                }
            // Wraps inside the row: from column 8 (cursor 8) the step to 9 lands on a multiple of
            // 9, so it goes back to 0.
            case KEY_RIGHT:
            case KEY_6:
                cursor++;
                if (cursor % 9 == 0) {
                    cursor -= 9;
                }
                break;
            // Wraps inside the row: from 0 the step to -1 adds 9 to reach 8, and from 9 the step
            // to 8 (column 8 of the row above) adds 9 to reach 17.
            case KEY_LEFT:
            case KEY_4:
                cursor--;
                if (cursor % 9 != 8 && cursor >= 0) {
                    break;
                }
                cursor += 9;
                break;
            // Wraps down from the last row: 27 + 9 = 36 lies in row 4, so 36 is subtracted to
            // reach 0.
            case KEY_DOWN:
            case KEY_8:
                cursor += 9;
                if (cursor / 9 > 3) {
                    cursor -= 36;
                }
                break;
            // Java integer division rounds toward zero, so the row test alone cannot catch -4
            // (from 5). The cursor >= 0 test does, and adding 36 gives 32.
            case KEY_UP:
            case KEY_2:
                cursor -= 9;
                if (cursor / 9 >= 0 && cursor >= 0) {
                    break;
                }
                cursor += 36;
                break;
            case KEY_5:
                pickedChar = letterGrid[cursor / 9][cursor % 9];
                if (nameIndex == 1) {
                    nameA = pickedChar;
                } else if (nameIndex == 2) {
                    nameB = pickedChar;
                } else if (nameIndex == 3) {
                    nameC = pickedChar;
                }
                if (nameIndex < 4) {
                    nameIndex++;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        drawCenterText(graphics, nameA, 40, 25);
        graphics.drawLine(39, 41, 49, 41);
        drawCenterText(graphics, nameB, 55, 25);
        graphics.drawLine(54, 41, 64, 41);
        drawCenterText(graphics, nameC, 70, 25);
        graphics.drawLine(69, 41, 79, 41);
        // Draws all 36 letters at 11-pixel columns and 12-pixel rows, with the highlighted one in
        // red.
        for (int i = 0; i < 36; i++) {
            String letter = letterGrid[i / 9][i % 9];
            if (i == cursor) {
                drawCenterTextColored(graphics, letter, 12 + 11 * (i % 9), 50 + 12 * (i / 9), 16711680);
            } else {
                drawCenterText(graphics, letter, 12 + 11 * (i % 9), 50 + 12 * (i / 9));
            }
        }
    }

    /**
     * Creates the store first when the records were never loaded, and loads effect.png for the
     * kind portraits.
     */
    public void enterRanking(Graphics graphics) {
        screen = SCREEN_RANKING;
        cursor = 0;
        if (records[0] == null) {
            saveRecords();
        }
        loadEffect();
    }

    /**
     * Left and right cycle through the three kinds' pages. Page cursor shows entries 3 * cursor to
     * 3 * cursor + 2, each split into its first five characters and the rest. Soft right frees
     * effect.png and returns to the title.
     */
    public void drawRanking(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                screen = SCREEN_TITLE_INIT;
                effectImg = null;
                collectGarbage();
                return;
            case KEY_RIGHT:
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                }
                break;
            case KEY_LEFT:
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        if (cursor == 0) {
            drawCenterText(graphics, texts[10], 75, 17);
        } else if (cursor == 1) {
            drawCenterText(graphics, texts[11], 75, 17);
        } else {
            drawCenterText(graphics, texts[12], 75, 17);
        }
        drawSmallText(graphics, "1\u3002:", 5, 45);
        drawSmallText(graphics, records[3 * cursor].substring(0, 5), 43, 45);
        drawSmallText(graphics, records[3 * cursor].substring(5), 100, 45);
        drawSmallText(graphics, "2\u3002:", 5, 70);
        drawSmallText(graphics, records[3 * cursor + 1].substring(0, 5), 43, 70);
        drawSmallText(graphics, records[3 * cursor + 1].substring(5), 100, 70);
        drawSmallText(graphics, "3\u3002:", 5, 95);
        drawSmallText(graphics, records[3 * cursor + 2].substring(0, 5), 43, 95);
        drawSmallText(graphics, records[3 * cursor + 2].substring(5), 100, 95);
        // Draws the kind portrait from hudIcons rows 0 to 2, matching the page's kind.
        graphics.setClip(20 + offsetX, 15 + offsetY, hudIcons[cursor][2], hudIcons[cursor][3]);
        graphics.drawImage(effectImg, 20 - hudIcons[cursor][0] + offsetX, 15 - hudIcons[cursor][1] + offsetY, 16 | 4);
        drawFrame(graphics);
    }

    /**
     * The same screen serves the title and the pause menu, and the paused flag tells drawSettings
     * which one it came from.
     */
    public void enterSettings(Graphics graphics) {
        screen = SCREEN_SETTINGS;
    }

    /**
     * From the title, key 1 toggles the difficulty and leaving saves the options. From the pause
     * menu the difficulty is neither shown nor changed, and leaving returns to the pause menu
     * without saving.
     */
    public void drawSettings(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                if (paused) {
                    screen = SCREEN_PAUSE_INIT;
                } else {
                    screen = SCREEN_TITLE_INIT;
                    saveRecords();
                }
                clearScreenDark(graphics);
                return;
            case KEY_1:
                if (!paused) {
                    hardMode = !hardMode;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        if (!paused) {
            drawCenterTextColored(graphics, "1:" + texts[31], 40, 40, 16777215);
            String level;
            if (hardMode) {
                level = texts[33];
            } else {
                level = texts[32];
            }
            drawCenterTextColored(graphics, level, 70, 65, 16777215);
        }
        drawFrame(graphics);
    }

    /**
     * On stage 0 it starts a run: 60 gold, no points, zeroed snapshot values and the first enemy
     * rolled now. On later stages the shop opens only when the gold option was chosen; otherwise
     * the next battle starts at once.
     */
    public void enterShop(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_SHOP;
        if (stage == 0) {
            player.gold = 60;
            player.team = 0;
            player.vitality = 0;
            player.strength = 0;
            player.toughness = 0;
            player.skill = 0;
            player.spirit = 0;
            player.ammo = 0;
            savedVit = 0;
            savedStr = 0;
            savedDef = 0;
            savedSkill = 0;
            savedSpirit = 0;
            savedAmmo = 0;
            setupEnemy(graphics);
            return;
        }
        // Clears the request so the next visit needs a new one.
        if (upgraded) {
            upgraded = false;
        } else {
            screen = SCREEN_BATTLE_INIT;
        }
    }

    /**
     * Rolls the next enemy: a random row of the current tier, with stats computed as base plus
     * points. A tier 1 roll of row 0 gives a knight with 40 + 5 = 45 hp, attack 3, mp 30 and power
     * 20.
     */
    public void setupEnemy(Graphics graphics) {
        enemy.team = 1;
        enemy.facing = 1;
        enemy.vitality = 0;
        enemy.strength = 0;
        enemy.toughness = 0;
        enemy.skill = 0;
        enemy.spirit = 0;
        enemy.ammo = 0;
        enemy.gold = 0;
        // Random.nextInt() can be negative, and so can its remainder, so the sign is dropped to
        // keep row between 0 and 8.
        int row = random.nextInt() % 9;
        if (row < 0) {
            row = -row;
        }
        // With stage at most 19 here, tier is 0 to 3, or 1 to 4 in hard mode. All five rows of
        // stageStats are reachable.
        int tier = stage / 5;
        if (hardMode) {
            tier++;
        }
        enemy.vitality = stageStats[tier][row][0];
        enemy.strength = stageStats[tier][row][1];
        enemy.toughness = stageStats[tier][row][2];
        enemy.skill = stageStats[tier][row][3];
        enemy.spirit = stageStats[tier][row][4];
        enemy.ammo = stageStats[tier][row][5];
        enemy.kind = stageStats[tier][row][6];
        pattern = stageStats[tier][row][7];
        // Max hp and mp are fixed at the starting values, which enterBattle uses to refill the
        // enemy on Continue.
        enemy.hp = baseStats[enemy.kind][0] + enemy.vitality;
        enemy.attack = baseStats[enemy.kind][1] + enemy.strength;
        enemy.defense = baseStats[enemy.kind][2] + enemy.toughness;
        enemy.skillPower = baseStats[enemy.kind][3] + enemy.skill;
        enemy.mp = baseStats[enemy.kind][4] + enemy.spirit;
        enemy.power = baseStats[enemy.kind][5] + enemy.ammo;
        enemy.maxHp = enemy.hp;
        enemy.maxMp = enemy.mp;
    }

    public void drawShop(Graphics graphics) {
        // Held left/right keys buy or refund upgrade points
        switch (heldKey) {
            case KEY_RIGHT:
            case KEY_6:
                switch (cursor) {
                    case 0:
                        // A purchase needs enough gold and keeps base plus points below 92 for hp,
                        // mp and power, or below 10 for attack, defense and skill, matching the
                        // bar scales drawn below.
                        if (player.gold >= upgradeCost[player.kind][0] && baseStats[player.kind][0] + player.vitality < 92) {
                            player.vitality++;
                            player.gold -= upgradeCost[player.kind][0];
                        }
                        break;
                    case 1:
                        if (player.gold >= upgradeCost[player.kind][1] && baseStats[player.kind][1] + player.strength < 10) {
                            player.strength++;
                            player.gold -= upgradeCost[player.kind][1];
                        }
                        break;
                    case 2:
                        if (player.gold >= upgradeCost[player.kind][2] && baseStats[player.kind][2] + player.toughness < 10) {
                            player.toughness++;
                            player.gold -= upgradeCost[player.kind][2];
                        }
                        break;
                    case 3:
                        if (player.gold >= upgradeCost[player.kind][3] && baseStats[player.kind][3] + player.skill < 10) {
                            player.skill++;
                            player.gold -= upgradeCost[player.kind][3];
                        }
                        break;
                    case 4:
                        if (player.gold >= upgradeCost[player.kind][4] && baseStats[player.kind][4] + player.spirit < 92) {
                            player.spirit++;
                            player.gold -= upgradeCost[player.kind][4];
                        }
                        break;
                    case 5:
                        if (player.gold >= upgradeCost[player.kind][5] && baseStats[player.kind][5] + player.ammo < 92) {
                            player.ammo++;
                            player.gold -= upgradeCost[player.kind][5];
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Refunds stop at the snapshot values, so only points bought since the last battle
            // began can be sold back.
            case KEY_LEFT:
            case KEY_4:
                switch (cursor) {
                    case 0:
                        if (player.vitality > savedVit) {
                            player.vitality--;
                            player.gold += upgradeCost[player.kind][0];
                        }
                        break;
                    case 1:
                        if (player.strength > savedStr) {
                            player.strength--;
                            player.gold += upgradeCost[player.kind][1];
                        }
                        break;
                    case 2:
                        if (player.toughness > savedDef) {
                            player.toughness--;
                            player.gold += upgradeCost[player.kind][2];
                        }
                        break;
                    case 3:
                        if (player.skill > savedSkill) {
                            player.skill--;
                            player.gold += upgradeCost[player.kind][3];
                        }
                        break;
                    case 4:
                        if (player.spirit > savedSpirit) {
                            player.spirit--;
                            player.gold += upgradeCost[player.kind][4];
                        }
                        break;
                    case 5:
                        if (player.ammo > savedAmmo) {
                            player.ammo--;
                            player.gold += upgradeCost[player.kind][5];
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Up and down cycle through seven rows, the six stats plus the start-battle row at 6, and
        // only that row accepts confirmation. Soft right returns to the kind select only before
        // the first battle.
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                if (stage == 0) {
                    clearScreenDark(graphics);
                    screen = SCREEN_CLASS_INIT;
                    return;
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_5:
                if (cursor == 6) {
                    drawLoading(graphics);
                    screen = SCREEN_BATTLE_INIT;
                    arrowImg = null;
                    menuImg = null;
                    collectGarbage();
                    return;
                }
                break;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 6) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 6;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String label = "";
        switch (cursor) {
            case 0:
                label = texts[14];
                break;
            case 1:
                label = texts[15];
                break;
            case 2:
                label = texts[16];
                break;
            case 3:
                label = texts[17];
                break;
            case 4:
                label = texts[18];
                break;
            case 5:
                label = texts[19];
                break;
            case 6:
                label = " ";
                break;
            default:
                break;
        }
        drawCenterText(graphics, label, 80, 0);
        String enter = texts[20];
        if (cursor == 6) {
            drawCenterTextColored(graphics, enter, 80, 0, 16711680);
        }
        drawCenterText(graphics, texts[13], 10, 0);
        drawSmallRight(graphics, "" + player.gold, 40, 1);
        drawSmallCentered(graphics, "" + player.vitality, 46, 28, 16777215);
        drawSmallCentered(graphics, "" + player.strength, 46, 45, 16777215);
        drawSmallCentered(graphics, "" + player.toughness, 46, 62, 16777215);
        drawSmallCentered(graphics, "" + player.skill, 46, 79, 16777215);
        drawSmallCentered(graphics, "" + player.spirit, 46, 96, 16777215);
        drawSmallCentered(graphics, "" + player.ammo, 46, 113, 16777215);
        // The cost column, read from upgradeCost for the player's kind.
        for (int i = 0; i < 6; i++) {
            drawSmallCentered(graphics, "" + upgradeCost[player.kind][i], 106, 22 + 17 * i, 16711680);
        }
        // An outline around each stat bar, red for the selected row.
        for (int i = 0; i < 6; i++) {
            int frameX = offsetX;
            int frameY = 25 + 17 * i + offsetY;
            int frameW = 93;
            int frameH = 3;
            graphics.setClip(frameX, frameY, frameW + 1, frameH + 1);
            if (i == cursor) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawRect(frameX, frameY, frameW, frameH);
        }
        // Each bar has a base part in blue and a purchased part in cyan. Hp, mp and power use 1 px
        // per point, while attack, defense and skill use 92 / 10 px per point, so strength 3 draws
        // 27 px.
        for (int i = 0; i < 6; i++) {
            int baseWidth;
            int bonusWidth;
            switch (i) {
                case 0:
                    baseWidth = baseStats[player.kind][0];
                    bonusWidth = player.vitality;
                    break;
                case 1:
                    baseWidth = baseStats[player.kind][1] * 92 / 10;
                    bonusWidth = player.strength * 92 / 10;
                    break;
                case 2:
                    baseWidth = baseStats[player.kind][2] * 92 / 10;
                    bonusWidth = player.toughness * 92 / 10;
                    break;
                case 3:
                    baseWidth = baseStats[player.kind][3] * 92 / 10;
                    bonusWidth = player.skill * 92 / 10;
                    break;
                case 4:
                    baseWidth = baseStats[player.kind][4];
                    bonusWidth = player.spirit;
                    break;
                case 5:
                    // An elf's arrows are folded into ammo at the first battle, so after that the
                    // whole count appears as purchased and the base part is 0.
                    if (player.kind == 1) {
                        baseWidth = 0;
                        if (stage == 0) {
                            baseWidth = 10;
                            bonusWidth = player.ammo;
                            break;
                        }
                        bonusWidth = player.ammo;
                        break;
                    }
                    baseWidth = baseStats[player.kind][5];
                    bonusWidth = player.ammo;
                    break;
                default:
                    baseWidth = 0;
                    bonusWidth = 0;
                    break;
            }
            int barX = 1 + offsetX;
            int barY = 26 + 17 * i + offsetY;
            int barH = 2;
            graphics.setClip(barX, barY, baseWidth + 1, barH + 1);
            graphics.setColor(255);
            graphics.fillRect(barX, barY, baseWidth, barH);
            int bonusX = barX + baseWidth;
            graphics.setClip(bonusX, barY, bonusWidth, barH + 1);
            graphics.setColor(65535);
            graphics.fillRect(bonusX, barY, bonusWidth, barH);
        }
    }

    /**
     * Loads the pointer image, which enterBattle releases.
     */
    public void enterPause(Graphics graphics) {
        cursor = 0;
        screen = SCREEN_PAUSE;
        loadArrow();
    }

    /**
     * Resume and soft right flip paused back and go to SCREEN_BATTLE directly, without the setup,
     * so the fight continues unchanged. Leaving releases the battle images and returns to the
     * title.
     */
    public void drawPause(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_RIGHT:
                clearScreenDark(graphics);
                screen = SCREEN_BATTLE;
                paused = !paused;
                return;
            case KEY_SOFT_LEFT:
            case KEY_5:
                clearScreenDark(graphics);
                switch (cursor) {
                    case 0:
                        screen = SCREEN_SKILLS_INIT;
                        drawLoading(graphics);
                        break;
                    case 1:
                        clearScreenDark(graphics);
                        screen = SCREEN_BATTLE;
                        paused = !paused;
                        break;
                    case 2:
                        screen = SCREEN_TITLE_INIT;
                        clearScreenDark(graphics);
                        releaseSprites(graphics);
                        arrowImg = null;
                        collectGarbage();
                        continuedGame = false;
                        break;
                    default:
                        break;
                }
                return;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String controls = texts[34];
        if (cursor == 0) {
            drawCenterTextColored(graphics, controls, 60, 40, 16711680);
        } else {
            drawCenterText(graphics, controls, 60, 40);
        }
        String resume = texts[45];
        if (cursor == 1) {
            drawCenterTextColored(graphics, resume, 60, 60, 16711680);
        } else {
            drawCenterText(graphics, resume, 60, 60);
        }
        String leave = texts[46];
        if (cursor == 2) {
            drawCenterTextColored(graphics, leave, 60, 80, 16711680);
        } else {
            drawCenterText(graphics, leave, 60, 80);
        }
        drawArrowIcon(graphics, 12, optionYs[cursor] + 3, 0);
    }

    /**
     * Soft left returns to the title and, unless the run was continued, inserts the total into the
     * kind's three rankings. Other ticks draw the game-over text and the total.
     */
    public void drawResult(Graphics graphics) {
        if (currentKey == KEY_SOFT_LEFT) {
            clearScreenDark(graphics);
            screen = SCREEN_TITLE_INIT;
            releaseSprites(graphics);
            collectGarbage();
            if (!continuedGame) {
                for (int i = 0; i < 3; i++) {
                    // Compares against the 5-digit score part of each ranked entry, from best to
                    // worst, and uses the first one beaten.
                    int best = Integer.parseInt(records[player.kind * 3 + i].substring(0, 5));
                    if (stage * 1000 + score > best) {
                        saveSlot = player.kind * 3 + i;
                        // Shifts the lower entries down by one and drops the last. With rankings
                        // 5000, 3000 and 1000, a total of 4000 takes slot 1, 3000 moves to slot 2
                        // and 1000 is dropped.
                        if (i == 0) {
                            records[saveSlot + 2] = records[saveSlot + 1];
                            records[saveSlot + 1] = records[saveSlot];
                        } else if (i == 1) {
                            records[saveSlot + 1] = records[saveSlot];
                        }
                        int total = stage * 1000 + score;
                        String stageText;
                        if (stage / 10 >= 1) {
                            stageText = "" + stage;
                        } else {
                            stageText = "0" + stage;
                        }
                        String scoreText;
                        if (total / 10000 >= 1) {
                            scoreText = Integer.toString(total);
                        } else if (total / 1000 >= 1) {
                            scoreText = "0" + Integer.toString(total);
                        } else if (total / 100 >= 1) {
                            scoreText = "00" + Integer.toString(total);
                        } else {
                            scoreText = "000" + Integer.toString(total);
                        }
                        // Writes exactly 7 characters, which keeps the fixed layout that
                        // loadRecords slices.
                        records[saveSlot] = scoreText + stageText;
                        screen = SCREEN_TITLE_INIT;
                        saveRecords();
                        return;
                    }
                }
            }
            continuedGame = false;
            return;
        }
        clearScreenDark(graphics);
        drawCenterText(graphics, texts[35], 60, 45);
        drawCenterText(graphics, texts[36], 30, 70);
        // Recomputes the same total the ranking uses.
        int total = stage * 1000 + score;
        String totalText = "" + total;
        if (total == 0) {
            totalText = "0";
        }
        drawSmallRight(graphics, totalText, 98, 72);
    }

    /**
     * Builds a fresh avatar, dummy target and effect pool each time. The avatar gets 1000 mp and
     * 1000 arrows, so skills never fail for cost.
     */
    public void enterPractice(Graphics graphics) {
        avatar = new Actor();
        rival = new Actor();
        fxA = new Actor();
        fxB = new Actor();
        fxC = new Actor();
        fxD = new Actor();
        avatar.state = 0;
        avatar.x = 40;
        avatar.prevX = 40;
        avatar.y = 122;
        avatar.kind = 0;
        avatar.animFrame = 0;
        avatar.prevAnimFrame = -1;
        avatar.mp = 1000;
        avatar.hp = 10;
        avatar.maxMp = 1000;
        avatar.maxHp = 1000;
        avatar.ammo = 1000;
        avatar.bodyX = bodyBoxes[avatar.kind][0];
        avatar.bodyY = bodyBoxes[avatar.kind][1];
        avatar.bodyWidth = bodyBoxes[avatar.kind][2];
        avatar.bodyHeight = bodyBoxes[avatar.kind][3];
        avatar.facing = 0;
        avatar.team = 0;
        avatar.timer = 0;
        avatar.engaged = 0;
        avatar.buffTimer = 0;
        loadSprite(avatar);
        rival.x = 90;
        rival.y = 122;
        rival.kind = 1;
        rival.facing = 1;
        loadSprite(rival);
        // Four effect slots marked free (state -1) with team 3, so advanceAnim reads effectAnim
        // for them.
        fxA.state = -1;
        fxA.flags = 0;
        fxA.x = 0;
        fxA.y = 0;
        fxA.animFrame = -1;
        fxA.prevAnimFrame = -1;
        fxA.frameLeft = 0;
        fxA.animIndex = 0;
        fxA.team = 3;
        fxA.timer = 0;
        fxB.state = -1;
        fxB.flags = 0;
        fxB.x = 0;
        fxB.y = 0;
        fxB.animFrame = -1;
        fxB.prevAnimFrame = -1;
        fxB.frameLeft = 0;
        fxB.animIndex = 0;
        fxB.team = 3;
        fxB.timer = 0;
        fxC.state = -1;
        fxC.flags = 0;
        fxC.x = 0;
        fxC.y = 0;
        fxC.animFrame = -1;
        fxC.prevAnimFrame = -1;
        fxC.frameLeft = 0;
        fxC.animIndex = 0;
        fxC.team = 3;
        fxC.timer = 0;
        fxD.state = -1;
        fxD.flags = 0;
        fxD.x = 0;
        fxD.y = 0;
        fxD.animFrame = -1;
        fxD.prevAnimFrame = -1;
        fxD.frameLeft = 0;
        fxD.animIndex = 0;
        fxD.team = 3;
        fxD.timer = 0;
        screen = SCREEN_PRACTICE;
    }

    /**
     * Runs a reduced battle loop for one fighter: skill list, update, clamp, mp, buff, effects and
     * drawing. The rival is not drawn; it only anchors spawned effects and is the body the avatar
     * is pushed against.
     */
    public void drawPractice(Graphics graphics) {
        clearScreenDark(graphics);
        for (int i = 0; i < 6; i++) {
            drawSmallText(graphics, skillLabels[avatar.kind * 6 + i], 10, 15 * i);
        }
        // Keys reach the avatar because chooseAction returns currentKey for team 0 on this screen.
        updateActor(graphics, avatar, rival);
        if (avatar.x < 20) {
            avatar.x = 20;
        }
        if (avatar.x > 100) {
            avatar.x = 100;
        }
        regenMp(avatar);
        updateBuff(avatar);
        updateShot(graphics, fxA);
        updateShot(graphics, fxB);
        updateShot(graphics, fxC);
        updateShot(graphics, fxD);
        drawActors(graphics);
        // Soft left cycles knight, elf, wizard and loads the new sheet. The new kind starts over on
        // its standing row, since the old row's index may lie past the end of the new kind's.
        if (currentKey == KEY_SOFT_LEFT) {
            avatar.kind++;
            if (avatar.kind == 3) {
                avatar.kind = 0;
            }
            avatar.state = 0;
            avatar.animFrame = 0;
            avatar.prevAnimFrame = -1;
            avatar.sprite = null;
            loadSprite(avatar);
        }
        if (currentKey == KEY_SOFT_RIGHT) {
            clearScreenDark(graphics);
            avatar = null;
            rival = null;
            fxA = null;
            fxB = null;
            fxC = null;
            fxD = null;
            collectGarbage();
            if (paused) {
                screen = SCREEN_PAUSE_INIT;
                return;
            }
            screen = SCREEN_HELP_INIT;
        }
    }

    /**
     * Switches to the skill list at once.
     */
    public void enterSkills(Graphics graphics) {
        screen = SCREEN_SKILLS;
    }

    /**
     * Lists the player kind's six skill lines. Soft right returns only while paused, which is how
     * this screen is reached from the pause menu.
     */
    public void drawSkills(Graphics graphics) {
        clearScreenDark(graphics);
        for (int i = 0; i < 6; i++) {
            drawSmallText(graphics, skillLabels[player.kind * 6 + i], 20, 12 + 15 * i);
        }
        if (currentKey == KEY_SOFT_RIGHT && paused) {
            screen = SCREEN_PAUSE_INIT;
        }
    }

    /**
     * Rolls the next enemy now so its stats can be shown, and restarts frame for the bar
     * animation.
     */
    public void enterNextEnemy(Graphics graphics) {
        cursor = 0;
        loadEffect();
        screen = SCREEN_NEXT_ENEMY;
        // Calls setupEnemy, which rolls from the current stage, so the tier reflects the win that
        // just happened.
        setupEnemy(graphics);
        frame = 0;
    }

    /**
     * Two choices: fight on, which enters the shop setup and (with upgraded still false) goes
     * straight to battle, or take the accumulated gold and open the shop.
     */
    public void drawNextEnemy(Graphics graphics) {
        switch (currentKey) {
            case KEY_SOFT_LEFT:
            case KEY_5:
                switch (cursor) {
                    case 0:
                        screen = SCREEN_SHOP_INIT;
                        // Each skipped shop moves the payout one entry further along bonusGold.
                        bonusCount++;
                        break;
                    case 1:
                        screen = SCREEN_SHOP_INIT;
                        // Pays entries 0 to bonusCount inclusive; with bonusCount 0 that is only
                        // bonusGold[0], 5 gold.
                        for (int i = 0; i <= bonusCount; i++) {
                            player.gold += bonusGold[i];
                        }
                        bonusCount = 0;
                        upgraded = true;
                        break;
                    default:
                        break;
                }
                clearScreenDark(graphics);
                effectImg = null;
                collectGarbage();
                return;
            case KEY_DOWN:
            case KEY_8:
                cursor++;
                if (cursor > 1) {
                    cursor = 0;
                }
                break;
            case KEY_UP:
            case KEY_2:
                cursor--;
                if (cursor < 0) {
                    cursor = 1;
                }
                break;
            default:
                break;
        }
        clearScreenDark(graphics);
        String nextFight = texts[24];
        if (cursor == 0) {
            drawCenterTextColored(graphics, nextFight, 60, 90, 16711680);
        } else {
            drawCenterText(graphics, nextFight, 60, 90);
        }
        String adjust = texts[25];
        if (cursor == 1) {
            drawCenterTextColored(graphics, adjust, 60, 105, 16711680);
        } else {
            drawCenterText(graphics, adjust, 60, 105);
        }
        // While frame is below 20, the heading shows on ticks whose bit 2 is set (2, 3, 6, 7 and
        // so on), so it blinks; at 20 it stays.
        if (frame < 20 && (frame & 2) != 0) {
            drawCenterText(graphics, texts[23], 75, 3);
        } else if (frame == 20) {
            drawCenterText(graphics, texts[23], 75, 3);
        }
        // The enemy portrait comes from hudIcons rows 0 to 2, the same cuts the player side uses.
        graphics.setClip(10 + offsetX, 3 + offsetY, hudIcons[enemy.kind][2], hudIcons[enemy.kind][3]);
        graphics.drawImage(effectImg, 10 - hudIcons[enemy.kind][0] + offsetX, 3 - hudIcons[enemy.kind][1] + offsetY,
                16 | 4);
        for (int i = 0; i < 6; i++) {
            int statX = offsetX;
            int statY = 26 + 12 * i + offsetY;
            int statW = 93;
            int statH = 3;
            graphics.setClip(statX, statY, statW + 1, statH + 1);
            graphics.setColor(16777215);
            graphics.drawRect(statX, statY, statW, statH);
            int fillWidth;
            switch (i) {
                case 0:
                    // Bars fill in over 20 ticks. The multiplication happens first, so hp 35 grows
                    // to 35 at tick 20.
                    fillWidth = enemy.hp * frame / 20;
                    break;
                case 1:
                    fillWidth = enemy.attack * 92 / 10 * frame / 20;
                    break;
                case 2:
                    fillWidth = enemy.defense * 92 / 10 * frame / 20;
                    break;
                case 3:
                    fillWidth = enemy.skillPower * 92 / 10 * frame / 20;
                    break;
                case 4:
                    fillWidth = enemy.mp * frame / 20;
                    break;
                case 5:
                    fillWidth = enemy.power * frame / 20;
                    break;
                default:
                    fillWidth = 0;
                    break;
            }
            int fillH = 2;
            graphics.setClip(statX, statY, fillWidth, fillH + 1);
            graphics.setColor(16711680);
            graphics.fillRect(statX + 1, statY + 1, fillWidth, fillH);
        }
        if (frame != 20) {
            frame++;
        }
    }

    /**
     * Sets up one battle: frees menu images, optionally restores the snapshot, rebuilds both
     * fighters' derived stats, positions them, resets effects and the shot pool, and snapshots the
     * run so Continue can replay this battle.
     */
    public void enterBattle(Graphics graphics) {
        screen = SCREEN_BATTLE;
        arrowImg = null;
        menuImg = null;
        selectImg = null;
        collectGarbage();
        // Continue restores the snapshot taken at the start of the last battle, and the enemy of
        // that battle comes back with full hp, mp and arrows (power is base plus arrows).
        if (resuming) {
            enemy.hp = enemy.maxHp;
            enemy.mp = enemy.maxMp;
            enemy.ammo = enemy.power - baseStats[enemy.kind][5];
            stage = savedStage;
            player.kind = savedKind;
            player.vitality = savedVit;
            player.strength = savedStr;
            player.toughness = savedDef;
            player.skill = savedSkill;
            player.spirit = savedSpirit;
            player.ammo = savedAmmo;
            player.gold = savedGold;
        }
        // Both fighters start in the entry state 10, and the intro banner waits until both have
        // returned to idle.
        player.state = 10;
        player.pendingAnim = -1;
        player.x = 40;
        player.prevX = 40;
        player.y = 122;
        player.animFrame = 10;
        player.prevAnimFrame = -1;
        // Max hp and mp are rebuilt from base plus points, so points bought in the shop take
        // effect here.
        player.maxHp = baseStats[player.kind][0] + player.vitality;
        player.maxMp = baseStats[player.kind][4] + player.spirit;
        // Shorter previous fights restore more health
        if (battleDuration < 150) {
            healRate = 3;
        } else if (battleDuration >= 150 && battleDuration < 400) {
            healRate = 2;
        } else if (battleDuration >= 400) {
            healRate = 1;
        }
        // Heals a share of maxHp and caps at maxHp. With maxHp 50 after a 300-tick fight, the rate
        // is 2 and the heal is 20.
        int heal = player.maxHp * healRate / 5;
        player.hp += heal;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        if (stage == 0 || resuming) {
            player.hp = baseStats[player.kind][0] + player.vitality;
            resuming = false;
        }
        // Attack, defense, skill power, power and a full mp bar are rebuilt each battle, so
        // temporary changes do not carry over.
        player.attack = baseStats[player.kind][1] + player.strength;
        player.defense = baseStats[player.kind][2] + player.toughness;
        player.skillPower = baseStats[player.kind][3] + player.skill;
        player.mp = baseStats[player.kind][4] + player.spirit;
        player.power = baseStats[player.kind][5] + player.ammo;
        // At the start of a run an elf's base 10 arrows are added to ammo. Later battles carry the
        // remaining arrow count over.
        if (player.kind == 1 && stage == 0) {
            player.ammo = baseStats[player.kind][5] + player.ammo;
        }
        // Copies the kind's push-apart box. alignBodies reads it on every update.
        player.bodyX = bodyBoxes[player.kind][0];
        player.bodyY = bodyBoxes[player.kind][1];
        player.bodyWidth = bodyBoxes[player.kind][2];
        player.bodyHeight = bodyBoxes[player.kind][3];
        player.facing = 0;
        player.drawOrder = 0;
        player.timer = 0;
        player.engaged = 0;
        player.buffTimer = 0;
        loadSprite(player);
        // The enemy's sheet is always reloaded because its kind may have changed since the last
        // battle.
        enemy.state = 10;
        // This draw is not used, but it keeps the later draws in the same sequence.
        random.nextInt();
        enemy.x = 80;
        enemy.prevX = 80;
        enemy.y = 122;
        enemy.animFrame = 10;
        enemy.prevAnimFrame = -1;
        enemy.bodyX = bodyBoxes[enemy.kind][0];
        enemy.bodyY = bodyBoxes[enemy.kind][1];
        enemy.bodyWidth = bodyBoxes[enemy.kind][2];
        enemy.bodyHeight = bodyBoxes[enemy.kind][3];
        enemy.facing = 1;
        enemy.team = 1;
        enemy.drawOrder = 1;
        enemy.timer = 0;
        enemy.engaged = 0;
        enemy.buffTimer = 0;
        enemy.sprite = null;
        loadSprite(enemy);
        loadBattleImages();
        // The spark slot starts as the round intro banner (state 4). drawSpark plays it once both
        // fighters are idle and phase has bit 2 set.
        spark.state = 4;
        spark.flags = 0;
        spark.x = 0;
        spark.y = 0;
        spark.animFrame = 4;
        spark.prevAnimFrame = -1;
        spark.frameLeft = 0;
        spark.animIndex = 0;
        spark.team = 2;
        spark.timer = 0;
        resetActor(burst, 2);
        resetActor(shotA, 3);
        resetActor(shotB, 3);
        resetActor(shotC, 3);
        resetActor(shotD, 3);
        resetActor(shotE, 3);
        resetActor(shotF, 3);
        // Camera midway between the fighters: (40 + 80 - 120) >> 1 = 0. Addition binds tighter
        // than the shift.
        cameraX = player.x + enemy.x - 120 >> 1;
        hudMode = 0;
        frame = 0;
        battleDuration = 0;
        // Phase 2 blocks input, mp regeneration and shot damage until the intro banner finishes.
        phase = 2;
        gap = 0;
        band = 0;
        choice = 0;
        step = 0;
        cooldown = 0;
        // Snapshot for Continue, taken after this battle's heal and arrow fold, so a resumed run
        // restarts this same battle.
        savedStage = stage;
        savedKind = player.kind;
        savedVit = player.vitality;
        savedStr = player.strength;
        savedDef = player.toughness;
        savedSkill = player.skill;
        savedSpirit = player.spirit;
        savedAmmo = player.ammo;
        savedGold = player.gold;
        upgraded = false;
        playerCharge = false;
        enemyCharge = false;
        roundStarted = true;
        roundActive = true;
    }

    /**
     * Frees a slot. State -1 is the mark that freeEffect, the update routines and the draw
     * routines test.
     */
    public void resetActor(Actor actor, int team) {
        actor.state = -1;
        actor.flags = 0;
        actor.x = 0;
        actor.y = 0;
        actor.animFrame = -1;
        actor.prevAnimFrame = -1;
        actor.frameLeft = 0;
        actor.animIndex = 0;
        actor.team = team;
        actor.timer = 0;
    }

    /**
     * The order within a tick matters: fighters act and are pushed apart, mp and buffs tick,
     * drawHud clamps, moves the camera and counts down invulnerability, arrows clash, shots move,
     * melee and shot hits resolve, and finally everything is drawn.
     */
    public void drawBattle(Graphics graphics) {
        if (!paused) {
            if (phase == 4) {
                drawFlash(graphics);
            } else {
                clearScreenDark(graphics);
                player.prevX = player.x;
                enemy.prevX = enemy.x;
                // The player updates first, so the enemy's update and push-apart see the player's
                // new position.
                updateActor(graphics, player, enemy);
                updateActor(graphics, enemy, player);
                regenMp(player);
                regenMp(enemy);
                updateBuff(player);
                updateBuff(enemy);
                drawHud(graphics);
                checkArrowHit(graphics);
                updateShot(graphics, shotA);
                updateShot(graphics, shotB);
                updateShot(graphics, shotC);
                updateShot(graphics, shotD);
                updateShot(graphics, shotE);
                updateShot(graphics, shotF);
                // Both directions are tested on the same tick, so two attacks can trade hits.
                checkMeleeHit(player, enemy);
                checkMeleeHit(enemy, player);
                resolveAttack(graphics, shotA);
                resolveAttack(graphics, shotB);
                resolveAttack(graphics, shotC);
                resolveAttack(graphics, shotD);
                resolveAttack(graphics, shotE);
                resolveAttack(graphics, shotF);
                drawActors(graphics);
                drawSpark(graphics, spark);
                drawSpark(graphics, burst);
                // Only sets the flag. The pause menu opens on the next tick through the paused
                // branch.
                if (currentKey == KEY_SOFT_LEFT) {
                    paused = !paused;
                }
            }
        } else {
            screen = SCREEN_PAUSE_INIT;
        }
        // Writes cameraX to standard output on ticks where bit 2 of frame is set.
        if ((frame & 2) != 0) {
            System.out.println(cameraX);
        }
    }

    /**
     * In battle, the fighter that last landed a hit is drawn on top, and live shots are drawn over
     * both fighters.
     */
    public void drawActors(Graphics graphics) {
        if (screen == SCREEN_PRACTICE) {
            drawActor(graphics, avatar);
            if (fxA.state != -1) {
                drawShot(graphics, fxA);
            }
            if (fxB.state != -1) {
                drawShot(graphics, fxB);
            }
            if (fxC.state != -1) {
                drawShot(graphics, fxC);
            }
            if (fxD.state != -1) {
                drawShot(graphics, fxD);
            }
            return;
        }
        // The fighter with drawOrder 0 is drawn last, on top. checkMeleeHit gives drawOrder 0 to
        // whichever side just landed a hit.
        if (player.drawOrder == 0) {
            drawActor(graphics, enemy);
            drawActor(graphics, player);
        } else {
            drawActor(graphics, player);
            drawActor(graphics, enemy);
        }
        if (shotA.state != -1) {
            drawShot(graphics, shotA);
        }
        if (shotB.state != -1) {
            drawShot(graphics, shotB);
        }
        if (shotC.state != -1) {
            drawShot(graphics, shotC);
        }
        if (shotD.state != -1) {
            drawShot(graphics, shotD);
        }
        if (shotE.state != -1) {
            drawShot(graphics, shotE);
        }
        if (shotF.state != -1) {
            drawShot(graphics, shotF);
        }
    }

    /**
     * Dispatches on kind and state to the handler that steps the animation and applies that
     * state's movement. Afterwards the fighter is pushed out of the opponent's body.
     */
    public void updateActor(Graphics graphics, Actor actor, Actor opponent) {
        // Elves run updateShooter for skills 2 and 3, and wizards for all three skills, because
        // those rows spawn projectiles.
        switch (actor.kind) {
            case 0:
                switch (actor.state) {
                    case 0:
                        updateIdle(actor);
                        break;
                    case 3:
                        updateCommon(actor);
                        break;
                    case 4:
                        updateCommon(actor);
                        break;
                    case 5:
                        updateCommon(actor);
                        break;
                    case 6:
                        updateKnockback(actor);
                        break;
                    case 7:
                        updateGuard(actor);
                        break;
                    case 8:
                        updateKnockdown(actor);
                        break;
                    case 9:
                        updateCommon(actor);
                        break;
                    case 10:
                        updateCommon(actor);
                        break;
                    case 11:
                        updateDefeat(actor);
                        break;
                    case 12:
                        updateWin(actor);
                        break;
                    case 13:
                        updateCommon(actor);
                        break;
                    case 14:
                        updateCommon(actor);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (actor.state) {
                    case 0:
                        updateIdle(actor);
                        break;
                    case 3:
                        updateCommon(actor);
                        break;
                    case 4:
                        updateShooter(actor);
                        break;
                    case 5:
                        updateShooter(actor);
                        break;
                    case 6:
                        updateKnockback(actor);
                        break;
                    case 7:
                        updateCommon(actor);
                        break;
                    case 8:
                        updateKnockdown(actor);
                        break;
                    case 9:
                        updateCommon(actor);
                        break;
                    case 10:
                        updateCommon(actor);
                        break;
                    case 11:
                        updateDefeat(actor);
                        break;
                    case 12:
                        updateWin(actor);
                        break;
                    case 13:
                        updateCommon(actor);
                        break;
                    case 14:
                        updateCommon(actor);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (actor.state) {
                    case 0:
                        updateIdle(actor);
                        break;
                    case 3:
                        updateShooter(actor);
                        break;
                    case 4:
                        updateShooter(actor);
                        break;
                    case 5:
                        updateShooter(actor);
                        break;
                    case 6:
                        updateKnockback(actor);
                        break;
                    case 7:
                        updateCommon(actor);
                        break;
                    case 8:
                        updateKnockdown(actor);
                        break;
                    case 9:
                        updateCommon(actor);
                        break;
                    case 10:
                        updateCommon(actor);
                        break;
                    case 11:
                        updateDefeat(actor);
                        break;
                    case 12:
                        updateWin(actor);
                        break;
                    case 13:
                        updateCommon(actor);
                        break;
                    case 14:
                        updateCommon(actor);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs after every state handler, so no movement within a tick leaves the two bodies
        // overlapping.
        alignBodies(actor, opponent);
    }

    /**
     * Regenerates mp during the fight phase only. The fighter's timer marks when regeneration
     * started, and every 15 ticks after it a knight gains 2, an elf 3 and a wizard 5 + power / 10
     * (6 with power 10).
     */
    public void regenMp(Actor actor) {
        if (phase > 0) {
            return;
        }
        // Starts the 15-tick cycle when mp first drops below full.
        if (actor.mp != actor.maxMp && actor.timer == 0) {
            actor.timer = frame;
        }
        // The remainder 14 fires on the 15th tick after the start, then the 30th, and so on.
        if ((frame - actor.timer) % 15 == 14) {
            if (actor.kind == 0) {
                actor.mp += 2;
            } else if (actor.kind == 1) {
                actor.mp += 3;
            } else if (actor.kind == 2) {
                actor.mp += 5 + actor.power / 10;
            }
            if (actor.mp >= actor.maxMp) {
                actor.mp = actor.maxMp;
                actor.timer = 0;
            }
        }
    }

    // Elf buff: raises attack and defense while the timer runs
    public void updateBuff(Actor actor) {
        // Outside the fight phase an active elf buff is removed at once, so the bonus cannot carry
        // into the next round or battle.
        if (phase > 0) {
            if (actor.kind == 1 && actor.buffTimer > 0) {
                actor.attack -= actor.skillPower;
                actor.defense -= actor.skillPower;
                actor.buffTimer = 0;
            }
            return;
        }
        // updateCommon sets buffTimer to 45 when an elf's state-5 script ends. The bonus is
        // applied on that first tick and removed when the count reaches 1, so it lasts 45 ticks.
        if (actor.buffTimer == 0) {
            return;
        }
        if (actor.kind == 1) {
            if (actor.buffTimer == 45) {
                actor.attack += actor.skillPower;
                actor.defense += actor.skillPower;
            }
            if (actor.buffTimer == 1) {
                actor.attack -= actor.skillPower;
                actor.defense -= actor.skillPower;
            }
            actor.buffTimer--;
        }
    }

    /**
     * Moves one shot per tick. State 0 flies straight until it leaves the view, state 1 falls
     * diagonally until it hits the ground, and states 2 to 4 play in place until their script
     * ends.
     */
    public void updateShot(Graphics graphics, Actor shot) {
        if (shot.state == -1) {
            return;
        }
        if (shot.state == 0) {
            advanceAnim(shot);
            // timer is 0 on the spawn tick and 1 afterwards, so a shot does not move on the tick
            // it appears. An arrow at speed 25 then advances 25 px per tick.
            if (shot.facing == 0) {
                if (shot.timer == 1) {
                    shot.x += shot.slideSpeed;
                }
                if (shot.x > cameraX + 120) {
                    shot.animFrame = -1;
                    shot.prevAnimFrame = -1;
                    shot.state = -1;
                    shot.engaged = 0;
                }
            }
            if (shot.facing == 1) {
                if (shot.timer == 1) {
                    shot.x -= shot.slideSpeed;
                }
                if (shot.x < cameraX) {
                    shot.animFrame = -1;
                    shot.prevAnimFrame = -1;
                    shot.state = -1;
                    shot.engaged = 0;
                }
            }
            shot.timer = 1;
        } else if (shot.state == 1) {
            advanceAnim(shot);
            if (shot.facing == 0) {
                if (shot.timer == 1) {
                    shot.x += shot.slideSpeed;
                    shot.y += shot.vSpeed;
                }
                if (shot.y > 94) {
                    shot.state = 2;
                    shot.animFrame = 2;
                }
            }
            if (shot.facing == 1) {
                if (shot.timer == 1) {
                    shot.x -= shot.slideSpeed;
                    shot.y += shot.vSpeed;
                }
                if (shot.y > 94) {
                    shot.state = 2;
                    shot.animFrame = 2;
                }
            }
            shot.timer = 1;
        } else if (shot.state == 2) {
            advanceAnim(shot);
            if ((shot.flags & 1) != 0) {
                shot.animFrame = -1;
                shot.prevAnimFrame = -1;
                shot.state = -1;
                shot.engaged = 0;
            }
        } else if (shot.state == 3) {
            advanceAnim(shot);
            if ((shot.flags & 1) != 0) {
                shot.animFrame = -1;
                shot.prevAnimFrame = -1;
                shot.state = -1;
                shot.engaged = 0;
            }
        } else if (shot.state == 4) {
            advanceAnim(shot);
            // buffTimer 1 cuts the current hold to one tick, once.
            if (shot.buffTimer == 1) {
                shot.frameLeft = 1;
                shot.buffTimer = 0;
            }
            if ((shot.flags & 1) != 0) {
                shot.animFrame = -1;
                shot.prevAnimFrame = -1;
                shot.state = -1;
                shot.engaged = 0;
            }
        }
    }

    // Two elves' arrows flying at each other cancel out
    public void checkArrowHit(Graphics graphics) {
        // Only shotA and shotB are compared, and only while both are flying straight (state 0). On
        // overlap both are freed.
        if (player.kind == 1 && enemy.kind == 1) {
            Actor first = null;
            Actor second = null;
            if (shotA.state == 0) {
                first = shotA;
            }
            if (shotB.state == 0) {
                second = shotB;
            }
            if (first != null && second != null) {
                hitX = first.attackX;
                hitY = first.attackY;
                hitW = first.attackW;
                hitH = first.attackH;
                if (first.facing == 1) {
                    hitX = -hitX - hitW;
                }
                hitX += first.x - cameraX;
                hitY += first.y;
                boxX = second.attackX;
                boxY = second.attackY;
                boxW = second.attackW;
                boxH = second.attackH;
                if (second.facing == 1) {
                    boxX = -boxX - boxW;
                }
                boxX += second.x - cameraX;
                boxY += second.y;
                if (boxesOverlap()) {
                    first.state = -1;
                    first.animFrame = -1;
                    first.prevAnimFrame = -1;
                    second.state = -1;
                    second.animFrame = -1;
                    second.prevAnimFrame = -1;
                }
            }
        }
    }

    public void resolveAttack(Graphics graphics, Actor shot) {
        // Shots do no damage during the flash, fall and closing phases. A free shot, or one that
        // has already landed (engaged 1), is skipped.
        if (phase != 4 && phase != 8 && phase != 1 && shot.state != -1 && shot.engaged != 1) {
            Actor target;
            // A shot's invulnerable holds its owner's team. Nonzero means an enemy shot, so the
            // target is the player.
            if (shot.invulnerable != 0) {
                target = player;
            } else {
                target = enemy;
            }
            // A hit needs the target vulnerable with its hurt box live, and the shot's attack box
            // live.
            if (target.invulnerable <= 0 && (target.flags & 4) != 0 && (shot.flags & 2) != 0 && shot.flags != -1) {
                hitX = shot.attackX;
                hitY = shot.attackY;
                hitW = shot.attackW;
                // A beam (state 3) stretches from its owner to the edge of the view it faces, so
                // it reaches the opponent at any distance.
                if (shot.state == 3) {
                    if (shot.invulnerable != 0) {
                        hitW = enemy.x - cameraX;
                    } else {
                        hitW = cameraX + 120 - player.x;
                    }
                }
                hitH = shot.attackH;
                if (shot.facing == 1) {
                    hitX = -hitX - hitW;
                }
                hitX += shot.x - cameraX;
                hitY += shot.y;
                boxX = target.hurtX;
                boxY = target.hurtY;
                boxW = target.hurtW;
                boxH = target.hurtH;
                if (target.facing == 1) {
                    boxX = -boxX - boxW;
                }
                boxX += target.x - cameraX;
                boxY += target.y;
                if (boxesOverlap()) {
                    if (shot.engaged == 0) {
                        shot.engaged = 1;
                    }
                    Actor sparkActor;
                    if (spark.state == -1) {
                        sparkActor = spark;
                    } else {
                        sparkActor = burst;
                    }
                    // A guarding target blocks the hit except from state-4 shots. A target caught
                    // in step-back is nudged 2 px back to idle with 3 invulnerable ticks. When the
                    // player blocks an enemy shot, the player's score gains the target's
                    // scoreValue.
                    if ((target.flags & 8) != 0 && shot.state != 4) {
                        if (target.state == 7) {
                            if (target.facing == 1) {
                                target.x += 2;
                            } else {
                                target.x -= 2;
                            }
                            target.state = 0;
                            target.animFrame = 0;
                            target.invulnerable = 3;
                        }
                        sparkActor.animFrame = 2;
                        sparkActor.state = 2;
                        if (shot.invulnerable == 1) {
                            score += target.scoreValue;
                        }
                    } else {
                        // An arrow is consumed by the hit, and a falling shot switches to its
                        // impact.
                        if (shot.state == 0) {
                            shot.state = -1;
                            shot.engaged = 0;
                        }
                        if (shot.state == 1) {
                            shot.state = 2;
                            shot.animFrame = 2;
                        }
                        // An arrow (kind 1) becomes a knockdown while its shooter's elf buff is
                        // running (buffTimer above 1).
                        if (shot.kind == 1) {
                            if (shot.invulnerable != 0) {
                                if (enemy.buffTimer > 1) {
                                    shot.hitType = 4;
                                }
                            } else if (player.buffTimer > 1) {
                                shot.hitType = 4;
                            }
                        }
                        // Damage is at least 1. Example: base 3 plus attack 5 against defense 2
                        // gives 6. A knight target at buffTimer 1 takes 6 * 5 / 10 = 3.
                        int damage = shot.baseDamage + shot.attack - target.defense;
                        if (target.kind == 0 && target.buffTimer == 1) {
                            damage = damage * 5 / 10;
                        }
                        // Caps the result at a minimum of 1, so a hit always does damage.
                        if (damage <= 0) {
                            damage = 1;
                        }
                        target.hp -= damage;
                        // Only the player's shots score.
                        if (shot.invulnerable == 0) {
                            score += shot.scoreValue;
                        }
                        // The KO test is hp < 0, so a fighter left at exactly 0 hp keeps fighting.
                        // A KO starts phase 4 and records the fight length for the next heal. The
                        // target goes into the knockdown row with the KO slide, hitPush[4].
                        if (target.hp < 0) {
                            phase = 4;
                            deathFrame = frame;
                            target.state = 8;
                            target.animFrame = 8;
                            resetActor(burst, 2);
                            burst.state = 5;
                            burst.animFrame = 5;
                            target.slideSpeed = hitPush[4];
                            battleDuration = frame;
                            return;
                        }
                        // hitType picks the spark and the reaction. Types 1 to 3 cause a hurt
                        // stagger with push hitPush[type - 1] and hold hitHold[type - 1]. Type
                        // 4 causes a knockdown with push hitPush[3].
                        switch (shot.hitType) {
                            case 1:
                                sparkActor.animFrame = 0;
                                sparkActor.state = 0;
                                target.state = 6;
                                target.animFrame = 6;
                                target.slideSpeed = hitPush[0];
                                target.bonusFrames = hitHold[0];
                                if (shot.state == 5) {
                                    target.bonusFrames = 13;
                                    target.slideSpeed = 0;
                                    target.state = 8;
                                    target.animFrame = 8;
                                    shot.slideSpeed = 1;
                                }
                                break;
                            case 2:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                target.state = 6;
                                target.animFrame = 6;
                                target.slideSpeed = hitPush[1];
                                target.bonusFrames = hitHold[1];
                                break;
                            case 3:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                target.state = 6;
                                target.animFrame = 6;
                                target.slideSpeed = hitPush[2];
                                target.bonusFrames = hitHold[2];
                                break;
                            case 4:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                target.state = 8;
                                target.animFrame = 8;
                                target.slideSpeed = hitPush[3];
                                break;
                            default:
                                break;
                        }
                        // While playerCharge is set, any hit except a beam holds the target 10
                        // ticks longer. advanceAnim applies bonusFrames on the next repeat of the
                        // frame.
                        if (playerCharge && shot.state != 3) {
                            target.bonusFrames += 10;
                        }
                    }
                    // Places the spark 6 px into the target box's left edge and vertically between
                    // the two boxes. Each axis gets a random offset of -4 to 4, since the
                    // remainder of a possibly negative int by 5 falls in that range.
                    sparkActor.x = boxX + cameraX + 6;
                    sparkActor.y = (hitY + boxY + hitH + boxH) / 2;
                    int jitterX = random.nextInt() % 5;
                    sparkActor.x += jitterX;
                    int jitterY = random.nextInt() % 5;
                    sparkActor.y += jitterY;
                }
            }
        }
    }

    /**
     * Plays one effect slot. Hit and guard sparks (states 0 to 3) play and draw until their script
     * ends. The intro (4) and KO (5) banners play only in their phases, slide in and then close
     * with a growing white line.
     */
    public void drawSpark(Graphics graphics, Actor actor) {
        if (actor.state == -1) {
            return;
        }
        // The intro banner also waits until both fighters are idle, which happens once their entry
        // scripts end.
        if (actor.state == 5 && (phase & 8) != 0 || actor.state == 4 && player.state == 0 && enemy.state == 0
                && (phase & 2) != 0) {
            advanceAnim(actor);
            if (actor.state == 4) {
                // The banner slides in 12 px per tick: with timer 0 to 4 it sits at x 160, 148,
                // 136, 124 and then 112, where it stays while timer is capped at 4.
                actor.x = 160 - 12 * actor.timer;
                actor.y = 97;
            } else {
                actor.x = 160 - 12 * actor.timer;
                actor.y = 100;
            }
            // After the script ends, timer counts 3, 2, 1, 0 and draws a white line at y 87 that
            // widens from 40 to 120 px. At 0 the slot is freed.
            if ((actor.flags & 1) != 0) {
                actor.timer--;
                switch (actor.timer) {
                    case 0:
                        graphics.setClip(offsetX, 87 + offsetY, 121, 2);
                        graphics.setColor(16777215);
                        graphics.fillRect(offsetX, 87 + offsetY, 120, 1);
                        actor.animFrame = -1;
                        actor.prevAnimFrame = -1;
                        actor.state = -1;
                        actor.timer = 0;
                        actor.x = 0;
                        actor.y = 0;
                        // At the end of the KO banner, the fighter with hp above or equal to 0
                        // enters the win state, whose end leaves the battle through updateWin.
                        if (phase == 8) {
                            if (player.hp < 0) {
                                enemy.state = 12;
                                enemy.animFrame = 12;
                                break;
                            }
                            player.state = 12;
                            player.animFrame = 12;
                            break;
                        }
                        // The intro banner's end starts the fight. frame restarts at 0, and
                        // regenMp's timers count from it.
                        phase = 0;
                        frame = 0;
                        break;
                    case 1:
                        graphics.setClip(20 + offsetX, 87 + offsetY, 81, 2);
                        graphics.setColor(16777215);
                        graphics.fillRect(20 + offsetX, 87 + offsetY, 80, 1);
                        break;
                    case 2:
                        graphics.setClip(40 + offsetX, 87 + offsetY, 41, 2);
                        graphics.setColor(16777215);
                        graphics.fillRect(40 + offsetX, 87 + offsetY, 40, 1);
                        break;
                    case 3:
                        graphics.setClip(40 + offsetX, 86 + offsetY, 41, 4);
                        graphics.setColor(16777215);
                        graphics.fillRect(40 + offsetX, 86 + offsetY, 40, 3);
                        break;
                    default:
                        break;
                }
            } else {
                if (actor.timer < 4) {
                    actor.timer++;
                }
                drawHitEffect(graphics, actor);
            }
        }
        // Hit and guard sparks play each tick and free their slot once their single frame's script
        // ends.
        if (actor.state != -1 && actor.state < 4) {
            advanceAnim(actor);
            drawHitEffect(graphics, actor);
            if ((actor.flags & 1) != 0) {
                actor.animFrame = -1;
                actor.prevAnimFrame = -1;
                actor.state = -1;
            }
        }
    }

    /**
     * Besides drawing the panel, this clamps the fighters to the view, advances frame and counts
     * down both invulnerability timers. It must therefore run exactly once per battle tick,
     * before the hit checks.
     */
    public void drawHud(Graphics graphics) {
        // Keeps the player's body inside the stage and the current view on the left, and the
        // enemy's body inside the view on the right, before the camera follows.
        if (player.x + player.bodyX < 0) {
            player.x = -player.bodyX;
        } else if (player.x + player.bodyX < cameraX) {
            player.x = cameraX - player.bodyX;
        }
        if (enemy.x + enemy.bodyX + enemy.bodyWidth > cameraX + 120) {
            enemy.x = cameraX + 120 - enemy.bodyX - enemy.bodyWidth + 1;
        }
        // Centres the camera between the fighters and clamps it to 0 to 135. Fighters at 60 and
        // 140 give (200 - 120) >> 1 = 40.
        cameraX = player.x + enemy.x - 120 >> 1;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > 135) {
            cameraX = 135;
        }
        // Eight clipped draws of stageImg cover x 0 to 120 and y 48 to 128. drawStageSlice shifts
        // the image left by cameraX inside each clip.
        if (!playerCharge && !enemyCharge) {
            drawStageSlice(graphics, 0, 48, 15, 80, 0, 0);
            drawStageSlice(graphics, 15, 48, 15, 80, 0, 0);
            drawStageSlice(graphics, 30, 48, 15, 80, 0, 0);
            drawStageSlice(graphics, 45, 48, 15, 80, 0, 0);
            drawStageSlice(graphics, 60, 48, 15, 80, 0, 0);
            drawStageSlice(graphics, 75, 48, 16, 80, 0, 0);
            drawStageSlice(graphics, 90, 48, 16, 80, 0, 0);
            drawStageSlice(graphics, 105, 48, 16, 80, 0, 0);
        } else {
            // During a charge the strip shows a blue flash, then a white one, and after that only
            // the first slice is redrawn.
            switch (frame - flashFrame) {
                case 0:
                    {
                        int flashX = offsetX;
                        int flashY = 58 + offsetY;
                        int flashW = 120;
                        int flashH = 70;
                        graphics.setClip(flashX, flashY, flashW, flashH);
                        graphics.setColor(255);
                        graphics.fillRect(flashX, flashY, flashW, flashH);
                        break;
                    }
                case 1:
                    {
                        int flashX = offsetX;
                        int flashY = 58 + offsetY;
                        int flashW = 120;
                        int flashH = 70;
                        graphics.setClip(flashX, flashY, flashW, flashH);
                        graphics.setColor(16777215);
                        graphics.fillRect(flashX, flashY, flashW, flashH);
                        break;
                    }
                default:
                    drawStageSlice(graphics, 0, 48, 16, 80, 0, 0);
                    break;
            }
        }
        // The panel is the black top 48 rows, showing the stage number with its suffix text.
        int panelX = offsetX;
        int panelY = offsetY;
        int panelW = 120;
        int panelH = 48;
        graphics.setClip(panelX, panelY, panelW, panelH);
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, panelW, panelH);
        drawCenterText(graphics, "" + stage + texts[26], 55, 17);
        if (hudMode != 1) {
            // Player bars grow right from x 23 at 1 px per point inside an outline maxHp + 1 wide.
            // The hp outline blinks green on odd ticks while an elf's buff runs.
            int hpFrameX = 22 + offsetX;
            int hpFrameY = 3 + offsetY;
            int hpFrameW = player.maxHp + 1;
            int hpFrameH = 3;
            graphics.setClip(hpFrameX + 1, hpFrameY, hpFrameW, hpFrameH + 1);
            if ((frame & 1) != 0 && player.buffTimer > 1 && player.kind == 1 && player.hp >= 0) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawRect(hpFrameX, hpFrameY, hpFrameW, hpFrameH);
            int mpFrameX = 22 + offsetX;
            int mpFrameY = 9 + offsetY;
            int mpFrameW = player.maxMp + 1;
            int mpFrameH = 3;
            graphics.setClip(mpFrameX + 1, mpFrameY, mpFrameW, mpFrameH + 1);
            graphics.setColor(16777215);
            graphics.drawRect(mpFrameX, mpFrameY, mpFrameW, mpFrameH);
            int hpBarX = 23 + offsetX;
            int hpBarY = 4 + offsetY;
            int hpBarW = player.hp;
            int hpBarH = 2;
            graphics.setClip(hpBarX, hpBarY, hpBarW + 1, hpBarH + 1);
            graphics.setColor(16724048);
            graphics.fillRect(hpBarX, hpBarY, hpBarW, hpBarH);
            int mpBarX = 23 + offsetX;
            int mpBarY = 10 + offsetY;
            int mpBarW = player.mp;
            int mpBarH = 2;
            graphics.setClip(mpBarX, mpBarY, mpBarW + 1, mpBarH + 1);
            graphics.setColor(6340800);
            graphics.fillRect(mpBarX, mpBarY, mpBarW, mpBarH);
            // Enemy bars are right-aligned to end at x 97 and grow leftward, so the two sides
            // mirror each other.
            int enemyHpFrameX = 97 - enemy.maxHp - 1 + offsetX;
            int enemyHpFrameY = 36 + offsetY;
            int enemyHpFrameW = enemy.maxHp + 1;
            int enemyHpFrameH = 3;
            graphics.setClip(enemyHpFrameX, enemyHpFrameY, enemyHpFrameW, enemyHpFrameH + 1);
            if ((frame & 1) != 0 && enemy.buffTimer > 1 && enemy.kind == 1 && enemy.hp >= 0) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawRect(enemyHpFrameX, enemyHpFrameY, enemyHpFrameW, enemyHpFrameH);
            int enemyMpFrameX = 97 - enemy.maxMp - 1 + offsetX;
            int enemyMpFrameY = 42 + offsetY;
            int enemyMpFrameW = enemy.maxMp + 1;
            int enemyMpFrameH = 3;
            graphics.setClip(enemyMpFrameX, enemyMpFrameY, enemyMpFrameW, enemyMpFrameH + 1);
            graphics.setColor(16777215);
            graphics.drawRect(enemyMpFrameX, enemyMpFrameY, enemyMpFrameW, enemyMpFrameH);
            // A negative hp gives a negative width, and the bar then draws nothing.
            int enemyHpBarW = enemy.hp;
            int enemyHpBarX = 97 - enemyHpBarW + offsetX;
            int enemyHpBarY = 37 + offsetY;
            int enemyHpBarH = 2;
            graphics.setClip(enemyHpBarX, enemyHpBarY, enemyHpBarW, enemyHpBarH + 1);
            graphics.setColor(16724048);
            graphics.fillRect(enemyHpBarX, enemyHpBarY, enemyHpBarW, enemyHpBarH);
            int enemyMpBarW = enemy.mp;
            int enemyMpBarX = 97 - enemyMpBarW + offsetX;
            int enemyMpBarY = 43 + offsetY;
            int enemyMpBarH = 2;
            graphics.setClip(enemyMpBarX, enemyMpBarY, enemyMpBarW, enemyMpBarH + 1);
            graphics.setColor(6340800);
            graphics.fillRect(enemyMpBarX, enemyMpBarY, enemyMpBarW, enemyMpBarH);
            // A portrait blinks on odd ticks while its fighter's hp is between 0 and 20.
            if (player.hp > 20 || player.hp < 0 || (frame & 1) == 0) {
                graphics.setClip(3 + offsetX, 3 + offsetY, hudIcons[player.kind][2], hudIcons[player.kind][3]);
                graphics.drawImage(effectImg, 3 - hudIcons[player.kind][0] + offsetX,
                        3 - hudIcons[player.kind][1] + offsetY, 16 | 4);
            }
            if (enemy.hp > 20 || enemy.hp < 0 || (frame & 1) == 0) {
                graphics.setClip(97 + offsetX, 26 + offsetY, hudIcons[enemy.kind + 3][2], hudIcons[enemy.kind + 3][3]);
                graphics.drawImage(effectImg, 97 - hudIcons[enemy.kind + 3][0] + offsetX,
                        26 - hudIcons[enemy.kind + 3][1] + offsetY, 16 | 4);
            }
            // Elves show an arrow icon and their remaining ammo.
            if (player.kind == 1) {
                graphics.setClip(3 + offsetX, 24 + offsetY, hudIcons[6][2], hudIcons[6][3]);
                graphics.drawImage(effectImg, 3 - hudIcons[6][0] + offsetX, 24 - hudIcons[6][1] + offsetY, 16 | 4);
                String ammoText = "" + player.ammo;
                graphics.setClip(11 + offsetX, 18 + offsetY, 22, 16);
                drawSmallRight(graphics, ammoText, 32, 21);
            }
            if (enemy.kind == 1) {
                graphics.setClip(87 + offsetX, 15 + offsetY, hudIcons[6][2], hudIcons[6][3]);
                graphics.drawImage(effectImg, 87 - hudIcons[6][0] + offsetX, 15 - hudIcons[6][1] + offsetY, 16 | 4);
                String ammoText = "" + enemy.ammo;
                graphics.setClip(95 + offsetX, 13 + offsetY, 22, 16);
                drawSmallRight(graphics, ammoText, 116, 12);
            }
        }
        // Advancing frame and counting down invulnerability here ties both to the battle tick,
        // once per tick and before the hit checks.
        frame++;
        if (player.invulnerable > 0) {
            player.invulnerable--;
        }
        if (enemy.invulnerable > 0) {
            enemy.invulnerable--;
        }
    }

    // Returns the pressed key for the human-controlled side; runs the AI for the other one
    public int chooseAction(Actor actor) {
        // In battle, any nonzero phase returns -1, which matches no key in startAction, so nobody
        // acts during banners or the KO. The human-controlled side gets the latched key, and the
        // other side runs the AI and gets 0.
        if (screen != SCREEN_PRACTICE) {
            if (phase > 0) {
                return -1;
            }
            // By default keys drive team 0. swapControl hands them to team 1.
            if (!swapControl) {
                if (actor.team == 0) {
                    return currentKey;
                }
            } else if (actor.team == 1) {
                return currentKey;
            }
            // Band from distance: 12 to 32 gives 0, 33 to 50 gives 1, 51 to 80 gives 2, and
            // anything else, closer than 12 included, gives 3. A gap of 40 gives band 1. A band of
            // 4 is left untouched until its sequence finishes.
            gap = enemy.x - player.x;
            if (gap < 0) {
                gap = -gap;
            }
            if (band != 4) {
                if (gap >= 12 && gap <= 32) {
                    band = 0;
                } else if (gap >= 33 && gap <= 50) {
                    band = 1;
                } else if (gap >= 51 && gap <= 80) {
                    band = 2;
                } else {
                    band = 3;
                }
                // With the camera at its right limit, band 5 overrides the distance band.
                if (cameraX == 135) {
                    band = 5;
                }
            }
            // The AI acts only while the player is in one of these states. It waits while the
            // player walks, enters, dies or wins.
            switch (player.state) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 13:
                case 14:
                    runAi(actor);
                    break;
                default:
                    break;
            }
            // 0 matches no key in startAction. runAi has already set the fighter's state itself.
            return 0;
        }
        // On the practice screen only the avatar (team 0) gets keys.
        if (actor.team == 0) {
            return currentKey;
        }
        return 0;
    }

    /**
     * Acts only when the fighter is on its idle row. It reads the next move of the current
     * sequence, turns it into a state, and pays the skill's mp. When mp is short, it switches to
     * the fallback row of band 4 and locks that band for the rest of the sequence.
     */
    public void runAi(Actor actor) {
        if (actor.animFrame == 0) {
            // A new sequence picks one of three at random. The sign is dropped because the
            // remainder can be negative.
            if (step == 0) {
                int roll = random.nextInt() % 3;
                if (roll < 0) {
                    roll = -roll;
                }
                choice = roll;
            }
            int move;
            if (actor.kind == 0) {
                move = knightPattern[pattern][band][choice][step];
            } else if (actor.kind == 1) {
                move = elfPattern[pattern][band][choice][step];
            } else {
                move = wizPattern[pattern][band][choice][step];
            }
            // After the third move, step wraps to 0 and a locked fallback band is released.
            step++;
            if (step == 3) {
                step = 0;
                if (band == 4) {
                    band = 0;
                }
            }
            // Moves 6 and 7 need the same starting slide that keys 4 and 5 give in startAction.
            if (move == 6) {
                actor.slideSpeed = 5;
            }
            if (move == 7) {
                actor.slideSpeed = 16;
            }
            actor.animFrame = stateMap[0][move];
            actor.state = stateMap[1][move];
            // The fallback replaces this move with the fallback row's first move and sets step to
            // 1, so the next two moves also come from that row. The fallback move's mp is not
            // checked.
            if (actor.animFrame == 3) {
                if (actor.mp < skillCost[actor.kind][0]) {
                    step = 0;
                    int fallback;
                    if (actor.kind == 0) {
                        fallback = knightPattern[pattern][4][choice][step];
                    } else if (actor.kind == 1) {
                        fallback = elfPattern[pattern][4][choice][step];
                    } else {
                        fallback = wizPattern[pattern][4][choice][step];
                    }
                    actor.animFrame = stateMap[0][fallback];
                    actor.state = stateMap[1][fallback];
                    step++;
                    band = 4;
                } else {
                    actor.mp -= skillCost[actor.kind][0];
                }
            } else if (actor.animFrame == 4) {
                if (actor.mp < skillCost[actor.kind][1]) {
                    step = 0;
                    int fallback;
                    if (actor.kind == 0) {
                        fallback = knightPattern[pattern][4][choice][step];
                    } else if (actor.kind == 1) {
                        fallback = elfPattern[pattern][4][choice][step];
                    } else {
                        fallback = wizPattern[pattern][4][choice][step];
                    }
                    actor.animFrame = stateMap[0][fallback];
                    actor.state = stateMap[1][fallback];
                    step++;
                    band = 4;
                } else {
                    actor.mp -= skillCost[actor.kind][1];
                    // An elf's skill 2 uses one arrow and skill 3 uses three. Without enough
                    // arrows the elf stays idle.
                    if (actor.kind == 1 && actor.ammo > 0) {
                        actor.ammo--;
                    } else if (actor.kind == 1 && actor.ammo < 1) {
                        actor.animFrame = 0;
                        actor.state = 0;
                    }
                }
            } else if (actor.animFrame == 5) {
                if (actor.mp < skillCost[actor.kind][2]) {
                    step = 0;
                    int fallback;
                    if (actor.kind == 0) {
                        fallback = knightPattern[pattern][4][choice][step];
                    } else if (actor.kind == 1) {
                        fallback = elfPattern[pattern][4][choice][step];
                    } else {
                        fallback = wizPattern[pattern][4][choice][step];
                    }
                    actor.animFrame = stateMap[0][fallback];
                    actor.state = stateMap[1][fallback];
                    step++;
                    band = 4;
                } else {
                    actor.mp -= skillCost[actor.kind][2];
                    if (actor.kind == 1 && actor.ammo > 2) {
                        actor.ammo -= 3;
                    } else if (actor.kind == 1 && actor.ammo < 3) {
                        actor.animFrame = 0;
                        actor.state = 0;
                    }
                }
            }
            // Starts the chosen row at once, so the move shows on this tick.
            advanceAnim(actor);
        }
    }

    /**
     * Runs on each idle tick: step the idle loop, ask for an action, start it if allowed.
     */
    public void updateIdle(Actor actor) {
        advanceAnim(actor);
        actionResult = chooseAction(actor);
        startAction(actor);
    }

    /**
     * Walks 4 px per tick forward on row 1 or backward on row 2, relative to facing. A key or AI
     * choice can interrupt the walk on any tick.
     */
    public void updateWalk(Actor actor) {
        advanceAnim(actor);
        actionResult = chooseAction(actor);
        if (actionResult != 0) {
            startAction(actor);
            return;
        }
        if (actor.facing == 0) {
            if (actor.animFrame == 1) {
                actor.x += 4;
            } else {
                actor.x -= 4;
            }
        } else if (actor.animFrame == 1) {
            actor.x -= 4;
        } else {
            actor.x += 4;
        }
        // An AI walker keeps walking while the shared cooldown counts down from 3. On the tick it
        // finds 0 it stops and re-arms the count to 3.
        if (actor.team != 0) {
            if (cooldown == 0) {
                cooldown = 3;
                actor.animFrame = 0;
                actor.state = 0;
                advanceAnim(actor);
            } else {
                cooldown--;
            }
        }
    }

    /**
     * Maps keys to moves: 3, 6 and 9 are skills 1 to 3 (paying mp, and arrows for elves), 4 steps
     * back, 5 dashes and 7 rests. A skill without enough mp or arrows does nothing and costs
     * nothing.
     */
    public void startAction(Actor actor) {
        switch (actionResult) {
            case KEY_3:
                if (actor.mp >= skillCost[actor.kind][0]) {
                    actor.animFrame = 3;
                    actor.state = 3;
                    actor.mp -= skillCost[actor.kind][0];
                    advanceAnim(actor);
                }
                break;
            // Non-knights slide 5 px back over the step, which updateCommon spends 5, 3, 1. The
            // knight's guard handler does not slide.
            case KEY_4:
                actor.animFrame = 7;
                actor.state = 7;
                advanceAnim(actor);
                if (actor.kind != 0) {
                    actor.slideSpeed = 5;
                }
                break;
            // A dash moves 16 px once: updateCommon moves by slideSpeed and then lowers it by 16
            // to 0.
            case KEY_5:
                actor.animFrame = 13;
                actor.state = 13;
                actor.slideSpeed = 16;
                advanceAnim(actor);
                break;
            // The arrow is taken before the state is set, but only after the mp test, so a failed
            // mp test keeps the arrow.
            case KEY_6:
                if (actor.mp >= skillCost[actor.kind][1]) {
                    if (actor.kind == 1 && actor.ammo > 0) {
                        actor.ammo--;
                    } else if (actor.kind == 1 && actor.ammo < 1) {
                        break;
                    }
                    actor.animFrame = 4;
                    actor.state = 4;
                    actor.mp -= skillCost[actor.kind][1];
                    advanceAnim(actor);
                }
                break;
            case KEY_7:
                actor.animFrame = 14;
                actor.state = 14;
                advanceAnim(actor);
                break;
            case KEY_9:
                if (actor.mp >= skillCost[actor.kind][2]) {
                    if (actor.kind == 1 && actor.ammo > 2) {
                        actor.ammo -= 3;
                    } else if (actor.kind == 1 && actor.ammo < 3) {
                        break;
                    }
                    actor.animFrame = 5;
                    actor.state = 5;
                    actor.mp -= skillCost[actor.kind][2];
                    advanceAnim(actor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps the script and applies the state's movement, then returns the fighter to idle when the
     * script ends.
     */
    public void updateCommon(Actor actor) {
        advanceAnim(actor);
        // Resting refills 1 mp per tick, or 2 for a wizard, up to the maximum.
        if (actor.state == 14) {
            if (actor.kind != 2) {
                actor.mp++;
            } else {
                actor.mp += 2;
            }
            if (actor.mp >= actor.maxMp) {
                actor.mp = actor.maxMp;
                actor.timer = 0;
            }
        }
        if (actor.state == 13) {
            if (actor.facing == 0) {
                actor.x += actor.slideSpeed;
            } else {
                actor.x -= actor.slideSpeed;
            }
            actor.slideSpeed -= 16;
            if (actor.slideSpeed < 0) {
                actor.slideSpeed = 0;
            }
        }
        // A wizard steps 12 px back only on frames whose script sets flag 0x20. Others slide back
        // by slideSpeed, which shrinks by 2 per tick.
        if (actor.state == 7) {
            if (actor.kind == 2) {
                if ((actor.flags & 0x20) != 0) {
                    if (actor.facing == 0) {
                        actor.x -= 12;
                    } else {
                        actor.x += 12;
                    }
                }
            } else if (actor.facing == 0) {
                actor.x -= actor.slideSpeed;
            } else {
                actor.x += actor.slideSpeed;
            }
            actor.slideSpeed -= 2;
            if (actor.slideSpeed < 0) {
                actor.slideSpeed = 0;
            }
        }
        // At the end of a script: an elf's state 5 starts the 45-tick buff, getting up (state 9)
        // grants 3 invulnerable ticks, and engaged is cleared so the next attack can land.
        if ((actor.flags & 1) != 0) {
            if (actor.state == 5 && actor.kind == 1) {
                actor.buffTimer = 45;
            }
            if (actor.state == 9) {
                actor.invulnerable = 3;
            }
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
            if (actor.engaged == 1) {
                actor.engaged = 0;
            }
        }
    }

    /**
     * Returns the first free slot. When none is free, the last slot is returned and whatever it
     * carries is overwritten.
     */
    public Actor freeEffect() {
        if (screen == SCREEN_PRACTICE) {
            if (fxA.state == -1) {
                return fxA;
            }
            if (fxB.state == -1) {
                return fxB;
            }
            if (fxC.state == -1) {
                return fxC;
            }
            return fxD;
        }
        if (shotA.state == -1) {
            return shotA;
        }
        if (shotB.state == -1) {
            return shotB;
        }
        if (shotC.state == -1) {
            return shotC;
        }
        if (shotD.state == -1) {
            return shotD;
        }
        if (shotE.state == -1) {
            return shotE;
        }
        // Overwritten when all six slots are busy.
        return shotF;
    }

    /**
     * Runs every tick of a projectile skill. A free slot is fetched each tick but filled only on
     * frames whose flags include 0x10, and the skill returns to idle when its script ends.
     */
    public void updateShooter(Actor actor) {
        advanceAnim(actor);
        Actor effect = freeEffect();
        if ((actor.flags & 0x10) != 0) {
            // The falling shot appears 45 px short of the target on the attacker's side, at y 48.
            // updateShot then drops it 28 px closer before it lands.
            if (actor.state == 3) {
                effect.animFrame = 1;
                effect.state = 1;
                if (screen == SCREEN_PRACTICE) {
                    effect.x = rival.x - 45;
                } else if (actor.facing == 0) {
                    effect.x = enemy.x - 45;
                } else {
                    effect.x = player.x + 45;
                }
                effect.y = 48;
                effect.slideSpeed = 7;
                effect.vSpeed = 12;
                effect.attack = actor.skillPower;
            }
            // An arrow starts at the shooter's feet with a random height offset of -4 to 4 and
            // flies 25 px per tick, carrying the shooter's attack.
            if ((actor.state == 5 || actor.state == 4) && actor.kind == 1) {
                effect.animFrame = 0;
                effect.state = 0;
                effect.x = actor.x;
                effect.y = actor.y;
                int jitter = random.nextInt() % 5;
                effect.y += jitter;
                effect.kind = actor.kind;
                effect.attack = actor.attack;
                effect.slideSpeed = 25;
            }
            // This effect appears 3 px short of the opponent, on the attacker's side, at ground
            // level.
            if (actor.state == 4 && actor.kind == 2) {
                effect.animFrame = 4;
                effect.state = 4;
                if (screen == SCREEN_PRACTICE) {
                    effect.x = rival.x + 3;
                } else if (actor.team == 0) {
                    effect.x = enemy.x + 3;
                } else {
                    effect.x = player.x - 3;
                }
                effect.y = actor.y;
                effect.attack = actor.skillPower;
            }
            // The beam starts at the caster. resolveAttack stretches its width to the view edge.
            if (actor.state == 5 && actor.kind == 2) {
                effect.animFrame = 3;
                effect.state = 3;
                effect.x = actor.x;
                effect.y = actor.y;
                effect.attack = actor.skillPower;
            }
            effect.facing = actor.facing;
            // The owner's team goes into invulnerable. resolveAttack reads it to pick the target,
            // and drawShot reads it to pick the sheet and mirroring.
            effect.invulnerable = actor.team;
            effect.timer = 0;
            advanceAnim(effect);
        }
        // The slot is filled and stepped before the skill can end, so a spawn on the last frame
        // still appears.
        if ((actor.flags & 1) != 0) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
        }
    }

    /**
     * Spawns a series of effects. buffTimer counts the spawns: the first three are falling shots,
     * the fourth lands on the opponent with a shortened hold, and any later ones are beams. Ending
     * the script resets the count and clears playerCharge.
     */
    public void updateCaster(Actor actor) {
        advanceAnim(actor);
        Actor effect = freeEffect();
        if ((actor.flags & 0x10) != 0) {
            actor.buffTimer++;
            if (actor.buffTimer < 4) {
                effect.animFrame = 1;
                effect.state = 1;
                if (actor.facing == 0) {
                    effect.x = enemy.x - 45;
                } else {
                    effect.x = player.x + 45;
                }
                effect.y = 48;
                effect.slideSpeed = 7;
                effect.vSpeed = 12;
                effect.attack = actor.skillPower;
            } else if (actor.buffTimer == 4) {
                effect.animFrame = 4;
                effect.state = 4;
                if (actor.team == 0) {
                    effect.x = enemy.x;
                } else {
                    effect.x = player.x;
                }
                effect.y = actor.y;
                effect.buffTimer = 1;
                effect.attack = actor.skillPower;
            } else {
                effect.animFrame = 3;
                effect.state = 3;
                effect.x = actor.x;
                effect.y = actor.y;
                effect.attack = actor.skillPower;
            }
            effect.facing = actor.facing;
            effect.invulnerable = actor.team;
            effect.timer = 0;
            advanceAnim(effect);
        }
        if ((actor.flags & 1) != 0) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
            actor.buffTimer = 0;
            playerCharge = false;
            if (actor.engaged == 1) {
                actor.engaged = 0;
            }
        }
    }

    /**
     * Trades 1 mp for 1 hp each tick. It stops on the '*' key, at 0 mp, or at full hp.
     */
    public void updateBurst(Actor actor) {
        advanceAnim(actor);
        actor.mp--;
        actor.hp++;
        if (chooseAction(actor) == KEY_ASTERISK) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
            actor.buffTimer = 0;
            playerCharge = false;
        }
        // Testing for exact equality relies on mp and hp moving by exactly 1 per tick.
        if (actor.mp == 0 || actor.hp == actor.maxHp) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
            actor.buffTimer = 0;
            playerCharge = false;
            if (actor.engaged == 1) {
                actor.engaged = 0;
            }
        }
    }

    /**
     * Slides the fighter backward, away from its facing, during the hurt stagger, and returns it
     * to idle when the script ends. Recovery also clears that side's charge flag.
     */
    public void updateKnockback(Actor actor) {
        advanceAnim(actor);
        if (actor.facing == 0) {
            actor.x -= actor.slideSpeed;
        } else {
            actor.x += actor.slideSpeed;
        }
        // The push shrinks by 2 each tick. hitPush[3] = 9 moves 9 + 7 + 5 + 3 + 1 = 25 px;
        // hitPush[1] = 2 moves 2 px once.
        actor.slideSpeed -= 2;
        if (actor.slideSpeed < 0) {
            actor.slideSpeed = 0;
        }
        // The hurt row's hold comes from hitHold, so a type 3 hit staggers longer than a type 1.
        if ((actor.flags & 1) != 0) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
            if (playerCharge && actor.team == 0) {
                playerCharge = false;
            }
            if (enemyCharge && actor.team == 1) {
                enemyCharge = false;
            }
        }
    }

    /**
     * The knight's guard: hold in place until the script ends, then idle.
     */
    public void updateGuard(Actor actor) {
        advanceAnim(actor);
        if ((actor.flags & 1) != 0) {
            actor.animFrame = 0;
            actor.state = 0;
            advanceAnim(actor);
        }
    }

    /**
     * Slides backward like a stagger. When the script ends, a fighter with hp 0 or more gets up,
     * and one below 0 goes into the death state, whose end starts the closing phase.
     */
    public void updateKnockdown(Actor actor) {
        advanceAnim(actor);
        if (actor.facing == 0) {
            actor.x -= actor.slideSpeed;
        } else {
            actor.x += actor.slideSpeed;
        }
        actor.slideSpeed -= 2;
        if (actor.slideSpeed < 0) {
            actor.slideSpeed = 0;
        }
        // Getting up clears engaged, so the fighter's next attack can land.
        if ((actor.flags & 1) != 0 && actor.hp >= 0) {
            actor.animFrame = 9;
            actor.state = 9;
            advanceAnim(actor);
            if (actor.engaged == 1) {
                actor.engaged = 0;
            }
            if (playerCharge && actor.team == 0) {
                playerCharge = false;
            }
            if (enemyCharge && actor.team == 1) {
                enemyCharge = false;
            }
        } else if ((actor.flags & 1) != 0 && actor.hp < 0) {
            actor.animFrame = 11;
            actor.state = 11;
            advanceAnim(actor);
            if (playerCharge && actor.team == 0) {
                playerCharge = false;
            }
            if (enemyCharge && actor.team == 1) {
                enemyCharge = false;
            }
        }
    }

    /**
     * The end of the death script sets phase 8, which lets the KO banner play.
     */
    public void updateDefeat(Actor actor) {
        advanceAnim(actor);
        if ((actor.flags & 1) != 0) {
            phase = 8;
        }
    }

    /**
     * When the win script ends, a player win advances the stage and adds an hp bonus. Stage 10
     * shows the taunt and stage 20 or more the victory screen instead of the next enemy. An enemy
     * win goes to the result screen.
     */
    public void updateWin(Actor actor) {
        advanceAnim(actor);
        if ((actor.flags & 1) != 0) {
            if (actor.team == 0) {
                screen = SCREEN_NEXT_ENEMY_INIT;
                stage++;
                if (stage == 10) {
                    screen = SCREEN_TAUNT_INIT;
                }
                if (stage >= 20) {
                    screen = SCREEN_VICTORY_INIT;
                }
                // Bonus by remaining hp: 100% gives 1000, 80% or more gives 500, 40% or more gives
                // 300, anything lower gives 100. 45 of 60 hp is 75%, worth 300.
                int hpPercent = actor.hp * 100 / actor.maxHp;
                if (hpPercent == 100) {
                    score += 1000;
                } else if (hpPercent < 100 && hpPercent >= 80) {
                    score += 500;
                } else if (hpPercent < 80 && hpPercent >= 40) {
                    score += 300;
                } else {
                    score += 100;
                }
            } else {
                screen = SCREEN_GAME_OVER;
            }
            frame = 0;
        }
    }

    // Steps the actor's animation script: negative values are opcodes, others start a frame record
    public void advanceAnim(Actor actor) {
        // Called once per tick for each running actor. Changing animFrame restarts a script;
        // otherwise the current frame's hold counts down and the script steps when it runs out.
        int value = 0;
        int kind = 0;
        int anim = 0;
        int index = 0;
        // A hold of n shows the frame for n + 1 ticks: the step sets frameLeft to n, the following
        // calls count n - 1 down to 0, and the call that reaches -1 steps on. A hold of 4 lasts 5
        // ticks.
        if (actor.animFrame == actor.prevAnimFrame) {
            if (actor.bonusFrames > 0) {
                actor.frameLeft = actor.bonusFrames;
                actor.bonusFrames = 0;
            }
            // A finished script (flag 1) stays on its last frame until the caller picks a new row.
            if ((actor.flags & 1) != 0) {
                return;
            }
            actor.frameLeft--;
            if (actor.frameLeft >= 0) {
                return;
            }
        } else {
            // A new row starts at index 0 with flags cleared, so the previous row's boxes and done
            // flag stop applying.
            actor.prevAnimFrame = actor.animFrame;
            actor.animIndex = 0;
            actor.flags = 0;
        }
        // Teams 0 and 1 read actorAnim by kind. Team 2 (sparks) reads sparkAnim and team 3 (shots
        // and practice effects) reads effectAnim; these two are not split by kind.
        if (actor.team == 0 || actor.team == 1) {
            // Reads the value at the current position from the table for the actor's team.
            value = actorAnim[actor.kind][actor.animFrame][actor.animIndex];
            kind = actor.kind;
            anim = actor.animFrame;
            index = actor.animIndex;
        }
        if (actor.team == 2) {
            value = sparkAnim[actor.animFrame][actor.animIndex];
            anim = actor.animFrame;
            index = actor.animIndex;
        }
        if (actor.team == 3) {
            value = effectAnim[actor.animFrame][actor.animIndex];
            anim = actor.animFrame;
            index = actor.animIndex;
        }
        // -2 jumps to the index stored after it. The idle rows end in -2, 0, so they loop back to
        // their start.
        if (value == -2) {
            if (actor.team == 0 || actor.team == 1) {
                index = actorAnim[kind][anim][index + 1];
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                index = effectAnim[anim][index + 1];
                value = effectAnim[anim][index];
            }
        }
        // -3 starts a six-slot box record, which loadBox reads. The test appears twice so
        // that one step can set both a hurt box and an attack box. The opcodes are always tested
        // in the order -2, -3, -3, -6, -4, -7, then a frame record. An opcode placed out of that
        // order is left where it is and handled on the next step, one tick late.
        if (value == -3) {
            if (actor.team == 0 || actor.team == 1) {
                actor.animIndex = index;
                loadBox(actor);
                index += 6;
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                actor.animIndex = index;
                loadBox(actor);
                index += 6;
                value = effectAnim[anim][index];
            }
        }
        if (value == -3) {
            if (actor.team == 0 || actor.team == 1) {
                actor.animIndex = index;
                loadBox(actor);
                index += 6;
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                actor.animIndex = index;
                loadBox(actor);
                index += 6;
                value = effectAnim[anim][index];
            }
        }
        // -6 sets the damage the actor's attacks add to attack or skill power.
        if (value == -6) {
            if (actor.team == 0 || actor.team == 1) {
                actor.baseDamage = actorAnim[kind][anim][index + 1];
                index += 2;
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                actor.baseDamage = effectAnim[anim][index + 1];
                index += 2;
                value = effectAnim[anim][index];
            }
        }
        // -4 moves the actor by the next value in its facing direction, so a positive value steps
        // forward.
        if (value == -4) {
            if (actor.team == 0 || actor.team == 1) {
                if (actor.facing == 0) {
                    actor.x += actorAnim[kind][anim][index + 1];
                } else {
                    actor.x -= actorAnim[kind][anim][index + 1];
                }
                index += 2;
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                if (actor.facing == 0) {
                    actor.x += effectAnim[anim][index + 1];
                } else {
                    actor.x -= effectAnim[anim][index + 1];
                }
                index += 2;
                value = effectAnim[anim][index];
            }
        }
        // -7 sets the score a hit or block awards.
        if (value == -7) {
            if (actor.team == 0 || actor.team == 1) {
                actor.scoreValue = actorAnim[kind][anim][index + 1];
                index += 2;
                value = actorAnim[kind][anim][index];
            }
            if (actor.team == 3) {
                actor.scoreValue = effectAnim[anim][index + 1];
                index += 2;
                value = effectAnim[anim][index];
            }
        }
        // A frame record is hold, flags, body, overlay and attachment, or for sparks hold, flags
        // and cut. The knight's idle row {-3, -1, -7, -32, 14, 32, 1, 4, 0, 0, 1, -2, 0} loads a
        // hurt box, shows body 0 with overlay 0 and part 1 for 2 ticks with the hurt box live
        // (flag 4), and then jumps back to its start.
        if (value >= 0) {
            actor.frameLeft = value;
            // In the hurt row the hold always comes from bonusFrames, which the hit code fills
            // from hitHold. The script's own hold value is ignored there.
            if (actor.animFrame == 6) {
                actor.frameLeft = actor.bonusFrames;
                actor.bonusFrames = 0;
            }
            // After reading a record, animIndex points past it to the next value for the following
            // step.
            if (actor.team == 0 || actor.team == 1) {
                actor.flags = actorAnim[kind][anim][index + 1];
                actor.spriteIndex = actorAnim[kind][anim][index + 2];
                actor.overlayIndex = actorAnim[kind][anim][index + 3];
                actor.subSpriteIndex = actorAnim[kind][anim][index + 4];
                index += 5;
            }
            if (actor.team == 2) {
                actor.flags = sparkAnim[anim][index + 1];
                actor.spriteIndex = sparkAnim[anim][index + 2];
                index += 3;
            }
            if (actor.team == 3) {
                actor.flags = effectAnim[anim][index + 1];
                actor.spriteIndex = effectAnim[anim][index + 2];
                actor.overlayIndex = effectAnim[anim][index + 3];
                actor.subSpriteIndex = effectAnim[anim][index + 4];
                index += 5;
            }
            actor.animIndex = index;
            return;
        }
        // -1 ends the script: flag 1 is set, and later calls return early until a new row is
        // chosen.
        if (value == -1) {
            actor.flags |= 1;
            index++;
        }
        actor.animIndex = index;
    }

    /**
     * Outlines both fighters' live hurt boxes (cyan for the player, white for the enemy) and
     * attack boxes (red), using the same mirroring as the hit tests.
     */
    public void drawHitBoxes(Graphics graphics) {
        if ((player.flags & 4) != 0) {
            boxX = player.hurtX;
            boxY = player.hurtY;
            boxW = player.hurtW;
            boxH = player.hurtH;
            if (player.facing == 1) {
                boxX = -boxX - boxW;
            }
            boxX += player.x - cameraX;
            // Unlike the hit tests, the boxes are shifted by offsetY so they land on the centred
            // play area.
            boxY += player.y + offsetY;
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(8388607);
            graphics.drawRect(boxX, boxY, boxW, boxH);
        }
        if ((player.flags & 2) != 0) {
            hitX = player.attackX;
            hitY = player.attackY;
            hitW = player.attackW;
            hitH = player.attackH;
            if (player.facing == 1) {
                hitX = -hitX - hitW;
            }
            hitX += player.x - cameraX;
            hitY += player.y + offsetY;
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(16711680);
            graphics.drawRect(hitX, hitY, hitW, hitH);
        }
        if ((enemy.flags & 4) != 0) {
            boxX = enemy.hurtX;
            boxY = enemy.hurtY;
            boxW = enemy.hurtW;
            boxH = enemy.hurtH;
            if (enemy.facing == 1) {
                boxX = -boxX - boxW;
            }
            boxX += enemy.x - cameraX;
            boxY += enemy.y + offsetY;
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            graphics.drawRect(boxX, boxY, boxW, boxH);
        }
        if ((enemy.flags & 2) != 0) {
            hitX = enemy.attackX;
            hitY = enemy.attackY;
            hitW = enemy.attackW;
            hitH = enemy.attackH;
            if (enemy.facing == 1) {
                hitX = -hitX - hitW;
            }
            hitX += enemy.x - cameraX;
            hitY += enemy.y + offsetY;
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(16711680);
            graphics.drawRect(hitX, hitY, hitW, hitH);
        }
    }

    /**
     * The KO flash: the play area alternates red and white each tick, and after six ticks phase 1
     * lets the loser's fall play out. With deathFrame 100, phase 1 begins at frame 106.
     */
    public void drawFlash(Graphics graphics) {
        if (frame - deathFrame == 6) {
            phase = 1;
        }
        clearScreenDark(graphics);
        graphics.setClip(offsetX, offsetY, 120, 128);
        if ((frame & 1) != 0) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(offsetX, offsetY, 120, 128);
        // drawHud does not run during the flash, so frame advances here instead.
        frame++;
    }

    // Melee hit between two fighters
    public void checkMeleeHit(Actor attacker, Actor defender) {
        // A hit needs both fighters vulnerable, the attacker's attack box live and the defender's
        // hurt box live. Facing 1 mirrors a box around the fighter's x.
        if (attacker.invulnerable <= 0 && defender.invulnerable <= 0) {
            if ((attacker.flags & 2) != 0 && (defender.flags & 4) != 0) {
                hitX = attacker.attackX;
                hitY = attacker.attackY;
                hitW = attacker.attackW;
                hitH = attacker.attackH;
                // Mirroring maps x to -x - w: an attack box at 10 with width 27 facing left spans
                // -37 to -10.
                if (attacker.facing == 1) {
                    hitX = -hitX - hitW;
                }
                hitX += attacker.x - cameraX;
                hitY += attacker.y;
                boxX = defender.hurtX;
                boxY = defender.hurtY;
                boxW = defender.hurtW;
                boxH = defender.hurtH;
                if (defender.facing == 1) {
                    boxX = -boxX - boxW;
                }
                boxX += defender.x - cameraX;
                boxY += defender.y;
                if (boxesOverlap()) {
                    Actor sparkActor;
                    if (spark.state == -1) {
                        sparkActor = spark;
                    } else {
                        sparkActor = burst;
                    }
                    // Unguarded hit. engaged lets one swing land once; updateCommon clears it when
                    // the attack script ends.
                    if ((defender.flags & 8) == 0) {
                        if (attacker.engaged == 1) {
                            return;
                        }
                        // The attacker is drawn on top from now on.
                        attacker.drawOrder = 0;
                        defender.drawOrder = 1;
                        if (attacker.engaged != 1) {
                            attacker.engaged = 1;
                        }
                        // A knight regains power / 10 mp for each landed hit.
                        if (attacker.kind == 0) {
                            attacker.mp += attacker.power / 10;
                            if (attacker.mp > attacker.maxMp) {
                                attacker.mp = attacker.maxMp;
                            }
                        }
                        int damage = attacker.baseDamage + attacker.attack - defender.defense;
                        // Skill 3 (row 5) hits with skill power instead of attack. Base 3 plus
                        // attack 5 against defense 2 does 6.
                        if (attacker.animFrame == 5) {
                            damage = attacker.baseDamage + attacker.skillPower - defender.defense;
                        }
                        if (defender.kind == 0 && defender.buffTimer == 1) {
                            // A knight at buffTimer 1 takes half damage, rounded down (7 becomes
                            // 3). The minimum of 1 below still applies.
                            damage /= 2;
                        }
                        if (damage <= 0) {
                            damage = 1;
                        }
                        defender.hp -= damage;
                        if (attacker.team == 0) {
                            score += attacker.scoreValue;
                        }
                        // A KO starts phase 4 and sends the loser into the knockdown row with the
                        // KO push.
                        if (defender.hp < 0) {
                            phase = 4;
                            deathFrame = frame;
                            defender.state = 8;
                            defender.animFrame = 8;
                            resetActor(burst, 2);
                            burst.state = 5;
                            burst.animFrame = 5;
                            defender.slideSpeed = hitPush[4];
                            battleDuration = frame;
                            return;
                        }
                        // hitType comes from the attacker's current attack box and picks the spark
                        // and the reaction.
                        switch (attacker.hitType) {
                            case 1:
                                sparkActor.animFrame = 0;
                                sparkActor.state = 0;
                                defender.state = 6;
                                defender.animFrame = 6;
                                defender.slideSpeed = hitPush[0];
                                defender.bonusFrames = hitHold[0];
                                break;
                            case 2:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                defender.state = 6;
                                defender.animFrame = 6;
                                defender.slideSpeed = hitPush[1];
                                defender.bonusFrames = hitHold[1];
                                break;
                            case 3:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                defender.state = 6;
                                defender.animFrame = 6;
                                defender.slideSpeed = hitPush[2];
                                defender.bonusFrames = hitHold[2];
                                break;
                            case 4:
                                sparkActor.animFrame = 1;
                                sparkActor.state = 1;
                                defender.state = 8;
                                defender.animFrame = 8;
                                defender.slideSpeed = hitPush[3];
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (attacker.engaged == 1) {
                            return;
                        }
                        // Blocked hit. A fighter guarding by stepping back is nudged 2 px and
                        // returned to idle; either way the spark faces the defender's direction.
                        if (defender.state == 7) {
                            if (defender.facing == 1) {
                                defender.x += 2;
                                sparkActor.animFrame = 3;
                                sparkActor.state = 3;
                            } else {
                                defender.x -= 2;
                                sparkActor.animFrame = 2;
                                sparkActor.state = 2;
                            }
                            defender.state = 0;
                            defender.animFrame = 0;
                        } else if (defender.facing == 1) {
                            sparkActor.animFrame = 3;
                            sparkActor.state = 3;
                        } else {
                            sparkActor.animFrame = 2;
                            sparkActor.state = 2;
                        }
                        if (attacker.engaged != 1) {
                            attacker.engaged = 1;
                        }
                        // Holds the attacker's current frame 2 ticks longer, so a blocked swing
                        // recovers more slowly.
                        attacker.frameLeft += 2;
                        defender.mp += defender.power / 10;
                        if (defender.mp > defender.maxMp) {
                            defender.mp = defender.maxMp;
                        }
                        // Blocking rewards the defender with mp, and the score grows by the
                        // defender's scoreValue whichever side blocked.
                        score += defender.scoreValue;
                    }
                    // The same spark placement and random offset as for shot hits.
                    sparkActor.x = boxX + cameraX + 6;
                    sparkActor.y = (hitY + boxY + hitH + boxH) / 2;
                    int jitterX = random.nextInt() % 5;
                    sparkActor.x += jitterX;
                    int jitterY = random.nextInt() % 5;
                    sparkActor.y += jitterY;
                }
            }
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: x spans 0 to 10 and 10
     * to 20 meet.
     */
    public boolean boxesOverlap() {
        if (hitX <= boxX + boxW && boxX <= hitX + hitW && hitY <= boxY + boxH && boxY <= hitY + hitH) {
            return true;
        }
        return false;
    }

    // Pushes the first actor out of the second one's body
    public void alignBodies(Actor actor, Actor other) {
        // When the bodies overlap, the actor is placed against the other's near edge on its facing
        // side. With both boxes at x -6, width 12, and the other at 60, an actor facing right
        // moves to 48 and one facing left to 72.
        hitX = actor.bodyX;
        hitY = actor.bodyY;
        hitW = actor.bodyWidth;
        hitH = actor.bodyHeight;
        if (actor.facing == 1) {
            hitX = -hitX - hitW;
        }
        hitX += actor.x - cameraX;
        hitY += actor.y;
        boxX = other.bodyX;
        boxY = other.bodyY;
        boxW = other.bodyWidth;
        boxH = other.bodyHeight;
        if (other.facing == 1) {
            boxX = -boxX - boxW;
        }
        boxX += other.x - cameraX;
        boxY += other.y;
        if (boxesOverlap()) {
            if (actor.facing == 0) {
                actor.x = other.x + other.bodyX - actor.bodyX - actor.bodyWidth;
            } else {
                actor.x = other.x + other.bodyX + other.bodyWidth - actor.bodyX;
            }
        }
    }

    /**
     * Reads the six-slot box record at animIndex, which advanceAnim points at the -3 before
     * calling. A negative second slot makes it a hurt box (kept with its mode); otherwise the
     * second slot is the hit type of an attack box.
     */
    public void loadBox(Actor actor) {
        int kind = actor.kind;
        int anim = actor.animFrame;
        int index = actor.animIndex;
        if (actor.team == 0 || actor.team == 1) {
            if (actorAnim[kind][anim][index + 1] < 0) {
                actor.boxMode = actorAnim[kind][anim][index + 1];
                actor.hurtX = actorAnim[kind][anim][index + 2];
                actor.hurtY = actorAnim[kind][anim][index + 3];
                actor.hurtW = actorAnim[kind][anim][index + 4];
                actor.hurtH = actorAnim[kind][anim][index + 5];
                // Facing left shifts the box's x by one before the hit tests mirror it.
                if (actor.facing == 1) {
                    actor.hurtX++;
                }
            } else {
                actor.hitType = actorAnim[kind][anim][index + 1];
                actor.attackX = actorAnim[kind][anim][index + 2];
                actor.attackY = actorAnim[kind][anim][index + 3];
                actor.attackW = actorAnim[kind][anim][index + 4];
                actor.attackH = actorAnim[kind][anim][index + 5];
                if (actor.facing == 1) {
                    actor.attackX++;
                }
            }
        }
        if (actor.team == 3) {
            if (effectAnim[anim][index + 1] < 0) {
                actor.boxMode = effectAnim[anim][index + 1];
                actor.hurtX = effectAnim[anim][index + 2];
                actor.hurtY = effectAnim[anim][index + 3];
                actor.hurtW = effectAnim[anim][index + 4];
                actor.hurtH = effectAnim[anim][index + 5];
                if (actor.facing == 1) {
                    actor.hurtX++;
                }
            } else {
                actor.hitType = effectAnim[anim][index + 1];
                actor.attackX = effectAnim[anim][index + 2];
                actor.attackY = effectAnim[anim][index + 3];
                actor.attackW = effectAnim[anim][index + 4];
                actor.attackH = effectAnim[anim][index + 5];
                if (actor.facing == 1) {
                    actor.attackX++;
                }
            }
        }
    }

    /**
     * Fills the whole canvas grey and then the 120 by 128 play area black. Most screens call it
     * before drawing so stale pixels are erased.
     */
    public void clearScreenDark(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setClip(offsetX, offsetY, 120, 128);
        graphics.setColor(0);
        graphics.fillRect(offsetX, offsetY, 120, 128);
    }

    /**
     * Like clearScreenDark, but the play area is white.
     */
    public void clearScreenLight(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setClip(offsetX, offsetY, 120, 128);
        graphics.setColor(16777215);
        graphics.fillRect(offsetX, offsetY, 120, 128);
    }

    /**
     * Draws the loading text anchored at the play area's bottom-right corner (BOTTOM | RIGHT),
     * using the large font.
     */
    public void drawLoading(Graphics graphics) {
        clearScreenDark(graphics);
        graphics.setColor(16777215);
        graphics.setFont(bigFont);
        graphics.drawString(texts[21], 120 + offsetX, 128 + offsetY, 32 | 8);
    }

    /**
     * Draws one bgRects cut at (x, y) in play-area coordinates by clipping to its size and
     * shifting bgImg so the cut's origin lands there.
     */
    public void drawBackgroundPart(Graphics graphics, int x, int y, int part) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setClip(screenX, screenY, bgRects[part][2], bgRects[part][3]);
        graphics.drawImage(bgImg, screenX - bgRects[part][0], screenY - bgRects[part][1], 16 | 4);
    }

    /**
     * The same clip-and-shift method for arrow.png, using arrowRects.
     */
    public void drawArrowIcon(Graphics graphics, int x, int y, int icon) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setClip(screenX, screenY, arrowRects[icon][2], arrowRects[icon][3]);
        graphics.drawImage(arrowImg, screenX - arrowRects[icon][0], screenY - arrowRects[icon][1], 16 | 4);
    }

    /**
     * Draws a spark's cut from effect.png with its anchor at the spark's position. Parts past the
     * view's left edge are trimmed by narrowing the clip and moving the source start, and the
     * right edge caps the width at 120.
     */
    public void drawHitEffect(Graphics graphics, Actor actor) {
        int srcX = hitEffectRects[actor.spriteIndex][0];
        int srcY = hitEffectRects[actor.spriteIndex][1];
        int width = hitEffectRects[actor.spriteIndex][2];
        int height = hitEffectRects[actor.spriteIndex][3];
        int anchorX = hitEffectRects[actor.spriteIndex][4];
        int anchorY = hitEffectRects[actor.spriteIndex][5];
        // Facing left measures the anchor from the cut's right edge.
        if (actor.facing == 1) {
            anchorX = width - anchorX;
        }
        int screenX = actor.x - anchorX - cameraX;
        if (screenX < 0) {
            width += screenX;
            srcX -= screenX;
            screenX = 0;
        }
        if (screenX + width > 120) {
            width = 120 - screenX;
        }
        int baseX = offsetX;
        int baseY = offsetY;
        graphics.setClip(screenX + baseX, actor.y - anchorY + baseY, width, height);
        graphics.drawImage(effectImg, screenX + baseX - srcX, actor.y - anchorY - srcY + baseY, 16 | 4);
    }

    /**
     * Draws a shot from its owner's sheet, which is fetched again each time. In battle the cut is
     * trimmed to the view like the fighters; on the practice screen the camera is ignored.
     */
    public void drawShot(Graphics graphics, Actor actor) {
        if (screen == SCREEN_PRACTICE) {
            actor.sprite = avatar.sprite;
        } else if (actor.invulnerable != 0) {
            actor.sprite = enemy.sprite;
        } else {
            actor.sprite = player.sprite;
        }
        int srcX = effectFrames[actor.spriteIndex][0];
        int srcY = effectFrames[actor.spriteIndex][1];
        int width = effectFrames[actor.spriteIndex][2];
        int height = effectFrames[actor.spriteIndex][3];
        int anchorX = effectFrames[actor.spriteIndex][4];
        int anchorY = effectFrames[actor.spriteIndex][5];
        // The main frame's anchor flips when the owner is team 1, and the overlay's flips by the
        // shot's facing.
        if (actor.invulnerable == 1) {
            anchorX = width - anchorX;
        }
        int screenX = actor.x - anchorX - cameraX;
        if (screen != SCREEN_PRACTICE) {
            if (screenX < 0) {
                width += screenX;
                srcX -= screenX;
                screenX = 0;
            }
            if (screenX + width > 120) {
                width = 120 - screenX;
            }
        }
        int baseX = offsetX;
        int baseY = offsetY;
        if (screen == SCREEN_PRACTICE) {
            graphics.setClip(screenX + baseX, actor.y - anchorY + baseY, width, height);
            graphics.drawImage(actor.sprite, actor.x - anchorX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
        } else {
            graphics.setClip(screenX + baseX, actor.y - anchorY + baseY, width, height);
            graphics.drawImage(actor.sprite, screenX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
        }
        // overlayIndex -1 means the frame has no second cut.
        if (actor.overlayIndex != -1) {
            int overlaySrcX = effectFrames[actor.overlayIndex][0];
            int overlaySrcY = effectFrames[actor.overlayIndex][1];
            int overlayWidth = effectFrames[actor.overlayIndex][2];
            int overlayHeight = effectFrames[actor.overlayIndex][3];
            int overlayAnchorX = effectFrames[actor.overlayIndex][4];
            int overlayAnchorY = effectFrames[actor.overlayIndex][5];
            if (actor.facing == 1) {
                overlayAnchorX = overlayWidth - overlayAnchorX;
            }
            int overlayX = actor.x - overlayAnchorX - cameraX;
            if (screen != SCREEN_PRACTICE) {
                if (overlayX < 0) {
                    overlayWidth += overlayX;
                    overlaySrcX -= overlayX;
                    overlayX = 0;
                }
                if (overlayX + overlayWidth > 120) {
                    overlayWidth = 120 - overlayX;
                }
            }
            int overlayBaseX = baseX;
            int overlayBaseY = baseY;
            if (screen == SCREEN_PRACTICE) {
                graphics.setClip(overlayX + overlayBaseX, actor.y - overlayAnchorY + overlayBaseY, overlayWidth,
                        overlayHeight);
                graphics.drawImage(actor.sprite, overlayX - overlaySrcX + overlayBaseX,
                        actor.y - overlayAnchorY - overlaySrcY + overlayBaseY, 16 | 4);
            } else {
                graphics.setClip(overlayX + overlayBaseX, actor.y - overlayAnchorY + overlayBaseY, overlayWidth,
                        overlayHeight);
                graphics.drawImage(actor.sprite, overlayX - overlaySrcX + overlayBaseX,
                        actor.y - overlayAnchorY - overlaySrcY + overlayBaseY, 16 | 4);
            }
        }
    }

    /**
     * Fills a red box and draws a portraitRects cut over it at (30, 46) in the play area.
     */
    public void drawPortrait(Graphics graphics, int portrait) {
        int baseX = offsetX;
        int baseY = offsetY;
        graphics.setClip(30 + baseX, 46 + baseY, 60, 37);
        graphics.setColor(16711680);
        graphics.fillRect(30 + baseX, 46 + baseY, 60, 36);
        graphics.setClip(30 + baseX, 46 + baseY, portraitRects[portrait][2], portraitRects[portrait][3]);
        graphics.drawImage(portraitImg, 30 - portraitRects[portrait][0] + baseX, 46 - portraitRects[portrait][1] + baseY,
                16 | 4);
    }

    /**
     * Draws a cut at raw canvas coordinates, with no play-area offset, and skips a missing image.
     * A negative x trims the cut's left side, and the width is capped at canvas x 128.
     */
    public void drawImageClip(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        if (image == null) {
            return;
        }
        if (x < 0) {
            width += x;
            srcX -= x;
            x = 0;
        }
        if (x + width > 128) {
            width = 128 - x;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    /**
     * Draws stageImg clipped to the given rectangle and shifted left by cameraX. srcX is not used
     * in the placement.
     */
    public void drawStageSlice(Graphics graphics, int x, int y, int width, int height, int srcX, int srcY) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setClip(screenX, screenY, width, height);
        graphics.drawImage(stageImg, screenX - cameraX, screenY - srcY, 16 | 4);
    }

    /**
     * The text helpers add the play-area offsets and set font and colour. This one is white, small
     * and anchored top-left (16 | 4).
     */
    public void drawSmallText(Graphics graphics, String text, int x, int y) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setColor(16777215);
        graphics.setFont(smallFont);
        graphics.drawString(text, screenX, screenY, 16 | 4);
    }

    /**
     * Small font in the given colour, anchored top-centre (16 | 1).
     */
    public void drawSmallCentered(Graphics graphics, String text, int x, int y, int color) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setColor(color);
        graphics.setFont(smallFont);
        graphics.drawString(text, screenX, screenY, 16 | 1);
    }

    /**
     * Large white text anchored top-centre.
     */
    public void drawCenterText(Graphics graphics, String text, int x, int y) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setColor(16777215);
        graphics.setFont(bigFont);
        graphics.drawString(text, screenX, screenY, 16 | 1);
    }

    public void drawCenterTextColored(Graphics graphics, String text, int x, int y, int color) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setColor(color);
        graphics.setFont(bigFont);
        graphics.drawString(text, screenX, screenY, 16 | 1);
    }

    /**
     * Small white text anchored top-right (16 | 8), used for right-aligned numbers.
     */
    public void drawSmallRight(Graphics graphics, String text, int x, int y) {
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        graphics.setColor(16777215);
        graphics.setFont(smallFont);
        graphics.drawString(text, screenX, screenY, 16 | 8);
    }

    /**
     * Draws up to three cuts from the fighter's sheet: the body, then the overlay and the
     * attachment when their indices are not -1. Each is placed by its anchor, and in battle
     * trimmed to the 120-pixel view.
     */
    public void drawActor(Graphics graphics, Actor actor) {
        if (actor.sprite == null) {
            return;
        }
        int srcX = 0;
        int srcY = 0;
        int anchorX = 0;
        int anchorY = 0;
        int width = 0;
        int height = 0;
        switch (actor.kind) {
            case 0:
                srcX = knightBody[actor.spriteIndex][0];
                srcY = knightBody[actor.spriteIndex][1];
                width = knightBody[actor.spriteIndex][2];
                height = knightBody[actor.spriteIndex][3];
                anchorX = knightBody[actor.spriteIndex][4];
                anchorY = knightBody[actor.spriteIndex][5];
                break;
            case 1:
                srcX = elfBody[actor.spriteIndex][0];
                srcY = elfBody[actor.spriteIndex][1];
                width = elfBody[actor.spriteIndex][2];
                height = elfBody[actor.spriteIndex][3];
                anchorX = elfBody[actor.spriteIndex][4];
                anchorY = elfBody[actor.spriteIndex][5];
                break;
            case 2:
                srcX = wizardBody[actor.spriteIndex][0];
                srcY = wizardBody[actor.spriteIndex][1];
                width = wizardBody[actor.spriteIndex][2];
                height = wizardBody[actor.spriteIndex][3];
                anchorX = wizardBody[actor.spriteIndex][4];
                anchorY = wizardBody[actor.spriteIndex][5];
                break;
            default:
                break;
        }
        // The sheet already faces left, so only the anchor flips. drawOffX keeps the flipped
        // anchor of the last cut drawn.
        if (actor.facing == 1) {
            anchorX = width - anchorX;
            actor.drawOffX = anchorX;
        }
        int screenX = actor.x - anchorX - cameraX;
        // Trims the part left of the view by moving the source start and narrowing the clip; the
        // right edge caps the width at 120.
        if (screen != SCREEN_PRACTICE) {
            if (screenX < 0) {
                width += screenX;
                srcX -= screenX;
                screenX = 0;
            }
            if (screenX + width > 120) {
                width = 120 - screenX;
            }
        }
        int baseX = offsetX;
        int baseY = offsetY;
        // On the practice screen positions are used as they are, without the camera.
        if (screen == SCREEN_PRACTICE) {
            graphics.setClip(actor.x - anchorX + baseX, actor.y - anchorY + baseY, width, height);
            graphics.drawImage(actor.sprite, actor.x - anchorX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
        } else {
            graphics.setClip(screenX + baseX, actor.y - anchorY + baseY, width, height);
            graphics.drawImage(actor.sprite, screenX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
        }
        // The overlay reads the attach table for the same kind and is placed and trimmed the same
        // way.
        if (actor.overlayIndex != -1) {
            switch (actor.kind) {
                case 0:
                    srcX = knightAttach[actor.overlayIndex][0];
                    srcY = knightAttach[actor.overlayIndex][1];
                    width = knightAttach[actor.overlayIndex][2];
                    height = knightAttach[actor.overlayIndex][3];
                    anchorX = knightAttach[actor.overlayIndex][4];
                    anchorY = knightAttach[actor.overlayIndex][5];
                    break;
                case 1:
                    srcX = elfAttach[actor.overlayIndex][0];
                    srcY = elfAttach[actor.overlayIndex][1];
                    width = elfAttach[actor.overlayIndex][2];
                    height = elfAttach[actor.overlayIndex][3];
                    anchorX = elfAttach[actor.overlayIndex][4];
                    anchorY = elfAttach[actor.overlayIndex][5];
                    break;
                case 2:
                    srcX = wizardAttach[actor.overlayIndex][0];
                    srcY = wizardAttach[actor.overlayIndex][1];
                    width = wizardAttach[actor.overlayIndex][2];
                    height = wizardAttach[actor.overlayIndex][3];
                    anchorX = wizardAttach[actor.overlayIndex][4];
                    anchorY = wizardAttach[actor.overlayIndex][5];
                    break;
                default:
                    break;
            }
            if (actor.facing == 1) {
                anchorX = width - anchorX;
                actor.drawOffX = anchorX;
            }
            int overlayX = actor.x - anchorX - cameraX;
            if (screen != SCREEN_PRACTICE) {
                if (overlayX < 0) {
                    width += overlayX;
                    srcX -= overlayX;
                    overlayX = 0;
                }
                if (overlayX + width > 120) {
                    width = 120 - overlayX;
                }
            }
            if (screen == SCREEN_PRACTICE) {
                graphics.setClip(actor.x - anchorX + baseX, actor.y - anchorY + baseY, width, height);
                graphics.drawImage(actor.sprite, actor.x - anchorX - srcX + baseX, actor.y - anchorY - srcY + baseY,
                        16 | 4);
            } else {
                graphics.setClip(overlayX + baseX, actor.y - anchorY + baseY, width, height);
                graphics.drawImage(actor.sprite, overlayX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
            }
        }
        // The attachment, also from the attach table, placed and trimmed the same way.
        if (actor.subSpriteIndex != -1) {
            switch (actor.kind) {
                case 0:
                    srcX = knightAttach[actor.subSpriteIndex][0];
                    srcY = knightAttach[actor.subSpriteIndex][1];
                    width = knightAttach[actor.subSpriteIndex][2];
                    height = knightAttach[actor.subSpriteIndex][3];
                    anchorX = knightAttach[actor.subSpriteIndex][4];
                    anchorY = knightAttach[actor.subSpriteIndex][5];
                    break;
                case 1:
                    srcX = elfAttach[actor.subSpriteIndex][0];
                    srcY = elfAttach[actor.subSpriteIndex][1];
                    width = elfAttach[actor.subSpriteIndex][2];
                    height = elfAttach[actor.subSpriteIndex][3];
                    anchorX = elfAttach[actor.subSpriteIndex][4];
                    anchorY = elfAttach[actor.subSpriteIndex][5];
                    break;
                case 2:
                    srcX = wizardAttach[actor.subSpriteIndex][0];
                    srcY = wizardAttach[actor.subSpriteIndex][1];
                    width = wizardAttach[actor.subSpriteIndex][2];
                    height = wizardAttach[actor.subSpriteIndex][3];
                    anchorX = wizardAttach[actor.subSpriteIndex][4];
                    anchorY = wizardAttach[actor.subSpriteIndex][5];
                    break;
                default:
                    break;
            }
            if (actor.facing == 1) {
                anchorX = width - anchorX;
                actor.drawOffX = anchorX;
            }
            int subX = actor.x - anchorX - cameraX;
            if (screen != SCREEN_PRACTICE) {
                if (subX < 0) {
                    width += subX;
                    srcX -= subX;
                    subX = 0;
                }
                if (subX + width > 120) {
                    width = 120 - subX;
                }
            }
            if (screen == SCREEN_PRACTICE) {
                graphics.setClip(actor.x - anchorX + baseX, actor.y - anchorY + baseY, width, height);
                graphics.drawImage(actor.sprite, actor.x - anchorX - srcX + baseX, actor.y - anchorY - srcY + baseY,
                        16 | 4);
            } else {
                graphics.setClip(subX + baseX, actor.y - anchorY + baseY, width, height);
                graphics.drawImage(actor.sprite, subX - srcX + baseX, actor.y - anchorY - srcY + baseY, 16 | 4);
            }
        }
    }

    /**
     * Drops the battle images and both fighters' sheets so the memory can be reclaimed. The next
     * enterBattle reloads them through the lazy loaders.
     */
    public void releaseSprites(Graphics graphics) {
        player.sprite = null;
        enemy.sprite = null;
        effectImg = null;
        stageImg = null;
        portraitImg = null;
    }

    /**
     * One record type for fighters, shots and sparks. team decides which fields carry meaning and
     * which script table advanceAnim reads.
     */
    final class Actor {
        /**
         * Fighters use the STATE_ values. Shots and sparks use their own numbering, with -1
         * marking a free slot.
         */
        int state;
        int pendingAnim;
        /**
         * Horizontal position in stage coordinates, at the frame's anchor point. The screen
         * position is x - cameraX plus the play-area offset.
         */
        int x;
        int prevX;
        int y;
        int drawOffX;
        /**
         * The remaining knockback, slide or dash distance, lowered each tick by its handler. For
         * shots it is the horizontal speed per tick.
         */
        int slideSpeed;
        /**
         * Vertical speed per tick of a falling shot.
         */
        int vSpeed;
        int kind;
        /**
         * The script row being played. advanceAnim compares it with prevAnimFrame to detect a
         * change of row and restart.
         */
        int animFrame;
        int prevAnimFrame;
        /**
         * Position of the next value to read in the current script.
         */
        int animIndex;
        /**
         * Remaining ticks of the current frame's hold.
         */
        int frameLeft;
        int hp;
        int mp;
        int attack;
        int defense;
        int skillPower;
        int power;
        /**
         * The negative second slot of the last hurt-box record.
         */
        int boxMode;
        /**
         * Hurt box relative to the anchor when facing right. It is mirrored for facing left.
         */
        int hurtX;
        int hurtY;
        int hurtW;
        int hurtH;
        /**
         * Push-apart box from bodyBoxes, also relative to the anchor.
         */
        int bodyX;
        int bodyY;
        int bodyWidth;
        int bodyHeight;
        /**
         * Reaction type of the live attack box, loaded with it.
         */
        int hitType;
        /**
         * Attack box relative to the anchor when facing right, live while flag 2 is set.
         */
        int attackX;
        int attackY;
        int attackW;
        int attackH;
        /**
         * Index into the kind's body table, or into hitEffectRects or effectFrames for sparks and
         * shots.
         */
        int spriteIndex;
        /**
         * overlayIndex and subSpriteIndex index the attach tables; -1 means the cut is not drawn.
         */
        int overlayIndex;
        int subSpriteIndex;
        int facing;
        int team;
        /**
         * Bits from the current frame record: 1 script done, 2 attack box live, 4 hurt box live, 8
         * guarding, 0x10 spawn a projectile, 0x20 wizard step-back move.
         */
        int flags;
        /**
         * For fighters, the frame at which mp regeneration started, 0 when idle. For shots, 0
         * until their first move. For banners, their slide-in step.
         */
        int timer;
        // Invulnerability frames for fighters; owning team for shots
        int invulnerable;
        /**
         * 1 once the current attack has landed, which stops it from landing again.
         */
        int engaged;
        /**
         * Elf buff countdown for fighters. updateCaster reuses it as a spawn counter, and
         * updateShot reads it as a one-off hold cut on an effect.
         */
        int buffTimer;
        /**
         * 0 draws this fighter on top.
         */
        int drawOrder;
        /**
         * Damage added by the -6 opcode to attack or skill power.
         */
        int baseDamage;
        /**
         * Score awarded by the -7 opcode on a hit or block.
         */
        int scoreValue;
        /**
         * An extra hold that advanceAnim applies once, and that the hurt row uses as its whole
         * hold.
         */
        int bonusFrames;
        /**
         * Shop points, in order: vitality adds to hp, strength to attack, toughness to defense,
         * skill to skill power, spirit to mp, ammo to power. For an elf, ammo is also the arrow count.
         */
        int gold;
        int vitality;
        int strength;
        int toughness;
        int skill;
        int spirit;
        int ammo;
        /**
         * Caps for hp and mp, rebuilt from base plus points at each battle.
         */
        int maxHp;
        int maxMp;
        Image sprite;
    }
}
