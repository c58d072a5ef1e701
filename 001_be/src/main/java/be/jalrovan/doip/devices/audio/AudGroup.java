/*
 * Groups audio zones so they play one shared source. Zones are kept in a raw list and cast back to
 * AudioZone. Membership changes call updateParents(512) on the affected zones, and StartGroupAudio
 * picks a source from the members and switches every member to it.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.constants.Actions;

import java.util.ArrayList;

public class AudGroup {
    protected ArrayList mZones = new ArrayList();

    public AudGroup(AudioZone initial) {
        mZones.add(initial);
    }

    /**
     * Duplicates are ignored. The existing members are refreshed before the new zone joins, so the
     * new zone itself is not refreshed here.
     */
    public void AddZone(AudioZone ze) {
        if (!mZones.contains(ze)) {
            UpdateParents();
            mZones.add(ze);
        }
    }

    /**
     * The removed zone is refreshed too, but unlike in clearZones its group field is left
     * unchanged.
     */
    public void RemoveZone(AudioZone ze) {
        mZones.remove(ze);
        UpdateParents();
        ze.updateParents((short) 512);
    }

    /**
     * Each zone's group link is cleared before the list is emptied.
     */
    public void clearZones() {
        for (int i = 0; i < mZones.size(); i++) {
            AudioZone az = (AudioZone) mZones.get(i);
            az.group = null;
            az.updateParents((short) 512);
        }
        mZones.clear();
    }

    protected void UpdateParents() {
        for (int i = 0; i < mZones.size(); i++) {
            AudioZone az = (AudioZone) mZones.get(i);
            az.updateParents((short) 512);
        }
    }

    /**
     * Prefers the source a member currently plays. If no member plays one, it falls back to a
     * member's last active source, and then to AUDIOSRC1_FM.
     */
    public void StartGroupAudio() {
        byte groupState = GetSource();
        if (groupState == Actions.AUDIOOFF) {
            groupState = GetLastSource();
        }
        SwitchToSource(groupState);
    }

    //whatever source is active in the group
    private byte GetSource() {
        // The first member, in list order, whose state is neither AUDIOOFF nor AUDIOON decides the
        // result.
        for (int i = 0; i < mZones.size(); i++) {
            AudioZone az = (AudioZone) mZones.get(i);
            if (az.getState() != Actions.AUDIOOFF && az.getState() != Actions.AUDIOON)
                return az.getState();
        }
        return Actions.AUDIOOFF;
    }

    private byte GetLastSource() {
        for (int i = 0; i < mZones.size(); i++) {
            AudioZone az = (AudioZone) mZones.get(i);
            if (az.activeSource != Actions.AUDIOOFF && az.activeSource != Actions.AUDIOON)
                return az.activeSource;
        }
        return Actions.AUDIOSRC1_FM;
    }

    protected void SwitchToSource(byte src) {
        for (int i = 0; i < mZones.size(); i++) {
            ((AudioZone) mZones.get(i)).SwitchToSource(src, (byte) 1);
        }
    }

    public boolean ContainsZone(AudioZone zn) {
        return (mZones.contains(zn));
    }

    public int ZoneCount() {
        return mZones.size();
    }
}
