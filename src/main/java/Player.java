/**
 * The hero. Each int[2] holds [0] current and [1] max or next.
 */
public class Player extends Actor {
  public int[] hp = new int[2];
  
  public int[] mp = new int[2];
  
  /** [1] is the price of the pending buy, sale or fee that a confirm popup shows. */
  public int[] gold = new int[2];
  
  /** [1] is the level cap. */
  public int[] level = new int[2];
  
  /** [1] is the exp of the next level. */
  public int[] exp = new int[2];
  
  /** [0] the weapon's attack, [1] the current attack with the level's bonus. */
  public int[] attack = new int[2];
  
  /** Index into weaponInfo of the weapon equipped. */
  public int weapon;
  
  /** Grade of that weapon. */
  public int weaponType;
  
  public int weaponLevel;
  
  public Player() {
    super(0, 0, 0);
  }
}
