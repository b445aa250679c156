/*
 * Moves actors whose coordinates are fixed-point numbers with 14 fractional bits (16384 is one
 * unit), and resolves their contacts over a frame. simulate asks findEarliestCollision for the
 * earliest contact and moves every player to that moment with advance and decelerate. It then
 * passes the pair to GameCanvas.handleCollision and to one response chosen by the second actor's
 * category, and trims a small sorted buffer of pending contacts so that only the actors just
 * involved are searched again. The constructor links each actor into a static list chosen by its
 * category. update drives animation, screen placement and camera zoom.
 */
package MDP2;

/**
 * An in-game actor with fixed-point (14 fractional bits) movement,
 * together with the collision system that moves all actors.
 */
class Actor {

    /**
     * Category codes are single bits. The collision dispatch switches on the exact value, so each
     * actor carries one code.
     */
    static final int TYPE_PLAYER          = 1;
    static final int TYPE_ENEMY           = 2;
    static final int TYPE_PROJECTILE      = 8;
    static final int TYPE_BUMPER          = 16;
    static final int TYPE_EDGE_A          = 32;
    static final int TYPE_EDGE_B          = 64;
    static final int TYPE_OBSTACLE_BLOCK  = 128;
    static final int TYPE_OBSTACLE_PYLON  = 256;
    static final int TYPE_BOMB_ENTITY     = 512;

    /**
     * POINTS is the number of segment obstacles in GLOBAL_POINTS. BUFFER_SIZE is the capacity of
     * the sorted contact buffer, and simulate also uses it as the countdown length after an
     * overflow.
     */
    static final int POINTS      = 24;
    static final int BUFFER_SIZE = 7;

    /**
     * Used as a bit index (1 << id) in bufferMask, so players must have distinct ids below 32 for
     * the partial re-search to tell them apart.
     */
    int id;
    Actor linked;
    static int counter;
    boolean done;
    /**
     * A copy constructor and copyFrom carry this value over, so a shadow keeps the same pace as
     * its actor.
     */
    int pace = 3;
    public boolean active;
    /**
     * Speed saved by actAsObstacle just before an actor is captured. updateApproach compares it
     * with two thresholds to pick the ending animation.
     */
    public int prevSpeed;
    int category;
    Actor next;
    Actor shadow;
    Effect effect;
    Sprite animation;
    int posX;
    int posY;
    /**
     * Animation state, which is also passed to animation.setSequence. Its meaning depends on the
     * branch of update: idle 5 to 8, rolling 0, capture endings 1 to 3, fuse 6/7, or camera steps
     * for the bomb entity.
     */
    int state;
    int phase;
    int screenX;
    int screenY;
    boolean waiting;
    int base;
    /**
     * Unit direction of travel, with the magnitude kept apart in speed. The response methods scale
     * it by speed to get a velocity and divide it back again afterwards; it stays a zero vector
     * once speed reaches 0.
     */
    int[] moveDir;
    int speed;
    boolean chasing;
    boolean marked;
    /**
     * Displacement for the current step, filled in by advance from moveDir, speed and dt and added
     * to the position by decelerate.
     */
    int[] velocity;
    /**
     * Extra push that decays over time. decelerate shrinks it and folds what is left into moveDir
     * and speed.
     */
    int[] bounceVec;
    /**
     * Sideways factor that applyRecoil uses once on the next wall hit and then clears.
     */
    int recoil;
    /**
     * Fuse time left. While it is positive, advance moves the actor at a third of normal speed,
     * and the contact search does not test it against other players.
     */
    int countdown;
    int countdownBase;
    Actor target;
    int[] cornerA;
    int[] cornerB;
    /**
     * Set after a position changes, meaning velocity is stale. findEarliestCollision calls advance
     * and clears the flag before it uses the velocity.
     */
    boolean dirty;
    int[] centerPos;
    boolean visible;

    /**
     * Bit set of actors found moving, chasing or fused during the contact search. It shifts one
     * bit per list position, starting at bit 1, and bits are only ever added here.
     */
    static int ownerMask;
    static Actor entityList;
    static Actor shadowList;
    static Actor projectileList;
    static Actor gunList;
    static Actor enemyList;
    /**
     * The static list heads for blocks and pylons start as sentinel actors. For a block, the
     * constructor has already pushed it onto blockList before this assignment stores the same
     * object.
     */
    static Actor blockList = new Actor(TYPE_OBSTACLE_BLOCK);
    static Actor pylonList = new Actor(TYPE_OBSTACLE_PYLON);
    /**
     * The pair of the latest earliest contact, shared between findEarliestCollision, simulate and
     * stepToCollision. The second actor's category selects the response.
     */
    static Actor toiCurrent;
    static Actor toiPair1;
    /**
     * Segment obstacles, each read through cornerA, cornerB (the end points) and centerPos (the
     * normal). They are grouped into obstacleMask bits 0 to 11.
     */
    static Actor[] GLOBAL_POINTS = new Actor[POINTS];
    static Actor[] LINES = new Actor[0];
    static Actor[] LINES64 = new Actor[0];
    /**
     * Vertex obstacles, tested as circles. Entry i maps to obstacleMask bit 12 + i, and
     * updateObstacleMask reads the positions of entries 0 to 5 as region boundaries.
     */
    static Actor[] LINES128 = new Actor[12];
    /**
     * 24-bit mask that updateObstacleMask recomputes for each moving actor, choosing which
     * obstacle groups findEarliestCollision tests.
     */
    static int obstacleMask;
    /**
     * Pending contact times in ascending order, with the matching pair in toiPairs at the same
     * index. Only the first toiNum entries are valid.
     */
    static int[] toiTimes = new int[BUFFER_SIZE];
    static Actor[][] toiPairs = new Actor[BUFFER_SIZE][2];
    /**
     * -1 asks for a full search of every pair. Any other value holds bit 1 << id for each actor
     * whose contacts must be searched again after the last resolution.
     */
    static int bufferMask;
    static int toiNum;
    /**
     * -1 when idle. addToi sets it to BUFFER_SIZE on the first overflow, and simulate counts it
     * down once per handled contact. At zero it discards the buffer, because contacts that were
     * dropped may now be due.
     */
    static int frameCounter;

