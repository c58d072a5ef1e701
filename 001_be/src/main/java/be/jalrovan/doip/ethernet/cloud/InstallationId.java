/*
 * Wraps a cloud installation number so it can be written as JSON; writeFieldsToJson emits it as a
 * single long field named installationID.
 */
package be.jalrovan.doip.ethernet.cloud;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class InstallationId extends JSonWritable {
	long mInstallationId;
	public InstallationId(long cloudId) {
		mInstallationId = cloudId;
	}
	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
		writeJSonLongField(jg, "installationID", mInstallationId);
	}

}
