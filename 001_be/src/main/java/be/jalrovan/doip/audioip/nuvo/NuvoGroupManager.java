/*
 * Mirrors the device's grouping list and turns it into zone-to-group assignments. Only the active
 * driver is asked for group status and used to send set-group actions. Other registered drivers
 * wait as standbys. A status response rebuilds groupContainer and browse events patch it by index.
 * Both then run updateGroups, which walks the list in order and updates the NuvoAudioZone objects.
 */
package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoBrowseEvent;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoContext;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoItem;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoGetGroupStatusAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoSetGroupAction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class NuvoGroupManager
{
	private static NuvoGroupManager instance = null;
	
	private NuvoGroupManager()
	{
		
	}
	
	public static synchronized NuvoGroupManager getInstance()
	{
		if(instance == null)
		{
			instance = new NuvoGroupManager();
		}
		return instance;
	}
	
	public static synchronized void clearInstance()
	{
		instance = null;
	}

	private NuvoDriver mActiveDriver = null;
	private ArrayList drivers = new ArrayList();
	/**
	 * Flat list that follows the device's child order, where each group item is followed by its
	 * zone items. processResponse replaces it and processEvent edits it in place.
	 */
	private ArrayList groupContainer = new ArrayList();
	/**
	 * Pending requests from greateGroupForZoneAndAddZone. The key is the zone that starts the
	 * group and the value is the zone to add to it.
	 */
	private Hashtable mZonesToAdd = new Hashtable();
	private NuvoItem mGroupParent;

	synchronized void addZoneToGroup(NuvoAudioZone zone, String groupId)
	{
		addZoneToGroup(zone, getGroupItem(groupId));
	}	
	
	/**
	 * Sends one set-group action. The first context names the zone's item. The second names the
	 * item after groupItem, with groupItem as itemBefore. Nothing is sent if either argument is
	 * null or the zone has no "av" item in the list.
	 */
	private synchronized void addZoneToGroup(NuvoAudioZone zone, NuvoContainerItem groupItem)
	{
		if(zone == null || groupItem == null)
			return;
		NuvoContainerItem sourceItem = getZoneItem(zone);
		if(sourceItem == null)
			return;
		
		int index = groupContainer.indexOf(groupItem);
		// Example: in a list of 3 items with the group at index 1, 1 < 2, so item 2 is sent as the
		// following item. A group at index 2 is last, so null is sent instead.
		if(index < groupContainer.size()-1)
		{
			NuvoContainerItem nextItem = (NuvoContainerItem) groupContainer.get(index+1);
			sendToDriver(new NuvoSetGroupAction(new NuvoContext(-1, sourceItem.mItem, mGroupParent), new NuvoContext(-1, nextItem.mItem, groupItem.mItem, mGroupParent)));
		}
		else
		{
			sendToDriver(new NuvoSetGroupAction(new NuvoContext(-1, sourceItem.mItem, mGroupParent), new NuvoContext(-1, null, groupItem.mItem, mGroupParent)));
		}
	}

	/**
	 * Places the zone after the item with a null id. Nothing is sent if the list has no such item.
	 */
	synchronized void removeZoneFromGroup(NuvoAudioZone zone)
	{
		addZoneToGroup(zone, getNoGroupItem());
	}
	
	private void sendToDriver(NuvoSetGroupAction setGroupAction)
	{
		if(mActiveDriver != null)
		{
			mActiveDriver.send(setGroupAction);
		}
	}

	void addDriver(NuvoDriver nuvoDriver)
	{
		synchronized(this)
		{
			if(mActiveDriver == null)
			{
				setActiveDriver(nuvoDriver);
			}
			else
			{
				drivers.add(nuvoDriver);
			}
		}
	}

	void removeDriver(NuvoDriver nuvoDriver)
	{
		synchronized(this)
		{
			// Removing the active driver promotes the oldest standby, which re-requests group
			// status. Removing a standby only drops it.
			if(nuvoDriver == mActiveDriver)
			{
				if(!drivers.isEmpty())
				{
					NuvoDriver newDriver = (NuvoDriver) drivers.remove(0);
					setActiveDriver(newDriver);
				}
				else
				{
					mActiveDriver = null;
				}
			}
			else
			{
				drivers.remove(nuvoDriver);
			}
		}
	}

	/**
	 * Each new active driver asks for group status at once, so the list is rebuilt from what that
	 * driver reports.
	 */
	private void setActiveDriver(NuvoDriver nuvoDriver)
	{
		synchronized(this)
		{
			mActiveDriver = nuvoDriver;
			mActiveDriver.send(new NuvoGetGroupStatusAction());
		}
	}
	
	void processClosed()
	{
		if(mActiveDriver != null)
			mActiveDriver.send(new NuvoGetGroupStatusAction());
	}

	public void processResponse(NuvoResponse aResponse)
	{
		synchronized(this)
		{
			groupContainer = new ArrayList();
			int index = 0;
			try
			{
				// Reads children until NoSuchChildException marks the end of the list
				while(true)
				{
					// This is read on every pass, so a response without an item raises
					// NoItemException before any child is added.
					mGroupParent = aResponse.GetItem();
					NuvoItem childByIndex = aResponse.GetChildByIndex(index++);
					groupContainer.add(new NuvoContainerItem(childByIndex));
				}
			}
			catch(NoSuchChildException e)
			{
				updateGroups();
			}
			catch(NoItemException e)
			{
				// On a missing item the groups are not recomputed, and the list stays as filled so
				// far, possibly empty.
				TDSMain.cu.log.error("Error while processing the response of a nuvo group action"); 
			}
		}
	}

	/**
	 * Derives groups from list order: a group item opens a group, the zones after it join that
	 * group, and any other item closes it. Example: [group G1, zone A, zone B, no-group, zone C]
	 * makes A start a NuvoAudioGroup for G1, adds B to it, and sets C to no group.
	 */
	private void updateGroups()
	{
		NuvoContainerItem groupItem = null;
		NuvoAudioGroup group = null;
		for(Iterator iter = groupContainer.iterator(); iter.hasNext();)
		{
			NuvoContainerItem item = (NuvoContainerItem) iter.next();
			switch(item.mType)
			{
			default:
				groupItem = null;
				group = null;
				break;
			case NuvoContainerItem.TYPE_GROUP:
				groupItem = item;
				group = null;
				break;
			case NuvoContainerItem.TYPE_ZONE:
				NuvoAudioZone zone = getZone(item.mItem.GetTitle());
				if(zone == null)
				{
					break;
				}
				if(groupItem == null)
				{
					zone.setGroupFromDriver(null);
					break;
				}
				if(group == null)
				{
					group = new NuvoAudioGroup(zone, groupItem.mItem.GetId());
				}
				else
				{
					group.addZoneFromDriver(zone);
				}
				// When a zone that was started now sits in a group, its paired zone is added to
				// that group. The pair is removed from the table, so the request is sent only
				// once.
				if(mZonesToAdd.containsKey(zone))
				{
					addZoneToGroup((NuvoAudioZone) mZonesToAdd.remove(zone), group.groupId);
				}
				break;
			}
			
			
		}
	}

	private NuvoAudioZone getZone(String title)
	{
		if(title == null)
		{
			return null;
		}
		else if(mActiveDriver != null)
		{
			if(title.equals(mActiveDriver.getZone().GetRealZoneName()))
			{
				return mActiveDriver.getZone();
			}
		}

		for(Iterator iter = drivers.iterator(); iter.hasNext();)
		{
			NuvoDriver nuvoDriver = (NuvoDriver) iter.next();
			if(title.equals(nuvoDriver.getZone().GetRealZoneName()))
			{
				return nuvoDriver.getZone();
			}
		}
		return null;
	}

	private void printGroupContainer()
	{
		if(!TDSMain.cu.DEBUG)
			return;
		TDSMain.cu.log.debug("--------------------------------------------------------------------------");
		for(int i = 0 ; i < groupContainer.size() ; i++)
		{
			NuvoContainerItem item = (NuvoContainerItem) groupContainer.get(i);
			item.print(i);
		}
	}

	/**
	 * Applies childRemoved and childInserted events in order, each index referring to the list as
	 * the previous event left it. Other event types are ignored. Groups are recomputed once, after
	 * the whole batch.
	 */
	void processEvent(NuvoResponse response)
	{
		synchronized(this)
		{
			for(Iterator iter = response.GetEvents().iterator(); iter.hasNext();)
			{
				NuvoBrowseEvent aEvent = (NuvoBrowseEvent) iter.next();
				
				
				if("childRemoved".equals(aEvent.GetType()))
				{
					groupContainer.remove(aEvent.getIndex());
				}
				else if("childInserted".equals(aEvent.GetType()))
				{
					NuvoContainerItem newItem = new NuvoContainerItem(aEvent.getItem());
					groupContainer.add(aEvent.getIndex(), newItem);
				}
				
			}
			updateGroups();
		}
	}

	private synchronized NuvoContainerItem getGroupItem(String groupId)
	{
		if(groupId == null)
			return null;
		for(Iterator iter = groupContainer.iterator(); iter.hasNext();)
		{
			NuvoContainerItem it = (NuvoContainerItem) iter.next();
			if(groupId.equals(it.mItem.GetId()) && "gav".equals(it.mItem.GetContainerType()))
				return it;
		}
		return null;
	}
	
	private synchronized NuvoContainerItem getNoGroupItem()
	{
		for(Iterator iter = groupContainer.iterator(); iter.hasNext();)
		{
			NuvoContainerItem it = (NuvoContainerItem) iter.next();
			if(it.mType == NuvoContainerItem.TYPE_NOGROUP)
			{
				return it;
			}
		}
		return null;
	}
	
	private synchronized NuvoContainerItem getZoneItem(NuvoAudioZone zone)
	{
		if(zone == null)
			return null;
		for(Iterator iter = groupContainer.iterator(); iter.hasNext();)
		{
			NuvoContainerItem it = (NuvoContainerItem) iter.next();
			
			if(zone.GetRealZoneName().equals(it.mItem.GetTitle()) && "av".equals(it.mItem.GetContainerType()))
			{
				return it;
			}
		}
		return null;
	}
	
	private class NuvoContainerItem
	{
		private static final int TYPE_NEWGROUP = 1;
		private static final int TYPE_NOGROUP = 2;
		private static final int TYPE_GROUP = 3;
		private static final int TYPE_ZONE = 4;
		
		int mType;
		NuvoItem mItem;

		/**
		 * The checks run in order. An id of "newGroup" wins over the container type, and a null id
		 * marks the no-group item whatever its type. An item matching none of them keeps type 0
		 * and closes any open group in updateGroups.
		 */
		private NuvoContainerItem(NuvoItem newItem)
		{
			if("newGroup".equals(newItem.GetId()))
			{
				mType = TYPE_NEWGROUP;
			}
			else if(newItem.GetId() == null)
			{
				mType = TYPE_NOGROUP;
			}
			else if("av".equals(newItem.GetContainerType()))
			{
				mType = TYPE_ZONE;
			}
			else if("gav".equals(newItem.GetContainerType()))
			{
				mType = TYPE_GROUP;
			}
			mItem = newItem;
		}

		private void print(int index)
		{
			String name = mItem.GetId();
			String type = ", ";
			switch(mType)
			{
			case NuvoContainerItem.TYPE_GROUP:
				type += "Group: ";
				break;
			case NuvoContainerItem.TYPE_ZONE:				
				type += "Zone: ";
				break;
			}
			
			TDSMain.cu.log.debug("Index = " +index + type + name);
		}
	}

	/**
	 * Only turns zoneToStart on and records the pair. updateGroups sends the add later, once
	 * zoneToStart appears inside a group.
	 */
	void greateGroupForZoneAndAddZone(NuvoAudioZone zoneToStart, NuvoAudioZone zoneToAdd)
	{
		if(zoneToStart == null || zoneToAdd == null)
			return;
		zoneToStart.ensureOn();
		mZonesToAdd.put(zoneToStart, zoneToAdd);
	}
}
