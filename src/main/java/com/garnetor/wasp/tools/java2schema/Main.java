/*
 * Command-line front end that turns Java classes into XML Schema types and writes them into one
 * WSDL file. main registers option handlers on a GetoptManager, and those handlers fill the
 * instance fields before doMain runs with the remaining arguments, which are the class names.
 * doMain stores the class names, builds a class loader from the user classpath and creates the
 * output IO. callJava2Schema then configures one Java2Schema object, maps the named classes and
 * the extra types, and writes the collected schemas. writeWSDLFiles adds the referenced files as
 * imports and the inserted files as schema elements. Because classNames and compilerIO are set
 * only in doMain, the mapping and writing methods must not run before it.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.tools.common.FileCompilerIO;
import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wsdl.util.WSDLUtil;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;
import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Command line interface wrapper of {@link org.garnetor.wasp.tools.java2schema.Java2Schema class}.
 *
 */
public class Main {
  /**
   * Target namespace given to the generated WSDL definition, which only wraps the schemas and has
   * no services of its own.
   */
  public static final String SCHEMA_TARGETNAMESPACE = "http://ixretia.com/wsdl/SchemaTypes/";

  /*******************************************************************************************************************
   * Global facilities
   ******************************************************************************************************************/

  /**
   * DocumentBuilder instance.
   */
  private final static DocumentBuilder documentBuilder;

  static {
    //
    // documentBuilder initialization
    //

    try {
      // Namespace awareness matters because both schema helpers read targetNamespace attributes
      // and pass elements on to the WSDL reader.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      factory.setNamespaceAware(true);
      factory.setValidating(false);

      // do not resolve external entities, where the parser supports it
      try {
        // These features turn off external entity resolution where the parser supports it. A
        // parser that rejects them throws ParserConfigurationException, which is ignored below, so
        // the builder is still created with that parser's defaults.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
        // feature not supported by this parser
      }

      // This single builder is shared by getNamespaces2Import and getElements2Insert.
      // DocumentBuilder instances are not guaranteed to be thread-safe, so those parses must stay
      // on one thread.
      documentBuilder = factory.newDocumentBuilder();
    } catch (Exception e) {
      // A failure here aborts class initialization, so Main cannot be used at all.
      throw new RuntimeWrappedException("Exception occured while creating DocumentBuilderFactory", e);
    }
  }

  /**
   * Application entry point.
   */
  public static void main(String[] args) {
    //
    // configuration and option parser initialization
    //

    Context.getInstance("org.garnetor.config.Configurator");

    // The same instance receives all option callbacks and then runs doMain, so the values the
    // handlers set are what the later steps read.
    Main mainClass = new Main();
    // Each handler string below must match the name of a public method of this class exactly. The
    // flags registered with 0 have handlers that ignore their argument, verbose is registered with
    // 1 and its value is optional per the help text, and the others use 2 and take a value.
    GetoptManager getoptManager = new GetoptManager("Java2Schema", args, mainClass, "option__ErrorHandler");

    // The long and short forms of an option route to the same handler, so giving both simply calls
    // it twice.
    getoptManager.addOption("output-directory", 2, "option__OutputDirectory");
    getoptManager.addOption('d', 2, "option__OutputDirectory");

    getoptManager.addOption("output-filename", 2, "option__OutputFileName");
    getoptManager.addOption('f', 2, "option__OutputFileName");

    getoptManager.addOption("package-mapping", 2, "option__PackageMapping");
    getoptManager.addOption('p', 2, "option__PackageMapping");

    getoptManager.addOption("include-class", 2, "option__IncludeClass");
    getoptManager.addOption('y', 2, "option__IncludeClass");

    getoptManager.addOption("exclude-class", 2, "option__ExcludeClass");
    getoptManager.addOption('x', 2, "option__ExcludeClass");

    getoptManager.addOption("reference", 2, "option__Reference");

    getoptManager.addOption("insert", 2, "option__Insert");

    getoptManager.addOption("add-type", 2, "option__AddType");

    getoptManager.addOption("inherit", 2, "option__Inherit");

    getoptManager.addOption("no-java-mapping-extension", 0, "option__NoJavaMappingExtension");

    getoptManager.addOption("classpath", 2, "option__Classpath");
    getoptManager.addOption("cp", 2, "option__Classpath");

    getoptManager.addOption("soap-encoding-style", 2, "option__SoapEncodingStyle");
    getoptManager.addOption("ses", 2, "option__SoapEncodingStyle");

    getoptManager.addOption("singledim-arrays", 0, "option__SingledimArrays");

    getoptManager.addOption("deployment-descriptor", 2, "option__DeploymentDescriptor");

    getoptManager.addOption("processing", 2, "option__Processing");

    getoptManager.addOption("verbose", 1, "option__Verbose");

    getoptManager.addOption("version", 0, "option__Version");
    getoptManager.addOption('v', 0, "option__Version");

    getoptManager.addOption("help", 0, "option__Help");
    getoptManager.addOption('h', 0, "option__Help");

    // The arguments that are not options come back here as class names, and every handler has
    // already run by this point.
    String[] restArgs = getoptManager.process();

    //
    // processing of the rest arguments
    //

    mainClass.doMain(restArgs);
  }