    /**
     * Runs once per frame outside a contact. Players update animation and screen position, the
     * actor with id 66 eases a pointer onto the active sprite, and the bomb entity category steers
     * the zoom.
     */
    public void update() {
        if (this == GameCanvas.bombSprite && countdown > 0) {
            int flag = 1;
        }

        if (category == TYPE_PLAYER) {
            // While the bomb sprite's fuse runs, the sequence is 6 for the first part (countdown
            // above twice countdownBase), 7 for the middle, and 6 again for the last part. For
            // example, with base 100, a countdown of 250 gives 6, 150 gives 7 and 50 gives 6.
            if (countdown > 0 && this == GameCanvas.bombSprite) {
                active = true;

                if (phase == 1) {
                    phase = 2;
                }

                if (countdown > countdownBase << 1) {
                    state = 6;
                    animation.setSequence(6);
                } else if (countdown > countdownBase) {
                    state = 7;
                    animation.setSequence(7);
                } else {
                    state = 6;
                    animation.setSequence(6);
                }

                // The unlock needs the bomb sprite within 7 units of targetSprite, with neither of
                // them chasing. 802816 is 7 squared in the 14-bit format.
                if (GameCanvas.currentMode == 550
                        && GameCanvas.answerCounts[GameCanvas.activePlayer] == -1
                        && !chasing && !GameCanvas.targetSprite.chasing
                        && (GameCanvas.gameMode3 == 0 || GameCanvas.gameMode3 == 0)) {
                    int[] vec = new int[2];
                    vec[0] = posX - GameCanvas.targetSprite.posX;
                    vec[1] = posY - GameCanvas.targetSprite.posY;
                    if (FixedMath.vecLengthSq(vec) < 802816) {
                        GameCanvas.unlockAchievement(4);
                    }
                }
            } else if (chasing) {
                if (!done) {
                    updateApproach();
                }
            } else if (speed == 0 && bounceVec[0] == 0 && bounceVec[1] == 0) {
                if (state == 0) {
                    state = id > 8 ? (FixedMath.nextRandom() & 3) + 5 : 5;
                    animation.setSequence(state);
                } else if (this == GameCanvas.bombSprite && state != 5) {
                    state = 5;
                }
            } else if (state != 0) {
                state = 0;
                animation.setSequence(0);
            }

            // World units become pixels by dropping the fraction. Y is subtracted from BTL_CY, so
            // world Y grows upward on screen.
            screenX = GameCanvas.BTL_CX + (posX >> 14);
            screenY = GameCanvas.BTL_CY - (posY >> 14);

            if (animation != null) {
                animation.setPosition(GameCanvas.BTL_CX + (posX >> 14),
                        GameCanvas.BTL_CY - (posY >> 14) - 1);
            }
        } else if (id == 66) {
            switch (state) {
                case 0: {
                    // Moves a third of the remaining pixel distance each frame. Integer division
                    // reaches 0 once fewer than 3 pixels are left, which triggers the snap. For
                    // example, 10 pixels away moves 3, 2, 1, 1 and 1, then snaps with 2 left.
                    int dX = (GameCanvas.BTL_CX + (GameCanvas.activeSprite.posX >> 14) - screenX) / 3;
                    int dY = (GameCanvas.BTL_CY - (GameCanvas.activeSprite.posY >> 14) - screenY) / 3;

                    screenX += dX;
                    screenY += dY;

                    if (dX == 0 && dY == 0) {
                        screenX = GameCanvas.BTL_CX + (GameCanvas.activeSprite.posX >> 14);
                        screenY = GameCanvas.BTL_CY - (GameCanvas.activeSprite.posY >> 14);
                        state = 1;
                    }
                    break;
                }
                case 1:
                    if (!GameCanvas.aimLocked) {
                        // Pulls the active sprite a third of the way toward its cornerA each
                        // frame. dY is measured in screen space, so it is negated before going
                        // back to world Y.
                        int dX = (GameCanvas.BTL_CX + (GameCanvas.activeSprite.cornerA[0] >> 14) - screenX) / 3;
                        int dY = (GameCanvas.BTL_CY - (GameCanvas.activeSprite.cornerA[1] >> 14) - screenY) / 3;

                        GameCanvas.activeSprite.setPosition(
                                GameCanvas.activeSprite.posX + (dX << 14),
                                GameCanvas.activeSprite.posY + (-dY << 14));

                        if (GameCanvas.activeSprite != null) {
                            screenX = GameCanvas.BTL_CX + (GameCanvas.activeSprite.posX >> 14);
                            screenY = GameCanvas.BTL_CY - (GameCanvas.activeSprite.posY >> 14);
                        }

                        // When the step rounds to zero, the sprite is placed exactly on cornerA
                        // and aimLocked stops further pulling. From then on only the screen
                        // position follows.
                        if (dX == 0 && dY == 0) {
                            GameCanvas.activeSprite.setPosition(
                                    GameCanvas.activeSprite.cornerA[0],
                                    GameCanvas.activeSprite.cornerA[1]);
                            GameCanvas.aimLocked = true;
                        }
                        break;
                    }
                    screenX = GameCanvas.BTL_CX + (GameCanvas.activeSprite.posX >> 14);
                    screenY = GameCanvas.BTL_CY - (GameCanvas.activeSprite.posY >> 14);
                    break;
                default:
                    break;
            }
        } else if (category == TYPE_BOMB_ENTITY) {
            switch (state) {
                case 3:
                    GameCanvas.zoomLevel += 32768;
                    break;
                case 4:
                    // Zoom falls quickly, faster when aimDone is set, and never goes below 57344
                    // (3.5 units). State 8 uses the same floor.
                    GameCanvas.zoomLevel -= GameCanvas.aimDone ? 1966080 : 294912;
                    if (GameCanvas.zoomLevel < 57344) {
                        GameCanvas.zoomLevel = 57344;
                    }
                    break;
                case 5:
                    // Zoom follows the shot power, starting from 131072 (8 units) when power is 0.
                    GameCanvas.zoomLevel = GameCanvas.power * 20 + 131072;
                    break;
                case 8:
                    GameCanvas.zoomLevel -= 65536;
                    if (GameCanvas.zoomLevel < 57344) {
                        GameCanvas.zoomLevel = 57344;
                    }
                    break;
                case 9:
                    GameCanvas.zoomLevel += 65536;
                    break;
                case 10:
                    // Counts the shot timer down by the frame time. When it runs out or gameMode
                    // drops to 0, the mode is cleared, counter is reset and the state becomes 11.
                    GameCanvas.shotTimer -= GameCanvas.frameTime;
                    if (GameCanvas.shotTimer > 0 && GameCanvas.gameMode > 0) {
                        break;
                    }
                    GameCanvas.gameMode = 0;
                    counter = 0;
                    state = 11;
                    break;
                default:
                    break;
            }

            // Places this actor zoomLevel units behind the bomb sprite, on the side opposite
            // aimPoint. States 10 and 11 leave the screen position alone.
            if (state != 10 && state != 11) {
                int[] bVec = FixedMath.copyVec(GameCanvas.aimPoint);
                FixedMath.normalizeVec(bVec);
                FixedMath.scaleVec(bVec, -GameCanvas.zoomLevel);

                screenX = GameCanvas.BTL_CX + ((GameCanvas.bombSprite.posX + bVec[0]) >> 14);
                screenY = GameCanvas.BTL_CY - ((GameCanvas.bombSprite.posY + bVec[1]) >> 14);
            }
        }
    }

    /**
     * Pulls a captured actor toward its target each frame, then plays one ending sequence and
     * marks the actor done when that sequence finishes. Leaving for the menu skips the rest and
     * hides the actor.
     */
    void updateApproach() {
        if (GameCanvas.backToMenu) {
            done = true;
            setVisible(false);
            return;
        }

        if (state != 3 && state != 2 && state != 1) {
            if (target != null && !isNearTarget()) {
                int dx = target.posX - posX;
                int dy = target.posY - posY;

                // Halves the gap each call until isNearTarget holds, so the approach slows
                // geometrically rather than at a fixed speed.
                posX += dx >> 1;
                posY += dy >> 1;
            } else {
                // pick the end animation from the speed the actor had when caught
                int newState = 2;
                // 0x3C0000 is 240 units and 0x168000 is 90 units. For example, a capture at 100
                // units picks sequence 1.
                if (prevSpeed > 0x3C0000) {
                    newState = 3;
                } else if (prevSpeed > 0x168000) {
                    newState = 1;
                }

                state = newState;
                if (animation != null) {
                    animation.setSequence(newState);
                }
            }
        } else if (!done && animation.isSequenceDone()) {
            done = true;
            waiting = false;
        }
    }

