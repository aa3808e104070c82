/*
 * Holds one advanced rule: a field name, its regular expression and the error code to report when
 * that field's value fails to match.
 */
package sse.ngts.val2legacy.data.validation;

import java.util.regex.Pattern;

public class AdvancedValidationElement {
	
	private String							mField = null;		// 域名
	private String							mValidation = null;	// 合法性验证的正则表达式
	private String							mErrorCode = null;	// 校验未通过返回的错误码
	private Pattern							mPattern = null;	// 正则表达式编译出来的模式
	
	public AdvancedValidationElement(String field,
									 String validation,
									 String errorCode) {
		mField = field;
		mValidation = validation;
		mErrorCode = errorCode;
		// The pattern is compiled once here and reused for every match, so a malformed expression
		// throws PatternSyntaxException at construction.
		mPattern = Pattern.compile(mValidation);
	}
	
	public String getField() {
			return mField;
	}
	
	public String getValidation() {
		return mValidation;
	}
	
	public String getErrorCode() {
		return mErrorCode;
	}
	
	public Pattern getValidationPattern() {
		return mPattern;
	}
}
