/*
 * Turns an interface type code and a bus address into the matching Interface object.
 * createInterface holds the whole mapping: some related codes share one class, Ethernet-based
 * types get their address rebuilt on the Ethernet bus, a code with no case of its own gets a plain
 * Interface, and one code yields null. createRunTimeInterfaceForAddress covers addresses with no
 * configured type by reading the TDS number the bus has recorded for that address and turning it
 * into a type through getInterfaceTypeForTDS. Addresses on another central unit are logged and get
 * a type-0 interface.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.airco.AircoInterface;
import be.jalrovan.doip.airco.TDS15200;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.interfaces.interfacetypes.audio.AudioInterface;
import be.jalrovan.doip.interfaces.interfacetypes.audio.IR_Cookie_AV;
import be.jalrovan.doip.interfaces.interfacetypes.aurus.TDS12022;
import be.jalrovan.doip.interfaces.interfacetypes.aurus.TDS12032;
import be.jalrovan.doip.interfaces.interfacetypes.aurus.TDS12064;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS10009DIM;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS10010DIM;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS10012DIM;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS12150;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13603;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13608;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13609;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13610;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13611;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13620;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13621;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13632;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13634;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13642;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.TDS13644;
import be.jalrovan.doip.interfaces.interfacetypes.hvac.AirzoneInterface;
import be.jalrovan.doip.interfaces.interfacetypes.hvac.IR_Cookie_HVAC;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12117;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12134;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12135;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12301;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12311;
import be.jalrovan.doip.interfaces.interfacetypes.input.TDS12340;
import be.jalrovan.doip.interfaces.interfacetypes.motor.TDS13524;
import be.jalrovan.doip.interfaces.interfacetypes.motor.TDS13525;
import be.jalrovan.doip.interfaces.interfacetypes.motor.TDS13526;
import be.jalrovan.doip.interfaces.interfacetypes.opus.OpusInterface;
import be.jalrovan.doip.interfaces.interfacetypes.relay.TDS13504;
import be.jalrovan.doip.interfaces.interfacetypes.relay.TDS13510;
import be.jalrovan.doip.interfaces.interfacetypes.relay.TDS13511;
import be.jalrovan.doip.interfaces.interfacetypes.relay.TDS13512;
import be.jalrovan.javahelperclasses.UByte;

/**
 * Only static methods are used; no instance holds state.
 */
public class InterfaceFactory
{
  private InterfaceFactory()
  {
    // Throwing rather than returning makes even reflective construction fail.
    throw new IllegalAccessError("Utility class");
  }

