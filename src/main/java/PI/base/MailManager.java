/*
 * Sends plain-text mail over SMTP to a recipient list read from a `.lst` or spreadsheet file under
 * the configured "emails" directory, or to a single `sendto` address. `send` either sends one
 * message per recipient with that address in To, or sends a single message with every recipient in
 * Bcc. The body comes from the `text` argument or a `.tpl` template, and `buildMessage` fills in
 * `{key}` placeholders from the argument map, including a greeting name taken from the recipient.
 * `readEmailList` and `readTemplate` both build their paths by appending directly to `emaildir`.
 */
package PI.base;

import IAO.SP.support.Context;
import IAO.SP.support.Where;
import IAO.com.utils.ParseArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simplejavamail.email.Email;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.email.EmailPopulatingBuilder;
import org.simplejavamail.mailer.Mailer;
import org.simplejavamail.mailer.MailerBuilder;

public class MailManager extends Context {

   private String appid = null;
   private String emaildir = null;
   /**
    * Gates the actual send. When false, messages are still built but none is sent.
    */
   private boolean enabled = true;

   public MailManager(String appid) throws Exception {
      super(appid);
      this.appid = appid;
      this.emaildir = cfg.getPathDefinition("emails");
   }

   public void send(Map arg_map) throws Exception
   {

      String msgbody = null;
      List to_addrs = new ArrayList();
      List tlist = null;
      String list = (String)arg_map.get("list");
      if (list != null)
         tlist = readEmailList(list);
      else {
         tlist = new ArrayList();
         tlist.add((String)arg_map.get("sendto"));
      }
      String from = (String)arg_map.get("from");
      String subject = (String)arg_map.get("subject");
      String text = (String)arg_map.get("text");
      String each = (String)arg_map.get("each");
      // Separate sending is the default: it applies when "each" is absent or starts with "y", and
      // any other value sends one combined message.
      boolean seperately = each != null && !each.startsWith("y") ? false : true;
      String template = (String)arg_map.get("template");
      if (template != null) {
         if ( template.equals("text")) {
            msgbody = text;
         } else {
            msgbody = readTemplate(template);
         }
      }
      if (seperately) {
         to_addrs.addAll(tlist);
         tlist.clear();
      }
      else to_addrs.add("dummy");
      for (Iterator f=to_addrs.iterator();f.hasNext();) {
         String to = (String)f.next();
         if (to == null || to.equals("")) continue;
         if (seperately) {
            tlist.clear();
            tlist.add(to);
         }
         EmailPopulatingBuilder eb1 = EmailBuilder.startingBlank();
         eb1.from("Mail Sender",from == null ? "sender@mail.example" : from);
         for (Iterator i = tlist.iterator(); i.hasNext();) {
            String to2 = (String)i.next();
            if (to2 == null || to2.equals("")) continue;
            if (seperately)
               eb1.to(to2);
            else eb1.bcc(to2);
         }
         eb1.withSubject(subject);
         if (msgbody != null) {
            String name = (String)arg_map.get("opname");
            String fullname = (String)arg_map.get("full");
            boolean full = (fullname == null || !fullname.startsWith("y")) ? false : true;
            // An explicit "opname" overrides the name parsed from the recipient string. The name
            // is written back into arg_map so that `{name}` is substituted, which means it carries
            // over into later iterations.
            if (name ==  null) name = getNameFromEmail(to,full);
            arg_map.put("name",name);
            text = buildMessage(msgbody,arg_map);
         }
         // Joins wrapped lines and keeps paragraph breaks. For example, "a\nb\n\nc" becomes
         // "a@=b@=@=c", then "a@=b\n\nc", then "a b\n\nc".
         text = text.replace("\n","@=").replace("@=@=","\n\n").replace("@="," ");
         eb1.withPlainText(text);
         if (enabled) {
            Email email1 = eb1.buildEmail();
            Mailer mailer = MailerBuilder.withSMTPServer("mail01.relay.example", 25, "SMTP_USERNAME", "SMTP_PASSWORD").buildMailer();
            mailer.sendMail(email1);
            // Waits ten seconds after each send, which spaces out the per-recipient messages.
            Thread.sleep(10000);
         }
      }
   }

