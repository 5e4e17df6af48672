/*
 * Parses RTP packets from a ByteBuffer or a byte array into an RtpHeader plus payload, and
 * serializes them back with getData. Both constructors read the 12-byte fixed header and skip 4
 * bytes per contributing source. When X is 1 they then copy the whole header extension, its 4-byte
 * profile and length words included, into the header. The array constructor copies the payload
 * out; the buffer constructor leaves the payload bytes in the buffer and records only their count.
 * getData packs the header fields back into the first word and appends TS, SSRC, any extension and
 * payloadLength payload bytes.
 */
package com.dallaria.stream.rtp;

import com.dallaria.util.ByteUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <P>Note:  Default Constructor not provided to enforce requirement
 * for an RTP Header</p>
 */
public class RtpPacket implements Serializable {
    //This is the rfc specified fixed length of the RtpPacket
    public static final int FIXED_HEADER_LENGTH = 12; //In bytes
    /**
     * Only setPayload enforces this limit; neither constructor checks a parsed payload against it.
     */
    public static final int MAX_PAYLOAD_BUFFER_SIZE = 512;
    private static final long serialVersionUID = 0;
    final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * payload holds the array passed to setPayload itself or, after the array constructor, a fresh
     * copy; after the buffer constructor it stays null.
     */
    private byte[] payload = null, header;
    /**
     * payloadLength, not payload.length, decides how many payload bytes getData writes.
     */
    private int payloadLength = 0;
    /**
     * Counts the fixed header, the skipped CSRC words and any extension together.
     */
    private int headerLength = 0;
    private RtpHeader rtpHeader;

    /**
     * Reads in order from buf's current position, so the buffer must sit at the first header byte;
     * afterwards its position is at the first payload byte and the payload is not copied.
     * headerLength is buf.position(), counted from the buffer's start, so it equals the header
     * size when parsing began at position 0.
     */
    public RtpPacket(ByteBuffer buf) {

        byte[] V_SN_bytes = new byte[4];
        buf.get(V_SN_bytes);
        rtpHeader = new RtpHeader();
        //populate the header
        int V_SN = ByteUtils.toInt(V_SN_bytes);

        // Example: a first word of 0x80600001 gives V=2, P=0, X=0, CC=0, M=0, PT=96 and SN=1.
        rtpHeader.setV((V_SN >>> 30) & 0x03);
        rtpHeader.setP((V_SN >>> 29) & 0x01);
        rtpHeader.setX((V_SN >>> 28) & 0x01);
        rtpHeader.setCC((V_SN >>> 24) & 0x0F);

        rtpHeader.setM((V_SN >>> 23) & 0x01);
        rtpHeader.setPT((V_SN >>> 16) & 0x7F);
        rtpHeader.setSN(0xFFFF & V_SN);

        byte[] TS_bytes = new byte[4];
        buf.get(TS_bytes);
        byte[] longTS_bytes = new byte[8];
        // The four timestamp bytes go into the low half of a zeroed eight-byte array, leaving the
        // long's upper bytes zero so the 32-bit value is not sign-extended into a negative that
        // setTS would reject.
        System.arraycopy(TS_bytes, 0, longTS_bytes, 4, 4);
        rtpHeader.setTS(ByteUtils.toLong(longTS_bytes));

        byte[] SSRC_bytes = new byte[4];
        buf.get(SSRC_bytes);
        byte[] longSSRC_bytes = new byte[8];
        // Same widening as for TS, keeping SSRC inside setSSRC's 32-bit range.
        System.arraycopy(SSRC_bytes, 0, longSSRC_bytes, 4, 4);
        rtpHeader.setSSRC(ByteUtils.toLong(longSSRC_bytes));
        // the CC contributing source identifiers (4 bytes each) come before the extension
        buf.position(buf.position() + 4 * rtpHeader.getCC());

        if (rtpHeader.getX() == 1) {
            // peek at the extension length, then read the whole extension including its 4-byte header
            int available = buf.remaining();
            // An extension needs at least its profile and length words; checking first makes a
            // short buffer fail with this message instead of BufferUnderflowException.
            if (available < 4) {
                throw new IllegalArgumentException("RTP header extension is truncated");
            }
            // The mark lets both the error path and the success path rewind to the extension's
            // first byte, so the copy below includes the 4-byte extension header.
            buf.mark();
            byte[] x_def_app = new byte[2];
            buf.get(x_def_app);
            byte[] x_len_bytes = new byte[2];
            buf.get(x_len_bytes);
            // The length field counts 32-bit words after the extension header; masking with 0xFFFF
            // keeps a field above 32767 positive and adding 4 covers the header itself. Example: a
            // field of 3 gives 3*4+4 = 16 bytes; the largest field, 65535, gives 262144, with no
            // int overflow.
            int extensionLength = ((ByteUtils.toShort(x_len_bytes) & 0xFFFF) * 4) + 4;
            // available was taken before the two length words were read, so it is compared against
            // the full extension size.
            if (extensionLength > available) {
                // Rewinding before throwing leaves the buffer at the extension start for the
                // caller.
                buf.reset();
                throw new IllegalArgumentException("RTP header extension length exceeds packet size");
            }
            rtpHeader.setExtensionLength(extensionLength);
            rtpHeader.setExtension(new byte[rtpHeader.getExtensionLength()]);
            buf.reset();
            buf.get(rtpHeader.getExtension());
        }
        //The rest of the buffer is the payload.
        payloadLength = buf.remaining();
        headerLength = buf.position();
        // The guard avoids building the multi-line header string when tracing is off.
        if (logger.isTraceEnabled()) {
            logger.trace(this.toString());
        }
    }

