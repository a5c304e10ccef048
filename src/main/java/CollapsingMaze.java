/*
 * Builds a seeded grid maze, runs a turn-by-turn escape game against an external player through
 * LongTest, and scores the result. init draws the parameters and carves one to three random
 * passages with dfs, running from column 0 to the right edge. It then strips dead ends with prune,
 * scatters coins, and estimates exp by running collapseTime on copies of the grid. runTest
 * alternates random collapses with a move sent to the player and its reply, until the player is
 * crushed, errs or reaches a border opening. Negative cell values are walls, and values of zero or
 * more are open; during generation an open cell's bits record which passages use it.
 */
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class CollapsingMaze
{
  /**
   * W and H are the grid size, T the number of bumps that break a wall, and D the largest collapse
   * radius; a positive W or H set before init is kept.
   */
  int W, H, D, T, time;
  double p,q,exp;
  boolean ready = false;
  int P;

  int[][] maze, drilled;
  boolean done;
  /**
   * Direction index 0 is up, 1 right, 2 down and 3 left, and the player's replies use the same
   * indices.
   */
  int[] dr = new int[] {-1,0,1,0};
  int[] dc = new int[] {0,1,0,-1};
  Random rnd;
  int curR, curC;
  int[] colR, colC;
  int[][] sol;

  /**
   * Counts the in-grid neighbours whose value is positive and carries bit t, that is, cells
   * already on passage t.
   */
  int adj(int r, int c, int t)
  {
    int ret = 0;
    int m = 1 << t;
    for(int i=0; i<4; i++)
    {
      int nr = r+dr[i];
      int nc = c+dc[i];
      if (nr < 0 || nc < 0 || nr > H-1 || nc > W-1) continue;
      if (maze[nr][nc] <= 0) continue;
      if ((maze[nr][nc] & m) <= 0) continue;
      ret++;
    }
    return ret;
  }

  /**
   * Marks the cell as used by passage t, first turning a wall into 0 so that the OR yields a
   * positive mask.
   */
  void set(int r, int c, int t)
  {
    if (maze[r][c] < 0) maze[r][c] = 0;
    maze[r][c] |= ( 1 << t );
  }

  /**
   * Carves passage t with an iterative depth-first walk from (r,c), using an explicit stack sized
   * W*H. A popped cell is kept only if it is in column 0 or touches exactly one passage-t cell, so
   * the passage stays one cell wide and never loops. Neighbours stay off the top, bottom and left
   * borders, and the right border column is entered only until done is set.
   */
  void dfs(int r, int c, int t)
  {
    int[] str = new int[W*H];
    int[] stc = new int[W*H];
    str[0] = r; stc[0] = c;
    int stp = 1;
    int[] is = new int[4];
    set(r,c,t);
    done = false;
    while(stp>0)
    {
      stp--;
      r = str[stp];
      c = stc[stp];

      if (c == 0 || adj(r,c,t)==1)
      {
        set(r,c,t);
        // add nbrs in random order
        for(int i=0; i<4; i++)
        {
          // Fisher–Yates shuffle of the four directions, so the walk branches in a random order.
          is[i] = i;
          int n = rnd.nextInt(i+1);
          int tmp = is[n];
          is[n] = is[i];
          is[i] = tmp;
        }
        for(int i=0; i<4; i++)
        {
          int d = is[i];
          int nr = r+dr[d];
          int nc = c+dc[d];
          if (nr <= 0 || nc <= 0) continue;
          if (nr >= H-1) continue;
          if (nc >= W-1 && done) continue;

          // The same test is repeated when the cell is popped, because later carving may have
          // given it a second neighbour by then.
          if (adj(nr, nc, t) != 1) continue;
          // A right-edge cell is marked at once and not pushed, so the walk never continues along
          // the edge.
          if (nc == W-1)
          {
            set(nr,nc,t);
            done = true;
          }
          else
          {
            str[stp] = nr;
            stc[stp] = nc;
            stp++;
          }
        }
      }
    }
  }

  int[] openr, openc;
  int openptr;
  int[] qr, qc, qd;
  int[] adjs;
  int[][] rsa, csa, trsa, tcsa;
  int[] ptrs;

  /**
   * The BFS queues hold 4*D*D+1 entries, which covers the 2*D*D+2*D+1 cells within distance D: for
   * D=19 there are 1445 slots for 761 cells.
   */
  void collapseInit()
  {
    if (openr == null)
    {
      openr = new int[H*W];
      openc = new int[H*W];
      qr = new int[D*D*4+1];
      qc = new int[D*D*4+1];
      qd = new int[D*D*4+1];
    }
  }

  int coins;

  /**
   * Collapses random areas until no open cell remains and returns how many collapses that took; it
   * overwrites maze, so init runs it on a copy. The open list is rebuilt only when the cells
   * collapsed since the last rebuild exceed 80% of its length, and stale entries are skipped by
   * drawing again.
   */
  int collapseTime()
  {
    collapseInit();
    int r, c;
    int ct = 0;

    openptr = 0;
    for(r=0; r<H; r++) for(c=0; c<W; c++)
    {
      if (maze[r][c] >= 0)
      {
        openr[openptr] = r;
        openc[openptr] = c;
        openptr++;
      }
    }
    int chgd = 0;
    while(true)
    {
      if (chgd > openptr * .8)
      {
        chgd = 0;
        openptr = 0;
        for(int r1=0; r1<H; r1++) for(int c1=0; c1<W; c1++)
        {
          if (maze[r1][c1] >= 0)
          {
            openr[openptr] = r1;
            openc[openptr] = c1;
            openptr++;
          }
        }
      }
      // Once every listed cell has collapsed, the count equals the list length and forces a
      // rebuild, so an empty rebuilt list is the exit and the redraw loop below always finds an
      // open cell.
      if (openptr == 0) return ct;

      while(true)
      {
        int idx = rnd.nextInt(openptr);
        r = openr[idx];
        c = openc[idx];
        if (maze[r][c]<0) continue;
        break;
      }
      // The radius runs from 0 to D; the breadth-first spread passes only through open cells and
      // marks each one -2, so walls stop it.
      int rad = rnd.nextInt(D+1);
      int stp = 0, edp = 1;
      qr[0] = r;
      qc[0] = c;
      qd[0] = 0;
      maze[r][c] = -2;
      chgd++;
      while(stp<edp)
      {
        int cr = qr[stp];
        int cc = qc[stp];
        int cd = qd[stp];
        stp++;
        for(int i=0; i<4 && cd<rad; i++)
        {
          int nr = cr+dr[i];
          int nc = cc+dc[i];
          if (nr < 0 || nr >= H) continue;
          if (nc < 0 || nc >= W) continue;
          if (maze[nr][nc] < 0) continue;
          maze[nr][nc] = -2;
          chgd++;
          qr[edp] = nr;
          qc[edp] = nc;
          qd[edp] = cd+1;
          edp++;
        }
      }
      ct++;
    }
  }

  /**
   * Performs a single collapse for the live game, spreading exactly as collapseTime does, then
   * copies the affected cells into colR and colC to be sent to the player.
   */
  void collapse()
  {
    collapseInit();
    int r, c;

    openptr = 0;
    for(r=0; r<H; r++) for(c=0; c<W; c++)
    {
      if (maze[r][c] >= 0)
      {
        openr[openptr] = r;
        openc[openptr] = c;
        openptr++;
      }
    }
    if (openptr == 0) return;
    r = rnd.nextInt(openptr);
    int sr = openr[r];
    int sc = openc[r];
    int rad = rnd.nextInt(D+1);
    int stp = 0, edp = 1;
    qr[0] = sr;
    qc[0] = sc;
    qd[0] = 0;
    maze[sr][sc] = -2;
    while(stp<edp)
    {
      int cr = qr[stp];
      int cc = qc[stp];
      int cd = qd[stp];
      stp++;
      for(int i=0; i<4 && cd<rad; i++)
      {
        int nr = cr+dr[i];
        int nc = cc+dc[i];
        if (nr < 0 || nr >= H) continue;
        if (nc < 0 || nc >= W) continue;
        if (maze[nr][nc] < 0) continue;
        maze[nr][nc] = -2;
        qr[edp] = nr;
        qc[edp] = nc;
        qd[edp] = cd+1;
        edp++;
      }
    }
    colR = new int[edp];
    colC = new int[edp];
    for(int i=0; i<edp; i++)
    {
      colR[i] = qr[i];
      colC[i] = qc[i];
    }
  }

  /**
   * Runs one dead-end pass for passage t. The first call lists every interior cell; later calls
   * use the neighbours queued by the previous pass, which may repeat. A listed cell with at most
   * one passage-t neighbour loses bit t and becomes a wall once no passage uses it. Border cells
   * are never listed, so the entry and the exit survive. Returns -1 when nothing is queued,
   * otherwise the number of cells walled.
   */
  int pruneOne(int t)
  {
    int[] rs = rsa[t];
    int[] cs = csa[t];
    int[] trs = trsa[t];
    int[] tcs = tcsa[t];
    int ws = ptrs[t];
    if (rs == null)
    {
      rs = rsa[t] = new int[H*W];
      cs = csa[t] = new int[H*W];
      trs = trsa[t] = new int[H*W];
      tcs = tcsa[t] = new int[H*W];
      for(int ri=1; ri+1<H; ri++) for(int ci=1; ci+1<W; ci++)
      {
        rs[ws] = ri;
        cs[ws] = ci;
        ws++;
      }
    }
    // All degrees are computed before any removal, so each pass trims only the current ends and
    // shortens each dead end by one cell.
    for(int i=0; i<ws; i++)
    {
      int r = rs[i];
      int c = cs[i];
      if (maze[r][c] >= 0)
      {
        adjs[i] = adj(r,c,t);
      }
    }
    int np = 0;
    int sub = 0;
    for(int i=0; i<ws; i++)
    {
      if (adjs[i] > 1) continue;
      int r = rs[i];
      int c = cs[i];
      if (maze[r][c] >= 0)
      {
        if ((maze[r][c] & (1<<t)) <= 0) continue;
        maze[r][c] &= ~(1 << t);
        if (maze[r][c] == 0)
        {
          sub++;
          maze[r][c] = -1;
        }
        for(int d=0; d<4; d++)
        {
          int nr = r+dr[d];
          int nc = c+dc[d];
          // The removed cell is interior, so its neighbours index safely; only interior neighbours
          // still on passage t are queued.
          if ((maze[nr][nc] & (1 << t)) > 0 && nr>=1 && nr+1 < H && nc>=1 && nc + 1 < W)
          {
            trs[np] = nr;
            tcs[np] = nc;
            np++;
          }
        }
      }
    }
    // swap work lists for the next pass
    trsa[t] = rs; rsa[t] = trs;
    tcsa[t] = cs; csa[t] = tcs;
    ptrs[t] = np;
    return np==0? -1 : sub;
  }

  /**
   * Repeats pruneOne over all ts passages until the open count is at most th*W*H or no passage has
   * work left; with th of 0, as init passes, only the second condition can stop it.
   */
  void prune(double th, int ts)
  {
    adjs = new int[H*W];
    rsa = new int[ts][];
    csa = new int[ts][];
    trsa = new int[ts][];
    tcsa = new int[ts][];
    ptrs = new int[ts];

    int open = 0;
    for(int r=0; r<H; r++) for(int c=0; c<W; c++)
    {
      if (maze[r][c] >= 0)
      {
        open++;
      }
    }
    while(open > th*W*H)
    {
      boolean changed = false;
      int walled = 0;
      for(int t=0; t<ts; t++)
      {
        int i = pruneOne(t);
        if (i >= 0)
        {
          walled += i;
          changed = true;
        }
      }
      if (!changed) break;
      open -= walled;
    }
  }

  void reset()
  {
    for(int row=0; row<H; row++) for(int col=0; col<W; col++)
    {
      maze[row][col] = -1;
    }
  }

  /**
   * Seeds SHA1PRNG with the numeric seed; seed "1" fixes a 100 by 100 grid with T=10, p=0 and
   * q=0.1, and paramsOnly stops once the parameters are drawn.
   */
  public void init(String seed, boolean paramsOnly)
  {
    try
    {
      rnd = SecureRandom.getInstance("SHA1PRNG");
      rnd.setSeed(Long.parseLong(seed));
    }
    catch(NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }

    // w and h fall in 100..1000 and are drawn even when W or H is preset, so the later draws (T
    // 10..100, D 0..19, p and q below 0.1) stay the same.
    int w = rnd.nextInt(901) + 100;
    int h = rnd.nextInt(901) + 100;

    if (W <= 0)
    {
      if (seed.equals("1"))
        W = 100;
      else
        W = w;
    }
    if (H <= 0)
    {
      if (seed.equals("1"))
        H = 100;
      else
        H = h;
    }

    T = rnd.nextInt(91) + 10;

    D = rnd.nextInt(20);
    p = rnd.nextDouble() / 10.0;
    q = rnd.nextDouble() / 10.0;

    if (seed.equals("1"))
    {
      T = 10;
      p = 0;
      q = .1;
    }

    if (paramsOnly) return;

    // All passages start in column 0, and curR ends as the last passage's start row, which becomes
    // the player's start.
    int ts = rnd.nextInt(3)+1;
    maze = new int[H][W];
    drilled = new int[H][W];

    reset();

    done = false;
    curC = 0;
    for(int t=0; t<ts; t++)
    {
      curR = rnd.nextInt(H);
      dfs(curR, curC, t);
    }

    prune(0.0, ts);

    // Each open cell holds a coin with probability q.
    for(int row=0; row<H; row++) for(int col=0; col<W; col++)
    {
      if (maze[row][col]<0) continue;
      if (rnd.nextDouble() < q)
      {
        maze[row][col] = 1;
      }
      else
        maze[row][col] = 0;
    }
    maze[curR][curC] = 0;
    int[][] bak = maze;
    maze = new int[H][W];

    // Each of ten collapse simulations adds ct*q/10/p, with 0.01 used when p is 0; an average ct
    // of 200 with q=0.1 and p=0.05 gives exp = 200*0.1/0.05 = 400.
    int tests = 10;
    for(int i=0; i<tests; i++)
    {
      for(int row=0; row<H; row++) for(int col=0; col<W; col++) maze[row][col] = bak[row][col];
      int ct = collapseTime();
      if (p == 0.) exp += ct*q / tests / 0.01;
      else exp += ct*q / tests / p;
    }
    maze = bak;
    ready = true;
  }

  /**
   * Renders '^' for the start, '.' for empty, '*' for a coin and '#' for any wall.
   */
  String[] mazeAsString()
  {
    String[] ret = new String[H];
    for(int r=0; r<H; r++)
    {
      ret[r]="";
      for(int c=0; c<W; c++)
      {
        if (curR == r && curC == c)
          ret[r] += '^';
        else if (maze[r][c] == 0)
          ret[r] += '.';
        else if (maze[r][c] == 1)
          ret[r] += '*';
        else
          ret[r] += '#';
      }
    }
    return ret;
  }

  /**
   * Each turn first collapses cells with probability p and fails if the player's cell went down,
   * then sends the collapse and the position and reads a direction. Moving into a wall leaves the
   * player in place and adds a bump, and the T-th bump opens the cell. Reaching a border cell that
   * was open in the starting map, after leaving the start, scores coins/exp.
   */
  public double runTest(LongTest test)
  {
    init(test.getTest(), false);
    int timelimit = 20000;
    test.setTimeLimit(timelimit);
    String[] mazeAsString = mazeAsString();
    test.init(mazeAsString, T);
    if (!test.getStatus()) return 0.0;
    test.getResult_init();
    if (!test.getStatus()) return 0.0;

    timelimit -= test.getTime();

    boolean hasLeft = false;

    while(true)
    {
      boolean collapse = rnd.nextDouble() < p;
      if (collapse)
      {
        collapse();
      }
      else colC = colR = new int[0];
      if (maze[curR][curC] < 0)
      {
        test.addFatalError("You were smushed! :(");
        return 0.0;
      }
      test.setTimeLimit(timelimit);
      test.move(colR, colC, curR, curC);
      time++;
      if (!test.getStatus()) return 0.0;
      int d = test.getResult_move();
      if (!test.getStatus()) return 0.0;
      timelimit -= test.getTime();
      if (d < 0 || d > 3)
      {
        test.addFatalError("Invalid direction: " + d);
        return 0.0;
      }
      int nr = curR + dr[d];
      int nc = curC + dc[d];
      if (nr < 0 || nc < 0 || nr == H || nc == W)
      {
        test.addFatalError("Attempted to move off the board");
        return 0.0;
      }
      if (maze[nr][nc] < 0)
      {
        drilled[nr][nc]++;

        if (drilled[nr][nc] == T)
        {
          maze[nr][nc] = 0;
          drilled[nr][nc] = 0;
        }
      }
      else
      {
        curR = nr;
        curC = nc;
      }

      if (maze[curR][curC] == 1)
      {
        coins++;
        maze[curR][curC] = 0;
      }

      // hasLeft keeps the start cell, which lies in column 0, from counting as an immediate
      // escape.
      if (mazeAsString[curR].charAt(curC) != '^') hasLeft = true;
      // Testing against the starting map means a border wall opened by drilling does not count as
      // an exit.
      if ((curC == 0 || curR == 0 || curC == W-1 || curR == H-1) &&
             mazeAsString[curR].charAt(curC) != '#' &&
             hasLeft)
      {
        test.addFatalError("You collected " + coins + " coins and escaped successfully!  Your score is " + (coins/exp) + " (" + coins + "/" + exp + ")");
        return coins/exp;
      }
    }
  }

  public String checkData(String display)
  {
    return "";
  }

  /**
   * Sums each row of results across all of its columns.
   */
  public double[] score (double[][] results)
  {
    double[] ret = new double[results.length];
    for(int col=0; col<results[0].length; col++)
    {
      for(int row=0; row<results.length; row++)
      {
        ret[row] += results[row][col];
      }
    }
    return ret;
  }

  /**
   * Passes paramsOnly to init, so only the parameters are drawn, and lists them with <br> line
   * breaks.
   */
  public String displayTestCase(String in)
  {
    init(in, true);

    StringBuffer ret = new StringBuffer();
    ret.append("seed = ").append(in).append("<br>\n");
    ret.append("T = ").append(T).append("<br>\n");
    ret.append("W = ").append(W).append("<br>\n");
    ret.append("H = ").append(H).append("<br>\n");
    ret.append("D = ").append(D).append("<br>\n");
    ret.append("p = ").append(p).append("<br>\n");
    ret.append("q = ").append(q).append("<br>\n");
    return ret.toString();
  }
}
