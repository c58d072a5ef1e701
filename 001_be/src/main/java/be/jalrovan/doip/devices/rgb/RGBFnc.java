/*
 * Drives one RGB light as three dimmable channel outputs held in mRood, mGroen and mBlauw, which
 * addFncSet must fill before any command arrives. deviceDo routes protocol commands to deviceOn,
 * deviceOff or deviceToggle, and these log and send a per-channel command to each output. The
 * dim-step and colour-cycle helpers build their own commands and re-enter deviceDo, while
 * DimToggle calls deviceOn and deviceOff directly. The levels mLastRval, mLastGval and mLastBval
 * are shared state, written both by these commands and by childChanged when an output reports
 * back. State and error changes end in updateParents, which fans out to central units, GUIs, touch
 * screens and the update queue.
 */
package be.jalrovan.doip.devices.rgb;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.dimmers.DimmableDevice;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.awt.Color;

public class RGBFnc extends RGBBaseFnc
{
	OptFncSet mRood;
	OptFncSet mGroen;
	OptFncSet mBlauw;
	
	/**
	 * Last level sent to or reported by each channel, in percent as produced by
	 * Dimmer.ConvertDimValToPerc. The reports also use these levels as indexes into
	 * Dimmer.PercTo255.
	 */
	byte mLastRval=0;
	byte mLastGval=0;
	byte mLastBval=0;
	
	/**
	 * Colour ratio with the brightest channel scaled to 100 (see SaveLastPreset). The dim steps
	 * keep this ratio while changing brightness. 100/100/100 stands for equal channels or an
	 * all-zero colour.
	 */
	byte mLastRpreset=100;
	byte mLastGpreset=100;
	byte mLastBpreset=100;

	/**
	 * Last colour that had at least one channel above zero. deviceToggle restores it when
	 * switching on without data.
	 */
	byte mLastR_ONval=100;
	byte mLastG_ONval=100;
	byte mLastB_ONval=100;
	
	public RGBFnc(String dname, short dnbr, byte cen)
	{
		super(dname,dnbr,cen);
	}

	/**
	 * Only the types 'r', 'g' and 'b' store the set, which must be an OptFncSet for the cast. Any
	 * other type is logged, yet the method still returns true.
	 */
	public boolean addFncSet(TTFncSet fs, char type)
	{
		if (type=='r')
			mRood=(OptFncSet)fs;
		else if (type=='g')
			mGroen=(OptFncSet)fs;
		else if (type=='b')
			mBlauw=(OptFncSet)fs;
		else
			TDSMain.cu.log.error("Could not add functionset to RGB function"+", type = "+type+", RGB function = "+this.getName());
		return true;
	}
	
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
	{
		// When the command belongs to another central unit it is handed over, and nothing below
		// runs.
		if (transferDoToOtherCentralUnit(command, action, level, option, data) == true)
			return true;

		// Snapshot taken so the check at the end notifies parents only when a level really
		// changed.
		byte rlast=mLastRval;
		byte glast=mLastGval;
		byte blast=mLastBval;
		
		boolean result=false;
		switch(command)
		{
		case 1:
		case 2:
			// Dim actions are refused here, and any other action toggles.
			if (action==Actions.SET_RGB_COLOR) //Rgb level
				result=deviceOn(command, action, level, option, data);
			else if ((action==Actions.DIMUPDOWN) || (action==Actions.DIMUP) || (action==Actions.DIMDOWN))
				result=false; 
			else
				result=deviceToggle(action, level, option, data);
			break;
		// Commands 3 and 9 are refused without touching state or notifying parents.
		case 3:
			return false;
		case 5:
		case 7:
		case 0xFF:
			// On these on-style commands, level 0 means off; the command is first mapped through
			// getCorrespondingOff.
			if (level!=0)
				result=deviceOn(command, action, level, option, data);
			else
				result=deviceOff(getCorrespondingOff(command), action, level, option, data);
			break;
		case 0:
		case 6:
		case 8:
			result=deviceOff(command, action, level, option, data);
			break;
		case 9:
			return false;
		default:
			TDSMain.cu.log.error("Device "+this.getName()+"Wrong command: "+command);
			return false;
		}			
		// The colour is remembered only while something is lit. An off command therefore keeps the
		// last lit colour for a later toggle.
		if ((mLastRval>0) || (mLastGval>0) || (mLastBval>0))
		{
			mLastR_ONval=mLastRval;
			mLastG_ONval=mLastGval;
			mLastB_ONval=mLastBval;
		}
		if ((rlast!=mLastRval) || (glast!=mLastGval) || (blast!=mLastBval))
			updateParents((short)0x01);
		return result;
	}

