/*
 * Tests the Visualizer in two ways. One starts a separate JVM that saves the seeded maze as a PNG,
 * which is compared cell by cell with a CollapsingMaze built from the same seed. The other runs in
 * process and reads the static window and panel afterwards. Colours follow one order: player blue,
 * rock black, visited green, coin orange, open white. Step mode is driven by typing keys to the
 * window whenever the run thread parks.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Needs a display: run under xvfb-run.
 */
public class VisualizerTest
{
  static BufferedImage png(String... args) throws Exception
  {
    File file = File.createTempFile("maze", ".png");
    String[] command = new String[] {System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Visualizer", "-output", file.getPath()};
    String[] all = new String[command.length + args.length];
    System.arraycopy(command, 0, all, 0, command.length);
    System.arraycopy(args, 0, all, command.length, args.length);
    // inheritIO lets the child's output and errors appear in the test log, and a nonzero exit
    // fails the test before the file is read.
    assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
    return ImageIO.read(file);
  }

  @Test
  public void writesTheMazeAsAPng() throws Exception
  {
    BufferedImage bi = png("-zoom", "4", "-seed", "2");
    CollapsingMaze cm = new CollapsingMaze();
    cm.init("2", false);
    assertEquals(cm.W * 4, bi.getWidth());
    assertEquals(cm.H * 4, bi.getHeight());
    for(int r=0; r<cm.H; r++) for(int c=0; c<cm.W; c++)
    {
      // Offset 3 samples the last pixel of each 4 by 4 block, and the mask drops the alpha byte.
      int rgb = bi.getRGB(c*4+3, r*4+3) & 0xFFFFFF;
      if (r == cm.curR && c == cm.curC) assertEquals(0x0000FF, rgb);
      else assertEquals(cm.maze[r][c] == 0 ? 0xFFFFFF : cm.maze[r][c] == 1 ? 0xFFBA00 : 0, rgb);
    }
  }

  @Test
  public void sizeOptionsAreClampedAndZeroKeepsTheSeedsSize() throws Exception
  {
    BufferedImage bi = png("-zoom", "1", "-seed", "1", "-W", "5", "-H", "0");
    // A width of 5 rises to the minimum of 10, while a height of 0 keeps seed 1's H of 100.
    assertEquals(10, bi.getWidth());
    assertEquals(100, bi.getHeight());
    bi = png("-zoom", "1", "-seed", "1", "-W", "2000", "-H", "10");
    assertEquals(1000, bi.getWidth());
    assertEquals(10, bi.getHeight());
  }

  @Test
  public void windowDrawsThePlayerCoinsRockAndVisitedCells() throws Exception
  {
    Visualizer.main(new String[] {"-exec", "java stubs/Player.java", "-seed", "1", "-delay", "0"});
    Visualizer vis = Visualizer.vis;
    Visualizer.MazeVis mv = Visualizer.mv;
    CollapsingMaze cm = vis.cm;
    // Painting happens on the event thread before mv.bi is read, and the throwaway Graphics only
    // receives the draw.
    SwingUtilities.invokeAndWait(() -> mv.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()));
    Set<Integer> seen = new HashSet<>();
    for(int r=mv.top; r<mv.bottom; r++) for(int c=mv.left; c<mv.right; c++)
    {
      int want = r == cm.curR && c == cm.curC ? 0x0000FF : cm.maze[r][c] < 0 ? 0 :
          vis.visited[r][c] > 0 ? 0x00FF00 : cm.maze[r][c] == 1 ? 0xFFBA00 : 0xFFFFFF;
      assertEquals(r + " " + c, want, mv.bi.getRGB((c-mv.left)*vis.zoom, (r-mv.top)*vis.zoom) & 0xFFFFFF);
      seen.add(want);
    }
    // All five colours must show in the visible window, so each branch of the colour rule is
    // checked.
    assertEquals(5, seen.size());
  }

  @Test
  public void stepModeWaitsForASpaceKey() throws Exception
  {
    Visualizer.vis = null;
    Thread run = new Thread(() -> Visualizer.main(new String[] {"-exec", "java stubs/Player.java", "-delay", "-1"}));
    run.setDaemon(true);
    run.start();
    for(char key : new char[] {'x', ' ', ' ', ' '})
    {
      // Polls until the run thread parks, so each key is typed only once it is awaited.
      do Thread.sleep(200); while(run.getState() != Thread.State.WAITING);
      // The 'x' is not a space and must leave the run waiting.
      Visualizer.vis.getKeyListeners()[0].keyTyped(new KeyEvent(Visualizer.vis, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
    }
    do Thread.sleep(200); while(run.getState() != Thread.State.WAITING);
    // The first space lets the map through, and each later one a turn.
    assertEquals(2, Visualizer.vis.cm.time);
  }
}
