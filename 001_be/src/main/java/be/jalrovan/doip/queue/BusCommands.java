/*
 * Command codes for the TDS bus, one byte each, held as interface constants that are implicitly
 * public static final; since each is a cast of a literal, each is a compile-time constant usable
 * as a switch case label.
 */
package be.jalrovan.doip.queue;

public interface BusCommands {
    byte Report = (byte) 0x0;
    byte SwitchPulse = (byte) 0x01;
    byte SwitchPressed = (byte) 0x02;
    byte SwitchReleased = (byte) 0x03;
    byte SetLedStatus = (byte) 0x04;
    /**
     * SetLedStatus and SyncOutputStatus share 0x04, so one switch cannot list both as case labels,
     * and a received 0x04 alone does not tell them apart.
     */
    byte SyncOutputStatus = (byte)0x04;
    byte Ready = (byte) 0x05;
    byte Acknowledge = (byte) 0x06;
    byte AcknowledgeBAD = (byte) 0x07;
    byte LocalMoodStored = (byte) 0x08;
    byte SwicthVeryLongPressed = (byte) 0x09;
    byte BuzzerActivate = (byte) 0x0A;//$0A
    byte Programm = (byte) 0x0B;//$0B 11
    byte StatusKeys = (byte) 0x0C;//$0C
    byte TeletouchCode = (byte) 0x0D;
    //$0E  14
    byte AudioFunction = (byte) 0x0E;//$0E
    byte LCDString = (byte) 0x0F;//$0F 15
    /**
     * LCDString and AnalogInputChange share 0x0F, with the same effect as the 0x04 pair above.
     */
    byte AnalogInputChange = (byte) 0x0F;
    byte RelaySet = (byte) 0x10;//$10 16
    byte MotorSet = (byte) 0x11;// $11 17
    byte NotebookCom = (byte) 0x12; //$12  18
    byte FunctionSet = (byte) 0x13;//$13 19
    byte DimmerSet = (byte) 0x14;//$14, //=20
    byte DimManual = (byte) 0x15;//$15 21
    byte SensTarget = (byte) 0x16;//$16 22
    byte SensSetting = (byte) 0x17;//$17 23
    byte SYSTEM = (byte) 0x18;//$18  24
    byte DispData = (byte) 0x19;//$19  25
    byte PageSet = (byte) 0x1A; //   $1A
    byte AnalogTotal = (byte) 0x1B;
    byte RegisterState = (byte) 0x1c;
    byte Dali2SetCommand = (byte)0x1D;        //29
    byte LongMsg = (byte) 0x1f;       //31
    byte CLKReport = (byte) 0x20;//$20
    byte CLKSet = (byte) 0x21; //$21
    byte CHARTReport = (byte) 0x22;
    byte FanSet = (byte) 0x23;
    byte InterfaeLog = (byte) 0x24;
    /**
     * Values from 0x80 up do not fit a signed byte, so the cast wraps them: 0x86 is stored as -122
     * and 0xf0 as -16, and an int read from a stream must be masked with 0xFF before comparing.
     */
    byte ProgrammMem = (byte) 0x86;
    byte DispReport = (byte) 0x87;//$87
    byte ErrorReport = (byte) 0x88;//$88
    byte BootLoader = (byte) 0x89;//$89
    byte AttachDevice = (byte) 0x90;
    byte ExtraReport = (byte) 0x8A;
    byte Prosoft = (byte) 0x8B;
    byte REQUEST_RESPONSE = (byte) 0x8C;

    byte EndOfTransmission = (byte) 0xf0;//$f0
    byte GuiCommand = (byte) 0xf1;
    byte ExtReport = (byte) 0xf2;
    byte OpusCommand = (byte) 0xf3;
    byte UpgradeApp = (byte) 0xf4;

}