    /**
     * Reads the fixed header from bytes starting at bufOffset. Those 12 bytes are not checked
     * against length, so a shorter array throws IndexOutOfBoundsException from arraycopy. The
     * payload, the rest of the length bytes after the header, is copied.
     */
    public RtpPacket(byte[] bytes, int bufOffset, int length) {
        // offset advances through the header while bufOffset stays at the start, so their
        // difference becomes headerLength.
        int offset = bufOffset;
        byte[] V_SN_bytes = new byte[4];
        System.arraycopy(bytes, offset, V_SN_bytes, 0, 4);
        rtpHeader = new RtpHeader();
        //populate the header
        int V_SN = ByteUtils.toInt(V_SN_bytes);

        rtpHeader.setV((V_SN >>> 30) & 0x03);
        rtpHeader.setP((V_SN >>> 29) & 0x01);
        rtpHeader.setX((V_SN >>> 28) & 0x01);
        rtpHeader.setCC((V_SN >>> 24) & 0x0F);

        rtpHeader.setM((V_SN >>> 23) & 0x01);
        rtpHeader.setPT((V_SN >>> 16) & 0x7F);
        rtpHeader.setSN(0xFFFF & V_SN);

        offset += 4;
        byte[] TS_bytes = new byte[4];
        System.arraycopy(bytes, offset, TS_bytes, 0, 4);
        byte[] longTS_bytes = new byte[8];
        System.arraycopy(TS_bytes, 0, longTS_bytes, 4, 4);

        rtpHeader.setTS(ByteUtils.toLong(longTS_bytes));

        offset += 4;
        byte[] SSRC_bytes = new byte[4];
        System.arraycopy(bytes, offset, SSRC_bytes, 0, 4);
        byte[] longSSRC_bytes = new byte[8];
        System.arraycopy(SSRC_bytes, 0, longSSRC_bytes, 4, 4);
        rtpHeader.setSSRC(ByteUtils.toLong(longSSRC_bytes));
        // Moves past SSRC and then past the CC contributing source identifiers, 4 bytes each,
        // without reading them.
        offset += 4 + 4 * rtpHeader.getCC();

        if (rtpHeader.getX() == 1) {
            // The packet end is the smaller of the array end and bufOffset+length, summed as long
            // so a huge length cannot overflow; both extension checks measure against it, so the
            // extension reads stay inside the array.
            int end = (int) Math.min(bytes.length, (long) bufOffset + length);
            if (end - offset < 4) {
                throw new IllegalArgumentException("RTP header extension is truncated");
            }
            byte[] x_def_app = new byte[2];
            System.arraycopy(bytes, offset, x_def_app, 0, 2);

            byte[] x_len_bytes = new byte[2];
            System.arraycopy(bytes, offset + 2, x_len_bytes, 0, 2);
            // Same size rule as the buffer constructor: words times four plus the 4-byte extension
            // header.
            int extensionLength = ((ByteUtils.toShort(x_len_bytes) & 0xFFFF) * 4) + 4;
            if (extensionLength > end - offset) {
                throw new IllegalArgumentException("RTP header extension length exceeds packet size");
            }
            rtpHeader.setExtensionLength(extensionLength);
            rtpHeader.setExtension(new byte[rtpHeader.getExtensionLength()]);
            System.arraycopy(bytes, offset, rtpHeader.getExtension(), 0, rtpHeader.getExtensionLength());
            // offset now points at the first payload byte.
            offset += rtpHeader.getExtensionLength();
        }
        // Example: length 172 with CC=0 and X=0 gives headerLength 12 and payloadLength 160; with
        // CC=2 and a 16-byte extension, headerLength is 12+8+16 = 36.
        headerLength = offset - bufOffset;
        payloadLength = length - headerLength;
        // Arrays.copyOfRange pads with zeros when offset+payloadLength runs past the array end,
        // and throws IllegalArgumentException when payloadLength is negative, that is, when length
        // is shorter than the parsed header.
        payload = Arrays.copyOfRange(bytes, offset, offset + payloadLength);

        if (logger.isTraceEnabled()) {
            // The hex dump covers the whole bytes array, not only the range starting at bufOffset.
            logger.trace("[RTPPacket] Unpacking: " + ByteUtils.toHexString(bytes));
            logger.trace("[RTPPacket] Unpacked V: " + rtpHeader.V);
            logger.trace("[RTPPacket] Unpacked P: " + rtpHeader.P);
            logger.trace("[RTPPacket] Unpacked X: " + rtpHeader.X);
            logger.trace("[RTPPacket] Unpacked CC: " + rtpHeader.CC);
            logger.trace("[RTPPacket] Unpacked M: " + rtpHeader.M);
            logger.trace("[RTPPacket] Unpacked PT: " + rtpHeader.PT);
            logger.trace("[RTPPacket] Unpacked SN: " + rtpHeader.SN);
            logger.trace("[RTPPacket] Unpacked TS: " + rtpHeader.TS);
            logger.trace("[RTPPacket] Unpacked SSRC: " + rtpHeader.SSRC);
        }
    }

