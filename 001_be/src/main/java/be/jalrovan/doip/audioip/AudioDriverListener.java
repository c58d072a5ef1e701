/*
 * Reads raw bytes from an audio device connection on its own thread, cuts each read into frames
 * using the device's start and stop characters, and checks every frame against the device's
 * ReceiveCode list. For each matching code it pulls zone, source, power, volume and two text lines
 * out of the frame, by delimiter search, by fixed byte position or from a value fixed in the code.
 * It then pushes the results into the interface's ExtendedAudioZone and ExtendedAudioSource
 * objects. Start launches the thread; PrepareStop and EnsureStopped signal it and then wait for
 * it, sharing the volatile mNeedToStop flag.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.audio.ExtendedAudioSource;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.exceptions.CharacterNotFoundException;
import be.jalrovan.doip.exceptions.VolumeParseException;
import be.jalrovan.javahelperclasses.UByte;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class AudioDriverListener implements Runnable {

    protected InputStream mInput;
    private AudioDriver mDriver;
    protected Thread mThread;
    /**
     * Copied from the device when the driver is set; it is the number of bytes skipped after a
     * start char before the stop char is searched.
     */
    private int mMinimumCodeLength;
    /**
     * Volatile so that a value set by the controlling thread is seen by the reader thread's loop.
     */
    protected volatile boolean mNeedToStop;

    public AudioDriverListener(AudioDriver driver, InputStream in) {
        mInput = in;
        SetDriver(driver);
    }

    protected AudioDriver GetDriver() {
        return mDriver;
    }

    protected void SetDriver(AudioDriver driver) {
        mDriver = driver;
        // Needs driver.mInterface.mDev to be set already, because the minimum code length is read
        // from it here.
        mMinimumCodeLength = mDriver.mInterface.mDev.GetMinimumCodeLength();
    }

    @Override
    public void run() {
        // One buffer is reused for every read; each read is split into frames on its own and no
        // bytes are kept for the next read.
        byte[] data = new byte[1500];

        while (!mNeedToStop) {
            try {
                // Blocks until data arrives; a SocketTimeoutException hands control back so that
                // mNeedToStop is checked again.
                int aantal = mInput.read(data);
                // -1 is end of stream: the peer closed the connection, so the thread ends.
                if (aantal == -1) {
                    TDSMain.cu.log.error("Connection closed in audio driver listener " + mDriver.mInterface.mIpAdr);
                    break;
                }

                ProcessIPMessage(aantal, data);
            } catch (SocketTimeoutException e) {
                //normal behaviour
            } catch (IOException ie) {
                TDSMain.cu.log.error("IO exception in audio driver listener " + mDriver.mInterface.mIpAdr);
                // Any IO failure other than a timeout ends the thread; nothing here restarts it.
                break;
            } catch (Exception e) {
                TDSMain.cu.log.error("Exception in audio driver listener", e);
                break;
            }
        }
    }

    /**
     * Splits the first aantal bytes of data into frames and hands each frame to the frame parser.
     * A frame runs from a start char to the matching stop char, both included; with no stop char
     * it runs up to the byte before the next start char, or to the end of the read. Example with
     * start '*', stop CR and minimum length 2 on "*AB\r*CD\r": the first start is at 0, the stop
     * search begins at 3 and finds 3, giving "*AB\r"; scanning resumes at 4 and yields "*CD\r".
     */
    private void ProcessIPMessage(int aantal, byte[] data) {
        int startPos = 0, stopPos = 0;
        IPAudioDevice dev = GetDriver().mInterface.mDev;
        byte[] receivedBytes = null;
        int i = 0;

        // With neither a start nor a stop char there is no way to split frames, so nothing is
        // parsed.
        if (dev.mStartChar == 0 && dev.mStopChar == 0)
            return; //command device ?
        //search starting char first
        try {
            // A start or stop char that cannot be found throws CharacterNotFoundException, which
            // ends the scan; bytes after the last complete frame are dropped.
            while (i < aantal && !mNeedToStop) {
                //there is a startchar
                if (dev.mStartChar != 0)
                    startPos = SearchForCharacter(dev.mStartChar, i, aantal, data);
                else
                    startPos = i;
                // The stop search begins mMinimumCodeLength bytes past the start, so a stop char
                // inside the shortest possible code is not taken as the end.
                i = startPos + 1;
                i = i + mMinimumCodeLength;
                // Now look for end char
                if (dev.mStopChar != 0) {
                    stopPos = SearchForCharacter(dev.mStopChar, i, aantal, data);
                    //check if there is another startchar before the stop char
                    if (dev.mStartChar != 0) {
                        try {
                            // A later start char before the stop means the earlier start began an
                            // incomplete frame, so the frame is moved to the last start before the
                            // stop.
                            while (true) {
                                int nextStart = SearchForCharacter(dev.mStartChar, i, aantal, data);
                                if (nextStart < stopPos) {
                                    //There is an extra startpos before stop pos, so set startpos here
                                    startPos = nextStart;
                                    i = startPos + 1;
                                } else {
                                    break;
                                }
                            }
                        } catch (CharacterNotFoundException e) {
                            //It is normal that there is not another startchar
                        }
                    }
                } else { //no endchar. next startchar is the endchar.
                    try {
                        // With no stop char, the frame ends just before the next start char, or at
                        // the last byte of the read when none follows.
                        stopPos = SearchForCharacter(dev.mStartChar, i, aantal, data) - 1;
                    } catch (CharacterNotFoundException cnfe) {
                        stopPos = aantal - 1;
                    }
                }
                // Scanning resumes right after this frame.
                i = stopPos + 1;
                receivedBytes = new byte[stopPos - startPos + 1];
                System.arraycopy(data, startPos, receivedBytes, 0, receivedBytes.length);
                ProcessIPMessage(receivedBytes, dev);
            }
        } catch (CharacterNotFoundException cnfe) {
            //not enough data
        }
    }

    /**
     * Returns the index of the first occurrence of character in data[start, end); throws
     * CharacterNotFoundException when there is none, including when start >= end.
     */
    private int SearchForCharacter(byte character, int start, int end, byte[] data) throws CharacterNotFoundException {
        int i = start;

        for (i = start; i < end; i++)
            if (data[i] == character)
                return i; //found
        throw new CharacterNotFoundException(); //not found
    }

    /**
     * Parses one frame. Every ReceiveCode whose identifiers all occur in order is applied, so more
     * than one code can act on the same frame. Volume, power and active source go to the zone
     * found for the zone index; the two lines go to the source found for the source index.
     */
    private void ProcessIPMessage(byte[] receivedBytes, IPAudioDevice dev) {
        // These are declared once for the whole frame, so a value set by one matching code stays
        // set while later codes in the list are checked.
        int zoneIndex = -1;
        int sourceIndex = -1;
        int PwrIndex = -1;
        int VolStatus = -1;
        byte[] Line1 = null;
        byte[] Line2 = null;
        ReceiveCode rc;
        ReceiveCodePart rcvp;
        boolean match = false;

        for (int i = 0; i < dev.ReceiveCodeList.size(); i++) {
            rc = (ReceiveCode) dev.ReceiveCodeList.get(i);
            match = false;

            //compare Identifiers
            ArrayList ids = rc.Identifiers;
            match = CheckIdentifiers(ids, receivedBytes);
            if (match) {
                byte[] feedbackCode = null;

                //get parameters (zone + source + power + volume + lines)
                //do ZONE
                if ((rcvp = rc.GetPart(IPconstants.ZONE)) != null)
                    zoneIndex = GetIntFromReceiveCodePart(receivedBytes, rcvp, rc.ZoneValues);
                //do source
                if ((rcvp = rc.GetSrcPart()) != null)
                    sourceIndex = GetIntFromReceiveCodePart(receivedBytes, rcvp, rc.SrcValues);

                //do power
                if ((rcvp = rc.GetPwrPart()) != null)
                    PwrIndex = GetIntFromReceiveCodePart(receivedBytes, rcvp, rc.PwrValues);

                //do volume
                rcvp = rc.GetVolPart();
                if (rcvp != null) {
                    // 0xFC: the volume is text between delimiters, parsed as a number and scaled;
                    // an unparsable value sets VolStatus to -1.
                    if (rcvp.mPayloadEncoding == 0xFC) { //-4: data delimited by seperator
                        if ((feedbackCode = FindValueswithDeliminfo(receivedBytes, rcvp.mCode)) != null) {
                            String Value = new String(feedbackCode);
                            try {
                                VolStatus = convertVolumeStrToVal(Value, rc);
                            } catch (VolumeParseException e) {
                                VolStatus = -1;
                            }
                        }
                    } else if (rcvp.mPayloadEncoding > 1 && rcvp.mPayloadEncoding < 250) {
                        try {
                            // Encodings 2 to 249 give a 1-based byte position: encoding 5 reads
                            // receivedBytes[4], taken as a signed byte and then scaled.
                            int pos = rcvp.mPayloadEncoding;
                            double val = receivedBytes[pos - 1];
                            VolStatus = ConvertVolumeDoubleToVal(val, rc);
                        } catch (VolumeParseException e) {
                            VolStatus = -1;
                        } catch (Exception ee) {
                            // A position past the end of the frame lands here, and VolStatus keeps
                            // its previous value.
                            TDSMain.cu.log.error("AudioDriverListener: Failed processing status report", ee);
                        }
                    } else if (rcvp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX) {   // volume given by the code itself
                        // The volume is the first byte of the code itself, used without scaling.
                        VolStatus = rcvp.mCode[0];
                    }
                }
                //do Line 1
                if ((rcvp = rc.GetLine1Part()) != null)
                    Line1 = GetLineInfo((byte) 1, rcvp, receivedBytes, rc);
                //do Line 2
                if ((rcvp = rc.GetLine2Part()) != null)
                    Line2 = GetLineInfo((byte) 2, rcvp, receivedBytes, rc);

                if (zoneIndex != -1) {
                    ExtendedAudioZone az = FindZoneForIndex(zoneIndex);
                    if (az != null) {//found
                        if (VolStatus != -1) {
                            az.SetVolume((byte) VolStatus);
                        }
                        if (PwrIndex != -1) {
                            az.SetPowerState((PwrIndex != 0));
                        }

                        if (sourceIndex != -1) {
                            // The source index is 0-based, while InputToToestand is given the
                            // 1-based input number.
                            az.SetActiveSource(az.InputToToestand((byte) (sourceIndex + 1)));
                        }
                    }
                }

                if (sourceIndex != -1) {
                    ExtendedAudioSource as = FindSourceForIndex(sourceIndex);
                    if (as != null) {//found
                        if (Line1 != null) {
                            // Byte 0 of the line array is reserved for the source number; it is
                            // filled here with the 0-based source index before the source is
                            // updated.
                            Line1[0] = (byte) sourceIndex;
                            as.SetSourceInfo(Line1);
                        }
                        if (Line2 != null) {
                            Line2[0] = (byte) sourceIndex;
                            as.SetSourceInfo(Line2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the position of the extracted value in translationValues, or the value of mCode[10]
     * for fixed codes. Gives -1 when the encoding is unknown, when the value is not in the list,
     * or when any step throws, for example on a position past the end of the frame.
     */
    private int GetIntFromReceiveCodePart(byte[] receivedBytes, ReceiveCodePart rcvp, ArrayList translationValues) {
        try {
            //do ZONE or SOURCE
            if (rcvp.mPayloadEncoding == 0xFC) { //-4: zone or source data delimited by seperator
                return GetvalidDataIndex(rcvp, receivedBytes, translationValues);
            } else if (rcvp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX) {   // value given by the code itself
                return rcvp.mCode[10];
            } else if (rcvp.mPayloadEncoding > 1 && rcvp.mPayloadEncoding < 250) {   // value at a fixed position in the code
                // The encoding is a 1-based position; that one byte is wrapped in an array and
                // looked up, so it matches only a one-element entry in the list.
                int pos = rcvp.mPayloadEncoding - 1;
                byte[] value = new byte[1];
                value[0] = receivedBytes[pos];
                return findIndexOfvalues(translationValues, value);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Builds a line array in which byte 0 is left for the source number, byte 1 holds lineNumber,
     * and the rest is the text from the frame or from the code; returns null when the encoding
     * yields nothing.
     */
    private byte[] GetLineInfo(byte lineNumber, ReceiveCodePart rcvp, byte[] receivedBytes, ReceiveCode rc) {
        byte[] Line = null;
        byte[] feedbackCode = null;

        if (rcvp.mPayloadEncoding == 0xFC) { //-4: data delimited by seperator
            if ((feedbackCode = FindValueswithDeliminfo(receivedBytes, rcvp.mCode)) != null) {
                Line = new byte[feedbackCode.length + 2];

                // 2 first element kept for source nr and line number
                System.arraycopy(feedbackCode, 0, Line, 2, feedbackCode.length);
            }
        } else if (rcvp.mPayloadEncoding > 1 && rcvp.mPayloadEncoding < 250) {
            int pos = rcvp.mPayloadEncoding - 1;
            // Fixed position: the text runs from that position to the end of the frame, less one
            // byte when the device has a stop char. A position past the end makes length negative,
            // and no line is built.
            int length = receivedBytes.length - pos;
            // remove stopchar from line0
            if (GetStopChar() != 0)
                length--;

            if (length >= 0) {
                Line = new byte[length + 2];
                // 2 first element kept for source nr and line number
                System.arraycopy(receivedBytes, pos, Line, 2, length);
            }
        } else if (rcvp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX) {
            Line = new byte[rcvp.mCode.length + 2];
            // 2 first element kept for source nr and line number
            System.arraycopy(rcvp.mCode, 0, Line, 2, rcvp.mCode.length);
        }
        if (Line != null) {
            Line[1] = lineNumber;

            // Lines from this brand arrive as pairs of hex digits and are decoded to one byte per
            // pair, keeping the two header bytes. Example: "4A" gives 4 and 10, so 4*16+10 = 74. A
            // non-hex digit makes the whole result null; an odd digit count throws on Line[i + 1],
            // and the undecoded Line is returned instead.
            if (mDriver.mInterface.mDev.brandname.equals("ARTSOUND")) { // ARTSOUND : line info as pairs of ascii hex digits 0-F
                try {
                    byte val1, val2;
                    // Two header bytes plus half the payload length, rounded down.
                    byte[] newLine = new byte[2 + (Line.length - 2) / 2];
                    // hold doIp header in new returnarray
                    newLine[0] = (byte) '*';
                    newLine[1] = (byte) '>';


                    for (int i = 2, j = 2; i < Line.length; i += 2, j++) {
                        val1 = Line[i];
                        val2 = Line[i + 1];
                        if (val1 > 96) val1 -= 87; // 97 ascii a value + 10
                        else if (val1 > 64) val1 -= 55; //65 ascii A value + 10
                        else val1 -= 48; // ascii 0

                        if (val2 > 96) val2 -= 87; // 97 ascii a value + 10
                        else if (val2 > 64) val2 -= 55; //65 ascii A value + 10
                        else val2 -= 48; // ascii 0

                        if (val1 > 15 || val2 > 15 || val1 < 0 || val2 < 0)
                            return null;
                        newLine[j] = (byte) (val1 * 16 + val2);
                    }
                    newLine[0] = Line[0];
                    newLine[1] = Line[1];
                    return newLine;
                } catch (Exception e) {
                    TDSMain.cu.log.warn("Unable to convert ARTSOUND line info");
                    return Line;
                }

            }
            return Line;
        } else
            return null;
    }

    /**
     * The device's stop char, 0 when none is set.
     */
    private int GetStopChar() {
        return GetDriver().mInterface.mDev.mStopChar;
    }

    /**
     * Frames number sources from 0 while mParam counts from 1, so index 2 matches the source whose
     * mParam is 3; returns the first match, or null.
     */
    private ExtendedAudioSource FindSourceForIndex(int sourceIndex) {
        sourceIndex++; // the source number in the uplead is base 0 instead of base 1
        Enumeration ee = GetDriver().mInterface.mAudiosources.elements();
        for (; ee.hasMoreElements(); ) {
            ExtendedAudioSource as = (ExtendedAudioSource) ee.nextElement();
            if (as.mParam == sourceIndex)
                return as;
        }
        return null;
    }

    /**
     * The same base shift as for sources: zone index 0 matches the zone whose mParam is 1.
     */
    private ExtendedAudioZone FindZoneForIndex(int zoneIndex) {
        zoneIndex++; //the zone number in the uplead is base 0 instead of base 1
        Enumeration ee = GetDriver().mInterface.mAudiozones.elements();
        for (; ee.hasMoreElements(); ) {
            ExtendedAudioZone az = (ExtendedAudioZone) ee.nextElement();
            if (az.mParam == zoneIndex)
                return az;
        }
        return null;
    }

    /**
     * Parses the text as a double and scales it. Any parse failure, including a null string,
     * becomes a VolumeParseException; one thrown by the scaling passes through unchanged.
     */
    public int convertVolumeStrToVal(String volume, ReceiveCode rc) throws VolumeParseException {
        double VolumeCalculation = 0;
        try {
            VolumeCalculation = Double.parseDouble(volume);
            return ConvertVolumeDoubleToVal(VolumeCalculation, rc);
        } catch (VolumeParseException vpe) {
            throw vpe;
        } catch (Exception e) {
            throw new VolumeParseException();
        }

    }


    /**
     * Maps a device value onto 0..100, with VolValues[0] as the value for 0 and VolValues[1] as
     * the value for 100, and clamps values outside that range. Example: min 0, max 80, val 40
     * gives a = 0.8 and vol = 50, and adding 0.5 then truncating gives 50. Inverted, min 80, max
     * 0, val 20 gives (20 - 80) / -0.8 = 75. Null VolValues, or a failure while reading them,
     * throws VolumeParseException.
     */
    public int  ConvertVolumeDoubleToVal(double val, ReceiveCode rc) throws VolumeParseException {
        try {
            if (rc.VolValues != null) {
                double min = rc.VolValues[0]; //value for volume 0
                double max = rc.VolValues[1]; //value for volume 100

                double vol;

                //In case of inverted UI.
                if (min > max) {
                    //If the volume is bigger than the min value, return 0.
                    if (val > min) {
                        return 0;
                    }
                    //If the volume is below the max value, return 100.
                    else if (val < max) {
                        return 100; //UI volumen
                    }
                }
                //Normal UI
                else {
                    //If the volume is smaller than the min, return 0
                    if (val < min) {
                        return 0;
                    }
                    //If the volume is bigger than the max, return 100
                    else if (val > max) {
                        return 100; //UI volumen
                    }
                }
                //Calculate how much more volume there is available for each increase of 1%.
                double a = (max - min) / 100;
                vol = (val - min) / a; // UI volumen
                //Round to nearest
                vol = vol + 0.5;
                return (int) vol;
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Volume can't be convert to a number Volume",e);
        }
        throw new VolumeParseException();
    }


    /**
     * Extracts the delimited value and returns its position in Values, or -1.
     */
    private int GetvalidDataIndex(ReceiveCodePart rcvpart, byte[] receiveData, ArrayList Values) {
        byte[] feedbackCode = null;
        if ((feedbackCode = FindValueswithDeliminfo(receiveData, rcvpart.mCode)) != null) {
            return findIndexOfvalues(Values, feedbackCode);
        }
        return -1;
    }

    /**
     * Compares contents with Arrays.equals and returns the first matching index; gives -1 for a
     * null list or when nothing matches.
     */
    public int findIndexOfvalues(ArrayList list, byte[] rcvData) {
        if (list == null)
            return -1;
        for (int k = 0; k < list.size(); k++) {
            if (Arrays.equals(rcvData, (byte[]) list.get(k))) {
                return k;
            }
        }
        return -1;
    }


    /**
     * Cuts a value out of the frame using delimiter settings stored in the code bytes. mCode[2] is
     * the start delimiter and mCode[4] the end delimiter. The DELIM_NR, DELIM_POSSKIPS and
     * DELIM_MAXLEN bytes give which occurrence of the start delimiter to use, how many bytes to
     * skip after it, and how far to search for the end. Example: frame "S,1,45\r" with start and
     * end ',', occurrence 2, skip 0, no max length and device stop CR. The second ',' is at 3, so
     * the value starts at 4; no end ',' follows, and dropping the trailing CR gives "45".
     */
    private byte[] FindValueswithDeliminfo(byte[] code, //complete returned/received code
                                           byte[] mCode) //Identifier in ReceiveCode
    {
        // get values according specific deliminator information
        byte[] returnvalue = null;
        IPAudioDevice tmpdev = GetDriver().mInterface.mDev;
        boolean StartDelimFound = false;
        boolean EndDelimFound = false;
        int i = 0;
        int len = 0;
        // Bytes are read unsigned, so 0xFF means not set.
        short StartDelimChar = UByte.ByteToShort(mCode[2]);
        short EndDelimChar = UByte.ByteToShort(mCode[4]);
        short NrDelim = UByte.ByteToShort(mCode[IPconstants.DELIM_NR]);
        short PosSkip = UByte.ByteToShort(mCode[IPconstants.DELIM_POSSKIPS]);
        short maxlen = UByte.ByteToShort(mCode[IPconstants.DELIM_MAXLEN]);
        int NrDelimSkipCnt = 1;
        int startPos = 0, stopPos = 0, loopLen = 0;

        if (NrDelim == 0xFF)
            NrDelim = 0;
        if (PosSkip == 0xFF)
            PosSkip = 0;

        // Without a start delimiter no value can be located.
        if (StartDelimChar == 0xFF)
            return null;

        //search for delim until it is found
        while (!StartDelimFound && i < code.length) {
            // Counts occurrences of the start delimiter and stops at the NrDelim-th one.
            if (code[i] == StartDelimChar) {
                if (NrDelimSkipCnt == NrDelim) {
                    startPos = i;
                    StartDelimFound = true;
                } else
                    NrDelimSkipCnt++;
            }
            i++;
        }

        if (!StartDelimFound)
            return null;
        // next time search from here
        startPos++;
        //check how many bytes to consume before getting to the real value
        startPos += PosSkip;
        // Skipping past the end of the frame leaves no value.
        if (startPos >= code.length)
            return null;
        i = startPos;

        // A max length other than 0 or 0xFF limits the end search to that many bytes after the
        // value start, capped at the frame end.
        if (maxlen != 0 && maxlen != 0xFF) {
            loopLen = i + maxlen;
            if (loopLen > code.length)
                loopLen = code.length;
        } else
            loopLen = code.length;

        while (!EndDelimFound && i < loopLen) {
            if (code[i] == EndDelimChar) {
                stopPos = i;
                EndDelimFound = true;
            }
            i++;
        }
        // With no end delimiter, the value runs to the last byte searched. When one is found, the
        // value ends just before it, so a delimiter right at the value start gives an empty array,
        // not null.
        if (!EndDelimFound)
            stopPos = i - 1;
        else
            stopPos--;

        // A trailing device stop char is not part of the value.
        if (stopPos >= startPos && code[stopPos] == tmpdev.mStopChar) {
            stopPos--;
        }
        len = (stopPos - startPos) + 1;
        returnvalue = new byte[len];
        System.arraycopy(code, startPos, returnvalue, 0, len);

        return returnvalue;
    }

    /**
     * True when every identifier occurs in rcvData in list order. Each search starts where the
     * previous identifier started, not after it. An empty list matches any frame; a null list or
     * frame, or any identifier not found, gives false.
     */
    private boolean CheckIdentifiers(ArrayList ids, byte[] rcvData) {
        int dataCount = 0;
        byte[] id;
        int index;
        try {
            if (ids != null && rcvData != null) { //sanity check
                for (int i = 0; i < ids.size(); i++) { //for each Identifier
                    id = (byte[]) ids.get(i);
                    //check if the id exists afterwards
                    index = SearchIndexOfBytes(id, rcvData, dataCount);
                    if (index == -1)    //not ok
                    {
                        return false;
                    }
                    // increment the searchpointer
                    dataCount = index;
                }
                return true;  //found all ids
            } else {
                return false;  //not found
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plain search for toFind from start; returns its first index, or -1. An empty toFind throws
     * on toFind[0] or data[0], which is caught, so it is never found.
     */
    private int SearchIndexOfBytes(byte[] toFind, byte[] data, int start) {
        try {
            for (int i = start; i <= (data.length - toFind.length); i++) {
                if (data[i] == toFind[0]) //first char ok?
                {
                    boolean found = true;
                    for (int j = 1; j < toFind.length; j++)
                        if (data[i + j] != toFind[j]) {
                            found = false;
                            break;
                        }
                    if (found) {
                        return i;
                    }
                }
            }
            return (-1);  //remaining data is too short, so you can't find it ;-)
        } catch (Exception e) {
            return (-1);
        }
    }

    /**
     * Stops and waits for any earlier thread before starting a new one; the flag is cleared only
     * after that wait, because the old thread reads the same flag.
     */
    public void Start() {
        Stop();

        mNeedToStop = false;

        mThread = new Thread(this, "AUDIO Listener thread");

        mThread.start();
    }

    private void Stop() {
        PrepareStop();
        EnsureStopped();
    }

    /**
     * Only signals the thread: it sets the flag and interrupts. The reader sees the flag when read
     * returns or times out.
     */
    public void PrepareStop() {
        if (mThread != null) {
            if (mThread.isAlive()) {
                mNeedToStop = true;
                mThread.interrupt();
            }
        }
    }

    public void EnsureStopped() {
        if (mThread != null) {
            if (mThread.isAlive()) {
                try {
                    // Waits at most 10 seconds; a thread still alive after that is only logged,
                    // not forced to end.
                    mThread.join(10000);
                } catch (InterruptedException e) {
                    //Should not happen
                }
            }
        }
        if (mThread != null) {
            if (mThread.isAlive()) {
                TDSMain.cu.log.critical("Could not stop AUDIO_IP Listener");
            }
        }
    }

}
