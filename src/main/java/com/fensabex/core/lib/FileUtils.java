package com.fensabex.core.lib;

import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Workflow;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Resolves a workflow file name. An absolute path is kept; a relative one is resolved against
     * the directory holding the project file of _relativeTo, or the current directory when the
     * project has no location yet. The path is returned whether or not the file exists; null or
     * empty input is returned unchanged.
     */
    public static String checkPath(String _path, Workflow _relativeTo) {
        if (_path == null || _path.isEmpty()) {
            return _path;
        }
        String normalised = _path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        File file = new File(normalised);
        if (!file.isAbsolute()) {
            File baseDir = null;
            Project project = _relativeTo == null ? null : _relativeTo.getProject();
            File location = project == null ? null : project.getLocation();
            if (location != null) {
                baseDir = location.getAbsoluteFile().getParentFile();
            }
            file = baseDir == null ? file.getAbsoluteFile() : new File(baseDir, normalised);
        }
        return file.toPath().normalize().toString();
    }
}
