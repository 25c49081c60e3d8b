/*
 * Runs the world of a tile-based action game drawn with MIDP Graphics. It unpacks images from a
 * packed resource file, loads a level map, and turns spawn codes in that map into pooled actors
 * and ground items. It then moves, fights and draws them. Two fixed pools hold every live object:
 * 90 actors and 120 particles. In both, health 0 marks a free slot, and the spawn methods take the
 * first free one. updateAll drives input and actors, updateEffects drives particles, and the draw
 * methods render tiles, actors, effects and the HUD. Much state is shared through static fields,
 * notably the input flags, currentCreature, player and loopCounter.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the level state in instance fields and the cross-level state in static fields. The static
 * fields are level, scores, carried stats, input flags and the resource table, so they are shared
 * by every GameWorld instance.
 */
public class GameWorld {
  /**
   * Reset to 0 by startLevel. Several rules test it with %: friction on even ticks, menu stepping
   * every fourth tick, the lava phase, cursor blinking and invisibility flicker.
   */
  public int tick;// keeps track of game time
  /**
   * Tile codes indexed [x][y], sized by loadMap from the map header. Codes 70..99 and 100..125 are
   * spawn markers that spawnActors replaces with neighbouring terrain. isPassable decides which of
   * the remaining codes block.
   */
  private byte[][] tiles;
  /**
   * Indexed by tile code, so 128 slots cover every non-negative byte code. Code 127 is the flag
   * tile that ends the level, and slot 102 is also drawn as the HUD slot marker.
   */
  public Image[] tileImages;
  /**
   * Indexed [actor kind][frame]. Kinds 0..2 use frames 0..15 as four walking rows of four, with
   * row = dir/4, and frames 16..23 as four attack rows of two. Kinds 3, 5 and 7 use only frames 0
   * and 1.
   */
  public Image[][] spriteFrames;
  /**
   * The first index is a particle kind or an item code, since the two share one numbering. The
   * second index is the animation frame, chosen as tick/tickLength. Rows 2, 5, 8, 9 and 32 hold
   * HUD, marker, mouth and shadow pictures instead.
   */
  public Image[][] effectImages;
  public Image titleImage;
  public Image titleHeading;
  public Image barbFace;
  public Image goblinFace;
  public Image trollFace;
  public Image fairyFace;
  public Image wizardFace;
  public Image levelImage;
  public Image cursorImage;
  public Image topBar;
  public Image bottomBar;
  private GameScreen parent;
  /**
   * Map size in tiles, overwritten by loadMap. Pixel bounds shift these left by 4 because tiles
   * are 16 px square.
   */
  public static byte mapHeight = 120;
  public static byte mapWidth = 120;
  public final byte baseCharges = 4;
  public static byte spriteCount = 8;// Number of different sprites
  /**
   * drawActors recounts this and thinkActor reads it, so the AI's attack and follow decisions use
   * the count from the most recent draw.
   */
  public byte visibleEnemies;// enemies drawn during the last frame
  /**
   * 0 while the stat menu is closed. Values 1..4 select maxHealth, maxMana, power or speed in
   * updatePhysics' caller updatePlayer, and drawHud places its cursor from the value.
   */
  public static byte menuSelection;
  /**
   * Inventory slot 0..8 that the use and drop actions act on. keyNextSlot cycles it, wrapping from
   * 8 to 0.
   */
  public static byte selectedSlot;
  /**
   * Index of the actor under control. spawnActors and selectNearbyTarget set player to the same
   * value. Input, pickups and the HUD go through currentCreature, while thinkActor and
   * updateCamera follow player.
   */
  public static byte currentCreature = 0;
  public static byte player;
  /**
   * Static loop index shared by many methods, among them spawnActor, savePlayerStats, drawHud and
   * drawOffscreenMarkers. spawnActor leaves it at 0 and checkTileCollision reads it, so calling
   * these inside a loop driven by loopCounter changes that loop.
   */
  public static int loopCounter;
  /**
   * Viewport size in pixels, assigned outside this class. Camera clamping, tile windowing, culling
   * and HUD placement all depend on it.
   */
  public static int viewWidth;
  public static int viewHeight;
  /**
   * World pixel position of the viewport's top-left corner. updateCamera keeps it inside the map,
   * and toScreenX/toScreenY subtract it.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Permutation of actor indices that drawActors sorts by y minus altitude. It is kept across
   * frames, so each frame's sort starts nearly in order.
   */
  public byte[] drawOrder;
  /**
   * Pool of 90 actors. A slot with health 0 is free and is reused by spawnActor.
   */
  public Actor[] actors;
  /**
   * Pool of 120 particles for effects, projectiles, damage numbers and ground items. Health is a
   * lifetime for kinds below 40 and a charge count for items; 0 frees the slot.
   */
  public Actor[] particles;
  public static int continueLevel = 0;
  /**
   * Zero-based level index. The map file name, monster stats, spell durations and summon counts
   * all scale with it.
   */
  public static int currentLevel = 0;
  /**
   * levelScore gains 2 per kill by the controlled actor. When the flag tile is reached, it is
   * added into overallScore along with twice the controlled actor's xp.
   */
  public static int overallScore;
  public static int levelScore;
  public static int savedSlot0;
  /**
   * Carried stats written by savePlayerStats. initialHealth 0, which resetGame sets, tells
   * spawnActors to keep freshly rolled stats.
   */
  public static int initialHealth;
  public static int initialMana;
  public static int initialSpeed;
  public static int initialPower = 0;
  /**
   * Nine inventory slots stored as [item code, count]. They are copied to and from an actor's byte
   * inventory, with byte casts on the way back.
   */
  public static int[][] savedInventory = (new int[9][2]);
  // input flags
  public static boolean keyUp;
  /**
   * Flags without a suffix stay set until startLevel or a specific handler clears them. The
   * suffixed 2 and 3 sets, plus keyNextSlot, are cleared at the end of every updatePlayer call, so
   * they act as one-update presses.
   */
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyNum0;
  public static boolean keyUpLeft;
  public static boolean keyNum2;
  public static boolean keyUpRight;
  public static boolean keyNum4;
  public static boolean keyJump;
  public static boolean keyNum6;
  public static boolean keyDownLeft;
  public static boolean keyNum8;
  public static boolean keyDownRight;
  public static boolean keyUse;
  public static boolean keySwitch;
  public static boolean keyFire = false;
  public static boolean keyUp2;
  public static boolean keyDown2;
  public static boolean keyLeft2;
  public static boolean keyRight2;
  public static boolean keyNextSlot;
  public static boolean keyUpLeft2;
  public static boolean keyUp3;
  public static boolean keyUpRight2;
  public static boolean keyLeft3;
  public static boolean keyJump2;
  public static boolean keyRight3;
  public static boolean keyDownLeft2;
  public static boolean keyDown3;
  public static boolean keyDownRight2;
  public static boolean keyUse2;
  public static boolean keySwitch2;
  public static boolean keyJump3 = false;
  /**
   * Two text lines and a speaker name that drawHud shows beside a portrait while messageTimer is
   * positive. showDialogue and the level-up path in damageActor fill them.
   */
  public String dialogueLine1;
  public String dialogueLine2;
  public String speakerName;
  /**
   * Counts down once per drawHud call. showDialogue picks new text only when it is 0.
   */
  public int messageTimer;
  /**
   * Portrait selector 0..3 read by drawHud. It is set from the speaking actor's kind, or to 2 for
   * the level-up message.
   */
  public int speakerIcon;
  /**
   * Pixel point of the blocking corner found by the last checkTileCollision hit. checkEffectHit
   * uses it to change that tile.
   */
  public int collisionX;
  public int collisionY;
  public boolean stateFlag;
  public short reserved1;
  public short reserved2;
  public short reserved3;
  public Random random;
  /**
   * Parallel arrays filled by loadResourcePack: entry i has a name, an offset, a length and its
   * bytes. releaseResources drops them at the end of loadImages.
   */
  public static String[] resourceNames;
  public static int[] resourceOffsets;
  public static int[] resourceLengths;
  public static byte[][] resourceData;
  private static String emptyText = "";

  /**
   * Builds both pools up front so later code only reuses slots. Every actor gets a 4-point tail
   * and a 9x2 inventory, but particles get neither, so inventory and tail code must only touch
   * actors. drawOrder starts as the identity 0..89.
   */
  public GameWorld(GameScreen parent){
    this.visibleEnemies = 0;
    this.actors = new Actor[90];
    this.particles = new Actor[120];
    this.stateFlag = false;
    this.reserved1 = 0;
    this.reserved2 = 0;
    this.reserved3 = 0;
    this.random = new Random();
    this.parent = parent;
    this.drawOrder = new byte[90];
    for(loopCounter = 0;loopCounter < 90;loopCounter++){
      actors[loopCounter] = new Actor((byte)0);
      actors[loopCounter].tail = new int[4][2];
      drawOrder[loopCounter] = (byte)loopCounter;
      actors[loopCounter].inventory = new byte[9][2];
    }
    for(loopCounter = 0;loopCounter < 120;loopCounter++){
      particles[loopCounter] = new Actor((byte)10);
    }
    // effectImages has 60 rows, covering particle kinds and item codes up to 58; each row holds up
    // to 12 frames.
    this.tileImages = new Image[128];
    this.spriteFrames = new Image[spriteCount][24];
    this.effectImages = new Image[60][12];
  }

  /**
   * Takes the magnitude of a random int so callers can reduce it with % to a small range, e.g.
   * randInt()%8 for 0..7.
   */
  public final int randInt(){
    return Math.abs(random.nextInt());
  }

  /**
   * Drops the packed bytes so they can be collected. getImage searches these arrays, so it cannot
   * be called afterwards.
   */
  public final void releaseResources(){
    resourceNames = null;
    resourceOffsets = null;
    resourceLengths = null;
    resourceData = null;
  }

  /**
   * Reads the packed resource file: a short base offset, a short entry count, then for each entry
   * a UTF name, an int offset and a short length. All entry bytes follow the table. Must run
   * before loadImages, whose getImage calls search these arrays. An IOException is only printed,
   * leaving the arrays partly filled.
   */
  public final void loadResourcePack(){
    try{
      DataInputStream dataInStream = new DataInputStream(getClass().getResourceAsStream("/spakdata.res"));
      short baseOffset = dataInStream.readShort();
      short count = dataInStream.readShort();
      resourceNames = new String[count];
      resourceOffsets = new int[count];
      resourceLengths = new int[count];
      resourceData = new byte[count][];
      for(int i = 0;i < count;i++){
        resourceNames[i] = dataInStream.readUTF();
        // Each stored offset is made absolute by adding the header's base offset. The reads below
        // still take the blocks in table order.
        resourceOffsets[i] = dataInStream.readInt() + baseOffset;
        resourceLengths[i] = dataInStream.readShort();
        resourceData[i] = new byte[resourceLengths[i]];
      }
      // Data blocks follow the table back to back, in table order, each exactly its declared
      // length. readFully throws EOFException if the stream ends early, and the catch only logs
      // it.
      for(int i = 0;i < resourceData.length;i++){
        dataInStream.readFully(resourceData[i]);
      }
      dataInStream.close();
      dataInStream = null;
      // Requests a collection after the stream is dropped, leaving only the byte arrays in use.
      Runtime.getRuntime().gc();
    }
    catch(IOException e){
      e.printStackTrace();
    }
  }

  /**
   * Decodes the named entry with Image.createImage. The scan covers every entry, so the last match
   * wins and an unknown name gives null. Once releaseResources has run, resourceNames is null and
   * the loop throws NullPointerException.
   */
  public final Image getImage(String name){
    System.out.println("resourceName = " + name);
    Image image = null;
    for(int i = 0;i < resourceNames.length;i++){
      if(name.equals(resourceNames[i])){
        image = Image.createImage(resourceData[i], 0, resourceLengths[i]);
      }
    }
    return image;
  }

