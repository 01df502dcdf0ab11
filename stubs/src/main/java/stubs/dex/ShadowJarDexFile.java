/*
 * Stand-in for the device runtime's reading of plug-in files under dalvik.system.DexFile, which
 * DexFile.loadDex and DexClassLoader (through its DexPathList) reach: Robolectric makes those native
 * methods do nothing, so no file opens, lists its classes or gives one. This shadow
 * (robolectric.properties) reads a jar of JVM classes as the device reads a dex jar: opening it
 * lists its classes (a file that is no jar, or holds no class, fails with an IOException, as a file
 * with no dex does); entries() gives them; and a DexClassLoader's class comes from the jar, through a
 * loader of that file whose parent is the DexClassLoader's parent (the app's loader).
 */
package stubs.dex;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

@Implements(DexFile.class)
public class ShadowJarDexFile extends ShadowDexFile {
	/** What an opened file keeps as its cookie: its class names and, once a class is asked for, their loader. */
	static class Jar {
		final File file;
		final String[] names;
		URLClassLoader classes;

		Jar(File file, String[] names) {
			this.file = file;
			this.names = names;
		}
	}

	@Implementation
	protected static Object openDexFileNative(String sourceName, String outputName, int flags, ClassLoader loader,
			@ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(sourceName)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				if (name.endsWith(".class"))
					names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		}
		if (names.isEmpty())
			throw new IOException("no classes in " + sourceName);
		return new Jar(new File(sourceName), names.toArray(new String[0]));
	}

	@Implementation
	protected static String[] getClassNameList(Object cookie) {
		return ((Jar) cookie).names;
	}

	@Implementation
	protected static Class<?> defineClassNative(String name, ClassLoader loader, Object cookie, DexFile dexFile) throws IOException {
		Jar jar = (Jar) cookie;
		synchronized (jar) {
			if (jar.classes == null)
				jar.classes = new URLClassLoader(new URL[] { jar.file.toURI().toURL() }, loader.getParent());
		}
		try {
			return jar.classes.loadClass(name.replace('/', '.'));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
