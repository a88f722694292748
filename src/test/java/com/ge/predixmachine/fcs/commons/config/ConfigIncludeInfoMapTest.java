/*
 * Tests ConfigIncludeInfoMap and CustomPropertiesConfiguration against real files in a temporary
 * folder. An include map is a JSON object written to the meta template folder. Each key is a child
 * config resolved under the template base, and each value is its list of parent configs resolved
 * under the meta base. The tests cover loading and reloading the map, lookups in both directions,
 * rejected JSON, and how a loaded child's keys override its parents'.
 */
package com.ge.predixmachine.fcs.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Before;
import org.junit.Test;

public class ConfigIncludeInfoMapTest {

    private Path templates;
    private Path meta;
    /**
     * JUnit 4 builds a new instance for each test method, so every test starts with an empty map.
     */
    private ConfigIncludeInfoMap map = new ConfigIncludeInfoMap();

    @Before
    public void setUp() throws IOException {
        // Each test gets a new temporary root. Its two subfolders are not created here; write
        // creates them when a file first goes into them.
        Path root = Files.createTempDirectory("includemap");
        templates = root.resolve("templates");
        meta = root.resolve("metatemplates");
        map.setTemplateBasePath(templates);
        map.setMetaTemplateBasePath(meta);
    }

    private File write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        // The text is stored as ISO-8859-1 bytes, and the File is returned so it can be handed to
        // loadMap.
        return Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1)).toFile();
    }

    @Test
    public void loadsChildrenAndFindsThemByParentAndFolder() throws Exception {
        File includeMap = write(meta.resolve("includemap.js"),
                "{\"a/x.cfg\": [\"common/base.cfg\", \"site/one.cfg\"], \"b/y.cfg\": [\"site/two.cfg\"]}");
        assertEquals(new HashSet<Path>(Arrays.asList(templates.resolve("a/x.cfg"), templates.resolve("b/y.cfg"))),
                new HashSet<Path>(map.loadMap(includeMap)));
        assertEquals(Collections.singletonList(templates.resolve("a/x.cfg")),
                map.getChildConfigurationByParent(meta.resolve("common/base.cfg")));
        // site/one.cfg is included by a/x.cfg and site/two.cfg by b/y.cfg, so the site folder
        // yields 2 children.
        assertEquals(2, map.getChildConfigurationByTemplateFolder(meta.resolve("site")).size());
        // The parents come back in the order the JSON lists them.
        assertEquals(Arrays.asList(meta.resolve("common/base.cfg"), meta.resolve("site/one.cfg")),
                map.getParentConfiguration(templates.resolve("a/x.cfg")));

        map.removeChild(templates.resolve("b/y.cfg"), true);
        assertTrue(map.getChildConfigurationByParent(meta.resolve("site/two.cfg")).isEmpty());

        // a reload names the children that were dropped as well as the new ones
        write(meta.resolve("includemap.js"), "{\"c/z.cfg\": []}");
        // b/y.cfg was already removed, so it is not reported. a/x.cfg is reported because the
        // reload drops it, and c/z.cfg because the reload adds it.
        assertEquals(new HashSet<Path>(Arrays.asList(templates.resolve("a/x.cfg"), templates.resolve("c/z.cfg"))),
                new HashSet<Path>(map.loadMap(includeMap)));
        Files.delete(includeMap.toPath());
        // With the file gone, the only loaded child, c/z.cfg, is reported as dropped and the map
        // is left empty.
        assertEquals(Collections.singleton(templates.resolve("c/z.cfg")), new HashSet<Path>(map.loadMap(includeMap)));
        assertTrue(map.getAllChildConfiguration().isEmpty());
    }

    @Test
    public void badJsonIsAConfigurationException() throws Exception {
        // The inputs are, in turn, malformed JSON, a top-level array, a string where a parent list
        // belongs, and a number inside a parent list.
        for (String content : new String[] { "{bad", "[]", "{\"a.cfg\": \"b.cfg\"}", "{\"a.cfg\": [1]}" }) {
            try {
                map.loadMap(write(meta.resolve("includemap.js"), content));
                fail(content);
            } catch (ConfigurationException expected) {
            }
        }
    }

    @Test
    public void theFileWinsOverItsParentsInIncludeOrder() throws Exception {
        // missing.cfg is never written, so loading the child must succeed even when one listed
        // parent has no file.
        write(meta.resolve("includemap.js"), "{\"a/pub.cfg\": [\"one.cfg\", \"missing.cfg\", \"two.cfg\"]}");
        map.loadMap(meta.resolve("includemap.js").toFile());
        write(meta.resolve("one.cfg"), "p.k1=one\np.k2=one\np.k3=one\ns.k=one\n");
        write(meta.resolve("two.cfg"), "p.k2=two\np.k3=two\n");
        File child = write(templates.resolve("a/pub.cfg"), "p.k3=child\nlist=a,b\n");

        CustomPropertiesConfiguration configuration = new CustomPropertiesConfiguration(map, true, true, "p", "s");
        configuration.load(child);
        // k1 is set only in one.cfg. k2 is in both parents, and the later one, two.cfg, wins. k3
        // is also set in the child, and the child beats every parent.
        assertEquals("one", configuration.getString("p.k1"));
        assertEquals("two", configuration.getString("p.k2"));
        assertEquals("child", configuration.getString("p.k3"));
        // The comma-separated value comes back whole as a single string.
        assertEquals("a,b", configuration.getString("list"));
        // s.k is set in one.cfg, yet it is not present in the loaded configuration.
        assertTrue(!configuration.containsKey("s.k"));
    }
}
