/**
 * Unit sprite for the tactical grid; one per deployed piece.
 */
public final class UnitSprite
{
    // Unit kinds
    private static final int TYPE_SY = 1;
    /**
     * Kinds 6, 7, 11 and 12 are also handled, as bare numbers, in placeOnBoard, reset,
     * startMove and resolveEncounter.
     */
    private static final int TYPE_BOF = 4;
    /**
     * Kind 9 loads image slots 12 to 14 and uses sideFrame01 to sideFrame13. In resolveEncounter,
     * a UNG paired with an SY makes the SY play its slash, whichever of the two is moving.
     */
    private static final int TYPE_UNG = 9;
    /**
     * Kind 5 is the only kind whose shadow sprite placeOnBoard and reset show, and the only kind
     * pushAside acts on. knockBack skips it, so the two methods split every SPA encounter between
     * the pair.
     */
    private static final int TYPE_SPA = 5;
    /**
     * Kind 10 never walks, because startMove puts it straight into STATE_REST. In resolveEncounter
     * it either falls together with an SPA mover or plays a blocked animation itself.
     */
    private static final int TYPE_REG = 10;

    // Unit states
    private static final int STATE_IDLE = 0;
    /**
     * States 2, 7 and 8 have no constant. 2 checks the tile ahead before walking, 7 is the SY
     * taunt, and 8 is the hover after removal. updateState does nothing in STATE_IDLE or
     * STATE_REST, so both act as resting states.
     */
    private static final int STATE_WALK = 3;
    /**
     * A mover's checkAhead can engage only a unit in this state or in STATE_BLOCKED. waitAnimation
     * and idleStop put a unit here, and so does startMove for REG units and for refused
     * directions.
     */
    private static final int STATE_REST = 5;
    /**
     * playHit, sink, pushAside, knockBack and playSlash all enter this state. finishFall waits
     * here until mainSprite finishes, then frees the tile and switches to state 8. A mover facing
     * a falling unit keeps retrying, and idleStop and forceIdle leave a falling unit alone.
     */
    private static final int STATE_FALL = 6;
    /**
     * Held while the directional bump animation plays, until waitAnimation switches to STATE_REST.
     * A blocked unit can already be engaged by checkAhead, and idleStop and forceIdle do not
     * interrupt it.
     */
    private static final int STATE_BLOCKED = 4;

    // Animation tables; the first byte is the image slot in Game.images.
    public static final byte[] syFrameA = { 0, 5, 3 };
    public static final byte[] syFrameB = { 1, 5, 3 };
    public static final byte[] syFrameC = { 2, 4, 4 };
    /**
     * Slots 5 and 6 are loaded by the SY branch of initByKind. playSlash uses hitFrames, and the
     * SY effect sprite uses jumpFrames.
     */
    public static final byte[] hitFrames = { 5, 4, 1 };
    public static final byte[] jumpFrames = { 6, 3, 1 };
    /**
     * Slot 20 is loaded by both init methods, and placeOnBoard gives this table to every unit's
     * shadow sprite.
     */
    public static final byte[] spawnFrames = { 20, 8, 1 };

    /**
     * The slot numbers match the loads in the init methods: BOF 7 to 9, UNG 12 to 14, REG 21 and
     * 22, SPA 16 to 18. For initWithFlags, the bara tables use 23 to 25, gora 35 to 37, nika 27 to
     * 29 and klaa 31 to 33.
     */
    public static final byte[] bofFrameA = { 7, 6, 2 };
    public static final byte[] bofFrameB = { 8, 5, 3 };
    public static final byte[] bofFrameC = { 9, 3, 4 };
    public static final byte[] ungFrameA = { 12, 5, 2 };
    public static final byte[] ungFrameB = { 13, 5, 3 };
    public static final byte[] ungFrameC = { 14, 3, 4 };
    public static final byte[] regFrameA = { 21, 8, 1 };
    public static final byte[] regFrameB = { 22, 6, 3 };
    public static final byte[] spaFrameA = { 16, 10, 1 };
    public static final byte[] spaFrameB = { 17, 5, 3 };
    public static final byte[] spaFrameC = { 18, 3, 4 };
    public static final byte[] baraFrameA = { 23, 5, 3 };
    public static final byte[] baraFrameB = { 24, 5, 4 };
    public static final byte[] baraFrameC = { 25, 3, 2 };
    public static final byte[] goraFrameA = { 35, 5, 3 };
    public static final byte[] goraFrameB = { 36, 5, 3 };
    public static final byte[] goraFrameC = { 37, 3, 2 };
    public static final byte[] nikaFrameA = { 27, 6, 2 };
    public static final byte[] nikaFrameB = { 28, 5, 3 };
    public static final byte[] nikaFrameC = { 29, 3, 2 };
    public static final byte[] klaaFrameA = { 31, 6, 2 };
    public static final byte[] klaaFrameB = { 32, 5, 3 };
    public static final byte[] klaaFrameC = { 33, 3, 2 };

    // Frame sequences for SY units
    public static final byte[] idleFrames = { 0, 1, 2 };
    public static final byte[] deathFrames = { 9 };
    public static final byte[] walkFrames = { 6, 7 };
    public static final byte[] attackFrames = { 4, 5 };
    public static final byte[] turnFrames = { 0, 1 };
    public static final byte[] guardFrames = { 2, 3 };
    public static final byte[] castFrames = { 12, 13, 14, 15 };
    public static final byte[] chargeFrames = { 8, 9, 10, 11 };
    public static final byte[] recoilFrames = { 0, 1, 2, 3 };
    public static final byte[] stunFrames = { 4, 5, 6, 7 };
    public static final byte[] fallFrames = { 0, 1, 2, 3 };
    /**
     * playTaunt uses tauntFrames directly, not through a frameSet field, with frameSetAttack as
     * the image table.
     */
    public static final byte[] tauntFrames = { 10, 11, 12, 11, 12, 11, 12, 11, 12 };
    public static final byte[] wideFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    public static final byte[] emptyFrames = { 13 };
    public static final byte[] jitterFrames = { 13, 14, 13, 14, 13, 14, 13, 14, 13, 14 };
    public static final byte[] rallyFrames = { 10, 11, 12, 13 };

