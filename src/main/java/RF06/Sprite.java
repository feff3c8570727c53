package RF06;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Base class for every sprite in the scene.  Owns the per-sprite
// animation/physics state; the static fields hold things that only
// need one copy (named sprites, the predicted flight path of
// mainPlayer, the ghost trail and other tick-to-tick globals).
public class Sprite {
  // Updated in load(): total sprite records parsed from the scene file.
  public static int spriteCount;
  public static Sprite[] sprites;
  public static int frameTick;
  public static Sprite[] teamSprites;
  // Convenience aliases - actual instances live in sprites[].
  public static Sprite mainPlayer;
  public static Sprite homeSpriteA;
  public static Sprite homeSpriteB;
  // Drawn under mainPlayer at its ground position while it is in the air.
  public static Sprite shadowSprite;
  public static Sprite homeSpriteD;
  // Scene file slots - assigned in load() when the matching
  // spriteType is encountered.
  public static Sprite puckSprite;
  public static Player2 goalieSprite;
  public static Sprite refereeSprite;
  public static Sprite centerSprite;
  public static Sprite penaltySpriteA;
  public static Sprite penaltySpriteB;
  // The type 6 record, drawn over the rink in phases 101 and 1.
  public static Sprite overlayEffect;
  // Draw list length of the current frame (the list is teamSprites).
  public static int drawCount;
  // Set while the ghost trail of mainPlayer is being drawn.
  public static boolean drawingTrail;
  public static boolean trailEnabled;
  // Hides the landing marker of passes (gameState 1 and 10).
  public static boolean targetHidden;
  public static Player2 carrier;
  // Per team, the skater sent after the puck.
  public static Player2[] targets = new Player2[2];
  public static boolean[] targetLocked = new boolean[2];
  public static int frameData;
  // Screen-space bounding box (offsets from posX/posY).
  public int boundLeft;
  public int boundTop;
  public int boundRight;
  public int boundBottom;
  // 0 = screen position is projected from the world position every
  // frame; otherwise it stays where load() put it.
  public int moveMode = 3;
  // Scene tag: 2 = mainPlayer, 0/1 = players, 3..8 = other scene sprites.
  public int spriteType;
  public Sprite2 animation;
  protected int animSequence;
  // When false the last frame is held once the sequence has ended.
  protected boolean looping = true;
  protected boolean animFinished;
  protected int frameIndex;
  // Frame to draw: the low 10 bits of the current frameData entry.
  public int frameId;
  protected int frameTicks;
  protected boolean flipX;
  protected boolean flipY;
  // Cached projected screen position (set by updateScreen).
  protected int screenX;
  protected int screenY;
  // Set by updateScreen/positionNear; tells whether the sprite is visible.
  public boolean onScreen;
  // Projected screen position of mainPlayer on the ground (z = 0),
  // where the shadow sprite is drawn.
  public static int shadowScreenX;
  public static int shadowScreenY;
  // When set, mainPlayer is drawn without its shadow and visibility checks.
  public static boolean paused;
  // World position (fixed-point, <<8).
  public int posX;
  public int posY;
  public int posZ;
  // Position before the last updateState step.
  public int prevX;
  public int prevY;
  public int prevZ;
  // Counts consecutive updates spent outside the field: upwards while
  // mainPlayer sits in a goal mouth, downwards otherwise.
  private static int outOfBoundsTicks;
  public static int pathIndex;
  // Velocity components.
  public int velX;
  public int velY;
  public int velZ;
  // Per-tick deceleration along X/Y, applied by clampVelocity.
  protected int targetVelX;
  protected int targetVelY;
  // Gravity subtracted from velZ in updateHeight.
  protected int gravity;
  // Target point of the current flight, later its predicted landing point.
  public int lastX;
  public int lastY;
  // Target height passed to launch.
  public int targetZ;
  // Tick counter used by updateAll in gameState 0.
  public static int stepCounter;
  public static boolean kickoffPause;
  public static boolean replayActive;
  // Flight mode of mainPlayer; selects how updateState and updateAll move it.
  public static int gameState = 6;
  protected static boolean stopped;
  // Normalised direction vector (256 = unit vector, scaled by 256).
  protected static int dirX;
  protected static int dirY;
  // Deceleration rates on the ground and in the air.
  protected static int maxSpeedLow;
  protected static int maxSpeedHigh;
  protected static int targetX;
  protected static int targetY;
  protected static boolean settled = true;
  public static int[] trailX = new int[100];
  public static int[] trailY = new int[100];
  public static int[] trailZ = new int[100];
  // Per-step copy of stopped along the trail.
  public static boolean[] trailStopped = new boolean[100];
  // Per-step copy of settled along the trail.
  public static boolean[] trailSettled = new boolean[100];
  // Set once mainPlayer has crossed the goal line inside the goal mouth.
  public static boolean sideChecked;
  // True while mainPlayer has a non-zero velocity.
  public static boolean moving;
  public static int ghostCount = 4;
  public static int ghostStride = 3;
  public static int[] ghostPositions = new int[Sprite.ghostCount * Sprite.ghostStride];
  // GameCanvas.elapsedTime at which a startMoveTo movement ends.
  public static long timeoutTick;
  // Set by launch when the flight distance was clamped or lifted over
  // the goal; shortens the flight beyond lastX.
  private static boolean pendingBounce;
  // One flag per side; set when the predicted trail passes that goal line.
  public static boolean[] goalFlags = new boolean[2];

  // Parses the scene file and instantiates the global sprite array.
  // Allocates the two Team objects, wires the Player2 records into
  // Team.homeTeam/awayTeam and stores the named scene sprites.
  public static void load(DataInputStream stream) throws Exception {
    // The teams are rebuilt here, so earlier Team references do not survive a load.
    Team.teams = new Team[2];
    Team.homeTeam = new Team();
    Team.awayTeam = new Team();
    Team.teams[0] = Team.homeTeam;
    Team.teams[1] = Team.awayTeam;
    Sprite.spriteCount = stream.readUnsignedShort();
    Sprite.sprites = new Sprite[Sprite.spriteCount];
    Sprite.teamSprites = new Sprite[Sprite.spriteCount];
    int homeIndex = 0;
    int goalieIndex = 0;
    int homeSpriteIndex = 0;
    int penaltyIndex = 0;
    for (int spriteIndex = 0; spriteIndex < Sprite.spriteCount; spriteIndex++) {
      // Each record starts with 2 skipped bytes; the layout is fixed, so the read order below must
      // match the file.
      stream.skipBytes(2);
      // Sprite type; types 0 and 1 are players.
      int type = stream.readUnsignedByte();
      Sprite sprite;
      if (type == 1 || type == 0) {
        sprite = new Player2();
      } else {
        sprite = new Sprite();
      }
      Sprite.sprites[spriteIndex] = sprite;
      switch (type) {
        case 0:
          // The first ten go to the home team, the next ten to the away
          // team, any further one becomes goalieSprite.
          if (homeIndex < 10) {
            sprite.moveMode = 0;
            // Slot 0 of each team is reserved for the type 1 sprite, so field players fill slots
            // 1..10.
            Team.homeTeam.players[1 + homeIndex] = (Player2)sprite;
          } else if (homeIndex < 20) {
            sprite.moveMode = 0;
            Team.awayTeam.players[homeIndex - 10 + 1] = (Player2)sprite;
          } else {
            Sprite.goalieSprite = (Player2)sprite;
          }
          homeIndex++;
          break;
        case 1:
          sprite.moveMode = 0;
          // Type 1 records fill team 0 then team 1; a third one would index past Team.teams.
          Team.teams[goalieIndex].players[0] = (Player2)sprite;
          goalieIndex++;
          break;
        case 2:
          sprite.moveMode = 0;
          Sprite.mainPlayer = sprite;
          break;
        case 3:
          if (penaltyIndex == 0) {
            Sprite.penaltySpriteA = sprite;
          } else if (penaltyIndex == 1) {
            Sprite.penaltySpriteB = sprite;
          }
          sprite.looping = false;
          sprite.moveMode = 1;
          penaltyIndex++;
          break;
        case 4:
          if (homeSpriteIndex == 0) {
            Sprite.homeSpriteA = sprite;
          } else if (homeSpriteIndex == 1) {
            Sprite.homeSpriteB = sprite;
          } else if (homeSpriteIndex == 2) {
            Sprite.shadowSprite = sprite;
          } else if (homeSpriteIndex == 3) {
            Sprite.homeSpriteD = sprite;
            sprite.moveMode = 1;
          }
          sprite.looping = true;
          homeSpriteIndex++;
          break;
        case 5:
          Sprite.puckSprite = sprite;
          break;
        case 6:
          Sprite.overlayEffect = sprite;
          sprite.looping = true;
          break;
        case 7:
          Sprite.centerSprite = sprite;
          sprite.looping = false;
          break;
        case 8:
          Sprite.refereeSprite = sprite;
          sprite.looping = false;
          break;
      }
      sprite.spriteType = type;
      // Initial animation sequence.
      sprite.animSequence = stream.readUnsignedByte();
      // Flip bits (bit 0 = flipX, bit 1 = flipY).
      int flags = stream.readUnsignedByte();
      sprite.flipX = (flags & 1) != 0;
      sprite.flipY = (flags & 2) != 0;
      stream.skipBytes(1);
      // Position, then the bounding rectangle stored in absolute coords.
      sprite.posX = stream.readShort();
      sprite.posY = stream.readShort();
      // Bounds are stored relative to the position, so they follow the sprite when it moves.
      sprite.boundLeft = stream.readShort() - sprite.posX;
      sprite.boundTop = stream.readShort() - sprite.posY;
      sprite.boundRight = stream.readShort() - sprite.posX;
      sprite.boundBottom = stream.readShort() - sprite.posY;
      // Fixed sprites get their screen position once here; projected ones get it from
      // updateScreen.
      if (sprite.moveMode != 0) {
        sprite.screenX = sprite.posX;
        sprite.screenY = sprite.posY;
      }
    }
    Team.homeTeam.setFormation(0);
    Team.awayTeam.setFormation(1);
  }

