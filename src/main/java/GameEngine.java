/*
 * Runs the game as a state machine on menuState[0]. update() steps loading, play, events and the
 * ending once a tick, onKeyPressed hands each key to the handler of the current screen, and
 * render() draws that same screen through GameCanvas. Loading takes 38 ticks, reading the sprite
 * sets, texts and world tables before the title opens. In play the player and monsters move
 * against a tile grid built per room by enterRoom, and doors, gates, events, bosses and training
 * grounds all change rooms through that method. Progress is saved and loaded by one field-order
 * routine, and paid features are bought by text messages sent on a background thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game behind every screen. GameCanvas calls update() once a tick from its thread and
 * render() from paint; keys come in through onKeyPressed, setKeyState and onKeyReleased.
 */
public final class GameEngine {
  // The screen shown, menuState[0].
  static final int LOADING = 0, TITLE = 1, PLAY = 2, PAUSE = 3, MAP = 4, HELP = 5, OPTIONS = 6, ABOUT = 7, GAMEOVER = 8, SMS = 9, BOSS = 10, STATUS = 11, SHOP = 12, SELL = 13, GUIDE = 14, ENDING = 15, EVENT = 16, ENCHANT = 28;
  
  // The pause menu's entries: map, guide, save, continue, help, settings, back to title.
  private static final byte[] PAUSE_ITEMS = { 30, 31, 33, 34, 35, 36, 37 };
  
  // The dialog group of each event type 0 to 15.
  private static final int[] GROUPS = { 0, 2, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3 };
  
  /**
   * Hit points given back by heal items 12, 13 and 14, indexed by id - 12 and capped at max hp in
   * useItem; item 13 restores 300.
   */
  private static final int[] HEALS = { 100, 300, 9999 };
  
  /**
   * Size of weaponInfo, baseAttack and weaponExp. Every caller of addWeapon checks weaponCount
   * against it first, except reset, which adds to an empty list.
   */
  private static final int MAX_WEAPONS = 40;
  
  /**
   * playTime[1] counts ticks and rolls into playTime[0] here; at the 80 ms frameDelay, 45000 ticks
   * are 3600 seconds.
   */
  private static final int TICKS_PER_HOUR = 45000;
  
  /**
   * Opened through Connector for each message that sendSms sends.
   */
  private static final String SMS_ADDRESS = "sms://8700";
  
  /**
   * Takes the draw calls, the paused and exit flags, and the scroll updates of the list panels.
   */
  private GameCanvas canvas;
  
  /** The channel code put into SMS texts; null when the descriptor has none. */
  public String palNum;
  
  public int frameDelay = 80;
  
  /**
   * Loose slots of game state: [6] ticks of free magic left, [8] the quantity chosen in a shop,
   * [12] the index of the weapon a boss just dropped, [22] the battle timer of a timed fight or
   * -1, [43] the dialog line shown, [51] ticks left in a training ground, [85] the grade of the
   * area's SMS weapon, [97] 1 while the player stands at the area's gate.
   */
  public int[] vars = new int[100];
  
  /** [0] the state, [1] the state a sub-screen returns to. */
  public int[] menuState = new int[2];
  
  /** The cursor of the menu that a sub-screen returns to. */
  private byte[][] backCursor;
  
  /**
   * The tab the STATUS screen shows, 22 to 25, at the current depth.
   */
  public int[] screenStack = new int[1];
  
  /**
   * Index into menuLists, menuCursors and screenStack; those arrays have one entry, so only depth
   * 0 is valid.
   */
  public int screenDepth;
  
  /**
   * Per depth, two cursors of three bytes {selected, row on screen, first shown}, as moveCursor
   * uses them; [1] is the enchant list of the ENCHANT screen.
   */
  public byte[][][] menuLists = new byte[1][][];
  
  /**
   * Which of the two cursors has focus; 1 only while the enchant list is open.
   */
  public byte[] menuCursors = new byte[1];
  
  public SoundPlayer sound = new SoundPlayer();
  
  /**
   * Per sprite set 0 to 34, the images filled in by loadSet from imagePaths; an entry is null if
   * its image failed to load.
   */
  Image[][] images;
  
  /**
   * Per sprite set, the number rows of its "mod" section, passed to the canvas with each frame.
   */
  short[][][] modules;
  
  /**
   * Per sprite set and frame, the frame's parts, four numbers each; readSprites builds them from
   * the "frm" sections.
   */
  short[][][][] frames;
  
  /**
   * Per sprite set and action, the steps of the animation, each {1, frame index}; drawAnim reads
   * the frame index from [1].
   */
  short[][][][] animations;
  
  /**
   * Rows of the "img n" sections; column 0 of each row is the path given to loadImage.
   */
  private String[][][] imagePaths;
  
  /**
   * [0] holds the "narr" and "msg" rows, [1][0] the 14 tables the panels draw from, and [2] to [8]
   * the dialog rows of groups 2 to 8 that GROUPS maps event types to.
   */
  public String[][][][] texts;
  
  /**
   * The hints that event 167 cycles through; records[10] holds the index of the next one.
   */
  public String[][] hintTexts;
  
  /**
   * Four guide entries, each a column of lines that GUIDE shows twelve to a page.
   */
  String[][] guidePages;
  
  /**
   * Passed whole to drawSmsScreen with the product shown.
   */
  String[][] smsTexts;
  
  public String[] smsInfo;
  
  public String[][] smsDetails;
  
  /**
   * Replaced by a new Player on each reset, so references to the old one must not be kept across a
   * new game or load.
   */
  public Player player;
  
  /**
   * An actor of the HUD set with 16 animations, handed to the dialog, map and panel draws.
   */
  Actor ui;
  
  /**
   * Ids 0 to 17 are held items: 0 lets the game be saved anywhere, 12 to 14 heal, 15 restores mp,
   * 16 gives free magic, 17 revives. Ids 18 to 27 are kept by countWeapons.
   */
  public int[] itemCounts = new int[28];
  
  /**
   * Icon per item id; the constructor sets each to its own id.
   */
  public int[] itemIcons = new int[28];
  
  /**
   * Prices of the ids below 18; the ids from 18 up are weapon grades, priced from weaponData.
   */
  private short[] itemPrices;
  
  /**
   * Nine bytes per owned weapon: [1] the grade, [2] the level 0 to 4, then three enchant slots as
   * pairs at 3-4, 5-6 and 7-8, each a state (-1 locked, 0 open and empty, 1 filled) followed by
   * the enchant id.
   */
  public byte[][] weaponInfo = new byte[MAX_WEAPONS][];
  
  /**
   * How many leading entries of the three weapon arrays are in use; removeWeapon closes the gap
   * left by a sale.
   */
  int weaponCount;
  
  public int[] baseAttack = new int[MAX_WEAPONS];
  
  /**
   * Exp of each weapon toward its next level; gainExp sets it back to 0 at each level.
   */
  public int[] weaponExp = new int[MAX_WEAPONS];
  
  /** Per grade: base attack, weapon exp to levels 1 to 4, price, six unused, magic id. */
  public short[][] weaponData;
  
  /**
   * Weapon attack in percent per weapon level; a base of 50 at level 3 gives 50 * 170 / 100 = 85.
   */
  public int[] levelAttackPercent = { 100, 120, 140, 170, 200 };
  
  /**
   * Icons of the ten weapon grades, 18 to 27.
   */
  public int[] weaponIcons = new int[10];
  
  /**
   * Icons of the 18 enchants, 28 to 45.
   */
  public int[] enchantIcons = new int[18];
  
  public byte[] enchantIds = new byte[18];
  
  public byte[] statTypes = new byte[10];
  
  /**
   * Per enchant, [0] is 1 once unlocked; checkEnchants only ever sets it.
   */
  public short[][] enchantStates;
  
  /**
   * [0] whole hours played, [1] ticks into the current hour.
   */
  public int[] playTime;
  
  /**
   * [0] the monsters killed in all; enchants 10 and 11 unlock at 1000 and 2000.
   */
  public int[] killCount;
  
  /**
   * [5] to [8] the best times in ticks of the timed bosses 16 to 19, 0 while unbeaten; [10] the
   * next hint. All eleven are saved.
   */
  public int[] records;
  
  /**
   * Per weapon grade, 1 once a weapon of that grade has been owned; collectionPercent counts them.
   */
  public byte[] collected;
  
  /** Per area: [0] 1 once opened, [1] the level that opens it, 0 when its boss does. */
  public int[][] unlocks = new int[22][2];
  
  /**
   * Per area, the percent of its rooms visited, set in enterRoom.
   */
  public int[] explorePercent;
  
  /** Per product: its code in the text, price of one message, total price, paid so far. */
  public int[][] smsCounts = new int[6][];
  
  /**
   * Which of the two pages the SMS screen shows; 2 and 8 flip it.
   */
  public int smsPage;
  
  /**
   * Per area, [0][0][0] is the grade of the weapon sold by SMS there, and [0][1] holds at [6] its
   * attack in percent of the grade's base and at [7] to [9] its three enchant ids.
   */
  public short[][][][] smsRewards = new short[22][][][];
  
  public int area;
  
  /**
   * While a boss fights, a one-entry array of it; hit compares against [0] to know when the boss
   * falls. Null outside a fight.
   */
  public Monster[] bosses;
  
  /**
   * Ticks into a timed boss fight, mirrored into vars[22] by play.
   */
  public int battleTimer;
  
  /**
   * The training area that event 160 offers, chosen by the player's level.
   */
  public int[] targetArea = new int[1];
  
  /**
   * 7 while a choice event (type 9) is up, 0 otherwise.
   */
  public int[] dialogState = new int[1];
  
  /**
   * What the last item use gave: 0 used, 1 nothing happened and the item was kept.
   */
  public int useResult;
  
  // The world, per area: rooms (size, column, row, layout), doors, visited rooms, spawns
  // (type, x, y), gates (room, column) and the boss, save and shop rooms.
  private byte[] roomSizes;
  
  /**
   * Per layout, the tiles as triplets of column, row and a value whose bits above the lowest three
   * give the module.
   */
  private short[][] layouts;
  
  /**
   * Rows of numbers per monster type, passed to each Monster made of that type.
   */
  private short[][] monsterStats;
  
  /**
   * Per area, four bytes per room: size index, column and row of its corner on the area grid, and
   * layout index. Columns are 240 pixels wide and rows 320 high.
   */
  private byte[][] rooms = new byte[22][];
  
  /**
   * Per area and room, triplets of the room's screen column, screen row and side flags, 4 for a
   * door on the left and 8 on the right.
   */
  private byte[][][] doors = new byte[22][][];
  
  private byte[][] visited = new byte[22][];
  
  /**
   * Per area and room, triplets of monster type, x and y.
   */
  private short[][][] spawns = new short[22][][];
  
  /**
   * Per area, the room and grid column of the gate to the next area.
   */
  private int[][] gates = new int[22][];
  
  /**
   * Per area, room lists: [0] boss rooms, [1] shop rooms, [2] save rooms; the map draws them.
   */
  private byte[][][] markers = new byte[3][22][];
  
  /**
   * Per boss, {{area, room}, {weapon grade dropped, monster type}}.
   */
  public byte[][][] bossData = new byte[8][][];
  
