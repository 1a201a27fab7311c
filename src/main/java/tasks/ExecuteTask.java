package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to execute a command line on the server.
 *
 */

public class ExecuteTask extends Task{

	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Properties user_info = (Properties)info.get("user_info");
			if(user_info==null){
				user_info = new Properties();
				user_info.put("lastUploadStats", new Vector());
			}
			// the copy is taken before the placeholder is added, so the placeholder is not passed on
			newItems = (Vector)items.clone();
			// run only once, if no items
			if(items.size() == 0){
				Properties item = new Properties();
				item.put("url", (new File("./")).toURI().toURL().toExternalForm());
				items.addElement(item);
			}
			String iterate = "";
			msg("item list size:"+items.size());
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
					Start.checkStatus(tracker);
					// Lookup and swap in any appropriate variables
					String command = replace_vars_line(prefs.getProperty("command"), item, info);
						String argument = prefs.getProperty("argument", "");
						argument = replace_vars_line(argument, item, info);
						msg("command before:"+prefs.getProperty("command"));
						msg("argument before:"+prefs.getProperty("argument"));
						msg("command after:"+command);
						msg("argument after:"+Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
						iterate += " "+argument;

					Start.checkStatus(tracker);

					// setup the call
					try{
						// join the args to the command
						String command2 = prefs.getProperty("command")+prefs.getProperty("separator", ";")+prefs.getProperty("argument", "");
						String cmd[] = command2.split(java.util.regex.Pattern.quote(prefs.getProperty("separator", ";")));
						// swap in variables per argument so substituted values stay within their own argument
						for(int i=0; i<cmd.length; i++){
							cmd[i] = replace_vars_line(cmd[i], item, info);
						}
						File workingDirectory = new File(replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
						if(workingDirectory.isFile())
							workingDirectory = workingDirectory.getParentFile();
						String[] env = null;
						if(prefs.getProperty("environment_vars", "").trim().equals("") == false){
							env = prefs.getProperty("environment_vars", "").trim().split(";");
							for(int i=0; i<env.length; i++){
								env[i] = env[i].trim();
							}
						}
						if(env == null && Common.machine_is_windows() == false)
							env = new String[]{"PATH=/opt/local/bin:/opt/local/sbin:/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/usr/X11/bin"};
						// system call
						Start.checkStatus(tracker);

						final Process proc = Runtime.getRuntime().exec(cmd, env, workingDirectory);

						// the error output is gathered on its own thread, so a full error pipe cannot stall the process
						final ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
						Thread errorReader = new Thread(new Runnable(){
							public void run(){
								try{
									proc.getErrorStream().transferTo(errorBytes);
								}catch(IOException e){}
							}
						});
						errorReader.start();
						// larger read buffers for processes that write a lot of output
						final BufferedReader proc_in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65535);

						String data = "";
						String totalData = "";

						// gather all standard output, then all error output
						while((data = proc_in.readLine()) != null) {
							Start.checkStatus(tracker);
							msg(data);
							totalData = totalData + data;
						}
						errorReader.join();
						final BufferedReader proc_error = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errorBytes.toByteArray())), 65535);
						data = "";
						while((data = proc_error.readLine()) != null) {
							Start.checkStatus(tracker);
							msg(data);
							totalData = totalData + data;
						}
						proc_in.close();
						proc_error.close();

						int eCode = proc.waitFor();
						// It is generally accepted that an error code of zero is normal/ok.
						// Other values are for various application errors.
						if (eCode != 0) {
							throw new Exception("Process exit error:" + eCode);
						}

						item.put("execute_log", totalData);
						// mark the success of each item
						log(true, "true", item);

						Start.checkStatus(tracker);

					}catch(Exception e){
						error = e;
						item.put("execute_log", e.getMessage() != null ? e.getMessage() : e.toString());
						msg(e);
						log(false, e.toString(), null);
					}

					msg("DEBUG MODE\r\nThis command was just executed:\r\n"+command+" "+Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
					
					// If one iteration of this command failed then abort all others
					if(error!=null)
						break;
					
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
