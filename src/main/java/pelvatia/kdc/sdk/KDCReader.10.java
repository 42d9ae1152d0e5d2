package pelvatia.kdc.sdk;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * KDCReader
 * A class that all KDC device can use.
 * Also, it can access to KDC devices via KDC protocol.
 */
public class KDCReader 
						implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener,
						KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener
{	
    private KDCDeviceInfo kdcDeviceInfo = null;

    /* These variables are used for Unique RFID Code Reading */
    private final Map<String, String> uniqueUhfData;
    /**
     * This flag is set true only after the reader accepts a data type in SendUHFUniqueTag.
     */
    private boolean isUniqueUhfEnabled = false;


	/**
	 * Execute UHF Smart Hopping. 
	 * @return	Command success status.
	 */
	public boolean ExecuteUHFSmartHopping()
	{
		if(!IsUHFSupported()) return false;
		
		// Smart hopping is given up to 10 s to complete.
		KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
		
		return result.getStatus();
	}
	
	/**
	 * @return 	UHF Smart Hopping Enable / Disable
	 */
	public boolean IsUHFSmartHoppingEnabled()
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));			
			bRet = KDCConverter.ToBoolean(result.getRawResult());
		}
		return bRet;
	}
	
	/**
	 * @param isEnable	Smart Hopping Enable / Disable
	 * @return	Command success status.
	 */
	public boolean EnableUHFSmartHopping(boolean isEnable)
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUhS", isEnable));
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	
	/**
	 * Cancel any currently running UHF read or write
	 */
	public void CancelUHFReading()
	{
		if(IsUHFSupported())
		{
			// The cancel is sent without wakeup and without waiting for a reply, so the caller
			// gets no result.
			KDCCommand command = new KDCCommand("a").setWakeupNeeded(false);
			execCommandNoWait(command);
		}
	}

	/**
	 * @return enum KDCConstants.UHFModuleType
	 */
	public KDCConstants.UHFModuleType GetUHFModuleType() 
	{
		KDCCommandResult result;
		KDCConstants.UHFModuleType type = null;

		if(IsUHFSupported()) 
		{
			result = execCommand(new KDCCommand("GRUm"));
			if (result.getStatus())
			{
				// Null is returned when UHF is unsupported or the command fails.
				type = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
			}
		}

		return type;
	}

	/**
	 * Get UHF Power Level
	 * @return	Integer of power level, or -1 on failure
	 */
	public int GetUHFPowerLevelEx() 
	{
		// -1 is returned both when UHF is unsupported and when the command fails.
		int powerLevel = -1;
		if(!IsUHFSupported()) return powerLevel;

		KDCCommandResult result = null;

		// GRUAG reports power as an offset from 18 on these module types, so 18 is added back. For
		// example, a raw 12 gives a level of 30. With no device info the type is MODULE_DETACHED,
		// which takes the default GRUIG branch.
		KDCConstants.UHFModuleType uhfModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;

		switch(uhfModuleType)
		{
			case MODULE_0_5W_TYPE1:
			case MODULE_1_0W_TYPE1:
			case MODULE_1_0W_TYPE2:
				result = execCommand(new KDCCommand("GRUAG"));
				if (result.getStatus()) 
					powerLevel = KDCConverter.ToInt32(result.getRawResult()) + 18;
				else
					powerLevel = -1;
				break;

			default:
				result = execCommand(new KDCCommand("GRUIG"));
				if (result.getStatus()) 
					powerLevel = KDCConverter.ToInt32Ex(result.getRawResult());
				break;
		}

		return powerLevel;
	}

	/**
	 * Set UHF Power Level
	 * @return	Command success status.
	 */
	public boolean SetUHFPowerLevelEx(int level)	 
	{
		boolean bRet = false;
		if(!isUHFAttached()) return bRet;

		KDCCommand command = null;
		KDCCommandResult result = null;

		KDCConstants.UHFModuleType uhfModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;

		switch(uhfModuleType)
		{
			case MODULE_0_5W_TYPE1:
			case MODULE_1_0W_TYPE1:
			case MODULE_1_0W_TYPE2:
				// This is the inverse of the +18 in GetUHFPowerLevelEx, so a level of 30 is sent
				// as 12. Levels below 18 return false and nothing is sent to the reader.
				level -= 18;
				if (level < 0) return bRet;
				command = new KDCCommand("GRUAS", level).setTerminator("#").setWaitTime(5000);
				result = execCommand(command);
				break;

			default:
				command = new KDCCommand("GRUIS", level).setTerminator("#").setWaitTime(5000);
				result = execCommand(command);
				break;
		}

		bRet = result.getStatus();
		return bRet;
	}
	
	/**
	 * @return UHF Power Timeout
	 */
	public int GetUHFPowerTimeout()
	{
		int timeout = -1;
		
		if(IsUHFSupported())
		{			
			KDCCommandResult result = execCommand(new KDCCommand("GRUzG"));
			if(result.getStatus())
				timeout = KDCConverter.ToInt32(result.getRawResult());
		}
		
		return timeout;
	}
	
	/**
	 * @param timeout	Set Timeout
	 * @return	Command success status.
	 */
	public boolean SetUHFPowerTimeout(int timeout)
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommand command = new KDCCommand("GRUzS", timeout).setTerminator("#").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	
	/**
	 * Get RFID Read TID Length
	 * @return It will return Read TID Length
	 */
	public int GetUHFReadTIDLength()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUXG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * When general tag reading, Read TID
	 * @param	length (0~31)
	 * @return	Command success status.
	 */
	public boolean SetUHFReadTIDLength(int length)
	{
		if(!IsUHFSupported()) return false;

		// The length is clamped to 0..31. For example, 40 is sent as 31.
		length = (length < 0) ? 0 : (length > 31) ? 31 : length;

		KDCCommand command = new KDCCommand("GRUXS", length).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Get UHF Read TID Address
	 * It will return Read TID Address 0~31
	 */
	public int GetUHFReadTIDAddress()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUJG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * When general tag reading, Read TID
	 * @param	address (0~31)
	 * @return	Command success status.
	 */
	public boolean SetUHFReadTIDAddress(int address)  
	{
		if(!IsUHFSupported()) return false;

		// The address is clamped to 0..31, so -5 is sent as 0.
		address = (address < 0) ? 0 : (address > 31) ? 31 : address;

		KDCCommand command = new KDCCommand("GRUJS", address).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}
	
	/**
	 * When using continuous tag reading, if the same tag repeated, skip to optimize reading time.
	 * @return	True / False
	 */
	public boolean IsUHFAutoSessionControlEnabled()
	{
		if(!IsUHFSupported()) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUkG"));

		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * When using continuous tag reading, if the same tag repeated, skip to optimize reading time.
	 * @param isEnable All continuous tag reading methods, If tags are repeated, skip to optimize reading time
	 * @return	Command success status.
	 */
	public boolean EnableUHFAutoSessionControl(boolean isEnable) 
	{
		if(!IsUHFSupported()) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUkS", isEnable));

		return result.getStatus();
	}

	/**
	 * Get UHF Auto Session Control Timeout
	 * @return Timeout, or -1 on failure
	 */
	public int GetUHFAutoSessionControlTimeout()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUjG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Set UHF Auto Session Control Timeout
	 * @param timeout (1 ~ 600)
	 * @return	Command success status.
	 */
	public boolean SetUHFAutoSessionControlTimeout(int timeout)  
	{
		if(!isUHFAttached()) return false;

		// The timeout is clamped to 1..600. For example, 0 is sent as 1.
		timeout = (timeout < 1) ? 1 : (timeout > 600) ? 600 : timeout;

		KDCCommand command = new KDCCommand("GRUjS", timeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Send UHF Unique Tag Code
	 * @param type 1. EPC 2. TID 3. EPC_TID
	 * @return command status. Setting EPC Only, TID Only, EPC+TID.
	 */
	public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType type) 
	{
		boolean bRet = false;
		KDCConstants.UHFDataType dataType = null;
		
		if(!IsConnected() || !IsUHFSupported()) return bRet;

		// The saved unique list is cleared before the type is checked, so it is emptied even when
		// the call fails.
		uniqueUhfData.clear();

		switch (type) 
		{
			case EPC:
				dataType = KDCConstants.UHFDataType.EPC;
				break;
				
			case TID:
				dataType = KDCConstants.UHFDataType.TID;
				break;
				
			case EPC_TID:
				dataType = KDCConstants.UHFDataType.EPC_TID;
				break;
				
			default:
				// Any other type turns unique filtering off and reports success without sending a
				// command.
				isUniqueUhfEnabled = false;				
				return true;
		}
		
		if(dataType != null) 
		{
			bRet = SetUHFDataType(dataType);

			// If SetUHFDataType fails, isUniqueUhfEnabled keeps its previous value.
			if (bRet) 
				isUniqueUhfEnabled = true;
		}

		return bRet;
	}

	/**
	 * Clear All Saved List
	 */
	public void ClearUHFUniqueTag() 
	{
		uniqueUhfData.clear();
	}
	
	/**
	 * Get RFID firmware version of the attached reader.
	 * @return the reader firmware version
	 */
	public String GetUHFVersion() 
	{
		String sRet = null;
		
		if(!isUHFAttached()) return sRet;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
		sRet = result.getStatus() ? result.getResult() : null;
		
		return sRet;
	}

	/**
	 * Get RFID Module firmware version of the attached reader.
	 * Versions that do not contain "RED4S" are returned with a "1." prefix.
	 * @return the reader Module firmware version
	 */
	public String GetUHFModuleVersion()
	{
		String sRet = null;
		
		if(!isUHFAttached()) return sRet;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
		
		if (result.getStatus()) 
		{
			sRet = result.getResult();
		    
			// Versions containing "RED4S" are returned as received, untrimmed.
			if(sRet != null && !sRet.isEmpty() && !sRet.contains("RED4S"))
				sRet = "1." + sRet.trim();
		}
		
		return sRet;
	}
	
	
	/**
	 * Get RFID channel list of the attached reader.
	 * @return the RFID channel list.
	 */
	public List<String> GetUHFChannelList() 
	{
		KDCCommandResult result;
		List<String> channelList = null;

		if(!isUHFAttached()) return channelList;

		KDCCommand command = new KDCCommand("GRUeG").setWaitTime(5000);
		result = execCommand(command);

		if(result.getStatus()) 
		{
			// A successful status with no result text yields an empty list. Null means the reader
			// is not attached or the command failed.
			channelList = new ArrayList<>();

			if(result.getResult() != null) 
			{
				String[] responses = result.getResult().split(";");
				try 
				{
					// The first field is the entry count in hex and must equal the number of
					// fields after it. Otherwise an empty list is returned, not null. A parse or
					// substring failure returns null instead.
					int count = Integer.parseInt(responses[0], 16);
					if (!(count > 0 && count == responses.length - 1)) return channelList;

					String[] channels = Arrays.copyOfRange(responses, 1, responses.length);
					for (String channel : channels) 
					{
						// The first two characters of each entry are skipped, and the rest is a
						// hex frequency converted to decimal text.
						String frequency = channel.substring(2);
						String frequencyAsDecimal = Integer.valueOf(frequency, 16).toString();
						channelList.add(frequencyAsDecimal);
					}
					// The list is sorted as strings, not by numeric value.
					Collections.sort(channelList, String::compareTo);
				} 
				catch (IndexOutOfBoundsException | IllegalArgumentException e) 
				{
					e.printStackTrace();
					channelList = null;
				}
			}
		}

		return channelList;
	}

	/**
	 * Set frequency channel by channel number.
	 * Smart hopping is disabled first if it is enabled.
	 *     @see {@link #EnableUHFSmartHopping(boolean)}
	 *
	 * For MODULE_1_0W_TYPE1 and MODULE_1_0W_TYPE3, the region's frequency channels between the lowest
	 * and highest in the list will be set.
	 * For other module types, all frequency channels in the list will be set.
	 * Frequencies that are not supported by the region make the call fail.
	 *
	 * @return command success status
	 */
	public boolean SetUHFChannelList(List<String> channelList, KDCConstants.UHFModuleType type, KDCConstants.UHFRegion region) 
	{
		Map<String, String> channelNumberMap = KDCUHFUtils.GetUHFChannelNumberMapByRegion(region);
		List<String> channelFrequencyList = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);

		if(!isUHFAttached() || channelList == null || type == null || region == null ||
				channelNumberMap == null || channelFrequencyList == null) return false;

		boolean bRet = false;

		/* Disable Smart Hopping before setting channel list for smart hopping enabled devices. */
		if(IsUHFSmartHoppingEnabled())
		{
			bRet = EnableUHFSmartHopping(false);
			if(!bRet)
			{
				Log.e("KDCReader", "Disabling smart hopping is failed.");
				return false;
			}
		}

		StringBuilder stringBuilder = new StringBuilder();
		try 
		{
			/* Sort, remove duplicates */
			HashSet<String> channelSet = new HashSet<>(channelList);
			List<String> allChannelList = new ArrayList<>(channelSet);
			Collections.sort(allChannelList, String::compareTo);

			switch (type) 
			{
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE1:
					// With at least two entries, every region frequency from the lowest to the
					// highest selected one is sent, not just the selected ones. Both ends must
					// exactly match entries in the region list after trimming.
					if (channelList.size() >= 2) 
					{
						String startChannel = allChannelList.get(0).trim();
						String endChannel = allChannelList.get(allChannelList.size() - 1).trim();

						/* Checking custom frequency list is contained by region-specific frequency list */
						int startChannelIndex = channelFrequencyList.indexOf(startChannel);
						int endChannelIndex = channelFrequencyList.indexOf(endChannel);

						if (startChannelIndex == -1 || endChannelIndex == -1)
							return false;
						else
							allChannelList = channelFrequencyList.subList(startChannelIndex, endChannelIndex + 1);
					}
					break;
					
				default:
					break;
			}

			int count = allChannelList.size();
			// The count prefix comes first, and entries are joined by ';' with no trailing
			// separator.
			stringBuilder.append(KDCConverter.ToHexString(count));
			stringBuilder.append(";");

			for (int i = 0; i < count; i++) 
			{
				String frequency = allChannelList.get(i).trim();
				String channelNumber = channelNumberMap.get(frequency);
				// One frequency missing from the region map aborts the whole call, and nothing is
				// sent.
				if (channelNumber != null) 
					stringBuilder.append(String.format("%02X%06X", Integer.parseInt(channelNumber), Integer.parseInt(frequency)));
				else
					return false;

				if (i < count - 1)
					stringBuilder.append(";");
			}
		} 
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
			return false;
		}

		KDCCommand command = new KDCCommand("GRUeS", stringBuilder.toString()).setTerminator("#").setWaitTime(5000);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Start UHF user mode to read/write tag
	 * @return command success status
	 */
	public boolean StartUHFUserReadWriteMode() 
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUUS", true));			
			bRet = result.getStatus();
		}
		
		return bRet;
	}

	/**
	 * Finish UHF user mode to read/write tag
	 * @return command success status
	 */
	public boolean FinishUHFUserReadWriteMode() 
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUUS", false));
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	

	/**
	 * Read tags that respond to a broadcast tag read request
	 * @param timeout Tag reading time out(unit:msec)
	 * @return ArrayList<byte[]> = Tag List.
     * @see {@link UHFStatus}
	 */
	public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus status) 
	{
		ArrayList<byte[]> retList = null;
		// Error codes and the data format are read from and written to the caller's status. When
		// it is null, a local one is used and the code is lost.
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		/* 256: invalid input */
		stat.setErrorCode(256);
		
		/* 
		 * It will determine the result formatting of UHF sake of unknown format of EPC / USERDATA
		 * when the Format type is changed then the corresponding result will be returned 
		 */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		/* Check whether the UHF reader is attached or not, if attached, then proceed with reading tags. */
		if(!isUHFAttached()) return retList;
			
		// The timeout is given in milliseconds but sent in 100 ms units, clamped to 0..255. For
		// example, 3000 becomes 30, and 30000 becomes 300, which is clamped to 255.
		int time = (timeout / 100);
		time = (time > (0xFF)) ? 0xFF : (time < 0) ? 0 : time;

		// The time is sent as decimal text. The reply wait is 15 s plus the unclamped timeout.
		String timeStr = Integer.toString(time);

		/* Prepare command sequence */
		KDCCommand command = new KDCCommand("GRUK", timeStr).setTerminator("#").setWaitTime(15000 + timeout);

		/* Send command to the connected reader and check whether the command sent successfully */
		KDCCommandResult result = execCommand(command);

		// parseUHFResponseHeader updates the error code, and tags are parsed only when it is 0.
		// The first five characters of the reply are a header and are skipped.
		if(parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) 
		{			
			try 
			{
				/*
				 * Remove the tag list header (first 5 characters)
				 * and split them with the delimiter ';'
				 */
				String[] tags = result.getResult().substring(5).split(";");
				
				/* Remove the duplicate tag data and add them to the list */
				HashSet<String> tagSet = new HashSet<>();
				Collections.addAll(tagSet, tags);

				boolean isAdded = false;
				retList = new ArrayList<>();
				// Tags come from a HashSet, so duplicates are dropped and the list order does not
				// follow the reader's order.
				for (String tag : tagSet) 
				{
					if (!tag.isEmpty()) 
					{
						// In HEX_DECIMAL format, each tag is returned as the bytes of its hex
						// text. Otherwise the hex text is decoded into raw bytes.
						isAdded = (isHexString) ? retList.add(tag.getBytes()) : 
								retList.add(KDCConverter.ASCIIHexString2HexArray(tag));
					}
				}
			} 
			catch (IndexOutOfBoundsException e) 
			{
				e.printStackTrace();
			}
		}

		/* 
		 * If the error code was changed from invalid input and there is no tag data,
		 * then set the error code as NO TAG FOUND (128)
		 */
		if(stat.GetErrorCode() != 256)
		{
			// Any code other than 256 becomes 128 when no tags were collected. This includes
			// nonzero codes set from the reader's reply.
			if(retList == null || retList.isEmpty()) 
				stat.setErrorCode(128);
		}

		return retList;
	}
	
	/**
	 * Select a tag to perform the operation on
	 * @param epc format as HEX String (length as multiple of 4 digit)
	 * @return command success status
     * @see {@link UHFStatus}
	 */
	public boolean SelectUHFTag(byte[] epc, UHFStatus status) 
	{
		boolean bRet = false;
		int hexEpcUnit = 4;
		UHFStatus stat = (status != null) ? status : new UHFStatus();
		
		stat.setErrorCode(256);
		
		if(epc == null || epc.length == 0)
			return bRet;
		
		/* Determine the EPC format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		if(!isUHFAttached()) 
			return bRet;
		
		/* Convert the input epc to HEX String */
		String epcHex = (isHexString) ? new String(epc) : KDCConverter.ToHexString(epc);

		/* EPC should be multiple of 4 digits or a number divisible by 4 */
		int remain = epcHex.length() % hexEpcUnit;
		// The EPC is right-padded with zeros to a multiple of four hex digits. For example,
		// "ABCDE" becomes "ABCDE000".
		if(remain != 0) 
		{
			StringBuilder stringBuilder = new StringBuilder(epcHex);
			for(int i = remain; i < hexEpcUnit; i++) 
				stringBuilder.append("0");

			epcHex = stringBuilder.toString();
		}

		/* Prepare the command sequence */
		KDCCommand command = new KDCCommand("GRUT", epcHex).setTerminator("#").setWaitTime(15000);

		/* Send command to the connected reader and check whether the command sent successfully */
		KDCCommandResult result = execCommand(command);
		
		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0;		

		return bRet;
	}
	
	/**
	 * Read a block data out from the specified bank
	 * @param pwd Reserved bank password (len: 8 hex char)
	 * @param bank Select a bank to read
	 * @param start Address value in the bank where preparing data to read
	 * @param length Number of words to read
	 * @return byte[] = Data.
     * @see {@link UHFStatus}
	 */
	public byte[] ReadUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank bank, int start, int length, UHFStatus status)
	{
		byte[] data = null;
		int hexPwdUnit = 8;
		UHFStatus stat = (status != null) ? status : new UHFStatus();
	
		stat.setErrorCode(256);
		
		if(pwd == null || pwd.length == 0)
			return data;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return data;
		
		/* Convert bank value to format specifier(2-digit HEX) */
		String bankHex = String.format(Locale.US, "%02X", bank.ordinal() & (0xFF));
		
		/* Convert to HEX String */
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		// The password is cut or right-padded to exactly eight hex digits. For example, "1234"
		// becomes "12340000".
		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit); //hex 8 unit
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}

		/* Set how much time need to perform reading on words specified by the length. */
		int count = length / 128;
		if(length % 128 != 0) 
			count = count + 1;
			
		int waitTime = 15000;
		if(count > 1) 
			waitTime = 15000 * count;
		
		// Start and length are masked to 16 bits. For example, 0x12345 is sent as "2345" and -1 as
		// "FFFF".
		String startHex = String.format(Locale.US, "%04X", start & 0xFFFF);
	    String lengthHex = String.format(Locale.US, "%04X", length & 0xFFFF);
	    
	    // The wire layout is password;bank;start;length, all in hex.
	    String param = String.format(Locale.US, "%s;%s;%s;%s", pwdHex, bankHex, startHex, lengthHex);
	    
	    KDCCommand command = new KDCCommand("GRUR", param).setTerminator("#").setWaitTime(waitTime);

		/* Send / execute the command to the reader  */
		KDCCommandResult result = execCommand(command);			
		
		if(parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) 
		{
			try 
			{
				/* Remove the header data (first 5 characters) */
				String memoryData = result.getResult().substring(5);
				
				data = (isHexString) ? memoryData.getBytes() : 
					KDCConverter.ASCIIHexString2HexArray(memoryData);
			}
			catch (IndexOutOfBoundsException e) 
			{	
				e.printStackTrace();
			}
		}		
		
		return data;
	}
	
	/**
	 * Write data to the specified bank
	 * @param pwd Reserved bank password (standard len: 8 hex char)
	 * @param bank Select a bank to write
	 * @param start Address value in the bank where Preparing data to write
	 * @param length Number of words to write
	 * @param data Byte[] containing data to be written 
	 * @return	Command success status
     * @see {@link UHFStatus}
	 */
	public boolean WriteUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank bank, 
			int start, int length, byte[] data, UHFStatus status)
	{
		boolean bRet = false;		
		int hexPwdUnit = 8;
		int hexDataUnit = 4;
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		stat.setErrorCode(256);
		
		if(pwd == null || data == null || pwd.length == 0 
				|| data.length == 0)
			return bRet;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL ? true : false);
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return bRet;
		
		/* Convert the input data to HEX (string buffer) */
		String dataHex = (isHexString) ? new String(data) : KDCConverter.ToHexString(data);
		String bankHex = String.format(Locale.US, "%02X", bank.ordinal() & (0xFF));
		String startHex = String.format(Locale.US, "%04X", start & 0xFFFF);
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit);
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}

		/* Hex data should be multiple of 4 digits (can be divisible by 4) */
		int remain = dataHex.length() % hexDataUnit;
		// The data is right-padded with zeros to whole 16-bit words, which are four hex digits
		// each.
		if(remain != 0) 
		{
			StringBuilder stringBuilder = new StringBuilder(dataHex);
			for(int i = remain;i < hexDataUnit;i++ )
				stringBuilder.append("0");
			
			dataHex = stringBuilder.toString();
		}
		
		/* Validate the length of the buffer with respect to the data length */
		if(length != 0)
		{
			// A nonzero length and the data are made to agree. Extra data is cut: a length of 2
			// keeps the first 8 hex digits. Short data lowers the length: 8 digits against a
			// length of 5 sends a length of 2. A length of 0 leaves the data untouched and is sent
			// as "0000".
			if(length * hexDataUnit < dataHex.length())
				dataHex = dataHex.substring(0, length * hexDataUnit);
			else if(length * hexDataUnit > dataHex.length())
				length = dataHex.length() / hexDataUnit;
		}
		
		/* Set how much time need to perform writing on words specified by the length. */
		int count = length / 64;
		if(length % 64 != 0) 
			count = count + 1;
			
		int waitTime = 15000;
		if(count > 1) 
			waitTime = 15000 * count;
	    
	    String lengthHex = String.format(Locale.US, "%04X", length & 0xFFFF);
	    
	    String param = String.format(Locale.US, "%s;%s;%s;%s;%s", pwdHex, bankHex, startHex, lengthHex, dataHex);
	    
	    KDCCommand command = new KDCCommand("GRUW", param).setTerminator("#").setWaitTime(waitTime);
	    
		/* Send / execute the command to the reader */
		KDCCommandResult result = execCommand(command);

		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0;

		return bRet;
	}
	
	/**
	 * Lock some memory banks of a tag.
	 * @param pwd Reserved bank password (len: 8 hex char)
	 * @param mask Bit mask to set the data command / parameter
	 * @return	Command success status
     * @see {@link UHFStatus}
	 */
	public boolean SetUHFTagLock(byte[] pwd, int mask, UHFStatus status) 
	{
		boolean bRet = false;		
		int hexPwdUnit = 8;
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		stat.setErrorCode(256);
		
		if(pwd == null || pwd.length == 0)
			return bRet;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL ? true : false);
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return bRet;
		
		/* Convert the password to HEX (string buffer) */
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		/* Truncate or pad the password to 8 hex digits */
		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit);
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}
	    
	    // Only the low 24 bits of the mask are sent, as six hex digits. For example, 0x1000
	    // becomes "001000".
	    String param = String.format(Locale.US, "%s;%06X", pwdHex, mask & 0xFFFFFF);
	    
	    KDCCommand command = new KDCCommand("GRUL", param).setTerminator("#").setWaitTime(15000);
	    
		/* Send / execute the command to the reader */
		KDCCommandResult result = execCommand(command);

		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0;

		return bRet;
	}
}
