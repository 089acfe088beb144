/*
 * Command-line front end that turns Java classes into WSDL by configuring and running a Java2WSDL
 * generator. main registers every long and short option with the name of a handler method on one
 * Main instance, and the handlers only store values into that instance's fields. manager.process()
 * then returns the remaining arguments, which doMain takes as class names. doMain checks that the
 * deployment descriptor and processing options come together, builds a class loader over the user
 * classpath, and either lists signatures and exits or calls callJava2WSDL. callJava2WSDL resolves
 * the class and extra-type names through that loader, copies every stored setting into the
 * generator, and runs it.
 */
package com.garnetor.wasp.tools.java2wsdl;

import com.garnetor.wasp.tools.common.FileCompilerIO;
import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * One instance holds all parsed option state for a single run. Handlers fill the fields while
 * options are parsed, and doMain reads them afterwards, so the fields must not be relied on before
 * manager.process() returns.
 */
public class Main
{
   /**
    * Output directory for generated WSDL document(s)
    */
   private String   destinationDir;
   /**
    * List class signatures java parameter
    */
   private String   listSignatures;
   /**
    * List of classes to compile
    */
   private List     classList;
   /**
    * Java package - target namespace mapping
    */
   private Map      packageNamespaceMap;
   /**
    * java class - endpoint/service associations
    */
   private Map      serviceMap;
   /**
    * Target namespace - WSDL file name mapping
    */
   private Map      namespaceFileNameMap;
   /**
    * Multipart methods (methods requiring types in soap body and attachments)
    */
   private Set      multipartMethods;
   /**
    * One-way methods
    */
   private Set      onewayMethods;
   /**
    * Inheritance map
    */
   private Map      inheritanceMap;
   /**
    * Flag controlling if to generate nonstandard mapping extension.
    */
   private boolean  javaMappingExtension;
   /**
    * Attachments mapping mode
    */
   private int      attachmentsMode;
   /**
    * Forced type registration
    */
   private Set      extraTypes;
   /**
    * Set of file names of schemas referenced from target WSDL.
    */
   private Set      referencedSchemas;
   /**
    * Set of file names of schemas inserted to the target WSDL
    */
   private Set      insertedSchemas;
   /**
    * Processing mode; controls generation of bindings.
    */
   private int      processingMode;
   /**
    * Flag controlling whether to enable reusing already compiled types.
    */
   private boolean  reuseTypes;
   /**
    * (optional) List of classes we should include in java2wsdl processing
    */
   private Set      includedClasses;
   /**
    * (optional) List of classes we should exclude from java2wsdl processing
    */
   private Set      excludedClasses;
   /**
    * (optional) List of methods we should include in java2wsdl processing
    */
   private Set      includedMethods;
   /**
    * (optional) List of methods we should exclude from java2wsdl processing
    */
   private Set      excludedMethods;
   // Classpath for user classes
   private String   classpath;
   // Specifies SOAP binding style
   private int      soapBindingStyle;
   // Specifies SOAP encoding style
   private int      soapEncodingStyle;
   // Specifies generation of multidimensional arrays
   private boolean  multidimArrays;
   // Generate WSDL to be conformable with SOAP 1.1 (default) or 1.2 protocol
   private int      protocol;
   // Deployment descriptor file
   private DeploymentDescriptor deploymentDescriptor;
   // Processing name specified in deployment descriptor file
   private String   processing;
   // Verbose mode parameter
   private int      verbose;
   // classes to generate
   private String[] classNames;

