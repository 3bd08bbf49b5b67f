/*
 * Each Walker is one level actor. load reads the actor's spawn record, type entry and waypoint
 * path from a byte array, then picks a sprite image, frame size, kind, overlays and collision
 * offsets. Each tick, update advances its frame counters and acts on the state/status pair: it
 * walks the path, chases LevelScreen.targetWalker, or places the head and tail overlays. Every
 * move goes through face, which picks a frame from the step signs, and then moveBy, which scales
 * the step by xFactor and yFactor. findHit and findCollidingEntity test the direction-indexed
 * hitboxOffsets against other actors' hitBox corners, and getBlockFlags tests them against tile
 * edge records in GameCanvas.primaryBuffer. render centres the viewport on the actor and eases
 * toward the camera position during knockback.
 */
package unnamed;

public class Walker {
    /**
     * Behaviour class of the actor: 0 to 6 after load, -1 when the type has no sprite, and 7 after
     * the state-20 change. face, steerToward, advanceWaypoint and findHit branch on it.
     */
    public int kind;
    public int slot;        // viewport slot index
    public int typeId;        // sprite type index
    public int speed;
    public int stepX;
    /**
     * Last unit step (-1, 0 or 1 on each axis) recorded by moveBy.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Pixels moved per unit step on each axis. load sets 2 and 1, and kind 0 uses 6 and 3.
     */
    public int xFactor;
    public int yFactor;

    public boolean knockedBack;
    /**
     * Denominator of the knockback blend; with knockbackTimer equal to it, interpolateKnockback
     * returns the actor's own view position.
     */
    public int knockbackLength  = 1000;
    public int knockbackTimer    = 0;

    // waypoint navigation
    public int loops;
    public int waypointCount;   // number of waypoints (+ start pos at [0],[1])
    public int[] waypoints;      // interleaved x,y: index 0,1=start pos; 2,3=wp0...
    /**
     * Index of a waypoint pair, so its coordinates sit at waypoints[2*i] and waypoints[2*i+1].
     */
    public int nextWaypoint;
    public int currentWaypoint;
    public int waypointStep;    // +1 forward, -1 reverse

    public AnimatedSprite sprite;
    public AnimatedSprite subSprite;
    public AnimatedSprite currentSprite;
    public AnimatedSprite extraSprite;
    /**
     * Cycles 0..3 in face. load sets it to -1, so the first face call sees 0.
     */
    public int turnCounter;
    /**
     * Frames per image row as face expects them. load also uses it to divide the image width into
     * frame width, so it must not be zero there.
     */
    public int directionCount;

    /**
     * Second key of update's dispatch: within each state, the status value chooses what a tick
     * does.
     */
    public int status;

    public int spawnX;
    public int spawnY;
    public int spawnFlag;
    public int bonus;

    /**
     * update has no case for -1 or for 200, so such actors only advance their counters.
     */
    public int             state      = -1;

    public AnimatedSprite tailSprite;
    public AnimatedSprite headSprite;
    public AnimatedSprite trailSprite;
    public AnimatedSprite targetSprite;           // state 7, status 4: follows currentSprite

    /**
     * Toggles 0/1 each update. setState sets -1 so the next tick starts at 0.
     */
    public int             animFrame;
    public int             poseFrame;
    public int             spawnCount;
    public int             animTick;
    /**
     * State-9 tick budgets: timeout for the head phase (status 2), countdown for the tail phase
     * (status 1).
     */
    public int             timeout;
    public int             countdown;

    public int[]           gridCells;
    public int[]           lastGrid;
    public int[]           neighbors;
    public int[]           cellStates;
    public int[]           cellValues;

    public int[]           hitboxOffsets; // 4-direction collision offsets [dir*4 + field]
    /**
     * Row of GameState.typeRows whose column 8 matches the sprite id. Entries 0..7 are four corner
     * points (x,y) relative to the sprite origin, as findHit reads them.
     */
    public int[]           hitBox;        // per-type collision box, or null
    public int             keyFlag;
    public int             previousKind;

    /**
     * Allocates the fixed-size work arrays; load later fills hitboxOffsets, or nulls it for types
     * without a sprite.
     */
    public Walker() {
        gridCells   = new int[4];
        lastGrid    = new int[4];
        neighbors   = new int[2];
        cellStates  = new int[8];
        cellValues  = new int[8];
        hitboxOffsets = new int[16];

    }