    // Current frame sets
    public byte[] frameSetMain;
    /**
     * frameSetAttack is the image table for the idle, walk, taunt and knock-back sequences,
     * frameSetHit for hit and sink, and frameSetDeath for every blocked sequence.
     */
    public byte[] frameSetAttack;
    public byte[] frameSetHit;
    public byte[] frameSetDeath;
    public byte[] frameSetIdle;
    public byte[] frameSetLeft;
    public byte[] frameSetRight;
    public byte[] frameSetUp;
    public byte[] frameSetDown;
    public byte[] frameSetSlash;
    public byte[] frameSetStab;
    public byte[] frameSetWeak;
    public byte[] frameSetStrong;
    public byte[] frameSetCharge;
    public byte[] frameSetFinish;
    public byte[] frameSetCore;

    public int kind;        // unit kind (TYPE_*)
    /**
     * Starts at 5 and is set back to 5 by startMove, showBlocked and stopOnGum. walkStep raises it
     * by acceleration up to maxSpeed and does not lower it when a tile is crossed, so a walk over
     * several tiles keeps its full speed.
     */
    public int moveSpeed;   // pixels advanced per walk step
    public int maxSpeed;    // upper bound for movement speed
    /**
     * Example with a tileSize of 32 and a start speed of 5: the ticks add 8, 11 and 14, giving 8,
     * 19 and 33. On the third tick the tile is crossed, and progress goes back to 0, so the extra
     * pixel is dropped.
     */
    public int moveProgress;        // accumulated pixel progress toward next tile
    public int tileSize;  // pixel width of one cell
    /**
     * With a value of 3 the speed runs 8, 11, 14 and so on up to 29, then is capped at 30 on the
     * ninth walk tick.
     */
    public int acceleration;    // speed delta added when speeding up
    /**
     * The effect sprite position that finishFall records for an SY unit. bobHover draws the effect
     * relative to this point.
     */
    public int baseX;
    public int baseY;
    /**
     * Either 1 or -1. finishFall sets it to 1, and bobHover flips it once bobOffset passes 20 or
     * -20.
     */
    public int bobDirection;
    /**
     * Counts hover ticks from 0 and is subtracted from baseY, so the effect rises one pixel per
     * tick.
     */
    public int bobTick;
    /**
     * Sideways sway in steps of 4. From 0 it climbs 4, 8 and so on to 24, turns back down to -24,
     * then climbs again, so the drawn offset stays within 24 either side of baseX.
     */
    public int bobOffset;

    /**
     * Created by either init method. Every other method uses it without a null check, so an init
     * must run before placeOnBoard or any state method.
     */
    public Sprite mainSprite;
    public Sprite effectSprite;// only created for TYPE_SY, else null
    /**
     * Added to effectLayer by placeOnBoard. It is shown for SPA units on placement and reset, and
     * shown by knockBack. playHit, SPA sink and finishFall hide it.
     */
    public Sprite shadowSprite;

    /**
     * The values assigned here are 0 and 2 to 8, the same values updateState dispatches on.
     */
    public int state;   // current state
    /**
     * Read by the blocked animations, by checkAhead's walk animation, by walkStep's tile step and
     * by the board's canMove and getNeighbor. With 4, the animation switches in checkAhead and the
     * blocked methods change nothing.
     */
    public int direction; // facing direction: 0=up 1=down 2=left 3=right, 4=none
    /**
     * The tile whose unit field points at this sprite. walkStep clears the old tile before
     * changing these coordinates and claims the new one afterwards, unless the new one is off the
     * board or a hole.
     */
    public int tileX;   // current tile column
    public int tileY;   // current tile row
    /**
     * Written only by the init methods and read only by reset.
     */
    public int startTileX; // starting tile column, restored by reset
    public int startTileY; // starting tile row, restored by reset
    /**
     * While true, finishFall moves mainSprite to overlayLayer instead of hiding it, and reset
     * moves it back to spriteLayer.
     */
    public boolean isInVat; // set by sink(), cleared when the unit is reset
    /**
     * Together the two flags pick one of four looks in initWithFlags: both set gives klaa, blue
     * only gives bara, red only gives gora, and neither gives nika. isBlue also restricts which
     * directions startMove allows for kinds 6, 7, 11 and 12.
     */
    public boolean isBlue;   // variant flag chosen in initWithFlags
    public boolean isRed;    // variant flag chosen in initWithFlags

