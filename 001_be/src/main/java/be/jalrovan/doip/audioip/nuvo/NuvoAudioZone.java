package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.doip.devices.audio.AudGroup;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;

public class NuvoAudioZone extends ExtendedAudioZone {

	public NuvoAudioZone(byte cen, String dname, short dnbr, byte kind,
			byte param) {
		super(cen, dname, dnbr, kind, param);
	}

	@Override
	protected void linkToZone(AudioZone zone) {
		// Only links with other NuvoAudioZone instances; other zones are ignored.
		if (zone == null) return;
		if (!(zone instanceof NuvoAudioZone)) return;
		NuvoAudioZone nuvoZone = (NuvoAudioZone)zone;

		//both are ungrouped: make a new group
		if (group == null && nuvoZone.group == null) {
			NuvoGroupManager.getInstance().greateGroupForZoneAndAddZone(nuvoZone, this);
		}

		//only i am grouped: add the other zone to my group
		else if (nuvoZone.group == null) {
			// Turns this zone on before another zone joins its group.
			ensureOn();
			NuvoGroupManager.getInstance().addZoneToGroup(nuvoZone, getGroupId());
		}

		//only the other zone is grouped: let it link me
		else if (group == null) {
			// Swaps roles: the other zone runs the branch above with this zone as argument. It
			// recurses only once, since this.group is null.
			nuvoZone.linkToZone(this);
		}

		//both are grouped: join the other zone's group
		else {
			nuvoZone.ensureOn();
			// This zone leaves its own group in setGroupFromDriver when it joins the other zone's
			// group.
			NuvoGroupManager.getInstance().addZoneToGroup(this, nuvoZone.getGroupId());
		}
	}
	
	@Override
	protected AudGroup getGroup() {
		return null;
	}

	void ensureOn() {
		if ( getState() == 37 ) {
			//turn on the device
			deviceDo(255, (byte) 36, (byte)0xFF);
		}
	}
	

	/**
	 * Null when the zone is ungrouped or its group is not a NuvoAudioGroup.
	 */
	private String getGroupId() {
		synchronized(this) {
			if (group != null && group instanceof NuvoAudioGroup)
				return ((NuvoAudioGroup) group).groupId;
			return null;
		}
	}
	
	boolean isPartOfGroup() {
		// A group holding only this zone does not count.
		return group != null && group.ZoneCount() > 1;
	}
	
	void setGroupFromDriver(NuvoAudioGroup group) {
		synchronized(this) {
			// Leaving the old group first keeps a zone in at most one group. Setting the same
			// group again skips removal.
			if (this.group != null && (this.group != group))
				this.group.RemoveZone(this);
			this.group = group;
		}
	}
	
	@Override
	public void SetGroup(AudGroup group) {
		// the group is only set through setGroupFromDriver
		return;
	}
}
