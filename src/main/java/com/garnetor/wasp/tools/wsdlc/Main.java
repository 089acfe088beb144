/*
 * Runs the WSDL compiler from the command line. process first scans the raw arguments for an
 * output language and selects backends, then builds getopt long options and an option string from
 * the built-in options plus any option/help-text pairs held in parsedOptions, and parses the
 * arguments. Options it recognises set local settings, and any other option goes into the options
 * map that is handed to the backend. It then takes the input URL from --url or from a single
 * trailing file argument, loads the WSDL from the repository, configures the compiler, runs it and
 * may write a config file. Errors go to stderr and mostly end with exit status 1.
 */
package com.garnetor.wasp.tools.wsdlc;

import com.garnetor.wasp.tools.ConfigWriter;
import com.garnetor.wasp.tools.common.FileCompilerIO;
import com.garnetor.wasp.tools.common.util.DDUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.UserErrorNotificationStatus;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Processing;
import org.xml.sax.SAXParseException;

/**
 * WASP WSDL compiler main class. Includes main runner and parsing of command
 * line arguments.
 */
public class Main {
  /**
   * Loaded once for the class in the default locale; the help, verbose, version and "nothing
   * generated" texts all come from keys in this bundle.
   */
  static ResourceBundle _messages = ResourceBundle
                                    .getBundle(
                                     "com/garnetor/wasp/tools/wsdlc/MessagesBundle",
                                     Locale.getDefault());

  /**
   * Writes help message to STDERR
   */
  public void printHelpMessage() {
    System.err.println(createHelpMessage());
  }

  Properties config;

  /**
   * Set twice: by prepareBackends from the raw arguments, then again by -l during getopt parsing.
   * The later value is the one passed to setOutputBackends before compiling, and it also appears
   * in the backend help heading.
   */
  String outputLanguage = "java";

  String inputURL = null;

  /**
   * Keys are one-character strings for options that process does not handle itself, plus
   * "config-writer" when a config file is requested. A value is a String, or a List once the same
   * option has been given more than once. Passed whole to WSDLCompilerImpl.process.
   */
  Map options = new HashMap();

  /**
   * Thresholds used below: above 7 prints trace lines to stderr; above 3 makes process rethrow
   * exceptions instead of printing the message and exiting.
   */
  int verbosity = 0;

  /**
   * Flat list of alternating entries: an option key (a String appended to the getopt spec, whose
   * first char is the option letter, or a LongOpt), then its help text or null. Readers take two
   * elements per step, so the list length must be even.
   */
  List parsedOptions = new ArrayList();

  WSDLCompiler compiler = new WSDLCompilerImpl();

  /**
   * Looked up by name from Context when Main is constructed, before any argument is parsed.
   */
  WSDLRepository wsdlRepo = (WSDLRepository) Context
                            .getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

  public final static String SERVICE_PARAM = "\u0101";

  public final static char SERVICE_PARAM_CHAR = SERVICE_PARAM.charAt(0);

  public final static String PORT_PARAM = "Ă";

  public final static char PORT_PARAM_CHAR = PORT_PARAM.charAt(0);

  public final static String PORTTYPE_PARAM = "ă";

  public final static char PORTTYPE_PARAM_CHAR = PORTTYPE_PARAM.charAt(0);

  public final static String FROM_PORTTYPE_PARAM = "Ą";

  public final static char FROM_PORTTYPE_PARAM_CHAR = FROM_PORTTYPE_PARAM
                                                      .charAt(0);

  public final static String MAP_PARAM = "ą";

  public final static char MAP_PARAM_CHAR = MAP_PARAM.charAt(0);

  public final static String ALWAYSENCODED_PARAM = "Ć";

  public final static char ALWAYSENCODED_PARAM_CHAR = ALWAYSENCODED_PARAM
                                                      .charAt(0);

  public final static String JAVABEANS_PARAM = "ć";

  public final static char JAVABEANS_PARAM_CHAR = JAVABEANS_PARAM.charAt(0);

  public final static String PRINT_TYPES_PARAM = "Ĉ";

  public final static char PRINT_TYPES_PARAM_CHAR = PRINT_TYPES_PARAM.charAt(0);

  public final static String STRICTSCHEMA_PARAM = "ĉ";

  public final static char STRICTSCHEMA_PARAM_CHAR = STRICTSCHEMA_PARAM
                                                     .charAt(0);

  public final static String DEPLOYMENT_DESCRIPTOR_PARAM = "Ċ";

