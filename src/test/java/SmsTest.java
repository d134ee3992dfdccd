/*
 * Exercises the SMS screen against the emulator's SMS connection, whose static accept flag decides
 * whether a send succeeds and whose lastText holds the last message sent. send presses OK and
 * waits for smsStatus to leave 1. The tests observe 3 after a refused send, 4 after an accepted
 * send that does not yet complete a purchase, and 2 after one that does.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

// SMS purchases, and the guide they unlock.
public class SmsTest {
  @After
  public void refuseAgain() {
    // accept is static and shared by every test, so it is reset to keep later sends refused.
    Connection.accept = false;
  }

  /** OK on the SMS screen, then the status the send ends in. */
  private static int send() throws Exception {
    Emulator.press('5');
    // The wait ends at the first status other than 1.
    Emulator.waitFor(() -> Emulator.logic.smsStatus != 1);
    return Emulator.logic.smsStatus;
  }

  @Test
  public void aRefusedSendGrantsNothing() throws Exception {
    Emulator.newGame();
    // The second pause row opens the SMS screen.
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, '5');
    assertEquals(GameEngine.SMS, Emulator.state());
    Emulator.paint();
    assertEquals(3, send());
    Emulator.paint();
    // A refused send counts nothing toward the purchase.
    assertEquals(0, Emulator.logic.smsCounts[0][3]);
    // Right soft and OK return to the SMS screen.
    Emulator.press(Emulator.RIGHT_SOFT, '5');
    assertEquals(GameEngine.SMS, Emulator.state());
  }

  @Test
  public void paidSendsActivateTheGuideAndItsPages() throws Exception {
    Emulator.newGame();
    Connection.accept = true;
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, '5');
    // On the guide product, accepted sends end in 4, 4, then 2.
    assertEquals(4, send());
    Emulator.paint();
    assertEquals(4, send());
    assertEquals(2, send());
    assertEquals("1 null", Connection.lastText);
    Emulator.press('5', '5');
    assertEquals(GameEngine.GUIDE, Emulator.state());
    Emulator.paint();
    // In the guide, OK and two presses of 6 land on page 1.
    Emulator.press('5', '6', '6');
    assertEquals(1, Emulator.logic.page);
    Emulator.paint();
    // Reopening the guide starts again at page 0.
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, '5');
    assertEquals(0, Emulator.logic.page);
    Emulator.paint();
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT_SOFT);
    assertEquals(GameEngine.PAUSE, Emulator.state());
    // Back in the pause menu, the cursor stays on row 1.
    assertEquals(1, Emulator.logic.menuLists[0][0][0]);
  }

  @Test
  public void theShopsOffersGrantGoldAndTheBestWeapon() throws Exception {
    Emulator.newGame();
    GameEngine logic = Emulator.logic;
    Connection.accept = true;
    Emulator.place(0, 2, 170, 20);
    Emulator.ticks(2);
    // Key 0 in the shop opens its SMS offer.
    Emulator.press(Emulator.UP, '0');
    assertEquals(GameEngine.SMS, Emulator.state());
    send();
    assertEquals(2, send());
    // 200 + 5000 gold, and the purchase's send count starts over at 0.
    assertEquals(5200, logic.player.gold[0]);
    assertEquals(0, logic.smsCounts[1][3]);
    Emulator.press('5', Emulator.UP);
    for (int i = 0; i < 9; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press('5');
    Emulator.paint();
    Emulator.press(Emulator.UP);
    // Up turns to the second SMS page, the weapon offer.
    assertEquals(1, logic.smsPage);
    Emulator.paint();
    send();
    assertEquals(2, send());
    assertEquals(2, logic.weaponCount);
    assertEquals(4, logic.weaponInfo[1][2]);
    // The new weapon gets type 4 and the value kept in vars[85].
    assertEquals(logic.vars[85], logic.weaponInfo[1][1]);
    // With every weapon place taken, the shop no longer offers it.
    while (logic.weaponCount < 40)
      logic.addWeapon(0, 10);
    // With 40 weapons held, the offer is refused: the shop returns with result 2.
    Emulator.press('5', '5');
    assertEquals(GameEngine.SHOP, Emulator.state());
    assertEquals(2, logic.result);
  }
}
