/*
 * Base for HEOS sources: a name from AudioSource plus an optional integer source ID. Equality is
 * by name, and the ID is checked only when both sides have one, so a source known just by its name
 * matches a same-named source with any ID. The hash code uses the name alone, so sources that
 * compare equal also hash alike.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;

public abstract class HeosSource extends AudioSource
{

    public static final String AUX_INPUT = "AUX Input";

    private Integer sourceID;

    public HeosSource(String name)
    {
        this(name, null);
    }

    public HeosSource(String name, Integer sourceID)
    {
        super(name);
        this.sourceID = sourceID;
    }

    @Override
    public String toString()
    {
        return "HeosSource{" +
                "name='" + getName()+ '\'' +
                ", sourceID=" + sourceID +
                '}';
    }

    @Override
    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer)
    {
        // By default no browse command is offered, and callers receive null.
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        // instanceof rather than an exact class check, so different subclasses with the same name
        // and ID compare equal.
        if (!(o instanceof HeosSource)) return false;

        HeosSource that = (HeosSource) o;

        if (getName() == null) {
            return that.getName() == null;
        }
        else if (!getName().equals(that.getName())) {
            return false;
        }

        // Example: ("USB", null) equals ("USB", 7), but ("USB", 7) does not equal ("USB", 8).
        return sourceID != null && that.sourceID != null ? sourceID.equals(that.sourceID) : true;
    }

    @Override
    public int hashCode()
    {
        return getName() != null ? getName().hashCode() : 0;
    }

    public Integer getSourceID()
    {
        return sourceID;
    }

    public void setSourceID(Integer sourceID)
    {
        this.sourceID = sourceID;
    }
}
