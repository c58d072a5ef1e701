package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartRequestHandler;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.javahelperclasses.UByte;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Manages the communication between this central unit and another central unit 
 * that has a connection to this central unit.
 */
public class CentraleConnection implements Runnable {

	public final byte targetCentralUnitNumber;
	Socket client;
	boolean activeClosed = false;
	final Thread thread;
	private CentraleCommunicationManager centraleCommunicationManager;
	private DataOutputStream targetCentralUnitOutputStream;
	private boolean recStarted = false;
	private byte list[];
	private boolean running = false;

    /**
     * Constructor of this CentraleConnection class
     * 
     * @param client, the socket associated with the communication from another central unit to this one
     * @param centraleCommunicationManager, the central unit communication manager
     * @param targetCentralUnitNumber, the central unit where this central 
     * unit has a connection from / to
     */
	CentraleConnection(Socket client,
			CentraleCommunicationManager centraleCommunicationManager,
			byte targetCentralUnitNumber) {
		this.client = client;
		this.targetCentralUnitNumber = targetCentralUnitNumber;
		try {
			this.client.setSoTimeout(300000); 
		} catch (SocketException e) {
			// just continue
		}
		this.centraleCommunicationManager = centraleCommunicationManager;
		try {
			this.targetCentralUnitOutputStream = new DataOutputStream(this.client
					.getOutputStream());
		} catch (IOException e) {
			TDSMain.cu.log.warn("Cannot write to central unit " + this.targetCentralUnitNumber);
		}
		this.thread = new Thread(this, "InterConnectionThread " + this.targetCentralUnitNumber);
		this.thread.start();
		TDSMain.cu.log.info("Creating new CentraleConnection to/from peer central unit " + this.targetCentralUnitNumber);
	}

	@Override
	public void run() {
		this.running = true;
		try {
			InputStream targetCentralUnitInputStream = this.client.getInputStream();
			while (this.running) {
				int rec;
				byte b[] = new byte[2750];
				try {					
					rec = targetCentralUnitInputStream.read(b);
					if ((rec == -1) || (((rec < b.length) && (b[rec] == -1)))) {
						this.handleSocketClosedByException("Closing CentraleConnection, because end of stream");
						return;
					}
					this.charsReceived(b, rec);
				} catch (SocketTimeoutException ste) {
		            this.handleSocketClosedByException("Closing CentraleConnection, because no data is being sent");
		            return;
		        } 
		        catch (Exception e) {
		        	if (this.client.isClosed()) { // socket closed
						TDSMain.cu.log.info("Closing CentraleConnection to central unit " + this.targetCentralUnitNumber + ", because socket is closed. " + e.getMessage());
						this.centraleCommunicationManager.removeCentraleConnection(this);
						return;
					}
		        	this.handleSocketClosedByException("Closing CentraleConnection to central unit " + this.targetCentralUnitNumber + 
		        			", " + e.getClass().getSimpleName() + ", " + e.getMessage());
		            return;
		        }
			}
			// if this code is reached -> no exception handle, still exit loop
			this.handleSocketClosedByException("Closing central unit " + this.targetCentralUnitNumber + "'s interconnection");
		} catch (Exception e) {
			this.handleSocketClosedByException("An exception occurred in central unit connection, " + e.getClass().getSimpleName() + ", " + e.getMessage());
		}
	}

    /**
     * Handles generic actions that need to be performed always when this socket closing is performed
     * by an exception (for example closing the socket after a timeout)
     * 
     * @param message, the message to log
     */
	private void handleSocketClosedByException(String message) {
		// close the socket now that we're sure its status is closed
		this.close();
		TDSMain.cu.log.info(message + " Name = " + Thread.currentThread().getName());
		this.centraleCommunicationManager.removeCentraleConnection(this);
	}

