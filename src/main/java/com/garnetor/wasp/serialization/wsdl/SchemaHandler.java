package com.garnetor.wasp.serialization.wsdl;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * TODO: name this class & interface better

 User might want to specify new type of element during serialization,
 for example to declare that serialized element should have wsdl:anyType type
 in the WSDL, that the element should be written with its Java type applied
 by wsi:swapType attribute, or that the element should be treated as array

 */
public final class SchemaHandler implements SchemaContext {
	/**
	 * Initial capacity of the four parallel stacks, which are indexed by the same position.
	 */
	private int constructStackSize = 5;
	private SchemaConstruct[] constructStack = new SchemaConstruct[constructStackSize]; //instances of Member or Type.
	private Type[] typeStack = new Type[constructStackSize]; //a stack for temporary types specification if it doesn't match original type
	private Type[] originalTypeStack = new Type[constructStackSize]; //a stack for original types. just a cache that is sometimes useful. The moral thing to do it to not use this.
	private int[] iteratorStack = new int[constructStackSize];
	private int constructStackTop = -1;
	private int constructStackBase = -1;
    private int enterLevel = 0;
    private Schema types;

	private final boolean ignoreNamespacesInDeserialization = true;

	public final void init() {
		this.constructStackTop = -1;
        this.enterLevel = -1;
		this.types = null;
	}

	public final void setSchema(Schema types) {
		this.constructStackTop = -1;
		this.types = types;
	}

	public final Schema getSchema() {
		return types;
	}

    public State putMember(Member member) {
        return putSchemaConstruct(member);
    }

    public State putSchemaConstruct(SchemaConstruct schemaConstruct) {
        //TODO: perhaps zero occurrence check for put - ie. check if last construct > 0 occurrence
        State ret = new SchemaContextState(constructStackTop, enterLevel++, this.constructStackBase);

        assureConstructStackSize();

        this.constructStack[++this.constructStackTop] = schemaConstruct;
        this.typeStack[this.constructStackTop] = this.originalTypeStack[this.constructStackTop] = null;
        this.iteratorStack[this.constructStackTop] = 0;

        return ret;
    }

	public final State enterCurrentMember() {
		State ret = new SchemaContextState(constructStackTop, enterLevel++, this.constructStackBase);
		// The base must point at the slot of the construct being entered before its children are
		// pushed above it. nextSchemaConstruct stops there and leave restores the previous base.
		this.constructStackBase = this.constructStackTop;

		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		//push I'm complex type - entering sequence, all, choice of given type
		//XXX: let elements enter the sequence from this next sequence handler
		//or notify them about their stack top
		Type cm = this.getCurrentConstructSchemaType();
		this.pushSubconstructsInReverseOrder(cm);

		//I am a new stack base
		assureConstructStackSize();

		// A null slot above the pushed children marks the entered level. nextSchemaConstruct steps
		// down from it onto the first child, which was pushed last.
		this.constructStack[++this.constructStackTop] = null;
		this.typeStack[this.constructStackTop] = null;
		this.originalTypeStack[this.constructStackTop] = null;
		this.iteratorStack[this.constructStackTop] = 0;

		return ret;
	}

	/**
	 Get the subconstructs from the Type and push them in to
	 stack in reverse order onto the stack.
	 */
	private final void pushSubconstructsInReverseOrder(Type cm) {
		// A type with no subconstructs pushes nothing, so the entered level holds only the null
		// marker.
		SchemaConstruct[] subconstructs = cm.getSubconstructs();
		if (subconstructs != null) {
			SchemaConstruct subconstruct;

			for (int i = subconstructs.length - 1; i >= 0; i--) {
				assureConstructStackSize();

				this.constructStackTop++;
				subconstruct = subconstructs[i];

				//make a copy of the reference and store it
				if (subconstruct.getReferencedConstruct() != null) {
					//workaround recursive methods locking for multithreading
					subconstruct = flatReference(subconstructs, i);
				}

				constructStack[this.constructStackTop] = subconstruct;
				typeStack[this.constructStackTop] = null;
				originalTypeStack[this.constructStackTop] = null;
			} //~for
		}
	}

	//workaround recursive methods locking for multithreading
	private final static synchronized SchemaConstruct flatReference(SchemaConstruct[] constructs, int pos){
		SchemaConstruct cloned = flatReference(constructs[pos]);
		constructs[pos] = cloned;
		return cloned;
	}

