/*
 * Carries an array of AudioGroups. The caller's array is stored directly, so later changes to it
 * show through getGroups.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioGroup;

public class GroupEvent implements AudioEvent {

    private final AudioGroup[] groups;

    public GroupEvent(AudioGroup[] groups) {
        this.groups = groups;
    }

    public AudioGroup[] getGroups() {
        return groups;
    }
}
