/*
 * Queues mail messages and delivers them to one SMTP server on a background thread, speaking the
 * SMTP dialogue over a plain socket. send adds a message to the queue and starts a worker thread
 * only when none is alive; run then drains the queue, opening a fresh connection for each message,
 * and clears mThread and exits once the queue is empty. Both steps lock the exchanger itself, so a
 * message pushed while the worker is finishing is either popped by it or gets a new thread.
 * Failures are logged and the worker moves on to the next message.
 */
package be.jalrovan.doip.mail;

import be.jalrovan.TDSMain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

public class SMTPMailExchanger implements Runnable
{
	private String 			mHostName;
	private int 			mPortNr;
	/**
	 * Set to false when no host name is given; run then returns at once, so queued messages are
	 * never delivered.
	 */
	private boolean			mValid	= true;
	private Vector			queue	= new Vector();
	Thread					mThread	= null;
	EmailAddress			mSender;
	
	public SMTPMailExchanger(String hostname, int portNr, String sendermail, String sendername)
			throws NullPointerException, IOException, UnknownHostException
	{
		if (hostname == null || hostname.trim().equals(""))
		{
			mValid = false;
			return;
		}
	
		mSender = new EmailAddress(sendermail, sendername);
		mHostName = hostname;
		
		// A port of zero or below falls back to 25, the standard SMTP port.
		if (portNr <= 0)
			mPortNr = 25;
		else
			mPortNr = portNr;
	}
	public void send(MailMessage m)
	{
		synchronized (this)
		{
			push(m);
			if (mThread == null || !mThread.isAlive())
			{	// start sending the mail if no thread is already running
				mThread = new Thread(this, "SMTP mailer");
				mThread.start();
			}
		}
	}	
	public void run()
	{
		if(!mValid) return;
		while (true)
		{
			BufferedReader 	in 		= null;
			DataOutputStream out 	= null;
			Socket 			socket	= null;
			try
			{
				MailMessage m;
				// Popping and clearing mThread happen under the same lock that send holds, so a
				// message queued at the same moment is never left without a worker.
				synchronized (SMTPMailExchanger.this)
				{
					m= pop();
					if (m == null)
					{
						mThread = null;
						return;
					}
				}
				InetAddress inet = InetAddress.getByName(mHostName);
				socket = new Socket(inet, mPortNr);
				// Each read blocks for at most 20 seconds; a timeout surfaces as the
				// SocketTimeoutException caught below.
				socket.setSoTimeout(20*1000);	// 20s socket timeout
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new DataOutputStream(socket.getOutputStream());

				EmailAddress[] recipients = m.getRecipients();				
				
				//Identify the client to the SMTP server
				int result= GetCode(in);
				// Each step reads one reply line and checks its code: 220 for the greeting, 250
				// for HELO, MAIL FROM and RCPT TO, 354 after DATA, and 250 after the body.
				if (result!=220)
					throw new TDSMailException(result, 220, "Mail error while opening connection to SMTP server, ");
				out.writeBytes("HELO jalrovan\r\n");
				result = GetCode(in);
				if (result!=250)
					throw new TDSMailException(result, 250, "Mail error, HELO not accepted");
				
				//Identify the sender to the SMTP server
				out.writeBytes(
					"MAIL FROM: " + mSender.mAdres + "\r\n");
				result = GetCode(in);
				if (result!=250)
					throw new TDSMailException(result, 250, "Mail error, sender ("+ mSender.mAdres + ") not accepted, ");
				
				//Identify the receiver/receivers to the SMTP server
				for(int i=0;i< recipients.length;i++)
				{
					out.writeBytes(
						"RCPT TO: "  + recipients[i].mAdres + "\r\n");
					result = GetCode(in);
					// With a single recipient, a rejection aborts this message. With several,
					// rejected ones are only logged and the dialogue goes on; for example, with
					// three recipients where the second gets 550, the message still goes to the
					// other two.
					if (result!=250)
						if(recipients.length<=1)
							throw new TDSMailException(result,250,"Mail error, recipient (" + recipients[i].mAdres +") not accepted, ");
						else
							TDSMain.cu.log.warn("Mail error, recipient (" + recipients[i].mAdres +") not accepted, Expected code 250, Received code " + result);
				}
				
				//Identify that we are  sending a message
				out.writeBytes(
						"DATA\r\n");
				result = GetCode(in);
				if (result!=354)
					throw new TDSMailException(result,354,"Mail error, server not ready to accept message, ");
				
				//Sending the mail ;-)
				out.writeBytes( "From: \"" + mSender.mUserID + "\" <" + mSender.mAdres + ">\r\n");
				String tostring = "To: ";
				for(int i=0;i< recipients.length;i++)
				{
					// The last address gets no separator, so recipients a and b give "To: a, b".
					if(i==recipients.length-1)
						tostring += recipients[i].mAdres;
					else
						tostring += recipients[i].mAdres  + ", ";
				}
				tostring += "\r\n";
				out.writeBytes(tostring);
				out.writeBytes(	"MIME-Version: 1.0\r\n");
				// The content type and subject bytes are written exactly as the message supplies
				// them; the CRLF written after the subject only ends the header if both of these
				// already end in CRLF.
				out.writeBytes(	m.getContentType());
				out.writeBytes(	"Content-Transfer-Encoding: 8bit\r\n");
				out.write(		m.getSubject());
				out.writeBytes(	"\r\n");		// Add a blank line to the end of the header
				// Dot-stuffing keeps a body line that starts with '.' from being read as the
				// end-of-data marker.
				out.write(		dotStuff(m.getMessageBody()));
				out.writeBytes(	"\r\n.\r\n");	// This string terminates the mail
				
				result = GetCode(in);
				if (result!=250)
					throw new TDSMailException(result,250,"Mail error, server dit not accept message, ");
				
				//All is done, quit
				out.writeBytes(
						"quit" + "\r\n");
				// The reply to quit is read but not checked.
				in.readLine();
			}
			catch (TDSMailException tme)
			{
				TDSMain.cu.log.error(tme.getMessage());
			}
			catch(SocketTimeoutException ste)
			{
				TDSMain.cu.log.error("A Timeout occured when sending mail");
			}
			catch (IOException ioe)
			{
				TDSMain.cu.log.error("Smtp server " + mHostName + " not found");
			}
			finally
			{
				try
				{
					if (in != null) in.close();
					if (out != null) out.close();
					if (socket != null) socket.close();
				}
				catch (Exception e)
				{
					TDSMain.cu.log.error("Failed to close streams and socket in Mail service");
				}
			}
		}
	}
	/**
	 * Doubles a '.' at the start of the body and after every '\n'; for example, the bytes ".a\n.b"
	 * become "..a\n..b".
	 */
	private byte[] dotStuff(byte[] body)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(body.length + 16);
		boolean lineStart = true;
		for (int i = 0; i < body.length; i++)
		{
			if (lineStart && body[i] == '.')
				bos.write('.');
			bos.write(body[i]);
			lineStart = body[i] == '\n';
		}
		return bos.toByteArray();
	}
	private void push(MailMessage m)
	{
		synchronized (queue)
		{
			queue.addElement(m);
		}
	}
	/**
	 * Removes and returns the oldest message, or returns null when the queue is empty, so messages
	 * go out in the order they were sent.
	 */
	private MailMessage pop()
	{
		MailMessage m= null;
		synchronized (queue)
		{
			try
			{
				if (queue.size() == 0)
				{
					return null;
				}
				if (queue.size() > 0)
				{
					m = (MailMessage) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
			catch (Exception e) 
			{
				TDSMain.cu.log.warn("Mailmessage??");
			}
			return m;
		}
	}
	/**
	 * A null line means the server closed the stream; it becomes a TDSMailException, which aborts
	 * this message.
	 */
	private int GetCode(BufferedReader in) throws IOException, TDSMailException
	{
		String  result = in.readLine();			
		if(result==null)
			throw new TDSMailException("Error while sending mail, socket closed");
		return GetCode(result);
	}
	/**
	 * Takes the text before the first space as the code: "250 OK" gives 250 and "354" gives 354.
	 * Text that is not an integer, such as "250-first", gives -1, which fails every code check.
	 */
	private int GetCode(String result)
	{
		// a reply may consist of the code only, without any text
		int end=result.indexOf(' ');
		if(end<0) end=result.length();
		String temp=result.substring(0,end);
		int nr=-1;
		try{nr=Integer.parseInt(temp);}catch(Exception e){}
		return nr;
	}
}