	/**
	 * Follows a reference chain to its final target and returns a clone of it, so the shared
	 * referenced construct is never changed. A construct with no reference is returned as is, not
	 * cloned.
	 */
	private static final SchemaConstruct flatReference(SchemaConstruct s) {
		SchemaConstruct referenced = s.getReferencedConstruct();
		if (referenced == null){
			return s;
		}else{
			SchemaConstruct cloned = flatReference(referenced);
			cloned = (SchemaConstruct)cloned.clone();
			// The clone carries the multiplicity of the referenced construct, so the occurs values
			// of the referring construct are copied over. For example, a ref with maxOccurs -1 to
			// an element with maxOccurs 1 yields a clone with maxOccurs -1.
			if (cloned instanceof RepeatableSchemaConstruct){
				//the recursive call might have overwritten the multiplicity
				((RepeatableSchemaConstruct)cloned).setMinOccurs(((RepeatableSchemaConstruct)s).getMinOccurs());
				((RepeatableSchemaConstruct)cloned).setMaxOccurs(((RepeatableSchemaConstruct)s).getMaxOccurs());
			}
			return cloned;
		}
	}

	/**
	 Every element must leave a member or type even for zero occurrence.
	 It's suggested that the user checks for the local name of the leaving
	 element instead of the member.
	 */
	public final void leave(State state) {
        SchemaContextState schemaContextState = (SchemaContextState) state;

        int requiredLevel = schemaContextState.enterLevel;
        // States must be left in reverse order of creation. For example, after two puts with no
        // leave, leaving the first state reports "1 leaves missing".
        if (requiredLevel != this.enterLevel - 1) {
            throw new IllegalStateException("Leaving from a bad state, " + (this.enterLevel - 1 - requiredLevel) + " leaves missing");
        }

        this.enterLevel--;
		// Restores the top and base saved before the matching put or enter, which drops everything
		// pushed since then.
		this.constructStackTop = schemaContextState.constructStackTop;
		this.constructStackBase = schemaContextState.constructStackBase;
	}

	/**
	 Returns current member you are in, its type can be
	 changed with replaceTopMember method
	 */
	public final Member getCurrentMember() {
        return (Member) getCurrentSchemaConstruct();
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		SchemaConstruct m = this.constructStack[this.constructStackTop];

        if (m == null) return m;

		//replace type of the member if specified
		Type t = this.typeStack[this.constructStackTop];

		if (t != null) {
			Type mType = XMLSchemaUtil.getConstructType(m);
            SchemaConstruct.ConstructType mtp = m.getConstructType();

			// When the temporary type differs, the stack slot gets a clone that records the
			// original type, and a further clone carrying the temporary type is returned. Callers
			// therefore get a new object on each call and must not rely on its identity.
			if (mType != t) {
				m = (SchemaConstruct) m.clone();
				this.constructStack[this.constructStackTop] = m;
				this.originalTypeStack[this.constructStackTop] = mType;

                if (mtp == SchemaConstruct.ConstructType.MEMBER) {
                    Member ret = (Member) ((Member) m).clone();
                    ret.setType(t);
                    return ret;
                } else if (mtp == SchemaConstruct.ConstructType.ATTRIBUTE) {
                    Attribute ret = (Attribute) ((Attribute) m).clone();
                    ret.setType(t);
                    return ret;
                } else if (mtp == SchemaConstruct.ConstructType.TYPE) {
                    // For a type construct the temporary type itself stands in for it.
                    return t;
                } else throw new RuntimeException("Don't know how to handle " + m);
			}
		}

		return this.constructStack[this.constructStackTop];
	}

	/**
	 Quickly moves to next member
	 */
	public final Member nextMember() {
        SchemaConstruct ret;
        //XXX: here we skip until we encounter member; it is unclear whether we should do this
        //it might be ok for sequences (uncertain), but probably not for all & choice
        //since the calling user should fix the state after get/set of ref to type
        do {
            ret = nextSchemaConstruct();
        } while (ret != null && !(ret.getConstructType() == SchemaConstruct.ConstructType.MEMBER));
        return (Member) ret;
    }

