package RF06;

// A skater or goalie (slot 0) of a Team.  Skates toward targetX/targetY;
// updateAi picks that target and the actions: the human team's selected
// player (captain) follows the keys, the others chase the puck, carry
// it, pass and shoot, keep their formation spots or guard the net.
public class Player2 extends Sprite {
  // World vector (length 256) of each facing direction; on screen 0 is
  // up-left, clockwise to 7 = left.
  private static final int[] DIR_X = { 0, 181, 256, 181, 0, -181, -256, -181 };
  private static final int[] DIR_Y = { -256, -181, 0, 181, 256, 181, 0, -181 };
  // Key bits of the directions, in direction order.
  private static final int[] DIR_KEYS = { 128, 1, 2, 4, 8, 16, 32, 64 };
  public static Player2 possessor;
  public static Player2 nearestChaser;
  // The human team's selected player.
  public static Player2 captain;
  public static Player2 lastPossessor;
  // Receiver of the last pass.
  public static Player2 partner;
  // Taker of the current shootout shot.
  public static Player2 shooter;
  public static boolean ballHeld;
  public static boolean puckRaised;
  // Out-parameters of setStepFromVector, setVelocityFromDirection and computeKickDistance.
  public static int stepX;
  public static int stepY;
  public static int possessionTicks;
  // Ticks since the puck was last released.
  public static int releaseTicks;
  // Across-range of the aiming bar (world y); the goal mouth is -9728..9728.
  public static int levelIndex;
  public static int levelEnd;
  // 3 while a shot is taken, which stops the aiming marker.
  public static int viewX;
  // Shot bar: 2 charging, 5 released; power and peak 0..12.
  public static int shotPhase;
  public static int shotPower;
  public static int shotPeak;
  public static long shotBarUntil;
  public static int indicatorStartY;
  public static int indicatorEndY;
  public Team team;
  public int index;
  public int direction;
  public int animCode;
  // 0 goalie, 1 defence, 2 midfield, 3 attack.
  public int role;
  // Formation spot: across (x) and along (y) the rink, grid units of 4096.
  public int x;
  public int y;
  public int startY;
  public int homeY;
  public int pendingAction;
  public int formationSlot;
  public int fatigue;
  public int labelIndex;
  public int targetX;
  public int targetY;
  public int state;
  public int ticks;
  public int actionTimer;
  public int skillFlags;
  public int actionState;
  public boolean hasBall;
  public boolean inBox;
  public boolean large;
  public boolean idle;

  // Clears the per-match state.
  public void reset() {
    hasBall = false;
    inBox = false;
    idle = false;
    fatigue = 0;
    ticks = 0;
    actionTimer = 0;
    actionState = 0;
    pendingAction = 0;
    state = 0;
    labelIndex = index;
    velX = 0;
    velY = 0;
    targetX = posX;
    targetY = posY;
  }

  // Stops on the spot.
  public void resetToIdle() {
    velX = 0;
    velY = 0;
    targetX = posX;
    targetY = posY;
    idle = true;
    state = 0;
  }

  // State 4 skates to targetX/targetY; with `now` the player is put there at once.
  public void applyState(boolean now) {
    if (now) {
      posX = targetX;
      posY = targetY;
      prevX = posX;
      prevY = posY;
      velX = 0;
      velY = 0;
    }
    idle = false;
  }

  // Targets the grid spot (depth along the rink toward the attacked
  // goal, across the rink); with `now` the player is put there.
  final void toSpot(int depth, int across, boolean now) {
    int sign = team.attacksRight ? 1 : -1;
    targetX = sign * (depth << 12);
    targetY = sign * (across << 12);
    applyState(now);
  }

  public boolean isInPenaltyArea() {
    return Math.abs(posY) < 40960 && (team.attacksRight ? posX > 90112 : posX < -90112);
  }

  final int distanceTo(Sprite s) {
    return GameCanvas.approxLength(s.posX - posX, s.posY - posY);
  }

  // Velocity toward the target, facing and the skating animation.
  public void updatePhysics() {
    int dx = targetX - posX;
    int dy = targetY - posY;
    int dist = GameCanvas.approxLength(dx, dy);
    int speed = (hasBall ? 1200 : 1280) + team.morale - (fatigue >> 2);
    if (this == captain && GameCanvas.turboActive) {
      speed += 384;
    }
    int wantX = 0;
    int wantY = 0;
    if (dist > 512) {
      if (dist < speed) {
        speed = dist;
      }
      wantX = (int) ((long) dx * speed / dist);
      wantY = (int) ((long) dy * speed / dist);
    }
    velX += GameCanvas.clamp(wantX - velX, -160, 160);
    velY += GameCanvas.clamp(wantY - velY, -160, 160);
    boolean moving = velX != 0 || velY != 0;
    if (moving) {
      int best = -1 << 30;
      for (int d = 0; d < 8; d++) {
        int dot = DIR_X[d] * velX + DIR_Y[d] * velY;
        if (dot > best) {
          best = dot;
          direction = d;
        }
      }
    }
    animCode = direction + (moving ? 8 : 0);
    setSequence(animCode, false);
    advanceFrame();
  }