	/**
	 * Accepts four actions. SET_RGB_COLOR, 0xe9 and 0x02 carry values that are converted with
	 * ConvertDimValToPerc, and they also refresh the preset ratio. 0x11 carries ready percentages,
	 * which are used as they are, so the dim steps and toggles that send it leave the ratio alone.
	 * Any other action returns false without side effects.
	 */
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		switch (act)
		{
		case Actions.SET_RGB_COLOR:		//Rgb level
		case (byte) 0xe9:
		case (byte) 0x02:		//On
		case (byte) 0x11:		//On with rgb level
			byte r=0;
			byte g=0;
			byte b=0;
			byte fade=0;
			if ((act==Actions.SET_RGB_COLOR)||(act==(byte) 0x02) || (act==(byte) 0xe9))
			{
				try
				{
					r=(byte)Dimmer.ConvertDimValToPerc(data[0]);
					g=(byte)Dimmer.ConvertDimValToPerc(data[1]);
					b=(byte)Dimmer.ConvertDimValToPerc(data[2]);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					TDSMain.cu.log.error("Error in RGB On function, data not correct");
					return false;
				}
				catch (NullPointerException ee)
				{
					TDSMain.cu.log.error("Error in RGB On function, no data present");
					return false;
				}
				SaveLastPreset(r, g, b);
			}
			else
			{
				r=data[0];
				g=data[1];
				b=data[2];
			}
			// opt holds two fade codes: the high nibble applies when going fully off, the low
			// nibble otherwise. For example, 0x31 gives 3 for off and 1 for on.
			if ((r<=0) && (g<=0) && (b<=0))
				fade=(byte)((opt & 0xf0) >> 4);
			else
				fade=(byte)(opt & 0x0f);
			
			// Each channel's distance from its output's current level picks its own fade code. A
			// channel that does not move gets fade 0.
			int r_dif=((DimmableDevice) mRood.mOutp).CalcCurrentState()-r;
			if (r_dif<0)
				r_dif*=-1;
			int g_dif=((DimmableDevice) mGroen.mOutp).CalcCurrentState()-g;
			if (g_dif<0)
				g_dif*=-1;
			int b_dif=((DimmableDevice) mBlauw.mOutp).CalcCurrentState()-b;
			if (b_dif<0)
				b_dif*=-1;

			int fr=0;
			int fg=0;
			int fb=0;
			if (r_dif!=0)
				fr=CalculateFade(fade, r_dif);
			if (g_dif!=0)
				fg=CalculateFade(fade, g_dif);
			if (b_dif!=0)
				fb=CalculateFade(fade, b_dif);
			boolean on=true;
			// Levels are stored before the outputs are driven, so childChanged, which compares
			// against these fields, sees the target levels.
			synchronized (this)
			{
				mLastBval=b;
				mLastGval=g;
				mLastRval=r;

				// A channel at 0 gets command 0x00 and any other level gets 0xff. All three
				// outputs are driven even if one fails, and the result is false if any of them
				// failed.
				int cmdR=(r>0)?0xff:0x00;
				int cmdG=(g>0)?0xff:0x00;
				int cmdB=(b>0)?0xff:0x00;
				
				TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mRood.mOutp.adr.getLogString()+";"+cmdR+";"+2+";"+r+";"+fr);
				if (!mRood.mOutp.deviceDo(cmdR,(byte)2,r,(byte)fr))
					on=false;
				TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mGroen.mOutp.adr.getLogString()+";"+cmdG+";"+2+";"+g+";"+fg);
				if (!mGroen.mOutp.deviceDo(cmdG,(byte)2,g,(byte)fg))
					on=false;
				TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mBlauw.mOutp.adr.getLogString()+";"+cmdB+";"+2+";"+b+";"+fb);
				if (!mBlauw.mOutp.deviceDo(cmdB,(byte)2,b,(byte)fb))
					on=false;
			}
			return on;
		}
		return false;
	}

	/**
	 * Sends command 0 to all three outputs, passing the caller's level and option unchanged.
	 * Unlike deviceOn, it computes no per-channel fade and leaves the presets and the last lit
	 * colour untouched.
	 */
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		boolean of=true;
		synchronized (this)
		{
			mLastBval=0;
			mLastGval=0;
			mLastRval=0;
			TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mRood.mOutp.adr.getLogString()+";"+0+";"+2+";"+lvl+";"+opt);
			if (!mRood.mOutp.deviceDo(0,(byte)2,lvl,opt))
				of=false;
			TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mGroen.mOutp.adr.getLogString()+";"+0+";"+2+";"+lvl+";"+opt);
			if (!mGroen.mOutp.deviceDo(0,(byte)2,lvl,opt))
				of=false;
			TDSMain.cu.log.tds("A;"+this.getAddress().getLogString()+";"+mBlauw.mOutp.adr.getLogString()+";"+0+";"+2+";"+lvl+";"+opt);
			if (!mBlauw.mOutp.deviceDo(0,(byte)2,lvl,opt))
				of=false;
		}
		return of;
	}
	
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized (this)
		{
			// Without data, the toggle goes by the outputs' actual states. If all are off, it
			// turns on with the last lit colour (act 0x11, percentages); if anything is lit, it
			// turns off.
			if (data==null)
			{
				if ((mRood.mOutp.getState()==0) && (mGroen.mOutp.getState()==0) && (mBlauw.mOutp.getState()==0))
				{
					byte[] tgldata=new byte[3];
					tgldata[0]=mLastR_ONval;
					tgldata[1]=mLastG_ONval;
					tgldata[2]=mLastB_ONval;
					// If no lit colour was remembered, red alone at 100 is used, so the toggle
					// still turns something on.
					if ((mLastR_ONval==0) && (mLastG_ONval==0) && (mLastB_ONval==0))
						tgldata[0]=100;
					return deviceOn(0xff, (byte)0x11, lvl, opt, tgldata);
				}	
				else
					return deviceOff(0, act, lvl, opt, data);
			}
			else
			{
				// With data, a colour that differs from the stored levels is applied, and
				// requesting the current colour again turns the light off. The caller's act is
				// passed on, so deviceOn must accept it or the call returns false.
				if ((Dimmer.ConvertDimValToPerc(data[0])!=mLastRval) || (Dimmer.ConvertDimValToPerc(data[1])!=mLastGval) || (Dimmer.ConvertDimValToPerc(data[2])!=mLastBval))
					return deviceOn(0xff, act, lvl, opt, data);
				else
					return deviceOff(0, act, lvl, opt, data);
			}
		}
	}
	
	/**
	 * Scales the requested fade time by 100/diff, then picks the index just before the first
	 * fadeToSeconds entry above that scaled time. The result is capped at 15 and copied into both
	 * nibbles. Example: diff 50 doubles fadeToSeconds[fade], and if that lands on index 5 the
	 * result is 0x55. If even entry 0 is larger, 0 is returned.
	 */
	private int CalculateFade(int fade, int diff)
	{
		int colorFade=0;
		
		double secondfade=fadeToSeconds[fade];
		secondfade=(secondfade*100)/diff;
		for(int i=0; i<fadeToSeconds.length; i++)
		{
			if (fadeToSeconds[i]>secondfade)
				break;
			colorFade=i;
		}
		if (colorFade>15)
			colorFade=15;
		colorFade=colorFade | colorFade<<4;
		return colorFade;		
	}	
	
	/**
	 * Stores the colour as a ratio with the brightest channel at 100 and the others rounded; ties
	 * go to red, then green. Example: 40/20/10 gives 100/50/25. An all-zero colour resets the
	 * ratio to 100/100/100. At least one preset always ends at 100.
	 */
	private void SaveLastPreset(byte r, byte g, byte b)
	{
		double max=b;
		if ((r>=g) && (r>=b))
			max=r;
		else if ((g>=r) && (g>=b))
			max=g;
		if (max==0)
		{
			mLastRpreset=100;
			mLastGpreset=100;
			mLastBpreset=100;
			return;
		}
		if (r!=max)
		{
			r=(byte)Math.round(((float)((double)r*100/max)));
		}
		else
			r=100;
		if (g!=max)
		{
			g=(byte)Math.round(((float)((double)g*100/max)));
		}
		else
			g=100;
		if (b!=max)
		{
			b=(byte)Math.round(((float)((double)b*100/max)));
		}
		else
			b=100;
		mLastRpreset=r;
		mLastGpreset=g;
		mLastBpreset=b;
	}
	
	/**
	 * Raises the lead channel by 10, up to 100. The lead is the first of red, green and blue whose
	 * preset is 100, and the final branch relies on SaveLastPreset keeping one at 100. The other
	 * channels are set to the same fraction of their preset. Example: presets 100/50/25 at levels
	 * 40/20/10 give 50/25/13. Action 0x11 sends these as percentages, so the presets are not
	 * recomputed, and option 0x31 gives fade code 1.
	 */
	public void DimStepUp()
	{
		int Rnew;
		int Gnew;
		int Bnew;
		if (mLastRpreset==100)
		{
			// Already at full brightness, so there is nothing to send.
			if (mLastRval==100)
				return;
			double rood=mLastRval+10;
			if (rood>100)
				rood=100;
			Rnew=(int)rood;
			Gnew=(int)Math.round((rood*mLastGpreset)/100);
			Bnew=(int)Math.round((rood*mLastBpreset)/100);
		}
		else if (mLastGpreset==100)
		{
			if (mLastGval==100)
				return;
			double groen=mLastGval+10;
			if (groen>100)
				groen=100;
			Gnew=(int)groen;
			Rnew=(int)Math.round((groen*mLastRpreset)/100);
			Bnew=(int)Math.round((groen*mLastBpreset)/100);
		}
		else
		{
			if (mLastBval==100)
				return;
			double blauw=mLastBval+10;
			if (blauw>100)
				blauw=100;
			Bnew=(int)blauw;
			Rnew=(int)Math.round((blauw*mLastRpreset)/100);
			Gnew=(int)Math.round((blauw*mLastGpreset)/100);
		}
		deviceDo(0xff,(byte)0x11,(byte)0xff,(byte)0x31,new byte[]{(byte)Rnew,(byte)Gnew,(byte)Bnew});
	}

	/**
	 * Mirror of DimStepUp that lowers the lead channel by 10, down to 0. Example: 10/5/3 with
	 * presets 100/50/25 gives 0/0/0. deviceOn treats that all-zero colour as off and fades it with
	 * the high nibble of 0x31, which is code 3.
	 */
	public void DimStepDown()
	{
		int Rnew;
		int Gnew;
		int Bnew;
		if (mLastRpreset==100)
		{
			if (mLastRval==0)
				return;
			double rood=mLastRval-10;
			if (rood<0)
				rood=0;
			Rnew=(int)rood;
			Gnew=(int)Math.round((rood*mLastGpreset)/100);
			Bnew=(int)Math.round((rood*mLastBpreset)/100);
		}
		else if (mLastGpreset==100)
		{
			if (mLastGval==0)
				return;
			double groen=mLastGval-10;
			if (groen<0)
				groen=0;
			Gnew=(int)groen;
			Rnew=(int)Math.round((groen*mLastRpreset)/100);
			Bnew=(int)Math.round((groen*mLastBpreset)/100);
		}
		else
		{
			if (mLastBval==0)
				return;
			double blauw=mLastBval-10;
			if (blauw<0)
				blauw=0;
			Bnew=(int)blauw;
			Rnew=(int)Math.round((blauw*mLastRpreset)/100);
			Gnew=(int)Math.round((blauw*mLastGpreset)/100);
		}
		deviceDo(0xff,(byte)0x11,(byte)0xff,(byte)0x31,new byte[]{(byte)Rnew,(byte)Gnew,(byte)Bnew});
	}
	
	/**
	 * Switches between off and the preset ratio at full brightness (act 0x11, percentages),
	 * deciding from the stored levels rather than the outputs' states. Because it calls deviceOn
	 * and deviceOff directly, deviceDo's hand-over and its lit-colour update are skipped, so this
	 * method notifies parents itself.
	 */
	public void DimToggle()
	{
		synchronized (this)
		{
			byte rlast=mLastRval;
			byte glast=mLastGval;
			byte blast=mLastBval;
			
			if ((mLastRval==0) && (mLastGval==0) && (mLastBval==0))
				deviceOn(0xff,(byte)0x11,(byte)100,(byte)0x31,new byte[]{mLastRpreset,mLastGpreset,mLastBpreset});
			else
				deviceOff(0,(byte)2,(byte)0,(byte)0x31,new byte[]{0,0,0});
			if ((rlast!=mLastRval) || (glast!=mLastGval) || (blast!=mLastBval))
				updateParents((short)0x01);
		}
	}

	/**
	 * Cycles through Globals.mColors, whose used part ends at the first null entry. The current
	 * colour is found by asking isState with action 0x02 and the colour as data, and the following
	 * entry is applied through deviceDo. Example with three colours: a match on 1 sends 2, while
	 * showing colour 2 or having no match leaves index at -1 and sends colour 0.
	 */
	public void NextColor()
	{
		if (Globals.mColors.length==0)
			return;
		int lengte=0;
		while(lengte<Globals.mColors.length)
		{
			if (Globals.mColors[lengte]==null)
				break;
			lengte++;
		}
		if (lengte==0)
			return;
		int index=-1;
		// the last colour is not checked: it wraps around to the first one
		for(int i=0; i<lengte-1; i++)
		{
			Color c=Globals.mColors[i];
			if (c==null)
				break;
			// While the error is 3, isState matches every colour, so colour 1 is always chosen.
			if (isState(new ExtFncSet(this,(byte)0x02,(byte)0,(byte)0, new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()}),false)==true)
			{
				index=i;
				break;
			}

		}
		Color c=Globals.mColors[index+1];
		deviceDo(0xff,(byte)0x02,(byte)0xff,(byte)0x31,new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()});
	}
	
	/**
	 * Mirror of NextColor that goes backwards. Entry 0 is never checked, so showing it, or having
	 * no match, leaves index at lengte and sends the last used entry. Example with three colours:
	 * a match on 2 sends 1, and showing 0 sends 2. With only one colour, entry 0 is sent in every
	 * case.
	 */
	public void PrevColor()
	{
		if (Globals.mColors.length==0)
			return;
		int lengte=0;
		while(lengte<Globals.mColors.length)
		{
			if (Globals.mColors[lengte]==null)
				break;
			lengte++;
		}
		if (lengte==0)
			return;
		int index=lengte;
		for(int i=lengte-1; i>=1; i--)
		{
			Color c=Globals.mColors[i];
			if (c==null)
				break;
			if (isState(new ExtFncSet(this,(byte)0x02,(byte)0,(byte)0, new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()}),false)==true)
			{
				index=i;
				break;
			}

		}
		Color c=Globals.mColors[index-1];
		deviceDo(0xff,(byte)0x02,(byte)0xff,(byte)0x31,new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()});
	}

	/**
	 * Pulls each channel output's state after a change. A channel counts only if its state differs
	 * from the stored level, and only changed channels contribute errors. The first non-zero error
	 * wins, and a second, different non-zero one makes ERROR_MULTIPLE. When nothing changed, the
	 * merged error stays 0, so the check below clears a stored error.
	 */
	public void childChanged()
	{
		synchronized (this)
		{
			try
			{
				boolean changed=false;
				byte error=0;
				if (mLastRval!=mRood.mOutp.getState())
				{
					changed=true;
					mLastRval=mRood.mOutp.getState();
					error=mRood.mOutp.getError();
				}
				if (mLastGval!=mGroen.mOutp.getState())
				{
					changed=true;
					mLastGval=mGroen.mOutp.getState();
					if (error==0)
						error=mGroen.mOutp.getError();
					else if ((mGroen.mOutp.getError()!=0) && (mGroen.mOutp.getError() != error))
						error=Errors.ERROR_MULTIPLE;
				}
				if (mLastBval!=mBlauw.mOutp.getState())
				{
					changed=true;
					mLastBval=mBlauw.mOutp.getState();
					if (error==0)
						error=mBlauw.mOutp.getError();
					else if ((mBlauw.mOutp.getError()!=0) && (mBlauw.mOutp.getError() != error))
						error=Errors.ERROR_MULTIPLE;
				}

				short toupdate=0;
				if (changed)
				{
					if ((mLastRval>0) || (mLastGval>0) || (mLastBval>0))
					{
						mLastR_ONval=mLastRval;
						mLastG_ONval=mLastGval;
						mLastB_ONval=mLastBval;
					}
					// Presets follow the reported levels, so dim steps after an outside change
					// keep the colour now shown.
					SaveLastPreset(mLastRval, mLastGval, mLastBval);
					// A level change is flagged with 0x200 and an error change with 0x100.
					toupdate|=0x200;
				}
				if (error!=getError())
				{
					setError(error);
					toupdate|=0x100;
				}			
				if (toupdate!=0)
					updateParents(toupdate);				
			}
			catch (Exception e)
			{
				TDSMain.cu.log.error("Error in RGB function ChildChanged");
			}
		}
	}

	/**
	 * Answers only cmd 0xf2 and 0x87 and returns null for any other cmd.
	 */
	public byte[] getMessageData(byte cmd, byte info)
	{
		if ((cmd!=(byte)0xf2) && (cmd!=(byte)0x87))
			return null;
		byte[] mess=new byte[8];
		mess[0]=adr.function;
		// Byte 1 holds the central unit number in its upper four bits, OR-ed with the high byte of
		// the address number. Byte 2 holds the low byte.
		mess[1]=(byte)((adr.centrale << 4) | (byte)((adr.number & 0xff00)>>8));
		mess[2]=(byte)(adr.number & 0x00ff);
		mess[3]=getError();
		// Byte 4 is an on flag taken from the outputs' actual states. Bytes 5 to 7 use the stored
		// levels mapped through Dimmer.PercTo255, so those levels must be valid indexes into that
		// table.
		if ((mRood.mOutp.getState()==0) && (mGroen.mOutp.getState()==0) && (mBlauw.mOutp.getState()==0))
			mess[4]=0;
		else
			mess[4]=(byte)0xff;			
		mess[5]=(byte)Dimmer.PercTo255[mLastRval];
		mess[6]=(byte)Dimmer.PercTo255[mLastGval];
		mess[7]=(byte)Dimmer.PercTo255[mLastBval];
		return mess;
	}

	/**
	 * Error code 3 makes every state match. Dim actions match whenever the base-class state is
	 * above 0. An ExtFncSet matches only if its three data values, converted as deviceOn does,
	 * equal the stored levels; short or missing data counts as no match. Anything else never
	 * matches.
	 */
	public boolean isState(TTFncSet fs, boolean FromButton)
	{
		if (getError()==3)
			return true;
		
		synchronized (this)
		{
			if ((fs.mAct==Actions.DIMUPDOWN) || (fs.mAct==Actions.DIMDOWN) || (fs.mAct==Actions.DIMUP))
			{
				if (getState()>0)
					return true;
				else
					return false;
			}
			else if (fs instanceof ExtFncSet)
			{
				ExtFncSet fse=(ExtFncSet)fs;

				try
				{
					if (Dimmer.ConvertDimValToPerc(fse.mData[0])!=mLastRval)
						return false;
					if (Dimmer.ConvertDimValToPerc(fse.mData[1])!=mLastGval)
						return false;
					if (Dimmer.ConvertDimValToPerc(fse.mData[2])!=mLastBval)
						return false;
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}	
			return false;
		}
	}

	/**
	 * Builds nine bytes: 0x10, the central unit, the function, the address number high and low,
	 * the error, then the three stored levels mapped through Dimmer.PercTo255.
	 */
	public byte[] getCCTOutputReport(byte info)
	{
		byte[] mess=new byte[9];
		mess[0]=0x10;
		mess[1]=adr.centrale;
		mess[2]=adr.function;
		mess[3]=(byte)((adr.number & 0xff00)>>8);
		mess[4]=(byte)(adr.number & 0x00ff);
		mess[5]=getError();
		mess[6]=(byte)Dimmer.PercTo255[mLastRval];
		mess[7]=(byte)Dimmer.PercTo255[mLastGval];
		mess[8]=(byte)Dimmer.PercTo255[mLastBval];
		return mess;
	}

	/**
	 * Within this class, deviceDo and DimToggle pass 0x01, which is logged as an S line with the
	 * three levels. childChanged passes 0x100 and/or 0x200. Every call then notifies central
	 * units, GUIs and touch screens and queues this device on TDSUpdateQueue.
	 */
	public void updateParents(short Set)
	{
		// only plain status updates are written to the tds log
		if (((Set & 0x200)!=0x200) && ((Set & 0x80)!=0x80) && ((Set & 0x100)!=0x100))
			TDSMain.cu.log.tds("S;"+adr.getLogString()+";"+mLastRval+";"+mLastGval+";"+mLastBval);

		updateCentralUnits();
		updateGUIs();
		updateTouchScreens(Set);
		TDSUpdateQueue.push(this);

	}
}