    /**
     * Offsets in data are signed 16-bit shorts used as absolute indices into data. For types whose
     * trackDef entry is -1, 26, 14, 25 or 22 the method returns early with kind and state -1 and
     * no current sprite or hitboxOffsets.
     */
    public void load(int slot, byte[] data,
                                  int typeTableBase,
                                  int waypointListBase,
                                  int spawnIndexBase,
                                  int[] trackDef) {
        // spawn index table: short per actor, pointing to raw actor spawn record
        short rawOffset = BitmapFont.readShort(data, spawnIndexBase + slot * 2);

        // actor spawn record: short type_index, short x, short y, short path_idx
        short typeIdx = BitmapFont.readShort(data, rawOffset);

        // read type entry from type table
        short typeEntryOffset = BitmapFont.readShort(data, typeTableBase + typeIdx * 2);

        // read waypoint path index from the actor spawn record
        short directionPathOffset = BitmapFont.readShort(data, rawOffset + 6);
        // The path record holds a short waypoint count, then a short loops flag, then one (x,y)
        // pair of shorts per waypoint starting 4 bytes in.
        short dirPath = BitmapFont.readShort(data,  waypointListBase + directionPathOffset * 2);

        this.kind = BitmapFont.readShort(data, typeEntryOffset);
        directionCount = BitmapFont.readShort(data, typeEntryOffset + 2); //saved frame count
        short w = BitmapFont.readShort(data, typeEntryOffset + 4);
        short h = BitmapFont.readShort(data, typeEntryOffset + 6);
        // Half the stored size is only a starting guess; the image checks below replace it.
        int widthSub = w / 2;
        int heightSub = h / 2;

        // -1 = no sprite
        int spriteId = trackDef[typeIdx];
        // Ids not listed keep directionCount from the type entry. 11 falls through into 10 after
        // being remapped. 23 is drawn with image 20 but keeps its type's frame count.
        switch (spriteId) {
            case -1:
            case 26:
            case 14:
            case 25:
            case 22:
                // no sprite for these types
                this.kind = -1; this.state = -1;
                this.hitboxOffsets = null; this.currentSprite = null;
                return;
            case 11: spriteId=10;
            case 10:
                directionCount = 2;

                break;
            case 15:
                directionCount = 1;
                break;
            case 17:
            case 18:
                directionCount = 12;
                break;
            case 23:
                spriteId = 20;
                break;
            case 30:
                directionCount = 1;
                break;
            case 20:
                directionCount = 8;
                break;
        }
        // Frame width comes from the image, for example a 64-pixel image with directionCount 4
        // gives 16.
        if (GameState.sprites[spriteId].getWidth() / directionCount != widthSub) {//image file determines how many poses
            widthSub = GameState.sprites[spriteId].getWidth() / directionCount;
        }
        if (GameState.sprites[spriteId].getHeight() != heightSub) {//image file determines expected height
            heightSub = GameState.sprites[spriteId].getHeight();
        }
        // These ids lay their frames out in a grid, so the width and height above are overridden.
        // For example, id 17 or 18 uses a third of the width and half the height.
        if (spriteId== 17 || spriteId==18 ) {//manual 3x2
            widthSub = GameState.sprites[spriteId].getWidth() / 3;
            heightSub = GameState.sprites[spriteId].getHeight() / 2;
        }
        if (spriteId== 19 ) {//manual 2x1
            widthSub = GameState.sprites[spriteId].getWidth() / 2;
            heightSub = GameState.sprites[spriteId].getHeight() ;
        }
        if (spriteId== 20 ) {//manual 2x2
            widthSub = GameState.sprites[spriteId].getWidth() / 2;
            heightSub = GameState.sprites[spriteId].getHeight() / 2;
        }
        this.sprite = new AnimatedSprite(GameState.sprites[spriteId], widthSub, heightSub, spriteId);
        this.currentSprite = this.sprite;
        this.currentSprite.x = BitmapFont.readShort(data, rawOffset + 2);
        this.currentSprite.y = BitmapFont.readShort(data, rawOffset + 4);
        // Integer halving truncates toward zero, for example 301,120 becomes 150,60.
        currentSprite.x/=2; currentSprite.y/=2;  //convert to game scale
        //now interleaved in pairs
        this.loops = BitmapFont.readShort(data, dirPath + 2);
        this.waypointCount = BitmapFont.readShort(data, dirPath);
        // One pair for the start position plus one per waypoint, for example 3 waypoints give 8
        // ints.
        this.waypoints = new int[(waypointCount + 1) * 2];
        this.waypoints[0] = currentSprite.x;
        this.waypoints[1] = currentSprite.y;
        // Only id 17 moves its start. With the kind-0 shift below, its sprite ends at x, y-10 from
        // the halved spawn while waypoints[0..1] hold x+5, y-5.
        if (spriteId==17) { currentSprite.x+=5; currentSprite.y-=5;
            waypoints[0] = currentSprite.x;
            waypoints[1] = currentSprite.y; }
        for (int i = 0; i < waypointCount; i++) {
            // Waypoint i's x is at dirPath+4+4i and its y two bytes after it; both are halved like
            // the spawn point.
            this.waypoints[(i + 1) * 2] = BitmapFont.readShort(data, dirPath + 2 + 2 + i * 4);
            this.waypoints[(i + 1) * 2 + 1] = BitmapFont.readShort(data, dirPath + 2 + 2 + i * 4 + 2);
            waypoints[(i+1)*2]/=2; waypoints[(i+1)*2+1]/=2;//convert to game scale
        }
        // The count now includes the start pair, so valid pair indices run 0..waypointCount-1. An
        // empty path leaves 1, which advanceWaypoint treats as having nowhere to go.
        this.waypointCount++;
        // The first leg runs from the start pair to the first read waypoint.
        this.nextWaypoint = 1;
        this.currentWaypoint = 0;
        this.waypointStep = 1;
        this.slot = slot;
        this.turnCounter = -1;
        this.typeId = spriteId;
        this.xFactor = 2;
        this.yFactor = 1;
        // kind is set again from the sprite id, replacing the value read from the type entry.
        switch (typeId) {
            // typeId already holds the remapped id, so a trackDef value of 11 arrives here as 10
            // and gets kind 1.
            case 10: case 11: case 8: case 9: case 25: case 26: case 39:
            case 56: case 41:
            case 31: this.kind = 1; break;
            case 38: this.kind = 1; break;
            case 18: case 17: this.kind = 0; break;
            case 23: this.kind = 4; break;
            case 30: case 20: this.kind = 3; break;
            case 27: this.kind = 5; break;
            case 22:this.kind = 6; break;
            default: this.kind = 2; break;
        }
        boolean hasHands=false;
        switch (kind) {
            // Kind 0 moves 6 by 3 pixels per step, and its sprite shifts 5 up and left from where
            // it was placed.
            case 0: setScale(6,3);
                    this.currentSprite.x-=5; this.currentSprite.y-=5;
                    break;
            // speed is 5 for kind 3, except image 30 which gets 100.
            case 3: setScale(2,1); this.speed = 5;
                    if (this.typeId==30) {
                        this.speed = 100;
                    }
                    break;
            case 5: setScale(2,1); this.speed = 1; break;
        }
        this.status = 0;
        switch (typeId) {
            // Id 18 adds the next image (id 19) split into two frames as subSprite, and image 55
            // split into five frames as extraSprite.
            case 18:subSprite = new AnimatedSprite(GameState.sprites[ (this.typeId + 1) ], GameState.sprites[ (this.typeId + 1) ].getWidth() / 2, GameState.sprites[ (this.typeId + 1) ].getHeight(), (this.typeId + 1)); 
                    extraSprite = new AnimatedSprite(GameState.sprites[55], GameState.sprites[55].getWidth() / 5, GameState.sprites[55].getHeight(), 55);
                    hasHands=true;
                    break;
            case 20: hasHands=true; break;
            case 27: hasHands=true; break;
            case 30: hasHands=true; break;
        }
        // Every actor with hands gets head and tail overlays drawn from the background and logo
        // images; for typeId 20 the tail also serves as subSprite.
        if (hasHands) {
            // Both overlays split their images into two frames, which update alternates through
            // animFrame.
            headSprite = new AnimatedSprite(GameState.background, GameState.background.getWidth() / 2, GameState.background.getHeight(), 44);
            tailSprite = new AnimatedSprite(GameState.logo, GameState.logo.getWidth() / 2, GameState.logo.getHeight(), 43);
            if (this.typeId == 20) {
                this.subSprite = tailSprite;
            }
        }
        // Four (x1,y1,x2,y2) offsets from the sprite centre per direction index (0 right/down, 1
        // left/down, 2 right/up, 3 left/up). For example, direction 0 is 3,7,-1,9 and direction 2
        // is 7,5,3,3.
        int pSize = 6;
        this.hitboxOffsets[0]=3;        this.hitboxOffsets[1]=pSize-1+2;
        this.hitboxOffsets[2]=-1;       this.hitboxOffsets[3]=pSize+1+2;
        this.hitboxOffsets[4]=-3;       this.hitboxOffsets[5]=pSize-1+2;
        this.hitboxOffsets[6]=1;        this.hitboxOffsets[7]=pSize+1+2;
        this.hitboxOffsets[8]=3+4;    this.hitboxOffsets[9]=pSize+1-2;
        this.hitboxOffsets[10]=-1+4;  this.hitboxOffsets[11]=pSize-1-2;
        this.hitboxOffsets[12]=-3+0;         this.hitboxOffsets[13]=pSize+1-2;
        this.hitboxOffsets[14]=1;         this.hitboxOffsets[15]=pSize-1-2;
        // hitBoxFor can return null, and the collision scans then skip this actor.
        this.hitBox = hitBoxFor(this.typeId);
    }

