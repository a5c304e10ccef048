import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in player for -exec, run as "java stubs/Player.java": the real player is the user's own
 * program. It walks a shortest route over open cells to the nearest border cell that was open on
 * the original map, other than the start, and plans again only when a collapse cuts that route.
 * With no route it steps right, drilling.
 */
public class Player
{
  static int H, W;
  static String[] map;
  static boolean[][] open;
  static int[] dr = new int[] {-1,0,1,0};
  static int[] dc = new int[] {0,1,0,-1};

  /**
   * Breadth-first search from (r, c). Returns the route's cells as r*W+c, from (r, c) to the
   * nearest exit, or null when there is none.
   */
  static int[] plan(int r, int c)
  {
    int[] prev = new int[H*W];
    int[] queue = new int[H*W];
    java.util.Arrays.fill(prev, -1);
    int head = 0, tail = 0;
    queue[tail++] = r*W+c;
    prev[r*W+c] = r*W+c;
    while(head < tail)
    {
      int cell = queue[head++];
      int cr = cell / W;
      int cc = cell % W;
      char ch = map[cr].charAt(cc);
      if ((cr == 0 || cc == 0 || cr == H-1 || cc == W-1) && ch != '#' && ch != '^')
      {
        int len = 0;
        for(int x=cell; x != prev[x]; x = prev[x]) len++;
        int[] route = new int[len+1];
        for(int x=cell, i=len; i>=0; x = prev[x], i--) route[i] = x;
        return route;
      }
      for(int d=0; d<4; d++)
      {
        int nr = cr+dr[d];
        int nc = cc+dc[d];
        if (nr < 0 || nc < 0 || nr >= H || nc >= W || !open[nr][nc] || prev[nr*W+nc] >= 0) continue;
        prev[nr*W+nc] = cell;
        queue[tail++] = nr*W+nc;
      }
    }
    return null;
  }

  public static void main(String[] args) throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String[] hw = in.readLine().trim().split(" ");
    H = Integer.parseInt(hw[0]);
    W = Integer.parseInt(hw[1]);
    map = new String[H];
    open = new boolean[H][W];
    for(int r=0; r<H; r++)
    {
      map[r] = in.readLine();
      for(int c=0; c<W; c++) open[r][c] = map[r].charAt(c) != '#';
    }
    in.readLine();
    int[] route = null;
    int k = 0;
    String line;
    while((line = in.readLine()) != null)
    {
      int n = Integer.parseInt(line.trim());
      String[] rows = in.readLine().trim().split(" ");
      String[] cols = in.readLine().trim().split(" ");
      String[] pos = in.readLine().trim().split(" ");
      int r = Integer.parseInt(pos[0]);
      int c = Integer.parseInt(pos[1]);
      // A drilled cell is open once the player stands in it.
      open[r][c] = true;
      for(int i=0; i<n; i++) open[Integer.parseInt(rows[i])][Integer.parseInt(cols[i])] = false;
      // A collapse cuts the route when it closes a cell still ahead.
      for(int j=k; n > 0 && route != null && j<route.length; j++)
      {
        if (!open[route[j] / W][route[j] % W]) route = null;
      }
      if (route == null)
      {
        route = plan(r, c);
        k = 0;
        if (route != null) System.err.println("Planned a route of " + (route.length-1) + " steps");
      }
      int d = 1;
      if (route != null)
      {
        k++;
        for(d=0; route[k] != (r+dr[d])*W+c+dc[d]; d++);
      }
      System.out.println(d);
    }
  }
}
