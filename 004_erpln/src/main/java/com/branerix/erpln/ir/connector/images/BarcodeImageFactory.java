/*
 * Renders a barcode value to an image file with the java4less library. createBarcode picks a
 * renderer by barType. Each create method loads the library class by name and sets size and value
 * from the fixed parameters. It then passes every remaining parameter to createBarcode(Object,
 * Class), which sets it through a case-insensitive setter or public field lookup. The configured
 * object goes to a library encoder that writes fileType output to targetFile, and a false result
 * becomes an IRException; for 1D codes fitBarcode1D can first derive bar width and height so the
 * symbol fills the requested size.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.java4less.qrcode.ImageEncoder;
import com.java4less.qrcode.QRCode;
import com.java4less.raztec.AztecCode;
import com.java4less.rbarcode.BarCode;
import com.java4less.rbarcode.BarCode2D;
import com.java4less.rbarcode.BarCodeEncoder;
import com.java4less.rdatamatrix.RDataMatrix;

import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory to create different type of barcode images making use of the barcode-writer library from java4less.
 *
 */
public class BarcodeImageFactory {

	/**
	 * barType values that createBarcode routes to the QR code and Aztec renderers; any value not
	 * matched there goes to the 1D path.
	 */
	public static final int QRCODE = 500;

	public static final int AZTECCODE = 600;

	/**
	 * Keys, compared upper-cased, that the create methods handle themselves and that the
	 * reflective pass skips; any other key, such as X, H or checkCharacter, is pushed onto the
	 * library object.
	 */
	private static final List<String> GENERAL_PARAMETERS = Arrays.asList(
			"width".toUpperCase(),
			"height".toUpperCase(),
			"barType".toUpperCase(),
			"fileType".toUpperCase(),
			"fontSize".toUpperCase(),
			"fontFamily".toUpperCase(),
			"fit".toUpperCase(),
			"topMargin".toUpperCase(),
			"leftMargin".toUpperCase()
	);

	/**
	 * Only this exact lower-case string switches on fit, since the comparison uses equals; "TRUE"
	 * does not.
	 */
	private static final String TRUE_VALUE = "true";

	/**
	 * Library classes loaded by name in the create methods; a missing one surfaces as
	 * ClassNotFoundException and then as CLASS_NOT_FOUND.
	 */
	private static final String BARCODE_1D_CLASS = "com.java4less.rbarcode.BarCode";
	private static final String BARCODE_PDF_CLASS = "com.java4less.rbarcode.BarCode2D";
	private static final String BARCODE_QRCODE_CLASS = "com.java4less.qrcode.QRCode";
	private static final String BARCODE_AZTECCODE_CLASS = "com.java4less.raztec.AztecCode";
	private static final String BARCODE_DATAMATRIX_CLASS = "com.java4less.rdatamatrix.RDataMatrix";

	private static Logger logger = Logger.getLogger(BarcodeImageFactory.class);

	private final int barType;
	private final String value;
	/**
	 * Shared by all create methods: fixed keys such as width and height are read by their exact,
	 * case-sensitive name, while the rest are applied reflectively.
	 */
	private final Map<String, String> parameters;
	private final String targetFile;
	private final String fileType;

	public BarcodeImageFactory(
			int barType,
			String value,
			Map<String, String> parameters,
			String targetFile,
			String fileType) {
		this.barType = barType;
		this.value = value;
		this.parameters = parameters;
		this.targetFile = targetFile;
		this.fileType = fileType;
	}