  // Chooses the target and the action for this tick.
  public void updateAi() {
    if (Team.phase != 0 && Team.phase != 8) {
      return;
    }
    Sprite puck = Sprite.mainPlayer;
    int sign = team.attacksRight ? 1 : -1;
    int goalX = sign * 135168;
    if (this == captain && team.controlled == 0) {
      int d = -1;
      for (int k = 0; k < 8; k++) {
        if (GameCanvas.isKeyDown(DIR_KEYS[k])) {
          d = k;
        }
      }
      targetX = d < 0 ? posX : posX + DIR_X[d] * 64;
      targetY = d < 0 ? posY : posY + DIR_Y[d] * 64;
      if (d >= 0 && velX == 0 && velY == 0) {
        direction = d;
      }
      if (!hasBall) {
        return;
      }
      levelIndex = -19456;
      levelEnd = 19456;
      if (GameCanvas.isKeyDown(256)) {
        if (shotPhase != 2) {
          shotPhase = 2;
          shotPower = 0;
          shotPeak = 0;
        }
        if (shotPower < 12) {
          shotPower++;
        }
        shotPeak = Math.max(shotPeak, shotPower);
      } else if (shotPhase == 2) {
        shotPhase = 5;
        shotBarUntil = GameCanvas.tick + 15;
        if (isInPenaltyArea() && shotPower >= 3) {
          pendingAction = 4;
          viewX = 3;
          shoot(levelIndex + (GameCanvas.dragY - GameCanvas.dragStart) * (levelEnd - levelIndex) / 45, shotPower);
        } else {
          passTo(passTarget(d < 0 ? direction : d));
        }
      }
      return;
    }
    if (index == 0) {
      // Goalie: on the goal line, across with the puck; clears a held puck.
      targetX = -goalX + sign * 3584;
      targetY = GameCanvas.clamp(puck.posY / 3, -8192, 8192);
      if (hasBall && ++actionTimer > 15) {
        passTo(passTarget(team.attacksRight ? 2 : 6));
      }
      return;
    }
    if (hasBall) {
      actionTimer++;
      if (isInPenaltyArea() && (Math.abs(goalX - posX) < 61440 || actionTimer > 30)) {
        int spread = 16384 - team.morale * 80;
        shoot(GameCanvas.randomRange(-spread, spread), GameCanvas.randomRange(4, 12));
      } else if (actionTimer > 12 && (underPressure() || actionTimer > 70) && GameCanvas.randomRange(0, 3) == 0) {
        passTo(passTarget(team.attacksRight ? 2 : 6));
      } else {
        targetX = goalX - sign * 20480;
        targetY = posY * 3 / 4;
      }
      return;
    }
    if (this == Sprite.targets[team.index]) {
      // Chaser: the carrier, or where the loose puck comes to rest.
      Sprite at = possessor != null ? (Sprite) possessor : puck;
      targetX = possessor == null && Sprite.gameState != 6 && Sprite.gameState != 7 ? puck.lastX : at.posX;
      targetY = possessor == null && Sprite.gameState != 6 && Sprite.gameState != 7 ? puck.lastY : at.posY;
      return;
    }
    // Formation spot, shifted with the puck; forward when attacking.
    boolean attacking = possessor != null && possessor.team == this.team;
    int depth = ((attacking ? homeY : y) << 12) + sign * puck.posX / 2;
    targetX = sign * GameCanvas.clamp(depth, -126976, 126976);
    targetY = GameCanvas.clamp(sign * (x << 12) + puck.posY / 4, -81920, 81920);
  }

  // True when an opponent is close in front.
  private boolean underPressure() {
    Team other = Team.teams[1 - team.index];
    for (int k = 0; k < 11; k++) {
      Player2 p = other.players[k];
      if (GameCanvas.approxLength(p.posX - posX, p.posY - posY) < 10240
          && (p.posX - posX) * (team.attacksRight ? 1 : -1) > 0) {
        return true;
      }
    }
    return false;
  }

  // The field teammate furthest along direction `dir` within passing range.
  private Player2 passTarget(int dir) {
    Player2 best = null;
    int bestScore = Integer.MIN_VALUE;
    for (int k = 1; k < 11; k++) {
      Player2 p = team.players[k];
      int dx = p.posX - posX;
      int dy = p.posY - posY;
      int dist = GameCanvas.approxLength(dx, dy);
      int score = (DIR_X[dir] * (dx >> 8) + DIR_Y[dir] * (dy >> 8)) - (dist >> 2);
      if (p != this && dist > 8192 && dist < 98304 && score > bestScore) {
        bestScore = score;
        best = p;
      }
    }
    return best;
  }

  // Pass toward where `to` is heading, or straight ahead without a receiver.
  private void passTo(Player2 to) {
    int destX = to == null ? posX + DIR_X[direction] * 128 : to.posX + to.velX * 8;
    int destY = to == null ? posY + DIR_Y[direction] * 128 : to.posY + to.velY * 8;
    release();
    partner = to;
    team.passCount++;
    Sprite.launch(1, destX, destY, 0, -1, -1);
  }