  // Switches to animation sequence `sequence`, restarting at its first
  // frame and clearing the animFinished latch.  No-ops if `sequence`
  // is already active, unless force is set.
  protected final void setSequence(int sequence, boolean force) {
    if (force || animSequence != sequence) {
      animSequence = sequence;
      frameIndex = 0;
      // The low 10 bits select the frame; bits 10-15 hold its duration in ticks.
      frameId = animation.partIndices[animation.partStarts[animSequence]] & 1023;
      frameTicks = 0;
      animFinished = false;
    }
  }

  // Advances the animation by one tick.  Once the duration of the
  // current frame (bits 10-15 of its data) has elapsed, steps to the
  // next frame; at the end of the sequence it wraps to 0 (looping) or
  // holds the last frame, and sets animFinished.  Skipped while
  // Team.phase is 2 and Team.subPhase is 3.
  public final void advanceFrame() {
    if (Team.phase != 2 || Team.subPhase != 3) {
      frameTicks++;
      // A duration of 0 still needs one tick, because frameTicks is incremented first.
      if (frameTicks >= (animation.partIndices[animation.partStarts[animSequence] + frameIndex] & '\uffff') >> 10) {
        frameIndex++;
        if (frameIndex >= animation.partCounts[animSequence]) {
          animFinished = true;
          // Without looping the index steps back to the last frame, and animFinished stays set on
          // later ticks.
          frameIndex = looping ? 0 : frameIndex - 1;
        }
        frameId = animation.partIndices[animation.partStarts[animSequence] + frameIndex] & 1023;
        frameTicks = 0;
      }
    }
  }

  // For projected sprites (moveMode 0), projects posX/posY/posZ into
  // screenX/screenY; for mainPlayer (type 2) also projects its ground
  // position into shadowScreenX/shadowScreenY.  Then sets onScreen when
  // the bounding rect overlaps the 176 x 220 view at (left, top).
  public final void updateScreen(int left, int top) {
    if (moveMode == 0) {
      GameCanvas.toIso(posX, posY, posZ);
      screenX = GameCanvas.isoX;
      screenY = GameCanvas.isoY;
      if (spriteType == 2) {
        GameCanvas.toIso(posX, posY, 0);
        Sprite.shadowScreenX = GameCanvas.isoX;
        Sprite.shadowScreenY = GameCanvas.isoY;
      }
    }
    // Overlap is inclusive on every edge, so a rect touching the view border counts as on screen.
    onScreen = screenX + boundRight >= left && screenX + boundLeft <= left + 176
        && screenY + boundBottom >= top && screenY + boundTop <= top + 220;
  }

  // Draws the current frame relative to the view at (offsetX, offsetY).
  // For mainPlayer (type 2), unless paused, nothing is drawn while
  // kickoffPause or replayActive is set or Player2.isKickoffCarrier()
  // holds; while it is in the air the shadow sprite is drawn first at
  // its ground position, with sequence 11 or 12 depending on height.
  public final void draw(Graphics graphics, int offsetX, int offsetY) {
    if (spriteType == 2 && !Sprite.paused) {
      if (Sprite.kickoffPause || Sprite.replayActive || Player2.isKickoffCarrier()) {
        return;
      }
      if (Sprite.mainPlayer.posZ > 0) {
        // Below height 3840 sequence 11 is used, otherwise 12.
        Sprite.shadowSprite.setSequence(Sprite.mainPlayer.posZ < 3840 ? 11 : 12, false);
        Sprite.shadowSprite.screenX = Sprite.shadowScreenX;
        Sprite.shadowSprite.screenY = Sprite.shadowScreenY;
        Sprite.shadowSprite.draw(graphics, offsetX, offsetY);
      }
    }
    int relX = screenX - offsetX;
    int relY = screenY - offsetY;
    // Extra argument for the draw calls: team index in view mode 2,
    // otherwise a per-player value from the field data.
    int frameArg = 0;
    if (spriteType == 0) {
      Player2 player = (Player2)this;
      frameArg = GameCanvas.playerCount == 2 ? player.team.index : GameCanvas.cellData[player.team.index * 160 + player.index * 10 + 9];
    } else if (spriteType == 1) {
      frameArg = 2;
      if (!Sprite.kickoffPause && !Player2.isKickoffCarrier()) {
        frameArg = 130;
      }
    }
    animation.paint(graphics, relX, 0 + relY, flipX, flipY, frameId, frameArg);
    // The frame is passed to both animation.paint and GameCanvas.enqueueSprite.
    GameCanvas.enqueueSprite(animation.renderMode, relX, 0 + relY, flipX, flipY, frameId, frameArg);
  }

  // Draws frame `frame` of this sprite's sheet at its screen position,
  // relative to the view at (offsetX, offsetY).
  public final void draw(Graphics graphics, int offsetX, int offsetY, int frame) {
    animation.paint(graphics, screenX - offsetX, screenY - offsetY, flipX, flipY, frame, 0);
  }

  // Draws this sprite as a marker attached to a player of a controlled
  // team: above the player when it is visible, otherwise pinned to the
  // screen edge nearest to it.  The sequence depends on whether the
  // player has the ball and on Team.aiMode.
  public final void positionNear(Graphics graphics, int left, int top, Player2 target) {
    if (target != null && target.team.controlled == 0) {
      // A target that is off screen or outside the view's horizontal span is treated as off
      // screen.
      if (!((Sprite)target).onScreen || target.screenX < left || target.screenX > left + 176) {
        // dx/dy are measured from the view centre (88, 110); the larger one picks the edge to pin
        // to.
        int dx = target.screenX - left - 88;
        int dy = target.screenY - top - 110;
        if (Math.abs(dy) < Math.abs(dx)) {
          // Pin to the left or right edge.
          screenY = GameCanvas.clamp(target.screenY, top + 6, top + 220 - 6);
          flipY = false;
          if (dx < 0) {
            screenX = left + 10;
            flipX = true;
          } else {
            screenX = left + 176 - 10;
            flipX = false;
          }
          if (target.hasBall) {
            if (target == Player2.possessor || target == Player2.nearestChaser) {
              setSequence(0, true);
            } else {
              setSequence(2, true);
            }
          } else if (Player2.captain == null || Player2.captain == Player2.possessor || Player2.captain == Player2.nearestChaser) {
            switch (Team.aiMode) {
              case 1:
                if (animSequence == 6) {
                  advanceFrame();
                } else {
                  looping = true;
                  setSequence(6, false);
                }
                break;
              case 2:
                setSequence(4, true);
                break;
              default:
                setSequence(2, true);
                break;
              case 3:
                setSequence(8, true);
                break;
            }
          } else {
            setSequence(4, true);
          }
        } else {
          // Pin to the top or bottom edge.
          screenX = GameCanvas.clamp(target.screenX, left + 4, left + 176 - 4);
          flipX = false;
          if (dy < 0) {
            screenY = top + 10;
            flipY = true;
          } else {
            screenY = top + 220 - 10;
            flipY = false;
          }
          if (target.hasBall) {
            if (target == Player2.possessor || target == Player2.nearestChaser) {
              setSequence(1, true);
            } else {
              setSequence(3, true);
            }
          } else if (Player2.captain == null || Player2.captain == Player2.possessor || Player2.captain == Player2.nearestChaser) {
            switch (Team.aiMode) {
              case 1:
                // Unlike the other branches, this advances the current sequence before switching
                // to 7.
                advanceFrame();
                setSequence(7, false);
                break;
              case 2:
                setSequence(5, true);
                break;
              default:
                setSequence(3, true);
                break;
              case 3:
                setSequence(9, true);
                break;
            }
          } else {
            setSequence(5, true);
          }
        }
      } else {
        screenX = target.screenX;
        screenY = target.screenY - 34;
        flipX = false;
        flipY = false;
        // When the marker above the target would leave the top of the view, it is flipped below
        // the target.
        if (screenY < top + 0) {
          screenY = target.screenY + 10;
          flipY = true;
        }
        if (target.hasBall) {
          if (target == Player2.possessor || target == Player2.nearestChaser) {
            if (GameCanvas.allowFlag) {
              advanceFrame();
              setSequence(25, false);
            } else {
              setSequence(1, true);
            }
          } else {
            setSequence(3, true);
          }
        } else if (Player2.captain == null || Player2.captain == Player2.possessor || Player2.captain == Player2.nearestChaser) {
          switch (Team.aiMode) {
            case 1:
              if (animSequence == 7) {
                advanceFrame();
              } else {
                looping = true;
                setSequence(7, false);
              }
              break;
            case 2:
              setSequence(5, true);
              break;
            default:
              setSequence(3, true);
              break;
            case 3:
              setSequence(9, true);
              break;
          }
        } else {
          setSequence(5, true);
        }
      }
      // Forced on so the marker is drawn even when the target was off screen.
      onScreen = true;
      draw(graphics, left, top);
    }
  }

