/*
 * Holds a service's name, numeric state, WSDL flag and endpoint bindings, and renders them as
 * indented XML-like text with the same indent scheme as PackageInfo, which calls toString(int,
 * int) for each of its services.
 */
package org.ixretia.wasp.admin.old;

public class ServiceInfo {

  /**
   * One endpoint of the service together with its debug flag.
   */
  public static class ServiceBinding {
    public String endpoint;
    public boolean debug;
  }
  
  public String name;
  public int state;
  public boolean hasWSDL;
  public ServiceBinding[] bindings;

  public String toString(){
    return toString(0, 2); 
  }

  /**
   * With (0, 2) the service tags are at column 0, the bindings tags at 2, each binding at 4, and
   * its endpoint and debug lines at 6.
   */
  public String toString(int firstIndent, int indent){
    String IND = "";
    for (int i = 0; i < indent; i++) {
      IND = IND + " "; 
    }
    String actInd = "";
    for (int i = 0; i < firstIndent; i++) {
      actInd = actInd + " "; 
    }
    String result = actInd + "<service>\n";
    actInd = actInd + IND;
    result += actInd + "<name>" + name + "</name>\n";
    result += actInd + "<state>" + state + "</state>\n";
    result += actInd + "<hasWSDL>" + hasWSDL + "</hasWSDL>\n";
    result += actInd + "<bindings>\n";
    // A null bindings array yields an empty bindings element, but each entry inside a non-null
    // array must itself be non-null.
    if (bindings != null){
      actInd = actInd + IND;
      for (int i = 0; i < bindings.length; i++){
        result += actInd + "<binding>\n";
        actInd = actInd + IND;
        result += actInd + "<endpoint>" + bindings[i].endpoint + "</endpoint>\n";
        result += actInd + "<debug>" + bindings[i].debug + "</debug>\n";
        // Removes the step added for the binding body so that the closing binding tag aligns with
        // its opening tag.
        actInd = actInd.substring(0, actInd.lastIndexOf(IND));
        result += actInd + "</binding>\n";
      }
      actInd = actInd.substring(0, actInd.lastIndexOf(IND));
    }
    result += actInd + "</bindings>\n";
    actInd = actInd.substring(0, actInd.lastIndexOf(IND));
    result += actInd + "</service>\n";
    return result;
  }
}
