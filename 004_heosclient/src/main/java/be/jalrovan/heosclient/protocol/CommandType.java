package be.jalrovan.heosclient.protocol;

/**
 * Command groups; the name is the group word on the wire (heos://group/command).
 */
public enum CommandType
{
    PLAYER("player"),
    BROWSE("browse"),
    SYSTEM("system"),
    EVENT("event"),
    GROUP("group");

    private String name;

    CommandType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
