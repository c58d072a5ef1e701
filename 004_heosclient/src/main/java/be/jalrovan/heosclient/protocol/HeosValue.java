/*
 * Wire values for states and options. Some constants share a string: REPEAT_DEFAULT equals ON_ALL
 * and SHUFFLE_DEFAULT equals ON, and the queue options are the digit strings 1 to 4.
 */
package be.jalrovan.heosclient.protocol;

public enum HeosValue
{
    SIGNED_OUT("signed_out"),

    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),

    UNKNOWN("unknown"),

    ON("on"),
    OFF("off"),

    ON_ALL("on_all"),
    ON_ONE("on_one"),

    QUEUE_PLAY_NOW("1"),
    QUEUE_PLAY_NEXT("2"),
    QUEUE_ADD_TO_END("3"),
    QUEUE_REPLACE_AND_PLAY("4"),

    REPEAT_DEFAULT("on_all"),
    SHUFFLE_DEFAULT("on"),

    SUCCESS("success"),
    HEOS_SERVICE("heos_service");

    private String name;

    HeosValue(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
