/*
 * Audio group whose membership is replaced wholesale by mergeAudioZones, while StartGroupAudio
 * does nothing.
 */
package be.jalrovan.doip.devices.audio;

import java.util.ArrayList;

public class OpenAudioGroup extends AudGroup {

	public OpenAudioGroup(AudioZone initial) {
		super(initial);
	}

	@Override
	public void StartGroupAudio() {

	}
	
	/**
	 * Membership is compared by identity when removing. For members {A,B} and input {B,C}, C is
	 * added and pointed at this group, A is removed and its group cleared, and B is left alone.
	 * Only zones that are added or removed notify their parents.
	 */
	public void mergeAudioZones(AudioZone[] audioZones){
		for (int i = 0; i < audioZones.length; i++) {
			if(!mZones.contains(audioZones[i])){
				mZones.add(audioZones[i]);
				audioZones[i].group = this;
				audioZones[i].updateParents((short) 1);
			}
		}
		ArrayList<AudioZone> zonesToRemove = new ArrayList<AudioZone>();
		for (int i = 0; i < mZones.size(); i++) {
			AudioZone audioZone = (AudioZone) mZones.get(i);
			boolean found = false;
			for (int j = 0; j < audioZones.length; j++) {
				if(audioZones[j] == audioZone){
					found = true;
					break;
				}
			}
			if(!found){
				zonesToRemove.add(audioZone);
			}
		}
		for (AudioZone zoneToRemove : zonesToRemove) {
			mZones.remove(zoneToRemove);
			zoneToRemove.group = null;
			zoneToRemove.updateParents((short) 1);
		}
	}

}
