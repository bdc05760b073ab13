/*
 * Packs a byte array into a text string and back again. compress writes the array length as a
 * 4-byte int followed by the bytes, deflates them at best compression and Base64-encodes the
 * result. decompressToBytes undoes these layers in reverse order. Both methods return null for
 * null input or on any exception.
 */
package net.elsaza.pipes.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

public abstract class ArrayCompressor {
    public static byte[] decompressToBytes(String string) {
        if (string == null)
            return null;

        try (StringReader reader = new StringReader(string);
             InputStream is = BaseEncoding.base64().decodingStream(reader);
             InflaterInputStream iis = new InflaterInputStream(is);
             DataInputStream dis = new DataInputStream(iis)) {
            // The length prefix sizes the buffer so that exactly that many bytes are read; a
            // truncated stream throws and yields null.
            byte[] data = new byte[dis.readInt()];
            ByteStreams.readFully(dis, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static String compress(byte[] data) {
        if (data == null)
            return null;

        // A stream given its own Deflater does not end it on close, so it is ended here.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (StringWriter writer = new StringWriter();
             OutputStream os = BaseEncoding.base64().encodingStream(writer);
             DeflaterOutputStream dos = new DeflaterOutputStream(os, deflater);
             DataOutputStream dataOut = new DataOutputStream(dos)) {
            dataOut.writeInt(data.length);
            dataOut.write(data);
            dataOut.flush();
            // finish writes the remaining deflated data and trailer. Closing then passes down to
            // the Base64 stream so it emits its final characters before the writer's text is read.
            dos.finish();
            dos.close();
            return writer.toString();
        } catch (Exception e) {
            return null;
        } finally {
            deflater.end();
        }
    }
}
