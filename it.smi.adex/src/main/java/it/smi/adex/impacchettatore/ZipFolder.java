/*
 * Writes zip archives with java.util.zip. zipFile stores one file under its bare name, and
 * zipFolder walks a folder and stores each entry by its path relative to that folder. Both copy
 * file contents through add, one entry per file.
 */
package it.smi.adex.impacchettatore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds zip archives: one file, or a folder with its whole tree (entries relative to the folder,
 * so the archive unpacks into the folder's content).
 */
public final class ZipFolder {

	private ZipFolder() {
	}

	public static void zipFile(String sourceFile, String targetZip) throws IOException {
		Path source = Paths.get(sourceFile);
		// The target is created or overwritten, and closing the stream at the end of the try
		// completes the archive.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(targetZip)))) {
			add(zip, source, source.getFileName().toString());
		}
	}

	public static void zipFolder(String sourceFolder, String targetZip) throws IOException {
		Path folder = Paths.get(sourceFolder);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(targetZip)));
				Stream<Path> tree = Files.walk(folder)) {
			// Sorting puts a directory's path before its children's paths, so each directory entry
			// comes before the files inside it.
			for (Path p : (Iterable<Path>) tree.sorted()::iterator) {
				// Skipping the root keeps the archive from holding an empty-named entry.
				if (p.equals(folder))
					continue;
				// Zip entry names use '/', so a Windows path such as sub\a.txt is stored as
				// sub/a.txt.
				String name = folder.relativize(p).toString().replace('\\', '/');
				// A trailing "/" is what marks an entry as a directory; empty directories are kept
				// this way.
				if (Files.isDirectory(p))
					zip.putNextEntry(new ZipEntry(name + "/"));
				else
					add(zip, p, name);
			}
		}
	}

	private static void add(ZipOutputStream zip, Path file, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file, zip);
		zip.closeEntry();
	}
}