  // Per-tick movement.  Stores the previous position, then moves the
  // sprite.  mainPlayer follows the precomputed trail unless
  // gameState is 6 or 7, and is checked for leaving the field, which
  // leads to a goal or a restart for one of the teams.  Other sprites
  // move by their velocity and are kept inside the field.
  public final void updateState() {
    prevX = posX;
    prevY = posY;
    prevZ = posZ;
    if (spriteType == 2) {
      if (Sprite.gameState != 7 && Sprite.gameState != 6) {
        posX = trailX[pathIndex];
        posY = trailY[pathIndex];
        posZ = trailZ[pathIndex];
        // pathIndex stops at 94 so lookups up to 5 steps ahead, such as pathIndex + 5 - 1 in
        // predictTrail, stay inside the 100-entry arrays.
        if (pathIndex < 94) {
          pathIndex++;
        }
      } else {
        posX += this.velX;
        posY += this.velY;
        posZ += this.velZ;
      }
      if (posZ < 0) {
        posZ = 0;
      }
      // Outside the field limits.
      if (Team.inputMode == 0
          && (posX > 135936
              || posX < -137216
              || posY > 88064
              || posY < -86784)) {
        Player2 owner = Player2.possessor != null ? Player2.possessor : Player2.lastPossessor;
        // Counts up while mainPlayer is inside a goal mouth, down otherwise.
        if (Math.abs(mainPlayer.posX) <= 135168 || Math.abs(mainPlayer.posX) >= 143104
            || mainPlayer.posY <= -9728 || mainPlayer.posY >= 9728
            || mainPlayer.posZ >= 10240) {
          outOfBoundsTicks--;
          if (outOfBoundsTicks > 0) {
            outOfBoundsTicks = 0;
          }
        } else {
          outOfBoundsTicks++;
          if (outOfBoundsTicks < 0) {
            outOfBoundsTicks = 0;
          }
        }
        // Two consecutive ticks are needed either way, so a single-tick crossing does not end
        // play.
        if (outOfBoundsTicks >= 2) {
          // Goal: scored by the side whose target goal was hit.
          if (posX > 0) {
            // While periodTimer is 99 a goal is only recorded as pending and no restart is
            // started.
            if (GameCanvas.mode == 99) {
              Team.goalPending = true;
            } else {
              Team.startSetPiece(1, 1 - Team.attackingSide, 0, 0);
              Team.teams[Team.attackingSide].score++;
              GameCanvas.resetPlay();
              GameCanvas.refreshScore(Team.attackingSide);
              Team.teams[Team.attackingSide].addMorale(20);
              Team.teams[1 - Team.attackingSide].reduceMorale(30);
            }
          } else {
            Team.startSetPiece(1, Team.attackingSide, 0, 0);
            Team.teams[1 - Team.attackingSide].score++;
            GameCanvas.resetPlay();
            GameCanvas.refreshScore(1 - Team.attackingSide);
            Team.teams[1 - Team.attackingSide].addMorale(20);
            Team.teams[Team.attackingSide].reduceMorale(30);
          }
        } else if (GameCanvas.mode != 99 && outOfBoundsTicks <= -2) {
          // Out of play: restart for the team opposite to the owner.
          if (!owner.team.attacksRight ? posX < -137216 : posX > 135936) {
            int originX = !owner.team.attacksRight ? -134656 : 134400;
            int originY = posY <= 0 ? -84736 : 85504;
            Team.startSetPiece(5, 1 - owner.team.index, originX, originY);
          } else if (!owner.team.attacksRight ? posX > 135936 : posX < -137216) {
            if ((Sprite.gameState == 2
                    || Sprite.gameState == 9
                    || Sprite.gameState == 3)
                && mainPlayer.posY > -21760
                && mainPlayer.posY < 21760) {
              GameCanvas.goalFlag = true;
            }
            Team.startSetPiece(4, 1 - owner.team.index, !owner.team.attacksRight ? 119296 : -119296, mainPlayer.posY > 0 ? 10240 : -10240);
          } else if (posY > 88064 || posY < -86784) {
            Team.startSetPiece(3, 1 - owner.team.index, posX, posY <= 0 ? -87040 : 87552);
          }
        }
      } else {
        outOfBoundsTicks = 0;
      }
      // In gameState 0 reaching the target line ends the flight phase early; the return skips
      // nothing further this tick.
      if (Sprite.gameState == 0 && !Sprite.settled && GameCanvas.isOnOppositeSides(lastX, lastY, posX, posY, prevX, prevY)) {
        Sprite.settled = true;
        Sprite.stopped = true;
        return;
      }
    } else {
      posX += this.velX;
      posY += this.velY;
      posZ += this.velZ;
      if (posZ < 0) {
        posZ = 0;
      }
      // All non-mainPlayer sprites that reach here are assumed to be Player2; other types would
      // fail this cast.
      Player2 self = (Player2)this;
      // When Team.assistOn is set, a player with the ball does not move
      // closer than avoidRadius to mainPlayer.
      if (Team.assistOn && spriteType == 0 && self.hasBall) {
        int avoidRadius = 30720;
        // The move is undone rather than clamped, so the player stays where it was this tick.
        if (GameCanvas.isoDistance(mainPlayer.posX - posX, mainPlayer.posY - posY) < avoidRadius) {
          posX = prevX;
          posY = prevY;
          posZ = prevZ;
        }
      }
      // A player that just left the field is clamped back to its edge
      // and reset.
      if ((Team.inputMode == 0 || Team.cameraMode == 1) && !self.inBox) {
        // Only the tick that crosses the edge is handled; a sprite already outside is left alone.
        if ((posX > 135168
                || posX < -135168
                || posY > 86016
                || posY < -86016)
            && prevX <= 135168
            && prevX >= -135168
            && prevY <= 86016
            && prevY >= -86016) {
          posX = GameCanvas.clamp(posX, -137216, 135936);
          posY = GameCanvas.clamp(posY, -86784, 88064);
          self.resetToIdle();
        }
      }
    }
  }

  // Per-tick physics of a projected sprite; for mainPlayer its flight
  // (Player2 overrides it with skating).
  public void updatePhysics() {
    updateAll();
  }

  // Tests (x, y) against the segment from mainPlayer to the trail
  // point `offset` steps ahead, with radius 1024.
  public static boolean hitTestTrail(int x, int y, int offset) {
    if (Sprite.gameState == 7 || Sprite.gameState == 6) {
      return false;
    }
    // offset + pathIndex must stay below 100; the caller has to keep offset small enough.
    int index = offset + pathIndex;
    return GameCanvas.isNearLine(x, y, mainPlayer.posX, mainPlayer.posY, trailX[index], trailY[index], 1024);
  }

