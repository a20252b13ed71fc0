/*
 * Reads the sender, recipients, subject and dates of a JavaMail message into a ProcessedEmail,
 * then walks its body. Nested multiparts are handled recursively, parts named ".dat" are unpacked
 * with HMEF, attachment or inline parts are written as files, and other parts are appended as text
 * by content type. All results go into the one email_ object. The attachment directory is worked
 * out after the header fields are read and before any part is handled, because its name uses the
 * subject and received date and addAttachment writes into it.
 */
package COM.elrolix.fmeserver.plugin.email;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hmef.Attachment;
import org.apache.poi.hmef.HMEFMessage;

/**
 * Processes emails, both multipart and just a single message. Extracts all of the relevant fields,
 * and unpacks everything from winmail.dat files (a special M$ Exchange specific thing...).
 *
 */
public class EmailProcessor {

    /**
     * Keys are bare lowercase MIME types; only unnamed attachments use this, and any other type
     * gets no extension.
     */
    private static final Map<String, String> kMimeToExt = new HashMap<>();
    static {
        kMimeToExt.put("image/jpeg", ".jpeg");
        kMimeToExt.put("image/gif", ".gif");
        kMimeToExt.put("image/png", ".png");
        kMimeToExt.put("image/svg+xml", ".svg");
        kMimeToExt.put("image/tiff", ".tif");
    }

    private static final Pattern kEmailAddressRegex = Pattern.compile("<(.*)>");
    /**
     * Gives a 14-digit timestamp that prefixes the per-email attachment directory name.
     */
    private static final SimpleDateFormat kDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

    private final Message msg_;
    private final ProcessedEmail email_ = new ProcessedEmail();

    private final Path attachmentBaseDir_;
    private final String publication_;

    /**
     * True when no base directory was given; then no directory is set up and addAttachment returns
     * before reading any data, so the attachments list stays empty.
     */
    private boolean skipAttachments_;
    /**
     * Set by initAttachmentDir and left null while attachments are skipped.
     */
    private Path attachmentDir_;

    public EmailProcessor(Message msg, Path attachmentDir, String publication) {
        msg_ = msg;
        attachmentBaseDir_ = attachmentDir;
        skipAttachments_ = attachmentDir == null;
        publication_ = publication;
    }

    public ProcessedEmail process() throws MessagingException, IOException {
        // A null subject becomes "" so the directory name and callers always get a string.
        email_.subject = msg_.getSubject() == null ? "" : msg_.getSubject();
        email_.from = toString(msg_.getFrom());
        email_.to = toString(msg_.getAllRecipients());

        email_.sentAt = toString(msg_.getSentDate());
        Date receivedDate = msg_.getReceivedDate();
        // Falls back to the current time so the directory name always has a timestamp.
        if (receivedDate == null) receivedDate = new Date();
        email_.receivedAtDate = receivedDate;
        email_.receivedAt = toString(receivedDate);

        // Must follow the subject and receivedAtDate assignments above, since the directory name
        // is built from both.
        initAttachmentDir();

        if (msg_.getContent() instanceof Multipart) {
            Multipart content = (Multipart)msg_.getContent();
            handleMultiPart(content);
        }
        else {
            addContent(msg_);
        }

        return email_;
    }

    private void handleMultiPart(Multipart multipart) throws MessagingException, IOException {
        for (int i=0; i<multipart.getCount(); ++i) {
            Part part = multipart.getBodyPart(i);
            String fileName = part.getFileName();
            // The checks run in order: a part that holds a multipart is recursed into first, and a
            // ".dat" name is tried before the disposition is looked at.
            if (part.getContent() instanceof Multipart) {
                handleMultiPart((Multipart)part.getContent());
            }
            else if (fileName != null && fileName.endsWith(".dat")) {
                handleDatFile(part);
            }
            else if (partIsAttachment(part)) {
                addAttachment(part);
            }
            else {
                addContent(part);
            }
        }
    }