    /**
     * Returns the first of rows 0..32 of GameState.typeRows whose column 8 equals the id. The
     * returned value is that row array itself, so writes to it change the table. It returns null
     * for -1 or when no row matches, and requires at least 33 rows.
     */
    public static int[] hitBoxFor(int spriteId) {
        if (spriteId==-1) return null;   // -1 = no row
        int o = 0;
        switch(spriteId) {
            default:
                int id = spriteId; int[][]terrainData=GameState.typeRows;
                for (int r = o; r < 33; r++) {
                    if ( terrainData[r][8] == id) {
                        return terrainData[r];
                    }
                }
                return null; 
        }
    }

    /**
     * Sets the per-step pixel multipliers read by moveBy and getBlockFlags.
     */
    public void setScale(int x, int y) {
        this.xFactor = x;
        this.yFactor = y;
    }

    /**
     * For states 0, 2, 7, 9 and 20 it makes sure both overlays exist, parks the head at 0,0 and
     * inserts head then tail into the viewport after the actor slots. It bumps
     * LevelScreen.levelIndex once per insert, so each such call uses two new slots.
     */
    public void setState(int state) {
        this.state = state;
        if (this.state == 0 || this.state == 2 || this.state == 7 || this.state == 9 || this.state == 20) {
            if (this.headSprite == null) {
                this.headSprite = new AnimatedSprite(GameState.background, GameState.background.getWidth() / 2, GameState.background.getHeight(), 44);
            }
            if (this.tailSprite == null) {
                this.tailSprite = new AnimatedSprite(GameState.logo, GameState.logo.getWidth() / 2, GameState.logo.getHeight(), 43);
            }
            this.headSprite.x=0; this.headSprite.y=0;
            LevelScreen.viewport.insert(this.headSprite, LevelScreen.actorCount + LevelScreen.levelIndex);
            ++LevelScreen.levelIndex;
            LevelScreen.viewport.insert(this.tailSprite, LevelScreen.actorCount + LevelScreen.levelIndex);
            ++LevelScreen.levelIndex;
        }
        this.animFrame = -1;
    }

