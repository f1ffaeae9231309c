/*
 * Tests the image servlet in two ways. Through an embedded REST server whose context names a
 * temporary data folder, a file placed under image/… is answered with its bytes and its MIME type,
 * and a missing file gets 404. Through direct doGet calls built with ServletFakes, a path climbing
 * with ".." and a request with no path info both get 404 and no body.
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branerix.erpln.rest.RestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetImageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public RestServer server = new RestServer().serve(GetImage.class);

    @Test
    public void servesImagesOfTheDataFolderOnTheWebAppsPath() throws Exception {
        // The data folder goes on the context before any request, so the URL path
        // /image/0123abcd/B61/logo.png resolves to <root>/image/0123abcd/B61/logo.png.
        server.getContext().setAttribute("com.branerix.erpln.ir.dataFolder", folder.getRoot().getPath());
        File images = folder.newFolder("image", "0123abcd", "B61");
        Files.write(new File(images, "logo.png").toPath(), "PNG".getBytes(StandardCharsets.US_ASCII));

        RestServer.Reply found = server.request("GET", "/image/0123abcd/B61/logo.png", (byte[]) null);
        assertEquals(HttpServletResponse.SC_OK, found.status);
        assertEquals("image/png", found.header("Content-Type"));
        assertEquals("PNG", found.body);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, server.request("GET", "/image/0123abcd/B61/none.png", (byte[]) null).status);
    }

    @Test
    public void refusesAPathOutOfTheDataFolder() throws Exception {
        // secret.png lies one level above the image folder, so the ".." in the path info points at
        // a file that really exists; the 404 and the empty byte array show that its byte was not
        // sent.
        Files.write(folder.newFile("secret.png").toPath(), new byte[] { 1 });
        folder.newFolder("image");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("com.branerix.erpln.ir.dataFolder", folder.getRoot().getPath());
        GetImage servlet = new GetImage();
        servlet.init(ServletFakes.config(attributes, "image/png"));
        ServletFakes.Response response = new ServletFakes.Response();
        servlet.doGet(ServletFakes.request("/../secret.png", ""), response.proxy());
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.status);
        assertArrayEquals(new byte[0], response.bytes.toByteArray());
    }

    @Test
    public void answersNotFoundWithoutAFileName() throws Exception {
        GetImage servlet = new GetImage();
        // The context is empty and the path info is null, and the servlet still answers 404 rather
        // than throwing.
        servlet.init(ServletFakes.config(new HashMap<String, Object>(), "image/png"));
        ServletFakes.Response response = new ServletFakes.Response();
        servlet.doGet(ServletFakes.request(null, ""), response.proxy());
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.status);
    }
}