    private boolean partIsAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        // Inline parts, such as embedded images, are also saved as files rather than read as text.
        return disposition != null && (disposition.equalsIgnoreCase(Part.ATTACHMENT) || disposition.equalsIgnoreCase(Part.INLINE));
    }

    // handle the scenario in which a winmail.dat attachment is actually
    // holding all the email attachments
    private void handleDatFile(Part part) throws IOException, MessagingException {
        HMEFMessage hmefMessage = null;
        try {
            // Any exception while parsing means the part is not read as HMEF, and it is then saved
            // as an ordinary attachment.
            hmefMessage = new HMEFMessage(part.getInputStream());
        }
        catch (Exception ex) {
            // tried, but not hmef
        }
        if (hmefMessage == null) {
            addAttachment(part);
        }
        else {
            // Each embedded file is saved under its own name; the .dat container itself is not
            // saved.
            for (Attachment attachment : hmefMessage.getAttachments()) {
                addAttachment(new ByteArrayInputStream(attachment.getContents()), attachment.getFilename());
            }
        }
    }

    // add email content from this part
    private void addContent(Part part) throws IOException, MessagingException {
        String content;
        try (InputStream input = part.getInputStream()) { content = IOUtils.toString(input); }
        String contentType = part.getContentType();
        Object previous = email_.contents.get(contentType);
        // Parts with the same full content-type string are joined in order, e.g. two "text/plain"
        // parts give one string; "text/plain; charset=UTF-8" is a separate key from "text/plain".
        email_.contents.put(contentType, previous == null ? content : previous + content);
    }

    /**
     * Add this part as an attachment.
     */
    private void addAttachment(Part attachment) throws MessagingException, IOException {
        String filename = attachment.getFileName();

        // the filename of the attachment is null sometimes, just generate one
        if (filename == null) {
            // The index is the count of files saved so far, e.g. an unnamed PNG after two saved
            // files becomes "attachment_2.png".
            filename = "attachment_" + email_.attachments.size() + getExtension(attachment.getContentType());
        }

        try (InputStream in = attachment.getInputStream()) {
            addAttachment(in, filename);
        }
    }

    /**
     * Add this input stream to the attachments directory for the current email.
     */
    private void addAttachment(InputStream data, String filename) throws IOException {
        if (skipAttachments_) {
            return;
        }

        // decodeText turns RFC 2047 encoded words into plain text before the name is cut down to
        // its final component.
        String fileName = attachmentFileName(MimeUtility.decodeText(filename));

        File newDir = attachmentDir_.toFile();
        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        File file = new File(newDir, fileName);
        // Names already used in this email get a numeric prefix, e.g. a second "a.txt" becomes
        // "1_a.txt" and a third "2_a.txt"; only this email's list is checked.
        for (int i = 1; email_.attachments.contains(file.getAbsolutePath()); ++i) {
            file = new File(newDir, i + "_" + fileName);
        }
        // A file already on disk is not overwritten, but its path is still recorded.
        if (!file.exists()) {
            try (InputStream in = data; OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
        }

        email_.attachments.add(file.getAbsolutePath());
    }

    /**
     * Reduce the given attachment name to its final name component, so the file is written
     * directly into the attachments directory for the current email.
     */
    private String attachmentFileName(String name) {
        // File.getName keeps the text after the last separator, e.g. "dir/report.pdf" gives
        // "report.pdf" where '/' is the separator.
        String baseName = new File(name).getName();
        // These names would not give a file inside the directory, so a generated name without an
        // extension is used instead.
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            baseName = "attachment_" + email_.attachments.size();
        }
        return baseName;
    }

    private static String getExtension(String contentType) {
        // Parameters after ';' are dropped and the type is lowercased, e.g. "IMAGE/PNG; name=x"
        // maps to ".png".
        String ext = kMimeToExt.get(contentType.split(";")[0].trim().toLowerCase());
        return ext == null ? "" : ext;
    }

    private static String toString(Address[] addresses) {
        StringBuilder strBuilder = new StringBuilder();
        if (addresses != null && addresses.length > 0) {
            for (Address address : addresses) {

                String fromAddress = address.toString();

                Matcher matcher = kEmailAddressRegex.matcher(fromAddress);
                if (matcher.find()) {
                    strBuilder.append(matcher.group(1));
                }
                else {
                    strBuilder.append(fromAddress);
                }

                strBuilder.append(',');
            }
            // Removes the comma added after the last address; a null or empty array gives "".
            strBuilder.deleteCharAt(strBuilder.length()-1);
        }
        return strBuilder.toString();
    }

    private static String toString(Date date) {
        return date == null ? "" : date.toString();
    }

    private void initAttachmentDir() {
        if (skipAttachments_) {
            return;
        }

        String receivedDate = kDateFormatter.format(email_.receivedAtDate);
        // The name is "<timestamp>-<publication>-<subject>" with reserved characters cleaned out
        // by validName.
        attachmentDir_ = attachmentBaseDir_.resolve(validName(receivedDate + '-' + publication_ + '-' + email_.subject));
        email_.attachmentDir = attachmentDir_;
    }

    private static String validName(String dirName) {
        // remove reserved char
        dirName = dirName.replaceAll("[\\\\/:\\*\\?\"<>|&='\\+%#]","");

        // replace spaces with underscores
        dirName = dirName.replaceAll(" ","_");

        // truncate long names to 250 characters
        if (dirName.length() >= 250) {
            // The trailing-character strip below can shorten the name further after this cut.
            dirName = dirName.substring(0,250);
        }

        // remove any trailing spaces or periods
        return dirName.replaceAll("[\\s\\.]+$","");
    }


}
