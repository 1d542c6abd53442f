/*
 * Handshake body made of a token followed by a device id, each written as a length-prefixed UTF-8
 * string through ProtocolUtil; readFrom and writeTo must keep that order.
 */
package mk.mkimlibrary.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mk.mkimlibrary.protocol.Codec;
import mk.mkimlibrary.protocol.ProtocolException;
import mk.mkimlibrary.protocol.ProtocolUtil;

public class Handshake implements Codec {

    public String token;

    public String deviceId;

    public Handshake() {
    }

    public Handshake(String token, String deviceID) {
        this.token = token;
        this.deviceId = deviceID;
    }


    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {
        this.token = ProtocolUtil.readShortString(dataInputStream);
        this.deviceId = ProtocolUtil.readShortString(dataInputStream);
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException, ProtocolException {
        ProtocolUtil.writeShortString(dataOutputStream, this.token);
        ProtocolUtil.writeShortString(dataOutputStream, this.deviceId);
    }

    /**
     * Each field costs 2 prefix bytes plus its encoded length, so token "abc" with a null device
     * id gives 5 + 2 = 7.
     */
    @Override
    public int sizeInBytes() {
        return ProtocolUtil.shortStringLength(this.token)
                + ProtocolUtil.shortStringLength(this.deviceId);
    }
}
