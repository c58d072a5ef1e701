/*
 * Asks the state controller to add a joining player to an existing group; the joining player is
 * this command's own player.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;

public class GroupCommand extends StateControlCommand implements AudioPlayerDependentCommand {

    private AudioGroup existingGroup;

    public GroupCommand(AudioGroup existingGroup, AudioPlayer joiningPlayer) {
        super(joiningPlayer);
        // The check runs only when assertions are enabled; otherwise an empty group is accepted.
        assert !existingGroup.getMembers().isEmpty() : "An AudioGroup should contain at least one player";
        this.existingGroup = existingGroup;
    }

    @Override
    protected boolean execute() {
        return audioSystemStateController.group(this);
    }

    AudioGroup getExistingGroup() {
        return existingGroup;
    }
}
