/*
 * Formats raw text into a legacy number field of fixed total width, where a field with decimals
 * keeps length minus decimals minus one integer digits. Blank input gives zero with the configured
 * decimals for number-only fields, and an empty string otherwise. A negative value, too many
 * integer digits, or a result wider than length gives the overflow marker. Plain and scientific
 * text is first normalised, then the decimals are truncated or rounded, and the adaptive formats
 * give up decimal places to fit more integer digits.
 */
package sse.ngts.val2legacy.data.mapping;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LegacyNumericalField extends LegacyField
{
	public static final int TYPE_NUM_ONLY = 1;
	public static final int TYPE_NUM_CHAR = 2;
	
	public static final int DEC_FORMAT_NO = 0;
	public static final int DEC_FORMAT_TRUNCATE = 1;
	public static final int DEC_FORMAT_ROUND = 2;
	public static final int DEC_FORMAT_ADAPTIVE_TRUNCATE = 3;
	public static final int DEC_FORMAT_ADAPTIVE_ROUND = 4;
	

	public static final String OVERFLOW_SIGN = "-1";
	private static final char[] DEFAULT_ARRAY = {'0','0','0','0','0','0','0','0','0','0'};
	private int length = -1;
	private int decimal = 0;	// decimal length
	private int integer = 0;
	private int numericalType = -1;	
	private int decFormat = DEC_FORMAT_NO;
	
	//log
	private static Logger log = Logger.getLogger("LegacyNumericalField");
	
	/**
	 * Matches an unsigned mantissa with an optional fraction and a non-negative exponent, such as
	 * "1.25E3".
	 */
	private static Pattern patternScientific = Pattern.compile("[0-9]+(|([.][0-9]+))E[0-9]+");
	
	/**
	 * The groups capture the sign, leading zeros, the integer part, and a fraction either with
	 * trailing zeros or all zero. Replacing with groups 1, 3 and 6 turns "007.500" into "7.5" and
	 * "3.000" into "3".
	 */
	private static Pattern patternSimpleValue = Pattern.compile("(-|)(0*)(0|[1-9][0-9]*)((([.][0-9]*[1-9])0*|([.]0+))|)");
	
	public LegacyNumericalField(String name, int length, int from, String def, int decimal, int numType, int decFormat) {
		super(name, LegacyField.LEGACY_TYPE_NUMERICAL, from, def);
		this.length = length;
		this.decimal = decimal;
		this.decFormat = decFormat;
		// One character is reserved for the point, so length 10 with decimal 2 allows 7 integer
		// digits.
		if(decimal==0){
			integer = length;
		}
		else{
			integer = length-decimal-1;
		}
		numericalType = numType;		
	}

	public String getFieldString(String value){		
		boolean overFlowFlg = false;
		int tempDecimal = decimal;
		String temp = "";
		
		if(value == null || value.trim().equals("")){
			if(numericalType==TYPE_NUM_ONLY){
				if(decimal > 0){
					StringBuffer sb = new StringBuffer("0.");
					sb.append(DEFAULT_ARRAY, 0, decimal);
					return sb.toString();
				}
				else{
					return "0";
				}
			}
			else{
				return "";
			}
		}
		// Negative input always ends as the overflow marker, because overFlowFlg is set.
		if(value.trim().startsWith("-")){	// starts with '-'
			tempDecimal = 0;
			overFlowFlg = true;
			log.info(getName()+" Minus value: "+value);
		}
		else{
			value = simpleValue(value.trim());
			int flag = value.indexOf(".");
			if(flag == -1){
				int len = value.length();
				// Take the adaptive case with length 8, decimal 2 and integer 5. Then "123456"
				// keeps 8-6-1=1 decimal and gives "123456.0", "12345678" keeps none, and 9 digits
				// overflow.
				if (len > integer) {
					if(decFormat==DEC_FORMAT_ADAPTIVE_ROUND || decFormat==DEC_FORMAT_ADAPTIVE_TRUNCATE){
						if(len>length){
							tempDecimal = 0;
							overFlowFlg = true;
						}
						else{
							temp = value;
							tempDecimal = length - len -1;
							if(tempDecimal<0){
								tempDecimal = 0;
							}
						}
					}
					else{
						// The non-adaptive formats overflow as soon as the integer digits exceed
						// integer.
						overFlowFlg = true;
					}	
				} else {
					temp = value;
				}
				if(!overFlowFlg){
					if(decFormat==DEC_FORMAT_ADAPTIVE_ROUND || decFormat==DEC_FORMAT_ADAPTIVE_TRUNCATE){
						if (tempDecimal > 0) {
							StringBuffer sb = new StringBuffer(temp);
							sb.append('.');
							sb.append(DEFAULT_ARRAY, 0, tempDecimal);
							temp = sb.toString();
						}
					}
					else{
						if (decimal > 0) {
							StringBuffer sb = new StringBuffer(temp);
							sb.append('.');
							sb.append(DEFAULT_ARRAY, 0, decimal);
							temp = sb.toString();
						}
					}	
				}		
			}
			else{
				String part1 = value.substring(0, flag);
				String part2 = value.substring(flag + 1);
				
				int len1 = part1.length();
				if (len1 > integer) {
					if(decFormat==DEC_FORMAT_ADAPTIVE_ROUND || decFormat==DEC_FORMAT_ADAPTIVE_TRUNCATE){
						if(len1>length){
							tempDecimal = 0;
							overFlowFlg = true;
						}
						else{
							temp = part1;
							tempDecimal = length - len1 -1;
							if(tempDecimal<0){
								tempDecimal = 0;
							}
						}
					}
					else{
						overFlowFlg = true;
					}
				} else {
					temp = part1;
				}
							
				if (!overFlowFlg) {
					// The truncate formats cut or zero-pad the fraction to tempDecimal, so
					// "12.3456" with 2 decimals gives "12.34", and no point is added when
					// tempDecimal is 0. The other formats round half up, giving "12.35".
					if (decFormat == DEC_FORMAT_TRUNCATE || decFormat == DEC_FORMAT_ADAPTIVE_TRUNCATE) {
						if (tempDecimal > 0) {
							temp = temp + ".";
							int len2 = part2.length();
							if (len2 > tempDecimal) {
								temp = temp + part2.substring(0, tempDecimal);
							} else {
								temp = temp + part2;
								StringBuffer sb = new StringBuffer(temp);
								int gap = tempDecimal - len2;
								if (gap > 0) {
									sb.append(DEFAULT_ARRAY, 0 ,gap);
								}
								temp = sb.toString();
							}
						}
					}
					else {
						temp = temp + ".";
						temp = temp + part2;
						temp = getRoundedString(temp, tempDecimal);
					}
				}
			}
		}
		// The width check also catches growth from rounding. With length 5 and decimal 2, "99.996"
		// rounds to "100.00", which is 6 wide, so the result becomes "-1.00".
		if(overFlowFlg || temp.length()>length){
			if (decimal > 0) {
				temp = OVERFLOW_SIGN + "." + new String(DEFAULT_ARRAY, 0, decimal);
			} else {
				temp = OVERFLOW_SIGN;
			}
			log.warn("Incorrect format (type:" + decFormat +
			") N" + length + "(" + decimal + "): " + value+"-->"+temp);
		}
		return temp;
	}

	public int getFieldLength()
	{
		return length;
	}
	
	/**
	 * Scientific text is rewritten by moving the point right by the exponent and padding with
	 * zeros, so "1.25E3" gives "1250" and "1.2345E2" gives "123.45". Other text has its leading
	 * zeros and trailing fraction zeros stripped.
	 */
	private String simpleValue(String value){
		if(patternScientific.matcher(value).matches()){
			int flag2 = value.indexOf("E");
			String part3 = value.substring(flag2+1);
			int flag1 = value.indexOf(".");
			String part1 = "";
			String part2 = "";
			if(flag1==-1){
				part1 = value.substring(0, flag2);
			}
			else{
				part1 = value.substring(0, flag1);
				part2 = value.substring(flag1+1, flag2);
			}

			int i = Integer.parseInt(part3);
			if(part2.length()<i){
				StringBuffer sb = new StringBuffer(part2);
				for(int k = part2.length(); k < i; k++){
					sb.append('0');
				}
				part2 = sb.toString();
			}
			else if(part2.length()>i){
				String temp1 = part2.substring(0, i);
				String temp2 = part2.substring(i);
				StringBuffer sb = new StringBuffer(temp1);
				sb.append('.').append(temp2);
				part2 = sb.toString();
			}
			
			return part1+part2;			
			
		}
		else{
			// strip leading zeros and trailing decimal zeros
			return patternSimpleValue.matcher(value).replaceAll("$1$3$6");
		}
	}

	private String getRoundedString(String value, int dec){
		return new BigDecimal(value).setScale(dec, BigDecimal.ROUND_HALF_UP).toString();
	}
	public int getDecimal() {
		return decimal;
	}
	public int getNumericalType() {
		return numericalType;
	}	
}
