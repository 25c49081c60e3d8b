/**
 * One creature or particle slot in GameWorld's pools. Plain data: GameWorld reads and writes the
 * fields directly. Sizes, speeds and stats are bytes like the rest of the game's state.
 */
public class Actor {
  public int x;
  public int y;
  public int health;
  public int maxHealth;
  public int mana;
  public int maxMana;
  public int altitude;
  public int tick;
  public int spellTimer;
  public int width;
  public int height;
  public int creatureMass;
  public int attackTime;
  public int attacking;
  public int moving;
  public int tickLength;
  public int spriteVariation;
  public short xp;
  public byte kind;
  public byte team;
  public byte dir;
  public byte dx;
  public byte dy;
  public byte velocity;
  public byte speed;
  public byte power;
  public byte friction;
  public byte drag;
  public byte aggression;
  public byte activeSpell;
  public byte boost;
  public byte frames;
  public byte canMoveX;
  public byte canMoveY;
  public byte maxStrength;
  public byte attack;
  public byte level;
  // Four trail points of x, y.
  public int[][] tail;
  // Nine inventory slots of item kind and charge count.
  public byte[][] inventory;

  public Actor(byte kind){
    this.kind = kind;
  }
}