   /**
    * Java2WSDL main method. Parses arguments and runs the generation.
    *
    * @param args arguments
    */
   public static void main (String args[])
   {
      // The returned object is discarded; the call is made only for its effect. It runs first,
      // before any option is parsed and before the factory lookup through Context in
      // callJava2WSDL.
      Context.getInstance("org.garnetor.config.Configurator");
      Main mainClass = new Main();
      // Handlers are named by string and resolved against mainClass. Renaming any option__ method
      // without updating the matching string here breaks that option.
      GetoptManager manager = new GetoptManager("Java2WSDL", args, mainClass, "option__ErrorHandler");
      manager.addOption("output-directory", 2, "option__OutputDirectory");
      manager.addOption('d', 2, "option__OutputDirectory");
      manager.addOption("package-mapping", 2, "option__PackageMapping");
      manager.addOption('p', 2, "option__PackageMapping");
      manager.addOption("output-file-mapping", 2, "option__OutputFileMapping");
      manager.addOption('o', 2, "option__OutputFileMapping");
      manager.addOption("class-mapping", 2, "option__ClassMapping");
      manager.addOption('c', 2, "option__ClassMapping");
      manager.addOption("service-mapping", 2, "option__ServiceMapping");
      manager.addOption('s', 2, "option__ServiceMapping");
      manager.addOption("disable-bindings", 0, "option__DisableBindings");
      manager.addOption('b', 0, "option__DisableBindings");
      manager.addOption("set-in-attachments", 0, "option__SetInAttachments");
      manager.addOption("set-attachment", 2, "option__SetAttachment");
      manager.addOption('a', 2, "option__SetAttachment");
      manager.addOption("include-class", 2, "option__IncludeClass");
      manager.addOption('y', 2, "option__IncludeClass");
      manager.addOption("exclude-class", 2, "option__ExcludeClass");
      manager.addOption('x', 2, "option__ExcludeClass");
      manager.addOption("include-method", 2, "option__IncludeMethod");
      manager.addOption('i', 2, "option__IncludeMethod");
      manager.addOption("exclude-method", 2, "option__ExcludeMethod");
      manager.addOption('e', 2, "option__ExcludeMethod");
      manager.addOption("list-signatures", 2, "option__ListSignatures");
      manager.addOption('l', 2, "option__ListSignatures");
      manager.addOption("reference", 2, "option__Reference");
      manager.addOption("insert", 2, "option__Insert");
      manager.addOption("one-way", 2, "option__OneWay");
      manager.addOption('w', 2, "option__OneWay");
      manager.addOption("reuse-types", 0, "option__ReuseTypes");
      manager.addOption('r', 0, "option__ReuseTypes");
      manager.addOption("add-type", 2, "option__AddType");
      manager.addOption("inherit", 2, "option__Inherit");
      manager.addOption("no-java-mapping-extension", 0, "option__NoJavaMappingExtension");
      manager.addOption("classpath", 2, "option__Classpath");
      manager.addOption("cp", 2, "option__Classpath");
      manager.addOption("soap-binding-style", 2, "option__SoapBindingStyle");
      manager.addOption("sbs", 2, "option__SoapBindingStyle");
      manager.addOption("soap-encoding-style", 2, "option__SoapEncodingStyle");
      manager.addOption("ses", 2, "option__SoapEncodingStyle");
      manager.addOption("protocol", 2, "option__Protocol");
      manager.addOption("singledim-arrays", 0, "option__SingledimArrays");
      manager.addOption("deployment-descriptor", 2, "option__DeploymentDescriptor");
      manager.addOption("processing", 2, "option__Processing");
      manager.addOption("verbose", 1, "option__Verbose");
      manager.addOption("version", 0, "option__Version");
      manager.addOption('v', 0, "option__Version");
      manager.addOption("help", 0, "option__Help");
      manager.addOption('h', 0, "option__Help");
      // The option handlers run during this call, so every field is set before doMain starts. The
      // returned array holds the arguments left after the options, and these are treated as class
      // names.
      String[] fileArgs = manager.process();
      mainClass.doMain(fileArgs);
   }

