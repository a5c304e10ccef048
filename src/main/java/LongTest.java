/*
 * Runs the player program as a child process and carries the game's text protocol over its
 * standard streams: init writes the grid once, move writes each turn, and getResult_move reads one
 * direction per line. Any write or read failure clears status, which runTest checks after each
 * call before going on. The process's error stream is passed to an ErrorReader that is started at
 * construction.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

class LongTest
{
    Process proc;
    InputStream is;
    OutputStream os;
    BufferedReader br;
    boolean status;
    String seed;
    Visualizer vis;

    public LongTest(String command, String seed, Visualizer vis)
    {
        this.vis = vis;
        this.seed = seed;
        status = true;
        // With a null command no process starts, os stays null, and init only prints a warning.
        if (command != null)
        {
            try
            {
                proc = Runtime.getRuntime().exec(command);
                os = proc.getOutputStream();
                is = proc.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                new ErrorReader(proc.getErrorStream()).start();
            }
            catch(Exception e)
            {
                status = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes "rows columns", each maze row, then T, and flushes so the player can read them before
     * its first move.
     */
    public void init(String[] mazeAsString, int T)
    {
        if (os != null)
        {
            if (vis != null) vis.doupdate();

            // send to STDIN
            try
            {
                StringBuffer ret = new StringBuffer();
                ret.append(mazeAsString.length).append(' ').append(mazeAsString[0].length()).append('\n');
                for(int i=0; i<mazeAsString.length; i++) ret.append(mazeAsString[i]).append('\n');
                ret.append(T).append('\n');
                os.write(ret.toString().getBytes());
                os.flush();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                status = false;
            }
        }
        else System.err.println("No valid -exec provided.");
    }

    /**
     * Sends the count, a line of rows, a line of columns, then the player's row and column. With no
     * collapse this is "0" and two empty lines.
     */
    public void move (int[] collapseR, int[] collapseC, int curR, int curC)
    {
        if (os != null)
        {
            try
            {
                if (vis != null) vis.doupdate();

                StringBuffer ret = new StringBuffer();
                ret.append(collapseR.length).append('\n');
                for(int j=0; j<2; j++)
                {
                    int[] toUse = j==0 ? collapseR : collapseC;
                    for(int i=0; i<toUse.length; i++)
                    {
                        if (i>0) ret.append(' ');
                        ret.append(toUse[i]);
                    }
                    ret.append('\n');
                }
                ret.append(curR).append(' ').append(curC).append('\n');
                os.write(ret.toString().getBytes());
                os.flush();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                status = false;
            }
        }
    }

    /**
     * Returns 0 without reading; no reply to init is taken from the player.
     */
    public int getResult_init()
    {
        return 0;
    }
    /**
     * Reads one line and parses it as the direction; end of stream or a non-number sets status
     * false and returns 0, which would read as up, so callers must check status first.
     */
    public int getResult_move()
    {
        try
        {
            String line = br.readLine();
            if (line == null)
            {
                status = false;
                return 0;
            }
            return Integer.parseInt(line.trim());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            status = false;
            return 0;
        }
    }

    public void addFatalError(String message)
    {
        System.err.println(message);
    }

    public boolean getStatus()
    {
        return status;
    }

    /**
     * No limit is enforced, and getTime always reports 0, so the time runTest has left never
     * shrinks.
     */
    public void setTimeLimit(int lim)
    {
    }

    public int getTime()
    {
        return 0;
    }

    public String getTest()
    {
        return seed;
    }
}
