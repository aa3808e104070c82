/*
 * Converts legacy order requests into fixed-width Values byte records, and converts Values
 * responses back into ordered lists of legacy name/value pairs, using tables held in the shared
 * Cache. A MainMapElement found by function key supplies the RID and the names of the request,
 * response and reject tables. On the way out, each Values field is taken in table order, resolved
 * through toValuesMap from the OrderReq or a special type, then formatted and copied at a running
 * offset. On the way in, the raw response is first sliced into a name-to-piece map. Each legacy
 * field then takes its value from a default, the request, that map, the host time or the trade
 * date, and is formatted by its legacy type.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;

/**
 * 
 * Note: please use FieldMapping throughout the application after loading the mapping file
 * 
 *
 */
public class FieldMapping implements BusinessConstant{
	
	public final static String KEY_INVALID = "Invalid";
	
	/**
	 * Single shared instance, created lazily by the first call to getInstance.
	 */
	private static FieldMapping instance = null;
	private Cache cache = null;
	
	private static Logger log = Logger.getLogger("FieldMapping");
	
	private FieldMapping(){
		// The cache is fetched once here, and every lookup below reads its maps.
		cache = Cache.getInstance();
	}

	public static FieldMapping getInstance(){
		if(instance == null){
			instance = new FieldMapping();
		}
		return instance;
	}
	
	
	/**
	 * Performs the map of funcKey to values.RID, the name of values request 
	 * table and values response table
	 */
	public MainMapElement searchMainMapElementByFuncKey(String funcKey){
		// Returns null when no entry exists for funcKey.
		return cache.mainMap.get(funcKey);
	}
	
	/*-----------------------------------------------------------------------------------------
	 * Legacy Request ==> Values Request
	 *-----------------------------------------------------------------------------------------*/
	/**
	 * Legacy 'OrderReq' to Values bytes
	 */
	public byte[] toValuesBytes(MainMapElement mme, OrderReq orderReq, String trader){
		// Null is returned when either argument is null, or when the element has no RID or names
		// an unknown request table.
		if(mme == null || orderReq==null){
			return null;
		}
		String rid = mme.getRID();
		String valuesReqFileName = mme.getValuesReqFileName();
		ValuesTable valuesTable = cache.valuesReqMap.get(valuesReqFileName);
		if(rid==null || valuesTable==null){
			return null;
		}
		return formValuesBytes(valuesTable, rid, orderReq, trader);
	}
	
	
	/*toValuesBytes util*/
	private byte[] formValuesBytes(ValuesTable valuesTable, String rid, OrderReq orderReq, String trader){
		log.debug("To Values Request: RID " + rid);
		List<ValuesField> valuesList = valuesTable.getFieldList();
		Iterator<ValuesField> valuesIterator = valuesList.iterator();
		
		// Fields are written back to back starting at offset 0, so the field lengths in the table
		// must sum to no more than the fixed section length, or arraycopy throws.
		byte[] btemp = new byte[valuesTable.getFixedSectionLength()];
		int pos = 0;
		while(valuesIterator.hasNext()){
			ValuesField vf = valuesIterator.next();
			String field = vf.getName();
			String value = null;
			String piece = null;
			// A field with no mapping entry gets a null piece, and its field formatter decides
			// what null becomes.
			if(cache.toValuesMap.containsKey(field)){
				String tag = null;
				HashMap<String, String> map = cache.toValuesMap.get(field);
				// Lookup precedence is ALL, then the current RID, then REST. For example, the
				// entries {R1:"a", REST:"b"} with rid R2 give "b". If none of the three keys is
				// present, the tag stays null.
				if(map.containsKey("ALL")){
					tag = map.get("ALL");
				}
				else{
					if(map.containsKey(rid)){
						tag = map.get(rid);
					}
					else{
						if(map.containsKey("REST")){
							tag = map.get("REST");
						}						
					}	
				}
				if(tag!=null){
					// a tag of the form "type+arg1+arg2..." names a special type with its arguments
					int flag = tag.indexOf("+");
					// A plain tag is read directly as an OrderReq field name.
					if(flag == -1){
						piece = orderReq.getField(tag);
					}
					else{
						// For example, the tag "T+x+y" gives special type "T" and arguments [x,
						// y], and "T+" gives arguments [""].
						String specialType = tag.substring(0, flag);
						tag = tag.substring(flag+1);
						ArrayList<String> list = new ArrayList<String>();
						flag = tag.indexOf("+");
						while(flag != -1){
							list.add(tag.substring(0, flag));
							tag = tag.substring(flag+1);
							flag = tag.indexOf("+");
						}
						list.add(tag);
						piece = ToValuesSpecialType.getInstance().getPieceString(specialType, list, orderReq, trader);
					}
				}
			}
			else{
				piece = null;
			}
			value = null;
			// Exactly getFieldLength() bytes are copied, so the formatted value must be at least
			// that long. An unknown type leaves its bytes zero but still advances the offset.
			switch(vf.getFieldType()){
			case ValuesField.FIELD_TYPE_STRING:
				value = ((ValuesStringField)vf).getFieldString(piece);
				System.arraycopy(value.getBytes(), 0, btemp, pos, vf.getFieldLength());
				break;
			case ValuesField.FIELD_TYPE_NUMERIC:
				value = ((ValuesNumericField)vf).getFieldString(piece);
				System.arraycopy(value.getBytes(), 0, btemp, pos, vf.getFieldLength());
				break;
			case ValuesField.FIELD_TYPE_BINARY:
				System.arraycopy(((ValuesBinaryField)vf).getFieldArray(piece), 0, btemp, pos, vf.getFieldLength());
				break;
			}
			// The offset advances by the declared length whatever the field type, so an
			// unrecognised type leaves a zero-filled gap.
			pos = pos+vf.getFieldLength();
			log.debug("Values Field: " + vf.getName() + "(" + vf.getFieldLength() + ")->" + "[" + value + "]");
		}
		return btemp;	
	}
	