  public final static char DEPLOYMENT_DESCRIPTOR_PARAM_CHAR = DEPLOYMENT_DESCRIPTOR_PARAM
                                                              .charAt(0);

  public final static String DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM = "ċ";

  public final static char DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM_CHAR = DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM
                                                                         .charAt(0);

  public final static String PROTOCOL_PARAM = "Č";

  public final static char PROTOCOL_PARAM_CHAR = PROTOCOL_PARAM.charAt(0);

  /**
   * Prepare backends.
   */
  public void prepareBackends(String[] args) throws Exception {

    // Pre-scan so the language is known before getopt runs and before any help text is built. A
    // value is taken only when another argument follows, so a trailing "-l" is ignored; the
    // "--output-language=x" form is not seen here.
    for (int i = 0; i < args.length; i++) {

      if ((args[i].equals("-l") || args[i].equals("--output-language"))
          && i < args.length - 1) {
        i++;
        outputLanguage = args[i];
      }
    }

    try {

      compiler.setOutputBackends(outputLanguage);

    } catch (Exception e) {

      // Raising verbosity above 3 makes the catch block in process rethrow this exception with its
      // full trace instead of printing only the message.
      verbosity = 10;
      throw e;
    }
  }

  /**
   * Puts the LongOpt keys from parsedOptions ahead of the built-in options. Long-only options use
   * codes that no letter uses: 0 for version, 1 for config-file, '\2' for generate-all-types and
   * the *_PARAM_CHAR values. "map-name" and "map" share MAP_PARAM_CHAR, so both land in the same
   * options entry.
   */
  LongOpt[] createLongOpts() {

    ArrayList lo = new ArrayList();

    // parsedOptions holds pairs of option and its help text
    for (Iterator i = parsedOptions.iterator(); i.hasNext();) {

      Object k = i.next();
      // Skips the help text paired with this key.
      i.next();

      if (k instanceof LongOpt) {

        lo.add(k);
      }
    }

    lo.add(new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'));
    lo
      .add(new LongOpt("output-language", LongOpt.OPTIONAL_ARGUMENT, null, 'l'));
    lo.add(new LongOpt("verbose", LongOpt.REQUIRED_ARGUMENT, null, 'v'));
    lo.add(new LongOpt("output-directory", LongOpt.OPTIONAL_ARGUMENT, null,
      'd'));
    lo.add(new LongOpt("generate-all-types", LongOpt.NO_ARGUMENT, null, '\2'));
    lo.add(new LongOpt("service-package", LongOpt.OPTIONAL_ARGUMENT, null, 'p'));
    lo
      .add(new LongOpt("structure-package", LongOpt.OPTIONAL_ARGUMENT, null,
        's'));
    lo.add(new LongOpt("service", LongOpt.OPTIONAL_ARGUMENT, null,
      SERVICE_PARAM_CHAR));
    lo.add(new LongOpt("port", LongOpt.OPTIONAL_ARGUMENT, null, PORT_PARAM_CHAR));
    lo.add(new LongOpt("port-type", LongOpt.OPTIONAL_ARGUMENT, null,
      PORTTYPE_PARAM_CHAR));
    lo.add(new LongOpt("generate-interfaces", LongOpt.NO_ARGUMENT, null, 'i'));
    lo.add(new LongOpt("generate-javabeans", LongOpt.NO_ARGUMENT, null,
      JAVABEANS_PARAM_CHAR));
    lo.add(new LongOpt("version", LongOpt.NO_ARGUMENT, null, 0));
    lo.add(new LongOpt("print-types", LongOpt.NO_ARGUMENT, null,
      PRINT_TYPES_PARAM_CHAR));
    lo.add(new LongOpt("url", LongOpt.OPTIONAL_ARGUMENT, null, 'u'));
    lo.add(new LongOpt("config-file", LongOpt.OPTIONAL_ARGUMENT, null, 1));
    lo.add(new LongOpt("map-name", LongOpt.OPTIONAL_ARGUMENT, null,
      MAP_PARAM_CHAR));
    lo.add(new LongOpt("always-encoded", LongOpt.NO_ARGUMENT, null,
      ALWAYSENCODED_PARAM_CHAR));
    lo.add(new LongOpt("map", LongOpt.OPTIONAL_ARGUMENT, null, MAP_PARAM_CHAR));
    lo.add(new LongOpt("strict-schema", LongOpt.NO_ARGUMENT, null, STRICTSCHEMA_PARAM_CHAR));
    lo.add(new LongOpt("deployment-descriptor", LongOpt.OPTIONAL_ARGUMENT, null,
      DEPLOYMENT_DESCRIPTOR_PARAM_CHAR));
    lo.add(new LongOpt("processing", LongOpt.OPTIONAL_ARGUMENT, null,
      DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM_CHAR));
    lo.add(new LongOpt("protocol", LongOpt.OPTIONAL_ARGUMENT, null, PROTOCOL_PARAM_CHAR));

    LongOpt[] longopts = new LongOpt[lo.size()];
    return (LongOpt[]) lo.toArray(longopts);
  }

  String createOptString() {

    // In the built-in spec, a letter followed by ':' takes an argument and "v::" takes an optional
    // one. String keys from parsedOptions are appended in list order.
    StringBuffer ret = new StringBuffer("hl:u:d:v::s:ip:");

    for (Iterator i = parsedOptions.iterator(); i.hasNext();) {

      Object k = i.next();
      i.next();

      if (k instanceof String) {

        ret.append(k);
      }
    }

    return ret.toString();
  }

  /**
   * Builds the base help text. When parsedOptions is non-empty it adds a backend section headed by
   * outputLanguage and one line per option, then the list of available languages.
   */
  String createHelpMessage() {

    StringBuffer ret = new StringBuffer(_messages
                                        .getString("wsdlcompiler.help"));

    if (!parsedOptions.isEmpty()) {

      ret.append(MessageFormat.format(_messages
        .getString("wsdlcompiler.help.backend"), new Object[] { outputLanguage }));

      for (Iterator i = parsedOptions.iterator(); i.hasNext();) {

        Object k = i.next();
        Object v = i.next();

        ret.append("\t");

        String n;

        if (k instanceof String) {

          n = "-" + ((String) k).charAt(0);
        } else {

          n = "--" + ((LongOpt) k).getName();
        }

        ret.append(n);

        if (v != null) {

          StringBuffer spc = new StringBuffer();

          // Pads the option name to the column given by "wsdlcompiler.help.spaces". For example, a
          // value of 20 and "--map" (5 chars) give 15 spaces; spc then grows by 5 more to 20. That
          // string, after a tab, is passed as {0} so that continuation lines of the help text can
          // line up. A name longer than the column gets no padding.
          for (int j = 0; j < Integer.parseInt(_messages
            .getString("wsdlcompiler.help.spaces"))
                              - n.length(); j++)
            spc.append(' ');

          ret.append(spc);

          for (int j = 0; j < n.length(); j++)
            spc.append(' ');

          ret.append(MessageFormat.format((String) v, new Object[] { "\t"
                                          + spc.toString() }));
        }

        ret.append("\n");
      }
    }

    ret
      .append(MessageFormat.format(_messages
        .getString("wsdlcompiler.help.languages"),
        new Object[] { getAvailableLanguagesString() }));

    ret.append("\n");

    return ret.toString();
  }

  /**
   * WSDLC main
   */
  public static void main(String[] args) throws Exception {

    Main main = new Main();
    main.process(args);
  }

  /**
   * WSDLC process
   */
  public void process(String[] args) throws Exception {

    try {
      // Must run before createLongOpts and createOptString, because those read parsedOptions and
      // the help text names the selected language.
      prepareBackends(args);

      LongOpt[] longopts = createLongOpts();
      String optstring = createOptString();

      String directory = ".";
      String configFile = null;
      boolean generateAllTypes = false;
      String ifacesPackage = null;
      String typesPackage = null;
      int typesMode = WSDLCompiler.MODE_TYPES_AS_STRUCTURES;
      boolean generatingLiteralAsDOM = false;
      QName generatedService = null;
      String generatedPort = null;
      QName generatedPortType = null;

      String protocol = null;

      boolean printTypes = false;
      boolean beautifying = true;

      String deploymentDescriptorFile = null;
      String deploymentDescriptorProcessing = null;

      Getopt opts = new Getopt("WSDL compiler", args, optstring, longopts);
      // Replaces args with the expanded argument list; the positional-argument checks after the
      // loop index into this new array.
      args = opts.includeArgFiles();

      int getopt;

      while ((getopt = opts.getopt()) != -1) {
        switch (getopt) {

          // getopt returns '?' for an unknown or malformed option, which prints help and exits
          // with 1; -h exits with 0.
          case 'h' :
          case '?' :

            printHelpMessage();
            System.exit(getopt == '?' ? 1 : 0);

            break;

          // Code 0 is the one given to --version in createLongOpts.
          case 0 :

            printVersion();
            System.exit(0);

            break;

          case 'd' :

              directory = opts.getOptarg();

            break;

          // '\2' is the code of --generate-all-types.
          case '\2' :

              generateAllTypes = true;
            
            break;

          case 'l' :
              outputLanguage = opts.getOptarg();
            
            break;

          case 'i' :
              typesMode = WSDLCompiler.MODE_TYPES_AS_INTERFACES;
            
            break;


          case 'u' :

              inputURL = opts.getOptarg();
            
            break;

          case 'p' :
              ifacesPackage = opts.getOptarg();
            
            break;

          case 's' :
              typesPackage = opts.getOptarg();
            
            break;

          // "-v5" sets the level to 5; a bare -v adds 5, so two of them reach 10 and turn on the
          // trace output above 7.
          case 'v' :

            String arg;

            if ((arg = opts.getOptarg()) != null)
              verbosity = Integer.parseInt(arg);
            else
              verbosity += 5;

            break;

          // Code 1 is --config-file; the name is resolved against the output directory when the
          // file is written.
          case 1 :

              configFile = opts.getOptarg();
            
            break;
            
          case 0x101 :
              // Accepts "{ns}local", "ns:local" or a bare local name; see parseQName.
              generatedService = parseQName(opts
                                  .getOptarg());
            
            break;

          case 0x102 :
              generatedPort = opts.getOptarg();
            
            break;
         
          case 0x103 :
              generatedPortType = parseQName(opts
                                  .getOptarg());
            
            break;
            
          case 0x107 :
              typesMode = WSDLCompiler.MODE_TYPES_AS_JAVABEANS;
            
            break;
            
          case 0x108 :
              
              printTypes = true;
            
            break;
            
          case 0x109 :
            
              // Passed to setBeautifyingOutputStructures below.
              beautifying = false;
            
            break;

          case 0x10a :
            
              deploymentDescriptorFile = opts.getOptarg();
            
            break;

          case 0x10b :
            
              deploymentDescriptorProcessing = opts.getOptarg();
            
            break;

          case 0x10c :
            
              protocol = opts.getOptarg();
            
            break;

          default :

            // Reached for options that have no case here, such as those from parsedOptions. A
            // missing argument is stored as "". On repetition the value becomes a List: "-x a -x
            // b" gives ["a", "b"].
            arg = opts.getOptarg();

            if (arg == null)
              arg = "";

            String cc = "" + (char) getopt;

            if (options.containsKey(cc)) {
              Object val = options.get(cc);
              List list;

              if (!(val instanceof List)) {
                list = new ArrayList();
                list.add(val);
                options.put(cc, list);
              } else
                list = (List) val;

              list.add(arg);
            } else
              options.put(cc, arg);

            if (verbosity > 7)
              System.err.println("Adding option " + getopt + "(" + cc
                                 + ") with value " + arg);

            break;
        }
      }

      // optind is the first argument that is not an option. With none left, --url must have been
      // given, else help is printed and the exit code is 1. With exactly one, it is a file path
      // turned into an absolute file URL, which replaces any --url value. With more than one, the
      // command is rejected.
      if (opts.getOptind() == args.length) {
        if (inputURL == null) {
          printHelpMessage();
          System.exit(1);
        }
      } else if (opts.getOptind() == args.length - 1) {

        inputURL = new File(args[opts.getOptind()]).toURL().toExternalForm();
      } else {
        printHelpMessage();
        System.exit(1);
      }

      if (verbosity > 7) {

        System.err.println(MessageFormat.format(_messages
          .getString("wsdlcompiler.verbose.parsingwsdl"),
          new Object[] { inputURL.toString() }));
      }

      FileCompilerIO fileCompilerIO = new FileCompilerIO(new File(directory));

      ConfigWriter writer = new ConfigWriter();

      // The writer is offered to the backend through the options map, and its contents are written
      // to configFile after compiling.
      if (configFile != null) {
        options.put("config-writer", writer);
      }

      Definition wsdl = wsdlRepo.getDefinition(inputURL);

      if (verbosity > 7) {

        System.err.println(MessageFormat.format(_messages
          .getString("wsdlcompiler.verbose.generatingoutput"),
          new Object[] { inputURL.toString() }));
      }

      // Called again because -l may have changed the language after prepareBackends ran.
      compiler.setOutputBackends(outputLanguage);
      compiler.setDefinition(wsdl);
      compiler.setEndpoint(new Endpoint(inputURL));
      compiler.setCompilerIO(fileCompilerIO);
      compiler.setVerbosityLevel(verbosity);
      compiler.setBeautifyingOutputStructures(beautifying);
      
      if (deploymentDescriptorFile != null) {

        DeploymentDescriptor dd = DDUtil.parseDDFile(deploymentDescriptorFile);

        // A descriptor is useless without a processing name to pick from it, so both options are
        // required together.
        if (deploymentDescriptorProcessing == null) {
          System.err
            .println("Please set up processing name using --processing argument");
          System.exit(1);
        }

        Processing pr = (Processing) dd.getProcessings().get(
          deploymentDescriptorProcessing);

        if (pr == null) {
          System.err.println("Deployment descriptor " + deploymentDescriptorFile
                             + " does not contain processing named "
                             + deploymentDescriptorProcessing);
          System.exit(1);
        }

        compiler.setDDProcessing(pr);
      }

      if (printTypes) {

        System.err.println(compiler.getParsedSchemas().toString());
      }

      compiler.setGeneratingAllTypes(generateAllTypes);

      if (ifacesPackage != null)
        compiler.setIfacesPackage(ifacesPackage);

      if (typesPackage != null)
        compiler.setTypesPackage(typesPackage);

      compiler.setTypesGeneratingMode(typesMode);
      compiler.setGeneratingLiteralAsDOM(generatingLiteralAsDOM);
      
      if (generatedService != null)
        compiler.setGeneratedService(generatedService);
      
      if (generatedPort != null)
        compiler.setGeneratedPort(generatedPort);

      if (generatedPortType != null)
        compiler.setGeneratedPortType(generatedPortType);

      if (protocol != null) {

        // Names match without regard to case; any other name throws, and the catch block below
        // reports it.
        if ("soap11".equalsIgnoreCase(protocol)) {

          compiler.setProtocol(WSDLCompiler.PROTOCOL_SOAP11);
        } else if ("soap12".equalsIgnoreCase(protocol)) {

          compiler.setProtocol(WSDLCompiler.PROTOCOL_SOAP12);
        } else {

          throw new Exception("Unsupported protocol name: " + protocol);
        }
      }

      ((WSDLCompilerImpl) compiler).process(wsdl, options, compiler.getEndpoint(), fileCompilerIO);

      if (compiler.isNothingGenerated())
        System.err
          .println(_messages.getString("wsdlcompiler.nothing.generated"));

      if (configFile != null) {
        writer.writeTo(fileCompilerIO.getWriter(configFile));
      }

    } catch (Exception e) {

      // Adds a line naming the WSDL, then still falls through to the general handling.
      if (e instanceof SAXParseException) {
        System.err.println("Can't parse WSDL '" + inputURL + "'");
      }

      // Errors the compiler has already reported to the user end quietly, with no extra message
      // and no exit(1).
      if (e instanceof UserErrorNotificationStatus
          && ((UserErrorNotificationStatus) e).getUserErrorReported()) {
        return;
      }

      // Above 3 the exception is rethrown for a stack trace (prepareBackends forces this by
      // setting 10); otherwise only its message is printed and the exit code is 1.
      if (verbosity > 3) {

        System.err.println("Exception caught: ");
        throw e;
      } else {

        System.err.println("Exception : " + e.getMessage());
        System.exit(1);
      }
    }
  }

  /**
   * Joins the backend names with single spaces for the languages line of the help text.
   */
  private String getAvailableLanguagesString() {
    String[] lang = compiler.getAvailableBackends();

    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < lang.length; i++) {
      if (i > 0)
        ret.append(" ");
      ret.append(lang[i]);
    }

    return ret.toString();
  }

  private void printVersion() {
    System.err.println(MessageFormat.format(_messages
      .getString("wsdlcompiler.version"), new Object[] {
      Version.getVersionDescription(), Version.getCopyright() }));
  }

  /**
   * "{urn:x}Svc" is parsed by QName.valueOf. Otherwise the last colon splits the text, so
   * "urn:a:Svc" gives namespace "urn:a" and local part "Svc", and the part before the colon is
   * used as a namespace URI as is, not resolved as a prefix. Text with no colon gets a null
   * namespace.
   */
  private QName parseQName(String qn) {
    if (qn.startsWith("{")) {
      return QName.valueOf(qn);
    }
    int p = qn.lastIndexOf(':');
    if (p < 0) {
      return new QName(null, qn);
    } else {
      return new QName(qn.substring(0, p), qn.substring(p + 1));
    }
  }
}