    public void update() {
        // The counters advance before dispatch, so the overlay frames set below alternate 0,1 from
        // the first tick after setState.
        this.animFrame = (this.animFrame + 1) % 2;
        this.poseFrame = (this.poseFrame + 1) % 5;
        this.animTick = (this.animTick + 1) % 20;
        switch (this.state) {
            // Status 0 parks the head overlay at 0,0; status 1 centres it on the actor.
            case 0:
                switch (this.status) {
                    case 0: this.headSprite.x = 0; this.headSprite.y = 0; this.poseFrame = 0; break;
                    case 1:
                        int x = this.currentSprite.centerX();
                        int y = this.currentSprite.centerY();
                        // The overlay is centred on the actor; placing it at 0,0 in status 0 parks
                        // it out of the way.
                        this.headSprite.x = x - this.headSprite.width / 2;
                        this.headSprite.y = y - this.headSprite.height / 2;
                        this.headSprite.setFrame(animFrame);
                        this.poseFrame = 0;
                        break;
                } break;
            // The sprite frame mirrors the status, 0 or 1.
            case 1:
                switch (this.status) {
                    case 0: this.currentSprite.setFrame(0); break;
                    case 1: this.currentSprite.setFrame(1); break;
                } break;
            case 2:
                switch (this.status) {
                    case 0: this.tailSprite.x = 0; this.tailSprite.y = 0; break;
                    case 1: int x = this.currentSprite.centerX();
                            // The tail overlay is centred 15 pixels above the actor's centre.
                            int y = this.currentSprite.centerY()-15;
                            this.tailSprite.x = x - this.tailSprite.width / 2;
                            this.tailSprite.y = y - this.tailSprite.height / 2;
                            this.tailSprite.setFrame(animFrame); break;
                        } break;
            // Status 2 walks only while nextWaypoint is above currentWaypoint. With loops 0 and
            // three pairs, reaching pair 2 wraps next to 0 and the actor stops there; with
            // looping, the reversal at the end also stops it.
            case 4:
                switch (this.status) { case 2:
                        if (this.nextWaypoint > this.currentWaypoint) advanceWaypoint(); }
                    break;
            // Status 1 follows the path every tick with no stopping rule.
            case 5:
                switch (this.status) { case 1:
                        advanceWaypoint();
                        break; }
                break;
            // Clearing hitBox makes findHit and findCollidingEntity skip this actor, and makes
            // distanceTo fall back to its sprite centre.
            case 6:
                switch (this.status) { case 1:
                        this.currentSprite.visible=false; this.hitBox=null; break; }
                break;
            case 7:
                switch (this.status) {
                    // State 7 acts only on ticks where tickB is 0; within reach of 75 of the
                    // target walker while carriedColor[0] is 1 or 2 it chases that actor, otherwise
                    // it follows its path or returns to its start.
                    case 0:case 1:case 2: if (LevelScreen.tickB == 0) {
                        // On level 43 the actor only follows its path and update returns at once.
                        if (GameState.currentScreen.levelId==43) {
                            advanceWaypoint(); return;}
                        if (distanceTo(LevelScreen.targetWalker) < 75 && (LevelScreen.carriedColor[0] == 1 || LevelScreen.carriedColor[0] == 2 || 0 == 1)) {
                            steerToward(LevelScreen.targetWalker);
                        } else {
                            // With only the start pair, moveTowardTarget walks the actor back
                            // toward its spawn point.
                            if (waypointCount <= 1) moveTowardTarget(); else advanceWaypoint();
                        }
                    } break;
                    // Status 4 needs targetSprite to be non-null. It copies the actor's position
                    // and puts targetSprite in the actor's viewport slot each tick.
                    case 4: this.targetSprite.x=this.currentSprite.x; this.targetSprite.y=this.currentSprite.y; LevelScreen.viewport.setAt(this.targetSprite, this.slot); break; }
                break;
            case 9:
                // Status 0 hides both overlays and arms timeout at 150 and countdown at 200 ticks.
                switch (this.status) { case 0: this.headSprite.x = 0; this.headSprite.y = 0;
                        this.tailSprite.x = 0; this.tailSprite.y = 0;
                        ((Sprite)this.headSprite).visible=false;
                        ((Sprite)this.tailSprite).visible=false;
                        this.timeout=150;
                        this.countdown=200;
                        break;
                    // findCollidingEntity returns a 1-based index with 0 for none, hence the -1
                    // when indexing actors.
                    case 1: int slot1 = this.findCollidingEntity(LevelScreen.dirX,LevelScreen.dirY);
                        if (slot1!=0&& LevelScreen.actors[slot1-1].state==2 ) {
                            if (LevelScreen.actors[slot1-1].status==1) { this.countdown=200; }// touching restores the countdown
                        }
                        int x = this.currentSprite.centerX();
                        int y = this.currentSprite.centerY();
                        this.tailSprite.x = x - this.tailSprite.width / 2;
                        this.tailSprite.y = y - this.tailSprite.height / 2;
                        this.tailSprite.setFrame(animFrame);
                        this.tailSprite.yOffset=this.currentSprite.height+1;
                        this.headSprite.x = 0; this.headSprite.y = 0;
                        ((Sprite)this.headSprite).visible=false;
                        ((Sprite)this.tailSprite).visible=true;
                        // When countdown reaches 0 the puzzle state is cleared; contact with a
                        // state-2 actor in status 1 resets it to 200.
                        --this.countdown;
                        // countdown keeps falling below 0, so carriedColor[0] is cleared again on
                        // every tick until contact restores it.
                        if (countdown<=0) { LevelScreen.carriedColor[0] = 0;  ((Sprite)this.tailSprite).visible=false; }
                        break;
                    case 2:
                        int slot2 = this.findCollidingEntity(LevelScreen.dirX,LevelScreen.dirY);
                        if (slot2!=0&& LevelScreen.actors[slot2-1].state==0 ) {
                            if (LevelScreen.actors[slot2-1].status==1) { this.timeout=150; }// touching restores the timeout
                        }
                        x = this.currentSprite.centerX();
                        y = this.currentSprite.centerY();
                        this.headSprite.x = x - this.headSprite.width / 2;
                        this.headSprite.y = y - this.headSprite.height / 2;
                        this.headSprite.setFrame(animFrame);
                        this.headSprite.yOffset=this.currentSprite.height+1;
                        this.tailSprite.x = 0; this.tailSprite.y = 0;
                        ((Sprite)this.headSprite).visible=true;
                        ((Sprite)this.tailSprite).visible=false;
                        // As with countdown: 150 ticks unless renewed by contact with a state-0
                        // actor in status 1.
                        --this.timeout;
                        if (timeout<=0) { LevelScreen.carriedColor[0] = 0; ((Sprite)this.headSprite).visible=false; }
                        break; } break;
            case 20:
                // The tail overlay flashes for six ticks, then the actor becomes a kind 7
                // actor in state 200 using the cursor image and the type-15 hitbox.
                switch (this.status) { case 1: if (this.spawnCount < 6) {
                        int x = this.currentSprite.centerX();
                        int y = this.currentSprite.centerY();
                        this.tailSprite.x = x - this.tailSprite.width / 2;
                        this.tailSprite.y = y - this.tailSprite.height / 2;
                        // During the first six ticks the tail overlay flashes through frames 0 and
                        // 1 from spawnCount.
                        this.tailSprite.setFrame(this.spawnCount % 2); }
                    ++this.spawnCount;
                    // update returns early on every tick but the sixth; after that state 200 has
                    // no case, so this block runs once.
                    if (this.spawnCount != 6) return;
                    this.kind = 7; this.state = 200;
                    this.hitBox=hitBoxFor(15);
                    int x = this.currentSprite.centerX();
                    int y = this.currentSprite.centerY();
                    // The cursor image is used whole as one frame, centred where the old sprite's
                    // centre was, and replaces the actor's viewport entry.
                    this.trailSprite = new AnimatedSprite(GameState.cursorImage, GameState.cursorImage.getWidth(), GameState.cursorImage.getHeight(), 15);
                    this.trailSprite.x = x - this.trailSprite.width / 2;
                    this.trailSprite.y = y - this.trailSprite.height / 2;
                    this.currentSprite = this.trailSprite;
                    LevelScreen.viewport.setAt(this.currentSprite, this.slot);
                    this.tailSprite.x = 0; this.tailSprite.y = 0;
                    break; } break;
        }
    }


