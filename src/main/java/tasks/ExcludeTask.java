package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;

import java.util.Properties;
import java.util.Vector;

/**
 * This task is used, inside a custom or global rule, to exclude certain files
 * from a chain of tasks being performed.
 */


public class ExcludeTask extends Task{


	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}


	public Task go(){
		run();
		return null;
	}


	public void run(){
		try{
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
					Start.checkStatus(tracker);
					// this just assumes "true" if the search matched so they can choose to not select a search expression
					msg("excluding:"+url);
					log(true, "true", item);
				}else{
					newItems.addElement(item);
				}
			}
		}
		catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
