/*
 * Sends a mail to the cloud as a JSON POST to its notification/mail/ endpoint.
 * scheduleNewMailToSend passes each message to a CloudMailSender, which calls send and queues a
 * retry when send returns false. The endpoint URL is built once in the constructor. If it is
 * malformed, the URL stays null and every send fails. The cloud's reply is only logged by the
 * response listener.
 */
package be.jalrovan.doip.mail;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnectionFactory;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doipsecprotocol.DoIPSec;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class CloudMailService extends MailService {

    private static final String MAIL_NOT_SENT_ERROR = "Couldn't send email using Cloud";
    /**
     * One listener is shared by every request this service makes.
     */
    private final NotificationResponseListener mailRequestResponseListener = new NotificationResponseListener();
    private final URL notificationMailUrl;

    private CloudMailSender cloudMailSender;

    CloudMailService() {
        // The sender is created first and given this service, so its background retry thread is
        // running before the URL is resolved.
        cloudMailSender = new CloudMailSender(this);
        URL url = null;
        try {
            url = new URL(CloudData.getInstance().getUrlHostName(false, null) + "notification/mail/");
        } catch (MalformedURLException e) {
            TDSMain.cu.log.error("Couldn't connect to Cloud to send emails", e);
        }

        notificationMailUrl = url;
    }

    @Override
    public void scheduleNewMailToSend(MailMessage mailMessage) {
        cloudMailSender.robustSendMail(mailMessage);
    }

    @Override
    boolean send(MailMessage mailMessage) {
        if (notificationMailUrl == null) {
            TDSMain.cu.log.error("Couldn't connect to Cloud to send emails - see earlier logs for more info");
            return false;
        }

        try {
            CloudConnectionFactory.getHttpConnection().sendJsonHttpData(
                    notificationMailUrl,
                    DoIPSec.HTTP.method_POST,
                    mailMessage,
                    mailRequestResponseListener);
            return true;
        }
        catch (CloudCryptoException e) {
            TDSMain.cu.log.warn(MAIL_NOT_SENT_ERROR, e);
        }
        catch (IOException e) {
            TDSMain.cu.log.warn(MAIL_NOT_SENT_ERROR, e);
        }
        catch (CloudNetworkException e) {
            TDSMain.cu.log.warn(MAIL_NOT_SENT_ERROR, e);
        }
        return false;
    }

    private class NotificationResponseListener implements HttpMessageReceivedListener {

        public void httpMessageReceived(HttpMessageEvent httpMessageEvent) {
            // Only status 200 counts as accepted. Any other status is logged and the mail is
            // dropped, because send has already reported success.
            if (httpMessageEvent.getData().getStatusCode() == 200) {
                TDSMain.cu.log.info("Mail successfully sent");
            } else {
                TDSMain.cu.log.warn("Mail rejected by Cloud (" + httpMessageEvent.getData().getStatusCode() + ") - will not retry");
            }
        }
    }


}