    /**
     * With more than one pair it aims the path at the start pair and lets advanceWaypoint walk the
     * leg. Otherwise it steps straight toward waypoints[0..1].
     */
    public void moveTowardTarget() {
        if (this.waypointCount > 1) {
            this.nextWaypoint = 0;
            this.advanceWaypoint();
            return;
        }

        int x1 = this.currentSprite.x;
        int y1 = this.currentSprite.y;
        int x2 = this.waypoints[0];
        int y2 = this.waypoints[1];

        // Because the signs come from the current position, the test below passes only when both
        // coordinates equal the target exactly.
        int stepX = BitmapFont.sign(x2 - x1);
        int stepY = BitmapFont.sign(y2 - y1);

        // reached target
        if (x1 * stepX >= x2 * stepX &&
                y1 * stepY >= y2 * stepY) {
            return;
        }

        this.face(stepX, stepY);
        this.moveBy(stepX, stepY);
    }


    /**
     * Direction signs come from the leg between the current and next waypoints. Arrival is judged
     * one fixed step ahead (2 on x, 1 on y), whatever xFactor is.
     */
    public void advanceWaypoint() {
        if (this.waypointCount <= 1) return;

        int wx1 = this.waypoints[currentWaypoint * 2];
        int wy1 = this.waypoints[currentWaypoint * 2 + 1];
        int wx2 = this.waypoints[nextWaypoint * 2];
        int wy2 = this.waypoints[nextWaypoint * 2 + 1];

        int stepX = BitmapFont.sign(wx2 - wx1);
        int stepY = BitmapFont.sign(wy2 - wy1);

        // reached next waypoint
        if ((currentSprite.x + 2 * stepX) * stepX >= wx2 * stepX &&
                (currentSprite.y + 1 * stepY) * stepY >= wy2 * stepY) {
            // Only kinds outside 3..6 snap exactly onto the waypoint on arrival.
            if (kind < 3 || kind > 6) {
                this.currentSprite.x = this.waypoints[this.nextWaypoint * 2];
                this.currentSprite.y = this.waypoints[this.nextWaypoint * 2 + 1];
            }
            this.currentWaypoint = this.nextWaypoint;
            this.nextWaypoint += this.waypointStep;
            // With loops 0 the step stays +1 and the index wraps to 0. Otherwise the path
            // ping-pongs: with pairs 0..2, next 3 turns the step to -1 and next to 1, and next -1
            // turns it back to +1.
            if (this.loops == 0) { if (this.nextWaypoint >= this.waypointCount) this.nextWaypoint = 0; }
            else { if (this.nextWaypoint >= this.waypointCount || this.nextWaypoint<0) {
                this.waypointStep = -this.waypointStep;
                this.nextWaypoint = this.currentWaypoint + this.waypointStep;
            } }
        } else {
            // move toward next waypoint
            stepX = BitmapFont.sign(wx2 - this.currentSprite.x);
            stepY = BitmapFont.sign(wy2 - this.currentSprite.y);

            this.face(stepX, stepY);
            this.moveBy(stepX, stepY);
        }
    }