  // Tests (x, y) against the trail segment ending `offset` steps ahead
  // of pathIndex (starting at mainPlayer for offset 0), radius 1024.
  public static boolean isPathClear(int x, int y, int offset) {
    if (Sprite.gameState == 7 || Sprite.gameState == 6) {
      return false;
    }
    // Offset 0 runs from mainPlayer's live position to the next trail point.
    if (offset == 0) {
      return GameCanvas.isNearLine(x, y, mainPlayer.posX, mainPlayer.posY, trailX[pathIndex], trailY[pathIndex], 1024);
    }
    int index = offset + pathIndex;
    return GameCanvas.isNearLine(x, y, trailX[index - 1], trailY[index - 1], trailX[index], trailY[index], 1024);
  }

  // True if mainPlayer's projected position lies inside the slanted
  // goal shape between screen x 1800 and 1850.
  public static boolean isInGoalArea() {
    GameCanvas.toIso(mainPlayer.posX, mainPlayer.posY, mainPlayer.posZ);
    int px = GameCanvas.isoX;
    int py = GameCanvas.isoY;
    if (px < 1800 || px > 1850 || py < 127 || py > 197) {
      return false;
    }
    if (py > 167) {
      // Lower slanted edge.
      if ((px - 1800) * 30 < (py - 167) * 50) {
        return false;
      }
    } else if (py < 157 && (px - 1800) * 30 > (py - 127) * 50) {
      // Upper slanted edge.
      return false;
    }
    return true;
  }

  // True when mainPlayer is inside either goal: just behind the goal
  // line, between the posts and below the crossbar.
  public static boolean isInGoalMouth() {
    return Math.abs(mainPlayer.posX) > 135168
        && Math.abs(mainPlayer.posX) < 141056
        && mainPlayer.posY > -9728
        && mainPlayer.posY < 9728
        && mainPlayer.posZ < 10240;
  }

  // True when mainPlayer is above the crossbar or beside/behind the
  // goal on its side of the field.
  public static boolean isBehindGoal() {
    if (mainPlayer.posX > 0) {
      // On the right side, inside the mouth, the projected goal area decides instead.
      return mainPlayer.posZ > 10240 || (isInGoalMouth() ? isInGoalArea() : mainPlayer.posY >= 9728);
    }
    return mainPlayer.posX < -141056 || mainPlayer.posY > 9728 || mainPlayer.posZ > 10240;
  }

  // Pre-computes up to 100 steps of mainPlayer's flight into
  // trailX/trailY/trailZ and restores mainPlayer's own state afterwards.
  // With power > 0 the path up to the first landing (or, in gameState 2,
  // up to the target) is bent into a sideways arc; side gives its
  // direction, 0 picks one from the start position.  After the landing
  // the path continues until mainPlayer stops.
  public static void simulateTrajectory(int power, int side) {
    // snapshot physics state so it can be restored
    int savedPosX = mainPlayer.posX;
    int savedPosY = mainPlayer.posY;
    int savedPosZ = mainPlayer.posZ;
    int savedVelX = mainPlayer.velX;
    int savedVelY = mainPlayer.velY;
    int savedVelZ = mainPlayer.velZ;
    int savedTargetVelX = mainPlayer.targetVelX;
    int savedTargetVelY = mainPlayer.targetVelY;
    int savedGravity = mainPlayer.gravity;
    boolean savedStopped = stopped;
    boolean savedSettled = settled;
    int hitIndex = -1;
    int i;
    // Stepping stops on the first landing or at 100 steps; with no landing hitIndex stays -1 and
    // no post-landing path is built.
    for (i = 0; i < 100; i++) {
      settled = false;
      stopped = false;
      mainPlayer.updateHeight();
      mainPlayer.posX += mainPlayer.velX;
      mainPlayer.posY += mainPlayer.velY;
      mainPlayer.posZ += mainPlayer.velZ;
      // In gameState 2 with power, stop once the target height and X are reached.
      if (Sprite.gameState == 2
          && power > 0
          && mainPlayer.posZ >= mainPlayer.targetZ
          && (savedPosX > 0
              ? mainPlayer.posX >= mainPlayer.lastX
              : mainPlayer.posX <= mainPlayer.lastX)) {
        // In gameState 2 with power, the point where target height and X are reached counts as the
        // end of the arc.
        hitIndex = i;
        Sprite.trailX[i] = mainPlayer.posX;
        Sprite.trailY[i] = mainPlayer.posY;
        Sprite.trailZ[i] = mainPlayer.posZ;
        Sprite.trailSettled[i] = settled;
        Sprite.trailStopped[i] = stopped;
        break;
      }
      if (mainPlayer.posZ >= 0) {
        Sprite.trailX[i] = mainPlayer.posX;
        Sprite.trailY[i] = mainPlayer.posY;
        Sprite.trailZ[i] = mainPlayer.posZ;
        Sprite.trailSettled[i] = settled;
        Sprite.trailStopped[i] = stopped;
        continue;
      }
      // Landed.
      mainPlayer.posZ = 0;
      hitIndex = i;
      Sprite.trailX[i] = mainPlayer.posX;
      Sprite.trailY[i] = mainPlayer.posY;
      Sprite.trailZ[i] = mainPlayer.posZ;
      Sprite.trailSettled[i] = settled;
      Sprite.trailStopped[i] = stopped;
      // Modes 1 and 10 take their landing point as the new target.
      if (Sprite.gameState == 10 || Sprite.gameState == 1) {
        mainPlayer.lastX = mainPlayer.posX;
        mainPlayer.lastY = mainPlayer.posY;
      }
      break;
    }
    if (power > 0 && hitIndex != -1) {
      // Choose the bend direction from the start position.
      if (side == 0) {
        if (Sprite.gameState == 2) {
          side = GameCanvas.ballLane > GameCanvas.laneBase + 22 ? 1 : -1;
        } else if (savedPosX > 0) {
          side = savedPosY > 0
              ? savedPosX > 131328 && savedPosY > 82176 ? -1 : 1
              : savedPosX > 131328 && savedPosY < -82176 ? 1 : -1;
        } else {
          side = savedPosY > 0
              ? savedPosX < -131328 && savedPosY > 82176 ? 1 : -1
              : savedPosX < -131328 && savedPosY < -82176 ? -1 : 1;
        }
      }

      // Bend every point up to hitIndex onto a circular arc whose
      // sideways depth grows with power.
      int deltaNum = ((Sprite.trailX[hitIndex] - savedPosX) * dirX >> 8)
          + ((Sprite.trailY[hitIndex] - savedPosY) * dirY >> 8);
      int deltaDen = Math.abs(deltaNum);
      int maxDelta = (power * deltaDen) / 100;
      // The arc is sized from the projected run length: maxDelta is power percent of it, e.g.
      // power 50 over 40960 gives 20480.
      int baseDelta = maxDelta;
      int moveDelta = baseDelta - deltaDen / 2;
      // Squares are taken on values shifted down by 8 first so the products stay inside int range
      // for field-sized distances.
      int firstSqrt = (baseDelta >> 8) * baseDelta - (deltaDen >> 8) * deltaDen / 4;
      firstSqrt = GameCanvas.sqrtFixed(firstSqrt);
      for (int k = 0; k <= hitIndex; k++) {
        int kx = Sprite.trailX[k];
        int ky = Sprite.trailY[k];
        int kd = ((kx - savedPosX) * dirX >> 8) + ((ky - savedPosY) * dirY >> 8) + moveDelta;
        int secondSqrt = GameCanvas.sqrtFixed(2 * (kd >> 8) * baseDelta - (kd >> 8) * kd);
        // Y is multiplied by side here and by side again when stored, so the same arc formula
        // serves both bend directions.
        int nx = ((kd - moveDelta) * dirX >> 8) - ((secondSqrt - firstSqrt) * (side * dirY) >> 8) + savedPosX;
        int ny = ((kd - moveDelta) * (side * dirY) >> 8) + ((secondSqrt - firstSqrt) * dirX >> 8) + side * savedPosY;
        Sprite.trailX[k] = nx;
        Sprite.trailY[k] = side * ny;
      }

      if (hitIndex > 0) {
        int dx = Sprite.trailX[hitIndex] - Sprite.trailX[hitIndex - 1];
        int dy = Sprite.trailY[hitIndex] - Sprite.trailY[hitIndex - 1];
        int len = GameCanvas.approxDistance(dx, dy);
        // Recompute unit vectors from the reshaped tail and rebuild
        // the velocity along the new direction.
        dirX = (dx << 8) / len;
        dirY = (dy << 8) / len;
        // scaleSpeed runs against the new unit vector, so both deceleration rates are rescaled by
        // GameCanvas.scaleFactor.
        scaleSpeed(256, dirX, dirY);
        deltaDen = GameCanvas.approxDistance(mainPlayer.velX, mainPlayer.velY);
        mainPlayer.velX = (dirX * deltaDen) >> 8;
        mainPlayer.velY = (dirY * deltaDen) >> 8;
      } else {
        dirX = 0;
        dirY = 0;
        mainPlayer.velX = 0;
        mainPlayer.velY = 0;
      }
    }

    // Continue the path after the landing until mainPlayer stops.
    if (hitIndex != -1) {
      for (int k = hitIndex + 1; k < 100; k++) {
        if (Sprite.gameState == 0 && pendingBounce && GameCanvas.approxDistance(mainPlayer.velX, mainPlayer.velY) <= 1024) {
          mainPlayer.lastX = mainPlayer.posX;
          mainPlayer.lastY = mainPlayer.posY;
          pendingBounce = false;
        }
        if (mainPlayer.velX == 0 && mainPlayer.velY == 0 && mainPlayer.velZ == 0) {
          // anchorIndex - 1 is the last written point; k starts at hitIndex + 1, so that index is
          // always at least hitIndex.
          int anchorIndex = k;
          // Stopped: repeat the last point for up to 5 more steps.
          for (; k < anchorIndex + 5 && k < 100; k++) {
            Sprite.trailX[k] = Sprite.trailX[anchorIndex - 1];
            Sprite.trailY[k] = Sprite.trailY[anchorIndex - 1];
            Sprite.trailZ[k] = Sprite.trailZ[anchorIndex - 1];
            Sprite.trailSettled[k] = settled;
            Sprite.trailStopped[k] = stopped;
          }
          break;
        }
        settled = false;
        stopped = false;
        mainPlayer.updateHeight();
        mainPlayer.posX += mainPlayer.velX;
        mainPlayer.posY += mainPlayer.velY;
        mainPlayer.posZ += mainPlayer.velZ;
        if (mainPlayer.posZ < 0) {
          mainPlayer.posZ = 0;
        }
        Sprite.trailX[k] = mainPlayer.posX;
        Sprite.trailY[k] = mainPlayer.posY;
        Sprite.trailZ[k] = mainPlayer.posZ;
        Sprite.trailSettled[k] = settled;
        Sprite.trailStopped[k] = stopped;
      }
    }

    // Restoring here makes the simulation leave mainPlayer's live physics untouched; only the
    // trail arrays and dirX/dirY keep results.
    mainPlayer.posX = savedPosX;
    mainPlayer.posY = savedPosY;
    mainPlayer.posZ = savedPosZ;
    mainPlayer.velX = savedVelX;
    mainPlayer.velY = savedVelY;
    mainPlayer.velZ = savedVelZ;
    mainPlayer.targetVelX = savedTargetVelX;
    mainPlayer.targetVelY = savedTargetVelY;
    mainPlayer.gravity = savedGravity;
    stopped = savedStopped;
    settled = savedSettled;
    // Trail playback restarts from the first step of the freshly computed path.
    pathIndex = 0;
  }

