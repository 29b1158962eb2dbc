/*
 * Encodes bytes to standard Base64 and decodes Base64 back, using two lookup tables built once in
 * the static block. encode always pads with '=' to a multiple of four characters. decode first
 * strips spaces, tabs and line breaks. It returns null instead of throwing when the length, a
 * character or the padding is invalid.
 */
package app.util;

public class Base64Util {
    // Mapping table from 6-bit nibbles to Base64 characters.
    public static final char[] ENCODE_TABLE;

    // Mapping table from Base64 characters to 6-bit nibbles.
    public static final byte[] DECODE_TABLE;


    static {

        // Indexed by character code. Every entry stays -1 except the 64 alphabet characters, so
        // '=' also reads as invalid here and padding is checked separately.
        DECODE_TABLE = new byte[255];
        for (int i = 0; i < DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = (byte)-1; // Fill with invalid values

        // 'A'-'Z' map to 0-25, 'a'-'z' to 26-51 and '0'-'9' to 52-61; for example, 'c' becomes 28.
        for (int i = 'Z'; i >= 'A'; i--)
            DECODE_TABLE[i] = (byte)(i - ('A' - 0));
        for (int i = 'z'; i >= 'a'; i--)
            DECODE_TABLE[i] = (byte)(i - ('a' - 26));
        for (int i = '9'; i >= '0'; i--)
            DECODE_TABLE[i] = (byte)(i - ('0' - 52));
        DECODE_TABLE['+'] = (byte)0x3E;
        DECODE_TABLE['/'] = (byte)0x3F;

        ENCODE_TABLE = new char[64];

        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++)
            ENCODE_TABLE[i++] = c;
        for (char c = 'a'; c <= 'z'; c++)
            ENCODE_TABLE[i++] = c;
        for (char c = '0'; c <= '9'; c++)
            ENCODE_TABLE[i++] = c;
        ENCODE_TABLE[i++] = '+';
        ENCODE_TABLE[i]   = '/';
    }

    /**
     * 把字节编码为标准Base64字符串，末尾按需补'='
     * @param data 字节
     * @return Base64字符串
     */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            sb.append(ENCODE_TABLE[b0 >> 2]);
            sb.append(ENCODE_TABLE[(b0 & 0x3) << 4 | b1 >> 4]);
            // Missing bytes are read as zero and their characters become '=': {0x4D} gives "TQ==".
            sb.append(i + 1 < data.length ? ENCODE_TABLE[(b1 & 0xf) << 2 | b2 >> 6] : '=');
            sb.append(i + 2 < data.length ? ENCODE_TABLE[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }

    /**
     * 解码Base64字符串，格式不合法时返回null
     * @param data Base64字符串
     * @return 解码后的字节
     */
    public static byte[] decode(String data) {
        if (data == null)
            return null;

        char[] encoded = data.toCharArray();

        // Whitespace is squeezed out in place, so only the first len characters of encoded are
        // read after this.
        int len = removeWhitespace(encoded);

        if (len % 4 != 0)
            return null;

        int evenfours = len / 4;
        if (evenfours == 0) {
            return new byte[0];
        }

        int outLen = evenfours * 3;
        byte[] plain = new byte[outLen];

        int i = 0;
        int data_index = 0;
        int plain_index = 0;
        // Every group but the last is decoded here; the last group may hold padding and is handled
        // below.
        while (i < evenfours-1) {
            if(!isBase64Char(encoded[data_index])){
                return null;
            }
            byte b0 = DECODE_TABLE[encoded[data_index++]];
            if(!isBase64Char(encoded[data_index])){
                return null;
            }
            byte b1 = DECODE_TABLE[encoded[data_index++]];
            if(!isBase64Char(encoded[data_index])){
                return null;
            }
            byte b2 = DECODE_TABLE[encoded[data_index++]];
            if(!isBase64Char(encoded[data_index])){
                return null;
            }
            byte b3 = DECODE_TABLE[encoded[data_index++]];

            // Four 6-bit values are packed into three bytes: 'T','W','F','u' (19, 22, 5, 46) give
            // 'M','a','n'.
            plain[plain_index++] = (byte)((b0 << 2) | (b1 >> 4));
            plain[plain_index++] = (byte)((b1 & 0xf) << 4 | (b2 >> 2 & 0xf));
            plain[plain_index++] = (byte)(b3 | (b2 << 6));

            ++i;
        }

        char  char1,  char2,  char3,  char4;
        byte byte2, byte3;

        char1 = encoded[data_index++];
        if(!isBase64Char(char1)){
            return null;
        }

        char2 = encoded[data_index++];
        if(!isBase64Char(char2)){
            return null;
        }

        byte b0 = DECODE_TABLE[char1];
        byte b1 = DECODE_TABLE[char2];
        char3 = encoded[data_index++];
        char4 = encoded[data_index++];

        // Padding is accepted only in the final group and only as "==" or a single trailing "=";
        // any other mix returns null.
        if (isBase64Char(char3) && isBase64Char(char4)) {
            byte2 = DECODE_TABLE[char3];
            byte3 = DECODE_TABLE[char4];

            plain[plain_index++] = (byte)((b0 << 2) | (b1 >> 4));
            plain[plain_index++] = (byte)((b1 & 0xf) << 4 | (byte2 >> 2 & 0xf));
            plain[plain_index++] = (byte)(byte3 | (byte2 << 6));

        } else if (isPadding( char3) && isPadding(char4)) {
            // With "==" the group holds one byte, so the low 4 bits of the second character must
            // be zero: "TQ==" gives 'M', while "TR==" returns null.
            if ((b1 & 0xf) != 0) {
                return null;
            }

            // i now equals evenfours - 1, the number of full groups already written. So
            // plain_index is i*3, and the result is trimmed to those bytes plus one.
            byte[] tmp = new byte[i*3 + 1];
            System.arraycopy(plain, 0, tmp, 0, i*3);

            tmp[plain_index] = (byte)((b0 << 2) | (b1 >> 4));
            return tmp;
        } else if (!isPadding(char3) && isPadding(char4)) {
            byte2 = DECODE_TABLE[char3];
            // With one '=' the group holds two bytes, and the low 2 bits of the third character
            // must be zero: "TWE=" decodes to 'M','a'.
            if ((byte2 & 0x3) != 0) {
                return null;
            }

            byte[] tmp = new byte[i*3 + 2];
            System.arraycopy(plain, 0, tmp, 0, i*3);

            tmp[plain_index++] = (byte)((b0 << 2) | (b1 >> 4));
            tmp[plain_index]   = (byte)((b1 & 0xf) << 4 | (byte2 >> 2 & 0xf));
            return tmp;
        } else {
            return null;
        }

        return plain;
    }

    public static boolean isWhitespace(char octect) {
        return octect == ' ' || octect == '\r' || octect == '\n' || octect == '\t';
    }

    public static boolean isPadding(char octect) {
        return octect == '=';
    }

    public static boolean isBase64Char(char octect) {
        return DECODE_TABLE[octect]==-1 ? false:true;
    }

    /**
     * @param   chars   The base64 chars to strip whitespace from
     * @return  The number of non-whitespace characters in the array
     */
    public static int removeWhitespace(char[] chars) {
        if (chars == null)
            return 0;

        int i = 0;
        // Non-whitespace characters are shifted left over the removed ones; the tail past the
        // returned count is left unchanged.
        for (int j = 0; j < chars.length; j++)
            if (!isWhitespace(chars[j]))
                chars[i++] = chars[j];

        return i;
    }
}
