/*
 * Holds the description of one package in public fields and renders it as indented XML-like text.
 * toString builds the text line by line, adding one indent step to a running indent string for
 * each nesting level and removing it again on the way out. Each non-null service is handed to
 * ServiceInfo.toString with a deeper starting indent, so service blocks nest inside the services
 * element.
 */
package org.ixretia.wasp.admin.old;

public class PackageInfo {

  public String name;
  public String version;
  public String timeStamp;
  public String author;
  public boolean library;
  public boolean hasClientPackage;
  public String description;
  public String serverURL;
  public String overviewURL;
  public ServiceInfo[] services;
  public String[] dependencies;


  public String toString() {
    return toString(0, 2); 
  }

  /**
   * firstIndent is the number of spaces before the outer tag and indent is the number of spaces
   * added per level; with (0, 2) the package tags sit at column 0, its children at 2 and each
   * dependency at 4.
   */
  public String toString(int firstIndent, int indent) {
    String IND = "";
    for (int i = 0; i < indent; i++) {
      IND = IND + " "; 
    }
    String actInd = "";
    for (int i = 0; i < firstIndent; i++) {
      actInd = actInd + " "; 
    }
    String result = actInd + "<package>\n";
    actInd = actInd + IND;
    result += actInd + "<name>" + name + "</name>\n";
    result += actInd + "<version>" + version + "</version>\n";
    result += actInd + "<timeStamp>" + timeStamp + "</timeStamp>\n";
    result += actInd + "<author>" + author + "</author>\n";
    result += actInd + "<library>" + String.valueOf(library) + "</library>\n";
    result += actInd + "<hasClientPackage>" + String.valueOf(hasClientPackage) + "</hasClientPackage>\n";
    result += actInd + "<description>" + description + "</description>\n";
    // Null URLs become empty elements, while other null string fields print as the text null.
    result += actInd + "<serverURL>" + ((serverURL == null) ? "" : serverURL) + "</serverURL>\n";
    result += actInd + "<overviewURL>" + ((overviewURL == null) ? "" : overviewURL) + "</overviewURL>\n";
    result += actInd + "<services>\n";
    if (services != null){
      for (int i = 0; i < services.length; i++){
        if (services[i] != null){
          // Services start two levels deep: with firstIndent 0 and indent 2, actInd is 2 spaces
          // here, so each service tag starts at column 4.
          result += services[i].toString(actInd.length() + IND.length(), indent);
        }
      }
    }
    result += actInd + "</services>\n";
    result += actInd + "<dependencies>\n";
    if (dependencies != null){
      actInd = actInd + IND;
      for (int i = 0; i < dependencies.length; i++){
        result += actInd + "<dependency>" + dependencies[i] + "</dependency>\n";
      }
      // Removes the step just appended; because actInd holds only spaces, lastIndexOf finds the
      // final occurrence at length minus indent.
      actInd = actInd.substring(0, actInd.lastIndexOf(IND));
    }
    result += actInd + "</dependencies>\n";
    // Drops back to the firstIndent level so the closing package tag lines up with the opening
    // one.
    actInd = actInd.substring(0, actInd.lastIndexOf(IND));
    result += actInd + "</package>\n";
    return result;
  }
}