  // True if (x, y) lies inside the given rectangle.
  public static boolean hitBox(int x, int y, int minX, int maxX, int maxY, int minY) {
    return x >= minX && x <= maxX && y <= maxY && y >= minY;
  }

  // Tests whether this step crosses the plane at `limit` on the axis
  // picked by `axis` (1 = Z, 2 = Y, other = X) inside the given
  // rectangle of the other two coordinates.  On a hit the position is
  // moved just in front of the crossing point and true is returned.
  public final boolean clipToBox(int axis, int limit, int lo, int hi, int lo2, int hi2) {
    int nextSecond;
    int first;
    int second;
    int third;
    int nextFirst;
    int nextThird;
    if (axis == 1) {
      first = posX;
      second = posY;
      third = posZ;
      nextFirst = posX + velX;
      nextSecond = posY + velY;
      nextThird = posZ + velZ;
      if (nextThird < 0) {
        nextThird = 0;
      }
    } else if (axis == 2) {
      first = posX;
      second = posZ;
      third = posY;
      nextFirst = posX + velX;
      nextSecond = posZ + velZ;
      nextThird = posY + velY;
      if (nextSecond < 0) {
        nextSecond = 0;
      }
    } else {
      first = posY;
      second = posZ;
      third = posX;
      nextFirst = posY + velY;
      nextSecond = posZ + velZ;
      nextThird = posX + velX;
      if (nextSecond < 0) {
        nextSecond = 0;
      }
    }
    // The plane is crossed (or touched) this step.
    if (third < limit && nextThird >= limit || third > limit && nextThird <= limit) {
      // Interpolated crossing point on the plane.
      int crossA = ((first >> 8) * (nextThird - limit) + (nextFirst >> 8) * (limit - third)) / (nextThird - third) << 8;
      int crossB = ((second >> 8) * (nextThird - limit) + (nextSecond >> 8) * (limit - third)) / (nextThird - third) << 8;
      if (hitBox(crossA, crossB, lo, hi, lo2, hi2)) {
        if (axis == 1) {
          // The sprite is set one unit back on its own side of the crossing point so the next step
          // does not re-detect the same hit.
          posX = posX < crossA ? crossA - 1 : crossA + 1;
          posY = posY < crossB ? crossB - 1 : crossB + 1;
          if (posZ < limit) {
            posZ = limit - 1;
          } else {
            posZ = limit + 1;
          }
        } else if (axis == 2) {
          posX = posX < crossA ? crossA - 1 : crossA + 1;
          posZ = posZ < crossB ? crossB - 1 : crossB + 1;
          if (posY < limit) {
            // On the Y and X axes the plane coordinate is written to mainPlayer, not to this
            // sprite.
            mainPlayer.posY = limit - 1;
          } else {
            mainPlayer.posY = limit + 1;
          }
        } else {
          posY = posY < crossA ? crossA - 1 : crossA + 1;
          posZ = posZ < crossB ? crossB - 1 : crossB + 1;
          if (posX < limit) {
            mainPlayer.posX = limit - 1;
          } else {
            mainPlayer.posX = limit + 1;
          }
        }
        return true;
      }
      return false;
    }
    return false;
  }

