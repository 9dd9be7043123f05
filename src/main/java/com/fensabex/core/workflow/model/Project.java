package com.fensabex.core.workflow.model;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A project: its archive location, its assets and its workflows.
 */
public class Project {

    private final File location;
    private final List<Asset<?>> assets = new CopyOnWriteArrayList<>();
    private final List<Workflow> workflows = new CopyOnWriteArrayList<>();

    /** @param _location the project archive; may be null for a project not saved yet */
    public Project(File _location) {
        location = _location;
    }

    public File getLocation() {
        return location;
    }

    public void addAsset(Asset<?> _asset) {
        if (_asset != null) {
            assets.add(_asset);
        }
    }

    /** The asset with the given id, or null. */
    public Asset<?> getAssetWithId(String _id) {
        for (Asset<?> asset : assets) {
            if (Objects.equals(asset.getId(), _id)) {
                return asset;
            }
        }
        return null;
    }

    /** Adds the workflow; one already in the project is ignored. */
    public void addWorkflow(Workflow _workflow) {
        if (_workflow != null && !workflows.contains(_workflow)) {
            workflows.add(_workflow);
        }
    }

    public List<Workflow> getWorkflows() {
        return Collections.unmodifiableList(workflows);
    }
}
