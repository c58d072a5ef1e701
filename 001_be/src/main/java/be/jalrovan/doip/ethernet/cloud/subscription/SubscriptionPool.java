/*
 * Shared cache that hands out one subscription object per function value and per device address.
 * getFunctionSubscription and getDeviceSubscription create an entry on first request and return
 * that same object on every later request. Function subscriptions sit in a list indexed by the
 * converted function byte. Device subscriptions sit in three levels: a list indexed by central
 * unit, then a list indexed by function, then a TreeMap keyed by device number. Lists grow on
 * demand through ensureSize, and getInstance creates the single pool lazily.
 */
package be.jalrovan.doip.ethernet.cloud.subscription;

import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({"rawtypes", "unchecked", "static-access"})
public class SubscriptionPool
{
  private static SubscriptionPool instance;
  // Slot i holds the FunctionSubscription for function index i, or null until it is first
  // requested.
  private ArrayList functionSubscriptionList = new ArrayList(10);
  // Each slot holds an ArrayList for one central unit, whose slots hold a TreeMap from Short
  // device number to DeviceSubscription.
  private ArrayList deviceSubscriptionList = new ArrayList(1);

  private SubscriptionPool()
  {
  }

  public FunctionSubscription getFunctionSubscription(byte function)
  {
    // The index comes from UByte.ByteToShort and must be non-negative, or the list calls below
    // throw.
    int functionPosition = UByte.ByteToShort(function);

    // The entry is created when the list is too short or the slot is still null. For example, with
    // size 10 and index 12, ensureSize pads the list to 13 entries before slot 12 is set.
    if ((functionSubscriptionList.size() <= functionPosition) ||
      (functionSubscriptionList.get(functionPosition) == null))
    {
      ensureSize(functionSubscriptionList, functionPosition + 1);
      functionSubscriptionList.set(functionPosition, new FunctionSubscription(function));
    }

    return (FunctionSubscription)functionSubscriptionList.get(functionPosition);
  }

  public DeviceSubscription getDeviceSubscription(byte centralUnit, byte function, short deviceNumber)
  {
    int centralUnitPosition = UByte.ByteToShort(centralUnit);
    int functionPosition = UByte.ByteToShort(function);

    if ((deviceSubscriptionList.size() <= centralUnitPosition) ||
      (deviceSubscriptionList.get(centralUnitPosition) == null))
    {
      ensureSize(deviceSubscriptionList, centralUnitPosition + 1);
      deviceSubscriptionList.set(centralUnitPosition, new ArrayList(10));
    }

    ArrayList functionList = (ArrayList)deviceSubscriptionList.get(centralUnitPosition);

    // The same grow-then-fill step as at the central-unit level, applied to the function level
    // inside that unit.
    if ((functionList.size() <= functionPosition) ||
      (functionList.get(functionPosition) == null))
    {
      ensureSize(functionList, functionPosition + 1);
      functionList.set(functionPosition, new TreeMap());
    }

    Map deviceSet = (TreeMap)functionList.get(functionPosition);

    // The key is boxed as a Short, the same type used by put below, so equal device numbers find
    // the same entry.
    DeviceSubscription deviceSubscription = (DeviceSubscription) deviceSet.get(new Short(deviceNumber));
    
    if (deviceSubscription == null)
    {
      deviceSubscription = new DeviceSubscription(centralUnit, function, deviceNumber);
      
      deviceSet.put(new Short(deviceNumber), deviceSubscription);
    }

    return deviceSubscription;
  }

  public DeviceSubscription getDeviceSubscription(byte centralUnit, byte function, byte deviceNumberFirstPart, byte deviceNumberSecondPart)
  {
    // The two bytes are combined by UByte.BytesToShort, and the call then takes the same path as
    // the short-number overload.
    short deviceNumber = UByte.BytesToShort(deviceNumberFirstPart, deviceNumberSecondPart);

    return getDeviceSubscription(centralUnit, function, deviceNumber);
  }

  public static SubscriptionPool getInstance()
  {
    // The pool is built on the first call, and every later call returns that same object.
    if (instance == null)
      instance = new SubscriptionPool();

    return instance;
  }

  // ensureCapacity only reserves room; the null-padding loop is what makes list.set legal, because
  // set throws for any index at or past size(). For example, size 3 and target 6 appends three
  // nulls.
  private static final void ensureSize(ArrayList list, int size) {
    list.ensureCapacity(size);
    while (list.size() < size) {
      list.add(null);
    }
  }
}
