/*
 * Packs one Java value into an AnyBuffer together with a domain ID and a type ID, and unpacks it
 * again on demand. setData writes primitives directly, copies the bytes of another Any, or looks
 * up a TypeDescriptor and walks structs, unions, sequences, arrays and serializable objects by
 * reflection. getData rewinds the buffer and follows the stored IDs into the matching get method,
 * so each decoder must read bytes in exactly the order its add counterpart wrote them. Null
 * elements are written as zero-filled placeholders sized by getNullLength, and managed references
 * are resolved by the native _attachObject.
 */
package com.lanbeto.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * The Any utility class enables opaque transport of arbitrary data instances.
 * Any can contain any value that can be represented as a Java object.  Any
 * contains an implicit type identifier, so data that was placed into an Any
 * is read back out as the Java type that was passed in to the
 * {@link Any#set(Object)} method.
 */
public final class Any {
	/**
	 * Construct an empty Any.  {@link Any#get()} returns null until
	 * {@link Any#set(Object)} is called to initialize the Any.
	 */
	public Any() {
		// Domain ID 0 and Type ID 0 indicates a "no-data" Java Any.
		m_domainId = 0;
		// m_buf is left null here, and getData checks m_domainId before it touches the buffer, so
		// get() on an empty Any returns null without using it.
		m_typeId   = 0;
	}

	/**
	 * Construct an Any and call {@link Any#set(Object)} on the initial value.
	 * @param value   The value that will give a type and value to the Any.
	 * @throws DataError if the specified value cannot be represented by an Any.
	 */
	public Any(Object value) throws DataError{
		// The value is encoded now, so an encoding failure surfaces in the constructor rather than
		// on a later get().
		setData(value);
	}

	/**
	 * Set the value of the Any.  This may be used to set the internal value
	 * either directly into an Any that is empty (i.e. has a null value), or to 
	 * set the value of an Any that had another value in it already.
	 */
	public void set(Object value) throws DataError{
		// Replaces any earlier content, because setData starts a fresh buffer and overwrites both
		// IDs.
		setData(value);
	}
	
	/**
	 * Get the value stored in the Any.
	 */
	public Object get() throws DataError{
		// Each call decodes the stored bytes again, so structs, unions, sequences and arrays come
		// back as newly built objects rather than as the instance passed to set.
		return getData();
	}

	/**
	 * Validate that Any contains a Java Boolean type, and get the value of
	 * the Java Boolean.
	 * @return    True or false.  
	 * @throws    ClassCastException if a Boolean is not contained in the Any.
	 */
	public boolean readBoolean() {
		// On an empty Any, get() returns null, so unboxing here throws NullPointerException rather
		// than ClassCastException; the other typed readers behave the same way.
		return (Boolean)this.get();
	}
	
	/**
	 * Validate that Any contains a Java Byte type, and get the value of
	 * the Java Byte.
	 * @return    The value of the Java Byte in the internal Any buffer.  
	 * @throws    ClassCastException if a Byte is not contained in the Any.
	 */
	public byte readByte() {
		return (Byte)this.get();
	}

	/**
	 * Validate that Any contains a Java Char type, and get the value of
	 * the Java Char.
	 * @return    The value of the Java Char in the internal Any buffer.  
	 * @throws    ClassCastException if a Char is not contained in the Any.
	 */

	public char readChar() {
		return (Character)this.get();
	}

	/**
     * Validate that the Any contains a Java Short type, and get the value.
     * @return  The Java short value
     * @throws ClassCastException if a Short is not contained in the Any
     */
    public short readShort() {
        return (Short)this.get();
    }

    /**
     * Validate that the Any represents a Java Integer type, and get the value
     * @return  The java integer value.
     * @throws ClassCastException if an Integer is not contained in the Any.
     */
    public int readInt() {
        return (Integer)this.get();
    }

    /**
     * Validate that the Any represents a Java Long type, and get the value
     * @return The 64 bit Java long
     * @throws ClassCastException if a Long is not contained in the Any.
     */
    public long readLong() {
        return (Long)this.get();
    }

    /**
     * Validate that the Any represents a Java Float, and get the value
     * @return  The Java Float value.
     * @throws ClassCastException if a Float is not contained in the Any.
     */
    public float readFloat() {
        return (Float)this.get();
    }

    /**
     * Validate that the Any represents a Java Double type, and get the value.
     * @return The Java double value
     * @throws ClassCastException if a Double is not contained in the Any.
     */
    public double readDouble() {
        return (Double)this.get();
    }

    /**
     * Read a constructed type
     * @return The Java complex object that was added to the Any
     * @throws DataError if the method cannot deserialize the reflected data in the Any
     */
    public Object readObject() {
        return this.get();
    }

	/**
	 * Wraps bytes that are already encoded under the given IDs without encoding them again, so the
	 * bytes must match the layout those IDs select when get() decodes them.
	 */
	private Any(int domain_id, int type_id, byte[] bytes) {
		set(domain_id, type_id, bytes);
	}
	
	private void set(int domain_id, int type_id, byte[] bytes) {
		m_domainId = domain_id;
		m_typeId   = type_id;
		m_buf      = new AnyBuffer(bytes);
	}

	/**
	 * Maps a boxed value to its primitive class so that getUnionData can find a setter declared
	 * with a primitive parameter. For example, an Integer member yields int.class and matches a
	 * setter that takes int, while any other object maps to its own class.
	 */
	private static Class<?> unAutoBox(Object obj) {
		// Un-autobox this, get the primitive unboxed class.
		if( obj instanceof Integer )
			return int.class;
		else if( obj instanceof Long )
			return long.class;
		else if( obj instanceof Short )
			return short.class;
		else if( obj instanceof Character )
			return char.class;
		else if( obj instanceof Float )
			return float.class;
		else if( obj instanceof Double )
			return double.class;
		else if( obj instanceof Boolean )
			return boolean.class;
		else if( obj instanceof Byte )
			return byte.class;
		else
			return obj.getClass();
	}
	
	/**
	 * Expects the Any to hold a byte array, and returns null for null or zero-length content
	 * instead of attempting deserialization.
	 */
	static Object deserializeAny(Any any) { 
		byte[] buf = (byte[])any.get();
		if( buf == null || buf.length == 0 )
			return null;
		return deserializeObject(buf);
	}

	/**
	 * Uses standard Java deserialization over the whole array, and rewraps IOException and
	 * ClassNotFoundException as DataError with the cause kept.
	 */
	public static Object deserializeObject(byte bytes[]) {
		Object ret = null;
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
		try {
			ObjectInputStream os = new ObjectInputStream(bs);
			ret = os.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			throw new DataError("Error unpacking serialized data.", ex);
		}
		return ret;
	}

	/**
	 * Uses Java serialization into a fresh byte array. If the value being written is itself a
	 * Throwable and writing fails, its own message is reused for the DataError so that text is
	 * kept.
	 */
	public static byte[] serializeObject(Object obj) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			ObjectOutputStream os = new ObjectOutputStream(bs);
			os.writeObject(obj);
		} catch (IOException ex) {
			if( obj instanceof Throwable ) {
				Throwable cause = (Throwable)obj;
				throw new DataError(cause.getMessage(), ex);
			} else {
				throw new DataError("Error packing serialized data.", ex);
			}
		}
		return bs.toByteArray();
	}

	/**
	 * Searches the class and then each superclass for a declared field of this name, so inherited
	 * struct fields are found. It returns null when no class in the chain declares the field.
	 */
	private static Field getDeclaredField(Class<?> cls, String name) {
		while( cls != null ) {
			try {
				return cls.getDeclaredField(name);
			} catch (NoSuchFieldException ex) {
				cls = cls.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Gives the byte length of the zero placeholder for a null user-defined value, chosen by
	 * species. An enum takes one int, since getEnumData reads one int. A struct takes one int per
	 * _isSetBits field, so a struct with two such fields gives 8, and because every bit is clear
	 * no field data follows. Entities take a reference, and a null union has no encoding, so it
	 * raises DataError.
	 */
	private static int getNullComplexLength(TypeDescriptor.FieldDescriptor fd) {
		TypeDescriptor desc = TypeDescriptor.getDescriptor(fd.m_domainId, fd.m_typeId);
		int size = 0;
		if( desc.m_species == TypeDescriptor.SpeciesEnum ) {
			size = 4;
		}
		else if( desc.m_species == TypeDescriptor.SpeciesStruct ) {
			for( TypeDescriptor.FieldDescriptor fdNested : desc.m_fields ) {
				if( fdNested.m_name.startsWith("_isSetBits") )
					size = size + 4;
			}
		}
		else if( desc.m_species == TypeDescriptor.SpeciesSerializable ) {
			size = 8;
		}
		else if( desc.m_species == TypeDescriptor.SpeciesEntity || desc.m_species == TypeDescriptor.SpeciesExtentlessEntity ) {
			size = TypeDescriptor.ReferenceSize;
		}
		else {
			assert(desc.m_species == TypeDescriptor.SpeciesUnion);
			throw new DataError("Illegal null union " + desc.m_className);
		}
		return size;
	}

	/**
	 * Gives the placeholder size for system types. A string or binary is an 8-byte length, so zero
	 * means empty. An Any takes 16 bytes, which matches addAnyData's 8-byte length plus two 4-byte
	 * IDs with no payload. Any other system type stays at 0.
	 */
	private static int getNullLength(TypeDescriptor.FieldDescriptor fd) {
		int size = 0;
		if( fd.m_domainId == TypeDescriptor.DSE_DOMID_SYS ) {
			switch (fd.m_typeId) {
			case TypeDescriptor.DSE_TYPEID_DATETIME:
			case TypeDescriptor.OS_TYPEID_STRING:
			case TypeDescriptor.OS_TYPEID_BINARY:
				size = 8;
				break;
			case TypeDescriptor.DSE_TYPEID_OBJREF:
				size = TypeDescriptor.ReferenceSize;
				break;
			case TypeDescriptor.OS_TYPEID_ANY:
				size = 16;
				break;
			}
		}
		else {
			size = getNullComplexLength(fd);
		}
		assert(size > 0);
		return size;
	}

	/**
	 * Writes one member value: primitives go through putObject, a nested Any keeps its own header
	 * so it can be decoded on its own, and anything else is encoded by the descriptor named in fd.
	 */
	private void addData(Object obj, TypeDescriptor.FieldDescriptor fd) {
		// Primitive values are written directly into the buffer.
		if( m_buf.putObject(obj) )
			return;

		// A nested Any is written with its length, type ID and domain ID.
		if( obj instanceof Any ) {
			addAnyData(obj);
		}
		else {        		
			TypeDescriptor desc = TypeDescriptor.getDescriptor(fd.m_domainId, fd.m_typeId);
			addComplexData(obj, desc);
		}
	}

	/**
	 * Emits getNullLength(fd) zero bytes so that the reader stays aligned when a container element
	 * is null.
	 */
	private void addNullData(TypeDescriptor.FieldDescriptor fd) {
		int size = getNullLength(fd);
		for( ; size > 0; size-- ) {
			m_buf.put((byte)0);
		}

	}
	
	/**
	 * Writes an 8-byte length, then the type ID, then the domain ID, then the nested bytes; the
	 * OS_TYPEID_ANY case of getData reads them back in this same order.
	 */
	private void addAnyData(Object obj) {
		Any any = (Any)obj;
		byte buf[] = any.m_buf.array();
		m_buf.putLong(buf.length);
		m_buf.putInt(any.m_typeId);
		m_buf.putInt(any.m_domainId);
		m_buf.put(buf);
	}

	/**
	 * Writes the discriminator first, using the union's first field descriptor, and then only the
	 * active member. The static _discriminatorIndex maps the discriminator to that member's index
	 * in m_fields, and the member is read through a no-argument method named after the field.
	 */
	private void addUnionData(Object obj, TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesUnion);
		Class<?> cls = Class.forName(desc.m_className);
		Method m = cls.getDeclaredMethod("discriminator");
		Object disc = m.invoke(obj);
		TypeDescriptor.FieldDescriptor discFD = desc.m_fields.get(0); // First field of the union.
		addData(disc, discFD);

		m = cls.getDeclaredMethod("_discriminatorIndex", disc.getClass());
		Integer fidx = (Integer)m.invoke(null, disc);
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(fidx); // Field with the same index as the union discriminator value field.
		m = cls.getDeclaredMethod(fd.m_name);
		Object fobj = m.invoke(obj);
		addData(fobj, fd);
	}

	/**
	 * Handles one dimension per level of recursion, since m_fields holds one descriptor per
	 * dimension. Every sub-array must have exactly that dimension's m_maxLength, or
	 * ArrayIndexOutOfBoundsException is thrown. Only the innermost level writes elements, in
	 * row-major order, and it writes null ones as zero placeholders.
	 */
	private void addArrayElements(Object arr, TypeDescriptor desc, int dimIdx) {
		assert(arr.getClass().isArray());
		int numDims = desc.m_fields.size();
		assert(dimIdx < numDims);

		TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(dimIdx);
		int len = Array.getLength(arr);
		if( len != arrFD.m_maxLength )
			throw new ArrayIndexOutOfBoundsException("Illegal length " + len + " for array " + desc.m_className + ", expected " + arrFD.m_maxLength);
		
		for( int i = 0; i < len; ++i ) {
			if( dimIdx == numDims - 1 ) {
				Object fobj = Array.get(arr, i);
				if( fobj == null ) {
					addNullData(arrFD);
				} else {
					addData(fobj, arrFD );
				}
			}
			else {
				// Recurse - not the last dimension yet, so call again, add the next dimension.
				addArrayElements(Array.get(arr, i), desc, dimIdx+1 );
			}
		}
	}

	private void addArrayData(Object arr, TypeDescriptor desc) {
		assert(desc.m_species == TypeDescriptor.SpeciesArray);
		assert(arr != null);
		
		TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(0);
		int numDims = desc.m_fields.size();
		// The total element count is the product of all dimension lengths, so maxLengths 3 and 4
		// give 12. It is written as a Long ahead of the elements, and getArrayData reads it and
		// discards it.
		Long arraySize = (long)arrFD.m_maxLength;
		for( int i = 1; i < numDims; ++i ) {
			TypeDescriptor.FieldDescriptor dimFD = desc.m_fields.get(i);
			arraySize *= dimFD.m_maxLength;
		}
		m_buf.putObject(arraySize);
		addArrayElements(arr, desc, 0);
	}
	
	/**
	 * Writes an 8-byte element count and then each element. Unlike arrays, the length comes from
	 * the Java array itself, and null elements become zero placeholders.
	 */
	private void addSequenceData(Object arr, TypeDescriptor desc) {
		assert(desc.m_species == TypeDescriptor.SpeciesSequence);
		assert(arr != null);	
		TypeDescriptor.FieldDescriptor seqFD = desc.m_fields.get(0);
		int len = Array.getLength(arr);
		m_buf.putLong(len);

		for( int i = 0; i < len; ++i ) {
			Object fobj = Array.get(arr, i);
			if( fobj == null )
				addNullData(seqFD);
			else
				addData(fobj, seqFD);
		}
	}

	/**
	 * Writes the descriptor's fields in order: each _isSetBits field becomes a 32-bit mask, and
	 * every other field is written only when it is non-null. Two passes are needed because a mask
	 * comes before the fields it describes, so every field value must be read before any mask can
	 * be written.
	 */
	private void addStructData(Object obj, TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesStruct);
		Class<?> cls = obj.getClass();

		// Build up a list of the isSet bitfields and
		//    buffers of object fields that we will serialize.
		int bitArray[] = new int[desc.m_fields.size()]; // We don't know the exact size.
		Object fobjs[] = new Object[desc.m_fields.size()]; // Likewise.
		
		int bitCount   = 0;
		int bitParent  = 0;
		int bitIdx     = 0;
		int objIdx     = 0;
		for( TypeDescriptor.FieldDescriptor fd : desc.m_fields ) {
			if( fd.m_name.startsWith("_isSetBits") ) {
				// When a new mask follows fields that were already counted, it starts a new group,
				// and later fields take their bits from this mask.
				if( bitIdx > 0 ) {
					bitParent = bitCount;
					bitIdx = 0;
				}
				bitArray[bitCount++] = 0;
				continue;
			}

			// Compute the data up front.  We will later iterate
			// the data.  This is due to the fact that we need to
			// control the order.
			Field f = getDeclaredField(cls, fd.m_name);
			Object fobj = f == null ? null : f.get(obj); // f is null if the class has no such field.
			assert(bitParent < bitCount);
			// Every 32 fields in a group move to the next mask word, so the 33rd field of a group
			// lands in word bitParent+1, bit 0.
			int aidx = ((bitIdx / 32) + bitParent); // Figure out which bit to set, in which one of the array elements.
			int bidx = (bitIdx % 32);
			++bitIdx;
			if( fobj != null ) {
				assert(aidx < bitCount);
				// For fields _isSetBits0, a, b, c with a null, bits 1 and 2 are set, so the mask
				// written is 6 and only b and c follow it.
				bitArray[aidx] |= (1 << bidx);
			}
			// Stuff the field object into our "save the data for later" structure.
			fobjs[objIdx++] = fobj;
		}

		// Now stuff the data into m_buf.  First, the bitfields.
		bitCount = 0;
		objIdx   = 0;
		for( TypeDescriptor.FieldDescriptor fd : desc.m_fields ) {
			if( fd.m_name.startsWith("_isSetBits") ) {
				addData(Integer.valueOf(bitArray[bitCount++]), fd);
			}
			else {
				// We already computed the data.
				Object fobj = fobjs[objIdx++];
				// A null field writes nothing, and its clear bit tells getStructData to skip it.
				if( fobj != null ) {
					addData(fobj, fd);
				}
			}
		} 
	}

	private void addComplexData(Object obj, TypeDescriptor desc) {
		try {
			if( desc.m_species == TypeDescriptor.SpeciesStruct ) {
				addStructData(obj, desc);
			} 
			else if( desc.m_species == TypeDescriptor.SpeciesUnion ) {
				addUnionData(obj, desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesSequence ) {
				addSequenceData(obj, desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesSerializable ) {
				// A serialized Java object: an Any header (domain 1, type 34), then the bytes, as
				// getComplexData reads it back.
				byte bytes[] = serializeObject(obj);
				m_buf.writeAnyHeader(bytes.length, TypeDescriptor.DSE_DOMID_SYS, TypeDescriptor.DSE_TYPEID_BYTES);
				m_buf.put(bytes);
			}
			else {
				assert(desc.m_species == TypeDescriptor.SpeciesArray);
				addArrayData(obj, desc);
			}
		}
		catch( Exception ex ) {
			// Any reflection or I/O failure in the helpers above surfaces as a DataError that
			// keeps the original cause.
			throw new DataError("setData: complex type reflection error: ", ex);
		}
	}
	
	/**
	 * The IDs depend on which path the value takes. Values that putObject stores take system IDs,
	 * except enums, which take the IDs of their descriptor. An Any is copied byte for byte with
	 * its own IDs. Every other value takes its descriptor's IDs and is encoded by species.
	 */
	private void setData(Object obj) {

		// Restart.
		m_buf = new AnyBuffer();

		if( m_buf.putObject(obj) ) {
			// It was a primitive, and it is stored in the buffer.
			if( obj instanceof Enum<?> ) {
				// Set the domain ID and type ID for the enum.  We need to get a
				// type descriptor, to get this information, since we don't know the exact type.
				TypeDescriptor desc = TypeDescriptor.getDescriptor(((Enum<?>) obj).getDeclaringClass());
				m_domainId = desc.m_domainId;
				m_typeId   = desc.m_typeId;
			}
			else {
				// Set the domain id and type id using the primordial
				// domain id, and the object's current type.
				m_domainId = TypeDescriptor.DSE_DOMID_SYS;
				m_typeId   = TypeDescriptor.getTypeId(obj);
			}
		}
		else if( obj instanceof Any ) {
			Any any = (Any)obj;
			m_domainId = any.m_domainId;
			m_typeId = any.m_typeId;
			m_buf.put(any.m_buf.array());
		}
		else {        		
			TypeDescriptor desc = TypeDescriptor.getDescriptor(obj);
			m_domainId = desc.m_domainId;
			m_typeId = desc.m_typeId;
			addComplexData(obj, desc);
		}
	}

	/**
	 * Decodes one value with the given IDs, starting at the buffer's current position. Containers
	 * call this recursively, so each case must read exactly the bytes its writer produced.
	 */
	private Object getData(int domainId, int typeId) {
		assert(domainId != 0);
		assert(typeId != 0);

		if( domainId == TypeDescriptor.DSE_DOMID_SYS ) {
			// Try and get primitive data out of the Any.
			switch(typeId) {
			case TypeDescriptor.DSE_TYPEID_INT32:
			case TypeDescriptor.DSE_TYPEID_UINT32:
				return m_buf.getInt();
			case TypeDescriptor.DSE_TYPEID_INT64:
			case TypeDescriptor.DSE_TYPEID_UINT64:
				return m_buf.getLong();
			case TypeDescriptor.OS_TYPEID_STRING:
				// Strings and binaries carry an 8-byte length prefix, and strings are then decoded
				// as UTF-8.
				int slen = (int)m_buf.getLong();
				byte bb[] = new byte[slen];
				m_buf.get(bb);
				return new String(bb, java.nio.charset.StandardCharsets.UTF_8);
			case TypeDescriptor.OS_TYPEID_BINARY:
				int blen = (int)m_buf.getLong();
				byte bytes[] = new byte[blen];
				m_buf.get(bytes);
				return bytes;
			case TypeDescriptor.DSE_TYPEID_INT16:
			case TypeDescriptor.DSE_TYPEID_UINT16:
				return m_buf.getShort();
			case TypeDescriptor.DSE_TYPEID_FLOAT:
				return m_buf.getFloat();
			case TypeDescriptor.DSE_TYPEID_DOUBLE:
				return m_buf.getDouble();
			case TypeDescriptor.DSE_TYPEID_WCHAR:
				// A wide char is stored as a 4-byte int and narrowed back to char here.
				return (char)m_buf.getInt();
			case TypeDescriptor.DSE_TYPEID_BOOLEAN:
				byte b = m_buf.get();
				// Any non-zero byte counts as true.
				if( b != 0 ) return true; else return false;
			case TypeDescriptor.DSE_TYPEID_DATETIME:
				// The stored long goes to Date(long), which treats it as milliseconds since the
				// epoch.
				return new Date(m_buf.getLong());
			case TypeDescriptor.DSE_TYPEID_CHAR:
			case TypeDescriptor.DSE_TYPEID_BYTE:
			case TypeDescriptor.DSE_TYPEID_OCTET:
				return m_buf.get();
			case TypeDescriptor.DSE_TYPEID_BYTES:
				// There is no length prefix here; the byte count comes from the buffer's size().
				int len = m_buf.size();
				bb = new byte[len];
				m_buf.get(bb);
				return bb;
			case TypeDescriptor.OS_TYPEID_ANY:
				Any any = new Any();
				int dataLen = (int)m_buf.getLong();
				any.m_typeId = m_buf.getInt();
				any.m_domainId = m_buf.getInt();
				byte[] buf = new byte[dataLen];
				m_buf.get(buf);
				any.m_buf = new AnyBuffer(buf);
				return any;
			case TypeDescriptor.DSE_TYPEID_OBJREF:
				byte ref[] = new byte[TypeDescriptor.ReferenceSize]; // An object reference is a fixed size in the off-heap buffer.
				m_buf.get(ref);
				// A reference is a fixed ReferenceSize bytes, and the native _attachObject turns
				// it into an object.
				return _attachObject(ref);
			default:
				throw new DataError("Unsupported type (" + domainId + ":" + typeId + ")");
			}
		}
		else if( TypeDescriptor.isManagedType(domainId, typeId) ) {
			assert(domainId != TypeDescriptor.DSE_DOMID_SYS);
			byte ref[] = new byte[TypeDescriptor.ReferenceSize];
			m_buf.get(ref);
			return _attachObject(ref);
		}
		else {
			return getComplexData(domainId, typeId);
		}
	}

	private Object getEnumData(TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesEnum);
		Class<?> cls = Class.forName(desc.m_className);
		// The stored int is an enum value that value_to_ordinal maps to a position in
		// getEnumConstants, so the order of the Java constants must match that mapping.
		int ordinal = TypeDescriptor.value_to_ordinal(desc.m_domainId, desc.m_typeId, m_buf.getInt());
		Object[] e = cls.getEnumConstants();
		return e[ordinal];
	}

	private Object getUnionData(TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesUnion);
		Class<?> cls = Class.forName(desc.m_className);
		// The union class needs a no-argument constructor, and any reflection failure here turns
		// into DataError in getComplexData.
		Object obj = cls.newInstance();

		// Get the discriminator value.
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0); // This is the first one.
		Object disc = getData(fd.m_domainId, fd.m_typeId);

		Method m = cls.getDeclaredMethod("_discriminatorIndex", disc.getClass());
		Integer fidx = (Integer)m.invoke(null, disc);
		fd = desc.m_fields.get(fidx);
		Object fobj = getData(fd.m_domainId, fd.m_typeId);
		// The setter is looked up by the member's name, using the primitive parameter type when
		// the value is boxed.
		Class<?> fcls = unAutoBox(fobj);
		m = cls.getDeclaredMethod(fd.m_name, fcls);
		m.invoke(obj, fobj);

		return obj;
	}

	private boolean TSTBIT(int val,int shift) {
		int res = (val & (1<<shift));
		return (res != 0);
	}
	
	/**
	 * Mirrors addStructData: each _isSetBits field is read as a 32-bit mask, and a following field
	 * is read only when its bit is set.
	 */
	private Object getStructData(TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesStruct);
		Class<?> cls = Class.forName(desc.m_className);
		Object obj = cls.newInstance();
		
		// First, get the list of bits.  As in the case of addStructData(), reading isSet bit fields is non-linear.		
		int bitArray[] = new int[desc.m_fields.size()]; // We don't know the exact size.
		int bitCount = 0;
		int bitIdx   = 0;
		for( TypeDescriptor.FieldDescriptor fd : desc.m_fields ) {
			if( fd.m_name.startsWith("_isSetBits") ) {
				if( bitIdx > bitCount )
					bitCount = 0;
				bitArray[bitCount] = m_buf.getInt();
				++bitCount;
				// After a mask is read, the next data field maps to bit 0 of that mask. With one
				// mask of 6 before fields a, b, c, field a is bit 0 (clear, skipped), while b (bit
				// 1) and c (bit 2) are read.
				bitIdx = bitCount;
				continue;
			}

			assert(bitIdx >= bitCount);
			int aidx   = (bitIdx - bitCount) / 32;
			int bidx   = (bitIdx - bitCount) % 32;
			boolean isNull = !TSTBIT(bitArray[aidx],bidx);
			++bitIdx;

			if( isNull ) {
				continue;
			}

			Field f = getDeclaredField(cls, fd.m_name);
			// Data is read from the buffer only when the class declares the field.
			if( f != null ) {
				Object fobj = getData(fd.m_domainId, fd.m_typeId);
				f.set(obj, fobj);
			}
		}

		return obj;
	}

	private Object getSequenceData(TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesSequence);
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0);
		// The length comes from the stream and the element class from TypeDescriptor.forName. Zero
		// placeholders decode as whatever zero bytes mean for that type, so a null String element
		// comes back as an empty String.
		int len = (int)m_buf.getLong();
		Class<?> cls = TypeDescriptor.forName(fd);
		if( cls == null )
			throw new DataError("Unsupported sequence " + desc.m_className);

		Object obj = Array.newInstance(cls, len);
		for( int i = 0; i < len; ++i ) {
			Object fobj = getData(fd.m_domainId, fd.m_typeId);
			Array.set(obj, i, fobj);
		}
		return obj;
	}

	private void getArrayElements(Object arr, TypeDescriptor desc, TypeDescriptor.FieldDescriptor fd, int dimIdx) {
		assert(desc.m_species == TypeDescriptor.SpeciesArray);
		int numDims = desc.m_fields.size();
		assert(dimIdx < numDims);

		// Array.newInstance created these arrays, so their lengths already match each dimension's
		// m_maxLength.
		int len = Array.getLength(arr);		
		for( int i = 0; i < len; ++i ) {
			if( dimIdx == numDims - 1 ) {
				Object fobj = getData(fd.m_domainId, fd.m_typeId);
				Array.set(arr, i, fobj);
			}
			else {
				getArrayElements(Array.get(arr, i), desc, fd, dimIdx+1);
			}
		}			
	}

	private Object getArrayData(TypeDescriptor desc) throws Exception {
		assert(desc.m_species == TypeDescriptor.SpeciesArray);
		int numDims = desc.m_fields.size();
		
		// First, construct the array.
		int[] dims = new int[numDims];
		for( int i = 0; i < numDims; ++i ) {
			TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(i);
			dims[i] = arrFD.m_maxLength;
		}
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0);
		Class<?> cls = TypeDescriptor.forName(fd);
		// Builds a multi-dimensional array of the element class with every sub-array allocated, so
		// dims {3,4} gives 3 arrays of 4.
		Object obj = Array.newInstance(cls, dims);

		// Get the number of array elements - we discard it, as we already know it.
		getData(TypeDescriptor.DSE_DOMID_SYS, TypeDescriptor.DSE_TYPEID_UINT64);
		getArrayElements(obj, desc, fd, 0);
		return obj;
	}

	private Object getComplexData(int domainId, int typeId) {
		assert(domainId != TypeDescriptor.DSE_DOMID_SYS);
		TypeDescriptor desc = TypeDescriptor.getDescriptor(domainId, typeId);
		Object obj = null;

		try {
			if( desc.m_species == TypeDescriptor.SpeciesEnum ) {
				obj = getEnumData(desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesStruct ) {
				obj = getStructData(desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesUnion ) {
				obj = getUnionData(desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesSequence ) {
				obj = getSequenceData(desc);
			}
			else if( desc.m_species == TypeDescriptor.SpeciesArray ) {
				obj = getArrayData(desc);
			}
			else {
				// A serialized Java object wrapped in an Any.
				assert(desc.m_species == TypeDescriptor.SpeciesSerializable);
				// Reads a length, a type ID and a domain ID in the same order as a nested Any,
				// then passes the bytes to deserializeAny, which decodes them through get() using
				// those IDs.
				Any any = new Any();
				int dataLen = (int)m_buf.getLong();
				any.m_typeId = m_buf.getInt();
				any.m_domainId = m_buf.getInt();
				byte byteArr[] = new byte[dataLen];
				m_buf.get(byteArr);
				any.m_buf = new AnyBuffer(byteArr);
				obj = deserializeAny(any);
			}
		}
		catch( Exception ex ) {
			throw new DataError("getData: complex type reflection error: ", ex);
		}

		return obj;
	}
	
	private Object getData() throws DataError {
		if (m_domainId == 0) {
			// No data has been set.
			assert(m_typeId == 0); 
			return null;
		}

		// Rewind the buffer, if needed.
		m_buf.rewind();
		// Decoding starts again from the first byte, so get() can be called repeatedly and returns
		// the same value each time.
		return getData(m_domainId, m_typeId);
	}

	/**
	 * This method is implemented natively, so its library must be loaded before any reference is
	 * decoded, or the call throws UnsatisfiedLinkError.
	 */
	static native Object _attachObject(byte[] ref);

	/**
	 * A value of 0 in both IDs marks an empty Any.
	 */
	private int              m_domainId;
	private int              m_typeId;
	/**
	 * Holds the encoded value, and is null for an Any built by the no-argument constructor.
	 */
	private AnyBuffer        m_buf;
}
