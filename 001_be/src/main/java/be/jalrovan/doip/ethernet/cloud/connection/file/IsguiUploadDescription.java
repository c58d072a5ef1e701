/*
 * Describes one GUI configuration (prosoft id, name, TDS number and timestamp) and uploads it to
 * the cloud in two steps. First JSON metadata goes to a configuration URL, then the file bytes go
 * through putBinaryData to that configuration's data URL. Each request is sent while holding this
 * object's monitor and then waits up to 30 on the given LockObject for the reply listener. A
 * failed metadata step is logged and skips the data step. The same fields are written to and read
 * from JSON, so a description parsed from the server can be compared with a local one by timestamp
 * in evaluateUpdate.
 */
package be.jalrovan.doip.ethernet.cloud.connection.file;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.connection.HttpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.ethernet.cloud.exceptions.NoSuchDataFileException;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import be.jalrovan.doipsecprotocol.DoIPSec;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Object containing also metadata about an ISGUI. This extends the abstract base class for configuration data.
 */

public class IsguiUploadDescription extends FileUploadDescription {
	private static final String CONFIGURATION_ID_PROPERTY = "configurationID";
	private static final String NAME_PROPERTY = "name";
	private static final String TDS_NUMBER_PROPERTY = "tdsNumber";
	private static final String ID_IN_PROSOFT_PROPERTY = "idInProsoft";
	private static final String MODIFIED_TIMESTAMP_PROPERTY = "prosoftTimestamp";

	private int mIdInProsoft;
	private String mName;
	private long mTimeStamp;
	/**
	 * Stays the TDS number of a description built with the empty constructor until a tdsNumber
	 * field is read from JSON.
	 */
	private int mTdsNumber = 15000;

	private GuiFileReader guiFileReader;

	public IsguiUploadDescription() {
	}

	/**
	 * prosoftId is also the key for hashCode and equals.
	 */
	public IsguiUploadDescription(InputStream fileInputStream, String fileName, String displayName, int prosoftId, int tdsNumber, long timestamp) {
		super(fileInputStream, fileName);
		this.mName = displayName;
		this.mIdInProsoft = prosoftId;
		this.mTimeStamp = timestamp;
		this.mTdsNumber = tdsNumber;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public String getDisplayName() {
		return mName;
	}

	public int getProsoftId() {
		return mIdInProsoft;
	}

	public String toString() {
		return mName;
	}

	/**
	 * Hashing and equality depend only on the prosoft id, so two descriptions with the same id but
	 * different names or timestamps are equal.
	 */
	public int hashCode() {
		return mIdInProsoft;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof IsguiUploadDescription) {
			// Compares against the other object's hashCode, which for this class is its prosoft
			// id.
			return (mIdInProsoft == obj.hashCode());
		}
		return false;
	}

	@Override
	public URL getMetaDataUrl(byte httpMethod, String baseHostName) throws MalformedURLException {
		String url = null;
		// POST creates a new configuration, other methods address an existing one
		if (httpMethod == DoIPSec.HTTP.method_POST) {
			// With mDataId 42, a non-POST method addresses ".../configuration/42/".
			url = CloudData.getInstance().getUrlHostName(true, baseHostName) + "configuration/";
		} else {
			url = CloudData.getInstance().getUrlHostName(false, baseHostName) + "configuration/" + mDataId + "/";
		}
		return new URL(url);
	}

	@Override
	public URL getDataUrl(String baseHostName) throws MalformedURLException {
		// Always points at an existing id; with mDataId still 0 the URL is
		// ".../configuration/0/data/".
		String url = CloudData.getInstance().getUrlHostName(false, baseHostName) + "configuration/" + mDataId + "/data/";
		return new URL(url);
	}

	public void postConfiguration(HttpConnection httpConnection, String baseHostName, LockObject lockObject)
			throws CloudCryptoException, CloudNetworkException, MalformedURLException,
			IOException {
		// Creates the remote configuration, then uploads its bytes.
		sendConfiguration(DoIPSec.HTTP.method_POST, httpConnection, baseHostName, lockObject);
	}

