/*
 * Walks each feature of the game through key codes and ticks, from the phone's own start-up to
 * leaving the MIDlet, and after each step checks the screen number, the fighters' fields and the
 * record store. Most tests build their own seeded canvas with GameHost, so they run the same way
 * every time and need no real time. The first and last tests use the canvas the phone shows, whose
 * own thread runs the game. All tests share one emulator and one in-memory record store, and
 * exitDestroysTheMidlet relies on GameHost.start bringing the MIDlet back for whatever test runs
 * next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through the game's keys and ticks. */
public class JobsTest {
    @Test
    public void phoneStartsTheGameOnItsLogoAndAKeyOpensTheTitle() throws Exception {
        // This canvas runs on its own thread, so the test waits in real time instead of calling
        // tick; both waits share one 10 second deadline.
        BattleCanvas canvas = GameHost.shown();
        assertTrue(canvas.isShown());
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        long end = System.currentTimeMillis() + 10000;
        while (canvas.frame <= 30 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, canvas.screen);
        // The key goes through the emulator's display as a real press, not through currentKey.
        MIDletBridge.getMIDletAccess(GameHost.midlet).getDisplayAccess().keyPressed(BattleCanvas.KEY_SOFT_LEFT);
        while (canvas.screen != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(3, canvas.screen);
    }

    @Test
    public void titleRowsOpenStartSettingsHelpAndRanking() {
        BattleCanvas canvas = GameHost.title(false);
        // Screens reached from title rows 0 to 3: start, settings, help and ranking.
        int[] opened = {25, 10, 39, 7};
        for (int row = 0; row < 4; row++) {
            // Counting the down presses from 0 on each pass relies on the title cursor being back
            // on row 0 after each return to screen 3.
            for (int i = 0; i < row; i++) {
                GameHost.tick(canvas, BattleCanvas.KEY_8);
            }
            GameHost.keys(canvas, BattleCanvas.KEY_5, 0);
            assertEquals(opened[row], canvas.screen);
            GameHost.keys(canvas, BattleCanvas.KEY_SOFT_RIGHT, 0);
            assertEquals(3, canvas.screen);
        }
    }

    @Test
    public void newBattleLeadsThroughClassSelectToTheShop() {
        BattleCanvas canvas = GameHost.title(false);
        GameHost.keys(canvas, -6, 0, -6, 0);
        assertEquals(27, canvas.screen);
        GameHost.keys(canvas, -7, 0);
        assertEquals(25, canvas.screen);
        // -6 goes back to screen 27, where one -2 press picks kind 1, which enters the shop with
        // 60 gold.
        GameHost.keys(canvas, -6, 0, -2, -6, 0);
        assertEquals(23, canvas.screen);
        assertEquals(1, canvas.player.kind);
        assertEquals(60, canvas.player.gold);
    }

    @Test
    public void shopBuysAndSellsBackPointsWhileTheKeyIsHeld() {
        BattleCanvas canvas = GameHost.shop(0);
        // Two ticks buy two vitality points at 3 gold each: 60 - 6 = 54.
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 2);
        assertEquals(2, canvas.player.vitality);
        assertEquals(54, canvas.player.gold);
        // Three selling ticks refund only the two points held, so vitality stops at 0 and gold is
        // back to 60.
        GameHost.hold(canvas, BattleCanvas.KEY_4, 3);
        assertEquals(0, canvas.player.vitality);
        assertEquals(60, canvas.player.gold);
        // Three -2 presses reach the skill row, where one point costs 25: 60 - 25 = 35.
        GameHost.keys(canvas, -2, -2, -2);
        GameHost.hold(canvas, BattleCanvas.KEY_6, 1);
        assertEquals(1, canvas.player.skill);
        assertEquals(35, canvas.player.gold);
        GameHost.tick(canvas, -7);
        assertEquals(26, canvas.screen);
    }

    @Test
    public void battleOpensOnTheBannerAndTheKnightsSkillHitsTheEnemy() {
        BattleCanvas canvas = GameHost.shop(0);
        // From the shop these keys start the battle, which stays on the banner in phase 2 until it
        // ends.
        GameHost.keys(canvas, -1, -6, 0);
        assertEquals(15, canvas.screen);
        assertEquals(2, canvas.phase);
        GameHost.until(canvas, () -> canvas.phase == 0);
        GameHost.rest(canvas.enemy, canvas.player.x + 20);
        int hp = canvas.enemy.hp;
        // The hit can land on a later tick than the key, hence the wait; afterwards the enemy is
        // in state 8.
        GameHost.tick(canvas, BattleCanvas.KEY_3);
        GameHost.until(canvas, () -> canvas.enemy.hp < hp);
        assertEquals(hp - 3, canvas.enemy.hp);
        assertEquals(20, canvas.score);
        assertEquals(8, canvas.enemy.state);
    }

