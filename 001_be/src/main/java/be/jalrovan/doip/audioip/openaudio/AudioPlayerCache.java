/*
 * Caches audio interfaces by app name and maps audio players to the audio zone they drive. From an
 * interface, getPlayer() takes the room name from its Ethernet address connection string, finds or
 * creates the player with that name and binds it to the interface's first zone. From a player,
 * findAudioZone() uses the cached zone, or else looks up the first interface whose name the player
 * matches. findAudioZones() expands groups into their members' zones. Neither map is synchronized.
 */
package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.comparator.AudioPlayerComparator;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.interfaces.EthernetBusAddress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AudioPlayerCache
{
    /**
     * Raw TreeMap from app name to AudioInterfaceIP; it iterates in sorted name order, so name
     * matching returns the first match in that order.
     */
    private TreeMap audioInterfaceIPs = new TreeMap();
    /**
     * Keys are compared with AudioPlayerComparator, not equals(); a value may be null until the
     * zone is resolved again.
     */
    private TreeMap<AudioPlayer, AudioZone> playerToAudioZoneMap = new TreeMap<AudioPlayer, AudioZone>(AudioPlayerComparator.getInstance());


    public AudioPlayer getTargetPlayer(AudioInterfaceIP audioInterfaceIP)
    {
        AudioPlayer targetPlayer = getPlayer(audioInterfaceIP);
        AudioGroup parent = targetPlayer.getCurrentGroup();
        // A group with only one member is treated as that member, so commands go to the player
        // itself.
        if (parent == null || parent.getMembers().size() == 1)
        {
            return targetPlayer;
        }
        return (AudioPlayer) parent;
    }

    public AudioPlayer getPlayer(AudioInterfaceIP audioInterfaceIP)
    {
        // The zone is looked up with the Byte key 0, the interface's first zone.
        return loadPlayerDetails(getAudioZoneNameInApp(audioInterfaceIP), (AudioZone) audioInterfaceIP.mAudiozones.get((byte) 0));
    }

    public AudioZone[] findAudioZones(AudioPlayer player)
    {
        if (player.getCurrentGroup() != null && player != player.getCurrentGroup())
        {
            // A player inside a group resolves to the whole group's zones; a group that is its own
            // current group falls through to the member branch.
            return (findAudioZones((AudioPlayer) player.getCurrentGroup()));
        }
        else if (player instanceof AudioGroup)
        {
            // Members with no resolvable zone are left out, so the array can be shorter than the
            // member list, or empty.
            List lijst = new LinkedList();
            Iterator iterator = ((AudioGroup) player).getMembers().iterator();
            while (iterator.hasNext())
            {
                AudioPlayer audioPlayer = (AudioPlayer) iterator.next();
                AudioZone audioZone = findAudioZone(audioPlayer);
                if (audioZone != null)
                {
                    lijst.add(audioZone);
                }
            }
            return (AudioZone[]) lijst.toArray(new AudioZone[lijst.size()]);
        }
        else
        {
            AudioZone audioZone = findAudioZone(player);
            if (audioZone != null)
            {
                return new AudioZone[]{audioZone};
            }
            else
            {
                return new AudioZone[0];
            }
        }
    }

    public AudioZone findAudioZone(AudioPlayer player)
    {
        AudioZone audioZone = playerToAudioZoneMap.get(player);

        if (audioZone != null)
        {
            //De eerste sleutel met dezelfde audiozone wordt vervangen door de gevraagde player
            Map<AudioPlayer, AudioPlayer> audioZonesNetChanged = new HashMap<AudioPlayer, AudioPlayer>();
            // Only the first entry that holds the same zone instance is checked; if its key is not
            // this exact object, it is queued to be replaced by the requested player. Example:
            // keys A and B both lead to zone Z, A comes first and findAudioZone(B) is called: A is
            // removed and B is mapped to Z.
            for (Map.Entry<AudioPlayer, AudioZone> audioPlayerVergelijkAudioZoneEntry : playerToAudioZoneMap.entrySet())
            {
                if (audioPlayerVergelijkAudioZoneEntry.getValue() == audioZone)
                {
                    if (audioPlayerVergelijkAudioZoneEntry.getKey() != player)
                    {
                        audioZonesNetChanged.put(audioPlayerVergelijkAudioZoneEntry.getKey(), player);
                    }
                    break;
                }
            }
            // Changes are applied after the scan, because changing the TreeMap while iterating its
            // entrySet would throw ConcurrentModificationException.
            for (Map.Entry<AudioPlayer, AudioPlayer> audioZoneChanged : audioZonesNetChanged.entrySet())
            {
                playerToAudioZoneMap.remove(audioZoneChanged.getKey());
                playerToAudioZoneMap.put(audioZoneChanged.getValue(), audioZone);
            }
            return audioZone;  //de player waarvan we gevraagd hebben is reeds in de cache, we geven deze terug
        }
        else
        {
            //We moeten een audiozone vinden voor de gegeven audioPlayer
            AudioInterfaceIP audioInterfaceIP = getAudioInterfaceIP(player);
            if (audioInterfaceIP != null)
            {
                // Like getPlayer(), the result is always the interface's first zone, and it is
                // cached for later calls.
                audioZone = (AudioZone) audioInterfaceIP.mAudiozones.get((byte) 0);
                playerToAudioZoneMap.put(player, audioZone);
                return audioZone;
            }
        }

        return null;//geen audiozone gevonden voor gegeven audioPlayer
    }

    public void updateAudioPlayerProperties(AudioPlayer[] audioPlayers)
    {
        for (AudioPlayer audioPlayer : audioPlayers)
        {
            // Resets the zone to null without removing the player; a later findAudioZone() or
            // getPlayer() call resolves it again.
            playerToAudioZoneMap.put(audioPlayer, null);
        }
    }

    void cacheAudioInterfaceIP(AudioInterfaceIP audioInterfaceIP, String appName)
    {
        // A second interface under the same app name replaces the first.
        audioInterfaceIPs.put(appName, audioInterfaceIP);
    }

    public AudioInterfaceIP getAudioInterfaceIP(AudioPlayer player)
    {
        for (Object ip : audioInterfaceIPs.entrySet())
        {
            Map.Entry en = (Map.Entry) ip;
            // A linear scan, so the cost grows with the number of cached interfaces.
            if (player.matches(en.getKey().toString()))
            {
                return (AudioInterfaceIP) en.getValue();
            }
        }
        return null;
    }

    public List allAudioInterfaceIPs()
    {
        // A copy; changing the returned list does not change the cache.
        return new LinkedList(audioInterfaceIPs.values());
    }

    public List allPlayers()
    {
        return new LinkedList(playerToAudioZoneMap.keySet());
    }

    public int size()
    {
        // Counts interfaces only, not players.
        return audioInterfaceIPs.size();
    }

    private static String getAudioZoneNameInApp(AudioInterfaceIP networkAudioInterface)
    {
        EthernetBusAddress address = (EthernetBusAddress) networkAudioInterface.getAddress();
        // The room name is one element of the connection string, split by OpenAudioDriver and
        // picked by index.
        return OpenAudioDriver.splitConnectionString(address.getIpAdres())[OpenAudioDriver.CONNECTION_STRING_APP_ROOM_NAME];
    }

    public AudioInterfaceIP getAudioInterfaceIP(String naam)
    {
        if (audioInterfaceIPs.containsKey(naam))
        {
            return (AudioInterfaceIP) audioInterfaceIPs.get(naam);
        }
        else
        {
            return null;
        }
    }

    /**
     * Finds the player by name or creates and caches it; a zone is stored only if none is set yet,
     * so an existing non-null zone is kept.
     */
    private AudioPlayer loadPlayerDetails(String currentPlayerName, AudioZone audioZone)
    {
        AudioPlayer hoofdplayer = findAudioZoneKey(currentPlayerName);
        if (hoofdplayer == null)
        {
            hoofdplayer = new AudioPlayer(currentPlayerName);
            playerToAudioZoneMap.put(hoofdplayer, audioZone);
        }
        else if (playerToAudioZoneMap.get(hoofdplayer) == null)
        {
            playerToAudioZoneMap.put(hoofdplayer, audioZone);
        }
        return hoofdplayer;
    }

    private AudioPlayer findAudioZoneKey(String playerName)
    {
        Set keySet = playerToAudioZoneMap.keySet();
        for (Object zoneKey : keySet)
        {
            AudioPlayer player = (AudioPlayer) zoneKey;
            // Exact, case-sensitive name match; the first key in comparator order wins.
            if (player.getName().equals(playerName))
            {
                return player;
            }
        }
        return null;
    }
}
