/*
 * Sends one HTTP request for each incoming item whose URL passes sourceFilter, building the URL
 * and body from destUrl and post with item and info variables. Each response line is written to
 * msg, and items pass through to newItems unchanged. Each request is tried retries + 1 times, ten
 * seconds apart; if every attempt fails, the last error ends the task. With no items, a single
 * request is sent to destUrl, and with recent set to true only the last item is used.
 */
package tasks;

import QualaLor.Start;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class HttpTask extends Task {
    public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public void run() {
        try {
            // A synthetic item lets the loop run once; it also ends up in newItems because the
            // copy into newItems comes after it is added.
            if (items.size() == 0) {
                Properties item = new Properties();
                item.put("url", prefs.getProperty("destUrl"));
                items.addElement(item);
            }

            int processed = 0;

            newItems.addAll(items);
            // This is a static setting on HttpURLConnection, so it turns off redirect following
            // for every connection made later in the process, not only these.
            HttpURLConnection.setFollowRedirects(false);

            for (int x = 0; x < items.size(); x++) {
                boolean success = false;
                Exception lastError = null;
                Start.checkStatus(tracker);

                if (prefs.getProperty("recent", "").equals("true")) {
                    // recent moves straight to the last item, and the break at the end of the loop
                    // then stops after it.
                    x = items.size() - 1;
                }

                Properties item = (Properties) items.elementAt(x);
                lastItem = item;

                if (Common.do_search(prefs.getProperty("sourceFilter"),
                            item.getProperty("url"), false, 0)) {
                    Start.checkStatus(tracker);

                    HttpURLConnection urlc = null;

                    try {
                        String destUrl = replace_vars_line(prefs.getProperty("destUrl"),
                                item, info);
                        String post = replace_vars_line(prefs.getProperty(
                                    "post", ""), item, info);

                        msg("url before:" + prefs.getProperty("destUrl"));
                        msg("post before:" + prefs.getProperty("post"));
                        msg("url after:" + destUrl);
                        msg("post after:" + post);

                        // Makes up to retries + 1 attempts. A missing or non-numeric retries value
                        // throws before any attempt and is only logged by the outer catch, and the
                        // loop moves on to the next item.
                        for (int xx = 0;
                                xx <
                                (Integer.parseInt(prefs.getProperty("retries")) +
                                1); xx++) {
                            Start.checkStatus(tracker);

                            try {
                                log(true, "Connecting to destUrl:" + destUrl, null);

                                urlc = (HttpURLConnection) (new URL(destUrl)).openConnection();
                                urlc.setReadTimeout(30 * 1000);
                                urlc.setDoOutput(true);
                                urlc.setDoInput(true);

                                String pass = prefs.getProperty("password");
                                pass = ServerStatus.thisObj.common_code.decode_pass(pass);

                                // Basic authorization is sent only when a username is set, using
                                // the decoded password.
                                if (!prefs.getProperty("username", "").equals("")) {
                                    urlc.setRequestProperty("Authorization",
                                        "Basic " +
                                        Common.encode64(prefs.getProperty(
                                                "username", "") + ":" + pass).trim());
                                }

                                urlc.setRequestMethod(
                                    prefs.getProperty("httpMethod").toUpperCase()
                                         .trim());

                                OutputStream os = urlc.getOutputStream();
                                os.write(post.getBytes("UTF8"));
                                os.close();

                                // The body is written before the response is read, and each
                                // response line goes to msg.
                                BufferedReader in = new BufferedReader(new InputStreamReader(
                                            urlc.getInputStream(), "UTF8"));
                                String data = "";

                                while ((data = in.readLine()) != null) {
                                    Start.checkStatus(tracker);
                                    msg(data);
                                }

                                in.close();
                                success = true;

                                break;
                            } catch (Exception e) {
                                lastError = e;

                                if (urlc != null) {
                                    urlc.disconnect();
                                }

                                log(false, "Error:" + e.toString(), item);
                                msg(e);
                                // Every failed attempt waits ten seconds, including the last one.
                                Thread.sleep(10000);
                            }
                        }

                        msg("This url was just called:\r\n" + destUrl + "\r\n\r\n" +
                            post);

                        // The post-increment compares the old count. With maxFiles 2, the fourth
                        // matching item and every later one are followed by a pause of delay
                        // milliseconds.
                        if (processed++ > Integer.parseInt(prefs.getProperty(
                                        "maxFiles"))) {
                            Thread.sleep(Integer.parseInt(prefs.getProperty(
                                        "delay")));
                        }
                    } catch (Exception e) {
                        log(false, e.toString(), null);
                        msg(e);
                    } finally {
                        // Disconnects the connection opened last, on success and failure alike.
                        if (urlc != null) {
                            urlc.disconnect();
                        }
                    }

                    // Logged as true even when all attempts failed; the failure is reported
                    // through the throw below.
                    log(true, "true", item);

                    // Throwing ends the whole loop, so later items get no request.
                    if (!success && (lastError != null)) {
                        throw lastError;
                    }
                }

                if (prefs.getProperty("recent", "").equals("true")) {
                    break;
                }
            }
        } catch (Exception e) {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