  /*******************************************************************************************************************
   * Instance variables with default values
   ******************************************************************************************************************/

  /**
   * Common output directory.
   */
  private String destinationDir = ".";

  /**
   * Maps a mapping between Java package and XML Schema namespace
   * package -> namespace.
   */
  private Map packageNamespaceMap = UtilFactory.getMap();

  /**
   * Specifies an inheritance path: class -> superclass.
   */
  private Map inheritanceMap = UtilFactory.getMap();

  /**
   * Specifies whether to generate extensibility elements into XML Schema.
   */
  private boolean javaMappingExtension = true;

  /**
   * Extra Java types to be mapped to XML Schema definitions.
   */
  private Set extraTypes = UtilFactory.getSet();

  /**
   * Referenced schemas
   */
  private Set referencedSchemas = UtilFactory.getSet();

  /**
   * Inserted schemas
   */
  private Set insertedSchemas = UtilFactory.getSet();

  /**
   * Output definition file name.
   */
  private String outputFileName = "Schema_definition.wsdl";

  /**
   * Set collecting all included java classes.
   */
  private Set includedClasses = UtilFactory.getSet();

  /**
   * Set collecting all excluded java classes.
   */
  private Set excludedClasses = UtilFactory.getSet();

  /**
   * User classpath.
   */
  private String classpath = null;

  /**
   * SOAP encoding style (1 = literal, 0 = encoded).
   */
  private int soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;

  /**
   * Specifies, whether SOAP Sec. 5 arrays will be generated as multidimensional or not.
   */
  private boolean multidimArrays = true;

  /**
   * Deployment descriptor representation.
   */
  private DeploymentDescriptor deploymentDescriptor = null;

  /**
   * Selected processing QName.
   */
  private String processing = null;

  /**
   * Stores real level of verbose scale.
   */
  private int verbose = -1;

  /**
   * Loaded class names.
   */
  private String[] classNames = null;

  /**
   * File Compiler IO.
   */
  private FileCompilerIO compilerIO;

  /*******************************************************************************************************************
   * Operations
   ******************************************************************************************************************/

  /**
   * Method realizes transfer of control from main() method. Main switches has been
   * already processed.
   *
   * @param args string array of rest arguments
   */
  public void doMain(String[] args) {
    //
    // is there some class to map?
    //

    if(args.length <= 0) {
      // With no class names there is nothing to map, so the usage text is printed and the program
      // exits with status 1.
      printHelpMessage();
      System.exit(1);
    }

    //
    // some checks
    //

    if((deploymentDescriptor != null && processing == null) ||
       (deploymentDescriptor == null && processing != null)) {
      // This is an exclusive-or check. The descriptor only selects a Processing through the
      // processing name, so either option alone is rejected.
      System.out.println("Both, deployment-descriptor and processing, must be set at once.");
      System.exit(1);
    }

    //
    // remember class names for further processing
    //

    classNames = args;

    //
    // creating of custom classloader
    //

    ClassLoader classLoader = getCustomClassLoader();

    //
    // create file compiler IO
    //

    compilerIO = new FileCompilerIO(new File(destinationDir));

    //
    // invoking of Java2Schema utility
    //

    callJava2Schema(classLoader);
  }