	/**
	 * Create a barcode image depending the type of the barcode, using the Java4less classes for
	 * 1D barcodes, PDF417, QR code, Aztec code and DataMatrix.
	 * @throws IRException In case of exceptions.
	 */
	public void createBarcode() throws IRException {

		try {
			// 30 goes to the BarCode2D renderer and 31 to RDataMatrix; every value not listed,
			// including unknown ones, falls through to the 1D renderer.
			switch (barType) {
				case 30:
					createBarcode2D();
					break;
				case 31:
					createDataMatrix();
					break;
				case QRCODE:
					createQRCode();
					break;
				case AZTECCODE:
					createAztecCode();
					break;
				default:
					createBarcode1D();
			}
		} catch (InstantiationException e) {
			ResultMessage msg = new ResultMessage(IRMessage.CANNOT_INSTANTIATE_CLASS);
			logger.error(msg.getLogDescription(), e);
			throw new IRException(IRMessage.CANNOT_INSTANTIATE_CLASS);
		} catch (IllegalAccessException e) {
			ResultMessage msg = new ResultMessage(IRMessage.ILLEGAL_ACCESS_FOR_CLASS);
			logger.error(msg.getLogDescription(), e);
			throw new IRException(IRMessage.ILLEGAL_ACCESS_FOR_CLASS);
		} catch (ClassNotFoundException e) {
			ResultMessage msg = new ResultMessage(IRMessage.CLASS_NOT_FOUND);
			logger.error(msg.getLogDescription(), e);
			throw new IRException(IRMessage.CLASS_NOT_FOUND);
		}
	}

	private void createBarcode1D() throws IRException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> clazz = Class.forName(BARCODE_1D_CLASS);
		BarCode barCode = (BarCode) clazz.newInstance();

		// Integer.parseInt throws NumberFormatException when width or height is absent or not a
		// whole number.
		int width = Integer.parseInt(parameters.get("width"));
		int height = Integer.parseInt(parameters.get("height"));
		barCode.setSize(width, height);
		barCode.barType = barType;
		barCode.code = value;
		barCode.codeText = value;

		if (parameters.containsKey("fontSize")) {
			try {
				// A non-numeric fontSize is ignored and the default font stays.
				barCode.textFont = barCode.textFont.deriveFont(Float.parseFloat(parameters.get("fontSize")));
			} catch (NumberFormatException ignore) {
			}
		}

		// A font size of 0 paints the text in the background colour, which hides the
		// human-readable line.
		if (barCode.textFont.getSize() == 0) {
			barCode.fontColor = barCode.backColor;
		}

		// Replaces only the family, keeping the style and the size set just above.
		if (parameters.containsKey("fontFamily")) {
			barCode.textFont = new Font(parameters.get("fontFamily"), barCode.textFont.getStyle(),
					barCode.textFont.getSize());
		}

		if (parameters.containsKey("topMargin")) {
			barCode.topMarginCM = Double.parseDouble(parameters.get("topMargin"));
		}

		if (parameters.containsKey("leftMargin")) {
			barCode.leftMarginCM = Double.parseDouble(parameters.get("leftMargin"));
		}

		// Free-form parameters are applied after the fixed settings, so they can override them,
		// and before the check-character and fit steps, which read the resulting checkCharacter,
		// margins and font.
		createBarcode(barCode, clazz);

		// Disable the check character for bar types 0, 1 and 2 unless it is explicitly requested
		if ((barType == 0 || barType == 1 || barType == 2)
				&& !parameters.containsKey("checkCharacter")) {
			barCode.checkCharacter = false;
		}

		// Fit runs last so that it sees the final code, check character, margins and font size.
		if (TRUE_VALUE.equals(parameters.get("fit"))) {
			fitBarcode1D(barCode, width, height);
		}