  /** Per id: room (-1 for popups), type, text, column, area. */
  public byte[][] events = new byte[168][];
  
  /**
   * Per event id, 1 once its last line has been read; saved with the game.
   */
  private byte[] eventsDone;
  
  /**
   * Per boss, 1 once beaten; enterRoom only starts a fight for bosses still at 0.
   */
  byte[] bossBeaten;
  
  // The room being played.
  int room;
  
  /**
   * One place per spawn, plus a last one kept for the boss, null until the fight starts.
   */
  Monster[] monsters = new Monster[0];
  
  /**
   * The layout of the current room, in the triplet form of layouts.
   */
  private short[] tiles;
  
  /**
   * One byte per 20-pixel cell of the room, row by row, with row 0 at the bottom since y grows
   * upward: 0 empty, 1 block, 2 platform.
   */
  private byte[] grid;
  
  private int gridColumns;
  
  /**
   * The room's width in pixels: 240 per screen column it spans.
   */
  int roomWidth;
  
  private int roomHeight;
  
  /**
   * The world point at the left of the view, clamped in play so the view stays in the room.
   */
  private int camX;
  
  /**
   * The world height at the bottom of the view, clamped the same way.
   */
  private int camY;
  
  /**
   * The boss of the current room, or -1 when there is none or it is beaten.
   */
  private int bossIndex = -1;
  
  int eventId;
  
  /**
   * Ticks since the current event or the ending began; the dialog and the ending's time limit read
   * it.
   */
  private int eventTicks;
  
  /**
   * The id of the marker event within reach of the player, 0 when there is none; key 2 acts on it.
   */
  private int markerEvent;
  
  /**
   * Whether the player stood at the training offer last tick, so the offer opens only on the tick
   * the player steps onto it.
   */
  private boolean atOffer;
  
  /**
   * The area, room, x and y to put the player back at when a training ground runs out.
   */
  int[] trainingReturn = new int[4];
  
  // Screens.
  int loadStep;
  
  /**
   * The step of the current screen; the shop panels use 0 list, 1 quantity, 2 confirm and 3 the
   * result popup.
   */
  int mode;
  
  /**
   * The outcome of the step, shown in a popup and read by the key handlers; the codes differ per
   * screen.
   */
  int result;
  
  int page;
  
  /**
   * True while the title asks whether to overwrite the existing save.
   */
  boolean prompt;
  
  /**
   * The ids or weapon indices listed by the current shop or status panel, read with the cursor.
   */
  private byte[] list;
  
  /**
   * The potions on sale, the first part of list on the SELL screen; rows past it are weapons.
   */
  private byte[] sellItems;
  
  private int smsProduct;
  
  /**
   * Written from the sending thread in sendSms and read by the key handler and render.
   */
  int smsStatus;
  
  /**
   * Ticks since start, used to time the double press of 8.
   */
  private int ticks;
  
  // Play.
  private boolean[] held = new boolean[10];
  
  private int attackTimer;
  
  /**
   * Ticks in which monsters can't hurt the player again; drawWorld skips the player on odd values,
   * so it blinks.
   */
  private int hurtTimer;
  
  /**
   * Ticks left in which platforms don't hold the player, set by a double press of 8.
   */
  private int dropTimer;
  
  /**
   * The tick of the last press of 8; it starts at -100 so the first press never counts as a
   * double.
   */
  private int lastSquat = -100;
  
  /**
   * Set to 8 on entering a room and counted down each tick; drawWorld darkens the screen in step
   * with it.
   */
  int fade;
  
  /**
   * Ticks left of a white flash over the screen, after a save or a magic attack.
   */
  private int flash;
  
  public GameEngine(GameCanvas canvas) {
    this.canvas = canvas;
    // The constructor fills the icon and id tables with fixed mappings; the game's data only comes
    // in through update's loading steps.
    this.ui = anims(16);
    for (int i = 0; i < 28; i++)
      this.itemIcons[i] = i; 
    for (int i = 0; i < 18; i++) {
      this.enchantIds[i] = (byte)i;
      this.enchantIcons[i] = 28 + i;
    } 
    for (int i = 0; i < 10; i++) {
      this.statTypes[i] = (byte)i;
      this.weaponIcons[i] = 18 + i;
    } 
  }
  
  // An actor of the HUD set with count animations, all at (0, 320).
  private static Actor anims(int count) {
    // Set 26 is the HUD sprite set; an actor and its animations all start at (0, 320).
    Actor actor = new Actor(26, 0, 320);
    actor.anims = new Actor[count];
    for (int i = 0; i < count; i++)
      actor.anims[i] = new Actor(26, 0, 320); 
    return actor;
  }
  
  public static Image loadImage(String path) {
    // A missing image gives null rather than stopping the loading steps.
    try {
      return Image.createImage(path);
    } catch (Exception exception) {
      return null;
    } 
  }
  
  // ---------------------------------------------------------------- loading
  
  private void load() throws IOException {
    // One step per tick so the loading bar can be drawn between them: step 0 reads the sprite
    // tables and loads set 34, steps 1 to 34 load sets 0 to 33, step 35 the texts, step 36 the
    // world, and step 37 the sounds before the title opens.
    if (this.loadStep == 0) {
      readSprites();
      loadSet(34);
    } else if (this.loadStep < 35) {
      loadSet(this.loadStep - 1);
    } else if (this.loadStep == 35) {
      readTexts();
    } else if (this.loadStep == 36) {
      readWorld();
    } else {
      this.sound.load();
      openScreen(TITLE);
    } 
    this.loadStep++;
  }
  
  private void loadSet(int set) {
    // Loads every image of one set, in the order its "img" rows list them.
    for (int i = 0; i < this.images[set].length; i++)
      this.images[set][i] = loadImage(this.imagePaths[set][i][0]); 
  }
  
  private void readSprites() throws IOException {
    // Sections of the sprite file, keyed by name such as "img 3", each a table of rows of strings.
    Hashtable data = Tools.readSections("/data/sprites");
    this.images = new Image[35][];
    this.imagePaths = new String[35][][];
    this.modules = new short[35][][];
    this.frames = new short[35][][][];
    this.animations = new short[35][][][];
    for (int set = 0; set < 35; set++) {
      this.imagePaths[set] = rows(data, "img " + set);
      this.images[set] = new Image[this.imagePaths[set].length];
      this.modules[set] = numberRows(rows(data, "mod " + set));
      String[][] rows = rows(data, "frm " + set);
      // Collects the set's frames in order, so a row of "blank n" takes n places.
      java.util.Vector list = new java.util.Vector();
      for (int i = 0; i < rows.length; i++) {
        // A row is a frame's parts, four numbers each, or "blank n": n frames with no parts.
        boolean blank = rows[i][0].startsWith("blank");
        short[] values = blank ? new short[0] : Tools.numbers(rows[i][0]);
        // The row's numbers four at a time, one part per four.
        short[][] parts = new short[values.length / 4][4];
        for (int j = 0; j < values.length; j++)
          parts[j / 4][j % 4] = values[j]; 
        // The count after the six characters of "blank " repeats the same empty part array; "blank
        // 3" adds three frames, a plain row adds one.
        for (int j = blank ? Integer.parseInt(rows[i][0].substring(6)) : 1; j > 0; j--)
          list.addElement(parts); 
      } 
      this.frames[set] = new short[list.size()][][];
      list.copyInto(this.frames[set]);
      short[][] actions = numberRows(rows(data, "ani " + set));
      this.animations[set] = new short[actions.length][][];
      // Each number of an "ani" row becomes a step of that animation, pointing at a frame of the
      // set.
      for (int i = 0; i < actions.length; i++) {
        this.animations[set][i] = new short[actions[i].length][];
        for (int j = 0; j < actions[i].length; j++)
          this.animations[set][i][j] = new short[] { 1, actions[i][j] }; 
      } 
    } 
  }
  
  private static String[][] rows(Hashtable data, String name) {
    // A missing section gives an empty table, so callers loop over nothing instead of failing on
    // null.
    String[][] rows = (String[][])data.get(name);
    return (rows == null) ? new String[0][] : rows;
  }
  
  private static short[][] numberRows(String[][] rows) {
    // Reads column 0 of each row as a list of numbers.
    short[][] values = new short[rows.length][];
    for (int i = 0; i < rows.length; i++)
      values[i] = Tools.numbers(rows[i][0]); 
    return values;
  }
  
  private static String[] column(String[][] rows) {
    // Column 0 of each row as a plain list of strings.
    String[] values = new String[rows.length];
    for (int i = 0; i < rows.length; i++)
      values[i] = rows[i][0]; 
    return values;
  }
  
  private void readTexts() throws IOException {
    // Texts come in groups: narration and messages, the 14 tables "t0" to "t13", the dialog groups
    // "d2 0" to "d8 0", hints, four guide entries and the SMS texts.
    Hashtable data = Tools.readSections("/data/texts");
    this.texts = new String[9][][][];
    this.texts[0] = new String[][][] { rows(data, "narr"), rows(data, "msg") };
    String[][] tables = new String[14][];
    for (int k = 0; k < 14; k++)
      tables[k] = column(rows(data, "t" + k)); 
    this.texts[1] = new String[][][] { tables };
    for (int g = 2; g < 9; g++)
      this.texts[g] = new String[][][] { rows(data, "d" + g + " 0") }; 
    this.hintTexts = rows(data, "hint");
    this.guidePages = new String[4][];
    for (int i = 0; i < 4; i++)
      this.guidePages[i] = column(rows(data, "g" + i)); 
    this.smsInfo = column(rows(data, "smsinfo"));
    this.smsDetails = rows(data, "smsdet");
    this.smsTexts = rows(data, "smstext");
  }
  
