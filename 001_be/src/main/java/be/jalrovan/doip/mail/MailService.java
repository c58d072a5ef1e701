package be.jalrovan.doip.mail;

/**
 * Lightweight wrapper around some MailService to send mail. Typically
 * will hold some data (like a host and port for some SMTP server) but
 * this information may also come from elsewhere
 */
public abstract class MailService {

    /**
     * Only an exact match on this host sends mail through the Cloud. The port and from values are
     * then not used.
     */
    private static final String CLOUD_HOST = "notify-host.example";

    /**
     * Factory method to create a MailService with passed in data
     */
    public static MailService create(String host, int port, String fromAddress, String fromName) {
        // If the host is this specific host, the mail configuration is managed centrally,
        // let the Cloud handle mails.
        if (CLOUD_HOST.equals(host))
            return new CloudMailService();
        else
            return new SMTPMailService(host, port, fromAddress, fromName);
    }

    /**
     * Schedules a mail to be sent
     */
    public abstract void scheduleNewMailToSend(MailMessage mailMessage);

    /**
     * Sends a mail synchronously.
     * @param mailMessage the mail to send
     * @return true if the mail was successfully sent
     * false otherwise
     */
    abstract boolean send(MailMessage mailMessage);
}