   /**
    * Sets the defaults that apply when an option is absent: SOAP 1.1, document/literal binding,
    * in/out attachments, full service generation, multidimensional arrays and the mapping
    * extension on, and no classpath. The destination "." has no trailing separator, unlike a path
    * set through option__OutputDirectory, but both are only used to build a File.
    */
   public Main()
   {
      destinationDir = ".";
      listSignatures = null;
      classList = UtilFactory.getList();
      packageNamespaceMap = UtilFactory.getMap();
      serviceMap = UtilFactory.getMap();
      namespaceFileNameMap = UtilFactory.getMap();
      multipartMethods = UtilFactory.getSet();
      onewayMethods = UtilFactory.getSet();
      inheritanceMap = UtilFactory.getMap();
      javaMappingExtension = true;
      attachmentsMode = Java2WSDL.MODE_ATTACHMENTS_AS_INOUT;
      extraTypes = UtilFactory.getSet();
      referencedSchemas = UtilFactory.getSet();
      insertedSchemas = UtilFactory.getSet();
      processingMode = Java2WSDL.MODE_TO_SERVICE;
      reuseTypes = false;
      includedClasses = UtilFactory.getSet();
      excludedClasses = UtilFactory.getSet();
      includedMethods = UtilFactory.getSet();
      excludedMethods = UtilFactory.getSet();
      classpath = null;
      soapBindingStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
      soapEncodingStyle = Java2WSDL.SOAP_USE_LITERAL;
      multidimArrays = true;
      protocol = Java2WSDL.PROTOCOL_SOAP11;
      deploymentDescriptor = null;
      processing = null;
      // -1 means verbosity was never requested. callJava2WSDL forwards the value only when it is
      // zero or more.
      verbose = -1;
      classNames = null;
   }

   public void doMain(String[] fileArgs)
   {
      // Exclusive-or check: passing only --deployment-descriptor, or only --processing, prints the
      // message and exits with status 1. Passing both, or neither, continues.
      if ((deploymentDescriptor != null && processing == null)
         || (deploymentDescriptor == null && processing != null))
      {
         System.out.println("Both, deployment-descriptor and processing, must be set at once.");
         System.exit(1);
      }

      // The loader is built before listSignatures because the class to list may only be reachable
      // through the user classpath.
      ClassLoader ucl = getCustomClassLoader();
      if (listSignatures != null)
      {
         // listSignatures always ends in System.exit, so a run with -l never reaches the
         // generation below.
         listSignatures(listSignatures, ucl);
      }

      // Reached only when no listing was requested. With no class names left after the options,
      // usage is printed and the process exits with status 1.
      if (fileArgs.length <= 0)
      {
         printHelpMessage();
         System.exit(1);
      }

      classNames = fileArgs;
      callJava2WSDL(ucl);
   }

   /**
    * Every parse error ends the process with status -1. The operation and character arguments are
    * ignored and nothing is printed here.
    */
   public void option__ErrorHandler(int operation, int errorChar)
   {
      System.exit(-1);
   }

   public void option__OutputDirectory(String optarg)
   {
      destinationDir = optarg;
      // A separator is appended so the stored path always ends with one, for example "out" becomes
      // "out/" on Unix.
      if (!destinationDir.endsWith(File.separator))
      {
         destinationDir = destinationDir + File.separator;
      }
   }

   public void option__PackageMapping(String optarg)
   {
      // The split is at the first '=', so the namespace may itself contain '='. For example
      // "com.acme=urn:x=1" maps "com.acme" to "urn:x=1". A repeated package replaces the earlier
      // mapping.
      int equalPos = optarg.indexOf("=");
      if (equalPos == -1)
      {
         throw new RuntimeException("Bad argument syntax for option 'package-mapping'");
      }
      packageNamespaceMap.put(optarg.substring(0, equalPos), optarg.substring(equalPos + 1));
   }

   public void option__OutputFileMapping(String optarg)
   {
      // The split is at the last '=' because the key is a namespace that may contain '='. For
      // example "urn:a=b=out.wsdl" maps "urn:a=b" to "out.wsdl", so the file name itself cannot
      // contain '='.
      int equalPos = optarg.lastIndexOf("=");
      if (equalPos == -1)
      {
         throw new RuntimeException("Bad argument syntax for option 'output-file-mapping'");
      }
      namespaceFileNameMap.put(optarg.substring(0, equalPos), optarg.substring(equalPos + 1));
   }

