package mellerix.browser;

/**
 * The class extends {@link Thread} and supports three types of system
 * action events:
 * <p><ul><li>SAVE COOKIES (action=1),</li>
 * <li>SAVE SETTINGS (action=2),</li>
 * <li>LOAD SETTINGS (action=3)</li></ul></p>
 */
public class ActionThread extends Thread
{
    /**
     * Selects the work done in run(): 1 saves cookies, 2 saves settings, 3 loads settings; any
     * other value makes the thread do nothing.
     */
    int action;

    public ActionThread(final int action)
    {
        this.action = action;
    }

    public void run()
    {
        if (1 == action)
        {
            // A failed cookie save is swallowed, so the thread still ends normally.
            try
            {
                BrowserHelper.saveCookies();
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
        else if (2 == action)
        {
            BrowserHelper.saveSettings();
        }
        else if (3 == action)
        {
            BrowserHelper.loadSettings();
        }
    }
}
