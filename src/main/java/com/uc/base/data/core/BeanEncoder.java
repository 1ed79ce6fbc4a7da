/*
 * Serializes a Struct tree into a byte array in a tagged binary layout. Each scalar field is
 * written as a 0 marker, a type code, a 16-bit id (left out inside repeated structs) and the
 * value. Each nested struct is framed by 1 and 2 bytes around a type-table index, its id and its
 * fields. encode chooses the framing: a struct with an unbuilt parent chain is written as a 5 ...
 * 10 run from the root down to the struct itself, and any other struct as one framed struct.
 * encodeStruct, encodeStructTree and encodeField recurse into each other to walk the tree, while
 * writeTypeHeader fills typeIndex as struct types are first seen; only after the body is complete
 * is that map turned into a table by buildTypeTable and handed to toByteArray.
 */
package com.uc.base.data.core;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

class BeanEncoder {

    /**
     * Maps each struct type code to a small index in first-seen order; writeTypeHeader fills it
     * and buildTypeTable serializes it. Entries are never removed, so repeated encode calls on one
     * instance keep earlier types and their indices in later tables.
     */
    private HashMap<Integer, Integer> typeIndex = new HashMap();
    /**
     * Next index to hand out; it always equals typeIndex.size() because it only grows when a new
     * key is put.
     */
    private int nextTypeIndex = 0;