	/**
	 * Builds one FieldInfo per legacy template field, in template order, from the pieces parsed
	 * out of a Values response.
	 */
	private List<FieldInfo> formLegacyList(LegacyTable legacyTable, String rid, 
			Map<String, String> piecesMap, OrderReq orderReq){
		List<LegacyField> legacyList = legacyTable.getFieldList();
		int size = legacyList.size();
		FieldInfo fieldInfo = null;
		ArrayList<FieldInfo> list = new ArrayList<FieldInfo>();
		StringBuffer sb = null;
		String temp = null;
		for(int i=0; i<size; i++){
			LegacyField lf = legacyList.get(i);
			switch(lf.getFrom()){
			case LegacyField.FROM_DEFAULT:
				temp = lf.getDefault();
				break;
			case LegacyField.FROM_REQ:
				// With no request, request-sourced fields become empty strings.
				if(orderReq == null){
					temp = "";
				}
				else{
					temp = orderReq.getField(lf.getName());
				}
				break;
			case LegacyField.FROM_VALUES:
				temp = getLegacyFieldFromValues(lf.getName(), rid, piecesMap, orderReq);
				break;
			case LegacyField.FROM_NULL:
				temp = "";
				break;
			case LegacyField.FROM_TIME:
				temp = ScheduleUtils.getHostTimeDescForOrdwth2();
				break;
			case LegacyField.FROM_EXCH_DATE:
				temp = InqCommonRef.getInstance().getTradeDate();
				break;
			default:
				log.error("Unknown Legacy Field FROM Type For " + lf.getName());
				temp = "";
				break;
			}
			
			String value = "";
			// Request values are passed through as-is. Every other source is run through the field
			// type's formatter, which applies its length and number rules.
			if(lf.getFrom()==LegacyField.FROM_REQ){
				value = temp;
			}
			else{
				switch(lf.getFieldType()){
				case LegacyField.LEGACY_TYPE_STRING:
					value = ((LegacyStringField)lf).getFieldString(temp);	
					break;
				case LegacyField.LEGACY_TYPE_BINARY:
					value = ((LegacyBinaryField)lf).getFieldString(temp);
					break;
				case LegacyField.LEGACY_TYPE_NUMERICAL:
					value = ((LegacyNumericalField)lf).getFieldString(temp);
					break;
				default:
					value = "";
					log.error("Unknown Legacy Field Type For " + lf.getName());
					break;
				}

			}
			fieldInfo = new FieldInfo(lf.getName(), value);
			list.add(fieldInfo);
			sb = new StringBuffer();
			sb.append("Legacy Field: ").append(lf.getName()).append("(")
				.append(lf.getFieldLength()).append(")->").append("[").append(value).append("]");
			log.debug(sb.toString());
		}
		
		return list;
	}
	
	
	/**
	 * Resolves one legacy field from the parsed response pieces, using the same ALL, RID, REST
	 * precedence and special-type tag syntax as the request direction. Null is never returned.
	 */
	private String getLegacyFieldFromValues(String field, String rid, 
			Map<String, String> piecesMap, OrderReq orderReq){
		// A null map arises when the response table is unknown, and it makes every Values-sourced
		// field empty.
		if(piecesMap==null){
			return "";
		}
		String piece = null;
		if(cache.toLegacyMap.containsKey(field)){
			String tag = null;
			HashMap<String, String> map = cache.toLegacyMap.get(field);
			if(map.containsKey("ALL")){
				tag = map.get("ALL");
			}
			else{
				if(map.containsKey(rid)){
					tag = map.get(rid);
				}
				else{
					if(map.containsKey("REST")){
						tag = map.get("REST");
					}
				}
			}
			if(tag!=null){
				// a tag of the form "type+arg1+arg2..." names a special type with its arguments
				int flag = tag.indexOf("+");
				if(flag == -1){
					piece = piecesMap.get(tag);
				}
				else{
					String specialType = tag.substring(0, flag);
					tag = tag.substring(flag+1);
					ArrayList<String> list = new ArrayList<String>();
					flag = tag.indexOf("+");
					while(flag != -1){
						list.add(tag.substring(0, flag));
						tag = tag.substring(flag+1);
						flag = tag.indexOf("+");
					}
					list.add(tag);
					piece = ToLegacySpecialType.getInstance().getPieceString(specialType, list, piecesMap, rid, orderReq);
				}
			}
		}
		else{
			// An unmapped legacy field reads the piece stored under its own name.
			piece = piecesMap.get(field);
		}
		if(piece == null){
			piece = "";
		}
		return piece;
	}
	
