package com.lanbeto.platform.instrument;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.annotation.ByValue;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Class file transformer for Managed Object classes
 */

public class Transformer
{

  /**
   * Holds the dotted name of the class this thread is transforming. doTransform sets it and
   * transform's finally always clears it. While it is set, any nested transform on the same thread
   * returns null and leaves that class unchanged.
   */
  ThreadLocal<String> m_classInProgress = new ThreadLocal<>();
  private String[] m_ignoredPackages;

  private final CodeFactory m_codeFactory;
  private final String FieldClass = "java/lang/reflect/Field";
  private final byte[] m_fieldPattern;
  private final int[] m_fieldFailure;
  boolean m_traceDebugFilter = false;

  private final boolean m_debugClasses;
  private final String DebugClasses = "com.lanbeto.platform.debugClasses";

  static {
    // The property must be set. A DEVELOPMENT build loads the "_g" variant of the native library.
    // This runs when the class is initialized, before any native method can be called.
    final String buildType =
      System.getProperty("com.lanbeto.platform.buildType");
    String libName = "javaservice";
    if(buildType.equals("DEVELOPMENT")){
      libName = libName + "_g";
    }
    System.loadLibrary(libName);
  }

  public Transformer(){
    // Set before initPackageFilter so that its traces can be emitted.
    m_traceDebugFilter = isDebugTraceEnabled();
    initPackageFilter();

    // Create descriptors for the autobox types.
    for(String name: Constants.AutoboxTypes){
      if (TypeDescriptor.getType(name) == null){
        new TypeDescriptor(name);
      }
    }

    // Make sure a descriptor for Serializable exists.
    if (TypeDescriptor.getType(
      "java.io.Serializable") == null){
      new TypeDescriptor("java.io.Serializable");
    }

    //
    // Set up members that are used repeatedly for transformation.
    //
    m_codeFactory = new CodeFactory(this);
    m_fieldPattern = FieldClass.getBytes(StandardCharsets.UTF_8);
    m_fieldFailure = computeFailure(m_fieldPattern);

    final String debugClasses =
      System.getProperty(DebugClasses,"false");
    m_debugClasses = debugClasses.equals("true");
    if(m_debugClasses){
      traceMsgDebug("Modified classes will be written to the '" +
                    System.getProperty("user.dir") + File.separator +
                    "transformed' directory for the node." );
    }

    // now cache field IDs
    TypeDescriptor.cacheFieldIDs();
  }

  /**
   * Initialize the set of system and ignored packages. Both are
   * supplied as System properties.
   */

  private void initPackageFilter(){
    List<String> ignoredPackageList = new LinkedList<String>();
    // Both properties hold dotted package names joined by the path separator. With ':' as
    // separator, "java.:javax." plus "app.util" gives the prefixes "java/", "javax/" and
    // "app/util"; empty entries are dropped.
    final String SystemPackages =
      System.getProperty("com.lanbeto.platform.systemPackages","");
    traceMsgDebug("System packages property ["
                  + SystemPackages + "]");
    assert SystemPackages != null: "com.lanbeto.platform.systemPackages";
    assert !SystemPackages.equals("");
    // verify text assigned to SystemPackages is in a format that
    // appears to be correct
    assert !SystemPackages.contains("/") :  SystemPackages;
    String value = SystemPackages;

    final String IgnoredPackages =
      System.getProperty("com.lanbeto.platform.ignoredPackages","");
    traceMsgDebug("Ignored packages property ["
                  + IgnoredPackages + "]");
    if(IgnoredPackages.length() != 0){
      // verify text to be used for IgnoredPackages is in the format
      // that appears to be correct
      assert !IgnoredPackages.contains("/") :  IgnoredPackages;
      // Append the ignored packages to the system packages
      value =  value + File.pathSeparator;
      value =  value + IgnoredPackages;
    }

    // convert to class descriptor form from source level
    value = value.replace(".", "/");

    // Finally split into an array
    for(String s: value.split(File.pathSeparator)){
      if(s.length() != 0){
        traceMsgDebug("Adding system/ignored package [" + s + "].");
        ignoredPackageList.add(s);
      }
    }
    m_ignoredPackages = ignoredPackageList.toArray(new String[]{});
  }

  /**
   * Entry point to transform a class
   *
   * @param loader The ClassLoader used to load the class
   * @param classNameFile The fully qualified name of the class in non-dot
   * notation
   * @param classfileBuffer The array of bytes holding the class file
   * @return The modified class file, or null if the class is not changed
   *
   */

  public byte[] transform(final ClassLoader loader,
                          final String classNameFile,
                          byte[] classfileBuffer)
  throws ClassNotFoundException{

    assert loader != null;

    // Don't do any processing if the class is part of a Java system
    // package, or if it is an ignored package. Ignored packages are
    // supplied via the property: com.lanbeto.platform.ignoredPackages.

    if(isIgnoredPackage(classNameFile)){
      return null;
    }

    // avoid a potential circular reference. When doTransform() examines
    // a parent class, it may (re) cause the transform() method to be
    // entered when the type descriptor for that class has not yet been
    // created. Fix this by using a threadlocal to hold the name of the
    // class we are currently pre-processing -  so we don't re-enter
    // transform() until we finish pre-processing the current class.

    if(m_classInProgress.get() != null){
      // previous transform is on the stack. We already started doing
      // a transform for some other class, so don't redo it again for
      // this case. We probably  have a circular reference like class A
      // derived from class B and B has a reference to a class A type.
      traceMsgDebug("inTransform: " + classNameFile);
      // A class load started from within doTransform on this thread gets its class back
      // unmodified.
      return null;
    }
    byte[] ret = null;
    // otherwise let's do the transform
    try {
      ret = doTransform(loader, classNameFile, classfileBuffer);
    }
    finally {
      m_classInProgress.remove();
    }
    return ret;
  }

  /**
   * Find or create the TypeDescriptor associated with the given class name.
   *
   * @param loader the ClassLoader to use.
   * @param typeName the name of the class in dotted notation
   * @throws ClassNotFoundException if the class cannot be created/located.
   */

  public void createManagedTypeDescriptor(ClassLoader loader, String typeName)
  throws ClassNotFoundException{

    if (m_traceDebugFilter){
      traceMsgDebug("createManagedTypeDescriptor: " + typeName);
    }
    assert !typeName.contains("/") : typeName;
    String classNameFile = typeName.replace(".", "/");
    final TypeDescriptor td = findClassType(loader, classNameFile);
    // findClassType returns null for classes in ignored packages and for class files that cannot
    // be found or read.
    if (td == null) {
      throw new ClassNotFoundException(typeName);
    }
  }

  /**
   * doTransform is used to examine and (possibly) transform the
   * method and field components of a class file. It is passed
   * a buffer of bytes that represents the Java .class image.
   * Managed classes get the managed transformation; other classes
   * only get their field and reflection use rewritten. It uses the
   * ASM utilities to perform all byte-code translations.
   *
   * @param loader The class loader used to load, find, etc.
   * @param classNameFile class name to be processed
   * @param classfileBuffer a byte array holding the class file with all
   * other attributes
   * @return the updated class file, or null if the class is not changed.
   *
   * @throws ClassNotFoundException thrown , potentially in recursive
   * calls
   */

