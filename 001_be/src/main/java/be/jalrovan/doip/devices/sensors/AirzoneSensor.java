/*
 * Adapts the external thermostat sensor to a zone-based interface. Configuration tokens pick the
 * system and zone. Incoming setting, target and status bytes are decoded into the power, speed,
 * mode, target and action fields. Outward changes go out as separate target and setting bus
 * messages. Each process method returns early when the decoded value matches the stored one;
 * otherwise it recomputes through getTarget() where needed and notifies parents with change flag 2
 * (setting), 4 (target) or 8 (action).
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.BusCommands;

import java.util.StringTokenizer;

public class AirzoneSensor extends ExternalTempSensor {

    public AirzoneSensor(byte cen, String dname, short dnbr, byte type, byte index, byte chartIndex) {
        super(cen, dname, dnbr, type, index, chartIndex);
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        // Tokens are system, zone, then an optional maximum and minimum target. A maximum with no
        // following minimum makes nextToken throw NoSuchElementException.
        mSystem = (byte) Integer.parseInt(tok.nextToken());
        mZone = (short) Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) {
            setMaximumTargetTemperature(Short.parseShort(tok.nextToken()));
            setMinimumTargetTemperature(Short.parseShort(tok.nextToken()));
        }
    }

    @Override
    public boolean hasCooling() {
        return true;
    }

    @Override
    public boolean hasHeating() {
        return true;
    }

    @Override
    protected boolean isMultiSpeed() {
        return false;
    }

    @Override
    protected boolean UpdateExternalSettingOrTarget(int toUpdate) {
        boolean send = false;

        // Bit 4 of toUpdate sends the target and bit 2 sends the setting, so a value of 6 sends
        // both messages; the base class sends only the target for either bit.
        if ((toUpdate & 4) != 0) {
            sendMessage(BusCommands.SensTarget, mIndex);
            send = true;
        }

        if ((toUpdate & 2) != 0)
        {
            sendMessage(BusCommands.SensSetting, mIndex);
            send = true;
        }
        return send;
    }

    public void processSettingAIRZONE(byte data) {
        if (getSetting() == data) {
            return;
        }

        // Worked example: 0x91 gives power off (bit 7), speed code 97 (bits 4-6 equal 0x10) and
        // mode code 96 (low bits equal 1).
        if ((data & 0x80) != 0) {
            mPower = false;
        } else {
            mPower = true;
        }

        // Speed bit patterns other than 0x10, 0x20, 0x40 and 0x70 leave mSpeedMode unchanged.
        final int sp = (data & 0x70);
        if (sp == 0x70) {
            mSpeedMode = 89;
        } else if (sp == 0x10) {
            mSpeedMode = 97;
        } else if (sp == 0x20) {
            mSpeedMode = 98;
        } else if (sp == 0x40) {
            mSpeedMode = 99;
        }

        // A low value of 7 leaves mode at 0, which modeSupported rejects, so mMode is kept and a
        // warning is logged.
        int md = (data & 0x07);
        byte mode = 0;
        if (md == 0) {
            mode = 94;
        } else if (md == 1) {
            mode = 96;
        } else if (md == 2) {
            mode = 95;
        } else if (md == 3) {
            mode = 107;
        } else if (md == 4) {
            mode = 105;
        } else if (md == 5) {
            mode = 106;
        } else if (md == 6) {
            mode = 108;
        }

        if ((mMode == 94) && ((mode == 96 || mode == 95))) //default mode naar AUTO als in heat/cool werking zitten
        {
            mode = 94;
        }

        if (modeSupported(mode)) {
            mMode = mode;
        } else {
            TDSMain.cu.log.warn("Sensor: " + getName() + ", mode " + mode + ", not supported by this sensor");
        }
        getTarget();
        updateParents((short) 2);
    }

    public void processTargetAIRZONE(byte data) {
        short valTarget = 0;
        // convert the raw byte to the internal target scale
        valTarget = (short) (((data & 0xFF) + 466) * 5);

        // Worked example: raw 0x14 (20) gives (20 + 466) * 5 = 2430. The whole byte range maps to
        // 2330 through 3605, because the 0xFF mask keeps bytes above 0x7F from going negative. The
        // check is against mPrevTarget, so a byte equal to the last computed target is ignored.
        if (mPrevTarget == valTarget) {
            return;
        }

        mORTarget = valTarget;
        getTarget();
        updateParents((short) 4);
    }

    public void processStatusAIRZONE(byte data) {
        // Status bytes are stored raw; ExternalTempSensor.getAction() later masks them and adds
        // the heating/cooling bit.
        if (mPrevAction == data) {
            return;
        }

        mPrevAction = data;
        updateParents((short) 8);
    }
}
