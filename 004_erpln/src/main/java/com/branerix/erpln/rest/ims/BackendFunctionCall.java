package com.branerix.erpln.rest.ims;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base (always synchronous) DLL call wrapper.
 *
 */
public class BackendFunctionCall {

	private final BaanDLLCall m_dllcall;
	private final boolean m_sanitize;

	private Document m_doc;  //created on demand for function calls using an xml interface for in/out parameters

	/**
	 * Without the flag, sanitize() only masks XML control characters.
	 */
	public BackendFunctionCall(final BaanDLLCall a_dllcall) {

		this(a_dllcall, false);
	}

	public BackendFunctionCall(final BaanDLLCall a_dllcall, final boolean sanitize) {

		m_dllcall = a_dllcall;
		m_sanitize = sanitize;
	}

	/**
	 * This must run before execute(). It sets the library, function, return type and parameters on
	 * the wrapped call.
	 */
	public void initDllCall(final String a_DLL, final String a_function, final String a_returnType, final Parameter[] a_parameters) {

		this.m_dllcall.setDLL(a_DLL);
		this.m_dllcall.setFunction(a_function);
		this.m_dllcall.setReturnType(a_returnType);
		this.m_dllcall.setParameters(a_parameters);
	}

	protected void execute() throws BaanDLLCallException {

		this.m_dllcall.execute();
	}

	protected BaanDLLCall getCall() {

		return this.m_dllcall;
	}

	/**
	 * Every element comes from one lazily created Document. DOM only lets nodes from the same
	 * owner document be appended to each other.
	 */
	protected Element createElement(final String a_tagName) {
		if (m_doc == null) {
			m_doc = XmlUtil.newDocument();
		}

		return m_doc.createElement(a_tagName);
	}

	protected boolean hasErrors() {

		return this.m_dllcall.hasErrors();
	}

	/**
	 * This returns a fresh copy, so callers can change the list without touching the call's own
	 * errors.
	 */
	protected ArrayList<String> getErrors() {
		ArrayList<String> list = new ArrayList<>();
		list.addAll(this.m_dllcall.getErrors());
		return list;
	}

	/**
	 * Null input returns null. The flag set at construction picks one mode: true maps typographic
	 * text to ASCII, false only masks control characters.
	 */
	protected String sanitize(final String text) {
		if (m_sanitize) {
			return sanitizeProtocolText(text);
		}
		else {
			return sanitizeXml(text);
		}
	}

	public String getReturnStringValue() {

		return this.m_dllcall.getReturnStringValue();
	}



