package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.OrderedPart;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * Flattens a processing and its nested processings into the parts of one kind, in the order their
 * preceding and following parts ask for; otherwise in document order. A nested processing is a
 * group: its parts stay together.
 */
public class DescriptorHelper {

    public static Iterator getProcessedInterceptors(Processing p) {
        return getProcessed(p, Interceptor.class);
    }

    public static Iterator getProcessedSerializations(Processing p) {
        return getProcessed(p, Serialization.class);
    }

    public static Iterator getProcessedFaultSerializations(Processing p) {
        return getProcessed(p, FaultSerialization.class);
    }

    public static Iterator getProcessedHeaderProcessors(Processing p) {
        return getProcessed(p, HeaderProcessor.class);
    }

    public static Iterator getProcessedTypeMappings(Processing p) {
        return getProcessed(p, TypeMapping.class);
    }

    /**
     * The processings nested in p, at any depth, that have schemas of their own.
     */
    public static Iterator getProcessedSchemaProcessings(Processing p) {
        List result = new Vector();
        addSchemaProcessings(p, result);
        return result.iterator();
    }

    private static void addSchemaProcessings(Processing p, List result) {
        for (Iterator it = p.getProcessings().iterator(); it.hasNext();) {
            Processing sub = (Processing) it.next();
            if (sub.getSchemas().size() != 0 && !result.contains(sub)) result.add(sub);
            addSchemaProcessings(sub, result);
        }
    }

    private static Iterator getProcessed(Processing p, Class kind) {
        QNameDAG dag = new QNameDAG();
        insert(dag, p, kind);
        return dag.getSortedObjects().iterator();
    }

    private static void insert(QNameDAG dag, Processing p, Class kind) {
        for (Iterator it = ((ProcessingImpl) p).getWholeMess().iterator(); it.hasNext();) {
            Object o = it.next();
            if (kind.isInstance(o)) {
                dag.insertOrderInfo((OrderedPart) o, ((NamedPart) o).getName(), QNameDAG.ELEMENT_OF_GROUP);
            } else if (o instanceof Processing) {
                dag.insertOrderInfo((Processing) o, ((Processing) o).getName(), QNameDAG.GROUP);
                insert(dag, (Processing) o, kind);
            }
        }
    }
}
