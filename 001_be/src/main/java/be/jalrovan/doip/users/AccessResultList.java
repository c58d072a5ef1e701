/*
 * Keeps a bounded in-memory history of access results and the timestamp up to which results have
 * been mailed. addResult forwards a result to the server manager, stores it and pushes it to the
 * backup queue. When the list reaches 1250 entries the oldest is dropped, and if that entry was
 * not yet mailed, the pending mail text is built and carried out in an
 * AccessResultListFullException. All list access synchronizes on mResultList.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.exceptions.AccessResultListFullException;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Iterator;

public class AccessResultList
{
	private ArrayList mResultList=new ArrayList();
	private long mLastMailTimeStamp;

	public AccessResultList(byte[] buData)
	{
		// Only the last-mail timestamp is restored here, read from offset 6 of the backup data.
		mLastMailTimeStamp=UByte.ByteArrayToLong(buData, 6);
	}

	private String addResultPrivate(AccessResult result) throws AccessResultListFullException
	{
		String message=null;
		AccessResult removed;
		synchronized(mResultList)
		{
			mResultList.add(result);
			// The 1250th add takes the size to 1250, the oldest entry is then removed, and the
			// size settles at 1249 after each later add.
			if(mResultList.size()>=(1250))
			{
				removed=(AccessResult)mResultList.get(0);
				// The mail text is built before the removal, and getMailMessage also moves
				// mLastMailTimeStamp forward.
				if(removed.getTimeStamp()>=mLastMailTimeStamp)
				{
					message=getMailMessage();
				}
				mResultList.remove(0);
			}
		}
		return message;
	}

	private void sendToPorta(AccessResult result, byte[] devKey)
	{
		if(TDSMain.cu.mServerMan!=null)
		{
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(result, devKey));
		}
	}

	public void addResult(AccessResult result) throws AccessResultListFullException
	{
		sendToPorta(result, null);
		String message=addResultPrivate(result);
		TDSBackupQueue.push(result);
		// The exception is thrown only after the server push and the backup push, so a full list
		// still records the result.
		if(message!=null)
			throw new AccessResultListFullException(message);
	}

	/**
	 * Bulk-loads results without sending or backing them up, and any mail text from a full list is
	 * discarded.
	 */
	public void addResults(ArrayList attempts)
	{
		Iterator i=attempts.iterator();
		while(i.hasNext())
		{
			try
			{
				addResultPrivate((AccessResult)i.next());
			}
			catch(AccessResultListFullException e)
			{
				//No mail mess
			}
		}
	}

	/**
	 * Copies the list under the lock and sends outside it, so adds are not blocked during the
	 * pushes. Only entries strictly after timestamp are sent, with a 1 ms pause between them.
	 */
	public void sendAccessAttempts(long timestamp, byte[] devKey)
	{
		AccessResult ar;
		ArrayList snapshot;
		synchronized(mResultList)
		{
			snapshot=new ArrayList(mResultList);
		}
		for(int i=0;i<snapshot.size();i++)
		{
			ar=(AccessResult)snapshot.get(i);
			if(ar.isAfter(timestamp))
			{
				sendToPorta(ar, devKey);
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Collects mail lines for entries newer than the last mail time, then sets that time to the
	 * timestamp of the final list entry. An empty list returns "" and leaves the time unchanged.
	 */
	public String getMailMessage()
	{
		StringBuilder sb=new StringBuilder();
		synchronized(mResultList)
		{
			AccessResult ar=null;
			GregorianCalendar c=new GregorianCalendar();
			for(int i=0;i<mResultList.size();i++)
			{
				ar=(AccessResult)mResultList.get(i);
				if(ar.isAfter(mLastMailTimeStamp))
				{
					sb.append(ar.getMailMessage(c));
				}
			}
			if(ar!=null)
				mLastMailTimeStamp=ar.getTimeStamp();
		}
		return(sb.toString());
	}

	public byte[] getBackupBytes()
	{
		return(UByte.LongToByteArray(mLastMailTimeStamp));
	}
}
