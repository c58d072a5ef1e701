/*
 * Audio source device that tracks the zone addresses using it and two lines of display text.
 * deviceDo handles zone add and remove requests and source-selection actions; each source action
 * sends a bus message and registers the requesting zone. When the last zone leaves and the source
 * is not zone controlled, CheckSource stops it. Changes to text or zones are pushed to each
 * listening zone through updateParents, and to the central units when bit 1 is set.
 * getEthernetReport writes the same byte layout that procesEthernetMessage reads.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.BusCommands;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class AudSource extends TTDevice {
    public byte mParam;
    public boolean mZoneControlled = false;
    boolean mTimed = true;
    /**
     * Addresses of the zones using this source. AddZone, RemoveZone and getEthernetReport lock on
     * the vector itself while using it.
     */
    Vector ZonesInUse = new Vector();
    /**
     * Two lines of display text, empty by default and reset to empty when the source stops itself.
     */
    String Line1 = "";
    String Line2 = "";
    byte TestLine = 0;

    public AudSource(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(dname, new TTAddress(cen, TTDevs.AUDSOURCE, dnbr));
        mParam = param;
        setError((byte) 0);
        setState((byte) -1); //default -> unknown.
        mZoneControlled = cont;
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // A true result from transferDoToOtherCentralUnit ends handling here.
        if (transferDoToOtherCentralUnit(command, action, level, option, data)) {
            return true;
        }
        switch (command) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
                // Actions outside the listed values, and commands other than 1, 2, 5, 7 and 255,
                // do nothing, yet true is always returned.
                switch (action) {
                    case Actions.AUDIOSRC_ADD_ZONE:
                        AddZone(data);
                        break;
                    case Actions.AUDIOSRC_REMOVE_ZONE:
                        RemoveZone(data);
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        // Actions 18 to 27 become bus codes 15 to 24, so action 20 gives 17. Every
                        // source action also registers the zone address carried in data.
                        SendRS232AudioSrcMsg((byte) (15 + (action - 18)));
                        AddZone(data);
                        break;
                    case 53:
                        SendRS232AudioSrcMsg((byte) 1);
                        AddZone(data);
                        break;
                    case 58:
                        SendRS232AudioSrcMsg((byte) 2);
                        AddZone(data);
                        break;
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                        // Actions 78 to 87 become bus codes 5 to 14, so action 80 gives 7.
                        SendRS232AudioSrcMsg((byte) (5 + (action - 78)));
                        AddZone(data);
                        break;
                    case 88:
                        SendRS232AudioSrcMsg((byte) 3);
                        AddZone(data);
                        break;
                    case 89:
                        SendRS232AudioSrcMsg((byte) 4);
                        AddZone(data);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void SendRS232AudioSrcMsg(byte audAct) {
        // The second byte is 128 + mParam - 1, cast to byte: mParam 1 gives 128, which is stored
        // as -128.
        sendMessage(BusCommands.AudioFunction, (byte) 0, new byte[]{-1, (byte) (128 + this.mParam - 1), audAct});
    }

    /**
     * The zone address is read from data starting at offset 0. Null data is ignored.
     */
    protected void AddZone(byte[] data) {
        if (data != null)
            AddZone(new TTAddress(data, 0));
    }


    /**
     * Returns true only when the address was not yet present; procesEthernetMessage uses this to
     * decide whether to refresh. Duplicate detection relies on TTAddress equality through
     * contains.
     */
    protected boolean AddZone(TTAddress adr) {
        synchronized (ZonesInUse) {
            if (!ZonesInUse.contains(adr)) {
                ZonesInUse.addElement(adr);
                return true;
            }
        }
        return false;
    }


    protected void RemoveZone(byte[] data) {
        if (data != null)
            RemoveZone(new TTAddress(data, 0));
    }


    protected void RemoveZone(TTAddress adr) {
        if (adr == null) {
            return;
        }
        synchronized (ZonesInUse) {
            // An empty list returns before CheckSource, so removing from an already idle source
            // does not stop it a second time.
            if (ZonesInUse.isEmpty()) {
                return;
            }
            if (ZonesInUse.contains(adr)) {
                ZonesInUse.remove(adr);
            }
            // CheckSource runs even when the address was not in the list, so any removal request
            // can stop a source left with no zones.
            CheckSource();
        }
    }


    protected void CheckSource() {
        // Only a source that is not zone controlled stops itself when its last zone leaves. The
        // text lines are cleared without notifying parents.
        if ((ZonesInUse.isEmpty()) && (!this.mZoneControlled)) {
            deviceDo(255, Actions.AUDIOSRC_STOP, (byte) -1);
            this.Line1 = "";
            this.Line2 = "";
        }
    }


    public void SetSourceInfo(byte[] msgdata) {
        try//don't crash server
        {
            //remove last part which are 0x00
            int teller = msgdata.length - 1;
            while (msgdata[teller] == 0x00) {
                teller--;
            }
            teller++;

            // teller ends one past the last non-zero byte, so teller - 2 is the text length. The
            // bytes are decoded with the platform default charset.
            byte[] strdata = new byte[teller - 2];
            System.arraycopy(msgdata, 2, strdata, 0, teller - 2);
            if (SetSourceInfo(msgdata[1], new String(strdata)))
                this.updateParents((short) 1);
        } catch (Exception e) {
        }
    }


    /**
     * Parents are notified only when the text actually changes.
     */
    public void SetLineInfo(byte lineNr, String info) {
        if (SetSourceInfo(lineNr, info))
            this.updateParents((short) 1);
    }

    void clearFeedback() {
        SetSourceInfo((byte) 1, null);
        SetSourceInfo((byte) 2, null);
    }


    /**
     * Returns true only when the text changes. Null is stored as "", and line numbers other than 1
     * and 2 are ignored.
     */
    private boolean SetSourceInfo(byte lineNr, String info) {
        if (info == null)
            info = "";
        if (lineNr == 1) {
            if ((Line1 == null) || (!Line1.equals(info))) {
                Line1 = info;
                return true;
            }
        } else if (lineNr == 2) {
            if ((Line2 == null) || (!Line2.equals(info))) {
                Line2 = info;
                return true;
            }
        }
        return false;
    }

    /**
     * Lines are cut to maxLineLength characters, and any other line number yields "??".
     */
    public String getLineUni100(int Linenr, int maxLineLength) {
        if (Linenr == 1)
            return GetTextAsUni100(Line1, maxLineLength);
        else if (Linenr == 2)
            return GetTextAsUni100(Line2, maxLineLength);
        else
            return "??";
    }


    private String GetTextAsUni100(String text, int maxLineLength) {

        if (text == null)
            return "";
        if (text.length() > maxLineLength)
            return text.substring(0, maxLineLength);
        else
            return text;
    }


    @Override
    public void updateParents(short Set) {
        // Each zone using this source is looked up and refreshed with the same flags. A zone that
        // fails is logged and skipped, so the remaining zones still update.
        for (int i = 0; i < ZonesInUse.size(); i++) {
            try {
                TTAddress zoneAdr = (TTAddress) ZonesInUse.get(i);
                TDSMain.cu.getDevice(zoneAdr).updateParents(Set);
            } catch (Exception e) {
                TDSMain.cu.log.warn("Error while updating source info");
            }
        }
        // Bit 1 also reports to the central units. procesEthernetMessage passes 128, so text
        // received from another unit reaches the zones without being reported back out.
        if ((Set & 1) == 1)
            updateCentralUnits();
    }


    @Override
    protected void updateCentralUnits() {
        // Only the central unit that owns this address reports it, and it reports to every known
        // central unit.
        if (this.adr.centrale == TDSMain.cu.getCpu()) {
            for (Centrale c : TDSMain.cu.getCentralUnits()) {
                c.report(adr);
            }
        }
    }

    @Override
    public byte[] getEthernetReport() {
        try {
            byte[] line1 = utf8Max255(this.getLineUni100(1, 100));
            byte[] line2 = utf8Max255(this.getLineUni100(2, 100));
            byte[] data;
            // The zone list stays locked while counting and copying, so the count and the
            // addresses come from the same moment.
            synchronized (ZonesInUse) {
                data = new byte[line1.length + line2.length + 2 + (ZonesInUse.size() * 3) + 1];
                int max = ZonesInUse.size();
                if (max > 250)
                    max = 250;
                data[0] = (byte) max;
                int teller = 1;
                for (int i = 0; i < max; i++) {
                    System.arraycopy(((TTAddress) ZonesInUse.get(i)).getAddresBytes(), 0, data, teller, 3);
                    teller += 3;
                }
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
            return null;
        } catch (Exception ee) {
            TDSMain.cu.log.warn("Exception while getting ethernet report for audio source: " + adr.getLogString());
            return null;
        }
    }

    /**
     * Drops one trailing character at a time until the UTF-8 form fits in 255 bytes. When the last
     * two characters form a surrogate pair, both are dropped together, so no half pair is encoded.
     */
    static byte[] utf8Max255(String s) throws UnsupportedEncodingException {
        byte[] b = s.getBytes("UTF-8");
        while (b.length > 255) {
            int n = s.length() - 1;
            if (n > 0 && Character.isHighSurrogate(s.charAt(n - 1)))
                n--;
            s = s.substring(0, n);
            b = s.getBytes("UTF-8");
        }
        return b;
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        short toupdate = 0;
        if (start < 0 || start >= buff.length)
            return buff.length;
        // The count is read as unsigned, so counts above 127 are not negative.
        int adrCount = buff[start] & 0xFF;
        start++;
        for (int i = 0; i < adrCount; i++) {
            if (buff.length - start < 3)
                return buff.length;
            TTAddress adr = new TTAddress(buff, start);
            if (AddZone(adr))
                toupdate = 128;
            start += 3;
        }
        if (start >= buff.length)
            return buff.length;
        int length1 = buff[start] & 0xFF;
        start++;
        if (length1 > buff.length - start)
            return buff.length;
        String l1 = new String(buff, start, length1, StandardCharsets.UTF_8);
        if (SetSourceInfo((byte) 1, l1))
            toupdate = 128;
        start += length1;
        if (start >= buff.length)
            return buff.length;
        int length2 = buff[start] & 0xFF;
        start++;
        if (length2 > buff.length - start)
            return buff.length;
        String l2 = new String(buff, start, length2, StandardCharsets.UTF_8);
        if (SetSourceInfo((byte) 2, l2))
            toupdate = 128;
        start += length2;
        if (toupdate != 0)
            this.updateParents(toupdate);
        return start;
    }
}
