/*
 * Builds a bus message whose data comes from the user table, keyed by command and user id, and
 * framed by the inherited CreateMsg(byte[]).
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.Interface;

public class TDSUserOutputMessage extends TDSOutputMessage {

    private short mID;

    public TDSUserOutputMessage(Interface intf, byte cmd, short id) {
        super(intf, cmd, (byte) 0);
        mID = id;
    }


    public byte[] CreateMsg() {
        return CreateMsg(TDSMain.cu.userTable.getMessageData(mCommand, mID));
    }
}
