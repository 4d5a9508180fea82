package cern.fesa.japc.codegen.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Ant task that runs (via a forked Java task and XSL) the {@code generate_2_9.xsl} or the {@code generate_2_10.xsl}
 * script, loaded from the classpath, in order to generate the JAPC/FESA glue from the FESA descriptor file.
 */
public class FesaJapcCodegenTask extends Task {

    /**
     * FESA version to use, if not available in the descriptor (old descriptors, i.e. FESA 2.9)
     */
    private static final String UNKNOWN_FESA_VERSION = "2.9";

    /**
     * String to identify the beginning of the Fwk version tag.
     */
    private static final String FESA_VERSION_PREFIX = " fwk-version=\"";

    /**
     * String to identify the end of the Fwk version tag.
     */
    private static final String FESA_VERSION_SUFFIX = "\"";

    /**
     * Map of XSL resource names, keyed by the FESA version they apply to.
     */
    private static final Map<String, String> transformationVersions = new HashMap<String, String>(2);

    /**
     * Map of File objects configured from the {@code transformationVersions} map.
     */
    private static final Map<String, File> transformationFiles = new HashMap<String, File>(2);

    static {
        // transformations, keyed by FESA version
        transformationVersions.put(UNKNOWN_FESA_VERSION, "generate_2_9.xsl");
        transformationVersions.put("2.10", "generate_2_10.xsl");
        // add more if more FESA version get released

        for (Map.Entry<String, String> transformationVersion : transformationVersions.entrySet()) {
            String transformationName = transformationVersion.getValue();

            File transformationFile;
            try {
                // The XSL is copied out of the classpath into a real file because the forked Xalan
                // process receives it by path (-XSL). The version key goes into the prefix so each
                // file can be told apart.
                transformationFile = File.createTempFile("fesa-japc-gen-" + transformationVersion.getKey() + "-", ".xsl");
                // The files live until the Ant JVM exits, which is after every forked generator
                // has read them.
                transformationFile.deleteOnExit();
            } catch (IOException e) {
                // Thrown from the static initializer, so it surfaces as
                // ExceptionInInitializerError when the class is first loaded, not as a normal task
                // failure.
                throw new BuildException("Could not create temporary file for fesa-japc-codegen XSL", e);
            }

            // The resource stream is closed once copied, as Files.copy leaves it open.
            try (InputStream transformationStream = FesaJapcCodegenTask.class.getClassLoader().getResourceAsStream(transformationName)) {
                // REPLACE_EXISTING is required because createTempFile has already created the
                // target file, and a plain copy would then fail with FileAlreadyExistsException.
                Files.copy(transformationStream, transformationFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new BuildException("Could not copy fesa-japc-codegen XSL to temporary file", e);
            }

            // Keys must match the fwk-version text exactly. For example, "2.10" finds an XSL, but
            // "2.10.0" finds none and that descriptor is skipped.
            transformationFiles.put(transformationVersion.getKey(), transformationFile);
        }
    }

    /**
     * Source directory where is/are the FESA descriptor(s). Sub-directories will also be taken into account.
     */
    private File srcdir;

    /**
     * Directory where the generated FESA/JAPC glue will be written, passed to the XSL as the {@code outputDir}
     * parameter.
     */
    private File destdir;

    /**
     * Classpath used to run the XSL processor.
     */
    private Path classpath;

    private boolean standaloneMode = false;

    /**
     * Ctor.
     */
    public FesaJapcCodegenTask() {
        super();
    }

    /**
     * Sets the source directory.
     *
     * @param srcdir source directory
     */
    public void setSrcdir(File srcdir) {
        this.srcdir = srcdir;
    }

    /**
     * Sets the destination directory.
     *
     * @param destdir destination directory
     */
    public void setDestdir(File destdir) {
        this.destdir = destdir;
    }

    /**
     * Sets the classpath.
     *
     * @param classpath classpath used to run the XSL processor
     */
    public void setClasspath(Path classpath) {
        this.classpath = classpath;
    }

    /**
     * Sets the classpath using a reference.
     *
     * @param ref reference
     */
    public void setClasspathRef(Reference ref) {
        createClasspath().setRefid(ref);
    }

    /**
     * Sets the standalone mode, passed to the generator as the {@code japc.fesa.gen.standalone} system property.
     *
     * @param standaloneMode default value is false
     */
    public void setStandaloneMode(boolean standaloneMode) {
        this.standaloneMode = standaloneMode;
    }

    /**
     * Creates the classpath.
     *
     * @return {@link Path} instance
     */
    public Path createClasspath() {
        if (this.classpath == null) {
            this.classpath = new Path(getProject());
        }

        // Each call appends a new nested element to the single classpath. setClasspath instead
        // replaces it outright.
        return this.classpath.createPath();
    }

    /**
     * Entry point for our task.
     */
    @Override
    public void execute()
            throws BuildException {

        if (this.srcdir == null) {
            throw new BuildException("Need to specify the source directory to use (where is/are the descriptor(s)");
        }

        if (this.destdir == null) {
            throw new BuildException("Need to specify the destination directory");
        }

        System.out.println("Standalone mode         : " + this.standaloneMode);
        System.out.println("Source directory        : " + this.srcdir);
        System.out.println("Destination directory   : " + this.destdir);
        System.out.println("======================================================================");

        DirectoryScanner ds = new DirectoryScanner();
        ds.setBasedir(this.srcdir);
        ds.setIncludes(new String[] { "**/*.xml" });
        ds.setExcludes(new String[] {
                // filter out anything that is under a build directory
                "**/build/**",
                // filter out anything that is under a bin directory
                "**/bin/**",
                // filter out FESA device fields
                "**/FesaDeviceFields.xml" });
        ds.scan();
        
        String[] files = ds.getIncludedFiles();

        for (int i = 0; i < files.length; i++) {
            // Scanner results are relative to srcdir.
            codegenOneDescriptor(new File(this.srcdir, files[i]));
            System.out.println("======================================================================");
        }

    }

    /**
     * Performs the codegen for one FESA descriptor.
     *
     * @param descriptor FESA XML descriptor file
     *
     * @throws BuildException if the code generation fails
     */
    private void codegenOneDescriptor(File descriptor)
            throws BuildException {
        System.out.println("FESA descriptor XML     : " + descriptor);

        String fesaVersion = getFesaVersion(descriptor);
        File transformationFile = transformationFiles.get(fesaVersion);
        // An unmapped version only skips this descriptor, while the build carries on.
        if (transformationFile == null) {
            System.out.println("Can't find appropriate XSL transformation for " + descriptor.getName()
                    + "(FESA version: " + fesaVersion + ")");
            return;
        }

        System.out.println("FESA version            : " + fesaVersion);

        Java javaTask = (Java) getProject().createTask("java");
        // Makes the generator's output log under this task's name.
        javaTask.setTaskName(this.getTaskName());
        javaTask.setClassname("org.apache.xalan.xslt.Process");
        javaTask.setClasspath(this.classpath);

        javaTask.createArg().setValue("-XSL");
        javaTask.createArg().setFile(transformationFile);

        javaTask.createArg().setValue("-IN");
        javaTask.createArg().setFile(descriptor);

        javaTask.createArg().setValue("-PARAM");
        javaTask.createArg().setValue("outputDir");
        javaTask.createArg().setFile(this.destdir);

        if (this.standaloneMode) {
            // The property is set only when true and is absent otherwise.
            javaTask.createJvmarg().setLine("-Djapc.fesa.gen.standalone=true");
        }

        // Forking is what makes the jvmarg above and the given classpath apply to the generator.
        javaTask.setFork(true);

        // A non-zero exit aborts the whole build, so any remaining descriptors are not processed.
        if (javaTask.executeJava() != 0) {
            throw new BuildException("Error performing JAPC FESA codegen");
        }
    }

    /**
     * Detects the FESA version contained in the descriptor file.
     *
     * @param descriptor Descriptor file
     *
     * @return
     *      Version of FESA framework used to generate the descriptor, or {@code UNKNOWN_FESA_VERSION} if not detected
     */
    private static String getFesaVersion(File descriptor) {
        String version = UNKNOWN_FESA_VERSION;

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(descriptor));
        } catch (FileNotFoundException e) {
            // A missing file falls back to the default version instead of failing.
            System.out.println("Failed to find " + descriptor.getName() + ". Make sure it is in the classpath...");
            return version;
        }

        try {
            // Only the first 10 lines are searched. An attribute placed later, or split over two
            // lines, leaves the 2.9 default.
            for (int i = 0; i < 10; i++) { // avoid reading the whole file...
                String line = br.readLine();
                if (line == null) {
                    return version; // EOF
                }
                // The prefix starts with a space, so the attribute must follow other text on its
                // line.
                int bIndex = line.indexOf(FESA_VERSION_PREFIX);
                if (bIndex >= 0) {
                    bIndex += FESA_VERSION_PREFIX.length();
                    // The search starts after the opening quote, so it finds the closing one.
                    int eIndex = line.indexOf(FESA_VERSION_SUFFIX, bIndex);
                    if (eIndex >= 0) {
                        // For example, in <equipment-model fwk-version="2.10"> the text between
                        // the quotes gives "2.10".
                        version = line.substring(bIndex, eIndex);
                        return version;
                    }
                }
            }
        } catch (IOException ioe) {
            System.out.println("Failed to read " + descriptor.getName());
        } finally {
            try {
                // Runs on the early returns above as well.
                br.close();
            } catch (IOException e) {
                System.out.println("Failed to close descriptor for " + descriptor.getName());
            }
        }

        return version;
    }


}