   public void option__ClassMapping(String optarg)
   {
      int equalPos = optarg.indexOf("=");
      if (equalPos == -1)
      {
         throw new RuntimeException("Bad argument syntax for option 'class-mapping'");
      }
      String key = optarg.substring(0, equalPos);
      Java2WSDL.ServiceDefinition curServ = (Java2WSDL.ServiceDefinition)serviceMap.get(key);
      if (curServ == null)
      {
         curServ = new Java2WSDL.ServiceDefinition();
      }
      curServ.endpointURI = optarg.substring(equalPos + 1);
      serviceMap.put(key, curServ);
   }

   public void option__ServiceMapping(String optarg)
   {      
      int equalPos = optarg.indexOf("=");
      if (equalPos == -1)
      {
         throw new RuntimeException("Bad argument syntax for option 'service-mapping'");
      }
      String key = optarg.substring(0, equalPos);            
      // Same shared-entry lookup as option__ClassMapping. Only wsdlServiceName is changed, so an
      // endpoint URI set earlier for the class survives.
      Java2WSDL.ServiceDefinition curServ = (Java2WSDL.ServiceDefinition)serviceMap.get(key);
      if (curServ == null)
      {
         curServ = new Java2WSDL.ServiceDefinition();
      }
      curServ.wsdlServiceName = optarg.substring(equalPos + 1);
      serviceMap.put(key, curServ);
   }

   public void option__DisableBindings(String argument)
   {
      // Switches from full service generation to port types only, matching the help text on
      // disabled bindings and services.
      processingMode = Java2WSDL.MODE_TO_PORTTYPE;
   }

   public void option__SetInAttachments(String argument)
   {
      attachmentsMode = Java2WSDL.MODE_ATTACHMENTS_AS_IN;
   }

   public void option__SetAttachment(String multipart)
   {
      // The raw string, including any +, - or +- suffix, is stored unparsed. Interpreting it is
      // left to the generator.
      multipartMethods.add(multipart);
   }

   public void option__IncludeClass(String className)
   {
      includedClasses.add(className);
   }

   public void option__ExcludeClass(String className)
   {
      excludedClasses.add(className);
   }

   public void option__IncludeMethod(String methodName)
   {
      includedMethods.add(methodName);
   }

   public void option__ExcludeMethod(String methodName)
   {
      excludedMethods.add(methodName);
   }

   public void option__OneWay(String oneway)
   {
      onewayMethods.add(oneway);
   }

   public void option__ReuseTypes(String argument)
   {
      reuseTypes = true;
   }

   /**
    * Only the last -l value is kept. It is acted on in doMain after all options are read.
    */
   public void option__ListSignatures(String className)
   {
      listSignatures = className;
   }

   public void option__AddType(String className)
   {
      // Names are kept as strings here and resolved to Class objects in callJava2WSDL, once the
      // user class loader exists.
      extraTypes.add(className);
   }

   public void option__Reference(String schemaName)
   {
      referencedSchemas.add(schemaName);
   }

   public void option__Insert(String schemaName)
   {
      insertedSchemas.add(schemaName);
   }

   public void option__Inherit(String classRel)
   {
      // Splits at the first "->" and trims both sides. For example "a.B -> a.A" maps "a.B" to
      // "a.A". A repeated subclass replaces its earlier superclass.
      int tmp = classRel.indexOf("->");
      if (tmp == -1)
      {
         throw new RuntimeException("Bad argument syntax for option 'inherit'");
      }

      inheritanceMap.put(classRel.substring(0, tmp).trim(), classRel.substring(tmp + 2).trim());
   }

   public void option__NoJavaMappingExtension(String argument)
   {
      javaMappingExtension = false;
   }

   public void option__Classpath(String optarg)
   {
      classpath = optarg;
   }

   public void option__SoapBindingStyle(String optarg)
   {
      // Matching ignores case, so "RPC" and "rpc" are both accepted. Any other value throws a
      // RuntimeException from inside the handler.
      if ("rpc".equalsIgnoreCase(optarg))
      {
         soapBindingStyle = Java2WSDL.BINDING_STYLE_RPC;
      }
      else if ("document".equalsIgnoreCase(optarg))
      {
         soapBindingStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
      }
      else
      {
         throw new RuntimeException("Unknown soap-binding-style: " + optarg);
      }
   }

