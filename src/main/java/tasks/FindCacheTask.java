/*
 * In "read" mode, the default, loads a serialised Vector from cache_folder plus cache_name and
 * stores it in info under "cache_" plus the name. Any other mode writes that info entry back to
 * the file. The path is plain concatenation, so the folder needs its trailing separator. Items
 * pass through as a clone.
 */
package tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Caches the items that meet the appropriate criteria in RAM and/or to disk.
 */
public class FindCacheTask extends Task{

	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}


	public void run(){
		try{
			newItems = (Vector)items.clone();
			Vector listCache = null;
			if(prefs.getProperty("cache_mode", "read").equals("read")){
				if(new File(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name")).exists() == false){
					// A missing file gives an empty list, but nothing is put into info.
					listCache = new Vector();
				}else{
					FileInputStream cacheIn = new FileInputStream(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"));
					try{
						ObjectInputStream ois = new ObjectInputStream(cacheIn);
						listCache = (Vector)ois.readObject();
					}finally{
						cacheIn.close();
					}
					// A stored null, written when info had no entry, reads back as an empty list.
					if(listCache == null)
						listCache = new Vector();
					info.put("cache_"+prefs.getProperty("cache_name"), listCache);
				}
			}else{
				listCache = (Vector)info.get("cache_"+prefs.getProperty("cache_name"));
				(new File(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"))).delete();
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name")));
				try{
					oos.writeObject(listCache);
				}finally{
					oos.close();
				}
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}


}
