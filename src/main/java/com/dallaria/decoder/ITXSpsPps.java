/*
 * Picks the parameter byte sequences that the decoder prepends to an I-frame, from static tables
 * keyed by codec type and the header's resolution. get_sps_from_icodec returns null for a null
 * header, a non-I frame, or a codec other than H264 and H264K. For a resolution not in its list it
 * returns the one-byte h264_fail array, which the decoder recognises by its leading 0xFF and
 * drops. get_pps_from_icodec returns one fixed table per codec for I-frames. Both return the
 * shared static arrays, so callers must copy rather than write into them, as ITXDecoder2 does.
 */
package com.dallaria.decoder;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

public class ITXSpsPps {

	/**
	 * The _anf tables are returned for H264K I-frames, one per resolution; the 4CIF tables also
	 * serve the 4CIFP resolutions.
	 */
	static byte[] h264_ntsc_cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte)0x80, 0x1E,	(byte)0xF4, 0x0B, 0x0F, (byte)0x88 };
	static byte[] h264_ntsc_2cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x83, (byte)0xE2 };
	static byte[] h264_ntsc_4cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x81, (byte)0xE8, (byte)0x80 };

	static byte[] h264_pal_cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x0B, 0x04, (byte)0xA2 };
	static byte[] h264_pal_2cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42,	(byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x81, 0x28, (byte)0x80 };
	static byte[] h264_pal_4cif_anf = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42,	(byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x80, (byte)0x92, 0x20 };

	/**
	 * Returned by get_pps_from_icodec for H264K I-frames.
	 */
	static byte[] h264_second_anf = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xDE, 0x3C, (byte)0x80 };

	/**
	 * The _anf_nonidc tables are chosen only in the H264K P-frame branch.
	 */
	static byte[] h264_ntsc_cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x0B, 0x0F, (byte)0x88 };
	static byte[] h264_ntsc_2cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x83, (byte)0xE2 };
	static byte[] h264_ntsc_4cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x05, (byte)0x81, (byte)0xE8, (byte)0x80 };

	static byte[] h264_pal_cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80, 0x1E, (byte)0xF4, 0x0B, 0x04, (byte)0xA2 };
	static byte[] h264_pal_2cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80,	0x1E, (byte)0xF4, 0x05, (byte)0x81, 0x28, (byte)0x80 };
	static byte[] h264_pal_4cif_anf_nonidc = { 0x00, 0x00, 0x00, 0x01, 0x07, 0x42, (byte)0x80,	0x1E, (byte)0xF4, 0x05, (byte)0x80, (byte)0x92, 0x20 };

	/**
	 * The _otm tables are returned for H264 I-frames; 4CIF and 4CIFP share one table.
	 */
	static byte[] h264_ntsc_cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A,	0x74, 0x0B, 0x0F, (byte)0xC8 };
	static byte[] h264_ntsc_2cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A, 0x74, 0x05, (byte)0x83, (byte)0xF2 };
	static byte[] h264_ntsc_4cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A, 0x74, 0x05, (byte)0x81, (byte)0xEC, (byte)0x80 };

	static byte[] h264_pal_cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A, 0x74, 0x0B, 0x04, (byte)0xB2 };
	static byte[] h264_pal_2cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A, 0x74, 0x05, (byte)0x81, 0x2C, (byte)0x80 };
	static byte[] h264_pal_4cif_otm = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x1E, (byte)0x9A, 0x74, 0x05, (byte)0x80, (byte)0x93, 0x20 };

	/**
	 * Returned by get_pps_from_icodec for H264 I-frames.
	 */
	static byte[] h264_second_otm = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xCE, 0x32, 0x28 };

	/**
	 * Failure marker for a resolution outside the lists; callers test its first byte.
	 */
	static byte[] h264_fail = { (byte) 0xFF };

	public static byte[] get_sps_from_icodec(ITXCodecHeader icodec) {

		byte[] sps = null;

		if (icodec == null) {

		} else {
			// Any non-I frame yields null, so callers prepend nothing.
			if( icodec.getFrameType() != ITXCodecHeader.NF_FRAME_TYPE_I)
				sps = null;

			else if ( icodec.getCodecType() == ITXCodecHeader.NF_CODEC_TYPE_H264 ) {
				// Resolutions are tested in order and the first match wins; any other value falls
				// through to h264_fail.
				sps = ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_CIF ) ?  h264_ntsc_cif_otm :
					  ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_2CIF ) ?  h264_ntsc_2cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIF ) ?  h264_ntsc_4cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIFP ) ?  h264_ntsc_4cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_CIF ) ?  h264_pal_cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_2CIF ) ?  h264_pal_2cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIF ) ?  h264_pal_4cif_otm :
				      ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIFP ) ?  h264_pal_4cif_otm :
						h264_fail ;
			}
			else if ( icodec.getCodecType() == ITXCodecHeader.NF_CODEC_TYPE_H264K ){
				if ( icodec.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_I ) {
					sps = ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_CIF ) ?  h264_ntsc_cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_2CIF ) ?  h264_ntsc_2cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIF ) ?  h264_ntsc_4cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIFP ) ?  h264_ntsc_4cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_CIF ) ?  h264_pal_cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_2CIF ) ?  h264_pal_2cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIF ) ?  h264_pal_4cif_anf :
						    ( icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIFP ) ?  h264_pal_4cif_anf :
							h264_fail ;
				} else if ( icodec.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P ){
					sps = ( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_CIF ) ?  h264_ntsc_cif_anf_nonidc :
						  	( icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_2CIF ) ?  h264_ntsc_2cif_anf_nonidc :
						(	icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIF ) ?  h264_ntsc_4cif_anf_nonidc :
						(	icodec.getResolution() == ITXCodecHeader.NF_RES_NTSC_4CIFP ) ?  h264_ntsc_4cif_anf_nonidc :
						(   icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_CIF ) ?  h264_pal_cif_anf_nonidc :
						(   icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_2CIF ) ?  h264_pal_2cif_anf_nonidc :
						(   icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIF ) ?  h264_pal_4cif_anf_nonidc :
						(   icodec.getResolution() == ITXCodecHeader.NF_RES_PAL_4CIFP ) ?  h264_pal_4cif_anf_nonidc :
							h264_fail ;
				}
			}
		}

		return sps;
	}

	/**
	 * Returns null for a null header, a non-I frame or any other codec; unlike the sps lookup, it
	 * never returns h264_fail.
	 */
	public static byte[] get_pps_from_icodec(ITXCodecHeader icodec) {

		byte[] pps = null;

		if (icodec != null) {
			if( icodec.getFrameType() != ITXCodecHeader.NF_FRAME_TYPE_I) 	pps = null;
			else if ( icodec.getCodecType() == ITXCodecHeader.NF_CODEC_TYPE_H264 )
				pps = h264_second_otm;
			else if ( icodec.getCodecType() == ITXCodecHeader.NF_CODEC_TYPE_H264K )
				pps = h264_second_anf;
		}

		return pps;
	}

}
