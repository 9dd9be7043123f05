package com.fensabex.core.app;

import com.fensabex.core.app.fileio.FileFormat;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;
import com.fensabex.ui.workflow.fileio.VisualWorkflowT;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a front end's shared state: holds the file formats the front end reads and writes and
 * saves and loads its data T through them. The formats are registered by initFormats(), called
 * once on first use of save or load.
 */
public abstract class OnCoreSharedBase<T> {

    protected List<FileFormat<T>> formats = new ArrayList<>();

    private final Class<T> type;
    private boolean formatsInitialised = false;

    protected OnCoreSharedBase(Class<T> _type) {
        type = _type;
    }

    public Class<T> getType() {
        return type;
    }

    /** adds this front end's formats to {@link #formats} */
    protected abstract void initFormats();

    /** the data save(String) writes */
    public abstract T getVisualWorkflows();

    public abstract void addVisualWorkflow(VisualWorkflow _visualWorkflow);

    public abstract void addTempVisualWorkflowData(VisualWorkflowT _visData);

    public abstract void resolveNode(UnitNode _unitNode);

    public abstract void resolveVisualWorkflowT(VisualWorkflow _visWf);

    private synchronized void ensureFormats() {
        if (!formatsInitialised) {
            formatsInitialised = true;
            initFormats();
        }
    }

    /**
     * Loads the file through the first format that can load it and recognises it (by the magic of
     * its version entry, not by suffix).
     *
     * @return what the format loaded, or null if the file is missing or no format matches
     */
    public T load(String _path) {
        ensureFormats();
        if (_path == null) {
            Logging.error("no file to load");
            return null;
        }
        File file = new File(_path);
        if (!file.isFile()) {
            Logging.error("file not found: " + _path);
            return null;
        }
        for (FileFormat<T> format : formats) {
            if (format.canLoadFrom() && format.isOfFormat(file)) {
                return format.load(file);
            }
        }
        Logging.error("no format can load " + _path);
        return null;
    }

    /** saves getVisualWorkflows() to the path; see save(Object, String) */
    public boolean save(String _path) {
        return save(getVisualWorkflows(), _path);
    }

    /**
     * Saves the object through the savable format whose suffix matches the path's extension
     * (ignoring case), or else the first savable format. An existing archive is updated in place.
     *
     * @return true if the file was written
     */
    public boolean save(T _object, String _path) {
        ensureFormats();
        if (_path == null) {
            Logging.error("no file to save to");
            return false;
        }
        File file = new File(_path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : name.substring(dot + 1);
        FileFormat<T> chosen = null;
        for (FileFormat<T> format : formats) {
            if (format.canSaveTo()) {
                if (format.getSuffix().equalsIgnoreCase(suffix)) {
                    chosen = format;
                    break;
                }
                if (chosen == null) {
                    chosen = format;
                }
            }
        }
        if (chosen == null) {
            Logging.error("no format can save " + _path);
            return false;
        }
        return chosen.save(_object, file);
    }
}
