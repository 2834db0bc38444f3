/*
 * Sends one plain-text mail, with an optional attachment, through authenticated SMTP using the
 * credentials given at construction. Server and port are read from FullScrMain.progParams on every
 * call, so changed settings apply to the next send. The method returns true on success; any
 * failure comes out as an exception.
 */
package ru.quametix.armcassa.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ru.quametix.armcassa.FullScrMain;

/**
 * Отправка письма с одним вложением по SMTP. Сервер и порт - EMailSmtp и EMailPort из
 * FullScrMain.progParams; на порту 465 соединение SSL.
 */
public class MailSenderClass {

    private final String user;
    private final String password;

    public MailSenderClass(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * to may hold several comma-separated addresses, which InternetAddress.parse splits.
     * MessagingException comes from JavaMail, and IOException from reading the attachment.
     */
    public boolean sendMail(String subject, String body, String from, String to, String attachmentPath) throws Exception {
        String port = FullScrMain.progParams.get("EMailPort");
        Properties props = new Properties();
        props.put("mail.smtp.host", FullScrMain.progParams.get("EMailSmtp"));
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        // Only port "465" turns on direct SSL; any other value leaves a plain connection.
        props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(port)));
        // With STARTTLS enabled, a plain connection is upgraded to TLS when the server offers it.
        props.put("mail.smtp.starttls.enable", "true");

        // JavaMail asks this authenticator for the credentials because mail.smtp.auth is true.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        // The UTF-8 charset lets a Cyrillic subject be encoded correctly.
        message.setSubject(subject, "UTF-8");

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(body, "UTF-8");
        multipart.addBodyPart(textPart);
        // A null or empty path sends a multipart that holds only the text part.
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            MimeBodyPart filePart = new MimeBodyPart();
            // Reads the file and takes the attachment's file name from the path.
            filePart.attachFile(attachmentPath);
            multipart.addBodyPart(filePart);
        }
        message.setContent(multipart);

        // Connects, sends and closes while blocking the thread, so on Android it must run off the
        // main thread.
        Transport.send(message);
        return true;
    }
}