	/**
	 * Builds a reject response with "E" written into status fields.
	 */
	public List<FieldInfo> toLegacyInvalidList(String key, OrderReq orderReq, String legacyErrorCode){
		MainMapElement mme = searchMainMapElementByFuncKey(key);
		return formLegacyInvalidList(mme, orderReq, legacyErrorCode, "E");
	}
	
	public List<FieldInfo> toLegacyInvalidList(MainMapElement mme, OrderReq orderReq, String legacyErrorCode){
		return formLegacyInvalidList(mme, orderReq, legacyErrorCode, "E");
	}
	
	/**
	 * Same as toLegacyInvalidList, but writes "F" into status fields instead of "E".
	 */
	public List<FieldInfo> toLegacyInvalidListAsHost(String key, OrderReq orderReq, String legacyErrorCode){
		MainMapElement mme = searchMainMapElementByFuncKey(key);
		return formLegacyInvalidList(mme, orderReq, legacyErrorCode, "F");
	}
	
	public List<FieldInfo> toLegacyInvalidListAsHost(MainMapElement mme, OrderReq orderReq, String legacyErrorCode){
		return formLegacyInvalidList(mme, orderReq, legacyErrorCode, "F");
	}
	
	/**
	 * Fills the reject template named by the element. Values-sourced fields are empty because
	 * there is no response, and no type formatting is applied. Null is returned when the element
	 * or its reject table is missing.
	 */
	private List<FieldInfo> formLegacyInvalidList(MainMapElement mme, OrderReq orderReq, String legacyErrorCode, String status){	    
        
		if (mme == null) {
            return null;
        }
        
        String legacyRejResp = mme.getLegacyRejRespFileName();
        LegacyTable legacyTable = cache.legacyMap.get(legacyRejResp);
        
        if (legacyTable == null) {
            return null;
        }
        
        List<LegacyField> legacyList = legacyTable.getFieldList();
        int size = legacyList.size();
        FieldInfo fieldInfo = null;
        ArrayList<FieldInfo> list = new ArrayList<FieldInfo>();
        String temp = null;
        
        for (int i = 0; i < size; i++) {
            LegacyField lf = legacyList.get(i);
            temp = "";
            
            // The type checks come before the source switch, so status and remark fields ignore
            // their configured source.
            if(lf.getFieldType()==LegacyField.LEGACY_TYPE_STATUS){
            	temp = status;
            }
            else if(lf.getFieldType()==LegacyField.LEGACY_TYPE_REMARK){
            	temp = legacyErrorCode;
            }
            else{
	            switch (lf.getFrom()) {
		            case LegacyField.FROM_DEFAULT:
		                temp = lf.getDefault();
		                break;
		            case LegacyField.FROM_REQ:
		            	temp = "";
		            	if (orderReq != null) {
		                	temp = orderReq.getField(lf.getName());
		                	if(temp == null){
		                		temp = "";
		                	}
		                }		            	
		                break;
		            case LegacyField.FROM_VALUES:
		            case LegacyField.FROM_NULL:
		            	temp = "";
		                break;
		            case LegacyField.FROM_TIME:
		                temp = ScheduleUtils.getHostTimeDescForOrdwth2();
		                break;
		            case LegacyField.FROM_EXCH_DATE:
		            	temp = InqCommonRef.getInstance().getTradeDate();
		            	break;
		            default: 
		                log.error("Unknown Legacy Field FROM Type For " + lf.getName());
		                temp = "";
		                break;
	            } 
            }
            
            log.debug(lf.getName() + "->[" + temp + "]");
            fieldInfo = new FieldInfo(lf.getName(), temp);
            list.add(fieldInfo);
        }
        
        return list;
    }
	
	
	
