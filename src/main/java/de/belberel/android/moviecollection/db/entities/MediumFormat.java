/*
 * Physical and digital media kinds. Each has a single-bit id, so several owned formats fit in one
 * int mask, plus a sequential oldId for older stored values, an icon, a display name and the
 * ExtendedFormat flags it implies by default. NAMES and IDS are parallel arrays for lookup by
 * name, with UHD Blu-ray first and "none" last standing for OTHER. getNextMatchingFormat iterates
 * a mask one format at a time, and containsFormat tests bits.
 */
package de.belberel.android.moviecollection.db.entities;

import de.belberel.android.moviecollection.R;

public enum MediumFormat {

	BLU_RAY(0x1, 0x1, R.drawable.media_blu_ray, "Blu-ray", ExtendedFormat.RES_HD.id),
	BLU_RAY_3D(0x2, 0x2, R.drawable.media_3d_blu_ray, "3D Blu-ray", ExtendedFormat.RES_HD.id
			| ExtendedFormat.DIMENSION_3D.id),
	UHD_BLU_RAY(0x80000, 0x14, R.drawable.media_uhd_blu_ray2, "UHD Blu-ray", ExtendedFormat.RES_4K.id),
	/**
	 * Default flags combine ExtendedFormat ids: DVD gets RES_SD (1) plus AUDIO_DD51 (32768) =
	 * 32769, while null means no defaults.
	 */
	DVD(0x4, 0x3, R.drawable.media_dvd, "DVD", ExtendedFormat.RES_SD.id | ExtendedFormat.AUDIO_DD51.id),

	HD_DVD(0x8, 0x4, R.drawable.media_hd_dvd2, "HD DVD", ExtendedFormat.RES_HD.id),

	HDD(0x10, 0x5, R.drawable.media_hdd, "HDD", null),
	HDD_3D(0x20, 0x6, R.drawable.media_3d_hdd, "3D HDD", ExtendedFormat.DIMENSION_3D.id),
	DV(0x40, 0x7, R.drawable.media_dv, "DV", null),
	VCD(0x80, 0x8, R.drawable.media_vcd_new, "VCD", null),
	VOD(0x100, 0x9, R.drawable.media_vod, "VOD", null),
	GOOGLE(0x200, 0xA, R.drawable.media_gplay, "Google Play", null),
	ITUNES(0x400, 0xB, R.drawable.media_itunes2, "iTunes", null),
	ULTRAVIOLET(0x800, 0xC, R.drawable.media_uv, "Ultraviolet", null),
	VHS(0x1000, 0xD, R.drawable.media_vhs, "VHS", ExtendedFormat.RES_SD.id | ExtendedFormat.AUDIO_STEREO.id),

	BETAMAX(0x2000, 0xE, R.drawable.media_betamax, "Betamax", ExtendedFormat.RES_SD.id | ExtendedFormat.AUDIO_STEREO.id),
	UMD(0x4000, 0xF, R.drawable.media_umd2, "UMD", ExtendedFormat.RES_SD.id),

	VUDU(0x8000, 0x10, R.drawable.media_vudu, "VUDU", null),
	AMAZON(0x10000, 0x11, R.drawable.media_amazon_prime2, "Amazon", ExtendedFormat.AUDIO_DD51.id),
	LASERDISC(0x20000, 0x12, R.drawable.media_laserdisc, "Laserdisc", ExtendedFormat.RES_SD.id
			| ExtendedFormat.AUDIO_STEREO.id),
	DISNEY(0x40000, 0x13, R.drawable.media_disney, "Disney Anywhere", null),
	/**
	 * OTHER has id 0, so it sets no bit and is what every lookup falls back to; its oldId
	 * Integer.MAX_VALUE matches no case in fromOldId.
	 */
	OTHER(0, Integer.MAX_VALUE, R.drawable.ic_medium_height, null, null);

	/**
	 * Same order as IDS; entry i of each array describes the same format.
	 */
	public static final String[] NAMES = { UHD_BLU_RAY.name, BLU_RAY.name, BLU_RAY_3D.name, DVD.name, HD_DVD.name,
			HDD.name, HDD_3D.name, DV.name, VCD.name, VOD.name, GOOGLE.name, ITUNES.name, ULTRAVIOLET.name, VHS.name,
			BETAMAX.name, UMD.name, VUDU.name, AMAZON.name, LASERDISC.name, DISNEY.name, "none" };
	public static final String[] IDS = { String.valueOf(UHD_BLU_RAY.id), String.valueOf(BLU_RAY.id),
			String.valueOf(BLU_RAY_3D.id), String.valueOf(DVD.id), String.valueOf(HD_DVD.id), String.valueOf(HDD.id),
			String.valueOf(HDD_3D.id), String.valueOf(DV.id), String.valueOf(VCD.id), String.valueOf(VOD.id),
			String.valueOf(GOOGLE.id), String.valueOf(ITUNES.id), String.valueOf(ULTRAVIOLET.id),
			String.valueOf(VHS.id), String.valueOf(BETAMAX.id), String.valueOf(UMD.id), String.valueOf(VUDU.id),
			String.valueOf(AMAZON.id), String.valueOf(LASERDISC.id), String.valueOf(DISNEY.id), String.valueOf(OTHER.id) };

	public final int id;
	public final int oldId;
	public final int resourceId;
	public final String name;
	public final Integer defaultResIds;
	/**
	 * Highest id apart from OTHER, which is 0x80000 from UHD_BLU_RAY.
	 */
	public static final int MAX_VALUE = calculateMaxValue();

