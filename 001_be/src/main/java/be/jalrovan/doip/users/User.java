/*
 * A user with card and fob proximity ids, group id, logging flag, email, cloud role and
 * system-integrator flag, stored both as NBT lines and as cloud JSON. In NBT these take a 'u' line
 * with id and name followed by an 'o' line. In JSON, nested user and installationGroup objects are
 * handled by inner classes that write straight into the outer fields. The int role plus the
 * integrator flag map to and from a list of role strings.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.classes.INbtReadable;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class User extends UserGroupBase implements INbtReadable
{
	static final String URL_USER_PATH ="installation_user/";

	public static final int ROLE_NO_ACCES=0;
	public static final int ROLE_OWNER=1;
	public static final int ROLE_USER=2;

	private static final String CLOUD_USER_ID = "installationUserID";
	private static final String USER = "user";
	private static final String EMAIL_ADDRESS = "email";
	private static final String ROLES = "roles";
	private static final String TAG_NUMBER = "tagNumber";
	private static final String CARD_NUMBER = "cardNumber";
	private static final String PORTA_ENABLED = "portaEnabled";
	private static final String INSTALLATION_GROUP = "installationGroup";

	/**
	 * Defaults to 1, the same as Group.NONE_GROUP_ID, so a new user belongs to no group.
	 */
	protected int mGroupId=1;
	protected boolean mAllowLogging=false;
	String mEmailAddress=null;
	int mCloudRole=0;
	boolean mIsSystemIntegrator=false;
	int mProximityTag;
	int mProximityCard;

	public User(short id, String name)
	{
		super(id, name);
	}

	public User()
	{
	}

	@Override
	public void processNbtLine(char type, StringTokenizer toktok)
	{
		String val;

		// 'o' tokens in order: card, tag, group, logging, email, role, and an optional integrator
		// flag. A blank card or tag leaves it at 0, while a non-numeric one throws before the try.
		if(type=='o')
		{
			val=toktok.nextToken();
			if(!val.trim().equals(""))
				mProximityCard=Integer.parseInt(val);
			val=toktok.nextToken();
			if(!val.trim().equals(""))
				mProximityTag=Integer.parseInt(val);
			// Any failure in the remaining tokens is swallowed, so fields parsed before it keep
			// their new values and later ones keep their old values.
			try
			{
				mGroupId=Integer.parseInt(toktok.nextToken());
				mAllowLogging=Boolean.parseBoolean(toktok.nextToken());
				mEmailAddress=toktok.nextToken();
				if(mEmailAddress.trim().equals(""))
					mEmailAddress=null;
				mCloudRole=Integer.parseInt(toktok.nextToken());
				if(toktok.hasMoreTokens())
					mIsSystemIntegrator=Boolean.parseBoolean(toktok.nextToken());
			}
			catch(Exception e)
			{
			}
		}
		else
			super.processNbtLine(type, toktok);
	}

	public boolean HasCardOrFob(int id)
	{
		// 0 means no card or fob, so id 0 never matches even when both numbers are unset.
		if(id==0)
			return(false);
		if(mProximityCard==id)
			return(true);
		if(mProximityTag==id)
			return(true);
		return(false);
	}

	@Override
	protected byte ProcessUnkownReader()
	{
		return(UserTable.RESULT_NOT_DEFINED);
	}

	@Override
	public String toString()
	{
		String res;

		res=mName+": Fob= ";
		if(mProximityTag!=0)
			res+=mProximityTag;
		else
			res+="NA";
		res+=", ";
		if(mProximityCard!=0)
			res+=mProximityCard;
		else
			res+="NA";
		return(res);
	}

	@Override
	public byte ChildType()
	{
		return 1;
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws IOException
	{
		super.writeFieldsToJson(jg);
		writeJSonLongField(jg,CLOUD_USER_ID, mIdInCloud,0);
		// A non-blank email is written as a nested user object; otherwise the field is null.
		if(mEmailAddress!=null&&!mEmailAddress.trim().equals(""))
			writeJSonWritable(jg, USER, new CloudUser());
		else
			writeJSonNullFied(jg, USER);
		writeJSonArray(jg,ROLES,getRolesString());
		writeJSonNullableIntField(jg, TAG_NUMBER, mProximityTag, 0);
		writeJSonNullableIntField(jg, CARD_NUMBER, mProximityCard, 0);
		if(mGroupId==Group.NONE_GROUP_ID)
			writeJSonNullFied(jg,INSTALLATION_GROUP);
		else
			writeJSonWritable(jg,INSTALLATION_GROUP,new CloudGroup());
		writeJSonBooleanField(jg,PORTA_ENABLED, mAllowLogging);
	}

	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		if(fieldName.equals(CLOUD_USER_ID))
			mIdInCloud=jp.nextLongValue(0);
		else if(fieldName.equals(USER))
			new CloudUser().readFromJsonParser(jp);
		else if(fieldName.equals(ROLES))
			parseRole(readArrayFromJsonParser(jp));
		else if(fieldName.equals(TAG_NUMBER))
			mProximityTag=jp.nextIntValue(0);
		else if(fieldName.equals(CARD_NUMBER))
			mProximityCard=jp.nextIntValue(0);
		else if(fieldName.equals(INSTALLATION_GROUP))
			new CloudGroup().readFromJsonParser(jp);
		else if(fieldName.equals(PORTA_ENABLED))
			mAllowLogging=jp.nextBooleanValue();
		else
			super.readFieldFromJsonParser(fieldName, jp);
	}

	/**
	 * "owner" wins over "user", "si" only sets the integrator flag and never clears it, and any
	 * other list gives no access. For example, ["si","user"] gives integrator true and ROLE_USER.
	 */
	private void parseRole(List roles)
	{
		if(roles.contains("si"))
			mIsSystemIntegrator=true;
		if(roles.contains("owner"))
		{
			mCloudRole=ROLE_OWNER;
		}
		else if(roles.contains("user"))
		{
			mCloudRole=ROLE_USER;
		}
		else
		{
			mCloudRole=ROLE_NO_ACCES;
		}
	}

	/**
	 * The inverse of parseRole: an owner writes both "owner" and "user", and an empty list becomes
	 * ["none"]. For example, ROLE_OWNER without integrator gives ["owner","user"].
	 */
	private ArrayList getRolesString()
	{
		ArrayList list=new ArrayList();
		if(mIsSystemIntegrator)
			list.add("si");
		if(mCloudRole==ROLE_OWNER)
		{
			list.add("owner");
			list.add("user");
		}
		else if(mCloudRole==ROLE_USER)
		{
			list.add("user");
		}
		if(list.size()==0)
			list.add("none");
		return(list);
	}

	@Override
	protected String getUrlPath()
	{
		return URL_USER_PATH;
	}

	private class CloudUser extends JSonReadWritable
	{
		@Override
		public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException
		{
			if(fieldName.equals(EMAIL_ADDRESS))
				mEmailAddress=jp.nextTextValue();
			else
				readUnknownField(fieldName, jp);
		}

		@Override
		protected void writeFieldsToJson(JsonGenerator jg) throws IOException
		{
			writeJsonNullableStringField(jg,EMAIL_ADDRESS, mEmailAddress);
		}
	}

	private class CloudGroup extends JSonReadWritable
	{
		/**
		 * A JSON null for the installation group resets the user to the no-group id.
		 */
		@Override
		public void HandleReadNullValue()
		{
			mGroupId = Group.NONE_GROUP_ID;
		}

		@Override
		public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException
		{
			if(fieldName.equals(ID_IN_PROSOFT))
				mGroupId=jp.nextIntValue(Group.NONE_GROUP_ID);
			else
				readUnknownField(fieldName, jp);
		}

		@Override
		protected void writeFieldsToJson(JsonGenerator jg) throws IOException
		{
			writeJSonNullableIntField(jg, ID_IN_PROSOFT, mGroupId, Group.NONE_GROUP_ID);
		}
	}

	@Override
	public void writeToNbt(TTBufferedWriter writer) throws IOException
	{
		writer.writeData(new Object[]{"u",mIdInProsoft+"",mName});
		writer.writeData(new Object[]{"o",
			getNbtStringForCardOrTagNumber(mProximityCard),getNbtStringForCardOrTagNumber(mProximityTag),
			mGroupId+"",mAllowLogging+"",getNbtString(mEmailAddress),mCloudRole+"",mIsSystemIntegrator+""});
		writeBaseToNbt(writer);
	}

	/**
	 * Blank values are written as a single space so the token is not empty; on read, a blank email
	 * becomes null again.
	 */
	private String getNbtString(String nbtString)
	{
		if(nbtString==null||nbtString.trim().equals(""))
			return " ";
		else
			return nbtString;
	}

	private String getNbtStringForCardOrTagNumber(int number)
	{
		if(number==0)
			return " ";
		return (number+"");
	}

	@Override
	public boolean isEqualTo(UserGroupBase other)
	{
		// other must be a User, otherwise the cast throws. Ids are not compared, unlike in Group.
		// A null email equals "" only when this side is null; if other's email is null and this
		// side has any value, the result is false.
		User otherUser=(User)other;
		String localEmail="";
		String remoteEmail="";
		if(mEmailAddress!=null)
			localEmail=mEmailAddress;
		if(otherUser.mEmailAddress!=null)
			remoteEmail=otherUser.mEmailAddress;
		// this side's mName must be non-null too, or the equals call below throws.
		if(otherUser.mName==null)
			return false;
		if(otherUser.mEmailAddress==null &&mEmailAddress!=null)
			return false;
		return mGroupId==otherUser.mGroupId&&
		mName.equals(otherUser.mName)&&
		localEmail.equals(remoteEmail)&&
		mCloudRole==otherUser.mCloudRole&&
		mAllowLogging==otherUser.mAllowLogging&&
		mProximityTag==otherUser.mProximityTag&&
		mIsSystemIntegrator==otherUser.mIsSystemIntegrator&&
		mProximityCard==otherUser.mProximityCard;
	}
}
