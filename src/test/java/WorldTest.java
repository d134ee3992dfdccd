/*
 * Tests boss fights, scripted events, the paid training ground and the ending. Each test puts the
 * player at an area, room, x and y with Emulator.place, then presses keys, runs ticks and reads
 * GameEngine fields. beatTheBoss is the shared path: it expects the BOSS state that the placement
 * produced and starts the fight. It then puts the player beside a monster, sets the boss's hp to 1
 * and presses '5' so that one hit ends the fight. To run the same boss twice, a test clears the
 * bossBeaten, unlocks and records fields by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Bosses, events, training grounds and the ending.
public class WorldTest {
  /** Starts the fight in the boss room the test placed the player in, and beats the boss. */
  private static Monster beatTheBoss() throws Exception {
    assertEquals(GameEngine.BOSS, Emulator.state());
    Emulator.paint();
    Emulator.press('5');
    Monster boss = Emulator.logic.bosses[0];
    Emulator.ticks(3);
    Emulator.paint();
    Emulator.besideMonster();
    // With hp at 1, the single '5' press that follows is expected to finish the boss.
    boss.hp[0] = 1;
    Emulator.press('5');
    return boss;
  }

  @Test
  public void aBeatenBossDropsItsWeaponAndOpensTheNextArea() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Emulator.place(2, 2, 40, 20);
    assertEquals(12, beatTheBoss().type);
    assertEquals(117, logic.eventId);
    assertEquals(7, logic.dialogState[0]);
    assertEquals(1, logic.unlocks[3][0]);
    Emulator.paint();
    Emulator.press('5');
    assertEquals(logic.vars[12], logic.player.weapon);
    assertEquals(1, logic.player.weaponType);
    // Placing the player in the boss room again now gives PLAY, so a beaten boss does not restart.
    Emulator.place(2, 2, 40, 20);
    assertEquals(GameEngine.PLAY, Emulator.state());
    // With every weapon place taken, the boss drops nothing.
    while (logic.weaponCount < 40)
      logic.addWeapon(0, 10);
    // Both flags are cleared so the room offers the fight again; unlocks[3][0] reads 1 afterwards,
    // so the next area still opens even though no weapon is added.
    logic.bossBeaten[0] = 0;
    logic.unlocks[3][0] = 0;
    Emulator.place(2, 2, 40, 20);
    beatTheBoss();
    assertEquals(GameEngine.PLAY, Emulator.state());
    assertEquals(40, logic.weaponCount);
    assertEquals(1, logic.unlocks[3][0]);
  }

  @Test
  public void timedBossesKeepOnlyTheFasterTime() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    // A stored time of 1 cannot be beaten, so it must stay unchanged while battleTimer ends above
    // 2.
    logic.records[5] = 1;
    Emulator.place(11, 2, 40, 20);
    beatTheBoss();
    assertEquals(1, logic.records[5]);
    assertTrue(logic.battleTimer > 2);
    assertEquals(-1, logic.vars[22]);
    logic.bossBeaten[4] = 0;
    // The second run starts from 100000, so the new battleTimer is expected to replace it.
    logic.records[5] = 100000;
    Emulator.place(11, 2, 40, 20);
    beatTheBoss();
    assertEquals(logic.battleTimer, logic.records[5]);
  }

  @Test
  public void eventsPlayOnceAndTheHintMovesOn() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Emulator.place(0, 0, 40, 20);
    assertEquals(167, logic.eventId);
    Emulator.paint();
    Emulator.press('5');
    assertEquals(1, logic.records[10]);
    Emulator.place(0, 1, 40, 20);
    assertEquals(GameEngine.EVENT, Emulator.state());
    Emulator.ticks(1);
    Emulator.paint();
    Emulator.press('5');
    assertEquals(1, logic.vars[43]);
    Emulator.press('5');
    assertEquals(GameEngine.PLAY, Emulator.state());
    // The later placement in the same room stays in PLAY, which shows that the event plays only
    // once.
    Emulator.place(0, 1, 40, 20);
    assertEquals(GameEngine.PLAY, Emulator.state());
    // The dialogs of types 2 to 6 and 15 in the first rooms of areas 1 to 5 and 7.
    for (int area : new int[] { 1, 2, 3, 4, 5, 7 }) {
      Emulator.place(area, 0, 40, 20);
      assertEquals(GameEngine.EVENT, Emulator.state());
      Emulator.ticks(1);
      Emulator.paint();
      Emulator.press('5');
      assertEquals(GameEngine.PLAY, Emulator.state());
    }
  }

  @Test
  public void trainingCostsItsFeeGivesFiveTimesExpAndEnds() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Player p = logic.player;
    // Standing at x 70 in area 0, room 2 brings up the training offer, eventId 160, with 500 in
    // gold[1] and area 6 as its target.
    Emulator.place(0, 2, 70, 20);
    Emulator.waitFor(() -> logic.eventId == 160);
    assertEquals(6, logic.targetArea[0]);
    assertEquals(500, p.gold[1]);
    Emulator.paint();
    Emulator.press('5');
    // Before the gold is raised, the offer gives eventId 129 and does not move the player. The
    // step out to x 170 and back is there so that the offer comes up again.
    assertEquals(129, logic.eventId);
    Emulator.press('5');
    Emulator.place(0, 2, 170, 20);
    Emulator.ticks(2);
    // 600 less the 500 fee leaves the 100 asserted after the move to area 6.
    p.gold[0] = 600;
    Emulator.place(0, 2, 70, 20);
    Emulator.waitFor(() -> logic.eventId == 160);
    Emulator.press('5');
    assertEquals(6, logic.area);
    assertEquals(100, p.gold[0]);
    assertTrue(logic.vars[51] > 3700);
    Emulator.paint();
    Emulator.besideMonster().hp[0] = 1;
    Emulator.press('5');
    assertEquals(2, p.level[0]);
    assertEquals(50 - 30, p.exp[0]);
    // Dropping vars[51] to 2 is what the following wait relies on to end the session and return
    // the player to area 0, room 2, x 70.
    logic.vars[51] = 2;
    Emulator.waitFor(() -> logic.area == 0);
    assertEquals(2, logic.room);
    assertEquals(70, p.x);
    // Put back on the offer's spot, the player is not offered it again.
    Emulator.ticks(2);
    assertEquals(GameEngine.PLAY, Emulator.state());
  }

  @Test
  public void theLastBossShowsTheEndingThenAboutThenTheTitle() throws Exception {
    Emulator.newGame();
    // Area 21, room 2 holds the boss of type 19; beating it goes to ENDING, and '0' then moves on
    // to ABOUT.
    Emulator.place(21, 2, 40, 20);
    assertEquals(19, beatTheBoss().type);
    assertEquals(GameEngine.ENDING, Emulator.state());
    Emulator.paint();
    Emulator.press('0');
    assertEquals(GameEngine.ABOUT, Emulator.state());
    Emulator.press('5');
    assertEquals(GameEngine.TITLE, Emulator.state());
  }
}
