/*
 * Factory contract that produces HolderGenerator instances, with a constant holding a qualified
 * HolderGenerator class name.
 */
package org.garnetor.wasp.tools.holder;

public interface HolderGeneratorFactory {
  public static final String CONTEXT_HOLDERGENERATOR_FACTORY = "org.garnetor.wasp.tools.holder.HolderGenerator";

  /**
   * Get new HolderGenerator instance
   */
  public HolderGenerator newHolderGenerator();

}