  /**
   * Codes without a case get a plain Interface of that type, and code 261 returns null, so a
   * caller can receive null.
   */
  public static Interface createInterface(short interfaceType, String name, BusAddress busAddress)
  {
    Interface interf = null;

    switch (interfaceType)
    {
      // These codes share AudioInterface, which receives the type code to tell them apart.
      case Interfaces.MRX:
      case Interfaces.RC5ESI:
      case Interfaces.BEO:
      case Interfaces.BOSE:
      case Interfaces.LEARNABLE:
      case Interfaces.XANTECH:
      case Interfaces.LIFESTYLE:
      case Interfaces.LIFESTYLE2:
      case Interfaces.RS232:
        interf = new AudioInterface(interfaceType, name, busAddress);
        break;

      case Interfaces.AIRZONE:
        interf = new AirzoneInterface(name, busAddress);
        break;
      case Interfaces.DAIKIN:
      case Interfaces.MITSUBISHI:
        // Ethernet-based types get an address rebuilt on the Ethernet bus, while bus-based types
        // keep busAddress unchanged.
        interf = new AircoInterface(interfaceType, name, CreateEhternetBusAddress(busAddress));
        break;

      case Interfaces.AURUS_OLED: interf = new TDS12022(name, busAddress);
        break;
      case Interfaces.TDS12064: interf = new TDS12064(name, busAddress);
        break;
      case Interfaces.IR_COOKIE_HVAC: interf = new IR_Cookie_HVAC(name, busAddress);
        break;
      case Interfaces.IR_COOKIE_AV: interf = new IR_Cookie_AV(name, busAddress);
        break;
      case Interfaces.AURUS_OLED_PLUS: interf = new TDS12032(name, busAddress);
        break;
      case Interfaces.TDS12117: interf = new TDS12117(name, busAddress);
        break;
      case Interfaces.TDS12150: interf = new TDS12150(name, busAddress);
        break;
      case Interfaces.TDS10009_DIM_1TO4: interf = new TDS10009DIM(name, busAddress);
        break;
      case Interfaces.TDS10010_DIM: interf = new TDS10010DIM(name, busAddress);
        break;
      case Interfaces.TDS13510: interf = new TDS13510(name, busAddress);
        break;
      case Interfaces.TDS13511: interf = new TDS13511(name, busAddress);
        break;
      case Interfaces.TDS13512: interf = new TDS13512(name, busAddress);
        break;
      case Interfaces.TDS13634: interf = new TDS13634(name, busAddress);
        break;
      case Interfaces.TDS13644: interf = new TDS13644(name, busAddress);
        break;
      case Interfaces.TDS13632: interf = new TDS13632(name, busAddress);
        break;
      case Interfaces.TDS13642: interf = new TDS13642(name, busAddress);
        break;
      case Interfaces.TDS13504: interf = new TDS13504(name, busAddress);
        break;
      // Some types are matched by numeric literal rather than by an Interfaces constant.
      case 201: interf = new TDS13524(name, busAddress);
        break;
      case 202: interf = new TDS13525(name, busAddress);
        break;
      case Interfaces.TDS13609: interf = new TDS13609(name, busAddress);
        break;
      case Interfaces.TDS13526: interf = new TDS13526(name, busAddress);
        break;
      case Interfaces.TDS12301: interf = new TDS12301(name, busAddress);
        break;
      case 220: interf = new TDS12134(name, busAddress);
        break;
      case 221: interf = new TDS12135(name, busAddress);
        break;
      case Interfaces.TDS13621: interf = new TDS13621(name, busAddress);
        break;
      case Interfaces.AUDIO_IP:
        interf = new AudioInterfaceIP(interfaceType, name, CreateEhternetBusAddress(busAddress));
        break;
      case Interfaces.TDS13620: interf = new TDS13620(name, busAddress);
        break;
      case Interfaces.TDS13610: interf = new TDS13610(name, busAddress);
        break;
      case Interfaces.TDS13608: interf = new TDS13608(name, busAddress);
        break;
      case Interfaces.TDS10012_DIM_1TO8: interf = new TDS10012DIM(name, busAddress);
        break;
      case Interfaces.TDS13603: interf = new TDS13603(name, busAddress);
        break;
      case Interfaces.TDS15200:
        interf = new TDS15200(interfaceType, name, CreateEhternetBusAddress(busAddress));
        break;
      case Interfaces.TDS12311: interf = new TDS12311(name, busAddress);
        break;
      case Interfaces.TDS13611: interf = new TDS13611(name, busAddress);
        break;
      case Interfaces.TDS12070: interf = new OpusInterface(name, busAddress);
        break;
      case 261: interf = null;
        break;
      case Interfaces.TDS12340: interf = new TDS12340(name, busAddress);
        break;
      default:
        interf = new Interface(interfaceType, name, busAddress);
    }
    return interf;
  }

  /**
   * Used for an address without a configured type; the interface is named by the address string.
   */
  public static Interface createRunTimeInterfaceForAddress(BusAddress busAddress)
  {
    // Make sure we work only with the same central unit
    if (busAddress.mCentrale != TDSMain.cu.getCpu())
    {
      TDSMain.cu.log.error("Can't create run time interface for other central unit");
      // Type 0 goes through createInterface like any other code.
      return InterfaceFactory.createInterface((short) 0, busAddress.toString(), busAddress);
    }

    // Look up the TDS number of the interface at this address
    int tds = UByte.BytesToShort(TDSMain.cu.busses[busAddress.bus].getInterfaceInfo(busAddress.address).tdsHigh,
            TDSMain.cu.busses[busAddress.bus].getInterfaceInfo(busAddress.address).tdsLow);

    // Create interface
    return InterfaceFactory.createInterface(getInterfaceTypeForTDS(tds), busAddress.toString(), busAddress);
  }

  /**
   * Keeps the address and central unit but replaces the bus with ETHERNET_BUS.
   */
  private static EthernetBusAddress CreateEhternetBusAddress(BusAddress busAddress)
  {
    return new EthernetBusAddress((byte) BusAddress.ETHERNET_BUS, busAddress.address, busAddress.mCentrale);
  }

  /**
   * Only TDS number 14065 has a mapping, to 0x003C; every other number yields 0.
   */
  private static short getInterfaceTypeForTDS(int tds)
  {
    short interfaceType = 0;
    
    switch(tds)
    {
      case 14065:
        interfaceType = 0x003C;
        break;
    }
    return interfaceType;
  }
}