    /**
     * Kinds 1 and 2 never move here. Others take one step toward the other actor's x centre and
     * toward a point 15 above its bottom edge, measured from their own centre.
     */
    public void steerToward(Walker other) {
        if (kind == 2 || kind == 1) {
            return;
        }
        int stepX = BitmapFont.sign(other.currentSprite.centerX() - this.currentSprite.centerX());
        int stepY = BitmapFont.sign((other.currentSprite.y+other.currentSprite.height-15) - (this.currentSprite.centerY()));
        this.face(stepX, stepY);
        this.moveBy(stepX, stepY);
    }

    /**
     * dx and dy hold the other's and this actor's x, x3 and y3 their y. With a hitBox the point is
     * x + hitBox[2] and the y midway between hitBox[3] and hitBox[7]; without one, or when the
     * other has typeId 30, the sprite centre is used. The absolute gaps go to
     * BitmapFont.approxHypot.
     */
    public int distanceTo(Walker other) {
        int dx = other.hitBox==null?other.currentSprite.centerX():other.currentSprite.x+other.hitBox[2];
        int dy = hitBox==null?currentSprite.centerX():currentSprite.x+hitBox[2];
        int x3 = other.hitBox==null?other.currentSprite.centerY():other.currentSprite.y+other.hitBox[3]+(other.hitBox[7]-other.hitBox[3])/2;
        int y3 = hitBox==null?currentSprite.centerY():currentSprite.y+hitBox[3]+(hitBox[7]-hitBox[3])/2;
        if (other.typeId==30) {
            dx = other.currentSprite.centerX();
            x3 = other.currentSprite.centerY();
        }
        int y1 = Math.abs(dx - dy);
        int y2 = Math.abs(x3 - y3);
        return BitmapFont.approxHypot(y1, y2);
    }

    public void face(int stepX, int stepY) {
        this.turnCounter = (this.turnCounter + 1) % 4;
        // Direction index 0..3 with bit 0 for leftward and bit 1 for upward; a zero step counts as
        // right or down.
        int dir = ((stepX < 0 ? 1 : 0) + ((stepY < 0) ? 2 : 0));

        // Kind 0 with four frames only faces left or right: dir 1 or 3 gives base 1, showing frame
        // 2 on turnCounter 0 and frame 3 otherwise.
        if (kind == 0 && directionCount == 4) {
            int base = dir > 1 ?dir-2:dir;
            int offset = turnCounter == 0 ?  turnCounter :  (1);
            this.currentSprite.setFrame(base * 2 + offset);
        }
        else if (directionCount == 1) {
            currentSprite.setFrame(0);
        } else if (directionCount ==4) {
            currentSprite.setFrame(dir);
        } else if (directionCount ==2) {// two-frame sprites keep their frame
        } else {
            // Frame-per-direction block. With directionCount 8 there are 2 frames per direction,
            // so dir 3 shows 6,7. With 12 there are 3, and turnCounter 0..3 gives offsets 0,1,0,2,
            // so dir 2 shows 6,7,6,8.
            int animindex;
            if (directionCount%8 == 0) {
                animindex = (turnCounter) % (directionCount/4);
            } else {
                animindex = (turnCounter) % 2 + (turnCounter == 3 ? 1 : 0);
            }
            this.currentSprite.setFrame(dir * (directionCount/4) + animindex);
        }

    }


    /**
     * Records the unit step and moves by it times xFactor and yFactor, for example 6 by 3 pixels
     * for kind 0.
     */
    public void moveBy(int stepX, int stepY) {
        this.deltaX = stepX;
        this.deltaY = stepY;
        this.currentSprite.x += this.xFactor * stepX;
        this.currentSprite.y += this.yFactor * stepY;
    }


