/*
 * Listens for TCP connections on one port and hands each accepted socket to a GuiConnection. The
 * constructor tries to bind up to three times, one second apart; if every attempt fails, run logs
 * a warning and returns at once. The run loop closes new connections while the controller is
 * reloading or starting. Otherwise it either registers the connection with ServerManager or, in
 * JALROVAN mode, waits one second, sends it a random number and starts it. stop clears mRunning
 * and closes the server socket, which makes a blocked accept throw and lets the loop end.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Server implements Runnable
{
	private ServerManager mParent;
	private ServerSocket mServerSocket;
	/**
	 * Volatile so that a stop called from another thread is seen by the accept loop.
	 */
	private volatile boolean mRunning = true;
	private boolean mJALROVAN;

	public Server(ServerManager parent, int portnr, boolean jalrovan)
	{
		mJALROVAN = jalrovan;
		mParent = parent;
		int teller = 0;

		while (mServerSocket == null && teller < 3)
		{
			try
			{
				teller++;
				mServerSocket = new ServerSocket(portnr);
			}
			catch (Exception e)
			{
				try
				{
					Thread.currentThread();
					Thread.sleep(1000);
				}
				catch (Exception ignored)
				{
				}
			}
		}
		if (mServerSocket == null)
		{
			TDSMain.cu.log.info("Unable to open Serversocket on specified port, portnr: " + portnr);
		}
	}

	public void run()
	{
		if (mServerSocket == null)
		{
			TDSMain.cu.log.warn("ServerSocket = null");
			return;
		}

		mRunning = true;
		Socket sock = null;

		try
		{
			while (mRunning && !Thread.currentThread().isInterrupted())
			{
				try
				{
					sock = mServerSocket.accept();

					// Checked again after accept returns, so a connection arriving during stop is
					// not handed off; the finally block closes it instead.
					if (mRunning)
					{
						if(TDSMain.cu.reloadNBT || TDSMain.cu.mServusNBT || TDSMain.cu.mStarting)
						{
							try
							{
								sock.close();
							}
							catch (Exception ignored)
							{
							}

							// Delays the next accept by 2 seconds after a connection is turned
							// away.
							Thread.sleep(2000);
						}
						else
						{
							sock.setTcpNoDelay(true);
							GuiConnection gc = new GuiConnection(sock, mParent, mJALROVAN);
							if (!mJALROVAN)
							{
								mParent.AddSocket(gc);
							}
							else
							{
								Thread.sleep(1000);
								gc.sendRandomNumber();
								gc.start();
							}
							// Cleared after hand-off, so the catch blocks and the finally block do
							// not close a socket that GuiConnection is now using.
							sock = null;
						}
					}
				}
				catch (SocketException se)
				{
					TDSMain.cu.log.warn(se.getMessage());
					closeClient(sock);
					sock = null;
				}
				catch (Exception e)
				{
					TDSMain.cu.log.error("Exception occurred while accepting a connection", e);
					closeClient(sock);
					sock = null;
				}
			}
		}
		catch (Exception ex)
		{
			TDSMain.cu.log.error("Exception occurred in the server listener", ex);
		}
		finally
		{
			if (sock != null)
			{
				try
				{
					sock.close();
				}
				catch (IOException e)
				{
					TDSMain.cu.log.warn("IO Exception while closing server listener", e);
				}
			}

			closeSocket();
		}
	}

	public void stop()
	{
		mRunning = false;
		closeSocket();
	}

	private void closeSocket()
	{
		if (mServerSocket == null)
		{
			return;
		}

		int port = mServerSocket.getLocalPort();
		try
		{
			mServerSocket.close();
			TDSMain.cu.log.info("Server socket on port " + port + " closed");
		}
		catch (Exception ignored)
		{
		}
	}

	private void closeClient(Socket s)
	{
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

}
