package com.garnetor.xml.schema;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Schema constructs and definitions reducing algorithms are
 * densely placed here.
 *
 * @see SchemaConstruct
 */
public class SchemaSimplification {
    /*
     * Soap's encoding namespace Array type qname
     */
    private static QName soapencArray = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");

    /**
     * Simplifies restriction on Types
     *
     * @param schema              Schema
     * @param simplifiedTypeQNames caller-defined set of already processed named <code>Types</code>
     */
    public static void simplifyRestrictions(Schema schema, Set simplifiedTypeQNames)
            throws SchemaException {
        // One processed set is shared by the types of every namespace, so a named base type
        // reached from another namespace is simplified only once.
        Iterator namespacesI = schema.getNamespaces().iterator();
        while (namespacesI.hasNext()) {
            simplifyRestrictions(schema, schema.getTypes((String) namespacesI.next()), simplifiedTypeQNames);
        }
    }

    /**
     * Simplifies restriction on <code>Type[]</code>.
     */
    private static void simplifyRestrictions(Schema schema, Iterator typesI, Set simplifiedTypeQNames)
            throws SchemaException {
        while (typesI.hasNext()) {
            Type type = (Type) typesI.next();
            simplifyTypeRestriction(schema, type, simplifiedTypeQNames);
        }
    }

    /**
     * Restores the kind and extensions a Type inherits from
     * its base Type when derived via restriction
     */
    private static void simplifyTypeRestriction(
            Schema schema, Type type, Set simplifiedTypeQNames)
            throws SchemaException {
        // process only those types that are inherited by restriction
        if (!type.isInheritedByRestriction()) {
            // Types not derived by restriction return before being marked, so this pass never
            // records them as processed.
            return;
        }
        // type not yet processed
        // mark type as ready to be simplified
        QName typeName = type.getName();
        // Only named types are recorded, so anonymous types are handled each time they are
        // reached. The name is recorded before the base is visited, so a cycle of named base types
        // ends instead of recursing forever.
        if (typeName != null) {
            if (simplifiedTypeQNames.contains(typeName)) {
                return;
            }
            simplifiedTypeQNames.add(typeName);
        }
        // prepare to simplify
        Type baseType = type.getBaseType();
        if (baseType != null) {
            // simplify the base type first
            simplifyTypeRestriction(schema, baseType, simplifiedTypeQNames);
            // The base is simplified first so that its kind and extensions are already complete
            // when copied. Kind 16 is replaced by the base's kind; any other kind is kept.
            if (type.getKind() == Type.SIMPLE) {
                type.setKind(baseType.getKind());
            }
            // Extensions already present on the derived type win; only extension keys it lacks are
            // copied from the base.
            Iterator extensionIter = baseType.getExtensionTypes();
            while (extensionIter.hasNext()) {
                String extType = (String) extensionIter.next();
                if (type.getExtension(extType) == null) {
                    type.setExtension(extType, baseType.getExtension(extType));
                }
            }
        }
    }

    /**
     * Simplifies extensions for <code>Type</code>
     */
    public static void simplifyExtensions(Schema schema, Set simplifiedTypeQNames)
            throws SchemaException {
        Iterator namespacesI = schema.getNamespaces().iterator();
        while (namespacesI.hasNext()) {
            simplifyExtensions(schema, schema.getTypes((String) namespacesI.next()), simplifiedTypeQNames);
        }
    }

    /**
     * Simplifies extensions for <code>Type[]</code>
     */
    private static void simplifyExtensions(Schema schema, Iterator typesI, Set simplifiedTypeQNames)
            throws SchemaException {
        while (typesI.hasNext()) {
            Type type = (Type) typesI.next();
            simplifyTypeExtension(schema, type, simplifiedTypeQNames);
        }
    }

