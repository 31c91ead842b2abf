package PI.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import IAO.SP.support.Context;
import IAO.SP.support.Where;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailManagerTest {

   private GreenMail greenMail = null;
   private MailManager mailManager = null;

   @Before
   public void setUp() throws Exception {
      greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
      greenMail.setUser("SMTP_USERNAME", "SMTP_PASSWORD");
      greenMail.start();
      Context.getMinimumContext("pi", "core", Where.getConfPath("pi"));
      mailManager = new MailManager("pi");
      // The list has a comment line, a quoted name with an address, a blank line and a bare
      // address. The first test expects exactly two messages, so the comment and blank lines must
      // yield no recipient.
      FileWriter out = new FileWriter("target/people.lst");
      out.write("# people\n\"John Smith\" <john@people.example>\n\nbob@people.example\n");
      out.close();
   }

   @After
   public void tearDown() {
      // Stopping the server frees port 25 so that the next test's setUp can bind it again.
      greenMail.stop();
   }

   private Map args(String list, String each, String template) {
      Map args = new HashMap();
      args.put("subject", "the fair");
      args.put("list", list);
      args.put("each", each);
      args.put("template", template);
      return args;
   }

   /**
    * Steps into the first body part of each nested multipart until plain text is reached. CRLF
    * line ends from the mail transport become \n so the expected strings can use \n.
    */
   private String body(MimeMessage msg) throws Exception {
      Object content = msg.getContent();
      while (content instanceof Multipart) {
         content = ((Multipart)content).getBodyPart(0).getContent();
      }
      return ((String)content).replace("\r\n", "\n");
   }

   @Test
   public void sendsEachAddressItsOwnMessageFromTheTemplate() throws Exception {
      // With each set to "y", every address in the list is expected to get its own message.
      mailManager.send(args("../target/people.lst", "y", "testtemp"));

      MimeMessage[] msgs = greenMail.getReceivedMessages();
      assertEquals(2, msgs.length);
      // The address's toString shows the display name without the quotes it had in the list file.
      assertEquals("John Smith <john@people.example>", msgs[0].getRecipients(Message.RecipientType.TO)[0].toString());
      // The expected body differs between the named recipient and the bare address in the second
      // message. The subject "the fair" appears inside the text.
      assertEquals("Dear John, Your news of the fair.\n\nKind regards ", body(msgs[0]));
      assertEquals("bob@people.example", msgs[1].getRecipients(Message.RecipientType.TO)[0].toString());
      assertEquals("Hi , Your news of the fair.\n\nKind regards ", body(msgs[1]));
   }

   @Test
   public void sendsOneBccMessageToAllWhenNotEach() throws Exception {
      mailManager.send(args("../target/people.lst", "n", "testtemp"));

      // One message, delivered once to each Bcc recipient.
      MimeMessage[] msgs = greenMail.getReceivedMessages();
      assertEquals(2, msgs.length);
      // GreenMail keeps one copy per delivered recipient. Two copies with one Message-ID show that
      // a single message went to both addresses.
      assertEquals(msgs[0].getMessageID(), msgs[1].getMessageID());
      // Neither copy carries a To or a Bcc header, so no recipient can see the others' addresses.
      assertNull(msgs[0].getRecipients(Message.RecipientType.TO));
      assertNull(msgs[0].getRecipients(Message.RecipientType.BCC));
      // With one shared message, the greeting has no name filled in.
      assertEquals("Hi , Your news of the fair.\n\nKind regards ", body(msgs[0]));
   }

   @Test
   public void sendsTheGivenTextToSendtoWithoutAList() throws Exception {
      // list and each are null, so the recipient comes from sendto and the body from text, with
      // template set to "text".
      Map args = args(null, null, "text");
      args.put("sendto", "ann@people.example");
      args.put("text", "See you\nat noon");
      mailManager.send(args);

      MimeMessage[] msgs = greenMail.getReceivedMessages();
      assertEquals(1, msgs.length);
      assertEquals("ann@people.example", msgs[0].getRecipients(Message.RecipientType.TO)[0].toString());
      // The line break in the given text comes out as a space in the sent body.
      assertEquals("See you at noon", body(msgs[0]));
   }

   @Test
   public void readsAnXlsListAndSkipsRowsWithoutEmail() throws Exception {
      String[][] cells = {{"firstname", "lastname", "email"}, {"John", "Smith", "john@people.example"},
         {"No", "Mail", ""}, {"Mary", "Jones", "mary@people.example"}};
      // Reuses XLSReaderTest.write to place these rows in target/contacts.xls. The row whose email
      // cell is blank is the one expected to be skipped.
      XLSReaderTest.write(new HSSFWorkbook(), "contacts.xls", cells);

      // Each entry is built as the quoted first and last name followed by the address in angle
      // brackets.
      assertEquals(Arrays.asList("\"John Smith\" <john@people.example>", "\"Mary Jones\" <mary@people.example>"),
         mailManager.readEmailList("../target/contacts.xls"));
   }
}