  /**
   * Optionmanager callback.
   */
  public void option__ErrorHandler(int optopt, int code) {
    // Any option parsing error ends the program with status -1 (255 on most shells), and no
    // message is printed here.
    System.exit(-1);
  }

  /**
   * Optionmanager callback.
   */
  public void option__OutputDirectory(String argument) {
    // This value later becomes the FileCompilerIO root directory.
    destinationDir = argument;

    //
    // add trailing slash to destinationDir if missing
    //

    if(!destinationDir.endsWith(File.separator)) {
      // A trailing separator is appended, so "out" becomes "out/" on Unix. The default "." is left
      // unchanged when the option is not given.
      destinationDir = destinationDir + File.separator;
    }
  }

  /**
   * Optionmanager callback.
   */
  public void option__OutputFileName(String argument) {
    outputFileName = argument;
  }

  /**
   * Optionmanager callback.
   */
  public void option__PackageMapping(String argument) {
    // The argument is split at the first '=', so any later '=' stays in the namespace. For
    // example, "com.foo = urn:a=b" maps "com.foo" to "urn:a=b".
    int index = argument.indexOf("=");

    if(index == -1) {
      // A RuntimeException thrown here escapes the callback and stops option processing.
      throw new RuntimeException("Bad argument syntax for option 'package-mapping'");
    }

    // Giving the same package twice keeps only the last namespace, because a map holds one value
    // per key.
    packageNamespaceMap.put(argument.substring(0, index).trim(), argument.substring(index + 1).trim());
  }

  /**
   * Optionmanager callback.
   */
  public void option__IncludeClass(String argument) {
    // Stored in a Set, so repeating a class name has no further effect. These entries are merged
    // into Java2Schema's own set later.
    includedClasses.add(argument);
  }

  /**
   * Optionmanager callback.
   */
  public void option__ExcludeClass(String argument) {
    excludedClasses.add(argument);
  }

  /**
   * Optionmanager callback.
   */
  public void option__AddType(String argument) {
    // Names may carry "[]" suffixes and primitive names; both are resolved in mapExtraTypes.
    extraTypes.add(argument);
  }

  /**
   * Optionmanager callback.
   */
  public void option__Reference(String argument) {
    // Each file is parsed only when the output is written, and it becomes one wsdl:import per
    // target namespace found in it.
    referencedSchemas.add(argument);
  }

  /**
   * Optionmanager callback.
   */
  public void option__Insert(String argument) {
    // Each file is parsed only when the output is written, and its schema elements are copied into
    // wsdl:types.
    insertedSchemas.add(argument);
  }

  /**
   * Optionmanager callback.
   */
  public void option__Inherit(String argument) {
    // The split happens at the first "->", and sep + 2 skips both characters of the arrow. For
    // example, "a.B -> a.C" maps "a.B" to "a.C".
    int sep = argument.indexOf("->");

    if(sep == -1) {
      throw new RuntimeException("Bad argument syntax for option 'inherit'");
    }

    inheritanceMap.put(argument.substring(0, sep).trim(), argument.substring(sep + 2).trim());
  }

  /**
   * Optionmanager callback.
   */
  public void option__NoJavaMappingExtension(String argument) {
    // The argument is ignored because this is a flag option.
    javaMappingExtension = false;
  }

  /**
   * Optionmanager callback.
   */
  public void option__Classpath(String argument) {
    classpath = argument;
  }

