/*
 * A user group extending UserGroupBase with a hash string, an NBT 'g' line and the cloud
 * installation group id in JSON. Id NONE_GROUP_ID (1) means no group: sendUserGroupBase skips it,
 * and User writes a null installation group for it.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.ethernet.cloud.connection.HttpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Group extends UserGroupBase
{
	public static final int NONE_GROUP_ID=1;

	static String URL_GROUP_PATH ="installation_group/";

	private static String CLOUD_GROUP_ID="installationGroupID";
	private String mHash;

	public Group(short id, String name, String hash)
	{
		super(id, name);
		mHash=hash;
	}

	public Group()
	{
	}

	public String getHash()
	{
		return(mHash);
	}

	@Override
	public String toString()
	{
		return mName;
	}

	/**
	 * Only commands 0xF2 and 0x87 get data. For example, id 0x0102 with a two-character hash gives
	 * 6 bytes: 0xDB, 0x01, 0x02, 0x00 and the two hash bytes. Any other command logs a warning and
	 * returns null, so callers must handle null.
	 */
	public byte[] getMessageData(byte cmd)
	{
		if((cmd==(byte)0xF2)||(cmd==(byte)0x87))
		{
			byte[] mess=new byte[4+mHash.length()];
			mess[0]=(byte)0xDB;
			mess[1]=(byte)((mIdInProsoft&0xFF00)>>8);
			mess[2]=(byte)(mIdInProsoft&0x00FF);
			mess[3]=(byte)0x00;
			try
			{
				// Copies mHash.length() bytes, which matches because ASCII encoding yields one
				// byte per character.
				System.arraycopy(mHash.getBytes("ASCII"),0,mess,4,mHash.length());
			}
			catch(UnsupportedEncodingException e)
			{
			}
			return(mess);
		}
		else
		{
			TDSMain.cu.log.warn("Only reports are alowed for user: "+mName);
			return(null);
		}
	}

	@Override
	public byte ChildType()
	{
		return(2);
	}

	@Override
	protected String getUrlPath()
	{
		return URL_GROUP_PATH;
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException
	{
		super.writeFieldsToJson(jg);
		writeJSonLongField(jg,CLOUD_GROUP_ID, mIdInCloud,0);
	}

	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		if(fieldName.equals(CLOUD_GROUP_ID))
			mIdInCloud=jp.nextLongValue(0);
		else
			super.readFieldFromJsonParser(fieldName, jp);
	}

	@Override
	protected void sendUserGroupBase(HttpConnection httpConnection, String baseHostName, LockObject lockObject, byte httpMethod) throws CloudCryptoException, IOException, CloudNetworkException
	{
		if(mIdInProsoft==NONE_GROUP_ID)
			return;
		super.sendUserGroupBase(httpConnection, baseHostName, lockObject, httpMethod);
	}

	@Override
	public void writeToNbt(TTBufferedWriter writer) throws IOException
	{
		// The hash is written as a token, so it must not contain the writer's separators.
		writer.writeData(new Object[]{"g",mIdInProsoft+"",mName,mHash});
		writeBaseToNbt(writer);
	}

	@Override
	public boolean isEqualTo(UserGroupBase other)
	{
		// The hash is not compared, so groups that differ only in hash count as equal.
		return mIdInProsoft==other.mIdInProsoft&&
		mIdInCloud==other.mIdInCloud&&
		mName.equals(other.mName);
	}
}
