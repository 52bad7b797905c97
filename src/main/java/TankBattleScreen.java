/*
 * A turn-based tank battle screen that runs in the steps below. The constructor opens a resource
 * pack, reseeds the shared Random from the game seed and loads every image, and loadImages closes
 * the pack at its end. Each call to update then drives a state machine held in state: 1 builds the
 * players, terrain and clouds, tells the network worker, and moves to 5; 5 waits; 2 runs the
 * sprites, turn timer, scrolling and camera; 7 keeps the board running for two seconds and then
 * moves to 3; 3 shows the results until a key is pressed; 6 shuts the network down and hands over
 * to a LoadingScreen. paint draws what matches the same state, and the sprites reach this screen
 * through the static instance field.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends BaseScreen and uses its inherited game, stage and activeSprites fields for input,
 * display switching and the per-frame sprite list.
 */
public class TankBattleScreen
extends BaseScreen {
    /**
     * Every string on this screen uses this font, and its height is also used to centre text
     * vertically.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Vector players = new Vector();
    /**
     * Holds shots and falling powerups; spawnPowerup adds new powerups here and checks it for
     * occupied columns.
     */
    public Vector projectiles = new Vector();
    /**
     * Its size caps spawnPowerup at maxEffects, and spawnPowerup also checks it for occupied
     * columns.
     */
    public Vector effects = new Vector();
    /**
     * The timeout, countdown and advanceTurn compare humanPlayer (the locally controlled tank)
     * with currentPlayer (whose turn it is).
     */
    public Worm humanPlayer;
    public Worm currentPlayer;
    
    /**
     * Reseeded in the constructor; java.util.Random built with the same seed gives the same
     * sequence of wind, spawn rotation and powerup draws.
     */
    public static Random random;
    public static long gameSeed = 0L;
    
    public int frameCount = 0;
    /**
     * The values used here are 1 for setup, 2 for play, 3 for results, 4 after resetLists, 5 for
     * waiting, 6 for leaving and 7 for a round that is ending.
     */
    public int state;
    /**
     * Index into players of the tank whose turn it is; advanceTurn moves it on and wraps it to 0.
     */
    public int activeIndex = 0;
    /**
     * Fixed-point wind. advanceTurn sets it to (r % 5 << fixedShift) / 2, where r % 5 runs from -4
     * to 4, giving -2 to 2 units in half steps; for example, r % 5 = 3 gives 1.5 units.
     */
    public int wind = 0;
    /**
     * Caption for the chosen background, set in loadImages and drawn for the first 40 frames of a
     * round.
     */
    public String message = "";
    public Sprite2 groundImage;
    public Sprite2 topTexture; 
    public Sprite2[] tankImages;
    public Sprite2[] shotImages;
    public Sprite2[] explosionImages;
    public Sprite2 treeImage;
    public Sprite2[] shrapnelImages;
    public Sprite2[] powerupImages;
    public Sprite2[] cloudImages;
    public Terrain terrain = null;
    
    /**
     * Number of players that are alive and have health above 0, recounted by advanceTurn; a count
     * below 2 ends the round.
     */
    public int aliveCount;
    /**
     * Camera target. It is set to the current player at each turn and to each newly spawned
     * powerup.
     */
    public Sprite focusSprite = null;
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Position the camera is drawn at; updateCamera eases it toward focusSprite instead of
     * jumping.
     */
    public int displayedX;
    public int displayedY;
    
    /**
     * Three units in fixed point, used as the fall speed of spawned powerups.
     */
    public static final int unitSize = 3 << Sprite.fixedShift;
    public static int initialSpawns = 4;
    public int stateFrames = 0;
    /**
     * Compared only with 1. In mode 1 the round starts without waiting, leaving goes to lobbyList,
     * humanPlayer follows the turn at levels above 1, and score totals are hidden.
     */
    public static int humanMode = 0;
    public int gameType = 0;
    public static int startHealth = 100;
    /**
     * Chosen from the clock, then incremented by each loadImages, so the next screen built uses
     * the next background.
     */
    public static int mapVariant = (int)(System.currentTimeMillis() % 4L);
    public int backgroundIndex = 0;
    public static int[] fuelRules;
    /**
     * A spawn that is not forced goes ahead only when the roll from 0 to 99 is above this; with
     * 70, that is rolls 71 to 99, which is 29 in 100.
     */
    public static int spawnChance = 70;
    public static int maxEffects = 8;
    /**
     * Time state 7 began; update moves to state 3 once 2000 ms have passed since then.
     */
    public long pauseStart;
    
    public boolean showScores = false;
    /**
     * Read in states 3 and 5, where it leads to showResults instead of returning to a list screen.
     */
    public boolean submitReady = false;
    public int mapIndex = 0;
    /**
     * Static, so update and paint of whichever screen is running both return early while it is
     * set.
     */
    public static boolean paused = false;
    public static int humanIndex = 0;
    public int playerCount = 0;
    /**
     * The screen most recently constructed; resetLists clears it.
     */
    public static TankBattleScreen instance = null;
    
    /**
     * Carried scores indexed by join slot; it must have at least playerCount entries, because
     * createPlayers reads tankScores[j].
     */
    public static int[] tankScores;
    public static int level = 1;
    
    /**
     * Evenly spaced spawn columns, filled by createPlayers.
     */
    public static int[] spawnXs;
    
    /**
     * Start of the current turn, compared against turnLimitMs for both the forced shot and the
     * on-screen countdown.
     */
    public long turnStartTime;
    public static long turnLimitMs = 60000L;
    public boolean turnTimedOut = false;
    
    public boolean gameOver = false;
    /**
     * Manual horizontal pan added to camera X, kept within plus or minus Terrain.width and moved
     * back toward 0 by 6 per frame when no pan key is held.
     */
    public int scrollOffset = 0;
    
    public TankBattleScreen(int mapIndex, int playerCount, long seed, int gameType, int activeIndex, int humanIndex) {
        super.stage = 2;
        try {
          // loadImages reads from this pack and closes it at its end, so the pack must be opened
          // before loadImages runs.
          GameMidlet.openResource("/resource2.pak");
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        this.activeIndex = activeIndex;
        this.gameType = gameType;
        this.mapIndex = mapIndex;
        this.playerCount = playerCount;
        gameSeed = seed;
        TankBattleScreen.humanIndex = humanIndex;

        // A new Random for every screen, so the draws of each game start from its own seed.
        random = new Random(seed);
        instance = this;
        // State 1 makes the first update build the board.
        this.state = 1;
        try {
          this.loadImages();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
    }
    
    /**
     * Matches on the playerId field, which createPlayers fills from MainCanvas.playerIds. Returns 0
     * when no player matches, so an unknown id resolves to the first player.
     */
    public int indexOfPlayer(int playerId) {
      int index = 0;
      int i;
      for (i = 0; i < this.players.size(); ++i) {
        Worm player = (Worm)this.players.elementAt(i);
                if (player.playerId == playerId) {
                  index = i;
                  break;
                }
      }
      return index;
    }
    
    public void createPlayers() {
        // Rebuilt on each call, so players never carry over from an earlier setup.
        this.players = new Vector(this.playerCount);
        this.aliveCount = this.playerCount;
        spawnXs = new int[this.playerCount];
        int startPos = 20;
        int endPos = Terrain.width - 20;
        // playerCount must be at least 2, or this divides by zero. For example, if Terrain.width
        // were 240 with 4 players, spread = 200 / 3 = 66 and the columns would be 20, 86, 152 and
        // 218.
        int spread = (endPos - startPos) / (this.playerCount - 1);
        // A random rotation, so that player j gets column spawnXs[(startIndex + j) % playerCount].
        int startIndex = Math.abs(random.nextInt()) % this.playerCount;
        for (int i = 0; i < this.playerCount; ++i) {
            spawnXs[i] = Math.min(Terrain.width - 1, Math.max(0, startPos + spread * i));
        }

        for (int j = 0; j < this.playerCount; ++j) {
            Worm player = new Worm(this, this.tankImages, 10, spawnXs[startIndex % this.playerCount]);
            player.slotValue = MainCanvas.slotValues[j];
            player.playerId = MainCanvas.playerIds[j];
            player.label = MainCanvas.playerNames[j];
            // On screens narrower than 128 pixels, a name longer than 5 characters is shown as its
            // first 5 characters followed by "..".
            if (player.label.length() > 5 && MainCanvas.screenWidth < 128) {
                player.title = player.label.substring(0, 5) + "..";
            } else {
                player.title = player.label;
            }
            // Every tank except the one on the leftmost column faces left at 135. For example,
            // with 3 players and startIndex 2, player 0 takes column 2 and faces left, player 1
            // takes column 0 and keeps its default angle, and player 2 takes column 1 and faces
            // left.
            if (startIndex % this.playerCount != 0) {
                player.direction = -1;
                player.angle = 135;
            }
            // Recorded after the possible flip, so it holds the angle matching the tank's facing.
            player.defaultAngle = player.angle;
            player.health = startHealth;
            // A static value, rewritten with the same value for each player.
            Worm.maxHealth = startHealth;
            player.carriedScore = tankScores[j];
            this.players.addElement(player);
            ++startIndex;
        }
        // humanIndex and activeIndex must be below playerCount, or elementAt throws.
        this.humanPlayer = (Worm)this.players.elementAt(humanIndex);
        this.currentPlayer = (Worm)this.players.elementAt(this.activeIndex);
        // The first player starts with one shot; advanceTurn adds one for each later turn.
        this.currentPlayer.ammo = 1;
        
        this.focusSprite = this.currentPlayer;
    }
    
    /**
     * Ends the round when fewer than two tanks remain, and otherwise hands the turn to the next
     * index. Dead tanks are not skipped here; state 2 calls this again once a dead current
     * player's pieces have settled.
     */
    public void advanceTurn() {
        // Rolls a new wind at the start of each turn, from -2 to 2 units in half steps (see the
        // wind field).
        this.wind = (random.nextInt() % 5 << Sprite.fixedShift) / 2;
        this.aliveCount = 0;
        for (int i = 0; i < this.players.size(); ++i) {
            Worm player = (Worm)this.players.elementAt(i);
            player.aiming = false;
            if (player.alive && player.health > 0) {
                this.aliveCount++;
            }
        }
        if (this.aliveCount < 2) {
            this.pauseStart = System.currentTimeMillis();
            this.state = 7;
            // Clears held keys so that a press from play does not go straight through the results
            // screen.
            super.game.keyState = 0;
        } else {
            this.turnTimedOut = false;
            // Restarts the turn clock, so both the forced shot and the countdown apply afresh.
            this.turnStartTime = System.currentTimeMillis();
            this.activeIndex++;
            if (this.activeIndex >= this.players.size()) {
                this.activeIndex = 0;
            }
            this.currentPlayer = (Worm)this.players.elementAt(this.activeIndex);
            ++this.currentPlayer.ammo;
            
            this.focusSprite = this.currentPlayer;
            
            // Not forced, so it spawns only when the roll beats spawnChance and effects has room.
            this.spawnPowerup(false);
            // In mode 1 beyond level 1, every tank counts as local on its turn, so the turn timer
            // applies to each of them.
            if (humanMode == 1 && level > 1) {
                this.humanPlayer = this.currentPlayer;
            }
        }
    }
    
    public void startRound() {
        // Resetting frameCount shows the map caption again for 40 frames.
        this.frameCount = 0;
        this.turnStartTime = System.currentTimeMillis();
        this.state = 2;
        
        for (int i = 0; i < initialSpawns; ++i) {
            // Forced spawns skip the chance roll but still stop once effects reaches maxEffects.
            this.spawnPowerup(true);
        } 
    }
    
    public void spawnPowerup(boolean force) {
        // Returns without spawning when effects is full, or when a spawn that is not forced rolls
        // spawnChance or less.
        if (this.effects.size() >= maxEffects || !force && Math.abs(random.nextInt()) % 100 <= spawnChance) {
            return;
        } 
        int spawnX = 0;
        int attempts = 0;
        // look for a column that no player, effect or projectile occupies, giving up after 50 tries
        while (++attempts <= 50) {
            // A candidate x from 0 to Terrain.width - 2. It is blocked when it lies closer than a
            // sprite's width to that sprite's posX.
            spawnX = Math.abs(random.nextInt()) % (Terrain.width - 1);
            boolean blocked = false;
            for (int i = 0; i < this.players.size(); ++i) {
                Sprite sprite = (Sprite)this.players.elementAt(i);
                if (Math.abs(spawnX - sprite.posX) < sprite.width) {
                    blocked = true;
                }
            }
            for (int i = 0; i < this.effects.size(); ++i) {
                Sprite sprite = (Sprite)this.effects.elementAt(i);
                if (Math.abs(spawnX - sprite.posX) < sprite.width) {
                    blocked = true;
                }
            }
            for (int i = 0; i < this.projectiles.size(); ++i) {
                Sprite sprite = (Sprite)this.projectiles.elementAt(i);
                if (Math.abs(spawnX - sprite.posX) < sprite.width) {
                    blocked = true;
                }
            }
            if (!blocked) {
                break;
            }
        }
        // After 50 blocked tries the last candidate is still used. Starting at y = -100 places the
        // powerup above the map so that it falls in.
        int spawnY = -100;
        while (true) {
            // Draws kinds again until one is allowed; kinds 4 and 5 are refused while healAmount
            // or fuelAmount is -1, and kinds 0 to 3 are always accepted.
            int kind = Math.abs(random.nextInt()) % this.powerupImages.length;
            switch (kind) {
                case 4: {
                    if (Effect.healAmount == -1) continue;
                    break;
                }
                case 5: {
                    if (Effect.fuelAmount == -1) continue;
                    break;
                }
                default:
                    break;
            }
            Effect powerup = new Effect(this, this.powerupImages, 25, spawnX, spawnY, 1);
            // The kind selects the image; paint draws weaponType n with powerupImages[n - 1], so
            // kinds and weapon images share one table.
            powerup.baseFrame = kind;
            powerup.velocityY = unitSize;
            // Added to projectiles, not effects, so it does not count toward maxEffects.
            this.projectiles.addElement(powerup);
            
            // The camera follows the falling powerup until the focus changes again.
            this.focusSprite = powerup;
            return;
        }
    }
    
    public void loadImages() throws Exception {
        // One index picks the caption, sky colour, ground and top texture; background 3 reuses
        // tree image 0.
        this.backgroundIndex = mapVariant % 4;
        switch (this.backgroundIndex) {
            case 0: {
                this.message = TextBundle.getString(149);
                break;
            }
            case 1: {
                this.message = TextBundle.getString(150);
                break;
            }
            case 2: {
                this.message = TextBundle.getString(151);
                break;
            }
            case 3: {
                this.message = TextBundle.getString(152);
                break;
            }
            default:
                break;
        }
        // Advances the static value, so the next screen uses the next background.
        ++mapVariant;
        Terrain.skyColor = Terrain.palette[this.backgroundIndex];
        this.cloudImages = new Sprite2[1];
        this.cloudImages[0] = new Sprite2("01cloud1.png");
        this.explosionImages = new Sprite2[2];
        this.explosionImages[0] = new Sprite2("02explosion.0.png");
        this.explosionImages[1] = new Sprite2("02explosion.1.png");
        this.groundImage = new Sprite2("03ground" + this.backgroundIndex + ".png");
        this.powerupImages = new Sprite2[6];
        for (int i = 0; i < this.powerupImages.length; ++i) {
            this.powerupImages[i] = new Sprite2("04powerup" + i + ".png");
        }
        this.shotImages = new Sprite2[1];
        this.shotImages[0] = new Sprite2("05shot.png");
        this.shrapnelImages = new Sprite2[1];
        this.shrapnelImages[0] = new Sprite2("06shrapnel.png");
        this.tankImages = new Sprite2[4];
        for (int i = 0; i < this.tankImages.length; ++i) {
            this.tankImages[i] = new Sprite2("07tank" + i + ".png");
        }
        this.topTexture = new Sprite2("08top.texture" + this.backgroundIndex + ".png");
        int treeIndex = this.backgroundIndex;
        if (this.backgroundIndex == 3) {
            treeIndex = 0;
        }
        this.treeImage = new Sprite2("09tree" + treeIndex + ".png");

        GameMidlet.closeResource();
    }
    
    /**
     * Needs focusSprite, so it must run after createPlayers, as it does in state 1.
     */
    public void initCamera() {
        this.cameraX = 0;
        this.cameraY = 0;
        this.terrain = null;
        // Builds a new map while paint shows "Generating map" in state 1.
        this.terrain = new Terrain();
        // Starting the drawn position on the focus means the camera does not ease in from the
        // origin on the first frame.
        this.displayedX = this.focusSprite.posX;
        this.displayedY = this.focusSprite.posY;
    }
    
    public void update() {
        // While paused, only key 4096 is checked. It dismisses the pause text; everything else
        // waits.
        if (paused) {
            if ((super.game.keyState & 4096) != 0) {
                paused = false;
                super.game.keyState = 0;
            }
            super.game.repaint();
            super.game.serviceRepaints();
            return;
        }
        // While the canvas is hidden, nothing runs and nothing is repainted.
        if (!super.game.isShown()) return;

        this.applyPending();
        switch (this.state) {
            
            case 1: {
                // Fresh lists, so no sprite from an earlier round stays alive or is drawn.
                super.activeSprites = new Vector();
                MainCanvas.sprites = new Vector();
                this.effects = new Vector();
                this.projectiles = new Vector();
                this.createPlayers();
                this.initCamera();

                if (this.backgroundIndex == 1) {
                    // Uses Sprite.random without Math.abs on the y value, so these extra clouds
                    // can start above the map.
                    for (int i = 0; i < 8; ++i) {
                        new Effect(this, this.cloudImages, 30, Math.abs(Sprite.random.nextInt()) % Terrain.width, Sprite.random.nextInt() % Terrain.height, 6);
                    }
                }
                for (int i = 0; i < 6; ++i) {
                    // Six clouds within the top 50 rows, drawn from the shared seeded Random.
                    new Effect(this, this.cloudImages, 30, Math.abs(random.nextInt()) % Terrain.width, Math.abs(random.nextInt()) % 50, 4);
                    if (humanMode == 1) {
                        this.applyPending();
                    }
                }
                
                // Centred on the screen.
                new Effect(this, MainCanvas.hourglassFrames, 100, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 2);
                
                try {
                    // Sends a one-byte code through the network worker; a failure is printed and
                    // setup carries on.
                    Packet packet = new Packet(2, NetworkWorker.instance.userId, 1);
                    packet.writeByte(58);
                    NetworkWorker.instance.enqueue(packet);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The worker is started only while the game is not over.
                if (!this.gameOver) {
                    NetworkWorker.instance.startWorker();
                }
                this.state = 5;
                break;
            }
            case 7: {
                // After 2000 ms the state becomes 3, but this frame still falls into the play
                // logic below once more.
                if (this.state == 7 && System.currentTimeMillis() - this.pauseStart > 2000L) {
                    this.state = 3;
                }
            }
            // falls through: the board keeps running while the round ends

            case 2: {
                ++this.frameCount;
                // In mode 1, a remote tank that is not aiming is flagged each frame for setup.
                if (this.aliveCount > 1 && humanMode == 1 && this.currentPlayer != this.humanPlayer && !this.currentPlayer.aiming) {
                    this.currentPlayer.needsSetup = true;
                }
                // A dead current player passes the turn only once every player's pieces list is
                // empty, and never during states 7 or 3.
                if ((!this.currentPlayer.alive || this.currentPlayer.health <= 0) && this.state != 7 && this.state != 3) {
                    boolean settled = true;
                    for (int i = 0; i < this.players.size(); ++i) {
                        Worm player = (Worm)this.players.elementAt(i);
                        if (player.pieces.size() == 0) continue;
                        settled = false;
                    }
                    if (settled) {
                        this.advanceTurn();
                    }
                }
                // Fires once for the local player when time runs out, with power 10 units at the
                // current angle; turnTimedOut stops it repeating, and player states 2 and 3 are
                // excluded.
                if (this.currentPlayer == this.humanPlayer 
                    && System.currentTimeMillis() - this.turnStartTime >= turnLimitMs 
                        && !this.turnTimedOut && this.currentPlayer.state != 2 && this.currentPlayer.state != 3) {
                    this.turnTimedOut = true;
                    this.currentPlayer.fire(this.currentPlayer.weaponType, 10 << Sprite.fixedShift, this.currentPlayer.angle);
                }
                // Keys 512 and 256 pan by 6 per frame; once they are released the offset moves
                // back toward 0 by the same step.
                if ((super.game.keyState & 512) != 0) {
                    this.scrollOffset -= 6;
                    this.scrollOffset = Math.max(this.scrollOffset, -Terrain.width);
                } else if ((super.game.keyState & 256) != 0) {
                    this.scrollOffset += 6;
                    this.scrollOffset = Math.min(this.scrollOffset, Terrain.width);
                } else if (this.scrollOffset < 0) {
                    this.scrollOffset += 6;
                } else if (this.scrollOffset > 0) {
                    this.scrollOffset -= 6;
                }
                // Switching to the list screen leaves this screen's state unchanged.
                if ((super.game.keyState & 64) != 0) {
                    super.game.keyState = 0;
                    if (humanMode == 1) {
                        super.game.display.setCurrent(MainCanvas.lobbyList);
                    } else {
                        super.game.display.setCurrent(MainCanvas.gameList);
                    }
                }
                this.showScores = false;
                // The score overlay shows only while key 4096 is held; showScores is reset every
                // frame.
                if ((super.game.keyState & 4096) != 0) {
                    this.showScores = true;
                }
                // size() is read again on each pass, so sprites added during an update are also
                // updated in the same frame.
                for (int i = 0; i < super.activeSprites.size(); ++i) {
                    Sprite sprite = (Sprite)super.activeSprites.elementAt(i);
                    sprite.update(sprite.getAction());
                }
                this.updateCamera();
                break;
            }
            
            case 3: {
                // Any key press leaves the results. The game counts as having a bot when a player
                // name begins with "bot", ignoring case.
                if (super.game.keyState != 0) {
                    super.game.keyState = 0;
                    boolean hasBot = false;
                    for (int i = 0; i < MainCanvas.playerNames.length; ++i) {
                        if (!MainCanvas.playerNames[i].substring(0, Math.min(3, MainCanvas.playerNames[i].length())).toLowerCase().equals("bot")) 
                            continue;
                        hasBot = true;
                        break;
                    }
                    // With no bot, and either no pending submit or mode 1, the results return to
                    // the lobby or the intro; otherwise showResults runs.
                    if (!hasBot && (!this.submitReady || humanMode == 1)) {
                        if (humanMode == 1) {
                            super.game.display.setCurrent(MainCanvas.lobbyList);
                        } else {
                            super.game.display.setCurrent(MainCanvas.introForm);
                        }
                        break;
                    }
                    this.showResults();
                    break;
                }
                break;
            }
            case 5: {
                if (humanMode == 1) {
                    // In mode 1, the camera is centred on the current player and the round starts
                    // at once, moving to state 2; otherwise this state only waits.
                    this.cameraX = Math.max(MainCanvas.screenWidth - Terrain.width, Math.min(0, (MainCanvas.screenWidth >> 1) - this.currentPlayer.posX + this.scrollOffset));
                    this.cameraY = Math.max(MainCanvas.screenHeight - Terrain.height + 1, (MainCanvas.screenHeight >> 1) - this.currentPlayer.posY);
                    super.game.keyState = 0;
                    this.startRound();
                }
                if ((super.game.keyState & 64) != 0) {
                    super.game.keyState = 0;
                    if (humanMode == 1) {
                        super.game.display.setCurrent(MainCanvas.lobbyList);
                    } else {
                        super.game.display.setCurrent(MainCanvas.gameList);
                    }
                }
                // A pending submit moves straight on to the results log and state 6.
                if (!this.submitReady) break;
                this.showResults();
                break;
            }
            case 6: {
                ++this.stateFrames;
                // Acting on the second frame lets the state 6 text paint at least once first.
                // Since only the value 2 matches, the block runs only once.
                if (this.stateFrames == 2) {
                    try {
                        Packet packet = new Packet(2, NetworkWorker.instance.userId, 1);
                        packet.writeByte(56);
                        NetworkWorker.instance.enqueue(packet);
                        NetworkWorker.instance.pauseWorker();
                        NetworkWorker.instance.stopWorker();
                        this.resetLists();
                        if (humanMode == 1) {
                            super.game.screen = new LoadingScreen(10);
                        } else {
                            super.game.screen = new LoadingScreen(1);
                        }
                        // Returns before the repaint below, because resetLists has released this
                        // screen's images.
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }

        super.game.repaint();
        super.game.serviceRepaints();
    }
    
    public void resetLists() {
        // State 4 has no branch in update or paint, so the screen becomes inert.
        this.state = 4;
        instance = null;
        super.game.screen = null;
        Sprite.canvas = null;
        super.activeSprites = null;
        super.activeSprites = new Vector();
        this.groundImage = null;
        this.topTexture = null;
        this.tankImages = null;
        this.shotImages = null;
        this.explosionImages = null;
        this.treeImage = null;
        this.shrapnelImages = null;
        this.powerupImages = null;
        MainCanvas.sprites = null;
        // The worker is paused here, and in state 6 it is stopped as well.
        NetworkWorker.instance.pauseWorker();
        MainCanvas.sprites = new Vector();
    }
    
    public void showResults() {
        try {
            // Brings the game canvas back to the display before the log lines are added.
            super.game.display.setCurrent(super.game);
            StartScreen.addLogLines(TextBundle.getString(70));
            StartScreen.addLogLines(TextBundle.replacePlaceholder(TextBundle.getString(102), "%U", "" + super.game.formatKilobytes(NetworkWorker.bytesSent)));
            StartScreen.addLogLines(TextBundle.replacePlaceholder(TextBundle.getString(101), "%U", "" + super.game.formatKilobytes(NetworkWorker.bytesReceived)));
            this.state = 6;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void updateCamera() {
        int targetX = this.focusSprite.posX;
        int targetY = this.focusSprite.posY;
        // The step is at least 4, or twice the focus speed in whole units; for example, velocityX
        // of 5 units gives a step of 10, so fast shots are not outrun.
        int stepX = Math.max(4, Math.abs((this.focusSprite.velocityX >> Sprite.fixedShift) * 2));
        int stepY = Math.max(4, Math.abs((this.focusSprite.velocityY >> Sprite.fixedShift) * 2));
        if (this.displayedX < targetX) {
            this.displayedX = Math.min(targetX, this.displayedX + stepX);
        } else if (this.displayedX > targetX) {
            this.displayedX = Math.max(targetX, this.displayedX - stepX);
        } else {
            this.displayedX = targetX;
        }
        if (this.displayedY < targetY) {
            this.displayedY = Math.min(targetY, this.displayedY + stepY);
        } else if (this.displayedY > targetY) {
            this.displayedY = Math.max(targetY, this.displayedY - stepY);
        } else {
            this.displayedY = targetY;
        }
        // cameraX is clamped between screenWidth - Terrain.width and 0. For example, with
        // screenWidth 128, displayedX 50 and no scroll, 64 - 50 = 14 is clamped to 0, the left
        // edge. cameraY has only a lower bound.
        this.cameraX = Math.max(MainCanvas.screenWidth - Terrain.width, Math.min(0, (MainCanvas.screenWidth >> 1) - this.displayedX + this.scrollOffset));
        this.cameraY = Math.max(MainCanvas.screenHeight - Terrain.height + 1, (MainCanvas.screenHeight >> 1) - this.displayedY);
    }
    
    public void paint(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(Terrain.skyColor);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (paused) {
            graphics.setColor(0xFFFFFF);
            // The shift applies to screenHeight - fontHeight as a whole, which centres the text
            // vertically.
            graphics.drawString(TextBundle.getString(153), MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - font.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        switch (this.state) {
            case 1: {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("Generating map", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 2: 
            case 7: {
                this.terrain.paint(graphics, this.cameraX, this.cameraY);
                super.game.drawSprites(graphics, this.cameraX, this.cameraY);
                
                // The power bar shows only while the current tank is in state 2.
                if (this.currentPlayer.state == 2) {
                    int margin = 4;
                    int top = 0;
                    graphics.setColor(0);
                    graphics.fillRect(margin, margin + top, MainCanvas.screenWidth - margin * 2, 8);
                    graphics.setColor(0xFF0000);
                    // The bar's width is in proportion to power / Worm.MAX_POWER across the inner
                    // width of the frame.
                    graphics.fillRect(margin + 1, margin + 1 + top, MainCanvas.scaledProduct(MainCanvas.screenWidth - (margin + 1) * 2 << Sprite.fixedShift, MainCanvas.divideScaled(this.currentPlayer.power, Worm.MAX_POWER)) >> Sprite.fixedShift, 6);
                }
                String angleText = TextBundle.getString(20) + this.currentPlayer.angle;
                // On narrow screens the label is dropped and only the number is shown.
                if (MainCanvas.screenWidth < 128) {
                    angleText = "" + this.currentPlayer.angle;
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString("" + this.currentPlayer.title, MainCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(angleText, 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("" + this.currentPlayer.fuel, MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // weaponType 0 draws no icon; weaponType n draws powerupImages[n - 1].
                int weaponIndex = this.currentPlayer.weaponType - 1;
                if (weaponIndex > -1) {
                    this.powerupImages[weaponIndex].draw(graphics, MainCanvas.screenWidth / 2 - this.powerupImages[weaponIndex].width / 2, MainCanvas.screenHeight - this.powerupImages[weaponIndex].height);
                }

                // Only the direction of the wind is shown; its strength is not drawn.
                String windText = "";
                if (this.wind < 0) {
                    windText = "<";
                } else if (this.wind > 0) {
                    windText = ">";
                }
                graphics.drawString(windText, MainCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                
                // Shows a countdown in the last 10 s of the local player's turn, outside mode 1.
                // For example, 55,500 ms elapsed of 60,000 gives 4500 / 1000 + 1 = 5.
                if (humanMode != 1 && !this.turnTimedOut
                        && this.currentPlayer.state != 2 
                        && this.currentPlayer.state != 3
                        && this.currentPlayer == this.humanPlayer
                        && System.currentTimeMillis() - this.turnStartTime > turnLimitMs - 10000L) {
                    graphics.setColor(0xFF0000);
                    graphics.drawString("" + ((turnLimitMs - (System.currentTimeMillis() - this.turnStartTime)) / 1000L + 1L), 1, 16, Graphics.TOP | Graphics.LEFT);
                }

                // Drawn twice, with a black copy offset by one pixel as a shadow, for the first 40
                // frames of a round.
                if (this.frameCount < 40) {
                    graphics.setFont(font);
                    graphics.setColor(0);
                    graphics.drawString(this.message, (MainCanvas.screenWidth >> 1) + 1, (MainCanvas.screenHeight - font.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(this.message, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - font.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            
            case 5: {
                graphics.setColor(0xFFFFFF);
                String text = TextBundle.getString(88);
                // Once the game is over, the waiting text is replaced.
                if (this.gameOver) {
                    text = TextBundle.getString(130);
                }
                graphics.drawString(text, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 6: {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(TextBundle.getString(89), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }
        // Covers the whole board in state 3, or while key 4096 holds showScores.
        if (this.state == 3 || this.showScores) {

            graphics.setColor(Terrain.skyColor);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            String text = "";
            String title;
            if (this.state == 3) {
                title = TextBundle.getString(90);
            } else {
                title = TextBundle.getString(91);
            }
            graphics.setFont(font);
            
            int left = 1;
            int lineHeight = font.getHeight() + 6;
            // Starts the rows so that the list of players is centred vertically.
            int halfHeight = this.players.size() * lineHeight / 2;
            int y = MainCanvas.screenHeight / 2 - halfHeight;
            // players ordered by score, highest first
            Vector ranking = new Vector();
            for (int i = 0; i < this.players.size(); ++i) {
                
                Worm player = (Worm)this.players.elementAt(i);
                boolean inserted = false;
                for (int k = 0; k < ranking.size(); ++k) {
                    Worm other = (Worm)ranking.elementAt(k);
                    // Rows are ordered by fuel, highest first. A tank is placed before the first
                    // entry with strictly less fuel, so ties keep join order.
                    if (player.fuel <= other.fuel) continue;
                    ranking.insertElementAt(player, k);
                    inserted = true;
                    break;
                }
                if (!inserted) {
                    ranking.addElement(player);
                }
                // Footer text at the bottom, with a one-pixel shadow, drawn once for each player.
                graphics.setColor(0);
                graphics.drawString(TextBundle.getString(67), (MainCanvas.screenWidth >> 1) + 1, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(TextBundle.getString(67), MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            boolean showIcons = true;
            int textX = this.tankImages[0].width + left + 4;
            // Below 100 pixels the tank icons are dropped and the text starts at x = 1.
            if (MainCanvas.screenWidth < 100) {
                textX -= this.tankImages[0].width + 4;
                showIcons = false;
            }
            for (int i = 0; i < ranking.size(); ++i) {
                
                Worm player = (Worm)ranking.elementAt(i);
                if (showIcons) {
                    // The slot value is the tank image index.
                    this.tankImages[player.slotValue].draw(graphics, left, y);
                }
                graphics.setColor(0);
                // The bracket adds the carried tankScores value (in carriedScore) to this round's fuel.
                // It is left out in humanMode 1.
                String total = "(" + (player.carriedScore + player.fuel) + ")";
                if (humanMode == 1) {
                    total = "";
                }
                graphics.drawString(player.label + ": " + player.fuel + total, textX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                // The top-ranked row is drawn in gold and the rest in white.
                if (i == 0) {
                    graphics.setColor(0xFFD803);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(player.label + ": " + player.fuel + total, textX, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
            graphics.setColor(0);
            graphics.drawString(title, MainCanvas.screenWidth / 2 + 1, 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(title, MainCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            // Returns so nothing is drawn over the score table.
            return;
        }
    }
}
