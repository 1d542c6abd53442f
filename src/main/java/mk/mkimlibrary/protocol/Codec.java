/*
 * Contract for binary wire bodies; sizeInBytes must equal the number of bytes writeTo emits,
 * because Packet derives its size prefix from it.
 */
package mk.mkimlibrary.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface Codec extends Serializable {
    public void readFrom(DataInputStream dataInputStream) throws IOException;

    public void writeTo(DataOutputStream dataOutputStream)
            throws IOException, ProtocolException;

    public int sizeInBytes();

}
