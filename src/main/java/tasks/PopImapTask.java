/*
 * Downloads mail through JavaMail and saves chosen message bodies and attachments as local files,
 * adding one new item per saved file. run first copies every incoming item into newItems, connects
 * with mail_* settings expanded by replace_vars_line, walks every message in the folder and, for
 * those passing the read-state, subject and sender filters, calls extractContent. extractContent
 * recurses through nested multiparts, names each part from the mail_name template, writes it under
 * mail_path and applies the body, attachment-name and size rules. The shared date field d holds
 * the current message's date during this work and is restored afterwards.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

public class PopImapTask extends Task
{
    public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads)
    {
        super(prefs, items, info, threads);
    }

    public void run()
    {
        try
        {
            // Incoming items are passed on untouched; extracted files are appended after them.
            newItems.addAll(items);
            Start.checkStatus(tracker);

            Folder mailFolder = null;
            Store mailStore = null;
            // d is overwritten for each message below, so the original is saved and put back in
            // finally.
            Date originalDate = d;  // for restoring

            try
            {
                // Refuses to run unless the server reports an enterprise_level above zero; the
                // exception lands in the outer catch.
                if (ServerStatus.siIG("enterprise_level") <= 0)
                    throw new Exception("This feature is only for Enterprise lcienses.");

                Properties prop = new Properties();
                // mail.imaps.partialfetch false makes IMAPS fetch each part whole rather than in
                // pieces.
                prop.put("mail.imaps.partialfetch", "false");
                // The expanded mail_protocol (default "imaps") is stored as mail.store.protocol
                // and the same value selects the Store below.
                prop.put("mail.store.protocol", replace_vars_line(prefs.getProperty("mail_protocol","imaps"), new Properties(), info));
                Session session = Session.getDefaultInstance(prop, null);
                mailStore = session.getStore(prop.getProperty("mail.store.protocol"));
                String pass = prefs.getProperty("mail_pass");
                pass = ServerStatus.thisObj.common_code.decode_pass(pass);
                msg("Conencting to server "+prop.getProperty("mail.store.protocol")+"://"+prefs.getProperty("mail_host")+":"+prefs.getProperty("mail_port"));
                // Host, port, user and password are each expanded against info; a missing
                // mail_port becomes -1, which JavaMail treats as the protocol's default port.
                mailStore.connect(replace_vars_line(prefs.getProperty("mail_host"),new Properties(),info), Integer.parseInt(replace_vars_line(prefs.getProperty("mail_port","-1"),new Properties(),info)), replace_vars_line(prefs.getProperty("mail_user"),new Properties(),info), replace_vars_line(pass,new Properties(),info));
                mailFolder = mailStore.getFolder(prefs.getProperty("mail_inbox", "Inbox"));
                // READ_WRITE is needed so the SEEN and DELETED flags set below can be stored.
                mailFolder.open(Folder.READ_WRITE);
                Message[] messages = mailFolder.getMessages();
                msg("Found " + messages.length + " messages.");
                int processed = 0;
                for (int x = 0; x < messages.length; x++)
                {
                    Start.checkStatus(tracker);
                    Message message = messages[x];
                    // use the message date as the task date
                    d = message.getSentDate();
                    // Falls back from sent date to received date to the current time, so d is
                    // never null for the name template and modified time in extractContent.
                    if (d == null)
                    {
                        d = message.getReceivedDate();
                    }
                    if (d == null)
                        d = new Date();

                    // A message is skipped only when it is already SEEN and mail_unread is "true";
                    // otherwise read and unread messages are both processed.
                    if (!message.isSet(Flags.Flag.SEEN) || !replace_vars_line(prefs.getProperty("mail_unread"),new Properties(),info).equalsIgnoreCase("true"))
                    {
                        String subject = message.getSubject();
                        String from = "unknown@domain.com";
                        // Sender text comes from the first Reply-To address, else the first From
                        // address, else the placeholder.
                        if (message.getReplyTo().length>=1)
                            from = message.getReplyTo()[0].toString();
                        else if (message.getFrom().length>=1)
                            from = message.getFrom()[0].toString();
                        // check filters
                        if (Common.do_search(replace_vars_line(prefs.getProperty("mail_subject_filter"),new Properties(),info), subject, false, 0) && Common.do_search(replace_vars_line(prefs.getProperty("mail_from_filter"),new Properties(),info), from, false, 0))
                        {
                            // Reached only when both subject and sender match their filters
                            // through Common.do_search.
                            msg("Extracting message " + x + " from:" + from + " subject:" + subject);
                            processed++;
                            // x, the message's position in the folder, becomes mail_index for
                            // every file taken from that message.
                            extractContent(message.getContent(), x, subject, from);
                            if (replace_vars_line(prefs.getProperty("mail_read"),new Properties(),info).equalsIgnoreCase("true"))
                            {
                                msg("Marking message " + x + " as read.");
                                message.setFlag(Flags.Flag.SEEN, true);
                            }
                            if (replace_vars_line(prefs.getProperty("mail_delete"),new Properties(),info).equalsIgnoreCase("true"))
                            {
                                msg("Marking message " + x + " as deleted.");
                                // DELETED only marks the message; the close(true) in finally
                                // expunges it.
                                message.setFlag(Flags.Flag.DELETED,true);
                            }
                        }
                    }
                }
                msg("Finished processing " + processed + " messages.");
            }
            finally
            {
                // close(true) expunges messages flagged DELETED; the folder is closed before the
                // store, and d is restored even when an exception escapes.
                if (mailFolder!=null)
                    mailFolder.close(true);
                if (mailStore!=null)
                    mailStore.close();
                d = originalDate;
            }
        }
        catch (Exception e)
        {
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }

    /**
     * Keeps only the last path segment of an attachment name, treating backslashes as separators,
     * and rejects "." and ".."; e.g. ..\docs\a.pdf gives "a.pdf" and "docs/" gives "". An empty
     * result makes the caller keep its body-based type.
     */
    private static String attachmentName(String name)
    {
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.equals(".") || name.equals(".."))
            return "";
        return name;
    }

    /**
     * Handles only Multipart content; anything else, such as a single-part message, produces no
     * file. Nested multiparts are flattened by recursion with the same index, subject and sender.
     */
    public void extractContent(Object content, int index, String subject, String from) throws Exception
    {
        if (content instanceof Multipart)
        {
            for (int x = 0; x < ((Multipart)content).getCount(); x++)
            {
                Start.checkStatus(tracker);
                MimeBodyPart part = (MimeBodyPart)((Multipart)content).getBodyPart(x);
                if (part.getContent() instanceof Multipart)
                {
                    extractContent(part.getContent(), index, subject, from);
                }
                else
                {
                    Start.checkStatus(tracker);
                    // type serves as the default file name: body.html or body.txt by MIME type,
                    // else empty, then replaced by a usable attachment name.
                    String type = "";
                    if (part.isMimeType("text/html"))
                        type = "body.html";
                    else if (part.isMimeType("text/plain"))
                        type = "body.txt";
                    if (part.getDataHandler().getName() != null)
                    {
                        String fileName = attachmentName(part.getDataHandler().getName());
                        if (fileName.length() > 0)
                            type = fileName;
                    }
                    // handle this file...
                    Properties item = new Properties();
                    // The item is first filled with the raw type as the_file_name, so the
                    // mail_name template can draw on subject, from, mail_index, mail_type and
                    // the_file_name; its expansion then replaces the_file_name and the_file_path.
                    item.put("subject", subject);
                    item.put("from", from);
                    item.put("mail_index", index + "");
                    item.put("mail_type", type);
                    item.put("url","file://" + replace_vars_line(prefs.getProperty("mail_path"),new Properties(),info));
                    item.put("the_file_name", type);
                    item.put("the_file_path",replace_vars_line(prefs.getProperty("mail_path"),new Properties(),info)+type);

                    // build the file name from the mail_name template
                    String mail_name = replace_vars_line(prefs.getProperty("mail_name"),item,info);
                    item.put("the_file_name", mail_name);
                    item.put("the_file_path",replace_vars_line(prefs.getProperty("mail_path"),new Properties(),info)+mail_name);

                    item.put("modified",d.getTime()+"");
                    item.put("url",item.getProperty("url")+mail_name);

                    // check filter
                    boolean ok = false;
                    // Body parts are kept only when mail_body is "true"; other parts only when
                    // mail_attachments is "true" and their type matches mail_file_filter. A part
                    // that fits neither rule is never written.
                    if (replace_vars_line(prefs.getProperty("mail_body"),new Properties(),info).equalsIgnoreCase("true") && (type.equals("body.txt") || type.equals("body.html")))
                    {
                        ok = true;
                    }
                    if (replace_vars_line(prefs.getProperty("mail_attachments"),new Properties(),info).equalsIgnoreCase("true") && !(type.equals("body.txt") || type.equals("body.html")))
                    {
                        if (!Common.do_search(replace_vars_line(prefs.getProperty("mail_file_filter"),new Properties(),info), type, false, -1))
                            ok = false;
                        else
                            ok = true;
                    }
                    if (ok)
                    {
                        VRL vrl = new VRL(item.getProperty("url"));
                        OutputStream out = null;
                        InputStream in = null;
                        // Only body.txt content is also buffered in memory for the body property;
                        // body.html goes to disk only.
                        boolean body = type.equals("body.txt");
                        ByteArrayOutputStream bodyText = new ByteArrayOutputStream();
                        long totalBytes = 0;
                        try
                        {
                            // Creates the target's parent folders first; an existing file at that
                            // path is overwritten.
                            new File(Common.all_but_last(vrl.getPath())).mkdirs();
                            out = new FileOutputStream(new File(vrl.getPath()));
                            in = part.getInputStream();
                            int bytesRead = 0;
                            byte data[] = new byte[32768];
                            // Copies in 32 KB chunks until read returns -1, counting bytes for the
                            // size rule below.
                            while (bytesRead >= 0)
                            {
                                Start.checkStatus(tracker);
                                bytesRead = in.read(data);
                                if (bytesRead > 0)
                                {
                                    out.write(data, 0, bytesRead);
                                    totalBytes = totalBytes + bytesRead;
                                    if (body)
                                    {
                                        bodyText.write(data, 0, bytesRead);
                                    }
                                }
                            }
                        }
                        finally
                        {
                            if (in != null)
                                in.close();
                            if (out != null)
                                out.close();
                        }
                        // The buffer is decoded as UTF-8; for every part but body.txt it is empty,
                        // so body is an empty string.
                        item.put("body", new String(bodyText.toByteArray(), "UTF8"));
                        // Every part except body.txt that is smaller than a positive mail_size is
                        // deleted again and left out; e.g. mail_size 1024 drops a 500-byte
                        // attachment but keeps a 2048-byte one, and a mail_size of 0 or less keeps
                        // all.
                        if (!body && Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"),new Properties(),info)) > 0 && totalBytes < Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"),new Properties(),info)))
                        {
                            new File(vrl.getPath()).delete();
                        }
                        else
                        {
                            newItems.addElement(item);
                        }
                    }
                }
            }
        }
    }
}
