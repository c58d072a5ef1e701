/*
 * Manages the server's GUI and cloud connections and sends them the reports produced elsewhere.
 * New sockets are admitted either by a plain license checkout or by a signed license string,
 * checked against an embedded RSA public key. Each admitted connection gets a free bus address, an
 * Interface registered in TDSMain.cu.interfaces and a GuiDev that holds its subscriptions.
 * Producers call push to queue TDSOutputMessages, and the run thread blocks in pop, then
 * dispatches each message by its filled fields or command code. The dispatcher filters the
 * connections list through the interface map and GuiDev subscriptions. The connections list,
 * outputQ and the cached report bytes are shared between these paths.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.ethernet.cloud.connection.AmqpConnection;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceFactory;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.javahelperclasses.UByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ServerManager extends JProsoftRunnableBase {

	/**
	 * Verification mode is chosen by the digit after ':' in the license type. Mode 0 is a standard
	 * SHA1withRSA check; mode 1 raises the signature to the public exponent by hand and compares
	 * the low bytes with a SHA-1 digest.
	 */
	private final byte VERIFY_NORMAL = 0; //SHA1with
	private final byte VERIFY_AS3 = 1; //Cypher only + SHA1

	/**
	 * Queue between producers calling push and the run thread calling pop; the Vector itself is
	 * also the wait/notify monitor.
	 */
	private Vector outputQ=new Vector();
	/**
	 * Holds both socket GuiConnections and AmqpConnections. Some paths lock this list, others lock
	 * the ServerManager itself, and the dispatch methods iterate it without a lock.
	 */
	private ArrayList<TDSConnection> connections=new ArrayList<TDSConnection>();
	/**
	 * Report bytes built at most once per broadcast in SendGuiCommand and reused by
	 * SendEORtoGuiConnection for every receiver. Both caches are reset to null before each
	 * fan-out.
	 */
	private byte[] toSend_BE=null;
	private byte[] toSend_EE=null;
	/**
	 * Collects the OpusGuiDev devices created in AddSocketToList; these get no Interface or bus
	 * address of their own.
	 */
	public ArrayList opusDevices=new ArrayList();

    public ArrayList<TDSConnection> getConnections() {
        return connections;
    }

    public Vector getOutputQ() {
        return outputQ;
    }

    /**
     * The connection is listed before its bus address is taken. The address is only reserved once
     * the interface is put into the map, so nothing may call getFreeBusAddress between these
     * steps. getFreeBusAddress closes the connection and throws when all 127 addresses are taken.
     */
    public void addAMQP(AmqpConnection amqpConnection) {
        TDSMain.cu.log.info("ServerManager add Cloud Connection");
        //Create a connection
        connections.add(amqpConnection);
        //Create a BusAddress
        amqpConnection.mBusAddress=getFreeBusAddress(BusAddress.ETHERNET_BUS,amqpConnection);
        //Create an interface
        Interface interf=InterfaceFactory.createInterface(Interfaces.ETHERNET, "ETHERNET "+amqpConnection.mBusAddress.address, amqpConnection.mBusAddress);
        TDSMain.cu.interfaces.put(amqpConnection.mBusAddress, interf);

        //Create a GUI Dev
        GuiDev gd=GuidDevFactory.createGuiDev(amqpConnection,"GUI DEV "+amqpConnection.mBusAddress.address,amqpConnection.mBusAddress.address,amqpConnection.mJalrovan,amqpConnection.mKey);
        interf.mGuiDev=gd;
        gd.addParentInterface(interf);

    }

    /**
     * Plain socket admission. A checkout result of 0 means no license, and the socket is closed
     * unless PCDebug is set. A result of 1 marks test mode, which CloseTestSockets later uses. Any
     * other nonzero value gives a normal connection.
     */
    public void AddSocket(GuiConnection gc){
		int lic=TDSMain.cu.CheckOutLicentie("TDS15132");
		if(lic==0 && !TDSMain.cu.PCDebug){
			TDSMain.cu.log.info("No license available for connection "+gc.getIp());
			CloseSocket(gc);
		}else{
			TDSMain.cu.log.info("Connection made, source = " +gc.mClient.getRemoteSocketAddress());
			gc.mLicType="TDS15132";
			if(lic==1){
				gc.mTestMode=true;
			}
			AddSocketToList(gc);
			gc.start();			
		}
	}
	
	/**
	 * Signed admission. The bytes read as ASCII "data;signature[;key]". The server's ActivationNr
	 * is appended to data before the signature is checked, so the signature covers it. For
	 * example, "X:0/test/123/45/;SIG;7" with ActivationNr 99 gives data "X:0/test/123/45/99" and
	 * key 7. Splitting on '/' gives type X, verify mode 0, opt "test", serial candidate "123" and
	 * old activation number 45.
	 */
	public void AddSocket(GuiConnection gc, byte[] bytes){		
	
		
		String lic=null;
		try {
			lic=new String(bytes,0,bytes.length,"ascii");
			TDSMain.cu.log.debug("adding JALROVAN connection, info: "+lic);
			
			String[] teksten=lic.split(";");
			String data,sign;
			int key=0;
			
			// Without at least a data and a signature field, the client is closed without any
			// license reply.
			if(teksten.length<2){ //Not valid data
				TDSMain.cu.log.file("Received bad license from client: "+lic);
				gc.closeClient(false);
				return;
			}
			
			data=teksten[0];
			sign=teksten[1];
			if(teksten.length>2){
				key=Integer.parseInt(teksten[2]);
			}
			
			//ActivationNr toevoegen
			data+=gc.ActivationNr;
			
			//Split data in type/opt
			String dvars[]=data.split("/");
			if (dvars.length<2){ //Not valid data
				TDSMain.cu.log.file("Received bad license data from client: "+lic);
				gc.closeClient(false);
				return;
			}
			String type=dvars[0];
			String opt=dvars[1]; //Checken op test
			
			//Controleren voor controletype
			byte verify=VERIFY_NORMAL;
			// A non-numeric mode after ':' throws NumberFormatException, which the outer catch
			// turns into a closed client.
			if(type.contains(":")){
				String[] tmpar=type.split(":");
				type=tmpar[0];
				verify=Byte.parseByte(tmpar[1]);
			}
			
				// First decode the public key and store in an object
				byte[] keybytes = Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCFLmPahETPtsm69Au/UmAu2RPuIKSfchkUlgC7oVX7CvjDNEZ/IbIvYWTIBguV2q/aHRhMFCsyvQmXf2bFWxeD2s1/SSyR2EfClrfGA1/dEZDp29r0G8I4jQLdXAhkt/3zIEdWsaza0LHAn9eEsk0mD6sPmBDsyuTDEPNX2E/vwIDAQAB");
				// The embedded Base64 text is an X.509 SubjectPublicKeyInfo. It is parsed into the
				// RSA public key used by both verification modes.
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPublicKey mKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keybytes));
			
				// Setup to verify
				boolean verifyOK=false;
				byte[] signedBytes = Base64.decode(sign);
				
				// Mode 0 verifies the ASCII bytes of data, including the appended activation
				// number.
				if(verify==VERIFY_NORMAL){
				
					Signature rsa = Signature.getInstance("SHA1withRSA");
					rsa.initVerify(mKey);
					rsa.update(data.getBytes("ascii"));
					verifyOK=rsa.verify(signedBytes);
									
				} else if(verify==VERIFY_AS3){

										
					// Mode 1 hashes data with the platform default charset. It then compares the
					// last 20 bytes of signature^e mod n with that 20-byte digest. If the modPow
					// result is shorter than 20 bytes, arraycopy throws and the client is closed
					// by the outer catch.
					MessageDigest messageDigestDecrypt = MessageDigest.getInstance("SHA-1");
					messageDigestDecrypt.update(data.getBytes());
					byte[] hashBytesSHA = messageDigestDecrypt.digest();
					
					BigInteger encrypted = new BigInteger(signedBytes);
				
					BigInteger e = mKey.getPublicExponent();
					BigInteger n = mKey.getModulus();
			
					byte[] manual = encrypted.modPow(e, n).toByteArray();

					byte[] manresult=new byte[hashBytesSHA.length];
					System.arraycopy(manual, manual.length-manresult.length, manresult, 0, manresult.length);
					
					verifyOK=Arrays.equals(manresult, hashBytesSHA);
					
				}
				
				
				// Any other mode number leaves verifyOK false and falls through to the close
				// below.
				if(verifyOK) {
					TDSMain.cu.log.info("JALROVAN Connection: activating licence for " + gc.mClient.getRemoteSocketAddress());
					gc.mActivated=true;

					// Used below to find and end an older connection that carried this activation
					// number.
					int oldnumber = Integer.parseInt(dvars[dvars.length - 2]);

					boolean licOK = false;
					int licCon = 0;
					boolean test = false;
					boolean srnr = false;
					boolean sendSrNr=false; //for backwards compatibility

					// Serial-number candidates sit between opt and the old activation number. With
					// five fields, only dvars[2] is checked.
					for (int i = 2; i < dvars.length - 2; i++) {
						if (dvars[i].equals(TDSMain.cu.mSerieNummer)) {
							srnr = true;
							break;
						}
					}

					if (!srnr) {
						if (type.equals("TDS12142") && type.equals("TDS12070") && Integer.parseInt(dvars[2]) != 0) {
							TDSMain.cu.log.warn("Unvalid serial number for connection from " + gc.mClient.getRemoteSocketAddress());
							gc.sendLicentie((byte) 3);
							return;
						}else{
							// When no serial matches, sendSrNr is set; it makes the replies for
							// TDS12142 and TDS12132 carry the serial number.
							sendSrNr=true;
						}
					}

					// The comparison ignores case, so "Test" and "TEST" also count as a test
					// request.
					if (opt.toLowerCase().equals("test")) {
						test = true;
					}

					//If connection is PROSOFT, OPUS or Access Logger, then no license is required, so licok is set to true
					//Otherwise check configurator for valid license
					if (type.equals("TDS15011") || type.equals("TDS12142") || type.equals("TDS12070")) { //Prosoft, Logger or OPUS: no license required
						gc.mLicType = type;
						licOK = true;
					} else {
						//check if another connection with type is already open, if so: close it				
						synchronized (this) {
							Iterator i = connections.iterator();
							TDSConnection con;
							while (i.hasNext()) {
								con = (TDSConnection) i.next();
								if (con instanceof GuiConnection && con.mJalrovan && (con.mLicType.equals(type))) {
									if (con.ActivationNr == oldnumber ||
											con.mLicType.equals("TDS15105") && ((GuiConnection) con).getIp().equals(gc.getIp())) {
										TDSMain.cu.log.info("Remove older open connection for GUI+ license from "
												+ ((GuiConnection) con).getIp());
										con.EndConnection();
										break;
									}
								}
							}
						}
						// A result of 0 means no license. Any nonzero value is accepted, and the
						// value 2 is also used below to tell a full TDS15102 connection from a
						// test one.
						licCon = TDSMain.cu.CheckOutLicentie(type);
						gc.mLicType = type;
						if (licCon != 0) {
							licOK = true;
						}
					}

					// Check for test connection
					if (!licOK) {
						// The listed GUI types that asked for test get reply code 1 and are still
						// registered. Every other unlicensed client gets code 0 and is closed.
						if (((type.equals("TDS15100") || type.equals("TDS15101") || type.equals("TDS15105") || type.equals("TDS15111")) && test)) {
							gc.sendLicentie((byte) 1);
							TDSMain.cu.log.info("GUI <TEST> Connection made, source = " + gc.mClient.getRemoteSocketAddress());
							// mKey must be set before AddSocketToList, which uses it to find or
							// create the GuiDev.
							gc.mKey = key;
							AddSocketToList(gc);
						} else {
							TDSMain.cu.log.info("GUI Connection: No License available for " + type + " from: " + gc.mClient.getRemoteSocketAddress());
							gc.sendLicentie((byte) 0);
							gc.closeClient(false);
						}
						return;
					}


					// Reply code 2 means licensed. TDS15111 gets 4 instead when a TDS15110 license
					// can also be checked out. TDS15102 gets 1 when the checkout returned anything
					// other than 2.
					if (type.equals("TDS15111")) {
						if (TDSMain.cu.CheckOutLicentie("TDS15110") != 0) {
							//Unregister + unit test => extra message
							gc.sendLicentie((byte) 4);
						} else {
							gc.sendLicentie((byte) 2);
						}
					} else if (type.equals("TDS12142")) { //Prosoft access logger
						gc.sendLicentie((byte) 2,sendSrNr);
						TDSMain.cu.log.info("Access Logger Connection made, source = " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS12132")) { //open for DoIP
						gc.sendLicentie((byte) 2,sendSrNr);
						TDSMain.cu.log.info("Open DoIP Connection made, source = " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS15011")) { //Prosoft
						gc.sendLicentie((byte) 2);
						TDSMain.cu.log.info("PROSOFT Connection made: from: " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS12070")) { //OPUS
						gc.sendLicentie((byte) 2);
						TDSMain.cu.log.info("OPUS Connection made: from: " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS15101")) { //iSGUI
						gc.sendLicentie((byte) 2);
						TDSMain.cu.log.info("iSGUI Connection made: from: " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS15105")) { //GUI+
						gc.sendLicentie((byte) 2);
						TDSMain.cu.log.info("GUI+ Connection made: from: " + gc.mClient.getRemoteSocketAddress());
					} else if (type.equals("TDS15102")) {
						if (licCon == 2) {
							gc.sendLicentie((byte) 2);
							TDSMain.cu.log.info("ATMOS Local Connection made, source = " + gc.mClient.getRemoteSocketAddress() + ", type = " + type);
						} else {
							gc.sendLicentie((byte) 1);
							TDSMain.cu.log.info("ATMOS Local TEST Connection made, source = " + gc.mClient.getRemoteSocketAddress() + ", type = " + type);
						}
					} else {
						gc.sendLicentie((byte) 2);
						TDSMain.cu.log.info("Unknown GUI Connection made: from: " + gc.mClient.getRemoteSocketAddress());
					}
					gc.mKey = key;
					AddSocketToList(gc);
					return;
				}
			
			// Reached only when signature verification failed.
			TDSMain.cu.log.warn("Unvalid data for connection from "+gc.mClient.getRemoteSocketAddress()+", connection will be closed");			
			gc.closeClient(false);
			return;
			
		} catch(Exception e){
			TDSMain.cu.log.error("Exception: invalid data for connection, connection will be closed from "+gc.getIp(),e);			
			gc.closeClient(false);
			return;
		}
		
	}
	
	

	/**
	 * The whole registration runs under the connections lock. A free address is taken even for
	 * OPUS devices, but it is only reserved when an interface is put into the map. A key of 0
	 * always creates a new GuiDev, reusing an earlier bus address number in the name and address
	 * when the connection already has one. A nonzero key reuses the GUI device already registered
	 * under that key and rebinds it to this connection.
	 */
	private void AddSocketToList(GuiConnection gc)
	{
		synchronized(connections)
		{
			connections.add(gc);
			BusAddress freeAddress=getFreeBusAddress(BusAddress.ETHERNET_BUS,gc);

			GuiDev gd=null;
			if(gc.mKey==0)
			{
				if(gc.mBusAddress!=null)
				{
					gd=GuidDevFactory.createGuiDev(gc,"GUI DEV restore"+gc.mBusAddress.address,gc.mBusAddress.address,gc.mJalrovan,gc.mKey);
				}else
				{
					gd=GuidDevFactory.createGuiDev(gc,"GUI DEV "+gc.mLicType,freeAddress.address,gc.mJalrovan,gc.mKey);
				}
			} else
			{//check whether a device already exists for this connection
				// Device lookup uses centrale 0, function GUI and the client key as number, so one
				// device survives reconnects with the same key.
				gd= (GuiDev)TDSMain.cu.getDevice(new TTAddress((byte)0, TTDevs.GUI, (short)gc.mKey));
				if(gd==null)
				{
					gd=GuidDevFactory.createGuiDev(gc,"GUI DEV "+freeAddress.address, freeAddress.address, gc.mJalrovan,gc.mKey);
				}else
				{
					gd.mGuiConnection=gc;
					gc.mGuiDev=gd;
				}
					
			}
			// OPUS devices get no interface, so their mBusAddress is cleared and the
			// subscription-based dispatch methods skip them.
			if(gd instanceof OpusGuiDev)
			{
				gc.mGuiDev=gd;
				gc.mBusAddress=null;
				opusDevices.add(gd);
			}
			else
			{
				gc.mBusAddress=freeAddress;
				Interface interf=InterfaceFactory.createInterface(Interfaces.ETHERNET, "ETHERNET "+gc.mBusAddress.address, gc.mBusAddress);
				TDSMain.cu.interfaces.put(gc.mBusAddress, interf);
				interf.mGuiDev=gd;
				gd.addParentInterface(interf);
			}
		}
	}

    /**
     * Returns the GuiDev of the first AmqpConnection in the list, or null when none is connected.
     */
    public GuiDev getAmqpDevice() {
        for (TDSConnection connection : connections) {
            if (connection instanceof AmqpConnection) {
                return ((AmqpConnection) connection).mGuiDev;
            }
        }
        return null;
    }

    /**
	 * @return a free BusAddress on the given bus <br>
	 * 	if the bus has no free address, closes the connection and throws an exception
	 */
	private BusAddress getFreeBusAddress(int bus, TDSConnection connection)
	{
		// Addresses 1 to 127 on the given bus and this CPU are tried in order, and the first not
		// yet a key in the interface map is returned.
		for(int i=1;i<=127;i++)
		{
			BusAddress b=new BusAddress((byte)bus,(byte)i,TDSMain.cu.getCpu());
			if(!TDSMain.cu.interfaces.keySet().contains(b))
			{
				return b;
			}
		}
		connection.closeClient(false);
		throw new IllegalArgumentException("There is no free BusAddress on bus "+bus);
	}

	
	/**
	 * The interface is removed from the map only for non-OPUS devices with a bus address. The
	 * GuiDev is unlinked from the connection but stays registered, so a reconnect with the same
	 * key can pick it up again.
	 */
	public void CloseSocket(TDSConnection gc){
		synchronized (connections) {
			int i;
			TDSConnection con;
			connections.remove(gc);
			if (gc.mGuiDev != null) {
				gc.mGuiDev.mGuiConnection = null;
			}
			if (gc.mBusAddress != null) {
				if (gc.mGuiDev != null && !(gc.mGuiDev instanceof OpusGuiDev)) { //OPUS devices have no interface of their own
					TDSMain.cu.log.info("GUI Connection " + gc.mLicType + " removed interface from connection list: " + gc.mBusAddress);
					TDSMain.cu.interfaces.remove(gc.mBusAddress);
				}
			}
			TDSMain.cu.log.info("GUI Connection " + gc.mLicType + " removed from connection list, number of connections remaining = " + connections.size());

			gc.closeClient(false);

			// The remaining connections are logged, numbered from 1. Every non-AMQP entry is cast
			// to GuiConnection for its IP.
			i = 1;
			Iterator connectionIterator = connections.iterator();
			while (connectionIterator.hasNext()) {
				con = (TDSConnection) connectionIterator.next();
				if (!(con instanceof AmqpConnection)) {
					TDSMain.cu.log.info("Open connection " + i + " remaining (type=" + con.mLicType + ") from " + ((GuiConnection) con).getIp());
				} else {
					TDSMain.cu.log.info("Open connection " + i + " remaining from cloud");
				}
				i++;
			}
		}

		
	}
	
	/**
	 * Loops until mNeedToStop is set. Messages are dispatched by their first filled field:
	 * interfaceInfo, then the list, log string and access result, then command codes. Commands not
	 * handled here are dropped. An exception while handling one message is logged and the loop
	 * goes on.
	 */
	public void run() {
		try {
			TDSOutputMessage mess;
			while(true) {
				if(mNeedToStop) {
					break;
				}
				try {
					mess = pop();
					if (mess!=null){
						if(mess.interfaceInfo!=null) {
                            if(mess.mCommand==TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT){
                                sendProgramMemoryReport(mess);
                            }else{
                                SendAddressInfo(mess);
                            }
						}else if(mess.listOfInterfaceInfos!=null) {
							SendAddressInfoList(mess);
						}else if(mess.mLogString!=null) {
							SendLogString(mess);
						}else if (mess.mAccessResult!=null){
							SendAccessResult(mess);
						}else if(mess.mCommand==-119 || mess.mCommand==-117){
							SendProsoftCommand(mess);
						}else if(mess.mCommand==-13){
							SendMessageToOpus(mess);					
						}else if(mess.mCommand==-116){
                            sendRequestResponseCommand(mess);
                        }else{
							switch (mess.mCommand) {
								case -12:
									mess.mInterface.sendMessage((byte)-12,(byte)0);
									break;
								case -15:
									SendGuiCommand(mess);
									break;
							}
						}
					}
				} catch (Exception e) {
					TDSMain.cu.log.error("Problem in ServerManager processing commands", e);
				}
			}
			//Stop gracefully
			mNeedToStop=false; //reset stop command
			TDSMain.cu.log.info("Closing all GUI connections except Cloud");
            // A copy is iterated because ending a connection may change the list. Afterwards the
            // list keeps only the last AmqpConnection found, and queued messages are discarded.
            List<TDSConnection> connectionsToClose = new ArrayList<>(connections);
			AmqpConnection amqpConnection = null;
			for (TDSConnection connection : connectionsToClose) {
				if (connection instanceof AmqpConnection) {
					//skip amqpConnection
					amqpConnection = (AmqpConnection) connection;
				} else {
					connection.EndConnection();
				}
			}
			connections.clear();
			if (amqpConnection != null) {
				connections.add(amqpConnection);
			}
			outputQ.clear();
		} catch (Exception e) {
			TDSMain.cu.log.error("An Exception occurred in the run method of ServerManager");
		}
	}


	/**
	 * Both the target device and the payload must be present, otherwise the message is silently
	 * dropped.
	 */
	private void SendMessageToOpus(TDSOutputMessage mess) {
		if (mess.mReportDev!=null && mess.mMessageData!=null)
		{
			mess.mReportDev.sendMessage(mess.mInfo, mess.mMessageData);
		}
	}

	/**
	 * Goes to every TDS15011 connection and every AMQP connection. Only the AMQP call also passes
	 * the command code. A failure on one connection is logged and the loop continues.
	 */
	private void SendProsoftCommand(TDSOutputMessage mess) {
		for (int i = 0; i < connections.size(); i++){
			try {
				TDSConnection connection = connections.get(i);
				if(connection.mLicType.equals("TDS15011") || connection instanceof AmqpConnection){
					if (connection instanceof AmqpConnection){
						connection.sendMessageToTDS(mess.mMessageData,mess.mCommand);
					}else {
						connection.sendMessageToTDS(mess.mMessageData);
					}
				}
			} catch (Exception e) {
				TDSMain.cu.log.warn("SERVER Manager An exception occurred while sending data to PROSOFT "+e.getMessage());
			}
		}
	}

	/**
	 * Goes only to the connection bound to the reporting GuiDev. If CloseSocket has cleared
	 * mGuiConnection, the call throws and run logs it.
	 */
	private void sendRequestResponseCommand(TDSOutputMessage mess) {
		if (mess.mReportDev!=null && mess.mReportDev instanceof GuiDev){
            GuiDev dev= (GuiDev) mess.mReportDev;
            dev.mGuiConnection.sendMessageToTDS(mess.mMessageData,mess.mReportDev);
        }else{
            TDSMain.cu.log.info("Device "+mess.mReportDev+" is not a valid request-response device");
        }
	}

	/**
	 * A GuiDev as report device means a direct GUI action. The frame is the command byte plus the
	 * data, and GUI_GOTO also inserts the action byte; for example, GUI_GOTO with 3 data bytes
	 * gives a 5-byte frame. The frame goes to every connection with that key, and other actions
	 * are dropped. Any other device is broadcast to the subscribed connections.
	 */
	private void SendGuiCommand(TDSOutputMessage mess) {
		if(mess.mReportDev instanceof GuiDev){ //specific to 1 gui connection
			int key=((GuiDev)mess.mReportDev).mKey;
			if (connections.size() > 0){
				TDSConnection gc;
				byte[] tosend;
				switch (mess.mInfo) {
					case Actions.GUI_CHARTREPORT:
						tosend = new byte[1+mess.mMessageData.length];
						tosend[0] = TDSConnection.CCT_ChartRequest;
						System.arraycopy(mess.mMessageData, 0, tosend, 1, mess.mMessageData.length);
						break;
					case Actions.GUI_UNKNOWN_DEVICE:
						tosend = new byte[1+mess.mMessageData.length];
						tosend[0] = TDSConnection.CCT_FunctionGet;
						System.arraycopy(mess.mMessageData, 0, tosend, 1, mess.mMessageData.length);
						break;
					case Actions.GUI_GOTO:
						tosend = new byte[2+mess.mMessageData.length];
						tosend[0] = TDSConnection.CCTDO;
						tosend[1]=mess.mInfo;
						System.arraycopy(mess.mMessageData, 0, tosend, 2, mess.mMessageData.length);
						break;
					default:
						return;
				}
				for (int i = 0; i < connections.size(); i++){
					gc = connections.get(i);
					if(gc.mKey==key){
						try {
							gc.sendMessageToTDS(tosend);
						} catch (Exception e){
							TDSMain.cu.log.error("Problem in ServerManager cannot send 'DO' data to connection + : "+i, e);
						}
					}
				}
			}
		}else{ //sending to all subscribed connections
			TTDevice dev=mess.mReportDev;
			byte fnc=dev.getAddress().function;
			// Bus motors are matched under the MTRFNC function when subscriptions are checked.
			if(fnc==TTDevs.BUSMOTOR){
				fnc=TTDevs.MTRFNC;
			}
			toSend_BE=null;
			toSend_EE=null;
			TDSConnection connection = null;

			// The data holds an activation number. Only connections with that number and a GuiDev
			// receive the report, without a subscription check.
			if (mess.mMessageData!=null){ //Specific to 1 activation nr
				for (int i = 0; i < connections.size(); i++){
					connection = connections.get(i);
					if (connection!=null && connection.mGuiDev!=null && connection.ActivationNr== UByte.ByteArrayToInt(mess.mMessageData)){
						SendEORtoGuiConnection(mess,connection);
					}
				}
			} else{
				for (int i = 0; i < connections.size(); i++){
					connection = connections.get(i);
					try{
						if (connection!=null){
							boolean send = true;
							if (dev instanceof Message)	{
								Message alarm = (Message) dev;
								// An alarm Message goes only to GUIs whose key is in its mGuis
								// list. The three license types listed here skip that filter but
								// still need the subscription below.
								if ( !alarm.mGuis.contains(new Integer(connection.mKey)) && !connection.mLicType.equals("TDS15011")
										&& !connection.mLicType.equals("TDS12070") && !connection.mLicType.equals("TDS15132") ){
									send = false;
								}
							}
							// Connections without a bus address, such as OPUS ones, never receive
							// broadcasts.
							if(connection.mBusAddress!=null){
								Interface interf=(Interface)TDSMain.cu.interfaces.get(connection.mBusAddress);
								if (interf!=null && interf.mGuiDev!=null && interf.mGuiDev.isSubscribedTo(dev.getAddress().centrale, fnc, dev.getAddress().number) && send) {
									SendEORtoGuiConnection(mess,connection);
								}
							}
						}
					} catch(Exception ex){
						TDSMain.cu.log.error("Corrupted connection detected for: "+connection.toString(),ex);
					}
				}
			}
		}
	}
	


	/**
	 * Without data, the result goes to every interface subscribed to CARDSOFT. With data, it goes
	 * only to GuiConnections whose GuiDev key equals the number in the data. The report bytes are
	 * built on the first match and reused.
	 */
	private void SendAccessResult(TDSOutputMessage mess) {
		if (mess==null || mess.mAccessResult==null)return; //Should never be null here
		byte[] tosend=null;
		for(int i=0;i<connections.size();i++){
			if(connections.get(i).mBusAddress!=null){
				Interface interf=(Interface)TDSMain.cu.interfaces.get(connections.get(i).mBusAddress);
				if(interf!=null && interf.mGuiDev!=null){
					if((mess.mMessageData==null && interf.mGuiDev.isSubscribedTo(TTDevs.CARDSOFT)) ||
							( (mess.mMessageData!=null && interf.mGuiDev.mKey==UByte.ByteArrayToInt(mess.mMessageData)) && (connections.get(i) instanceof GuiConnection) )){
						if (tosend==null){	
							tosend=mess.mAccessResult.getCCTReport();							
						}
						connections.get(i).sendMessageToTDS(tosend, TDSConnection.CCT_ACCESS_LOG);
					}
				}
			}
		
		}
	}
	

	private void SendLogString(TDSOutputMessage mess) {
		int i;
		TDSConnection connection;
		for (i = 0; i < connections.size(); i++){
			connection = connections.get(i);
				if(connection.mBusAddress!=null){
				Interface interf=(Interface) TDSMain.cu.interfaces.get(connection.mBusAddress);
				if (interf!=null && interf.mGuiDev!=null && interf.mGuiDev.isSubscribedTo(TTDevs.LOGS)) {
						try {
							// The log text is encoded with the platform default charset and
							// prefixed with the CCTLOG byte.
							byte[] data = mess.mLogString.getBytes();
							byte[] tosend = new byte[data.length + 1];
							tosend[0] = TDSConnection.CCTLOG;
							for (int j = 0; j < data.length; j++){
								tosend[j + 1] = data[j];
							}
							connection.sendMessageToTDS(tosend, mess.mReportDev);
						} catch (Exception e) {
							TDSMain.cu.log.critical("Problem in ServerManager cannot send log data to connection: " + i, e);
						}
					}
				}
		}
	}
	/**
	 * Builds a fixed 16-byte frame in which byte 4 stays 0. Both counters are written big-endian;
	 * for example, 0x00012345 becomes 00 01 23 45 at bytes 7 to 10.
	 */
	private byte[] getInterfaceMemoryProgramProcessMessage(InterfaceInfo interfaceInfo) {
		byte[] toSend = new byte[16];

		toSend[0] = TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT;
		toSend[1] = TDSMain.cu.getCpu();
		toSend[2] = interfaceInfo.busNr;
		toSend[3] = interfaceInfo.adressNr;
		//TDS
		toSend[5] = interfaceInfo.tdsHigh;
		toSend[6] = interfaceInfo.tdsLow;
		//Memory
		toSend[7] = (byte)((interfaceInfo.getTotalMemoryDataToSend() & 0xff000000)>>24);
		toSend[8] = (byte)((interfaceInfo.getTotalMemoryDataToSend() & 0x00ff0000)>>16);
		toSend[9] = (byte)((interfaceInfo.getTotalMemoryDataToSend() & 0x0000ff00)>>8);
		toSend[10] = (byte)((interfaceInfo.getTotalMemoryDataToSend() & 0x000000ff));
		toSend[11] = (byte)((interfaceInfo.getTotalMemoryDataSent() & 0xff000000)>>24);
		toSend[12] = (byte)((interfaceInfo.getTotalMemoryDataSent() & 0x00ff0000)>>16);
		toSend[13] = (byte)((interfaceInfo.getTotalMemoryDataSent() & 0x0000ff00)>>8);
		toSend[14] = (byte)(interfaceInfo.getTotalMemoryDataSent() & 0x000000ff);
		toSend[15] = interfaceInfo.getMemoryProgressStatus();
		return toSend;

	}

	/**
	 * Builds 27 fixed bytes followed by the state registers. versions fills bytes 7 to 21, so it
	 * must be at most 15 bytes or the fields written after it overwrite its tail. upgrading is
	 * stored big-endian in bytes 24 and 25.
	 */
	private byte[] getInterfaceInfoMessage(InterfaceInfo interfaceInfo) {
		byte[] toSend;
		if (interfaceInfo.stateRegisters != null) {
			toSend = new byte[27 + interfaceInfo.stateRegisters.length];
		} else {
			toSend = new byte[27];
		}
		toSend[0] = TDSConnection.CCTAIT;
		toSend[1] = TDSMain.cu.getCpu();
		toSend[2] = interfaceInfo.busNr;
		toSend[3] = interfaceInfo.adressNr;
		toSend[4] = interfaceInfo.lastWarningAndError;
		//TDS
		toSend[5] = interfaceInfo.tdsHigh;
		toSend[6] = interfaceInfo.tdsLow;

		System.arraycopy(interfaceInfo.versions, 0, toSend, 7, interfaceInfo.versions.length);
		toSend[22] = interfaceInfo.hwVersion;
		toSend[23] = interfaceInfo.tableVersion;
		toSend[24] = (byte) ((interfaceInfo.upgrading & 0xff00) >> 8);
		toSend[25] = (byte) (interfaceInfo.upgrading & 0xff);
		toSend[26] = interfaceInfo.getMemoryProgressStatus();
		if (interfaceInfo.stateRegisters != null) {
			System.arraycopy(interfaceInfo.stateRegisters, 0, toSend, 27, interfaceInfo.stateRegisters.length);
		}
		return toSend;

	}


	/**
	 * With a report device, only the connection whose interface holds that GuiDev receives the
	 * frame, even without a subscription, and the loop stops after it. Without one, every TDS15011
	 * connection subscribed to CCTAIT receives it.
	 */
	private void sendAdressInfoToGUI(byte[] toSend, TDSOutputMessage mess) {
		for (int i = 0; i < connections.size(); i++) {
			if (connections.get(i).mBusAddress != null) {
				Interface interf = (Interface) TDSMain.cu.interfaces.get(connections.get(i).mBusAddress);
				//reportDev != null => message only to this device => even if no subscription
				if (interf != null && (interf.mGuiDev == mess.mReportDev ||
						(mess.mReportDev == null && interf.mGuiDev.mGuiConnection.mLicType.equals("TDS15011") && interf.mGuiDev.isSubscribedToInterfaceMessage(TDSConnection.CCTAIT)))) {
					try {
						connections.get(i).sendMessageToTDS(toSend, TDSConnection.CCTAIT);
					} catch (Exception e) {
						TDSMain.cu.log.critical("Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
					}
					if (mess.mReportDev != null) {
						return;
					}
				}

			}
		}
	}

    /**
     * TDS15011 connections need the memory-report subscription. An AMQP connection whose GuiDev is
     * not TDS15011 receives the frame with no subscription check.
     */
    private void sendProgramMemoryReport(TDSOutputMessage mess) {
        byte[] toSend = getInterfaceMemoryProgramProcessMessage(mess.interfaceInfo);
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).mBusAddress != null) {
                Interface interf = (Interface) TDSMain.cu.interfaces.get(connections.get(i).mBusAddress);
                if (interf.mGuiDev.mGuiConnection.mLicType.equals("TDS15011")){
					if (interf.mGuiDev.isSubscribedToInterfaceMessage(TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT)) {
						try {
							connections.get(i).sendMessageToTDS(toSend, TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT);
						} catch (Exception e) {
							TDSMain.cu.log.critical("Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
						}
						if (mess.mReportDev != null) {
							return;
						}
					}
				}else if (connections.get(i) instanceof AmqpConnection){
					AmqpConnection amqpConnection = (AmqpConnection) connections.get(i);
					amqpConnection.sendMessageToTDS(toSend,mess.mCommand);
				}
			}
        }
    }

    private void SendAddressInfo(TDSOutputMessage mess) {
        byte[] toSend = getInterfaceInfoMessage(mess.interfaceInfo);
		sendAdressInfoToGUI(toSend,mess);
	}

	/**
	 * The frame starts with CCT_InterfaceListMessage. The first byte of each entry is replaced by
	 * that entry's length; for example, an entry with 4 state registers is 31 bytes long and
	 * starts with 31.
	 */
	private void SendAddressInfoList(TDSOutputMessage mess) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		byteArrayOutputStream.write(new byte[]{TDSConnection.CCT_InterfaceListMessage});
		byte[] message;
		for (InterfaceInfo info : mess.listOfInterfaceInfos) {
			message=getInterfaceInfoMessage(info);
			//each entry starts with its own length
			message[0]=(byte)message.length;
			byteArrayOutputStream.write(message);
		}

		sendAdressInfoToGUI(byteArrayOutputStream.toByteArray(),mess);
	}
	
	
	/**
	 * Connections subscribed to ERRORS get the extended report built with the true flag, and the
	 * others get the basic one. Each report is built on the first receiver and cached until
	 * SendGuiCommand resets the caches.
	 */
	private void SendEORtoGuiConnection(TDSOutputMessage mess, TDSConnection connection)
	{
		try{
			if(connection.mGuiDev.isSubscribedTo(TTDevs.ERRORS))
			{
				//Report is built once and reused for the following connections
				if(toSend_EE==null)
				{
					toSend_EE=mess.mReportDev.getCCTOutputReport(mess.mInfo,true);

				}
				connection.sendMessageToTDS(toSend_EE,mess.mReportDev);
			}else
			{
				if(toSend_BE==null)
				{
					toSend_BE=mess.mReportDev.getCCTOutputReport(mess.mInfo);
				}
				connection.sendMessageToTDS(toSend_BE,mess.mReportDev);

			}
		} catch (Exception e) {

			// If the interface lookup for the log fails, the message falls back to the license
			// type.
			try{
			Interface interf=(Interface)TDSMain.cu.interfaces.get(connection.mBusAddress);
			TDSMain.cu.log.critical("Problem in ServerManager cannot send data to connection + : " + interf.name + ", Typte = "+connection.mLicType+", Message = " + e.toString() );
			} catch (Exception ee){
				TDSMain.cu.log.critical("Problem in ServerManager cannot send data to connection + : " + connection.mLicType+ ", Message = " + e.toString() );
			}
		}
	}
	
	
	/**
	 * Messages pushed while no connection exists are discarded. An element equal to one already
	 * queued is not added twice. notify wakes the thread waiting in pop.
	 */
	public void push(TDSOutputMessage mess) {
		if (connections.size()>0) {
			synchronized (outputQ) {
				if (!outputQ.contains(mess)) { //Do not push existing messages
					outputQ.addElement(mess);
					outputQ.notify();
				}
			}
		}
	}

	/**
	 * Returns the oldest message, or waits on the queue when it is empty. It returns null only
	 * after a wake-up while mNeedToStop is set.
	 */
	private TDSOutputMessage pop() {
		synchronized (outputQ) {
			while(true) {
				if (outputQ.size() != 0) {
					try {
						return (TDSOutputMessage)outputQ.remove(0);
					} catch (ArrayIndexOutOfBoundsException e) {
						TDSMain.cu.log.error("ServerManager out of bounds");
					} catch (Exception e) {
						TDSMain.cu.log.error("ServerManager error: " +e.getMessage());
					}
				}

				try {
					outputQ.wait();
				} catch (InterruptedException ie) { //Only logged when no stop was requested
					if (!mNeedToStop)
						TDSMain.cu.log.warn("ServerManager Pop interrupted");
				} catch (Exception e) {
					TDSMain.cu.log.error("ServerManager error: " +e.getMessage());
				}
				if (mNeedToStop) {
					return null;
				}
			}
		}
	}

	
	
	/**
	 * Scans all connections under the ServerManager lock, the same lock as the replacement scan in
	 * AddSocket.
	 */
	public boolean ActivationNrExists(int nr){
		synchronized(this){
			Iterator i=connections.iterator();
			TDSConnection con;
			while(i.hasNext()){
				con=(TDSConnection)i.next();
				if(con.ActivationNr==nr){
					return true;
				}
			}
		}
		return false;
	}
	
	
//Sockets die wel een verbinding maakten, maar geen activation nr hebben ingestuurd
	public void CloseTestSockets(){
		// Stepping i back keeps the scan correct only if EndConnection removes the entry from
		// connections.
		for(int i=0;i<connections.size();i++){
			TDSConnection tdsConnection = connections.get(i);
			if( !tdsConnection.mJalrovan && tdsConnection.mTestMode){
				tdsConnection.EndConnection();
				i--; 
			}
		}
	}


	@Override
	protected String getName() {
		return "ServerManager thread";
	}

	/**
	 * Uses the number of connections to calculate the number of milliseconds to wait for each thread to join
	 */
	@Override
	protected long getJoinDelayInMillis() {
		// Allows 15 seconds per connection, so with no connections the join delay is 0.
		return 15_000*connections.size();
	}


	/**
	 * Returns boxed activation numbers of all TDS15011 connections, in list order.
	 */
	public ArrayList getProsoftConnectionNumbers() {
		ArrayList nrs=new ArrayList();
		TDSConnection connection;
		for(int i=0;i<connections.size();i++){
			connection=connections.get(i);
			if(connection.mLicType.equals("TDS15011")){
				nrs.add(new Integer(connection.ActivationNr));	
			}			
		}		
		return nrs;
	}

    public void printConnectionDetails() {
        // Prints nothing unless DEBUG is set.
        if(!TDSMain.cu.DEBUG){
            return;
        }
        TDSMain.cu.log.debug("++++++++++Printing connections++++++++++");
        TDSMain.cu.log.debug("Number of connections: "+connections.size());
		for (Object connection : connections) {
			((TDSConnection) connection).printConnectionDetails();
		}
 		TDSMain.cu.log.debug("++++++++++End connections++++++++++");

    }

	@SuppressWarnings("rawtypes")
	public void clearAmqpConnections() {
		// The iterator's remove is used so AMQP entries can be dropped during the scan; each is
		// closed before it is removed.
		Iterator it = connections.iterator();
		while (it.hasNext()){
			Object o = it.next();
			if (o instanceof AmqpConnection){
				((AmqpConnection)o).closeAmqpConnection();
				it.remove();
				TDSMain.cu.log.info("ServerManager removing AMQP Cloud connection");
			}
		}
	}
}
