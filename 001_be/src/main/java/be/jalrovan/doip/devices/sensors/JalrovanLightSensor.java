/*
 * Light sensor type that passes every constructor argument straight to LichtSensor and adds no
 * behaviour of its own.
 */
package be.jalrovan.doip.devices.sensors;

public class JalrovanLightSensor extends LichtSensor
{
    public JalrovanLightSensor( byte cen, String dname, short dnbr,byte type,byte chartIndex  )
    {
        super( cen, dname, dnbr, type, chartIndex );
    }



}
