/*
 * Rebuilds a Struct tree from bytes in the layout BeanEncoder writes. readStruct first loads the
 * type table that maps small indices back to struct type codes, then readNode consumes head bytes
 * in a loop: 0 starts a scalar field, 1 a struct and 2 closes it, 5 or 4 opens a list of chained
 * structs, and 8 or 10 close one. readNode recurses through readStructBody for each struct's
 * content. The counters level and depth, together with current, are shared across these calls to
 * decide when a loop ends and which struct was completed last; they persist on the instance
 * between parses.
 */
package com.uc.base.data.core;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class BeanParser {

    private final String TAG = "BeanParser";
    /**
     * Index-to-type-code array built by readTypeTable; readTypeId looks struct headers up here.
     */
    private int[] typeTable = null;
    /**
     * Bytes per struct type index, 1 to 4, chosen from the table's count.
     */
    private byte indexWidth = 0;

    /**
     * List nesting: incremented on 5 or 4 and decremented on 8; a list case that brings it back to
     * 0 ends the enclosing loop.
     */
    private int depth = 0;
    /**
     * Struct nesting: incremented when a struct header is read and decremented on 2 or 10;
     * returning to 0 after the top-level struct stops the outer loop.
     */
    private int level = 0;

    /**
     * Most recently completed struct: set to the struct just closed on 2 and 10, and to the list's
     * last element on 8. parse returns it and also passes it to readStruct as the parent, so a
     * second parse on one instance attaches its result to the previous one.
     */
    private Struct current = null;

    /**
     * Returns the last completed struct, or null if reading throws, as on truncated input or an
     * index outside the type table; both streams are closed either way.
     */
    public Struct parse(byte[] buffer) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);

        try {
            readStruct(dis, current);
        } catch (Exception e) {
            Log.e(TAG, "parseFrom exception", e);
            return (null);
        } finally {

            try {
                if (bais != null)
                    bais.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return (current);
    }

    /**
     * Same as parse over a stream the caller supplies; the stream is left open for the caller to
     * close.
     */
    protected Struct parseStream(InputStream is) {

        try {
            DataInputStream dis = new DataInputStream(is);
            readStruct(dis, current);
        } catch (Exception e) {
            Log.e(TAG, "parseFrom exception", e);
            return (null);
        }

        return (current);
    }

    /**
     * pn's repeated flag decides whether readValue expects a 16-bit id before the value; a null pn
     * throws, and parse then returns null.
     */
    private void readField(int type, DataInputStream dis, Struct pn) throws Exception {
        pn.setField(readValue(type, dis, pn.isRepeated()));
    }

    /**
     * Reads the table buildTypeTable wrote: an int count, then for each entry a 4-byte type code
     * and an index whose width follows from the count by the encoder's thresholds. Example: a
     * count of 3 selects 1-byte indices, so each entry is 5 bytes.
     */
    private void readTypeTable(DataInputStream dis) throws Exception {
        int count = dis.readInt();
        if (count < 0) {
            throw new IOException("Invalid type table size: " + count);
        }
        // Entries are collected and then placed by index, since they arrive in the encoder's map
        // order rather than index order; an index not below count throws.
        ArrayList<int[]> entries = new ArrayList<int[]>();
        if (count <= 0x100) {
            indexWidth = 1;
            for (int i = 0; i < count; i++) {
                int type_id = dis.readInt();
                int idx = (int) ((0x00 << 0) & 0xFFFFFF00
                        | (dis.read() << 0) & 0x000000FF);
                entries.add(new int[]{idx, type_id});
            }
        } else if (count <= 0xFFFF) {
            indexWidth = 2;
            for (int i = 0; i < count; i++) {
                int type_id = dis.readInt();
                int idx = (int) ((0x00 << 8) & 0xFFFFFF00
                        | (dis.read() << 8) & 0x0000FF00
                        | (dis.read() << 0) & 0x000000FF);
                entries.add(new int[]{idx, type_id});
            }
        } else if (count <= 0x1000000) {
            indexWidth = 3;
            for (int i = 0; i < count; i++) {
                int type_id = dis.readInt();
                int idx = (int) ((0x00 << 16) & 0xFFFFFF00
                        | (dis.read() << 16) & 0x00FF0000
                        | (dis.read() << 8) & 0x0000FF00
                        | (dis.read() << 0) & 0x000000FF);
                entries.add(new int[]{idx, type_id});
            }
        } else {
            indexWidth = 4;
            for (int i = 0; i < count; i++) {
                int type_id = dis.readInt();
                int idx = dis.readInt();
                entries.add(new int[]{idx, type_id});
            }
        }
        typeTable = new int[count];
        for (int[] entry : entries) {
            typeTable[entry[0]] = entry[1];
        }
    }

    /**
     * Reads exactly size bytes in chunks of at most 8192, so the buffer grows only as data arrives
     * instead of being sized from the declared length. Throws EOFException if the stream ends
     * early and IOException on a negative size.
     */
    private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid length: " + size);
        }
        byte[] buf = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = size;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * The first head byte is read here and handed to readNode with read_head_flag set, so the loop
     * uses it instead of reading another; it is 1 for a plain struct and 5 for a chain frame.
     */
    public void readStruct(DataInputStream dis, Struct pn) throws Exception {
        readTypeTable(dis);
        byte head_byte = dis.readByte();
        readNode(dis, pn, false, true, head_byte);
    }

    /**
     * Reads a struct's content after its header until the closing 2 or 10; returns 0x08 only when
     * it ended on 10.
     */
    public byte readStructBody(DataInputStream dis, Struct pn, boolean bRepeated) throws Exception {
        return readNode(dis, pn, bRepeated, false, (byte) 0x00);
    }

    /**
     * With bRepeated true the loop reads a list of sibling structs, each parented to the one
     * before; otherwise it reads fields and nested structs into pn. read_head_flag means head_byte
     * already holds the next tag, both for the first tag and for the synthetic 8 set up below.
     */
    public byte readNode(DataInputStream dis, Struct pn, boolean bRepeated, boolean read_head_flag, byte head_byte)
            throws Exception {
        byte callback = 0;
        boolean bList = false;
        Struct s = null;
        ArrayList<Struct> list = null;
        boolean done = false;
        while (!done) {
            if (!read_head_flag) {
                head_byte = dis.readByte();
            }
            read_head_flag = false;
            switch (head_byte) {
                // 10 ends the chain's last struct and the frame together, since the encoder writes
                // no 2 before it; the 0x08 return makes the list loop above act as if an 8
                // followed.
                case 10:
                    level--;
                    current = pn;
                    done = true;
                    callback = 0x08;
                    break;
                // Closes a list; the case 5/4 caller then merges current into its pn.
                case 8:
                    depth--;
                    // An empty list leaves nothing to merge.
                    current = list == null ? null : list.get(list.size() - 1);
                    done = true;
                    break;
                case 1:

                    if (bRepeated) {
                        if (list == null)
                            list = new ArrayList<Struct>();

                        // In a list each header is read with its id, and every struct after the
                        // first gets the previous one as parent, rebuilding the root-to-leaf chain
                        // the encoder flattened.
                        s = readStructHeader(dis, false);
                        level++;

                        byte state = readStructBody(dis, s, false);
                        // 0x08 means the body consumed the frame's 10, so a synthetic 8 is queued
                        // to close the list on the next pass without reading.
                        if (state == 0x08) {
                            read_head_flag = true;
                            head_byte = 0x08;
                        } else {
                            read_head_flag = false;
                        }

                        if (!list.isEmpty()) {
                            s.setParent(list.get(list.size() - 1));
                        }
                        list.add(s);
                    } else {
                        // Outside a list a nested struct is read with an id unless pn is repeated,
                        // and it is attached to pn before its body is filled.
                        Struct sn = readStructHeader(dis, pn == null ? false : pn.isRepeated());
                        if (pn != null)
                            pn.setField(sn);
                        level++;
                        byte state = readStructBody(dis, sn, false);
                        if (state == 0x08) {
                            read_head_flag = true;
                            head_byte = 0x08;
                        }
                        // level returns to 0 only when the outermost struct has closed; inside a
                        // body the parent's remaining fields still follow.
                        if (level == 0)
                            done = true;
                    }
                    break;
                // 5 falls through to 4 with bList set: the encoder writes the chain's root with no
                // opening 1, so the recursive call is told a 1 was already read, while 4 reads its
                // first tag from the stream. Example 5 [R] 2 1 [M] 2 1 [L] 10: the inner loop
                // reads R, M and L, L's body consumes 10, the synthetic 8 ends the list and
                // current becomes L.
                case 5:
                    bList = true;
                case 4:
                    depth++;

                    byte state = readNode(dis, pn, true, bList, bList ? (byte) 0x01 : (byte) 0x00);
                    if (state == 0x08) {
                        read_head_flag = true;
                        head_byte = 0x08;
                    }

                    // The last chain struct is merged into pn; with no pn, as at top level,
                    // current is simply what parse returns.
                    if (pn != null && current != null)
                        pn.merge(current);
                    if (depth == 0)
                        done = true;
                    break;
                case 2:
                    level--;
                    current = pn;
                    done = true;
                    break;
                // Field marker: the next byte is the scalar type code written by writeHeader.
                case 0:
                    readField(dis.read(), dis, pn);
                    break;
            }
        }
        return callback;
    }

    /**
     * Codes 1 to 5 share the int reader and 9 and 10 the long reader, and the Field keeps the
     * received code; any other code yields null after the id has been read.
     */
    private Field readValue(int type, DataInputStream dis, boolean bRepeated) throws Exception {
        int id = 0;
        if (!bRepeated) {
            id = dis.readShort();
        }
        Field val = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                val = readIntField(id, type, dis);
                break;

            case 9:
            case 10:
                val = readLongField(id, type, dis);
                break;

            case 11:
                val = readBooleanField(id, type, dis);
                break;

            case 12:

                val = readStringField(id, type, dis);
                break;

            case 13:
                val = readBytesField(id, type, dis);
                break;

            case 14:
                val = readDoubleField(id, type, dis);
                break;

            case 15:
                val = readFloatField(id, type, dis);
                break;

            case 16:
                val = readShortField(id, type, dis);
                break;

            case 17:

                val = readByteField(id, type, dis);
                break;
        }
        return val;
    }

    private Field readLongField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        long v = dis.readLong();
        return new Field(id, descriptor, 1, type, Long.valueOf(v));
    }

    private Field readBooleanField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        boolean v = dis.readBoolean();
        return new Field(id, descriptor, 1, type, Boolean.valueOf(v));
    }

    private Field readIntField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        int v = dis.readInt();
        return new Field(id, descriptor, 1, type, Integer.valueOf(v));
    }

    private Field readBytesField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        int size = dis.readInt();
        byte[] v = null;
        // A zero size is followed by a marker int: 1 gives an empty array and anything else null,
        // matching encodeBytes.
        if (size == 0) {
            int lengthState;
            if (((lengthState = dis.readInt()) == 0) || (lengthState != 1)) {
                v = null;
            } else {
                v = new byte[0];
            }
        } else {
            v = readBytes(dis, size);
        }
        ByteString bytestring = ByteString.newFrom(v);
        return new Field(id, descriptor, 1, type, bytestring);
    }

    private Field readStringField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        // The length counts chars of two bytes each; a zero length is followed by the same
        // null/empty marker as in readBytesField, here as a short.
        short length = dis.readShort();
        char[] c = null;
        if (length != 0) {
            c = new char[length];
            byte[] bytes = new byte[length * 2];
            dis.readFully(bytes, 0, bytes.length);
            for (int i = 0; i < length; i++) {
                // Each char is two bytes, high first; masking the low byte with 0x00FF stops its
                // sign extension from overwriting the high byte. Example: bytes 0x12 and 0x9A give
                // 0x129A rather than a sign-extended value.
                c[i] = (char) ((0x00 << 8) & 0xFF00 | (bytes[i * 2] << 8) & 0xFF00 | (bytes[i * 2 + 1] << 0) & 0x00FF);
            }
        } else {
            short lengthState;
            if (((lengthState = dis.readShort()) == 0) || (lengthState != 1)) {
                c = null;
            } else {
                c = new char[0];
            }
        }
        String v = null;
        if (c != null)
            v = new String(c);
        return new Field(id, descriptor, 1, type, v);
    }

    private Field readDoubleField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        double v = dis.readDouble();
        return new Field(id, descriptor, 1, type, Double.valueOf(v));
    }

    private Field readFloatField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        float v = dis.readFloat();
        return new Field(id, descriptor, 1, type, Float.valueOf(v));
    }

    private Field readShortField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        short v = dis.readShort();
        return new Field(id, descriptor, 1, type, Short.valueOf(v));
    }

    private Field readByteField(int id, int type, DataInputStream dis) throws Exception {
        byte[] descriptor = readByteArray(dis);
        byte v = dis.readByte();
        return new Field(id, descriptor, 1, type, new Byte(v));
    }

    /**
     * Reads an index of indexWidth bytes, high byte first, and maps it through typeTable back to
     * the struct's type code.
     */
    private int readTypeId(DataInputStream dis) throws Exception {
        int idx = 0;
        switch (indexWidth) {
            case 1:
                idx = dis.read();
                break;
            case 2:
                idx = (dis.read() << 8) & 0x0000FF00 | (dis.read() << 0) & 0x000000FF;
                break;
            case 3:
                idx = (dis.read() << 16) & 0x00FF0000 | (dis.read() << 8) & 0x0000FF00 | (dis.read() << 0)
                        & 0x000000FF;
                break;
            case 4:
                idx = dis.readInt();
                break;
            default:
                break;

        }
        return typeTable[idx];
    }

    /**
     * Reads in the order writeTypeHeader and encodeStruct wrote: the type index, the id unless
     * repeated, then for type 0x33 an int size passed to the Struct.
     */
    private Struct readStructHeader(DataInputStream dis, boolean bRepeated) throws Exception {
        int nType = readTypeId(dis);
        int id = 0;
        if (!bRepeated) {
            id = dis.readShort();
        }
        byte[] descriptor = readByteArray(dis);
        Struct ret = null;
        if (nType == 0x33) {
            ret = new Struct(id, descriptor, 3, nType, dis.readInt());
        } else {
            ret = new Struct(id, descriptor, 1, nType);
        }
        return ret;
    }

    // Descriptors are not present in the stream.
    private byte[] readByteArray(DataInputStream dis) throws Exception {
        return null;

    }
}