	/**
	 Quickly moves to next member
	 */
	public final SchemaConstruct nextSchemaConstruct() {
		//next sequence element based on the stack content
		if (constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		this.constructStackTop--; //skip over the returned member
		// Stepping below the bottom keeps the top at 0 and returns null.
		if (this.constructStackTop < 0) {
			//empty stack
			this.constructStackTop = 0;
			return null;
		}

		// Reaching the base means the children of the entered construct are used up. The null
		// marker is put back so that repeated calls keep returning null and never step below the
		// base.
		if (this.constructStackTop == this.constructStackBase) {
			assureConstructStackSize();

			this.constructStackTop++;
			this.constructStack[this.constructStackTop] = null;

			return null;
		}

		return this.constructStack[this.constructStackTop];
	}

	public final SchemaConstruct nextSchemaConstruct(String namespaceURI, String localPart) {
		// Requires at least one slot below the top, since the base slot must hold the type whose
		// children are searched.
		if (constructStackTop <= 0) {
			throw new IllegalStateException("Invalid state");
		}

		QName currentName = getCurrentConstructName();
		if (currentName != null) {
            if (!currentName.getNamespaceURI().equals(namespaceURI)){

            }
			// Only the local part is compared, so a name from another namespace still matches the
			// current construct.
			if (currentName.getLocalPart().equals(localPart)) {
				return getCurrentSchemaConstruct();
			}
		}

		int basePos = this.constructStackBase;

		//we need type because it might be array-type
		Type tp = this.getConstructSchemaType(basePos);

		// -1 stands for an unbounded maxOccurs.
		boolean multiplicity = tp.getMaxOccurs() > 1 || tp.getMaxOccurs() == -1;
		if (this.constructStack[basePos].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
			Member m = (Member) this.constructStack[basePos];
			multiplicity = multiplicity || m.getMaxOccurs() > 1 || m.getMaxOccurs() == -1;
		}

        SchemaConstruct next;
		//If occurs attribute != 1, it might be array
		if (tp.getKind() == Type.SEQUENCE) {
			next = findNextInAll(namespaceURI, localPart, tp, basePos, multiplicity);
            return next;
        } else if (tp.getKind() == Type.ALL) {
			next = findNextInAll(namespaceURI, localPart, tp, basePos, multiplicity);
            return next;
		} else if (tp.getKind() == Type.CHOICE) {
			next = findNextInChoice(namespaceURI, localPart, tp, basePos, multiplicity);
            return next;
		}

		throw new UnsupportedOperationException("unhandled type " + tp.toIndentedString() + " in " +
			this.toString(true));
    }

	private SchemaConstruct findNextInSequence(String namespaceURI, String localPart,
			Type tp, int baseTypePos, boolean array) {
		this.constructStackTop = baseTypePos + 1;
		assureConstructStackSize();

		QName lookedName = new QName(namespaceURI, localPart);

		//TODO: write this better
		//1. could be list instead of array
		//2. if maxOccurs != 1 for complex type, one level should be removed
		//   ...that can't be because this is sequence, not array
		SchemaConstruct[] subconstructs = tp.getSubconstructs();
		SchemaConstruct next;

		for (int i = this.iteratorStack[baseTypePos]; i < subconstructs.length; i++) {
			if (subconstructs[i].getConstructType() != SchemaConstruct.ConstructType.MEMBER) {
				throw new UnsupportedOperationException("todo");
			}

			int subconstructOccurs = XMLSchemaUtil.getConstructType(subconstructs[i]).getMaxOccurs();

			if (subconstructOccurs == 1) {
				if (subconstructs[i].getName().equals(lookedName) ||
						subconstructs[i].getName().getLocalPart().equals(localPart)) {
					this.constructStack[this.constructStackTop] = subconstructs[i];
					this.typeStack[this.constructStackTop] = null;
					this.originalTypeStack[this.constructStackTop] = null;

					this.iteratorStack[baseTypePos] = i + 1;
					next = subconstructs[i];
					return next;
				} else //check if zero occurs
				{
					if (XMLSchemaUtil.getConstructType(subconstructs[i]).getMinOccurs() == 0) {
						continue;
					} else {
						return null;
					}
				}
			} else if (subconstructOccurs == -1) {
				if (subconstructs[i].getName().equals(lookedName) ||
						subconstructs[i].getName().getLocalPart().equals(localPart)) {
					this.constructStack[this.constructStackTop] = subconstructs[i];
					this.typeStack[this.constructStackTop] = null;
					this.originalTypeStack[this.constructStackTop] = null;
					next = subconstructs[i];
					return next;
				}
			} else {
				throw new UnsupportedOperationException("todo");
			}
		}

		this.constructStack[this.constructStackTop] = null;

		return null;
	}

	private SchemaConstruct findNextInAll(String namespaceURI, String localPart,
			Type tp, int baseTypePos, boolean array) {
		// Any match replaces the slot just above the base, dropping whatever stood above it.
		this.constructStackTop = baseTypePos + 1;

		assureConstructStackSize();

		QName lookedName = new QName(namespaceURI, localPart);

		//TODO: write this better
		//1. could be list instead of array
		//2. if maxOccurs != 1 for complex type, one level should be removed
		SchemaConstruct[] subconstructs = tp.getSubconstructs();
		SchemaConstruct next;

		// Scans from the first subconstruct on every call, so order in the input does not matter.
		// Names match by full QName or by local part alone.
		for (int i = 0; i < subconstructs.length; i++) {
			if (subconstructs[i].getConstructType() != SchemaConstruct.ConstructType.MEMBER) {
				throw new UnsupportedOperationException("todo; stack trace " + this.toString(true));
			}

			QName name = subconstructs[i].getName();

            if (name.equals(lookedName) ||
                subconstructs[i].getName().getLocalPart().equals(localPart)) {
                this.constructStack[this.constructStackTop] = subconstructs[i];
                this.typeStack[this.constructStackTop] = null;
                this.originalTypeStack[this.constructStackTop] = null;

                next = subconstructs[i];
                return next;
            }
		}

		// With no match the slot above the base holds null and null is returned.
		this.constructStack[this.constructStackTop] = null;
		return null;
	}

	private SchemaConstruct findNextInChoice(String namespaceURI, String localPart,
			Type tp, int baseTypePos, boolean array) {
		//TODO: moze biti array
		return findNextInAll(namespaceURI, localPart, tp, baseTypePos, array);
	}

	/**
	 Don't use temporaryType if not necessary; consume this only if
	 you think user knows what is doing. This complex operation resolves
	 Element => Type. It doesn't do anything for complex types
	 */
	public final void replaceTopMember(QName name, Type type) {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Invalid state - nothing to replace");
		}

		//create new member with that name
		Member member = new Member(name, type);

		//remember the original type of this element
		SchemaConstruct m = this.constructStack[this.constructStackTop];

		Type mType = XMLSchemaUtil.getConstructType(m);
		// The original type is kept so getOriginalType can return it after the slot holds the new
		// member.
		this.originalTypeStack[this.constructStackTop] = mType;

		//replace the type, even if the original type is the same
		//because the state might be reset after the get/set of the reference of the schema type
		this.constructStack[this.constructStackTop] = member;
		this.typeStack[this.constructStackTop] = type;
	}

