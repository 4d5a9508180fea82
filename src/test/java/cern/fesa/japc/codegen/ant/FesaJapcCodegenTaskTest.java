package cern.fesa.japc.codegen.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link FesaJapcCodegenTask}, created through Ant's own {@link Project} as a build file does, with the
 * Xalan jars that the build copies to {@code target/lib} as the generator's classpath.
 */
public class FesaJapcCodegenTaskTest {

    /**
     * Root element of a FESA 2.10 descriptor.
     */
    private static final String V2_10 = "<equipment-model fwk-version=\"2.10\">";

    /**
     * Folder holding the descriptors under {@code src} and the glue under {@code glue}.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Project the task runs in.
     */
    private Project project;

    /**
     * Folder of the generated sources.
     */
    private File glue;

    /**
     * Defines the task in a new project, as a {@code <taskdef>} does.
     */
    @Before
    public void setUp() {
        this.project = new Project();
        this.project.init();
        this.project.addTaskDefinition("fesa-japc-codegen", FesaJapcCodegenTask.class);
        this.glue = new File(this.tmp.getRoot(), "glue/cern/fesa/japc/glue");
    }

    /**
     * Every descriptor with a stylesheet for its version gets compilable glue; the excluded and unmapped ones get none.
     */
    @Test
    public void generatesGlueForEachDescriptor() throws Exception {
        descriptor("PowerConverter.xml", V2_10);
        descriptor("old/OldConverter.xml", "<equipment-model>");
        // The attribute on line 11 is not read.
        descriptor("Late.xml", String.join("", Collections.nCopies(10, "<!-- -->\n")) + V2_10);
        descriptor("Unmapped.xml", "<equipment-model fwk-version=\"2.10.0\">");
        descriptor("FesaDeviceFields.xml", V2_10);
        descriptor("build/Built.xml", V2_10);
        descriptor("sub/bin/Binary.xml", V2_10);
        this.project.addReference("xalan", xalan(new Path(this.project)));
        FesaJapcCodegenTask task = task();
        task.setClasspathRef(new Reference(this.project, "xalan"));
        task.perform();

        File[] sources = this.glue.listFiles();
        Arrays.sort(sources);
        assertEquals("[Late.java, OldConverter.java, PowerConverter.java]",
                Arrays.toString(Arrays.stream(sources).map(File::getName).toArray()));
        String power = glue("PowerConverter");
        for (String line : new String[] { "class PowerConverter {", "FESA_VERSION = \"2.10\";", "SETTING = \"Setting\";",
                "SETTING_CURRENT = \"current\";" }) {
            assertTrue(power, power.contains(line));
        }
        assertTrue(glue("OldConverter").contains("FESA_VERSION = \"2.9\";"));
        assertTrue(glue("Late").contains("FESA_VERSION = \"2.9\";"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", this.tmp.newFolder("classes").getPath(),
                sources[0].getPath(), sources[1].getPath(), sources[2].getPath()));
    }

    /**
     * Only standalone glue carries the field types.
     */
    @Test
    public void standaloneModeAddsFieldTypes() throws Exception {
        descriptor("PowerConverter.xml", V2_10);
        FesaJapcCodegenTask task = task();
        task.setClasspath(xalan(new Path(this.project)));
        task.perform();
        assertFalse(glue("PowerConverter").contains("_TYPE"));

        task = task();
        // As a nested <classpath> element is configured.
        xalan(task.createClasspath());
        task.setStandaloneMode(true);
        task.perform();
        assertTrue(glue("PowerConverter").contains("SETTING_CURRENT_TYPE = \"double\";"));
    }

    /**
     * A missing directory, or a generator that cannot run, fails the build with the task's message.
     */
    @Test
    public void failsWithTheTaskMessage() throws Exception {
        descriptor("PowerConverter.xml", V2_10);
        FesaJapcCodegenTask task = task();
        task.setSrcdir(null);
        assertEquals("Need to specify the source directory to use (where is/are the descriptor(s)",
                assertThrows(BuildException.class, task::perform).getMessage());

        task = task();
        task.setDestdir(null);
        assertEquals("Need to specify the destination directory", assertThrows(BuildException.class, task::perform).getMessage());

        // No Xalan on the generator's classpath.
        assertEquals("Error performing JAPC FESA codegen", assertThrows(BuildException.class, task()::perform).getMessage());
    }

    /**
     * @return the task, with the test's source and destination directories
     */
    private FesaJapcCodegenTask task() {
        FesaJapcCodegenTask task = (FesaJapcCodegenTask) this.project.createTask("fesa-japc-codegen");
        task.setSrcdir(new File(this.tmp.getRoot(), "src"));
        task.setDestdir(new File(this.tmp.getRoot(), "glue"));
        return task;
    }

    /**
     * @param path path to which the Xalan jars are added
     * @return the path
     */
    private static Path xalan(Path path) {
        FileSet jars = new FileSet();
        jars.setDir(new File("target/lib"));
        path.addFileset(jars);
        return path;
    }

    /**
     * Writes a descriptor whose class is named after its file, with one property of one field.
     *
     * @param name path under the source directory
     * @param root text up to and including the root element's start tag
     */
    private void descriptor(String name, String root) throws IOException {
        File file = new File(this.tmp.getRoot(), "src/" + name);
        file.getParentFile().mkdirs();
        String xml = root + "\n<information><class-name>" + file.getName().replace(".xml", "") + "</class-name></information>"
                + "<interface><property name=\"Setting\"><field name=\"current\" type=\"double\"/></property></interface>"
                + "</equipment-model>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param className FESA class name
     * @return the glue generated for it
     */
    private String glue(String className) throws IOException {
        return new String(Files.readAllBytes(new File(this.glue, className + ".java").toPath()), StandardCharsets.UTF_8);
    }
}