   public void option__SoapEncodingStyle(String optarg)
   {
      // Same case-insensitive matching as the binding style: only "literal" or "encoded" is
      // accepted, and anything else throws.
      if ("literal".equalsIgnoreCase(optarg))
      {
         soapEncodingStyle = Java2WSDL.SOAP_USE_LITERAL;
      }
      else if ("encoded".equalsIgnoreCase(optarg))
      {
         soapEncodingStyle = Java2WSDL.SOAP_USE_ENCODED;
      }
      else
      {
         throw new RuntimeException("Unknown soap-encoding-style: " + optarg);
      }
   }

   public void option__SingledimArrays(String argument)
   {
      multidimArrays = false;
   }

   public void option__Protocol(String optarg)
   {
      // Only "soap11" and "soap12" are accepted, in any letter case.
      if ("soap11".equalsIgnoreCase(optarg))
      {
         protocol = Java2WSDL.PROTOCOL_SOAP11;
      }
      else if ("soap12".equalsIgnoreCase(optarg))
      {
         protocol = Java2WSDL.PROTOCOL_SOAP12;
      }
      else
      {
         throw new RuntimeException("Unknown protocol: " + optarg);
      }
   }

   public void option__DeploymentDescriptor(String optarg)
   {
      try
      {
         // The file is parsed as soon as the option is seen. The processing name is only looked up
         // later in callJava2WSDL, so --processing may come before or after this option.
         deploymentDescriptor = DDUtil.parseDDFile(optarg);
      }
      catch (DeploymentException e)
      {
         System.out.println("Problem while parsing deployment descriptor file.");
         e.printStackTrace();
         System.exit(1);
      }
   }

   public void option__Processing(String optarg)
   {
      processing = optarg;
   }

   public void option__Verbose(String optarg)
   {
      try
      {
         // A missing or non-numeric value falls back to 0, which still enables verbose output. For
         // example "--verbose=80" gives 80, and "--verbose=abc" gives 0. A negative number is kept
         // as given and leaves verbosity off, because only values of zero or more are forwarded.
         verbose = Integer.parseInt(optarg);
      }
      catch (Exception e)
      {
         verbose = 0;
      }
   }

   public void option__Version(String argument)
   {
      printVersionMessage();
      // Version output ends the run with status 1, as help does, even though no error occurred.
      System.exit(1);
   }

   public void option__Help(String argument)
   {
      printHelpMessage();
      System.exit(1);
   }

   public ClassLoader getCustomClassLoader()
   {
      try
      {
         // classpath may still be null when --classpath was not given. The new loader's parent is
         // the loader that loaded Main.
         return UtilFactory.createURLClassLoader(Main.class.getClassLoader(), classpath);
      }
      catch (MalformedURLException e)
      {
         // The checked exception is rethrown unchecked with its text, because callers such as
         // doMain declare no exceptions.
         throw new RuntimeException("ERROR: cannot create URLClassLoader : " + e.toString());
      }
   }