		// The encoder writes the file in its constructor and reports success through result.
		BarCodeEncoder en = new BarCodeEncoder(barCode, fileType, targetFile);
		if (!en.result) {
			throw new IRException(IRMessage.CANNOT_CREATE_BARCODE_FILE, targetFile);
		}
	}

	/**
	 * Calculates the bar width (X) and bar height (H) so that the barcode fills the requested size.
	 */
	private void fitBarcode1D(BarCode barCode, int width, int height) {
		// quietZones accumulates the total symbol width in units of X, and smallBars is the
		// divisor used for H; each case adds its fixed part plus per-character widths. For type 0
		// with code "AB1" and no check character: 25 + 3 × 13 = 64 units, so an available width of
		// 6.4 gives X = 0.1.
		int quietZones = 0;
		double smallBars = 0;
		switch (barType) {
			case 0:
			case 1:
				quietZones = 25;
				smallBars = 25;
				for (int i = 0; i < barCode.code.length(); i++) {
					// Characters in this set count 13 units; any other character counts 26.
					if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. ".contains(barCode.code.subSequence(i, i + 1))) {
						quietZones += 13;
						smallBars += 13;
					} else {
						quietZones += 26;
						smallBars += 26;
					}
				}
				if (barCode.checkCharacter) {
					quietZones += 13;
					smallBars += 13;
				}
				break;
			case 2:
				quietZones = 8;
				smallBars = 7;
				// For "1234" without a check character this gives 8 + 28 = 36 width units and 7 +
				// 14 = 21 for smallBars; odd lengths count one extra character.
				if (barCode.code.length() % 2 == 0) {
					if (barCode.checkCharacter) {
						quietZones += 7 * (barCode.code.length() + 2);
						smallBars += 3.5 * (barCode.code.length() + 2);
					} else {
						quietZones += 7 * barCode.code.length();
						smallBars += 3.5 * barCode.code.length();
					}
				} else {
					quietZones += 7 * (barCode.code.length() + 1);
					smallBars += 3.5 * (barCode.code.length() + 1);
				}
				break;
			case 3:
				quietZones = 15;
				smallBars = 21;
				for (int i = 0; i < barCode.code.length(); i++) {
					// Characters 1 to 8 count 8 width units; all others count 7.
					if ("12345678".contains(barCode.code.subSequence(i, i + 1))) {
						quietZones += 8;
					} else {
						quietZones += 7;
					}
					smallBars += 7;
				}
				if (barCode.checkCharacter) {
					if (value.length() > 10) {
						quietZones += 16;
					} else {
						quietZones += 16;
					}
					smallBars += 7;
				} else {
					if (value.length() > 10) {
						smallBars += 7;
					}
				}

				break;
			case 4:
				quietZones = 21;
				smallBars = 20;
				for (int i = 0; i < barCode.code.length(); i++) {
					if ("0123456789-$".contains(barCode.code.subSequence(i, i + 1))) {
						quietZones += 10;
					} else {
						quietZones += 11;
					}
					smallBars += 10;
				}
				if (barCode.checkCharacter) {
					quietZones += 10;
					smallBars += 10;
				}
				break;
			case 6:
				quietZones = 95;
				if (barCode.checkCharacter) {
					smallBars = 102;
				} else {
					smallBars = 95;
				}
				break;
			case 9:
			case 14:
				quietZones = 19;
				smallBars = 19;
				for (int i = 0; i < barCode.code.length(); i++) {
					// Characters in this set count 9 width and 10 height units; others count
					// double that.
					if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.$/+% ".contains(barCode.code.subSequence(i, i + 1))) {
						quietZones += 9;
						smallBars += 10;
					} else {
						quietZones += 18;
						smallBars += 20;
					}
				}
				if (barCode.checkCharacter) {
					quietZones += 18;
					smallBars += 10;
				}
				break;
			case 10:
				quietZones = 95;
				smallBars = 102;
				break;
			case 11:
				quietZones = 67;
				smallBars = 67;
				break;
			case 12:
				quietZones = 51;
				if (barCode.checkCharacter) {
					smallBars = 102;
				} else {
					smallBars = 95;
				}
				break;
			case 13:
			case 16:
				// Counts code words by scanning value. A run of four or more digits, trimmed to
				// even length, packs two digits per word in mode 67; anything else costs one word
				// per character in mode 66, and each mode change costs one more word. "AB123456"
				// gives 1 + 1 + 1 + 3 = 6 words, so quietZones = 11 + 66 + 13 = 90 and smallBars =
				// 8 × 5.5 + 35 = 79.
				int cnt = 0;
				int lastMode = 66; //B -> 67 = C
				String v = value;
				while (!v.isEmpty()) {
					int numberOfDigits = 0;
					for (int i = 0; i < v.length(); i++) {
						if (Character.isDigit(v.charAt(i))) {
							numberOfDigits++;
						} else {
							break;
						}
					}
					// An odd run leaves its last digit for the next pass: "12345" packs "1234"
					// into two words after a switch, then "5" costs a switch back plus one word,
					// for 5 in total.
					if (numberOfDigits % 2 == 1) {
						numberOfDigits -= 1;
					}
					if (numberOfDigits < 4) {
						if (lastMode != 66) {
							lastMode = 66;
							cnt += 1;
						}
						v = v.substring(1);
						cnt += 1;
					} else {
						if (lastMode != 67) {
							lastMode = 67;
							cnt += 1;
						}
						v = v.substring(numberOfDigits);
						cnt += numberOfDigits / 2;
					}
				}
				quietZones = 11 + cnt * 11 + 13; // start pattern (11), code words, stop pattern(13)
				smallBars = value.length() * 5.5 + 35; // 1/2 pattern + start/stop pattern	
				if (barCode.checkCharacter) {
					quietZones += 11;
					smallBars += 5.5;
				}
				break;
			// Returning here leaves X and H at whatever the library or the parameters already set.
			case 15:
				return;
			default:
				return;
		}
		// Pixel sizes are divided by resolution to reach the margin units. Margins are taken off
		// both sides, and 1.5 times the font size is reserved for the text line.
		double availableWidth = (double) width / barCode.resolution - barCode.leftMarginCM * 2;
		double textHeight = 1.5 * ((double) barCode.textFont.getSize()) / barCode.resolution;
		double availableHeight = (double) height / barCode.resolution - barCode.topMarginCM * 2 - textHeight;

		// An explicit X or H, already applied reflectively, wins over the derived value; H is
		// computed relative to X × smallBars, so it uses whichever X is in effect.
		if (!parameters.containsKey("X")) {
			barCode.X = availableWidth / quietZones;
		}

		if (!parameters.containsKey("H")) {
			barCode.H = availableHeight / (barCode.X * smallBars);
		}

	}

	private void createBarcode2D() throws InstantiationException, IllegalAccessException, IRException, ClassNotFoundException {
		Class<?> clazz = Class.forName(BARCODE_PDF_CLASS);
		BarCode2D barCode2D = (BarCode2D) clazz.newInstance();

		// Same flow as the 1D path, without font, margin, check-character or fit handling.
		barCode2D.setSize(Integer.parseInt(parameters.get("width")),
				Integer.parseInt(parameters.get("height")));
		barCode2D.barType = barType;
		barCode2D.code = value;

		createBarcode(barCode2D, clazz);

		BarCodeEncoder en = new BarCodeEncoder(barCode2D, fileType, targetFile);
		if (!en.result) {
			throw new IRException(IRMessage.CANNOT_CREATE_BARCODE_FILE, targetFile);
		}
	}

	private void createQRCode() throws InstantiationException, IllegalAccessException, IRException, ClassNotFoundException {
		Class<?> clazz = Class.forName(BARCODE_QRCODE_CLASS);
		QRCode qrCode = (QRCode) clazz.newInstance();

		qrCode.setSize(Integer.parseInt(parameters.get("width")),
				Integer.parseInt(parameters.get("height")));
		qrCode.setCode(value);

		createBarcode(qrCode, clazz);

		// QR codes use the qrcode package's encoder, while Aztec and DataMatrix use
		// com.java4less.encoder.ImageEncoder.
		ImageEncoder en = new ImageEncoder(qrCode, fileType, targetFile);
		if (!en.result) {
			throw new IRException(IRMessage.CANNOT_CREATE_BARCODE_FILE, targetFile);
		}
	}

	private void createAztecCode() throws IRException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> clazz = Class.forName(BARCODE_AZTECCODE_CLASS);

		AztecCode aztecCode = (AztecCode) clazz.newInstance();
		aztecCode.setSize(Integer.parseInt(parameters.get("width")),
				Integer.parseInt(parameters.get("height")));
		aztecCode.setCode(value);

		createBarcode(aztecCode, clazz);

		com.java4less.encoder.ImageEncoder en = new com.java4less.encoder.ImageEncoder(aztecCode, fileType, targetFile);
		if (!en.result) {
			throw new IRException(IRMessage.CANNOT_CREATE_BARCODE_FILE, targetFile);
		}
	}

	private void createDataMatrix() throws IRException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> clazz = Class.forName(BARCODE_DATAMATRIX_CLASS);

		RDataMatrix dataMatrix = (RDataMatrix) clazz.newInstance();
		dataMatrix.setSize(Integer.parseInt(parameters.get("width")),
				Integer.parseInt(parameters.get("height")));
		dataMatrix.code = value;

		createBarcode(dataMatrix, clazz);

		com.java4less.encoder.ImageEncoder en = new com.java4less.encoder.ImageEncoder(dataMatrix, fileType, targetFile);
		if (!en.result) {
			throw new IRException(IRMessage.CANNOT_CREATE_BARCODE_FILE, targetFile);
		}
	}

	/**
	 * Entries are visited in the iteration order of the map given to the constructor, so when two
	 * keys reach the same property, the one visited later wins.
	 */
	private void createBarcode(Object object, Class<?> clazz) throws IRException {
		// Apply every non-general parameter through a setter, or else through a public field
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {

			// setField is reached only when no setter matched or the setter's parameter type is
			// not int, String, byte, boolean or double.
			if (!GENERAL_PARAMETERS.contains(parameter.getKey().toUpperCase())
					&& !setMethod(clazz, object, parameter.getKey(), parameter.getValue())) {
				setField(clazz, object, parameter.getKey(), parameter.getValue());
			}
		}
	}

	private boolean setMethod(Class<?> clazz, Object object, String methodName, String methodParameter) throws IRException { // NOSONAR
		boolean bret = false;
		try {
			// The lookup is case-insensitive, so a key "x" matches a one-argument method named
			// setX.
			Method method = searchForMethod(clazz, "set" + methodName);

			if (null != method) {
				// Only these five parameter types are converted; a boolean is true only for "true"
				// in any case, and a byte is cut down from an int.
				Class<?> type = method.getParameterTypes()[0];
				if (type == int.class) {
					method.invoke(object, Integer.parseInt(methodParameter));
					bret = true;
				} else if (type == String.class) {
					method.invoke(object, methodParameter);
					bret = true;
				} else if (type == byte.class) {
					method.invoke(object, (byte) Integer.parseInt(methodParameter));
					bret = true;
				} else if (type == boolean.class) {
					method.invoke(object, methodParameter.equalsIgnoreCase("true"));
					bret = true;
				} else if (type == double.class) {
					method.invoke(object, Double.parseDouble(methodParameter));
					bret = true;
				}
			}
			return bret;
		} catch (Exception e) {
			throw new IRException(IRMessage.CANNOT_INVOKE_METHOD, methodName, object.toString());
		}
	}

	private Method searchForMethod(Class<?> clazz, String methodName) {
		// getMethods covers public methods, including inherited ones; the first one-argument match
		// in that array is used.
		Method methods[] = clazz.getMethods();
		Method method = null;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equalsIgnoreCase(methodName)
					&& methods[i].getParameterTypes().length == 1) {
				method = methods[i];
				break;
			}
		}
		return method;
	}

	private static boolean setField(Class<?> clazz, Object object, String fieldName, String fieldValue) throws IRException {
		boolean bret = false;
		try {
			// When no public field matches, field is null, and the resulting exception is reported
			// as CANNOT_SET_FIELD, so an unknown parameter name fails the whole barcode.
			Field field = searchForField(clazz, fieldName);
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(object, Integer.parseInt(fieldValue));
				bret = true;
			} else if (type == String.class) {
				field.set(object, fieldValue);
				bret = true;
			} else if (type == byte.class) {
				field.setByte(object, (byte) Integer.parseInt(fieldValue));
				bret = true;
			} else if (type == boolean.class) {
				field.setBoolean(object, fieldValue.equalsIgnoreCase("true"));
				bret = true;
			} else if (type == double.class) {
				field.setDouble(object, Double.parseDouble(fieldValue));
				bret = true;
			}
			return bret;
		} catch (Exception e) {
			throw new IRException(IRMessage.CANNOT_SET_FIELD, fieldName, object.toString());
		}
	}

	private static Field searchForField(Class<?> clazz, String fieldName) {
		// getFields returns public fields, including inherited ones; names compare
		// case-insensitively and the first match wins.
		Field[] fields = clazz.getFields();
		Field field = null;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(fieldName)) {
				field = fields[i];
				break;
			}
		}
		return field;
	}

}