   /**
    * Only the three suffixes are read, and any other name yields an empty list. Spreadsheet rows
    * need "firstname", "lastname" and "email", rows without an email are skipped, and each entry
    * is formatted as "First Last" <email>.
    */
   List<String> readEmailList(String list) throws Exception
   {
   List<String> emails = new ArrayList();
      String filename = emaildir+list;
      if (list.endsWith(".lst")) {
         File lfile = new File(filename);
         FileReader freader = new FileReader(lfile);
         BufferedReader in = new BufferedReader(freader);
         String line = null;
         while ((line = in.readLine()) != null) {
            if (line.equals("") || line.startsWith("#")) continue;
            emails.add(line);
         }
         in.close();
      } else if (list.endsWith(".xls") || list.endsWith(".xlsx")) {
         List<Map> rows = new XLSReader(appid).read(filename);
         for (Iterator i = rows.iterator(); i.hasNext();) {
            Map rec = (Map)i.next();
            String firstname = (String)rec.get("firstname");
            String lastname  = (String)rec.get("lastname");
            String email  = (String)rec.get("email");
            if (email == null || email.equals("")) continue;
            String toaddr = "\"" + firstname + " " + lastname + "\"" + " <" + email + ">";
            // Drops an empty quoted name. With both name fields empty, the string starts with " "
            // (a space in quotes), which is removed, leaving just the space and <email>.
            toaddr = toaddr.replace("\" \"","");
            emails.add(toaddr);
         }
      }
      return emails;
    }

   String readTemplate(String template) throws Exception
   {
      StringBuffer buf = new StringBuffer();
      String filename = emaildir+template+".tpl";
      File tfile = new File(filename);
      FileReader freader = new FileReader(tfile);
      BufferedReader in = new BufferedReader(freader);
      String line = null;
      while ((line = in.readLine()) != null) {
         buf.append(line);
         buf.append("\n");
      }
      in.close();
      return buf.toString();
   }

   /**
    * Returns the quoted display name, or null if the string has no quote. "and" and "&" are first
    * joined with hyphens so the first-word cut keeps couples together. For example, "john and mary
    * smith" <j@x> becomes John-and-mary, and then "John and mary".
    */
   String getNameFromEmail(String email,boolean fullname)
   {
      System.out.println("getNameFromEmail email="+email);
      String name = null;
      email = email.replace(" and ","-and-").replace(" & ","-and-");
      int idx = email.indexOf("\"")+1;
      if (idx > 0) {
         email = email.substring(idx);
         email = email.substring(0,email.indexOf("\"")).trim();
         if (!fullname) {
            int idx2 = email.indexOf(" ");
            if (idx2 > -1) email = email.substring(0,idx2);
            email =  email.substring(0,1).toUpperCase() + email.substring(1);
         }
         name = email.replace("-and-"," and ");
      }
      return name;
   }

    /**
     * Every non-null entry replaces its {key}. "Dear" becomes "Hi" when no name is set, and any
     * placeholder still left is removed by the non-greedy pattern. For example, "Dear {name}, {x}"
     * with only name=Ann gives "Dear Ann, ".
     */
    public String buildMessage(String template,Map data)
    {
        String output = template;
        for (Iterator i = data.keySet().iterator();i.hasNext();) {
                Object prop = i.next();
            String pname = "{"+prop.toString()+"}";
            if (data.get(prop) !=null) {
                output = output.replace(pname,data.get(prop).toString());
            }
        }
        if (data.get("name") == null)
            output = output.replace("Dear","Hi");
        String msgbody = output.replaceAll("\\{.*?\\}","");
        System.out.println("msgbody="+msgbody+" data="+data);
        return msgbody;
    }

   public static void main(String[] args) throws Exception
   {
      Map arg_map = ParseArgs.uparse(args);
      String appid = (String)arg_map.get("appid");
      Context.getMinimumContext(appid, "core", Where.getConfPath(appid));
      MailManager edp = new MailManager(appid);
      // Fixed arguments override the command line: the "testtemp" template is sent separately to
      // each person in "contacts.xls".
      arg_map.put("subject","Maltsters Arms");
      arg_map.put("text","");
      arg_map.put("template","testtemp");
      arg_map.put("list","contacts.xls");
      arg_map.put("each","y");
      arg_map.put("noname","Hi");
      edp.send(arg_map);
      System.exit(0);
   }
}