	/**
	 * Replace typographic characters by plain ASCII equivalents, drop invisible formatting characters
	 * and replace private use and control characters with an asterisk.
	 */
	private String sanitizeProtocolText(final String text) {
		if (text == null) {
			return null;
		}

		StringBuilder sanitizedText = new StringBuilder();
		char[] originalText = text.toCharArray();

		for (char ch: originalText) {
			// 57344..63743 is U+E000..U+F8FF, the private use area of the Basic Multilingual
			// Plane.
			if (ch >= 57344 && ch <= 63743) {
				//PRIVATE USE AREA
				sanitizedText.append('*');
			}
			else if ( isIllegalControlChar(ch) ) {
				//ASCII control characters and null
				//append asterisk
				sanitizedText.append('*');
			}
			else {

				// Each UTF-16 unit is checked on its own. Surrogate halves match no case and pass
				// through unchanged, so characters outside the Basic Multilingual Plane are kept.
				switch (ch) {

					//ZERO WIDTH SPACE
					case 0x200B:
					//ZERO WIDTH NON-JOINER
					case 0x200C:
					//ZERO WIDTH JOINER
					case 0x200D:

					//LEFT- AND RIGHT-TO-LEFT
					case 0x200E:
					case 0x200F:
					case 0x202A:
					case 0x202B:
					case 0x202C:
					case 0x202D:
					case 0x202E:

					//WORD JOINER
					case 0x2060:
					//INVISIBLE TIMES, SEPARATOR, PLUS
					case 0x2061:
					case 0x2062:
					case 0x2063:
					case 0x2064:
					//ACTIVATE/INHIBIT SYMMETRIC SWAPPING
					case 0x206A:
					case 0x206B:
					//ACTIVATE/INHIBIT ARABIC FORM SHAPING
					case 0x206C:
					case 0x206D:
					//NATIONAL DIGIT/NOMINAL DIGIT
					case 0x206E:
					case 0x206F:

					//LINE AND PARAGRAPH SEPARATOR
					case 0x2028:
					case 0x2029:
					//BYTE ORDER MARK
					case 0xFEFF:
						//
						//ignore
						//
						break;

					//EN QUAD, EM QUAD, EN SPACE, EM SPACE,
					//THREE-PER-EM SPACE, FOUR-PER-EM SPACE, SIX-PER-EM SPACE, FIGURE SPACE,
					//PUNCTUATION SPACE, THIN SPACE, HAIR SPACE, NARROW NO-BREAK SPACE,
					//MEDIUM MATHEMATICAL SPACE, IDEOGRAPHIC SPACE
					case 0x2000:
					case 0x2001:
					case 0x2002:
					case 0x2003:
					case 0x2004:
					case 0x2005:
					case 0x2006:
					case 0x2007:
					case 0x2008:
					case 0x2009:
					case 0x200A:
					case 0x202F:
					case 0x205F:
					case 0x3000:
						sanitizedText.append(' ');
						break;

					//SOFT HYPHEN, HYPHEN, NON-BREAKING HYPHEN, FIGURE DASH,
					//EN DASH, EM DASH, QUOTATION DASH, MINUS SIGN
					case 0x00AD:
					case 0x2010:
					case 0x2011:
					case 0x2012:
					case 0x2013:
					case 0x2014:
					case 0x2015:
					case 0x2212:
						sanitizedText.append('-');
						break;

					//MODIFIER LETTER TURNED COMMA, MODIFIER LETTER APOSTROPHE,
				 	//LEFT SINGLE QUOTATION MARK, RIGHT SINGLE QUOTATION MARK,
				 	//SINGLE LOW-9 QUOTATION MARK, SINGLE HIGH-REVERSED-9 QUOTATION MARK, PRIME,
				 	//HEAVY SINGLE TURNED COMMA QUOTATION MARK ORNAMENT, HEAVY SINGLE COMMA QUOTATION MARK ORNAMENT
					case 0x02BB:
					case 0x02BC:
					case 0x2018:
					case 0x2019:
					case 0x201A:
					case 0x201B:
					case 0x2032:
					case 0x275B:
					case 0x275C:
						sanitizedText.append('\'');
						break;

					//LEFT DOUBLE QUOTATION MARK,
					//RIGHT DOUBLE QUOTATION MARK,
					//DOUBLE LOW-9 QUOTE,
					//DOUBLE HIGH-REVERSED-9 QUOTE,
					//DOUBLE PRIME,
					//HEAVY DOUBLE TURNED COMMA QUOTATION MARK ORNAMENT,
					//HEAVY DOUBLE COMMA QUOTATION MARK ORNAMENT,
					//DITTO MARK,
					//REVERSED DOUBLE PRIME QUOTATION MARK,
					//LOW DOUBLE PRIME QUOTATION MARK,
					//HIGH DOUBLE PRIME QUOTATION MARK
					case 0x201C:
					case 0x201D:
					case 0x201E:
					case 0x201F:
					case 0x2033:
					case 0x275D:
					case 0x275E:
					case 0x3003:
					case 0x301D:
					case 0x301E:
					case 0x301F:
						sanitizedText.append('"');
						break;

					//SINGLE LEFT-POINTING ANGLE QUOTATION MARK,
					//LEFT-POINTING ANGLE BRACKET, LEFT ANGLE BRACKET
					case 0x2039:
					case 0x2329:
					case 0x3008:
						sanitizedText.append('<');
						break;

					//SINGLE RIGHT-POINTING ANGLE QUOTATION MARK,
					//RIGHT-POINTING ANGLE BRACKET, RIGHT ANGLE BRACKET
					case 0x203A:
					case 0x232A:
					case 0x3009:
						sanitizedText.append('>');
						break;

					//FRACTION SLASH, DIVISION SLASH
					case 0x2044:
					case 0x2215:
						sanitizedText.append('/');
						break;

					//HORIZONTAL ELLIPSIS
					case 0x2026:
						// Output can be longer than input: one ellipsis character becomes three
						// dots.
						sanitizedText.append("...");
						break;

					//TWO DOT LEADER
					case 0x2025:
						sanitizedText.append("..");
						break;

					//REVERSED PRIME
					case 0x2035:
						sanitizedText.append('`');
						break;

					//REVERSED DOUBLE PRIME
					case 0x2036:
						sanitizedText.append("``");
						break;

					//TRIPLE PRIME
					case 0x2034:
						sanitizedText.append("'''");
						break;

					//QUADRUPLE PRIME
					case 0x2057:
						sanitizedText.append("''''");
						break;

					//REVERSED TRIPLE PRIME
					case 0x2037:
						sanitizedText.append("```");
						break;

					//INTERROBANG
					case 0x203D:
						sanitizedText.append('!');
						break;

					//DOUBLE QUESTION MARK
					case 0x2047:
						sanitizedText.append("??");
						break;

					//QUESTION EXCLAMATION MARK
					case 0x2048:
						sanitizedText.append("?!");
						break;

					//EXCLAMATION QUESTION MARK
					case 0x2049:
						sanitizedText.append("!?");
						break;

					//SWUNG DASH
					case 0x2053:
						sanitizedText.append('~');
						break;

					//TIRONIAN SIGN ET
					case 0x204A:
						sanitizedText.append('&');
						break;

					//LOW ASTERISK
					case 0x204E:
						sanitizedText.append('*');
						break;

					//REVERSED SEMICOLON
					case 0x204F:
						sanitizedText.append(';');
						break;

					//COMMERCIAL MINUS SIGN
					case 0x2052:
						sanitizedText.append('%');
						break;

					default:
						sanitizedText.append(ch);
						break;
				}
			}
		}

		return sanitizedText.toString();
	}


	/**
	 * Output length always equals input length. Control characters below 0x20, other than tab, CR
	 * and LF, cannot appear in XML 1.0, so each one becomes U+2B1C.
	 */
	private String sanitizeXml(final String text) {
		if (text == null) {
			return null;
		}

		StringBuilder sanitizedText = new StringBuilder();
		char[] originalText = text.toCharArray();
		for (char ch: originalText) {
			if ( isIllegalControlChar(ch) ) {
				//ASCII control characters and null
				sanitizedText.append('\u2B1C');
			}
			else {
				sanitizedText.append(ch);
			}
		}

		return sanitizedText.toString();
	}

	/**
	 * This matches only values below 0x20 other than tab, CR and LF. For example 0x00 and 0x1B
	 * match, but 0x7F does not.
	 */
	private static boolean isIllegalControlChar(final char ch) {
		return ch < 0x20
			&& ch != '\t'
			&& ch != '\r'
			& ch != '\n';
	}



}
