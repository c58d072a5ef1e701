/*
 * Maps system commands to their wire names. CommandTypeMap maps every one of their replies to
 * IgnoredEvent.
 */
package be.jalrovan.heosclient.protocol;

public enum SystemCommand
{
    CHECK_ACCOUNT("check_account"),
    SIGN_IN("sign_in"),
    REGISTER_FOR_CHANGE_EVENTS("register_for_change_events"),
    HEART_BEAT("heart_beat");

    private String name;

    SystemCommand(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
