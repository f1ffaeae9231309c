/*
 * Runs RoleInstallation.createLNRoles twice against a content manager service at a loopback
 * address and then queries the roles to prove that the second run adds nothing. The platform
 * consumer role must hold exactly one member, the LN consumer role, and the namespace must hold
 * eight roles in all.
 */
package com.branerix.erpln.ir.connector.reportserver.cognos;

import static org.junit.Assert.assertEquals;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Role;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.Sort;

import java.net.URL;

import org.junit.Test;

public class RoleInstallationTest {

    @Test
    public void addsEachLNRoleOnceToItsPlatformRole() throws Exception {
        ContentManagerService_PortType cm = new ContentManagerService_ServiceLocator()
                .getcontentManagerService(new URL("http://127.0.0.1/roles-test"));
        // Both installations use the one cm proxy, so the second run must find the roles and
        // memberships the first one made and create no duplicates.
        new RoleInstallation(cm).createLNRoles();
        new RoleInstallation(cm).createLNRoles();

        BaseClass[] consumers = cm.query(new SearchPathMultipleObject("CAMID(\":\")//role[@name='infor.irplatform.consumer']"),
                new PropEnum[] { PropEnum.members }, new Sort[0], new QueryOptions());
        // Only the members property was asked for, so it is the property read here; consumers[0]
        // relies on the query finding the role.
        BaseClass[] members = ((Role) consumers[0]).getMembers().getValue();
        assertEquals(1, members.length);
        assertEquals("CAMID(\":\")/role[@name='infor.ln.consumer']", members[0].getSearchPath().getValue());
        // The double slash matches roles at any depth in the namespace, so eight is the count of
        // all roles; a duplicate left by the second run would raise it.
        assertEquals(8, cm.query(new SearchPathMultipleObject("CAMID(\":\")//role"), null, new Sort[0], new QueryOptions()).length);
    }
}
