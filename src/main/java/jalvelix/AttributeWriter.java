/*
 * Fluent subclass of ByteBuilderUtil in which each write method forwards to an inherited add call
 * and returns this, so calls chain and bytes land in call order.
 */
package jalvelix;

import rogo.iot.module.utils.ByteBuilderUtil;

public class AttributeWriter extends ByteBuilderUtil {
    /**
     * len is passed unchanged to the ByteBuilderUtil constructor.
     */
    public AttributeWriter(int len){
        super(len);
    }
    public AttributeWriter writeHex(String hex){
        // The false flag is forwarded unchanged to addHexWithByteSize.
        this.addHexWithByteSize(hex, false);
        return this;
    }
    public AttributeWriter writeShort(int v){
        this.addShort(v);
        return this;
    }
    public AttributeWriter writeShortB(int v){
        this.addShort(v);
        return this;
    }
    public AttributeWriter writeShortC(int v){
        this.addShort(v);
        return this;
    }
    public AttributeWriter writeShortArray(int[] arr){
        this.addShortArrayByteSize(arr);
        return this;
    }
}
