package com.lanbeto.platform.property;

/**
 * Keys used in system and application-specific XML property files that control the behavior of the Java VM.
 */
public class  Deploy
{
    /**
     * LOAD_COMPONENTS is a comma-separated list of component Classes to load,
     * which must implement the interface {@link ComponentManager.Manager}.
     */
    public static final String LOAD_COMPONENTS = "com.lanbeto.platform.component.manager";    /*-  <String>              */

    /**
     * DEBUG_CLASSES is a comma-separated list of class names for which to
     * activate debug logging.
     */
    public static final String DEBUG_CLASSES = "com.lanbeto.platform.debugClasses";         /*-  <String>              */

    /**
     * IGNORED_PACKAGES is a comma-separated list of package names
     * that will not be considered when enumerating classes for deployment
     * by the Process Template Wizard or via the build_j_descriptors tool.
     */
    public static final String IGNORED_PACKAGES = "com.lanbeto.platform.ignoredPackages";   /*-  <String>              */

    /**
     * JMX_ENABLE is a boolean flag. If true,
     * enables the built-in Java VM support for JMX.
     * <p>Default is {@code false}.
     * @see com.lanbeto.platform.management.PageTM
     */
    public static final String JMX_ENABLE = "com.lanbeto.platform.management.jmxEnable";      /*-  java.lang.Boolean    */

    /**
     * NO_MANAGED_OBJECT_REFLECTION if true
     * disables dynamic class loading of managed object
     * field access methods through Class.newInstance() at
     * initialization time.
     *
     * Only used for classes that do not have generated code
     * to handle the reflection instead.
     *
     * NOTE: Under certain conditions managed object descriptors
     * are generated as part of the deploy phase. If the descriptors
     * are generated as part of the build phase this flag will have
     * no effect.
     *
     * @See com.lanbeto.platform.swap.Transformer
     */
    public static final String NO_MANAGED_OBJECT_REFLECTION = "com.lanbeto.platform.noManagedObjectReflection";   /*- java.lang.Boolean    */

    /**
     * SYSTEM_PACKAGES if set defines a string containing
     *  a table of package
     * prefixes that are considered System Classes
     * The string is a comma separated list of prefixes.
     *
     * When the property is not defined, or is defined but set to
     *  null or the empty string,
     * the list of System packages will be loaded from the reserved
     *  resource file "META-INF/SystemPackages.properties"
     *
     * <p>The prefix table is used by the Java class loader, and by
     * the deploy process to identify classes provided by the
     * Java VM that should not be deployed.
     * @see com.lanbeto.platform.ClassUtils
     */
    public static final String SYSTEM_PACKAGES = "com.lanbeto.platform.systemPackages";     /*-  <String>               */
}
