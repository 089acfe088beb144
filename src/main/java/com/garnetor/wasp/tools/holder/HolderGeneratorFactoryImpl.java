package com.garnetor.wasp.tools.holder;

import com.garnetor.wasp.tools.wsdlc.java.JavaHolderGeneratorBackend;

import org.garnetor.wasp.tools.holder.HolderGenerator;
import org.garnetor.wasp.tools.holder.HolderGeneratorFactory;

public class HolderGeneratorFactoryImpl implements HolderGeneratorFactory {

  /**
   * The holder generator is the WSDL compiler's holder backend.
   */
  public HolderGenerator newHolderGenerator() {
    return new JavaHolderGeneratorBackend();
  }
}
