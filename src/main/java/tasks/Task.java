package tasks;

import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every task: the items it is handed, the items it passes on, its messages and the
 * variables it fills in. On its own it does nothing; Start uses a bare Task for its messages.
 */
public class Task implements Runnable{

	public Properties prefs = null;
	public Vector items = null;
	public Properties info = null;
	public Vector threads = null;
	public Vector newItems = new Vector();
	public Properties tracker = null;
	public boolean debug = false;
	public Exception error = null;
	public Properties lastItem = null;
	public Date d = null;
	public Vector tasks = null;
	public Start parentObj = null;
	public Thread thread = null;
	/**
	 * Message buffers handed to getClient as its log; drainLog moves their entries into msg.
	 */
	public Vector clientLogIn = new Vector();
	public Vector clientLogOut = new Vector();

	public Task(Properties prefs, Vector items, Properties info, Vector threads){
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
	}

	public void setTasks(Vector tasks){
		this.tasks = tasks;
	}

	public void setStart(Start parentObj){
		this.parentObj = parentObj;
	}

	public Vector getNewItems(){
		return newItems;
	}

	public Task go(Date d){
		this.d = d;
		return go();
	}

	/**
	 * With the pref threaded "true" the task runs on its own thread and is returned, for Start to
	 * wait on; otherwise it runs in the calling thread and null is returned.
	 */
	public Task go(){
		if(prefs.getProperty("threaded", "false").equals("true")){
			thread = new Thread(this);
			thread.start();
			return this;
		}
		run();
		return null;
	}

	public void run(){
	}

	public void msg(String s){
		if(tracker != null)
			((Vector)tracker.get("msgs")).addElement(ServerStatus.thisObj.logDateFormat.format(new Date(System.currentTimeMillis())) + ":" + s);
		if(debug)
			Common.debug(0, s);
	}

	public void msg(Exception e){
		if(tracker != null)
			((Vector)tracker.get("msgs")).addElement(ServerStatus.thisObj.logDateFormat.format(new Date(System.currentTimeMillis())) + ":" + e);
		if(debug)
			Common.debug(0, e);
	}

	/**
	 * A message per item, a Properties or a Vector of them, with its url and the result; the item
	 * may be null, and one without a url has no prefix.
	 */
	public void log(boolean ok, String result, Object item){
		if(item instanceof Vector){
			for(int x=0; x<((Vector)item).size(); x++)
				log(ok, result, ((Vector)item).elementAt(x));
		}else
			msg((ok ? "" : "FAILED:") + (item == null || ((Properties)item).getProperty("url") == null ? "" : ((Properties)item).getProperty("url") + ":") + result);
	}

	public void drainLog(){
		while(clientLogIn.size() > 0)
			msg(clientLogIn.remove(0).toString());
		while(clientLogOut.size() > 0)
			msg(clientLogOut.remove(0).toString());
	}

	/**
	 * Each {key} becomes the item's value, else that of info's user_info, else of info's user, else
	 * info's own; {real_path} is the local path of the item's url. Unknown names stay as they are.
	 */
	public String replace_vars_line(String text, Properties item, Properties info) throws Exception{
		if(text == null)
			return "";
		Properties user_info = (Properties)info.get("user_info");
		Properties user = (Properties)info.get("user");
		StringBuffer sb = new StringBuffer();
		Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(text);
		while(m.find()){
			String key = m.group(1);
			String val = item.getProperty(key);
			if(val == null && key.equals("real_path") && item.getProperty("url") != null)
				val = new VRL(item.getProperty("url")).getPath();
			if(val == null && user_info != null)
				val = user_info.getProperty(key);
			if(val == null && user != null)
				val = user.getProperty(key);
			if(val == null)
				val = info.getProperty(key);
			m.appendReplacement(sb, Matcher.quoteReplacement(val == null ? m.group() : val));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Expands each line once per item, dropping a result equal to the one before it, so a line
	 * naming an item variable is repeated per item and a plain line appears once.
	 */
	public String replace_vars(String text, Vector items, Properties info) throws Exception{
		Vector result = new Vector();
		String[] lines = text.split("\n", -1);
		for(int x=0; x<lines.length; x++){
			String last = null;
			for(int xx=0; xx<items.size(); xx++){
				String line = replace_vars_line(lines[x], (Properties)items.elementAt(xx), info);
				if(!line.equals(last))
					result.addElement(line);
				last = line;
			}
		}
		return String.join("\n", result);
	}
}
