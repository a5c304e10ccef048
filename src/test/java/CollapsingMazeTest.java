import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CollapsingMazeTest
{
  /**
   * Stands in for the player: answers the given directions in turn, repeating the last, and keeps
   * the row it stood on at each turn and the message that ended the run.
   */
  static class Script extends LongTest
  {
    int[] moves;
    int turn;
    String rows = "";
    String message;
    double score;

    Script(int... moves)
    {
      super(null, "1", null);
      this.moves = moves;
    }

    public void init(String[] mazeAsString, int T)
    {
    }

    public void move(int[] collapseR, int[] collapseC, int curR, int curC)
    {
      rows += curR + " ";
      turn++;
    }

    public int getResult_move()
    {
      return moves[Math.min(turn, moves.length) - 1];
    }

    public void addFatalError(String message)
    {
      this.message = message;
    }
  }

  /**
   * Plays seed 1 on a 31 by 31 maze, where the start is at row 16 with rock above and a coin to the
   * right. Seed 1 has T = 10 and no collapses.
   */
  static Script play(CollapsingMaze cm, int... moves)
  {
    cm.W = cm.H = 31;
    Script s = new Script(moves);
    s.score = cm.runTest(s);
    return s;
  }

  static String stderrOf(Runnable r) throws Exception
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try
    {
      r.run();
      for(int i=0; i<100 && out.size() == 0; i++) Thread.sleep(50);
      return out.toString();
    }
    finally
    {
      System.setErr(err);
    }
  }

  @Test
  public void playsHeadlessAndEscapesWithCoins()
  {
    assertTrue(new CollapsingMaze().runTest(new LongTest("java stubs/Player.java", "1", null)) > 0);
  }

  @Test
  public void relaysThePlayersStandardError() throws Exception
  {
    assertTrue(stderrOf(() -> new LongTest("ls /no-such-file", "1", null)).contains("no-such-file"));
  }

  @Test
  public void displaysTheSeedsParameters()
  {
    String one = new CollapsingMaze().displayTestCase("1");
    for(String s : new String[] {"T = 10<br>", "W = 100<br>", "H = 100<br>", "p = 0.0<br>", "q = 0.1<br>"})
      assertTrue(one, one.contains(s));
    CollapsingMaze cm = new CollapsingMaze();
    assertEquals(cm.displayTestCase("7"), new CollapsingMaze().displayTestCase("7"));
    assertThrows(NumberFormatException.class, () -> new CollapsingMaze().displayTestCase("abc"));
    assertTrue(cm.T >= 10 && cm.T <= 100 && cm.D >= 0 && cm.D < 20);
    assertTrue(cm.W >= 100 && cm.W <= 1000 && cm.H >= 100 && cm.H <= 1000);
    assertTrue(cm.p >= 0 && cm.p < .1 && cm.q >= 0 && cm.q < .1);
    CollapsingMaze preset = new CollapsingMaze();
    preset.W = 20;
    preset.H = 30;
    preset.displayTestCase("7");
    assertEquals(20, preset.W);
    assertEquals(30, preset.H);
    assertTrue(cm.T == preset.T && cm.D == preset.D && cm.p == preset.p && cm.q == preset.q);
  }

  @Test
  public void scoresEachRowAcrossItsColumns()
  {
    assertArrayEquals(new double[] {6, 15}, new CollapsingMaze().score(new double[][] {{1, 2, 3}, {4, 5, 6}}), 0);
  }

  @Test
  public void seedMakesAPrunedMazeFromColumnZeroToTheRightEdge()
  {
    CollapsingMaze cm = new CollapsingMaze();
    cm.W = 60;
    cm.H = 40;
    cm.init("3", false);
    assertEquals(0, cm.curC);
    assertEquals(0, cm.maze[cm.curR][0]);
    boolean exit = false;
    for(int r=0; r<cm.H; r++) exit |= cm.maze[r][cm.W-1] >= 0;
    assertTrue(exit);
    for(int r=1; r+1<cm.H; r++) for(int c=1; c+1<cm.W; c++)
    {
      if (cm.maze[r][c] < 0) continue;
      int open = 0;
      for(int d=0; d<4; d++) if (cm.maze[r+cm.dr[d]][c+cm.dc[d]] >= 0) open++;
      assertTrue(r + " " + c, open >= 2);
    }
  }

  @Test
  public void movesDrillCountCoinsOnceAndEscapeByAnOriginalBorderCell()
  {
    // Ten hits open the rock above while the player stays at row 16, the eleventh enters the drilled
    // border cell, which is no exit, and going back down to the start, now left, escapes.
    Script drill = play(new CollapsingMaze(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2);
    assertEquals("16 16 16 16 16 16 16 16 16 16 16 15 ", drill.rows);
    assertTrue(drill.message, drill.message.startsWith("You collected 0 coins and escaped"));
    // Right onto the coin, down, back up onto its cell and left to the start.
    Script coin = play(new CollapsingMaze(), 1, 2, 0, 3);
    assertTrue(coin.message, coin.message.startsWith("You collected 1 coins and escaped"));
    assertTrue(coin.score > 0);
  }

  @Test
  public void errorsEndTheRunWithScoreZero() throws Exception
  {
    assertTrue(stderrOf(() -> assertEquals(0, new CollapsingMaze().runTest(new LongTest(null, "1", null)), 0))
        .contains("No valid -exec provided."));
    Script s = play(new CollapsingMaze(), 4);
    assertEquals("Invalid direction: 4", s.message);
    assertEquals(0, s.score, 0);
    s = play(new CollapsingMaze(), 3);
    assertEquals("Attempted to move off the board", s.message);
    assertEquals(0, s.score, 0);
    // Every turn collapses while the player drills up from the start.
    s = play(new CollapsingMaze()
    {
      public void init(String seed, boolean paramsOnly)
      {
        super.init(seed, paramsOnly);
        p = 1;
      }
    }, 0);
    assertEquals("You were smushed! :(", s.message);
    assertEquals(0, s.score, 0);
    for(String player : new String[] {"true", "echo x"})
    {
      LongTest test = new LongTest(player, "1", null);
      assertEquals(0, new CollapsingMaze().runTest(test), 0);
      assertFalse(test.getStatus());
    }
  }
}
