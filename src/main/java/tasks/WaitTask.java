/*
 * Sleeps for delay seconds, then, if waitThreads is "true", polls the shared threads Vector every
 * 100 ms until it is empty. Each finished task is removed and its newItems are merged into this
 * task's newItems without duplicates. A finished task's error is rethrown, and that ends the wait.
 * Otherwise the incoming items pass through unchanged.
 */
package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task
{
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads)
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
			msg("waiting "+prefs.getProperty("delay")+" seconds.");
			// delay is whole seconds: "5" sleeps 5000 ms. A missing or non-integer value throws,
			// and the catch below logs the failure.
			Thread.sleep(Integer.parseInt(prefs.getProperty("delay"))*1000);
			if (prefs.getProperty("waitThreads", "false").equals("true"))
			{
				Start.checkStatus(tracker);
				msg("waiting for existing threads to finish.");
				// When threads are running, only their merged results pass on, not this task's own
				// items.
				if (threads.size()==0)
					newItems=items;
				while(threads.size()>0)
				{
					Start.checkStatus(tracker);
					// A backward loop keeps removeElementAt from skipping entries.
					for(int x=threads.size()-1;x>=0;x--)
					{
						Start.checkStatus(tracker);
						Task t=(Task)threads.elementAt(x);
						if (t.thread.isAlive()==false)
						{
							Start.checkStatus(tracker);
							threads.removeElementAt(x);
							for(int xx=0;xx<t.newItems.size();xx++)
							{
								if (this.newItems.indexOf(t.newItems.elementAt(xx))<0)
									this.newItems.addElement(t.newItems.elementAt(xx));
							}
							if (t.error!=null)
								throw t.error;
						}
					}
					Thread.sleep(100);
				}
				log(true, "true", null);
			}
			else
				this.newItems=items;
		}
		catch (Exception e)
		{
			this.error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
