/*
 * Holds a dot-separated version string and compares versions by reading each component as a
 * decimal integer, left to right.
 */
package com.ixretia.wasp.dd;

import java.util.StringTokenizer;

import org.ixretia.wasp.dd.Version;

public class VersionImpl implements Version{

    public VersionImpl() {
    }

    public VersionImpl(final String ver) {
        this.ver=ver;
    }

    public String getVersionString() {
        return ver;
    }

    public void setVersionString(final String ver) {
        this.ver=ver;
    }

    /**
     * Returns true when this version is numerically at least ver; for example, "2.0.1" against
     * "2.0" gives true and "1.2" against "1.10" gives false. A null argument, null argument string
     * or null own string gives false, and a non-integer component throws NumberFormatException.
     */
    public boolean greaterOrEqualThan(final Version ver) {
        if(ver!=null && ver.getVersionString()!=null && this.ver!=null) {
            if(ver.equals(this.ver)) return true;
            StringTokenizer st=new StringTokenizer(ver.getVersionString(),".");
            StringTokenizer st1=new StringTokenizer(this.ver,".");

            int c=st.countTokens();
            int c1=st1.countTokens();

            // Set when the tokenizers are swapped, so the tests below know which side holds this
            // version.
            boolean sw=false;

            // iterate over the longer version; missing components count as 0
            if(c1>c) {
                StringTokenizer temp=st;
                st=st1;
                st1=temp;
                sw=true;
            }

            boolean last=false;

            while(st.hasMoreTokens()) {
                String tmp=st.hasMoreTokens()?st.nextToken():"0";
                String tmp1=st1.hasMoreTokens()?st1.nextToken():"0";

                int x=new Integer(tmp).intValue();
                int x1=new Integer(tmp1).intValue();



                // The first differing component decides: a larger argument component gives false
                // and a larger own component gives true.
                if((!sw && (x>x1)) || (sw && (x1>x)))
                    return false;
                 else
                    if((sw && (x>x1)) || (!sw && (x1>x)))
                        return true;

                if(x1==x)last=true;
            }

            // Reaching here means every compared pair was equal, so this is true unless the longer
            // side had no components.
            if(last)return true;

            return false;
        }
        return false;
    }

    private String ver;
}