  private void readWorld() throws IOException {
    // Loads the world's tables: room sizes, layouts, monster types, weapon grades, item prices,
    // bosses, the areas, events and the SMS products and rewards.
    Hashtable data = Tools.readSections("/data/world");
    // Pairs of width and height in screens; a room of size index s reads [2s] and [2s + 1].
    this.roomSizes = bytes(numberRows(rows(data, "sizes")));
    this.layouts = numberRows(rows(data, "layouts"));
    this.monsterStats = numberRows(rows(data, "types"));
    this.weaponData = numberRows(rows(data, "weapons"));
    this.itemPrices = Tools.numbers(rows(data, "items")[0][0]);
    short[][] bosses = numberRows(rows(data, "bosses"));
    for (int i = 0; i < 8; i++) {
      // Each boss row is area, room, grade and type; the room also goes on the area's list of boss
      // rooms.
      this.bossData[i] = new byte[][] { { (byte)bosses[i][0], (byte)bosses[i][1] }, { (byte)bosses[i][2], (byte)bosses[i][3] } };
      this.markers[0][bosses[i][0]] = append(this.markers[0][bosses[i][0]], bosses[i][1]);
    } 
    for (int a = 0; a < 22; a++) {
      String[][] rows = rows(data, "area " + a);
      // The head row of an area: the level that opens it, then the gate's room and column.
      short[] head = Tools.numbers(rows[0][0]);
      this.unlocks[a][1] = head[0];
      this.gates[a] = new int[] { head[1], head[2] };
      // Every row after the head is a room: its four room numbers, its spawns and its doors in
      // three columns.
      int count = rows.length - 1;
      this.rooms[a] = new byte[count * 4];
      this.doors[a] = new byte[count][];
      this.spawns[a] = new short[count][];
      for (int r = 0; r < count; r++) {
        short[] room = Tools.numbers(rows[r + 1][0]);
        for (int i = 0; i < 4; i++)
          this.rooms[a][r * 4 + i] = (byte)room[i]; 
        this.spawns[a][r] = Tools.numbers(rows[r + 1][1]);
        // The doors of a room flattened to bytes, three per door.
        this.doors[a][r] = bytes(new short[][] { Tools.numbers(rows[r + 1][2]) });
      } 
    } 
    // Each row is id, room, type, text, column and area; the event is stored by id without the id.
    short[][] events = numberRows(rows(data, "events"));
    for (int i = 0; i < events.length; i++) {
      short[] e = events[i];
      this.events[e[0]] = new byte[] { (byte)e[1], (byte)e[2], (byte)e[3], (byte)e[4], (byte)e[5] };
      // A marker's text says what stands there: 0 a save point (markers[2]), 1 a shopkeeper
      // (markers[1]).
      if (e[2] == 0)
        this.markers[2 - e[3]][e[5]] = append(this.markers[2 - e[3]][e[5]], e[1]); 
    } 
    short[][] sms = numberRows(rows(data, "sms"));
    for (int k = 0; k < 6; k++)
      this.smsCounts[k] = new int[] { sms[k][0], sms[k][1], sms[k][2], 0 }; 
    short[][] rewards = numberRows(rows(data, "smsweapon"));
    for (int a = 0; a < 22; a++) {
      short[] r = rewards[a];
      // Wraps the area's reward as {{grade}, {six zeros, attack percent, three enchants}} to match
      // the reads in openShop and smsPaid.
      this.smsRewards[a] = new short[][][] { { { r[0] }, { 0, 0, 0, 0, 0, 0, r[1], r[2], r[3], r[4] } } };
    } 
  }
  
