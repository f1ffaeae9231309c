/*
 * Runs BDE calls through JsonBdeHandler with JSON both ways: the request JSON is converted to XML,
 * sent to the backend, and the reply converted back. The byte-array form returns the response. The
 * stream form writes to the given stream and returns a result code, which is 1 for the error
 * Result here.
 */
package com.branerix.erpln.json4bde;

import static org.junit.Assert.assertEquals;

import com.branerix.erpln.jca.ErpStandInConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

public class JsonBdeHandlerTest {
    @Rule
    public ErpStandInConnection connection = new ErpStandInConnection();

    @Test
    public void jsonInJsonOut() throws Exception {
        // getInstance binds the handler to the connection supplied by the rule.
        JsonBdeHandler handler = JsonBdeHandler.getInstance(connection.get());
        byte[] json = handler.executeBDE("Order", "Create",
                "{\"CreateRequest\":{\"DataArea\":{\"Order\":{\"id\":7,\"open\":true,\"note\":\"\",\"name\":\"Smith\"}}}}".getBytes(StandardCharsets.UTF_8));
        // The empty note string comes back as null, while the number 7 and true keep their JSON
        // types.
        assertEquals("{\"CreateResponse\":{\"DataArea\":{\"Order\":{\"id\":7,\"open\":true,\"note\":null,\"name\":\"Smith\"}},"
                + "\"InformationArea\":{\"Message\":{\"messageType\":\"Information\",\"messageText\":\"Create of Order: 1 object(s)\"}}}}",
                new String(json, StandardCharsets.UTF_8));

        // the backend's repeated elements come back as an array
        handler.executeBDE("Order", "Create", "{\"CreateRequest\":{\"DataArea\":{\"Order\":{\"id\":9}}}}".getBytes(StandardCharsets.UTF_8));
        json = handler.executeBDE("Order", "List", "{\"ListRequest\":{}}".getBytes(StandardCharsets.UTF_8));
        // With two Orders stored, the Order element repeats and becomes an array in creation
        // order, whereas a single Order stays an object.
        assertEquals("{\"ListResponse\":{\"DataArea\":{\"Order\":[{\"id\":7,\"open\":true,\"note\":null,\"name\":\"Smith\"},{\"id\":9}]},"
                + "\"InformationArea\":{\"Message\":{\"messageType\":\"Information\",\"messageText\":\"List of Order: 2 object(s)\"}}}}",
                new String(json, StandardCharsets.UTF_8));

        ByteArrayOutputStream error = new ByteArrayOutputStream();
        // With streams, the error Result is written to the output stream as JSON, and the method
        // returns 1 instead of throwing.
        int result = handler.executeBDE("Order", "Show",
                new ByteArrayInputStream("{\"ShowRequest\":{\"DataArea\":{\"Order\":{\"id\":8}}}}".getBytes(StandardCharsets.UTF_8)), error);
        assertEquals(1, result);
        assertEquals("{\"Result\":{\"messageType\":\"Error\",\"messageText\":\"Order 8 not found\",\"MessageReference\":"
                + "{\"messageReferenceType\":\"BDE\",\"messageReferenceInfo\":\"Order.Show\"}}}",
                new String(error.toByteArray(), StandardCharsets.UTF_8));
    }
}
