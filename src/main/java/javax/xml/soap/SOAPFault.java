/*
 * Body element describing a fault, with get and set for its code, actor and string, and a getter
 * for its Detail but no setter.
 */
package javax.xml.soap;

public abstract interface SOAPFault
        extends SOAPBodyElement {
      public abstract String getFaultCode();
      public abstract void setFaultCode(String s);

      public abstract void setFaultActor(String s);

      public abstract String getFaultActor();
      public abstract String getFaultString();

      public abstract void setFaultString(String s);

      public abstract Detail getDetail();
}
