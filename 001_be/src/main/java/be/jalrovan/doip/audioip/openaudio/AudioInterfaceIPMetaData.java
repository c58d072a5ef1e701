package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.doip.audioip.AudioInterfaceIP;

/**
 * Holds an AudioInterfaceIP together with a room name; both references are final, set once by the
 * package-private constructor and only read through the getters.
 */
class AudioInterfaceIPMetaData
{
    private final AudioInterfaceIP audioInterfaceIP;
    private final String roomName;

    AudioInterfaceIPMetaData(AudioInterfaceIP audioInterfaceIP, String roomName)
    {
        this.audioInterfaceIP = audioInterfaceIP;
        this.roomName = roomName;
    }

    public AudioInterfaceIP getAudioInterfaceIP()
    {
        return audioInterfaceIP;
    }

    public String getRoomName()
    {
        return roomName;
    }
}
