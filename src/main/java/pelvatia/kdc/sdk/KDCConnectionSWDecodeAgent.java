/*
 * Connects the KDC connection protocol to a camera-based software barcode decoder, the HSM decoder
 * singleton obtained per Context. execCommand answers the short text commands: it returns the
 * serial and firmware strings, applies symbology bitmasks, minimum length and option bitmasks to
 * the decoder, and saves them in decoderConfiguration so that initialize can apply them again
 * later. Decoded barcodes come back asynchronously through onHSMDecodeResult. Each one is checked
 * against the full or partial match filter, turned into a KDCSWData with a mapped symbology and a
 * formatted record, stored in KDCSWDecoderDB when the data process mode says so, and handed to a
 * KDCConnectionSWAgentListener. Call initialize before results arrive, because building a record
 * reads deviceInfo and syncOptions. setAgentListener is the call that registers this object with
 * the decoder.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.SparseIntArray;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.FreezeFrameListener;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.camera2.Camera_2_Manager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both the agent interface and the decoder's result listener, so one object receives
 * protocol commands and decoder callbacks alike.
 */
class KDCConnectionSWDecodeAgent implements KDCConnectionAgent, DecodeResultListener {	
	/**
	 * An empty string marks a filter as unset. isDecodeResultMatched compares against this value
	 * to decide whether a filter applies.
	 */
	private static final String STR_EMPTY = "";
	/**
	 * Values written through setDecoderProperty for on/off properties. A few option properties
	 * also take a third value, 2.
	 */
	private static final int DEC_CONST_DISABLED = 0;
	private static final int DEC_CONST_ENABLED = 1;
	/**
	 * Compared with the return of setDecoderProperty in setMinimumBarcodeLength to detect a
	 * rejected length.
	 */
	private static final int DEC_RESULT_SUCCESS = 1;
	
	/**
	 * Selects bits 24 to 26 of the second symbology word (0x7 << 24 = 0x07000000). A nonzero value
	 * there turns on OCR and picks the OCR template.
	 */
	private static final int OCR_FIELD = (0x7 << 24);
	
	/**
	 * The Context, connection and listener are held weakly, so get() can return null once the
	 * owner releases them.
	 */
	private WeakReference<Context> wrContext;
	private WeakReference<KDCConnection> wrConnection;
	private WeakReference<KDCConnectionAgentListener> wrListener;
	
	/**
	 * Both are set in initialize and read by makeRecord for every decoded or stored record. They
	 * stay null until initialize runs.
	 */
	private KDCDeviceInfo deviceInfo;
	private KDCSyncOptions syncOptions;
	
	/**
	 * Saved key/value settings (symbol masks, option masks, minimum length, data process mode).
	 * initialize reads them to configure the decoder again.
	 */
	private KDCSWDecoderConfiguration decoderConfiguration;
	/**
	 * Opened in the constructor and closed in dispose. It holds decoded rows when the data process
	 * mode asks for storage.
	 */
	private KDCSWDecoderDB decodeDB;
	
	/**
	 * Filter state used by isDecodeResultMatched. Each setter clears the other filter, so at most
	 * one of the full and partial filters is active.
	 */
	private String fullFilter;
	private String partialFilter;
	private int partialFilterOffset;
	private boolean isSendAllEnabled;
	
	/**
	 * Holds a KDCConstants.DataProcess ordinal. It decides whether results are stored in decodeDB
	 * and whether they are forwarded to the listener.
	 */
	private int dataProcessMode;
	
	// Interface Protocol start functions
	KDCConnectionSWDecodeAgent(Context context) {
		
		// init filter information
		fullFilter = STR_EMPTY;
		partialFilter = STR_EMPTY;
		// -1 means no partial offset, which disables partial matching even when partialFilter is
		// not empty.
		partialFilterOffset = -1;
		isSendAllEnabled = false;
		
		// Defaults to WEDGE_ONLY until initialize loads the saved DATA_PROCESS value.
		dataProcessMode = KDCConstants.DataProcess.WEDGE_ONLY.ordinal();
		wrContext = new WeakReference<Context>(context);
		// An empty reference rather than null, so wrConnection.get() returns null instead of
		// throwing before setConnection is called.
		wrConnection = new WeakReference<KDCConnection>(null);
		decoderConfiguration = new KDCSWDecoderConfiguration();
		// open() returns the helper itself, so the opened database is what gets stored.
		decodeDB = new KDCSWDecoderDB(context).open();
	}
	
	@Override
	public KDCCommandResult execCommand(KDCCommand command) {
		Context context = wrContext.get();
		KDCCommandResult result = new KDCCommandResult(command);
		
		switch(command.getCommandString()) {
		// Acknowledged at once; there is no device to wake for this command.
		case "W":
			result.setStatus(true);
			break;
		case "M":
		{
			// The serial number comes from the saved configuration, not from the decoder. The
			// string's bytes become the raw result.
			String serial = decoderConfiguration.getString(context, "SERIAL_NUMBER");
			result.setRawResult(serial.getBytes());
			result.setStatus(true);
			break;
		}
		case "V":
		{
			String firmwareVersion = decoderConfiguration.getString(context, "FIRMWARE_VERION");
			result.setRawResult(firmwareVersion.getBytes());
			result.setStatus(true);
			break;
		}
		case "SWdS": {
			KDCSWDecoderSetting decodeSetting = null;
			try {
				// A payload of the wrong class raises ClassCastException, which leaves status
				// false. Any settings already applied before a failing entry inside
				// setSoftwareDecoderSetting stay applied.
				decodeSetting = KDCUtils.deserialize(command.getByteParam(), KDCSWDecoderSetting.class);
				setSoftwareDecoderSetting(context, decodeSetting);
				result.setStatus(true);
			} catch (ClassCastException e) {
				e.printStackTrace();
			} 
			break;
		}
		case "SWdG":
		{
			// Reads the current decoder state back into a settings object and serializes it for
			// the caller.
			KDCSWDecoderSetting decodeSetting = getSoftwareDecoderSetting(context);
			result.setRawResult(KDCUtils.serialize(decodeSetting));
			result.setStatus(true);
			break;
		}
		case "s":
		{
			// Returns the two saved symbology words packed into 8 bytes, as built by
			// get2DBarcodeSymbol.
			result.setRawResult(get2DBarcodeSymbol(context));
			result.setStatus(true);
			break;
		}
		case "S":
		{
			String param = command.getParam();
			// The parameter holds '#'-separated hex words; for example "1F#200" becomes 31 and
			// 512. A token that is not hex throws NumberFormatException out of this method.
			String[] arrParam = param.split("#");
			ArrayList<Integer> intParam = new ArrayList<Integer>();
			
			for(String val : arrParam) {
				intParam.add(Integer.valueOf(val, 16));
			}
			
			// With fewer than two words nothing is applied or saved, yet the command still reports
			// success.
			if(intParam.size() >= 2) {
				// Applies the masks first and then saves them, so initialize applies the same
				// values again on the next connection.
				set2DBarcodeSymbol(context, intParam.get(0), intParam.get(1));
				decoderConfiguration.putInt(context, "ONE_SYMBOL", intParam.get(0));
				decoderConfiguration.putInt(context, "TWO_SYMBOL", intParam.get(1));
			}
			
			result.setStatus(true);
			break;
		}
		case "l":
		{
			// Reads the saved length rather than asking the decoder. A negative value is reported
			// as failure.
			int min_length = getMinimumBarcodeLength(context);
			
			if(min_length > -1) {
				result.setRawResult(KDCConverter.To4ByteArray(min_length));
				result.setStatus(true);
			} else {
				result.setStatus(false);
			}
			
			break;
		}
		case "L":
		{
			// A hex length, for example "0A" becomes 10. It is saved only if
			// setMinimumBarcodeLength accepted it, which fails for a null context or a negative
			// length.
			int length = Integer.valueOf(command.getParam(), 16);
			boolean bRet = setMinimumBarcodeLength(context, length);
			if(bRet) {
				decoderConfiguration.putInt(context, "MINIMUM_LENGTH", length);
			}
			
			result.setStatus(bRet);
			
			break;
		}
		case "o":
		{
			result.setRawResult(get2DBarcodeOptions(context));
			result.setStatus(true);
			break;
		}
		case "O":
		{
			// Same '#'-separated hex parsing as the "S" command, but the two words are option
			// masks instead of symbology masks.
			String param = command.getParam();
			String[] arrParam = param.split("#");
			ArrayList<Integer> intParam = new ArrayList<Integer>();
			
			for(String val : arrParam) {
				intParam.add(Integer.valueOf(val, 16));
			}
			
			if(intParam.size() >= 2) {
				set2DBarcodeOptions(context, intParam.get(0), intParam.get(1));
				decoderConfiguration.putInt(context, "ONE_OPTIONS", intParam.get(0));
				decoderConfiguration.putInt(context, "TWO_OPTIONS", intParam.get(1));
			}
			
			result.setStatus(true);
			break;
		}
		default:
			break;
		}
		
		return result;
	}
	