  /**
   * Optionmanager callback.
   */
  public void option__SoapEncodingStyle(String argument) {
    // The comparison ignores case, so "LITERAL" and "Encoded" are accepted. Any other value throws
    // and stops option processing.
    if("literal".equalsIgnoreCase(argument)) {
      soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;
    } else if("encoded".equalsIgnoreCase(argument)) {
      soapEncodingStyle = Java2Schema.SOAP_USE_ENCODED;
    } else {
      throw new RuntimeException("Unknown soap-encoding-style: " + argument);
    }
  }

  /**
   * Optionmanager callback.
   */
  public void option__SingledimArrays(String argument) {
    // This only clears the multidimensional setting, so 2-dim arrays come out as nested
    // single-dimension arrays.
    multidimArrays = false;
  }

  /**
   * Optionmanager callback.
   */
  public void option__DeploymentDescriptor(String argument) {
    try {
      // The descriptor is parsed as soon as the option is seen, so a bad file ends the run before
      // any class is loaded. The processing name is only looked up later, in callJava2Schema.
      deploymentDescriptor = DDUtil.parseDDFile(argument);
    } catch(DeploymentException e) {
      System.out.println("Problem while parsing deployment descriptor file.");
      e.printStackTrace();
      // Exits with status 1 after printing the stack trace, so no output file is written.
      System.exit(1);
    }
  }

  /**
   * Optionmanager callback.
   */
  public void option__Processing(String argument) {
    // Only stored here. doMain checks that it is paired with a descriptor, and callJava2Schema
    // resolves it.
    processing = argument;
  }

  /**
   * Optionmanager callback.
   */
  public void option__Verbose(String argument) {
    try {
      // A missing or non-numeric value falls back to 0, which still turns verbose output on. Only
      // the initial -1 means the option was not given.
      verbose = Integer.parseInt(argument);
    } catch(Exception e) {
      verbose = 0;
    }
  }

  /**
   * Optionmanager callback.
   */
  public void option__Version(String argument) {
    // Exits right after printing, with status 1, so the remaining options and class names are
    // never processed.
    printVersionMessage();
    System.exit(1);
  }

  /**
   * Optionmanager callback.
   */
  public void option__Help(String argument) {
    // Like the version option, this exits with status 1 before doMain runs.
    printHelpMessage();
    System.exit(1);
  }

  /*******************************************************************************************************************
   * Another helpers
   ******************************************************************************************************************/

  /**
   * Creates new URLClassLoader.
   *
   * @return newly created URLClassLoader
   */
  public ClassLoader getCustomClassLoader() {
    try {
      // The new loader extends Main's own loader with the user classpath. It is used for the
      // command-line classes and the extra types, but not for the factories taken from Context.
      return UtilFactory.createURLClassLoader(Main.class.getClassLoader(), classpath);
    } catch(MalformedURLException e) {
      // Only the message of the MalformedURLException is kept in the new exception.
      throw new RuntimeException("ERROR: cannot create URLClassLoader : " + e.toString());
    }
  }