	private MediumFormat(final int id, final int oldId, final int resourceId, final String name,
			final Integer defaultResIds) {
		this.id = id;
		this.oldId = oldId;
		this.resourceId = resourceId;
		this.name = name;
		this.defaultResIds = defaultResIds;
	}

	private static int calculateMaxValue() {
		int maxValue = 0;
		for (final MediumFormat mediumFormat : MediumFormat.values()) {
			if (mediumFormat != OTHER) {
				maxValue = Math.max(maxValue, mediumFormat.id);
			}
		}
		return maxValue;
	}

	/**
	 * Maps one single-bit id to its constant; any other value, including 0 and combined bits,
	 * gives OTHER.
	 */
	private static MediumFormat fromId(final int id) {
		MediumFormat result;
		switch (id) {
		case 0x80000:
			result = UHD_BLU_RAY;
			break;
		case 0x1:
			result = BLU_RAY;
			break;
		case 0x2:
			result = BLU_RAY_3D;
			break;
		case 0x4:
			result = DVD;
			break;

		case 0x8:
			result = HD_DVD;
			break;

		case 0x10:
			result = HDD;
			break;
		case 0x20:
			result = HDD_3D;
			break;
		case 0x40:
			result = DV;
			break;
		case 0x80:
			result = VCD;
			break;
		case 0x100:
			result = VOD;
			break;

		case 0x200:
			result = GOOGLE;
			break;
		case 0x400:
			result = ITUNES;
			break;
		case 0x800:
			result = ULTRAVIOLET;
			break;
		case 0x1000:
			result = VHS;
			break;

		case 0x2000:
			result = BETAMAX;
			break;
		case 0x4000:
			result = UMD;
			break;

		case 0x8000:
			result = VUDU;
			break;
		case 0x10000:
			result = AMAZON;
			break;
		case 0x20000:
			result = LASERDISC;
			break;
		case 0x40000:
			result = DISNEY;
			break;
		default:
			result = OTHER;
			break;
		}
		return result;
	}

	/**
	 * Matches case-insensitively against NAMES. For example, "dvd" hits index 3, IDS[3] is "4",
	 * and the result is DVD. "none" maps to id 0 and so to OTHER, as does an unknown name; a null
	 * name throws.
	 */
	public static MediumFormat fromName(final String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (name.equalsIgnoreCase(NAMES[i])) {
				// NAMES and IDS are parallel arrays
				return fromId(Integer.parseInt(IDS[i]));
			}
		}
		return OTHER;
	}

	/**
	 * Converts the sequential codes 1 to 0x14 to constants, for example 0x3 to DVD and 0x14 to
	 * UHD_BLU_RAY; anything else gives OTHER.
	 */
	public static MediumFormat fromOldId(final int id) {
		MediumFormat result;
		switch (id) {
		case 0x14:
			result = UHD_BLU_RAY;
			break;
		case 0x1:
			result = BLU_RAY;
			break;
		case 0x2:
			result = BLU_RAY_3D;
			break;
		case 0x3:
			result = DVD;
			break;

		case 0x4:
			result = HD_DVD;
			break;

		case 0x5:
			result = HDD;
			break;
		case 0x6:
			result = HDD_3D;
			break;
		case 0x7:
			result = DV;
			break;
		case 0x8:
			result = VCD;
			break;
		case 0x9:
			result = VOD;
			break;

		case 0xA:
			result = GOOGLE;
			break;
		case 0xB:
			result = ITUNES;
			break;
		case 0xC:
			result = ULTRAVIOLET;
			break;
		case 0xD:
			result = VHS;
			break;

		case 0xE:
			result = BETAMAX;
			break;
		case 0xF:
			result = UMD;
			break;

		case 0x10:
			result = VUDU;
			break;
		case 0x11:
			result = AMAZON;
			break;
		case 0x12:
			result = LASERDISC;
			break;
		case 0x13:
			result = DISNEY;
			break;
		default:
			result = OTHER;
			break;
		}
		return result;
	}

	/**
	 * UHD Blu-ray is returned first although its bit is the highest. After it the walk restarts at
	 * bit 1 and stops at DISNEY, so UHD is never returned twice. Example: mask 0x80000 | 0x4 |
	 * 0x10 gives UHD_BLU_RAY, then DVD, then HDD, then OTHER.
	 */
	public static MediumFormat getNextMatchingFormat(final int bitmask, final MediumFormat buttonFormat) {
		if (buttonFormat == null && (UHD_BLU_RAY.id & bitmask) == UHD_BLU_RAY.id) {
			return UHD_BLU_RAY;
		}
		final int startId;
		if (buttonFormat == null || buttonFormat == UHD_BLU_RAY) {
			startId = 1;
		} else {
			// Passing OTHER makes startId 0; the bit test then holds at once and OTHER is returned
			// again.
			startId = buttonFormat.id << 1;
		}
		for (int id = startId; id <= DISNEY.id; id = id << 1) {
			if ((bitmask & id) == id) {
				return MediumFormat.fromId(id & bitmask);
			}
		}

		return OTHER;
	}

	/**
	 * True when every bit of otherFormat is set in this id. With single-bit ids that means the
	 * same format, or any format when otherFormat is OTHER.
	 */
	public boolean containsFormat(final MediumFormat otherFormat) {
		return (this.id & otherFormat.id) == otherFormat.id;
	}
}
