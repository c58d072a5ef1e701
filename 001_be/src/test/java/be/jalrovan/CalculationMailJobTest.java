package be.jalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.subethamail.smtp.server.SMTPServer;

import be.jalrovan.DoipRun.Gui;

/**
 * The calculation and mail jobs from the program's start (jobs/calculation-mail): temperature
 * sensors 1 and 2 at bus address 4, flag 1, calculation 1 (flag 1 minus temperature 1),
 * calculation 2 (temperature 1 minus temperature 2), condition 1 (flag 1 on), message 1 of type
 * e-mail, and a PORTA log recipient in users.ini; mail goes to the G line's 127.0.0.1:2525, where
 * a SubEthaSMTP server listens.
 */
public class CalculationMailJobTest {
    /** Each mail the SMTP server took: the recipient, a line break, then the message as sent. */
    private static final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    private static SMTPServer smtp;
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        smtp = SMTPServer.port(2525).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data, StandardCharsets.UTF_8)))
                .build();
        smtp.start();
        run = DoipRun.start("calculation-mail");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
        smtp.stop();
    }

    @Test
    public void calculationsRunAndConditionFollowsItsFlag() throws Exception {
        try (Gui gui = run.gui()) {
            assertEquals(-3, gui.subscribe(0, 23, 1)[5]); // a flag takes no part in a calculation
            assertEquals(-3, gui.subscribe(0, 23, 2)[5]); // both sensors still in error

            assertEquals(0, gui.subscribe(0, 60, 1)[6]);
            gui.set(1, 15, 1, 0xFF); // flag 1 on
            assertEquals((byte) 0xFF, gui.report(0, 60, 1)[6]);

            run.inject(0xFF, 4, 0x0F, 0, 0, 122); // temperature 1: 21.0 °C
            run.inject(0xFF, 4, 0x0F, 0, 1, 120); // temperature 2: 20.0 °C
            byte[] r = gui.await(m -> m[0] == 0x10 && m[2] == 23 && m[4] == 2 && m[5] == 0);
            assertEquals(1.0, ByteBuffer.wrap(r, 6, 8).getDouble(), 1e-9);
        }
    }

    @Test
    public void portaLogAndMailMessageReachSmtpServer() throws Exception {
        try (Gui gui = run.gui()) {
            gui.set(1, 0x35, 3, 0xFF); // user table: mail the PORTA log
            String porta = mails.poll(10, TimeUnit.SECONDS);
            assertNotNull("no PORTA log mail", porta);
            assertTrue(porta, porta.startsWith("porta@example.test\n"));
            assertTrue(porta, porta.contains("\r\nSubject: PORTA Log\r\n"));
            assertTrue(porta, porta.contains("\r\nContent-Type: text/plain; charset=\"utf-8\"\r\n")); // the body is plain
            assertTrue(porta, porta.endsWith("\r\n\r\nPlease find your PORTA access control log, attached to this mail.\r\n"
                    + "Unable to send the attachment trough SMTP mail, please try cloud service ‘secure mail’\r\n"));

            gui.set(1, 54, 1, 0xFF); // message 1
            String message = mails.poll(10, TimeUnit.SECONDS);
            assertNotNull("no message mail", message);
            assertTrue(message, message.startsWith("someone@example.test\n"));
            assertTrue(message, message.contains("\r\nSubject: Mail subject\r\n"));
            assertTrue(message, message.endsWith("\r\n\r\nFirst line\r\nSecond line\r\n"));
        }
    }
}