    /**
     * Restores Type's attributes, facets, anonymous subtypes and
     * subelements inherited from other (base) <code>Types</code>
     * which are inherited via extension
     */
    private static void simplifyTypeExtension(Schema schema, Type type, Set simplifiedTypeQNames)
            throws SchemaException {
        // process only those types that are
        // inherited by extension
        if (!type.isInheritedByExtension()) {
            // Types not derived by extension return before being marked as processed.
            return;
        }
        // type not yet processed
        // mark type as ready to be simplified
        QName typeName = type.getName();
        // The name is marked before recursing into the base, so a cycle of named bases stops here.
        if (typeName != null) {
            if (simplifiedTypeQNames.contains(typeName)) {
                return;
            }
            simplifiedTypeQNames.add(typeName);
        }
        // prepare to simplify
        Type baseType = type.getBaseType();
        // merge base type contents
        if (baseType != null) {
            // simplify the base type first
            simplifyTypeExtension(schema, baseType, simplifiedTypeQNames);
            // The base is fully extended at this point, so content it inherited from its own bases
            // also reaches this type.
            processAttributes(schema, type, baseType);
            processFacets(schema, type, baseType);
            processSubElements(schema, type, baseType);
            // This runs after processAttributes, so attributes merged in from the base count here;
            // the kind is copied only if the type still has no attributes.
            if ((type.getAttributes() == null || type.getAttributes().length <= 0)) {
                type.setKind(baseType.getKind());
            }
            // Existing extensions on the derived type win over the base's.
            Iterator extensionIter = baseType.getExtensionTypes();
            while (extensionIter.hasNext()) {
                String extType = (String) extensionIter.next();
                if (type.getExtension(extType) == null) {
                    type.setExtension(extType, baseType.getExtension(extType));
                }
            }
        }
    }

    /**
     * Merge attributes of parseInto with attributes from attributes[]
     */
    private static void mergeAttributes(Type parseInto, Attribute[] attributes) {
        // A null array adds nothing.
        if (attributes == null) {
            return;
        }
        Attribute[] attrs = parseInto.getAttributes();
        // With no existing attributes, every incoming one is added without a name check. The
        // parent is saved and restored so the attribute keeps its original owner after being
        // added.
        if (attrs == null || attrs.length == 0) {
            for (int i = 0; i < attributes.length; i++) {
                SchemaConstruct parent = attributes[i].getParent();
                parseInto.addAttribute(attributes[i]);
                attributes[i].setParent(parent);
            }
        } else {
            // Names are compared after dereferencing, so a ref attribute matches a local attribute
            // with the referenced name.
            Attribute[] derefAttrs = new Attribute[attrs.length];
            for (int i = 0; i < attrs.length; i++) {
                derefAttrs[i] = XMLSchemaUtil.dereferenceAttribute(attrs[i]);
            }
            attrs = derefAttrs;
            // attrs is not refreshed inside this loop, so two incoming attributes with the same
            // name are both added.
            for (int i = 0; i < attributes.length; i++) {
                QName n = XMLSchemaUtil.dereferenceAttribute(attributes[i]).getName();
                int j;
                for (j = 0; j < attrs.length; j++) {
                    if (attrs[j].getName().equals(n)) {
                        break;
                    }
                }
                // j reaching attrs.length means no existing attribute has this name; same-named
                // attributes already on the target are kept.
                if (j == attrs.length) {
                    SchemaConstruct parent = attributes[i].getParent();
                    parseInto.addAttribute(attributes[i]);
                    attributes[i].setParent(parent);
                }
            }
        }
    }

    /**
     * Supports recursive extraction of attributes from <code>AttributeGroup[]</code> passed
     */
    private static void mergeAttributeGroups(Type parseInto, AttributeGroup[] groups) {
        if (groups == null) {
            return;
        }
        // Each group's own attributes are merged before those of its nested groups, depth first.
        for (int i = 0; i < groups.length; i++) {
            mergeAttributes(parseInto, groups[i].getAttributes());
            mergeAttributeGroups(parseInto, groups[i].getAttributeGroups());
        }
    }

    /**
     * Merge base type attributes and attribute groups into parseInto
     */
    private static void processAttributes(Schema schema, Type parseInto, Type type) {
        mergeAttributes(parseInto, type.getAttributes());
        mergeAttributeGroups(parseInto, type.getAttributeGroups());
    }