	/*-----------------------------------------------------------------------------------------
	 * Values Response ==> Legacy Response
	 *-----------------------------------------------------------------------------------------*/
	
	
	
	public List<FieldInfo> toLegacyList(MainMapElement mme, byte[] resp, OrderReq orderReq){
		if(mme == null){
			return null;
		}
		
		String valuesResp = mme.getValuesRespFileName();
		String legacyResp = mme.getLegacyRespFileName();
		String rid = mme.getRID();
		ValuesTable valuesTable = cache.valuesRespMap.get(valuesResp);
		LegacyTable legacyTable = cache.legacyMap.get(legacyResp);
		if(rid==null || legacyTable==null){
			return null;
		}
		
		//form the values fields map 
		Map<String, String> piecesMap = formPiecesMapForLegacy(valuesTable, resp);
		return formLegacyList(legacyTable, rid, piecesMap, orderReq);
	}
	
	/**
	 * Takes an already-parsed pieces map, such as parseValuesResp returns, instead of raw bytes.
	 */
	public List<FieldInfo> toLegacyList(MainMapElement mme, Map<String, String> piecesMap, OrderReq orderReq){
		if(mme == null){
			return null;
		}
		String legacyResp = mme.getLegacyRespFileName();
		String rid = mme.getRID();
		LegacyTable legacyTable = cache.legacyMap.get(legacyResp);
		if(rid==null || legacyTable==null){
			return null;
		}
		return formLegacyList(legacyTable, rid, piecesMap, orderReq);
	}
	
	/**
	 * Returns null when the element is null or its response table is unknown.
	 */
	public Map<String, String> parseValuesResp(MainMapElement mme, byte[] resp){
		if(mme == null){
			return null;
		}
		String valuesResp = mme.getValuesRespFileName();
		ValuesTable valuesTable = cache.valuesRespMap.get(valuesResp);
		return formPiecesMapForLegacy(valuesTable, resp);
	}
	
