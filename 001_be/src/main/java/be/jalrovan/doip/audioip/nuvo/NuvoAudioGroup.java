/*
 * Represents a zone group named by a driver-side id string. Members join only through
 * addZoneFromDriver, which also points each added zone back at this group.
 */
package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.doip.devices.audio.AudGroup;
import be.jalrovan.doip.devices.audio.AudioZone;

public class NuvoAudioGroup extends AudGroup {
	String groupId;

	public NuvoAudioGroup(NuvoAudioZone initial, String id) {
		super(initial);
		groupId = id;
		initial.setGroupFromDriver(this);
		UpdateParents();
	}

	@Override
	public void AddZone(AudioZone zone) {
		// zones are only added through addZoneFromDriver
	}
	
	@Override
	public void StartGroupAudio() {
	}

	public void addZoneFromDriver(NuvoAudioZone zone) {
		super.AddZone(zone);
		zone.setGroupFromDriver(this);
		zone.updateParents((short) 512);
	}
}
