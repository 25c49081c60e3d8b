/**
 * A box centred on (x, y) for GameWorld's collision tests.
 */
public class Hitbox {
  public int x;
  public int y;
  public int width;
  public int height;
}