  /**
   * Wraps Java2Schema API calls. Sets properties, loads classes, gets objects from Context
   * and calls API methods.
   */
  public void callJava2Schema(ClassLoader classLoader) {
    //
    // getting java2schema object
    //

    Java2SchemaFactory j2sFactory = (Java2SchemaFactory) Context.getInstance("org.garnetor.wasp.tools.java2schema.Java2SchemaFactory");
    // A fresh Java2Schema is created for each run, so the schemas it gathers come only from this
    // run's mappings.
    Java2Schema java2Schema = j2sFactory.newJava2Schema();

    //
    // setting parameters:
    // - package mapping
    // - inheritance mapping
    // - java mapping extension
    // - included classes
    // - excluded classes
    // - mapped schemas
    // - soap encoding style
    // - multi-dim arrays
    // - DDProcessing
    //

    java2Schema.setPackageMapping(packageNamespaceMap);
    java2Schema.setInheritanceMapping(inheritanceMap);
    java2Schema.setJavaMappingExtension(javaMappingExtension);
    // The included and excluded class names are added to the sets the object already holds, so
    // nothing already in those sets is removed.
    java2Schema.getIncludedClasses().addAll(includedClasses);
    java2Schema.getExcludedClasses().addAll(excludedClasses);
    // The same referenced and inserted file names are also used later in writeWSDLFiles, to build
    // imports and to insert elements.
    java2Schema.setMappingSchemas(referencedSchemas, insertedSchemas);
    java2Schema.setSOAPEncoding(soapEncodingStyle);
    java2Schema.setMultidimArrays(multidimArrays);

    if(deploymentDescriptor != null) {
      // The lookup key is the raw --processing string. The cast assumes the descriptor's entries
      // are Processing objects.
      Processing pr = (Processing) deploymentDescriptor.getProcessings().get(processing);
      if(pr == null) {
        System.out.println("Deployment descriptor does not contain processing named " + processing);
        // An unknown processing name ends the run with status 1 before any class is mapped.
        System.exit(1);
      }
      java2Schema.setDDProcessing(pr);
    }

    // setVerbose is skipped when the option was not given, so Java2Schema keeps its own default.
    if(verbose >= 0) {
      java2Schema.setVerbose(verbose);
    }

    //
    // mapping of Java classes
    //

    mapJavaTypes(java2Schema, classLoader);

    //
    // mapping of extra classes
    //

    mapExtraTypes(java2Schema, classLoader);

    //
    // write wsdl files
    //

    writeWSDLFiles(java2Schema);
  }

  /**
   * Creates schema for all given classes:
   * 1. Loads whole class.
   * 2. Gets schemas for specified class and stores them.
   *
   * @param java2Schema Java2Schema object
   * @param classLoader loader for loading java classes from command line
   */
  public void mapJavaTypes(Java2Schema java2Schema, ClassLoader classLoader) {
    // Progress goes to stderr, which keeps stdout free of mapping output.
    System.err.println("(Java2Schema): Mapping: Java type -> Schema type");
    System.err.println("");

    for(int i = 0; i < classNames.length; i++) {
      try {
        // Class names are loaded exactly as given, in command-line order. Each returned QName is
        // only printed, while the schema itself stays inside java2Schema for writeWSDLFiles.
        Class classToMap = classLoader.loadClass(classNames[i]);
        QName qName = java2Schema.mapJavaType(classToMap);

        System.err.println("(Java2Schema): Mapped: " + classNames[i] + " -> " + qName);
      } catch(Exception e) {
        // The first class that fails aborts the whole run, so later classes are not mapped and no
        // file is written. Only e.toString() is kept, not the cause.
        throw new RuntimeException("ERROR: Loading class '" + classNames[i] + "' : " + e.toString());
      }
    }
  }

  /**
   * Maps all extra classes. Extra classes are classes specified explicitely for mapping.
   *
   * @param java2Schema Java2Schema object
   * @param classLoader loader for loading java classes from command line
   */
  public void mapExtraTypes(Java2Schema java2Schema, ClassLoader classLoader) {
    // The extra-types header and mapping run only when at least one --add-type was given.
    if(extraTypes != null && extraTypes.size() != 0) {
      System.err.println("(Java2Schema): Mapping: Extra Java type -> Schema type");
      System.err.println("");

      for(Iterator typeIter = extraTypes.iterator();
          typeIter.hasNext();) {
        String typeName = (String) typeIter.next();

        try {
          Class classToMap;
          int dims = 0;

          //
          // deal with arrays
          //

          while(typeName.endsWith("[]")) {
            // Each trailing "[]" adds one dimension. For example, "int[][]" leaves typeName "int"
            // with dims 2.
            dims++;
            typeName = typeName.substring(0, typeName.length() - 2);
          }

          //
          // loading by classloader
          //

          classToMap = SignatureHelper.getPrimitiveClass(typeName);

          // Primitive names are resolved first, because a class loader cannot load a name like
          // "int". Only names that are not primitives go through the user loader.
          if(classToMap == null) {
            classToMap = classLoader.loadClass(typeName);
          }

          while(dims-- > 0) {
            // The array type is built by creating a zero-length array of the current type. For
            // "int" with dims 2, this gives int[] and then int[][].
            classToMap = Array.newInstance(classToMap, 0).getClass();
          }

          QName typeQName = java2Schema.mapJavaType(classToMap);

          // The printed name has its "[]" suffixes already removed, so "int[][]" is logged as
          // "int".
          System.err.println("(Java2Schema): Mapped: " + typeName + " -> " + typeQName);
        } catch(Exception e) {
          // As with the command-line classes, the first failure aborts the remaining extra types
          // and the output.
          throw new RuntimeException("ERROR: Loading class '" + typeName + "' : " + e.toString());
        }
      }
    }
  }