  // Collisions with the goal frame.  The left side is handled by
  // mirroring X, testing against the right-hand goal and mirroring back.
  private void handleWallBounce() {
    boolean flipped = posX < 0;
    if (flipped) {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      trailX[pathIndex] = -trailX[pathIndex];
    }
    boolean hit = false;
    int limitX = 141056;
    // Until mainPlayer has entered the goal mouth, the goal depth check
    // reaches further back.
    if (!sideChecked) {
      // Crossing the goal line inside the mouth latches sideChecked, after which the depth limit
      // shrinks to 141056.
      if (clipToBox(3, 135168, -9728, 9728, 10240, 0)) {
        sideChecked = true;
        limitX = 141056;
      } else {
        limitX = 143104;
      }
    }

    // Repeats so that one step can bounce off several parts of the frame; each pass needs a new
    // clipToBox hit or it breaks out.
    while (posX > 123136 && (posX >= 135168 || velX >= 0)) {
      if (clipToBox(2, -9728, 135680, limitX, 10240, 0)) {
        // Side nets.
        applyKick(2, 16);
        hit = true;
      } else if (clipToBox(2, 9728, 135680, limitX, 10240, 0)) {
        applyKick(2, 16);
        hit = true;
      } else if (clipToBox(1, 10240, 135680, limitX, 9728, -9728)) {
        // Roof of the net.
        if (velZ > 0) {
          applyKick(1, 16);
          hit = true;
        } else {
          applyKick(1, 256);
          hit = true;
          // A downward hit on the roof ends the loop after the bounce.
          break;
        }
      } else if (clipToBox(3, limitX, -9728, 9728, 10240, 0)) {
        // Back of the net.
        applyKick(3, 16);
        hit = true;
      } else if (velX > 0 && clipToBox(3, 135168, -9728, 9728, 10752, 9728)) {
        // Crossbar: bounce with a random split between X and Z speed.
        applyKick(3, 128);
        hit = true;
        int speed = GameCanvas.approxDistance(velX, velZ);
        velX = GameCanvas.randomRange(GameCanvas.randomRange(0, 1) == 0 ? velX : -velX, velX >> 1);
        velZ = speed - Math.abs(velX);
        if (GameCanvas.randomRange(0, 1) == 0) {
          velZ = -velZ;
        }
        Player2.setStepFromVector(256, mainPlayer.velX, mainPlayer.velY);
        dirX = Player2.stepX;
        dirY = Player2.stepY;
        // posX + velX >> 8 parses as (posX + velX) >> 8; a ball that would stay at or before 528
        // is moved to 135424.
        if (velX > 0 && posX + mainPlayer.velX >> 8 <= 528) {
          posX = 135424;
        }
        GameCanvas.setDelay(1);
      } else if (velX > 0 && (clipToBox(3, 135168, -10240, -9216, 10240, 0)
          || clipToBox(3, 135168, 9216, 10240, 10240, 0))) {
        // Posts: bounce with a random split between X and Y speed.
        applyKick(3, 128);
        hit = true;
        int speed = GameCanvas.approxDistance(velX, velY);
        velX = GameCanvas.randomRange(GameCanvas.randomRange(0, 1) == 0 ? velX : -velX, velX >> 1);
        velY = speed - Math.abs(velX);
        if (GameCanvas.randomRange(0, 1) == 0) {
          velY = -velY;
        }
        Player2.setStepFromVector(256, mainPlayer.velX, mainPlayer.velY);
        dirX = Player2.stepX;
        dirY = Player2.stepY;
        if (velX > 0 && posX + mainPlayer.velX >> 8 <= 528) {
          posX = 135424;
        }
        GameCanvas.setDelay(1);
      } else {
        break;
      }
    }

    // Mirroring back restores the real side before the trail is re-simulated and the side sprite
    // is chosen.
    if (flipped) {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      trailX[pathIndex] = -trailX[pathIndex];
    }
    if (hit) {
      // The trail is recomputed after the bounce so the future path reflects the new velocity.
      simulateTrajectory(-1, 0);
    }
    // Animate the sprite on the side that was hit.
    if (hit) {
      Sprite sideSprite;
      int sequence;
      if (posX < 0) {
        sideSprite = penaltySpriteB;
        sequence = 2;
      } else {
        sideSprite = penaltySpriteA;
        sequence = 3;
      }
      sideSprite.setSequence(sequence, true);
    }
  }

  // Bounces off the outer walls beyond the field edges.
  final void checkGoalBounce() {
    if (velY > 0 && posY > 86016) {
      if (clipToBox(2, 104960, -146688, 127744, 7680, 0)) {
        applyKick(2, 128);
        simulateTrajectory(-1, 0);
        return;
      }
    }

    if (velY < 0 && posY < -86016
        && clipToBox(2, -103936, -138240, 148224, 7680, 0)) {
      applyKick(2, 128);
      simulateTrajectory(-1, 0);
      return;
    }

    if (velX > 0 && posX > 135168
        && clipToBox(3, 159744, -90880, 70656, 7680, 0)) {
      applyKick(3, 128);
      simulateTrajectory(-1, 0);
      return;
    }

    if (velX >= 0 || posX >= -86016 || !clipToBox(3, -162560, -77568, 87296, 7680, 0)) return;
    applyKick(3, 128);
    simulateTrajectory(-1, 0);
  }

  // All collision checks for one step.
  private void updateMotion() {
    handleWallBounce();
    checkGoalBounce();
  }

  // Sets the per-tick deceleration targetVelX/targetVelY along the
  // current direction: a small fixed rate when nearly stopped, else
  // the ground or air rate.
  private void updateFriction() {
    int speed = GameCanvas.approxDistance(velX, velY);
    int lim;
    // The moving rate applies when speed exceeds 1024, during unsettled gameState 1 or 10 flights,
    // and always in gameState 5.
    if (speed > 1024 || (Sprite.gameState == 1 || Sprite.gameState == 10) && !settled || Sprite.gameState == 5) {
      lim = posZ <= 0 ? maxSpeedLow : maxSpeedHigh;
      if (Sprite.gameState == 2 || Sprite.gameState == 9) {
        if (pendingBounce && Math.abs(posX) > Math.abs(lastX)) {
          lim = lim * 6 / 10;
        }
      }
    } else {
      lim = Sprite.gameState == 4 ? 24 : 32;
    }
    targetVelX = clampMinStep(dirX * lim >> 8);
    targetVelY = clampMinStep(dirY * lim >> 8);
  }

  // Enforces a minimum deceleration step of 16 (12 in gameState 4),
  // except in gameState 0, 1 and 10 before settled is set.
  private static int clampMinStep(int delta) {
    if (!Sprite.settled && (Sprite.gameState == 1 || Sprite.gameState == 10 || Sprite.gameState == 0)) {
      return delta;
    }
    if (Sprite.gameState == 4) {
      return delta < 12 && delta >= 0 ? 12 : delta > -12 && delta < 0 ? -12 : delta;
    }
    return delta < 16 && delta >= 0 ? 16 : delta > -16 && delta < 0 ? -16 : delta;
  }

  // Reduces velocity by targetVelX/targetVelY; an axis drops to 0 once
  // it is no longer beyond the step in the direction of travel.
  private void clampVelocity() {
    // Zeroing once velocity is within one step of zero prevents it from passing through zero and
    // reversing.
    velX = dirX >= 0 && velX <= targetVelX
            || dirX <= 0 && velX >= targetVelX
        ? 0
        : velX - targetVelX;
    velY = dirY >= 0 && velY <= targetVelY
            || dirY <= 0 && velY >= targetVelY
        ? 0
        : velY - targetVelY;
  }

  // Predicts where the current flight lands and stores it in
  // lastX/lastY (in gameState 0 or on the ground it takes the trail
  // point 4 steps ahead), then clears stopped.
  private void predictTrail() {
    if (Sprite.gameState == 0 || posZ <= 0 && velZ == 0) {
      // pathIndex is at most 94, so index pathIndex + 4 stays within the arrays.
      lastX = Sprite.trailX[pathIndex + 5 - 1];
      lastY = Sprite.trailY[pathIndex + 5 - 1];
    } else {
      int savedPosX = posX;
      int savedPosY = posY;
      int savedPosZ = posZ;
      int savedVelX = velX;
      int savedVelY = velY;
      int savedVelZ = velZ;
      posX += velX;
      posY += velY;
      posZ += velZ;
      targetVelX = dirX * maxSpeedHigh >> 8;
      targetVelY = dirY * maxSpeedHigh >> 8;
      // Steps until the sprite reaches the ground; posZ is then at or below 0 and only X/Y are
      // kept as the landing point.
      for (; posZ > 0; posZ += velZ) {
        velZ -= gravity;
        updateFriction();
        clampVelocity();
        posX += velX;
        posY += velY;
      }
      lastX = posX;
      lastY = posY;
      posX = savedPosX;
      posY = savedPosY;
      posZ = savedPosZ;
      velX = savedVelX;
      velY = savedVelY;
      velZ = savedVelZ;
    }
    stopped = false;
  }

  // Per-tick height step:
  //   - falling on the ground slowly (velZ >= -768): stop vertically;
  //   - falling on the ground faster: bounce with half the speed and,
  //     except in gameState 0 and 5, a small push along the direction;
  //   - in the air: apply gravity (less of it in gameState 9 beyond
  //     lastX when pendingBounce is set).
  // Then the deceleration is applied.
  private void updateHeight() {
    if (velZ < 0 && posZ <= 0) {
      if (velZ >= -768) {
        posZ = 0;
        velZ = 0;
        if (Sprite.gameState != 0 && Sprite.gameState != 5) {
          stopped = true;
        }
      } else {
        // Bounce keeps half of the downward speed, reversed; e.g. velZ -2048 becomes 1024.
        velZ = -(velZ >> 1);
        if (Sprite.gameState != 0 && Sprite.gameState != 5) {
          int bounce = velZ >> 3;
          velX += dirX * bounce >> 8;
          velY += dirY * bounce >> 8;
          settled = true;
          stopped = true;
        }
      }
    } else if (posZ != 0 || velZ != 0) {
      if (Sprite.gameState == 9 && pendingBounce && velZ < 0 && Math.abs(posX) > Math.abs(lastX)) {
        velZ -= gravity * 6 / 10;
      } else {
        velZ -= gravity;
      }
    }
    updateFriction();
    clampVelocity();
  }

