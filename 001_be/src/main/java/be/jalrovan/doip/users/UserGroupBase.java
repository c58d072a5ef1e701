/*
 * Holds what users and groups have in common: a name, a local id, a cloud id and an ordered list
 * of access rules. The rules are rebuilt from NBT lines with processNbtLine and written back in
 * the same order with writeBaseToNbt. When a reader reports a tag, ProcessTag applies the first
 * rule that matches that reader. The object also syncs itself to the cloud as JSON: POST, PUT and
 * DELETE all pass through sendUserGroupBase, which waits on a shared lock for the reply.
 * Subclasses supply the URL path, the equality test that decides whether a PUT is needed, and the
 * full NBT output.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.classes.INbtReadable;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.connection.HttpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.exceptions.AccessRuleParseException;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import be.jalrovan.doipsecprotocol.DoIPSec;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class UserGroupBase extends JSonReadWritable implements INbtReadable {
    static String ID_IN_PROSOFT = "idInProsoft";

    private static String NAME = "name";
    /**
     * Id the cloud assigned to this entry; it is appended to the URL for every request except
     * POST.
     */
    protected long mIdInCloud;
    String mName;
    /**
     * Local id; UserTable uses it as the key of its tables and it is also the hash code.
     */
    protected short mIdInProsoft;

    /**
     * Access rules in the order they were read; order matters because GetAccessRule returns the
     * first one that matches a reader.
     */
    protected Vector mAccessRules = new Vector();

    public UserGroupBase() {
    }

    protected UserGroupBase(short id, String name) {
        this();
        mIdInProsoft = id;
        mName = name;
    }

    public short GetID() {
        return mIdInProsoft;
    }

    /**
     * Each '+' line starts a new rule, and every later line of another type (except 'o', which is
     * ignored) goes to the most recent rule. Lines that arrive before any '+' are dropped. A rule
     * that fails to parse is logged and kept in the list.
     */
    public void processNbtLine(char type, StringTokenizer toktok) {

        switch (type) {
            case 'o':
                break;
            case '+':
                AccessRule ar = new AccessRule(toktok);
                mAccessRules.add(ar);
                break;
            default:
                if (mAccessRules.size() != 0) {
                    AccessRule rule = (AccessRule) mAccessRules.lastElement();
                    try {
                        rule.processNbtLine(type, toktok);
                    } catch (AccessRuleParseException ex) {
                        TDSMain.cu.log.error("Error while reading user " + mName + ": ");
                    }
                }
                break;
        }
    }

    /**
     * Returns RESULT_ALLOWED or RESULT_DENIED, or the result of ProcessUnkownReader when no rule
     * covers this reader. UserTable reads that last result to decide whether to fall back to the
     * user's group.
     */
    public byte ProcessTag(Interface dev) {
        AccessRule ar = GetAccessRule(dev);
        if (ar == null) {
            return ProcessUnkownReader();
        }
        if (ar.hasAccess()) {
            dev.sendMessage((byte) 0x0F, (byte) 0x0A);

            /*
             * To tell everybody that an access was granted we perform the following action:
             * - check if there is a controlling button to the interface who read the RFID-card
             * - if so, activate the function connected to long-press of this button
             */
            Button b = (Button) dev.mButtons.get(new Byte((byte) 0));
            if (b != null) {
                TTFncSet fnc = b.getLong();
                if (fnc != null) {
                    TDSMain.cu.log.tds("A;" + b.getAddress().getLogString() + ";" + fnc.mOutp.getAddress().getLogString());
                    // Activated with 255 whenever access is granted, in addition to the rule's own
                    // user function below.
                    fnc.Activate(255);
                }
            }
            ar.activateUserFunction(this);

            return UserTable.RESULT_ALLOWED;
        }
        return UserTable.RESULT_DENIED;
    }

    /**
     * Hook for subclasses to return a different result when no rule matches the reader; by default
     * the tag is simply denied.
     */
    protected byte ProcessUnkownReader() {
        return UserTable.RESULT_DENIED;
    }

    private AccessRule GetAccessRule(Interface dev) {
        for (Object arObj : mAccessRules) {
            AccessRule ar = (AccessRule) arObj;
            if (ar.validForReader(dev)) {
                return ar;
            }
        }
        return null;
    }

    public abstract byte ChildType();

    /**
     * Uses the local id, so two entries with the same local id share a hash code.
     */
    public int hashCode() {
        return mIdInProsoft;
    }

    /**
     * compare an object with this one and register the changes if the object has changed.
     *
     * @param httpConnection
     * @param remoteGroupBase
     * @throws CloudCryptoException
     * @throws IOException
     * @throws CloudNetworkException
     */
    public void evaluateUpdate(HttpConnection httpConnection, String baseHostName, LockObject lock, UserGroupBase remoteGroupBase) throws CloudCryptoException, IOException, CloudNetworkException {
        // The cloud id is copied first so that the PUT URL built in getSyncUrl carries the remote
        // entry's id, not a stale local one.
        mIdInCloud = remoteGroupBase.mIdInCloud;
        if (!remoteGroupBase.isEqualTo(this)) {
            // Anything that is not exactly a User is cast to Group here.
            if (this.getClass() == User.class) {
                TDSMain.cu.log.info("Update User : " + (((User) this).mName));
            } else {
                TDSMain.cu.log.info("Update Group : " + (((Group) this).mName));
            }
            sendUserGroupBase(httpConnection, baseHostName, lock, DoIPSec.HTTP.method_PUT);
        }
    }

    public void postUserGroupBase(HttpConnection httpConnection, String baseHostName, LockObject lock) throws CloudCryptoException, IOException, CloudNetworkException {
        sendUserGroupBase(httpConnection, baseHostName, lock, DoIPSec.HTTP.method_POST);
    }

    protected void sendUserGroupBase(HttpConnection httpConnection, String baseHostName, LockObject lock, byte httpMethod) throws CloudCryptoException, IOException, CloudNetworkException {

        HttpJsonReplyMessageReceivedListener replyListener = new HttpJsonReplyMessageReceivedListener("sending " + "UserGroupBase", this, lock);

        // The lock is waited on while holding this object's monitor, so two sends for the same
        // entry cannot overlap. The wait ends when the listener releases it or after 30.
        synchronized (this) {
            httpConnection.sendJsonHttpData(getSyncUrl(httpMethod, baseHostName), httpMethod, this, replyListener);
            lock.waitLock(30);
        }

        // A failure is only logged; the caller gets no exception and no status.
        if (!replyListener.getResult()) {
            TDSMain.cu.log.error("Error while synchronizing "
                    + mName
                    + " to cloud (action ="
                    + DoIPSec.HTTP.getHttpMethodAsString(httpMethod)
                    + ")" + " ("
                    + replyListener.getErrorMessage() + ")");
        }
    }

    private URL getSyncUrl(byte httpMethod, String baseHostName) throws MalformedURLException {
        String url = null;
        if (httpMethod == DoIPSec.HTTP.method_GET) {
            // no id for get
            url = CloudData.getInstance().getUrlHostName(true, baseHostName) + getUrlPath();
        }

        // POST creates a new entry, so its URL ends at the subclass path. Every other method,
        // including PUT and DELETE, ends with the cloud id and a slash; for example, path "user/"
        // and id 7 give ".../user/7/".
        if (httpMethod == DoIPSec.HTTP.method_POST) {
            url = CloudData.getInstance().getUrlHostName(false, baseHostName) + getUrlPath();
        } else {
            url = CloudData.getInstance().getUrlHostName(false, baseHostName) + getUrlPath() + mIdInCloud + '/';
        }

        return new URL(url);
    }

    protected abstract String getUrlPath();

    public void markForDelete(HttpConnection httpConnection, String baseHostName, LockObject lock) throws CloudCryptoException, IOException, CloudNetworkException {

        sendUserGroupBase(httpConnection, baseHostName, lock, DoIPSec.HTTP.method_DELETE);

    }

    @Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
        if (fieldName.equals(ID_IN_PROSOFT)) {
            // nextIntValue(0) yields 0 when the next token is not an integer. The cast to short
            // keeps only the low 16 bits, so 70000 becomes 4464.
            mIdInProsoft = (short) jp.nextIntValue(0);

        } else if (fieldName.equals(NAME)) {
            // A missing or non-text value gives null.
            mName = jp.nextTextValue();

        } else {
            readUnknownField(fieldName, jp);
        }
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
        writeJSonIntField(jg, ID_IN_PROSOFT, mIdInProsoft);
        writeJsonStringField(jg, NAME, mName);

        // Every request body also carries the installation id from the shared CloudData.
        CloudData.getInstance().writeInstallatationIdToJson(jg);
    }

    public abstract void writeToNbt(TTBufferedWriter bw) throws IOException;

    /**
     * write the basic fields of this table entry to the bufferedWriter
     *
     * @param bw
     * @throws IOException
     */
    protected final void writeBaseToNbt(TTBufferedWriter bw) throws IOException {
        // Rules are written in list order, so reading the output back through processNbtLine
        // rebuilds the same first-match order.
        Iterator accessRulesIter = mAccessRules.iterator();

        while (accessRulesIter.hasNext()) {
            AccessRule ar = (AccessRule) accessRulesIter.next();
            ar.writeToNbt(bw);
        }
    }

    /**
     * defines what "updating" exactly means.
     *
     * @param group
     */
    public abstract boolean isEqualTo(UserGroupBase group);
}
