package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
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

    private ServletFakes.Response get(String pathInfo) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("com.branerix.erpln.ir.dataFolder", folder.getRoot().getPath());
        GetImage servlet = new GetImage();
        servlet.init(ServletFakes.config(attributes, "image/png"));
        ServletFakes.Response response = new ServletFakes.Response();
        servlet.doGet(ServletFakes.request(pathInfo, ""), response.proxy());
        return response;
    }

    @Test
    public void servesImagesOfTheDataFolderAndNothingOutsideIt() throws Exception {
        File images = folder.newFolder("image", "app");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        Files.write(new File(images, "logo.png").toPath(), png);
        Files.write(folder.newFile("secret.png").toPath(), png);

        ServletFakes.Response found = get("/app/logo.png");
        assertEquals(HttpServletResponse.SC_OK, found.status);
        assertEquals("image/png", found.contentType);
        assertArrayEquals(png, found.bytes.toByteArray());

        assertEquals(HttpServletResponse.SC_NOT_FOUND, get("/../secret.png").status);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, get("/app/missing.png").status);
    }
}
