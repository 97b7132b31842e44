/*
 * Pins down the numbers behind the game's features: shop prices and refunds, damage, guarding,
 * skill costs, healing between fights, the screens of special stages, the ranking table, the
 * stored options, hard mode, and the camera and AI at the stage end. Each test reaches its state
 * through GameHost helpers and then sets fields directly, so only the rule under test decides the
 * result. Two local helpers recur: hit gives one knight skill hit against a resting enemy, and
 * result makes one pass through the result screen. All tests rely on the random seed GameHost
 * fixes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    @Test
    public void shopCapsPointsAndRefundsOnlyWhatWasBoughtSinceTheLastBattle() {
        BattleCanvas canvas = GameHost.shop(0);
        // Enough gold that the points, not the money, end each hold.
        canvas.player.gold = 10000;
        // 60 ticks leave vitality at 52 and 15 ticks leave strength at 10; the third row,
        // toughness, gets 2.
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 60);
        GameHost.tick(canvas, -2);
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 15);
        GameHost.tick(canvas, -2);
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 2);
        assertEquals(52, canvas.player.vitality);
        assertEquals(10, canvas.player.strength);
        // Points cost 3, 20 and 30 gold: 10000 - 156 - 200 - 60 = 9584.
        assertEquals(10000 - 52 * 3 - 10 * 20 - 2 * 30, canvas.player.gold);
        // Four more -2 presses reach the row that starts the fight.
        GameHost.keys(canvas, -2, -2, -2, -2, -6, 0);
        GameHost.until(canvas, () -> canvas.phase == 0);
        GameHost.win(canvas);
        // Adjusting returns to the shop, and two -2 presses reach toughness.
        GameHost.keys(canvas, 0, -2, -6, 0, -2, -2);
        int gold = canvas.player.gold;
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 1);
        // Three selling ticks undo only the point bought since the battle, so toughness stays at
        // the 2 bought before it and gold is unchanged.
        GameHost.hold(canvas, BattleCanvas.KEY_LEFT, 3);
        assertEquals(2, canvas.player.toughness);
        assertEquals(gold, canvas.player.gold);
        // Here -7 leaves the shop on screen 23, while in a new game's shop it goes to screen 26.
        GameHost.tick(canvas, -7);
        assertEquals(23, canvas.screen);
    }

    @Test
    public void meleeDamageIsMoveAndAttackLessDefenseAtLeastOneAndOnlyBelowZeroKnocksOut() {
        BattleCanvas canvas = GameHost.battle(0);
        // A loss of 5 from 6 hp means the move adds 3 to attack 4 less defense 2.
        canvas.player.attack = 4;
        canvas.enemy.defense = 2;
        canvas.enemy.hp = 6;
        hit(canvas);
        assertEquals(1, canvas.enemy.hp);
        // Defense 30 makes the sum negative, yet the hit still does 1: hp falls from 1 to 0, and
        // at exactly 0 the fight goes on in phase 0.
        canvas.enemy.defense = 30;
        hit(canvas);
        assertEquals(0, canvas.enemy.hp);
        assertEquals(0, canvas.phase);
        // One more hit takes hp to -1, the knockout: phase 4, and battleDuration takes the frame
        // count.
        hit(canvas);
        assertEquals(-1, canvas.enemy.hp);
        assertEquals(4, canvas.phase);
        assertEquals(canvas.frame, canvas.battleDuration);
    }

    /** The knight's skill 1 against the enemy resting in reach, once the enemy is back on its feet. */
    private static void hit(BattleCanvas canvas) {
        // Waiting for state 0 lets the enemy recover from the previous hit before rest puts it
        // back in reach.
        GameHost.until(canvas, () -> canvas.enemy.state == 0);
        int hp = canvas.enemy.hp;
        GameHost.rest(canvas.enemy, canvas.player.x + 20);
        GameHost.tick(canvas, BattleCanvas.KEY_3);
        // Waits for any change in hp, so it also ends on a hit that takes hp below zero.
        GameHost.until(canvas, () -> canvas.enemy.hp != hp);
    }

    @Test
    public void aGuardBlocksTheHitAndRegainsMp() {
        BattleCanvas canvas = GameHost.battle(0);
        GameHost.rest(canvas.enemy, canvas.player.x + 20);
        GameHost.keys(canvas, BattleCanvas.KEY_3, 0);
        // The skill pressed above is still under way when the enemy is forced into state 7 with no
        // frames left. hp staying at 40 and mp going from 0 to 1 show the block, which scores 10
        // instead of the 20 a hit scores.
        canvas.enemy.mp = 0;
        canvas.enemy.state = 7;
        canvas.enemy.animFrame = 7;
        canvas.enemy.frameLeft = 0;
        GameHost.until(canvas, () -> canvas.enemy.state != 7);
        assertEquals(40, canvas.enemy.hp);
        assertEquals(1, canvas.enemy.mp);
        assertEquals(10, canvas.score);
        assertEquals(0, canvas.enemy.state);
    }

    @Test
    public void skillsCostMpAndTheElfsArrows() {
        BattleCanvas canvas = GameHost.battle(2);
        // Kind 2's skill on KEY_3 costs 15 of its 40 mp; with only 10 mp the key does nothing.
        GameHost.tick(canvas, BattleCanvas.KEY_3);
        assertEquals(3, canvas.player.state);
        assertEquals(40 - 15, canvas.player.mp);
        GameHost.until(canvas, () -> canvas.player.state == 0);
        canvas.player.mp = 10;
        GameHost.tick(canvas, BattleCanvas.KEY_3);
        assertEquals(0, canvas.player.state);

        BattleCanvas elf = GameHost.battle(1);
        assertEquals(10, elf.player.ammo);
        // The elf's KEY_9 skill costs 25 mp and 3 arrows. With 30 mp and one arrow it is refused,
        // so arrows are checked as well as mp.
        GameHost.tick(elf, BattleCanvas.KEY_9);
        assertEquals(5, elf.player.state);
        assertEquals(30 - 25, elf.player.mp);
        assertEquals(7, elf.player.ammo);
        GameHost.until(elf, () -> elf.player.state == 0);
        elf.player.mp = 30;
        elf.player.ammo = 1;
        GameHost.tick(elf, BattleCanvas.KEY_9);
        assertEquals(0, elf.player.state);
        assertEquals(1, elf.player.ammo);
        // KEY_6 spends the last arrow, and once none are left it is refused.
        GameHost.tick(elf, BattleCanvas.KEY_6);
        assertEquals(4, elf.player.state);
        assertEquals(0, elf.player.ammo);
        GameHost.until(elf, () -> elf.player.state == 0);
        GameHost.tick(elf, BattleCanvas.KEY_6);
        assertEquals(0, elf.player.state);
    }

    @Test
    public void theNextFightHealsMoreAfterAShortOne() {
        BattleCanvas canvas = GameHost.battle(0);
        // Frame counts at each win, and the hp the player has once the next fight begins.
        int[] frames = {0, 200, 500};
        // From 10 hp, 200 frames heal 40 * 2 / 5 = 16 to reach 26 and 500 frames heal 40 / 5 = 8
        // to reach 18; at frame 0 the player, set to 30, ends at 40.
        int[] hp = {40, 10 + 40 * 2 / 5, 10 + 40 / 5};
        for (int i = 0; i < 3; i++) {
            // Setting frame before the win decides how long the fight counts as having lasted.
            canvas.frame = frames[i];
            GameHost.win(canvas);
            canvas.player.hp = i == 0 ? 30 : 10;
            // A tick to the result screen, -6 to fight on, then ticks past it.
            GameHost.keys(canvas, 0, -6, 0, 0);
            assertEquals(hp[i], canvas.player.hp);
            GameHost.until(canvas, () -> canvas.phase == 0);
        }
    }

    @Test
    public void stagesTenAndTwentyShowTheirOwnScreensAfterTheWin() {
        BattleCanvas canvas = GameHost.battle(0);
        // Winning at stage 9 makes it stage 10, which shows screen 41 before the usual result
        // screen 37.
        canvas.stage = 9;
        GameHost.win(canvas);
        GameHost.tick(canvas, 0);
        assertEquals(41, canvas.screen);
        GameHost.keys(canvas, -6, 0);
        assertEquals(37, canvas.screen);
        GameHost.keys(canvas, -6, 0, 0);
        GameHost.until(canvas, () -> canvas.phase == 0);
        // Winning at stage 19 shows screen 43, and -6 there leads to 16, the screen a loss
        // reaches, instead of another fight.
        canvas.stage = 19;
        GameHost.win(canvas);
        GameHost.tick(canvas, 0);
        assertEquals(43, canvas.screen);
        GameHost.tick(canvas, -6);
        assertEquals(16, canvas.screen);
    }

    @Test
    public void aScoreIsInsertedIntoItsClassesTopThreeUnlessTheGameWasContinued() throws Exception {
        BattleCanvas canvas = GameHost.canvas(false);
        canvas.records[0] = "0500005";
        canvas.records[1] = "0300003";
        canvas.records[2] = "0100001";
        canvas.player.kind = 0;
        // Stage 3 and score 450 give the entry 0345003. Entries stay in descending order, so it
        // goes second and the old third entry drops out.
        result(canvas, 3, 450, false);
        assertEquals("0500005" + "0345003" + "0300003", GameHost.store().substring(0, 21));
        // A continued game is not ranked, and the flag is cleared as the result screen is left.
        result(canvas, 12, 300, true);
        assertFalse(canvas.continuedGame);
        assertEquals("0500005", canvas.records[0]);
        // Stage 12 and score 300 give 1230012, which outranks every entry and goes first.
        result(canvas, 12, 300, false);
        assertEquals("1230012" + "0500005" + "0345003", GameHost.store().substring(0, 21));
    }

    private static void result(BattleCanvas canvas, int stage, int score, boolean continued) {
        canvas.stage = stage;
        canvas.score = score;
        canvas.continuedGame = continued;
        // Screen 16 is the result screen a loss shows, and -6 there submits the score.
        canvas.screen = 16;
        GameHost.tick(canvas, -6);
    }

    @Test
    public void theStoreIsMadeOnTheFirstRunAndItsOptionDigitIsReadBack() throws Exception {
        BattleCanvas canvas = GameHost.canvas(false);
        // Record 1 as a first run writes it: 67 characters, the last of them the option digit.
        String empty = "0000000000000000000000000000000000000000000000000000000000000" + "00   0";
        assertEquals(empty, GameHost.store());
        assertFalse(canvas.hardMode);
        RecordStore store = RecordStore.openRecordStore("mu", false);
        // Option digit 7 reads back as sound, vibration and hard mode all on, once a new canvas
        // loads the store.
        byte[] options = (empty.substring(0, 66) + "7").getBytes();
        store.setRecord(1, options, 0, options.length);
        store.closeRecordStore();
        canvas = GameHost.canvas(true);
        assertTrue(canvas.soundOn);
        assertTrue(canvas.vibrateOn);
        assertTrue(canvas.hardMode);
    }

    @Test
    public void hardModeDrawsTheEnemyFromTheNextTier() {
        BattleCanvas hard = GameHost.canvas(false);
        hard.hardMode = true;
        // Screen 22 at stage 0 in hard mode and screen 36 at stage 5 each set up an enemy on their
        // first tick; hard mode at stage 0 must match the normal stage 5 enemy in kind and every
        // stat.
        hard.screen = 22;
        GameHost.tick(hard, 0);
        BattleCanvas fifth = GameHost.canvas(false);
        fifth.stage = 5;
        fifth.screen = 36;
        GameHost.tick(fifth, 0);
        BattleCanvas.Actor a = hard.enemy;
        BattleCanvas.Actor b = fifth.enemy;
        assertEquals(b.kind, a.kind);
        int[] expected = {b.maxHp, b.attack, b.defense, b.skillPower, b.maxMp, b.power};
        int[] actual = {a.maxHp, a.attack, a.defense, a.skillPower, a.maxMp, a.power};
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void theViewFollowsTheFightersToTheStageEndWhereTheAiTurnsToBandFive() {
        BattleCanvas canvas = GameHost.battle(0);
        // With the enemy resting 40 pixels ahead, the camera sits 40 pixels behind the player, up
        // to 135: x = 48 gives 8, and x = 176 gives 135 rather than 136.
        for (int x = 48; x <= 200; x += 8) {
            canvas.player.x = x;
            GameHost.rest(canvas.enemy, x + 40);
            GameHost.tick(canvas, 0);
            assertEquals(Math.min(135, x - 40), canvas.cameraX);
        }
        // Waits until the AI moves the enemy out of rest into something other than standing.
        GameHost.until(canvas, () -> canvas.enemy.state != 14 && canvas.enemy.state != 0);
        assertEquals(135, canvas.cameraX);
        assertEquals(5, canvas.band);
        // The AI's move is the first entry of the pattern table for the enemy's kind, its current
        // pattern, band 5 and its choice, and stateMap[1] maps that move to a state; with seed 1
        // the choice is the same on every run.
        int[][][][][] tables = {BattleCanvas.knightPattern, BattleCanvas.elfPattern, BattleCanvas.wizPattern};
        int move = tables[canvas.enemy.kind][canvas.pattern][5][canvas.choice][0];
        assertEquals(BattleCanvas.stateMap[1][move], canvas.enemy.state);
    }
}