    /**
     * Returns the body plus type table through toByteArray, or null if any step throws; the
     * exception is logged and the stream closed either way. Parent-build flags set during the
     * chain walk stay set even when encoding fails.
     */
    public byte[] encode(Struct pStruct) {

        QuakeDataOutputStream qdos = new QuakeDataOutputStream();
        try {
            // Collect the chain from pStruct up to the root; the stack pops the root first, so the
            // root is written first. Marking every node as parent-built makes the later
            // encodeStructTree calls on these nodes write their own fields instead of walking the
            // chain again.
            Stack<Struct> stack = null;
            if (pStruct.getParent() != null && !pStruct.isParentBuild()) {
                Struct mStruct = pStruct;
                stack = new Stack();
                do {
                    mStruct.setParentBuild(true);
                    stack.push(mStruct);
                } while ((mStruct = mStruct.getParent()) != null);
            }
            if (stack != null) {
                if (stack.size() == 1) {
                    qdos.writeByte(5);
                    Struct node = stack.pop();
                    encodeStruct(node.getId(), node.getDescriptor(), node, qdos, (byte) 3, pStruct.isRepeated());
                    qdos.writeByte(10);
                } else if (stack.size() > 1) {
                    // Chain frame: 5, the root via listType 1 (no opening 1, closing 2), each
                    // middle node as a full 1...2 struct, pStruct via listType 2 (opening 1, no
                    // closing 2), then 10. Example with root R, middle M, leaf L: 5 [R header,
                    // fields] 2 1 [M] 2 1 [L] 10. BeanParser treats the first node after 5 as if a
                    // 1 were read, and its 10 ends both L and the list.
                    qdos.writeByte(5);
                    Struct node = stack.pop();
                    // The root and the last node use pStruct's repeated flag to decide whether
                    // their id is written; middle nodes below always get their id.
                    encodeStruct(node.getId(), node.getDescriptor(), node, qdos, (byte) 1, pStruct.isRepeated());
                    while (stack.size() > 1) {
                        Struct eNode = stack.pop();
                        encodeNested(eNode.getId(), eNode.getDescriptor(), eNode, qdos, false);
                    }
                    Struct eNode = stack.pop();
                    encodeStruct(eNode.getId(), eNode.getDescriptor(), eNode, qdos, (byte) 2, pStruct.isRepeated());
                    qdos.writeByte(10);
                }
            } else {
                // No pending chain: pStruct is written as a single 1...2 framed struct with its
                // id.
                encodeNested(pStruct.getId(), pStruct.getDescriptor(), pStruct, qdos, false);
            }

            // The type table can only be built now, after every writeTypeHeader call has
            // registered its type.
            return qdos.toByteArray(buildTypeTable());
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            try {
                if (qdos != null) qdos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Serializes typeIndex as a 4-byte big-endian count followed by one entry per type: the 4-byte
     * type code, then its index in the narrowest width that holds every index. Entries follow
     * HashMap iteration order, which works because each entry carries its own index. Example: 3
     * types give width 1 and 4 + 3 * 5 = 19 bytes.
     */
    private byte[] buildTypeTable() {
        int size = typeIndex.size();
        byte[] typeTable = null;
        byte bCount = 4;
        // Indices run 0..size-1, so 256 entries still fit in one byte (largest index 255);
        // readTypeTable picks the width from the count with the same thresholds, so both must
        // change together.
        if (size <= 0x100) {

            typeTable = new byte[size * (4 + 1) + 4];
            bCount = 1;
        } else if (size <= 0xFFFF) {

            typeTable = new byte[size * (4 + 2) + 4];
            bCount = 2;
        } else if (size <= 0x1000000) {

            typeTable = new byte[size * (4 + 3) + 4];
            bCount = 3;
        } else {

            typeTable = new byte[size * (4 + 4) + 4];
            bCount = 4;
        }
        // Entries start right after the 4-byte count.
        int offset = 4;
        typeTable[0] = (byte) ((size >>> 24) & 0xFF);
        typeTable[1] = (byte) ((size >>> 16) & 0xFF);
        typeTable[2] = (byte) ((size >>> 8) & 0xFF);
        typeTable[3] = (byte) ((size >>> 0) & 0xFF);

        Set<Map.Entry<Integer, Integer>> entry = typeIndex.entrySet();
        switch (bCount) {
            case 1:

                for (Map.Entry<Integer, Integer> kv : entry) {
                    int k = kv.getKey();
                    int v = kv.getValue();
                    typeTable[offset + 0] = (byte) ((k >>> 24) & 0xFF);
                    typeTable[offset + 1] = (byte) ((k >>> 16) & 0xFF);
                    typeTable[offset + 2] = (byte) ((k >>> 8) & 0xFF);
                    typeTable[offset + 3] = (byte) ((k >>> 0) & 0xFF);
                    // Only the low byte of the index is kept; width 1 means every index is below
                    // 256.
                    typeTable[offset + 4] = (byte) ((v >>> 0) & 0xFF);
                    offset += 5;
                }
                break;
            case 2:

                for (Map.Entry<Integer, Integer> kv : entry) {
                    int k = kv.getKey();
                    int v = kv.getValue();
                    typeTable[offset + 0] = (byte) ((k >>> 24) & 0xFF);
                    typeTable[offset + 1] = (byte) ((k >>> 16) & 0xFF);
                    typeTable[offset + 2] = (byte) ((k >>> 8) & 0xFF);
                    typeTable[offset + 3] = (byte) ((k >>> 0) & 0xFF);
                    // Two-byte index, high byte first, matching readTypeTable's width-2 read.
                    typeTable[offset + 4] = (byte) ((v >>> 8) & 0xFF);
                    typeTable[offset + 5] = (byte) ((v >>> 0) & 0xFF);
                    offset += 6;
                }
                break;
            case 3:

                for (Map.Entry<Integer, Integer> kv : entry) {
                    int k = kv.getKey();
                    int v = kv.getValue();
                    typeTable[offset + 0] = (byte) ((k >>> 24) & 0xFF);
                    typeTable[offset + 1] = (byte) ((k >>> 16) & 0xFF);
                    typeTable[offset + 2] = (byte) ((k >>> 8) & 0xFF);
                    typeTable[offset + 3] = (byte) ((k >>> 0) & 0xFF);
                    typeTable[offset + 4] = (byte) ((v >>> 16) & 0xFF);
                    typeTable[offset + 5] = (byte) ((v >>> 8) & 0xFF);
                    typeTable[offset + 6] = (byte) ((v >>> 0) & 0xFF);
                    offset += 7;
                }
                break;
            case 4:

                for (Map.Entry<Integer, Integer> kv : entry) {
                    int k = kv.getKey();
                    int v = kv.getValue();
                    typeTable[offset + 0] = (byte) ((k >>> 24) & 0xFF);
                    typeTable[offset + 1] = (byte) ((k >>> 16) & 0xFF);
                    typeTable[offset + 2] = (byte) ((k >>> 8) & 0xFF);
                    typeTable[offset + 3] = (byte) ((k >>> 0) & 0xFF);
                    typeTable[offset + 4] = (byte) ((v >>> 24) & 0xFF);
                    typeTable[offset + 5] = (byte) ((v >>> 16) & 0xFF);
                    typeTable[offset + 6] = (byte) ((v >>> 8) & 0xFF);
                    typeTable[offset + 7] = (byte) ((v >>> 0) & 0xFF);
                    offset += 8;
                }
                break;

            default:
                break;
        }
        return typeTable;
    }

    /**
     * Writes a struct's content: the same 5...10 chain frame as encode if it still has an unbuilt
     * parent chain, otherwise each of its fields in index order. It is called from encodeStruct
     * after the header, so a nested struct with a pending chain emits a whole chain frame inside
     * its parent's frame.
     */
    private void encodeStructTree(QuakeDataOutputStream qdos, Struct pStruct) throws Exception {
        Stack<Struct> stack = null;
        if (pStruct.getParent() != null && !pStruct.isParentBuild()) {
            Struct mStruct = pStruct;
            stack = new Stack();
            do {
                mStruct.setParentBuild(true);
                stack.push(mStruct);
            } while ((mStruct = mStruct.getParent()) != null);
        }
        if (stack != null) {
            if (stack.size() == 1) {
                qdos.writeByte(5);
                Struct node = stack.pop();
                encodeStruct(node.getId(), node.getDescriptor(), node, qdos, (byte) 3, pStruct.isRepeated());
                qdos.writeByte(10);
            } else if (stack.size() > 1) {
                qdos.writeByte(5);
                Struct node = stack.pop();
                encodeStruct(node.getId(), node.getDescriptor(), node, qdos, (byte) 1, pStruct.isRepeated());
                while (stack.size() > 1) {
                    Struct eNode = stack.pop();
                    encodeNested(eNode.getId(), eNode.getDescriptor(), eNode, qdos, false);
                }
                Struct eNode = stack.pop();
                encodeStruct(eNode.getId(), eNode.getDescriptor(), eNode, qdos, (byte) 2, pStruct.isRepeated());
                qdos.writeByte(10);
            }
        } else {
            int count = pStruct.size();
            // The struct's own repeated flag decides for all its fields whether the 16-bit id is
            // written, matching readValue, which skips the id when the enclosing struct is
            // repeated.
            boolean bRepeated = pStruct.isRepeated();
            for (int i = 0; i < count; i++) {
                encodeField(pStruct.get(i), qdos, bRepeated);
            }
        }
    }

    /**
     * Dispatches on the field's type code to the writer for its value; a null field writes
     * nothing. The header byte is not always the field's own code: codes 1-5 all go out as 1 and
     * 6, 9 and 10 as 10, so the parser sees only the collapsed code.
     */
    private void encodeField(Field field, QuakeDataOutputStream qdos, boolean bRepeated) throws Exception {
        if (field != null) {
            int id = field.getId();
            switch (field.getType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    encodeInt(id, field.getDescriptor(), field.toInt(), qdos, bRepeated);
                    break;
                case 6:
                case 9:
                case 10:
                    encodeLong(id, field.getDescriptor(), field.toLong(), qdos, bRepeated);
                    break;
                case 11:
                    encodeBoolean(id, field.getDescriptor(), field.toBoolean(), qdos, bRepeated);
                    break;
                case 12:

                    encodeString(id, field.getDescriptor(), field.toByteString(), qdos, bRepeated);
                    break;
                case 13:
                    encodeBytes(id, field.getDescriptor(), field.toBytes(), qdos, bRepeated);
                    break;
                case 14:
                    encodeDouble(id, field.getDescriptor(), field.toDouble(), qdos, bRepeated);
                    break;
                case 15:
                    encodeFloat(id, field.getDescriptor(), field.toFloat(), qdos, bRepeated);
                    break;
                case 16:
                    encodeShort(id, field.getDescriptor(), field.toShort(), qdos, bRepeated);
                    break;
                case 17:
                    encodeByte(id, field.getDescriptor(), field.toByte(), qdos, bRepeated);
                    break;
                default:
                    // Any other code is treated as a nested struct; if the field is not a Struct
                    // the cast throws, which encode turns into a null result.
                    encodeNested(id, field.getDescriptor(), (Struct) field, qdos, bRepeated);
                    break;
            }
        }
    }

    /**
     * Scalar writers share one shape: writeHeader, the empty writeDescriptor, then the fixed-width
     * value.
     */
    private void encodeLong(int id, String descriptor, long val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 10, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeLong(val);
    }

    private void encodeDouble(int id, String descriptor, double val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 14, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeDouble(val);
    }

    private void encodeFloat(int id, String descriptor, float val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 15, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeFloat(val);
    }

    private void encodeShort(int id, String descriptor, short val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 16, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeShort(val);
    }

    private void encodeByte(int id, String descriptor, byte val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 17, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeByte(val);
    }

    // Descriptors are not written to the stream.
    private void writeDescriptor(String descriptor, QuakeDataOutputStream qdos) throws Exception {
    }

    private void encodeBoolean(int id, String descriptor, boolean val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 11, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeBoolean(val);
    }

    private void encodeInt(int id, String descriptor, int val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 1, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        qdos.writeInt(val);
    }

    /**
     * Null and empty differ by a marker after a zero length: null writes ints 0 0 and empty writes
     * 0 1, while a non-empty array is its length followed by the raw bytes. readBytesField
     * reverses this and gives null for any marker other than 1.
     */
    private void encodeBytes(int id, String descriptor, byte[] bytes, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 13, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        if (bytes == null) {
            qdos.writeInt(0);
            qdos.writeInt(0);
        } else {
            if (bytes.length == 0) {
                qdos.writeInt(0);
                qdos.writeInt(1);
            } else {
                qdos.writeInt(bytes.length);
                qdos.write(bytes, 0, bytes.length);
            }
        }
    }

    /**
     * Same null/empty scheme as encodeBytes with 16-bit words: 0 0 for null, 0 1 for empty. A
     * non-empty String is its char count as a short followed by its chars, which readStringField
     * reads back as two bytes per char.
     */
    private void encodeString(int id, String descriptor, Object val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        writeHeader(id, 12, qdos, bRepeated);
        writeDescriptor(descriptor, qdos);
        if (val == null) {
            qdos.writeShort(0);
            qdos.writeShort(0);
        } else {
            if (val instanceof String) {
                String str = (String) val;
                if (str.length() == 0) {
                    qdos.writeShort(0);
                    qdos.writeShort(1);
                } else {
                    qdos.writeShort(str.length());
                    qdos.writeChars(str);
                }
            } else {
                // A non-null value that is not a String is written as an empty string.
                qdos.writeShort(0);
                qdos.writeShort(1);
            }
        }
    }

    /**
     * listType controls only the framing bytes around the header and content: 1 writes only the
     * closing 2, 2 only the opening 1, 3 neither, and any other value both. encode uses 1, 2 and 3
     * so the chain frame's 5 and 10 stand in for the left-out bytes.
     */
    private void encodeStruct(int id, String descriptor, Struct val, QuakeDataOutputStream qdos, byte listType,
                              boolean bRepeated)
            throws Exception {
        int nested = val.getType();
        if (listType == 1) {
            writeTypeHeader(id, nested, qdos, bRepeated);
            writeDescriptor(descriptor, qdos);
            // Type 0x33 structs carry their size() as an int right after the header, and
            // readStructHeader reads that int back only for this type.
            if (nested == 0x33) {
                qdos.writeInt(val.size());
            }
            encodeStructTree(qdos, val);
            qdos.writeByte(2);
        } else if (listType == 2) {
            qdos.writeByte(1);
            writeTypeHeader(id, nested, qdos, bRepeated);
            writeDescriptor(descriptor, qdos);
            if (nested == 0x33) {
                qdos.writeInt(val.size());
            }
            encodeStructTree(qdos, val);
        } else if (listType == 3) {
            writeTypeHeader(id, nested, qdos, bRepeated);
            writeDescriptor(descriptor, qdos);
            if (nested == 0x33) {
                qdos.writeInt(val.size());
            }
            encodeStructTree(qdos, val);
        } else {
            qdos.writeByte(1);
            writeTypeHeader(id, nested, qdos, bRepeated);
            writeDescriptor(descriptor, qdos);
            if (nested == 0x33) {
                qdos.writeInt(val.size());
            }
            encodeStructTree(qdos, val);
            qdos.writeByte(2);
        }
    }

    /**
     * Writes a struct with full 1...2 framing; used for nested struct fields, middle chain nodes
     * and a struct with no pending chain.
     */
    private void encodeNested(int id, String descriptor, Struct val, QuakeDataOutputStream qdos, boolean bRepeated)
            throws Exception {
        encodeStruct(id, descriptor, val, qdos, (byte) 0, bRepeated);
    }

    /**
     * Scalar field header: a 0 marker byte, which readNode's case 0 recognizes, then the type code
     * and, unless inside a repeated struct, the 16-bit id.
     */
    private void writeHeader(int id, int type, QuakeDataOutputStream qdos, boolean bRepeated) throws Exception {

        qdos.writeByte(0);
        qdos.writeByte(type);
        if (!bRepeated) {
            qdos.writeShort(id);
        }
    }

    /**
     * Struct header: instead of the type code it writes the type's table index, registering the
     * type on first use. Example: types 0x33, then 7, then 0x33 again are written as indices 0, 1,
     * 0, and the table maps them back.
     */
    private void writeTypeHeader(int id, int type, QuakeDataOutputStream qdos, boolean bRepeated) throws Exception {
        Integer idx;
        if ((idx = typeIndex.get(type)) == null) {
            typeIndex.put(type, nextTypeIndex);
            idx = nextTypeIndex++;
        }
        // The index goes out through writeByte as a single byte.
        qdos.writeByte(idx);
        if (!bRepeated) {
            qdos.writeShort(id);
        }
    }
}
