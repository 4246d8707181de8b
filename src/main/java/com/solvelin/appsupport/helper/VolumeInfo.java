/*
 * A plain holder with public, mutable fields. The short constructor leaves name, primary and state
 * null.
 */
package com.solvelin.appsupport.helper;

/**
 * A storage volume: its mount path, label and state.
 */
public class VolumeInfo {
    public String name;
    public String path;
    /**
     * A Boolean rather than a boolean, so it can stay null.
     */
    public Boolean primary;
    public String state;
    public boolean isNonSystemDrive;

    public VolumeInfo(String name, String path, Boolean primary, String state, boolean isNonSystemDrive) {
        this.name = name;
        this.path = path;
        this.primary = primary;
        this.state = state;
        this.isNonSystemDrive = isNonSystemDrive;
    }

    public VolumeInfo(String path, boolean isNonSystemDrive) {
        this(null, path, null, null, isNonSystemDrive);
    }

}