  /**
   * Creates WSDLWriter object and writes definitions to WRITERs directory,
   * defined via Compiler IO facility.
   *
   * @param java2Schema Java2Schema object
   */
  public void writeWSDLFiles(Java2Schema java2Schema) {
    try {
      //
      // create wsdl4j factory instance
      //

      WSDLFactory wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");

      //
      // WSDLWriter from wsdl4j factory
      //

      WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();

      //
      //create new WSDL definition
      //

      Definition definition = wsdlFactory.newDefinition();
      // QName turns the null namespace into the empty namespace URI, so the definition name has no
      // namespace.
      definition.setQName(new QName(null, "SchemaDefinition"));
      definition.setTargetNamespace(SCHEMA_TARGETNAMESPACE);

      //
      // get <wsdl:types> from definition
      //

      Types types = definition.getTypes();

      //
      // create <wsdl:types> if some schema has been created or inserted
      //

      if(types == null &&
         (!java2Schema.getAllSchemas().isEmpty() ||
         !insertedSchemas.isEmpty())) {
        // Types is created when generated or inserted schemas exist. Both loops that call
        // types.addExtensibilityElement can only add anything in that case, so they never reach it
        // while it is null. Referenced files alone produce only imports and no wsdl:types.
        types = definition.createTypes();
        definition.setTypes(types);
      }

      //
      // add all created schemas
      //

      for(Iterator schemaIterator = java2Schema.getAllSchemas().values().iterator();
          schemaIterator.hasNext();) {
        // Each generated schema DOM element is wrapped unchanged as an
        // UnknownExtensibilityElement, so the WSDL writer serializes it as it is.
        Element schemaElem = (Element) schemaIterator.next();
        UnknownExtensibilityElement extElem = new UnknownExtensibilityElement();
        extElem.setElement(schemaElem);
        types.addExtensibilityElement(extElem);
      }

      //
      // import all referenced schemas
      //

      for(Iterator schemaIterator = referencedSchemas.iterator();
          schemaIterator.hasNext();) {
        String schema = (String) schemaIterator.next();
        // A WSDL file can give several namespaces and a bare schema file gives at most one. A file
        // with no targetNamespace produces no import.
        String[] namespacesToImport = getNamespaces2Import(schema);

        for(int i = 0; i < namespacesToImport.length; i++) {
          // One import is added per namespace, and all imports from the same file share that file
          // as their location.
          Import defImport = definition.createImport();
          defImport.setLocationURI(schema);
          defImport.setNamespaceURI(namespacesToImport[i]);

          // add the import to the new definition
          definition.addImport(defImport);
        }
      }

      //
      // insert all inserted schemas
      //

      for(Iterator schemaIterator = insertedSchemas.iterator();
          schemaIterator.hasNext();) {
        String schema = (String) schemaIterator.next();
        // Elements come from every schema in a WSDL's types section, or from the whole root
        // element of a bare schema file.
        Element elems2Insert[] = getElements2Insert(schema);

        for(int i = 0; i < elems2Insert.length; i++) {
          UnknownExtensibilityElement extElem = new UnknownExtensibilityElement();

          extElem.setElement(elems2Insert[i]);
          types.addExtensibilityElement(extElem);
        }

      }

      //
      // write file
      //

      Writer writer = compilerIO.getWriter(outputFileName);
      wsdlWriter.writeWSDL(definition, writer);
      writer.flush();
      writer.close();
    } catch(Exception e) {
      // Any failure, including a parse error in a referenced or inserted file, is rethrown with
      // only its toString text.
      throw new RuntimeException("Creating WSDLs: " + e.toString());
    }
  }

