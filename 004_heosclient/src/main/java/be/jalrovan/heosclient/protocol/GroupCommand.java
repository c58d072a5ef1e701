/*
 * Names the single group command, set_group, by its wire string.
 */
package be.jalrovan.heosclient.protocol;

public enum GroupCommand {
    SET_GROUP("set_group");

    private String name;

    GroupCommand(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
