/*
 * Tests how the repository configuration parser finds the journal's data source. It inserts extra
 * DataSources and Cluster elements into the default repository.xml resource, just before its
 * closing tag. The journal may name a shared DataSource, whose pool settings must carry over, or
 * may carry the driver parameters inline. Without a cluster, no data source is built.
 */
package com.talvovia.repository;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HippoRepositoryConfigurationParserTest {

    /**
     * These driver and URL parameters appear either in a named DataSource or directly inside the
     * Journal.
     */
    private static final String DRIVER = "<param name=\"driver\" value=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"/>"
            + "<param name=\"url\" value=\"jdbc:derby:memory:parser;create=true\"/>";
    /**
     * The %s slot receives either a dataSourceName reference or the inline driver parameters.
     */
    private static final String JOURNAL = "<Cluster id=\"n1\"><Journal class=\"org.apache.jackrabbit.core.journal.DatabaseJournal\">"
            + "<param name=\"revision\" value=\"${rep.home}/revision.log\"/><param name=\"databaseType\" value=\"derby\"/>"
            + "<param name=\"schemaObjectPrefix\" value=\"j_\"/>%s</Journal></Cluster>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resolvesTheJournalDataSource() throws Exception {
        final HippoRepositoryConfigurationParser named = parse("<DataSources><DataSource name=\"ds\">" + DRIVER
                + "<param name=\"databaseType\" value=\"derby\"/><param name=\"maxPoolSize\" value=\"7\"/>"
                + "<param name=\"validationQuery\" value=\"values(2)\"/></DataSource></DataSources>"
                + String.format(JOURNAL, "<param name=\"dataSourceName\" value=\"ds\"/>"));
        final BasicDataSource dataSource = (BasicDataSource) named.getJournalDataSource();
        // maxPoolSize 7 must appear as the pool's maxActive, and the validation query must be
        // passed through.
        assertEquals(7, dataSource.getMaxActive());
        assertEquals("values(2)", dataSource.getValidationQuery());
        // The cluster node id comes from the Cluster element's id attribute.
        assertEquals("n1", named.getClusterNodeId());

        assertNotNull(parse(String.format(JOURNAL, DRIVER)).getJournalDataSource());
        // With nothing appended there is no journal, so the parser yields null.
        assertNull(parse("").getJournalDataSource());
    }

    private HippoRepositoryConfigurationParser parse(final String elements) throws Exception {
        final String xml;
        try (InputStream in = getClass().getResourceAsStream("/org/hippoecm/repository/repository.xml")) {
            // Appending before the closing tag keeps the added elements inside the Repository
            // element.
            xml = IOUtils.toString(in, StandardCharsets.UTF_8).replace("</Repository>", elements + "</Repository>");
        }
        final HippoRepositoryConfigurationParser parser = new HippoRepositoryConfigurationParser(folder.getRoot().getPath());
        parser.parseRepositoryConfig(new InputSource(new StringReader(xml)));
        return parser;
    }
}
