package com.lanbeto.platform.property;

/**
 * Status settings for top-level elements in the system
 */
public class Status
{
    /** Special property that affects bootstrapping.
     * If present, the application will not be started automatically
     * by the platform at the end of the boot process.
     * This option is used for a variety of purposes for both test and
     * production processes.
     * To avoid executing application components until later during
     * the boot process the developer must set the special
     * bootstrap-detach property.
     */
    @Deprecated
    public static final String   DETACH = "com.lanbeto.application.detach";              /*- java.lang.Boolean      */

    /** The Unique Build Identifier for the TIBCO Enterprise Process Services installation.
     */
    public static final String   BUILD_IDENTIFIER = "com.lanbeto.platform.build";   /*- <String>               */

    /** The Build Type for the TIBCO Enterprise Process Services installation.
     */
    public static final String   BUILD_TYPE = "com.lanbeto.platform.buildType";     /*- <String>               */

    /** The data area (memory pool) used for all persistent storage ala
     * Persistable objects.
     */
    public static final String ENGINE_DATA_AREA = "com.tibco.ep.dtm.engine.data.area";                      /*- <String>                 */

    /** The name of the executing TIBCO Enterprise Process.
     */
    public static final String   ENGINE_NAME = "com.lanbeto.platform.engine.name";  /*- <String>               */

    /** The data area (memory pool) used for all persistent storage ala
     * Persistable objects.
     */
    @Deprecated
    public static final String FRAGMENT_ROOT = "com.tibco.ep.dtm.engine.data.area";     /*- <String>               */

    /** The name of the node on which this process is executing.
     */
    public static final String   NODE_NAME = "com.lanbeto.platform.node.name";      /*- <String>               */

    /** The installation directory for the TIBCO Enterprise Process Services process.
     */
    public static final String   NODE_DIRECTORY = "com.tibco.ep.dtm.nodeInstallDirectory";                                        /*- <String>               */

    /** The directory that contain the TIBCO Enterprise Process Services installation.
     */
    public static final String   PRODUCT_DIRECTORY = "com.tibco.ep.dtm.product.home";                                        /*- <String>               */

    /** The TIBCO Enterprise Process Services vendor.
     */
    public static final String   VENDOR = "com.lanbeto.platform.vendor";            /*- <String>               */

    /** Indicates the version of TIBCO Enterprise Process Services that is running.
     */
    public static final String   VERSION = "com.lanbeto.platform.version";          /*- <String>               */

    /**
     * These two keys sit under "com.tibco" rather than the "com.lanbeto.platform" prefix used by
     * most keys here. Each one's value-type marker is on the line below its declaration rather
     * than on the same line: an integer for the port key and a string for the hosts key. Neither
     * key defines a default value in this class.
     */
    public static final String   DISCOVERY_PORT = "com.tibco.discoveryport";
    /* <Integer> */
    public static final String   DISCOVERY_HOSTS = "com.tibco.discoveryhosts";
    /* <String> */
}
