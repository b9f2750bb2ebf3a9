/*
 * Flags for a medium's resolution, 3D and audio formats; each constant owns one distinct bit, so
 * several can be combined in one int mask. The two nextMatching methods iterate such a mask. The
 * caller passes null to get the first set flag of the group, then passes each returned constant
 * back to get the next one, until NONE comes back. Both walk the bits in ascending value, not in
 * declaration order, and map the bit they find through fromId.
 */
package de.belberel.android.moviecollection.db.entities;

import de.belberel.android.moviecollection.R;

public enum ExtendedFormat {

	RES_SD(1, R.drawable.ic_clear_pixel, "SD"), // 0x1
	RES_720P(2, R.drawable.ic_clear_pixel, "HD Ready"), // 0x2
	RES_HD(4, R.drawable.ic_clear_pixel, "Full HD"), // 0x4
	RES_UHD(8, R.drawable.ic_clear_pixel, "Ultra HD"), // 0x8
    RES_4K(16, R.drawable.ic_clear_pixel, "4K"), // 0x10
    RES_8K(32, R.drawable.ic_clear_pixel, "8K"), // 0x20

    DIMENSION_3D(512, R.drawable.media_3d_blu_ray, "3D"), // 0x200

    AUDIO_DTS_HD(1024, R.drawable.audio_dts_hd2, "DTS-HD"), // 0x400
	AUDIO_DTS_HD71(4 * 1024 * 1024, R.drawable.audio_dts_hd_ma, "DTS-HD 7.1"), // 0x400000
	AUDIO_DTS_ES(2048, R.drawable.audio_dts_es2, "DTS-ES"), // 0x800
	AUDIO_DTS(4096, R.drawable.audio_dts, "DTS"), // 0x1000
	AUDIO_DTS_X(64 * 1024 * 1024, R.drawable.audio_dts_x, "DTS-X"), // 0x4000000

    AUDIO_AURO_3D(32 * 1024 * 1024, R.drawable.audio_auro_3d3, "Auro 3D"), // 0x2000000
	AUDIO_D_ATMOS(16 * 1024 * 1024, R.drawable.audio_dd_atmos2_i, "Dolby Atmos"), // 0x1000000
	AUDIO_DTHD(8192, R.drawable.audio_dd_true_hd3_i, "Dolby TrueHD"), // 0x2000
	AUDIO_DPL2(16384, R.drawable.audio_dd_pl4_i, "Dolby Pro Logic II"), // 0x4000
	AUDIO_DD51(32768, R.drawable.audio_dd_51b, "Dolby Digital 5.1"), // 0x8000
	AUDIO_DD50(65536, R.drawable.audio_dd_50b, "Dolby Digital 5.0"), // 0x10000
	AUDIO_DD21(131072, R.drawable.audio_dd_21b, "Dolby Digital 2.1"), // 0x20000
	AUDIO_DD20(262144, R.drawable.audio_dd_20b, "Dolby Digital 2.0"), // 0x40000
	AUDIO_D_EX(8 * 1024 * 1024, R.drawable.audio_dd_ex2_i, "Dolby EX 6.1"), // 0x800000

	AUDIO_PCM(512 * 1024, R.drawable.audio_pcm_i, "PCM"), // 0x80000
	AUDIO_STEREO(1024 * 1024, R.drawable.audio_stereo_i, "Stereo"), // 0x100000
	AUDIO_MONO(2 * 1024 * 1024, R.drawable.audio_mono_i, "Mono"), // 0x200000
	NONE(1024 * 1024 * 1024, R.drawable.ic_clear_pixel, ""); // 0x40000000

	public final int id, resourceId;
	public final String name;

	ExtendedFormat(final int id, final int resourceId, final String name) {
		this.id = id;
		this.resourceId = resourceId;
		this.name = name;
	}

    /**
     * Largest id of all constants, NONE's 0x40000000 included, so the audio walk tests every bit
     * from 1024 up to that value.
     */
    private static final int MAX_AUDIO;

    static {
		int max = 0;
		for (final ExtendedFormat format : values()) {
			max = Math.max(max, format.id);
        }
		MAX_AUDIO = max;
    }

