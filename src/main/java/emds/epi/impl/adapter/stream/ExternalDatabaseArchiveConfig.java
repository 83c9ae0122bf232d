package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.util.List;

/**
 * Settings for archiving stream data in an external database: the archive database and the
 * patterns of the three property columns.
 */
public class ExternalDatabaseArchiveConfig extends StreamStepConfig
{
    /**
     * Optional. It is added to the reference list only when set.
     */
    private Reference<DatabaseEnvironmentEntry> archiveDatabase;
    private String property1;
    private String property2;
    private String property3;

    /**
     * @return the archiveDatabase
     */
    public Reference<DatabaseEnvironmentEntry> getArchiveDatabase()
    {
        return archiveDatabase;
    }

    /**
     * @param archiveDatabase the archiveDatabase to set
     */
    public void setArchiveDatabase(Reference<DatabaseEnvironmentEntry> archiveDatabase)
    {
        this.archiveDatabase = archiveDatabase;
    }

    /**
     * @return the property1
     */
    public String getProperty1()
    {
        return property1;
    }

    /**
     * @param property1 the property1 to set
     */
    public void setProperty1(String property1)
    {
        this.property1 = property1;
    }

    /**
     * @return the property2
     */
    public String getProperty2()
    {
        return property2;
    }

    /**
     * @param property2 the property2 to set
     */
    public void setProperty2(String property2)
    {
        this.property2 = property2;
    }

    /**
     * @return the property3
     */
    public String getProperty3()
    {
        return property3;
    }

    /**
     * @param property3 the property3 to set
     */
    public void setProperty3(String property3)
    {
        this.property3 = property3;
    }

    /**
     * Returns all nested <i>Reference</i> instances for further processing by the server.
     * @param scenario the process scenario to be initialized
     * @param referenceList all reference elements to be loaded by the scenario reader are assigned to this list
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        if(archiveDatabase != null)
            referenceList.add(archiveDatabase);
    }
}
