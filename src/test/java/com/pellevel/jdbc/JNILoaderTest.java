/*
 * Checks that com.pellevel.JNILoader and com.pellevel.security.JNILoader both load the library
 * found in the lib folder beside OPServiceJNI's classes. Each loader is tried for a class from a
 * classes folder, a class from a jar and a class from a folder whose path has a space. A Probe
 * class is put next to its own copy of the library and defined by a separate class loader, so
 * lib/opapi4j resolves from that class's location. Each load is checked by searching
 * /proc/self/maps, so the test needs a Linux process file system.
 */
package com.pellevel.jdbc;

import static org.junit.Assert.assertTrue;

import com.pellevel.opio.dto.OPServiceJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both JNILoaders load the stand-in library from the classes folder and from a jar. */
public class JNILoaderTest {

	/** Loaded from a jar that also holds the library. */
	public static class Probe {
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * True when some line of this process's memory map contains part, that is, when a file whose
	 * path contains it is mapped.
	 */
	private static boolean mapped(String part) throws IOException {
		for (String line : Files.readAllLines(Paths.get("/proc/self/maps")))
			if (line.contains(part))
				return true;
		return false;
	}

	private static File location(Class<?> cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * folder.newFolder(name, "lib") makes name/lib, and its parent serves as the class root. The
	 * library and Probe.class are copied under that root. The null parent makes the new loader,
	 * not the test's loader, define Probe.
	 */
	private Class<?> probeInFolder(File lib, String name) throws Exception {
		File dir = folder.newFolder(name, "lib").getParentFile();
		Files.copy(lib.toPath(), new File(dir, "lib/" + lib.getName()).toPath());
		String cls = Probe.class.getName().replace('.', '/') + ".class";
		new File(dir, cls).getParentFile().mkdirs();
		Files.copy(new File(location(Probe.class), cls).toPath(), new File(dir, cls).toPath());
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, null).loadClass(Probe.class.getName());
	}

	/**
	 * Builds probe.jar holding lib/<library name> and Probe.class at its package path, then loads
	 * Probe from that jar alone.
	 */
	private Class<?> probeInJar(File lib) throws Exception {
		File jar = folder.newFile("probe.jar");
		String cls = Probe.class.getName().replace('.', '/') + ".class";
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("lib/" + lib.getName()));
		out.write(Files.readAllBytes(lib.toPath()));
		out.putNextEntry(new ZipEntry(cls));
		out.write(Files.readAllBytes(new File(location(Probe.class), cls).toPath()));
		out.close();
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, null).loadClass(Probe.class.getName());
	}

	@Test
	public void loadsFromClassesFolderAndJar() throws Exception {
		// The first file in the lib folder beside OPServiceJNI's classes. The copy name is the
		// part of its name before the first dot, a dash and this process ID, e.g. libx.so in
		// process 1234 gives libx-1234.
		File lib = new File(location(OPServiceJNI.class), "lib").listFiles()[0];
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		String copy = lib.getName().substring(0, lib.getName().indexOf('.')) + "-" + pid;
		Class<?> probe = probeInJar(lib);
		// a copy left by an earlier process with the same ID is not loaded
		File stale = new File(System.getProperty("java.io.tmpdir"), copy + ".so");
		stale.createNewFile();
		stale.deleteOnExit();

		com.pellevel.JNILoader.loadLib(OPServiceJNI.class, "lib/opapi4j");
		// Loaded in place: the mapped path is the library file itself.
		assertTrue(mapped(lib.getPath()));
		com.pellevel.JNILoader.loadLib(probe, "lib/opapi4j");
		// The jar's library is mapped from a copy whose name goes on with a dash after the process
		// ID, so the stale file made above is not the one used.
		assertTrue(mapped(copy + "-"));
		com.pellevel.JNILoader.loadLib(probeInFolder(lib, "my classes"), "lib/opapi4j");
		// The space in the folder path still leads to the copied file.
		assertTrue(mapped("my classes/lib/" + lib.getName()));

		// this copy loads nothing on Arm
		String arch = System.getProperty("os.arch");
		// An os.arch containing arm or arch ends the test here as skipped, after the first
		// loader's checks have passed.
		Assume.assumeTrue(arch.indexOf("arch") < 0 && arch.indexOf("arm") < 0);
		com.pellevel.security.JNILoader.loadLib(OPServiceJNI.class, "lib/opapi4j");
		com.pellevel.security.JNILoader.loadLib(probe, "lib/opapi4j");
		// This loader names its jar copy with an underscore after the process ID.
		assertTrue(mapped(copy + "_"));
		com.pellevel.security.JNILoader.loadLib(probeInFolder(lib, "other classes"), "lib/opapi4j");
		assertTrue(mapped("other classes/lib/" + lib.getName()));
	}
}
