package sse.ngts.connector.cs.ref;

/**
 * Builds an ISIN from a six-character instrument code: the fixed prefix, the code, then one check
 * digit.
 */
public class InstrId2IsinConversion {

	private static final String ISIN_PREFIX = "CNSH0";
	
	private InstrId2IsinConversion() {
		
	}
	
	/**
	 * Convert Instrument Code to an ISIN code
	 * 
	 * @param instrId
	 * @return isin code
	 *      empty string if instrId is null or its length not equals 6
	 */
	public static String getIsin(String instrId) {
		if (instrId == null || instrId.length() != 6) {
			return "";
		}
		String instr_convert = ISIN_PREFIX + instrId;
		return instr_convert + getCheckSum(instr_convert);
	}
	/**
	 * 获取校验位
	 * @param str
	 * @return
	 */
	private static int getCheckSum(String str){
		byte[] isinbyte = str.getBytes();
		StringBuffer isinconvert = new StringBuffer();
		int cur_num = 0;
		for(int i = 0 ;i < 11 ; i++)
		{
			cur_num = isinbyte[i] - 48 ;
            if(cur_num > 9 ){
               cur_num = cur_num - 7 ;
            }
            isinconvert.append(cur_num); 
		}
		
		int tot_len = isinconvert.length();
		int sum = 0;
		int num = 0;
		for(int i = tot_len - 1 ; i >=0 ; i -= 2 )
		{
			num = (Integer.parseInt(isinconvert.substring(i,i+1)) - 0) * 2;
			// Doubled values are even, so 9 never occurs. From 10 up, the two digits are added.
			if(num < 9)
			{
				sum += num;
			}
			else
			{
				sum += 1 + (num - 10);
			}
		}
		
		for(int i = tot_len - 2 ; i >=0 ; i -= 2 )
		{
			num = Integer.parseInt(isinconvert.substring(i,i+1)) - 0;
			sum += num;
		}
		return (10 - sum % 10) % 10 ;

	}
}
