/*
 * Runs another task once for each selected user. It lists the users of userConnectionGroup, keeps
 * names matching any findUserFilters pattern, and drops names matching any excludeUserFilters
 * pattern. For each remaining user with a record, it puts that record into info as "user" and
 * calls parentObj.doTasks from the first task whose name equals taskToCall, ignoring case. The
 * incoming items pass on unchanged.
 */
package tasks;

import crushftp.handlers.Common;
import crushftp.handlers.UserTools;

import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task
{
	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		try
		{
			newItems=this.items;
			Vector users=new Vector();
			UserTools.refreshUserList(prefs.getProperty("userConnectionGroup"), users);
			Vector filteredUsers=new Vector();
			for(int x=0;x<users.size();x++)
			{
				String s=users.elementAt(x).toString();
				String[] filters=prefs.getProperty("findUserFilters").split(",");
				for(int xx=0;xx<filters.length;xx++)
				{
					// The indexOf check keeps a name from being added twice when it matches
					// several filters.
					if (filteredUsers.indexOf(s)<0 && Common.do_search(filters[xx].trim(), s, false, 0))
						filteredUsers.addElement(s);
				}
			}
			// Walking backwards lets removeElementAt run without shifting entries not yet visited;
			// the break stops testing once the name is gone.
			for(int x=filteredUsers.size()-1;x>=0;x--)
			{
				String s=filteredUsers.elementAt(x).toString();
				String[] filters=prefs.getProperty("excludeUserFilters").split(",");
				for(int xx=0;xx<filters.length;xx++)
				{
					if (Common.do_search(filters[xx].trim(), s, false, 0))
					{
						filteredUsers.removeElementAt(x);
						break;
					}
				}
			}
			// Saved so the finally can restore it; when there was none, the last user put stays in
			// info.
			Properties originalUser=(Properties)info.get("user");
			try
			{
				for(int x=0;x<filteredUsers.size();x++)
				{
					String s=filteredUsers.elementAt(x).toString();
					Properties user=UserTools.ut.getUser(s, prefs.getProperty("userConnectionGroup"), true, false);
					if (user!=null)
					{
						log(true, "Running task for user:"+s, user);
						info.put("user", user);
						for(int xx=0;xx<tasks.size();xx++)
						{
							Properties pp=(Properties)tasks.elementAt(xx);
							if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("taskToCall", "")))
							{
								Vector threads2=new Vector();
								Vector tempItems=new Vector();
								// Each call starts with an empty item list and a fresh thread list
								// of its own.
								parentObj.doTasks(xx, tasks, tracker, tempItems, info, threads2, d, null);
								// jumpCount is lowered by one after each call, counting from 0
								// when absent, so the first call sets it to -1.
								info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
								break;
							}
						}
					}
				}
			}
			finally
			{
				if (originalUser!=null)
					info.put("user", originalUser);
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
