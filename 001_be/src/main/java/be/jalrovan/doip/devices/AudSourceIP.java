/*
 * Audio source variant that sends each supported action code unchanged in its message, and tracks
 * the last preset, 0 to 9, for stepping to the next or previous one. Zone handling follows
 * AudSource, and CheckSource still issues action 58 when no zone is left but keeps the text lines.
 */
package be.jalrovan.doip.devices;

public class AudSourceIP extends AudSource {
    private int mLastPreset = 0;

    public AudSourceIP(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(cen, dname, dnbr, param, cont);
    }

    @Override
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        if (TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data)) {
            return true;
        }
        switch (cmd) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
                switch (act) {
                    case (byte) -7:
                        AddZone(data);
                        return true;
                    case (byte) -6:
                        RemoveZone(data);
                        return true;
                    case (byte) 18:
                    case (byte) 19:
                    case (byte) 20:
                    case (byte) 21:
                    case (byte) 22:
                    case (byte) 23:
                    case (byte) 24:
                    case (byte) 25:
                    case (byte) 26:
                    case (byte) 27:
                    case (byte) 53:
                    case (byte) 58:
                    case (byte) 78:
                    case (byte) 79:
                    case (byte) 80:
                    case (byte) 81:
                    case (byte) 82:
                    case (byte) 83:
                    case (byte) 84:
                    case (byte) 85:
                    case (byte) 86:
                    case (byte) 87:
                    case (byte) 88:
                    case (byte) 89:
                        // The action byte itself is sent, with no mapping table as in AudSource.
                        SendIPAudioSrcMsg(act);
                        AddZone(data);
                        return true;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    private void SendIPAudioSrcMsg(byte audAct) {
        // The first byte is -128 and mParam is sent as is, where AudSource sends -1 and 128 plus
        // mParam minus one.
        SendMsg((byte) 14, (byte) 0, new byte[]{Byte.MIN_VALUE, this.mParam, audAct});
    }

    public void SetLastPreset(int preset) {
        // Preset 10 is stored as 0; values outside 0 to 9 are ignored and leave the last preset
        // unchanged.
        if (preset == 10) {
            preset = 0;
        }
        if (preset <= 9 && preset >= 0) {
            this.mLastPreset = preset;
        }
    }

    public int GetNextPreset() {
        // Not wrapped: a last preset of 9 gives 10.
        return this.mLastPreset + 1;
    }

    public int GetPreviousPreset() {
        // Steps down when above 1; from 1 it gives 10 and from 0 it gives 9.
        if (this.mLastPreset > 1) {
            return this.mLastPreset - 1;
        }
        return this.mLastPreset + 9;
    }

    @Override
    protected void CheckSource() {
        if (this.ZonesInUse.isEmpty() && !this.mZoneControlled) {
            Do(255, (byte) 58, (byte) -1);
        }
    }
}
