package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.interfaces.Centrale;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Thread that connects to every known central unit, checks each live connection with Alive
 * messages, and requests a full state read from one central unit per cycle.
 */
public class CentraleConnector extends JProsoftRunnableBase{
	private final int InitDelay = 5000;
	private int StartupDelay = 60000;
	private int UpdateDelay = 5000; //5 seconds
	private final int AliveDelay = 10000; //10 seconds
	private final int CloseDelay = 2000;
	private final int MaxKeepAliveMessages = 5;

	public Hashtable mCentrales;
	CentraleManager mManager;
	int[] mKeys;
	int KeyIndex = 0;

	/**
	 * CentraleConnector builds and maintains the network communication channel.
	 * It also sends the periodic updates.
	 *
	 * @param set Set of all the central units
	 * @param cm  Central unit manager that takes care of the local device and the network.
	 */
	public CentraleConnector(Hashtable set, CentraleManager cm) {
		mCentrales = set;
		mManager = cm;
		int teller;
		// mKeys is a snapshot of the unit numbers at construction; units added to mCentrales later
		// never get the per-cycle update.
		mKeys = new int[mCentrales.size()];
	
		teller = 0;
		Enumeration e = mCentrales.keys();
		while(e.hasMoreElements()) {
			mKeys[teller] = ((Integer)e.nextElement()).intValue();
			teller++;
		}
	}

	public void run() {
		try {
			int teller;
		
			Centrale c;
			teller = 1;
			//Attempt to connect as much central units as possible...
			//(no Alive check, since we are starting up, so no need)
			while(mManager.mConnections.size() < mCentrales.size() && teller <= MaxKeepAliveMessages && !mNeedToStop) {
				try {
					// The wait grows with each round and with the local unit number. For example,
					// with cpu = 4 the first round waits 5000*2*2 + 60000 + 4000 = 84000 ms. cpu /
					// 2 is integer division, so cpu = 1 drops the first term.
					Thread.sleep((InitDelay * (teller + 1) * (TDSMain.cu.cpu / 2)) + StartupDelay + (TDSMain.cu.cpu * 1000));
				}
				catch(Exception e) {}
			
				// Only the first round includes the long startup wait.
				StartupDelay = 0;
				Enumeration e = mCentrales.elements();
				while(e.hasMoreElements()) {
					c = (Centrale)e.nextElement();
					if(!mManager.mConnections.containsKey(new Integer(c.mNr))) {
						//Try to establish the connection to this central unit...
						try {
							Socket sock = new Socket(((Centrale)c).mIpAdres, 55958);	// connect
							if(sock.isConnected())
								//If the connection is successful, add the connection to the manager
								mManager.AddConnection(sock);
							else {
								TDSMain.cu.log.info("Could not connect to central unit " + c.mNr);
							}
						}
						catch(Exception exc) {}
					}
				}
				teller++;
			}
			//This thread also keeps an eye on the connections...
			teller = 1;
			while(!mNeedToStop) {
				//make sure the connections are still up... send Alive messages...
				Enumeration e = mCentrales.elements();
				while(e.hasMoreElements()) {
					c = (Centrale)e.nextElement();
					if(!mManager.mConnections.containsKey(new Integer(c.mNr))) {
						//Try to establish the connection to this central unit...
						try {
							Socket sock = new Socket(c.mIpAdres, 55958);	// connect
							if(sock.isConnected())
								//If the connection is successful, add the connection to the manager
								mManager.AddConnection(sock);
							else {
								TDSMain.cu.log.info("Could not connect to central unit " + c.mNr);
							}
						}
						catch(Exception ex) {
							TDSMain.cu.log.info("Could not connect to central unit " + c.mNr);
						}
					}
					else {
						/* Send a KeepAlive message to the central unit
						 * If no KeepAlive message is received back from this
						 * central unit, we will kill the connection.
						 */

						//Retry sending the keep alive messages MaxKeepAliveMessages times...
						for(int i = 0; i < MaxKeepAliveMessages; i++) {
							c.SendAlive(true);
					
							//Wait for a reply...
							try {
								Thread.sleep(AliveDelay);
							} catch(Exception ex) {}

							if(c.mAlive) break;
						}

						if(!c.mAlive) {
							TDSMain.cu.log.warn("No 'Alive' received from central unit " + c.mNr);
							mManager.CloseSocket(c.mNr);
						}
					}
				}

				try {
					Thread.sleep(CloseDelay);
				}
				catch(Exception ex) {
				}

				//Each cycle, read all data from the next connected central unit...
				if(KeyIndex < mKeys.length) {
					Integer newInt = new Integer(mKeys[KeyIndex]);
					if(mManager.mConnections.containsKey(newInt)) {
						CentraleUpdater cupd = new CentraleUpdater((Centrale)mCentrales.get(newInt), false);
						// run() is called directly, so the full read blocks this thread until it
						// finishes.
						cupd.run();
					}
					else {
						try {
							// An unconnected unit costs a longer pause. For example, 3 central
							// units give 5000 * 4 = 20000 ms.
							Thread.sleep(UpdateDelay * (mCentrales.size() + 1));
						}
						catch(Exception ex) {}
					}
				}

				KeyIndex++;
				if(KeyIndex >= mKeys.length) KeyIndex = 0;
			}	
		}
		catch(Exception e) {
			TDSMain.cu.log.error("An Exception occured in the run method of " + this.getClass().getName());
			e.printStackTrace();
		}
	}
	
	@Override
	protected String getName() {
		return "Centrale Connection thread";
	}
}
