/*
 * Extends Jackrabbit's repository configuration parser to keep the data source definitions and the
 * database journal settings seen while parsing, so a DataSource for the journal can be built
 * afterwards. The parent calls parseDataSourceConfig and getJournalFactory during parsing, which
 * fill the fields. getJournalDataSource then resolves the data source and clears the journal
 * reference, so a second call returns null. The cluster node id, schema prefix and schema check
 * flag keep their values.
 */
package com.talvovia.repository;

import java.io.File;
import java.sql.Driver;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.jackrabbit.core.config.BeanConfig;
import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.jackrabbit.core.config.DataSourceConfig;
import org.apache.jackrabbit.core.config.RepositoryConfigurationParser;
import org.apache.jackrabbit.core.journal.DatabaseJournal;
import org.apache.jackrabbit.core.journal.Journal;
import org.apache.jackrabbit.core.journal.JournalFactory;
import org.w3c.dom.Element;

/**
 * Hippo repository configuration parser which parses the journal settings as well.
 */
public class HippoRepositoryConfigurationParser extends RepositoryConfigurationParser {

    /**
     * The data source config.
     */
    private DataSourceConfig dsc;

    /**
     * The current configured DatabaseJournal instance.
     */
    private DatabaseJournal dbJournal;
    /**
     * Set for any parsed cluster element; the next two only when the journal is a DatabaseJournal.
     */
    private String clusterNodeId;
    private String journalSchemaObjectPrefix;
    private boolean journalSchemaCheckEnabled;

    public HippoRepositoryConfigurationParser(String home) {
        // System properties act as defaults, so configuration variables fall back to JVM
        // properties, with rep.home set on top.
        super(new Properties(System.getProperties()));
        getVariables().setProperty("rep.home", home);
    }

    @Override
    protected DataSourceConfig parseDataSourceConfig(Element parent) throws ConfigurationException {
        dsc = super.parseDataSourceConfig(parent);
        return dsc;
    }

    @Override
    protected JournalFactory getJournalFactory(Element cluster, File home, String id) throws ConfigurationException {
        clusterNodeId  = id;

        // Builds a separate Journal instance only to read its settings; the parent still builds
        // the factory it returns.
        final BeanConfig config = parseBeanConfig(cluster, "Journal");
        final Journal journal = config.newInstance(Journal.class);
        if (journal instanceof DatabaseJournal) {
            dbJournal = (DatabaseJournal) journal;
            journalSchemaObjectPrefix = dbJournal.getSchemaObjectPrefix();
            journalSchemaCheckEnabled = dbJournal.isSchemaCheckEnabled();
        }

        return super.getJournalFactory(cluster, home, id);
    }

    /**
     * A named data source is matched to a definition by logical name. A driver class implementing
     * javax.naming.Context triggers a JNDI lookup of the URL, and a JDBC Driver goes through the
     * connection factory. Without a name, the journal's own driver, URL and credentials are used.
     */
    public DataSource getJournalDataSource() {
        if (dbJournal != null) {
            try {
                if (dbJournal.getDataSourceName() != null && !"".equals(dbJournal.getDataSourceName())) {
                    if (dsc != null) {
                        for (DataSourceConfig.DataSourceDefinition dsd : dsc.getDefinitions()) {
                            if (dbJournal.getDataSourceName().equals(dsd.getLogicalName())) {
                                if (dsd.getDriver() != null) {
                                    try {
                                        Class<?> driverClass = Class.forName(dsd.getDriver());
                                        if (Context.class.isAssignableFrom(driverClass)) {
                                            // JNDI lookup
                                            Object object = ((Context) driverClass.newInstance()).lookup(dsd.getUrl());
                                            if (object instanceof DataSource) {
                                                return (DataSource) object;
                                            }
                                        }
                                        else if (Driver.class.isAssignableFrom(driverClass)) {
                                            DataSource ds = connectionFactory.getDataSource(dsd.getDriver(), dsd.getUrl(),
                                                    dsd.getUser(), dsd.getPassword());
                                            if (ds instanceof BasicDataSource) {
                                                BasicDataSource bds = (BasicDataSource) ds;
                                                // Pool size is applied only when positive, and the
                                                // validation query only when non-blank.
                                                if (dsd.getMaxPoolSize() > 0) {
                                                    bds.setMaxActive(dsd.getMaxPoolSize());
                                                }
                                                if (dsd.getValidationQuery() != null && !"".equals(dsd.getValidationQuery().trim())) {
                                                    bds.setValidationQuery(dsd.getValidationQuery());
                                                }
                                            }
                                            return ds;
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                                // Stops at the first matching logical name even if it produced no
                                // data source.
                                break;
                            }
                        }
                    }
                } else {
                    try {
                        return connectionFactory.getDataSource(dbJournal.getDriver(), dbJournal.getUrl(),
                                dbJournal.getUser(), dbJournal.getPassword());
                    } catch (Exception e) {
                        // Restores the interrupt flag that catching the exception would otherwise
                        // lose.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } finally {
                // reset
                dbJournal = null;
            }
        }

        // Returned when there is no database journal, no usable match, or resolution threw.
        return null;
    }

    public String getClusterNodeId() {
        return clusterNodeId;
    }

    public String getJournalSchemaObjectPrefix() {
        return journalSchemaObjectPrefix;
    }

    public boolean isJournalSchemaCheckEnabled() {
        return journalSchemaCheckEnabled;
    }
}
