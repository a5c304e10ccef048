import java.io.InputStream;

/**
 * Copies the player's standard error to this program's standard error on its own thread, so the
 * player's debug output shows beside the messages here and the player never blocks on a full pipe.
 */
class ErrorReader extends Thread
{
    InputStream error;

    public ErrorReader(InputStream error)
    {
        this.error = error;
        // A daemon, so a run that dies on an exception does not wait here for the player.
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            error.transferTo(System.err);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