  private byte[] doTransform(final ClassLoader loader,
                             final String classNameFile,
                             byte[] classfileBuffer)
  throws ClassNotFoundException{

    assert loader != null;
    assert !classNameFile.contains(".") : classNameFile;
    final String className = classNameFile.replace("/", ".");
    assert !isIgnoredPackage(classNameFile): className;
    // Must be empty here, because transform only proceeds when no class is in progress on this
    // thread. circularTransformation compares against the name set next.
    assert m_classInProgress.get() == null: m_classInProgress.get();
    m_classInProgress.set(className);

    if(m_traceDebugFilter){
      traceMsgDebug("transform: " + "className = "
                    + className + ", loader = " + loader
                    + ", context loader = "
                    + Thread.currentThread().getContextClassLoader());
    }

    // read the image and buffer the data structure
    ClassReader cr = new ClassReader(classfileBuffer);
    ClassNode cn = new ClassNode();
    // Flags 0 keep debug information and existing frames in the tree.
    cr.accept(cn, 0);
    // A class file that names a different class is rejected before any descriptor is created.
    checkClassFile(classNameFile,cn);
    boolean transformed = false;

    // Construct the TypeDescriptors to determine if this class
    // is managed or managed bindings

    final TypeDescriptor td = examineType(loader, className, cn);
    if(td == null){
      if(m_traceDebugFilter){
        traceMsgDebug("Could not locate class [" + className + "].");
      }
      return null;
    }

    // Wait until the TypeDescriptor is initialized.

    td.waitForInitialized();

    // Enums are not transformed.

    if (td.isEnum()){
      if(m_traceDebugFilter){
        traceMsgDebug("Loaded enum class [" + className + "].");
      }
      return null;
    }
    if (td.m_isManaged) {
      assert !td.isEnum();

      // Subclasses of a managed class inherit the reference field, marker interface and generated
      // methods from the root, so only the root gets them.
      if(!td.m_hasManagedParent){
        // Add the managed member and managed marker interface if
        // the class is not derived from a Managed class.
        addObjectReference(cn);
        addManagedMarkerInterface(cn);
        addComparisonMethods(cn);
        addIsLocalOptimization(cn);
      }
      // ManagedObject itself only has its constructors wrapped.
      if (td.getName().equals("com.lanbeto.platform.ManagedObject")){
        for(Object obj: cn.methods.toArray()){
          MethodNode m = (MethodNode)obj;
          if(m.name.equals("<init>")){
            wrapConstructor(td,cn, m);
          }
        }
      } else if (td.m_isBindingClass){
        modifyBindingClass(td,cn);
      } else {
        // Order matters here. Field audits run before any rewriting. modifyClass scans methods
        // under their original names, and wrapMethods then renames the wrapped ones.
        // modifyOnewayVirtuals finally renames the oneway implementations that wrapMethods left
        // alone.
        auditFieldsFinal(loader, td);
        modifyClass(loader, td, cn, classfileBuffer);
        wrapMethods(loader, td,cn);
        modifyOnewayVirtuals(td, cn);
      }
      // A managed class is always rewritten, whatever modifyClass reported.
      transformed = true;
    }
    else {
      // Class is not managed. Examine/modify it for the way it uses
      // fields and reflection.
      transformed = modifyClass(loader, td, cn, classfileBuffer);
    }
    if(transformed){
      if(m_traceDebugFilter){
        traceMsgDebug("transformed class: " + className );
      }
      final ClassWriter cw;
      // Class files from version 50 on carry stack map frames, which rewriting makes stale, so
      // they are recomputed. COMPUTE_FRAMES calls getCommonSuperClass, which LocalClassWriter
      // answers. Other versions only get max stack and locals recomputed.
      if(cn.version >= Opcodes.V1_6 &&
         cn.version < Opcodes.V1_1 ){
        cw = new LocalClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
      }
      else {
        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      }
      cn.accept(cw);
      if(m_debugClasses){
        // Written relative to the working directory, for example transformed/a/b/C.class for class
        // a.b.C.
        final String destFile = "transformed" + File.separator +
                                className.replace('.',File.separatorChar) +
                                ".class";
        File f = new File(destFile);
        // ensure directory path exists
        f.getParentFile().mkdirs();
        try (FileOutputStream outp = new FileOutputStream(f)) {
          outp.write(cw.toByteArray());
          outp.flush();
        }
        catch(IOException ioex){
          traceMsgWarning("IO exception while writing file " + destFile
                          + " for class [" + className + "]");
          traceMsgWarning(ioex.getMessage());
        }
      }
      return cw.toByteArray();
    }
    return null;
  }

  /**
   * Preclude the instrumentation of system classes and classes that must
   * be excluded via the property file. This is a test of a class file
   * name (like java/lang/Xyz) to see if it starts with any of the ignored
   * package names.
   *
   * @param className the name of the class in non-dot notation
   * @return true if className matches an ignored package name
   *
   */

  private boolean isIgnoredPackage(final String className){

    assert className.contains(".") == false : className;

    // This is a plain prefix test, so a prefix without a trailing '/' also matches sibling
    // packages: "app/util" matches "app/utility/X". An empty list ignores nothing.
    for(String prefix: m_ignoredPackages){
      if(className.startsWith(prefix)){
        return true;
      }
    }
    return false;
  }


  /**
   * Examine the type represented by the ClassNode and create its
   * TypeDescriptor. This will recursively create the TypeDescriptors
   * of parent classes.
   *
   * @param loader the Classloader used to for this type
   * @param className the name of the class in dot notation
   * @param cn  The ClassNode read from disk for the given class
   * @return the TypeDescriptor for the class or null.
   */

  TypeDescriptor examineType(
    ClassLoader loader,
    String className,
    ClassNode cn)
      throws ClassNotFoundException{

    assert cn.name.replace("/", ".").equals(className);
    TypeDescriptor td = null;
    // Lookup and creation share this lock so two threads examining the same class share one
    // descriptor. A thread that finds an existing one may get it before it is initialized, which
    // is why doTransform waits on it.
    synchronized (this) {
      td = TypeDescriptor.getType(className);
      if (td != null) {
        return td;
      }
      td = new TypeDescriptor(cn);
    }

    try {
      // The parent is examined first, recursively, so that createTD runs with the parent's
      // descriptor present. The wait is skipped when the parent is the class this thread is
      // transforming, since only this thread could finish it.
      final TypeDescriptor parentTD = findClassType(loader, cn.superName);
      if (parentTD != null) {
        waitForTypeToComplete(parentTD);
      }

      // Aggregate all field/method information into the TypeDescriptor.

      td.createTD(loader, cn);

      // Now create the TypeDescriptor for virtual operations
      // (Managed or ManagedBindings classes only).

      if(td.m_isManaged){
        // Enum field types get their descriptors set up while the class is examined.
        for (FieldDescriptor fd: td.getFieldList() ) {
          if (fd.m_type != null){
             String classNameFile = fd.m_type.replace(".", "/");
             TypeDescriptor ftd = findClassType(loader, classNameFile);
             if(ftd != null && ftd.isEnum()){
               setupEnum(loader, ftd);
             }
          }
        }
        if (td.m_isBindingClass) {
          createBindingTypeDescriptor(cn, td);
        }
        else {
          auditFields(loader,td);
          createManagedTypeDescriptor(loader, cn, td);
        }
      }
      if(m_traceDebugFilter){
        traceMsgDebug("examineType: done with " + td.getName()  +
          ", managed: " + td.m_isManaged +
          ", hasManagedParent: " + td.m_hasManagedParent);
      }
      // Releases threads blocked in waitForInitialized. It is reached only when the examination
      // completes without an exception; otherwise the descriptor is dropped, so that a later
      // transform of the class or of a subclass examines it again rather than waiting for it.
      td.setInitialized();
    }
    catch (Throwable ex) {
      TypeDescriptor.removeType(td);
      throw ex;
    }
    return td;
  }

  /**
   * Find the TypeDescriptor associated with the given class name
   * and create it if it does not exist.
   *
   * @param loader the ClassLoader to use.
   * @param classNameFile the fully qualified name of the class in non-dot
   * notation.
   * @return TypeDescriptor associated with the class or null if not found.
   */

  TypeDescriptor findClassType(
    ClassLoader loader,
    String classNameFile)
    throws ClassNotFoundException{

    assert !classNameFile.contains(".") : classNameFile;
    String className = classNameFile.replace("/", ".");

    // Descriptors made ahead of time, such as those the constructor creates for the autobox types
    // and Serializable, are found here even though their packages are ignored below.
    TypeDescriptor td = TypeDescriptor.getType(className);
    if(td != null){
      return td;
    }

    // classes in system or ignored packages get no TypeDescriptor
    if(isIgnoredPackage(classNameFile)){
      return null;
    }
    // The class file is read as a resource rather than loaded, so the type is examined without
    // defining the class.
    final URL classurl = loader.getResource(classNameFile + ".class");
    if(classurl != null){
      if(m_traceDebugFilter){
        traceMsgDebug("found resource for class " + className);
      }
      try {
        final ClassReader cr;
        try (InputStream classStream = classurl.openStream()) {
          cr = new ClassReader(classStream);
        }
        final ClassNode cn = new ClassNode();
        cr.accept(cn, 0);
        checkClassFile(classNameFile,cn);
        td = examineType(loader, className, cn);
        if(m_traceDebugFilter){
          traceMsgDebug("examined " + className + ", td.m_inialized is "
            + td.m_isInitialized);
        }
      }
      catch (ClassNotFoundException ex) {
        traceMsgDebug("findClassType: cannot find class " + className);
        throw ex;
      }
      catch(IOException ioe){
        if(m_traceDebugFilter){
          traceMsgDebug("Caught IO exception " + ioe.getMessage()
                        + " parsing class file for " + className);
          ioe.printStackTrace();
        }
      }
    }
    else {
      traceMsgDebug("url not found for class " + className);
    }
    return td;
  }


  /**
   *
   * Check that the class name is the same/equivalent as what
   * is in the class file attribute
   *
   * @param classNameFile the expected non dot notation name
   * @param cn the parsed node of the class file
   */

