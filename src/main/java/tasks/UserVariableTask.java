/*
 * Stores one variable in the shared info's "user_info" Properties for each item that matches
 * sourceFilter. The key and value come from the varName and varValue prefs after variable
 * substitution against that item, so a later item with the same key overwrites an earlier one.
 * newItems is copied from items before the placeholder is added, so the placeholder never passes
 * on.
 */
package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class UserVariableTask extends Task
{
	public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		try
		{
			newItems=(Vector)items.clone();
			if (items.size()==0)
			{
				Properties item=new Properties();
				item.put("url", "file://./");
				items.addElement(item);
			}
			for(int x=0; x<items.size(); x++)
			{
				Start.checkStatus(tracker);
				Properties item=(Properties)items.elementAt(x);
				this.lastItem=item;
				String url=item.getProperty("url");

				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0))
				{
					Start.checkStatus(tracker);
					Properties user_info=(Properties)info.get("user_info");
					if (user_info==null)
						user_info=new Properties();
					// The map is put back so that a newly created user_info becomes visible to
					// later tasks.
					info.put("user_info", user_info);
					String key=replace_vars_line(prefs.getProperty("varName"), item, info);
					String val=replace_vars_line(prefs.getProperty("varValue"), item, info);
					msg(key+"="+val);
					user_info.put(key, val);
					log(true, "true", item);
				}
			}
		}
		catch(Exception e)
		{
			this.error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
