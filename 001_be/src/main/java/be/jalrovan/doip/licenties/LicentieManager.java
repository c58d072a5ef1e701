/*
 * Holds the central unit's licence state: a list of signed licences, day counters for test
 * licences, and the ATMOS end date, renewal flag and renewal date. The constructor builds an RSA
 * public key. readCounterFile loads the counters and dates from a counter file. addLicentie
 * accepts a licence only if it belongs to this unit or to a known central unit, is dated after the
 * counter date, and carries a valid SHA1withRSA signature. checkOutLicentie and checkInLicentie
 * reserve and free licences per TDS number, and removeDayFromTestLic counts test days down,
 * closing test sockets or interfaces at zero. The ATMOS dates come from licences, the counter file
 * or a cloud subscription, and are written out through getAtmosCounterLine and getAtmosLicBytes.
 */
package be.jalrovan.doip.licenties;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.javahelperclasses.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class LicentieManager {
	/**
	 * Key used by addLicense to verify licence signatures; it stays null if the constructor's key
	 * setup throws, because that exception is swallowed.
	 */
	private RSAPublicKey mKey;
	/**
	 * Raw list of TTLicentie objects; every reader casts its elements.
	 */
	private ArrayList mLicenties;
	/**
	 * Counter date in dd-MM-yyyy form; addLicense verifies only licences whose own date lies after
	 * it.
	 */
	private String mDateString;
    /**
     * Test-licence day counters read from the counter file; a value above zero lets
     * checkOutLicentie return 1 for the matching TDS number (mAtmos belongs to TDS15102).
     */
    private int mDaikin;
    private int mOpenDoIP;
    private int mAudioIP;
    private int mAtmos;
    
    /**
     * Starts one day in the past, so CheckAtmos fails until a licence, a counter line or a
     * subscription moves it forward.
     */
    private Date atmosEndDate;
	private Boolean atmosRenewalActive;
	private Date atmosRenewalDate;

    /**
     * Returns the live list rather than a copy, so changes made by a caller act on the manager's
     * licences.
     */
    public ArrayList getLicenties() {
    	return mLicenties;
    }

	public LicentieManager() {
		mLicenties = new ArrayList();
		mDateString = "01-09-2008";
		// 1 * 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one day before now.
		atmosEndDate = new Date(new Date().getTime() - 1 * 60 * 60 * 24 * 1000);
		atmosRenewalActive = false;
		atmosRenewalDate = new Date();
		try {
			String keystring = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTAS5ft5GvCG8TOqZl"
					+ "LOh5hKvNz1YmvnRKANQETFXZJu0sSIdXVAymT/Ik2jTj7aN8TPLVW4rLBT9eJUhj"
					+ "WGSQjqXnFL2D83VmWf6tGbVtk7iaAg2AeGtKPu1glrOAE5H02einT0h+rVAN6PlU"
					+ "YEIKCmZWDsQ2P/uJcYj7SBTUOwIDAQAB";
	
			// The Base64 text decodes to X.509-encoded key bytes, which the RSA key factory turns
			// into the public key.
			byte[] keybytes = be.jalrovan.javahelperclasses.Base64.decode(keystring);
	
			mKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(keybytes));
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the counter file line by line and dispatches on an eight-character TDS prefix.
	 * substring(9) skips that prefix plus one separator, so a line "TDS15200;5" sets mDaikin to 5.
	 * In PCDebug mode fixed values are used instead. Any exception logs a critical message and
	 * resets only the date string; counters already read keep their values.
	 */
	public void readCounterFile() {
		try {
			if (!TDSMain.cu.PCDebug) {
				File f = null;
	            FileInputStream fr = null;
	            TTBufferedReader df = null;

	            f = new File("/jalrovan/counter.ini");
	            if (f.exists())
	            {
	                fr = new FileInputStream("/jalrovan/counter.ini");
	                df = new TTBufferedReader(fr, false);
	                String line = "";

	                while ((line = df.readLine()) != null)
	                {
	                    // The date line is matched first; each of the other prefixes sets exactly
	                    // one counter.
	                    if (line.startsWith("TDS15XXX"))
	                    {
	                    	mDateString = line.substring(9);
	                    }
	                    else if (line.startsWith("TDS15132"))
	                    {
	                        mOpenDoIP = Integer.parseInt(line.substring(9));
	                    }
	                    else if (line.startsWith("TDS15200"))
	                    {
	                        mDaikin = Integer.parseInt(line.substring(9));
	                    }
	                    else if (line.startsWith("TDS15240"))
	                    {
	                        mAudioIP = Integer.parseInt(line.substring(9));
	                    }
	                    else if (line.startsWith("TDS15102"))
						{
							TDSMain.cu.log.debug("Update license info for ATMOS with line: " + line);
							// An ATMOS line has the layout
							// name;counter;endDate;renewalFlag;renewalDate, the same one
							// getAtmosCounterLine writes. A missing or bad counter throws out to
							// the outer catch. A failure among the date fields is swallowed by the
							// inner catch, and fields parsed before it keep their new values.
							StringTokenizer toktok = new StringTokenizer(line, ";");
							toktok.nextToken(); // naam
							mAtmos = Integer.parseInt(toktok.nextToken()); // counter
							TDSMain.cu.log.debug("Update license info for ATMOS with count: " + mAtmos);
							try
							{
								atmosEndDate = new SimpleDateFormat("dd-MM-yyyy").parse( toktok.nextToken() );
								// Only the exact token "1" turns renewal on; any other token turns
								// it off.
								atmosRenewalActive = toktok.nextToken().equals("1");
								atmosRenewalDate = new SimpleDateFormat("dd-MM-yyyy").parse(toktok.nextToken());
							}
							catch (Exception e)
							{
							}
						}
	                }

	                df.close();
	                fr.close();
	            }
			} else {
				// Debug mode skips the file and grants three test days each for TDS15200 and
				// TDS15240.
				mDateString = "01-09-2008";
				mDaikin = 3;
				mAudioIP = 3;
			}
		} catch (Exception e) {
			TDSMain.cu.log.critical("Failed to start up LManager");
			mDateString = "01-09-2008";
		}
	}

	/**
	 * The licence code is split on "/": index 0 is the central type, 1 the TDS number, 3 the
	 * serial, 4 the version, 5 the count, and an optional 6 holds a dd-MM-yyyy date; index 2 is
	 * never read. Too few fields or a non-numeric count throw, and the exception is only logged.
	 * The licence is kept only if serial and type match this unit or one of the central units.
	 */
	public void addLicentie(String liccode, String signature) {
		try {
			
	
			String codes[] = liccode.split( "/" );
	
			String centrale = codes[0];
			String tdsnr = codes[1];
			String serienr = codes[3];
			String version = codes[4];
			
			int number = Integer.parseInt( codes[5] );
			if (number == 365)
			{
				number = 1;
			}
			
			String ldate = "01-10-2008";
			
			// Without a seventh field the fixed default date above is used as the licence date.
			if (codes.length > 6 )
			{
				ldate = codes[6];
			}
	
			if (serienr.equals(TDSMain.cu.mSerieNummer) == true && centrale.equals( TDSMain.cu.mType ))
			{
				addLicense(liccode, signature, ldate, tdsnr, version, number);
			}
			else if (isLicenseForOtherCentralUnitInNbt(serienr, centrale))
			{
				addLicense(liccode, signature, ldate, tdsnr, version, number);
			}
			else
			{
				TDSMain.cu.log.info("License found for other central unit (Serialnr = "+ serienr + ", Central unit type = " + centrale);
			}
		} catch (Exception e) {
			TDSMain.cu.log.error("Exception adding license", e);
		}
	
	}
	
	/**
	 * Linear search over the central units; a match needs both the serial number and the type to
	 * be equal.
	 */
	private boolean isLicenseForOtherCentralUnitInNbt(String serienr, String tdsType)
	{
		for( Centrale centralUnit: TDSMain.cu.getCentralUnits() )
		{
			if ( centralUnit.serialNumber.equals(serienr) && centralUnit.tdsType.equals(tdsType) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the counter date with the licence date as calendars and verifies only licences
	 * dated later. The signature is Base64-decoded and checked over the ASCII bytes of the whole
	 * licence code. A valid licence is added unless contains() already finds an equal one, and it
	 * is then passed to atmosUpdateDate, which ignores TDS numbers that do not extend ATMOS.
	 */
	private void addLicense( String liccode, String signature, String ldate, String tdsnr, String version, int number ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException
	{
			// mDateString must hold three dash-separated numbers; otherwise parseInt throws out to
			// addLicentie's catch.
			StringTokenizer tok = new StringTokenizer(mDateString, "-");
			
			int dag = Integer.parseInt(tok.nextToken());
			int maand = Integer.parseInt(tok.nextToken());
			int jaar = Integer.parseInt(tok.nextToken());
	
			tok = new StringTokenizer(ldate, "-");
			
			// Fallback day, month and year in case ldate is malformed; a partial parse keeps the
			// fields already read and leaves the rest at these values.
			int ldag = 1;
			int lmaand = 9;
			int ljaar = 2008;
			
			try
			{
				ldag = Integer.parseInt(tok.nextToken());
				lmaand = Integer.parseInt(tok.nextToken());
				ljaar = Integer.parseInt(tok.nextToken());
			}
			catch (Exception e)
			{
			}
			
			GregorianCalendar cal = new GregorianCalendar();
			// GregorianCalendar months are zero-based, hence the minus one; set() changes only the
			// date fields, not the time of day.
			cal.set(jaar, maand - 1, dag);
			GregorianCalendar lcal = new GregorianCalendar();
			lcal.set(ljaar, lmaand - 1, ldag);
	
			if (cal.before(lcal))
			{
	
				Signature rsa = Signature.getInstance("SHA1withRSA");
				rsa.initVerify(mKey);
				rsa.update(liccode.getBytes("ascii"));
				if (rsa.verify(be.jalrovan.javahelperclasses.Base64.decode(signature)))
				{
					TTLicentie license = new TTLicentie(tdsnr, version,	number, liccode);
					// The log line and the ATMOS date update run even when an equal licence was
					// already in the list.
					if (mLicenties.contains(license) == false)
						mLicenties.add(license);
	
					TDSMain.cu.log.info("license added for code: " + liccode);
					this.atmosUpdateDate(tdsnr, lcal.getTime());
				}
				else
				{
					TDSMain.cu.log.info("Invalid Activation code for: " + liccode);
				}
			}
			else
			{
				TDSMain.cu.log.info("Outdated license found, license:" + liccode);
			}
	}
	
	/**
	 * Returns 2 for a full licence, 1 for a test licence with days left, and 0 for none. TDS15102
	 * is decided by the ATMOS end date and then by its day counter, never by the list. Other
	 * numbers first try a stored licence that can be checked out. TDS15105 can also be served by
	 * checking out one TDS15104 and one TDS15100. The day counters are tried last.
	 */
	public int checkOutLicentie(String tds)
	{
		if( tds.equals("TDS15102"))
		{
			if( TDSMain.cu.mLicManager.CheckAtmos() )
			{
				TDSMain.cu.log.info("FULL License used for ATMOS");
				return 2;
			}
			else if (mAtmos > 0)
			{
				TDSMain.cu.log.info("TEST License used for ATMOS (days=" +mAtmos +")");
				return 1;
			}
			TDSMain.cu.log.info("NO License available for ATMOS");
			return 0;
		}
		
		// Takes the first licence for this TDS number whose CheckOutLicentie succeeds.
		for (int i = 0; i < mLicenties.size(); i++) {
			TTLicentie lic = (TTLicentie) mLicenties.get(i);
			if (lic.mTDSnr.equals(tds) && lic.CheckOutLicentie() == true) {
				TDSMain.cu.log.info("License Used for: " + tds);
				return 2;
			}
		}
		
		if (tds.equals("TDS15105")) {
			boolean upgrade = false;

			for (int i = 0; i < mLicenties.size(); i++) {
				TTLicentie lic = (TTLicentie) mLicenties.get(i);
				if (lic.mTDSnr.equals("TDS15104")
						&& lic.CheckOutLicentie() == true) {
					upgrade = true;
					break;
				}
			}

			if (upgrade == true) {
				for (int i = 0; i < mLicenties.size(); i++) {
					TTLicentie lic = (TTLicentie) mLicenties.get(i);
					if (lic.mTDSnr.equals("TDS15100")
							&& lic.CheckOutLicentie() == true) {
						TDSMain.cu.log.info("Upgrade License Used for: " + tds);
						return 2;
					}
				}
				// No TDS15100 was free, so the TDS15104 taken above is checked in again rather
				// than held.
				checkInLicentie("TDS15104");
			}
		}

		// Test counters are reached only when no full licence was checked out.
		if (tds.equals("TDS15132") && mOpenDoIP > 0) {
			TDSMain.cu.log.info("TEST License used for: " + tds);
			return 1;
		}
		else if (tds.equals("TDS15200") && mDaikin > 0) {
			TDSMain.cu.log.info("TEST License used for: " + tds);
			return 1;
		}
		else if (tds.equals("TDS15240") && mAudioIP > 0)
        {
            TDSMain.cu.log.info("TEST License used for: " + tds);
            return 1;
        } 
        else 
        {
            return 0;
        }
	}

	/**
	 * Frees the first licence for this TDS number whose CheckInLicentie succeeds. If none is freed
	 * for TDS15105, it frees one TDS15104 and one TDS15100, matching the upgrade path of
	 * checkOutLicentie.
	 */
	public void checkInLicentie(String tds) {
		for (int i = 0; i < mLicenties.size(); i++) {
			TTLicentie lic = (TTLicentie) mLicenties.get(i);
			if (lic.mTDSnr.equals(tds) && lic.CheckInLicentie() == true) {
				TDSMain.cu.log.info("License freed for: " + tds);
				return;
			}
		}

		if (tds.equals("TDS15105")) {
			int i;
			for (i = 0; i < mLicenties.size(); i++) {
				TTLicentie lic = (TTLicentie) mLicenties.get(i);
				if (lic.mTDSnr.equals("TDS15104")
						&& lic.CheckInLicentie() == true) {
					TDSMain.cu.log
							.info("Upgrade License freed for: " + tds);
					break;
				}
			}

			for (i = 0; i < mLicenties.size(); i++) {
				TTLicentie lic = (TTLicentie) mLicenties.get(i);
				if (lic.mTDSnr.equals("TDS15100")
						&& lic.CheckInLicentie() == true) {
					return;
				}
			}
		}
	}

	public void clearLicenties() {
		mLicenties.clear();
	}

	/**
	 * Takes one day off the test counter for the TDS number, never going below zero. The closing
	 * step runs on every call while the counter is zero: a counter at 1 drops to 0 and closes, and
	 * later calls close again.
	 */
	public void removeDayFromTestLic(String tds) 
	{
		if (tds.equals("TDS15132"))
		{
			if (mOpenDoIP > 0)
			{
				mOpenDoIP--;
			}

			if (mOpenDoIP == 0)
			{
				TDSMain.cu.mServerMan.CloseTestSockets();
			}
		}
		else if (tds.equals("TDS15102"))
		{
			if (mAtmos > 0)
			{
				mAtmos--;
			}

			if (mAtmos == 0)
			{
				TDSMain.cu.mServerMan.CloseTestSockets();
			}
		}
        else if( tds.equals("TDS15200") )
        {
        	mDaikin = this.removeDayFromTestLic(mDaikin, tds);
        }
        else if( tds.equals("TDS15240") )
        {
        	mAudioIP = this.removeDayFromTestLic(mAudioIP, tds);
        }
	}
	
	/**
	 * Shared countdown for the TDS15200 and TDS15240 counters; the caller stores the returned
	 * value back into its field.
	 */
	private int removeDayFromTestLic( int days, String tds)
	{
		if (days > 0)
		{
			days--;
		}
		
		if (days == 0)
		{
			TDSMain.cu.closeTestInterfaces(tds);
		}
		
		return days;
	}

	/**
	 * Extends the ATMOS end date from a licence activation date. TDS15102 adds 365 days. For
	 * TDS15101, activation year Y gives 31 December of Y + 4, because the year, month and day are
	 * overwritten after the millisecond shift. Any other number returns without logging.
	 */
	public void atmosUpdateDate(String tdsnr, Date lDate) 
	{
		Date newEndDate = atmosEndDate;
		// The 1L makes the product a long: 31,536,000,000 ms would overflow an int.
		final long MILLS_IN_YEAR = 1L * 60 * 60 * 24 * 365 * 1000;
		
		if (tdsnr.equals("TDS15101"))
		{
			newEndDate = new Date( lDate.getTime() + MILLS_IN_YEAR*4);
			newEndDate.setYear( lDate.getYear() + 4 );
			newEndDate.setMonth( 11 );
			newEndDate.setDate( 31 );
		}
		else if (tdsnr.equals("TDS15102"))
		{
			newEndDate = new Date(lDate.getTime() + MILLS_IN_YEAR);
		}
		else
		{
			return;
		}
		
		TDSMain.cu.log.debug("ATMOS updating date from license: " + tdsnr + " actdate:" + new SimpleDateFormat("dd-MM-yyyy").format( lDate) );
		TDSMain.cu.log.debug("ATMOS updating date from date: " + new SimpleDateFormat("dd-MM-yyyy").format( atmosEndDate) + " to " +  new SimpleDateFormat("dd-MM-yyyy").format( newEndDate));
		
		// Keeps the later date, so an older licence never shortens an end date that is already
		// set.
		if (newEndDate.getTime()>atmosEndDate.getTime())
		{
			this.atmosEndDate = newEndDate;
			TDSMain.cu.log.debug("ATMOS updated date to " + new SimpleDateFormat("dd-MM-yyyy").format( this.atmosEndDate));
		}
	}
	
	/**
	 * Builds the ATMOS licence record, 18 bytes long, or 26 for the cloud. For local use the
	 * unit's serial is copied in as ASCII from offset 2. Seven bytes starting at pos hold the end
	 * year % 100, the month 1–12, the day, the renewal flag, and the renewal date in the same
	 * three-byte form: bytes 11–17 locally, 19–25 for the cloud. getYear() counts from 1900, so %
	 * 100 gives the last two digits for years 2000–2099.
	 */
	public byte[] getAtmosLicBytes( boolean Cloud )
	{
		byte[] tosend = new byte[18];
		int pos = 11;
		if (Cloud)
		{
			tosend = new byte[18+8];
			pos = 19;
		} else {
			try {
				// Central serial for local devices
				System.arraycopy(TDSMain.cu.mSerieNummer.getBytes("ASCII"), 0, tosend, 2, TDSMain.cu.mSerieNummer.length());
			} catch (UnsupportedEncodingException e) {}
		}
		
		
		tosend[pos + 0] = (byte) (atmosEndDate.getYear() % 100);
		tosend[pos + 1] = (byte) (atmosEndDate.getMonth() + 1);
		tosend[pos + 2] = (byte) atmosEndDate.getDate();
		tosend[pos + 3] = this.atmosRenewalActive ? (byte) 1 : (byte) 0;
		tosend[pos + 4] = (byte) (atmosRenewalDate.getYear() % 100);
		tosend[pos + 5] = (byte) (atmosRenewalDate.getMonth() + 1);
		tosend[pos + 6] = (byte) atmosRenewalDate.getDate();
		
		return tosend;
	}
	
	/**
	 * Builds the ATMOS line in the exact layout readCounterFile parses back, with both dates in
	 * dd-MM-yyyy form.
	 */
	public String getAtmosCounterLine()
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String counterStr = "TDS15102" + ";" + mAtmos;
		counterStr += ";" + simpleDateFormat.format(atmosEndDate);
		counterStr += ";" + ( atmosRenewalActive ? "1" : "0");
		counterStr += ";" + simpleDateFormat.format(atmosRenewalDate);
		
		TDSMain.cu.log.debug("ATMOS line will be added: " + counterStr);
		
		return counterStr;
	}
	
	/**
	 * Applies a subscription only for the "atmos" service. The end date only moves forward, while
	 * the renewal flag and date are overwritten. If parsing the end date fails, nothing changes;
	 * if parsing the renewal date fails, the flag has already been updated.
	 */
	public void updateSubscription(Subscription subscription) 
	{
		if (subscription.serviceName.equals("atmos"))
		{
			try
			{
				TDSMain.cu.log.info( "Received ATMOS subscription update: "+ subscription.endDate + " " + subscription.renewalActive + " " + subscription.renewalDate );
				
				Date newEndDate = new SimpleDateFormat("dd-MM-yyyy").parse( subscription.endDate );
				
				if( newEndDate.getTime() > this.atmosEndDate.getTime() ) {
					this.atmosEndDate = newEndDate;
				}
				
				this.atmosRenewalActive = subscription.renewalActive;
				this.atmosRenewalDate = new SimpleDateFormat("dd-MM-yyyy").parse( subscription.renewalDate );
			} catch ( Exception ep) {
				TDSMain.cu.log.warn( "Received ATMOS subscription update, but was unable to parse information to correct dates" );
			}
		} else {
			TDSMain.cu.log.info("Received subscription update from subscription: " + subscription.serviceName );
		}
	}
	
	/**
	 * Hands the atmos download to a new SubscriptionDownloader, which calls updateSubscription
	 * back on success.
	 */
	public void getCloudSubscriptions() {
		SubscriptionDownloader downloader = new SubscriptionDownloader( this );
		downloader.downloadSubscription("atmos");
	}
	
	
	/**
	 * If a TDS15101 licence exists but no TDS15102 one, adds a TDS15102 licence with count 1 whose
	 * code names the source licence. With several TDS15101 licences, the last one in the list is
	 * used.
	 */
	public void cloneiSGUItoAtmosLic()
	{
		TTLicentie iSGUI = null;
		TTLicentie ATMOS = null;
		
		for (int i = 0; i < mLicenties.size(); i++)
		{
			TTLicentie lic = (TTLicentie) mLicenties.get(i);
			if( lic.mTDSnr.equals("TDS15101") )
			{
				iSGUI = lic;
			} else if (lic.mTDSnr.equals( "TDS15102" ))
			{
				ATMOS = lic;
			}
		}
		
		if( iSGUI != null && ATMOS == null )
		{
			TTLicentie license = new TTLicentie("TDS15102", "", 1, "TDS15102 converted from "+iSGUI.mLicCode );
			mLicenties.add(license);
			
			TDSMain.cu.log.info("license added for ATMOS from iSGUI");
		}
		
	}
	
	
	/**
	 * True while the end date is not in the past. Dates parsed from dd-MM-yyyy fall at midnight,
	 * so such an end date fails from the start of that day.
	 */
	public boolean CheckAtmos()
	{
		if( atmosEndDate.getTime() < new Date().getTime() )
		{
			TDSMain.cu.log.warn("ATMOS hasn't a valid licenses/subscription anymore!. (End date:" + new SimpleDateFormat("dd-MM-yyyy").format(atmosEndDate) + ")" );
			return false;
		}
		return true;
	}

}
