/*
 * Enumerates barcode formats, each paired with a numeric code and, for some, a format name, and
 * maps either key back to a constant. fromCode has a case for every constant except UNKNOWN.
 * fromName covers exactly the constants whose name is non-null. Any unmatched input, including a
 * null name, yields UNKNOWN.
 */
package de.belberel.android.moviecollection.app;

import java.io.Serializable;

/**
 * Barcode formats.
 */
public enum BarcodeFormat implements Serializable {
	UNKNOWN(-1, null),
	CODABAR(38, "CODABAR"),
	CODE128(128, "CODE_128"),
	CODE39(39, "CODE_39"),
	CODE93(93, "CODE_93"),
	DATABAR(34, null),
	DATABAR_EXP(35, null),
	EAN13(13, "EAN_13"),
	EAN8(8, "EAN_8"),
	I25(25, null),
	ISBN10(10, null),
	ISBN13(14, null),
	NONE(0, null),
	PARTIAL(1, null),
	PDF417(57, "PDF_417"),
	QRCODE(64, "QR_CODE"),
	UPCA(12, "UPC_A"),
	UPCE(9, "UPC_E"),
	UPCEANEXT(7, "UPC_EAN_EXTENSION");

	private final int code;
	/**
	 * Equals the literal that fromName checks for this constant, or null where fromName has no
	 * entry for it.
	 */
	private final String formatName;

	private BarcodeFormat(final int code, final String formatName) {
		this.code = code;
		this.formatName = formatName;
	}

	/**
	 * Gets the barcode format for a given code.
	 * 
	 * @param code the format code
	 * @return the format
	 */
	public static BarcodeFormat fromCode(final int code) {
		BarcodeFormat result;
		// Codes are matched by explicit cases, not through the code field, so a new constant also
		// needs a case here. For example, 14 yields ISBN13 while 13 yields EAN13.
		switch (code) {
		case 38: result = CODABAR; break;
		case 128: result = CODE128; break;
		case 39: result = CODE39; break;
		case 93: result = CODE93; break;
		case 34: result = DATABAR; break;
		case 35: result = DATABAR_EXP; break;
		case 13: result = EAN13; break;
		case 8: result = EAN8; break;
		case 25: result = I25; break;
		case 10: result = ISBN10; break;
		case 14: result = ISBN13; break;
		case 0: result = NONE; break;
		case 1: result = PARTIAL; break;
		case 57: result = PDF417; break;
		case 64: result = QRCODE; break;
		case 12: result = UPCA; break;
		case 9: result = UPCE; break;
		case 7: result = UPCEANEXT; break;
		default: result = UNKNOWN;
		}
		return result;
	}

	/**
	 * Gets the barcode format for a given name.
	 * 
	 * @param name the format name
	 * @return the format
	 */
	public static BarcodeFormat fromName(final String name) {
		// The literal is the receiver of equals, so a null name matches nothing and ends in
		// UNKNOWN. Matching is case-sensitive: "ean_13" gives UNKNOWN.
		if ("CODABAR".equals(name)) {return CODABAR;}
		if ("CODABAR".equals(name)) {return CODABAR;}
		if ("CODE_128".equals(name)) {return CODE128;}
		if ("CODE_93".equals(name)) {return CODE93;}
		if ("CODE_39".equals(name)) {return CODE39;}
		if ("EAN_13".equals(name)) {return EAN13;}
		if ("EAN_8".equals(name)) {return EAN8;}
		if ("QR_CODE".equals(name)) {return QRCODE;}
		if ("PDF_417".equals(name)) {return PDF417;}
		if ("UPC_A".equals(name)) {return UPCA;}
		if ("UPC_E".equals(name)) {return UPCE;}
		if ("UPC_EAN_EXTENSION".equals(name)) {return UPCEANEXT;}

		return UNKNOWN;
	}

	/**
	 * The code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
