/*
 * Drives a new game through the shared headless canvas: each test starts from Emulator.newGame,
 * either directly or through inTheFirstMonsterRoom, moves the player with Emulator.place or held
 * keys, then checks GameEngine and Player fields. Key presses go straight into the canvas while
 * the game's own loop keeps ticking. Checks made right after a press therefore see its immediate
 * effect, while movement, touch damage and death are awaited with Emulator.waitFor rather than
 * fixed delays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Play, rooms and areas, death, the pause menu, the map.
public class PlayTest {
  /** A new game, in the first room of area 1 with its dialog read. */
  private static Player inTheFirstMonsterRoom() throws Exception {
    Emulator.newGame();
    Emulator.place(1, 0, 100, 20);
    // Entering room 0 of area 1 at x 100 shows something that this OK clears, so later keys reach
    // play.
    Emulator.press('5');
    return Emulator.logic.player;
  }

  @Test
  public void runJumpAndBeatAMonster() throws Exception {
    Emulator.newGame();
    Player p = Emulator.logic.player;
    // Holding 6 for about six ticks must carry the player beyond x 60.
    Emulator.hold('6', 6);
    assertTrue(p.x > 60);
    // Key 2 jumps; y grows upward here, so three ticks later y is above 40, while the floor of
    // these rooms is y 20.
    Emulator.press('2');
    Emulator.ticks(3);
    assertTrue(p.y > 40);
    // Lands before the room change below.
    Emulator.waitFor(() -> p.onGround);
    Emulator.place(1, 0, 100, 20);
    Emulator.press('5');
    Monster m = Emulator.besideMonster();
    // Three OK presses while facing the monster must finish it.
    Emulator.press('5', '5', '5');
    assertFalse(m.active);
    assertEquals(1, Emulator.logic.killCount[0]);
    // A new game starts with 200 gold (see SaveTest), so this kill paid 5 gold and 10 exp, and the
    // equipped weapon earned the same 10.
    assertEquals(205, p.gold[0]);
    assertEquals(10, p.exp[0]);
    assertEquals(10, Emulator.logic.weaponExp[p.weapon]);
    // The paint has no assertion; it only has to draw the changed state without throwing.
    Emulator.paint();
  }

  @Test
  public void expPastTheMarkRaisesTheLevelAndTheWeapon() throws Exception {
    Player p = inTheFirstMonsterRoom();
    // 25 plus the kill's 10 is 35; level 2 with 5 left means the first mark is 30.
    p.exp[0] = 25;
    // Weapon exp 15 plus 10 is 25, enough for weapon level 1.
    Emulator.logic.weaponExp[0] = 15;
    Monster m = Emulator.besideMonster();
    // One hp left makes a single hit finish the monster.
    m.hp[0] = 1;
    Emulator.press('5');
    assertEquals(2, p.level[0]);
    assertEquals(5, p.exp[0]);
    assertEquals(110, p.hp[1]);
    assertEquals(1, p.weaponLevel);
    // The first enchant slot opens at weapon level 1.
    assertEquals(0, Emulator.logic.weaponInfo[0][3]);
    // Integer arithmetic gives 12 + 4 = 16.
    assertEquals(10 * 120 / 100 + 2 * 2, p.attack[1]);
  }

  @Test
  public void secondJumpInTheAirAndDropThroughAPlatform() throws Exception {
    Emulator.newGame();
    Player p = Emulator.logic.player;
    Emulator.press('2');
    Emulator.ticks(2);
    // The second 2 comes while still in the air and counts as the second jump.
    Emulator.press('2');
    assertEquals(2, p.jumps);
    // A third press mid-air leaves jumps at 2.
    Emulator.press('2');
    assertEquals(2, p.jumps);
    Emulator.waitFor(() -> p.onGround);
    // The platform of the first room covers columns 4 to 7 of row 3; its top is y 66.
    Emulator.place(0, 0, 120, 66);
    // Once the placement is cleared, two ticks must leave the player standing on the platform
    // rather than falling.
    Emulator.press('5');
    Emulator.ticks(2);
    assertEquals(66, p.y);
    // Two presses of 8 drop the player through the platform to the floor at y 20.
    Emulator.press('8', '8');
    Emulator.waitFor(() -> p.onGround && p.y == 20);
  }

  @Test
  public void monstersHurtOnTouchAndDeathOffersTheRevivePotion() throws Exception {
    Player p = inTheFirstMonsterRoom();
    Monster m = Emulator.besideMonster();
    p.x = m.x;
    // Touching the monster costs 5 of the starting 100 hp.
    Emulator.waitFor(() -> p.hp[0] == 95);
    Emulator.logic.itemCounts[17] = 1;
    p.hp[0] = 1;
    p.x = m.x;
    // One hp and one of item 17 held: the next touch ends the game, and game over opens in mode 1.
    Emulator.waitFor(() -> Emulator.state() == GameEngine.GAMEOVER);
    assertEquals(1, Emulator.logic.mode);
    Emulator.paint();
    // OK here revives at 100 hp, spends item 17 and returns to play.
    Emulator.press('5');
    assertEquals(GameEngine.PLAY, Emulator.state());
    assertEquals(100, p.hp[0]);
    assertEquals(0, Emulator.logic.itemCounts[17]);
  }

  @Test
  public void gameOverWithoutPotionContinuesOrLeaves() throws Exception {
    Emulator.newGame();
    Emulator.logic.itemCounts[17] = 1;
    Emulator.logic.player.hp[0] = 0;
    Emulator.waitFor(() -> Emulator.state() == GameEngine.GAMEOVER);
    // Right soft turns down the offer and switches game over to mode 0.
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(0, Emulator.logic.mode);
    Emulator.paint();
    // No save: OK starts a new game.
    Emulator.press('5');
    // Area 0 and 100 hp show that a fresh game began.
    assertEquals(0, Emulator.logic.area);
    assertEquals(100, Emulator.logic.player.hp[0]);
    Emulator.logic.player.hp[0] = 0;
    // The two OK presses read the fresh game's opening before it dies again.
    Emulator.press('5', '5');
    Emulator.waitFor(() -> Emulator.state() == GameEngine.GAMEOVER);
    // This time right soft leaves game over for the title.
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.TITLE, Emulator.state());
  }

  @Test
  public void aDoorLeadsToTheNextRoomBehindAFade() throws Exception {
    Emulator.newGame();
    // From x 225 in room 0, holding 6 walks through the right door.
    Emulator.place(0, 0, 225, 20);
    Emulator.press('5');
    Emulator.hold('6', 4);
    assertEquals(1, Emulator.logic.room);
    assertTrue(Emulator.logic.player.x < 40);
    assertTrue(Emulator.logic.fade > 0);
    // Rooms 0 and 1 seen give 50, as SaveTest's 100 / 4 * 2.
    assertEquals(50, Emulator.logic.explorePercent[0]);
    // The fade darkens the floor without hiding it.
    Emulator.logic.fade = 0;
    int floor = Emulator.pixel(Emulator.paint(), 100, 282);
    Emulator.logic.fade = 6;
    int faded = Emulator.pixel(Emulator.paint(), 100, 282);
    // The same floor pixel, sampled at fade 0 and then at fade 6, must change but not turn black.
    assertTrue(faded != 0 && faded != floor);
  }

  @Test
  public void theGateOpensTheNextAreaAtItsLevel() throws Exception {
    Emulator.newGame();
    Emulator.place(0, 3, 450, 20);
    // vars[97] turning 1 marks the gate as reached before up is pressed.
    Emulator.waitFor(() -> Emulator.logic.vars[97] == 1);
    Emulator.paint();
    Emulator.press(Emulator.UP);
    // Up below the gate's level raises event 128 instead of moving; OK then closes it.
    assertEquals(128, Emulator.logic.eventId);
    Emulator.press('5');
    Emulator.logic.player.level[0] = 5;
    Emulator.press(Emulator.UP);
    // At level 5 the same up moves to area 1 and sets its unlock flag.
    assertEquals(1, Emulator.logic.area);
    assertEquals(1, Emulator.logic.unlocks[1][0]);
  }

  @Test
  public void pauseMenuFromTheKeyAndFromTheHost() throws Exception {
    Emulator.newGame();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.PAUSE, Emulator.state());
    Emulator.paint();
    // The fourth pause row resumes play.
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.PLAY, Emulator.state());
    // The host hiding the canvas pauses it and opens the pause menu; showing it again clears only
    // the paused flag.
    Emulator.canvas.hideNotify();
    assertTrue(Emulator.canvas.paused);
    assertEquals(GameEngine.PAUSE, Emulator.state());
    Emulator.canvas.showNotify();
    assertFalse(Emulator.canvas.paused);
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5');
    assertEquals(GameEngine.HELP, Emulator.state());
    Emulator.press(Emulator.RIGHT_SOFT);
    // Leaving help puts the pause cursor back on row 4.
    assertEquals(4, Emulator.logic.menuLists[0][0][0]);
    for (int i = 0; i < 6; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press('5');
    assertEquals(GameEngine.TITLE, Emulator.state());
  }

  @Test
  public void mapFromPlayAndFromThePauseMenu() throws Exception {
    Emulator.newGame();
    Emulator.place(0, 1, 130, 20);
    Emulator.press('5', '5');
    Emulator.place(0, 2, 170, 20);
    // Key 0 opens the map from play in mode 0.
    Emulator.press('0');
    assertEquals(GameEngine.MAP, Emulator.state());
    assertEquals(0, Emulator.logic.mode);
    // Room 1's save point is blue ("Lưu trữ"), room 2's shop orange ("Cung cấp"), as the legend.
    Image map = Emulator.paint();
    assertEquals(4044011, Emulator.pixel(map, 105, 134));
    assertEquals(16758528, Emulator.pixel(map, 116, 128));
    // Right soft leaves the map for play and opens the pause menu, whose first row opens the map
    // again, now in mode 1.
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT, '5');
    assertEquals(GameEngine.MAP, Emulator.state());
    assertEquals(1, Emulator.logic.mode);
    Emulator.paint();
    // In mode 1 right soft goes back to the pause menu rather than play.
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.PAUSE, Emulator.state());
  }
}