    public void render() {

        // The view is placed so the actor's centre is in the middle of the viewport.
        int screenX = currentSprite.centerX() - LevelScreen.viewport.viewWidth / 2;
        int screenY = currentSprite.centerY() - LevelScreen.viewport.viewHeight/2;

        if (knockedBack) {
            // The timer counts down by the frame time in ms. Once it reaches 0 the blend stops and
            // the view goes straight to the actor-centred position.
            knockbackTimer -= GameCanvas.frameDeltaMs;
            if (knockbackTimer > 0) {
                screenX = interpolateKnockback(screenX, LevelScreen.viewport.cameraX);
                screenY = interpolateKnockback(screenY, LevelScreen.viewport.cameraY);
            } else {
                knockedBack = false;
            }
        }

        LevelScreen.viewport.setViewPosition(screenX, screenY);
    }

    /**
     * Puts the view the fraction knockbackTimer/knockbackLength of the way from trackedPos back to
     * screenPos. For example, camera 100, actor 60 and timer 500 of 1000 give 100 - 40*500/1000 =
     * 80.
     */
    public int interpolateKnockback(int screenPos, int trackedPos) {
        if (trackedPos > screenPos) {
            return trackedPos - (trackedPos - screenPos) * knockbackTimer / knockbackLength;
        }
        return trackedPos + (screenPos - trackedPos) * knockbackTimer / knockbackLength;
    }



    // returns the 1-based index of a nearby actor with kind 3..6 blocking the step, or 0
    public int findHit(int dirX, int dirY) {
        // -1 means nothing found; the result adds 1 so that 0 can signal none.
        int slot=-1;
        int x1, y1, x2, y2;
        int[] dir = new int[8];

        // The probe moves by a fixed 2 by 1 step, not by xFactor and yFactor.
        int dx = (dirX * 2);
        int dy = (dirY * 1);

        int d = ((dirX < 0 ? 1 : 0) + ((dirY < 0) ? 2 : 0));

        // Probe box for this direction, shifted by one step from the sprite centre.
        x1 = hitboxOffsets[d * 4 + 0] + currentSprite.centerX() + dx;
        y1 = hitboxOffsets[d * 4 + 1] + currentSprite.centerY() + dy;
        x2 = hitboxOffsets[d * 4 + 2] + currentSprite.centerX() + dx;
        y2 = hitboxOffsets[d * 4 + 3] + currentSprite.centerY() + dy;

        for (int i = 0; i < LevelScreen.actorCount; ++i) {
            Walker entity = LevelScreen.actors[i];
            if (entity!=this&&entity.hitBox!=null) {
                // The other actor's four corner points in absolute coordinates, as (dir[0],dir[1])
                // to (dir[6],dir[7]).
                dir[0] = entity.currentSprite.x + entity.hitBox[0]; dir[1] = entity.currentSprite.y + entity.hitBox[1]; dir[2] = entity.currentSprite.x + entity.hitBox[2]; dir[3] = entity.currentSprite.y + entity.hitBox[3];
                dir[4] = entity.currentSprite.x + entity.hitBox[4]; dir[5] = entity.currentSprite.y + entity.hitBox[5]; dir[6] = entity.currentSprite.x + entity.hitBox[6]; dir[7] = entity.currentSprite.y + entity.hitBox[7];
                // A blocker must lie in the step direction, be within 25 and have kind 3..6.
                if (!((dirX < 0 ? dir[0] : dir[4]) * dirX >= x2 * dirX &&
                        (dirY < 0 ? dir[3] : dir[7]) * dirY >= y1 * dirY) ||
                        distanceTo(entity) > 25 || entity.kind<3 || entity.kind>6) {
                } else {
                    // The first qualifying actor in LevelScreen.actors order wins.
                    slot = i;
                    break;
            }
            }
        }
        if (slot==-1) { return 0; } else { return slot+1; }
    }

    // returns the 1-based index of a nearby actor whose box passes all four edge tests against the moved hitbox, or 0
    public int findCollidingEntity(int dirX, int dirY) {
        int slot=-1;
        int x1, y1, x2, y2;
        int[] dir = new int[8];

        int dx = (dirX * 2);
        int dy = (dirY * 1);

        int d = ((dirX < 0 ? 1 : 0) + ((dirY < 0) ? 2 : 0));

        x1 = hitboxOffsets[d * 4 + 0] + currentSprite.centerX() + dx;
        y1 = hitboxOffsets[d * 4 + 1] + currentSprite.centerY() + dy;
        x2 = hitboxOffsets[d * 4 + 2] + currentSprite.centerX() + dx;
        y2 = hitboxOffsets[d * 4 + 3] + currentSprite.centerY() + dy;

        for (int i = 0; i < LevelScreen.actorCount; ++i) {
            Walker entity = LevelScreen.actors[i];
            // Only actors with a hitBox whose origin is within 80 on x and 120 on y are examined.
            if (entity!=this&&entity.hitBox!=null&&Math.abs(currentSprite.x-entity.currentSprite.x)<80&& Math.abs(currentSprite.y-entity.currentSprite.y)<120) {
                dir[0] = entity.currentSprite.x + entity.hitBox[0]; dir[1] = entity.currentSprite.y + entity.hitBox[1]; dir[2] = entity.currentSprite.x + entity.hitBox[2]; dir[3] = entity.currentSprite.y + entity.hitBox[3];
                dir[4] = entity.currentSprite.x + entity.hitBox[4]; dir[5] = entity.currentSprite.y + entity.hitBox[5]; dir[6] = entity.currentSprite.x + entity.hitBox[6]; dir[7] = entity.currentSprite.y + entity.hitBox[7];
                int signat0 = 0;
                // Edges run from corner c/2 to the next corner, and %8 wraps the last edge back to
                // corner 0.
                for (int c = 0; c < 8; c+=2) {
                    int x4=  dir[(c+3)%8] - dir[c+1];
                    int x3=  dir[(c+2)%8] - dir[c];
                    // A vertical edge in any examined box ends the whole search with 0, not only
                    // that edge.
                    if (x3==0) return 0;
                    // side is +1 for the first two edges and -1 for the last two, flipping which
                    // side of the line counts.
                    int side = 1-2*(c/4);
                    // y5 is where the edge's line crosses x = 0, computed with integer division.
                    // y6 and y4 are the line's y at x1+dx and x2+dx, where x1 and x2 already
                    // include one dx.
                    int y5 = -(  x4*dir[c]-x3*dir[c+1])/x3;
                    int y6 = (x1+dx)*x4/x3 + y5;
                    int y4 = (x2+dx)*x4/x3 + y5;
                    if (y1*side > y6*side || y2*side > y4*side) {
                        ++signat0;
                    }
                }
                // signat0 counts edges where either probe corner is past the line; all four are
                // needed to match.
                if (signat0==4) { slot=i; break; }
            }
        }
        if (slot==-1) { return 0; } else { return slot+1; }
    }

