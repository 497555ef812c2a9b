/*
 * Stand-in for the entity store's LightByteArrayOutputStream, which can't be had here: a plain
 * byte-array output stream.
 */
package jetbrains.exodus.util;

import java.io.ByteArrayOutputStream;

public class LightByteArrayOutputStream extends ByteArrayOutputStream {
}
