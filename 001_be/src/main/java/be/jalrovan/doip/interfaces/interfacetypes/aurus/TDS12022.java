/*
 * Drives an OLED panel and compares its stored pages, texts and images with local data and files.
 * The ready handler compares the panel's overall checksum with the Oled's total, then either asks
 * for per-item hashes with command -122 or refreshes the display. The hash reply is compared slot
 * by slot, and each differing item is named in a command -122 carrying its info code.
 * getProgramMemoryData builds the payload for each such code. Buttons on this panel are
 * OledButtons indexed per page.
 */
package be.jalrovan.doip.interfaces.interfacetypes.aurus;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.OledButton;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.displays.Oled;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TDS12022 extends Interface {

	/**
	 * The public constructor fixes style 48; the protected one lets subclasses supply their own
	 * style.
	 */
	public TDS12022 (String iname, BusAddress ba) {
		this((short) 48, iname, ba);
	}
	
	protected TDS12022 (short istyle, String iname, BusAddress ba) {
		super(istyle, iname, ba);
	}
	@Override
	public short getTDS() {
		return (short)12022;
	}

	@Override
	public TTDevice createOledDisplay(String name, short number)
	{
		return new Oled(getAddress().mCentrale, name, number);
	}

	@Override
	protected void processReady(TDSInputMessage m) {
		super.processReady(m);
		//ready recognized
		if(mLcd != null) {
			// Checked only when a display is attached; a match skips the hash exchange and just
			// shows the first page.
			int chsum = getCheckSumFromReady(m.data);
			
			Oled oled = (Oled) mLcd;
			if(chsum != ((Oled)mLcd).mTotalSum) {
				// checksum differs: request the OLED hash codes
				sendMessage((byte) -122 , (byte) -1);
			} else {
				oled.GoToFirstPage();
				oled.UpdateAll(false, false);
			}
		}
	}

	@Override
	protected void processProgramm(TDSInputMessage m) {
		try {
			Oled oled = (Oled) mLcd;
			try {
				// The reply is read as consecutive 4-byte integers, and trailing bytes short of 4
				// are ignored; for example, 38 bytes give 9 hashes.
				int hashcnt = m.data.length / 4;
				int[] hashes = new int[hashcnt];
	
				for(int i = 0; i < hashcnt;i++) {
					hashes[i] = UByte.ByteArrayToInt(m.data, i * 4);
				}
				
				// Too few local sums or reply hashes for the page count ends the method here,
				// without the refresh at the end.
				if(oled.mPageSums.length  < oled.mPageCount || hashes.length < oled.mPageCount) {
					TDSMain.cu.log.warn("OLED Page Setup - mismatch");
					return;
				}
				
				// Slot i holds page i and is requested as code i+1, which matches the page range
				// of getProgramMemoryData.
				for(int i = 0; i < oled.mPageCount; i++) {
					if (hashes[i] != oled.mPageSums[i]) {
						sendMessage((byte) -122 , (byte) (i + 1));
					}
				}
	
				// Slots 4 to 6 are compared again and requested as codes 5 to 7.
				for(int i = 0; i < 3; i++) {
					if(hashes[4 + i] != oled.mPageSums[4 + i]) {
						sendMessage((byte) -122, (byte) (4 + i + 1));
					}
				}
				
				
				// Slot 8 is the global text, requested as code 10; slot 9 is not examined.
				if (hashes[8] != oled.mTextSum) {
					sendMessage((byte) -122, (byte) 10);
				}
				// Image i sits in slot i+10 and is requested as code i+11; a reply too short to
				// hold that slot counts as differing.
				for(int i = 0; i < oled.mImgNumbers.length; i++) {
					if(hashcnt < i+11 || hashes[i + 10] != oled.mImgSums[i]) {
						sendMessage((byte) -122, (byte) (i + 11));
					}
				}
				// extra string files follow the image hashes
				int offset = 10 + oled.mImgNumbers.length;
				// With 3 images, extra string file 0 is slot 13 and is requested as code 111.
				for(int i = 0; i < oled.getExtraStringFileCount(); i++) {
					if(hashcnt < i + offset+ 1 || hashes[i + offset] != oled.getExtraTextSum(i)) {
						sendMessage((byte) -122, (byte) (111 + i));
					}
				}
			} catch (Exception e) {
				// Any failure while comparing is logged, and the display is still refreshed below.
				TDSMain.cu.log.error("Failed to interprete OLED hashcodes ");
			}
			oled.GoToFirstPage();
			oled.UpdateAll(false, false);
		} catch (Exception e) {
			// Catches failures outside the comparison, such as mLcd not being an Oled, or being
			// null when the refresh runs.
			TDSMain.cu.log.error("Interface ProcessInput:  buscommand exited "+m.command+" from/for Interface "+name, e);
		}
	}

	@Override
	protected boolean programInterfaceInternal(boolean Startup) {
		// Commands 4, 11 with 2, and -122 with 0 are sent on every programming pass; command 5 is
		// sent only at startup.
		sendMessage((byte)4, (byte)0);
		sendMessage((byte)11, (byte)2);
		sendMessage((byte) -122 , (byte) 0);
		
		if(Startup) sendMessage((byte)5, (byte)0);
		
		return true;
	}
	 
	@Override
	protected byte[] getProgramMemoryData(byte info, InterfaceInfo ai) {
		byte[] databfr;
		try {
			Oled oled = (Oled) mLcd;
			if(oled == null) { return null; }
			
			// Codes -2 and -1 yield a single byte echoing the code. Code 0 is the general setup, 1
			// to 8 are pages, 10 is the global text, 11 to 110 are images, and 111 upward are
			// extra string files.
			if(info == -2) {
				databfr = new byte[1];
				databfr[0] = info;
			} else if (info == -1) {
				databfr = new byte[1];
				databfr[0] = info;
			} else if (info == 0){
				databfr = getGeneralProgramMemoryData(info, oled, ai);
			} else if (info < 9){
				databfr = getPageProgramMemoryData(info);
			} else if (info == 10){
				databfr = getGlobalStringProgramMemoryData(info);
			} else if (info < 111){
				databfr = getBitmapProgramMemoryData(info, oled, ai);
			} else {
				databfr = getExtraTextProgramMemoryData(info);
			}
			
		} catch (Exception e) {
			TDSMain.cu.log.error("Failed to create OLED program memory data", e);
			return null;
		}
		return databfr;
	}

	private byte[] getExtraTextProgramMemoryData(byte info) {
		byte[] databfr;
		InputStream fr = null;
		try {
			// The folder name is (cpu << 12) | address hash; for example, cpu 1 and hash 261 give
			// aurus4357, and code 111 reads strings0.cfg there.
			fr = TDSCentrale.openInputStream("aurus/aurus" + ((TDSMain.cu.getCpu() << 12) | busadr.hashCode()) + "/strings" + (UByte.ByteToShort(info) - 111) + ".cfg");
			// The payload is the info byte followed by as many file bytes as available() reports.
			databfr = new byte[fr.available() + 1]; // +1 is for extrabyte
			databfr[0] = info;
			fr.read(databfr, 1, fr.available());
			fr.close();
		} catch (FileNotFoundException e) {
			TDSMain.cu.log.error("OLED extra string file 'aurus/aurus" + ((TDSMain.cu.getCpu() << 12) | busadr.hashCode()) + "/string"+(info - 111)+".cfg' not found ");
			return null;
		} catch (IOException ee) {
			TDSMain.cu.log.error("OLED extra string file " + info + " IO error ");
			return null;
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					TDSMain.cu.log.warn("Problem reading AURUS bmp file for interface = " + name);
				}
			}
		}
		return databfr;
	}

	private byte[] getBitmapProgramMemoryData(byte info, Oled oled, InterfaceInfo ai) {
		byte[] databfr = new byte[1];
		InputStream fr = null;
		try {
			if(oled.mImgNumbers != null) {
				fr = TDSCentrale.openInputStream("aurus/aurus_bmp/bmp" + oled.mImgNumbers[info - 11] + ".img");
				// Panels whose first version byte is 1 to 5 get exactly 318 image bytes after the
				// code byte; all others get the whole file.
				if(UByte.ByteToShort(ai.versions[0]) <= 5 && UByte.ByteToShort(ai.versions[0]) > 0) {
					databfr = new byte[319];
					fr.read(databfr, 1, 318);
				} else {
					databfr = new byte[fr.available() + 1]; // +1 is for extrabyte
					fr.read(databfr, 1, fr.available());
				}
				fr.close();
			} else {
				// Without an image list, the payload is only the code byte, which is set after the
				// try.
				TDSMain.cu.log.error("No OLED imagelist found for: "+name);
			}
		} catch (FileNotFoundException e) {
			TDSMain.cu.log.error("OLED image not found: " + (info - 11));
			return null;
		} catch (IOException ee) {
			TDSMain.cu.log.error("OLED image IO error: " + (info - 11));
			return null;
		} catch (Exception eee) {
			TDSMain.cu.log.error("OLED image " + (info - 11) + " Exeption: " + eee.getLocalizedMessage());
			return null;
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					TDSMain.cu.log.warn("Problem reading AURUS bmp file for interface = " + name);
				}
			}
		}
		
		databfr[0] = info;
		return databfr;
	}

	private byte[] getGlobalStringProgramMemoryData(byte info) {
		byte[] databfr;
		InputStream fr = null;
		try {
			
			fr = TDSCentrale.openInputStream("aurus/aurus_bmp/txt.img");
			databfr = new byte[fr.available() + 1]; // +1 is for extrabyte
			fr.read(databfr, 1, fr.available());
			fr.close();
		} catch (FileNotFoundException e) {
			TDSMain.cu.log.error("OLED text not found ");
			return null;
		} catch (IOException ee) {
			TDSMain.cu.log.error("OLED texten IO error ");
			return null;
		} catch (Exception eee) {
			TDSMain.cu.log.error("OLED texten Exeption: " + eee.getLocalizedMessage());
			return null;
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					TDSMain.cu.log.warn("Problem reading txt file for interface = " + name);
				}
			}
		}
		// Results under 5 bytes are replaced by a zeroed 5-byte buffer, so the panel always gets
		// the code byte plus four more.
		if(databfr.length < 5) {databfr = new byte[5];}
		databfr[0] = info;
		
		return databfr;
	}

	private byte[] getPageProgramMemoryData(byte info) {
		  byte[] databfr;
		  InputStream inputStream = null;
		  try {
			  // Page files are read raw into a fixed 413-byte buffer with no code byte prepended,
			  // and unread bytes stay zero; code 1 reads page0.cfg.
			  databfr = new byte[413];
			  inputStream = TDSCentrale.openInputStream("aurus/aurus" + ((TDSMain.cu.getCpu() << 12) | busadr.hashCode()) + "/page" + (info - 1) + ".cfg");
			  inputStream.read(databfr, 0, 413);
			  inputStream.close();
		  } catch (FileNotFoundException e) {
			  TDSMain.cu.log.error("OLED pagefile 'aurus/aurus" + ((TDSMain.cu.getCpu() << 12) | busadr.hashCode()) + "/page" + (info - 1) +".cfg' not found ");
			  return null;
		  } catch (IOException ee) {
			  TDSMain.cu.log.error("OLED pagefile " + info + " IO error ");
			  return null;
		  } finally {
			  if(inputStream != null) {
				  try {
					  inputStream.close();
				  } catch (IOException e) {
					  TDSMain.cu.log.warn("Problem reading aurus page file for interface = " + name);
				  }
			  }
		  }
		return databfr;
	}
	
	private byte[] getGeneralProgramMemoryData(byte info, Oled oled, InterfaceInfo ai) {
		byte[] databfr;
		
		int length = 9;
		// Panels whose first version byte exceeds 0x2e get a tenth byte with the extra string file
		// count.
		if(UByte.ByteToShort(ai.versions[0]) > 0x2e) {length++;}
		databfr = new byte[length];
		// Layout: code, program bytes 1 and 4, option, program byte 0x16, page count, image count
		// (0 without a list), LED option, OLED off time.
		databfr[0] = info;
		databfr[1] = getProgramByte((byte)1);
		databfr[2] = getProgramByte((byte)4);
		databfr[3] = mOption;
		databfr[4] = getProgramByte((byte)0x16);
		databfr[5] = oled.mPageCount;
		if(oled.mImgNumbers != null) {databfr[6] = (byte)(oled.mImgNumbers.length);}
		databfr[7] = mLedOption;
		databfr[8] = oled.mOledOffTime;
		if(UByte.ByteToShort(ai.versions[0]) > 0x2e) {databfr[9] = (byte)oled.getExtraStringFileCount();}
		return databfr;
	}

	// program byte 1 is always 0 for this interface
	@Override
	protected byte getProgramByte(byte prgcmd) {
		if (prgcmd == 0x1) {
			return 0;
		}
		return super.getProgramByte(prgcmd);
	}
	
	@Override
	public int getStartButtonIndex() {
		if(mLcd != null) {
			// Button numbering advances by 8 per page, so page 2 starts at index 16.
			return ((Oled)mLcd).mPageNr * 8;
		} else {
			return super.getStartButtonIndex();
		}
	}
	
	@Override
	public TTDevice createFeedBackButton(String name, short number, boolean mod, boolean col, boolean temp, boolean inv) {
		return new OledButton(getAddress().mCentrale, name, number, mod, col, temp, inv);
	}
}
