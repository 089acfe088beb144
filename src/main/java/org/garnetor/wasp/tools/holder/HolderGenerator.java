package org.garnetor.wasp.tools.holder;

/**
 * Generator of holder classes for types that JAX-RPC gives no standard holder.
 */
public interface HolderGenerator {
}