    @Test
    public void afterAWinFightingOnBanksBonusGoldThatAdjustingPays() {
        BattleCanvas canvas = GameHost.battle(0);
        GameHost.win(canvas);
        // One tick after the win reaches screen 37. The score of 1020 is the 20 that a skill hit
        // scores plus 1000 more.
        GameHost.tick(canvas, 0);
        assertEquals(37, canvas.screen);
        assertEquals(1, canvas.stage);
        assertEquals(1020, canvas.score);
        // Fighting on goes straight to the next battle, with no shop in between.
        GameHost.keys(canvas, -6, 0, 0);
        assertEquals(15, canvas.screen);
        GameHost.until(canvas, () -> canvas.phase == 0);
        GameHost.win(canvas);
        // Adjusting reaches the shop on screen 23 at stage 2, and only then is the gold banked
        // over both wins paid on top of the 60.
        GameHost.keys(canvas, 0, -2, -6, 0);
        assertEquals(23, canvas.screen);
        assertEquals(2, canvas.stage);
        assertEquals(60 + 5 + 10, canvas.player.gold);
    }

    @Test
    public void afterALossTheResultScoreEntersTheRecordStore() throws Exception {
        BattleCanvas canvas = GameHost.battle(0);
        GameHost.rest(canvas.enemy, canvas.player.x + 20);
        GameHost.tick(canvas, BattleCanvas.KEY_3);
        canvas.player.hp = 0;
        GameHost.until(canvas, () -> canvas.screen == 16);
        assertEquals(0, canvas.stage);
        assertTrue(canvas.score > 0);
        // At stage 0 the entry is the score in five digits followed by 00; a score of 20 gives
        // 0002000.
        String entry = String.format("%05d00", canvas.score);
        GameHost.keys(canvas, -6, 0);
        assertEquals(3, canvas.screen);
        // The knight's best entry is records[0], which is also the first seven characters of
        // record 1.
        assertEquals(entry, canvas.records[0]);
        assertEquals(entry, GameHost.store().substring(0, 7));
    }

    @Test
    public void continueRestoresTheLastBattlesSnapshot() {
        BattleCanvas canvas = GameHost.title(false);
        GameHost.keys(canvas, -6, 0, -2);
        assertEquals(0, canvas.cursor);
        GameHost.keys(canvas, -6, 0, -6, 0);
        // One vitality point costs 3 gold, so the snapshot holds vitality 1 and 57 gold.
        GameHost.hold(canvas, BattleCanvas.KEY_RIGHT, 1);
        GameHost.keys(canvas, -1, -6, 0);
        GameHost.until(canvas, () -> canvas.phase == 0);
        // These changes come after the snapshot, so none of them survive. The key path that
        // follows is the pause test's way back to the title.
        canvas.player.hp = 5;
        canvas.player.vitality = 9;
        canvas.player.gold = 0;
        canvas.enemy.hp = 1;
        canvas.enemy.mp = 0;
        GameHost.keys(canvas, -6, 0, 0, -2, -2, -6, 0);
        assertEquals(3, canvas.screen);
        // This key path continues the game, as continuedGame shows, and everything is back to the
        // values it had when the battle began.
        GameHost.keys(canvas, -6, 0, -2, -6, 0);
        assertEquals(15, canvas.screen);
        assertTrue(canvas.continuedGame);
        assertEquals(1, canvas.player.vitality);
        assertEquals(57, canvas.player.gold);
        assertEquals(41, canvas.player.hp);
        assertEquals(canvas.enemy.maxHp, canvas.enemy.hp);
        assertEquals(canvas.enemy.maxMp, canvas.enemy.mp);
    }

