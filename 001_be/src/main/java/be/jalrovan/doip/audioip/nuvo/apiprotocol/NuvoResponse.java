/*
 * Parses one incoming API message and answers questions about it. The JSON parser hands each field
 * name to readFieldFromJsonParser, which fills type, id and channel, a browse result, an error or
 * a list of browse events; unrecognized fields go to readUnknownField. Callers then classify the
 * message with IsReply, IsEvent, IsError or IsClosed, match it to a channel, and either navigate
 * the result's children by index, title, subtitle or id, or push the reply or its events into an
 * ExtendedAudioZone. The child and item accessors throw when no result was parsed instead of
 * returning null.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoBrowseEvent;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoBrowseResult;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoError;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoItem;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoVolume;
import be.jalrovan.doip.audioip.nuvo.apicontent.constants.Constants;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;
import be.jalrovan.doip.audioip.nuvo.interfaces.INuvoResult;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.json.JSonReadable;
import be.jalrovan.doip.json.JSonReadableGenerator;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.List;

public class NuvoResponse extends JSonReadable {

    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String CHANNEL = "channel";
    private static final String RESULT = "result";
    private static final String ERROR = "error";
    private static final String EVENT = "event";

    String mType;
    String mId;
    String mChannel;
    INuvoResult mResult;
    NuvoError mError;
    /**
     * Raw list filled by ReadEventField; every element is a NuvoBrowseEvent, which
     * UpdateEventToAudioZone relies on when casting.
     */
    List mEvents;

    @Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
        if (fieldName.equals(TYPE)) {
            mType = jp.nextTextValue();
        } else if (fieldName.equals(ID)) {
            mId = jp.nextTextValue();
        } else if (fieldName.equals(CHANNEL)) {
            mChannel = jp.nextTextValue();
        } else if (fieldName.equals(EVENT)) {
            ReadEventField(jp);
        } else if (fieldName.equals(ERROR)) {
            ReadErrorField(jp);
        } else if (fieldName.equals(RESULT)) {
            ReadResultField(jp);
        } else {
            readUnknownField(fieldName, jp);
        }
    }

    private void ReadEventField(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException {
        mEvents = readArrayFromParser(jp, new JSonReadableGenerator() {
            @Override
            public JSonReadable generateInstance() {
                return new NuvoBrowseEvent();
            }
        });
    }

    private void ReadErrorField(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException {
        mError = new NuvoError();
        mError.readFromJsonParser(jp);

        // Marks the message as an error so IsError returns true even when the type field said
        // otherwise, unless a type field read later overwrites it.
        mType = ERROR;
    }

    private void ReadResultField(JsonParser jp) throws IOException, UnexpectedTokenException {
        // The result is parsed as a NuvoBrowseResult whatever request it answers.
        NuvoBrowseResult result = new NuvoBrowseResult();
        result.readFromJsonParser(jp);

        mResult = result;
    }

    public boolean IsReply() {
        // Only the exact type string "reply" counts; putting the literal first makes a null type
        // return false.
        if ("reply".equals(mType)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean IsEvent() {
        // An event message with an empty or missing event list is not treated as an event.
        if ("event".equals(mType) && mEvents != null && mEvents.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean IsClosed(){
        if ("closed".equals((mType))) return true;
        else return false;
    }

    public boolean IsError() {
        if (ERROR.equals(mType)) {
            return true;
        } else {
            return false;
        }
    }

    public String GetChannel() {
        return mChannel;
    }


    public String GetError() {
        if (mError != null) {
            return mError.GetError();
        } else {
            return "";
        }
    }

    public String getId() {
        return mId;
    }

    public int GetChildIndexByTitle(String title) throws NoSuchChildException {
        if (mResult == null) {
            throw new NoSuchChildException();
        }else{
            return mResult.GetChildIndexByTitle(title);
        }
    }


    public int GetChildIndexBySubTitle(String subTitle) throws NoSuchChildException {

        if (mResult == null) {
            throw new NoSuchChildException();
        }else{
            return mResult.GetChildIndexBySubTitle(subTitle);
        }
    }

    public NuvoItem GetChildByIndex(int childIndex) throws NoSuchChildException {
        return GetChildByIndex(childIndex, false);
    }

    public NuvoItem GetChildByIndex(int childIndex, boolean ignoreHeaders) throws NoSuchChildException {
        if (mResult == null) {
            throw new NoSuchChildException();
        }
        return mResult.GetChildByIndex(childIndex, ignoreHeaders);
    }

    /**
     * Throws NoItemException rather than NoSuchChildException when no result was parsed.
     */
    public NuvoItem GetItem() throws NoItemException {
        if (mResult == null) {
            throw new NoItemException();
        }
        return mResult.GetItem();

    }

    public int GetChildIndexById(String id) throws NoSuchChildException {
        if (mResult == null) {
            throw new NoSuchChildException();
        }else{
            return mResult.GetChildIndexById(id);
        }
    }

    public NuvoItem GetChildById(String id) throws NoSuchChildException {
        if (mResult == null) {
            throw new NoSuchChildException();
        }
        return mResult.GetChildById(id);
    }

    public int GetChildrenCount() throws NoSuchChildException {
        if (mResult == null){
            throw new NoSuchChildException();
        }
        return mResult.GetChildrenCount();
    }

    /**
     * Copies what it can of a reply into the zone: the name from the result's item title, volume
     * level and mute from the "volume" child, state from the "state" child, then info from the
     * "info" child. Each part has its own try block, so a missing child skips only that part; the
     * name step swallows any exception. Info is read only after the state child was found and
     * applied, since its lookup is nested in the state block.
     */
    public void UpdateReplyToAudioZone(ExtendedAudioZone az) {
        if (az == null) return;
        if (mResult == null) return;

        //name
        try{
            az.SetRealZoneName(mResult.GetItem().GetTitle());
        }catch(Exception e){

        }

        //volume
        try{
            NuvoVolume volume = GetChildById(Constants.NuvoAvVolumeId).GetValue().GetVolume();
            az.SetVolume((byte)(volume.GetLevel()), volume.GetMute());
        } catch (NoSuchChildException e) {
        }


        //state
        try {
            NuvoItem stateItem = GetChildById(Constants.NuvoAvStateId);
            stateItem.UpdateAudioZoneState(az);

            //info
            try {
                NuvoItem infoItem = GetChildById(Constants.NuvoAvInfoId);

                //info is skipped while the zone is in state 37
                if (az.getState()!=37) {
                    infoItem.UpdateAudioZoneInfo(az);
                }

            } catch (NoSuchChildException e1) {
            }
        } catch (NoSuchChildException e) {
        }
    }

    /**
     * Applies each parsed event to the zone in the order received; nothing happens when the
     * message had no event field.
     */
    public void UpdateEventToAudioZone(ExtendedAudioZone az) {
        if (az == null) return;
        if (mEvents == null) return;

        for (Object eventObject : mEvents) {
            NuvoBrowseEvent event = (NuvoBrowseEvent) (eventObject);
            event.UpdateToAudioZone(az);
        }
    }

    public List GetEvents() {
        return mEvents;
    }

    public boolean ChannelEquals(String channel) {
        // A missing channel on either side never matches, even when both are null.
        if ((channel == null) || (mChannel == null)) return false;

        return mChannel.equals(channel);
    }
}
