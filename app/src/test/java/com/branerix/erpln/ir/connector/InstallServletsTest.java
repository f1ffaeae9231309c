/*
 * Runs the role and folder install servlets against a content manager service at a local test
 * endpoint, then queries that service to count what they created. Credentials are built as the
 * client sends them, XML-escaped inside the outer request. A second test checks that a truncated
 * body and an empty user name each come back as a response with its own status code.
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.Sort;

import java.net.URL;

import org.junit.Test;

public class InstallServletsTest {
    /**
     * The servlets and the query helper both talk to this URL, so the queries see what the
     * servlets wrote.
     */
    static final String ENDPOINT = "http://127.0.0.1/install-test";

    /** The credentials XML as the client sends it, escaped into the request, with the password coded. */
    static String credentials(String tenant) {
        // The tags are escaped as &lt; and &gt; because the credentials travel as text inside the
        // request's credentials element. The tenant element is added only when a tenant is passed:
        // credentials("t") adds an escaped <tenantID>t</tenantID>, while credentials(null) adds
        // nothing.
        return "&lt;credentials&gt;&lt;username&gt;admin&lt;/username&gt;&lt;password&gt;"
                + ConnectorUtil.getEncodedWord("pw", 0x30, 0x37) + "&lt;/password&gt;"
                + (tenant == null ? "" : "&lt;tenantID&gt;" + tenant + "&lt;/tenantID&gt;") + "&lt;/credentials&gt;";
    }

    /**
     * Asks for every object at the search path, with its search path and policies, unsorted and
     * with default query options; callers use the length of the array as a count.
     */
    private static BaseClass[] query(String path) throws Exception {
        ContentManagerService_PortType cm = new ContentManagerService_ServiceLocator()
                .getcontentManagerService(new URL(ENDPOINT));
        return cm.query(new SearchPathMultipleObject(path), new PropEnum[] { PropEnum.searchPath, PropEnum.policies },
                new Sort[0], new QueryOptions());
    }

    @Test
    public void installsTheRolesAndThenTheFoldersWithTheirPermissions() throws Exception {
        // Roles are installed before folders in the same test, so the folder policies are checked
        // against a service that already holds the roles.
        String roles = ServletFakes.post(new InstallRoles(), "<installRoles><endpoint>" + ENDPOINT + "</endpoint><credentials>"
                + credentials(null) + "</credentials></installRoles>");
        assertEquals("<installRolesResponse><status>1</status><message>Ok.</message></installRolesResponse>\n", roles);
        assertEquals(8, query("CAMID(\":\")//role").length);

        String folders = ServletFakes.post(new InstallInitialFolders(), "<installInitialFolders><endpoint>" + ENDPOINT
                + "</endpoint><credentials>" + credentials(null) + "</credentials></installInitialFolders>");
        assertTrue(folders, folders.contains("<status>1</status>"));
        // The folders are named in the session's content locale, so the paths the code queries find them.
        assertEquals(1, query("/content/folder[@name='i10r']/folder[@name='infor.ln']/folder[@name='rep']").length);
        BaseClass ln = query("/content/folder[@name='i10r']/folder[@name='infor.ln']")[0];
        assertEquals(3, ln.getPolicies().getValue().length);
    }

    @Test
    public void answersBadRequestsAndRefusedLogonsWithTheirStatus() throws Exception {
        // The body ends after an opening tag and is not well-formed XML; the servlet still answers
        // with a response that carries the invalid-XML status, not an exception.
        String bad = ServletFakes.post(new InstallRoles(), "<installRoles><endpoint>");
        assertTrue(bad, bad.contains("<status>" + IRMessage.INVALID_OR_MISSING_XML.messageCode() + "</status>"));
        // The credentials hold only an empty user name and no password, which the logon refuses.
        String refused = ServletFakes.post(new InstallRoles(), "<installRoles><endpoint>" + ENDPOINT
                + "</endpoint><credentials>&lt;username&gt;&lt;/username&gt;</credentials></installRoles>");
        assertTrue(refused, refused.contains("<status>" + IRMessage.CANNOT_LOGON_REPORT_SERVER.messageCode() + "</status>"));
    }
}
