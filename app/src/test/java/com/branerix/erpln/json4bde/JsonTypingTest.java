/*
 * Converts XML to JSON and JSON to XML with the handler's two converters, without any backend.
 */
package com.branerix.erpln.json4bde;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JsonTypingTest {

    @Test
    public void markedValuesAreTypedAndNilIsDropped() throws Exception {
        // A leading # marks a typed value: #42 becomes a number, #TRUE a boolean and #1.5e1 the
        // double 15.0. #A1 becomes the string A1 without its #, while #1-2 stays exactly as given.
        String xml = "<ShowResponse xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><Order>"
                + "<id>#42</id><open>#TRUE</open><amount>#1.5e1</amount><code>#A1</code><bad>#1-2</bad>"
                + "<note xsi:nil='true'/><name>Smith</name><line nr='1'>x</line></Order></ShowResponse>";
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        new JsonBdeHandler().getXml2Json().convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), json);
        assertEquals("{\"ShowResponse\":{\"Order\":{\"id\":42,\"open\":true,\"amount\":15.0,\"code\":\"A1\",\"bad\":\"#1-2\","
                + "\"note\":null,\"name\":\"Smith\",\"line\":{\"@nr\":\"1\",\"$\":\"x\"}}}}",
                new String(json.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void requestRootAsksForJson() throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new JsonBdeHandler().getJson2Xml().convert(new ByteArrayInputStream(
                "{\"ShowRequest\":{\"DataArea\":{\"Order\":{\"id\":7}}}}".getBytes(StandardCharsets.UTF_8)), xml);
        // The request root gets output="JSON", and the regex strips any XML declaration in front
        // of it.
        assertEquals("<ShowRequest output=\"JSON\"><DataArea><Order><id>7</id></Order></DataArea></ShowRequest>",
                new String(xml.toByteArray(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", ""));
    }
}
