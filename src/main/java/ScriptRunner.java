/*
 * Runs byte-coded scripts taken from GameCanvas.scriptTable, advancing one tick per update call
 * and acting on the player, other entities, the camera, dialog and screen state. Each script is an
 * array of blocks. A block has a header (kind, flags, entity id) followed by groups of commands
 * that fall due at a given tick, and blockOffsets keeps one read cursor per block. A runner must
 * be loaded with start and then armed with restart before update does anything; finish then either
 * reloads the script or drops its cursors. Runners replace one another through
 * GameCanvas.activeScript and Entity.owner, and they share input, menu and camera flags through
 * static and canvas fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance drives one script at a time. The main one lives in GameCanvas.activeScript and
 * others hang off Entity.owner; several commands finish a runner and install a fresh one in its
 * place.
 */
public final class ScriptRunner {

    /**
     * Leaves scriptIndex at -1, so isFinished reports true and isRunning false until start loads a
     * script.
     */
    public ScriptRunner() {
        this.owner = null;
        this.triggered = false;
    }

    /**
     * Treats the argument as a direct index into GameCanvas.scriptTable, not as an id to look up
     * through indexOfId, and runs with no owner. tick is left at -1, so nothing happens until
     * restart is called.
     */
    public final void startScript(int scriptId) {
        start(scriptId, null);
    }

    /**
     * Loads a script and leaves it paused at tick -1. Only per-run flags are reset here;
     * interrupted, waitingKey, holding and the prompt and menu fields keep their values from any
     * earlier run of this runner. scriptIdx must be a valid table index: a -1 from indexOfId or
     * findScriptIndex would make the array access below throw.
     */
    private void start(int scriptIdx, Entity newOwner) {
        GameCanvas.scriptIdle = false;

        this.pendingValue = 0;
        this.owner = newOwner;
        this.tick = -1;
        this.triggered = false;
        this.restartFlag = false;
        this.toggled = false;
        this.flipped = false;
        // update clears this static on its first line, so it stays true only from a start until
        // the next update of any runner.
        running = true;

        byte[][] ops = GameCanvas.scriptTable[scriptIdx];
        blockOffsets = new int[ops.length];

        // Each block's starting cursor comes from its final two bytes. update treats a cursor at
        // or past length - 2 as an exhausted block, so those two bytes are never run as commands.
        for (int i = 0; i < ops.length; i++) {
            byte[] op = ops[i];
            blockOffsets[i] = (op[op.length - 2] & 0xFF)
                            + ((op[op.length - 1] & 0xFF) << 8);
        }

        // Set last; isRunning and isFinished both test it together with tick.
        scriptIndex = scriptIdx;
    }

    /**
     * Arms a loaded script: tick 0 makes isRunning true, so the next update runs the groups due at
     * tick 0. Cursors are not reset here, so a fresh run needs start first. It also clears
     * interrupted, so a restarted script shows dialog and obeys skip-mode throttling again.
     */
    public final void restart() {
        interrupted = false;
        tick = 0;
    }
    /**
     * Ends the current run. Marks the runner finished, drops the canvas focus when this is the
     * active script, and puts the player back into a normal mode if a camera block ran. It then
     * either reloads the same script or releases its cursors and owner.
     */
    public final void finish() {
        waitingKey = false;
        interrupted = false;
        // -2 marks "finished" as distinct from -1, "loaded but not restarted". isFinished checks
        // for -2, and update skips any negative tick.
        tick = -2;

        if (GameCanvas.activeScript == this) {
            GameCanvas.focusEntity = null;
        }

        // triggered is set only by a kind-1 (camera) block in update, which also switched Geometry
        // to mode 2. Holding an entity of type 33 restores mode 7, type 36 mode 8, and anything
        // else mode 1, with the player settled and the spawn point recomputed.
        if (triggered && GameCanvas.player != null) {
            if (GameCanvas.player.held != null && GameCanvas.player.held.type == 33) {
                Geometry.setMode(7);
                GameCanvas.playSound(GameCanvas.stage);
            } else if (GameCanvas.player.held != null && GameCanvas.player.held.type == 36) {
                Geometry.setMode(8);
                GameCanvas.playSound(GameCanvas.stage);
            } else {
                Geometry.setMode(1);
                GameCanvas.playSound(GameCanvas.stage);
                Movement.settle(GameCanvas.player);
                // Positions are kept shifted left by 8 throughout this class, so >> 8 gives whole
                // units. For xPos 76800 the unit value is 300 and spawnX becomes 100; yPos 76800
                // gives spawnY 150.
                GameCanvas.spawnX = (GameCanvas.player.xPos >> 8) - 200;
                GameCanvas.spawnY = (GameCanvas.player.yPos >> 8) - 150;
            }
        }

        // restartFlag comes from the one-argument command with value 1. The same script is
        // reloaded with its owner and armed at once, so the next update replays it from its
        // initial cursors. start clears restartFlag, so each pass must set it again to keep
        // looping.
        if (restartFlag) {
            waitingKey = false;
            start(scriptIndex, owner);
            restart();
        } else {
            // update reads blockOffsets only while tick is non-negative, and tick is now -2, so
            // the null array is not touched before the next start.
            blockOffsets = null;

            owner = null;
        }
    }

    /**
     * While holding is set, update returns before doing any work unless interrupted is also set.
     */
    public final void suspend() {
        holding = true;
    }

