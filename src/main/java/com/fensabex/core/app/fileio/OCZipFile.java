package com.fensabex.core.app.fileio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads and writes entries of a zip archive on disk. Holds no open handle: every method opens the
 * archive, does its work and closes it again. Entry names use '/'; '\' is turned into '/' and a
 * leading "/" or "./" is dropped.
 */
public class OCZipFile {

    private final File file;

    public OCZipFile(File _file) {
        file = _file;
    }

    /**
     * @throws IOException if the archive is missing or not a zip file
     */
    public boolean exists(String _entry) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry(entryName(_entry)) != null;
        }
    }

    /**
     * @return the entry's content, or null if there is no such entry
     * @throws IOException if the archive is missing or not a zip file
     */
    public byte[] getBytes(String _entry) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(entryName(_entry));
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * @return the entry decoded with the charset, or null if there is no such entry
     */
    public String getAsString(String _entry, Charset _charset) throws IOException {
        byte[] bytes = getBytes(_entry);
        return bytes == null ? null : new String(bytes, _charset);
    }

    /**
     * Extracts the entry into a new temporary directory, keeping its base name and extension. The
     * file stays until the program exits.
     *
     * @return the extracted file, or null if there is no such entry
     */
    public File getFile(String _entryPath) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            String name = entryName(_entryPath);
            ZipEntry entry = zip.getEntry(name);
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            Path dir = Files.createTempDirectory("oczip");
            dir.toFile().deleteOnExit();
            Path target = dir.resolve(name.substring(name.lastIndexOf('/') + 1));
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            File result = target.toFile();
            result.deleteOnExit();
            return result;
        }
    }

    /**
     * Writes (or replaces) one entry, keeping all other entries; a missing archive is created.
     */
    public void put(String _entry, byte[] _data) throws IOException {
        putAll(Map.of(_entry, _data));
    }

    /**
     * Writes (or replaces) the given entries in one update of the archive, keeping all other
     * entries; parent directories are created and a missing archive is created.
     *
     * @throws IOException also if the file exists but is not a zip archive
     */
    public void putAll(Map<String, byte[]> _entries) throws IOException {
        Path path = file.toPath().toAbsolutePath();
        if (Files.exists(path)) {
            if (Files.size(path) == 0) {
                // an empty file (e.g. a fresh temp file) is not a zip yet; start a new archive
                Files.delete(path);
            } else {
                // fails with a ZipException for a file that is not a zip archive
                new ZipFile(file).close();
            }
        }
        try (FileSystem zipfs = FileSystems.newFileSystem(path, Map.of("create", "true"))) {
            for (Map.Entry<String, byte[]> e : _entries.entrySet()) {
                Path entryPath = zipfs.getPath(entryName(e.getKey()));
                if (entryPath.getParent() != null) {
                    Files.createDirectories(entryPath.getParent());
                }
                Files.write(entryPath, e.getValue());
            }
        }
    }

    private static String entryName(String _entry) {
        String name = _entry.replace('\\', '/');
        while (name.startsWith("./") || name.startsWith("/")) {
            name = name.startsWith("/") ? name.substring(1) : name.substring(2);
        }
        return name;
    }
}
