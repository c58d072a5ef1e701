/*
 * Queues mail messages and sends them one by one over a plain SMTP conversation on a background
 * thread. Callers of scheduleNewMailToSend add to a queue guarded by this object's monitor and
 * start a worker when none is alive. In run, the worker blocks in pop until a message arrives,
 * opens a socket, steps through HELO, MAIL FROM, RCPT TO, DATA and quit while checking each reply
 * code, and always closes the connection. A failure on one message is logged and the loop goes on
 * to the next.
 */
package be.jalrovan.doip.mail;

import be.jalrovan.TDSMain;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

class SMTPMailService extends MailService implements Runnable
{
	/**
	 * Pending messages in arrival order, shared between scheduling callers and the worker thread;
	 * only touched while holding this object's monitor.
	 */
	private final LinkedList<MailMessage> queue = new LinkedList<MailMessage>();
	private String mHostName;
	private int mPortNr;
	/**
	 * False when the host name is null or blank; mSender and mHostName then stay unset, and run
	 * returns before it reads them.
	 */
	private boolean mValid = true;
	/**
	 * A new worker is started only when this is null or its thread has finished.
	 */
	private Thread mThread = null;
	private EmailAddress mSender;
	
	SMTPMailService(String hostName, int portNumber, String senderMail, String senderName)
	{
		if (hostName == null || hostName.trim().equals(""))
		{
			mValid = false;
		}
		else
		{
			mSender = new EmailAddress(senderMail, senderName);
			mHostName = hostName;
			// Zero or a negative port falls back to 25, the standard SMTP port; 587 stays 587.
			if (portNumber <= 0)
			{
				mPortNr = 25;
			}
			else
			{
				mPortNr = portNumber;
			}
		}
	}
	
	@Override
	public void scheduleNewMailToSend(MailMessage message)
	{
		synchronized (this)
		{
			TDSMain.cu.log.info("Scheduling new mail: " + message.getSubject());
			push(message);
			if (mThread == null || !mThread.isAlive())
			{
				mThread = new Thread(this, "SMTP mailer");
				mThread.start();
			}
		}
	}
	
