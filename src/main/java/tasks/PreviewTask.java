/*
 * Generates previews for local files among the items by offering each matching file to the
 * server's preview workers, then passes the full item list on unchanged. An item must match
 * sourceFilter and have a file-protocol url; the workers in ServerStatus.thisObj.previewWorkers
 * are tried in order, and the first whose doConvert returns true ends the search for that file and
 * logs success.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.handlers.PreviewWorker;
import crushftp.server.ServerStatus;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task
{
    public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads)
    {
        super(prefs, items, info, threads);
    }

    public Task go()
    {
        run();
        return null;
    }

    public void run()
    {
        try
        {
            for (int x = 0; x < items.size(); x++)
            {
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);

                // for logging...
                lastItem = item;

                // check filter
                String url = item.getProperty("url");
                if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
                {
                    Start.checkStatus(tracker);

                    // Items on any other protocol are skipped without conversion.
                    if (new VRL(url).getProtocol().equalsIgnoreCase("file"))
                    {
                        Start.checkStatus(tracker);
                        for (int xx = 0; xx < ServerStatus.thisObj.previewWorkers.size(); xx++)
                        {
                            PreviewWorker preview = (PreviewWorker)ServerStatus.thisObj.previewWorkers.elementAt(xx);
                            if (preview.doConvert(new File(new VRL(url).getPath()), null, false))
                            {
                                log(true, "true", item);
                                break;
                            }
                        }
                    }
                }
            }
            // newItems becomes the same Vector as items, so every item goes on whether or not a
            // preview was made.
            newItems = items;
        }
        catch (Exception e)
        {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
