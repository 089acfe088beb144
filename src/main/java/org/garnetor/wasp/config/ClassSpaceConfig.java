package org.garnetor.wasp.config;

/**
 * A class space entry: its name, the parent it is attached to, its class path and the class
 * spaces nested in it.
 */
public interface ClassSpaceConfig {

    /**
     * An entry of the class path.
     */
    public interface ClassPath {
    }

    ClassPath[] getClassPaths();

    void setClassPaths(ClassPath[] classPath);

    ClassPath newClassPath();

    String getName();

    void setName(String name);

    ClassSpaceConfig[] getChildClassSpaces();

    void setChildClassSpaces(ClassSpaceConfig[] childClassSpace);

    ClassSpaceConfig newChildClassSpace(boolean temp);

    String getParentClassSpace();

    void setParentClassSpace(String parentClassSpace);
}
