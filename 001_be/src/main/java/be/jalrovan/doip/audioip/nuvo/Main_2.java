/*
 * Static helpers that each write one fixed request into a Jackson generator: an id, a url and a
 * method, and for some a params object holding a context with an item, an index and a parent. Only
 * SetVolumeLevel writes its own enclosing braces and flushes. The rest write bare fields, so the
 * caller must open an object before the call and close it afterwards. Some helpers let generator
 * errors propagate, while others catch them, print the stack trace and return normally.
 */
package be.jalrovan.doip.audioip.nuvo;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class Main_2
{

	/**
	 * Writes a complete request object whose params hold a single toggle operation, then flushes
	 * so the buffered output reaches the generator's target.
	 */
	private static void SetVolumeLevel(JsonGenerator jg) throws JsonGenerationException,IOException
	{
		jg.writeStartObject();
		jg.writeStringField("id", "req-5");
		jg.writeStringField("url", "/stable/av/volume");
		jg.writeStringField("method", "updateValue");
		
		// Opens the params object; the next writeEndObject closes it, and the one after that
		// closes the request itself.
		jg.writeObjectFieldStart("params");
		jg.writeStringField("operation", "toggle");
		jg.writeEndObject(); 
		
		jg.writeEndObject();
		jg.flush();
	}
	
	/**
	 * Writes fields only and leaves the enclosing object open and unflushed. It opens three
	 * objects here (params, context and item), and each is closed further down in reverse order.
	 */
	private static void TuneInFavoriteOne(JsonGenerator jg) throws JsonGenerationException,IOException
	{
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
		jg.writeEndObject(); //end item
		
		// index sits inside context, beside item and parent, and is written after item has been
		// closed.
		jg.writeNumberField("index", 0);
		jg.writeObjectFieldStart("parent");
		jg.writeStringField("url", "tunein:browse?c=presets&formats=mp3,aac&partnerId=YOUR_PARTNER_ID&serial=YOUR_SERIAL&nsdkDisplayName=My Favorites");
		jg.writeStringField("type", "container");
		jg.writeStringField("title", "My Favorites");
		jg.writeStringField("creator", "tuneIn");
		jg.writeEndObject(); //end parent
		
		jg.writeEndObject(); //end context
		jg.writeEndObject(); //end params

	}
	
	/**
	 * Same params, context, item, index and parent shape as the request above, but for a browse
	 * call; errors propagate to the caller.
	 */
	private static void TuneInFavorites(JsonGenerator jg) throws JsonGenerationException,IOException
	{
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
		jg.writeEndObject(); //end item
		
		jg.writeNumberField("index", 0);
		jg.writeObjectFieldStart("parent");
		jg.writeStringField("url", "tunein:browse");
		jg.writeStringField("type", "container");
		jg.writeStringField("title", "TuneIn");
		jg.writeStringField("creator", "tuneIn");
		jg.writeEndObject(); //end parent
		
		jg.writeEndObject(); //end context
		jg.writeEndObject(); //end params
	}
	
	/**
	 * Shortest form: id, url and method, with no params.
	 */
	private static void TuneInStable(JsonGenerator jg) throws JsonGenerationException,IOException
	{
		jg.writeStringField("id", "req-2");
		jg.writeStringField("url","/stable/tuneIn/");
		jg.writeStringField("method", "browse");
	}

	
	/**
	 * Errors here are printed and absorbed, so the caller carries on as if the fields had been
	 * written.
	 */
	private static void MusicStable(JsonGenerator jg)
	{
		try
		{
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/music/");
			jg.writeStringField("method","browse");
		} catch (JsonGenerationException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	private static void PlaySpecific(JsonGenerator jg)
	{
			try
			{
			jg.writeStringField("id", "req-5");
			jg.writeStringField("url", "nuvoremote:memberId-0025ed1c1d84/nuvoApi:gav/play");
			jg.writeStringField("method","invoke");
			
			jg.writeObjectFieldStart("params");
			jg.writeObjectFieldStart("context");
			jg.writeObjectFieldStart("item");
			
			jg.writeStringField("url","nuvoremote:memberId-0025ed1c1d84/nuvoApi:gav/play");
			jg.writeStringField("type", "action");
			// This id belongs to the item object and is separate from the request id written at
			// the top.
			jg.writeStringField("id", "play"); 
			jg.writeEndObject();
			
			jg.writeNumberField("index", 14);
			jg.writeObjectFieldStart("parent");
			jg.writeStringField("url", "nuvoApi:av/");
			jg.writeStringField("type", "container");
			jg.writeEndObject(); //end parent
			
			// These two closes finish context and params; the request object stays open for the
			// caller.
			jg.writeEndObject(); //end context
			
			jg.writeEndObject(); //end params
			
		} catch (JsonGenerationException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	private static void AvsStable(JsonGenerator jg)
	{
		try
		{
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/avs/");
			jg.writeStringField("method","browse");
		} catch (JsonGenerationException e) { e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	private static void StatusStable(JsonGenerator jg)
	{
		try
		{
			jg.writeStringField("id", "req-1");
			jg.writeStringField("url", "/stable/av/");
			jg.writeStringField("method","browse");
		} catch (JsonGenerationException e) { e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Same short form as the two helpers above, but with the invoke method in place of browse.
	 */
	private static void PlayStable(JsonGenerator jg)
	{
		try
		{
			jg.writeStringField("id", "req-6");
			jg.writeStringField("url", "/stable/av/play");
			jg.writeStringField("method","invoke");
		} catch (JsonGenerationException e) { e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	
	/**
	 * Browse request whose context parent describes the containing menu, with index 1 where the
	 * favorites requests use 0.
	 */
	private static void WriteTuneInNonStable(JsonGenerator jg) 
	{
		try 
		{
			jg.writeStringField("id", "req-4");
			jg.writeStringField("url", "tunein:");
			jg.writeStringField("method","browse");
			
			jg.writeObjectFieldStart("params");
			jg.writeObjectFieldStart("context"); //context
			jg.writeObjectFieldStart("item"); //context->item
			
			jg.writeStringField("url","tunein:");
			jg.writeStringField("title", "TuneIn");
			jg.writeStringField("type", "container");
			jg.writeStringField("id", "tuneIn");
			jg.writeStringField("icon", "skin:iconTuneIn");
			
			jg.writeEndObject();
			jg.writeNumberField("index", 1);
			
			jg.writeObjectFieldStart("parent");
			jg.writeStringField("type", "container");
			jg.writeStringField("url", "services:browse");
			jg.writeStringField("title", "Music");
			jg.writeStringField("icon", "skin:iconMusicServices");
			
			jg.writeEndObject();
			
			jg.writeEndObject(); //end context
			
			jg.writeEndObject(); //end params
		} catch (JsonGenerationException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} 
		
	}
	

}