    /**
     * Closes this central unit connection
     * 
     */
	public void close() {
		try {
			TDSMain.cu.log.info("Closing central unit connection  Name = " + Thread.currentThread().getName());
			this.running = false;
			this.client.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sends the given data to the peer central unit monitored by this
	 * CentraleConnection.
	 * 
	 * @param data, the data to be sent
	 * @param length, the length of the data portion to send
	 */
	public void send(byte[] data, int length) {
		try {
			this.targetCentralUnitOutputStream.write(data, 0, length);
		} catch (IOException ioe) {
			TDSMain.cu.log.warn("Error in send method, targetCentralUnitNumber Connection. Nr = " + this.targetCentralUnitNumber, ioe);
		}

	}
	
	/**
	 * Receives characters that have been read from the peer central unit inputstream 
	 * monitored by this CentraleConnection.
	 * 
	 * @param buff, the buffer where the characters are read into
	 * @param cnt, the number of characters read
	 */
	private void charsReceived(byte[] buff, int cnt) {
		try {
			Centrale centralUnit = TDSMain.cu.getCentralUnit(this.targetCentralUnitNumber);
			if (centralUnit == null) {
				TDSMain.cu.log.error("Received from unknow central unit = " + this.targetCentralUnitNumber);
				return;
			}
			centralUnit.alive = true;
			if (!this.recStarted) {
				if (buff[0] == 2) {
					this.recStarted = true;
				}
			} else {
				if (this.list != null) {
					byte[] temp = new byte[this.list.length + cnt];
					System.arraycopy(this.list, 0, temp, 0, this.list.length);
					System.arraycopy(buff, 0, temp, this.list.length, cnt);
					cnt += this.list.length;
					buff = temp;
					this.list = null;
				}
			}

			if (this.recStarted) {
				if (Math.abs(buff[5]) != TDSMain.cu.getCpu()) {
					TDSMain.cu.log.error("The Destination adres (" + buff[5] + ") is not this central unit (" + TDSMain.cu.getCpu() + ")");
					return;
				}
				int index = 0;
				while (index < cnt) {
					if (index + 4 > cnt) {
						this.list = new byte[cnt - index];
						System.arraycopy(buff, index, this.list, 0, cnt - index);
						break;
					}
					int len = UByte.BytesToShort(buff[index + 2], buff[index + 3]);
					if (len <= 0) {
						break;
					}
					if (index + len <= cnt) {
						packetReceived(buff, index, len);
						index += len;
					} else {
						if (this.list == null) {
							this.list = new byte[cnt - index];
							System.arraycopy(buff, index, this.list, 0, cnt
									- index);
						}
						break;
					}
				}
			}

		} catch (Exception e) {
			TDSMain.cu.log.error("CentralCon, Problem in CharsRcvd", e);

			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; i++) {
				TDSMain.cu.log.error("CentralCon, Problem in CharsRcvd, "
						+ ste[i].toString());
			}

		}
		if (this.list == null) {
			this.recStarted = false;
		}
	}
	
	/**
	 * Handles a message / packet received from the peer central unit
	 * 
	 * @param buffer, the buffer which contains the received packet
	 * @param start, the start position from where to read the packet data
	 * @param length, the length of the received packet
	 */
	private void packetReceived(byte[] buffer, int start, int length) {
		byte ipCommand = buffer[start + 1];
		if (ipCommand == CentraleCommunicationManager.IPALIVE) {
			this.processAlive(buffer, start);
		} else if (ipCommand == CentraleCommunicationManager.IPCONTROL) {
			this.processControl(buffer, start, length);
		} else if (ipCommand == CentraleCommunicationManager.IPLOCK) {
			this.processLock(buffer, start, length);
		} else if (ipCommand == CentraleCommunicationManager.IPSET) {
			this.processSet(buffer, start, length);
		} else if (ipCommand == CentraleCommunicationManager.IPREP) {
			this.processReport(ipCommand, buffer, start, length);
		} else if (ipCommand == CentraleCommunicationManager.IPUPDATE) {
			this.processUpdate(ipCommand, buffer, start, length);
		} else if (ipCommand == CentraleCommunicationManager.IPCLOCKREPORT) {
			this.processClockReport(buffer, start, length);					
		} else if (ipCommand == CentraleCommunicationManager.IPCHARTREQUEST) {
			this.processChartRequest(buffer, start, length);					
		} else if (ipCommand == CentraleCommunicationManager.IPCHARTREPORT) {
			this.processChartReport(buffer, start, length);					
		}
	}

	/**
	 *  Manage Keep Alive messages.
	 * 
	 * @param buffer, the buffer which contains the received packet
	 * @param start, the start position from where to read the packet data
	 */
	private void processAlive(byte[] buffer, int start) {
		if (buffer[start + 5] > 0) {
			TDSMain.cu.log.info("Received keep alive from central unit " + buffer[4]);
			Centrale centralUnit = TDSMain.cu.getCentralUnit(buffer[4]);
			if (centralUnit != null) {
				centralUnit.sendAlive(false);
			} else {
				// received from central unit that IS NOT initialized
				TDSMain.cu.log.error("Received sendAlive from unknown central unit " + buffer[4]);
			}
		}
	}

    /**
     * Manage "i have control of ... devices" packets.
     * Info is received from the central unit the peer central unit has control of the motors.
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
	private void processControl(byte[] buffer, int start, int length) {
		for (int counter = start + 6; counter < start + length - 1; counter += 4) {
			byte fnc = buffer[counter];
			short nr = (short) ((UByte.ByteToShort(buffer[counter + 1]) << 8) + UByte.ByteToShort(buffer[counter + 2]));
			byte lockId = buffer[counter + 3];
			
			TDSMain.cu.mMotorController.Update(new TTAddress((byte) 0, fnc, nr), lockId, this.targetCentralUnitNumber);
		}
	}

    /**
     * Process lock packet
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
    private void processLock(byte[] buffer, int start, int length) {
        for (int counter = start + 6; counter < start + length - 1; counter += 4) {
            byte fnc = buffer[counter];
            short nr = (short) ((UByte.ByteToShort(buffer[counter + 1]) << 8) + UByte.ByteToShort(buffer[counter + 2]));
            byte lockId = buffer[counter + 3];
            TTDevice dev = null;
            try {
                dev = TDSMain.cu.getDevice(new TTAddress((byte) 0, fnc, nr));
            } catch (Exception ignored) { }

            if (dev == null) {
                TDSMain.cu.log.error("Received lock: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
            } else {
                dev.setLock(lockId);
            }
        }
    }

    /**
     * Processes a SET message
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
    private void processSet(byte[] buffer, int start, int length) {
        for (int counter = start + 6; counter < start + length - 1; ) {
            byte function = buffer[counter];
            short deviceNumber = UByte.BytesToShort(buffer[counter + 1],
                    buffer[counter + 2]);
            TTDevice dev = TDSMain.cu.getDevice(TDSMain.cu.getCpu(),
                    function, deviceNumber);
            int count = 7; // minimum length
            int cmdPosition = counter + 3;
            byte[] data = null;
            int cmd = UByte.ByteToShort(buffer[counter + 3]);
            if (cmd == 0x0A) {
                cmdPosition = counter + 5;
                count = UByte.ByteToShort(buffer[counter + 4]);
                if (count < 9) {
                    TDSMain.cu.log.error("Received set: invalid data length " + count + " from central unit " + this.targetCentralUnitNumber);
                    break;
                }
                data = new byte[count - 9];
                System.arraycopy(buffer, counter + 9, data, 0, count - 9);
            }
            if (dev == null) {
                TDSMain.cu.log.error("Received set: Device not found on this central unit function = " + function + ", deviceNumber =" + deviceNumber);
            } else {
                if (dev.adr.centrale != TDSMain.cu.getCpu()) {
                    dev.lockThis();
                }
                TDSMain.cu.log.tds("A;" + this.targetCentralUnitNumber + ",0,0;" + dev.getAddress().getLogString() + ";"
                        + UByte.ByteToShort(buffer[cmdPosition]) + ";"
                        + buffer[cmdPosition + 1] + ";"
                        + buffer[cmdPosition + 2] + ";"
                        + buffer[cmdPosition + 3]);

                dev.deviceDo(UByte.ByteToShort(buffer[cmdPosition]),
                        buffer[cmdPosition + 1],
                        buffer[cmdPosition + 2],
                        buffer[cmdPosition + 3], data);
            }
            counter += count;
        }
    }

    /**
     * Process report: the peer central unit is reporting here about a device status change
     *  
     * @param ipCommand, the IP command
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
	private void processReport(byte ipCommand, byte[] buffer, int start, int length) {
		processReportOrUpdate(ipCommand, buffer, start, length, true);
	}

    /**
     * Process update: an update about a device status change is received 
     * 
     * @param ipCommand, the IP command
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
	private void processUpdate(byte ipCommand, byte[] buffer, int start, int length) {
        processReportOrUpdate(ipCommand, buffer, start, length, false);
	}

    /**
     * Processes a report or an update packet
     * 
     * @param ipCommand, the IP command
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     * @param report, indicates whether this is a report or an update message
     */
    private void processReportOrUpdate(byte ipCommand, byte[] buffer,
                                       int start, int length, boolean report) {
        byte centralUnit = buffer[4];

        for (int counter = start + 6; counter < start + length - 1; counter++) {
            byte function = buffer[counter];
            counter++;
            short aantal = UByte.ByteToShort(buffer[counter]);
            while (aantal != 0) {
                try {
                    short deviceNumber = UByte.BytesToShort(buffer[counter + 1], buffer[counter + 2]);
                    counter += 3;
                    for (int i = 0; i < aantal; i++) {
                        try {
                            TTDevice dev = TDSMain.cu.getDevice(centralUnit, function, (short) (deviceNumber + i));
                            if (dev == null) {
                                if (function != TTDevs.CLKFNC) { //ignore clock
                                    TDSMain.cu.log.error("Received report for unknown device: cu: " + centralUnit + ", fnc: " + function + ", ld: " + (deviceNumber + i));
                                }
                                // skip the data of the unknown device
                                switch (function) {
                                    case 3:
                                    case 52:
                                        counter += 2;
                                        break;
                                    case 6:
                                    case 103:
                                        counter += 3;
                                        break;

                                    case 7:
                                    case 54:
                                        counter += 1;
                                        break;
                                    case 14:
                                        short count = UByte.BytesToShort(buffer[counter + 3], buffer[counter + 4]);
                                        counter += 5 + count * 2;
                                        break;
                                    case 20:
                                        counter += 24;
                                        break;
                                    case 25:
                                        counter += 4;
                                        break;
                                    case 26:
                                        counter += 4;
                                        break;
                                    case 31:
                                        counter += 3;
                                        break;
                                    case TTDevs.CLKFNC:
                                        byte[] data = new byte[18];
                                        byte[] s1 = UByte.ShortToByteArray((short) (deviceNumber + i));
                                        data[0] = (byte) ((centralUnit << 4) | s1[0]);
                                        data[1] = s1[1];
                                        data[2] = function;
                                        System.arraycopy(buffer, counter, data, 3, 15);
                                        TDSMain.cu.mClock.ProcessClockLineChange(data);
                                        counter += 15;
                                        break;
                                    case 119:
                                        short max = UByte.ByteToShort(buffer[counter]);
                                        short line1Length = UByte.ByteToShort(buffer[counter + (max * 2 + 1)]);
                                        short line2Length = UByte.ByteToShort(buffer[counter + (max * 2 + 1) + (line1Length + 1)]);
                                        counter += line2Length + line1Length + max * 3 + 3;
                                        break;
                                    default:
                                        counter += 2;
                                        break;
                                }
                            } else {
                                counter = dev.procesEthernetMessage(buffer, counter, ipCommand);
                            }
                        } catch (Exception e) {
                            TDSMain.cu.log.error("Error updating buffer counter for peer central unit inputStream; bfr: " + buffer.length + ", c: " + counter + ", #: " + aantal + ", i: " + i + ", cu: " + centralUnit + ", fnc: " + function + ", ld: " + (deviceNumber + i) + ", s: " + start + ", l: " + length, e);
                        }
                    }
                    aantal = UByte.ByteToShort(buffer[counter]);
                } catch (Exception e) {
                    TDSMain.cu.log.error("Error in charsReceived: bfr: " + buffer.length + ", c: " + counter + ", #: " + aantal + ", cu: " + centralUnit + ", fnc: " + function + ", s: " + start + ", l: " + length, e);
                    break;
                }
            }
        }
    }

    /**
     * Process clock report
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
    private void processClockReport(byte[] buffer, int start, int length) {
         int counter = start + 6;
         byte[] data;
         while (counter < start + length - 1) {
              data = new byte[18];
              System.arraycopy(buffer, counter, data, 0, 18);
              TDSMain.cu.mClock.ProcessClockLineChange(data);
              counter += 18;
         }
    }

    /**
     * Processes a chart request
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
    private void processChartRequest(byte[] buffer, int start, int length) {
        TDSMain.cu.log.info("Received Chart request len:" + length);
        byte[] data = new byte[length - 6];
        System.arraycopy(buffer, start + 6, data, 0, data.length);
        ChartRequestHandler c = new ChartRequestHandler(data);
        c.start();
    }

    /**
     * Processes a chart report
     * 
     * @param buffer, the buffer which contains the received packet
     * @param start, the start position from where to read the packet data
     * @param length, the length of the received packet data
     */
    private void processChartReport(byte[] buffer, int start, int length) {
        TDSMain.cu.log.info("Received Chart report len:" + length);

        TTAddress adr = new TTAddress(buffer, start + 6);
        TTDevice dev = TDSMain.cu.getDevice(adr);
        if (dev != null) {
            byte[] data = new byte[length - 9];
            System.arraycopy(buffer, start + 9, data, 0, data.length);
            dev.sendMessage((byte) 0x22, data);
        } else {
            TDSMain.cu.log.warn("Received chart data for unknown screen: " + adr.getLogString());
        }
    }

}
