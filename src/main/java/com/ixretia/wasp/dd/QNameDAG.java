/*
 * Orders deployment parts by building a directed graph from each part's lists of preceding and
 * following parts, then emitting the parts in topological order. Nodes are keyed by qualified
 * name, so a name mentioned before its part is inserted gets a placeholder that takes the part and
 * its order on arrival. A group part gets a hidden end node, and later parts become members placed
 * between the group's start and end. Among nodes that are free to go next, insertion order wins.
 */
package com.ixretia.wasp.dd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

/**
 * This directed acyclic graph is the data structure to hold the order information
 * of deployment parts and to generate sorted list of objects.
 *
 */
class QNameDAG {

    public final static boolean ELEMENT_OF_GROUP = false;
    public final static boolean GROUP = true;

    private HashMap qNames = new HashMap();
    private HashMap objects = new HashMap();
    private HashSet  zeroInDegreeNodes = new HashSet();

    /**
     * Following parts get links from this node, and preceding parts get links into it. Each later
     * non-group part becomes a member of the most recently inserted group.
     */
    public void insertOrderInfo(OrderedPart part, QName obj, boolean orderGroup) {
        GraphNode node = getNode(obj, part, preferredOrder++);
        if (orderGroup) {
            groupNode = node;
            node.setGroup();
        } else {
            if (groupNode != null) groupNode.addGroupMember(node);
        }

        GraphNode node2;

        QName[] objs = part.getFollowingParts();
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                node2 = getNode(objs[i]);
                node.addLink(node2);
            }
        }
        objs = part.getPrecedingParts();
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                node2 = getNode(objs[i]);
                node2.addLink(node);
            }
        }
    }

    public void insertOrderInfo(DeploymentPart part) {
        getNode(null, part, preferredOrder++);
    }


    private int preferredOrder = 0;
    private int nodeCount = 0;
    private GraphNode groupNode;

    static final public int NO_PREFERRED_ORDER = -1;


    /**
     * Fills a placeholder made earlier by getNode(QName) and gives it this insertion order, unless
     * it already has one.
     */
    private GraphNode getNode(QName key, Object obj, int preferredOrder) {
        if (qNames.containsKey(key)) {
            GraphNode node = (GraphNode)qNames.get(key);
            node.object = obj;
            if (node.preferredOrder == NO_PREFERRED_ORDER) node.preferredOrder = preferredOrder;
            objects.put(obj, node);
            return node;
        }
        else {
            GraphNode node = new GraphNode(key, obj, preferredOrder);
            objects.put(obj, node);
            if (key != null) qNames.put(key, node);
            return node;
        }
    }

    private GraphNode getNode(QName key) {
        if (qNames.containsKey(key)) {
            return (GraphNode)qNames.get(key);
        }
        else {
            // A placeholder has no part and order -1, so it sorts ahead of every inserted node. If
            // it is never filled it emits nothing, but it still orders its neighbours.
            GraphNode node = new GraphNode(key, null, NO_PREFERRED_ORDER);
            qNames.put(key, node);
            return node;
        }
    }

    /**
     * Kahn's sort: repeatedly take the smallest node with no remaining incoming links, emit its
     * part unless it is a group start, a group end or an empty placeholder, and release its
     * successors. In-degrees are lowered and not restored, so only the first call gives the full
     * order, and nodes on a cycle never reach zero and are left out. Example: group G has members
     * A then B, and B lists A as following; G releases only B, then B releases A, giving [B, A].
     */
    public Vector getSortedObjects()  {
        Vector sorted = new Vector();
        TreeSet s = new TreeSet();
        s.addAll(zeroInDegreeNodes);
        while(!s.isEmpty()) {
            GraphNode n = (GraphNode)s.first();
            s.remove(n);
            if (!n.groupNode) {
                if (n.object != null) sorted.add(n.object);
            }
            for(Iterator i= n.next.iterator(); i.hasNext();) {
                GraphNode m = (GraphNode)i.next();
                if(--m.inDegree == 0) {
                    s.add(m);
                }
            }
        }
        return sorted;
    }

    class GraphNode implements Comparable {
        public int inDegree = 0;
        public HashSet next = new HashSet();
        public boolean groupNode = false;
        public GraphNode groupEnd = null;
        public QName key;
        public Object object;
        public int preferredOrder;
        private final int id = nodeCount++;

        public GraphNode(QName key, Object obj, int preferredOrder) {
            this.key = key;
            this.object = obj;
            this.preferredOrder = preferredOrder;
            zeroInDegreeNodes.add(this);
        }

        public void addLink(GraphNode node) {
            addLink(node, GROUP);
        }


        private void addLink(GraphNode node, boolean orderGroup) {
            // links leaving a group start from the group's end node
            if (orderGroup && groupEnd != null) {
                groupEnd.addLink(node, ELEMENT_OF_GROUP);
            } else if (!next.contains(node)) {
                if (node.inDegree == 0) {
                    zeroInDegreeNodes.remove(node);
                }
                node.inDegree++;
                next.add(node);
            }
        }

        /**
         * Moves the node's outgoing links onto a new end node, which leaves the targets'
         * in-degrees unchanged, then links the start to the end. groupEnd is assigned last so that
         * this link is not itself redirected to the end.
         */
        public void setGroup() {
            if (groupEnd == null) {
                groupNode = true;
                GraphNode tmpNode = new GraphNode(null, null, preferredOrder);
                tmpNode.groupNode = true;
                Iterator iterator = next.iterator();
                while (iterator.hasNext()) tmpNode.next.add(iterator.next());
                next.clear();
                addLink(tmpNode);
                groupEnd = tmpNode;
            }
        }

        /**
         * The start links to the member directly, bypassing the redirect to the end, and the
         * member then links to the end.
         */
        public void addGroupMember(GraphNode node) {
            addLink(node, ELEMENT_OF_GROUP);
            node.addLink(groupEnd);
        }


        public int compareTo(Object o) {
            int d = this.preferredOrder - ((GraphNode)o).preferredOrder;
            return d != 0 ? d : this.id - ((GraphNode)o).id;
        }

    }

}
