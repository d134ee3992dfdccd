/*
 * Drives the game through the Emulator helper, sending key presses and reading GameEngine's state
 * and fields, to check start-up and the title menu's help, settings and about screens. Each test
 * sets its own start point with Emulator.title() or newGame(), since all tests share the static
 * Emulator and its logic object. A menu entry is reached by a count of DOWN presses followed by
 * '5'.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Start and load, the title menu, help, settings, about.
public class TitleTest {
  @Test
  public void theLoadBarFillsThenTheTitleShows() throws Exception {
    Emulator.start();
    assertTrue(Emulator.loadBarSeen);
    assertEquals(GameEngine.TITLE, Emulator.firstScreen);
    Emulator.title();
    Emulator.paint();
  }

  @Test
  public void continueWithoutASaveStaysOnTheTitle() throws Exception {
    Emulator.title();
    // The save is removed only after reaching the title, so the continue choice has nothing to
    // load and the state is expected to stay TITLE.
    Emulator.deleteSave();
    Emulator.press(Emulator.DOWN, '5');
    assertEquals(GameEngine.TITLE, Emulator.state());
  }

  @Test
  public void newGameStartsInTheFirstRoom() throws Exception {
    Emulator.newGame();
    assertEquals(0, Emulator.logic.area);
    assertEquals(0, Emulator.logic.room);
    assertEquals(1, Emulator.logic.player.level[0]);
  }

  @Test
  public void helpHasTwoPagesAndBackReturns() throws Exception {
    Emulator.title();
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.HELP, Emulator.state());
    Emulator.press('6');
    assertEquals(1, Emulator.logic.page);
    Emulator.paint();
    // '4' turns back from page 1 to page 0 and the right soft key then leaves help; both asserts
    // check the result of the two presses together.
    Emulator.press('4', Emulator.RIGHT_SOFT);
    assertEquals(0, Emulator.logic.page);
    assertEquals(GameEngine.TITLE, Emulator.state());
  }

  @Test
  public void settingsKeepTheVolumeBetweenNoneAndFour() throws Exception {
    Emulator.title();
    Emulator.press(Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.OPTIONS, Emulator.state());
    // Six presses is more than the four steps up, so the volume is checked to stop at 4; the six
    // '4' presses then check that it stops at 0.
    for (int i = 0; i < 6; i++)
      Emulator.press('6');
    assertEquals(4, SoundPlayer.getVolume((byte) 1));
    for (int i = 0; i < 6; i++)
      Emulator.press('4');
    assertEquals(0, SoundPlayer.getVolume((byte) 1));
    // One step up from 0 gives volume 1, which record 1 of the settings store is expected to hold
    // already.
    Emulator.press('6');
    RecordStore store = RecordStore.openRecordStore("settings", false);
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
    Emulator.paint();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.TITLE, Emulator.state());
    assertEquals(2, Emulator.logic.menuLists[0][0][0]);
  }

  @Test
  public void aboutShowsUntilAKey() throws Exception {
    Emulator.title();
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.ABOUT, Emulator.state());
    Emulator.paint();
    Emulator.press('5');
    assertEquals(GameEngine.TITLE, Emulator.state());
  }
}
