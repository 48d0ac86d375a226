/*
 * Holds the string keys that DeltaSourceSerializer writes into delta YAML. It also holds the
 * folder names that DeltaModuleContext and DeltaFileResourceOutputProvider use to split output
 * into a repository side and a configuration side.
 */
package com.talvovia.cm.engine.delta;

public class DeltaConstants {

    public static final String META_ORDERED_CHILDREN_KEY = ".meta:ordered-children";

    public static final String DELTA_REPOSITORY_KEY = "repository";

    public static final String DELTA_CONFIGURATION_KEY = "configuration";

    public static final String DELTA_DEFINITIONS_KEY = "definitions";

    /**
     * Joined with a DeltaType label to form the closing key, e.g. "end-" + "add-node" gives
     * "end-add-node".
     */
    public static final String DELTA_TYPE_END_KEY_PREFIX = "end-";

    public static final String DELTA_CHANGES_KEY = "changes";

    public static final String DELTA_DEFINITION_KEY = "definition";

    public static final String DELTA_MODULE_KEY = "module";

    public static final String DELTA_SOURCE_KEY = "source";

    public static final String DELTA_REPOSITORY_FOLDER = "repository";

    public static final String DELTA_CONFIGURATION_FOLDER = "configuration";

    /**
     * The trailing slash makes startsWith checks match only the whole folder, e.g. "repository/x"
     * but not "repositoryX".
     */
    public static final String DELTA_REPOSITORY_FOLDER_PREFIX = DELTA_REPOSITORY_FOLDER + "/";

    public static final String DELTA_CONFIGURATION_FOLDER_PREFIX = DELTA_CONFIGURATION_FOLDER + "/";
}