	/**
	 * Maps one single-bit id to its constant; 0, a combination of bits or any unlisted value falls
	 * through to NONE.
	 */
	private static ExtendedFormat fromId(final int id) {
		ExtendedFormat result;
		switch (id) {
		case 1:
			result = RES_SD;
			break;
		case 2:
			result = RES_720P;
			break;
		case 4:
			result = RES_HD;
			break;
		case 8:
			result = RES_UHD;
			break;
        case 16:
            result = RES_4K;
			break;
        case 32:
            result = RES_8K;
            break;
        case 512:
			result = DIMENSION_3D;
            break;
		case 4 * 1024:
			result = AUDIO_DTS;
            break;
		case 2 * 1024:
			result = AUDIO_DTS_ES;
            break;
		case 1 * 1024:
			result = AUDIO_DTS_HD;
            break;
        case 4 * 1024 * 1024:
            result = AUDIO_DTS_HD71;
            break;
        case 64 * 1024 * 1024:
            result = AUDIO_DTS_X;
            break;

        case 32 * 1024 * 1024:
			result = AUDIO_AURO_3D;
            break;
        case 16 * 1024 * 1024:
			result = AUDIO_D_ATMOS;
            break;
        case 8 * 1024:
            result = AUDIO_DTHD;
            break;
        case 8 * 1024 * 1024:
			result = AUDIO_D_EX;
            break;

        case 16 * 1024:
			result = AUDIO_DPL2;
            break;
		case 32 * 1024:
			result = AUDIO_DD51;
            break;
		case 64 * 1024:
			result = AUDIO_DD50;
            break;
		case 128 * 1024:
			result = AUDIO_DD21;
            break;
		case 256 * 1024:
			result = AUDIO_DD20;
            break;

		case 512 * 1024:
			result = AUDIO_PCM;
            break;
		case 1024 * 1024:
			result = AUDIO_STEREO;
            break;
		case 2 * 1024 * 1024:
			result = AUDIO_MONO;
            break;

		default:
			result = NONE;
			break;
		}
		return result;
	}

	/**
	 * Returns the lowest audio flag in the mask above currentFormat. Example: for mask 4 | 32768 |
	 * 1048576 (Full HD, Dolby Digital 5.1, Stereo), null starts at 1024 and yields AUDIO_DD51.
	 * Passing that back starts at 65536 and yields AUDIO_STEREO. Passing that back finds no
	 * further audio bit and ends with NONE.
	 */
	public static ExtendedFormat nextMatchingAudioFormat(final Integer bitmask, final ExtendedFormat currentFormat) {
		if (bitmask == null) {
			return NONE;
		}
		int startId;
		if (currentFormat == null) {
			startId = AUDIO_DTS_HD.id;
		} else {
			startId = currentFormat.id << 1;
		}
		// After 0x40000000 the shift wraps to Integer.MIN_VALUE and then to 0, and both still pass
		// the bound check; at 0 the bit test holds, so the loop ends with fromId(0), which is
		// NONE.
		for (int id = startId; id <= MAX_AUDIO; id = id << 1) {
			if ((bitmask & id) == id) {
				// The test guarantees every bit of id is set in the mask, so id & bitmask equals
				// id.
				return fromId(id & bitmask);
			}
		}
		return NONE;
	}


    /**
     * Same walk, but over the resolution bits 1 to 32 only, so DIMENSION_3D and the audio bits are
     * never returned. Example: mask 4 | 512 yields RES_HD first, then NONE.
     */
    public static ExtendedFormat nextMatchingVideoFormat(final Integer bitmask, final ExtendedFormat currentFormat) {
        if (bitmask == null) {
            return NONE;
        }
        int startId;
        if (currentFormat == null) {
            startId = RES_SD.id;
        } else {
            startId = currentFormat.id << 1;
        }
        for (int id = startId; id <= RES_8K.id; id = id << 1) {
            if ((bitmask & id) == id) {
                return fromId(id & bitmask);
            }
        }
        return NONE;
    }
}