    /**
     * True when within 2.5 units of the target, since 102400 is 2.5 squared in the 14-bit format.
     * It reads target without a null check, so callers must have one.
     */
    boolean isNearTarget() {
        int[] vec = new int[2];
        vec[0] = target.posX - posX;
        vec[1] = target.posY - posY;
        return FixedMath.vecLengthSq(vec) < 102400;
    }

    /**
     * Allocates only the vectors that the category's code paths use, and pushes the actor onto the
     * head of its list, so each list runs newest first. Every player also gets a shadow copy on
     * shadowList that saveShadows refreshes.
     */
    Actor(int category) {
        this.category = category;
        switch (this.category) {
            case TYPE_PLAYER:
                moveDir = FixedMath.makeVec2(0, 0);
                velocity = new int[2];
                bounceVec = new int[2];
                cornerA = new int[2];
                cornerB = new int[2];

                next = entityList;
                entityList = this;

                shadow = new Actor(this);
                shadow.next = shadowList;
                shadowList = shadow;
                break;
            case TYPE_ENEMY:
                cornerA = new int[2];

                next = enemyList;
                enemyList = this;
                break;
            case TYPE_PROJECTILE:
                cornerA = new int[2];
                cornerB = new int[2];
                centerPos = new int[2];
                moveDir = FixedMath.makeVec2(0, 0);

                next = projectileList;
                projectileList = this;
                break;
            case TYPE_BUMPER:
                next = gunList;
                gunList = this;
                break;
            case TYPE_OBSTACLE_BLOCK:
                next = blockList;
                blockList = this;
                break;
            case TYPE_BOMB_ENTITY:
                cornerA = new int[2];
                cornerB = new int[2];
                break;
            default:
                break;
        }

        // base still holds its default 0 here, so every new actor starts with id 0.
        id = base;
    }

    /**
     * Builds a detached copy (shadow) that gets its own copies of the vectors through copyVec. It
     * does not copy id, base, animation, effect or next, and it joins no list.
     */
    Actor(Actor other) {
        state = other.state;
        phase = other.phase;

        screenX = other.screenX;
        screenY = other.screenY;

        linked = other.linked;
        done = other.done;
        pace = other.pace;
        category = other.category;
        posX = other.posX;
        posY = other.posY;
        chasing = other.chasing;
        countdown = other.countdown;
        countdownBase = other.countdownBase;
        recoil = other.recoil;
        target = other.target;

        visible = other.visible;

        speed = other.speed;

        if (other.moveDir != null) {
            moveDir = FixedMath.copyVec(other.moveDir);
        }
        if (other.velocity != null) {
            velocity = FixedMath.copyVec(other.velocity);
        }
        if (other.bounceVec != null) {
            bounceVec = FixedMath.copyVec(other.bounceVec);
        }
        if (other.cornerA != null) {
            cornerA = FixedMath.copyVec(other.cornerA);
        }
        if (other.cornerB != null) {
            cornerB = FixedMath.copyVec(other.cornerB);
        }
        if (other.centerPos != null) {
            centerPos = FixedMath.copyVec(other.centerPos);
        }
    }

    /**
     * Drops references recursively. Releasing through next walks the rest of the list, so calling
     * this on a list head releases every later actor, and a target is released together with the
     * list that follows it.
     */
    void release() {
        if (next != null) {
            next.release();
            next = null;
        }

        if (shadow != null) {
            shadow.release();
            shadow = null;
        }

        if (effect != null) {
            effect.releaseBuffers();
            effect = null;
        }

        animation = null;

        moveDir = null;
        velocity = null;
        bounceVec = null;

        if (target != null) {
            target.release();
            target = null;
        }

        cornerA = null;
        cornerB = null;
        centerPos = null;
    }