  // Shot at the attacked goal at across position aimY, power 0..12.
  private void shoot(int aimY, int power) {
    release();
    team.shotCount++;
    Sprite.launch(2, team.attacksRight ? 135168 : -135168, aimY, power * 512, -1, 0);
  }

  // Lets go of the puck.
  final void release() {
    lastPossessor = this;
    possessor = null;
    hasBall = false;
    ballHeld = false;
    releaseTicks = 0;
    actionTimer = 0;
  }

  // Hands the puck to `player`.
  // A completed pass or a steal charges the team's turbo.
  static void take(Player2 player) {
    if (possessor != null) {
      possessor.hasBall = false;
    }
    if (Team.phase == 0 && (possessor != null || lastPossessor != null && lastPossessor.team == player.team)) {
      player.team.turboCharge = Math.min(110, player.team.turboCharge + (possessor != null ? 20 : 12));
    }
    possessor = player;
    lastPossessor = player;
    player.hasBall = true;
    player.actionTimer = 0;
    player.pendingAction = 0;
    possessionTicks = 0;
    Team.previousOwner = Team.ballOwner;
    Team.ballOwner = player.team.index;
    Team.lastTouch = player.team.index;
    if (player.team.controlled == 0 && player.index != 0) {
      captain = player;
    }
    if (player.team.controlled == 0) {
      viewX = 0;
    }
    shotPhase = 0;
    Sprite.kickFrom(player);
  }

  // True while a goalie holds the puck in its glove (the puck is not drawn).
  public static boolean isKickoffCarrier() {
    return possessor != null && possessor.index == 0;
  }

  // (stepX, stepY) = (vx, vy) scaled to length len.
  public static void setStepFromVector(int len, int vx, int vy) {
    int d = GameCanvas.approxDistance(vx, vy);
    stepX = d == 0 ? 0 : (int) ((long) vx * len / d);
    stepY = d == 0 ? 0 : (int) ((long) vy * len / d);
  }

  // (stepX, stepY) = facing direction dir at length len.
  public static void setVelocityFromDirection(int len, int dir) {
    stepX = DIR_X[dir] * len >> 8;
    stepY = DIR_Y[dir] * len >> 8;
  }

  // (stepX, stepY) = the point `scale` + z ahead along (vx, vy).
  public static void computeKickDistance(int scale, int vx, int vy, int z) {
    setStepFromVector(scale + z, vx, vy);
  }

  // Who has the puck: the carrier keeps it ahead of him until an opponent
  // close by steals it; a loose puck low on the ice goes to the nearest
  // player, goalies save or catch shots, and each team sends its nearest
  // skater after it.
  public static void resolveBallRace() {
    Sprite puck = Sprite.mainPlayer;
    releaseTicks++;
    nearestChaser = null;
    if (Team.phase != 0 && Team.phase != 8) {
      return;
    }
    Player2 nearest = null;
    int nearestDist = Integer.MAX_VALUE;
    for (int t = 0; t < 2; t++) {
      Team team = Team.teams[t];
      Sprite.targets[t] = possessor != null && possessor.team == team ? null : team.nearestTo(puck.posX, puck.posY, null);
      for (int k = 0; k < 11; k++) {
        Player2 p = team.players[k];
        int d = p.distanceTo(puck);
        if (Team.phase == 8 && p != shooter && p != Team.defender || p == possessor
            || p == lastPossessor && releaseTicks < 8) {
          continue;
        }
        if (possessor != null && possessor.team == team) {
          continue;
        }
        if (d < nearestDist) {
          nearestDist = d;
          nearest = p;
        }
      }
    }
    if (possessor != null) {
      possessionTicks++;
      if (nearest != null && nearestDist < 2560 && possessionTicks > 8 && GameCanvas.randomRange(0, 11) == 0) {
        take(nearest);
      } else {
        Sprite.kickFrom(possessor);
      }
      ballHeld = true;
      return;
    }
    possessionTicks = 0;
    ballHeld = false;
    if (nearest == null) {
      return;
    }
    nearestChaser = Sprite.targets[0] != null && Sprite.targets[0].distanceTo(puck) <= Sprite.targets[1].distanceTo(puck) ? Sprite.targets[0] : Sprite.targets[1];
    puckRaised = puck.posZ > 2560;
    for (int t = 0; t < 2; t++) {
      // A goalie in the puck's way this tick parries half the shots, else catches.
      Player2 goalie = Team.teams[t].players[0];
      if ((Team.phase == 0 || goalie == Team.defender) && goalie != lastPossessor && puck.posZ < 10240
          && GameCanvas.isNearLine(goalie.posX, goalie.posY, puck.posX, puck.posY, puck.posX + puck.velX, puck.posY + puck.velY, 4096)) {
        if ((Sprite.gameState == 2 || Sprite.gameState == 9) && GameCanvas.randomRange(0, 1) == 0) {
          Sprite.shootAt(goalie);
          lastPossessor = goalie;
          releaseTicks = 0;
        } else {
          take(goalie);
        }
        return;
      }
    }
    if (nearestDist < 2560 && !puckRaised) {
      take(nearest);
    }
  }
}