    // Frame sequences for UNG, SPA and REG units.
    public static final byte[] sideFrame01 = { 0 };
    public static final byte[] sideFrame02 = { 4 };
    public static final byte[] sideFrame03 = { 2 };
    public static final byte[] sideFrame04 = { 1 };
    public static final byte[] sideFrame05 = { 2 };
    public static final byte[] sideFrame06 = { 9, 10, 11 };
    public static final byte[] sideFrame07 = { 6, 7, 8 };
    public static final byte[] sideFrame08 = { 0, 1, 2 };
    public static final byte[] sideFrame09 = { 3, 4, 5 };
    public static final byte[] sideFrame10 = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] sideFrame11 = emptyFrames;
    public static final byte[] sideFrame12 = { 7, 6, 7, 6, 7, 6, 7, 6, 7, 6 };
    public static final byte[] sideFrame13 = { 9, 10, 11, 12, 13 };
    public static final byte[] sideFrame14 = { 0 };
    public static final byte[] sideFrame15 = { 3 };
    public static final byte[] sideFrame16 = { 2 };
    public static final byte[] sideFrame17 = { 4 };
    public static final byte[] sideFrame18 = { 1 };
    public static final byte[] sideFrame19 = { 9, 10, 11 };
    public static final byte[] sideFrame20 = { 6, 7, 8 };
    public static final byte[] sideFrame21 = { 0, 1, 2 };
    public static final byte[] sideFrame22 = { 3, 4, 5 };
    public static final byte[] sideFrame23 = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] sideFrame24 = emptyFrames;
    public static final byte[] sideFrame25 = { 5, 6, 5, 6, 5, 6, 5, 6, 5, 6 };
    public static final byte[] sideFrame26 = { 9, 10, 11, 12, 13 };
    public static final byte[] sideFrame27 = { 0 };
    public static final byte[] sideFrame28 = { 9, 8, 9, 10, 10, 11, 12, 11, 12 };
    public static final byte[] sideFrame29 = { 15, 14, 15, 16, 16, 12, 13, 12, 13 };
    public static final byte[] sideFrame30 = { 6, 5, 6, 7 };
    public static final byte[] sideFrame31 = { 1, 0, 1, 2, 2, 3, 4, 3, 4 };
    public static final byte[] sideFrame32 = { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2 };

    // Frame sequences for BOF units.
    public static final byte[] idleSingle = { 0 };
    public static final byte[] holdFrames = { 4 };
    public static final byte[] stepFrames = { 3 };
    public static final byte[] rightFrames = { 1 };
    public static final byte[] leftFrames = { 2 };
    public static final byte[] topFrames = { 9, 10, 11 };
    public static final byte[] bottomFrames = { 6, 7, 8 };
    public static final byte[] pushFrames = { 0, 1, 2 };
    public static final byte[] pullFrames = { 3, 4, 5 };
    public static final byte[] fullFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] noneFrames = emptyFrames;
    public static final byte[] blinkFrames = { 7, 8, 7, 8, 7, 8, 7, 8, 7, 8 };
    public static final byte[] sparkFrames = { 9, 10, 11, 12, 13 };

    // Frame sequences for units set up by initWithFlags.
    public static final byte[] extraFrame01 = { 0 };
    public static final byte[] extraFrame02 = { 5, 6 };
    public static final byte[] extraFrame03 = { 3, 4 };
    public static final byte[] extraFrame04 = { 1, 3 };
    public static final byte[] extraFrame05 = { 2, 4 };
    public static final byte[] extraFrame06 = { 3, 4, 5 };
    public static final byte[] extraFrame07 = { 0, 1, 2 };
    public static final byte[] extraFrame08 = { 0, 1, 2 };
    public static final byte[] extraFrame09 = { 3, 4, 5 };
    public static final byte[] extraFrame10 = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] extraFrame11 = emptyFrames;
    public static final byte[] extraFrame12 = { 8, 9, 8, 9, 8, 9, 8, 9, 8, 9 };
    public static final byte[] extraFrame13 = { 9, 10, 11, 12, 13 };
    public static final byte[] extraFrame14 = { 0 };
    public static final byte[] extraFrame15 = { 5, 6 };
    public static final byte[] extraFrame16 = { 3, 4 };
    public static final byte[] extraFrame17 = { 1, 3 };
    public static final byte[] extraFrame18 = { 2, 4 };
    public static final byte[] extraFrame19 = { 3, 4, 5 };
    public static final byte[] extraFrame20 = { 0, 1, 2 };
    public static final byte[] extraFrame21 = { 0, 1, 2 };
    public static final byte[] extraFrame22 = { 3, 4, 5 };
    public static final byte[] extraFrame23 = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] extraFrame24 = emptyFrames;
    public static final byte[] extraFrame25 = { 8, 9, 8, 9, 8, 9, 8, 9, 8, 9 };
    public static final byte[] extraFrame26 = { 9, 10, 11, 12, 13 };
    public static final byte[] extraFrame27 = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Records only the kind and the speed limits. The sprites stay null, and acceleration and
     * tileSize stay 0, until an init method runs.
     */
    public UnitSprite(int typeTag)
    {
        kind = typeTag;
        moveSpeed = 5;
        maxSpeed = 30;
        moveProgress = 0;
        mainSprite = null;
        effectSprite = null;
        shadowSprite = null;
    }

    /** Init with explicit variant flags. */
    public final void initWithFlags(int column, int row, boolean blue, boolean red)
    {
        // Both the current and the start tile are set, so reset later returns the unit here.
        // Unlike initByKind, this method does not touch state or direction.
        tileX = column;
        startTileX = column;
        tileY = row;
        startTileY = row;
        isBlue = blue;
        isRed = red;
        mainSprite = new Sprite();
        shadowSprite = new Sprite();
        moveSpeed = 5;
        acceleration = 3;
        // The board's tile size is copied once, and walkStep compares moveProgress against this
        // copy.
        tileSize = Game.board.tileSize;

        // Image slots are shared through Game.images and loaded only while still null, so units
        // with the same look reuse one loaded image.
        if (Game.images[20] == null)
            Game.images[20] = ResourceLoader.loadImage("/sk_big.png");

        // True when exactly one flag is set. This step picks the shared idle, fall and sink
        // sequences, and the branches below pick the directional sequences and the image tables.
        if ((isBlue && !isRed) || (!isBlue && isRed))
        {
            frameSetIdle = extraFrame01;
            frameSetFinish = extraFrame10;
            frameSetCore = extraFrame11;
            frameSetCharge = extraFrame12;
            frameSetMain = extraFrame13;
        }
        else
        {
            frameSetIdle = extraFrame14;
            frameSetFinish = extraFrame23;
            frameSetCore = extraFrame24;
            frameSetCharge = extraFrame25;
            frameSetMain = extraFrame26;
        }

        // Blue units get only Left, Right, Slash and Stab, the sets for directions 0 and 1; the
        // others get only Up, Down, Weak and Strong, for directions 2 and 3. startMove refuses
        // kinds 6, 7, 11 and 12 exactly the directions whose sets are left unfilled.
        if (isBlue)
        {
            if (isRed)
            {
                frameSetLeft = extraFrame15;
                frameSetRight = extraFrame16;
                frameSetSlash = extraFrame19;
                frameSetStab = extraFrame20;
                frameSetMain = extraFrame26;
                frameSetAttack = klaaFrameA;
                frameSetHit = klaaFrameB;
                frameSetDeath = klaaFrameC;
                if (Game.images[31] == null) Game.images[31] = ResourceLoader.loadImage("/klaa_big.png");
                if (Game.images[32] == null) Game.images[32] = ResourceLoader.loadImage("/klab_big.png");
                if (Game.images[33] == null) Game.images[33] = ResourceLoader.loadImage("/klac_big.png");
            }
            else
            {
                frameSetLeft = extraFrame02;
                frameSetRight = extraFrame03;
                frameSetSlash = extraFrame06;
                frameSetStab = extraFrame07;
                frameSetMain = extraFrame13;
                frameSetAttack = baraFrameA;
                frameSetHit = baraFrameB;
                frameSetDeath = baraFrameC;
                if (Game.images[23] == null) Game.images[23] = ResourceLoader.loadImage("/bara_big.png");
                if (Game.images[24] == null) Game.images[24] = ResourceLoader.loadImage("/barb_big.png");
                if (Game.images[25] == null) Game.images[25] = ResourceLoader.loadImage("/barc_big.png");
            }
        }
        else if (isRed)
        {
            frameSetUp = extraFrame04;
            frameSetDown = extraFrame05;
            frameSetWeak = extraFrame08;
            frameSetStrong = extraFrame09;
            frameSetAttack = goraFrameA;
            frameSetHit = goraFrameB;
            frameSetDeath = goraFrameC;
            if (Game.images[35] == null) Game.images[35] = ResourceLoader.loadImage("/gora_big.png");
            if (Game.images[36] == null) Game.images[36] = ResourceLoader.loadImage("/gorb_big.png");
            if (Game.images[37] == null) Game.images[37] = ResourceLoader.loadImage("/gorc_big.png");
        }
        else
        {
            frameSetUp = extraFrame17;
            frameSetDown = extraFrame18;
            frameSetWeak = extraFrame21;
            frameSetStrong = extraFrame22;
            frameSetAttack = nikaFrameA;
            frameSetHit = nikaFrameB;
            frameSetDeath = nikaFrameC;
            if (Game.images[27] == null) Game.images[27] = ResourceLoader.loadImage("/nika_big.png");
            if (Game.images[28] == null) Game.images[28] = ResourceLoader.loadImage("/nikb_big.png");
            if (Game.images[29] == null) Game.images[29] = ResourceLoader.loadImage("/nikc_big.png");
        }
    }

    /** Initialize the sprite by kind. */
    public final void initByKind(int column, int row)
    {
        tileX = column;
        startTileX = column;
        tileY = row;
        startTileY = row;
        moveSpeed = 5;
        acceleration = 3;
        tileSize = Game.board.tileSize;
        mainSprite = new Sprite();
        shadowSprite = new Sprite();
        // Starting idle, with direction 4, means updateState does nothing for this unit until
        // startMove.
        state = STATE_IDLE;
        direction = 4;

        if (Game.images[20] == null)
            Game.images[20] = ResourceLoader.loadImage("/sk_big.png");

        // Within this method only SY units get an effectSprite, which placeOnBoard, reset,
        // finishFall and bobHover use without a null check.
        if (kind == TYPE_SY)
        {
            effectSprite = new Sprite();
            frameSetAttack = syFrameA;
            frameSetHit = syFrameB;
            frameSetDeath = syFrameC;
            frameSetIdle = deathFrames;
            frameSetLeft = walkFrames;
            frameSetRight = attackFrames;
            frameSetUp = turnFrames;
            frameSetDown = guardFrames;
            frameSetSlash = castFrames;
            frameSetStab = chargeFrames;
            frameSetWeak = recoilFrames;
            frameSetStrong = stunFrames;
            frameSetFinish = wideFrames;
            frameSetCore = emptyFrames;
            frameSetCharge = jitterFrames;
            frameSetMain = rallyFrames;
            if (Game.images[0] == null) Game.images[0] = ResourceLoader.loadImage("/sya_big.png");
            if (Game.images[1] == null) Game.images[1] = ResourceLoader.loadImage("/syb_big.png");
            if (Game.images[2] == null) Game.images[2] = ResourceLoader.loadImage("/syc_big.png");
            if (Game.images[5] == null) Game.images[5] = ResourceLoader.loadImage("/syf_big.png");
            if (Game.images[6] == null) Game.images[6] = ResourceLoader.loadImage("/dd_big.png");
        }
        else if (kind == TYPE_BOF)
        {
            frameSetAttack = bofFrameA;
            frameSetHit = bofFrameB;
            frameSetDeath = bofFrameC;
            frameSetIdle = idleSingle;
            frameSetLeft = holdFrames;
            frameSetRight = stepFrames;
            frameSetUp = rightFrames;
            frameSetDown = leftFrames;
            frameSetSlash = topFrames;
            frameSetStab = bottomFrames;
            frameSetWeak = pushFrames;
            frameSetStrong = pullFrames;
            frameSetFinish = fullFrames;
            frameSetCore = noneFrames;
            frameSetCharge = blinkFrames;
            frameSetMain = sparkFrames;
            if (Game.images[7] == null) Game.images[7] = ResourceLoader.loadImage("/bofa_big.png");
            if (Game.images[8] == null) Game.images[8] = ResourceLoader.loadImage("/bofb_big.png");
            if (Game.images[9] == null) Game.images[9] = ResourceLoader.loadImage("/bofc_big.png");
        }
        else if (kind == TYPE_UNG)
        {
            frameSetAttack = ungFrameA;
            frameSetHit = ungFrameB;
            frameSetDeath = ungFrameC;
            frameSetIdle = sideFrame01;
            frameSetLeft = sideFrame02;
            frameSetRight = sideFrame03;
            frameSetUp = sideFrame04;
            frameSetDown = sideFrame05;
            frameSetSlash = sideFrame06;
            frameSetStab = sideFrame07;
            frameSetWeak = sideFrame08;
            frameSetStrong = sideFrame09;
            frameSetFinish = sideFrame10;
            frameSetCore = sideFrame11;
            frameSetCharge = sideFrame12;
            frameSetMain = sideFrame13;
            if (Game.images[12] == null) Game.images[12] = ResourceLoader.loadImage("/unga_big.png");
            if (Game.images[13] == null) Game.images[13] = ResourceLoader.loadImage("/ungb_big.png");
            if (Game.images[14] == null) Game.images[14] = ResourceLoader.loadImage("/ungc_big.png");
        }
        else if (kind == TYPE_SPA)
        {
            frameSetAttack = spaFrameA;
            frameSetHit = spaFrameB;
            frameSetDeath = spaFrameC;
            frameSetIdle = sideFrame14;
            frameSetLeft = sideFrame15;
            frameSetRight = sideFrame16;
            frameSetUp = sideFrame17;
            frameSetDown = sideFrame18;
            frameSetSlash = sideFrame19;
            frameSetStab = sideFrame20;
            frameSetWeak = sideFrame21;
            frameSetStrong = sideFrame22;
            frameSetFinish = sideFrame23;
            frameSetCore = sideFrame24;
            frameSetCharge = sideFrame25;
            frameSetMain = sideFrame26;
            if (Game.images[16] == null) Game.images[16] = ResourceLoader.loadImage("/spaa_big.png");
            if (Game.images[17] == null) Game.images[17] = ResourceLoader.loadImage("/spab_big.png");
            if (Game.images[18] == null) Game.images[18] = ResourceLoader.loadImage("/spac_big.png");
        }
        else if (kind == TYPE_REG)
        {
            // REG leaves frameSetHit and the walk, Finish, Core and Main sets unassigned. Its own
            // paths go through refreshSprite, the blocked sequences in resolveEncounter and
            // knockBack's frameSetCharge, all of which are set here.
            frameSetAttack = regFrameA;
            frameSetDeath = regFrameB;
            frameSetIdle = sideFrame27;
            frameSetSlash = sideFrame28;
            frameSetStab = sideFrame29;
            frameSetWeak = sideFrame30;
            frameSetStrong = sideFrame31;
            frameSetCharge = sideFrame32;
            if (Game.images[21] == null) Game.images[21] = ResourceLoader.loadImage("/rega_big.png");
            if (Game.images[22] == null) Game.images[22] = ResourceLoader.loadImage("/regb_big.png");
        }
    }

    /** Apply the frameSetAttack / frameSetIdle animation to mainSprite. */
    private void refreshSprite()
    {
        // Called by placeOnBoard, reset, startMove and waitAnimation, so every resting or starting
        // pose comes from this one pair of frameSetAttack and frameSetIdle.
        mainSprite.setAnimation(frameSetAttack, false, frameSetIdle);
        mainSprite.reset();
    }

    /** Place sprite on field: add it to the layers and set its position. */
    public final void placeOnBoard()
    {
        // Every kind gets a shadow in effectLayer, hidden unless the SPA branch below shows it.
        shadowSprite.setAnimation(spawnFrames, true, extraFrame27);
        shadowSprite.setOffset(2, 2);
        shadowSprite.visible = false;
        Game.effectLayer.addElement(shadowSprite);
        // Cleared on placement so that finishFall hides the sprite after a fall and reset does not
        // move it between layers.
        isInVat = false;

        // The SY main sprite and effect sprite are added hidden. reset makes the main sprite
        // visible, and finishFall shows the effect.
        if (kind == TYPE_SY)
        {
            refreshSprite();
            mainSprite.visible = false;
            effectSprite.setAnimation(jumpFrames, true, idleFrames);
            effectSprite.visible = false;
            Game.spriteLayer.addElement(mainSprite);
            Game.effectLayer.addElement(effectSprite);
        }
        else if (kind == TYPE_BOF || kind == TYPE_REG || kind == TYPE_UNG
                 || kind == TYPE_SPA || kind == 6 || kind == 7 || kind == 11 || kind == 12)
        {
            refreshSprite();
            Game.spriteLayer.addElement(mainSprite);
        }

        if (kind == TYPE_SPA)
        {
            shadowSprite.visible = true;
            shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        }

        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
    }

    /** Return the unit to its starting tile and reset its sprites. */
    public final void reset()
    {
        // The start tile's unit field is written without a null check, so the start tile must
        // exist on the board.
        tileX = startTileX;
        tileY = startTileY;
        Tile tile = Game.board.getTile(tileX, tileY);
        tile.unit = this;
        refreshSprite();

        // This reverses finishFall's move: a sunk sprite sits in overlayLayer and returns to
        // spriteLayer.
        if (kind == TYPE_SY)
        {
            effectSprite.visible = false;
            if (isInVat)
                Game.moveSprite(mainSprite, Game.overlayLayer, Game.spriteLayer);
        }
        else if ((kind == TYPE_BOF || kind == TYPE_REG || kind == TYPE_UNG
                  || kind == TYPE_SPA || kind == 6 || kind == 7 || kind == 11 || kind == 12)
                 && isInVat)
        {
            Game.moveSprite(mainSprite, Game.overlayLayer, Game.spriteLayer);
        }

        // Visible for every kind, including SY units that placeOnBoard added hidden.
        mainSprite.visible = true;
        mainSprite.reset();

        if (kind == TYPE_SPA)
            shadowSprite.visible = true;
        else
            shadowSprite.visible = false;

        shadowSprite.reset();
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        // Cleared only after the layer move above, which depends on the old value.
        isInVat = false;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        state = STATE_IDLE;
        direction = 4;
    }

    /** Put the sprites back on the unit's tile. */
    public final void sync()
    {
        // Snaps both sprites to the tile's board position without touching state or moveProgress.
        // During a walk, the next walkStep shifts them again.
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
    }

    /** Begin moving in the given direction. */
    public final void startMove(int dir)
    {
        // The resting pose is applied first, so a refused move still leaves the unit showing its
        // idle sequence.
        refreshSprite();

        // REG ignores dir entirely and does not update direction.
        if (kind == TYPE_REG)
        {
            state = STATE_REST;
            return;
        }

        // State 2 is kept when the path is open, so the next updateState runs checkAhead on the
        // tile ahead.
        state = 2;

        // Kinds 6, 7, 11 and 12 are limited to one axis, as traced at the initWithFlags branches.
        // A refused direction sends the unit to rest with its previous direction kept.
        if (kind == 7 || kind == 6 || kind == 11 || kind == 12)
        {
            if (isBlue)
            {
                if (dir == 2 || dir == 3)
                {
                    state = STATE_REST;
                    return;
                }
            }
            else
            {
                if (dir == 0 || dir == 1)
                {
                    state = STATE_REST;
                    return;
                }
            }
        }

        // direction is stored before the canMove check because showBlocked picks its animation
        // from it.
        direction = dir;
        moveSpeed = 5;

        // When the path is open nothing more happens here. The unit stays in state 2, and
        // checkAhead decides between walking and an encounter.
        if (!Game.board.canMove(tileX, tileY, dir))
        {
            showBlocked();
            return;
        }
    }

    /** Play the blocked animation for the current direction. */
    private void showBlocked()
    {
        // Both sprites snap back to the tile, so a unit blocked at the end of a crossing is never
        // left drawn between tiles.
        state = STATE_BLOCKED;
        moveProgress = 0;
        moveSpeed = 5;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));

        // With direction 4 the previous animation is kept, and waitAnimation waits on whatever
        // mainSprite was already playing.
        switch (direction)
        {
        case 0:
            mainSprite.setAnimation(frameSetDeath, false, frameSetSlash);
            break;
        case 1:
            mainSprite.setAnimation(frameSetDeath, false, frameSetStab);
            break;
        case 2:
            mainSprite.setAnimation(frameSetDeath, false, frameSetWeak);
            break;
        case 3:
            mainSprite.setAnimation(frameSetDeath, false, frameSetStrong);
            break;
        }
    }

    /** Play hit sound and animation. */
    private void playHit()
    {
        // Reached from walkStep after the coordinates already point at the off-board or hole tile.
        // finishFall later passes those coordinates to removeUnitAt and, with isInVat false, hides
        // the sprite.
        Game.playSound(Game.sounds[1]);
        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        state = STATE_FALL;
        mainSprite.setAnimation(frameSetHit, false, frameSetFinish);
        mainSprite.reset();
        shadowSprite.visible = false;
    }

    /** Play the SY taunt animation. */
    public final void playTaunt()
    {
        // Only SY units taunt. For other kinds the call changes nothing.
        if (kind != TYPE_SY)
            return;

        Game.playSound(Game.sounds[2]);
        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        // State 7 makes updateState call finishTaunt every tick until the animation ends.
        state = 7;
        mainSprite.setAnimation(frameSetAttack, false, tauntFrames);
        mainSprite.reset();
    }

    /** Dispatch state-machine update. */
    public final void updateState()
    {
        // Called once per tick. States 0 and 5, and any value without a case, do nothing.
        switch (state)
        {
        case STATE_IDLE:
            break;
        case 2:
            checkAhead();
            break;
        case STATE_WALK:
            walkStep();
            break;
        case STATE_BLOCKED:
            waitAnimation();
            break;
        case STATE_REST:
            break;
        case STATE_FALL:
            finishFall();
            break;
        case 7:
            finishTaunt();
            break;
        case 8:
            bobHover();
            break;
        }
    }

    /** Wait for non-looping animation to finish, then switch to idle. */
    private void waitAnimation()
    {
        // Once the blocked animation ends, the unit rests in STATE_REST, where it can be engaged
        // by checkAhead.
        if (mainSprite.finished)
        {
            refreshSprite();
            state = STATE_REST;
            mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));

            // Only the SPA shadow is repositioned, since SPA is the kind whose shadow placeOnBoard
            // and reset show.
            if (kind == TYPE_SPA)
                shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        }
    }

    /** Start the removal animation; the sprite moves to the front layer when it ends. */
    public final void sink()
    {
        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));

        // The SPA shadow is hidden at once. finishFall hides every kind's shadow when the
        // animation ends.
        if (kind == TYPE_SPA)
            shadowSprite.visible = false;

        state = STATE_FALL;
        // This routes finishFall to the overlayLayer branch, so the sprite stays visible after
        // removal.
        isInVat = true;
        // The offset of -1, -1 set here is kept when finishFall switches to frameSetCore, so both
        // parts of the sink are drawn with the same shift.
        mainSprite.setAnimation(frameSetHit, false, frameSetMain);
        mainSprite.setOffset(-1, -1);
        mainSprite.reset();
    }

    /** Play the blocked animation for the current direction and reposition the sprites. */
    public final void stopOnGum()
    {
        // The state is set before the switch, so direction 4 leaves the unit in STATE_BLOCKED
        // without repositioning its sprites.
        state = STATE_BLOCKED;
        moveProgress = 0;
        moveSpeed = 5;

        switch (direction)
        {
        case 0:
            mainSprite.setAnimation(frameSetDeath, false, frameSetSlash);
            break;
        case 1:
            mainSprite.setAnimation(frameSetDeath, false, frameSetStab);
            break;
        case 2:
            mainSprite.setAnimation(frameSetDeath, false, frameSetWeak);
            break;
        case 3:
            mainSprite.setAnimation(frameSetDeath, false, frameSetStrong);
            break;
        default:
            return;
        }

        // Unlike showBlocked, the sprites are snapped only after a real direction has chosen an
        // animation.
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
    }

    /** Float the SY effect sprite upward while swaying sideways. */
    private void bobHover()
    {
        // Non-SY units reach state 8 too, but here they do nothing, so state 8 leaves them dormant
        // until reset.
        if (kind != TYPE_SY)
            return;

        bobTick++;
        // x uses the offset from before this tick's change, so the first hover frame is drawn at
        // baseX itself.
        int x = baseX + bobOffset;
        int y = baseY - bobTick;

        if (bobDirection == 1)
        {
            bobOffset += 4;

            if (bobOffset > 20)
                bobDirection = -1;
        }
        else if (bobDirection == -1)
        {
            bobOffset -= 4;

            if (bobOffset < -20)
                bobDirection = 1;
        }

        // Example with a baseY of 60: y runs 59, 58 and so on down to -99 at tick 159. From tick
        // 160 on, the effect is no longer moved and stays at -99, while redraws are still
        // requested every tick.
        if (y > -100)
            effectSprite.setPosition(x, y);

        Game.redrawNeeded = true;
    }

    /** When the animation ends, free the tile and enter the hover state. */
    private void finishFall()
    {
        // Polled each tick in STATE_FALL. Nothing changes until the fall animation has finished.
        if (!mainSprite.finished)
            return;

        bobOffset = 0;
        bobDirection = 1;
        // State 8 is set before the board removal, so this branch runs only once per fall.
        state = 8;
        Game.board.removeUnitAt(tileX, tileY);

        // A sunk unit stays visible in overlayLayer with its core sequence, while any other fall
        // simply hides the main sprite.
        if (isInVat)
        {
            mainSprite.setAnimation(frameSetHit, false, frameSetCore);
            mainSprite.setOffset(-1, -1);
            Game.moveSprite(mainSprite, Game.spriteLayer, Game.overlayLayer);
        }
        else
        {
            mainSprite.visible = false;
        }

        shadowSprite.visible = false;

        // For SY units the fall also starts the board's reset timer and launches the hover effect.
        if (kind == TYPE_SY)
        {
            Game.board.startResetTimer();
            Game.playSound(Game.sounds[6]);
            effectSprite.setAnimation(jumpFrames, true, idleFrames);
            effectSprite.visible = true;
            // The effect starts at the main sprite's position, and baseX and baseY record the same
            // point with bobTick at 0, so bobHover rises and sways from there.
            effectSprite.setPosition(mainSprite.position.x, mainSprite.position.y);
            bobTick = 0;
            baseX = mainSprite.position.x;
            baseY = mainSprite.position.y;
        }
    }

    /** When the SY taunt animation ends, free the tile and hide the sprite. */
    private void finishTaunt()
    {
        if (kind != TYPE_SY)
            return;

        // tauntDone reads false on every tick while the taunt plays and true on the tick it ends.
        Game.tauntDone = false;

        if (mainSprite.finished)
        {
            Game.tauntDone = true;
            Game.board.enemyDefeated();
            // Unlike other tile lookups in this class, this one tolerates a missing tile.
            Tile tile = Game.board.getTile(tileX, tileY);
            if (tile != null)
            {
                tile.unit = null;
            }
            mainSprite.visible = false;

            // State 8 keeps the unit out of engagement. checkAhead treats it like any other
            // non-resting state, so a mover facing it keeps waiting.
            state = 8;
        }
    }

    /** Walk step: accelerate, move smoothly, and shift to next tile when done. */
    private void walkStep()
    {
        // Speed grows before progress is added, so the first walk tick already moves acceleration
        // pixels faster than the start speed.
        if (moveSpeed < maxSpeed)
        {
            moveSpeed += acceleration;
            if (moveSpeed > maxSpeed)
                moveSpeed = maxSpeed;
        }

        moveProgress += moveSpeed;

        if (moveProgress < tileSize)
        {
            // Between tiles the board computes a position shifted by moveProgress along the
            // direction, and the shadow follows the main sprite exactly.
            mainSprite.setPosition(Game.board.columnToXShifted(tileX, direction, moveProgress),
                         Game.board.rowToYShifted(tileY, direction, moveProgress));
            shadowSprite.setPosition(mainSprite.position.x, mainSprite.position.y);
        }
        else
        {
            // The tile boundary is reached. Progress restarts at 0, and the old tile is released
            // before the coordinates move.
            moveProgress = 0;
            Tile tile = Game.board.getTile(tileX, tileY);
            tile.unit = null;

            // Direction 0 decreases the row and 2 decreases the column, matching the up, down,
            // left and right order of the direction field. With 4 the coordinates stay put.
            switch (direction)
            {
            case 0:
                tileY--;
                break;
            case 1:
                tileY++;
                break;
            case 2:
                tileX--;
                break;
            case 3:
                tileX++;
                break;
            }

            Tile next = Game.board.getTile(tileX, tileY);

            // Leaving the board and floor 100 (a hole) both end the walk through playHit. The old
            // tile has already been released, and the new one is never claimed.
            if (next == null || next.floor == 100)
            {
                playHit();
                return;
            }

            next.unit = this;
            // The item's onEnter may change this unit's state. The public sink, playTaunt and
            // stopOnGum set STATE_FALL, 7 and STATE_BLOCKED, and any of these ends this step with
            // the sprites left where those methods put them.
            Item item = (Item) next.item;

            if (item != null)
            {
                item.onEnter(this);

                if (state == STATE_FALL || state == 7)
                    return;

                if (state == STATE_BLOCKED)
                    return;
            }

            // The unit has already claimed the new tile, so a blocked exit leaves it blocked
            // there.
            if (!Game.board.canMove(tileX, tileY, direction))
            {
                showBlocked();
                return;
            }

            // An occupied tile ahead switches back to state 2, so checkAhead resolves the
            // encounter on the next tick. Otherwise the unit keeps walking in STATE_WALK.
            next = Game.board.getNeighbor(tileX, tileY, direction);

            if (next != null)
            {
                UnitSprite blocker = (UnitSprite) next.unit;

                if (blocker != null)
                {
                    moveProgress = 0;
                    state = 2;
                }
            }

            // The sprites snap exactly to the new tile. The walk then continues from progress 0,
            // with moveSpeed carried over.
            mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
            shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        }
    }

    /** Resolve an encounter in the current direction or start walking. */
    private void checkAhead()
    {
        // With no tile ahead, or a free one, the walk starts. A missing neighbour therefore ends
        // the walk later in walkStep through playHit.
        Tile neighbor = Game.board.getNeighbor(tileX, tileY, direction);
        UnitSprite enemy = null;

        if (neighbor != null)
        {
            enemy = (UnitSprite) neighbor.unit;
        }

        if (neighbor == null || enemy == null)
        {
            state = STATE_WALK;
            switch (direction)
            {
            case 0:
                mainSprite.setAnimation(frameSetAttack, true, frameSetLeft);
                return;
            case 1:
                mainSprite.setAnimation(frameSetAttack, true, frameSetRight);
                return;
            case 2:
                mainSprite.setAnimation(frameSetAttack, true, frameSetUp);
                return;
            case 3:
                mainSprite.setAnimation(frameSetAttack, true, frameSetDown);
                return;
            }
            return;
        }

        // The mover stays in state 2 and retries every tick while the unit ahead is moving,
        // falling, idle (state 0), walking, taunting or hovering. Only a unit resting in
        // STATE_REST or blocked in STATE_BLOCKED is engaged.
        if (enemy.state == 2 || enemy.state == STATE_FALL)
            return;

        if (enemy.state != STATE_REST && enemy.state != STATE_BLOCKED)
            return;

        // The mover snaps to its tile before the encounter, because resolveEncounter may start a
        // fall animation on it.
        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        // Called on the unit ahead, so inside resolveEncounter "this" is the resting unit and the
        // argument is the mover.
        enemy.resolveEncounter(this, direction);

        // If the encounter did not make the mover fall, the mover bumps in its direction and later
        // rests through waitAnimation.
        if (state != STATE_FALL)
            showBlocked();
    }

    /** Handle encounter with another sprite. */
    private void resolveEncounter(UnitSprite enemy, int dir)
    {
        // The caller already checked these states, so this guard only matters for other callers.
        if (state != STATE_REST && state != STATE_BLOCKED)
            return;

        // A REG unit falls together with an SPA mover. Any other mover makes it play its own
        // blocked animation.
        if (kind == TYPE_REG)
        {
            if (enemy.kind == TYPE_SPA)
            {
                enemy.pushAside();
                knockBack();
                return;
            }

            // The sets are those showBlocked uses for the opposite direction: a mover going up (0)
            // gets the down sequence (Stab), and left (2) gets the right one (Strong).
            switch (dir)
            {
            case 0: // up
                mainSprite.setAnimation(frameSetDeath, false, frameSetStab);
                break;
            case 1: // down
                mainSprite.setAnimation(frameSetDeath, false, frameSetSlash);
                break;
            case 2: // left
                mainSprite.setAnimation(frameSetDeath, false, frameSetStrong);
                break;
            case 3: // right
                mainSprite.setAnimation(frameSetDeath, false, frameSetWeak);
                break;
            default:
                return;
            }

            mainSprite.reset();
            state = STATE_BLOCKED;
            return;
        }

        // A resting SPA falls through pushAside, and the non-SPA mover falls through knockBack.
        // Two SPA units ignore each other.
        if (kind == TYPE_SPA)
        {
            if (enemy.kind == TYPE_SPA)
                return;

            pushAside();
            enemy.knockBack();
            return;
        }

        // A BOF, 6 or 7 mover leaves the resting unit unchanged. The mover then just bumps in
        // checkAhead.
        if (enemy.kind == TYPE_BOF || enemy.kind == 6 || enemy.kind == 7)
            return;
        if (enemy.kind == TYPE_SY && kind == TYPE_SY)
            return;

        // pushAside and knockBack each return early for the wrong kind, so this pair only takes
        // effect on a SPA/non-SPA pair.
        if (enemy.kind == TYPE_SPA)
        {
            enemy.pushAside();
            knockBack();
        }

        // These four checks make the SY unit of an SY/UNG or SY/11/12 pair fall through playSlash,
        // whether it is the mover or the one resting.
        if (kind == TYPE_SY && enemy.kind == TYPE_UNG)
            playSlash();

        if (kind == TYPE_UNG && enemy.kind == TYPE_SY)
            enemy.playSlash();

        if (kind == TYPE_SY && (enemy.kind == 11 || enemy.kind == 12))
            playSlash();

        if ((kind == 11 || kind == 12) && enemy.kind == TYPE_SY)
            enemy.playSlash();
    }

    /** Play the knocked-back sound and animation of a SPA unit. */
    private void pushAside()
    {
        if (kind != TYPE_SPA)
            return;

        // Same sequence pair as knockBack, but with sound 5 and the shadow left as it is.
        Game.playSound(Game.sounds[5]);
        moveProgress = 0;
        state = STATE_FALL;
        mainSprite.setAnimation(frameSetAttack, false, frameSetCharge);
        mainSprite.reset();
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
    }

    /** Play the knocked-back animation of a non-SPA unit. */
    private void knockBack()
    {
        if (kind == TYPE_SPA)
            return;

        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        state = STATE_FALL;
        mainSprite.setAnimation(frameSetAttack, false, frameSetCharge);
        mainSprite.reset();
        // The shadow is shown for the duration of the knock-back, and finishFall hides it again
        // when the animation ends.
        shadowSprite.visible = true;
        shadowSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
    }

    /** Play the SY hit sound and animation. */
    private void playSlash()
    {
        if (kind != TYPE_SY)
            return;

        // SY units also start the board reset timer when slashed, as in finishFall.
        Game.board.startResetTimer();
        Game.playSound(Game.sounds[0]);
        moveProgress = 0;
        mainSprite.setPosition(Game.board.columnToX(tileX), Game.board.rowToY(tileY));
        state = STATE_FALL;
        // The shared hitFrames and fallFrames are used instead of the frameSet fields, so every SY
        // unit shows the same slash animation.
        mainSprite.setAnimation(hitFrames, false, fallFrames);
        mainSprite.reset();
    }

    /** Idle stop: reset direction to none. */
    public final void idleStop()
    {
        // Falling, hovering and blocked units are left alone. A unit stopped while walking keeps
        // its moveProgress and its current sprite position.
        if (state == STATE_FALL || state == 8 || state == STATE_BLOCKED)
            return;

        direction = 4;
        state = STATE_REST;
    }

    /** Force idle state immediately. */
    public final void forceIdle()
    {
        // Unlike idleStop, this leaves the unit in STATE_IDLE, which checkAhead does not engage,
        // so a mover facing it waits in state 2 until its state changes.
        if (state == STATE_FALL || state == 8 || state == STATE_BLOCKED)
            return;

        direction = 4;
        state = STATE_IDLE;
    }
}
