/*
 * Tests the export and import servlets against the content manager service at a local endpoint
 * URL. Before each test a package named FinanceReports01 is stored with a report and a model,
 * where the report's specification points at a model in another package. The deployment folder
 * system property points at a temporary folder and is cleared afterwards. One test exports the
 * package to a zip archive, deploys it for a tenant under a new folder path and queries the store
 * for the results; the other asks to deploy an archive that does not exist.
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.AnyTypeProp;
import com.cognos.developer.schemas.bibus._3.AuthoredReport;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.Model;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.TokenProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;
import com.cognos.developer.schemas.bibus._3._package;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentServletsTest {
    private static final String ENDPOINT = "http://127.0.0.1/deployment-test";
    private static final String PACKAGE = "/content/package[@name='FinanceReports01']";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentManagerService_PortType cm;

    @Before
    public void storeAPackageWithAReportAndItsModel() throws Exception {
        // The check after export finds the archive as a .zip file in this folder.
        System.setProperty("reportserver.deployment", folder.getRoot().getPath());
        cm = new ContentManagerService_ServiceLocator().getcontentManagerService(new URL(ENDPOINT));
        AddOptions replace = new AddOptions();
        replace.setUpdateAction(UpdateActionEnum.replace);
        cm.add(new SearchPathSingleObject("/content"), new BaseClass[] { named(new _package(), "FinanceReports01") },
                replace);
        Report report = named(new Report(), "report");
        report.setSpecification(new AnyTypeProp());
        // The model path names a package called Old, so the test can see import rewrite it to the
        // model's new location.
        report.getSpecification().setValue("<report xmlns=\"http://developer.cognos.com/schemas/report/9.0/\" "
                + "expressionLocale=\"en\"><modelPath>/content/package[@name='Old']/model[@name='model']</modelPath></report>");
        cm.add(new SearchPathSingleObject(PACKAGE), new BaseClass[] { report, named(new Model(), "model") }, replace);
    }

    @After
    public void forgetTheDeploymentFolder() {
        System.clearProperty("reportserver.deployment");
    }

    private static <T extends BaseClass> T named(T object, String name) {
        // Sets the default name through a new TokenProp and returns the object with its own type,
        // so it can be built inline.
        object.setDefaultName(new TokenProp());
        object.getDefaultName().setValue(name);
        return object;
    }

    @Test
    public void exportsAPackageToAnArchiveAndDeploysItElsewhere() throws Exception {
        // The archive attribute gives the archive name that the check below finds as
        // ln_FinanceReports01.zip.
        String export = ServletFakes.post(new ExportServlet(), "<request><action>createDeployment</action>"
                + "<srcPackage archive='ln_FinanceReports01'>" + PACKAGE + "</srcPackage><irAddress>" + ENDPOINT
                + "</irAddress><irCredentials>" + InstallServletsTest.credentials(null) + "</irCredentials></request>");
        assertEquals("<response><status>1</status><message>Ok.</message></response>\n", export);
        assertTrue(new File(folder.getRoot(), "ln_FinanceReports01.zip").isFile());

        String target = "/content/folder[@name='Sales']/folder[@name='Imported']";
        String deploy = ServletFakes.post(new ImportServlet(), "<request><action>deploy</action>"
                + "<archive>ln_FinanceReports01</archive><destPath>" + target + "</destPath><irAddress>" + ENDPOINT
                + "</irAddress><irCredentials>" + InstallServletsTest.credentials("t1") + "</irCredentials></request>");
        assertTrue(deploy, deploy.contains("<status>1</status>"));
        // The missing folders were made, the tenant's import deployment recorded, and the report
        // pointed at the model of its new package.
        assertEquals(1, query("/adminFolder/importDeployment[@name='t1_ln_FinanceReports01_import']").length);
        AuthoredReport report = (AuthoredReport) query(target + "/package[@name='FinanceReports01']/report")[0];
        assertTrue(report.getSpecification().getValue(), report.getSpecification().getValue().contains(
                "<modelPath>" + target + "/package[@name='FinanceReports01']/model[@name='model']</modelPath>"));
        // The report's metadata model must carry the same new model path as its specification.
        assertEquals(target + "/package[@name='FinanceReports01']/model[@name='model']",
                report.getMetadataModel().getValue()[0].getSearchPath().getValue());
    }

    @Test
    public void answersAMissingArchive() throws Exception {
        String deploy = ServletFakes.post(new ImportServlet(), "<request><action>deploy</action><archive>none</archive>"
                + "<destPath>/content</destPath><irAddress>" + ENDPOINT + "</irAddress><irCredentials>"
                + InstallServletsTest.credentials(null) + "</irCredentials></request>");
        // The status must be the code of ARCHIVE_MISSING, not the 1 that the export test gets on
        // success.
        assertTrue(deploy, deploy.contains("<status>" + IRMessage.ARCHIVE_MISSING.messageCode() + "</status>"));
    }

    private BaseClass[] query(String path) throws Exception {
        // Requests searchPath, specification and metadataModel, the properties the report checks
        // read.
        return cm.query(new SearchPathMultipleObject(path), new PropEnum[] { PropEnum.searchPath, PropEnum.specification,
            PropEnum.metadataModel }, new Sort[0], new QueryOptions());
    }
}
