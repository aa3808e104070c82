package sse.ngts.val2legacy.data.mapping;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Fixed-width decimal number in ASCII digits with an implied decimal point. A signed field spends
 * its first byte on '+' or '-'. FieldMapping reads it back by dropping a leading '+' and putting
 * the point before the last decimals digits.
 */
public class ValuesNumericField extends ValuesField {

	private static Logger log = Logger.getLogger("ValuesNumericField");

	private int length = -1;
	private int decimals = 0;
	private boolean signed = false;

	public ValuesNumericField(String name, int cnt, int decimals, boolean signed) {
		super(name, FIELD_TYPE_NUMERIC);
		this.length = cnt;
		this.decimals = decimals;
		this.signed = signed;
	}

	/**
	 * Rounds half up to decimals places and writes the digits right-aligned with leading zeros:
	 * "12.345" in 8 with 2 decimals gives "00001235", and signed "-1.5" in 6 with 1 decimal gives
	 * "-00015". Null or blank is zero. A value that does not fit, or a negative one in an unsigned
	 * field, is logged and written as zero. A non-numeric value throws NumberFormatException.
	 */
	public String getFieldString(String piece) {
		BigDecimal value = BigDecimal.ZERO;
		if (piece != null && piece.trim().length() > 0) {
			value = new BigDecimal(piece.trim());
		}
		int digits = signed ? length - 1 : length;
		BigDecimal scaled = value.setScale(decimals, BigDecimal.ROUND_HALF_UP);
		String num = scaled.unscaledValue().abs().toString();
		boolean negative = scaled.signum() < 0;
		if (num.length() > digits || (negative && !signed)) {
			log.warn("Incorrect format N" + length + "(" + decimals + "): " + piece);
			num = "0";
			negative = false;
		}
		StringBuffer sb = new StringBuffer();
		if (signed) {
			sb.append(negative ? '-' : '+');
		}
		for (int i = num.length(); i < digits; i++) {
			sb.append('0');
		}
		sb.append(num);
		return sb.toString();
	}

	public int getDecimals() {
		return decimals;
	}

	@Override
	public int getFieldLength() {
		return length;
	}
}