    /**
     * Rebuilds the first word by OR-ing in each field and then shifting to make room for the next
     * field's width. The widths 2,1,1,4,1,7,16 total 32, so V lands in bits 31-30, matching the
     * parse. With X set the extension follows SSRC, as parsed. The payload must have been set
     * first, because arraycopy throws NullPointerException on a null source.
     */
    public byte[] getData() {
        int V_SN = 0;
        V_SN = (V_SN | rtpHeader.getV());
        V_SN <<= 1;
        V_SN = (V_SN | rtpHeader.getP());
        V_SN <<= 1;
        V_SN = (V_SN | rtpHeader.getX());
        V_SN <<= 4;
        V_SN = (V_SN | rtpHeader.getCC());
        V_SN <<= 1;
        V_SN = (V_SN | rtpHeader.getM());
        V_SN <<= 7;
        V_SN = (V_SN | rtpHeader.getPT());
        V_SN <<= 16;
        // Example: V=2, P=0, X=0, CC=0, M=1, PT=96 and SN=1 pack to 0x80E00001.
        V_SN = (V_SN | rtpHeader.getSN());

        byte[] V_SN_bytes = ByteUtils.toBytes(V_SN);
        // The int casts keep the low 32 bits of TS and SSRC, which is the whole value inside the
        // setters' 32-bit range.
        byte[] TS_bytes = ByteUtils.toBytes((int) rtpHeader.getTS());
        byte[] SSRC_bytes = ByteUtils.toBytes((int) rtpHeader.getSSRC());
        // When X is 1 the whole extension array is written, not extensionLength bytes; no CSRC
        // words are emitted.
        byte[] X_bytes = rtpHeader.getX() == 1 ? rtpHeader.getExtension() : new byte[0];
        // Example: X=0 and payloadLength 160 give 12+160 = 172 bytes.
        int length = V_SN_bytes.length + TS_bytes.length + SSRC_bytes.length + X_bytes.length + payloadLength;
        byte[] data = new byte[length];
        int offset = 0;
        System.arraycopy(V_SN_bytes, 0, data, offset, V_SN_bytes.length);
        offset += V_SN_bytes.length;
        System.arraycopy(TS_bytes, 0, data, offset, TS_bytes.length);
        offset += TS_bytes.length;
        System.arraycopy(SSRC_bytes, 0, data, offset, SSRC_bytes.length);
        offset += SSRC_bytes.length;
        System.arraycopy(X_bytes, 0, data, offset, X_bytes.length);
        offset += X_bytes.length;
        // Only the first payloadLength bytes are copied, so payload may be longer than
        // payloadLength but not shorter.
        System.arraycopy(payload, 0, data, offset, this.payloadLength);
        return data;
    }


