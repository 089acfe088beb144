/*
 * Maps schema types to types of one language, as a list of TypeMapImpl pairs kept in insertion
 * order. addMap() builds and appends a pair in one call, while createTypeMapImpl() and
 * addTypeMap() split those steps. The part is also named, documentable and ordered through
 * DeploymentPartDNOImpl.
 */
package com.ixretia.wasp.dd;

import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.TypeMapping;

public class TypeMappingImpl extends DeploymentPartDNOImpl implements TypeMapping {

    /**
     * One schema type and the language type it maps to.
     */
    public class TypeMapImpl implements TypeMap {
        private QName schemaType;
        private String mapsTo;

        public QName getSchemaType() {
            return schemaType;
        }

        public void setSchemaType(QName schemaType) {
            this.schemaType = schemaType;
        }

        public String getMapsTo() {
            return mapsTo;
        }

        public void setMapsTo(String mapsTo) {
            this.mapsTo = mapsTo;
        }
    }

    private String language;
    /**
     * Nothing stops two pairs for the same schema type; both stay in the list, and getMaps()
     * returns the list live.
     */
    private List maps = new Vector();

    public TypeMappingImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public TypeMappingImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List getMaps() {
        return maps;
    }

    /**
     * For example, addMap({urn:x}date, "java.util.Date") appends one pair holding those two
     * values.
     */
    public void addMap(QName schemaType, String mapsTo) {
        TypeMapImpl map = createTypeMapImpl();
        map.setSchemaType(schemaType);
        map.setMapsTo(mapsTo);
        addTypeMap(map);
    }

    /**
     * Creates a map that is not yet added.
     */
    public TypeMapImpl createTypeMapImpl() {
        return new TypeMapImpl();
    }

    public void addTypeMap(TypeMapImpl map) {
        maps.add(map);
    }
}
