/*
 * Exercises the "save" record store through the game's screens: a save made at a save point is
 * restored by the title's second row, new game asks before overwriting a kept save, the pause menu
 * saves only with item 0 held, and a three-byte record counts as no save. The store lives in the
 * emulator's memory record store, shared by every test in this JVM. Each test therefore starts
 * from newGame, which deletes any save, or from an explicit deleteSave.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Save and continue, the overwrite prompt, and a save that can't be read.
public class SaveTest {
  /** Up at the save point of the first area's second room. */
  private static void saveAtTheSavePoint() throws Exception {
    Emulator.place(0, 1, 130, 20);
    Emulator.press('5', '5');
    Emulator.ticks(2);
    // Two ticks after the entry messages are read, up at the save point saves.
    Emulator.press(Emulator.UP);
  }

  @Test
  public void continueRestoresTheSavedGame() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    logic.player.gold[0] = 1234;
    logic.killCount[0] = 7;
    logic.itemCounts[13] = 4;
    logic.weaponExp[0] = 9;
    logic.enchantStates[1][0] = 1;
    saveAtTheSavePoint();
    int x = logic.player.x;
    // Changes after the save, and the move to room 3 below, must all be undone by continuing.
    logic.player.gold[0] = 1;
    logic.killCount[0] = 0;
    Emulator.place(0, 3, 40, 20);
    Emulator.title();
    // DOWN then OK picks the title's continue row.
    Emulator.press(Emulator.DOWN, '5');
    assertEquals(GameEngine.PLAY, Emulator.state());
    assertEquals(1234, logic.player.gold[0]);
    assertEquals(7, logic.killCount[0]);
    assertEquals(4, logic.itemCounts[13]);
    assertEquals(9, logic.weaponExp[0]);
    assertEquals(1, logic.enchantStates[1][0]);
    assertEquals(1, logic.room);
    assertEquals(x, logic.player.x);
    // 100 / 4 * 2 = 50, the explore progress saved with two rooms of area 0 seen.
    assertEquals(100 / 4 * 2, logic.explorePercent[0]);
  }

  @Test
  public void aSaveInATrainingAreaKeepsItsCountdownAndItsWayBack() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    logic.player.gold[0] = 600;
    logic.itemCounts[0] = 1;
    Emulator.place(0, 2, 70, 20);
    // Event 160 at x 70 of room 2 leads into training area 6, as the continue below shows; its OK
    // is pressed next.
    Emulator.waitFor(() -> logic.eventId == 160);
    Emulator.press('5');
    // The pause menu's third row saves inside the training area, using the item 0 held.
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, '5');
    // A restart keeps nothing of the training but the save.
    logic.trainingReturn = new int[4];
    Emulator.title();
    Emulator.press(Emulator.DOWN, '5');
    assertEquals(6, logic.area);
    assertTrue(logic.vars[51] > 3000);
    // Dropping the countdown in vars[51] to 2 ends the training, which must return to room 2 of
    // area 0 at x 70, the spot the save recorded.
    logic.vars[51] = 2;
    Emulator.waitFor(() -> logic.area == 0);
    assertEquals(2, logic.room);
    assertEquals(70, logic.player.x);
  }

  @Test
  public void newGameOverASaveAsksFirst() throws Exception {
    Emulator.newGame();
    saveAtTheSavePoint();
    Emulator.title();
    Emulator.press('5');
    // With a save kept, OK on the new-game row raises the overwrite prompt instead of starting.
    assertTrue(Emulator.logic.prompt);
    // "Kh\u00f4ng" is drawn whole, ending 5 pixels from the right edge, so it reaches further left
    // than one character's width.
    GameCanvas canvas = Emulator.canvas;
    assertTrue(Emulator.drawnIn(Emulator.paint(), 150, 320 - canvas.lineHeight, 240 - canvas.charWidth - 5, 319, 0));
    // Right soft answers no: the prompt closes and the title stays.
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(Emulator.logic.prompt);
    assertEquals(GameEngine.TITLE, Emulator.state());
    // OK and then the left soft key answer yes, and the new game opens on an event in room 0.
    Emulator.press('5', Emulator.LEFT_SOFT);
    assertEquals(GameEngine.EVENT, Emulator.state());
    assertEquals(0, Emulator.logic.room);
  }

  @Test
  public void thePauseMenuSavesOnlyWithItemZero() throws Exception {
    Emulator.newGame();
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.PAUSE, Emulator.state());
    // indexOf + 1 maps a missing "save" to 0, and a null list also gives 0, so this asserts no
    // save was written.
    assertEquals(0, RecordStore.listRecordStores() == null ? 0 : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("save") + 1);
    Emulator.logic.itemCounts[0] = 1;
    // With one of item 0, the same OK saves and returns to play.
    Emulator.press('5');
    assertEquals(GameEngine.PLAY, Emulator.state());
    assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("save"));
  }

  @Test
  public void anUnreadableSaveIsNoSave() throws Exception {
    Emulator.title();
    Emulator.deleteSave();
    RecordStore store = RecordStore.openRecordStore("save", true);
    store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
    store.closeRecordStore();
    // A record of three bytes: continue leaves the title as it was.
    Emulator.press(Emulator.DOWN, '5');
    assertEquals(GameEngine.TITLE, Emulator.state());
    Emulator.newGame();
    store = RecordStore.openRecordStore("save", true);
    store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
    store.closeRecordStore();
    Emulator.logic.player.hp[0] = 0;
    Emulator.waitFor(() -> Emulator.state() == GameEngine.GAMEOVER);
    // After game over, OK finds the same unreadable record and starts a new game in room 0 with
    // 200 gold instead of loading.
    Emulator.press('5');
    assertEquals(0, Emulator.logic.room);
    assertEquals(200, Emulator.logic.player.gold[0]);
  }
}
