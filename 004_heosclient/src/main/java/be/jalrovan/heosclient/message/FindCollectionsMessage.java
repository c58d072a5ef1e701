/*
 * Builds a BROWSE message scoped to one source by its SID; it is the base of the collection,
 * sub-collection and track lookups.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.BrowseCommand;
import be.jalrovan.heosclient.protocol.HeosParameter;

public class FindCollectionsMessage extends BrowseMessage implements be.jalrovan.audiointerface.message.FindCollectionsMessage {

	public FindCollectionsMessage(int sourceID) {
		super(BrowseCommand.BROWSE);
		set(HeosParameter.SID, sourceID);
	}

	/**
	 * Unboxes the SID stored by the constructor; a non-Integer value there would throw
	 * ClassCastException.
	 */
	public int getSourceID() {
		return (Integer) getHeosParameters().get(HeosParameter.SID);
	}
}