	public void markForDelete(HttpConnection httpConnection, String baseHostName, LockObject lockObject)
			throws CloudCryptoException, CloudNetworkException, MalformedURLException,
			IOException {
		// Deletion sends only the metadata request; no data is uploaded.
		HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener("deleting isgui data", this, lockObject);
		// Holding this object's monitor while waiting stops another synchronized send on the same
		// description from interleaving.
		synchronized (this) {
			httpConnection.sendJsonHttpData(getMetaDataUrl(DoIPSec.HTTP.method_DELETE, baseHostName), DoIPSec.HTTP.method_DELETE, this, listener);
			lockObject.waitLock(30);
		}
		// A failed delete is logged, not thrown.
		if (!listener.getResult()) {
			TDSMain.cu.log.error("Error while deleting configuration " + this.mName + " from cloud (" + listener.getErrorMessage() + ")");
		}
	}

	public void evaluateUpdate(HttpConnection httpConnection, String baseHostName, LockObject lockObject, IsguiUploadDescription remoteDescription)
			throws CloudCryptoException, CloudNetworkException, MalformedURLException, IOException {
		// Only a strictly newer local timestamp triggers a PUT, so equal timestamps send nothing.
		// For example, remote 100 and local 120 sends an update.
		if (remoteDescription.mTimeStamp < mTimeStamp) {
			// Takes the remote id so the PUT and the data upload address the existing server
			// record.
			mDataId = remoteDescription.mDataId;
			sendConfiguration(DoIPSec.HTTP.method_PUT, httpConnection, baseHostName, lockObject);
		}
	}

	private void sendConfiguration(byte httpMethod, HttpConnection httpConnection, String baseHostName, LockObject lockObject)
			throws CloudCryptoException, CloudNetworkException, MalformedURLException, IOException {
		// One listener serves both requests, and its result is checked after each wait.
		HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener("sending isgui metadata", this, lockObject);
		synchronized (this) {
			httpConnection.sendJsonHttpData(getMetaDataUrl(httpMethod, baseHostName), httpMethod, this, listener);
			lockObject.waitLock(30);
		}
		if (!listener.getResult()) {
			TDSMain.cu.log.error("Error while sending configuration " + this.mName + " to cloud (Action = " + DoIPSec.HTTP.getHttpMethodAsString(httpMethod) + " (" + listener.getErrorMessage() + ")");
			return;
		}
		try {
			synchronized (this) {
				// getData runs before the upload call; a missing or unreadable stream ends this
				// step with only a log entry.
				httpConnection.putBinaryData(getDataUrl(baseHostName), getData(), listener);
				lockObject.waitLock(30);
			}
			if (!listener.getResult()) {
				TDSMain.cu.log.error("Error while sending configuration data for " + this.mName + " to cloud (Action = " + DoIPSec.HTTP.getHttpMethodAsString(httpMethod) + " (" + listener.getErrorMessage() + ")");
			}
		} catch (NoSuchDataFileException e) {
			TDSMain.cu.log.error(e.getMessage());
		}
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
		writeJSonLongField(jg, CONFIGURATION_ID_PROPERTY, mDataId); // document id on server
		writeJsonStringField(jg, NAME_PROPERTY, mName); // document name on server
		writeJSonIntField(jg, TDS_NUMBER_PROPERTY, mTdsNumber); // tds number
		// The installation id comes from the shared CloudData instance, not from the inherited
		// installationId field.
		CloudData.getInstance().writeInstallatationIdToJson(jg);
		writeJSonLongField(jg, MODIFIED_TIMESTAMP_PROPERTY, mTimeStamp); // date of last change
		writeJSonIntField(jg, ID_IN_PROSOFT_PROPERTY, mIdInProsoft); // id in prosoft
	}

	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
		// Unknown field names are ignored. If the next token has the wrong type, the numeric
		// readers store 0 and nextTextValue stores null.
		if (fieldName.equals(CONFIGURATION_ID_PROPERTY)) {
			mDataId = jp.nextLongValue(0);
		} else if (fieldName.equals(NAME_PROPERTY)) {
			mName = jp.nextTextValue();
		} else if (fieldName.equals(TDS_NUMBER_PROPERTY)) {
			mTdsNumber = jp.nextIntValue(0);
		} else if (fieldName.equals(MODIFIED_TIMESTAMP_PROPERTY)) {
			mTimeStamp = jp.nextLongValue(0);
		} else if (fieldName.equals(ID_IN_PROSOFT_PROPERTY)) {
			mIdInProsoft = jp.nextIntValue(0);
		}
	}
}
