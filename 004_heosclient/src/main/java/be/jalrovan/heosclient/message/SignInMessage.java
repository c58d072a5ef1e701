/*
 * Builds the system sign-in message carrying the username under UN and the password under PW, as
 * passed in.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.SystemCommand;

public class SignInMessage extends SystemMessage implements be.jalrovan.audiointerface.message.SignInMessage {

	public SignInMessage(String username, String password) {
		super(SystemCommand.SIGN_IN);
		set(HeosParameter.UN, username);
		set(HeosParameter.PW, password);
	}

}