	@Override
	public void execCommandNoWait(KDCCommand command) {
		// Fire-and-forget commands. Only "D" acts: it starts a scan, and any barcodes decoded
		// arrive later through onHSMDecodeResult.
		Context context = wrContext.get();
		switch(command.getCommandString()) {
		case "D":
			HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
			hsmDecoder.scanBarcode();
			break;
		default:
			break;
		}
	}
	
	@Override
	public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		// The agent does not support this command type, so it returns an empty result with default
		// status.
		return new KDCCommandResult(command);
	}
	
	@Override
	public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command) {
		return new KDCDownloadCommandResult(command);
	}
	
	@Override
	public KPOSCommandResult execCommand(KPOSCommand command) {
		return new KPOSCommandResult(command);
	}
	
	@Override
	public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
		return new KPOSCommandResult(command);
	}
	
	// Interface Protocol set functions
	@Override
	public void setContext(Context context) {
		// Replacing the context does not move the result-listener registration that
		// setAgentListener made with the old context's decoder.
		wrContext = new WeakReference<Context>(context);
	}

	@Override
	public void setAgentListener(KDCConnectionAgentListener listener) {
		// A non-null listener registers this agent with the decoder for callbacks, and null
		// unregisters it. Without a live context only the stored reference changes.
		wrListener = new WeakReference<KDCConnectionAgentListener>(listener);
		Context context = wrContext.get();
		if(context != null) {
			HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
			if(listener != null) {
				hsmDecoder.addResultListener(this);
			} else {
				hsmDecoder.removeResultListener(this);
			}
		}
	}

	@Override
	public void setConnection(KDCConnection connection) {
		wrConnection = new WeakReference<KDCConnection>(connection);
		if(connection != null) {
			// Clears the connection's data handler, because barcode data reaches this agent
			// through decoder callbacks rather than through the connection.
			connection.setHandleDataListener(null);
		}
	}

	// Interface Protocol preparation functions
	@Override
	public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
		// Stored before anything else because makeRecord needs both objects for every record.
		this.deviceInfo = deviceInfo;
		this.syncOptions = syncOptions;
		
		Context context = wrContext.get();
		if(context != null) {			
			// Applies the saved symbology, length and option settings in the same order the S, L
			// and O commands would.
			int one = decoderConfiguration.getInt(context, "ONE_SYMBOL");
			int two = decoderConfiguration.getInt(context, "TWO_SYMBOL");
			
			set2DBarcodeSymbol(context, one, two);
			
			int length = decoderConfiguration.getInt(context, "MINIMUM_LENGTH");
			setMinimumBarcodeLength(context, length);
			
			one = decoderConfiguration.getInt(context, "ONE_OPTIONS");
			two = decoderConfiguration.getInt(context, "TWO_OPTIONS");
			set2DBarcodeOptions(context, one, two);
			
			// Restores the data process mode, which onHSMDecodeResult consults for each result.
			dataProcessMode = decoderConfiguration.getInt(context, "DATA_PROCESS");
		}
	}

	@Override
	public void dispose() {
		// Unregisters first, when the context is still available, so that no further decoder
		// callbacks reach insertRow after the database is closed.
		setAgentListener(null);
		if(decodeDB != null) {
			decodeDB.close();
		}
	}

	// Interface Protocol factor functions
	@Override
	public boolean isBusy() {
		// Always reports idle, since commands here either finish at once or run inside the
		// decoder.
		return false;
	}

	@Override
	public void clearBuffer() {		
	}

	// Interface Protocol implement functions
	@Override
	public void handleDisconnection() {
	}
	
	//// Private functions 
	private boolean isDecodeResultMatched(HSMDecodeResult hsmDecodeResult) {
		// A full filter takes precedence and needs exact equality. Otherwise a partial filter
		// tests startsWith at the offset: data "AB1234" with filter "12" at offset 2 matches. Null
		// data or no filter counts as a match.
		String barcodeData = hsmDecodeResult.getBarcodeData();
		
		if(barcodeData != null) {
			if(!fullFilter.equals(KDCConnectionSWDecodeAgent.STR_EMPTY)) {
				return barcodeData.equals(fullFilter);
			} else if(!partialFilter.equals(KDCConnectionSWDecodeAgent.STR_EMPTY) &&
					partialFilterOffset != -1) {
				return barcodeData.startsWith(partialFilter, partialFilterOffset);
			}
		}
		
		return true;
	}
	
	public void onHSMDecodeResult(HSMDecodeResult[] hsmDecodeResults) {
		// Results are processed only when the registered listener is a
		// KDCConnectionSWAgentListener; any other listener gets nothing.
		KDCConnectionAgentListener listener = wrListener.get();
		
		List<KDCSWData> swDataList = new ArrayList<KDCSWData>();
		
		if(listener instanceof KDCConnectionSWAgentListener) {
			KDCConnectionSWAgentListener swAgentListener = (KDCConnectionSWAgentListener)listener;
			
			for(HSMDecodeResult hsmDecodeResult : hsmDecodeResults) {
				KDCSWData kdcSwData = createKDCSWData(hsmDecodeResult);
				boolean isMatched = isDecodeResultMatched(hsmDecodeResult);
				
				// In send-all mode, unmatched results are kept and flagged through
				// isBarcodeMatching. Otherwise they are skipped.
				if(isSendAllEnabled == true) {
					kdcSwData.isBarcodeMatching = isMatched;
				} else if(isMatched == false) {
					continue;
				}
				
				// The corner points and original image size are copied so that getLastBarcodeImage
				// can later crop this barcode.
				BarcodeBounds barcodeBounds = hsmDecodeResult.getBarcodeBounds();
				if(barcodeBounds != null) {
					kdcSwData.bounds = new KDCDataBounds(barcodeBounds.getTopLeft(),
							barcodeBounds.getTopRight(),
							barcodeBounds.getBottomLeft(),
							barcodeBounds.getBottomRight(),
							barcodeBounds.getOriginalImageWidth(),
							barcodeBounds.getOriginalImageHeight());
				}
				
				// Rows are stored only in modes other than WEDGE_ONLY and STORE_IF_NOT_SENT.
				if(dataProcessMode != KDCConstants.DataProcess.WEDGE_ONLY.ordinal() &&
			       dataProcessMode != KDCConstants.DataProcess.STORE_IF_NOT_SENT.ordinal() &&
			       decodeDB != null)
				{
					// Stores the symbology ordinal, the text and the 4-byte timestamp.
					// createKDCData reads rows back through the same columns.
					decodeDB.insertRow(kdcSwData._barcodeSymbology.ordinal(), kdcSwData._data, KDCConverter.ToDateBytes(kdcSwData._timestamp));
				}
				
				swDataList.add(kdcSwData);
			}
			
			// STORE_ONLY suppresses delivery, and an empty batch is never delivered.
			if(!swDataList.isEmpty() &&
			    dataProcessMode != KDCConstants.DataProcess.STORE_ONLY.ordinal()) {
				swAgentListener.onSWDecoderDataReceived(swDataList);
			}
		}
	}

	/**
	 * Lookup tables used in order by getKDCSymbologyFromId: the decoder symbology id, the extended
	 * id, then the code id character.
	 */
	private static final Map<Long, KDCConstants.Symbology> symbolMappingTable = new HashMap<Long, KDCConstants.Symbology>();
	private static final Map<Long, KDCConstants.Symbology> symbolExMappingTable = new HashMap<Long, KDCConstants.Symbology>();
	private static final Map<Character, KDCConstants.Symbology> codeMappingTable = new HashMap<Character, KDCConstants.Symbology>();

	static {
		// Several ids can map to one symbology; GS1_OMNI and GS1_EXPANDED each appear under more
		// than one key.
		symbolMappingTable.put(0x00000010L, KDCConstants.Symbology.CODE128);
		symbolMappingTable.put(0x00000011L, KDCConstants.Symbology.CODABLOCK_F);
		symbolMappingTable.put(0x00000020L, KDCConstants.Symbology.CODE39);
		symbolMappingTable.put(0x00000040L, KDCConstants.Symbology.CODABAR);
		symbolMappingTable.put(0x10000000L, KDCConstants.Symbology.CODE11);
		symbolMappingTable.put(0x00000008L, KDCConstants.Symbology.AUSTRALIAN_POST);
		symbolMappingTable.put(0x00000080L, KDCConstants.Symbology.PLANET_CODE);
		symbolMappingTable.put(0x00000100L, KDCConstants.Symbology.DATA_MATRIX);
		symbolMappingTable.put(0x00000200L, KDCConstants.Symbology.I2OF5);
		symbolMappingTable.put(0x00000800L, KDCConstants.Symbology.MAXICODE);
		symbolMappingTable.put(0x00001000L, KDCConstants.Symbology.PDF417);
		symbolMappingTable.put(0x00002000L, KDCConstants.Symbology.POSTNET);
		symbolMappingTable.put(0x00004000L, KDCConstants.Symbology.QR_CODE);
		symbolMappingTable.put(0x00008000L, KDCConstants.Symbology.GS1_OMNI);
		symbolMappingTable.put(0x00008001L, KDCConstants.Symbology.GS1_EXPANDED);
		symbolMappingTable.put(0x00008002L, KDCConstants.Symbology.GS1_EXPANDED);
		symbolMappingTable.put(0x00008004L, KDCConstants.Symbology.GS1_LIMITED);
		symbolMappingTable.put(0x00008008L, KDCConstants.Symbology.GS1_OMNI);
		symbolMappingTable.put(0x00008010L, KDCConstants.Symbology.GS1_OMNI);
		symbolMappingTable.put(0x00020000L, KDCConstants.Symbology.JAPANESE_POST);
		symbolMappingTable.put(0x00040000L, KDCConstants.Symbology.CODE93);
		symbolMappingTable.put(0x00080000L, KDCConstants.Symbology.AZTEC_CODE);
		symbolMappingTable.put(0x00200001L, KDCConstants.Symbology.KIX_POST);
		symbolMappingTable.put(0x00400000L, KDCConstants.Symbology.S2OF5IND);

		// Consulted only when the primary symbology id has no entry.
		symbolExMappingTable.put(0x00000002L, KDCConstants.Symbology.TELEPEN);
		symbolExMappingTable.put(0x00000008L, KDCConstants.Symbology.TRIOPTIC);
		symbolExMappingTable.put(0x00004000L, KDCConstants.Symbology.KOREA_POST);
		symbolExMappingTable.put(0x00008000L, KDCConstants.Symbology.HANXIN);
		symbolExMappingTable.put(0x00010000L, KDCConstants.Symbology.CANADIAN_POST);

		// The last fallback, keyed by the decoder's single-character code id.
		codeMappingTable.put('D', KDCConstants.Symbology.EAN8);
		codeMappingTable.put('E', KDCConstants.Symbology.UPCE); // UPC E Data
		codeMappingTable.put('a', KDCConstants.Symbology.CODABAR);
		codeMappingTable.put('b', KDCConstants.Symbology.CODE39);
		codeMappingTable.put('c', KDCConstants.Symbology.UPCA); // UPC A Data
		codeMappingTable.put('d', KDCConstants.Symbology.EAN13);
		codeMappingTable.put('h', KDCConstants.Symbology.CODE11);
		codeMappingTable.put('i', KDCConstants.Symbology.CODE93);
		codeMappingTable.put('j', KDCConstants.Symbology.CODE128);
		codeMappingTable.put('s', KDCConstants.Symbology.QR_CODE);

		codeMappingTable.put('g', KDCConstants.Symbology.MSI);
		codeMappingTable.put('n', KDCConstants.Symbology.PLESSEY_CODE); // Plessey Code
		codeMappingTable.put('=', KDCConstants.Symbology.TRIOPTIC);
		codeMappingTable.put('?', KDCConstants.Symbology.KOREA_POST);

		codeMappingTable.put('B', KDCConstants.Symbology.BRITISH_POST);
		codeMappingTable.put('H', KDCConstants.Symbology.HANXIN);
		codeMappingTable.put('O', KDCConstants.Symbology.OCR);
		codeMappingTable.put('R', KDCConstants.Symbology.MICROPDF417);
		codeMappingTable.put('T', KDCConstants.Symbology.TLC39);

		codeMappingTable.put('m', KDCConstants.Symbology.MATRIX2OF5);

		codeMappingTable.put('o', KDCConstants.Symbology.CODE16K);

		codeMappingTable.put('f', KDCConstants.Symbology.S2OF5IND);
		codeMappingTable.put('y', KDCConstants.Symbology.GS1_OMNI);

		codeMappingTable.put('z', KDCConstants.Symbology.AZTEC_CODE);
	}

	/**
	 * Example: an id missing from the first table with extended id 0x00004000L gives KOREA_POST.
	 * If all three lookups miss, the result is UNDEFINED, never null.
	 */
	private KDCConstants.Symbology getKDCSymbologyFromId(long symbol, long symbolEx, char code) {
		KDCConstants.Symbology retSymbol;

		retSymbol = symbolMappingTable.get(symbol);

		if(retSymbol == null) {
			retSymbol = symbolExMappingTable.get(symbolEx);
		}

		if(retSymbol == null) {
			retSymbol = codeMappingTable.get(code);
		}

		return (retSymbol != null) ? retSymbol : KDCConstants.Symbology.UNDEFINED;
	}

	/**
	 * Converts one decoder result into a KDCSWData. If anything after the symbology lookup throws,
	 * the object is still returned, with its data type set to UNKNOWN.
	 */
	public KDCSWData createKDCSWData(HSMDecodeResult hsmDecodeResult) {
		KDCSWData	kdcSwData = new KDCSWData();

		kdcSwData._dataType = KDCConstants.DataType.BARCODE;
		kdcSwData._barcodeSymbology = getKDCSymbologyFromId(hsmDecodeResult.getSymbologyId(),
				hsmDecodeResult.getSymbologyIdEx(), hsmDecodeResult.getCodeId());

		try {
			kdcSwData._dataLength = hsmDecodeResult.getBarcodeDataLength();
			kdcSwData._rawData = hsmDecodeResult.getBarcodeDataBytes();
			kdcSwData._data = hsmDecodeResult.getBarcodeData();
			// Round-trips the current time through the 4-byte date form, so the delivered
			// timestamp equals the value insertRow stores.
			kdcSwData._timestamp = KDCConverter.FourBytesToDateTime(KDCConverter.ToDateBytes(new Date(System.currentTimeMillis())));

			// Builds _record. If initialize has not run, syncOptions is null and the resulting
			// exception marks the data UNKNOWN.
			makeRecord(kdcSwData);
		} catch(Exception e) {
			e.printStackTrace();
			kdcSwData._dataType = KDCConstants.DataType.UNKNOWN;
		}
		return kdcSwData;
	}

	/**
	 * Rebuilds a KDCData from the stored row at nIndex. If the cursor is missing or the position
	 * is out of range, it returns an empty KDCData.
	 */
	private KDCData createKDCData(int nIndex) {
		KDCData kdcData = new KDCData();
		Cursor cursor = null;

		if(decodeDB != null) {
			cursor = decodeDB.selectRows();
		}

		if(cursor != null && cursor.moveToPosition(nIndex)) {
			int		symbologyOrdinal = cursor.getInt(cursor.getColumnIndex("symbology"));
			String	strBarcode = cursor.getString(cursor.getColumnIndex("barcode"));
			byte[]	arrTime = cursor.getBlob(cursor.getColumnIndex("time"));

			cursor.close();

			kdcData._dataType = KDCConstants.DataType.BARCODE;
			// Matches the stored ordinal back to the enum. An ordinal outside the enum leaves
			// _barcodeSymbology unset.
			for(KDCConstants.Symbology symbology : KDCConstants.Symbology.values()) {
				if(symbology.ordinal() == symbologyOrdinal) {
					kdcData._barcodeSymbology = symbology;
				}
			}

			try {
				// Length and raw bytes use the platform default charset encoding of the stored
				// string.
				kdcData._dataLength = strBarcode.getBytes().length;
				kdcData._rawData = strBarcode.getBytes();
				kdcData._data = strBarcode;
				kdcData._timestamp = KDCConverter.FourBytesToDateTime(arrTime);

				makeRecord(kdcData);
			} catch(Exception e) {
				e.printStackTrace();
				kdcData._dataType = KDCConstants.DataType.UNKNOWN;
			}
		}

		return kdcData;
	}

	/**
	 * Builds the record: optional serial, optional symbology, the data, optional timestamp (only
	 * when present), then the record delimiter. With delimiter d this gives serial d type d data d
	 * timestamp followed by the record delimiter.
	 */
	private void makeRecord(KDCData kdcData) {
		StringBuilder sb = new StringBuilder();

		String fieldDelimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

		if(syncOptions.attachSerialNumber) {
			sb.append(deviceInfo.GetSerialNumber()).append(fieldDelimiter);
		}

		if(syncOptions.attachType) {
			sb.append(kdcData._barcodeSymbology).append(fieldDelimiter);
		}

		sb.append(kdcData.GetData());

		if(syncOptions.attachTimestamp && kdcData._timestamp != null) {
			sb.append(fieldDelimiter).append(kdcData._timestamp);
		}

		sb.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter));

		kdcData._record = sb.toString();
	}

	/**
	 * Applies each entry of the setting map to the decoder by key. Unknown keys are ignored. A
	 * value of the wrong type throws ClassCastException after earlier entries have already taken
	 * effect.
	 */
	private void setSoftwareDecoderSetting(Context context, KDCSWDecoderSetting decodeSetting) {
		if(context == null || decodeSetting == null || decodeSetting.getSettings() == null) return;

		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);

		Map<String, Object> setting = decodeSetting.getSettings();

		for(Map.Entry<String, Object> e : setting.entrySet()) {
			switch(e.getKey()) {
			case "ENABLE_FLASH_ON_DECODE":
				hsmDecoder.enableFlashOnDecode((Boolean)e.getValue());
				break;
			case "ENABLE_SOUND":
				hsmDecoder.enableSound((Boolean)e.getValue());
				break;
			case "ENABLE_AIMER":
				hsmDecoder.enableAimer((Boolean)e.getValue());
				break;
			case "AIMER_COLOR":
				hsmDecoder.setAimerColor((Integer)e.getValue());
				break;
			case "OVERLAY_TEXT":
				hsmDecoder.setOverlayText((String)e.getValue());
				break;
			case "OVERLAY_TEXT_COLOR":
				hsmDecoder.setOverlayTextColor((Integer)e.getValue());
				break;
			case "ENABLE_DECODE":
				hsmDecoder.enableDecoding((Boolean)e.getValue());
				break;
			case "SET_OCR_ACTIVE_TEMPLATE":
				hsmDecoder.setOCRActiveTemplate((Integer)e.getValue());
				break;
			case "SET_OCR_USER_TEMPLATE":
				hsmDecoder.setOCRUserTemplate((byte[])e.getValue());
				break;
			case "ENABLE_SYMBOL":
				// Each element is unboxed to int and enabled in turn. A null element in the list
				// would throw during unboxing.
				List<Integer> enableSymbols = (List<Integer>)e.getValue();
				for(int symbol : enableSymbols) {
					hsmDecoder.enableSymbology(symbol);
				}
				break;
			case "DISABLE_SYMBOL":
				List<Integer> disableSymbols = (List<Integer>)e.getValue();
				for(int symbol : disableSymbols) {
					hsmDecoder.disableSymbology(symbol);
				}
				break;
			case "SET_ACTIVE_CAMERA":
				int value = (Integer)e.getValue();
				// 0 selects the rear camera; any other value selects the front camera.
				hsmDecoder.setActiveCamera(value == 0 ? ActiveCamera.REAR_FACING : ActiveCamera.FRONT_FACING);
				break;
			case "WINDOW_RECT":
				int[] arrValue = (int[])e.getValue();
				// Applied only when at least four ints are given, used in order as the decoder's
				// four window arguments.
				if(arrValue != null && arrValue.length >= 4)
					hsmDecoder.setWindow(arrValue[0], arrValue[1], arrValue[2], arrValue[3]);
				break;
			case "WINDOW_MODE":
				KDCSWConstants.KDCSWDecoderWindowMode windowMode = (KDCSWConstants.KDCSWDecoderWindowMode)e.getValue();
				if(windowMode != null) {
					// The SDK and decoder window-mode enums are matched by ordinal, so both must
					// declare their constants in the same order.
					for(WindowMode mode : WindowMode.values()) {
						if(mode.ordinal() == windowMode.ordinal()) {
							hsmDecoder.setWindowMode(mode);
						}	
					}
				}
				break;
			case "FULL_RESOLUTION":
				// The Camera2 manager exists only from Lollipop on. On older releases this key is
				// silently ignored.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					Camera_2_Manager mgr = Camera_2_Manager.getInstance(context);
					if(mgr != null) {
						mgr.setFullResolutionDecoding((Boolean)e.getValue());
					}
				}
				break;
			case "ZOOM_RATIO":
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					hsmDecoder.setZoomRatio((Double)e.getValue());
				}
				break;
			}
		}
	}

	/**
	 * Fills a fresh setting object with the decoder's current state, for the keys the switch
	 * handles. Other keys keep the object's defaults. Returns null without a context.
	 */
	private KDCSWDecoderSetting getSoftwareDecoderSetting(Context context) {
		if(context == null) return null;

		KDCSWDecoderSetting decodeSetting = new KDCSWDecoderSetting();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);

		String[] keyArr = decodeSetting.getAllKey();
		for(String key : keyArr) {
			switch(key) {
			case "ENABLE_FLASH_ON_DECODE":
				decodeSetting.EnableFlashOnDecode(hsmDecoder.isFlashOnDecodeEnabled());
				break;
			case "ENABLE_DECODE":
				decodeSetting.EnableDecoding(hsmDecoder.isDecodingEnabled());
				break;
			case "ENABLE_SYMBOL":
				for(int symbol : decodeSetting.getAllSymbol()) {
					// Symbols 1 to 30 are checked against the single value of one decoder
					// property, so at most the one symbol equal to that value is reported. Other
					// symbols use isSymbologyEnabled.
					if(symbol >= 1 && symbol <= 30) {
						int value = hsmDecoder.getDecoderProperty(437321729);
						if(symbol == value) {
							decodeSetting.EnableSymbol(symbol);
						}
					} else {
						if(hsmDecoder.isSymbologyEnabled(symbol)) {
							decodeSetting.EnableSymbol(symbol);
						}
					}
				}
				break;
			case "WINDOW_RECT":
				int[] arrValue = hsmDecoder.getWindow();
				// Expects the decoder to return at least four window values.
				decodeSetting.SetWindow(arrValue[0], arrValue[1], arrValue[2], arrValue[3]);
				break;
			case "WINDOW_MODE":
				WindowMode windowMode = hsmDecoder.getWindowMode();
				for(KDCSWConstants.KDCSWDecoderWindowMode mode : KDCSWConstants.KDCSWDecoderWindowMode.values()) {
					// The same ordinal correspondence as in setSoftwareDecoderSetting, applied in
					// the reverse direction.
					if(mode.ordinal() == windowMode.ordinal()) {
						decodeSetting.SetWindowMode(mode);
					}
				}
				break;
			case "ZOOM_RATIO":
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					decodeSetting.SetZoomRatio(hsmDecoder.getZoomRatio());
				}
				break;
			}
		}

		return decodeSetting;
	}

	/**
	 * Packs the saved words into 8 bytes: the first word in bytes 0 to 3 and the second in 4 to 7,
	 * using KDCConverter's byte order. Returns null without a context.
	 */
	private byte[] get2DBarcodeSymbol(Context context) {
		if(context == null) return null;

		int one = decoderConfiguration.getInt(context, "ONE_SYMBOL");
		int two = decoderConfiguration.getInt(context, "TWO_SYMBOL");

		byte[] res = new byte[8];
		byte[] oneBytes = KDCConverter.To4ByteArray(one);
		byte[] twoBytes = KDCConverter.To4ByteArray(two);

		System.arraycopy(oneBytes, 0, res, 0, oneBytes.length);
		System.arraycopy(twoBytes, 0, res, 4, twoBytes.length);

		return res;
	}

	/**
	 * Turns two bitmask words into decoder settings: the first word covers linear symbologies, the
	 * second covers 2D, postal and OCR. Every mapped symbology is explicitly enabled or disabled,
	 * so the decoder reflects the whole word, not just the bits that changed.
	 */
	private void set2DBarcodeSymbol(Context context, int one, int two) {
		if(context == null) return;

		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		Map<Integer, Integer> symbolMap = new HashMap<>();
		symbolMap.put(KDCConstants.Symbology.CODABAR.GetMask(), KDCSWConstants.SYMBOL_CODABAR);
		symbolMap.put(KDCConstants.Symbology.CODE11.GetMask(), KDCSWConstants.SYMBOL_CODE11);
		symbolMap.put(KDCConstants.Symbology.CODE39.GetMask(), KDCSWConstants.SYMBOL_CODE39);
		symbolMap.put(KDCConstants.Symbology.CODE93.GetMask(), KDCSWConstants.SYMBOL_CODE93);
		symbolMap.put(KDCConstants.Symbology.CODE128.GetMask(), KDCSWConstants.SYMBOL_CODE128);
		symbolMap.put(KDCConstants.Symbology.EAN8.GetMask(), KDCSWConstants.SYMBOL_EAN8);
		symbolMap.put(KDCConstants.Symbology.EAN13.GetMask(), KDCSWConstants.SYMBOL_EAN13);
		symbolMap.put(KDCConstants.Symbology.I2OF5.GetMask(), KDCSWConstants.SYMBOL_I25);
		symbolMap.put(KDCConstants.Symbology.MATRIX2OF5.GetMask(), KDCSWConstants.SYMBOL_M25);
		symbolMap.put(KDCConstants.Symbology.GS1_OMNI.GetMask(), KDCSWConstants.SYMBOL_RSS_14);
		symbolMap.put(KDCConstants.Symbology.GS1_LIMITED.GetMask(), KDCSWConstants.SYMBOL_RSS_LIMITED);
		symbolMap.put(KDCConstants.Symbology.GS1_EXPANDED.GetMask(), KDCSWConstants.SYMBOL_RSS_EXPANDED);
		symbolMap.put(KDCConstants.Symbology.S2OF5IND.GetMask(), KDCSWConstants.SYMBOL_S25);
		symbolMap.put(KDCConstants.Symbology.S2OF5IATA.GetMask(), KDCSWConstants.SYMBOL_IATA25);
		symbolMap.put(KDCConstants.Symbology.TELEPEN.GetMask(), KDCSWConstants.SYMBOL_TELEPEN);
		symbolMap.put(KDCConstants.Symbology.TRIOPTIC.GetMask(), KDCSWConstants.SYMBOL_TRIOPTIC);
		symbolMap.put(KDCConstants.Symbology.UPCA.GetMask(), KDCSWConstants.SYMBOL_UPCA);

		for(Map.Entry<Integer, Integer> e : symbolMap.entrySet()) {
			int key = e.getKey();
			int value = e.getValue();
			// All bits of the mask must be present: mask 0x20 within word 0x30 enables the
			// symbology, while word 0x10 disables it.
			if((one & key) == key) {
				hsmDecoder.enableSymbology(value);
			} else {
				hsmDecoder.disableSymbology(value);
			}
		}

		int key = KDCConstants.Symbology.CODE32.GetMask();		// Common option
		hsmDecoder.setDecoderProperty(436297736, ((one & key) == key) ?  DEC_CONST_ENABLED : DEC_CONST_DISABLED);

		key = KDCConstants.Symbology.MSI.GetMask();		// Common option
		int key2 = KDCConstants.Symbology.PLESSEY_CODE.GetMask();

		// One decoder property serves both MSI and Plessey, so either bit turns it on.
		hsmDecoder.setDecoderProperty(436342785, (((one & key) == key) || ((one & key2) == key2)) ? DEC_CONST_ENABLED : DEC_CONST_DISABLED);

		Map<Integer, Integer> symbolMap2 = new HashMap<>();
		symbolMap2.put(KDCConstants.Symbology.GS1_COMPOSIT.GetMask(), 436363265);
		symbolMap2.put(KDCConstants.Symbology.TLC39.GetMask(), 436301825);
		symbolMap2.put(KDCConstants.Symbology.UPCE0.GetMask(), 436277249);
		symbolMap2.put(KDCConstants.Symbology.UPCE1.GetMask(), 436277250);

		for(Map.Entry<Integer, Integer> e : symbolMap2.entrySet()) {
			key = e.getKey();
			int value = e.getValue();
			// These symbologies are switched through decoder properties rather than
			// enableSymbology.
			hsmDecoder.setDecoderProperty(value, ((one & key) == key) ? DEC_CONST_ENABLED : DEC_CONST_DISABLED);
		}


		Map<Integer, Integer> symbolMap3 = new HashMap<>();
		symbolMap3.put(KDCConstants.Symbology.CODABLOCK_F.GetMask(), KDCSWConstants.SYMBOL_CODABLOCK_F);
		symbolMap3.put(KDCConstants.Symbology.DATA_MATRIX.GetMask(), KDCSWConstants.SYMBOL_DATAMATRIX);
		symbolMap3.put(KDCConstants.Symbology.MAXICODE.GetMask(), KDCSWConstants.SYMBOL_MAXICODE);
		symbolMap3.put(KDCConstants.Symbology.MICROPDF417.GetMask(), KDCSWConstants.SYMBOL_MICROPDF);
		symbolMap3.put(KDCConstants.Symbology.PDF417.GetMask(), KDCSWConstants.SYMBOL_PDF417);
		symbolMap3.put(KDCConstants.Symbology.QR_CODE.GetMask(), KDCSWConstants.SYMBOL_QR);
		symbolMap3.put(KDCConstants.Symbology.HANXIN.GetMask(), KDCSWConstants.SYMBOL_HANXIN);

		for(Map.Entry<Integer, Integer> e : symbolMap3.entrySet()) {
			key = e.getKey();
			int value = e.getValue();
			// These masks are tested against the second word.
			if((two & key) == key) {
				hsmDecoder.enableSymbology(value);
			} else {
				hsmDecoder.disableSymbology(value);
			}
		}

		key = KDCConstants.Symbology.AZTEC_CODE.GetMask();
		key2 = KDCConstants.Symbology.AZTEC_RUNES.GetMask();
		// Aztec Code and Aztec Runes share one property, which turns on when either bit is set.
		hsmDecoder.setDecoderProperty(436367361, (((two & key) == key) || ((two & key2) == key2)) ? DEC_CONST_ENABLED : DEC_CONST_DISABLED);

		Map<Integer, Integer> symbolMap4 = new HashMap<>();
		symbolMap4.put(KDCConstants.Symbology.POSTNET.GetMask(), 6);
		symbolMap4.put(KDCConstants.Symbology.PLANET_CODE.GetMask(), 5);
		symbolMap4.put(KDCConstants.Symbology.BRITISH_POST.GetMask(), 7);
		symbolMap4.put(KDCConstants.Symbology.KIX_POST.GetMask(), 4);
		symbolMap4.put(KDCConstants.Symbology.AUSTRALIAN_POST.GetMask(), 1);
		symbolMap4.put(KDCConstants.Symbology.JAPANESE_POST.GetMask(), 3);

		// Postal symbologies are passed to enable/disable by the numbers listed in symbolMap4.
		for(Map.Entry<Integer, Integer> e : symbolMap4.entrySet()) {
			key = e.getKey();
			int value = e.getValue();
			if((two & key) == key) {
				hsmDecoder.enableSymbology(value);
			} else {
				hsmDecoder.disableSymbology(value);
			}
		}

		key = KDCConstants.Symbology.CHINA_POST.GetMask();
		// China Post and Korea Post are each switched through their own decoder property.
		if((two & key) == key) {
			hsmDecoder.setDecoderProperty(436387841,DEC_CONST_ENABLED);
		}
		else {
			hsmDecoder.setDecoderProperty(436387841,DEC_CONST_DISABLED);
		}

		key = KDCConstants.Symbology.KOREA_POST.GetMask();
		if((two & key) == key) {
			hsmDecoder.setDecoderProperty(437256193,DEC_CONST_ENABLED);
		}
		else {
			hsmDecoder.setDecoderProperty(437256193,DEC_CONST_DISABLED);
		}

		// OCR is only turned on here. When the OCR bits are zero, OCR is left as it was.
		if((two & OCR_FIELD) != 0) {
			hsmDecoder.enableSymbology(KDCSWConstants.SYMBOL_OCR);

			// Extracts the OCR field, shifting by the value of OCR_OFF's mask. If that shift were
			// 24, a second word of 0x03000000 would give field 3 and select the passport template.
			int field = (two & OCR_FIELD) >> KDCConstants.Symbology.OCR_OFF.GetMask();
			switch(field) {
			// Fields 5, 2, 6 and any unlisted value activate the user template, each with its own
			// template array. Fields 3 and 4 use built-in templates.
			case 5:
				hsmDecoder.setOCRActiveTemplate(KDCSWConstants.OCR_ACTIVE_USER_TEMPLATE);
				hsmDecoder.setOCRUserTemplate(new byte[]{0x01, 0x05, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x00});
				break;
			case 3:
				hsmDecoder.setOCRActiveTemplate(KDCSWConstants.OCR_ACTIVE_PASSPORT_TEMPLATE);
				break;
			case 2:
				hsmDecoder.setOCRActiveTemplate(KDCSWConstants.OCR_ACTIVE_USER_TEMPLATE);
				hsmDecoder.setOCRUserTemplate(new byte[]{0x01, 0x02, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x00});
				break;
			case 4:
				hsmDecoder.setOCRActiveTemplate(KDCSWConstants.OCR_ACTIVE_MICR_TEMPLATE);
				break;
			case 6:
			default:
				hsmDecoder.setOCRActiveTemplate(KDCSWConstants.OCR_ACTIVE_USER_TEMPLATE);
				hsmDecoder.setOCRUserTemplate(new byte[]{0x01, 0x01, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x00});
				break;
			}
		}
	}

	/**
	 * Reads the saved length, not the value currently set in the decoder.
	 */
	private int getMinimumBarcodeLength(Context context) {
		return decoderConfiguration.getInt(context, "MINIMUM_LENGTH");
	}

	/**
	 * Writes one length to every length property in the table. Each one the decoder rejects gets
	 * its default instead; for example, if length 2 were rejected for a property whose default is
	 * 4, that property gets 4. Returns true even when some fallbacks were used.
	 */
	private boolean setMinimumBarcodeLength(Context context, int length) {
		if(context == null || length < 0) return false;

		// Property ids with the default length used when the requested one is rejected
		SparseIntArray minLengthMap = new SparseIntArray();

		minLengthMap.append(436367362, 1); // Aztec Code
		minLengthMap.append(436404226, 1);
		minLengthMap.append(436350978, 1); // CODABLOCK-F
		minLengthMap.append(436330498, 4); // Code 11
		minLengthMap.append(436289538, 1); // Code 128
		minLengthMap.append(436293634, 0);
		minLengthMap.append(436334594, 4); // CodaBar
		minLengthMap.append(436297730, 1); // Code 39
		minLengthMap.append(436326402, 0); // Code 93
		minLengthMap.append(436387842, 0); // China Post
		minLengthMap.append(436383746, 0); // HAN XIN
		minLengthMap.append(436310018, 0); // Interleaved 2 of 5
		minLengthMap.append(436318210, 0); // IATA 2 of 5
		minLengthMap.append(437256194, 0); // Korea Post
		minLengthMap.append(436322306, 0); // Matrix 2 of 5
		minLengthMap.append(436359170, 0); // Micro PDF
		minLengthMap.append(436342786, 0); // MSI
		minLengthMap.append(436400130, 0);
		minLengthMap.append(436346884, 0); // RSS
		minLengthMap.append(436314114, 0); // Standard 2 of 5
		minLengthMap.append(436338690, 0); // Telepen
		minLengthMap.append(436355074, 0); // PDF 417
		minLengthMap.append(436371458, 0); // Maxi Code
		minLengthMap.append(436375554, 0); // Data Matrix
		minLengthMap.append(436379650, 0); // QR Code
		minLengthMap.append(437649410, 0);
		minLengthMap.append(437653506, 0);

		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);

		// SparseIntArray keeps its keys sorted, so properties are written in ascending id order,
		// not in the order they were appended.
		for(int i = 0; i < minLengthMap.size(); i++) {
			int key = minLengthMap.keyAt(i);
			int defaultLength = minLengthMap.valueAt(i);
			if(hsmDecoder.setDecoderProperty(key, length) != DEC_RESULT_SUCCESS) {
				hsmDecoder.setDecoderProperty(key, defaultLength);
			}
		}

		return true;
	}

	/**
	 * Same 8-byte packing as get2DBarcodeSymbol, but for the two option words.
	 */
	private byte[] get2DBarcodeOptions(Context context) {
		if(context == null) return null;

		int one = decoderConfiguration.getInt(context, "ONE_OPTIONS");
		int two = decoderConfiguration.getInt(context, "TWO_OPTIONS");

		byte[] res = new byte[8];
		byte[] oneBytes = KDCConverter.To4ByteArray(one);
		byte[] twoBytes = KDCConverter.To4ByteArray(two);

		System.arraycopy(oneBytes, 0, res, 0, oneBytes.length);
		System.arraycopy(twoBytes, 0, res, 4, twoBytes.length);

		return res;
	}

	/**
	 * Applies option bitmasks: the first word covers Codabar, Code 39, Code 128 and Code 11
	 * options, the second covers UPC/EAN and postal options. Every listed property is written each
	 * call.
	 */
	private void set2DBarcodeOptions(Context context, int one, int two) {
		if(context == null) return;

		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		Map<Integer, Integer> optionMap = new HashMap<>();
		optionMap.put(KDCConstants.BarcodeOption.CODABAR_TRANSMIT_START_STOP.GetMask(), 436334596); // CodaBar
		optionMap.put(KDCConstants.BarcodeOption.CODE39_TRANSMIT_START_STOP.GetMask(), 436297735); // Code 39
		optionMap.put(KDCConstants.BarcodeOption.CODE39_APPEND_ON.GetMask(), 436297733);
		optionMap.put(KDCConstants.BarcodeOption.CODE39_FULL_ASCII_ON.GetMask(), 436297734);
		optionMap.put(KDCConstants.BarcodeOption.CODE128_ISBT_CONCATENATION_ON.GetMask(), 436289541); // Code128

		for(Map.Entry<Integer, Integer> e : optionMap.entrySet()) {
			int key = e.getKey();
			int value = e.getValue();
			hsmDecoder.setDecoderProperty(value, ((one & key) == key) ? DEC_CONST_ENABLED : DEC_CONST_DISABLED);
		}

		int key1 = KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask();
		int key2 = KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask();
		int valueToSet = DEC_CONST_DISABLED;

		// Three states: the no-transmit bit gives 1 and wins if both bits are set, the transmit
		// bit alone gives 2, and neither gives 0.
		if((one & key1) == key1)
			valueToSet = DEC_CONST_ENABLED;
		else if((one & key2) == key2) {
			valueToSet = 2; // Enabled With Transmission
		}

		hsmDecoder.setDecoderProperty(436334597, valueToSet);

		key1 = KDCConstants.BarcodeOption.CODABAR_CONCATENATION_ON.GetMask();
		key2 = KDCConstants.BarcodeOption.CODABAR_CONCATENATION_REQUIRE.GetMask();
		valueToSet = DEC_CONST_DISABLED;

		// The same precedence for Codabar concatenation: "on" gives 1, "require" alone gives 2,
		// neither gives 0.
		if((one & key1) == key1)
			valueToSet = DEC_CONST_ENABLED;
		else if((one & key2) == key2) {
			valueToSet = 2; // Required
		}

		hsmDecoder.setDecoderProperty(436334599, valueToSet);

		key1 = KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask(); // Code 39
		key2 = KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask();
		valueToSet = DEC_CONST_DISABLED;

		if((one & key1) == key1)
			valueToSet = DEC_CONST_ENABLED;
		else if((one & key2) == key2){
			valueToSet = 2; // Enabled With Transmission
		}

		hsmDecoder.setDecoderProperty(436297732, valueToSet);

		key1 = KDCConstants.BarcodeOption.CODE11_CHECK_DIGIT.GetMask(); // Code11
		// Inverted sense: the Code 11 bit being set writes DISABLED, and a clear bit writes
		// ENABLED.
		valueToSet = DEC_CONST_ENABLED;
		if((one & key1) == key1) {
			valueToSet = DEC_CONST_DISABLED;
		}

		hsmDecoder.setDecoderProperty(1073813506, valueToSet);

		Map<Integer, Integer> optionMap2 = new HashMap<>();
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_CHECK_DIGIT_VERIFY.GetMask(), 436273154); // UPC/EAN
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_NUMBER_SYSTEM_ON.GetMask(), 436273155);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_2DIGIT_ADDENDA_ON.GetMask(), 436273156);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_5DIGIT_ADDENDA_ON.GetMask(), 436273157);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_ADDENDA_REQUIRED.GetMask(), 436273158);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_ADDENDA_SEPARATOR_ON.GetMask(), 436273159);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_EXTENDED_COUPON_CODE_ON.GetMask(), 436232193);
		optionMap2.put(KDCConstants.BarcodeOption.UPCA_AS_EAN13.GetMask(), 436273153);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_EXPAND_ON.GetMask(), 436277251); // UPCE
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_ADDENDA_REQUIRED.GetMask(), 436277256);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_ADDENDA_SEPARATOR_ON.GetMask(), 436277257);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_CHECK_DIGIT_ON.GetMask(), 436277252);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_NUMBER_SYSTEM_ON.GetMask(), 436277253);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_2DIGIT_ADDENDA_ON.GetMask(), 436277254);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_5DIGIT_ADDENDA_ON.GetMask(), 436277255);
		optionMap2.put(KDCConstants.BarcodeOption.UPCE_AS_UPCA.GetMask(), 436277251);
		optionMap2.put(KDCConstants.BarcodeOption.EAN13_2DIGIT_ADDENDA_ON.GetMask(), 436285443);
		optionMap2.put(KDCConstants.BarcodeOption.EAN13_5DIGIT_ADDENDA_ON.GetMask(), 436285444);
		optionMap2.put(KDCConstants.BarcodeOption.EAN13_ADDENDA_REQUIRED.GetMask(), 436285445);
		optionMap2.put(KDCConstants.BarcodeOption.EAN13_ADDENDA_SEPARATOR_ON.GetMask(), 436285446);
		optionMap2.put(KDCConstants.BarcodeOption.EAN13_ISBN_TRANSLATOR_ON.GetMask(), 436285447);
		optionMap2.put(KDCConstants.BarcodeOption.POSTNET_CHECK_DIGIT_TRANSMIT.GetMask(), 437387265); // POSTNET
		optionMap2.put(KDCConstants.BarcodeOption.PLANETCODE_CHECK_DIGIT_TRANSMIT.GetMask(), 437452801); // Planet Code
		optionMap2.put(KDCConstants.BarcodeOption.EAN8_VERIFY_CHECK_DIGIT.GetMask(), 436281346); // EAN8
		optionMap2.put(KDCConstants.BarcodeOption.EAN8_2DIGIT_ADDENDA_ON.GetMask(), 436281347);
		optionMap2.put(KDCConstants.BarcodeOption.EAN8_5DIGIT_ADDENDA_ON.GetMask(), 436281348);
		optionMap2.put(KDCConstants.BarcodeOption.EAN8_ADDENDA_REQUIRED.GetMask(), 436281349);
		optionMap2.put(KDCConstants.BarcodeOption.EAN8_ADDENDA_SEPARATOR_ON.GetMask(), 436281350);

		// Each option in the second word is written as on or off according to its mask.
		for(Map.Entry<Integer, Integer> e : optionMap2.entrySet()) {
			int key = e.getKey();
			int value = e.getValue();
			hsmDecoder.setDecoderProperty(value, ((two & key) == key) ? DEC_CONST_ENABLED : DEC_CONST_DISABLED);
		}
	}

	// SW Decoder Functions
	boolean setSoftwareDecoderFullMatching(String filter) {
		// Switching to full matching clears the partial filter. An empty filter turns off
		// filtering altogether.
		partialFilter = "";
		partialFilterOffset = -1;
		fullFilter = filter;
		return true;
	}
	
	boolean setSoftwareDecoderPartialMatching(String filter, int offset) {
		// Clears the full filter. An offset of -1 disables matching, and any other negative offset
		// makes startsWith return false, so every result fails the filter.
		fullFilter = "";
		partialFilter = filter;
		partialFilterOffset = offset;
		return true;
	}
	
	boolean enableSoftwareDecoderSendAll(boolean isEnable) {
		// When enabled, unmatched results are forwarded too, marked through isBarcodeMatching,
		// instead of being dropped.
		isSendAllEnabled = isEnable;
		return true;
	}
	
	void scanBarcodeInFreezeMode() {
		// Each helper below gets the decoder singleton for the current context and delegates one
		// call to it.
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		// Any decoded results still arrive through onHSMDecodeResult.
		hsmDecoder.scanBarcodeInFreezeMode();
	}
	
	Bitmap getLastProcessedImage() {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		return hsmDecoder.getLastProcessedImage();
	}
	
	Bitmap getLastDecodedImage() {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		return hsmDecoder.getLastDecodedImage();
	}
	
	Bitmap getLastBarcodeImage(KDCDataBounds kdcDataBounds) {
		try {
			Context context = wrContext.get();
			HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
			
			// Corners are written clockwise (top-left, top-right, bottom-right, bottom-left) as
			// x,y pairs into 8 ints.
			int[] arrPoints = new int[8];
			int idx = 0;
			Point pt;
			
			if(kdcDataBounds != null) {
				pt = kdcDataBounds.GetTopLeft();
				arrPoints[idx++] = pt.x;
				arrPoints[idx++] = pt.y;
				
				pt = kdcDataBounds.GetTopRight();
				arrPoints[idx++] = pt.x;
				arrPoints[idx++] = pt.y;
				
				pt = kdcDataBounds.GetBottomRight();
				arrPoints[idx++] = pt.x;
				arrPoints[idx++] = pt.y;
				
				pt = kdcDataBounds.GetBottomLeft();
				arrPoints[idx++] = pt.x;
				arrPoints[idx++] = pt.y;
			}
			
			// With null bounds, reading the image size throws NullPointerException, which the
			// catch turns into a null return.
			BarcodeBounds barcodeBounds = new BarcodeBounds(arrPoints, kdcDataBounds.GetOriginalImageWidth(), kdcDataBounds.GetOriginalImageHeight());
			
			return hsmDecoder.getLastBarcodeImage(barcodeBounds);
		} catch(NullPointerException ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	void registerPlugin(SwiftPlugin plugin) {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		hsmDecoder.registerPlugin(plugin);
	}
	
	void unregisterPlugin(SwiftPlugin plugin) {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		hsmDecoder.unRegisterPlugin(plugin);
	}
	
	void registerFreezeFrameCallback(FreezeFrameListener listener) {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		hsmDecoder.registerFreezeFrameCallBack(listener);
	}
	
	boolean initCameraConnection() {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		// Returns the decoder's own success flag for opening the camera.
		return hsmDecoder.initCameraConnection();
	}
	
	boolean releaseCameraConnection() {
		Context context = wrContext.get();
		HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
		// Returns the decoder's success flag for releasing the camera.
		return hsmDecoder.releaseCameraConnection();
	}
}