  // Per-tick update of mainPlayer's flight.  In the trail-following
  // states the velocity is taken from the precomputed trail and
  // collisions are checked; in gameState 7 it decelerates freely.
  // Once it comes to rest it switches to gameState 6.  Finally the
  // ghost trail between the previous and current position is filled.
  public final void updateAll() {
    boolean cameToRest = false;
    switch (Sprite.gameState) {
      case 0:
        if (Sprite.settled) {
          Sprite.stepCounter++;
          if (!Sprite.stopped && Sprite.stepCounter == 5) {
            // Re-predict when the landing point drifted from the trail.
            if (GameCanvas.approxDistance(lastX - Sprite.trailX[Sprite.pathIndex + 5 - 1],
                                lastY - Sprite.trailY[Sprite.pathIndex + 5 - 1]) > 1024) {
              Sprite.stopped = true;
            }
            Sprite.stepCounter = 0;
          }
        }
        // gameState 0 also follows the trail
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
        // While the ball is held the trail is not applied and the velocity stays as it was.
        if (!Player2.ballHeld) {
          velX = trailX[pathIndex] - posX;
          velY = trailY[pathIndex] - posY;
          velZ = trailZ[pathIndex] - posZ;
          settled |= trailSettled[pathIndex];
          stopped |= trailStopped[pathIndex];
        }
        updateMotion();
        if (Sprite.stopped) {
          predictTrail();
        }
        cameToRest = velX == 0 && velY == 0 && velZ == 0;
        break;
      case 6:
        lastX = posX;
        lastY = posY;
        break;
      case 7:
        // A step is taken only while velocity minus the step keeps the sign of targetVelX;
        // otherwise the axis stops.
        velX = (velX - targetVelX) * targetVelX >= 0 ? velX - targetVelX : 0;
        velY = (velY - targetVelY) * targetVelY >= 0 ? velY - targetVelY : 0;
        velZ = posZ > 0 ? velZ - gravity : 0;
        cameToRest = velX == 0 && velY == 0 && velZ == 0;
        break;
      default:
        break;
    }

    if (cameToRest) {
      posZ = 0;
      Sprite.gameState = 6;
    }

    // Ghost positions spread between the previous and current position.
    if (velX == 0 && velY == 0 && velZ == 0) {
      moving = false;
    } else {
      moving = true;
      int count = Sprite.ghostCount;
      if (Sprite.gameState == 2) {
        count = Sprite.ghostCount * 2;
      }
      if (Sprite.gameState == 9) {
        count = Sprite.ghostCount * 3;
      }
      // Only ghostCount slots are written; count only widens the spacing, e.g. count 8 places
      // ghosts at 1/9, 2/9 of the step back.
      for (int i = 0; i < Sprite.ghostCount; i++) {
        Sprite.ghostPositions[i * Sprite.ghostStride + 0] = posX - (posX - prevX) / (count + 1) * (i + 1);
        Sprite.ghostPositions[i * Sprite.ghostStride + 1] = posY - (posY - prevY) / (count + 1) * (i + 1);
        Sprite.ghostPositions[i * Sprite.ghostStride + 2] = posZ - (posZ - prevZ) / (count + 1) * (i + 1);
      }
    }
  }

  // Places mainPlayer at rest on the ground at (x, y).
  public static void resetPosition(int x, int y) {
    mainPlayer.posX = x;
    mainPlayer.posY = y;
    mainPlayer.posZ = 0;
    mainPlayer.velX = 0;
    mainPlayer.velY = 0;
    mainPlayer.velZ = 0;
    Sprite.gameState = 6;
  }

  // Hands mainPlayer to `player`.  Before timeoutTick it keeps moving
  // toward the point ahead of the player for the remaining time;
  // afterwards it takes the player's velocity and, when
  // Team.inputMode is 0, is placed just ahead of the player.
  protected static void kickFrom(Player2 player) {
    if (GameCanvas.elapsedTime < Sprite.timeoutTick) {
      int delay = (int)(Sprite.timeoutTick - GameCanvas.elapsedTime);
      Player2.setVelocityFromDirection(1024, player.direction);
      startMoveTo(player.posX + Player2.stepX + player.velX, player.posY + Player2.stepY + player.velY, delay);
      return;
    }
    mainPlayer.velX = player.velX;
    mainPlayer.velY = player.velY;
    if (mainPlayer.velZ > 0) {
      mainPlayer.velZ = -mainPlayer.velZ;
    }
    mainPlayer.targetVelX = 0;
    mainPlayer.targetVelY = 0;
    Player2.setVelocityFromDirection(1024, player.direction);
    if (Team.inputMode == 0) {
      mainPlayer.posX = player.posX + Player2.stepX;
      mainPlayer.posY = player.posY + Player2.stepY;
    }
    Sprite.gameState = 7;
  }

  // Launches mainPlayer in mode 0 toward a point ahead of `player`
  // along its velocity; further ahead when player.large is set.
  protected static void aimAtBall(Player2 player) {
    int scale = 9984;
    if (!player.large) {
      scale = 2496;
    }
    Player2.computeKickDistance(scale, player.velX, player.velY, 0);
    if (player.large) {
      Player2.stepX = Player2.stepX / 4 * 5;
      Player2.stepY = Player2.stepY / 4 * 5;
    }

    Sprite.launch(0, player.posX + Player2.stepX, player.posY + Player2.stepY, 0, -1, -1);
  }

  // Moves mainPlayer to (destX, destY) at constant speed over `frames`
  // ticks of GameCanvas.elapsedTime, then lets it decelerate (gameState 7).
  protected static void startMoveTo(int destX, int destY, int frames) {
    Sprite.timeoutTick = GameCanvas.elapsedTime + frames;
    int dx = destX - mainPlayer.posX;
    int dy = destY - mainPlayer.posY;
    // frames must be non-zero; the integer division drops the remainder, so the endpoint can fall
    // slightly short.
    mainPlayer.velX = dx / frames;
    mainPlayer.velY = dy / frames;
    mainPlayer.gravity = 512;
    mainPlayer.targetVelX = 0;
    mainPlayer.targetVelY = 0;
    Sprite.gameState = 7;
  }

  // Scales both deceleration rates by factor * GameCanvas.scaleFactor
  // relative to the length of (x, y).
  private static void scaleSpeed(int factor, int x, int y) {
    int mag = GameCanvas.isoDistance(x, y);
    int num = factor * GameCanvas.scaleFactor >> 8;
    // mag comes from the direction vector, about 256 for a unit direction; a zero vector would
    // divide by zero here.
    maxSpeedLow = maxSpeedLow * num / mag;
    maxSpeedHigh = maxSpeedHigh * num / mag;
  }

