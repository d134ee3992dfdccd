/*
 * Opens the shopkeeper in room 2 of area 0 by pressing up beside him, then drives the buy, sell
 * and enchant screens with keys. Outcomes are read from logic.result and logic.mode and from the
 * player's gold and item counts, where gold[0] is held and gold[1] shows the price of the pending
 * deal. Keys 6 and 4 switch from the buy list to the sell and enchant screens. The last test calls
 * GameCanvas.drawWrappedText on a blank image instead of going through the shop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Buy, sell and enchant at the shopkeeper of the first area.
public class ShopTest {
  private static GameEngine openShop() throws Exception {
    Emulator.newGame();
    Emulator.place(0, 2, 170, 20);
    // Two ticks let the room settle before up opens the shop.
    Emulator.ticks(2);
    Emulator.press(Emulator.UP);
    assertEquals(GameEngine.SHOP, Emulator.state());
    return Emulator.logic;
  }

  @Test
  public void buyAQuantityAndTheRulesOfBuying() throws Exception {
    GameEngine logic = openShop();
    Player p = logic.player;
    // DOWN picks item 12, OK opens the quantity popup (mode 1), and 6 raises the quantity to 2.
    Emulator.press(Emulator.DOWN, '5', '6');
    assertEquals(1, logic.mode);
    assertEquals(2, logic.vars[8]);
    Emulator.paint();
    Emulator.press('5');
    // The pending price is 60 for two, 30 each.
    assertEquals(60, p.gold[1]);
    Emulator.press('5');
    assertEquals(0, logic.result);
    // Item 12 goes from the new game's 3 (see StatusTest) to 5, and gold goes from 200 to 140.
    assertEquals(5, logic.itemCounts[12]);
    assertEquals(140, p.gold[0]);
    p.gold[0] = 10;
    Emulator.press('5', '5', '5', '5');
    // With 10 gold the purchase ends in result 1.
    assertEquals(1, logic.result);
    p.gold[0] = 5000;
    // 99 held is the cap assumed by the comment below.
    logic.itemCounts[12] = 99;
    Emulator.press('5', '5');
    // At the carry cap the shop offers SMS product 2 first.
    assertEquals(0, logic.mode);
    assertEquals(1, logic.result);
    Emulator.paint();
    Emulator.press(Emulator.RIGHT_SOFT);
    logic.itemCounts[12] = 98;
    // From 98, a quantity of 2 would pass 99, giving result 2.
    Emulator.press('5', '6', '5', '5');
    assertEquals(2, logic.result);
    Emulator.press('5', Emulator.UP, '5', '5');
    // Buying from the row above ends in result 4 and leaves one of item 0.
    assertEquals(4, logic.result);
    assertEquals(1, logic.itemCounts[0]);
    Emulator.press('5');
    for (int i = 0; i < 6; i++)
      Emulator.press(Emulator.DOWN);
    Emulator.press('5', '5', '5');
    // Six rows down, the purchase ends in result 3.
    assertEquals(3, logic.result);
    Emulator.press('5', Emulator.DOWN, Emulator.DOWN, '5', '5');
    assertEquals(0, logic.result);
    // Two more rows down, item 19 buys normally.
    assertEquals(1, logic.itemCounts[19]);
    // One level below the cap, opening the shop offers SMS product 3.
    p.level[0] = 29;
    // OK closes the result, right soft leaves the shop, and up opens it again to show the level-29
    // offer.
    Emulator.press('5', Emulator.RIGHT_SOFT, Emulator.UP);
    assertEquals(2, logic.result);
  }

  @Test
  public void sellAPotionButNotTheEquippedWeapon() throws Exception {
    GameEngine logic = openShop();
    logic.itemCounts[13] = 2;
    // Key 6 switches the shop to its sell list.
    Emulator.press('6');
    assertEquals(GameEngine.SELL, Emulator.state());
    Emulator.press(Emulator.DOWN, '5', '6', '5');
    // Two potions (item 13) offered for 80, 40 each.
    assertEquals(80, logic.player.gold[1]);
    Emulator.paint();
    Emulator.press('5');
    assertEquals(0, logic.result);
    // 200 + 80 = 280, and no potions remain.
    assertEquals(280, logic.player.gold[0]);
    assertEquals(0, logic.itemCounts[13]);
    // The popup stays over the row sold; the list loses it when the popup closes.
    assertEquals(1, logic.menuLists[0][0][0]);
    Emulator.paint();
    Emulator.press('5', Emulator.DOWN, '5');
    // The next row holds item 18, which refuses to sell with result 1 in mode 3 and keeps its
    // count of 1.
    assertEquals(3, logic.mode);
    assertEquals(1, logic.result);
    assertEquals(1, logic.itemCounts[18]);
    Emulator.paint();
  }

  @Test
  public void enchantASlotAndTheRulesOfEnchanting() throws Exception {
    GameEngine logic = openShop();
    Player p = logic.player;
    Emulator.press('4');
    assertEquals(GameEngine.ENCHANT, Emulator.state());
    Emulator.press('5');
    // At weapon level 0 no slot is open, so OK ends in result 4.
    assertEquals(4, logic.result);
    logic.weaponInfo[0][2] = 1;
    logic.weaponInfo[0][3] = 0;
    // Gives weapon 0 one slot, left empty, and the level that opens it.
    p.weaponLevel = 1;
    Emulator.press('5', '5');
    assertEquals(1, logic.menuCursors[0]);
    Emulator.press(Emulator.DOWN, '5');
    // The row below the first slot gives result 5.
    assertEquals(5, logic.result);
    Emulator.press('5', '5', Emulator.UP, '5');
    assertEquals(2, logic.mode);
    assertEquals(0, logic.result);
    Emulator.paint();
    p.gold[0] = 199;
    Emulator.press('5');
    // 199 gold is short of the price: result 1.
    assertEquals(1, logic.result);
    p.gold[0] = 1000;
    Emulator.press('5', '5', '5', '5');
    assertEquals(0, logic.result);
    // 1000 - 800 = 200 is the enchant's price, and the slot now holds 1.
    assertEquals(800, p.gold[0]);
    assertEquals(1, logic.weaponInfo[0][3]);
    Emulator.paint();
    Emulator.press('5', '5');
    // Enchanting the filled slot again gives result 3.
    assertEquals(3, logic.result);
    Emulator.press('5', '0', '5');
    // Key 0 and OK clear the slot, with result 2.
    assertEquals(2, logic.result);
    assertEquals(0, logic.weaponInfo[0][3]);
  }

  @Test
  public void aDescriptionWhoseLastCharacterWrapsShowsIt() throws Exception {
    Emulator.start();
    Font font = Emulator.canvas.fonts[0];
    int width = font.charWidth('H');
    Image image = Image.createImage(240, 320);
    // In a line four characters wide the fourth one opens the second line.
    GameCanvas.drawWrappedText(image.getGraphics(), "HHHH", 0, 20, 0, 26, 4 * width, font);
    // A new mutable image is white (16777215), so any other colour in the one-character, one-line
    // box at (20, 26) shows a character drawn there.
    assertTrue(Emulator.drawnIn(image, 20, 26, 20 + width, 26 + font.getHeight(), 16777215));
  }
}
