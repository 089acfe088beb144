/*
 * Turns a token stream from an EncodingTokenizer into Java objects by reflection: simple values,
 * arrays of any rank, and structures whose child elements map to bean properties or fields.
 * deserialize looks at the current token and the target class, then hands the work to
 * PrimitiveTypeAccessor, processArray or processStructure. Those two step through child tokens
 * until the end token, deserialize each child through the serialization helpers, and store it.
 * Children that point at an element not yet read are registered with the DeserializationContext as
 * references that write the value into the array slot, setter or field later. init must run before
 * any structure is read, since it is the only place that sets the object factory.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.config.ReflectionDeserializerConfig;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Learns the target's layout at run time, from the property map and the tokenizer's array
 * metadata, so it needs no per-type code.
 */
public class ReflectionDeserializer
    implements Deserializer
{
    /**
     * Logger used by init to report a configured factory that could not be created.
     */
    private static final IndentCategory cat = new IndentCategory( Category.getCategory( "com.garnetor.serialization.ReflectionDeserializer" ) );
    /**
     * Creates each instance that a structure is filled into; it is set only by init, so
     * processStructure throws a NullPointerException if init has not been called.
     */
    private DeserializedObjectFactory objectFactory;

    public ReflectionDeserializer()
    {
    }

    public String getMechanismType()
    {
        return MECHANISM_TYPE;
    }

    /**
     * Chooses a path from the current token: a primitive target or a primitive token (4) is
     * converted by PrimitiveTypeAccessor, an array target other than byte[] needs an array token
     * and goes to processArray, and a structure token (1) goes to processStructure. Any other
     * combination is rejected. Every failure leaves as a DeserializationException, with other
     * exceptions wrapped.
     */
    public Object deserialize( EncodingTokenizer dataTokenizer, Class targetClass,
                               DeserializationContext context,
                               DeserializationChain chain )
        throws MessageProcessingException
    {
        try
        {
            int token = dataTokenizer.getCurrentToken();

            try
            {
                // Takes the concrete class from the token's declared schema type when that type
                // names a known primitive class that fits the target; otherwise the target class
                // itself is used. Any exception here, including one from the conversion, is
                // swallowed, so the token still gets the checks below.
                if ( PrimitiveTypeAccessor.isPrimitive( targetClass.getName() ) )
                {
                    Class cl = PrimitiveTypeAccessor.getPrimitiveClass( dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName() );
                    if ( cl == null )
                    {
                        cl = targetClass;
                    }
                    if ( !targetClass.isAssignableFrom( cl ) )
                    {
                        cl = targetClass;
                    }

                    // 3 = start of array
                    if ( token != 3 )
                    {
                        return PrimitiveTypeAccessor.getPrimitiveObject( cl, dataTokenizer );
                    }
                }
            }
            catch ( Exception e )
            {
                // ignored, falls through to the generic handling below
            }

            // 4 = primitive value
            if ( token == 4 )
            {
                // Makes the same class choice as above, but this time it is keyed on the token
                // kind instead of the target class, so a primitive token is converted even when
                // the target class is not listed as primitive.
                Class cl = PrimitiveTypeAccessor.getPrimitiveClass( dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName() );
                if ( cl == null )
                {
                    cl = targetClass;
                }
                if ( !targetClass.isAssignableFrom( cl ) )
                {
                    cl = targetClass;
                }

                return PrimitiveTypeAccessor.getPrimitiveObject( cl, dataTokenizer );
            }

            // byte[] is kept out of the array path and is reached only through the primitive paths
            // above or the empty-structure case below. The "[B" class is loaded once and cached in
            // byteArrayClass.
            if ( targetClass.isArray() && ( targetClass != ( byteArrayClass == null ? ( byteArrayClass = loadClass( "[B" ) ) : byteArrayClass ) ) )
            {
                if ( token != 3 )
                {
                    throw new DeserializationException( "The incoming token " + dataTokenizer.getTokenName() + "[" + dataTokenizer.getTokenNamespaceURI() + "] is not an array" );
                }

                guessNumberOfDimensions( targetClass );

                // Takes the dimensions from the token's array metadata, not from the target class.
                // They are copied because addIntoArray writes grown sizes back into them.
                int[] dims = dataTokenizer.getArrayDimensions();
                dims = duplicatePosition( dims, dims.length );

                return processArray( dataTokenizer, targetClass, dims, context );
            }

            // 1 = start of structure
            if ( token == 1 )
            {
                // For a byte[] target, a structure token gives an empty array after the tokenizer
                // moves one token on.
                if ( targetClass == ( byteArrayClass == null ? ( byteArrayClass = loadClass( "[B" ) ) : byteArrayClass ) )
                {
                    dataTokenizer.next();
                    return new byte[ 0 ];
                }

                dataTokenizer.getTokenTypeNamespaceURI();
                // processStructure treats each map value as either a PropertyDescriptor or a
                // Field, looked up by element name.
                Map properties = WaspSerializationHelper.getProperties( targetClass );

                return processStructure( targetClass, properties, dataTokenizer, context );
            }

            // tokenNames is indexed by the token code, so the message names the kind of token that
            // was refused.
            throw new DeserializationException( "Can not deserialize " + EncodingToken.tokenNames[ token ] + ", " +
                                                "type {" + dataTokenizer.getTokenTypeNamespaceURI() + "}" + dataTokenizer.getTokenTypeName() +
                                                " to " + targetClass + ": not supported" );
        }
        catch ( Exception e )
        {
            // A DeserializationException is rethrown as it is, so it is not wrapped a second time.
            if ( e instanceof DeserializationException )
            {
                throw (DeserializationException)e;
            }
            throw new DeserializationException( e );
        }
    }

    /**
     * Stores object at the slot given either by dimensionalPosition (one index per dimension) or,
     * when that is null, by linearPosition in row-major order over dims. It returns the top-level
     * array, which is a new object whenever the outermost level had to grow. Any level too short
     * for its index is replaced by a copy one longer than the index, linked back into its parent,
     * and its length is written into dims. With performAdding false the slot is only made to
     * exist, which processArray uses for items filled in later by references.
     */
    protected static Object addIntoArray( final Object into, final Object object, int linearPosition, final int[] dimensionalPosition, int[] dims, boolean performAdding )
    {
        Object currentArray = into;
        Object ret = currentArray;
        Object intoParent = null;
        int intoParentPos = 0;
        if ( dimensionalPosition != null )
        {
            // s is the index of the last dimension; the loop walks the outer levels, and the last
            // level is handled after it.
            int s = dims.length - 1;
            for ( int i = 0; i < s; i++ )
            {
                if ( dimensionalPosition[ i ] >= Array.getLength( currentArray ) )
                {
                    // The copy keeps the existing items; slots past them start at the component
                    // type's default value.
                    Object newArray = Array.newInstance( currentArray.getClass().getComponentType(), dimensionalPosition[ i ] + 1 );
                    System.arraycopy( currentArray, 0, newArray, 0, Array.getLength( currentArray ) );
                    // With no parent the grown array is the top level and becomes the return
                    // value; otherwise the parent's slot is pointed at it.
                    if ( intoParent == null )
                    {
                        currentArray = newArray;
                        ret = currentArray;
                    }
                    else
                    {
                        currentArray = newArray;
                        Array.set( intoParent, intoParentPos, currentArray );
                    }
                    // dims is the same array the caller passes for every item, so later items see
                    // the grown length.
                    dims[ i ] = dimensionalPosition[ i ] + 1;
                }
                intoParent = currentArray;
                intoParentPos = dimensionalPosition[ i ];
                currentArray = Array.get( currentArray, dimensionalPosition[ i ] );
            }
            if ( dimensionalPosition[ s ] >= Array.getLength( currentArray ) )
            {
                Object newArray = Array.newInstance( currentArray.getClass().getComponentType(), dimensionalPosition[ s ] + 1 );
                System.arraycopy( currentArray, 0, newArray, 0, Array.getLength( currentArray ) );
                if ( intoParent == null )
                {
                    currentArray = newArray;
                    ret = currentArray;
                }
                else
                {
                    currentArray = newArray;
                    Array.set( intoParent, intoParentPos, currentArray );
                }
                dims[ s ] = dimensionalPosition[ s ] + 1;
            }
            if ( performAdding )
            {
                Array.set( currentArray, dimensionalPosition[ s ], object );
            }

            return ret;
        }
        else
        {
            // Decodes a row-major index: for dims {2,3} and linearPosition 4, the outer stride lpd
            // is 3, so pos is 4 / 3 = 1 and the remainder 4 % 3 = 1 selects the inner slot, giving
            // element [1][1].
            int s = dims.length - 1;
            for ( int i = 0; i < s; i++ )
            {
                // lpd is the number of items under one index of level i, which is the product of
                // all later dimensions.
                int lpd = 1;
                for ( int lpdp = i + 1; lpdp <= s; lpdp++ )
                {
                    lpd *= dims[ lpdp ];
                }
                int pos = linearPosition / lpd;
                if ( pos >= Array.getLength( currentArray ) )
                {
                    Object newArray = Array.newInstance( currentArray.getClass().getComponentType(), pos + 1 );
                    System.arraycopy( currentArray, 0, newArray, 0, Array.getLength( currentArray ) );
                    if ( intoParent == null )
                    {
                        currentArray = newArray;
                        ret = currentArray;
                    }
                    else
                    {
                        currentArray = newArray;
                        Array.set( intoParent, intoParentPos, currentArray );
                    }
                    dims[ i ] = pos + 1;
                }
                intoParent = currentArray;
                intoParentPos = pos;
                currentArray = Array.get( currentArray, pos );
                // The remainder is the position inside the chosen sub-array and is used by the
                // next level.
                linearPosition %= lpd;
            }
            // At the last level the remaining linear position is the plain index.
            if ( linearPosition >= Array.getLength( currentArray ) )
            {
                Object newArray = Array.newInstance( currentArray.getClass().getComponentType(), linearPosition + 1 );
                System.arraycopy( currentArray, 0, newArray, 0, Array.getLength( currentArray ) );
                if ( intoParent == null )
                {
                    currentArray = newArray;
                    ret = currentArray;
                }
                else
                {
                    currentArray = newArray;
                    Array.set( intoParent, intoParentPos, currentArray );
                }
                dims[ s ] = linearPosition + 1;
            }

            if ( performAdding )
            {
                Array.set( currentArray, linearPosition, object );
            }

            return ret;
        }
    }

    /**
     * Trims each level of a nested array to the length recorded in dims and recurses into every
     * kept sub-array; a level no longer than dims keeps its length. For dims {2,2}, a 3-element
     * outer array is cut to 2, and each of its two rows is then checked against 2.
     */
    protected Object checkArraySize( Object array, int[] dims, int pos )
    {
        if ( Array.getLength( array ) > dims[ pos ] )
        {
            Object na = Array.newInstance( array.getClass().getComponentType(), dims[ pos ] );
            System.arraycopy( array, 0, na, 0, dims[ pos ] );
            array = na;
        }

        if ( pos >= dims.length - 1 )
        {
            return array;
        }
        else
        {
            for ( int i = 0; i < dims[ pos ]; i++ )
            {
                Array.set( array, i, checkArraySize( Array.get( array, i ), dims, pos + 1 ) );
            }
            return array;
        }
    }

    /**
     * Reads items until the end-of-array token. Each item goes to its explicit position or, if the
     * token gives none, to the next linear position counted from the array offset. The work runs
     * inside a member state entered on the context and left before returning. Every item is read
     * against a synthetic "item" member that carries the array's schema type.
     */
    private Object processArray( EncodingTokenizer dataTokenizer,
                                 Class arrayClass, int[] dims,
                                 DeserializationContext context )
        throws MessageProcessingException, SchemaException
    {
        SchemaContext.State state = context.enterCurrentMember();

        int[] offset = dataTokenizer.getArrayOffset();
        int linearOffset = getLinearOffset( dims, offset );
        int dimsCount = dims.length;

        // Peels one array level per dimension from the array class: int[][] with two dimensions
        // gives int, while fewer dimensions than the class has leave an array component type.
        Class componentType = arrayClass;
        for ( int i = 0; i < dims.length; i++ )
        {
            componentType = componentType.getComponentType();
        }
        Object arrayObject = allocateArray( componentType, dims );
        ArrayItemReference.ArrayHolder holder = null;
        Type arrayMemberType = null;
        // Advances the schema context; the type it then reports is used below when the token
        // declares none.
        context.nextSchemaConstruct();

        // An explicit type name on the token wins over the type the schema context expects at this
        // point.
        if ( dataTokenizer.getTokenTypeName() != null )
        {
            QName typeName = new QName( dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName() );
            arrayMemberType = XMLSchemaUtil.getSchemaType( context.getSchema(), typeName );
        }
        else
        {
            arrayMemberType = context.getCurrentConstructSchemaType();
        }
        Member componentMember = new Member( new QName( null, "item" ), arrayMemberType );

        for ( ; ; )
        {
            int token = dataTokenizer.nextToken();
            // 2 = end of array
            if ( token == 2 )
            {
                break;
            }

            // Copied because the array is kept inside ArrayItemReference objects; null means the
            // item has no explicit position.
            int[] dimensionalPosition = duplicatePosition( dataTokenizer.getArrayPosition( dimsCount ), dimsCount );

            // 5 = reference to an element resolved later
            if ( token == 5 )
            {
                // Grows the array so the slot exists, but stores nothing; the value arrives when
                // the reference is resolved.
                arrayObject = addIntoArray( arrayObject, null, linearOffset, dimensionalPosition, dims, false );
                // One holder is shared by every pending item of this array, so each
                // ArrayItemReference reaches the latest array object even after later growth
                // replaces it.
                if ( holder == null )
                {
                    holder = new ArrayItemReference.ArrayHolder();
                }
                // an id read before is resolved at once, into the array as it stands now
                holder.heldArray = arrayObject;
                context.addReference(
                    dataTokenizer.getReference(),
                    new ArrayItemReference( arrayMemberType, holder, componentType, linearOffset, dimensionalPosition, dims ) );
            }
            else
            {
                // A Reference result means the value is not available yet; an ArrayItemReference
                // is chained onto it so the slot is set once the value exists.
                Object component = WaspSerializationHelper.deserialize( dataTokenizer, componentType, context, null, componentMember );

                if ( ( component != null ) && ( component instanceof Reference ) )
                {
                    if ( holder == null )
                    {
                        holder = new ArrayItemReference.ArrayHolder();
                    }
                    Reference rComp = (Reference)component;
                    rComp.setNextReference( new ArrayItemReference( rComp.getSchemaType(), holder, componentType, linearOffset, dimensionalPosition, dims ) );
                }
                else
                {
                    arrayObject = addIntoArray( arrayObject, component, linearOffset, dimensionalPosition, dims, true );
                }
            }

            // Only items without an explicit position advance the running linear index, so with
            // offset 0 such items land at 0, 1, 2 and so on.
            if ( dimensionalPosition == null )
            {
                linearOffset++;
            }
        }

        // Points the holder at the final array, which may differ from the one seen when the
        // references were created.
        if ( holder != null )
        {
            holder.heldArray = arrayObject;
        }

        context.leave( state );
        return arrayObject;
    }

    /**
     * Builds an array of the given component type and dims; a single negative dimension gives a
     * one-element array, which addIntoArray grows as items arrive. With more than one dimension,
     * each outer slot is filled by a recursive call on the remaining dimensions.
     */
    private final Object allocateArray( Class componentType, int[] dims )
    {
        Object ret;

        if ( ( dims.length == 1 ) && ( dims[ 0 ] < 0 ) )
        {
            ret = Array.newInstance( componentType, new int[] { 1 } );
        }
        else
        {
            ret = Array.newInstance( componentType, dims );
        }
        int l = dims.length;
        if ( l > 1 )
        {
            int[] newdims = new int[ l - 1 ];
            System.arraycopy( dims, 1, newdims, 0, l - 1 );
            for ( int i = 0; i < dims[ 0 ]; i++ )
            {
                Array.set( ret, i, allocateArray( componentType, newdims ) );
            }
            return ret;
        }
        else
        {
            return ret;
        }
    }

    /**
     * Turns a per-dimension offset into a row-major linear index: with dims {2,3} and offset {1,2}
     * it gives (0*2+1)*3+2 = 5. A null offset means start at 0.
     */
    private int getLinearOffset( int[] dims, int[] offset )
    {
        int lpos = 0;
        int l = dims.length;
        if ( offset != null )
        {
            for ( int i = 0; i < l; i++ )
            {
                lpos = lpos * dims[ i ] + offset[ i ];
            }

            return lpos;
        }
        else
        {
            return lpos;
        }
    }

    /**
     * Creates the target through the object factory, then reads child elements until the
     * end-of-structure token. Each child is set through the property's write method or straight on
     * the field. A child that refers to an element read elsewhere is registered with the context.
     * A child whose value comes back as a pending Reference gets a follow-up reference. In both
     * cases the member is set once the value exists.
     */
    private final Object processStructure( Class targetClass, Map properties,
                                           EncodingTokenizer dataTokenizer,
                                           DeserializationContext context )
        throws MessageProcessingException, NoSuchFieldException, InvocationTargetException, IllegalAccessException, SchemaException
    {
        SchemaContext.State state = context.enterCurrentMember();
        // The factory receives the objects deserialized so far and the index count - 1 into them.
        Object structure = objectFactory.createObject( targetClass, context.getDeserializedObjects(), context.getDeserializedObjectsCount() - 1, null, dataTokenizer );

        for ( ; ; )
        {
            int token = dataTokenizer.nextToken();
            // 2 = end of structure
            if ( token == 2 )
            {
                break;
            }

            // Looks up the element name as it is, then as mapped by mapElementName, then
            // decapitalized; the decapitalized form counts only when it maps to a property, not to
            // a field. With no match the element is refused with NoSuchFieldException.
            String name = dataTokenizer.getTokenName();
            Object o = properties.get( name );

            PropertyDescriptor prop = null;
            Field field = null;

            if ( o == null )
            {
                o = properties.get( WaspSerializationHelper.mapElementName( name ) );

                if ( o == null )
                {
                    o = properties.get( WaspSerializationHelper.decapitalizeName( name ) );

                    if ( !( o instanceof PropertyDescriptor ) )
                    {
                        o = null;
                    }
                }
                if ( o == null )
                {
                    throw new NoSuchFieldException( "Don't know how to map <" + name + "> in " + targetClass );
                }
            }

            if ( o instanceof PropertyDescriptor )
            {
                prop = (PropertyDescriptor)o;
            }
            else
            {
                field = (Field)o;
            }

            // The member class is the declared type of the field or bean property, and it steers
            // how the child is deserialized.
            Class memberClass;

            if ( prop == null )
            {
                memberClass = field.getType();
            }
            else
            {
                memberClass = prop.getPropertyType();
            }

            if ( token == 5 ) //referenced later
            {
                // The schema context must accept this element as the next construct. Its type, or
                // an explicit type on the token, is stored with the reference.
                if ( context.nextSchemaConstruct( dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName() ) == null )
                {
                    throw new MessageProcessingException( "Unexpected element {" + dataTokenizer.getTokenNamespaceURI() + "}" + dataTokenizer.getTokenName() );
                }
                Type compType = context.getCurrentConstructSchemaType();

                if ( dataTokenizer.getTokenTypeName() != null )
                {
                    QName typeName = new QName( dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName() );
                    compType = XMLSchemaUtil.getSchemaType( context.getSchema(), typeName );
                }

                // A property without a write method could not be set at resolution time either, so
                // it fails at once.
                if ( prop != null )
                {
                    Method writeMethod = prop.getWriteMethod();

                    if ( writeMethod != null )
                    {
                        context.addReference(
                            dataTokenizer.getReference(),
                            new MethodReference( compType, structure, writeMethod, memberClass ) );
                    }
                    else
                    {
                        throw new DeserializationException( "No write method for property " + prop.getName() + ", class " + targetClass );
                    }
                }
                else
                {
                    context.addReference(
                        dataTokenizer.getReference(),
                        new FieldReference( compType, structure, field, memberClass ) );
                }
            }
            else 
            {
                // The structure is passed as the parent of the member being read.
                Object member = SerializationHelper.deserialize( dataTokenizer, memberClass, context, structure );

                if ( ( member != null ) && ( member instanceof Reference ) )
                {
                    Reference rMember = (Reference)member;

                    if ( prop != null )
                    {
                        Method writeMethod = prop.getWriteMethod();

                        if ( writeMethod != null )
                        {
                            rMember.setNextReference( new MethodReference( rMember.getSchemaType(), structure, writeMethod, memberClass ) );
                        }
                        else
                        {
                            throw new DeserializationException( "No write method for property " + prop.getName() + ", class " + targetClass );
                        }
                    }
                    else
                    {
                        rMember.setNextReference( new FieldReference( rMember.getSchemaType(), structure, field, memberClass ) );
                    }
                }
                else
                {
                    if ( prop != null )
                    {
                        Method writeMethod = prop.getWriteMethod();

                        if ( writeMethod != null )
                        {
                            try
                            {
                                // Any failure in the setter, such as a type mismatch or an
                                // exception the setter throws, is reported with the value's class
                                // and the method.
                                writeMethod.invoke( structure, new Object[] { member } );
                            }
                            catch ( Exception e )
                            {
                                throw new MessageProcessingException( "Exception thrown while setting value of class " + ( ( member != null ) ? member.getClass().getName() : "<null>" ) + " into " + writeMethod, e );
                            }
                        }
                        else
                        {
                            throw new DeserializationException( "No write method for property " + prop.getName() + ", class " + targetClass );
                        }
                    }
                    else
                    {
                        try
                        {
                            setField( structure, field, member );
                        }
                        catch ( Exception e )
                        {
                            throw new MessageProcessingException( "Exception thrown while setting value of class " + ( ( member != null ) ? member.getClass().getName() : "<null>" ) + " into " + field, e );
                        }
                    }
                }
            }
        }

        context.leave( state );

        return structure;
    }

    /**
     * Copies the first positionSize entries so the caller gets its own array; null stays null.
     */
    private int[] duplicatePosition( int[] position, int positionSize )
    {
        if ( position == null )
        {
            return null;
        }

        int[] newArr = new int[ positionSize ];
        System.arraycopy( position, 0, newArr, 0, positionSize );

        return newArr;
    }

    /**
     * Counts the array levels of the class, for example 2 for int[][].
     */
    private int guessNumberOfDimensions( Class targetClass )
    {
        int nod = 0;

        while ( targetClass.isArray() )
        {
            nod++;
            targetClass = targetClass.getComponentType();
        }

        return nod;
    }

    /**
     * Loads a class by name for the cached static fields, turning a missing class into
     * NoClassDefFoundError.
     */
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Reads the factory settings from the configuration. With none, the default factory is used.
     * Otherwise the named class is created in the configured class space as a
     * DeserializedObjectFactory. If creating it throws, the error is logged and the default
     * factory is used instead.
     */
    public void init( Configurable config )
    {
        ReflectionDeserializerConfig cfg = (ReflectionDeserializerConfig)config.narrow( reflectionDeserializerConfigClass == null ? ( reflectionDeserializerConfigClass = loadClass( "org.garnetor.wasp.config.ReflectionDeserializerConfig" ) ) : reflectionDeserializerConfigClass );
        ReflectionDeserializerConfig.DeserializedObjectFactoryConfig factoryCfg = cfg.getDeserializedObjectFactory();

        if ( factoryCfg == null )
        {
            objectFactory = new DefaultDeserializedObjectFactory();
        }
        else
        {
            try
            {
                ClassSpace classSpace = ClassSpaceHelper.getClassSpace( factoryCfg.getClassSpace(), config.getReferenceLocation() );
                objectFactory = (DeserializedObjectFactory)classSpace.createInstance( deserializedObjectFactoryClass == null ? ( deserializedObjectFactoryClass = loadClass( "com.garnetor.wasp.serialization.DeserializedObjectFactory" ) ) : deserializedObjectFactoryClass, factoryCfg.getClassName() );
            }
            catch ( Exception e )
            {
                cat.error( "", e );
                objectFactory = new DefaultDeserializedObjectFactory();
            }
        }
    }

    /**
     * Sets a field value. When WaspSerializationHelper allows private fields, the field is made
     * accessible for the write and its previous accessibility is put back afterwards. A value of
     * the wrong type makes Field.set throw IllegalArgumentException, which is rethrown as
     * MessageProcessingException naming the field and the value's class.
     */
    static void setField( Object data, Field field, Object value )
        throws IllegalAccessException, MessageProcessingException
    {
        try
        {
            if ( WaspSerializationHelper.serializePrivateFields() )
            {
                boolean accessible = field.isAccessible();
                field.setAccessible( true );
                field.set( data, value );
                field.setAccessible( accessible );
            }
            else
            {
                field.set( data, value );
            }
        }
        catch ( IllegalArgumentException e )
        {
            throw new MessageProcessingException( "Error setting field " + field + " to " + ( value != null ? value.getClass().getName() : "<null>" ) + " : " + e.getMessage(), e );
        }
    }

    /**
     * Cached byte[] class, filled on first use by deserialize.
     */
    static Class byteArrayClass;

    /**
     * Cached config class, filled on first use by init.
     */
    static Class reflectionDeserializerConfigClass;

    /**
     * Cached factory interface class, filled on first use by init when a factory class is
     * configured.
     */
    static Class deserializedObjectFactoryClass;
}