  /*******************************************************************************************************************
   * Referenced and inserted schema helpers.
   ******************************************************************************************************************/

  /**
   * Parse reference being given as argument and importing.
   * @param schemaFile file being imported
   * @return array of namespaces specified for importing
   */
  private String[] getNamespaces2Import(String schemaFile) {
    Document document = null;

    try {
      // DocumentBuilder.parse(String) treats the argument as a URI, so the option value is read as
      // a system identifier.
      document = documentBuilder.parse(schemaFile);
    } catch(Exception e) {
      throw new RuntimeWrappedException("Exception occured while parsing XML", e);
    }

    try {
      // The file is read as WSDL first. A WSDLException sends it to the catch block below, which
      // treats the root element as a schema.
      Definition definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);
      List tnsList = UtilFactory.getList();

      // for all schemas
      for(Iterator schemasIterator = (definition.getTypes() == null ? UtilFactory.getList() : definition.getTypes().getExtensibilityElements()).iterator();
          schemasIterator.hasNext();) {
        UnknownExtensibilityElement extEl = (UnknownExtensibilityElement) schemasIterator.next();
        String tns = ElementHelper.getTargetNamespace(extEl.getElement(), null);
        // Schemas without a target namespace are skipped, so the result can be shorter than the
        // number of schemas.
        if(tns != null) {
          tnsList.add(tns);
        }
      }

      return (String[]) tnsList.toArray(new String[0]);
    } catch(WSDLException e) {
      // cannot read WSDL -> try to read Schema
      String tns = ElementHelper.getTargetNamespace(document.getDocumentElement(), null);

      // For a bare schema this returns either no namespace or exactly one.
      if(tns == null) {
        return new String[0];
      }

      return new String[] {tns};
    }
  }

  /**
   * Parse inclusion being given as argument.
   * @param schemaFile file beeing inserted
   * @return array of elements to be inserted
   */
  private Element[] getElements2Insert(String schemaFile) {
    Document document = null;

    try {
      // This parses the file again with the same shared builder, independently of any parse done
      // for the same file as a reference.
      document = documentBuilder.parse(schemaFile);
    } catch(Exception e) {
      throw new RuntimeWrappedException("Exception occured while parsing XML", e);
    }

    try {
      // The elements themselves are collected here, not their namespaces, so whole schemas are
      // copied into the output.
      Definition definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);
      List tnsList = UtilFactory.getList();

      // for all schemas
      for(Iterator schemasIterator = (definition.getTypes() == null ? UtilFactory.getList() : definition.getTypes().getExtensibilityElements()).iterator();
          schemasIterator.hasNext();) {
        UnknownExtensibilityElement extEl = (UnknownExtensibilityElement) schemasIterator.next();
        // Entries whose element is null are skipped.
        if(extEl.getElement() != null) {
          tnsList.add(extEl.getElement());
        }
      }

      return (Element[]) tnsList.toArray(new Element[0]);
    } catch(WSDLException e) {
      // cannot read WSDL -> try to read Schema

      if(document.getDocumentElement() == null) {
        return new Element[0];
      }

      return new Element[] {document.getDocumentElement()};
    }
  }

  /*******************************************************************************************************************
   * Usage printing operations.
   ******************************************************************************************************************/

  /**
   * Prints version information into stderr(output).
   */
  private static void printVersionMessage() {
    System.err.println();
    System.err.println("Java2WSDL is part of " + Version.getVersionDescription());
    System.err.println();
    System.err.println(Version.getCopyright());
    System.err.println();
  }

  /**
   * Print command line switches help meaasge.
   */
  private static void printHelpMessage() {
    // Used both for --help and when no class names are given, and always printed to stderr.
    System.err.println("Usage: Java2Schema [option]* [class]+, where [option] is one of:");
    System.err.println();
    System.err.println("  -d <dir>");
    System.err.println("  --output-directory <dir>");
    System.err.println();
    System.err.println("  Directory, where output schema(s) will be stored (default is");
    System.err.println("  current directory).");
    System.err.println();
    System.err.println("  -f <fileName>");
    System.err.println("  --output-filename <fileName>");
    System.err.println();
    System.err.println("  Sets the name of main output file. Name is relative to output directory.");
    System.err.println();
    System.err.println("  -p <package>=<targetNamespace>");
    System.err.println("  --package-mapping <package>=<targetNamespace>");
    System.err.println();
    System.err.println("  Maps java package to target namespace.");
    System.err.println();
    System.err.println("  -y <class>");
    System.err.println("  --include-class <class>");
    System.err.println();
    System.err.println("  Includes all methods of given class to output schema.");
    System.err.println("  (Class inclusion has got higher priority then exclusion.)");
    System.err.println();
    System.err.println("  -x <class>");
    System.err.println("  --exclude-class <class>");
    System.err.println();
    System.err.println("  Excludes all methods of given class from output definition.");
    System.err.println("  (You can use java notation, e.g. \"java.lang.*\" to exclude all classes.)");
    System.err.println();
    System.err.println("  --reference <xmlschema-or-wsdl-file>");
    System.err.println();
    System.err.println("  Takes given XML Schema or WSDL file and use already defined types in it");
    System.err.println("  as the base for compilation. Finally, put <wsdl:import> reference to target");
    System.err.println("  WSDL.");
    System.err.println();
    System.err.println("  --insert <xmlschema-or-wsdl-file>");
    System.err.println();
    System.err.println("  Takes given XML Schema or WSDL file and use already defined types in it");
    System.err.println("  as the base for compilation. Finally, insert file to target WSDL.");
    System.err.println();
    System.err.println("  --add-type <class>");
    System.err.println();
    System.err.println("  Generates schema type for given class to output schema(s).");
    System.err.println();
    System.err.println("  --inherit <class>-><superclass>");
    System.err.println();
    System.err.println("  Specifies inheritance path.");
    System.err.println();
    System.err.println("  --no-java-mapping-extension");
    System.err.println();
    System.err.println("  Disables generating of extensibility elements into XML Schema.");
    System.err.println();
    System.err.println("  --cp <classpath>");
    System.err.println("  --classpath <classpath>");
    System.err.println();
    System.err.println("  Specifies user classpath for class loading.");
    System.err.println();
    System.err.println("  --ses <style>");
    System.err.println("  --soap-encoding-style <style>");
    System.err.println();
    System.err.println("  Specifies soap encoding style (causes different array encoding). Style");
    System.err.println("  can be either \"literal\" or \"encoded\", default is \"literal\".");
    System.err.println();
    System.err.println("  --singledim-arrays");
    System.err.println();
    System.err.println("  Disables SOAP Sec. 5 arrays to be generated as multidimensional,");
    System.err.println("  e.g. 2-dim array will be generated as [][] array, not as [,] array.");
    System.err.println();
    System.err.println("  --deployment-descriptor < file>");
    System.err.println("  --processing <QName>");
    System.err.println();
    System.err.println("  Specifies deployment descriptor file name and its processing.");
    System.err.println("  Both parameters must be set at once.");
    System.err.println();
    System.err.println("  --verbose[=length]");
    System.err.println();
    System.err.println("  Additional informations during processing will be printed to stderr.");
    System.err.println("  Optional 'length' attribute sets max length of output message.");
    System.err.println();
    System.err.println("  -v");
    System.err.println("  --version");
    System.err.println();
    System.err.println("  Prints version information.");
    System.err.println();
    System.err.println("  -h");
    System.err.println("  --help");
    System.err.println();
    System.err.println("  Prints this help message.");
  }
}