   public void callJava2WSDL(ClassLoader ucl)
   {
      int i = 0;
      // Classes are loaded in command-line order, and that order carries into classA. The first
      // class that fails to load aborts the whole run.
      for (; i < classNames.length; i++)
      {
         try
         {
            classList.add(ucl.loadClass(classNames[i]));
         }
         catch (Exception e)
         {
            throw new RuntimeException("ERROR: Loading class '" + classNames[i] + "': " + e.toString());
         }
      }

      if (extraTypes.size() > 0)
      {
         // Before this point extraTypes holds name strings. It is swapped for a fresh set that
         // receives Class objects, so after this block the field holds only classes.
         Set tmp = extraTypes;
         extraTypes = UtilFactory.getSet();

         String extraType = null;
         for (Iterator it = tmp.iterator(); it.hasNext();)
         {
            try
            {
               extraType = (String)it.next();

               // strip array dimensions, rebuilt below on the component class
               int arrayDims = 0;
               // Trailing "[]" pairs are counted and removed. For example "int[][]" gives
               // arrayDims 2 and the base name "int".
               while (extraType.endsWith("[]"))
               {
                  arrayDims++;
                  extraType = extraType.substring(0, extraType.length() - 2);
               }

               // Primitive names are resolved through SignatureHelper first, because a class
               // loader cannot load names such as "int". A null result means the name is a
               // reference type and is loaded normally.
               Class clazz = SignatureHelper.getPrimitiveClass(extraType);
               if (clazz == null)
               {
                  clazz = ucl.loadClass(extraType);
               }
               // Each pass wraps the class in one array level by taking the class of a zero-length
               // array. For example int.class becomes int[].class and then int[][].class.
               while (arrayDims-- > 0)
               {
                  Object array = Array.newInstance(clazz, 0);
                  clazz = array.getClass();
               }

               extraTypes.add(clazz);
            }
            catch (Exception e)
            {
               // If loading fails, the message shows the name with its "[]" suffixes already
               // removed.
               throw new RuntimeException("ERROR: Loading class '" + extraType + "' : " + e.toString());
            }
         }
      }

      // The generator factory is obtained from Context by class name and cast. Context was
      // initialised at the start of main.
      Java2WSDLFactory j2mFactory = (Java2WSDLFactory)Context.getInstance("org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory");
      Java2WSDL java2WSDL = j2mFactory.newJava2WSDL();
      FileCompilerIO compilerIO = new FileCompilerIO(new File(destinationDir));
      // The toArray copy keeps the load order from the loop above.
      Class[] classA = (Class[])classList.toArray(new Class[0]);

      java2WSDL.setPackageMapping(packageNamespaceMap);
      java2WSDL.setNamespaceMapping(namespaceFileNameMap);
      java2WSDL.setServiceMapping(serviceMap);
      java2WSDL.setMultipartMethods(multipartMethods);
      java2WSDL.setOneWayMethods(onewayMethods);
      // Inheritance and extra types are passed only when non-empty. The other maps and sets are
      // passed even when empty.
      if (inheritanceMap.size() > 0)
      {
         java2WSDL.setInheritanceMapping(inheritanceMap);
      }
      if (extraTypes.size() > 0)
      {
         java2WSDL.setExtraTypes(extraTypes);
      }
      java2WSDL.setJavaMappingExtension(javaMappingExtension);
      java2WSDL.setMode(processingMode);
      java2WSDL.setReusingTypes(reuseTypes);
      java2WSDL.setAttachmentsMappingMode(attachmentsMode);
      // These four sets are added to the generator's own collections rather than replacing them.
      java2WSDL.getIncludedClasses().addAll(includedClasses);
      java2WSDL.getExcludedClasses().addAll(excludedClasses);
      java2WSDL.getIncludedMethods().addAll(includedMethods);
      java2WSDL.getExcludedMethods().addAll(excludedMethods);
      java2WSDL.setBindingStyle(soapBindingStyle);
      java2WSDL.setSOAPEncoding(soapEncodingStyle);
      java2WSDL.setMultidimArrays(multidimArrays);
      java2WSDL.setProtocol(protocol);
      java2WSDL.setMappingSchemas(referencedSchemas, insertedSchemas);
      java2WSDL.setCompilerIO(compilerIO);

      // The classpath is forwarded only when given. Without it the generator receives no classpath
      // from here, although classes were already loaded through the loader built from the null
      // value.
      if (classpath != null)
      {
         java2WSDL.setClasspath(classpath);
      }
      // doMain has already ensured that processing is non-null whenever a descriptor exists, so
      // the lookup is by a real name.
      if (deploymentDescriptor != null)
      {
         Processing pr = (Processing)deploymentDescriptor.getProcessings().get(processing);
         if (pr == null)
         {
            // An unknown processing name stops the run with status 1 before any output is
            // generated.
            System.out.println("Deployment descriptor does not contain processing named " + processing);
            System.exit(1);
         }
         java2WSDL.setDDProcessing(pr);
      }
      if (verbose >= 0)
      {
         java2WSDL.setVerbose(verbose);
      }

      // Generation runs only after every setting above has been applied. Output files go to
      // compilerIO's destination directory.
      java2WSDL.process(classA);
   }