    /**
     * Refreshes an existing copy in place. For players it writes into the receiver's own moveDir,
     * velocity and bounceVec arrays, so those must already exist, as they do for a shadow built by
     * the copy constructor from a player.
     */
    void copyFrom(Actor other) {
        state = other.state;
        phase = other.phase;

        screenX = other.screenX;
        screenY = other.screenY;

        base = other.base;
        waiting = other.waiting;

        state = other.state;
        phase = other.phase;

        base = other.base;
        id = other.id;

        if (other.animation != null) {
            // A missing animation is created once with the source's owner, and its fields are then
            // copied one by one so the frame timing matches.
            if (animation == null) {
                animation = new Sprite(other.animation.owner, 0, 0);
            }

            animation.x = other.animation.x;
            animation.y = other.animation.y;
            animation.prevX = other.animation.prevX;
            animation.prevY = other.animation.prevY;
            animation.offsetX = other.animation.offsetX;
            animation.offsetY = other.animation.offsetY;
            animation.flags = other.animation.flags;
            animation.animSpeed = other.animation.animSpeed;
            animation.sequence = other.animation.sequence;
            animation.frame = other.animation.frame;
            animation.frameTimer = other.animation.frameTimer;
            animation.firstFrame = other.animation.firstFrame;
            animation.frameCount = other.animation.frameCount;
            animation.direction = other.animation.direction;
            animation.loopCount = other.animation.loopCount;
        }

        linked = other.linked;
        done = other.done;
        pace = other.pace;

        visible = other.visible;

        category = other.category;
        posX = other.posX;
        posY = other.posY;

        switch (category) {
            case TYPE_PLAYER:
                speed = other.speed;

                moveDir[0] = other.moveDir[0];
                moveDir[1] = other.moveDir[1];

                chasing = other.chasing;
                countdown = other.countdown;
                countdownBase = other.countdownBase;
                recoil = other.recoil;
                target = other.target;

                velocity[0] = other.velocity[0];
                velocity[1] = other.velocity[1];

                bounceVec[0] = other.bounceVec[0];
                bounceVec[1] = other.bounceVec[1];
                break;
            default:
                break;
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Turns direction and speed into this step's displacement: moveDir times speed, then scaled by
     * dt/1024. For example, direction (16384, 0), speed 491520 (30 units) and dt 64 give a
     * velocity of (30720, 0), which is 1.875 units.
     */
    void advance(int dt) {
        if (countdown == 0) {
            velocity[0] = (int) ((long) moveDir[0] * speed >> 14) * dt >> 10;
            velocity[1] = (int) ((long) moveDir[1] * speed >> 14) * dt >> 10;
        } else {
            // The fuse ends within this step. Because countdown is already 0 here, timeToEnemy
            // runs its dt == 0 overlap test between the bomb sprite and each enemy.
            if (countdown <= dt) {
                countdown = 0;
                countdownBase = 0;
                target = null;

                for (Actor e = enemyList; e != null; e = e.next) {
                    if (timeToEnemy(countdown, GameCanvas.bombSprite, e) == 0) {
                        GameCanvas.handleCollision(GameCanvas.bombSprite, e);
                        actAsObstacle(GameCanvas.bombSprite, e);
                        chasing = true;
                        break;
                    }
                }

                // With no capture, a bomb whose 3.5-unit extent reaches past the X range 180224 to
                // 1703936, or the negated Y range 196608 to 3096576, stops and is handled against
                // blockList. Otherwise it is handled against pylonList and its speed is halved.
                if (!chasing && (posX - 57344 <= 180224 || posX + 57344 >= 1703936
                        || -posY - 57344 <= 196608 || -posY + 57344 >= 3096576)) {
                    speed = 0;
                    GameCanvas.handleCollision(GameCanvas.bombSprite, blockList);
                    chasing = true;
                } else if (!chasing) {
                    GameCanvas.handleCollision(GameCanvas.bombSprite, pylonList);
                    speed >>= 1;
                }
            } else {
                countdown -= dt;
            }

            // A fused actor moves at a third of the displacement computed in the no-fuse branch.
            velocity[0] = (int) ((long) moveDir[0] * speed >> 14) / 3 * dt >> 10;
            velocity[1] = (int) ((long) moveDir[1] * speed >> 14) / 3 * dt >> 10;
        }
    }

    /**
     * Applies the displacement computed by advance, then applies friction and bounce decay for the
     * same dt. advance must run first for the same interval, or the position uses a stale
     * velocity.
     */
    void decelerate(int dt) {
        posX += velocity[0];
        posY += velocity[1];

        // vPS is dt/1024 in the 14-bit format. For example, dt 64 gives 1024, which is 0.0625.
        int vPS = dt << 14 >> 10;

        if (speed != 0) {
            // Friction removes 14 units of speed per 1024 time units. Below 1 unit the actor stops
            // completely and its velocity is cleared.
            speed -= (int) (229376L * vPS >> 14);
            if (speed < 16384) {
                speed = 0;
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }

        if (bounceVec[0] != 0 || bounceVec[1] != 0) {
            int dira = FixedMath.vecLength(bounceVec);

            if (dira != 0) {
                int[] dirVec = new int[2];
                dirVec[0] = -bounceVec[0];
                dirVec[1] = -bounceVec[1];
                FixedMath.divVec(dirVec, dira);

                // The bounce shrinks along its own direction by 144 units per 1024 time units. It
                // is zeroed rather than reversed when the drag exceeds its length.
                int drag = (int) (2359296L * vPS >> 14);

                FixedMath.scaleVec(dirVec, drag);

                if (drag > dira) {
                    bounceVec[0] = 0;
                    bounceVec[1] = 0;
                } else {
                    FixedMath.addVec(bounceVec, dirVec);
                }
            } else {
                bounceVec[0] = 0;
                bounceVec[1] = 0;
            }

            // Adds the remaining bounce, scaled by this step's time, to the moving velocity, then
            // splits the sum back into a unit moveDir and speed. The bounce therefore bends the
            // course instead of being stored separately.
            int[] bounceTmp = new int[2];
            bounceTmp[0] = bounceVec[0];
            bounceTmp[1] = bounceVec[1];
            FixedMath.scaleVec(bounceTmp, vPS);

            FixedMath.scaleVec(moveDir, speed);

            FixedMath.addVec(moveDir, bounceTmp);
            speed = FixedMath.vecLength(moveDir);
            if (speed != 0) {
                FixedMath.divVec(moveDir, speed);
            }
        }
    }

    /**
     * Simulates a whole frame for every player in entityList.
     */
    static void step(int dt) {
        simulate(entityList, dt);
    }

    /**
     * Empties the contact buffer and asks the next search to check all pairs.
     */
    static void resetToiBuffer() {
        bufferMask = -1;
        toiNum = 0;
        frameCounter = -1;
    }

    /**
     * Consumes the frame in slices ending at contacts. Each pass moves every player to the
     * earliest buffered contact, resolves it and subtracts its time from left. When no contact is
     * due within left, it moves everyone to the end of the frame, runs update and stops.
     */
    static void simulate(Actor players, int dt) {
        int left = dt;

        resetToiBuffer();

        while (left > 0) {
            // Searches with the remaining time. Actors marked dirty first get a velocity for that
            // whole span, and contact times come back in the same units as left.
            findEarliestCollision(players, left, true, true, true);

            int toi = toiTimes[0];
            toiCurrent = toiPairs[0][0];
            toiPair1 = toiPairs[0][1];
            // An empty buffer holds MAX_VALUE in position 0, or a stale entry, so toiNum must be
            // checked as well as the time.
            boolean toiOccurs = toiNum > 0 && toi <= left;

            for (Actor z = players; z != null; z = z.next) {
                // update runs only on the final slice, so per-frame animation happens once per
                // frame however many contacts occur.
                if (toiOccurs) {
                    z.advance(toi);
                    z.decelerate(toi);
                } else {
                    z.decelerate(left);
                    z.update();
                }
                z.dirty = true;
            }

            if (!toiOccurs) {
                break;
            }

            GameCanvas.handleCollision(toiCurrent, toiPair1);

            switch (toiPair1.category) {
                case TYPE_PLAYER:
                    resolveCollision(toiCurrent, toiPair1);
                    break;
                case TYPE_ENEMY:
                    actAsObstacle(toiCurrent, toiPair1);
                    break;
                case TYPE_PROJECTILE:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                case TYPE_BUMPER:
                    applyBounce(toiCurrent, toiPair1);
                    break;
                case TYPE_EDGE_A:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                case TYPE_EDGE_B:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                default:
                    break;
            }

            // After a buffer overflow, the buffer is trusted for BUFFER_SIZE contacts and then
            // rebuilt with a full search.
            if (frameCounter != -1 && --frameCounter == 0) {
                resetToiBuffer();
                left -= toi;
            } else {
                // only the actors of the handled collision need to be tested again
                bufferMask = 1 << toiPairs[0][0].id;
                if (toiPairs[0][1].category == TYPE_PLAYER) {
                    bufferMask |= 1 << toiPairs[0][1].id;
                }

                Actor here = toiPairs[0][0];
                Actor there = toiPairs[0][1];

                // Compacts the buffer. It skips the handled entry at index 0, drops entries whose
                // second actor is the handled first actor, and drops entries involving the second
                // actor when it is a player. Kept times are shifted down by toi so they stay
                // relative to the new start, and freed slots are set to MAX_VALUE.
                int read = 0;
                int writeMax = toiNum;
                int write = 0;

                while (write < writeMax) {
                    read++;

                    while (read < writeMax && (toiPairs[read][1] == here
                            || there.category == TYPE_PLAYER
                            && (toiPairs[read][0] == there || toiPairs[read][1] == there))) {
                        read++;
                        toiNum--;
                    }

                    if (read != writeMax) {
                        toiTimes[write] = toiTimes[read] - toi;

                        toiPairs[write][0] = toiPairs[read][0];
                        toiPairs[write][1] = toiPairs[read][1];

                        write++;
                    } else {
                        for (; write < writeMax; write++) {
                            toiTimes[write] = Integer.MAX_VALUE;
                        }
                        break;
                    }
                }

                // Accounts for the handled entry itself. Each skipped stale entry was already
                // subtracted inside the loop.
                toiNum--;

                left -= toi;
            }
        }
    }

    /**
     * Starts with all 24 obstacle bits (16777215 is 0xFFFFFF) and clears groups that lie behind
     * the actor. For each axis the choice depends on the sign of moveDir and on where the actor's
     * 3.5-unit extent sits against vertex positions in LINES128.
     */
    static void updateObstacleMask(Actor player) {
        obstacleMask = 16777215;

        int wRight = player.posX + 57344;
        int wLeft  = player.posX - 57344;
        int wUp    = player.posY + 57344;
        int wDown  = player.posY - 57344;

        if (player.moveDir[0] < 0) {
            obstacleMask &= wRight < LINES128[1].posX ? 16260728 : 16776831;
        } else {
            obstacleMask &= wLeft > LINES128[0].posX ? 517063 : 16774143;
        }

        if (player.moveDir[1] < 0) {
            if (wUp < LINES128[4].posY) {
                obstacleMask &= 0x1e070c;
            } else if (wUp < LINES128[3].posY) {
                obstacleMask &= 0x3f071e;
            } else if (wUp < LINES128[2].posY) {
                obstacleMask &= 0x7f8f9e;
            } else {
                obstacleMask &= 0xffffbf;
            }
        } else if (wDown > LINES128[3].posY) {
            obstacleMask &= 0x8078e1;
        } else if (wDown > LINES128[4].posY) {
            obstacleMask &= 0xc0f8f3;
        } else if (wDown > LINES128[5].posY) {
            obstacleMask &= 0xe1fdf3;
        } else {
            obstacleMask &= 0xfffdff;
        }
    }

    /**
     * Inserts a contact into the ascending buffer by shifting later entries up. When the buffer is
     * full, a time no earlier than the last entry is dropped, otherwise the last entry is pushed
     * out, and the first such overflow starts frameCounter.
     */
    static void addToi(int t, Actor z, Actor p) {
        int i = toiNum - 1;

        if (toiNum == BUFFER_SIZE) {
            if (frameCounter == -1) {
                frameCounter = BUFFER_SIZE;
            }
            // Equal times are not inserted ahead of existing ones, so among equal contacts the one
            // added first stays in front.
            if (t >= toiTimes[i]) {
                return;
            }
            i--;
        }

        while (i >= 0 && t < toiTimes[i]) {
            toiTimes[i + 1] = toiTimes[i];

            toiPairs[i + 1][0] = toiPairs[i][0];
            toiPairs[i + 1][1] = toiPairs[i][1];

            i--;
        }

        i++;
        toiTimes[i] = t;
        toiPairs[i][0] = z;
        toiPairs[i][1] = p;

        if (toiNum < BUFFER_SIZE) {
            toiNum++;
        }
    }

    /**
     * Finds the earliest contact of each actor z within dt. Other players are tested by swept
     * bounding boxes and timeToActor, and enemies, segments and vertices only when z moves. With
     * autoAddTois set, each actor's earliest contact is added to the buffer. Without it, the
     * search returns as soon as any contact at time 0 is found.
     */
    static int findEarliestCollision(Actor players, int dt, boolean restrict, boolean business, boolean autoAddTois) {
        int earliest = Integer.MAX_VALUE;
        int ownerFlag = 1;

        for (Actor z = players; z != null; z = z.next) {
            ownerFlag <<= 1;

            if (restrict && z.dirty) {
                z.advance(dt);
                z.dirty = false;
            }

            // Adds the previous actor's earliest contact before this actor starts, so each actor
            // adds at most one contact. The last actor's contact is added after the loop.
            if (autoAddTois && earliest != Integer.MAX_VALUE) {
                addToi(earliest, toiCurrent, toiPair1);
                earliest = Integer.MAX_VALUE;
            }

            // With a partial search, only actors named in bufferMask are searched as z. A full
            // search uses -1, which lets every actor through.
            if (!autoAddTois || (bufferMask & 1 << z.id) != 0) {
                if (z.chasing) {
                    if (!z.done) {
                        ownerMask |= ownerFlag;
                    }
                } else if (z.countdown > 0) {
                    ownerMask |= ownerFlag;
                } else {
                    boolean zMoving = z.speed != 0 || z.bounceVec[0] != 0 || z.bounceVec[1] != 0;
                    if (zMoving) {
                        ownerMask |= ownerFlag;
                    }

                    // bounds of the path swept during this step
                    int zMaxX = z.velocity[0] > 0 ? z.posX + z.velocity[0] : z.posX;
                    int zMinX = z.velocity[0] > 0 ? z.posX : z.posX + z.velocity[0];
                    int zMaxY = z.velocity[1] > 0 ? z.posY + z.velocity[1] : z.posY;
                    int zMinY = z.velocity[1] > 0 ? z.posY : z.posY + z.velocity[1];

                    Actor p;
                    // In a partial search, p must scan the whole list, because earlier actors may
                    // pair with z. In a full search, starting from z.next tests each unordered
                    // pair once.
                    if (autoAddTois && bufferMask != -1) {
                        p = players;
                    } else {
                        p = z.next;
                    }

                    for (; p != null; p = p.next) {
                        // Two actors that are both in bufferMask are tested only when z has the
                        // larger id, so the pair is not tested twice. Pairs with an actor outside
                        // the mask are always tested.
                        if (!autoAddTois || bufferMask == -1 || z.id > p.id || (bufferMask & 1 << p.id) == 0) {
                            if (restrict && p.dirty) {
                                p.advance(dt);
                                p.dirty = false;
                            }

                            boolean pMoving = p.speed != 0 || p.bounceVec[0] != 0 || p.bounceVec[1] != 0;

                            // Skips chasing or fused partners and pairs where neither moves. In
                            // mode three it also requires both axis offsets to be at most 425984
                            // (26 units).
                            if (!p.chasing && p != z && p.countdown <= 0
                                    && (pMoving || zMoving)
                                    && (!GameCanvas.modeThreeStarted
                                        || FixedMath.abs(z.posY - p.posY) <= 425984
                                        && FixedMath.abs(z.posX - p.posX) <= 425984)) {
                                int pMaxX = p.velocity[0] > 0 ? p.posX + p.velocity[0] : p.posX;
                                int pMinX = p.velocity[0] > 0 ? p.posX : p.posX + p.velocity[0];
                                int pMaxY = p.velocity[1] > 0 ? p.posY + p.velocity[1] : p.posY;
                                int pMinY = p.velocity[1] > 0 ? p.posY : p.posY + p.velocity[1];

                                if (zMaxX + 57344 >= pMinX - 57344 && pMaxX + 57344 >= zMinX - 57344
                                        && zMaxY + 57344 >= pMinY - 57344 && pMaxY + 57344 >= zMinY - 57344) {
                                    int t = timeToActor(dt, z, p);

                                    if (t < Integer.MAX_VALUE) {
                                        if (t < earliest) {
                                            earliest = t;
                                            toiCurrent = z;
                                            toiPair1 = p;
                                        }

                                        if (earliest == 0 && !autoAddTois) {
                                            return earliest;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Once any actor has no player contact, business stays true for every later
                    // actor in this call, enabling the static tests for them.
                    if (earliest == Integer.MAX_VALUE) {
                        business = true;
                    }

                    // When firstRun is set, an actor inside the box from 606208 to 1277952 in X
                    // and 622592 to 2670592 in negated Y skips the static tests.
                    if (zMoving && business
                            && (!GameCanvas.firstRun || -z.posY <= 622592 || -z.posY >= 2670592
                                || z.posX <= 606208 || z.posX >= 1277952)) {

                        // against enemies
                        for (Actor e = enemyList; e != null; e = e.next) {
                            if ((!GameCanvas.modeThreeStarted
                                    || FixedMath.abs(z.posY - e.posY) <= 425984
                                    && FixedMath.abs(z.posX - e.posX) <= 425984)
                                    && zMaxX + 57344 >= e.posX - 98304 && e.posX + 98304 >= zMinX - 57344
                                    && zMaxY + 57344 >= e.posY - 98304 && e.posY + 98304 >= zMinY - 57344) {
                                int t = timeToEnemy(dt, z, e);

                                if (t < Integer.MAX_VALUE) {
                                    if (t < earliest) {
                                        earliest = t;
                                        toiCurrent = z;
                                        toiPair1 = e;
                                    }

                                    if (earliest == 0 && !autoAddTois) {
                                        return earliest;
                                    }
                                }
                            }
                        }

                        updateObstacleMask(z);

                        // against GLOBAL_POINTS (segments)
                        int iGroup = -1;
                        for (int i = 0; i < POINTS; i++) {
                            if (iGroup >= 6 || i % 3 == 0) {
                                iGroup++;
                            }

                            if ((obstacleMask & 1 << iGroup) != 0) {
                                Actor o = GLOBAL_POINTS[i];

                                // && binds tighter than ||, so in mode three a segment passes when
                                // both its ends are near z in Y, or when both are near z in X.
                                if (!GameCanvas.modeThreeStarted
                                        || FixedMath.abs(z.posY - o.cornerA[1]) <= 425984
                                        && FixedMath.abs(z.posY - o.cornerB[1]) <= 425984
                                        || FixedMath.abs(z.posX - o.cornerA[0]) <= 425984
                                        && FixedMath.abs(z.posX - o.cornerB[0]) <= 425984) {
                                    int oMaxX = o.cornerA[0] > o.cornerB[0] ? o.cornerA[0] : o.cornerB[0];
                                    int oMinX = o.cornerA[0] > o.cornerB[0] ? o.cornerB[0] : o.cornerA[0];
                                    int oMaxY = o.cornerA[1] > o.cornerB[1] ? o.cornerA[1] : o.cornerB[1];
                                    int oMinY = o.cornerA[1] > o.cornerB[1] ? o.cornerB[1] : o.cornerA[1];

                                    if (zMaxX + 57344 >= oMinX && oMaxX >= zMinX - 57344
                                            && zMaxY + 57344 >= oMinY && oMaxY >= zMinY - 57344) {
                                        int t = timeToBlock(dt, z, o);

                                        if (t < Integer.MAX_VALUE) {
                                            if (t < earliest) {
                                                earliest = t;
                                                toiCurrent = z;
                                                toiPair1 = o;
                                            }

                                            if (earliest == 0 && !autoAddTois) {
                                                return earliest;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // against vertices
                        for (int i = 0, iLine = 12; i < 12; i++, iLine++) {
                            if ((obstacleMask & 1 << iLine) != 0) {
                                Actor l = LINES128[i];

                                if ((!GameCanvas.modeThreeStarted
                                        || FixedMath.abs(z.posY - l.posY) <= 425984
                                        && FixedMath.abs(z.posX - l.posX) <= 425984)
                                        && zMaxX + 57344 >= l.posX && l.posX >= zMinX - 57344
                                        && zMaxY + 57344 >= l.posY && l.posY >= zMinY - 57344) {
                                    int t = timeToVertex(dt, z, l);

                                    if (t < Integer.MAX_VALUE) {
                                        if (t < earliest) {
                                            earliest = t;
                                            toiCurrent = z;
                                            toiPair1 = l;
                                        }

                                        if (earliest == 0 && !autoAddTois) {
                                            return earliest;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (autoAddTois && earliest != Integer.MAX_VALUE) {
            addToi(earliest, toiCurrent, toiPair1);
        }

        return earliest;
    }

    /**
     * Swept contact of two discs whose centres meet at 7 units. Along the relative velocity, reach
     * is the distance travelled before touching, and toi = dt·reach/length. For example, an offset
     * of (20, 0), relative velocity (16, 0) and dt 64 give proj 20, q 0, reach 13 and toi 52.
     */
    static int timeToActor(int dt, Actor z, Actor p) {
        int toi = Integer.MAX_VALUE;

        int[] dist = new int[2];
        dist[0] = p.posX - z.posX;
        dist[1] = p.posY - z.posY;
        int rSq = FixedMath.vecLengthSq(dist);

        // With dt 0 this is only an overlap test, returning 0 when the centres are closer than 7
        // units. isOverlapping uses it that way.
        if (dt == 0) {
            if (rSq < 802816) {
                toi = 0;
            }
        } else {
            int[] dv = new int[2];
            dv[0] = z.velocity[0];
            dv[1] = z.velocity[1];
            FixedMath.subVec(dv, p.velocity);
            int dv2 = FixedMath.vecLengthSq(dv);

            // Pairs that are separating, or moving side by side, never get a contact.
            if (FixedMath.dotVec(dv, dist) > 0) {
                int[] n1 = new int[2];
                n1[0] = dv[0];
                n1[1] = dv[1];

                int length = FixedMath.sqrtFixed(dv2);
                FixedMath.divVec(n1, length);

                int proj = FixedMath.dotVec(n1, dist);

                if (proj > 0) {
                    // q is the squared distance between the path and the other centre at closest
                    // approach. A contact exists only if this is within 7 squared.
                    int q = rSq - (int) ((long) proj * proj >> 14);
                    if (q <= 802816) {
                        int reach = proj - FixedMath.sqrtFixed(802816 - q);
                        if (reach <= length) {
                            toi = dt * (int) (((long) reach << 28) / length >> 14) >> 14;
                            // A negative reach means the discs already overlap. This reports time
                            // 1 rather than a time in the past.
                            if (toi < 0) {
                                toi = 1;
                            }
                        }
                    }
                }
            }
        }

        return toi;
    }

    /**
     * Clears active. A resting actor then scans the other players, in mode three only those within
     * 26 units per axis, and gets a 30-unit push away from each resting one. A later push
     * overwrites an earlier one, and meeting a moving player ends the scan while keeping any push
     * already given.
     */
    static void nudgeIfResting(Actor z) {
        z.active = false;

        if (z.speed == 0 && z.bounceVec[0] == 0 && z.bounceVec[1] == 0) {
            for (Actor p = entityList; p != null; p = p.next) {
                if (p != z && (!GameCanvas.modeThreeStarted
                        || FixedMath.abs(p.posY - z.posY) <= 425984
                        && FixedMath.abs(p.posX - z.posX) <= 425984)) {
                    if (p.speed != 0) {
                        return;
                    }
                    int[] dir = new int[2];
                    dir[0] = -(p.posX - z.posX);
                    dir[1] = -(p.posY - z.posY);

                    FixedMath.normalizeVec(dir);

                    FixedMath.setVec(z.moveDir, dir);
                    z.speed = 491520;
                }
            }
        }
    }

    /**
     * Equal-mass elastic exchange. Both directions are scaled into velocities, the difference of
     * their components along the line between centres is swapped, and the results are split back
     * into a unit direction and speed.
     */
    static void resolveCollision(Actor p1, Actor p2) {
        FixedMath.scaleVec(p1.moveDir, p1.speed);
        FixedMath.scaleVec(p2.moveDir, p2.speed);

        int[] v1 = p1.moveDir;
        int[] v2 = p2.moveDir;

        int[] line = new int[2];
        line[0] = p2.posX - p1.posX;
        line[1] = p2.posY - p1.posY;

        FixedMath.normalizeVec(line);

        // exchange the velocity components along the line between the centres
        FixedMath.scaleVec(line, FixedMath.dotVec(line, v1) - FixedMath.dotVec(line, v2));

        FixedMath.subVec(v1, line);
        FixedMath.addVec(v2, line);

        // Damping keeps 15360/16384, which is 0.9375, of each resulting velocity.
        if (GameCanvas.dampCollisions) {
            FixedMath.scaleVec(v1, 15360);
            FixedMath.scaleVec(v2, 15360);
        }

        p1.speed = FixedMath.vecLength(v1);
        if (p1.speed != 0) {
            FixedMath.divVec(v1, p1.speed);
        }
        p2.speed = FixedMath.vecLength(v2);
        if (p2.speed != 0) {
            FixedMath.divVec(v2, p2.speed);
        }

        // The actor that was hit may be at rest after the exchange, and the nudge then pushes it
        // away from the other resting players.
        nudgeIfResting(p1);
        nudgeIfResting(p2);
    }

    /**
     * Starts a capture. The actor heads toward o with a speed of about 0.35 times the distance
     * (5734/16384), its bounce is cleared, and chasing hands control to updateApproach.
     */
    static void actAsObstacle(Actor z, Actor o) {
        z.prevSpeed = z.speed;

        z.moveDir[0] = (int) ((o.posX - z.posX) * 5734L >> 14);
        z.moveDir[1] = (int) ((o.posY - z.posY) * 5734L >> 14);
        z.speed = FixedMath.vecLength(z.moveDir);
        if (z.speed != 0) {
            FixedMath.divVec(z.moveDir, z.speed);
        }

        z.bounceVec[0] = 0;
        z.bounceVec[1] = 0;

        z.target = o;

        z.chasing = true;
    }

    /**
     * Uses the obstacle's centerPos as the segment normal passed to timeToSegment.
     */
    static int timeToBlock(int dt, Actor z, Actor o) {
        return timeToSegment(dt, z, o.cornerA, o.cornerB, o.centerPos);
    }

    /**
     * Treats the vertex as a fixed circle of radius 3.5 units (200704 is 3.5 squared) and sweeps
     * only z's velocity against it. The fresh v0 array is handed over because the solver
     * overwrites it.
     */
    static int timeToVertex(int dt, Actor z, Actor v) {
        int[] z0 = new int[2];
        int[] v0 = new int[2];

        z0[0] = z.posX;
        z0[1] = z.posY;
        v0[0] = v.posX;
        v0[1] = v.posY;

        return solveTimeToCircle(z0, v0, z.velocity, dt, 57344, 200704);
    }

    /**
     * Reflects the velocity on the segment normal, adds recoil times the perpendicular of the
     * reflected velocity, then scales by damp. Damp is 1 minus half the share of speed along the
     * normal. For example, a head-on hit, where vProjB equals speed, keeps 8192, which is half the
     * speed.
     */
    static void applyRecoil(Actor p, Actor l) {
        if (p.speed == 0) {
            return;
        }

        int[] vec = new int[2];
        int[] normal = new int[2];

        // moveDir is scaled in place into a velocity, and v refers to the same array. Every later
        // step changes p.moveDir directly until the final division restores a unit direction.
        FixedMath.scaleVec(p.moveDir, p.speed);

        int[] v = p.moveDir;

        vec[0] = l.moveDir[0];
        vec[1] = l.moveDir[1];
        normal[0] = l.centerPos[0];
        normal[1] = l.centerPos[1];

        int vProjB = FixedMath.dotVec(v, normal);

        int damp = 16384 - (int) ((int) (((long) vProjB << 28) / p.speed >> 14) * 8192L >> 14);

        // reflect the velocity on the segment's normal
        FixedMath.scaleVec(normal, -(vProjB << 1));

        FixedMath.addVec(v, normal);

        vec[0] = v[0];
        vec[1] = v[1];

        FixedMath.perpVec(vec);

        FixedMath.scaleVec(vec, p.recoil);

        FixedMath.addVec(v, vec);

        p.recoil = 0;

        FixedMath.scaleVec(v, damp);
        p.speed = FixedMath.vecLength(v);
        if (p.speed != 0) {
            FixedMath.divVec(v, p.speed);
        }
    }

    /**
     * Reflects the velocity on the line from the actor to the bumper's position and applies the
     * same half-loss rule as applyRecoil. The damping uses the approach component measured before
     * the reflection.
     */
    static void applyBounce(Actor p, Actor l) {
        if (p.speed == 0) {
            return;
        }

        int[] v = new int[2];
        v[0] = l.posX - p.posX;
        v[1] = l.posY - p.posY;

        FixedMath.normalizeVec(v);

        FixedMath.scaleVec(p.moveDir, p.speed);

        int proj = FixedMath.dotVec(v, p.moveDir);

        FixedMath.scaleVec(v, -(proj << 1));

        FixedMath.addVec(p.moveDir, v);

        int damp = 16384 - (int) ((int) (((long) proj << 28) / p.speed >> 14) * 8192L >> 14);

        FixedMath.scaleVec(p.moveDir, damp);
        p.speed = FixedMath.vecLength(p.moveDir);
        if (p.speed != 0) {
            FixedMath.divVec(p.moveDir, p.speed);
        }
    }

    /**
     * Sweeps a disc of radius 3.5 units against the segment with ends v1 and v2. The normal n must
     * point from the actor toward the segment. For example, an approach speed along n of 16384
     * against a gap of 8192 gives t 8192, which is half the step, and with dt 64 the result is 32.
     */
    static int timeToSegment(int dt, Actor z, int[] v1, int[] v2, int[] norm) {
        int toi = Integer.MAX_VALUE;

        // If the segment is vertical or horizontal at whole-unit precision and the actor is within
        // 2 units of its line on that axis, the method reports an immediate contact.
        if (v1[0] >> 14 == v2[0] >> 14 && FixedMath.abs((v1[0] >> 14) - (z.posX >> 14)) < 2) {
            return 1;
        }

        if (v1[1] >> 14 == v2[1] >> 14 && FixedMath.abs((v1[1] >> 14) - (z.posY >> 14)) < 2) {
            return 1;
        }

        int[] n = new int[2];
        n[0] = norm[0];
        n[1] = norm[1];

        int[] u = new int[2];
        u[0] = z.velocity[0];
        u[1] = z.velocity[1];

        int nDotu = FixedMath.dotVec(n, u);

        // Only motion toward the segment along n can hit it.
        if (nDotu <= 0) {
            return toi;
        }

        int[] dp = new int[2];
        dp[0] = v1[0] - z.posX;
        dp[1] = v1[1] - z.posY;

        // d0 is the gap between the disc's edge and the segment's line. A step whose approach
        // along n is shorter than the gap cannot reach it.
        int d0 = FixedMath.dotVec(n, dp) - 57344;

        if (nDotu < d0) {
            return toi;
        }

        int t = (int) (((long) d0 << 28) / nDotu >> 14);

        if (t < 0) {
            return toi;
        }

        FixedMath.scaleVec(u, t);

        int[] p = new int[2];
        p[0] = z.posX + u[0];
        p[1] = z.posY + u[1];

        // The contact point is the disc's edge point facing the segment at time t. It must lie
        // strictly between the ends on at least one axis, so a hit exactly on an end point is left
        // to the vertex test.
        FixedMath.scaleVec(n, 57344);
        FixedMath.addVec(p, n);

        // the contact point must lie between the segment's ends
        if ((v1[0] < v2[0] ? v1[0] < p[0] && p[0] < v2[0] : v2[0] < p[0] && p[0] < v1[0])
                || (v1[1] < v2[1] ? v1[1] < p[1] && p[1] < v2[1] : v2[1] < p[1] && p[1] < v1[1])) {
            toi = dt * t >> 14;

            if (toi < 0) {
                toi = 1;
            }
        }

        return toi;
    }

    /**
     * Same sweep as timeToActor, but the enemy is taken as fixed, only z's velocity is used, and
     * the contact distance is 6 units (589824 is 36 in the 14-bit format).
     */
    static int timeToEnemy(int dt, Actor z, Actor p) {
        int toi = Integer.MAX_VALUE;

        int[] dist = new int[2];
        dist[0] = p.posX - z.posX;
        dist[1] = p.posY - z.posY;
        int rSq = FixedMath.vecLengthSq(dist);

        if (dt == 0) {
            if (rSq < 589824) {
                toi = 0;
            }
        } else {
            int[] dv = z.velocity;
            int dv2 = FixedMath.vecLengthSq(dv);

            // quick rejection based on distances
            if (rSq - 589824 <= dv2) {
                int[] n1 = new int[2];
                n1[0] = dv[0];
                n1[1] = dv[1];

                int length = FixedMath.sqrtFixed(dv2);
                FixedMath.divVec(n1, length);

                int proj = FixedMath.dotVec(n1, dist);

                if (proj > 0) {
                    int q = rSq - (int) ((long) proj * proj >> 14);
                    if (q <= 589824) {
                        int reach = proj - FixedMath.sqrtFixed(589824 - q);
                        if (reach <= length) {
                            toi = dt * (int) (((long) reach << 28) / length >> 14) >> 14;
                            if (toi < 0) {
                                toi = 1;
                            }
                        }
                    }
                }
            }
        }

        return toi;
    }

    /**
     * Generic sweep of a moving point against a fixed circle, with radiusSq in the 14-bit format.
     * c is the caller's v array itself, so v is overwritten with the offset from u. A proj of
     * exactly 0 is still allowed here.
     */
    static int solveTimeToCircle(int[] u, int[] v, int[] vel, int dt, int radius, int radiusSq) {
        int toi = Integer.MAX_VALUE;

        int[] c = v;

        FixedMath.subVec(c, u);

        int dv2 = FixedMath.vecLengthSq(vel);
        int cs = FixedMath.vecLengthSq(c);

        if (cs - radiusSq <= dv2) {
            int[] n = new int[2];
            n[0] = vel[0];
            n[1] = vel[1];

            int length = FixedMath.sqrtFixed(dv2);
            FixedMath.divVec(n, length);

            int proj = FixedMath.dotVec(n, c);

            if (proj >= 0) {
                int q = cs - (int) ((long) proj * proj >> 14);
                if (q <= radiusSq) {
                    int reach = proj - FixedMath.sqrtFixed(radiusSq - q);
                    if (reach <= length) {
                        toi = dt * (int) (((long) reach << 28) / length >> 14) >> 14;
                        if (toi < 0) {
                            toi = 1;
                        }
                    }
                }
            }
        }

        return toi;
    }

    /**
     * Reports whether p sits on top of another player that is not chasing, using the zero-time
     * overlap test.
     */
    static boolean isOverlapping(Actor p) {
        for (Actor pOther = entityList; pOther != null; pOther = pOther.next) {
            if (pOther != p && !pOther.chasing && timeToActor(0, p, pOther) == 0) {
                return true;
            }
        }

        for (Actor e = enemyList; e != null; e = e.next) {
            if (e != p && timeToEnemy(0, p, e) == 0) {
            }
        }

        return false;
    }

    /**
     * Snapshots every player into its shadow in place, through copyFrom.
     */
    static void saveShadows() {
        for (Actor p = entityList; p != null; p = p.next) {
            p.shadow.copyFrom(p);
        }
    }

    /**
     * Single search and resolution with no buffer. It returns t minus the time of the first
     * contact. When none is found within t, the result is negative and the actors simply move for
     * the whole of t.
     */
    static int stepToCollision(Actor z, int t, boolean checkStatic) {
        int left = t;

        // With autoAddTois false, the search stops at the first zero-time contact, and checkStatic
        // decides from the start whether obstacles are tested.
        int express = findEarliestCollision(z, left, true, checkStatic, false);

        left -= express;

        if (left < 0) {
            // left + express equals t, so the actors decelerate over the whole span without
            // resolving anything.
            for (Actor pActor = z; pActor != null; pActor = pActor.next) {
                pActor.decelerate(left + express);
                pActor.dirty = true;
            }
        } else {
            for (Actor pActor = z; pActor != null; pActor = pActor.next) {
                pActor.advance(express);
                pActor.decelerate(express);
                pActor.dirty = true;
            }

            GameCanvas.handleCollision(toiCurrent, toiPair1);

            switch (toiPair1.category) {
                case TYPE_PLAYER:
                    resolveCollision(toiCurrent, toiPair1);
                    break;
                case TYPE_ENEMY:
                    actAsObstacle(toiCurrent, toiPair1);
                    break;
                case TYPE_PROJECTILE:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                case TYPE_BUMPER:
                    applyBounce(toiCurrent, toiPair1);
                    break;
                case TYPE_EDGE_A:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                case TYPE_EDGE_B:
                    applyRecoil(toiCurrent, toiPair1);
                    break;
                default:
                    break;
            }
        }

        return left;
    }

    /**
     * Evaluates a motion with an acceleration of 3.5 units (0x38000) from initial speed u over
     * distance s. disc is the square root of u² plus 2·a·s (32768 is 2). The larger root of the
     * time equation is used unless it is negative, and the result is 0 when both roots are
     * negative.
     */
    static int solveSpeed(int u, int s) {
        int a = 0x00038000;
        int disc = FixedMath.sqrtFixed((int) ((long) u * u >> 14) + (int) ((int) ((long) a * s >> 14) * 32768L >> 14));

        int time = (int) (((long) (-u + disc) << 28) / a >> 14);
        int time2 = (int) (((long) (-u - disc) << 28) / a >> 14);

        if (time < 0 && time2 < 0) {
            return 0;
        }

        if (time < 0) {
            time = time2;
        }

        // The chosen time is shifted right by 8 before multiplying by a, so the added term is
        // a·time/256 rather than a·time.
        return u + (int) ((long) (time >> 8) * a >> 14);
    }
}
