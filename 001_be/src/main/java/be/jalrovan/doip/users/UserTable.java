/*
 * Acts as the access-control device: it holds users and groups keyed by their local id and decides
 * whether a tag read at a reader is allowed. processTag tries the user's own rules first and then
 * the user's group, sends a deny message when access is not allowed, and records the result in an
 * AccessResultList. That list is restored from backup at construction and mailed as a CSV report
 * on demand or when it fills up. Cloud notifications in processUserChange download a user on a
 * separate UserDownloader, or delete one; both paths rewrite the user file through the
 * synchronized updateUser and deleteUserWithCloudId.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.exceptions.AccessResultListFullException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.mail.EmailAddress;
import be.jalrovan.doip.mail.MailMessage;
import be.jalrovan.doip.queue.TDSBackupQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public class UserTable extends TTDevice {

    /**
     * Result codes share one byte space with the access results: NOT_DEFINED and DENIED from the
     * user's own rules trigger the group fallback, and UNKNOWN is kept when no user owns the tag.
     */
    static final byte RESULT_NOT_DEFINED = 4;
    static final byte RESULT_UNKNOWN = 3;
    static final byte RESULT_ALLOWED = -1;
    static final byte RESULT_DENIED = 0;
    private Hashtable<Integer, User> users;
    private Hashtable<Integer, Group> groups;
    private ArrayList<String> emailAddresses;
    private AccessResultList mResults;
    /**
     * Value written into the 'o' line of the NBT output; it is set only through
     * setCardsoftManagement.
     */
    private int cardsoftManagement;

    public UserTable() {
        super("User Table", new TTAddress(TDSMain.cu.getCpu(), (byte) 0x35, (short) 3));
        users = new Hashtable<>();
        groups = new Hashtable<>();
        emailAddresses = new ArrayList<>();
        setState((byte) -1);
        setError((byte) 0);
        // The result list is restored from the bytes backed up under this device's address, and
        // then the stored attempts are added to it.
        byte[] temp = TDSMain.cu.mBackUp.get(adr);
        mResults = new AccessResultList(temp);
        ArrayList attempts = TDSMain.cu.mBackUp.getAccessResults();
        mResults.addResults(attempts);
    }

    /**
     * Depths 1, 2, 5, 7 and 255 mail the access log; every other depth does nothing. The method
     * returns true in all cases.
     */
    public boolean deviceDo(int depth, byte chain, byte channel, byte options, byte[] toActivate) {
        switch (depth) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
                // send a mail to the user with the logfile
                sendMailReport();
                return true;
        }
        return true;
    }

    private void sendMailReport(String msgBody) {
        // we'll only process the mailreports if we have the debug information or if we have some
        // email addresses to send to.
        ArrayList<String> recipients = emailAddresses;
        // In debug mode with no configured addresses, a single built-in address is used instead,
        // so that a report is still sent.
        if (TDSMain.cu.DEBUG && emailAddresses.isEmpty()) {
            recipients = new ArrayList<>();
            recipients.add("develop@mail.example");
        }
        if (!recipients.isEmpty()) {
            // The first address becomes the main recipient and the others are added one by one.
            MailMessage msg = new MailMessage(new EmailAddress(recipients.get(0)));
            for (int i = 1; i < recipients.size(); i++) {
                msg.addRecipient(new EmailAddress(recipients.get(i)));
            }
            msg.setSubject("PORTA Log");
            msg.setBody("Please find your PORTA access control log, attached to this mail.");
            msg.setAttachment("Porta Log.csv", msgBody.getBytes(), "text/csv");
            TDSMain.cu.sendMail(msg);
            // After mailing, this device is queued for backup, so its result bytes from
            // getBackupBytes are stored again.
            TDSBackupQueue.push(this);
        }
    }

    private void sendMailReport() {
        sendMailReport(mResults.getMailMessage());
    }

    public void addUser(User u) {
        Object o = addUserToTable(u);
        if (o != null) {
            TDSMain.cu.log.error("User " + u.mName + " replaced user " + o);
        }
    }

    /**
     * Hashtable.put returns the previous user with the same local id, or null, so adding an
     * existing id replaces that user.
     */
    private Object addUserToTable(User u) {
        return users.put(new Integer(u.mIdInProsoft), u);
    }

    public void addGroup(Group g) {
        Object o = groups.put(new Integer(g.mIdInProsoft), g);
        if (o != null) {
            TDSMain.cu.log.error("Group " + g.mName + " replaced group " + o);
        }
    }

    public void clear() {
        users.clear();
        groups.clear();
        emailAddresses.clear();
    }

    public byte[] getMessageData(byte parameter, short proSoftID) {
        return getGroupMessageData(parameter, proSoftID);
    }

    private byte[] getGroupMessageData(byte parameter, short groupID) {
        Group group = groups.get(new Integer(groupID));
        return group.getMessageData(parameter);
    }

    /**
     * The value packs a reader address and a tag id. Only values strictly between 10000 and
     * 1000000 are used: for example, 230045 gives reader address 23 and tag 45, looked up as bus
     * address (1, 23, 1). An unknown reader is ignored.
     */
    public void simulatePorta(int val) {
        if (val > 10000 && val < 1000000) {
            int adr = val / 10000;
            int id = val % 10000;

            Interface reader = TDSMain.cu.getInterface(new BusAddress((byte) 1, (byte) adr, (byte) 1));
            if (reader != null) {
                processTag(id, reader);
            }
        }
    }

    /**
     * process the tag with the given id that was read by the given reader
     *
     * @param id
     * @param reader
     */
    public void processTag(int id, Interface reader) {
        String userName = "unknown";
        byte result = RESULT_UNKNOWN;
        User userForTag = getUserForTag(id);

        if (userForTag != null) {
            userName = userForTag.mName;
            result = userForTag.ProcessTag(reader);
            // NOT_DEFINED or DENIED from the user's own rules falls back to the rules of the
            // user's group; a missing group means denied.
            if (result == RESULT_NOT_DEFINED || result==RESULT_DENIED) {
                // he doesn't control anything himself.
                // lookup his group
                Group userGroup = groups.get(new Integer(userForTag.mGroupId));
                if (userGroup == null) {
                    result = RESULT_DENIED;
                } else {
                    result = userGroup.ProcessTag(reader);
                }
            }
        }

        // Any result other than allowed, including an unknown tag, sends the deny message to the
        // reader.
        if (result != RESULT_ALLOWED) {
            reader.sendMessage((byte) 0x0F, (byte) 0x0B);
        }

        TDSMain.cu.log.tds("T;" + id + ";" + result + ";" + reader.getAddress().GetLogString());

        // A result is recorded only for readers with the access log enabled, and for a known user
        // only when that user allows logging; unknown tags are always recorded there.
        if (reader.mPortaEnbabled && (userForTag == null || userForTag.mAllowLogging)) {
            try {
                mResults.addResult(new AccessResult(result, userName, id, reader.getAddress()));
            } catch (AccessResultListFullException ex) {
                // When the list is full, the exception's message body is mailed as the report
                // instead of the attempt being stored.
                String msgSend = ex.getMailMessage();
                sendMailReport(msgSend);
            }
        }
    }

    /**
     * get the user that has to given tag
     *
     * @param tag
     * @return User. When no user has a card/fob with given id, null is returned!
     */
    @SuppressWarnings("unchecked")
    private User getUserForTag(int tag) {
        // Hashtable enumeration order is not defined, so if several users hold the same tag, any
        // one of them may be returned.
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            if (u.HasCardOrFob(tag)) {
                return u;
            }
        }
        return null;

    }

    /**
     * get the username for the given proimity id. If no such proximity id is found, "unknown" is returned.
     *
     * @param proximityID
     * @return
     */
    String getUserNameForProximityId(int proximityID) {
        User u = getUserForTag(proximityID);
        if (u == null) {
            return "unknown";
        } else {
            return u.mName;
        }
    }

    /**
     * send the accessattempts that are on the list
     *
     * @param devKey
     */
    public void sendAccessAttempts(byte[] devKey) {
        mResults.sendAccessAttempts(0, devKey);
    }

    public void sendAccessAttempts(long from, byte[] devKey) {
        mResults.sendAccessAttempts(from, devKey);
    }

    /**
     * A User Table can contain several email adresses.
     * This method adds them to the user table
     *
     * @param nextToken
     */
    public void addEmail(String nextToken) {
        // Null or blank entries are skipped; other entries are stored untrimmed.
        if (nextToken != null && !nextToken.trim().equals("")) {
            emailAddresses.add(nextToken);
        }

    }

    public byte[] getBackupBytes() {
        return mResults.getBackupBytes();
    }

    public UserTableUploader getUserTableUploader() {
        return new UserTableUploader(groups, users);
    }

    public void writeToNbt(TTBufferedWriter bw) throws IOException {
        // Output order is the 'o' line, then the email lines, then all groups, then all users.
        bw.writeLine("o;" + cardsoftManagement + ";");

        for (String emailAdress : emailAddresses) {
            bw.writeLine("e;" + emailAdress + ";");
        }

        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            Group g = (Group) e.nextElement();
            g.writeToNbt(bw);
        }
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            u.writeToNbt(bw);
        }
    }

    public void processUserChange(char type, long idInCloud) {
        switch (type) {
            case 'C':
            case 'U':
                TDSMain.cu.log.info("Cloud request, create/update user: " + idInCloud);
                // The existing local user, found by cloud id, is passed in so that the download
                // updates it; when there is none, the downloader creates a new User.
                UserDownloader d = new UserDownloader(this, getUserWithCloudId(idInCloud));
                d.downloadUser(idInCloud);
                break;

            case 'D':
                TDSMain.cu.log.info("Cloud request, delete user: " + idInCloud);
                deleteUserWithCloudId(idInCloud);
                break;

            default:
                TDSMain.cu.log.warn("Wrong Cloud request, user change: " + idInCloud);
        }
    }

    synchronized void updateUser(User user) {
        addUserToTable(user);
        // The whole user file is rewritten after each change so that the stored settings follow
        // the table.
        TDSMain.cu.mSettingWriter.writeUserFile();
    }


    private synchronized void deleteUserWithCloudId(long idInCloud) {
        User user = getUserWithCloudId(idInCloud);

        if (user != null) {
            users.remove(Integer.valueOf(user.mIdInProsoft));
        }

        // The file is rewritten even when no user has that cloud id.
        TDSMain.cu.mSettingWriter.writeUserFile();
    }


    @SuppressWarnings("unchecked")
    private User getUserWithCloudId(long cloudId) {
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User user = (User) e.nextElement();
            if (user.mIdInCloud == cloudId) {
                return user;
            }
        }

        return null;
    }


    public void setCardsoftManagement(int cardsoftManagement) {
        this.cardsoftManagement = cardsoftManagement;

    }
}
