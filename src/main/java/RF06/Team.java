package RF06;

// One side of the match: its eleven players (slot 0 the goalie), the
// formation read from form.bin, the score and the morale.  The static
// fields hold the match state both sides share: the phase machine
// (phase/subPhase/timer), the set pieces, the shootout and the pauses.
public class Team {
  public static Team[] teams;
  public static Team homeTeam;
  public static Team awayTeam;
  // 0 play, 1 goal, 2 kickoff, 3-7 restarts, 8 shootout shot,
  // 9 end of a period, 101/102 the two intro pages.
  public static int phase;
  public static int subPhase;
  // Ticks since the phase began.
  public static int timer;
  // Index of the team attacking the goal at +x.
  public static int attackingSide;
  // Team handed to the last startSetPiece: it takes the restart.
  public static int restartTeam;
  public static int setPiece;
  public static int direction;
  public static Player2 defender;
  public static int messageIndex;
  public static int nextState = 2;
  public static boolean stateChanged;
  public static boolean showOverlay;
  public static int shootoutRound;
  public static boolean[] shootoutResults = new boolean[10];
  public static int aiMode;
  // 0 while the puck is live: only then the puck can leave the rink or score.
  public static int inputMode;
  public static int cameraMode;
  public static boolean goalPending;
  public static boolean assistOn;
  // Tutorial pause (playerCount 6): frozen until elapsedTime passes pauseUntil.
  public static boolean paused;
  public static long pauseUntil;
  public static int eventId;
  public static int markerFrame;
  public static Object pendingPath;
  public static Object pendingPathData;
  public static int selectedIndex = -1;
  public static boolean goalScored;
  public static int lastTouch = -1;
  public static int ballOwner = -1;
  public static int previousOwner = -1;
  public static boolean replayFinished;
  public static int rotation;
  // Tutorial progress, 10 per pause.
  public static int offsetY;
  // Set while the shootout runs.
  public static boolean gameOver2;
  // Where the current set piece is taken.
  private static int spotX;
  private static int spotY;
  // Player who takes the current kickoff or restart.
  private static Player2 taker;

  public Player2[] players = new Player2[11];
  public int score;
  public int index;
  // 0 for the team under the keys.
  public int controlled;
  public int controlType;
  public int assistLevel;
  public int turboCharge;
  public int morale = 50;
  public boolean attacksRight;
  // True while the puck is inside this team's own goal box.
  public boolean isWithinGoalBox;
  public int formation;
  // Tactic weights from the tactics screen.
  public int y;
  public int z;
  public int frameStart;
  public int resumeX;
  public int resumeY;
  public int passCount;
  public int shotCount;

  // Binds the players to this team as side `side` (0 home, 1 away).
  public void setFormation(int side) {
    index = side;
    controlled = side;
    attacksRight = side == 0;
    for (int k = 0; k < 11; k++) {
      players[k].team = this;
      players[k].index = k;
    }
  }

  // Reads formation record n of form.bin: one skipped byte, then per
  // player role, x, y, startY, homeY and formationSlot (signed bytes;
  // grid units of 4096: x across the rink, y along it, own half < 0).
  public void loadFormation(int n) {
    formation = n;
    byte[] data = GameCanvas.formData;
    if (data == null || n < 0 || n >= GameCanvas.formationCount) {
      return;
    }
    int at = n * 67 + 1;
    for (int k = 0; k < 11; k++) {
      Player2 p = players[k];
      p.role = data[at++];
      p.x = data[at++];
      p.y = data[at++];
      p.startY = data[at++];
      p.homeY = data[at++];
      p.formationSlot = data[at++];
    }
  }

  public void addMorale(int amount) {
    morale = Math.min(100, morale + amount);
  }

  public void reduceMorale(int amount) {
    morale = Math.max(0, morale - amount);
  }

  // Moves the players by their velocity and refreshes the goal box flag.
  public void updateState() {
    for (int k = 0; k < 11; k++) {
      players[k].updateState();
    }
    Sprite puck = Sprite.mainPlayer;
    isWithinGoalBox = Math.abs(puck.posY) < 40960 && (attacksRight ? puck.posX < -90112 : puck.posX > 90112);
  }

