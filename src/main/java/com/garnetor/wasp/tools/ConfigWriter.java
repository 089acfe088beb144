package com.garnetor.wasp.tools;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the WASP configuration file that the tools produce with --config-file. Backends reach
 * it through the compiler options under "config-writer".
 */
public class ConfigWriter {

    /**
     * Writes the configuration document and closes the writer.
     */
    public void writeTo(PrintWriter writer) throws IOException {
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<config>");
        writer.println("</config>");
        writer.close();
    }
}