	private final void assureConstructStackSize() {
		// Called before every push. The stacks grow by 5 when the next push would run past the
		// end, for example from 5 to 10 slots when the top is 4.
		if (this.constructStackTop + 1 == this.constructStackSize) {
			int os = this.constructStackSize;

			//increase stacks
			this.constructStackSize += 5;

			// All four stacks grow together so that one index keeps addressing the same entry in
			// each.
			SchemaConstruct[] newMemberStack = new SchemaConstruct[this.constructStackSize];
			Type[] newTypeStack = new Type[this.constructStackSize];
			Type[] newOriginalTypeStack = new Type[this.constructStackSize];
			int[] newIteratorStack = new int[this.constructStackSize];

			System.arraycopy(this.constructStack, 0, newMemberStack, 0, os);
			System.arraycopy(this.typeStack, 0, newTypeStack, 0, os);
			System.arraycopy(this.originalTypeStack, 0, newOriginalTypeStack, 0, os);
			System.arraycopy(this.iteratorStack, 0, newIteratorStack, 0, os);

			this.constructStack = newMemberStack;
			this.typeStack = newTypeStack;
			this.originalTypeStack = newOriginalTypeStack;
			this.iteratorStack = newIteratorStack;
		}
	}

	/**
	 * Snapshot of top, base and enter level taken before a put or enter, so leave can check order
	 * and restore the stack.
	 */
	final static class SchemaContextState implements State {
		int constructStackTop;
        int enterLevel;
        int constructStackBase;

		SchemaContextState(int stackTop, int enterLevel, int stackBase) {
			this.constructStackTop = stackTop;
            this.enterLevel = enterLevel;
            this.constructStackBase = stackBase;
		}
	}