  void checkClassFile(String classNameFile, ClassNode cn){
    assert !classNameFile.contains(".") : classNameFile;
    // This is the same error the JVM raises when a class file's name differs from the requested
    // one.
    if (!classNameFile.equals(cn.name)){
      final String errMsg =
        "wrong name: " + classNameFile.replace("/", ".")
        + " does not match " + cn.name.replace("/", ".");
      traceMsgWarning(errMsg);
      throw new NoClassDefFoundError(errMsg);
    }
  }

  /**
   * Register the dispatchable methods of a Managed class with its
   * TypeDescriptor and create the runtime type descriptor.
   */

  private void createManagedTypeDescriptor(
    ClassLoader loader,
    ClassNode cn,
    TypeDescriptor td)
  throws ClassNotFoundException{

    assert td.m_isManaged;

    for(Object obj: cn.methods){
      MethodNode m = (MethodNode)obj;
      // Keep this filter the same as the one in wrapMethods, because every method wrapped there
      // needs the MethodDescriptor registered here.
      if(Constants.isStatic(m.access) ||
         Constants.isSynthetic(m.access) ||
         Constants.isNative(m.access) ||
         Constants.isAbstract(m.access) ||
         m.name.equals("<clinit>")){
        if(m_traceDebugFilter){
          traceMsgDebug("Method [" + cn.name + "#" + m.name +
                        m.desc + "] cannot be dispatched: " + m.access);
        }
        continue;
      }
      if(m_traceDebugFilter){
        traceMsgDebug("Registering java operation [" + td.getName() + "::" +
                      m.name + "].");
      }
      // set up enum descriptors for an enum return type
      Type ret = Type.getReturnType(m.desc);
      checkParamType(loader,ret);

      // set up enum descriptors for enum parameter types
      Type[] params = Type.getArgumentTypes(m.desc);
      for(Type par: params){
        checkParamType(loader,par);
      }
      td.addMethod(td.createMethodDescriptor(m));
    }

    // A subclass's runtime type descriptor is created only after its parent's, unless that wait
    // would be circular.
    if (td.m_hasManagedParent) {
      waitForParentToComplete(td);
    }

    TypeDescriptor.createTypeDescriptor(td);
  }

  private void waitForParentToComplete(TypeDescriptor td){
    // wait for the parent's type descriptor to be completed before
    // creating this one, unless that would be a circular wait.

    final TypeDescriptor parent = td.getParent();
    // A zero type id or domain id, or a runtime descriptor not yet ready, means the parent is not
    // complete.
    if(parent.getTypeId() == 0 ||
       parent.getDomainId() == 0 ||
       !parent.runtimeTypeDescriptorReady() ){
      // Waiting on a parent that this thread is itself transforming would never end.
      if(circularTransformation(parent)){
        return;
      }
      if (m_traceDebugFilter) {
        traceMsgDebug(
          "Waiting for " + parent.getName()
          + " to complete before "
          + "creating type descriptor for "
          + td.getName());
      }
      // wait for both typeID and distribution state to be created
      parent.waitForTypeSpec();
      parent.waitForRuntimeTypeDescriptor();
    }
  }

  /**
   * Wait for a TypeDescriptors to be initialized if previous examination
   * of it is not complete. If invoked in a circular manner from the
   * transformer this call, it can cause deadlock. Simply return
   * if a recursive wait is detected
   *
   */

  private void waitForTypeToComplete(TypeDescriptor td){
    // An initialized type returns at once, without the circularity check.
    if (td.m_isInitialized) {
      return;
    }
    if(circularTransformation(td)){
      return;
    }
    td.waitForInitialized();
    // Managed types must also have their runtime descriptor before the wait ends.
    if (td.m_isManaged) {
      td.waitForRuntimeTypeDescriptor();
    }
  }

  /**
   * detect if class that is currently using this thread is in the list of
   * parents that need to be transform first. If so, then a circular
   * transformation has occurred and we should not wait for the parent.
   *
   */

