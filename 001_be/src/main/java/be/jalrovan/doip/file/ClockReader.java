/*
 * readClocks loads clocks.ini into the clock scheduler held by TDSMain.cu. The first line is
 * expected to be TTHIF and the second is stored as the clocks file version. Each following line
 * that starts with K is parsed into a ClockLine and added with AddClockLine. A second TTHIF line
 * ends the data. Errors in a single line are logged, and reading continues with the next line.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.ClockLine;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.OptFncSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ClockReader
{
	@SuppressWarnings("static-access")
	public static void readClocks()
	{
		try
		{
			InputStream inputStream = null;
			BufferedReader df = null;
			boolean endofFile = false;
			try
			{
				inputStream = TDSCentrale.openInputStream("clocks.ini");
				df = new BufferedReader(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
				// For an empty file this is null, and the equals call below throws a
				// NullPointerException, which is caught as a RuntimeException.
				String line = df.readLine();
				
				// A wrong header is only logged; the version line and the data are still read.
				if (line.equals("TTHIF")) {
					TDSMain.cu.log.info("Parsing nbt-file: clocks.ini ...");
				}
				else {
					TDSMain.cu.log.error("No clock-file: clocks.ini! ");					
					TDSMain.cu.log.error("No clock-file: read: " + line);
				}
				// The second line is stored as the file version whatever the header was.
				TDSMain.cu.getNbtMetaData().setFileVersion(NbtMetaData.VERSION_CLOCKS, df.readLine());				

				while ((line = df.readLine()) != null)
				{
					try
					{
						boolean readyClockLine;
						if (line.length() > 0)
						{
							// A second TTHIF marks the end: endofFile becomes true, readyClockLine
							// false, and the break after the try stops the loop.
							if (!line.equals("TTHIF"))
							{
								// Only K lines are parsed; lines starting with any other character
								// are skipped.
								switch(line.charAt(0))
								{
								case 'K':
								{
									StringTokenizer toktok = new StringTokenizer(line, ";");
									toktok.nextToken(); // K letter

									// Layout: K;centr;nr;d/m/y
									// h:m;list;repC;repI;fnc;cen;ld;act;lvl;opt, optionally
									// followed by days, uc and name.
									byte centr = (byte)Integer.parseInt(toktok.nextToken());
									short nr = Short.parseShort(toktok.nextToken());

									// datum
									String datestring = toktok.nextToken();
									try 
									{
										StringTokenizer dtTok = new StringTokenizer(datestring, " ");
										StringTokenizer dTok = new StringTokenizer(dtTok.nextToken(), "/");
										int day = Integer.parseInt(dTok.nextToken());
										int month =Integer.parseInt(dTok.nextToken());
										int year = Integer.parseInt(dTok.nextToken());
										StringTokenizer tTok = new StringTokenizer(dtTok.nextToken(), ":");
										int hour = Integer.parseInt(tTok.nextToken(":"));
										int minute = Integer.parseInt(tTok.nextToken(":"));

										byte lijst = (byte)Integer.parseInt(toktok.nextToken());
										byte repC = (byte)Integer.parseInt(toktok.nextToken());
										byte repI = (byte)Integer.parseInt(toktok.nextToken());
										byte fnc = (byte)Integer.parseInt(toktok.nextToken());
										byte cen = (byte)Integer.parseInt(toktok.nextToken());
										short ld = (short)Integer.parseInt(toktok.nextToken());
										byte act = (byte)Integer.parseInt(toktok.nextToken());
										byte lvl = (byte)Integer.parseInt(toktok.nextToken());
										byte opt = (byte)Integer.parseInt(toktok.nextToken());
										// Defaults used when the optional trailing fields are
										// absent: days 127, uc false, name empty.
										byte days = 127;
										boolean uc = false;
										String name = "";
										if(toktok.hasMoreTokens()){
											days = Byte.parseByte(toktok.nextToken());
										}
										if(toktok.hasMoreTokens()){
											uc = Boolean.parseBoolean(toktok.nextToken());
										}
										if(toktok.hasMoreTokens()){
											name = toktok.nextToken();
										}

										try
										{
											// The device is looked up by cen, fnc and ld from the
											// line, not by centr and nr. A missing device only
											// logs a warning, and the clock line is dropped.
											TTDevice clkdev = TDSMain.cu.getDevice(new TTAddress(cen, fnc, ld));
											if(clkdev == null)
											{
												TDSMain.cu.log.warn("Clock: device is not available => "+TDSMain.cu.log.convertDeviceToText(cen, fnc, ld, null));
											}
											else
											{
												OptFncSet fs = new OptFncSet(clkdev, act, lvl, opt);
												// The date is passed as year, month, day, although
												// the file stores it as day/month/year.
												ClockLine lijn = new ClockLine(year, month, day, hour, minute, 
														lijst, repC, repI, fs, centr, nr, days, uc, name);
												TDSMain.cu.mClock.AddClockLine(lijn);
											}
										}
										catch(Exception e)
										{
											TDSMain.cu.log.error("Unexpected device in Clockline device: "+fnc+" "+ld);
										}
									}
									catch(Exception e)
									{
										// Any parse error in the date or in a later field drops
										// the line and logs the date text.
										TDSMain.cu.log.error("Can not parse: "+datestring+" error="+e.getMessage());
									}
									break;
								}
								}
							}
							else
								endofFile = true;
	
							readyClockLine = !endofFile;
						}
						else
						{
							// Empty lines count as ready, so the loop moves on to the next line.
							readyClockLine = true;
						}
					if (readyClockLine)
						continue;
					}
					catch(Exception e)
					{
						// Any other failure on this line is logged, and reading goes on with the
						// next line.
						TDSMain.cu.log.error("Failed to read clock line: "+line);
						continue;
					}
					break;
				}
				// Reaching the end of the stream without a closing TTHIF logs a format error;
				// clock lines already added stay in place.
				if (!endofFile) {
					TDSMain.cu.log.error("No clock.ini file format");
				}
			}
			catch(RuntimeException e)
			{
				TDSMain.cu.log.error("clocks.ini could not be read");
			}
			finally
			{
				// Streams are closed only if the reader was created; any error above still
				// reaches this point.
				if (df != null) {
					df.close();
					inputStream.close();
				}
			}
		}
		catch (IOException e)
		{
			// Covers IOException from opening, reading or closing; nothing is rethrown from
			// readClocks.
			TDSMain.cu.log.error("IO Error while reading clocks.ini");
		}
		catch (Exception e)
		{
			TDSMain.cu.log.error("Error while reading clocks.ini");
		}
	}

	/**
	 * The file name used when opening the stream above.
	 */
	public static final String CLOCKS_INI = "clocks.ini";
	
}
