/*
 * Tests the Getopt parser and GetoptManager. parse drains getopt until -1, writing each option
 * character with its value, then appends the operands from getOptind on, so one string shows
 * options and operands in order. One test expands @file arguments before parsing. In the manager
 * test this object is the handler target: value and error record each call in calls.
 */
package org.ixretia.getopt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixretia.getopt.manager.GetoptManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetoptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * As the first test shows, operands are moved after the options, so getOptind points at the
     * first of them once getopt is done.
     */
    private static String parse(Getopt g, String[] args) {
        StringBuffer ret = new StringBuffer();
        int c;
        while ((c = g.getopt()) != -1)
            ret.append((char) c).append('=').append(g.getOptarg()).append(' ');
        for (int i = g.getOptind(); i < args.length; i++)
            ret.append(args[i]).append(' ');
        return ret.toString().trim();
    }

    /** A long option's optional value: --name=value, --name value, and none before an option or at the end. */
    @Test
    public void longOptionValues() throws Exception {
        LongOpt[] lo = {new LongOpt("pkg", LongOpt.OPTIONAL_ARGUMENT, null, 'p'), new LongOpt("all", LongOpt.NO_ARGUMENT, null, 'a')};
        // Traced: --pkg=a gives a, --pkg b takes b, --pkg before -i gets null, the last --pkg gets
        // null at the end, and x.wsdl comes out after all options.
        String[] args = {"--pkg=a", "x.wsdl", "--pkg", "b", "--pkg", "-i", "--all", "--pkg"};
        assertEquals("p=a p=b p=null i=null a=null p=null x.wsdl", parse(new Getopt("t", args, "i", lo), args));
    }

    /** @file arguments are replaced by the file's words; double quotes keep spaces. */
    @Test
    public void argumentFiles() throws Exception {
        File f = tmp.newFile();
        // Spaces and newlines split words, and the double quotes keep "my dir" as one word.
        Files.write(f.toPath(), "-d \"my dir\"\n  --pkg p\n".getBytes("UTF-8"));
        Getopt g = new Getopt("t", new String[] {"-i", "@" + f.getPath(), "x.wsdl"}, "id:",
                              new LongOpt[] {new LongOpt("pkg", LongOpt.OPTIONAL_ARGUMENT, null, 'p')});
        // The expanded array is what the same Getopt then parses.
        String[] args = g.includeArgFiles();
        assertEquals("[-i, -d, my dir, --pkg, p, x.wsdl]", Arrays.asList(args).toString());
        assertEquals("i=null d=my dir p=p x.wsdl", parse(g, args));
    }

    /**
     * The handler methods below are named by string in GetoptManager's calls, and each call is
     * recorded here.
     */
    public List calls = new ArrayList();

    public void value(String arg) {
        calls.add("value " + arg);
    }

    /**
     * An unknown option is reported with the code '?', as the expected calls show.
     */
    public void error(int optopt, int code) {
        calls.add("error " + (char) optopt + " " + (char) code);
    }

    /** The manager calls each option's handler in order, the error handler for an unknown option, and returns the rest. */
    @Test
    public void managerCallsHandlers() {
        GetoptManager m = new GetoptManager("t", new String[] {"-d", "out", "--verbose", "--name", "n", "-x", "A.class"}, this, "error");
        // Options added with 2 take a value (-d out gives "value out"); with 1 they take none
        // (--verbose gives "value null").
        m.addOption('d', 2, "value");
        m.addOption("verbose", 1, "value");
        m.addOption("name", 2, "value");
        // process returns only the operands left after all options.
        assertEquals("[A.class]", Arrays.asList(m.process()).toString());
        assertEquals("[value out, value null, value n, error x ?]", calls.toString());
    }
}
