/*
 * Orders package objects so each comes after the packages it depends on. insertOrderInfo registers
 * a node under the package's namespace-and-name QName and links it from its dependency's node, and
 * getSortedObjects then runs Kahn's algorithm over those nodes. The inner GraphNode's constructor
 * and addLink keep zeroInDegreeNodes equal to the nodes that have no incoming edge.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.namespace.QName;

class QNameDAG {
	private static final Category log =
		Category.getCategory("com.ixretia.wasp.admin.QNameDAG");

	public void insertOrderInfo(org.ixretia.wasp.admin.Package node, QName depName) {
		QName qname = new QName(node.targetNamespace, node.name);
		GraphNode gnode = getNode(qname, node);
		if (depName != null) {
			// A dependency named before its own package is inserted gets a placeholder node with a
			// null object, which a later insertOrderInfo for that QName fills in.
			GraphNode dnode = getNode(depName);
			dnode.addLink(gnode);
		}
	}

	private GraphNode getNode(QName qname, Object object) {
		if (qNames.containsKey(qname)) {
			GraphNode rv = (GraphNode) qNames.get(qname);
			rv.object = object;
			objects.put(object, rv);
			return rv;
		}
		GraphNode nd = new GraphNode(qname, object);
		objects.put(object, nd);
		qNames.put(qname, nd);
		return nd;
	}

	private GraphNode getNode(QName qname) {
		if (qNames.containsKey(qname)) {
			return (GraphNode) qNames.get(qname);
		}
		GraphNode nd = new GraphNode(qname, null);
		qNames.put(qname, nd);
		return nd;
	}

	/**
	 * Returns the stored objects in topological order (Kahn's algorithm).
	 */
	public Vector getSortedObjects() {
		Vector rvToReturn = new Vector();
		LinkedList toPrint = new LinkedList();
		toPrint.addAll(zeroInDegreeNodes);

		while (!toPrint.isEmpty()) {
			GraphNode cur = (GraphNode) toPrint.getFirst();
			toPrint.remove(cur);
			// Placeholder nodes that were never filled in are left out of the result but still
			// release their children.
			if (cur.object != null) {
				rvToReturn.add(cur.object);
			}
			for (Iterator i = cur.next.iterator(); i.hasNext();) {
				GraphNode child = (GraphNode) i.next();
				// In-degrees are decremented in place and not restored, so the graph is used up by
				// one sort. Nodes on a cycle never reach zero and are omitted.
				child.inDegree--;
				if (child.inDegree == 0) {
					toPrint.add(child);
				}
			}
		}
		graph = null;
		return rvToReturn;
	}

	private HashMap qNames = new HashMap();
	private HashMap objects = new HashMap();
	private HashSet zeroInDegreeNodes = new HashSet();
	GraphNode graph;

	class GraphNode {
		public int inDegree = 0;
		public HashSet next = new HashSet();
		public QName key;
		public Object object;

		public GraphNode(QName key, Object object) {
			this.key = key;
			this.object = object;
			zeroInDegreeNodes.add(this);
		}

		public void addLink(GraphNode toNode) {
			// A repeated edge is ignored, so inDegree counts distinct predecessors only.
			if (!next.contains(toNode)) {
				if (toNode.inDegree == 0) {
					zeroInDegreeNodes.remove(toNode);
				}
				toNode.inDegree++;
				next.add(toNode);
			}
		}
	}
}
