/*
 * Thin subclass of ByteReaderUtil whose methods forward to inherited reads: readHex reads
 * byte-size-prefixed hex, every readShort variant calls readShort, and both array variants read a
 * byte-size-prefixed short array.
 */
package jalvelix;

import rogo.iot.module.utils.ByteReaderUtil;

public class AttributeReader extends ByteReaderUtil {
    public String readHex(){
        return this.readHexWithByteSize();
    }
    public int readShortB(){
        return this.readShort();
    }
    public int readShortC(){
        return this.readShort();
    }
    public int readShortD(){
        return this.readShort();
    }
    public int[] readShortArray(){
        return this.readShortsWithByteSize();
    }
    public int[] readShortArrayB(){
        return this.readShortsWithByteSize();
    }
}
