/*
 * Writes request objects for a networked audio player through a Jackson JsonGenerator. Each
 * request has id, url and method fields, and some add a params object nesting context, item, index
 * and parent. Only SetVolumeLevel opens and closes its own outer object and flushes. Every other
 * method writes fields into an object the caller must already have opened and must later close and
 * flush. Methods declared to throw pass generator errors to the caller, while those with try
 * blocks print the stack trace and return, leaving the fields written so far in place.
 */
package be.jalrovan.doip.audioip.nuvo;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class Main {
	/**
	 * Writes one complete request whose params hold only an operation of toggle. The flush pushes
	 * it from the generator's buffer to the underlying output at once.
	 */
	private static void SetVolumeLevel(JsonGenerator jg) throws JsonGenerationException, IOException {
		jg.writeStartObject();

		jg.writeStringField("id", "req-5");
		jg.writeStringField("url", "/stable/av/volume");
		jg.writeStringField("method", "updateValue");

		jg.writeObjectFieldStart("params");
		jg.writeStringField("operation", "toggle");
		jg.writeEndObject(); // params obj

		jg.writeEndObject(); // outer obj
		jg.flush();
	}

	/**
	 * Writes a load request for one preset entry: context carries the item to load, its index 0 in
	 * its list and the parent list. The three closing calls match the three objects opened here
	 * (params, context and parent are closed, item earlier), so the generator ends back in the
	 * caller's object.
	 */
	private static void TuneInFavoriteOne(JsonGenerator jg) throws JsonGenerationException, IOException {

		jg.writeStringField("id", "req-11");
		jg.writeStringField("url", "/stable/contextAv/load");
		jg.writeStringField("method", "invoke");
		jg.writeObjectFieldStart("params");
		jg.writeObjectFieldStart("context");
		jg.writeObjectFieldStart("item");
		jg.writeStringField("title", "101.5 | MNM (Top 40/Pop)");
		jg.writeBooleanField("hasMenu", true);
		jg.writeBooleanField("av", true);
		jg.writeStringField("creator", "tuneIn");
		jg.writeStringField("url", "/stable/contextAv/load");
		jg.writeStringField("resourceUrl", "http://opml.radiotime.com/Tune.ashx?id=s59574&formats=mp3,aac&partnerId=YOUR_PARTNER_ID&serial=YOUR_SERIAL");
		jg.writeStringField("icon", "http://d1i6vahw24eb07.cloudfront.net/s10861q.png");
		jg.writeStringField("type", "action");
		jg.writeStringField("avId", "tunein:browse?nsdkGuideId=s59574");
		jg.writeStringField("subtitle", "Music and more");
		jg.writeEndObject(); // item obj
		jg.writeNumberField("index", 0);
		jg.writeObjectFieldStart("parent");
		jg.writeStringField("url", "tunein:browse?c=presets&formats=mp3,aac&partnerId=YOUR_PARTNER_ID&serial=YOUR_SERIAL&nsdkDisplayName=My Favorites");
		jg.writeStringField("type", "container");
		jg.writeStringField("title", "My Favorites");
		jg.writeStringField("creator", "tuneIn");
		jg.writeEndObject(); // parent obj
		jg.writeEndObject(); // context obj
		jg.writeEndObject(); // params obj
	}

	/**
	 * Writes a browse request for the favorites container, where item is the container itself and
	 * parent is the service root it was reached from, nested the same way as the load request.
	 */
	private static void TuneInFavorites(JsonGenerator jg) throws JsonGenerationException, IOException {

		jg.writeStringField("id", "req-3");
		jg.writeStringField("url", "tunein:browse/uri/Browse.ashx?c=presets&formats=mp3,aac&partnerId=YOUR_PARTNER_ID&serial=YOUR_SERIAL&nsdkDisplayName=My%20Favorites");
		jg.writeStringField("method", "browse");

		jg.writeObjectFieldStart("params");
		jg.writeObjectFieldStart("context");
		jg.writeObjectFieldStart("item");
		jg.writeStringField("url", "tunein:browse/uri/Browse.ashx?c=presets&formats=mp3,aac&partnerId=YOUR_PARTNER_ID&serial=YOUR_SERIAL&nsdkDisplayName=My%20Favorites");
		jg.writeStringField("type", "container");
		jg.writeStringField("title", "My Favorites");
		jg.writeStringField("creator", "tuneIn");
		jg.writeStringField("icon", "skin:iconTuneInMyPresets");
		jg.writeEndObject(); // item obj
		jg.writeNumberField("index", 0);
		jg.writeObjectFieldStart("parent");
		jg.writeStringField("url", "tunein:browse");
		jg.writeStringField("type", "container");
		jg.writeStringField("title", "TuneIn");
		jg.writeStringField("creator", "tuneIn");
		jg.writeEndObject(); // parent obj
		jg.writeEndObject(); // context obj
		jg.writeEndObject(); // params obj

	}

	/**
	 * Writes only the three header fields with no params, leaving anything further to the caller.
	 */
	private static void TuneInStable(JsonGenerator jg) throws JsonGenerationException, IOException {

		jg.writeStringField("id", "req-2");
		jg.writeStringField("url", "/stable/tuneIn/");
		jg.writeStringField("method", "browse");
	}

	/**
	 * Same three header fields as the other bare browse requests, differing only in url and id.
	 */
	private static void MusicStable(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/music/");
			jg.writeStringField("method", "browse");
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes an invoke of the play action at index 14 of its parent container. The second id field
	 * is valid because it lands inside item, not in the outer object that already has one.
	 */
	private static void PlaySpecific(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-5");
			jg.writeStringField("url", "nuvoremote:memberId-00005e005300/nuvoApi:gav/play");
			jg.writeStringField("method", "invoke");
			jg.writeObjectFieldStart("params");
			jg.writeObjectFieldStart("context");
			jg.writeObjectFieldStart("item");
			jg.writeStringField("url", "nuvoremote:memberId-00005e005300/nuvoApi:gav/play");
			jg.writeStringField("type", "action");
			jg.writeStringField("id", "play");
			jg.writeEndObject(); // item obj
			jg.writeNumberField("index", 14);
			jg.writeObjectFieldStart("parent");
			jg.writeStringField("url", "nuvoApi:av/");
			jg.writeStringField("type", "container");
			jg.writeEndObject(); // parent obj
			jg.writeEndObject(); // context obj
			jg.writeEndObject(); // params obj
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void AvsStable(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/avs/");
			jg.writeStringField("method", "browse");
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void StatusStable(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/av/");
			jg.writeStringField("method", "browse");
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Header fields of an invoke with no params, unlike PlaySpecific, which also sends the item
	 * context.
	 */
	private static void PlayStable(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-6");
			jg.writeStringField("url", "/stable/av/play");
			jg.writeStringField("method", "invoke");
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a browse request for the service container at index 1 of the music services list,
	 * with the same params nesting as the other context requests.
	 */
	private static void WriteTuneInNonStable(JsonGenerator jg) {
		try {
			jg.writeStringField("id", "req-4");
			jg.writeStringField("url", "tunein:");
			jg.writeStringField("method", "browse");
			jg.writeObjectFieldStart("params");
			jg.writeObjectFieldStart("context");
			jg.writeObjectFieldStart("item");
			jg.writeStringField("url", "tunein:");
			jg.writeStringField("title", "TuneIn");
			jg.writeStringField("type", "container");
			jg.writeStringField("id", "tuneIn");
			jg.writeStringField("icon", "skin:iconTuneIn");
			jg.writeEndObject(); // item obj
			jg.writeNumberField("index", 1);
			jg.writeObjectFieldStart("parent");
			jg.writeStringField("type", "container");
			jg.writeStringField("url", "services:browse");
			jg.writeStringField("title", "Music");
			jg.writeStringField("icon", "skin:iconMusicServices");
			jg.writeEndObject(); // parent obj
			jg.writeEndObject(); // context obj
			jg.writeEndObject(); // params obj
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
