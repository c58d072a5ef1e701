/*
 * Collects the climate outputs of one sensor and forwards settings, function sets and stop to each
 * of them in insertion order. State queries return true as soon as one output matches. The
 * capability queries count only outputs that report themselves as controlled. getAction builds a
 * status byte from the first output that can serve the requested side.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.ArrayList;

public class HVACOutputList {

    /**
     * Holds only HVACOutput objects, because addOutput is the only way in and it drops null.
     */
    private ArrayList mOutputs = new ArrayList();

    public void addOutput(HVACOutput output){

        if (output != null){
            mOutputs.add(output);
        }
    }

    /**
     * A function to add a function set to the outputs
     * @param fs the function set
     * @param type the type of click event
     */
    protected boolean addFncSet(TTFncSet fs, char type){

        // Returns true even when the list is empty.
        for (int t = 0; t < this.mOutputs.size(); t++ ){
            HVACOutput obj = (HVACOutput)this.mOutputs.get(t);
            obj.addFncSet(fs, type);
        }

        return true;
    }

    public void setError (){

    }

    public boolean isMultiSpeed(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);

            if (out.isMultiSpeed()){
                return true;
            }
        }

        return false;
    }

    /**
     * Update all heating/cooling settings.
     */
    public void updateSettings(boolean force, byte error, byte mode, byte speedMode, int dif){

        // Each output receives the same values and recalculates on its own.
        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);

            out.updateSettings(force, error, mode, speedMode, dif);
        }
    }


    public boolean outputActive(boolean isHeatingOutput){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.outputActive(isHeatingOutput)){
                return true;
            }
        }

        return false;
    }

    /**
     * Heating puts the speed state in the low bits with 0x08, so speed 2 gives 0x0A. Cooling
     * shifts it into the high nibble with 0x80, so speed 2 gives 0xA0. If no output matches, or
     * the list is empty, the result is 0x08.
     */
    public byte getAction(boolean isHeatingAction){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);

            if(isHeatingAction){
                if (out.hasHeating()){
                    return (byte)(0x08 | out.getSpeedOutputState(true));
                }
            }
            else{
                if (out.hasCooling()){
                    return (byte)(0x80 | (out.getSpeedOutputState(false) << 4));
                }
            }
        }

        return (byte)0x08;

    }


    public boolean isControlled(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.isControlled()) return true;
        }

        return false;
    }


    /**
     * Outputs that are not controlled are ignored even if they can cool. The same rule applies to
     * heating, dry and ventilation.
     */
    public boolean hasCooling(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.isControlled() && out.hasCooling()) return true;
        }

        return false;

    }

    public boolean hasHeating(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.isControlled() && out.hasHeating()) return true;
        }

        return false;

    }

    public boolean hasDry(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.isControlled() && out.hasDry()) return true;
        }

        return false;

    }

    public boolean hasVentilation(){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput out = (HVACOutput)mOutputs.get(i);
            if (out.isControlled() && out.hasVentilation()) return true;
        }

        return false;

    }

    public void stop(){
        for(int i = 0; i < mOutputs.size(); i++){
            HVACOutput output = (HVACOutput)mOutputs.get(i);
            output.stop();
        }
    }

    public boolean speedSupported(byte speedMode){

        for (int i = 0; i < mOutputs.size(); i++){
            HVACOutput output = (HVACOutput) mOutputs.get(i);

            if (output.speedSupported(speedMode)){
                return true;
            }
        }
        return false;

    }
}