    public final void release() {
        holding = false;
    }
    /**
     * Maps an external script id to its position in GameCanvas.scriptIds by linear search,
     * returning the first match or -1. Callers pass the result straight to start, which needs the
     * index to exist.
     */
    public static int indexOfId(int id) {
        for (int index = 0; index < GameCanvas.scriptIds.length; index++) {
            if (GameCanvas.scriptIds[index] == id) {
                return index;
            }
        }
        return -1;
    }
    /**
     * Returns the index of the first script that has a kind-2 block naming the given entity id, or
     * -1. The id sits little-endian in bytes 2 and 3 of the block, so bytes 0x34 and 0x12 give
     * 0x1234, which is 4660.
     */
    public static int findScriptIndex(int id) {
        for (int s = 0; s < GameCanvas.scriptTable.length; s++) {
            byte[][] ops = GameCanvas.scriptTable[s];
            for (int j = 0; j < ops.length; j++) {
                byte[] op = ops[j];
                // Only kind-2 headers hold a plain entity id; kind-3 headers build a composite id
                // in update and are not matched here.
                if (op[0] == 2) {
                    int value = (op[2] & 0xFF)
                              + ((op[3] & 0xFF) << 8);
                    if (value == id) {
                        return s;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True only after both start and restart, while tick counts up from 0.
     */
    public final boolean isRunning() {
        return scriptIndex >= 0 && tick >= 0;
    }
    /**
     * True when no script was ever loaded or finish has run. A runner that is loaded but not yet
     * restarted (tick -1) is neither running nor finished.
     */
    public final boolean isFinished() {
        return scriptIndex < 0 || tick == -2;
    }

    /**
     * Draws the two choice labels (strings 6 and 7) at x 140 and 260, y 100, only while the menu
     * opened by command 112 is open. It reads the active runner's menu state, not this one's, and
     * does not mark the current selection.
     */
    final void render(Graphics g) {
        if (!GameCanvas.activeScript.menuOpen) {
            return;
        }
        GameCanvas.sprites[6].drawString(g, GameCanvas.getString(6), 140, 100,
                Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.sprites[6].drawString(g, GameCanvas.getString(7), 260, 100,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Set by command 113 when it targets a type-0 entity, and cleared when its entity id matches
     * nothing.
     */
    public static boolean cameraLocked = false;
    public static boolean skipAll = false;
    public static boolean running = false;
    public static int lastScript = -1;

    /**
     * Set by the one-argument command 12. While it is true, key mask 65536 in update marks the
     * script interrupted.
     */
    public boolean waitingKey = false;
    /**
     * Opened by command 112. While it is open, update handles only the two-way choice and runs no
     * commands.
     */
    private boolean menuOpen = false;
    /**
     * 0 picks firstChoice and 1 picks secondChoice. It starts at 1, and the toggle key flips it
     * between the two.
     */
    private int selection = 1;
    /**
     * Script ids launched by the menu. A value outside 1..59999 launches nothing but still closes
     * the menu.
     */
    private int firstChoice = -1;
    private int secondChoice = -1;

    private Entity owner;
    private boolean triggered;
    public  boolean interrupted;
    private boolean restartFlag;
    public  boolean toggled;
    public  boolean flipped;

    public  int pendingValue;

    /**
     * -1 after start, 0 and up while running (the number of updates so far), -2 after finish.
     * Commands compare their group's start tick with the value from before this update's
     * increment.
     */
    private short tick;
    /**
     * One read cursor per block, each pointing at the header of that block's next command group.
     * It is null after a finish that does not reload.
     */
    private int[] blockOffsets;
    /**
     * Non-negative while a timed key prompt opened by command 109 is waiting. Command 110 sets it
     * back to -1 when the key is pressed or the prompt resolves.
     */
    private int promptKey = -1;
    private int keyMask; // bitmask of currently watched keypad keys
    /**
     * Set when the prompt key was pressed before the deadline; it picks which of command 110's two
     * scripts is launched.
     */
    private boolean pressedInTime = false;

    /**
     * Index of a script this runner should switch to at the end of the current update. It is set
     * when command 3/2 targets an entity whose owner is this runner.
     */
    private int nextScript = -1;

    public int scriptIndex = -1;

    /**
     * Set by suspend and cleared by release.
     */
    public boolean holding;

    /**
     * Advances the script by one tick. It first services an open choice menu, then honours
     * suspend, then checks the interrupt key. If the script is running, it decodes every block's
     * current command group and moves the camera or actors toward pending targets. It finishes or
     * switches the script when all blocks are spent or a switch was requested.
     */
    public final void update() {
        running = false;

        if (menuOpen) {
            // Flips between 0 and 1 on every update on which Input reports this mask held.
            if (Input.isKeyHeld(12368)) {
                selection = selection == 1 ? 0 : 1;
            }
            int chosen = -1;
            if (Input.isKeyHeld(49184)) {
                GameCanvas.setDialogText(12);
                if (selection == 0) {
                    chosen = firstChoice;
                    menuOpen = false;
                } else {
                    chosen = secondChoice;
                    menuOpen = false;
                }
            }
            // Ids of 0 and of 60000 or above mean no script, as does -1 when the confirm key was
            // not pressed. A valid id finishes the current active script, which may be this
            // runner, and installs a new runner loaded and armed with that script.
            if (chosen > 0 && chosen < 60000) {
                if (GameCanvas.activeScript != null) {
                    GameCanvas.activeScript.finish();
                    GameCanvas.activeScript = null;
                }
                GameCanvas.activeScript = new ScriptRunner();
                int index = indexOfId(chosen);
                GameCanvas.activeScript.start(index, null);
                GameCanvas.activeScript.restart();
                Entity.scriptTicks = 0;
            }
            // Nothing else runs while the menu is open, so the script stays frozen until a choice
            // is confirmed.
            return;
        }

        // interrupted overrides a suspend, so an interrupted script keeps advancing.
        if (holding && !interrupted) {
            return;
        }

        nextScript = -1;
        Entity target = null;

        // interrupted suppresses dialog commands without an entity, text command 114 and screen
        // refreshes, and it lifts the skip-mode throttle below. The rest of the script then runs
        // through without showing them.
        if (waitingKey && Input.isKeyHeld(65536)) {
            GameCanvas.setDialogText(12);
            interrupted = true;
            GameCanvas.dirty++;
            Geometry.clearSelection();
        }

        if (scriptIndex >= 0 && tick >= 0) {
            boolean done = true;
            byte[][] ops = GameCanvas.scriptTable[scriptIndex];
            // Captured before the increment, so the first update after restart runs the groups due
            // at tick 0.
            short tickNow = tick;

            // In skip mode an uninterrupted script only advances on frames whose count is a
            // multiple of frameDiv. With frameDiv 3 it moves on frames 0, 3, 6 and so on.
            if (!interrupted && GameCanvas.skipMode && GameCanvas.frameCount % GameCanvas.frameDiv != 0) {
                return;
            }

            tick++;

            for (int i = 0; i < ops.length; i++) {
                Entity actor = null;
                byte[] op = ops[i];

                // Exhausted blocks are skipped here but still leave done untouched, so they count
                // as finished.
                if (blockOffsets[i] >= op.length - 2) {
                    continue;
                }

                // kind chooses how the block finds its actor. Bit 0 of flags makes movement step
                // on each tick instead of snapping at the deadline.
                byte kind = op[0];
                byte flags = op[1];

                switch (kind) {
                    // A camera block has no actor, and its movement commands move the camera
                    // instead. Setting triggered makes finish restore the player's mode.
                    case 1:
                        Geometry.setMode(2);
                        triggered = true;
                        break;
                    // The id is in bytes 2 and 3, little-endian, but a runner with an owner always
                    // uses the owner instead. On tick 0 the actor's two lowest flag bits are
                    // cleared.
                    case 2: {
                        int id = (op[2] & 0xFF) + ((op[3] & 0xFF) << 8);
                        if (owner != null) {
                            actor = owner;
                        } else {
                            actor = Geometry.findEntity(id);
                        }
                        if (tickNow == 0 && actor != null) {
                            actor.flags &= ~3;
                        }
                        break;
                    }
                    // The lookup id packs the header value, the script index and the block index.
                    // Header 5, script 2 and block 3 give (5 << 16) + (2 << 8) + 3 = 328195.
                    case 3: {
                        int id = (((op[2] & 0xFF) + ((op[3] & 0xFF) << 8)) << 16)
                                 + (scriptIndex << 8) + i;
                        if (owner != null) {
                            actor = owner;
                        } else {
                            actor = Geometry.findEntity(id);
                        }
                        break;
                    }
                }

                // A group is a two-byte start tick, a one-byte command count and that many
                // commands. The cursor only moves past the group once the tick reaches its start,
                // so a future group is decoded again on each tick; that lets movement and fades
                // interpolate toward it.
                int pos = blockOffsets[i];
                short startTick = (short) ((op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8));
                pos += 2;

                int tposX = 0, tposY = 0;
                // Stays -1 unless a movement command in this group is still ahead or due. In that
                // case tendTick and tposX/tposY hold the deadline and the target.
                short tendTick = -1;

                // count is a signed byte, so a group holds at most 127 commands.
                byte count = op[pos++];

                for (int k = 0; k < count; k++) {
                    byte code = op[pos++];

                    // Codes of 100 and above (100..127, as the byte is signed) have a fixed size
                    // from Geometry.opcodeSize. Their arguments are read through p, and afterwards
                    // pos jumps past the whole command whether or not it ran.
                    if (code >= 100) {
                        int p = pos;
                        int len = Geometry.opcodeSize(code);
                        // These commands run once, on their group's start tick. The exception is
                        // 110, which also runs on every earlier tick while a prompt from 109 is
                        // armed, so that it can poll the key.
                        if ((promptKey >= 0 && code == 110) || tickNow == startTick) {
                            switch (code) {
                                // Reads an entity id, a kind and a value as shorts and passes them
                                // to applyFlagOp; nothing happens if the id matches no entity.
                                case 100: {
                                    short id = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short p1 = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short p2 = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    Entity e2;
                                    if ((e2 = Geometry.findEntity(id)) != null) {
                                        applyFlagOp(e2, p1, p2);
                                    }
                                    break;
                                }
                                // Reads an entity id, a flag byte that is true only when it equals
                                // 1, and three shorts. With no matching entity the dialog is shown
                                // without one, unless the script is interrupted.
                                case 102: {
                                    short id = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    boolean flag = (op[p] & 0xFF) == 1;
                                    p += 1;
                                    short p1 = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short p2 = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short p3 = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    Entity e2;
                                    if ((e2 = Geometry.findEntity(id)) != null) {
                                        Geometry.showDialog(e2, GameCanvas.sprites[6], flag, p1, p2, p3);
                                    } else if (!interrupted) {
                                        Geometry.showDialog(null, GameCanvas.sprites[6], flag, p1, p2, p3);
                                    }
                                    break;
                                }
                                // Makes the player act on the entity only when it has type 33, 1
                                // or 36.
                                case 103: {
                                    short id = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    Entity e2;
                                    if ((e2 = Geometry.findEntity(id)) != null
                                            && (e2.type == 33 || e2.type == 1
                                                || e2.type == 36)) {
                                        GameCanvas.player.performAction(e2);
                                    }
                                    break;
                                }
                                // When the id resolves to an entity of type 0, the player's
                                // blocked flag is set to whether the value equals 1.
                                case 105: {
                                    short id = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short value = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));

                                    Entity e2;
                                    if ((e2 = Geometry.findEntity(id)) != null && e2.type == 0) {
                                        GameCanvas.player.blocked = value == 1;
                                    }
                                    break;
                                }
                                // With id 1 the value is passed to Input.setKey; any other id
                                // clears the keys instead.
                                case 106: {
                                    short id = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short value = (short) ((op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8));
                                    if (id == 1) {
                                        Input.setKey(value);
                                    } else {
                                        Input.clearKeys();
                                    }
                                    break;
                                }
                                case 107:
                                    break;
                                // Arms a timed key prompt: promptKey takes the argument and
                                // keyMask the single bit for it. The player's brain is started
                                // with timeout 200 and delay 100 when state check 43 + promptKey
                                // passes at the player's position.
                                case 109: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    promptKey = value;
                                    keyMask = 1 << value;

                                    if (StateChecks.check(GameCanvas.player, 43 + promptKey, GameCanvas.player.xPos, GameCanvas.player.yPos)) {
                                        StateChecks.resetState(GameCanvas.player);
                                        GameCanvas.player.brain.timeout = 200;
                                        GameCanvas.player.brain.delay = 100;
                                        GameCanvas.player.brain.begin();
                                    }
                                    pressedInTime = false;

                                    // Five single-bit masks get a second bit added, so either key
                                    // counts: 4 becomes 1028 (4 | 1024), 256 becomes 2304 (256 |
                                    // 2048), 16 becomes 4112 (16 | 4096), 64 becomes 8256 (64 |
                                    // 8192) and 32 becomes 16416 (32 | 16384).
                                    if (keyMask == 4) {
                                        keyMask = 1028;
                                    } else if (keyMask == 256) {
                                        keyMask = 2304;
                                    } else if (keyMask == 16) {
                                        keyMask = 4112;
                                    } else if (keyMask == 64) {
                                        keyMask = 8256;
                                    } else if (keyMask == 32) {
                                        keyMask = 16416;
                                    }
                                    break;
                                }
                                // Resolves a prompt from 109. The first short is the script id
                                // launched when the key was pressed in time, and the second is the
                                // one launched otherwise; each must be in 1..59999 to launch
                                // anything.
                                case 110: {

                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    int value2 = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);

                                    // Before the deadline, and until the key is pressed, the
                                    // player's brain is restarted on every tick with the same
                                    // timeout and delay.
                                    if (!pressedInTime && promptKey >= 0) {
                                        if (StateChecks.check(GameCanvas.player, 43 + promptKey, GameCanvas.player.xPos, GameCanvas.player.yPos)) {
                                            StateChecks.resetState(GameCanvas.player);
                                        }
                                        GameCanvas.player.brain.timeout = 200;
                                        GameCanvas.player.brain.delay = 100;
                                        GameCanvas.player.brain.begin();
                                    }

                                    // A press before the deadline counts only while promptKey is
                                    // below 10. It disarms the prompt, so later ticks stop
                                    // polling, and the launch waits for the deadline.
                                    if (tickNow < startTick && promptKey < 10
                                            && !pressedInTime && Input.isKeyHeld(keyMask)) {
                                        pressedInTime = true;
                                        promptKey = -1;
                                        StateChecks.clearWait(GameCanvas.player);
                                    }

                                    // On the deadline tick the player's wait is cleared, and one
                                    // of the two scripts replaces the active script, which may be
                                    // this runner.
                                    if (tickNow == startTick) {
                                        StateChecks.clearWait(GameCanvas.player);

                                        if (pressedInTime) {
                                            GameCanvas.setDialogText(39);
                                            if (value > 0 && value < 60000) {
                                                if (GameCanvas.activeScript != null) {
                                                    GameCanvas.activeScript.finish();
                                                    GameCanvas.activeScript = null;
                                                }
                                                promptKey = -1;
                                                GameCanvas.activeScript = new ScriptRunner();
                                                int index = indexOfId(value);
                                                GameCanvas.activeScript.start(index, null);
                                                GameCanvas.activeScript.restart();
                                                Entity.scriptTicks = 0;
                                            }
                                        } else {
                                            if (value2 > 0 && value2 < 60000) {
                                                if (GameCanvas.activeScript != null) {
                                                    GameCanvas.activeScript.finish();
                                                    GameCanvas.activeScript = null;
                                                }
                                                promptKey = -1;
                                                GameCanvas.activeScript = new ScriptRunner();
                                                int index = indexOfId(value2);
                                                GameCanvas.activeScript.start(index, null);
                                                GameCanvas.activeScript.restart();
                                                Entity.scriptTicks = 0;
                                            }
                                        }
                                    }

                                    break;
                                }
                                // Stores two script ids and opens the menu; update then handles
                                // only the menu until one is confirmed.
                                case 112: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    int value2 = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    firstChoice = value;
                                    secondChoice = value2;
                                    menuOpen = true;
                                    break;
                                }
                                // Reads an entity id, then x and y in whole units. No matching
                                // entity unlocks the camera. A type-0 entity locks it and sets the
                                // player's target in shifted form, so x 300 becomes 76800; other
                                // types change nothing.
                                case 113: {
                                    int id = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    int value2 = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);

                                    Entity e2;
                                    if ((e2 = Geometry.findEntity(id)) == null) {
                                        cameraLocked = false;
                                    } else if (e2.type == 0) {
                                        cameraLocked = true;
                                        GameCanvas.player.targetX = value << 8;
                                        GameCanvas.player.targetY = value2 << 8;
                                    }
                                    break;
                                }
                                // Sets the dialog text to the given string id unless the script is
                                // interrupted.
                                case 114: {
                                    if (!interrupted) {
                                        int value = (op[p] & 0xFF)
                                                  + ((op[p + 1] & 0xFF) << 8);
                                        GameCanvas.setDialogText(value);
                                    }
                                    break;
                                }
                                // Creates the dialog from image 3 if there is none. It starts the
                                // timer only when no positive limit is already set and the
                                // argument is positive.
                                case 115: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    if (GameCanvas.dialog == null) {
                                        GameCanvas.dialog = new Dialog(GameCanvas.images[3], 0, 0);
                                    }

                                    if (GameCanvas.timerLimit <= 0 && value > 0) {
                                        GameCanvas.timerLimit = value;
                                    }
                                    break;
                                }
                                // 116, 117 and 118 pass their one short to the player's giveItem,
                                // takeItem and grantSkill.
                                case 116: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    GameCanvas.player.giveItem(value);

                                    break;
                                }
                                case 117: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    GameCanvas.player.takeItem(value);
                                    break;
                                }
                                case 118: {
                                    int value = (op[p] & 0xFF) + ((op[p + 1] & 0xFF) << 8);
                                    GameCanvas.player.grantSkill(value);
                                    break;
                                }
                            }
                        }

                        pos += len;

                        // If a prompt resolution just finished this runner, the update stops here,
                        // because finish may have cleared blockOffsets, which the rest of the loop
                        // reads.
                        if (code == 110 && tickNow == startTick && isFinished()) {
                            return;
                        }
                    } else {
                        // Codes below 100 have argument sizes set per case. Commands that end in
                        // continue skip the generic argument decoding after the switch.
                        switch (code) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                short destX = (short) ((op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8));
                                pos += 2;
                                short destY = (short) ((op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8));
                                pos += 2;

                                // A target is recorded only while the group is still ahead or due,
                                // with the group's start tick as the deadline.
                                if (tickNow <= startTick) {
                                    tendTick = startTick;
                                    tposX = destX;
                                    tposY = destY;

                                    // Code 12 aims 200 left of and 100 above the given point, so a
                                    // destination of (500, 300) becomes (300, 200).
                                    if (code == 12) {
                                        tposX -= 200;
                                        tposY -= 100;
                                    }

                                    // Camera targets (codes 11 and 12) are clamped into
                                    // cameraBounds entries 7 to 10, x first and then y.
                                    if (code == 11 || code == 12) {
                                        tposX = Input.clamp(tposX,
                                                GameCanvas.cameraBounds[7],
                                                GameCanvas.cameraBounds[8]);
                                        tposY = Input.clamp(tposY,
                                                GameCanvas.cameraBounds[9],
                                                GameCanvas.cameraBounds[10]);
                                    }
                                }
                                continue;
                            }

                            // The animation number is an unsigned byte, so a stored -1 becomes
                            // 255. Because the cursor moves past the group on its start tick, the
                            // animation is set once.
                            case 22:
                            case 32:
                            case 42: {
                                if (startTick <= tickNow) {
                                    int value;
                                    if ((value = op[pos]) < 0) {
                                        value += 256;
                                    }

                                    if (actor != null) {
                                        actor.setAnim(value, -1);
                                    }
                                }
                                pos++;
                                continue;
                            }

                            // Sets the bits of a four-byte little-endian mask in the actor's flags
                            // and refreshes the actor. Codes 24 and 44 clear the same kind of
                            // mask, without a refresh.
                            case 23:
                            case 43: {
                                if (startTick <= tickNow) {
                                    int value
                                        = (op[pos]     & 0xFF)
                                        + ((op[pos + 1] & 0xFF) << 8)
                                        + ((op[pos + 2] & 0xFF) << 16)
                                        + ((op[pos + 3] & 0xFF) << 24);
                                    if (actor != null) {
                                        actor.flags = actor.flags | value;
                                        actor.refresh();
                                    }
                                }
                                pos += 4;
                                continue;
                            }

                            case 24:
                            case 44: {
                                if (startTick <= tickNow) {
                                    int value
                                        = (op[pos]     & 0xFF)
                                        + ((op[pos + 1] & 0xFF) << 8)
                                        + ((op[pos + 2] & 0xFF) << 16)
                                        + ((op[pos + 3] & 0xFF) << 24);
                                    if (actor != null) {
                                        actor.flags = actor.flags & ~value;
                                    }
                                }
                                pos += 4;
                                continue;
                            }

                            // On the group's start tick, reads a kind and a value and passes them
                            // to applyFlagOp for the block's actor.
                            case 25: {
                                if (startTick == tickNow) {
                                    int p1 = (op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8);
                                    int p2 = (op[pos + 2] & 0xFF) + ((op[pos + 3] & 0xFF) << 8);
                                    if (actor != null) {
                                        applyFlagOp(actor, p1, p2);
                                    }
                                }
                                pos += 4;
                                continue;
                            }

                            // These read an entity id before the generic arguments; the owner,
                            // when present, takes its place.
                            case 34:
                            case 35:
                            case 36: {
                                int id = (op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8);
                                pos += 2;
                                if (owner != null) {
                                    target = owner;
                                } else {
                                    target = Geometry.findEntity(id);
                                }
                                break;
                            }

                            case 37:
                            case 38:
                            case 39:
                                break;

                            default:
                                continue;
                        }

                        // Gives 1, 2 or 3 unsigned 16-bit arguments: 34 and 37 take one, 35 and 38
                        // two, and 36 and 39 three.
                        int argCount = (code - 34) % 3 + 1;
                        int v1 = -1, v2 = -1, v3 = -1;

                        if (argCount >= 1) {
                            v1 = (op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8);
                            pos += 2;
                        }
                        if (argCount >= 2) {
                            v2 = (op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8);
                            pos += 2;
                        }
                        if (argCount >= 3) {
                            v3 = (op[pos] & 0xFF) + ((op[pos + 1] & 0xFF) << 8);
                            pos += 2;
                        }

                        // When 34-36 found an entity, its arguments are only consumed and target
                        // is cleared. The effects below run for 37-39, or for 34-36 when the id
                        // matched nothing.
                        if (target != null) {
                            target = null;
                        } else if (tickNow <= startTick && argCount == 3 && v1 == 8) {
                            actor = Geometry.findEntity(v2);
                            int span = startTick - tickNow + 1;
                            if (actor != null && actor.type == 0) {
                                actor.stats[12] += (v3 - actor.stats[12]) / span;
                            } else if (actor != null && actor.type == 1) {
                                actor.stats[1] += (v3 - actor.stats[1]) / span;
                            } else if (actor != null && actor.type == 33) {
                                actor.stats[0] += (v3 - actor.stats[0]) / span;
                            }
                        } else if (tickNow <= startTick && argCount == 3 && v1 == 6) {
                            // Three-argument command 6 fades fadeAlpha toward v2 the same way,
                            // reaching it on the start tick.
                            GameCanvas.fadeAlpha += (v2 - GameCanvas.fadeAlpha)
                                          / (startTick - tickNow + 1);
                        } else if (startTick == tickNow) {
                            // Other commands run once, on the start tick, chosen first by argument
                            // count and then by the first argument.
                            switch (argCount) {
                                case 1: {
                                    switch (v1) {
                                        // Makes finish reload and rerun this script.
                                        case 1:
                                            restartFlag = true;
                                            break;
                                        // 2 and 3 set the bar height and speed in opposite
                                        // directions; 2 also halts the player when this is the
                                        // active script.
                                        case 2:
                                            GameCanvas.barHeight = 0;
                                            GameCanvas.barSpeed = 4;
                                            if (GameCanvas.activeScript != null
                                                    && GameCanvas.activeScript == this) {
                                                GameCanvas.player.velX = 0;
                                                GameCanvas.player.velY = 0;
                                            }
                                            break;
                                        case 3:
                                            GameCanvas.barHeight = 20;
                                            GameCanvas.barSpeed = -4;
                                            break;
                                        // Drops whatever the player holds, resets the player's
                                        // pose, runs player action 1, switches to mode 1 and
                                        // clears the fade.
                                        case 4:
                                            GameCanvas.player.stopAction();
                                            GameCanvas.player.held = null;
                                            GameCanvas.player.resetPose();
                                            ActorHelper.performAction(GameCanvas.player, 1);
                                            Geometry.setMode(1);
                                            GameCanvas.fadeAlpha = 0;
                                            break;
                                        case 5:
                                            Input.lock();
                                            break;
                                        case 6:
                                            Input.unlock();
                                            break;
                                        // 7, 10 and 11 each toggle their flag. flipped makes the
                                        // movement code below write its step or final x into
                                        // pendingValue.
                                        case 7:
                                            GameCanvas.player.hidden = !GameCanvas.player.hidden;
                                            break;
                                        case 8:
                                            Geometry.startEffect();
                                            break;
                                        case 9:
                                            Geometry.stopEffect();
                                            break;
                                        case 10:
                                            toggled = !toggled;
                                            break;
                                        case 11:
                                            flipped = !flipped;
                                            break;
                                        // Makes the interrupt key in update take effect for this
                                        // runner.
                                        case 12:
                                            waitingKey = true;
                                            break;
                                        // Clears the player's held entity, if there is one, and
                                        // resets the hold timer.
                                        case 14:
                                            if (GameCanvas.player != null
                                                    && GameCanvas.player.held != null) {
                                                GameCanvas.player.held = null;
                                            }
                                            GameCanvas.holdTime = 0;
                                            break;
                                        case 16:
                                            Geometry.clearEffects();
                                            break;
                                        // 20 sets player stat 12 to 100. 21 stops the player's
                                        // action, and 22 also detaches and releases the held
                                        // entity, if any, and runs player action 1.
                                        case 20:
                                            GameCanvas.player.stats[12] = 100;
                                            break;
                                        case 21:
                                            GameCanvas.player.stopAction();
                                            break;
                                        case 22:
                                            GameCanvas.player.stopAction();
                                            GameCanvas.player.pose = 0;
                                            if (GameCanvas.player.held != null) {
                                                Movement.detach(GameCanvas.player.held);
                                                GameCanvas.player.held.rider = null;
                                                GameCanvas.player.held = null;
                                            }
                                            ActorHelper.performAction(GameCanvas.player, 1);
                                            break;
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (v1) {
                                        // The second argument picks the mode: 0 gives mode 0, 1
                                        // gives 1, 2 gives 3 and 3 gives 5. Other values change
                                        // nothing.
                                        case 1:
                                            if (v2 == 0) {
                                                Geometry.setMode(0);
                                            } else if (v2 == 1) {
                                                Geometry.setMode(1);
                                            } else if (v2 == 2) {
                                                Geometry.setMode(3);
                                            } else if (v2 == 3) {
                                                Geometry.setMode(5);
                                            }
                                            break;
                                        case 2:
                                            GameCanvas.primaryVar = GameCanvas.lookupVar(v2);
                                            break;
                                        case 3:
                                            GameCanvas.secondaryVar = GameCanvas.lookupVar(v2);
                                            break;
                                        case 4:
                                            GameCanvas.player.changeState(null, v2, 0);
                                            break;
                                        // Starts text for string id v2. The buffer is grown to at
                                        // least six ints, with slot 0 the id, slot 1 the string's
                                        // length, slot 2 zero and slot 4 set to 100.
                                        case 5: {
                                            int id = v2;
                                            if (v2 >= 0) {
                                                if (GameCanvas.textBuffer == null
                                                        || GameCanvas.textBuffer.length < 6) {
                                                    GameCanvas.textBuffer = new int[6];
                                                }
                                                GameCanvas.textBuffer[0] = id;
                                                GameCanvas.textBuffer[1] = GameCanvas.getString(id).length();
                                                GameCanvas.textBuffer[2] = 0;
                                                GameCanvas.textBuffer[4] = 100;
                                            }
                                            break;
                                        }
                                        case 9:
                                            StateChecks.setPlayerState(v2);
                                            break;
                                        // A positive v2 replaces player stat 1. The value is then
                                        // doubled on difficulty 0 and halved on difficulty 2, so
                                        // 50 becomes 100 or 25. With v2 of 0 the current value is
                                        // scaled again.
                                        case 10:
                                            if (v2 > 0) {
                                                GameCanvas.player.stats[1] = v2;
                                            }
                                            if (GameCanvas.difficulty == 0) {
                                                GameCanvas.player.stats[1] = GameCanvas.player.stats[1] << 1;
                                            } else if (GameCanvas.difficulty == 2) {
                                                GameCanvas.player.stats[1] = GameCanvas.player.stats[1] >> 1;
                                            }
                                            break;
                                        // 1 sets fadeColor 0 with alpha 127; any other value sets
                                        // 16777215 (0xFFFFFF) with alpha 0.
                                        case 11:
                                            if (v2 == 1) {
                                                GameCanvas.fadeColor = 0;
                                                GameCanvas.fadeAlpha = 127;
                                            } else {
                                                GameCanvas.fadeColor = 16777215;
                                                GameCanvas.fadeAlpha = 0;
                                            }
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    switch (v1) {
                                        // 0 and 1 both refresh the screen unless the script is
                                        // interrupted.
                                        case 0:
                                            if (!interrupted) {
                                                GameCanvas.refreshScreen();
                                            }
                                            break;
                                        case 1:
                                            if (!interrupted) {
                                                GameCanvas.refreshScreen();
                                            }
                                            break;
                                        case 2: {
                                            // v2 is unsigned, so this branch runs only for 0. The
                                            // active script, possibly this runner, is finished. If
                                            // v3 is positive, a new runner for script id v3 takes
                                            // over and inherits this runner's interrupted state.
                                            if (v2 <= 0) {
                                                boolean interruptedCopy = interrupted;
                                                if (GameCanvas.activeScript != null) {
                                                    GameCanvas.activeScript.finish();
                                                    GameCanvas.activeScript = null;
                                                }
                                                if (v3 > 0) {
                                                    GameCanvas.activeScript = new ScriptRunner();
                                                    int index = indexOfId(v3);
                                                    GameCanvas.activeScript.start(index, null);
                                                    GameCanvas.activeScript.restart();
                                                    GameCanvas.activeScript.interrupted = interruptedCopy;
                                                    Entity.scriptTicks = 0;
                                                }
                                                break;
                                            }

                                            // Otherwise v2 names an entity that carries its own
                                            // runner. A runner other than this one is finished
                                            // first, and a missing one is created.
                                            Entity e2;
                                            if ((e2 = Geometry.findEntity(v2)) != null) {
                                                if (e2.owner != null) {
                                                    if (e2.owner != this) {
                                                        e2.owner.finish();
                                                    }
                                                } else {
                                                    e2.owner = new ScriptRunner();
                                                }
                                                if (v3 > 0) {
                                                    int index = indexOfId(v3);
                                                    // A runner does not reload itself in the middle of
                                                    // its own loop, so it records the index and switches
                                                    // once the loop has finished.
                                                    if (e2.owner == this) {
                                                        nextScript = index;
                                                    } else {
                                                        e2.owner.start(index, null);
                                                        e2.owner.restart();
                                                    }
                                                } else {
                                                    // A v3 of 0 detaches the runner from the entity.
                                                    e2.owner = null;
                                                }
                                            }
                                            break;
                                        }
                                        // 3, 20 and 27 write v3 into stat 33 or stat 30 of a
                                        // type-1 entity, or into stat 5 of a type-20 entity; other
                                        // types are ignored.
                                        case 3: {
                                            Entity e2;
                                            if ((e2 = Geometry.findEntity(v2)) != null
                                                    && e2.type == 1) {
                                                e2.stats[33] = v3;
                                            }
                                            break;
                                        }
                                        case 5:
                                        case 9:
                                            break;
                                        // Stores v2 times 1000, so 30 gives 30000.
                                        case 10:
                                            Entity.timeLimit = v2 * 1000;
                                            break;
                                        case 11:
                                            GameCanvas.setField(2, 4, v2);
                                            break;
                                        case 12:
                                            GameCanvas.hudOn = false;
                                            break;
                                        case 19: {
                                            GameCanvas.refreshScreen();
                                            break;
                                        }
                                        case 20: {
                                            Entity e2;
                                            if ((e2 = Geometry.findEntity(v2)) != null
                                                    && e2.type == 1) {
                                                e2.stats[30] = v3;
                                            }
                                            break;
                                        }
                                        // Applies amount v3 to entity v2 with settings chosen by
                                        // type. Type 0 amounts are capped at stats[2] - 1 and mark
                                        // the canvas dirty, so with stats[2] at 100 an amount of
                                        // 150 becomes 99. Type 1 amounts are capped at stats[9] -
                                        // 1.
                                        case 22: {
                                            Entity e2;
                                            if ((e2 = Geometry.findEntity(v2)) != null) {
                                                switch (e2.type) {
                                                    case 0:
                                                        if (v3 >= e2.stats[2]) {
                                                            v3 = e2.stats[2] - 1;
                                                        }
                                                        StateChecks.applyStat(e2, e2, v3, 3, 7);
                                                        GameCanvas.dirty++;
                                                        break;
                                                    case 1:
                                                        if (v3 >= e2.stats[9]) {
                                                            v3 = e2.stats[9] - 1;
                                                        }
                                                        StateChecks.applyStat(e2, e2, v3, 3,
                                                                GameCanvas.player.attackKind());
                                                        break;
                                                    default:
                                                        StateChecks.applyStat(e2, e2, v3, 0, -1);
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        // Runs player action 79 and sets up a sprite effect from
                                        // image v3, lasting v2 steps with a delay of 5.
                                        case 26: {
                                            ActorHelper.performAction(GameCanvas.player, 79);
                                            Sprite.effectTotal = Sprite.effectLeft = v2;
                                            Sprite.effectDelay = 5;
                                            Sprite.effectImage = Entity.loadEffect(v3);
                                            break;
                                        }
                                        case 27: {
                                            Entity e2;
                                            if ((e2 = Geometry.findEntity(v2)) != null
                                                    && e2.type == 20) {
                                                e2.stats[5] = v3;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }

                            // After command 3/2 with entity 0 has replaced the active script, the
                            // update stops, because this runner may be the one just finished, with
                            // its cursors gone.
                            if (v1 == 2 && v2 <= 0 && argCount == 3) {
                                return;
                            }
                        }
                    }
                }

                // Both branches move the cursor past the group once its start tick is reached. A
                // group still in the future keeps the cursor, so it is read again on the next
                // tick.
                if (startTick == tickNow) {
                    blockOffsets[i] = pos;
                } else if (startTick < tickNow) {
                    blockOffsets[i] = pos;
                }

                // done survives only if every block's cursor has reached its final two bytes.
                if (blockOffsets[i] < op.length - 2) {
                    done = false;
                }

                // Dividing by the ticks left, counted inclusively, lands exactly on the target at
                // the deadline. tendTick is only set while tickNow <= startTick, so the divisor is
                // at least 1. With camX 100, a target of 400, a deadline of 5 and tick 2, the
                // camera moves (400 - 100) / 4 = 75, to 175.
                if (tendTick >= 0) {
                    if (kind == 1) {
                        Geometry.moveCamera(
                            GameCanvas.camX + (tposX - GameCanvas.camX) / (tendTick - tickNow + 1),
                            GameCanvas.camY + (tposY - GameCanvas.camY) / (tendTick - tickNow + 1));
                    } else if (actor != null) {
                        // Stepwise movement works in whole units and shifts each step back up by
                        // 8. Without flag bit 0, the actor jumps to the target only on the
                        // deadline tick.
                        if ((flags & 1) != 0) {
                            int stepX = (tposX - (actor.xPos >> 8)) / (tendTick - tickNow + 1);
                            int stepY = (tposY - (actor.yPos >> 8)) / (tendTick - tickNow + 1);
                            if (flipped) {
                                pendingValue = stepX;
                            }
                            actor.xPos = actor.xPos + (stepX << 8);
                            actor.yPos = actor.yPos + (stepY << 8);
                        } else if (tickNow == tendTick) {
                            if (flipped) {
                                pendingValue = tposX;
                            }
                            actor.xPos = tposX << 8;
                            actor.yPos = tposY << 8;
                        }
                    }
                }
            }

            // With restartFlag set, finish reloads the script instead of clearing it.
            if (done) {
                finish();
            }

            // Carries out a switch that command 3/2 requested for this runner's own entity: the
            // current run is finished, and the recorded script is loaded and armed.
            if (nextScript != -1) {
                finish();
                start(nextScript, null);
                restart();
            }
        }
    }

    // Applies a script command (kind, value) to an entity.
    private static void applyFlagOp(Entity target, int kind, int value) {
        // Kind 0 sets behaviorId when the value is non-negative, and kind 1 toggles flag bits
        // chosen by the value. Kinds 2 and 3 call activate and restore, and kind 4 writes an
        // on/off stat. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                if (value < 0) {
                    break;
                }
                target.behaviorId = value;
                break;
            case 1:
                switch (value) {
                    // Toggles bit 65536.
                    case 0:
                        if ((target.flags & 65536) == 0) {
                            target.flags |= 65536;
                            break;
                        }
                        target.flags &= ~65536;
                        break;
                    case 1:
                        if ((target.flags & 32) == 0) {
                            target.flags |= 32;
                            break;
                        }
                        target.flags &= ~32;
                        break;
                    // Toggles bits 32 and 16 independently. Value 3 instead clears both and sets
                    // bits 8 and 4.
                    case 2:
                        if ((target.flags & 32) == 0) {
                            target.flags |= 32;
                        } else {
                            target.flags &= ~32;
                        }
                        if ((target.flags & 16) == 0) {
                            target.flags |= 16;
                            break;
                        }
                        target.flags &= ~16;
                        break;
                    case 3:
                        target.flags &= ~32;
                        target.flags &= ~16;
                        target.flags |= 8 | 4;
                        break;
                }
                break;
            case 2:
                target.activate();
                break;
            case 3:
                target.restore();
                break;
            // A value above 0 means on. The stat slot depends on type: 27 and 22 use stat 5, 0
            // uses stat 16 and 30 uses stat 6; other types are left unchanged.
            case 4: {
                boolean on = value > 0;
                switch (target.type) {
                    case 27:
                        target.stats[5] = on ? 1 : 0;
                        break;
                    case 22:
                        target.stats[5] = on ? 1 : 0;
                        break;
                    case 0:
                        target.stats[16] = on ? 1 : 0;
                        break;
                    case 30:
                        target.stats[6] = on ? 1 : 0;
                        break;
                }
                break;
            }
        }
    }
}
