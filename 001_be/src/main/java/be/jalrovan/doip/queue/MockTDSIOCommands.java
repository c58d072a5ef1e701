/*
 * Overrides stream setup, beep and doCmd with empty bodies, so these calls do nothing.
 */
package be.jalrovan.doip.queue;

public class MockTDSIOCommands extends  TDSIOCommands{
    @Override
    protected void setupStream(){

    }

    @Override
    public void beep(int milliSecTmo) {}


    @Override
    public void doCmd(String scmd){

    }
}