    /**
     * Returns terrain flags for the tile under the probe box after one scaled step, read from a
     * tile record in GameCanvas.primaryBuffer. The record holds a count byte, then that many
     * 4-byte edges relative to the tile, then two flag bytes per edge.
     */
    public int getBlockFlags(int stepX, int stepY) {
        int dx2 = this.xFactor * stepX;
        int dy2 = this.yFactor * stepY;
        int dir = (stepX < 0 ? 1 : 0) + ((stepY < 0) ? 2 : 0);
        byte[] buffer = GameCanvas.primaryBuffer;
        int x5, y5, x2, y2, x4, y4;
        // The step offset is doubled unless moving up. For example, xFactor 2 and stepX 1 shift x
        // by 4 when stepY >= 0, and by 2 when stepY < 0.
        x5=hitboxOffsets[dir*4+0]+currentSprite.centerX()+dx2*(stepY<0?1:2); y5=hitboxOffsets[dir*4+1]+currentSprite.centerY()+dy2*(stepY<0?1:2);
        x2=hitboxOffsets[dir*4+2]+currentSprite.centerX()+dx2*(stepY<0?1:2); y2=hitboxOffsets[dir*4+3]+currentSprite.centerY()+dy2*(stepY<0?1:2);
        // The tile column comes from the first probe corner's x and the row from the second
        // corner's y, both divided by GameState.animSpeed.
        x4 = x5/GameState.animSpeed;
        y4 = y2/GameState.animSpeed;

        // The tile value minus 1 indexes a table of shorts in the buffer, giving the offset of
        // this tile's record.
        int terrainData = LevelScreen.tileGrid.getTile(x4, y4) - 1;
        int offset = BitmapFont.readShort(buffer, 184 + terrainData * 2);
        int x0 = 1058 + offset;
        byte b = buffer[x0];

        int[] quad = new int[4];
        int flags = 0, acc1 = 0, acc2 = 0;
        // A record with no edges returns its next byte as the flags directly.
        if (b==0) { return acc1|buffer[1058 + offset + 1]; }
        for (int i = 0; i < b; ++i) {
            for (int c = 0; c < 4; ++c) {
                quad[c] = buffer[1058 + offset + 1 + (4 * i) + c];
            }
            // Edge endpoints are moved from tile-relative to absolute coordinates.
            quad[0] += x4*GameState.animSpeed; quad[1] += y4*GameState.animSpeed; quad[2] += x4*GameState.animSpeed; quad[3] += y4*GameState.animSpeed;
            int x4444 =  quad[3] - quad[1];
            int x333 =  ( quad[2] - quad[0]);
            int side = BitmapFont.sign(x4444*x333);
            // A vertical edge has no slope to test against, so it is skipped.
            if (x333==0) continue;
            int intercept = -(  x4444*quad[0]-x333*quad[1])/x333;
            int edgeY1 = x5*x4444/x333 + intercept;
            int edgeY2 = x2*x4444/x333 + intercept;
            // For each probe corner, being past the edge's line ORs in the edge's first flag byte
            // into acc1; otherwise its second flag byte goes into acc2.
            if (y5*side > edgeY1*side) acc1 |= buffer[1058 + offset + 1 + (4 * b) + (i*2)];
            else acc2 |= buffer[1058 + offset + 1 + (4 * b) + (i*2)+1];
            if (y2*side > edgeY2*side) acc1 |= buffer[1058 + offset + 1 + (4 * b) + (i*2)];
            else acc2 |= buffer[1058 + offset + 1 + (4 * b) + (i*2)+1];
            // For tile index 14 the method returns acc1 at the first edge where no second-byte
            // bits were gathered, and otherwise clears both accumulators each edge, so it ends
            // with 0. Other tiles OR flags over all edges.
            if (acc2 == 0 && terrainData==14) return acc1;
            if (terrainData==14) {acc1=acc2=0;}
            flags = acc1|acc2;
        }
        return flags;
    }
}