    /**
     * Returns the stored array itself; it is null after the buffer constructor and may be longer
     * than getPayloadLength after setPayload.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Keeps the caller's array rather than copying it, so later changes to pa show up in getData;
     * length, not pa.length, sets payloadLength, and exactly 512 is accepted.
     */
    public void setPayload(byte[] pa,
            int length)
            throws IllegalArgumentException {
        if (length > MAX_PAYLOAD_BUFFER_SIZE) {
            throw new IllegalArgumentException("Payload is too large Max Size is limited to " + MAX_PAYLOAD_BUFFER_SIZE);
        }
        this.payloadLength = length;
        payload = pa;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public String toString() {
        return this.rtpHeader.toString();
    }

    /**
     * After the array constructor this is the byte count from bufOffset to the payload; after the
     * buffer constructor it is the buffer position where the payload starts.
     */
    public int getHeaderLength() {
        return headerLength;
    }

    public byte[] getHeader() {
        return header;
    }

    /**
     * Returns the live header, so changes made through its setters affect later getData calls.
     */
    public RtpHeader getRtpHeader() {
        return rtpHeader;
    }

    /**
     * Replaces only the header; headerLength and the payload keep their parsed values.
     */
    public void setRtpHeader(RtpHeader rtpHeader) {
        this.rtpHeader = rtpHeader;
    }

    /**
     * RTP Header
     *
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |V=2|P|X|  CC   |M|     PT      |         SN                  |
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                           TS                                  |
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |             synchronization source (SSRC) identifier          |
     * +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
     *
     * VERSION  2 BITS
     * <p/>
     * PADDING BIT  1 BIT
     * <p/>
     * EXTENSION BIT  1 BIT
     * <p/>
     * CSRC COUNT  4 BITS
     * <p/>
     * MARKER BIT  1 BIT
     * <p/>
     * PAYLOAD TYPE  7 BITS
     * <p/>
     * SEQUENCE NUMBER  16 BITS
     * <p/>
     * TIMESTAMP FIELD  32 BITS
     * <p/>
     * SYCHRONIZATION SOURCE (SSRC) IDENTIFIER  32 BITS
     */


    public class RtpHeader implements Serializable {
        /**
         * As a non-static inner class, each header belongs to an RtpPacket instance. SN starts at
         * a random value from 0 to 999 until setSN or a parse overwrites it.
         */
        private int V = 0, P = 0, X = 0, CC = 0, M = 0, PT = 0, SN = (int) (1000 * Math.random());
        private long TS = 0, SSRC = 0;
        private short EL = 0;
        private byte[] extension = null;
        /**
         * Kept apart from extension.length; both constructors set it to the same size as the array
         * they allocate.
         */
        private int extensionLength = 0;

        public void setV(int V)
                throws IllegalArgumentException {
            // Each setter's bound pairs with the bit width its field takes in the first word and
            // with the mask the parse applies (0x03 for V here), so parsed values pass and getData
            // can OR them in unchanged.
            if (V < 0 || V > ByteUtils.getMaxIntValueForNumBits(2)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.V = V;
        }

        public int getV() {
            return V;
        }

        public void setP(int P)
                throws IllegalArgumentException {
            if (P < 0 || P > ByteUtils.getMaxIntValueForNumBits(1)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.P = P;
        }

        public int getP() {
            return P;
        }

        public void setX(int X)
                throws IllegalArgumentException {
            if (X < 0 || X > ByteUtils.getMaxIntValueForNumBits(1)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.X = X;
        }

        public int getX() {
            return X;
        }

        public void setExtension(byte[] b) {
            // Stores the reference without copying and without touching extensionLength or X;
            // getData writes this array only when X is 1.
            extension = b;
        }

        public byte[] getExtension() {
            return extension;
        }

        public void setExtensionLength(int length) {
            extensionLength = length;
        }

        public int getExtensionLength() {
            return extensionLength;
        }

        public void setCC(int CC)
                throws IllegalArgumentException {
            if (CC < 0 || CC > ByteUtils.getMaxIntValueForNumBits(4)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.CC = CC;
        }

        public int getCC() {
            return CC;
        }

        public void setM(int M)
                throws IllegalArgumentException {
            if (M < 0 || M > ByteUtils.getMaxIntValueForNumBits(1)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.M = M;
        }

        public int getM() {
            return M;
        }

        public void setPT(int PT)
                throws IllegalArgumentException {
            if (PT < 0 || PT > ByteUtils.getMaxIntValueForNumBits(7)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.PT = PT;
        }

        public int getPT() {
            return PT;
        }

        protected void setSN(int SN)
                throws IllegalArgumentException {
            // Protected, unlike the other setters, so only this package and subclasses can change
            // the sequence number; the 16-bit bound pairs with the 0xFFFF mask in the parse.
            if (SN < 0 || SN > ByteUtils.getMaxIntValueForNumBits(16)) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.SN = SN;
        }

        public int getSN() {
            return SN;
        }

        public void setTS(long timeStamp)
                throws IllegalArgumentException {
            // A long holds the full unsigned 32-bit range without going negative; getData narrows
            // it back with an int cast.
            if ((0 > timeStamp) || (timeStamp > (ByteUtils.getMaxLongValueForNumBits(32)))) {
                throw new IllegalArgumentException("Method parameter " + "value is out of range.");
            }
            this.TS = timeStamp;
        }

        public long getTS() {
            return TS;
        }

        public void setSSRC(long ssrc)
                throws IllegalArgumentException {
            if ((0 > ssrc) || (ssrc > (ByteUtils.getMaxLongValueForNumBits(32)))) {
                // Unlike the other setters, this message includes the rejected value.
                throw new IllegalArgumentException("Method parameter " + "value is out of range." + ssrc);
            }
            this.SSRC = ssrc;
        }

        public long getSSRC() {
            return SSRC;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            // Lists version, extension bit, marker, payload type, sequence number, timestamp and
            // SSRC, and leaves out P and CC.
            sb.append("<rtp-header").append("\nversion = \"" + this.V + "\"").append("\nheaderExtension \"" + this.X + "\"").append("\nmarker = \"" + this.M + "\"").append("\npayloadType =\"" + this.PT + "\"").append("\nSequenceNumber =\"" + this.SN + "\"").append("\nimeStamp = \"" + this.TS + "\"").append("\nSSRC= \"" + this.SSRC + "\"").append("\n/>");
            return sb.toString();
        }
    }
}