  // Stops play and starts phase `kind` for team `team` at (x, y).
  public static void startSetPiece(int kind, int team, int x, int y) {
    phase = kind;
    subPhase = 0;
    timer = 0;
    restartTeam = team;
    spotX = GameCanvas.clamp(x, -126976, 126976);
    spotY = GameCanvas.clamp(y, -81920, 81920);
    stateChanged = false;
    inputMode = 1;
    if (Player2.possessor != null) {
      Player2.possessor.release();
    }
    if (kind == 1) {
      goalScored = true;
      nextState = 2;
    }
  }

  // Every player to its kickoff spot, the puck to the centre spot.
  public static void resetFormation() {
    for (int t = 0; t < 2; t++) {
      for (int k = 0; k < 11; k++) {
        teams[t].players[k].toSpot(teams[t].players[k].startY, teams[t].players[k].x, true);
      }
    }
    Sprite.resetPosition(0, 0);
  }

  // Human selection: the home carrier, else the home player nearest the
  // puck (switching only when clearly nearer, or at once on fire).
  public static void updateActivePlayer() {
    Team human = teams[0].controlled == 0 ? teams[0] : teams[1];
    Player2 carrier = Player2.possessor;
    if (carrier != null && carrier.team == human && carrier.index != 0) {
      Player2.captain = carrier;
      return;
    }
    Player2 near = human.nearestTo(Sprite.mainPlayer.posX, Sprite.mainPlayer.posY, null);
    Player2 cap = Player2.captain;
    if (cap == null || cap.team != human || cap.index == 0 || GameCanvas.isKeyHeld(256)
        || near.distanceTo(Sprite.mainPlayer) + 8192 < cap.distanceTo(Sprite.mainPlayer)) {
      Player2.captain = near;
      near.pendingAction = 0;
    }
  }

  // Nearest field player to (px, py), other than `skip`.
  public final Player2 nearestTo(int px, int py, Player2 skip) {
    Player2 best = null;
    int bestDist = Integer.MAX_VALUE;
    for (int k = 1; k < 11; k++) {
      Player2 p = players[k];
      int d = GameCanvas.approxLength(px - p.posX, py - p.posY);
      if (p != skip && d < bestDist) {
        bestDist = d;
        best = p;
      }
    }
    return best;
  }

  // Steps the match phases; true while play is stopped, so that the
  // caller moves only the puck.
  public static boolean updateState2() {
    timer++;
    switch (phase) {
      case 0:
        return false;
      case 101:
      case 102:
        // Intro pages: the players skate out to their kickoff spots.
        if (timer == 1) {
          for (int t = 0; t < 2; t++) {
            for (int k = 0; k < 11; k++) {
              teams[t].players[k].toSpot(teams[t].players[k].startY, teams[t].players[k].x, false);
            }
          }
        }
        homeTeam.updateState();
        awayTeam.updateState();
        if (timer > (phase == 101 ? 190 : 370) || GameCanvas.isKeyHeld(256)) {
          if (phase == 101) {
            phase = 102;
            timer = 0;
          } else {
            startSetPiece(2, attackingSide, 0, 0);
          }
        }
        return true;
      case 1:
        // Goal: the puck settles in the net, the replay is offered, then
        // the conceding team restarts from the centre.
        if (timer == 15) {
          subPhase = 1;
        }
        if (timer == 40 && !stateChanged) {
          GameCanvas.finishReplay();
        }
        if (timer > 100) {
          startSetPiece(nextState, restartTeam, 0, 0);
        }
        return true;
      case 8:
        return updateShootout();
      case 9:
        // End of a period: wait for the key after the summary and replay.
        if (timer == 1) {
          idleAll();
        }
        if (timer > 60 && GameCanvas.isKeyHeld(256)) {
          GameCanvas.advanceRound();
        }
        return true;
      default:
        // Kickoff (2) and restarts (3-7): place, show the caption, drop the puck.
        if (timer == 1) {
          if (phase == 2) {
            resetFormation();
            taker = teams[restartTeam].players[10];
          } else {
            idleAll();
            taker = teams[restartTeam].nearestTo(spotX, spotY, null);
          }
          Sprite.resetPosition(spotX, spotY);
          taker.posX = spotX + (teams[restartTeam].attacksRight ? -2048 : 2048);
          taker.posY = spotY;
          taker.direction = teams[restartTeam].attacksRight ? 2 : 6;
        }
        subPhase = timer < 25 ? 3 : 4;
        if (timer >= 40) {
          phase = 0;
          subPhase = 0;
          inputMode = 0;
          Player2.take(taker);
        }
        return true;
    }
  }

