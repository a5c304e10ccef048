/*
 * Runs a collapsing-maze test, either as a one-shot PNG export of the starting maze or with an
 * optional Swing window that redraws the walk. main parses flags, clamps the grid size, builds the
 * CollapsingMaze and LongTest, and hands control to runTest. doupdate counts visits to the current
 * cell, sizes the panel, repaints, then pauses: it sleeps for delay ms, or, when delay is -1,
 * waits on moveLock until a typed space notifies it. MazeVis.paint reads the shared maze state,
 * moves a viewport around the current cell, and redraws only changed cells into a cached image,
 * using prev to record what each cell last showed.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Visualizer extends JFrame
{
    /**
     * Monitor shared by the step-mode wait in doupdate and the key listener's notify.
     */
    Object moveLock = new Object();
    CollapsingMaze cm;
    static MazeVis mv;
    int delay;
    
    /**
     * Counts how often each cell became the current cell; allocated on the first doupdate with the
     * maze's dimensions.
     */
    int[][] visited;
    
    /**
     * Per-cell code of what was last drawn into the cached image, so paint can skip cells whose
     * look is unchanged.
     */
    int[][] prev;
    
    /**
     * Position seen at the previous doupdate; both start at 0, so a start at (0,0) is not counted
     * on the first update.
     */
    int curR;
    int curC;
    int zoom = 10;
    
    public Visualizer(CollapsingMaze collapsingMaze, int delay)
    {
        this.cm = collapsingMaze;
        this.delay = delay;
    }

    public void doupdate()
    {
        if (visited == null) {
            visited = new int[cm.maze.length][cm.maze[0].length];
            prev = new int[cm.maze.length][cm.maze[0].length];
        }
        // A visit is counted only when the position has changed, so repeated updates without a
        // move leave the counts alone.
        if (curR != cm.curR || curC != cm.curC) {
            visited[cm.curR][cm.curC]++;
        }
        // Uses the static frame vis; a width under 200 becomes 1000 and a height under 100 becomes
        // 700, then both are capped to the grid size plus margin, e.g. 50 columns at zoom 10 cap
        // the width at 520.
        int width = vis.getWidth();
        int height = vis.getHeight();
        boolean changed = false;
        if (width < 200) {
            changed = true; width = 1000;
        }
        if (height < 100) {
            changed = true; height = 700;
        }
        if (width > visited[0].length * zoom + 20) {
            changed = true; width = visited[0].length * zoom + 20;
        }
        if (height > visited.length * zoom + 100) {
            changed = true; height = visited.length * zoom + 100;
        }
        if (changed) {
            vis.setSize(width, height);
        }
        curR = cm.curR;
        curC = cm.curC;
        validate();
        repaint();
        // delay above 0 sleeps, -1 blocks until a space is typed, and 0 or other negatives return
        // at once.
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            else if (delay == -1) {
                synchronized (moveLock) {
                    moveLock.wait();
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }    
    
    //Display part below
    public class MazeVis extends JPanel
    {
        int left;
        int right;
        int top;
        int bottom;
        
        BufferedImage bi;
        
        public MazeVis() 
        {
        }
        
        public void paint(Graphics g)
        {
            if (cm.maze == null) {
                return;
            }
            // Painting is held back, in 10 ms steps, until the maze reports ready.
            while (!cm.ready) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {}
            }
            
            // Distance in cells from a viewport edge that triggers recentering; zoom 10 gives 10
            // cells, and any zoom above 100 gives 0.
            int safeZone = 100 / zoom;
            
            
            Graphics2D g2 = (Graphics2D)g;
            g2.setFont(new Font(g2.getFont().getName(), Font.PLAIN, 20));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            FontMetrics fontMetrics = g2.getFontMetrics();
            int ascent = fontMetrics.getAscent();
        
            int wi = getWidth();
            // Height left for the grid after the text strip at the top.
            int he = getHeight() - ascent - 10;
            // Recenter the view when the current cell gets close to an edge
            if ((cm.curC - left < safeZone && cm.curC > safeZone) ||
                (right-1 - cm.curC < safeZone && cm.curC < cm.W - safeZone) ||
                (cm.curR - top < safeZone && cm.curR > safeZone) ||
                (bottom-1 - cm.curR < safeZone && cm.curR < cm.H - safeZone) ||
                right == 0) {
                // The image now maps to different cells, so clearing prev forces every visible
                // cell to be redrawn.
                prev = new int[prev.length][prev[0].length];
                int wiZone = wi / zoom;
                int heZone = he / zoom;
                // Example: panel 500 wide, zoom 10, so wiZone is 50; with curC 80 and W 100, left
                // becomes 55, overshoots to 105, and is pulled back to 50, giving right 100.
                left = cm.curC - wiZone/2;
                top = cm.curR - heZone/2;
                if (left + wiZone > cm.W){
                    left = cm.W - wiZone;
                }
                if (top + heZone > cm.H){
                    top = cm.H - heZone;
                }
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                right = left + wiZone;
                bottom = top + heZone;
                if (right > cm.W) right = cm.W;
                if (bottom > cm.H) bottom = cm.H;
            }
            
            int cellSize = zoom;
            
            // Sized from the first viewport and reused afterwards, so later panel resizes do not
            // resize it.
            if (bi == null) {
                bi = new BufferedImage((right-left)*cellSize, (bottom-top)*cellSize, BufferedImage.TYPE_INT_RGB);
            }
                
            Graphics big = bi.getGraphics();
            
            Color orange = new Color(255,186,0);
            
            // Only cells whose state changed since the last paint are redrawn
            for (int i = top; i < bottom; ++i) {
                for (int j = left; j < right; ++j) {
                    // Branch order sets priority: state -1, state -2, current cell, visited once,
                    // visited more, state 1, then open; each state has its own prev code, so a
                    // change of state forces a redraw.
                    if (cm.maze[i][j] == -1) {
                        if (prev[i][j] == 1)
                            continue;
                        prev[i][j] = 1;
                        // Shade scales drilled against T, e.g. drilled equal to T/2 gives 128;
                        // values at or above T clamp to 255.
                        int color = 256 * cm.drilled[i][j] / cm.T;
                        if (color >= 256) color = 255;
                        if (prev[i][j] == 1000 + color)
                            continue;
                        prev[i][j] = 1000 + color;
                        big.setColor(new Color(color, color, color));
                    }
                    else if (cm.maze[i][j] == -2) {
                        // Same scaling as above, drawn as a red tint whose paleness grows with
                        // drilled.
                        int color = 256 * cm.drilled[i][j] / cm.T;
                        if (color >= 256) color = 255;
                        if (prev[i][j] == 10 + color)
                            continue;
                        prev[i][j] = 10 + color;
                        big.setColor(new Color(255, color, color));
                    }
                    else if (i == cm.curR && j == cm.curC) {
                        if (prev[i][j] == 3)
                            continue;
                        prev[i][j] = 3;
                        big.setColor(Color.blue);
                    }
                    else if (visited != null && visited[i][j] == 1) {
                        if (prev[i][j] == 4)
                            continue;
                        prev[i][j] = 4;
                        big.setColor(Color.green);
                    }
                    else if (visited != null && visited[i][j] > 1) {
                        if (prev[i][j] == 5)
                            continue;
                        prev[i][j] = 5;
                        big.setColor(Color.green);
                    }
                    else if (cm.maze[i][j] == 1) {
                        if (prev[i][j] == 6)
                            continue;
                        prev[i][j] = 6;
                        big.setColor(orange);
                    }
                    else {
                        if (prev[i][j] == 7)
                            continue;
                        prev[i][j] = 7;
                        big.setColor(Color.white);
                    }
                    big.fillRect((j-left)*cellSize, (i-top)*cellSize, cellSize, cellSize);
                }
            }
            
            // Drawn below the text strip of ascent plus 10 pixels.
            g2.drawImage(bi, null, 0, ascent+10);
            
            g.setColor(Color.gray);
            // Status strip is a fixed 300 pixels wide.
            g.fillRect(0, 0, 300, ascent + 10);
            g.setColor(Color.black);
            g.drawString("Coins so far = " + cm.coins + ", time = " + cm.time, 0, ascent + 5);
        }
    }
    
    /**
     * Static so main, its listeners and doupdate all reach the single frame; it stays null under
     * -novis, and that null is what LongTest receives.
     */
    static Visualizer vis;
    public static void main(String[] args)
    {
        /* Read arguments */
        String execCmd = null;
        boolean noVis = false;
        String seed = "1";
        int delay = 100;
        int zoom = 10;
        String output = null;
        int H = 0;
        int W = 0;
        
        boolean exit = false;
        
        // Flags that take a value read the next argument through ++i, so a trailing flag with no
        // value throws; unknown flags are ignored.
        for (int i = 0; i < args.length; ++i)
        {
            if (args[i].equals("-exec")) execCmd = args[++i];
            else if (args[i].equals("-seed")) seed = args[++i];
            else if (args[i].equals("-delay")) delay = Integer.parseInt(args[++i]);
            else if (args[i].equals("-novis")) noVis = true;
            else if (args[i].equals("-output")) output = args[++i];
            else if (args[i].equals("-zoom")) zoom = Integer.parseInt(args[++i]);
            else if (args[i].equals("-H")) H = Integer.parseInt(args[++i]);
            else if (args[i].equals("-W")) W = Integer.parseInt(args[++i]);
            else if (args[i].equals("-exit")) exit = true;
        }
        /* Load test data */
        if (H < 10 && H != 0) H = 10;
        // H and W are clamped to 10..1000, while 0 is kept as is.
        if (H > 1000) H = 1000;
        if (W < 10 && W != 0) W = 10;
        if (W > 1000) W = 1000;
        CollapsingMaze collapsingMaze = new CollapsingMaze();
        collapsingMaze.W = W;
        collapsingMaze.H = H;
        // Export mode renders the initialised maze at zoom pixels per cell into a PNG and exits
        // without running the test.
        if (output != null) {
            collapsingMaze.init(seed, false);
            BufferedImage bi = new BufferedImage(collapsingMaze.W * zoom, 
                collapsingMaze.H * zoom, 
                BufferedImage.TYPE_INT_RGB);
            
            for (int i = 0; i < collapsingMaze.H; i++) {
                for (int j = 0; j < collapsingMaze.W; j++) {
                    for (int ii = 0; ii < zoom; ++ii)
                        for (int jj = 0; jj < zoom; ++jj){
                            int c = 0;
                            // 255 as an RGB int is pure blue for the current cell; state 0 is
                            // white, 1 orange, anything else black.
                            if (i == collapsingMaze.curR && j == collapsingMaze.curC)
                                c = 255;
                            else if (collapsingMaze.maze[i][j] == 0)
                                c = 0xFFFFFF;
                            else if (collapsingMaze.maze[i][j] == 1)
                                c = 0xFFBA00;
                            else 
                                c = 0x000000;
                            bi.setRGB(j*zoom+jj, i*zoom+ii, c);
                    }
                }
            }
            
            try {
                ImageIO.write(bi, "png", new File(output));
            }            
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            System.exit(0);
        }
        
        if (!noVis) vis = new Visualizer(collapsingMaze, delay);
        
        final LongTest test = new LongTest(execCmd, seed, vis);
        
        if (!noVis) {
            vis.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window kills the external process before exiting.
                    if (test.proc != null) test.proc.destroy();
                    System.exit(0);
                }
            });
            vis.addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    // Space advances only in step mode, where doupdate is waiting on moveLock.
                    if (vis.delay == -1) {
                        if (e.getKeyChar() == ' ') {
                            synchronized (vis.moveLock) {
                                vis.moveLock.notify();
                            }                      
                        }
                    }
                }
            });

            // MazeVis is an inner class, so it is created through the vis instance; zoom is set
            // before the window is shown.
            mv = vis.new MazeVis();
            vis.zoom = zoom;
            vis.getContentPane().add(mv);
            vis.setVisible(true);
        }
        
        collapsingMaze.runTest(test);
        
        if (test.proc != null) test.proc.destroy();
        // After runTest returns, one last update draws the final state, waiting for a space in
        // step mode; without -exit the window stays open, with it the program ends about 3 seconds
        // later.
        if (!noVis) vis.doupdate();
        else System.exit(0);
        if (exit) {
            try {Thread.sleep(3000); } catch(Exception e) {}
            System.exit(0);
        }
    }
}