  // Launches mainPlayer toward (destX, destY, destZ) in flight mode
  // `mode`, choosing gravity, deceleration rates and start velocity
  // for that mode, then precomputes the path with
  // simulateTrajectory(speedArg, extra).  For modes 1 and 10 it also
  // records in goalFlags which goal lines the path passes.
  protected static void launch(int mode, int destX, int destY, int destZ, int speedArg, int extra) {
    int dx = destX - mainPlayer.posX;
    int dy = destY - mainPlayer.posY;
    int len;
    if (mode == 0 || mode == 1 || mode == 10) {
      len = GameCanvas.approxLength(dx, dy);
    } else {
      len = GameCanvas.approxDistance(dx, dy);
    }
    // clamp len to 1 so the division below never sees zero
    if (len <= 0) {
      len = 1;
    }
    mainPlayer.lastX = destX;
    mainPlayer.lastY = destY;
    mainPlayer.targetZ = destZ;
    dirX = (dx << 8) / len;
    dirY = (dy << 8) / len;
    stopped = false;
    settled = false;
    Sprite.gameState = mode;
    Sprite.pendingBounce = false;
    switch (mode) {
      case 0:
      case 5:
        mainPlayer.gravity = 250;
        maxSpeedLow = 160;
        maxSpeedHigh = 180;
        if (mode == 0) {
          // Distance is extended and clamped; note when the clamp applied.
          int unclamped = len + 8192;
          // Distance plus 8192 is kept between 12288 and 65536; e.g. len 70000 gives 65536 and
          // sets pendingBounce.
          len = GameCanvas.clamp(len + 8192, 12288, 65536);
          if (len != unclamped) {
            Sprite.pendingBounce = true;
          }
          scaleSpeed(256, dirX, dirY);
        }
        // Start speed grows with the square root of distance; velZ is a quarter of it.
        len = GameCanvas.sqrtFixed(len * maxSpeedHigh >> 7);
        mainPlayer.velX = dirX * len >> 8;
        mainPlayer.velY = dirY * len >> 8;
        mainPlayer.velZ = len >> 2;
        // Lifting posZ to 1 keeps updateHeight from treating the launch as already on the ground.
        if (mainPlayer.posZ < 1024) {
          mainPlayer.posZ = 1;
        }
        Sprite.settled = mode == 5;
        break;
      case 1:
      case 10:
        // Gravity falls linearly with the distance.
        mainPlayer.gravity = Sprite.gameState == 10
            ? 200 - 100 * (len - 30720) / 92160
            : 256 - 128 * (len - 30720) / 92160;
        maxSpeedLow = Sprite.gameState == 10 ? 100 : 64;
        maxSpeedHigh = Sprite.gameState == 10 ? 100 : 64;
        scaleSpeed(256, dirX, dirY);
        int speed = GameCanvas.sqrtFixed(8 * len * maxSpeedHigh / 3 >> 8);
        mainPlayer.velX = dirX * speed >> 8;
        mainPlayer.velY = dirY * speed >> 8;
        mainPlayer.velZ = (8 * maxSpeedHigh * maxSpeedHigh * (destZ - mainPlayer.posZ >> 8)
            + mainPlayer.gravity * (speed * speed >> 8))
            / (4 * (maxSpeedHigh * speed >> 8));

        // Flight time and total distance give the expected end point.
        int vz2 = (4 * maxSpeedHigh * mainPlayer.velZ - speed * mainPlayer.gravity) / (2 * maxSpeedHigh * mainPlayer.gravity);
        int dist2 = len + ((speed >> 1) * vz2 + (maxSpeedHigh * vz2 * vz2 >> 1));
        targetX = mainPlayer.posX + (dist2 * dirX >> 8);
        targetY = mainPlayer.posY + (dist2 * dirY >> 8);
        if (mainPlayer.posZ == 0) {
          mainPlayer.posZ = 1;
        } else {
          mainPlayer.velZ -= mainPlayer.velZ >> 3;
        }
        break;
      case 2:
      case 9:
        // Aimed between the posts and below the crossbar.
        if (destY >= -9728 && destY <= 9728 && destZ <= 10240) {
          Player2.lastPossessor.team.addMorale(20);
        }
        mainPlayer.gravity = 160;
        maxSpeedLow = 320;
        maxSpeedHigh = Sprite.gameState == 9 ? 300 : 200;
        if (Math.abs(mainPlayer.posX) > 92160 && destY >= -9728 && destY <= 9728 && destZ > 10240) {
          // From close range, aim higher over the crossbar.
          destZ += 8960;
          Sprite.pendingBounce = true;
        }
        if (len > 40960) {
          // Distances above 40960 are cut by a quarter before the speed is derived.
          len -= len >> 2;
        }
        len = GameCanvas.sqrtFixed(32 * len * maxSpeedHigh / 7 >> 8);
        // Speed kept between 25 and 31 units of minStep.
        int minStep = (maxSpeedHigh << 8) / 200;
        if (len > 31 * minStep) {
          len = 31 * minStep;
        } else if (len < 25 * minStep) {
          len = 25 * minStep;
        }
        mainPlayer.velX = dirX * len >> 8;
        mainPlayer.velY = dirY * len >> 8;
        if (mainPlayer.posZ == destZ) {
          mainPlayer.velZ = mainPlayer.gravity * len / maxSpeedHigh >> 3;
        } else {
          mainPlayer.velZ = (8 * maxSpeedHigh * maxSpeedHigh * (mainPlayer.posZ - destZ >> 8)
                  - mainPlayer.gravity * (len * len >> 8))
              / (4 * (maxSpeedHigh * len >> 8));
          if (mainPlayer.posZ < destZ) {
            mainPlayer.velZ = -mainPlayer.velZ;
          }
        }
        if (mainPlayer.posZ == 0) {
          mainPlayer.posZ = 1;
        }
        Sprite.settled = true;
        break;
      case 4:
        // Short flight with a fixed upward speed.
        mainPlayer.gravity = 256;
        maxSpeedLow = 64;
        maxSpeedHigh = 80;
        int g = 2048 / mainPlayer.gravity;
        // g is 8 for gravity 256, so len becomes (8 * 80 * 8 + 2 * len) / 16 = 320 + len / 8.
        len = (g * maxSpeedHigh * g + 2 * len) / (2 * g);
        mainPlayer.velX = dirX * len >> 8;
        mainPlayer.velY = dirY * len >> 8;
        mainPlayer.velZ = 1024;
        Sprite.settled = true;
        break;
    }

    simulateTrajectory(speedArg, extra);
    goalFlags[0] = false;
    goalFlags[1] = false;
    if (Sprite.gameState == 10 || Sprite.gameState == 1) {
      // Every trail entry is scanned, including padding after the flight stops, so any step beyond
      // ±135168 sets the flag.
      for (int k = 0; k < 100; k++) {
        if (Sprite.trailX[k] >= 135168) {
          goalFlags[1] = true;
        } else if (Sprite.trailX[k] <= -135168) {
          goalFlags[0] = true;
        }
      }
    }
  }

  // Rebounds mainPlayer off `player` from the player's position, with
  // a random strength for index 0, and re-simulates the path.
  protected static void shootAt(Player2 player) {
    int wind = player.index == 0 ? GameCanvas.randomRange(32, 80) : 96;
    boolean bounced = false;

    if (player.direction != 0 && player.direction != 4) {
      applyKick(3, wind);
      // lastY >> 8 beyond ±12 means the aimed point lies wide of centre.
      if (player.index == 0 && (mainPlayer.lastY >> 8 > 12 || mainPlayer.lastY >> 8 < -12)
          && player.animCode != 102) {
        // Deflect sideways with a fixed Y speed of 8..10.
        mainPlayer.velX = -mainPlayer.velX >> 1;
        mainPlayer.velZ >>= 2;
        mainPlayer.velY = GameCanvas.randomRange(8, 10) << 8;
        if (player.posY < 0) {
          mainPlayer.velY = -mainPlayer.velY;
        }
        bounced = true;
      }
    } else {
      applyKick(2, wind);
    }

    if (!bounced) {
      mainPlayer.velY = GameCanvas.randomRange(-mainPlayer.velY, mainPlayer.velY);
    }
    int speed = GameCanvas.approxDistance(mainPlayer.velX, mainPlayer.velY);
    dirX = 0;
    dirY = 0;
    // Zero speed leaves the direction at zero instead of dividing by zero.
    if (speed != 0) {
      dirX = (mainPlayer.velX << 8) / speed;
      dirY = (mainPlayer.velY << 8) / speed;
    }
    if (!bounced) {
      mainPlayer.velZ = GameCanvas.randomRange(speed >> 1, speed);
    }
    mainPlayer.posX = player.posX;
    mainPlayer.posY = player.posY;
    simulateTrajectory(-1, 0);
  }

  // Reflects mainPlayer's velocity on one axis (1 = Z, 2 = Y, 3 = X),
  // scales it by aim/256 (halved in gameState 9), updates the
  // direction and switches to gameState 3.
  private static void applyKick(int kind, int aim) {
    mainPlayer.gravity = 192;
    maxSpeedLow = 64;
    maxSpeedHigh = 80;
    if (kind == 1) {
      mainPlayer.velZ = -mainPlayer.velZ;
    } else if (kind == 2) {
      mainPlayer.velY = -mainPlayer.velY;
    } else if (kind == 3) {
      mainPlayer.velX = -mainPlayer.velX;
    }
    if (Sprite.gameState == 9) {
      aim >>= 1;
    }
    // aim 256 keeps the speed, 128 halves it, 16 keeps one sixteenth.
    mainPlayer.velX = (mainPlayer.velX * aim) >> 8;
    mainPlayer.velY = (mainPlayer.velY * aim) >> 8;
    mainPlayer.velZ = (mainPlayer.velZ * aim) >> 8;

    int veloMag;
    int dirYNew;
    if ((veloMag = GameCanvas.approxDistance(mainPlayer.velX, mainPlayer.velY)) != 0) {
      dirX = (mainPlayer.velX << 8) / veloMag;
      dirYNew = (mainPlayer.velY << 8) / veloMag;
    } else {
      // With no horizontal speed a small fixed direction is used so later steps still have a
      // non-zero direction.
      dirX = 16;
      dirYNew = 16;
    }
    dirY = dirYNew;
    // Every kick switches to gameState 3 and sets both flags, so the next trail is treated as
    // already settled.
    Sprite.gameState = 3;
    Sprite.stopped = true;
    Sprite.settled = true;
  }
}