  /**
   * Fills the image tables from the pack and then frees it. The slot layout is the contract with
   * the draw code: tile codes index tileImages, actor kind and frame index spriteFrames, and
   * particle kind or item code plus frame index effectImages.
   */
  public final Image loadImages(){
    try{
      wizardFace = getImage("wizardface.png");
      barbFace = getImage("barbface.png");
      goblinFace = getImage("goblinface.png");
      trollFace = getImage("trollface.png");
      fairyFace = getImage("fairyface.png");
      // The same image serves as levelImage and as the stat-menu cursor drawn by drawHud.
      cursorImage = levelImage = getImage("level.png");
      // Tile codes 0 and 1 share one image; drawTiles also paints code 1 under tree tiles.
      tileImages[1] = tileImages[0] = getImage("grass1.png");
      tileImages[2] = getImage("grassweed1.png");
      tileImages[3] = getImage("grassweed2.png");
      tileImages[4] = getImage("grassbl.png");
      tileImages[5] = getImage("grassbr.png");
      tileImages[6] = getImage("grasstl.png");
      tileImages[7] = getImage("grasstr.png");
      tileImages[8] = getImage("grassmushroom.png");
      tileImages[9] = getImage("grassrock3.png");
      tileImages[10] = getImage("grassrock2.png");
      tileImages[11] = getImage("grassshadow.png");
      tileImages[12] = getImage("grassshadowb.png");
      tileImages[13] = getImage("grassshadowtop.png");
      tileImages[14] = getImage("grassmushrooms.png");
      tileImages[15] = getImage("crystal.png");
      tileImages[16] = getImage("dirt1.png");
      tileImages[17] = getImage("dirt2.png");
      tileImages[18] = getImage("dirtmushroom.png");
      tileImages[19] = getImage("dirtrock2.png");
      tileImages[20] = getImage("dirtweed.png");
      tileImages[21] = getImage("dirtshadow.png");
      tileImages[22] = getImage("dirtshadowb.png");
      tileImages[23] = getImage("dirtshadowtop.png");
      tileImages[24] = getImage("dirtlava.png");
      tileImages[25] = getImage("cobbledown.png");
      tileImages[26] = getImage("cobbleup.png");
      tileImages[27] = getImage("cobble2.png");
      tileImages[28] = getImage("cobblerock.png");
      tileImages[29] = getImage("cobble2dark.png");
      tileImages[40] = getImage("tree1.png");
      tileImages[41] = getImage("tree3.png");
      tileImages[42] = getImage("tree4.png");
      tileImages[43] = getImage("tree5.png");
      tileImages[44] = getImage("tree6.png");
      tileImages[45] = getImage("tree7.png");
      tileImages[46] = getImage("tree8.png");
      tileImages[47] = getImage("tree9.png");
      tileImages[48] = getImage("tree10.png");
      tileImages[49] = getImage("tree11.png");
      tileImages[50] = getImage("shrub.png");
      tileImages[51] = getImage("wall1.png");
      tileImages[52] = getImage("wall2.png");
      tileImages[53] = getImage("wall3.png");
      tileImages[59] = tileImages[54] = getImage("wall4.png");
      tileImages[55] = getImage("wall5.png");
      tileImages[56] = getImage("dirtboulder.png");
      tileImages[57] = getImage("walldoor.png");
      tileImages[58] = getImage("wallrubbler.png");
      tileImages[127] = getImage("flag.png");
      tileImages[102] = getImage("clock.png");
      // The walk rows 0..3, 4..7, 8..11 and 12..15 follow dir 0, 4, 8 and 12, the values set by
      // the up, right, down and left keys. The second image of each row is reused as its fourth,
      // so a cycle plays images 1, 2, 3, 2.
      spriteFrames[0][0] = getImage("troll_u1.png");
      spriteFrames[0][1] = spriteFrames[0][3] = getImage("troll_u2.png");
      spriteFrames[0][2] = getImage("troll_u3.png");
      spriteFrames[0][4] = getImage("troll_r1.png");
      spriteFrames[0][5] = spriteFrames[0][7] = getImage("troll_r2.png");
      spriteFrames[0][6] = getImage("troll_r3.png");
      spriteFrames[0][8] = getImage("troll_d1.png");
      spriteFrames[0][9] = spriteFrames[0][11] = getImage("troll_d2.png");
      spriteFrames[0][10] = getImage("troll_d3.png");
      spriteFrames[0][12] = getImage("troll_l1.png");
      spriteFrames[0][13] = spriteFrames[0][15] = getImage("troll_l2.png");
      spriteFrames[0][14] = getImage("troll_l3.png");
      // Attack frames 16..23 come two per row, with row = dir/4, matching drawActors' 16 + row*2.
      spriteFrames[0][16] = getImage("troll_ua1.png");
      spriteFrames[0][17] = getImage("troll_ua2.png");
      spriteFrames[0][18] = getImage("troll_ra1.png");
      spriteFrames[0][19] = getImage("troll_ra2.png");
      spriteFrames[0][20] = getImage("troll_da1.png");
      spriteFrames[0][21] = getImage("troll_da2.png");
      spriteFrames[0][22] = getImage("troll_la1.png");
      spriteFrames[0][23] = getImage("troll_la2.png");
      spriteFrames[1][0] = getImage("barb_u1.png");
      spriteFrames[1][1] = spriteFrames[1][3] = getImage("barb_u2.png");
      spriteFrames[1][2] = getImage("barb_u3.png");
      spriteFrames[1][4] = getImage("barb_r1.png");
      spriteFrames[1][5] = spriteFrames[1][7] = getImage("barb_r2.png");
      spriteFrames[1][6] = getImage("barb_r3.png");
      spriteFrames[1][8] = getImage("barb_d1.png");
      spriteFrames[1][9] = spriteFrames[1][11] = getImage("barb_d2.png");
      spriteFrames[1][10] = getImage("barb_d3.png");
      spriteFrames[1][12] = getImage("barb_l1.png");
      spriteFrames[1][13] = spriteFrames[1][15] = getImage("barb_l2.png");
      spriteFrames[1][14] = getImage("barb_l3.png");
      spriteFrames[1][16] = getImage("barb_ua1.png");
      spriteFrames[1][17] = getImage("barb_ua2.png");
      spriteFrames[1][18] = getImage("barb_ra1.png");
      spriteFrames[1][19] = getImage("barb_ra2.png");
      spriteFrames[1][20] = getImage("barb_da1.png");
      spriteFrames[1][21] = getImage("barb_da2.png");
      spriteFrames[1][22] = getImage("barb_la1.png");
      spriteFrames[1][23] = getImage("barb_la2.png");
      spriteFrames[2][0] = getImage("g_u1.png");
      spriteFrames[2][1] = spriteFrames[2][3] = getImage("g_u2.png");
      spriteFrames[2][2] = getImage("g_u3.png");
      spriteFrames[2][4] = getImage("g_r1.png");
      spriteFrames[2][5] = spriteFrames[2][7] = getImage("g_r2.png");
      spriteFrames[2][6] = getImage("g_r3.png");
      spriteFrames[2][8] = getImage("g_d1.png");
      spriteFrames[2][9] = spriteFrames[2][11] = getImage("g_d2.png");
      spriteFrames[2][10] = getImage("g_d3.png");
      spriteFrames[2][12] = getImage("g_l1.png");
      spriteFrames[2][13] = spriteFrames[2][15] = getImage("g_l2.png");
      spriteFrames[2][14] = getImage("g_l3.png");
      spriteFrames[2][16] = getImage("g_ua1.png");
      spriteFrames[2][17] = getImage("g_ua2.png");
      spriteFrames[2][18] = getImage("g_ra1.png");
      spriteFrames[2][19] = getImage("g_ra2.png");
      spriteFrames[2][20] = getImage("g_da1.png");
      spriteFrames[2][21] = getImage("g_da2.png");
      spriteFrames[2][22] = getImage("g_la1.png");
      spriteFrames[2][23] = getImage("g_la2.png");
      // Rows 35 and 36 are particle kinds. Kind 35 is the sparkle updateAll spawns around the
      // controlled actor while the stat menu is open.
      effectImages[35][0] = effectImages[35][1] = getImage("glow_w1.png");
      effectImages[36][0] = effectImages[36][1] = getImage("glow_w2.png");
      // Kinds 3, 5 and 7 use only frames 0 and 1, picked by (tick/2)%2 in drawActors.
      spriteFrames[3][0] = getImage("fairy1.png");
      spriteFrames[3][1] = getImage("fairy3.png");
      spriteFrames[5][0] = getImage("spider1.png");
      spriteFrames[5][1] = getImage("spider2.png");
      spriteFrames[7][0] = spriteFrames[7][1] = getImage("fly.png");
      // Row 2 holds HUD pieces, and [2][1] is drawn at the HUD's left end. Row 5 holds the
      // off-screen markers: [5][0] for team 1 and [5][1] for other teams.
      effectImages[2][0] = getImage("level.png");
      effectImages[2][1] = getImage("hud2.png");
      effectImages[4][0] = getImage("blood2.png");
      effectImages[4][1] = getImage("blood3.png");
      effectImages[4][2] = getImage("blood4.png");
      // Projectile kinds 10..13 and 20..23 share images; fireProjectile spawns kind 10 or 11.
      effectImages[10][0] = effectImages[20][0] = getImage("bullet6.png");
      effectImages[11][0] = effectImages[21][0] = getImage("bullet7.png");
      effectImages[12][0] = effectImages[22][0] = effectImages[13][0] = effectImages[23][0] = getImage("bullet8.png");
      effectImages[5][0] = getImage("redblip.png");
      effectImages[5][1] = getImage("greenblip.png");
      // Kinds 0 and 6 are smoke. Kind 0 has nine frames and kind 6 has seven, and the images
      // mirror around the middle frame, so the sequence plays forward and then back.
      effectImages[0][8] = effectImages[0][0] = effectImages[0][7] = effectImages[0][1]
          = effectImages[6][0] = effectImages[6][6] = effectImages[6][1] = effectImages[6][5] = getImage("darksmoke3.png");
      effectImages[0][6] = effectImages[0][2] = effectImages[6][2] = effectImages[6][4] = getImage("darksmoke4.png");
      effectImages[0][4] = effectImages[0][5] = effectImages[0][3] = effectImages[6][3] = getImage("darksmoke5.png");
      // Flame (kind 7) and frost (kind 30) map frames 0..6 to images 1, 2, 3, 4, 3, 2, 1.
      effectImages[7][0] = effectImages[7][6] = getImage("flame1.png");
      effectImages[7][1] = effectImages[7][5] = getImage("flame2.png");
      effectImages[7][2] = effectImages[7][4] = getImage("flame3.png");
      effectImages[7][3] = getImage("flame4.png");
      effectImages[30][0] = effectImages[30][6] = getImage("frost1.png");
      effectImages[30][1] = effectImages[30][5] = getImage("frost2.png");
      effectImages[30][2] = effectImages[30][4] = getImage("frost3.png");
      effectImages[30][3] = getImage("frost4.png");
      // Row 9 holds mouth overlays that drawHud flickers over the speaker portrait.
      effectImages[8][0] = getImage("select.png");
      effectImages[9][0] = getImage("wizardmouth.png");
      effectImages[9][1] = getImage("barbmouth.png");
      effectImages[9][2] = getImage("goblinmouth.png");
      effectImages[9][3] = getImage("trollmouth.png");
      effectImages[9][4] = getImage("fairymouth.png");
      // Row 32 holds shadows: [32][0] and [32][1] go under actors of kinds 0..2, and [32][2] under
      // ground items and kind 5.
      effectImages[32][0] = getImage("shadow1.png");
      effectImages[32][1] = getImage("shadow2.png");
      effectImages[32][2] = getImage("shadow3.png");
      // Rows 40..58 are item codes, and several items share one picture. drawHud and drawEffects
      // always index them with [code][0].
      effectImages[40][0] = effectImages[41][0] = effectImages[42][0] = getImage("potion.png");
      effectImages[43][0] = getImage("ring.png");
      effectImages[44][0] = getImage("ring1.png");
      effectImages[45][0] = effectImages[46][0] = effectImages[47][0] = effectImages[53][0]
          = effectImages[54][0] = effectImages[50][0] = effectImages[48][0] = getImage("scroll.png");
      effectImages[49][0] = effectImages[51][0] = effectImages[52][0] = getImage("wand.png");
      effectImages[55][0] = getImage("food.png");
      effectImages[56][0] = getImage("map.png");
      effectImages[57][0] = getImage("chest.png");
      effectImages[58][0] = getImage("gauntlet.png");
      topBar = getImage("topbar_128.png");
      bottomBar = getImage("bottombar.png");
      // Reached only if every decode succeeded; after an exception, the pack bytes stay loaded.
      releaseResources();
    }
    catch(Exception e){
      // Clearing this slot makes the return below null, which is the failure signal. On success
      // the return is a loaded smoke image, so it is non-null.
      effectImages[0][0] = null;
    }
    return effectImages[0][0];
  }

  /**
   * Clears dialogue and menu state and moves each actor's four tail points to (x+20, y+32).
   * startLevel calls it after spawnActors so the positions are final.
   */
  public final void resetHud(){
    selectedSlot = 0;
    menuSelection = 0;
    speakerIcon = 0;
    messageTimer = 0;
    speakerName = "";
    dialogueLine2 = "";
    dialogueLine1 = "";
    for(int i = 0;i < 90;i++){
      for(byte b = 3;b >= 0;b--){
        actors[i].tail[b][0] = actors[i].x + 20;
        actors[i].tail[b][1] = actors[i].y + 32;
      }
    }
  }

  /**
   * Zeroes scores and carried stats for a new game. With initialHealth at 0, the next spawnActors
   * keeps freshly rolled player stats.
   */
  public final void resetGame(){
    levelScore = 0;
    overallScore = 0;
    initialPower = 0;
    initialSpeed = 0;
    initialMana = 0;
    initialHealth = 0;
    savedSlot0 = 0;
    for(loopCounter = 0;loopCounter < 9;loopCounter++){
      savedInventory[loopCounter][0] = 0;
      savedInventory[loopCounter][1] = 0;
    }
  }

  /**
   * Copies the maximum stats (not current health or mana) and the inventory of whichever actor is
   * under control into the static carry-over that spawnActors restores. That actor may not be the
   * one spawned as player.
   */
  public final void savePlayerStats(){
    initialHealth = actors[currentCreature].maxHealth;
    initialMana = actors[currentCreature].maxMana;
    initialSpeed = actors[currentCreature].speed;
    initialPower = actors[currentCreature].power;
    for(loopCounter = 0;loopCounter < 9;loopCounter++){
      savedInventory[loopCounter][0] = actors[currentCreature].inventory[loopCounter][0];
      savedInventory[loopCounter][1] = actors[currentCreature].inventory[loopCounter][1];
    }
  }

  /**
   * Reads a map resource: one byte of width, one byte of height, then width*height tile codes. It
   * replaces tiles and the static map size, which the camera, drawing, bounds and collision all
   * use.
   */
  public final void loadMap(String mapName){
    try{
      byte[] data = new byte[4];
      DataInputStream dataInStream = new DataInputStream(getClass().getResourceAsStream(mapName));
      // Width and height are read as signed bytes into static byte fields.
      dataInStream.read(data,0,1);
      mapWidth = data[0];
      dataInStream.read(data,0,1);
      mapHeight = data[0];
      tiles = new byte[mapWidth][mapHeight];
      // Bytes are stored row by row (y outer, x inner), but the array is indexed [x][y].
      for(int y = 0;y<mapHeight;y++){
        for(int x = 0;x<mapWidth;x++){
          dataInStream.read(data,0,1);
          tiles[x][y] = data[0];
        }
      }
      dataInStream.close();
      data = null;
      dataInStream = null;
      System.gc();
    }
    catch(Exception e){
      // Any exception, such as a missing resource, returns silently. Fields updated before the
      // failure keep their new values.
      return;
    }
  }

  /**
   * Starts currentLevel: clears input, loads the map, frees particles, spawns actors and resets
   * the HUD. The order matters because each step needs the one before it.
   */
  public final void startLevel(){
    this.tick = 0;
    // Every input flag is dropped, so a key still set from the previous screen has no effect in
    // the new level.
    keyFire = false;
    keySwitch = false;
    keyUse = false;
    keyDownRight = false;
    keyNum8 = false;
    keyDownLeft = false;
    keyNum6 = false;
    keyJump = false;
    keyNum4 = false;
    keyUpRight = false;
    keyNum2 = false;
    keyUpLeft = false;
    keyNum0 = false;
    keyRight = false;
    keyLeft = false;
    keyDown = false;
    keyUp = false;
    keyJump3 = false;
    keySwitch2 = false;
    keyUse2 = false;
    keyDownRight2 = false;
    keyDown3 = false;
    keyDownLeft2 = false;
    keyRight3 = false;
    keyJump2 = false;
    keyLeft3 = false;
    keyUpRight2 = false;
    keyUp3 = false;
    keyUpLeft2 = false;
    keyNextSlot = false;
    keyRight2 = false;
    keyLeft2 = false;
    keyDown2 = false;
    keyUp2 = false;
    // Level n loads resource "/" + (n+1) + ".MAP"; for example, currentLevel 0 reads /1.MAP.
    loadMap("/" + (currentLevel + 1) + ".MAP");
    // Particles are freed before spawnActors, which places ground items through spawnParticle and
    // needs free slots.
    for(int i = 0;i < 120;i++){
      particles[i].health = 0;
    }
    levelScore = 0;
    selectedSlot = 0;
    spawnActors();
    resetHud();
  }