    /**
     * Merge parent facets with child facets
     */
    private static void processFacets(Schema schema, Type parseInto, Type baseType) {
        Map baseTypeFacets = baseType.getFacets();
        // A base without facets leaves the derived facets unchanged.
        if (baseTypeFacets == null) {
            return;
        }
        Map typeFacets = parseInto.getFacets();
        if (typeFacets == null) {
            // A new map is filled, so later changes to the derived type's facets do not write into
            // the base's map.
            typeFacets = new HashMap(11);
            typeFacets.putAll(baseTypeFacets);
            parseInto.setFacets(typeFacets);
        } else {
            Iterator i = baseTypeFacets.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                QName key = (QName) e.getKey();
                Object value = e.getValue();
                // A facet already set on the derived type overrides the base facet with the same
                // key.
                if (typeFacets.containsKey(key)) {
                    continue;
                }
                typeFacets.put(key, value);
            }
        }
    }

    /**
     * Merge parent's sub constructs defs with child subconstructs
     * defs is complex content Type
     */
    private static void processSubElements(Schema schema, Type parseInto, Type baseType)
            throws SchemaException {

        SchemaConstruct[] typeConstructs = parseInto.getSubconstructs();
        SchemaConstruct[] baseConstructs = baseType.getSubconstructs();

        // With no base content there is nothing to merge; a derived type with no content of its
        // own takes the base content as is.
        if (baseConstructs == null || baseConstructs.length == 0) {
            return;
        }
        if (typeConstructs == null || typeConstructs.length == 0) {
            parseInto.setSubconstructs(baseConstructs);
            return;
        }
        // Concatenation needs both types to be kind 35 and at least one of them to have maxOccurs
        // of 0 or 1.
        if (parseInto.getKind() == Type.SEQUENCE && baseType.getKind() == Type.SEQUENCE &&
                (parseInto.getMaxOccurs() >= 0 && parseInto.getMaxOccurs() <= 1 ||
                baseType.getMaxOccurs() >= 0 && baseType.getMaxOccurs() <= 1)) {
            // both are sequences, so we can merge both type
            // constructs without breaking the type contents
            SchemaConstruct[] subconstructs = new
                    SchemaConstruct[typeConstructs.length + baseConstructs.length];
            // Base content comes first: base (a, b) and derived (c) become (a, b, c).
            int p = 0;
            for (int i = 0; i < baseConstructs.length; i++) {
                subconstructs[p++] = baseConstructs[i];
            }
            for (int i = 0; i < typeConstructs.length; i++) {
                subconstructs[p++] = typeConstructs[i];
            }
            parseInto.setSubconstructs(subconstructs);
            return;
        } else {
            // lets clone user's type and
            // replace it with <sequence> of old user's type and base type.
            // wrap old type and base type into sequence

            Type t = (Type) parseInto.clone();
            // The clone is taken before the kind and occurrences change, so it keeps the derived
            // type's original kind, bounds and content.
            parseInto.setKind(Type.SEQUENCE);
            parseInto.setMinOccurs(1);
            parseInto.setMaxOccurs(1);

            // Here the clone comes before the base, the opposite order from the concatenation
            // branch.
            parseInto.setSubconstructs(new SchemaConstruct[]{t, baseType});

        }
    }

    /**
     * Traverses Types and fills them with members. Members are
     * array content type members, compositor members and anonymous
     * types members.
     */
    public static void setMembers(Schema schema) throws SchemaException {
        // track named types already processed
        Set processedTypes = new HashSet();

        // One processed set spans top-level types and element types of all namespaces, so each
        // named type gets its members only once.
        Iterator namespacesI = schema.getNamespaces().iterator();
        while (namespacesI.hasNext()) {
            String ns = (String) namespacesI.next();
            setMembers(schema, schema.getTypes(ns), processedTypes);
            setMemberElements(schema, schema.getElements(ns), processedTypes);
        }
    }

    /**
     * Traverses <code>Types</code> and fills them with members
     */
    private static void setMembers(Schema schema, Iterator typesI, Set simplifiedTypeQNames)
            throws SchemaException {
        while (typesI.hasNext()) {
            Type type = (Type) typesI.next();
            setMembers(schema, type, simplifiedTypeQNames);
        }
    }

    /**
     * Traverses top level Elements and fill members of ElementType
     */
    private static void setMemberElements(Schema schema, Iterator elementsI, Set simplifiedTypeQNames)
            throws SchemaException {
        while (elementsI.hasNext()) {
            Member member = (Member) elementsI.next();
            setMembers(schema, member, simplifiedTypeQNames);
        }
    }

    /**
     * Fill element's type members
     */
    private static void setMembers(
            Schema schema, Member member, Set simplifiedTypeQNames)
            throws SchemaException {
        setMembers(schema, member.getType(), simplifiedTypeQNames);
    }

    /**
     * Create members for array types
     */
    private static void setMembers(
            Schema schema, Type type, Set simplifiedTypeQNames)
            throws SchemaException {

        // A member without a type ends here.
        if (type == null) {
            return;
        }

        // at first process the case when a type references another
        SchemaConstruct referencedConstruct = type.getReferencedConstruct();
        // The last construct in the reference chain must be a Type, or the cast fails. This runs
        // on every visit, before the processed check.
        if (referencedConstruct != null) {
            // go while refs.ref != null
            while (referencedConstruct.getReferencedConstruct() != null) {
                referencedConstruct = referencedConstruct.getReferencedConstruct();
            }
            // get kind from referenced construct

            type.setKind(((Type) referencedConstruct).getKind());
        }
        // see whether current type inherits from base type
        Type baseType = type.getBaseType();
        if (baseType != null) {
            // if types definition was parsed
            // then base type exists because it
            // was read from schema and inserted
            // into SchemaModel. if type references it
            // then the referenced type will always
            // get kind from base type in the above code fragment

            // derrived from soap array
            // also process anonymous types
            setMembers(schema, baseType, simplifiedTypeQNames);

            QName bname = baseType.getName();
            // Only types whose direct base is the SOAP encoding Array are given an item member.
            if (bname != null && bname.equals(soapencArray)) {

                SchemaConstruct[] subs = type.getSubconstructs();
                // An item member is created only when the type has no subconstructs of its own.
                // Its type comes from the array member type, or else xsd:anyType.
                if (subs == null || subs.length == 0) {
                    Type memberType = XMLSchemaUtil.getArrayMemberType(schema, type);
                    if (memberType == null) {
                        if (subs != null && subs.length == 1) {
                            memberType = XMLSchemaUtil.getConstructType(subs[0]);
                        }
                        if (memberType == null) {
                            memberType = XMLSchemaUtil.getSchemaType(schema,
                                    new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
                        }
                    }
                    // The item member has no namespace, and maxOccurs -1 marks it unbounded.
                    Member m = new Member(new QName(null, "item"), memberType);
                    // unbounded
                    m.setMaxOccurs(-1);
                    type.setSubconstructs(new SchemaConstruct[]{m});
                }
                // Types derived from the SOAP encoding Array are set to kind 35 even when they
                // already have subconstructs.
                type.setKind(Type.SEQUENCE);
            }
        }
        // mark type as ready to be simplified
        QName typeName = type.getName();
        // The kind and array handling above run on every visit; only the member collection below
        // is guarded by the processed set.
        if (typeName != null) {
            if (simplifiedTypeQNames.contains(typeName)) {
                return;
            }
            simplifiedTypeQNames.add(typeName);
        }
        // prepare to simplify

        // retrieve eventualy placed within complex content anonymous types members
        SchemaConstruct[] subconstructs = type.getSubconstructs();

        // Members are collected in document order, with nested compositors and anonymous types
        // flattened into one list.
        ArrayList subs = new ArrayList();
        processSubconstructs(schema, subconstructs, subs, simplifiedTypeQNames);

        Member[] members = (Member[]) subs.toArray(new Member[subs.size()]);
        type.setMembers(members);
    }

    /**
     * recursive traverses constructs tree and extracts members into
     * placeTo
     */
    private static void processSubconstructs(Schema schema, SchemaConstruct[] subconstructs,
                                             ArrayList placeTo, Set simplifiedTypeQNames)
            throws SchemaException {
        if (subconstructs == null) {
            return;
        }
        for (int i = 0; i < subconstructs.length; i++) {
            // The member's own type is filled first and then the member is added. Types contribute
            // only their members, and other constructs are ignored.
            if (subconstructs[i] instanceof Member) {
                setMembers(schema, (Member) subconstructs[i], simplifiedTypeQNames);
                placeTo.add(subconstructs[i]);
            } else if (subconstructs[i] instanceof Type) {
                processSubconstructs(schema, ((Type) subconstructs[i]).getSubconstructs(),
                        placeTo, simplifiedTypeQNames);
            }
        }
    }
}