	/**
	 * form piecesMap from a certain Values response table and raw response,
	 * which is used by FormLegacyList to convert into a Legacy response
	 * based on a Legacy response template
	 */
	private HashMap<String, String> formPiecesMapForLegacy(
			ValuesTable valuesTable, byte[] resp){
		if(valuesTable == null){
			return null;
		}
		log.debug("Form PiecesMap for response " + valuesTable.getName());
		HashMap<String, String> map = new HashMap<String, String>();
		List<ValuesField> valueList = valuesTable.getFieldList();
		Iterator<ValuesField> it = valueList.iterator();
		ValuesField vf = null;
		int pos = 0;
		int len = 0;
		String piece = null;
		// A null response counts as length 0, so every field is too short and an empty map is
		// returned.
		int respLength = (resp==null)?0:resp.length;
		while(it.hasNext()){
			vf = it.next();
			len = vf.getFieldLength();
			piece = null;
			// A field that does not fit is skipped, and pos jumps to the end, so every later field
			// with nonzero length is skipped too. Only fields that fit are put in the map.
			if(pos+len<=respLength){
				if(vf.getFieldType()==ValuesField.FIELD_TYPE_STRING){
					// The bytes are decoded with the platform default charset.
					piece = new String(resp, pos, len);
					log.debug("Values Field: " + vf.getName() +
						"->[" + piece + "]");
				}
				else if(vf.getFieldType()==ValuesField.FIELD_TYPE_NUMERIC){
					piece = new String(resp, pos, len);
					log.debug("Values Field: " + vf.getName() +
						"->[" + piece + "]");
					// Only a leading "+" is removed. A decimal point is then inserted before the
					// last decimals characters. For example, "+0012345" with 2 decimals becomes
					// "00123.45".
					if(piece.startsWith("+")){
						piece = piece.substring(1);
					}
					int decimal = ((ValuesNumericField)vf).getDecimals();
					if(decimal>0){
						int pLen = piece.length();
						StringBuffer sb = new StringBuffer(piece.substring(0, pLen-decimal));
						sb.append('.');
						sb.append(piece.substring(pLen-decimal));
						piece = sb.toString();
					}
				}
				else if(vf.getFieldType()==ValuesField.FIELD_TYPE_BINARY){
					piece = ((ValuesBinaryField)vf).getValue(resp,pos);
					log.debug("Values Field: " + vf.getName() +
							"->[" + piece + "]");
				}
				pos = pos + len;
			}
			else{
				pos = respLength;
				log.debug("The length of the response string is too short");
			}
			if(piece!=null){
				map.put(vf.getName(), piece);
			}
		}
		// Trailing unused bytes are only logged, and the map is still returned.
		if(pos<respLength){
			log.warn("The length of the reponse string is too long: " +
					valuesTable.getName() + ":" + new String(resp));
		}
		return map;
	}

	/**
	 * get the legacy error message for a specific legacy error code
	 * 
	 * @param errorCode
	 * 
	 * @return String - the corresponding error message
	 * 
	 */
	public String getLegacyErrorText(String errorCode) {

		String errorText = null;

		// Null is returned for a null code, a missing map or an unknown code.
		if ((errorCode != null) && (cache.legacyErrorCodeMap != null)) { // check the input
			errorText = cache.legacyErrorCodeMap.get(errorCode);
		}

		return errorText;

	}

	/**
	 * get the technical solution for a specific tech error code
	 * 
	 * @param techErrorCode
	 * 
	 * @return String - the corresponding technical solution
	 * 
	 */
	public String getTechSolution(String techErrorCode) {

		String techSlution = null;

		// Null is returned for a null code, a missing map or an unknown code.
		if ((techErrorCode != null) && (cache.techSolutionMap != null)) { // check the input and the map
			techSlution = cache.techSolutionMap.get(techErrorCode);
		}

		return techSlution;

	}
	
	
	/**
	 * A mapped code returns its mapped value. An unmapped code of 40000 or more becomes "10000",
	 * and a lower one is returned unchanged, so "40001" gives "10000" and "123" gives "123". A
	 * null code or a missing map also gives "10000". An unmapped non-numeric code throws
	 * NumberFormatException.
	 */
	public String getLegacyErrCodByComplCode(String complCode) {
	    String result = "";
	    if (complCode != null && cache.errorCodeMap != null) {
	        result = cache.errorCodeMap.get(complCode);
	        if (result == null) {
	            if (Integer.parseInt(complCode) >= 40000) {
	                result = "10000";
	                log.info("Exception:Parse Invalid complCode " + complCode + " to " + 10000);
	            } else {
	                result = complCode;
	            }
	        }
	    } else {
	        result = "10000";
	    }
	     
	    return result;
	}
	
}