    @Test
    public void pauseMenuListsControlsResumesAndLeaves() {
        BattleCanvas canvas = GameHost.battle(0);
        // -6 and two ticks with no key open the pause menu, screen 31, whose first row lists the
        // controls on screen 45.
        GameHost.keys(canvas, -6, 0, 0);
        assertEquals(31, canvas.screen);
        GameHost.keys(canvas, -6, 0);
        assertEquals(45, canvas.screen);
        GameHost.keys(canvas, -7, 0);
        assertEquals(31, canvas.screen);
        // The pause menu's second row resumes the battle and clears paused.
        GameHost.keys(canvas, -2, -6);
        assertEquals(15, canvas.screen);
        assertFalse(canvas.paused);
        // MIDP calls hideNotify when the canvas leaves the display. The keys after it follow the
        // pause menu's leave row, so the test relies on hideNotify pausing the game.
        canvas.hideNotify();
        GameHost.keys(canvas, 0, 0, -2, -2, -6, 0);
        assertEquals(3, canvas.screen);
    }

    @Test
    public void settingsToggleHardModeAndSaveTheOptionDigit() throws Exception {
        BattleCanvas canvas = GameHost.title(false);
        // Title row 1 opens settings, where KEY_1 turns hard mode on.
        GameHost.keys(canvas, -2, -6, 0, BattleCanvas.KEY_1);
        assertTrue(canvas.hardMode);
        GameHost.keys(canvas, -7, 0);
        assertEquals(3, canvas.screen);
        // Leaving settings saves them. Character 66 of the record is the option digit: 4 with only
        // hard mode on, while RulesTest reads 7 as all three options on.
        assertEquals('4', GameHost.store().charAt(66));
    }

    @Test
    public void helpOpensPracticeStoryAndAbout() {
        BattleCanvas canvas = GameHost.title(false);
        // Help, and then its first row opens practice on screen 33 with the avatar.
        GameHost.keys(canvas, -2, -2, -6, 0, -6, 0);
        assertEquals(33, canvas.screen);
        GameHost.keys(canvas, BattleCanvas.KEY_3);
        assertEquals(3, canvas.avatar.state);
        GameHost.until(canvas, () -> canvas.avatar.state == 0);
        // Each -6 in practice moves the avatar to the next kind and resets its state; KEY_9 then
        // sets state 5.
        GameHost.keys(canvas, -6, BattleCanvas.KEY_9);
        assertEquals(1, canvas.avatar.kind);
        assertEquals(5, canvas.avatar.state);
        GameHost.keys(canvas, 0, 0, 0, 0, 0, -6, 0, 0, 0);
        assertEquals(2, canvas.avatar.kind);
        assertEquals(0, canvas.avatar.state);
        // Back on help, the next row opens story on screen 5, where four -2 presses and one -1
        // leave its cursor at 2.
        GameHost.keys(canvas, -7, 0, -2, -6, 0, -2, -2, -2, -2, -1);
        assertEquals(5, canvas.screen);
        assertEquals(2, canvas.cursor);
        // About is screen 12, and -7 from there returns to help, screen 39.
        GameHost.keys(canvas, -7, 0, -2, -2, -6, 0);
        assertEquals(12, canvas.screen);
        GameHost.keys(canvas, -7, 0);
        assertEquals(39, canvas.screen);
    }

    @Test
    public void rankingShowsEachClassesBestScoresFromTheRecordStore() {
        BattleCanvas canvas = GameHost.title(false);
        // Saving and then making a new canvas with keep set shows that the entry comes back from
        // the record store, not from memory.
        canvas.records[3] = "0345003";
        canvas.saveRecords();
        canvas = GameHost.title(true);
        // One -1 from title row 0 reaches the exit row, as exitDestroysTheMidlet shows, so two
        // reach ranking. KEY_RIGHT then moves to class 1, whose best entry is records[3].
        GameHost.keys(canvas, -1, -1, -6, 0, BattleCanvas.KEY_RIGHT);
        assertEquals(7, canvas.screen);
        assertEquals(1, canvas.cursor);
        assertEquals("0345003", canvas.records[3 * canvas.cursor]);
        // Two lefts from class 1 wrap round the three classes: 1, then 0, then 2.
        GameHost.keys(canvas, BattleCanvas.KEY_LEFT, BattleCanvas.KEY_LEFT);
        assertEquals(2, canvas.cursor);
    }

    @Test
    public void exitDestroysTheMidlet() {
        // Getting the shown canvas first makes sure its game thread is running before the exit.
        BattleCanvas shown = GameHost.shown();
        BattleCanvas canvas = GameHost.title(false);
        GameHost.keys(canvas, -1, -6, 0);
        // Leaving from any canvas destroys the MIDlet. That ends the shown canvas's thread and
        // drops the MIDlet's context, so GameHost.start makes a new MIDlet for later tests.
        assertNull(canvas.app);
        assertNull(shown.thread);
        assertNull(MIDletBridge.getMIDletContext(GameHost.midlet));
    }
}
