package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.constants.Actions;

public abstract class ExtendedAudioSource extends AudSource {

    private int mLastPreset = 0;

    public ExtendedAudioSource(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(cen, dname, dnbr, param, cont);
    }


    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        if (transferDoToOtherCentralUnit(command, action, level, option, data)) {
            return true;
        }
        switch (command) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
                // The same action values that AudSource translates are handed to SendIPAudioSrcMsg
                // as they are, and the zone in data is then registered. Actions not listed do
                // nothing.
                switch (action) {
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
                    case 53:
                    case 58:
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
                    case 88:
                    case 89:
                        SendIPAudioSrcMsg(action);
                        AddZone(data);
                        break;
                    case Actions.AUDIOSRC_ADD_ZONE:
                        AddZone(data);
                        break;
                    case Actions.AUDIOSRC_REMOVE_ZONE:
                        RemoveZone(data);
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    protected abstract void SendIPAudioSrcMsg(byte audAct);

    public void SetLastPreset(int preset) {
        // Preset 10 is stored as 0. Any other value outside 0 to 9 is ignored, and the previous
        // preset is kept.
        if (preset == 10)
            preset = 0;
        if ((preset > 9) || (preset < 0)) {
            return;
        }
        this.mLastPreset = preset;
    }

    public int GetNextPreset() {
        // There is no wrap: a last preset of 9 gives 10.
        return this.mLastPreset + 1;
    }

    public int GetPreviousPreset() {
        // Last presets 2 to 9 step down by one; 1 gives 10 and 0 gives 9.
        if (this.mLastPreset > 1) {
            return this.mLastPreset - 1;
        }
        return this.mLastPreset + 9;
    }


    @Override
    protected void CheckSource() {
        if ((ZonesInUse.isEmpty()) && (!this.mZoneControlled)) {
            deviceDo(255, Actions.AUDIOSRC_STOP, (byte) -1);
            this.Line1 = "";
            this.Line2 = this.getName();
        }
    }
}