  private static byte[] bytes(short[][] rows) {
    // Flattens rows of numbers into one byte array, cutting each number to a byte.
    byte[] values = new byte[0];
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++)
        values = append(values, rows[i][j]); 
    } 
    return values;
  }
  
  private static byte[] append(byte[] values, int value) {
    // A null array counts as empty; each call copies the whole array to grow it by one.
    byte[] longer = new byte[(values == null) ? 1 : (values.length + 1)];
    if (values != null)
      System.arraycopy(values, 0, longer, 0, values.length); 
    longer[longer.length - 1] = (byte)value;
    return longer;
  }
  
  // ---------------------------------------------------------------- the game's state
  
  private void newGame() {
    // A new game always begins in area 0, room 0, at (40, 20).
    reset();
    enterRoom(0, 0, 40, 20);
  }
  
  private void reset() {
    // Builds the starting state: a new player, emptied counters, area 0 alone open, no room
    // visited. The world tables must already be read, as the weapon and room sizes come from them.
    Player p = this.player = new Player();
    p.hp = new int[] { 100, 100 };
    p.mp = new int[] { 50, 50 };
    p.gold = new int[] { 200, 0 };
    p.level = new int[] { 1, 30 };
    p.exp = new int[] { 0, 30 };
    // Six animations for the player; play places [5] on screen by the camera.
    p.anims = anims(6).anims;
    this.itemCounts = new int[28];
    // A new game starts with three of the first heal item.
    this.itemCounts[12] = 3;
    this.enchantStates = new short[18][1];
    // Enchants 0, 6 and 12 have no condition.
    this.enchantStates[0][0] = this.enchantStates[6][0] = this.enchantStates[12][0] = 1;
    this.playTime = new int[2];
    this.killCount = new int[1];
    this.records = new int[11];
    this.collected = new byte[10];
    this.weaponCount = 0;
    // The starting weapon of grade 0 takes index 0 and is equipped below.
    addWeapon(0, this.weaponData[0][0]);
    this.explorePercent = new int[22];
    this.eventsDone = new byte[168];
    this.bossBeaten = new byte[8];
    for (int a = 0; a < 22; a++) {
      this.unlocks[a][0] = (a == 0) ? 1 : 0;
      // One visited flag per room of the area, four room bytes per room.
      this.visited[a] = new byte[this.rooms[a].length / 4];
    } 
    for (int k = 0; k < 6; k++)
      this.smsCounts[k][3] = 0; 
    this.vars = new int[100];
    // -1 means no timed fight runs.
    this.vars[22] = -1;
    this.battleTimer = 0;
    equip(0);
  }
  
  // Writes the game to out, or reads it from in, field by field in one order.
  private void transfer(DataInputStream in, DataOutputStream out) throws IOException {
    Player p = this.player;
    // Counters are written or read in place, so loadGame's reset must size them first.
    int[][] arrays = { p.hp, p.mp, p.gold, p.level, p.exp, this.itemCounts, this.playTime, this.killCount, this.records, this.explorePercent };
    for (int i = 0; i < arrays.length; i++)
      transfer(in, out, arrays[i]); 
    // Single values go through a local array, so one call serves both ways: written out, or read
    // and copied back below.
    int[] place = { p.weapon, this.area, this.room, p.x, p.y, this.weaponCount, this.vars[51] };
    transfer(in, out, place);
    transfer(in, out, this.trainingReturn);
    p.weapon = place[0];
    this.area = place[1];
    this.room = place[2];
    p.x = place[3];
    p.y = place[4];
    this.weaponCount = place[5];
    this.vars[51] = place[6];
    for (int i = 0; i < this.weaponCount; i++) {
      // On reading, each weapon gets a fresh nine-byte record for readFully to fill.
      if (in != null)
        this.weaponInfo[i] = new byte[9]; 
      transfer(in, out, this.weaponInfo[i]);
      int[] weapon = { this.baseAttack[i], this.weaponExp[i] };
      transfer(in, out, weapon);
      this.baseAttack[i] = weapon[0];
      this.weaponExp[i] = weapon[1];
    } 
    for (int i = 0; i < 18; i++) {
      // Enchant states are shorts, widened to ints for the stream and cut back after.
      int[] state = { this.enchantStates[i][0] };
      transfer(in, out, state);
      this.enchantStates[i][0] = (short)state[0];
    } 
    transfer(in, out, this.collected);
    transfer(in, out, this.eventsDone);
    transfer(in, out, this.bossBeaten);
    for (int a = 0; a < 22; a++) {
      // The unlock pair and visited flags of each area, in area order.
      transfer(in, out, this.unlocks[a]);
      transfer(in, out, this.visited[a]);
    } 
    for (int k = 0; k < 6; k++)
      transfer(in, out, this.smsCounts[k]); 
  }
  
  private static void transfer(DataInputStream in, DataOutputStream out, int[] values) throws IOException {
    // out non-null writes each value, otherwise each value is read from in, four bytes apiece.
    for (int i = 0; i < values.length; i++) {
      if (out != null) {
        out.writeInt(values[i]);
      } else {
        values[i] = in.readInt();
      } 
    } 
  }
  
  private static void transfer(DataInputStream in, DataOutputStream out, byte[] values) throws IOException {
    // Reads exactly the array's length, so the array must already have the size it was saved with.
    if (out != null) {
      out.write(values);
    } else {
      in.readFully(values);
    } 
  }
  
  private void saveGame() {
    try {
      // The whole game is serialized into one byte array first, then stored as a single record.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      transfer(null, new DataOutputStream(bytes));
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("save", true);
      // The first save adds record 1; later saves overwrite it.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      } 
      store.closeRecordStore();
      // The flash shows only when the write got this far; any failure leaves no sign.
      this.flash = 4;
    } catch (Exception exception) {}
  }
  
  // False, with nothing entered, when there is no save or it can't be read.
  private boolean loadGame() {
    try {
      // Opening without create fails when there is no store, which lands in the catch.
      RecordStore store = RecordStore.openRecordStore("save", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      // Resets first so every array has its saved size before the stream fills it.
      reset();
      transfer(new DataInputStream(new ByteArrayInputStream(data)), null);
    } catch (Exception exception) {
      return false;
    } 
    // Rebuilds the weapon counts from the weapons read, then equips and places the player where it
    // was saved.
    countWeapons();
    equip(this.player.weapon);
    enterRoom(this.area, this.room, this.player.x, this.player.y);
    return true;
  }
  
  private static boolean hasSave() {
    try {
      RecordStore store = RecordStore.openRecordStore("save", false);
      // Only checks that a record exists, not that it can be read.
      boolean saved = store.getNumRecords() > 0;
      store.closeRecordStore();
      return saved;
    } catch (Exception exception) {
      return false;
    } 
  }
  
  // ---------------------------------------------------------------- weapons, items, progress
  
  int addWeapon(int grade, int attack) {
    // Takes the next free index and returns it; with three weapons owned the new one is index 3.
    int i = this.weaponCount++;
    // Slot k opens when the weapon reaches level k + 1.
    this.weaponInfo[i] = new byte[] { 0, (byte)grade, 0, -1, 0, -1, 0, -1, 0 };
    this.baseAttack[i] = attack;
    this.weaponExp[i] = 0;
    // Marks the grade as owned for the collection.
    this.collected[grade] = 1;
    countWeapons();
    return i;
  }
  
  private void removeWeapon(int index) {
    // Moves every later weapon down one place. Owning five with the third equipped (index 2),
    // selling index 1 moves the equipped one to index 1.
    for (int i = index; i < this.weaponCount - 1; i++) {
      this.weaponInfo[i] = this.weaponInfo[i + 1];
      this.baseAttack[i] = this.baseAttack[i + 1];
      this.weaponExp[i] = this.weaponExp[i + 1];
    } 
    this.weaponCount--;
    if (this.player.weapon > index)
      this.player.weapon--; 
    countWeapons();
  }
  
  // Items 18 to 27 count the weapons owned of grades 0 to 9.
  private void countWeapons() {
    // Items 18 to 27 are rebuilt from the owned weapons each time, never kept by hand.
    for (int g = 0; g < 10; g++)
      this.itemCounts[18 + g] = 0; 
    for (int i = 0; i < this.weaponCount; i++)
      this.itemCounts[18 + this.weaponInfo[i][1]]++; 
  }
  
  private void equip(int index) {
    Player p = this.player;
    // Copies the weapon's grade and level to the player and works out its attack.
    p.weapon = index;
    p.weaponType = this.weaponInfo[index][1];
    p.weaponLevel = this.weaponInfo[index][2];
    // attack[0] is the weapon's attack at its level, attack[1] adds 2 per player level: base 50 at
    // weapon level 1 gives 60, and 70 at player level 5.
    p.attack[0] = this.baseAttack[index] * this.levelAttackPercent[p.weaponLevel] / 100;
    p.attack[1] = p.attack[0] + p.level[0] * 2;
  }
  
  public int expToNext(int grade, int level) {
    // Columns 1 to 4 of the grade's row hold the exp from levels 0 to 3 to the next.
    return this.weaponData[grade][1 + level];
  }
  
  public int currentHealItem() {
    // The lowest heal item held, or -1 when none is.
    return firstHeld(12, 14);
  }
  
  public int currentMagicItem() {
    return firstHeld(15, 16);
  }
  
  private int firstHeld(int first, int last) {
    // The first id from first to last with a count above zero, or -1.
    for (int id = first; id <= last; id++) {
      if (this.itemCounts[id] > 0)
        return id; 
    } 
    return -1;
  }
  
  public int buyPrice(int id, int count) {
    // Three of an item priced 40 cost 120; grades are priced from column 5 of weaponData.
    return ((id >= 18) ? this.weaponData[id - 18][5] : this.itemPrices[id]) * count;
  }
  
  // kind 0 prices item id, kind 1 the owned weapon id: half the buy price.
  public int sellPrice(int kind, byte id, int count) {
    // Halves the price of one before multiplying, so a price of 75 sells two for 37 * 2 = 74.
    return buyPrice((kind == 1) ? (18 + this.weaponInfo[id][1]) : id, 1) / 2 * count;
  }
  
  // The price band comes from the grade's colour.
  public int enchantCost(int weaponLevel, int color, byte id) {
    // The grade's colour picks a band from its place in the table; band 1 at weapon level 2 costs
    // 100 * 2 * 3 = 600.
    int band = 1 + Tools.indexOfInt(color, new int[] { 6674541, 4044011, 11689977 });
    return 100 * (band + 1) * (weaponLevel + 1);
  }
  
  private int carryCap() {
    // Product 2 raises how many of an item can be carried.
    return paid(2) ? 999 : 99;
  }
  
  private boolean paid(int product) {
    // A product counts as paid once paid-so-far reaches its total; a total of 3 at 1 a message
    // takes three sends.
    return this.smsCounts[product][3] >= this.smsCounts[product][2];
  }
  
  public int unlockPercent() {
    int count = 0;
    for (int a = 0; a < 22; a++)
      count += this.unlocks[a][0]; 
    // Percent of the 22 areas opened, rounded down; 11 open give 50.
    return count * 100 / 22;
  }
  
  public int exploreTotal() {
    // Sum of every area's explore percent, up to 2200.
    int total = 0;
    for (int a = 0; a < 22; a++)
      total += this.explorePercent[a]; 
    return total;
  }
  
  public int collectionPercent() {
    int count = 0;
    for (int g = 0; g < 10; g++)
      count += this.collected[g]; 
    // Ten grades at 10 percent each.
    return count * 10;
  }
  
  public int enchantCollectionPercent() {
    int count = 0;
    for (int i = 0; i < 18; i++)
      count += this.enchantStates[i][0]; 
    // Three of 18 unlocked give 300 / 18 = 16.
    return count * 100 / 18;
  }
  
  // An enchant unlocks once its condition holds, and stays unlocked.
  private void checkEnchants() {
    Player p = this.player;
    // One condition per enchant id; 0, 6 and 12 are false here as reset already unlocks them. play
    // calls this every tick.
    boolean[] met = { false, p.attack[1] >= 100, fast(8), p.mp[1] >= 100, this.bossBeaten[0] == 1, fast(7), false, this.bossBeaten[1] == 1, fast(6), this.bossBeaten[2] == 1, 
        this.killCount[0] >= 1000, this.killCount[0] >= 2000, false, p.level[0] >= 30, this.playTime[0] >= 3, this.bossBeaten[3] == 1, p.gold[0] >= 10000, fast(5) };
    for (int i = 0; i < 18; i++) {
      if (met[i])
        this.enchantStates[i][0] = 1; 
    } 
  }
  
  // A timed boss beaten within 30 seconds.
  private boolean fast(int record) {
    // Zero means the boss has no time yet; at 80 ms a tick, 375 ticks are 30 seconds.
    return this.records[record] > 0 && this.records[record] <= 375;
  }
  
  private void gainExp(int exp) {
    Player p = this.player;
    // Level-ups repeat while exp covers the need; each needs 30 per level, adds 10 max hp and 5
    // max mp and fills both.
    p.exp[0] += exp;
    while (p.exp[0] >= p.exp[1]) {
      // At the level cap the exp stops at the amount needed and no more is kept.
      if (p.level[0] >= p.level[1]) {
        p.exp[0] = p.exp[1];
        break;
      } 
      // At level 1 needing 30, a gain of 70 leaves 40 at level 2 needing 60, and the loop stops
      // there.
      p.exp[0] -= p.exp[1];
      p.level[0]++;
      p.exp[1] = p.level[0] * 30;
      p.hp[0] = p.hp[1] += 10;
      p.mp[0] = p.mp[1] += 5;
    } 
    byte[] weapon = this.weaponInfo[p.weapon];
    // The equipped weapon gets the same exp; on a level-up its exp starts again from 0, dropping
    // any surplus, and the next enchant slot opens.
    if (weapon[2] < 4 && (this.weaponExp[p.weapon] += exp) >= expToNext(weapon[1], weapon[2])) {
      this.weaponExp[p.weapon] = 0;
      weapon[2]++;
      weapon[1 + 2 * weapon[2]] = 0;
    } 
    // Re-equips so both attack values follow the new levels.
    equip(p.weapon);
  }
  
  private int useItem(int id) {
    Player p = this.player;
    // A heal at full hp, or an mp potion at full mp, does nothing and is kept.
    if (id >= 12 && id <= 14) {
      if (p.hp[0] >= p.hp[1])
        return 1; 
      p.hp[0] = Math.min(p.hp[1], p.hp[0] + HEALS[id - 12]);
    } else if (id == 15) {
      if (p.mp[0] >= p.mp[1])
        return 1; 
      p.mp[0] = Math.min(p.mp[1], p.mp[0] + 100);
    } else if (id == 16) {
      // 30 seconds of 80 ms ticks.
      this.vars[6] = 375;
    } else {
      // Ids outside 12 to 16 can't be used from here.
      return 1;
    } 
    // Only reached when the item took effect.
    this.itemCounts[id]--;
    return 0;
  }
  
  // ---------------------------------------------------------------- the world
  
  private static boolean training(int area) {
    // The three training grounds, which are left out of the gate chain.
    return area == 6 || area == 14 || area == 19;
  }
  
  // The next area on the gate chain, which passes the training grounds by.
  private static int nextArea(int area) {
    int next = area + 1;
    // From area 5 the gate leads to 7, and from 13 to 15.
    return training(next) ? (next + 1) : next;
  }
  
  void enterRoom(int a, int r, int x, int y) {
    this.area = a;
    this.room = r;
    byte[] rs = this.rooms[a];
    // Each room's size index points at its pair in roomSizes; a room two screens wide and one high
    // is 480 by 320 pixels, 24 by 16 cells.
    int size = rs[r * 4] << 1;
    this.roomWidth = this.roomSizes[size] * 240;
    this.roomHeight = this.roomSizes[size + 1] * 320;
    this.tiles = this.layouts[rs[r * 4 + 3]];
    this.gridColumns = this.roomWidth / 20;
    // A fresh grid of empty cells, one byte per 20-pixel cell of the room.
    this.grid = new byte[this.gridColumns * this.roomHeight / 20];
    // Module 1 is a platform, any other a solid block.
    for (int i = 0; i < this.tiles.length; i += 3)
      this.grid[this.tiles[i + 1] * this.gridColumns + this.tiles[i]] = (byte)(((this.tiles[i + 2] >> 3) == 1) ? 2 : 1); 
    short[] s = this.spawns[a][r];
    // The last place is kept for the boss.
    this.monsters = new Monster[s.length / 3 + 1];
    for (int i = 0; i < s.length; i += 3)
      this.monsters[i / 3] = new Monster(s[i], s[i + 1], s[i + 2], this.monsterStats[s[i]]); 
    Player p = this.player;
    p.x = x;
    p.y = y;
    // Entering a room always stops the player.
    p.vx = p.vy = 0;
    this.visited[a][r] = 1;
    int count = 0;
    for (int i = 0; i < this.visited[a].length; i++)
      count += this.visited[a][i]; 
    // The area's share of visited rooms, rounded down; 3 of 8 gives 37.
    this.explorePercent[a] = count * 100 / this.visited[a].length;
    this.unlocks[a][0] = 1;
    // Every room change also closes any fight and screen, and sets play running with the fade in.
    this.fade = 8;
    this.bosses = null;
    this.bossIndex = -1;
    this.vars[22] = -1;
    this.menuState[0] = PLAY;
    // A boss not yet beaten holds the room on the BOSS screen, and no event starts.
    for (int i = 0; i < 8; i++) {
      if (this.bossData[i][0][0] == a && this.bossData[i][0][1] == r && this.bossBeaten[i] == 0) {
        this.bossIndex = i;
        this.menuState[0] = BOSS;
        return;
      } 
    } 
    // The first event of the room that has not played starts; the hint plays each time.
    for (int id = 1; id < 168; id++) {
      byte[] e = this.events[id];
      // Marker events (type 0) and choices (type 9) never start on entry; only events placed in
      // this area and room do.
      if (e != null && e[0] == r && e[4] == a && e[1] != 0 && e[1] != 9 && (this.eventsDone[id] == 0 || id == 167)) {
        startEvent(id);
        return;
      } 
    } 
  }
  
  // What fills a point of the room: 0 nothing, 1 a block, 2 a platform. Below the room is solid.
  private int cell(int x, int y) {
    // Below the room counts as a block, so nothing falls out; past the sides or the top counts as
    // empty.
    if (y < 0)
      return 1; 
    int column = x / 20;
    int index = y / 20 * this.gridColumns + column;
    return (x < 0 || column >= this.gridColumns || index >= this.grid.length) ? 0 : this.grid[index];
  }
  
  // What the player stands on.
  private int underFeet() {
    // Samples one pixel below the feet at 7 pixels either side of the centre and gives the larger
    // cell value.
    return Math.max(cell(this.player.x - 7, this.player.y - 1), cell(this.player.x + 7, this.player.y - 1));
  }
  
  private boolean solid(int x, int y) {
    // Samples the column at three heights over the player's 40-pixel body: the feet, the middle
    // and near the head.
    return cell(x, y + 1) == 1 || cell(x, y + 20) == 1 || cell(x, y + 38) == 1;
  }
  
  // Moves the player dx pixels; true when it went through a door into another room.
  private boolean moveX(int dx) {
    Player p = this.player;
    // Moves one pixel at a time so a block stops the player flush against it.
    int step = (dx < 0) ? -1 : 1;
    for (int i = 0; i != dx; i += step) {
      int x = p.x + step;
      // Coming within 8 pixels of an edge tries a door on that side; with no door the move ends
      // there.
      if (x < 8 || x > this.roomWidth - 8)
        return door((x < 8) ? 4 : 8); 
      // Checks 8 pixels ahead of the new centre, the edge of the 16-pixel body.
      if (solid(x + step * 8, p.y))
        return false; 
      p.x = x;
    } 
    return false;
  }
  
  private void moveY() {
    Player p = this.player;
    // Cleared first; only a landing this tick sets it again.
    p.onGround = false;
    if (p.vy > 0) {
      for (int i = 0; i < p.vy; i++) {
        // Rising checks just above the 40-pixel body; a block stops the rise, while platforms let
        // the player pass up through them.
        if (cell(p.x - 7, p.y + 41) == 1 || cell(p.x + 7, p.y + 41) == 1) {
          p.vy = 0;
          return;
        } 
        p.y++;
      } 
      return;
    } 
    // Falling one pixel at a time until something holds the feet; play's gravity makes vy negative
    // each tick, so this runs even when standing.
    for (int i = 0; i < -p.vy; i++) {
      // A platform's top is 6 pixels above its row; it holds only from above, and not while
      // dropping through.
      int below = underFeet();
      if (below == 1 || (below == 2 && p.y % 20 == 6 && this.dropTimer == 0)) {
        p.onGround = true;
        p.vy = 0;
        // A landing also stops the sideways drift of a jump or a knockback.
        p.vx = 0;
        p.jumps = 0;
        return;
      } 
      p.y--;
    } 
  }
  
  // Through a door on that side (4 left, 8 right) into the room beside; false when there is none.
  private boolean door(int side) {
    Player p = this.player;
    byte[] rs = this.rooms[this.area];
    // The screen row the player is in, counted from the bottom of the room.
    int row = p.y / 320;
    // The screen column of the room the side is on: the last for the right, 0 for the left.
    int edge = (side == 8) ? (this.roomWidth / 240 - 1) : 0;
    byte[] d = this.doors[this.area][this.room];
    for (int j = 0; j < d.length; j += 3) {
      if (d[j] == edge && d[j + 1] == row && (d[j + 2] & side) != 0) {
        // The door leads to the screen column beside the room on the area grid, at the same height
        // in area coordinates.
        int column = rs[this.room * 4 + 1] + ((side == 8) ? (edge + 1) : -1);
        int y = (rs[this.room * 4 + 2] + row) * 320 + p.y % 320;
        // Finds the room whose columns and rows cover that screen.
        for (int r = 0; r < rs.length / 4; r++) {
          int size = rs[r * 4] << 1;
          if (column >= rs[r * 4 + 1] && column < rs[r * 4 + 1] + this.roomSizes[size] && y / 320 >= rs[r * 4 + 2] && y / 320 < rs[r * 4 + 2] + this.roomSizes[size + 1]) {
            // The player lands 12 pixels in from the left or 228 from the screen's left, that is
            // 12 from its right. From a room at column 2, two wide, a right door leads to column
            // 4; a room starting there gets x = 12.
            enterRoom(this.area, r, (column - rs[r * 4 + 1]) * 240 + ((side == 8) ? 12 : 228), y - rs[r * 4 + 2] * 320);
            return true;
          } 
        } 
      } 
    } 
    return false;
  }
  
  private boolean near(int column) {
    // Within 20 pixels of a grid column's centre: column 5, centred at 110, counts from x 91 to
    // 129.
    return Math.abs(this.player.x - column * 20 - 10) < 20;
  }
  
  private void play() {
    Player p = this.player;
    // Play time only runs during play, not on menus.
    if (++this.playTime[1] >= TICKS_PER_HOUR) {
      this.playTime[0]++;
      this.playTime[1] = 0;
    } 
    if (this.vars[6] > 0)
      this.vars[6]--; 
    // vars[51] counts the training ground down; at zero the player goes back to where the offer
    // was taken.
    if (training(this.area) && --this.vars[51] <= 0) {
      enterRoom(this.trainingReturn[0], this.trainingReturn[1], this.trainingReturn[2], this.trainingReturn[3]);
      // Back on the offer's spot: the offer opens again only when the player walks up to it.
      this.atOffer = true;
      return;
    } 
    // While a timed fight runs, vars[22] holds its ticks so far.
    if (this.vars[22] >= 0)
      this.vars[22] = ++this.battleTimer; 
    // Squatting holds the player in place; keys 4 and 6 walk 6 pixels a tick.
    boolean squat = this.held[8] && p.onGround;
    int dx = 0;
    if (!squat && this.held[4])
      dx = -6; 
    if (!squat && this.held[6])
      dx = 6; 
    if (dx != 0) {
      p.facing = (byte)((dx < 0) ? 2 : 1);
    } else if (!p.onGround) {
      dx = p.vx;
    } 
    // A door means enterRoom has already set up the new room, so the rest of the tick is skipped.
    if (moveX(dx))
      return; 
    // Gravity: vy drops 3 each tick to at most -18 downward; a first jump of 20 rises by 20, 17,
    // 14, and so on.
    p.vy = Math.max(p.vy - 3, -18);
    moveY();
    if (this.dropTimer > 0)
      this.dropTimer--; 
    if (this.attackTimer > 0)
      this.attackTimer--; 
    if (this.hurtTimer > 0)
      this.hurtTimer--; 
    // Action 2 while attacking, 1 while squatting, otherwise 0.
    p.action[0] = (byte)((this.attackTimer > 0) ? 2 : (squat ? 1 : 0));
    for (int i = 0; i < this.monsters.length; i++) {
      Monster m = this.monsters[i];
      if (m == null || !m.active)
        continue; 
      int half = half(m);
      int x = m.x + m.vx;
      // The front edge of the monster one step ahead.
      int ahead = x + ((m.vx < 0) ? -half : half);
      // A monster turns at the room's edge, at a block in front of it or where no floor lies under
      // its front edge, so it stays on its ledge.
      if (ahead < 0 || ahead >= this.roomWidth || cell(ahead, m.y + 1) == 1 || cell(ahead, m.y - 1) == 0) {
        m.vx = -m.vx;
      } else {
        m.x = x;
      } 
      m.facing = (byte)((m.vx < 0) ? 2 : 1);
      // Touching a monster hurts and throws the player back.
      if (this.hurtTimer == 0 && Tools.intersects(p.x - 8, p.y, 16, 40, m.x - half, m.y, half << 1, half << 1)) {
        p.hp[0] -= m.attack;
        this.hurtTimer = 16;
        // The player is thrown 4 pixels a tick away from the monster and 10 upward.
        p.vx = (p.x < m.x) ? -4 : 4;
        p.vy = 10;
      } 
    } 
    if (p.hp[0] <= 0) {
      p.hp[0] = 0;
      // Mode 1 offers the revive potion when one is held; mode 0 is the plain menu.
      this.mode = (this.itemCounts[17] > 0) ? 1 : 0;
      this.menuState[0] = GAMEOVER;
      return;
    } 
    checkEnchants();
    // The view is 240 by 260 under the 30-pixel HUD, keeping the player at its centre and 100
    // pixels above its bottom; in a 480 room, x 400 clamps camX to 240.
    this.camX = Math.max(0, Math.min(p.x - 120, this.roomWidth - 240));
    this.camY = Math.max(0, Math.min(p.y - 100, this.roomHeight - 260));
    p.anims[5].x = -this.camX;
    p.anims[5].y = 30 - this.camY;
    this.markerEvent = 0;
    // Of the markers within reach here, the highest id wins.
    for (int id = 1; id < 168; id++) {
      byte[] e = this.events[id];
      if (e != null && e[1] == 0 && e[4] == this.area && e[0] == this.room && near(e[3]))
        this.markerEvent = id; 
    } 
    // Event 160 stands in every shop room.
    boolean offer = Tools.indexOfByte((byte)this.room, this.markers[1][this.area]) >= 0 && near(this.events[160][3]);
    if (offer && !this.atOffer) {
      // Below level 40 the offer is area 6 for 500 gold, below 65 area 14 for 3000, otherwise area
      // 19 for 8000; gold[1] holds the price.
      this.targetArea[0] = (p.level[0] < 40) ? 6 : ((p.level[0] < 65) ? 14 : 19);
      p.gold[1] = (this.targetArea[0] == 6) ? 500 : ((this.targetArea[0] == 14) ? 3000 : 8000);
      startEvent(160);
    } 
    this.atOffer = offer;
    // Set each tick so key 2 knows whether to use the gate.
    this.vars[97] = (this.gates[this.area][0] == this.room && near(this.gates[this.area][1])) ? 1 : 0;
  }
  
  private static int half(Monster m) {
    // Types 12 and up are 40 pixels across, the others 20.
    return (m.type >= 12) ? 20 : 10;
  }
  
  // Hits the active monsters that overlap the band of width pixels from x at the player's height.
  private void hit(int x, int width, int damage) {
    Player p = this.player;
    for (int i = 0; i < this.monsters.length; i++) {
      Monster m = this.monsters[i];
      if (m == null || !m.active || !Tools.intersects(x, p.y, width, 40, m.x - half(m), m.y, half(m) << 1, half(m) << 1))
        continue; 
      if ((m.hp[0] -= damage) > 0)
        continue; 
      m.active = false;
      this.killCount[0]++;
      p.gold[0] += m.gold;
      // Kills in a training ground give five times the exp.
      gainExp(training(this.area) ? (m.exp * 5) : m.exp);
      // The boss shares the monster list, so its death is caught here.
      if (this.bosses != null && m == this.bosses[0])
        defeatBoss(); 
    } 
  }
  
  private void defeatBoss() {
    // The boss's drop grade and type from its data.
    int code = this.bossData[this.bossIndex][1][1];
    int grade = this.bossData[this.bossIndex][1][0];
    this.bossBeaten[this.bossIndex] = 1;
    this.bosses = null;
    this.bossIndex = -1;
    // Bosses 16 to 19 keep their best time in records[5] to records[8].
    if (this.vars[22] >= 0 && (this.records[code - 11] == 0 || this.battleTimer < this.records[code - 11]))
      this.records[code - 11] = this.battleTimer; 
    this.vars[22] = -1;
    // Type 19 is the last boss and goes straight to the ending.
    if (code == 19) {
      this.eventTicks = 0;
      this.menuState[0] = ENDING;
      return;
    } 
    // Beating a boss opens the next area on the gate chain.
    this.unlocks[nextArea(this.area)][0] = 1;
    // With every weapon place taken, the boss drops nothing.
    if (this.weaponCount < MAX_WEAPONS) {
      // The new weapon's index waits in vars[12] for the event's choice to equip it.
      this.vars[12] = addWeapon(grade, this.weaponData[grade][0]);
      startEvent(116 + grade);
    } 
  }
  
  private void startEvent(int id) {
    this.eventId = id;
    this.eventTicks = 0;
    this.vars[43] = 0;
    // Type 9 events are choices; the others are lines read one ok at a time.
    this.dialogState[0] = (this.events[id][1] == 9) ? 7 : 0;
    this.menuState[0] = EVENT;
  }
  
  private void eventKey(boolean ok, boolean back) {
    byte[] e = this.events[this.eventId];
    Player p = this.player;
    if (e[1] != 9) {
      if (!ok)
        return; 
      // The event's line count: type 16 has one line, type 8 reads narration, the others read the
      // group GROUPS gives their type.
      int lines = (e[1] == 16) ? 1 : ((e[1] == 8) ? this.texts[0][0][e[2]] : this.texts[GROUPS[e[1]]][e[2]]).length;
      // vars[43] is the line shown; with three lines the third ok ends the event.
      if (++this.vars[43] < lines)
        return; 
      this.eventsDone[this.eventId] = 1;
      // Each reading of hint event 167 moves on to the next hint, wrapping round.
      if (this.eventId == 167)
        this.records[10] = (this.records[10] + 1) % this.hintTexts.length; 
      this.menuState[0] = PLAY;
      return;
    } 
    // A choice closes on ok or back and play resumes; ok then takes its effect.
    if (!ok && !back)
      return; 
    int id = this.eventId;
    this.dialogState[0] = 0;
    this.menuState[0] = PLAY;
    // Events 116 to 125 show a boss's drop; ok equips it.
    if (ok && id >= 116 && id <= 125)
      equip(this.vars[12]); 
    if (ok && id == 160) {
      // Too little gold for the training offer starts event 129.
      if (p.gold[0] < p.gold[1]) {
        startEvent(129);
        return;
      } 
      p.gold[0] -= p.gold[1];
      // Where to come back to, set before enterRoom moves the player.
      this.trainingReturn = new int[] { this.area, this.room, p.x, p.y };
      // Five minutes of 80 ms ticks.
      this.vars[51] = 3750;
      enterRoom(this.targetArea[0], 0, 40, 20);
    } 
  }
  
  // ---------------------------------------------------------------- SMS
  
  private void openSms(int product, int back) {
    // The product shown and the screen to return to, held in menuState[1].
    this.smsProduct = product;
    this.smsStatus = 0;
    this.smsPage = 0;
    this.menuState[1] = back;
    this.menuState[0] = SMS;
  }
  
  // Sends one message of the product on its own thread: status 1 while it goes, then 3 when it
  // fails, 4 while more are due, and 2 once all are paid and the product is granted.
  private void sendSms() {
    this.smsStatus = 1;
    final int product = this.smsProduct;
    (new Thread() {
        public void run() {
          int status = 3;
          try {
            MessageConnection connection = (MessageConnection)Connector.open(SMS_ADDRESS);
            try {
              TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
              message.setPayloadText(GameEngine.this.smsCounts[product][0] + " " + GameEngine.this.palNum);
              connection.send(message);
              // Counted as paid only once the send returned; any exception leaves the status at 3.
              status = GameEngine.this.smsPaid(product);
            } finally {
              connection.close();
            } 
          } catch (Exception exception) {}
          GameEngine.this.smsStatus = status;
        }
      }).start();
  }
  
  private synchronized int smsPaid(int product) {
    int[] counts = this.smsCounts[product];
    // Each message adds its price to what is paid; with a total of 6 at 2 a message the first two
    // sends give 4, the third gives 2.
    if ((counts[3] += counts[1]) < counts[2])
      return 4; 
    Player p = this.player;
    // Product 1 gives 5000 gold, product 3 lifts the level cap to 99; products 0 and 2 act only
    // through paid().
    if (product == 1)
      p.gold[0] += 5000; 
    if (product == 3)
      p.level[1] = 99; 
    if (product == 5 && this.weaponCount < MAX_WEAPONS) {
      // The area's best weapon, at level 4 with its three enchants.
      short[] reward = this.smsRewards[this.area][0][1];
      // The attack is the grade's base scaled by the reward's percent: a base of 200 at 150 gives
      // 300.
      int i = addWeapon(this.vars[85], this.weaponData[this.vars[85]][0] * reward[6] / 100);
      // Replaces the new record with one at level 4 and all three slots filled.
      this.weaponInfo[i] = new byte[] { 0, (byte)this.vars[85], 4, 1, (byte)reward[7], 1, (byte)reward[8], 1, (byte)reward[9] };
    } 
    // The gold pack and the weapon can be bought again.
    if (product == 1 || product == 5)
      counts[3] = 0; 
    return 2;
  }
  
  // ---------------------------------------------------------------- keys
  
  // Up, down, left, right and fire act as 2, 8, 4, 6 and 5.
  private static int key(int code) {
    // Codes -1 to -5 map to the characters '2', '8', '4', '6' and '5', so -3 becomes 52, the code
    // of key 4; other codes pass unchanged.
    return (code <= -1 && code >= -5) ? "28465".charAt(-code - 1) : code;
  }
  
  public void setKeyState(int code, int state) {
    // Key codes 48 to 57 are the digits 0 to 9; others don't count as held.
    int k = key(code) - 48;
    if (k >= 0 && k <= 9)
      this.held[k] = (state == 1); 
  }
  
  // A released key ends a run or squat; the next tick takes the held keys again.
  public synchronized void onKeyReleased() {
    if (this.menuState[0] == PLAY)
      this.player.action[0] = 0; 
  }
  
  // Moves a list cursor {selected, row on screen 0 to 2, first shown} by one within count.
  private static void moveCursor(byte[] cursor, int count, int k) {
    // 8 moves down and 2 up; any other key does nothing.
    int step = (k == 56) ? 1 : ((k == 50) ? -1 : 0);
    if (step == 0 || cursor[0] + step < 0 || cursor[0] + step >= count)
      return; 
    // The highlight moves down its three rows; past the last the list scrolls. In a list of five,
    // {2, 2, 0} going down becomes {3, 2, 1}.
    cursor[0] = (byte)(cursor[0] + step);
    if (step > 0 && cursor[1] < 2) {
      cursor[1]++;
    } else if (step < 0 && cursor[1] > 0) {
      cursor[1]--;
    } else {
      cursor[2] = (byte)(cursor[2] + step);
    } 
  }
  
  void openScreen(int state) {
    // These four sub-screens keep the screen and cursor they came from, for back().
    if (state == HELP || state == OPTIONS || state == MAP || state == GUIDE) {
      this.menuState[1] = this.menuState[0];
      this.backCursor = this.menuLists[this.screenDepth];
    } 
    this.menuState[0] = state;
    // Every screen opens with fresh cursors and its step, result, page and prompt reset.
    this.menuLists[this.screenDepth] = new byte[2][3];
    this.menuCursors[this.screenDepth] = 0;
    this.mode = this.result = this.page = 0;
    this.prompt = false;
  }
  
  // Back from a sub-screen to the menu it was opened from, with the menu's cursor as it was.
  private void back() {
    this.menuState[0] = this.menuState[1];
    // Restores the caller's cursor, saved in openScreen.
    this.menuLists[this.screenDepth] = this.backCursor;
  }
  
  private void openShop(int state) {
    openScreen(state);
    Player p = this.player;
    // The grade of the area's SMS weapon, read again by buyKey and smsPaid.
    this.vars[85] = this.smsRewards[this.area][0][0][0];
    if (state == SHOP) {
      // The save item, the six potions, grades 0 and 1, and last the area's SMS weapon.
      this.list = new byte[] { 0, 12, 13, 14, 15, 16, 17, 18, 19, (byte)(18 + this.vars[85]) };
      // One level short of the cap with the level pack unpaid, the shop opens on its offer.
      if (p.level[0] == p.level[1] - 1 && !paid(3))
        this.result = 2; 
    } else if (state == SELL) {
      // The sale list: the potions held, then every weapon owned.
      this.sellItems = new byte[0];
      for (byte id = 12; id <= 17; id++) {
        if (this.itemCounts[id] > 0)
          this.sellItems = append(this.sellItems, id); 
      } 
      this.list = this.sellItems;
      for (int i = 0; i < this.weaponCount; i++)
        this.list = append(this.list, i); 
    } 
  }
  
  /**
   * Tabs are 22 equip, 23 items, 24 enchants and 25 stats; items list potions 12 to 17.
   */
  private void openTab(int tab) {
    openScreen(STATUS);
    this.screenStack[this.screenDepth] = tab;
    this.list = new byte[] { 12, 13, 14, 15, 16, 17 };
    if (tab == 22) {
      this.list = new byte[this.weaponCount];
      for (int i = 0; i < this.weaponCount; i++)
        this.list[i] = (byte)i; 
      // The equip tab opens with its cursor on the weapon in hand.
      this.menuLists[this.screenDepth][0][0] = (byte)this.player.weapon;
    } 
    this.canvas.updateScrollState();
  }
  
  public synchronized void onKeyPressed(int code) {
    int k = key(code);
    // 5 or soft key -6 confirms, -7 goes back.
    boolean ok = (k == 53 || k == -6);
    boolean back = (k == -7);
    byte[][] cursor = this.menuLists[this.screenDepth];
    Player p = this.player;
    switch (this.menuState[0]) {
      case TITLE:
        if (this.prompt) {
          // Only -6 accepts the overwrite; -7 only closes the prompt.
          if (k == -6)
            newGame(); 
          if (k == -6 || k == -7)
            this.prompt = false; 
          return;
        } 
        moveCursor(cursor[0], 6, k);
        if (!ok)
          return; 
        // Title rows: new game, continue, options, help, about, quit.
        switch (cursor[0][0]) {
          case 0:
            if (hasSave()) {
              this.prompt = true;
            } else {
              newGame();
            } 
            return;
          case 1:
            // A failed load leaves the title as it was.
            loadGame();
            return;
          case 2:
            openScreen(OPTIONS);
            return;
          case 3:
            openScreen(HELP);
            return;
          case 4:
            openScreen(ABOUT);
            return;
          default:
            // The loop looks at exitRequested only while paused.
            this.canvas.exitRequested = true;
            this.canvas.paused = true;
            return;
        } 
      case PLAY:
        playKey(k, p);
        return;
      case PAUSE:
        // Back returns to play; the ok check after it then ends the key.
        moveCursor(cursor[0], 7, k);
        if (back)
          this.menuState[0] = PLAY; 
        if (!ok)
          return; 
        switch (cursor[0][0]) {
          case 0:
            openScreen(MAP);
            // Mode 1 is the map opened from the pause menu.
            this.mode = 1;
            return;
          case 1:
            // The boss guide needs product 0; otherwise its SMS screen opens.
            if (paid(0)) {
              openScreen(GUIDE);
            } else {
              openSms(0, PAUSE);
            } 
            return;
          case 2:
            // Save anywhere once item 0 is owned.
            if (this.itemCounts[0] == 1) {
              saveGame();
              this.menuState[0] = PLAY;
            } 
            return;
          case 3:
            this.menuState[0] = PLAY;
            return;
          case 4:
            openScreen(HELP);
            return;
          case 5:
            openScreen(OPTIONS);
            return;
          default:
            openScreen(TITLE);
            return;
        } 
      case MAP:
        // 0 sets the map back to mode 0.
        if (k == 48)
          this.mode = 0; 
        if (back)
          back(); 
        return;
      case HELP:
        // 4 shows page 0 and 6 page 1.
        if (k == 52 || k == 54)
          this.page = (k == 52) ? 0 : 1; 
        if (back)
          back(); 
        return;
      case OPTIONS:
        // 4 and 6 turn volume 1 down or up by one.
        if (k == 52 || k == 54)
          this.sound.setVolume((byte)1, SoundPlayer.getVolume((byte)1) + ((k == 52) ? -1 : 1)); 
        if (back)
          back(); 
        return;
      case ABOUT:
        openScreen(TITLE);
        return;
      case ENDING:
        // Only 0 skips the ending.
        if (k == 48)
          openScreen(ABOUT); 
        return;
      case GAMEOVER:
        if (this.mode == 1) {
          if (ok) {
            // The revive potion brings the player back with full hp.
            this.itemCounts[17]--;
            // Revived with full hp and 30 ticks in which monsters can't hurt.
            p.hp[0] = p.hp[1];
            this.hurtTimer = 30;
            this.menuState[0] = PLAY;
          } else if (back) {
            // Declining the revive shows the plain menu, where ok loads the save or, with none,
            // starts anew.
            this.mode = 0;
          } 
        } else if (ok && !loadGame()) {
          newGame();
        } else if (back) {
          openScreen(TITLE);
        } 
        return;
      case BOSS:
        if (ok) {
          int boss = this.bossData[this.bossIndex][1][1];
          // The boss appears 40 pixels right of the room's middle and fills the last monster
          // place.
          this.bosses = new Monster[] { new Monster(boss, this.roomWidth / 2 + 40, 20, this.monsterStats[boss]) };
          this.monsters[this.monsters.length - 1] = this.bosses[0];
          // Bosses 16 to 19 are timed.
          if (boss >= 16) {
            this.battleTimer = 0;
            this.vars[22] = 0;
          } 
          this.menuState[0] = PLAY;
        } 
        return;
      case EVENT:
        eventKey(ok, back);
        return;
      case STATUS:
        statusKey(k, ok, back, cursor[0]);
        return;
      case SHOP:
      case SELL:
      case ENCHANT:
        // At the top with no popup, 4 and 6 cycle buy, sell and enchant: from buy, 6 goes to sell
        // and 4 to enchant.
        if (this.mode == 0 && this.result == 0 && (k == 52 || k == 54)) {
          int[] screens = { SHOP, SELL, ENCHANT };
          openShop(screens[(Tools.indexOfInt(this.menuState[0], screens) + ((k == 52) ? 2 : 1)) % 3]);
        } else if (this.mode == 0 && this.result == 0 && back) {
          this.menuState[0] = PLAY;
        } else if (this.menuState[0] == SHOP) {
          buyKey(k, ok, back, cursor[0]);
        } else if (this.menuState[0] == SELL) {
          sellKey(k, ok, back, cursor[0]);
        } else {
          enchantKey(k, ok, back, cursor);
        } 
        return;
      case SMS:
        // Pages can be turned even while sending; everything else waits.
        if (k == 50 || k == 56)
          this.smsPage = 1 - this.smsPage; 
        if (this.smsStatus == 1)
          return; 
        // Closes on back, or on ok once granted; ok sends another message while unpaid.
        if (back || (ok && this.smsStatus == 2)) {
          this.menuState[0] = this.menuState[1];
          this.mode = this.result = 0;
        } else if (ok && !paid(this.smsProduct)) {
          sendSms();
        } 
        return;
      case GUIDE:
        // Mode 0 picks one of four entries, mode 1 pages through it.
        if (this.mode == 0) {
          moveCursor(cursor[0], 4, k);
          if (ok)
            this.mode = 1; 
          if (back)
            back(); 
        } else {
          if (k == 52 && this.page > 0)
            this.page--; 
          if (k == 54 && this.page < guidePageCount(cursor[0][0]) - 1)
            this.page++; 
          if (back) {
            this.mode = 0;
            this.page = 0;
          } 
        } 
        return;
      default:
        return;
    } 
  }
  
  private void playKey(int k, Player p) {
    // 2 at a marker saves when its text is 0, otherwise opens the shop.
    if (k == 50 && this.markerEvent > 0) {
      if (this.events[this.markerEvent][2] == 0) {
        saveGame();
      } else {
        openShop(SHOP);
      } 
      return;
    } 
    if (k == 50 && this.vars[97] == 1) {
      int next = nextArea(this.area);
      // Areas that open by level open on reaching it; the others need their boss.
      if (this.unlocks[next][1] > 0 && p.level[0] >= this.unlocks[next][1])
        this.unlocks[next][0] = 1; 
      if (this.unlocks[next][0] == 1) {
        enterRoom(next, 0, 40, 20);
      } else {
        startEvent(128);
      } 
      return;
    } 
    switch (k) {
      case 49:
      case 50:
      case 51:
        // 2 jumps, 1 and 3 jump sideways; a second jump can be made in the air.
        if (p.jumps >= 2 || (!p.onGround && p.jumps == 0))
          return; 
        // A first jump starts at 20, a second at 16; walking off a ledge allows no jump, since
        // jumps is still 0 in the air.
        p.vy = (p.jumps == 0) ? 20 : 16;
        p.jumps++;
        p.onGround = false;
        if (k != 50) {
          p.vx = (k == 49) ? -6 : 6;
          p.facing = (byte)((k == 49) ? 2 : 1);
        } 
        return;
      case 56:
        // 8 twice drops through the platform stood on.
        if (this.ticks - this.lastSquat < 8 && p.onGround && underFeet() == 2)
          this.dropTimer = 6; 
        // Two presses less than 8 ticks apart on a platform start the drop.
        this.lastSquat = this.ticks;
        return;
      case 53:
        // Hits a 40-pixel band in front of the player, by facing.
        this.attackTimer = 4;
        hit((p.facing == 1) ? p.x : (p.x - 40), 40, p.attack[1]);
        return;
      case 57:
        // Magic hits every monster on screen; it costs 10 mp unless vars[6] runs.
        if (this.vars[6] == 0 && p.mp[0] < 10)
          return; 
        if (this.vars[6] == 0)
          p.mp[0] -= 10; 
        // Magic flashes the screen and hits across the whole view at twice the attack.
        this.flash = 3;
        hit(this.camX, 240, p.attack[1] * 2);
        return;
      case 48:
        openScreen(MAP);
        return;
      case -6:
        openTab(22);
        return;
      case -7:
        openScreen(PAUSE);
        return;
      default:
        return;
    } 
  }
  
  // Twelve lines a page.
  private int guidePageCount(int entry) {
    // 25 lines make 3 pages.
    return (this.guidePages[entry].length + 11) / 12;
  }
  
  private void statusKey(int k, boolean ok, boolean back, byte[] cursor) {
    int tab = this.screenStack[this.screenDepth];
    // Mode 3 is a popup any key closes.
    if (this.mode == 3) {
      this.mode = 0;
    } else if (this.mode == 2) {
      // The use of an item: ok uses it, back keeps it.
      if (ok) {
        this.useResult = useItem(this.list[cursor[0]]);
        this.mode = 3;
      } else if (back) {
        this.mode = 0;
      } 
    } else if (k == 52 || k == 54) {
      // 4 and 6 cycle the four tabs: from 22, 4 goes to 25.
      openTab(22 + (tab - 22 + ((k == 52) ? 3 : 1)) % 4);
    } else if (back) {
      this.menuState[0] = PLAY;
    } else if (ok && tab == 22) {
      // Result 1 says the weapon was already in hand.
      this.result = (this.list[cursor[0]] == this.player.weapon) ? 1 : 0;
      equip(this.list[cursor[0]]);
      this.mode = 3;
    } else if (ok && tab == 23 && this.itemCounts[this.list[cursor[0]]] > 0) {
      // Only items held open the use step.
      this.mode = 2;
    } else if (k == 50 || k == 56) {
      // The enchant tab lists 18 and the stats tab 10; the others list their own rows.
      moveCursor(cursor, (tab == 24) ? 18 : ((tab == 25) ? 10 : this.list.length), k);
      this.canvas.updateScrollState();
    } 
  }
  
  private void buyKey(int k, boolean ok, boolean back, byte[] cursor) {
    Player p = this.player;
    // The id under the cursor; the last row is the SMS weapon.
    int id = this.list[cursor[0]];
    if (this.mode == 3) {
      this.mode = this.result = 0;
    } else if (this.mode == 0 && this.result > 0) {
      // The offers of a higher carry cap (1) and level cap (2).
      if (ok)
        openSms((this.result == 1) ? 2 : 3, SHOP); 
      if (ok || back)
        this.result = 0; 
    } else if (this.mode == 0) {
      moveCursor(cursor, this.list.length, k);
      // 0 opens the gold pack's SMS screen.
      if (k == 48)
        openSms(1, SHOP); 
      if (!ok)
        return; 
      this.vars[8] = 1;
      p.gold[1] = buyPrice(id, 1);
      if (cursor[0] == this.list.length - 1) {
        // The area's best weapon is sold by SMS alone, while there is a place for it.
        if (this.weaponCount < MAX_WEAPONS) {
          openSms(5, SHOP);
        } else {
          this.result = 2;
          this.mode = 3;
        } 
      } else if (id >= 8 && id <= 17) {
        if (this.itemCounts[id] >= carryCap() && !paid(2)) {
          this.result = 1;
        } else {
          this.mode = 1;
        } 
      } else if (id != 0 || this.itemCounts[0] == 0) {
        this.mode = 2;
      } 
    } else if (this.mode == 1) {
      quantity(k, 99);
      if (ok) {
        // The quantity's total price replaces the single price shown.
        p.gold[1] = buyPrice(id, this.vars[8]);
        this.mode = 2;
      } 
      if (back)
        this.mode = 0; 
    } else if (ok) {
      // Result 1 too little gold, 2 no room, 3 a revive potion bought, 4 the save item bought, 0
      // anything else bought.
      if (p.gold[0] < p.gold[1]) {
        this.result = 1;
      } else if ((id < 18 && this.itemCounts[id] + this.vars[8] > carryCap()) || (id >= 18 && this.weaponCount == MAX_WEAPONS)) {
        this.result = 2;
      } else {
        p.gold[0] -= p.gold[1];
        if (id >= 18) {
          addWeapon(id - 18, this.weaponData[id - 18][0]);
        } else {
          this.itemCounts[id] += this.vars[8];
        } 
        this.result = (id == 17) ? 3 : ((id == 0) ? 4 : 0);
      } 
      this.mode = 3;
    } else if (back) {
      this.mode = 0;
    } 
  }
  
  // 4 and 6 (or 2 and 8) set the quantity in vars[8], 1 to most.
  private void quantity(int k, int most) {
    // Clamps between 1 and most; at 1, pressing 4 stays 1.
    int step = (k == 52 || k == 50) ? -1 : ((k == 54 || k == 56) ? 1 : 0);
    this.vars[8] = Math.max(1, Math.min(most, this.vars[8] + step));
  }
  
  private void sellKey(int k, boolean ok, boolean back, byte[] cursor) {
    Player p = this.player;
    // Rows past the potions are weapons, whose list value is an index into weaponInfo.
    boolean weapon = cursor[0] >= this.sellItems.length;
    int id = this.list[cursor[0]];
    if (this.mode == 3) {
      // A sale's list is built anew once the popup over the sold row closes.
      if (this.result == 0)
        openShop(SELL); 
      this.mode = this.result = 0;
    } else if (this.mode == 0) {
      moveCursor(cursor, this.list.length, k);
      if (!ok)
        return; 
      this.vars[8] = 1;
      if (weapon && id == p.weapon) {
        // The equipped weapon is not sold.
        this.result = 1;
        this.mode = 3;
      } else {
        p.gold[1] = sellPrice(weapon ? 1 : 0, (byte)id, 1);
        this.mode = weapon ? 2 : 1;
      } 
    } else if (this.mode == 1) {
      // Sells at most as many as held.
      quantity(k, this.itemCounts[id]);
      if (ok) {
        p.gold[1] = sellPrice(0, (byte)id, this.vars[8]);
        this.mode = 2;
      } 
      if (back)
        this.mode = 0; 
    } else if (ok) {
      // gold[1] holds the price worked out in the earlier steps.
      p.gold[0] += p.gold[1];
      if (weapon) {
        removeWeapon(id);
      } else {
        this.itemCounts[id] -= this.vars[8];
      } 
      this.mode = 3;
    } else if (back) {
      this.mode = 0;
    } 
  }
  
  // cursor[0] picks a slot of the equipped weapon, cursor[1] an enchant for it.
  private void enchantKey(int k, boolean ok, boolean back, byte[][] cursor) {
    Player p = this.player;
    byte[] weapon = this.weaponInfo[p.weapon];
    // Slot rows 0, 1 and 2 read weaponInfo at 3, 5 and 7.
    int slot = 3 + 2 * cursor[0][0];
    byte id = this.enchantIds[cursor[1][0]];
    if (this.mode == 3) {
      this.mode = this.result = 0;
      this.menuCursors[this.screenDepth] = 0;
    } else if (this.mode == 0) {
      moveCursor(cursor[0], 3, k);
      // 0 on a filled slot asks to remove its enchant.
      if (k == 48 && weapon[slot] == 1) {
        this.mode = 2;
        this.result = 1;
      } 
      if (!ok)
        return; 
      // An open slot leads to the enchant list; a filled slot gives result 3 and a locked one 4.
      if (weapon[slot] == 0) {
        this.mode = 1;
        this.menuCursors[this.screenDepth] = 1;
        this.canvas.updateScrollState();
      } else {
        this.mode = 3;
        this.result = (weapon[slot] == -1) ? 4 : 3;
      } 
    } else if (this.mode == 1) {
      moveCursor(cursor[1], 18, k);
      this.canvas.updateScrollState();
      if (ok) {
        // A locked enchant shows result 5 instead of the confirm step.
        this.mode = (this.enchantStates[id][0] == 1) ? 2 : 3;
        this.result = (this.enchantStates[id][0] == 1) ? 0 : 5;
      } 
      if (back) {
        this.mode = 0;
        this.menuCursors[this.screenDepth] = 0;
      } 
    } else if (ok && this.result == 0) {
      // The cost follows the weapon's level and the colour of its grade.
      int cost = enchantCost(p.weaponLevel, GameCanvas.colorForGrade(p.weaponType), id);
      if (p.gold[0] < cost) {
        this.result = 1;
      } else {
        p.gold[0] -= cost;
        weapon[slot] = 1;
        weapon[slot + 1] = id;
      } 
      this.mode = 3;
    } else if (ok) {
      // Confirming a removal empties the slot and gives result 2.
      weapon[slot] = 0;
      weapon[slot + 1] = 0;
      this.mode = 3;
      this.result = 2;
    } else if (back) {
      this.mode = this.result = 0;
      this.menuCursors[this.screenDepth] = 0;
    } 
  }
  
  public void pause() {
    // The flag is set before the lock, so the canvas's loop sees it even while a tick runs.
    this.canvas.paused = true;
    synchronized (this) {
      if (this.menuState[0] == PLAY)
        openScreen(PAUSE); 
    } 
  }
  
  public void resume() {
    this.canvas.paused = false;
  }
  
  // ---------------------------------------------------------------- the loop
  
  public synchronized void update() {
    // Runs once a tick on every screen; fade and flash count down whatever screen shows.
    this.ticks++;
    if (this.fade > 0)
      this.fade--; 
    if (this.flash > 0)
      this.flash--; 
    switch (this.menuState[0]) {
      case LOADING:
        try {
          load();
        } catch (IOException exception) {
          // Unreadable game data stops the game.
          throw new RuntimeException(exception.toString());
        } 
        return;
      case PLAY:
        play();
        return;
      case EVENT:
        this.eventTicks++;
        return;
      case ENDING:
        // The ending lasts 250 ticks, then the credits open.
        if (++this.eventTicks > 250)
          openScreen(ABOUT); 
        return;
      default:
        return;
    } 
  }
  
  // Draws the anim's current frame at (anim.x + x, anim.y + y) on the whole screen, then steps it.
  public void drawAnim(Actor anim, int x, int y) {
    // The steps of the actor's current action.
    short[][] steps = this.animations[anim.type][anim.action[0]];
    this.canvas.drawSprite(this.images[anim.type], this.frames[anim.type][steps[anim.frame][1]], anim.x + x, anim.y + y, this.modules[anim.type], anim.facing, 0, 0, 0, 0, 240, 320);
    // Wraps to the first step after the last.
    anim.frame = (anim.frame + 1) % steps.length;
  }
  
  private void drawWorld() {
    // The tiles are drawn in the view under the HUD, offset by the camera.
    GameCanvas.drawSpriteList(this.tiles, this.images[29], this.camX, this.camY, this.modules[29], GameCanvas.graphics, 0, 30, 240, 260);
    for (int i = 0; i < this.monsters.length; i++) {
      if (this.monsters[i] != null)
        this.canvas.drawActor(this.monsters[i], this.images, this.modules, this.frames, this.animations, this.camX, this.camY); 
    } 
    // The player blinks while it can't be hurt.
    if (this.hurtTimer % 2 == 0)
      this.canvas.drawActor(this.player, this.images, this.modules, this.frames, this.animations, this.camX, this.camY); 
    // A marker within reach shows its prompt, only during play.
    if (this.markerEvent > 0 && this.menuState[0] == PLAY)
      this.canvas.drawDialog(this.player, this.ui, (short)1, (short)0, this.markerEvent, this.events, this.texts, this.images, this.modules, this.frames); 
    this.canvas.drawHud(this.images, this.player, (short)((this.bosses != null) ? this.bossIndex : -1), this.bossData, this.modules, this.frames);
    if (this.fade > 0)
      GameCanvas.drawOverlay(this.fade * 32, 0, 0, 0, 240, 320, GameCanvas.graphics); 
    if (this.flash > 0)
      GameCanvas.drawOverlay(120, 16777215, 0, 0, 240, 320, GameCanvas.graphics); 
  }
  
  public synchronized void render() {
    byte[][] cursor = this.menuLists[this.screenDepth];
    // Null while loading, before the texts are read.
    String[][] tables = (this.texts == null) ? null : this.texts[1][0];
    Player p = this.player;
    switch (this.menuState[0]) {
      case LOADING:
        if (this.images != null)
          GameCanvas.drawLoadBar(this.images, this.loadStep, 38); 
        return;
      case TITLE:
        this.canvas.drawSprite(this.images[27], this.frames[27][0], 0, 320, this.modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        // The cursor sprite moves 26 pixels per title row.
        this.canvas.drawSprite(this.images[27], this.frames[27][21], 0, 320 - (100 + 26 * cursor[0][0]), this.modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        for (int i = 0; i < 6; i++)
          GameCanvas.drawOutlinedText(tables[13][i], 120, 102 + 26 * i, 17, GameCanvas.graphics, Tools.fonts[0], (i == cursor[0][0]) ? 16767232 : 16646090, 0); 
        if (this.prompt)
          this.canvas.drawOverwritePrompt(); 
        return;
      case PLAY:
        drawWorld();
        return;
      case EVENT:
        drawWorld();
        this.canvas.drawDialog(p, this.ui, (short)this.eventTicks, (short)(this.eventTicks / 4 % 2), this.eventId, this.events, this.texts, this.images, this.modules, this.frames);
        return;
      case BOSS:
        drawWorld();
        this.canvas.drawBossInfo(this.images, this.ui, this.bossData[this.bossIndex][1][1], this.bossData[this.bossIndex][1][0], this.modules, this.frames);
        return;
      case GAMEOVER:
        this.canvas.drawGameOver(this.images, (byte)this.mode, this.modules, this.frames);
        return;
      case PAUSE:
        this.canvas.drawPauseMenu(this.images, this.ui, PAUSE_ITEMS, cursor[0], this.modules, this.frames);
        return;
      case MAP:
        {
          byte[] rs = this.rooms[this.area];
          // The player's spot in area pixels, and the screen it stands in.
          int x = rs[this.room * 4 + 1] * 240 + p.x;
          int y = rs[this.room * 4 + 2] * 320 + p.y;
          this.canvas.drawMap(this.images, this.mode, this.ui, this.markers, rs, this.doors[this.area], this.visited[this.area], this.roomSizes, x, y, x / 240, y / 320, this.modules, this.frames);
          return;
        }
      case HELP:
        this.canvas.drawTutorial(this.images, this.ui, this.page, 2, this.modules, this.frames);
        return;
      case OPTIONS:
        this.canvas.drawOptions(this.images, this.sound, this.modules, this.frames);
        return;
      case ABOUT:
        this.canvas.drawCredits(this.images, this.modules, this.frames);
        return;
      case ENDING:
        this.canvas.drawEnding(0);
        return;
      case STATUS:
        switch (this.screenStack[this.screenDepth]) {
          case 22:
            this.canvas.drawEquipPanel(this.images, (byte)this.mode, (byte)this.result, this.ui, this.weaponInfo, this.weaponExp, this.list, cursor, p, tables, this.modules, this.frames);
            return;
          case 23:
            this.canvas.drawItemPanel(this.images, (byte)this.mode, this.ui, this.list, cursor, this.itemCounts, tables, this.modules, this.frames);
            return;
          case 24:
            this.canvas.drawSkillPanel(this.images, this.ui, this.enchantIds, this.enchantStates, cursor, p, tables, this.modules, this.frames);
            return;
          default:
            this.canvas.drawStatsPanel(this.images, this.ui, this.statTypes, cursor, tables, this.modules, this.frames);
            return;
        } 
      case SHOP:
        this.canvas.drawBuyPanel(this.images, this.ui, (byte)this.result, this.itemCounts, this.list, (byte)this.mode, cursor, p, tables, this.modules, this.frames);
        return;
      case SELL:
        this.canvas.drawSellPanel(this.images, this.ui, (byte)this.result, this.itemCounts, this.sellItems, this.list, this.weaponInfo, (byte)this.mode, cursor, p, tables, this.modules, this.frames);
        return;
      case ENCHANT:
        this.canvas.drawEnchantPanel(this.images, this.weaponInfo, this.weaponExp, this.enchantIds, this.ui, this.enchantStates, (byte)this.mode, (byte)this.result, cursor, p, tables, this.modules, this.frames);
        return;
      case SMS:
        {
          int[] counts = this.smsCounts[this.smsProduct];
          // Messages still due: with a total of 6, 2 paid and 2 a message, 2 remain.
          this.canvas.drawSmsScreen(this.images, this.smsProduct, this.smsStatus, (counts[2] - counts[3]) / counts[1], this.smsTexts, this.modules, this.frames);
          return;
        }
      case GUIDE:
        this.canvas.drawBossGuide(this.images, this.ui, (byte)this.mode, cursor, this.guidePages, this.page, guidePageCount(cursor[0][0]), 12, this.modules, this.frames);
        return;
      default:
        return;
    } 
  }
}
