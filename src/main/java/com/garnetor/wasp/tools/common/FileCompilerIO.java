/*
 * Writes compiler output under a target directory. Each request resolves a relative path against
 * that directory, creates any missing parent directories and opens a new file. Text goes through
 * NewLinePrintWriter, which rewrites '\n' as the platform line separator and turns '\r' into
 * spaces, while binary output uses a plain FileOutputStream. Nothing here closes the returned
 * writers or streams.
 */
package com.garnetor.wasp.tools.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.garnetor.wasp.tools.CompilerIO;

/**
 * Simple CompilerIO implementation, will write into given directory.
 */
public class FileCompilerIO implements CompilerIO {

    /**
     * @param targetDirectory target directory where this CompilerIO will write
     */
    public FileCompilerIO(File targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    /**
     * @see org.garnetor.wasp.tools.CompilerIO#getWriter(java.lang.String)
     */
    public PrintWriter getWriter(String relativePath) throws IOException {
        // An existing file at the path is overwritten; the result of mkdirs is not checked, so a
        // failure shows up as an IOException when the file is opened.
        File path = new File(targetDirectory, relativePath);
        File parent = path.getParentFile();
        if (parent != null)
            parent.mkdirs();
        // FileWriter encodes text with the platform default charset.
        return new NewLinePrintWriter(new FileWriter(path));
    }

    /**
     * @see org.garnetor.wasp.tools.CompilerIO#getOutputStream(java.lang.String)
     */
    public OutputStream getOutputStream(String relativePath) throws IOException {
        File path = new File(targetDirectory, relativePath);
        File parent = path.getParentFile();
        if (parent != null)
            parent.mkdirs();
        // Bytes are written unchanged, with no newline conversion.
        return new FileOutputStream(path);
    }


    /**
     * Simple writer that converts all newline characters ('\n') into newline for this machine.
     * Carriage returns are replaced by spaces.
     */
    public static class NewLinePrintWriter extends PrintWriter {
        NewLinePrintWriter(Writer w) {
            super(w);
        }

        public void print(String s) {
            // Routes plain printing through the newline conversion as well.
            printWithNewlines(s);
        }

        public void println(String s) {
            printWithNewlines(s);
            super.println();
        }

        public void println(Object s) {
            // Reuses println(String) after toString, so objects get the same conversion.
            println(s.toString());
        }

        public void print(Object s) {
            print(s.toString());
        }

        private void printWithNewlines(String s) {
            // Example: "a\r\nb" becomes "a \nb" and is printed as "a " plus a line separator, then
            // "b" with no trailing separator; a trailing '\n' leaves oldpos at the length, so
            // nothing follows the last println.
            s = s.replace('\r', ' ');
            int pos = -1;
            int oldpos = 0;
            while ((pos = s.indexOf('\n', pos + 1)) >= 0) {
                super.println(s.substring(oldpos, pos));
                oldpos = pos + 1;
            }
            if (oldpos < s.length())
                super.print(s.substring(oldpos));
        }
    }

    /**
     * Base directory for every relative path, combined through new File(parent, child).
     */
    private File targetDirectory;
}
