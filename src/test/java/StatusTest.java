/*
 * Opens the status menu with the left soft key from a new game and checks its tabs, whose top
 * screen-stack entry is 22 for equip, 23 for items, 24 for skills and 25 for stats. Key 6 steps
 * forward and key 4 back, wrapping from 22 to 25. Results of actions are read from logic.result,
 * logic.useResult and the player's fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The status menu's equip, items, skills and stats tabs.
public class StatusTest {
  @Test
  public void equipChangesTheWeaponAndItsAttack() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    // Taken under the logic lock because the game loop runs beside the test.
    synchronized (logic) {
      logic.addWeapon(2, logic.weaponData[2][0]);
    }
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(GameEngine.STATUS, Emulator.state());
    assertEquals(22, logic.screenStack[logic.screenDepth]);
    // DOWN then OK equips the added weapon, index 1 of type 2, with result 0.
    Emulator.press(Emulator.DOWN, '5');
    assertEquals(0, logic.result);
    assertEquals(1, logic.player.weapon);
    assertEquals(2, logic.player.weaponType);
    assertEquals(34 + 2, logic.player.attack[1]);
    Emulator.paint();
    Emulator.press('5', '5');
    // Equipping it a second time gives result 1.
    assertEquals(1, logic.result);
    // OK and right soft leave the menu back to play.
    Emulator.press('5', Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.PLAY, Emulator.state());
  }

  @Test
  public void potionsAreUsedOnlyWhenNeeded() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Player p = logic.player;
    Emulator.press(Emulator.LEFT_SOFT, '6');
    assertEquals(23, logic.screenStack[logic.screenDepth]);
    Emulator.press('5');
    assertEquals(2, logic.mode);
    Emulator.paint();
    Emulator.press('5');
    // At full hp the potion is refused with useResult 1 and all 3 are kept.
    assertEquals(1, logic.useResult);
    assertEquals(3, logic.itemCounts[12]);
    p.hp[0] = 50;
    Emulator.press('5', '5', '5');
    assertEquals(0, logic.useResult);
    // At 50 hp the same potion heals to 100 and spends one.
    assertEquals(100, p.hp[0]);
    assertEquals(2, logic.itemCounts[12]);
    Emulator.paint();
    logic.itemCounts[16] = 1;
    logic.itemCounts[17] = 1;
    Emulator.press('5', Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5', '5');
    // Using item 16, four rows down, sets vars[6] above 300.
    assertTrue(logic.vars[6] > 300);
    Emulator.press('5', Emulator.DOWN, '5', '5');
    assertEquals(1, logic.useResult);
    // Item 17, one row further, is refused at full health and stays at 1.
    assertEquals(1, logic.itemCounts[17]);
    // Magic costs no mp while item 16 runs.
    Emulator.press('5', Emulator.RIGHT_SOFT, '9');
    // Key 9 in play uses magic, yet mp stays at 50.
    assertEquals(50, p.mp[0]);
  }

  @Test
  public void skillsShowEveryEnchantAndUnlockByCondition() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    logic.killCount[0] = 1000;
    Emulator.ticks(2);
    // Within two ticks, 1000 kills unlock enchant 10 but not enchant 11.
    assertEquals(1, logic.enchantStates[10][0]);
    assertEquals(0, logic.enchantStates[11][0]);
    Emulator.press(Emulator.LEFT_SOFT, '4', '4');
    assertEquals(24, logic.screenStack[logic.screenDepth]);
    // Paint runs after each step, so the list is drawn at every cursor position.
    for (int i = 0; i < 17; i++) {
      Emulator.press(Emulator.DOWN);
      Emulator.paint();
    }
    assertEquals(17, logic.menuLists[0][0][0]);
    // Seventeen downs put the cursor on row 17, and the list's third field ends at 15.
    assertEquals(15, logic.menuLists[0][0][2]);
  }

  @Test
  public void statsComeFromTheGamesState() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Emulator.press(Emulator.LEFT_SOFT, '4');
    assertEquals(25, logic.screenStack[logic.screenDepth]);
    for (int i = 0; i < 10; i++) {
      Emulator.paint();
      Emulator.press(Emulator.DOWN);
    }
    // Integer division: 100 / 22 = 4 and 3 * 100 / 18 = 16, a new game's unlock and
    // enchant-collection percents.
    assertEquals(100 / 22, logic.unlockPercent());
    assertEquals(25, logic.exploreTotal());
    assertEquals(10, logic.collectionPercent());
    assertEquals(3 * 100 / 18, logic.enchantCollectionPercent());
  }
}