  // One shootout shot: the taker of attackingSide against the other goalie.
  private static boolean updateShootout() {
    Team shooting = teams[restartTeam];
    Team keeping = teams[1 - restartTeam];
    if (timer == 1) {
      gameOver2 = true;
      goalPending = false;
      for (int t = 0; t < 2; t++) {
        for (int k = 0; k < 11; k++) {
          Player2 p = teams[t].players[k];
          p.toSpot(-6 - k, (t == 0 ? -19 : 19), true);
        }
      }
      Player2.shooter = shooting.players[10 - shootoutRound / 2 % 10];
      defender = keeping.players[0];
      Sprite.resetPosition(spotX, spotY);
      Player2.shooter.posX = spotX - 2048;
      Player2.shooter.posY = spotY;
      Player2.shooter.direction = 2;
      defender.posX = 131584;
      defender.posY = 0;
      defender.direction = 6;
      direction = 0;
      setPiece = 0;
      if (shooting.controlled == 0) {
        Player2.captain = Player2.shooter;
      }
    }
    if (timer < 25) {
      subPhase = 3;
      return true;
    }
    if (timer == 25) {
      subPhase = 4;
      inputMode = 0;
      Player2.take(Player2.shooter);
    }
    if (subPhase < 7) {
      Player2.shooter.updateAi();
      defender.updateAi();
      Player2.shooter.updateState();
      defender.updateState();
      // Scored, or the shot is over: saved, stopped or out.
      boolean over = timer > 300 || Player2.possessor == defender
          || Player2.possessor == null && Sprite.gameState == 6 && Player2.releaseTicks > 10
          || Math.abs(Sprite.mainPlayer.posY) > 80000 || Sprite.mainPlayer.posX > 141056;
      if (goalPending || over) {
        shootoutResults[shootoutRound % 10] = goalPending;
        if (goalPending) {
          shooting.score++;
        }
        goalPending = false;
        shootoutRound++;
        subPhase = 7;
        inputMode = 1;
        timer = 260;
      }
      return true;
    }
    if (timer > 330) {
      int[] taken = { (shootoutRound + 1) / 2, shootoutRound / 2 };
      int lead = teams[0].score - teams[1].score;
      // Decided when the trailing side can no longer draw level, or
      // after five each in equal rounds with a winner.
      if (shootoutRound >= 10 && shootoutRound % 2 == 0 && lead != 0
          || shootoutRound < 10 && (lead > 5 - taken[1] || -lead > 5 - taken[0])) {
        gameOver2 = false;
        GameCanvas.advanceRound();
      } else {
        attackingSide = 1 - attackingSide;
        homeTeam.attacksRight = !homeTeam.attacksRight;
        awayTeam.attacksRight = !awayTeam.attacksRight;
        startSetPiece(8, attackingSide, 103680, 256);
      }
    }
    return true;
  }

  // Every player stops where it is.
  private static void idleAll() {
    for (int t = 0; t < 2; t++) {
      for (int k = 0; k < 11; k++) {
        teams[t].players[k].resetToIdle();
      }
    }
  }

  // Tutorial (playerCount 6): a pause with the next hint every 200 ticks of play.
  public static void checkPause() {
    if (offsetY < 50 && GameCanvas.elapsedTime % 200 == 199) {
      paused = true;
      pauseUntil = GameCanvas.elapsedTime + 10;
      offsetY += 10;
    }
  }
}
