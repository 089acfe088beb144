package org.garnetor.wasp.tools.wsdlc.backend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class defines API for variables stack functionality of CWSDLC
 * Handlers. Variables are the same as for CWSDLC, name is used for
 * distinguishing between them, there are no pre-defined ones. Of course,
 * since all variables are nested, using name of variable multiple times
 * is ok, as long as closest variable to be used in runtime is used.
 */
public class VariableStack {
  /**
   * One HashMap per scope, innermost last. Lookups walk from the end toward index 0, so inner
   * definitions shadow outer ones.
   */
  private ArrayList variables = new ArrayList();
  private int level;

  /**
   * Returns the value from the innermost scope holding the name. A stored null counts as found
   * because the check uses containsKey. An unknown name throws, so use contains first when the
   * name may be absent.
   */
  public Object getVariable(String name) throws IllegalArgumentException {
    HashMap vars;
    for (int i = variables.size() - 1; i >= 0; i--) {
      vars = ((HashMap)variables.get(i));
      if (vars.containsKey(name)) {
        return vars.get(name);
      }
    }
    throw new IllegalArgumentException("No such variable - " + name);
  }

  /**
   * Defines the name in the innermost scope only, replacing it if that scope already has it and
   * shadowing any outer one. It needs a prior enter(): with no scope, get(-1) throws
   * IndexOutOfBoundsException.
   */
  public void defineVariable(String name, Object value) {
    HashMap vars = ((HashMap)variables.get(variables.size() - 1));
    vars.put(name, value);
  }

  /**
   * Updates the nearest scope that already holds the name and never creates a new one. A name
   * defined in an outer scope is changed there and stays changed after leave().
   */
  public void setVariable(String name, Object value) throws IllegalArgumentException {
    HashMap vars;
    for (int i = variables.size() - 1; i >= 0; i--) {
      vars = ((HashMap)variables.get(i));
      if (vars.containsKey(name)) {
        vars.put(name, value);
        return;
      }
    }
    throw new IllegalArgumentException("No such variable - " + name);
  }

  /**
   * Same inner-to-outer search as getVariable, but it reports absence instead of throwing.
   */
  public boolean contains(String name) {
    HashMap vars;
    for (int i = variables.size() - 1; i >= 0; i--) {
      vars = ((HashMap)variables.get(i));
      if (vars.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens a new innermost scope. Pair each call with leave(). Example: enter, define x=1, enter,
   * define x=2; getVariable("x") gives 2, and after leave() it gives 1.
   */
  public void enter() {
    variables.add(new HashMap());
  }

  /**
   * Drops the innermost scope with all variables defined in it. Calling it with no open scope
   * throws IndexOutOfBoundsException.
   */
  public void leave() {
    variables.remove(variables.size() - 1);
  }

}
