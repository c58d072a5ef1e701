/*
 * A player identified by a nullable integer ID, beside the name and uri kept by its superclass. It
 * counts as ready for activation only once that ID is set.
 */
package be.jalrovan.heosclient.domain;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.TheoreticalState;

public class HeosPlayer extends AudioPlayer
{

    private Integer playerID;

    public HeosPlayer(String name, Integer playerID, String uri)
    {
        super(name, uri);
        this.playerID = playerID;
    }

    @Override
    public String toString()
    {
        return "HeosPlayer{" +
                "name='" + getName() + '\'' +
                ", playerID=" + playerID +
                '}';
    }

    public boolean readyForActivation()
    {
        return playerID != null;
    }

    /**
     * Redeclared in this package so that classes such as HeosGroup can read the state through a
     * HeosPlayer reference; it returns the inherited value unchanged.
     */
    @Override
    protected TheoreticalState.TheoreticalPlayerState getTheoreticalPlayerState()
    {
        return super.getTheoreticalPlayerState();
    }

    public Integer getPlayerID()
    {
        return playerID;
    }

    public void setPlayerID(Integer playerID)
    {
        this.playerID = playerID;
    }
}