  /**
   * Frees every actor, creates the player and restores carried stats, then converts the map's
   * spawn codes into actors and items.
   */
  public final void spawnActors(){
    byte actorSlot = 0;
    // Because every actor is freed first, the player's spawnActor call gets slot 0, so player and
    // currentCreature are 0 after a level start.
    for(int i = 0;i<90;i++){
      actors[i].health = 0;
    }
    currentCreature = player = spawnActor((byte)2,0);
    // initialHealth 0 marks a fresh start. Otherwise the carried maximums replace the rolled ones,
    // and health and mana start full.
    if(initialHealth != 0){
      actors[currentCreature].health = actors[currentCreature].maxHealth = initialHealth;
      actors[currentCreature].mana = actors[currentCreature].maxMana = initialMana;
      actors[currentCreature].speed = (byte)initialSpeed;
      actors[currentCreature].power = (byte)initialPower;
      for(loopCounter = 0;loopCounter < 9;loopCounter++){
        actors[currentCreature].inventory[loopCounter][0] = (byte)savedInventory[loopCounter][0];
        actors[currentCreature].inventory[loopCounter][1] = (byte)savedInventory[loopCounter][1];
      }
    }
    // Scans the map row by row. Codes 70..98 create actors, and codes 100..118 create items 40..58
    // (the code minus 60).
    for(int y = 0;y<mapHeight;y++){
      for(int x = 0;x<mapWidth;x++){
        switch(tiles[x][y]){
          // Code 70 is the player's start. The position set here is replaced further down by the
          // tile centre, because 70 lies in the 70..99 range.
          case 70:
            actorSlot = player;
            actors[player].x = x*16;
            actors[player].y = y*16;
            // Starting mana is 15 + 0..9, i.e. 15..24.
            actors[player].mana = (byte)(15 + randInt()%10);
            break;
          // Actor codes come in groups of three per kind and team: plain, double power and health,
          // or mana 20 + 10*level (20 at level 0, 40 at level 2). Codes 71..73 are kind 2 on team
          // 1 and 74..76 kind 2 on team 0; kind 0 uses 77..82 and kind 1 uses 83..88 in the same
          // pattern.
          case 71:
            actorSlot = spawnActor((byte)2,1);
            break;
          case 72:
            actorSlot = spawnActor((byte)2,1);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 73:
            actorSlot = spawnActor((byte)2,1);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 74:
            actorSlot = spawnActor((byte)2,0);
            break;
          case 75:
            actorSlot = spawnActor((byte)2,0);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 76:
            actorSlot = spawnActor((byte)2,0);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 77:
            actorSlot = spawnActor((byte)0,1);
            break;
          case 78:
            actorSlot = spawnActor((byte)0,1);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 79:
            actorSlot = spawnActor((byte)0,1);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 80:
            actorSlot = spawnActor((byte)0,0);
            break;
          case 81:
            actorSlot = spawnActor((byte)0,0);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 82:
            actorSlot = spawnActor((byte)0,0);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 83:
            actorSlot = spawnActor((byte)1,1);
            break;
          case 84:
            actorSlot = spawnActor((byte)1,1);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 85:
            actorSlot = spawnActor((byte)1,1);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 86:
            actorSlot = spawnActor((byte)1,0);
            break;
          case 87:
            actorSlot = spawnActor((byte)1,0);
            actors[actorSlot].power *=2;
            actors[actorSlot].health *=2;
            break;
          case 88:
            actorSlot = spawnActor((byte)1,0);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          // Codes 90..98 have no doubled variant. 90/91 are kind 3 with mana, 92/93 kind 4, 94/95
          // kind 6, 96 kind 5 and 97/98 kind 7; the first of each pair is team 1.
          case 90:
            actorSlot = spawnActor((byte)3,1);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 91:
            actorSlot = spawnActor((byte)3,0);
            actors[actorSlot].mana = 20+currentLevel*10;
            break;
          case 92:
            actorSlot = spawnActor((byte)4,1);
            // Sets each of the four tail points to the actor's position at this moment.
            for(byte b = 3;b>=0;b--)
            {
              actors[actorSlot].tail[b][0] = actors[actorSlot].x;
              actors[actorSlot].tail[b][1] = actors[actorSlot].y;
            }
            break;
          case 93:
            actorSlot = spawnActor((byte)4,0);
            for(byte b = 3;b>=0;b--)
            {
              actors[actorSlot].tail[b][0] = actors[actorSlot].x;
              actors[actorSlot].tail[b][1] = actors[actorSlot].y;
            }
            break;
          case 94:
            actorSlot = spawnActor((byte)6,1);
            break;
          case 95:
            actorSlot = spawnActor((byte)6,0);
            break;
          case 96:
            actorSlot = spawnActor((byte)5,1);
            break;
          case 97:
            actorSlot = spawnActor((byte)7,1);
            break;
          case 98:
            actorSlot = spawnActor((byte)7,0);
            break;

          // Tile 100+k places item 40+k. The particle slot index is kept in actorSlot for the
          // charge and position fix-up below.
          case 100:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)40,(byte)0);
            break;
          case 101:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)41,(byte)0);
            break;
          case 102:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)42,(byte)0);
            break;
          case 103:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)43,(byte)0);
            break;
          case 104:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)44,(byte)0);
            break;

          case 105:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)45,(byte)0);
            break;
          case 106:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)46,(byte)0);
            break;
          case 107:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)47,(byte)0);
            break;
          case 108:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)48,(byte)0);
            break;
          case 109:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)49,(byte)0);
            break;

          case 110:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)50,(byte)0);
            break;
          case 111:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)51,(byte)0);
            break;
          case 112:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)52,(byte)0);
            break;
          case 113:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)53,(byte)0);
            break;
          case 114:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)54,(byte)0);
            break;

          case 115:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)55,(byte)0);
            break;
          case 116:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)56,(byte)0);
            break;
          case 117:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)57,(byte)0);
            break;
          case 118:
            actorSlot = (byte)spawnParticle(x,y,0,(byte)58,(byte)0);
            break;

          default:
            break;
        }
        // Every actor code moves the spawned actor to the tile centre, x*16+8. The marker tile is
        // replaced by its left neighbour, with 41 becoming 42, so the marker is not drawn as
        // terrain.
        if(tiles[x][y] >= 70 && tiles[x][y] <= 99)
        {
          actors[actorSlot].x = x*16+8;
          actors[actorSlot].y = y*16+8;
          if(tiles[x-1][y] == 41)
            tiles[x][y] = 42;
          else
            tiles[x][y] = tiles[x-1][y];
        }
        // Items start with spawnParticle's 5..9 charges. Codes above 103 add 5, and codes 112 and
        // 113 add 5 more, so code 112 gives 15..19. The charge count passes into the inventory on
        // pickup.
        if(tiles[x][y] >= 100 && tiles[x][y] <= 125){
          if(tiles[x][y] > 103)
            particles[actorSlot].health = particles[actorSlot].health + 5;
          if(tiles[x][y] == 112 || tiles[x][y] == 113)
            particles[actorSlot].health = particles[actorSlot].health + 5;
          particles[actorSlot].x = x*16+8;
          particles[actorSlot].y = y*16+8;
          tiles[x][y] = tiles[x-1][y];
        }
      }
    }
  }

  /**
   * Takes the first free actor slot and rolls its stats from kind (0..7) and currentLevel, with
   * its team taken from side, then applies difficulty. Returns the slot, or 90 with nothing
   * changed when the pool is full.
   */
  public final byte spawnActor(byte kind, int side){
    Hitbox hitBox = new Hitbox();

    // The first slot with health 0 wins. 90 means the pool is full, and callers test the result
    // against 90 before using it.
    byte idx = 0;
    for(idx = 0;idx < 90;idx++){
      if(actors[idx].health == 0){
        break;
      }
    }
    if(idx == 90){
      return idx;
    }

    // Default position is 160,160 pixels; callers move the actor to its real spot afterwards.
    actors[idx].x = 10;
    actors[idx].y = 10;
    actors[idx].x *= 16;
    actors[idx].y *= 16;
    actors[idx].width = 24;
    actors[idx].height = 16;
    actors[idx].altitude = 0;
    hitBox.width = actors[idx].width;
    hitBox.height = actors[idx].height;
    hitBox.x = actors[idx].x;
    hitBox.y = actors[idx].y;
    actors[idx].dx = 0;
    actors[idx].dy = 0;
    actors[idx].moving = 0;
    actors[idx].tick = 0;
    actors[idx].kind = kind;
    actors[idx].team = (byte)side;
    actors[idx].spriteVariation = 1;
    actors[idx].xp = 0;
    // Kind 0 example at level 2: health 15 + 0..14, so 15..29; power 3 + 0..2; aggression 3.
    if(kind == 0){
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 3;
      actors[idx].health = actors[idx].maxHealth = (byte)(5 + 5*currentLevel + randInt()%(5 + 5*currentLevel));
      actors[idx].maxMana = (byte)10;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)3;
      actors[idx].speed = (byte)5;
      actors[idx].power = (byte)(1 + currentLevel + randInt()%(1 + currentLevel));
      actors[idx].spriteVariation = 2;
      actors[idx].aggression = (byte)(1 + currentLevel);
    }
    else if(kind == 1){
      // Kind 1 example at level 0: health 10 + 0..4 and power 2, because randInt()%1 is always 0.
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].health = actors[idx].maxHealth = (byte)(10 + 10*currentLevel + randInt()%(5 + 5*currentLevel));
      actors[idx].maxMana = (byte)10;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)2;
      actors[idx].drag = (byte)3;
      actors[idx].speed = (byte)6;
      actors[idx].power = (byte)(2 + currentLevel + randInt()%(1 + currentLevel));
      actors[idx].spriteVariation = 2;
      actors[idx].aggression = (byte)(1 + currentLevel);
    }
    else if(kind == 2){
      // Kind 2 has a smaller 10x10 box and drag 4. Its health is 10 + 10*level + 0..9, and its
      // aggression is 4..11 regardless of level.
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].health = actors[idx].maxHealth = (byte)(10 + 10*currentLevel + randInt()%10);
      actors[idx].maxMana = (byte)20;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)2;
      actors[idx].drag = (byte)4;
      actors[idx].speed = (byte)5;
      actors[idx].power = (byte)3;
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].aggression = (byte)(4 + randInt()%(8));
    }
    else if(kind == 3)
    {
      // Kinds 3..7 share a 10x10 box and start with a random xp of 0..currentLevel.
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].maxHealth = 20;
      actors[idx].health = 20;
      actors[idx].maxMana = (byte)20;
      actors[idx].mana = (byte)20;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)2;
      actors[idx].speed = (byte)4;
      actors[idx].power = (byte)(1 + currentLevel + randInt()%(1 + currentLevel));
      actors[idx].aggression = (byte)(4 + currentLevel + randInt()%(3));
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].xp = (byte)(randInt()%(1+currentLevel));
    }
    else if(kind == 4)
    {
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].maxHealth = 10;
      actors[idx].health = 20;
      actors[idx].maxMana = (byte)20;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)2;
      actors[idx].speed = (byte)6;
      actors[idx].power = (byte)(1 + currentLevel);
      actors[idx].aggression = (byte)(5 + currentLevel + randInt()%(3));
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].xp = (byte)(randInt()%(1+currentLevel));
    }
    else if(kind == 5)
    {
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].maxHealth = 100;
      actors[idx].health = 10;
      actors[idx].maxMana = (byte)100;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)2;
      actors[idx].speed = (byte)4;
      actors[idx].power = (byte)1;
      actors[idx].aggression = (byte)(2 + currentLevel + randInt()%(3));
      actors[idx].power = 5;
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].xp = (byte)(randInt()%(1+currentLevel));
    }
    else if(kind == 6)
    {
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].maxHealth = 100;
      actors[idx].health = 5+2*currentLevel;
      actors[idx].maxMana = (byte)100;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)2;
      actors[idx].speed = (byte)4;
      actors[idx].power = (byte)(3 + currentLevel + randInt()%(1 + currentLevel));
      actors[idx].aggression = (byte)(2 + currentLevel + randInt()%(3));
      actors[idx].power = 5;
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].xp = (byte)(randInt()%(1+currentLevel));
    }
    else if(kind == 7)
    {
      actors[idx].frames = (byte)4;
      actors[idx].tickLength = 2;
      actors[idx].maxHealth = 100;
      actors[idx].health = 10+2*currentLevel;
      actors[idx].maxMana = (byte)100;
      actors[idx].mana = (byte)0;
      actors[idx].friction = (byte)1;
      actors[idx].drag = (byte)2;
      actors[idx].speed = (byte)4;
      actors[idx].power = (byte)(1 + currentLevel);
      actors[idx].aggression = (byte)(2 + currentLevel + randInt()%(3));
      actors[idx].power = 1;
      actors[idx].spriteVariation = 2;
      actors[idx].width = (byte)10;
      actors[idx].height = (byte)10;
      actors[idx].xp = (byte)(randInt()%(1+currentLevel));
    }
    // Team 0 actors get 5 more aggression, which raises how often thinkActor steers them toward
    // the player.
    if(side == 0)
      actors[idx].aggression = (byte)(actors[idx].aggression+5);
    actors[idx].activeSpell = 0;
    actors[idx].spellTimer = 0;
    // Random facing 0..14. With spriteVariation 2, updatePhysics reads it as octant dir/2.
    actors[idx].dir = (byte)(randInt()%(15));
    actors[idx].boost = 0;
    actors[idx].creatureMass = (8);
    // New actors start with an empty inventory; only spawnActors restores one, and only for the
    // player.
    for(loopCounter = 0;loopCounter < 9;loopCounter++){
      actors[idx].inventory[loopCounter][0] = 0;
      actors[idx].inventory[loopCounter][1] = 0;
    }
    // Difficulty multiplies power after all kind rules, so it applies to the player and team 0
    // summons as well.
    if(GameScreen.difficulty == 2){
      actors[idx].power 	*= 2;
    }else if(GameScreen.difficulty == 3){
      actors[idx].power 	*= 3;
    }
    // The inventory loop above ran on the shared loopCounter, which is left at 0 whatever a caller
    // had in it.
    loopCounter = 0;
    return idx;
  }

  /**
   * Converts world to screen x by subtracting the camera; toScreenY does the same for y.
   */
  public final int toScreenX(int i){
    return i - cameraX;
  }

  public final int toScreenY(int i){
    return i - cameraY;
  }

  /**
   * Centres the camera on player, less parent.centerX/centerY. With loop 0 it moves halfway to the
   * target each call (from 100 toward 140 it goes to 120); otherwise it jumps straight there. It
   * then clamps to the map.
   */
  public final void updateCamera(int loop){
    if(loop == 0){
      cameraX = (cameraX + actors[player].x-parent.centerX)/2;
      cameraY = (cameraY + actors[player].y-parent.centerY)/2;
    }
    else
    {
      cameraX = actors[player].x-parent.centerX;
      cameraY = actors[player].y-parent.centerY;
    }
    if(cameraX<0)
      cameraX = 0;
    // The upper bound is the map width in pixels minus the view; 120 tiles and a 128 px view give
    // 1792.
    if(cameraX>(mapWidth<<4) - viewWidth)
      cameraX = (mapWidth<<4) - viewWidth;
    if(cameraY<0)
      cameraY = 0;
    if(cameraY>(mapHeight<<4) - viewHeight)
      cameraY = (mapHeight<<4) - viewHeight;
  }

  /**
   * Draws the visible tile window in two layers chosen by loop. Loop 0 paints the ground; any
   * other value paints trees and walls and lets lava tiles emit effects.
   */
  public final void drawTiles(Graphics g, int loop){
    int tileX = cameraX>>4;
    int tileY = cameraY>>4;
    // Window example: cameraX 37 gives tileX 2 and a pixel shift of 5. With a 128 px view, w = 2 +
    // 8 + 1 = 11, so columns 2..10 cover the shifted view. Rows use tileY + viewHeight/16, plus
    // one when the height is not a multiple of 16. Both bounds are clamped to the map size.
    int w = tileX+(viewWidth>>4)+1;
    int h = tileY+(viewHeight>>4)+1 - 1;
    if(viewWidth%16 != 0)
    {	w++;  }
    if(viewHeight%16 != 0)
    {	h++;  }
    int x = cameraX - (tileX<<4);
    int y = cameraY - (tileY<<4);
    if(w > mapWidth)
      w = mapWidth;
    if(h > mapHeight)
      h = mapHeight;
    for(int j = tileY; j < h; j++)
    {
      for(int i = tileX; i < w; i++)
      {
        byte type = tiles[i][j];
        if(loop == 0)
        {
          // Pass 0 paints tree codes 40..46 as grass code 1 and skips walls 52..55 and 59
          // entirely, leaving all of them to the pass with loop not 0.
          if( !(type >= 40 && type <= 46) )
          {
            if((type<52 || type>55) && type!=59)
              drawSprite(g,tileImages[type],((i-tileX)<<4)-x,((j-tileY)<<4)-y,Graphics.TOP|Graphics.LEFT);
          }
          else
            drawSprite(g,tileImages[1],((i-tileX)<<4)-x,((j-tileY)<<4)-y,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
          if( (type >= 40 && type <= 46) || (type>=52&&type<=55) || type==59)
          {
            drawSprite(g,tileImages[type],((i-tileX)<<4)-x,((j-tileY)<<4)-y,Graphics.TOP|Graphics.LEFT);
          }
          else
          {
            // lava tiles give off smoke and flames
            if(type == 24)
              if(Math.abs(tick +(j*10)+(i*10))%50 > 15)
              {
                // The phase (tick + 10*i + 10*j) % 50 differs per tile. Each visible lava tile
                // emits smoke and flame on 34 of every 50 ticks, out of step with its neighbours.
                spawnEffect(6,(i<<4) + 4 + randInt()%8, (j<<4) + randInt()%8,  0,-1,-1, 12, 1, 2, 6, 2);
                spawnEffect(7,(i<<4) + 6 + randInt()%4, (j<<4) + 6 + randInt()%4, 0,-1,-1, 4, 1, 2, 4, 1);
              }
          }
        }
      }
    }
  }

  /**
   * Hands control to the next live team 0 actor of kind 0..2 near the controlled one. It searches
   * upward from currentCreature+1, then from 0. On success it sets both player and currentCreature
   * and returns 1; otherwise it returns 0 with nothing changed.
   */
  public final int selectNearbyTarget(){
    for(byte b = (byte)(currentCreature+1);b<90; b++){
      if(actors[b].health>0 && actors[b].team == 0 && actors[b].kind<=2){
        // Distance is measured against the candidate's x less half its width, compared with the
        // view's half-size, so only actors roughly on screen qualify.
        if( Math.abs(actors[currentCreature].x - (actors[b].x - (actors[b].width/2))) < parent.centerX ){
          if( Math.abs(actors[currentCreature].y - (actors[b].y - (actors[b].height/2))) < parent.centerY ){
            player = b;
            currentCreature = b;
            parent.sound.stop();
            parent.sound.play(11);
            return 1;
          }
        }
      }
    }
    // The second pass wraps to the start. It also reaches currentCreature itself, which can be
    // chosen again if still alive.
    for(byte b = 0;b<90; b++){
      if(actors[b].health>0 && actors[b].team == 0 && actors[b].kind<=2){
        if( Math.abs(actors[currentCreature].x - (actors[b].x - (actors[b].width/2))) < parent.centerX ){
          if( Math.abs(actors[currentCreature].y - (actors[b].y - (actors[b].height/2))) < parent.centerY ){
            player = b;
            currentCreature = b;
            parent.sound.stop();
            parent.sound.play(11);
            return 1;
          }
        }
      }
    }
    return 0;
  }

  public final void drawSprite(Graphics g, Image img, int x, int y, int anchor){
    g.drawImage(img, x, y, anchor);
  }

  /**
   * Turns the input flags into actions for the controlled actor: slot cycling, control switching,
   * stat menu choices, jumping, dropping items, facing, and item use or melee.
   */
  public final void updatePlayer(Object o){
    // moving is cleared on every call and set again only by a direction key, so releasing the keys
    // stops acceleration in updatePhysics.
    actors[currentCreature].moving = 0;
    if(keyNextSlot){
      selectedSlot++;
      if(selectedSlot >= 9){
        selectedSlot = 0;
      }
    }
    if(keySwitch){
      if(menuSelection == 0)
        selectNearbyTarget();
      keySwitch = false;
    }
    // Jump or fire does one of three things: confirm the stat menu choice, jump when the selected
    // slot is empty, or drop the selected item.
    if(keyJump||keyJump2||keyJump3||keyFire){
      if(menuSelection>0)
      {
        // Each raise checks a cap before adding: maxHealth 110 may rise to 120, but 120 may not
        // rise. At a cap the method returns at once, so the menu stays open and the flag clearing
        // at the end is skipped for this call.
        if(menuSelection==1)
        {
          if(actors[currentCreature].maxHealth<=110)
            actors[currentCreature].maxHealth += 10;
          else
            return;
        }
        if(menuSelection==2)
        {
          if(actors[currentCreature].maxMana<=110)
            actors[currentCreature].maxMana += 10;
          else
            return;
        }
        if(menuSelection==3)
        {
          if(actors[currentCreature].power<=18)
            actors[currentCreature].power += 2;
          else
            return;
        }
        if(menuSelection==4)
        {
          if(actors[currentCreature].speed<=9)
            actors[currentCreature].speed += 1;
          else
            return;
        }
        menuSelection=0;
        parent.sound.stop();
        parent.sound.play(8);
        keyJump = false;
      }
      else if(actors[currentCreature].inventory[selectedSlot][0] == 0){
        // A jump starts only on the ground, with velocity 2 + speed/2. For speed 5 that is 4,
        // which updatePhysics turns into altitudes 3, 5, 6, 6, 5, 3, 0.
        if(actors[currentCreature].altitude == 0){
          parent.sound.stop();
          parent.sound.play(15);
          actors[currentCreature].velocity = (byte)(2 + actors[currentCreature].speed/2);
          // Also steps the walk animation by one frame's worth of ticks, wrapping when it passes
          // the last frame.
          actors[currentCreature].tick += actors[currentCreature].tickLength;
          if(actors[currentCreature].tick >= actors[currentCreature].frames*actors[currentCreature].tickLength-1){
            actors[currentCreature].tick -= actors[currentCreature].frames*actors[currentCreature].tickLength;
          }
        }
      }
      else if(tiles[(actors[currentCreature].x + 4)>>4][(actors[currentCreature].y + 16)>>4] < 40){
        // drop the selected item on the ground
        byte idx = (byte)spawnParticle(actors[currentCreature].x,actors[currentCreature].y+16,0, actors[currentCreature].inventory[selectedSlot][0],(byte)0);
        if(idx<120){
          particles[idx].health = actors[currentCreature].inventory[selectedSlot][1];
          actors[currentCreature].inventory[selectedSlot][0] = 0;
          parent.sound.stop();
          parent.sound.play(12);
        }
      }
    }
    if(keyUp || keyNum2 || keyUp2 || keyUp3){
      // The menu moves only when tick % 4 is 0, so a held key steps once every four ticks.
      // Stepping up from 1 wraps to 4.
      if(menuSelection>0 && tick%4 == 0)
      {
        menuSelection--;
        if(menuSelection == 0){
          menuSelection = 4;
        }
        parent.sound.stop();
        parent.sound.play(11);
      }
      // dir uses a 16-step scale: 0, 4, 8 and 12 for the up, right, down and left keys. When
      // several keys are held, later checks override earlier ones.
      actors[currentCreature].dir = 0;
      actors[currentCreature].moving = 1;
    }
    if(keyRight || keyNum6 || keyRight2 || keyRight3)
    {
      actors[currentCreature].dir = 4;
      actors[currentCreature].moving = 1;
    }
    if(keyDown || keyNum8 || keyDown2 || keyDown3){
      if(menuSelection>0)
      {
        if(tick%4 == 0){
          menuSelection++;
          if(menuSelection == 5){
            menuSelection = 1;
          }
        }
        parent.sound.stop();
        parent.sound.play(11);
      }
      actors[currentCreature].dir = 8;
      actors[currentCreature].moving = 1;
    }

    if(keyLeft || keyNum4 || keyLeft2 || keyLeft3){
      actors[currentCreature].dir = 12;
      actors[currentCreature].moving = 1;
    }
    // Only kinds 2 and 3 get the diagonal values 2, 6, 10 and 14. These checks come last, so a
    // diagonal overrides the single-axis dir set above.
    if(actors[currentCreature].kind == 2 || actors[currentCreature].kind == 3){
      if(keyUpRight||(keyNum2&&keyNum6)||(keyUp&&keyRight)||keyUpRight2||(keyUp3&&keyRight3)||(keyUp2&&keyRight2)){
        actors[currentCreature].dir = 2;
        actors[currentCreature].moving = 1;
      }

      if(keyDownRight||((keyNum8||keyJump)&&keyNum6)||(keyDown&&keyRight)||keyDownRight2||((keyDown3||keyJump2)&&keyRight3)||(keyDown2&&keyRight2)){
        actors[currentCreature].dir = 6;
        actors[currentCreature].moving = 1;
      }

      if(keyDownLeft||((keyNum8||keyJump)&&keyNum4)||(keyDown&&keyLeft)||keyDownLeft2||((keyDown3||keyJump2)&&keyLeft3)||(keyDown2&&keyLeft2)){
        actors[currentCreature].dir = 10;
        actors[currentCreature].moving = 1;
      }

      if(keyUpLeft||(keyNum2&&keyNum4)||(keyUp&&keyLeft)||keyUpLeft2||(keyUp3&&keyLeft3)||(keyUp2&&keyLeft2)){
        actors[currentCreature].dir = 14;
        actors[currentCreature].moving = 1;
      }
    }
    // With no item selected, or item 58, the use key sets attacking for melee. Any other item acts
    // only when attackTime is 0, which throttles repeated use.
    if(!keyUse && !keyUse2){
      actors[currentCreature].attacking = 0;
    }
    else if(actors[currentCreature].inventory[selectedSlot][0] != 0 && actors[currentCreature].inventory[selectedSlot][0] != 58){
      // attackTime starts at 8, 1 or 20 depending on kind. updateActorStatus fires a wand shot
      // after one countdown step, e.g. from 8 to 7 for kind 2.
      if(actors[currentCreature].attackTime == 0){
        if(actors[currentCreature].kind == 2)
          actors[currentCreature].attackTime = 8;
        else if(actors[currentCreature].kind == 1)
          actors[currentCreature].attackTime = 1;
        else if(actors[currentCreature].kind == 0)
          actors[currentCreature].attackTime = 20;
        // A potion adds 25, clamped to the maximum. The count drops by one and the slot empties at
        // 0; every charged item below follows the same rule.
        if(actors[currentCreature].inventory[selectedSlot][0]==40){
          actors[currentCreature].health += 25;
          actors[currentCreature].inventory[selectedSlot][1]--;
          parent.sound.stop();
          parent.sound.play(8);
          if(actors[currentCreature].inventory[selectedSlot][1]==0){
            actors[currentCreature].inventory[selectedSlot][0] = 0;
          }
          if(actors[currentCreature].health>actors[currentCreature].maxHealth)
          {
            actors[currentCreature].health = actors[currentCreature].maxHealth;
          }
          actors[currentCreature].attackTime--;
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==41){
          actors[currentCreature].mana += 25;
          actors[currentCreature].inventory[selectedSlot][1]--;
          parent.sound.stop();
          parent.sound.play(8);
          if(actors[currentCreature].inventory[selectedSlot][1]==0){
            actors[currentCreature].inventory[selectedSlot][0] = 0;
          }
          if(actors[currentCreature].mana>actors[currentCreature].maxMana)
          {
            actors[currentCreature].mana = actors[currentCreature].maxMana;
          }
          actors[currentCreature].attackTime--;
        }
        else if(actors[currentCreature].inventory[selectedSlot][0] == 54)
        {
          // Item 54 is consumed whole and opens the stat menu at its first option.
          actors[currentCreature].inventory[selectedSlot][0] = 0;
          menuSelection = 1;
          actors[currentCreature].attackTime--;
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==48){
          // Spells spend mana and set activeSpell with a timer that updateAll counts down. Costs
          // and tests differ: 48 needs at least 4, 49 at least 8, 53 at least 20, 50 more than 15,
          // and 56 more than 5.
          if(actors[currentCreature].mana>=4)
          {
            actors[currentCreature].activeSpell = 48;
            actors[currentCreature].spellTimer = 200;
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            parent.sound.stop();
            parent.sound.play(5);
            actors[currentCreature].mana -= 4;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==49){
          if(actors[currentCreature].mana>=8)
          {
            actors[currentCreature].activeSpell = 49;
            actors[currentCreature].spellTimer = 200;
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            actors[currentCreature].mana -= 8;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==53){
          if(actors[currentCreature].mana>=20)
          {
            actors[currentCreature].activeSpell = 53;
            actors[currentCreature].spellTimer = 150;
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            actors[currentCreature].mana -= 20;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==50){
          if(actors[currentCreature].mana>15)
          {
            actors[currentCreature].activeSpell = 50;
            actors[currentCreature].spellTimer = 200;
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            actors[currentCreature].mana -= 15;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==42){
          // Item 42 costs no mana. While its timer runs, damageActor reduces any damage to 0.
          actors[currentCreature].activeSpell = 42;
          actors[currentCreature].spellTimer = 200;
          actors[currentCreature].inventory[selectedSlot][1]--;
          parent.sound.stop();
          parent.sound.play(8);
          if(actors[currentCreature].inventory[selectedSlot][1]==0){
            actors[currentCreature].inventory[selectedSlot][0] = 0;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==56){
          if(actors[currentCreature].mana>5)
          {
            actors[currentCreature].activeSpell = 56;
            actors[currentCreature].spellTimer = 200;
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            actors[currentCreature].mana -= 5;
            parent.sound.stop();
            parent.sound.play(16);
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==45){
          if(actors[currentCreature].mana>5)
          {
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            // Summons join team 0 two pixels above the caster: kind 6 here, kinds 4 and 5 for
            // items 46 and 47.
            byte summoned = spawnActor((byte)6,0);
            if(summoned<90){
              actors[summoned].x = actors[currentCreature].x;
              actors[summoned].y = actors[currentCreature].y-2;
            }
            actors[currentCreature].mana -= 5;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==46)
        {
          if(actors[currentCreature].mana>10)
          {
            actors[currentCreature].inventory[selectedSlot][1]--;
            if(actors[currentCreature].inventory[selectedSlot][1]==0){
              actors[currentCreature].inventory[selectedSlot][0] = 0;
            }
            byte summoned = spawnActor((byte)4,0);
            if(summoned<90){
              actors[summoned].x = actors[currentCreature].x;
              actors[summoned].y = actors[currentCreature].y-2;
              // A summoned kind 4 gets all four tail points at (x+16, y+32).
              for(loopCounter = 3;loopCounter>=0;loopCounter--)
              {
                actors[summoned].tail[loopCounter][0] = actors[summoned].x+16;
                actors[summoned].tail[loopCounter][1] = actors[summoned].y+32;
              }
            }
            actors[currentCreature].mana -= 10;
          }
        }
        else if(actors[currentCreature].inventory[selectedSlot][0]==47 && actors[currentCreature].mana>8)
        {
          actors[currentCreature].inventory[selectedSlot][1]--;
          if(actors[currentCreature].inventory[selectedSlot][1]==0){
            actors[currentCreature].inventory[selectedSlot][0] = 0;
          }
          byte summoned = spawnActor((byte)5,0);
          if(summoned<90){
            actors[summoned].x = actors[currentCreature].x;
            actors[summoned].y = actors[currentCreature].y-2;
          }
          actors[currentCreature].mana -= 8;
        }
      }
    }
    else
    {
      actors[currentCreature].attacking = 1;
    }
    // One-update flags are cleared here, after every read. The unsuffixed flags are left to their
    // own handlers.
    keyJump3 = false;
    keySwitch2 = false;
    keyUse2 = false;
    keyDownRight2 = false;
    keyDown3 = false;
    keyDownLeft2 = false;
    keyRight3 = false;
    keyJump2 = false;
    keyLeft3 = false;
    keyUpRight2 = false;
    keyUp3 = false;
    keyUpLeft2 = false;
    keyNextSlot = false;
    keyRight2 = false;
    keyLeft2 = false;
    keyDown2 = false;
    keyUp2 = false;
  }

  /**
   * Advances one actor or particle by a step: animation tick, acceleration toward its facing,
   * speed clamp, friction, vertical boost, jump arc and map bounds. moveActorWithCollision also
   * calls it for probe moves, which it then undoes.
   */
  public final void updatePhysics(Actor actor,byte mtX,byte mtY, int i)
  {
    if(actor.moving!=0)
    {
      actor.tick++;
      if(actor.tick>=actor.frames*actor.tickLength)
        actor.tick = 0;
      // dir / spriteVariation gives the octant: 0 up, 1 up-right, 2 right, and so on clockwise to
      // 7 up-left, in y-down pixels. mtX and mtY gate acceleration per axis but leave existing
      // speed alone. drag is the acceleration per step.
      switch(actor.dir/actor.spriteVariation)
      {
        case 0:
          if(mtY==1)
            actor.dy-= actor.drag*actor.moving;
          break;
        case 1:
          if(mtX==1)
            actor.dx+= actor.drag*actor.moving;
          if(mtY==1)
            actor.dy-= actor.drag*actor.moving;
          break;
        case 2:
          if(mtX==1)
            actor.dx+= actor.drag*actor.moving;
          break;
        case 3:
          if(mtX==1)
            actor.dx+= actor.drag*actor.moving;
          if(mtY==1)
            actor.dy+= actor.drag*actor.moving;
          break;
        case 4:
          if(mtY==1)
            actor.dy+= actor.drag*actor.moving;
          break;
        case 5:
          if(mtX==1)
            actor.dx-= actor.drag*actor.moving;
          if(mtY==1)
            actor.dy+= actor.drag*actor.moving;
          break;
        case 6:
          if(mtX==1)
            actor.dx-= actor.drag*actor.moving;
          break;
        case 7:
          if(mtX==1)
            actor.dx-= actor.drag*actor.moving;
          if(mtY==1)
            actor.dy-= actor.drag*actor.moving;
          break;
      }
      // Each axis is clamped separately, so a diagonal can reach speed on both axes. With drag 4
      // and speed 5, dx goes 4, then 5.
      byte s = actor.speed;
      if(actor.dx>s)
        actor.dx = s;
      if(actor.dy>s)
        actor.dy = s;
      if(actor.dx<-s)
        actor.dx = (byte)-s;
      if(actor.dy<-s)
        actor.dy = (byte)-s;
    }
    // Friction runs only on even ticks, pulling each axis toward 0 without crossing it.
    if(tick%2 == 0)
    {
      if(actor.dx > 0)
      {
        actor.dx-= actor.friction;
        if(actor.dx<0)
          actor.dx = 0;
      }
      if(actor.dx < 0)
      {
        actor.dx+= actor.friction;
        if(actor.dx>0)
          actor.dx = 0;
      }
      if(actor.dy > 0)
      {
        actor.dy-= actor.friction;
        if(actor.dy<0)
          actor.dy = 0;
      }
      if(actor.dy < 0)
      {
        actor.dy+= actor.friction;
        if(actor.dy>0)
          actor.dy = 0;
      }
    }
    // boost adds a constant vertical push. An effect with dy -1, drag 1, speed 2 and boost -1
    // settles at dy -3, rising 3 px per call.
    actor.dy+=actor.boost;
    // Velocity falls by one per call and altitude follows it. Going below 0 resets both to 0,
    // which ends a jump.
    actor.velocity-=1;
    actor.x+= actor.dx;
    actor.y+= actor.dy;
    actor.altitude+= actor.velocity;

    // Kinds 0 and 1 are stopped one tile further from the right and bottom edges than other kinds
    // and particles. Everything keeps y at 16 or more and x at 1 or more.
    if(actor.kind<2)
    {
      if(actor.x>(mapWidth-2)<<4)
      {
        actor.x = (mapWidth-2)<<4;
        actor.dx = 0;
      }
      else if(actor.x<=1)
      {
        actor.x = 1;
        actor.dx = 0;
      }
      if(actor.y>(mapHeight-2)<<4)
      {
        actor.y = (mapHeight-2)<<4;
        actor.dy = 0;
      }
      else if(actor.y<=16)
      {
        actor.y = 16;
        actor.dy = 0;
      }
    }
    else
    {
      if(actor.x>(mapWidth-1)<<4)
      {
        actor.x = (mapWidth-1)<<4;
        actor.dx = 0;
      }
      else if(actor.x<=1)
      {
        actor.x = 1;
        actor.dx = 0;
      }
      if(actor.y>(mapHeight-1)<<4)
      {
        actor.y = (mapHeight-1)<<4;
        actor.dy = 0;
      }
      else if(actor.y<=16)
      {
        actor.y = 16;
        actor.dy = 0;
      }
    }
    if(actor.altitude<0){
      actor.velocity = 0;
      actor.altitude = 0;
    }

  }

  /**
   * Counts attackTime down and fires a projectile at the kind's trigger value. updateAll calls it
   * only while attackTime is positive.
   */
  public final void updateActorStatus(byte i)
  {
    actors[i].attackTime--;
    // Each trigger is one step below the kind's start value (8, 1, 20 and 12 for kinds 2, 1, 0 and
    // 3), so each attack fires once.
    if( (actors[i].kind==2&&actors[i].attackTime==7) || (actors[i].kind==1&&actors[i].attackTime==0) || (actors[i].kind==0&&actors[i].attackTime==19) || (actors[i].kind==3&&actors[i].attackTime==11))
    {
      // The controlled actor shoots only with wand 51 (variant 0) or wand 52 (variant 1) selected.
      // Other actors shoot whenever they have mana.
      if(i==currentCreature)
      {
        if(actors[i].inventory[selectedSlot][0]==51)
        {
          if(fireProjectile(i,0)==1)
          {
            parent.sound.stop();
            parent.sound.play(2);
          }
        }
        else if(actors[i].inventory[selectedSlot][0]==52)
        {
          if(fireProjectile(i,1)==1)
          {
            parent.sound.stop();
            parent.sound.play(14);
          }
        }
      }
      else
      {
        if(actors[i].mana>0)
        {
          if(actors[i].kind==3 || actors[i].kind==2)
          {
            if(fireProjectile(i,1)==1)
            {
              parent.sound.stop();
              parent.sound.play(2);
            }
          }
          else if(actors[i].kind==0 || actors[i].kind==1)
          {
            if(fireProjectile(i,0)==1)
            {
              parent.sound.stop();
              parent.sound.play(2);
            }
          }
        }
      }
    }
  }

  /**
   * Launches a shot of kind 10 + facing from actor i when it has more than 5 mana, spending 5 mana
   * on success. Returns 1 if a particle was spawned, else 0.
   */
  public final int fireProjectile(byte i,int facing)
  {
    int shot = 120;
    if(actors[i].mana>5)
    {
      if( actors[i].kind<=1)
      {
        // Kinds 0 and 1 launch 10 px above their position, other kinds 1 px. The shot's direction
        // is dir/2, an octant for the particle's spriteVariation of 1.
        shot = spawnParticle(actors[i].x+(randInt()%2),actors[i].y-10-(randInt()%2),actors[i].dir/2, (byte)(10+facing), (byte)7);
      }
      else
      {
        shot = spawnParticle(actors[i].x+(randInt()%2),actors[i].y-1-(randInt()%2),actors[i].dir/2, (byte)(10+facing), (byte)7);
      }
      // The controlled actor's selected slot loses one charge, emptying at 0.
      if(i == currentCreature)
      {
        actors[currentCreature].inventory[selectedSlot][1]--;
        if(actors[currentCreature].inventory[selectedSlot][1]==0)
        {
          actors[currentCreature].inventory[selectedSlot][0] = 0;
        }
      }
      if(shot<120)
      {
        particles[shot].team = actors[i].team;
        // xp stores the shooter's index so checkEffectHit can credit the damage to it.
        particles[shot].xp = i;
        int xp = actors[i].xp/8;
        particles[shot].drag = 2;
        particles[shot].speed = 6;
        particles[shot].friction = 0;
        // Damage is 2..5 plus the shooter's power. Lifetime is 8 + creatureMass + 2*(xp/8); mass 8
        // and xp 20 give 20 ticks.
        particles[shot].power = (byte)(2+randInt()%4 + actors[i].power);
        particles[shot].health = 8 + actors[i].creatureMass + (xp*2);
        particles[shot].altitude = 6;
        particles[shot].boost = (byte)1;
        particles[shot].width = 6;
        particles[shot].height = 6;
        particles[shot].frames = (byte)0;
        particles[shot].tickLength = (byte)1;
        particles[shot].boost = (byte)0;
        actors[i].mana-=5;
        return 1;
      }
    }
    return 0;
  }

  /**
   * Plays the attack animation. The tick advances here while standing, and updatePhysics advances
   * it while moving. The attack ends when the tick reaches the last frame.
   */
  public final void animateActor(byte i)
  {
    if(actors[i].moving==0)
    {
      actors[i].tick++;
    }
    // For example, 4 frames at tickLength 2 end the attack when the tick reaches 7.
    if(actors[i].tick>=actors[i].frames*actors[i].tickLength-1)
    {
      actors[i].attacking = 0;
      actors[i].tick = 0;
    }
  }

  /**
   * AI for one actor that is not under control. It rolls with randInt for a chance to steer toward
   * the player, random wandering and stops, hops, spells, summons and attack starts.
   */
  public final void thinkActor(byte i)
  {
    int hidden = 0;
    // The chance to steer toward the player is aggression/40 per call; aggression 8 gives 20%. Any
    // item 43 in the player's inventory cancels it.
    if(randInt()%40<actors[i].aggression)
    {
      for(int a = 0;a<9;a++)
      {
        if(actors[player].inventory[a][0]==43)
        {
          hidden = 1;
        }
      }
      if(hidden==0)
      {
        actors[i].dir = 0;
        // The target is offset past the player, by height+4 on the far side vertically and by
        // width+4 to the right when the player's dir is below 8, else to the left. Player at
        // (200,200), size 10, dir 4, seen from (150,150) gives (214,214).
        int targetX = actors[player].x;
        int targetY = actors[player].y;
        if(actors[player].y>actors[i].y)
        {
          targetY = targetY + (actors[player].height + 4);
        }
        else
        {
          targetY = targetY - (actors[player].height + 4);
        }
        if(actors[player].dir<8)
        {
          targetX = targetX + (actors[player].width + 4);
        }
        else
        {
          targetX = targetX - (actors[player].width + 4);
        }
        // dir 0 also means "not chosen yet". Octants 1, 3, 5 and 7 apply when both axes differ;
        // otherwise 2, 6 or 4 for a single axis, or 0.
        if(actors[i].x<targetX && actors[i].y<targetY)
        {
          actors[i].dir = 3;
        }
        else if(actors[i].x>targetX && actors[i].y<targetY)
        {
          actors[i].dir = 5;
        }
        else if(actors[i].x<targetX && actors[i].y>targetY)
        {
          actors[i].dir = 1;
        }
        else if(actors[i].x>targetX && actors[i].y>targetY)
        {
          actors[i].dir = 7;
        }
        if(actors[i].dir == 0)
        {
          if(actors[i].x<targetX)
          {
            actors[i].dir = 2;
          }
          else if(actors[i].x>targetX)
          {
            actors[i].dir = 6;
          }
          else if(actors[i].y<targetY)
          {
            actors[i].dir = 4;
          }
          else if(actors[i].y>targetY)
          {
            actors[i].dir = 0;
          }
        }
        // badly hurt enemies run away
        if(actors[i].health<actors[i].maxHealth/6 && actors[i].team!=0)
        {
          // Below a sixth of maxHealth (under 5 of 30, say), a non-team-0 actor reverses its
          // octant by adding 4 modulo 8.
          actors[i].dir = (byte)((actors[i].dir+4)%8);
        }

        // Doubling the octant gives the 16-step dir that updatePhysics divides by spriteVariation
        // 2; octant 3 becomes 6.
        actors[i].dir = (byte) (actors[i].dir*2);
        if(actors[i].dir>15)
        {
          actors[i].dir = 15;
        }
        if(actors[i].dir<0)
        {
          actors[i].dir = 0;
        }
        actors[i].moving = 1;
      }
    }
    // Random wandering: kinds 2 and up roll 1 in 20 first. If that roll fails, or the kind is
    // below 2, a 1-in-10 roll follows. The new dir is even, 0..14.
    if(randInt()%20 == 1 && actors[i].kind>=2)
    {
      actors[i].dir = (byte)((byte)(randInt()%8)*2);
      actors[i].moving = 1;
    }
    else if(randInt()%10 == 1)
    {
      actors[i].dir = (byte)((byte)(randInt()%8)*2);
      actors[i].moving = 1;
    }
    // Team 0 followers other than kind 4 sometimes halt when the controlled actor stands still and
    // no enemy was drawn last frame.
    if(actors[i].team==0 && actors[currentCreature].moving==0 && visibleEnemies==0 && actors[i].kind!=4 && randInt()%5==1)
    {
      actors[i].moving = 0;
    }
    if(randInt()%50==1)
    {
      actors[i].velocity = (byte)(2+randInt()%4);
    }
    // Actors with mana, except kind 3, randomly start spells (1 in 180 per roll) lasting 50 +
    // 20*level + 0..59 ticks, e.g. 70..129 at level 1. Kinds 0 and 1 may summon currentLevel+1
    // helpers, always on team 1.
    if(actors[i].mana > 0 && actors[i].kind!=3)
    {
      if(randInt()%180 == 1)
      {
        actors[i].activeSpell = (byte)(48+(randInt()%3));
        actors[i].spellTimer = 50 + currentLevel*20 + randInt()%60;
      }
      if(randInt()%180 == 1)
      {
        actors[i].activeSpell = 42;
        actors[i].spellTimer = 50 + currentLevel*20 + randInt()%60;
      }
      if(randInt()%180 == 1)
      {
        actors[i].activeSpell = 50;
        actors[i].spellTimer = 50 + currentLevel*20 + randInt()%60;
      }
      if(randInt()%180 == 1)
      {
        actors[i].activeSpell = 49;
        actors[i].spellTimer = 50 + currentLevel*20 + randInt()%60;
      }
      if(actors[i].kind==0 && randInt()%460==1)
      {
        for(int a = 0;a<currentLevel+1;a++)
        {
          byte summoned = spawnActor((byte)7,1);
          if(summoned<90)
          {
            actors[summoned].x = actors[i].x;
            actors[summoned].y = actors[i].y-2;
          }
        }
      }
      if(actors[i].kind==1 && randInt()%260==1)
      {
        for(int a = 0;a<currentLevel+1;a++)
        {
          byte summoned = spawnActor((byte)(3+randInt()%4),1);
          if(summoned<90)
          {
            actors[summoned].x = actors[i].x;
            actors[summoned].y = actors[i].y-2;
          }
        }
      }
      if(actors[i].kind==1 && randInt()%260==1)
      {
        for(int a = 0;a<currentLevel+1;a++)
        {
          byte summoned = spawnActor((byte)6,1);
          if(summoned<90)
          {
            actors[summoned].x = actors[i].x;
            actors[summoned].y = actors[i].y-2;
          }
        }
      }
      // A 1-in-100 chance to start a shot or swing when an enemy was drawn last frame. The start
      // values match the triggers in updateActorStatus.
      if(randInt()%100 == 1 && visibleEnemies>0)
      {
        if(actors[i].kind==3)
        {
          actors[i].attackTime = 12;
        }
        else if(actors[i].kind==2)
        {
          actors[i].attackTime = 8;
        }
        else if(actors[i].kind==1)
        {
          actors[i].attackTime = 1;
        }
        else if(actors[i].kind==0)
        {
          actors[i].attackTime = 20;
        }
      }
    }
    if(randInt()%10 == 1)
    {
      actors[i].attacking = 1;
    }
    if(randInt()%40 == 1)
    {
      actors[i].moving = 0;
    }
    // Another start chance of aggression/280, only while the controlled actor's attackTime is 0
    // and an enemy is visible. Kind 3 waits until level 1.
    if(randInt()%280<actors[i].aggression && actors[currentCreature].attackTime==0 && visibleEnemies>0)
    {
      if(actors[i].kind==3)
      {
        if(currentLevel>0)
          actors[i].attackTime = 12;
      }
      else if(actors[i].kind==2)
      {
        actors[i].attackTime = 8;
      }
      else if(actors[i].kind==1)
      {
        actors[i].attackTime = 1;
      }
      else if(actors[i].kind==0)
      {
        actors[i].attackTime = 20;
      }
    }
  }

  /**
   * Spawns a particle and overwrites its motion, lifetime and animation fields; returns the slot,
   * or 120 when the pool is full. spawnParticle sets dir 0, so effects accelerate upward by drag
   * each update, offset by boost. Blood with drag 1 and boost 2 gains 1 px of downward speed per
   * update.
   */
  public final int spawnEffect(int type,int x,int y,int dx,int dy,int boost,int health,int drag,int speed,int frames, int tickLength)
  {
    int i = spawnParticle(x,y,0, (byte)type,(byte)drag);
    if(i<120)
    {
      particles[i].kind = (byte)type;
      particles[i].dx = (byte)dx;
      particles[i].dy = (byte)dy;
      particles[i].boost = (byte)boost;
      particles[i].health = (byte)health;
      particles[i].drag = (byte)drag;
      particles[i].speed = (byte)speed;
      particles[i].frames = (byte)frames;
      particles[i].tickLength = (byte)tickLength;
    }
    return i;
  }

  /**
   * Moves one actor with tile collision by probing. It first tries the full move; on a hit it
   * tries y only, then x only, recording the blocked axes in canMoveX and canMoveY. Each probe
   * changes position, speed, altitude and tick, so all of them are restored before the real step,
   * which runs with the blocked axes gated.
   */
  public final void moveActorWithCollision(byte i)
  {
    Hitbox hitBox = new Hitbox();
    int oldX = actors[i].x;
    int oldY = actors[i].y;
    int oldAltitude = actors[i].altitude;
    byte oldDx = actors[i].dx;
    byte oldDy = actors[i].dy;
    byte oldVelocity = actors[i].velocity;
    int oldTick = actors[i].tick;
    byte hitTile;
    actors[i].canMoveX = (byte)1;
    actors[i].canMoveY = (byte)1;
    // reaching the flag tile finishes the level
    if(i == currentCreature && tiles[actors[i].x>>4][actors[i].y>>4] == 127)
    {
      // The bonus is levelScore + 2*xp; levelScore 10 and xp 16 add 42 to overallScore.
      int bonus = levelScore+actors[currentCreature].xp * 2;
      overallScore += bonus;
      parent.lastActionTime = System.currentTimeMillis();
      GameScreen.setState(11);
    }
    updatePhysics(actors[i],(byte)1,(byte)1, i);
    byte newDx = actors[i].dx;
    byte newDy = actors[i].dy;
    hitBox.width = actors[i].width;
    hitBox.height = actors[i].height;
    hitBox.x = actors[i].x;
    hitBox.y = actors[i].y;

    // Lava (24) is not treated as a hit here. The out-of-map code 40 from checkTileCollision is.
    if((hitTile = checkTileCollision(hitBox,i))!=0 && hitTile!=24)
    {
      actors[i].altitude = oldAltitude;
      actors[i].x = oldX;
      actors[i].y = oldY;
      // dx is zeroed because mtX 0 only stops acceleration; the old dx would still move x.
      actors[i].dx = 0;
      actors[i].dy = oldDy;

      actors[i].velocity = oldVelocity;
      actors[i].tick = oldTick;

      updatePhysics(actors[i],(byte)0,(byte)1, i);

      hitBox.width = actors[i].width;
      hitBox.height = actors[i].height;
      hitBox.x = actors[i].x;
      hitBox.y = actors[i].y;
      // If the y-only probe also hits, y is blocked, and an x-only probe with dy zeroed decides
      // whether x is blocked too. If the y-only probe was clear, only x is blocked.
      if((hitTile = checkTileCollision(hitBox,i))!=0 && hitTile!=24)
      {
        actors[i].canMoveY = 0;

        actors[i].altitude = oldAltitude;
        actors[i].x = oldX;
        actors[i].y = oldY;
        actors[i].dx = oldDx;
        actors[i].dy = 0;

        actors[i].velocity = oldVelocity;
        actors[i].tick = oldTick;

        updatePhysics(actors[i],(byte)1,(byte)0, i);

        hitBox.width = actors[i].width;
        hitBox.height = actors[i].height;
        hitBox.x = actors[i].x;
        hitBox.y = actors[i].y;
        if((hitTile = checkTileCollision(hitBox,i))!=0 && hitTile!=24)
          actors[i].canMoveX = 0;
      }
      else
        actors[i].canMoveX = 0;
    }
    // Undoes every probe so the real step starts from the pre-move state.
    actors[i].altitude = oldAltitude;
    actors[i].x = oldX;
    actors[i].y = oldY;

    actors[i].dx = oldDx;
    actors[i].dy = oldDy;

    actors[i].velocity = oldVelocity;
    actors[i].tick = oldTick;

    // bounce off walls
    if(actors[i].canMoveX == 0)
    {
      // A grounded actor that hits a wall hops with velocity (2 + |new speed|) >> 2, using
      // whichever axis was faster before the move. newDx 6 gives 2.
      actors[i].dx = 0;
      if(actors[i].altitude == 0)
      {
        if(Math.abs(oldDx) > Math.abs(oldDy))
          actors[i].velocity = (byte)((2+Math.abs(newDx))>>2);
        else
          actors[i].velocity = (byte)((2+Math.abs(newDy))>>2);
      }
    }
    if(actors[i].canMoveY == 0)
    {
      actors[i].dy = 0;
      if(actors[i].altitude == 0)
      {
        if(Math.abs(oldDx) > Math.abs(oldDy))
          actors[i].velocity = (byte)((2+Math.abs(newDx))>>2);
        else
          actors[i].velocity = (byte)((2+Math.abs(newDy))>>2);
      }
    }

    // The real step. A gated axis neither accelerates nor, after the zeroing above, moves.
    updatePhysics(actors[i],actors[i].canMoveX,actors[i].canMoveY, i);

    // Contact fighting starts only from team 0 movers, and checkActorHit applies blows in both
    // directions. hitBox still holds the last probed position.
    if(actors[i].team == 0)
      checkActorHit(hitBox,i);
    // Kind 6 leaves a frost trail (30) on team 0 and a flame trail (7) on team 1, matching its
    // base image in drawActors.
    if(actors[i].kind == 6)
    {
      if(actors[i].team == 0)
        spawnEffect(30, actors[i].x-4-randInt()%2,actors[i].y-16-randInt()%2, 0,0,0, 4,0,0,4,1 );
      else
        spawnEffect(7, actors[i].x-4-randInt()%2,actors[i].y-16-randInt()%2, 0,0,0, 4,0,0,4,1 );
    }
    if((actors[i].x!=oldX||actors[i].y!=oldY) && actors[i].altitude==0 && randInt()%4==0 && actors[i].kind<=2)
    {
      spawnEffect(6, actors[i].x-5+randInt()%10,actors[i].y-3+randInt()%6, 0,0,0,6,0,2,7,2);
    }
    // Airborne movers undo the tick step that updatePhysics added, holding the walk frame during a
    // jump.
    if(actors[i].moving!=0 && actors[i].altitude>0)
    {
      actors[i].tick--;
    }
    // Landing, when altitude goes from positive to 0, throws four dust puffs with random dx and dy
    // in -3..3.
    if(oldAltitude>0 && actors[i].altitude==0 && actors[i].kind<=2)
    {
      spawnEffect(6,actors[i].x-5+randInt()%10,actors[i].y-3+randInt()%6, randInt()%7-3,randInt()%7-3,0,6,0,5,3,2);
      spawnEffect(6,actors[i].x-5+randInt()%10,actors[i].y-3+randInt()%6, randInt()%7-3,randInt()%7-3,0,6,0,5,3,2);
      spawnEffect(6,actors[i].x-5+randInt()%10,actors[i].y-3+randInt()%6, randInt()%7-3,randInt()%7-3,0,6,0,5,3,2);
      spawnEffect(6,actors[i].x-5+randInt()%10,actors[i].y-3+randInt()%6, randInt()%7-3,randInt()%7-3,0,6,0,5,3,2);
    }
    // standing on lava hurts
    if(tiles[actors[i].x>>4][actors[i].y>>4] == 24 && (actors[i].kind<=2 || actors[i].kind==5) &&actors[i].altitude==0)
    {
      // A 1-in-6 roll, gated by the same per-tile phase as the flames in drawTiles, deals
      // 1..(4+level) damage. Source 90 matches no actor slot, so nobody gains xp. Actors not under
      // control are bounced with velocity 4 or 5.
      if(randInt()%6==1)
      {
        if(Math.abs(tick +(oldY*10)+(oldX*10))%50 > 15)
        {
          damageActor(i, 1+randInt()%(4+currentLevel), 0, 90);
          if(i!=currentCreature)
            actors[i].velocity = (byte)(4+randInt()%2);
        }
      }
    }
  }

  /**
   * Runs one update of the actors. Player input comes first; then each live actor near the
   * controlled one gets its attack step, movement, AI, spell timer and spell particles.
   */
  public final void updateAll(Object o)
  {
    updatePlayer(o);
    for (byte b = 0; b < 90; b++)
    {
      // Only actors within half the view plus 48 px of the controlled actor are updated; farther
      // ones keep their state unchanged.
      if(actors[b].x > actors[currentCreature].x-parent.centerX-48 && actors[b].x < actors[currentCreature].x+parent.centerX+48)
      {
        if(actors[b].y > actors[currentCreature].y-parent.centerY-48 && actors[b].y < actors[currentCreature].y+parent.centerY+48)
          if(actors[currentCreature].activeSpell != 53 || actors[currentCreature].spellTimer <= 0 || b == currentCreature)
            if(actors[b].health > 0)
            {
              // While the controlled actor's spell 53 runs, every other actor is skipped, freezing
              // it. Mana regenerates by 1 every 120 ticks, for the controlled actor only.
              if(tick%120 == 0 && actors[b].mana<actors[b].maxMana && b == currentCreature)
                actors[b].mana++;
              // The attack countdown and animation run before movement, and the AI chooses the
              // next step after the actor has moved.
              if(actors[b].attackTime > 0)
                updateActorStatus(b);
              if(actors[b].attacking > 0)
                animateActor(b);

              moveActorWithCollision(b);

              if(b!=currentCreature)
                thinkActor(b);
              // The timer drops before the visuals run, so a spell's last tick spawns no
              // particles.
              if(actors[b].spellTimer>0)
                actors[b].spellTimer--;

              // A sparkle (kind 35) marks the controlled actor while the stat menu is open.
              if(menuSelection>0 && b == currentCreature)
              {
                spawnEffect(35,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 2 + randInt()%4,1,2,0,12 );
              }

              if(actors[b].spellTimer > 0)
              {
                // Spell visuals: 48 gives flames, 49 smoke and flames, 50 smoke and frost, and 42
                // frost.
                if(actors[b].activeSpell == 48)
                  spawnEffect(7,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 4 + randInt()%4,1,2,3,2 );
                else if(actors[b].activeSpell == 49)
                {
                  spawnEffect(6,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 2+randInt()%4,1,2, 2,2 );
                  spawnEffect(7,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 4+randInt()%8,1,2, 0,12 );
                }
                else if(actors[b].activeSpell == 50)
                {
                  spawnEffect(6,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 2+randInt()%4,1,2, 2,2 );
                  spawnEffect(30,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 4+randInt()%8,1,2, 0,12 );
                }
                else if(actors[b].activeSpell == 42)
                  spawnEffect(30,actors[b].x+randInt()%12,actors[b].y-4+randInt()%8, 0,-1,-1, 2+randInt()%4,1,2, 2,2 );
              }
            }
      }
    }
  }

  /**
   * Deals damage to actor i from source, which is an actor index or 90 for lava and traps. It
   * handles protection, the floating number, drops, xp for the controlled actor, effects and
   * sounds, and loss of control when the controlled actor dies.
   */
  public final void damageActor(byte i,int amount, int ranged, int source)
  {
    // Spell 42 zeroes the damage, and each carried item 44 takes 1 off, floored at 0. For example,
    // 3 damage with two 44s gives 1.
    if(actors[i].activeSpell==42 && actors[i].spellTimer>0)
      amount = 0;
    for(int slot = 0;slot<9;slot++)
    {
      if(actors[i].inventory[slot][0]==44)
        amount--;
    }
    if(amount<0)
      amount = 0;
    actors[i].health-= amount;
    actors[i].dx = 0;
    actors[i].dy = 0;
    // floating damage number
    byte spawned = (byte)spawnParticle(actors[i].x-2+randInt()%5,actors[i].y,0,(byte)39,(byte)0);
    // The number's lifetime of 15 also drives its rise: drawEffects draws it at y - 48 + 2*health,
    // so it climbs 2 px per update. Its team picks the colour.
    if(spawned<120)
    {
      particles[spawned].team = actors[i].team;
      particles[spawned].power = (byte)amount;
      particles[spawned].health = 15;
    }
    if(actors[i].health<=0)
    {
      // Kinds 0..3 may drop an item: 1 in 3 for item 40, else 1 in 3 for item 41, else 1 in 10 for
      // a random code 41..57. A drop carries 1..5 charges.
      if(actors[i].kind<=3)
      {
        spawned = 120;
        if(randInt()%3==1)
          spawned = (byte)spawnParticle(actors[i].x,actors[i].y,0,(byte)40,(byte)0);
        else if(randInt()%3==1)
          spawned = (byte)spawnParticle(actors[i].x,actors[i].y,0,(byte)41,(byte)0);
        else if(randInt()%10==1)
          spawned = (byte)spawnParticle(actors[i].x,actors[i].y,0,(byte)(41+randInt()%17),(byte)0);

        if(spawned<120)
          particles[spawned].health = 1+randInt()%5;
      }
      // Only kills by the controlled actor earn xp: 2 when it is kind 0..3, else 1, while xp is
      // below 120. Crossing a multiple of 8, say from 6 to 8, shows a message and opens the stat
      // menu.
      if(source == currentCreature)
      {
        int oldLevel = actors[source].xp/8;
        if(actors[source].xp<120)
        {
          if(actors[source].kind<=3)
            actors[source].xp+=2;
          else
            actors[source].xp++;
        }
        if(actors[source].xp/8>oldLevel)
        {
          dialogueLine1 = "\u83b7\u5f97\u7ecf\u9a8c\u503c";
          dialogueLine2 = "\u5347\u7ea7";
          messageTimer = 150;
          speakerIcon = 2;
          parent.sound.stop();
          parent.sound.play(0);
          menuSelection = 1;
        }
        levelScore+=2;
      }
      // Six blood particles appear on death, and one more below on every hit.
      for (loopCounter = 0; loopCounter < 6; loopCounter++)
      {  spawnEffect(4,actors[i].x,actors[i].y, randInt()%8-4, -4-(randInt()%4),2,6+randInt()%6,1,14, 3,3 );  }
      parent.sound.stop();
      if(i==currentCreature)
        parent.sound.play(4);
      else
        parent.sound.play(3);
      actors[i].health = 0;
    }
    for (loopCounter = 0; loopCounter <1; loopCounter++)
    {  spawnEffect(4,actors[i].x,actors[i].y, randInt()%8-4, -4-(randInt()%4),2,6+randInt()%6,1,14, 3,3 );  }
    parent.sound.stop();
    parent.sound.play(9);
    // If the controlled actor died, control passes to a nearby team 0 actor. The game state is set
    // to 2 if none is found, or if no live actor of kind 0 or 2 remains anywhere.
    if (i == currentCreature && actors[i].health <= 0)
    {
      parent.sound.stop();
      parent.sound.play(13);
      int found = selectNearbyTarget();
      if (found == 0)
      {
        parent.lastActionTime = System.currentTimeMillis();
        GameScreen.setState(2);
      }
      int alive = 1;
      if (found == 1)
      {
        alive = 0;
        for (byte other = 0; other < 90; other++)
          if (actors[other].health > 0 && (actors[other].kind == 0 || actors[other].kind == 2))
            alive = 1;
      }
      if (alive == 0)
      {
        parent.lastActionTime = System.currentTimeMillis();
        GameScreen.setState(2);
      }
    }
  }

  /**
   * Ages, moves and resolves every live particle: trails for shots, lifetime countdown, pickups
   * for items, and explosions for projectile kinds 10..22.
   */
  public final void updateEffects(Object o)
  {
    Hitbox hitBox = new Hitbox();
    for(byte idx = 0; idx < 120; idx++)
    {
      if(particles[idx].health!=0)
      {
        // Projectile kinds 10 and 11 leave flame and frost trails.
        if(particles[idx].kind == 10)
          spawnEffect(7,particles[idx].x+(randInt()%2),particles[idx].y+(randInt()%2), 0,0,0,4,0,0,4,1);
        if(particles[idx].kind == 11)
          spawnEffect(30,particles[idx].x+(randInt()%2),particles[idx].y+(randInt()%2), 0,0,0,4,0,0,4,1);
        // Kinds below 40 age by one per update, while items (40 and up) keep their health as a
        // charge count.
        if(particles[idx].kind < 40)
          particles[idx].health--;
        int oldX = particles[idx].x;
        int oldY = particles[idx].y;
        updatePhysics(particles[idx],(byte)1,(byte)1, idx);
        if(particles[idx].tick >= particles[idx].frames*particles[idx].tickLength)
          particles[idx].tick = 0;
        hitBox.width = particles[idx].width;
        hitBox.height = particles[idx].height;
        // The hit box is centred from the pre-move position, offset by half the particle's size.
        hitBox.x = oldX+particles[idx].width/2;
        hitBox.y = oldY+particles[idx].height/2;
        // Items test contact with actors here, which is how the controlled actor picks them up.
        if(particles[idx].kind>=40)
        {
          checkEffectHit(hitBox,idx);
        }
        if(particles[idx].kind>=10 && particles[idx].kind<=22)
        {
          // A projectile explodes on a hit or when its lifetime reaches 0.
          if(checkEffectHit(hitBox,idx)!=0 || particles[idx].health==0)
          {
            // Health is set to 1 first so the spawnEffect calls below cannot claim this slot. An
            // expired shot has health 0, and the first effect would otherwise overwrite the x, y
            // and kind read by the later calls.
            particles[idx].health = 1;
            if(particles[idx].kind == 10 || particles[idx].kind == 20)
            {
              for (int c = 0; c < 3; c++)
              {  spawnEffect(0,particles[idx].x+(randInt()%4-2),particles[idx].y+4+(randInt()%4), randInt()%4-3,-6-(randInt()%6),2,6+randInt()%4,1,16, 9,1 ); }
              for (int c = 0; c < 6; c++)
              {  spawnEffect(7,particles[idx].x+(randInt()%4-2),particles[idx].y+4+(randInt()%4), randInt()%4-3,-6-(randInt()%6),2,10+randInt()%4,1,16, 4,3 ); }
              for (int c = 0; c < 3; c++)
              {  spawnEffect(7,particles[idx].x,particles[idx].y, randInt()%8-4, -4-(randInt()%4),2,6+randInt()%6,1,16, 0,30 ); }
              // Sound 7 plays only for fast shots, when |dx| + |dy| exceeds 8.
              if(Math.abs(particles[idx].dx)+Math.abs(particles[idx].dy)>8)
              {
                parent.sound.stop();
                parent.sound.play(7);
              }
            }
            if(particles[idx].kind == 11 || particles[idx].kind == 21)
            {
              for (int c = 0; c < 3; c++)
              {  spawnEffect(0,particles[idx].x+(randInt()%4-2),particles[idx].y+4+(randInt()%4), randInt()%4-3,-6-(randInt()%6),2,6+randInt()%4,1,16, 9,1 ); }
              for (int c = 0; c < 6; c++)
              {  spawnEffect(30,particles[idx].x+(randInt()%4-2),particles[idx].y+4+(randInt()%4), randInt()%4-3,-6-(randInt()%6),2,10+randInt()%4,1,16, 4,3 ); }
              for (int c = 0; c < 3; c++)
              {  spawnEffect(30,particles[idx].x,particles[idx].y, randInt()%8-4, -4-(randInt()%4),2,6+randInt()%6,1,16, 0,30 ); }
              if(Math.abs(particles[idx].dx)+Math.abs(particles[idx].dy)>8)
              {
                parent.sound.stop();
                parent.sound.play(7);
              }
            }
            if(particles[idx].kind == 12 || particles[idx].kind == 22)
            {
              for (int c = 0; c < 3; c++)
                spawnEffect(7,particles[idx].x,particles[idx].y, randInt()%8-4, -4-(randInt()%4),2,6+randInt()%6,1,16, 0,30 );
              spawnEffect(0,particles[idx].x+(randInt()%4-2),particles[idx].y+(randInt()%4-2), 0,-1,-1, 6+randInt()%4,1,3, 9,1 );
            }
            particles[idx].health = 0;
          }
          if(particles[idx].health!=0 && checkEffectHit(hitBox,idx)==2)
          {
            particles[idx].health = 0;
          }
        }
      }
    }
  }

  /**
   * Loop 0 draws damage numbers and animated effects; any other loop value draws ground items.
   */
  public final void drawEffects(Graphics g, int loop)
  {
    // bobbing offset for items lying on the ground
    int a = tick%12;
    // Folds tick%12 into a 0..6..0 triangle used as the bob height; tick 9 gives 3.
    if(a>6)
      a = 12-a;
    for(byte b = 0;b<120;b++)
    {
      if(particles[b].health>0)
      {
        int x = toScreenX(particles[b].x);
        int y = toScreenY(particles[b].y);
        // Culls with a margin: positions from -48 in x and -54 in y up to the view size are drawn.
        if(x>-48 && y>-54 && x<viewWidth && y<viewHeight)
        {
          if(parent.displayHitbox == 1)
          {
            g.setColor(0x00ff22);
            g.fillRect(x-particles[b].width/2,y-particles[b].height/2, particles[b].width,particles[b].height);
          }
          if(loop == 0)
          {
            // Damage text is drawn in one colour for team 0 and another for other teams.
            if(particles[b].kind == 39)
            {	GameScreen.drawOutlinedText(g,""+particles[b].power,x,y-48+(particles[b].health*2),Graphics.TOP|Graphics.HCENTER,1,0,(particles[b].team==0 ? 0xff6666 : 0xffff44) );   }
            else if(particles[b].kind < 39)
              drawSprite(g,effectImages[particles[b].kind][particles[b].tick/particles[b].tickLength],x,y,Graphics.HCENTER|Graphics.VCENTER);
          }
          else
          {
            if(particles[b].kind>=40)
            {
              // Items 55 and 57 draw flat. The others get a shadow and bob by the triangle offset,
              // and potions 40, 41 and 42 show a coloured bar whose height is their charge count.
              if(particles[b].kind>54 && particles[b].kind!=56 && particles[b].kind!=58)
                drawSprite(g,effectImages[particles[b].kind][0],x,y,Graphics.HCENTER|Graphics.VCENTER);
              else
              {
                drawSprite(g,effectImages[32][2],x,y+7,Graphics.HCENTER|Graphics.VCENTER);
                if(particles[b].kind == 40)
                {
                  g.setColor(0xff2020);
                  g.fillRect(x-4,(y+6)-particles[b].health-a, 8,particles[b].health);
                }
                else if(particles[b].kind == 41)
                {
                  g.setColor(0x2020ff);
                  g.fillRect(x-4,(y+6)-particles[b].health-a, 8,particles[b].health);
                }
                else if(particles[b].kind == 42)
                {
                  g.setColor(0xff20ff);
                  g.fillRect(x-4,(y+6)-particles[b].health-a, 8,particles[b].health);
                }
                drawSprite(g,effectImages[particles[b].kind][0],x,y-a,Graphics.HCENTER|Graphics.VCENTER);
              }
            }
          }
        }
      }
    }
  }

  /**
   * While the controlled actor's spell 56 runs, pins a marker for each live actor that is off
   * screen or in the bottom 12 px. Markers are clamped 4 px inside the edges, or to viewHeight-22
   * at the bottom. Image [5][0] is used for team 1 and [5][1] otherwise.
   */
  public final void drawOffscreenMarkers(Graphics g){
    for(loopCounter = 89; loopCounter >= 0; loopCounter--){
      if(actors[loopCounter].health > 0){
        int i = actors[loopCounter].x;
        int j = actors[loopCounter].y;
        int sx = toScreenX(i);
        int sy = toScreenY(j);
        if((sx<0 || sy<0 || sx>viewWidth || sy>viewHeight-12) && actors[currentCreature].activeSpell == 56 && actors[currentCreature].spellTimer>0){
          if(sx<0){
            sx = 4;
          }
          if(sx>viewWidth){
            sx = viewWidth-4;
          }
          if(sy<0){
            sy = 4;
          }
          if(sy>viewHeight){
            sy = viewHeight-14-8;
          }
          if(actors[loopCounter].team==1){
            drawSprite(g,effectImages[5][0],sx,sy,Graphics.HCENTER|Graphics.VCENTER);
          }else{
            drawSprite(g,effectImages[5][1],sx,sy,Graphics.HCENTER|Graphics.VCENTER);
          }
        }
      }
    }
  }

  /**
   * Sorts actors by depth, then draws each live on-screen actor with its shadow and frame,
   * recounting visibleEnemies.
   */
  public final void drawActors(Graphics g){
    boolean swapped = true;
    byte start = 0;
    visibleEnemies = 0;
    // sort draw order by screen depth
    while(swapped){
      swapped = false;
      // Bubble sort where each pass restarts one before the previous pass's first swap. Since
      // drawOrder persists between frames, it is usually close to sorted already.
      for(byte k = start; k < 89; k++)
      {
        if(actors[drawOrder[k]].y-actors[drawOrder[k]].altitude > actors[drawOrder[k+1]].y-actors[drawOrder[k+1]].altitude)
        {
          byte temp = drawOrder[k];
          drawOrder[k] = drawOrder[k+1];
          drawOrder[k+1] = temp;
          if(!swapped)
            start = (byte)Math.max(k-1,0);
          swapped = true;
        }
      }
    }
    for(byte b = 0; b < 90; b++)
    {
      if(actors[drawOrder[b]].health>0)
      {
        int x = toScreenX(actors[drawOrder[b]].x);
        int y = toScreenY(actors[drawOrder[b]].y);
        if(x>-48 && y>-54 && x<viewWidth && y<viewHeight)
        {
          boolean visible = true;
          // Carrying item 43 hides the actor on even ticks, so it flickers.
          for(int slot = 0;slot<9;slot++)
            if(actors[drawOrder[b]].inventory[slot][0]==43 && tick%2==0)
              visible = false;
          if(visible)
          {
            if(parent.displayHitbox == 1)
            {
              g.setColor(0x00ff22);
              g.fillRect(x-actors[drawOrder[b]].width/2,y-actors[drawOrder[b]].height/2, actors[drawOrder[b]].width,actors[drawOrder[b]].height);
            }
            boolean attackFrames = false;
            if(actors[drawOrder[b]].attacking == 1 && actors[drawOrder[b]].kind<=2)
            {
              attackFrames = true;
            }
            // The row is dir/4. Walking uses row*4 + tick/tickLength; attacking (kinds 0..2) uses
            // 16 + row*2 + (tick/2)/tickLength. Walking with dir 12, tick 5, tickLength 2 gives
            // 14; attacking with dir 4, tick 3 gives 18.
            int frame = (actors[drawOrder[b]].dir/4)*(attackFrames ? 2:4);
            if(attackFrames)
            {
              frame += 16;
              frame+= (actors[drawOrder[b]].tick/2)/actors[drawOrder[b]].tickLength;
            }
            else
              frame+= actors[drawOrder[b]].tick/actors[drawOrder[b]].tickLength;
            // Moves the anchor to the box bottom, so sprites and shadows stand on y + height/2.
            y+=actors[drawOrder[b]].height/2;
            int shadowOffset = 4;
            // Kinds 3, 4 and 6 draw an effect image as their base instead of a shadow. Kinds 4 and
            // 6 draw nothing else.
            if(actors[drawOrder[b]].kind == 0)
              drawSprite(g,effectImages[32][0],x,y+shadowOffset, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 1)
              drawSprite(g,effectImages[32][0],x,y+shadowOffset, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 2)
              drawSprite(g,effectImages[32][1],x,y+shadowOffset, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 3)
              drawSprite(g,effectImages[6][0],x,y, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 4)
              drawSprite(g,effectImages[6][2],x,y, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 5)
              drawSprite(g,effectImages[32][2],x,y, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 6)
            {
              if(actors[drawOrder[b]].team == 1)
                drawSprite(g,effectImages[7][3],x,y, Graphics.BOTTOM|Graphics.HCENTER);
              else
                drawSprite(g,effectImages[30][3],x,y, Graphics.BOTTOM|Graphics.HCENTER);
            }
            if(actors[drawOrder[b]].kind <= 2)
              drawSprite(g,spriteFrames[actors[drawOrder[b]].kind][frame],x,y-actors[drawOrder[b]].altitude, Graphics.BOTTOM|Graphics.HCENTER);
            else if(actors[drawOrder[b]].kind == 3)
            {
              // Kinds 3 and 7 float above their base, with a random 0..3 px vertical jitter on
              // each draw.
              int offsetY = -8 -(randInt()%4)-actors[drawOrder[b]].height;
              int wingFrame = ((actors[drawOrder[b]].tick/2)%2);
              drawSprite(g,spriteFrames[actors[drawOrder[b]].kind][wingFrame],x,offsetY+(y)-actors[drawOrder[b]].altitude, Graphics.BOTTOM|Graphics.HCENTER);
            }
            else if(actors[drawOrder[b]].kind == 5)
            {
              int legFrame = ((actors[drawOrder[b]].tick/2)%2);
              drawSprite(g,spriteFrames[actors[drawOrder[b]].kind][legFrame],x,y-actors[drawOrder[b]].altitude, Graphics.BOTTOM|Graphics.HCENTER);
            }
            else if(actors[drawOrder[b]].kind == 7)
            {
              int wingFrame = ((actors[drawOrder[b]].tick/2)%2);
              int offsetY = -6 - (randInt()%4)-actors[drawOrder[b]].height;
              int offsetX = 2-randInt()%4;
              drawSprite(g,spriteFrames[actors[drawOrder[b]].kind][wingFrame],offsetX+x,offsetY+(y)-actors[drawOrder[b]].altitude, Graphics.BOTTOM|Graphics.HCENTER);
            }
            // Counts drawn actors whose team is not 0; thinkActor uses this count on its next
            // decisions.
            if(actors[drawOrder[b]].team!=0)
              visibleEnemies++;
          }
        }
      }
    }
  }

  /**
   * Checks particle index against actors, then against tiles. Returns 2 for a shot hit or any tile
   * hit, and 0 for neither. A pickup returns 0 unless a tile is also hit.
   */
  public final byte checkEffectHit(Hitbox theBox, byte index){
    for(int i=0;i<90;i++){
      if(actors[i].health>0){
        // Overlap test: the box's x must lie strictly between actor.x - box.width and actor.x +
        // actor.width + box.width, and likewise for y with the heights.
        if(theBox.x<actors[i].x+actors[i].width+theBox.width){
          if(theBox.y<actors[i].y+actors[i].height+theBox.height){
            if(theBox.y>actors[i].y-theBox.height){
              if(theBox.x>actors[i].x-theBox.width){
                // Shots of kinds 10..20 hurt only the opposite team, credit the shooter stored in
                // xp, and return 2 on the first actor hit. A struck enemy's aggression may grow by
                // 0 or 1.
                if(particles[index].kind>=10 && particles[index].kind<=20){
                  if(actors[i].team==1 && particles[index].team!=1){
                    damageActor((byte)i,particles[index].power,1, particles[index].xp);
                    actors[i].aggression += (byte)(randInt()%2);
                    return 2;
                  }
                  if(actors[i].team==0 && particles[index].team!=0){
                    damageActor((byte)i,particles[index].power,1, particles[index].xp);
                    return 2;
                  }
                }
                if(i==currentCreature){
                  // Only the controlled actor collects. Item 55 refills health and mana, 57 is a
                  // chest, and other items go into the first empty slot with their count. With no
                  // empty slot, the item stays on the ground.
                  if(particles[index].kind == 55){
                    actors[i].health=actors[i].maxHealth;
                    actors[i].mana=actors[i].maxMana;
                    particles[index].health=0;
                  }
                  else if(particles[index].kind == 57){
                    // chest: either a trap or a scatter of items
                    if(randInt()%5==2){
                      // The trap chance is 1 in 5, dealing 5..14 damage. Otherwise six spots
                      // around the chest each roll 1 in 3 for an item 40..56 with 1..7 charges.
                      damageActor((byte)i, 5+randInt()%10, 0, 90);
                    }
                    else{
                      byte drop;
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x-4,particles[index].y-4,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x+4,particles[index].y-4,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x+4,particles[index].y,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x-4,particles[index].y,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x+4,particles[index].y+4,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                      if(randInt()%3==1){
                        drop = (byte)spawnParticle(particles[index].x-4,particles[index].y+4,0,(byte)(40+randInt()%17),(byte)0);
                        if(drop<120)
                          particles[drop].health = 1+randInt()%7;
                      }
                    }
                    particles[index].health=0;
                  }
                  else if(particles[index].kind >= 40){
                    for(byte b = 0;b<9;b++){
                      if(actors[i].inventory[b][0]==0){
                        parent.sound.stop();
                        parent.sound.play(10);
                        actors[i].inventory[b][0] = particles[index].kind;
                        actors[i].inventory[b][1] = (byte)particles[index].health;
                        particles[index].health = 0;
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Tile effects use the corner in collisionX/collisionY. Fire shots 10 and 20 turn tile 50 into
    // 1, kinds 10 and 21 turn 56 into 16, and frost kinds 11 and 21 turn lava 24 into 19. Any
    // other hit returns 2 and leaves the tile unchanged.
    byte hitTile = checkTileCollision(theBox, index);
    if(hitTile==0){
      return 0;
    }
    if((particles[index].kind==10||particles[index].kind==20)&&hitTile==50){
      tiles[collisionX>>4][collisionY>>4]=1;
      return 2;
    }
    else if((particles[index].kind==10||particles[index].kind==21)&&hitTile==56){
      tiles[collisionX>>4][collisionY>>4]=16;
      return 2;
    }
    else if((particles[index].kind==11||particles[index].kind==21)&&hitTile==24){
      tiles[collisionX>>4][collisionY>>4]=19;
      return 2;
    }
    return 2;
  }

  /**
   * Melee contact for mover index. Finds the first live other actor overlapping its box and, when
   * their teams differ, lets that actor strike the mover and the mover strike back.
   */
  public final byte checkActorHit(Hitbox theBox, byte index){
    int cx = theBox.x;
    int cy = theBox.y;
    for(int i=0;i<90;i++){
      if(actors[i].health>0 && i!=index){
        // Overlap uses the larger width and height of the two, centred on the other actor. Widths
        // 10 and 24 need |dx| below 24.
        if(cx<actors[i].x+Math.max(actors[i].width,theBox.width)){
          if(cy<actors[i].y+Math.max(actors[i].height,theBox.height)){
            if(cy>actors[i].y-Math.max(actors[i].height,theBox.height)){
              if(cx>actors[i].x-Math.max(actors[i].width,theBox.width)){
                // Touching makes the other actor play its attack animation, and contact with the
                // controlled actor triggers dialogue.
                actors[i].attacking = 1;
                if(index == currentCreature){
                  showDialogue(i);
                }
                // The power != 0 test also keeps randInt() % power from dividing by zero.
                if(actors[i].team!=actors[index].team && actors[i].power!=0){
                  // Blows land when tick % (15 - speed) is 0; speed 5 strikes every 10 ticks.
                  // Damage is 1 + power/2 + 0..power-1, so power 4 gives 3..6. Each carried 58
                  // adds 2..6, spell 48 doubles it, 49 heals the striker by it, and 50 moves that
                  // much mana.
                  if((actors[currentCreature].activeSpell != 53 || actors[currentCreature].spellTimer<=0) && tick%(15-actors[i].speed)==0){
                    int damage = 1+actors[i].power/2 + randInt()%(actors[i].power);
                    for(int a = 0;a<9;a++){
                      if(actors[i].inventory[a][0]==58)
                        damage += 2+randInt()%5;
                    }
                    if(actors[i].activeSpell==48 && actors[i].spellTimer>0)
                    {damage*=2;}
                    damageActor(index,damage,0, i);
                    if(actors[i].spellTimer>0){
                      if(actors[i].activeSpell==49){
                        actors[i].health+=damage;
                        if(actors[i].health>actors[i].maxHealth)
                          actors[i].health = actors[i].maxHealth;
                      }
                      else if(actors[i].activeSpell==50){
                        actors[index].mana-=damage;
                        if(actors[index].mana<0)
                          actors[index].mana=0;
                        actors[i].mana+=damage;
                        if(actors[i].mana>actors[i].maxMana)
                          actors[i].mana = actors[i].maxMana;
                      }
                    }
                  }
                  // The mover strikes back only while attacking, at its own speed rate; each 58 it
                  // carries adds 0..3.
                  if(actors[index].attacking == 1 && tick % (15 - actors[index].speed) == 0)
                  {
                    int damage = 1+actors[index].power/2 + randInt()%(actors[index].power);
                    for(int a = 0;a<9;a++){
                      if(actors[index].inventory[a][0]==58)
                        damage += randInt()%4;
                    }
                    if(actors[index].activeSpell==48 && actors[index].spellTimer>0)
                    {damage*=2;}
                    damageActor((byte)i,damage,0, index);
                    if(actors[index].activeSpell==49 && actors[index].spellTimer>0)
                    {
                      actors[index].health += damage;
                      if(actors[index].health>actors[index].maxHealth)
                        actors[index].health = actors[index].maxHealth;
                    }
                    if(actors[index].activeSpell==50 && actors[index].spellTimer>0){
                      actors[i].mana-=damage;
                      if(actors[i].mana<0)
                        actors[i].mana=0;
                      actors[index].mana += damage;
                      if(actors[index].mana>actors[index].maxMana)
                        actors[index].mana = actors[index].maxMana;
                    }
                    actors[i].aggression += (byte)(randInt()%2);
                  }
                }
                // Returns the other actor's index plus 1, so 0 can mean no contact.
                return (byte)(i+1);
              }
            }
          }
        }
      }
    }
    return 0;
  }

  /**
   * Picks a speaker name and lines when the controlled actor touches actor i, and posts them for
   * drawHud.
   */
  public final void showDialogue(int i){
    String line1 = "";
    String line2 = "";
    String name = "";
    // New text is chosen only when no message is showing. The name depends on the index (i%10, or
    // i%5 for kind 3) and the line on a random roll, with defaults when no case matches.
    if(messageTimer==0){
      switch(actors[i].kind){
        case 0:
          name = "-\u8fe6\u6258\u5c14";
          switch(i%10){
            case 0:
              name = "-巴图克";
              break;
            case 1:
              name = "-莫甘多";
              break;
            case 2:
              name = "-萨鲁贡";
              break;
            case 3:
              name = "-古恩达";
              break;
            case 4:
              name = "-洛克萨";
              break;
            case 5:
              name = "-博拉格";
              break;
            default:
              break;
          }
          if(currentLevel<3)
          {
            line1 = "\u6211\u95fb\u5230\u751f\u4eba\u7684\u6c14\u5473\u4e86";
            switch(randInt()%10){
              case 0:
                line1 = "\u91ca\u653e\u51fa\u9b54\u6cd5";
                break;
              case 1:
                line1 = "\u5996\u602a\u4eec\u51c6\u5907";
                break;
              case 2:
                line1 = "-\u4f7f\u7528\u9b54\u6cd5";
                break;
              case 3:
                line1 = "-\u4f7f\u7528\u9b54\u6cd5";
                break;
              case 4:
                line1 = "\u4f60\u4eec\u4e00\u8d77\u8fc7\u6765\u5427\uff01";
                line2 = "\u6765\u5427";
                break;
              case 5:
                line1 = "\u6211\u8981\u6559\u8bad\u4e00\u4e0b\u4f60\u4eec";
                break;
              default:
                break;
            }
          }
          break;
        case 1:
          name = "-\u5de8\u9b54";
          switch(i%10){
            case 0:
              name = "-乌姆加";
              break;
            case 1:
              name = "-扎尔冈";
              break;
            case 2:
              name = "-胡巴德";
              break;
            case 3:
              name = "-鲁克索";
              break;
            case 4:
              name = "-戈洛姆";
              break;
            case 5:
              name = "-洛克萨";
              break;
            case 6:
              name = "-达格农";
              break;
            case 7:
              name = "-布伦戈";
              break;
            default:
              break;
          }
          line1 = "\u4f60\u77e5\u9053\u81ea\u5df1\u7684\u8eab\u4efd\u5417?";
          switch(randInt()%10){
            case 0:
              line1 = "\u5c45\u7136\u6562\u6765\u8fd9\u91cc\u627e\u6b7b.";
              break;
            case 1:
              line1 = "\u4eca\u5929\u8ba9\u4f60\u6709\u6765\u65e0\u56de.";
              break;
            case 2:
              line1 = "\u4f60\u521a\u624d\u8bf4\u4ec0\u4e48\uff1f";
              break;
            case 3:
              line1 = "\u6211\u8981\u6740\u6b7b\u4f60\u4eec\u8fd9\u4e9b\u5783\u573e";
              break;
            case 4:
              line1 = "\u6211\u8981\u8ba9\u4f60\u4eec\u5f7b\u5e95\u6d88\u5931\u6389";
              line2 = "\u63a5\u62db\u5427.";
              break;
            case 5:
              line1 = "\u8fd9\u4e9b\u5996\u602a\u771f\u662f\u8ba9\u4eba\u6076\u5fc3";
              break;
            default:
              break;
          }
          break;
        case 2:
          name = "-\u9ed1\u6697\u95e8";
          switch(i%10){
            case 0:
              name = "-皮克";
              break;
            case 1:
              name = "-奇普";
              break;
            case 2:
              name = "-斯尼格?";
              break;
            case 3:
              name = "-扎科?";
              break;
            case 4:
              name = "-扎科";
              break;
            case 5:
              name = "-格利普";
              break;
            default:
              break;
          }
          line1 = "\u8fd9\u662f\u4ec0\u4e48\u5730\u65b9";
          switch(randInt()%10){
            case 0:
              line1 = "\u6211\u4eec\u4ea4\u4e2a\u670b\u53cb\u5427";
              break;
            case 1:
              line1 = "\u4ee5\u540e\u6211\u5c31\u8ddf\u7740\u4f60\u8d70\u4e86?";
              break;
            case 2:
              line1 = "\u6211\u80fd\u5e26\u8d70\u8fd9\u4e9b\u4e1c\u897f\u5417";
              break;
            case 3:
              line1 = "\u7ed9\u6211\u4efb\u52a1\u5427?";
              break;
            case 4:
              line1 = "\u4f60\u73b0\u5728\u9700\u8981\u66f4\u591a\u7684";
              line2 = "\u7ecf\u9a8c\u503c";
              break;
            case 5:
              line1 = "\u4f60\u7ec8\u4e8e\u6765\u4e86...";
              break;
            default:
              break;
          }
          break;
        case 3:
          name = "-\u9ad8\u7cbe\u7075";
          switch(i%5){
            case 0:
              name = "-艾兰迪";
              break;
            case 1:
              name = "-希尔薇";
              break;
            case 2:
              name = "-林恩雅";
              break;
            case 3:
              name = "-菲诺尔";
              break;
            case 4:
              name = "-塔莉亚";
              break;
            case 5:
              name = "-维兰斯";
              break;
            default:
              break;
          }
          line1 = "\u54c7\u5440\u5440!";
          switch(randInt()%10){
            case 0:
              line1 = "\u54c7\u5440\u5440!";
              break;
            case 1:
              line1 = "\u54c7\u5440\u5440!";
              break;
            case 2:
              line1 = "\u54c7\u5440\u5440!";
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
    // On level 0, actor 32 always uses the fixed lines, replacing any random ones.
    switch(currentLevel){
      case 0:
        switch(i){
          case 32:
            line1 = "\u539f\u6765\u51fa\u53e3\u5728\u8fd9\u91cc\u554a";
            line2 = "\u597d\u8c61\u53ea\u6709\u4e00\u4e2a\u4eba\u80fd\u901a\u8fc7";
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // Compares references: name still holds its starting literal unless a kind case assigned it.
    // Actors of kinds above 3, and calls while a message shows, therefore post nothing.
    if(name!=""){
      speakerName = name;
      speakerIcon = actors[i].kind;
      dialogueLine1 = line1;
      dialogueLine2 = line2;
      // The message lasts 50 drawHud calls.
      messageTimer = 50;
    }
  }

  /**
   * Returns true for codes 44..79 except 53, 54 and 55, and for lava 24. checkTileCollision treats
   * a true corner as a hit, while codes below 44 other than 24 return false.
   */
  public final boolean isPassable(int i, int j){
    byte tile = tiles[i>>4][j>>4];
    return ((tile>=44 && tile<80 && tile!=53 && tile!=54 && tile!=55)||tile==24) && tile!=127;
  }

  /**
   * Tests the four corners of a box centred on (x, y); a box reaching outside the map returns 40.
   * Corners are tried top-left, top-right, bottom-left, bottom-right, and the last true one
   * supplies collisionX, collisionY and the returned tile code.
   */
  public final byte checkTileCollision(Hitbox theBox, byte unused)
  {
    int i = 0;
    int j = 0;
    // On a 120-tile map, the last pixel column is 1919. A box whose right edge reaches 1920 maps
    // to column 120 and is rejected.
    if((theBox.x - (theBox.width>>1))>>4<0 || (theBox.y - (theBox.height>>1))>>4<0 || (theBox.y + (theBox.height>>1))>>4>mapHeight-1 || (theBox.x + (theBox.width>>1))>>4>mapWidth-1)
    {
      return 40;
    }
    if(isPassable(theBox.x - (theBox.width>>1), theBox.y - (theBox.height>>1)))
    {
      i = (theBox.x - (theBox.width>>1));
      j = (theBox.y - (theBox.height>>1));
    }
    if(isPassable(theBox.x + (theBox.width>>1), theBox.y - (theBox.height>>1)))
    {
      i = (theBox.x + (theBox.width>>1));
      j = (theBox.y - (theBox.height>>1));
    }
    if(isPassable(theBox.x - (theBox.width>>1), theBox.y + (theBox.height>>1)))
    {
      i = (theBox.x - (theBox.width>>1));
      j = (theBox.y + (theBox.height>>1));
    }
    if(isPassable(theBox.x + (theBox.width>>1), theBox.y + (theBox.height>>1)))
    {
      i = (theBox.x + (theBox.width>>1));
      j = (theBox.y + (theBox.height>>1));
    }
    if(loopCounter!=24 && i==0 && j==0)
    {
      return 0;
    }
    collisionX = i;
    collisionY = j;
    return tiles[i>>4][j>>4];
  }

  /**
   * Claims the first particle with health 0 and resets it: lifetime 5..9, an 8x8 box, dir from
   * direction, drag and speed both set to bounce, and moving 1 so updatePhysics moves and animates
   * it. Returns the slot, or 120 when all are taken; callers test against 120.
   */
  public final int spawnParticle(int x, int y, int direction, byte type, byte bounce)
  {
    int idx;
    for (idx = 0; idx< 120; idx++)
    {
      if(particles[idx].health==0)
      {
        particles[idx].health = 5+randInt()%5;
        particles[idx].width = 8;
        particles[idx].height = 8;
        particles[idx].x = x;
        particles[idx].y = y;
        particles[idx].tick = 0;
        particles[idx].dx = 0;
        particles[idx].dy = 0;
        particles[idx].kind = type;
        particles[idx].dir = (byte)direction;
        particles[idx].spriteVariation = 1;
        particles[idx].drag = (particles[idx].speed = bounce);
        particles[idx].moving = 1;
        particles[idx].power = 1;
        particles[idx].friction = 0;
        particles[idx].boost = 0;
        particles[idx].frames = 0;
        particles[idx].tickLength = 1;
        particles[idx].attackTime = 0;
        particles[idx].attacking = 0;
        return idx;
      }
    }
    return idx;
  }

  /**
   * Draws the HUD: frame bars, stat bars, inventory, menu or item text, and the dialogue box.
   */
  public final void drawHud(Graphics g)
  {
    drawSprite(g,bottomBar,0,viewHeight, Graphics.BOTTOM|Graphics.LEFT);
    drawSprite(g,topBar,parent.centerX,viewHeight-22, Graphics.HCENTER|Graphics.VCENTER);
    g.setColor(0x6d2209);
    g.fillRect(0,viewHeight-2,viewWidth,2);
    drawSprite(g,tileImages[102],46+selectedSlot*14,viewHeight-12, Graphics.HCENTER|Graphics.VCENTER);
    drawSprite(g,effectImages[2][1],7,viewHeight-12, Graphics.HCENTER|Graphics.VCENTER);
    int trackWidth = 20;
    g.setColor(0x400000);
    g.fillRect(15,viewHeight-19,trackWidth,3);
    g.setColor(0xff2020);
    // Health and mana fill in 2 px steps: tenths of the maximum times 20/10. For example, 37 of 60
    // gives 6 tenths, or 12 px. Power draws 1 px per point and speed 2 px.
    g.fillRect(14,viewHeight-19,(actors[currentCreature].health*10/actors[currentCreature].maxHealth)*(trackWidth/10),2);
    g.setColor(0x000040);
    g.fillRect(15,viewHeight-15,trackWidth,3);
    g.setColor(0x2020ff);
    g.fillRect(14,viewHeight-15,(actors[currentCreature].mana*10/actors[currentCreature].maxMana)*(trackWidth/10),2);
    g.setColor(0x101010);
    g.fillRect(15,viewHeight-11,trackWidth,3);
    g.setColor(0x40bb40);
    g.fillRect(14,viewHeight-11,actors[currentCreature].power*1,2);
    g.setColor(0x202000);
    g.fillRect(15,viewHeight-7,trackWidth,3);
    g.setColor(0xffff20);
    g.fillRect(14,viewHeight-7,actors[currentCreature].speed*2,2);
    // Inventory icons sit 14 px apart from x 46, the same spacing as the slot marker; potion
    // charge bars rise by their count.
    for(loopCounter = 0;loopCounter < 9;loopCounter++)
    {
      if(actors[currentCreature].inventory[loopCounter][0]!=0)
      {
        if(actors[currentCreature].inventory[loopCounter][0]==40)
        {
          g.setColor(0xff2020);
          g.fillRect(42+loopCounter*14,(viewHeight-6)-actors[currentCreature].inventory[loopCounter][1], 8,actors[currentCreature].inventory[loopCounter][1]);
        }
        else if(actors[currentCreature].inventory[loopCounter][0]==41)
        {
          g.setColor(0x2020ff);
          g.fillRect(42+loopCounter*14,(viewHeight-6)-actors[currentCreature].inventory[loopCounter][1], 8,actors[currentCreature].inventory[loopCounter][1]);
        }
        else if(actors[currentCreature].inventory[loopCounter][0]==42)
        {
          g.setColor(0xff20ff);
          g.fillRect(42+loopCounter*14,(viewHeight-6)-actors[currentCreature].inventory[loopCounter][1], 8,actors[currentCreature].inventory[loopCounter][1]);
        }
        drawSprite(g,effectImages[actors[currentCreature].inventory[loopCounter][0]][0],46+loopCounter*14,viewHeight-12, Graphics.HCENTER|Graphics.VCENTER);
      }
    }
    String menuDesc;
    // While the stat menu is open, the cursor blinks off on ticks divisible by 3 and sits 4 px
    // lower per option from viewHeight-22, one row per stat bar.
    if(menuSelection!=0)
    {
      if(tick%3!=0)
        drawSprite(g,cursorImage,36,viewHeight-22+menuSelection*4,Graphics.HCENTER|Graphics.VCENTER);
      menuDesc = "\u751f\u547d:\u4e0a\u4e0b\u9009\u62e9,5\u786e\u8ba4";
      if(menuSelection==2)
        menuDesc = "\u9b54\u6cd5:\u4e0a\u4e0b\u9009\u62e9,5\u786e\u8ba4";
      else if(menuSelection==3)
        menuDesc = "\u5f3a\u58ee:\u4e0a\u4e0b\u9009\u62e9,5\u786e\u8ba4";
      else if(menuSelection==4)
        menuDesc = "\u901f\u5ea6:\u4e0a\u4e0b\u9009\u62e9,5\u786e\u8ba4";
    }
    else
    {
      // Otherwise the text describes the selected item, including its count for charged items. An
      // empty slot, or item 57, gets the default hint.
      switch(actors[currentCreature].inventory[selectedSlot][0])
      {
        case 40:
          menuDesc = "\u52a0\u8840 ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u8865\u5145\u751f\u547d";
          break;
        case 41:
          menuDesc = "\u9b54\u6cd5 ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u8865\u5145\u6cd5\u529b";
          break;
        case 42:
          menuDesc = "\u77ac\u95f4\u65e0\u654c ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u77ed\u65f6\u5185\u4e0d\u635f\u5931\u751f\u547d";
          break;
        case 43:
          menuDesc = "\u9690\u5f62\u6212:\u77ed\u65f6\u95f4\u9690\u8eab";
          break;
        case 44:
          menuDesc = "\u62a4\u6212:\u77ed\u65f6\u4e0d\u635f\u5931\u751f\u547d";
          break;
        case 45:
          menuDesc = "\u706b\u866b\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u706b\u866b\u5e2e\u52a9\u653b\u51fb";
          break;
        case 46:
          menuDesc = "\u8bf1\u654c\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u91ca\u653e\u706b\uff0c\u5f15\u8bf1\u654c\u4eba";
          break;
        case 47:
          menuDesc = "\u98de\u9e1f\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u91ca\u653e\u98de\u9e1f\uff0c\u653b\u51fb\u654c\u4eba";
          break;
        case 48:
          menuDesc = "\u5f3a\u58ee\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u77ed\u65f6\u589e\u52a0\u653b\u51fb\u529b";
          break;
        case 49:
          menuDesc = "\u6297\u51fb\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u7528\u9b54\u6cd5\u62b5\u6d88\u653b\u51fb";
          break;
        case 50:
          menuDesc = "\u52b2\u7206\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u957f\u65f6\u589e\u52a0\u653b\u51fb\u529b";
          break;
        case 51:
          menuDesc = "\u706b\u7130\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u706b\u7130\u653b\u51fb\u654c\u4eba";
          break;
        case 52:
          menuDesc = "\u7206\u5c04\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u8fdc\u7a0b\u653b\u51fb";
          break;
        case 53:
          menuDesc = "\u51b7\u51bb\u672f ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u77ed\u65f6\u95f4\u51b0\u51bb\u654c\u4eba";
          break;
        case 54:
          menuDesc = "\u4f53\u80fd\u63d0\u5347:\u7b49\u7ea7\u63d0\u5347";
          break;
        case 55:
          menuDesc = "\u7ea2\u94bb\u77f3 ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u751f\u547d\u6062\u590d";
          break;
        case 56:
          menuDesc = "\u5934\u76d4 ("+actors[currentCreature].inventory[selectedSlot][1]+"):\u89c2\u5bdf\u654c\u4eba\u4f4d\u7f6e";
          break;
        case 58:
          menuDesc = "\u91cd\u51fb:\u589e\u52a0\u653b\u51fb\u80fd\u529b";
          break;
        default:
          menuDesc = "*\u952e\u6218\u6597\uff0c5\u952e\u8df3";
          break;
      }
    }
    GameScreen.drawOutlinedText(g,""+menuDesc,0,viewHeight-36,Graphics.TOP|Graphics.LEFT,1,0,0xffffff);
    // Dialogue shows while messageTimer is positive. speakerIcon 0..3 picks the portrait, text
    // colour and mouth overlay, which shows when tick%4 is below a random 1..3.
    if(messageTimer>0){
      int textColor = 0xbbbbbb;
      if(speakerIcon==0)
      {
        textColor = 0x40ff40;
        drawSprite(g,trollFace,16,16, Graphics.HCENTER|Graphics.VCENTER);
        if(tick%4 < 1+randInt()%3)
          drawSprite(g,effectImages[9][3],15,27, Graphics.HCENTER|Graphics.VCENTER);
      }
      else if(speakerIcon==1)
      {
        textColor = 0xff8040;
        drawSprite(g,barbFace,16,16, Graphics.HCENTER|Graphics.VCENTER);
        if(tick%4 < 1+randInt()%3)
          drawSprite(g,effectImages[9][1],26,24, Graphics.HCENTER|Graphics.VCENTER);
      }
      else if(speakerIcon==2)
      {
        textColor = 0xffff40;
        drawSprite(g,goblinFace,16,16, Graphics.HCENTER|Graphics.VCENTER);
        if(tick%4 < 1+randInt()%3)
          drawSprite(g,effectImages[9][2],23,26, Graphics.HCENTER|Graphics.VCENTER);
      }
      else if(speakerIcon==3)
      {
        textColor = 0xffbbff;
        drawSprite(g,fairyFace,16,16, Graphics.HCENTER|Graphics.VCENTER);
        if(tick%4 < 1+randInt()%3)
          drawSprite(g,effectImages[9][4],23,27, Graphics.HCENTER|Graphics.VCENTER);
      }
      GameScreen.drawOutlinedText(g,""+dialogueLine1,34,4,Graphics.TOP|Graphics.LEFT,1,0,textColor);
      // The second line is skipped when it is the shared empty literal that resetHud and
      // showDialogue assign.
      if(dialogueLine2!="")
      {
        GameScreen.drawOutlinedText(g,""+dialogueLine2+"",34,16,Graphics.TOP|Graphics.LEFT,1,0, textColor);
      }
      GameScreen.drawOutlinedText(g,""+speakerName,2,32,Graphics.TOP|Graphics.LEFT,1,0, textColor);
      // Counting down here ties the message length to the number of HUD draws.
      messageTimer--;
    }
  }
}