   private static void printVersionMessage()
   {
      // Version text goes to stderr, as help text does, so stdout stays free of these messages.
      System.err.println();
      System.err.println("Java2WSDL is part of " + Version.getVersionDescription());
      System.err.println();
      System.err.println(Version.getCopyright());
      System.err.println();
   }


   private static void printHelpMessage()
   {
      // Usage text goes to stderr. It is printed both by --help and when doMain finds no class
      // names.
      System.err.println("Usage: Java2WSDL [option]* [class]+, where [option] is one of:");
      System.err.println();
      System.err.println("  -d <dir>");
      System.err.println("  --output-directory <dir>");
      System.err.println();
      System.err.println("  Directory, where output definition(s) will be stored (default is");
      System.err.println("  current directory).");
      System.err.println();
      System.err.println("  -p <package>=<targetNamespace>");
      System.err.println("  --package-mapping <package>=<targetNamespace>");
      System.err.println();
      System.err.println("  Maps java package to WSDL target namespace.");
      System.err.println();
      System.err.println("  -o <targetNamespace>=<definitionFileName>");
      System.err.println("  --output-file-mapping <targetNamespace>=<definitionFileName>");
      System.err.println();
      System.err.println("  Maps WSDL (identified by its target namespace) to output file name.");
      System.err.println();
      System.err.println("  -c <class>=<endpointURI>");
      System.err.println("  --class-mapping <class>=<endpointURI>");
      System.err.println();
      System.err.println("  Maps Java class to web service endpoint URI.");
      System.err.println();
      System.err.println("  -s <class>=<serviceName>");
      System.err.println("  --service-mapping <class>=<serviceName>");
      System.err.println();
      System.err.println("  Maps Java class to a specific service name (default is ");
      System.err.println("  \"JavaService\").");
      System.err.println();
      System.err.println("  -b");
      System.err.println("  --disable-bindings");
      System.err.println();
      System.err.println("  Disables generation of bindings and services to output WSDL(s).");
      System.err.println();
      System.err.println("  --set-in-attachments");
      System.err.println();
      System.err.println("  Causes attachments to be mapped as input parameters.");
      System.err.println("  By default, attachments are to be input/output");
      System.err.println();
      System.err.println("  -a <class>.<method><signature>[+/-/+-]");
      System.err.println("  --set-attachment <class>.<method><signature>[+/-/+-]");
      System.err.println();
      System.err.println("  This option controls type of generated attachments for given");
      System.err.println("  method. Type of the attachment is set by suffix of method");
      System.err.println("  signature. Use \"+\" for output, \"-\" input and \"+-\" for inout");
      System.err.println("  attachments.");
      System.err.println();
      System.err.println("  -y <class>");
      System.err.println("  --include-class <class>");
      System.err.println();
      System.err.println("  Includes all methods of given class to output definition.");
      System.err.println("  (Class inclusion has got higher priority then exclusion)");
      System.err.println();
      System.err.println("  -x <class>");
      System.err.println("  --exclude-class <class>");
      System.err.println();
      System.err.println("  Excludes all methods of given class from output definition.");
      System.err.println("  (You can use java notation, e.g. \"java.lang.*\" to exclude all classes)");
      System.err.println();
      System.err.println("  -i <class>.<method><signature>");
      System.err.println("  --include-method <class>.<method><signature>");
      System.err.println();
      System.err.println("  Includes method of given class into output definition.");
      System.err.println();
      System.err.println("  -e <class>.<method><signature>");
      System.err.println("  --exclude-method <class>.<method><signature>");
      System.err.println();
      System.err.println("  Excludes method of given class from output definition.");
      System.err.println();
      System.err.println("  --reference <xmlschema-or-wsdl-file>");
      System.err.println();
      System.err.println("  Take given XML Schema or WSDL file and use already defined types");
      System.err.println("  as the base for compilation. Insert <wsdl:import> reference to target WSDL.");
      System.err.println();
      System.err.println("  --insert <xmlschema-or-wsdl-file>");
      System.err.println();
      System.err.println("  Takes given XML Schema or WSDL file and use already defined types");
      System.err.println("  as the base for compilation. Insert file to target WSDL.");
      System.err.println();
      System.err.println("  -w <class>.<method><signature>");
      System.err.println("  --one-way <class>.<method><signature>");
      System.err.println();
      System.err.println("  Generates operation as one-way (NO RESPONSE).");
      System.err.println();
      System.err.println("  -r");
      System.err.println("  --reuse-types");
      System.err.println();
      System.err.println("  Enables type reusing, e.g. all the types will be in common WSDL files.");
      System.err.println();
      System.err.println("  --singledim-arrays");
      System.err.println();
      System.err.println("  Disables SOAP Sec. 5 arrays to be generated as multidimensional,");
      System.err.println("  e.g. 2-dim array will be generated as [][] array, not as [,] array.");
      System.err.println();
      System.err.println("  -l <class>");
      System.err.println("  --list-signatures <class>");
      System.err.println();
      System.err.println("  Lists all methods of given class with its signatures.");
      System.err.println();
      System.err.println("  --add-type <class>");
      System.err.println();
      System.err.println("  Generates schema type for given class to output definition(s).");
      System.err.println();
      System.err.println("  --inherit <class>-><superclass>");
      System.err.println();
      System.err.println("  Specifies inheritance path.");
      System.err.println();
      System.err.println("  --no-java-mapping-extension");
      System.err.println();
      System.err.println("  Disables generating of extensibility elements into WSDL and XML Schema.");
      System.err.println();
      System.err.println("  --cp <classpath>");
      System.err.println("  --classpath <classpath>");
      System.err.println();
      System.err.println("  Specifies user classpath for class and source loading.");
      System.err.println();
      System.err.println("  --sbs <style>");
      System.err.println("  --soap-binding-style <style>");
      System.err.println();
      System.err.println("  Specifies SOAP Binding style. Style can be either \"rpc\" or \"document\",");
      System.err.println("  default is \"document\".");
      System.err.println();
      System.err.println("  --ses <style>");
      System.err.println("  --soap-encoding-style <style>");
      System.err.println();
      System.err.println("  Specifies SOAP encoding style (\"use\" attribute). Style can be either");
      System.err.println("  \"literal\" or \"encoded\", default is \"literal\".");
      System.err.println();
      System.err.println("  --protocol <SOAP version number>");
      System.err.println();
      System.err.println("  Specifies SOAP version protocol. Supported protocols are \"soap11\"");
      System.err.println("  for SOAP 1.1 and \"soap12\" for SOAP 1.2. Default value is \"soap11\".");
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

   /**
    * Prints signatures of methods in provided class
    */
   public static void listSignatures(String className, ClassLoader cl)
   {
      // Loads the class through the given loader, prints one line per public method, and always
      // exits: status 0 after listing, or status 1 if loading or printing fails.
      try
      {
         Class clazz = cl.loadClass(className);
         // getMethods returns public methods, including inherited ones.
         Method[] methodA = clazz.getMethods();
         for (int i = 0; i < methodA.length; ++i)
         {
            // Methods declared by Object are skipped. A method the class overrides itself, such as
            // its own toString, is still listed.
            if (methodA[i].getDeclaringClass() != Object.class)
            {
               // Each line is the class name, a dot, the method name and its signature, the same
               // shape the -a, -i, -e and -w options take. The fully qualified SignatureHelper
               // here is a different class from the one imported at the top.
               System.err.println(clazz.getName() + "." + methodA[i].getName() + com.garnetor.util.SignatureHelper.getSignature(methodA[i]));
            }
         }

         // Exiting here stops the program even when class names were also given, so no WSDL is
         // generated in the same run.
         System.exit(0);
      }
      catch (Exception e)
      {
         System.err.println("Error loading class " + className + ": " + e.getClass().getName() + ": " + e.getMessage());
         System.exit(1);
      }
   }
}