	/**
        @return - original type that was replaced with newType member
	 Replace the type of the element/member in the current state
	 XXX: change this so that we can set the occurs attribute inside Type
	 Don't use if not necessary. Very simple, but user might not understand
	 side effects
	 */
	public final Type replaceTopMemberType(Type newType) {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Invalid state - nothing to replace");
		}

		// The temporary type is set and the original type is recorded. The construct in the slot
		// is left alone, and its own type is returned.
		this.typeStack[this.constructStackTop] = newType;

        SchemaConstruct m = this.constructStack[this.constructStackTop];
        SchemaConstruct.ConstructType mtp = m.getConstructType();
        Type mType;

        if (mtp == SchemaConstruct.ConstructType.MEMBER) {
            mType = ((Member) m).getType();
        } else if (mtp == SchemaConstruct.ConstructType.ATTRIBUTE) {
            mType = ((Attribute) m).getType();
        } else if (mtp == SchemaConstruct.ConstructType.TYPE) {
            mType = (Type) m;
        } else throw new RuntimeException("Don't know how to handle " + m);

        if (this.originalTypeStack[this.constructStackTop] == null) {
            this.originalTypeStack[this.constructStackTop] = mType;
        }

        return mType;
	}

	/**
	 Returns original type that was replaced with replaceTopMember,
	  or current if not changed
	 */
	public final Type getOriginalType() {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		// The original type is found on the first call and cached in its slot.
		if (this.originalTypeStack[this.constructStackTop] == null) {
			this.originalTypeStack[this.constructStackTop] = this.getCurrentConstructSchemaType();
		}

		return this.originalTypeStack[this.constructStackTop];
	}

	/**
	 Returns current temporary or original type
	 */
	public final Type getCurrentConstructSchemaType() {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		return this.getConstructSchemaType(this.constructStackTop);
	}

	private final Type getConstructSchemaType(int pos) {
		// A temporary type takes precedence over the construct's own type. Null marker slots give
		// null.
		if (this.typeStack[pos] != null) {
			return this.typeStack[pos];
		}

		SchemaConstruct m = this.constructStack[pos];

		if (m != null) {
			Type mType = XMLSchemaUtil.getConstructType(m);

			return mType;
		}

		return null;
	}

	public final QName getCurrentConstructName() {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

        if (this.constructStack[this.constructStackTop] != null) return getName(this.constructStack[this.constructStackTop]);
        else return null;
    }

    private QName getName(SchemaConstruct m) {
        // A reference takes the name of the construct it refers to, following the whole chain.
        if (m.getReferencedConstruct() != null) return getName(m.getReferencedConstruct());
        else return m.getName();
    }

    /**
	 If the type was temporary, it returns type of that temporary type
	 */
	public final SchemaConstruct.ConstructType getCurrentConstructType() {
		if (this.constructStackTop < 0) {
			throw new IllegalStateException("Bad state");
		}

		// The top slot must hold a construct, not the null marker of an entered level.
		SchemaConstruct m = this.constructStack[this.constructStackTop];

		return m.getConstructType();
	}

	/**
	 It might be array if maxOccurs != 1 for either member or type,
	 or one of the types is list
	 */
	public boolean isCurrentConstructArray() {
		SchemaConstruct m = this.constructStack[this.constructStackTop];
		boolean isArray = false;

		//give a first shot to members
		if (m instanceof RepeatableSchemaConstruct) {
			int mo = ((RepeatableSchemaConstruct)m).getMaxOccurs();
			if (mo == -1 || mo > 1) {
				isArray = true;
			}
		}

		if (!isArray) {
			Type t = this.getCurrentConstructSchemaType();
			isArray = XMLSchemaUtil.isArray(t);
		}

		return isArray;
	}

	public String toString() {
		return toString(true);
	}

	public String toString(boolean verbose) {
		StringBuffer ret = new StringBuffer();
		ret.append("    ElementStack[\n");

		// Prints from the top down and skips null marker slots. Only the first slot with a type
		// gets the full indented form.
		for (int i = this.constructStackTop; i >= 0; i--) {
			if (this.constructStack[i] != null) {
				ret.append("        ");
				ret.append(this.constructStack[i].getName());
				ret.append("[type=");

				if (verbose) {
					Type t = this.getConstructSchemaType(i);
					if (t != null) {
						ret.append(t.toIndentedString());
						verbose = false; //already printed indented string; nobody wants tons of info
					}
				}

				ret.append(this.getConstructSchemaType(i));
				ret.append("]\n");
			}
		}

		ret.append("]");
		return ret.toString();
	}
}
