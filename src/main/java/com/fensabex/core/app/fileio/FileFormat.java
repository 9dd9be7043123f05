package com.fensabex.core.app.fileio;

import com.fensabex.core.lib.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One layer (core or UI) of a project or workflow zip archive. A format owns two entries:
 * "version.&lt;base type&gt;" holding the file magic followed by "major.minor", and
 * "&lt;base type&gt;.&lt;format type&gt;" holding the serialized object. Saving keeps every other
 * entry of an existing archive.
 */
public abstract class FileFormat<T> {

    public enum BaseType {
        CORE, UI
    }

    private static final String LEGACY_VERSION_ENTRY = "version";
    private static final String LEGACY_DATA_ENTRY = "data";

    private final Class<T> type;

    protected FileFormat(Class<T> _type) {
        type = _type;
    }

    public Class<T> getType() {
        return type;
    }

    public abstract BaseType getBaseType();

    /** file name suffix, without the dot */
    public abstract String getSuffix();

    /** the text the version entry starts with */
    public abstract String getFileMagic();

    public abstract int getMajorFormatVersion();

    public abstract int getMinorFormatVersion();

    /** serialization type, the extension of the data entry (e.g. "json") */
    public abstract String getFormatType();

    public abstract boolean canLoadFrom();

    public abstract boolean canSaveTo();

    public abstract boolean isOfFormat(File _file);

    public abstract T deserialize(byte[] _data);

    /** @return the serialized object, or null on failure */
    protected abstract byte[] serialize(T _object);

    public abstract void closeFile();

    protected abstract void setObjectDataBeforeSave(T _objectToSave, File _file);

    protected abstract void setObjectDataAfterFileSave(T _objectToSave, File _file);

    protected abstract void afterObjectLoad(T _loadedObject, File _file);

    public String getReadableBaseType() {
        return getBaseType().name().toLowerCase();
    }

    protected String getVersionEntryName() {
        return "version." + getReadableBaseType();
    }

    protected String getDataEntryName() {
        return getReadableBaseType() + "." + getFormatType();
    }

    protected String getVersionString() {
        return getFileMagic() + getMajorFormatVersion() + "." + getMinorFormatVersion();
    }

    /**
     * Writes the version and data entries of this layer into the archive, creating it if needed
     * and keeping its other entries.
     *
     * @return true if the file was written
     */
    public boolean save(T _object, File _file) {
        if (!canSaveTo()) {
            Logging.error("format " + getClass().getSimpleName() + " cannot save");
            return false;
        }
        try {
            setObjectDataBeforeSave(_object, _file);
            byte[] data = serialize(_object);
            if (data == null) {
                Logging.error("could not serialize data for " + _file);
                return false;
            }
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(getVersionEntryName(), getVersionString().getBytes(StandardCharsets.UTF_8));
            entries.put(getDataEntryName(), data);
            new OCZipFile(_file).putAll(entries);
            setObjectDataAfterFileSave(_object, _file);
            return true;
        } catch (IOException _e) {
            Logging.logException("could not save " + _file + ": ", _e);
            return false;
        } finally {
            closeFile();
        }
    }

    /**
     * Reads and deserializes this layer's data entry.
     *
     * @return the loaded object, or null if the file is not of this format or holds no data for it
     */
    public T load(File _file) {
        if (!canLoadFrom() || !isOfFormat(_file)) {
            return null;
        }
        try {
            OCZipFile zip = new OCZipFile(_file);
            byte[] data = zip.getBytes(getDataEntryName());
            if (data == null && !zip.exists(getVersionEntryName()) && zip.exists(LEGACY_VERSION_ENTRY)) {
                data = zip.getBytes(LEGACY_DATA_ENTRY);
            }
            if (data == null) {
                Logging.info("no " + getReadableBaseType() + " data in " + _file);
                return null;
            }
            T object = deserialize(data);
            afterObjectLoad(object, _file);
            return object;
        } catch (IOException _e) {
            Logging.logException("could not load " + _file + ": ", _e);
            return null;
        } finally {
            closeFile();
        }
    }
}
