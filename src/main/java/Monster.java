/**
 * Sprite types 1 to 25. 12 to 19 are the eight bosses, the type being the boss code.
 */
public class Monster extends Actor {
  public boolean active = true;
  
  /** [0] current, [1] max. */
  public int[] hp;
  
  public int attack;
  
  public int exp;
  
  public int gold;
  
  /**
   * stats is the type's row: hp, attack, exp and gold.
   */
  public Monster(int type, int x, int y, short[] stats) {
    super(type, x, y);
    this.hp = new int[] { stats[0], stats[0] };
    this.attack = stats[1];
    this.exp = stats[2];
    this.gold = stats[3];
    this.vx = 2;
  }
}
