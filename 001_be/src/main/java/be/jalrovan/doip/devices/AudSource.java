/*
 * Represents an audio source that keeps a list of the zone addresses using it and two text lines
 * about what it plays. Do turns action codes into source messages and registers the zone passed in
 * data. When the last zone is removed, CheckSource issues action 58 and clears the text. Text
 * changes go through UpdateParents to every zone device and, for a local source, to every central
 * unit. GetEthernetReport writes the zones and lines as a count, 3-byte addresses and two
 * length-prefixed UTF-8 strings, and ProcesEthernetMessage reads that layout back; ZonesInUse is
 * locked when added to, removed from or serialized.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.interfaces.Centrale;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public class AudSource extends TTDevice {
    /**
     * Source number placed in the second byte of outgoing source messages.
     */
    public byte mParam;
    boolean mTimed = true;
    /**
     * Addresses of the zones using this source; AddZone refuses duplicates, and an empty list with
     * mZoneControlled false makes CheckSource issue action 58.
     */
    Vector ZonesInUse;
    /**
     * Line1 and Line2 are replaced by SetSourceInfo only when the new text differs.
     */
    String Line1;
    String Line2;
    byte TestLine;
    /**
     * When true, CheckSource leaves the source alone even if no zones remain.
     */
    public boolean mZoneControlled;

    public AudSource(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(dname, new TTAddress(cen, (byte) 119, dnbr));
        this.Line1 = "";
        this.Line2 = "";
        this.TestLine = (byte) 0;
        this.mZoneControlled = false;
        this.ZonesInUse = new Vector();
        this.mParam = param;
        this.mError = (byte) 0;
        this.toestand = -1;
        this.mZoneControlled = cont;
    }

    @Override
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // If TransferDoToOtherCentralUnit takes the command, nothing runs here.
        if (TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data)) {
            return true;
        }
        // Only commands 1, 2, 5, 7 and 255 are acted on; every path returns true, unknown commands
        // and actions included.
        switch (cmd) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
                switch (act) {
                    // -7 and -6 only add or remove the zone given in data and send no message.
                    case (byte) -7:
                        AddZone(data);
                        return true;
                    case (byte) -6:
                        RemoveZone(data);
                        return true;
                    // Each remaining action sends its own message code and then registers the
                    // zone: 18 to 27 map to 15 to 24, 53 and 58 map to 1 and 2, 88 and 89 map to 3
                    // and 4, and 78 to 87 map to 5 to 14.
                    case (byte) 18:
                        SendRS232AudioSrcMsg((byte) 15);
                        AddZone(data);
                        return true;
                    case (byte) 19:
                        SendRS232AudioSrcMsg((byte) 16);
                        AddZone(data);
                        return true;
                    case (byte) 20:
                        SendRS232AudioSrcMsg((byte) 17);
                        AddZone(data);
                        return true;
                    case (byte) 21:
                        SendRS232AudioSrcMsg((byte) 18);
                        AddZone(data);
                        return true;
                    case (byte) 22:
                        SendRS232AudioSrcMsg((byte) 19);
                        AddZone(data);
                        return true;
                    case (byte) 23:
                        SendRS232AudioSrcMsg((byte) 20);
                        AddZone(data);
                        return true;
                    case (byte) 24:
                        SendRS232AudioSrcMsg((byte) 21);
                        AddZone(data);
                        return true;
                    case (byte) 25:
                        SendRS232AudioSrcMsg((byte) 22);
                        AddZone(data);
                        return true;
                    case (byte) 26:
                        SendRS232AudioSrcMsg((byte) 23);
                        AddZone(data);
                        return true;
                    case (byte) 27:
                        SendRS232AudioSrcMsg((byte) 24);
                        AddZone(data);
                        return true;
                    case (byte) 53:
                        SendRS232AudioSrcMsg((byte) 1);
                        AddZone(data);
                        return true;
                    case (byte) 58:
                        SendRS232AudioSrcMsg((byte) 2);
                        AddZone(data);
                        return true;
                    case (byte) 78:
                        SendRS232AudioSrcMsg((byte) 5);
                        AddZone(data);
                        return true;
                    case (byte) 79:
                        SendRS232AudioSrcMsg((byte) 6);
                        AddZone(data);
                        return true;
                    case (byte) 80:
                        SendRS232AudioSrcMsg((byte) 7);
                        AddZone(data);
                        return true;
                    case (byte) 81:
                        SendRS232AudioSrcMsg((byte) 8);
                        AddZone(data);
                        return true;
                    case (byte) 82:
                        SendRS232AudioSrcMsg((byte) 9);
                        AddZone(data);
                        return true;
                    case (byte) 83:
                        SendRS232AudioSrcMsg((byte) 10);
                        AddZone(data);
                        return true;
                    case (byte) 84:
                        SendRS232AudioSrcMsg((byte) 11);
                        AddZone(data);
                        return true;
                    case (byte) 85:
                        SendRS232AudioSrcMsg((byte) 12);
                        AddZone(data);
                        return true;
                    case (byte) 86:
                        SendRS232AudioSrcMsg((byte) 13);
                        AddZone(data);
                        return true;
                    case (byte) 87:
                        SendRS232AudioSrcMsg((byte) 14);
                        AddZone(data);
                        return true;
                    case (byte) 88:
                        SendRS232AudioSrcMsg((byte) 3);
                        AddZone(data);
                        return true;
                    case (byte) 89:
                        SendRS232AudioSrcMsg((byte) 4);
                        AddZone(data);
                        return true;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    private void SendRS232AudioSrcMsg(byte audAct) {
        // The second byte is 128 plus mParam minus one, wrapped into a byte, so mParam 3 sends
        // 130, stored as byte -126.
        SendMsg((byte) 14, (byte) 0, new byte[]{(byte) -1, (byte) (128 + (this.mParam - 1)), audAct});
    }

    protected void AddZone(byte[] data) {
        // Null data is ignored; otherwise the zone address is read from the start of data.
        if (data != null) {
            AddZone(new TTAddress(data, 0));
        }
    }

    protected boolean AddZone(TTAddress adr) {
        boolean z;
        synchronized (this.ZonesInUse) {
            // Returns true only for an address not already listed, so callers can tell whether
            // anything changed.
            if (this.ZonesInUse.contains(adr)) {
                z = false;
            } else {
                this.ZonesInUse.addElement(adr);
                z = true;
            }
        }
        return z;
    }

    protected void RemoveZone(byte[] data) {
        if (data != null) {
            RemoveZone(new TTAddress(data, 0));
        }
    }

    protected void RemoveZone(TTAddress adr) {
        if (adr != null) {
            synchronized (this.ZonesInUse) {
                if (this.ZonesInUse.contains(adr)) {
                    this.ZonesInUse.remove(adr);
                }
                // CheckSource runs under the same lock after every removal attempt, even when the
                // address was not in the list.
                CheckSource();
            }
        }
    }

    protected void CheckSource() {
        // Issues action 58 on command 255 once no zone is left and the source is not
        // zone-controlled, then clears both text lines.
        if (this.ZonesInUse.isEmpty() && !this.mZoneControlled) {
            Do(255, (byte) 58, (byte) -1);
            this.Line1 = "";
            this.Line2 = "";
        }
    }

    public void SetSourceInfo(byte[] msgdata) {
        try {
            int teller = msgdata.length - 1;
            while (msgdata[teller] == (byte) 0) {
                teller--;
            }
            teller++;
            // If fewer than two bytes come before the text, the array size goes negative; the
            // exception is swallowed and both lines stay as they were.
            byte[] strdata = new byte[(teller - 2)];
            System.arraycopy(msgdata, 2, strdata, 0, teller - 2);
            // Parents are notified with bit 1 only when the text actually changed.
            if (SetSourceInfo(msgdata[1], new String(strdata))) {
                UpdateParents((short) 1);
            }
        } catch (Exception e) {
        }
    }

    public void SetLineInfo(byte lineNr, String info) {
        if (SetSourceInfo(lineNr, info)) {
            UpdateParents((short) 1);
        }
    }

    private boolean SetSourceInfo(byte lineNr, String info) {
        // Null text counts as empty, and only line numbers 1 and 2 are accepted; the result is
        // true only when the stored line changed.
        if (info == null) {
            info = "";
        }
        if (lineNr == (byte) 1) {
            if (this.Line1 == null || !this.Line1.equals(info)) {
                this.Line1 = info;
                return true;
            }
        } else if (lineNr == (byte) 2 && (this.Line2 == null || !this.Line2.equals(info))) {
            this.Line2 = info;
            return true;
        }
        return false;
    }

    public String getLineUni100(int Linenr) {
        if (Linenr == 1) {
            return GetTextAsUni100(this.Line1);
        }
        if (Linenr == 2) {
            return GetTextAsUni100(this.Line2);
        }
        // Line numbers other than 1 and 2 return ??.
        return "??";
    }

    private String GetTextAsUni100(String text) {
        if (text == null) {
            return "";
        }
        // Text is cut to its first 100 characters.
        if (text.length() > 100) {
            return text.substring(0, 100);
        }
        return text;
    }

    @Override
    public void UpdateParents(short Set) {
        // Each zone device is looked up by address and given the same bit set; a failing lookup or
        // update is logged and the loop moves on to the next zone.
        for (int i = 0; i < this.ZonesInUse.size(); i++) {
            try {
                TDSMain.cu.GetDevice((TTAddress) this.ZonesInUse.get(i)).UpdateParents(Set);
            } catch (Exception e) {
                TDSMain.cu.log.Log(1, "Error while updating source info");
            }
        }
        // Bit 1 marks a text change, which is also reported to the central units.
        if ((Set & 1) == 1) {
            UpdateCentralUnits();
        }
    }

    @Override
    protected void UpdateCentralUnits() {
        // Only the central unit that owns this source reports it to each known central unit.
        if (this.adr.centrale == TDSMain.cu.cpu) {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements()) {
                ((Centrale) e.nextElement()).Report(this.adr);
            }
        }
    }

    @Override
    public byte[] GetEthernetReport() {
        try {
            byte[] line1 = getLineUni100(1).getBytes("UTF-8");
            byte[] line2 = getLineUni100(2).getBytes("UTF-8");
            byte[] data;
            synchronized (this.ZonesInUse) {
                data = new byte[((((line1.length + line2.length) + 2) + (this.ZonesInUse.size() * 3)) + 1)];
                int max = this.ZonesInUse.size();
                // At most 250 zone addresses are written.
                if (max > 250) {
                    max = 250;
                }
                int teller = 1;
                data[0] = (byte) max;
                for (int i = 0; i < max; i++) {
                    System.arraycopy(((TTAddress) this.ZonesInUse.get(i)).GetAddresBytes(), 0, data, teller, 3);
                    teller += 3;
                }
                // Each line length is written as a single byte in front of its UTF-8 bytes.
                data[teller] = (byte) line1.length;
                teller++;
                System.arraycopy(line1, 0, data, teller, line1.length);
                teller += line1.length;
                data[teller] = (byte) line2.length;
                teller++;
                System.arraycopy(line2, 0, data, teller, line2.length);
            }
            return data;
        } catch (UnsupportedEncodingException e) {
            // Any failure yields null instead of a report; other exceptions are also logged with
            // the source address.
            return null;
        } catch (Exception ee) {
            TDSMain.cu.log.Log(1, "Exception while getting ethernet report for audio source: " + this.adr.GetLogString());
            return null;
        }
    }

    @Override
    public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
        short toupdate = (short) 0;
        // Reads the GetEthernetReport layout beginning at start and returns the index just past
        // it; the 11-byte example read from 0 returns 11.
        int teller = start + 1;
        int adrCount = buff[start] & 0xFF;
        // If the addresses and the length byte after them do not fit, the whole buffer counts as
        // consumed and nothing is applied.
        if (teller + (adrCount * 3) >= buff.length) {
            return buff.length;
        }
        for (int i = 0; i < adrCount; i++) {
            // Zones are only added here, never removed; any new zone or changed line sets update
            // bit 128.
            if (AddZone(new TTAddress(buff, teller))) {
                toupdate = 128;
            }
            teller += 3;
        }
        int teller2 = teller + 1;
        int length1 = buff[teller] & 0xFF;
        // From here on a short buffer still returns buff.length, but zones already added stay in
        // the list.
        if (teller2 + length1 >= buff.length) {
            return buff.length;
        }
        // Lines are decoded as UTF-8, the same encoding GetEthernetReport writes.
        if (SetSourceInfo((byte) 1, new String(buff, teller2, length1, java.nio.charset.StandardCharsets.UTF_8))) {
            toupdate = 128;
        }
        teller = teller2 + length1;
        teller2 = teller + 1;
        int length2 = buff[teller] & 0xFF;
        if (teller2 + length2 > buff.length) {
            return buff.length;
        }
        if (SetSourceInfo((byte) 2, new String(buff, teller2, length2, java.nio.charset.StandardCharsets.UTF_8))) {
            toupdate = 128;
        }
        teller = teller2 + length2;
        // Parents are notified once, and only if something changed.
        if (toupdate != (short) 0) {
            UpdateParents(toupdate);
        }
        return teller;
    }
}
