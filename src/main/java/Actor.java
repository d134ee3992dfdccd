/**
 * Anything drawn from a sprite set: the player, a monster, or an animation of the UI.
 */
public class Actor {
  /** The sprite set. */
  public int type;
  
  /** The step of the current animation. */
  public int frame;
  
  /** [0] is the current action, the animation of the set that is drawn. */
  public byte[] action = new byte[1];
  
  /** World pixels; y grows upward. */
  public int x;
  
  public int y;
  
  /** 1 faces right, 2 faces left and is drawn mirrored. */
  public byte facing = 1;
  
  /** The animations drawn through GameEngine.drawAnim. */
  public Actor[] anims;
  
  /** Pixels per tick. */
  public int vx;
  
  public int vy;
  
  public boolean onGround;
  
  /** Jumps made since the actor last stood on the ground. */
  public int jumps;
  
  public Actor(int type, int x, int y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }
}