  private boolean circularTransformation(TypeDescriptor parent){
    // With no class in progress, as for a call made outside transform, no circular wait is
    // possible.
    final String classInProgress = m_classInProgress.get();
    if(classInProgress == null){
      return false;
    }
    // Walks from parent up through all its ancestors, comparing dotted names.
    while(parent != null){
      if(classInProgress.equals(parent.getName())){
        if (m_traceDebugFilter) {
          traceMsgDebug("Skipping recursive wait for parent td " +
            parent.getName());
        }
        return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * Handle generated binding methods. All virtuals that participate with
   * JBA are processed and added to the TypeDescriptor.
   */

  private void createBindingTypeDescriptor(ClassNode cn,
                                           TypeDescriptor td)
      throws ClassNotFoundException{

    if(m_traceDebugFilter){
      traceMsgDebug("Attaching type descriptor for generated class [" +
                  td.getName() + "].");

    }
    assert td.m_isBindingClass;

    // Find the transportable virtual operations.
    for(Object obj: cn.methods){
      MethodNode m = (MethodNode)obj;
      // Unlike managed classes, binding classes keep synthetic, native and abstract methods. Every
      // method named delete is skipped, whatever its descriptor.
      if(Constants.isStatic(m.access) ||
         Constants.isPrivate(m.access) ||
         m.name.equals("<init>") ||
         m.name.equals("delete")){
        if(m_traceDebugFilter){
          traceMsgDebug("Method [" + td.getName() + "::" +
                        m.name + "] is not a managed class virtual.");
        }
        continue;
      }
      td.addMethod(td.createMethodDescriptor(m));
    }
    TypeDescriptor.findTypeDescriptor(td);
    td.setRuntimeTypeDescriptorReady();
  }

  private void addObjectReference(ClassNode cn){
    if(m_traceDebugFilter){
      traceMsgDebug("Adding synthetic $m_objectReference to class ["
                    + cn.name + "].");
    }
    // The name and type must match _getObjectReference and the reflect* methods, which refer to
    // this field by name.
    cn.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                                "$m_objectReference",
                                "[B",
                                null, null));
  }

  private void addManagedMarkerInterface(ClassNode cn){
    if(m_traceDebugFilter){
      traceMsgDebug("Adding ManagedMarker interface to class [" +
                    cn.name + "].");
    }
    cn.interfaces.add("com/lanbeto/platform/ManagedMarker");
    // generate method: byte[] _getObjectReference(){ return this.$m_objectReference; }

    MethodNode mn = new MethodNode(
      Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
      "_getObjectReference","()[B", null, null);
    InsnList il = mn.instructions;
    il.add(new VarInsnNode(Opcodes.ALOAD,0));
    il.add(new FieldInsnNode(Opcodes.GETFIELD,
                             cn.name, "$m_objectReference","[B"));
    il.add(new InsnNode(Opcodes.ARETURN));
    if(m_traceDebugFilter){
      traceMsgDebug("Adding synthetic _getObjectReference to class [" +
                    cn.name + "].");
    }
    cn.methods.add(mn);
  }

  /**
   * Adds equals() and hashCode() methods if the class does not
   * declare them
   * @param cn The ClassNode to update
   */

  private void addComparisonMethods(ClassNode cn){
    // Only exact signatures count, so an overload such as equals(SomeType) does not stop
    // generation of equals(Object).
    boolean hasEquals = false;
    boolean hasHashCode = false;
    for(Object obj: cn.methods){
      final MethodNode mn = (MethodNode)obj;
      if(mn.name.equals("equals") &&
         mn.desc.equals("(Ljava/lang/Object;)Z")){
        hasEquals = true;
      }
      if(mn.name.equals("hashCode") &&
         mn.desc.equals("()I")){
        hasHashCode = true;
      }
    }
    if(!hasEquals){
      if(m_traceDebugFilter){
        traceMsgDebug("Generating equals() for " + cn.name);
      }
      cn.methods.add(m_codeFactory.generateEquals(cn));
    }
    if(!hasHashCode){
      if(m_traceDebugFilter){
        traceMsgDebug("Generating hashCode() for " + cn.name);
      }
      cn.methods.add(m_codeFactory.generateHashCode(cn));
    }
  }

  /**
   * Add code to the Managed class to perform an optimization for _isLocal()
   */

  void addIsLocalOptimization(ClassNode cn){
    // generate synthetic field $m_locality and the method using it

    if(m_traceDebugFilter){
      traceMsgDebug("Adding synthetic m_locality field to class ["
                    + cn.name + "].");
    }
    // $m_locality is a byte field; reflectGetByte and reflectSetByte use plain reflection on it
    // even for managed objects.
    cn.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                                "$m_locality",
                                "B",
                                null, null));
    cn.methods.add(m_codeFactory.generateIsLocal(cn));
  }

  /**
   * Wrap the dispatchable methods of a Managed class. Constructors get a
   * constructor wrapper, oneway operations are left alone, and all other
   * methods get a distribution or async wrapper that calls the renamed
   * original implementation.
   * @param loader ClassLoader being used
   * @param td TypeDescriptor for the current class
   * @param cn the ClassNode describing the class
   */

  private void wrapMethods(ClassLoader loader,
                           TypeDescriptor td,
                           ClassNode cn)
  throws ClassNotFoundException{
    // Iterates over a snapshot because wrappers are added to cn.methods during the loop.
    for(Object mobj: cn.methods.toArray()){
      MethodNode m = (MethodNode)mobj;
      // Must match the filter in createManagedTypeDescriptor, since wrapMethod looks up a
      // MethodDescriptor for each method that passes.
      if(Constants.isStatic(m.access) ||
         Constants.isSynthetic(m.access) ||
         Constants.isNative(m.access) ||
         Constants.isAbstract(m.access) ||
         m.name.equals("<clinit>")){
        if(m_traceDebugFilter){
          traceMsgDebug("Method [" + cn.name + "#" + m.name +
                        m.desc + "] cannot be invoked over distribution.");
        }
        continue;
      }
      if(m.name.equals("<init>")){
        wrapConstructor(td, cn, m);
        continue;
      }
      // Oneway operations keep their body here; modifyOnewayVirtuals renames them afterwards.
      if(td.hasOnewayOp(m.name, m.desc)){
        // oneway operations are not wrapped
        continue;
      }
      wrapMethod(loader, td,cn,m);
    }
  }
  /**
   * Wrap the method or sync/async method with the appropriate
   * variation of distribution or async method invocation. The
   * wrapper replaces the original method.
   * @param td
   * @param cn
   * @param m
   */

  private void wrapMethod(ClassLoader loader,
                          TypeDescriptor td,
                          ClassNode cn,
                          MethodNode m)
  throws ClassNotFoundException{
    final MethodDescriptor mDesc = td.findMethodDescriptor(m);

    // The wrapper keeps the original access flags, name, descriptor and exceptions, so callers see
    // the same method. The generic signature is not carried over.
    MethodNode wrapper = new MethodNode(m.access,
                                        m.name,
                                        m.desc,
                                        null,
                                        m.exceptions.toArray(new String[]{}));
    if(mDesc.isAsync()){
      auditAsyncAnnotation(loader, cn, m,mDesc);// validate the parameters
      if(m_traceDebugFilter){
        traceMsgDebug("Generate async wrapper for [" + cn.name +
                      "#" + m.name + m.desc + "].");
      }
     wrapper.instructions.add(m_codeFactory.asyncWrapper(loader,td,cn,m));
    } else {
      if(m_traceDebugFilter){
        final String wrapperType = mDesc.m_pinned ? "pinned" : "distribution";
        traceMsgDebug("Generate " + wrapperType + " wrapper for [" +
                      cn.name + "#" +
                      m.name + m.desc + "].");
      }
      wrapper.instructions.add(
        m_codeFactory.distributionWrapper(loader,td,cn,m,mDesc));
    }
    // Copy the annotations.
    wrapper.visibleAnnotations = m.visibleAnnotations;
    wrapper.visibleParameterAnnotations = m.visibleParameterAnnotations;
    // add the new virtual method wrapper to the class
    cn.methods.add(wrapper);

    // change the method to be private and synthetic under its synthetic
    // name since we have used the original name in the wrapper.
    m.name = syntheticMethodName(m.name);
    m.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
  }

  private void wrapConstructor(TypeDescriptor td, ClassNode cn, MethodNode m)
  throws ClassNotFoundException{
    if(m_traceDebugFilter){
      traceMsgDebug("Generate distribution wrapper for [" + cn.name +
                    "#" + m.name + "].");
    }
    assert(m.instructions != null);
    // create a wrapper that is similar in form to the original
    MethodNode ctorWrapper = new MethodNode(m.access,
                                            m.name,
                                            m.desc,
                                            null,
                                            m.exceptions.toArray(new String[]{}));
    // Everything up to and including the first call to a super or this constructor moves into the
    // wrapper, so the wrapper still begins with that required call. If no such call is found,
    // every instruction moves.
    AbstractInsnNode node = m.instructions.getFirst();
    InsnList outerClassInit = new InsnList();
    boolean delegates = false;
    // grab code from the beginning of the original up to and
    // including the invocation of the parent class constructor
    // Once copied, remove it from m in anticipation of creating
    // the replacement.
    while( node != null){
      // The next node must be taken before removal, because removing a node from an InsnList
      // unlinks it. Once removed, the node belongs to no list and can be appended to the wrapper.
      final AbstractInsnNode nextNode = node.getNext();
      m.instructions.remove(node);
      ctorWrapper.instructions.add(node);
      // Field stores that come before the constructor call, such as javac's store of an inner
      // class's outer instance, stay in the wrapper. Any fixup returned for them is collected to
      // run after the object reference exists.
      if(node.getOpcode() == Opcodes.PUTFIELD){
        final InsnList fixup = m_codeFactory.checkConstructorPutField(
          cn,
          (FieldInsnNode)node);
        if(fixup != null){
          outerClassInit.add(fixup);
        }
      }
      else if(node.getOpcode() == Opcodes.INVOKESPECIAL){
        MethodInsnNode mnode = (MethodInsnNode)node;
        if(mnode.name.equals("<init>")){
          // An owner of cn.name is a this(...) delegation. A call to any other class's <init>, as
          // made by a "new" expression, does not end the copy.
          if( mnode.owner.equals(cn.superName) ||
             mnode.owner.equals(cn.name)){
            // Copied through the invocation of <init> on the parent
            // class or on this class.
            delegates = mnode.owner.equals(cn.name);
            break;
          }
        }
      }
      node = nextNode;
    }

    // Only the root managed class creates the object reference. It is created right after its
    // super constructor returns and before the collected field fixups; a this(...) delegation
    // leaves it to the constructor called.
    if(!td.m_hasManagedParent && !delegates){
      // this class is managed but doesn't have a managed parent:
      // create the object reference in the wrapper.
      ctorWrapper.instructions.add(m_codeFactory.callCreateObject(cn));
    }
    // add the outer class field initialization collected above
    if(outerClassInit.size() > 0){
      ctorWrapper.instructions.add(outerClassInit);
    }
    // Complete the wrapper with any additional code and return
    ctorWrapper.instructions.add(m_codeFactory.constructorWrapper(cn, m));
    // Only parameter annotations are carried over to the constructor wrapper.
    ctorWrapper.visibleParameterAnnotations = m.visibleParameterAnnotations;
    // add the managed constructor as just another method on the class
    cn.methods.add(ctorWrapper);

    // turn the rest of the original constructor into the
    // implementation method called by the wrapper

    m_codeFactory.completeConstructor(cn,m);

    // rename the original and make it private and synthetic since
    // the wrapper uses the original name.

    m.name = syntheticMethodName(m.name);
    m.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
  }

  /**
   * Modify a generated binding class: private native methods are made
   * public, field stores in constructors are rewritten, binding classes
   * without a managed parent create their object reference, and oneway
   * operations get a synthetic implementation method.
   * @param td
   * @param cn
   */

  private void modifyBindingClass(TypeDescriptor td, ClassNode cn){
    if(m_traceDebugFilter){
      traceMsgDebug("Modify binding class [" +
                    cn.name + "(" +
                    td.getName() + ")" +
                    "]");
    }
    assert td != null;
    // Iterates over a snapshot because implementation methods are added during the loop.
    for(Object mobj: cn.methods.toArray()){
      MethodNode m = (MethodNode)mobj;
      // Make all private native methods public
      if(Constants.isPrivate(m.access) && Constants.isNative(m.access)){
        // turn off private and set public
        m.access &= ~Opcodes.ACC_PRIVATE;
        m.access |= Opcodes.ACC_PUBLIC;
      }

      if(m.name.equals("<init>")){
        InsnList ilist = m.instructions;

        // Preprocess binding code - rewrite putField to munge
        // updates and enforce limitations on bindings.

        for(AbstractInsnNode ihandle= ilist.getFirst(); ihandle != null; ){
          final AbstractInsnNode next = ihandle.getNext();
          final int opcode = ihandle.getOpcode();
          if( opcode == Opcodes.PUTFIELD){
            m_codeFactory.rewritePutField(ilist, (FieldInsnNode)ihandle);
          }
          ihandle = next;
        }

        // A binding class that is not derived from a managed class
        // needs to be pivot class.
        if(!td.m_hasManagedParent){
          // The object reference is created right after the instruction findPivot returns, ahead
          // of the rest of the constructor.
          ilist.insert(m_codeFactory.findPivot(cn, m),
                       m_codeFactory.callCreateObject(cn));
        }
        m_codeFactory.completeConstructor(cn,m);
        continue;
      }

      // For oneway operations add an empty synthetic implementation
      // method under the synthetic name.

      if(td.hasOnewayOp(m.name,m.desc)){
        if(m_traceDebugFilter){
          traceMsgDebug("Renaming virtual oneway op [" + m.name + "].");
        }
        // The new method copies m's flags plus synthetic and, like m, has no code.
        MethodNode implMethod = new MethodNode(
            m.access | Opcodes.ACC_SYNTHETIC,
            syntheticMethodName(m.name),
            m.desc, m.signature,
            m.exceptions.toArray(new String[]{}));
        assert m.instructions == null ||  m.instructions.size() == 0;
        cn.methods.add(implMethod);
      }
    }
  }

  /**
   * Enforce audit requirements on the fields of a managed class.
   * Managed fields must not carry @ByReference or @ByValue, other
   * fields must not carry both, and @ByValue fields must be
   * Serializable.
   * @param loader
   * @param td
   */

  private void auditFields(ClassLoader loader, TypeDescriptor td)
  throws ClassNotFoundException{
    assert !td.m_isBindingClass;
    // ManagedObject itself is not audited.
    if(td.getName().equals("com.lanbeto.platform.ManagedObject")){
      return;
    }
    td.auditFields();
    for(FieldDescriptor fdesc: td.getFieldList()){
      final Type typ = Type.getType(fdesc.m_signature);
      // Managed, enum, primitive and listed types are stored directly; the two annotations apply
      // only to other types.
      if(isLegalFieldType(loader,typ)){
        if(fdesc.m_byReference){
          td.audit("field " + fdesc.m_name +
          " is managed and cannot be marked @ByReference");
        }
        if(fdesc.m_byValue){
          td.audit("field " + fdesc.m_name +
          " is managed and cannot be marked @ByValue");
        }
        continue;
      }
      // References to a non-Managed outer instance are not allowed;
      // other synthetic fields are skipped.

      if (fdesc.m_name.startsWith("this$") ||
          fdesc.m_name.startsWith("class$")) {
        td.audit("is nested within a non-Managed outer class, and is not static");
        continue;
      }
      if(fdesc.m_isSynthetic){
        continue;
      }
      if(fdesc.m_byReference && fdesc.m_byValue){
        td.audit("field " + fdesc.m_name +
                 " is marked both @ByValue and @ByReference");
        continue;
      }
      if(!fdesc.m_byReference && fdesc.m_byValue){
        if(!isSerializableType(loader, typ)){
          td.audit("field " + fdesc.m_name +
                 " is marked @ByValue but is not Serializable");
        }
        continue;
      }
    }
    // Audits are collected for all fields first, so every problem is reported together.
    td.checkAuditFailure();
  }

  /**
   * Check that any field defined in the class is a legal Managed
   * or primitive type, or is marked @ByValue or @ByReference, or
   * is generic.
   * @param loader
   * @param td
   */

  private void auditFieldsFinal(ClassLoader loader, TypeDescriptor td)
  throws ClassNotFoundException{
    assert !td.m_isBindingClass;
    for(FieldDescriptor fdesc: td.getFieldList()){
      final Type typ = Type.getType(fdesc.m_signature);
      if(isLegalFieldType(loader,typ)){
        continue;
      }
      // Generic fields are accepted without either annotation.
      if (fdesc.m_byReference || fdesc.m_byValue || fdesc.m_isGeneric) {
        continue;
      }
      td.audit("field " + fdesc.m_name +
               " is not a primitive or @Managed type; it should be marked"
               + " @ByValue or @ByReference");
    }
    td.checkAuditFailure();
  }

  /**
   * modifyClass is involved in any transformation required once
   * the TypeDescriptor for the class is created.
   *
   * @param loader The ClassLoader used to load the class.
   * @param td TypeDescriptor for the class
   */

  private boolean modifyClass(
    ClassLoader loader,
    TypeDescriptor td,
    ClassNode cn,
    byte[] classfileBuffer)
  throws ClassNotFoundException{

    boolean transformed = false;

    // Code added to the class initializer

    InsnList initializers = new InsnList();
    if (m_traceDebugFilter) {
      traceMsgDebug("Scanning " + (td.m_isManaged ? "" : "non-")
          + " managed class ["
          + cn.name + "].");
    }

    assert td != null;

    // Handle @ByReference fields. Create a synthetic static map for
    // each and create and register it in the class initializer.

    for(Object fobj: cn.fields.toArray()){
      final FieldNode field = (FieldNode)fobj;
      final FieldDescriptor fdesc = td.getSlot(field.name);
      if(fdesc != null){
        if(fdesc.m_byReference){
          // add synthetic map
          FieldNode map = new FieldNode(
            ((field.access | Opcodes.ACC_STATIC) | Opcodes.ACC_SYNTHETIC),
            Constants.getRefMapName(field.name),
            "Ljava/util/concurrent/ConcurrentHashMap;",
            null, null);
          cn.fields.add(map);
          initializers.add(new TypeInsnNode(Opcodes.NEW,"java/util/concurrent/ConcurrentHashMap"));
          initializers.add(new InsnNode(Opcodes.DUP));
          initializers.add(
            new MethodInsnNode(Opcodes.INVOKESPECIAL,"java/util/concurrent/ConcurrentHashMap",
                               "<init>","()V", false));

          // Now set the static field and register the map with
          // the native runtime.
          initializers.add(new InsnNode(Opcodes.DUP));
          initializers.add(
            new FieldInsnNode(Opcodes.PUTSTATIC, cn.name, Constants.getRefMapName(field.name), "Ljava/util/concurrent/ConcurrentHashMap;"));
          initializers.add(
            new MethodInsnNode(Opcodes.INVOKESTATIC,
                               "com/lanbeto/platform/NativeRuntime",
                               "registerFieldMap",
                               "(Ljava/util/concurrent/ConcurrentMap;)V",
                               false));
        }
      }
    }

    // let the code factory scan and rewrite each method

    for(Object mobj: cn.methods){
      // Every method is scanned; there is no early exit once one reports a change.
      if(m_codeFactory.scanMethod(loader, td, cn.superName, (MethodNode)mobj)){
        transformed = true;
      }
    }

    // The class initializer is only touched if a @ByReference map was added.
    if(initializers.size() > 0){
      m_codeFactory.updateInitializer(cn,initializers);
      transformed = true;
    }
    // Do the work needed to handle Reflection
    if(scanReflection(loader,cn,classfileBuffer)){
      transformed = true;
    }

    return transformed;
  }

  /**
   * scanReflection rewrites the code for classes that use
   * java.lang.reflect.Field set/get methods. Each such call is
   * replaced by a call to the matching static reflect* method
   * of this class.
   * @param loader ClassLoader being used
   * @param cn the ClassNode describing the class
   * @param classfileBuffer the class file read from disk. It is
   * searched for a reference to Field first; only if there is one
   * are the methods scanned.
   * @return true if the class file was transformed and false if not
   */

  private boolean scanReflection(
    ClassLoader loader,
    ClassNode cn,
    byte[] classfileBuffer){

    // Class names in the constant pool are stored as UTF-8 internal names, so a class that calls
    // Field methods contains the bytes "java/lang/reflect/Field". A class without them is not
    // scanned at all.
    if(!findField(classfileBuffer)){
      return false;
    }
    boolean transformed = false;
    for(Object mobj: cn.methods.toArray()){
      final MethodNode m = (MethodNode)mobj;
      final InsnList ilist = m.instructions;
      for(AbstractInsnNode ihandle= ilist.getFirst(); ihandle != null; ){
        // next is read first because ilist.set may replace this node, which unlinks it.
        final AbstractInsnNode next = ihandle.getNext();
        assert ilist.contains(ihandle);
        if(ihandle.getOpcode() != Opcodes.INVOKEVIRTUAL){
          ihandle = next;
          continue;
        }
        MethodInsnNode method = (MethodInsnNode) ihandle;
        if(method.owner.equals(FieldClass)){
          if(replaceField(cn,method,ilist,ihandle)){
            transformed = true;
          }
        }
        ihandle = next;
      }
    }
    return transformed;
  }

  //
  // Rename the implementation of virtual oneway methods to their
  // synthetic name.
  //

  private void modifyOnewayVirtuals(
    TypeDescriptor td,
    ClassNode cn)
  throws ClassNotFoundException{

    // Classes without oneway operations have nothing to rename.
    if(!td.hasOneways()){
      return;
    }
    for(Object mobj: cn.methods){
      final MethodNode m = (MethodNode)mobj;

      // If this method implements a virtual operation and
      // it must be renamed to provide for oneway over-ride,
      // rename it.

      if(td.hasJBAVirtual(m.name, m.desc) &&
         td.hasOnewayOp(m.name, m.desc) &&
         !Constants.isAbstract(m.access) ){
        final String syntheticName = syntheticMethodName(m.name);
        if(m_traceDebugFilter){
          traceMsgDebug("Moving virtual oneway method "
                        + m.name + " implementation to " +
                        syntheticName );
        }
        m.name = syntheticName;
      }
    }
  }
  /**
   * Audit an asynchronous method.
   * - The return type is void
   * - All parameters are dispatchable types
   * - The method is not also @Pinned.
   * If the audit fails, exit with an exception so that
   * user can see error at load time.
   * @param cn
   * @param m
   * @param mDesc
   */

  private void auditAsyncAnnotation(
    ClassLoader loader,
    ClassNode cn,
    MethodNode m,
    MethodDescriptor mDesc)
  throws ClassNotFoundException{

    ArrayList<String> failureList = new ArrayList<>();
    final Type returnType = Type.getReturnType(m.desc);
    if(returnType.getSort() != Type.VOID){
      failureList.add("Asynchronous method " + m.name +
        " must return void");
    }
    final Type[] parameters = Type.getArgumentTypes(m.desc);
    for(Type typ: parameters){
      if(!isDispatchableType(loader,typ)){
        failureList.add("Asynchronous method " + m.name +
           " has illegal parameter type " + typ);
      }
    }
    if(mDesc.m_pinned){
      failureList.add("Asynchronous method " + m.name +
         " cannot also be @Pinned");
    }
    // All failures are gathered into one exception. The message is also printed to standard error
    // so the failure is visible at load time.
    if(failureList.size() > 0){
      // fail the audit - throw an exception listing all failures
      StringBuilder auditMessage = new StringBuilder();
      auditMessage.append("Class ");
      auditMessage.append(cn.name);
      auditMessage.append(" failed class audit: ");
      for(String s: failureList){
        auditMessage.append(" [");
        auditMessage.append(s);
        auditMessage.append("]");
      }
      final String msg = auditMessage.toString();
      traceMsgWarning(msg);
      System.err.println(msg);
      throw new ClassNotFoundException(msg);
    }
  }

  /**
   * This method returns true if typ is a type that can be dispatched
   * remotely using managed interfaces: a primitive, a legal managed
   * type, a Serializable type, Object, or an array of these.
   * @param typ
   * @return
   */

  boolean isDispatchableType(ClassLoader loader, Type typ)
    throws ClassNotFoundException{
    // getElementType gives the innermost type, so "[[I" tests int and "[[Ljava/lang/String;" tests
    // String.
    if(typ.getSort() == Type.ARRAY){
      typ = typ.getElementType();
    }
    // Primitives and arrays of primitives are always dispatchable.
    if(typ.getSort() != Type.OBJECT){
      return true;
    }
    if(isLegalFieldType(loader,typ)){
      return true;
    }
    if(isSerializableType(loader,typ)){
      return true;
    }
    if(typ.getClassName().equals("java.lang.Object")){
      return true;
    }
    return false;
  }

  /**
   * This method returns true if typ is a legal managed type or an array
   * of legal managed type.  Legal managed types are either: Primitive
   * types, Managed types, enums or classes listed in
   * Constants.LegalManagedTypes.
   * @param typ
   * @return
   */

  private boolean isLegalFieldType(ClassLoader loader, Type typ)
  throws ClassNotFoundException{
    if(typ.getSort() == Type.ARRAY){
      typ = typ.getElementType();
    }
    if(typ.getSort() == Type.OBJECT){
      if(isManagedType(loader, typ)){
        return true;
      }
      String className = typ.getClassName().replace("/",".");
      if(isEnumType(loader, className)){
        return true;
      }
      for(String legalType: Constants.LegalManagedTypes){
        if(className.equals(legalType)){
          return true;
        }
      }
      return false;
    }
    // primitive types are OK
    assert(typ.getSort() != Type.ARRAY);
    return true;
  }

  /**
   * Check if a Type is a reference to a class annotated
   * as a Managed or ManagedBindings.
   * @param loader
   * @param type
   * @return
   * @throws ClassNotFoundException
   */

  boolean isManagedType(ClassLoader loader, Type type)
  throws ClassNotFoundException{
    if(type.getSort() == Type.ARRAY){
      type = type.getElementType();
    }
    if(type.getSort() == Type.OBJECT){
      return isManagedType(loader, type.getClassName().replace("/","."));
    }
    return false;
  }

  /**
   * Check if a className is a Managed or ManagedBindings class.
   * @param loader
   * @param typeName Managed class name formatted with dots.
   * @return
   * @throws ClassNotFoundException
   */

  boolean isManagedType(ClassLoader loader, String typeName)
  throws ClassNotFoundException{
    assert(typeName.contains("/") == false) : typeName;
    String classNameFile = typeName.replace(".", "/");
    if(isIgnoredPackage(classNameFile)){
      return false;
    }
    TypeDescriptor td = findClassType(loader, classNameFile);
    if(td != null){
      return td.m_isManaged;
    }
    traceMsgDebug("isManagedType: Cannot find class " + typeName + ".");
    return false;
  }

  /**
   * Check if a Type is a reference to an Enum.
   * @param loader
   * @param type
   * @return
   * @throws ClassNotFoundException
   */

  boolean isEnumType(ClassLoader loader, Type type)
  throws ClassNotFoundException{
    if(type.getSort() == Type.ARRAY){
      type = type.getElementType();
    }
    if(type.getSort() == Type.OBJECT){
      return isEnumType(loader, type.getClassName().replace("/","."));
    }
    return false;
  }

  /**
   * Check if a className is an Enum.
   */

  boolean isEnumType(ClassLoader loader, String typeName)
  throws ClassNotFoundException{
    String classNameFile = typeName.replace(".", "/");

    if(isIgnoredPackage(classNameFile)){
      return false;
    }
    TypeDescriptor td = findClassType(loader, classNameFile);
    if(td != null){
      return td.isEnum();
    }
    traceMsgDebug("isEnum: Cannot find class " + typeName + ".");
    return false;
  }

  /**
   * Set up the enum type descriptor if typ (or its element type) is an enum.
   */

  private void checkParamType(ClassLoader loader, Type typ)
  throws ClassNotFoundException{
    if(typ.getSort() == Type.ARRAY){
      typ = typ.getElementType();
    }
    if(typ.getSort() == Type.OBJECT){
      String classNameFile = typ.getClassName().replace(".", "/");
      TypeDescriptor td = findClassType(loader, classNameFile);
      if(td != null && td.isEnum()){
        setupEnum(loader,td);
      }
    }
  }

  /**
   * Check if the given Type is Serializable  or an array of Serializable
   * @param loader used to lookup the possible class names
   * @param typ Type to test
   * @return true if it is, false if it is not
   * @throws ClassNotFoundException if the class or an underlying class
   * cannot be found
   */

  private boolean isSerializableType(ClassLoader loader, Type typ)
  throws ClassNotFoundException{
    if(typ.getSort() == Type.ARRAY){
      typ = typ.getElementType();
    }
    // Unlike isDispatchableType, primitives answer false here.
    if(typ.getSort() != Type.OBJECT){
      return false;
    }
    String classNameFile = typ.getClassName().replace(".", "/");
    TypeDescriptor td = findClassType(loader, classNameFile);
    if(td != null){
      return td.m_isSerializable;
    }
    // Types without a descriptor, such as those in ignored packages, are checked by loading the
    // class. A class that cannot be loaded throws ClassNotFoundException.
    final Class<?> c = loader.loadClass(typ.getClassName());
    if(Serializable.class.isAssignableFrom(c)) {
      return true;
    }
    return false;
  }

  /**
   * Return true if typ is one of Constants.AutoboxTypes.
   *  Note that if typ is an array of these types we return false
   *  because an array is not an autobox type
   * @param typ
   * @return
   */

  boolean isAutoboxType(Type typ){
    // For an array getClassName adds "[]", as in "java.lang.Integer[]", so arrays never match.
    String cn = typ.getClassName();
    for(String t: Constants.AutoboxTypes){
      if(cn.equals(t)){
        return true;
      }
    }
    return false;
  }

  /**
   * Load the Enum class and set up its TypeDescriptor.
   * @param loader
   * @param td TypeDescriptor for the Enum
   */

  private void setupEnum(ClassLoader loader, TypeDescriptor td)
  throws ClassNotFoundException{
    assert(td != null);
    assert(td.isEnum());
    // The enum class is initialized so its constants exist before the descriptor is set up.
    final Class<?> enumClass = Class.forName(td.getName(),true,loader);
    TypeDescriptor.setupEnumTypeDescriptor(enumClass,td,td.getName());
  }

  /**
   * Return the name under which the original implementation of a
   * wrapped method is kept.
   * @param methodName
   * @return $_init_Impl for constructors, otherwise $&lt;name&gt;Impl
   */

  String syntheticMethodName(String methodName){
    // Method names other than <init> and <clinit> may not contain '<' or '>', so constructors get
    // a fixed name. For example, "foo" becomes "$fooImpl".
    if(methodName.equals("<init>")){
      return "$_init_Impl";
    }
    else {
      return "$" + methodName + "Impl";
    }
  }

  /**
   * replace all possible get/set calls into java.lang.reflect.Field
   * @param cn
   * @param method
   * @param ilist
   * @param ihandle
   * @return
   */

  private boolean replaceField(
    ClassNode cn,
    MethodInsnNode method,
    InsnList ilist,
    AbstractInsnNode ihandle){

    boolean transformed = false;
    // Each static replacement takes the Field, then the target object, then any value. That is
    // exactly the stack layout of the virtual call it replaces, so a one-for-one swap needs no
    // other instruction change. Other Field methods, such as getName, are left as they are.
    switch(method.name){
      case "get":
        ilist.set(ihandle, new MethodInsnNode(
          Opcodes.INVOKESTATIC,
          "com/lanbeto/platform/instrument/Transformer",
          "reflectGetObject",
          "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Ljava/lang/Object;",
          false));
        transformed = true;
        break;
      case "set":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetObject",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;Ljava/lang/Object;)V",
            false));
        transformed = true;
        break;
      case "getBoolean":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetBoolean",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Z",
            false));
        transformed = true;
        break;
      case "setBoolean":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetBoolean",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;Z)V",
            false));
        transformed = true;
        break;
      case "getByte":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetByte",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)B",
            false));
        transformed = true;
        break;
      case "setByte":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetByte",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;B)V",
            false));
        transformed = true;
        break;
      case "getChar":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetChar",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)C",
            false));
        transformed = true;
        break;
      case "setChar":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetChar",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;C)V",
            false));
        transformed = true;
        break;
      case "getDouble":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetDouble",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)D",
            false));
        transformed = true;
        break;
      case "setDouble":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetDouble",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;D)V",
            false));
        transformed = true;
        break;
      case "getFloat":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetFloat",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)F",
            false));
        transformed = true;
        break;
      case "setFloat":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetFloat",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;F)V",
            false));
        transformed = true;
        break;
      case "getInt":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetInt",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)I",
            false));
        transformed = true;
        break;
      case "setInt":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetInt",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;I)V",
            false));
        transformed = true;
        break;
      case "getLong":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetLong",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)J",
            false));
        transformed = true;
        break;
      case "setLong":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetLong",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;J)V",
            false));
        transformed = true;
        break;
      case "getShort":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectGetShort",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;)S",
            false));
        transformed = true;
        break;
      case "setShort":
        ilist.set(ihandle, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/instrument/Transformer",
            "reflectSetShort",
            "(Ljava/lang/reflect/Field;Ljava/lang/Object;S)V",
            false));
        transformed = true;
        break;
    }
    if(transformed){
      traceMsgDebug("Replaced call to " + method.owner + "#" + method.name +
        " in class " + cn.name);
    }
    return transformed;
  }

  /**
   * Search for the UTF string: "java/lang/reflect/Field" in the class file.
   * If any class uses reflection, it will contain this string as a class
   * reference. This is used to test any possible translations of Field
   * method calls before the parsed class is scanned.
   *
   * Using the Knuth-Morris-Pratt searching algorithm.
   *
   * @param data the bytes of the class file to search
   * @return true if the string as found, false is it was not.
   */
  private boolean findField(byte[] data){
    boolean ret = false;
    byte[] pattern = m_fieldPattern;
    int j = 0;
    // This is a KMP scan: j is the length of the pattern prefix matched so far. On a mismatch j
    // falls back to failure[j - 1] instead of restarting, so each byte of the class file is read
    // once.
    for(byte b: data){
      while (j > 0 && pattern[j] != b) {
        j = m_fieldFailure[j - 1];
      }
      if (pattern[j] == b) {
        j = j + 1;
      }
      if (j == pattern.length) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Compute the KMP (Knuth-Morris-Pratt) failure function for
   * the given pattern. This searches a fixed image for a pattern
   * in linear time.
   * @param pattern string to search
   * @return the array supporting the KMP failure search
   */
  private int[] computeFailure(byte[] pattern){
    // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also a suffix
    // of it; for "abab" it is [0,0,1,2]. For "java/lang/reflect/Field" (23 bytes) every entry is
    // 0, since 'j' occurs only at the start.
    int[] failure = new int[pattern.length];
    int j = 0;
    for (int i = 1; i < pattern.length; i++) {
      while (j > 0 && pattern[j] != pattern[i]) {
        j = failure[j - 1];
      }
      if (pattern[j] == pattern[i]) {
        j++;
      }
      failure[i] = j;
    }
    return failure;
  }

  private class LocalClassWriter extends ClassWriter {

    ClassLoader m_loader;

    LocalClassWriter(int flags, ClassLoader loader){
      super(flags);
      m_loader = loader;
    }

    /**
     * Walks up td2's descriptor chain looking for type1. Once no parent descriptor exists, ASM's
     * default resolution finishes the search from the last parent name.
     */
    private String getCommonSuperClass(String type1,TypeDescriptor td2){
      if(type1.equals(td2.getName())){
        return type1;
      }
      if(td2.getParent() != null) {
        return getCommonSuperClass(type1,td2.getParent());
      }
      return super.getCommonSuperClass(type1,td2.m_parentName.replace('.','/'));
    }

    private TypeDescriptor findClassType(String typeName){
      TypeDescriptor td = null;
      try {
        // A class that cannot be found yields null, so the caller falls back to ASM's default
        // resolution.
        td = Transformer.this.findClassType(m_loader, typeName);
      }
      catch(ClassNotFoundException e){
        // ignore, will return null
      }
      return td;
    }

    @Override
    protected String getCommonSuperClass(final String type1,
                                         final String type2){
      // Object is a common super class of any two types, and interfaces are also merged to Object
      // below.
      if(type1.equals("java/lang/Object") ||
         type2.equals("java/lang/Object")){
        return "java/lang/Object";
      }
      if(type1.equals(type2)){
        return type1;
      }

      TypeDescriptor td1 = findClassType(type1);TypeDescriptor td2 = findClassType(type2);

      if(td1 == null && td2 == null){
        return super.getCommonSuperClass(type1, type2);
      }
      if(td1 != null && td1.m_isInterface){
        return "java/lang/Object";
      }
      if(td2 != null && td2.m_isInterface){
        return "java/lang/Object";
      }
      if(td1 == null){
        assert(td2 != null);
        return getCommonSuperClass(type1, td2);
      }
      if(td2 == null){
        assert(td1 != null);
        return getCommonSuperClass(type2, td1);
      }
      if(td1.isAssignableFrom(td2)){
        return type1;
      }
      if(td2.isAssignableFrom(td1)){
        return type2;
      }
      // When neither type is assignable from the other, both move up to their parents and the
      // search repeats.
      return getCommonSuperClass(td1.m_parentName.replace('.','/'),
                                 td2.m_parentName.replace('.','/'));
    }
  }

  // =================================================================
  // Field replacement methods
  // =================================================================

  /**
   * Determine if an object is a ManagedObject.
   * @param o The object to check
   * @return true if o is not null and is a managed object
   */

  public static boolean isManaged(Object o){
    boolean managed = false;

    // A null object, as passed for static fields, is never managed, so static fields always take
    // the plain reflection path.
    if(o != null){
      managed = ManagedObject.isManagedClass(o.getClass());
    }
    return managed;
  }

  /**
   * Replacement method for Field.get(Object).
   * @param f The Field to be read
   * @param obj The object whose field is in question
   * @return A boxed instance of the field's value
   * @throws IllegalArgumentException If the field doesn't apply the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static Object reflectGetObject(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException {
    Object value;
    // For a managed object, fields are read from the native runtime by name. The two synthetic
    // fields added by the transformer are the exception, since they live on the Java object.
    if(isManaged(obj)
        && !f.getName().equals("$m_objectReference")
        && !f.getName().equals("$m_locality")){
      value = NativeRuntime.getObject(obj, f.getName());
    }
    else {
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.get(obj);
      f.setAccessible(access);
    }
    return value;
  }

  /**
   * Replacement method for Field.set(Object, Object). This method can
   * handle fields of any type. For primitive fields, the matching
   * wrapper type is accepted.
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetObject(
    Field f,
    Object obj,
    Object val) throws IllegalArgumentException, IllegalAccessException{

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.set(obj, val);
      f.setAccessible(access);
    }
    else {
      // The value's runtime class is checked, so a boxed Integer can be set into an int field
      // through m_autowrap. Null fits any field but a primitive one.
      if(val != null || f.getType().isPrimitive()){
        reflectCheckSet(f, val == null ? Object.class : val.getClass());
      }
      NativeRuntime.setObject(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getBoolean(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not boolean, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static boolean reflectGetBoolean(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    boolean value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getBoolean(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, boolean.class);
      value = NativeRuntime.getBoolean(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setBoolean(Object, boolean).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetBoolean(Field f, Object obj, boolean val)
  throws IllegalArgumentException, IllegalAccessException{

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setBoolean(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, boolean.class);
      NativeRuntime.setBoolean(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getByte(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not byte, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static byte reflectGetByte(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    byte value;

    // $m_locality is a Java field of the object, so it uses plain reflection even for managed
    // objects.
    if(!isManaged(obj) || f.getName().equals("$m_locality")){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getByte(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, byte.class);
      value = NativeRuntime.getByte(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setByte(Object, byte).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetByte(Field f, Object obj, byte val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj) || f.getName().equals("$m_locality")){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setByte(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, byte.class);
      NativeRuntime.setByte(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getChar(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not char, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static char reflectGetChar(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    char value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getChar(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, char.class);
      value = NativeRuntime.getChar(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setChar(Object, char).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetChar(Field f, Object obj, char val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setChar(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, char.class);
      NativeRuntime.setChar(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getDouble(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not double, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static double reflectGetDouble(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    double value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getDouble(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, double.class);
      value = NativeRuntime.getDouble(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setDouble(Object, double).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetDouble(Field f, Object obj, double val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setDouble(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, double.class);
      NativeRuntime.setDouble(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getFloat(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not float, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static float reflectGetFloat(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    float value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getFloat(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, float.class);
      value = NativeRuntime.getFloat(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setFloat(Object, float).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetFloat(Field f, Object obj, float val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setFloat(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, float.class);
      NativeRuntime.setFloat(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getInt(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not int, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static int reflectGetInt(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    int value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getInt(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, int.class);
      value = NativeRuntime.getInt(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setInt(Object, int).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetInt(Field f, Object obj, int val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setInt(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, int.class);
      NativeRuntime.setInt(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getLong(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not long, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static long reflectGetLong(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    long value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getLong(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, long.class);
      value = NativeRuntime.getLong(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setLong(Object, long).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetLong(Field f, Object obj, long val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setLong(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, long.class);
      NativeRuntime.setLong(obj, f.getName(), val);
    }
  }

  /**
   * Replacement method for Field.getShort(Object).
   * @param f The field to read
   * @param obj The object whose field is in question
   * @return The field's value
   * @throws IllegalArgumentException If the field is not short, or
   * doesn't apply to the object
   * @throws IllegalAccessException If the field isn't accessible
   */

  public static short reflectGetShort(Field f, Object obj)
  throws IllegalArgumentException, IllegalAccessException{
    short value;

    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      value = f.getShort(obj);
      f.setAccessible(access);
    }
    else {
      reflectCheckGet(f, short.class);
      value = NativeRuntime.getShort(obj, f.getName());
    }
    return value;
  }

  /**
   * Replacement method for Field.setShort(Object, short).
   * @param f The field to set
   * @param obj The object whose field is to be set
   * @param val The new value of the field
   * @throws IllegalArgumentException If values can't be applied to fields
   * @throws IllegalAccessException If fields aren't accessible
   */

  public static void reflectSetShort(Field f, Object obj, short val)
  throws IllegalArgumentException, IllegalAccessException{
    if(!isManaged(obj)){
      // plain reflection
      boolean access = f.isAccessible();
      if(access == false){
        f.setAccessible(true);
      }
      f.setShort(obj, val);
      f.setAccessible(access);
    }
    else {
      reflectCheckSet(f, short.class);
      NativeRuntime.setShort(obj, f.getName(), val);
    }
  }

  // Map primitives to wrappers, so primitive fields can be assigned
  // autoboxed values

  private static final Map<Class<?>, Class<?>> m_autowrap;

  static {
    // Lets reflectCheckSet accept a boxed value for a primitive field.
    m_autowrap = new HashMap<Class<?>, Class<?>>();
    m_autowrap.put(boolean.class, Boolean.class);
    m_autowrap.put(byte.class, Byte.class);
    m_autowrap.put(char.class, Character.class);
    m_autowrap.put(short.class, Short.class);
    m_autowrap.put(int.class, Integer.class);
    m_autowrap.put(long.class, Long.class);
    m_autowrap.put(double.class, Double.class);
    m_autowrap.put(float.class, Float.class);
    m_autowrap.put(Void.TYPE, void.class);
  }
  /**
   * Checks whether an instance of class cls can be set into field f. This
   * is shorthand for checking whether f's type is assignable from cls,
   * but it also allows autoboxed primitives, and allows Any to be
   * set into a field marked "ByValue".
   * @param f The field to check
   * @param cls The casting value class
   * @throws IllegalArgumentException If checking fails
   */

  private static void reflectCheckSet(Field f, Class<?> cls){
    // For example, for an int field and an Integer value, int.class does not accept Integer.class,
    // but the mapped Integer.class does.
    Class<?> fieldCls = f.getType();

    if(!fieldCls.isAssignableFrom(cls)){
      // try autowrapping the original field class

      fieldCls = m_autowrap.get(fieldCls);
      if(fieldCls != null && fieldCls.isAssignableFrom(cls)){
        // allow assignment with autowrapped primitive

      }
      else {
        // check whether Any can be assigned to a ByValue field

        if(f.getAnnotation(ByValue.class) != null && cls.isAssignableFrom(
            Any.class)){
          // this assignment is OK
        }
        else {

          throw new IllegalArgumentException("cannot set " + f
                                             + " to " + cls);
        }
      }
    }
  }

  /**
   * Checks whether field f can be read into an instance of class cls. This
   * is shorthand for checking whether f's type is assignable from cls.
   * @param f The field to check
   * @param cls The casting value class
   * @throws IllegalArgumentException if checking fails
   */
  private static void reflectCheckGet(Field f, Class<?> cls){
    // For primitives only the same type passes, so reflectGetLong on an int field of a managed
    // object throws.
    if(!f.getType().isAssignableFrom(cls)){
      throw new IllegalArgumentException("Attempt to get " + f
                                         + " with illegal data type conversion to "
                                         + cls);
    }
  }

  /*
   * Interface to native mode trace service.
   */

  /**
   * Submit a debug message to the trace service.
   * @param fileName source file with no leading directory
   * @param lineNumber source line number in fileName
   * @param message message to submit to the trace service
   */

  static native void _traceMsgDebug(String fileName, int lineNumber,
                                    String message);

  /**
   * Submit an informational message to the trace service.
   * @param message text to submit to the trace service.
   */

  static native void _traceMsgInfo(String message);

  /**
   * Submit a warning message to the trace service.
   * @param message text to submit to the trace service.
   */

  static native void _traceMsgWarning(String message);

  /**
   * Determine if trace debug level messages are enabled.
   * @return true if debug messages have been enabled on the trace service
   */

  static native boolean isDebugTraceEnabled();

  /**
   * Trace facility requires a source file and line number. To do this,
   * we obtain the stack trace of the current thread and take the
   * source file and line number of the caller.
   * @param message  the debug message to output
   */

  void traceMsgDebug(String message){
    // This check alone decides whether anything is output. Callers that test m_traceDebugFilter
    // first only avoid building the message.
    if(m_traceDebugFilter){
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      String fileName;
      int lineNumber;
      // stack[0] is getStackTrace, stack[1] is this method and stack[2] is its caller, whose file
      // and line are reported.
      if(stack.length > 2){
        StackTraceElement frame = stack[2];
        fileName = frame.getFileName();
        lineNumber = frame.getLineNumber();
      } else {
        fileName = null;
        lineNumber = 0;
      }
      _traceMsgDebug(fileName, lineNumber, message);
    }
  }

  /**
   * Submit information message to the trace service.
   * @param message information message to submit to the trace service.
   */

  void traceMsgInfo(String message){
    _traceMsgInfo(message);
  }

  /**
   * Submit a warning message to the trace service.
   * @param message warning message to output.
   */

  void traceMsgWarning(String message){
    _traceMsgWarning(message);
  }
}
