/*
 * Wraps an email address with an optional user ID, and toString yields the bare address.
 */
package be.jalrovan.doip.mail;

public class EmailAddress {
    public String mAdres="";
    public String mUserID;

    public EmailAddress(String adr,String id) {
        mAdres=adr;
        mUserID=id;
    }
    /**
     * Leaves mUserID null, so getUserID returns null for objects built this way.
     */
    public EmailAddress(String adr)
    {
        mAdres=adr;
    }
    public String getAddress() { return mAdres; }
    public String getUserID() { return mUserID; }
    public String toString() { return mAdres; }
}