	@Override
	boolean send(MailMessage mailMessage)
	{
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void run()
	{
		// With an invalid configuration the thread ends at once and queued messages stay queued;
		// each later schedule starts a new thread that returns the same way.
		if (!mValid)
		{
			TDSMain.cu.log.info("Invalid mail configuration. Please verify your settings in Prosoft.");
			return;
		}
		
		do
		{
			BufferedReader in = null;
			DataOutputStream out = null;
			Socket socket = null;
			try
			{
				// Blocks until a message is queued; only a null entry in the queue ends the worker
				// loop.
				MailMessage message = pop();
				if (message == null)
				{
					break;
				}
				InetAddress address = InetAddress.getByName(mHostName);
				socket = new Socket(address, mPortNr);
				// Each read waits at most 20 seconds; a silent server raises
				// SocketTimeoutException, caught below.
				socket.setSoTimeout(20000);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new DataOutputStream(socket.getOutputStream());
				EmailAddress[] recipients = message.getRecipients();
				int code = getCode(in);
				if (code != 220)
				{
					throw new TDSMailException(code, 220, "Mail error while opening connection to SMTP server, ");
				}
				out.writeBytes("HELO jalrovan\r\n");
				code = getCode(in);
				if (code != 250)
				{
					throw new TDSMailException(code, 250, "Mail error, HELO not accepted");
				}
				out.writeBytes("MAIL FROM: " + mSender.getAddress() + "\r\n");
				code = getCode(in);
				if (code != 250)
				{
					throw new TDSMailException(code, 250, "Mail error, sender (" + mSender.getAddress() + ") not accepted, ");
				}
				for (EmailAddress recipient : recipients)
				{
					out.writeBytes("RCPT TO: " + recipient.getAddress() + "\r\n");
					code = getCode(in);
					if (code != 250)
					{
						// With one recipient, a rejection aborts this message; with several, each
						// rejected address is only logged and the others still receive the mail.
						if (recipients.length <= 1)
						{
							throw new TDSMailException(code, 250, "Mail error, recipient (" + recipient.getAddress() + ") not accepted, ");
						}
						else
						{
							TDSMain.cu.log.warn("Mail error, recipient (" + recipient.getAddress() + ") not accepted, Expected code " + 250 + ", Received code " + code);
						}
					}
				}
				out.writeBytes("DATA\r\n");
				code = getCode(in);
				if (code != 354)
				{
					throw new TDSMailException(code, 354, "Mail error, server not ready to accept message, ");
				}
				out.writeBytes("From: \"" + mSender.getUserID() + "\" <" + mSender.getAddress() + ">\r\n");
				StringBuilder recipientsString = new StringBuilder();
				// Joins the addresses with ", " and no trailing separator, so a, b and c give "a,
				// b, c".
				for (int i = 0; i < recipients.length; i++)
				{
					if (i == recipients.length - 1)
					{
						recipientsString.append(recipients[i].getAddress());
					}
					else
					{
						recipientsString.append(recipients[i].getAddress()).append(", ");
					}
				}
				recipientsString.append("\r\n");
				out.writeBytes("To: " + recipientsString.toString());
				out.writeBytes("MIME-Version: 1.0\r\n");
				// Written exactly as returned, so the content type string must carry its own CRLF. An
				// attachment is not sent (below), so such a mail goes out as plain text like its body.
				out.writeBytes(message.hasAttachment() ? "Content-Type: text/plain; charset=\"utf-8\"\r\n" : message.getContentType());
				out.writeBytes("Content-Transfer-Encoding: 8bit\r\n");
				// The subject goes out as raw bytes, unlike the headers above, which pass through
				// writeBytes and keep only the low byte of each char.
				out.write(message.getBinarySubject());
				out.writeBytes("\r\n");
				if (message.hasAttachment())
				{
					writeDotStuffed(out, message.getMessageBody("Unable to send the attachment trough SMTP mail, please try cloud service ‘secure mail’", false));
					TDSMain.cu.log.warn("Unable to send the attachment trough SMTP mail, please try cloud service ‘secure mail’");
				}
				else
				{
					writeDotStuffed(out, message.getMessageBody());
				}
				// The leading CRLF puts the terminating dot on its own line even when the body
				// does not end in a newline.
				out.writeBytes("\r\n.\r\n");
				code = getCode(in);
				if (code != 250)
				{
					throw new TDSMailException(code, 250, "Mail error, server dit not accept message, ");
				}
				// The reply to quit is read but not checked, because the server has already
				// accepted the message.
				out.writeBytes("quit\r\n");
				in.readLine();
				TDSMain.cu.log.info("Mail sent: " + message.getSubject());
			}
			catch (TDSMailException tme)
			{
				TDSMain.cu.log.error("Mail error: " + tme.getMessage());
			}
			catch (SocketTimeoutException ste)
			{
				TDSMain.cu.log.error("Mail error: A timeout occurred when sending mail");
			}
			catch (IOException ioe)
			{
				// SocketTimeoutException is an IOException, so it must be caught first; any other
				// IOException, such as a refused connection, is logged as host not found.
				TDSMain.cu.log.error("Mail error: SMTP server " + mHostName + " not found");
			}
			finally
			{
                // Each resource is closed in its own try, so a failure closing one does not stop
                // the others from closing.
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.error("Failed to close stream -in- in Mail service");
                }
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.error("Failed to close stream -out- in Mail service");
                }
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.error("Failed to close socket in Mail service");
                }
			}
		}
		while (true);			
	}
	
	private void push(MailMessage message)
	{
		synchronized (this)
		{
			queue.add(message);
			// Wakes a worker waiting in pop.
			notifyAll();
		}
	}

	private MailMessage pop()
	{
		MailMessage mailMessage;
		synchronized (this)
		{
			// The loop rechecks after every wake-up, so a spurious wake or an interrupt goes back
			// to waiting instead of removing from an empty queue.
			while (queue.isEmpty())
			{
				try
				{
					wait();
				} catch (InterruptedException e)
				{
					/* ignore */
				}
			}
			mailMessage = queue.removeFirst();
		}
		return mailMessage;
	}
	
	/**
	 * Writes the body, doubling a dot at the start of any line so it is not read as the end of DATA.
	 */
	private static void writeDotStuffed(DataOutputStream out, byte[] data) throws IOException
	{
		// start is the first byte not yet written. At a line-leading dot, the bytes before it are
		// flushed, one extra dot is written, and start stays on the dot. For example, "a\n.b" is
		// written as "a\n", ".", ".b", which gives "a\n..b".
		int start = 0;
		for (int i = 0; i < data.length; i++)
		{
			// A CRLF line ending is also detected, because '\n' is the byte just before the dot.
			if (data[i] == '.' && (i == 0 || data[i - 1] == '\n'))
			{
				out.write(data, start, i - start);
				out.write('.');
				start = i;
			}
		}
		out.write(data, start, data.length - start);
	}
	
	private int getCode(BufferedReader in) throws IOException, TDSMailException
	{
		String line = in.readLine();
		if (line == null)
		{
			// readLine returns null once the server has closed the connection.
			throw new TDSMailException("Error while sending mail, socket closed");
		}
		return getCode(line);
	}
	
	/**
	 * Parses the text before the first space: "250 OK" gives 250. Non-numeric text gives -1, which
	 * matches no expected code and so leads to a TDSMailException in run.
	 */
	private int getCode(String result)
	{
		// a reply may consist of the code alone, without any text after it
		int end = result.indexOf(' ');
		String temp = end < 0 ? result : result.substring(0, end);
		int nr = -1;
		try
		{
			nr = Integer.parseInt(temp);
		}
		catch (Exception e)
		{
		}
		return nr;
	}
}
