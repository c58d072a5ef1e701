package be.jalrovan.doip.mail;

import be.jalrovan.TDSMain;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Handles sending mail to the Cloud by doing retries in a background thread
 * when the Cloud can't be reached
 */
class CloudMailSender {

    private final MailService mailService;
    private final BackgroundWorker backgroundWorker;

    CloudMailSender(MailService mailService) {
        this.mailService = mailService;
        backgroundWorker = new BackgroundWorker();

        // Each sender starts its own retry thread, which loops until stopped is set.
        new Thread(backgroundWorker, "Cloud mail sender").start();
    }

    /**
     * The first attempt runs on the caller's thread. Only a failure queues the mail, already
     * counted as attempt 1.
     */
    void robustSendMail(MailMessage mailMessage) {
        TDSMain.cu.log.info("Sending notification mail with subject " + mailMessage.getSubject());

        if (!mailService.send(mailMessage)) {
            TDSMain.cu.log.warn("Couldn't send notification mail with subject " + mailMessage.getSubject() + ", will retry");
            synchronized (backgroundWorker) {
                backgroundWorker.mailRetryQueue.add(new MailAttempts(mailMessage, 1));
            }
        }

    }

    /**
     * With 60 attempts spaced 60 s apart, a failing mail is dropped after about an hour: one
     * direct try plus 59 retries.
     */
    private static final int RETRY_INTERVAL = 60 * 1000; // 60s between each send attempt
    private static final int MAX_ATTEMPTS = 60; // Try sending the mail 60 times

    private class BackgroundWorker implements Runnable {

        private boolean stopped = false;

        private LinkedList mailRetryQueue = new LinkedList(); // Contains MailAttempts objects

        BackgroundWorker() {

        }

        public void run() {
            // Sleeps before checking the queue, so the first retry comes at least one interval
            // after the failure. An interrupt only shortens the wait.
            while (!stopped) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                }

                if (!mailRetryQueue.isEmpty()) {
                    retryAllMails();
                }
            }
        }

        /*
        This method is synchronized on the worker so the queue is not changed while it is iterated; only one thread calls the mailService here.
         */
        private synchronized void retryAllMails() {
            Iterator mailQueueIterator = mailRetryQueue.iterator();
            boolean skipRemainingMails = false; // Only want to retry the first mail, if that fails we'll skip the remaining mails
            while (mailQueueIterator.hasNext()) {
                MailAttempts mailAttempts = (MailAttempts)mailQueueIterator.next();
                TDSMain.cu.log.info("Retrying to send notification mail with subject " + mailAttempts.mailMessage.getSubject());
                // After the first failure in a pass, later mails are not tried, but each still
                // gains an attempt. So every queued mail ages on each pass while the Cloud is
                // unreachable, and mails go out in queue order.
                if (!skipRemainingMails && mailService.send(mailAttempts.mailMessage)) {
                    mailQueueIterator.remove();
                }
                else {
                    mailAttempts.sendAttempts++;
                    TDSMain.cu.log.warn("Couldn't send notification mail with subject " + mailAttempts.mailMessage.getSubject() + ", will retry");

                    // The mail is removed once it reaches MAX_ATTEMPTS, whether or not it was
                    // actually tried in this pass.
                    if (mailAttempts.sendAttempts >= MAX_ATTEMPTS) {
                        TDSMain.cu.log.warn("Retried to send " + mailAttempts.mailMessage.getSubject() + " too many times, will no longer retry");
                        mailQueueIterator.remove();
                    }
                    skipRemainingMails = true;
                }
            }
        }
    }

    private class MailAttempts {

        private MailMessage mailMessage;
        private int sendAttempts;

        MailAttempts(MailMessage mailMessage, int sendAttempts) {
            this.mailMessage = mailMessage;
            this.sendAttempts = sendAttempts;
        }
    }
}
